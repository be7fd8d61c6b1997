final class BattleMenu extends BaseCanvas {
	private static int directionDeltas[] = {
			0, -1,
			1, 0,
			0, 1,
			-1, 0
	};
	private static boolean paused = false;
	private static int level = 1;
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

	private static int [] tileFlags = null;
	private static int flaggedCount = 0;
	private static int bestTime;
	private static byte[] unitType = new byte[100];
	private static byte[] unitState = new byte[100];
	private static byte[] unitLevel = new byte[100];
	private static short[] slotPixelX = new short[100];
	private static short[] buildingY = new short[100];
	private static short[] unitPos = new short[100];
	private static short[] slotProgress = new short[100];
	private static short[] unitHealth = new short[100];
	private static byte[] slotFlag = new byte[100];
	private static short[] pathNodes = new short[800];
	private static short[] slotAux = new short[100];
	private static byte[] buildingFlags = new byte[34];
	private static byte[] buildingLevels = new byte[34];
	private static byte[] entityType = new byte[200];
	private static byte[] entityFlags = new byte[200];
	private static byte[] entityAction = new byte[200];
	private static short[] entityTimer = new short[200];
	private static int[] entityPixelX = new int[200];
	private static int[] entityHealth = new int[200];
	private static int[] entityTimer2 = new int[200];
	private static int[] entityAngle = new int[200];
	private static short[] entityPrevX = new short[200];
	private static short[] entityAnchorX = new short[200];
	private static short[] entityAnchorY = new short[200];
	private static short[] entityHeight = new short[200];
	private static int[] entityHealth2;
	private static byte[] entityStatA = new byte[200];
	private static byte[] entityStatB = new byte[200];
	private static byte[] entityStatC = new byte[200];
	private static byte[] entityFatigue = new byte[200];
	private static byte[] entityMorale = new byte[200];
	private static byte[] particleSize = new byte[200];
	private static int dayCount;
	private static int buildingCount;
	private static int fuel;
	private static int activeUnit = -1;
	private static int attackPhase = 0;
	private static int mouseY = 0;
	private static int baseTileX;
	private static int baseTileY;
	private static int[] cooldownTimers = new int[14];
	private static int bonusA;
	private static int bonusB;
	private static int blockX;
	private static int blockY;
	static int tickCount;
	private static int[] buildingSlots;
	private static int[] gScore;
	private static int activeCount;
	private static int[] hashKeys;
	private static int cooldown;
	private static int countdownStart;
	private static int cooldownEnabled;
	private static int fxTable[];
	private static int fxTimers[];
	private static int activeCount2;
	private static int freeCount;
	private static int lineCount;
	private static int doneCount;
	private static int chainTable[];
	private static int chainCount;
	private static int comboCount;
	private static int bestCombo;
	private static int frameWidth;
	private static int currentMode;
	private static int frameDurations[];
	private static int frameStarts[];
	private static int frameEnds[];
	private static int scriptA[];
	private static int scriptB[];
	private static int scriptC[];
	private static int scriptD[];
	private static int scriptE[];
	private static int scriptF[];
	private static int scriptG[];
	private static int scriptH[];
	private static int scriptI[];
	private static int musicTracks[];
	private static int musicTempos[];
	private static int currentTable;
	private static int disabledFlags;
	private static int activeTable[];
	private static int effectTimes[];
	private static int effectLevels[];

	/**
	 * Makes cursor the active unit and works out how many actions it offers. With step 0 the
	 * cursor is taken as given and the view is not moved. Otherwise it moves by step, wrapping
	 * between 0 and 99, until it reaches a slot whose unitType is not -1.
	 */
	private static void advanceCursor(int cursor, int step) {
		if (step != 0) {
			// search in the given direction for the next occupied slot, wrapping around
			for (int attempt = 0; attempt < 100; attempt++) {
				if ((cursor += step) < 0) {
					cursor = 99;
				} else if (cursor >= 100) {
					cursor = 0;
				}
				if (unitType[cursor] != -1) {
					break;
				}
			}
			int idx = cursor;
			if (unitType[idx] != -1) {
				// unitPos holds a cell index in rows of mapWidth, so the column is pos % mapWidth
				// and the row is pos / mapWidth.
				scrollTo(unitPos[idx] % mapWidth, unitPos[idx] / mapWidth);
			}
			setViewOrigin(slotCenterX(cursor) - viewWidth / 2,
					slotCenterY(cursor) - viewHeight / 2);
		}
		activeUnit = cursor;
		attackPhase = 0;
		mouseY = 0;
		// attackPhase ends on the highest action that is available, and mouseY counts how many of
		// the two are available, from 0 to 2.
		if (checkAction(cursor, 1) != 0) {
			attackPhase = 1;
			mouseY++;
		}
		if (checkAction(cursor, 2) != 0) {
			attackPhase = 2;
			mouseY++;
		}
	}

	private static void drawCaption(int x, int y, int color, String text) {
		boldFont.drawCode(color, x, y, 6);
		x += 176;
		boldFont.drawString(text, x, y, 10);
	}

	private static void drawHeaderPanel(int x, int y, int w, int h, int textId, int used, int total) {
		drawTextLines(boldFont, plainFont, textId, null, x, y + 25, 176, 75);
		drawMeter(x + 88 - 40, y + 100, 80, 10, total - used, total);
	}

	private static void drawProgressBar(int x, int y, int w, int h, int value, int max) {
		MainMenu.drawShadedBox(x, y, w, h, 50, 50, 50);
		w -= 2;
		// The inner fill gets 2 fewer pixels of width and height to leave a border. Its colour
		// moves from red toward green as value rises: at value == max it is (50, 250, 50). A max
		// of zero would throw.
		MainMenu.drawShadedBox(x + 1, y + 1, w * value / max, h - 2,
				250 - value * 200 / max, 50 + value * 200 / max, 50);
	}

	// Writes the whole board state into buf starting at pos; returns the next free position.
	static int serializeState(int[] buf, int pos) {
		int cells = mapWidth * mapHeight;
		buf[pos++] = mapWidth;
		buf[pos++] = mapHeight;
		int next1 = writeArray(cellMarks, buf, pos, cells);
		int next2 = writeArray(cellOwners, buf, next1, cells);
		int next3 = writeArray(tileFlags, buf, next2, cells);
		int next4 = writeArray(unitType, buf, next3, 100);
		int next5 = writeArray(unitState, buf, next4, 100);
		int next6 = writeArray(unitLevel, buf, next5, 100);
		int next7 = writeArray(slotPixelX, buf, next6, 100);
		int next8 = writeArray(buildingY, buf, next7, 100);
		int next9 = writeArray(unitPos, buf, next8, 100);
		int next10 = writeArray(slotProgress, buf, next9, 100);
		int next11 = writeArray(slotAux, buf, next10, 100);
		int next12 = writeArray(unitHealth, buf, next11, 100);
		int next13 = writeArray(slotFlag, buf, next12, 100);
		int next14 = writeArray(pathNodes, buf, next13, 800);
		int next15 = writeArray(buildingFlags, buf, next14, 34);
		int next16 = writeArray(buildingLevels, buf, next15, 34);
		int next17 = writeArray(entityType, buf, next16, 200);
		int next18 = writeArray(entityFlags, buf, next17, 200);
		int next19 = writeArray(entityAction, buf, next18, 200);
		int next20 = writeArray(entityTimer, buf, next19, 200);
		int next21 = writeArray(entityPixelX, buf, next20, 200);
		int next22 = writeArray(entityHealth, buf, next21, 200);
		int next23 = writeArray(entityTimer2, buf, next22, 200);
		int next24 = writeArray(entityAngle, buf, next23, 200);
		int next25 = writeArray(entityPrevX, buf, next24, 200);
		int next26 = writeArray(entityAnchorX, buf, next25, 200);
		int next27 = writeArray(entityAnchorY, buf, next26, 200);
		int next28 = writeArray(entityHeight, buf, next27, 200);
		int next29 = writeArray(entityHealth2, buf, next28, 200);
		int next30 = writeArray(entityStatA, buf, next29, 200);
		int next31 = writeArray(entityStatB, buf, next30, 200);
		int next32 = writeArray(entityStatC, buf, next31, 200);
		int next33 = writeArray(entityFatigue, buf, next32, 200);
		int next34 = writeArray(entityMorale, buf, next33, 200);
		int next35 = writeArray(particleSize, buf, next34, 200);
		int next36 = writeArray(buildingSlots, buf, next35, 71);
		buf[next36++] = baseTileX;
		buf[next36++] = baseTileY;
		buf[next36++] = fuel;
		buf[next36++] = dayCount;
		buf[next36++] = flaggedCount;
		buf[next36++] = viewX;
		buf[next36++] = viewY;
		buf[next36++] = cursorX;
		buf[next36++] = cursorY;
		buf[next36++] = bonusCount;
		int next37 = writeArray(chainTable, buf, next36, 50);
		buf[next37++] = bestCombo;
		buf[next37++] = frameWidth;
		buf[next37++] = currentTable;
		buf[next37++] = disabledFlags;
		int next38 = writeArray(effectTimes, buf, next37, 4);
		int next39 = writeArray(effectLevels, buf, next38, 5);
		buf[next39++] = activeCount2;
		int next40 = writeArray(fxTimers, buf, next39, 10);
		int next41 = writeArray(fxTable, buf, next40, 10);
		buf[next41++] = cooldown;
		buf[next41++] = countdownStart;
		buf[next41++] = cooldownEnabled;
		buf[next41++] = tickCount;
		int next42 = writeArray(cooldownTimers, buf, next41, 14);
		buf[next42++] = bestTime;
		buf[next42++] = bonusA;
		buf[next42++] = bonusB;
		buf[next42++] = blockX;
		buf[next42++] = blockY;
		return next42;
	}

	// Restores the state written by serializeState; returns -1 if the data is unusable.
	static int deserializeState(int[] buf, int pos) {
		try {
			// Width and height are read before initBoard, which sizes the board, so the per-cell
			// arrays that follow can hold mapWidth * mapHeight entries.
			initBoard(buf[pos++], buf[pos++]);
			int cells = mapWidth * mapHeight;
			int next1 = readArray(buf, cellMarks, pos, cells);
			int next2 = readArray(buf, cellOwners, next1, cells);
			int nextB1 = readIntArray(buf, tileFlags, next2, cells);
			int next3 = readArray(buf, unitType, nextB1, 100);
			int next4 = readArray(buf, unitState, next3, 100);
			int next5 = readArray(buf, unitLevel, next4, 100);
			int next6 = readArray(buf, slotPixelX, next5, 100);
			int next7 = readArray(buf, buildingY, next6, 100);
			int next8 = readArray(buf, unitPos, next7, 100);
			int next9 = readArray(buf, slotProgress, next8, 100);
			int next10 = readArray(buf, slotAux, next9, 100);
			int next11 = readArray(buf, unitHealth, next10, 100);
			int next12 = readArray(buf, slotFlag, next11, 100);
			int next13 = readArray(buf, pathNodes, next12, 800);
			int next14 = readArray(buf, buildingFlags, next13, 34);
			int next15 = readArray(buf, buildingLevels, next14, 34);
			int next16 = readArray(buf, entityType, next15, 200);
			int next17 = readArray(buf, entityFlags, next16, 200);
			int next18 = readArray(buf, entityAction, next17, 200);
			int next19 = readArray(buf, entityTimer, next18, 200);
			int nextB2 = readIntArray(buf, entityPixelX, next19, 200);
			int nextB3 = readIntArray(buf, entityHealth, nextB2, 200);
			int nextB4 = readIntArray(buf, entityTimer2, nextB3, 200);
			int nextB5 = readIntArray(buf, entityAngle, nextB4, 200);
			int next20 = readArray(buf, entityPrevX, nextB5, 200);
			int next21 = readArray(buf, entityAnchorX, next20, 200);
			int next22 = readArray(buf, entityAnchorY, next21, 200);
			int next23 = readArray(buf, entityHeight, next22, 200);
			int nextB6 = readIntArray(buf, entityHealth2, next23, 200);
			int next24 = readArray(buf, entityStatA, nextB6, 200);
			int next25 = readArray(buf, entityStatB, next24, 200);
			int next26 = readArray(buf, entityStatC, next25, 200);
			int next27 = readArray(buf, entityFatigue, next26, 200);
			int next28 = readArray(buf, entityMorale, next27, 200);
			int next29 = readArray(buf, particleSize, next28, 200);
			int nextB7 = readIntArray(buf, buildingSlots, next29, 71);
			baseTileX = buf[nextB7++];
			baseTileY = buf[nextB7++];
			fuel = buf[nextB7++];
			dayCount = buf[nextB7++];
			flaggedCount = buf[nextB7++];
			viewX = buf[nextB7++];
			viewY = buf[nextB7++];
			cursorX = buf[nextB7++];
			cursorY = buf[nextB7++];
			bonusCount = 0 + buf[nextB7++];
			int nextB8 = readIntArray(buf, chainTable, nextB7, 50);
			bestCombo = buf[nextB8++];
			frameWidth = buf[nextB8++];
			// Assigning currentTable here and then calling selectTable also resets disabledFlags
			// and effectTimes, which is why both are read after this call and not before.
			selectTable(currentTable = buf[nextB8++]);
			disabledFlags = buf[nextB8++];
			int nextB9 = readIntArray(buf, effectTimes, nextB8, 4);
			int nextB10 = readIntArray(buf, effectLevels, nextB9, 5);
			activeCount2 = buf[nextB10++];
			int nextB11 = readIntArray(buf, fxTimers, nextB10, 10);
			int nextB12 = readIntArray(buf, fxTable, nextB11, 10);
			cooldown = buf[nextB12++];
			countdownStart = buf[nextB12++];
			cooldownEnabled = buf[nextB12++];
			tickCount = buf[nextB12++];
			int nextB13 = readIntArray(buf, cooldownTimers, nextB12, 14);
			bestTime = buf[nextB13++];
			bonusA = buf[nextB13++];
			bonusB = buf[nextB13++];
			blockX = buf[nextB13++];
			blockY = buf[nextB13++];
			scrollTo(cursorX, cursorY);
			setViewOrigin(viewX, viewY);
			// scrollTo and setViewOrigin run on the saved view first; viewX and viewY are then
			// taken from animTick and defaultViewY as those calls left them, so the saved values
			// act only as input to the scroll.
			viewX = animTick;
			viewY = defaultViewY;
			// rebuild the render list: slots first (offset by 200), then entities
			int[] scores = gScore;
			int n = 0;
			// dayCount was just read from the buffer but is recounted here from live entities:
			// types below 6 add to dayCount and all others add to buildingCount.
			dayCount = 0;
			buildingCount = 0;
			for (int idx = 0; idx < 100; idx++) {
				if (unitType[idx] != -1) {
					scores[n++] = idx + 200;
				}
			}
			for (int idx = 0; idx < 200; idx++) {
				if (entityType[idx] != -1) {
					scores[n++] = idx;
					if (entityType[idx] < 6) {
						dayCount++;
					} else {
						buildingCount++;
					}
				}
			}
			activeCount = n;
			// sortRenderQueue is called once per ten active entries, rounded down, so with fewer
			// than ten entries it never runs.
			for (int idx = 0; idx < activeCount / 10; idx++) {
				sortRenderQueue();
			}
			handleCommand(3);
			return nextB13;
		} catch (Exception ex) {
			return -1;
		}
	}

	private static void drawTextLines(BitmapFont font, BitmapFont shadowFont, int textId,
			String text, int x, int y, int width, int height) {
		if (text == null) {
			text = TextTable.get(textId);
		}
		int lineH = font.getLineHeight();
		// When a shadow font is given the wrap width grows by one pixel. The wrap writes start and
		// end offsets for each line into hashKeys as pairs, so line n uses entries 2n and 2n+1.
		int lines = wrapText(text, font, width - (shadowFont == null ? 0 : -1), null, hashKeys);
		// Centres the text block vertically; if there are more lines than fit, the start goes
		// above y.
		int lineY = y + (height - lines * lineH) / 2;
		for (int line = 0; line < lines; line++) {
			if (shadowFont != null) {
				shadowFont.drawSubstring(text, x + 1 + width / 2, lineY + 1,
						hashKeys[line << 1], hashKeys[(line << 1) + 1], 17);
			}
			font.drawSubstring(text, x + width / 2, lineY,
					hashKeys[line << 1], hashKeys[(line << 1) + 1], 17);
			lineY += lineH;
		}
	}

	private static void drawWindowFrame(int x, int y, int w, int h, String title, int flags) {
		drawPanel(x, y, 220, 190, 41, 1);
		drawImage(42, x + 110, y + imageWidth(41) / 3, 33);
		int titleY = y + imageWidth(41) / 3;
		int bottomY = 190 - imageWidth(41) / 3;
		int lineH = plainFont.getLineHeight();
		if (title != null) {
			plainFont.drawString(title, x + 110, titleY, 17);
			resetClip();
			drawLine(x + 110 - 73, titleY + lineH, x + 110 + 73, titleY + lineH, 13412983);
		}
		int midY = titleY + lineH / 2;
		int leftX = x + 18;
		// flag 1: left/right arrows, flag 2: up arrow, flag 4: down arrow
		if ((flags & 1) != 0) {
			drawImage(1, leftX - arrowOffset, midY, 3);
			addTouchZone(leftX - 20, midY - 20, 40, 40, 4);
			int rightX = x + 220 - 18;
			drawImage(0, rightX + arrowOffset, midY, 3);
			addTouchZone(rightX - 20, midY - 20, 40, 40, 5);
		}
		// The up and down arrows share one row near the bottom of the frame, 3 pixels either side
		// of the centre.
		int rowY = midY + (bottomY - lineH);
		int arrowX = x + 110 - 3;
		if ((flags & 2) != 0) {
			drawImage(2, arrowX, rowY - arrowOffset, 10);
			addTouchZone(arrowX - 40, rowY - 20, 40, 40, 2);
		}
		if ((flags & 4) != 0) {
			arrowX += 6;
			drawImage(3, arrowX, rowY + arrowOffset, 6);
			addTouchZone(arrowX, rowY - 20, 40, 40, 3);
		}
	}

	private static void clearEntries() {
		// -1 marks an unused entry in both tables; up to 10 entries are kept.
		for (int i = 0; i < 10; i++) {
			fxTable[i] = -1;
			fxTimers[i] = -1;
		}
		activeCount2 = 0;
		cooldownEnabled = 0;
		cooldown = 0;
	}

	private static void drawEntryList() {
		int x = BaseCanvas.halfScreenWidth - 110;
		int y = centerX(190);
		int flags = 0;
		if (activeCount2 > 1) {
			if (lineCount > 0) {
				flags = 2;
			}
			if (lineCount < activeCount2 - 1) {
				flags |= 4;
			}
		}
		drawWindowFrame(x, y, 220, 190, TextTable.get(224), flags);
		x += 18;
		y += 45;
		// Keeps the selected line inside the visible window of 5 rows by moving the first visible
		// row, freeCount, only as far as needed.
		if (freeCount > lineCount) {
			freeCount = lineCount;
		}
		if (lineCount >= freeCount + 5) {
			freeCount = lineCount - 5 + 1;
		}
		int end;
		if ((end = freeCount + 5) > activeCount2) {
			end = activeCount2;
		}
		for (int idx = freeCount; idx < end; idx++) {
			if (idx == lineCount) {
				MainMenu.drawShadedBox(x, y, 184, 25, 125, 80, 40);
				drawIconText(boldFont, x + 2, y + 12, 180, fxTable[idx], null, 4, 17);
			} else {
				drawIconText(plainFont, x + 2, y + 12, 180, fxTable[idx], null, 5, 49);
			}
			addTouchZone(x, y, 184, 25, idx + 10);
			y += 25;
		}
		// Level 21 sets a left soft key and leaves the right soft key as it was.
		if (levelId == 21) {
			BaseCanvas.leftSoftKey = 85;
			return;
		}
		BaseCanvas.rightSoftKey = 74;
	}

	private static void drawLabeledBox(int x, int y, int imageId, int frame, String text) {
		drawIconText(plainFont, x, y, 100, imageId, null, frame, 4);
		x += 184;
		plainFont.drawString(text, x, y, 24);
	}

	private static void drawStatsPanel() {
		int x = BaseCanvas.halfScreenWidth - 110;
		int y = centerX(190);
		drawWindowFrame(x, y, 220, 190, TextTable.get(179), 1);
		x += 18;
		y += 45;
		drawIconText(plainFont, x, y, 100, 181, null, 6, 4);
		drawTiledBar(x + 220 - 36 - 4 * imageWidth(13), y + plainFont.getLineHeight() / 2 - imageHeight(13) / 2, 13, 14, 4,
				fuel / 256, 80, 1);
		// Only units in state 2 of types 0 and 1 count, each adding the value at offset 12 of its
		// 20-entry block in levelData.
		int total = 0;
		for (int idx = 0; idx < 100; idx++) {
			if (unitState[idx] == 2) {
				switch (unitType[idx]) {
					case 0:
					case 1:
						total += levelData[unitType[idx] * 20 + 12];
						break;
					default:
						break;
				}
			}
		}
		y += 16;
		drawLabeledBox(x, y, 182, 7, String.valueOf(total));
		y += 16;
		drawLabeledBox(x, y, 183, 8, String.valueOf(dayCount));
		y += 16;
		drawLabeledBox(x, y, 184, 9, BaseCanvas.formatNumber(MainMenu.totalScore));
		BaseCanvas.rightSoftKey = 74;
	}

	private static void drawDetailPanel() {
		int x = BaseCanvas.halfScreenWidth - 110;
		int y = centerX(190);
		drawWindowFrame(x, y, 220, 190, TextTable.get(185), 7);
		x += 18;
		y += 45;
		// Case 0 draws its own rows and returns. The other cases replace stats with their own
		// source and share the rows below, where stats[3..5] are shown negated and the last row is
		// stats[2] - stats[6].
		int[] stats = MainMenu.statBuffer;
		BaseCanvas.rightSoftKey = 74;
		switch (doneCount) {
			case 0:
				{
					plainFont.drawCode(186, x + 92, y, 17);
					y += 16;
					drawLabeledBox(x, y, 190, 6, BaseCanvas.formatNumber(MainMenu.totalScore));
					int sum = 0;
					for (int idx = 0; idx < 100; idx++) {
						byte type;
						if ((type = unitType[idx]) != -1 && type != 0) {
							sum += priceOf(idx);
						}
					}
					y += 16;
					drawLabeledBox(x, y, 191, 7, BaseCanvas.formatNumber(sum));
					y += 16;
					drawLabeledBox(x, y, 192, 8, BaseCanvas.formatNumber(stats[2]));
					y += 16;
					drawLabeledBox(x, y, 193, 9, BaseCanvas.formatNumber(stats[6]));
					return;
				}
			case 1:
				{
					plainFont.drawCode(187, x + 92, y, 17);
					stats = MainMenu.statBuffer;
					break;
				}
			case 2:
				{
					plainFont.drawCode(188, x + 92, y, 17);
					stats = MainMenu.recentStats;
					break;
				}
			case 3:
				{
					plainFont.drawCode(189, x + 92, y, 17);
					stats = MainMenu.totals;
					break;
				}
			default:
				break;
		}
		y += 16;
		drawLabeledBox(x, y, 194, 6, BaseCanvas.formatNumber(stats[0]));
		y += 16;
		drawLabeledBox(x, y, 195, 7, BaseCanvas.formatNumber(stats[1]));
		y += 19;
		resetClip();
		drawLabeledBox(x, y, 196, 8, BaseCanvas.formatNumber(-stats[3]));
		y += 16;
		drawLabeledBox(x, y, 197, 9, BaseCanvas.formatNumber(-stats[4]));
		y += 16;
		drawLabeledBox(x, y, 198, 10, BaseCanvas.formatNumber(-stats[5]));
		y += 18;
		resetClip();
		drawLine(x + 10, y, x + 184 - 20, y, 13412983);
		y += 2;
		int diff = stats[2] - stats[6];
		drawLabeledBox(x, y, diff >= 0 ? 199 : 200, 11, BaseCanvas.formatNumber(diff));
	}

	/**
	 * chainTable holds up to 10 entries of 5 ints each, newest at index 0. Shifting ints 0..44 to
	 * 5..49 drops the oldest entry. The copy runs from the end backwards so that no entry is
	 * overwritten before it has been moved.
	 */
	private static void pushHistory(int textId, int first, int second, int arg, int flags) {
		int[] history = chainTable;
		// shift the stored entries (5 ints each) down by one slot
		int from = 44;
		int to = 49;
		while (from >= 0) {
			history[to--] = history[from--];
		}
		history[0] = textId;
		history[1] = first;
		history[2] = second;
		history[3] = arg;
		history[4] = flags;
		// bestCombo counts stored entries, up to 10; frameWidth grows by at most one per push and
		// stays below bestCombo.
		if (bestCombo < 10) {
			bestCombo++;
		}
		if (frameWidth < bestCombo - 1) {
			frameWidth++;
		}
	}

	private static String buildHistoryText(int index) {
		int base = index * 5;
		int textId = chainTable[base];
		int flags = chainTable[base + 4];
		String text = TextTable.get(textId);
		// Flag 1 appends a second text looked up by the stored argument; flag 2 instead formats
		// the text with the argument as its first value. Flag 1 takes priority.
		if ((flags & 1) != 0) {
			text = new StringBuffer().append(text).append(TextTable.get(chainTable[base + 3])).toString();
		} else if ((flags & 2) != 0) {
			formatArgs[0] = chainTable[base + 3];
			text = formatText(text);
		}
		return text;
	}

	private static void drawHistoryPanel() {
		int x = BaseCanvas.halfScreenWidth - 110;
		int y = centerX(190);
		int flags = 0;
		if (bestCombo > 1) {
			if (comboCount > 0) {
				flags = 2;
			}
			if (comboCount < bestCombo - 1) {
				flags |= 4;
			}
		}
		drawWindowFrame(x, y, 220, 190, TextTable.get(180), flags);
		x += 18;
		y += 45;
		// Same scrolling rule as the entry list: chainCount is the first visible row and
		// comboCount is the selected one.
		if (chainCount > comboCount) {
			chainCount = comboCount;
		}
		if (comboCount >= chainCount + 5) {
			chainCount = comboCount - 5 + 1;
		}
		for (int row = 0; row < 5; row++) {
			int entry;
			if ((entry = row + chainCount) < bestCombo) {
				String text = buildHistoryText(entry);
				if (entry == comboCount) {
					resetClip();
					MainMenu.drawShadedBox(x, y, 184, 25, 125, 80, 40);
					drawIconText(boldFont, x + 2, y + 12, 180, entry, text, 4, 16);
				} else {
					drawIconText(plainFont, x + 2, y + 12, 180, entry, text, 5, 48);
				}
			}
			// Touch zones are added even for rows past the last entry, with ids equal to the row
			// index plus 10.
			addTouchZone(x, y, 184, 25, entry + 10);
			y += 25;
		}
		if (bestCombo > 0) {
			BaseCanvas.leftSoftKey = 84;
		}
		BaseCanvas.rightSoftKey = 74;
	}

	static void setMode(int mode) {
		handleCommand(0);
		currentMode = mode;
	}

	/**
	 * Values with no matching case leave activeTable as it was, though currentTable still records
	 * them. Every call resets disabledFlags and sets effectTimes to 0, -1, -1, -1.
	 */
	private static void selectTable(int table) {
		switch (table) {
			case -1:
				activeTable = musicTempos;
				break;
			case 0:
				activeTable = scriptA;
				break;
			case 1:
				activeTable = scriptB;
				break;
			case 2:
				activeTable = scriptC;
				break;
			case 3:
				activeTable = scriptD;
				break;
			case 4:
				activeTable = scriptE;
				break;
			case 5:
				activeTable = scriptF;
				break;
			case 6:
				activeTable = scriptG;
				break;
			case 7:
				activeTable = scriptH;
				break;
			case 8:
				activeTable = scriptI;
				break;
			case 9:
				activeTable = musicTracks;
				break;
			case 100:
				activeTable = frameDurations;
				break;
			case 101:
				activeTable = frameStarts;
				break;
			case 102:
				activeTable = frameEnds;
				break;
			default:
				break;
		}
		currentTable = table;
		disabledFlags = 0;
		for (int i = 0; i < 4; i++) {
			effectTimes[i] = -1;
		}
		effectTimes[0] = 0;
	}
}
