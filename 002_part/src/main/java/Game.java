final class Game
  extends GameBase
{
  private static int savedWave;
  /**
   * Four (dx, dy) pairs, so direction d reads its step from indices 2d and 2d+1: up, right, down,
   * left in screen terms where y grows downward.
   */
  private static int[] directionDeltas = new int[] { 0, -1, 1, 0, 0, 1, -1, 0 };
  /**
   * One entry per direction, matching the four pairs in directionDeltas.
   */
  private static int[] dirSlots = new int[4];
  private static int frameCounter;
  private static int actionTimer;
  private static boolean paused = false;
  private static int level = 1;
  private static int levelId;
  private static int pendingAction = -1;
  private static int playerX;
  private static int bonusCount;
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
  private static int ammo;
  private static int baseY;
  private static int cursorX;
  private static int cursorY;
  private static int combo;
  private static int lastMouseX = 0;
  private static int hitCount = 0;
  private static int moveSteps = 0;
  private static int boundsWidth = 1;
  private static int boundsHeight = 1;
  private static byte[] nameBuffer = new byte[100];
  private static int[] tileFlags = null;
  private static int flaggedCount = 0;
  private static int bestTime;
  /**
   * The arrays of length 100 from here on are parallel: one unit slot is the same index in every
   * one, so they must keep the same length.
   */
  private static byte[] unitType = new byte[100];
  private static byte[] unitState = new byte[100];
  private static byte[] unitLevel = new byte[100];
  private static short[] slotPixelX = new short[100];
  private static short[] buildingY = new short[100];
  private static short[] unitPos = new short[100];
  private static short[] slotProgress = new short[100];
  private static short[] unitHealth = new short[100];
  private static byte[] slotFlag = new byte[100];
  /**
   * Holds 800 entries, eight per unit slot if indexed by slot times eight.
   */
  private static short[] pathNodes = new short[800];
  private static short[] slotAux = new short[100];
  private static byte[] slotStep = new byte[100];
  private static byte[] slotPhase = new byte[100];
  private static int selectedUnit;
  private static int[] levelMultipliers = new int[] {
    100, 120, 150, 200 };
  /**
   * Flat table of 20-int records, each opening with its own index, so record i starts at i * 20.
   * Records 0 to 33 give 34 records, which is the length of buildingFlags and buildingLevels.
   * Adding a record means adding exactly 20 values with the next index and growing those arrays to
   * match.
   */
  private static int[] levelData = new int[] { 0, 6, 4, 3, 4, 9000, 300, 0, 100, 0, -1, 50, 30, 0, 60, 5, 105, 107, -1, 0, 1, 3, 2, 3,
            2, 6000, 600, 25, 100, 0, -1, 50, 20, 0, 60, 5, 106, 107, -1, 0, 2, 3, 3, 0, 0, 1000, 100, 3, 100, 0, 1, 20,
            2, 0, 10, 1, 108, 109, -1, 0, 3, 3, 3, 0, 0, 5000, 500, 10, 100, 0, -1, 50, 0, 0, 0, 1, 110, 111, -1, 0, 4,
            5, 4, 0, 0, 30000, 3000, 36, 100, 0, 1, 80, 15, 0, 150, 1, 112, 113, -1, 0, 5, 5, 4, 0, 0, 20000, 2000, 30,
            100, 0, 1, 50, 15, 0, 100, 1, 114, 115, 2, 0, 6, 4, 3, 0, 0, 2500, 250, 15, 100, 0, 2, 40, 4, 0, 30, 1, 116,
            117, 3, 0, 7, 5, 5, 0, 0, 1, 1, 1, 100, 0, -1, 0, 0, 0, 0, 1, 118, 119, -1, 0, 8, 3, 3, 0, 0, 5000, 500, 15,
            100, 0, 2, 60, 4, 0, 50, 1, 120, 121, 3, 0, 9, 3, 2, 1, 2, 1000, 100, 10, 100, 0, 1, 40, 3, 3, 10, 1, 122,
            123, -1, 0, 10, 3, 3, 0, 0, 3000, 300, 15, 100, 0, 2, 50, 4, 4, 30, 1, 124, 125, -1, 0, 11, 4, 3, 1, 3,
            10000, 1000, 30, 100, 0, 1, 65, 15, 0, 30, 1, 126, 127, 2, 0, 12, 4, 3, 0, 0, 3500, 350, 15, 100, 0, 2, 50,
            4, 0, 40, 1, 128, 129, 3, 0, 13, 4, 4, 0, 0, 5000, 500, 20, 100, 0, 2, 65, 4, 4, 50, 1, 130, 131, -1, 0, 14,
            4, 4, 0, 0, 4000, 400, 15, 100, 0, 2, 50, 4, 4, 40, 1, 132, 133, -1, 0, 15, 3, 3, 0, 0, 4000, 400, 15, 100,
            0, 2, 70, 4, 4, 80, 1, 134, 135, 16, 0, 16, 3, 3, 0, 0, 2000, 200, 10, 100, 0, 2, 25, 4, 4, 30, 1, 136, 137,
            -1, 0, 17, 4, 3, 0, 0, 1500, 150, 15, 100, 0, 0, 40, 4, 0, 15, 2, 138, 139, -1, 0, 18, 4, 3, 0, 0, 3000,
            300, 25, 100, 0, 0, 70, 8, 0, 30, 2, 140, 141, 17, 0, 19, 3, 3, 0, 0, 1500, 150, 3, 100, 0, 0, 25, 3, 3, 10,
            2, 142, 143, -1, 0, 20, 5, 4, 0, 0, 6500, 650, 40, 100, 0, 0, 90, 8, 8, 50, 2, 144, 145, 22, 0, 21, 2, 2, 0,
            0, 1200, 120, 5, 100, 0, 0, 40, 2, 0, 8, 2, 146, 147, -1, 0, 22, 4, 4, 0, 0, 5000, 500, 15, 100, 0, 0, 50,
            8, 8, 50, 2, 148, 149, 19, 0, 23, 3, 3, 0, 0, 2500, 250, 5, 100, 0, 1, 50, 3, 0, 30, 1, 150, 151, -1, 0, 24,
            1, 1, 0, 0, 500, 0, 0, -1, 0, -1, 50, 0, 0, 0, 3, 152, 154, -1, 0, 25, 1, 1, 0, 0, 500, 0, 0, -1, 0, -1, 50,
            0, 0, 0, 3, 152, 154, -1, 0, 26, 1, 1, 0, 0, 500, 0, 0, -1, 0, -1, 50, 0, 0, 0, 3, 152, 154, -1, 0, 27, 1,
            1, 0, 0, 200, 0, 0, -1, 0, -1, 50, 1, 0, 5, 3, 155, 156, -1, 0, 28, 1, 1, 0, 0, 200, 0, 0, -1, 0, -1, 50, 1,
            0, 5, 3, 155, 156, -1, 0, 29, 3, 3, 0, 0, 5000, 500, 10, 100, 0, 2, 50, 3, 0, 10, 4, 157, 158, -1, 0, 30, 6,
            4, 0, 0, 10000, 1000, 20, 100, 0, 2, 80, 7, 0, 15, 4, 159, 158, 29, 0, 31, 1, 1, 0, 0, 5000, 500, 0, 100, 0,
            -1, 50, 0, 0, 10, 4, 160, 161, -1, 0, 32, 1, 1, 0, 0, 2000, 200, 0, 100, 0, -1, 50, 0, 0, 10, 4, 162, 163,
            -1, 0, 33, 2, 2, 0, 0, 10000, 1000, 0, 100, 0, -1, 50, 0, 0, 10, 4, 164, 163, -1, 0 };
  /**
   * Flat table of 8-int records, so record i starts at i * 8. Inserting or dropping a value shifts
   * every later record.
   */
  private static int[] offsetTable = new int[] { 0, -120, 0, 0, 0, 0, 144, 120, 0, -72, 0, 0, 0, 0, 72, 72, 0, -72, 0, 0, 0, 0, 72, 72, 0,
            -82, 0, 0, 0, 0, 64, 82, 0, -129, 0, 0, 0, 0, 120, 129, 0, -103, 0, 0, 0, 0, 120, 103, 0, -92, 0, 0, 0, 0,
            96, 92, 0, -120, 0, 0, 0, 0, 120, 120, 0, -67, 0, 0, 0, 0, 75, 67, 0, -57, 0, 0, 0, 0, 72, 57, 0, -100, 0,
            0, 0, 0, 72, 100, 0, -97, 0, 0, 0, 0, 96, 97, 0, -92, 0, 0, 0, 0, 96, 92, 0, -96, 0, 0, 0, 0, 96, 96, 0,
            -96, 0, 0, 0, 0, 96, 96, 0, -72, 0, 0, 0, 0, 72, 72, 0, -72, 0, 0, 0, 0, 72, 72, 0, -92, 0, 0, 0, 0, 96, 92,
            0, -92, 0, 0, 0, 0, 96, 92, 0, -89, 0, 0, 0, 0, 72, 89, 0, -106, 0, 0, 0, 0, 120, 106, 0, -79, 0, 0, 0, 0,
            48, 79, 0, -112, 0, 0, 0, 0, 96, 112, 0, -100, 0, 0, 0, 0, 72, 100, -5, -60, 0, 0, 0, 0, 36, 60, -8, -53, 0,
            0, 0, 0, 35, 53, -5, -43, 0, 0, 0, 0, 33, 43, 0, -24, 0, 0, 0, 0, 24, 28, 0, -24, 0, 0, 0, 0, 24, 28, 0,
            -72, 0, 0, 0, 0, 72, 72, 0, -96, 0, 0, 0, 0, 144, 96, 0, -52, 0, 0, 0, 0, 24, 52, 0, -28, 0, 0, 0, 0, 21,
            28, -12, -73, 0, 0, 0, 0, 65, 73 };
  /**
   * Each row is a list of (id, 1) pairs whose ids fall in 0 to 33, the record indices of
   * levelData, so every row must have an even length.
   */
  private static int[][] pathTable = new int[][] { { 0, 0, 1, 0, 1, 1, 24, 1, 25, 1, 26, 1 }, { 19, 1, 21, 1, 17, 1, 22, 1, 18, 1, 20, 1 }, { 2, 1, 9, 1, 23, 1, 11, 1, 5, 1, 4, 1 }, { 16, 1, 10, 1, 13, 1, 15, 1, 3, 1, 6, 1, 14, 1, 12, 1, 8, 1, 29, 1, 30, 1 } };
  /**
   * Length 34, one entry per levelData record.
   */
  private static byte[] buildingFlags = new byte[34];
  private static byte[] buildingLevels = new byte[34];
  /**
   * The arrays of length 200 from here on are parallel, one entity per index across all of them.
   */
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
  /** Shares one array with entityHealth2. */
  private static int[] slotLives = entityHealth2 = new int[200];
  private static byte[] entityStatA = new byte[200];
  private static byte[] entityStatB = new byte[200];
  private static byte[] entityStatC = new byte[200];
  private static byte[] entityFatigue = new byte[200];
  private static byte[] entityMorale = new byte[200];
  private static byte[] particleSize = new byte[200];
  private static int dayCount;
  private static int buildingCount;
  /**
   * Three pairs of values: (1, 300), (2, 500), (5, 1000).
   */
  private static int[] pointsTable = new int[] {
    1, 300, 2, 500, 5, 1000 };
  private static int fuel;
  private static int heat;
  private static int ammoReserve;
  private static int reloadTimer;
  private static int fireCooldown;
  private static boolean animating = true;
  private static int scrollSpeed = 1;
  private static int scrollDirection = 1;
  /**
   * Starts at -1, outside every valid index of the unit and entity arrays.
   */
  private static int activeUnit = -1;
  /**
   * Starts at -1 for the same reason as activeUnit.
   */
  private static int activeSlot = -1;
  private static int attackPhase = 0;
  private static int mouseY = 0;
  /**
   * Starts at -1, before any index is in focus.
   */
  private static int focusIndex = -1;
  private static int[] messageSlots = new int[12];
  private static String[] labelTexts = new String[4];
  private static int[] floodQueue = new int[300];
  private static int menuIndex;
  private static int menuCount;
  private static int cursorRow;
  private static int cursorColumn;
  private static int boardWidth;
  private static int boardHeight;
  private static short[] tileCosts = new short[] {
    672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672,
    672, 672, 672, 544, 544, 544, 544, 544, 544, 384, 384, 384, 384, 544, 544, 544, 544, 544, 544, 384, 384,
    384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384,
    384, 256, 256, 256, 256, 256, 256, 256, 256, 640, 640, 256, 256, 256, 256, 256, 256, 256, 256, 640, 640,
    256, 256, 768, 768, 256, 256, 256, 256, 256, 256, 768, 768, 256, 256, 256, 256, 256, 256, 256, 256, 256,
    256, 256, 256, 256, 256, 256, 256, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576,
    576, 576, 256, 256, 256, 256 };
  private static int autoPlay = 0;
  private static int seedA;
  private static int baseTileX;
  private static int baseTileY;
  /**
   * Fourteen timers, one per index 0 to 13.
   */
  private static int[] cooldownTimers = new int[14];
  private static int bonusA;
  private static int bonusB;
  private static int blockX;
  private static int blockY;
  private static int[] kickOffsetsX = new int[] { -40, -36, -15, -19, -14, -4 };
  private static int[] kickOffsetsY = new int[] { -27, 5, -17, 14, -4, 17, -25, 30 };
  private static int[] kickOffsetsA;
  private static int[] kickOffsetsB;
  private static int[] kickOffsetsC;
  private static int[] kickOffsetsD;
  private static short[] edgeMaskTable;
  private static int startRow;
  private static int startColumn;
  private static int endRow;
  private static int endColumn;
  private static int dragMoved;
  private static byte[] monthLengths;
  static int tickCount;
  private static int[] buildingSlots;
  private static int queueHead;
  private static int bonusCounter;
  private static int[] distanceMap;
  private static int[] formationOffsetsB;
  private static int bankSweepPhase;
  private static int bankScanStart;
  private static int[] openList;
  private static int[] closedList;
  private static int[] gScore;
  private static int activeCount;
  private static int choiceKind;
  private static int choiceIndex;
  private static int cursorCellX;
  private static int cursorCellY;
  static int dialogFrame;
  private static int[] comboTable;
  private static int[] hashKeys;
  private static int cooldown;
  private static int countdownStart;
  private static int cooldownEnabled;
  private static int[] fxTable;
  private static int[] fxTimers;
  private static int activeCount2;
  private static int freeCount;
  private static int lineCount;
  private static int doneCount;
  private static int[] chainTable;
  private static int chainCount;
  private static int comboCount;
  private static int bestCombo;
  private static int frameWidth;
  private static int frameHeight;
  private static int currentMode;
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
  private static int currentTable;
  private static int tableIndex;
  private static int[] activeTable;
  private static int[] effectTimes;
  private static int[] effectLevels;
  private static boolean soundEnabled;
}
