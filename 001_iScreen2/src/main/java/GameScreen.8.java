/*
 * Runs the per-tick logic and drawing for enemies that walk cell to cell along segments in
 * cellTable, for the projectiles that chase them, and for the message panel under the play area.
 * Every object is a row of cellData: enemies sit in rows 128 to 191 and projectiles in rows 193 to
 * 320, and index 1 holds the state (2 live enemy, 4 and 5 projectiles, 0 free). Shots move toward
 * a predicted point, and on arrival they call drawTower and then damageEnemy. Kills award gold
 * through addGold, and exits cost funds. Text enters the 16-line cardTitles queue through
 * wrapMessage, updateMessageQueue scrolls it each tick, and drawMessages draws it.
 */
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * メイン画面
 */
public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {

	public static byte[] resourceBytes;
	static ByteArrayOutputStream outputStream;
	static Image[] images;
	static int[] stateValues = new int[6];
	public static String[] labels = new String[2];
	/**
	 * Per cell, [0..3] are the segment's start x,y and end x,y, and bit 1 of [6] marks an exit
	 * cell that reachedExit acts on.
	 */
	static int[][] cellTable;
	/**
	 * Per cell, [0] is the segment length that progress is divided by, and [1] and [2] scale the
	 * sideways offset enemy[8] (shifted right by 8).
	 */
	static int[][] entityRecords = new int[256][3];
	static int damageValue;
	static int doorState;
	static int frameCounter;
	static int pauseTicks;
	static int cameraX;
	static int animPhase;
	static int cameraOffset;
	static int alertTimer;
	static int stageIndex;
	static int[] bonusValues2;
	static int[] bonusTable;
	static int funds;
	static int[] cursorHistory = new int[4];
	static int activeEnemies;
	static int bombCharges;
	static int copyIndex;
	/**
	 * Holds the enemy kinds already announced as sighted; the first copyIndex entries are valid.
	 */
	static int[] colorTable = new int[256];
	/**
	 * Per kind, bit 4 and bit 2 record that the full-immunity message for hit and for splash has
	 * already been shown, so it appears only once.
	 */
	static int[] brightTable = new int[256];
	static boolean autoScroll;
	static boolean normalMode;
	public static int currentLevel = 0;
	public static final int[][] colorSets = {{5780252, 2565411, 9520183, 8866356, 5713190},
			{1651792, 1908513, 3634314, 3302016, 1651792}};
	public static int[][] cellData = new int[321][36];
	public static boolean[] flags = new boolean[14];
	public static int selection;
	public static int[][] points = new int[16][2];
	/**
	 * Per-slot trail buffer made by allocTrail, or null when the slot has none.
	 */
	static int[][] healthBars = new int[321][];
	public static int columnCount;
	public static int charIndex;
	public static int index = 0;
	public static int messageFade = 0;
	/**
	 * Together with cardValues, a queue of up to 16 wrapped lines. A value of 0 or more is the
	 * line's position within its message, and a negative value marks a first line that waits.
	 */
	public static String[] cardTitles = new String[16];
	public static int[] cardValues = new int[16];
	public static String[] titles = new String[2];
	public static int[] bonusStats = new int[8];
	static final int[] cornerIds = {21, 22, 23, 24, 25, 26};
	public static int boardFlags;
	
	public static int[][] effectTable = {
		{ -1,  0,  0,  0,  0 },
		{  2,  3,  3, 15, 15 },
		{  4,  8,  4, 32, 32 },
		{  8,  8,  4, 32, 60 },
	};
	
	// 特殊撃破時の獲得ゴールド倍率（%）
	public static final int[] pierceLimits = {
		200, 200, 200, 200
	};
	/**
	 * Indexed by animPhase to scale base hp; for example, base 200 in phase 1 gives 150.
	 */
	public static final int[] damagePercent = {100, 75, 55, 45};
	public static int[] achievements = new int[26];
	
	/**
	 * Reduces hit and splash by the enemy's resistance percentages, [4] and [5]. When
	 * bonusStats[7] is set, it first lowers both resistances, floored at 0, and then no immunity
	 * message appears. For example, hit 40 against resistance 25 gives 30.
	 */
	public static void damageEnemy(int targetSlot, int battleX, int battleY, int hit, int splash, int bleed, int pierce, int splashRadius, int level) {
		if (cellData[targetSlot][1] != 2) {
			return;
		}
		int kind = cellData[targetSlot][2];
		int[] enemy = enemyStats[kind];
		int resistResolve = bonusStats[7];
		int effectiveHit = 0;
		int effectiveSplash = 0;
		if (resistResolve != 0) {
			int resist = enemy[4] - resistResolve;
			if (resist < 0) {
				resist = 0;
			}
			effectiveHit = hit * (100 - resist) / 100;
		} else if (0 < hit) {
			effectiveHit = hit * (100 - enemy[4]) / 100;
			if (100 <= enemy[4] && 0 == (brightTable[kind] & 4)) {
				brightTable[kind] |= 4;
				addMessage(StringTable.captions[81 + kind] + StringTable.captions[135]);
			}
		}
		if (resistResolve != 0) {
			int resist = enemy[5] - resistResolve;
			if (resist < 0) {
				resist = 0;
			}
			effectiveSplash = splash * (100 - resist) / 100;
		} else if (0 < splash) {
			effectiveSplash = splash * (100 - enemy[5]) / 100;
			if (100 <= enemy[5] && 0 == (brightTable[kind] & 2)) {
				brightTable[kind] |= 2;
				addMessage(StringTable.captions[81 + kind] + StringTable.captions[136]);
			}
		}
		// Only state-2 rows reach here. Field 26 works as a hit-flash countdown that drawEnemy
		// decrements.
		cellData[targetSlot][9] -= effectiveHit + effectiveSplash + pierce;
		if (0 < effectiveHit + effectiveSplash + pierce) {
			cellData[targetSlot][26] = 2;
		}
		// Bleed lowers field 10, the enemy's movement step, floored at 12. For example, enemy[3]
		// of 30 with no bonus keeps 70%, so bleed 10 takes 7.
		int pierceResistance = 100 - clamp(enemy[3] - bonusStats[7], 0, 100);
		int bleedDelta = bleed * pierceResistance / 100;
		if (0 < bleedDelta) {
			cellData[targetSlot][10] -= bleedDelta;
			if (cellData[targetSlot][10] <= 12) {
				cellData[targetSlot][10] = 12;
			}
		}
		if (cellData[targetSlot][9] <= 0) {
			// On stage 29, kills of kinds 29 and up are recorded in the four-entry cursorHistory
			// in place of bonusTable.
			if (29 == stageIndex) {
				cursorHistory[kind - 29] = 1;
			} else {
				bonusTable[kind]++;
			}
			int limit = 100;
			// Holds only for kinds that carry gold. A true attackNearbyTarget result raises the
			// multiplier from pierceLimits, spends every bomb charge and spawns three type-3
			// effects in place of one.
			if (0 < enemy[6] * limit) {
				if (attackNearbyTarget(battleX, battleY, kind)) {
					limit = pierceLimits[bombCharges];
					bombCharges = 0;
					allocSlot(battleX - 10, battleY - 16, 3, level);
					allocSlot(battleX, battleY - 16, 3, level);
					allocSlot(battleX + 10, battleY - 16, 3, level);
					playSoundOnce(34);
				} else {
					allocSlot(battleX, battleY - 16, 3, level);
				}
			}
			// Gold is value times multiplier over 100, plus a rounding term on the remainder;
			// enemy[6] of 7 with limit 200 gives 14.
			int goldDelta = enemy[6] * limit / 100 + enemy[6] * limit % 100 * 2 / 100;
			addGold(goldDelta);
			// A kind of 0 or more in [9] names a successor: the row enters state 3 with a 16-tick
			// wait and the successor's base hp. Otherwise the row is freed.
			if (0 <= enemy[9]) {
				cellData[targetSlot][11] = 16;
				cellData[targetSlot][1] = 3;
				cellData[targetSlot][9] = enemyStats[enemy[9]][1];
			} else {
				activeEnemies--;
				isCleanupDue();
				releaseTrail(targetSlot);
				cellData[targetSlot][1] = 0;
			}
		}
	}
	
	/**
	 * While [34] is positive the enemy only counts it down and does not move, and when it ends
	 * [35] gets a 10-tick countdown.
	 */
	public static void updateEnemy(int[] enemy) {
		int[] type = enemyStats[enemy[2]];
		int cell = enemy[6];
		shiftTrail(enemy);
		if (0 < enemy[35]) {
			enemy[35]--;
		}
		if (0 < enemy[34]) {
			enemy[34]--;
			if (0 == enemy[34]) {
				enemy[35] = 10;
			}
			return;
		}
		// Speed only grows on even ticks. Bit 16 of [4], which an aura sets, doubles the cap and
		// the step. For example, type speed 40 with bonusStats[5] of 25 gives cap 30, and below 15
		// the step is 2, otherwise 1.
		if (0 == (pauseTicks & 1)) {
			int speedValue = type[2];
			int speedDelta = 2;
			if (0 != (enemy[4] & 16)) {
				speedValue <<= 1;
				speedDelta = 4;
			}
			int cap = speedValue - speedValue * bonusStats[5] / 100;
			if (enemy[10] < cap) {
				if (enemy[10] < cap >> 1) {
					enemy[10] += (enemy[10] < cap + 2) ? speedDelta : speedDelta >> 1;
				} else {
					enemy[10] += speedDelta >> 1;
				}
			}
		}
		// Field 5 is the age counter that drives animation, smoke and trail length.
		enemy[5]++;
		// Field 11 is the pause after each change of cell, set to 4 below.
		if (0 < enemy[11]) {
			enemy[11]--;
			return;
		}
		healUnit(enemy, type);
		applyAuras(enemy, type);
		enemy[7] += enemy[10];
		// Progress is kept in units of 1/24 pixel, so a 48-long segment ends once [7] reaches
		// 1152.
		if (entityRecords[cell][0] <= enemy[7] * 256 / 6144) {
			enemy[7] = 0;
			enemy[11] = 4;
			// Moves onto the queued cell [13] and checks for an exit before storing the newly
			// picked next cell.
			enemy[6] = enemy[13];
			cell = enemy[6];
			int next = pickRandomCandidate(cell, -1);
			if (reachedExit(enemy, type, cell)) {
				return;
			}
			enemy[13] = next;
			int dir = directionBetween(cellTable[cell][0], cellTable[cell][1], cellTable[cell][2], cellTable[cell][3]);
			if (0 <= dir) {
				enemy[12] = dir;
			}
			cell = enemy[6];
		}
		int dirX = cellTable[cell][2] - cellTable[cell][0];
		int dirY = cellTable[cell][3] - cellTable[cell][1];
		// Interpolates along the segment by progress over length. For example, dirX 48, length 48
		// and [7] 576 give 24, the midpoint.
		int x = dirX * enemy[7] * 16 / entityRecords[cell][0] * 16 / 6144 + cellTable[cell][0];
		int y = dirY * enemy[7] * 16 / entityRecords[cell][0] * 16 / 6144 + cellTable[cell][1];
		x -= entityRecords[cell][2] * enemy[8] >> 8;
		y += entityRecords[cell][1] * enemy[8] >> 8;
		// Averaging with the previous position halves each jump and smooths turns.
		setPosition(enemy, (x + enemy[18]) >> 1, (y + enemy[19]) >> 1);
		spawnSmoke(enemy, type);
		markVisible(enemy);
	}
	
	/**
	 * For types with bit 4, the unit regains 5% of its scaled max hp every 8th tick, at least 1
	 * and never above the max. For example, max 200 gives +10.
	 */
	static void healUnit(int[] unit, int[] type) {
		if (0 == (type[10] & 4)) {
			return;
		}
		if (0 != (pauseTicks & 7)) {
			return;
		}
		int hp = type[1] * damagePercent[animPhase] / 100;
		int add = clamp(hp * 5 / 100, 1, 999999);
		unit[9] = clamp(unit[9] + add, 0, hp);
	}
	
	/**
	 * A sighted unit of a type with bit 8 heals, and one with bit 16 sets the speed bit 16 on,
	 * other sighted live enemies in rows 128 to 191 within 10 pixels (squared distance 100).
	 */
	static void applyAuras(int[] unit, int[] type) {
		if (0 == (type[10] & (8 | 16))) {
			return;
		}
		if (0 == (unit[17] & 1)) {
			return;
		}
		for (int i = 128; i < 192; i++) {
			if (i == unit[0] || cellData[i][1] != 2 || 0 == (cellData[i][17] & 1)) {
				continue;
			}
			int dx = cellData[i][18] - unit[18];
			int dy = cellData[i][19] - unit[19];
			int range = 10 * 10;
			if (range < dx * dx + dy * dy) {
				continue;
			}
			int[] other = enemyStats[cellData[i][2]];
			if (0 != (type[10] & 8)) {
				int hp = other[1] * damagePercent[animPhase] / 100;
				int add = clamp(hp * 5 / 100, 1, 999999);
				cellData[i][9] = clamp(cellData[i][9] + add, 0, hp);
			}
			if (0 != (type[10] & 16)) {
				cellData[i][4] |= 16;
			}
		}
	}
	
	/**
	 * The message shows the toll capped at the current funds, but bonusValues2 adds the full
	 * type[7]. Funds then stay between 0 and 20; for example, funds 5 and toll 8 leave 0.
	 */
	static boolean reachedExit(int[] enemy, int[] type, int cell) {
		if (0 == (cellTable[cell][6] & 1)) {
			return false;
		}
		int toll = type[7];
		int kind = enemy[2];
		if (1 < toll && 1 < funds) {
			if (funds < toll) {
				toll = funds;
			}
			addMessage(StringTable.messages[10] + toll + StringTable.messages[9]);
		} else {
			addMessage(StringTable.captions[134]);
		}
		bonusValues2[kind] += type[7];
		setLastValue(4);
		playSoundOnce(30 + nextRandom(4));
		funds = clamp(funds - toll, 0, 20);
		enemy[1] = 0;
		releaseTrail(enemy[0]);
		activeEnemies--;
		isCleanupDue();
		return true;
	}
	
	/**
	 * An enemy is sighted the first time its position falls inside the bounds given by damageValue
	 * and doorState. The first sighting of each kind adds the kind to colorTable with a message,
	 * and bit 1 of [17] then enables auras.
	 */
	static void markVisible(int[] enemy) {
		if (0 == (enemy[17] & 1)) {
			if (0 <= enemy[18] && 0 <= enemy[19] && enemy[18] <= damageValue && enemy[18] <= doorState) {
				int idx;
				for (idx = 0; idx < copyIndex; idx++) {
					if (colorTable[idx] == enemy[2]) {
						break;
					}
				}
				if (copyIndex <= idx) {
					colorTable[copyIndex] = enemy[2];
					copyIndex++;
					addMessage(StringTable.captions[81 + enemy[2]] + StringTable.captions[139]);
				}
				enemy[17] |= 1;
			}
		}
	}
	
	/**
	 * For types with bit 32, every 6th age tick emits three particle variants, and the other ticks
	 * emit one when nextRandom(3) returns 2.
	 */
	static void spawnSmoke(int[] enemy, int[] type) {
		if (0 != (type[10] & 32)) {
			if (enemy[5] % 6 == 0) {
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 0);
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 1);
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 2);
			} else if (nextRandom(3) == 2) {
				spawnParticle(enemy[18], enemy[19] - type[12], enemy[12], 0);
			}
		}
	}

	/**
	 * Field 20 copies y as the ground line; updateProjectile sets it to y + 4 for shadows.
	 */
	public static void setPosition(int[] metrics, int x, int y) {
		metrics[18] = x;
		metrics[19] = y;
		metrics[20] = metrics[19];
	}
	
	/**
	 * The y value is scaled by 205/240 to fit the 205-pixel play area above the panel. Direction 3
	 * is drawn as a mirrored 1, so setDrawMode must return to 0 afterward. The frame is dir*2 plus
	 * a bit that toggles every 8 ticks for kinds 29 and 30 and every 2 ticks for the others.
	 */
	public static void drawEnemy(Graphics g, int[] unit) throws Throwable {
		int[] e = enemyStats[unit[2]];
		int dir = unit[12];
		int x = unit[18];
		int y = unit[19] * 205 / 240;
		boolean flip = false;
		if (dir == 3) {
			dir = 1;
			flip = true;
		}
		int imgOffset;
		if (unit[2] == 29 || unit[2] == 30) {
			imgOffset = dir * 2 + ((pauseTicks + unit[0] >> 3) & 1);
		} else {
			imgOffset = dir * 2 + ((pauseTicks + unit[0] >> 1) & 1);
		}
		int imgWidth = e[11];
		int imgHeight = e[12];
		// Bit 32 types bob with sin and have the overlay drawn behind them, except when facing 2,
		// where it is drawn in front.
		if (0 != (e[10] & 32)) {
			if (dir != 2) {
				drawOverlay(g, unit, healthBars[unit[0]]);
			}
			if (31 != unit[2]) {
				y += sin(256 * unit[5]) * 4 / 4096;
			}
		}
		if (0 < unit[26]) {
			unit[26]--;
		}
		if (flip) {
			setDrawMode(1);
		}
		// While the enemy is stunned, clearing the low bit freezes the walk cycle on its first
		// frame.
		if (0 < unit[34]) {
			imgOffset = imgOffset >> 1 << 1;
		}
		drawAnchoredFrame(g, 1, e[0] + imgOffset, x - (imgWidth >> 1), y - imgHeight + 8, 1);
		if (flip) {
			setDrawMode(0);
		}
		if (0 != (e[10] & 32) && dir == 2) {
			drawOverlay(g, unit, healthBars[unit[0]]);
		}
	}

	static void drawOverlay(Graphics g, int[] unit, int[] e) throws Throwable {
		// 何もしない
	}
	
	/**
	 * Kinds 29 and up get a 20 by 6 ellipse under their feet, centred on x.
	 */
	public static void drawBossHalo(Graphics g, int[] unit) {
		boolean isBoss = unit[2] >= 29;
		if (isBoss) {
			int x = unit[18];
			int y = unit[19] * 205 / 240;
			setColorRgb(g, 64, 48, 32);
			int fx = x - 10;
			int fy = y;
			if (isBoss) {
				fillArc(g, fx, fy, 20, 6, 0, 360);
			} else {
				fillArc(g, x - 5, fy + 2, 10, 3, 0, 360);
			}
		}
	}
	
	/**
	 * The bar sits 32 pixels above the feet and is pushed down to 4 near the top edge. The fill is
	 * 18*hp/max, so hp 50 of a 200 max gives 4 pixels, and it is never under 1.
	 */
	public static void drawHealthBar(Graphics g, int[] unit) {
		int x = unit[18];
		int y = unit[19] * 205 / 240;
		int ofFlg = y - 32;
		if (ofFlg < 4 && cellTable[unit[6]][1] >= 2) {
			ofFlg = 4;
		} else if (y == 235) {
			ofFlg = 205;
		}
		setColorRgb(g, 0, 0, 0);
		drawClippedRect(g, x - 10, ofFlg, 20, 4);
		setColorRgb(g, 0, 255, 0);
		int w;
		if (enemyStats[unit[2]][1] * damagePercent[animPhase] / 100 <= 0) {
			w = 1;
		} else {
			w = 18 * unit[9] / (enemyStats[unit[2]][1] * damagePercent[animPhase] / 100);
		}
		int minW = 1;
		if (w <= 0) {
			w = minW;
		}
		drawClippedRect(g, x - 10 + 1, ofFlg + 1, w, 2);
	}
	
	public static void allocTrail(int slot, int x, int y) {
		// Holds six x,y pairs at 0 to 11 and six directions at 12 to 17, all starting at the spawn
		// point.
		healthBars[slot] = new int[6 * 3];
		for (int i = 0; i < 6; i++) {
			healthBars[slot][0 + i * 2] = x;
			healthBars[slot][1 + i * 2] = y;
		}
	}
	
	public static void releaseTrail(int slot) {
		healthBars[slot] = null;
	}
	
	/**
	 * Trail length grows with age: age 20 gives 2, with a cap of 6.
	 */
	public static int getAnimFrame(int[] unit) {
		if (healthBars[unit[0]] == null) {
			return 0;
		}
		return clamp(unit[5] >> 3, 0, 6);
	}
	
	/**
	 * Only kinds 29 and up record trails. Older entries shift back one place and the current
	 * position and direction go in front, so with a length of 0 or 1 only the front entry changes.
	 */
	public static void shiftTrail(int[] unit) {
		int imax = getAnimFrame(unit);
		int[] e = healthBars[unit[0]];
		if (e == null) {
			return;
		}
		if (unit[2] >= 29) {
			for (int i = imax - 1; i > 0; i--) {
				e[0 + (i << 1)] = e[0 + (i << 1) - 2];
				e[1 + (i << 1)] = e[1 + (i << 1) - 2];
				e[12 + i] = e[12 + i - 1];
			}
			e[0] = unit[18];
			e[1] = unit[19];
			e[12] = unit[12];
			return;
		}
	}
	
	/**
	 * Takes a free row from 193 to 320, or returns -1 if there is none. Bit 1 of the stage's [5]
	 * selects homing state 5 instead of straight state 4. updateProjectile reads introPhase back
	 * from [25] as a cellData row index.
	 */
	public static int spawnProjectile(int startX, int startY, int owner, int kind, int level, int introPhase) {
		int slot = findFreeDrawSlot(193, 321);
		if (0 <= slot) {
			// 種類で違う挙動を分ける
			if ((stageDefs[kind][level][5] & 1) == 0) {
				initDrawObject(slot, 4, startX, startY);
				cellData[slot][25] = introPhase;
			} else {
				initDrawObject(slot, 5, startX, startY);
				cellData[slot][25] = introPhase;
			}
			// ターゲットの位置
			int xx = cellData[owner][18];
			int yy = cellData[owner][19];
			// Rows below 128 whose kind has bit 1 are aimed at their stop point [13],[14] and not
			// at their current position.
			if (owner < 128) {
				int fromPtnType = cellData[owner][2];
				// 奥からくる攻撃は停止目標地点から
				if ((stageDefs[fromPtnType][0][5] & 1) != 0) {
					xx = cellData[owner][13];
					yy = cellData[owner][14];
				}
			}
			int dx = xx - startX;
			int dy = yy - startY;
			int[] frommap = cellData[owner];
			// 移動量からターゲットへの到着までの時間を計算する
			int totalTime = 0;
			{
				// Estimates flight time from Manhattan distance. For example, range 100 at speed 2
				// gives 29 ticks.
				int range = abs(dx) + abs(dy);
				int bulletSpeed = stageDefs[kind][level][9];
				totalTime = range * 2432 / (4096 * bulletSpeed);
			}
			
			// ターゲットの到着予想地点を計算する
			int movedPx;
			int p = frommap[6];
			int tx = xx;
			int ty = yy;
			// For enemy rows, the code advances progress by totalTime ticks of [10] along the
			// current segment, clamps it at the segment end, and aims there.
			if (owner >= 128) {
				movedPx = frommap[7] + totalTime * frommap[10];
				// ターゲットの移動距離からターゲットの到着予想地点を計算する
				int coefCell = entityRecords[p][0];
				movedPx = movedPx * 256 / 6144;
				movedPx = movedPx >= coefCell ? coefCell : movedPx;
				tx = (cellTable[p][2] - cellTable[p][0]) * movedPx / coefCell + cellTable[p][0];
				ty = (cellTable[p][3] - cellTable[p][1]) * movedPx / coefCell + cellTable[p][1];
				
				// 予想地点までの差分を再計算する
				dx = tx - startX;
				dy = ty - startY;
			}
			cellData[slot][2] = kind;
			cellData[slot][3] = level;
			// 予想の到達時間を計算
			int bulletTotalTime = isqrt(dx * dx + dy * dy) * 4096 / 2432;
			int speedRate = stageDefs[kind][level][9];
			if (speedRate <= 0) {
				speedRate = 1;
			}
			int hutouTime = bulletTotalTime / speedRate;
			if (hutouTime <= 0) {
				hutouTime = 1;
			}
			// Fields 6 and 7 hold the start, 8 and 9 the goal, 10 the target row and 11 the
			// duration, and 12 and 13 are seeded as the previous position.
			cellData[slot][6] = startX;
			cellData[slot][7] = startY;
			cellData[slot][8] = tx;
			cellData[slot][9] = ty;
			cellData[slot][10] = owner;
			cellData[slot][11] = hutouTime;
			cellData[slot][12] = startX;
			cellData[slot][13] = startY;
		} else {
			slot = -1;
		}
		return slot;
	}
	
	/**
	 * Each stage value is raised by bonusStats[2] percent, so 40 with 25 gives 50. A positive
	 * splash base also hits the area around the target. damageEnemy then receives attackPower as
	 * hit, bleed as splash, pierce as bleed and 0 as pierce.
	 */
	public static void drawTower(int kind, int level, int target, int battleX, int battleY, int level2) {
		int attackPower = stageDefs[kind][level][1];
		int bleed = stageDefs[kind][level][2];
		int pierce = stageDefs[kind][level][3];
		attackPower += attackPower * bonusStats[2] / 100;
		bleed += bleed * bonusStats[2] / 100;
		pierce += pierce * bonusStats[2] / 100;
		int splashRadius = stageDefs[kind][level][12];
		int splashBase = stageDefs[kind][level][10] * 2432 / 4096;
		if (0 < splashBase) {
			applyTargetsAround(target, battleX, battleY, splashBase, attackPower, bleed, pierce, splashRadius, level2);
		}
		damageEnemy(target, battleX, battleY, attackPower, bleed, pierce, 0, splashRadius, level2);
	}
	
	public static void updateProjectile(int[] metrics, int level) {
		// Field 4 counts elapsed ticks toward the duration in [11].
		metrics[4]++;
		int dur = metrics[4];
		int dest = metrics[11];
		int target = metrics[10];
		int sx = metrics[6];
		int sy = metrics[7];
		int ptnType = metrics[2];
		// Homing shots move their goal halfway to the target each tick, and they die once the row
		// named by [25] has a nonzero [34] or [16] is negative.
		int ptnLevel = metrics[3];    int type = stageDefs[ptnType][0][8];    if (0 <= target && metrics[1] == 5) {
			int arrayId = metrics[25];
			if (0 <= metrics[16] && cellData[arrayId][34] == 0) {
				int xx = cellData[target][18];
				int yy = cellData[target][19];
				// 奥から来る戦闘は停止目標地点から
				if (target < 128) {
					int fromPtnType = cellData[target][2];
					if ((stageDefs[fromPtnType][0][5] & 1) != 0) {
						xx = cellData[target][13];
						yy = cellData[target][14];
					}
				}
				metrics[8] = metrics[8] + xx >> 1;
				metrics[9] = metrics[9] + yy >> 1;
			} else {
				metrics[1] = 0;
			}
		} else {
			// 影の地面の位置
			metrics[20] = metrics[19] + 4;
		}
		int gxx = metrics[8];
		int gyy = metrics[9];
		// 今の位置を控える
		metrics[12] = metrics[18];
		metrics[13] = metrics[19];
		if (metrics[1] == 4) {
			metrics[18] = (gxx - sx) * dur / dest + sx;
			metrics[19] = (gyy - sy) * dur / dest + sy;
		} else {
			metrics[18] = (gxx - sx) * dur / dest + sx;
			metrics[19] = (gyy - sy) * dur / dest + sy;
		}
		// Arcing shots are lifted by dur*(dest-dur), which peaks at the midpoint; dest 10 and dur
		// 5 give 25 pixels.
		if (type == 4 && 5 <= dest) {
			// 放物線を描く
			metrics[19] = metrics[19] - dur * (dest - dur);
		}
		// On arrival, state 4 either stuns the target for the stage's [3] ticks (type 7) or deals
		// damage, then spawns effect [11] and frees the row. State 5 instead clamps at the end and
		// sets [14].
		if (dest <= dur) {
			if (metrics[1] == 4) {
				if (type == 7) {
					cellData[target][34] = stageDefs[ptnType][ptnLevel][3];
					cellData[target][26] = 2;
				} else {
					drawTower(ptnType, ptnLevel, target, metrics[18], metrics[19], level);
				}
				allocSlot(metrics[18], metrics[19], stageDefs[ptnType][ptnLevel][11], level);
				metrics[1] = 0;
			} else {
				metrics[4] = dest;
				metrics[14] = 1;
			}
			return;
		}
	}
	
	public static void drawSprite(Graphics g, int[] drawObject) throws Throwable {
		int ptnType = drawObject[2];
		int x = drawObject[18];
		int y = drawObject[19] * 205 / 240;
		
		int type = stageDefs[ptnType][0][8];
		// Types 1 and 6 use cursor set 2 and types 2 and 7 use set 0, cycling frames 0 to 2. Type
		// 4 is drawn as an arrow from the midpoint of the current and previous positions, and
		// other types draw nothing.
		switch (type) {
		case 1:
		case 6:
			drawCursorAt(g, 2, frameCounter % 3, x - 8, y - 8);
			break;
		case 2:
		case 7:
			drawCursorAt(g, 0, frameCounter % 3, x - 8, y - 8);
			break;
		case 4:
			{
				int dx = drawObject[12];
				int dy = drawObject[13] * 205 / 240;
				drawDirArrow(g, x + dx >> 1, y + dy >> 1, x - dx, y - dy);
			}
			break;
		}
	}

	public static void resetMessages() {
		index = 0;
		charIndex = 0;
	}
	
	/**
	 * Nothing moves while columnCount is 0. A running fade counts to 5 and then drops the head
	 * line. Otherwise a continuation head line starts fading at once, and a negative head line
	 * waits unless autoScroll is on and more than two lines are queued. Each other head line shows
	 * for 10 ticks when more than two lines wait, or for 100 ticks when only one or two do.
	 */
	public static void updateMessageQueue() {
		if (columnCount == 0)
			return;
		int next;
		if (0 < messageFade) {
			messageFade++;
			if (5 <= messageFade) {
				for (next = 1; next < index; next++) {
					cardTitles[next - 1] = cardTitles[next];
					cardValues[next - 1] = cardValues[next];
				}
				messageFade = 0;
				if (0 < index)
					index--;
			}
		} else {
			if (cardValues[0] > 0) {
				messageFade = 1;
				charIndex = 0;
			} else {
				if (0 > cardValues[0]) {
					if (!autoScroll || index <= 2)
						return;
				}
				if (2 < index) {
					charIndex++;
					if (10 <= charIndex) {
						messageFade = 1;
						charIndex = 0;
					}
				} else {
					if (0 < index) {
						charIndex++;
						if (100 <= charIndex) {
							charIndex = 0;
							messageFade = 1;
						}
					} else
						charIndex = 0;
				}
			}
		}
	}
	
	/**
	 * Fills the 35-pixel band below the 205-pixel play area and frames it with images 0 and 1.
	 */
	public static void drawTopPanel(Graphics g) throws Throwable {
		int x1, y1, x2, y2;
		setColorRgb(g, 0x07, 0x1d, 0x23);
		drawClippedRect(g, 0, 205, 240, 35);

		x1 = 48;
		y1 = 240;
		y2 = 240;
		x2 = getImageWidth(0, 0);
		getImageHeight(0, 0);
		drawAnchoredFrame(g, 0, 0, x1, y2, 9);
		drawAnchoredFrame(g, 0, 1, y1, y2, 10);
		setColorRgb(g, 0x19, 0x45, 0x74);
		drawClippedRect(g, 1, 207, x1 - 1, 31);
		setColorRgb(g, 0x17, 0x2c, 0x42);
		drawClippedRect(g, x1 + x2, 207, 240 - x1 + x2 * 2, 31);
	}
	
	public static void drawTicker(Graphics g) throws Throwable {
		int toolbox_tickerDrawPos, toolbox_tickerDrawPos2;
		{
			// Chooses the frames from achievements[3], so they cycle through 47 to 56 and 39 to
			// 46.
			toolbox_tickerDrawPos = 47 + achievements[3] % 10;
			toolbox_tickerDrawPos2 = 39 + achievements[3] % 8;
			drawAnchoredFrame(g, 0, toolbox_tickerDrawPos, 2, 210, 1);
			drawAnchoredFrame(g, 0, toolbox_tickerDrawPos2, 2, 224, 1);
		}
	}

	public static void drawMessages(Graphics g) throws Throwable {
		int x, y, i, toolbox_showline;
		int shift = 3;
		setColorRgb(g, 255, 255, 255);
		{
			x = 26;
			y = 18;
			toolbox_showline = 5;
			drawNumber(g, x, y, 209, alertTimer, toolbox_showline);
			drawNumber(g, x, y, 225, funds, toolbox_showline);
		}
		// At most two queued lines are shown. Subtracting messageFade fifths of a line slides them
		// up one line over the five fade steps of updateMessageQueue.
		toolbox_showline = index;
		if (2 < toolbox_showline) {
			toolbox_showline = 2;
		}
		//枠
		drawLine(g, 0, 206, 240, 31);
		{
			// フェードアウトに合わせて行をずらす
			for (i = 0; i < toolbox_showline; i++) {
				drawTextPlain(g, cardTitles[i], 60, 206 + shift + FontHolder.lineHeight * i - messageFade * FontHolder.lineHeight / 5, 1);
			}
		}
		drawFullScreen(g);
	}
	
	public static boolean addMessage(String text) {
		// Passing 0 turns autoScroll on and numbers the lines from 0, so no line waits.
		return wrapMessage(text, 0);
	}
	
	public static boolean wrapMessage(String text, int toolbox_linesNeeded) {
		if (text == null) {
			return false;
		}
		int toolbox_textLength = text.length();
		int toolbox_line = 0;
		int toolbox_start = 0;
		int toolbox_end = toolbox_textLength;
		int toolbox_end2;
		boolean toolbox_isEof;
		if (0 <= toolbox_linesNeeded) {
			autoScroll = true;
		}
		while (true) {
			toolbox_isEof = false;
			toolbox_end2 = text.indexOf('\n', toolbox_start);
			if (toolbox_end2 < 0) {
				toolbox_end2 = toolbox_end;
			} else {
				toolbox_isEof = true;
			}
			// 表示幅に収まるまで詰める
			while (FontHolder.font.stringWidth(text.substring(toolbox_start, toolbox_end2)) * 1 / 1 + 2 >= 182) {
				toolbox_end2--;
				toolbox_isEof = false;
			}
			// A full queue drops its oldest title to make room.
			if (16 <= index) {
				for (int i = 1; i < index; i++) {
					cardTitles[i - 1] = cardTitles[i];
				}
				index--;
			}
			// 最初の1行だけマイナスを入れる
			if (toolbox_linesNeeded < 0) {
				if (toolbox_line == 0) {
					cardValues[index] = toolbox_linesNeeded;
				} else {
					cardValues[index] = toolbox_line;
				}
			} else {
				cardValues[index] = toolbox_line;
			}
			cardTitles[index] = text.substring(toolbox_start, toolbox_end2);
			index++;
			// '\n'を飛ばす
			if (!toolbox_isEof) {
				toolbox_start = toolbox_end2;
			} else {
				toolbox_start = toolbox_end2 + 1;
			}
			if (toolbox_end <= toolbox_start) {
				break;
			}
			toolbox_line++;
		}
		charIndex = 5;
		return true;
	}

}
