final class BattleMenu extends BaseCanvas {
    private static int[] directionOffsets = {0, -1, 1, 0, 0, 1, -1, 0};
    private static int stateTimer;
    private static boolean audioDisabled = false;
    private static int level = 1;
    private static int state;
    private static int confirmMessage = -1;
    static int mapWidth;
    private static byte[] map;
    static int viewX;
    static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapLeft;
    private static int mapTop;
    private static int cursorX;
    private static int cursorY;
    private static int cursorIndex;
    private static int keyRepeatTicks = 0;
    private static int keyRepeatCount = 0;
    private static int footprintWidth = 1;
    private static int footprintHeight = 1;
    private static int[] cellFlags = null;
    private static byte[] unitTypes = new byte[100];
    private static short[] unitProgress = new short[100];
    private static int buildType;
    private static byte[] buildTypeFlags = new byte[34];
    private static byte[] buildTypeCharges = new byte[34];
    private static byte[] entityKinds = new byte[200];
    private static byte[] entityStates = new byte[200];
    private static int[] entityX = new int[200];
    private static int[] entityY = new int[200];
    private static int[] entityLifetimes = entityTimers = new int[200];
    private static int entityCount;
    // pairs of (duration multiplier, cost)
    private static int[] hireOptions = {1, 300, 2, 500, 5, 1000};
    private static int selectedUnit = -1;
    private static int selectedEntity = -1;
    private static int unitMenuChoice = 0;
    private static int entityAtCursor = -1;
    private static int[] bonusSlots = new int[14];
    private static int bonusMin;
    private static int bonusMax;
    private static int bonusJackpot;
    private static int pressCellX;
    private static int pressCellY;
    private static int pressOffsetX;
    private static int pressOffsetY;
    private static int dragMoved;
    static int gameClock;
    private static int[] requirementStates;
    private static int hireKind;
    private static int hireOption;
    private static int menuColumn;
    private static int menuRow;
    static int dialogTimer;
    private static int listSize;
    private static int listIndex;
    private static int infoPage;
    private static int[] eventLog;
    private static int eventIndex;
    private static int eventCount;
    private static int lockFlags;

    /**
     * Acts on the cell under the cursor, and the order of checks sets the priority. A building
     * (flag bits 0-1) comes first, then a bonus pickup (bits 19-21), then an entity of kind 0..5,
     * then a map unit. An empty cell opens screen 11.
     */
    private static void useCell() {
        if ((cellFlags[cursorIndex] & 3) != 0) {
            selectBuilding(cursorIndex);
            return;
        }
        if ((cellFlags[cursorIndex] & 0x380000) != 0) {
            int cell = cursorIndex;
            int slot;
            // Bits 19-21 hold a bonus slot number plus one, so 0 means no bonus. For example, a
            // field value of 3 selects slot 2, whose data sits at bonusSlots[4] and bonusSlots[5].
            if ((slot = (cellFlags[cell] & 0x380000) >> 19) != 0) {
                slot--;
                int stamp = bonusSlots[slot << 1];
                // Both words of the slot are set to -1 and the cell bits are cleared before the
                // reward is paid, so the same bonus cannot be collected twice.
                bonusSlots[slot << 1] = -1;
                bonusSlots[(slot << 1) + 1] = -1;
                cellFlags[cell] &= ~0x380000;
                int reward;
                // The jackpot is paid only when the stored stamp equals a fresh random value
                // modulo 180. Every other pickup pays a random amount between bonusMin and
                // bonusMax.
                if (stamp == nextRandom() % 180) {
                    reward = bonusJackpot;
                } else {
                    reward = BaseCanvas.randomBetween(bonusMin, bonusMax);
                }
                MainMenu.addStat(reward, 1);
                // Cell index to pixel centre: column = cell % mapWidth and row = cell / mapWidth,
                // each times 24 plus 12. With mapWidth 40, cell 83 gives (3*24+12, 2*24+12) = (84,
                // 60).
                addMessage(cell % mapWidth * 24 + 12, cell / mapWidth * 24 + 12, reward);
            }
            return;
        }
        if (entityAtCursor != -1) {
            // Only entities of kind 0..5 are selectable from here. A higher kind under the cursor
            // falls through and nothing happens, because the map-unit branch is an else of this
            // one.
            if (entityKinds[entityAtCursor] <= 5) {
                selectedEntity = entityAtCursor;
                handleCommand(8);
                return;
            }
        } else if (map[cursorIndex] != -1) {
            byte unit = map[cursorIndex];
            byte type = unitTypes[unit];
            // buildTypeData holds 20 values per type, and offset 8 is compared against
            // unitProgress here.
            int maxProgress = buildTypeData[type * 20 + 8];
            // A unit within 4 of that value opens the unit menu. Below it, the tap reinforces the
            // cell instead.
            if (unitProgress[unit] >= maxProgress - 4) {
                selectUnit(unit, 0);
                handleCommand(7);
                return;
            }
            reinforceCell(cursorIndex);
        } else {
            MainMenu.setState(2);
            MainMenu.setScreen(11, -1);
        }
    }

    /**
     * Dispatches one logical key code according to the current screen state. Codes 5, 10 and 12
     * act as select, 11 as back, and 2/13, 8/14, 4/15 and 6/16 as up, down, left and right. States
     * 0-2 ignore keys. Code 18 sets audioDisabled before dispatch, and the release handler clears
     * it.
     */
    static void handleKeyPress(int i) {
        if (i == 18) {
            audioDisabled = true;
        }
        switch (state) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
                // In map states, cursor movement runs first for every key, so a select key acts on
                // the cursor position as it stands after this call.
                moveViewByDirection(i);
                switch (i) {
                    case 0:
                        if (eventCount > 0) {
                            // Key 0 jumps to the first event in the log. Entries are 5 ints long,
                            // with pixel x at offset 1 and y at offset 2. Nothing happens if the
                            // log is empty.
                            int x = eventLog[1];
                            int y = eventLog[2];
                            scrollTo(x / 24, y / 24);
                            // The view is centred on the event pixel, so an event at x = 480 with
                            // viewWidth 240 gives a view origin x of 360.
                            setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                        }
                        return;
                    case 5:
                    case 10:
                    case 12:
                        useCell();
                        return;
                    case 11:
                        MainMenu.setState(2);
                        MainMenu.setScreen(10, -1);
                        return;
                    case 17:
                        MainMenu.setState(2);
                        MainMenu.setScreen(11, -1);
                        return;
                    default:
                        return;
                }
            case 4:
                moveViewByDirection(i);
                switch (i) {
                    case 5:
                    case 10:
                    case 12:
                        selectEntry(cursorX, cursorY);
                        return;
                    case 11:
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 5:
                moveViewByDirection(i);
                switch (i) {
                    case 5:
                    case 10:
                    case 12:
                        placeSlot(cursorX, cursorY, 3);
                        return;
                    case 11:
                        handleCommand(3);
                        return;
                    case 17:
                        placeSlot(cursorX, cursorY, -1);
                        return;
                    default:
                        return;
                }
            case 6:
                // While a confirmation is showing, only select and back are handled, and every
                // other key is swallowed. Back clears the prompt without side effects.
                if (confirmMessage != -1) {
                    switch (i) {
                        case 5:
                        case 10:
                        case 12:
                            if (confirmMessage == 170) {
                                // Buying charges costs half of buildTypeData offset 5 for this
                                // type, with integer division, so 75 costs 37. Charges are
                                // refilled to offset 9 plus one.
                                int price = buildTypeData[buildType * 20 + 5] / 2;
                                if (MainMenu.totalScore >= price) {
                                    MainMenu.subtractStat(price, 4);
                                    buildTypeCharges[buildType] = (byte) (buildTypeData[buildType * 20 + 9] + 1);
                                } else {
                                    MainMenu.showMessage(232);
                                }
                                // The prompt closes whether or not the purchase went through.
                                confirmMessage = -1;
                            }
                            return;
                        case 11:
                            confirmMessage = -1;
                            return;
                        default:
                            return;
                    }
                }
                switch (i) {
                    case 2:
                    case 13:
                        selectMenuItem(menuColumn, menuRow - 1);
                        return;
                    case 4:
                    case 15:
                        selectMenuItem(menuColumn - 1, 0);
                        return;
                    case 5:
                    case 10:
                    case 12:
                        // buildMenu rows hold pairs of values, and the second value of pair
                        // menuRow decides the action: 0 runs command 4, and 1 tries to start
                        // building buildType.
                        switch (buildMenu[menuColumn][(menuRow << 1) + 1]) {
                            case 0:
                                handleCommand(4);
                                return;
                            case 1:
                                byte flags;
                                // Flag bit 4 blocks building outright. Bit 2 means the type uses
                                // charges, and with none left the refill prompt opens instead.
                                // Otherwise bit 8 requires that requirementStates[requirement + 2]
                                // is non-zero, unless the requirement index is -1.
                                if (((flags = buildTypeFlags[buildType]) & 4) == 0) {
                                    if ((flags & 2) != 0) {
                                        if (buildTypeCharges[buildType] == 0) {
                                            confirmMessage = 170;
                                            dialogTimer = 0;
                                            return;
                                        }
                                    } else {
                                        int requirement;
                                        if ((flags & 8) == 0
                                                || (requirement = buildTypeData[buildType * 20 + 18]) == -1
                                                || requirementStates[requirement + 2] != 0) {
                                            handleCommand(5);
                                        }
                                    }
                                }
                                return;
                            default:
                                return;
                        }
                    case 6:
                    case 16:
                        selectMenuItem(menuColumn + 1, 0);
                        return;
                    case 8:
                    case 14:
                        selectMenuItem(menuColumn, menuRow + 1);
                        return;
                    case 11:
                        MainMenu.setState(2);
                        MainMenu.setScreen(11, 62);
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 7:
                if (confirmMessage != -1) {
                    switch (i) {
                        case 5:
                        case 10:
                        case 12:
                            if (confirmMessage == 213) {
                                // Message 213 charges roundedPrice and sets mode 7. Message 214
                                // sets mode 6 at no cost. When the score is too low, message 232
                                // is shown and the mode stays unchanged.
                                int price = roundedPrice(selectedUnit);
                                if (MainMenu.totalScore >= price) {
                                    MainMenu.subtractStat(price, 4);
                                    setUnitMode(selectedUnit, 7);
                                    handleCommand(3);
                                } else {
                                    MainMenu.showMessage(232);
                                }
                            } else if (confirmMessage == 214) {
                                setUnitMode(selectedUnit, 6);
                                handleCommand(3);
                            }
                            confirmMessage = -1;
                            return;
                        case 11:
                            confirmMessage = -1;
                            return;
                        default:
                            return;
                    }
                }
                switch (i) {
                    case 2:
                    case 8:
                    case 13:
                    case 14:
                        // Up and down toggle between choices 1 and 2, but only to a choice for
                        // which checkAction reports non-zero for the selected unit.
                        if (unitMenuChoice == 1) {
                            if (checkAction(selectedUnit, 2) != 0) {
                                unitMenuChoice = 2;
                            }
                            return;
                        }
                        if (unitMenuChoice == 2 && checkAction(selectedUnit, 1) != 0) {
                            unitMenuChoice = 1;
                        }
                        return;
                    case 4:
                    case 15:
                        selectUnit(selectedUnit, -1);
                        return;
                    case 5:
                    case 10:
                    case 12:
                        switch (unitMenuChoice) {
                            case 1:
                                confirmMessage = 214;
                                dialogTimer = 0;
                                return;
                            case 2:
                                confirmMessage = 213;
                                dialogTimer = 0;
                                return;
                            default:
                                return;
                        }
                    case 6:
                    case 16:
                        selectUnit(selectedUnit, 1);
                        return;
                    case 11:
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 8:
                // cycle through entities of kind 0..5
                switch (i) {
                    case 4:
                    case 15: {
                        // Steps backwards through the 200 entity slots, wrapping from 0 to 199 and
                        // starting just before the current selection. A full loop with no match
                        // leaves the selection unchanged, and a kind of -1 marks a free slot.
                        int index = selectedEntity;
                        for (int n = 0; n < 200; n++) {
                            if (--index < 0) {
                                index = 199;
                            }
                            if (entityKinds[index] != -1 && entityKinds[index] <= 5) {
                                selectedEntity = index;
                                centerOnSlot(index);
                                return;
                            }
                        }
                        return;
                    }
                    case 6:
                    case 16: {
                        int index = selectedEntity;
                        // The forward search works the same way, wrapping from 199 to 0. If the
                        // current entity is the only match, the selection stays on it.
                        for (int n = 0; n < 200; n++) {
                            if (++index >= 200) {
                                index = 0;
                            }
                            if (entityKinds[index] != -1 && entityKinds[index] <= 5) {
                                selectedEntity = index;
                                centerOnSlot(index);
                                return;
                            }
                        }
                        return;
                    }
                    case 11:
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 9:
                // cycle through entities of kind above 5
                switch (i) {
                    case 4:
                    case 15: {
                        int index = selectedEntity;
                        for (int n = 0; n < 200; n++) {
                            if (--index < 0) {
                                index = 199;
                            }
                            if (entityKinds[index] != -1 && entityKinds[index] > 5) {
                                selectedEntity = index;
                                centerOnSlot(index);
                                return;
                            }
                        }
                        return;
                    }
                    case 6:
                    case 16: {
                        int index = selectedEntity;
                        for (int n = 0; n < 200; n++) {
                            if (++index >= 200) {
                                index = 0;
                            }
                            if (entityKinds[index] != -1 && entityKinds[index] > 5) {
                                selectedEntity = index;
                                centerOnSlot(index);
                                return;
                            }
                        }
                        return;
                    }
                    case 11:
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 10:
                switch (i) {
                    case 2:
                    case 13:
                        // hireOption cycles through 0..2, one for each pair in hireOptions.
                        // hireKind cycles through 0..1.
                        if (--hireOption < 0) {
                            hireOption = 2;
                        }
                        return;
                    case 4:
                    case 15:
                        if (--hireKind < 0) {
                            hireKind = 1;
                        }
                        return;
                    case 5:
                    case 10:
                    case 12:
                        // Each hire kind is blocked by its own lock bit: 0x20000000 for kind 0 and
                        // 0x10000000 for kind 1.
                        if (hireKind == 0 && (lockFlags & 0x20000000) == 0) {
                            handleCommand(11);
                        }
                        if (hireKind == 1 && (lockFlags & 0x10000000) == 0) {
                            handleCommand(11);
                        }
                        return;
                    case 6:
                    case 16:
                        if (++hireKind > 1) {
                            hireKind = 0;
                        }
                        return;
                    case 8:
                    case 14:
                        if (++hireOption > 2) {
                            hireOption = 0;
                        }
                        return;
                    case 11:
                        MainMenu.setState(2);
                        MainMenu.setScreen(11, 63);
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 11:
                moveViewByDirection(i);
                switch (i) {
                    case 5:
                    case 10:
                    case 12:
                        // Hiring needs a cell with flag 0x40; other cells show message 233. The
                        // cost is checked before a free slot is searched for.
                        if ((cellFlags[cursorIndex] & 0x40) != 0) {
                            int cost = hireOptions[(hireOption << 1) + 1];
                            if (MainMenu.totalScore >= cost) {
                                int cellX = cursorX;
                                int cellY = cursorY;
                                int kind = hireKind == 0 ? 6 : 7;
                                int slot = -1;
                                // place the new entity in the first free slot
                                for (int index = 0; index < 200; index++) {
                                    if (entityKinds[index] != -1) {
                                        continue;
                                    }
                                    resetEntity(index);
                                    entityKinds[index] = (byte) kind;
                                    entityStates[index] = 0;
                                    // Entity positions are pixel centres in 8-bit fixed point.
                                    // Cell (2,1) gives x = (60 << 8) and y = (36 << 8).
                                    entityX[index] = (cellX * 24 + 12) << 8;
                                    entityY[index] = (cellY * 24 + 12) << 8;
                                    chooseSlot(index, 0);
                                    insertRenderQueue(index);
                                    entityCount++;
                                    slot = index;
                                    break;
                                }
                                // The score is charged only if a free slot was found. When all 200
                                // slots are in use, the menu still closes but nothing is charged.
                                if (slot != -1) {
                                    // The lifetime is the option multiplier times 1440, so option
                                    // 1 (multiplier 2) gives 2880.
                                    entityLifetimes[slot] = hireOptions[hireOption << 1] * 1440;
                                    MainMenu.subtractStat(cost, 5);
                                }
                                handleCommand(3);
                                return;
                            }
                            MainMenu.showMessage(232);
                            return;
                        }
                        MainMenu.showMessage(233);
                        return;
                    case 11:
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 12:
                switch (i) {
                    case 2:
                    case 13:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        return;
                    case 8:
                    case 14:
                        if (listIndex < listSize - 1) {
                            listIndex++;
                        }
                        return;
                    case 11:
                        MainMenu.setState(2);
                        MainMenu.setScreen(11, 67);
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 13:
                switch (i) {
                    case 4:
                    case 15:
                        handleCommand(14);
                        return;
                    case 6:
                    case 16:
                        handleCommand(14);
                        return;
                    case 11:
                        MainMenu.setState(2);
                        MainMenu.setScreen(11, 65);
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 14:
                switch (i) {
                    case 2:
                    case 13:
                        // infoPage cycles through four pages, 0..3, in both directions.
                        if (--infoPage < 0) {
                            infoPage = 3;
                        }
                        return;
                    case 4:
                    case 15:
                        handleCommand(13);
                        return;
                    case 6:
                    case 16:
                        handleCommand(13);
                        return;
                    case 8:
                    case 14:
                        if (++infoPage > 3) {
                            infoPage = 0;
                        }
                        return;
                    case 11:
                        MainMenu.setState(2);
                        MainMenu.setScreen(11, 65);
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 15:
                switch (i) {
                    case 2:
                    case 13:
                        if (eventIndex > 0) {
                            eventIndex--;
                        }
                        return;
                    case 5:
                    case 10:
                    case 12:
                        if (eventCount > 0) {
                            int base = eventIndex * 5;
                            int x = eventLog[base + 1];
                            int y = eventLog[base + 2];
                            // Jumps to the selected log entry, using the same 5-int layout and
                            // centring as key 0 on the map. Nothing happens if the log is empty.
                            scrollTo(x / 24, y / 24);
                            setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                            handleCommand(3);
                        }
                        return;
                    case 8:
                    case 14:
                        if (eventIndex < eventCount - 1) {
                            eventIndex++;
                        }
                        return;
                    case 11:
                        MainMenu.setState(2);
                        MainMenu.setScreen(11, 66);
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 16:
                moveViewByDirection(i);
                switch (i) {
                    case 5:
                    case 10:
                    case 12:
                        selectBuilding(cursorIndex);
                        return;
                    case 11:
                        handleCommand(3);
                        return;
                    case 17:
                        handleCommand(17);
                        return;
                    default:
                        return;
                }
            case 17:
                moveViewByDirection(i);
                switch (i) {
                    case 5:
                    case 10:
                    case 12:
                        reinforceCell(cursorIndex);
                        return;
                    case 11:
                        handleCommand(3);
                        return;
                    case 17:
                        handleCommand(3);
                        return;
                    default:
                        return;
                }
            case 19:
            case 20:
                switch (i) {
                    case 5:
                    case 10:
                    case 12:
                        // The result screens accept select only once stateTimer is 0 for states 19
                        // and 20, or above 10 for state 24, so a held key cannot skip them
                        // straight away.
                        if (stateTimer == 0) {
                            MainMenu.setState(1);
                            MainMenu.setScreen(4, -1);
                        }
                        return;
                    default:
                        return;
                }
            case 21:
                switch (i) {
                    case 2:
                    case 13:
                        if (listIndex > 0) {
                            listIndex--;
                        }
                        return;
                    case 5:
                    case 10:
                    case 12:
                        handleCommand(3);
                        return;
                    case 8:
                    case 14:
                        if (listIndex < listSize - 1) {
                            listIndex++;
                        }
                        return;
                    default:
                        return;
                }
            case 24:
                switch (i) {
                    case 5:
                    case 10:
                    case 12:
                        if (stateTimer > 10) {
                            MainMenu.setState(1);
                            MainMenu.setScreen(4, -1);
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Releasing any key resets the auto-repeat counters. Releasing code 18 turns audio back on.
     */
    static void handleKeyRelease(int i) {
        if (i == 18) {
            audioDisabled = false;
        }
        keyRepeatTicks = 0;
        keyRepeatCount = 0;
    }

    /**
     * Records where the press happened for later drag and release handling. On map screens, a
     * press inside the cursor footprint enters drag-cursor mode (touchMode 3). pressOffset keeps
     * the grab point within the footprint.
     */
    static void handlePressAt(int x, int y) {
        BaseCanvas.pressX = x;
        BaseCanvas.pressY = y;
        switch (state) {
            case 3:
            case 4:
            case 5:
            case 11:
            case 16:
            case 17:
                dragMoved = 0;
                // Integer division by the 24-pixel cell size. Presses left of or above the map can
                // round toward zero into cell 0.
                pressCellX = (x - mapLeft) / 24;
                pressCellY = (y - mapTop) / 24;
                pressOffsetX = pressCellX - cursorX;
                pressOffsetY = pressCellY - cursorY;
                // pressed on the cursor footprint: start dragging the cursor
                if (pressOffsetX >= 0 && pressOffsetX < footprintWidth && pressOffsetY >= 0 && pressOffsetY < footprintHeight) {
                    BaseCanvas.touchMode = 3;
                }
                return;
            case 12:
            case 15:
            case 21: {
                // List rows are buttons numbered from 10. The same row index updates both the
                // event and list selections when it is within range.
                int row = BaseCanvas.hitTestButton(x, y) - 10;
                if (row >= 0) {
                    if (row < eventCount) {
                        eventIndex = row;
                    }
                    if (row < listSize) {
                        listIndex = row;
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Drags on map screens pan the view only after the pointer has moved more than 10 pixels on
     * either axis. Until then a press can still count as a tap.
     */
    static void handleDragMove(int x, int y) {
        int dx = x - BaseCanvas.pressX;
        int dy = y - BaseCanvas.pressY;
        int absX = dx > 0 ? dx : -dx;
        int absY = dy > 0 ? dy : -dy;
        switch (state) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 11:
            case 16:
            case 17:
                switch (BaseCanvas.touchMode) {
                    case 0:
                        if (absX <= 10 && absY <= 10) {
                            return;
                        }
                        BaseCanvas.touchMode = 1;
                        BaseCanvas.dragStartViewX = viewX;
                        BaseCanvas.dragStartViewY = viewY;
                        return;
                    case 1:
                        // Panning moves the view opposite to the finger, measured from the view
                        // origin saved when the drag started.
                        setViewOrigin(BaseCanvas.dragStartViewX - (x - BaseCanvas.pressX), BaseCanvas.dragStartViewY - (y - BaseCanvas.pressY));
                        return;
                    case 3: {
                        int cellX = (x - mapLeft) / 24;
                        int cellY = (y - mapTop) / 24;
                        if (cellX != pressCellX || cellY != pressCellY) {
                            dragMoved = 1;
                        }
                        // Moving the cursor keeps the original grab offset, so the footprint
                        // follows the finger instead of jumping so that its corner sits under it.
                        // Any change of cell marks the press as a drag.
                        scrollTo(cellX - pressOffsetX, cellY - pressOffsetY);
                        return;
                    }
                    default:
                        return;
                }
            case 12:
            case 15:
            case 21: {
                int row = BaseCanvas.hitTestButton(x, y) - 10;
                if (row >= 0) {
                    if (row < eventCount) {
                        eventIndex = row;
                    }
                    if (row < listSize) {
                        listIndex = row;
                    }
                    return;
                }
            }
            // no list row under the pointer: handled as a swipe
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                // Swipe directions 0-3 map to the left, right, up and down key codes.
                switch (BaseCanvas.swipeDirection) {
                    case 0:
                        handleKeyPress(15);
                        return;
                    case 1:
                        handleKeyPress(16);
                        return;
                    case 2:
                        handleKeyPress(13);
                        return;
                    case 3:
                        handleKeyPress(14);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * On map screens, the release finishes a pan, treats an unmoved cursor grab as select, or
     * moves the cursor to the released cell. On menu screens, arrow buttons 2-5 become key
     * presses.
     */
    static void handleRelease(int x, int y) {
        int button = BaseCanvas.hitTestButton(x, y);
        switch (state) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
            case 4:
            case 5:
            case 11:
            case 16:
            case 17:
                switch (BaseCanvas.touchMode) {
                    case 1:
                        setViewOrigin(BaseCanvas.dragStartViewX - (x - BaseCanvas.pressX), BaseCanvas.dragStartViewY - (y - BaseCanvas.pressY));
                        return;
                    case 3:
                        // tap on the cursor without dragging it acts as the select key
                        if (dragMoved == 0) {
                            if (state == 3) {
                                useCell();
                                return;
                            }
                            // In states 4 and 5, tapping the cursor does nothing. Selection there
                            // happens only through the select keys.
                            if (state != 4 && state != 5) {
                                handleKeyPress(12);
                                return;
                            }
                        }
                        return;
                    default:
                        // Any other touch mode, such as a short tap that never passed the drag
                        // threshold, moves the cursor to the tapped cell.
                        scrollTo((x - mapLeft) / 24, (y - mapTop) / 24);
                        return;
                }
            case 6:
            case 7:
            case 8:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 21:
                switch (button) {
                    case 2:
                        handleKeyPress(13);
                        return;
                    case 3:
                        handleKeyPress(14);
                        return;
                    case 4:
                        handleKeyPress(15);
                        return;
                    case 5:
                        handleKeyPress(16);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }
}
