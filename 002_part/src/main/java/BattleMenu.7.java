final class BattleMenu extends BaseCanvas {
    /**
     * Pairs of (dx, dy) for directions 0..3: up, right, down, left. Index with direction << 1 for
     * x and (direction << 1) + 1 for y.
     */
    private static int[] directionDeltas = {0, -1, 1, 0, 0, 1, -1, 0};
    private static int[] neighborOffsets = new int[4];
    private static int mode = 1;
    static int mapWidth;
    private static byte[] tileBuilding;
    static int viewY;
    private static int[] tileFlags = null;
    private static byte[] unitType = new byte[100];
    private static byte[] unitState = new byte[100];
    private static byte[] unitLevel = new byte[100];
    private static short[] buildingY = new short[100];
    private static short[] unitPos = new short[100];
    private static byte[] slotFlag = new byte[100];
    /**
     * Building slot table: each building owns 8 consecutive entries starting at building << 3,
     * holding an entity index or -1 for free.
     */
    private static short[] pathNodes = new short[800];
    private static byte[] slotStep = new byte[100];
    private static byte[] slotPhase = new byte[100];
    private static int[] levelMultipliers = {100, 120, 150, 200};
    /**
     * Entity tables hold 200 slots. A type of -1 marks a free slot, types 0..5 are the kinds
     * spawnEntity creates, and 6 and above use formationOffsetsB in setEntityFrames.
     */
    private static byte[] entityType = new byte[200];
    private static byte[] entityAction = new byte[200];
    private static short[] entityTimer = new short[200];
    /**
     * Despite the names, entityPixelX and entityHealth hold the entity's x and y in pixels shifted
     * left by 8. A tile is 24 pixels, so dividing by 6144 (24 * 256) gives the tile.
     */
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
    private static int dayCount;
    private static int buildingCount;
    private static int baseTileX;
    private static int baseTileY;
    static int tickCount;
    private static int[] distanceMap;
    private static int[] formationOffsetsB;
    private static int[] openList;
    private static int[] closedList;
    private static int[] gScore;
    private static int activeCount;
    static int gameSpeed;
    private static int[] eventOffsets;

    // Counts the path tiles bordering the building and how many of them carry the 0x1000000 flag.
    private static void countBuildingAccess(int building) {
        short pos = unitPos[building];
        byte type = unitType[building];
        int widthTiles = buildingTypeData[type * 20 + 1];
        int heightTiles = buildingTypeData[type * 20 + 2];
        int pathCount = 0;
        int flaggedCount = 0;
        int topTile = pos - mapWidth;
        int bottomTile = pos + heightTiles * mapWidth;
        for (int col = 0; col < widthTiles; col++) {
            int topFlags;
            if (((topFlags = tileFlags[topTile++]) & 0x40) != 0) {
                pathCount++;
                if ((topFlags & 0x1000000) != 0) {
                    flaggedCount++;
                }
            }
            int bottomFlags;
            if (((bottomFlags = tileFlags[bottomTile++]) & 0x40) != 0) {
                pathCount++;
                if ((bottomFlags & 0x1000000) != 0) {
                    flaggedCount++;
                }
            }
        }
        int leftTile = pos - 1;
        int rightTile = pos + widthTiles;
        for (int row = 0; row < heightTiles; row++) {
            int leftFlags;
            if (((leftFlags = tileFlags[leftTile]) & 0x40) != 0) {
                pathCount++;
                if ((leftFlags & 0x1000000) != 0) {
                    flaggedCount++;
                }
            }
            int rightFlags;
            if (((rightFlags = tileFlags[rightTile]) & 0x40) != 0) {
                pathCount++;
                if ((rightFlags & 0x1000000) != 0) {
                    flaggedCount++;
                }
            }
            leftTile += mapWidth;
            rightTile += mapWidth;
        }
        // leaveBuilding reads these counts to pick an exit tile, so it relies on this running
        // whenever nearby path tiles change.
        slotStep[building] = (byte) pathCount;
        slotPhase[building] = (byte) flaggedCount;
        // A building with no flagged tile next to it goes to state 1. tryEnterBuilding only admits
        // visitors in state 2.
        setBuildingState(building, flaggedCount == 0 ? 1 : 2);
    }

    private static void setEntityFrames(int entity, int anim) {
        int type;
        // Types 0..5 share one frame table, offset by 80 frames per type. For example, type 2 with
        // anim 1 reads distanceMap[2] and distanceMap[3], each plus 160.
        if ((type = entityType[entity]) <= 5) {
            int index = anim << 1;
            int firstFrame = distanceMap[index] + type * 80;
            int lastFrame = distanceMap[index + 1] + type * 80;
            entityAnchorX[entity] = (short) firstFrame;
            entityAnchorY[entity] = (short) lastFrame;
            // Resets the current frame to the first frame of the new range.
            entityPrevX[entity] = (short) firstFrame;
            return;
        }
        // Types from 6 on get 5 animations each, two ints per animation, so a type's block is 10
        // ints wide.
        type -= 6;
        int index = (type * 5 << 1) + (anim << 1);
        int firstFrame = formationOffsetsB[index];
        int lastFrame = formationOffsetsB[index + 1];
        entityAnchorX[entity] = (short) firstFrame;
        entityAnchorY[entity] = (short) lastFrame;
        entityPrevX[entity] = (short) firstFrame;
    }

    private static int spawnEntity(int tileX, int tileY, int kind, int extra) {
        // Linear search for the first free slot. Returns -1 when all 200 are used, and callers
        // must handle that.
        for (int entity = 0; entity < 200; entity++) {
            if (entityType[entity] == -1) {
                // The modulo keeps spawned entities in types 0..5, so they always count toward
                // dayCount and use the shared frame table.
                int type = kind % 6;
                clearEntity(entity);
                entityType[entity] = (byte) type;
                entityMorale[entity] = (byte) BaseCanvas.randomRange(25, 30);
                entityStatA[entity] = (byte) BaseCanvas.randomRange(20, 30);
                entityStatB[entity] = (byte) BaseCanvas.randomRange(20, 30);
                entityStatC[entity] = (byte) BaseCanvas.randomRange(20, 30);
                entityFatigue[entity] = (byte) BaseCanvas.randomRange(20, 30);
                entityHealth2[entity] = BaseCanvas.randomRange(120, 240);
                entityAction[entity] = 100;
                // Places the entity at the tile centre in fixed point. For example, tileX 3 gives
                // (3 * 24 + 12) << 8 = 21504.
                entityPixelX[entity] = tileX * 24 + 12 << 8;
                entityHealth[entity] = tileY * 24 + 12 << 8;
                setEntityFrames(entity, 0);
                // The entity must join the draw list before it is drawn. removeEntity takes it out
                // again.
                insertDrawOrder(entity);
                dayCount++;
                return entity;
            }
        }
        return -1;
    }

    private static void removeEntity(int entity) {
        byte type;
        if ((type = entityType[entity]) != -1) {
            // Types 0..5 may sit in a building, so their slot is freed before clearEntity. Other
            // types only adjust buildingCount.
            if (type <= 5) {
                leaveBuilding(entity);
                dayCount--;
            } else {
                buildingCount--;
            }
            clearEntity(entity);
            removeDrawOrder(entity);
        }
    }

    private static void returnToBase(int entity) {
        entityAction[entity] = 100;
        entityPixelX[entity] = baseTileX * 24 + 12 << 8;
        entityHealth[entity] = baseTileY * 24 + 12 << 8;
        // The wait timer is 5..12 ticks, varied with the global tick count so returning entities
        // do not all act at once.
        entityTimer[entity] = (short) (5 + (BaseCanvas.ticks & 7));
    }

    // Takes the entity out of its building and places it on a path tile next to it.
    private static void leaveBuilding(int entity) {
        short building;
        if ((building = entityHeight[entity]) != -1) {
            int random = nextRandom();
            entityHeight[entity] = -1;
            // Undoes the occupancy taken in tryEnterBuilding: the slot count and every slot entry
            // holding this entity.
            slotFlag[building]--;
            int slot = building << 3;
            for (int i = 0; i < 8; i++) {
                if (pathNodes[slot] == entity) {
                    pathNodes[slot] = -1;
                }
                slot++;
            }
            int typeBase = unitType[building] * 20;
            int exitX = unitPos[building] % mapWidth + buildingTypeData[typeBase + 3];
            int exitY = unitPos[building] / mapWidth + buildingTypeData[typeBase + 4];
            // The building's own exit tile is used only if it carries 0x1000000. Otherwise a tile
            // on the surrounding ring is chosen.
            if ((tileFlags[exitX + exitY * mapWidth] & 0x1000000) == 0) {
                int exitTile = -1;
                int left = unitPos[building] % mapWidth - 1;
                int top = unitPos[building] / mapWidth - 1;
                int widthTiles = buildingTypeData[typeBase + 1];
                int heightTiles = buildingTypeData[typeBase + 2];
                byte flaggedCount = slotPhase[building];
                int[] flags = tileFlags;
                if (flaggedCount > 0) {
                    // Picks the skip-th flagged tile on the ring. After a match, skip is negative,
                    // so the later loops can never match again or overwrite the choice.
                    int skip = random % flaggedCount;
                    int upperTile;
                    int lowerTile = (upperTile = left + top * mapWidth) + (heightTiles + 1) * mapWidth;
                    // Top and bottom rows here span widthTiles + 2 and include the corners. The
                    // side columns start one row lower.
                    for (int i = 0; i < widthTiles + 2; i++) {
                        if ((flags[upperTile] & 0x1000000) != 0 && skip-- == 0) {
                            exitTile = upperTile;
                            break;
                        }
                        if ((flags[lowerTile] & 0x1000000) != 0 && skip-- == 0) {
                            exitTile = lowerTile;
                            break;
                        }
                        upperTile++;
                        lowerTile++;
                    }
                    int leftTile;
                    int rightTile = (leftTile = left + (top + 1) * mapWidth) + widthTiles + 1;
                    for (int i = 0; i < heightTiles; i++) {
                        if ((flags[leftTile] & 0x1000000) != 0 && skip-- == 0) {
                            exitTile = leftTile;
                            break;
                        }
                        if ((flags[rightTile] & 0x1000000) != 0 && skip-- == 0) {
                            exitTile = rightTile;
                            break;
                        }
                        leftTile += mapWidth;
                        rightTile += mapWidth;
                    }
                }
                byte pathCount = slotStep[building];
                // The same pick is repeated over plain 0x40 path tiles when no flagged tile was
                // found.
                if (exitTile == -1 && pathCount > 0) {
                    int skip = random % pathCount;
                    int upperTile;
                    int lowerTile = (upperTile = left + top * mapWidth) + (heightTiles + 1) * mapWidth;
                    for (int i = 0; i < widthTiles + 2; i++) {
                        if ((flags[upperTile] & 0x40) != 0 && skip-- == 0) {
                            exitTile = upperTile;
                            break;
                        }
                        if ((flags[lowerTile] & 0x40) != 0 && skip-- == 0) {
                            exitTile = lowerTile;
                            break;
                        }
                        upperTile++;
                        lowerTile++;
                    }
                    int leftTile;
                    int rightTile = (leftTile = left + (top + 1) * mapWidth) + widthTiles + 1;
                    for (int i = 0; i < heightTiles; i++) {
                        if ((flags[leftTile] & 0x40) != 0 && skip-- == 0) {
                            exitTile = leftTile;
                            break;
                        }
                        if ((flags[rightTile] & 0x40) != 0 && skip-- == 0) {
                            exitTile = rightTile;
                            break;
                        }
                        leftTile += mapWidth;
                        rightTile += mapWidth;
                    }
                }
                // With no usable tile around the building, the entity is put back at the base
                // instead.
                if (exitTile == -1) {
                    returnToBase(entity);
                    return;
                }
                exitX = exitTile % mapWidth;
                exitY = exitTile / mapWidth;
            }
            entityPixelX[entity] = exitX * 24 + 12 << 8;
            entityHealth[entity] = exitY * 24 + 12 << 8;
            // The low two bits of the same random value set the first walking direction.
            chooseNextMove(entity, random & 3);
        }
    }

    // Returns the slot taken in the building, -2 when it is full of slots, or -1 when the entity does not enter.
    private static int tryEnterBuilding(int entity, int building) {
        int typeBase = unitType[building] * 20;
        byte[] stat;
        // Column 10 of the building type chooses which entity stat the visit depends on. Any other
        // value means the building takes no visitors.
        switch (buildingTypeData[typeBase + 10]) {
            case 0:
                stat = entityStatA;
                break;
            case 1:
                stat = entityStatB;
                break;
            case 2:
                stat = entityStatC;
                break;
            default:
                return -1;
        }
        int basePrice;
        // The price scales with level through levelMultipliers (100, 120, 150, 200 percent). For
        // example, base 40 at level 2 gives 40 * 150 / 100 = 60.
        int price = (basePrice = buildingTypeData[typeBase + 11]) * levelMultipliers[unitLevel[building]] / 100;
        byte statValue = stat[entity];
        byte morale = entityMorale[entity];
        int chance;
        // Entry chance is 100 - stat + (price - morale), clamped to 3..95. For example, stat 30,
        // price 50 and morale 25 give 95.
        if ((chance = 100 - statValue + (price - morale)) < 3) {
            chance = 3;
        }
        if (chance > 95) {
            chance = 95;
        }
        int random;
        if ((random = nextRandom()) % 100 < chance) {
            int targetBuilding = building;
            int visitor = entity;
            int slot;
            findSlot: {
                // Entry needs state 2 and fewer occupants than the capacity in column 12. Column
                // 13 gives how many of the 8 slot entries are in use.
                if (unitState[targetBuilding] == 2) {
                    int targetBase = unitType[targetBuilding] * 20;
                    if (slotFlag[targetBuilding] < buildingTypeData[targetBase + 12]) {
                        // Occupancy and the entity's building are recorded before a free slot is
                        // found, so a result of -2 still leaves the entity counted as inside.
                        slotFlag[targetBuilding]++;
                        entityHeight[visitor] = (short) targetBuilding;
                        int slotCount = buildingTypeData[targetBase + 13];
                        int slotIndex = targetBuilding << 3;
                        int freeSlots = 0;
                        for (int i = 0; i < slotCount; i++) {
                            if (pathNodes[slotIndex + i] == -1) {
                                freeSlots++;
                            }
                        }
                        if (freeSlots > 0) {
                            // Picks a free slot by the global tick count: the (ticks %
                            // freeSlots)-th free entry.
                            int skip = BaseCanvas.ticks % freeSlots;
                            for (int i = 0; i < slotCount; i++) {
                                if (pathNodes[slotIndex] == -1 && skip-- == 0) {
                                    pathNodes[slotIndex] = (short) visitor;
                                    slot = i;
                                    break findSlot;
                                }
                                slotIndex++;
                            }
                            slot = -2;
                        } else {
                            slot = -2;
                        }
                    } else {
                        slot = -1;
                    }
                } else {
                    slot = -1;
                }
            }
            int result = slot;
            // Income and stat changes apply for both a slot and -2. The stat rises by 20..24 and
            // is capped at 100.
            if (slot != -1) {
                int income = buildingTypeData[typeBase + 14] * levelMultipliers[unitLevel[building]] / 100;
                Engine.addIncome(income, 1);
                int newStat;
                if ((newStat = statValue + (20 + random % 5)) > 100) {
                    newStat = 100;
                }
                stat[entity] = (byte) newStat;
                // Morale moves a fifth of the way toward the price, plus 0 or 1 extra in the same
                // direction, and stays within 0..100.
                int change = (price - morale) / 5;
                if (price < morale) {
                    change -= random % 2;
                } else if (price > morale) {
                    change += random % 2;
                }
                int newMorale;
                if ((newMorale = morale + change) < 0) {
                    newMorale = 0;
                } else if (newMorale > 100) {
                    newMorale = 100;
                }
                entityMorale[entity] = (byte) newMorale;
            }
            return result;
        }
        return -1;
    }

    // Tries up to three neighbouring tiles for a building the entity may visit; returns 1 when it did.
    private static int tryVisitNeighbour(int entity, int direction) {
        int random = nextRandom();
        // The tile under the entity, from fixed-point pixels.
        int tile = entityPixelX[entity] / 6144 + entityHealth[entity] / 6144 * mapWidth;
        // openList holds rows of 5 direction indices per facing. A random start of 0..2 tries
        // three consecutive entries.
        int order = direction * 5 + random % 3;
        byte building;
        if ((building = tileBuilding[tile + neighborOffsets[openList[order++]]]) == -1 && (building = tileBuilding[tile + neighborOffsets[openList[order++]]]) == -1) {
            building = tileBuilding[tile + neighborOffsets[openList[order]]];
        }
        if (building != -1) {
            byte type;
            switch (type = unitType[building]) {
                case 0:
                case 1:
                    break;
                case 9:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1) {
                            if (slot >= 0) {
                                entityAction[entity] = 10;
                                entityTimer[entity] = (short) (60 + (random & 7));
                                setEntityFrames(entity, 17);
                            }
                            // A result of -2 still reports a visit, but the action and frames are
                            // left unchanged.
                            return 1;
                        }
                        break;
                    }
                case 10:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1) {
                            if (slot >= 0) {
                                entityAction[entity] = 9;
                                entityTimer[entity] = (short) (random & 7);
                                setEntityFrames(entity, 16);
                            }
                            return 1;
                        }
                        break;
                    }
                case 15:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1 && slot >= 0) {
                            entityAction[entity] = 8;
                            entityTimer[entity] = (short) (60 + (BaseCanvas.ticks & 0xf));
                            if (slot != 0 && slot != 1) {
                                setEntityFrames(entity, 15);
                            } else {
                                setEntityFrames(entity, 14);
                            }
                            return 1;
                        }
                        break;
                    }
                case 16:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1 && slot >= 0) {
                            entityAction[entity] = 7;
                            entityTimer[entity] = (short) (60 + (BaseCanvas.ticks & 0xf));
                            setEntityFrames(entity, slot + 10);
                            return 1;
                        }
                        break;
                    }
                case 19:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1) {
                            if (slot >= 0) {
                                if (slot == 0) {
                                    setEntityFrames(entity, 23);
                                } else {
                                    setEntityFrames(entity, 22);
                                }
                            }
                            entityAction[entity] = 13;
                            entityTimer[entity] = (short) (60 + (BaseCanvas.ticks & 0xf));
                            entityStatC[entity] += 5;
                            if (entityStatC[entity] > 100) {
                                entityStatC[entity] = 100;
                            }
                            return 1;
                        }
                        break;
                    }
                case 20:
                case 22:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1 && slot >= 0) {
                            entityAction[entity] = 6;
                            entityTimer[entity] = (short) (60 + (BaseCanvas.ticks & 0xf));
                            setEntityFrames(entity, 6 + slot / 2);
                            return 1;
                        }
                        break;
                    }
                case 21:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1) {
                            entityStatC[entity] += 5;
                            if (entityStatC[entity] > 100) {
                                entityStatC[entity] = 100;
                            }
                            entityAction[entity] = 99;
                            entityTimer[entity] = (short) (60 + (random & 7));
                            return 1;
                        }
                        break;
                    }
                // This building type takes one visitor in pathNodes[building] directly. It
                // bypasses tryEnterBuilding, so it has no chance roll and no price.
                case 28:
                    if (pathNodes[building] == -1) {
                        Engine.addIncome(buildingTypeData[type * 20 + 14], 1);
                        entityAction[entity] = 5;
                        entityTimer[entity] = (short) (10 + (BaseCanvas.ticks & 0xf));
                        entityHeight[entity] = (short) building;
                        setEntityFrames(entity, 5);
                        pathNodes[building] = (short) entity;
                        entityStatC[entity] += 5;
                        if (entityStatC[entity] > 100) {
                            entityStatC[entity] = 100;
                        }
                        return 1;
                    }
                    break;
                default:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1) {
                            entityAction[entity] = 99;
                            entityTimer[entity] = (short) (60 + (random & 7));
                            return 1;
                        }
                        break;
                    }
            }
        }
        return 0;
    }

    // Picks the next path tile to walk to, preferring the current direction, then a side, then turning back.
    private static void chooseNextMove(int entity, int direction) {
        int tileX = entityPixelX[entity] / 6144;
        int tileY = entityHealth[entity] / 6144;
        int tile = tileX + tileY * mapWidth;
        int moveDir = -1;
        int random = nextRandom();
        // Bit 0x40 marks a walkable path tile.
        if ((tileFlags[tile + neighborOffsets[direction]] & 0x40) == 64) {
            moveDir = direction;
        }
        // Even when straight ahead is open, the entity tries to turn sideways when the random
        // value is below 16383.
        if (moveDir == -1 || random < 16383) {
            int side = direction + ((random & 1) == 0 ? 3 : 1) & 3;
            if ((tileFlags[tile + neighborOffsets[side]] & 0x40) == 64) {
                moveDir = side;
            } else {
                int otherSide = side + 2 & 3;
                if ((tileFlags[tile + neighborOffsets[otherSide]] & 0x40) == 64) {
                    moveDir = otherSide;
                }
            }
        }
        if (moveDir == -1) {
            // Turning back is the last resort. With no open neighbour, the entity idles in action
            // 102.
            moveDir = direction + 2 & 3;
            if ((tileFlags[tile + neighborOffsets[moveDir]] & 0x40) != 64) {
                moveDir = -1;
            }
        }
        if (moveDir != -1) {
            int centerX = (tileX + directionDeltas[moveDir << 1]) * 24 + 12;
            int centerY = (tileY + directionDeltas[(moveDir << 1) + 1]) * 24 + 12;
            // closedList adds a per-direction offset to the target tile centre.
            int targetX = centerX + closedList[moveDir << 1];
            int targetY = centerY + closedList[(moveDir << 1) + 1];
            int fixedX = targetX << 8;
            int fixedY = targetY << 8;
            int distX = fixedX - entityPixelX[entity];
            int distY = fixedY - entityHealth[entity];
            // Moves take 8..12 ticks, or always 12 for types from 6 on. The step is the integer
            // quotient, so the remainder is never walked. For example, 6144 / 12 = 512 per tick.
            int steps = BaseCanvas.randomRange(8, 12);
            if (entityType[entity] >= 6) {
                steps = 12;
            } else if ((tileFlags[tile] & 3) != 0) {
                entityFatigue[entity]--;
                if (entityFatigue[entity] < 0) {
                    entityFatigue[entity] = 0;
                }
            }
            int stepX = distX / steps;
            int stepY = distY / steps;
            entityTimer2[entity] = stepX;
            entityAngle[entity] = stepY;
            entityTimer[entity] = (short) steps;
            // Actions 1..4 are moves in directions 0..3.
            entityAction[entity] = (byte) (moveDir + 1);
            setEntityFrames(entity, moveDir + 1);
            return;
        }
        entityTimer2[entity] = 0;
        entityAngle[entity] = 0;
        entityTimer[entity] = (short) BaseCanvas.randomRange(10, 12);
        entityAction[entity] = 102;
        setEntityFrames(entity, 0);
    }

    // One bubble-sort pass over the draw list by Y; indices from 200 on are buildings.
    private static void sortDrawOrder() {
        for (int i = 0; i < 299; i++) {
            int first = gScore[i];
            int second = gScore[i + 1];
            if (first == -1 || second == -1) {
                break;
            }
            int firstY;
            if (first < 200) {
                firstY = entityHealth[first];
            } else {
                // Building y is in pixels and is shifted by 8 to compare with entity fixed-point
                // y.
                firstY = buildingY[first - 200] << 8;
            }
            int secondY;
            if (second < 200) {
                secondY = entityHealth[second];
            } else {
                secondY = buildingY[second - 200] << 8;
            }
            if (firstY > secondY) {
                gScore[i] = second;
                gScore[i + 1] = first;
            }
        }
    }

    private static void insertDrawOrder(int item) {
        // The new item is appended, then one backward pass moves it down past items with larger y.
        gScore[activeCount++] = item;
        for (int i = activeCount - 1; i > 0; i--) {
            int current = gScore[i];
            int previous = gScore[i - 1];
            if (current == -1 || previous == -1) {
                break;
            }
            if ((current < 200 ? entityHealth[current] : buildingY[current - 200] << 8) < (previous < 200 ? entityHealth[previous] : buildingY[previous - 200] << 8)) {
                gScore[i] = previous;
                gScore[i - 1] = current;
            }
        }
    }

    private static void removeDrawOrder(int item) {
        int i;
        for (i = 0; i < activeCount && gScore[i] != item; i++) {}
        if (i < activeCount) {
            for (; i < activeCount - 1; i++) {
                gScore[i] = gScore[i + 1];
            }
            // Refills the vacated end with -1 so the list stays terminated for the sort passes.
            gScore[i] = -1;
            activeCount--;
        }
    }

    static void drawPanel(int x, int y, int width, int height, int titleId, int value, int flags) {
        int innerWidth = width - 4;
        int innerHeight = height - 4;
        int innerX = x + 2;
        int innerY = y + 2;
        BaseCanvas.resetClip();
        int image;
        // The background image is chosen by inner height in 80-pixel bands, 82..85. Taller panels
        // clamp to 85 over a solid fill.
        if ((image = 82 + (innerHeight - 1) / 80) > 85) {
            image = 85;
            BaseCanvas.fillRect(innerX, innerY, innerWidth, innerHeight, 1871344);
        }
        // The background is drawn in 8-pixel-wide columns, with a last narrower column for the
        // rest.
        for (; innerWidth > 8; innerWidth -= 8) {
            BaseCanvas.drawImageRegion(image, innerX, innerY, 0, 0, innerWidth, innerHeight);
            innerX += 8;
        }
        if (innerWidth > 0) {
            BaseCanvas.drawImageRegion(image, innerX, innerY, 0, 0, innerWidth, innerHeight);
        }
        if (titleId != -1) {
            Engine.fillRectRgb(x + 2, innerY, width - 4, 25, 20, 145, 255);
        }
        BaseCanvas.drawFrame(x, y, width, height, 15, 0);
        x += 2;
        int textY = innerY;
        width -= 4;
        if (titleId != -1) {
            BaseCanvas.drawOutlinedText(BaseCanvas.textFont, BaseCanvas.outlineFont, Texts.get(titleId), x + width / 2, textY + 12, 3);
            if ((flags & 1) != 0) {
                int arrowY = textY + 2 + 12;
                BaseCanvas.drawArrow(1, x + 4 - BaseCanvas.arrowOffset, arrowY, 6);
                BaseCanvas.drawArrow(0, x + width - 4 + BaseCanvas.arrowOffset, arrowY, 10);
                // 40 by 40 touch zones centred on the arrows report ids 4 (left) and 5 (right).
                BaseCanvas.addTouchZone(x + 4 - 20, arrowY - 20, 40, 40, 4);
                BaseCanvas.addTouchZone(x + width - 4 - 20, arrowY - 20, 40, 40, 5);
            }
        }
        if (value != -1) {
            textY += 25;
            BaseCanvas.textFont.drawNumber(value, x + width / 2, textY + 12, 3);
        }
    }

    // Draws a wrapped message box that grows open over the first calls; returns the box's top.
    static int drawMessageBox(Font font, String text, int x, int y) {
        int lineCount;
        int boxHeight;
        // Text wraps at 146 pixels with 17 pixels per line, plus 24 of padding and a 60-pixel
        // minimum. For example, 3 lines give 75.
        if ((boxHeight = (lineCount = BaseCanvas.wrapText(text, font, 146, null, eventOffsets)) * 17 + 24) < 60) {
            boxHeight = 60;
        }
        // gameSpeed serves as the open-animation counter. Calls 1 and 2 draw a growing empty box
        // of widths 72 and 121, and text appears from call 3. The caller must reset it before a
        // new box.
        if (++gameSpeed < 3) {
            int openWidth = 24 + 146 * gameSpeed / 3;
            boxHeight = 24 + (boxHeight - 24) * gameSpeed / 3;
            int boxY = (BaseCanvas.screenHeight - boxHeight - 24) / 2;
            drawPanel(BaseCanvas.halfScreenWidth - openWidth / 2, boxY, openWidth, boxHeight, -1, -1, 0);
        } else {
            int boxY = (BaseCanvas.screenHeight - boxHeight - 24) / 2;
            drawPanel(BaseCanvas.halfScreenWidth - 85, boxY, 170, boxHeight, -1, -1, 0);
            // Lines are centred vertically in the box.
            int lineY = boxY + (boxHeight - (lineCount - 1) * 17) / 2;
            for (int line = 0; line < lineCount; line++) {
                font.drawSubstring(text, BaseCanvas.halfScreenWidth, lineY, eventOffsets[line << 1], eventOffsets[(line << 1) + 1], 3);
                lineY += 17;
            }
        }
        // Returns the top of the fully open box even while it is still opening.
        return (BaseCanvas.screenHeight - boxHeight - 24) / 2;
    }

    private static void drawNumberWithLabel(int x, int y, int value, String label) {
        int labelX = BaseCanvas.textFont.drawNumber(value, x, y, 20);
        labelX += 5;
        BaseCanvas.textFont.drawString(label, labelX, y, 20);
    }

    private static int centeredPanelY(int height) {
        // Centres between 24-pixel bars at the top and bottom when the panel fits. Otherwise it
        // centres above the bottom bar only.
        if (BaseCanvas.screenHeight >= height + 24 + 24) {
            return 24 + (BaseCanvas.screenHeight - height - 24 - 24) / 2;
        }
        return (BaseCanvas.screenHeight - height - 24) / 2;
    }
}
