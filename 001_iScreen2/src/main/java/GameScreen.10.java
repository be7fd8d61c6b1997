/*
 * Draws and animates the overlays of a BaseScreen game: a menu, a dialog, a result panel, card
 * windows and a single sliding sprite whose state lives in cooldowns. It also keeps three pools:
 * entries in drawTable, particles in gridFlags and effects in cardSlots. All state is static and
 * shared, so every caller sees the same counters. updateEffects runs once per frame and drives one
 * of two step machines, moveX when buyIndex is 0 and introStep otherwise. Both machines end with a
 * fade to white and back, then call reset and setState(_game).
 */
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {
  public static final int[] percentSteps = {0, 33, 66, 100};
  static String statusText;
  static ByteArrayOutputStream outBuffer;
  static Image[] images;
  static int[] counters = new int[6];
  public static String[] labels = new String[2];
  static int[][] grid = new int[40][40];
  static int[][] gridBuffer = new int[40][40];
  static int bonusPending;
  static int coins;
  static Image backImage;
  static int _game;
  static int flashCounter;
  static int stepCount;
  static int scene;
  static int bombCount;
  static int squareIndex;
  static int lives;
  static int funds;
  static int chapterIndex;
  static int dropTypes;
  static int buyIndex;
  static int activeEnemies;
  static boolean enabled;
  static boolean canContinue;
  static boolean paused;
  /**
   * Index 0 scales squareIndex, 1 scales funds and 2 scales dropTypes on the result panel; 3 is
   * the flat bonus shown when funds is 20, and 4 is the value bonusPending is refilled to.
   */
  static final int[] bonusValues = {100, 200, 1, 1000, 30};
  public static int resultX;
  public static int resultY;
  public static final int[][] palette = {{5780252, 2565411, 9520183, 8866356, 5713190},
      {1651792, 1908513, 3634314, 3302016, 1651792}};
  public static int[][] drawTable = new int[321][36];
  public static boolean[] slotFlags = new boolean[14];
  public static int[][] slotValues = new int[14][3];
  public static int stageMode;
  public static int cameraY;
  /**
   * The row is picked by buyIndex; updateEffectPhase reads columns 9 and 10 of that row.
   */
  public static int[][] itemPrices = {{202, 5, 0, 100, 0, 100, 0, 0, 0, 40, 48}, {190, 5, 50, 0, 0, 0, 50, 0, 0, 40, 48}};
  public static String[] texts = new String[2];
  static int menuCursor;
  static int menuSize;
  /**
   * Each row holds the window width, the extra height added to the menu rows, and the row index of
   * the first selectable item.
   */
  static final int[][] menuItems = {{210, lineHeight, 1}, {210, lineHeight * 2, 2}, {210, lineHeight, 1}, {210, lineHeight * 2, 2}};
  public static String[] entryNames = new String[4];
  static final int[] frameIds = {27, 29, 30, 28};
  /**
   * Row p lists the three frame ids drawn by drawRows for style p; row 0 is all zeros.
   */
  public static final int[][] cellOffsets = {{0, 0, 0}, {13, 14, 15}, {16, 17, 18}, {19, 20, 21}};
  public static final int[][] cellColors = {{0, 0, 0}, {42879, 1093516, 2340247}, {4802889, 5526612, 6250335},
      {14640640, 15236117, 15830575}};
  public static final int[] actionIcons = {-1, 10, 11, 12};
  /**
   * Sprite state written by setSprite: [0] motion kind (0 means none), [1] x, [2] y, [4] x step,
   * [5] y step, [6] frames left, [7] finished flag; index 3 is never touched here.
   */
  public static int[] cooldowns = new int[8];
  public static int boardFlags;
  static final int[][] cardLayout = {{230, 6, 0}, {235, 4, 0}, {210, 4, 0}, {210, 3, 6}, {220, 2, 4}};
  /**
   * Particle pool of 18 slots, each laid out as active, x, y, dx, dy, age.
   */
  static int[][] gridFlags = new int[18][6];
  /**
   * Per direction: the dx and dy of the step, then two axis selectors that decide where the spawn
   * jitter goes.
   */
  static final int[][] particleDirs = {{0, -4, 1, 0}, {-4, 0, 0, 1}, {0, 4, 1, 0}, {4, 0, 0, 1}};
  public static int moveX;
  public static int introStep;
  public static int pathIndex;
  /**
   * Four effect slots; the column meanings are given in spawnEffect.
   */
  public static int[][] cardSlots = new int[4][13];
  public static int[][] stageParams = {{-1, 0, 0, 0, 0}, {2, 3, 3, 15, 15}, {4, 8, 4, 32, 32}, {8, 8, 4, 32, 60}};
  public static boolean effectsActive;
  public static int cookingCount;
  static int animTick;
  public static final int[] textIds = {144, 145, 124, 146};
  static boolean active;
  public static Image overlayImage;
  public static int[] achievements = new int[26];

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
    drawWindow(g, x, y + 2, X, Y, 1, true, bx - 15, by + 5 + lineHeight * (start + offset), 9, menuSize);
    // メニューのタイトル
    drawCenteredText(g, entryNames[p], 120, by + lineHeight * 0, 4);
    // ガイド
    drawCenterLabel(g, bx - 16, by + 4 + lineHeight * menuCursor + lineHeight * (start + offset));
    // スライダー
    drawSlider(g, bx - 5, by + 7 + lineHeight * menuCursor + lineHeight * (start + offset), slide, false);
    // メニューアイテムのテキスト
    setColor(g, 255, 255, 255);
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
    drawWindow(g, x, y, X, Y, 0, false, 0, 0, 0, 0);
    setColor(g, 255, 255, 255);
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
      drawClippedRegion(g, 3, actionIcons[cooldowns[0]], 56, 48 + boardFlags / 2, 128, 21 - boardFlags, 0, 0, 128, 21);
  }
  public static void drawScreen(Graphics g, int p) {
    int y = 48;
    // Screen 12 uses row style 2 on a grey backdrop; screen 14 uses style 3 with the backdrop when
    // funds is 20, and style 1 without it otherwise.
    if (p == 12) {
      // 画面
      drawBox(g, 0, 0, 240, 205, 0x808080, 0);
      // 中身
      drawRows(g, 2, y);
    } else if (p == 14) {
      if (funds == 20)
        drawBox(g, 0, 0, 240, 205, 0x808080,0);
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
      setPackedColor(g, cellColors[p][i]);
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
      int ox = resultX + 8;
      int oy = resultY + 4;
    }
    if (p != 0) {
      int px = pX + pHei - 7;
      int ty = py + 10;
      int lx = px - 50;
      int dx = 18;
      int pad = (14 - lineHeight) / 2;
      int ly = ty - pad + 2;
      // パネルの背景
      drawBoxFrame(g, pX, py + 2, pHei, pY, 4);
      // パネルの区切り線
      for (int i = 0; i < line - 1; i++)
        drawAnchoredFrame(g, 0, 36, px, ly + lineHeight * i, 2);
      // パネルのリザルト
      setColor(g, 255, 255, 255);
      int offset = 0;
      String str;
      // Scene 12 counts squareIndex as it is; any other scene counts one more. The score shown is
      // that count times bonusValues[0].
      if (scene == 12) {
        // The labels are joined into str and drawn as one block at the end, so each row's digits
        // must be drawn in the same order as its label is appended.
        str = messages[19];
        drawDigits(g, 26, px - dx, ty - pad, (squareIndex + 0) * bonusValues[0], 4);
        drawAnchoredFrame(g, 3, 27, lx, ly, 2);
        drawDigits(g, 26, lx - dx, ty - pad, squareIndex + 0, 2);
        offset++;
      } else {
        str = messages[19];
        drawDigits(g, 26, px - dx, ty - pad, (squareIndex + 1) * bonusValues[0], 4);
        drawAnchoredFrame(g, 3, 27, lx, ly, 2);
        drawDigits(g, 26, lx - dx, ty - pad, squareIndex + 1, 2);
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
      drawDigits(g, 26, px - dx, ty + lineHeight * line - 3 + 2, bombCount, 5);
      drawAnchoredFrame(g, 0, 36, px, ty + lineHeight * line - 1 + 2, 2);
    } else {
      int shift = 10;
      drawBoxFrame(g, pX, py, pHei, pY, 15);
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
    if ((flashCounter & 0x7) < 3) {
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
    drawWindow(g, hei, pY + 3, px, py, 1, false, 0, 0, 0, 0);
    int x = hei + 5;
    int y = pY + 2 + 5;
    String str = wrapText(StringTable.captions[159 + p], font, '\n', 200);
    // The returned line count places the icon just below the wrapped caption.
    int line = drawCenteredText(g, str, x, y, 1);
    // The icon is visible 3 of every 8 values of flashCounter, and only when lives is 25.
    if ((flashCounter & 0x7) < 3) {
      if (lives == 25)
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
      drawTable[index][2] = type;
      drawTable[index][20] = cY + 8;
      // The pattern row of the source entry at ofs is copied into [24], which drawEntry and
      // updateEntry use to pick the animation.
      drawTable[index][24] = drawTable[ofs][2];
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
        p[12] = (rand(100)<50 ? -1 : 1);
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
      drawRegion(g, 3, 4, (x - 10 / 2), (ry - 10 / 2), (tik % 3) * 10, 0, 10, 10, 1);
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
      drawRegion(g, 5, patternData[segment][0], action - (xn >> 1) + xs, y - (yn >> 1) + ys, cly * xn, cry * yn, xn, yn, 1);
  }
  static void clearParticles() {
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
        gridFlags[i][1] += particleDirs[type][2] * 6 * (idle & 1) - rand(4);
        gridFlags[i][2] += particleDirs[type][3] * 6 * (idle & 1) - rand(4);
        gridFlags[i][1] += particleDirs[type][3] * 6 * (1 - idle) - rand(4);
        gridFlags[i][2] += particleDirs[type][2] * 6 * (1 - idle) - rand(4);
        break;
      }
    }
  }
  static void updateParticles2() {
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
    clearParticles2();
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
      if (!isFadeDone())
        return;
      startFade(1, 0xffffff);
      moveX++;
    } else if (moveX == 8) {
      reset();
      setState(_game);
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
          spawnSpark(1, cardSlots[i][1] + rand(9) - 13, cardSlots[i][2] + rand(30) - 20, rand(7) + 1, (rand(12) + 3) * -1, 0, rand(3) + 1, 15);
          spawnSpark(1, cardSlots[i][1] + rand(9) - 13, cardSlots[i][2] + rand(30) - 20, (rand(8) + 1) * -1, (rand(12) + 3) * -1, 0,
              rand(3) + 1, 15);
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
        int total = 2 + rand(2);
        for (int i = 0; i < total; i++) {
          layoutQuadrant(rand(4));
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
      if (!isFadeDone())
        return;
      startFade(1, 0xffffff);
      introStep++;
    } else if (introStep == 7) {
      reset();
      setState(_game);
    }
  }
}
