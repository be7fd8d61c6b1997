/*
 * Holds the shared static state and logic of one game screen. loadStage reads a stage resource
 * into the 40×40 tileFlags grid and collects obstacle tiles in enemyList. clipShape casts 32 rays
 * from a unit against those obstacles and stores the ray lengths in mapGrid, which drawShape
 * outlines and computeRadius queries. A bar panel grows and shrinks: setBar sets a target,
 * updateBar steps toward it, and updateMenu waits for it before changing state. Purchased bonuses
 * are copied from itemPrices into bonusStats and applied to units in cellData. Menus keep their
 * cursor in gameIdle, and menuDisabled marks entries the cursor skips.
 */
import iScreen2.BaseScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {
    static short[][][] frameData;
    static String statusText;
    static ByteArrayOutputStream saveBuffer;
    static int cursorPos2;
    static Image[] images;
    static int[] counters;
    public static String[] labels;
    /**
     * Stage tile codes indexed as [row][column]; loadStage clears the grid and refills it, so a
     * stage's coordinates must lie in 0..39.
     */
    static int[][] tileFlags;
    static int coins;
    /**
     * Phase of updateMenu: 0 waits for the bar to open, 1 waits for input, 2 waits for the bar to
     * close and then dispatches.
     */
    static int state;
    static int attackPower;
    static int animPhase;
    static int screenState;
    static int stageIndex;
    static int adTimer;
    static int funds;
    static int buyIndex;
    static int[] cursorHistory;
    static int[] brightTable;
    static boolean gameOver;
    static boolean busyFlag;
    static boolean canContinue;
    static boolean paused;
    public static int currentLevel;
    public static final int[][] palette;
    public static int[][] cellData;
    public static int cursorX2;
    public static int score;
    public static int cameraY;
    static int activeIndex;
    public static int[][] itemRecords;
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
    public static int[][] itemPrices;
    public static String[] hintTexts;
    public static boolean hasteActive;
    public static int[] bonusStats;
    /**
     * Number of valid enemyList records and the next free slot; resetShapes sets it back to 0.
     */
    public static int saveSlot;
    /**
     * Obstacle records {column, row, tile code} for tiles with code 2 or 3, up to 200 entries,
     * scanned by clipShape.
     */
    public static int[][] enemyList;
    /**
     * Per-shape ray lengths, 32 per row; rows below 128 belong to cellData indices and row 128 is
     * used for activeIndex.
     */
    public static int[][] mapGrid;
    /**
     * Scratch ray lengths for clipShape, starting at the full radius and shortened by each
     * obstacle hit.
     */
    public static int[] rayBuffer;
    static int[] menuDisabled;
    /**
     * Cursor of the current menu, not a flag; handleInput and handleMenuInput branch on its value.
     */
    static int gameIdle;
    static int menuSize;
    static final int[] charMapIds;
    public static String[] buttonLabels;
    public static String[] entryNames;
    static final int[] buttonImageIds;
    static final int[] cornerIds;
    public static final int[] gridOffsets;
    public static int[][] events;
    public static int[][] effectTable;
    /**
     * HP and damage scale in percent, chosen by animPhase; for example phase 2 gives 55%.
     */
    public static final int[] damagePercent;
    public static int[] itemIds;
    public static final int[] soundIds;
    /**
     * Holds screenState while a panel is open, so updateMenu can restore it when adTimer is 1.
     */
    static int dialogTimer;
    static int cursorPos;
    static int[] saveData;
    public static GameScreen instance;
    public static Image backBuffer;
    public static Graphics screenGraphics2;
    public static int[] achievements;
    public static long startTime;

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
                    // 1 returns to the screen saved in dialogTimer, and any other case (adTimer 2,
                    // or 0 while busy) goes back to view mode 0 on attackPower.
                    if (adTimer == 0 && !busyFlag) {
                        setState(8);
                    } else if (adTimer == 1) {
                        adTimer = 0;
                        screenState = dialogTimer;
                    } else {
                        busyFlag = false;
                        adTimer = 0;
                        setViewMode(0);
                        screenState = attackPower;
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
            attackUnits();
        }
        if (GameScreen.bonusStats[4] != 0) {
            refreshUnits();
        }
        if (GameScreen.bonusStats[6] != 0) {
            GameScreen.hasteActive = true;
        }
        if (GameScreen.bonusStats[7] != 0) {
            clearColors();
        }
        // Called every time, because applyDamageBonus checks slot 5 itself.
        applyDamageBonus();
    }

    public static void refreshUnits() {
        // Visits all 321 cellData rows, including ones that may be empty.
        for (int k = 0; k < 321; ++k) {
            drawUnitSprite(cellData[k]);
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

    public static void applyDamageBonus() {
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

    public static void clearColors() {
        fillArray(GameScreen.brightTable, 0);
    }

    public static void attackUnits() {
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
            drawRect(g, sx, sy, nx, ny);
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
        // Compares dy/dx against 25/254, 74/245 and 121/226, which lie at about half-ray
        // boundaries (5.6°, 16.9°, 28.1°). dx=10, dy=3 fails the first test (762 ≥ 250) and passes
        // the second (735 < 740), giving ray 1.
        if (dy * 254 - dx * 25 < 0) {
            step = 0;
        } else if (dy * 245 - dx * 74 < 0) {
            step = 1;
        } else if (dy * 226 - dx * 121 < 0) {
            step = 2;
        } else {
            step = 3;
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
                // updateMenu restores screenState from dialogTimer when the panel closes.
                GameScreen.dialogTimer = screenState;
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
                GameScreen.dialogTimer = screenState;
                openSetupScreen(10);
            }
        } else if (isReleased(4096)) {
            playSoundOnce(28);
            moveMenuCursor(-1);
        } else if (isReleased(32768)) {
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
                startGame(true);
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

    static {
        GameScreen.frameData = new short[7][][];
        GameScreen.counters = new int[]{0, 0, 0, 0, 0, 0};
        GameScreen.cursorPos2 = 0;
        GameScreen.labels = new String[2];
        GameScreen.tileFlags = new int[40][40];
        GameScreen.cursorHistory = new int[4];
        GameScreen.brightTable = new int[256];
        GameScreen.currentLevel = 0;
        palette = new int[][]{{5780252, 2565411, 9520183, 8866356, 5713190}, {1651792, 1908513, 3634314, 3302016, 1651792}};
        GameScreen.cellData = new int[321][36];
        GameScreen.itemRecords = new int[16][2];
        // Row layout: column 1 is the price read by getItemPrice, and columns 2..8 become
        // bonusStats[1..7] in applySkill.
        GameScreen.itemPrices = new int[][]{
                {202, 5, 0, 100, 0, 100, 0, 0, 0, 40, 48},
                {190, 5, 50, 0, 0, 0, 50, 0, 0, 40, 48}
        };
        GameScreen.hintTexts = new String[2];
        GameScreen.bonusStats = new int[8];
        GameScreen.enemyList = new int[200][3];
        GameScreen.mapGrid = new int[129][32];
        GameScreen.rayBuffer = new int[32];
        GameScreen.menuDisabled = new int[6];
        charMapIds = new int[]{126, 141, 123, 122, 124, 125};
        GameScreen.buttonLabels = new String[6];
        GameScreen.entryNames = new String[4];
        buttonImageIds = new int[]{27, 29, 30, 28};
        cornerIds = new int[]{21, 22, 23, 24, 25, 26};
        gridOffsets = new int[]{0, 1, 0, 2, 3, 4, 0, 1, 3};
        GameScreen.events = new int[50][9];
        GameScreen.effectTable = new int[][]{{-1, 0, 0, 0, 0}, {2, 3, 3, 15, 15}, {4, 8, 4, 32, 32}, {8, 8, 4, 32, 60}};
        damagePercent = new int[]{100, 75, 55, 45};
        // Indexed by the enemy in animStep, with 30 entries; -1 means no caption.
        GameScreen.itemIds = new int[]{-1, -1, -1, 113, 114, -1, -1, 115, 116, 117, 118, 113, -1, -1, 119, -1, 115, 113, -1, 117, 114, 115, -1, 119, -1, 120, 118, 121, -1, 117};
        soundIds = new int[]{144, 145, 124, 146};
        GameScreen.saveData = new int[805];
        GameScreen.achievements = new int[26];
        GameScreen.startTime = System.currentTimeMillis();
    }
}
