final class BattleMenu extends BaseCanvas {
    private static int[] directionDeltas = {0, -1, 1, 0, 0, 1, -1, 0};
    private static int[] dirSlots = new int[4];
    private static boolean paused = false;
    private static int level = 1;
    private static int level_id;
    private static int bonusCount;
    static int mapWidth;
    private static int mapHeight;
    private static byte[] cellMarks;
    static int viewX;
    static int viewY;
    private static int animTick;
    private static int defaultViewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int[] tileFlags = null;
    private static int flaggedCount = 0;
    private static int bestTime;
    private static byte[] unitType = new byte[100];
    private static byte[] unitState = new byte[100];
    private static byte[] unitLevel = new byte[100];
    private static int selectedUnit;
    private static byte[] buildingFlags = new byte[34];
    private static byte[] entityType = new byte[200];
    private static int dayCount;
    private static int fuel;
    private static int cursorColumn;
    private static int autoPlay = 0;
    private static int baseTileX;
    private static int baseTileY;
    private static int bonusA;
    private static int bonusB;
    private static int blockX;
    private static int blockY;
    static int tickCount;
    private static int[] buildingSlots;
    private static int cooldown;
    private static int countdownStart;
    private static int cooldownEnabled;
    private static int[] fxTable;
    private static int[] fxTimers;
    private static int activeCount2;
    private static int[] codeTable;
    private static int currentTable;
    private static int disabledFlags;
    private static int[] activeTable;
    private static int[] effectTimes;
    private static boolean soundEnabled;

    // Runs every active script thread: opcodes below 15 are conditions, 15..44 are actions,
    // 50 yields, 51 forks a new thread and 52 ends a block.
    private static void runScript() {
        if (activeTable != null) {
            for (int timer = 0; timer < 4; timer++) {
                int opcode;
                // A value of -1 marks a free thread slot; any other value is the script index
                // where that thread resumes.
                if ((opcode = effectTimes[timer]) != -1) {
                    int[] times = effectTimes;
                    int[] script = activeTable;
                    int start = opcode;
                    // The thread starts one past its saved index, so the instruction at the saved
                    // position itself is skipped.
                    int n = opcode + 1;
                    boolean andPass = true;
                    // soundEnabled records whether any action ran in this pass; the 50 and 52
                    // handlers read it to pick the resume point.
                    soundEnabled = false;
                    boolean lastWasAnd = false;
                    int newOpcode;
                    scan: while (true) {
                        // Running off the end of the script finishes the thread as if a block end
                        // had fired.
                        if (n >= script.length) {
                            newOpcode = -1;
                            break;
                        }
                        int op;
                        // Conditions combine with AND: any single false one blocks every action in
                        // the same group.
                        if ((op = script[n]) < 15) {
                            // a condition after an action starts a new condition group
                            if (lastWasAnd) {
                                lastWasAnd = false;
                                andPass = true;
                            }
                            int arg = n + 1;
                            int[] code = activeTable;
                            boolean i;
                            switch (code[n]) {
                                case 0:
                                    i = MainMenu.totalScore >= code[arg];
                                    break;
                                case 1:
                                    i = dayCount >= code[arg];
                                    break;
                                case 2:
                                    i = fuel >= code[arg];
                                    break;
                                case 3:
                                    i = MainMenu.activeMessage == -1;
                                    break;
                                case 4:
                                    // buildingSlots is split into ranges: index 0 and 1 hold
                                    // counters, 2 onward is indexed by type, and 36 onward by type
                                    // for units in state 2.
                                    i = buildingSlots[2 + code[arg]] >= code[arg + 1];
                                    break;
                                case 5:
                                    i = buildingSlots[2 + code[arg]] <= code[arg + 1];
                                    break;
                                case 6:
                                    i = buildingSlots[36 + code[arg]] >= code[arg + 1];
                                    break;
                                case 7:
                                    i = (disabledFlags & code[arg]) != 0;
                                    break;
                                case 8:
                                    i = level_id == code[arg];
                                    break;
                                case 9:
                                    i = flaggedCount <= code[arg];
                                    break;
                                case 10: {
                                    int count = code[arg];
                                    int minLevel = code[arg + 1];
                                    for (int j = 0; j < 100; j++) {
                                        if (unitType[j] != -1 && unitLevel[j] >= minLevel) {
                                            count--;
                                        }
                                    }
                                    // Counts down the required number of units at or above the
                                    // minimum level; it passes once enough are found, so a
                                    // required count of 0 or less always passes.
                                    i = count <= 0;
                                    break;
                                }
                                case 11:
                                    i = buildingSlots[0] >= code[arg];
                                    break;
                                case 12: {
                                    int kind = code[arg];
                                    int count = code[arg + 1];
                                    for (int k = 0; k < 34; k++) {
                                        // Each building record in levelData is 20 entries long,
                                        // and entry 10 holds its kind; the counts of every type of
                                        // that kind are summed against the target.
                                        if (levelData[k * 20 + 10] == kind) {
                                            count -= buildingSlots[k + 2];
                                        }
                                    }
                                    i = count <= 0;
                                    break;
                                }
                                case 13:
                                    // An argument of 0 asks whether the cooldown has run out; any
                                    // other value asks whether it is still running.
                                    i = code[arg] == 0 ? cooldown <= 0 : cooldown > 0;
                                    break;
                                case 14:
                                    // An argument of 0 compares the gem count; any other value
                                    // compares the tick counter.
                                    i = code[arg] == 0 ? MainMenu.gems == code[arg + 1] : tickCount == code[arg + 1];
                                    break;
                                default:
                                    i = false;
                                    break;
                            }
                            if (!i) {
                                andPass = false;
                            }
                            // Advances by the opcode's length from codeTable, so every opcode
                            // needs a correct entry there or the scan falls out of step with the
                            // script.
                            n += codeTable[op];
                            continue;
                        }
                        if (op < 45) {
                            // Actions run only when every condition before them in this group
                            // held; they are still stepped over when skipped so the scan stays
                            // aligned.
                            if (andPass) {
                                soundEnabled = true;
                                int arg = n + 1;
                                int[] code = activeTable;
                                switch (code[n]) {
                                    case 21:
                                        MainMenu.showMessageAt(code[arg], code[arg + 1]);
                                        break;
                                    case 22:
                                        setViewOrigin(code[arg], code[arg + 1]);
                                        break;
                                    case 23:
                                        MainMenu.totalScore += code[arg];
                                        break;
                                    case 24: {
                                        int mapIndex = code[arg];
                                        // autoPlay stays 1 while the map is built and is set back
                                        // to 0 before the starting entities spawn.
                                        autoPlay = 1;
                                        bonusCount = mapIndex;
                                        byte width = IconBank.readByte(mapIndex, 0);
                                        byte height = IconBank.readByte(mapIndex, 1);
                                        initBoard(width, height);
                                        // Map layout: width and height bytes, then width*height
                                        // cell bytes, then a 4-byte count and that many x,y byte
                                        // pairs.
                                        IconBank.readBytes(mapIndex, cellMarks, 0, 2, width * height);
                                        int pos = 2 + width * height;
                                        int count = IconBank.readInt(mapIndex, pos);
                                        pos += 4;
                                        selectedUnit = 0;
                                        for (int y = 0; y < count; y++) {
                                            applyModeAt(IconBank.readByte(mapIndex, pos++), IconBank.readByte(mapIndex, pos++));
                                        }
                                        int cell = 0;
                                        for (int y = 0; y < mapHeight; y++) {
                                            for (int x = 0; x < mapWidth; x++) {
                                                int tile = cellMarks[cell] & 0xff;
                                                // Cell flags are rebuilt from each tile's cost
                                                // entry; the outer ring of cells also gets bit 0x10.
                                                tileFlags[cell] = tileCosts[tile];
                                                if (x == 0 || x == mapWidth - 1 || y == 0 || y == mapHeight - 1) {
                                                    tileFlags[cell] |= 0x10;
                                                }
                                                cell++;
                                            }
                                        }
                                        // Edge tiles are updated only after every cell's flags are
                                        // set, since one tile may look at its neighbours.
                                        for (int y = 0; y < mapHeight; y++) {
                                            for (int x = 0; x < mapWidth; x++) {
                                                updateEdgeTile(x, y);
                                            }
                                        }
                                        MainMenu.totalScore = IconBank.readInt(mapIndex, pos);
                                        pos += 4;
                                        // Fuel is kept shifted left by 8, so a stored 5 becomes
                                        // 1280.
                                        fuel = IconBank.readInt(mapIndex, pos) << 8;
                                        pos += 4;
                                        int onActionSlot = IconBank.readInt(mapIndex, pos);
                                        pos += 4;
                                        // two header values that are read but not used
                                        IconBank.readInt(mapIndex, pos);
                                        pos += 4;
                                        IconBank.readInt(mapIndex, pos);
                                        pos += 4;
                                        byte levelCount = IconBank.readByte(mapIndex, pos++);
                                        for (int y = 0; y < levelCount; y++) {
                                            byte levelIndex = IconBank.readByte(mapIndex, pos++);
                                            byte pX = IconBank.readByte(mapIndex, pos++);
                                            byte pY = IconBank.readByte(mapIndex, pos++);
                                            loadLevel(levelIndex);
                                            placeSlot(pX, pY, -1);
                                            if (levelIndex == 0) {
                                                // Level 0 is the base; its base tile sits 2 right of
                                                // and 4 below the placement point, and the two cells
                                                // there lose bit 0x200.
                                                baseTileX = pX + 2;
                                                baseTileY = pY + 4;
                                                applyModeAt(baseTileX, baseTileY);
                                                applyModeAt(baseTileX + 1, baseTileY);
                                                int k = baseTileX + baseTileY * mapWidth;
                                                tileFlags[k] &= ~0x200;
                                                tileFlags[k + 1] &= ~0x200;
                                            }
                                        }
                                        cursorColumn = 0;
                                        // Repeats the fill step until it reports no more work.
                                        while (advanceFill() != 0) {}
                                        for (int y = 0; y < 100; y++) {
                                            if (unitType[y] != -1) {
                                                countNeighbors(y);
                                            }
                                        }
                                        int[] slots = buildingSlots;
                                        // Clears the counters before recounting from live units;
                                        // entries 71 and above are left alone, and entry 72 is
                                        // incremented on every map load.
                                        for (int x = 0; x < 71; x++) {
                                            slots[x] = 0;
                                        }
                                        slots[72]++;
                                        for (int y = 0; y < 100; y++) {
                                            byte type;
                                            if ((type = unitType[y]) != -1) {
                                                switch (unitState[y]) {
                                                    case 1:
                                                        slots[1]++;
                                                        slots[type + 2]++;
                                                        break;
                                                    case 2:
                                                        slots[0]++;
                                                        slots[type + 2]++;
                                                        slots[type + 36]++;
                                                        break;
                                                    case 3:
                                                        slots[type + 2]++;
                                                        break;
                                                    case 4:
                                                        slots[type + 2]++;
                                                        break;
                                                    case 6:
                                                        slots[type + 2]++;
                                                        break;
                                                    case 7:
                                                        slots[type + 2]++;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        autoPlay = 0;
                                        // The header value read earlier gives how many entities
                                        // spawn at the base, each with a random value from
                                        // randomBetween(0, 6).
                                        for (int y = 0; y < onActionSlot; y++) {
                                            spawnEntity(baseTileX, baseTileY, BaseCanvas.randomBetween(0, 6), 1);
                                        }
                                        scrollTo(baseTileX, baseTileY);
                                        // Centres the view on the base tile, with tiles 24 pixels
                                        // across: a base at (10, 5) and a 240 by 160 view gives
                                        // origin (120, 40).
                                        setViewOrigin(baseTileX * 24 - viewWidth / 2, baseTileY * 24 - viewHeight / 2);
                                        viewX = animTick;
                                        viewY = defaultViewY;
                                        // The gem count is reset to 600 on every map load.
                                        MainMenu.gems = 600;
                                        break;
                                    }
                                    case 25:
                                        if (code[arg] == -1) {
                                            // An argument of -1 applies the flag to all 34
                                            // building types instead of a single one.
                                            for (int i = 0; i < 34; i++) {
                                                buildingFlags[i] |= 4;
                                            }
                                            break;
                                        }
                                        buildingFlags[code[arg]] |= 4;
                                        break;
                                    case 26:
                                        if (code[arg] == -1) {
                                            for (int i = 0; i < 34; i++) {
                                                buildingFlags[i] &= ~4;
                                            }
                                            break;
                                        }
                                        buildingFlags[code[arg]] &= ~4;
                                        break;
                                    case 27:
                                        MainMenu.totalScore = code[arg];
                                        break;
                                    case 28:
                                        for (int i = 0; i < code[arg]; i++) {
                                            spawnEntity(baseTileX, baseTileY, BaseCanvas.randomBetween(0, 6), 1);
                                        }
                                        break;
                                    case 29:
                                        disabledFlags |= code[arg];
                                        break;
                                    case 30: {
                                        int k = code[arg];
                                        // The effect list holds at most 10 entries, newest at
                                        // index 0; the oldest one falls off the end.
                                        for (int i = 9; i > 0; i--) {
                                            fxTable[i] = fxTable[i - 1];
                                            fxTimers[i] = fxTimers[i - 1];
                                        }
                                        fxTable[0] = k;
                                        fxTimers[0] = 0;
                                        if (activeCount2 < 10) {
                                            activeCount2++;
                                        }
                                        break;
                                    }
                                    case 31:
                                        clearEntries();
                                        break;
                                    case 32:
                                        handleCommand(code[arg]);
                                        break;
                                    case 33:
                                        setMode(code[arg]);
                                        break;
                                    case 34: {
                                        loadLevel(code[arg]);
                                        placeSlot(code[arg + 1], code[arg + 2], 3);
                                        break;
                                    }
                                    case 35:
                                        if (currentTable < 100) {
                                            // Unlocked levels only ever grow, and reaching table 8
                                            // or beyond also turns music on before the options are
                                            // saved.
                                            if (currentTable >= MainMenu.unlockedLevels) {
                                                MainMenu.unlockedLevels = currentTable + 1;
                                            }
                                            if (currentTable >= 8) {
                                                MainMenu.musicOn = 1;
                                            }
                                            MainMenu.saveOptions();
                                        }
                                        break;
                                    case 38: {
                                        int[] slots = new int[100];
                                        int count = 0;
                                        for (int i = 0; i < mapWidth * mapHeight; i++) {
                                            if ((tileFlags[i] & 0x40) != 0) {
                                                slots[count++] = i;
                                            }
                                        }
                                        // Marks the given percentage of cells that have bit 0x40,
                                        // rounded down: 30 such cells at 50 marks 15.
                                        int remaining = count * code[arg] / 100;
                                        while (remaining > 0) {
                                            int pick = nextRandom() % count;
                                            markCell(slots[pick]);
                                            remaining--;
                                            count--;
                                            // Moves the last unpicked cell into the used place, so
                                            // no cell is picked twice.
                                            slots[pick] = slots[count];
                                        }
                                        break;
                                    }
                                    case 39:
                                        if (code[arg] == -1) {
                                            // An argument of -1 switches the cooldown off and
                                            // leaves its value untouched.
                                            cooldownEnabled = 0;
                                            break;
                                        }
                                        // The argument is multiplied by 60, so 5 sets a cooldown
                                        // of 300 ticks, and the same value is kept as the
                                        // countdown start.
                                        countdownStart = cooldown = code[arg] * 60;
                                        cooldownEnabled = 1;
                                        break;
                                    case 40:
                                        // Clears the fired flag, so a later yield or block end in
                                        // this group acts as if no action ran.
                                        soundEnabled = false;
                                        break;
                                    case 41:
                                        bestTime = code[arg];
                                        break;
                                    case 42:
                                        bonusA = code[arg++];
                                        bonusB = code[arg++];
                                        blockX = code[arg++];
                                        blockY = code[arg];
                                        break;
                                    case 43:
                                        disabledFlags &= ~code[arg];
                                        break;
                                    case 44:
                                        for (int k = 0; k < 200; k++) {
                                            // Removes every entity of type 6 or 7 in the 200-entry
                                            // table.
                                            if (entityType[k] == 6 || entityType[k] == 7) {
                                                removeEntity(k);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Marks that an action was seen, so the next condition starts a fresh
                            // group with andPass reset.
                            lastWasAnd = true;
                            n += codeTable[op];
                            continue;
                        }
                        if (op == 50) {
                            // A yield whose group fired any action resumes at the yield itself on
                            // the next call; otherwise the thread restarts at its saved position
                            // so its conditions are tested again.
                            newOpcode = !soundEnabled ? start : n;
                            break;
                        }
                        if (op == 51) {
                            int freeSlot = 0;
                            while (true) {
                                if (freeSlot >= 4) {
                                    continue scan;
                                }
                                if (effectTimes[freeSlot] == -1) {
                                    // The forked thread's first instruction sits right after the
                                    // 51, at n plus that opcode's length from codeTable.
                                    int branch = n + codeTable[op];
                                    effectTimes[freeSlot] = branch;
                                    // Walks forward from the forked branch over whole
                                    // instructions, using each opcode's length from codeTable,
                                    // until it reaches the 52 that closes the forked block.
                                    for (; script[branch] != 52; branch += codeTable[script[branch]]) {}
                                    // If another fork follows straight after the closing 52, the
                                    // parent resumes on that 52 so the next step can reach it;
                                    // otherwise it resumes just past the closed block.
                                    if (script[branch + codeTable[script[branch]]] != 51) {
                                        branch += codeTable[script[branch]];
                                    }
                                    newOpcode = branch;
                                    break;
                                }
                                freeSlot++;
                            }
                            break;
                        }
                        if (op == 52) {
                            // A block end whose group fired any action ends the thread with -1;
                            // otherwise the thread restarts at its saved position and keeps
                            // waiting.
                            newOpcode = !soundEnabled ? start : -1;
                            break;
                        }
                    }
                    // Stores where this thread resumes next call; -1 frees the slot for reuse by a
                    // later fork.
                    times[timer] = newOpcode;
                }
            }
        }
    }
}
