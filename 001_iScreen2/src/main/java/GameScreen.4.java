/*
 * Holds the shared static state of a grid-based unit placement and upgrade screen, and draws and
 * drives that screen. Every method reads or writes the same static fields, so call order matters.
 * enterMode picks a route table, resets or restores the stage values and calls rebuildRoutes,
 * which maps placed units onto the 40x40 tileMap. updateHover reads tileMap to set the hovered
 * unit (cameraX2) and canPlace, and the paint methods draw cursors, range rings and tooltips from
 * those fields. Upgrades run selectUpgradeTarget, then handleUpgradeInput each frame, then
 * tryUpgradeSelected. Soft-key labels are staged in labels and pushed only when labelsDirty is
 * set.
 */
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {

    public static final int[] percentSteps = {0, 33, 66, 100};

    static boolean auxFlag;

    static Image[][] spriteSheets = new Image[7][];

    static String currentText;

    static ByteArrayOutputStream saveBuffer;
    static Image[]               images;
    static int[]                 counters = new int[6];

    static  int loadCount;
    static  int loadDone;
    static  int cellCount;

    public static String[] labels = new String[2];
    public static boolean labelsDirty;

    /**
     * Eight neighbour offsets as {dx, dy}. Index 0 is +x, and each later entry turns 45 degrees
     * toward +y. updateHover scans them in this order and keeps the first occupied neighbour, so
     * the order decides which adjacent unit is picked.
     */
    static final int[][] dirVectors = {
        { 1,  0},
        { 1,  1},
        { 0,  1},
        {-1,  1},
        {-1,  0},
        {-1, -1},
        { 0, -1},
        { 1, -1},
    };

    /**
     * Route segments read as {x0, y0, x1, y1}. enterMode points this at one of four route tables,
     * and rebuildRoutes derives entityRecords from it.
     */
    static int[][] cellTable;

    /**
     * Per route segment i: [0] is the integer length, and [1], [2] are the direction x and y
     * scaled by 256. Only the first cellTable.length rows are written.
     */
    static int[][] entityRecords = new int[256][3];

    /**
     * Indexed [y][x], and holds the cellData index of the unit on that tile, or -1 when empty.
     * rebuildRoutes refills it from cellData.
     */
    static int[][] tileMap = new int[40][40];

    /**
     * Per-tile type, indexed [y][x]. updateHover rejects tiles whose value is 0, 2, 3 or 16.
     */
    static int[][] tileFlags = new int[40][40];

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
     * x offset of the arrow column in drawUpgradeStats, measured from the left margin of 10.
     */
    static final int barWidth = 6 * FontHolder.charWidth;

    /**
     * x offset of the next-level value column in drawUpgradeStats.
     */
    static final int columnOffsetB = 7 * FontHolder.charWidth;

    public static final int[][] buttonRects = {
        {155, 0}, {177, 0}, {167, 0}, {189, 0} 
    };

    static int bonusPending;

    static int coins;

    static Image backgroundImage;

    static Graphics screenGraphics;

    static int damageValue;

    static int doorState;

    static int frameCounter;

    static int animPhase;

    static int screenState;

    static int bombCount;

    static int alertTimer;

    static int stageIndex;

    static int[] bonusValues2;

    static int[] bonusTable;

    static int battleState;

    static int deathCount;

    static int adTimer;

    static int funds;

    static int chapterIndex;

    static int[] cursorHistory = new int[4];

    static int activeEnemies;

    static int bombCharges;

    static int breakCount;

    static int[] brightTable = new int[256];

    static boolean autoScroll;

    static boolean gameOver;

    static boolean busyFlag;

    static boolean canContinue;

    static boolean paused;

    static final int[]  bonusValues = { 100, 200, 1, 1000, 30 };

    public static final int[][] buttonFrames = {
        {10, 11, 12, 13}, {2, 3, 4, 5}, {14, 15, 16, 17}, {6, 7, 8, 9}, {2, 3, 18, 19, 20, 21}
    };

    public static final int[][] palette = {
            {5780252, 2565411, 9520183, 8866356, 5713190}, 
            {1651792, 1908513, 3634314, 3302016, 1651792}
    };

    /**
     * Unit records. Field [1] == 1 marks a placed unit, [2] is its type and [3] its level, both
     * indexing stageDefs. [18] and [19] are its pixel position, and dividing them by 6 gives its
     * tile.
     */
    public static int[][]   cellData = new int[321][36];

    public static boolean[] flags = new boolean[14];

    public static int cameraX;

    public static int score;

    public static int cameraY;

    public static int bottomBound;

    public static int animPhase2;

    /**
     * x offset of the current-value column in drawUpgradeStats.
     */
    static final int columnOffsetC = 6 * FontHolder.charWidth;

    static int activeIndex;

    public static int[][] itemRecords = new int[16][2];

    static int[][] healthBars = new int[321][];

    public static int columnCount;

    static int stepCounter;

    public static int[] bonusStats = new int[8];

    static final int[] iconIds = {126, 141, 123, 122, 124, 125};

    public static final int[] animSequence = {0, 1, 0, 2, 3, 4, 0, 1, 3};

    public static int[][] tierTable = {{-1, 0, 0, 0, 0}, {2, 3, 3, 15, 15}, {4, 8, 4, 32, 32}, {8, 8, 4, 32, 60}};

    public static final int[] directionPicks = {0, 7, 1, 5};

    static int menuCursor;

    static int mouseY;

    public static final int[] menuCaptionIds = {144, 145, 124, 146};

    static String[] menuTexts = new String[4];

    static int screen5Step;

    static int moveCount;

    static int scrollY;

    static int screen8Step;

    static int screen8Mode;

    static int screen6Step;

    /**
     * Saved values. enterMode reads slots 8 to 11 into stageIndex, funds, alertTimer and coins
     * when busyFlag is set.
     */
    static int[] saveData = new int[805];

    public static GameScreen                   instance;

    public static Image backBuffer;

    public static TA2_TD canvas;
    public static int screenId;          // 現在の画面状態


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
                    if (mouseY == 1) {
                        regToLabelString(3, 0);
                    }
                    break;
                case 4:
                case 11:
                    regToLabelString(0, 0);
                    break;
                case 5:
                    if (screen5Step == 0)
                        regToLabelString(0, 0);
                    break;
                case 6:
                    if (screen6Step == 0)
                        regToLabelString(0, 0);
                    break;
                case 7:
                    if (moveCount == 0)
                        regToLabelString(0, 0);
                    break;
                case 8:
                    if (screen8Step == 0) {
                        regToLabelString(0, 0);
                        if (screen8Mode == 0)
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
                    // returnToMenu sets screenId 10 right before calling this method, so that path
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
        drawFilledRect(g, x, y, width - 1, height - 1);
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
     * returnToMenu runs first so screenId is 10 and the labels are refreshed before enterMode
     * rebuilds the stage, and updateState runs last on the new state.
     */
    static void enterStage(int mode) {
         returnToMenu();
         enterMode(mode);
         updateState();
    }

    static void returnToMenu() {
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
            drawLine(g, 0, 0, 240, 205);
            int sx = score * 6;
            int sy = (cameraY * 6 * 205) / 240;
            // pulse depends only on the low three bits of frameCounter, so it repeats every 8
            // frames and dims the cursor by pulse*32 per channel.
            int pulse = (4 * sin((frameCounter & 7) * 256) / 4096);
            // Three cases: hovering a unit draws a plain cursor; a build selection with
            // checkUnitInRange draws its range ring; anything else draws a cursor through
            // drawNumber with 0xff0000.
            if (0 <= cameraX2 &&  bottomBound < 0) {
                setColorRgb(g, 0, 0, 0);
                drawFilledRect(g, sx - 6 - 1, sy - 5 - 1, 14, 12);
                setColorRgb(g, 255 - pulse * 32, 255 - pulse * 32, 255 - pulse * 32);
                drawFilledRect(g, sx - 6, sy - 5, 12, 12);
            } else if (0 <=  bottomBound &&
                    checkUnitInRange( bottomBound, 0, 2)) {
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
                drawFrame(g, sx - rng, sy - (rng * 205 / 240),
                        rng * 2, 2 * (rng * 205 / 240), 0, 360);
                setColorRgb(g, 0, 0, 255);
                drawNumber(g, sx - 6 - 1, sy - 5 - 1, 15, 13, 255, icon);
                setColorRgb(g, 255 - pulse * 32, 255 - pulse * 32, 255 - pulse * 32);
                drawFilledRect(g, sx - 6 - 2, sy - 5 - 2, 16, 14);
            } else {
                setColorRgb(g, 0, 0, 0);
                drawNumber(g, sx - 6 - 1, sy - 5 - 1, 15, 13,
                        0xff0000, 0);

                setColorRgb(g, 255 - pulse * 32, 255 - pulse * 32, 255 - pulse * 32);
                drawFilledRect(g, sx - 6 - 2, sy - 5 - 2, 16, 14);
            }
            drawFullScreen(g);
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
            if ((0 > cameraX2 ||  bottomBound >= 0) && 0 <=  bottomBound && checkUnitInRange( bottomBound, 0, 2) && ((frameCounter & 7) < 4))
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
            drawLine(g, 0, 0, 240, 205);
            drawFrame(g, sx - rng, sy - (rng * 205 / 240),
                    rng * 2, rng * 205 * 2 / 240, 0, 360);
            drawShape(g, cameraX2, sx, sy, rng);
            drawFullScreen(g);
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
            drawMaxedNote(g, k, l, panelTop);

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
            drawFrame(g, sx - rng, sy - (rng * 205 / 240),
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
    static void drawMaxedNote(Graphics g, int unitId, int level, int panelTop) throws Throwable {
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
     * stageDefs row, checked against alertTimer.
     */
    static boolean tryUpgradeSelected() {
        if (0 <= cameraX2) {
            int[] cell = cellData[cameraX2];
            if (cell[1] == 1) {
                int k = cell[2];
                int l = cell[3];
                if (stageDefs[k][l][7] != 0) {
                    int[] nextLevel = stageDefs[k][l + 1];
                    if ( alertTimer >= nextLevel[0]) {
                         decayBonus();
                         addMessage(new StringBuffer().append(StringTable.captions[37 + k]).append(StringTable.captions[131]).toString());
                        // Level is raised before drawUnitSprite so the sprite is rebuilt for the
                        // new level, and the cost is then passed negated to addGold.
                        cell[3]++;
                        drawUnitSprite(cell);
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
         bonusValues2 = new int[enemyStats.length];
         bonusTable = new int[enemyStats.length];
        // Without busyFlag the stage starts fresh with alertTimer 40 and funds 20. With it,
        // stageIndex, funds, alertTimer and coins come from saveData slots 8 to 11.
        if (!busyFlag) {
             bombCount = 0;
             alertTimer = 40;
             stageIndex = 0;
             funds = 20;
             coins = 0;
        } else {
             stageIndex = saveData[8];
             funds = saveData[9];
             alertTimer = saveData[10];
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
         setActive(true);
         columnCount = 0;
         canContinue = false;
         autoScroll = false;

        fillArray(brightTable, 0);
        if (busyFlag)
             drawSelectedItems();
         reset2();
         clearBuffs();
         // State 0 is set before refreshMenu so the menu is built for the new stage.
         setState(0);
         refreshMenu();
    }
}
