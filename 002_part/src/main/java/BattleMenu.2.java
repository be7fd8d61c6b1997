final class BattleMenu extends BaseCanvas
{
    private static int savedWave;

    private static int[] directionDeltas = new int[] { 0, -1, 1, 0, 0, 1, -1, 0 };

    /** Step counter for the fade-in tile animation. */
    private static int frameCounter = 0;

    /** Scroll offset shared by the intro text and the sliding titles. */
    private static int actionTimer = 0;

    /** When true, two striped bands are drawn across the screen. */
    private static boolean paused = false;

    /** Current screen state. */
    private static int levelId = 0;

    /** Confirmation dialog to show on top of the current screen, -1 for none. */
    private static int pendingAction = -1;

    static int mapWidth = 0;

    static int viewY = 0;

    /** Horizontal offset of the grid on screen. */
    private static int ammo;

    /** Vertical offset of the grid on screen. */
    private static int baseY;

    /** Grid column of the cursor. */
    private static int cursorX = 0;

    /** Grid row of the cursor. */
    private static int cursorY = 0;

    private static byte[] unitType = new byte[100];

    private static byte[] unitState = new byte[100];

    private static byte[] unitLevel = new byte[100];

    private static short[] slotProgress = new short[100];

    private static short[] unitHealth = new short[100];

    private static int selectedUnit = 0;

    /** Stat multipliers in percent, indexed by unit level. */
    private static int[] levelMultipliers = new int[] { 100, 120, 150, 200 };

    private static byte[] buildingFlags = new byte[34];

    private static byte[] buildingLevels = new byte[34];

    /** Remaining time in hours; shown in days from 24 on. */
    private static int[] entityHealth2;

    private static byte[] entityStatA = new byte[200];

    private static byte[] entityStatB = new byte[200];

    private static byte[] entityStatC = new byte[200];

    private static byte[] entityFatigue = new byte[200];

    private static byte[] entityMorale = new byte[200];

    private static int dayCount;

    /** Pairs of amount and price. */
    private static int[] pointsTable = {
        1, 0x12c,
        2, 0x1f4,
        5, 0x3e8
    };

    private static int activeUnit = -1;

    private static int activeSlot = -1;

    private static int attackPhase = 0;

    private static int mouseY = 0;

    private static int seedA;

    /** Tile indices into the sprite sheet: low three bits give the column, the rest the row. */
    private static short[] edgeMaskTable;

    static int tickCount = 0;

    private static int[] buildingSlots;

    private static int choiceKind = 0;

    private static int choiceIndex = 0;

    private static int cursorCellX = 0;

    private static int cursorCellY = 0;

    private static int frameHeight = 0;

    private static int disabledFlags = 0;

    /**
     * Draws the background; for any state other than 0 the text lines also scroll up from the
     * bottom of the screen.
     */
    private static void scrollLines(int state) {
        clearScreen(0);

        if (state == 0) {
            drawImage(98, midX, midY, 3);
            return;
        }
        drawImage(99, midX, midY, 3);

        // Advance the scroll phase counter
        actionTimer += 1;
        // Lines start at the bottom edge and rise one pixel per frame. Each line is 17 pixels
        // tall, and it is drawn only while any part of it is on screen.
        int counter = screenHeight - actionTimer;

        // Draw each line that is on screen
        for (int idx = 0; idx < lineCount; idx++) {
            if (counter < screenHeight && counter + 17 > 0) {
                // Draw drop shadow (offset by +1,+1)
                shadowFont.drawString(lines[idx], midX + 1, counter + 1, 17);
                // Draw the text
                textFont.drawString(lines[idx], midX, counter, 17);
            }
            counter += 17;
        }

        // This is set only on the scrolling variant, because state 0 returns before reaching it.
        leftKeyLabel = 85;
    }

    static void update() {
        beginPaint();
        switch (levelId) {

            case 0:
                if (frameHeight < 2) {
                    clearScreen(0);
                    mainFont.drawText(7, midX, midY, 3);
                } else {
                    drawScene(2);
                    // frameCounter advances every frame here. A non-zero result means the fade has
                    // finished and moves to screen 3.
                    int fadeResult = drawFadeTiles(frameCounter++, 1);
                    if (fadeResult != 0) {
                        handleCommand(3);
                    }
                }
                break;

            case 3:
            drawScene(7);
            rightKeyLabel = 86;
            leftKeyLabel = 77;
                break;

            case 4:
                drawScene(7);
                rightKeyLabel = 81;
                leftKeyLabel = 79;
                break;
            case 5:
                drawScene(7);
                rightKeyLabel = 81;
                leftKeyLabel = 78;
                break;

            case 21:
            case 12:
            drawScene(2);
            drawEntryList();
                break;
            case 14:
                drawScene(2);
                drawDetailPanel();
                break;
            case 15:
                drawScene(2);
                drawHistoryPanel();
                break;
            case 13:
                drawScene(2);
                markCellsUnused();
                break;

            case 1:
                clearScreen(0);
                drawImage(99, midX, midY, 3);
                // The random seed is saved before advancing the generator 150 steps, so the
                // earlier sequence can be restored from savedWave.
                savedWave = seedA;
                for (int j = 0; j < 50; j++) {
                    nextRandom();
                    nextRandom();
                    nextRandom();
                }
                break;

            case 2:
                scrollLines(0);
                break;

            case 24:
                scrollLines(1);
                break;

            case 6:
                {
                drawScene(2);
                int pw = 230;
                int ph = 190;
                int popupX = midX - 115;
                int popupY = centerX(ph);
                int centerLine = popupX + 115;
                int unit = selectedUnit;
                // Odd columns of menuGrid hold the panel kind for each cursor cell row, so row r
                // reads index 2r + 1.
                int panelKind = menuGrid[cursorCellX][(cursorCellY << 1) + 1];
                BitmapFont f = mainFont;
                switch (panelKind) {
                    case 0: {
                    drawBattleFrame(popupX, popupY, pw, ph, panelKind + 97, (selectedUnit == 0) ? 101 : 102, 1);
                    popupX += 12;
                    pw -= 24;

                    // Recipe rows: three tiles in a row and one below the middle one
                    int xStart = centerLine - 24 - 12;
                    int yF = popupY + 65;
                    MainMenu.fillRect(xStart - 12, yF - 12, 96, 72, 20, 70, 170);
                    if (selectedUnit == 0) {
                        short tileA = edgeMaskTable[2];
                        // Sprite sheet tiles are 24 pixels square in 8 columns. For example, index
                        // 19 gives column 3, row 2, source (72, 48).
                        drawRegion(40, xStart, yF, (tileA & 7) * 24, (tileA >> 3) * 24, 24, 24);
                        short tileB = edgeMaskTable[14];
                        drawRegion(40, xStart + 24, yF, (tileB & 7) * 24, (tileB >> 3) * 24, 24, 24);
                        short tileC = edgeMaskTable[8];
                        drawRegion(40, xStart + 48, yF, (tileC & 7) * 24, (tileC >> 3) * 24, 24, 24);
                        short tileD = edgeMaskTable[1];
                        drawRegion(40, xStart + 24, yF + 24, (tileD & 7) * 24, (tileD >> 3) * 24, 24, 24);
                    } else {
                        drawRegion(40, xStart, yF, 0, 72, 24, 24);
                        drawRegion(40, xStart + 24, yF, 0, 72, 24, 24);
                        drawRegion(40, xStart + 48, yF, 0, 72, 24, 24);
                        drawRegion(40, xStart + 24, yF + 24, 0, 72, 24, 24);
                    }

                    String combLabel = IconBank.getString(94) + IconBank.getString(95);
                    f.drawString(combLabel, centerLine, popupY + 126, 17);
                    f.drawString(IconBank.getString(90) + formatNumber(25L), centerLine, popupY + 141, 17);
                    drawTextBox(mainFont, popupX, popupY + 158, 206, 103, null, 4, 0);
                    leftKeyLabel = 78;
                    break;
                } case 1: {
                    // Each unit owns 20 consecutive entries in levelData; fields are read at fixed
                    // offsets from unit * 20.
                    int ptr = unit * 20;
                    drawBattleFrame(popupX, popupY, pw, ph, 97 + cursorCellX, levelData[ptr + 16], 1);
                    popupX += 12;
                    pw -= 24;
                    // Cost label + cost bar
                    drawLabel(popupX, popupY + 60, 90, formatNumber(levelData[ptr + 5]));
                    int costVal = levelData[ptr + 11]; int costMax2 = 80;
                    int labelY = popupY + 80;
                    int barX = mainFont.drawText(91, popupX, labelY, 20);
                    barX += 5;
                    drawTiledBar(barX,
                            labelY + (mainFont.getHeight() - imageHeight(13)) / 2,
                            13, 14, 4, costVal, costMax2, 0);
                    drawLabel(popupX, popupY + 100, 92, String.valueOf(levelData[ptr + 12]));
                    drawLabel(popupX, popupY + 120, 94, String.valueOf(levelData[ptr + 7]));
                    // Sprite preview box
                    int boxX = popupX + 110; int boxY = popupY + 55;
                    int spriteX = boxX + 48; int spriteY = boxY + 50;
                    resetClip(); MainMenu.fillRect(boxX, boxY, 96, 100, 20, 70, 170);
                    boxX += 3;
                    setClip(boxX, boxY, 90, 94);
                    // Flags are checked in priority order 0x04, 0x02, 0x08; each matching branch
                    // breaks out early and skips the sprite preview and its description box.
                    byte flags = buildingFlags[unit];
                    if ((flags & 0x04) != 0) {
                        drawTextLines(textFont, shadowFont, 165, null, boxX, boxY, 90, 100);
                        break;
                    }
                    if ((flags & 0x02) != 0) {
                        byte curTier = buildingLevels[unit];
                        // A positive tier draws a meter that fills as the tier drops. For example,
                        // base 5 and tier 2 give 3 of 5.
                        if (curTier > 0) {
                            drawImage(74, spriteX, spriteY, 3);
                            resetClip();
                            drawTextLines(textFont, shadowFont, 169, null, boxX, boxY, 90, 50);
                            int barBase = levelData[ptr + 9];
                            int barVal = barBase - curTier;
                            drawMeter(spriteX - 35, spriteY, 70, 10, barVal, barBase);
                            break;
                        }
                        drawImage(74, spriteX, spriteY, 3);
                        drawTextLines(textFont, shadowFont, 167, null, boxX, boxY, 90, 100);
                        drawTextBox(textFont, popupX, popupY + 158, 206, 168, null, 4, 0);
                        leftKeyLabel = 73;
                        break;
                    }
                    int skipCheck;
                    // The assignment to skipCheck happens only when flag 0x08 is set, and the -1
                    // test guards the buildingSlots index; the order of the three tests must be
                    // kept.
                    if ((flags & 0x08) != 0
                            && (skipCheck = levelData[ptr + 18]) != -1
                            && buildingSlots[skipCheck + 2] == 0) {
                        // skipCheck is another unit id, so its name is read from that unit's
                        // 20-entry record.
                        String forgeName = IconBank.getString(166) + IconBank.getString(levelData[skipCheck * 20 + 16]);
                        drawTextLines(textFont, shadowFont, -1, forgeName, boxX, boxY, 90, 100);
                        break;
                    }
                    int statIdx = levelData[ptr + 17];
                    drawTextBox(mainFont, popupX, popupY + 158, 206, statIdx, null, 4, 0);
                    setClip(boxX, boxY, 90, 100);
                    int imageId = 46;
                    switch (unit) {
                        case 1:
                            imageId = 42;
                            break;
                        case 2:
                            imageId = 46;
                            break;
                        case 3:
                            imageId = 47;
                            break;
                        case 4:
                            imageId = 48;
                            break;
                        case 5:
                            imageId = 49;
                            break;
                        case 6:
                            imageId = 60;
                            break;
                        case 8:
                            imageId = 51;
                            break;
                        case 9:
                            imageId = 52;
                            break;
                        case 10:
                            imageId = 53;
                            break;
                        case 11:
                            imageId = 54;
                            break;
                        case 12:
                            imageId = 60;
                            break;
                        case 13:
                            imageId = 56;
                            break;
                        case 14:
                            imageId = 57;
                            break;
                        case 15:
                            imageId = 58;
                            break;
                        case 16:
                            imageId = 59;
                            break;
                        case 17:
                            imageId = 60;
                            break;
                        case 18:
                            imageId = 61;
                            break;
                        case 19:
                            imageId = 62;
                            break;
                        case 20:
                            imageId = 63;
                            break;
                        case 21:
                            imageId = 64;
                            break;
                        case 22:
                            imageId = 65;
                            break;
                        case 23:
                            imageId = 66;
                            break;
                        case 24:
                        case 25:
                        case 26:
                            // Three consecutive units map to consecutive images: 24, 25, 26 give
                            // 43, 44, 45.
                            imageId = unit + 43 - 24;
                            break;
                        case 27:
                        case 28:
                            // Units 27 and 28 give images 67 and 68.
                            imageId = unit + 67 - 27;
                            break;
                        case 29:
                        case 30:
                            // Units 29 and 30 give images 69 and 70.
                            imageId = unit + 69 - 29;
                            break;
                        case 31:
                            imageId = 71;
                            break;
                        case 32:
                            imageId = 72;
                            break;
                        case 33:
                            imageId = 73;
                            break;
                        default:
                            break;
                    }
                    int imageW = ImageInfo.width(imageId);
                    int imageH = ImageInfo.height(imageId);
                    int overflow;
                    // The preview box is 90 wide after the 3-pixel inset; images wider than 84 pan
                    // instead of being centred. The pan offset is animTick modulo twice the
                    // overflow, so overflow must be positive here to avoid a zero divisor.
                    if ((overflow = imageW - 84) > 0) {
                        // Too wide for the box: pan back and forth over time
                        int left = spriteX - 42;
                        int shift;
                        // Ping-pong pan: shift runs 0..2*overflow and is folded back above
                        // overflow, so the image slides left by up to overflow pixels and then
                        // returns. Example: a 120-wide image gives overflow 36, and animTick 50
                        // gives 50 % 72 = 50, folded to 22.
                        if ((shift = animTick % (overflow << 1)) > overflow) {
                            shift = (overflow << 1) - shift;
                        }
                        int drawX = left - shift;
                        int drawY = spriteY - imageH / 2;
                        drawImage(imageId, drawX, drawY, 20);
                        // The overlays are placed relative to the sprite's top-left corner, so
                        // they follow the pan.
                        if (unit == 12) {
                            drawImageAt(55, drawX + 7, drawY + 23);
                        }
                        if (unit == 6) {
                            drawImageAt(50, drawX + 9, drawY + 23);
                        }
                    } else {
                        int drawX = spriteX - imageW / 2;
                        int drawY = spriteY - imageH / 2;
                        drawImage(imageId, drawX, drawY, 20);
                        if (unit == 12) {
                            drawImageAt(55, drawX + 7, drawY + 23);
                        }
                        if (unit == 6) {
                            drawImageAt(50, drawX + 9, drawY + 23);
                        }
                    }
                    resetClip();
                    leftKeyLabel = 78;
                    break;
                }
                default:
                    break;
            }
                // Draw paging arrows (up/down) at the bottom centre of the dialog

                drawSprite(2, popupX + pw / 2 - 5, popupY + ph - 4 - arrowBounce, 10);
                drawSprite(3, popupX + pw / 2 + 5, popupY + ph - 4 + arrowBounce, 6);

                // Touch areas for the arrows
                addTouchArea(popupX + pw / 2 - 40, popupY + ph - 4 - 20, 40, 40, 2);
                addTouchArea(popupX + pw / 2, popupY + ph - 4 - 20, 40, 40, 3);
                rightKeyLabel = 74;
                if(pendingAction == 170){
                    // This confirmation shows half of the unit's price field, using integer
                    // division, so 25 shows 12.
                    int var7 = levelData[(selectedUnit * 20 + 5)]/2;
                    drawDialog(mainFont, IconBank.getString(170) + formatNumber(var7), 170, 60);
                    leftKeyLabel = 71;
                    rightKeyLabel = 72;
                }
            }
            break;
            case 7:
            {
                drawScene(3);
                int pw = 200;
                int ph = 200;
                int dlgX = midX - pw / 2;
                int dlgY = centerX(ph);
                int arrowX = dlgX + pw / 2;
                drawBattleFrame(dlgX, dlgY, pw, ph, 201, -1, 0);
                dlgX += 12; pw -= 24;
                // activeUnit must be a valid slot below 100 while this screen is shown, since it
                // indexes the unit arrays directly.
                int idx = activeUnit; int uid = unitType[idx]; int ust = unitState[idx];
                int ubase = uid * 20; int ulvl = unitLevel[idx];

                // Unit name
                mainFont.drawText(levelData[ubase + 16], arrowX, dlgY + 40, 3);
                int aw = imageWidth(1);                        // arrow width

                // Left prev arrow
                drawSprite(1, dlgX + aw / 2 + 4 - arrowBounce, dlgY + 40, 3);
                addTouchArea(dlgX + aw / 2 + 4 - 20, dlgY + 40 - 20, 40, 40, 4);
                // Right next arrow
                drawSprite(0, dlgX + pw - aw / 2 - 4 + arrowBounce, dlgY + 40, 3);
                addTouchArea(dlgX + pw - aw / 2 - 4 - 20, dlgY + 40 - 20, 40, 40, 5);

                if (ust == 0) {
                    drawTimerPanel(dlgX, dlgY + 25, pw, 200, 209, slotProgress[idx], computeDuration(uid));
                } else if (ust == 6) {
                    drawTimerPanel(dlgX, dlgY + 25, pw, 200, 211, slotProgress[idx], halfCost(idx));
                } else if (ust == 7) {
                    drawTimerPanel(dlgX, dlgY + 25, pw, 200, 210, slotProgress[idx], thirdCost(idx));
                } else {
                    // Unit level indexes levelMultipliers, so it must stay in 0..3. Stats are
                    // scaled in percent; for example, base 40 at level 2 shows 40 * 150 / 100 =
                    // 60.
                    int tier = ulvl; int mult = levelMultipliers[tier];
                    drawCaption(dlgX, dlgY + 60, 202, formatNumber(levelData[ubase + 14] * mult / 100));
                    drawCaption(dlgX, dlgY + 79, 203, formatNumber(levelData[ubase + 6] * mult / 100));

                    // Cost bar
                    int cm = 80; // cost max
                    int cv = levelData[ubase + 11] * mult / 100;
                    mainFont.drawText(204, dlgX, dlgY + 98, 6);
                    int bw = imageWidth(13), bh = imageHeight(13);
                    int barBase = dlgX + pw - bw * 4;
                    drawTiledBar(barBase, dlgY + 98 - bh / 2, 13, 14, 4, cv, cm, 1);

                    // Level bar, skipped for two kinds of units
                    int lvlKey = levelData[ubase + 15];
                    // Units whose levelData field 15 is 5 or 3 show no level bar.
                    if (lvlKey != 5 && lvlKey != 3) {
                        mainFont.drawText(205, dlgX, dlgY + 136, 6);
                        int barBase2 = dlgX + pw - bw * 3;
                        drawTiledBar(barBase2, dlgY + 136 - bh / 2, 13, 14, 3, tier, 3, 1);
                    }

                    // HP bar
                    int hp = unitHealth[idx];
                    int mHp = levelData[ubase + 8];
                    int hpY = dlgY + 117 - 6;
                    mainFont.drawText(206, dlgX, dlgY + 117, 6);
                    int hpW = 80; int hpBase = dlgX + pw - hpW;
                    MainMenu.fillRect(hpBase, hpY, hpW, 12, 50, 50, 50);
                    // The bar fill and percentage divide by the maximum HP in field 8, so that
                    // field must be non-zero. Example: hp 30 of 120 fills 20 of 80 pixels and
                    // shows 25%.
                    MainMenu.fillRect(hpBase, hpY, hp * hpW / mHp, 12, 50, 250, 50);
                    String hpS = (hp * 100 / mHp) + "%";
                    drawString(hpS, hpBase + 40, hpY + 6, 3);

                    // Action caption with its price
                    if (attackPhase != 0) {
                        int kind = 0, val2 = 0;
                        if (attackPhase == 1) { kind = 207; val2 = upgradeCost(idx); }
                        if (attackPhase == 2) { kind = 208; val2 = priceOf(idx); }
                        String s = IconBank.getString(kind) + " (" + formatNumber(val2) + ")";
                        int sw = shadowFont.stringWidth(s);
                        int bw2 = 88;
                        // The caption box is at least 88 wide and grows to the text width plus 6
                        // pixels of padding on each side.
                        if (sw > bw2 - 12) bw2 = sw + 12;
                        MainMenu.fillRect(arrowX - bw2 / 2, dlgY + 170, bw2, 18, 20, 145, 255);
                        drawString(s, arrowX, dlgY + 170 + 9, 3);

                        // Up/down arrows when there is more than one choice
                        if (mouseY > 1) {
                            int by = dlgY + 170;
                            drawSprite(2, arrowX, by - arrowBounce, 33);
                            addTouchArea(arrowX - 20, by - 40, 40, 40, 2);
                            by += 18;
                            drawSprite(3, arrowX, by + arrowBounce, 17);
                            addTouchArea(arrowX - 20, by, 40, 40, 3);
                        }
                        leftKeyLabel = 73;
                    }
                }
                rightKeyLabel = 74;

                // Overlays
                if (pendingAction == 213) {
                    int bcost = priceOf(activeUnit);
                    drawDialog(mainFont, IconBank.getString(213) + formatNumber(bcost), 170, 60);
                    leftKeyLabel = 71; rightKeyLabel = 72;
                } else if (pendingAction == 214) {
                    int ucost = upgradeCost(activeUnit);
                    drawDialog(mainFont, IconBank.getString(214) + formatNumber(ucost), 170, 60);
                    leftKeyLabel = 71; rightKeyLabel = 72;
                }
            }
            break;
            case 17:
                drawScene(7);
                leftKeyLabel = 88; rightKeyLabel = 81;
                break;
            case 16:
                drawScene(7);
                leftKeyLabel = 87; rightKeyLabel = 81;
                break;
            case 8:
            {
                drawScene(3);
                int pw = 200;
                int ph = 200;
                int dlgX = midX - pw / 2;
                int dlgY = centerX(ph);
                drawBattleFrame(dlgX, dlgY, pw, ph, 215, -1, (dayCount > 1) ? 1 : 0);
                dlgX += 12; pw -= 24;
                int idx = activeSlot;
                mainFont.drawText(216, dlgX, dlgY + 40, 6);
                drawTiledBar(dlgX + pw - imageWidth(13) * 4, dlgY + 40 - imageHeight(13) / 2, 13, 14, 4, entityMorale[idx], 80, 1);
                int xx = dlgX + 5;
                mainFont.drawText(217, dlgX, dlgY + 60, 6);
                drawStatBar(xx, dlgY + 60 + 9, 100, 10, entityStatA[idx], 100);
                mainFont.drawText(218, dlgX, dlgY + 90, 6);
                drawStatBar(xx, dlgY + 90 + 9, 100, 10, entityStatB[idx], 100);
                mainFont.drawText(219, dlgX, dlgY + 120, 6);
                drawStatBar(xx, dlgY + 120 + 9, 100, 10, entityStatC[idx], 100);
                mainFont.drawText(220, dlgX, dlgY + 150, 6);
                drawStatBar(xx, dlgY + 150 + 9, 100, 10, entityFatigue[idx], 100);
                mainFont.drawText(221, dlgX, dlgY + 180, 6);
                int ep = entityHealth2[idx];
                // Values of 24 or more are shown in whole days, with the hours truncated. For
                // example, 50 shows as 2 days.
                if (ep >= 24) {
                    mainFont.drawString(String.valueOf(ep / 24) + IconBank.getString(222), dlgX + pw, dlgY + 180, 10);
                } else {
                    mainFont.drawString(String.valueOf(ep) + IconBank.getString(223), dlgX + pw, dlgY + 180, 10);
                }
            }
            rightKeyLabel = 81;
            break;
            case 22:
                drawScene(3);
                // actionTimer shrinks by a third each frame, using integer division, for an
                // ease-out slide. Below 3 it snaps to 0 and the next phase starts.
                if ((actionTimer -= actionTimer / 3) < 3) {
                    actionTimer = 0;
                    frameCounter++;
                }
                // The titles slide only while frameCounter is negative, so this screen must be
                // entered with a negative counter to show them.
                if (frameCounter < 0) {
                    int var1 = midY - 15;
                    int var5 = midY + 15;
                    drawSlidingText(titleFont, 234, midX - actionTimer, var1, 0, 1);
                    drawSlidingText(titleFont, 235, midX + actionTimer, var5, 0, 1);
                } else if (drawFadeTiles(frameCounter, 0) != 0) {
                    handleCommand(23);
                }
                break;
            case 19:
            {
                drawScene(3);
                if ((actionTimer -= actionTimer / 3) < 3) {
                    actionTimer = 0;
                    drawFadeTiles(frameCounter++, 0);
                }
                drawSlidingText(titleFont, 236, midX - actionTimer, screenHeight / 3, 1, 1);
                drawSlidingText(titleFont, 237, midX + actionTimer, screenHeight / 3 + 30, 1, 1);
                leftKeyLabel = 85;
                break;
            }
            case 11:
                // Animated cursor on the selected grid cell
                drawScene(7);
                int fcol = choiceKind == 0 ? 558 : 598;
                // Cells are 24 pixels; ammo and baseY are the grid's screen offsets, and 12 is
                // added to centre on the cell.
                int posX = cursorX * 24 + ammo;
                int posY = cursorY * 24 + baseY;
                // The cursor cycles through four consecutive frames using animTick.
                int frm = fcol + animTick % 4;
                drawSprite(frm, posX + 12, posY + 12, 33);
                leftKeyLabel = 85; rightKeyLabel = 81;
                break;

            case 20:
                drawScene(3);
                if ((actionTimer -= actionTimer / 3) < 3) {
                    actionTimer = 0;
                    // The fade does not advance while a MainMenu request is pending, so the screen
                    // holds until the request clears.
                    if (MainMenu.pendingRequest == -1) drawFadeTiles(frameCounter++, 0);
                }
                drawSlidingText(titleFont, 236, midX - actionTimer, screenHeight / 3, 1, 1);
                drawSlidingText(titleFont, 237, midX + actionTimer, screenHeight / 3 + 30, 1, 1);
                leftKeyLabel = 85;
                break;

            case 10:
            {
                drawScene(2);
                int pw = 230;
                int ph = 180;
                int dlgX = midX - pw / 2;
                int dlgY = centerX(ph);
                drawBattleFrame(dlgX, dlgY, pw, ph, 172 + choiceKind, -1, 1);
                dlgX += 12; pw -= 24;
                // The && binds tighter than ||, so each choice kind is tested only against its own
                // disabled bit.
                if (choiceKind == 0 && ((disabledFlags & 0x20000000) != 0) || choiceKind == 1 && ((disabledFlags & 0x10000000) != 0)) {
                    drawTextLines(mainFont, altFont, 165, null, dlgX, dlgY + 40, 206, 70);
                } else {
                    // Even entries are amounts and odd entries are prices, so choiceIndex must be
                    // 0..2.
                    int price = pointsTable[choiceIndex * 2];
                    // Amount and price labels
                    String riceS = IconBank.getString(176) + " " + price;
                    riceS += IconBank.getString(177);
                    mainFont.drawString(riceS, dlgX + 103, dlgY + 40 + 9, 3);

                    String coinS = IconBank.getString(178) + " " + formatNumber(pointsTable[choiceIndex * 2 + 1]);
                    mainFont.drawString(coinS, dlgX + 103, dlgY + 60 + 18 + 9, 3);
                    // Up/down arrows to change the amount
                    int ax = dlgX + 103, ay = dlgY + 40 + 2;
                    drawSprite(2, ax, ay - arrowBounce, 33);
                    addTouchArea(ax - 20, ay - 40, 40, 40, 2);
                    ay = dlgY + 40 + 18;
                    drawSprite(3, ax, ay + arrowBounce, 17);
                    addTouchArea(ax - 20, ay, 40, 40, 3);
                    leftKeyLabel = 73;
                }
                drawTextArea(mainFont, dlgX, dlgY + 110, 166, 58, 174 + choiceKind);
                int bw = 35, bh = 45;
                int bx = dlgX + 206 - bw;
                int by = dlgY + 110 + 9;
                MainMenu.fillRect(bx, by, bw, bh, 20, 70, 170);
                // Choice kinds 0 and 2 use the 558 sprite set, and others use 598. Each set
                // animates over 4 frames.
                int spr = choiceKind != 0 && choiceKind != 2 ? 598 : 558;
                drawSprite(spr + animTick % 4, bx + 17, by + 22, 3);
                rightKeyLabel = 81;
            }
            break;

            case 9:
                drawScene(3);
                break;

            default:
                break;
        }

        // Two striped bands across the screen, jittered each frame

        if (paused) {
            int midY1 = screenHeight / 3;
            int col = 30;
            int row = 10;
            // Each band is cut into 30-pixel columns. Every column shifts the same image by a
            // fresh random offset of up to 10 pixels, which makes the jitter.
            int xStart = -randomRange(0, 10);
            int yStart = midY1 - randomRange(0, 10);
            int xx = 0;
            while (xx < screenWidth) {
                setClip(xx, midY1, col, row);
                drawImageAt(87, xStart + xx, yStart);
                xx += col;
            }
            // The second band sits at two thirds of the screen height.
            int midY2 = midY1 + midY1;
            xStart = -randomRange(0, 10);
            yStart = midY2 - randomRange(0, 10);
            xx = 0;
            while (xx < screenWidth) {
                setClip(xx, midY2, col, row);
                drawImageAt(87, xStart + xx, yStart);
                xx += col;
            }
            // The clip is reset so later drawing is not confined to the last band column.
            resetClip();
        }
    }

}
