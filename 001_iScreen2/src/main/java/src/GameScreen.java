/*
 * Runs a game as a 240x240 canvas centred on the device screen. The thread in run paces frames of
 * about 50 ms; each frame reads input, advances the state machine keyed by screenId, then
 * repaints. drawFrame translates and clips to the centred area, and paint fills the unused borders
 * around it. Key callbacks OR bit masks into buttonHistory and inputBits, which the per-frame
 * update reads. achievements doubles as a control block: slot 0 is an update/paint handshake, slot
 * 1 a count of frames that still need a full-screen clear, and slot 24 stops the loop. saveData is
 * persisted as 36 header ints followed by six blocks of 128 ints.
 */
import iScreen.SoftKey.DeviceInfo;
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder
{
	static final String[] resourcePaths = {"/text.bin", "/spf.bin", "/image_back.bin", "/image_common.bin", "/image_effect.bin",
			"/image_game.bin", "/image_map1A.bin", "/image_map1B.bin", "/image_map2A.bin", "/image_map2B.bin",
			"/image_monster.bin", "/image_player.bin", "/texture.bin"};
	/**
	 * Slot 2 collects masks of pressed keys, slot 4 masks of released keys, and slot 7 counts key
	 * events.
	 */
	public static int[] buttonHistory = new int[13];
	static String currentText;
	static boolean active;
	public static byte[] dataBuffer;
	static ByteArrayOutputStream outputBuffer;
	static Image[] images;
	static int[] counters = new int[6];
	static int loadCount;
	static int loadTotal;
	static int loadDone;
	static int cellCount;
	public static boolean ready;
	static int[][] grid = new int[40][40];
	static int selection;
	static final int blockSize = 7 * FontHolder.unit;
	static int tick;
	static int step;
	static int subState;
	static int alertTimer;
	static int[] params = new int[4];
	static boolean visible;
	static int scrollOffset;
	static boolean locked;
	public static int pendingCount = 0;
	public static final int[][] frameSets = {{10, 11, 12, 13}, {2, 3, 4, 5}, {14, 15, 16, 17}, {6, 7, 8, 9},
			{2, 3, 18, 19, 20, 21}};
	public static final int[][] palettes = {{5780252, 2565411, 9520183, 8866356, 5713190},
			{1651792, 1908513, 3634314, 3302016, 1651792}};
	/**
	 * packProgress saves columns 1, 2, 3, 18, 19 and 20 of the first 128 rows.
	 */
	public static int[][] cellData = new int[321][36];
	public static boolean[] flags = new boolean[14];
	public static int level;
	public static int option;
	public static int bonus;
	static int elapsed;
	public static int count = 0;
	public static int total = 0;
	static int phase;
	static int bonusTimer;
	static int target;
	public static String[] labels = new String[2];
	public static int slot;
	static int delay;
	public static String[] lines = new String[6];
	static final int[] textIds = {21, 22, 23, 24, 25, 26};
	public static final int[] directions = {0, 7, 1, 5};
	static int menuPage;
	static String[] options = new String[4];
	static int timer;
	static int amount;
	static int mode;
	static int speed;
	/**
	 * Slot 0 marks the effect active, 2 is its phase and 3 a counter within a phase. Slot 6 counts
	 * the opening frames, 13 and 14 are the half widths in percent, 9 and 11 drive the final
	 * bounce, 12 is the vertical offset, and 8 and 7 are the end countdown and the done flag.
	 */
	public static int[] effectIndexes = new int[15];
	static int loadTarget;
	/**
	 * loadRecords and saveRecords cover indices 0 to 803, which is 36 + 6*128.
	 */
	static int[] saveData = new int[805];
	public static int railCount;
	public static int cloudCount;
	public static int offsetX;
	public static int offsetY;
	public static TA2_TD canvas;
	public static int borderPad = 0;

	/**
	 * ORs in every press; any key release clears the whole field, even while other keys are still
	 * held.
	 */
	public static int inputBits = 0;
	public static int achievements[] = new int[26];
	public static Image backBuffer;
	public static Graphics screenGraphics2;
	public static GameScreen instance;
	
	public static final int volumeSteps[] = 
	{
		0, 33, 66, 100
	};
	public static int itemIndex;
	public static int portraitCount;
	public static int maxScroll;
	public static String helpLines[];

	/**
	 * The scrollbar thumb is 10 px tall and moves from y=25 by -181*portraitCount/maxScroll. For
	 * example, when portraitCount equals -maxScroll the thumb sits at 206.
	 */
	static void drawHelpPage(Graphics graphics)
	{
		int y = 20;
		int w = 200;
		int h = 200;
		int arg0 = y + 5;
		// isSupported always returns true, so the page counter always shows n/7.
		int maxPages = isSupported() ? 7 : 6;
		drawImage(graphics, backBuffer, 0, 0);
		drawPanel(graphics, 20, y - 8, w, h + 16, 2, false, 0, 0, 0, 0);
		drawAnchoredFrame(graphics, 0, 37, 120, y, 4);
		drawLine(graphics, 20, y + 10, w, h-30);
		drawTextColored(graphics, helpLines[itemIndex], 25, y + 10 + portraitCount, 1);
		// Only help page 4 gets an extra frame, placed relative to the scrolled text.
		if (4 == itemIndex)
			drawAnchoredFrame(graphics, 4, 2, 120, (y + 10 + portraitCount + (maxScroll + w - FontHolder.lineHeight * 6)), 4);
		drawFullScreen(graphics);

        setColorRgb(graphics, 69, 40, 39);
        drawText(graphics, (new StringBuffer()).append(itemIndex + 1).append("/").append(maxPages).toString(), 120, y + h - 15, 4);

		if (maxScroll != 0)
		{
			setColorRgb(graphics, 69, 40, 39);
			drawFilledRect(graphics, 20 + w - 12, arg0, 4, h - 10);
			int k1 = 10;
			drawClippedRect(graphics, 20 + w - 12, arg0 - (h - 9 - k1) * portraitCount / maxScroll, 4, k1);
		}
	}
		
	/**
	 * Zeroing all slots stops the effect, because slot 0 becomes 0, and restarts it at phase 0.
	 */
	public static void resetEffect()
	{
		fillArray(effectIndexes, 0);
	}

	public static void startEffect(int y)
	{
		// Both half widths start at 100%, and y moves the whole effect vertically.
		resetEffect();
		effectIndexes[0] = 1;
		effectIndexes[12] = (y);
		effectIndexes[13] = 100;
		effectIndexes[14] = 100;
	}

	public static boolean isEffectDone()
	{
		// Also true while the effect is inactive, so callers waiting on it don't hang if it was
		// never started.
		return effectIndexes[0] == 0 || effectIndexes[7] == 1;
	}

	// effectIndexes[2] 為目前的動畫階段
	public static void updateEffect()
	{
		// Advances one phase step per call. Phase 0 waits 4 calls while slot 6 counts up;
		// drawEffect draws the single whole strip while that count is below 3.
		if (effectIndexes[0] != 0)
			if (effectIndexes[2] == 0)
			{
				effectIndexes[6]++;
				if (effectIndexes[6] >= 4)
					effectIndexes[2]++;
			} else
			if (effectIndexes[2] == 1)
			{
				// The value is taken before the increment. Step 0 gives 4096*32/16 = 8192 and step
				// 15 gives 4352, and the 16 steps turn slot 1 through two full 4096 cycles.
				int j3 = 4096 * (32 - effectIndexes[3]) / 16;
				effectIndexes[3]++;
				effectIndexes[1] = (effectIndexes[1] + 512) % 4096;
				effectIndexes[4] = j3;
				effectIndexes[5] = j3;
				if (effectIndexes[3] >= 16)
				{
					effectIndexes[3] = 0;
					effectIndexes[2]++;
				}
			} else
			if (effectIndexes[2] == 2)
			{
				effectIndexes[3]++;
				effectIndexes[4] = 4096 - sin(effectIndexes[3] * 1024) / 2;
				if (effectIndexes[3] >= 4)
				{
					effectIndexes[3] = 0;
					effectIndexes[2]++;
				}
			} else
			if (effectIndexes[2] == 3)
			{
				effectIndexes[3]++;
				effectIndexes[5] = 4096 - sin(effectIndexes[3] * 1024) * 2 / 3;
				if (effectIndexes[3] >= 4)
				{
					// Phase 3 leaves slot 3 at 4 instead of resetting it.
					effectIndexes[13] += 25;
					effectIndexes[2]++;
				}
			} else
			if (effectIndexes[2] == 4)
			{
				// Slot 13 is already 125 here, so this test passes at once. Phase 4 lasts one call
				// and leaves the value at 150.
				effectIndexes[13] += 25;
				if (effectIndexes[13] >= 50)
					effectIndexes[2]++;
			} else
			if (effectIndexes[2] == 5)
			{
				// 150 drops to 125 and then 100. The left half snaps back to 100% and the right
				// half jumps to 120%.
				effectIndexes[13] -= 25;
				if (effectIndexes[13] <= 100)
				{
					effectIndexes[13] = 100;
					effectIndexes[14] += 20;
					effectIndexes[2]++;
				}
			} else
			if (effectIndexes[2] == 6)
			{
				effectIndexes[14] += 25;
				if (effectIndexes[14] >= 50)
					effectIndexes[2]++;
			} else
			if (effectIndexes[2] == 7)
			{
				// From 145 the right width falls to 120 and then 95. It stays at 95, because only
				// slot 13 is reset to 100.
				effectIndexes[14] -= 25;
				if (effectIndexes[14] <= 100)
				{
					effectIndexes[13] = 100;
					effectIndexes[2]++;
					effectIndexes[4] -= 768;
					effectIndexes[5] += 768;
				}
			} else
			if (effectIndexes[2] == 8)
			{
				// Slots 4 and 5 move apart by 768 per call until slot 5 reaches 6400. Phase 9
				// brings them back until slot 4 regains 4096.
				effectIndexes[4] -= 768;
				effectIndexes[5] += 768;
				if (effectIndexes[5] >= 6400)
					effectIndexes[2]++;
			} else
			if (effectIndexes[2] == 9)
			{
				effectIndexes[4] += 768;
				effectIndexes[5] -= 768;
				if (effectIndexes[4] >= 4096)
				{
					effectIndexes[2]++;
					effectIndexes[9] = -6;
				}
			} else
			if (effectIndexes[2] == 10)
			{
				// Slot 9 starts at -6 and slot 11 at 0. Going down it runs -3, 0, 3 with slot 11
				// at -3, -3, 0; then it eases back with 9 at 1, -1 and slot 11 at 1, 0 before
				// phase 11.
				if (effectIndexes[10] == 0)
				{
					effectIndexes[9] += 3;
					effectIndexes[11] += effectIndexes[9];
					if (effectIndexes[11] >= 0)
						effectIndexes[10]++;
				} else
				{
					effectIndexes[9] -= 2;
					effectIndexes[11] += effectIndexes[9];
					if (effectIndexes[11] <= 0)
					{
						effectIndexes[11] = 0;
						effectIndexes[2]++;
					}
				}
			} else
			if (++effectIndexes[8] >= 20)
				effectIndexes[7] = 1;
	}

	public static void drawEffect(Graphics graphics)
	{
		// images[0] holds a 100x44 strip at x 0 to 99 and a 45x14 overlay region starting at
		// x=100.
		int i2 = 50;
		int j2 = 44;
		int k2 = 45;
		int l2 = 14;
		int l3 = i2 * effectIndexes[13] / 100;
		int i4 = i2 * effectIndexes[14] / 100;
		int j4 = 0;
		if (effectIndexes[0] != 0)
		{
			// The vertical centre starts at 120, moves 2 px per unit of the bounce value in slot
			// 9, and is shifted by the offset given to startEffect.
			int k4 = 120 + (effectIndexes[9] << 1) + effectIndexes[12];
			switch (effectIndexes[6])
			{
			case 0:
			case 1:
			case 2:
				GraphicsUtil.drawRegion(graphics, images[0], j4, j4, i2 << 1, j2, 0, 120 - i2, k4 - (j2 >> 1), 20);
				break;

			default:
				// The halves meet at x=120. With slot 13 at 150 the left destination is 75 wide,
				// starting at x=45, while its source stays 50 wide.
				drawImageRegion(graphics, images[0], 120 - l3, k4 - (j2 >> 1), l3 + j4, j2, j4, j4, i2 + j4, j2, 0);
				drawImageRegion(graphics, images[0], 120, k4 - (j2 >> 1), i4, j2, i2, j4, i2, j2, 0);
				break;
			}
			int arg0 = 0;
			// The small overlay appears once the phase leaves 0, centred on the strip.
			if (effectIndexes[2] >= 1)
			{
				drawImageRegion(graphics, images[0], 120 - (k2 >> 1), (k4 - (l2 >> 1)) + 2, k2, l2, i2 << 1, j4, k2, l2, 0, arg0, j4);
			}
		}
	}

	public static void startLoading(int j3)
	{
		// Only target 0 does any work, on a thread at priority 10; anything it throws is
		// swallowed.
		loadTarget = j3;
		Thread thread = new Thread(new Runnable()
		{

			public void run()
			{
				try
				{
					if (0 == loadTarget)
						checkLoadResult();
				}
				catch (Throwable t)
				{
				}
			}

		});
		thread.setPriority(10);
		thread.start();
		Object obj = null;
	}

	public static void checkLoadResult()
		throws Throwable
	{
		// Only acts when cellCount is 3. On success it sets loadDone, which case 2 of updateState2
		// waits for; otherwise it shows the error dialog.
		if (3 == cellCount)
        {
			loadCount = 0;
            loadTotal = 6;
            if(loadAll())
            {
            	loadDone = 1;
            }
            else
            {
                showDialog("\u041f\u043e\u0447\u0438\u043d\u0430\u044e\u0447\u0438 xxx \u0442\u0430 \u043d\u0435\u0432\u0434\u0430\u0447\u0430.", -1);
            }
        }
	}

	static int introTimer;
static int coins;
static int funds;
static int stageIndex;
static int animPhase;
	public static void drawSoundMessage(Graphics graphics)
	{
	    int x = 5;
	    int y = 5;
	    int w = 55;
	    int h = 20;
		String s = "";
		// The timer counts down once per drawn frame, not per update. The label shows one '>' per
		// unit of saveData[3], so the default 2 gives "SOUND>>".
		if (introTimer > 0)
		{
			introTimer--;
			drawNumber(graphics, x, y, w, h, 0x404040, 0);
			setColorRgb(graphics, 251, 237, 36);
			s = "SOUND";
			for (int i1 = 0; i1 < saveData[3]; i1++)
				s = (new StringBuffer()).append(s).append(">").toString();
			drawTextPlain(graphics, s, x + 3, y + 1, 1);
			return;
		}
	}
	
	//取得存檔
	public static boolean loadRecords()
	{
	    // Returns false on any read error. updateState2 then shows a dialog and stays on screen 0.
	    boolean result = true;
	    DataInputStream stream = null;
	    try
	    {
	        stream = openRecordForRead();
	        // Header first, then block j at 36+128*j; saveRecords writes the same order.
	        for (int i1 = 0; i1 < 36; i1++)
	            saveData[i1] = stream.readInt();

	        // 6 組各 128 筆資料
	        for (int j1 = 0; j1 < 6; j1++)
	        {
	            int i2 = 128 * j1;
	            for (int j2 = 0; j2 < 128; j2++)
	                saveData[36 + j2 + i2] = stream.readInt();
	        }
	    }
	    catch (Throwable throwable)
	    {
	        result = false;
	        closeQuietly((InputStream) stream);
	        
			// saveData[1] == 1 marks initialized data. Without it the defaults are written back,
			// even after a failed read.
			if (saveData[1] != 1)
			{
				fillArray(saveData, 0);
				saveData[1] = 1;
				saveData[3] = 2;
				saveData[4] = 1;
				saveData[5] = 1;
				saveData[1] = 1;
				saveData[26] = 1;
				saveRecords();
			}
			
	        return result;
	    }
	    closeQuietly((InputStream) stream);
	    
		if (saveData[1] != 1)
		{
			fillArray(saveData, 0);
			saveData[1] = 1;
			saveData[3] = 2;
			saveData[4] = 1;
			saveData[5] = 1;
			saveData[1] = 1;
			saveData[26] = 1;
			saveRecords();
		}
		
		// Volume is only applied after a successful read.
		applyVolume();
	    return result;
	}
	
	//存檔
	public static boolean saveRecords()
	{
	    // The record is committed even after a write error. The result is false only when writing
	    // threw.
	    boolean result = true;
	    DataOutputStream stream = null;
	    try
	    {
	        stream = openRecordForWrite();
	        for (int i1 = 0; i1 < 36; i1++)
	            stream.writeInt(saveData[i1]);

	        for (int j1 = 0; j1 < 6; j1++)
	        {
	            int i2 = 128 * j1;
	            for (int j2 = 0; j2 < 128; j2++)
	                stream.writeInt(saveData[36 + j2 + i2]);
	        }
	            
	    }
	    catch (Throwable throwable)
	    {
	        result = false;
	        closeQuietly(stream);
	        try
	        {
	        	commitRecord();
	        }
	        catch (Exception ex) { }
	            return result;
	    }
	    closeQuietly(stream);
	    try
	    {
	    	commitRecord();
	    }
	    catch (Exception ex1) { }
	        return true;
	}
	
	// 存檔進度
	public static void packProgress()
	{
	    // Slot 2 flags that a saved game exists; slots 7 to 11 hold the scalar progress.
	    saveData[2] = 1;
	    saveData[7] = animPhase;
	    saveData[8] = stageIndex;
	    saveData[9] = funds;
	    saveData[10] = alertTimer;
	    saveData[11] = coins;
	    // Only rows whose column 1 is 1 are copied, so other rows keep their old saved values.
	    // Block 1 therefore only ever receives 1 from here.
	    for (int i = 0; i < 128; i++)
	        if (cellData[i][1] == 1)
	        {
	            saveData[36 + i] = cellData[i][2];
	            saveData[164 + i] = cellData[i][1];
	            saveData[292 + i] = cellData[i][3];
	            saveData[420 + i] = cellData[i][18];
	            saveData[548 + i] = cellData[i][19];
	            saveData[676 + i] = cellData[i][20];
	        }

	    saveRecords();
	}
	
	// 讀檔
	public static void restoreGame()
	{
	    // Only animPhase is read back from the save here; the other fields are used as they
	    // already are.
	    animPhase = saveData[7];
	    loadBank(4, 6 + animPhase);
	    enterMode(animPhase);
	    setBar(155, 120, 0, 60, 15);
	    setState(3);
	    // The slot is cleared and saved before the battle starts, so a saved game can be resumed
	    // only once.
	    resetSaveData();
	    startBattle(0, stageIndex);
	}

	public static void resetSaveData()
	{
	    saveData[2] = 0;
	    saveData[7] = 0;
	    saveData[8] = 0;
	    saveData[9] = 0;
	    saveData[10] = 0;
	    saveData[11] = 0;
	    for (int i = 0; i < 128; i++)
	    {
	        saveData[36 + i] = 0;
	        saveData[164 + i] = 0;
	        saveData[292 + i] = 0;
	        saveData[420 + i] = 0;
	        saveData[548 + i] = 0;
	        saveData[676 + i] = 0;
	    }

	    saveRecords();
	}

	/**
	 * Keeps two running maxima for entry i, at 28+i and 18+i. For example, j=50 against 40 and 60
	 * updates only the first. Saves happen only if one of them rose.
	 */
	public static void updateRecord(int i, int j)
	{
	    boolean flag = false;
	    if (saveData[28 + i] < j)
	    {
	        saveData[28 + i] = j;
	        flag = true;
	    }
	    if (saveData[18 + i] < j)
	    {
	        saveData[18 + i] = j;
	        flag = true;
	    }
	    if (flag)
	        saveRecords();
	}

	
	 /**
	  * Stage state goes 0 to 1 on the first call and to 2 when funds is exactly 20. Each change is
	  * saved, so one call can save twice.
	  */
	 public static void unlockStage(int i)
	    {
		 	if (saveData[22 + i] == 0)
	        {
	            saveData[22 + i] = 1;
	            saveRecords();
	        }
		 	if (funds == 20)
	        {
	            if (saveData[22 + i] != 2)
	            {
	                saveData[22 + i] = 2;
	                saveRecords();
	            }
	        }
	    }

	public GameScreen(TA2_TD mainCanvas)
	{
		// canvas and instance must be set before initDisplay, which reads instance's size and
		// passes canvas to Display.
		canvas = mainCanvas;
		instance = this;
		initDisplay();
		initGame();
		canvas.attachScreen(this);
	}


// 產生背景和設定畫面大小
	public static void initDisplay()
	{
		// Bottom padding is reserved only when more than 4 spare rows exist. It is then made odd
		// or even so the remaining margin splits evenly. For example, height 320 with
		// softKeyHeight 30 gives pad 30 and offsetY 25.
		startFade(1, 0);
		backBuffer = Image.createImage(240, 240);
		screenGraphics2 = backBuffer.getGraphics();
		screenGraphics2.setFont(FontHolder.font);
		GameScreen le = instance;
		railCount = le.canvasWidth;
		
		GameScreen le1 = instance;
		cloudCount = le1.canvasHeight;
		if (DeviceInfo.screenHeight - 240 > 4)
		{
			if(FontHolder.softKeyHeight <= DeviceInfo.screenHeight - 240 )
			borderPad = FontHolder.softKeyHeight;//黑邊
			else
			borderPad = 4;
		}

		offsetX = (DeviceInfo.screenWidth - 240) / 2;
		if((DeviceInfo.screenHeight - borderPad - 240) % 2 != 0)
			borderPad = borderPad + 1;
		offsetY = (DeviceInfo.screenHeight - borderPad - 240) / 2;
		// Requests full-screen clears on the next two drawn frames.
		achievements[1] += 2;
		Display.getDisplay(canvas).setCurrent(instance);
		ensureOffscreen();
	}

	public void paint(Graphics graphics)
	{
		graphics.setFont(FontHolder.font);
		drawFrame(graphics);
		// Borders are white on screen 3 and black elsewhere. The bottom bar also covers borderPad
		// plus one row.
		int col = screenId == 3 ? 0xffffff : 0x000000;
        graphics.setColor(col);
		if (offsetX > 0)
        {
            graphics.fillRect(0, 0, offsetX, DeviceInfo.screenHeight);
            graphics.fillRect(DeviceInfo.screenWidth - offsetX, 0, offsetX, DeviceInfo.screenHeight);
        }
        if (offsetY > 0)
        {
            graphics.fillRect(0, 0, DeviceInfo.screenWidth, offsetY);
            graphics.fillRect(0, DeviceInfo.screenHeight - offsetY - borderPad, DeviceInfo.screenWidth, offsetY + borderPad + 1);
        }
		canvas.paintOverlay(graphics);

	}
// 將機型的軟鍵代碼轉成 -6 / -7
	public void keyPressed(int keyCode)
	{
        // Device-specific soft key codes are first mapped to -6 and -7, then to 0x20000 and
        // 0x40000. These are the same bits pollKeys sets.
        if(DeviceInfo.leftSoftKeys != null)
        {
	        for(int i = 0; i < DeviceInfo.leftSoftKeys.length; i++)

		        if(DeviceInfo.leftSoftKeys[i] == keyCode)
        	{
		        	keyCode = -6;
		        	break;
        	}
         }
        if(DeviceInfo.rightSoftKeys != null)
        {
	        for(int i = 0; i < DeviceInfo.rightSoftKeys.length; i++)

		        if(DeviceInfo.rightSoftKeys[i] == keyCode)
	        	{
			        	keyCode = -7;
			        	break;
	        	}
        }

		if(keyCode == -6)
		{
				buttonHistory[2] |= 0x20000;
		} else
			if(keyCode == -7)
			{
    				buttonHistory[2] |= 0x40000;
			}
			else
		{
				buttonHistory[2] |=  keyToMask(keyCode);
		}

		//修改最新按鍵的紀錄
		inputBits = inputBits | buttonHistory[2];
		buttonHistory[7]++;

    }

	/**
	 * Clears all held bits, not just the released key's, and records the release in slot 4.
	 */
	public void keyReleased(int keyCode)
	{
		//把前一次按鍵放掉
		inputBits = 0;
		buttonHistory[4] |=  keyToMask(keyCode);

		//修改最新按鍵的紀錄
		buttonHistory[7]++;
	}

	//處理 TA2_TD 傳來的軟鍵
	public void pollKeys()
	{
		// The two values are 0x20000 and 0x40000, so soft keys reported by the canvas reach the
		// same bits as keyPressed.
		if (TA2_TD.pendingSoftKey == 131072)
		{
			buttonHistory[2] |= 0x20000;
			buttonHistory[7]++;
			TA2_TD.pendingSoftKey = 0;
		}
		if (TA2_TD.pendingSoftKey == 262144)
		{
			buttonHistory[2] |= 0x40000;
			buttonHistory[7]++;
			TA2_TD.pendingSoftKey = 0;
		}
	}

	public static void pauseMillis(int milliseconds)
	{
	    // Any sleep is capped at 50 ms; zero or negative values return at once.
	    if(milliseconds > 0)
	        try
	        {
	            Thread.sleep(clamp(milliseconds, 0, 50));
	        }
	        catch(Exception exception) { }
	}

	public static void pauseMillis(long milliseconds)
	{
	    if(milliseconds > 0L)
	        try
	        {
	            Thread.sleep(clampLong(milliseconds, 0L, 50L));
	        }
	        catch(Exception exception) { }
	}

	public static void waitFrame()
	{
	    // Sleeps out the rest of a 50 ms frame plus achievements[14]; 30 ms of work gives a 20 ms
	    // sleep.
	    long remaining = 50L - (System.currentTimeMillis() - startTime);
	    if(remaining > 0L)
	        pauseMillis(remaining + (long)achievements[14]);
	    startTime = System.currentTimeMillis();
	}

	public static long startTime = System.currentTimeMillis();

	public void run()
	{
		// Updates only when slot 0 is 0, then marks it 1 and repaints. drawFrame returns it to 0
		// after drawing.
		while(achievements[24] == 0)
		{
			waitFrame();
			startTime = System.currentTimeMillis();
			if(achievements[0] == 0)
            {
                updateInput();
                updateFade();
                clearMusicFlag();
                updateTimer(saveData[4] == 1);
                updateState2();
                pollKeys();
                flushLabels();
                canvas.update(this);
                nextRandom(2);
                // The mask keeps the frame counter non-negative. Slot 2 then flips between 0 and 1
                // every 3 frames.
                achievements[3] = achievements[3] + 1 & 0x7fffffff;
                achievements[2] = achievements[3] % 6 / 3;
                achievements[0] = 1;
            }
            if(achievements[0] == 1)
            {
                requestRepaint();
            }
		}
        // Any other non-zero exit value ends the loop without destroying the app.
        if(achievements[24] == 1)
        {
            canvas.destroyApp(false);
            canvas.notifyDestroyed();
        }
	}


	static void drawFrame(Graphics graphics)
	{
	        // Draws only for a requested repaint (slot 0 is 2) or on screen 0. Slot 0 is set to 3
	        // while drawing and back to 0 even if drawing throws.
	        if(screenId == 0 || achievements[0] == 2)
	        {
	            achievements[0] = 3;

	            try
	            {
	                if (achievements[1] > 0)
                    {
                        int col = screenId == 3 ? 0x00ffffff : 0;
                        setColorHex(graphics, col);
                        graphics.fillRect(0, 0, railCount, cloudCount);
                    }
	                // Computed as a delta, so the absolute translation ends up at the border
	                // offsets whatever translation paint received.
	                int translateX = offsetX - graphics.getTranslateX();
                    int translateY = offsetY - graphics.getTranslateY();
	                graphics.translate(translateX, translateY);
                GraphicsUtil.clip(graphics, 0, 0, 240, 240);
	                drawState(graphics);
	                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	                graphics.setClip(0, 0, railCount, cloudCount);
	            }
	            catch(Exception exception) { }
	            achievements[0] = 0;
	        }
	}
	
	public static void requestRepaint()
	{
	    // serviceRepaints blocks until paint has run, so the next update never overlaps drawing.
	    achievements[0] = 2;
	    instance.repaint();
	    instance.serviceRepaints();
	}

public static int screenId;

public void initGame()
{
		// Adds two more full-clear frames, the same way initDisplay does.
		achievements[1] += 2;
		stopAllSounds();
		refreshMenu();
}

public static void updateState2()
{
    // An open dialog takes all updates until it closes.
    if(isDialogActive())
    {
        updateDialog();
        return;
    }
    changeOption(false);
    switch(screenId)
    {
	    case 0:
	    	if (isFadeDone())
        {
	            setRecordStore("data", 4096);
        if (!loadRecords())
        {
            showDialog("\u041f\u043e\u0447\u0438\u043d\u0430\u044e\u0447\u0438 xxx \u0442\u0430 \u043d\u0435\u0432\u0434\u0430\u0447\u0430.", -1);
            return;
        }else {
            screenId++;
        }
        }
        break;
	    case 1:
	        // When achievements[11] differs from the stored value, it is stored, saveData[0] is
	        // cleared and the record saved; both paths then call startLevel(2).
	        if(saveData[13] == achievements[11])
	        {
	        	startLevel(2);
	        } else
	        {
	            saveData[13] = achievements[11];
	            saveData[0] = 0;
	            saveRecords();
	            startLevel(2);
	        }
	        break;
	
	    case 2:
	        // Waits for the loader thread and the current fade. It starts fade mode 2 once, then
	        // starts the game when that fade ends.
	        if(loadDone != 0 && isFadeDone())
	        {
	        	if (getFadeMode() != 2)
	            {
	                GameScreen.startFade(2, 0);
	                
	            } else
	            {
	                saveData[5] = 1;
	                startGame(true);
	            }
	        }
	        break;
	
	    case 3:
		        updateScreen();
	        break;
	
	    case 4:
	        handlePause();
	        break;
	
	    case 5:
		        updateLoader();
	        break;
	
	    case 6:
		        updateCredits();
	        break;

	    case 7:
	        updateOptions();
	        break;

	   case 8:
				updateHelp();
			break;

	    case 10:
	        refreshStage();
        break;
    }
}

public static void drawState(Graphics graphics)
{
    // Screens 0 to 2 share the loading screen. Screen 13 has a drawer but no update case, so only
    // its dialog advances it.
    switch(screenId)
    {
	    case 0:
	    case 1:
	    case 2:
	        drawLoadingScreen(graphics);
	        break;
	
	    case 3:
	        drawMainMenu(graphics);
	        break;
	
	    case 4:
	        drawPauseMenu(graphics);
	        break;
	
	    case 5:
	        drawLoader(graphics);
	        break;

	    case 6:
	    	drawHelpPage(graphics);
	        break;
	
	    case 7:
	        drawOptions(graphics);
	        break;

	   case 8:
			   drawStats(graphics);
		   break;

	    case 10:
          	paintStage(graphics);
            break;

	    case 13:
	        drawBackground(graphics);
	        break;

    }
    // Overlays are drawn after every screen, with the fade last so it covers everything.
    drawSoundMessage(graphics);
    drawDialog2(graphics);
    drawFade(graphics);
	    if (achievements[1] > 0)
        	achievements[1]--;
}
	static boolean isSupported()
    {
    	return true;
    }

	public static void enterEndScreen()
	{
		// Switching to screen 13 leaves the game to the end dialog opened here.
		screenId = 13;
		stopFade();
		updateScreenTasks();
		stopAllSounds();
		startDialog(messages[28], -1, 4);
	}

}
