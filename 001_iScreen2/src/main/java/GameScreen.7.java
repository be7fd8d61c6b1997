/*
 * Runs a tile-grid defence screen. Player units live in cellData slots 0–127 on a 40×40 tile grid
 * of 6-pixel tiles, and enemies live in slots 128–191 and follow weighted routes from cellTable.
 * The input handlers move a cursor over six unit types and two menu entries, check costs through
 * checkUnitInRange, and set bottomBoundStart to the chosen type, or to -1 when nothing is chosen.
 * The drawing methods map world y to screen y by 205/240 and use frameCounter and the achievements
 * offsets for blinking and bobbing. Almost all state is static and shared between the update,
 * input and drawing methods.
 */
import iScreen2.BaseScreen;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {
    static String statusText;
    static Image[] images;
    static int[] counters = new int[6];
    static int loadDone;
    public static String[] labels = new String[2];
    static int[][] cellTable;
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
     * Holds the cellData slot of the unit standing on each tile, indexed [tileY][tileX]; a tile
     * index is a world coordinate divided by 6.
     */
    static int[][] tileMap = new int[40][40];
    static int[][] tileFlags = new int[40][40];
    static int alertFrame;
    static Graphics screenGraphics;
    static int damageValue;
    static int doorState;
    static int dialogIndex2;
    static int alertFrameTimer;
    static int frameCounter;
    static int timerReset;
    static int cameraY2;
    static int difficulty;
    static int screenState;
    static int alertTimer;
    static int stageIndex;
    static int battleState;
    static int gold;
    static int buyIndex;
    static int[] keyStates = new int[4];
    static int activeEnemies;
    static int bombCharges;
    static boolean buyPhase;
    public static int currentLevel = 0;
    public static final int[][] paletteColors = {{5780252, 2565411, 9520183, 8866356, 5713190},
            {1651792, 1908513, 3634314, 3302016, 1651792}};
    /**
     * Object records of 36 ints. In this code [1] is the kind (1 unit, 2 enemy), [2] the type, [3]
     * the level, [12] the facing, [18]/[19] the target and [21] a highlight countdown. [13]/[14]
     * is a unit's current position, but for an enemy [13] holds its next route.
     */
    public static int[][] cellData = new int[321][36];
    public static int cursorX2;
    public static int cameraX;
    public static int score;
    public static int cameraY;
    /**
     * Holds the unit type chosen for placement, or -1 when none; stepUnitMovement only moves units
     * while it is negative.
     */
    public static int bottomBoundStart;
    static int activeIndex;
    /**
     * Up to three {slot, squared distance} pairs that applyTargetsAround collects, nearest first.
     */
    public static int[][] itemRecords = new int[16][2];
    public static int stepCounter = 0;
    static int viewMode;
    /**
     * One row per menu entry; column 0 is the base frame drawn when the entry can be bought.
     */
    public static int[][] itemPrices = {{202, 5, 0, 100, 0, 100, 0, 0, 0, 40, 48}, {190, 5, 50, 0, 0, 0, 50, 0, 0, 40, 48}};
    public static String[] hints = new String[2];
    public static int[] bonusStats = new int[8];
    public static final int[] menuIcons = {2, 0};
    static final int[] menuSoundIds = {27, 29, 30, 28};
    static final int[] effectIds = {21, 22, 23, 24, 25, 26};
    public static int[][] effectTable = {{-1, 0, 0, 0, 0}, {2, 3, 3, 15, 15}, {4, 8, 4, 32, 32}, {8, 8, 4, 32, 60}};
    public static final int[] portraitOffsets = {12, 21, 30, 39, 48, 57};
    static final int[] offsetTable = {0, 2, 4, 6, 8, 10};
    /**
     * Indexed by difficulty, it scales the enemy value stored in [9]; for example 200 becomes 150
     * at difficulty 1.
     */
    public static final int[] damagePercent = {100, 75, 55, 45};
    public static final int[] soundIds = {144, 145, 124, 146};
    public static Image backBuffer;
    public static Graphics screenGraphics2;
    public static int[] achievements = new int[26];

    /**
     * Moves one unit a step toward its target. It acts only when no placement is pending, the
     * screen state is not 10, 11 or 15, dialogIndex2 is outside 1..23, and bit 0 of the type's
     * flag word is set.
     */
    static void stepUnitMovement(int[] obj, int type, int level) {
        if (buyPhase) {
            return;
        }
        if (bottomBoundStart < 0 && screenState != 15 && screenState != 11 && screenState != 10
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
                drawUnitSprite(cellData[slot]);
            }
            return slot;
        }
        return -1;
    }

    /**
     * Draws the range shape for units only. def[4] is raised by bonusStats[4] percent, so 40 with
     * a 25 bonus gives 40+10=50. clampLevel's result is then scaled by 2432/4096, the inverse of
     * the scaling in stepUnitMovement, and the shape is centred on the target position with screen
     * y.
     */
    static void drawUnitSprite(int[] objData) {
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
     * Draws the range preview while a type is chosen; score and cameraY are read as tile
     * coordinates, and 128 is passed as the shape id.
     */
    static void drawSelectionCursor() {
        if (0 <= bottomBoundStart) {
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
        drawUnitSprite(cellData[objIndex]);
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
                cursorX2 = x + 8;
                cameraX = y + 24 - 22;
            } else {
                frame = 0;
            }
            if (unit == activeIndex) {
                drawFrame2(g, x - 15 - 1, y - 22, 28, 36);
            }
            // Mode 3 never spends; it only reports whether the cost is within alertTimer, which
            // decides between the full icon and the fallback.
            if (checkUnitInRange(unit, 0, 3)) {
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
                cursorX2 = x + 14;
                cameraX = y + 24 - 16;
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
            if (gold > unitCost(buyIndex) && battleState == 2) {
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
        int cornerWidth = getFrameWidth(3, 6);
        int cornerHeight = getFrameHeight(3, 6);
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
        if (isReleased(4096) && buyIndex == 1) {
            openBattleMenu();
        } else if (isReleased(32768) && buyIndex == 0) {
            openBattleMenu();
        } else {
            if (isJustPressed(131072)) {
                bottomBoundStart = -1;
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
                } else if (gold > unitCost(buyIndex)) {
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
        if (isReleased(8192)) {
            delta = -1;
        } else if (isReleased(16384)) {
            delta = 1;
        } else if (isReleased(4096)) {
            if (isAvailable(0)) {
                if (canBuy()) {
                    playSoundOnce(27);
                    showMenuDescription(0);
                }
            }
        } else if (isReleased(32768)) {
            if (isAvailable(1)) {
                if (canBuy()) {
                    playSoundOnce(27);
                    showMenuDescription(1);
                }
            }
        } else {
            if (isJustPressed(131072)) {
                bottomBoundStart = -1;
                onBattleTick();
                setViewMode(0);
                playSoundOnce(26);
                return true;
            }
            if (isJustPressed(65536)) {
                // Mode 3 does not spend here either; an unaffordable type clears the selection and
                // shows caption 140.
                if (!checkUnitInRange(activeIndex, 0, 3)) {
                    bottomBoundStart = -1;
                    playSoundOnce(29);
                    addMessage(StringTable.captions[140]);
                    return false;
                }
                bottomBoundStart = activeIndex;
                onBattleTick();
                setViewMode(0);
                drawSelectionCursor();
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
     * Compares the cost with alertTimer and passes the negated spend to addGold. Mode 0 spends the
     * cost and returns true when it fits, mode 1 always returns false, and other modes only
     * report. With cost 30 and alertTimer 50, mode 0 calls addGold(-30) and returns true. A zero
     * cost in mode 0 returns false.
     */
    static boolean checkUnitInRange(int type, int level, int mode) {
        int cost = getUnitCost(type, level);
        int spent = 0;
        boolean affordable = false;
        if (cost <= alertTimer) {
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
                    cellData[slot][9] = enemyStats[enemyType][1] * damagePercent[difficulty] / 100;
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
                            if (pos >= targetCount) {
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
}
