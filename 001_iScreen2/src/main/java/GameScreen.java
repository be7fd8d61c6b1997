/*
 * Holds the game's shared data as static fields: working state such as dialog, camera, score and
 * loading counters, plus fixed tables for resource paths, experience, stages, enemies, routes and
 * palettes. Every field is static, so one copy is shared by all code in the program that reads or
 * writes it through the class. Many arrays are parallel, meaning they share an outer length and
 * are addressed by the same index. Inner arrays left unsized start as null and must be assigned
 * before they are read.
 */
import iScreen2.BaseScreen;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable, StringTable and FontHolder, and inherits BaseScreen. Its constants can
 * therefore use FontHolder members such as UNIT and LINE_HEIGHT without qualification, although
 * the declarations here spell them out.
 */
public class GameScreen extends BaseScreen implements Runnable, StringTable, FontHolder {

	/**
	 * Thirteen resource paths, at indexes 0 to 12. Each path is absolute, with a leading slash, so
	 * it is resolved from the resource root rather than relative to a package.
	 */
	static final String[] BIN_FILES = { "/text.bin", "/spf.bin", "/image_back.bin", "/image_common.bin",
			"/image_effect.bin", "/image_game.bin", "/image_map1A.bin", "/image_map1B.bin", "/image_map2A.bin",
			"/image_map2B.bin", "/image_monster.bin", "/image_player.bin", "/texture.bin" };

	/**
	 * Ninety values at indexes 0 to 89, strictly increasing from 0. Early gaps are about 17 or 18,
	 * while the last gap, from 28636 to 57289, nearly doubles the value. Any search over the table
	 * can rely on this ordering.
	 */
	static final int[] expThresholds = { 0, 17, 34, 52, 69, 87, 105, 122, 140, 158, 176, 194, 212, 230, 249, 267, 286,
			305, 324, 344, 363, 383, 404, 424, 445, 466, 487, 509, 531, 554, 577, 600, 624, 649, 674, 700, 726, 753,
			781, 809, 839, 869, 900, 932, 965, 999, 1035, 1072, 1110, 1150, 1191, 1234, 1279, 1327, 1376, 1428, 1482,
			1539, 1600, 1664, 1732, 1804, 1880, 1962, 2050, 2144, 2246, 2355, 2475, 2605, 2747, 2904, 3077, 3270, 3487,
			3732, 4010, 4331, 4704, 5144, 5671, 6313, 7115, 8144, 9514, 11430, 14300, 19081, 28636, 57289 };

	public static int delay = 0;
	public static int[] buttonHistory = new int[13];
	/**
	 * Its five slots are fixed; nothing in the declaration ties them to the eight-entry queue
	 * below.
	 */
	static int[] dialogState = new int[5];
	static String dialogText;
	/**
	 * Parallel to dialogQueue, with a capacity of eight. dialogCount must stay at 8 or below, or
	 * an index taken from it overruns both arrays.
	 */
	static int[][] dialogData = new int[8][5];
	static String[] dialogQueue = new String[8];
	static int dialogCount = 0;
	/**
	 * Parallel to channelLoop, with four channels each.
	 */
	public static int[] channelValue = new int[4];
	public static boolean[] channelLoop = new boolean[4];
	static boolean paused2;
	/**
	 * Four evenly spaced levels from 0 to 100. Index 3 is the full value and index 0 is zero.
	 */
	public static final int[] volumeSteps = { 0, 33, 66, 100 };
	static int introTimer = 0;
	static boolean dirty;
	public static int[] fadeState = new int[5];
	public static int[] lastKeys = new int[2];
	public static boolean paletteLoaded = false;
	public static byte[] buffer;
	/**
	 * spriteSheets, frameData, frameCounts and imageFlags all have seven outer slots. The inner
	 * arrays of the three jagged ones stay null until they are filled.
	 */
	static Image[][] spriteSheets = new Image[7][];
	static short[][][] frameData = new short[7][][];
	static int[] frameCounts = new int[7];
	static boolean[][] imageFlags = new boolean[7][];
	/**
	 * Holds one entry per byte value. The long type keeps unsigned 32-bit results positive, where
	 * an int would show them as negative.
	 */
	static long[] crcTable = new long[256];
	/**
	 * 768 bytes is exactly 256 entries of three bytes each.
	 */
	static byte[] paletteBytes = new byte[768];
	static String statusText;
	static int dataLength;
	static ByteArrayOutputStream saveBuffer;
	static int cursorPos2 = 0;
	public static int[] statValues = new int[6];
	static Image[] images;
	static int[] counters = new int[6];
	static int loadCount;
	static int loadTotal;
	static int loadDone;
	static int cellCount;
	public static String[] labels = new String[2];
	public static boolean gameOver2;
	/**
	 * Eight unit steps, starting at (1, 0) and moving through each diagonal in turn. Index i plus
	 * 4, taken mod 8, always gives the opposite step; for example, index 1 is (1, 1) and index 5
	 * is (-1, -1).
	 */
	static final int[][] dirVectors = { { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { -1, -1 }, { 0, -1 },
			{ 1, -1 } };
	static int[][] cellTable;
	static int[] colorIndex = new int[256];
	static int[] candidateIds = new int[256];
	static int[][] entityRecords = new int[256][3];
	/**
	 * tileMap and tileFlags share a 40 by 40 shape, so one (row, column) pair addresses both.
	 */
	static int[][] tileMap = new int[40][40];
	static int[][] tileFlags = new int[40][40];
	static boolean canPlace;
	static int cameraX2;
	static int cameraY2;
	static int cursorX;
	/**
	 * sixUnit and sixUnit2 hold the same value, 6 * UNIT.
	 */
	static final int sixUnit = 6 * FontHolder.UNIT;
	static final int sevenUnit = 7 * FontHolder.UNIT;
	public static final int[][] buttonRects = { { 155, 0 }, { 177, 0 }, { 167, 0 }, { 189, 0 } };
	static int bonusPending;
	static int coins;
	static Image backgroundImage;
	static Graphics screenGraphics;
	static int state;
	static int damageValue;
	static int doorState;
	static int dialogIndex2;
	static int attackPower;
	static int coinCount;
	static int comboCount;
	static int frameCounter;
	static int pauseTicks;
	static int cursorX3;
	static int animPhase;
	static int screenState;
	static int bombCount;
	static int alertTimer;
	static int stageIndex;
	static int[] bonusValues2;
	static int[] bonusTable;
	static int battleState;
	static int deathCount;
	static int adTimer;
	static int funds;
	static int chapterIndex;
	static int dropTypes;
	static int dropCounts;
	static int buyIndex;
	static int[] cursorHistory = new int[4];
	static int activeEnemies;
	static int bombCharges;
	static int breakCount;
	static int copyIndex;
	static int[] colorTable = new int[256];
	static int[] brightTable = new int[256];
	static boolean autoScroll;
	static boolean gameOver;
	static boolean busyFlag;
	static boolean canContinue;
	static boolean paused;
	static int animTick;
	static boolean flagFading;
	static final int[] bonusValues = { 100, 200, 1, 1000, 30 };
	public static final int[][] buttonRects2 = { { 103, 17 }, { 157, 17 }, { 121, 17 }, { 139, 17 } };
	public static int currentLevel = 0;
	public static int difficulty = 1;
	public static int bestScore;
	public static int panelOffset;
	/**
	 * Rows differ in length: the last row has six frame indexes and the others have four. Code
	 * walking a row must use that row's own length. The last row also reuses 2 and 3 from row 1.
	 */
	public static final int[][] animFrames = { { 10, 11, 12, 13 }, { 2, 3, 4, 5 }, { 14, 15, 16, 17 }, { 6, 7, 8, 9 },
			{ 2, 3, 18, 19, 20, 21 } };
	/**
	 * Rows 1 and 3 are identical. Every value is below 2^24, so the top byte of each int is zero.
	 */
	public static final int[][] paletteColors = { { 7226160, 11698720, 10902341, 4925465, 2626314, 9977142 },
			{ 1717070, 4364704, 3634057, 1908513, 200206, 3301759 },
			{ 13474399, 16777149, 16769681, 8084529, 4008715, 14668438 },
			{ 1717070, 4364704, 3634057, 1908513, 200206, 3301759 } };
	public static final int[][] panelColors = { { 5780252, 2565411, 9520183, 8866356, 5713190 },
			{ 1651792, 1908513, 3634314, 3302016, 1651792 } };
	/**
	 * cellData, drawOrder and healthBars all have 0x141 (321) rows. The inner arrays of healthBars
	 * are not allocated here.
	 */
	public static int[][] cellData = new int[0x141][36];
	public static int[][] drawOrder = new int[0x141][3];
	/**
	 * keyFlags, keyData and bitFlags are parallel, with 14 entries each.
	 */
	public static boolean[] keyFlags = new boolean[14];
	public static int[][] keyData = new int[14][3];
	/**
	 * Each entry is a distinct single power of two: bits 13, 14, 12 and 15 come first, then bits 0
	 * through 9. Because no two entries share a bit, an OR of any subset can be split back into
	 * its members.
	 */
	public static final int[] bitFlags = { 8192, 16384, 4096, 32768, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
	public static int camX;
	public static int camY;
	public static int cameraX;
	public static int cameraY;
	public static int score;
	public static int displayScore;
	public static int viewX;
	public static int viewY;
	static final int sixUnit2 = 6 * FontHolder.UNIT;
	static int activeIndex;
	/**
	 * Sixteen x, y pairs.
	 */
	public static int[][] points = new int[16][2];
	static final int[] buttonOrder = { 2, 0, 3 };
	static int[][] healthBars = new int[0x141][];
	public static int columnCount;
	public static int charIndex;
	public static int index = 0;
	public static int messageFade = 0;
	/**
	 * cardTitles and cardValues are parallel, with 16 entries each.
	 */
	public static String[] cardTitles = new String[16];
	public static int[] cardValues = new int[16];
	static int bombTimer;
	static int blinkTimer;
	static int barWidth2;
	static int avatarId;
	static int bgmId;
	static int ambientId;
	static int animPhase2;
	static boolean barFull;
	static int animStep;
	static int abilityIndex;
	/**
	 * Two rows of 11 values each.
	 */
	public static int[][] itemPrices = { { 202, 5, 0, 100, 0, 100, 0, 0, 0, 40, 48 }, { 190, 5, 50, 0, 0, 0, 50, 0, 0, 40, 48 } };
	public static String[] hintTexts = new String[2];
	public static boolean hasteActive;
	public static int[] bonusStats = new int[8];
	public static final int[] menuIcons = { 2, 0 };
	public static int saveSlot;
	public static int[][] enemyList = new int[200][3];
	/**
	 * Each of the 129 rows has 32 columns, which matches the length of rayBuffer.
	 */
	public static int[][] mapGrid = new int[129][32];
	public static int[] rayBuffer = new int[32];
	/**
	 * menuDisabled, charMapIds and buttonLabels all have six entries.
	 */
	static int[] menuDisabled = new int[6];
	static int gameIdle;
	static int menuSize;
	static final int[] charMapIds = { 126, 141, 123, 122, 124, 125 };
	public static String[] buttonLabels = new String[6];
	/**
	 * Rows 2 and 3 repeat rows 0 and 1. In each row the third value equals the multiplier of
	 * LINE_HEIGHT in the second value, 1 or 2.
	 */
	static final int[][] menuItems = { { 210, FontHolder.LINE_HEIGHT, 1 }, { 210, FontHolder.LINE_HEIGHT * 2, 2 },
			{ 210, FontHolder.LINE_HEIGHT, 1 }, { 210, FontHolder.LINE_HEIGHT * 2, 2 } };
	public static String[] entryNames = new String[4];
	static final int[] buttonImageIds = { 27, 29, 30, 28 };
	/**
	 * Six consecutive ids, 21 through 26.
	 */
	static final int[] cornerIds = { 21, 22, 23, 24, 25, 26 };
	/**
	 * Row 0 is all zeros. Rows 1 to 3 hold consecutive triples running from 13 through 21.
	 */
	public static final int[][] cellOffsets = { { 0, 0, 0 }, { 13, 14, 15 }, { 16, 17, 18 }, { 19, 20, 21 } };
	/**
	 * Has the same 4 by 3 shape as cellOffsets, and row 0 is likewise zero.
	 */
	public static final int[][] cellColors = { { 0, 0, 0 }, { 42879, 1093516, 2340247 }, { 4802889, 5526612, 6250335 },
			{ 14640640, 15236117, 15830575 } };
	/**
	 * Index 0 holds -1, and indexes 1 to 3 map to 10, 11 and 12.
	 */
	public static final int[] actionIcons = { -1, 10, 11, 12 };
	public static int[] cooldowns = new int[8];
	public static int boardFlags;
	static final int[][] cardLayout = { { 230, 6, 0 }, { 235, 4, 0 }, { 210, 4, 0 }, { 210, 3, 6 }, { 220, 2, 4 } };
	/**
	 * Six rows of 11 values each.
	 */
	public static final int[][] monsterTemplates = { { 6, 5, 0, 5, 32, 32, 0, 0, 1, 128, 255 }, { 4, 8, 0, 4, 32, 32, 0, 0, 1, 128, 255 },
			{ 6, 5, 0, 5, 32, 32, 0, -10, 1, 128, 255 }, { 9, 7, 0, 7, 34, 34, 0, 0, 1, 128, 255 },
			{ 7, 12, 0, 6, 30, 30, 0, 0, 0, 255, 255 }, { 5, 10, 0, 5, 32, 32, 0, 0, 1, 128, 255 } };
	public static final int[] gridOffsets = { 0, 1, 0, 2, 3, 4, 0, 1, 3 };
	/**
	 * Ten rows of five values each.
	 */
	public static final int[][] portalList = { { 0, 223, 0, 0, 0 }, { 127, 0, 0, 0, 0 }, { 0, 189, 0, 0, 0 },
			{ 0, 129, 0, 0, 0 }, { 127, 65, 1, 2, 2 }, { 0, 0, 0, 0, 0 }, { 160, 222, 0, 0, 0 }, { 205, 222, 0, 0, 0 },
			{ 160, 237, 0, 0, 0 }, { 205, 237, 0, 0, 0 } };
	static int[][] gridFlags = new int[18][6];
	/**
	 * Each row moves 4 in a single axis. The last two values are 1, 0 for vertical moves and 0, 1
	 * for horizontal ones. Row i and row i plus 2 are opposite; for example, row 0 is (0, -4) and
	 * row 2 is (0, 4).
	 */
	static final int[][] moveSteps = { { 0, -4, 1, 0 }, { -4, 0, 0, 1 }, { 0, 4, 1, 0 }, { 4, 0, 0, 1 } };
	public static int moveX;
	public static int introStep;
	public static int pathIndex;
	public static int[][] cardSlots = new int[4][13];
	/**
	 * Fifty records of nine ints each.
	 */
	public static int[][] events = new int[50][9];
	/**
	 * Four rows of five values; only row 0 starts with -1.
	 */
	public static int[][] effectTable = { { -1, 0, 0, 0, 0 }, { 2, 3, 3, 15, 15 }, { 4, 8, 4, 32, 32 },
			{ 8, 8, 4, 32, 60 } };
	public static boolean effectsActive;
	public static int enemyCount;
	public static final int[] dirIds = { 0, 7, 1, 5 };
	/**
	 * Six groups of 14-value rows. The first four groups have seven rows and the last two have
	 * four. Column 7 is 1 on every row except the final row of each group, where it is 0. Code
	 * that indexes by group and row must use each group's own length.
	 */
	public static int[][][] stageDefs = {
			{ { 8, 9, 0, 0, 70, 1, 12, 1, 3, 5, 0, 0, 0, 1 }, { 15, 25, 0, 0, 72, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
					{ 25, 45, 0, 0, 74, 1, 12, 1, 3, 5, 0, 0, 0, 1 }, { 50, 90, 0, 0, 76, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
					{ 100, 150, 0, 0, 78, 1, 12, 1, 3, 5, 0, 0, 0, 1 }, { 150, 300, 0, 0, 80, 1, 12, 1, 3, 5, 0, 0, 0, 1 },
					{ 200, 570, 0, 0, 82, 1, 12, 0, 3, 5, 0, 0, 0, 1 } },
			{ { 8, 0, 6, 0, 100, 0, 24, 1, 1, 12, 30, 2, 0, 3 }, { 15, 0, 15, 0, 110, 0, 24, 1, 1, 12, 32, 2, 0, 3 },
					{ 30, 0, 30, 0, 125, 0, 24, 1, 1, 12, 34, 2, 0, 3 }, { 50, 0, 50, 0, 135, 0, 24, 1, 1, 12, 36, 2, 0, 3 },
					{ 100, 0, 90, 0, 150, 0, 24, 1, 1, 12, 38, 2, 0, 3 }, { 150, 0, 145, 0, 160, 0, 24, 1, 1, 12, 40, 2, 0, 3 },
					{ 200, 0, 200, 0, 170, 0, 24, 0, 1, 12, 42, 2, 0, 3 } },
			{ { 8, 5, 0, 0, 90, 0, 14, 1, 4, 12, 0, 0, 0, 3 }, { 15, 15, 0, 0, 100, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
					{ 25, 30, 0, 0, 110, 0, 14, 1, 4, 12, 0, 0, 0, 3 }, { 50, 70, 0, 0, 120, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
					{ 100, 100, 0, 0, 130, 0, 14, 1, 4, 12, 0, 0, 0, 3 }, { 150, 160, 0, 0, 140, 0, 14, 1, 4, 12, 0, 0, 0, 3 },
					{ 200, 300, 0, 0, 150, 0, 14, 0, 4, 12, 0, 0, 0, 3 } },
			{ { 8, 7, 0, 0, 80, 3, 17, 1, 3, 6, 22, 0, 0, 1 }, { 15, 19, 0, 0, 81, 3, 17, 1, 3, 6, 24, 0, 0, 1 },
					{ 25, 35, 0, 0, 82, 3, 17, 1, 3, 6, 26, 0, 0, 1 }, { 50, 75, 0, 0, 83, 3, 17, 1, 3, 6, 28, 0, 0, 1 },
					{ 100, 120, 0, 0, 84, 3, 17, 1, 3, 6, 30, 0, 0, 1 }, { 150, 230, 0, 0, 85, 3, 17, 1, 3, 6, 32, 0, 0, 1 },
					{ 200, 430, 0, 0, 86, 3, 17, 0, 3, 6, 34, 0, 0, 1 } },
			{ { 50, 0, 25, 12, 90, 0, 24, 1, 2, 10, 14, 1, 0, 3 }, { 30, 0, 30, 18, 90, 0, 22, 1, 2, 10, 16, 1, 0, 3 },
					{ 50, 0, 35, 24, 90, 0, 20, 1, 2, 10, 18, 1, 0, 3 }, { 70, 0, 40, 30, 90, 0, 18, 0, 2, 10, 20, 1, 0, 3 } },
			{ { 50, 0, 0, 0, 60, 1, 12, 1, 0, 8, 0, 0, 0, 3 }, { 30, 0, 0, 0, 70, 1, 12, 1, 0, 8, 0, 0, 0, 3 },
					{ 30, 0, 0, 0, 80, 1, 12, 1, 0, 9, 0, 0, 0, 3 }, { 30, 0, 0, 0, 90, 1, 11, 0, 0, 9, 0, 0, 0, 3 } } };
	/**
	 * All four entries are 200.
	 */
	public static final int[] pierceLimits = { 200, 200, 200, 200 };
	/**
	 * Entry i equals 12 + 9 * i; for example, index 3 gives 12 + 27 = 39.
	 */
	public static final int[] portraitOffsets = { 12, 21, 30, 39, 48, 57 };
	/**
	 * Entry i equals 2 * i.
	 */
	static final int[] offsetTable = { 0, 2, 4, 6, 8, 10 };
	/**
	 * Falls from 100 down to 45. In integer arithmetic, 80 * 55 / 100 gives 44 for index 2.
	 */
	public static final int[] damagePercent = { 100, 75, 55, 45 };
	/**
	 * Each row begins with two points, x1, y1 and x2, y2, that share either x or y. Every row
	 * starts where the previous row ends, and the last column is 1 only on the final row. The
	 * first point has y = -36, which is outside the positive range.
	 */
	public static int[][] mainRoute = { { 24, -36, 24, 72, 1, 1, 0 }, { 24, 72, 72, 72, 1, 1, 0 },
			{ 72, 72, 72, 120, 1, 1, 0 }, { 72, 120, 24, 120, 1, 1, 0 }, { 24, 120, 24, 214, 1, 1, 0 },
			{ 24, 214, 216, 214, 1, 1, 0 }, { 216, 214, 216, 120, 1, 1, 0 }, { 216, 120, 168, 120, 1, 1, 0 },
			{ 168, 120, 168, 168, 1, 1, 0 }, { 168, 168, 120, 168, 1, 1, 0 }, { 120, 168, 120, 24, 1, 1, 0 },
			{ 120, 24, 168, 24, 1, 1, 0 }, { 168, 24, 168, 72, 1, 1, 0 }, { 168, 72, 276, 72, 1, 1, 0 },
			{ 276, 72, 276, 108, 1, 1, 1 } };
	/**
	 * Unlike mainRoute, consecutive rows do not always join end to start, and some rows carry 2 in
	 * column 5. Only the final row has 1 in the last column.
	 */
	public static int[][] altPathRoute = { { 24, -36, 24, 72, 1, 1, 0 }, { 24, 72, 72, 72, 1, 1, 0 },
			{ 72, 72, 72, 120, 1, 2, 0 }, { 72, 120, 24, 120, 1, 1, 0 }, { 24, 120, 24, 214, 1, 1, 0 },
			{ 24, 214, 216, 214, 1, 1, 0 }, { 216, 214, 216, 120, 1, 1, 0 }, { 168, 120, 168, 168, 1, 1, 0 },
			{ 168, 168, 120, 168, 1, 1, 0 }, { 72, 120, 120, 120, 1, 1, 0 }, { 216, 120, 168, 120, 1, 2, 0 },
			{ 120, 168, 120, 24, 1, 1, 0 }, { 120, 120, 120, 24, 1, 1, 0 }, { 120, 24, 168, 24, 1, 1, 0 },
			{ 120, 24, 168, 24, 1, 1, 0 }, { 168, 24, 168, 72, 1, 1, 0 }, { 168, 120, 168, 96, 1, 1, 0 },
			{ 168, 96, 168, 72, 1, 1, 0 }, { 168, 72, 276, 72, 1, 1, 0 }, { 276, 72, 276, 108, 1, 1, 1 } };
	/**
	 * Two rows start at x = -36, at y = 84 and y = 132, so the points describe two separate
	 * starting chains. Only the last row ends with 1.
	 */
	public static int[][] routeA = { { -36, 84, 24, 84, 1, 1, 0 }, { 24, 84, 24, 24, 1, 1, 0 }, { 24, 24, 117, 24, 1, 1, 0 },
			{ 117, 24, 117, 111, 1, 1, 0 }, { -36, 132, 29, 132, 1, 1, 0 }, { 117, 111, 72, 111, 1, 1, 0 },
			{ 29, 132, 29, 211, 1, 1, 0 }, { 72, 111, 72, 168, 1, 1, 0 }, { 29, 211, 216, 211, 1, 1, 0 },
			{ 72, 168, 168, 168, 1, 1, 0 }, { 216, 211, 216, 108, 1, 1, 0 }, { 216, 108, 168, 108, 1, 1, 0 },
			{ 168, 168, 168, 48, 1, 1, 0 }, { 168, 108, 168, 48, 1, 1, 0 }, { 168, 48, 276, 48, 1, 1, 0 },
			{ 276, 48, 276, 0, 1, 1, 1 } };
	/**
	 * The last column is 1 on the final two rows, one ending at (276, 0) and the other at (276,
	 * 144).
	 */
	public static int[][] routeB = { { -36, 84, 24, 84, 1, 1, 0 }, { 24, 84, 24, 24, 1, 1, 0 }, { 24, 24, 117, 24, 1, 1, 0 },
			{ 117, 24, 117, 108, 1, 2, 0 }, { -36, 132, 29, 132, 1, 1, 0 }, { 117, 108, 72, 108, 1, 1, 0 },
			{ 29, 132, 29, 211, 1, 1, 0 }, { 72, 168, 72, 211, 1, 1, 0 }, { 72, 108, 72, 168, 1, 2, 0 },
			{ 72, 211, 216, 211, 1, 1, 0 }, { 29, 211, 216, 211, 1, 1, 0 }, { 72, 168, 168, 168, 1, 1, 0 },
			{ 216, 108, 168, 108, 1, 1, 0 }, { 117, 108, 168, 108, 1, 1, 0 }, { 216, 211, 216, 108, 1, 2, 0 },
			{ 168, 168, 168, 48, 1, 1, 0 }, { 168, 108, 168, 48, 1, 1, 0 }, { 168, 48, 276, 48, 1, 1, 0 },
			{ 216, 108, 276, 108, 1, 1, 0 }, { 276, 48, 276, 0, 1, 1, 1 }, { 276, 108, 276, 144, 1, 1, 1 } };
	/**
	 * In every row except the last, the first value equals the row index, and the second is 20, 4
	 * (rows 9 and 19) or 30 (rows 24 to 28). The last row instead holds three pairs, for ids 29,
	 * 30 and 31.
	 */
	public static final int[][] frameDurations = { { 0, 20 }, { 1, 20 }, { 2, 20 }, { 3, 20 }, { 4, 20 }, { 5, 20 }, { 6, 20 }, { 7, 20 },
			{ 8, 20 }, { 9, 4 }, { 10, 20 }, { 11, 20 }, { 12, 20 }, { 13, 20 }, { 14, 20 }, { 15, 20 }, { 16, 20 },
			{ 17, 20 }, { 18, 20 }, { 19, 4 }, { 20, 20 }, { 21, 20 }, { 22, 20 }, { 23, 20 }, { 24, 30 }, { 25, 30 },
			{ 26, 30 }, { 27, 30 }, { 28, 30 }, { 29, 1, 30, 1, 31, 1 } };
	/**
	 * Thirty rows of 13 values each. Column 9 is -1 in every row.
	 */
	public static int[][] enemyStats = { { 28, 10, 40, 0, 0, 0, 1, 1, 15, -1, 1, 32, 40 }, { 4, 35, 40, 0, 0, 0, 1, 1, 15, -1, 1, 32, 40 },
			{ 16, 75, 40, 0, 0, 0, 1, 1, 15, -1, 1, 32, 40 }, { 94, 90, 40, 0, 35, 0, 1, 1, 15, -1, 1, 32, 40 },
			{ 130, 50, 100, 0, 0, 0, 1, 1, 10, -1, 1, 32, 40 }, { 22, 97, 40, 0, 0, 0, 2, 1, 15, -1, 1, 32, 40 },
			{ 58, 149, 40, 0, 0, 0, 2, 1, 15, -1, 1, 32, 40 }, { 46, 170, 40, 0, 0, 35, 2, 1, 15, -1, 1, 32, 40 },
			{ 88, 154, 40, 0, 0, 0, 2, 1, 15, -1, 2, 32, 40 }, { 166, 1500, 40, 0, 0, 0, 35, 2, 40, -1, 1, 32, 40 },
			{ 142, 222, 100, 0, 0, 35, 3, 1, 10, -1, 1, 32, 40 }, { 100, 266, 40, 0, 35, 0, 3, 1, 15, -1, 1, 32, 40 },
			{ 64, 300, 40, 0, 0, 0, 3, 1, 15, -1, 1, 32, 40 }, { 34, 361, 40, 0, 0, 0, 3, 1, 15, -1, 1, 32, 40 },
			{ 118, 414, 40, 0, 0, 35, 3, 1, 15, -1, 2, 32, 48 }, { 10, 550, 40, 0, 0, 0, 4, 1, 15, -1, 1, 32, 40 },
			{ 154, 630, 40, 35, 0, 70, 4, 1, 15, -1, 1, 32, 40 }, { 106, 850, 40, 0, 70, 0, 4, 1, 15, -1, 1, 32, 40 },
			{ 76, 1000, 40, 0, 0, 0, 4, 1, 15, -1, 1, 32, 40 }, { 172, 5000, 40, 0, 0, 0, 80, 2, 40, -1, 1, 32, 40 },
			{ 136, 1225, 100, 0, 0, 0, 5, 1, 10, -1, 1, 32, 40 }, { 160, 1365, 40, 35, 0, 70, 5, 1, 15, -1, 1, 32, 40 },
			{ 40, 2000, 40, 0, 0, 0, 5, 1, 15, -1, 1, 32, 40 }, { 124, 1100, 40, 35, 0, 70, 6, 1, 15, -1, 2, 32, 48 },
			{ 70, 3000, 40, 0, 0, 0, 6, 1, 15, -1, 1, 32, 40 }, { 112, 1700, 40, 0, 100, 0, 6, 1, 15, -1, 1, 32, 40 },
			{ 148, 1715, 100, 0, 0, 70, 7, 1, 10, -1, 1, 32, 40 }, { 52, 3500, 40, 70, 0, 100, 7, 1, 15, -1, 1, 32, 40 },
			{ 82, 6000, 40, 0, 0, 0, 7, 1, 15, -1, 1, 32, 40 }, { 184, 50000, 40, 0, 0, 0, 150, 5, 40, -1, 33, 40, 48 },
			{ 196, 20000, 40, 0, 0, 100, 150, 5, 40, -1, 33, 40, 48 },
			{ 178, 20000, 100, 0, 0, 0, 150, 5, 40, -1, 33, 40, 48 } };
	/**
	 * Thirty entries, where -1 is interleaved with ids from 113 to 121. Some ids repeat; for
	 * example, 113 appears at indexes 3, 11 and 17.
	 */
	public static int[] itemIds = { -1, -1, -1, 113, 114, -1, -1, 115, 116, 117, 118, 113, -1, -1, 119, -1, 115, 113, -1, 117,
			114, 115, -1, 119, -1, 120, 118, 121, -1, 117 };
	static int cursorRow;
	static int mouseY;
	public static final int[] soundIds = { 144, 145, 124, 146 };
	static boolean flashing;
	static boolean loadSucceeded;
	private static int spareCounter = 0;
	static String[] bannerTexts = new String[4];
	static int pageIndex;
	static int fadeTime;
	static int moveCount;
	static int dialogIndex;
	static int menuKind;
	static int dialogTimer;
	static int lineIndex;
	static String[] lineTexts = new String[3];
	static int cursorPos;
	static int dialogDepth;
	static int menuCursor;
	static int keyMask;
	public static int itemIndex;
	public static int portraitCount;
	public static int maxScroll;
	public static String[] helpLines;
	public static int[] effectIndexes = new int[15];
	static int loadTarget;
	/**
	 * A fixed capacity of 805 ints.
	 */
	static int[] sampleBuffer = new int[805];
	/**
	 * A single static reference to a GameScreen. It stays null until some code assigns it.
	 */
	public static GameScreen instance;
	public static int railCount;
	public static int cloudCount;
	public static Image backBuffer;
	public static Graphics screenGraphics2;
	public static int offsetX;
	public static int offsetY;
	public static TA2_TD canvas;
	/**
	 * Twenty-six counters, all zero at class load.
	 */
	public static int[] achievements = new int[26];
}
