/**
 * Battle map state. All tables are static and sized here: 100 building slots, 200 entities, and 8
 * path-node entries per slot. Per-type data in levelData uses a stride of 20: +1 width in cells,
 * +2 height in cells, +5 cost, +7 build time, +8 health, +15 kind and +16 label text.
 */
final class BattleMenu extends BaseCanvas {
    private static int[] directionDeltas;
    private static boolean paused;
    private static int level;
    private static int levelId;
    private static int bonusCount;
    static int mapWidth;
    private static int mapHeight;
    private static byte[] cellMarks;
    private static byte[] cellOwners;
    static int viewX;
    static int viewY;
    private static int animTick;
    private static int defaultViewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int cursorX;
    private static int cursorY;
    private static int combo;
    private static int lastMouseX;
    private static int hitCount;
    private static int moveSteps;
    private static int boundsWidth;
    private static int boundsHeight;
    private static byte[] nameBuffer;
    private static int[] tileFlags;
    private static byte[] unitType;
    private static byte[] unitState;
    private static byte[] unitLevel;
    private static short[] slotPixelX;
    private static short[] buildingY;
    private static short[] unitPos;
    private static short[] slotProgress;
    private static short[] unitHealth;
    private static byte[] slotFlag;
    private static short[] pathNodes;
    private static int selectedUnit;
    private static int[] levelMultipliers;
    private static int[] entityPixelX;
    private static int[] entityHealth;
    private static short[] entityPrevX;
    private static short[] entityHeight;
    private static int autoPlay;
    private static int[] kickOffsetsX;
    private static int[] kickOffsetsY;
    private static int[] kickOffsetsA;
    private static int[] kickOffsetsB;
    private static int[] kickOffsetsC;
    private static int[] kickOffsetsD;
    private static short[] edgeMaskTable;
    static int tickCount;
    private static int cursorCellX;
    private static int cursorCellY;

    /**
     * Draws one slot's sprite by its type at (x, y). Some types also draw the entity icons held in
     * that slot's path-node block, at offsets taken from the kickOffsets table for that type.
     */
    private static void drawSlot(final int x, final int y, final int slot) {
        switch (unitType[slot]) {
            case 0: {
                BaseCanvas.drawImage(41, x, y);
                break;
            }
            case 1: {
                BaseCanvas.drawImage(42, x, y);
                break;
            }
            case 2: {
                BaseCanvas.drawImage(46, x, y);
                break;
            }
            case 3: {
                BaseCanvas.drawImage(47, x, y);
                break;
            }
            case 4: {
                BaseCanvas.drawImage(48, x, y);
                break;
            }
            case 5: {
                BaseCanvas.drawImage(49, x, y);
                break;
            }
            case 6: {
                BaseCanvas.drawImage(60, x, y);
                BaseCanvas.drawImage(50, x + 9, y + 23);
                break;
            }
            case 8: {
                BaseCanvas.drawImage(51, x, y);
                break;
            }
            case 9: {
                BaseCanvas.drawImage(52, x, y);
                if (slot != -1) {
                    // Each slot owns 8 consecutive pathNodes entries, so slot 3 starts at entry
                    // 24. Entries holding -1 are empty seats and are skipped.
                    int node = slot << 3;
                    for (int i = 0; i < 3; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            // The offset tables hold (x, y) pairs, so seat i uses entries 2i and
                            // 2i+1.
                            final int iconX = x + BattleMenu.kickOffsetsX[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsX[(i << 1) + 1];
                            BaseCanvas.drawIcon(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                BaseCanvas.drawImage(53, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 4; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsY[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsY[(i << 1) + 1];
                            BaseCanvas.drawIcon(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 11: {
                BaseCanvas.drawImage(54, x, y);
                break;
            }
            case 12: {
                BaseCanvas.drawImage(60, x, y);
                BaseCanvas.drawImage(55, x + 7, y + 23);
                break;
            }
            case 13: {
                BaseCanvas.drawImage(56, x, y);
                break;
            }
            case 14: {
                BaseCanvas.drawImage(57, x, y);
                break;
            }
            case 15: {
                BaseCanvas.drawImage(58, x, y);
                break;
            }
            case 16: {
                BaseCanvas.drawImage(59, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 4; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsA[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsA[(i << 1) + 1];
                            BaseCanvas.drawIcon(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 17: {
                BaseCanvas.drawImage(60, x, y);
                break;
            }
            case 18: {
                BaseCanvas.drawImage(61, x, y);
                break;
            }
            case 19: {
                BaseCanvas.drawImage(62, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 8; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsB[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsB[(i << 1) + 1];
                            BaseCanvas.drawIcon(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 20: {
                BaseCanvas.drawImage(63, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 8; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsC[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsC[(i << 1) + 1];
                            BaseCanvas.drawIcon(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 21: {
                BaseCanvas.drawImage(64, x, y);
                break;
            }
            case 22: {
                BaseCanvas.drawImage(65, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 8; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsD[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsD[(i << 1) + 1];
                            BaseCanvas.drawIcon(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 23: {
                BaseCanvas.drawImage(66, x, y);
                break;
            }
            case 24:
            case 25:
            case 26: {
                // Types 24 to 26 map onto consecutive images 43 to 45.
                BaseCanvas.drawImage(43 + (unitType[slot] - 24), x, y);
                break;
            }
            case 27:
            case 28: {
                // Types 27 and 28 map onto images 67 and 68.
                BaseCanvas.drawImage(67 + (unitType[slot] - 27), x, y);
                final short entity;
                if (slot != -1 && (entity = BattleMenu.pathNodes[slot]) != -1) {
                    BaseCanvas.drawIcon(BattleMenu.entityPrevX[entity], x - 44, y - 35);
                    break;
                }
                break;
            }
            case 29:
            case 30: {
                // Types 29 and 30 map onto images 69 and 70.
                BaseCanvas.drawImage(69 + (unitType[slot] - 29), x, y);
                break;
            }
            case 31: {
                BaseCanvas.drawImage(71, x, y);
                break;
            }
            case 32: {
                BaseCanvas.drawImage(72, x, y);
                break;
            }
            case 33: {
                BaseCanvas.drawImage(73, x, y);
                break;
            }
            case 7: {
                break;
            }
            // Types with no sprite of their own fall back to an outlined box labelled with the
            // type's text.
            default: {
                drawHealthBar(x, y, slot);
                break;
            }
        }
    }

    /**
     * Draws a box the size of the type's footprint. Each cell is 24 pixels, and the box grows
     * upward from y, which is the footprint's bottom edge. A slot of -1 draws nothing.
     */
    private static void drawHealthBar(final int x, final int y, final int slot) {
        if (slot == -1) {
            return;
        }
        final byte type = BattleMenu.unitType[slot];
        final int widthCells = BattleMenu.levelData[type * 20 + 1];
        final int heightCells = BattleMenu.levelData[type * 20 + 2];
        final int width = widthCells * 24;
        final int height = heightCells * 24;
        BaseCanvas.drawFrame(x, y - height, width, height, 15790080, 8421376);
        BaseCanvas.drawText(BattleMenu.levelData[type * 20 + 16], x + width / 2, y - height / 2, 3);
    }

    /**
     * Draws a grey frame with a green fill of value/max of its inner width. For example, width 72
     * with value 1 and max 4 gives (72 - 2) * 1 / 4 = 17 pixels. A max of zero or less draws the
     * bar full instead of dividing by zero.
     */
    private static void drawMeter(final int x, final int y, final int width, final int height, final int value, final int max) {
        MainMenu.drawShadedBox(x, y, width, height, 50, 50, 50);
        final int innerWidth = width - 2;
        final int filledWidth = (max > 0) ? (innerWidth * value / max) : innerWidth;
        MainMenu.drawShadedBox(x + 1, y + 1, filledWidth, height - 2, 50, 250, 50);
    }

    /**
     * Fills cells tiles with two images split at value/max, clamping value to max. Flag bit 1
     * swaps to images 14 and 13 and measures the tail instead of the lead. The width is computed
     * in pixels, so a split can land inside a tile. For example, with 4 tiles of 10 pixels and
     * value 3 of 8, the lead is 15 pixels: one whole tile plus 5 pixels. max must not be zero.
     */
    private static void drawTiledBar(int x, final int y, int leadImage, int tailImage, final int cells, int value, final int max, final int flags) {
        if (value > max) {
            value = max;
        }
        final int tileWidth = BaseCanvas.imageWidth(13);
        final int total = tileWidth * cells;
        int tailWidth;
        int leadWidth;
        if ((flags & 0x1) != 0x0) {
            leadImage = 14;
            tailImage = 13;
            tailWidth = total * value / max;
            leadWidth = total - tailWidth;
        }
        else {
            leadWidth = total * value / max;
            tailWidth = total - leadWidth;
        }
        while (leadWidth >= tileWidth) {
            BaseCanvas.drawTile(leadImage, x, y);
            x += tileWidth;
            leadWidth -= tileWidth;
        }
        if (leadWidth > 0) {
            BaseCanvas.drawRegion(leadImage, x, y, 0, 0, leadWidth, BaseCanvas.imageHeight(leadImage));
        }
        // A tail image below 0 draws only the lead part.
        if (tailImage >= 0) {
            if (leadWidth > 0) {
                // Completes the split tile with the tail image's matching right part, so the seam
                // lines up at the same pixel.
                BaseCanvas.drawRegion(tailImage, x + leadWidth, y, leadWidth, 0, tileWidth - leadWidth, BaseCanvas.imageHeight(leadImage));
                x += tileWidth;
            }
            while (tailWidth >= tileWidth) {
                BaseCanvas.drawTile(tailImage, x, y);
                x += tileWidth;
                tailWidth -= tileWidth;
            }
        }
    }

    /**
     * Draws the construction panel above the footprint: a frame, a three-part base strip and a
     * progress meter. slotProgress counts down, so total minus progress is the work already done.
     */
    private static void drawSlotPanel(final int x, final int y, final int slot, final int total) {
        final byte type = BattleMenu.unitType[slot];
        final int width = BattleMenu.levelData[type * 20 + 1] * 24;
        final int height = BattleMenu.levelData[type * 20 + 2] * 24;
        final int top = y - (height + 24);
        BaseCanvas.drawPanel(x, top, width, height, 50, 1);
        int image = 51;
        final int baseY = top + height;
        int drawX = x;
        final int partHeight = BaseCanvas.imageHeight(image);
        // Image 51 is cut into three equal columns: left cap, middle and right cap.
        final int partWidth = BaseCanvas.imageWidth(image) / 3;
        // left cap, repeated middle part, right cap
        BaseCanvas.drawRegion(image, drawX, baseY, 0, 0, partWidth, partHeight);
        drawX += partWidth;
        int remaining;
        // Middle columns repeat while more than one column of width remains. Any remainder is
        // drawn as a cropped middle column so that the right cap ends exactly at x + width.
        for (remaining = width - partWidth - partWidth; remaining > partWidth; remaining -= partWidth) {
            BaseCanvas.drawRegion(image, drawX, baseY, partWidth, 0, partWidth, partHeight);
            drawX += partWidth;
        }
        if (remaining > 0) {
            BaseCanvas.drawRegion(image, drawX, baseY, partWidth, 0, remaining, partHeight);
            drawX += remaining;
        }
        BaseCanvas.drawRegion(image, drawX, baseY, partWidth + partWidth, 0, partWidth, partHeight);
        final int halfWidth;
        // The meter is half the panel width, capped at 72 pixels.
        final int meterWidth = ((halfWidth = width / 2) > 72) ? 72 : halfWidth;
        final int meterOffsetX = (width - meterWidth) / 2;
        final int meterOffsetY = (height - 10) / 2;
        drawMeter(x + meterOffsetX, top + meterOffsetY - 8, meterWidth, 10, total - BattleMenu.slotProgress[slot], total);
    }

    private static boolean hasFlag(final int cellX, final int cellY, final int flag) {
        return cellX >= 0 && cellX < BattleMenu.mapWidth && cellY >= 0 && cellY < BattleMenu.mapHeight && (BattleMenu.tileFlags[cellX + cellY * BattleMenu.mapWidth] & 0x40) != 0x0;
    }

    /**
     * Recomputes the edge sprite of a flagged (0x40) cell from its four neighbours. Cells off the
     * map or without the flag are left unchanged.
     */
    private static void updateEdgeTile(final int cellX, final int cellY) {
        if (cellX < 0 || cellX >= BattleMenu.mapWidth || cellY < 0 || cellY >= BattleMenu.mapHeight) {
            return;
        }
        final int index;
        if ((BattleMenu.tileFlags[index = cellX + cellY * BattleMenu.mapWidth] & 0x40) == 0x0) {
            return;
        }
        // bit mask of neighbours (up, right, down, left) carrying the same flag
        int mask = 0;
        if (hasFlag(cellX, cellY - 1, 64)) {
            mask |= 0x1;
        }
        if (hasFlag(cellX + 1, cellY, 64)) {
            mask |= 0x2;
        }
        if (hasFlag(cellX, cellY + 1, 64)) {
            mask |= 0x4;
        }
        if (hasFlag(cellX - 1, cellY, 64)) {
            mask |= 0x8;
        }
        // The mask ranges from 0 to 15, so edgeMaskTable needs 16 entries.
        BattleMenu.cellMarks[index] = (byte)BattleMenu.edgeMaskTable[mask];
    }

    /**
     * Toggles bit 0x40 on a single cell, setting it for unit 0 or clearing it for unit 1. This
     * costs 25, unless autoPlay is 1, and is allowed only when the footprint is fully free.
     */
    private static void applyModeAt(final int cellX, final int cellY) {
        final int index = cellX + cellY * BattleMenu.mapWidth;
        if (countAvailable(cellX, cellY) == 0) {
            if (MainMenu.totalScore < 25 && BattleMenu.autoPlay != 1) {
                MainMenu.showMessage(232);
                return;
            }
            switch (BattleMenu.selectedUnit) {
                case 0: {
                    final int[] tileFlags = BattleMenu.tileFlags;
                    tileFlags[index] |= 0x40;
                    // Bits 0x40 and 0x20 are kept exclusive. Setting one clears the other.
                    tileFlags[index] &= 0xFFFFFFDF;
                    break;
                }
                case 1: {
                    final int[] tileFlags = BattleMenu.tileFlags;
                    tileFlags[index] &= 0xFFFFFFBF;
                    tileFlags[index] |= 0x20;
                    BattleMenu.cellMarks[index] = IconBank.tileVariant(BattleMenu.bonusCount, index + 2);
                    unmarkCell(index);
                    break;
                }
            }
            // The neighbours are recomputed as well as the cell itself, because each neighbour's
            // edge mask depends on this cell's flag.
            updateEdgeTile(cellX - 1, cellY);
            updateEdgeTile(cellX + 1, cellY);
            updateEdgeTile(cellX, cellY - 1);
            updateEdgeTile(cellX, cellY + 1);
            updateEdgeTile(cellX, cellY);
            // Only manual play (autoPlay 0) pays the cost and shows the floating cost text.
            if (BattleMenu.autoPlay == 0) {
                MainMenu.subtractStat(25, 4);
                addMessage(cellX * 24 + 12, cellY * 24 + 12, -25);
            }
        }
    }

    /**
     * Selects a placeable type. It resizes the footprint from levelData, resets every footprint
     * mark to free (2), then clamps the cursor and re-evaluates blocking for the new size.
     * nameBuffer holds 100 entries, so width times height must not exceed 100.
     */
    private static void loadLevel(final int unit) {
        final int base = unit * 20;
        BattleMenu.boundsWidth = BattleMenu.levelData[base + 1];
        BattleMenu.boundsHeight = BattleMenu.levelData[base + 2];
        for (int i = 0; i < BattleMenu.boundsWidth * BattleMenu.boundsHeight; ++i) {
            BattleMenu.nameBuffer[i] = 2;
        }
        BattleMenu.selectedUnit = unit;
        scrollBy(0, 0);
        countAvailable(BattleMenu.cursorX, BattleMenu.cursorY);
    }

    /**
     * Moves the menu selection, wrapping both ways. -1 goes to the last entry or column, and one
     * past the end goes to 0. Each pathTable row stores pairs, so the column count is length / 2
     * and the unit id is at 2 * column.
     */
    private static void selectEntry(int entry, int column) {
        final int length = pathTable.length;
        if (entry < 0) {
            entry = length - 1;
        }
        if (entry >= length) {
            entry = 0;
        }
        final int columns;
        if (column < 0) {
            column = (columns = pathTable[entry].length / 2) - 1;
        }
        else {
            columns = pathTable[entry].length / 2;
        }
        if (column >= columns) {
            column = 0;
        }
        BattleMenu.cursorCellX = entry;
        BattleMenu.cursorCellY = column;
        BattleMenu.selectedUnit = pathTable[BattleMenu.cursorCellX][BattleMenu.cursorCellY << 1];
        BaseCanvas.playSound(4);
    }

    // marks each footprint cell as free (2) or blocked (3) and returns the number of blocked cells
    private static int countAvailable(final int cellX, final int cellY) {
        int blocked = 0;
        int footprint = 0;
        int mask = 0;
        int expected = 0;
        switch (BattleMenu.levelId) {
            case 4: {
                if (BattleMenu.selectedUnit == 0) {
                    mask = 588;
                    expected = 512;
                    break;
                }
                mask = 588;
                expected = 576;
                break;
            }
            case 5: {
                mask = 588;
                expected = 512;
                break;
            }
        }
        for (int i = 0; i < BattleMenu.boundsHeight; ++i) {
            // The footprint index advances on every cell, so it stays row-major across rows:
            // footprint = i * boundsWidth + j.
            for (int cell = cellX + (cellY + i) * BattleMenu.mapWidth, j = 0; j < BattleMenu.boundsWidth; ++j, ++cell, ++footprint) {
                final byte mark = BattleMenu.nameBuffer[footprint];
                if (mark == 0 || mark == 1) {
                    continue;
                }
                if ((BattleMenu.tileFlags[cell] & mask) == expected) {
                    BattleMenu.nameBuffer[footprint] = 2;
                }
                else {
                    BattleMenu.nameBuffer[footprint] = 3;
                    ++blocked;
                }
            }
        }
        return blocked;
    }

    /**
     * Builds the selected type with its top-left at the given cell. It returns the new slot, or -1
     * when the footprint is blocked (message 231), funds are short (message 232) or all 100 slots
     * are in use. The footprint is checked before the cost.
     */
    private static int placeSlot(final int cellX, final int cellY, final int command) {
        if (countAvailable(cellX, cellY) != 0) {
            MainMenu.showMessage(231);
            return -1;
        }
        final int base = BattleMenu.selectedUnit * 20;
        final int cost = BattleMenu.levelData[base + 5];
        if (MainMenu.totalScore >= cost || BattleMenu.autoPlay == 1) {
            int slot = -1;
            for (int i = 0; i < 100; ++i) {
                if (BattleMenu.unitType[i] == -1) {
                    slot = i;
                    break;
                }
            }
            if (slot == -1) {
                return -1;
            }
            int cell = cellX + cellY * BattleMenu.mapWidth;
            // After each row, the index jumps from the end of that row to the start of the
            // footprint's next map row.
            for (int j = 0; j < BattleMenu.boundsHeight; ++j, cell += BattleMenu.mapWidth - BattleMenu.boundsWidth) {
                for (int k = 0; k < BattleMenu.boundsWidth; ++k, ++cell) {
                    // Bit 0x4 and cellOwners mark occupied cells. removeSlot clears both, so the
                    // two must stay in step.
                    BattleMenu.tileFlags[cell] |= 0x4;
                    BattleMenu.cellOwners[cell] = (byte)slot;
                }
            }
            final int pixelX = cellX * 24;
            // pixelY is the footprint's bottom edge, not its top. Drawing and messages rely on
            // this.
            final int pixelY = cellY * 24 + BattleMenu.boundsHeight * 24;
            BattleMenu.unitType[slot] = (byte)BattleMenu.selectedUnit;
            switch (BattleMenu.levelData[base + 15]) {
                case 3: {
                    setSlotState(slot, 3);
                    break;
                }
                default: {
                    setSlotState(slot, 0);
                    break;
                }
            }
            BattleMenu.slotPixelX[slot] = (short)pixelX;
            BattleMenu.buildingY[slot] = (short)pixelY;
            BattleMenu.unitPos[slot] = (short)(cellX + cellY * BattleMenu.mapWidth);
            BattleMenu.unitHealth[slot] = (short)BattleMenu.levelData[base + 8];
            // Under autoPlay, a building that would start construction (state 0) skips straight to
            // state 1 with no progress left.
            if (BattleMenu.unitState[slot] == 0 && BattleMenu.autoPlay != 0) {
                BattleMenu.slotProgress[slot] = 0;
                setSlotState(slot, 1);
            }
            // Slots go into the render queue as slot + 200. removeSlot uses the same offset.
            insertRenderQueue(slot + 200);
            if (BattleMenu.autoPlay == 0) {
                MainMenu.subtractStat(cost, 4);
                addMessage(pixelX + BattleMenu.boundsWidth * 24 / 2, pixelY - BattleMenu.boundsHeight * 24 / 2, -cost);
            }
            if (command != -1) {
                handleCommand(command);
            }
            return slot;
        }
        MainMenu.showMessage(232);
        return -1;
    }

    /**
     * Sets a slot's state and loads the matching countdown into slotProgress. An empty slot (type
     * -1) is ignored.
     */
    private static void setSlotState(final int slot, final int state) {
        final byte type;
        if ((type = BattleMenu.unitType[slot]) == -1) {
            return;
        }
        BattleMenu.unitState[slot] = (byte)state;
        switch (state) {
            case 0: {
                BattleMenu.slotProgress[slot] = (short)computeDuration(type);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                BattleMenu.slotProgress[slot] = 0;
                break;
            }
            case 5: {
                BattleMenu.slotProgress[slot] = 0;
                break;
            }
            case 6: {
                // State 6 counts down half the build time. If that is already 0, the refund is
                // paid and the slot is removed at once, so the slot is empty when this returns.
                BattleMenu.slotProgress[slot] = (short)halfCost(slot);
                if (BattleMenu.slotProgress[slot] != 0) {
                    break;
                }
                final int price;
                MainMenu.addStat(price = priceOf(slot), 1);
                addMessage(BattleMenu.slotPixelX[slot], BattleMenu.buildingY[slot], price);
                removeSlot(slot);
                break;
            }
            case 4: {
                break;
            }
            case 7: {
                BattleMenu.slotProgress[slot] = (short)thirdCost(slot);
                break;
            }
        }
    }

    /**
     * Frees the footprint cells, releases every entity whose entityHeight refers to this slot,
     * then empties the slot and removes it from the render queue.
     */
    private static void removeSlot(final int slot) {
        final byte type;
        if ((type = BattleMenu.unitType[slot]) == -1) {
            return;
        }
        int widthCells = BattleMenu.levelData[type * 20 + 1];
        int heightCells = BattleMenu.levelData[type * 20 + 2];
        // The start cell works out to unitPos itself, the top-left of the footprint.
        for (int row = BattleMenu.unitPos[slot] % BattleMenu.mapWidth + BattleMenu.unitPos[slot] / BattleMenu.mapWidth * BattleMenu.mapWidth; heightCells > 0; --heightCells, row += BattleMenu.mapWidth) {
            for (int i = 0; i < widthCells; ++i) {
                BattleMenu.cellOwners[row + i] = -1;
                BattleMenu.tileFlags[row + i] &= 0xFFFFFFFB;
            }
        }
        if (BattleMenu.slotFlag[slot] > 0) {
            for (int j = 0; j < 200; ++j) {
                if (BattleMenu.entityHeight[j] == slot) {
                    releaseTarget(j);
                }
            }
        }
        clearSlot(slot);
        removeRenderQueue(slot + 200);
    }

    /**
     * Centre of the sprite's box: offsetTable holds 8 values per type, with +0 and +1 the offset
     * and +6 and +7 the size.
     */
    private static int slotCenterX(final int slot) {
        final int offset = BattleMenu.unitType[slot] << 3;
        return BattleMenu.slotPixelX[slot] + offsetTable[offset] + offsetTable[offset + 6] / 2;
    }

    private static int slotCenterY(final int slot) {
        final int offset = BattleMenu.unitType[slot] << 3;
        return BattleMenu.buildingY[slot] + offsetTable[offset + 1] + offsetTable[offset + 7] / 2;
    }

    /**
     * Build time in ticks is twice the table value. For example, a value of 45 gives 45 * 60 / 30
     * = 90.
     */
    private static int computeDuration(final int type) {
        return BattleMenu.levelData[type * 20 + 7] * 60 / 30;
    }

    /**
     * A third of the build time. For example, a value of 45 gives 45 * 60 / 3 / 30 = 30 ticks.
     */
    private static int thirdCost(final int slot) {
        return BattleMenu.levelData[BattleMenu.unitType[slot] * 20 + 7] * 60 / 3 / 30;
    }

    /**
     * Half the build time. For example, a value of 45 gives 45 ticks. Integer division can make
     * this 0 for values of 0 to 2.
     */
    private static int halfCost(final int slot) {
        return BattleMenu.levelData[BattleMenu.unitType[slot] * 20 + 7] * 60 / 2 / 30;
    }

    /**
     * The refund is half of the cost scaled by the level multiplier. For example, cost 200 at
     * level 1 (120%) gives 200 * 120 / 100 / 2 = 120.
     */
    private static int priceOf(final int slot) {
        final byte type = BattleMenu.unitType[slot];
        final int cost = BattleMenu.levelData[type * 20 + 5];
        return cost * BattleMenu.levelMultipliers[BattleMenu.unitLevel[slot]] / 100 / 2;
    }

    /**
     * Upgrade price is the cost times the multiplier step to the next level. Below 500 it is
     * rounded up to a multiple of 50, otherwise up to a multiple of 100. For example, cost 300
     * from level 0 gives 300 * 20 / 100 = 60, which rounds to 100. Reading the multiplier for
     * unitLevel + 1 needs unitLevel below 3.
     */
    private static int roundedPrice(final int slot) {
        final int base = BattleMenu.unitType[slot] * 20;
        final byte unitLevel = BattleMenu.unitLevel[slot];
        final int cost = BattleMenu.levelData[base + 5];
        final int price;
        return (price = cost * (BattleMenu.levelMultipliers[unitLevel + 1] - BattleMenu.levelMultipliers[unitLevel]) / 100) < 500 ? ((price + 50 - 1) / 50 * 50) : ((price + 100 - 1) / 100 * 100);
    }

    /**
     * Returns 1 if the action is allowed. Nothing is allowed while a slot is in state 0, 6 or 7.
     * Action 1 needs a type other than 0. Action 2 needs a level below 3, a kind other than 3 or
     * 5, and a type other than 3.
     */
    private static int checkAction(final int slot, final int action) {
        final byte state;
        if ((state = BattleMenu.unitState[slot]) == 0 || state == 7 || state == 6) {
            return 0;
        }
        if (action == 1 && BattleMenu.unitType[slot] != 0) {
            return 1;
        }
        if (action == 2) {
            final int kind = BattleMenu.levelData[BattleMenu.unitType[slot] * 20 + 15];
            if (BattleMenu.unitLevel[slot] < 3 && kind != 5 && kind != 3 && BattleMenu.unitType[slot] != 3) {
                return 1;
            }
        }
        return 0;
    }

    private static void centerOnSlot(final int entity) {
        // Entity positions are fixed-point with 8 fractional bits, hence the division by 256.
        setViewOrigin(BattleMenu.entityPixelX[entity] / 256 - BattleMenu.viewWidth / 2, BattleMenu.entityHealth[entity] / 256 - BattleMenu.viewHeight / 2);
    }

    private static void scrollTo(final int cellX, final int cellY) {
        scrollBy(cellX - BattleMenu.cursorX, cellY - BattleMenu.cursorY);
    }

    /**
     * Moves the cursor, keeping the whole footprint on the map. The view then scrolls so the
     * footprint stays at least one 24-pixel cell inside each screen edge.
     */
    private static void scrollBy(final int deltaX, final int deltaY) {
        BattleMenu.cursorX += deltaX;
        BattleMenu.cursorY += deltaY;
        if (BattleMenu.cursorX < 0) {
            BattleMenu.cursorX = 0;
        }
        if (BattleMenu.cursorX > BattleMenu.mapWidth - BattleMenu.boundsWidth) {
            BattleMenu.cursorX = BattleMenu.mapWidth - BattleMenu.boundsWidth;
        }
        if (BattleMenu.cursorY < 0) {
            BattleMenu.cursorY = 0;
        }
        if (BattleMenu.cursorY > BattleMenu.mapHeight - BattleMenu.boundsHeight) {
            BattleMenu.cursorY = BattleMenu.mapHeight - BattleMenu.boundsHeight;
        }
        BattleMenu.combo = BattleMenu.cursorX + BattleMenu.cursorY * BattleMenu.mapWidth;
        final int screenX = BattleMenu.cursorX * 24 - BattleMenu.viewX;
        final int screenY = BattleMenu.cursorY * 24 - BattleMenu.viewY;
        if (screenX < 24) {
            BattleMenu.animTick = BattleMenu.cursorX * 24 - 24;
        }
        if (screenX > BattleMenu.viewWidth - BattleMenu.boundsWidth * 24 - 24) {
            BattleMenu.animTick = BattleMenu.cursorX * 24 - (BattleMenu.viewWidth - BattleMenu.boundsWidth * 24 - 24);
        }
        if (screenY < 24) {
            BattleMenu.defaultViewY = BattleMenu.cursorY * 24 - 24;
        }
        if (screenY > BattleMenu.viewHeight - BattleMenu.boundsHeight * 24 - 24) {
            BattleMenu.defaultViewY = BattleMenu.cursorY * 24 - (BattleMenu.viewHeight - BattleMenu.boundsHeight * 24 - 24);
        }
        setViewOrigin(BattleMenu.animTick, BattleMenu.defaultViewY);
    }

    /**
     * Clamps the view origin so the view does not run past the map's right or bottom edge. The
     * lower clamp to 0 is checked first and takes precedence.
     */
    static void setViewOrigin(final int originX, final int originY) {
        BattleMenu.animTick = originX;
        BattleMenu.defaultViewY = originY;
        if (BattleMenu.animTick < 0) {
            BattleMenu.animTick = 0;
        }
        else if (BattleMenu.animTick + BattleMenu.viewWidth > BattleMenu.mapWidth * 24) {
            BattleMenu.animTick = BattleMenu.mapWidth * 24 - BattleMenu.viewWidth;
        }
        if (BattleMenu.defaultViewY < 0) {
            BattleMenu.defaultViewY = 0;
        }
        else if (BattleMenu.defaultViewY + BattleMenu.viewHeight > BattleMenu.mapHeight * 24) {
            BattleMenu.defaultViewY = BattleMenu.mapHeight * 24 - BattleMenu.viewHeight;
        }
    }

    /**
     * Each direction accepts two key codes. Each move scrolls one cell and sets the 3-step repeat
     * count.
     */
    private static void moveViewByDirection(final int key) {
        switch (key) {
            case 6:
            case 16: {
                BattleMenu.lastMouseX = 1;
                BattleMenu.hitCount = 0;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
            case 8:
            case 14: {
                BattleMenu.lastMouseX = 0;
                BattleMenu.hitCount = 1;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
            case 4:
            case 15: {
                BattleMenu.lastMouseX = -1;
                BattleMenu.hitCount = 0;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
            case 2:
            case 13: {
                BattleMenu.lastMouseX = 0;
                BattleMenu.hitCount = -1;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
        }
    }

    static {
        // Unit vectors as (dx, dy) pairs: up, right, down, left.
        BattleMenu.directionDeltas = new int[] { 0, -1, 1, 0, 0, 1, -1, 0 };
        BattleMenu.paused = false;
        BattleMenu.level = 1;
        BattleMenu.lastMouseX = 0;
        BattleMenu.hitCount = 0;
        BattleMenu.boundsWidth = 1;
        BattleMenu.boundsHeight = 1;
        BattleMenu.nameBuffer = new byte[100];
        BattleMenu.tileFlags = null;
        BattleMenu.unitType = new byte[100];
        BattleMenu.unitState = new byte[100];
        BattleMenu.unitLevel = new byte[100];
        BattleMenu.slotPixelX = new short[100];
        BattleMenu.buildingY = new short[100];
        BattleMenu.unitPos = new short[100];
        BattleMenu.slotProgress = new short[100];
        BattleMenu.unitHealth = new short[100];
        BattleMenu.slotFlag = new byte[100];
        BattleMenu.pathNodes = new short[800];
        // Level multipliers as percentages for levels 0 to 3. Upgrades are capped at level 3 so
        // that index + 1 stays in range.
        BattleMenu.levelMultipliers = new int[] { 100, 120, 150, 200 };
        BattleMenu.entityPixelX = new int[200];
        BattleMenu.entityHealth = new int[200];
        BattleMenu.entityPrevX = new short[200];
        BattleMenu.entityHeight = new short[200];
        BattleMenu.autoPlay = 0;
        BattleMenu.kickOffsetsX = new int[] { -40, -36, -15, -19, -14, -4 };
        BattleMenu.kickOffsetsY = new int[] { -27, 5, -17, 14, -4, 17, -25, 30 };
    }
}
