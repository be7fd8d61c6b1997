/*
 * Runs a tile-map building and walker simulation together with its screens. The map is a grid of
 * per-cell flag words; up to 100 building slots and 200 entity slots live in parallel static
 * arrays, and a Y-sorted draw list mixes the two. update() advances one frame: it eases the view,
 * runs stepsPerFrame simulation steps and then the small script interpreter that loads maps and
 * drives each level. draw() paints the map and the current panel by levelId, and the key and touch
 * handlers change levelId through handleCommand. Cells, slots and entities link by index
 * (cellOwners, pathNodes, entityBuilding), and serializeState and deserializeState save and
 * restore all of it in one fixed order.
 */
import javax.microedition.lcdui.Image;

/**
 * levelId picks the screen state; draw, update, handleKeyPress and the three touch handlers each
 * switch on it, so a state only reacts where one of those switches has a case for it.
 */
final class BattleMenu extends BaseCanvas {

    /**
     * State of the generator behind nextRandom. resetState seeds it from BaseCanvas.seed and draw
     * state 1 reloads it from seedA each frame, so every simulation decision depends on how many
     * nextRandom calls came before.
     */
    private static int savedWave;
    /**
     * Four (dx, dy) pairs read as directionDeltas[dir << 1] and [(dir << 1) + 1] for direction
     * codes 0 up, 1 right, 2 down and 3 left; steerEntity uses them to find the cell it walks
     * into.
     */
    private static int[] directionDeltas = {0, -1, 1, 0, 0, 1, -1, 0};
    /**
     * Cell-index offsets for the same four direction codes. initBoard fills them as -mapWidth, +1,
     * +mapWidth and -1, so tile + dirSlots[d] is the neighbouring cell in direction d.
     */
    private static int[] dirSlots = new int[4];
    /** Step counter for the fade-in tile animation. */
    private static int frameCounter;
    /** Scroll offset shared by the intro text and the sliding titles. */
    private static int actionTimer;
    /** When true, two striped bands are drawn across the screen. */
    private static boolean fastForward = false;
    /**
     * Simulation steps run per frame, from 1 up to 10.
     */
    private static int stepsPerFrame = 1;
    /** Current screen state. */
    private static int levelId;
    /** Confirmation dialog to show on top of the current screen, -1 for none. */
    private static int pendingAction = -1;
    /**
     * Screen id handed to MainMenu.requestScreen by commands 1 and 3 and on every update frame in
     * state 3.
     */
    private static int battleTrack;
    /**
     * Index of the map data block last loaded by script action 24. applyModeAt reads a cell's tile
     * byte back from this block when a path cell is removed, and the value is saved with the
     * board.
     */
    private static int bonusCount;
    /**
     * Map size in cells. Every per-cell array holds mapWidth * mapHeight entries, and a cell index
     * is x + y * mapWidth.
     */
    static int mapWidth;
    private static int mapHeight;
    /**
     * Tile index per cell into sprite sheet 40, split the same way as edgeMaskTable entries.
     * drawScene paints it, and updateEdgeTile rewrites it for path cells.
     */
    private static byte[] cellMarks;
    /**
     * Building slot that owns each cell, or -1. placeSlot fills the footprint and removeSlot
     * clears it.
     */
    private static byte[] cellOwners;
    /**
     * Scroll position actually drawn, in pixels. update moves it half way towards the target
     * (animTick, defaultViewY) each frame.
     */
    static int viewX;
    static int viewY;
    /**
     * Target horizontal scroll in pixels that viewX eases towards; setViewOrigin clamps it to the
     * map.
     */
    private static int animTick;
    /**
     * Target vertical scroll in pixels that viewY eases towards, clamped the same way.
     */
    private static int defaultViewY;
    private static int selectedX;
    private static int lives;
    /**
     * Screen size cached at the last clamp. When the screen size differs, drawScene reruns
     * setViewOrigin, so the target stays inside the map after a resize.
     */
    private static int viewWidth;
    private static int viewHeight;
    /** Horizontal offset of the grid on screen. */
    private static int gridOffsetX;
    /** Vertical offset of the grid on screen. */
    private static int baseY;
    /** Grid column of the cursor. */
    private static int cursorX;
    /** Grid row of the cursor. */
    private static int cursorY;
    /**
     * Index of the cell under the cursor's top-left corner, recomputed by scrollBy from cursorX
     * and cursorY.
     */
    private static int cursorCell;
    /**
     * With hitCount, the held-direction step (dx, dy) that update repeats while a direction key is
     * down. moveViewByDirection sets both and handleKeyRelease zeroes them.
     */
    private static int lastMouseX = 0;
    private static int hitCount = 0;
    /**
     * Frames left before the next repeat step. It is set to 3 on a key press, so the first repeat
     * comes three frames later and then one comes every frame.
     */
    private static int moveSteps = 0;
    /**
     * Size of the cursor footprint in cells: 1x1 outside building placement, and the chosen type's
     * width and height after loadLevel.
     */
    private static int boundsWidth = 1;
    private static int boundsHeight = 1;
    /**
     * One mark per footprint cell in row order. countAvailable leaves 0 and 1 alone and writes 2
     * for free and 3 for blocked; drawScene shows marks 1, 2 and 3 as sprites 77, 76 and 78.
     */
    private static byte[] nameBuffer = new byte[100];
    /**
     * Flag word per cell. Bits 0-1 hold a mark (nonzero means marked), 0x4 a building footprint,
     * 0x10 the map border, 0x40 a path cell, bits 19-21 a bonus pair index plus one, 0x1000000 a
     * cell the last completed flood fill reached, and 0x2000000 a cell visited by the fill in
     * progress. countAvailable also tests 0x200.
     */
    private static int[] tileFlags = null;
    /**
     * Number of cells whose mark bits are nonzero. markCell and unmarkCell keep it in step, and
     * script condition 9 compares against it.
     */
    private static int flaggedCount = 0;
    /**
     * Percent chance, compared with nextRandom() % 100, that a walker marks its current cell when
     * the sweep visits it. Script action 41 sets it and resetState starts it at 1.
     */
    private static int bestTime;
    /**
     * Building type per slot (a levelData record number), or -1 for a free slot. The 100-entry
     * slot arrays that follow all use the same slot index.
     */
    private static byte[] unitType = new byte[100];
    /**
     * Slot state. 0 counts slotProgress down and then checks neighbours; countNeighbors sets 1 or
     * 2 (2 when a bordering path cell was reached by the flood fill). 3 is used for kind 3 types,
     * 4 follows health below 20, 5 counts up to removal, 6 counts down to a refund and removal,
     * and 7 counts down to a level increase.
     */
    private static byte[] unitState = new byte[100];
    /**
     * Level 0..3 of the slot, used as an index into levelMultipliers.
     */
    private static byte[] unitLevel = new byte[100];
    /**
     * Pixel x of the footprint's left edge; drawing and centring add offsetTable entries to it.
     */
    private static short[] slotPixelX = new short[100];
    /**
     * Pixel y of the footprint's bottom edge (top cell row times 24, plus height times 24).
     * sortDrawOrder orders buildings by this value, so taller buildings still sort by where they
     * meet the ground.
     */
    private static short[] buildingY = new short[100];
    /**
     * Cell index of the footprint's top-left cell; removeSlot, countNeighbors and leaveBuilding
     * derive the footprint from it.
     */
    private static short[] unitPos = new short[100];
    /**
     * Step counter for states 0, 6 and 7 (counting down) and state 5 (counting up).
     */
    private static short[] slotProgress = new short[100];
    /**
     * Health. It starts at levelData field 8 and drops once per 30-step window in states 1, 2 and
     * 4 unless disabledFlags has 0x40000000 set.
     */
    private static short[] unitHealth = new short[100];
    /**
     * Number of entities currently inside the slot, compared with levelData field 12.
     */
    private static byte[] slotFlag = new byte[100];
    /**
     * Eight entries per slot (from slot << 3) holding the entity index in each inner spot, or -1
     * when the spot is empty.
     */
    private static short[] pathNodes = new short[800];
    private static short[] slotAux = new short[100];
    /**
     * Number of path cells bordering the footprint, counted by countNeighbors.
     */
    private static byte[] slotStep = new byte[100];
    /**
     * How many of those bordering path cells the flood fill reached.
     */
    private static byte[] slotPhase = new byte[100];
    /**
     * Building type chosen in catalogue state 6 and used by loadLevel, placeSlot and applyModeAt.
     * For applyModeAt, 0 lays a path cell and 1 removes one.
     */
    private static int selectedUnit;
    /** Stat multipliers in percent, indexed by unit level. */
    private static int[] levelMultipliers = new int[] {
      100, 120, 150, 200 };
    /**
     * 34 building-type records of 20 ints, read as levelData[type * 20 + field]. Field 0 repeats
     * the type number. Fields 1 and 2 are width and height in cells, 3 and 4 the exit offset, 5
     * the placement cost, 6 the daily upkeep, 7 the build-time base, 8 maximum health, 9 the hours
     * of the pay-and-wait step, and 10 which entity stat a visit uses. Fields 11 to 14 are visit
     * price, visitor capacity, spot count and visit income; 15 is the kind, 16 and 17 are name and
     * description text ids, and 18 is a required type or -1.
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
     * Eight ints per building type (type << 3). Entries 0 and 1 are the sprite's offset from the
     * slot anchor (left edge, bottom edge), and entries 6 and 7 are its width and height;
     * resetState copies 0 and 1 into 4 and 5.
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
     * Catalogue rows shown in state 6, each a list of (building type, panel kind) pairs. Kind 0
     * draws the path panel and selecting it enters state 4; kind 1 draws the building panel and
     * can enter state 5.
     */
    private static int[][] pathTable = new int[][] { { 0, 0, 1, 0, 1, 1, 24, 1, 25, 1, 26, 1 }, { 19, 1, 21, 1, 17, 1, 22, 1, 18, 1, 20, 1 }, { 2, 1, 9, 1, 23, 1, 11, 1, 5, 1, 4, 1 }, { 16, 1, 10, 1, 13, 1, 15, 1, 3, 1, 6, 1, 14, 1, 12, 1, 8, 1, 29, 1, 30, 1 } };
    /**
     * Flags per type: 2 while the pay-and-wait step is unpaid or running, 4 while a script has
     * locked the type, and 8 when field 18 names a required type.
     */
    private static byte[] buildingFlags = new byte[34];
    /**
     * Hours left in each type's paid wait. The catalogue sets it to field 9 plus 1 and the hourly
     * tick lowers it, clearing flag 2 when it reaches 0.
     */
    private static byte[] buildingLevels = new byte[34];
    /**
     * Entity kind per slot: 0..5 are walkers counted in population, 6 and 7 are placed from state
     * 11 and counted in buildingCount, and -1 is free. All 200-entry arrays below share this
     * index.
     */
    private static byte[] entityType = new byte[200];
    private static byte[] entityFlags = new byte[200];
    /**
     * Current action: 0 idle, 1..4 walking in direction code action - 1, 5..13 and 99 inside a
     * building, 100 waiting at the base cell, 102 stood still with no path.
     */
    private static byte[] entityAction = new byte[200];
    /**
     * Steps left in the current action or walk; most actions change when it reaches 0.
     */
    private static short[] entityTimer = new short[200];
    /**
     * entityPixelX and entityPixelY hold the entity's x and y in pixels shifted left by 8. A tile
     * is 24 pixels, so dividing by 6144 (24 * 256) gives the tile.
     */
    private static int[] entityPixelX = new int[200];
    private static int[] entityPixelY = new int[200];
    /**
     * Movement per step in x, in 1/256 pixels, set by steerEntity for a walk.
     */
    private static int[] entityTimer2 = new int[200];
    /**
     * Movement per step in y, in 1/256 pixels.
     */
    private static int[] entityAngle = new int[200];
    /**
     * Sprite frame drawn now. While walking it cycles from entityAnchorX to entityAnchorY, and the
     * occupant drawing in drawBuildingSprite also uses it.
     */
    private static short[] entityPrevX = new short[200];
    /**
     * First frame of the current animation, set by setEntityFrames.
     */
    private static short[] entityAnchorX = new short[200];
    /**
     * Last frame of the current animation.
     */
    private static short[] entityAnchorY = new short[200];
    /**
     * Slot of the building the entity is inside, or -1.
     */
    private static short[] entityBuilding = new short[200];
    /** Remaining time in hours; shown in days from 24 on. */
    private static int[] entityHealth2;
    /** Shares one array with entityHealth2. */
    private static int[] slotLives = entityHealth2 = new int[200];
    /**
     * Three stats from 0 to 100. tryEnterBuilding picks one through levelData field 10 and raises
     * it, and the entity sweep lowers each by 2.
     */
    private static byte[] entityStatA = new byte[200];
    private static byte[] entityStatB = new byte[200];
    private static byte[] entityStatC = new byte[200];
    /**
     * Rises by 1 per sweep up to 100, and falls by 1 each time a walker starts a walk from a
     * marked cell.
     */
    private static byte[] entityFatigue = new byte[200];
    /**
     * Value from 0 to 100. It falls by 1 per sweep on even hours, moves towards a building's price
     * on each visit, and is averaged into fuel every hour.
     */
    private static byte[] entityMorale = new byte[200];
    private static byte[] particleSize = new byte[200];
    /**
     * Live count of kind 0..5 entities. spawnEntity and removeEntity keep it, and deserializeState
     * recounts it.
     */
    private static int population;
    /**
     * Live count of kind 6 and 7 entities.
     */
    private static int buildingCount;
    /**
     * Three (amount, cost) pairs chosen by choiceIndex in states 10 and 11. The amount times 1440
     * becomes the placed entity's lifetime in steps.
     */
    private static int[] pointsTable = new int[] {
      1, 300, 2, 500, 5, 1000 };
    /**
     * Value in 1/256 units, from 0 to 25600. Each hour it becomes 80% of itself plus 20% of the
     * average sampled morale, and it scales how many walkers join at hours 9 and 14.
     */
    private static int fuel;
    /**
     * Sum of walker morale sampled by the sweep since the last hourly update.
     */
    private static int heat;
    /**
     * Number of samples added into heat; the hourly update divides by it and then resets both.
     */
    private static int ammoReserve;
    /**
     * Walkers in action 100 counted in the previous step. It is lowered once for each walker that
     * leaves the base in this step.
     */
    private static int reloadTimer;
    /**
     * Number of cells the last completed flood fill reached. Walkers leave the base only while
     * fewer than 1.5 times this many are out.
     */
    private static int fireCooldown;
    /**
     * When false, buildings are drawn as blinking footprint boxes. The two ints after it switch
     * the occupant badge and the level stars on or off.
     */
    private static boolean drawBuildings = true;
    private static int showWorkerBadges = 1;
    private static int showLevelStars = 1;
    /**
     * Slot shown in state 7, chosen by selectUnit.
     */
    private static int activeUnit = -1;
    /**
     * Entity shown in states 8 and 9.
     */
    private static int activeSlot = -1;
    /**
     * Action offered in state 7: 1 removes the slot for a refund through state 6, 2 raises its
     * level through state 7, 0 offers nothing.
     */
    private static int attackPhase = 0;
    /**
     * Number of actions (0..2) allowed for activeUnit; the up and down arrows appear only when it
     * is more than 1.
     */
    private static int mouseY = 0;
    /**
     * Entity whose sprite anchor lies in the cursor cell, found while drawScene draws, or -1.
     */
    private static int focusIndex = -1;
    /**
     * Four floating texts of three ints each: frames left, then x and y in map pixels. labelTexts
     * holds the strings.
     */
    private static int[] messageSlots = new int[12];
    private static String[] labelTexts = new String[4];
    /**
     * Ring buffer of (x, y) cell pairs for advanceFill, 300 ints long.
     */
    private static int[] floodQueue = new int[300];
    /**
     * Write position in floodQueue.
     */
    private static int menuIndex;
    /**
     * Read position in floodQueue.
     */
    private static int menuCount;
    private static int cursorRow;
    /**
     * advanceFill stage: 0 to start a fill, 1 while it spreads, 2 while it finishes.
     */
    private static int cursorColumn;
    /**
     * Next cell index the finishing stage will process.
     */
    private static int boardWidth;
    /**
     * Cells marked as reached so far in the finishing stage.
     */
    private static int boardHeight;
    /**
     * Starting flag word for each tile index; script action 24 sets tileFlags[cell] to
     * tileCosts[cellMarks[cell]].
     */
    private static short[] tileCosts = new short[] {
      672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672, 672,
      672, 672, 672, 544, 544, 544, 544, 544, 544, 384, 384, 384, 384, 544, 544, 544, 544, 544, 544, 384, 384,
      384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384, 384,
      384, 256, 256, 256, 256, 256, 256, 256, 256, 640, 640, 256, 256, 256, 256, 256, 256, 256, 256, 640, 640,
      256, 256, 768, 768, 256, 256, 256, 256, 256, 256, 768, 768, 256, 256, 256, 256, 256, 256, 256, 256, 256,
      256, 256, 256, 256, 256, 256, 256, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576, 576,
      576, 576, 256, 256, 256, 256 };
    /**
     * 1 while a script builds a map. During that time path changes and placements cost nothing and
     * placed buildings skip their build countdown.
     */
    private static int autoPlay = 0;
    /**
     * Seed copied from BaseCanvas.seed by command 1 and reloaded into savedWave each time state 1
     * draws.
     */
    private static int seedA;
    /**
     * Cell where walkers spawn and return, and where the flood fill starts. A map load sets it to
     * the cell just below the 6x4 type-0 footprint, in its third column.
     */
    private static int baseTileX;
    private static int baseTileY;
    /**
     * Seven bonus pairs of (timer, cell). A timer of -1 or below marks a free pair, and a new
     * bonus starts at 180 steps.
     */
    private static int[] cooldownTimers = new int[14];
    /**
     * Number of bonus pairs that may be used at once, capped at 7.
     */
    private static int bonusA;
    /**
     * bonusB and blockX give the range of a normal bonus reward, and blockY is paid when the
     * collected timer matches a random roll. Script action 42 sets all four.
     */
    private static int bonusB;
    private static int blockX;
    private static int blockY;
    /**
     * Pixel offsets (x, y) from a building's sprite origin where its occupants are drawn, one pair
     * per inner spot; drawBuildingSprite uses this and the tables below for different building
     * types.
     */
    private static int[] kickOffsetsX = new int[] { -40, -36, -15, -19, -14, -4 };
    private static int[] kickOffsetsY = new int[] { -27, 5, -17, 14, -4, 17, -25, 30 };
    private static int[] kickOffsetsA;
    private static int[] kickOffsetsB;
    private static int[] kickOffsetsC;
    private static int[] kickOffsetsD;
    /** Tile indices into the sprite sheet: low three bits give the column, the rest the row. */
    private static short[] edgeMaskTable;
    /**
     * Cell column and row under the last press. The two values after them hold that cell's offset
     * from the cursor's top-left cell, so dragging keeps the grabbed footprint cell under the
     * pointer.
     */
    private static int startRow;
    private static int startColumn;
    private static int endRow;
    private static int endColumn;
    /**
     * 1 once a cursor drag has left the pressed cell, so that release is not taken as a tap.
     */
    private static int dragMoved;
    /**
     * Days per month indexed by MainMenu.month; February always has 28.
     */
    private static byte[] monthLengths;
    /**
     * Steps within the current hour, 0..59.
     */
    static int tickCount;
    /**
     * Building counters. Index 0 counts slots in state 2, 1 those in state 1, 2 + type the slots
     * of each type, and 36 + type the state-2 slots of each type. Indices 71 and up collect the
     * same counts, offset by 71, during a 30-step window and are copied down when the window ends.
     */
    private static int[] buildingSlots;
    /**
     * Step within the 30-step slot window.
     */
    private static int queueHead;
    /**
     * First slot not yet processed in this window.
     */
    private static int bonusCounter;
    /**
     * Pairs of (first, last) frames per animation for walker kinds; kind k adds k * 80.
     */
    private static int[] distanceMap;
    /**
     * Pairs of (first, last) frames for kinds 6 and 7, five animations each.
     */
    private static int[] formationOffsetsB;
    /**
     * Step within the 60-step entity sweep.
     */
    private static int bankSweepPhase;
    /**
     * First entity not yet swept in this window.
     */
    private static int bankScanStart;
    /**
     * Five direction codes for each walking direction. updateEntityAi reads three in a row,
     * starting at one of the first three, so it probes neighbour cells in a rotating order.
     */
    private static int[] openList;
    /**
     * Pixel nudge (x, y) per direction code added to a walk target at right angles to the heading,
     * so walkers keep to their right-hand side of a path.
     */
    private static int[] closedList;
    /**
     * Draw list of up to 300 items followed by -1. Values below 200 are entities, and 200 and up
     * are building slots plus 200; activeCount is its length.
     */
    private static int[] drawOrder;
    private static int activeCount;
    /**
     * Kind (0 or 1) selected in state 10; choiceIndex picks the amount row 0..2.
     */
    private static int choiceKind;
    private static int choiceIndex;
    /**
     * Catalogue row selected in state 6; cursorCellY is the entry within that row of pathTable.
     */
    private static int cursorCellX;
    private static int cursorCellY;
    /**
     * Frames since a dialog opened; drawDialog animates the box over the first two.
     */
    static int dialogTimer;
    /**
     * Line start and end pairs from wrapText, used by drawDialog.
     */
    private static int[] comboTable;
    /**
     * Line start and end pairs used by drawTextLines.
     */
    private static int[] hashKeys;
    /**
     * Countdown in steps, lowered each step while cooldownEnabled is 1. countdownStart is its
     * start value for the meter, and script condition 13 tests it.
     */
    private static int cooldown;
    private static int countdownStart;
    private static int cooldownEnabled;
    /**
     * Up to ten text ids, newest first, listed in states 12 and 21. fxTimers runs alongside it and
     * activeCount2 is the count.
     */
    private static int[] fxTable;
    private static int[] fxTimers;
    private static int activeCount2;
    /**
     * First visible row of the entry list.
     */
    private static int freeCount;
    /**
     * Selected row of the entry list.
     */
    private static int lineCount;
    /**
     * Page 0..3 of the detail panel.
     */
    private static int doneCount;
    /**
     * Up to ten history entries, newest first, five ints each: text id, map x, map y, argument and
     * format flags.
     */
    private static int[] chainTable;
    /**
     * First visible history row.
     */
    private static int chainCount;
    /**
     * Selected history row.
     */
    private static int comboCount;
    /**
     * Number of history entries, at most 10.
     */
    private static int bestCombo;
    /**
     * History entry shown in the bottom bar, or -1 for none. pushHistory shifts it along with the
     * entries, and drawScene steps it towards the newest.
     */
    private static int frameWidth;
    /**
     * Frames counted in state 0; the first update after command 0 resets the game.
     */
    private static int frameHeight;
    /**
     * Script table selected when state 0 starts.
     */
    private static int currentMode;
    /**
     * Length of each script instruction (opcode plus its arguments), indexed by opcode. runScript
     * steps forward by codeTable[op]; for example 21 is three long and 42 is five long.
     */
    private static int[] codeTable;
    private static int[] frameDurations;
    private static int[] frameStarts;
    private static int[] frameEnds;
    /**
     * Script programs. selectTable chooses one, and runScript executes it with up to four threads.
     */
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
    /**
     * Id of the selected script table; it is saved with the board, and selectTable restores it.
     */
    private static int currentTable;
    /**
     * Switches controlled by scripts: actions 29 and 43 set and clear bits and condition 7 tests
     * them. 0x80000000 stops walker arrivals, 0x40000000 stops health loss, and 0x20000000 and
     * 0x10000000 block choice kinds 0 and 1.
     */
    private static int disabledFlags;
    private static int[] activeTable;
    /**
     * Saved position of each of four script threads, or -1 when idle; a thread resumes one past
     * its saved position.
     */
    private static int[] effectTimes;
    private static int[] effectLevels;
    /**
     * Set when an action ran in the current thread pass; it decides whether the thread moves on or
     * waits.
     */
    private static boolean soundEnabled;

    static {
        int[] spareOffsets = {-31, 2, -31, 17, -2, -17, -2, 1};
        kickOffsetsA = new int[]{-22, -4, -15, -4, -15, 3, -22, 3};
        kickOffsetsB = new int[]{-44, 20, -32, 28, -19, 30};
        kickOffsetsC = new int[]{-32, 43, 42, 45, -25, 44, 52, 45, -22, 50, 53, 50, -34, 50, 40, 50};
        kickOffsetsD = new int[]{-38, 43, 19, 39, -29, 42, 29, 39, -26, 46, 28, 45, -32, 49, 18, 45};
        edgeMaskTable = new short[]{113, 123, 120, 114, 122, 116, 108, 117, 121, 115, 110, 118, 109, 112, 111, 119};
        monthLengths = new byte[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        buildingSlots = new int[142];
        // Walker animations as frame pairs at index anim * 2; for example anim 1 covers frames
        // 61..70, plus kind * 80.
        distanceMap = new int[]{58, 60, 61, 70, 71, 80, 81, 90, 91, 100, 101, 103, 104, 105, 106, 107, 110, 111, 108, 109, 112, 112, 113, 113, 114, 114, 115, 115, 113, 113, 116, 116, 117, 119, 120, 123, 124, 126, 127, 129, 130, 133, 134, 137, 61, 61, 71, 71};
        formationOffsetsB = new int[]{558, 559, 538, 547, 548, 557, 558, 567, 568, 577, 598, 599, 578, 587, 588, 597, 598, 607, 608, 617};
        openList = new int[]{1, 3, 0, 1, 3, 0, 1, 2, 0, 1, 1, 2, 3, 1, 2, 2, 3, 0, 2, 3};
        closedList = new int[]{4, 0, 0, 4, -4, 0, 0, -4};
        drawOrder = new int[300];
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
        // Every call advances the one shared stream, so a caller that adds or drops a call shifts
        // all later results. Thresholds such as 13106 and 9830 out of 32768 give about 40% and
        // 30%.
        return (savedWave = 214013 * savedWave + 2531011) >>> 16 & 0x7fff;
    }

    // Reuses the message slot with the lowest remaining time.
    private static void addMessage(int x, int y, int amount) {
        int slot = 0;
        int bestValue = messageSlots[0];
        // Picks the slot with the fewest frames left. Slot 0 is the first pick, and on ties the
        // lower index wins.
        for (int k = 1; k < 4; k++) {
            if (messageSlots[k * 3] >= bestValue) continue;
            slot = k;
            bestValue = messageSlots[k * 3];
        }
        labelTexts[slot] = BaseCanvas.formatSigned(amount);
        int base = slot * 3;
        // Ten frames of life. drawScene counts it down and moves the text up one pixel per frame.
        messageSlots[base] = 10;
        messageSlots[base + 1] = x;
        messageSlots[base + 2] = y;
    }

    // Flood fill over the tile map, spread over several calls; returns the current stage.
    private static int advanceFill() {
        // Each call does a bounded amount of work so that update can run one fill call per step;
        // the stage is kept in cursorColumn between calls.
        switch (cursorColumn) {
            // Stage 0 seeds the queue with the base cell and resets the finishing counters.
            case 0: {
                boardWidth = 0;
                boardHeight = 0;
                floodQueue[0] = baseTileX;
                floodQueue[1] = baseTileY;
                menuIndex = 2;
                // cursorRow is the wrap limit of the ring buffer; it starts at the full 300 ints,
                // is lowered when the tail wraps early and goes back to 300 when the head wraps.
                cursorRow = 300;
                menuCount = 0;
                cursorColumn = 1;
                break;
            }
            case 1: {
                // At most five queue entries are taken per call.
                int budget = 5;
                int[] queue = floodQueue;
                int head = menuCount;
                int tail = menuIndex;
                int lim = cursorRow;
                while (head != tail && budget-- > 0) {
                    int x = queue[head++];
                    int y = queue[head++];
                    int index = x + y * mapWidth;
                    // When the read position reaches the wrap limit it restarts at 0, and the
                    // limit goes back to the full 300.
                    if (head >= lim) {
                        head = 0;
                        lim = 300;
                    }
                    // A cell is handled only when it is a path cell (0x40) not yet visited
                    // (0x2000000), so a cell that was queued twice is skipped the second time.
                    if ((tileFlags[index] & 33554496) != 64) continue;
                    // Marking it visited before queuing its neighbours stops them from queuing
                    // this cell again.
                    tileFlags[index] |= 33554432;
                    // One cell may add up to four pairs (eight ints), so the write position wraps
                    // early from 292 on and records where valid data ends. For example, with tail
                    // at 294 the limit becomes 294 and writing resumes at 0.
                    if (tail >= 292) {
                        lim = tail;
                        tail = 0;
                    }
                    // Each queued neighbour gets one bit recording the direction it was reached
                    // in: 0x20000 for the cell above, 0x40000 for the right, 0x8000 for below and
                    // 0x10000 for the left.
                    if (y > 0 && (tileFlags[index - mapWidth] & 33554496) == 64) {
                        queue[tail++] = x;
                        queue[tail++] = y - 1;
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
                    if (x <= 0 || (tileFlags[index - 1] & 33554496) != 64) continue;
                    queue[tail++] = x - 1;
                    queue[tail++] = y;
                    tileFlags[index - 1] |= 0x10000;
                }
                menuCount = head;
                menuIndex = tail;
                cursorRow = lim;
                // When the read and write positions meet, the spread is complete and stage 2
                // starts on the next call.
                if (head != tail) break;
                cursorColumn = 2;
                break;
            }
            // Stage 2 finishes up to 201 cells per call, so a 40x25 map (1000 cells) takes five
            // calls.
            case 2: {
                int cellTotal = mapWidth * mapHeight;
                int last = Math.min(boardWidth + 200, cellTotal - 1);
                for (int cell = boardWidth; cell <= last; ++cell) {
                    int flags;
                    // Visited cells get the reached bit 0x1000000, and after bits 0x7F800 are
                    // cleared their direction bits (0x78000) move down four places into 0x7800.
                    // Other cells lose the reached bit and those bits.
                    if (((flags = tileFlags[cell]) & 33554432) != 0) {
                        int marked = flags | 0x1000000;
                        int shifted = (marked & 491520) >> 4;
                        int masked = marked & ~0x7F800;
                        flags = masked | shifted;
                        ++boardHeight;
                    } else {
                        int cleared = flags & -16777217;
                        flags = cleared & ~0x7F800;
                    }
                    // Clearing the visited bit prepares every cell for the next fill.
                    tileFlags[cell] = flags & 0xFDFFFFFF;
                }
                // After the last cell the reached count goes to fireCooldown and the stage returns
                // to 0, so the next call starts a new fill from the base.
                if ((boardWidth = last + 1) >= cellTotal) {
                    fireCooldown = boardHeight;
                    cursorColumn = 0;
                    break;
                }
            }
        }
        // Returns the stage that will run next. 0 means a fill has just completed, which script
        // action 24 uses to run one fill to the end.
        return cursorColumn;
    }

    /**
     * Resets every per-entity array for one index. Kind -1 marks the entry free for spawnEntity
     * and for the placement loop in handleKeyPress, and entityBuilding -1 means it is in no
     * building.
     */
    private static void clearEntity(int unit) {
        entityType[unit] = -1;
        entityFlags[unit] = 0;
        entityAction[unit] = 0;
        entityPixelX[unit] = 0;
        entityPixelY[unit] = 0;
        entityPrevX[unit] = 0;
        entityTimer[unit] = 0;
        entityTimer2[unit] = 0;
        entityAngle[unit] = 0;
        entityAnchorX[unit] = 0;
        entityAnchorY[unit] = 0;
        entityBuilding[unit] = -1;
        slotLives[unit] = 0;
        entityStatA[unit] = 0;
        entityStatB[unit] = 0;
        entityStatC[unit] = 0;
        entityFatigue[unit] = 0;
        entityMorale[unit] = 0;
        particleSize[unit] = 0;
    }

    /**
     * Resets every per-slot array for one index. Type -1 marks the slot free for placeSlot, and
     * all eight pathNodes entries become -1 so no occupant stays linked to it.
     */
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
            pathNodes[k + (slot << 3)] = -1;
            ++k;
        }
        slotStep[slot] = 0;
        slotPhase[slot] = 0;
    }

    /**
     * Restores the run-time state for a new board. It reseeds the generator, empties all slot,
     * entity and draw-list arrays, rebuilds the per-type flags from levelData and clears the
     * counters. The map arrays are allocated by initBoard, not here.
     */
    static void resetState() {
        savedWave = BaseCanvas.seed;
        // battleTrack alternates between 100 and 101 on every reset.
        if (battleTrack == 100) {
            battleTrack = 101;
        } else {
            battleTrack = 100;
        }
        pendingAction = -1;
        selectedX = 0;
        lives = 0;
        // The view size is read again so the clamping in setViewOrigin uses the current screen.
        viewWidth = BaseCanvas.screenWidth;
        viewHeight = BaseCanvas.screenHeight;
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
            BattleMenu.clearEntity(index);
            ++index;
        }
        activeCount = 0;
        int index2 = 0;
        while (index2 < 300) {
            drawOrder[index2] = -1;
            ++index2;
        }
        index = 0;
        // Per-type flags start from levelData: 2 when field 9 gives a wait, 8 when field 18 names
        // a required type. The script lock bit 4 starts clear.
        while (index < 34) {
            int flags = 0;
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
        // Entries 4 and 5 of each offsetTable record are reset from entries 0 and 1.
        while (index2 < offsetTable.length / 8) {
            int base = index2 << 3;
            BattleMenu.offsetTable[base + 4] = BattleMenu.offsetTable[base + 0];
            BattleMenu.offsetTable[base + 5] = BattleMenu.offsetTable[base + 1];
            ++index2;
        }
        BattleMenu.heat = 0;
        BattleMenu.ammoReserve = 0;
        BattleMenu.population = 0;
        BattleMenu.buildingCount = 0;
        flaggedCount = 0;
        // Walkers mark their cell with a 1% chance per sweep until a script changes it.
        bestTime = 1;
        bonusA = 7;
        bonusB = 5;
        BattleMenu.blockX = 50;
        BattleMenu.blockY = 50;
        comboCount = 0;
        bestCombo = 0;
        // -1 hides the history bar until pushHistory adds an entry.
        frameWidth = -1;
        BattleMenu.clearEntries();
        BaseCanvas.clearInput();
    }

    /**
     * Allocates the per-cell arrays for a map of width x height with no flags, tile 0 and no
     * owners, and fills dirSlots for this width. It must run before any cell index is used,
     * because every neighbour offset depends on mapWidth.
     */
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
            BattleMenu.cellOwners[k] = -1;
            ++k;
        }
        dirSlots[0] = -BattleMenu.mapWidth;
        dirSlots[1] = 1;
        dirSlots[2] = BattleMenu.mapWidth;
        dirSlots[3] = -1;
    }

    /**
     * Does whatever setup a state needs and then sets levelId to the command, so the state change
     * happens even for commands with no case here.
     */
    static void handleCommand(int command) {
        switch (command) {
            case 0: {
                // State 0 counts frames from 0; update resets the game on the first frame.
                frameHeight = 0;
                frameCounter = 0;
                break;
            }
            case 1: {
                // Keeps the current seed so that state 1 can replay the generator from it.
                seedA = BaseCanvas.seed;
                battleTrack = 100;
                MainMenu.requestScreen(battleTrack, true);
                break;
            }
            // Back to the map with a 1x1 cursor whose single mark, 1, is skipped by
            // countAvailable.
            case 3: {
                boundsHeight = 1;
                boundsWidth = 1;
                nameBuffer[0] = 1;
                MainMenu.requestScreen(battleTrack, true);
                break;
            }
            // Path placement starts with a 1x1 footprint marked as free.
            case 4: {
                boundsHeight = 1;
                boundsWidth = 1;
                nameBuffer[0] = 2;
                break;
            }
            // Building placement: the footprint takes the selected type's size.
            case 5: {
                BattleMenu.loadLevel(selectedUnit);
                break;
            }
            // Opens the catalogue on its first row and first entry.
            case 6: {
                BattleMenu.selectEntry(0, 0);
                break;
            }
            // Both lists open with their first row selected.
            case 15: 
            case 12: {
                BaseCanvas.release(4);
                BaseCanvas.release(5);
                comboCount = 0;
                lineCount = 0;
                break;
            }
            // The detail panel opens on page 0.
            case 14: {
                doneCount = 0;
                break;
            }
            // The state 19 headings slide in from the screen width, and frameCounter drives the
            // tile transition that follows.
            case 19: {
                MainMenu.requestScreen(103, false);
                actionTimer = BaseCanvas.screenWidth;
                frameCounter = 0;
                break;
            }
            case 10: {
                choiceKind = 0;
                choiceIndex = 0;
                break;
            }
            case 20: {
                MainMenu.showMessageAt(240, 81);
                MainMenu.showMessageAt(241, 81);
                MainMenu.requestScreen(103, false);
                actionTimer = BaseCanvas.screenWidth;
                frameCounter = 0;
                break;
            }
            // frameCounter starts at -10, so the headings stay for ten frames after sliding in
            // before the transition runs.
            case 22: {
                MainMenu.requestScreen(102, false);
                actionTimer = BaseCanvas.screenWidth;
                frameCounter = -10;
                break;
            }
            // Joins text 32, MainMidlet.version and text 33 and wraps them into lines at most 176
            // pixels wide for scrollLines, then restarts the scroll from 0.
            case 24: {
                BaseCanvas.wrappedLineCount = BaseCanvas.wrapText(new StringBuffer().append(IconBank.getText(32)).append(MainMidlet.version).append(IconBank.getText(33)).toString(), BaseCanvas.largeLightFont, 176, BaseCanvas.wrappedLines, null);
                actionTimer = 0;
            }
        }
        levelId = command;
    }

    /**
     * Draws the background; for any state other than 0 the text lines also scroll up from the
     * bottom of the screen.
     */
    private static void scrollLines(int state) {
        clearScreen(0);

        if (state == 0) {
            drawImage(98, centerX, centerY, 3);
            return;
        }
        drawImage(99, centerX, centerY, 3);

        // Advance the scroll phase counter
        actionTimer += 1;
        int counter = screenHeight - actionTimer;

        // Draw each line that is on screen
        for (int idx = 0; idx < wrappedLineCount; idx++) {
            // Only lines that overlap the screen are drawn.
            if (counter < screenHeight && counter + 17 > 0) {
                // Draw drop shadow (offset by +1,+1)
                largeDarkFont.drawString(wrappedLines[idx], centerX + 1, counter + 1, 17);
                // Draw the text
                largeLightFont.drawString(wrappedLines[idx], centerX, counter, 17);
            }
            counter += 17;
        }

        primarySoftKey = 85;
    }

    /**
     * Paints one frame for the current levelId. Most states draw the map through drawScene with a
     * layer mask, then their own panel, and set the soft-key labels as they go. The fast-forward
     * bands are drawn last, over everything.
     */
    static void draw() {
        beginPaint();
        switch (levelId) {

            case 0:
                // Until update has run twice in state 0 (frameHeight 2), only the loading text
                // shows; then the map is revealed by the tile transition and command 3 enters the
                // map state.
                if (frameHeight < 2) {
                    clearScreen(0);
                    largeLightFont.drawCode(7, centerX, centerY, 3);
                } else {
                    drawScene(2);
                    int fadeResult = drawFadeTiles(frameCounter++, 1);
                    if (fadeResult != 0) {
                        handleCommand(3);
                    }
                }
                break;

            case 3:
            drawScene(7);
            secondarySoftKey = 86;
            primarySoftKey = 77;
                break;

            case 4:
                drawScene(7);
                secondarySoftKey = 81;
                primarySoftKey = 79;
                break;
            case 5:
                drawScene(7);
                secondarySoftKey = 81;
                primarySoftKey = 78;
                break;

            case 21:
            case 12:
            drawScene(2);
            drawEntryList();
                break;
            case 14:
                drawScene(2);
                drawDetailPanel();
                break;
            case 15:
                drawScene(2);
                drawHistoryPanel();
                break;
            case 13:
                drawScene(2);
                drawStatsPanel();
                break;

            // Each state 1 frame restores the saved seed and draws 150 values, so every frame
            // leaves the generator at the same point, 150 values past seedA.
            case 1:
                clearScreen(0);
                drawImage(99, centerX, centerY, 3);
                savedWave = seedA;
                for (int j = 0; j < 50; j++) {
                    nextRandom();
                    nextRandom();
                    nextRandom();
                }
                break;

            case 2:
                scrollLines(0);
                break;

            case 24:
                scrollLines(1);
                break;

            // Catalogue popup for the entry at pathTable[cursorCellX][cursorCellY]; the pair's
            // panel kind decides the layout.
            case 6:
                {
                drawScene(2);
                int pw = 230;
                int ph = 190;
                int popupX = centerX - 115;
                int popupY = centeredPanelY(ph);
                int centerLine = popupX + 115;
                int unit = selectedUnit;
                // panelKind is the second value of the selected pathTable pair.
                int panelKind = pathTable[cursorCellX][(cursorCellY << 1) + 1];
                BitmapFont f = largeLightFont;
                switch (panelKind) {
                    // Kind 0 is the path panel, with four sample tiles and the cost.
                    case 0: {
                    drawPanel(popupX, popupY, pw, ph, panelKind + 97, (selectedUnit == 0) ? 101 : 102, 1);
                    popupX += 12;
                    pw -= 24;

                    // Recipe rows: three tiles in a row and one below the middle one
                    int xStart = centerLine - 24 - 12;
                    int yF = popupY + 65;
                    MainMenu.drawShadedBox(xStart - 12, yF - 12, 96, 72, 20, 70, 170);
                    // With selectedUnit 0 the tiles come from edgeMaskTable masks 2, 14, 8 and 1
                    // (neighbour right; right, down and left; left; up), so the four tiles join
                    // into a T shape. Otherwise all four use the tile at column 0, row 3 of the
                    // sheet.
                    if (selectedUnit == 0) {
                        short tileA = edgeMaskTable[2];
                        drawRegion(40, xStart, yF, (tileA & 7) * 24, (tileA >> 3) * 24, 24, 24);
                        short tileB = edgeMaskTable[14];
                        drawRegion(40, xStart + 24, yF, (tileB & 7) * 24, (tileB >> 3) * 24, 24, 24);
                        short tileC = edgeMaskTable[8];
                        drawRegion(40, xStart + 48, yF, (tileC & 7) * 24, (tileC >> 3) * 24, 24, 24);
                        short tileD = edgeMaskTable[1];
                        drawRegion(40, xStart + 24, yF + 24, (tileD & 7) * 24, (tileD >> 3) * 24, 24, 24);
                    } else {
                        drawRegion(40, xStart, yF, 0, 72, 24, 24);
                        drawRegion(40, xStart + 24, yF, 0, 72, 24, 24);
                        drawRegion(40, xStart + 48, yF, 0, 72, 24, 24);
                        drawRegion(40, xStart + 24, yF + 24, 0, 72, 24, 24);
                    }

                    String combLabel = IconBank.getText(94) + IconBank.getText(95);
                    f.drawString(combLabel, centerLine, popupY + 126, 17);
                    // 25 is the amount applyModeAt charges per cell.
                    f.drawString(IconBank.getText(90) + formatNumber(25L), centerLine, popupY + 141, 17);
                    drawTextBox(largeLightFont, popupX, popupY + 158, 206, 103, null, 4, 0);
                    primarySoftKey = 78;
                    break;
                } case 1: {
                    int ptr = unit * 20;
                    drawPanel(popupX, popupY, pw, ph, 97 + cursorCellX, levelData[ptr + 16], 1);
                    popupX += 12;
                    pw -= 24;
                    // Cost label + cost bar
                    drawNumberWithLabel(popupX, popupY + 60, 90, formatNumber(levelData[ptr + 5]));
                    int costVal = levelData[ptr + 11]; int costMax2 = 80;
                    int labelY = popupY + 80;
                    int barX = largeLightFont.drawCode(91, popupX, labelY, 20);
                    barX += 5;
                    drawTiledBar(barX,
                            labelY + (largeLightFont.getLineHeight() - imageHeight(13)) / 2,
                            13, 14, 4, costVal, costMax2, 0);
                    drawNumberWithLabel(popupX, popupY + 100, 92, String.valueOf(levelData[ptr + 12]));
                    drawNumberWithLabel(popupX, popupY + 120, 94, String.valueOf(levelData[ptr + 7]));
                    // Sprite preview box
                    int boxX = popupX + 110; int boxY = popupY + 55;
                    int spriteX = boxX + 48; int spriteY = boxY + 50;
                    resetClip(); MainMenu.drawShadedBox(boxX, boxY, 96, 100, 20, 70, 170);
                    boxX += 3;
                    setClip(boxX, boxY, 90, 94);
                    // Flag 4 (script lock) shows only a text. Flag 2 shows the pay-and-wait state,
                    // flag 8 with no placed required type names that type, and otherwise the
                    // description and a sprite are shown.
                    byte flags = buildingFlags[unit];
                    if ((flags & 0x04) != 0) {
                        drawTextLines(largeLightFont, largeDarkFont, 165, null, boxX, boxY, 90, 100);
                        break;
                    }
                    if ((flags & 0x02) != 0) {
                        byte curTier = buildingLevels[unit];
                        if (curTier > 0) {
                            drawImage(74, spriteX, spriteY, 3);
                            resetClip();
                            drawTextLines(largeLightFont, largeDarkFont, 169, null, boxX, boxY, 90, 50);
                            // The meter shows hours passed out of the wait length; for example,
                            // with a field 9 value of 4 and 3 hours left it shows 1 of 4.
                            int barBase = levelData[ptr + 9];
                            int barVal = barBase - curTier;
                            drawMeter(spriteX - 35, spriteY, 70, 10, barVal, barBase);
                            break;
                        }
                        // Not yet paid: the soft key offers the purchase, which handleKeyPress
                        // confirms through pendingAction 170.
                        drawImage(74, spriteX, spriteY, 3);
                        drawTextLines(largeLightFont, largeDarkFont, 167, null, boxX, boxY, 90, 100);
                        drawTextBox(largeLightFont, popupX, popupY + 158, 206, 168, null, 4, 0);
                        primarySoftKey = 73;
                        break;
                    }
                    int skipCheck;
                    // buildingSlots[type + 2] counts the placed slots of the required type, so
                    // zero means none exists yet.
                    if ((flags & 0x08) != 0
                            && (skipCheck = levelData[ptr + 18]) != -1
                            && buildingSlots[skipCheck + 2] == 0) {
                        String forgeName = IconBank.getText(166) + IconBank.getText(levelData[skipCheck * 20 + 16]);
                        drawTextLines(largeLightFont, largeDarkFont, -1, forgeName, boxX, boxY, 90, 100);
                        break;
                    }
                    int statIdx = levelData[ptr + 17];
                    drawTextBox(largeLightFont, popupX, popupY + 158, 206, statIdx, null, 4, 0);
                    setClip(boxX, boxY, 90, 100);
                    int imageId = 46;
                    // Maps the building type to its preview image. Types without a case here, such
                    // as 0 and 7, keep image 46.
                    switch (unit) {
                        case 1:
                            imageId = 42;
                            break;
                        case 2:
                            imageId = 46;
                            break;
                        case 3:
                            imageId = 47;
                            break;
                        case 4:
                            imageId = 48;
                            break;
                        case 5:
                            imageId = 49;
                            break;
                        case 6:
                            imageId = 60;
                            break;
                        case 8:
                            imageId = 51;
                            break;
                        case 9:
                            imageId = 52;
                            break;
                        case 10:
                            imageId = 53;
                            break;
                        case 11:
                            imageId = 54;
                            break;
                        case 12:
                            imageId = 60;
                            break;
                        case 13:
                            imageId = 56;
                            break;
                        case 14:
                            imageId = 57;
                            break;
                        case 15:
                            imageId = 58;
                            break;
                        case 16:
                            imageId = 59;
                            break;
                        case 17:
                            imageId = 60;
                            break;
                        case 18:
                            imageId = 61;
                            break;
                        case 19:
                            imageId = 62;
                            break;
                        case 20:
                            imageId = 63;
                            break;
                        case 21:
                            imageId = 64;
                            break;
                        case 22:
                            imageId = 65;
                            break;
                        case 23:
                            imageId = 66;
                            break;
                        case 24:
                        case 25:
                        case 26:
                            imageId = unit + 43 - 24;
                            break;
                        case 27:
                        case 28:
                            imageId = unit + 67 - 27;
                            break;
                        case 29:
                        case 30:
                            imageId = unit + 69 - 29;
                            break;
                        case 31:
                            imageId = 71;
                            break;
                        case 32:
                            imageId = 72;
                            break;
                        case 33:
                            imageId = 73;
                            break;
                        default:
                            break;
                    }
                    int imageW = ImageCache.getWidth(imageId);
                    int imageH = ImageCache.getHeight(imageId);
                    int overflow;
                    if ((overflow = imageW - 84) > 0) {
                        // Too wide for the box: pan back and forth over time
                        int left = spriteX - 42;
                        int shift;
                        // shift runs 0..overflow..0 as a triangle wave over 2 * overflow frames.
                        // For example, a 120-pixel image has an overflow of 36 and pans over 72
                        // frames.
                        if ((shift = animFrame % (overflow << 1)) > overflow) {
                            shift = (overflow << 1) - shift;
                        }
                        int drawX = left - shift;
                        int drawY = spriteY - imageH / 2;
                        drawImage(imageId, drawX, drawY, 20);
                        // Types 12 and 6 get the same overlay images that drawBuildingSprite adds
                        // to them.
                        if (unit == 12) {
                            drawImage(55, drawX + 7, drawY + 23);
                        }
                        if (unit == 6) {
                            drawImage(50, drawX + 9, drawY + 23);
                        }
                    } else {
                        int drawX = spriteX - imageW / 2;
                        int drawY = spriteY - imageH / 2;
                        drawImage(imageId, drawX, drawY, 20);
                        if (unit == 12) {
                            drawImage(55, drawX + 7, drawY + 23);
                        }
                        if (unit == 6) {
                            drawImage(50, drawX + 9, drawY + 23);
                        }
                    }
                    resetClip();
                    primarySoftKey = 78;
                    break;
                }
                default:
                    break;
            }
                // Draw paging arrows (up/down) at the bottom centre of the dialog

                drawSprite(2, popupX + pw / 2 - 5, popupY + ph - 4 - bounceOffset, 10);
                drawSprite(3, popupX + pw / 2 + 5, popupY + ph - 4 + bounceOffset, 6);

                // Touch areas for the arrows
                addTouchZone(popupX + pw / 2 - 40, popupY + ph - 4 - 20, 40, 40, 2);
                addTouchZone(popupX + pw / 2, popupY + ph - 4 - 20, 40, 40, 3);
                secondarySoftKey = 74;
                if(pendingAction == 170){
                    // The confirmation shows half the placement cost, the same amount
                    // handleKeyPress charges.
                    int var7 = levelData[(selectedUnit * 20 + 5)]/2;
                    drawDialog(largeLightFont, IconBank.getText(170) + formatNumber(var7), 170, 60);
                    primarySoftKey = 71;
                    secondarySoftKey = 72;
                }
            }
            break;
            // Slot panel for activeUnit. It shows a timer panel while the slot is building, being
            // removed or levelling, and otherwise its scaled stats and the action caption.
            case 7:
            {
                drawScene(3);
                int pw = 200;
                int ph = 200;
                int dlgX = centerX - pw / 2;
                int dlgY = centeredPanelY(ph);
                int arrowX = dlgX + pw / 2;
                drawPanel(dlgX, dlgY, pw, ph, 201, -1, 0);
                dlgX += 12; pw -= 24;
                int idx = activeUnit; int uid = unitType[idx]; int ust = unitState[idx];
                int ubase = uid * 20; int ulvl = unitLevel[idx];

                // Unit name
                largeLightFont.drawCode(levelData[ubase + 16], arrowX, dlgY + 40, 3);
                int aw = imageWidth(1);                        // arrow width

                // Left prev arrow
                drawSprite(1, dlgX + aw / 2 + 4 - bounceOffset, dlgY + 40, 3);
                addTouchZone(dlgX + aw / 2 + 4 - 20, dlgY + 40 - 20, 40, 40, 4);
                // Right next arrow
                drawSprite(0, dlgX + pw - aw / 2 - 4 + bounceOffset, dlgY + 40, 3);
                addTouchZone(dlgX + pw - aw / 2 - 4 - 20, dlgY + 40 - 20, 40, 40, 5);

                // States 0, 6 and 7 show the countdown against the matching total from
                // computeDuration, halfBuildTime or thirdBuildTime.
                if (ust == 0) {
                    drawTimerPanel(dlgX, dlgY + 25, pw, 200, 209, slotProgress[idx], computeDuration(uid));
                } else if (ust == 6) {
                    drawTimerPanel(dlgX, dlgY + 25, pw, 200, 211, slotProgress[idx], halfBuildTime(idx));
                } else if (ust == 7) {
                    drawTimerPanel(dlgX, dlgY + 25, pw, 200, 210, slotProgress[idx], thirdBuildTime(idx));
                } else {
                    // Stats scale by the level multiplier in percent; for example, an income of 60
                    // at level 2 (150%) shows 90.
                    int tier = ulvl; int mult = levelMultipliers[tier];
                    drawCaption(dlgX, dlgY + 60, 202, formatNumber(levelData[ubase + 14] * mult / 100));
                    drawCaption(dlgX, dlgY + 79, 203, formatNumber(levelData[ubase + 6] * mult / 100));

                    // Cost bar
                    int cm = 80; // cost max
                    int cv = levelData[ubase + 11] * mult / 100;
                    largeLightFont.drawCode(204, dlgX, dlgY + 98, 6);
                    int bw = imageWidth(13), bh = imageHeight(13);
                    int barBase = dlgX + pw - bw * 4;
                    drawTiledBar(barBase, dlgY + 98 - bh / 2, 13, 14, 4, cv, cm, 1);

                    // Level bar, skipped for two kinds of units
                    int lvlKey = levelData[ubase + 15];
                    if (lvlKey != 5 && lvlKey != 3) {
                        largeLightFont.drawCode(205, dlgX, dlgY + 136, 6);
                        int barBase2 = dlgX + pw - bw * 3;
                        drawTiledBar(barBase2, dlgY + 136 - bh / 2, 13, 14, 3, tier, 3, 1);
                    }

                    // HP bar
                    int hp = unitHealth[idx];
                    // The health bar width is hp * 80 / max, so 50 out of 100 fills 40 pixels and
                    // reads 50%.
                    int mHp = levelData[ubase + 8];
                    int hpY = dlgY + 117 - 6;
                    largeLightFont.drawCode(206, dlgX, dlgY + 117, 6);
                    int hpW = 80; int hpBase = dlgX + pw - hpW;
                    MainMenu.drawShadedBox(hpBase, hpY, hpW, 12, 50, 50, 50);
                    MainMenu.drawShadedBox(hpBase, hpY, hp * hpW / mHp, 12, 50, 250, 50);
                    String hpS = (hp * 100 / mHp) + "%";
                    drawString(hpS, hpBase + 40, hpY + 6, 3);

                    // Action caption with its price
                    if (attackPhase != 0) {
                        int kind = 0, val2 = 0;
                        // Action 1 shows priceOf, the refund paid on removal; action 2 shows
                        // roundedPrice, the amount charged for the next level.
                        if (attackPhase == 1) { kind = 207; val2 = priceOf(idx); }
                        if (attackPhase == 2) { kind = 208; val2 = roundedPrice(idx); }
                        String s = IconBank.getText(kind) + " (" + formatNumber(val2) + ")";
                        int sw = largeDarkFont.measure(s);
                        int bw2 = 88;
                        // The caption box widens to the text width plus 12 pixels when the text
                        // does not fit in 88.
                        if (sw > bw2 - 12) bw2 = sw + 12;
                        MainMenu.drawShadedBox(arrowX - bw2 / 2, dlgY + 170, bw2, 18, 20, 145, 255);
                        drawString(s, arrowX, dlgY + 170 + 9, 3);

                        // Up/down arrows when there is more than one choice
                        if (mouseY > 1) {
                            int by = dlgY + 170;
                            drawSprite(2, arrowX, by - bounceOffset, 33);
                            addTouchZone(arrowX - 20, by - 40, 40, 40, 2);
                            by += 18;
                            drawSprite(3, arrowX, by + bounceOffset, 17);
                            addTouchZone(arrowX - 20, by, 40, 40, 3);
                        }
                        primarySoftKey = 73;
                    }
                }
                secondarySoftKey = 74;

                // Overlays
                if (pendingAction == 213) {
                    // 213 confirms paying roundedPrice for a level; 214 confirms removal for
                    // priceOf.
                    int bcost = roundedPrice(activeUnit);
                    drawDialog(largeLightFont, IconBank.getText(213) + formatNumber(bcost), 170, 60);
                    primarySoftKey = 71; secondarySoftKey = 72;
                } else if (pendingAction == 214) {
                    int ucost = priceOf(activeUnit);
                    drawDialog(largeLightFont, IconBank.getText(214) + formatNumber(ucost), 170, 60);
                    primarySoftKey = 71; secondarySoftKey = 72;
                }
            }
            break;
            case 17:
                drawScene(7);
                primarySoftKey = 88; secondarySoftKey = 81;
                break;
            case 16:
                drawScene(7);
                primarySoftKey = 87; secondarySoftKey = 81;
                break;
            // Entity panel for activeSlot: morale as a tiled bar, four stats as coloured bars, and
            // the remaining lifetime.
            case 8:
            {
                drawScene(3);
                int pw = 200;
                int ph = 200;
                int dlgX = centerX - pw / 2;
                int dlgY = centeredPanelY(ph);
                drawPanel(dlgX, dlgY, pw, ph, 215, -1, (population > 1) ? 1 : 0);
                dlgX += 12; pw -= 24;
                int idx = activeSlot;
                largeLightFont.drawCode(216, dlgX, dlgY + 40, 6);
                drawTiledBar(dlgX + pw - imageWidth(13) * 4, dlgY + 40 - imageHeight(13) / 2, 13, 14, 4, entityMorale[idx], 80, 1);
                int xx = dlgX + 5;
                largeLightFont.drawCode(217, dlgX, dlgY + 60, 6);
                drawStatBar(xx, dlgY + 60 + 9, 100, 10, entityStatA[idx], 100);
                largeLightFont.drawCode(218, dlgX, dlgY + 90, 6);
                drawStatBar(xx, dlgY + 90 + 9, 100, 10, entityStatB[idx], 100);
                largeLightFont.drawCode(219, dlgX, dlgY + 120, 6);
                drawStatBar(xx, dlgY + 120 + 9, 100, 10, entityStatC[idx], 100);
                largeLightFont.drawCode(220, dlgX, dlgY + 150, 6);
                drawStatBar(xx, dlgY + 150 + 9, 100, 10, entityFatigue[idx], 100);
                largeLightFont.drawCode(221, dlgX, dlgY + 180, 6);
                int ep = entityHealth2[idx];
                if (ep >= 24) {
                    largeLightFont.drawString(String.valueOf(ep / 24) + IconBank.getText(222), dlgX + pw, dlgY + 180, 10);
                } else {
                    largeLightFont.drawString(String.valueOf(ep) + IconBank.getText(223), dlgX + pw, dlgY + 180, 10);
                }
            }
            secondarySoftKey = 81;
            break;
            // Two headings slide in from opposite sides. actionTimer loses a third each frame (for
            // example 240, 160, 107, 72, 48, ...) until it is below 3, then frameCounter counts up
            // from -10.
            case 22:
                drawScene(3);
                if ((actionTimer -= actionTimer / 3) < 3) {
                    actionTimer = 0;
                    frameCounter++;
                }
                // While frameCounter is below 0 the headings are held; from 0 the closing tiles
                // run, and command 23 follows when they finish.
                if (frameCounter < 0) {
                    int var1 = centerY - 15;
                    int var5 = centerY + 15;
                    drawShadowedText(headerFont, 234, centerX - actionTimer, var1, 0, 1);
                    drawShadowedText(headerFont, 235, centerX + actionTimer, var5, 0, 1);
                } else if (drawFadeTiles(frameCounter, 0) != 0) {
                    handleCommand(23);
                }
                break;
            // Same slide-in as state 22. Once it settles, the tile transition is drawn each frame
            // and the headings stay on top of it.
            case 19:
            {
                drawScene(3);
                if ((actionTimer -= actionTimer / 3) < 3) {
                    actionTimer = 0;
                    drawFadeTiles(frameCounter++, 0);
                }
                drawShadowedText(headerFont, 236, centerX - actionTimer, screenHeight / 3, 1, 1);
                drawShadowedText(headerFont, 237, centerX + actionTimer, screenHeight / 3 + 30, 1, 1);
                primarySoftKey = 85;
                break;
            }
            case 11:
                // Animated cursor on the selected grid cell
                drawScene(7);
                int fcol = choiceKind == 0 ? 558 : 598;
                // Cells are 24 pixels; gridOffsetX and baseY offset the grid on screen, and 12 is
                // added to centre on the cell.
                int posX = cursorX * 24 + gridOffsetX;
                int posY = cursorY * 24 + baseY;
                int frm = fcol + animFrame % 4;
                drawSprite(frm, posX + 12, posY + 12, 33);
                primarySoftKey = 85; secondarySoftKey = 81;
                break;

            // Like state 19, but the transition only advances while MainMenu has no screen change
            // pending.
            case 20:
                drawScene(3);
                if ((actionTimer -= actionTimer / 3) < 3) {
                    actionTimer = 0;
                    if (MainMenu.pendingScreen == -1) drawFadeTiles(frameCounter++, 0);
                }
                drawShadowedText(headerFont, 236, centerX - actionTimer, screenHeight / 3, 1, 1);
                drawShadowedText(headerFont, 237, centerX + actionTimer, screenHeight / 3 + 30, 1, 1);
                primarySoftKey = 85;
                break;

            // Choice panel: kind 0 or 1 with amount row choiceIndex, its price and a preview
            // sprite. A disabled kind shows text 165 instead of the amount and price.
            case 10:
            {
                drawScene(2);
                int pw = 230;
                int ph = 180;
                int dlgX = centerX - pw / 2;
                int dlgY = centeredPanelY(ph);
                drawPanel(dlgX, dlgY, pw, ph, 172 + choiceKind, -1, 1);
                dlgX += 12; pw -= 24;
                // Since && binds tighter than ||, kind 0 is checked against bit 0x20000000 and
                // kind 1 against 0x10000000.
                if (choiceKind == 0 && ((disabledFlags & 0x20000000) != 0) || choiceKind == 1 && ((disabledFlags & 0x10000000) != 0)) {
                    drawTextLines(largeLightFont, altFont, 165, null, dlgX, dlgY + 40, 206, 70);
                } else {
                    int price = pointsTable[choiceIndex * 2];
                    // Amount and price labels
                    String riceS = IconBank.getText(176) + " " + price;
                    riceS += IconBank.getText(177);
                    largeLightFont.drawString(riceS, dlgX + 103, dlgY + 40 + 9, 3);

                    String coinS = IconBank.getText(178) + " " + formatNumber(pointsTable[choiceIndex * 2 + 1]);
                    largeLightFont.drawString(coinS, dlgX + 103, dlgY + 60 + 18 + 9, 3);
                    // Up/down arrows to change the amount
                    int ax = dlgX + 103, ay = dlgY + 40 + 2;
                    drawSprite(2, ax, ay - bounceOffset, 33);
                    addTouchZone(ax - 20, ay - 40, 40, 40, 2);
                    ay = dlgY + 40 + 18;
                    drawSprite(3, ax, ay + bounceOffset, 17);
                    addTouchZone(ax - 20, ay, 40, 40, 3);
                    primarySoftKey = 73;
                }
                drawTextLines(largeLightFont, null, 174 + choiceKind, null, dlgX, dlgY + 110, 166, 58);
                int bw = 35, bh = 45;
                int bx = dlgX + 206 - bw;
                int by = dlgY + 110 + 9;
                MainMenu.drawShadedBox(bx, by, bw, bh, 20, 70, 170);
                // Kind 1 uses sprite base 598, the frames setEntityFrames gives kind 7; the other
                // kinds use 558, as for kind 6.
                int spr = choiceKind != 0 && choiceKind != 2 ? 598 : 558;
                drawSprite(spr + animFrame % 4, bx + 17, by + 22, 3);
                secondarySoftKey = 81;
            }
            break;

            case 9:
                drawScene(3);
                break;

            default:
                break;
        }

        // Two striped bands across the screen, jittered each frame

        if (fastForward) {
            // The bands sit at one third and two thirds of the screen height.
            int midY1 = screenHeight / 3;
            int col = 30;
            int row = 10;
            // Each 30x10 strip is clipped and drawn from image 87 at a random offset of up to 10
            // pixels, so the bands jitter every frame.
            int xStart = -randomRange(0, 10);
            int yStart = midY1 - randomRange(0, 10);
            int xx = 0;
            while (xx < screenWidth) {
                setClip(xx, midY1, col, row);
                drawImage(87, xStart + xx, yStart);
                xStart = -randomRange(0, 10);
                yStart = midY1 - randomRange(0, 10);
                xx += col;
            }
            int midY2 = midY1 + midY1;
            xStart = -randomRange(0, 10);
            yStart = midY2 - randomRange(0, 10);
            xx = 0;
            while (xx < screenWidth) {
                setClip(xx, midY2, col, row);
                drawImage(87, xStart + xx, yStart);
                xStart = -randomRange(0, 10);
                yStart = midY2 - randomRange(0, 10);
                xx += col;
            }
            resetClip();
        }
    }

    // Draws a screen transition made of growing or shrinking squares; returns 1 once it has finished.
    private static int drawFadeTiles(int step, int direction) {
        // Tiles are one eighth of the screen width square. Each row starts one step behind the row
        // above and each column one step behind the one to its left, so the squares sweep
        // diagonally.
        int cellSize = BaseCanvas.screenWidth / 8;
        int delay = 0;
        BaseCanvas.resetClip();
        for (int y = 0; y < BaseCanvas.screenHeight; y += cellSize) {
            delay = step--;
            for (int x = 0; x < BaseCanvas.screenWidth; x += cellSize) {
                // Direction 0 grows squares: a delay of 1..5 draws delay/6 of the size, and 6 or
                // more draws a full square. Direction 1 is the reverse: full below 0, shrinking
                // over 0..5, gone from 6.
                if (direction == 0) {
                    if (delay > 0) {
                        if (delay < 6) {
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
        // delay now holds the last tile's delay minus one. The transition is done when that is at
        // least 6, which is when step is at least rows + 13; for example, 11 rows finish at step
        // 24.
        if (delay < 6) {
            return 0;
        }
        return 1;
    }

    // Bit 0 of layers draws map overlays and the cursor, bit 1 the top bar, bit 2 the info panel.
    static void drawScene(int layers) {
        // A change in screen size clamps the view target again against the new size.
        if (viewWidth != BaseCanvas.screenWidth || viewHeight != BaseCanvas.screenHeight) {
            viewWidth = BaseCanvas.screenWidth;
            viewHeight = BaseCanvas.screenHeight;
            setViewOrigin(viewX, viewY);
        }
        gridOffsetX = -viewX;
        BattleMenu.baseY = -viewY;
        // Tiles are drawn from the one holding the view's top-left corner, each clipped to its
        // 24x24 cell of sheet 40.
        int firstColumn = viewX / 24;
        int row = viewY / 24;
        int startX = firstColumn * 24 + gridOffsetX;
        int startY = row * 24 + BattleMenu.baseY;
        int width = viewWidth;
        int height = viewHeight;
        Image tiles = ImageCache.getImage(40);
        for (int y = startY; y < height; y += 24) {
            int tile = firstColumn + row * mapWidth;
            row++;
            for (int x = startX; x < width; x += 24) {
                int tileIndex = cellMarks[tile] & 0xff;
                BaseCanvas.graphics.setClip(x, y, 24, 24);
                BaseCanvas.graphics.drawImage(tiles, x - (tileIndex & 7) * 24, y - (tileIndex >> 3) * 24, 20);
                int flags;
                // 0x380003 selects the mark bits and the bonus index. A mark draws sprite 43..45;
                // otherwise the bonus sprite animates with its pair's timer.
                if (((flags = tileFlags[tile]) & 0x380003) != 0) {
                    int mark;
                    if ((mark = flags & 3) != 0) {
                        BaseCanvas.drawSprite(42 + mark, x, y);
                    } else {
                        // ((bits 19-21) - 1) << 1 is the index of the timer of the bonus pair
                        // stored on this cell.
                        BaseCanvas.drawSprite(46 + (cooldownTimers[((flags & 0x380000) >> 19) - 1 << 1] & 3), x + 12, y + 12, 3);
                    }
                }
                tile++;
            }
        }
        if ((layers & 1) != 0) {
            switch (levelId) {
                case 3:
                    {
                        // Frame around the building under the cursor
                        short left = 0;
                        int top = 0;
                        int frameWidth = 0;
                        int frameHeight = 0;
                        byte building;
                        if ((building = cellOwners[cursorCell]) != -1) {
                            left = slotPixelX[building];
                            short baseY = buildingY[building];
                            int typeOffset = unitType[building] * 20;
                            frameWidth = levelData[typeOffset + 1] * 24;
                            frameHeight = levelData[typeOffset + 2] * 24;
                            top = baseY - frameHeight;
                        }
                        if (frameWidth > 0) {
                            int frameLeft = left + (gridOffsetX - 8);
                            int frameTop = top + (BattleMenu.baseY - 8);
                            frameWidth += 16;
                            frameHeight += 16;
                            // Border image 75 has 8-pixel corners. Its middle section, edgeLength
                            // pixels long, repeats along each side, and the last piece is clipped
                            // to what remains.
                            int edgeLength = ImageCache.getWidth(75) - 16;
                            Image border = ImageCache.getImage(75);
                            int x = frameLeft + 8;
                            int remaining;
                            for (remaining = frameWidth - 16; remaining > edgeLength; remaining -= edgeLength) {
                                BaseCanvas.graphics.setClip(x, frameTop, edgeLength, 8);
                                BaseCanvas.graphics.drawImage(border, x - 8, frameTop, 20);
                                BaseCanvas.graphics.setClip(x, frameTop + frameHeight - 8, edgeLength, 8);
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
        // One bubble pass per frame keeps the list nearly sorted as entities move.
        sortDrawOrder();
        int viewRight = viewWidth;
        int viewBottom = viewHeight;
        // Unit positions are in 1/256 pixels
        int minX;
        int maxX = (minX = viewX << 8) + (viewWidth << 8);
        int minY;
        int maxY = (minY = viewY << 8) + (viewHeight << 8);
        // Margins of 10 pixels left, right and above and 25 below (2560 and 6400 in 1/256 units)
        // let sprites that overlap the edge still be drawn.
        minX -= 2560;
        maxX += 2560;
        maxY += 6400;
        // Entity sprites are drawn 54 pixels left of and 50 pixels above their anchor. The hover
        // box uses the same shift, so it tests whether the anchor lies in the cursor cell.
        int unitOffsetX = gridOffsetX - 54;
        int unitOffsetY = BattleMenu.baseY - 50;
        int hoverLeft;
        int hoverRight = (hoverLeft = gridOffsetX + cursorX * 24 - 54) + 24;
        int hoverTop;
        int hoverBottom = (hoverTop = BattleMenu.baseY + cursorY * 24 - 50) + 24;
        focusIndex = -1;
        int entry;
        // Entries below 200 are units, the rest are buildings offset by 200
        for (int i = 0; i < 300 && (entry = drawOrder[i]) != -1; i++) {
            if (entry < 200) {
                int unitPosX = entityPixelX[entry];
                int unitPosY = entityPixelY[entry];
                if (minX < unitPosX && unitPosX < maxX && minY < unitPosY && unitPosY < maxY) {
                    int screenX = unitPosX / 256 + unitOffsetX;
                    int screenY = unitPosY / 256 + unitOffsetY;
                    short sprite = entityPrevX[entry];
                    byte state;
                    // Only idle, walking and stuck entities (actions 0..4 and 102) are drawn.
                    // Those inside a building or waiting at the base are hidden, and only drawn
                    // entities can become focusIndex.
                    if ((state = entityAction[entry]) <= 4 || state == 102) {
                        BaseCanvas.drawSprite(sprite, screenX, screenY);
                        if (screenX > hoverLeft && screenX < hoverRight && screenY > hoverTop && screenY < hoverBottom) {
                            focusIndex = entry;
                        }
                    }
                }
            } else {
                entry -= 200;
                int boundsOffset = unitType[entry] << 3;
                int baseX = slotPixelX[entry] + gridOffsetX;
                int baseY = buildingY[entry] + BattleMenu.baseY;
                // Building bounds come from offsetTable and are culled against the screen.
                int left = baseX + offsetTable[boundsOffset];
                int top = baseY + offsetTable[boundsOffset + 1];
                int right = left + offsetTable[boundsOffset + 6];
                int bottom = top + offsetTable[boundsOffset + 7];
                if (left < viewRight && top < viewBottom && right > 0 && bottom > 0) {
                    if (drawBuildings) {
                        // The three countdown states draw a panel with a progress meter, states
                        // 1..4 the sprite, and state 5 a looping sprite 52..56 over every
                        // footprint cell.
                        switch (unitState[entry]) {
                            case 0:
                                drawBuildingFramed(baseX, baseY, entry, computeDuration(unitType[entry]));
                                break;
                            case 1:
                                {
                                    int drawX = baseX + offsetTable[boundsOffset];
                                    int drawY = baseY + offsetTable[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    // State 1 adds alert sprite 21 when BaseCanvas.showAlerts is
                                    // set.
                                    if (BaseCanvas.showAlerts) {
                                        BaseCanvas.drawSprite(21, drawX, drawY);
                                    }
                                    break;
                                }
                            case 2:
                                {
                                    int drawX = baseX + offsetTable[boundsOffset];
                                    int drawY = baseY + offsetTable[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    break;
                                }
                            case 3:
                                {
                                    int drawX = baseX + offsetTable[boundsOffset];
                                    int drawY = baseY + offsetTable[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    break;
                                }
                            case 4:
                                {
                                    int drawX = baseX + offsetTable[boundsOffset];
                                    int drawY = baseY + offsetTable[boundsOffset + 1];
                                    BaseCanvas.resetClip();
                                    drawBuildingSprite(drawX, drawY, entry);
                                    // Icon bobbing above the building
                                    int bob = BaseCanvas.sinFixed(BaseCanvas.ticks << 15) * 10 >> 16;
                                    BaseCanvas.drawSprite(22, drawX + (right - left) / 2, drawY + ((bottom - top) / 2 - bob), 3);
                                    break;
                                }
                            case 5:
                                {
                                    int typeOffset = unitType[entry] * 20;
                                    int columns = levelData[typeOffset + 1];
                                    int rows = levelData[typeOffset + 2];
                                    int rowTop = baseY - rows * 24;
                                    int sprite = 52 + slotProgress[entry] / 2 % 5;
                                    for (int tileRow = 0; tileRow < rows; tileRow++) {
                                        for (int tileColumn = 0; tileColumn < columns; tileColumn++) {
                                            BaseCanvas.drawSprite(sprite, baseX + tileColumn * 24, rowTop + tileRow * 24);
                                        }
                                    }
                                    break;
                                }
                            case 6:
                                drawBuildingFramed(baseX, baseY, entry, halfBuildTime(entry));
                                break;
                            case 7:
                                drawBuildingFramed(baseX, baseY, entry, thirdBuildTime(entry));
                                break;
                            default:
                                break;
                        }
                    } else if ((BaseCanvas.ticks & 1) == 0) {
                        BaseCanvas.resetClip();
                        drawFootprintBox(baseX, baseY, entry);
                    }
                    // The occupant badge appears only for types with a visitor capacity and shows
                    // slotFlag.
                    if (showWorkerBadges != 0 && levelData[unitType[entry] * 20 + 12] > 0) {
                        int badgeHeight = BaseCanvas.spriteHeight(20);
                        int badgeX = left + 1;
                        int badgeY = bottom - badgeHeight - 1;
                        BaseCanvas.drawSprite(20, badgeX, badgeY);
                        byte workers = slotFlag[entry];
                        BaseCanvas.smallDarkFont.drawString(String.valueOf(workers), badgeX + 9, badgeY + 4, 6);
                    }
                    // One star per level, stacked upward from the bottom-right corner.
                    if (showLevelStars != 0) {
                        int starX = right - BaseCanvas.spriteWidth(12);
                        int starY = bottom;
                        byte stars = unitLevel[entry];
                        for (int star = 0; star < stars; star++) {
                            starY -= BaseCanvas.spriteHeight(12);
                            BaseCanvas.drawSprite(12, starX, starY);
                        }
                    }
                }
            }
        }
        // The footprint marks in nameBuffer are drawn over the cursor cells in row order.
        if ((layers & 1) != 0) {
            int cellY = cursorY * 24 + BattleMenu.baseY;
            int cell = 0;
            BaseCanvas.resetClip();
            for (int cursorRow = 0; cursorRow < boundsHeight; cursorRow++) {
                int cellX = cursorX * 24 + gridOffsetX;
                for (int cursorColumn = 0; cursorColumn < boundsWidth; cursorColumn++) {
                    switch (nameBuffer[cell++]) {
                        case 1:
                            BaseCanvas.drawSprite(77, cellX, cellY);
                            break;
                        case 2:
                            BaseCanvas.drawSprite(76, cellX, cellY);
                            break;
                        case 3:
                            BaseCanvas.drawSprite(78, cellX, cellY);
                            break;
                        default:
                            break;
                    }
                    cellX += 24;
                }
                cellY += 24;
            }
            // State 3 shows an icon and actionHint for what select would do, in the same order
            // useCell checks: mark, bonus, walker, then building (the repair icon below maximum
            // health minus 4).
            switch (levelId) {
                case 3:
                    {
                        int icon = -1;
                        if ((tileFlags[cursorCell] & 3) != 0) {
                            icon = 29;
                            BaseCanvas.actionHint = 87;
                        } else if ((tileFlags[cursorCell] & 0x380000) != 0) {
                            icon = 25;
                            BaseCanvas.actionHint = 89;
                        } else if (focusIndex != -1) {
                            if (entityType[focusIndex] <= 5) {
                                icon = 37;
                                BaseCanvas.actionHint = 76;
                            }
                        } else if (cellOwners[cursorCell] != -1) {
                            byte building = cellOwners[cursorCell];
                            byte type = unitType[building];
                            int required = levelData[type * 20 + 8];
                            if (unitHealth[building] < required - 4) {
                                icon = 33;
                                BaseCanvas.actionHint = 88;
                            } else {
                                icon = 37;
                                BaseCanvas.actionHint = 76;
                            }
                        }
                        if (icon != -1) {
                            int cursorCenterX = cursorX * 24 + boundsWidth * 24 / 2 + gridOffsetX;
                            int cursorCenterY = cursorY * 24 + boundsHeight * 24 / 2 + BattleMenu.baseY;
                            BaseCanvas.drawSprite(icon + (BaseCanvas.animFrame & 3), cursorCenterX, cursorCenterY, 33);
                        }
                        break;
                    }
                // In the placement states the cursor icon blinks.
                case 4:
                case 5:
                    {
                        int cursorCenterX = cursorX * 24 + boundsWidth * 24 / 2 + gridOffsetX;
                        int cursorCenterY = cursorY * 24 + boundsHeight * 24 / 2 + BattleMenu.baseY;
                        BaseCanvas.drawSprite(23 + (BaseCanvas.blinkFrame & 1), cursorCenterX, cursorCenterY, 33);
                        break;
                    }
                case 16:
                    {
                        int cursorCenterX = cursorX * 24 + boundsWidth * 24 / 2 + gridOffsetX;
                        int cursorCenterY = cursorY * 24 + boundsHeight * 24 / 2 + BattleMenu.baseY;
                        int icon = 37;
                        if ((tileFlags[cursorCell] & 3) != 0) {
                            icon = 37 + (BaseCanvas.blinkFrame & 1);
                        }
                        BaseCanvas.drawSprite(icon, cursorCenterX, cursorCenterY, 33);
                        break;
                    }
                case 17:
                    {
                        int cursorCenterX = cursorX * 24 + boundsWidth * 24 / 2 + gridOffsetX;
                        int cursorCenterY = cursorY * 24 + boundsHeight * 24 / 2 + BattleMenu.baseY;
                        int icon = 33;
                        if (cellOwners[cursorCell] != -1) {
                            icon = 33 + (BaseCanvas.blinkFrame & 1);
                        }
                        BaseCanvas.drawSprite(icon, cursorCenterX, cursorCenterY, 33);
                        break;
                    }
                default:
                    break;
            }
        }
        // Floating texts: three values each (remaining time, x offset, y offset)
        int textX = gridOffsetX;
        int textY = BattleMenu.baseY;
        int dataIndex = 0;
        for (int textIndex = 0; textIndex < 4; textIndex++) {
            // The post-decrement runs even when the count is already 0 or below, so unused slots
            // keep going negative; addMessage's lowest-value pick therefore reuses the slot that
            // has been idle longest.
            if (messageSlots[dataIndex]-- > 0) {
                String text = labelTexts[textIndex];
                BaseCanvas.smallDarkFont.drawString(text, textX + 1 + messageSlots[dataIndex + 1], textY + 1 + messageSlots[dataIndex + 2], 3);
                BaseCanvas.smallLightFont.drawString(text, textX + messageSlots[dataIndex + 1], textY + messageSlots[dataIndex + 2], 3);
                // The text rises one pixel per frame.
                messageSlots[dataIndex + 2]--;
            }
            dataIndex += 3;
        }
        // Top bar: day number, a clock made from timeMinutes, walker count and score, plus a
        // countdown meter while the script countdown is on.
        if ((layers & 2) != 0) {
            int leftPanelWidth = BaseCanvas.spriteWidth(7);
            BaseCanvas.drawSprite(7, 0, 0);
            BaseCanvas.drawStrip(leftPanelWidth, 0, 80, -1, 4, 5);
            int rightPanelX = BaseCanvas.screenWidth - BaseCanvas.spriteWidth(8);
            BaseCanvas.drawSprite(8, rightPanelX, 0);
            BaseCanvas.drawStrip(rightPanelX - 60, 0, 60, 6, 4, -1);
            BaseCanvas.smallLightFont.drawString(String.valueOf(MainMenu.day + 1), 16, 18, 3);
            int clockX = leftPanelWidth;
            BaseCanvas.drawSprite(10, clockX, 12, 6);
            BaseCanvas.formatArgs[0] = MainMenu.timeMinutes / 60;
            // timeMinutes * 24 * 60 / 1440 equals timeMinutes, so this is timeMinutes % 60; for
            // example, 615 shows 10:15.
            BaseCanvas.formatArgs[1] = MainMenu.timeMinutes * 24 * 60 / 1440 % 60;
            BaseCanvas.drawString(BaseCanvas.format("%d:%02d"), clockX + 1 + BaseCanvas.spriteWidth(10), 12, 6);
            BaseCanvas.drawSprite(9, clockX + 45, 12, 6);
            BaseCanvas.smallLightFont.drawString(String.valueOf(population), clockX + 45 + 1 + BaseCanvas.spriteWidth(9), 12, 6);
            int moneyX = BaseCanvas.screenWidth - BaseCanvas.spriteWidth(8);
            BaseCanvas.formatNumber(MainMenu.totalScore);
            BaseCanvas.smallLightFont.drawString(BaseCanvas.formatNumber(MainMenu.totalScore), moneyX, 12, 10);
            if (cooldownEnabled != 0) {
                drawMeter(leftPanelWidth, BaseCanvas.spriteHeight(4), 80, 8, cooldown, countdownStart);
            }
        }
        // Bottom bar: a history entry while one is pending, otherwise details of the building,
        // entity or mark under the cursor.
        if ((layers & 4) != 0) {
            int showMessage = 1;
            // In state 17 a building under the cursor hides the history bar, so its details show
            // instead.
            if (frameWidth == -1 || levelId == 17 && cellOwners[cursorCell] != -1) {
                showMessage = 0;
            }
            if (showMessage != 0) {
                if (frameWidth != -1) {
                    int messageId = chainTable[frameWidth * 5];
                    int boxHeight = BaseCanvas.spriteHeight(4);
                    int boxWidth;
                    if ((boxWidth = BaseCanvas.screenWidth - 110) > 200) {
                        boxWidth = 200;
                    }
                    int boxY = BaseCanvas.screenHeight - boxHeight;
                    int boxX;
                    BaseCanvas.drawStrip(boxX = BaseCanvas.centerX - boxWidth / 2, boxY, boxWidth, 16, 17, 18);
                    // When drawTextBox returns nonzero the bar moves on to the next newer entry;
                    // after index 0 it becomes -1 and the bar closes.
                    if (BaseCanvas.drawTextBox(BaseCanvas.largeLightFont, boxX + 10, boxY + boxHeight / 2, boxWidth - 20, messageId, buildHistoryText(frameWidth), 3, 464) != 0) {
                        frameWidth--;
                    }
                }
                return;
            }
            BaseCanvas.resetClip();
            byte building;
            // Building name and a health bar scaled to field 8.
            if ((building = cellOwners[cursorCell]) != -1) {
                int typeOffset = unitType[building] * 20;
                int nameId = levelData[typeOffset + 16];
                int panelX = BaseCanvas.centerX - 60;
                int panelY = BaseCanvas.screenHeight - 16 - 2 - 12 - 2;
                MainMenu.drawShadedBox(panelX, panelY, 120, 16, 20, 145, 255);
                BaseCanvas.drawTextBox(BaseCanvas.smallLightFont, panelX + 4, panelY + 8, 112, nameId, null, 2, 21);
                panelY += 18;
                drawStatBar(panelX, panelY, 120, 12, unitHealth[building], levelData[typeOffset + 8]);
                return;
            }
            if (focusIndex != -1) {
                int panelX = BaseCanvas.centerX - 60;
                int panelY = BaseCanvas.screenHeight - 16 - 2;
                int labelId = 93;
                switch (entityType[focusIndex]) {
                    case 6:
                        labelId = 172;
                        break;
                    case 7:
                        labelId = 173;
                        break;
                    default:
                        break;
                }
                MainMenu.drawShadedBox(panelX, panelY, 120, 16, 20, 145, 255);
                BaseCanvas.drawTextBox(BaseCanvas.smallLightFont, panelX + 4, panelY + 8, 112, focusIndex, IconBank.getText(labelId), 2, 21);
                return;
            }
            if ((tileFlags[cursorCell] & 3) != 0) {
                int panelX = BaseCanvas.centerX - 60;
                int panelY = BaseCanvas.screenHeight - 16 - 2;
                MainMenu.drawShadedBox(panelX, panelY, 120, 16, 20, 145, 255);
                BaseCanvas.drawTextBox(BaseCanvas.smallLightFont, panelX + 4, panelY + 8, 112, 96, null, 2, 21);
            }
        }
    }

    /**
     * Marks an unmarked cell with the value from randomRange(1, 4) in bits 0-1 and counts it. A
     * cell that is already marked keeps its mark and the count is unchanged.
     */
    private static void markCell(int tile) {
        if ((tileFlags[tile] & 3) == 0) {
            int mark = BaseCanvas.randomRange(1, 4);
            tileFlags[tile] |= mark;
            flaggedCount++;
        }
    }

    /**
     * Clears the mark bits and uncounts the cell. Cells without a mark are untouched, so
     * flaggedCount stays equal to the number of marked cells.
     */
    private static void unmarkCell(int tile) {
        if ((tileFlags[tile] & 3) != 0) {
            tileFlags[tile] &= ~3;
            flaggedCount--;
        }
    }

    /**
     * Draws a slot's building image by type at its sprite origin. For types with inner spots it
     * also draws each occupant's current frame at that type's offsets, taken from pathNodes. Types
     * 24..26, 27..28 and 29..30 map to runs of consecutive images, type 7 draws nothing, and
     * unknown types get a footprint box.
     */
    private static void drawBuildingSprite(final int x, final int y, final int slot) {
        switch (unitType[slot]) {
            case 0: {
                BaseCanvas.drawImage(41, x, y);
                break;
            }
            case 1: {
                BaseCanvas.drawImage(42, x, y);
                break;
            }
            case 2: {
                BaseCanvas.drawImage(46, x, y);
                break;
            }
            case 3: {
                BaseCanvas.drawImage(47, x, y);
                break;
            }
            case 4: {
                BaseCanvas.drawImage(48, x, y);
                break;
            }
            case 5: {
                BaseCanvas.drawImage(49, x, y);
                break;
            }
            case 6: {
                BaseCanvas.drawImage(60, x, y);
                BaseCanvas.drawImage(50, x + 9, y + 23);
                break;
            }
            case 8: {
                BaseCanvas.drawImage(51, x, y);
                break;
            }
            case 9: {
                BaseCanvas.drawImage(52, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 3; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsX[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsX[(i << 1) + 1];
                            BaseCanvas.drawSprite(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 10: {
                BaseCanvas.drawImage(53, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 4; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsY[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsY[(i << 1) + 1];
                            BaseCanvas.drawSprite(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 11: {
                BaseCanvas.drawImage(54, x, y);
                break;
            }
            case 12: {
                BaseCanvas.drawImage(60, x, y);
                BaseCanvas.drawImage(55, x + 7, y + 23);
                break;
            }
            case 13: {
                BaseCanvas.drawImage(56, x, y);
                break;
            }
            case 14: {
                BaseCanvas.drawImage(57, x, y);
                break;
            }
            case 15: {
                BaseCanvas.drawImage(58, x, y);
                break;
            }
            case 16: {
                BaseCanvas.drawImage(59, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 4; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsA[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsA[(i << 1) + 1];
                            BaseCanvas.drawSprite(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 17: {
                BaseCanvas.drawImage(60, x, y);
                break;
            }
            case 18: {
                BaseCanvas.drawImage(61, x, y);
                break;
            }
            case 19: {
                BaseCanvas.drawImage(62, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 8; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsB[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsB[(i << 1) + 1];
                            BaseCanvas.drawSprite(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 20: {
                BaseCanvas.drawImage(63, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 8; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsC[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsC[(i << 1) + 1];
                            BaseCanvas.drawSprite(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 21: {
                BaseCanvas.drawImage(64, x, y);
                break;
            }
            case 22: {
                BaseCanvas.drawImage(65, x, y);
                if (slot != -1) {
                    int node = slot << 3;
                    for (int i = 0; i < 8; ++i) {
                        final short entity;
                        if ((entity = BattleMenu.pathNodes[node++]) != -1) {
                            final int iconX = x + BattleMenu.kickOffsetsD[i << 1];
                            final int iconY = y + BattleMenu.kickOffsetsD[(i << 1) + 1];
                            BaseCanvas.drawSprite(BattleMenu.entityPrevX[entity], iconX, iconY);
                        }
                    }
                    break;
                }
                break;
            }
            case 23: {
                BaseCanvas.drawImage(66, x, y);
                break;
            }
            case 24:
            case 25:
            case 26: {
                BaseCanvas.drawImage(43 + (unitType[slot] - 24), x, y);
                break;
            }
            case 27:
            case 28: {
                BaseCanvas.drawImage(67 + (unitType[slot] - 27), x, y);
                final short entity;
                if (slot != -1 && (entity = BattleMenu.pathNodes[slot << 3]) != -1) {
                    BaseCanvas.drawSprite(BattleMenu.entityPrevX[entity], x - 44, y - 35);
                    break;
                }
                break;
            }
            case 29:
            case 30: {
                BaseCanvas.drawImage(69 + (unitType[slot] - 29), x, y);
                break;
            }
            case 31: {
                BaseCanvas.drawImage(71, x, y);
                break;
            }
            case 32: {
                BaseCanvas.drawImage(72, x, y);
                break;
            }
            case 33: {
                BaseCanvas.drawImage(73, x, y);
                break;
            }
            case 7: {
                break;
            }
            default: {
                drawFootprintBox(x, y, slot);
                break;
            }
        }
    }

    /**
     * Outlines the slot's footprint above its bottom anchor in two colours and centres the type's
     * name in it; slot -1 draws nothing.
     */
    private static void drawFootprintBox(final int x, final int y, final int slot) {
        if (slot == -1) {
            return;
        }
        final byte type = BattleMenu.unitType[slot];
        final int widthCells = BattleMenu.levelData[type * 20 + 1];
        final int heightCells = BattleMenu.levelData[type * 20 + 2];
        final int width = widthCells * 24;
        final int height = heightCells * 24;
        BaseCanvas.drawFrame(x, y - height, width, height, 15790080, 8421376);
        BaseCanvas.drawText(BattleMenu.levelData[type * 20 + 16], x + width / 2, y - height / 2, 3);
    }

    /**
     * Grey frame with a green fill (width - 2) * value / max pixels wide; a max of 0 or below
     * fills it completely.
     */
    private static void drawMeter(final int x, final int y, final int width, final int height, final int value, final int max) {
        MainMenu.drawShadedBox(x, y, width, height, 50, 50, 50);
        final int innerWidth = width - 2;
        final int filledWidth = (max > 0) ? (innerWidth * value / max) : innerWidth;
        MainMenu.drawShadedBox(x + 1, y + 1, filledWidth, height - 2, 50, 250, 50);
    }

    /**
     * Draws a bar of cells tiles: the lead image covers value/max of the width and the tail image
     * the rest, with the boundary tile split between them. Values above max are capped. Bit 0 of
     * flags forces images 14 then 13 and gives the value's share to the tail, so the value fills
     * from the right. For example, with 10-pixel tiles, 4 cells and 30 of 80, the lead covers 15
     * pixels (one tile and 5 pixels), the tail completes that tile and then adds two more.
     */
    private static void drawTiledBar(int x, final int y, int leadImage, int tailImage, final int cells, int value, final int max, final int flags) {
        if (value > max) {
            value = max;
        }
        final int tileWidth = BaseCanvas.imageWidth(13);
        final int total = tileWidth * cells;
        int tailWidth;
        int leadWidth;
        if ((flags & 0x1) != 0x0) {
            leadImage = 14;
            tailImage = 13;
            tailWidth = total * value / max;
            leadWidth = total - tailWidth;
        }
        else {
            leadWidth = total * value / max;
            tailWidth = total - leadWidth;
        }
        while (leadWidth >= tileWidth) {
            BaseCanvas.drawImage(leadImage, x, y);
            x += tileWidth;
            leadWidth -= tileWidth;
        }
        if (leadWidth > 0) {
            BaseCanvas.drawRegion(leadImage, x, y, 0, 0, leadWidth, BaseCanvas.imageHeight(leadImage));
        }
        // A negative tail image leaves the rest of the bar empty.
        if (tailImage >= 0) {
            if (leadWidth > 0) {
                BaseCanvas.drawRegion(tailImage, x + leadWidth, y, leadWidth, 0, tileWidth - leadWidth, BaseCanvas.imageHeight(leadImage));
                x += tileWidth;
            }
            while (tailWidth >= tileWidth) {
                BaseCanvas.drawImage(tailImage, x, y);
                x += tileWidth;
                tailWidth -= tileWidth;
            }
        }
    }

    /**
     * Draws the build-progress look: a panel over the footprint raised by 24 pixels, a three-part
     * base strip from image 51 (left cap, repeated middle, right cap), and a meter that fills as
     * slotProgress counts down from total.
     */
    private static void drawBuildingFramed(final int x, final int y, final int slot, final int total) {
        final byte type = BattleMenu.unitType[slot];
        final int width = BattleMenu.levelData[type * 20 + 1] * 24;
        final int height = BattleMenu.levelData[type * 20 + 2] * 24;
        final int top = y - (height + 24);
        BaseCanvas.drawPanel(x, top, width, height, 50, 1);
        int image = 51;
        final int baseY = top + height;
        int drawX = x;
        final int partHeight = BaseCanvas.imageHeight(image);
        final int partWidth = BaseCanvas.imageWidth(image) / 3;
        // left cap, repeated middle part, right cap
        BaseCanvas.drawRegion(image, drawX, baseY, 0, 0, partWidth, partHeight);
        drawX += partWidth;
        int remaining;
        for (remaining = width - partWidth - partWidth; remaining > partWidth; remaining -= partWidth) {
            BaseCanvas.drawRegion(image, drawX, baseY, partWidth, 0, partWidth, partHeight);
            drawX += partWidth;
        }
        if (remaining > 0) {
            BaseCanvas.drawRegion(image, drawX, baseY, partWidth, 0, remaining, partHeight);
            drawX += remaining;
        }
        BaseCanvas.drawRegion(image, drawX, baseY, partWidth + partWidth, 0, partWidth, partHeight);
        final int halfWidth;
        // The meter is half the footprint width, at most 72 pixels, and centred.
        final int meterWidth = ((halfWidth = width / 2) > 72) ? 72 : halfWidth;
        final int meterOffsetX = (width - meterWidth) / 2;
        final int meterOffsetY = (height - 10) / 2;
        drawMeter(x + meterOffsetX, top + meterOffsetY - 8, meterWidth, 10, total - BattleMenu.slotProgress[slot], total);
    }

    /**
     * True when the cell lies on the map and is a path cell (bit 0x40); cells off the map count as
     * not path.
     */
    private static boolean hasFlag(final int cellX, final int cellY, final int flag) {
        return cellX >= 0 && cellX < BattleMenu.mapWidth && cellY >= 0 && cellY < BattleMenu.mapHeight && (BattleMenu.tileFlags[cellX + cellY * BattleMenu.mapWidth] & 0x40) != 0x0;
    }

    /**
     * Picks a path cell's tile from its four neighbours: bits 1 up, 2 right, 4 down and 8 left
     * index edgeMaskTable. For example, path to the right and below gives mask 6 and tile 108.
     * Non-path and off-map cells are left alone.
     */
    private static void updateEdgeTile(final int cellX, final int cellY) {
        if (cellX < 0 || cellX >= BattleMenu.mapWidth || cellY < 0 || cellY >= BattleMenu.mapHeight) {
            return;
        }
        final int index;
        if ((BattleMenu.tileFlags[index = cellX + cellY * BattleMenu.mapWidth] & 0x40) == 0x0) {
            return;
        }
        // bit mask of neighbours (up, right, down, left) carrying the same flag
        int mask = 0;
        if (hasFlag(cellX, cellY - 1, 64)) {
            mask |= 0x1;
        }
        if (hasFlag(cellX + 1, cellY, 64)) {
            mask |= 0x2;
        }
        if (hasFlag(cellX, cellY + 1, 64)) {
            mask |= 0x4;
        }
        if (hasFlag(cellX - 1, cellY, 64)) {
            mask |= 0x8;
        }
        BattleMenu.cellMarks[index] = (byte)BattleMenu.edgeMaskTable[mask];
    }

    /**
     * Adds a path cell (selectedUnit 0) or removes one (1) when the cursor footprint is free, then
     * retiles the cell and its four neighbours. Outside autoPlay it needs 25 score, charges it and
     * floats -25. Outside states 4 and 5, countAvailable uses an empty mask and always reports the
     * cell free.
     */
    private static void applyModeAt(final int cellX, final int cellY) {
        final int index = cellX + cellY * BattleMenu.mapWidth;
        if (countAvailable(cellX, cellY) == 0) {
            // With autoPlay 1 the score check is skipped.
            if (MainMenu.totalScore < 25 && BattleMenu.autoPlay != 1) {
                MainMenu.showMessage(232);
                return;
            }
            switch (BattleMenu.selectedUnit) {
                case 0: {
                    final int[] tileFlags = BattleMenu.tileFlags;
                    tileFlags[index] |= 0x40;
                    // Bit 0x20 is cleared when a path is added and set when one is removed, so a
                    // cell never has both.
                    tileFlags[index] &= 0xFFFFFFDF;
                    break;
                }
                case 1: {
                    final int[] tileFlags = BattleMenu.tileFlags;
                    tileFlags[index] &= 0xFFFFFFBF;
                    tileFlags[index] |= 0x20;
                    // Removal restores the map block's tile byte for this cell (offset index + 2
                    // skips the width and height bytes) and clears any mark.
                    BattleMenu.cellMarks[index] = IconBank.readByte(BattleMenu.bonusCount, index + 2);
                    unmarkCell(index);
                    break;
                }
            }
            updateEdgeTile(cellX - 1, cellY);
            updateEdgeTile(cellX + 1, cellY);
            updateEdgeTile(cellX, cellY - 1);
            updateEdgeTile(cellX, cellY + 1);
            updateEdgeTile(cellX, cellY);
            if (BattleMenu.autoPlay == 0) {
                MainMenu.subtractStat(25, 4);
                addMessage(cellX * 24 + 12, cellY * 24 + 12, -25);
            }
        }
    }

    /**
     * Starts placement of building type unit. The cursor footprint takes its size with every cell
     * marked for checking, the cursor is clamped so the footprint fits on the map, and the marks
     * are refreshed at once.
     */
    private static void loadLevel(final int unit) {
        final int base = unit * 20;
        BattleMenu.boundsWidth = BattleMenu.levelData[base + 1];
        BattleMenu.boundsHeight = BattleMenu.levelData[base + 2];
        for (int i = 0; i < BattleMenu.boundsWidth * BattleMenu.boundsHeight; ++i) {
            BattleMenu.nameBuffer[i] = 2;
        }
        BattleMenu.selectedUnit = unit;
        scrollBy(0, 0);
        countAvailable(BattleMenu.cursorX, BattleMenu.cursorY);
    }

    /**
     * Moves the catalogue selection with wrap-around. A row before the first goes to the last and
     * one past the last goes to the first; column -1 means the row's last entry, and a column past
     * the end goes to 0. It then sets selectedUnit from the chosen pair and plays sound 4.
     */
    private static void selectEntry(int entry, int column) {
        final int length = pathTable.length;
        if (entry < 0) {
            entry = length - 1;
        }
        if (entry >= length) {
            entry = 0;
        }
        final int columns;
        if (column < 0) {
            column = (columns = pathTable[entry].length / 2) - 1;
        }
        else {
            columns = pathTable[entry].length / 2;
        }
        if (column >= columns) {
            column = 0;
        }
        BattleMenu.cursorCellX = entry;
        BattleMenu.cursorCellY = column;
        BattleMenu.selectedUnit = pathTable[BattleMenu.cursorCellX][BattleMenu.cursorCellY << 1];
        BaseCanvas.playSound(4);
    }

    // marks each footprint cell as free (2) or blocked (3) and returns the number of blocked cells
    private static int countAvailable(final int cellX, final int cellY) {
        int blocked = 0;
        int footprint = 0;
        int mask = 0;
        int expected = 0;
        // The test depends on the state. Mask 588 covers bits 0x200, 0x40, 0x8 and 0x4. State 4
        // with unit 0 needs 0x200 alone (no path, no building), and with unit 1 it needs 0x200
        // plus path; state 5 needs 0x200 alone. Other states leave mask and expected at 0, so
        // every cell passes.
        switch (BattleMenu.levelId) {
            case 4: {
                if (BattleMenu.selectedUnit == 0) {
                    mask = 588;
                    expected = 512;
                    break;
                }
                mask = 588;
                expected = 576;
                break;
            }
            case 5: {
                mask = 588;
                expected = 512;
                break;
            }
        }
        for (int i = 0; i < BattleMenu.boundsHeight; ++i) {
            for (int cell = cellX + (cellY + i) * BattleMenu.mapWidth, j = 0; j < BattleMenu.boundsWidth; ++j, ++cell, ++footprint) {
                final byte mark = BattleMenu.nameBuffer[footprint];
                // Marks 0 and 1 are not checked and keep their value.
                if (mark == 0 || mark == 1) {
                    continue;
                }
                if ((BattleMenu.tileFlags[cell] & mask) == expected) {
                    BattleMenu.nameBuffer[footprint] = 2;
                }
                else {
                    BattleMenu.nameBuffer[footprint] = 3;
                    ++blocked;
                }
            }
        }
        return blocked;
    }

    /**
     * Places a building of type selectedUnit with its top-left corner at the cell. The footprint
     * must be free, and the score must cover field 5 unless autoPlay is 1. It takes the lowest
     * free slot, claims the cells, sets anchors and health, adds the slot to the draw list and
     * charges the cost. Returns the slot, or -1 on any failure; a command other than -1 is then
     * run through handleCommand.
     */
    private static int placeSlot(final int cellX, final int cellY, final int command) {
        if (countAvailable(cellX, cellY) != 0) {
            MainMenu.showMessage(231);
            return -1;
        }
        final int base = BattleMenu.selectedUnit * 20;
        final int cost = BattleMenu.levelData[base + 5];
        if (MainMenu.totalScore >= cost || BattleMenu.autoPlay == 1) {
            int slot = -1;
            for (int i = 0; i < 100; ++i) {
                if (BattleMenu.unitType[i] == -1) {
                    slot = i;
                    break;
                }
            }
            // With all 100 slots in use, nothing happens and no message is shown.
            if (slot == -1) {
                return -1;
            }
            int cell = cellX + cellY * BattleMenu.mapWidth;
            for (int j = 0; j < BattleMenu.boundsHeight; ++j, cell += BattleMenu.mapWidth - BattleMenu.boundsWidth) {
                for (int k = 0; k < BattleMenu.boundsWidth; ++k, ++cell) {
                    BattleMenu.tileFlags[cell] |= 0x4;
                    BattleMenu.cellOwners[cell] = (byte)slot;
                }
            }
            // The anchors are the footprint's left and bottom edges; for example, cell (3, 5) with
            // a 2x2 type gives x 72 and y 168.
            final int pixelX = cellX * 24;
            final int pixelY = cellY * 24 + BattleMenu.boundsHeight * 24;
            BattleMenu.unitType[slot] = (byte)BattleMenu.selectedUnit;
            // Kind 3 types start in state 3, with no countdown and no neighbour check; other types
            // start building in state 0.
            switch (BattleMenu.levelData[base + 15]) {
                case 3: {
                    setSlotState(slot, 3);
                    break;
                }
                default: {
                    setSlotState(slot, 0);
                    break;
                }
            }
            BattleMenu.slotPixelX[slot] = (short)pixelX;
            BattleMenu.buildingY[slot] = (short)pixelY;
            BattleMenu.unitPos[slot] = (short)(cellX + cellY * BattleMenu.mapWidth);
            BattleMenu.unitHealth[slot] = (short)BattleMenu.levelData[base + 8];
            // During autoPlay the build countdown is skipped.
            if (BattleMenu.unitState[slot] == 0 && BattleMenu.autoPlay != 0) {
                BattleMenu.slotProgress[slot] = 0;
                setSlotState(slot, 1);
            }
            insertDrawOrder(slot + 200);
            if (BattleMenu.autoPlay == 0) {
                MainMenu.subtractStat(cost, 4);
                // The cost floats up from the footprint centre.
                addMessage(pixelX + BattleMenu.boundsWidth * 24 / 2, pixelY - BattleMenu.boundsHeight * 24 / 2, -cost);
            }
            if (command != -1) {
                handleCommand(command);
            }
            return slot;
        }
        MainMenu.showMessage(232);
        return -1;
    }

    /**
     * Sets a slot's state and the matching slotProgress: the full build time for 0, zero for 3 and
     * 5, halfBuildTime for 6 and thirdBuildTime for 7; other states keep the value. Free slots are
     * ignored.
     */
    private static void setSlotState(final int slot, final int state) {
        final byte type;
        if ((type = BattleMenu.unitType[slot]) == -1) {
            return;
        }
        BattleMenu.unitState[slot] = (byte)state;
        switch (state) {
            case 0: {
                BattleMenu.slotProgress[slot] = (short)computeDuration(type);
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                BattleMenu.slotProgress[slot] = 0;
                break;
            }
            case 5: {
                BattleMenu.slotProgress[slot] = 0;
                break;
            }
            case 6: {
                BattleMenu.slotProgress[slot] = (short)halfBuildTime(slot);
                // A removal time of zero pays the refund and removes the slot at once instead of
                // waiting for the countdown.
                if (BattleMenu.slotProgress[slot] != 0) {
                    break;
                }
                final int price;
                MainMenu.addStat(price = priceOf(slot), 1);
                addMessage(BattleMenu.slotPixelX[slot], BattleMenu.buildingY[slot], price);
                removeSlot(slot);
                break;
            }
            case 4: {
                break;
            }
            case 7: {
                BattleMenu.slotProgress[slot] = (short)thirdBuildTime(slot);
                break;
            }
        }
    }

    /**
     * Frees the footprint cells, releases every entity whose entityBuilding refers to this slot,
     * then empties the slot and removes it from the render queue.
     */
    private static void removeSlot(final int slot) {
        final byte type;
        if ((type = BattleMenu.unitType[slot]) == -1) {
            return;
        }
        int widthCells = BattleMenu.levelData[type * 20 + 1];
        int heightCells = BattleMenu.levelData[type * 20 + 2];
        // The start index is unitPos rebuilt from its column and row, i.e. the top-left cell; each
        // pass clears one footprint row.
        for (int row = BattleMenu.unitPos[slot] % BattleMenu.mapWidth + BattleMenu.unitPos[slot] / BattleMenu.mapWidth * BattleMenu.mapWidth; heightCells > 0; --heightCells, row += BattleMenu.mapWidth) {
            for (int i = 0; i < widthCells; ++i) {
                BattleMenu.cellOwners[row + i] = -1;
                BattleMenu.tileFlags[row + i] &= 0xFFFFFFFB;
            }
        }
        // Only slots with occupants need the scan for entities to release.
        if (BattleMenu.slotFlag[slot] > 0) {
            for (int j = 0; j < 200; ++j) {
                if (BattleMenu.entityBuilding[j] == slot) {
                    leaveBuilding(j);
                }
            }
        }
        clearSlot(slot);
        removeDrawOrder(slot + 200);
    }

    /**
     * Centre of the slot's sprite bounds in map pixels: the anchor plus offsetTable's left offset
     * plus half the width.
     */
    private static int slotCenterX(final int slot) {
        final int offset = BattleMenu.unitType[slot] << 3;
        return BattleMenu.slotPixelX[slot] + offsetTable[offset] + offsetTable[offset + 6] / 2;
    }

    /**
     * Vertical centre of the sprite bounds: the anchor plus the top offset plus half the height.
     */
    private static int slotCenterY(final int slot) {
        final int offset = BattleMenu.unitType[slot] << 3;
        return BattleMenu.buildingY[slot] + offsetTable[offset + 1] + offsetTable[offset + 7] / 2;
    }

    /**
     * Build time in steps: field 7 times 60 / 30, i.e. twice the field; for example, type 1's 25
     * gives 50.
     */
    private static int computeDuration(final int type) {
        return BattleMenu.levelData[type * 20 + 7] * 60 / 30;
    }

    /**
     * A third of the build time, divided after the multiply: a field of 25 gives 1500 / 3 / 30 =
     * 16.
     */
    private static int thirdBuildTime(final int slot) {
        return BattleMenu.levelData[BattleMenu.unitType[slot] * 20 + 7] * 60 / 3 / 30;
    }

    /**
     * Half of the build time: a field of 25 gives 25.
     */
    private static int halfBuildTime(final int slot) {
        return BattleMenu.levelData[BattleMenu.unitType[slot] * 20 + 7] * 60 / 2 / 30;
    }

    /**
     * Refund for removing the slot: half its placement cost, scaled by level. For example, 6000 at
     * level 1 (120%) gives 3600.
     */
    private static int priceOf(final int slot) {
        final byte type = BattleMenu.unitType[slot];
        final int cost = BattleMenu.levelData[type * 20 + 5];
        return cost * BattleMenu.levelMultipliers[BattleMenu.unitLevel[slot]] / 100 / 2;
    }

    /**
     * Charge for the next level: the cost times the step between the two multipliers, rounded up
     * to a multiple of 50 below 500 and of 100 from 500. For example, 1000 at level 0 gives 200,
     * and 2500 at level 1 gives 750, rounded to 800. unitLevel must be below 3 so the next
     * multiplier exists.
     */
    private static int roundedPrice(final int slot) {
        final int base = BattleMenu.unitType[slot] * 20;
        final byte unitLevel = BattleMenu.unitLevel[slot];
        final int cost = BattleMenu.levelData[base + 5];
        final int price;
        return (price = cost * (BattleMenu.levelMultipliers[unitLevel + 1] - BattleMenu.levelMultipliers[unitLevel]) / 100) < 500 ? ((price + 50 - 1) / 50 * 50) : ((price + 100 - 1) / 100 * 100);
    }

    /**
     * Returns 1 when action 1 (removal) or action 2 (level increase) is allowed for the slot.
     * Neither is allowed while building, removing or levelling (states 0, 6 and 7). Type 0 can
     * never be removed, and a level increase needs a level below 3, a kind other than 3 or 5, and
     * a type other than 3.
     */
    private static int checkAction(final int slot, final int action) {
        final byte state;
        if ((state = BattleMenu.unitState[slot]) == 0 || state == 7 || state == 6) {
            return 0;
        }
        if (action == 1 && BattleMenu.unitType[slot] != 0) {
            return 1;
        }
        if (action == 2) {
            final int kind = BattleMenu.levelData[BattleMenu.unitType[slot] * 20 + 15];
            if (BattleMenu.unitLevel[slot] < 3 && kind != 5 && kind != 3 && BattleMenu.unitType[slot] != 3) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Centres the view target on an entity, converting its position from 1/256 pixels.
     */
    private static void centerOnSlot(final int entity) {
        setViewOrigin(BattleMenu.entityPixelX[entity] / 256 - BattleMenu.viewWidth / 2, BattleMenu.entityPixelY[entity] / 256 - BattleMenu.viewHeight / 2);
    }

    /**
     * Moves the cursor to an absolute cell through scrollBy, so the same clamping and view follow
     * apply.
     */
    private static void scrollTo(final int cellX, final int cellY) {
        scrollBy(cellX - BattleMenu.cursorX, cellY - BattleMenu.cursorY);
    }

    /**
     * Moves the cursor by cells and clamps it so the whole footprint stays on the map, then
     * recomputes cursorCell. Finally it shifts the view target so the footprint keeps a 24-pixel
     * margin from each screen edge.
     */
    private static void scrollBy(final int deltaX, final int deltaY) {
        BattleMenu.cursorX += deltaX;
        BattleMenu.cursorY += deltaY;
        if (BattleMenu.cursorX < 0) {
            BattleMenu.cursorX = 0;
        }
        if (BattleMenu.cursorX > BattleMenu.mapWidth - BattleMenu.boundsWidth) {
            BattleMenu.cursorX = BattleMenu.mapWidth - BattleMenu.boundsWidth;
        }
        if (BattleMenu.cursorY < 0) {
            BattleMenu.cursorY = 0;
        }
        if (BattleMenu.cursorY > BattleMenu.mapHeight - BattleMenu.boundsHeight) {
            BattleMenu.cursorY = BattleMenu.mapHeight - BattleMenu.boundsHeight;
        }
        BattleMenu.cursorCell = BattleMenu.cursorX + BattleMenu.cursorY * BattleMenu.mapWidth;
        final int screenX = BattleMenu.cursorX * 24 - BattleMenu.viewX;
        final int screenY = BattleMenu.cursorY * 24 - BattleMenu.viewY;
        if (screenX < 24) {
            BattleMenu.animTick = BattleMenu.cursorX * 24 - 24;
        }
        // For example, with viewWidth 240 and a one-cell footprint the right limit is 240 - 24 -
        // 24 = 192, so a cursor at screen x 200 moves the target to cursorX * 24 - 192.
        if (screenX > BattleMenu.viewWidth - BattleMenu.boundsWidth * 24 - 24) {
            BattleMenu.animTick = BattleMenu.cursorX * 24 - (BattleMenu.viewWidth - BattleMenu.boundsWidth * 24 - 24);
        }
        if (screenY < 24) {
            BattleMenu.defaultViewY = BattleMenu.cursorY * 24 - 24;
        }
        if (screenY > BattleMenu.viewHeight - BattleMenu.boundsHeight * 24 - 24) {
            BattleMenu.defaultViewY = BattleMenu.cursorY * 24 - (BattleMenu.viewHeight - BattleMenu.boundsHeight * 24 - 24);
        }
        setViewOrigin(BattleMenu.animTick, BattleMenu.defaultViewY);
    }

    /**
     * Stores a view target and clamps it so the view stays inside the map; the left and top edges
     * are checked first.
     */
    static void setViewOrigin(final int originX, final int originY) {
        BattleMenu.animTick = originX;
        BattleMenu.defaultViewY = originY;
        if (BattleMenu.animTick < 0) {
            BattleMenu.animTick = 0;
        }
        else if (BattleMenu.animTick + BattleMenu.viewWidth > BattleMenu.mapWidth * 24) {
            BattleMenu.animTick = BattleMenu.mapWidth * 24 - BattleMenu.viewWidth;
        }
        if (BattleMenu.defaultViewY < 0) {
            BattleMenu.defaultViewY = 0;
        }
        else if (BattleMenu.defaultViewY + BattleMenu.viewHeight > BattleMenu.mapHeight * 24) {
            BattleMenu.defaultViewY = BattleMenu.mapHeight * 24 - BattleMenu.viewHeight;
        }
    }

    /**
     * Maps direction keys (2/13 up, 8/14 down, 4/15 left, 6/16 right) to a one-cell cursor step.
     * The step is made now and repeated by update while the key is held; other keys are ignored.
     */
    private static void moveViewByDirection(final int key) {
        switch (key) {
            case 6:
            case 16: {
                BattleMenu.lastMouseX = 1;
                BattleMenu.hitCount = 0;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
            case 8:
            case 14: {
                BattleMenu.lastMouseX = 0;
                BattleMenu.hitCount = 1;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
            case 4:
            case 15: {
                BattleMenu.lastMouseX = -1;
                BattleMenu.hitCount = 0;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
            case 2:
            case 13: {
                BattleMenu.lastMouseX = 0;
                BattleMenu.hitCount = -1;
                BattleMenu.moveSteps = 3;
                scrollBy(BattleMenu.lastMouseX, BattleMenu.hitCount);
                break;
            }
        }
    }

    static {
        // This block runs after the earlier field initialisers and static block, in source order,
        // and assigns the same starting values again; the arrays listed are replaced by new arrays
        // of the same size and content.
        BattleMenu.directionDeltas = new int[] { 0, -1, 1, 0, 0, 1, -1, 0 };
        BattleMenu.fastForward = false;
        BattleMenu.stepsPerFrame = 1;
        BattleMenu.lastMouseX = 0;
        BattleMenu.hitCount = 0;
        BattleMenu.boundsWidth = 1;
        BattleMenu.boundsHeight = 1;
        BattleMenu.nameBuffer = new byte[100];
        BattleMenu.tileFlags = null;
        BattleMenu.unitType = new byte[100];
        BattleMenu.unitState = new byte[100];
        BattleMenu.unitLevel = new byte[100];
        BattleMenu.slotPixelX = new short[100];
        BattleMenu.buildingY = new short[100];
        BattleMenu.unitPos = new short[100];
        BattleMenu.slotProgress = new short[100];
        BattleMenu.unitHealth = new short[100];
        BattleMenu.slotFlag = new byte[100];
        BattleMenu.pathNodes = new short[800];
        BattleMenu.levelMultipliers = new int[] { 100, 120, 150, 200 };
        BattleMenu.entityPixelX = new int[200];
        BattleMenu.entityPixelY = new int[200];
        BattleMenu.entityPrevX = new short[200];
        BattleMenu.entityBuilding = new short[200];
        BattleMenu.autoPlay = 0;
        BattleMenu.kickOffsetsX = new int[] { -40, -36, -15, -19, -14, -4 };
        BattleMenu.kickOffsetsY = new int[] { -27, 5, -17, 14, -4, 17, -25, 30 };
    }

    /**
     * Select action on the map; the first match wins. It removes a mark, collects a bonus, opens
     * the entity panel (state 8) for a walker, opens the slot panel (state 7) for a healthy
     * building or repairs a damaged one, or opens the menu on an empty cell.
     */
    private static void useCell() {
        if ((tileFlags[cursorCell] & 3) != 0) {
            unmarkCell(cursorCell);
            return;
        }
        if ((tileFlags[cursorCell] & 0x380000) != 0) {
            int cell = cursorCell;
            int slot;
            // Bits 19-21 hold the bonus pair index plus one.
            if ((slot = (tileFlags[cell] & 0x380000) >> 19) != 0) {
                slot--;
                // The pair's remaining timer (0..179) is kept as stamp, and the pair and cell bits
                // are cleared before paying, so the bonus cannot be collected twice.
                int stamp = cooldownTimers[slot << 1];
                cooldownTimers[slot << 1] = -1;
                cooldownTimers[(slot << 1) + 1] = -1;
                tileFlags[cell] &= ~0x380000;
                int reward;
                // A match with a random roll of 0..179 pays blockY; otherwise the reward comes
                // from randomRange(bonusB, blockX).
                if (stamp == nextRandom() % 180) {
                    reward = blockY;
                } else {
                    reward = BaseCanvas.randomRange(bonusB, blockX);
                }
                MainMenu.addStat(reward, 1);
                addMessage(cell % mapWidth * 24 + 12, cell / mapWidth * 24 + 12, reward);
            }
            return;
        }
        if (focusIndex != -1) {
            if (entityType[focusIndex] <= 5) {
                activeSlot = focusIndex;
                handleCommand(8);
                return;
            }
        } else if (cellOwners[cursorCell] != -1) {
            byte unit = cellOwners[cursorCell];
            byte type = unitType[unit];
            int maxProgress = levelData[type * 20 + 8];
            // A building within 4 of full health opens its panel; otherwise select repairs it by
            // 10 through reinforceCell.
            if (unitHealth[unit] >= maxProgress - 4) {
                selectUnit(unit, 0);
                handleCommand(7);
                return;
            }
            reinforceCell(cursorCell);
        } else {
            MainMenu.setState(2);
            MainMenu.setScreen(11, -1);
        }
    }

    /**
     * Dispatches one logical key code according to the current screen state. Codes 5, 10 and 12
     * act as select, 11 as back, and 2/13, 8/14, 4/15 and 6/16 as up, down, left and right. States
     * 0-2 ignore keys. Code 18 sets fastForward before dispatch, and the release handler clears
     * it.
     */
    static void handleKeyPress(int i) {
        if (i == 18) {
            fastForward = true;
        }
        switch (levelId) {
            case 0:
            case 1:
            case 2:
                return;
            case 3:
                moveViewByDirection(i);
                switch (i) {
                    case 0:
                        // Key 0 moves the cursor and view to the newest history entry's map
                        // position.
                        if (bestCombo > 0) {
                            int x = chainTable[1];
                            int y = chainTable[2];
                            scrollTo(x / 24, y / 24);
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
                        // State 4 changes one path cell per press at the cursor.
                        applyModeAt(cursorX, cursorY);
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
                        // Select places the building and returns to state 3; key 17 places it and
                        // stays in placement for another.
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
                // While a confirmation is shown, only select and back are handled.
                if (pendingAction != -1) {
                    switch (i) {
                        case 5:
                        case 10:
                        case 12:
                            if (pendingAction == 170) {
                                // Paying half the cost starts the wait: buildingLevels becomes
                                // field 9 plus 1 hours, counted down by update.
                                int price = levelData[selectedUnit * 20 + 5] / 2;
                                if (MainMenu.totalScore >= price) {
                                    MainMenu.subtractStat(price, 4);
                                    buildingLevels[selectedUnit] = (byte) (levelData[selectedUnit * 20 + 9] + 1);
                                } else {
                                    MainMenu.showMessage(232);
                                }
                                pendingAction = -1;
                            }
                            return;
                        case 11:
                            pendingAction = -1;
                            return;
                        default:
                            return;
                    }
                }
                switch (i) {
                    // Up and down move within the row; left and right change rows and start at the
                    // new row's first entry.
                    case 2:
                    case 13:
                        selectEntry(cursorCellX, cursorCellY - 1);
                        return;
                    case 4:
                    case 15:
                        selectEntry(cursorCellX - 1, 0);
                        return;
                    case 5:
                    case 10:
                    case 12:
                        switch (pathTable[cursorCellX][(cursorCellY << 1) + 1]) {
                            case 0:
                                handleCommand(4);
                                return;
                            case 1:
                                byte flags;
                                // A locked type does nothing. A type with a wait asks for payment
                                // when unpaid and does nothing while waiting. Otherwise placement
                                // starts, provided any required type is already placed.
                                if (((flags = buildingFlags[selectedUnit]) & 4) == 0) {
                                    if ((flags & 2) != 0) {
                                        if (buildingLevels[selectedUnit] == 0) {
                                            pendingAction = 170;
                                            dialogTimer = 0;
                                            return;
                                        }
                                    } else {
                                        int requirement;
                                        if ((flags & 8) == 0
                                                || (requirement = levelData[selectedUnit * 20 + 18]) == -1
                                                || buildingSlots[requirement + 2] != 0) {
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
                        selectEntry(cursorCellX + 1, 0);
                        return;
                    case 8:
                    case 14:
                        selectEntry(cursorCellX, cursorCellY + 1);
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
                if (pendingAction != -1) {
                    switch (i) {
                        case 5:
                        case 10:
                        case 12:
                            if (pendingAction == 213) {
                                int price = roundedPrice(activeUnit);
                                if (MainMenu.totalScore >= price) {
                                    MainMenu.subtractStat(price, 4);
                                    setSlotState(activeUnit, 7);
                                    handleCommand(3);
                                } else {
                                    MainMenu.showMessage(232);
                                }
                            } else if (pendingAction == 214) {
                                setSlotState(activeUnit, 6);
                                handleCommand(3);
                            }
                            pendingAction = -1;
                            return;
                        case 11:
                            pendingAction = -1;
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
                        // Up and down switch between the two actions only when the other one is
                        // allowed.
                        if (attackPhase == 1) {
                            if (checkAction(activeUnit, 2) != 0) {
                                attackPhase = 2;
                            }
                            return;
                        }
                        if (attackPhase == 2 && checkAction(activeUnit, 1) != 0) {
                            attackPhase = 1;
                        }
                        return;
                    case 4:
                    case 15:
                        selectUnit(activeUnit, -1);
                        return;
                    case 5:
                    case 10:
                    case 12:
                        // Select asks to confirm the offered action.
                        switch (attackPhase) {
                            case 1:
                                pendingAction = 214;
                                dialogTimer = 0;
                                return;
                            case 2:
                                pendingAction = 213;
                                dialogTimer = 0;
                                return;
                            default:
                                return;
                        }
                    case 6:
                    case 16:
                        selectUnit(activeUnit, 1);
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
                        // Searches backwards from the current entity, with wrap-around, for the
                        // next walker; if there is none the selection stays.
                        int index = activeSlot;
                        for (int n = 0; n < 200; n++) {
                            if (--index < 0) {
                                index = 199;
                            }
                            if (entityType[index] != -1 && entityType[index] <= 5) {
                                activeSlot = index;
                                centerOnSlot(index);
                                return;
                            }
                        }
                        return;
                    }
                    case 6:
                    case 16: {
                        int index = activeSlot;
                        for (int n = 0; n < 200; n++) {
                            if (++index >= 200) {
                                index = 0;
                            }
                            if (entityType[index] != -1 && entityType[index] <= 5) {
                                activeSlot = index;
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
                        int index = activeSlot;
                        for (int n = 0; n < 200; n++) {
                            if (--index < 0) {
                                index = 199;
                            }
                            if (entityType[index] != -1 && entityType[index] > 5) {
                                activeSlot = index;
                                centerOnSlot(index);
                                return;
                            }
                        }
                        return;
                    }
                    case 6:
                    case 16: {
                        int index = activeSlot;
                        for (int n = 0; n < 200; n++) {
                            if (++index >= 200) {
                                index = 0;
                            }
                            if (entityType[index] != -1 && entityType[index] > 5) {
                                activeSlot = index;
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
                        if (--choiceIndex < 0) {
                            choiceIndex = 2;
                        }
                        return;
                    case 4:
                    case 15:
                        if (--choiceKind < 0) {
                            choiceKind = 1;
                        }
                        return;
                    case 5:
                    case 10:
                    case 12:
                        if (choiceKind == 0 && (disabledFlags & 0x20000000) == 0) {
                            handleCommand(11);
                        }
                        if (choiceKind == 1 && (disabledFlags & 0x10000000) == 0) {
                            handleCommand(11);
                        }
                        return;
                    case 6:
                    case 16:
                        if (++choiceKind > 1) {
                            choiceKind = 0;
                        }
                        return;
                    case 8:
                    case 14:
                        if (++choiceIndex > 2) {
                            choiceIndex = 0;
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
                        if ((tileFlags[cursorCell] & 0x40) != 0) {
                            int cost = pointsTable[(choiceIndex << 1) + 1];
                            if (MainMenu.totalScore >= cost) {
                                int cellX = cursorX;
                                int cellY = cursorY;
                                // Kind 0 places entity kind 6 and kind 1 places kind 7, at the
                                // centre of the cursor cell.
                                int kind = choiceKind == 0 ? 6 : 7;
                                int slot = -1;
                                // place the new entity in the first free slot
                                for (int index = 0; index < 200; index++) {
                                    if (entityType[index] != -1) {
                                        continue;
                                    }
                                    clearEntity(index);
                                    entityType[index] = (byte) kind;
                                    entityAction[index] = 0;
                                    entityPixelX[index] = (cellX * 24 + 12) << 8;
                                    entityPixelY[index] = (cellY * 24 + 12) << 8;
                                    setEntityFrames(index, 0);
                                    insertDrawOrder(index);
                                    buildingCount++;
                                    slot = index;
                                    break;
                                }
                                if (slot != -1) {
                                    // The lifetime in steps is the amount times 1440, one day of
                                    // steps; for example, row 1 gives 2 days (2880 steps) for a
                                    // cost of 500.
                                    entityHealth2[slot] = pointsTable[choiceIndex << 1] * 1440;
                                    MainMenu.subtractStat(cost, 5);
                                }
                                // The state returns to 3 even when no entity slot was free, and
                                // nothing is charged in that case.
                                handleCommand(3);
                                return;
                            }
                            MainMenu.showMessage(232);
                            return;
                        }
                        // Only path cells accept the placement.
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
                        if (lineCount > 0) {
                            lineCount--;
                        }
                        return;
                    case 8:
                    case 14:
                        if (lineCount < activeCount2 - 1) {
                            lineCount++;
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
                        if (--doneCount < 0) {
                            doneCount = 3;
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
                        if (++doneCount > 3) {
                            doneCount = 0;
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
                        if (comboCount > 0) {
                            comboCount--;
                        }
                        return;
                    case 5:
                    case 10:
                    case 12:
                        // Select moves to the chosen history entry's map position and returns to
                        // the map.
                        if (bestCombo > 0) {
                            int base = comboCount * 5;
                            int x = chainTable[base + 1];
                            int y = chainTable[base + 2];
                            scrollTo(x / 24, y / 24);
                            setViewOrigin(x - viewWidth / 2, y - viewHeight / 2);
                            handleCommand(3);
                        }
                        return;
                    case 8:
                    case 14:
                        if (comboCount < bestCombo - 1) {
                            comboCount++;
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
                        unmarkCell(cursorCell);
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
                        reinforceCell(cursorCell);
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
                        if (actionTimer == 0) {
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
                        if (lineCount > 0) {
                            lineCount--;
                        }
                        return;
                    case 5:
                    case 10:
                    case 12:
                        handleCommand(3);
                        return;
                    case 8:
                    case 14:
                        if (lineCount < activeCount2 - 1) {
                            lineCount++;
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
                        if (actionTimer > 10) {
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
     * Releasing any key resets the auto-repeat counters. Releasing code 18 ends fastForward.
     */
    static void handleKeyRelease(int i) {
        if (i == 18) {
            fastForward = false;
        }
        lastMouseX = 0;
        hitCount = 0;
    }

    /**
     * Records the press position for the drag handler. In map states it notes the pressed cell and
     * its offset from the cursor, and switches to cursor dragging when the press lands inside the
     * footprint. In list states it selects the touched row.
     */
    static void handlePressAt(int x, int y) {
        BaseCanvas.pressX = x;
        BaseCanvas.pressY = y;
        switch (levelId) {
            case 3:
            case 4:
            case 5:
            case 11:
            case 16:
            case 17:
                dragMoved = 0;
                startRow = (x - gridOffsetX) / 24;
                startColumn = (y - baseY) / 24;
                endRow = startRow - cursorX;
                endColumn = startColumn - cursorY;
                // pressed on the cursor footprint: start dragging the cursor
                if (endRow >= 0 && endRow < boundsWidth && endColumn >= 0 && endColumn < boundsHeight) {
                    BaseCanvas.touchState = 3;
                }
                return;
            case 12:
            case 15:
            case 21: {
                // hitTest returns the touch-zone id, and rows were registered as their index plus
                // 10.
                int row = BaseCanvas.hitTest(x, y) - 10;
                if (row >= 0) {
                    if (row < bestCombo) {
                        comboCount = row;
                    }
                    if (row < activeCount2) {
                        lineCount = row;
                    }
                }
                return;
            }
            default:
                return;
        }
    }

    /**
     * Handles pointer movement. In map states, touchState 0 waits for more than 10 pixels of
     * movement and then starts panning from the saved view, 1 pans, and 3 moves the cursor so the
     * grabbed footprint cell follows the pointer. In list states it follows the row under the
     * pointer; otherwise a swipe turns into an arrow key.
     */
    static void handleDragMove(int x, int y) {
        int dx = x - BaseCanvas.pressX;
        int dy = y - BaseCanvas.pressY;
        int absX = dx > 0 ? dx : -dx;
        int absY = dy > 0 ? dy : -dy;
        switch (levelId) {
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
                switch (BaseCanvas.touchState) {
                    case 0:
                        if (absX <= 10 && absY <= 10) {
                            return;
                        }
                        BaseCanvas.touchState = 1;
                        BaseCanvas.dragStartViewX = viewX;
                        BaseCanvas.dragStartViewY = viewY;
                        return;
                    case 1:
                        setViewOrigin(BaseCanvas.dragStartViewX - (x - BaseCanvas.pressX), BaseCanvas.dragStartViewY - (y - BaseCanvas.pressY));
                        return;
                    case 3: {
                        int cellX = (x - gridOffsetX) / 24;
                        int cellY = (y - baseY) / 24;
                        if (cellX != startRow || cellY != startColumn) {
                            dragMoved = 1;
                        }
                        // For example, grabbing the cell one to the right of the cursor's top-left
                        // (offset 1, 0) and dragging to cell (7, 4) puts the cursor at (6, 4).
                        scrollTo(cellX - endRow, cellY - endColumn);
                        return;
                    }
                    default:
                        return;
                }
            case 12:
            case 15:
            case 21: {
                int row = BaseCanvas.hitTest(x, y) - 10;
                if (row >= 0) {
                    if (row < bestCombo) {
                        comboCount = row;
                    }
                    if (row < activeCount2) {
                        lineCount = row;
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
                // Swipe directions 0..3 become the left, right, up and down keys.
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
     * Finishes a touch. Panning ends with one last view update. A tap on the cursor without
     * dragging acts as select: useCell in state 3, key 12 in the other map states except 4 and 5,
     * and nothing in 4 and 5. Any other release on the map moves the cursor to the released cell,
     * and panel states turn arrow touch zones 2..5 into up, down, left and right keys.
     */
    static void handleRelease(int x, int y) {
        int button = BaseCanvas.hitTest(x, y);
        switch (levelId) {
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
                switch (BaseCanvas.touchState) {
                    case 1:
                        setViewOrigin(BaseCanvas.dragStartViewX - (x - BaseCanvas.pressX), BaseCanvas.dragStartViewY - (y - BaseCanvas.pressY));
                        return;
                    case 3:
                        // tap on the cursor without dragging it acts as the select key
                        if (dragMoved == 0) {
                            if (levelId == 3) {
                                useCell();
                                return;
                            }
                            if (levelId != 4 && levelId != 5) {
                                handleKeyPress(12);
                                return;
                            }
                        }
                        return;
                    default:
                        scrollTo((x - gridOffsetX) / 24, (y - baseY) / 24);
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

    /**
     * Advances one frame. It eases the view, does per-state work and repeats a held direction.
     * Then, when no MainMenu message is active and a map state is shown, it runs stepsPerFrame
     * simulation steps, each ending with the scripts. Last, it refreshes the footprint marks and
     * drops stepsPerFrame back to 1 unless fast forward is held.
     */
    static void update() {
        int dx = animTick - viewX;
        int dy = defaultViewY - viewY;
        // The view closes half the distance each frame and snaps when within 2 pixels; from 100
        // pixels away it moves 50, 25, 12, 6, 3 and 2, then snaps.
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
                // The first update after command 0 resets the game and selects the script table;
                // later updates run it.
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
                // State 3 falls through to the common work below, as every state does that is not
                // returned from above.
                MainMenu.requestScreen(battleTrack, true);
        }

        // At 0 the held direction is stepped again and the counter is re-armed for the next frame.
        --moveSteps;
        if(moveSteps == 0) {
            moveSteps = 1;
            if(lastMouseX != 0 || hitCount != 0) {
                scrollBy(lastMouseX, hitCount);
            }
        }

        // The simulation pauses while MainMenu shows a message.
        if(MainMenu.activeMessage == -1) {
            int prevLevel = levelId;
            switch(levelId) {
                case 3:
                case 4:
                case 5:
                case 11:
                case 16:
                case 17:
                    // While fast forward is held and below 10, stepsPerFrame grows by 0 or 1 each
                    // frame. The simulation loop below then runs that many steps per frame. It
                    // drops back to 1 at the end of any frame without fast forward.
                    if(fastForward && stepsPerFrame < 10) {
                        stepsPerFrame += BaseCanvas.randomBits & 1;
                    }

                    for(int step = 0; step < stepsPerFrame; step++) {
                        int slot;
                        int[] timers = cooldownTimers;
                        // Bonus timers: when one passes from 0 to -1 while holding a cell, that
                        // cell's bonus bits (0x380000) are cleared and the pair is freed. Free
                        // timers keep counting below -1.
                        for(int timerIndex = 0; timerIndex < 7; timerIndex++) {
                            if(--timers[timerIndex << 1] == -1 && (slot = timers[(timerIndex << 1) + 1]) >= 0) {
                                timers[(timerIndex << 1) + 1] = -1;
                                tileFlags[slot] &= -3670017;
                            }
                        }

                        // One random cell per step may get a bonus if it is a path cell with no
                        // mark and no bonus (mask 0x380043 equal to 0x40). It takes the first free
                        // pair among the first min(bonusA, 7).
                        int cell = nextRandom() % (mapWidth * mapHeight);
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

                        // The flood fill advances a little every step and restarts when done, so
                        // the reached bits follow path changes after a short delay.
                        advanceFill();
                        if(cooldownEnabled != 0) {
                            --cooldown;
                        }

                        // timeMinutes counts steps within a day; hour goes up every 60 steps.
                        ++MainMenu.timeMinutes;
                        ++tickCount;
                        if(tickCount >= 60) {
                            tickCount = 0;
                            ++MainMenu.hour;

                            for(int buildingIndex = 0; buildingIndex < 34; ++buildingIndex) {
                                int remaining;
                                if((remaining = buildingLevels[buildingIndex]) > 0) {
                                    // Each building counter goes down once per hour tick. It
                                    // clears flag bit 1 and posts a history entry only on the tick
                                    // where it reaches zero.
                                    if(--remaining == 0) {
                                        buildingFlags[buildingIndex] &= -3;
                                        pushHistory(229, baseTileX * 24, baseTileY * 24, levelData[buildingIndex * 20 + 16], 5);
                                    }

                                    buildingLevels[buildingIndex] = (byte)remaining;
                                }
                            }

                            // Hourly fuel update: 80% of the old value plus 20% of the average
                            // sampled morale scaled by 256, capped to 0..25600. For example, fuel
                            // 50 (12800) with an average morale of 30 gives 46 (11776).
                            if(ammoReserve > 0) {
                                int base;
                                int sum;
                                int target;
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

                            // Only at hour 9 and 14 is the entity population re-evaluated. The
                            // target is scaled by fuel/256 and capped at typeAPower.
                            if(MainMenu.hour == 9 || MainMenu.hour == 14) {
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
                                // weighted is 20% of the type 0/1 capacity plus four times the
                                // other capacity. The target walker count is weighted * scale /
                                // 80, never above the type 0/1 capacity; for example, capacities
                                // 30 and 5 with scale 40 give 26 * 40 / 80 = 13.
                                if((newCount = (weighted = (typeAPower * 20 + typeBPower * 400) / 100) * scale / 80) > typeAPower) {
                                    newCount = typeAPower;
                                }

                                if(newCount > population) {
                                    int toAdd;
                                    // About a seventh of the target joins at once, at least one
                                    // and at most the shortfall, unless bit 0x80000000 blocks
                                    // arrivals.
                                    if((toAdd = newCount / 7) == 0) {
                                        toAdd = 1;
                                    } else if(toAdd > newCount - population) {
                                        toAdd = newCount - population;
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
                        if(MainMenu.timeMinutes >= 1440) {
                            MainMenu.timeMinutes = 0;
                            MainMenu.hour = 0;
                            if(++MainMenu.day >= monthLengths[MainMenu.month]) {
                                MainMenu.day = 0;
                                if(++MainMenu.month == 12) {
                                    MainMenu.month = 0;
                                    ++MainMenu.year;
                                }

                                MainMenu.shiftRecentStats();
                            }

                            MainMenu.shiftStatBuffer();
                            // Daily income is population times field 14 of type 0's record.
                            MainMenu.addStat(population * levelData[14], 0);

                            // Daily upkeep for each slot in state 1, 2 or 4: field 6 scaled by
                            // level, booked under category 3 for kind 5 and under 4 otherwise.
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

                        // Slots are processed across a 30-step window up to 100 * queueHead / 30,
                        // so up to slot 3 after the first step, 6 after the second and all 100 by
                        // the 30th; each slot is visited once per window.
                        int[] buildingCounts = buildingSlots;
                        ++queueHead;
                        int limit = 100 * queueHead / 30;

                        for(int idx = bonusCounter; idx < limit; ++idx) {
                            byte type;
                            if((type = unitType[idx]) != -1) {
                                switch(unitState[idx]) {
                                    case 0:
                                        // A finished build checks its neighbours, which sets state
                                        // 1 or 2, and logs history text 225 at the building.
                                        if(--slotProgress[idx] <= 0) {
                                            countNeighbors(idx);
                                            pushHistory(225, slotCenterX(idx), slotCenterY(idx), levelData[type * 20 + 16], 1);
                                        }
                                        break;
                                    case 1:
                                        countNeighbors(idx);
                                        ++buildingCounts[72];
                                        ++buildingCounts[type + 73];
                                        // Health falls by one per window, and dropping below 20
                                        // moves the slot to state 4.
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
                                        // A damaged slot at 0 health starts its removal count in
                                        // state 5.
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
                                        // Levelling completes with full health restored and a new
                                        // neighbour check.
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

                        // At the end of the window the collected counts (index 71 on) replace the
                        // live ones (0..70), and collection starts again from 0.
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

                        // The removal count runs every step for all slots. When it exceeds 10 the
                        // slot is removed, and losing a type-0 slot triggers command 20.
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

                        // Entities are swept over a 60-step window in the same way, up to 200 *
                        // bankSweepPhase / 60.
                        ++bankSweepPhase;
                        int limit2 = 200 * bankSweepPhase / 60;

                        for(int idx3 = bankScanStart; idx3 < limit2; ++idx3) {
                            if(entityType[idx3] >= 0 && entityType[idx3] <= 5) {
                                heat += entityMorale[idx3];
                                ++ammoReserve;
                                // The lifetime test uses the value before the decrement, so
                                // removal happens once it was already below 0.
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

                                // Morale falls only on even hours, so it falls at half the
                                // rate of the other stats.
                                if((MainMenu.hour & 1) == 0) {
                                    entityMorale[idx3] = (byte)(entityMorale[idx3] - 1);
                                    if(entityMorale[idx3] < 0) {
                                        entityMorale[idx3] = 0;
                                    }
                                }

                                int roll;
                                int cell2;
                                // Walkers that are out (actions 0..4) may mark their cell,
                                // bestTime percent of the time.
                                if(entityAction[idx3] <= 4 && (roll = nextRandom() % 100) < bestTime) {
                                    markCell(cell2 = entityPixelX[idx3] / 6144 + entityPixelY[idx3] / 6144 * mapWidth);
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

                        // Movement and behaviour for all 200 entities every step.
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
                                                // Idle walkers have about a 40% chance (13106 /
                                                // 32768) to try a neighbouring building before
                                                // walking on.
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
                                            // Walking advances the frame, wrapping after the last,
                                            // and moves by the per-step amounts. When the walk
                                            // ends there is about a 30% chance to try a building.
                                            if((nextFrame = entityPrevX[idx4] + 1) > entityAnchorY[idx4]) {
                                                nextFrame = entityAnchorX[idx4];
                                            }

                                            entityPrevX[idx4] = (short)nextFrame;
                                            entityPixelX[idx4] += entityTimer2[idx4];
                                            entityPixelY[idx4] += entityAngle[idx4];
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
                                                // Inside a building, each time the timer runs out a
                                                // walker leaves with a chance set per action (about
                                                // 9%, 29% or 19% in these cases); otherwise it picks
                                                // a new frame and waits again.
                                                if((rnd = nextRandom()) % 100 > 90) {
                                                    leaveBuilding(idx4);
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
                                                    leaveBuilding(idx4);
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
                                                    leaveBuilding(idx4);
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
                                                    leaveBuilding(idx4);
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
                                                    leaveBuilding(idx4);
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
                                                    leaveBuilding(idx4);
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
                                                    leaveBuilding(idx4);
                                                    continue;
                                                }

                                                entityTimer[idx4] = 30;
                                            }
                                            continue;
                                        case 100:
                                            if(--entityTimer[idx4] <= 0) {
                                                // At the base, while the walkers out number fewer
                                                // than 1.5 times the reached cells, each walker has
                                                // a 49% chance per timer expiry to set off.
                                                // reloadTimer drops for each one that leaves, so
                                                // later walkers in the same step see the change;
                                                // otherwise the walker waits 60..119 steps.
                                                int free = population - reloadTimer;
                                                int rnd = nextRandom();
                                                if(free << 1 < fireCooldown * 3 && rnd % 100 > 50) {
                                                    --reloadTimer;
                                                    steerEntity(idx4, rnd & 3);
                                                    continue;
                                                }

                                                entityTimer[idx4] = (short)(60 + rnd % 60);
                                            }

                                            ++idleCount;
                                            continue;
                                        // A stuck walker tries a building or a walk again, and is
                                        // sent back to the base if it is still stuck.
                                        case 102:
                                            if(--entityTimer[idx4] <= 0) {
                                                int rnd = nextRandom();
                                                int moved;
                                                if((moved = updateEntityAi(idx4, rnd & 3)) == 0) {
                                                    steerEntity(idx4, rnd & 3);
                                                }

                                                if(entityAction[idx4] == 102) {
                                                    returnToBase(idx4);
                                                }
                                            }
                                            continue;
                                        default:
                                            if(--entityTimer[idx4] <= 0) {
                                                int rnd;
                                                if((rnd = nextRandom()) % 100 > 80) {
                                                    leaveBuilding(idx4);
                                                    continue;
                                                }

                                                entityTimer[idx4] = (short)(8 + (rnd & 1));
                                                entityPrevX[idx4] = (short)BaseCanvas.randomRange(entityAnchorX[idx4], entityAnchorY[idx4] + 1);
                                            }
                                            continue;
                                    }
                                case 6:
                                    cellOfEntity = entityPixelX[idx4] / 6144 + entityPixelY[idx4] / 6144 * mapWidth;
                                    // Kinds 6 and 7 lose one lifetime step per simulation step and
                                    // are removed below 0; the removal then breaks out of the kind
                                    // switch.
                                    if(--slotLives[idx4] < 0) {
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
                                            entityPixelY[idx4] += entityAngle[idx4];
                                            if(--entityTimer[idx4] <= 0) {
                                                steerEntity(idx4, action - 1);
                                                // Kind 6 clears a mark on the cell it was on when
                                                // each walk ends.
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
                                                    returnToBase(idx4);
                                                }
                                            }
                                            continue;
                                        default:
                                            continue;
                                    }
                                case 7:
                                    cellOfEntity = entityPixelX[idx4] / 6144 + entityPixelY[idx4] / 6144 * mapWidth;
                                    if(--slotLives[idx4] < 0) {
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
                                            entityPixelY[idx4] += entityAngle[idx4];
                                            if(--entityTimer[idx4] <= 0) {
                                                // reinforce the three cells ahead of and beside the entity
                                                int dir = action - 1 + 3;
                                                // For example, walking right (action 2, direction 1)
                                                // gives dir 4, which selects the cells above, to the
                                                // right and below.
                                                reinforceCell(cellOfEntity + dirSlots[dir & 3]);
                                                reinforceCell(cellOfEntity + dirSlots[dir + 1 & 3]);
                                                reinforceCell(cellOfEntity + dirSlots[dir + 2 & 3]);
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
                                                    returnToBase(idx4);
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

                        // This step's idle count becomes next step's reloadTimer.
                        reloadTimer = idleCount;
                        runScript();
                        // A script that changes the state cancels the remaining steps of this
                        // frame.
                        if(levelId != prevLevel) {
                            break;
                        }
                    }
                    break;
                default:
                    // Other states drop fast forward and only run the scripts.
                    fastForward = false;
                    runScript();
            }
        }

        // The footprint marks are refreshed every frame so the placement colours follow changes.
        countAvailable(cursorX, cursorY);
        if(!fastForward) {
            stepsPerFrame = 1;
        }
    }

    /**
     * Repairs the building on a cell by 10 health, up to its maximum, and moves a damaged (state
     * 4) slot back to state 2 once it is above 20; the next neighbour check in the slot window
     * sets 1 or 2 again. Returns the slot, or -1.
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

    // Counts the path tiles bordering the building and how many of them carry the 0x1000000 flag.
    private static void countNeighbors(int building) {
        short pos = unitPos[building];
        byte type = unitType[building];
        int widthTiles = levelData[type * 20 + 1];
        int heightTiles = levelData[type * 20 + 2];
        int pathCount = 0;
        int flaggedCount = 0;
        // The ring leaves out corners: the rows just above and below the footprint and the columns
        // just left and right of it, e.g. 2 + 2 + 3 + 3 = 10 cells for a 2x3 footprint.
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
        slotStep[building] = (byte) pathCount;
        slotPhase[building] = (byte) flaggedCount;
        // Any reached path neighbour gives state 2; none gives state 1.
        setSlotState(building, flaggedCount == 0 ? 1 : 2);
    }

    /**
     * Sets an entity's animation: both anchors and the current frame come from the (first, last)
     * pair for anim. Walkers use distanceMap plus kind * 80, so kind 2 anim 1 runs 221..230; kinds
     * 6 and 7 use their five-animation block in formationOffsetsB, so kind 6 anim 0 runs 558..559.
     */
    private static void setEntityFrames(int entity, int anim) {
        int type;
        if ((type = entityType[entity]) <= 5) {
            int index = anim << 1;
            int firstFrame = distanceMap[index] + type * 80;
            int lastFrame = distanceMap[index + 1] + type * 80;
            entityAnchorX[entity] = (short) firstFrame;
            entityAnchorY[entity] = (short) lastFrame;
            entityPrevX[entity] = (short) firstFrame;
            return;
        }
        type -= 6;
        int index = (type * 5 << 1) + (anim << 1);
        int firstFrame = formationOffsetsB[index];
        int lastFrame = formationOffsetsB[index + 1];
        entityAnchorX[entity] = (short) firstFrame;
        entityAnchorY[entity] = (short) lastFrame;
        entityPrevX[entity] = (short) firstFrame;
    }

    /**
     * Creates a walker at a cell's centre in the lowest free entity slot, with random stats, a
     * lifetime from randomRange(120, 240), and action 100 (waiting at the base). It is added to
     * the draw list and to population. Returns the entity, or -1 when all 200 are taken.
     */
    private static int spawnEntity(int tileX, int tileY, int kind, int extra) {
        for (int entity = 0; entity < 200; entity++) {
            if (entityType[entity] == -1) {
                // The modulo keeps spawned entities in types 0..5, so they always count toward
                // population and use the shared frame table.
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
                entityPixelX[entity] = tileX * 24 + 12 << 8;
                entityPixelY[entity] = tileY * 24 + 12 << 8;
                setEntityFrames(entity, 0);
                insertDrawOrder(entity);
                population++;
                return entity;
            }
        }
        return -1;
    }

    /**
     * Frees an entity. A walker first leaves its building and leaves population, while kinds 6 and
     * 7 leave buildingCount; then the entity is cleared and dropped from the draw list.
     */
    private static void removeEntity(int entity) {
        byte type;
        if ((type = entityType[entity]) != -1) {
            if (type <= 5) {
                leaveBuilding(entity);
                population--;
            } else {
                buildingCount--;
            }
            clearEntity(entity);
            removeDrawOrder(entity);
        }
    }

    /**
     * Puts an entity back at the base cell's centre, waiting in action 100 for 5..12 steps.
     */
    private static void returnToBase(int entity) {
        entityAction[entity] = 100;
        entityPixelX[entity] = baseTileX * 24 + 12 << 8;
        entityPixelY[entity] = baseTileY * 24 + 12 << 8;
        entityTimer[entity] = (short) (5 + (BaseCanvas.ticks & 7));
    }

    // Takes the entity out of its building and places it on a path tile next to it.
    private static void leaveBuilding(int entity) {
        short building;
        if ((building = entityBuilding[entity]) != -1) {
            // One random value chooses both the exit cell and the first walk direction.
            int random = nextRandom();
            entityBuilding[entity] = -1;
            slotFlag[building]--;
            int slot = building << 3;
            for (int i = 0; i < 8; i++) {
                if (pathNodes[slot] == entity) {
                    pathNodes[slot] = -1;
                }
                slot++;
            }
            int typeBase = unitType[building] * 20;
            int exitX = unitPos[building] % mapWidth + levelData[typeBase + 3];
            int exitY = unitPos[building] / mapWidth + levelData[typeBase + 4];
            // The type's exit offset from the top-left cell is used when the flood fill reached
            // that cell. Otherwise a random reached bordering cell is chosen, and failing that a
            // random bordering path cell.
            if ((tileFlags[exitX + exitY * mapWidth] & 0x1000000) == 0) {
                int exitTile = -1;
                int left = unitPos[building] % mapWidth - 1;
                int top = unitPos[building] / mapWidth - 1;
                int widthTiles = levelData[typeBase + 1];
                int heightTiles = levelData[typeBase + 2];
                byte flaggedCount = slotPhase[building];
                int[] flags = tileFlags;
                // skip counts down over matching cells in scan order: the rows above and below
                // (corners included), then the left and right columns.
                if (flaggedCount > 0) {
                    int skip = random % flaggedCount;
                    int upperTile;
                    int lowerTile = (upperTile = left + top * mapWidth) + (heightTiles + 1) * mapWidth;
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
                // With no exit cell at all the walker goes back to the base.
                if (exitTile == -1) {
                    returnToBase(entity);
                    return;
                }
                exitX = exitTile % mapWidth;
                exitY = exitTile / mapWidth;
            }
            entityPixelX[entity] = exitX * 24 + 12 << 8;
            entityPixelY[entity] = exitY * 24 + 12 << 8;
            steerEntity(entity, random & 3);
        }
    }

    // Returns the slot taken in the building, -2 when it is full of slots, or -1 when the entity does not enter.
    private static int tryEnterBuilding(int entity, int building) {
        int typeBase = unitType[building] * 20;
        byte[] stat;
        // Field 10 selects the stat the visit uses; any value other than 0, 1 or 2 means the
        // building takes no visitor this way.
        switch (levelData[typeBase + 10]) {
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
        int price = (basePrice = levelData[typeBase + 11]) * levelMultipliers[unitLevel[building]] / 100;
        byte statValue = stat[entity];
        byte morale = entityMorale[entity];
        int chance;
        // The entry chance is 100 - stat + price - morale, clamped to 3..95. For example, stat 30,
        // price 50 and morale 25 give 95, while stat 80, price 40 and morale 60 give 3.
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
                // Only a state-2 building below its capacity (field 12) admits a visitor. The
                // visitor is counted in, then placed on a random free spot among the first
                // field-13 entries.
                if (unitState[targetBuilding] == 2) {
                    int targetBase = unitType[targetBuilding] * 20;
                    if (slotFlag[targetBuilding] < levelData[targetBase + 12]) {
                        slotFlag[targetBuilding]++;
                        entityBuilding[visitor] = (short) targetBuilding;
                        int slotCount = levelData[targetBase + 13];
                        int slotIndex = targetBuilding << 3;
                        int freeSlots = 0;
                        for (int i = 0; i < slotCount; i++) {
                            if (pathNodes[slotIndex + i] == -1) {
                                freeSlots++;
                            }
                        }
                        if (freeSlots > 0) {
                            // ticks % freeSlots chooses which free spot, so with two free spots
                            // the choice alternates with tick parity.
                            int skip = BaseCanvas.ticks % freeSlots;
                            for (int i = 0; i < slotCount; i++) {
                                if (pathNodes[slotIndex] == -1 && skip-- == 0) {
                                    pathNodes[slotIndex] = (short) visitor;
                                    slot = i;
                                    break findSlot;
                                }
                                slotIndex++;
                            }
                            // -2 means the entity is counted in and linked through entityBuilding
                            // but holds no pathNodes entry.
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
            if (slot != -1) {
                // Every admitted visit pays field 14 scaled by level and raises the stat by
                // 20..24, up to 100. It also moves morale a fifth of the way towards the price,
                // plus 0 or 1 more in the same direction; for example, price 50 and morale 25 give
                // 30 or 31.
                int income = levelData[typeBase + 14] * levelMultipliers[unitLevel[building]] / 100;
                MainMenu.addStat(income, 1);
                int newStat;
                if ((newStat = statValue + (20 + random % 5)) > 100) {
                    newStat = 100;
                }
                stat[entity] = (byte) newStat;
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
    private static int updateEntityAi(int entity, int direction) {
        int random = nextRandom();
        int tile = entityPixelX[entity] / 6144 + entityPixelY[entity] / 6144 * mapWidth;
        // direction * 5 plus 0..2 is where reading starts in openList. For direction 0 it reads
        // {1, 3, 0}, {3, 0, 1} or {0, 1, 3}, probing right, left and up in a rotating order.
        int order = direction * 5 + random % 3;
        byte building;
        // The first of the three cells that belongs to a building decides which building is tried.
        if ((building = cellOwners[tile + dirSlots[openList[order++]]]) == -1 && (building = cellOwners[tile + dirSlots[openList[order++]]]) == -1) {
            building = cellOwners[tile + dirSlots[openList[order]]];
        }
        if (building != -1) {
            byte type;
            switch (type = unitType[building]) {
                // Types 0 and 1 are never entered.
                case 0:
                case 1:
                    break;
                // Each admitting type sets its own inside action, stay length and animation. A
                // result of -2 still returns 1, leaving the action unchanged.
                case 9:
                    {
                        int slot;
                        if ((slot = tryEnterBuilding(entity, building)) != -1) {
                            if (slot >= 0) {
                                entityAction[entity] = 10;
                                entityTimer[entity] = (short) (60 + (random & 7));
                                setEntityFrames(entity, 17);
                            }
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
                            // Spots 0 and 1 use animation 14, and the other spots 15.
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
                            // Spots pair up for the animation: slot / 2 selects animation 6, 7, 8
                            // or 9.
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
                // This building type takes one visitor in the first of its slot entries directly.
                // It bypasses tryEnterBuilding, so it has no chance roll and no price.
                case 28:
                    if (pathNodes[building << 3] == -1) {
                        MainMenu.addStat(levelData[type * 20 + 14], 1);
                        entityAction[entity] = 5;
                        entityTimer[entity] = (short) (10 + (BaseCanvas.ticks & 0xf));
                        entityBuilding[entity] = (short) building;
                        setEntityFrames(entity, 5);
                        slotFlag[building]++;
                        pathNodes[building << 3] = (short) entity;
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
    private static void steerEntity(int entity, int direction) {
        int tileX = entityPixelX[entity] / 6144;
        int tileY = entityPixelY[entity] / 6144;
        int tile = tileX + tileY * mapWidth;
        int moveDir = -1;
        int random = nextRandom();
        // Ahead is kept if it is a path cell, but half the time (random below 16383), or when
        // ahead is blocked, a side is tried: first a random side, then the opposite one.
        if ((tileFlags[tile + dirSlots[direction]] & 0x40) == 64) {
            moveDir = direction;
        }
        if (moveDir == -1 || random < 16383) {
            int side = direction + ((random & 1) == 0 ? 3 : 1) & 3;
            if ((tileFlags[tile + dirSlots[side]] & 0x40) == 64) {
                moveDir = side;
            } else {
                int otherSide = side + 2 & 3;
                if ((tileFlags[tile + dirSlots[otherSide]] & 0x40) == 64) {
                    moveDir = otherSide;
                }
            }
        }
        // Turning back is the last choice.
        if (moveDir == -1) {
            moveDir = direction + 2 & 3;
            if ((tileFlags[tile + dirSlots[moveDir]] & 0x40) != 64) {
                moveDir = -1;
            }
        }
        if (moveDir != -1) {
            // The target is the next cell's centre plus the right-hand nudge, reached over 8..12
            // steps (always 12 for kinds 6 and 7). For example, 24 pixels (6144) over 12 steps is
            // 512 per step, or 2 pixels.
            int centerX = (tileX + directionDeltas[moveDir << 1]) * 24 + 12;
            int centerY = (tileY + directionDeltas[(moveDir << 1) + 1]) * 24 + 12;
            int targetX = centerX + closedList[moveDir << 1];
            int targetY = centerY + closedList[(moveDir << 1) + 1];
            int fixedX = targetX << 8;
            int fixedY = targetY << 8;
            int distX = fixedX - entityPixelX[entity];
            int distY = fixedY - entityPixelY[entity];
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
            entityAction[entity] = (byte) (moveDir + 1);
            setEntityFrames(entity, moveDir + 1);
            return;
        }
        // With no path in any direction, the entity stands still in action 102 for 10..12 steps.
        entityTimer2[entity] = 0;
        entityAngle[entity] = 0;
        entityTimer[entity] = (short) BaseCanvas.randomRange(10, 12);
        entityAction[entity] = 102;
        setEntityFrames(entity, 0);
    }

    // One bubble-sort pass over the draw list by Y; indices from 200 on are buildings.
    private static void sortDrawOrder() {
        for (int i = 0; i < 299; i++) {
            int first = drawOrder[i];
            int second = drawOrder[i + 1];
            if (first == -1 || second == -1) {
                break;
            }
            int firstY;
            if (first < 200) {
                firstY = entityPixelY[first];
            } else {
                // Building bottoms are shifted into 1/256 pixels so they compare directly with
                // entity positions.
                firstY = buildingY[first - 200] << 8;
            }
            int secondY;
            if (second < 200) {
                secondY = entityPixelY[second];
            } else {
                secondY = buildingY[second - 200] << 8;
            }
            if (firstY > secondY) {
                drawOrder[i] = second;
                drawOrder[i + 1] = first;
            }
        }
    }

    private static void insertDrawOrder(int item) {
        drawOrder[activeCount++] = item;
        for (int i = activeCount - 1; i > 0; i--) {
            int current = drawOrder[i];
            int previous = drawOrder[i - 1];
            if (current == -1 || previous == -1) {
                break;
            }
            if ((current < 200 ? entityPixelY[current] : buildingY[current - 200] << 8) < (previous < 200 ? entityPixelY[previous] : buildingY[previous - 200] << 8)) {
                drawOrder[i] = previous;
                drawOrder[i - 1] = current;
            }
        }
    }

    private static void removeDrawOrder(int item) {
        int i;
        for (i = 0; i < activeCount && drawOrder[i] != item; i++) {}
        if (i < activeCount) {
            for (; i < activeCount - 1; i++) {
                drawOrder[i] = drawOrder[i + 1];
            }
            drawOrder[i] = -1;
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
        if ((image = 82 + (innerHeight - 1) / 80) > 85) {
            image = 85;
            BaseCanvas.fillRect(innerX, innerY, innerWidth, innerHeight, 1871344);
        }
        for (; innerWidth > 8; innerWidth -= 8) {
            BaseCanvas.drawRegion(image, innerX, innerY, 0, 0, 8, innerHeight);
            innerX += 8;
        }
        if (innerWidth > 0) {
            BaseCanvas.drawRegion(image, innerX, innerY, 0, 0, innerWidth, innerHeight);
        }
        if (titleId != -1) {
            MainMenu.drawShadedBox(x + 2, innerY, width - 4, 25, 20, 145, 255);
        }
        BaseCanvas.drawFrame(x, y, width, height, 15, 0);
        x += 2;
        int textY = innerY;
        width -= 4;
        if (titleId != -1) {
            BaseCanvas.drawOutlinedString(BaseCanvas.largeLightFont, BaseCanvas.largeDarkFont, IconBank.getText(titleId), x + width / 2, textY + 12, 3);
            if ((flags & 1) != 0) {
                int arrowY = textY + 2 + 12;
                BaseCanvas.drawSprite(1, x + 4 - BaseCanvas.bounceOffset, arrowY, 6);
                BaseCanvas.drawSprite(0, x + width - 4 + BaseCanvas.bounceOffset, arrowY, 10);
                BaseCanvas.addTouchZone(x + 4 - 20, arrowY - 20, 40, 40, 4);
                BaseCanvas.addTouchZone(x + width - 4 - 20, arrowY - 20, 40, 40, 5);
            }
        }
        if (value != -1) {
            textY += 25;
            BaseCanvas.largeLightFont.drawCode(value, x + width / 2, textY + 12, 3);
        }
    }

    // Draws a wrapped message box that grows open over the first calls; returns the box's top.
    static int drawDialog(BitmapFont font, String text, int x, int y) {
        int lineCount;
        int boxHeight;
        if ((boxHeight = (lineCount = BaseCanvas.wrapText(text, font, 146, null, comboTable)) * 17 + 24) < 60) {
            boxHeight = 60;
        }
        if (++dialogTimer < 3) {
            int openWidth = 24 + 146 * dialogTimer / 3;
            boxHeight = 24 + (boxHeight - 24) * dialogTimer / 3;
            int boxY = (BaseCanvas.screenHeight - boxHeight - 24) / 2;
            drawPanel(BaseCanvas.centerX - openWidth / 2, boxY, openWidth, boxHeight, -1, -1, 0);
        } else {
            int boxY = (BaseCanvas.screenHeight - boxHeight - 24) / 2;
            drawPanel(BaseCanvas.centerX - 85, boxY, 170, boxHeight, -1, -1, 0);
            int lineY = boxY + (boxHeight - (lineCount - 1) * 17) / 2;
            for (int line = 0; line < lineCount; line++) {
                font.drawSubstring(text, BaseCanvas.centerX, lineY, comboTable[line << 1], comboTable[(line << 1) + 1], 3);
                lineY += 17;
            }
        }
        return (BaseCanvas.screenHeight - boxHeight - 24) / 2;
    }

    private static void drawNumberWithLabel(int x, int y, int value, String label) {
        int labelX = BaseCanvas.largeLightFont.drawCode(value, x, y, 20);
        labelX += 5;
        BaseCanvas.largeLightFont.drawString(label, labelX, y, 20);
    }

    private static int centeredPanelY(int height) {
        if (BaseCanvas.screenHeight >= height + 24 + 24) {
            return 24 + (BaseCanvas.screenHeight - height - 24 - 24) / 2;
        }
        return (BaseCanvas.screenHeight - height - 24) / 2;
    }

    private static void selectUnit(int cursor, int step) {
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
                scrollTo(unitPos[idx] % mapWidth, unitPos[idx] / mapWidth);
            }
            setViewOrigin(slotCenterX(cursor) - viewWidth / 2,
                    slotCenterY(cursor) - viewHeight / 2);
        }
        activeUnit = cursor;
        attackPhase = 0;
        mouseY = 0;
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
        largeLightFont.drawCode(color, x, y, 6);
        x += 176;
        largeLightFont.drawString(text, x, y, 10);
    }

    private static void drawTimerPanel(int x, int y, int w, int h, int textId, int used, int total) {
        drawTextLines(largeLightFont, largeDarkFont, textId, null, x, y + 25, 176, 75);
        drawMeter(x + 88 - 40, y + 100, 80, 10, total - used, total);
    }

    private static void drawStatBar(int x, int y, int w, int h, int value, int max) {
        MainMenu.drawShadedBox(x, y, w, h, 50, 50, 50);
        w -= 2;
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
        int next22 = writeArray(entityPixelY, buf, next21, 200);
        int next23 = writeArray(entityTimer2, buf, next22, 200);
        int next24 = writeArray(entityAngle, buf, next23, 200);
        int next25 = writeArray(entityPrevX, buf, next24, 200);
        int next26 = writeArray(entityAnchorX, buf, next25, 200);
        int next27 = writeArray(entityAnchorY, buf, next26, 200);
        int next28 = writeArray(entityBuilding, buf, next27, 200);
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
        buf[next36++] = population;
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
            int nextB3 = readIntArray(buf, entityPixelY, nextB2, 200);
            int nextB4 = readIntArray(buf, entityTimer2, nextB3, 200);
            int nextB5 = readIntArray(buf, entityAngle, nextB4, 200);
            int next20 = readArray(buf, entityPrevX, nextB5, 200);
            int next21 = readArray(buf, entityAnchorX, next20, 200);
            int next22 = readArray(buf, entityAnchorY, next21, 200);
            int next23 = readArray(buf, entityBuilding, next22, 200);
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
            population = buf[nextB7++];
            flaggedCount = buf[nextB7++];
            viewX = buf[nextB7++];
            viewY = buf[nextB7++];
            cursorX = buf[nextB7++];
            cursorY = buf[nextB7++];
            bonusCount = buf[nextB7++];
            int nextB8 = readIntArray(buf, chainTable, nextB7, 50);
            bestCombo = buf[nextB8++];
            frameWidth = buf[nextB8++];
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
            viewX = animTick;
            viewY = defaultViewY;
            // rebuild the render list: slots first (offset by 200), then entities
            int[] scores = drawOrder;
            int n = 0;
            // population was just read from the buffer but is recounted here from live entities:
            // types below 6 add to population and all others add to buildingCount.
            population = 0;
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
                        population++;
                    } else {
                        buildingCount++;
                    }
                }
            }
            activeCount = n;
            for (int idx = 0; idx < activeCount / 10; idx++) {
                sortDrawOrder();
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
            text = IconBank.getText(textId);
        }
        int lineH = font.getLineHeight();
        int lines = wrapText(text, font, width - (shadowFont == null ? 0 : -1), null, hashKeys);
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
        int lineH = largeDarkFont.getLineHeight();
        if (title != null) {
            largeDarkFont.drawString(title, x + 110, titleY, 17);
            resetClip();
            drawLine(x + 110 - 73, titleY + lineH, x + 110 + 73, titleY + lineH, 13412983);
        }
        int midY = titleY + lineH / 2;
        int leftX = x + 18;
        // flag 1: left/right arrows, flag 2: up arrow, flag 4: down arrow
        if ((flags & 1) != 0) {
            drawImage(1, leftX - bounceOffset, midY, 3);
            addTouchZone(leftX - 20, midY - 20, 40, 40, 4);
            int rightX = x + 220 - 18;
            drawImage(0, rightX + bounceOffset, midY, 3);
            addTouchZone(rightX - 20, midY - 20, 40, 40, 5);
        }
        int rowY = midY + (bottomY - lineH);
        int arrowX = x + 110 - 3;
        if ((flags & 2) != 0) {
            drawImage(2, arrowX, rowY - bounceOffset, 10);
            addTouchZone(arrowX - 40, rowY - 20, 40, 40, 2);
        }
        if ((flags & 4) != 0) {
            arrowX += 6;
            drawImage(3, arrowX, rowY + bounceOffset, 6);
            addTouchZone(arrowX, rowY - 20, 40, 40, 3);
        }
    }

    private static void clearEntries() {
        for (int i = 0; i < 10; i++) {
            fxTable[i] = -1;
            fxTimers[i] = -1;
        }
        activeCount2 = 0;
        cooldownEnabled = 0;
        cooldown = 0;
    }

    private static void drawEntryList() {
        int x = BaseCanvas.centerX - 110;
        int y = centeredPanelY(190);
        int flags = 0;
        if (activeCount2 > 1) {
            if (lineCount > 0) {
                flags = 2;
            }
            if (lineCount < activeCount2 - 1) {
                flags |= 4;
            }
        }
        drawWindowFrame(x, y, 220, 190, IconBank.getText(224), flags);
        x += 18;
        y += 45;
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
                drawTextBox(largeLightFont, x + 2, y + 12, 180, fxTable[idx], null, 4, 17);
            } else {
                drawTextBox(largeDarkFont, x + 2, y + 12, 180, fxTable[idx], null, 5, 49);
            }
            addTouchZone(x, y, 184, 25, idx + 10);
            y += 25;
        }
        if (levelId == 21) {
            BaseCanvas.primarySoftKey = 85;
            return;
        }
        BaseCanvas.secondarySoftKey = 74;
    }

    private static void drawLabeledBox(int x, int y, int imageId, int frame, String text) {
        drawTextBox(largeDarkFont, x, y, 100, imageId, null, frame, 4);
        x += 184;
        largeDarkFont.drawString(text, x, y, 24);
    }

    private static void drawStatsPanel() {
        int x = BaseCanvas.centerX - 110;
        int y = centeredPanelY(190);
        drawWindowFrame(x, y, 220, 190, IconBank.getText(179), 1);
        x += 18;
        y += 45;
        drawTextBox(largeDarkFont, x, y, 100, 181, null, 6, 4);
        drawTiledBar(x + 220 - 36 - 4 * imageWidth(13), y + largeDarkFont.getLineHeight() / 2 - imageHeight(13) / 2, 13, 14, 4,
                fuel / 256, 80, 1);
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
        drawLabeledBox(x, y, 183, 8, String.valueOf(population));
        y += 16;
        drawLabeledBox(x, y, 184, 9, BaseCanvas.formatNumber(MainMenu.totalScore));
        BaseCanvas.secondarySoftKey = 74;
    }

    private static void drawDetailPanel() {
        int x = BaseCanvas.centerX - 110;
        int y = centeredPanelY(190);
        drawWindowFrame(x, y, 220, 190, IconBank.getText(185), 7);
        x += 18;
        y += 45;
        int[] stats = MainMenu.statBuffer;
        BaseCanvas.secondarySoftKey = 74;
        switch (doneCount) {
            case 0:
                {
                    largeDarkFont.drawCode(186, x + 92, y, 17);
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
                    largeDarkFont.drawCode(187, x + 92, y, 17);
                    stats = MainMenu.statBuffer;
                    break;
                }
            case 2:
                {
                    largeDarkFont.drawCode(188, x + 92, y, 17);
                    stats = MainMenu.recentStats;
                    break;
                }
            case 3:
                {
                    largeDarkFont.drawCode(189, x + 92, y, 17);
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
        String text = IconBank.getText(textId);
        if ((flags & 1) != 0) {
            text = new StringBuffer().append(text).append(IconBank.getText(chainTable[base + 3])).toString();
        } else if ((flags & 2) != 0) {
            formatArgs[0] = chainTable[base + 3];
            text = format(text);
        }
        return text;
    }

    private static void drawHistoryPanel() {
        int x = BaseCanvas.centerX - 110;
        int y = centeredPanelY(190);
        int flags = 0;
        if (bestCombo > 1) {
            if (comboCount > 0) {
                flags = 2;
            }
            if (comboCount < bestCombo - 1) {
                flags |= 4;
            }
        }
        drawWindowFrame(x, y, 220, 190, IconBank.getText(180), flags);
        x += 18;
        y += 45;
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
                    drawTextBox(largeLightFont, x + 2, y + 12, 180, entry, text, 4, 16);
                } else {
                    drawTextBox(largeDarkFont, x + 2, y + 12, 180, entry, text, 5, 48);
                }
            }
            addTouchZone(x, y, 184, 25, entry + 10);
            y += 25;
        }
        if (bestCombo > 0) {
            BaseCanvas.primarySoftKey = 84;
        }
        BaseCanvas.secondarySoftKey = 74;
    }

    static void setMode(int mode) {
        handleCommand(0);
        currentMode = mode;
    }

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

    // Runs every active script thread: opcodes below 15 are conditions, 15..44 are actions,
    // 50 yields, 51 forks a new thread and 52 ends a block.
    private static void runScript() {
        if (activeTable != null) {
            for (int timer = 0; timer < 4; timer++) {
                int opcode;
                if ((opcode = effectTimes[timer]) != -1) {
                    int[] times = effectTimes;
                    int[] script = activeTable;
                    int start = opcode;
                    int n = opcode + 1;
                    boolean andPass = true;
                    soundEnabled = false;
                    boolean lastWasAnd = false;
                    int newOpcode;
                    scan: while (true) {
                        if (n >= script.length) {
                            newOpcode = -1;
                            break;
                        }
                        int op;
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
                                    i = population >= code[arg];
                                    break;
                                case 2:
                                    i = fuel >= code[arg];
                                    break;
                                case 3:
                                    i = MainMenu.activeMessage == -1;
                                    break;
                                case 4:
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
                                    i = levelId == code[arg];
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
                                        if (levelData[k * 20 + 10] == kind) {
                                            count -= buildingSlots[k + 2];
                                        }
                                    }
                                    i = count <= 0;
                                    break;
                                }
                                case 13:
                                    i = code[arg] == 0 ? cooldown <= 0 : cooldown > 0;
                                    break;
                                case 14:
                                    i = code[arg] == 0 ? MainMenu.timeMinutes == code[arg + 1] : tickCount == code[arg + 1];
                                    break;
                                default:
                                    i = false;
                                    break;
                            }
                            if (!i) {
                                andPass = false;
                            }
                            n += codeTable[op];
                            continue;
                        }
                        if (op < 45) {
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
                                        autoPlay = 1;
                                        bonusCount = mapIndex;
                                        byte width = IconBank.readByte(mapIndex, 0);
                                        byte height = IconBank.readByte(mapIndex, 1);
                                        initBoard(width, height);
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
                                                tileFlags[cell] = tileCosts[tile];
                                                if (x == 0 || x == mapWidth - 1 || y == 0 || y == mapHeight - 1) {
                                                    tileFlags[cell] |= 0x10;
                                                }
                                                cell++;
                                            }
                                        }
                                        for (int y = 0; y < mapHeight; y++) {
                                            for (int x = 0; x < mapWidth; x++) {
                                                updateEdgeTile(x, y);
                                            }
                                        }
                                        MainMenu.totalScore = IconBank.readInt(mapIndex, pos);
                                        pos += 4;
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
                                        while (advanceFill() != 0) {}
                                        for (int y = 0; y < 100; y++) {
                                            if (unitType[y] != -1) {
                                                countNeighbors(y);
                                            }
                                        }
                                        int[] slots = buildingSlots;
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
                                        for (int y = 0; y < onActionSlot; y++) {
                                            spawnEntity(baseTileX, baseTileY, BaseCanvas.randomRange(0, 6), 1);
                                        }
                                        scrollTo(baseTileX, baseTileY);
                                        setViewOrigin(baseTileX * 24 - viewWidth / 2, baseTileY * 24 - viewHeight / 2);
                                        viewX = animTick;
                                        viewY = defaultViewY;
                                        MainMenu.timeMinutes = 600;
                                        break;
                                    }
                                    case 25:
                                        if (code[arg] == -1) {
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
                                            spawnEntity(baseTileX, baseTileY, BaseCanvas.randomRange(0, 6), 1);
                                        }
                                        break;
                                    case 29:
                                        disabledFlags |= code[arg];
                                        break;
                                    case 30: {
                                        int k = code[arg];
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
                                            // or beyond also unlocks the challenges before the
                                            // options are saved.
                                            if (currentTable >= MainMenu.unlockedLevels) {
                                                MainMenu.unlockedLevels = currentTable + 1;
                                            }
                                            if (currentTable >= 8) {
                                                MainMenu.challengesUnlocked = 1;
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
                                        int remaining = count * code[arg] / 100;
                                        while (remaining > 0) {
                                            int pick = nextRandom() % count;
                                            markCell(slots[pick]);
                                            remaining--;
                                            count--;
                                            slots[pick] = slots[count];
                                        }
                                        break;
                                    }
                                    case 39:
                                        if (code[arg] == -1) {
                                            cooldownEnabled = 0;
                                            break;
                                        }
                                        countdownStart = cooldown = code[arg] * 60;
                                        cooldownEnabled = 1;
                                        break;
                                    case 40:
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
                                            if (entityType[k] == 6 || entityType[k] == 7) {
                                                removeEntity(k);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            lastWasAnd = true;
                            n += codeTable[op];
                            continue;
                        }
                        if (op == 50) {
                            newOpcode = !soundEnabled ? start : n;
                            break;
                        }
                        if (op == 51) {
                            int freeSlot = 0;
                            while (true) {
                                // With all four slots taken, the thread waits at its saved
                                // position and tries the fork again on the next call.
                                if (freeSlot >= 4) {
                                    newOpcode = start;
                                    break;
                                }
                                if (effectTimes[freeSlot] == -1) {
                                    int branch = n + codeTable[op];
                                    effectTimes[freeSlot] = branch;
                                    for (; script[branch] != 52; branch += codeTable[script[branch]]) {}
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
                            newOpcode = !soundEnabled ? start : -1;
                            break;
                        }
                    }
                    times[timer] = newOpcode;
                }
            }
        }
    }
}
