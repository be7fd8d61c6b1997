final class BattleMenu extends BaseCanvas {
	private static int[] directionDeltas = {0, -1, 1, 0, 0, 1, -1, 0};
	private static int[] neighborOffsets = new int[4];
	private static boolean paused = false;
	private static int level = 1;
	private static int levelId;
	private static int playerX;
	static int mapWidth;
	private static int mapHeight;
	private static byte[] cellOwners;
	static int viewX;
	static int viewY;
	private static int animTick;
	private static int defaultViewY;
	private static int cursorX;
	private static int cursorY;
	private static int lastMouseX = 0;
	private static int hitCount = 0;
	private static int moveSteps;
	private static int[] tileFlags = null;
	private static int bestTime;
	private static byte[] unitType = new byte[100];
	private static byte[] unitState = new byte[100];
	private static byte[] unitLevel = new byte[100];
	private static short[] slotPixelX = new short[100];
	private static short[] buildingY = new short[100];
	private static short[] slotProgress = new short[100];
	private static short[] unitHealth = new short[100];
	private static int[] levelMultipliers = {100, 120, 150, 200};
	private static byte[] buildingFlags = new byte[34];
	private static byte[] buildingLevels = new byte[34];
	private static byte[] entityType = new byte[200];
	private static byte[] entityAction = new byte[200];
	private static short[] entityTimer = new short[200];
	private static int[] entityPixelX = new int[200];
	private static int[] entityHealth = new int[200];
	private static int[] entityTimer2 = new int[200];
	private static int[] entityAngle = new int[200];
	private static short[] entityPrevX = new short[200];
	private static short[] entityAnchorX = new short[200];
	private static short[] entityAnchorY = new short[200];
	private static int[] entityHealth2;
	// shares one array with entityHealth2
	private static int[] sharedEntityHealth = entityHealth2 = new int[200];
	private static byte[] entityStatA = new byte[200];
	private static byte[] entityStatB = new byte[200];
	private static byte[] entityStatC = new byte[200];
	private static byte[] entityFatigue = new byte[200];
	private static byte[] entityMorale = new byte[200];
	private static int entityCount;
	private static int fuel;
	private static int heat;
	private static int ammoReserve;
	private static int idleEntities;
	private static int fireCooldown;
	private static int baseTileX;
	private static int baseTileY;
	private static int[] cooldownTimers = new int[14];
	private static int bonusA;
	private static byte[] monthLengths;
	static int tickCount;
	private static int[] buildingSlots;
	private static int queueHead;
	private static int bonusCounter;
	private static int bankSweepPhase;
	private static int bankScanStart;
	private static int cooldown;
	private static int cooldownEnabled;
	private static int frameHeight;
	private static int currentMode;
	private static int disabledFlags;

	/**
	 * Called once per frame. First it eases the view toward (animTick, defaultViewY) by halving
	 * the gap each frame and snapping once the gap is 2 or less. A gap of 10 goes 10 → 5 → 3 → 2 →
	 * 0.
	 */
	static void updateView() {
		int dx = animTick - viewX;
		int dy = defaultViewY - viewY;
		if(dx <= 2 && dx >= -2) {
			viewX = animTick;
		} else {
			viewX += dx / 2;
		}
		if(dy <= 2 && dy >= -2) {
			viewY = defaultViewY;
		} else {
			viewY += dy / 2;
		}

		switch(levelId) {
			case 0:
				frameHeight++;
				if(frameHeight == 1) {
					MainMenu.resetGame();
					selectTable(currentMode);
				} else {
					runScript();
				}
				return;
			case 1:
			case 2:
			case 23:
				runScript();
				return;
			case 19:
			case 20:
			case 22:
				return;
			case 3:
				MainMenu.requestScreen(playerX, true);
		}

		// Scrolling only happens when moveSteps reaches zero. It is then reset to 1, so from then
		// on the stored scroll delta is applied every frame while it is nonzero.
		--moveSteps;
		if(moveSteps == 0) {
			moveSteps = 1;
			if(lastMouseX != 0 || hitCount != 0) {
				scrollBy(lastMouseX, hitCount);
			}
		}

		if(MainMenu.activeMessage == -1) {
			int prevLevel = levelId;
			switch(levelId) {
				case 3:
				case 4:
				case 5:
				case 11:
				case 16:
				case 17:
					// While paused and below 10, level grows by 0 or 1 each frame. The simulation
					// loop below then runs that many steps per frame. Level drops back to 1 at the
					// end of any frame that is not paused.
					if(paused && level < 10) {
						level += BaseCanvas.randomBits & 1;
					}

					for(int step = 0; step < level; step++) {
						int slot;
						int[] timers = cooldownTimers;
						for(int timerIndex = 0; timerIndex < 7; timerIndex++) {
							// cooldownTimers holds 7 pairs: (countdown, cell). A pair whose
							// countdown passes -1 while it still holds a cell frees that cell and
							// clears its slot bits (19..21) from tileFlags.
							if(--timers[timerIndex << 1] == -1 && (slot = timers[(timerIndex << 1) + 1]) >= 0) {
								timers[(timerIndex << 1) + 1] = -1;
								tileFlags[slot] &= -3670017;
							}
						}

						int cell = nextRandom() % (mapWidth * mapHeight);
						// The cell qualifies only if bit 6 is set and bits 0, 1 and 19..21 are
						// clear. Claiming it stores slot index + 1 in bits 19..21, so values 1..7
						// fit in those three bits. At most min(bonusA, 7) slots are in use.
						if((tileFlags[cell] & 3670083) == 64) {
							int maxSlots = bonusA < 7?bonusA:7;

							for(int j = 0; j < maxSlots; j++) {
								if(cooldownTimers[j << 1] < 0) {
									cooldownTimers[j << 1] = 180;
									cooldownTimers[(j << 1) + 1] = cell;
									tileFlags[cell] |= j + 1 << 19;
									int takenSlot = j;
									break;
								}
							}
						}

						advanceFill();
						if(cooldownEnabled != 0) {
							--cooldown;
						}

						// gems counts steps within a day. Every 60 steps gold goes up by one, so
						// gold works as the hour counter within the day.
						++MainMenu.gems;
						++tickCount;
						if(tickCount >= 60) {
							tickCount = 0;
							++MainMenu.gold;

							for(int buildingIndex = 0; buildingIndex < 34; ++buildingIndex) {
								int remaining;
								if((remaining = buildingLevels[buildingIndex]) > 0) {
									// Each building counter goes down once per gold tick. It
									// clears flag bit 1 and posts a history entry only on the tick
									// where it reaches zero.
									if(--remaining == 0) {
										buildingFlags[buildingIndex] &= -3;
										pushHistory(229, baseTileX * 24, baseTileY * 24, levelData[buildingIndex * 20 + 16], 5);
									}

									buildingLevels[buildingIndex] = (byte)remaining;
								}
							}

							if(ammoReserve > 0) {
								int base;
								int sum;
								int target;
								// fuel moves to the blend (fuel*80 + heat*20*256/ammoReserve) /
								// 100, then is clamped to 0..25600. For example, fuel 12800, heat
								// 500, ammoReserve 10 gives (1024000 + 256000) / 100 = 12800, so
								// there is no change. heat and ammoReserve are gathered by the
								// entity sweep and reset here.
								int delta = (target = (sum = (base = fuel * 80) + (heat * 20 << 8) / ammoReserve) / 100) - fuel;
								if((fuel += delta) < 0) {
									fuel = 0;
								}

								if(fuel > 25600) {
									fuel = 25600;
								}

								heat = 0;
								ammoReserve = 0;
							}

							// Only at gold 9 and 14 is the entity population re-evaluated. The
							// target is scaled by fuel/256 and capped at typeAPower.
							if(MainMenu.gold == 9 || MainMenu.gold == 14) {
								int typeAPower = 0;
								int typeBPower = 0;

								for(int unitIdx = 0; unitIdx < 100; ++unitIdx) {
									if(unitState[unitIdx] == 2) {
										switch(unitType[unitIdx]) {
											case 0:
											case 1:
												typeAPower += levelData[unitType[unitIdx] * 20 + 12];
												break;
											default:
												typeBPower += levelData[unitType[unitIdx] * 20 + 12];
										}
									}
								}

								int scale = fuel / 256;
								int newCount;
								int weighted;
								if((newCount = (weighted = (typeAPower * 20 + typeBPower * 400) / 100) * scale / 80) > typeAPower) {
									newCount = typeAPower;
								}

								if(newCount > entityCount) {
									int toAdd;
									// Growth comes in batches of target/7, with a minimum of 1,
									// and never overshoots the gap to the target. No entities
									// spawn while the sign bit of disabledFlags is set.
									if((toAdd = newCount / 7) == 0) {
										toAdd = 1;
									} else if(toAdd > newCount - entityCount) {
										toAdd = newCount - entityCount;
									}

									int added = 0;
									if((disabledFlags & -2147483648) == 0) {
										for(int n = 0; n < toAdd; ++n) {
											if(spawnEntity(baseTileX, baseTileY, BaseCanvas.randomRange(0, 6), 1) != -1) {
												++added;
											}
										}
									}

									if(added > 0) {
										pushHistory(added == 1?227:228, baseTileX * 24, baseTileY * 24, added, 2);
									}
								}
							}
						}

						// day rollover: advance the calendar and settle upkeep
						if(MainMenu.gems > 1440) {
							MainMenu.gems = 0;
							MainMenu.gold = 0;
							if(++MainMenu.lives >= monthLengths[MainMenu.hits]) {
								MainMenu.lives = 0;
								if(++MainMenu.hits == 12) {
									MainMenu.hits = 0;
									++MainMenu.kills;
								}

								MainMenu.shiftRecentStats();
							}

							MainMenu.shiftStatBuffer();
							MainMenu.addStat(entityCount * levelData[14], 0);

							// Daily upkeep applies only to units in states 1, 2 or 4. Cost =
							// levelData[type*20+6] scaled by levelMultipliers[unitLevel]; for
							// example, 50 at level 2 costs 75. It goes to stat 3 when the category
							// field at offset 15 is 5, and to stat 4 otherwise.
							for(int unitIdx = 0; unitIdx < 100; ++unitIdx) {
								byte type;
								byte state;
								if((type = unitType[unitIdx]) != -1) {
									if((state = unitState[unitIdx]) == 2 || state == 1 || state == 4) {
										int base = type * 20;
										int amount = levelData[base + 6] * levelMultipliers[unitLevel[unitIdx]] / 100;
										if(levelData[base + 15] == 5) {
											MainMenu.subtractStat(amount, 3);
										} else {
											MainMenu.subtractStat(amount, 4);
										}
									}
								}
							}
						}

						int[] buildingCounts = buildingSlots;
						++queueHead;
						// Units are processed in 30 slices, one slice per step. Slice k covers
						// indices up to 100*k/30, so every unit is visited once per 30 steps.
						int limit = 100 * queueHead / 30;

						for(int idx = bonusCounter; idx < limit; ++idx) {
							byte type;
							if((type = unitType[idx]) != -1) {
								switch(unitState[idx]) {
									case 0:
										if(--slotProgress[idx] <= 0) {
											countNeighbors(idx);
											pushHistory(225, slotCenterX(idx), slotCenterY(idx), levelData[type * 20 + 16], 1);
										}
										break;
									case 1:
										countNeighbors(idx);
										// buildingSlots is double-buffered. Indices 71..141
										// collect counts during a 30-step pass, and the copy below
										// moves them into 0..70 and zeros the collecting half.
										// Readers of 0..70 therefore see the totals from the last
										// complete pass.
										++buildingCounts[72];
										++buildingCounts[type + 73];
										// Unit decay is skipped while bit 30 of disabledFlags is
										// set. Below 20 health an active unit drops to state 4,
										// and at 0 it moves on to state 5.
										if((disabledFlags & 1073741824) == 0 && --unitHealth[idx] < 20) {
											setSlotState(idx, 4);
											pushHistory(230, slotCenterX(idx), slotCenterY(idx), levelData[type * 20 + 16], 1);
										}
										break;
									case 2:
										countNeighbors(idx);
										++buildingCounts[71];
										++buildingCounts[type + 73];
										++buildingCounts[type + 107];
										if((disabledFlags & 1073741824) == 0 && --unitHealth[idx] < 20) {
											setSlotState(idx, 4);
											pushHistory(230, slotCenterX(idx), slotCenterY(idx), levelData[type * 20 + 16], 1);
										}
										break;
									case 3:
										++buildingCounts[type + 73];
										break;
									case 4:
										if((disabledFlags & 1073741824) == 0 && --unitHealth[idx] <= 0) {
											setSlotState(idx, 5);
										}

										++buildingCounts[type + 73];
										break;
									case 6:
										if(--slotProgress[idx] <= 0) {
											int cost;
											MainMenu.addStat(cost = priceOf(idx), 1);
											addMessage(slotPixelX[idx], buildingY[idx], cost);
											removeSlot(idx);
										}

										++buildingCounts[type + 73];
										break;
									case 7:
										if(--slotProgress[idx] <= 0) {
											++unitLevel[idx];
											unitHealth[idx] = (short)levelData[type * 20 + 8];
											countNeighbors(idx);
											pushHistory(226, slotCenterX(idx), slotCenterY(idx), levelData[type * 20 + 16], 1);
										}
										++buildingCounts[type + 73];
								}
							}
						}

						if(queueHead < 30) {
							bonusCounter = limit;
						} else {
							queueHead = 0;
							bonusCounter = 0;

							for(int j = 0; j < 71; ++j) {
								buildingCounts[j] = buildingCounts[j + 71];
								buildingCounts[j + 71] = 0;
							}
						}

						// Units in state 5 are checked every step rather than per slice. Each is
						// removed after more than 10 steps, and removing type 0 also triggers
						// command 20.
						for(int k = 0; k < 100; ++k) {
							byte type;
							if((type = unitType[k]) != -1) {
								switch(unitState[k]) {
									case 5:
										if(++slotProgress[k] > 10) {
											if(unitType[k] == 0) {
												handleCommand(20);
											}

											removeSlot(k);
										}
										break;
								}
							}
						}

						++bankSweepPhase;
						// The same slicing is used for entities: 60 steps cover all 200 slots.
						// This sweep gathers heat and ammoReserve for the fuel update and wears
						// down the per-entity stats. Stats A, B and C are clamped at 0, and
						// fatigue is clamped at 100.
						int limit2 = 200 * bankSweepPhase / 60;

						for(int idx3 = bankScanStart; idx3 < limit2; ++idx3) {
							if(entityType[idx3] >= 0 && entityType[idx3] <= 5) {
								heat += entityMorale[idx3];
								++ammoReserve;
								if(entityHealth2[idx3]-- < 0) {
									removeEntity(idx3);
								}

								entityStatA[idx3] = (byte)(entityStatA[idx3] - 2);
								if(entityStatA[idx3] < 0) {
									entityStatA[idx3] = 0;
								}

								entityStatB[idx3] = (byte)(entityStatB[idx3] - 2);
								if(entityStatB[idx3] < 0) {
									entityStatB[idx3] = 0;
								}

								entityStatC[idx3] = (byte)(entityStatC[idx3] - 2);
								if(entityStatC[idx3] < 0) {
									entityStatC[idx3] = 0;
								}

								++entityFatigue[idx3];
								if(entityFatigue[idx3] > 100) {
									entityFatigue[idx3] = 100;
								}

								// Morale falls only on even gold values, so it falls at half the
								// rate of the other stats.
								if((MainMenu.gold & 1) == 0) {
									entityMorale[idx3] = (byte)(entityMorale[idx3] - 1);
									if(entityMorale[idx3] < 0) {
										entityMorale[idx3] = 0;
									}
								}

								int roll;
								int cell2;
								if(entityAction[idx3] <= 4 && (roll = nextRandom() % 100) < bestTime) {
									// Positions are fixed-point with 6144 units per map cell. The
									// cell index is column + row * mapWidth.
									markCell(cell2 = entityPixelX[idx3] / 6144 + entityHealth[idx3] / 6144 * mapWidth);
								}
							}
						}

						if(bankSweepPhase < 60) {
							bankScanStart = limit2;
						} else {
							bankSweepPhase = 0;
							bankScanStart = 0;
						}

						int idleCount = 0;

						for(int idx4 = 0; idx4 < 200; ++idx4) {
							int cellOfEntity;
							byte action = entityAction[idx4];
							switch(entityType[idx4]) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
									switch(action) {
										case 0:
											if(--entityTimer[idx4] <= 0) {
												int rnd = nextRandom();
												int moved = 0;
												// nextRandom is compared against a fraction of its
												// range. The AI gets a chance first (a larger share
												// when idle than when moving), and the entity falls
												// back to plain steering if updateEntityAi returns
												// 0.
												if(rnd < 13106) {
													moved = updateEntityAi(idx4, rnd & 3);
												}

												if(moved == 0) {
													steerEntity(idx4, rnd & 3);
												}
											}
											continue;
										case 1:
										case 2:
										case 3:
										case 4:
											int nextFrame;
											// Animation frames cycle from entityAnchorX to
											// entityAnchorY, wrapping back to the start after the
											// last frame.
											if((nextFrame = entityPrevX[idx4] + 1) > entityAnchorY[idx4]) {
												nextFrame = entityAnchorX[idx4];
											}

											entityPrevX[idx4] = (short)nextFrame;
											entityPixelX[idx4] += entityTimer2[idx4];
											entityHealth[idx4] += entityAngle[idx4];
											if(--entityTimer[idx4] <= 0) {
												int rnd = nextRandom();
												int moved = 0;
												if(rnd < 9830) {
													moved = updateEntityAi(idx4, action - 1);
												}

												if(moved == 0) {
													steerEntity(idx4, action - 1);
												}
											}
											continue;
										case 5:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 90) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = (short)(10 + (BaseCanvas.randomBits & 15));
												entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
											}
											continue;
										case 6:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 70) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = (short)(30 + rnd % 60);
												entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
											}
											continue;
										case 7:
										case 8:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 80) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = (short)(8 + (rnd & 1));
												entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
											}
											continue;
										case 9:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 80) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = (short)(8 + (rnd & 1));
												entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
											}
											continue;
										case 10:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 80) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = (short)(8 + (rnd & 1));
												entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
											}
											continue;
										case 11:
										case 12:
										case 13:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 80) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = (short)(8 + (rnd & 1));
												entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
											}
											continue;
										case 99:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 80) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = 30;
											}
											continue;
										case 100:
											if(--entityTimer[idx4] <= 0) {
												int free = entityCount - idleEntities;
												int rnd = nextRandom();
												// An idle entity leaves the idle pool only while
												// twice the number of non-idle entities is below
												// fireCooldown*3, and then only on about half of its
												// rolls.
												if(free << 1 < fireCooldown * 3 && rnd % 100 > 50) {
													--idleEntities;
													steerEntity(idx4, rnd & 3);
													continue;
												}

												entityTimer[idx4] = (short)(60 + rnd % 60);
											}

											++idleCount;
											continue;
										case 102:
											if(--entityTimer[idx4] <= 0) {
												int rnd = nextRandom();
												int moved;
												if((moved = updateEntityAi(idx4, rnd & 3)) == 0) {
													steerEntity(idx4, rnd & 3);
												}

												if(entityAction[idx4] == 102) {
													resetEntity(idx4);
												}
											}
											continue;
										default:
											if(--entityTimer[idx4] <= 0) {
												int rnd;
												if((rnd = nextRandom()) % 100 > 80) {
													releaseTarget(idx4);
													continue;
												}

												entityTimer[idx4] = (short)(8 + (rnd & 1));
												entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
											}
											continue;
									}
								// Types 0..5 always leave their inner switch through continue, so
								// control never falls through into this case. Types 6 and 7 lose
								// one point of shared health each step and are removed once it
								// goes below zero.
								case 6:
									cellOfEntity = entityPixelX[idx4] / 6144 + entityHealth[idx4] / 6144 * mapWidth;
									if(--sharedEntityHealth[idx4] < 0) {
										removeEntity(idx4);
										break;
									}

									switch(action) {
										case 0:
											if(--entityTimer[idx4] <= 0) {
												steerEntity(idx4, BaseCanvas.randomBits & 3);
											}
											continue;
										case 1:
										case 2:
										case 3:
										case 4:
											int nextFrame;
											if((nextFrame = entityPrevX[idx4] + 1) > entityAnchorY[idx4]) {
												nextFrame = entityAnchorX[idx4];
											}

											entityPrevX[idx4] = (short)nextFrame;
											entityPixelX[idx4] += entityTimer2[idx4];
											entityHealth[idx4] += entityAngle[idx4];
											if(--entityTimer[idx4] <= 0) {
												steerEntity(idx4, action - 1);
												if((tileFlags[cellOfEntity] & 3) != 0) {
													unmarkCell(cellOfEntity);
												}
											}
											continue;
										case 100:
											if(--entityTimer[idx4] <= 0) {
												steerEntity(idx4, BaseCanvas.randomBits % 3);
											}
											continue;
										case 102:
											if(--entityTimer[idx4] <= 0) {
												steerEntity(idx4, BaseCanvas.randomBits & 3);
												if(entityAction[idx4] == 102) {
													resetEntity(idx4);
												}
											}
											continue;
										default:
											continue;
									}
								case 7:
									cellOfEntity = entityPixelX[idx4] / 6144 + entityHealth[idx4] / 6144 * mapWidth;
									if(--sharedEntityHealth[idx4] < 0) {
										removeEntity(idx4);
										break;
									}

									switch(action) {
										case 0:
											if(--entityTimer[idx4] <= 0) {
												steerEntity(idx4, BaseCanvas.randomBits & 3);
											}
											continue;
										case 1:
										case 2:
										case 3:
										case 4:
											int nextFrame;
											if((nextFrame = entityPrevX[idx4] + 1) > entityAnchorY[idx4]) {
												nextFrame = entityAnchorX[idx4];
											}

											entityPrevX[idx4] = (short)nextFrame;
											entityPixelX[idx4] += entityTimer2[idx4];
											entityHealth[idx4] += entityAngle[idx4];
											if(--entityTimer[idx4] <= 0) {
												// reinforce the three cells ahead of and beside the entity
												int dir = action - 1 + 3;
												reinforceCell(cellOfEntity + neighborOffsets[dir & 3]);
												reinforceCell(cellOfEntity + neighborOffsets[dir + 1 & 3]);
												reinforceCell(cellOfEntity + neighborOffsets[dir + 2 & 3]);
												steerEntity(idx4, action - 1);
											}
											continue;
										case 100:
											if(--entityTimer[idx4] <= 0) {
												steerEntity(idx4, BaseCanvas.randomBits % 3);
											}
											continue;
										case 102:
											if(--entityTimer[idx4] <= 0) {
												steerEntity(idx4, BaseCanvas.randomBits & 3);
												if(entityAction[idx4] == 102) {
													resetEntity(idx4);
												}
											}
											continue;
										default:
											continue;
									}
								default:
									break;
							}
						}

						idleEntities = idleCount;
						runScript();
						// If the script changes the level mid-loop, the remaining steps of this
						// frame are dropped.
						if(levelId != prevLevel) {
							break;
						}
					}
					break;
				default:
					paused = false;
					runScript();
			}
		}

		countAvailable(cursorX, cursorY);
		if(!paused) {
			level = 1;
		}
	}

	/**
	 * Heals the unit that owns the cell by 10, capped at its maximum health. A unit in state 4
	 * goes back to state 2 once it is above 20. Returns the owner index, or -1 when the cell is
	 * unowned.
	 */
	private static int reinforceCell(int cell) {
		byte entity;
		if((entity = cellOwners[cell]) != -1) {
			byte type = unitType[entity];
			int maxHealth = levelData[type * 20 + 8];
			int newHealth;
			if((newHealth = unitHealth[entity] + 10) > maxHealth) {
				newHealth = maxHealth;
			}

			unitHealth[entity] = (short)newHealth;
			if(unitState[entity] == 4 && newHealth > 20) {
				setSlotState(entity, 2);
			}
		}

		return entity;
	}
}
