/*
 * Holds the game's shared data as static fields: working state such as dialog, camera, score and
 * loading counters, plus fixed tables for resource paths, experience, stages, enemies, routes and
 * palettes. Every field is static, so one copy is shared by all code in the program that reads or
 * writes it through the class. Many arrays are parallel, meaning they share an outer length and
 * are addressed by the same index. Inner arrays left unsized start as null and must be assigned
 * before they are read.
 */
import iScreen.SoftKey.DeviceInfo;
import iScreen2.BaseScreen;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable, StringTable and FontHolder, and inherits BaseScreen. Its constants can
 * therefore use FontHolder members such as charWidth and lineHeight without qualification, although
 * the declarations here spell them out.
 */
public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {

	/**
	 * Thirteen resource paths, at indexes 0 to 12. Each path is absolute, with a leading slash, so
	 * it is resolved from the resource root rather than relative to a package.
	 */
	/**
	 * A position in this array is the fileIndex argument of loadBank. Index 12 is handled by
	 * loadBmps instead of readBank.
	 */
	static final String[] BIN_FILES = { "/text.bin", "/spf.bin", "/image_back.bin", "/image_common.bin",
			"/image_effect.bin", "/image_game.bin", "/image_map1A.bin", "/image_map1B.bin", "/image_map2A.bin",
			"/image_map2B.bin", "/image_monster.bin", "/image_player.bin", "/texture.bin" };

	/**
	 * Ninety values at indexes 0 to 89, strictly increasing from 0. Early gaps are about 17 or 18,
	 * while the last gap, from 28636 to 57289, nearly doubles the value. Any search over the table
	 * can rely on this ordering.
	 */
	static final int[] expThresholds = { 0, 17, 34, 52, 69, 87, 105, 122, 140, 158, 176, 194, 212, 230, 249, 267, 286,
			305, 324, 344, 363, 383, 404, 424, 445, 466, 487, 509, 531, 554, 577, 600, 624, 649, 674, 700, 726, 753,
			781, 809, 839, 869, 900, 932, 965, 999, 1035, 1072, 1110, 1150, 1191, 1234, 1279, 1327, 1376, 1428, 1482,
			1539, 1600, 1664, 1732, 1804, 1880, 1962, 2050, 2144, 2246, 2355, 2475, 2605, 2747, 2904, 3077, 3270, 3487,
			3732, 4010, 4331, 4704, 5144, 5671, 6313, 7115, 8144, 9514, 11430, 14300, 19081, 28636, 57289 };

	/**
	 * Frames left during which updateInput discards all input; setDelay and resetDelay set it and
	 * wipe the key history.
	 */
	public static int delay = 0;
	/**
	 * Slot use as read by updateInput: [1] held bits, [0] previous held bits, [2]/[4] pending
	 * press bits, [3]/[5] latched presses, [6] press-or-repeat bits, [7]-[10] change counters,
	 * [11]/[12] repeat timing.
	 */
	/**
	 * Entry 11 is read by handleCameraInput: a value of 1 or less makes one key release move the
	 * cursor two cells instead of one.
	 */
	/**
	 * Slot 2 collects masks of pressed keys, slot 4 masks of released keys, and slot 7 counts key
	 * events.
	 */
	public static int[] buttonHistory = new int[13];
	/**
	 * Its five slots are fixed; nothing in the declaration ties them to the eight-entry queue
	 * below.
	 */
	/* 对话框变量 */
	static int[] dialogState = new int[5];
	/**
	 * Text of the dialog currently shown; it is drawn by drawDialog2 only while dialogState[0] is
	 * non-zero.
	 */
	static String dialogText;
	/**
	 * Parallel to dialogQueue, with a capacity of eight. dialogCount must stay at 8 or below, or
	 * an index taken from it overruns both arrays.
	 */
	static int[][] dialogData = new int[8][5];
	/**
	 * FIFO of waiting dialog texts; only the first dialogCount entries are meaningful.
	 */
	static String[] dialogQueue = new String[8];
	static int dialogCount = 0;
	/**
	 * Parallel to channelLoop, with four channels each.
	 */
	/**
	 * startSound stores the sound id plus one, so 0 means the channel is idle even for sound id 0.
	 */
	public static int[] channelValue = new int[4];
	public static boolean[] channelLoop = new boolean[4];
	/**
	 * True while the canvas is hidden; startSound refuses to play while it is set.
	 */
	static boolean canvasHidden;
	/**
	 * Four evenly spaced levels from 0 to 100. Index 3 is the full value and index 0 is zero.
	 */
	/**
	 * Volume percentages indexed by saveData[3]; step 0 is treated as muted by startSound and
	 * changeOption.
	 */
	public static final int[] volumeSteps = { 0, 33, 66, 100 };
	/**
	 * Set to 16 when the vertical option key cycles the volume.
	 */
	static int soundLabelTimer = 0;
	/**
	 * Blocks playSoundOnce after its first play until clearMusicFlag resets it.
	 */
	static boolean dirty;
	// Fade effects
	public static int[] fadeState = new int[5];
	/**
	 * Slot 0 is written by setLastValue; resetLastValue zeroes both slots.
	 */
	public static int[] lastKeys = new int[2];
	public static boolean paletteLoaded = false;
	/**
	 * Holds 256 RGB triplets (768 bytes) read by readBank. unscrambleBank takes blocks of 16
	 * colours from it.
	 */
	public static byte[] buffer;
	/**
	 * spriteSheets, frameData, loadedFileIds and imageFlags all have seven outer slots. The inner
	 * arrays of the three jagged ones stay null until they are filled.
	 */
	/**
	 * spriteSheets, frameData, loadedFileIds and imageFlags are parallel arrays with one slot for
	 * each of the 7 banks. frameData[bank][i] holds {width, height} of spriteSheets[bank][i].
	 */
	static Image[][] spriteSheets = new Image[7][];
	static short[][][] frameData = new short[7][][];
	/**
	 * Holds the BIN_FILES index currently loaded into each bank, or -1 after releaseBank. loadBank
	 * compares against it to skip reloading.
	 */
	static int[] loadedFileIds = new int[7];
	static boolean[][] imageFlags = new boolean[7][];
	/**
	 * Holds one entry per byte value. The long type keeps unsigned 32-bit results positive, where
	 * an int would show them as negative.
	 */
	static long[] crcTable = new long[256];
	/**
	 * 768 bytes is exactly 256 entries of three bytes each.
	 */
	/**
	 * Receives a copy of a PLTE chunk's original bytes before unscrambleBank overwrites them. 768
	 * bytes is enough for 256 entries.
	 */
	static byte[] paletteBackup = new byte[768];
	static String statusText;
	static int dataLength;
	static ByteArrayOutputStream saveBuffer;
	/**
	 * Current draw mode, 0 to 5, set by setDrawMode. Every frame-drawing method maps it to a
	 * transform code, and values outside 0 to 5 draw nothing.
	 */
	static int drawMode = 0;
	public static int[] statValues = new int[6];
	static Image[] images;
	static int[] counters = new int[6];
	/**
	 * Progress numerator for the loading bar, raised once by initLoad and once by every loadBank
	 * call that is not satisfied by the cache.
	 */
	static int loadCount;
	static int loadTotal;
	static int loadDone;
	/**
	 * Chooses the loading message: 1 selects messages[26], any other value selects messages[27].
	 * startLevel sets it to 3.
	 */
	static int cellCount;
	public static String[] labels = new String[2];
	public static boolean labelsDirty;
	/**
	 * Eight unit steps, starting at (1, 0) and moving through each diagonal in turn. Index i plus
	 * 4, taken mod 8, always gives the opposite step; for example, index 1 is (1, 1) and index 5
	 * is (-1, -1).
	 */
	/**
	 * Eight neighbour offsets as {dx, dy}. Index 0 is +x, and each later entry turns 45 degrees
	 * toward +y. updateHover scans them in this order and keeps the first occupied neighbour, so
	 * the order decides which adjacent unit is picked.
	 */
	static final int[][] dirVectors = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 },
			{ 1, -1 } };
	/**
	 * Route segments read as {x0, y0, x1, y1}. enterMode points this at one of four route tables,
	 * and rebuildRoutes derives entityRecords from it.
	 */
	/**
	 * Row fr holds a start point in columns 0-1 and an end point in columns 2-3, and
	 * findTargetUnit interpolates between them.
	 */
	/**
	 * Per cell, [0..3] are the segment's start x,y and end x,y, and bit 1 of [6] marks an exit
	 * cell that reachedExit acts on.
	 */
	static int[][] cellTable;
	/**
	 * A 256-entry lookup, one slot per possible byte value.
	 */
	/**
	 * Per-route roll counters for pickRandomCandidate, indexed by route plus one, so index 0
	 * serves the entry-route pick. spawnWave clears them at the start of each wave.
	 */
	static int[] colorIndex = new int[256];
	/**
	 * Scratch list that pickRandomCandidate refills on every call; its 256 entries cap how many
	 * matching routes one call can collect.
	 */
	static int[] candidateIds = new int[256];
	/**
	 * Per route segment i: [0] is the integer length, and [1], [2] are the direction x and y
	 * scaled by 256. Only the first cellTable.length rows are written.
	 */
	/**
	 * Column 0 of row fr is the length of path segment fr; findTargetUnit uses it both as the
	 * progress cap and as the divisor.
	 */
	/**
	 * Per cell, [0] is the segment length that progress is divided by, and [1] and [2] scale the
	 * sideways offset enemy[8] (shifted right by 8).
	 */
	static int[][] entityRecords = new int[256][3];
	/**
	 * tileMap and tileFlags share a 40 by 40 shape, so one (row, column) pair addresses both.
	 */
	/**
	 * Indexed [y][x], and holds the cellData index of the unit on that tile, or -1 when empty.
	 * rebuildRoutes refills it from cellData.
	 */
	/**
	 * Holds the cellData slot of the unit standing on each tile, indexed [tileY][tileX]; a tile
	 * index is a world coordinate divided by 6.
	 */
	static int[][] tileMap = new int[40][40];
	/**
	 * Per-tile type, indexed [y][x]. updateHover rejects tiles whose value is 0, 2, 3 or 16.
	 */
	/**
	 * Stage tile codes indexed as [row][column]; loadStage clears the grid and refills it, so a
	 * stage's coordinates must lie in 0..39.
	 */
	static int[][] tileFlags = new int[40][40];
	/**
	 * handleTap places a pending unit only while this is true; otherwise it shows a message and
	 * keeps the placement pending.
	 */
	static boolean canPlace;
	/**
	 * cellData index of the unit under or next to the cursor, or -1 when there is none.
	 * updateHover and rebuildRoutes reset it, and the tooltip, ring and upgrade code read it.
	 */
	static int cameraX2;
	/**
	 * Selected row of the upgrade menu, kept in 0..cursorX-1. The last row acts as cancel in
	 * handleUpgradeInput.
	 */
	static int cameraY2;
	/**
	 * Row count of the upgrade menu: 1 when the unit is at its top level, 2 otherwise.
	 */
	static int cursorX;
	/**
	 * barWidth and columnOffsetC hold the same value, 6 * charWidth.
	 */
	/**
	 * x offset of the arrow column in drawUpgradeStats, measured from the left margin of 10.
	 */
	static final int barWidth = 6 * FontHolder.charWidth;
	/**
	 * Fixed column offset of seven font units.
	 */
	/**
	 * x offset of the next-level value column in drawUpgradeStats.
	 */
	static final int columnOffsetB = 7 * FontHolder.charWidth;
	public static final int[][] buttonRects = { { 155, 0 }, { 177, 0 }, { 167, 0 }, { 189, 0 } };
	static int bonusPending;
	static int coins;
	static Image backgroundImage;
	static Graphics screenGraphics;
	/**
	 * Phase of updateMenu: 0 waits for the bar to open, 1 waits for input, 2 waits for the bar to
	 * close and then dispatches.
	 */
	static int state;
	/**
	 * damageValue and doorState serve as the exclusive x and y limits of the playfield when
	 * findTargetUnit checks enemy positions.
	 */
	static int damageValue;
	static int doorState;
	/**
	 * Counts frames in state 13; the result panel appears from 16 and confirmation is accepted after
	 * 16.
	 */
	static int dialogIndex2;
	/**
	 * Holds the state to return to when an overlay state closes; setState stores it and updateState
	 * writes it back to screenState.
	 */
	static int returnState;
	static int dirX;
	static int dirY;
	static int frameCounter;
	static int pauseTicks;
	static int cursorX3;
	/**
	 * paintBackground and paintFooter draw their frames only when this is between 0 and 3.
	 */
	static int animPhase;
	/**
	 * updateUnitAction continues an action that is already under way only while this equals 9.
	 */
	static int screenState;
	/**
	 * Accumulates score through addScore, kept within 0..99999999.
	 */
	static int totalScore;
	/**
	 * Accumulates gold through addGold, kept within 0..99999.
	 */
	static int currentGold;
	static int stageIndex;
	static int[] kindExtras;
	static int[] bonusTable;
	/**
	 * In updateBattle, 0 requires an owned unit before starting and 2 marks a started battle;
	 * prepareResults resets it to 1.
	 */
	static int battleState;
	/**
	 * Reused as an input delay in states 2 and 5: it counts up to 25 frames before a confirm press
	 * is accepted.
	 */
	static int deathCount;
	static int adTimer;
	/**
	 * Reaching 0 or less in state 9 ends the battle as a loss; exactly 20 earns the extra bonus in
	 * advanceStage and selects the other sprite in checkStageEnd.
	 */
	static int funds;
	static int chapterIndex;
	static int dropTypes;
	static int dropCounts;
	static int buyIndex;
	/**
	 * Read only on stage 29: 1 marks a goal as met, and 0 adds a message that includes that goal's
	 * unitData value.
	 */
	static int[] cursorHistory = new int[4];
	static int activeEnemies;
	static int bombCharges;
	static int breakCount;
	static int copyIndex;
	/**
	 * Holds the enemy kinds already announced as sighted; the first copyIndex entries are valid.
	 */
	static int[] colorTable = new int[256];
	/**
	 * Holds flag bits per enemy type; findTargetUnit tests bit 4 against stage attribute 1 and bit
	 * 2 against attribute 2.
	 */
	/**
	 * Per kind, bit 4 and bit 2 record that the full-immunity message for hit and for splash has
	 * already been shown, so it appears only once.
	 */
	static int[] brightTable = new int[256];
	static boolean autoScroll;
	static boolean gameOver;
	static boolean busyFlag;
	/**
	 * Allows units and enemies to act only while no placement is pending; see isActionAllowed.
	 */
	static boolean canContinue;
	static boolean paused;
	static int animTick;
	static boolean flagFading;
	/**
	 * Multipliers used in advanceStage: index 0 per stage, 1 per remaining funds, 2 per gold, and 3
	 * as a flat bonus when funds equals 20.
	 */
	/**
	 * Index 0 scales squareIndex, 1 scales funds and 2 scales dropTypes on the result panel; 3 is
	 * the flat bonus shown when funds is 20, and 4 is the value bonusPending is refilled to.
	 */
	static final int[] bonusValues = { 100, 200, 1, 1000, 30 };
	public static final int[][] buttonRects2 = { { 103, 17 }, { 157, 17 }, { 121, 17 }, { 139, 17 } };
	public static int currentLevel = 0;
	public static int difficulty = 1;
	public static int bestScore;
	public static int panelOffset;
	/**
	 * Rows differ in length: the last row has six frame indexes and the others have four. Code
	 * walking a row must use that row's own length. The last row also reuses 2 and 3 from row 1.
	 */
	/**
	 * For each panel type, the first four entries are the top-left, top-right, bottom-left and
	 * bottom-right corner frames used by drawPanel.
	 */
	/**
	 * Row 4 holds the six corner sprites drawFrame uses: top-left, top-right, two bottom corners,
	 * and two pieces below them for the extra height.
	 */
	public static final int[][] buttonFrames = { { 10, 11, 12, 13 }, { 2, 3, 4, 5 }, { 14, 15, 16, 17 }, { 6, 7, 8, 9 },
			{ 2, 3, 18, 19, 20, 21 } };
	/**
	 * Rows 1 and 3 are identical. Every value is below 2^24, so the top byte of each int is zero.
	 */
	/**
	 * Six colours per panel type, used by drawPanel in order for the outer edge, two inner highlight
	 * rows, the shadow and bottom edges, and the fill.
	 */
	public static final int[][] palette1 = { { 7226160, 11698720, 10902341, 4925465, 2626314, 9977142 },
			{ 1717070, 4364704, 3634057, 1908513, 200206, 3301759 },
			{ 13474399, 16777149, 16769681, 8084529, 4008715, 14668438 },
			{ 1717070, 4364704, 3634057, 1908513, 200206, 3301759 } };
	/**
	 * Each row holds five colours that drawTickMarks applies in order: corner dots, top and left
	 * edges, right and bottom edges, bottom-right dot, and fill.
	 */
	public static final int[][] palette = { { 5780252, 2565411, 9520183, 8866356, 5713190 },
			{ 1651792, 1908513, 3634314, 3302016, 1651792 } };
	/**
	 * cellData, drawOrder and healthBars all have 0x141 (321) rows. The inner arrays of healthBars
	 * are not allocated here.
	 */
	/**
	 * Unit records. Field [1] == 1 marks a placed unit, [2] is its type and [3] its level, both
	 * indexing stageDefs. [18] and [19] are its pixel position, and dividing them by 6 gives its
	 * tile.
	 */
	/**
	 * A value of 1 in column 1 marks an owned unit for hasOwnedUnit; prepareResults resets only the
	 * first 128 rows.
	 */
	/**
	 * One row per object slot, 36 ints each: 0 is the slot number, 1 the type (0 means free), 18
	 * and 19 the x and y position, 20 the draw depth. Slots 0-127 hold units, 128-191 enemies,
	 * slot 192 the cursor, and slots 193-320 other objects.
	 */
	/**
	 * Object records of 36 ints. In this code [1] is the kind (1 unit, 2 enemy), [2] the type, [3]
	 * the level, [12] the facing, [18]/[19] the target and [21] a highlight countdown. [13]/[14]
	 * is a unit's current position, but for an enemy [13] holds its next route.
	 */
	/**
	 * packProgress saves columns 1, 2, 3, 18, 19 and 20 of the first 128 rows.
	 */
	public static int[][] cellData = new int[0x141][36];
	/**
	 * Filled on every paint by sortDrawObjects: column 0 is a slot number and column 1 its depth,
	 * kept in ascending order.
	 */
	public static int[][] drawOrder = new int[0x141][3];
	/**
	 * keyFlags, keyData and bitFlags are parallel, with 14 entries each.
	 */
	/**
	 * Independent boolean switches; none of them is read in this class.
	 */
	public static boolean[] keyFlags = new boolean[14];
	public static int[][] keyData = new int[14][3];
	/**
	 * Each entry is a distinct single power of two: bits 13, 14, 12 and 15 come first, then bits 0
	 * through 9. Because no two entries share a bit, an OR of any subset can be split back into
	 * its members.
	 */
	public static final int[] bitFlags = { 8192, 16384, 4096, 32768, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	/**
	 * camX and camY are the eased screen position of the cursor; they move halfway toward cameraX
	 * and cursorX2 on each handleCameraInput call.
	 */
	public static int camX;
	public static int camY;
	public static int cameraX;
	public static int cursorX2;
	/**
	 * score and cameraY are the cursor's grid column and row, both clamped to the range 2..38.
	 */
	public static int score;
	public static int cameraY;
	/**
	 * Holds -1 when nothing is waiting to be placed; a value of 0 or more selects the pending
	 * item, as captions[37 + bottomBound] shows.
	 */
	/**
	 * Holds the unit type chosen for placement, or -1 when none; stepUnitMovement only moves units
	 * while it is negative.
	 */
	public static int bottomBound;
	/**
	 * View mode: only mode 0 lets the cursor move and recomputes the pixel targets from the grid
	 * cell.
	 */
	public static int animPhase2;
	/**
	 * x offset of the current-value column in drawUpgradeStats.
	 */
	static final int columnOffsetC = 6 * FontHolder.charWidth;
	static int activeIndex;
	/**
	 * Sixteen x, y pairs.
	 */
	/**
	 * Up to three {slot, squared distance} pairs that applyTargetsAround collects, nearest first.
	 */
	public static int[][] itemRecords = new int[16][2];
	static final int[] buttonOrder = { 2, 0, 3 };
	/**
	 * Per-slot trail buffer made by allocTrail, or null when the slot has none.
	 */
	static int[][] healthBars = new int[0x141][];
	public static int columnCount;
	public static int charIndex;
	public static int index = 0;
	public static int messageFade = 0;
	/**
	 * cardTitles and cardValues are parallel, with 16 entries each.
	 */
	/**
	 * Together with cardValues, a queue of up to 16 wrapped lines. A value of 0 or more is the
	 * line's position within its message, and a negative value marks a first line that waits.
	 */
	public static String[] cardTitles = new String[16];
	public static int[] cardValues = new int[16];
	static int bombTimer;
	static int blinkTimer;
	static int barWidth2;
	static int avatarId;
	/**
	 * Current bar half-height, moved toward ambientId by updateBar; drawBar draws nothing while it
	 * is 15 or less.
	 */
	static int bgmId;
	/**
	 * Target bar half-height; the bar counts as full once bgmId equals it.
	 */
	static int ambientId;
	static int animPhase3;
	static boolean barFull;
	static int animStep;
	static int abilityIndex;
	/**
	 * Two rows of 11 values each.
	 */
	// Row layout: column 1 is the price read by getItemPrice, and columns 2..8 become
	// bonusStats[1..7] in applySkill.
	/**
	 * One row per menu entry; column 0 is the base frame drawn when the entry can be bought.
	 */
	/**
	 * The row is picked by buyIndex; updateEffectPhase reads columns 9 and 10 of that row.
	 */
	/**
	 * One row per stageType; drawStage uses entry 0 as the base sprite frame for actors.
	 */
	public static int[][] itemPrices = { { 202, 5, 0, 100, 0, 100, 0, 0, 0, 40, 48 }, { 190, 5, 50, 0, 0, 0, 50, 0, 0, 40, 48 } };
	public static String[] hints = new String[2];
	/**
	 * While this is true, updateDrawObjects skips all enemy updates.
	 */
	public static boolean hasteActive;
	/**
	 * Entry 3 is the cooldown reduction percentage and entry 4 the range bonus percentage applied
	 * to units.
	 */
	public static int[] bonusStats = new int[8];
	public static final int[] menuIcons = { 2, 0 };
	/**
	 * Number of valid enemyList records and the next free slot; resetShapes sets it back to 0.
	 */
	public static int saveSlot;
	/**
	 * Obstacle records {column, row, tile code} for tiles with code 2 or 3, up to 200 entries,
	 * scanned by clipShape.
	 */
	public static int[][] enemyList = new int[200][3];
	/**
	 * Each of the 129 rows has 32 columns, which matches the length of rayBuffer.
	 */
	/**
	 * Per-shape ray lengths, 32 per row; rows below 128 belong to cellData indices and row 128 is
	 * used for activeIndex.
	 */
	public static int[][] mapGrid = new int[129][32];
	/**
	 * Scratch ray lengths for clipShape, starting at the full radius and shortened by each
	 * obstacle hit.
	 */
	public static int[] rayBuffer = new int[32];
	/**
	 * menuDisabled, charMapIds and buttonLabels all have six entries.
	 */
	static int[] menuDisabled = new int[6];
	/**
	 * Cursor of the current menu, not a flag; handleInput and handleMenuInput branch on its value.
	 */
	static int gameIdle;
	static int menuSize;
	static final int[] charMapIds = { 126, 141, 123, 122, 124, 125 };
	public static String[] buttonLabels = new String[6];
	/**
	 * Rows 2 and 3 repeat rows 0 and 1. In each row the third value equals the multiplier of
	 * lineHeight in the second value, 1 or 2.
	 */
	/**
	 * Each row holds the window width, the extra height added to the menu rows, and the row index of
	 * the first selectable item.
	 */
	static final int[][] menuItems = { { 210, FontHolder.lineHeight, 1 }, { 210, FontHolder.lineHeight * 2, 2 },
			{ 210, FontHolder.lineHeight, 1 }, { 210, FontHolder.lineHeight * 2, 2 } };
	public static String[] entryNames = new String[4];
	/**
	 * Image indices kept as a constant table.
	 */
	static final int[] buttonImageIds = { 27, 29, 30, 28 };
	/**
	 * Six consecutive ids, 21 through 26.
	 */
	static final int[] cornerIds = { 21, 22, 23, 24, 25, 26 };
	/**
	 * Row 0 is all zeros. Rows 1 to 3 hold consecutive triples running from 13 through 21.
	 */
	/**
	 * Row p lists the three frame ids drawn by drawRows for style p; row 0 is all zeros.
	 */
	public static final int[][] cellOffsets = { { 0, 0, 0 }, { 13, 14, 15 }, { 16, 17, 18 }, { 19, 20, 21 } };
	/**
	 * Has the same 4 by 3 shape as cellOffsets, and row 0 is likewise zero.
	 */
	public static final int[][] cellColors = { { 0, 0, 0 }, { 42879, 1093516, 2340247 }, { 4802889, 5526612, 6250335 },
			{ 14640640, 15236117, 15830575 } };
	/**
	 * Index 0 holds -1, and indexes 1 to 3 map to 10, 11 and 12.
	 */
	public static final int[] actionIcons = { -1, 10, 11, 12 };
	/**
	 * One counter per slot, eight in all.
	 */
	/**
	 * Sprite state written by setSprite: [0] motion kind (0 means none), [1] x, [2] y, [4] x step,
	 * [5] y step, [6] frames left, [7] finished flag; index 3 is never touched here.
	 */
	public static int[] cooldowns = new int[8];
	public static int boardFlags;
	static final int[][] cardLayout = { { 230, 6, 0 }, { 235, 4, 0 }, { 210, 4, 0 }, { 210, 3, 6 }, { 220, 2, 4 } };
	/**
	 * Six rows of 11 values each.
	 */
	public static final int[][] patternData = { { 6, 5, 0, 5, 32, 32, 0, 0, 1, 128, 255 }, { 4, 8, 0, 4, 32, 32, 0, 0, 1, 128, 255 },
			{ 6, 5, 0, 5, 32, 32, 0, -10, 1, 128, 255 }, { 9, 7, 0, 7, 34, 34, 0, 0, 1, 128, 255 },
			{ 7, 12, 0, 6, 30, 30, 0, 0, 0, 255, 255 }, { 5, 10, 0, 5, 32, 32, 0, 0, 1, 128, 255 } };
	public static final int[] gridOffsets = { 0, 1, 0, 2, 3, 4, 0, 1, 3 };
	/**
	 * Ten rows of five values each.
	 */
	public static final int[][] portalList = { { 0, 223, 0, 0, 0 }, { 127, 0, 0, 0, 0 }, { 0, 189, 0, 0, 0 },
			{ 0, 129, 0, 0, 0 }, { 127, 65, 1, 2, 2 }, { 0, 0, 0, 0, 0 }, { 160, 222, 0, 0, 0 }, { 205, 222, 0, 0, 0 },
			{ 160, 237, 0, 0, 0 }, { 205, 237, 0, 0, 0 } };
	/**
	 * Particle pool of 18 slots, each laid out as active, x, y, dx, dy, age.
	 */
	static int[][] gridFlags = new int[18][6];
	/**
	 * Each row moves 4 in a single axis. The last two values are 1, 0 for vertical moves and 0, 1
	 * for horizontal ones. Row i and row i plus 2 are opposite; for example, row 0 is (0, -4) and
	 * row 2 is (0, 4).
	 */
	/**
	 * Per direction: the dx and dy of the step, then two axis selectors that decide where the spawn
	 * jitter goes.
	 */
	static final int[][] particleDirs = { { 0, -4, 1, 0 }, { -4, 0, 0, 1 }, { 0, 4, 1, 0 }, { 4, 0, 0, 1 } };
	public static int moveX;
	public static int introStep;
	public static int pathIndex;
	/**
	 * Four effect slots; the column meanings are given in spawnEffect.
	 */
	/**
	 * Four actors of 13 ints. drawStage draws an actor only when slot 0 is 1, takes its position
	 * from slots 1 and 2 and its scale from slot 11, and uses slot 12 as a counter that picks
	 * between two frames.
	 */
	public static int[][] cardSlots = new int[4][13];
	/**
	 * Fifty records of nine ints each.
	 */
	/**
	 * Fifty particle slots: 0 type (0 means free), 1-2 position, 3-4 velocity, 5-6 acceleration, 7
	 * remaining lifetime (used by type 1), 8 frames drawn so far (used by types 2 and 3).
	 */
	public static int[][] particles = new int[50][9];
	/**
	 * Four rows of five values; only row 0 starts with -1.
	 */
	/**
	 * Indexed by particle type: column 0 is the frame id passed to drawFrame, 1 the frame count, 2
	 * the frames per sheet row, 3-4 the frame width and height. Row 0 exists so that free slots can
	 * be looked up in drawParticles without going out of range.
	 */
	public static int[][] particleTypes = { { -1, 0, 0, 0, 0 }, { 2, 3, 3, 15, 15 }, { 4, 8, 4, 32, 32 },
			{ 8, 8, 4, 32, 60 } };
	public static boolean effectsActive;
	public static int cookingCount;
	public static final int[] dirIds = { 0, 7, 1, 5 };
	/**
	 * Six groups of 14-value rows. The first four groups have seven rows and the last two have
	 * four. Column 7 is 1 on every row except the final row of each group, where it is 0. Code
	 * that indexes by group and row must use each group's own length.
	 */
	public static int[][][] stageDefs = {
			{ { 8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1 }, { 15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
					{ 25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1 }, { 50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
					{ 100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1 }, { 150, 300, 0, 0, 80, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
					{ 200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1 } },
			{ { 8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3 }, { 15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3 },
					{ 30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3 }, { 50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3 },
					{ 100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38, 2, 0, 3 }, { 150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3 },
					{ 200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3 } },
			{ { 8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3 }, { 15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
					{ 25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3 }, { 50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
					{ 100, 100, 0, 0, 130, 0, 14, 1, 4, 12, 0, 0, 0, 3 }, { 150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
					{ 200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3 } },
			{ { 8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1 }, { 15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1 },
					{ 25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1 }, { 50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1 },
					{ 100, 120, 0, 0, 84, 3, 17, 1, 3, 6, 30, 0, 0, 1 }, { 150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1 },
					{ 200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1 } },
			{ { 50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3 }, { 30, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3 },
					{ 50, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3 }, { 70, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3 } },
			{ { 50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3 }, { 30, 0, 0, 0, 70, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
					{ 30, 0, 0, 0, 80, 1, 12, 1, 0, 9, 0, 0, 0, 3 }, { 30, 0, 0, 0, 90, 1, 11, 0, 0, 9, 0, 0, 0, 3 } } };
	/**
	 * All four entries are 200.
	 */
	// 特殊撃破時の獲得ゴールド倍率（%）
	public static final int[] killGoldPercents = { 200, 200, 200, 200 };
	/**
	 * Entry i equals 12 + 9 * i; for example, index 3 gives 12 + 27 = 39.
	 */
	public static final int[] portraitOffsets = { 12, 21, 30, 39, 48, 57 };
	/**
	 * Entry i equals 2 * i.
	 */
	static final int[] offsetTable = { 0, 2, 4, 6, 8, 10 };
	/**
	 * Falls from 100 down to 45. In integer arithmetic, 80 * 55 / 100 gives 44 for index 2.
	 */
	/**
	 * Percentages that fall per step, from 100 down to 45.
	 */
	/**
	 * Indexed by difficulty, it scales the enemy value stored in [9]; for example 200 becomes 150
	 * at difficulty 1.
	 */
	/**
	 * Indexed by animPhase to scale base hp; for example, base 200 in phase 1 gives 150.
	 */
	/**
	 * HP and damage scale in percent, chosen by animPhase; for example phase 2 gives 55%.
	 */
	public static final int[] damagePercent = { 100, 75, 55, 45 };
	/**
	 * Each row begins with two points, x1, y1 and x2, y2, that share either x or y. Every row
	 * starts where the previous row ends, and the last column is 1 only on the final row. The
	 * first point has y = -36, which is outside the positive range.
	 */
	public static int[][] mainRoute = { { 24, -36, 24, 72, 1, 1, 0 }, { 24, 72, 72, 72, 1, 1, 0 },
			{ 72, 72, 72, 120, 1, 1, 0 }, { 72, 120, 24, 120, 1, 1, 0 }, { 24, 120, 24, 214, 1, 1, 0 },
			{ 24, 214, 216, 214, 1, 1, 0 }, { 216, 214, 216, 120, 1, 1, 0 }, { 216, 120, 168, 120, 1, 1, 0 },
			{ 168, 120, 168, 168, 1, 1, 0 }, { 168, 168, 120, 168, 1, 1, 0 }, { 120, 168, 120, 24, 1, 1, 0 },
			{ 120, 24, 168, 24, 1, 1, 0 }, { 168, 24, 168, 72, 1, 1, 0 }, { 168, 72, 276, 72, 1, 1, 0 },
			{ 276, 72, 276, 108, 1, 1, 1 } };
	/**
	 * Unlike mainRoute, consecutive rows do not always join end to start, and some rows carry 2 in
	 * column 5. Only the final row has 1 in the last column.
	 */
	public static int[][] altPathRoute = { { 24, -36, 24, 72, 1, 1, 0 }, { 24, 72, 72, 72, 1, 1, 0 },
			{ 72, 72, 72, 120, 1, 2, 0 }, { 72, 120, 24, 120, 1, 1, 0 }, { 24, 120, 24, 214, 1, 1, 0 },
			{ 24, 214, 216, 214, 1, 1, 0 }, { 216, 214, 216, 120, 1, 1, 0 }, { 168, 120, 168, 168, 1, 1, 0 },
			{ 168, 168, 120, 168, 1, 1, 0 }, { 72, 120, 120, 120, 1, 1, 0 }, { 216, 120, 168, 120, 1, 2, 0 },
			{ 120, 168, 120, 24, 1, 1, 0 }, { 120, 120, 120, 24, 1, 1, 0 }, { 120, 24, 168, 24, 1, 1, 0 },
			{ 120, 24, 168, 24, 1, 1, 0 }, { 168, 24, 168, 72, 1, 1, 0 }, { 168, 120, 168, 96, 1, 1, 0 },
			{ 168, 96, 168, 72, 1, 1, 0 }, { 168, 72, 276, 72, 1, 1, 0 }, { 276, 72, 276, 108, 1, 1, 1 } };
	/**
	 * Two rows start at x = -36, at y = 84 and y = 132, so the points describe two separate
	 * starting chains. Only the last row ends with 1.
	 */
	public static int[][] routeA = { { -36, 84, 24, 84, 1, 1, 0 }, { 24, 84, 24, 24, 1, 1, 0 }, { 24, 24, 117, 24, 1, 1, 0 },
			{ 117, 24, 117, 111, 1, 1, 0 }, { -36, 132, 29, 132, 1, 1, 0 }, { 117, 111, 72, 111, 1, 1, 0 },
			{ 29, 132, 29, 211, 1, 1, 0 }, { 72, 111, 72, 168, 1, 1, 0 }, { 29, 211, 216, 211, 1, 1, 0 },
			{ 72, 168, 168, 168, 1, 1, 0 }, { 216, 211, 216, 108, 1, 1, 0 }, { 216, 108, 168, 108, 1, 1, 0 },
			{ 168, 168, 168, 48, 1, 1, 0 }, { 168, 108, 168, 48, 1, 1, 0 }, { 168, 48, 276, 48, 1, 1, 0 },
			{ 276, 48, 276, 0, 1, 1, 1 } };
	/**
	 * The last column is 1 on the final two rows, one ending at (276, 0) and the other at (276,
	 * 144).
	 */
	public static int[][] routeB = { { -36, 84, 24, 84, 1, 1, 0 }, { 24, 84, 24, 24, 1, 1, 0 }, { 24, 24, 117, 24, 1, 1, 0 },
			{ 117, 24, 117, 108, 1, 2, 0 }, { -36, 132, 29, 132, 1, 1, 0 }, { 117, 108, 72, 108, 1, 1, 0 },
			{ 29, 132, 29, 211, 1, 1, 0 }, { 72, 168, 72, 211, 1, 1, 0 }, { 72, 108, 72, 168, 1, 2, 0 },
			{ 72, 211, 216, 211, 1, 1, 0 }, { 29, 211, 216, 211, 1, 1, 0 }, { 72, 168, 168, 168, 1, 1, 0 },
			{ 216, 108, 168, 108, 1, 1, 0 }, { 117, 108, 168, 108, 1, 1, 0 }, { 216, 211, 216, 108, 1, 2, 0 },
			{ 168, 168, 168, 48, 1, 1, 0 }, { 168, 108, 168, 48, 1, 1, 0 }, { 168, 48, 276, 48, 1, 1, 0 },
			{ 216, 108, 276, 108, 1, 1, 0 }, { 276, 48, 276, 0, 1, 1, 1 }, { 276, 108, 276, 144, 1, 1, 1 } };
	/**
	 * In every row except the last, the first value equals the row index, and the second is 20, 4
	 * (rows 9 and 19) or 30 (rows 24 to 28). The last row instead holds three pairs, for ids 29,
	 * 30 and 31.
	 */
	public static final int[][] sampleIndices = { { 0, 20 }, { 1, 20 }, { 2, 20 }, { 3, 20 }, { 4, 20 }, { 5, 20 }, { 6, 20 }, { 7, 20 },
			{ 8, 20 }, { 9, 4 }, { 10, 20 }, { 11, 20 }, { 12, 20 }, { 13, 20 }, { 14, 20 }, { 15, 20 }, { 16, 20 },
			{ 17, 20 }, { 18, 20 }, { 19, 4 }, { 20, 20 }, { 21, 20 }, { 22, 20 }, { 23, 20 }, { 24, 30 }, { 25, 30 },
			{ 26, 30 }, { 27, 30 }, { 28, 30 }, { 29, 1, 30, 1, 31, 1 } };
	/**
	 * Thirty rows of 13 values each. Column 9 is -1 in every row.
	 */
	public static int[][] enemyStats = { { 28, 10, 40, 0, 0, 0, 1, 1, 15, -1, 1, 32, 40 }, { 4, 35, 40, 0, 0, 0, 1, 1, 15, -1, 1, 32, 40 },
			{ 16, 75, 40, 0, 0, 0, 1, 1, 15, -1, 1, 32, 40 }, { 94, 90, 40, 0, 35, 0, 1, 1, 15, -1, 1, 32, 40 },
			{ 130, 50, 100, 0, 0, 0, 1, 1, 10, -1, 1, 32, 40 }, { 22, 97, 40, 0, 0, 0, 2, 1, 15, -1, 1, 32, 40 },
			{ 58, 149, 40, 0, 0, 0, 2, 1, 15, -1, 1, 32, 40 }, { 46, 170, 40, 0, 0, 35, 2, 1, 15, -1, 1, 32, 40 },
			{ 88, 154, 40, 0, 0, 0, 2, 1, 15, -1, 2, 32, 40 }, { 166, 1500, 40, 0, 0, 0, 35, 2, 40, -1, 1, 32, 40 },
			{ 142, 222, 100, 0, 0, 35, 3, 1, 10, -1, 1, 32, 40 }, { 100, 266, 40, 0, 35, 0, 3, 1, 15, -1, 1, 32, 40 },
			{ 64, 300, 40, 0, 0, 0, 3, 1, 15, -1, 1, 32, 40 }, { 34, 361, 40, 0, 0, 0, 3, 1, 15, -1, 1, 32, 40 },
			{ 118, 414, 40, 0, 0, 35, 3, 1, 15, -1, 2, 32, 48 }, { 10, 550, 40, 0, 0, 0, 4, 1, 15, -1, 1, 32, 40 },
			{ 154, 630, 40, 35, 0, 70, 4, 1, 15, -1, 1, 32, 40 }, { 106, 850, 40, 0, 70, 0, 4, 1, 15, -1, 1, 32, 40 },
			{ 76, 1000, 40, 0, 0, 0, 4, 1, 15, -1, 1, 32, 40 }, { 172, 5000, 40, 0, 0, 0, 80, 2, 40, -1, 1, 32, 40 },
			{ 136, 1225, 100, 0, 0, 0, 5, 1, 10, -1, 1, 32, 40 }, { 160, 1365, 40, 35, 0, 70, 5, 1, 15, -1, 1, 32, 40 },
			{ 40, 2000, 40, 0, 0, 0, 5, 1, 15, -1, 1, 32, 40 }, { 124, 1100, 40, 35, 0, 70, 6, 1, 15, -1, 2, 32, 48 },
			{ 70, 3000, 40, 0, 0, 0, 6, 1, 15, -1, 1, 32, 40 }, { 112, 1700, 40, 0, 100, 0, 6, 1, 15, -1, 1, 32, 40 },
			{ 148, 1715, 100, 0, 0, 70, 7, 1, 10, -1, 1, 32, 40 }, { 52, 3500, 40, 70, 0, 100, 7, 1, 15, -1, 1, 32, 40 },
			{ 82, 6000, 40, 0, 0, 0, 7, 1, 15, -1, 1, 32, 40 }, { 184, 50000, 40, 0, 0, 0, 150, 5, 40, -1, 33, 40, 48 },
			{ 196, 20000, 40, 0, 0, 100, 150, 5, 40, -1, 33, 40, 48 },
			{ 178, 20000, 100, 0, 0, 0, 150, 5, 40, -1, 33, 40, 48 } };
	/**
	 * Thirty entries, where -1 is interleaved with ids from 113 to 121. Some ids repeat; for
	 * example, 113 appears at indexes 3, 11 and 17.
	 */
	// Indexed by the enemy in animStep, with 30 entries; -1 means no caption.
	public static int[] itemIds = { -1, -1, -1, 113, 114, -1, -1, 115, 116, 117, 118, 113, -1, -1, 119, -1, 115, 113, -1, 117,
			114, 115, -1, 119, -1, 120, 118, 121, -1, 117 };
	static int menuCursor;
	static int menuPhase;
	public static final int[] soundIds = { 144, 145, 124, 146 };
	static volatile boolean checkDone;
	static boolean checkPassed;
	private static int menuScroll = 0;
	static String[] levelDescriptions = new String[4];
	static int levelSelectPhase;
	static int selectedLevel;
	static int optionsPhase;
	static int continueChoice;
	static int optionsCaller;
	/**
	 * Holds screenState while a panel is open, so updateMenu can restore it when adTimer is 1.
	 */
	static int savedScreenState;
	static int optionCursor;
	static String[] optionDescriptions = new String[3];
	static int recordsPhase;
	static int recordsMode;
	static int recordsPage;
	static int helpPhase;
	public static int helpPage;
	public static int helpScroll;
	public static int helpScrollMax;
	public static String[] helpPages;
	/**
	 * Slot 0 marks the effect active, 2 is its phase and 3 a counter within a phase. Slot 6 counts
	 * the opening frames, 13 and 14 are the half widths in percent, 9 and 11 drive the final
	 * bounce, 12 is the vertical offset, and 8 and 7 are the end countdown and the done flag.
	 */
	public static int[] effectIndexes = new int[15];
	static int loadTarget;
	/**
	 * A fixed capacity of 805 ints.
	 */
	/**
	 * Persistent settings block: index 3 is the volume step (0..3) and index 5 switches fills to
	 * translucent.
	 */
	/**
	 * Saved values. enterMode reads slots 8 to 11 into stageIndex, funds, currentGold and coins
	 * when busyFlag is set.
	 */
	/**
	 * restoreUnits reads six 128-entry blocks starting at offsets 36, 164, 292, 420, 548 and 676,
	 * and index 12 is compared with stageIndex+1 when progress is saved.
	 */
	/**
	 * Indices used here: 2 saved-game flag, 3 volume, 4 a toggled setting, 14-21 and 28-31 records,
	 * 22-25 per-level status, 27 stored data version.
	 */
	/**
	 * loadRecords and saveRecords cover indices 0 to 803, which is 36 + 6*128.
	 */
	static int[] saveData = new int[805];
	/**
	 * A single static reference to a GameScreen. It stays null until some code assigns it.
	 */
	/**
	 * Must be set before keyToMask sees a non-digit key, since the fallback calls
	 * instance.getGameAction.
	 */
	public static GameScreen instance;
	public static int viewWidth;
	/**
	 * Bottom limit of drawAlignedText: a line is culled once its shifted y exceeds this.
	 */
	public static int viewHeight;
	public static Image backBuffer;
	public static Graphics screenGraphics2;
	public static int offsetX;
	public static int offsetY;
	public static TA2_TD canvas;
	/**
	 * Twenty-six counters, all zero at class load.
	 */
	/**
	 * General-purpose slots: [5] is the random seed, [4] and [13] shift text vertically, [1]
	 * counts dialog confirms, and [24] is set by confirming certain dialog types.
	 */
	/**
	 * Index 1 counts startLevel calls, and index 13 is added to the y position of every drawText
	 * call.
	 */
	public static int[] achievements = new int[26];
    public static long startTime = System.currentTimeMillis();
    /**
     * Raw held-key bits; updateInput copies them into buttonHistory[1] once per frame.
     */
    /**
     * ORs in every press; any key release clears the whole field, even while other keys are still
     * held.
     */
    public static int inputBits = 0;
    public static int screenId;
    public static int borderPad = 0;
    static boolean buyPhase;
  static boolean alternateMode;
  public static int lifeBalance;

	static final int itemWidth = 90;
	static int[][] loadQueue = new int[4][2];
	static int queueLength;
	static int queueIndex;

/*
 * Holds the shared static state and helper routines of a MIDP game screen: input decoding, the
 * dialog window and its queue, sound channels, screen fades, fixed-point trigonometry and outlined
 * or wrapped text. Key codes become bit masks through keyToMask, and a key handler feeds them in
 * through inputBits and buttonHistory. updateInput must then run once per frame before isPressed,
 * isJustPressed or isPressedOrRepeated are read. Dialogs, fades and sound keep their state in small
 * int arrays that their update methods advance frame by frame and their draw methods only read.
 * Text goes through drawStyledText, then drawOutlinedText, then drawAlignedText, which offsets by
 * achievements[4] and culls lines outside the visible band.
 */

    /**
     * 初始化数组的所有元素为指定值
     * 
     * @param array Target array
     * @param value Value to fill with
     */
    public static void fillArray(int[] array, int value) {
        // Overwrites every slot; an empty array is left untouched.
        for (int index = 0; index < array.length; index++) {
            array[index] = value;
        }
    }

    /**
     * 将数值限制在指定范围内
     * 
     * @param value Value to clamp
     * @param minX Minimum value
     * @param maxX Maximum value
     */
    public static int clamp(int value, int minX, int maxX) {
        // Assumes minX <= maxX; if they are reversed, any value below minX returns minX, even
        // though it exceeds maxX.
        if (value < minX) {
            value = minX;
        } else if (value > maxX) {
            value = maxX;
        }
        return value;
    }

    /**
     * 将long数值限制在指定范围内
     */
    public static long clampLong(long value, long minX, long maxX) {
        if (value < minX) {
            value = minX;
        } else if (value > maxX) {
            value = maxX;
        }
        return value;
    }

    /**
     * 生成随机数
     */
    public static int nextRandom(int ceiling) {
        // Linear congruential step mixed with the clock; int overflow wraps, which is intended for
        // this kind of generator.
        achievements[5] = achievements[5] * 1103515245 + (int) System.currentTimeMillis();
        // Keeps 15 bits, so the seed stays in 0..32767.
        achievements[5] &= 32767;
        // Scales into 0..ceiling-1, e.g. seed 16384 with ceiling 10 gives 163840/32768 = 5;
        // ceiling must stay small enough that 32767*ceiling fits in an int.
        return (achievements[5] * ceiling) / 32768;
    }

    /**
     * 分割文本以适应交互画面。 另外，用于计算文本的长度[返回值]。 
     * 
     * @param g 画图对象
     * @param message 逐行绘制的文本 
     * @param x x坐标
     * @param y y坐标
     * @param deltaX 到下一行的偏移
     * @param deltaY 排列方向（0:纵向排列，其他:横向排列）
     * @param align 对齐方式
     * @param effect 效果
     * @return 行数
     */
    public static int drawLines(Graphics g, String message, int x, int y, int deltaX, int deltaY, int align, int effect) {
        // Splits on the first '\n' in the text, or, only when there is none, on the first
        // backslash, and draws each piece one step further along the chosen axis. Returns the
        // number of pieces drawn, so "A\nB" gives 2, and an empty string still draws one empty
        // line and returns 1.
        int lineCount = 0;
        String currentLine;
        int loopFlag = 1;

        do {
            int newlineIndex = message.indexOf('\n');
            int backslashIndex = message.indexOf('\\');

            int startIndex, endIndex;
            startIndex = 0;

            // '\n' wins even when a backslash comes earlier, so mixed separators split in
            // newline-first order.
            if (newlineIndex != -1) {
                endIndex = newlineIndex;
                currentLine = message.substring(startIndex, endIndex);
            } else if (backslashIndex != -1) {
                endIndex = backslashIndex;
                currentLine = message.substring(startIndex, endIndex);
            } else {
                endIndex = message.length();
                loopFlag = 0;
                currentLine = message.substring(startIndex, endIndex);
            }

            if (loopFlag != 0) {
                // Drops the separator itself along with the drawn piece.
                message = message.substring(endIndex + 1);
            }
            if (0 == deltaY) {
                drawStyledText(g, currentLine, x, y + (deltaX * lineCount), align, effect);
            } else {
                drawStyledText(g, currentLine, x + (deltaX * lineCount), y, align, effect);
            }
            lineCount++;
        } while (loopFlag != 0);

        return lineCount;
    }

    /**
     * 调整对齐，进行文字绘制。 
     * 
     * @param g 画图对象
     * @param s 文字列
     * @param x x坐标
     * @param y y坐标
     * @param align 对齐方式 
     */
    public static void drawAlignedText(Graphics g, String s, int x, int y, int align) {
        // Bit 4 centres the text on x and bit 2 right-aligns it; bit 4 takes precedence when both
        // are set.
        if ((align & 4) != 0) {
            x -= (FontHolder.font.stringWidth(s) * 1) / 2;
        } else if ((align & 2) != 0) {
            x -= (FontHolder.font.stringWidth(s) * 1);
        }
        // Every line is shifted by achievements[4], so moving that value scrolls all text at once.
        int drawY = y + achievements[4];
        // 只绘制在可见范围内的文字
        if (-FontHolder.fontHeight <= drawY && drawY <= viewHeight) {
            // The extra 10 pixels and achievements[13] are added after culling, so they do not
            // take part in the visibility test.
            GraphicsUtil.drawString(g, s, x, 10 + drawY + achievements[13], 20);
        }
    }

    /**
     * 用两种颜色绘制文字
     * 
     * @param g 画图对象
     * @param message 文字列
     * @param x x坐标
     * @param y y坐标
     * @param align 对齐方式
     * @param type 文本类型
     */
    public static void drawStyledText(Graphics g, String message, int x, int y, int align, int type) {
        // Types 0-4 pick a fill and outline colour pair; type 5 draws plain black and any other
        // value plain white, both without an outline.
        if (1 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0x7f0000);
        } else if (0 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0x004a80);
        } else if (2 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0x4c318a);
        } else if (3 == type) {
            drawOutlinedText(g, message, x, y, align, 0x8e8e8e, 0x4c318a);
        } else if (4 == type) {
            drawOutlinedText(g, message, x, y, align, 0xffffff, 0xc60054);
        } else if (5 == type) {
            setColorRgb(g, 0x00, 0x00, 0x00);
            drawAlignedText(g, message, x, y, align);
        } else {
            setColorRgb(g, 255, 255, 255);
            drawAlignedText(g, message, x, y, align);
        }
    }

    /**
     * 带轮廓的文本绘制函数
     * 
     * @param g 画图对象
     * @param message 绘制文字列
     * @param x x坐标
     * @param y y坐标
     * @param align 对齐方式
     * @param textColor 文字颜色
     * @param outlineColor 轮廓颜色
     */
    public static void drawOutlinedText(Graphics g, String message, int x, int y, int align, int textColor, int outlineColor) {
        // Draws the outline colour at all nine positions of a 3x3 block around the point, then the
        // text colour once at the centre, giving a one-pixel border; this costs ten draw calls per
        // string.
        setColorHex(g, outlineColor);
        drawAlignedText(g, message, x - 1, y - 1, align);
        drawAlignedText(g, message, x + 0, y - 1, align);
        drawAlignedText(g, message, x + 1, y - 1, align);
        drawAlignedText(g, message, x - 1, y + 0, align);
        drawAlignedText(g, message, x + 0, y + 0, align);
        drawAlignedText(g, message, x + 1, y + 0, align);
        drawAlignedText(g, message, x - 1, y + 1, align);
        drawAlignedText(g, message, x + 0, y + 1, align);
        drawAlignedText(g, message, x + 1, y + 1, align);
        setColorHex(g, textColor);
        drawAlignedText(g, message, x, y, align);
    }

    /**
     * set配色 (RGB模式)
     */
    public static void setColorRgb(Graphics g, int r, int gcolor, int b) {
        g.setColor(r, gcolor, b);
    }

    /**
     * set配色 (16进制模式)
     */
    public static void setColorHex(Graphics g, int color) {
        // Splits 0xRRGGBB into channels, e.g. 0x7f0000 gives r=127, g=0, b=0; any bits above 24
        // are ignored.
        int r = (color & 0xff0000) >> 16;
        int gcolor = (color & 0x00ff00) >> 8;
        int b = (color & 0x0000ff);
        g.setColor(r, gcolor, b);
    }

    /**
     * 求int类型的整数平方根
     */
    public static int isqrt(int n) {
        // Zero and negative inputs both yield 0.
        if (n <= 0) {
            return 0;
        }

        // Halves a while doubling b until b >= a, which gives a starting guess at or above the
        // root.
        int b = 1;
        for (int a = n; b < a;) {
            a = a >> 1;
            b = b << 1;
        }

        int result;
        // Newton steps descend while they keep shrinking; e.g. n=10 starts at b=4, steps to 3,
        // stays at 3, and returns 3, the floor of the root.
        do {
            result = b;
            b = (b + n / b) >> 1;
        } while (b < result);

        return result;
    }

    /**
     * 制作颜渐变
     * 
     * @param g 画图对象
     * @param x x坐标
     * @param y y坐标
     * @param w 幅
     * @param h 高度
     * @param r1 起始红色
     * @param g1 起始绿色
     * @param b1 起始蓝色
     * @param r2 结束红色
     * @param g2 结束绿色
     * @param b2 结束蓝色
     * @param step 间隔
     */
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int r1, int g1, int b1, int r2, int g2, int b2, int step) {
        // Interpolates each channel by currentY/h and paints horizontal bands step pixels tall;
        // step must be positive or the loop never ends, and h <= 0 draws nothing.
        int rDiff = r2 - r1;
        int gDiff = g2 - g1;
        int bDiff = b2 - b1;
        int currentY;
        for (currentY = 0; currentY < h; currentY += step) {
            // Example: r1=0, r2=255, h=100 gives red 127 at currentY=50; the final band is not cut
            // to fit h.
            int currentR = r1 + ((rDiff * currentY) / h);
            int currentG = g1 + ((gDiff * currentY) / h);
            int currentB = b1 + ((bDiff * currentY) / h);
            setColorRgb(g, clamp(currentR, 0, 255), clamp(currentG, 0, 255), clamp(currentB, 0, 255));
            drawClippedRect(g, x, y + currentY, w, step);
        }
    }

    /**
     * 计算正弦值
     * 
     * @param x 角度值
     * @return 正弦值
     */
    public static int sin(int x) {
        // Angles use 4096 units per full turn, so 1024 is a quarter turn, and the table is read at
        // indices 0..1024.
        int index;
        if(x > 0){
            index = x % 4096;
        }else{
            index = (4096 + x % 4096) % 4096;
        }
        // Reflects each quadrant onto the first: e.g. 1500 reads sinTable[548], and 3000 reads
        // -sinTable[952].
        if (index < 1024) { //0~90度
            return GameData.sinTable[index];
        } else if (index >= 1024 && index < 2048) { //90~180度
            return GameData.sinTable[2048 - index];
        } else if (index >= 2048 && index < 3072) { //180~270度
            return -GameData.sinTable[index - 2048];
        } else {    //270~360度
            return -GameData.sinTable[4096 - index];
        }
    }

    /**
     * 计算余弦值
     */
    public static int cos(int x) {
        // Reduces the angle the same way as sin, then shifts it by a quarter turn and calls sin
        // again, so both share one table.
        int index;
        if(x > 0){
            index = x % 4096;
        }else{
            index = (4096-x) % 4096;
        }
        if (index < 1024) { //0~90度
            // First quadrant: sin(1024+index) mirrors to sinTable[1024-index], e.g. cos(0) reads
            // sinTable[1024].
            return sin(1024 + index);
        } else if (index >= 1024 && index < 2048) { //90~180度
            return -sin((index - 1024));
        } else if (index >= 2048 && index < 3072) { //180~270度
            return -sin((index - 1024));
        } else {    //270~360度
            return sin((index - 3072));
        }
    }

    /**
     * 获取按键对应的操作码
     * 根据传入的按键编码返回对应的游戏动作码
     * 
     * @param key 按键编码
     * @return 对应的游戏动作码
     */
    public static int keyToMask(int key) {
        // Keypad digits return the same bits as the direction game actions (2/4/6/8 with
        // up/left/right/down, and 5 with fire), so callers can test one mask for both; keys that
        // are neither return 0.
        switch (key) {
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4096;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 8192;
            case Canvas.KEY_NUM5:
                return 65536;
            case Canvas.KEY_NUM6:
                return 16384;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 32768;
            case Canvas.KEY_NUM9:
                return 512;

            default:
                switch (instance.getGameAction(key)) {
                    case Canvas.UP:
                        return 4096;
                    case Canvas.LEFT:
                        return 8192;
                    case Canvas.RIGHT:
                        return 16384;
                    case Canvas.DOWN:
                        return 32768;
                    case Canvas.FIRE:
                        return 65536;
                    default:
                        return 0;
                }
        }
    }

    /**
     *  设置输入设置延时
     */
    static void setDelay(int decayAlpha) {
        // Resets the history as well, so a key held through the delay is not seen as new once it
        // ends.
        delay = decayAlpha;
        fillArray(buttonHistory, 0);
    }

    /**
     *  重置输入设置延时
     */
    static void resetDelay() {
        // Fixed pause of four updateInput calls.
        delay = 4;
        fillArray(buttonHistory, 0);
    }

    /**
     * 更新按键输入状态
     * 该方法会更新按键状态，处理按键延迟计数，并根据历史按键数据判断和更新按键的各种状态
     */
    public static void updateInput() {
        // While the delay runs, each call clears the history and reports no input at all.
        if (delay > 0) {
            delay--;
            fillArray(buttonHistory, 0);
            return;
        }

        // 更新按键历史数据
        buttonHistory[0] = buttonHistory[1];
        buttonHistory[1] = inputBits;

        // 计算新按下按键
        if (buttonHistory[7] == buttonHistory[8]) {
            buttonHistory[3] = 0; // 无新按下按键
        } else {
            buttonHistory[3] = buttonHistory[2];
            buttonHistory[8] = buttonHistory[7];
        }

        // The repeat bits start as the fresh presses, and held keys may be ORed in below.
        buttonHistory[6] = buttonHistory[3]; // 重复触发数据以新按下按键为基础

        // Same latch for the second channel: [4] becomes [5] when [9] moves on from [10].
        if (buttonHistory[9] == buttonHistory[10]) {
            buttonHistory[5] = 0;
        } else {
            buttonHistory[5] = buttonHistory[4];
            buttonHistory[10] = buttonHistory[9];
        }

        // 实现长按逻辑
        if ((buttonHistory[1] != 0) || (buttonHistory[6] != 0)) {
            // Trace: a release resets [12] to 6; holding then counts 5,4,...,0, and at 0 the first
            // repeat fires, [12] becomes 1 and the next frame fires again, so after a six-frame
            // wait the held keys repeat every frame.
            buttonHistory[12]--;
            if (buttonHistory[12] <= 0) {
                // 计数器减到0，更新计数器并产生长按事件
                buttonHistory[11] = 2;
                if (buttonHistory[11] > 0) {
                    buttonHistory[11]--;
                }
                buttonHistory[12] = buttonHistory[11];
                buttonHistory[6] |= buttonHistory[1]; // 将按住的键加入长按事件
            }
        } else {
            // 无按键按下，重置计数器
            buttonHistory[11] = 2;
            buttonHistory[12] = 6;
        }

        // 重置输入缓冲区
        buttonHistory[2] = 0;
        buttonHistory[4] = 0;
    }

    /**
     * 检查指定按键是否处于持续按下状态
     * 
     * @param key 游戏动作按键常量
     * @return 如果按键处于持续按下状态则返回true，否则返回false
     */
    public static boolean isPressed(int key) {
        // True for every frame the key is held, using the bits sampled at the last updateInput.
        return (buttonHistory[1] & key) != 0;
    }

    /**
     * 检查指定按键是否刚刚被按下
     * 
     * @param key 游戏动作按键常量
     * @return 如果按键刚刚被按下则返回true，否则返回false
     */
    public static boolean isJustPressed(int key) {
        // True only on the update that latched the press.
        return (buttonHistory[3] & key) != 0;
    }

    /**
     * 检查指定按键是否刚被按下或处于长按重复触发状态
     * 
     * @param key 游戏动作按键常量
     * @return 如果按键触发则返回true，否则返回false
     */
    public static boolean isPressedOrRepeated(int key) {
        // [6] holds fresh presses plus the auto-repeats of held keys.
        return (buttonHistory[6] & key) != 0;
    }

    /* dialog Queue */

    /**
     *  加入对话框队列
     */
    static void queueDialog(String text, int type, int state) {
        // Holds at most eight entries; further requests are dropped silently.
        if (dialogCount < 8) {
            dialogQueue[dialogCount] = new String(text);
            dialogData[dialogCount][2] = type;
            dialogData[dialogCount][4] = state ;
            ++dialogCount;
        }
    }

    /**
     *  打开队列中的下一个对话框
     */
    static void dequeueDialog() {
        // Hands the head to startDialog first and then shifts the rest down one slot, so the order
        // of arrival is kept.
        if (dialogCount > 0) {
            startDialog(dialogQueue[0], dialogData[0][2], dialogData[0][4]);
            for (int i = 0; i < dialogCount - 1; ++i) {
                dialogQueue[i] = new String(dialogQueue[i + 1]);
                dialogData[i][2] = dialogData[i + 1][2];
                dialogData[i][4] = dialogData[i + 1][4];
            }
            --dialogCount;
        }
    }

    /**
     *  window打开
     */
    static void showDialog(String text, int type) {
        // Uses state 4, which makes drawDialog2 draw the text centred.
        startDialog(text, type, 4);
    }

    /**
     *  window打开（已有对话框时加入队列）
     */
    static void startDialog(String text, int type, int state) {
        // Only one dialog is open at a time; a request made while one is open waits in the queue.
        if (!isDialogActive()) {
            dialogText = text;
            dialogState[0] = 1;
            dialogState[2] = type;
            // Two frames of input lockout, so the key that opened the dialog cannot also confirm
            // it.
            dialogState[1] = 2;
            // Preselects the first option.
            dialogState[3] = 0;
            dialogState[4] = state;
            updateScreenTasks();
        } else {
            queueDialog(text, type, state);
        }
    }

    /**
     *  对话框是否处于打开状态
     */
    static boolean isDialogActive() {
        return dialogState[0] == 1;
    }

    /**
     *  确认
     */
    static void onDialogConfirm() {
    }

    /**
     *  更新对话框状态
     * 根据对话框状态和输入更新选择和动画
     */
    static void updateDialog() {
        // The lockout counts down first; no input is read until it reaches zero.
        if (dialogState[1] > 0) {
            --dialogState[1];
        } else if (isJustPressed(65536)) {
            if (dialogState[2] == 5) {
                onDialogConfirm();
            }
            // Types 6, 4, -1 and 0 only set achievements[24] and leave the dialog open; every
            // other type closes it and opens the next queued one.
            if (dialogState[2] == 6) {
                onDialogConfirm();
                achievements[24] = 1;
            } else if (dialogState[2] == 4) {
                achievements[24] = 1;
            } else if (dialogState[2] == -1 || dialogState[2] == 0) {
                achievements[24] = 1;
            } else {
                dialogState[0] = 0;
                dequeueDialog();
            }
            updateScreenTasks();
            achievements[1]++;
        } else if (dialogState[2] == 3) {
            // 36864 is the up bit plus the down bit; either one flips the selection.
            if (isJustPressed(36864)) {
                // Parses as (value+1)&1, so the selection alternates between 0 and 1.
                dialogState[3] = dialogState[3] + 1 & 1;
            }
        }
    }

    /**
     *  初始选项判断。否则，选择第二个选项。
     */
    static boolean isDialogFirstOption() {
        // Meaningful for type 3 dialogs, where index 0 is the upper option.
        return dialogState[3] == 0;
    }

    /**
     *  绘制对话框内容
     * 
     * @param g 画图对象
     */
    static void drawDialog2(Graphics g) {
        // Draws a 220x190 frame, the body text starting at y=53, and the button labels near y=170.
        int left = 10;                    // 对话框左上角X坐标
        int top = 20;                     // 对话框左上角Y坐标
        if (dialogState[0] != 0) {
            drawFramedBox(g, left, top, 220, 190);
            // State 4 centres the lines on x=120; types -1, 5, 6 and 1 reflow the text to 190
            // pixels with at most ten lines, and all others split only at explicit separators.
            if (dialogState[4] == 4) {
                drawLines(g, dialogText, 120, 53, FontHolder.fontHeight + 2, 0, 4, 5);
            } else if (dialogState[2] != -1
                    && dialogState[2] != 5
                    && dialogState[2] != 6
                    && dialogState[2] != 1) {
                drawLines(g, dialogText, 20, 53, FontHolder.fontHeight + 2, 0, 1, 5);
            } else {
                drawWrappedText(g, dialogText, 20, 53, 190, 10, 0, 0, 1);
            }
            // Type 4 shows one label and type 3 two stacked options with the chosen one
            // highlighted; every other type shows a single different label.
            if (dialogState[2] == 4) {
                drawLabel(g, StringTable.messages[18], 120, 170, 200, 4, true);
            } else if (dialogState[2] == 3) {
                drawLabel(g, StringTable.messages[15], 120, 170 - FontHolder.fontHeight - 4, 200, 4, dialogState[3] == 0);
                drawLabel(g, StringTable.messages[16], 120, 170, 200, 4, dialogState[3] == 1);
            } else {
                drawLabel(g, StringTable.messages[17], 120, 170, 200, 4, true);
            }
            setColorRgb(g, 0xff, 0x00, 0x00);
        }
    }

    /**
     * 绘制文字(满足画面的宽度时可转行，反斜杠处换行)
     * 
     * @param g 绘图对象
     * @param s 要绘制的文字字符串
     * @param x x坐标
     * @param y y坐标
     * @param width 文字描绘范围
     * @param maxLines 最大行数
     * @param count 从第几行开始描绘
     * @param color 文字颜色
     * @param anchor 锚点（4 时水平居中）
     * 
     * @return 总行数减去最大行数
     */
    public static int drawWrappedText(Graphics g, String s, int x, int y, int width, int maxLines, int count, int color, int anchor) {
        // Builds each line either up to the next backslash, when that prefix is narrower than
        // width, or else by adding characters one by one while the width fits. Lines before index
        // count are skipped, which allows scrolling, and at most maxLines are drawn. A positive
        // result means lines remain below, e.g. 15 lines with maxLines 10 returns 5.
        int i;
        int j = 0;
        int lines = 0;
        int start = 0;
        int end = 0;
        int nAllStringLength = s.length();
        int nSingleW = 1 * 2;			// 各文字宽
        int nTotalW = 0;		// 累积空间
        int nLineH = 0;			// 行的高度
        String lineStr = "";

        int lineSpace = 2;

        String word;
        nLineH = FontHolder.fontHeight + lineSpace;
        setColorHex(g, color);
        while (nAllStringLength > 0) {
            i = 0;
            end = s.indexOf('\\');
            // An over-wide backslash segment is reflowed by character width rather than kept
            // whole.
            if (end == -1 || (FontHolder.font.stringWidth(s.substring(0, end)) * 1) >= width) {
                end = 0;
                i = 0;
                nTotalW = 0;
                while ((nTotalW < width) && (nAllStringLength > 0)) {
                    word = s.substring(end, end + 1);
                    nSingleW = FontHolder.font.stringWidth(word) * 1;
                    if (nTotalW + nSingleW > width) {
                        break;
                    }
                    nTotalW += nSingleW;
                    nAllStringLength--;
                    i++;
                    end++;
                }

                if (nAllStringLength > 0) {
                    // start is always 0 here, so this takes the first i characters that fit.
                    lineStr = s.substring(start, i);
                    s = s.substring(i);
                } else {
                    lineStr = s;
                }
            } else {
                lineStr = s.substring(0, end);
                // Counts the consumed backslash as well as the text before it.
                nAllStringLength -= end + 1;
                s = s.substring(end + 1);
            }
            
            byte[] b = lineStr.getBytes();
            boolean drawFlag = true;
            // A line whose encoded bytes start with two zero bytes is skipped and does not count
            // towards count or maxLines.
            if (b.length >= 2 && b[0] == 0x00 && b[1] == 0x00) {
                // 以两个0字节开头的行不绘制
                drawFlag = false;
            }
            if (drawFlag == true) {
                if (count <= j && lines < maxLines) {
                    // Anchor 4 forces x to 120 and ignores the x passed in.
                    drawAlignedText(g, lineStr, (anchor == 4) ? 120 : x, y + (nLineH * lines), anchor);
                    ++lines;
                }
                ++j;

            }
                word = null;

        }

        return j - maxLines;
    }


    /**
     * 保存设定.
     */

    public static void saveSettings() {
        // Loops over the length of GameData.records while indexing GameData.settings, so settings
        // must be at least as long.
        GraphicsUtil.beginSave(GameData.records);
        for (int i = 0; i < GameData.records.length; ++i) {
            // Only values other than 1 are written, so an entry equal to 1 is left out of the
            // save.
            if (GameData.settings[i] != 1) {
                GraphicsUtil.writeSetting((byte) i, GameData.settings[i]);
            }
        }
        GraphicsUtil.commitSave();
        GraphicsUtil.closeSave();
        // Clears the pending flag only after commit and close have both run.
        GraphicsUtil.pendingSave = false;
    }

    public static void playSoundOnce(int ringid) {
        // The first call plays on channel 3; later calls are ignored until clearMusicFlag.
        if (!dirty) {
            startSound(ringid, 3, false, true);
            dirty = true;
        }
    }

    /**
     * Synchronized with stopSound, so channel bookkeeping is not changed by two threads at once.
     */
    public static synchronized void playSound(int channel, int ringid, boolean loop) {
        startSound(ringid, channel, loop, true);
    }

    public static void startSound(int ringid, int channel, boolean loop, boolean record) {
        try {
            int downId = channelValue[channel];
            // The channel is stopped before the mute and pause checks, so a muted or hidden game
            // still silences the old sound.
            stopChannel(channel);
            if (saveData[3] == 0) {
                return;
            }
            if (canvasHidden) {
                return;
            }
            if (record) {
                // A loop count of -1 requests endless looping and 1 a single play; with record
                // false only the bookkeeping below is updated.
                GraphicsUtil.play((byte) channel, (byte) ringid, loop ? -1 : 1);
            }
            // Stores the id plus one so that 0 can mean idle.
            channelValue[channel] = ringid + 1;
            channelLoop[channel] = loop;
        } catch (Exception e) {
        }
    }

    public static synchronized void stopSound(int channel, boolean sleep) {
        try {
            GraphicsUtil.stop((byte) channel);
            channelValue[channel] = 0;
            channelLoop[channel] = false;
        } catch (Throwable t) {
        }
        if (sleep) {
            // Optional 60 ms pause after stopping.
            pauseMillis(60);
        }
    }

    public static void stopChannel(int channel) {
        try {
            // Channels 4 and above are ignored; a negative channel throws inside the try and is
            // swallowed.
            if (4 > channel) {
                channelValue[channel] = 0;
                channelLoop[channel] = false;
                GraphicsUtil.stop((byte) channel);
            }
        } catch (Exception e) {
        }
    }

    public static void stopAllSounds() {
        for (int channel = 0; channel < 4; ++channel) {
            stopChannel(channel);
        }
        // Runs after all four channels are cleared.
        resetView();
    }

    public static void refreshLayout() {
    }

    public static void resetView() {
    }

    public static void refreshMenu() {
        // Stops channels 0-2 and restarts the three-part music that matches the current screen;
        // screens not listed below stay silent.
        int force_screenId = GameScreen.screenId;

        stopSound((int) 0x0000, (boolean) false);
        stopSound((int) 0x0001, (boolean) false);
        stopSound((int) 0x0002, (boolean) false);
        // Screen 7 with menuKind 10 uses the music of screen 10.
        if (force_screenId == 0x0007 && optionsCaller == 0x000a) {
            force_screenId = 0x000a;
        }
        switch (force_screenId) {
            case 5:
                if (0 == levelSelectPhase) {
                    playSound((int) 0x0000, (int) 18, (boolean) true);
                    playSound((int) 0x0001, (int) 19, (boolean) true);
                    playSound((int) 0x0002, (int) 20, (boolean) true);
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                playSound((int) 0x0000, (int) 18, (boolean) true);
                playSound((int) 0x0001, (int) 19, (boolean) true);
                playSound((int) 0x0002, (int) 20, (boolean) true);
                break;
            case 10:
                // Screen 10 picks by priority: state 12, then state 14 (both play once), then
                // stage 20 and above, then animPhase 2 and above, then the default looping set.
                if (screenState == 0x000c) {
                    playSound((int) 0x0000, (int) 15, (boolean) false);
                    playSound((int) 0x0001, (int) 16, (boolean) false);
                    playSound((int) 0x0002, (int) 17, (boolean) false);
                } else if (screenState == 0x000e) {
                    playSound((int) 0x0000, (int) 12, (boolean) false);
                    playSound((int) 0x0001, (int) 13, (boolean) false);
                    playSound((int) 0x0002, (int) 14, (boolean) false);
                } else if (stageIndex >= 20) {
                    playSound((int) 0x0000, (int) 6, (boolean) true);
                    playSound((int) 0x0001, (int) 7, (boolean) true);
                    playSound((int) 0x0002, (int) 8, (boolean) true);
                } else if (animPhase >= 2) {
                    playSound((int) 0x0000, (int) 3, (boolean) true);
                    playSound((int) 0x0001, (int) 4, (boolean) true);
                    playSound((int) 0x0002, (int) 5, (boolean) true);
                } else {
                    playSound((int) 0x0000, (int) 0, (boolean) true);
                    playSound((int) 0x0001, (int) 1, (boolean) true);
                    playSound((int) 0x0002, (int) 2, (boolean) true);
                }
                break;
        }
        refreshLayout();
    }

    public static void applyVolume() {
        // saveData[3] must be 0..3; it maps to 0, 33, 66 or 100.
        GraphicsUtil.setVolume(volumeSteps[saveData[3]]);
    }

    public static void changeOption(boolean horizontal) {
        // Does nothing on screens 0-2.
        if (screenId < 3) {
            return;
        }
        int direction = 0;
        if (horizontal) {
            // Horizontal mode steps down with the left bit and up with the right bit; vertical
            // mode only cycles forward with the 1024 bit.
            if (isJustPressed(8192)) {
                direction = -1;
            } else if (isJustPressed(16384)) {
                direction = 1;
            }
        } else if (isJustPressed(1024)) {
            soundLabelTimer = 16;
            direction = 1;
        }
        if (direction == 0) {
            return;
        }
        // Adding the length before the modulo keeps the result non-negative, e.g. 0 - 1 + 4 = 3,
        // so stepping down from mute wraps to full volume.
        saveData[3] = ((saveData[3] + direction + volumeSteps.length) % volumeSteps.length);
        if (saveData[3] == 0) {
            GraphicsUtil.soundOn = false;
        } else {
            GraphicsUtil.soundOn = true;
            applyVolume();
        }
        // Stops everything and restarts the screen's music at the new level, then persists the
        // setting.
        stopAllSounds();
        refreshMenu();
        saveRecords();
    }

    public static void clearMusicFlag() {
        dirty = false;
    }

    protected void showNotify() {
        // Resumes only after a hide, so repeated show events do not restart the music.
        if (canvasHidden) {
            canvasHidden = false;
            refreshMenu();
        }
    }

    protected void hideNotify() {
        // Pauses once; startSound checks the flag, so nothing plays until showNotify.
        if (!canvasHidden) {
            canvasHidden = true;
            stopAllSounds();
        }
    }

    /**
     * 设置当前画面效果
     * @param fadeType 效果类型（1 或 2）
     * @param color 画面的颜色
     * @param interval 调整数值
     */
    public static void setFade(int fadeType, int color, int interval) {
        // Type 1 counts fadeState[2] up from 0 to interval, and type 2 counts it down from
        // interval to 0. interval must not be zero, since drawFade divides by it.
        fadeState[1] = fadeType;
        fadeState[3] = color;
        fadeState[0] = 1;
        fadeState[4] = interval;
        if (fadeType == 2) {
            fadeState[2] = fadeState[4];
        } else {
            fadeState[2] = 0;
        }
    }

    /**
     * 设置当前画面效果
     * @param fadeType 效果类型（1 或 2）
     * @param color 画面的颜色
     */
    public static void startFade(int fadeType, int color) {
        // Default length of four updates.
        setFade(fadeType, color, 4);
    }

    public static void stopFade() {
        // Clears the length too, which is safe because drawFade skips all work when the type is 0.
        fadeState[1] = 0;
        fadeState[0] = 0;
        fadeState[4] = 0;
    }

    public static int getFadeMode() {
        return fadeState[1];
    }

    /**
     * 画面效果是否已结束
     */
    public static boolean isFadeFinished() {
        // Reports the active flag, which updateFade clears only one update after the counter
        // reaches its end.
        return 0 == fadeState[0];
    }

    /**
     * 绘制fade效果
     * 
     * @param graphics graphics对象
     */
    public static void drawFade(Graphics graphics) {
        // Does nothing when no fade type is set.
        if (fadeState[1] != 0) {
            // Extract RGB values from color integer
            int red = (fadeState[3] & 0xFF0000) >> 16;
            int green = ((fadeState[3] & 0x00FF00) >> 8);
            int blue = (fadeState[3] & 0x0000FF);

            // Apply fade calculation to each color component
            if (fadeState[3] == 0) {
                int c1 = (0xFF - (clamp((255 * fadeState[2]) / fadeState[4], 0, 0xFF)));
                int c2 = (0xFF - (clamp((255 * fadeState[2]) / fadeState[4], 0, 0xFF)));
                int c3 = (0xFF - (clamp((255 * fadeState[2]) / fadeState[4], 0, 0xFF)));

                // Pure white, i.e. counter 0, becomes a solid fill: white on screen 3 and black
                // elsewhere.
                if ((c1 << 16) + (c2 << 8) + c3 == 0xFFFFFF) {
                    setColorHex(graphics, screenId == 3 ? 0xFFFFFF : 0);

                    GraphicsUtil.fillRect(graphics, 0, 0, 240, 240);
                } else {
                    fillRectColor(graphics, 0, (c1 << 16) + (c2 << 8) + c3, 0, 0, 240, 240);
                }
            } else if (fadeState[2] == 0) {
                setColorHex(graphics, fadeState[3]);
                GraphicsUtil.fillRect(graphics, 0, 0, 240, 240);
            } else {
                // Each channel drops in proportion to cur/len, e.g. 0xFF8000 with cur 2 of 4 gives
                // 0x804000; at cur=len it reaches black.
                fillRectColor(graphics, 0, (red - clamp(((red) * (fadeState[2])) / (fadeState[4]), 0, 0xFF)) << 16
                        | (green - (clamp(((green) * (fadeState[2])) / (fadeState[4]), 0, 0xFF))) << 8
                        | (blue - (clamp(((blue) * (fadeState[2])) / (fadeState[4]), 0, 0xFF))), 0, 0, 240, 240);
            }
            // Clamp fade counter to prevent overflow
            fadeState[2] = clamp(fadeState[2], 0, 255);
        }
    }

    /**
     * 画面效果更新
     */
    public static void updateFade() {
        // Type 2 counts down to 0 and then falls through to clear the active flag, but its type
        // stays 2, so drawFade keeps painting the counter-0 fill until stopFade.
        if (fadeState[1] == 2) {
            if (fadeState[2] != 0) {
                fadeState[2]--;
                if (fadeState[2] < 0) {
                    fadeState[2] = 0;
                }
                return;
            }
        } else if (fadeState[1] == 1) {
            // Type 1 counts up; on the update after reaching the length its type becomes 0 and the
            // active flag clears in the same call.
            if (fadeState[2] != fadeState[4]) {
                fadeState[2]++;
                if (fadeState[2] > fadeState[4]) {
                    fadeState[2] = fadeState[4];
                }
                return;
            } else if (fadeState[2] == fadeState[4]) {
                fadeState[1] = 0;
            }
        }
        if (fadeState[0] == 1) {
            fadeState[0] = 0;
        }
    }

    /**
     * 
     * 区域(pt)的画图
     * 
     * @param g 画图对象
     * @param alpha 未使用
     * @param color 颜色
     */
    static void fillRectColor(Graphics g, int alpha, int color, int x, int y, int w, int h) {
        // Setting 5 switches to a translucent fill with the value 32; the alpha argument is never
        // read.
        if (saveData[5] == 1) {
            GraphicsUtil.fillTranslucentRect(g, color, 32, x, y, w, h);
        } else {
            g.setColor(color);
            GraphicsUtil.fillRect(g, x, y, w, h);
        }
    }


    /**
     * 
     * 分割文字以适应指定的宽。  
     * 
     * @param s 要换行处理的源字符串 
     * @param font 绘制文本时使用字体 
     * @param linebreak 区分一个宽度的字(多个字的话没法控制)
     * @param sizeWidth 分割时候使用宽度
     * @return 插入分隔符后的字符串
     */
    public static String wrapText(String s, Font font, char linebreak, int sizeWidth) {
        // First splits on the two-character sequence of backslash then 'n', and otherwise on the
        // linebreak character. Within each segment it appends characters and, once the measured
        // width exceeds sizeWidth, inserts linebreak before the last character added. The segments
        // are rejoined with linebreak, and the final segment gets none after it.
        boolean sub = true;
        int stringWidth = 0;
        String stringTag = "\\n";
        String stringReturn = "";
        String stringSub = "";
        String word = "";

        while (sub) {
            boolean check = false;
            int index = s.indexOf(stringTag);
            if (index != -1) {
                stringSub = s.substring(0, s.indexOf(stringTag));
                s = s.substring(s.indexOf(stringTag) + stringTag.length());
                check = true;
            } else if (s.indexOf(linebreak) != -1) {
                stringSub = s.substring(0, s.indexOf(linebreak));
                s = s.substring(s.indexOf(linebreak) + 1);
                check = true;
            } else {
                stringSub = s;
                sub = false;
            }
            word = "";
            for (int index2 = 0; index2 < stringSub.length(); index2++) {
                word = word + stringSub.substring(index2, index2 + 1);
                stringWidth = (font.stringWidth(word) * 1);
                // Only the width since the last inserted break is measured, so each output line
                // fits on its own; a single character wider than sizeWidth still yields a break
                // before it.
                if (stringWidth > sizeWidth) {
                    String head = stringReturn + word.substring(0, word.length() - 1);
                    word = word.substring(word.length() - 1);
                    stringReturn = head + linebreak;
                }
            }
            stringReturn = stringReturn + word;
            if (check) {
                stringReturn = stringReturn + linebreak;
            }
        }
        return stringReturn;
    }

    /**
     * 计算文本高度（每行一个字体高度，以\n分行）
     */
    public static int measureLines(String s) {
        // Adds one font height per '\n' and one more for any text after the last one, e.g. "a\nb"
        // gives two heights, "a\n" one, and "" zero.
        int n;
        int i = 0;
        while ((n = s.indexOf('\n')) != -1) {
            s = s.substring(n + 1);
            i += FontHolder.fontHeight;
        }
        if (s.length() > 0) {
            i += FontHolder.fontHeight;
        }
        return i;
    }

    static void setLastValue(int value) {
        try {
            // The try catches nothing that a plain array store could throw here.
            lastKeys[0] = value;
        } catch (Exception e) {
        }
    }

    static void resetLastValue() {
        try {
            fillArray(lastKeys, 0);
            // Clears the stored keys and also turns vibration off.
            GraphicsUtil.setVibration(0);
        } catch (Exception e) {
        }
    }

/*
 * Loads image banks from the bundled .bin resources, draws their frames, and saves and loads one
 * record-store entry, all through static state shared by every caller. Loading runs from loadAll
 * or loadBank through readBank, which can recolour each PNG's palette with unscrambleBank before
 * decoding it, and then buildSizeTable, which caches each image's width and height. Every drawing
 * helper reads spriteSheets and frameData for a bank and applies the draw mode last set by
 * setDrawMode, treating 240 as the width and height of the drawing area. Saving needs
 * setRecordStore, then openRecordForWrite, then commitRecord, in that order. The loading screen
 * shows progress as loadCount out of loadTotal.
 */

    /**
     * lastKeys[0] is a countdown of calls and lastKeys[1] marks that the vibration has already
     * fired. With lastKeys[0]=3 and active true on each call, the first call vibrates for 50 and
     * leaves 2, the second leaves 1, and the third reaches 0 and calls resetLastValue. Passing
     * active=false resets at once.
     */
    static void updateTimer(boolean active)
    {
        if (lastKeys[0] > 0)
        {
            if (lastKeys[1] == 0 && active)
            {
                try
                {
                    GraphicsUtil.vibrate(50);
                }
                catch (Exception ignored) {}

                lastKeys[1] = 1;
            }

            if (--lastKeys[0] <= 0 || !active)
            {
                resetLastValue();
            }
        }
    }

    // Builds the lookup table for the standard CRC-32 polynomial
    public static void initCrcTable()
    {
        for (int i = 0; i < 256; ++i)
        {
            long val = i;

            for (int j = 0; j < 8; ++j)
            {
                if ((val & 1L) != 0L)
                {
                    val = 0xEDB88320L ^ val >> 1;
                }
                else
                {
                    val = val >> 1;
                }
            }

            crcTable[i] = val;
        }
    }

    /**
     * initCrcTable must have run first. Using long keeps the 32-bit register non-negative: both
     * crcTable entries and crc>>8 stay below 2^32, so the shift never drags in sign bits.
     */
    static long crc32(byte[] data, int offset, int length)
    {
        long crc = 4294967295L;

        for (int n = 0; n < length; ++n)
        {
            // The cast to byte and the mask with 255 take only the low byte of crc to XOR with the
            // data byte, which gives a table index from 0 to 255.
            crc = crcTable[((byte)crc ^ data[offset + n]) & 255] ^ crc >> 8;
        }

        // The register starts at all ones and is inverted at the end, so an empty range (length 0)
        // returns 0.
        crc ^= 4294967295L;
        return crc;
    }

    /**
     * Returns the cached width. The bank must have been loaded by readBank, or frameData[bank] is
     * null.
     */
    static int getImageWidth(int bank, int index)
    {
        return frameData[bank][index][0];
    }

    static int getImageHeight(int bank, int index)
    {
        return frameData[bank][index][1];
    }

    public static final void drawImage(Graphics g, Image image, int x, int y)
    {
        // Only the right and bottom edges are tested, so images far off the left or top are still
        // handed to paintImage.
        if (x < 240 && y < 240)
        {
            GraphicsUtil.paintImage(g, image, x, y, 20);
        }
    }

    public static final void drawFrame(Graphics g, int bank, int index, int x, int y)
    {
        // Skips the frame only when it lies wholly outside the 0 to 240 area. For example, a
        // 32-pixel-wide frame at x=-32 is still drawn, but one at x=-33 is not.
        if (x < 240 && y < 240 && x >= -frameData[bank][index][0] && y >= -frameData[bank][index][1])
        {
            // Mode 0 paints the whole image. Modes 1 to 5 draw the full frame region with
            // transform codes 2, 1, 3, 6 and 5 respectively.
            switch (drawMode)
            {
                case 0:
                    GraphicsUtil.paintImage(g, spriteSheets[bank][index], x, y, 20);
                    break;
                case 1:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 2, x, y, 20);
                    break;
                case 2:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 1, x, y, 20);
                    break;
                case 3:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 3, x, y, 20);
                    break;
                case 4:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 6, x, y, 20);
                    break;
                case 5:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 5, x, y, 20);
            }
        }
    }

    /**
     * The anchor bits are this class's own: 4 centres horizontally, 2 aligns the right edge, 8
     * aligns the bottom edge and 16 centres vertically, with 4 taking precedence over 2 and 8 over
     * 16. For a 40x20 frame at (100,50) with anchor 4|8, drawing starts at (80,30).
     */
    public static final void drawAnchoredFrame(Graphics g, int bank, int index, int x, int y, int anchor)
    {
        if ((4 & anchor) != 0)
        {
            x -= frameData[bank][index][0] >> 1;
        }
        else if ((2 & anchor) != 0)
        {
            x -= frameData[bank][index][0];
        }

        if ((8 & anchor) != 0)
        {
            y -= frameData[bank][index][1];
        }
        else if ((16 & anchor) != 0)
        {
            y -= frameData[bank][index][1] >> 1;
        }

        // Unlike drawFrame, only the right and bottom edges are tested here.
        if (x < 240 && y < 240)
        {
            switch (drawMode)
            {
                case 0:
                    GraphicsUtil.paintImage(g, spriteSheets[bank][index], x, y, 20);
                    break;
                case 1:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 2, x, y, 20);
                    break;
                case 2:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 1, x, y, 20);
                    break;
                case 3:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 3, x, y, 20);
                    break;
                case 4:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 6, x, y, 20);
                    break;
                case 5:
                    GraphicsUtil.drawRegion(g, spriteSheets[bank][index], 0, 0, frameData[bank][index][0], frameData[bank][index][1], 5, x, y, 20);
            }
        }
    }

    public static final void drawFrameAt(Graphics g, int bank, int index, int x, int y, int srcX, int srcY, int width, int height, int anchor)
    {
        drawImageWithFlags(g, spriteSheets[bank][index], x, y, srcX, srcY, width, height, anchor);
    }

    /**
     * Same anchor bits as drawAnchoredFrame, but the width and height come from the arguments, so
     * only the srcX, srcY, width, height region of the image is placed and drawn.
     */
    public static final void drawImageWithFlags(Graphics g, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor)
    {
        if ((4 & anchor) != 0)
        {
            x -= width >> 1;
        }
        else if ((2 & anchor) != 0)
        {
            x -= width;
        }

        if ((8 & anchor) != 0)
        {
            y -= height;
        }
        else if ((16 & anchor) != 0)
        {
            y -= height >> 1;
        }

        if (x < 240 && y < 240 && x >= -width && y >= -height)
        {
            int transform = 0;
            switch (drawMode)
            {
                case 0:
                    break;
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                case 4:
                    transform = 6;
                    break;
                case 5:
                    transform = 5;
                    break;
                default:
                    // An unknown draw mode draws nothing.
                    return;
            }

            GraphicsUtil.drawRegion(g, image, srcX, srcY, width, height, transform, x, y, 20);

        }
    }

    // scaleX and scaleY are percentages of the source size
    public static void drawScaledFrame(Graphics g, int bank, int index, int x, int y, int srcX, int srcY, int width, int height, int scaleX, int scaleY, int extra)
    {
        // For a 40-pixel-wide source at scaleX 150, scaledWidth is 60, so the frame is drawn from
        // x-30, centred on x. Integer division drops fractions: scale 33 on width 10 gives 3.
        int scaledWidth = width * scaleX / 100;
        int scaledHeight = height * scaleY / 100;
        // The strict comparisons skip a frame whose scaled edge lands exactly on the left or top
        // border.
        if (x < 240 && y < 240 && x > -scaledWidth && y > -scaledHeight)
        {
            drawFrameRect(g, bank, index, x - scaledWidth / 2, y - scaledHeight / 2, scaledWidth, scaledHeight, srcX, srcY, width, height);
        }
    }

    public static void drawFrameRect(Graphics g, int bank, int index, int x, int y, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight)
    {
        drawImageRect(g, spriteSheets[bank][index], x, y, destWidth, destHeight, srcX, srcY, srcWidth, srcHeight, 0);
    }

    /**
     * The arguments are index first, then bank, the reverse of the other bank methods. Clearing
     * frameData as well keeps the two arrays in step.
     */
    public static void releaseImage(int index, int bank)
    {
        if (spriteSheets[bank][index] != null)
        {
            spriteSheets[bank][index] = null;
            frameData[bank][index] = null;
        }
    }

    public static void releaseBank(int bank)
    {
        try
        {
            if (spriteSheets[bank] != null)
            {
                for (int index = 0; index < spriteSheets[bank].length; ++index)
                {
                    releaseImage(index, bank);
                }

                spriteSheets[bank] = null;
                frameData[bank] = null;
                // Setting -1 makes the next loadBank for this bank reload, whatever file index it
                // asks for.
                loadedFileIds[bank] = -1;
            }

            System.gc();
        }
        catch (Exception ignored) {}
    }

    /**
     * Returns true at once when the bank already holds fileIndex. Otherwise it makes up to 3
     * attempts, each opening the resource afresh, and after any failure collects garbage and
     * sleeps 50 ms before retrying. On final failure it calls enterEndScreen and returns false
     * without recording the file index.
     */
    public static boolean loadBank(int bank, int fileIndex)
    {
        resetDelay();
        boolean loaded = false;
        if (loadedFileIds[bank] == fileIndex)
        {
            return true;
        }
        else
        {
            try
            {
                System.gc();

                for (int attempt = 0; attempt < 3 && !loaded; ++attempt)
                {
                    InputStream stream = null;
                    DataInputStream dataStream = null;

                    try
                    {
                        stream = canvas.getClass().getResourceAsStream(BIN_FILES[fileIndex]);
                        dataStream = new DataInputStream(stream);
                        // The texture file goes through loadBmps, which fills images and leaves
                        // spriteSheets[bank] untouched, though loadedFileIds[bank] is still set to
                        // 12 on success.
                        if (fileIndex == 12)
                        {
                            loaded = loadBmps(dataStream);
                        }
                        else
                        {
                            // withPalette is false on this path, so no palette block is read from
                            // the stream.
                            loaded = readBank(bank, dataStream, false);
                        }
                    }
                    catch (Throwable t)
                    {
                        System.gc();
                        Thread.sleep(50L);
                    }
                    finally
                    {
                        try
                        {
                            if (dataStream != null)
                            {
                                dataStream.close();
                                dataStream = null;
                            }
                        }
                        catch (Exception ignored) {}

                        try
                        {
                            if (stream != null)
                            {
                                stream.close();
                                stream = null;
                            }
                        }
                        catch (Exception ignored) {}

                        System.gc();
                    }
                }

                // Counted after the retries whether or not the load succeeded, so the progress bar
                // advances once per requested bank.
                ++loadCount;
            }
            catch (Exception ignored) {}

            if (!loaded)
            {
                enterEndScreen();
                return false;
            }
            else
            {
                loadedFileIds[bank] = fileIndex;
                return true;
            }
        }
    }

    /**
     * Stream layout: an int count followed by count int sizes. With withPalette, this is followed
     * by a flag byte, then 256 RGB triplets when the flag is 1, then one palette index byte per
     * image. After that come the image bytes, back to back, in the order of the sizes.
     */
    public static boolean readBank(int bank, DataInputStream in, boolean withPalette) throws Throwable
    {
        byte[] data = null;
        byte[] paletteIndices = null;
        // The old images are dropped before new ones are decoded, so the bank never holds images
        // from two files at once.
        releaseBank(bank);
        int[] sizes = readIntArray(in);
        if (sizes.length > 0)
        {
            spriteSheets[bank] = new Image[sizes.length];
            System.gc();
            if (withPalette)
            {
                byte hasPalette = in.readByte();
                if (hasPalette == 1)
                {
                    buffer = new byte[768];

                    for (int n = 0; n < 256; ++n)
                    {
                        buffer[0 + n * 3] = in.readByte();
                        buffer[1 + n * 3] = in.readByte();
                        buffer[2 + n * 3] = in.readByte();
                    }

                    paletteLoaded = true;
                }

                paletteIndices = new byte[sizes.length];
                in.readFully(paletteIndices);
            }

            for (int index = 0; index < sizes.length; ++index)
            {
                // One scratch array is reused for all images and replaced only when a larger image
                // comes. Sizes 100, 80, 300 allocate twice, once for 100 and once for 300.
                if (data == null || sizes[index] > data.length)
                {
                    data = null;
                    System.gc();
                    data = new byte[sizes[index]];
                }

                in.readFully(data, 0, sizes[index]);
                // paletteLoaded is static and stays true once any bank has set it, so recolouring
                // also applies to banks read later.
                if (paletteLoaded && !unscrambleBank(data, buffer, paletteIndices[index]))
                {
                    return false;
                }

                // Decodes only the first sizes[index] bytes, so leftover bytes from a larger
                // earlier image in the reused array do no harm.
                spriteSheets[bank][index] = Image.createImage(data, 0, sizes[index]);
            }

            buildSizeTable(bank);
            data = null;
            paletteIndices = null;
            System.gc();
            // A successful read still reports failure if any slot stayed null, which sends
            // loadBank into another attempt.
            if (!isBankLoaded(bank))
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }

    public static boolean isBankLoaded(int bank)
    {
        if (spriteSheets[bank] == null)
        {
            return false;
        }
        else
        {
            int index = 0;

            for (int count = spriteSheets[bank].length; index < count; ++index)
            {
                if (spriteSheets[bank][index] == null)
                {
                    return false;
                }
            }

            return true;
        }
    }

    // Replaces the PLTE chunk of a PNG with colours from the given palette and fixes its CRC
    public static boolean unscrambleBank(byte[] png, byte[] colors, int paletteIndex)
    {
        try
        {
            // The table is rebuilt on every call, so crc32 never runs on an unfilled table.
            initCrcTable();
            // skip the 8-byte PNG signature
            int pos = 8;
            int chunkIndex = 0;

            // Each chunk is a 4-byte length, a 4-byte type, the data, then a 4-byte CRC. The loop
            // ends only by returning at the PLTE chunk or by an exception such as running off the
            // array, which the catch turns into false.
            while (true)
            {
                int chunkLength = readBigEndian(png, pos, 4);
                pos += 4;
                int chunkType = readBigEndian(png, pos, 4);
                pos += 4;
                // "PLTE"
                if (chunkType == 1347179589)
                {
                    int dataStart = pos;

                    int entries = chunkLength / 3;
                    int n;
                    for (n = 0; n < chunkLength; ++n)
                    {
                        paletteBackup[n] = png[pos + n];
                    }

                    // Each palette index selects a 48-byte block of colors, that is 16 RGB
                    // entries. For example, index 2 starts at byte 96.
                    n = paletteIndex * 16 * 3;

                    for (int entry = 0; entry < entries; ++entry)
                    {
                        png[pos + 0] = colors[n + entry * 3 + 0];
                        png[pos + 1] = colors[n + entry * 3 + 1];
                        png[pos + 2] = colors[n + entry * 3 + 2];
                        pos += 3;
                    }

                    // The PNG CRC covers the type field and the data, hence the start 4 bytes
                    // before the data and the length plus 4.
                    long crc = crc32(png, dataStart - 4, chunkLength + 4);

                    for (int b = 0; b < 4; ++b)
                    {
                        // Writes the CRC big-endian. b=0 stores the lowest byte in the last of the
                        // four CRC bytes that follow the data.
                        png[dataStart + chunkLength + 4 - 1 - b] = (byte)(crc & 255L);
                        crc >>= 8;
                    }

                    return true;
                }

                // Skips the data and its 4-byte CRC to reach the next chunk's length field.
                pos += chunkLength;
                pos += 4;
                ++chunkIndex;
            }
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Builds the value most significant byte first. The bytes 0,0,1,2 give 258. The mask with 255
     * stops negative bytes from being sign-extended, though with count 4 a leading byte of 0x80 or
     * above still yields a negative int.
     */
    public static int readBigEndian(byte[] data, int offset, int count)
    {
        int value = 0;

        for (int n = 0; n < count; ++n)
        {
            value = (value << 8) + (data[offset] & 255);
            ++offset;
        }

        return value;
    }

    /**
     * Caches every image's size as a short so the draw methods avoid calling getWidth and
     * getHeight. Null slots keep size 0, and all imageFlags entries start false.
     */
    static void buildSizeTable(int bank)
    {
        int count = spriteSheets[bank].length;
        frameData[bank] = new short[count][2];
        imageFlags[bank] = new boolean[count];

        for (int index = 0; index < count; ++index)
        {
            if (spriteSheets[bank][index] != null)
            {
                frameData[bank][index][0] = (short)(spriteSheets[bank][index].getWidth() * 1 / 1);
            }

            if (spriteSheets[bank][index] != null)
            {
                frameData[bank][index][1] = (short)(spriteSheets[bank][index].getHeight() * 1 / 1);
            }

            imageFlags[bank][index] = false;
        }
    }

    /**
     * The stream argument is not read. Exactly one image, named bmp0, is loaded into images.
     */
    static boolean loadBmps(DataInputStream in) throws Throwable
    {
        int count = 1;
        images = new Image[count];

        for (int index = 0; index < count; ++index)
        {
            images[index] = GraphicsUtil.loadImage("bmp" + index);
        }

        return true;
    }

    /**
     * Reads 256 bytes at a time until end of stream and returns everything read. The input stream
     * is left open for the caller, while the temporary output buffer is always closed.
     */
    public static byte[] readAllBytes(InputStream in) throws Throwable
    {
        ByteArrayOutputStream out = null;

        byte[] result;
        try
        {
            out = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];

            int read;
            while ((read = in.read(chunk)) != -1)
            {
                out.write(chunk, 0, read);
            }

            chunk = null;
            result = out.toByteArray();
        }
        catch (Throwable throwable)
        {
            throw throwable;
        }
        finally
        {
            closeQuietly(out);
            System.gc();
        }

        return result;
    }

    /**
     * Close failures of any kind are swallowed, and a null stream is accepted.
     */
    public static void closeQuietly(InputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Throwable ignored) {}

        stream = null;
    }

    public static void closeQuietly(OutputStream stream)
    {
        try
        {
            if (stream != null)
            {
                stream.close();
            }
        }
        catch (Throwable ignored) {}

        stream = null;
    }

    /**
     * Forwards the four values to GraphicsUtil.strokeLine unchanged.
     */
    public static void drawLine(Graphics g, int x, int y, int width, int height)
    {
        GraphicsUtil.strokeLine(g, x, y, width, height);
    }

    /**
     * Fills with GraphicsUtil.fillRect. A negative width or height draws nothing, while zero is
     * still passed on.
     */
    public static void drawClippedRect(Graphics g, int x, int y, int width, int height)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.fillRect(g, x, y, width, height);
        }
    }

    /**
     * Outlines with GraphicsUtil.strokeRect, with the same negative-size guard.
     */
    public static void drawOutlineRect(Graphics g, int x, int y, int width, int height)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.strokeRect(g, x, y, width, height);
        }
    }

    public static void fillRoundedRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.fillRoundRect(g, x, y, width, height, arcWidth, arcHeight);
        }
    }

    public static void drawRoundedRect(Graphics g, int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        if (width >= 0 && height >= 0)
        {
            GraphicsUtil.strokeRoundRect(g, x, y, width, height, arcWidth, arcHeight);
        }
    }

    /**
     * Sets the clip rectangle rather than drawing anything. clipFullScreen uses it to clip to the
     * whole 240x240 area.
     */
    public static void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        GraphicsUtil.setClip(g, x, y, width, height);
    }

    public static void clipFullScreen(Graphics g)
    {
        setClipRect(g, 0, 0, 240, 240);
    }

    /**
     * Horizontal anchor bits match drawAnchoredFrame (4 centres, 2 right-aligns), while vertical
     * bits are ignored. For text 60 pixels wide at x=120 with anchor 4, drawing starts at x=90.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if ((4 & anchor) != 0)
        {
            x -= FontHolder.font.stringWidth(text) * 1 / 1 >> 1;
        }
        else if ((2 & anchor) != 0)
        {
            x -= FontHolder.font.stringWidth(text) * 1 / 1;
        }

        int drawY = y + achievements[13];
        // Text is skipped once it is entirely above the top edge or starts below 240, after the
        // achievements[13] shift is applied.
        if (-FontHolder.font.getHeight() <= drawY && drawY <= 240)
        {
            GraphicsUtil.drawString(g, text, x, drawY, 20);
        }
    }

    static void drawEmpty(Graphics g, int x, int y, int width, int height, int param4, int param5) {}

    /**
     * Names the store and its record size, and discards any unsaved write buffer, so a write begun
     * before this call can no longer be committed.
     */
    public static void setRecordStore(String name, int size)
    {
        statusText = name;
        dataLength = size;
        saveBuffer = null;
    }

    /**
     * Returns null when no store name or no positive size is set. A store with no records gets a
     * zero-filled record of dataLength bytes, so the first read yields zeros. The returned stream
     * reads an in-memory copy, so it stays usable after the store is closed.
     */
    public static DataInputStream openRecordForRead() throws Exception
    {
        DataInputStream in = null;
        RecordStore store = null;

        try
        {
            if (statusText != null && dataLength > 0)
            {
                store = RecordStore.openRecordStore(statusText, true);
                byte[] data;
                if (store.getNumRecords() == 0)
                {
                    data = new byte[dataLength];
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    // Record IDs in a MIDP record store start at 1, so this reads the single
                    // record the class keeps.
                    data = store.getRecord(1);
                }

                in = new DataInputStream(new ByteArrayInputStream(data));
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored) {}

                store = null;
            }
        }

        return in;
    }

    /**
     * Only one pending write may exist: a second call before commitRecord or setRecordStore
     * throws, as does a call with no store configured.
     */
    public static DataOutputStream openRecordForWrite() throws Exception
    {
        DataOutputStream out = null;
        if (statusText != null && dataLength > 0 && saveBuffer == null)
        {
            saveBuffer = new ByteArrayOutputStream();
            out = new DataOutputStream(saveBuffer);
        }

        if (out == null)
        {
            throw new Exception("not update streame ! / " + statusText + " / " + dataLength);
        }
        else
        {
            return out;
        }
    }

    /**
     * Writes the buffered bytes as record 1, adding it when the store is empty. The finally block
     * always clears saveBuffer, even when writing fails, so the data must be written again after a
     * failure.
     */
    public static void commitRecord() throws Exception
    {
        RecordStore store = null;

        try
        {
            if (statusText != null && dataLength > 0 && saveBuffer != null)
            {
                store = RecordStore.openRecordStore(statusText, true);
                byte[] data = saveBuffer.toByteArray();
                if (store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                {
                    store.setRecord(1, data, 0, data.length);
                }

                System.gc();
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            if (store != null)
            {
                try
                {
                    store.closeRecordStore();
                }
                catch (Exception ignored) {}

                store = null;
            }

            try
            {
                if (saveBuffer != null)
                {
                    saveBuffer.close();
                }

                saveBuffer = null;
            }
            catch (Exception ignored) {}

            System.gc();
        }
    }

    /**
     * The mode stays in effect for every later frame draw until changed, so callers that set a
     * mode other than 0 must set 0 again afterwards.
     */
    static void setDrawMode(int mode)
    {
        drawMode = mode;
    }

    /**
     * Draws at offsetX+x and offsetY+y with the translation first reset to the origin, then leaves
     * the translation at (offsetX, offsetY) on the normal path, whatever it was before. Negative
     * sizes skip drawing but still restore it.
     */
    public static void drawImageRect(Graphics g, Image image, int x, int y, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight, int reserved)
    {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        if (destWidth >= 0 && destHeight >= 0 && srcWidth >= 0 && srcHeight >= 0)
        {
            int transform = 0;
            switch (drawMode)
            {
                case 0:
                    break;
                case 1:
                    transform = 2;
                    break;
                case 2:
                    transform = 1;
                    break;
                case 3:
                    transform = 3;
                    break;
                case 4:
                    transform = 6;
                    break;
                case 5:
                    transform = 5;
                    break;
                default:
                    return;
            }

            // Scaling is used only in mode 0 when source and destination sizes differ. With a
            // transform, the destination size is ignored and the source region is drawn at its own
            // size.
            if (drawMode == 0 && (srcWidth != destWidth || srcHeight != destHeight))
            {
                GraphicsUtil.drawRegionScaled(g, image, srcX * 1 / 1, srcY * 1 / 1, srcWidth * 1 / 1, srcHeight * 1 / 1, offsetX + x * 1 / 1, offsetY + y * 1 / 1, destWidth * 1 / 1, destHeight * 1 / 1);
            }
            else
            {
                GraphicsUtil.drawRegion(g, image, srcX * 1 / 1, srcY * 1 / 1, srcWidth * 1 / 1, srcHeight * 1 / 1, transform, offsetX + x * 1 / 1, offsetY + y * 1 / 1, 20);
            }
        }

        g.translate(offsetX - g.getTranslateX(), offsetY - g.getTranslateY());

    }

    public static void drawImageRectOffset(Graphics g, Image image, int x, int y, int destWidth, int destHeight, int srcX, int srcY, int srcWidth, int srcHeight, int reserved, int reserved2, int reserved3)
    {
        drawImageRect(g, image, x, y, destWidth, destHeight, srcX, srcY, srcWidth, srcHeight, reserved);
    }

    /**
     * Resets the loading counters before loading starts, so the progress bar runs from 0 out of 1,
     * and selects the second loading message through cellCount 3.
     */
    public static void startLevel(int id)
    {
        screenId = id;
        loadCount = 0;
        loadDone = 0;
        loadCount = 0;
        loadTotal = 1;
        cellCount = 3;
        ++achievements[1];
        updateScreenTasks();
        if (getFadeMode() == 2)
        {
            startFade(1, 0);
        }

        startLoading(0);
    }

    /**
     * Reads an int count and then that many ints. A count of zero or less returns null, not an
     * empty array.
     */
    public static int[] readIntArray(DataInputStream in) throws Throwable
    {
        int count = in.readInt();
        int[] values = null;
        if (count > 0)
        {
            values = new int[count];

            for (int index = 0; index < count; ++index)
            {
                values[index] = in.readInt();
            }
        }

        return values;
    }

    /**
     * Loads the banks in a fixed order: the texture file, then common images into bank 0, monsters
     * into bank 1, player images into bank 2, background into bank 4 and effects into bank 5. It
     * stops at the first failure, and a repaint is requested between steps so the progress bar can
     * refresh.
     */
    public static boolean loadAll() throws Throwable
    {
        requestRepaint();
        initLoad();
        if (!loadBank(6, 12))
        {
            return false;
        }
        else
        {
            requestRepaint();
            System.gc();
            if (!loadBank(0, 3))
            {
                return false;
            }
            else
            {
                requestRepaint();
                System.gc();
                if (!loadBank(1, 10))
                {
                    return false;
                }
                else
                {
                    requestRepaint();
                    System.gc();
                    if (!loadBank(2, 11))
                    {
                        return false;
                    }
                    else
                    {
                        requestRepaint();
                        System.gc();
                        if (!loadBank(4, 2))
                        {
                            return false;
                        }
                        else
                        {
                            requestRepaint();
                            System.gc();
                            if (!loadBank(5, 4))
                            {
                                return false;
                            }
                            else
                            {
                                requestRepaint();
                                System.gc();
                                return true;
                            }
                        }
                    }
                }
            }
        }
    }

    static void initLoad() throws Throwable
    {
        saveSettings();
        ++loadCount;
        requestRepaint();
        System.gc();
    }

    public static void drawBackground(Graphics g)
    {
        setColorHex(g, 0);
        drawClippedRect(g, 0, 0, 240, 240);
    }

    public static void drawLoadingScreen(Graphics g)
    {
        // The bar sits at x 30 with width 180, spanning 30 to 210, so it is centred on the
        // 240-pixel width, just below the text line.
        int top = 115;
        drawBackground(g);
        setColorHex(g, 16777215);
        if (1 == cellCount)
        {
            drawAlignedText(g, StringTable.messages[26], 120, top, 4);
            drawProgressBar(g, 30, top + FontHolder.lineHeight + 10, 180, 20, loadCount, loadTotal);
        }
        else
        {
            drawAlignedText(g, StringTable.messages[27], 120, top, 4);
            drawProgressBar(g, 30, top + FontHolder.lineHeight + 10, 180, 20, loadCount, loadTotal);
        }
    }


    /**
     * The inner fill is (width-2)*value/max wide after clamping value to the range 0 to max. For
     * width 180, value 3 and max 6, that is 178*3/6 = 89. A max of 0 leaves only the outer bar.
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int value, int max)
    {
        setColorRgb(g, 64, 103, 243);
        drawClippedRect(g, x, y, width, height);
        int fillWidth = 0;
        int clamped = clamp(value, 0, max);
        if (max > 0)
        {
            fillWidth = width - 2;
            fillWidth = fillWidth * clamped / max;
        }

        if (fillWidth > 0)
        {
            setColorRgb(g, 64, 170, 243);
            // The inner height is fixed at 18, which leaves a one-pixel border only for the
            // 20-pixel height that drawLoadingScreen passes.
            drawClippedRect(g, x + 1, y + 1, fillWidth, 18);
        }

    }

/*
 * Holds the shared static state of a grid-based unit placement and upgrade screen, and draws and
 * drives that screen. Every method reads or writes the same static fields, so call order matters.
 * enterMode picks a route table, resets or restores the stage values and calls rebuildRoutes,
 * which maps placed units onto the 40x40 tileMap. updateHover reads tileMap to set the hovered
 * unit (cameraX2) and canPlace, and the paint methods draw cursors, range rings and tooltips from
 * those fields. Upgrades run selectUpgradeTarget, then handleUpgradeInput each frame, then
 * tryUpgradeSelected. Soft-key labels are staged in labels and pushed only when labelsDirty is
 * set.
 */          // 現在の画面状態


    /**
     * Stores the caption for index in the given soft-key slot and sets labelsDirty, so the next
     * flushLabels pushes it. Nothing reaches the device here.
     */
    public static void regToLabelString(int index, int slot) {
        labels[slot] = StringTable.captions[index];
        labelsDirty = true;
    }

    public static void clearLabel(int slot) {
        // A single space blanks the slot while still counting as a change for flushLabels.
        labels[slot] = " ";
        labelsDirty = true;
    }

    // 変更があればソフトキーのラベルを反映する
    public static void flushLabels() {
        if (labelsDirty) {
            TA2_TD.setSoftKeyLabel(0, labels[0]);
            TA2_TD.setSoftKeyLabel(1, labels[1]);
            // Cleared only after both slots are pushed. Any later regToLabelString or clearLabel
            // sets it again, so calling flushLabels every frame costs nothing when nothing
            // changed.
            labelsDirty = false;
        }
    }

    /**
     * Blanks both slots first, so a screen that sets nothing shows empty keys, and both stay blank
     * while a dialog is active. Example: screenId 8 with screen8Step 0 and screen8Mode 1 puts
     * caption 0 in slot 0 and caption 12 in slot 1.
     */
    public static void updateLabels() {
        clearLabel(0);
        clearLabel(1);
        if (!isDialogActive()) {
            switch (screenId) {

                case 3:
                    if (menuPhase == 1) {
                        regToLabelString(3, 0);
                    }
                    break;
                case 4:
                case 11:
                    regToLabelString(0, 0);
                    break;
                case 5:
                    if (levelSelectPhase == 0)
                        regToLabelString(0, 0);
                    break;
                case 6:
                    if (helpPhase == 0)
                        regToLabelString(0, 0);
                    break;
                case 7:
                    if (optionsPhase == 0)
                        regToLabelString(0, 0);
                    break;
                case 8:
                    if (recordsPhase == 0) {
                        regToLabelString(0, 0);
                        if (recordsMode == 0)
                            regToLabelString(11, 1);
                        else
                            regToLabelString(12, 1);
                    }
                    break;
                case 9:
                    regToLabelString(1, 0);
                    regToLabelString(2, 1);
                    break;

                case 10:
                    // Screen 10 sets no labels here and hands over to routeScreen instead.
                    // showStageScreen sets screenId 10 before calling this method, so that path
                    // always reaches routeScreen.
                    routeScreen();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws in white at full size, then in black one pixel narrower and shorter from the same
     * corner. The black pass must come second because it paints over the white.
     */
    public static void drawFramedBox(Graphics g, int x, int y, int width, int height) {
        setColorRgb(g, 255, 255, 255);
        drawClippedRect(g, x, y, width, height);
        setColorRgb(g, 0, 0, 0);
        drawOutlineRect(g, x, y, width - 1, height - 1);
    }

    public static void drawLabel(Graphics g, String text, int x, int y, int width, int align, boolean highlight) {
        // Uses the fixed highlight colour 16776960 and normal colour 0.
        drawLabelWithBackground(g, text, x, y, width, align, highlight, 16776960, 0);
    }

    public static void drawLabelWithBackground(Graphics g, String text, int x, int y, int width, int align, boolean highlight, int highlightColor, int normalColor) {
        // When highlighted, a black band lineHeight + 4 tall is drawn first and the text colour
        // switches to highlightColor. Otherwise only normalColor is set.
        if (highlight) {
            setColorHex(g, 0x000000);
            // With bit 4 of align set, the band is centred on x. Otherwise it is centred on 120;
            // for example, width 100 gives a band from 70 to 170.
            if ((4 & align) != 0)
                drawClippedRect(g, x - width / 2, y, width, FontHolder.lineHeight + 4);
            else
                drawClippedRect(g, 120 - width / 2, y, width, FontHolder.lineHeight + 4);
            setColorHex(g, highlightColor);
        } else
            setColorHex(g, normalColor);
        // Text is drawn 7 pixels above y (y + 2 - 9), whatever the highlight.
        drawAlignedText(g, text, x, y + 2 - 9, align);
    }


    /**
     * showStageScreen runs first so screenId is 10 and the labels are refreshed before enterMode
     * rebuilds the stage, and updateState runs last on the new state.
     */
    static void enterStage(int mode) {
         showStageScreen();
         enterMode(mode);
         updateState();
    }

    static void showStageScreen() {
         screenId = 10;
         updateLabels();
    }

    static void refreshStage() {
         updateState();
    }

    static void paintStage(Graphics g) {
         paintScreen(g, false);
    }


    /**
     * Clears the hover state and the whole tileMap to -1 before rebuilding, so stale unit indices
     * never remain.
     */
    static void rebuildRoutes() {
        canPlace = false;
        cameraX2 = -1;
        for (int i = 0; i < 40; i++)
            fillArray(tileMap[i], -1);
        for (int i = 0; i < cellTable.length; i++) {
            int dx = cellTable[i][2] - cellTable[i][0];
            int dy = cellTable[i][3] - cellTable[i][1];
            // Segment length comes from isqrt of dx squared plus dy squared. Example: dx 30, dy 40
            // gives 50, so [1] = 30*256/50 = 153 and [2] = 40*256/50 = 204.
            entityRecords[i][0] = isqrt(dx * dx + dy * dy);
            // A zero-length segment would give 0 here and break the divisions on the next two
            // lines, so the length is raised to 1.
            if (entityRecords[i][0] <= 0)
                entityRecords[i][0] = 1;
            entityRecords[i][1] = dx * 256 / entityRecords[i][0];
            entityRecords[i][2] = dy * 256 / entityRecords[i][0];
        }
        // Only the first 128 records are scanned. A placed unit at pixel (100, 70) lands on tile x
        // 16, y 11.
        for (int i = 0; i < 128; i++)
            if (cellData[i][1] == 1) {
                int x0 = cellData[i][18] / 6;
                int y0 = cellData[i][19] / 6;
                tileMap[y0][x0] = i;
            }
    }

    /**
     * mx and my are tile coordinates. canPlace starts from busyFlag, so it is always true while
     * busyFlag is set, and cameraX2 ends at -1 unless a unit is found.
     */
    static void updateHover(int mx, int my) {
        boolean hasObstacle = busyFlag;
        cameraX2 = -1;
        canPlace = false;
        // Out-of-grid tiles and tiles flagged 0, 2, 3 or 16 skip both lookups and leave cameraX2
        // at -1.
        if (mx >= 0 && my >= 0 && mx < 40 && my < 40 && tileFlags[my][mx] != 2 && tileFlags[my][mx] != 0 && tileFlags[my][mx] != 3 && tileFlags[my][mx] != 16)
            if (tileMap[my][mx] < 0) {
                // 隣接8方向から既存ユニットを探す
                int dir;
                for (dir = 0; dir < 8; dir++) {
                    int nx = mx + dirVectors[dir][0];
                    int ny = my + dirVectors[dir][1];
                    // Neighbours outside the grid are skipped. Example: an empty tile (5,5) with a
                    // unit on (6,6) breaks at dir 1 and hovers that unit.
                    if (0 <= nx && 0 <= ny && nx < 40 && ny < 40 && tileMap[ny][nx] >= 0) {
                        cameraX2 = tileMap[ny][nx];
                        break;
                    }
                }
                // dir reaches 8 only when no neighbour is occupied, and only then does an empty
                // tile allow placing.
                if (8 <= dir)
                    hasObstacle = true;
            } else
                cameraX2 = tileMap[my][mx];
        if (hasObstacle)
            canPlace = true;
    }


    /**
     * Draws only on screenState 9 with a hovered unit and bottomBound negative, the case in which
     * paintBase draws the hover cursor rather than the placement preview.
     */
    static void paintUnitTooltip(Graphics g) throws Throwable {
        int leftWidth = getImageWidth(3, 22);
        int rightWidth = getImageWidth(3, 23);
        int frameHeight = getImageHeight(3, 22);
        String text = new String();
        if (screenState == 9 &&  0 <= cameraX2 &&  bottomBound < 0) {
            int unitId = cellData[cameraX2][2];
            int level = cellData[cameraX2][3];
            int drawX = cellData[cameraX2][18];
            // Shifts 15 pixels down, then scales by 205/240; y 100 gives 115*205/240 = 98.
            int drawY = (cellData[cameraX2][19] + 15) * 205 / 240;

            // Field 7 of 0 marks the top level, the same test as isMaxLevel, so only then is
            // "(MAX)" appended.
            if (stageDefs[unitId][level][7] == 0)
                text = new StringBuffer().append("Lv.").append(level + 1).append("(MAX) ").append(StringTable.captions[37 + unitId]).toString();

            else
                text = new StringBuffer().append("Lv.").append(level + 1).append(" ").append(StringTable.captions[37 + unitId]).toString();

            // Box width is the text width plus 17 pixels of frame, and the box is centred on the
            // unit's x.
            int rectMid = 17 + FontHolder.font.stringWidth(text) * 1 / 1;
            int startX = drawX - (rectMid >> 1);
            // Left edge is clamped to 5 and right edge to 235. Example: startX 200 with width 60
            // reaches 260, so startX drops by 25 to 175.
            if (startX < 5)
                startX = 5;
            if (drawY < 0) 
                drawY = 40;
            if (startX + rectMid >= 240)
                startX -= startX + rectMid - 235;
            drawTooltipFrame(g, startX, drawY, rectMid);
            setColorRgb(g, 255, 255, 255);
            drawTextPlain(g, text, startX + 7, drawY + 6, 1);
        }
    }

    /**
     * Builds a bevelled box: the four corner frames 22 to 25 of sheet 0 go at the corners, then
     * single-colour strips form the edges and fill. The steps overlap, so later strips overwrite
     * earlier ones, such as the fill over the centre.
     */
    static void drawTooltipFrame(Graphics g, int startX, int startY, int totalWidth) throws Throwable {
        // === 左端の幅 ===
        int leftWidth   = getImageWidth(0, 22);
        // === 右端の幅 ===
        int rightWidth  = getImageWidth(0, 23);
        // === 角画像の高さ ===
        int heightEdge  = getImageHeight(0, 22);

        // === 中央背景（可変幅） ===
        int middleWidth = totalWidth - leftWidth - rightWidth;

        // === 中央背景（可変高さ：フォント高さ準拠） ===
        int middleHeight = FontHolder.lineHeight - 14 + 4;
        
        drawAnchoredFrame(g, 0, 22, startX, startY, 1);
        
        drawAnchoredFrame(g, 0, 23, startX + leftWidth + middleWidth, startY, 1);
        
        drawAnchoredFrame(g, 0, 24, startX, startY + heightEdge + middleHeight, 1);
        
        drawAnchoredFrame(g, 0, 25, startX + leftWidth + middleWidth, startY + heightEdge + middleHeight, 1);
        // Darkest outline first: the top and bottom edge lines between the corners and the left
        // and right edge columns.
        setColorRgb(g, 0, 0x33, 0x69);
        drawClippedRect(g, startX + leftWidth, startY, middleWidth, 1);
        drawClippedRect(g, startX + leftWidth, startY + heightEdge * 2 + middleHeight - 4, middleWidth, 1);
        drawClippedRect(g, startX, startY + heightEdge, 1, middleHeight);
        drawClippedRect(g, startX + totalWidth - 4, startY + heightEdge, 1, middleHeight);
        // The next two colours add inner highlight lines one and two pixels inside the top and
        // left edges.
        setColorRgb(g, 0x13, 0xC3, 0xD0);
        drawClippedRect(g, startX + leftWidth, startY + 1, middleWidth, 1);
        drawClippedRect(g, startX + 1, startY + heightEdge, 1, middleHeight);
        setColorRgb(g, 0xE, 0x87, 0xB3);
        drawClippedRect(g, startX + leftWidth, startY + 2, middleWidth, 1);
        drawClippedRect(g, startX + 2, startY + heightEdge, 1, middleHeight);
        // Fill colour covers the body, the strips under the top and above the bottom edge, and the
        // side margins beside the corner images.
        setColorRgb(g, 0xB, 0x6A, 0xA6);
        drawClippedRect(g, startX + leftWidth, startY + 3, middleWidth, 8);
        drawClippedRect(g, startX + leftWidth, startY + heightEdge + middleHeight, middleWidth, 7);
        drawClippedRect(g, startX + 3, startY + heightEdge, 7, middleHeight);
        drawClippedRect(g, startX + leftWidth + middleWidth, startY + heightEdge, 4, middleHeight);
        drawClippedRect(g, startX + leftWidth, startY + heightEdge, middleWidth, middleHeight);
        // The last two colours shade the right and bottom edges, drawn after the fill so they stay
        // visible.
        setColorRgb(g, 0x1B, 0x1F, 0x23);
        drawClippedRect(g, startX + totalWidth - 3, startY + heightEdge, 1, middleHeight);
        drawClippedRect(g, startX + leftWidth, startY + heightEdge * 2 + middleHeight - 3, middleWidth, 1);
        setColorRgb(g, 7, 9, 11);
        drawClippedRect(g, startX + totalWidth - 2, startY + heightEdge, 2, middleHeight);
        drawClippedRect(g, startX + leftWidth, startY + heightEdge * 2 + middleHeight - 2, middleWidth, 2);
    }

    /**
     * Draws the tile cursor only when animPhase2 is 0. score and cameraY act as the cursor tile,
     * and the y scale is 205/240. Example: tile (10, 20) gives sx 60 and sy 120*205/240 = 102.
     */
    static void paintBase(Graphics g) throws Throwable {
        if (animPhase2 == 0) {
            setClipRect(g, 0, 0, 240, 205);
            int sx = score * 6;
            int sy = (cameraY * 6 * 205) / 240;
            // pulse depends only on the low three bits of frameCounter, so it repeats every 8
            // frames and dims the cursor by pulse*32 per channel.
            int pulse = (4 * sin((frameCounter & 7) * 256) / 4096);
            // Three cases: hovering a unit draws a plain cursor; an affordable build selection
            // draws its range ring; anything else draws a cursor through
            // drawNumber with 0xff0000.
            if (0 <= cameraX2 &&  bottomBound < 0) {
                setColorRgb(g, 0, 0, 0);
                drawOutlineRect(g, sx - 6 - 1, sy - 5 - 1, 14, 12);
                setColorRgb(g, 255 - pulse * 32, 255 - pulse * 32, 255 - pulse * 32);
                drawOutlineRect(g, sx - 6, sy - 5, 12, 12);
            } else if (0 <=  bottomBound &&
                    checkUnitCost( bottomBound, 0, 2)) {
                int icon = 0;
                // Range is the base field 4 plus bonusStats[4] percent, passed through clampLevel,
                // then times 0x980/4096. Base 100 with bonus 10 gives 110, and if clampLevel keeps
                // it, 110*2432/4096 = 65.
                int rng = clampLevel(stageDefs[activeIndex][icon][4]
                        + stageDefs[activeIndex][icon][4] * bonusStats[4] / 100) * 0x980 / 4096;
                drawShape(g, 128, sx, sy, rng);
                // Ring is white only when canPlace holds and spawnUnit returns a non-negative
                // result; otherwise it is red.
                if (canPlace && 0 <=
                        spawnUnit(score, cameraY, false))
                    setColorRgb(g, 255, 255, 255);
                else
                    setColorRgb(g, 255, 0, 0);
                // Ring height is scaled by 205/240 to match the squashed y axis.
                drawArc(g, sx - rng, sy - (rng * 205 / 240),
                        rng * 2, 2 * (rng * 205 / 240), 0, 360);
                setColorRgb(g, 0, 0, 255);
                fillRectColor(g, icon, 255, sx - 6 - 1, sy - 5 - 1, 15, 13);
                setColorRgb(g, 255 - pulse * 32, 255 - pulse * 32, 255 - pulse * 32);
                drawOutlineRect(g, sx - 6 - 2, sy - 5 - 2, 16, 14);
            } else {
                setColorRgb(g, 0, 0, 0);
                fillRectColor(g, 0,
                        0xff0000, sx - 6 - 1, sy - 5 - 1, 15, 13);

                setColorRgb(g, 255 - pulse * 32, 255 - pulse * 32, 255 - pulse * 32);
                drawOutlineRect(g, sx - 6 - 2, sy - 5 - 2, 16, 14);
            }
            clipFullScreen(g);
        }
    }

    /**
     * Overlays the blinking unit icon for the current build selection. (frameCounter & 7) < 4
     * shows it on 4 of every 8 frames, and frameCounter >> 1 & 1 swaps the frame every 2 frames.
     */
    static void paintBuildHint(Graphics g) throws Throwable {
        if (animPhase2 == 0) {
            int sx = score * 6;
            int sy = (cameraY * 6 * 205) / 240;
            if ((0 > cameraX2 ||  bottomBound >= 0) && 0 <=  bottomBound && checkUnitCost( bottomBound, 0, 2) && ((frameCounter & 7) < 4))
                drawUnitIcon(g, activeIndex, frameCounter >> 1 & 1, sx, sy, false);
        }
    }

    /**
     * Range ring for the hovered placed unit, from the same formula as paintBase but with that
     * unit's own type and level.
     */
    static void paintSelectionRing(Graphics g) throws Throwable {
        if (0 <= cameraX2 &&  bottomBound < 0 && cellData[cameraX2][1] == 1) {
            int k = cellData[cameraX2][2];
            int l = cellData[cameraX2][3];
            int sx = cellData[cameraX2][18];
            int sy = (cellData[cameraX2][19] * 205) / 240;
            int rng = clampLevel(stageDefs[k][l][4]
                    + stageDefs[k][l][4] * bonusStats[4] / 100) * 0x980 / 4096;
            setColorRgb(g, 255, 255, 255);
            setClipRect(g, 0, 0, 240, 205);
            drawArc(g, sx - rng, sy - (rng * 205 / 240),
                    rng * 2, rng * 205 * 2 / 240, 0, 360);
            drawShape(g, cameraX2, sx, sy, rng);
            clipFullScreen(g);
        }
    }

    /**
     * Opens the upgrade menu for the hovered placed unit. A top-level unit gets 1 row and others
     * get 2, and cameraY2 starts on the last row, so the cursor begins on cancel. setState(10)
     * runs after the rows are set.
     */
    static void selectUpgradeTarget() {
        if (0 <= cameraX2 &&
                cellData[cameraX2][1] == 1) {
            playSoundOnce(27);
            int k = cellData[cameraX2][2];
            int l = cellData[cameraX2][3];
            setViewMode(2);
            if (stageDefs[k][l][7] == 0) {
                cursorX = 1;
                 cameraY2 = cursorX - 1;
            } else {
                cursorX = 2;
                cameraY2 = cursorX - 1;
            }
            setState(10);
        }
    }

    static void paintUpgradePanel(Graphics g) throws Throwable {
        int marginX = 19;
        int infoY = 24;
        int itemWidth = 90;
        int bodyBaseHeight = 3;
        if (0 <= cameraX2 &&
                cellData[cameraX2][1] == 1) {
            int k = cellData[cameraX2][2];
            int l = cellData[cameraX2][3];
            int panelTop = 24;
            // Previews the next level only when one exists and the cursor is on row 0, the upgrade
            // row.
            boolean flag = stageDefs[k][l][7] != 0 &&  cameraY2 == 0;
            int bodyHeight = bodyBaseHeight;
            if (flag)
                paintNextLevelRing(g, k, l);
            if (isMaxLevel(k, l))
                bodyHeight = 2;
            // Panel height is (cursorX + bodyHeight) rows of lineHeight + 4. Example: a non-top
            // unit with lineHeight 12 gets (2+3)*16 = 80 pixels.
            drawPanel(g, 5, panelTop + 2, 230, (cursorX + bodyHeight) * (FontHolder.lineHeight + 4), 1, true, 240,
                    panelTop + 14, 9, 2);
            drawUpgradeStats(g, k, l, panelTop, flag);
            drawUpgradeOptions(g, k, l, panelTop);

        }
    }

    /**
     * Draws the next level's range ring in green. It draws nothing for unit type 4, for a base
     * range of 0, or when no next level exists.
     */
    static void paintNextLevelRing(Graphics g, int unitId, int level) throws Throwable {
        int baseRng = stageDefs[unitId][level][4];
        int sx = cellData[cameraX2][18];
        int sy = cellData[cameraX2][19];
        if (unitId == 4)
            return;
        if (0 < baseRng && level + 1 < stageDefs[unitId].length) {
            sy = sy * 205 / 240;
            int rng = clampLevel(stageDefs[unitId][level + 1][4]
                    + stageDefs[unitId][level + 1][4] * bonusStats[4] / 100) * 0x980 / 4096;
            setColorRgb(g, 0, 255, 0);
            drawArc(g, sx - rng, sy - (rng * 205 / 240),
                    rng * 2, rng * 205 * 2 / 240, 0, 360);
            // Colour goes back to white so the panel text drawn next is not green.
            setColorRgb(g, 255, 255, 255);
        }
    }

    /**
     * True when field 7 of this level is 0; every upgrade path tests the same field.
     */
    static boolean isMaxLevel(int unitId, int level) {
        return stageDefs[unitId][level][7] == 0;
    }

    /**
     * Header "LV n" plus caption 31 + unitId, then one row for each of stat fields 1 to 4 that is
     * positive. spacing counts only the rows drawn, so with fields 1 and 3 positive they take rows
     * 1 and 2. With hasNext, each row adds an arrow and the next level's value.
     */
    static void drawUpgradeStats(Graphics g, int unitId, int level, int panelTop, boolean hasNext) throws Throwable {
        int labelY = 10;
        int spacing = 1;
        String label = new StringBuffer().append("LV ").append(level + 1).append(" ").append(StringTable.captions[31 + unitId]).toString();
        int color = 0xffffff;
        drawShadowText(g, label, 10, panelTop + 7, 1, color);
        int offsetY = labelY;
        int dmg = stageDefs[unitId][level][1];
        if (0 < dmg) {
            String displayText2 = "";
            String displayText3 = "";
            drawCenteredText(g, new StringBuffer().append(StringTable.messages[0]).append(StringTable.captions[127]).toString(), 10, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            drawShadowText(g, new StringBuffer().append("").append(dmg).toString(), 10 + columnOffsetC, panelTop + offsetY + FontHolder.lineHeight, 2, color);
            if (hasNext) {
                drawCenteredText(g, "\u2192", 10 + barWidth, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
                drawCenteredText(g, new StringBuffer().append("").append(stageDefs[unitId][level + 1][1]).toString(), 10 + columnOffsetB, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            }
            spacing++;
        }
        dmg = stageDefs[unitId][level][2];
        if (0 < dmg) {
            String displayText2 = "";
            String displayText3 = "";
            drawCenteredText(g, new StringBuffer().append(StringTable.messages[0]).append(StringTable.captions[127]).toString(), 10, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            drawShadowText(g, new StringBuffer().append("").append(dmg).toString(), 10 + columnOffsetC, panelTop + offsetY + FontHolder.lineHeight * spacing, 2, color);
            if (hasNext) {
                drawCenteredText(g, "\u2192", 10 + barWidth, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
                drawCenteredText(g, new StringBuffer().append("").append(stageDefs[unitId][level + 1][2]).toString(), 10 + columnOffsetB, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            }
            spacing++;
        }
        dmg = stageDefs[unitId][level][3];
        if (0 < dmg) {
            drawCenteredText(g, new StringBuffer().append(StringTable.messages[0]).append(StringTable.captions[128]).toString(), 10, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            drawShadowText(g, new StringBuffer().append("").append(dmg).toString(), 10 + columnOffsetC, panelTop + offsetY + FontHolder.lineHeight * spacing, 2, color);
            if (hasNext) {
                drawCenteredText(g, "\u2192", 10 + barWidth, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
                drawCenteredText(g, new StringBuffer().append("").append(stageDefs[unitId][level + 1][3]).toString(), 10 + columnOffsetB, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            }
            spacing++;
        }
        dmg = stageDefs[unitId][level][4];
        // Unit type 4 never gets the field 4 row, matching paintNextLevelRing's skip.
        if (0 < dmg && unitId != 4) {
            String displayText2 = "";
            String displayText3 = "";
            drawCenteredText(g, new StringBuffer().append(StringTable.messages[0]).append(StringTable.captions[129]).toString(), 10, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            drawShadowText(g, new StringBuffer().append("").append(dmg).toString(), 10 + columnOffsetC, panelTop + offsetY + FontHolder.lineHeight * spacing, 2, color);
            if (hasNext) {
                drawCenteredText(g, "\u2192", 10 + barWidth, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
                drawCenteredText(g, new StringBuffer().append("").append(stageDefs[unitId][level + 1][4]).toString(), 10 + columnOffsetB, panelTop + offsetY + FontHolder.lineHeight * spacing, 1);
            }
            spacing++;
        }
    }

    /**
     * Draws only when field 7 is non-zero, that is, when a next level exists. It shows the upgrade
     * caption with getUnitCost for level + 1, then caption 133 on the next row.
     */
    static void drawUpgradeOptions(Graphics g, int unitId, int level, int panelTop) throws Throwable {
        int rowBase = 3;
        int msgOffsetY = 15;
        int offsetY = 3;
        if (stageDefs[unitId][level][7] != 0) {
            setColorRgb(g, 255, 255, 255);
            if (stageDefs[unitId][level][7] != 0)
                drawSlider(g, 56, panelTop + 23 + FontHolder.lineHeight * (cameraY2 + offsetY), 135, true);

            drawCenteredText(g, new StringBuffer().append(StringTable.captions[130]).append("[").append(getUnitCost(unitId, level + 1))
                    .append("G").append(StringTable.captions[132]).append("]").toString(), 59, panelTop + msgOffsetY + FontHolder.lineHeight * offsetY, 1);
            drawCenteredText(g, StringTable.captions[133], 59, panelTop + msgOffsetY + FontHolder.lineHeight * (offsetY + 1), 1);
        }
    }

    /**
     * Returns true when the menu should close. Key 131072 closes at once, and key 65536 on the
     * last row closes. Otherwise it passes on tryUpgradeSelected's result.
     */
    static boolean handleUpgradeInput() {
        if (isJustPressed(131072)) {
            playSoundOnce(26);
            return true;
        }
        if (isJustPressed(4096)) {
            if (cursorX > 1) {
                playSoundOnce(28);
                 // Adding cursorX before subtracting keeps the value non-negative for %. Example:
                 // cursorX 2 and row 0 gives (2+0-1)%2 = 1, wrapping to the last row; with a
                 // single row, moves are ignored.
                 cameraY2 = (cursorX +  cameraY2 - 1) % cursorX;
            }
        } else if (isJustPressed(32768)) {
            if (cursorX > 1) {
                playSoundOnce(28);
                 cameraY2 = (cursorX +  cameraY2 + 1) % cursorX;
            }
        } else if (isJustPressed(65536))
            if ( cameraY2 == cursorX - 1) {
                playSoundOnce(26);
                return true;
            } else
                return tryUpgradeSelected();
        return false;
    }

    /**
     * Upgrades only a placed unit with a next level. The cost is field 0 of the next level's
     * stageDefs row, checked against currentGold.
     */
    static boolean tryUpgradeSelected() {
        if (0 <= cameraX2) {
            int[] cell = cellData[cameraX2];
            if (cell[1] == 1) {
                int k = cell[2];
                int l = cell[3];
                if (stageDefs[k][l][7] != 0) {
                    int[] nextLevel = stageDefs[k][l + 1];
                    if ( currentGold >= nextLevel[0]) {
                         decayBonus();
                         addMessage(new StringBuffer().append(StringTable.captions[37 + k]).append(StringTable.captions[131]).toString());
                        // Level is raised before updateUnitRange so the range is rebuilt for the
                        // new level, and the cost is then passed negated to addGold.
                        cell[3]++;
                        updateUnitRange(cell);
                         addGold(-nextLevel[0]);
                        playSoundOnce(25);
                        return true;
                    }
                    // Short of the cost: caption 140 and sound 29 are shown and false is returned,
                    // so the menu stays open.
                    addMessage(StringTable.captions[140]);
                    playSoundOnce(29);
                }
            }
        }
        return false;
    }

    /**
     * Creates the 240x240 offscreen image once and clears it to black. Later calls do nothing
     * while backgroundImage is non-null, and any exception is swallowed.
     */
    public static void ensureOffscreen() {
        try {
            if (backgroundImage == null) {
                backgroundImage = Image.createImage(240, 240);
                screenGraphics = backgroundImage.getGraphics();
                Graphics g = screenGraphics;
                setColorHex(g, 0x000000);
                drawClippedRect(g, 0, 0, 240, 240);
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Stage 0 to 3 selects the route. Any other value keeps the previous cellTable, which
     * rebuildRoutes reads further down.
     */
    public static void enterMode(int stage) {
        animPhase = stage;
        if ( stage == 0) {
             cellTable = mainRoute;
        } else if ( stage == 1) {
             cellTable = altPathRoute;
        } else if ( stage == 2) {
             cellTable = routeA;
        } else if ( stage == 3) {
             cellTable = routeB;

        }
         loadStage(stage);
         clearState();
         canContinue = false;
         activeIndex = 0;
         autoScroll = false;
         activeEnemies = 0;
         paused = false;
         battleState = 0;
         deathCount = 0;
         adTimer = 0;
         breakCount = 0;
         gameOver = false;
        bonusPending = bonusValues[4];
         // Both arrays are sized to enemyStats.length, presumably filled by loadStage on the
         // previous call.
         kindExtras = new int[enemyStats.length];
         bonusTable = new int[enemyStats.length];
        // Without busyFlag the stage starts fresh with currentGold 40 and funds 20. With it,
        // stageIndex, funds, currentGold and coins come from saveData slots 8 to 11.
        if (!busyFlag) {
             totalScore = 0;
             currentGold = 40;
             stageIndex = 0;
             funds = 20;
             coins = 0;
        } else {
             stageIndex = saveData[8];
             funds = saveData[9];
             currentGold = saveData[10];
             coins = saveData[11];
        }
         fillArray(cursorHistory, 0);
         damageValue = 240;
         doorState = 240;
         bombCharges = 0;
         bottomBound = -1;
         chapterIndex = 10;
         activeIndex = 0;
         resetDrawObjects();
         resetView2();
         reset();
         // Runs after loadStage and the route choice, because it needs both cellTable and the
         // loaded cellData.
         rebuildRoutes();
         // The wave at stageIndex waits on the routes until the right soft key starts it.
         enterStage(false);
         setActive(true);
         columnCount = 0;
         canContinue = false;
         autoScroll = false;

        fillArray(brightTable, 0);
        if (busyFlag)
             restoreUnits();
         reset2();
         clearBuffs();
         // State 0 is set before refreshMenu so the menu is built for the new stage.
         setState(0);
         refreshMenu();
    }

/*
 * Runs a state-driven game screen from static fields shared by every method. updateState runs once
 * per frame: it reads directional input, then dispatches on screenState. setState performs the
 * entry actions for a new state and then refreshes screen tasks. Overlay states save the state
 * they interrupted and return to it when their input handler reports completion. paintScreen picks
 * one of three draw paths from the same screenState. Helpers clamp score and gold, draw numbers
 * and multi-line text, and build bordered panels from corner frames and palette stripes.
 */

  /**
   * Only state 9 can end a battle. Funds are checked first, so if funds and targets are both
   * exhausted, the loss state 12 wins. Each counter is clamped to 0 before the switch.
   */
  static boolean checkBattleEnd() {
    if (screenState != 9) {
      return false;
    }

    if (funds <= 0) {
      funds = 0;

      setSprite(120, -30, 0, 0, 40, 2);

      setState(12);

      endBattle();

      return true;
    }

    if (activeEnemies <= 0) {
      activeEnemies = 0;

      setState(13);

      return true;
    }

    return false;
  }

  /**
   * Slot i is restored only when its 164 block entry is 1. Each field is read 128 entries apart;
   * for example, slot 5 reads indices 41, 169, 297, 425, 553 and 681. The 420 and 548 values are
   * also passed to markCell.
   */
  static void restoreUnits() {
    for (int i = 0; i < 128; i++) {
      if (saveData[164 + i] == 1) {
        placeUnit(i, saveData[36 + i], saveData[164 + i], saveData[292 + i], saveData[420 + i], saveData[548 + i], saveData[676 + i]);

        markCell(saveData[420 + i], saveData[548 + i]);
      }
    }

    columnCount = 1;
  }

  static void idle() {
  }

  /**
   * A full init clears messages and unit objects before spawnWave, so a new wave does not mix with
   * the previous one. Any failure while repainting the background is swallowed.
   */
  public static void enterStage(boolean fullInit) {
    copyIndex = 0;
    cursorX3 = 0;

    if (fullInit) {
      resetMessages();
      clearUnitObjects();
    }

    spawnWave();

    try {
      paintBackground(screenGraphics);
    } catch (Throwable e) {
    }
  }

  public static void paintScreen(Graphics g, boolean hasOverlay) {
    int selectColor = 1;

    try {
      // Menu and dialog states draw over the saved backBuffer snapshot, dim it with a filled area,
      // and return early so the board is not drawn again underneath.
      if ((screenState == 15) || (screenState == 16) || (screenState == 22) || (screenState == 21) || (screenState == 20)) {
        drawImage(g, backBuffer, 0, 0);

        fillRectColor(g, 0, 4210752, 0, 0, 240, 240);

        switch (screenState) {
          case 15:
            drawMenu(g);

            break;
          case 16:
            drawMenuItem(g, 0);

            break;
          case 21:
            drawMenuItem(g, 1);

            break;
          case 22:
            drawMenuItem(g, 2);

            break;
          case 20:
            drawDialog(g);

            break;
        }

        return;
      }

      // The roster and battle menu also reuse the snapshot, but without dimming, and then draw the
      // bottom panel, messages, ticker and cursor over it.
      if ((screenState == 11) || (screenState == 17)) {
        drawImage(g, backBuffer, 0, 0);

        switch (screenState) {
          case 11:
            drawUnitRoster(g);

            break;
          case 17:
            drawBattleMenu(g);

            break;
        }

        if (2 <= screenState) {
          drawBottomPanel(g);

          drawMessages(g);

          drawTicker(g);

          paintCursor(g);
        }

        return;
      }

      // Full board path: draw order sets the layering, so later calls such as the footer, top
      // panel and tooltip appear above the board objects.
      clipFullScreen(g);

      drawImage(g, backgroundImage, 0, 0);

      drawSidePanel(g);

      if (2 <= screenState) {
        drawMessages(g);

        drawTicker(g);
      }

      paintSelectionRing(g);

      setClipRect(g, 0, 0, 240, 205);

      // hasOverlay is true when updateBattle paints into screenGraphics2 before opening the
      // battle menu, so the snapshot leaves out the base and the cursor.
      if (!hasOverlay) {
        paintBase(g);
      }

      paintDrawObjects(g);

      paintFooter(g);

      drawBottomPanel(g);

      drawMessages(g);

      drawTicker(g);

      clipFullScreen(g);

      paintUnitTooltip(g);

      // In these states the cursor is drawn before the state's own panel; the check after the
      // switch draws it afterwards for the other states.
      if (((screenState == 10) || (screenState == 3) || (screenState == 18) || (screenState == 13) || (screenState == 5)) && !hasOverlay) {
        paintCursor(g);
      }

      switch (screenState) {
        case 2:
          if ((saveData[12] == 0) && (animPhase == 0)) {
            drawCard(g, 0);
          }

          // Clearing selectColor stops the later cursor pass in state 2.
          selectColor = 0;

          break;
        case 3:
          drawBar(g);
          drawUnitPanel(g);

          break;
        case 10:
          paintUpgradePanel(g);

          break;
        case 5:
          drawCard(g, stageIndex + 1);

          break;
        case 18:
          drawMenuItem(g, 3);

          break;
        case 13:
          if (16 <= dialogIndex2) {
            drawPanel(g, 0);
          }

          break;
        case 12:
        case 14:
          drawScreen(g, screenState);

          break;
      }

      if ((selectColor != 0) && (screenState != 10) && (screenState != 3) && (screenState != 18) && (screenState != 13) && (screenState != 12) && (screenState != 14) && (screenState != 5) && !hasOverlay) {
        paintCursor(g);
      }

      // State 19 layers the backdrop and board overlay on top of the finished frame.
      if (screenState == 19) {
        setClipRect(g, 0, 0, 240, 205);

        drawStage(g);

        drawParticles(g);

        clipFullScreen(g);
      }

      if ((screenState == 10) || (screenState == 19)) {
        drawBottomPanel(g);

        drawMessages(g);

        drawTicker(g);
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Direction is cleared every frame and set only on a fresh press. When both keys of an axis are
   * newly pressed, the first branch wins, giving -1.
   */
  public static void readDirection() {
    dirX = 0;
    dirY = 0;

    if (isJustPressed(8192)) {
      dirX = -1;
    } else if (isJustPressed(16384)) {
      dirX = 1;
    }

    if (isJustPressed(4096)) {
      dirY = -1;
    } else if (isJustPressed(32768)) {
      dirY = 1;
    }
  }

  /**
   * Runs the entry actions for the new state, then always calls updateScreenTasks, including after
   * any nested setState has already run its own.
   */
  public static void setState(int next) {
    int prev = screenState;

    screenState = next;

    switch (screenState) {
      case 4:
        // When checkStageEnd has already switched state, nothing else happens; otherwise control
        // falls through to advance stageIndex and enter the next stage.
        if (checkStageEnd()) {
          break;
        }
        // otherwise falls through and moves on to the next stage
      case 6:
        stageIndex++;
      // State 7 re-enters the current stage without incrementing stageIndex.
      case 7:
        enterStage(true);
        startBattle(-1, stageIndex);

        if (stageIndex == 20) {
          refreshMenu();
        }

        break;
      case 8:
        if (columnCount == 0) {
          addMessage(StringTable.messages[1]);
        }

        columnCount = 1;
        messageFade = 0;
        charIndex = 0;
        // Switches straight to 9 without a second setState, so state 9 has no entry action of its
        // own.
        screenState = 9;

        break;
      case 10:
      case 11:
      case 15:
      case 16:
      case 17:
      case 18:
      case 21:
        // The interrupted state is recorded only when the previous state is not in this list, so
        // chained overlays still return to the original state. For example, going 9 to 15 to 21
        // leaves returnState at 9.
        if ((prev != 10) && (prev != 11) && (prev != 15) && (prev != 17) && (prev != 18) && (prev != 21) && (prev != 22)) {
          returnState = prev;
        }

        break;
      case 12:
      case 14:
        // Re-entering the same state does not score the stage twice.
        if (prev != screenState) {
          advanceStage();
        }

        break;
      case 13:
        prepareResults();

        break;
      case 20:
        flagFading = false;
        // Gives state 20 a 40-frame countdown before the game restarts.
        animTick = 40;

        break;
      default:
        break;
    }

    updateScreenTasks();
  }

  /**
   * Per-frame logic. Any exception is swallowed, so a failing frame simply ends early and the next
   * frame runs normally.
   */
  public static void updateState() {
    try {
      frameCounter++;

      readDirection();

      updateMessageQueue();

      switch (screenState) {
        case 0:
          startFade(1, 0);
          setState(1);

          break;
        case 1:
          if (isFadeFinished()) {
            setState(2);
          }

          break;
        case 2:
          // While saveData[12] and animPhase are both 0, the screen waits 25 frames and then a
          // confirm press, records 1 at index 12 and saves. Otherwise the battle starts at once.
          if (saveData[12] == 0 && animPhase == 0) {
            deathCount++;
            if (deathCount >= 25) {
              deathCount = 25;
              if (isJustPressed(65536)) {
                saveData[12] = 1;
                saveRecords();
                startBattle(-1, stageIndex);
                playSoundOnce(25);
              }
            }
            break;
          }
          startBattle(-1, stageIndex);
          playSoundOnce(25);
          break;
        case 3:
          updateBar();
          updateMenu();

          break;
        case 5:
          deathCount++;

          if (deathCount >= 25) {
            deathCount = 25;

            if (isJustPressed(65536)) {
              playSoundOnce(25);

              setState(6);
            }
          }

          break;
        case 9:
          updateBattle();

          break;
        case 10:
          handleCameraInput();

          // Closing an overlay writes returnState back directly instead of calling setState, so
          // the returning state's entry actions do not run again.
          if (handleUpgradeInput()) {
            setViewMode(0);

            screenState = returnState;

            updateScreenTasks();
          }

          break;
        case 11:
          handleCameraInput();

          if (handleBattleInput()) {
            columnCount = 1;

            screenState = returnState;

            updateScreenTasks();
          }

          break;
        case 12:
        case 14:
          updateSprite();

          if (isJustPressed(65536) && isFinished()) {
            playSoundOnce(25);

            resetDrawObjects();

            openMainMenu(true);
          }

          break;
        case 13:
          // On the first counted frame, sound 3 is stopped and restarted after a short pause.
          if (dialogIndex2 == 1) {
            stopSound(3, false);

            pauseMillis(20);

            playSound(3, 35, false);
          }

          dialogIndex2++;

          updateDrawObjects();

          if ((16 < dialogIndex2) && isJustPressed(65536)) {
            playSoundOnce(25);

            setState(4);
          }

          break;
        case 15:
          if (handleInput()) {
            setViewMode(0);

            screenState = returnState;

            updateScreenTasks();
          }

          break;
        case 16:
          if (handleMenuInput(0)) {
            setViewMode(0);

            screenState = returnState;

            updateScreenTasks();
          }

          break;
        case 21:
          if (handleMenuInput(1)) {
            setViewMode(0);

            screenState = returnState;

            updateScreenTasks();
          }

          break;
        case 22:
          if (handleMenuInput(2)) {
            setViewMode(0);

            screenState = returnState;

            updateScreenTasks();
          }

          break;
        case 17:
          handleCameraInput();

          if (handleMenuInput()) {
            columnCount = 1;

            screenState = returnState;

            updateScreenTasks();
          }

          break;
        case 18:
          if (handleMenuInput(3)) {
            setViewMode(0);

            screenState = returnState;

            updateScreenTasks();

            // After the menu closes, gameOver moves on to state 19, and a paused game clears
            // canContinue.
            if (gameOver) {
              setState(19);
            }

            if (paused) {
              canContinue = false;
            }
          }

          break;
        case 19:
          updateParticles();

          updateEffects();

          break;
        case 20:
          // The save reset and progress packing run once, on the first frame, guarded by
          // flagFading. The game restarts when animTick, which counts down from 40, reaches 0.
          if (!flagFading) {
            flagFading = true;

            resetSaveData();

            packProgress();
          }

          animTick -= 1;

          if ((animTick <= 0) && flagFading) {
            openMainMenu(true);
          }

          break;
      }
    } catch (Throwable e) {
    }
  }

  /**
   * Settles a won stage: it halves the remaining funds and grants that percentage of current gold.
   * For example, gold 200 and funds 15 give halfFunds 7 and a gain of 200*7/100 = 14. dropTypes
   * keeps the gold value from before the gain.
   */
  static void prepareResults() {
    clearEffects();
    setViewMode(0);
    canContinue = false;
    autoScroll = false;
    paused = false;
    dropTypes = currentGold;
    battleState = 1;
    chapterIndex = funds / 2;
    dialogIndex2 = 0;
    deathCount = 0;

    addGold(currentGold * chapterIndex / 100);

    // Stage 29 reports met goals first and then unmet ones; the texts index is offset by 29 so
    // that goals 0..2 map to 110..112.
    if (stageIndex == 29) {
      int stride = 3;

      for (int goal = 0; goal < 3; goal++) {
        if (cursorHistory[goal] == 1) {
          addMessage(new StringBuffer().append(StringTable.captions[81 + goal + 29]).append(StringTable.messages[2]).toString());
        }
      }

      for (int goal = 0; goal < 3; goal++) {
        if (cursorHistory[goal] == 0) {
          addMessage(new StringBuffer().append(StringTable.captions[81 + goal + 29]).append(StringTable.messages[4]).append(enemyStats[goal + 29][7])
                  .append(StringTable.messages[3]).toString());
        }
      }
    } else {
      int stride = 2;

      // sampleIndices rows hold pairs, and the first value of each pair is the unit kind. A second
      // message is added only when that kind earned extras.
      for (int entry = 0; entry < sampleIndices[stageIndex].length / stride; entry++) {
        int kind = sampleIndices[stageIndex][entry * stride];

        addMessage(new StringBuffer().append(StringTable.messages[5]).append(bonusTable[kind]).append(StringTable.messages[6]).append(StringTable.captions[81 + kind]).toString());

        if (kindExtras[kind] != 0) {
          addMessage(new StringBuffer().append(StringTable.captions[81 + kind]).append(StringTable.messages[4]).append(kindExtras[kind]).append(StringTable.messages[3]).toString());
        }
      }

      for (int cell = 0; cell < 128; cell++) {
        resetCell(cellData[cell]);
      }
    }

    // Per-kind tallies are cleared so the next stage starts counting from zero.
    fillArray(bonusTable, 0);
    fillArray(kindExtras, 0);
  }

  /**
   * Records gold and the previous score, and restarts the score from coins. A loss (state 12)
   * counts only stageIndex stages; a win counts stageIndex+1 and unlocks. For example, a win at
   * stage 4 with funds 10 and gold 50 gives 5*100+10*200+50*1 = 2550, plus 1000 if funds equals
   * 20.
   */
  static void advanceStage() {
    refreshMenu();
    dropTypes = currentGold;
    dropCounts = totalScore;
    totalScore = coins;
    int total;

    if (screenState == 12) {
      total = (stageIndex + 0) * bonusValues[0]
              + funds * bonusValues[1]
              + dropTypes * bonusValues[2];

      addMessage(StringTable.messages[7]);

    } else {
      unlockStage(animPhase);

      total = (stageIndex + 1) * bonusValues[0]
              + funds * bonusValues[1]
              + dropTypes * bonusValues[2];
    }

    if (funds == 20) {
      total += bonusValues[3];
    }

    addScore(total);
    updateRecord(animPhase, totalScore);
  }

  /**
   * Returns true once it has switched state itself. The last index of sampleIndices goes to state
   * 14. Otherwise, with animPhase 0 and stageIndex 0 or 1, reaching the next stage equal to
   * saveData[12] raises and saves it, then shows state 5.
   */
  static boolean checkStageEnd() {
    dialogIndex2 = 0;

    addBonus();

    if ((sampleIndices.length - 1) <= stageIndex) {
      if (funds == 20) {
        setSprite(-65, 48, 50, 0, 40, 3);
      } else {
        setSprite(120, 48, 0, 0, 40, 1);
      }

      setState(14);

      return true;
    }

    if ((animPhase == 0) && ((stageIndex + 1) == saveData[12]) && (stageIndex <= 1)) {
      saveData[12]++;

      saveRecords();

      setState(5);

      return true;
    }

    return false;
  }

  /**
   * Battle logic for state 9. Nothing runs until the fade ends, and the battle-menu path returns
   * early every frame while animPhase2 is 1.
   */
  static void updateBattle() throws Throwable {
    if (!isFadeFinished()) {
      return;
    }

    if (gameOver) {
      gameOver = false;

      applySkill(buyIndex);
    }

    if (canContinue && (bottomBound < 0)) {
      pauseTicks++;
    }

    if (animPhase2 == 1) {
      paintScreen(screenGraphics2, true);

      openBattleMenu();

      return;
    }

    // With bottomBound negative this press opens the menu; otherwise it sets bottomBound to -1 and
    // returns without running the rest of the frame.
    if (isJustPressed(131072)) {
      if (0 > bottomBound) {
        initMenu();
      } else {
        playSoundOnce(26);

        bottomBound = -1;

        updateScreenTasks();
      }

      return;
    }

    if (isJustPressed(262144) && (0 > bottomBound)) {
      if (battleState == 0) {
        if (!hasOwnedUnit()) {
          addMessage(StringTable.messages[8]);
          addMessage(StringTable.messages[1]);

          paintScreen(screenGraphics2, true);

          openBattleMenu();

          return;
        }

        battleState = 2;
      }

      // Each press toggles the pair: paused takes the old canContinue, then canContinue flips.
      // Starting from false, one press gives paused false and canContinue true (enabling
      // autoScroll); the next press gives paused true and canContinue false.
      battleState = 2;
      paused = canContinue;
      canContinue = !canContinue;

      if (canContinue) {
        autoScroll = true;
      }

      updateScreenTasks();
    }

    handleCameraInput();

    if (!paused) {
      updateDrawObjects();

      // Holding this key runs four object updates per frame instead of one.
      if (isPressed(1)) {
        updateDrawObjects();
        updateDrawObjects();
        updateDrawObjects();
      }
    }

    handleTap();
  }

  /**
   * Scans all 321 rows and stops at the first owned unit; it returns false only if none has 1 in
   * column 1.
   */
  public static boolean hasOwnedUnit() {
    for (int i = 0; i < 321; i++) {
      if (cellData[i][1] == 1) {
        return true;
      }
    }

    return false;
  }

  public static void addScore(int itemRecords) {
    // Negative points are clamped to 0, so the score never drops.
    itemRecords = clamp(itemRecords, 0, 99999999);
    totalScore = clamp(totalScore + itemRecords, 0, 99999999);
  }

  public static void addGold(int gold) {
    // The change is limited to ±99999 and the total stays within 0..99999, so an overspend stops
    // at 0.
    gold = clamp(gold, -99999, 99999);
    currentGold = clamp(currentGold + gold, 0, 99999);
  }

  /**
   * -2147483648 has no positive int counterpart and comes back unchanged.
   */
  public static int absValue(int val) {
    if (val < 0) {
      val = -1 * val;
    }

    return val;
  }

  /**
   * Draws width+1 digits from the most significant, starting with exp = 10^width and skipping
   * leading zeros. The value x plus the digit fills the argument slot that drawCenterLabel uses
   * for a frame number, and y advances by 7 per digit. For example, value 305 with width 2 draws
   * 3, 0, 5. Negative values draw nothing, and values of 10^(width+1) or more make the first digit
   * exceed 9.
   */
  public static void drawNumber(Graphics g, int x, int y, int frame, int value, int width) {
    int exp = 1;
    boolean hasDigit = false;

    for (int i = 0; i < width; i++) {
      exp *= 10;
    }

    if (0 <= value) {
      for (int i = 0; i < width + 1; i++) {
        int digit = value / exp;
        value -= digit * exp;
        exp /= 10;

        if (digit != 0) {
          hasDigit = true;
        }

        if (hasDigit) {
          drawAnchoredFrame(g, 0, x + digit, y, frame, 1);

          y += 7;
        }
      }

      // A value of 0 sets no digit in the loop, so a single zero frame is drawn here.
      if (!hasDigit) {
        drawAnchoredFrame(g, 0, x, y, frame, 1);
      }
    }
  }

  /**
   * Draws from the least significant digit, with y falling by 8 per digit. For example, 47 draws 7
   * at y and 4 at y-8; 0 draws one 0; negative values draw nothing.
   */
  public static void drawDigits(Graphics g, int x, int y, int frame, int value, int width) {
    if (0 <= value) {
      do {
        int digit = value / 10;

        drawAnchoredFrame(g, 0, x + (value - digit * 10), y, frame, 1);

        if (value < 10) {
          break;
        }

        value = digit;
        y -= 8;
      } while (true);
    }
  }

  static int drawCenteredText(Graphics g, String text, int x, int y, int color) {
    return drawShadowText(g, text, x, y, color, 16777215);
  }

  /**
   * Draws a black pass at x+1, then the pass coloured by shadow at x on top. The returned line
   * count comes from the second pass.
   */
  static int drawShadowText(Graphics g, String text, int x, int y, int color, int shadow) {
    setColorRgb(g, 0, 0, 0);
    drawWrappedText(g, text, x + 1, y, color, 0, -1);
    setColorHex(g, shadow);
    return drawWrappedText(g, text, x, y, color, 0, -1);
  }

  static int drawTextColored(Graphics g, String text, int x, int y, int color) {
    setColorRgb(g, 69, 40, 39);
    return drawWrappedText(g, text, x, y, color, 0, -1);
  }

  static int drawTextPlain(Graphics g, String text, int x, int y, int color) {
    return drawWrappedText(g, text, x, y, color, 0, -1);
  }

  /**
   * Splits at '\n'; a backslash is used as a break only when no later newline exists. Lines before
   * firstLine are counted but not drawn, and a negative maxLines removes the limit. Empty segments
   * still advance y by one line. For example, "ab\ncd" returns 2.
   */
  static int drawWrappedText(Graphics g, String text, int x, int y, int color, int firstLine, int maxLines) {
    int lineCount = 0;
    int lineIndex = 0;
    int linesDrawn = 0;
    int hasNewline = 1;

    do {
      int nextNewline = text.indexOf('\n', lineIndex);
      int nextBackslash = text.indexOf('\\', lineIndex);
      int lineEnd;

      if (nextNewline != -1) {
        lineEnd = nextNewline;
      } else if (nextBackslash != -1) {
        lineEnd = nextBackslash;
      } else {
        lineEnd = text.length();
        hasNewline = 0;
      }

      if ((firstLine <= lineCount) && ((maxLines < 0) || (linesDrawn < maxLines))) {
        if (lineIndex < lineEnd) {
          String segment = text.substring(lineIndex, lineEnd);

          drawText(g, segment, x, y, color);

          // Only the final segment records where the text ended, its right edge in bestScore and
          // its row in panelOffset.
          if (hasNewline == 0) {
            bestScore = x + FontHolder.font.stringWidth(segment) * 1 / 1;
            panelOffset = y;
          }
        }

        y += FontHolder.fontHeight + 1;
        linesDrawn++;
      }

      lineIndex = lineEnd + 1;
      lineCount++;
    } while (hasNewline != 0);

    return lineCount;
  }

  static void drawCenterLabel(Graphics g, int centerX, int y) {
    // Centres the 14-pixel frame 65 within a text line; for example, a fontHeight of 18 shifts it
    // down by 2.
    drawAnchoredFrame(g, 0, 65, centerX, y + (FontHolder.fontHeight - 14) / 2, 1);
  }

  static void drawCursorAt(Graphics g, int tx, int ty, int x, int y) throws Throwable {
    // Picks the 15x15 cell in column tx and row ty of sheet 5.
    drawFrameAt(g, 5, tx, x, y, ty * 15, 0, 15, 15, 1);
  }

  public static void drawDirArrow(Graphics g, int x, int y, int dx, int dy) throws Throwable {
    // A slope test avoids division: |dx|*92 < |dy|*38 means |dy| exceeds about 2.4 times |dx|,
    // which selects the vertical frame. The mirrored test selects horizontal, and anything between
    // uses the diagonal frame. For example, (1,5) is vertical and (3,3) is diagonal. (0,0) draws
    // nothing.
    if ((absValue(dx) * 92) < (absValue(dy) * 38)) {
      if (dy < 0) {
        setDrawMode(3);
      }

      drawFrameAt(g, 3, 0, x - 7, y - 7, 15, 0, 15, 15, 1);

      if (dy < 0) {
        setDrawMode(0);
      }
    } else if ((absValue(dy) * 92) < (absValue(dx) * 38)) {
      if (dx < 0) {
        setDrawMode(5);
      } else {
        setDrawMode(4);
      }

      drawFrameAt(g, 3, 0, x - 7, y - 7, 15, 0, 15, 15, 1);
      setDrawMode(0);
    } else if ((dx != 0) || (dy != 0)) {
      boolean flipped = true;

      if (0 < dx) {
        if (dy < 0) {
          setDrawMode(3);
        } else {
          setDrawMode(4);
        }
      } else if (dy < 0) {
        setDrawMode(5);
      } else {
        flipped = false;
      }

      drawFrameAt(g, 3, 0, x - 7, y - 7, 0, 0, 15, 15, 1);

      // Mode 0 is restored only when it was changed, which leaves the default diagonal case
      // untouched.
      if (flipped) {
        setDrawMode(0);
      }
    }
  }

  static void drawPanel(Graphics g, int x, int y, int width, int height, int type, boolean hasLabel, int labelX, int labelY, int labelW, int labelH) {
    // Any nonzero labelW is replaced by the font height before the tick marks are drawn.
    int midY = labelY + (FontHolder.fontHeight - 14) / 2;

    if (labelW != 0) {
      labelW = FontHolder.fontHeight;
    }

    try {
      int topW;
      int topH;
      int bottomW;
      int bottomH;

      if (type != 3) {
        topW = getImageWidth(0, buttonFrames[type][0]);
        topH = getImageHeight(0, buttonFrames[type][0]);
        bottomW = getImageWidth(0, buttonFrames[type][2]);
        bottomH = getImageHeight(0, buttonFrames[type][2]);
      } else {
        topW = getImageWidth(0, buttonFrames[type][0]);
        topH = getImageHeight(0, buttonFrames[type][0]);
        bottomW = getImageWidth(0, buttonFrames[type][2]);
        bottomH = getImageHeight(0, buttonFrames[type][2]);
      }

      // The inner size is what the corners leave; for example, width 100 with corners 10 and 12
      // wide gives innerW 78.
      int innerW = width - topW - bottomW;
      int innerH = height - topH - bottomH;

      drawAnchoredFrame(g, 0, buttonFrames[type][0], x, y, 1);
      drawAnchoredFrame(g, 0, buttonFrames[type][1], x + topW + innerW, y, 1);
      drawAnchoredFrame(g, 0, buttonFrames[type][2], x, y + height - bottomH, 1);
      drawAnchoredFrame(g, 0, buttonFrames[type][3], x + topW + innerW, y + height - bottomH, 1);

      // The edges are built from one-pixel stripes, darkening toward the right and bottom, before
      // the fill covers the centre and the gaps beside the corners.
      setColorHex(g, palette1[type][0]);
      drawClippedRect(g, x + topW, y, innerW, 1);
      drawClippedRect(g, x, y + topH, 1, innerH);
      drawClippedRect(g, (x + width) - 4, y + topH, 1, innerH);
      drawClippedRect(g, x + topW, (y + height) - 4, innerW, 1);

      setColorHex(g, palette1[type][1]);
      drawClippedRect(g, x + topW, y + 1, innerW, 1);
      drawClippedRect(g, x + 1, y + topH, 1, innerH);

      setColorHex(g, palette1[type][2]);
      drawClippedRect(g, x + topW, y + 2, innerW, 1);
      drawClippedRect(g, x + 2, y + topH, 1, innerH);

      setColorHex(g, palette1[type][3]);
      drawClippedRect(g, (x + width) - 3, y + topH, 1, innerH);
      drawClippedRect(g, x + topW, (y + height) - 3, innerW, 1);

      setColorHex(g, palette1[type][4]);
      drawClippedRect(g, (x + width) - 2, y + topH, 2, innerH);
      drawClippedRect(g, x + topW, (y + height) - 2, innerW, 2);

      setColorHex(g, palette1[type][5]);
      drawClippedRect(g, x + topW, y + topH, innerW, innerH);

      drawClippedRect(g, x + topW, y + 3, innerW, topH - 3);
      drawClippedRect(g, x + topW, y + topH + innerH, innerW, bottomH - 4);
      drawClippedRect(g, x + 3, y + topH, topW - 3, innerH);
      drawClippedRect(g, x + topW + innerW, y + topH, topW - 4, innerH);

      // Type 3 adds a two-line divider 19 and 20 pixels below the top.
      if (type == 3) {
        setColorRgb(g, 29, 31, 33);
        drawClippedRect(g, x + topW, y + 19, innerW, 1);

        setColorHex(g, palette1[type][0]);
        drawClippedRect(g, x + topW, y + 20, innerW, 1);
      }

      // Tick marks are drawn only for types 0, 1 and 3; type 0 uses variant 0 and the others use
      // variant 1.
      if (hasLabel) {
        if (0 == type) {
          drawTickMarks(g, labelX, midY, labelW, labelH, 0);
        } else if ((type == 1) || (type == 3)) {
          drawTickMarks(g, labelX, midY, labelW, labelH, 1);
        }
      }
    } catch (Throwable exception) {
    }
  }

/*
 * Runs a tower-defence battle screen and holds the game's shared state in static fields. Every
 * game object is a row of cellData, and field 1 of a row holds its type. updateDrawObjects
 * advances each row according to its type once per tick. paintDrawObjects sorts the live rows by
 * depth (field 20) into drawOrder and then draws them back to front. handleCameraInput moves a
 * grid cursor and eases its screen position toward the cursor cell, and handleTap turns a pending
 * placement into a new unit. Units in slots 0-127 aim at enemies in slots 128-191 through
 * findTargetUnit, which predicts where an enemy will be along its path.
 */

    /**
     * Draws a bordered panel of size w by h, plus extra rows below the bottom edge, from six
     * 16-pixel corner sprites and single-pixel lines in several colours. mw and mh are the spans
     * between corners; for example, w=100 gives mw=68. Any exception stops the drawing silently
     * and leaves a partly drawn panel.
     */
    static void drawFrame(Graphics g, int x, int y, int w, int h, int extra) {
        try {
            int tile = 16;
            int cc = 16;
            int mw = w - (tile * 2);
            int mh = h - (cc * 2);
            drawAnchoredFrame(g, 0, buttonFrames[4][0], x, y, 1);
            drawAnchoredFrame(g, 0, buttonFrames[4][1], (x + tile) + mw, y, 1);
            drawAnchoredFrame(g, 0, buttonFrames[4][2], x, (y + h) - cc, 1);
            drawAnchoredFrame(g, 0, buttonFrames[4][3], (x + tile) + mw, (y + h) - cc, 1);
            // The last two corner sprites sit at y+h+extra, below the normal bottom corners, so
            // extra must match the height of the band filled underneath.
            drawAnchoredFrame(g, 0, buttonFrames[4][4], x, (y + h) + extra, 1);
            drawAnchoredFrame(g, 0, buttonFrames[4][5], (x + tile) + mw, (y + h) + extra, 1);
            setColorHex(g, 1717070);
            drawClippedRect(g, x + tile, y, mw, 1);
            drawClippedRect(g, x, y + cc, 1, mh);
            drawClippedRect(g, (x + w) - 4, y + cc, 1, mh);
            drawClippedRect(g, x + tile, (y + h) - 5, mw, 1);
            setColorHex(g, 4364704);
            drawClippedRect(g, x + tile, y + 1, mw, 1);
            drawClippedRect(g, x + 1, y + cc, 1, mh);
            setColorHex(g, 3634057);
            drawClippedRect(g, x + tile, y + 2, mw, 1);
            drawClippedRect(g, x + 2, y + cc, 1, mh);
            setColorHex(g, 1908513);
            drawClippedRect(g, (x + w) - 3, y + cc, 1, mh);
            setColorHex(g, 200206);
            drawClippedRect(g, (x + w) - 2, y + cc, 2, mh);
            drawClippedRect(g, x + tile, (y + h) - 4, mw, 1);
            drawClippedRect(g, (x + w) - 2, (y + (cc * 2)) + mh, 2, extra);
            drawClippedRect(g, x + tile, (((y + (cc * 3)) + mh) + extra) - 2, mw, 2);
            setColorHex(g, 3301759);
            drawClippedRect(g, x + tile, y + cc, mw, mh);
            drawClippedRect(g, x + tile, y + 3, mw, cc - 3);
            drawClippedRect(g, x + tile, (y + cc) + mh, mw, cc - 5);
            drawClippedRect(g, x + 3, y + cc, tile - 3, mh);
            drawClippedRect(g, (x + tile) + mw, y + cc, tile - 4, mh);
            setColorHex(g, 1717070);
            drawClippedRect(g, x, (y + (cc * 2)) + mh, 1, extra);
            drawClippedRect(g, (x + w) - 4, (y + (cc * 2)) + mh, 1, extra);
            setColorHex(g, 4364704);
            drawClippedRect(g, x + 1, (y + (cc * 2)) + mh, 1, extra);
            setColorHex(g, 1853520);
            drawClippedRect(g, (x + w) - 4, (y + (cc * 2)) + mh, 1, extra);
            setColorHex(g, 2040355);
            drawClippedRect(g, (x + w) - 3, (y + (cc * 2)) + mh, 2, extra);
            setColorHex(g, 3374720);
            drawClippedRect(g, x + 2, (y + (cc * 2)) + mh, tile - 2, extra);
            drawClippedRect(g, (x + tile) + mw, (y + (cc * 2)) + mh, tile - 4, extra);
            drawClippedRect(g, x + tile, ((y + (cc * 2)) + mh) - 3, mw, cc + extra);
            setColorHex(g, 1853520);
            drawClippedRect(g, x + tile, (((y + (cc * 3)) + mh) + extra) - 4, mw, 1);
            setColorHex(g, 2040355);
            drawClippedRect(g, x + tile, (((y + (cc * 3)) + mh) + extra) - 3, mw, 1);
        } catch (Throwable th) {
        }
    }

    /**
     * Draws count beveled 7-pixel-wide markers in a column, the i-th one at y + step*i, using the
     * colours of palette row colorIndex. Because tile is 0, step alone sets the spacing; step=10
     * places the markers at y, y+10 and y+20.
     */
    static void drawTickMarks(Graphics g, int x, int y, int step, int count, int colorIndex) {
        try {
            int cc = 7;
            int tile = 0;
            for (int i = 0; i < count; i++) {
                setColorHex(g, palette[colorIndex][0]);
                drawClippedRect(g, x, y + ((tile + step) * i), 1, 1);
                drawClippedRect(g, (x + cc) - 1, y + ((tile + step) * i), 1, 1);
                drawClippedRect(g, x, ((y + ((tile + step) * i)) + cc) - 1, 1, 1);
                setColorHex(g, palette[colorIndex][1]);
                drawClippedRect(g, x + 1, y + ((tile + step) * i), 5, 1);
                drawClippedRect(g, x, (y + ((tile + step) * i)) + 1, 1, 5);
                setColorHex(g, palette[colorIndex][2]);
                drawClippedRect(g, (x + cc) - 1, (y + ((tile + step) * i)) + 1, 1, 5);
                drawClippedRect(g, x + 1, ((y + ((tile + step) * i)) + cc) - 1, 5, 1);
                setColorHex(g, palette[colorIndex][3]);
                drawClippedRect(g, (x + cc) - 1, ((y + ((tile + step) * i)) + cc) - 1, 1, 1);
                setColorHex(g, palette[colorIndex][4]);
                drawClippedRect(g, x + 1, (y + ((tile + step) * i)) + 1, 5, 5);
            }
            return;
        } catch (Throwable th) {
        }
    }

    /**
     * Draws a bar of width w with image 59 as its left cap and an orange middle section.
     * Subtracting 16 from FontHolder.lineHeight and halving centres the 16-pixel bar inside a line of
     * text height.
     */
    static void drawSlider(Graphics g, int x, int y, int w, boolean flag) {
        int y2 = y + ((FontHolder.lineHeight - 16) / 2);
        try {
            int tc = getImageWidth(0, 59);
            // The middle section is w minus two cap widths; if w is smaller than twice the cap
            // width, mw is negative.
            int mw = w - (tc * 2);
            drawAnchoredFrame(g, 0, 59, x, y2, 1);
            setColorRgb(g, 201, 103, 67);
            drawClippedRect(g, x + tc, y2, mw, 1);
            drawClippedRect(g, x + tc, y2 + 7, mw, 1);
            setColorRgb(g, 229, 95, 43);
            drawClippedRect(g, x + tc, y2 + 1, mw, 6);
            // The right cap is drawn under draw mode 3, and the mode goes back to 0 straight
            // afterwards so later drawing is not affected.
            setDrawMode(3);
            drawAnchoredFrame(g, 0, 59, (x + tc) + mw, y2, 1);
            setDrawMode(0);
            // When flag is set, image 64 is drawn 5 pixels left of and 7 pixels above the bar.
            if (flag) {
                drawAnchoredFrame(g, 0, 64, x - 5, y2 - 7, 2);
            }
        } catch (Throwable th) {
        }
    }

    /**
     * Clears every slot so each one reads as free (type 0), then clears the particles.
     */
    public static void resetDrawObjects() {
        for (int i = 0; i < 321; i++) {
            fillArray(cellData[i], 0);
        }
        clearSmoke();
    }

    /**
     * Frees the enemy slots 128-191 and the slots 193-320; the units in 0-127 and the cursor in
     * slot 192 are kept.
     */
    public static void clearUnitObjects() {
        for (int i = 128; i < 192; i++) {
            fillArray(cellData[i], 0);
        }
        for (int i2 = 193; i2 < 321; i2++) {
            fillArray(cellData[i2], 0);
        }
        for (int i3 = 193; i3 < 321; i3++) {
            fillArray(cellData[i3], 0);
        }
    }

    /**
     * Returns the first slot in [from, to) whose type is 0, or -2 when every slot is taken or the
     * range is empty.
     */
    public static int findFreeDrawSlot(int from, int to) {
        for (int i = from; i < to; i++) {
            if (0 == cellData[i][1]) {
                return i;
            }
        }
        return -2;
    }

    /**
     * Zeroes the whole row first so no field from an earlier object remains. The depth starts
     * equal to posY, so new objects sort by their y position.
     */
    public static void initDrawObject(int slot, int type, int posX, int posY) {
        fillArray(cellData[slot], 0);
        cellData[slot][0] = slot;
        cellData[slot][1] = type;
        cellData[slot][18] = posX;
        cellData[slot][19] = posY;
        cellData[slot][20] = posY;
    }

    /**
     * Actions are allowed only when no placement is pending (bottomBound is negative) and
     * canContinue is set.
     */
    public static boolean isActionAllowed() {
        return bottomBound < 0 && canContinue;
    }

    /**
     * Advances every slot by one tick according to its type. Units (type 1) are always called
     * because updateUnit checks its own conditions. Enemies move only while actions are allowed
     * and haste is off. Types 4, 5 and 6 run while no placement is pending. The cursor (type 7) is
     * not updated here.
     */
    public static void updateDrawObjects() {
        try {
            for (int i = 0; i < 321; i++) {
                switch (cellData[i][1]) {
                    case 1:
                        updateUnit(cellData[i], i);
                        break;
                    case 2:
                        if (isActionAllowed() && !hasteActive) {
                            updateEnemy(cellData[i]);
                        }
                        break;
                    case 4:
                    case 5:
                        if (bottomBound < 0) {
                            updateProjectile(cellData[i], i);
                        }
                        break;
                    case 6:
                        if (bottomBound < 0) {
                            updateEntry(cellData[i]);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The buff timer and particles advance once per tick, after every slot. If any slot
            // throws, the rest of the slots and these two calls are skipped for that tick.
            tickBuffTimer();
            updateSmoke();
            return;
        } catch (Throwable th) {
        }
    }

    /**
     * Sorts first so that drawOrder is valid, clips to the 240x205 playfield area, and then draws
     * each live object by type in depth order. Type 5 objects are not drawn here.
     */
    public static void paintDrawObjects(Graphics g) throws Throwable {
        int total = sortDrawObjects(g);
        int slotIdx = 0;
        setClipRect(g, 0, 0, 240, 205);
        try {
            paintBuildHint(g);
            for (int i = 0; i < total; i++) {
                slotIdx = drawOrder[i][0];
                switch (cellData[slotIdx][1]) {
                    case 1:
                        drawUnitStatus(g, cellData[slotIdx]);
                        break;
                    case 2:
                        drawEnemy(g, cellData[slotIdx]);
                        // Health bars appear only for enemies whose y is strictly between 0 and
                        // 280.
                        if (0 < cellData[slotIdx][19] && 280 > cellData[slotIdx][19]) {
                            drawHealthBar(g, cellData[slotIdx]);
                        }
                        break;
                    case 4:
                        drawSprite(g, cellData[slotIdx]);
                        break;
                    case 6:
                        drawEntry(g, cellData[slotIdx]);
                        break;
                    case 7:
                        drawCursorLayer(g);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable te) {
            // slotIdx still holds the slot that failed, so the dialog names its type. The
            // remaining objects are skipped, but clipFullScreen still runs.
            startDialog("<DrawObj Err>\n" + cellData[slotIdx][1] + ":" + te.toString(), -1, 1);
        }
        clipFullScreen(g);
    }

    // Insertion sort of the live objects by depth (field 20) into drawOrder; returns their count.
    static int sortDrawObjects(Graphics g) {
        int count = 0;
        for (int i = 0; i < 321; i++) {
            // During the scan, drawBossHalo is called for each enemy in slot order, before the
            // sort has finished.
            int i2 = cellData[i][1];
            if (0 != i2) {
                if (i2 == 2) {
                    drawBossHalo(g, cellData[i]);
                }
                int step = cellData[i][20];
                int j;
                // Uses <=, so an object with the same depth as earlier ones is placed before them.
                // For example, slots 3 and 9 both at depth 50 end up in the order 9, 3, and slot 3
                // is drawn on top.
                for (j = count; 0 < j && step <= drawOrder[j - 1][1]; j--) {
                    drawOrder[j][0] = drawOrder[j - 1][0];
                    drawOrder[j][1] = drawOrder[j - 1][1];
                    drawOrder[j][2] = drawOrder[j - 1][2];
                }
                drawOrder[j][0] = i;
                drawOrder[j][1] = step;
                count++;
            }
        }
        return count;
    }

    /**
     * Draws the background sheet frame and the bottom panel, then draws an icon for each unit whose
     * stage has bit 0 set in field 5 of its level-0 attributes. updateUnit uses the same bit to
     * route a unit to updateUnitAction.
     */
    public static void paintBackground(Graphics g) throws Throwable {
        if (animPhase == 0) {
            drawAnchoredFrame(g, 4, 0, 0, 0, 1);
        } else if (animPhase == 1) {
            drawAnchoredFrame(g, 4, 0, 0, 0, 1);
        } else if (animPhase == 2) {
            drawAnchoredFrame(g, 4, 0, 0, 0, 1);
        } else if (animPhase == 3) {
            drawAnchoredFrame(g, 4, 0, 0, 0, 1);
        }
        drawBottomPanel(g);
        for (int i = 0; i < 128; i++) {
            if (cellData[i][1] == 1) {
                int posX = cellData[i][18];
                int posY = cellData[i][19];
                int stage = cellData[i][2];
                if ((stageDefs[stage][0][5] & 1) != 0) {
                    drawIconAt(g, posX, posY, stage);
                }
            }
        }
    }

    /**
     * Draws the footer at y=205, just below the 240x205 playfield that paintDrawObjects clips to.
     */
    public static void paintFooter(Graphics g) throws Throwable {
        if (animPhase == 0) {
            drawAnchoredFrame(g, 4, 1, 0, 205, 9);
        } else if (animPhase == 1) {
            drawAnchoredFrame(g, 4, 1, 0, 205, 9);
        } else if (animPhase == 2) {
            drawAnchoredFrame(g, 4, 1, 0, 205, 9);
        } else if (animPhase == 3) {
            drawAnchoredFrame(g, 4, 1, 0, 205, 9);
        }
    }

    /**
     * Puts the cursor on grid cell (20, 20) with no pending placement and puts the cursor object
     * (type 7) in slot 192. setViewMode(1) leaves cameraX and cursorX2 unchanged, so the eased
     * position starts at (245, 240) and heads toward those existing targets.
     */
    public static void resetView2() {
        animPhase2 = -1;
        camX = 245;
        camY = 240;
        score = 20;
        cameraY = 20;
        bottomBound = -1;
        setViewMode(1);
        updateHover(score, cameraY);
        initDrawObject(192, 7, 0, 0);
        cellData[192][20] = cameraY;
    }

    /**
     * Only mode 0 turns the grid cell into pixel targets. The column is multiplied by 6, and the
     * row by 6 and then by 205/240 to fit the 205-pixel playfield. For row 20: 120*205/240 = 102.
     */
    public static void setViewMode(int phase) {
        animPhase2 = phase;
        if (animPhase2 == 0) {
            cameraX = score * 6;
            cursorX2 = cameraY * 6 * 205 / 240;
            updateHover(score, cameraY);
        }
    }

    /**
     * Acts only on a fresh press of key 65536. If a placement is pending, it tries to place the
     * unit. Otherwise it calls selectUpgradeTarget when cameraX2 is 0 or more, or repaints and
     * opens the battle menu.
     */
    public static void handleTap() {
        if (isJustPressed(65536)) {
            if (0 <= bottomBound) {
                if (canPlace) {
                    // The first spawnUnit call passes false and its result is checked before
                    // checkUnitCost. Only after both succeed does the call with true place the
                    // unit and apply the bonus decay.
                    int ep = spawnUnit(score, cameraY, false);
                    if (0 <= ep) {
                        if (checkUnitCost(bottomBound, 0, 0)) {
                            if (spawnUnit(score, cameraY, true) >= 0) {
                                decayBonus();
                                updateHover(score, cameraY);
                                addMessage(captions[37 + bottomBound] + captions[137]);
                                playSoundOnce(25);
                            }
                        } else {
                            addMessage(captions[138]);
                            playSoundOnce(29);
                        }
                    } else if (-2 >= ep) {
                        addMessage(captions[147]);
                        playSoundOnce(29);
                    }
                    bottomBound = -1;
                    updateScreenTasks();
                } else {
                    addMessage(captions[138]);
                    playSoundOnce(29);
                }
            } else if (0 <= cameraX2) {
                selectUpgradeTarget();
            } else {
                paintScreen(screenGraphics2, true);
                openBattleMenu();
            }
        }
    }

    public static void handleCameraInput() {
        int dc = 0;
        int dr = 0;
        int oc = score;
        int or2 = cameraY;
        // Acts on key releases, not presses. When both keys of an axis are released in the same
        // call, the later check wins, so 16384 overrides 8192 and 32768 overrides 4096.
        if (isPressedOrRepeated(8192)) {
            dc = buttonHistory[11] <= 1 ? -2 : -1;
        }
        if (isPressedOrRepeated(16384)) {
            dc = buttonHistory[11] <= 1 ? 2 : 1;
        }
        if (isPressedOrRepeated(4096)) {
            dr = buttonHistory[11] <= 1 ? -2 : -1;
        }
        if (isPressedOrRepeated(32768)) {
            dr = buttonHistory[11] <= 1 ? 2 : 1;
        }
        if ((dc != 0 || dr != 0) && animPhase2 == 0) {
            score = clamp(score + dc, 2, 38);
            cameraY = clamp(cameraY + dr, 2, 38);
            // Targets are recomputed only when the clamp actually changed the cell; pressing
            // against the 2..38 edge does nothing.
            if (oc != score || or2 != cameraY) {
                updateHover(score, cameraY);
                setViewMode(animPhase2);
            }
            int wx = score * 6 - 120;
            int wy = cameraY * 6 * 205 / 240 - 120;
            if (wx < 0) {
                wx = 0;
            }
            if (wy < 0) {
                wy = 0;
            }
            if (wx > 0) {
                int unused = 0;
            }
            if (wy > 0) {
                int unused = 0;
            }
        }
        // Each call moves half the remaining distance, and integer division truncates toward zero.
        // From 245 toward 120 the path is 183, 152, and so on, and it stops 1 pixel short at 121
        // because (120-121)/2 is 0.
        camX = ((cameraX - camX) / 2) + camX;
        camY = ((cursorX2 - camY) / 2) + camY;
        // In mode 0 the cursor's depth is the row times 6 without the 205/240 scale that cursorX2
        // uses. In other modes the depth follows the eased y.
        if (animPhase2 == 0) {
            cellData[192][20] = cameraY * 6;
        } else {
            cellData[192][20] = camY;
        }
        if (dc != 0 || dr != 0) {
            updateCursorRange();
        }
    }

    public static void paintCursor(Graphics g) throws Throwable {
        drawAnchoredFrame(g, 3, 1, camX, camY, 1);
    }

    /**
     * Returns the enemy slot in 128-191 that the unit should fire at, or -1 if there is none. An
     * enemy qualifies when its type passes the attribute gates, it is on the playfield, it passes
     * computeRadius, and both its current and predicted positions lie within the search radius.
     * The enemy with the highest field 6 wins, and ties go to the larger field 7.
     */
    public static int findTargetUnit(int excludeIdx, int originX, int originY, int range, int stageId, int levelIdx) {
        int bottomMargin = 0;
        // Scales range by 2432/4096; for example, range 100 gives 108*2432/4096 = 64, so the
        // radius squared is 4096.
        int searchRadius = (range + 8) * 2432 / 4096;
        int searchRadiusSq = searchRadius * searchRadius;
        int bestPower = -1;
        int bestLife = 0;
        int bestIndex = -1;
        int[] attr = stageDefs[stageId][levelIdx];
        int attrMask = attr[13];
        for (int i = 128; i < 192; i++) {
            int[] ed = cellData[i];
            if (ed[1] == 2) {
                int typeId = ed[2];
                int[] edata = enemyStats[typeId];
                int blocked = 0;
                // This gate applies only when attribute 1 or 2 is nonzero. An enemy is skipped
                // when both parts block: each part blocks when its attribute is 0 or less, or when
                // the attribute is positive and the type's flag bit is set.
                if (attr[1] != 0 || attr[2] != 0) {
                    if ((brightTable[typeId] & 4) != 0 && 0 < attr[1] || attr[1] <= 0) {
                        blocked |= 1;
                    }
                    if ((brightTable[typeId] & 2) != 0 && 0 < attr[2] || attr[2] <= 0) {
                        blocked |= 2;
                    }
                    if ((blocked & 3) == 3) {
                        continue;
                    }
                }
                // The enemy's field 10 must share at least one bit with the unit's attribute 13.
                if ((edata[10] & attrMask) != 0) {
                    int ex = ed[18];
                    int ey = ed[19];
                    if (0 <= ex && 0 <= ey && ex < damageValue && ey < doorState) {
                        int dx = ex - originX;
                        int dy = ey - originY;
                        int distSq = (dx * dx) + (dy * dy);
                        // When computeRadius returns less than the squared distance, distSq is
                        // forced just past the radius so the enemy fails the range test.
                        if (computeRadius(excludeIdx, dx, dy) < distSq) {
                            distSq = searchRadiusSq + 1;
                        }
                        if (distSq <= searchRadiusSq) {
                            // Predict where the enemy will be when the shot arrives.
                            int travel = (absValue(dx) + absValue(dy)) * 2432 / (4096 * attr[9]);
                            // Field 6 selects the enemy's path segment. It is also the priority
                            // used below, so enemies further along the path are preferred.
                            int fr = ed[6];
                            // attr[9] must be nonzero, because it divides the travel time. The
                            // progress is capped at the segment length, so the predicted point
                            // never goes past the segment's end. For example, a segment from (0,0)
                            // to (100,0) of length 50 at progress 25 predicts x = 100*25/50 = 50.
                            int progress = (ed[7] + travel * ed[10]) * 256 / 6144;
                            if (entityRecords[fr][0] <= progress) {
                                progress = entityRecords[fr][0];
                            }
                            int ex2 = (cellTable[fr][2] - cellTable[fr][0]) * progress / entityRecords[fr][0] + cellTable[fr][0];
                            int ey2 = (cellTable[fr][3] - cellTable[fr][1]) * progress / entityRecords[fr][0] + cellTable[fr][1];
                            int bw = 0;
                            int bh = 0;
                            // Units with bit 0 of attribute 5 ignore enemies predicted to land
                            // within 16 pixels of the playfield edge.
                            if ((attr[5] & 1) != 0) {
                                bw = 16;
                                bh = 16;
                            }
                            if (bw <= ex2 && bh <= ey2 && ex2 < damageValue - bw && ey2 < doorState - bh + bottomMargin) {
                                int adx = ex2 - originX;
                                int ady = ey2 - originY;
                                if ((adx * adx) + (ady * ady) <= searchRadiusSq) {
                                    int pri = ed[6];
                                    if (bestPower < pri) {
                                        bestPower = pri;
                                        bestLife = ed[7];
                                        bestIndex = i;
                                    } else if (bestPower == pri && bestLife < ed[7]) {
                                        bestLife = ed[7];
                                        bestIndex = i;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return bestIndex;
    }

    /**
     * Field 35 counts down every tick. While field 34 is positive the unit does nothing but count
     * it down, and when it reaches 0, field 35 restarts at 10.
     */
    public static void updateUnit(int[] tower, int idx) {
        if (tower[35] > 0) {
            tower[35]--;
        }
        if (tower[34] > 0) {
            tower[34]--;
            if (tower[34] == 0) {
                tower[35] = 10;
            }
            return;
        }
        int stage = tower[2];
        int level = tower[3];
        int px = tower[18];
        int py = tower[19];
        int[] attr = stageDefs[stage][level];
        // The range bonus is a percentage: attribute 80 with bonusStats[4]=25 gives 100 before
        // clampLevel.
        int skillRange = clampLevel(attr[4] + attr[4] * bonusStats[4] / 100);
        if ((stageDefs[stage][level][5] & 1) == 0) {
            if (!isActionAllowed()) {
                return;
            }
            tower[5]++;
            // Field 11 is the fire cooldown; a new target is searched only once it has reached 0.
            if (0 < tower[11]) {
                tower[11]--;
            } else {
                int targetIdx = findTargetUnit(tower[0], px, py, skillRange, stage, level);
                if (0 <= targetIdx) {
                    // The cooldown is set before the projectile is spawned, so a failed spawn
                    // still waits the full time. For example, attribute 30 with a 50 percent bonus
                    // gives 30*100/150 = 20 ticks.
                    tower[11] = attr[6] * 100 / (100 + bonusStats[3]);
                    int missile = spawnProjectile(px, py, targetIdx, stage, level, idx);
                    if (0 <= missile) {
                        int mi = cellData[missile][10];
                        // Faces the unit toward the slot stored in field 10 of the new projectile;
                        // field 21 is set to 2 only when a direction is found.
                        int dir = directionBetween(px, py, cellData[mi][18], cellData[mi][19]);
                        if (0 <= dir) {
                            tower[12] = dir;
                            tower[21] = 2;
                        }
                    }
                }
            }
        } else {
            updateUnitAction(tower, idx, stage, level, skillRange);
        }
    }

    /**
     * Handles units with bit 0 of attribute 5, which move a point held in fields 13 and 14. While
     * screenState is 9 and field 11 is positive, the point follows projectile slot field 10 until
     * that projectile finishes. Otherwise the unit searches for a target, and when none is found
     * it moves by stepUnitMovement.
     */
    static void updateUnitAction(int[] tower, int idx, int stage, int level, int range) {
        int px = tower[18];
        int py = tower[19];
        int[] attr = stageDefs[stage][level];
        if (screenState == 9 && 0 < tower[11]) {
            if (!isActionAllowed()) {
                // Leaving the action with no placement pending cancels it; if a placement is
                // pending, the action is kept for later.
                if (bottomBound == -1) {
                    tower[11] = 0;
                }
                return;
            }
            tower[5]++;
            // Field 11 counts down only to 1 and then waits there until the projectile reports
            // completion.
            if (1 < tower[11]) {
                tower[11]--;
            }
            int missileIdx = tower[10];
            int coolSlot = tower[8];
            // If the projectile slot no longer holds type 5, the action ends at once.
            if (cellData[missileIdx][1] == 5) {
                int sx = tower[13];
                int sy = tower[14];
                int ex = cellData[missileIdx][18];
                int ey = cellData[missileIdx][19];
                // Moves the projectile's x up to 17 pixels toward the unit's home x without going
                // past it, and moves its y down by 8.
                if (ex < tower[18]) {
                    ex += 17;
                    if (tower[18] < ex) {
                        ex = tower[18];
                    }
                }
                if (ex >= tower[18]) {
                    ex -= 17;
                    if (tower[18] > ex) {
                        ex = tower[18];
                    }
                }
                ey += 8;
                // Because + binds tighter than >>, this is the midpoint of the followed point and
                // the current position, so the point covers half the gap each tick.
                int nx = ex + sx >> 1;
                int ny = ey + sy >> 1;
                int dx = nx - px;
                int dy = ny - py;
                int distSq = (dx * dx) + (dy * dy);
                // If the midpoint lies outside range of home (px, py), the point is pulled back
                // toward home onto the range's edge. dist is floored at 1 so the division cannot
                // fail.
                if (range * range < distSq) {
                    int dist = isqrt(distSq);
                    if (dist <= 0) {
                        dist = 1;
                    }
                    nx = dx * range / dist + px;
                    ny = dy * range / dist + py;
                }
                int dir = directionBetween(tower[13], tower[14], nx, ny);
                if (0 <= dir) {
                    tower[12] = dir;
                }
                tower[13] = nx;
                tower[14] = ny;
                // The depth follows the moving point, so the unit sorts by its current y instead
                // of its home.
                tower[20] = ny;
                // Completes only when the projectile's field 14 is set and the countdown has
                // reached 1. The projectile slot is freed, and if attribute 8 is nonzero a
                // follow-up is made at the point.
                if (cellData[missileIdx][14] != 0 && tower[11] == 1) {
                    cellData[missileIdx][1] = 0;
                    int arrowStage = tower[2];
                    int arrowLevel = tower[3];
                    if (stageDefs[arrowStage][arrowLevel][8] != 0) {
                        tower[21] = 2;
                        hitTarget(arrowStage, arrowLevel, coolSlot, nx, ny, idx);
                        int dec = allocSlot(cellData[coolSlot][18], cellData[coolSlot][19], 0, idx);
                        if (0 <= dec) {
                            // The extra object gets a depth 4 above that of slot coolSlot, so it
                            // is drawn after that slot.
                            cellData[dec][20] = cellData[coolSlot][20] + 4;
                        }
                    }
                    tower[11] = 0;
                }
            } else {
                tower[11] = 0;
            }
        } else {
            // The search uses home (px, py), but the projectile starts from the current point in
            // fields 13 and 14. Fields 6 and 7 record that start, field 10 the projectile slot,
            // and field 16 the unit's own slot.
            int targetIdx = findTargetUnit(tower[0], px, py, range, stage, level);
            if (0 <= targetIdx && isActionAllowed()) {
                tower[15] = 0;
                int ox = tower[13];
                int oy = tower[14];
                int missile2 = spawnProjectile(ox, oy, targetIdx, stage, level, idx);
                if (0 <= missile2) {
                    tower[6] = ox;
                    tower[7] = oy;
                    tower[8] = cellData[missile2][10];
                    tower[10] = missile2;
                    tower[11] = attr[6] * 100 / (100 + bonusStats[3]);
                    tower[16] = tower[0];
                    int dir2 = directionBetween(ox, oy, cellData[targetIdx][18], cellData[targetIdx][19]);
                    if (0 <= dir2) {
                        tower[12] = dir2;
                    }
                }
            } else {
                stepUnitMovement(tower, stage, level);
            }
            // Field 5 counts only the ticks in which actions were allowed.
            if (isActionAllowed()) {
                tower[5]++;
            }
        }
    }

/*
 * Runs a tile-grid defence screen. Player units live in cellData slots 0–127 on a 40×40 tile grid
 * of 6-pixel tiles, and enemies live in slots 128–191 and follow weighted routes from cellTable.
 * The input handlers move a cursor over six unit types and two menu entries, check costs through
 * checkUnitCost, and set bottomBound to the chosen type, or to -1 when nothing is chosen.
 * The drawing methods map world y to screen y by 205/240 and use frameCounter and the achievements
 * offsets for blinking and bobbing. Almost all state is static and shared between the update,
 * input and drawing methods.
 */

    /**
     * Moves one unit a step toward its target. It acts only when no placement is pending, the
     * screen state is not 10, 11 or 15, dialogIndex2 is outside 1..23, and bit 0 of the type's
     * flag word is set.
     */
    static void stepUnitMovement(int[] obj, int type, int level) {
        if (buyPhase) {
            return;
        }
        if (bottomBound < 0 && screenState != 15 && screenState != 11 && screenState != 10
                && (dialogIndex2 <= 0 || dialogIndex2 >= 24) && (stageDefs[type][level][5] & 1) != 0) {
            // A positive obj[27] resets slots 27, 28, 22 and 23 to zero before any movement
            // happens.
            if (obj[27] > 0) {
                obj[27] = 0;
                obj[28] = 0;
                obj[22] = 0;
                obj[23] = 0;
            }
            // obj[15] counts a warm-up of 20 calls; the unit starts moving only after the count
            // reaches 20.
            if (obj[15] < 20) {
                obj[15]++;
            } else {
                int targetX = obj[18];
                int targetY = obj[19];
                int x = obj[13];
                int y = obj[14];
                int dx = targetX - x;
                int dy = targetY - y;
                // The distance is scaled by 4096/2432. If isqrt returns 50 for dx=30 and dy=40,
                // the result is 204800/2432 = 84.
                int distance = isqrt(dx * dx + dy * dy) * 4096 / 2432;
                int speed = stageDefs[type][level][9];
                if (0 < speed) {
                    // The unit covers 1/steps of the remaining gap per call, with steps never
                    // below 1. With distance 84 and speed 10, steps is 8, so x moves 30/8=3 and y
                    // moves 40/8=5; when steps reaches 1 the unit lands on the target.
                    int steps = distance / speed;
                    if (steps <= 0) {
                        steps = 1;
                    }
                    obj[13] = (targetX - x) / steps + x;
                    obj[14] = (targetY - y) / steps + y;
                    obj[20] = obj[14];
                    if (dx == 0 && dy == 0) {
                        // At the target, a positive facing advances by one on even frames and
                        // stops once it wraps to 0, for example 2, 3, 0.
                        if (0 < obj[12] && (frameCounter & 1) == 0) {
                            obj[12] = obj[12] + 1 & 3;
                        }
                    } else {
                        // obj[5] is the walk counter that drawUnitStatus reads for its step
                        // animation; it grows only while isActionAllowed returns false.
                        if (!isActionAllowed()) {
                            obj[5]++;
                        }
                        // A diagonal tie returns -1, which leaves the previous facing unchanged.
                        int direction = directionBetween(x, y, targetX, targetY);
                        if (0 <= direction) {
                            obj[12] = direction;
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns a free unit slot from 0..127, -1 for a tile off the grid, or a negative value from
     * findFreeDrawSlot when no slot is free. With place false the slot is only reported and not
     * filled. World coordinates are the tile times 6, so tile (3,5) becomes (18,30).
     */
    public static int spawnUnit(int tileX, int tileY, boolean place) {
        if (tileX >= 0 && tileY >= 0 && tileX < 40 && tileY < 40) {
            int slot = findFreeDrawSlot(0, 128);
            if (place && slot >= 0) {
                int x = tileX * 6;
                int y = tileY * 6;
                initDrawObject(slot, 1, x, y);
                // The new unit takes the type under the roster cursor.
                cellData[slot][2] = activeIndex;
                cellData[slot][20] = y;
                cellData[slot][13] = x;
                cellData[slot][14] = y;
                tileMap[tileY][tileX] = slot;
                drawIconAt(screenGraphics, x, y, activeIndex);
                updateUnitRange(cellData[slot]);
            }
            return slot;
        }
        return -1;
    }

    /**
     * Computes the range shape for units only. def[4] is raised by bonusStats[4] percent, so 40 with
     * a 25 bonus gives 40+10=50. clampLevel's result is then scaled by 2432/4096, the inverse of
     * the scaling in stepUnitMovement, and the shape is centred on the target position with screen
     * y.
     */
    static void updateUnitRange(int[] objData) {
        if (objData[1] == 1) {
            int type = objData[2];
            int level = objData[3];
            int[] def = stageDefs[type][level];
            int y = objData[19];
            int range = def[4] + def[4] * bonusStats[4] / 100;
            int screenY = y * 205 / 240;
            clipShape(objData[0], objData[18], screenY, clampLevel(range) * 2432 / 4096);
        }
    }

    /**
     * Computes the range preview while a type is chosen; score and cameraY are read as tile
     * coordinates, and 128 is passed as the shape id.
     */
    static void updateCursorRange() {
        if (0 <= bottomBound) {
            int x = score * 6;
            int y = cameraY * 6;
            int radius = clampLevel(stageDefs[activeIndex][0][4] + stageDefs[activeIndex][0][4] * bonusStats[4] / 100) * 2432 / 4096;
            clipShape(128, x, y * 205 / 240, radius);
        }
    }

    /**
     * Unlike spawnUnit, the caller picks the slot and the world position. The tile index comes
     * from x/6 and y/6, so x and y must stay within 0..239 for the tileMap index to stay under 40;
     * 239 maps to tile 39.
     */
    public static void placeUnit(int objIndex, int unitType, int currentAt, int level, int x, int y, int initAt) {
        initDrawObject(objIndex, 1, x, y);
        cellData[objIndex][2] = unitType;
        cellData[objIndex][20] = initAt;
        cellData[objIndex][3] = level;
        cellData[objIndex][13] = x;
        cellData[objIndex][14] = y;
        int tileX = x / 6;
        int tileY = y / 6;
        tileMap[tileY][tileX] = objIndex;
        updateUnitRange(cellData[objIndex]);
        // The icon depends on the flag of the roster's current type, not on unitType.
        if ((stageDefs[activeIndex][0][5] & 1) != 0) {
            drawIconAt(screenGraphics, x, y, unitType);
        }
    }

    /**
     * Draws frame 38 of set 0 at the scaled y. Any Throwable from the drawing call is swallowed,
     * so a failed draw never reaches placeUnit or spawnUnit.
     */
    public static void drawIconAt(Graphics g, int x, int y, int type) {
        try {
            drawAnchoredFrame(g, 0, 38, x, y * 205 / 240, 20);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Picks a portrait frame from the type's block in portraitOffsets, whose entries are 9 apart.
     * Frames 6 and 7 reuse frames 2 and 3 drawn mirrored with setDrawMode(1), and the mode returns
     * to 0 afterwards. The anchor at x-16, y-28 puts the middle of the 32-pixel-wide cell on x.
     */
    public static void drawUnitIcon(Graphics g, int type, int frame, int x, int y, boolean highlighted) throws Throwable {
        int width = 32;
        int height = 40;
        int flipped = 0;
        int index = frame;
        if (frame == 6 || frame == 7) {
            index -= 4;
            flipped = 1;
            setDrawMode(1);
        }
        // Highlighting swaps in frame 6, 7 or 8 by pose. A mirrored pose keeps draw mode 1, so its
        // highlighted frame 7 is also mirrored.
        if (highlighted) {
            switch (frame) {
                case 0:
                case 1:
                    index = 6;
                    break;
                case 2:
                case 3:
                case 6:
                case 7:
                    index = 7;
                    break;
                case 4:
                case 5:
                    index = 8;
                    break;
                default:
                    break;
            }
        }
        int column = index % 5;
        int row = index / 5;
        drawAnchoredFrame(g, 2, portraitOffsets[type] + index, x - 16, y - 28, 1);
        if (flipped != 0) {
            setDrawMode(0);
        }
    }

    /**
     * Units without flag bit 0 are drawn at their target (18/19); the others are drawn at their
     * current position (13/14).
     */
    public static void drawUnitStatus(Graphics g, int[] obj) throws Throwable {
        int type = obj[2];
        int level = obj[3];
        int x;
        int y;
        if ((stageDefs[type][level][5] & 1) == 0) {
            x = obj[18];
            y = obj[19];
        } else {
            x = obj[13];
            y = obj[14];
        }
        int screenY = y * 205 / 240;
        int direction = obj[12];
        // Additive binds before shift and shift before &, so this is ((obj[5]+obj[0])>>1)&1, which
        // flips every two counts.
        int step = obj[5] + obj[0] >> 1 & 1;
        // In state 13, while dialogIndex2 is at most 24, the facing is driven by dialogIndex2.
        // From 16 on, the unit faces 0 and hops: with t = dialogIndex2-16, y rises by t*(8-t)/2,
        // which is 8 pixels at t=4 and 0 at t=0 and t=8.
        if (screenState == 13) {
            int timer = dialogIndex2;
            if (direction < dialogIndex2 && dialogIndex2 <= 24) {
                direction = dialogIndex2 >> 1 & 3;
            }
            if (16 <= timer && dialogIndex2 <= 24) {
                direction = 0;
                timer -= 16;
                if (timer <= 8) {
                    screenY -= timer * (8 - timer) >> 1;
                    obj[12] = direction;
                    step = 0;
                }
            }
        }
        // Each facing owns two walk frames; types 6 and above use frameCounter directly, and a
        // positive obj[34] clears the low bit to hold the first pose.
        int frame = direction * 2 + step;
        if (type >= 6) {
            frame = frameCounter;
        } else if (obj[34] > 0) {
            frame = frame >> 1 << 1;
        }
        drawUnitIcon(g, obj[2], frame, x, screenY, obj[21] > 0);
        // obj[21] counts down once per draw; attackNearbyTarget sets it to 2 for a brief
        // highlight.
        if (obj[21] > 0) {
            obj[21]--;
        }
    }

    /**
     * Fallback icon for types that cannot be afforded: one of two frames starting at
     * offsetTable[type], chosen by the low bit of frame.
     */
    public static void drawFrameIcon(Graphics g, int type, int frame, int x, int y) throws Throwable {
        int column = frame & 1;
        int row = frame >> 1;
        drawAnchoredFrame(g, 2, offsetTable[type] + (frame & 1), x - 16, y - 28, 1);
    }

    static void openBattleMenu() {
        playSoundOnce(27);
        setViewMode(1);
        setState(11);
    }

    /**
     * Wraps caption 164+index to 220 pixels and caches it in hints[index] for drawBattleMenu, then
     * makes that entry current and enters state 17.
     */
    static void showMenuDescription(int index) {
        hints[index] = wrapText(new String(StringTable.captions[164 + index]), FontHolder.font, '\n', 220);
        buyIndex = index;
        setState(17);
    }

    static void drawSidePanel(Graphics g) throws Throwable {
        int top = cameraY;
        int offset = 0;
        setColorRgb(g, 47, 94, 124);
        drawClippedRect(g, 195, 0, 45, 16);
        setColorRgb(g, 7, 27, 41);
        drawClippedRect(g, 195, 16, 45, 2);
        drawAnchoredFrame(g, 3, 5, 195, 0, 2);
        drawAnchoredFrame(g, 3, 7, 191, 0, 1);
        int numberX;
        // The shown stage number is 1-based, so stageIndex 9 and above means two digits and the
        // number starts 2 pixels further left.
        if (stageIndex < 9) {
            numberX = 227;
        } else {
            numberX = 225;
        }
        drawNumber(g, 26, numberX, 3, stageIndex + 1, 2);
    }

    static void drawUnitRoster(Graphics g) throws Throwable {
        int panelHeight = 72;
        int top = 0;
        int textY = top + 72 + 7;
        int textHeight = FontHolder.lineHeight * 4 + 28;
        int column = 0;
        int rows = 1;
        drawPanel(g, 5, top + 2, 230, panelHeight - 10 + textHeight, 1, false, 0, 0, 0, 0);
        drawFrame3(g, 13, top + 30, 218, 46 * rows);
        int cost = getUnitCost(activeIndex, 0);
        setColorRgb(g, 255, 255, 255);
        drawCenteredText(g,
                new StringBuffer().append("LV 1 ").append(StringTable.captions[31 + activeIndex]).append("[").append(cost).append("G]").toString(),
                10, top + 5 + 2 + FontHolder.lineHeight * 0, 1);
        drawCenteredText(g, wrapText(StringTable.captions[43 + activeIndex], FontHolder.font, '\n', 220), 10, textY + 2, 1);
        for (int unit = 0; unit < 6; unit++) {
            // Six icons 36 pixels apart around x=120: column 0 gives 32 and column 5 gives 212.
            int x = 120 + (column * 36 - 72) - 16;
            int y = top + 56;
            int frame;
            if (unit == activeIndex) {
                frame = frameCounter / 7 & 1;
                // cursorX2 and cameraX receive the position of the selected icon.
                cameraX = x + 8;
                cursorX2 = y + 24 - 22;
            } else {
                frame = 0;
            }
            if (unit == activeIndex) {
                drawFrame2(g, x - 15 - 1, y - 22, 28, 36);
            }
            // Mode 3 never spends; it only reports whether the cost is within currentGold, which
            // decides between the full icon and the fallback.
            if (checkUnitCost(unit, 0, 3)) {
                drawUnitIcon(g, unit, frame, x - 2, y + 2, false);
            } else {
                drawFrameIcon(g, unit, frame, x - 2, y + 2);
            }
            column++;
        }
        // The arrows bob by achievements[2] and appear only for entries that are available while
        // canBuy holds.
        if (canBuy()) {
            if (isAvailable(0)) {
                drawAnchoredFrame(g, 3, 3, 120, top + 23 - achievements[2], 4);
            }
            if (isAvailable(1)) {
                drawAnchoredFrame(g, 3, 2, 120, top + panelHeight + achievements[2], 4);
            }
        }
    }

    static void drawBattleMenu(Graphics g) throws Throwable {
        int iconWidth = itemPrices[buyIndex][9];
        int iconHeight = itemPrices[buyIndex][10];
        int rows = 1;
        int titleOffset = 3;
        int panelHeight = 72;
        int textHeight = 8 + FontHolder.lineHeight * 4 + 20;
        int top = 0;
        int textY = top + 5 + 72 - 10 + 12;
        drawPanel(g, 5, top + 2, 230, panelHeight - 10 + textHeight, 1, false, 0, 0, 0, 0);
        drawFrame3(g, 13, top + 30, 218, 46 * rows);
        setColorRgb(g, 255, 255, 255);
        drawCenteredText(g, StringTable.captions[162 + buyIndex], 120, top + 7 + 5 + FontHolder.lineHeight * 0 - titleOffset, 20);
        drawCenteredText(g, hints[buyIndex], 10, textY + 2 + FontHolder.lineHeight * 0, 1);
        for (int slot = 0; slot < 6; slot++) {
            int x = 120;
            int y = top + 50;
            if (slot == activeIndex) {
                int blink = frameCounter >> 1 & 1;
                cameraX = x + 14;
                cursorX2 = y + 24 - 16;
            } else {
                int blink = 0;
            }
            if (slot == activeIndex) {
                drawFrame2(g, x - 20, y - 21, 38, 44);
            }
            // (achievements[3]&7)>>2 alternates between 0 and 1 every four counts.
            int frame = (achievements[3] & 7) >> 2;
            // This is the same test handleMenuInput applies on confirm, so the buyable frame
            // appears exactly when confirming would succeed.
            if (funds > getItemPrice(buyIndex) && battleState == 2) {
                drawAnchoredFrame(g, 1, itemPrices[buyIndex][0] + frame, 120, y - 20, 4);
            } else {
                drawAnchoredFrame(g, 1, menuIcons[buyIndex] + frame, 120, y - 20, 4);
            }
        }
        // The arrow points back toward the roster, matching the key that handleMenuInput accepts
        // for the current entry.
        if (buyIndex == 0) {
            drawAnchoredFrame(g, 3, 2, 120, top + panelHeight + achievements[2], 4);
        } else if (buyIndex == 1) {
            drawAnchoredFrame(g, 3, 3, 120, top + 23 - achievements[2], 4);
        }
    }

    static void onBattleTick() {
    }

    /**
     * Builds a frame from one corner graphic drawn four times, plain and in modes 2, 1 and 3, then
     * resets the mode to 0. Two-pixel borders follow in two colours, then the interior fill. width
     * and height must be at least twice the corner size, or the inner lengths become negative.
     */
    static void drawFrame2(Graphics g, int x, int y, int width, int height) throws Throwable {
        int cornerWidth = getImageWidth(3, 6);
        int cornerHeight = getImageHeight(3, 6);
        int innerWidth = width - cornerWidth * 2;
        int innerHeight = height - cornerHeight * 2;
        drawAnchoredFrame(g, 3, 6, x, y, 1);
        setDrawMode(2);
        drawAnchoredFrame(g, 3, 6, x, y + height - cornerHeight, 1);
        setDrawMode(1);
        drawAnchoredFrame(g, 3, 6, x + innerWidth + cornerWidth, y, 1);
        setDrawMode(3);
        drawAnchoredFrame(g, 3, 6, x + innerWidth + cornerWidth, y + height - cornerHeight, 1);
        setDrawMode(0);
        setColorRgb(g, 201, 103, 67);
        drawClippedRect(g, x + cornerWidth, y, innerWidth, 2);
        drawClippedRect(g, x, y + cornerHeight, 2, innerHeight);
        drawClippedRect(g, x + cornerWidth + innerWidth + 2, y + cornerHeight, 2, innerHeight);
        drawClippedRect(g, x + cornerWidth, y + cornerHeight + innerHeight + 2, innerWidth, 2);
        setColorRgb(g, 229, 95, 43);
        drawClippedRect(g, x + cornerWidth, y + 2, innerWidth, 2);
        drawClippedRect(g, x + 2, y + cornerHeight, 2, innerHeight);
        drawClippedRect(g, x + cornerWidth + innerWidth, y + cornerHeight, 2, innerHeight);
        drawClippedRect(g, x + cornerWidth, y + cornerHeight + innerHeight, innerWidth, 2);
        drawClippedRect(g, x + cornerWidth, y + cornerHeight, innerWidth, innerHeight);
    }

    /**
     * The only true result comes from key 131072, which clears the selection and returns to view
     * mode 0. Key 4096 on entry 1 or key 32768 on entry 0 goes back through openBattleMenu.
     */
    static boolean handleMenuInput() {
        if (isPressedOrRepeated(4096) && buyIndex == 1) {
            openBattleMenu();
        } else if (isPressedOrRepeated(32768) && buyIndex == 0) {
            openBattleMenu();
        } else {
            if (isJustPressed(131072)) {
                bottomBound = -1;
                onBattleTick();
                setViewMode(0);
                playSoundOnce(26);
                return true;
            }
            // Confirm is refused with caption 149 unless battleState is 2, and with caption 148
            // unless gold is strictly greater than the cost, so equal gold is rejected.
            if (isJustPressed(65536)) {
                if (battleState != 2) {
                    addMessage(StringTable.captions[149]);
                    playSoundOnce(29);
                } else if (funds > getItemPrice(buyIndex)) {
                    onBattleTick();
                    initHints(18);
                    playSoundOnce(25);
                } else {
                    addMessage(StringTable.captions[148]);
                    playSoundOnce(29);
                }
            }
        }
        return false;
    }

    /**
     * Keys 8192 and 16384 move the cursor, keys 4096 and 32768 open menu entries 0 and 1, and
     * 131072 cancels. True is returned when the handler leaves the roster with or without a
     * choice.
     */
    static boolean handleBattleInput() {
        int delta = 0;
        if (isPressedOrRepeated(8192)) {
            delta = -1;
        } else if (isPressedOrRepeated(16384)) {
            delta = 1;
        } else if (isPressedOrRepeated(4096)) {
            if (isAvailable(0)) {
                if (canBuy()) {
                    playSoundOnce(27);
                    showMenuDescription(0);
                }
            }
        } else if (isPressedOrRepeated(32768)) {
            if (isAvailable(1)) {
                if (canBuy()) {
                    playSoundOnce(27);
                    showMenuDescription(1);
                }
            }
        } else {
            if (isJustPressed(131072)) {
                bottomBound = -1;
                onBattleTick();
                setViewMode(0);
                playSoundOnce(26);
                return true;
            }
            if (isJustPressed(65536)) {
                // Mode 3 does not spend here either; an unaffordable type clears the selection and
                // shows caption 140.
                if (!checkUnitCost(activeIndex, 0, 3)) {
                    bottomBound = -1;
                    playSoundOnce(29);
                    addMessage(StringTable.captions[140]);
                    return false;
                }
                bottomBound = activeIndex;
                onBattleTick();
                setViewMode(0);
                updateCursorRange();
                playSoundOnce(25);
                return true;
            }
        }
        if (delta != 0) {
            playSoundOnce(28);
            // Adding 6 before the modulo keeps the result non-negative: index 0 moved by -1
            // becomes 5.
            activeIndex = (activeIndex + delta + 6) % 6;
        }
        return false;
    }

    /**
     * Compares the cost with currentGold and passes the negated spend to addGold. Mode 0 spends the
     * cost and returns true when it fits, mode 1 always returns false, and other modes only
     * report. With cost 30 and currentGold 50, mode 0 calls addGold(-30) and returns true. A zero
     * cost in mode 0 returns false.
     */
    static boolean checkUnitCost(int type, int level, int mode) {
        int cost = getUnitCost(type, level);
        int spent = 0;
        boolean affordable = false;
        if (cost <= currentGold) {
            if (mode == 0) {
                spent = cost;
            }
            affordable = true;
        }
        if ((mode == 0 || mode == 1) && spent == 0) {
            affordable = false;
        }
        addGold(-spent);
        return affordable;
    }

    static int getUnitCost(int type, int level) {
        // A level past the type's defined levels costs 0.
        return stageDefs[type].length <= level ? 0 : stageDefs[type][level][0];
    }

    /**
     * Returns 0 or 2 when the vertical difference dominates (0 for positive dy), and 1 or 3 when
     * the horizontal one does (1 for positive dx). Equal magnitudes, including identical points,
     * return -1.
     */
    public static int directionBetween(int fromX, int fromY, int toX, int toY) {
        int direction = 0;
        int dx = toX - fromX;
        int dy = toY - fromY;
        int absX = absValue(dx);
        int absY = absValue(dy);
        if (absX < absY) {
            if (0 < dy) {
                direction = 0;
            } else {
                direction = 2;
            }
        } else if (absX > absY) {
            if (0 < dx) {
                direction = 1;
            } else {
                direction = 3;
            }
        } else {
            direction = -1;
        }
        return direction;
    }

    /**
     * In a route row, [0],[1] are the start, [2],[3] the end, [4] a lane bitmask and [5] a weight;
     * damageValue and doorState act as the map bounds. The choice is deterministic: a per-source
     * counter modulo the total weight is walked through the cumulative weights. With weights 3 and
     * 1, rolls 0–2 pick the first route and roll 3 the second, and the cycle repeats.
     */
    public static int pickRandomCandidate(int from, int previous) {
        int count = 0;
        int totalWeight = 0;
        if (from == -1) {
            // entry routes: end inside the map, start outside it
            for (int route = 0; route < cellTable.length; route++) {
                if (cellTable[route][2] >= 0 && cellTable[route][3] >= 0 && cellTable[route][2] < damageValue && cellTable[route][3] < doorState
                        && (cellTable[route][0] < 0 || cellTable[route][1] < 0 || cellTable[route][0] >= damageValue || cellTable[route][1] >= doorState)) {
                    totalWeight += cellTable[route][5];
                    candidateIds[count] = route;
                    count++;
                }
            }
        } else {
            // routes continuing from the end of the given one
            for (int route = 0; route < cellTable.length; route++) {
                // A follow-on route must start where the given route ends and share at least one
                // lane bit with it.
                if (cellTable[from][2] == cellTable[route][0] && cellTable[from][3] == cellTable[route][1] && (cellTable[from][4] & cellTable[route][4]) != 0) {
                    totalWeight += cellTable[route][5];
                    candidateIds[count] = route;
                    count++;
                }
            }
        }
        // With all weights zero, no roll is below a running sum, so the last line's
        // candidateIds[0] is returned.
        if (totalWeight <= 0) {
            totalWeight = 1;
        }
        int weightSum = 0;
        int roll = colorIndex[from + 1] % totalWeight;
        colorIndex[from + 1]++;
        for (int index = 0; index < count; index++) {
            int candidate = candidateIds[index];
            weightSum += cellTable[candidate][5];
            if (roll < weightSum) {
                return candidate;
            }
        }
        return candidateIds[0];
    }

    public static void spawnWave() {
        int group = 0;
        int delay = 0;
        activeEnemies = 0;
        fillArray(colorIndex, 0);
        // the stage's list holds pairs of enemy type and amount
        for (; sampleIndices[stageIndex].length > group * 2 + 1; group++) {
            int enemyType = sampleIndices[stageIndex][group * 2 + 0];
            int amount = sampleIndices[stageIndex][group * 2 + 1];
            int previous = -1;
            for (int index = 0; index < amount; index++) {
                // Enemies use slots 128..191; when none is free, that enemy is skipped.
                int slot = findFreeDrawSlot(128, 192);
                if (0 <= slot) {
                    int route = pickRandomCandidate(-1, previous);
                    int x = cellTable[route][0];
                    int y = cellTable[route][1];
                    // Any start y beyond 240 becomes exactly 300.
                    if (y > 240) {
                        y = 300;
                    }
                    initDrawObject(slot, 2, x, y);
                    cellData[slot][2] = enemyType;
                    cellData[slot][6] = route;
                    // index*3%5 gives the offsets 0, 3, 1, 4, 2 and then repeats.
                    cellData[slot][8] = index * 3 % 5;
                    cellData[slot][9] = enemyStats[enemyType][1] * damagePercent[animPhase] / 100;
                    cellData[slot][10] = enemyStats[enemyType][2];
                    if (enemyType >= 29) {
                        allocTrail(slot, x, y);
                    } else {
                        releaseTrail(slot);
                    }
                    // delay is not reset between groups, so the stagger keeps growing: with [8]=10
                    // the enemies wait 0, 10 and 20.
                    if (activeEnemies > 0) {
                        delay += enemyStats[enemyType][8];
                    }
                    cellData[slot][11] = delay;
                    int direction = directionBetween(cellTable[route][0], cellTable[route][1], cellTable[route][2], cellTable[route][3]);
                    if (0 <= direction) {
                        cellData[slot][12] = direction;
                    }
                    // For an enemy, [13] holds the next route, picked from where the entry route
                    // ends.
                    cellData[slot][13] = pickRandomCandidate(route, -1);
                    activeEnemies++;
                }
            }
        }
    }

    /**
     * The reach is radius+16, and the amounts fall off linearly with squared distance: radius 16
     * gives rangeSq 1024, and an enemy at distSq 256 receives 3/4 of each amount. The source slot
     * is skipped. Without flag 2 every enemy in reach is hit during the scan; with flag 2 only the
     * three nearest are collected and hit after it.
     */
    public static void applyTargetsAround(int source, int x, int y, int radius, int firstAmount, int secondAmount, int thirdAmount, int flags, int extra) {
        int targetCount = 0;
        int rangeSq = (radius + 16) * (radius + 16);
        if (rangeSq <= 0) {
            rangeSq = 1;
        }
        for (int enemy = 128; enemy < 192; enemy++) {
            if (enemy != source && cellData[enemy][1] == 2) {
                int dx = cellData[enemy][18] - x;
                int dy = cellData[enemy][19] - y;
                int distSq = dx * dx + dy * dy;
                if (distSq <= rangeSq) {
                    int first = firstAmount * (rangeSq - distSq) / rangeSq;
                    int second = secondAmount * (rangeSq - distSq) / rangeSq;
                    int third = thirdAmount * (rangeSq - distSq) / rangeSq;
                    if ((flags & 2) != 0) {
                        // keep only the three nearest targets, sorted by distance
                        int pos;
                        for (pos = 0; pos < targetCount; pos++) {
                            if (distSq < itemRecords[pos][1]) {
                                // The shift moves closer-ranked entries down one place and drops
                                // the fourth; when no stored entry is farther, pos equals
                                // targetCount and the pair is appended while fewer than three are
                                // held.
                                int last = targetCount + 1;
                                if (3 < last) {
                                    last = 3;
                                }
                                int shift = last - 1;
                                for (; pos < shift; shift--) {
                                    itemRecords[shift][0] = itemRecords[shift - 1][0];
                                    itemRecords[shift][1] = itemRecords[shift - 1][1];
                                }
                                break;
                            }
                        }
                        if (pos < 3) {
                            itemRecords[pos][0] = enemy;
                            itemRecords[pos][1] = distSq;
                            if (targetCount < 3) {
                                targetCount++;
                            }
                        }
                        continue;
                    }
                    damageEnemy(enemy, x, y, first, second, third, 0, flags, extra);
                }
            }
        }
        for (int index = 0; index < targetCount; index++) {
            int first = firstAmount * (rangeSq - itemRecords[index][1]) / rangeSq;
            int second = secondAmount * (rangeSq - itemRecords[index][1]) / rangeSq;
            int third = thirdAmount * (rangeSq - itemRecords[index][1]) / rangeSq;
            damageEnemy(itemRecords[index][0], x, y, first, second, third, 0, flags, extra);
        }
    }

    /**
     * Finds the first unit of type 5 whose current position is within 32 pixels (distSq below
     * 1024). It highlights that unit for two draws, passes the offset point to allocSlot and
     * copies the unit's level into bombCharges.
     */
    public static boolean attackNearbyTarget(int x, int y, int mode) {
        for (int i = 0; i < 128; i++) {
            if (cellData[i][1] == 1 && cellData[i][2] == 5) {
                int dx = cellData[i][13] - x;
                int dy = cellData[i][14] - y;
                int distSq = dx * dx + dy * dy;
                if (0 <= distSq && distSq < 1024) {
                    cellData[i][21] = 2;
                    allocSlot(x - 4, y - 16, 5, i);
                    bombCharges = cellData[i][3];
                    return true;
                }
            }
        }
        return false;
    }

/*
 * Runs the per-tick logic and drawing for enemies that walk cell to cell along segments in
 * cellTable, for the projectiles that chase them, and for the message panel under the play area.
 * Every object is a row of cellData: enemies sit in rows 128 to 191 and projectiles in rows 193 to
 * 320, and index 1 holds the state (2 live enemy, 4 and 5 projectiles, 0 free). Shots move toward
 * a predicted point, and on arrival they call hitTarget and then damageEnemy. Kills award gold
 * through addGold, and exits cost funds. Text enters the 16-line cardTitles queue through
 * wrapMessage, updateMessageQueue scrolls it each tick, and drawMessages draws it.
 */
	
	/**
	 * Reduces hit and splash by the enemy's resistance percentages, [4] and [5]. When
	 * bonusStats[7] is set, it first lowers both resistances, floored at 0, and then no immunity
	 * message appears. For example, hit 40 against resistance 25 gives 30.
	 */
	public static void damageEnemy(int targetSlot, int battleX, int battleY, int hit, int splash, int bleed, int pierce, int splashRadius, int level) {
		if (cellData[targetSlot][1] != 2) {
			return;
		}
		int kind = cellData[targetSlot][2];
		int[] enemy = enemyStats[kind];
		int resistResolve = bonusStats[7];
		int effectiveHit = 0;
		int effectiveSplash = 0;
		if (resistResolve != 0) {
			int resist = enemy[4] - resistResolve;
			if (resist < 0) {
				resist = 0;
			}
			effectiveHit = hit * (100 - resist) / 100;
		} else if (0 < hit) {
			effectiveHit = hit * (100 - enemy[4]) / 100;
			if (100 <= enemy[4] && 0 == (brightTable[kind] & 4)) {
				brightTable[kind] |= 4;
				addMessage(StringTable.captions[81 + kind] + StringTable.captions[135]);
			}
		}
		if (resistResolve != 0) {
			int resist = enemy[5] - resistResolve;
			if (resist < 0) {
				resist = 0;
			}
			effectiveSplash = splash * (100 - resist) / 100;
		} else if (0 < splash) {
			effectiveSplash = splash * (100 - enemy[5]) / 100;
			if (100 <= enemy[5] && 0 == (brightTable[kind] & 2)) {
				brightTable[kind] |= 2;
				addMessage(StringTable.captions[81 + kind] + StringTable.captions[136]);
			}
		}
		// Only state-2 rows reach here. Field 26 works as a hit-flash countdown that drawEnemy
		// decrements.
		cellData[targetSlot][9] -= effectiveHit + effectiveSplash + pierce;
		if (0 < effectiveHit + effectiveSplash + pierce) {
			cellData[targetSlot][26] = 2;
		}
		// Bleed lowers field 10, the enemy's movement step, floored at 12. For example, enemy[3]
		// of 30 with no bonus keeps 70%, so bleed 10 takes 7.
		int pierceResistance = 100 - clamp(enemy[3] - bonusStats[7], 0, 100);
		int bleedDelta = bleed * pierceResistance / 100;
		if (0 < bleedDelta) {
			cellData[targetSlot][10] -= bleedDelta;
			if (cellData[targetSlot][10] <= 12) {
				cellData[targetSlot][10] = 12;
			}
		}
		if (cellData[targetSlot][9] <= 0) {
			// On stage 29, kills of kinds 29 and up are recorded in the four-entry cursorHistory
			// in place of bonusTable.
			if (29 == stageIndex) {
				cursorHistory[kind - 29] = 1;
			} else {
				bonusTable[kind]++;
			}
			int limit = 100;
			// Holds only for kinds that carry gold. A true attackNearbyTarget result raises the
			// multiplier from killGoldPercents, spends every bomb charge and spawns three type-3
			// effects in place of one.
			if (0 < enemy[6] * limit) {
				if (attackNearbyTarget(battleX, battleY, kind)) {
					limit = killGoldPercents[bombCharges];
					bombCharges = 0;
					allocSlot(battleX - 10, battleY - 16, 3, level);
					allocSlot(battleX, battleY - 16, 3, level);
					allocSlot(battleX + 10, battleY - 16, 3, level);
					playSoundOnce(34);
				} else {
					allocSlot(battleX, battleY - 16, 3, level);
				}
			}
			// Gold is value times multiplier over 100, plus a rounding term on the remainder;
			// enemy[6] of 7 with limit 200 gives 14.
			int goldDelta = enemy[6] * limit / 100 + enemy[6] * limit % 100 * 2 / 100;
			addGold(goldDelta);
			// A kind of 0 or more in [9] names a successor: the row enters state 3 with a 16-tick
			// wait and the successor's base hp. Otherwise the row is freed.
			if (0 <= enemy[9]) {
				cellData[targetSlot][11] = 16;
				cellData[targetSlot][1] = 3;
				cellData[targetSlot][9] = enemyStats[enemy[9]][1];
			} else {
				activeEnemies--;
				checkBattleEnd();
				releaseTrail(targetSlot);
				cellData[targetSlot][1] = 0;
			}
		}
	}
	
	/**
	 * While [34] is positive the enemy only counts it down and does not move, and when it ends
	 * [35] gets a 10-tick countdown.
	 */
	public static void updateEnemy(int[] enemy) {
		int[] type = enemyStats[enemy[2]];
		int cell = enemy[6];
		shiftTrail(enemy);
		if (0 < enemy[35]) {
			enemy[35]--;
		}
		if (0 < enemy[34]) {
			enemy[34]--;
			if (0 == enemy[34]) {
				enemy[35] = 10;
			}
			return;
		}
		// Speed only grows on even ticks. Bit 16 of [4], which an aura sets, doubles the cap and
		// the step. For example, type speed 40 with bonusStats[5] of 25 gives cap 30, and below 15
		// the step is 2, otherwise 1.
		if (0 == (pauseTicks & 1)) {
			int speedValue = type[2];
			int speedDelta = 2;
			if (0 != (enemy[4] & 16)) {
				speedValue <<= 1;
				speedDelta = 4;
			}
			int cap = speedValue - speedValue * bonusStats[5] / 100;
			if (enemy[10] < cap) {
				if (enemy[10] < cap >> 1) {
					enemy[10] += (enemy[10] < cap + 2) ? speedDelta : speedDelta >> 1;
				} else {
					enemy[10] += speedDelta >> 1;
				}
			}
		}
		// Field 5 is the age counter that drives animation, smoke and trail length.
		enemy[5]++;
		// Field 11 is the pause after each change of cell, set to 4 below.
		if (0 < enemy[11]) {
			enemy[11]--;
			return;
		}
		healEnemy(enemy, type);
		applyAuras(enemy, type);
		enemy[7] += enemy[10];
		// Progress is kept in units of 1/24 pixel, so a 48-long segment ends once [7] reaches
		// 1152.
		if (entityRecords[cell][0] <= enemy[7] * 256 / 6144) {
			enemy[7] = 0;
			enemy[11] = 4;
			// Moves onto the queued cell [13] and checks for an exit before storing the newly
			// picked next cell.
			enemy[6] = enemy[13];
			cell = enemy[6];
			int next = pickRandomCandidate(cell, -1);
			if (reachedExit(enemy, type, cell)) {
				return;
			}
			enemy[13] = next;
			int dir = directionBetween(cellTable[cell][0], cellTable[cell][1], cellTable[cell][2], cellTable[cell][3]);
			if (0 <= dir) {
				enemy[12] = dir;
			}
			cell = enemy[6];
		}
		int dirX = cellTable[cell][2] - cellTable[cell][0];
		int dirY = cellTable[cell][3] - cellTable[cell][1];
		// Interpolates along the segment by progress over length. For example, dirX 48, length 48
		// and [7] 576 give 24, the midpoint.
		int x = dirX * enemy[7] * 16 / entityRecords[cell][0] * 16 / 6144 + cellTable[cell][0];
		int y = dirY * enemy[7] * 16 / entityRecords[cell][0] * 16 / 6144 + cellTable[cell][1];
		x -= entityRecords[cell][2] * enemy[8] >> 8;
		y += entityRecords[cell][1] * enemy[8] >> 8;
		// Averaging with the previous position halves each jump and smooths turns.
		setPosition(enemy, (x + enemy[18]) >> 1, (y + enemy[19]) >> 1);
		spawnSmoke(enemy, type);
		markVisible(enemy);
	}
	
	/**
	 * For types with bit 4, the unit regains 5% of its scaled max hp every 8th tick, at least 1
	 * and never above the max. For example, max 200 gives +10.
	 */
	static void healEnemy(int[] unit, int[] type) {
		if (0 == (type[10] & 4)) {
			return;
		}
		if (0 != (pauseTicks & 7)) {
			return;
		}
		int hp = type[1] * damagePercent[animPhase] / 100;
		int add = clamp(hp * 5 / 100, 1, 999999);
		unit[9] = clamp(unit[9] + add, 0, hp);
	}
	
	/**
	 * A sighted unit of a type with bit 8 heals, and one with bit 16 sets the speed bit 16 on,
	 * other sighted live enemies in rows 128 to 191 within 10 pixels (squared distance 100).
	 */
	static void applyAuras(int[] unit, int[] type) {
		if (0 == (type[10] & (8 | 16))) {
			return;
		}
		if (0 == (unit[17] & 1)) {
			return;
		}
		for (int i = 128; i < 192; i++) {
			if (i == unit[0] || cellData[i][1] != 2 || 0 == (cellData[i][17] & 1)) {
				continue;
			}
			int dx = cellData[i][18] - unit[18];
			int dy = cellData[i][19] - unit[19];
			int range = 10 * 10;
			if (range < dx * dx + dy * dy) {
				continue;
			}
			int[] other = enemyStats[cellData[i][2]];
			if (0 != (type[10] & 8)) {
				int hp = other[1] * damagePercent[animPhase] / 100;
				int add = clamp(hp * 5 / 100, 1, 999999);
				cellData[i][9] = clamp(cellData[i][9] + add, 0, hp);
			}
			if (0 != (type[10] & 16)) {
				cellData[i][4] |= 16;
			}
		}
	}
	
	/**
	 * The message shows the toll capped at the current funds, but bonusValues2 adds the full
	 * type[7]. Funds then stay between 0 and 20; for example, funds 5 and toll 8 leave 0.
	 */
	static boolean reachedExit(int[] enemy, int[] type, int cell) {
		if (0 == (cellTable[cell][6] & 1)) {
			return false;
		}
		int toll = type[7];
		int kind = enemy[2];
		if (1 < toll && 1 < funds) {
			if (funds < toll) {
				toll = funds;
			}
			addMessage(StringTable.messages[10] + toll + StringTable.messages[9]);
		} else {
			addMessage(StringTable.captions[134]);
		}
		kindExtras[kind] += type[7];
		setLastValue(4);
		playSoundOnce(30 + nextRandom(4));
		funds = clamp(funds - toll, 0, 20);
		enemy[1] = 0;
		releaseTrail(enemy[0]);
		activeEnemies--;
		checkBattleEnd();
		return true;
	}
	
	/**
	 * An enemy is sighted the first time its position falls inside the bounds given by damageValue
	 * and doorState. The first sighting of each kind adds the kind to colorTable with a message,
	 * and bit 1 of [17] then enables auras.
	 */
	static void markVisible(int[] enemy) {
		if (0 == (enemy[17] & 1)) {
			if (0 <= enemy[18] && 0 <= enemy[19] && enemy[18] <= damageValue && enemy[19] <= doorState) {
				int idx;
				for (idx = 0; idx < copyIndex; idx++) {
					if (colorTable[idx] == enemy[2]) {
						break;
					}
				}
				if (copyIndex <= idx) {
					colorTable[copyIndex] = enemy[2];
					copyIndex++;
					addMessage(StringTable.captions[81 + enemy[2]] + StringTable.captions[139]);
				}
				enemy[17] |= 1;
			}
		}
	}
	
	/**
	 * For types with bit 32, every 6th age tick emits three particle variants, and the other ticks
	 * emit one when nextRandom(3) returns 2.
	 */
	static void spawnSmoke(int[] enemy, int[] type) {
		if (0 != (type[10] & 32)) {
			if (enemy[5] % 6 == 0) {
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 0);
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 1);
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 2);
			} else if (nextRandom(3) == 2) {
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 0);
			}
		}
	}

	/**
	 * Field 20 copies y as the ground line; updateProjectile sets it to y + 4 for shadows.
	 */
	public static void setPosition(int[] metrics, int x, int y) {
		metrics[18] = x;
		metrics[19] = y;
		metrics[20] = metrics[19];
	}
	
	/**
	 * The y value is scaled by 205/240 to fit the 205-pixel play area above the panel. Direction 3
	 * is drawn as a mirrored 1, so setDrawMode must return to 0 afterward. The frame is dir*2 plus
	 * a bit that toggles every 8 ticks for kinds 29 and 30 and every 2 ticks for the others.
	 */
	public static void drawEnemy(Graphics g, int[] unit) throws Throwable {
		int[] e = enemyStats[unit[2]];
		int dir = unit[12];
		int x = unit[18];
		int y = unit[19] * 205 / 240;
		boolean flip = false;
		if (dir == 3) {
			dir = 1;
			flip = true;
		}
		int imgOffset;
		if (unit[2] == 29 || unit[2] == 30) {
			imgOffset = dir * 2 + ((pauseTicks + unit[0] >> 3) & 1);
		} else {
			imgOffset = dir * 2 + ((pauseTicks + unit[0] >> 1) & 1);
		}
		int imgWidth = e[11];
		int imgHeight = e[12];
		// Bit 32 types bob with sin and have the overlay drawn behind them, except when facing 2,
		// where it is drawn in front.
		if (0 != (e[10] & 32)) {
			if (dir != 2) {
				drawOverlay(g, unit, healthBars[unit[0]]);
			}
			if (31 != unit[2]) {
				y += sin(256 * unit[5]) * 4 / 4096;
			}
		}
		if (0 < unit[26]) {
			unit[26]--;
		}
		if (flip) {
			setDrawMode(1);
		}
		// While the enemy is stunned, clearing the low bit freezes the walk cycle on its first
		// frame.
		if (0 < unit[34]) {
			imgOffset = imgOffset >> 1 << 1;
		}
		drawAnchoredFrame(g, 1, e[0] + imgOffset, x - (imgWidth >> 1), y - imgHeight + 8, 1);
		if (flip) {
			setDrawMode(0);
		}
		if (0 != (e[10] & 32) && dir == 2) {
			drawOverlay(g, unit, healthBars[unit[0]]);
		}
	}

	static void drawOverlay(Graphics g, int[] unit, int[] e) throws Throwable {
		// 何もしない
	}
	
	/**
	 * Kinds 29 and up get a 20 by 6 ellipse under their feet, centred on x.
	 */
	public static void drawBossHalo(Graphics g, int[] unit) {
		boolean isBoss = unit[2] >= 29;
		if (isBoss) {
			int x = unit[18];
			int y = unit[19] * 205 / 240;
			setColorRgb(g, 64, 48, 32);
			int fx = x - 10;
			int fy = y;
			if (isBoss) {
				fillArc(g, fx, fy, 20, 6, 0, 360);
			} else {
				fillArc(g, x - 5, fy + 2, 10, 3, 0, 360);
			}
		}
	}
	
	/**
	 * The bar sits 32 pixels above the feet and is pushed down to 4 near the top edge. The fill is
	 * 18*hp/max, so hp 50 of a 200 max gives 4 pixels, and it is never under 1.
	 */
	public static void drawHealthBar(Graphics g, int[] unit) {
		int x = unit[18];
		int y = unit[19] * 205 / 240;
		int ofFlg = y - 32;
		if (ofFlg < 4 && cellTable[unit[6]][1] >= 2) {
			ofFlg = 4;
		} else if (y == 235) {
			ofFlg = 205;
		}
		setColorRgb(g, 0, 0, 0);
		drawClippedRect(g, x - 10, ofFlg, 20, 4);
		setColorRgb(g, 0, 255, 0);
		int w;
		if (enemyStats[unit[2]][1] * damagePercent[animPhase] / 100 <= 0) {
			w = 1;
		} else {
			w = 18 * unit[9] / (enemyStats[unit[2]][1] * damagePercent[animPhase] / 100);
		}
		int minW = 1;
		if (w <= 0) {
			w = minW;
		}
		drawClippedRect(g, x - 10 + 1, ofFlg + 1, w, 2);
	}
	
	public static void allocTrail(int slot, int x, int y) {
		// Holds six x,y pairs at 0 to 11 and six directions at 12 to 17, all starting at the spawn
		// point.
		healthBars[slot] = new int[6 * 3];
		for (int i = 0; i < 6; i++) {
			healthBars[slot][0 + i * 2] = x;
			healthBars[slot][1 + i * 2] = y;
		}
	}
	
	public static void releaseTrail(int slot) {
		healthBars[slot] = null;
	}
	
	/**
	 * Trail length grows with age: age 20 gives 2, with a cap of 6.
	 */
	public static int getTrailLength(int[] unit) {
		if (healthBars[unit[0]] == null) {
			return 0;
		}
		return clamp(unit[5] >> 3, 0, 6);
	}
	
	/**
	 * Only kinds 29 and up record trails. Older entries shift back one place and the current
	 * position and direction go in front, so with a length of 0 or 1 only the front entry changes.
	 */
	public static void shiftTrail(int[] unit) {
		int imax = getTrailLength(unit);
		int[] e = healthBars[unit[0]];
		if (e == null) {
			return;
		}
		if (unit[2] >= 29) {
			for (int i = imax - 1; i > 0; i--) {
				e[0 + (i << 1)] = e[0 + (i << 1) - 2];
				e[1 + (i << 1)] = e[1 + (i << 1) - 2];
				e[12 + i] = e[12 + i - 1];
			}
			e[0] = unit[18];
			e[1] = unit[19];
			e[12] = unit[12];
			return;
		}
	}
	
	/**
	 * Takes a free row from 193 to 320, or returns -1 if there is none. Bit 1 of the stage's [5]
	 * selects homing state 5 instead of straight state 4. updateProjectile reads introPhase back
	 * from [25] as a cellData row index.
	 */
	public static int spawnProjectile(int startX, int startY, int owner, int kind, int level, int introPhase) {
		int slot = findFreeDrawSlot(193, 321);
		if (0 <= slot) {
			// 種類で違う挙動を分ける
			if ((stageDefs[kind][level][5] & 1) == 0) {
				initDrawObject(slot, 4, startX, startY);
				cellData[slot][25] = introPhase;
			} else {
				initDrawObject(slot, 5, startX, startY);
				cellData[slot][25] = introPhase;
			}
			// ターゲットの位置
			int xx = cellData[owner][18];
			int yy = cellData[owner][19];
			// Rows below 128 whose kind has bit 1 are aimed at their stop point [13],[14] and not
			// at their current position.
			if (owner < 128) {
				int fromPtnType = cellData[owner][2];
				// 奥からくる攻撃は停止目標地点から
				if ((stageDefs[fromPtnType][0][5] & 1) != 0) {
					xx = cellData[owner][13];
					yy = cellData[owner][14];
				}
			}
			int dx = xx - startX;
			int dy = yy - startY;
			int[] frommap = cellData[owner];
			// 移動量からターゲットへの到着までの時間を計算する
			int totalTime = 0;
			{
				// Estimates flight time from Manhattan distance. For example, range 100 at speed 2
				// gives 29 ticks.
				int range = absValue(dx) + absValue(dy);
				int bulletSpeed = stageDefs[kind][level][9];
				totalTime = range * 2432 / (4096 * bulletSpeed);
			}
			
			// ターゲットの到着予想地点を計算する
			int movedPx;
			int p = frommap[6];
			int tx = xx;
			int ty = yy;
			// For enemy rows, the code advances progress by totalTime ticks of [10] along the
			// current segment, clamps it at the segment end, and aims there.
			if (owner >= 128) {
				movedPx = frommap[7] + totalTime * frommap[10];
				// ターゲットの移動距離からターゲットの到着予想地点を計算する
				int coefCell = entityRecords[p][0];
				movedPx = movedPx * 256 / 6144;
				movedPx = movedPx >= coefCell ? coefCell : movedPx;
				tx = (cellTable[p][2] - cellTable[p][0]) * movedPx / coefCell + cellTable[p][0];
				ty = (cellTable[p][3] - cellTable[p][1]) * movedPx / coefCell + cellTable[p][1];
				
				// 予想地点までの差分を再計算する
				dx = tx - startX;
				dy = ty - startY;
			}
			cellData[slot][2] = kind;
			cellData[slot][3] = level;
			// 予想の到達時間を計算
			int bulletTotalTime = isqrt(dx * dx + dy * dy) * 4096 / 2432;
			int speedRate = stageDefs[kind][level][9];
			if (speedRate <= 0) {
				speedRate = 1;
			}
			int hutouTime = bulletTotalTime / speedRate;
			if (hutouTime <= 0) {
				hutouTime = 1;
			}
			// Fields 6 and 7 hold the start, 8 and 9 the goal, 10 the target row and 11 the
			// duration, and 12 and 13 are seeded as the previous position.
			cellData[slot][6] = startX;
			cellData[slot][7] = startY;
			cellData[slot][8] = tx;
			cellData[slot][9] = ty;
			cellData[slot][10] = owner;
			cellData[slot][11] = hutouTime;
			cellData[slot][12] = startX;
			cellData[slot][13] = startY;
		} else {
			slot = -1;
		}
		return slot;
	}
	
	/**
	 * Each stage value is raised by bonusStats[2] percent, so 40 with 25 gives 50. A positive
	 * splash base also hits the area around the target. damageEnemy then receives attackPower as
	 * hit, bleed as splash, pierce as bleed and 0 as pierce.
	 */
	public static void hitTarget(int kind, int level, int target, int battleX, int battleY, int level2) {
		int attackPower = stageDefs[kind][level][1];
		int bleed = stageDefs[kind][level][2];
		int pierce = stageDefs[kind][level][3];
		attackPower += attackPower * bonusStats[2] / 100;
		bleed += bleed * bonusStats[2] / 100;
		pierce += pierce * bonusStats[2] / 100;
		int splashRadius = stageDefs[kind][level][12];
		int splashBase = stageDefs[kind][level][10] * 2432 / 4096;
		if (0 < splashBase) {
			applyTargetsAround(target, battleX, battleY, splashBase, attackPower, bleed, pierce, splashRadius, level2);
		}
		damageEnemy(target, battleX, battleY, attackPower, bleed, pierce, 0, splashRadius, level2);
	}
	
	public static void updateProjectile(int[] metrics, int level) {
		// Field 4 counts elapsed ticks toward the duration in [11].
		metrics[4]++;
		int dur = metrics[4];
		int dest = metrics[11];
		int target = metrics[10];
		int sx = metrics[6];
		int sy = metrics[7];
		int ptnType = metrics[2];
		// Homing shots move their goal halfway to the target each tick, and they die once the row
		// named by [25] has a nonzero [34] or [16] is negative.
		int ptnLevel = metrics[3];    int type = stageDefs[ptnType][0][8];    if (0 <= target && metrics[1] == 5) {
			int arrayId = metrics[25];
			if (0 <= metrics[16] && cellData[arrayId][34] == 0) {
				int xx = cellData[target][18];
				int yy = cellData[target][19];
				// 奥から来る戦闘は停止目標地点から
				if (target < 128) {
					int fromPtnType = cellData[target][2];
					if ((stageDefs[fromPtnType][0][5] & 1) != 0) {
						xx = cellData[target][13];
						yy = cellData[target][14];
					}
				}
				metrics[8] = metrics[8] + xx >> 1;
				metrics[9] = metrics[9] + yy >> 1;
			} else {
				metrics[1] = 0;
			}
		} else {
			// 影の地面の位置
			metrics[20] = metrics[19] + 4;
		}
		int gxx = metrics[8];
		int gyy = metrics[9];
		// 今の位置を控える
		metrics[12] = metrics[18];
		metrics[13] = metrics[19];
		if (metrics[1] == 4) {
			metrics[18] = (gxx - sx) * dur / dest + sx;
			metrics[19] = (gyy - sy) * dur / dest + sy;
		} else {
			metrics[18] = (gxx - sx) * dur / dest + sx;
			metrics[19] = (gyy - sy) * dur / dest + sy;
		}
		// Arcing shots are lifted by dur*(dest-dur), which peaks at the midpoint; dest 10 and dur
		// 5 give 25 pixels.
		if (type == 4 && 5 <= dest) {
			// 放物線を描く
			metrics[19] = metrics[19] - dur * (dest - dur);
		}
		// On arrival, state 4 either stuns the target for the stage's [3] ticks (type 7) or deals
		// damage, then spawns effect [11] and frees the row. State 5 instead clamps at the end and
		// sets [14].
		if (dest <= dur) {
			if (metrics[1] == 4) {
				if (type == 7) {
					cellData[target][34] = stageDefs[ptnType][ptnLevel][3];
					cellData[target][26] = 2;
				} else {
					hitTarget(ptnType, ptnLevel, target, metrics[18], metrics[19], level);
				}
				allocSlot(metrics[18], metrics[19], stageDefs[ptnType][ptnLevel][11], level);
				metrics[1] = 0;
			} else {
				metrics[4] = dest;
				metrics[14] = 1;
			}
			return;
		}
	}
	
	public static void drawSprite(Graphics g, int[] drawObject) throws Throwable {
		int ptnType = drawObject[2];
		int x = drawObject[18];
		int y = drawObject[19] * 205 / 240;
		
		int type = stageDefs[ptnType][0][8];
		// Types 1 and 6 use cursor set 2 and types 2 and 7 use set 0, cycling frames 0 to 2. Type
		// 4 is drawn as an arrow from the midpoint of the current and previous positions, and
		// other types draw nothing.
		switch (type) {
		case 1:
		case 6:
			drawCursorAt(g, 2, frameCounter % 3, x - 8, y - 8);
			break;
		case 2:
		case 7:
			drawCursorAt(g, 0, frameCounter % 3, x - 8, y - 8);
			break;
		case 4:
			{
				int dx = drawObject[12];
				int dy = drawObject[13] * 205 / 240;
				drawDirArrow(g, x + dx >> 1, y + dy >> 1, x - dx, y - dy);
			}
			break;
		}
	}

	public static void resetMessages() {
		index = 0;
		charIndex = 0;
	}
	
	/**
	 * Nothing moves while columnCount is 0. A running fade counts to 5 and then drops the head
	 * line. Otherwise a continuation head line starts fading at once, and a negative head line
	 * waits unless autoScroll is on and more than two lines are queued. Each other head line shows
	 * for 10 ticks when more than two lines wait, or for 100 ticks when only one or two do.
	 */
	public static void updateMessageQueue() {
		if (columnCount == 0)
			return;
		int next;
		if (0 < messageFade) {
			messageFade++;
			if (5 <= messageFade) {
				for (next = 1; next < index; next++) {
					cardTitles[next - 1] = cardTitles[next];
					cardValues[next - 1] = cardValues[next];
				}
				messageFade = 0;
				if (0 < index)
					index--;
			}
		} else {
			if (cardValues[0] > 0) {
				messageFade = 1;
				charIndex = 0;
			} else {
				if (0 > cardValues[0]) {
					if (!autoScroll || index <= 2)
						return;
				}
				if (2 < index) {
					charIndex++;
					if (10 <= charIndex) {
						messageFade = 1;
						charIndex = 0;
					}
				} else {
					if (0 < index) {
						charIndex++;
						if (100 <= charIndex) {
							charIndex = 0;
							messageFade = 1;
						}
					} else
						charIndex = 0;
				}
			}
		}
	}
	
	/**
	 * Fills the 35-pixel band below the 205-pixel play area and frames it with images 0 and 1.
	 */
	public static void drawBottomPanel(Graphics g) throws Throwable {
		int x1, y1, x2, y2;
		setColorRgb(g, 0x07, 0x1d, 0x23);
		drawClippedRect(g, 0, 205, 240, 35);

		x1 = 48;
		y1 = 240;
		y2 = 240;
		x2 = getImageWidth(0, 0);
		getImageHeight(0, 0);
		drawAnchoredFrame(g, 0, 0, x1, y2, 9);
		drawAnchoredFrame(g, 0, 1, y1, y2, 10);
		setColorRgb(g, 0x19, 0x45, 0x74);
		drawClippedRect(g, 1, 207, x1 - 1, 31);
		setColorRgb(g, 0x17, 0x2c, 0x42);
		drawClippedRect(g, x1 + x2, 207, 240 - x1 - x2 * 2, 31);
	}
	
	public static void drawTicker(Graphics g) throws Throwable {
		int toolbox_tickerDrawPos, toolbox_tickerDrawPos2;
		{
			// Chooses the frames from achievements[3], so they cycle through 47 to 56 and 39 to
			// 46.
			toolbox_tickerDrawPos = 47 + achievements[3] % 10;
			toolbox_tickerDrawPos2 = 39 + achievements[3] % 8;
			drawAnchoredFrame(g, 0, toolbox_tickerDrawPos, 2, 210, 1);
			drawAnchoredFrame(g, 0, toolbox_tickerDrawPos2, 2, 224, 1);
		}
	}

	public static void drawMessages(Graphics g) throws Throwable {
		int x, y, i, toolbox_showline;
		int shift = 3;
		setColorRgb(g, 255, 255, 255);
		{
			x = 26;
			y = 18;
			toolbox_showline = 5;
			drawNumber(g, x, y, 209, currentGold, toolbox_showline);
			drawNumber(g, x, y, 225, funds, toolbox_showline);
		}
		// At most two queued lines are shown. Subtracting messageFade fifths of a line slides them
		// up one line over the five fade steps of updateMessageQueue.
		toolbox_showline = index;
		if (2 < toolbox_showline) {
			toolbox_showline = 2;
		}
		//枠
		setClipRect(g, 0, 206, 240, 31);
		{
			// フェードアウトに合わせて行をずらす
			for (i = 0; i < toolbox_showline; i++) {
				drawTextPlain(g, cardTitles[i], 60, 206 + shift + FontHolder.lineHeight * i - messageFade * FontHolder.lineHeight / 5, 1);
			}
		}
		clipFullScreen(g);
	}
	
	public static boolean addMessage(String text) {
		// Passing 0 turns autoScroll on and numbers the lines from 0, so no line waits.
		return wrapMessage(text, 0);
	}
	
	public static boolean wrapMessage(String text, int toolbox_linesNeeded) {
		if (text == null) {
			return false;
		}
		int toolbox_textLength = text.length();
		int toolbox_line = 0;
		int toolbox_start = 0;
		int toolbox_end = toolbox_textLength;
		int toolbox_end2;
		boolean toolbox_isEof;
		if (0 <= toolbox_linesNeeded) {
			autoScroll = true;
		}
		while (true) {
			toolbox_isEof = false;
			toolbox_end2 = text.indexOf('\n', toolbox_start);
			if (toolbox_end2 < 0) {
				toolbox_end2 = toolbox_end;
			} else {
				toolbox_isEof = true;
			}
			// 表示幅に収まるまで詰める
			while (FontHolder.font.stringWidth(text.substring(toolbox_start, toolbox_end2)) * 1 / 1 + 2 >= 182) {
				toolbox_end2--;
				toolbox_isEof = false;
			}
			// A full queue drops its oldest title to make room.
			if (16 <= index) {
				for (int i = 1; i < index; i++) {
					cardTitles[i - 1] = cardTitles[i];
					cardValues[i - 1] = cardValues[i];
				}
				index--;
			}
			// 最初の1行だけマイナスを入れる
			if (toolbox_linesNeeded < 0) {
				if (toolbox_line == 0) {
					cardValues[index] = toolbox_linesNeeded;
				} else {
					cardValues[index] = toolbox_line;
				}
			} else {
				cardValues[index] = toolbox_line;
			}
			cardTitles[index] = text.substring(toolbox_start, toolbox_end2);
			index++;
			// '\n'を飛ばす
			if (!toolbox_isEof) {
				toolbox_start = toolbox_end2;
			} else {
				toolbox_start = toolbox_end2 + 1;
			}
			if (toolbox_end <= toolbox_start) {
				break;
			}
			toolbox_line++;
		}
		charIndex = 5;
		return true;
	}

/*
 * Holds the shared static state and logic of one game screen. loadStage reads a stage resource
 * into the 40×40 tileFlags grid and collects obstacle tiles in enemyList. clipShape casts 32 rays
 * from a unit against those obstacles and stores the ray lengths in mapGrid, which drawShape
 * outlines and computeRadius queries. A bar panel grows and shrinks: setBar sets a target,
 * updateBar steps toward it, and updateMenu waits for it before changing state. Purchased bonuses
 * are copied from itemPrices into bonusStats and applied to units in cellData. Menus keep their
 * cursor in gameIdle, and menuDisabled marks entries the cursor skips.
 */

    /**
     * Returns false on any failure, such as a missing resource or a coordinate outside tileFlags;
     * records stored before the failure stay in place.
     */
    public static boolean loadStage(int stageNumber) {
        DataInputStream stream = null;
        ByteArrayInputStream byteStream = null;
        resetShapes();
        try {
            // The resource path is absolute, so "/ST_3.bin" is read for stage 3 from the root of
            // the application's resources.
            stream = new DataInputStream("a".getClass().getResourceAsStream("/ST_" + stageNumber + ".bin"));
            byte[] data = readAllBytes((InputStream) stream);
            closeQuietly((InputStream) stream);
            byteStream = new ByteArrayInputStream(data);
            stream = new DataInputStream(byteStream);
            // The first 4 bytes are two header shorts, and the rest is read as shorts; for a
            // 36-byte file this gives 16 values, which is 4 records.
            int[] values = new int[(data.length - 4) / 2];
            // The header shorts go straight into bombTimer and blinkTimer; readShort is signed, so
            // values above 32767 come back negative.
            GameScreen.bombTimer = stream.readShort();
            GameScreen.blinkTimer = stream.readShort();
            for (int i = 0; i < values.length; ++i) {
                values[i] = stream.readShort();
            }
            int[][] records = new int[values.length / 4][4];
            // Clearing happens after the whole payload has been read, so a short read fails before
            // the grid is touched.
            for (int i = 0; i < GameScreen.tileFlags.length; ++i) {
                fillArray(GameScreen.tileFlags[i], 0);
            }
            // Each record is {column, row, code, fourth value}; leftover values that do not fill a
            // full record are ignored.
            int count = values.length / 4;
            for (int i = 0; i < count; ++i) {
                records[i][0] = values[i * 4 + 0];
                records[i][1] = values[i * 4 + 1];
                records[i][2] = values[i * 4 + 2];
                records[i][3] = values[i * 4 + 3];
                GameScreen.tileFlags[records[i][1]][records[i][0]] = records[i][2];
                // Tiles with code 2 or 3 become obstacles for clipShape, in file order.
                if (2 == records[i][2] || 3 == records[i][2]) {
                    GameScreen.enemyList[GameScreen.saveSlot][0] = records[i][0];
                    GameScreen.enemyList[GameScreen.saveSlot][1] = records[i][1];
                    GameScreen.enemyList[GameScreen.saveSlot][2] = records[i][2];
                    GameScreen.saveSlot++;
                }
            }
        } catch (Throwable throwable) {
            try {
                closeQuietly((InputStream) stream);
                if (null != byteStream) {
                    byteStream.close();
                }
            } catch (Throwable ignored) {
            }
            // The byte arrays are dropped by this point, so a collection can reclaim the copy of
            // the resource.
            System.gc();
            return false;
        }
        try {
            closeQuietly((InputStream) stream);
            if (null != byteStream) {
                byteStream.close();
            }
        } catch (Throwable ignored) {
        }
        System.gc();
        return true;
    }

    /**
     * Stores the bar geometry: width, the vertical anchor in avatarId, the start and target
     * half-heights, and the step per update.
     */
    public static void setBar(int width, int avatarY, int bgm, int ambient, int animStep) {
        barWidth2 = width;
        avatarId = avatarY;
        bgmId = bgm;
        ambientId = ambient;
        animPhase3 = animStep;
        barFull = false;
        // Both heights pass through clamp with 15 and 120, and 15 is the same value drawBar uses
        // as its hidden threshold.
        bgmId = clamp(bgmId, 15, 120);
        ambientId = clamp(ambientId, 15, 120);
    }

    public static void updateBar() {
        // Moves one step per call and sets barFull once the target is reached.
        bgmId = approach(bgmId, ambientId, animPhase3);
        barFull = bgmId == ambientId;
    }

    public static boolean isBarFull() {
        return bgmId == ambientId;
    }

    public static void drawBar(Graphics g) throws Throwable {
        // Centres the panel on x = 120; for bgmId 60 and lineHeight 12 the panel is 144 high and
        // its top is 120-60-17-12 = 31.
        int startX = 120 - barWidth2 / 2;
        if (bgmId > 15) {
            drawPanel(g, startX, avatarId - bgmId - 17 - FontHolder.lineHeight, barWidth2, bgmId * 2 + FontHolder.lineHeight * 2, 3, false, 0, 0, 0, 0);
        }
    }

    /**
     * Steps current toward target by step without passing it; approach(15, 60, 15) is 30,
     * approach(50, 60, 15) is 60, and equal inputs return target.
     */
    public static int approach(int current, int target, int step) {
        if (current - target > 0) {
            int next = current - step;
            return target > next ? target : next;
        }
        if (current - target < 0) {
            int next = current + step;
            return target < next ? target : next;
        }
        return target;
    }

    /**
     * Opens the unit panel: the bar grows toward half-height 60 in steps of 15 and state is reset
     * to 0 by reset2 or earlier state. enemyIndex is kept in animStep for drawUnitPanel, and -1
     * for startTimer leaves adTimer unchanged.
     */
    static void startBattle(int startTimer, int enemyIndex) {
        GameScreen.animStep = enemyIndex;
        GameScreen.abilityIndex = 0;
        setBar(155, 120, 0, 60, 15);
        setState(3);
        if (startTimer != -1) {
            GameScreen.adTimer = startTimer;
        }
        updateScreenTasks();
        reset2();
    }

    static void updateMenu() {
        switch (state) {
            case 0: {
                if (isBarFull()) {
                    state = 1;
                }
                break;
            }
            case 1: {
                // In phase 1 the bar is fully open; key 65536 always closes it and turns adTimer 1
                // into 2, while key 131072 closes it only when adTimer is 1.
                if (isJustPressed(65536)) {
                    if (adTimer == 1) {
                        adTimer = 2;
                    }
                    state = 2;
                    // Closing reverses the bar, from 60 toward 0 (clamped), so phase 2 waits until
                    // it has shrunk.
                    setBar(155, 120, 60, 0, 15);
                    playSoundOnce(25);
                    break;
                }
                if (isJustPressed(131072) && adTimer == 1) {
                    setBar(155, 120, 60, 0, 15);
                    state = 2;
                    playSoundOnce(26);
                    break;
                }
                break;
            }
            case 2: {
                if (isBarFull()) {
                    state = 0;
                    // Dispatch after closing: adTimer 0 with no busyFlag goes to state 8, adTimer
                    // 1 returns to the screen in savedScreenState, and any other case (adTimer 2,
                    // or 0 while busy) goes back to view mode 0 on returnState.
                    if (adTimer == 0 && !busyFlag) {
                        setState(8);
                    } else if (adTimer == 1) {
                        adTimer = 0;
                        screenState = savedScreenState;
                    } else {
                        busyFlag = false;
                        adTimer = 0;
                        setViewMode(0);
                        screenState = returnState;
                    }
                    updateScreenTasks();
                    break;
                }
                break;
            }
        }
    }

    public static void drawUnitPanel(Graphics g) throws Throwable {
        int margin = 5;
        // Matches the top of the bar at half-height 60 minus the margin, so the panel is only laid
        // out for the fully open bar.
        int top = avatarId - 60 - 17 - margin - FontHolder.lineHeight;
        // Draws only in phase 1, so nothing appears while the bar is still opening or closing.
        if (1 != state) {
            return;
        }
        int centerX = 120;
        drawFrame3(g, centerX - 16, top + 16 + 26 + margin, 36, 42);
        drawAnchoredFrame(g, 3, 9, centerX, top + 11 + margin, 20);
        // A stageIndex of 29 or more shows placeholder name and HP instead of the stats of
        // animStep.
        if (stageIndex >= 29) {
            drawCenteredText(g, "??????", centerX, top + 47 - FontHolder.lineHeight, 20);
            drawCenteredText(g, "?", centerX, top + 16 + 43, 20);
            drawCenteredText(g, "HP : ??????", centerX, top + 32 + 58, 20);
        } else {
            int stat11 = enemyStats[animStep][11];
            int stat12 = enemyStats[animStep][12];
            // Keeps only bit 2 of achievements[3], giving a frame offset of 0 or 1; for example 6
            // gives 1 and 3 gives 0.
            int frameOffset = (achievements[3] & 7) >> 2;
            // Scales base HP by the phase percent using integer division; base 200 in phase 2
            // gives 200*55/100 = 110.
            int hp = enemyStats[animStep][1] * damagePercent[animPhase] / 100;
            drawCenteredText(g, captions[49 + animStep], centerX, top + 47 - FontHolder.lineHeight, 20);
            drawAnchoredFrame(g, 1, enemyStats[animStep][0] + frameOffset, centerX, top + 42 + margin, 4);
            drawCenteredText(g, "HP : " + hp, 120, top + 32 + 58, 20);
        }
        // An itemIds entry of -1 means the enemy has no extra caption line.
        if (itemIds[animStep] != -1) {
            drawCenteredText(g, captions[itemIds[animStep]], centerX, top + 90 + FontHolder.lineHeight, 20);
        }
    }

    /**
     * Draws a 2-pixel outline of w×h, shifted 2 left and 1 up, as four strips that do not overlap:
     * top, left, right and a shortened bottom.
     */
    public static void drawFrame3(Graphics g, int x, int y, int w, int h) throws Throwable {
        int local_w = w;
        int local_h = h;
        int local_x = x - 2;
        int local_y = y - 1;
        setColorRgb(g, 42, 77, 99);
        drawClippedRect(g, local_x, local_y, local_w, 2);
        drawClippedRect(g, local_x, local_y + 2, 2, local_h - 2);
        drawClippedRect(g, local_x + local_w - 2, local_y + 2, 2, local_h - 2);
        drawClippedRect(g, local_x + 2, local_y + local_h - 2, local_w - 4, 2);
    }

    static boolean isAvailable(int index) {
        return true;
    }

    public static int getItemPrice(int index) {
        // Column 1 of an itemPrices row is the price; both rows in the table cost 5.
        return itemPrices[index][1];
    }

    public static boolean isBonusInactive() {
        return bonusStats[0] == 0;
    }

    /**
     * Copies columns 2..8 of row index into bonusStats[1..7] and marks the bonus active in
     * bonusStats[0]. Row 1, for example, gives slot 1 = 50 and slot 5 = 50, so every unit with
     * type 2 takes 50% damage and has its column 10 set to half its stat. Row 0 only sets slot 4,
     * which redraws the units.
     */
    public static void applySkill(int index) {
        // The amount charged is the price in the row at buyIndex, taken before the effects of row
        // index are applied.
        GameScreen.funds -= getItemPrice(buyIndex);
        GameScreen.bonusStats[0] = 1;
        GameScreen.bonusStats[1] = itemPrices[index][2];
        GameScreen.bonusStats[2] = itemPrices[index][3];
        GameScreen.bonusStats[3] = itemPrices[index][4];
        GameScreen.bonusStats[4] = itemPrices[index][5];
        GameScreen.bonusStats[5] = itemPrices[index][6];
        GameScreen.bonusStats[6] = itemPrices[index][7];
        GameScreen.bonusStats[7] = itemPrices[index][8];
        if (GameScreen.bonusStats[1] != 0) {
            damageAllEnemies();
        }
        if (GameScreen.bonusStats[4] != 0) {
            refreshUnits();
        }
        if (GameScreen.bonusStats[6] != 0) {
            GameScreen.hasteActive = true;
        }
        if (GameScreen.bonusStats[7] != 0) {
            clearImmunityFlags();
        }
        // Called every time, because applySlowBonus checks slot 5 itself.
        applySlowBonus();
    }

    public static void refreshUnits() {
        // Visits all 321 cellData rows, including ones that may be empty.
        for (int k = 0; k < 321; ++k) {
            updateUnitRange(cellData[k]);
        }
    }

    public static int clampLevel(int level) {
        // Caps at 230 and has no lower bound, so negative levels pass through.
        return level > 230 ? 230 : level;
    }

    public static void clearBuffs() {
        // Zeroing slot 0 makes isBonusInactive true again and slot 6 stops the haste countdown.
        fillArray(GameScreen.bonusStats, 0);
        GameScreen.hasteActive = false;
    }

    public static void applySlowBonus() {
        if (GameScreen.bonusStats[5] != 0) {
            for (int i = 0; i < 321; ++i) {
                if (cellData[i][1] == 2) {
                    // Sets column 10 to a percent of the enemy's stat 2; for example stat 80 with
                    // a 50% bonus gives 40.
                    cellData[i][10] = enemyStats[cellData[i][2]][2] * GameScreen.bonusStats[5] / 100;
                }
            }
        }
    }

    public static void tickBuffTimer() {
        if (GameScreen.hasteActive) {
            // With haste, bonusStats[6] acts as a countdown; a value of N keeps haste on for N+1
            // ticks, because it ends only when the value drops below zero.
            GameScreen.bonusStats[6]--;
            if (GameScreen.bonusStats[6] < 0) {
                GameScreen.bonusStats[6] = 0;
                GameScreen.hasteActive = false;
            }
        }
    }

    public static void clearImmunityFlags() {
        fillArray(GameScreen.brightTable, 0);
    }

    public static void damageAllEnemies() {
        for (int k = 0; k < 321; ++k) {
            if (cellData[k][1] == 2) {
                // Damage is the base HP, scaled first by the phase percent and then by the bonus
                // percent, with integer division at each step; base 200 in phase 0 with a 50 bonus
                // deals 100.
                damageEnemy(k, cellData[k][18], cellData[k][19], 0, 0, 0, enemyStats[cellData[k][2]][1] * damagePercent[animPhase] / 100 * bonusStats[1] / 100, 0, k);
            }
        }
    }

    /**
     * Must run before a stage's obstacles are added, because the obstacle count and every ray row
     * start again from zero; loadStage calls it first.
     */
    static void resetShapes() {
        GameScreen.saveSlot = 0;
        for (int i = 0; i < 200; ++i) {
            fillArray(GameScreen.enemyList[i], 0);
        }
        for (int i = 0; i < 129; ++i) {
            fillArray(GameScreen.mapGrid[i], 0);
        }
        fillArray(GameScreen.rayBuffer, 0);
    }

    static void drawShape(Graphics g, int index, int baseX, int baseY, int scale) throws Throwable {
        // Index 128 and above has no cellData row, so the type comes from activeIndex, matching
        // mapGrid's extra row.
        int unitType = (index < 128) ? cellData[index][2] : GameScreen.activeIndex;
        // Bit 0 of the stage definition decides whether this unit type has a shape at all.
        if ((stageDefs[unitType][0][5] & 0x1) == 0x0) {
            return;
        }
        setColorHex(g, 0xFFFF00);
        // Angles use 4096 per full turn, so ray r is at r*128 and cos/sin results are scaled by
        // 4096 (>>12); starting at ray 31 (3968) closes the outline on ray 0.
        int sx = baseX + (cos(3968) * mapGrid[index][31] >> 12);
        // Vertical distances are squashed by 205/240 to flatten the shape.
        int sy = baseY + (sin(3968) * mapGrid[index][31] * 205 / 240 >> 12);
        for (int ray = 0; ray < 32; ++ray) {
            int nx = baseX + (cos(ray * 4096 / 32) * mapGrid[index][ray] >> 12);
            int ny = baseY + (sin(ray * 4096 / 32) * mapGrid[index][ray] * 205 / 240 >> 12);
            drawLine(g, sx, sy, nx, ny);
            sx = nx;
            sy = ny;
        }
    }

    /**
     * Returns the squared length of the ray closest to (dx, dy), for comparing against a squared
     * distance without a square root, or Integer.MAX_VALUE for types without a shape.
     */
    static int computeRadius(int index, int dx, int dy) {
        int sectorBase = 0;
        int swapped = 0;
        int unitType = cellData[index][2];
        if ((stageDefs[unitType][0][5] & 0x1) == 0x0) {
            return Integer.MAX_VALUE;
        }
        // fold the direction into the first octant, remembering the sector
        if (dx < 0) {
            if (dy < 0) {
                sectorBase = 16;
                dx = -dx;
                dy = -dy;
            } else {
                sectorBase = 8;
                int temp = dx;
                dx = dy;
                dy = -temp;
            }
        } else if (dy < 0) {
            sectorBase = 24;
            int temp = dx;
            dx = -dy;
            dy = temp;
        }
        // The first three branches rotate by quarter turns, 8 rays each, into dx ≥ 0, dy ≥ 0;
        // mirroring across the diagonal then leaves an angle of at most 45°.
        if (dx < dy) {
            swapped = 1;
            int temp = dx;
            dx = dy;
            dy = temp;
        }
        int step;
        // Compares dy/dx against 25/254, 74/245, 121/226 and 162/198, which lie at about half-ray
        // boundaries (5.6°, 16.9°, 28.1°, 39.4°). dx=10, dy=3 fails the first test (762 ≥ 250) and
        // passes the second (735 < 740), giving ray 1.
        if (dy * 254 - dx * 25 < 0) {
            step = 0;
        } else if (dy * 245 - dx * 74 < 0) {
            step = 1;
        } else if (dy * 226 - dx * 121 < 0) {
            step = 2;
        } else if (dy * 198 - dx * 162 < 0) {
            step = 3;
        } else {
            step = 4;
        }
        if (swapped != 0) {
            // Undoes the mirror; dx=-3, dy=-10 gets sector 16, is swapped to (10, 3) with step 1,
            // and ends at ray 16+7 = 23.
            step = 8 - step;
        }
        int ray = (sectorBase + step) % 32;
        return mapGrid[index][ray] * mapGrid[index][ray];
    }

    /**
     * Shortens each of the 32 rays of length radius from the origin to where it first meets an
     * obstacle tile, 6 pixels wide and 5 high at enemyList column*6, row*5, then smooths the
     * result into mapGrid.
     */
    static void clipShape(int index, int originX, int originY, int radius) {
        int unitType = (index < 128) ? cellData[index][2] : GameScreen.activeIndex;
        if ((stageDefs[unitType][0][5] & 0x1) == 0x0) {
            return;
        }
        fillArray(GameScreen.rayBuffer, radius);
        for (int obstacle = 0; obstacle < GameScreen.saveSlot; ++obstacle) {
            for (int ray = 0; ray < 32; ++ray) {
                int px = originX;
                int py = originY;
                int left = enemyList[obstacle][0] * 6 - px;
                int top = enemyList[obstacle][1] * 5 - py;
                int right = left + 6;
                int bottom = top + 5;
                // Skips obstacles whose box lies outside the square of side 2*radius around the
                // origin.
                if (right < -radius || bottom < -radius || left > radius || top > radius) {
                    continue;
                }
                int rayX = cos(ray * 128) * radius >> 12;
                int rayY = sin(ray * 128) * radius >> 12;
                // The eight tests check the two vertical edges for rays pointing right or left and
                // the two horizontal edges for rays pointing down or up. Cross-multiplying checks
                // that the crossing lies within the edge's span without dividing, and that the
                // edge is within the ray's reach.
                if (0 <= left && 0 < rayX && left <= rayX && top * rayX <= left * rayY && left * rayY <= bottom * rayX) {
                    int hit = left * rayY / rayX;
                    // Distance along the ray, in the same units as radius: the edge distance
                    // divided by the ray's x component, times radius; only the shortest hit per
                    // ray is kept.
                    int dist = radius * left / rayX;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
                if (0 <= right && 0 < rayX && right <= rayX && top * rayX <= right * rayY && right * rayY <= bottom * rayX) {
                    int hit = right * rayY / rayX;
                    int dist = radius * right / rayX;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
                if (0 >= right && 0 > rayX && right >= rayX && top * rayX >= right * rayY && right * rayY >= bottom * rayX) {
                    int hit = right * rayY / rayX;
                    int dist = radius * right / rayX;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
                if (0 >= left && 0 > rayX && left >= rayX && top * rayX >= left * rayY && left * rayY >= bottom * rayX) {
                    int hit = left * rayY / rayX;
                    int dist = radius * left / rayX;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
                if (0 <= top && 0 < rayY && top <= rayY && left * rayY <= top * rayX && top * rayX <= right * rayY) {
                    int hit = top * rayX / rayY;
                    int dist = radius * top / rayY;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
                if (0 <= bottom && 0 < rayY && bottom <= rayY && left * rayY <= bottom * rayX && bottom * rayX <= right * rayY) {
                    int hit = bottom * rayX / rayY;
                    int dist = radius * bottom / rayY;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
                if (0 >= top && 0 > rayY && top >= rayY && left * rayY >= top * rayX && top * rayX >= right * rayY) {
                    int hit = top * rayX / rayY;
                    int dist = radius * top / rayY;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
                if (0 >= bottom && 0 > rayY && bottom >= rayY && left * rayY >= bottom * rayX && bottom * rayX >= right * rayY) {
                    int hit = bottom * rayX / rayY;
                    int dist = radius * bottom / rayY;
                    if (dist < rayBuffer[ray]) {
                        rayBuffer[ray] = dist;
                    }
                }
            }
        }
        // smooth the ray lengths twice against their neighbours
        for (int ray = 0; ray < 32; ++ray) {
            // Each smoothing pass pulls a ray that is longer than a neighbour halfway toward it;
            // for example 100 next to 40 becomes 100 + (40-100 >> 1) = 70. The pass reads the
            // previous pass's values from rayBuffer.
            mapGrid[index][ray] = rayBuffer[ray];
            if (rayBuffer[ray] > rayBuffer[(ray + 1) % 32]) {
                mapGrid[index][ray] = rayBuffer[ray] + (rayBuffer[(ray + 1) % 32] - mapGrid[index][ray] >> 1);
            }
            if (rayBuffer[ray] > rayBuffer[(ray + 32 - 1) % 32]) {
                mapGrid[index][ray] = rayBuffer[ray] + (rayBuffer[(ray + 32 - 1) % 32] - mapGrid[index][ray] >> 1);
            }
        }
        // Copies the first pass's result back so the second pass smooths it again; the final
        // lengths stay in mapGrid.
        for (int ray = 0; ray < 32; ++ray) {
            rayBuffer[ray] = mapGrid[index][ray];
        }
        for (int ray = 0; ray < 32; ++ray) {
            mapGrid[index][ray] = rayBuffer[ray];
            if (rayBuffer[ray] > rayBuffer[(ray + 1) % 32]) {
                mapGrid[index][ray] = rayBuffer[ray] + (rayBuffer[(ray + 1) % 32] - mapGrid[index][ray] >> 1);
            }
            if (rayBuffer[ray] > rayBuffer[(ray + 32 - 1) % 32]) {
                mapGrid[index][ray] = rayBuffer[ray] + (rayBuffer[(ray + 32 - 1) % 32] - mapGrid[index][ray] >> 1);
            }
        }
    }

    public static void initMenu() {
        playSoundOnce(27);
        paintScreen(screenGraphics2, true);
        fillArray(GameScreen.menuDisabled, 0);
        for (int i = 0; i < 6; ++i) {
            // Help texts come from cornerIds and are wrapped to 200 pixels; drawMenu shows the one
            // for the entry under the cursor.
            GameScreen.buttonLabels[i] = wrapText(new String(captions[GameScreen.cornerIds[i]]), FontHolder.font, '\n', 200);
        }
        // When continuing or paused, entry 1 is disabled and the menu shows 5 rows.
        if (!GameScreen.canContinue && !GameScreen.paused) {
            GameScreen.menuSize = 6;
        } else {
            GameScreen.menuDisabled[1] = 1;
            GameScreen.menuSize = 5;
        }
        // The cursor starts on entry 0, and moveMenuCursor skips disabled entries only when the
        // cursor moves.
        GameScreen.gameIdle = 0;
        setViewMode(2);
        setState(15);
    }

    /**
     * Sets up a two-entry menu with the cursor on entry 1 and then enters the given state.
     */
    public static void initHints(int nextState) {
        for (int i = 0; i < 4; ++i) {
            GameScreen.entryNames[i] = wrapText(new String(captions[GameScreen.buttonImageIds[i]]), FontHolder.font, '\n', 200);
        }
        GameScreen.menuSize = 2;
        GameScreen.gameIdle = 1;
        setViewMode(2);
        setState(nextState);
    }

    public static boolean handleInput() {
        // Key 131072 returns true to close the menu; key 65536 acts on the entry under the cursor.
        if (isJustPressed(131072)) {
            playSoundOnce(26);
            return true;
        }
        if (isJustPressed(65536)) {
            playSoundOnce(25);
            if (GameScreen.gameIdle == 0) {
                // Entry 0 saves the current screen and opens the unit panel with adTimer 1, so
                // updateMenu restores screenState from savedScreenState when the panel closes.
                GameScreen.savedScreenState = screenState;
                startBattle(1, GameScreen.stageIndex);
            } else if (GameScreen.gameIdle == 1) {
                if (GameScreen.saveData[2] == 1) {
                    initHints(21);
                } else {
                    setState(20);
                }
            } else if (GameScreen.gameIdle == 2) {
                initHints(16);
            } else if (GameScreen.gameIdle == 3) {
                initHints(22);
            } else {
                // Any entry above 4 closes the menu like the cancel key.
                if (GameScreen.gameIdle != 4)
                    return true;
                GameScreen.savedScreenState = screenState;
                openOptions(10);
            }
        } else if (isPressedOrRepeated(4096)) {
            playSoundOnce(28);
            moveMenuCursor(-1);
        } else if (isPressedOrRepeated(32768)) {
            playSoundOnce(28);
            moveMenuCursor(1);
        }
        return false;
    }

    /**
     * Wraps the cursor over six entries and recurses past disabled ones; from entry 2 moving -1
     * with entry 1 disabled ends on 0. At least one entry must be enabled or the recursion never
     * stops.
     */
    static void moveMenuCursor(int n) {
        GameScreen.gameIdle = (6 + GameScreen.gameIdle + n) % 6;
        if (GameScreen.menuDisabled[GameScreen.gameIdle] == 1) {
            moveMenuCursor(n);
        }
    }

    public static void drawMenu(Graphics g) throws Throwable {
        int width = FontHolder.charWidth * 6 + 36;
        // With menuSize 6 and lineHeight 12 the panel is 101 high and is placed at y 24; over 200
        // high it moves to the top.
        int h = (GameScreen.menuSize + 1) * FontHolder.lineHeight + 17;
        int offsetX = 120 - width / 2;
        int offsetY = cameraY;
        int targetY = (h > 200) ? 0 : 24;
        int textX = offsetX + 25;
        int textY = targetY + 28;
        drawPanel(g, offsetX, targetY + 5, width, h, 3, true, offsetX + 10, textY + 5, 9, GameScreen.menuSize);
        drawAnchoredFrame(g, 0, 57, 120, targetY + 12, 4);
        int hiddenCount = 0;
        setColorRgb(g, 255, 255, 255);
        int visibleIndex = 0;
        for (int i = 0; i < 6; ++i) {
            // The marker is drawn before visibleIndex advances, so it lands on the row of the
            // current entry even when earlier entries are hidden.
            if (i == GameScreen.gameIdle) {
                drawCenterLabel(g, offsetX + 9, textY + 4 + FontHolder.lineHeight * visibleIndex);
            }
            // Disabled entries take no row, so the rows below move up.
            if (GameScreen.menuDisabled[i] == 0) {
                drawCenteredText(g, captions[GameScreen.charMapIds[i]], textX, textY + 2 + FontHolder.lineHeight * (hiddenCount + visibleIndex), 1);
                ++visibleIndex;
            }
        }
        // The help panel at y 180 is drawn only when the menu ends above 183, so the two never
        // overlap.
        if (targetY + 5 + h < 183) {
            drawPanel(g, 16, 180, 208, FontHolder.lineHeight * 2 + 8, 2, false, 0, 0, 0, 0);
            drawTextColored(g, GameScreen.buttonLabels[GameScreen.gameIdle], 21, 183, 1);
        }
    }

    /**
     * Handles a two-entry menu that wraps modulo menuSize; cursor 0 runs handleCommand and cursor
     * 1 runs handleSubCommand, both with the caller's index rather than the cursor.
     */
    public static boolean handleMenuInput(int index) {
        if (isJustPressed(131072)) {
            playSoundOnce(26);
            return true;
        }
        if (isJustPressed(65536)) {
            if (gameIdle == 0) {
                playSoundOnce(25);
                return handleCommand(index);
            }
            if (gameIdle == 1) {
                return handleSubCommand(index);
            }
        } else if (isJustPressed(4096)) {
            playSoundOnce(28);
            gameIdle = (menuSize + gameIdle - 1) % menuSize;
        } else if (isJustPressed(32768)) {
            playSoundOnce(28);
            gameIdle = (menuSize + gameIdle + 1) % menuSize;
        }
        return false;
    }

    public static boolean handleCommand(int index) {
        switch (index) {
            case 0: {
                enterStage(animPhase);
                break;
            }
            case 1: {
                setState(20);
                break;
            }
            case 2: {
                openMainMenu(true);
                break;
            }
            case 3: {
                // Requires funds strictly above the price, so 5 funds do not buy an item costing
                // 5.
                if (funds > getItemPrice(buyIndex)) {
                    gameOver = true;
                    return true;
                }
                break;
            }
        }
        return false;
    }

    public static boolean handleSubCommand(int index) {
        switch (index) {
            case 0: {
                playSoundOnce(25);
                return true;
            }
            case 1: {
                playSoundOnce(25);
                return true;
            }
            case 2: {
                playSoundOnce(25);
                return true;
            }
            // Index 3 shows a description of buyIndex and keeps the menu open; indexes 0 to 2
            // close it with the confirm sound.
            case 3: {
                playSoundOnce(26);
                showMenuDescription(buyIndex);
                break;
            }
        }
        return false;
    }

/*
 * Draws and animates the overlays of a BaseScreen game: a menu, a dialog, a result panel, card
 * windows and a single sliding sprite whose state lives in cooldowns. It also keeps three pools:
 * entries in drawTable, particles in gridFlags and effects in cardSlots. All state is static and
 * shared, so every caller sees the same counters. updateEffects runs once per frame and drives one
 * of two step machines, moveX when buyIndex is 0 and introStep otherwise. Both machines end with a
 * fade to white and back, then call reset and setState(_game).
 */

  public static void drawMenuItem(Graphics g, int p)
      throws Throwable {
    int X = menuItems[p][0];
    // The height fits menuSize+1 text rows plus the row's extra height, and the window is centred
    // on the 240-wide screen; a width of 210 gives x = 15.
    int Y = (menuSize + 1) * lineHeight + menuItems[p][1];
    int x = 120 - X / 2;
    int y;
    // The window sits low at y 125 while cameraY is under 20, and near the top otherwise.
    if (cameraY < 20)
      y = 125;
    else
      y = 24;
    int bx = x + X / 2 - itemWidth / 2;
    int by = y + 5 + 2;
    // The cursor guide and slider are placed at row menuCursor + start, so the cursor counts from
    // the first item and not from the title.
    int start = menuItems[p][2];
    int offset = 0;
    int slide = 45;
    // 背景
    drawPanel(g, x, y + 2, X, Y, 1, true, bx - 15, by + 5 + lineHeight * (start + offset), 9, menuSize);
    // メニューのタイトル
    drawCenteredText(g, entryNames[p], 120, by + lineHeight * 0, 4);
    // ガイド
    drawCenterLabel(g, bx - 16, by + 4 + lineHeight * gameIdle + lineHeight * (start + offset));
    // スライダー
    drawSlider(g, bx - 5, by + 7 + lineHeight * gameIdle + lineHeight * (start + offset), slide, false);
    // メニューアイテムのテキスト
    setColorRgb(g, 255, 255, 255);
    drawCenteredText(g, StringTable.captions[142], bx, by + lineHeight * (start + offset), 1);
    // offset moves each caption down one line.
    offset++;
    drawCenteredText(g, StringTable.captions[143], bx, by + lineHeight * (start + offset), 1);
    offset++;
  }

  public static void drawDialog(Graphics g) {
    int X = 205;
    // The dialog is centred on (120,120); its width of 205 puts the left edge at 18.
    int Y = lineHeight * 6 + 16;
    int x = 120 - X / 2;
    int y = 120 - Y / 2;
    int bx = x + 10;
    int by = y + 20;
    drawPanel(g, x, y, X, Y, 0, false, 0, 0, 0, 0);
    setColorRgb(g, 255, 255, 255);
    drawCenteredText(g, StringTable.captions[150], bx, by, 1);
  }
  public static void clearState() {
    fillArray(cooldowns, 0);
  }
  /**
   * The parameters land in cooldowns in a different order than their names suggest: _tmer becomes
   * the motion kind, stt becomes x, _x becomes y, _y becomes the x step, wy becomes the y step and
   * dwy becomes the frame count. boardFlags restarts at 21 for the kind 1 reveal.
   */
  public static void setSprite(int stt, int _x, int _y, int wy, int dwy, int _tmer) {
    cooldowns[0] = _tmer;
    cooldowns[1] = stt;
    cooldowns[2] = _x;
    cooldowns[4] = _y;
    cooldowns[5] = wy;
    cooldowns[6] = dwy;
    boardFlags = 21;
  }
  public static boolean isFinished() {
    return cooldowns[7] != 0;
  }
  public static void updateSprite() {
    // Kind 0 means no sprite, so nothing moves and the countdown stops.
    if (cooldowns[0] != 0) {
      switch (cooldowns[0]) {
      case 1:
        // Kind 1 only shrinks the hidden band by 2 per frame; from 21 it reaches 0 after 11
        // frames.
        boardFlags = boardFlags - 2;
        if (boardFlags < 0)
          boardFlags = 0;
        break;
      case 2:
        // Kind 2 adds gravity to the y step, and the step is applied here and again below, so y
        // moves twice per frame.
        cooldowns[5]++;
        cooldowns[2] += cooldowns[5];
        if (cooldowns[2] >= 64 - 16) {
          cooldowns[2] = 64 - 16;
          // Landing at y 48 reverses the step and halves it; a step of 10 becomes -5.
          cooldowns[5] = -(cooldowns[5] / 2);
        }
        break;
      case 3:
        // Kind 3 slows the x step by 6 each frame down to 0, and pins x once it reaches 120.
        cooldowns[4] -= 6;
        if (cooldowns[4] < 0)
          cooldowns[4] = 0;
        if (cooldowns[1] >= 160 - 40) {
          cooldowns[1] = 160 - 40;
          cooldowns[4] = 0;
        }
        break;
      }
      cooldowns[1] += cooldowns[4];
      cooldowns[2] += cooldowns[5];
      // The finished flag and setDelay(10) happen only when the count hits exactly 0, so a
      // starting count of 0 or less never finishes.
      if (--cooldowns[6] == 0) {
        setDelay(10);
        cooldowns[7] = 1;
      }
    }
  }
  public static void addBonus() {
    // Banks the pending bonus into coins and refills it to bonusValues[4].
    coins += bonusPending;
    bonusPending = bonusValues[4];
  }
  public static void decayBonus() {
    // The pending bonus only drains, by 5 per call and never below 0, while the player can
    // continue, the game is paused or no enemies are active.
    if (canContinue || paused || activeEnemies == 0) {
      bonusPending -= 5;
      if (bonusPending < 0)
        bonusPending = 0;
    }
  }
  public static void drawSprite(Graphics g) {
    if (cooldowns[0] == 0)
      return;
    // Kind 1 draws a 128x21 strip whose visible height is 21 - boardFlags and whose top is 48 +
    // boardFlags/2, so it opens from its middle: boardFlags 21 shows nothing at y 58, and 0 shows
    // the full strip at y 48.
    if (cooldowns[0] != 1)
      drawAnchoredFrame(g, 3, actionIcons[cooldowns[0]], cooldowns[1], cooldowns[2], 4);
    else
      drawFrameRect(g, 3, actionIcons[cooldowns[0]], 56, 48 + boardFlags / 2, 128, 21 - boardFlags, 0, 0, 128, 21);
  }
  public static void drawScreen(Graphics g, int p) {
    int y = 48;
    // Screen 12 uses row style 2 on a grey backdrop; screen 14 uses style 3 with the backdrop when
    // funds is 20, and style 1 without it otherwise.
    if (p == 12) {
      // 画面
      fillRectColor(g, 0, 0x808080, 0, 0, 240, 205);
      // 中身
      drawRows(g, 2, y);
    } else if (p == 14) {
      if (funds == 20)
        fillRectColor(g, 0, 0x808080, 0, 0, 240, 205);
      // 中身
      if (funds == 20)
        drawRows(g, 3, y);
      else
        drawRows(g, 1, y);
    }
    // The result panel appears only once the sprite has finished, and the sprite is drawn on top
    // of it.
    if (isFinished())
      drawPanel(g, 1);
    drawSprite(g);
  }
  public static void drawRows(Graphics g, int p, int y) {
    // 中身
    int ixSize = getImageWidth(3, cellOffsets[p][0]);
    int iySize = getImageHeight(3, cellOffsets[p][0]);
    int dix = 240 - ixSize;
    int diy = iySize;
    int w = 0;
    int offset = 3;
    for (int i = 0; i < 3; i++) {
      // 横長のボックス
      setColorHex(g, cellColors[p][i]);
      // Row i starts i*(height+3) below the first and is one image width narrower; with a 40-wide
      // image the bars are 200, 160 and 120 wide. The frame is drawn at the right end of each bar.
      drawClippedRect(g, 0, y - 2 + w * diy + w * offset, dix - w * ixSize, diy);
      drawFrame(g, 3, cellOffsets[p][i], dix - w * ixSize, y - 2 + w * diy + w * offset);
      w++;
    }
  }

  public static void drawPanel(Graphics g, int p) {
    // パネル
    int line;
    int pY;
    int pHei;
    int pX;
    int py;
    if (p == 0) {
      line = 0;
      pY = 60;
      pHei = 135;
      pX = 120 - pHei / 2;
      int camera = cameraY;
      py = 64;
      int ox = 112;
      int oy = 116;
    } else {
      // The result list has five rows, plus a sixth for the flat bonus when funds is 20; the panel
      // height is rows*(lineHeight+2)-6 and its width of 230 puts the left edge at 5.
      line = 5;
      if (funds == 20)
        line++;
      pY = line * (lineHeight + 2) - 6;
      pHei = 230;
      pX = 120 - pHei / 2;
      int camera = cameraY;
      py = 86;
      int ox = bestScore + 8;
      int oy = panelOffset + 4;
    }
    if (p != 0) {
      int px = pX + pHei - 7;
      int ty = py + 10;
      int lx = px - 50;
      int dx = 18;
      int pad = (14 - lineHeight) / 2;
      int ly = ty - pad + 2;
      // パネルの背景
      drawFrame(g, pX, py + 2, pHei, pY, 4);
      // パネルの区切り線
      for (int i = 0; i < line - 1; i++)
        drawAnchoredFrame(g, 0, 36, px, ly + lineHeight * i, 2);
      // パネルのリザルト
      setColorRgb(g, 255, 255, 255);
      int offset = 0;
      String str;
      // Scene 12 counts squareIndex as it is; any other scene counts one more. The score shown is
      // that count times bonusValues[0].
      if (screenState == 12) {
        // The labels are joined into str and drawn as one block at the end, so each row's digits
        // must be drawn in the same order as its label is appended.
        str = messages[19];
        drawDigits(g, 26, px - dx, ty - pad, (stageIndex + 0) * bonusValues[0], 4);
        drawAnchoredFrame(g, 3, 27, lx, ly, 2);
        drawDigits(g, 26, lx - dx, ty - pad, stageIndex + 0, 2);
        offset++;
      } else {
        str = messages[19];
        drawDigits(g, 26, px - dx, ty - pad, (stageIndex + 1) * bonusValues[0], 4);
        drawAnchoredFrame(g, 3, 27, lx, ly, 2);
        drawDigits(g, 26, lx - dx, ty - pad, stageIndex + 1, 2);
        offset++;
      }
      str += messages[20];
      drawDigits(g, 26, px - dx, ty + lineHeight * offset - pad, funds * bonusValues[1], 2);
      drawAnchoredFrame(g, 3, 27, lx, ly + lineHeight * offset, 2);
      drawDigits(g, 26, lx - dx, ty + lineHeight * offset - pad, funds, 2);
      offset++;
      if (funds == 20) {
        str += messages[21];
        drawDigits(g, 26, px - dx, ty + lineHeight * offset - pad, bonusValues[3], 4);
        offset++;
      }
      str += messages[22];
      drawDigits(g, 26, px - dx, ty + lineHeight * offset - pad, dropTypes * bonusValues[2], 4);
      drawAnchoredFrame(g, 3, 27, lx, ly + lineHeight * offset, 2);
      drawDigits(g, 26, lx - dx, ty + lineHeight * offset - pad, dropTypes, 5);
      offset++;
      str += messages[23];
      drawDigits(g, 26, px - dx, ty + lineHeight * offset - pad, coins, 4);
      offset++;
      drawCenteredText(g, str, pX + 5, py + 5 + 2 + lineHeight * 0, 1);
      // ボム
      drawCenteredText(g, messages[24], pX + 5, ty + lineHeight * line + pad - 3, 1);
      drawDigits(g, 26, px - dx, ty + lineHeight * line - 3 + 2, totalScore, 5);
      drawAnchoredFrame(g, 0, 36, px, ty + lineHeight * line - 1 + 2, 2);
    } else {
      int shift = 10;
      drawFrame(g, pX, py, pHei, pY, 15);
      // Integer division drops the remainder: 250 drop types at chapter 30 give 75.
      int bonus = dropTypes * chapterIndex / 100;
      drawAnchoredFrame(g, 3, 26, 120, py + 5, 4);
      // The frame ids change with achievements[3] taken mod 10 or mod 8.
      drawAnchoredFrame(g, 0, 45 + 2 + achievements[3] % 10, 93 - shift, py + 20, 1);
      drawAnchoredFrame(g, 0, 39 + achievements[3] % 8, 93 - shift, py + 40 - 1, 1);
      drawAnchoredFrame(g, 0, 45 + 2 + achievements[3] % 10, 93 - shift, py + 71, 1);
      drawAnchoredFrame(g, 3, 25, 110 - shift, py + 24, 1);
      drawAnchoredFrame(g, 3, 25, 110 - shift, py + 44, 1);
      drawAnchoredFrame(g, 3, 24, 128 - shift, py + 21, 1);
      drawAnchoredFrame(g, 3, 24, 128 - shift, py + 40, 1);
      drawAnchoredFrame(g, 3, 23, 120, py + 60, 4);
      drawNumber(g, 26, 153 - shift, py + 21, dropTypes, 5);
      drawNumber(g, 26, 153 - shift, py + 40, funds, 2);
      drawNumber(g, 26, 153 - shift, py + 72, bonus, 5);
    }
    if ((frameCounter & 0x7) < 3) {
    }
  }
  public static void drawCard(Graphics g, int p) {
    int px = cardLayout[p][0];
    // The window height is the layout row count times lineHeight plus 10, minus the third column;
    // hei is actually the left x that centres the width on the screen.
    int py = cardLayout[p][1] * lineHeight + 10 - cardLayout[p][2];
    int hei = 120 - px / 2;
    int pY;
    if (cameraY < 20)
      pY = 90 + 5;
    else
      pY = 40 + 5;
    int ofs = 0;
    ofs += 14;
    drawPanel(g, hei, pY + 3, px, py, 1, false, 0, 0, 0, 0);
    int x = hei + 5;
    int y = pY + 2 + 5;
    String str = wrapText(StringTable.captions[159 + p], font, '\n', 200);
    // The returned line count places the icon just below the wrapped caption.
    int line = drawCenteredText(g, str, x, y, 1);
    // The icon is visible 3 of every 8 values of flashCounter, and only when lives is 25.
    if ((frameCounter & 0x7) < 3) {
      if (deathCount == 25)
        drawAnchoredFrame(g, 3, 8, 120 - 8, line * (lineHeight + 1) + pY + 3 + ofs, 4);
    }
  }

  public static int allocSlot(int k, int cY, int type, int ofs) {
    // When no slot is free, -1 is returned without playing any sound.
    int index = findFreeDrawSlot(193, 321);
    if (0 <= index) {
      if (type == 2)
        playSoundOnce(21);
      else if (type == 0)
        playSoundOnce(22);
      else if (type == 1)
        playSoundOnce(24);
      initDrawObject(index, 6, k, cY);
      cellData[index][2] = type;
      cellData[index][20] = cY + 8;
      // The pattern row of the source entry at ofs is copied into [24], which drawEntry and
      // updateEntry use to pick the animation.
      cellData[index][24] = cellData[ofs][2];
    } else return -1;
    return index;
  }

  public static void updateEntry(int[] p) {
    int tik = p[4];
    // tik is the age before this increment, so the first call sees 0.
    p[4]++;
    int timer;
    switch (p[2]) {
    case 0:
    case 1:
    case 2:
    case 5:
    case 6:
      // These types live for the frame count stored in their pattern row.
      timer = patternData[p[24]][1];
      break;
    case 3:
      if (tik == 0) {
        // The first frame picks a random horizontal direction and saves the start point; later
        // frames are computed from it.
        p[12] = (nextRandom(100)<50 ? -1 : 1);
        p[13] = p[18];
        p[14] = p[19];
      }
      timer = 5;
      p[18] = p[13] + p[12] * tik;
      // This gives a hop: for tik 0 to 5 the lift is 0, 4, 8, 10, 12, 12. The entry ends at tik 5,
      // the top of the arc.
      p[19] = p[14] - tik * (10 - tik) / 2;
      break;
    default:
      return;
    }
    // Setting p[1] to 0 frees the entry; unknown types return earlier and never expire this way.
    if (timer <= tik)
      p[1] = 0;
  }
  public static void drawEntry(Graphics g, int[] p) throws Throwable {
    int tik = p[4];
    int x = p[18];
    int y = p[19];
    int type = p[2];
    int dst = p[24];
    // Logical y is scaled to the 205-pixel play height, so 120 becomes 102.
    int ry = y * 205 / 240;
    switch (type) {
    case 0:
    case 1:
    case 2:
    case 5:
    case 6:
      // drawCell takes the frame counter third and x fourth.
      drawCell(g, dst, tik, x, ry);
      break;
    case 3:
      // Type 3 draws a 10x10 cell centred on the point, cycling through three columns with tik %
      // 3.
      drawFrameAt(g, 3, 4, (x - 10 / 2), (ry - 10 / 2), (tik % 3) * 10, 0, 10, 10, 1);
      break;
    default:
      break;
    }
  }

  static void drawCell(Graphics g, int segment, int x, int action, int y)throws Throwable {
    int xn = patternData[segment][4], yn = patternData[segment][5];
    int xs = patternData[segment][6], ys = patternData[segment][7];
    // The sheet cell comes from the counter: with 4 columns per row, counter 6 is column 2 of row
    // 1.
    int cly = x % patternData[segment][3], cry = x / patternData[segment][3];
    // Nothing is drawn on the frame whose counter equals the pattern length.
    if (x != patternData[segment][1])
      drawFrameAt(g, 5, patternData[segment][0], action - (xn >> 1) + xs, y - (yn >> 1) + ys, cly * xn, cry * yn, xn, yn, 1);
  }
  static void clearSmoke() {
    for (int i = 0; i < 18; i++) {
      fillArray(gridFlags[i], 0);
    }
  }
  static void spawnParticle(int x, int y, int type, int idle) {
    for (int i = 0; i < 18; i++) {
      // Only the first free slot is used; when all 18 are busy the particle is dropped.
      if (gridFlags[i][0] == 0) {
        fillArray(gridFlags[i], 0);
        gridFlags[i][0] = 1; // 有効
        gridFlags[i][1] = x + particleDirs[type][0]; // x
        gridFlags[i][2] = y + particleDirs[type][1]; // y
        gridFlags[i][3] = particleDirs[type][0]; // wx
        gridFlags[i][4] = particleDirs[type][1]; // wy
        // An odd idle value shifts the start 6 along the axis chosen by columns 2 and 3; idle 0
        // shifts it along the swapped axis. Each of these four lines also subtracts rand(4), so
        // each axis gets two random pulls. For an up particle, idle 1 moves x by 6 and idle 0
        // moves y by 6.
        gridFlags[i][1] += particleDirs[type][2] * 6 * (idle & 1) - nextRandom(4);
        gridFlags[i][2] += particleDirs[type][3] * 6 * (idle & 1) - nextRandom(4);
        gridFlags[i][1] += particleDirs[type][3] * 6 * (1 - idle) - nextRandom(4);
        gridFlags[i][2] += particleDirs[type][2] * 6 * (1 - idle) - nextRandom(4);
        break;
      }
    }
  }
  static void updateSmoke() {
    for (int i = 0; i < 18; i++) {
      if (gridFlags[i][0] == 1) {
        gridFlags[i][1] += gridFlags[i][3];
        gridFlags[i][2] += gridFlags[i][4];
        gridFlags[i][5]++;
        // A particle is freed after 6 updates.
        if (gridFlags[i][5] >= 6)
          gridFlags[i][0] = 0;
      }
    }
  }
  static void drawHud(Graphics g)throws Throwable {
  }

  public static void reset() {
    // Both step machines go back to step 0, so the next run starts from the beginning.
    clearEffects();
    clearParticles();
    moveX = 0;
    introStep = 0;
    pathIndex = 0;
    cookingCount = 0;
    effectsActive = false;

  }
  public static void clearEffects() {
    for (int i = 0; i < 4; i++)
      fillArray(cardSlots[i], 0);
  }
  public static void spawnEffect(int cx, int cy, int vx, int vy, int ax, int ay, int mode) {
    for (int i = 0; i < 4; i++) {
      if (cardSlots[i][0] == 0) {
        fillArray(cardSlots[i], 0);
        cardSlots[i][0] = 1; // 有効フラグ
        cardSlots[i][1] = cx; // x座標
        cardSlots[i][2] = cy; // y座標
        cardSlots[i][3] = vx; // x速度
        cardSlots[i][4] = vy; // y速度
        cardSlots[i][5] = ax; // x座標加速度
        cardSlots[i][6] = ay; // y座標加速度

        cardSlots[i][7] = 80; // 角度
        cardSlots[i][8] = 0; // 半径
        // 控え
        cardSlots[i][9] = 0;
        cardSlots[i][10] = mode;
        // Mode 1 starts at scale 0 so that intro step 2 can grow it; other modes start at full
        // scale.
        cardSlots[i][11] = mode == 1 ? 0 : 100; // スケール
        cardSlots[i][12] = 0;
        break;
      }
    }
  }
  public static void spawnOrbit(int an, int m) {
    for (int i = 0; i < 4; i++) {
      // 開始点を設定していく
      if (cardSlots[i][0] == 0) {
        fillArray(cardSlots[i], 0);
        cardSlots[i][0] = 1; // 有効フラグ
        cardSlots[i][7] = an; // 角度
        cardSlots[i][8] = m; // 半径
        cardSlots[i][11] = 100; // スケール
        // The sin and cos results are scaled by 4096, and the point is placed at radius m around
        // (120,110).
        cardSlots[i][1] = 120 + (m * cos(an)) / 4096; // X座標
        cardSlots[i][2] = 110 + (m * sin(an)) / 4096; // Y座標
        break;
      }
    }
  }
  public static void updateEffects() {
    for (int i = 0; i < 4; i++) {
      if (cardSlots[i][0] == 1) {
        cardSlots[i][3] += cardSlots[i][5];
        cardSlots[i][4] += cardSlots[i][6];
        if (buyIndex != 0) {
          // In the outro, velocity is in 1/800 pixel units; in the intro it is whole pixels.
          cardSlots[i][1] += cardSlots[i][3] / 800;
          cardSlots[i][2] += cardSlots[i][4] / 800;
        } else {
          cardSlots[i][1] += cardSlots[i][3];
          cardSlots[i][2] += cardSlots[i][4];
        }
      }
    }
    if (buyIndex == 0)
      updateIntro();
    else
      updateOutro();
  }
  public static void updateIntro() {
    if (moveX == 0) {
      pathIndex++;
      // cookingCount climbs one step every two frames and reaches 5 at pathIndex 10, which ends
      // the step.
      cookingCount = pathIndex / 2 % 6;
      if (cookingCount >= 5) {
        cookingCount = 5;
        pathIndex = 0;
        moveX++;
      }
    } else if (moveX == 1) {
      spawnEffect(120, 110, 0, 0, 0, 0, 1);
      moveX++;
    } else if (moveX == 2) {
      updateEffectPhase(moveX);
    } else if (moveX == 3) {
      // 待機
      pathIndex++;
      if (pathIndex >= 4) {
        pathIndex = 0;
        moveX++;
      }
    } else if (moveX == 4) {
      pathIndex++;
      updateEffectPhase(moveX);
      // Sparks spawn every frame for 60 frames; then a single effect takes over with an upward
      // pull of -1 per frame.
      if (pathIndex >= 60) {
        pathIndex = 0;
        clearEffects();
        spawnEffect(120, 110, 0, 0, 0, -1, 0);
        moveX++;
      }
    }else if (moveX == 5) {
      // In step 5 the y step grows by -1 each frame, so y = 110 - n(n+1)/2. That passes -100 after
      // 20 frames, which frees the slot and moves to step 6.
      cardSlots[0][12]++;
      updateEffectPhase(moveX);
    } else if (moveX == 6) {
      startFade(2, 0xffffff);
      moveX++;
    } else if (moveX == 7) {
      // The fade back in waits until the fade out is done.
      if (!isFadeFinished())
        return;
      startFade(1, 0xffffff);
      moveX++;
    } else if (moveX == 8) {
      reset();
      setState(returnState);
    }
  }
  public static void updateEffectPhase(int phase) {
    int pattern = itemPrices[buyIndex][9];
    int particle = itemPrices[buyIndex][10];
    for (int i = 0; i < 4; i++) {
      if (cardSlots[i][0] == 1) {
        switch (phase) {
        case 2:
          // The scale grows by 20 per frame from 0, so it equals 100 exactly on the fifth frame.
          cardSlots[i][11] += 20; // スケール増加
          if (cardSlots[i][11] == 100)
            moveX++;
          break;
        case 4:
          addParticle(1, cardSlots[i][1] + nextRandom(9) - 13, cardSlots[i][2] + nextRandom(30) - 20, nextRandom(7) + 1, (nextRandom(12) + 3) * -1, 0, nextRandom(3) + 1, 15);
          addParticle(1, cardSlots[i][1] + nextRandom(9) - 13, cardSlots[i][2] + nextRandom(30) - 20, (nextRandom(8) + 1) * -1, (nextRandom(12) + 3) * -1, 0,
              nextRandom(3) + 1, 15);
          break;
        case 5:
          if (cardSlots[i][2] <= -100) {
            cardSlots[i][0] = 0;
            moveX++;
          }
          break;
        }
      }
    }
  }
  public static void updateOutro() {
    if (introStep == 0) {
      pathIndex++;
      cookingCount = pathIndex / 2 % 6;
      if (cookingCount >= 5) {
        cookingCount = 5;
        pathIndex = 0;
        introStep++;
      }
    } else if (introStep == 1) {
      // エフェクト
      effectsActive = true;
      spawnOrbit(512, 120);
      spawnOrbit(1536, 120);
      spawnOrbit(2560, 120);
      spawnOrbit(3584, 120);
      introStep++;
    } else if (introStep == 2) {
      for (int i = 0; i < 4; i++) {
        // Each frame every slot turns by 512 and its radius shrinks by 5; a radius of 120 reaches
        // 0 after 24 frames. Slot 0 is the only one checked.
        cardSlots[i][7] -= 512; // 角度
        cardSlots[i][8] -= 5; // 半径
        cardSlots[i][1] = 120 + (cardSlots[i][8] * cos(cardSlots[i][7])) / 4096; // X座標
        cardSlots[i][2] = 110 + (cardSlots[i][8] * sin(cardSlots[i][7])) / 4096; // Y座標
      }
      if (cardSlots[0][8] == 0) {
        clearEffects();
        effectsActive = false;
        spawnEffect(120, 110, 0, 0, 0, 0, 0);
        introStep++;
      }
    } else if (introStep == 3) {
      // 待機
      pathIndex++;
      if (pathIndex >= 10) {
        pathIndex = 0;
        introStep++;
      }
    } else if (introStep == 4) {
      pathIndex++;
      // Bursts of 2 or 3 quadrants fire every third frame (pathIndex 1, 4, ..., 49), 17 bursts in
      // the 50-frame step.
      if (pathIndex % 3 == 1) {
        int total = 2 + nextRandom(2);
        for (int i = 0; i < total; i++) {
          spawnCornerEffect(nextRandom(4));
        }
        playSoundOnce(23);
      }
      // 待機
      if (pathIndex >= 50) {
        pathIndex = 0;
        introStep++;
      }
    } else if (introStep == 5) {
      startFade(2, 0xffffff);
      introStep++;
    } else if (introStep == 6) {
      if (!isFadeFinished())
        return;
      startFade(1, 0xffffff);
      introStep++;
    } else if (introStep == 7) {
      reset();
      setState(returnState);
    }
  }

/*
 * Runs the front-end screens (main menu, level select, continue prompt, options, records and help)
 * and a small particle system, all through static state shared with BaseScreen. Each screen has an
 * open method that sets screenMode, clears keys and usually starts a fade, an update method that
 * mostly waits for the fade before acting, and a draw method. Screens move on in two steps: a key
 * press sets a phase and starts a fade out, and a later update opens the next screen. Settings,
 * records and level progress are kept in saveData by fixed index, and writeSaveData persists them.
 */

  /**
   * Places a type 3 particle at one cell of a two-by-two grid with cells 110 apart horizontally
   * and 103 apart vertically. Corner 3 lands at (randomOffset(110)+110, randomOffset(90)+73). Any
   * other value spawns nothing.
   */
  public static void spawnCornerEffect(int corner) {
    switch (corner) {
      case 0:
        addParticle(3, randomOffset(110), randomOffset(90) - 30, 0, 0, 0, 0, 0);
        break;
      case 1:
        addParticle(3, randomOffset(110) + 110, randomOffset(90) - 30, 0, 0, 0, 0, 0);
        break;
      case 2:
        addParticle(3, randomOffset(110), randomOffset(90) + 103 - 30, 0, 0, 0, 0, 0);
        break;
      case 3:
        addParticle(3, randomOffset(110) + 110, randomOffset(90) + 103 - 30, 0, 0, 0, 0, 0);
        break;
      default:
        break;
    }
  }

  /**
   * Paints the background, then draws the actors from index 3 down to 0, so actor 0 ends up on
   * top.
   */
  public static void drawStage(Graphics graphics) throws Throwable {
    int spriteWidth = 40;
    int spriteHeight = 47;
    // The colour scales with fadeLevel. For stageType 1 at fadeLevel 2 the red is 102 and the
    // green is 84.
    if (buyIndex == 0) {
      fillRectColor(graphics, 0, (cookingCount * 48 << 16) + (cookingCount * 26 << 8) + (cookingCount * 3 << 8), 0, 0, 240, 206);
    } else {
      fillRectColor(graphics, 0, (cookingCount * 51 << 16) + (cookingCount * 42 << 8), 0, 0, 240, 206);
    }
    for (int actor = 3; actor >= 0; actor--) {
      if (cardSlots[actor][0] == 1) {
        if (effectsActive) {}
        int size = cardSlots[actor][11];
        // The frame alternates every two counts of slot 12: counts 4-5 give base+0 and counts 6-7
        // give base+1, because (12/2)%2 is computed first.
        drawScaledFrame(graphics, 1, itemPrices[buyIndex][0] + cardSlots[actor][12] / 2 % 2, cardSlots[actor][1], cardSlots[actor][2], 0, 0,
            spriteWidth, spriteHeight, size, size, 20);
        if (effectsActive) {}
      }
    }
  }

  public static void clearParticles() {
    for (int i = 0; i < 50; i++) {
      fillArray(particles[i], 0);
    }
  }

  // Puts a particle into the first free slot; slots of type 0 are free.
  public static void addParticle(int type, int x, int y, int velocityX, int velocityY, int accelX, int accelY, int lifetime) {
    // When all 50 slots are taken, the particle is dropped without notice.
    int slot = 0;
    while (slot < 50) {
      if (particles[slot][0] != 0) {
        slot++;
        continue;
      }
      // Only type 2 particles that land in slots 0, 10, 20, 30 or 40 play the sound, so a burst
      // does not play it once per particle.
      if (type == 2 && slot % 10 == 0) {
        playSoundOnce(21);
      }
      particles[slot][0] = type;
      particles[slot][1] = x;
      particles[slot][2] = y;
      particles[slot][3] = velocityX;
      particles[slot][4] = velocityY;
      particles[slot][5] = accelX;
      particles[slot][6] = accelY;
      particles[slot][7] = lifetime;
      // Clears the frame count that drawParticles uses to end one-shot animations.
      particles[slot][8] = 0;
      break;
    }
  }

  /**
   * Steps every live particle, updating velocity before position. A particle with vy 0 and ay 2
   * moves 2 on the first tick and 4 on the second.
   */
  public static void updateParticles() {
    for (int i = 0; i < 50; i++) {
      if (particles[i][0] != 0) {
        particles[i][3] += particles[i][5];
        particles[i][4] += particles[i][6];
        particles[i][1] += particles[i][3];
        particles[i][2] += particles[i][4];
        // Type 1 particles count down their lifetime. At zero or below they become a type 2
        // particle at the same spot, so a lifetime of 0 expires after one tick.
        if (particles[i][0] == 1) {
          particles[i][7]--;
          if (particles[i][7] <= 0) {
            particles[i][0] = 0;
            addParticle(2, particles[i][1], particles[i][2], 0, 0, 0, 0, 0);
          }
        }
      }
    }
  }

  /**
   * Type 1 loops forever along one sheet row and is removed only in updateParticles. Types 2 and 3
   * play once: slot 8 counts draws, and the slot is freed once the count reaches the frame count,
   * so removal depends on this method being called.
   */
  public static void drawParticles(Graphics graphics) throws Throwable {
    for (int i = 0; i < 50; i++) {
      int type = particles[i][0];
      int frameWidth = particleTypes[type][3];
      int frameHeight = particleTypes[type][4];
      if (type == 1) {
        drawFrameAt(graphics, 5, particleTypes[type][0], particles[i][1], particles[i][2],
            frameCounter % particleTypes[type][1] * frameWidth, 0, frameWidth, frameHeight, 1);
      } else if (type == 2 || type == 3) {
        particles[i][8]++;
        // The frame comes from the global frameCounter, not from the particle's own age. For type
        // 3 with frameCounter 13, 13%8 is 5, which gives column 1 and row 1, or source (32, 60).
        int column = frameCounter % particleTypes[type][1] % particleTypes[type][2];
        int row = frameCounter % particleTypes[type][1] / particleTypes[type][2];
        drawFrameAt(graphics, 5, particleTypes[type][0], particles[i][1], particles[i][2],
            column * frameWidth, row * frameHeight, frameWidth, frameHeight, 1);
        if (particles[i][8] >= particleTypes[type][1]) {
          particles[i][0] = 0;
        }
      }
    }
  }

  /**
   * Each listed state, and state 3 with variant 1, goes straight back to state 0, and so does
   * state 11. State 9 first moves to 10 when there is no saved game to resume, then picks state 0
   * if lifeBalance is not negative, otherwise 9 or 8 depending on alternateMode. Every other state
   * is left unchanged.
   */
  public static void suspendGame() {
    if (screenState != 10 && screenState != 15 && screenState != 17 && screenState != 16 && screenState != 21 && screenState != 22
        && screenState != 18 && (screenState != 3 || adTimer != 1)) {
      if (screenState == 11) {
        setGameState(0, 0);
      } else if (screenState == 9) {
        if (!busyFlag) {
          setGameState(10, 0);
        }
        if (screenState == 13 && dialogIndex2 < 16) {
          return;
        }
        if (0 <= lifeBalance) {
          setGameState(0, 0);
        } else if (!alternateMode) {
          setGameState(9, 1);
        } else {
          setGameState(8, 1);
        }
      }
    } else {
      setGameState(0, 0);
    }
  }

  /**
   * With checkContent, a background thread loads resources while the menu stays in phase 0.
   * Without it, the menu simply fades in.
   */
  static void openMainMenu(boolean checkContent) {
    initMainMenu(checkContent);
    if (checkContent) {
      menuCursor = 0;
      // The check runs in the background; the menu waits for checkDone.
      new Thread(new Runnable() {
        {
          // Runs in the instance initializer, on the calling thread before start(), so
          // updateMainMenu can never see a true value left over from an earlier check.
          GameScreen.checkDone = false;
        }

        public void run() {
          GameScreen.checkPassed = GameScreen.loadBank(4, 2);
          GameScreen.checkDone = true;
        }
      }).start();
      Object pending = null;
    } else {
      startFade(1, 0);
    }
  }

  static void initMainMenu(boolean checkContent) {
    // Phase 0 waits for the background check; phase 1 takes menu keys.
    menuPhase = checkContent ? 0 : 1;
    screenId = 3;
    screenState = 0;
    resetDelay();
    resetScreen();
  }

  /**
   * Phase 0 polls the check: on success it validates the data version and fades in, and on failure
   * it stops the fade and shows a message. Phase 2 follows the dialog raised in
   * handleMainMenuKeys, and a confirmation sets runtimeState[24]. Phase 3 runs after the fade out
   * and opens the chosen screen.
   */
  static void updateMainMenu() {
    if (!isFadeFinished()) {
      return;
    }
    switch (menuPhase) {
      case 0:
        if (checkDone) {
          if (checkPassed) {
            checkDataVersion();
            menuPhase = 1;
            resetDelay();
            updateScreenTasks();
            startFade(1, 0);
            break;
          }
          stopFade();
          showDialog("xxx \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u044c xxx \u043d\u043e\u0433\u0438 \u0420\u0418",
              -1);
        }
        break;
      case 1:
        handleMainMenuKeys();
        break;
      case 2:
        if (isDialogFirstOption()) {
          achievements[24] = 1;
        }
        menuPhase = 1;
        resetDelay();
        break;
      case 3:
        selectMainMenuItem();
        break;
      default:
        break;
    }
  }

  static void handleMainMenuKeys() {
    if (isJustPressed(65536)) {
      // When a saved game exists (saveData[2] is 1), the first item opens the continue prompt
      // instead of fading out.
      if (menuCursor == 0 && saveData[2] == 1) {
        playSoundOnce(25);
        openContinuePrompt();
      } else {
        playSoundOnce(25);
        menuPhase = 3;
        startFade(2, 0);
        resetDelay();
      }
    } else if (isJustPressed(4096)) {
      playSoundOnce(28);
      // The cursor clamps at 0 and 3 rather than wrapping, unlike on the level select.
      menuCursor--;
      if (menuCursor < 0) {
        menuCursor = 0;
      }
    } else if (isJustPressed(32768)) {
      playSoundOnce(28);
      menuCursor++;
      if (menuCursor > 3) {
        menuCursor = 3;
      }
    } else if (isJustPressed(131072)) {
      menuPhase = 2;
      showDialog(StringTable.captions[183], 3);
    }
  }

  static void selectMainMenuItem() {
    if (menuCursor == 0) {
      openLevelSelect();
    } else if (menuCursor == 1) {
      openHelp();
    } else if (menuCursor == 2) {
      openOptions(3);
    } else if (menuCursor == 3) {
      openRecords();
    }
  }

  /**
   * Before the check finishes (phase 0), only a solid fill is drawn.
   */
  static void drawMainMenu(Graphics graphics) {
    if (0 != menuPhase) {
      // With charWidth 10 the menu is 100 wide; each extra pixel of charWidth adds 4.
      int menuWidth = 100 + (FontHolder.charWidth - 10) * 4;
      int panelHeight = 69;
      int menuX = (240 - menuWidth) / 2;
      int menuY = 210 - FontHolder.lineHeight * 3 - 13 - 0;
      drawFrameBars(graphics);
      // Three of the four items are shown; the list scrolls at either end.
      if (menuCursor == 3) {
        menuScroll = 1;
      } else if (menuCursor == 0) {
        menuScroll = 0;
      }
      drawSlider(graphics, menuX + 12, menuY + 13 + FontHolder.lineHeight * (menuCursor - menuScroll), menuWidth - 25, true);
      for (int row = 0; row < 3; row++) {
        drawShadowText(graphics, StringTable.captions[soundIds[menuScroll + row]], 120,
            menuY + FontHolder.lineHeight / 2 + FontHolder.lineHeight * row, 4, 2235934);
      }
      return;
    }
    setColorHex(graphics, screenId == 3 ? 16777215 : 0);
    drawClippedRect(graphics, 0, 0, 240, 240);
  }

  static void drawFrameBars(Graphics graphics) {
    drawAnchoredFrame(graphics, 4, 0, 120, 0, 4);
    drawAnchoredFrame(graphics, 4, 1, 120, 210, 4);
  }

  /**
   * On a version mismatch the records are cleared and the new version is stored. The notice is
   * skipped when the stored version is 0, so a first run is silent.
   */
  static void checkDataVersion() {
    if (achievements[6] != saveData[27]) {
      if (saveData[27] != 0) {
        startDialog(StringTable.captions[176], 2, 1);
      }
      saveData[27] = achievements[6];
      resetRecords();
    }
  }

  static void openLevelSelect() {
    selectedLevel = 0;
    screenId = 5;
    levelSelectPhase = 0;
    for (int i = 0; i < 4; i++) {
      // Wraps the four descriptions once, at 210 pixels, so drawing does not re-wrap them every
      // frame.
      levelDescriptions[i] = wrapText(new String(StringTable.captions[155 + i]), FontHolder.font, '\n', 210);
    }
    resetTimers();
    resetDelay();
    drawBackgroundGradient();
    resetScreen();
    startFade(1, 0);
  }

  /**
   * Phase 1 runs the queued loads, phase 2 loads the level's resources after the fade out and
   * starts the level, and phase 3 returns to the main menu.
   */
  static void updateLevelSelect() {
    if (!isFadeFinished()) {
      return;
    }
    switch (levelSelectPhase) {
      case 0:
        handleLevelSelectKeys();
        break;
      case 1:
        updateLoading();
        if (isLoadingDone()) {
          startFade(2, 0);
          levelSelectPhase = 2;
        }
        break;
      case 2:
        try {
          loadBank(4, 6 + selectedLevel);
          loadBank(3, 5);
          enterStage(selectedLevel);
          break;
        } catch (Throwable error) {
          stopFade();
          showDialog("xxx \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u044c xxx \u043d\u043e\u0433\u0438 \u0420\u0418",
              -1);
          break;
        }
      case 3:
        openMainMenu(false);
        break;
      default:
        break;
    }
  }

  static void handleLevelSelectKeys() {
    if (isJustPressed(131072)) {
      levelSelectPhase = 3;
      playSoundOnce(26);
      startFade(2, 0);
      resetDelay();
    } else if (isJustPressed(65536)) {
      levelSelectPhase = 1;
      clearLoadQueue();
      queueLoad(0, 3, false);
      queueLoad(1, 10, false);
      queueLoad(2, 11, false);
      resetDelay();
      // Shifts the loading display by level: level 0 gives -40 and level 3 gives 8.
      setLoadingOffset(-40 + 16 * selectedLevel);
    } else if (isJustPressed(4096)) {
      playSoundOnce(28);
      // Adding 4 keeps the left operand non-negative, so level 0 wraps to 3 instead of -1.
      selectedLevel = (4 + selectedLevel - 1) % 4;
    } else if (isJustPressed(32768)) {
      playSoundOnce(28);
      selectedLevel = (4 + selectedLevel + 1) % 4;
    }
  }

  static void drawLevelSelect(Graphics graphics) {
    int panelWidth = FontHolder.charWidth * 8 + 40;
    int panelHeight = 97 + (FontHolder.lineHeight - 16) * 4;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 40;
    drawImage(graphics, backBuffer, 0, 0);
    drawPanel(graphics, panelX, panelY - 15, panelWidth, panelHeight, 1, true, panelX + 10, panelY + 14, 9, 4);
    drawAnchoredFrame(graphics, 0, 66, 120, panelY - 8, 4);
    drawCenterLabel(graphics, panelX + 8, panelY + 5 + 7 + FontHolder.lineHeight * selectedLevel);
    for (int level = 0; level < 4; level++) {
      // Status 0 draws in white and any other status in cyan. Status 2 also adds a sprite that
      // cycles through 8 frames driven by runtimeState[3].
      int color = saveData[22 + level] == 0 ? 16777215 : 65535;
      drawShadowText(graphics, StringTable.captions[151 + level], panelX + 5 + 32 - 6, panelY + 10 + FontHolder.lineHeight * level, 1, color);
      if (saveData[22 + level] == 2) {
        drawAnchoredFrame(graphics, 0, 39 + achievements[3] % 8, panelX + 5 + 14, panelY + 10 + FontHolder.lineHeight * level + 1, 1);
      }
    }
    int infoWidth = 220;
    int infoHeight = 48 + (FontHolder.lineHeight - 16) * 2 + FontHolder.lineHeight;
    int infoX = 120 - infoWidth / 2;
    int infoY = 130 + (FontHolder.lineHeight - 16) * 4;
    // The info panel is drawn only if it fits on screen. With lineHeight 16 it ends at 199 and is
    // shown; with lineHeight 24 it would end at 255 and is skipped.
    if (infoY + 5 + infoHeight < 240) {
      drawPanel(graphics, infoX, infoY + 5, infoWidth, infoHeight, 2, false, 0, 0, 0, 0);
      drawTextColored(graphics, levelDescriptions[selectedLevel], infoX + 5, infoY + 5 + 2, 1);
    }
    drawSoftKeys(graphics);
  }

  static void openContinuePrompt() {
    continueChoice = 0;
    screenId = 4;
    resetDelay();
    updateScreenTasks();
  }

  /**
   * Back returns to the menu without a new check. Confirm either resumes the saved game (choice 0)
   * or deletes it and opens level select (choice 1); a load failure shows a message. 36864
   * combines the masks 4096 and 32768, so either of those keys toggles the choice.
   */
  static void handleContinuePromptKeys() {
    if (isJustPressed(131072)) {
      playSoundOnce(26);
      initMainMenu(false);
    } else if (isJustPressed(65536)) {
      playSoundOnce(25);
      try {
        if (continueChoice == 0) {
          returnState = 9;
          loadBank(3, 5);
          busyFlag = true;
          restoreGame();
          showStageScreen();
        } else {
          busyFlag = false;
          resetSaveData();
          openLevelSelect();
        }
      } catch (Throwable error) {
        showDialog("xxx \u043f\u0440\u043e\u0432\u043e\u0434\u0438\u0442\u044c xxx \u043d\u043e\u0433\u0438 \u0420\u0418",
            -1);
      }
    } else if (isJustPressed(36864)) {
      playSoundOnce(28);
      continueChoice = 1 - continueChoice;
    }
  }

  static void drawContinuePrompt(Graphics graphics) {
    int firstRow = 0;
    int panelWidth = FontHolder.charWidth * 4 + 32;
    int panelHeight = 3 * FontHolder.lineHeight + 5;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 150;
    drawFrameBars(graphics);
    drawPanel(graphics, panelX, panelY - 3, panelWidth, panelHeight, 0, true, panelX + 10, panelY + 14, 9, 2);
    drawCenterLabel(graphics, panelX + 8, panelY + 5 + 7 + FontHolder.lineHeight * continueChoice);
    for (int row = 0; row < 2; row++) {
      drawCenteredText(graphics, StringTable.captions[193 + row], panelX + 21, panelY + 9 + FontHolder.lineHeight * (firstRow + row), 1);
    }
  }

  /**
   * Caller 3 (the main menu) redraws the background and fades in. Any other caller, such as 10,
   * shows the screen immediately.
   */
  static void openOptions(int caller) {
    optionCursor = 0;
    screenId = 7;
    GameScreen.optionsCaller = caller;
    optionsPhase = 0;
    resetDelay();
    for (int i = 0; i < 3; i++) {
      optionDescriptions[i] = wrapText(new String(StringTable.captions[169 + i]), FontHolder.font, '\n', 220);
    }
    if (caller == 3) {
      resetScreen();
      drawBackgroundGradient();
      startFade(1, 0);
    }
  }

  static void updateOptions() {
    if (!isFadeFinished()) {
      return;
    }
    if (optionsPhase == 0) {
      handleOptionsKeys();
    } else if (optionsCaller == 3) {
      openMainMenu(false);
    }
  }

  static void handleOptionsKeys() {
    int optionCount = 3;
    if (isJustPressed(131072)) {
      playSoundOnce(26);
      // From caller 10 the game screen and returnState come back at once, with no fade. Otherwise
      // phase 1 waits for the fade out, and then updateOptions reopens the main menu.
      if (optionsCaller == 10) {
        screenId = 10;
        screenState = savedScreenState;
      } else {
        optionsPhase = 1;
        startFade(2, 0);
      }
      resetDelay();
    } else if (isJustPressed(24576)) {
      if (optionCursor == 0) {
        changeOption(true);
      } else if (optionCursor == 1) {
        saveData[4] = 1 - saveData[4];
        applySetting(4);
        saveRecords();
      } else {
        DeviceControl.enabled = !DeviceControl.enabled;
        if (DeviceControl.enabled) {
          DeviceControl.flashBacklight((byte) 0, (byte) -1, -1);
        }
      }
      playSoundOnce(25);
    } else if (isJustPressed(4096)) {
      playSoundOnce(28);
      // The same wrap-around trick as on the level select, over three rows.
      optionCursor = (optionCount + optionCursor - 1) % optionCount;
    } else if (isJustPressed(32768)) {
      playSoundOnce(28);
      optionCursor = (optionCount + optionCursor + 1) % optionCount;
    }
  }

  static void drawOptions(Graphics graphics) {
    int panelWidth = 200;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 70;
    int valueX = 155;
    int rowCount = 3;
    int panelHeight = 25 + FontHolder.lineHeight * rowCount + 16;
    drawImage(graphics, backBuffer, 0, 0);
    if (optionsCaller == 10) {
      fillRectColor(graphics, 0, 4210752, 0, 0, 240, 240);
    }
    drawPanel(graphics, panelX, panelY - 25, panelWidth, panelHeight, 1, true, panelX + 10, panelY + 4, 9, rowCount);
    drawAnchoredFrame(graphics, 0, 62, 120, 55, 4);
    setColorHex(graphics, 16777215);
    drawCenterLabel(graphics, panelX + 8, panelY + 2 + FontHolder.lineHeight * optionCursor);
    setColorRgb(graphics, 255, 255, 255);
    for (int row = 0; row < rowCount; row++) {
      drawCenteredText(graphics, StringTable.captions[166 + row], panelX + 21, panelY - 1 + FontHolder.lineHeight * row, 1);
      drawCenteredText(graphics, getOptionValueText(row), panelX + valueX, panelY - 1 + FontHolder.lineHeight * row, 4);
    }
    // Arrows on both sides of the selected value; the right one is mirrored.
    int arrowOffset = (FontHolder.font.stringWidth(getOptionValueText(optionCursor)) * 1 / 1 >> 1) + 5 + achievements[2];
    drawAnchoredFrame(graphics, 0, 59, panelX + valueX - arrowOffset - 2, panelY + 2 + FontHolder.lineHeight * optionCursor, 4);
    setDrawMode(1);
    drawAnchoredFrame(graphics, 0, 59, panelX + valueX + arrowOffset, panelY + 2 + FontHolder.lineHeight * optionCursor, 4);
    // Clears the flip so later sprites are not drawn mirrored.
    setDrawMode(0);
    int infoWidth = 208;
    int infoHeight = FontHolder.lineHeight * 2 + 16;
    int infoX = 120 - infoWidth / 2;
    int infoY = 175;
    drawPanel(graphics, infoX, infoY + 5, infoWidth, infoHeight, 2, false, 0, 0, 0, 0);
    drawTextColored(graphics, optionDescriptions[optionCursor], infoX + 5, infoY + 8, 1);
  }

  /**
   * Volume 0 and the off state of the second option share labels[11]; a volume from 1 up is shown
   * as its number. An unknown option gives an empty string.
   */
  static String getOptionValueText(int option) {
    String text = new String();
    switch (option) {
      case 0:
        if (saveData[3] == 0) {
          text = StringTable.labels[11];
          break;
        }
        text = new StringBuffer().append(saveData[3]).append("").toString();
        break;
      case 1:
        text = saveData[4] == 1 ? StringTable.labels[12] : StringTable.labels[11];
        break;
      case 2:
        text = DeviceControl.enabled ? StringTable.labels[13] : StringTable.labels[29];
        break;
      default:
        break;
    }
    return text;
  }

  static void drawBackgroundGradient() {
    drawGradient(screenGraphics2, 0, 0, 240, 240, 141, 141, 141, 113, 73, 59, 1);
  }

  static void openRecords() {
    recordsMode = 1;
    recordsPage = 1;
    initRecordsScreen();
    resetScreen();
  }

  static void initRecordsScreen() {
    screenId = 8;
    recordsPhase = 0;
    resetDelay();
    drawBackgroundGradient();
    startFade(1, 0);
  }

  /**
   * Unlike the other screens, this one does not wait for the fade before handling keys. Phases 1
   * and 2 both fall back to phase 0.
   */
  static void updateRecords() {
    switch (recordsPhase) {
      case 0:
        handleRecordsKeys();
        break;
      case 1:
        recordsPhase = 0;
        resetDelay();
        break;
      case 2:
        recordsPhase = 0;
        resetDelay();
        break;
      default:
        break;
    }
  }

  static void handleRecordsKeys() {
    if (isJustPressed(131072)) {
      playSoundOnce(26);
      openMainMenu(false);
    } else if (isJustPressed(262144)) {
      // The right soft key switches between the two columns it names.
      playSoundOnce(28);
      recordsMode = 1 - recordsMode;
      updateScreenTasks();
    }
  }

  /**
   * Rows are 16+lineHeight apart. Mode 0 shows saveData[18+level] plus a second column from
   * saveData[14+level]; mode 1 shows saveData[28+level] only.
   */
  static void drawRecords(Graphics graphics) {
    int panelWidth = FontHolder.charWidth * 9 + 32;
    int panelHeight = 145 + (FontHolder.lineHeight - 16) * 4;
    int panelX = (240 - panelWidth) / 2;
    int panelY = 27;
    int textX = panelX + 5;
    int textY = panelY + 10;
    int columnWidth = 105;
    drawImage(graphics, backBuffer, 0, 0);
    drawPanel(graphics, panelX, panelY, panelWidth, panelHeight, 2, false, 0, 0, 0, 0);
    for (int level = 0; level < 4; level++) {
      int value = recordsMode == 0 ? saveData[18 + level] : saveData[28 + level];
      drawTextColored(graphics, new StringBuffer().append("\u0443\u0440. ").append(StringTable.captions[151 + level]).toString(), textX + 10,
          textY + (16 + FontHolder.lineHeight) * level, 1);
      drawNumber(graphics, 26, textX + 50, textY + (16 + FontHolder.lineHeight) * level + FontHolder.lineHeight, value, 5);
      drawAnchoredFrame(graphics, 0, 36, textX + 50 + 10, textY + (16 + FontHolder.lineHeight) * level + 2 + FontHolder.lineHeight, 1);
      if (recordsMode == 0) {
        drawNumber(graphics, 26, textX + 120, textY + (16 + FontHolder.lineHeight) * level + FontHolder.lineHeight, saveData[14 + level], 5);
        drawAnchoredFrame(graphics, 0, 63, textX + 120 + 23, textY + (16 + FontHolder.lineHeight) * level + FontHolder.lineHeight, 2);
      }
    }
  }

  /**
   * Clears saveData 14-21 only; 28-31 are kept.
   */
  static void resetRecords() {
    for (int i = 0; i < 4; i++) {
      saveData[18 + i] = 0;
      saveData[14 + i] = 0;
    }
    saveRecords();
  }

  static void openHelp() {
    screenId = 6;
    helpPage = 0;
    helpPages = new String[7];
    helpPage = 0;
    helpPhase = 0;
    drawBackgroundGradient();
    resetDelay();
    resetScreen();
    // The pages must be wrapped before resetHelpScroll measures the current page.
    for (int i = 0; i < helpPages.length; i++) {
      helpPages[i] = wrapText(new String(StringTable.captions[13 + i]), FontHolder.font, '\n', 180);
    }
    resetHelpScroll();
    startFade(1, 0);
  }

  static void resetHelpScroll() {
    helpScroll = 0;
    // The visible text area is 160 pixels high, so a page 250 high can scroll 90, and a shorter
    // page cannot scroll at all.
    helpScrollMax = measureLines(helpPages[helpPage]) - 160;
    if (helpScrollMax < 0) {
      helpScrollMax = 0;
    }
  }

  static void updateHelp() {
    if (!isFadeFinished()) {
      return;
    }
    if (helpPhase == 0) {
      handleHelpKeys();
    } else {
      openMainMenu(false);
    }
  }

  static void handleHelpKeys() {
    // Paging wraps over 6 pages, or 7 when hasExtraHelpPage allows it. Scrolling uses isKeyDown,
    // so it repeats every tick while the key is held, whereas page changes need a fresh press.
    int pageCount = hasExtraHelpPage() ? 7 : 6;
    if (isJustPressed(131072)) {
      helpPhase = 1;
      startFade(2, 0);
      playSoundOnce(26);
      resetDelay();
    } else if (isJustPressed(8192)) {
      playSoundOnce(28);
      helpPage = (pageCount + helpPage - 1) % pageCount;
      resetHelpScroll();
    } else if (isJustPressed(16384)) {
      playSoundOnce(28);
      helpPage = (pageCount + helpPage + 1) % pageCount;
      resetHelpScroll();
    } else if (isPressed(4096)) {
      helpScroll += FontHolder.lineHeight;
    } else if (isPressed(32768)) {
      helpScroll -= FontHolder.lineHeight;
    }
    // The offset stays between -helpScrollMax and 0: more negative moves the text up, and mask
    // 4096 scrolls back toward 0.
    helpScroll = clamp(helpScroll, -helpScrollMax, 0);
  }

/*
 * Runs a game as a 240x240 canvas centred on the device screen. The thread in run paces frames of
 * about 50 ms; each frame reads input, advances the state machine keyed by screenId, then
 * repaints. drawFrame translates and clips to the centred area, and paint fills the unused borders
 * around it. Key callbacks OR bit masks into buttonHistory and inputBits, which the per-frame
 * update reads. achievements doubles as a control block: slot 0 is an update/paint handshake, slot
 * 1 a count of frames that still need a full-screen clear, and slot 24 stops the loop. saveData is
 * persisted as 36 header ints followed by six blocks of 128 ints.
 */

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
		// hasExtraHelpPage always returns true, so the page counter always shows n/7.
		int maxPages = hasExtraHelpPage() ? 7 : 6;
		drawImage(graphics, backBuffer, 0, 0);
		drawPanel(graphics, 20, y - 8, w, h + 16, 2, false, 0, 0, 0, 0);
		drawAnchoredFrame(graphics, 0, 37, 120, y, 4);
		setClipRect(graphics, 20, y + 10, w, h-30);
		drawTextColored(graphics, helpPages[helpPage], 25, y + 10 + helpScroll, 1);
		// Only help page 4 gets an extra frame, placed relative to the scrolled text.
		if (4 == helpPage)
			drawAnchoredFrame(graphics, 4, 2, 120, (y + 10 + helpScroll + (helpScrollMax + w - FontHolder.lineHeight * 6)), 4);
		clipFullScreen(graphics);

        setColorRgb(graphics, 69, 40, 39);
        drawText(graphics, (new StringBuffer()).append(helpPage + 1).append("/").append(maxPages).toString(), 120, y + h - 15, 4);

		if (helpScrollMax != 0)
		{
			setColorRgb(graphics, 69, 40, 39);
			drawOutlineRect(graphics, 20 + w - 12, arg0, 4, h - 10);
			int k1 = 10;
			drawClippedRect(graphics, 20 + w - 12, arg0 - (h - 9 - k1) * helpScroll / helpScrollMax, 4, k1);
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
				// From 145 the right width falls to 120 and then 95, and snaps back to 100%.
				effectIndexes[14] -= 25;
				if (effectIndexes[14] <= 100)
				{
					effectIndexes[14] = 100;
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
				drawImageRect(graphics, images[0], 120 - l3, k4 - (j2 >> 1), l3 + j4, j2, j4, j4, i2 + j4, j2, 0);
				drawImageRect(graphics, images[0], 120, k4 - (j2 >> 1), i4, j2, i2, j4, i2, j2, 0);
				break;
			}
			int arg0 = 0;
			// The small overlay appears once the phase leaves 0, centred on the strip.
			if (effectIndexes[2] >= 1)
			{
				drawImageRectOffset(graphics, images[0], 120 - (k2 >> 1), (k4 - (l2 >> 1)) + 2, k2, l2, i2 << 1, j4, k2, l2, 0, arg0, j4);
			}
		}
	}

	public static void startLoading(int j3)
	{
		// Only target 0 does any work, on a thread at priority 10; anything it throws is shown in
		// a dialog, as a failed load is.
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
					showDialog(t.toString(), -1);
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
		// Only acts when cellCount is 3. On success it sets loadDone, which case 2 of updateScreen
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
	public static void drawSoundMessage(Graphics graphics)
	{
	    int x = 5;
	    int y = 5;
	    int w = 55;
	    int h = 20;
		String s = "";
		// The timer counts down once per drawn frame, not per update. The label shows one '>' per
		// unit of saveData[3], so the default 2 gives "SOUND>>".
		if (soundLabelTimer > 0)
		{
			soundLabelTimer--;
			fillRectColor(graphics, 0, 0x404040, x, y, w, h);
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
	    // Returns false on any read error. updateScreen then shows a dialog and stays on screen 0.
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
	    saveData[10] = currentGold;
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
		viewWidth = le.canvasWidth;
		
		GameScreen le1 = instance;
		viewHeight = le1.canvasHeight;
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
                updateScreen();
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
                        graphics.fillRect(0, 0, viewWidth, viewHeight);
                    }
	                // Computed as a delta, so the absolute translation ends up at the border
	                // offsets whatever translation paint received.
	                int translateX = offsetX - graphics.getTranslateX();
                    int translateY = offsetY - graphics.getTranslateY();
	                graphics.translate(translateX, translateY);
                GraphicsUtil.clip(graphics, 0, 0, 240, 240);
	                drawState(graphics);
	                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
	                graphics.setClip(0, 0, viewWidth, viewHeight);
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

public void initGame()
{
		// Adds two more full-clear frames, the same way initDisplay does.
		achievements[1] += 2;
		stopAllSounds();
		refreshMenu();
}

public static void updateScreen()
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
	    	if (isFadeFinished())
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
	        if(loadDone != 0 && isFadeFinished())
	        {
	        	if (getFadeMode() != 2)
	            {
	                GameScreen.startFade(2, 0);
	                
	            } else
	            {
	                saveData[5] = 1;
	                openMainMenu(true);
	            }
	        }
	        break;
	
	    case 3:
		        updateMainMenu();
	        break;
	
	    case 4:
	        handleContinuePromptKeys();
	        break;
	
	    case 5:
		        updateLevelSelect();
	        break;
	
	    case 6:
		        updateHelp();
	        break;

	    case 7:
	        updateOptions();
	        break;

	   case 8:
				updateRecords();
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
	        drawContinuePrompt(graphics);
	        break;
	
	    case 5:
	        drawLevelSelect(graphics);
	        break;

	    case 6:
	    	drawHelpPage(graphics);
	        break;
	
	    case 7:
	        drawOptions(graphics);
	        break;

	   case 8:
			   drawRecords(graphics);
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
	static boolean hasExtraHelpPage()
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


	// Every state, screen or dialog change refreshes the soft-key labels.
	static void updateScreenTasks() {
		updateLabels();
	}

	// Battle labels: menu and start/pause while the field runs, back on the overlays.
	static void routeScreen() {
		if (screenState == 8 || screenState == 9) {
			regToLabelString(1, 0);
			regToLabelString(2, 1);
		} else if (screenState > 9) {
			regToLabelString(0, 0);
		}
	}

	static void setActive(boolean active) {
		paused = !active;
	}

	// Puts the unit panel's step machine (updateMenu) back to its first step.
	static void reset2() {
		state = 0;
	}

	// A positive [27] makes stepUnitMovement clear the unit's movement slots.
	static void resetCell(int[] cell) {
		if (cell[1] == 1)
			cell[27] = 1;
	}

	// Marks a restored unit on the battle background as spawnUnit does for a new one.
	static void markCell(int x, int y) {
		drawIconAt(screenGraphics, x, y, 0);
	}

	static void endBattle() {
		canContinue = false;
		autoScroll = false;
	}

	// No item can be bought while one is still pending (gameOver).
	static boolean canBuy() {
		return !gameOver;
	}

	// The cursor object (type 7) carries the range ring of the unit under it.
	static void drawCursorLayer(Graphics g) throws Throwable {
		paintSelectionRing(g);
	}

	static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
		g.fillArc(x, y, w, h, start, arc);
	}

	static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
		g.drawArc(x, y, w, h, start, arc);
	}

	// A random offset inside a cell of the given size.
	static int randomOffset(int size) {
		return nextRandom(size);
	}

	static void setGameState(int state, int viewMode) {
		setState(state);
		setViewMode(viewMode);
	}

	// Two full-clear frames, as initDisplay and showNotify give, and the new screen's soft keys and
	// music.
	static void resetScreen() {
		achievements[1] += 2;
		updateScreenTasks();
		refreshMenu();
	}

	static void resetTimers() {
		achievements[2] = 0;
		achievements[3] = 0;
	}

	static void drawSoftKeys(Graphics g) {
		setColorHex(g, 0xFFFFFF);
		drawAlignedText(g, labels[0], 2, 230 - FontHolder.lineHeight, 0);
		drawAlignedText(g, labels[1], 238, 230 - FontHolder.lineHeight, 2);
	}

	// Switching vibration on gives a short vibration, as the DeviceControl entry does.
	static void applySetting(int index) {
		if (saveData[index] == 1)
			setLastValue(3);
	}

	static void clearLoadQueue() {
		queueLength = 0;
		queueIndex = 0;
	}

	static void queueLoad(int bank, int fileIndex, boolean withPalette) {
		loadQueue[queueLength][0] = bank;
		loadQueue[queueLength++][1] = fileIndex;
	}

	// Loads one queued bank per frame.
	static void updateLoading() {
		if (queueIndex < queueLength) {
			loadBank(loadQueue[queueIndex][0], loadQueue[queueIndex][1]);
			queueIndex++;
		}
	}

	static boolean isLoadingDone() {
		return queueIndex >= queueLength;
	}

	// Nothing on the level select draws the loading progress, so there is nothing to shift.
	static void setLoadingOffset(int offset) {
	}
}
