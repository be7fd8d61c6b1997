/*
 * Runs a tower-defence battle screen and holds the game's shared state in static fields. Every
 * game object is a row of cellData, and field 1 of a row holds its type. updateDrawObjects
 * advances each row according to its type once per tick. paintDrawObjects sorts the live rows by
 * depth (field 20) into drawOrder and then draws them back to front. handleCameraInput moves a
 * grid cursor and eases its screen position toward the cursor cell, and handleTap turns a pending
 * placement into a new unit. Units in slots 0-127 aim at enemies in slots 128-191 through
 * findTargetUnit, which predicts where an enemy will be along its path.
 */
import iScreen2.BaseScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {
    /**
     * Entry 11 is read by handleCameraInput: a value of 1 or less makes one key release move the
     * cursor two cells instead of one.
     */
    public static int[] buttonHistory = new int[13];
    public static byte[] buffer;
    static Image[][] spriteSheets = new Image[7][];
    static short[][][] frameData = new short[7][][];
    static String statusText;
    static Image[] images;
    static int[] counters = new int[6];
    static int cellCount;
    /**
     * Row fr holds a start point in columns 0-1 and an end point in columns 2-3, and
     * findTargetUnit interpolates between them.
     */
    static int[][] cellTable;
    /**
     * Column 0 of row fr is the length of path segment fr; findTargetUnit uses it both as the
     * progress cap and as the divisor.
     */
    static int[][] entityRecords = new int[256][3];
    static int[][] tileMap = new int[40][40];
    static int[][] tileFlags = new int[40][40];
    /**
     * handleTap places a pending unit only while this is true; otherwise it shows a message and
     * keeps the placement pending.
     */
    static boolean canPlace;
    static int cameraX2;
    static int cameraY2;
    static Image backgroundImage;
    static Graphics screenGraphics;
    /**
     * damageValue and doorState serve as the exclusive x and y limits of the playfield when
     * findTargetUnit checks enemy positions.
     */
    static int damageValue;
    static int doorState;
    static int cursorX3;
    /**
     * paintBackground and paintFooter draw their frames only when this is between 0 and 3.
     */
    static int animPhase;
    /**
     * updateUnitAction continues an action that is already under way only while this equals 9.
     */
    static int screenState;
    static int[] cursorHistory = new int[4];
    /**
     * Holds flag bits per enemy type; findTargetUnit tests bit 4 against stage attribute 1 and bit
     * 2 against attribute 2.
     */
    static int[] brightTable = new int[256];
    /**
     * Allows units and enemies to act only while no placement is pending; see isActionAllowed.
     */
    static boolean canContinue;
    static final int[] bonusValues = {100, 200, 1, 1000, 30};
    /**
     * Row 4 holds the six corner sprites drawFrame uses: top-left, top-right, two bottom corners,
     * and two pieces below them for the extra height.
     */
    public static final int[][] buttonFrames = {{10, 11, 12, 13}, {2, 3, 4, 5}, {14, 15, 16, 17}, {6, 7, 8, 9}, {2, 3, 18, 19, 20, 21}};
    /**
     * Each row holds five colours that drawTickMarks applies in order: corner dots, top and left
     * edges, right and bottom edges, bottom-right dot, and fill.
     */
    public static final int[][] palette = {{5780252, 2565411, 9520183, 8866356, 5713190}, {1651792, 1908513, 3634314, 3302016, 1651792}};
    /**
     * One row per object slot, 36 ints each: 0 is the slot number, 1 the type (0 means free), 18
     * and 19 the x and y position, 20 the draw depth. Slots 0-127 hold units, 128-191 enemies,
     * slot 192 the cursor, and slots 193-320 other objects.
     */
    public static int[][] cellData = new int[321][36];
    /**
     * Filled on every paint by sortDrawObjects: column 0 is a slot number and column 1 its depth,
     * kept in ascending order.
     */
    public static int[][] drawOrder = new int[321][3];
    public static boolean[] flags = new boolean[14];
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
    public static int bottomBound;
    /**
     * View mode: only mode 0 lets the cursor move and recomputes the pixel targets from the grid
     * cell.
     */
    public static int animPhase2;
    static final int[] buttonOrder = {2, 0, 3};
    public static int index = 0;
    static int animPhase3;
    /**
     * While this is true, updateDrawObjects skips all enemy updates.
     */
    public static boolean hasteActive;
    /**
     * Entry 3 is the cooldown reduction percentage and entry 4 the range bonus percentage applied
     * to units.
     */
    public static int[] bonusStats = new int[8];
    static final int[] buttonImageIds = {27, 29, 30, 28};
    static final int[] cornerIds = {21, 22, 23, 24, 25, 26};
    public static int[] cooldowns = new int[8];
    public static int introStep;
    public static int[][] effectTable = {{-1, 0, 0, 0, 0}, {2, 3, 3, 15, 15}, {4, 8, 4, 32, 32}, {8, 8, 4, 32, 60}};
    public static final int[] dirIds = {0, 7, 1, 5};
    public static final int[] soundIds = {144, 145, 124, 146};
    static int cursorPos;
    public static Image backBuffer;
    public static Graphics screenGraphics2;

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
                drawClippedRect(g, x, ((y + ((tile + step) * i)) + tile) - 1, 1, 1);
                setColorHex(g, palette[colorIndex][1]);
                drawClippedRect(g, x + 1, y + ((tile + step) * i), 5, 1);
                drawClippedRect(g, x, (y + ((tile + step) * i)) + 1, 1, 5);
                setColorHex(g, palette[colorIndex][2]);
                drawClippedRect(g, (x + cc) - 1, (y + ((tile + step) * i)) + 1, 1, 5);
                drawClippedRect(g, x + 1, ((y + ((tile + step) * i)) + tile) - 1, 5, 1);
                setColorHex(g, palette[colorIndex][3]);
                drawClippedRect(g, (x + cc) - 1, ((y + ((tile + step) * i)) + tile) - 1, 1, 1);
                setColorHex(g, palette[colorIndex][4]);
                drawClippedRect(g, x + 1, (y + ((tile + step) * i)) + 1, 5, 5);
            }
            return;
        } catch (Throwable th) {
        }
    }

    /**
     * Draws a bar of width w with image 59 as its left cap and an orange middle section.
     * Subtracting 16 from FONT_SMALL_MAX and halving centres the 16-pixel bar inside a line of
     * text height.
     */
    static void drawSlider(Graphics g, int x, int y, int w, boolean flag) {
        int y2 = y + ((FONT_SMALL_MAX - 16) / 2);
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
        clearParticles();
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
            updateParticles2();
            return;
        } catch (Throwable th) {
        }
    }

    /**
     * Sorts first so that drawOrder is valid, fills the 240x205 playfield area, and then draws
     * each live object by type in depth order. Type 5 objects are not drawn here.
     */
    public static void paintDrawObjects(Graphics g) throws Throwable {
        int total = sortDrawObjects(g);
        int slotIdx = 0;
        fillRectColor(g, 0, 0, 240, 205);
        try {
            paintBuildHint(g);
            for (int i = 0; i < total; i++) {
                slotIdx = drawOrder[i][0];
                switch (cellData[slotIdx][1]) {
                    case 1:
                        drawUnit(g, cellData[slotIdx]);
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
            // remaining objects are skipped, but drawFullScreen still runs.
            startDialog("<DrawObj Err>\n" + cellData[slotIdx][1] + ":" + te.toString(), -1, 1);
        }
        drawFullScreen(g);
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
     * Draws the background sheet frame and the top panel, then draws an icon for each unit whose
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
        drawTopPanel(g);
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
     * Draws the footer at y=205, just below the 240x205 playfield that paintDrawObjects fills.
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
                    // checkUnitInRange. Only after both succeed does the call with true place the
                    // unit and apply the bonus decay.
                    int ep = spawnUnit(score, cameraY, false);
                    if (0 <= ep) {
                        if (checkUnitInRange(bottomBound, 0, 0)) {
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
        if (isReleased(8192)) {
            dc = buttonHistory[11] <= 1 ? -2 : -1;
        }
        if (isReleased(16384)) {
            dc = buttonHistory[11] <= 1 ? 2 : 1;
        }
        if (isReleased(4096)) {
            dr = buttonHistory[11] <= 1 ? -2 : -1;
        }
        if (isReleased(32768)) {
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
            drawSelectionCursor();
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
                // toward home. dist is floored at 1 so the division cannot fail.
                if (range * range < distSq) {
                    int dist = isqrt(distSq);
                    if (dist <= 0) {
                        dist = 1;
                    }
                    nx = dx / dist + px;
                    ny = dy / dist + py;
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
                        drawTower(arrowStage, arrowLevel, coolSlot, nx, ny, idx);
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
}
