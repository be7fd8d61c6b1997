import javax.microedition.lcdui.Image;

final class BattleMenu extends BaseCanvas {
    private static int[] directionOffsets = {0, -1, 1, 0, 0, 1, -1, 0};
    private static int[] cornerValues = new int[4];
    private static int gameSpeed = 1;
    private static int cursorMode;
    static int mapWidth;
    private static byte[] tileMap;
    private static byte[] buildingAtTile;
    static int scrollX;
    static int scrollY;
    private static int viewWidth;
    private static int viewHeight;
    private static int offsetX;
    private static int offsetY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTile;
    private static int cursorWidth = 1;
    private static int cursorHeight = 1;
    private static byte[] cursorCells = new byte[100];
    private static int[] tileFlags = null;
    private static int markedTileCount = 0;
    private static byte[] buildingType = new byte[100];
    private static byte[] buildingState = new byte[100];
    private static byte[] buildingStars = new byte[100];
    private static short[] buildingX = new short[100];
    private static short[] buildingY = new short[100];
    private static short[] buildingTimer = new short[100];
    private static short[] buildingProgress = new short[100];
    private static byte[] buildingWorkers = new byte[100];
    private static byte[] unitKind = new byte[200];
    private static byte[] unitState = new byte[200];
    private static int[] unitX = new int[200];
    private static int[] unitY = new int[200];
    private static short[] unitSprite = new short[200];
    private static int peopleCount;
    private static boolean buildingsVisible = true;
    private static int showWorkerBadges = 1;
    private static int showStars = 1;
    private static int hoveredUnit = -1;
    private static int[] floatingTextData = new int[12];
    private static String[] floatingTexts = new String[4];
    private static int[] tileEffects = new int[14];
    static int phase;
    private static int[] drawOrder;
    private static int gaugeValue;
    private static int gaugeMax;
    private static int gaugeVisible;
    private static int[] messageData;
    private static int messageIndex;

    // Draws a screen transition made of growing or shrinking squares; returns 1 once it has finished.
    private static int drawTransition(int step, int direction) {
        // Cells are an eighth of the screen width; a 240-pixel screen gives 30-pixel cells and 8
        // columns.
        int cellSize = BaseCanvas.screenWidth / 8;
        int delay = 0;
        BaseCanvas.resetClip();
        for (int y = 0; y < BaseCanvas.screenHeight; y += cellSize) {
            // Each row starts one step behind the row above, and delay drops once more per cell,
            // so the effect sweeps diagonally from the top left.
            delay = step--;
            for (int x = 0; x < BaseCanvas.screenWidth; x += cellSize) {
                if (direction == 0) {
                    if (delay > 0) {
                        if (delay < 6) {
                            // Size grows in sixths of a cell as delay rises from 1 to 5, centred
                            // in the cell; at delay 3 a 30-pixel cell shows a 15-pixel square.
                            int size = cellSize * delay / 6;
                            BaseCanvas.fillRect(x + (cellSize - size) / 2, y + (cellSize - size) / 2, size, size, 0);
                        } else {
                            BaseCanvas.fillRect(x, y, cellSize, cellSize, 0);
                        }
                    }
                } else if (delay < 0) {
                    BaseCanvas.fillRect(x, y, cellSize, cellSize, 0);
                } else if (delay < 6) {
                    int size = cellSize * (6 - delay) / 6;
                    BaseCanvas.fillRect(x + (cellSize - size) / 2, y + (cellSize - size) / 2, size, size, 0);
                }
                delay--;
            }
        }
        // delay holds the count left after the last cell drawn; below 6 means the last cell has
        // not finished its six-step size change, so the caller keeps calling with a larger step.
        if (delay < 6) {
            return 0;
        }
        return 1;
    }

    // Bit 0 of layers draws map overlays and the cursor, bit 1 the top bar, bit 2 the info panel.
    static void drawMap(int layers) {
        // A change of screen size re-clamps the scroll position against the new view before any
        // drawing uses it.
        if (viewWidth != BaseCanvas.screenWidth || viewHeight != BaseCanvas.screenHeight) {
            viewWidth = BaseCanvas.screenWidth;
            viewHeight = BaseCanvas.screenHeight;
            scrollTo(scrollX, scrollY);
        }
        offsetX = -scrollX;
        offsetY = -scrollY;
        // Tiles are 24 pixels square; scrollX 50 gives first column 2 drawn from x -2.
        int firstColumn = scrollX / 24;
        int row = scrollY / 24;
        int startX = firstColumn * 24 + offsetX;
        int startY = row * 24 + offsetY;
        int width = viewWidth;
        int height = viewHeight;
        Image tiles = ImageStore.getImage(40);
        for (int y = startY; y < height; y += 24) {
            // The map is stored row by row, mapWidth tiles per row, so tileMap, tileFlags and
            // buildingAtTile share this index.
            int tile = firstColumn + row * mapWidth;
            row++;
            for (int x = startX; x < width; x += 24) {
                int tileIndex = tileMap[tile] & 0xff;
                BaseCanvas.graphics.setClip(x, y, 24, 24);
                // The tile sheet holds 8 tiles per row; tile index 11 is cut from column 3, row 1
                // of the sheet.
                BaseCanvas.graphics.drawImage(tiles, x - (tileIndex & 7) * 24, y - (tileIndex >> 3) * 24, 20);
                int flags;
                // Bits 0-1 hold a random mark from markTile and bits 19-21 a one-based effect
                // slot; only tiles with either get an overlay, and a mark hides the effect.
                if (((flags = tileFlags[tile]) & 0x380003) != 0) {
                    int mark;
                    if ((mark = flags & 3) != 0) {
                        BaseCanvas.drawSprite(42 + mark, x, y);
                    } else {
                        // The slot picks an even entry in tileEffects, so effect slot 1 reads
                        // tileEffects[0]; its low two bits choose one of four sprites.
                        BaseCanvas.drawAnimatedSprite(46 + (tileEffects[((flags & 0x380000) >> 19) - 1 << 1] & 3), x + 12, y + 12, 3);
                    }
                }
                tile++;
            }
        }
        if ((layers & 1) != 0) {
            switch (cursorMode) {
                case 3:
                    {
                        // Frame around the building under the cursor
                        short left = 0;
                        int top = 0;
                        int frameWidth = 0;
                        int frameHeight = 0;
                        byte building;
                        // -1 in buildingAtTile means no building covers the tile.
                        if ((building = buildingAtTile[cursorTile]) != -1) {
                            left = buildingX[building];
                            short baseY = buildingY[building];
                            int typeOffset = buildingType[building] * 20;
                            // Building type data uses 20 values per type; entries 1 and 2 are its
                            // size in tiles.
                            frameWidth = buildingTypeData[typeOffset + 1] * 24;
                            frameHeight = buildingTypeData[typeOffset + 2] * 24;
                            // Building Y is the bottom edge, so the frame top is found by
                            // subtracting the height.
                            top = baseY - frameHeight;
                        }
                        if (frameWidth > 0) {
                            int frameLeft = left + (offsetX - 8);
                            int frameTop = top + (offsetY - 8);
                            frameWidth += 16;
                            frameHeight += 16;
                            // The border image is a 9-slice source with 8-pixel corners;
                            // edgeLength is its middle span and long edges are drawn in repeated
                            // pieces of that length.
                            int edgeLength = ImageStore.getWidth(75) - 16;
                            Image border = ImageStore.getImage(75);
                            int x = frameLeft + 8;
                            int remaining;
                            // Top and bottom edges are tiled left to right; x ends at the right
                            // edge, where the right-side pieces and corners are drawn.
                            for (remaining = frameWidth - 16; remaining > edgeLength; remaining -= edgeLength) {
                                BaseCanvas.graphics.setClip(x, frameTop, edgeLength, 8);
                                BaseCanvas.graphics.drawImage(border, x - 8, frameTop, 20);
                                BaseCanvas.graphics.setClip(x, frameTop + frameHeight - 8, edgeLength, 8);
                                // The bottom edge is taken from the lower rows of the border image
                                // by shifting the image up so they fall in the clip.
                                BaseCanvas.graphics.drawImage(border, x - 8, frameTop + frameHeight - 16 - edgeLength, 20);
                                x += edgeLength;
                            }
                            if (remaining > 0) {
                                BaseCanvas.graphics.setClip(x, frameTop, remaining, 8);
                                BaseCanvas.graphics.drawImage(border, x - 8, frameTop, 20);
                                BaseCanvas.graphics.setClip(x, frameTop + frameHeight - 8, remaining, 8);
                                BaseCanvas.graphics.drawImage(border, x - 8, frameTop + frameHeight - 16 - edgeLength, 20);
                                x += remaining;
                            }
                            int y = frameTop + 8;
                            // Left and right edges are tiled the same way top to bottom, leaving y
                            // at the bottom corner row.
                            for (remaining = frameHeight - 16; remaining > edgeLength; remaining -= edgeLength) {
                                BaseCanvas.graphics.setClip(frameLeft, y, 8, edgeLength);
                                BaseCanvas.graphics.drawImage(border, frameLeft, y - 8, 20);
                                BaseCanvas.graphics.setClip(x, y, 8, edgeLength);
                                BaseCanvas.graphics.drawImage(border, x - 8 - edgeLength, y - 8, 20);
                                y += edgeLength;
                            }
                            if (remaining > 0) {
                                BaseCanvas.graphics.setClip(frameLeft, y, 8, remaining);
                                BaseCanvas.graphics.drawImage(border, frameLeft, y - 8, 20);
                                BaseCanvas.graphics.setClip(x, y, 8, remaining);
                                BaseCanvas.graphics.drawImage(border, x - 8 - edgeLength, y - 8, 20);
                                y += remaining;
                            }
                            BaseCanvas.graphics.setClip(frameLeft, frameTop, 8, 8);
                            BaseCanvas.graphics.drawImage(border, frameLeft, frameTop, 20);
                            BaseCanvas.graphics.setClip(x, frameTop, 8, 8);
                            BaseCanvas.graphics.drawImage(border, x - 8 - edgeLength, frameTop, 20);
                            BaseCanvas.graphics.setClip(frameLeft, y, 8, 8);
                            BaseCanvas.graphics.drawImage(border, frameLeft, y - 8 - edgeLength, 20);
                            BaseCanvas.graphics.setClip(x, y, 8, 8);
                            BaseCanvas.graphics.drawImage(border, x - 8 - edgeLength, y - 8 - edgeLength, 20);
                            BaseCanvas.resetClip();
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // The draw list must be sorted before drawing so later entries paint over earlier ones.
        sortDrawList();
        int viewRight = viewWidth;
        int viewBottom = viewHeight;
        // Unit positions are in 1/256 pixels
        int minX;
        // The visible range is widened by 10 pixels on each side and 25 below, so sprites drawn
        // above their anchor still show when the anchor is just off screen.
        int maxX = (minX = scrollX << 8) + (viewWidth << 8);
        int minY;
        int maxY = (minY = scrollY << 8) + (viewHeight << 8);
        minX -= 2560;
        maxX += 2560;
        maxY += 6400;
        // Units are drawn offset by 54 and 50 pixels; the hover box uses the same offsets so
        // sprite and cursor positions compare directly.
        int unitOffsetX = offsetX - 54;
        int unitOffsetY = offsetY - 50;
        int hoverLeft;
        int hoverRight = (hoverLeft = offsetX + cursorX * 24 - 54) + 24;
        int hoverTop;
        int hoverBottom = (hoverTop = offsetY + cursorY * 24 - 50) + 24;
        // Reset every frame; the last drawn unit inside the cursor cell wins, and the cursor and
        // info panel read it later in this call.
        hoveredUnit = -1;
        int entry;
        // Entries below 200 are units, the rest are buildings offset by 200
        for (int i = 0; i < 300 && (entry = drawOrder[i]) != -1; i++) {
            if (entry < 200) {
                int unitPosX = unitX[entry];
                int unitPosY = unitY[entry];
                if (minX < unitPosX && unitPosX < maxX && minY < unitPosY && unitPosY < maxY) {
                    int screenX = unitPosX / 256 + unitOffsetX;
                    int screenY = unitPosY / 256 + unitOffsetY;
                    short sprite = unitSprite[entry];
                    byte state;
                    // Only states up to 4 and state 102 are drawn or hoverable.
                    if ((state = unitState[entry]) <= 4 || state == 102) {
                        BaseCanvas.drawSprite(sprite, screenX, screenY);
                        if (screenX > hoverLeft && screenX < hoverRight && screenY > hoverTop && screenY < hoverBottom) {
                            hoveredUnit = entry;
                        }
                    }
                }
            } else {
                entry -= 200;
                // Building bounds use 8 values per type: 0-1 offset of the top left from the base
                // point, 6-7 width and height.
                int boundsOffset = buildingType[entry] << 3;
                int baseX = buildingX[entry] + offsetX;
                int baseY = buildingY[entry] + offsetY;
                int left = baseX + buildingBounds[boundsOffset];
                int top = baseY + buildingBounds[boundsOffset + 1];
                int right = left + buildingBounds[boundsOffset + 6];
                int bottom = top + buildingBounds[boundsOffset + 7];
                // Buildings wholly outside the view are skipped, including their badges and stars.
                if (left < viewRight && top < viewBottom && right > 0 && bottom > 0) {
                    if (buildingsVisible) {
                        switch (buildingState[entry]) {
                            case 0:
                                drawBuildingFramed(baseX, baseY, entry, typeFrame(buildingType[entry]));
                                break;
                            case 1:
                                {
                                    int drawX = baseX + buildingBounds[boundsOffset];
                                    int drawY = baseY + buildingBounds[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    if (BaseCanvas.showAlerts) {
                                        BaseCanvas.drawSprite(21, drawX, drawY);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int drawX = baseX + buildingBounds[boundsOffset];
                                    int drawY = baseY + buildingBounds[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    break;
                                }
                            case 3:
                                {
                                    int drawX = baseX + buildingBounds[boundsOffset];
                                    int drawY = baseY + buildingBounds[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    break;
                                }
                            case 4:
                                {
                                    int drawX = baseX + buildingBounds[boundsOffset];
                                    int drawY = baseY + buildingBounds[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    // Icon bobbing above the building
                                    int bob = BaseCanvas.sinFixed(BaseCanvas.tick << 15) * 10 >> 16;
                                    BaseCanvas.drawSpriteAligned(22, drawX + (right - left) / 2, drawY + ((bottom - top) / 2 - bob), 3);
                                    break;
                                }
                            case 5:
                                {
                                    int typeOffset = buildingType[entry] * 20;
                                    int columns = buildingTypeData[typeOffset + 1];
                                    int rows = buildingTypeData[typeOffset + 2];
                                    int rowTop = baseY - rows * 24;
                                    // The sprite cycles through five frames, changing every two
                                    // timer counts.
                                    int sprite = 52 + buildingTimer[entry] / 2 % 5;
                                    for (int tileRow = 0; tileRow < rows; tileRow++) {
                                        for (int tileColumn = 0; tileColumn < columns; tileColumn++) {
                                            BaseCanvas.drawSprite(sprite, baseX + tileColumn * 24, rowTop + tileRow * 24);
                                        }
                                    }
                                    break;
                                }
                            case 6:
                                drawBuildingFramed(baseX, baseY, entry, animatedFrame(entry));
                                break;
                            case 7:
                                drawBuildingFramed(baseX, baseY, entry, alternateFrame(entry));
                                break;
                            default:
                                break;
                        }
                    } else if ((BaseCanvas.tick & 1) == 0) {
                        BaseCanvas.resetClip();
                        drawBuildingOutline(baseX, baseY, entry);
                    }
                    // Entry 12 of the type data above zero means the type takes workers and gets a
                    // worker badge.
                    if (showWorkerBadges != 0 && buildingTypeData[buildingType[entry] * 20 + 12] > 0) {
                        int badgeHeight = BaseCanvas.spriteHeight(20);
                        int badgeX = left + 1;
                        int badgeY = bottom - badgeHeight - 1;
                        BaseCanvas.drawIcon(20, badgeX, badgeY);
                        byte workers = buildingWorkers[entry];
                        BaseCanvas.darkFont.drawString(String.valueOf(workers), badgeX + 9, badgeY + 4, 6);
                    }
                    if (showStars != 0) {
                        int starX = right - BaseCanvas.spriteWidth(12);
                        int starY = bottom;
                        byte stars = buildingStars[entry];
                        // Stars stack upward from the bottom right corner of the building bounds.
                        for (int star = 0; star < stars; star++) {
                            starY -= BaseCanvas.spriteHeight(12);
                            BaseCanvas.drawIcon(12, starX, starY);
                        }
                    }
                }
            }
        }
        if ((layers & 1) != 0) {
            int cellY = cursorY * 24 + offsetY;
            int cell = 0;
            BaseCanvas.resetClip();
            for (int cursorRow = 0; cursorRow < cursorHeight; cursorRow++) {
                int cellX = cursorX * 24 + offsetX;
                for (int cursorColumn = 0; cursorColumn < cursorWidth; cursorColumn++) {
                    // cursorCells holds one value per cell of the cursor rectangle, row by row, so
                    // cursorWidth times cursorHeight must stay at or below 100.
                    switch (cursorCells[cell++]) {
                        case 1:
                            BaseCanvas.drawCellSprite(77, cellX, cellY);
                            break;
                        case 2:
                            BaseCanvas.drawCellSprite(76, cellX, cellY);
                            break;
                        case 3:
                            BaseCanvas.drawCellSprite(78, cellX, cellY);
                            break;
                        default:
                            break;
                    }
                    cellX += 24;
                }
                cellY += 24;
            }
            switch (cursorMode) {
                case 3:
                    {
                        int icon = -1;
                        // The order sets priority: a marked tile beats an effect, which beats a
                        // unit, which beats a building.
                        if ((tileFlags[cursorTile] & 3) != 0) {
                            icon = 29;
                            BaseCanvas.actionHint = 87;
                        } else if ((tileFlags[cursorTile] & 0x380000) != 0) {
                            icon = 25;
                            BaseCanvas.actionHint = 89;
                        } else if (hoveredUnit != -1) {
                            if (unitKind[hoveredUnit] <= 5) {
                                icon = 37;
                                BaseCanvas.actionHint = 76;
                            }
                        } else if (buildingAtTile[cursorTile] != -1) {
                            byte building = buildingAtTile[cursorTile];
                            byte type = buildingType[building];
                            int required = buildingTypeData[type * 20 + 8];
                            // A building counts as unfinished until progress is within 4 of the
                            // required amount in type entry 8.
                            if (buildingProgress[building] < required - 4) {
                                icon = 33;
                                BaseCanvas.actionHint = 88;
                            } else {
                                icon = 37;
                                BaseCanvas.actionHint = 76;
                            }
                        }
                        if (icon != -1) {
                            int cursorCenterX = cursorX * 24 + cursorWidth * 24 / 2 + offsetX;
                            int cursorCenterY = cursorY * 24 + cursorHeight * 24 / 2 + offsetY;
                            BaseCanvas.drawSpriteAligned(icon + (BaseCanvas.animFrame & 3), cursorCenterX, cursorCenterY, 33);
                        }
                        break;
                    }
                case 4:
                case 5:
                    {
                        int cursorCenterX = cursorX * 24 + cursorWidth * 24 / 2 + offsetX;
                        int cursorCenterY = cursorY * 24 + cursorHeight * 24 / 2 + offsetY;
                        BaseCanvas.drawSpriteAligned(23 + (BaseCanvas.blinkFrame & 1), cursorCenterX, cursorCenterY, 33);
                        break;
                    }
                case 16:
                    {
                        int cursorCenterX = cursorX * 24 + cursorWidth * 24 / 2 + offsetX;
                        int cursorCenterY = cursorY * 24 + cursorHeight * 24 / 2 + offsetY;
                        int icon = 37;
                        if ((tileFlags[cursorTile] & 3) != 0) {
                            icon = 37 + (BaseCanvas.blinkFrame & 1);
                        }
                        BaseCanvas.drawSpriteAligned(icon, cursorCenterX, cursorCenterY, 33);
                        break;
                    }
                case 17:
                    {
                        int cursorCenterX = cursorX * 24 + cursorWidth * 24 / 2 + offsetX;
                        int cursorCenterY = cursorY * 24 + cursorHeight * 24 / 2 + offsetY;
                        int icon = 33;
                        if (buildingAtTile[cursorTile] != -1) {
                            icon = 33 + (BaseCanvas.blinkFrame & 1);
                        }
                        BaseCanvas.drawSpriteAligned(icon, cursorCenterX, cursorCenterY, 33);
                        break;
                    }
                default:
                    break;
            }
        }
        // Floating texts: three values each (remaining time, x offset, y offset)
        int textX = offsetX;
        int textY = offsetY;
        int dataIndex = 0;
        for (int textIndex = 0; textIndex < 4; textIndex++) {
            // The timer is decremented even when already zero, so an unused slot keeps falling
            // below zero; only positive values are drawn.
            if (floatingTextData[dataIndex]-- > 0) {
                String text = floatingTexts[textIndex];
                // Text is drawn twice, dark shifted by one pixel and light on top, for a shadow.
                BaseCanvas.darkFont.drawString(text, textX + 1 + floatingTextData[dataIndex + 1], textY + 1 + floatingTextData[dataIndex + 2], 3);
                BaseCanvas.lightFont.drawString(text, textX + floatingTextData[dataIndex + 1], textY + floatingTextData[dataIndex + 2], 3);
                // Each frame the text rises one pixel.
                floatingTextData[dataIndex + 2]--;
            }
            dataIndex += 3;
        }
        if ((layers & 2) != 0) {
            int leftPanelWidth = BaseCanvas.spriteWidth(7);
            BaseCanvas.drawIcon(7, 0, 0);
            BaseCanvas.drawFrame(leftPanelWidth, 0, 80, -1, 4, 5);
            int rightPanelX = BaseCanvas.screenWidth - BaseCanvas.spriteWidth(8);
            BaseCanvas.drawIcon(8, rightPanelX, 0);
            BaseCanvas.drawFrame(rightPanelX - 60, 0, 60, 6, 4, -1);
            BaseCanvas.numberFont.drawString(String.valueOf(GameSession.stage + 1), 16, 18, 3);
            int clockX = leftPanelWidth;
            BaseCanvas.drawSpriteAligned(10, clockX, 12, 6);
            BaseCanvas.formatArgs[0] = GameSession.timeMinutes / 60;
            // timeMinutes * 24 * 60 / 1440 equals timeMinutes, so this is the minute within the
            // hour; 125 shows 2:05.
            BaseCanvas.formatArgs[1] = GameSession.timeMinutes * 24 * 60 / 1440 % 60;
            BaseCanvas.drawString(BaseCanvas.format("%d:%02d"), clockX + 1 + BaseCanvas.spriteWidth(10), 12, 6);
            BaseCanvas.drawSpriteAligned(9, clockX + 45, 12, 6);
            BaseCanvas.lightFont.drawString(String.valueOf(peopleCount), clockX + 45 + 1 + BaseCanvas.spriteWidth(9), 12, 6);
            int moneyX = BaseCanvas.screenWidth - BaseCanvas.spriteWidth(8);
            BaseCanvas.formatAmount(GameSession.money);
            BaseCanvas.lightFont.drawString(BaseCanvas.formatAmount(GameSession.money), moneyX, 12, 10);
            if (gaugeVisible != 0) {
                drawGauge(leftPanelWidth, BaseCanvas.spriteHeight(4), 80, 8, gaugeValue, gaugeMax);
            }
        }
        if ((layers & 4) != 0) {
            int showMessage = 1;
            // The message box is hidden while mode 17 points at a building, so that building's
            // info panel shows instead.
            if (messageIndex == -1 || cursorMode == 17 && buildingAtTile[cursorTile] != -1) {
                showMessage = 0;
            }
            if (showMessage != 0) {
                if (messageIndex != -1) {
                    int messageId = messageData[messageIndex * 5];
                    int boxHeight = BaseCanvas.spriteHeight(4);
                    int boxWidth;
                    // The box is 110 pixels narrower than the screen, capped at 200.
                    if ((boxWidth = BaseCanvas.screenWidth - 110) > 200) {
                        boxWidth = 200;
                    }
                    int boxY = BaseCanvas.screenHeight - boxHeight;
                    int boxX;
                    BaseCanvas.drawFrame(boxX = BaseCanvas.centerX - boxWidth / 2, boxY, boxWidth, 16, 17, 18);
                    // When the text box reports it is done, the previous message entry (5 values
                    // each) becomes current; reaching -1 ends messages.
                    if (BaseCanvas.drawTextBox(BaseCanvas.dialogFont, boxX + 10, boxY + boxHeight / 2, boxWidth - 20, messageId, messageText(messageIndex), 3, 464) != 0) {
                        messageIndex--;
                    }
                }
                // With a message shown, the building, unit and tile panels are skipped.
                return;
            }
            BaseCanvas.resetClip();
            byte building;
            if ((building = buildingAtTile[cursorTile]) != -1) {
                int typeOffset = buildingType[building] * 20;
                int nameId = buildingTypeData[typeOffset + 16];
                int panelX = BaseCanvas.centerX - 60;
                int panelY = BaseCanvas.screenHeight - 16 - 2 - 12 - 2;
                GameSession.fillBox(panelX, panelY, 120, 16, 20, 145, 255);
                BaseCanvas.drawTextBox(BaseCanvas.lightFont, panelX + 4, panelY + 8, 112, nameId, null, 2, 21);
                panelY += 18;
                drawBar(panelX, panelY, 120, 12, buildingProgress[building], buildingTypeData[typeOffset + 8]);
                return;
            }
            if (hoveredUnit != -1) {
                int panelX = BaseCanvas.centerX - 60;
                int panelY = BaseCanvas.screenHeight - 16 - 2;
                int labelId = 93;
                switch (unitKind[hoveredUnit]) {
                    case 6:
                        labelId = 172;
                        break;
                    case 7:
                        labelId = 173;
                        break;
                    default:
                        break;
                }
                GameSession.fillBox(panelX, panelY, 120, 16, 20, 145, 255);
                BaseCanvas.drawTextBox(BaseCanvas.lightFont, panelX + 4, panelY + 8, 112, hoveredUnit, TextRes.getText(labelId), 2, 21);
                return;
            }
            if ((tileFlags[cursorTile] & 3) != 0) {
                int panelX = BaseCanvas.centerX - 60;
                int panelY = BaseCanvas.screenHeight - 16 - 2;
                GameSession.fillBox(panelX, panelY, 120, 16, 20, 145, 255);
                BaseCanvas.drawTextBox(BaseCanvas.lightFont, panelX + 4, panelY + 8, 112, 96, null, 2, 21);
            }
        }
    }

    private static void markTile(int tile) {
        if ((tileFlags[tile] & 3) == 0) {
            // Only unmarked tiles get a mark, so markedTileCount counts each tile once.
            int mark = BaseCanvas.random(1, 4);
            tileFlags[tile] |= mark;
            markedTileCount++;
        }
    }

    private static void unmarkTile(int tile) {
        // Clearing an unmarked tile leaves the count unchanged, keeping it equal to the number of
        // marked tiles.
        if ((tileFlags[tile] & 3) != 0) {
            tileFlags[tile] &= ~3;
            markedTileCount--;
        }
    }
}
