final class BattleMenu extends BaseCanvas {

    private static int savedWave;

    private static int[] directionDeltas = {0, -1, 1, 0, 0, 1, -1, 0};
    private static int[] dirSlots = new int[4];

    private static int frameCounter;
    private static int actionTimer;
    private static int level = 1;
    private static int levelId;
    private static int pendingAction = -1;
    private static int playerX;
    static int mapWidth;
    private static int mapHeight;
    private static byte[] cellMarks;
    private static byte[] cellOwners;
    static int viewX;
    static int viewY;
    private static int animTick;
    private static int defaultViewY;
    private static int selectedX;
    private static int lives;
    private static int viewWidth;
    private static int viewHeight;
    private static int boundsWidth = 1;
    private static int boundsHeight = 1;
    private static byte[] nameBuffer = new byte[100];
    private static int[] tileFlags = null;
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
    private static byte[] slotStep = new byte[100];
    private static byte[] slotPhase = new byte[100];
    private static int selectedUnit;
    private static byte[] buildingFlags = new byte[34];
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
    // Shares its array with sharedLives.
    private static int[] slotLives = sharedLives = new int[200];
    private static byte[] entityStatA = new byte[200];
    private static byte[] entityStatB = new byte[200];
    private static byte[] entityStatC = new byte[200];
    private static byte[] entityFatigue = new byte[200];
    private static byte[] entityMorale = new byte[200];
    private static byte[] particleSize = new byte[200];
    private static int dayCount;
    private static int buildingCount;
    private static int heat;
    private static int ammoReserve;
    private static int fireCooldown;
    private static int[] messageSlots = new int[12];
    private static String[] labelTexts = new String[4];
    private static int[] floodQueue = new int[300];
    private static int menuIndex;
    private static int menuCount;
    private static int cursorRow;
    private static int cursorColumn;
    private static int boardWidth;
    private static int boardHeight;
    private static int seedA;
    private static int baseTileX;
    private static int baseTileY;
    private static int bonusA;
    private static int bonusB;
    private static int blockX;
    private static int blockY;
    private static int[] kickOffsetsA;
    private static int[] kickOffsetsB;
    private static int[] kickOffsetsC;
    private static int[] kickOffsetsD;
    private static short[] edgeMaskTable;
    private static byte[] monthLengths;
    static int tickCount;
    private static int[] buildingSlots;
    private static int queueHead;
    private static int bonusCounter;
    private static int[] distanceMap;
    private static int[] formationOffsetsB;
    private static int[] openList;
    private static int[] closedList;
    private static int[] gScore;
    private static int activeCount;
    private static int choiceKind;
    private static int choiceIndex;
    private static int cursorCellX;
    private static int cursorCellY;
    private static int[] comboTable;
    private static int[] hashKeys;
    private static int[] fxTable;
    private static int[] fxTimers;
    private static int lineCount;
    private static int doneCount;
    private static int[] chainTable;
    private static int chainCount;
    private static int comboCount;
    private static int bestCombo;
    private static int frameWidth;
    private static int frameHeight;
    private static int[] codeTable;
    private static int[] frameDurations;
    private static int[] frameStarts;
    private static int[] frameEnds;
    private static int[] scriptA;
    private static int[] scriptB;
    private static int[] scriptC;
    private static int[] scriptD;
    private static int[] scriptE;
    private static int[] scriptF;
    private static int[] scriptG;
    private static int[] scriptH;
    private static int[] scriptI;
    private static int[] musicTracks;
    private static int[] musicTempos;
    private static int[] effectTimes;
    private static int[] effectLevels;

    static {
        int[] spareOffsets = {-31, 2, -31, 17, -2, -17, -2, 1};
        kickOffsetsA = new int[]{-22, -4, -15, -4, -15, 3, -22, 3};
        kickOffsetsB = new int[]{-44, 20, -32, 28, -19, 30};
        kickOffsetsC = new int[]{-32, 43, 42, 45, -25, 44, 52, 45, -22, 50, 53, 50, -34, 50, 40, 50};
        kickOffsetsD = new int[]{-38, 43, 19, 39, -29, 42, 29, 39, -26, 46, 28, 45, -32, 49, 18, 45};
        edgeMaskTable = new short[]{113, 123, 120, 114, 122, 116, 108, 117, 121, 115, 110, 118, 109, 112, 111, 119};
        monthLengths = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        buildingSlots = new int[142];
        distanceMap = new int[]{58, 60, 61, 70, 71, 80, 81, 90, 91, 100, 101, 103, 104, 105, 106, 107, 110, 111, 108, 109, 112, 112, 113, 113, 114, 114, 115, 115, 113, 113, 116, 116, 117, 119, 120, 123, 124, 126, 127, 129, 130, 133, 134, 137, 61, 61, 71, 71};
        formationOffsetsB = new int[]{558, 559, 538, 547, 548, 557, 558, 567, 568, 577, 598, 599, 578, 587, 588, 597, 598, 607, 608, 617};
        openList = new int[]{1, 3, 0, 1, 3, 0, 1, 2, 0, 1, 1, 2, 3, 1, 2, 2, 3, 0, 2, 3};
        closedList = new int[]{4, 0, 0, 4, -4, 0, 0, -4};
        gScore = new int[300];
        cursorCellX = 0;
        cursorCellY = 0;
        comboTable = new int[20];
        hashKeys = new int[10];
        fxTable = new int[10];
        fxTimers = new int[10];
        chainTable = new int[50];
        chainCount = 0;
        comboCount = 0;
        bestCombo = 0;
        codeTable = new int[]{2, 2, 2, 1, 3, 3, 3, 2, 2, 2, 3, 2, 3, 2, 3, -16777215, -16777215, -16777215, -16777215, -16777215, 1, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 1, 2, 2, 4, 1, 2, 2, 2, 2, 1, 2, 5, 2, 1, -16777215, -16777215, -16777215, -16777215, -16777215, 1, 1, 1, 2, 2};
        frameDurations = new int[]{50, 24, 10, 50};
        frameStarts = new int[]{50, 24, 11, 50};
        frameEnds = new int[]{50, 24, 12, 50};
        scriptA = new int[]{50, 32, 1, 50, 21, 273, 80, 21, 274, 79, 21, 275, 79, 21, 276, 79, 50, 3, 21, 277, 81, 21, 278, 79, 21, 279, 81, 21, 280, 79, 50, 3, 21, 281, 81, 50, 3, 35, 33, 1, 50};
        scriptB = new int[]{50, 24, 0, 50, 8, 3, 25, -1, 26, 2, 29, -268435456, 41, 0, 42, 0, 0, 1, 1, 21, 282, 81, 21, 283, 81, 21, 284, 81, 21, 285, 81, 30, 287, 50, 8, 6, 21, 286, 81, 50, 4, 2, 1, 31, 30, 290, 21, 288, 81, 21, 289, 81, 50, 6, 2, 1, 28, 3, 21, 291, 81, 21, 292, 81, 26, 19, 50, 3, 31, 30, 293, 32, 21, 50, 6, 19, 1, 21, 294, 81, 50, 51, 50, 8, 8, 21, 295, 81, 21, 296, 81, 29, 1, 52, 51, 50, 8, 7, 21, 297, 81, 29, 2, 52, 50, 8, 3, 7, 3, 21, 298, 79, 21, 299, 81, 50, 8, 3, 32, 22, 50, 8, 23, 35, 33, 2, 50};
        scriptC = new int[]{50, 24, 1, 50, 8, 3, 29, 1879048192, 41, 0, 42, 1, 5, 30, 30, 25, -1, 26, 2, 26, 19, 26, 16, 21, 300, 81, 50, 3, 30, 308, 30, 307, 30, 306, 30, 305, 32, 21, 21, 301, 81, 50, 51, 50, 14, 0, 0, 21, 302, 81, 50, 14, 0, 120, 21, 303, 81, 52, 50, 11, 2, 28, 2, 50, 11, 3, 28, 2, 50, 11, 4, 28, 2, 50, 0, 500, 6, 2, 1, 6, 19, 1, 6, 16, 1, 21, 304, 81, 50, 3, 32, 22, 50, 8, 23, 35, 33, 3, 50};
        scriptD = new int[]{50, 24, 2, 38, 50, 50, 8, 3, 29, -268435456, 41, 0, 42, 1, 5, 30, 50, 25, -1, 21, 309, 81, 21, 310, 81, 50, 3, 30, 313, 50, 9, 2, 41, 3, 21, 311, 81, 21, 312, 81, 50, 3, 31, 30, 314, 50, 5, 19, 1, 21, 315, 81, 43, -1610612736, 50, 3, 26, 2, 26, 19, 26, 21, 26, 16, 26, 9, 28, 6, 31, 30, 319, 30, 318, 30, 317, 30, 316, 32, 21, 50, 6, 2, 1, 6, 21, 1, 6, 16, 1, 6, 9, 1, 21, 320, 81, 21, 321, 81, 50, 3, 31, 30, 322, 32, 21, 50, 10, 4, 1, 21, 323, 81, 50, 3, 32, 22, 50, 8, 23, 35, 33, 4, 50};
        scriptE = new int[]{50, 24, 3, 50, 8, 3, 29, 1342177280, 41, 4, 42, 4, 5, 30, 200, 28, 2, 25, -1, 26, 2, 26, 9, 26, 12, 26, 3, 26, 19, 26, 21, 26, 17, 26, 22, 26, 16, 26, 10, 26, 24, 26, 25, 26, 26, 21, 324, 79, 21, 325, 80, 21, 326, 79, 21, 327, 81, 50, 3, 30, 330, 30, 329, 30, 328, 32, 21, 50, 11, 3, 43, 1342177280, 21, 331, 81, 21, 332, 81, 50, 11, 5, 21, 333, 81, 50, 11, 10, 0, 20000, 1, 30, 21, 334, 81, 50, 3, 32, 22, 50, 8, 23, 35, 33, 5, 50};
        scriptF = new int[]{50, 24, 4, 50, 8, 3, 41, 4, 42, 4, 5, 25, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 19, 26, 21, 26, 17, 26, 22, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 24, 26, 25, 26, 26, 21, 335, 81, 21, 336, 81, 50, 3, 30, 337, 30, 338, 30, 339, 32, 21, 50, 6, 1, 2, 12, 2, 8, 10, 10, 2, 21, 340, 81, 50, 3, 31, 30, 341, 32, 21, 50, 8, 3, 21, 342, 79, 21, 343, 80, 21, 344, 79, 39, 336, 50, 13, 0, 32, 19, 1, 70, 32, 22, 50, 8, 23, 35, 33, 6, 50};
        scriptG = new int[]{50, 24, 5, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26, 19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26, 24, 26, 25, 26, 26, 21, 346, 81, 21, 347, 81, 50, 3, 30, 349, 32, 21, 39, 240, 50, 11, 5, 21, 348, 81, 50, 13, 0, 32, 19, 0, 20000, 31, 30, 351, 23, -20000, 39, 240, 21, 350, 81, 50, 13, 0, 32, 19, 0, 30000, 31, 30, 353, 23, -30000, 39, 240, 21, 352, 81, 50, 13, 0, 32, 19, 0, 50000, 32, 22, 23, -50000, 39, -1, 21, 354, 81, 50, 8, 23, 35, 33, 7, 50};
        scriptH = new int[]{50, 24, 6, 50, 8, 3, 41, 3, 42, 5, 5, 15, 200, 25, -1, 26, 1, 26, 2, 26, 9, 26, 23, 26, 11, 26, 19, 26, 21, 26, 17, 26, 22, 26, 18, 26, 16, 26, 10, 26, 14, 26, 13, 26, 3, 26, 6, 26, 12, 26, 29, 26, 24, 26, 25, 26, 26, 21, 355, 81, 21, 356, 81, 50, 3, 30, 358, 30, 357, 32, 21, 39, 360, 50, 13, 0, 32, 19, 14, 0, 0, 23, 3000, 40, 1, 100, 21, 359, 81, 21, 360, 81, 50, 3, 26, -1, 31, 30, 361, 30, 362, 30, 363, 30, 364, 32, 21, 39, 168, 50, 13, 0, 32, 19, 6, 20, 1, 6, 4, 1, 6, 15, 1, 6, 30, 1, 32, 22, 50, 8, 23, 35, 33, 8, 50};
        scriptI = new int[]{50, 24, 8, 50, 8, 3, 21, 365, 81, 21, 366, 81, 50, 3, 30, 369, 30, 368, 30, 367, 32, 21, 50, 11, 20, 39, 120, 21, 370, 81, 21, 371, 81, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43, 805306368, 21, 372, 81, 39, -1, 52, 50, 1, 130, 11, 31, 0, 200000, 21, 373, 81, 50, 3, 32, 22, 50, 8, 23, 35, 33, 9, 50};
        musicTracks = new int[]{50, 32, 2, 50, 32, 2, 21, 374, 80, 21, 375, 79, 21, 376, 80, 50, 3, 32, 24, 50};
        musicTempos = new int[]{50, 24, 1, 50, 11, 2, 39, 5, 21, 370, 81, 50, 3, 29, 805306368, 44, 50, 51, 50, 13, 0, 43, 805306368, 21, 372, 81, 52, 50, 0, 1000000, 32, 22, 50, 8, 23, 35, 33, 9, 50};
        effectTimes = new int[4];
        effectLevels = new int[5];
    }

    // Linear congruential generator, returns 15 bits.
    private static int nextRandom() {
        // The state is kept in savedWave, so reseeding savedWave (done in resetState) replays the
        // same sequence. The multiply wraps at 32 bits, and the top bits 16 to 30 are returned,
        // giving 0..32767.
        return (savedWave = 214013 * savedWave + 2531011) >>> 16 & 0x7fff;
    }

    // Reuses the message slot with the lowest remaining time.
    private static void addMessage(int x, int y, int textId) {
        int slot = 0;
        int bestValue = messageSlots[0];
        // Each slot takes three ints: a timer, x and y. Slot 0 is the starting candidate, and a
        // later slot wins only with a strictly smaller timer, so ties keep the lowest index.
        for (int k = 1; k < 4; k++) {
            if (messageSlots[k * 3] >= bestValue) continue;
            slot = k;
            bestValue = messageSlots[k * 3];
        }
        labelTexts[slot] = BaseCanvas.getString(textId);
        int base = slot * 3;
        // A new message starts with a timer of 10.
        messageSlots[base] = 10;
        messageSlots[base + 1] = x;
        messageSlots[base + 2] = y;
    }

    // Flood fill over the tile map, spread over several calls; returns the current stage.
    private static int advanceFill() {
        // Three-stage state machine kept in cursorColumn: 0 seeds the queue, 1 spreads the fill a
        // few cells per call, 2 sweeps the marks into final flags. The caller polls the return
        // value until it comes back to 0.
        switch (cursorColumn) {
            case 0: {
                boardWidth = 0;
                boardHeight = 0;
                // The queue holds x,y pairs, so every entry takes two ints and head and tail
                // always move by two.
                floodQueue[0] = baseTileX;
                floodQueue[1] = baseTileY;
                menuIndex = 2;
                // cursorRow is the wrap limit of the ring buffer; it starts at the full 300 ints
                // and is lowered when the tail wraps early.
                cursorRow = 300;
                menuCount = 0;
                cursorColumn = 1;
                break;
            }
            case 1: {
                // At most five cells are dequeued per call, which spreads the fill over several
                // frames.
                int budget = 5;
                int[] queue = floodQueue;
                int head = menuCount;
                int tail = menuIndex;
                int lim = cursorRow;
                while (head != tail && budget-- > 0) {
                    int x = queue[head++];
                    int y = queue[head++];
                    int index = x + y * mapWidth;
                    // Wrapping at lim rather than at the array length lets the reader follow the
                    // point where the writer wrapped, so no pair is lost.
                    if (head >= lim) {
                        head = 0;
                    }
                    // A cell is expanded only if bit 64 is set and the visited bit 33554432 is
                    // still clear; already visited or non-matching cells are dropped here.
                    if ((tileFlags[index] & 33554496) != 64) continue;
                    tileFlags[index] |= 33554432;
                    // Up to four pairs (8 ints) can be added per cell, so the tail wraps before
                    // 292 to keep room in the 300-int queue. The old tail becomes the read limit.
                    if (tail >= 292) {
                        lim = tail;
                        tail = 0;
                    }
                    // Each neighbour is bounds-checked against the map before indexing, so row
                    // wrap-around and out-of-range reads cannot happen.
                    if (y > 0 && (tileFlags[index - mapWidth] & 33554496) == 64) {
                        queue[tail++] = x;
                        queue[tail++] = y - 1;
                        // The neighbour bits (131072 up, 262144 right, 0x8000 down, 0x10000 left)
                        // record which side the fill reached a cell from. Stage 2 shifts these
                        // bits into the 0x7F800 field.
                        tileFlags[index - mapWidth] |= 131072;
                    }
                    if (x + 1 < mapWidth && (tileFlags[index + 1] & 33554496) == 64) {
                        queue[tail++] = x + 1;
                        queue[tail++] = y;
                        tileFlags[index + 1] |= 262144;
                    }
                    if (y + 1 < mapHeight && (tileFlags[index + mapWidth] & 33554496) == 64) {
                        queue[tail++] = x;
                        queue[tail++] = y + 1;
                        tileFlags[index + mapWidth] |= 0x8000;
                    }
                    // The inverted test ends this iteration when the left neighbour is off the map
                    // or not fillable. Otherwise it falls through and queues that neighbour.
                    if (x <= 0 || (tileFlags[index - 1] & 33554496) != 64) continue;
                    queue[tail++] = x - 1;
                    queue[tail++] = y;
                    tileFlags[index - 1] |= 0x10000;
                }
                menuCount = head;
                menuIndex = tail;
                cursorRow = lim;
                // The fill is done only when the queue is empty; stage 2 then starts on the next
                // call.
                if (head != tail) break;
                cursorColumn = 2;
                break;
            }
            case 2: {
                int cellTotal = mapWidth * mapHeight;
                // The sweep covers at most 201 cells per call, resuming from boardWidth, so large
                // maps also finish over several frames.
                int last = Math.min(boardWidth + 200, cellTotal - 1);
                for (int cell = boardWidth; cell <= last; ++cell) {
                    int flags;
                    if (((flags = tileFlags[cell]) & 33554432) != 0) {
                        int marked = flags | 0x1000000;
                        // The direction bits 0x78000 (491520) shifted right by 4 land in 0x7800,
                        // inside the 0x7F800 field cleared on the next line. For example, 0x8000
                        // becomes 0x800.
                        int shifted = (marked & 491520) >> 4;
                        int masked = marked & ~0x7F800;
                        flags = masked | shifted;
                        // boardHeight counts the filled cells. When the sweep ends this total is
                        // copied into fireCooldown.
                        ++boardHeight;
                    } else {
                        // Unvisited cells lose bit 0x1000000 and the direction field, so marks
                        // from an earlier fill do not carry over.
                        int cleared = flags & -16777217;
                        flags = cleared & ~0x7F800;
                    }
                    // The visited bit is always cleared here, so the next fill can run again from
                    // stage 0.
                    tileFlags[cell] = flags & 0xFDFFFFFF;
                }
                // After the last cell the machine resets to stage 0. The break sits inside the if,
                // and both paths end the switch because case 2 is the last case.
                if ((boardWidth = last + 1) >= cellTotal) {
                    fireCooldown = boardHeight;
                    cursorColumn = 0;
                    break;
                }
            }
        }
        return cursorColumn;
    }

    private static void clearUnit(int unit) {
        entityType[unit] = -1;
        entityFlags[unit] = 0;
        entityAction[unit] = 0;
        entityPixelX[unit] = 0;
        entityHealth[unit] = 0;
        entityPrevX[unit] = 0;
        entityTimer[unit] = 0;
        entityTimer2[unit] = 0;
        entityAngle[unit] = 0;
        entityAnchorX[unit] = 0;
        entityAnchorY[unit] = 0;
        // In these arrays -1 marks an unused entry in the type and height fields, while the other
        // fields reset to 0.
        entityHeight[unit] = -1;
        slotLives[unit] = 0;
        entityStatA[unit] = 0;
        entityStatB[unit] = 0;
        entityStatC[unit] = 0;
        entityFatigue[unit] = 0;
        entityMorale[unit] = 0;
        particleSize[unit] = 0;
    }

    private static void clearSlot(int slot) {
        unitType[slot] = -1;
        unitState[slot] = -1;
        unitLevel[slot] = 0;
        slotPixelX[slot] = 0;
        buildingY[slot] = 0;
        unitPos[slot] = 0;
        slotProgress[slot] = 0;
        slotAux[slot] = 0;
        unitHealth[slot] = 0;
        slotFlag[slot] = 0;
        int k = 0;
        while (k < 8) {
            // Each slot owns eight consecutive path nodes starting at slot*8, and -1 marks an
            // empty node. This matches the 800-entry pathNodes for 100 slots.
            pathNodes[k + (slot << 3)] = -1;
            ++k;
        }
        slotStep[slot] = 0;
        slotPhase[slot] = 0;
    }

    static void resetState() {
        savedWave = BaseCanvas.seed;
        // playerX alternates between 100 and 101 on every reset.
        if (playerX == 100) {
            playerX = 101;
        } else {
            playerX = 100;
        }
        pendingAction = -1;
        selectedX = 0;
        lives = 0;
        viewWidth = BaseCanvas.currentTime;
        viewHeight = BaseCanvas.currentFrame;
        viewY = 0;
        viewX = 0;
        defaultViewY = 0;
        animTick = 0;
        cursorColumn = 0;
        for (int index = 0; index < 300; ++index) {
            floodQueue[index] = 0;
        }
        for (int index = 0; index < 100; ++index) {
            BattleMenu.clearSlot(index);
        }
        int index = 0;
        while (index < 200) {
            BattleMenu.clearUnit(index);
            ++index;
        }
        activeCount = 0;
        int index2 = 0;
        while (index2 < 300) {
            gScore[index2] = -1;
            ++index2;
        }
        index = 0;
        while (index < 34) {
            int flags = 0;
            // Each level record spans 20 values. Field 9 above zero sets flag 2 and field 18 other
            // than -1 sets flag 8, for the 34 building entries.
            if (levelData[index * 20 + 9] > 0) {
                flags = 2;
            }
            if (levelData[index * 20 + 18] != -1) {
                flags |= 8;
            }
            buildingFlags[index] = (byte)flags;
            ++index;
        }
        index = 0;
        while (index < 142) {
            buildingSlots[index] = 0;
            ++index;
        }
        BattleMenu.bonusCounter = 0;
        BattleMenu.queueHead = 0;
        index2 = 0;
        // offsetTable is read as 8-int records; fields 4 and 5 are restored from fields 0 and 1 at
        // each reset.
        while (index2 < offsetTable.length / 8) {
            int base = index2 << 3;
            BattleMenu.offsetTable[base + 4] = BattleMenu.offsetTable[base + 0];
            BattleMenu.offsetTable[base + 5] = BattleMenu.offsetTable[base + 1];
            ++index2;
        }
        BattleMenu.heat = 0;
        BattleMenu.ammoReserve = 0;
        BattleMenu.dayCount = 0;
        BattleMenu.buildingCount = 0;
        flaggedCount = 0;
        bestTime = 1;
        bonusA = 7;
        bonusB = 5;
        BattleMenu.blockX = 50;
        BattleMenu.blockY = 50;
        comboCount = 0;
        bestCombo = 0;
        frameWidth = -1;
        BattleMenu.clearEntries();
        BaseCanvas.resetInput();
    }

    private static void initBoard(int width, int height) {
        int count = width * height;
        BattleMenu.mapWidth = width;
        BattleMenu.mapHeight = height;
        tileFlags = new int[count];
        BattleMenu.cellMarks = new byte[count];
        BattleMenu.cellOwners = new byte[count];
        int k = 0;
        while (k < count) {
            tileFlags[k] = 0;
            BattleMenu.cellMarks[k] = 0;
            // cellOwners uses -1 for no owner, while the other per-cell arrays start at zero.
            BattleMenu.cellOwners[k] = -1;
            ++k;
        }
        // These offsets match the order of directionDeltas (up, right, down, left) as steps
        // through the flat row-major index. They depend on mapWidth and must be rebuilt whenever
        // the board size changes.
        dirSlots[0] = -BattleMenu.mapWidth;
        dirSlots[1] = 1;
        dirSlots[2] = BattleMenu.mapWidth;
        dirSlots[3] = -1;
    }

    static void handleCommand(int command) {
        switch (command) {
            case 0: {
                frameHeight = 0;
                frameCounter = 0;
                break;
            }
            case 1: {
                seedA = BaseCanvas.seed;
                playerX = 100;
                Screens.show(playerX, true);
                break;
            }
            case 3: {
                boundsHeight = 1;
                boundsWidth = 1;
                nameBuffer[0] = 1;
                Screens.show(playerX, true);
                break;
            }
            case 4: {
                boundsHeight = 1;
                boundsWidth = 1;
                nameBuffer[0] = 2;
                break;
            }
            case 5: {
                BattleMenu.loadLevel(selectedUnit);
                break;
            }
            case 6: {
                BattleMenu.selectEntry(0, 0);
                break;
            }
            // Commands 15 and 12 share the same handling.
            case 15: 
            case 12: {
                BaseCanvas.release(4);
                BaseCanvas.release(5);
                comboCount = 0;
                lineCount = 0;
                break;
            }
            case 14: {
                doneCount = 0;
                break;
            }
            case 19: {
                Screens.show(103, false);
                actionTimer = BaseCanvas.currentTime;
                frameCounter = 0;
                break;
            }
            case 10: {
                choiceKind = 0;
                choiceIndex = 0;
                break;
            }
            case 20: {
                Screens.mark(240, 81);
                Screens.mark(241, 81);
                Screens.show(103, false);
                actionTimer = BaseCanvas.currentTime;
                frameCounter = 0;
                break;
            }
            case 22: {
                Screens.show(102, false);
                actionTimer = BaseCanvas.currentTime;
                // Starting at -10 instead of 0 delays this screen's counter by ten ticks compared
                // with commands 19 and 20.
                frameCounter = -10;
                break;
            }
            case 24: {
                BaseCanvas.messageLines = BaseCanvas.wrapText(new StringBuffer().append(Texts.get(32)).append(Player.name).append(Texts.get(33)).toString(), BaseCanvas.font, 176, BaseCanvas.wrapMode, null);
                actionTimer = 0;
            }
        }
        // Every command is recorded in levelId, including ones with no case above.
        levelId = command;
    }
}
