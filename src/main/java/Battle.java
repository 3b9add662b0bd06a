import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle
{

    public static int gameState;
    public static boolean clearScreen;
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] groundGrid = null;
    private static short[][] tileFlags = null;
    private static int[] cameraPos = new int[4];
    public static boolean[] pendingActions = new boolean[5];
    /**
    * Entry d is the angle in degrees of the step (dirDeltaX[d], dirDeltaY[d]), with positive y at
    * 90. For example, index 1 has step (-1,1) and angle 135, and index 6 has step (1,0) and angle
    * 0.
    */
    public static final short[] directionAngles = {
    90, 135, 180, 225, 270, 315, 0, 45
    };
    public static byte[] dirDeltaX = {
    0, -1, -1, -1, 0, 1, 1, 1
    };
    public static byte[] dirDeltaY = {
    1, 1, 0, -1, -1, -1, 0, 1
    };
    public static final short[] boostFrames = {
    409, 411, 412, 408, 406, 407, 405, 410
    };
    public static final short[] spriteFramesA = {
    148, 148, 148, 148, 149, 149, 149, 149
    };
    public static final short[] altSpriteIds = {
    74, 74, 74, 74, 75, 75, 75, 75
    };
    public static final short[] spriteFramesB = {
    111, 111, 111, 111, 112, 112, 112, 112
    };
    private static int overviewCellSize;
    private static int pendingCycleKeys = 0;
    private static int countdown;
    private static byte lastDirection;
    public static byte[] eventCounts = new byte[14];
    private static byte bombCount;
    private static byte count12;
    private static byte count20;
    private static byte count21;
    private static byte count12Flagged;
    private static byte count20Flagged;
    private static byte count21Flagged;
    private static byte flaggedCount;
    private static Graphics graphics;
    public static short mapDataPos;
    private static final short[] ornamentTiles = {
    610, 620, 616, 619, 614, 615, 617, 618, 612, 613, 611
    };
    private static final short[] cornerTiles = {
    -260, -270, -266, -269, -264, -265, -267, -268, -262, -263, -261
    };
    private static final short[] edgeTiles = {
    675, 685, 681, 684, 679, 680, 682, 683, 677, 678, 676
    };
    private static final short[] innerTiles = {
    629, 639, 635, 638, 633, 634, 636, 637, 631, 632, 630
    };
    private static short[] gridTileIds;
    private static byte[] terrainType;
    public static byte autoMode;
    public static int currentIndex;
    public static boolean paused;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfViewWidth;
    private static int halfViewHeight;
    private static int padColumns;
    private static int padRows;
    private static int boardColumns;
    private static int boardRows;
    public static boolean initialized = false;
    public static Image backBuffer;
    public static Graphics backGraphics;
    private static boolean layeredTiles;
    private static int drawTileSize;
    private static int tileAnimClock = 0;
    private static final short[] tileAnimCycles = {
    529, 4, 2, 543, 4, 2
    };
    private static byte tileAnimStep = 0;
    public static final short[] tileIds = {
    254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266
    };
    public static byte mode = 0;
    private static int selectedIndex = -1;
    public static byte bonusPoints;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    public static int[] actorTileX = new int[3];
    public static int[] actorTileY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] actorMoving = new boolean[3];
    private static byte[] facing = new byte[3];
    public static byte[] aimFacing = new byte[3];
    private static byte[] enemyState = new byte[3];
    private static byte[] modeState = new byte[3];
    private static byte[] pendingOrder = new byte[3];
    public static boolean[] actorBurning = new boolean[3];
    public static byte[] burnHits = new byte[3];
    public static byte[] armor = new byte[3];
    private static byte[] attackerCount = new byte[3];
    private static byte[] pendingCol = new byte[3];
    private static byte[] pendingRow = new byte[3];
    public static boolean[] firing = new boolean[3];
    public static byte[] shotsLeft = new byte[3];
    public static int[] itemTimer = new int[3];
    private static int[] shotCooldown = new int[3];
    public static short[] enemyTrackIndex = new short[3];
    private static short targetBuilding;
    private static short targetTile;
    private static final byte[] hitRollLow = {
    0, 3, 5, 7, 10
    };
    private static final byte[] hitRollHigh = {
    2, 5, 7, 9, 12
    };
    private static int aimCycle;
    private static int aimAtFire;
    private static boolean confirmPressed;
    private static boolean menuTogglePending;
    private static byte comboStep = 0;
    private static byte[] pathStep;
    private static byte[][] enemyPathX;
    private static byte[][] enemyPathY;
    private static byte[] enemyPathLength;
    public static boolean armorEnabled = false;
    public static int[] actorHealth = new int[3];
    public static byte[] unitBonus = new byte[3];
    public static byte[] healthBonus = new byte[3];
    public static byte speedBonus;
    public static byte difficulty;
    private static int[] moveAccumulator = new int[3];
    private static byte scanStart;
    /**
    * Row d holds the offsets for direction d of dirDx/dirDy at one, two and three steps. For
    * example, row 1 is (-1,1), (-2,2), (-3,3).
    */
    private static final byte[][] facingDx = {
    {0, 0, 0}, {-1,-2,-3}, {-1,-2,-3}, {-1,-2,-3},
    {0, 0, 0}, { 1, 2, 3}, { 1, 2, 3}, { 1, 2, 3}
    };
    private static final byte[][] facingDy = {
    {1, 2, 3}, { 1, 2, 3}, { 0, 0, 0}, {-1,-2,-3},
    {-1,-2,-3}, {-1,-2,-3}, { 0, 0, 0}, { 1, 2, 3}
    };
    private static byte[] queueKinds = new byte[4];
    private static byte[] queuePriority = new byte[4];
    private static int[] queueIds = new int[4];
    private static byte targetKind;
    private static int animTimer;
    private static int moveX = 0;
    private static int moveY = 0;
    /**
    * These hold the same values as dirDeltaX and dirDeltaY.
    */
    private static final byte[] dirDx = {
    0, -1, -1, -1, 0, 1, 1, 1
    };
    private static final byte[] dirDy = {
    1, 1, 0, -1, -1, -1, 0, 1
    };
    private static final byte[] killChance = {
    20, 50, 30, 40, 40
    };
    private static final byte[] ambushRange = {
    2, 1, 1, -99
    };
    private static final byte[] secondaryRange = {
    4, 2, 2, 3
    };
    private static final byte[] hitPenalty = {
    2, 3, 4, -1
    };
    private static short[][] spritesFacing = {
    {321, 322, 323, 324}, {317, 318, 319, 320}, {325, 326, 327, 328}, {305, 306, 307, 308},
    {309, 310, 311, 312}, {301, 302, 303, 304}, {297, 298, 299, 300}, {313, 314, 315, 316}
    };
    private static short[][] spriteOffsets = null;
    private static short[][] spritesHighlight = {
    {440, 441, 442, 443}, {436, 437, 438, 439}, {444, 445, 446, 447}, {424, 425, 426, 427},
    {428, 429, 430, 431}, {420, 421, 422, 423}, {416, 417, 418, 419}, {432, 433, 434, 435}
    };
    private static short[][] spritesGeneral = {
    {175, 176, 177, 178}, {171, 172, 173, 174}, {179, 180, 181, 182}, {159, 160, 161, 162},
    {163, 164, 165, 166}, {155, 156, 157, 158}, {151, 152, 153, 154}, {167, 168, 169, 170}
    };
    private static short[][] spritesInfantry = {
    {100, 101, 102, 103}, { 96,  97,  98,  99}, {104, 105, 106, 107}, { 84,  85,  86,  87},
    { 88,  89,  90,  91}, { 80,  81,  82,  83}, { 76,  77,  78,  79}, { 92,  93,  94,  95}
    };
    private static short[][] spritesRanged = {
    {137, 138, 139, 140}, {133, 134, 135, 136}, {141, 142, 143, 144}, {121, 122, 123, 124},
    {125, 126, 127, 128}, {117, 118, 119, 120}, {113, 114, 115, 116}, {129, 130, 131, 132}
    };
    private static final boolean isWideScreen = Engine.getDisplayMode() != 1;
    private static final byte[][] unitStats = {
    {18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18,  8, 2, 50, 50},
    {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0,  30, 2,  0, 50}
    };
    private static int[] unitType;
    private static byte[] unitGroup;
    private static int[] unitPixelX;
    private static int[] unitPixelY;
    private static int[] unitPosX;
    private static int[] unitPosY;
    private static byte[] unitTileX;
    private static byte[] unitTileY;
    private static byte[] rangeMinX;
    private static byte[] rangeMinY;
    private static byte[] rangeMaxX;
    private static byte[] rangeMaxY;
    private static byte[] homeTileX;
    private static byte[] homeTileY;
    private static int[] spawnFlags;
    private static int[] spawnCounts;
    private static byte[] cycleCount;
    private static final byte[] stepCosts = {
    5, 4, 2, 1
    };
    private static int enemyProjectileX;
    private static int enemyProjectileY;
    private static int enemyProjectileDirX;
    private static int enemyProjectileDirY;
    private static int enemyProjectileSpeed;
    private static int enemyProjectileTime;
    private static byte cameraMode;
    private static int enemyProjectileHeight;
    private static int enemyProjectileFall;
    private static int enemyProjectileDrag;
    private static int enemyProjectileAngle;
    private static int enemyThrower;
    private static boolean[] hasThrown;
    private static byte[] unitMode;
    private static byte[] unitState;
    private static short[] unitTargetIndex;
    private static int[] targetTicks;
    private static int[] unitHealth;
    private static boolean[] unitActive;
    private static boolean[] attacking;
    private static boolean[] moving;
    private static int[] cooldown;
    private static int[] orderCooldown;
    private static byte[] nearestDist;
    private static byte[] pathIndex;
    private static byte[] pathLength;
    private static byte[][] pathX;
    private static byte[][] pathY;
    private static byte[] assignedSlot;
    private static int unitCount;
    public static final byte[] offsetsEven = {
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0,
    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0
    };
    public static final byte[] offsetsOdd = {
    0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
    0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0
    };
    private static byte[] queueType = new byte[32];
    private static int[] queueTimes = new int[32];
    private static byte[] queueArg = new byte[32];
    private static byte[] queueOrder = new byte[32];
    private static int queueSize2;
    public static short[] nodeCost;
    public static byte[] nodeEstimate;
    public static short[] nodeParent;
    public static short[] openHeap;
    public static byte[] nodeState;
    public static short lastNode;
    public static int expandedCount;
    public static int openCount;
    public static boolean pathFound;
    /**
    * Effects have a fixed capacity of 400 entries across these parallel arrays, which must stay
    * the same length.
    */
    private static byte[] effectKind = new byte[400];
    private static int[] effectPosX = new int[400];
    private static int[] effectPosY = new int[400];
    private static int[] effectVelX = new int[400];
    private static int[] effectVelY = new int[400];
    private static int[] effectLife = new int[400];
    private static final int[] effectDurations = {
    0, 300, 300, 900, 800, 800, 300
    };
    private static int effectCount;
    private static int alarmStep;
    private static int alarmTimer;
    private static int alarmX;
    private static int alarmY;
    private static int fireTimer;
    private static int bossStep;
    private static int fireX;
    private static int fireY;
    private static int sirenTimer;
    private static int sirenStep;
    private static int sirenX;
    private static int sirenY;
    private static int[] eventX = new int[20];
    private static int[] eventY = new int[20];
    private static short[] eventType = new short[20];
    private static short[] eventDuration = new short[20];
    private static short[] eventDelay = new short[20];
    private static short[] eventElapsed = new short[20];
    private static byte[] eventRepeat = new byte[20];
    private static short eventWriteIndex;
    /**
    * Seeded from the clock once, at class load, not on each startGame.
    */
    private static long randomSeed = System.currentTimeMillis();
    public static boolean inBattle;
    public static int actionType;
    public static int actionTarget;
    public static int lastAction;
    public static byte actionPhase;
    private static int scrollX;
    private static int scrollY;
    private static int cursorX;
    private static int cursorY;
    public static int scoreBase;
    private static byte[] timerIndices;
    private static byte[] activeIds;
    private static byte[] fireZoneIndices;
    private static int[] activeCooldown;
    private static int timerCount;
    private static int buildingCount;
    private static int fireZoneCount;
    private static int accumTicks;
    public static boolean rendered;
    private static byte currentUnit;
    public static byte[][] buildingData;
    public static int objectCount;
    public static int scriptDepth;
    public static byte[] scriptStack = new byte[16];
    public static byte[] scriptCounter = new byte[16];
    public static short[] scriptPc = new short[16];
    // Instruction lengths per opcode
    private static final byte[] opLengths = {
    4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3
    };
    private static final short[] spriteIdTable = { 413, -1, -1, -1, -1, -1, -1, -1, 295, 296, 293, 294, 277, -1, 0, -1, -1, -1, 275, -1, 37, 1, -1, -1, -1, -1, -1, -1, 37
    };
    private static final boolean[] wallFlags = {
    false, false, false, false, false, false, false, false, true, true, true, true, false, false, true, false, false, false, true, false, true, true, false, false, false, false, false, false, false
    };
    private static int ammo;
    private static int playfieldX;
    private static int viewTop;
    private static int playfieldWidth;
    private static int baseHeight;
    private static int[][] markers = new int[20][3];
    private static int spawnTimer;
    private static int hitTimer;
    private static byte hitTarget;
    private static int powerCursor;
    private static int powerLevel;
    private static boolean powerCursorRising;
    private static int[] trailX = new int[64];
    private static int[] trailY = new int[64];
    private static int pointHead;
    private static int pointTimer;
    private static int totalTicks;
    private static int lastFireTicks;
    private static boolean gameOver;
    private static int powerFailScript;
    public static int powerWinScript;
    public static byte alertedActor;
    private static final int[] stagePercents = {
    10, 30, 30, 30
    };
    private static final int[] colors = {
    0xC200, 0xFFFF00, 0xFF8000, 0xFF0000
    };
    private static final int[][] layoutGrid = {
    {701, 700, 702},
    {774, 773, 775},
    {771, 772},
    {765, 700, 700, 707, 706, 708, 700, 700, 766},
    {694, 695, 696, 704, 703, 705, 699, 695, 697}
    };
    public static boolean slotsLossCloses;
    private static int slotsFailScript = -1;
    public static int slotsWinScript = -1;
    private static int levelTicks;
    public static int rowsTotal = 3;
    public static int columnsTotal = 11;
    public static int[][] reelSymbols;
    public static int activeRow;
    private static int rowTimeLeft;
    private static int rowTimeFull;
    private static int[] rowOffsets;
    private static int rowSpeed;
    private static final int[] paletteColors = {
    3158346, 6316410, 3882072, 3158346
    };
    private static final short[] reelSymbolFrames = {
    240, 241, 242, 243, 244, 245, 246, 247, 248, 249
    };
    private static final short[] smallSymbolFrames = {
    230, 231, 232, 233, 234, 235, 236, 237, 238, 239
    };
    private static final int[] stripeHeights = {
    2, 8,40, 8
    };
    private static short[] tileGrid;
    public static boolean preserveRender;
    private static int remainingTime;
    public static int mapIndex = -1;
    private static int gridWidth;
    private static int gridHeight;
    public static boolean active;
    private static int viewOffsetX;
    private static int viewOffsetY;
    private static int cellCount;
    private static byte[] cellKinds;
    private static boolean[] cellRevealed;
    private static byte[] cellX;
    private static byte[] cellY;
    private static int cursorCell;
    private static int viewCellSize;
    private static int remainingTargets;
    private static int trapsHit;
    public static boolean mapWon;
    private static int turnTimer;
    private static int turnStep;
    private static int turnDelay;
    public static int throwStage = 0;
    private static int heading;
    private static int elapsed;
    private static int fallSpeed;
    private static int groundDrag;
    private static int penaltyTimer;
    private static boolean penaltyPending;
    private static int bonusTimer = 0;
    private static int bonusX;
    private static int bonusY;
    public static int timeLeft;
    private static int bonusStep;
    public static int turnScore;
    public static boolean timerRunning = false;
    private static byte[] menuChoices = {0, -1, -1, -1, -1};
    private static byte menuDepth;
    public static int doorObject;
    public static int miniGameObject;
    private static boolean isDoorMenu = false;
    private static boolean alerted = false;
    private static final short[][] menuRects = {
    {120, 160}, {120, 130}, {150, 160}, {90, 160}
    };
    private static final int[] facingMasks = {31, 30, 32, 33, 34};
    private static byte heroState;
    private static byte powerState;
    private static byte heroSlot;
    private static byte heroAnim;
    private static boolean[] peekTiles;
    private static int peekTimer;
    private static final int[] spawnX = null;
    private static final int[] spawnY = null;
    private static byte animFrame;
    private static int animDelay;
    private static byte animActive;
    private static boolean showBoard;
    private static boolean showMenu;
    private static final short[] skinTilesA = {
    211, 212, 213, 214, 215, 216, 217
    };
    private static final short[] skinTilesB = {
    204, 205, 206, 207, 208, 209, 210
    };
    public static byte totalScore;
    public static byte lastScore;
    public static byte[] levelStars = new byte[GameConfig.levelCount];
    public static byte enemyStrength;
    public static short[] bestScores = new short[GameConfig.levelCount - 1];
    public static boolean hasBonus = false;
    private static final short[][] iconTable = {
    {455, 458, 454, 451, 456, 457, 452, 453}, {223, 226, 222, 219, 224, 225, 220, 221}
    };
    private static int[] msgIds = new int[3];
    private static int[] msgX = new int[3];
    private static int[] msgY = new int[3];
    private static int[] msgLife = new int[3];
    private static byte menuIndex;

    /**
     * gameState values: 1 the mission, 2 the command menu, 3 the power game, 4 the slots, 5 the
     * treasure map, 6 the overview map, 7 the door peek, 8 the scripted camera action.
     */
    public static final int PHASE_RUNNING = 1;
    public static final int PHASE_MENU = 2;
    public static final int PHASE_POWER_GAME = 3;
    public static final int PHASE_SLOTS = 4;
    public static final int PHASE_TREASURE_MAP = 5;
    public static final int PHASE_OVERVIEW_MAP = 6;
    public static final int PHASE_DOOR_PEEK = 7;
    public static final int PHASE_CAMERA_ACTION = 8;
    private static int queueSize;
    private static int projectileX;
    private static int projectileY;

    private static byte loadedCount;
    private static int[] unitAnimTicks;
    private static int[] actionTimer;
    private static byte enemyProjectilePhase;
    private static byte[] pathDistance;
    private static byte[] unitFacing;


    private static byte reserveA;
    private static byte reserveB;

    private static byte enemyColor;
    private static byte enemyRow;

    private static int[] queueKey = new int[32];

    private static byte cursorCol;
    private static byte cursorRow;
    private static byte targetCol;
    private static byte targetRow;
    public static int savePoint;
    public static boolean battleActive;
    private static int markX;
    private static int markY;
    private static int markTimer;
    public static byte battlePhase = 0;
    public static byte selectEvent;
    private static int[] unitCounters = new int[3];
    public static byte[] unitDirection = new byte[3];
    private static int alarmTick;
    private static int fireTick;
    private static int sirenTick;
    private static short eventIndex;

    private static byte lastMode;

    private static int originX;
    private static int originY;
    private static int limitX;
    private static int limitY;
    private static int columns;
    private static int rows;
    public static byte currentPhase = 0;
    private static int[] counters = new int[4];

    private static int[] viewBounds = new int[4];
    private static byte menuSelection;
    private static byte peekLeft;
    private static byte peekTop;
    private static byte peekRight;
    private static byte peekBottom;
    public static final short[] largeFrameByFacing = {148, 148, 148, 148, 149, 149, 149, 149};
    public static final short[] smallFrameByFacing = {74, 74, 74, 74, 75, 75, 75, 75};
    public static final short[] mediumFrameByFacing = {111, 111, 111, 111, 112, 112, 112, 112};
    public static final short[] frameSequence = {254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266};
    private static int[] unitTimers = new int[3];
    private static int velX;
    private static int velY;
    private static int throwPower;
    private static boolean reversed;
    private static int throwHeight;

    private static int stateTimer;
    private static int stateTicks;
    public static byte[] unitFlags = new byte[3];
    private static int[] slotValues = new int[4];
    private static int elapsedTime;
    private static int prevCount = 0;
    private static int screenAnimTicks;
    private static boolean flipX;
    private static boolean flipY;
    private static byte msgHead;


    public static void startGame()
    {
        // Division binds before the shift, so this is ((15 << 20) / larger side) >> 16, which
        // works out to 240 / larger side rounded down: a 16-cell side gives 15 and a 30-cell side
        // gives 8. The map size must be set before this runs; if both sides are zero the division
        // throws ArithmeticException.
        overviewCellSize = (15 << 20) / (mapWidth > mapHeight ? mapWidth : mapHeight) >> 16;
        resetMenu();
        clearQueue();
        clearMessages();
        animActive = animFrame = 0;
        autoMode = 0;
        paused = rendered = inBattle = false;
        actionPhase = currentUnit = 0;
        actionTarget = actionType = lastAction = -1;
        // -1 matches no direction from 0 to 7, so the first direction press after a start cannot
        // count as a repeat.
        lastDirection = -1;

        // All 14 per-kind counters start from zero on every start.
        for (int i = eventCounts.length; --i >= 0;)
            eventCounts[i] = 0;

        // The search arrays hold one entry per map cell, with two extra slots in openHeap. They
        // are reallocated on every start, so a map of a different size gets arrays of matching
        // length.
        int total = mapWidth * mapHeight;
        nodeCost = new short[total];
        nodeEstimate = new byte[total];
        nodeParent = new short[total];
        openHeap = new short[total + 2];
        nodeState = new byte[total];
        resetEffects();
        updateCamera();
        initialized = false;
        initBoard();
        // Set last. handleKeyAction acts on direction keys only in PHASE_RUNNING with throwStage 0,
        // so none are handled until everything above has run.
        gameState = PHASE_RUNNING;
    }

    public static void handleKeyAction(int pressedKey)
    {

        switch (pressedKey) {
            case 3:
                pendingCycleKeys |= 1;
                break;
            case 4:
                pendingCycleKeys |= 2;
                break;
            case 6:
                // Key 6 confirms only on the overview map and sets menuTogglePending everywhere else. Keys 7
                // and 15 are the opposite: they confirm in every state except the overview map.
                if (gameState == PHASE_OVERVIEW_MAP) {
                    confirmPressed = true;
                } else {
                    menuTogglePending = true;
                }
                break;
            case 7:
            case 15:
                if (gameState != PHASE_OVERVIEW_MAP) {
                    confirmPressed = true;
                }
                break;
            case 10:
                drawStatus();
                break;
            case 20:
                comboStep = -1;
                break;
            case 21:
                comboStep = 1;
                break;
        }

        // Direction keys are only handled in PHASE_RUNNING while throwStage is 0
        if (gameState != PHASE_RUNNING || throwStage != 0) {
            return;
        }

        int selectedDir = -1;

        // Directions follow the order of dirDeltaX/dirDeltaY: 0 is (0,1), 2 is (-1,0), 4 is (0,-1)
        // and 6 is (1,0). Odd values are diagonals; for example, 3 is (-1,-1). Keys 3 and 4 also
        // get here after setting their bits in pendingCycleKeys, so one press of either does both when
        // the guard above passes.
        switch (pressedKey) {
            case 1:
            case 12:
                selectedDir = 4;
                break;
            case 2:
            case 18:
                selectedDir = 0;
                break;
            case 3:
            case 14:
                selectedDir = 2;
                break;
            case 4:
            case 16:
                selectedDir = 6;
                break;
            case 11:
                selectedDir = 3;
                break;
            case 13:
                selectedDir = 5;
                break;
            case 17:
                selectedDir = 1;
                break;
            case 19:
                selectedDir = 7;
                break;
        }

        if (selectedDir != -1) {
            // A repeat counts only while countdown is non-negative. The -1 written below means a
            // third press of the same direction opens a new window instead of calling formAmbush
            // again.
            if (countdown >= 0 && lastDirection == selectedDir) {
                // Second press of the same direction within the time window
                lastDirection = (byte) selectedDir;

                countdown = -1;
                formAmbush();
            } else {
                // First press or different direction: start the timer and store the direction
                countdown = 500;
                lastDirection = (byte) selectedDir;

            }
        }
    }

    public static void updateCounters(byte kind)
      {
          // On level 0 nothing is counted or checked, so no state change or win message can come
          // from this method there.
          if (GameConfig.currentLevel == 0) {
              return;
          }

          // kind must be 0 to 13, since eventCounts holds 14 entries; anything else throws
          // ArrayIndexOutOfBoundsException. Kinds 0, 1, 5 and 10 are only counted, with no counter
          // change.
          eventCounts[kind]++;

          switch (kind) {
              case 2:
              case 3:
              case 4:
                  bombCount--;
                  break;

              case 6:
                  count20Flagged--;
                  // fall through
              case 7:
                  count20--;
                  break;

              case 8:
                  count21Flagged--;
                  // fall through
              case 9:
                  count21--;
                  break;

              case 12:
                  count12Flagged--;
                  // fall through
              case 11:
                  // Reached for kind 11 and, through the fall-through, kind 12. On the last level,
                  // kind 11 sets bit 2 of field 4 on every building whose field 6 is 18 and leaves
                  // count12 alone. Kind 12, and kind 11 on any other level, decrement count12.
                  if (kind == 11
                      && GameConfig.currentLevel == GameConfig.levelCount - 1) {
                      for (int i = 0; i < objectCount; i++) {
                          if (buildingData[i][6] == 18) {
                              buildingData[i][4] |= 2;
                          }
                      }
                  } else {
                      count12--;
                  }
                  break;

              case 13:
                  flaggedCount--;

                  if (timerRunning && flaggedCount <= 0) {
                      timerRunning = false;
                  }
                  break;
          }

          // Kinds 6, 8 and 12 lower a count and its flagged counterpart together, so in this
          // method only kinds 7, 9 and 11 can push a count below its flagged one and raise state
          // 3. The three flagged checks come before the win check in an else-if chain, so a
          // state-3 result always wins over the win message within one call.
          if (count12 < count12Flagged) {
              setState((byte) 3, 141);
          } else if (count20 < count20Flagged) {
              setState((byte) 3, 142);
          } else if (count21 < count21Flagged) {
              setState((byte) 3, 143);
          } else if ((hasBonus && bombCount <= 0 || !hasBonus) && count12 <= 0 && count20 <= 0 && flaggedCount <= 0 && autoMode != 1) {
              addMessage(155, unitX[0], unitY[0] - 2560);
              eventCounts[0]++;

              // keep the count positive if the byte wrapped
              if (eventCounts[0] < 1) {
                  // From 127 the increment above gives -128, which lands here and becomes 1.
                  eventCounts[0] = 1;
              }

              setState((byte) 1, -1);
          }
      }


    public static int updateFrame(int delta) {
        int rawDelay = Engine.frameTime;
        // The frame delay is clamped to 1..300 so no timer stalls or jumps too far in one frame. A
        // delay of 0 becomes 1, and 1000 becomes 300.
        int delay = (rawDelay < 1) ? 1 : (rawDelay > 300) ? 300 : rawDelay;

        if (menuTogglePending) {
            menuTogglePending = false;
            if (gameState == PHASE_MENU) {
                resetMenu();
                gameState = PHASE_RUNNING;
            } else if (gameState == PHASE_RUNNING) {
                if (throwStage == 0) {
                    buildMenu();
                }
            }
        }

        switch (gameState) {
            case PHASE_RUNNING:
                if (throwStage == 0 || throwStage == 3) {
                    // A countdown of -1 means stopped. Overshooting clamps to -1, so 50 minus a
                    // delay of 80 gives -1, not -30.
                    if (countdown > -1) {
                        countdown -= delay;
                        if (countdown < 0) {
                            countdown = -1;
                        }
                    }
                    updateActors(delay);
                    updateUnits(delay);

                    // The item, targeting and second unit passes need at least one unit.
                    if (unitCount > 0) {
                        animateTiles(delay);
                        assignTargets();
                        updateUnitAttacks(delay);
                    }

                    if (timerRunning) {
                        tickTime(delay);
                    }

                    updateHazards(delay);
                    updateMessages(delay);
                }

                // Stage 3 runs both the simulation block above and movement. Stages 1, 2, 4 and 5
                // run movement only.
                if (throwStage != 0) {
                    updateThrow(delay);
                }

                if (animActive == 1) {
                    advanceAnimation(delay);
                }
                break;

            case PHASE_MENU:
                handleInput();
                break;

            case PHASE_POWER_GAME:
                updatePowerGame(delay);
                break;

            case PHASE_SLOTS:
                updateSlots(delay);
                break;

            case PHASE_TREASURE_MAP:
                updateMap(delay);
                break;

            case PHASE_OVERVIEW_MAP:
                updateOverviewMap(delay);
                break;

            case PHASE_DOOR_PEEK:
                updateDoorPeek(delay);
                updateFireZones(delay);
                updateEffects(delay);
                // This phase runs its own spawner and effect updates, then returns. Sounds,
                // cooldowns, events and tick are all skipped while it lasts.
                return 0;

            case PHASE_CAMERA_ACTION:
                updateScroll(delay);
                break;
        }

        // Scripts wait while a scripted action or its message holds them (actionPhase not 0).
        if (autoMode != 1 && autoMode != 2 && actionPhase == 0) {
            updateScripts(delay);
        }

        // These cooldowns only grow; nothing here caps or resets them.
        tickCooldowns(delay);

        for (int i = 0; i < buildingCount; i++) {
            activeCooldown[i] += delay;
        }

        updateFireZones(delay);
        updateEffects(delay);
        updateEvents(delay);

        // tick runs only in an automatic mode, with no pending config delay, no black screen, and
        // no message still alive.
        if (autoMode == 0 || GameConfig.delayTicks > 0 || clearScreen) {
            return 0;
        }

        for (byte i = 0; i < 3; i++) {
            if (msgLife[i] > 0) {
                return 0;
            }
        }

        tick();
        return 0;
    }

    public static int renderFrame(int delta) {
        graphics = Engine.getGraphics();
        if (clearScreen) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Setting rendered here lets the first frame after the black screen draw the full
            // board.
            if (!rendered) {
                rendered = true;
            }
            return 0;
        }

        // The board is not drawn behind the full-screen phases
        boolean hideBoard = false;
        if (gameState == PHASE_POWER_GAME || gameState == PHASE_SLOTS || gameState == PHASE_TREASURE_MAP) {
            hideBoard = true;
        }

        if (!hideBoard) {
            drawWrappedMap(cameraPos[0], cameraPos[1], 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);

        // The first frame after a reset draws no board contents. rendered is only set at the end
        // of a frame.
        if (!hideBoard && rendered) {
            for (int i = 0; i < unitCount; i++) {
                if (unitHealth[i] <= 0 && unitType[i] != 6) {
                    drawUnitSprite(i);
                }
            }
            buildQueue();
            sortQueue(0, queueSize);
            processQueue();
            drawEffects();
            if (throwStage == 0) {
                drawEnemyProjectile();
            }
            drawMessages();
            drawEvents();
        }

        if (!hideBoard) {
            drawHud();
        }
        if (!hideBoard) {
            drawSelection();
        }
        // The transition is drawn during stages 1, 2, 4 and 5.
        if (!hideBoard && (throwStage == 5 || throwStage == 4 || throwStage == 2 || throwStage == 1)) {
            drawThrow();
        }

        if (animActive == 1) {
            drawScreenAnimation();
        }

        switch (gameState) {
            case PHASE_MENU:
                drawMenu();
                break;

            case PHASE_POWER_GAME:
                drawPowerGame();
                break;

            case PHASE_SLOTS:
                drawBoard();
                break;

            case PHASE_TREASURE_MAP:
                drawMap();
                drawEffectsOverlay();
                break;

            case PHASE_OVERVIEW_MAP:
                drawOverviewMap();
                break;
        }

        if (!rendered) {
            rendered = true;
        }
        return 0;
    }

    public static void initBoard() {
        createMapImage(240, 320, mapWidth, mapHeight, 1, 1, true, 20);
        clearEvents();
    }

    public static void releaseImages() {
        // Dropping the references lets the images be collected. System.gc is only a request.
        backBuffer = null;
        backGraphics = null;
        System.gc();
    }

    public static void loadLevel(int level) {
        byte[] data = (byte[]) Engine.loadResource(55);
        int pos = 0;
        // Resource 55 holds a count byte, a 16-bit big-endian size, then 3 bytes per tile: a
        // 2-byte cost and a 1-byte terrain type. Three tiles take 1 + 2 + 9 = 12 bytes.
        int tileCount = data[pos++] & 255;
        gridTileIds = new short[tileCount];
        // terrainType is sized from the header value plus one, not from tileCount. The header must
        // therefore be at least tileCount - 1.
        terrainType = new byte[((data[pos] & 255) << 8 | data[pos + 1] & 255) + 1];
        pos += 2;
        for (int i = 0; i < tileCount; i++) {
            // 16-bit big-endian: (high << 8) | low
            gridTileIds[i] = (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
            pos += 2;
            terrainType[i] = data[pos++];
        }

        int offset = 0;
        byte[] mapData = (byte[]) Engine.loadResource(GameConfig.levelResourceIds[level]);
        // The layout is a width byte, a height byte, then width*height flag bytes, then
        // width*height grid bytes. A 12x16 map ends at offset 2 + 192 + 192 = 386.
        mapWidth = mapData[offset++];
        mapHeight = mapData[offset++];

        groundGrid = new byte[mapHeight][mapWidth];
        tileFlags = new short[mapHeight][mapWidth];

        byte x, y;
        // Read map indices and flags
        for (y = 0; y < mapHeight; ++y) {
            for (x = 0; x < mapWidth; ++x) {
                int idx = mapData[offset++] & 255;
                if (idx != 255) // 255 matches -1 signed byte
                {
                    // Bytes 128 to 254 become negative through the byte cast, and getTileIndex
                    // undoes this. Byte 255 is kept as -1 to mean an empty cell.
                    tileFlags[y][x] = (byte) idx != -1 ? (byte) idx : -1;
                } else {
                    tileFlags[y][x] = -1;
                }

                // Bit 512 marks a cell as blocked, and isTileFree reports true only when it is
                // clear. On a -1 cell the OR leaves the value at -1, with the bit already set.
                tileFlags[y][x] |= 512;

                // The left, right and bottom borders start free. The top row keeps its blocked
                // bit.
                if (x == 0 || x == mapWidth - 1 || y == mapHeight - 1) {
                    clearTileOccupied(x, y);
                }
            }
        }

        // Read second map layer (groundGrid)
        for (y = 0; y < mapHeight; ++y) {
            for (x = 0; x < mapWidth; ++x) {
                int idx = mapData[offset++] & 255;
                if (idx > -1) {
                    groundGrid[y][x] = (byte) idx;
                }
            }
        }

        resolveWallTiles();
        // Later readers of this level resource continue from the byte after both layers.
        mapDataPos = (short) offset;
    }

    // Picks the wall variant from its neighbours: bit 1 left, bit 2 up, bit 4 right; 8-10 are corner forms
    private static void resolveWallTiles() {
        // Border cells are skipped so that x-1, x+1 and y-1 always stay inside the grid.
        for (byte y = 1; y < mapHeight - 1; ++y) {
            for (byte x = 1; x < mapWidth - 1; ++x) {
                if (getTileType(x, y) == 0) {
                    byte adjacencyMask = 0;
                    // Neighbours holding tile 464 (left and right) or 460 (above) do not count as
                    // joined walls.
                    if (getTileType((byte) (x - 1), y) != 0 && (groundGrid[y][x - 1] & 255) != findTileIndex(464)) {
                        adjacencyMask = (byte) (adjacencyMask | 1);
                    }

                    if (getTileType(x, (byte) (y - 1)) != 0 && (groundGrid[y - 1][x] & 255) != findTileIndex(460)) {
                        adjacencyMask = (byte) (adjacencyMask | 2);
                    }

                    if (getTileType((byte) (x + 1), y) != 0 && (groundGrid[y][x + 1] & 255) != findTileIndex(464)) {
                        adjacencyMask = (byte) (adjacencyMask | 4);
                    }

                    // Left and right joined, with both upper diagonals of type 0, gives form 8.
                    // Mask values stay within 0..10, matching the 11-entry tables.
                    if ((adjacencyMask & 1) != 0 && (adjacencyMask & 4) != 0
                            && getTileType((byte) (x - 1), (byte) (y - 1)) == 0
                            && getTileType((byte) (x + 1), (byte) (y - 1)) == 0) {
                        adjacencyMask = 8;
                    } else if ((adjacencyMask & 1) != 0 && (adjacencyMask & 4) == 0
                            && getTileType((byte) (x - 1), (byte) (y - 1)) == 0) {
                        adjacencyMask = 9;
                    }

                    if ((adjacencyMask & 4) != 0 && (adjacencyMask & 1) == 0
                            && getTileType((byte) (x + 1), (byte) (y - 1)) == 0) {
                        adjacencyMask = 10;
                    }

                    // Only cells holding one of the four base tiles are replaced. Each table maps
                    // the mask to that family's variant.
                    if (findTileIndex(610) == groundGrid[y][x]) {
                        groundGrid[y][x] = findTileIndex(ornamentTiles[adjacencyMask]);
                    } else if (findTileIndex(-260) == groundGrid[y][x]) {
                        groundGrid[y][x] = findTileIndex(cornerTiles[adjacencyMask]);
                    } else if (findTileIndex(675) == groundGrid[y][x]) {
                        groundGrid[y][x] = findTileIndex(edgeTiles[adjacencyMask]);
                    } else if (findTileIndex(629) == groundGrid[y][x]) {
                        groundGrid[y][x] = findTileIndex(innerTiles[adjacencyMask]);
                    }
                }
            }
        }

    }

    public static void loadStartPositions(int level) {
        byte[] data = (byte[]) Engine.loadResource(GameConfig.levelResourceIds[level] + 1);

        short currentPos = loadUnits(data, (short) 0);
        currentPos = parseObjects(data, currentPos);

        // The group count byte sits at currentPos. Each group is a size byte followed by size
        // two-byte entries. Counts of 2 with sizes 3 and 1 skip 1 + 7 + 3 bytes.
        short pos = (short) (currentPos + 1);
        int groupCount = data[currentPos];

        // Skip the tile groups, two bytes per entry
        for (int i = 0; i < groupCount; ++i) {
            byte groupSize = data[pos++];
            for (int j = 0; j < groupSize; ++j) {
                pos += 2;
            }
        }

        loadItems(data, pos);

        // The fill starts at unit 0's cell, which loadItems has just read.
        floodFillTiles(unitCol[0], unitRow[0]);
        resolveTileRows();
    }

    // Reveals the hidden cells that a change, e.g. an opened door, has joined to revealed floor.
    private static void revealJoinedCells() {
        for (byte row = 0; row < mapHeight; row++) {
            for (byte col = 0; col < mapWidth; col++) {
                byte type = getTileType(col, row);
                if (isTileFree(col, row) && (type == 0 || type == 8 || type == 5)) {
                    floodFillTiles((byte) (col + 1), row);
                    floodFillTiles(col, (byte) (row + 1));
                    floodFillTiles((byte) (col - 1), row);
                    floodFillTiles(col, (byte) (row - 1));
                }
            }
        }
        resolveTileRows();
    }

    // Resets the squad state that loadItems does not read, so a restarted level starts clean.
    private static void initActors() {
        for (int i = 0; i < 3; i++) {
            aimFacing[i] = 0;
            modeState[i] = 0;
            pendingOrder[i] = 0;
            burnHits[i] = 0;
            shotCooldown[i] = 0;
            moveAccumulator[i] = 0;
        }
    }

    private static void clearTileOccupied(byte col, byte row) {
        if (row > -1 && row < tileFlags.length && col > -1 && col < tileFlags[row].length) {
            // -513 is every bit except 512, so only the blocked flag is cleared and the tile index
            // is kept.
            tileFlags[row][col] &= -513;
        }

    }

    private static final boolean isTileFree(byte col, byte row) {
        if (row >= 0 && row < tileFlags.length && col >= 0 && col < tileFlags[row].length) {
            return (tileFlags[row][col] & 512) == 0;
        } else {
            return false;
        }
    }

    private static final void incrementTile(byte col, byte row) {
        // The count is incremented without the flag bit, and the blocked state is then restored.
        short value = (short) (tileFlags[row][col] & -513);
        ++value;
        boolean wasFree = isTileFree(col, row);
        tileFlags[row][col] = value;
        if (!wasFree) {
            tileFlags[row][col] = (short) (tileFlags[row][col] | 512);
        }

    }

    private static final void setTile(byte col, byte row, short tileId) {
        boolean wasFree = isTileFree(col, row);
        // The tile is looked up by cost value and stored as its index; it becomes -1 if no tile
        // has that cost. The blocked bit is preserved.
        tileFlags[row][col] = findTileIndex(tileId);
        if (!wasFree) {
            tileFlags[row][col] = (short) (tileFlags[row][col] | 512);
        }

    }

    private static int getTileId(byte col, byte row) {
        if (!isTileFree(col, row)) {
            // Blocked cells report 459. Free cells report their tile cost, or -1 when empty.
            return 459;
        } else {
            int tileIdx = getTileIndex(col, row);
            return tileIdx < 0 ? -1 : gridTileIds[tileIdx];
        }
    }

    private static int getTileIndex(byte col, byte row) {
        // The stored index is recovered from the low byte. Indices 128 to 254 were stored as
        // negative shorts, so they are shifted back by 256; for example, a stored -56 reads as
        // 200. A stored -1 stays -1, meaning no tile.
        int idx = (byte) (tileFlags[row][col] & -513);
        if (idx < -1) {
            idx += 256;
        }

        if (idx < 0) {
            return -1;
        } else {
            return idx;
        }
    }

    /**
     * Returns the first index whose cost equals value, or -1. Indices above 127 come back
     * negative.
     */
    private static byte findTileIndex(int value) {
        short idx = 0;

        for (int length = gridTileIds.length; idx < length; ++idx) {
            if (gridTileIds[idx] == value) {
                return (byte) idx;
            }
        }

        return -1;
    }

    private static final int getTileValue(byte col, byte row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            // Grid byte 255 means an empty cell.
            int idx = (byte) (groundGrid[row][col] & 255) & 255;
            return idx != -1 && idx != 255 ? gridTileIds[idx] : -1;
        } else {
            return -1;
        }
    }

    /**
     * Cells are freed before recursing, so each one is entered once. Recursion depth can reach
     * mapWidth*mapHeight.
     */
    private static void floodFillTiles(byte col, byte row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            if ((getTileType(col, row) == 0 || getTileType(col, row) == 8 || getTileType(col, row) == 5)
                    && !isTileFree(col, row)) {
                clearTileOccupied(col, row);
                floodFillTiles((byte) (col + 1), row);
                floodFillTiles(col, (byte) (row + 1));
                floodFillTiles((byte) (col - 1), row);
                floodFillTiles(col, (byte) (row - 1));
            }

            int tileValue = getTileValue(col, row);
            // Tile 460 frees itself and the cell above. Tile 464 frees up to two cells above.
            if (tileValue == 460 && !isTileFree(col, row)) {
                clearTileOccupied(col, row);
                if (row > 1 && isTileFree(col, (byte) (row - 1))) {
                    groundGrid[row][col] = findTileIndex(463);
                }

                if (row > 0) {
                    clearTileOccupied(col, (byte) (row - 1));
                }
            } else if (tileValue == 464 && !isTileFree(col, row)) {
                clearTileOccupied(col, row);
                if (row > 0) {
                    clearTileOccupied(col, (byte) (row - 1));
                }

                if (row > 1) {
                    clearTileOccupied(col, (byte) (row - 2));
                }
            } else if (isBridgeTile(col, row) && !isTileFree(col, row)) {
                clearTileOccupied(col, row);
                if (row < mapHeight && isTileFree(col, (byte) (row + 1))) {
                    clearTileOccupied(col, (byte) (row + 1));
                }

                if (row > 0) {
                    clearTileOccupied(col, (byte) (row - 1));
                }

                if (col < mapWidth - 1 && isSolidTile((byte) (col + 1), row)) {
                    clearTileOccupied((byte) (col + 1), row);
                    if (row < mapHeight && isSolidTile((byte) (col + 1), (byte) (row + 1))) {
                        clearTileOccupied((byte) (col + 1), (byte) (row + 1));
                    }
                }

                if (col > 0 && isSolidTile((byte) (col - 1), row)) {
                    clearTileOccupied((byte) (col - 1), row);
                    if (row > 0 && isSolidTile((byte) (col - 1), (byte) (row - 1))) {
                        clearTileOccupied((byte) (col - 1), (byte) (row - 1));
                    }
                }
            } else if (isSolidTile(col, row) && !isTileFree(col, row)) {
                clearTileOccupied(col, row);
            }

        }
    }

    /**
     * Rows start at 2 because each cell looks two rows up.
     */
    private static void resolveTileRows() {
        byte col;
        for (byte row = 2; row < mapHeight; ++row) {
            for (col = 0; col < mapWidth; ++col) {
                int tileValue = getTileValue(col, row);
                if (isBridgeTile(col, row) && tileValue != 804 && isTileFree(col, (byte) (row - 2))
                        && (getTileType(col, (byte) (row - 1)) == 0 || getTileType(col, (byte) (row - 1)) == 8
                                || getTileType(col, (byte) (row - 1)) == 5)) {
                    if (tileValue == 786) {
                        groundGrid[row][col] = findTileIndex(788);
                    } else if (tileValue == 778) {
                        groundGrid[row][col] = findTileIndex(779);
                    } else {
                        groundGrid[row][col] = findTileIndex(799);
                    }

                    if (getTileId(col, row) != -1) {
                        // -1 removes the tile index. The clear that follows also drops the blocked
                        // bit, since -1 has it set.
                        tileFlags[row][col] = -1;
                        clearTileOccupied(col, row);
                    }
                } else if (tileValue == 460 && isTileFree(col, (byte) (row - 2))) {
                    groundGrid[row][col] = findTileIndex(463);
                } else if (row < mapHeight - 1 && (tileValue == 799 || tileValue == 788 || tileValue == 779)
                        && !isTileFree(col, row) && isTileFree(col, (byte) (row - 1)) && isTileFree(col, (byte) (row + 1))) {
                    clearTileOccupied(col, row);
                } else if (col < mapWidth - 1 && col > 0 && tileValue == 800 && isTileFree(col, row)
                        && !isTileFree((byte) (col - 1), row) && !isTileFree((byte) (col + 1), row)) {
                    // A free 800 cell between two blocked cells becomes blocked.
                    tileFlags[row][col] = (short) (tileFlags[row][col] | 512);
                }
            }
        }

    }

    private static boolean isBridgeTile(byte col, byte row) {
        return getTileType(col, row) == 6;
    }

    private static boolean isSolidTile(byte col, byte row) {
        return getTileValue(col, row) == 800;
    }

    private static short loadItems(byte[] data, short pos) {
        // Without data the position is returned unchanged and no battle state is reset.
        if (data == null) {
            return pos;
        }

        bonusPoints = 2;
        // Ammo grows by 102 per difficulty step, capped at 1024. Difficulty 5 gives 1022, and 6
        // gives 1124, capped to 1024.
        ammo = 512 + difficulty * 102;
        if (ammo > 1024) {
            ammo = 1024;
        }
        throwStage = 0;
        projectileX = -1;
        projectileY = -1;
        armorEnabled = false;
        selectedIndex = -1;
        targetTile = -1;
        targetBuilding = -1;
        enemyPathX = new byte[3][16];
        enemyPathY = new byte[3][16];
        pathStep = new byte[3];
        enemyPathLength = new byte[3];

        for (int i = 0; i < 3; i++) {
            // Each actor starts at 6 plus its healthBonus value.
            actorHealth[i] = 6 + healthBonus[i];
            actorMoving[i] = false;
            armor[i] = 0;
            enemyTrackIndex[i] = -1;
            actorBurning[i] = false;
            firing[i] = false;
            shotsLeft[i] = 0;
            itemTimer[i] = 0;
            // Two bytes per unit, column then row, so three units read 6 bytes.
            unitCol[i] = data[pos++];
            unitRow[i] = data[pos++];
            // Cell centre in pixels (20 px cells), then in 8-bit fixed point
            actorTileX[i] = unitCol[i] * 20 + 10;
            actorTileY[i] = unitRow[i] * 20 + 10;
            // Column 3 gives 70 px, which is 17920 in 8-bit fixed point.
            unitX[i] = actorTileX[i] << 8;
            unitY[i] = actorTileY[i] << 8;
            attackerCount[i] = 0;
            // Unit 0 starts in state 0 and the others in state 1.
            if (i == 0) {
                enemyState[i] = 0;
            } else {
                enemyState[i] = 1;
            }
        }

        initActors();
        triggerScriptsAt((byte) 0, unitCol[0], unitRow[0]);
        return pos;
    }


    /**
     * Reads a count byte, then per unit tileX, tileY, type, group, state and a flag byte, plus
     * four range bytes when flag 2 is set. Returns the offset after the last unit. buildingData
     * and objectCount must already be loaded.
     */
    private static short loadUnits(byte[] data, short offset) {
        short pos = offset;
        short unit = 0;
        byte flags;
        
        pos++;
        unitCount = data[offset];
        loadedCount = (byte) unitCount;
        unitMode = new byte[unitCount];
        unitState = new byte[unitCount];
        unitAnimTicks = new int[unitCount];
        actionTimer = new int[unitCount];
        cycleCount = new byte[unitCount];
        nearestDist = new byte[unitCount];
        pathDistance = new byte[unitCount];
        orderCooldown = new int[unitCount];
        assignedSlot = new byte[unitCount];
        unitTileX = new byte[unitCount];
        unitTileY = new byte[unitCount];
        unitPosX = new int[unitCount];
        unitPosY = new int[unitCount];
        unitType = new int[unitCount];
        unitGroup = new byte[unitCount];
        unitPixelX = new int[unitCount];
        unitPixelY = new int[unitCount];
        rangeMinX = new byte[unitCount];
        rangeMinY = new byte[unitCount];
        rangeMaxX = new byte[unitCount];
        rangeMaxY = new byte[unitCount];
        unitHealth = new int[unitCount];
        unitActive = new boolean[unitCount];
        unitFacing = new byte[unitCount];
        attacking = new boolean[unitCount];
        moving = new boolean[unitCount];
        cooldown = new int[unitCount];
        unitTargetIndex = new short[unitCount];
        targetTicks = new int[unitCount];

        // Each unit can hold at most 16 path steps.
        pathX = new byte[unitCount][16];
        pathY = new byte[unitCount][16];
        pathIndex = new byte[unitCount];
        pathLength = new byte[unitCount];

        hasThrown = new boolean[unitCount];
        enemyThrower = -1;
        enemyProjectilePhase = 0;
        enemyProjectileX = -1;
        enemyProjectileY = -1;

        for (unit = 0; unit < unitCount; unit++) {
            
            unitTileX[unit] = data[pos++];
            unitTileY[unit] = data[pos++];
            // This is the centre of a 20-pixel tile, kept with 8 fractional bits. Example: tile 3
            // gives 70, stored as 17920.
            unitPosX[unit] = unitTileX[unit] * 20 + 10;
            unitPosY[unit] = unitTileY[unit] * 20 + 10;
            unitPixelX[unit] = unitPosX[unit] << 8;
            unitPixelY[unit] = unitPosY[unit] << 8;
            unitType[unit] = data[pos++];
            unitGroup[unit] = data[pos++];
            unitState[unit] = data[pos++];
            
            unitTargetIndex[unit] = -1;
            flags = data[pos++];

            // flag 1: bind the unit to the nearest building of type 12
            byte bestDist = 99;
            if ((flags & 1) != 0) {
                for (short obj = 0; obj < objectCount; obj++) {
                    if (buildingData[obj][6] == 12) {
                        int dx = Math.abs(unitTileX[unit]
                                - (byte) (buildingData[obj][0] & 255));
                        int dy = Math.abs(unitTileY[unit]
                                - (byte) (buildingData[obj][1] & 255));
                        byte dist = (byte) isqrt(dx * dx + dy * dy);
                        if (dist < bestDist) {
                            unitTargetIndex[unit] = obj;
                            bestDist = dist;
                            if (GameConfig.currentLevel == GameConfig.levelCount - 1) {
                                targetTicks[unit] = 2990;
                            }
                        }
                    }
                }
            }

            // flag 2: a range rectangle follows in the data
            boolean hasRange = (flags & 2) != 0;
            if (hasRange) {
                rangeMinX[unit] = data[pos++];
                rangeMinY[unit] = data[pos++];
                rangeMaxX[unit] = data[pos++];
                rangeMaxY[unit] = data[pos++];
            } else {
                // A rangeMinX of -1 marks a unit with no range rectangle.
                rangeMinX[unit] = -1;
            }

            unitMode[unit] = 0;
            assignedSlot[unit] = -1;
            nearestDist[unit] = 99;
            // This indexes the 8-entry direction tables.
            unitFacing[unit] = (byte) randomRange(0, 7);
            // Loaded state 0 becomes 2. State 3 becomes mode 2 with state 0, and the unit is
            // released.
            if (unitState[unit] == 0) {
                unitState[unit] = 2;
            } else if (unitState[unit] == 3) {
                unitMode[unit] = 2;
                unitState[unit] = 0;
                releaseUnit(unit);
            }

            // unitType must be 0..6 to index unitStats. Example: type 0 with enemyStrength 2 gives 10
            // + 6 = 16, and type 4 is doubled on the last level.
            unitHealth[unit] = unitStats[unitType[unit]][1] + enemyStrength * 3;
            if (GameConfig.currentLevel == GameConfig.levelCount - 1 && unitType[unit] == 4) {
                unitHealth[unit] <<= 1;
            }
        }
        return pos;
    }

    public static void tick() {
        switch (autoMode) {
        // On level 0, switching to mode 2 makes the pause and screen change happen once. Other
        // levels call updateScore on every tick while the mode stays 1.
        case 1:
            if (GameConfig.currentLevel == 0) {
                paused = true;
                autoMode = 2;
                Engine.setState(7);
            } else {
                updateScore();
            }
            break;
        case 3:
            paused = true;
            // An index of -1 pauses without showing an entry.
            if (currentIndex > -1) {
                GameConfig.showFailure(Engine.getText(currentIndex), -1, currentIndex);
            }
            break;
        }
    }

    public static void setState(byte newMode, int index) {
        autoMode = newMode;
        currentIndex = index;
    }

    private static void createMapImage(int width, int height, int gridCols,
            int gridRows, int marginX, int marginY, boolean layered, int tileSize) {
        // Clearing initialized forces a full redraw on the next drawWrappedMap unless
        // preserveRender is set.
        if (!preserveRender) {
            initialized = false;
        }
        bufferWidth = width;
        bufferHeight = height;
        // These half sizes are the view half-extents used by drawWrappedMap and drawTile.
        halfViewWidth = width >> 1;
        halfViewHeight = height >> 1;
        padColumns = marginX;
        padRows = marginY;
        boardColumns = gridCols;
        boardRows = gridRows;
        layeredTiles = layered;
        drawTileSize = tileSize;

        backBuffer = Image.createImage(width, height);
        // Creation is tried once more. If it still fails, backGraphics keeps its previous value.
        if (backBuffer == null) {
            backBuffer = Image.createImage(width, height);
        }
        if (backBuffer == null) {
            return;
        }
        backGraphics = backBuffer.getGraphics();
        // The new buffer starts filled with black.
        backGraphics.setColor(0);
        backGraphics.fillRect(0, 0, width, height);
    }

    // Copies the wrap-around back buffer to the screen in four pieces.
    private static void drawWrappedMap(int mapX, int mapY, int destX, int destY) {
        // The first call after createMapImage fills the whole buffer around the camera and returns
        // without copying anything to the screen for that frame.
        if (!initialized) {
            graphics.setClip(0, 0, 240, 320);
            drawCentered(cameraPos[0], cameraPos[1]);
            initialized = true;
            return;
        }
        if (backBuffer == null) {
            return;
        }
        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipWidth = graphics.getClipWidth();
        int savedClipHeight = graphics.getClipHeight();
        // mapX and mapY must not be negative, because Java % keeps the sign. updateCamera keeps
        // the camera at 120/160 or more.
        int wrapX = mapX % bufferWidth;
        int wrapY = mapY % bufferHeight;
        int left = wrapX - halfViewWidth;
        int top = wrapY - halfViewHeight;
        int right = wrapX + halfViewWidth;
        int bottom = wrapY + halfViewHeight;
        // Because halfViewWidth is half the buffer width, wrapX in 0..width-1 always leaves left <= 0 or
        // right >= width, so one of these four branches always applies, and each copies the buffer
        // in four clipped pieces across the seam. Example: width 240, mapX 300 gives wrapX 60,
        // left -60 and right 180.
        if (left <= 0 && top <= 0) {
            graphics.setClip(-left + destX, -top + destY, bufferWidth + left,
                    bufferHeight + top);
            graphics.drawImage(backBuffer, -left + destX, -top + destY, 0);
            graphics.setClip(destX, -top + destY, -left, bufferHeight + top);
            graphics.drawImage(backBuffer, -bufferWidth - left + destX, -top
                    + destY, 0);
            graphics.setClip(destX, destY, -left, -top);
            graphics.drawImage(backBuffer, -bufferWidth - left + destX,
                    -bufferHeight - top + destY, 0);
            graphics.setClip(-left + destX, destY, bufferWidth + left, -top);
            graphics.drawImage(backBuffer, -left + destX, -bufferHeight - top
                    + destY, 0);
        } else if (left <= 0 && bottom >= bufferHeight) {
            int overY = bottom - bufferHeight;
            graphics.setClip(-left + destX, destY, bufferWidth + left,
                    bufferHeight - overY);
            graphics.drawImage(backBuffer, -left + destX, -overY + destY, 0);
            graphics.setClip(destX, destY, -left, bufferHeight - overY);
            graphics.drawImage(backBuffer, -bufferWidth - left + destX, -overY
                    + destY, 0);
            graphics.setClip(destX, bufferHeight - overY + destY, -left, overY);
            graphics.drawImage(backBuffer, -bufferWidth - left + destX,
                    bufferHeight - overY + destY, 0);
            graphics.setClip(-left + destX, bufferHeight - overY + destY,
                    bufferWidth + left, overY);
            graphics.drawImage(backBuffer, -left + destX, bufferHeight - overY
                    + destY, 0);
        } else if (right >= bufferWidth && top <= 0) {
            int overX = right - bufferWidth;
            graphics.setClip(destX, -top + destY, bufferWidth - overX,
                    bufferHeight + top);
            graphics.drawImage(backBuffer, -overX + destX, -top + destY, 0);
            graphics.setClip(bufferWidth - overX + destX, -top + destY, overX,
                    bufferHeight + top);
            graphics.drawImage(backBuffer, bufferWidth - overX + destX, -top
                    + destY, 0);
            graphics.setClip(bufferWidth - overX + destX, destY, overX, -top);
            graphics.drawImage(backBuffer, bufferWidth - overX + destX,
                    -bufferHeight - top + destY, 0);
            graphics.setClip(destX, destY, bufferWidth - overX, -top);
            graphics.drawImage(backBuffer, -overX + destX, -bufferHeight - top
                    + destY, 0);
        } else {
            int overX = right - bufferWidth;
            int overY = bottom - bufferHeight;
            graphics.setClip(destX, destY, bufferWidth - overX, bufferHeight
                    - overY);
            graphics.drawImage(backBuffer, -overX + destX, -overY + destY, 0);
            graphics.setClip(bufferWidth - overX + destX, destY, overX,
                    bufferHeight - overY);
            graphics.drawImage(backBuffer, bufferWidth - overX + destX, -overY
                    + destY, 0);
            graphics.setClip(bufferWidth - overX + destX, bufferHeight - overY
                    + destY, overX, overY);
            graphics.drawImage(backBuffer, bufferWidth - overX + destX,
                    bufferHeight - overY + destY, 0);
            graphics.setClip(destX, bufferHeight - overY + destY, bufferWidth
                    - overX, overY);
            graphics.drawImage(backBuffer, -overX + destX, bufferHeight - overY
                    + destY, 0);
        }
        graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    private static void drawCentered(int centerX, int centerY) {
        // The right and bottom edges are inclusive, hence the -1.
        int left = centerX - (bufferWidth >> 1);
        int right = centerX + (bufferWidth >> 1) - 1;
        drawTiles(left, centerY - (bufferHeight >> 1), right, centerY
                + (bufferHeight >> 1) - 1);
    }

    /**
     * Only the strips exposed by a scroll are redrawn. Example: width 240 and x moving from 200 to
     * 210 redraws map columns 320..329. Both axes can change in one call.
     */
    private static void drawChangedRegion(int oldX, int oldY, int newX, int newY) {
        if (newX < oldX) {
            int left = newX - (bufferWidth >> 1);
            int right = oldX - (bufferWidth >> 1) - 1;
            drawTiles(left, newY - (bufferHeight >> 1), right, newY
                    + (bufferHeight >> 1) - 1);
        } else if (newX > oldX) {
            int left = oldX + (bufferWidth >> 1);
            int right = newX + (bufferWidth >> 1) - 1;
            drawTiles(left, newY - (bufferHeight >> 1), right, newY
                    + (bufferHeight >> 1) - 1);
        }
        if (newY < oldY) {
            int left = newX - (bufferWidth >> 1);
            int right = newX + (bufferWidth >> 1) - 1;
            drawTiles(left, newY - (bufferHeight >> 1), right, oldY
                    - (bufferHeight >> 1) - 1);
        } else if (newY > oldY) {
            int left = newX - (bufferWidth >> 1);
            int right = newX + (bufferWidth >> 1) - 1;
            drawTiles(left, oldY + (bufferHeight >> 1), right, newY
                    + (bufferHeight >> 1) - 1);
        }
    }

    /**
     * Saves the previous position in slots 2 and 3 and returns true only when the camera moved.
     * Values are compared in pixels.
     */
    public static boolean updateCamera() {
        cameraPos[2] = cameraPos[0];
        cameraPos[3] = cameraPos[1];
        int camX = actorTileX[0];
        int camY = actorTileY[0];
        // In action phases 1 and 4 the camera follows the scroll position, which is stored with 8
        // fractional bits.
        if (actionPhase == 1 || actionPhase == 4) {
            camX = scrollX >> 8;
            camY = scrollY >> 8;
        }
        // Clamps the 240x320 view inside a map of 20-pixel tiles. Example: mapWidth 30 (600 px)
        // keeps x within 120..480.
        if (camX <= 120) {
            cameraPos[0] = 120;
        } else if (camX >= mapWidth * 20 - 120) {
            cameraPos[0] = mapWidth * 20 - 120;
        } else {
            cameraPos[0] = camX;
        }
        if (camY <= 160) {
            cameraPos[1] = 160;
        } else if (camY >= mapHeight * 20 - 160) {
            cameraPos[1] = mapHeight * 20 - 160;
        } else {
            cameraPos[1] = camY;
        }
        if (cameraPos[0] == cameraPos[2] && cameraPos[1] == cameraPos[3]) {
            return false;
        }
        return true;
    }

    // Renders the tiles covering the given map rectangle into the wrap-around back buffer.
    private static void drawTiles(int left, int top, int right, int bottom) {
        int tileId = -1;
        Engine.setGraphics(backGraphics);
        int tileLeft = left / drawTileSize;
        int tileTop = top / drawTileSize;
        int tileRight = right / drawTileSize;
        int tileBottom = bottom / drawTileSize;
        // The range is padded by padColumns columns and padRows rows on each side, so sprites
        // that overhang from neighbouring cells are still drawn.
        int spanX = tileRight - tileLeft + (padColumns << 1);
        int spanY = tileBottom - tileTop + (padRows << 1);
        int startX;
        // Division truncates toward zero, so a negative edge needs one extra tile on that side.
        if (left < 0) {
            startX = -1 - padColumns;
        } else {
            startX = -padColumns;
        }
        int startY;
        if (top < 0) {
            startY = -1 - padRows;
        } else {
            startY = -padRows;
        }
        // With layeredTiles, pass 0 draws the ground and pass 1 draws the overlay from getTileId.
        // Otherwise pass is forced to 1, so the loop runs once.
        for (int pass = 0; pass < 2; pass++) {
            if (!layeredTiles) {
                pass = 1;
            }
            for (int row = startY; row <= spanY; row++) {
                for (int col = startX; col <= spanX; col++) {
                    int tx = tileLeft + col;
                    int ty = tileTop + row;
                    if (layeredTiles) {
                        int baseId = -1;
                        int overlayId = -1;
                        if (tx < 0 || ty < 0 || tx >= boardColumns
                                || ty >= boardRows) {
                            baseId = -1;
                        } else {
                            baseId = groundGrid[ty][tx] & 255;
                            overlayId = getTileId((byte) tx, (byte) ty);
                            // The overlay is dropped where the tile below is a bridge tile.
                            if (ty < mapHeight - 1
                                    && isBridgeTile((byte) tx,
                                            (byte) (ty + 1))) {
                                overlayId = -1;
                            }
                        }
                        if (pass == 0) {
                            tileId = (byte) baseId;
                        } else {
                            tileId = overlayId;
                        }
                        if (pass == 0) {
                            int idx = tileId & 255;
                            if (idx < gridTileIds.length) {
                                tileId = gridTileIds[idx];
                                // Tiles that are not free draw as 459 in place of their cost-table
                                // sprite.
                                if (!isTileFree((byte) tx, (byte) ty)) {
                                    tileId = 459;
                                }
                            } else {
                                tileId = -1;
                            }
                        }
                    } else if (tx < 0 || ty < 0 || tx >= boardColumns
                            || ty >= boardRows) {
                        tileId = 726;
                    } else {
                        tileId = tileGrid[ty * boardColumns + tx];
                    }
                    if (tileId >= 0) {
                        int offsetX = Engine.getImageMetric(tileId, 2);
                        int offsetY = Engine.getImageMetric(tileId, 3);
                        int tileW = Engine.getImageMetric(tileId, 0);
                        int tileH = Engine.getImageMetric(tileId, 1);
                        int drawX = tx * drawTileSize - offsetX;
                        int drawY = ty * drawTileSize - offsetY;
                        // Each sprite is clipped to the requested rectangle, whose right and
                        // bottom edges are inclusive, and is skipped when nothing of it lies
                        // inside.
                        int clipLeft = left - drawX;
                        if (clipLeft < 0) {
                            clipLeft = 0;
                        }
                        int clipRight = right - drawX + 1;
                        if (clipRight > tileW) {
                            clipRight = tileW;
                        }
                        int clipWidth = clipRight - clipLeft;
                        if (drawX + clipLeft + clipWidth < left
                                || drawX + clipLeft > right) {
                            continue;
                        }
                        int clipTop = top - drawY;
                        if (clipTop < 0) {
                            clipTop = 0;
                        }
                        int clipBottom = bottom - drawY + 1;
                        if (clipBottom > tileH) {
                            clipBottom = tileH;
                        }
                        int clipHeight = clipBottom - clipTop;
                        if (drawY + clipTop + clipHeight < top
                                || drawY + clipTop > bottom) {
                            continue;
                        }
                        // This maps a map pixel to its place in the wrap-around buffer. Adding the
                        // buffer size first keeps the result non-negative for drawX down to minus
                        // one buffer width.
                        int screenX = (drawX + bufferWidth) % bufferWidth;
                        int screenY = (drawY + bufferHeight) % bufferHeight;
                        backGraphics.setClip(screenX + clipLeft, screenY
                                + clipTop, clipWidth, clipHeight);
                        Engine.drawSprite(screenX + offsetX, screenY + offsetY, tileId);
                        // A sprite that crosses the right or bottom edge of the buffer is drawn
                        // again, shifted by one buffer size. When it crosses both, a third extra
                        // copy fills the corner.
                        byte wraps = 0;
                        if (screenX + clipLeft + clipWidth >= bufferWidth) {
                            if (screenX + clipLeft < bufferWidth) {
                                backGraphics.setClip(0, screenY + clipTop,
                                        screenX + clipLeft + clipWidth
                                                - bufferWidth, clipHeight);
                            } else {
                                backGraphics.setClip(screenX + clipLeft
                                        - bufferWidth, screenY + clipTop,
                                        clipWidth, clipHeight);
                            }
                            Engine.drawSprite(screenX - bufferWidth + offsetX, screenY
                                    + offsetY, tileId);
                            wraps++;
                        }
                        if (screenY + clipTop + clipHeight >= bufferHeight) {
                            if (screenY + clipTop < bufferHeight) {
                                backGraphics.setClip(screenX + clipLeft, 0,
                                        clipWidth, screenY + clipTop
                                                + clipHeight - bufferHeight);
                            } else {
                                backGraphics.setClip(screenX + clipLeft,
                                        screenY + clipTop - bufferHeight,
                                        clipWidth, clipHeight);
                            }
                            Engine.drawSprite(screenX + offsetX, screenY - bufferHeight
                                    + offsetY, tileId);
                            wraps++;
                        }
                        if (wraps == 2) {
                            int cornerX;
                            int cornerW;
                            if (screenX + clipLeft < bufferWidth) {
                                cornerX = 0;
                                cornerW = screenX + clipLeft + clipWidth
                                        - bufferWidth;
                            } else {
                                cornerX = screenX + clipLeft - bufferWidth;
                                cornerW = clipWidth;
                            }
                            int cornerY;
                            int cornerH;
                            if (screenY + clipTop < bufferHeight) {
                                cornerY = 0;
                                cornerH = screenY + clipTop + clipHeight
                                        - bufferHeight;
                            } else {
                                cornerY = screenY + clipTop - bufferHeight;
                                cornerH = clipHeight;
                            }
                            backGraphics.setClip(cornerX, cornerY, cornerW,
                                    cornerH);
                            Engine.drawSprite(screenX - bufferWidth + offsetX, screenY
                                    - bufferHeight + offsetY, tileId);
                        }
                    }
                }
            }
        }
        // The engine is left without a target, so callers must set their own graphics before
        // drawing again.
        Engine.setGraphics(null);
    }

    /**
     * Redraws the tile and its neighbours, from one tile before to three tiles after x0, clipped
     * to the current view. Example: size 20 and tileX 5 give x 80..140. Nothing is drawn when the
     * area is outside the view.
     */
    private static void drawTile(int tileX, int tileY) {
        Engine.setGraphics(backGraphics);
        int viewLeft = cameraPos[0] - halfViewWidth;
        int viewRight = cameraPos[0] + halfViewWidth - 1;
        int viewTop = cameraPos[1] - halfViewHeight;
        int viewBottom = cameraPos[1] + halfViewHeight - 1;
        int x0 = tileX * drawTileSize - drawTileSize;
        int y0 = tileY * drawTileSize - drawTileSize;
        int x1 = x0 + drawTileSize + (drawTileSize << 1);
        int y1 = y0 + drawTileSize + (drawTileSize << 1);
        if (x0 >= viewRight || y0 >= viewBottom || x1 <= viewLeft
                || y1 <= viewTop) {
            return;
        }
        if (x0 < viewLeft) {
            x0 = viewLeft;
        }
        if (y0 < viewTop) {
            y0 = viewTop;
        }
        if (x1 > viewRight) {
            x1 = viewRight;
        }
        if (y1 > viewBottom) {
            y1 = viewBottom;
        }
        drawTiles(x0, y0, x1, y1);
    }


    // advances the animated tiles in the area around the camera
    private static void animateTiles(int delta) {
        tileAnimClock += delta;
        // Runs only when adding one more delta of the same size would cross a multiple of 155, so
        // tiles animate about once per 155 units. For example, with delta 50, a count of 100
        // returns (100/155 and 150/155 are both 0), while 150 proceeds (150/155 is 0, 200/155 is
        // 1).
        if ((tileAnimClock / 155) == ((tileAnimClock + delta) / 155)) {
            return;
        }
        // Scans 120 units to each side horizontally and 160 vertically around cameraPos[0],
        // cameraPos[1].
        int minCol = (cameraPos[0] - 6 * 20) / boardColumns;
        int minRow = (cameraPos[1] - 8 * 20) / boardRows;
        int maxCol = (cameraPos[0] + 6 * 20) / boardColumns;
        int maxRow = (cameraPos[1] + 8 * 20) / boardRows;
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if ((col >= 0) && (row >= 0) && (col < boardColumns) && (row < boardRows)) {
                    if (!isTileFree((byte) col, (byte) row)) {
                        continue;
                    }
                    short tile = (short) getTileId((byte) col, (byte) row);
                    // Tile 459 and negative ids are never animated.
                    if ((tile == 459) || (tile < 0)) {
                        continue;
                    }
                    boolean found = false;
                    // tileAnimStep is one counter shared by every cell and group. Each match
                    // moves it, so the next cell must equal its first id plus the new progress.
                    // For example, with group 529,4,2: tile 529 at progress 0 becomes 531 and
                    // progress 2; a later 531 pushes progress to 4, which reaches the limit, so
                    // progress resets to 0 and the tile goes back to 529.
                    for (int i = 0; i < tileAnimCycles.length; i += 3) {
                        if (tile != (tileAnimCycles[i] + tileAnimStep)) {
                            continue;
                        }
                        tileAnimStep += tileAnimCycles[i + 2];
                        if (tileAnimStep >= tileAnimCycles[i + 1]) {
                            tileAnimStep = 0;
                            tile = tileAnimCycles[i];
                        } else {
                            tile += tileAnimCycles[i + 2];
                        }
                        found = true;
                        break;
                    }
                    if (found) {
                        setTile((byte) col, (byte) row, tile);
                        drawTile(col, row);
                    }
                }

            }
        }
    }

    private static void updateActors(int delta) {
        actorMoving[0] = false;
        if (getInputDirection() != -1) {
            actorMoving[0] = true;
        }
        boolean tileChanged = false;
        for (byte actor = 0; actor < 3; actor += 1) {
            moveAccumulator[actor] += delta;
            if (actorHealth[actor] < 1) {
                // Dead actors skip everything else, including target updates. The hero's death is
                // reported only when autoMode is 0.
                if (actor == 0 && autoMode == 0) {
                    onHeroDeath();
                }
                continue;
            }
            // Fires on every call while the ticker is in the first 150 units of each 600-unit
            // window. burnHits counts the hits, and the damage clears after the fourth.
            if (actorBurning[actor] && ((moveAccumulator[actor] / 150) % 4) == 0) {
                damageSquad(actor, 1);
                burnHits[actor] += 1;
                if (burnHits[actor] > 3) {
                    burnHits[actor] = 0;
                    actorBurning[actor] = false;
                }
                spawnBurst(unitX[actor], unitY[actor], (byte) 3, 1, 1, 180, -1);
                spawnBurst(unitX[actor], unitY[actor], (byte) 4, 20, 4, 180, 10);
            }
            // Counted down only on the hero's pass, so the selected target's timer drops once per
            // frame.
            if (actor == 0 && selectedIndex > -1) {
                actionTimer[selectedIndex] -= delta;
                if (actionTimer[selectedIndex] < 0) {
                    unitMode[selectedIndex] = 3;
                    releaseUnit(selectedIndex);
                    updateCounters((byte) 3);
                    if (GameConfig.currentLevel == 3 && unitType[selectedIndex] == 4) {
                        updateCounters((byte) 13);
                    }
                    selectedIndex = -1;
                }
            }
            int noFreeTile = 0;
            if (actorMoving[actor]) {
                // State 0 takes its direction from input. Path following (state 2) overrides it
                // toward the next waypoint.
                if (enemyState[actor] == 0) {
                    facing[actor] = getInputDirection();
                }
                if ((enemyTrackIndex[actor] != -1) && (actor != 0)) {
                    aimFacing[actor] = getDirection(unitCol[actor], unitRow[actor], unitTileX[enemyTrackIndex[actor]], unitTileY[enemyTrackIndex[actor]]);
                } else if ((actor != 0) && actorMoving[0]) {
                    aimFacing[actor] = aimFacing[0];
                } else {
                    aimFacing[actor] = facing[actor];
                }
                int actorPosX = unitX[actor];
                int actorPosY = unitY[actor];
                // moveX and moveY hold the actor's working position in 1/256 pixel units.
                // Collision checks and clamping read them, and they are written back to
                // unitX/unitY only at the end of this block.
                moveX = actorPosX;
                moveY = actorPosY;
                // Speed example: with speedBonus 0 this is 400. Terrain or armorEnabled halves it to
                // 200, and task 1 divides it by 3 again, to 133 or 66.
                int baseSpeed = (20 + speedBonus) * 20;
                int moveSpeed = !armorEnabled && armor[actor] == 0 ? baseSpeed : baseSpeed >> 1;
                if (pendingOrder[actor] == 1) {
                    moveSpeed /= 3;
                }
                stepPosition(delta, facing[actor], moveSpeed, actor != 0);
                int col = (moveX >> 8) / 20;
                int row = (moveY >> 8) / 20;
                if ((col != unitCol[actor]) || (row != unitRow[actor])) {
                    if (enemyState[actor] == 2) {
                        facing[actor] = getDirection(unitCol[actor], unitRow[actor], enemyPathX[actor][pathStep[actor]], enemyPathY[actor][pathStep[actor]]);
                    }
                    if (handleCollision(delta, actor, col, row)) {
                        // Returning here ends the whole update for this frame, so later actors and
                        // the trigger handling below wait until the next call.
                        return;
                    }
                    if ((actor == 0) && (selectedIndex > -1)) {
                        selectedIndex = -1;
                    }
                }
                // X and Y are resolved separately, so a blocked axis is clamped while the other
                // still moves and the actor slides along walls. The row check below uses the
                // column already resolved here.
                if (col != unitCol[actor]) {
                    if (col >= mapWidth) {
                        // Clamps to the last sub-pixel of the map. For example, mapWidth 10 gives
                        // (10<<8)*20-1 = 51199, which is pixel 199 and column 9.
                        moveX = ((mapWidth) << 8) * 20 - 1;
                    }
                    if (!isTileFree(col, row, false)) {
                        if (moveX > actorPosX) {
                            // Moving right into a blocked column stops on the last sub-pixel of
                            // the current one. For example, column 3 gives (4<<8)*20-1 = 20479,
                            // which is pixel 79 and still column 3. Moving left stops at 15360,
                            // which is pixel 60.
                            moveX = (((unitCol[actor] + 1) << 8) * 20) - 1;
                        } else {
                            moveX = ((unitCol[actor]) << 8) * 20;
                        }
                    }
                    col = (moveX >> 8) / 20;
                    if ((col != unitCol[actor]) && (actor == 0)) {
                        tileChanged = true;
                    }
                    unitCol[actor] = (byte) col;
                }
                if (row != unitRow[actor]) {
                    if (row >= mapHeight) {
                        moveY = ((mapHeight) << 8) * 20 - 1;
                    }
                    if (!isTileFree(col, row, false)) {
                        if (moveY > actorPosY) {
                            moveY = (((unitRow[actor] + 1) << 8) * 20) - 1;
                        } else {
                            moveY = ((unitRow[actor]) << 8) * 20;
                        }
                    }
                    row = (moveY >> 8) / 20;
                    if ((row != unitRow[actor]) && (actor == 0)) {
                        tileChanged = true;
                    }
                    unitRow[actor] = (byte) row;
                }
                // Each waypoint reached advances pathStep. At the end, the actor stops unless the
                // hero changed tile this frame.
                if ((enemyState[actor] == 2) && (unitRow[actor] == enemyPathY[actor][pathStep[actor]]) && (unitCol[actor] == enemyPathX[actor][pathStep[actor]])) {
                    pathStep[actor] += 1;
                    if (pathStep[actor] >= enemyPathLength[actor]) {
                        if (!tileChanged) {
                            actorMoving[actor] = false;
                            enemyState[actor] = 1;
                        }
                        if (pendingOrder[actor] == 1) {
                            bonusX = unitPosX[enemyTrackIndex[actor]];
                            bonusY = unitPosY[enemyTrackIndex[actor]];
                            bonusTimer = 450;
                            itemTimer[actor] = 160;
                            pendingOrder[actor] = 0;
                            short target = enemyTrackIndex[actor];
                            moving[target] = false;
                            attacking[target] = false;
                            unitMode[target] = 1;
                            unitState[target] = 4;
                            if ((GameConfig.currentLevel > 0) && (!LevelScreen.takedownStoryShown)) {
                                clearScreen = true;
                                LevelScreen.takedownStoryShown = true;
                                LevelScreen.storyIndex = 13;
                                Engine.setState(49);
                                // This break leaves the actor loop, so later actors skip this
                                // frame; the trigger handling below still runs.
                                break;
                            }
                            if (GameConfig.soundOn) {
                                Engine.playSound(47, 1);
                            }
                            break;
                        } else if (pendingOrder[actor] == 2) {
                            pendingOrder[actor] = 0;
                            if (enemyTrackIndex[actor] == -1) {
                                chooseRoute(actor);
                                // 2560 is 10 pixels in 1/256 units, so the message appears just
                                // above the hero.
                                addMessage(157, unitX[0], unitY[0] - 2560);
                                break;
                            }
                        }
                        // move aside when another actor stands on the same tile
                        byte otherActor = 0;
                        while (otherActor < 3) {
                            if (actor != otherActor) {
                                byte k;
                                if (actorHealth[otherActor] < 1) {
                                    break;
                                }
                                if ((unitCol[otherActor] == unitCol[actor]) && (unitRow[otherActor] == unitRow[actor])) {
                                    noFreeTile = 1;
                                    // Searches the 3x3 block around the shared tile. Setting k to
                                    // 3 ends the outer loop after the first free tile. If none is
                                    // free, noFreeTile stays 1 and the actor picks a new route.
                                    for (k = -1; k < 2; k = (byte) (k + 1)) {
                                        for (byte j = -1; j < 2; j = (byte) (j + 1)) {
                                            if (isTileFree(unitCol[actor] + j, unitRow[actor] + k, true)) {
                                                moveActorTo(actor, (byte) (unitCol[actor] + j), (byte) (unitRow[actor] + k), false);
                                                k = 3;
                                                noFreeTile = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (noFreeTile != 0) {
                                        pendingOrder[actor] = 0;
                                        chooseRoute(actor);
                                    }
                                }
                            }
                            otherActor = (byte) (otherActor + 1);
                        }
                        if (enemyTrackIndex[actor] != -1) {
                            aimFacing[actor] = getDirection(unitCol[actor], unitRow[actor], unitTileX[enemyTrackIndex[actor]], unitTileY[enemyTrackIndex[actor]]);
                        }
                    } else {
                        facing[actor] = getDirection(unitCol[actor], unitRow[actor], enemyPathX[actor][pathStep[actor]], enemyPathY[actor][pathStep[actor]]);
                        if (enemyTrackIndex[actor] != -1) {
                            aimFacing[actor] = getDirection(unitCol[actor], unitRow[actor], unitTileX[enemyTrackIndex[actor]], unitTileY[enemyTrackIndex[actor]]);
                        } else {
                            aimFacing[actor] = facing[actor];
                        }
                    }
                }
                // Terrain 0 is normal. Values 674 and 803 give 1, 673 gives 2, and other type 8
                // tiles give 3. Any nonzero terrain halves speed and shifts the chooseRoute tile
                // by one.
                if ((getTileType(unitCol[actor], unitRow[actor]) != 8) && (getTileValue(unitCol[actor], unitRow[actor]) != 803)) {
                    armor[actor] = 0;
                } else {
                    int tileVal = getTileValue(unitCol[actor], unitRow[actor]);
                    if ((tileVal == 674) || (tileVal == 803)) {
                        armor[actor] = 1;
                    } else if (tileVal == 673) {
                        armor[actor] = 2;
                    } else {
                        armor[actor] = 3;
                    }
                }
                unitX[actor] = moveX;
                unitY[actor] = moveY;
                actorTileX[actor] = moveX >> 8;
                actorTileY[actor] = moveY >> 8;
                // No change in position means the actor stops moving.
                if ((unitX[actor] == actorPosX) && (unitY[actor] == actorPosY)) {
                    actorMoving[actor] = false;
                }
                if (updateCamera()) {
                    drawChangedRegion(cameraPos[2], cameraPos[3], cameraPos[0], cameraPos[1]);
                }
            }
            if (tileChanged && (actor != 0)) {
                if (pendingOrder[actor] != 0) {
                    pendingOrder[actor] = 0;
                }
                if ((modeState[actor] == 1) || firing[actor]) {
                    // pathCost returning 99 is what every caller here treats as "no route"; then
                    // the companion falls back to chooseRoute.
                    if (pathCost(unitCol[actor], unitRow[actor], unitCol[0], unitRow[0], (byte) 5, false) == 99) {
                        chooseRoute(actor);
                    } else if (!firing[actor]) {
                        steerActor(actor);
                    }
                } else {
                    chooseRoute(actor);
                    if (pendingOrder[actor] == 2) {
                        addMessage(157, unitX[0], unitY[0] - 2560);
                    }
                }
            }
            if ((unitCount > 0) && (actorHealth[0] > 0)) {
                updateActorTargeting(delta, actor);
            }
        }
        if (confirmPressed) {
            confirmPressed = false;
            firing[0] = !firing[0];
            shotsLeft[0] = 2;
            itemTimer[0] = 0;
            if (GameConfig.soundOn && firing[0]) {
                Engine.playSound(randomRange(0, 1) == 0 ? 45 : 48, 0);
            }
            // With a target and targetKind other than 1, toggling sets the companions to follow or
            // release. Otherwise the hero is forced into engaged pose 1.
            if ((enemyTrackIndex[0] != -1) && (targetKind != 1)) {
                aimAtFire = aimCycle;
                if (firing[0]) {
                    for (byte actor = 0; actor < 3; actor = (byte) (actor + 1)) {
                        modeState[actor] = 1;
                        if ((actor != 0) && !firing[actor]) {
                            // Staggers companions: 400 for actor 1 and 800 for actor 2.
                            shotCooldown[actor] = 400 * actor;
                            steerActor(actor);
                        }
                    }
                } else {
                    for (byte actor = 0; actor < 3; actor = (byte) (actor + 1)) {
                        modeState[actor] = 0;
                        if (actor != 0) {
                            firing[actor] = false;
                            itemTimer[actor] = 0;
                            chooseRoute(actor);
                        }
                    }
                }
            } else {
                firing[0] = true;
                shotsLeft[0] = 1;
                itemTimer[0] = 0;
            }
        }
    }

    private static boolean handleCollision(int delta, byte actor, int col, int row) {
        if (triggerScriptsAt(actor, col, row)) {
            return true;
        } else if (actor == 0) {
            // stepping onto a fallen companion offers to revive it
            for (byte companion = 1; companion < 3; companion = (byte) (companion + 1)) {
                // Reviving is offered only for companions 1 and 2, and only while ammo is
                // above 0.
                if ((actorHealth[companion] < 1) && (col == unitCol[companion]) && (row == unitRow[companion]) && (ammo > 0)) {
                    alertedActor = companion;
                    alerted = true;
                    menuChoices[1] = 1;
                    buildMenu();
                }
            }
            for (int i = 0; i < unitCount; i++) {
                // The hero must be within 20 pixels (one tile) of the target on both axes. The
                // target must be alive and not in state 3, and either in a state other than 0 or
                // 1, or at stage 4.
                if ((unitHealth[i] >= 1) && (((unitMode[i] != 1) && (unitMode[i] != 0)) || (unitState[i] == 4)) && (unitMode[i] != 3) && (Math.abs((moveX >> 8) - unitPosX[i]) < 20) && (Math.abs((moveY >> 8) - unitPosY[i]) < 20)) {
                    if ((unitMode[i] != 2) && (unitState[i] == 4)) {
                        unitMode[i] = 2;
                        unitState[i] = 0;
                        releaseUnit(i);
                        if (enemyTrackIndex[0] == i) {
                            enemyTrackIndex[0] = -1;
                            firing[0] = false;
                        }
                    }
                    if (unitMode[i] == 2) {
                        // The 3000 countdown starts only when a target is newly selected, so
                        // staying on it does not restart the timer. updateActors counts it down
                        // and releases the target below zero.
                        if (i != selectedIndex) {
                            actionTimer[i] = 3000;
                        }
                        selectedIndex = i;
                    }
                    return true;
                }

            }
        }
        return false;
    }

    private static void formAmbush() {
        boolean anyMoved = false;
        for (byte i = 0; i < 3; i = (byte) (i + 1)) {
            if ((i == 0) || (actorHealth[i] < 1)) {
                continue;
            }
            boolean found = false;
            byte x = 0;
            byte y = 0;
            for (byte j = 1; j < 5; j = (byte) (j + 1)) {
                // Walks from the hero along lastDirection at distances i+1+j. It stops at the
                // first blocked tile, or at j == 4, and uses the step before. For example,
                // companion 1 tries 3 to 6 tiles out; if the tile 3 out is blocked, it stands 2
                // out. An unreachable tile leaves found false and the companion stays put.
                x = (byte) (unitCol[0] + (dirDeltaX[lastDirection] * (i + 1 + j)));
                y = (byte) (unitRow[0] + (dirDeltaY[lastDirection] * (i + 1 + j)));
                if (pathCost(x, y, unitCol[i], unitRow[i], (byte) 4, true) == 99) {
                    break;
                }
                if (isTileFree(x, y, false) && j != 4) {
                    continue;
                }
                x = (byte) (unitCol[0] + (dirDeltaX[lastDirection] * ((i + 1 + j) - 1)));
                y = (byte) (unitRow[0] + (dirDeltaY[lastDirection] * ((i + 1 + j) - 1)));
                found = true;
                break;
            }
            if (found) {
                moveActorTo(i, x, y, false);
                pendingOrder[i] = 2;
                anyMoved = true;
            }
        }
        if (anyMoved) {
            addMessage(158, unitX[0], unitY[0] - 2560);
        }
    }

    public static void chooseRoute(byte actor) {
        // The hero is never repositioned by this.
        if (actor == 0) {
            return;
        }
        byte startX = unitCol[0];
        byte startY = unitRow[0];
        byte x = 0;
        byte y = 0;
        boolean placed = false;
        for (int i = 0; i < 3; i++) {
            byte route;
            if (actor == 1) {
                route = wrapDirection(facing[0], (byte) (i == 0 ? i == 1 ? 2 : 3 : 4));
            } else {
                route = wrapDirection(facing[0], (byte) (i == 0 ? i == 1 ? 3 : 5 : 4));
            }
            x = (byte) (startX + dirDeltaX[route] + ((armor[actor] == 0) ? 0 : 1));
            y = (byte) (startY + dirDeltaY[route] + ((armor[actor] == 0) ? 0 : 1));
            if (isTileFree(x, y, true)) {
                // Setting i to 3 stops the loop, so the first free candidate wins.
                placed = true;
                i = 3;
            }
        }
        if (placed) {
            // Moves only if the new tile is no farther from the hero than the current one on at
            // least one axis.
            if (Math.abs(x - startX) <= Math.abs(unitCol[actor] - startX) || Math.abs(y - startY) <= Math.abs(unitRow[actor] - startY)) {
                moveActorTo(actor, x, y, false);
            }
        }
    }

    private static void moveActorTo(byte actor, byte destCol, byte destRow, boolean checkActors) {
        // Does nothing when the actor is already there or the tile is blocked. With checkActors, a
        // tile held by a live target that is not in state 2 or 3 is also refused.
        if (unitCol[actor] != destCol || unitRow[actor] != destRow) {
            if (isTileFree(destCol, destRow, true)) {
                int unit;
                if (checkActors) {
                    for (unit = 0; unit < unitCount; unit++) {
                        if (unitHealth[unit] >= 1) {
                            if (unitMode[unit] != 3 && unitMode[unit] != 2) {
                                if (unitTileX[unit] == destCol && unitTileY[unit] == destRow) {
                                    return;
                                }
                            }
                        }
                    }
                }
                findPath(unitCol[actor], unitRow[actor], destCol, destRow);
                // Movement starts only if planRoute succeeds; otherwise the actor keeps its
                // current state.
                if (planRoute(actor, 0, destCol, destRow)) {
                    enemyState[actor] = 2;
                    actorMoving[actor] = true;
                }
            }
        }
    }

    private static void steerActor(byte actor) {
        if (enemyTrackIndex[actor] == -1) {
            enemyTrackIndex[actor] = enemyTrackIndex[0];
        }
        if (enemyTrackIndex[actor] != -1) {
            short target = enemyTrackIndex[actor];
            boolean moved = false;
            byte retries = 0;
            while (!moved) {
                byte destCol, destRow;
                if (enemyTrackIndex[actor] == enemyTrackIndex[0]) {
                    byte heroFacing = aimFacing[0];
                    if (heroFacing == 0 || heroFacing == 7 || heroFacing == 1) {
                        // When sharing the hero's target, the offset runs opposite the hero's
                        // facing step. For example, facing 0, 1 or 7 (dy +1) places the companion
                        // 1 to 2 rows above the target, and facing 6 (dx +1) places it 1 to 2
                        // columns left.
                        destCol = (byte) (unitTileX[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                        destRow = (byte) (unitTileY[target] - randomRange(1, 2));
                    } else if (heroFacing == 6) {
                        destCol = (byte) (unitTileX[target] - randomRange(1, 2));
                        destRow = (byte) (unitTileY[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                    } else if (heroFacing == 2) {
                        destCol = (byte) (unitTileX[target] + randomRange(1, 2));
                        destRow = (byte) (unitTileY[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                    } else {
                        destCol = (byte) (unitTileX[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                        destRow = (byte) (unitTileY[target] + randomRange(1, 2));
                    }
                } else {
                    destCol = (byte) (unitTileX[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                    destRow = (byte) (unitTileY[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                }
                if (pathCost(destCol, destRow, unitCol[actor], unitRow[actor], (byte) 4, true) == 99) {
                    break;
                }
                if (isSpawnClear(actor, destCol, destRow)) {
                    moveActorTo(actor, destCol, destRow, true);
                    moved = true;
                } else {
                    // Only isSpawnClear failures count. The fourth one falls back to chooseRoute,
                    // while an unreachable tile breaks out and leaves the actor unmoved.
                    retries += 1;
                    if (retries <= 3) {
                        continue;
                    }
                    chooseRoute(actor);
                    return;
                }

            }
        } else {
            chooseRoute(actor);
        }
    }

    /**
     * Odd indices are the diagonal steps in dirDeltaX/dirDeltaY.
     */
    private static final boolean isOddDirection(byte direction) {
        return direction == 5 || direction == 3 || direction == 7 || direction == 1;
    }


    /**
     * Slot 0 is the hero (onHeroDeath runs for it), and slots 1 and 2 follow it. Only slot 0 scans
     * marked tiles and buildings and uses the queue and comboStep. The other slots take the first
     * eligible unit found.
     */
    private static void updateActorTargeting(int delta, byte slot) {
        if (Battle.pendingOrder[slot] == 1) {
            return;
        }
        if (Battle.firing[slot]) {
            Battle.itemTimer[slot] = Battle.itemTimer[slot] + delta;
            // itemTimer wraps at 160. shotCooldown counts down to 0 as the delay before the next shot.
            if (Battle.itemTimer[slot] >= 160) {
                Battle.itemTimer[slot] = 0;
            }
            Battle.shotCooldown[slot] = Battle.shotCooldown[slot] - delta;
            if (Battle.shotCooldown[slot] <= 0) {
                Battle.shotCooldown[slot] = 0;
            }
        }
        // The queue is rebuilt from scratch on every update. Lanes hold -1 with priority 99 until
        // they are filled.
        Battle.clearQueue();
        short[] found = new short[Battle.unitCount];
        byte queuedUnits = 0;
        byte queuedSubdued = 0;
        byte queuedBuildings = 0;
        for (short u = 0; u < Battle.unitCount; ++u) {
            byte dist;
            // A pathCost of 99 means unreachable. A unit is skipped if it is dead, in mode 3, on a
            // tile that is not free, not adjacent by facing, or unreachable.
            if (Battle.unitHealth[u] < 0 || Battle.unitMode[u] == 3 || !Battle.isTileFree(Battle.unitTileX[u], Battle.unitTileY[u]) || Battle.getAdjacentTile(Battle.unitCol[slot], Battle.unitRow[slot], Battle.unitTileX[u], Battle.unitTileY[u], Battle.aimFacing[slot], slot, false) != 1 || (dist = Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], Battle.unitTileX[u], Battle.unitTileY[u], (byte)4, false)) == 99) continue;
            if (Battle.unitMode[u] != 2 && Battle.unitState[u] != 4) {
                Battle.insertQueued((byte)0, dist, u);
                found[queuedUnits] = u;
                ++queuedUnits;
                continue;
            }
            Battle.insertQueued((byte)1, dist, u);
            ++queuedSubdued;
        }
        byte queuedTiles = 0;
        if (slot == 0) {
            for (int ty = Battle.unitRow[0] - 4 - 2; ty < Battle.unitRow[0] + 4 + 2; ++ty) {
                for (int tx = Battle.unitCol[0] - 4 - 2; tx < Battle.unitCol[0] + 4 + 2; ++tx) {
                    int tileIdx;
                    if (tx < 0 || ty < 0 || tx >= Battle.mapWidth || ty + 1 >= Battle.mapHeight || Battle.tileFlags[ty][tx] == -1 || !Battle.isTileFree((byte)tx, (byte)ty) || (tileIdx = Battle.getTileIndex((byte)tx, (byte)ty)) < 0 || Battle.terrainType[tileIdx] != 7) continue;
                    int dx = Battle.unitCol[slot] - tx;
                    int stepX = dx == 0 ? 0 : (dx < 0 ? -1 : 1);
                    if (Battle.isBridgeTile((byte)tx, (byte)ty)) {
                        stepX = 0;
                    }
                    int dy = Battle.unitRow[slot] - ty;
                    int stepY = dy == 0 ? 0 : (dy < 0 ? -1 : 1);
                    // The cost is measured to the neighbouring tile one step back toward the unit,
                    // not to the tile itself. This is why the bound check needs row ty + 1 to
                    // exist.
                    byte dist = Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], (byte)(tx + stepX), (byte)(ty + stepY), (byte)5, false);
                    if (dist != 99) {
                        // Tiles are queued as one int, row * mapWidth + col. They are decoded with
                        // % and / when popped. For example, width 40 and tile (3,2) give 83, which
                        // decodes to 83 % 40 = 3 and 83 / 40 = 2.
                        Battle.insertQueued((byte)2, dist, ty * Battle.mapWidth + tx);
                        ++queuedTiles;
                    }
                }
            }
            for (int bi = 0; bi < Battle.buildingCount; ++bi) {
                int building = Battle.activeIds[bi] & 255;
                // Only buildings whose byte 6 is 12, with bit 2 set and bit 16 clear, are queued.
                if (Battle.buildingData[building][6] != 12 || (Battle.buildingData[building][4] & 2) == 0 || (Battle.buildingData[building][4] & 16) != 0) continue;
                byte bx = (byte)(Battle.buildingData[building][0] & 255);
                byte by = (byte)(Battle.buildingData[building][1] & 255);
                if (Battle.getAdjacentTile(Battle.unitCol[slot], Battle.unitRow[slot], bx, by, Battle.aimFacing[slot], slot, false) != 1) continue;
                byte dist = Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], bx, by, (byte)4, false);
                if (dist == 99) continue;
                Battle.insertQueued((byte)3, dist, building);
                ++queuedBuildings;
            }
        }
        int total = queuedUnits + queuedSubdued + queuedTiles + queuedBuildings;
        if (slot == 0 && Battle.comboStep != 0) {
            Battle.animTimer = 0;
            // The count is clamped to the four queue lanes.
            if (total >= 4) {
                total = 4;
            }
            Battle.scanStart = (byte)(Battle.scanStart + Battle.comboStep);
            Battle.comboStep = 0;
            // Wraps the scan start into 0..total-1. Stepping past the end goes back to 0, and a
            // negative value goes to the last entry. For example, total 3 with scanStart 2 plus
            // comboStep 1 gives 3, which wraps to 0.
            Battle.scanStart = Battle.scanStart <= total - 1 && total != 0 ? (Battle.scanStart < 0 ? (byte)(total - 1) : Battle.scanStart) : 0;
        } else if (slot == 0 && Battle.comboStep == 0 && total <= Battle.scanStart && Battle.animTimer <= 0) {
            Battle.scanStart = 0;
        }
        boolean hasTarget = true;
        if (slot == 0) {
            Battle.targetTile = -1;
            Battle.targetBuilding = -1;
            Battle.enemyTrackIndex[slot] = -1;
            // While animTimer runs (500 after the tracked unit is killed), slot 0 picks no new
            // action.
            if (Battle.animTimer > 0) {
                hasTarget = false;
                Battle.animTimer -= delta;
            } else {
                short action = Battle.popQueued();
                if (action == -1) {
                    hasTarget = false;
                } else if (Battle.targetKind == 0 || Battle.targetKind == 1) {
                    Battle.enemyTrackIndex[slot] = action;
                    if (!Battle.actorMoving[slot] && Battle.targetKind != 0) {
                        Battle.faceTile(Battle.unitTileX[Battle.enemyTrackIndex[slot]], Battle.unitTileY[Battle.enemyTrackIndex[slot]]);
                    }
                } else if (Battle.targetKind == 2) {
                    Battle.targetTile = action;
                    if (!Battle.actorMoving[slot]) {
                        Battle.faceTile((byte)(Battle.targetTile % Battle.mapWidth), (byte)(Battle.targetTile / Battle.mapWidth));
                    }
                } else if (Battle.targetKind == 3) {
                    Battle.targetBuilding = action;
                    if (!Battle.actorMoving[slot]) {
                        Battle.faceTile((byte)(Battle.buildingData[Battle.targetBuilding][0] & 255), (byte)(Battle.buildingData[Battle.targetBuilding][1] & 255));
                    }
                }
            }
        } else {
            hasTarget = true;
            if (queuedUnits == 0) {
                Battle.enemyTrackIndex[slot] = -1;
                hasTarget = false;
            } else {
                Battle.enemyTrackIndex[slot] = found[0];
            }
        }
        if (slot == 0 && Battle.enemyTrackIndex[slot] != -1) {
            int dxAbs = Math.abs(Battle.unitX[slot] - Battle.unitPixelX[Battle.enemyTrackIndex[slot]]);
            int dyAbs = Math.abs(Battle.unitY[slot] - Battle.unitPixelY[Battle.enemyTrackIndex[slot]]);
            // Shifting right by 8 removes 8 fractional bits from the pixel distance.
            int distTiles = Battle.isqrt(dxAbs * dxAbs + dyAbs * dyAbs) >> 8;
            Battle.aimCycle -= delta;
            if (Battle.aimCycle < 0) {
                // Restarts the countdown from the distance: 1000 - (2*distTiles - 80)*4. For
                // example, 20 gives 1160 and 40 gives 1000.
                Battle.aimCycle = 1000 - ((distTiles << 1) - 80) * 4;
            }
        }
        if (slot == 0 || hasTarget) {
            // A follower starts shooting once its target is attacking or the hero is shooting.
            // shotsLeft is the number of shots, decremented on each shot.
            if (slot != 0 && hasTarget && !Battle.firing[slot] && (Battle.attacking[Battle.enemyTrackIndex[slot]] || Battle.firing[0])) {
                Battle.firing[slot] = true;
                Battle.itemTimer[slot] = 0;
                Battle.shotsLeft[slot] = 2;
            }
        } else {
            Battle.enemyTrackIndex[slot] = -1;
            Battle.modeState[slot] = 0;
            // A follower with no target of its own is steered toward the hero's target.
            if (slot != 0 && Battle.firing[0] && Battle.enemyTrackIndex[0] != -1 && Battle.enemyState[slot] != 2) {
                Battle.steerActor(slot);
            }
        }
        if (!Battle.firing[0]) {
            Battle.aimAtFire = 1000;
        }
        // Fires only when the cooldown has reached 0. Slot 0 fires this way only in targetKind 0,
        // and the other modes are handled by the branch that follows.
        if (Battle.firing[slot] && Battle.shotCooldown[slot] == 0 && Battle.enemyTrackIndex[slot] != -1 && (Battle.targetKind == 0 || slot != 0)) {
            Battle.shotsLeft[slot]--;
            if (Battle.shotsLeft[slot] <= 0) {
                Battle.firing[slot] = false;
            }
            Battle.shotCooldown[slot] = 250;
            short target = Battle.enemyTrackIndex[slot];
            int hitChance = -1;
            // Sharing the target's tile gives the best roll row.
            if (Battle.unitCol[slot] == Battle.unitTileX[target] && Battle.unitRow[slot] == Battle.unitTileY[target]) {
                hitChance = Battle.randomRange(hitRollLow[4], hitRollHigh[4]);
            } else {
                // With aimAtFire at 1000 this is 0. Capping at 5 and then subtracting one keeps
                // the index within 0..4 for hitRollLow/hitRollHigh. For example, aimAtFire 199
                // gives 1000/200 = 5, so index 4.
                int rollIndex = 1000 / (Battle.aimAtFire + 1);
                if (rollIndex > 5) {
                    rollIndex = 5;
                }
                if (rollIndex > 0) {
                    --rollIndex;
                }
                // A moving shooter or a moving target halves the row index.
                if (Battle.actorMoving[slot] || Battle.moving[target]) {
                    rollIndex >>= 1;
                }
                hitChance = !Battle.firing[0] ? Battle.randomRange(0, 2 + (Battle.unitBonus[slot] >> 2)) : Battle.randomRange(hitRollLow[rollIndex], hitRollHigh[rollIndex] + Battle.unitBonus[slot]);
            }
            // armorEnabled removes one point. Zero or less is a miss, which disturbs a random tile
            // next to the target.
            if ((hitChance -= Battle.armorEnabled ? 1 : 0) > 0) {
                Battle.damageUnit(target, hitChance);
                // killUnit has already released the target and cleared its tracking, so the rest
                // of this update is skipped.
                if (Battle.unitHealth[target] <= 0) {
                    return;
                }
            } else {
                Battle.wanderAt(Battle.unitTileX[target], Battle.unitTileY[target]);
            }
            if (Battle.unitState[target] != 1) {
                Battle.issueOrder(target, slot, true, true);
            }
        } else if (slot == 0 && Battle.animTimer <= 0 && Battle.shotsLeft[slot] > 0 && hasTarget && Battle.firing[slot] && Battle.targetKind != 0) {
            Battle.shotsLeft[slot] = 0;
            Battle.shotCooldown[slot] = 250;
            Battle.itemTimer[slot] = 160;
            switch (Battle.targetKind) {
                case 1: 
                {
                    Battle.killUnit(Battle.enemyTrackIndex[0]);
                    break;
                }
                case 2: 
                {
                    Battle.interactTile(Battle.targetTile % Battle.mapWidth, Battle.targetTile / Battle.mapWidth);
                    // Setting comboStep makes the next update advance scanStart to the following
                    // queued target.
                    Battle.comboStep = 1;
                    break;
                }
                case 3: 
                {
                    Battle.interactTile(Battle.buildingData[Battle.targetBuilding][0] & 255, Battle.buildingData[Battle.targetBuilding][1] & 255);
                    // Clearing bit 2 stops the building from passing the bit-2 filter in the
                    // building scan, so it is not queued again. Units aimed at it lose their
                    // target index.
                    Battle.buildingData[Battle.targetBuilding][4] = (byte)(Battle.buildingData[Battle.targetBuilding][4] & -3);
                    Battle.updateCounters((byte)11);
                    for (int k = 0; k < Battle.unitCount; ++k) {
                        if (Battle.unitTargetIndex[k] != Battle.targetBuilding) continue;
                        Battle.unitTargetIndex[k] = -1;
                    }
                    Battle.comboStep = 1;
                }
            }
            Battle.clearQueue();
        } else {
            if (slot == 0 && Battle.shotsLeft[slot] > 0 && !hasTarget && Battle.firing[slot]) {
                Battle.shotsLeft[slot]--;
                Battle.shotCooldown[slot] = 250;
                Battle.itemTimer[slot] = 160;
                // No target in reach: try up to four random spots in front of the unit
                for (int turn = 0; turn < 4; ++turn) {
                    byte dir = (byte)Battle.randomRange(0, 2);
                    byte checkX = (byte)(Battle.unitCol[slot] + Battle.facingDx[Battle.aimFacing[slot]][dir]);
                    byte checkY = (byte)(Battle.unitRow[slot] + Battle.facingDy[Battle.aimFacing[slot]][dir]);
                    if (checkX < 0 || checkX >= Battle.mapWidth || checkY < 0 || checkY + 1 >= Battle.mapHeight || Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], checkX, (byte)(checkY + 1), (byte)4, false) == 99) continue;
                    Battle.interactTile(checkX, checkY);
                    Battle.recruitNearby(checkX, checkY, (byte)3);
                    return;
                }
            } else if (Battle.enemyTrackIndex[slot] == -1) {
                Battle.firing[slot] = false;
                Battle.itemTimer[slot] = 0;
            } else if (slot == 0 && Battle.firing[slot] && Battle.targetKind != 0) {
                Battle.shotsLeft[slot]--;
                if (Battle.shotsLeft[slot] <= 0) {
                    Battle.scanStart = 0;
                    Battle.firing[slot] = false;
                }
            }
        }
    }

    private static void faceTile(byte x, byte y) {
        // Followers with no target copy the hero's new facing.
        Battle.aimFacing[0] = Battle.getDirection(Battle.unitCol[0], Battle.unitRow[0], x, y);
        for (byte u = 0; u < 3; ++u) {
            if (Battle.enemyTrackIndex[u] != -1) continue;
            Battle.aimFacing[u] = Battle.aimFacing[0];
        }
    }

    // Inserts an entry into the four-slot queue ordered by priority; duplicates are rejected
    private static boolean insertQueued(byte kind, byte priority, int id) {
        for (byte i = 0; i < 4; ++i) {
            for (byte j = 0; j < 4; ++j) {
                if (Battle.queueKinds[j] != kind || Battle.queueIds[j] != id) continue;
                return false;
            }
            if (Battle.queuePriority[i] < priority) continue;
            if (i < 3) {
                for (byte k = 3; k > i; --k) {
                    Battle.queuePriority[k] = Battle.queuePriority[k - 1];
                    Battle.queueKinds[k] = Battle.queueKinds[k - 1];
                    Battle.queueIds[k] = Battle.queueIds[k - 1];
                }
            }
            Battle.queuePriority[i] = priority;
            Battle.queueKinds[i] = kind;
            Battle.queueIds[i] = id;
            return true;
        }
        return false;
    }

    private static short popQueued() {
        // Starts at scanStart so that comboStep can cycle through the targets. Lanes still holding
        // -1 from clearQueue are skipped. targetKind takes the lane's kind, or -1 when nothing is
        // found.
        for (byte i = Battle.scanStart; i < 4; ++i) {
            if (Battle.queueIds[i] <= -1) continue;
            Battle.targetKind = Battle.queueKinds[i];
            return (short)Battle.queueIds[i];
        }
        Battle.targetKind = -1;
        return -1;
    }

    private static void clearQueue() {
        for (byte i = 0; i < 4; ++i) {
            Battle.queueKinds[i] = -1;
            Battle.queueIds[i] = -1;
            Battle.queuePriority[i] = 99;
        }
    }

    private static final void wanderAt(byte x, byte y) {
        byte dx = (byte)Battle.randomRange(-1, 1);
        byte dy = (byte)Battle.randomRange(-1, 1);
        // Turns a zero offset into a non-zero one, so the disturbed tile always differs from the
        // target's tile.
        if (dx + dy == 0) {
            dx = 1;
        }
        byte tx;
        byte ty;
        if (Battle.randomRange(0, 2) == 1) {
            tx = (byte)(x + dx);
            ty = (byte)(y + dy);
        } else {
            tx = (byte)(x + dy);
            ty = (byte)(y + dx);
        }
        if (tx < 0 || tx >= Battle.mapWidth || ty < 0 || ty >= Battle.mapHeight) {
            return;
        }
        Battle.interactTile(tx, ty);
    }

    private static final void damageSquad(byte slot, int amount) {
        // Level 0 takes no squad damage, and level 1 halves it.
        if (GameConfig.currentLevel == 1) {
            amount >>= 1;
        }
        if (GameConfig.currentLevel == 0) {
            return;
        }
        Battle.actorHealth[slot] = Battle.actorHealth[slot] - amount;
        Battle.spawnBurst(Battle.unitX[slot], Battle.unitY[slot], (byte)6, 360, 3, 0, 10);
        // Death handling runs only when autoMode is 0.
        if (Battle.actorHealth[slot] < 1 && Battle.autoMode == 0) {
            Battle.actorBurning[slot] = false;
            Battle.burnHits[slot] = 0;
            Battle.updateCounters((byte)10);
            if (slot == 0) {
                Battle.onHeroDeath();
            }
        }
    }

    private static final void onHeroDeath() {
        Battle.firing[0] = false;
        Battle.shotsLeft[0] = 0;
        Battle.itemTimer[0] = 0;
        if (GameConfig.soundOn) {
            Engine.playSound(49, 1);
        }
        Battle.setState((byte)3, 144);
    }

    private static void stepPosition(int delta, byte dir, int stride, boolean nudge) {
        // 1000/1414 is about 1/√2 and scales diagonal moves, the odd indices of dirDx/dirDy. For
        // example, stride 100 gives 70. The shift right by 5 divides by 32, and the result is
        // clamped only at 0.
        int step = delta * (Battle.isOddDirection(dir) ? stride * 1000 / 1414 : stride) >> 5;
        Battle.moveX += Battle.dirDx[dir] * step;
        Battle.moveY += Battle.dirDy[dir] * step;
        if (Battle.moveX < 0) {
            Battle.moveX = 0;
        }
        if (Battle.moveY < 0) {
            Battle.moveY = 0;
        }
        if (nudge) {
            Battle.nudgeOutOfWall(Battle.moveX, Battle.moveY);
        }
    }

    private static void damageUnit(int unit, int amount) {
        Battle.unitHealth[unit] = Battle.unitHealth[unit] - amount;
        Battle.unitActive[unit] = true;
        Battle.spawnBurst(Battle.unitPixelX[unit], Battle.unitPixelY[unit], (byte)6, 360, 3, 0, 10);
        if (Battle.unitHealth[unit] <= 0) {
            Battle.killUnit(unit);
        }
    }

    private static void killUnit(int unit) {
        if (unit == -1) {
            return;
        }
        // -1 marks the unit dead for the health < 0 checks in updateActorTargeting.
        Battle.unitHealth[unit] = -1;
        if (Battle.unitMode[unit] == 1 || Battle.unitMode[unit] == 0) {
            Battle.updateCounters((byte)2);
        } else {
            Battle.updateCounters((byte)4);
        }
        if (GameConfig.currentLevel == 3 && Battle.unitType[unit] == 4) {
            Battle.setState((byte)3, 156);
        }
        Battle.releaseUnit(unit);
        if (Battle.unitGroup[unit] != -1) {
            Battle.alertGroup(unit, (byte)1);
        }
        if (unit == Battle.enemyTrackIndex[0]) {
            Battle.animTimer = 500;
        }
        // Every slot tracking this unit drops it. Followers are steered on if the hero still has a
        // target.
        for (byte u = 0; u < 3; ++u) {
            if (unit != Battle.enemyTrackIndex[u]) continue;
            Battle.enemyTrackIndex[u] = -1;
            Battle.modeState[u] = 0;
            if (u == 0 || Battle.enemyTrackIndex[0] == -1) continue;
            Battle.steerActor(u);
        }
    }

    private static void alertGroup(int unit, byte kind) {
        // Types 6, 4 and 3 are never routed.
        if (Battle.unitType[unit] == 6) {
            return;
        }
        if (Battle.unitType[unit] == 4) {
            return;
        }
        if (Battle.unitType[unit] == 3) {
            return;
        }
        if (kind == -1) {
            return;
        }
        if (kind == 1) {
            byte total = 0;
            byte aliveCount = 0;
            for (int j = 0; j < Battle.unitCount; ++j) {
                if (Battle.unitGroup[j] != Battle.unitGroup[unit]) continue;
                ++total;
                if (Battle.unitHealth[j] <= 0) continue;
                if (Battle.unitMode[j] == 2) continue;
                if (Battle.unitMode[j] == 3) continue;
                ++aliveCount;
            }
            // Rout happens only when (aliveCount == 1 or fewer than 34% of the group are alive) and the
            // roll is under killChance[1], which is 50. For example, 2 alive of 6 is 33%. total is
            // at least 1 because the unit matches its own group, so the division is defined.
            if (!(aliveCount != 1 && aliveCount * 100 / total >= 34 || Battle.randomRange(0, 99) >= Battle.killChance[kind])) {
                for (int j = 0; j < Battle.unitCount; ++j) {
                    if (Battle.unitType[j] == 6) continue;
                    if (Battle.unitType[j] == 4) continue;
                    if (Battle.unitType[j] == 3) continue;
                    if (Battle.unitGroup[j] != Battle.unitGroup[unit] || Battle.unitHealth[j] <= 0 || Battle.unitMode[j] == 3) continue;
                    Battle.unitMode[j] = 2;
                    Battle.releaseUnit(j);
                    if (Battle.enemyTrackIndex[0] != j) continue;
                    Battle.enemyTrackIndex[0] = -1;
                    Battle.firing[0] = false;
                }
            }
        } else if (Battle.randomRange(0, 99) < Battle.killChance[kind]) {
            Battle.unitMode[unit] = 2;
            Battle.releaseUnit(unit);
            if (Battle.enemyTrackIndex[0] == unit) {
                Battle.enemyTrackIndex[0] = -1;
            }
        }
    }

    private static void recruitNearby(byte x, byte y, byte tier) {
        for (int u = 0; u < Battle.unitCount; ++u) {
            if (Battle.unitHealth[u] < 1 || Battle.unitMode[u] == 3 || Battle.unitMode[u] == 2 || !Battle.isTileFree(Battle.unitTileX[u], Battle.unitTileY[u])) continue;
            int dxs = Battle.unitTileX[u] - x;
            int stepX = dxs == 0 ? 0 : (dxs < 0 ? -1 : 1);
            int dys = Battle.unitTileY[u] - y;
            int stepY = dys == 0 ? 0 : (dys < 0 ? -1 : 1);
            byte dist = Battle.pathCost(Battle.unitTileX[u], Battle.unitTileY[u], (byte)(x + stepX), (byte)(y + stepY), (byte)4, false);
            if (dist == 99) continue;
            // Inside the close band, the group may rout. Survivors are alerted to state 4 with
            // 1000 and 2000 timers and stop shooting at the hero's party.
            if (dist <= Battle.ambushRange[tier]) {
                Battle.alertGroup(u, Battle.hitPenalty[tier]);
                if (Battle.unitMode[u] == 2) continue;
                Battle.unitState[u] = 4;
                Battle.actionTimer[u] = 1000;
                Battle.unitMode[u] = 1;
                Battle.orderCooldown[u] = 2000;
                Battle.moving[u] = false;
                Battle.attacking[u] = false;
                Battle.cycleCount[u] = 0;
                for (byte k = 0; k < 3; ++k) {
                    if (Battle.enemyTrackIndex[k] != u || !Battle.firing[k]) continue;
                    Battle.firing[k] = false;
                }
                if (!Battle.isTileFree(Battle.unitTileX[u], Battle.unitTileY[u]) || Battle.unitType[u] == 6 || Battle.randomRange(0, 2) != 0) continue;
                // The message sits 2560 units, 10 times 256, above the unit.
                Battle.addMessage(147 + Battle.randomRange(0, 4), Battle.unitPixelX[u], Battle.unitPixelY[u] - 2560);
                continue;
            }
            if (dist > Battle.secondaryRange[tier]) continue;
            // For tier 3, units in the wider band turn to investigate the point stored in
            // pendingCol[0]/pendingRow[0].
            if (tier == 3 && Battle.unitMode[u] != 1) {
                Battle.pendingCol[0] = x;
                Battle.pendingRow[0] = y;
                Battle.unitFacing[u] = Battle.getDirection(Battle.unitTileX[u], Battle.unitTileY[u], x, y);
                Battle.unitState[u] = 1;
                Battle.attacking[u] = false;
                continue;
            }
            if (Battle.unitMode[u] == 1) continue;
            Battle.issueOrder(u, (byte)0, true, false);
        }
    }


    /**
     * Looks up the 9x9 neighbourhood table for the position of (x2, y2)
     * relative to (x1, y1), rotated by the given direction. Returns -1 when
     * the position lies outside the table.
     */
    private static byte getAdjacentTile(byte x1, byte y1, byte x2, byte y2, byte direction, byte slot, boolean isTracking) {
        byte[] offsets;
        int originCol;
        int originRow;
        // Even and odd directions use separate 9x9 tables (81 entries, read at row * 9 + col) with
        // different origins.
        if (direction % 2 == 0) {
            offsets = offsetsEven;
            originCol = 4;
            originRow = 2;
        } else {
            offsets = offsetsOdd;
            originCol = 6;
            originRow = 2;
        }
        int relX;
        int relY;
        // Each case rotates or mirrors the offset into the table's frame, and direction 3 uses the
        // default mapping. Example: direction 0 from (5,5) to (6,7) gives relX 1, relY 2, so col
        // 5, row 4 and entry 41.
        switch (direction) {
            case 0:
                relX = x2 - x1;
                relY = y2 - y1;
                break;
            case 1:
                relX = x1 - x2;
                relY = y2 - y1;
                break;
            case 2:
                relX = y1 - y2;
                relY = x1 - x2;
                break;
            case 4:
                relX = x1 - x2;
                relY = y1 - y2;
                break;
            case 5:
                relX = x2 - x1;
                relY = y1 - y2;
                break;
            case 6:
                relX = y2 - y1;
                relY = x2 - x1;
                break;
            case 7:
                relX = x1 - x2;
                relY = y2 - y1;
                break;
            default:
                relX = x2 - x1;
                relY = y1 - y2;
                break;
        }
        int col = relX + originCol;
        int row = relY + originRow;
        if (col >= 0 && col < 9 && row >= 0 && row < 9) {
            return offsets[row * 9 + col];
        }
        return -1;
    }

    /**
     * Walks a line between two tiles and returns its cost, or 99 when the
     * target is out of range or the line is blocked. With zonesOnly set
     * the range is ignored and blocking building areas are tested instead of
     * terrain.
     */
    private static byte pathCost(byte x1, byte y1, byte x2, byte y2, byte range, boolean zonesOnly) {
        byte distX = (byte) Math.abs(x1 - x2);
        byte distY = (byte) Math.abs(y1 - y2);

        // Both axis distances must fit within range, so the range is a square around the start;
        // the zone walk has no range limit.
        if (!zonesOnly && (distX > range || distY > range)) {
            return 99;
        }

        int deltaY = y2 - y1;
        int deltaX = x2 - x1;
        int stepY;
        if (deltaY < 0) {
            deltaY = -deltaY;
            stepY = -1;
        } else {
            stepY = 1;
        }
        int stepX;
        if (deltaX < 0) {
            deltaX = -deltaX;
            stepX = -1;
        } else {
            stepX = 1;
        }
        int twiceDy = deltaY << 1;
        int twiceDx = deltaX << 1;
        // Equal deltas take the y-major branch below, and identical endpoints skip its loop and
        // cost 0.
        if (twiceDx > twiceDy) {
            int error = twiceDy - (twiceDx >> 1);
            // Each tile is tested only after a step, so the start tile is never checked but the
            // target tile is.
            while (x1 != x2) {
                if (error >= 0) {
                    y1 += stepY;
                    error -= twiceDx;
                }
                x1 += stepX;
                error += twiceDy;
                if (zonesOnly) {
                    // In this mode only building areas block the line; terrain is not looked at.
                    if (isInsideZone(x1, y1)) {
                        return 99;
                    }
                    continue;
                }
                byte tileType = getTileType(x1, y1);
                if (tileType == 1 || tileType == 7 || tileType == 6) {
                    return 99;
                }
            }
            // Cost is the longer axis plus 40% of the shorter, in integer steps: distX 5 and distY
            // 3 give 5 + 120/100 = 6.
            return (byte) (distX + distY * 40 / 100);
        }
        int error = twiceDx - (twiceDy >> 1);
        while (y1 != y2) {
            if (error >= 0) {
                x1 += stepX;
                error -= twiceDy;
            }
            y1 += stepY;
            error += twiceDx;
            if (zonesOnly) {
                if (isInsideZone(x1, y1)) {
                    return 99;
                }
                continue;
            }
            if (getTileType(x1, y1) == 1 || getTileType(x1, y1) == 7 || getTileType(x1, y1) == 6) {
                return 99;
            }
        }
        return (byte) (distY + distX * 40 / 100);
    }

    /**
     * Returns whether the tile lies inside the area of a blocking building.
     */
    private static boolean isInsideZone(byte x, byte y) {
        for (int n = 0; n < fireZoneCount; n++) {
            // Indices and bounds are masked so they read as 0..255, and bounds are inclusive on
            // every side.
            int id = fireZoneIndices[n] & 0xff;
            if ((buildingData[id][4] & 0x20) != 0) {
                byte[] data = buildingData[id];
                int left = data[7] & 0xff;
                int top = data[8] & 0xff;
                int right = data[9] & 0xff;
                int bottom = data[10] & 0xff;
                if (x >= left && y >= top && x <= right && y <= bottom) {
                    return true;
                }
            }
        }
        for (int n = 0; n < buildingCount; n++) {
            int id = activeIds[n] & 0xff;
            byte flags = buildingData[id][4];
            // This list uses signed bounds at bytes 0..3 and only counts entries of type 28 with
            // flag bit 2 set.
            if (buildingData[id][6] == 28 && (flags & 2) != 0) {
                byte left = buildingData[id][0];
                byte top = buildingData[id][1];
                byte right = buildingData[id][2];
                byte bottom = buildingData[id][3];
                if (x >= left && y >= top && x <= right && y <= bottom) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the direction (0..7) from (fromX, fromY) toward (toX, toY).
     */
    private static final byte getDirection(byte fromX, byte fromY, byte toX, byte toY) {
        // A larger target x yields 7, 6 or 5 for a larger, equal or smaller y; a smaller x yields
        // 1, 2 or 3; the same x yields 4 for a smaller y and 0 otherwise, including the same tile.
        if (toX > fromX) {
            return toY > fromY ? (byte) 7 : toY < fromY ? (byte) 5 : 6;
        } else if (toX < fromX) {
            return toY > fromY ? (byte) 1 : toY < fromY ? (byte) 3 : 2;
        } else {
            if (toY < fromY) {
                return 4;
            }
            return 0;
        }
    }

    /**
     * Adds an offset to a direction, wrapping the result into 0..7.
     */
    private static final byte wrapDirection(byte direction, byte offset) {
        byte wrapped = (byte) (direction + offset);
        // Repeats so any offset wraps: 6 + 5 = 11 becomes 3, and 2 - 5 = -3 becomes 5.
        while (wrapped < 0 || wrapped > 7) {
            if (wrapped < 0) {
                wrapped = (byte) (wrapped + 8);
            } else if (wrapped > 7) {
                wrapped = (byte) (wrapped - 8);
            }
        }
        return wrapped;
    }

    /**
     * Draws the actor with the given index.
     */
    private static void drawUnit(int index) {
        int x = toScreenCoord(actorTileX[index], false);
        int y = toScreenCoord(actorTileY[index], true);

        // Values past the sprite table give -1, drawn as a health bar; below it they clamp to 0.
        int spriteIndex = actorHealth[index] > tileIds.length - 1 ? -1 : actorHealth[index] < 0 ? 0 : actorHealth[index];
        // Armoured actors snap to the centre of their tile column (armor 1) or row (armor 2), so
        // row 3 gives pixel 70. They draw only the status sprite and return before the shadow and
        // body.
        if (armor[index] != 0) {
            if (armor[index] == 2) {
                y = toScreenCoord((unitRow[index]
                        * 20) + 10, true);

            } else if (armor[index] == 1) {
                x = toScreenCoord((unitCol[index]
                        * 20) + 10, false);
            }
            if (spriteIndex == -1) {
                drawHealthBar(x, y - 32, 20, 10, 6 + healthBonus[index], actorHealth[index]);
            } else {
                Engine.drawSprite(x, y + 32 - 5, tileIds[spriteIndex]);
            }
            return;
        } else if (spriteIndex == -1) {
            if (actorHealth[index] <= 0) {
                Engine.drawSprite(x, y, 254);
            } else {
                drawHealthBar(x, y - 32, 20, 10, 6 + healthBonus[index], actorHealth[index]);
            }
        } else {
            Engine.drawSprite(x, y, tileIds[spriteIndex]);
        }

        Engine.drawSprite(x, y, 55);

        if (actorHealth[index] > 0) {
            // A frame lasts 150 accumulator units and the cycle repeats every 600: 450 gives frame
            // 3, 700 gives frame 0.
            int frame = (moveAccumulator[index] / 150) % 4;

            if (!actorMoving[index]) {
                frame = 0;
            }

            Engine.drawSprite(x, y, spritesFacing[aimFacing[index]][frame]);
            if (armorEnabled) {
                Engine.drawSprite(x, y, spritesHighlight[aimFacing[index]][frame]);
            }
            if (firing[index] && itemTimer[index] > 80) {
                Engine.drawSprite(x, y, boostFrames[aimFacing[index]]);
            }
            // Redraws scenery in the actor's column and the two beside it, starting one row below,
            // so that it overlaps the sprite.
            redrawSceneryOver(unitCol[index], (byte) (unitRow[index] + 1), x, false);
            redrawSceneryOver((byte) (unitCol[index] - 1), (byte) (unitRow[index] + 1), x, false);
            redrawSceneryOver((byte) (unitCol[index] + 1), (byte) (unitRow[index] + 1), x, false);
        } else {
            Engine.drawSprite(x, y, spritesFacing[aimFacing[index]][0]);
        }
    }

    /**
     * Redraws the tiles and objects below a sprite at screen column x so they
     * overlap it, walking down row by row while something was drawn.
     */
    private static void redrawSceneryOver(byte centreCol, byte topRow, int x, boolean withNeighbours) {
        // Drawing is limited to a 40 px strip centred on x, intersected with the 240x320 screen.
        graphics.setClip(x - 20, 0, 40, 320);
        graphics.clipRect(0, 0, 240, 320);

        int drewAny = 1;
        byte rowOffset = -1;
        // Walks down row by row and stops after a row whose centre column drew nothing or
        // whose tile is off the map or not free.
        while (drewAny != 0) {
            rowOffset++;
            drewAny = 0;
            for (int dx = withNeighbours ? -1 : 0; dx < (withNeighbours ? 2 : 1); dx++) {
                byte tileX = (byte) (centreCol + dx);
                byte tileY = (byte) (topRow + rowOffset);

                if (tileX < 0 || tileX >= mapWidth ||
                        tileY < 0 || tileY >= mapHeight || !isTileFree(tileX, tileY)) {
                    break;
                }

                // For the first two rows, a tile matching findTileIndex(464) within three rows
                // below, in this column or a neighbour, stops the scan of this row.
                if (rowOffset < 2) {
                    boolean blockedBelow = false;
                    for (byte k = 0; k < 3 && tileY + k < mapHeight; k++) {
                        if (groundGrid[tileY + k][tileX] == findTileIndex(464) ||
                                tileX > 1 && groundGrid[tileY + k][tileX - 1] == findTileIndex(464) ||
                                tileX < mapWidth - 1 && groundGrid[tileY + k][tileX + 1] == findTileIndex(464)) {
                            blockedBelow = true;
                            break;
                        }
                    }
                    if (blockedBelow) {
                        break;
                    }
                }

                int tileValue = getTileValue(tileX, tileY);
                byte tileType = getTileType(tileX, tileY);

                if ((tileType == 1 || tileType == 5 || isBridgeTile(tileX, tileY)) && tileValue != 800) {
                    Engine.drawSprite(toScreenCoord(tileX * 20, false), toScreenCoord(tileY * 20, true), tileValue);
                    drewAny = 1;
                }

                // objects in the three columns around the centre
                for (byte t = -1; t < 2 && tileX + t >= 0 && tileX + t < mapWidth && tileY >= 0 && tileY < mapHeight
                        && isTileFree((byte) (tileX + t), tileY); t++) {
                    int tileId = getTileId((byte) (tileX + t), tileY);
                    if (tileId > 0 && tileId != 459 && tileId != 490
                            && tileId != 621 && tileId != 622 && tileId != 623) {
                        Engine.drawSprite(toScreenCoord((tileX + t) * 20, false), toScreenCoord(tileY * 20, true), tileId);
                        if (t == 0) {
                            drewAny = 1;
                        }
                    }
                }
            }
        }

        // Graphics is shared, so the clip set above must be reset to the full screen before other
        // drawing.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the marker around the current target.
     */
    private static void drawSelection() {
        // Nothing is drawn when no target of any kind is tracked, or while pendingOrder[2] is 1.
        if (enemyTrackIndex[0] == -1 && targetTile == -1 && targetBuilding == -1 || pendingOrder[2] == 1) {
            return;
        }

        short target;
        // targetKind 0 and 1 track a unit from enemyTrackIndex[0] and skip dead ones. Mode 3 treats
        // targetBuilding as a building index, and mode 2 treats targetTile as a row-major tile index.
        if (targetKind != 0 && targetKind != 1) {
            if (targetKind == 3) {
                target = targetBuilding;
            } else {
                target = targetTile;
            }
        } else {
            target = enemyTrackIndex[0];
            if (enemyTrackIndex[0] == -1 || unitHealth[enemyTrackIndex[0]] < 1) {
                return;
            }
        }

        int x = 0;
        int y = 0;
        switch (targetKind) {
            case 0: {
                x = toScreenCoord(unitPosX[target], false);
                y = toScreenCoord(unitPosY[target] - 23 + 4, true);
                // aimCycle 0..1000 maps to 180..0 degrees in 16.16 fixed point. The pulse doubles
                // for a moving or firing actor 0 and is capped at 18 px.
                int cursorRadius = (GameConfig.sin(((1000 - aimCycle) << 16) / 1000 * 180 >> 16) >> 6) + 6;
                if (actorMoving[0] || firing[0]) {
                    cursorRadius <<= 1;
                }
                if (cursorRadius > 18) {
                    cursorRadius = 18;
                }
                Engine.drawSprite(x + cursorRadius, y, 281);
                Engine.drawSprite(x - cursorRadius, y, 284);
                Engine.drawSprite(x, y + cursorRadius, 283);
                Engine.drawSprite(x, y - cursorRadius, 282);
                break;
            }
            // Falls through so it shares the four marker sprites with case 1; the targetKind check
            // there keeps these building coordinates.
            case 3:
                x = toScreenCoord((buildingData[target][0] & 0xff) * 20 + 10, false);
                y = toScreenCoord((buildingData[target][1] & 0xff) * 20 + 10, true);
                // fall through
            case 1:
                if (targetKind == 1) {
                    x = toScreenCoord(unitPosX[target], false);
                    y = toScreenCoord(unitPosY[target], true);
                }
                Engine.drawSprite(x, y, 285);
                Engine.drawSprite(x, y, 286);
                Engine.drawSprite(x, y, 287);
                Engine.drawSprite(x, y, 288);
                break;
            case 2: {
                // Example: with mapWidth 12, tile 30 is column 6, row 2, centred at (130, 50)
                // before toScreenCoord.
                x = toScreenCoord(((target % mapWidth) * 20) + 10, false);
                y = toScreenCoord(((target / mapWidth) * 20) + 10, true);
                int tileId = getTileId((byte) (target % mapWidth), (byte) (target / mapWidth));
                // Tiles 792 and 794 widen the frame to span this tile and the one to its right
                // (792) or its left (794).
                if (tileId == 792) {
                    Engine.drawSprite(x + 20, y - 20, 289);
                    Engine.drawSprite(x, y - 20, 290);
                    Engine.drawSprite(x + 20, y, 291);
                    Engine.drawSprite(x, y, 292);
                } else if (tileId == 794) {
                    Engine.drawSprite(x, y - 20, 289);
                    Engine.drawSprite(x - 20, y - 20, 290);
                    Engine.drawSprite(x, y, 291);
                    Engine.drawSprite(x - 20, y, 292);
                } else {
                    Engine.drawSprite(x, y, 289);
                    Engine.drawSprite(x, y, 290);
                    Engine.drawSprite(x, y, 291);
                    Engine.drawSprite(x, y, 292);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the bonus counter and, while active, the timer.
     */
    private static void drawHud() {
        final int charCount = 1;
        // The HUD sits at the top on wide screens and at the bottom otherwise, and the text is
        // offset 6 px toward the screen interior.
        int y = (isWideScreen) ? 10 : 310;

        Engine.setFont(51, 0);
        Engine.drawString(String.valueOf(bonusPoints), 0, charCount, 238, y + (isWideScreen ? 6 : -6), 40);

        // The icon sits 10 px left of the counter text ending at x 238, so its x depends on the
        // text width.
        Engine.drawSprite(240 - Engine.getTextWidth(Engine.getFont(), String.valueOf(bonusPoints), 0, charCount) - 10, y, 294);

        if (timerRunning) {
            if (timeLeft > 0) {
                drawTime(25, y, timeLeft);
            }
        }
    }

    /**
     * Draws the unit with the given index, with its state markers and
     * health bars.
     */
    private static void drawUnitSprite(int index) {
        int x = toScreenCoord(unitPosX[index], false);
        int y = toScreenCoord(unitPosY[index], true);
        // Units with health below 1 draw a corpse chosen by type, then redraw scenery over their
        // own row and the next.
        if (unitHealth[index] < 1) {
            if (unitType[index] == 1) {
                Engine.drawSprite(x, y, altSpriteIds[unitFacing[index]]);
            } else if (unitType[index] == 4) {
                Engine.drawSprite(x, y, spriteFramesB[unitFacing[index]]);
            } else if (unitType[index] == 6) {
                Engine.drawSprite(x, y, 415);
            } else {
                Engine.drawSprite(x, y, spriteFramesA[unitFacing[index]]);
            }
            redrawSceneryOver(unitTileX[index], unitTileY[index], x, true);
            redrawSceneryOver(unitTileX[index], (byte) (unitTileY[index] + 1), x, true);

            return;
        }

        // Modes 2 and 3 use the static sprites further down, with no shadow, animation or health
        // bar.
        if (unitMode[index] != 2 && unitMode[index] != 3) {
            Engine.drawSprite(x, y, 55);
            // Uses the same 150-tick frame timing as actors, and a unit that is not moving always
            // shows frame 0.
            int frame = unitAnimTicks[index] / 150 % 4;
            if (!moving[index]) {
                frame = 0;
            }
            if (unitType[index] == 1) {
                Engine.drawSprite(x, y, spritesInfantry[unitFacing[index]][frame]);
            } else if (unitType[index] == 4) {
                Engine.drawSprite(x, y, spritesRanged[unitFacing[index]][frame]);
            } else if (unitType[index] == 6) {
                Engine.drawSprite(x, y, 414);
            } else {
                Engine.drawSprite(x, y, spritesGeneral[unitFacing[index]][frame]);
            }
            if (unitState[index] == 4) {
                // marker circling the unit
                int angle = (Math.abs(actionTimer[index] << 16) / 1000 * 360 >> 16) % 360;
                Engine.drawSprite(x + (GameConfig.cos(angle) >> 5), y + (GameConfig.sin(angle) >> 6) - 20,
                        449 + (angle < 180 ? 1 : 0));
            }
            redrawSceneryOver(unitTileX[index], (byte) (unitTileY[index] + 1), x, true);
            if (pendingOrder[2] == 1 && index == enemyTrackIndex[2]) {
                Engine.drawSprite(x, y, 388);
            }
            if (unitState[index] != 4 && orderCooldown[index] > 0) {
                Engine.drawSprite(x, y, 70);
            }
            if (unitMode[index] == 1) {
                // The shift binds after the addition, so on the last stage a type 4 unit's maximum
                // doubles: with enemyStrength 2, 30 + 2 * 3 = 36 becomes 72.
                drawHealthBar(x, y - 32, 20, 10,
                        unitStats[unitType[index]][1] + enemyStrength * 3
                                << (GameConfig.currentLevel == GameConfig.levelCount - 1 && unitType[index] == 4 ? 1 : 0),
                        unitHealth[index]);
                // Targets without flag 0x10 get a bar 27 px above the building centre that empties
                // as targetTicks climbs to 3000.
                if (unitTargetIndex[index] > -1 && (buildingData[unitTargetIndex[index]][4] & 0x10) == 0) {
                    byte buildingX = (byte) (buildingData[unitTargetIndex[index]][0] & 0xff);
                    byte buildingY = (byte) (buildingData[unitTargetIndex[index]][1] & 0xff);
                    int barX = toScreenCoord(buildingX * 20 + 10, false);
                    int barY = toScreenCoord(buildingY * 20 + 10, true);
                    barY -= 27;
                    drawHealthBar(barX, barY, 20, 10, 3000, 3000 - targetTicks[index]);
                }
            }
            if (attacking[index] && cooldown[index] > 80) {
                Engine.drawSprite(x, y, boostFrames[unitFacing[index]]);
            }
            return;
        }

        if (unitType[index] != 6) {
            if (unitMode[index] == 2) {
                if (index == selectedIndex) {
                    if (unitType[index] == 1) {
                        Engine.drawSprite(x, y, 72);
                    } else if (unitType[index] == 4) {
                        Engine.drawSprite(x, y, 109);
                    } else {
                        Engine.drawSprite(x, y, 146);
                    }
                } else {
                    if (unitType[index] == 1) {
                        Engine.drawSprite(x, y, 108);
                    } else if (unitType[index] == 4) {
                        Engine.drawSprite(x, y, 145);
                    } else {
                        Engine.drawSprite(x, y, 183);
                    }
                }
            } else {
                if (unitType[index] == 1) {
                    Engine.drawSprite(x, y, 73);
                } else if (unitType[index] == 4) {
                    Engine.drawSprite(x, y, 110);
                } else {
                    Engine.drawSprite(x, y, 147);
                }
            }
        } else {
            Engine.drawSprite(x, y, 414);
        }
        if (index == selectedIndex) {
            // progress arc above the unit
            int arcAngle = GameConfig.sin((actionTimer[index] << 16) / 3000 * 90 >> 16) % 360;

            graphics.setColor(0);
            graphics.fillArc(x - 8, y - 39, 14, 14, 0, 360);
            graphics.setColor(0xAA00);
            graphics.fillArc(x - 6, y - 37, 10, 10, 0, arcAngle);
        }

        redrawSceneryOver(unitTileX[index], (byte) (unitTileY[index] + 1), x, true);
    }


    public static final void drawHealthBar(int x, int y, int width, int height, int maxHp, int hp) {
        if (hp <= 0)
            return;
        graphics.setColor(0);
        // The outline is width pixels wide, centred on x. The fill below starts one pixel inside
        // it: for hp 25 of 50 and width 21, the fill is (25<<16)/50 = 32768, times 20, shifted
        // right by 16 = 10 pixels.
        graphics.drawRect(x - (width >> 1), y, width, (height >> 1) - 1);
        // Returning above when hp is zero or less also keeps hp out of the divisor on this line.
        int pct = 100 - ((maxHp << 16) / (hp << 16) * 10 >> 32);
        if (pct > 80)
            graphics.setColor(1874688);
        else if (pct > 60)
            graphics.setColor(16752640);
        else
            graphics.setColor(11141120);

        // bar width scaled by hp / maxHp in 16.16 fixed point
        graphics.fillRect(x - (width >> 1) + 1, y + 1, (hp << 16) / maxHp * (width - 1) >> 16,
                (height >> 1) - 2);
    }

    private static final void drawEnemyProjectile() {
        switch (enemyProjectilePhase) {
        case 1:
            int pixelX = enemyProjectileX >> 8;
            int pixelY = enemyProjectileY >> 8;
            graphics.setColor(2236962);
            graphics.fillRect(toScreenCoord(pixelX, false) - 1, toScreenCoord(pixelY, true) - 1, 3, 3);
            // drawn raised above the ground point by the current height
            Engine.drawSprite(toScreenCoord(pixelX, false) - 1, toScreenCoord(enemyProjectileY - enemyProjectileHeight >> 8, true) - 1, 150);
            break;
        }

    }

    private static void updateUnits(int ticks) {
        for (int u = 0; u < unitCount; u++) {
            // Units that are dead, in mode 2 or 3, or standing on a tile that is not free are left
            // untouched this tick.
            if (unitHealth[u] <= 0 || unitMode[u] == 3 || unitMode[u] == 2 || !isTileFree(
                    unitTileX[u], unitTileY[u]))
                continue;
            // units without a move speed only turn around or idle
            if (unitStats[unitType[u]][0] == 0) {
                moving[u] = false;
                actionTimer[u] -= ticks;
                if (unitState[u] == 4) {
                    if (actionTimer[u] < 0) {
                        actionTimer[u] = 1000;
                        cycleCount[u]++;
                        if (cycleCount[u] > 4) {
                            cycleCount[u] = 0;
                            unitState[u] = 1;
                            if (unitType[u] == 6)
                                unitMode[u] = 0;
                        }
                    }
                } else if (actionTimer[u] < 0) {
                    actionTimer[u] = randomRange(1250, 5000);
                    byte prevFacing = unitFacing[u];
                    // The loop repeats until the facing differs from the previous one.
                    while (prevFacing == unitFacing[u])
                        unitFacing[u] = (byte) randomRange(0, 7);
                    if (unitType[u] == 6) {
                        orderCooldown[u] = 0;
                        unitMode[u] = 0;
                    }
                }
                continue;
            }
            switch (unitMode[u]) {
            case 0:
                switch (unitState[u]) {
                case 0:
                    moving[u] = false;
                    break;
                case 1:
                    moving[u] = false;
                    actionTimer[u] -= ticks;
                    if (actionTimer[u] < 0) {
                        actionTimer[u] = randomRange(1250, 5000);
                        if (rangeMinX[u] > -1 && randomRange(0, 3) != 3) {
                            // pick a reachable random tile inside the patrol area, up to five tries
                            byte tx = (byte) randomRange(rangeMinX[u], rangeMaxX[u]);
                            byte ty = (byte) randomRange(rangeMinY[u], rangeMaxY[u]);
                            int found = 0;
                            for (byte attempt = 0; attempt < 5; attempt++) {
                                // A cost of 99 means the tile cannot be reached within the search
                                // limit.
                                if (pathCost(unitTileX[u], unitTileY[u], tx, ty, (byte) 4, true) == 99
                                        || tx < 0 || ty < 0 || tx >= mapWidth || ty >= mapHeight
                                        || !isTileFree(tx, ty, true)
                                        || (unitTileX[u] == tx && unitTileY[u] == ty)
                                        || getTileType(tx, ty) == 8) {
                                    tx = (byte) randomRange(rangeMinX[u], rangeMaxX[u]);
                                    ty = (byte) randomRange(rangeMinY[u], rangeMaxY[u]);
                                } else {
                                    found = 1;
                                    break;
                                }
                            }
                            // If all five tries fail, the unit stays idle and retries when the
                            // timer runs out again.
                            if (found != 0) {
                                findPath(unitTileX[u], unitTileY[u], tx, ty);
                                if (planRoute(u, 1, tx, ty))
                                    unitState[u] = 2;
                            } else {
                                unitState[u] = 1;
                            }
                        } else {
                            unitState[u] = 1;
                            byte prevFacing = unitFacing[u];
                            while (prevFacing == unitFacing[u])
                                unitFacing[u] = (byte) randomRange(0, 7);
                        }
                    }
                    break;
                case 2:
                    unitAnimTicks[u] += ticks;
                    moving[u] = true;
                    if (pathLength[u] == pathIndex[u]) {
                        unitState[u] = 1;
                        continue;
                    }
                    byte nextX = pathX[u][pathIndex[u]];
                    byte nextY = pathY[u][pathIndex[u]];
                    // When a waypoint is reached the unit only advances the index this tick and
                    // does not move.
                    if (unitTileX[u] == nextX && unitTileY[u] == nextY) {
                        pathIndex[u]++;
                        continue;
                    }
                    unitFacing[u] = getDirection(unitTileX[u], unitTileY[u], nextX, nextY);
                    moveUnit(u, ticks);
                    break;
                }
                break;
            case 1:
                switch (unitState[u]) {
                case 0:
                    moving[u] = false;
                    break;
                case 1:
                    moving[u] = false;
                    // With no squad member in range or no claimed slot, the unit waits out a timer
                    // and then falls back to mode 0.
                    if (nearestDist[u] == 99 || assignedSlot[u] == -1) {
                        attacking[u] = false;
                        actionTimer[u] -= ticks;
                        if (actionTimer[u] < 0) {
                            actionTimer[u] = randomRange(1250, 5000);
                            unitState[u] = 1;
                            unitMode[u] = 0;
                        }
                        break;
                    }
                    byte slot = assignedSlot[u];
                    byte tx = unitCol[slot];
                    byte ty = unitRow[slot];
                    if (unitTargetIndex[u] > -1) {
                        byte bx = (byte) (buildingData[unitTargetIndex[u]][0] & 255);
                        byte by = (byte) (buildingData[unitTargetIndex[u]][1] & 255);
                        // When aiming at a building, the unit stands one step behind it, against
                        // its facing.
                        tx = (byte) (bx - dirDx[unitFacing[u]]);
                        ty = (byte) (by - dirDy[unitFacing[u]]);
                    } else if (pathCost(unitTileX[u], unitTileY[u], tx, ty, (byte) 4, true) == 99
                            || getTileType(tx, ty) == 8) {
                        unitState[u] = 1;
                        unitMode[u] = 0;
                        actionTimer[u] = randomRange(1250, 5000);
                        attacking[u] = false;
                        break;
                    }
                    if (unitTileX[u] == tx && unitTileY[u] == ty)
                        continue;
                    findPath(unitTileX[u], unitTileY[u], tx, ty);
                    if (planRoute(u, 1, tx, ty))
                        unitState[u] = 2;
                    break;
                case 2:
                    moving[u] = true;
                    unitAnimTicks[u] += ticks;
                    if (nearestDist[u] != 99) {
                        // Within two steps the unit stops and attacks instead of walking.
                        if (nearestDist[u] <= 2) {
                            moving[u] = false;
                            attacking[u] = true;
                            break;
                        } else {
                            attacking[u] = true;
                        }
                    }
                    byte nextX = pathX[u][pathIndex[u]];
                    byte nextY = pathY[u][pathIndex[u]];
                    if (unitTileX[u] == nextX && unitTileY[u] == nextY) {
                        pathIndex[u]++;
                        // Once the last waypoint is passed the unit goes idle instead of reading
                        // past pathLength.
                        if (pathIndex[u] >= pathLength[u]) {
                            unitState[u] = 1;
                            continue;
                        }
                        moveUnit(u, ticks);
                        continue;
                    }
                    unitFacing[u] = getDirection(unitTileX[u], unitTileY[u], nextX, nextY);
                    moveUnit(u, ticks);
                    break;
                case 4:
                    actionTimer[u] -= ticks;
                    if (actionTimer[u] < 0) {
                        actionTimer[u] = 1000;
                        cycleCount[u]++;
                        byte prevFacing = unitFacing[u];
                        while (prevFacing == unitFacing[u])
                            unitFacing[u] = (byte) randomRange(0, 7);
                        if (cycleCount[u] > 4) {
                            cycleCount[u] = 0;
                            actionTimer[u] = randomRange(1250, 5000);
                            unitState[u] = 1;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    private static void moveUnit(int u, int ticks) {
        int stride = unitStats[unitType[u]][0] * 20;
        int px = unitPixelX[u];
        int py = unitPixelY[u];
        // moveX and moveY carry the position into stepPosition, and they are read back
        // afterwards as the new position.
        moveX = px;
        moveY = py;
        stepPosition(ticks, unitFacing[u], stride, true);
        // Positions are in 1/256 pixel and tiles are 20 pixels, so 12800 (50 px) is tile 2. For
        // non-negative values this gives the same result as (v >> 8) / 20.
        byte tileX = (byte) (moveX / 20 >> 8);
        byte tileY = (byte) (moveY / 20 >> 8);
        // This compares against the tile from before the move, since unitTileX/Y are only updated
        // below. The flag is cleared first, so chooseRoute runs once per order.
        if ((unitTileX[u] != tileX || unitTileY[u] != tileY) && pendingOrder[2] == 1
                && u == enemyTrackIndex[0]) {
            pendingOrder[2] = 0;
            chooseRoute((byte) 2);
        }
        unitPixelX[u] = moveX;
        unitPixelY[u] = moveY;
        unitPosX[u] = moveX >> 8;
        unitPosY[u] = moveY >> 8;
        unitTileX[u] = (byte) (unitPosX[u] / 20);
        unitTileY[u] = (byte) (unitPosY[u] / 20);
    }

    private static void updateEnemyProjectile(int dt) {
        switch (enemyProjectilePhase) {
        case 0:
            break;
        case 1:
            enemyProjectileTime += dt;
            // The flight lasts at most 3000 ticks before it switches to phase 2.
            if (enemyProjectileTime >= 3000) {
                enemyProjectilePhase = 2;
                enemyProjectileTime = 0;
                break;
            }
            enemyProjectileFall += dt;
            // enemyProjectileFall grows every tick, so enemyProjectileHeight drops faster and faster.
            enemyProjectileHeight -= enemyProjectileFall >> 3;
            if (enemyProjectileHeight <= 0) {
                enemyProjectileHeight = 0;
                // After enemyProjectileHeight reaches zero, enemyProjectileDrag keeps growing and eats into dt, slowing the
                // motion. dt is kept at least 1 so that the loop still runs.
                enemyProjectileDrag += dt;
                dt -= enemyProjectileDrag >> 5;
                if (dt < 1)
                    dt = 1;
            }
            // advance in steps of at most 5 ticks, bouncing off walls per axis
            while (dt > 0) {
                int step = dt;
                if (step > 5)
                    step = 5;
                dt -= step;
                int move = step * enemyProjectileSpeed;
                int nx = enemyProjectileX + (enemyProjectileDirX * move >> 18);
                int ny = enemyProjectileY + (enemyProjectileDirY * move >> 18);
                int tileX0 = (enemyProjectileX >> 8) / 20;
                int tileY0 = (enemyProjectileY >> 8) / 20;
                int tileX1 = (nx >> 8) / 20;
                int tileY1 = (ny >> 8) / 20;
                // Tile types 1 and 6 block. Each axis is tested with the other axis held at its
                // old tile. A hit reverses that component, halves enemyProjectileSpeed and cancels the move on
                // that axis.
                if (getTileType((byte) tileX1, (byte) tileY0) == 1
                        || getTileType((byte) tileX1, (byte) tileY0) == 6) {
                    enemyProjectileSpeed >>= 1;
                    enemyProjectileDrag += dt << 1;
                    enemyProjectileDirX = -enemyProjectileDirX;
                    nx = enemyProjectileX;
                }
                if (getTileType((byte) tileX0, (byte) tileY1) == 1
                        || getTileType((byte) tileX0, (byte) tileY1) == 6) {
                    enemyProjectileSpeed >>= 1;
                    enemyProjectileDrag += dt << 1;
                    enemyProjectileDirY = -enemyProjectileDirY;
                    ny = enemyProjectileY;
                }
                enemyProjectileX = nx;
                enemyProjectileY = ny;
            }
            break;
        case 2:
            enemyProjectileTime += dt;
            // After 90 ticks the effect resolves. Tiles are hit in the 2x2 block with offsets
            // -1..0.
            if (enemyProjectileTime >= 90) {
                queueEvent(enemyProjectileX, enemyProjectileY, 813, (byte) 0, 880, 0);
                fireTimer = 3000;
                fireX = enemyProjectileX;
                fireY = enemyProjectileY;
                int tileX = (enemyProjectileX >> 8) / 20;
                int tileY = (enemyProjectileY >> 8) / 20;
                for (int dy = -1; dy < 1; dy++) {
                    for (int dx = -1; dx < 1; dx++)
                        interactTile(tileX + dx, tileY + dy);
                }
                byte slot;
                byte cost;
                for (slot = 0; slot < 3; ++slot) {
                    cost = pathCost((byte) tileX, (byte) tileY, unitCol[slot], unitRow[slot], (byte) 4, false);
                    // The cost < 4 check keeps the stepCosts index in range: distance 0 deals 5
                    // and distance 3 deals 1.
                    if (cost != 99 && cost < 4)
                        damageSquad(slot, stepCosts[cost]);

                }
                for (int u = 0; u < unitCount; u++) {
                    if (unitHealth[u] >= 1 && unitMode[u] != 3 && unitMode[u] != 2 && isTileFree(unitTileX[u],
                            unitTileY[u])) {
                        cost = pathCost((byte) tileX, (byte) tileY, unitTileX[u], unitTileY[u], (byte) 4, false);
                        if (cost != 99 && cost < 4)
                            damageUnit(u, stepCosts[cost]);
                    }
                }
                enemyProjectilePhase = 0;
                enemyProjectileTime = 0;
                // Setting -1 together with enemyProjectilePhase 0 leaves no projectile.
                enemyProjectileX = -1;
                enemyProjectileY = -1;
            }

        }
    }

    private static void nudgeOutOfWall(int px, int py) {
        byte tileX = (byte) (moveX / 20 >> 8);
        byte tileY = (byte) (moveY / 20 >> 8);
        int moved = 0;
        int margin = 1280;
        byte[] stepX = { 0, 1, 0, -1, 1, -1, -1, 1 };
        byte[] stepY = { -1, 0, 1, 0, 1, 1, -1, -1 };
        for (int dir = 0; dir < 8; dir++) {
            byte nx = (byte) (tileX + stepX[dir]);
            byte ny = (byte) (tileY + stepY[dir]);
            if (!isBlocked(nx, ny, false))
                continue;
            if (stepX[dir] == 0 && stepY[dir] == -1) {
                // For the first blocked neighbour that is too close, the point is pushed out to
                // keep a margin of 1280 (5 px) from that tile's edge, and the loop stops. The four
                // orthogonal directions are tried before the diagonals.
                if (py < (ny * 20 + 20 << 8) + margin) {
                    py = (ny * 20 + 20 << 8) + margin;
                    moved = 1;
                    break;
                }
            } else if (stepX[dir] == 1 && stepY[dir] == 0) {
                // The left edge of tile nx is nx*20 px. For nx = 3 that is 15360, so px is capped
                // at 14080.
                if (px > (nx * 20 << 8) - margin) {
                    px = (nx * 20 << 8) - margin;
                    moved = 1;
                    break;
                }
            } else if (stepX[dir] == 0 && stepY[dir] == 1) {
                if (py > (ny * 20 << 8) - margin) {
                    py = (ny * 20 << 8) - margin;
                    moved = 1;
                    break;
                }
            } else if (stepX[dir] == -1 && stepY[dir] == 0) {
                if (px < (nx * 20 + 20 << 8) + margin) {
                    px = (nx * 20 + 20 << 8) + margin;
                    moved = 1;
                    break;
                }
            } else if (stepX[dir] == 1 && stepY[dir] == 1) {
                if (px > (nx * 20 << 8) - margin && py > (ny * 20 << 8) - margin) {
                    px = (nx * 20 << 8) - margin;
                    py = (ny * 20 << 8) - margin;
                    moved = 1;
                    break;
                }
            } else if (stepX[dir] == -1 && stepY[dir] == 1) {
                if (px < (nx * 20 + 20 << 8) + margin && py > (ny * 20 << 8) - margin) {
                    px = (nx * 20 + 20 << 8) + margin;
                    py = (ny * 20 << 8) - margin;
                    moved = 1;
                    break;
                }
            } else if (stepX[dir] == -1 && stepY[dir] == -1) {
                if (px < (nx * 20 + 20 << 8) + margin && py < (ny * 20 + 20 << 8) + margin) {
                    px = (nx * 20 + 20 << 8) + margin;
                    py = (ny * 20 + 20 << 8) + margin;
                    moved = 1;
                    break;
                }
            } else if (stepX[dir] == 1 && stepY[dir] == -1) {
                if (px > (nx * 20 << 8) - margin && py < (ny * 20 + 20 << 8) + margin) {
                    px = (nx * 20 << 8) - margin;
                    py = (ny * 20 + 20 << 8) + margin;
                    moved = 1;
                    break;
                }
            }
        }

        if (moved != 0) {
            moveX = px;
            moveY = py;
        }
    }

    private static void releaseUnit(int u) {
        if (assignedSlot[u] != -1) {
            // Releasing a unit undoes its count in attackerCount, and -1 marks it as unassigned.
            attackerCount[assignedSlot[u]]--;
            assignedSlot[u] = -1;
        }
        if (unitHealth[u] > 0 && unitMode[u] != 3 && unitMode[u] != 2)
            unitMode[u] = 0;
    }

    private static void assignTargets() {
        for (int u = 0; u < unitCount; u++) {
            if(unitHealth[u] < 1 || unitMode[u] == 3 || unitMode[u] == 2 || !isTileFree(unitTileX[u], unitTileY[u])) {
                continue;
            }
            byte bestSlot = -1;
            byte bestDist = 99;
            pathDistance[u] = 0;
            nearestDist[u] = 99;
            byte projectileDist = 99;
            // projectileDist is only measured when throwStage is 3. Otherwise it stays 99, so
            // fleeProjectile cannot be reached from this method.
            if (throwStage == 3)
                projectileDist = pathCost(unitTileX[u], unitTileY[u], (byte) (projectileX / 20 >> 8),
                        (byte) (projectileY / 20 >> 8), (byte) 4, false);
            // nearest squad member that still has room for another attacker
            for (byte slot = 0; slot < 3; slot++) {
                // attackerCount counts the attackers on each squad slot. A slot with two attackers, or
                // with no live actor, is skipped.
                if (attackerCount[slot] >= 2 || actorHealth[slot] < 1)
                    continue;
                byte dist = pathCost(unitCol[slot], unitRow[slot], unitTileX[u], unitTileY[u], (byte) 4, false);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestSlot = slot;
                }
            }
            nearestDist[u] = bestDist;
            if (bestDist < 4) {
                byte adj = getAdjacentTile(unitTileX[u], unitTileY[u], unitCol[bestSlot], unitRow[bestSlot],
                        unitFacing[u], bestSlot, true);
                pathDistance[u] = adj;
                if (adj < 1) {
                    if (projectileDist < 4 && orderCooldown[u]<=0 && unitMode[u] == 0 && unitState[u] != 2) {
                        fleeProjectile(u);
                    }
                } else {
                    if (unitType[u] == 6 || unitState[u] == 4) {
                        continue;
                    }
                    // A slot is only claimed when getAdjacentTile returned exactly 1.
                    if (pathDistance[u] != 1) {
                        continue;
                    }
                    // Switching slots moves this unit's count from the old slot to the new one.
                    // This keeps attackerCount equal to the number of units assigned to each slot.
                    if (assignedSlot[u] == -1) {
                        attackerCount[bestSlot]++;
                    } else if (assignedSlot[u] != -1 && assignedSlot[u] != bestSlot) {
                        attackerCount[assignedSlot[u]]--;
                        attackerCount[bestSlot]++;
                    }
                    assignedSlot[u] = bestSlot;
                    if (orderCooldown[u]<=0 && unitMode[u] == 0) {
                        issueOrder(u, bestSlot, false, true);
                    }
                }
            } else if (projectileDist < 4 && orderCooldown[u] <= 0 && unitMode[u] == 0 && unitState[u] != 2) {
                fleeProjectile(u);
            }
        }
    }


    private static void fleeProjectile(final int unit) {
        boolean found = false;
        orderCooldown[unit] = 1000;
        // Positions are 1/256-pixel fixed point and tiles are 20 pixels, so dividing by 20 and
        // shifting by 8 gives the tile.
        final byte projectileCol = (byte)(projectileX / 20 >> 8);
        final byte projectileRow = (byte)(projectileY / 20 >> 8);
        if (getAdjacentTile(unitTileX[unit], unitTileY[unit], projectileCol, projectileRow, unitFacing[unit], (byte)0, true) != -1) {
            byte x = projectileCol;
            byte y = projectileRow;
            // Pass 0 never accepts the tile at projectileX/projectileY itself. Each later pass picks a
            // random tile on the unit's side away from that tile, giving up to 5 random tries.
            for (byte attempt = 0; attempt < 6; ++attempt) {
                if (attempt != 0 && isTileFree(x, y, false) && isTileFree(x, y) && x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                    found = true;
                    break;
                }
                else {
                    if (unitTileX[unit] - projectileCol > 0) {
                        x = (byte)(unitTileX[unit] + randomRange(1, 4));
                    }
                    else {
                        x = (byte)(unitTileX[unit] - randomRange(1, 4));
                    }
                    if (unitTileY[unit] - projectileRow > 0) {
                        y = (byte)(unitTileY[unit] + randomRange(1, 4));
                    }
                    else {
                        y = (byte)(unitTileY[unit] - randomRange(1, 4));
                    }
                }
            }
            // unitState becomes 2 only when a free tile was found, a path exists and the route was
            // stored; orderCooldown is reset either way.
            if (found && findPath(unitTileX[unit], unitTileY[unit], x, y) && planRoute(unit, 1, x, y)) {
                unitState[unit] = 2;
            }
        }
    }

    private static void issueOrder(int unit, final byte slot, final boolean followGroup, final boolean spreadToGroup) {
        // Only the first call of a chain spreads the order: group members get it with spreadToGroup
        // false, so the recursion goes one level deep and skips members that are dead, busy or in
        // state 4.
        if (spreadToGroup && unitMode[unit] != 1) {
            if (unitGroup[unit] == -1) {
                alertGroup(unit, (byte)0);
            }
            else {
                for (int i = 0; i < unitCount; ++i) {
                    if (unitGroup[i] == unitGroup[unit] && i != unit && unitHealth[i] > 0 && unitMode[i] == 0 && unitState[i] != 4) {
                        issueOrder(i, slot, followGroup, false);
                    }
                }
            }
        }
        if (pendingOrder[2] == 1) {
            pendingOrder[2] = 0;
            chooseRoute((byte)2);
        }
        else if (pendingOrder[slot] == 2) {
            pendingOrder[slot] = 0;
        }
        // The target's current tile is recorded on every call, but the mode switch, cooldown and
        // attack flag apply only on the unit's first entry into mode 1.
        pendingCol[slot] = unitCol[slot];
        pendingRow[slot] = unitRow[slot];
        unitFacing[unit] = getDirection(unitTileX[unit], unitTileY[unit], unitCol[slot], unitRow[slot]);
        if (unitMode[unit] != 1) {
            orderCooldown[unit] = 1000;
            // 99 is the value this class checks as "none" for both pathCost and nearestDist.
            if (pathCost(unitTileX[unit], unitTileY[unit], unitCol[slot], unitRow[slot], (byte)4, false) != 99) {
                attacking[unit] = true;
            }
            unitMode[unit] = 1;
            unitState[unit] = 1;
            if (isTileFree(unitTileX[unit], unitTileY[unit]) && unitType[unit] != 6 && randomRange(0, 2) == 0) {
                // 2560 is 10 pixels in 1/256-pixel units, so the message appears 10 pixels above
                // the unit.
                addMessage(147 + randomRange(0, 4), unitPixelX[unit], unitPixelY[unit] - 2560);
            }
        }
    }

    private static void updateUnitAttacks(final int ticks) {
        for (short u = 0; u < unitCount; ++u) {
            // updateEnemyProjectile runs once per pass, when the loop reaches enemyThrower, before that
            // unit's own health and mode checks.
            if (enemyThrower == u && enemyProjectilePhase != 0) {
                updateEnemyProjectile(ticks);
            }
            if (unitHealth[u] >= 0 && unitType[u] != 6 && unitMode[u] != 3 && unitMode[u] != 2 && unitState[u] != 4 && isTileFree(unitTileX[u], unitTileY[u])) {
                if (GameConfig.currentLevel == 3 && unitType[u] == 4 && unitMode[u] == 1) {
                    unitMode[u] = 2;
                    unitState[u] = 0;
                    releaseUnit(u);
                    if (enemyTrackIndex[0] == u) {
                        enemyTrackIndex[0] = -1;
                        firing[0] = false;
                    }
                }
                if (orderCooldown[u] > 0) {
                    orderCooldown[u] -= ticks;
                }
                if (unitMode[u] == 0 && nearestDist[u] == 99) {
                    attacking[u] = false;
                }
                else if (nearestDist[u] != 99 && assignedSlot[u] != -1 && unitTargetIndex[u] == -1) {
                    if (enemyProjectilePhase == 0 && unitType[u] == 5 && !hasThrown[u] && pathCost(unitTileX[u], unitTileY[u], unitCol[0], unitRow[0], (byte)4, false) != 99) {
                        enemyThrower = u;
                        enemyProjectileX = unitPixelX[u];
                        enemyProjectileY = unitPixelY[u];
                        // Tiles are 20 pixels wide, so speed is the distance in pixels times 7.
                        enemyProjectileSpeed = nearestDist[u] * 20 * 7;
                        enemyProjectileTime = 0;
                        enemyProjectilePhase = 1;
                        enemyProjectileHeight = 5120;
                        enemyProjectileFall = 0;
                        enemyProjectileDrag = 0;
                        enemyProjectileAngle = angleBetween(unitTileX[u], unitTileY[u], unitCol[0], unitRow[0] - 1, false);
                        // sinTable indexed at angle + 90 yields the cosine component, so enemyProjectileDirX
                        // carries the cosine and enemyProjectileDirY the sine, each shifted to 8-bit fixed
                        // point.
                        enemyProjectileDirX = GameConfig.sinTable[(enemyProjectileAngle + 90) % 360] >> 3 << 8;
                        enemyProjectileDirY = GameConfig.sinTable[enemyProjectileAngle] >> 3 << 8;
                        // hasThrown keeps this throw to at most once per unit.
                        hasThrown[u] = true;
                    }
                    if (attacking[u]) {
                        cooldown[u] -= ticks;
                        if (cooldown[u] < 0) {
                            cooldown[u] = 0;
                        }
                    }
                    final byte slot = assignedSlot[u];
                    if (cooldown[u] == 0) {
                        // The reload time is stat column 3 times 10; for example type 0 waits 500
                        // time units between shots.
                        cooldown[u] = unitStats[unitType[u]][3] * 10;
                        // Hit chance in percent is twice stat column 4 minus 18 per tile of
                        // distance, raised by half per enemyStrength step and halved against moving
                        // squad members. Example: type 0 at distance 3 gives 100 - 54 = 46, or 23 against
                        // a moving one.
                        final int baseChance = (unitStats[unitType[u]][4] << 1) - nearestDist[u] * 18;
                        int hitChance = baseChance + (enemyStrength * baseChance >> 1);
                        if (actorMoving[slot]) {
                            hitChance >>= 1;
                        }
                        if (randomRange(0, 100) <= hitChance) {
                            // Damage is a roll between 1 and stat column 2, less up to the
                            // armorEnabled roll, then halved by shifting when the squad has armor.
                            final byte rawDamage = (byte)((byte)randomRange(1, unitStats[unitType[u]][2]) - (armorEnabled ? randomRange(0, 2) : 0));
                            final byte damage = (byte)(rawDamage - ((armor[slot] != 0) ? (rawDamage >> 1) : 0));
                            if (damage <= 0) {
                                // A hit that rounds to no damage skips the rest of this unit's
                                // turn, including the pendingCol/pendingRow and facing updates
                                // below.
                                continue;
                            }
                            damageSquad(slot, damage);
                            if (actorHealth[slot] < 1) {
                                releaseUnit(u);
                            }
                            // A squad that is not already tracking an attacker turns toward this
                            // unit and records it. Squad 0 is not steered here.
                            if (enemyTrackIndex[slot] == -1) {
                                aimFacing[slot] = getDirection(unitCol[slot], unitRow[slot], unitTileX[u], unitTileY[u]);
                                if (modeState[slot] != 1) {
                                    modeState[slot] = 1;
                                    firing[slot] = true;
                                    enemyTrackIndex[slot] = u;
                                    if (slot != 0) {
                                        steerActor(slot);
                                    }
                                }
                            }
                        }
                        else {
                            wanderAt(unitCol[slot], unitRow[slot]);
                        }
                    }
                    pendingCol[slot] = unitCol[slot];
                    pendingRow[slot] = unitRow[slot];
                    unitFacing[u] = getDirection(unitTileX[u], unitTileY[u], unitCol[slot], unitRow[slot]);
                }
                else if (nearestDist[u] != 99 && assignedSlot[u] != -1 && unitTargetIndex[u] > -1) {
                    attacking[u] = true;
                    unitFacing[u] = getDirection(unitTileX[u], unitTileY[u], (byte)(buildingData[unitTargetIndex[u]][0] & 0xFF), (byte)(buildingData[unitTargetIndex[u]][1] & 0xFF));
                    cooldown[u] -= ticks;
                    // Against buildings the timer wraps back to the reload value instead of
                    // clamping at 0 as in the squad branch.
                    if (cooldown[u] < 0) {
                        cooldown[u] = unitStats[unitType[u]][3] * 10;
                    }
                    targetTicks[u] += ticks;
                    // After 3000 accumulated time units the building tile is acted on and bit
                    // value 2 of its flag byte is cleared.
                    if (targetTicks[u] > 3000) {
                        interactTile(buildingData[unitTargetIndex[u]][0] & 0xFF, buildingData[unitTargetIndex[u]][1] & 0xFF);
                        buildingData[unitTargetIndex[u]][4] &= 0xFFFFFFFD;
                        updateCounters((byte)11);
                        final short target = unitTargetIndex[u];
                        for (byte other = 0; other < unitCount; ++other) {
                            if (unitTargetIndex[other] == target) {
                                unitTargetIndex[other] = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void swapQueue(final int i, final int j) {
        final byte tmp = queueOrder[i];
        queueOrder[i] = queueOrder[j];
        queueOrder[j] = tmp;
    }

    // Sorts queueOrder[from..to) by queueKey so that entries are drawn from top to bottom
    private static void sortQueue(final int from, final int to) {
        // Quicksort on the permutation only: the first entry is the pivot, keys at or below it
        // stay left, larger ones are swapped into [right, to), and the pivot lands at left, which
        // both halves exclude.
        if (to > from + 1) {
            final int pivotKey = queueKey[queueOrder[from]];
            int left = from + 1;
            int right = to;
            while (left < right) {
                if (queueKey[queueOrder[left]] <= pivotKey) {
                    ++left;
                }
                else {
                    --right;
                    swapQueue(left, right);
                }
            }
            --left;
            swapQueue(left, from);
            sortQueue(from, left);
            sortQueue(right, to);
        }
    }

    private static void enqueueAction(final byte queueType, int x, int y, final byte queueArg) {
        if (queueType == 2 && buildingData[activeIds[queueArg] & 0xFF][6] == 9) {
            // Objects of kind 9 sort as if one tile (20 px) lower and further right.
            x += 20;
            y += 20;
        }
        if (queueType == 2 && isBridgeTile((byte)(x / 20), (byte)(y / 20 + 1))) {
            return;
        }
        if (!isOnScreen(toScreenCoord(x, false), toScreenCoord(y, true), 20)) {
            boolean skip = true;
            // Off-screen objects of kind 28 are still drawn when the tile given by their bytes 2
            // and 3 is on screen.
            if (queueType == 2 && buildingData[activeIds[queueArg] & 0xFF][6] == 28 && isOnScreen(toScreenCoord((byte)(buildingData[activeIds[queueArg] & 0xFF][2] & 0xFF) * 20 + 10, false), toScreenCoord((byte)(buildingData[activeIds[queueArg] & 0xFF][3] & 0xFF) * 20 + 10, true), 20)) {
                skip = false;
            }
            if (skip) {
                return;
            }
        }
        if (!isTileFree((byte)(x / 20), (byte)(y / 20))) {
            return;
        }
        if (gameState != PHASE_DOOR_PEEK && queueType == 1 && !isTileFree((byte)(x / 20), (byte)(y / 20 - 1))) {
            return;
        }
        // The queue holds 32 entries; anything beyond that is dropped without notice.
        if (queueSize == 32) {
            return;
        }
        Battle.queueType[queueSize] = queueType;
        // The sort key is the pixel y, so lower entries are drawn later and appear in front.
        Battle.queueKey[queueSize] = y;
        Battle.queueArg[queueSize] = queueArg;
        Battle.queueOrder[queueSize] = (byte)queueSize;
        ++Battle.queueSize;
    }

    private static void processQueue() {
        final int[] drawnObjects = new int[queueSize];
        byte drawnCount = 0;
        for (int i = 0; i < queueSize; ++i) {
            final byte entry = queueOrder[i];
            final byte arg = queueArg[entry];
            switch (queueType[entry]) {
                case 0: {
                    drawUnit(arg);
                    break;
                }
                case 1: {
                    drawUnitSprite(arg);
                    break;
                }
                case 2: {
                    drawObject(arg);
                    drawnObjects[drawnCount++] = arg;
                    break;
                }
                case 3: {
                    if (enemyProjectilePhase != 0) {
                        drawEnemyProjectile();
                        break;
                    }
                    break;
                }
                case 4: {
                    if (gameState != PHASE_POWER_GAME && gameState != PHASE_SLOTS && gameState != PHASE_TREASURE_MAP && throwStage != 0 && throwStage != 5 && throwStage != 4 && throwStage != 1 && throwStage != 2) {
                        drawThrow();
                        break;
                    }
                    break;
                }
            }
            // The clip is reset to the full 240x320 screen after every entry, so a clip set by one
            // draw call cannot cut off the next.
            graphics.setClip(0, 0, 240, 320);
        }
        // Health bars are drawn after all entries so that no later sprite covers them.
        for (int j = 0; j < drawnCount; ++j) {
            drawHealthBar(drawnObjects[j]);
        }
    }

    private static void buildQueue() {
        queueSize = 0;
        enqueueAction((byte)0, unitX[2] >> 8, unitY[2] >> 8, (byte)2);
        enqueueAction((byte)0, unitX[1] >> 8, unitY[1] >> 8, (byte)1);
        enqueueAction((byte)0, unitX[0] >> 8, unitY[0] >> 8, (byte)0);
        for (int i = 0; i < unitCount; ++i) {
            // Units of type 6 are queued even at zero health.
            if (unitHealth[i] > 0 || unitType[i] == 6) {
                enqueueAction((byte)1, unitPixelX[i] >> 8, unitPixelY[i] >> 8, (byte)i);
            }
        }
        for (int j = 0; j < buildingCount; ++j) {
            final byte[] building = buildingData[activeIds[j] & 0xFF];
            // Buildings give tile coordinates, converted here to pixels at the tile's top-left
            // corner.
            enqueueAction((byte)2, (building[0] & 0xFF) * 20, (building[1] & 0xFF) * 20, (byte)j);
        }
        if (throwStage != 0) {
            enqueueAction((byte)4, projectileX >> 8, projectileY >> 8, (byte)0);
        }
        if (enemyProjectilePhase != 0) {
            enqueueAction((byte)3, enemyProjectileX >> 8, enemyProjectileY >> 8, (byte)0);
        }
    }

    // A* search over the tile grid; openHeap is a 1-based binary heap ordered by estimate * 10 + cost
    public static boolean findPath(final byte startX, final byte startY, final byte goalX, final byte goalY) {
        pathFound = false;
        final short start = (short)(startY * mapWidth + startX);
        // nodeState 0 is unseen, 2 is in the open heap and 1 is closed; every tile is reset so
        // that nothing from the previous search survives.
        for (int i = 0; i < mapWidth * mapHeight; ++i) {
            nodeState[i] = 0;
        }
        Battle.nodeEstimate[start] = (byte)(Math.abs(goalX - startX) + Math.abs(goalY - startY));
        Battle.nodeCost[start] = 0;
        // The start node is its own parent; the parent-chain walks in planRoute and countPathSteps
        // stop on this self-reference.
        Battle.nodeParent[start] = start;
        Battle.nodeState[start] = 2;
        Battle.openHeap[1] = start;
        Battle.openCount = 1;
        Battle.expandedCount = 0;
        Battle.lastNode = start;
        while (Battle.openCount != 0) {
            final int node = Battle.openHeap[1];
            final byte nodeY = (byte)(node / mapWidth);
            final byte nodeX = (byte)(node % mapWidth);
            Battle.nodeState[node] = 1;
            ++Battle.expandedCount;
            --Battle.openCount;
            // The last heap entry moves to the root and sifts down to the child with the smaller
            // estimate*10+cost key, keeping the 1-based min-heap rule that a parent at k has
            // children at 2k and 2k+1.
            Battle.openHeap[1] = Battle.openHeap[Battle.openCount + 1];
            int k = 1;
            while (true) {
                final int pos = k;
                if ((pos << 1) + 1 <= Battle.openCount) {
                    if (Battle.nodeEstimate[Battle.openHeap[pos]] * 10 + Battle.nodeCost[Battle.openHeap[pos]] >= Battle.nodeEstimate[Battle.openHeap[pos << 1]] * 10 + Battle.nodeCost[Battle.openHeap[pos << 1]]) {
                        k = pos << 1;
                    }
                    if (Battle.nodeEstimate[Battle.openHeap[k]] * 10 + Battle.nodeCost[Battle.openHeap[k]] >= Battle.nodeEstimate[Battle.openHeap[(pos << 1) + 1]] * 10 + Battle.nodeCost[Battle.openHeap[(pos << 1) + 1]]) {
                        k = (pos << 1) + 1;
                    }
                }
                else if (pos << 1 <= Battle.openCount && Battle.nodeEstimate[Battle.openHeap[pos]] * 10 + Battle.nodeCost[Battle.openHeap[pos]] >= Battle.nodeEstimate[Battle.openHeap[pos << 1]] * 10 + Battle.nodeCost[Battle.openHeap[pos << 1]]) {
                    k = pos << 1;
                }
                if (pos == k) {
                    break;
                }
                final short tmp = Battle.openHeap[pos];
                Battle.openHeap[pos] = Battle.openHeap[k];
                Battle.openHeap[k] = tmp;
            }
            for (byte dy = -1; dy <= 1; ++dy) {
                for (byte dx = -1; dx <= 1; ++dx) {
                    if (dy != 0 || dx != 0) {
                        final byte nx = (byte)(nodeX + dx);
                        // The neighbour index is computed before the bounds test, but it is only
                        // used to index arrays after isBlocked has rejected out-of-map tiles.
                        final short next = (short)((byte)(nodeY + dy) * mapWidth + nx);
                        if (!isBlocked(nx, (byte)(nodeY + dy), true)) {
                            // Both offsets are non-zero here, so this is a diagonal step; it is
                            // refused when either orthogonal tile beside it is blocked, so paths
                            // never cut a corner.
                            if (dx == dy || dx == -dy) {
                                if (isBlocked(nx, nodeY, true) || isBlocked(nodeX, (byte)(nodeY + dy), true)) {
                                    continue;
                                }
                            }
                            if (Battle.nodeState[next] != 1) {
                                // Straight steps cost 10 and diagonal steps cost 14. The estimate
                                // is in tiles and is scaled by 10 in the heap key. Example: a node
                                // 3 tiles from the goal reached by one diagonal has key 3*10 + 14
                                // = 44.
                                final short stepCost = (short)((nx == nodeX || nodeY + dy == nodeY) ? 10 : 14);
                                final short cost = (short)(stepCost + Battle.nodeCost[node]);
                                if (Battle.nodeState[next] == 2) {
                                    if (cost >= Battle.nodeCost[next]) {
                                        continue;
                                    }
                                    Battle.nodeCost[next] = cost;
                                    Battle.nodeParent[next] = (short)node;
                                    // A cheaper route to a node that is already open needs that
                                    // node's heap slot; the slot is found by a linear scan and
                                    // then sifted up, because lowering the cost can only move it
                                    // toward the root.
                                    for (short pos = 1; pos <= Battle.openCount; ++pos) {
                                        if (Battle.openHeap[pos] == next) {
                                            for (short cur = pos; cur != 1 && Battle.nodeEstimate[Battle.openHeap[cur]] * 10 + Battle.nodeCost[Battle.openHeap[cur]] < Battle.nodeEstimate[Battle.openHeap[cur >> 1]] * 10 + Battle.nodeCost[Battle.openHeap[cur >> 1]]; cur >>= 1) {
                                                final short tmp = Battle.openHeap[cur >> 1];
                                                Battle.openHeap[cur >> 1] = Battle.openHeap[cur];
                                                Battle.openHeap[cur] = tmp;
                                            }
                                            break;
                                        }
                                    }
                                }
                                else {
                                    // The goal is detected when it is generated as a neighbour,
                                    // not when it is popped. Its cost and estimate are zeroed, and
                                    // lastNode marks where planRoute and countPathSteps start
                                    // walking back.
                                    if (nx == goalX && nodeY + dy == goalY) {
                                        Battle.nodeParent[next] = (short)node;
                                        Battle.nodeState[next] = 1;
                                        Battle.nodeCost[next] = 0;
                                        Battle.nodeEstimate[next] = 0;
                                        ++Battle.expandedCount;
                                        pathFound = true;
                                        Battle.lastNode = next;
                                        return true;
                                    }
                                    short pos = (short)(Battle.openCount + 1);
                                    Battle.openHeap[pos] = next;
                                    Battle.nodeState[next] = 2;
                                    Battle.nodeCost[next] = cost;
                                    Battle.nodeEstimate[next] = (byte)(Math.abs(goalX - nx) + Math.abs(goalY - (byte)(nodeY + dy)));
                                    Battle.nodeParent[next] = (short)node;
                                    while (pos != 1) {
                                        if (Battle.nodeEstimate[Battle.openHeap[pos]] * 10 + Battle.nodeCost[Battle.openHeap[pos]] > Battle.nodeEstimate[Battle.openHeap[pos >> 1]] * 10 + Battle.nodeCost[Battle.openHeap[pos >> 1]]) {
                                            break;
                                        }
                                        final short tmp = Battle.openHeap[pos >> 1];
                                        Battle.openHeap[pos >> 1] = Battle.openHeap[pos];
                                        Battle.openHeap[pos] = tmp;
                                        pos >>= 1;
                                    }
                                    ++Battle.openCount;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean planRoute(final int mover, final int pathKind, final byte goalX, final byte goalY) {
        final int steps = countPathSteps();
        if (steps <= 0) {
            return false;
        }
        // Capacity is the path array length minus one. When the chain is longer, the skip nodes
        // nearest the goal are left out, since the walk starts at lastNode. Example: 12 nodes and
        // a length-9 array give capacity 8, so 4 goal-side nodes are dropped.
        int skip = steps - ((pathKind == 1) ? (pathX[mover].length - 1) : (enemyPathX[mover].length - 1));
        int length;
        if (skip > 0) {
            length = ((pathKind == 1) ? (pathX[mover].length - 1) : (enemyPathX[mover].length - 1));
        }
        else {
            length = steps;
        }
        // pathKind == 1 selects the pathX/pathY set with pathIndex as its cursor; any other value
        // selects the enemyPath set and resets pathStep instead.
        if (pathKind == 1) {
            pathLength[mover] = (byte)length;
            pathIndex[mover] = 0;
        }
        else {
            enemyPathLength[mover] = (byte)length;
            pathStep[mover] = 0;
        }
        short node = Battle.lastNode;
        // Writing runs from the highest mover down, so mover 0 always holds the start tile (the
        // unit's own tile) and the route reads forward from there.
        --length;
        while (true) {
            if (skip > 0) {
                --skip;
            }
            else {
                if (pathKind == 1) {
                    pathX[mover][length] = (byte)(node % mapWidth);
                    pathY[mover][length] = (byte)(node / mapWidth);
                }
                else {
                    enemyPathX[mover][length] = (byte)(node % mapWidth);
                    enemyPathY[mover][length] = (byte)(node / mapWidth);
                }
                --length;
            }
            if (node == Battle.nodeParent[node]) {
                break;
            }
            node = Battle.nodeParent[node];
        }
        return true;
    }

    public static int countPathSteps() {
        short node = Battle.lastNode;
        // lastNode below 0 yields a single step without walking any parents.
        if (node < 0) {
            return 1;
        }
        // Nodes are counted at both ends, so start, one middle tile and the goal count as 3.
        int steps = 0;
        while (true) {
            ++steps;
            if (node == Battle.nodeParent[node]) {
                break;
            }
            node = Battle.nodeParent[node];
        }
        return steps;
    }

    private static boolean isBlocked(final int col, final int row, final boolean unused) {
        // Tiles outside the map count as blocked; the bounds tests come first so isTileFree only
        // ever receives in-map coordinates.
        return col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || !isTileFree(col, row, false);
    }


    private static boolean isTileFree(int col, int row, boolean checkUnits) {
    if (col < 0 || col >= mapWidth || row < 0 || row >= mapHeight) return false;
    int tileIdx = getTileIndex((byte) col, (byte) row);
    byte dec = 0;
    if (tileIdx > 0) dec = terrainType[tileIdx];
    // Only types 0 and 8 can be entered, and any non-zero type for the tile's own index blocks
    // too.
    if ((getTileType((byte) col, (byte) row) != 0 && getTileType((byte) col, (byte) row) != 8) || dec != 0)
      return false;
    if (checkUnits) {
      for (byte idx = 0; idx < 3; idx++)
        if (unitCol[idx] == col && unitRow[idx] == row) return false;
    }
    return true;
  }

    private static boolean isSpawnClear(int actor, byte col, byte row) {
    if (!isTileFree(col, row, false)) return false;
    for (byte i = 0; i < 3; i++) {
      if (i == actor) continue;
      int cx = col * 20;
      int cy = row * 20;
      int minDistance = 40;
      if (actorTileX[i] > cx - minDistance && actorTileX[i] < cx + minDistance && actorTileY[i] > cy - minDistance && actorTileY[i] < cy + minDistance)
        return false;
      if (enemyState[i] == 2) {
        int ex = enemyPathX[i][enemyPathLength[i] - 1] * 20;
        int ey = enemyPathY[i][enemyPathLength[i] - 1] * 20;
        if (ex > col * 20 - minDistance && ex < col * 20 + minDistance && ey > row * 20 - minDistance && ey < row * 20 + minDistance)
          return false;
      }
      if (enemyTrackIndex[i] == -1) continue;
      short tracked = enemyTrackIndex[i];
      // A pathCost of 99 means no route and rejects the spawn.
      if (pathCost(col, row, unitTileX[tracked], unitTileY[tracked], (byte) 4, false) == 99) return false;
    }
    return true;
  }

    private static final byte getTileType(byte col, byte row) {
    // The mask gives 0..255; indexes past terrainType read as type 0.
    int idx = groundGrid[row][col] & 0xFF;
    if (idx < 0 || idx > terrainType.length - 1) return 0;
    return terrainType[idx];
  }

    private static final byte getTileCost(byte col, byte row) {
    // Off-map, cleared (-1) or hidden tiles all count as cost 1.
    if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || tileFlags[row][col] == -1
        || !isTileFree(col, row)) return 1;
    int id = getTileIndex(col, row);
    return id < 0 ? 0 : terrainType[id];
  }

    private static final byte getInputDirection() {
    // Diagonal key pairs are tested before single keys so holding two keys is not read as the
    // first one alone; -1 means no direction.
    if (((Engine.isKeyDown(1)) || (Engine.isKeyDown(12)))
        && ((Engine.isKeyDown(3)) || (Engine.isKeyDown(14)))
        || (Engine.isKeyDown(11))) {
      return 3;
    }
    if (((Engine.isKeyDown(1)) || (Engine.isKeyDown(12)))
        && ((Engine.isKeyDown(4)) || (Engine.isKeyDown(16)))
        || (Engine.isKeyDown(13))) {
      return 5;
    }
    if (((Engine.isKeyDown(2)) || (Engine.isKeyDown(18)))
        && ((Engine.isKeyDown(4)) || (Engine.isKeyDown(16)))
        || (Engine.isKeyDown(19))) {
      return 7;
    }
    if (((Engine.isKeyDown(2)) || (Engine.isKeyDown(18)))
        && ((Engine.isKeyDown(3)) || (Engine.isKeyDown(14)))
        || (Engine.isKeyDown(17))) {
      return 1;
    }
    if (Engine.isKeyDown(1)
        || (Engine.isKeyDown(12))) {
      return 4;
    }
    if (Engine.isKeyDown(2)
        || (Engine.isKeyDown(18))) {
      return 0;
    }
    if (Engine.isKeyDown(3)
        || (Engine.isKeyDown(14))) {
      return 2;
    }
    if (Engine.isKeyDown(4)
        || (Engine.isKeyDown(16))) {
      return 6;
    }
    return -1;
  }

    private static final void interactTile(int col, int row) {
    int tileId = getTileId((byte) col, (byte) row);
    // Positions are fixed point with 8 fraction bits and 20 px tiles. 2560 is 10 px, half a tile,
    // and nextRandom() % 2560 can be negative, so the burst lands within 10 px of the tile centre.
    int wx = (col * 20 << 8) + 2560 + nextRandom() % 2560;
    int wy = (row * 20 << 8) + 2560 + nextRandom() % 2560;

    int angle;
    // The burst angle follows where unit 0 stands relative to this tile, in 45 degree steps.
    if (unitCol[0] - col == 0 && unitRow[0] - row < 0) angle = 0;
    else if (unitCol[0] - col < 0 && unitRow[0] - row < 0) angle = 45;
    else if (unitCol[0] - col < 0 && unitRow[0] - row == 0) angle = 90;
    else if (unitCol[0] - col < 0 && unitRow[0] - row > 0) angle = 135;
    else if (unitCol[0] - col == 0 && unitRow[0] - row > 0) angle = 180;
    else if (unitCol[0] - col > 0 && unitRow[0] - row > 0) angle = 225;
    else if (unitCol[0] - col > 0 && unitRow[0] - row == 0) angle = 270;
    else angle = 315;
    spawnBurst(wx, wy, (byte) 1, 45, 3, angle, 10);

    if (tileId < 1) {
      if ((isBridgeTile((byte) col, (byte) row) || groundGrid[row][col] == findTileIndex(460)) && groundGrid[row][col] != findTileIndex(802)
          && groundGrid[row][col] != findTileIndex(803) && groundGrid[row][col] != findTileIndex(804) && isTileFree((byte) col, (byte) row)) {
        // Replaces the tile through tileFlags; certain costs pick from a second set of three ids
        // instead of two.
        int newId = 551 + randomRange(0, 1);
        int gridIdx = (byte) (groundGrid[row][col] & 0xff) & 0xff;
        short cost = gridIdx != -1 ? gridTileIds[gridIdx] : (short) -1;
        if (cost == 789 || cost == 790 || cost == 791) {
          newId = 567 + randomRange(0, 2);
        }
        tileFlags[row][col] = (short) findTileIndex(newId);
        getTileId((byte) col, (byte) row);
        drawTile(col, row);
      }
      return;
    }

    int tileIdx = getTileIndex((byte) col, (byte) row);
    if (tileIdx < 0) return;
    byte type = terrainType[tileIdx];
    if (type != 4 && type != 7) return;

    boolean flipRight = false;
    boolean flipLeft = false;
    int px = (col * 20 + 10) << 8;
    int py = (row * 20 + 10) << 8;

    if (type == 7) {
      if (tileId == 557) {
        alarmTimer = 3000;
        alarmX = px;
        alarmY = py;
      } else if (tileId == 528 || tileId == 529 || tileId == 531) {
        sirenTimer = 3000;
        sirenX = px;
        sirenY = py;
      }
      recruitNearby((byte) col, (byte) row, (byte) 2);
      if (tileId == 792 || tileId == 794) {
        flipRight = (tileId == 792);
        flipLeft = !flipRight;
        spawnBurst(px, py, (byte) 1, 360, 6, 270, 10);
      } else {
        queueEvent(px, py, 813, (byte) 0, 880, 0);
      }
    } else {
      if (tileId == 543 || tileId == 545 || tileId == -253) {
        spawnBurst(px, py, (byte) 3, 1, 2, 180, -1);
        spawnBurst(px, py, (byte) 4, 20, 8, 180, 10);
      }
    }

    incrementTile((byte) col, (byte) row);
    drawTile(col, row);
    // chained tiles set off their neighbour
    if (flipRight) interactTile(col + 1, row);
    else if (flipLeft) interactTile(col - 1, row);
  }

    private static final int angleBetween(int x1, int y1, int x2, int y2, boolean jitter) {
    if (x1 - x2 > 0) {
      if (y1 - y2 > 0) {
        return jitter ? randomRange(210, 240) : 225;
      }
      return jitter ? randomRange(120, 150) : 135;
    }
    if (y1 - y2 > 0) {
      return jitter ? randomRange(300, 330) : 315;
    }
    return jitter ? randomRange(30, 60) : 45;
  }

    private static final boolean isOnScreen(int x, int y, int margin) {
    return x <= 240 + margin && x >= -margin && y <= 320 + margin && y >= -margin;
  }

    public static final int toScreenCoord(int v, boolean isY) {
    // Puts the camera at the centre of a 240 by 320 screen.
    return (isY ? v - cameraPos[1] + 160 : v - cameraPos[0] + 120);
  }

    private static final void resetEffects() {
    for (int i = 0; i < 400; i++) {
      effectKind[i] = 0;
      effectPosX[i] = -1;
      effectPosY[i] = -1;
    }
    // -1 marks a hazard as inactive; updateHazards only runs timers above 0.
    sirenTimer = -1;
    sirenTick = -1;
    alarmTimer = -1;
    alarmTick = -1;
    fireTimer = -1;
    fireTick = -1;
    effectCount = 0;
  }

    private static void updateHazards(int dt) {
    if (alarmTimer > 0) {
      alarmTimer -= dt;
      alarmTick += dt;
      // Ticks accumulate dt so bursts come at a fixed rate regardless of frame length.
      if (alarmTick > 50) {
        alarmTick = 0;
        spawnBurst(alarmX, alarmY, (byte) 2, 50, 1, 0, 5);
      }
    }
    if (fireTimer > 0) {
      fireTimer -= dt;
      fireTick += dt;
      if (fireTick > 250) {
        fireTick = 0;
        // 1280 is 5 px, so each flame lands within 5 px of the fire centre on each axis.
        int fx = fireX + randomRange(-1280, 1280);
        int fy = fireY + randomRange(-1280, 1280);
        for (byte u = 0; u < 3; u++) {
          // A unit catches fire only within 10 px of the flame on both axes, and only if not
          // already burning.
          if (actorHealth[u] > 0 && !actorBurning[u] && Math.abs(unitX[u] - fx) >> 8 < 10 && Math.abs(unitY[u] - fy) >> 8 < 10) {
            actorBurning[u] = true;
            burnHits[u] = 0;
          }
        }
        spawnBurst(fx, fy, (byte) 3, 1, 1, 180, -1);
        spawnBurst(fx, fy, (byte) 4, 20, 4, 180, 10);
      }
    }
    if (sirenTimer > 0) {
      sirenTimer -= dt;
      sirenTick += dt;
      if (sirenTick > 250) {
        sirenTick = 0;
        spawnBurst(sirenX + randomRange(-1280, 1280), sirenY + randomRange(-1280, 1280), (byte) 4, 20, 4, 180, 10);
      }
    }
  }

    private static final void spawnEffect(byte kind, int x, int y, int vx, int vy, int extraLife) {
    if (effectCount >= 400) return;
    int slot;
    // effectCount below 400 means a free slot exists, so this loop stops before 400.
    for (slot = 0; slot < 400 && effectKind[slot] != 0; slot++) {}
    effectCount++;
    effectKind[slot] = kind;
    effectPosX[slot] = x;
    effectPosY[slot] = y;
    effectVelX[slot] = vx;
    effectVelY[slot] = vy;
    // extraLife above the base duration holds the effect still until its life falls to that
    // duration.
    effectLife[slot] = effectDurations[kind] + extraLife;
  }

    private static final void updateEffects(int dt) {
    if (effectCount < 1) return;
    for (int i = 0; i < 400; i++) {
      if (effectKind[i] == 0) continue;
      effectLife[i] -= dt;
      // Effects whose life is still above the base duration are waiting and do not move yet.
      if (effectLife[i] <= effectDurations[effectKind[i]]) {
        if (effectLife[i] > 0) {
          // Velocity is per 256 ms in fixed point, scaled by dt.
          effectPosX[i] += (effectVelX[i] * dt) >> 8;
          effectPosY[i] += (effectVelY[i] * dt) >> 8;
        } else {
          effectKind[i] = 0;
          if (effectCount-- < 1) return;
        }
      }
    }
  }

    private static final void drawEffects() {
    if (effectCount < 1) return;
    for (int i = 0; i < 400; i++) {
      if (effectKind[i] == 0) continue;
      int sx = toScreenCoord(effectPosX[i] >> 8, false);
      int sy = toScreenCoord(effectPosY[i] >> 8, true);
      // Divides the fixed-point position by 20 before dropping the fraction; 12800 (50 px) gives
      // tile 2.
      byte tx = (byte) (effectPosX[i] / 20 >> 8);
      byte ty = (byte) (effectPosY[i] / 20 >> 8);
      if (!isOnScreen(sx, sy, 40) || tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight || !isTileFree(tx, ty))
        continue;
      switch (effectKind[i]) {
      case 1:
        graphics.setColor(13421772);
        graphics.fillRect(sx, sy, 1, 1);
        break;
      case 2:
        graphics.setColor(13619151);
        graphics.fillRect(sx, sy, i % 2 == 0 ? 2 : 1, i % 2 == 0 ? 2 : 1);
        break;
      case 3:
        // Cycles three frames, one per 100 ms of remaining life.
        int cycleFrame = effectLife[i] / 100 % 3;
        if (cycleFrame > -1) Engine.drawSprite(sx, sy, 56 + cycleFrame);
        break;
      case 4:
        // Eight frames spread over the base duration; for 800 ms that is 100 ms each.
        int lifeFrame = effectLife[i] / (effectDurations[effectKind[i]] / 8) % 8;
        if (lifeFrame > -1) Engine.drawSprite(sx, sy, 62 + lifeFrame);
        break;
      case 6:
        graphics.setColor(0);
        graphics.fillRect(sx, sy, 1, 1);
        break;
      }
    }
  }

    private static final void drawEffectsOverlay() {
    for (int i = 0; i < 400; i++) {
      if (effectKind[i] == 0) continue;
      // Positions here are relative to viewOffset, not cameraPos, and tile visibility is not
      // checked.
      int originX = -(viewOffsetX >> 8) + 120;
      int originY = -(viewOffsetY >> 8) + 160;
      int sx = (effectPosX[i] >> 8) + originX;
      int sy = (effectPosY[i] >> 8) + originY;
      graphics.setColor(16776960);
      graphics.fillRect(sx, sy, i % 2 == 0 ? 2 : 1, i % 2 == 0 ? 2 : 1);
    }
  }

    private static final void spawnBurst(int x, int y, byte kind, int spread, int max, int angle, int speed) {
    int vx = 0;
    int vy = 0;
    for (int i = 0; i < max; i++) {
      // nextRandom() % spread may be negative, so angles fall within spread either side of angle;
      // one wrap each way assumes that range stays within one turn.
      int sinAngle = angle + nextRandom() % spread;
      sinAngle -= (sinAngle >= 360 ? 360 : 0);
      sinAngle += (sinAngle < 0 ? 360 : 0);
      // The second velocity component reads the table 90 degrees further on.
      int cosAngle = (sinAngle + 90 >= 360 ? sinAngle - 270 : sinAngle + 90);
      // With speed <= 0 the velocities stay 0 and the particles do not move.
      if (speed > 0) {
        vx = (speed + nextRandom() % 3) * GameConfig.sinTable[sinAngle % 360];
        vy = (speed + nextRandom() % 3) * GameConfig.sinTable[cosAngle % 360];
      }
      spawnEffect(kind, x, y, vx, vy, 0);
    }
  }

    private static void clearEvents() {
    for (int i = 0; i < 20; i++) {
      // Only eventX is reset because -1 in eventX is what marks a slot free.
      eventX[i] = -1;
    }
  }

    public static void queueEvent(int x, int y, int type, byte repeat, int duration, int delay) {
    if (GameConfig.soundOn && type == 813 && delay <= 0 && actorHealth[0] > 0) {
      Engine.playSound(46, 1);
    }
    if (Engine.isFeedbackEnabled()) {
      Engine.startFeedback(1000);
    }
    // Writes over whatever is in the slot, so a 21st pending event replaces the oldest.
    eventX[eventIndex] = x;
    eventY[eventIndex] = y;
    eventType[eventIndex] = (short) type;
    eventRepeat[eventIndex] = repeat;
    eventDuration[eventIndex] = (short) duration;
    eventDelay[eventIndex] = (short) delay;
    eventElapsed[eventIndex] = 0;
    eventIndex++;
    // ring buffer of 20 slots
    if (eventIndex >= 20) {
      eventIndex = 0;
    }
  }

    private static void updateEvents(int dt) {
    for (int i = 0; i < 20; i++) {
      if (eventX[i] <= -1) continue;
      // The delay runs out before the animation starts; each repeat replays the full duration once
      // more.
      if (eventDelay[i] <= 0) {
        eventElapsed[i] += dt;
        if (eventElapsed[i] >= eventDuration[i]) {
          if (eventRepeat[i] > 0) {
            eventElapsed[i] = 0;
            eventRepeat[i]--;
          } else eventX[i] = -1;
        }
      } else {
        eventDelay[i] -= dt;
        if (eventDelay[i] <= 0 && GameConfig.soundOn && eventType[i] == 813
            && actorHealth[0] > 0)
          Engine.playSound(46, 1);
      }
    }
  }

    private static void drawEvents() {
    int x, y;
    for (int i = x = y = 0; i < 20; i++) {
      if (eventX[i] <= -1 || eventDelay[i] > 0 || eventType[i] <= -1) continue;
      int frameCount = Engine.getFrameCount(eventType[i]);
      // Needs at least two frames and a duration of at least frameCount - 1 ms, else this divides
      // by zero; 880 ms over 12 frames gives 80 ms per frame.
      int frame = eventElapsed[i] / (eventDuration[i] / (frameCount - 1)) % frameCount;
      x = toScreenCoord(eventX[i] >> 8, false);
      y = toScreenCoord(eventY[i] >> 8, true);
      if (isOnScreen(x, y, 20)) Engine.drawAnimation(x, y, eventType[i], frame);
    }
  }

    // integer square root, bit by bit
  private static final int isqrt(int value) {
    int root = 0;
    int bit = 32768;
    int shift = 15;
    do {
      // With bit = 1 << shift this is (root + bit)^2 - root^2, so value ends as the remainder and
      // root as floor(sqrt(value)); isqrt(10) = 3. A negative input returns 0.
      int trial = (root << 1) + bit << shift;
      shift--;
      if (value >= trial) {
        root += bit;
        value -= trial;
      }
    } while ((bit >>= 1) != 0);
    return root;
  }

    // 48-bit linear congruential generator
  public static final int nextRandom() {
    // Keeps the state to 48 bits and returns bits 16 to 47, so the result can be negative; callers
    // using % get values in (-n, n).
    randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;
    return (int) (randomSeed >>> 16);
  }

    public static int randomRange(int min, int max) {
    // The >>> 1 makes the value non-negative, so the result is min..max inclusive; randomRange(0,
    // 2) yields 0, 1 or 2. If max is one below min the divisor would be zero, so max + 1 is used
    // and the result is min.
    return (nextRandom() >>> 1) % ((max - min + 1 == 0 ? max + 1 : max) - min + 1) + min;
  }

    public static final void pushScript(int id) {
    // A full queue or an id already queued drops the request.
    if (scriptStack.length == scriptDepth) return;
    for (int i = 0; i < scriptDepth; i++) {
      if (scriptStack[i] == (byte) id) return;
    }
    // Entries form a stack; scriptDepth - 1 is the top, whose program counter starts at 6.
    scriptStack[scriptDepth] = (byte) id;
    scriptCounter[scriptDepth] = 0;
    scriptPc[scriptDepth] = 6;
    scriptDepth++;
  }

    private static final void updateScripts(int dt) {
    if (scriptDepth != 0 && rendered) {
      short pc = scriptPc[scriptDepth - 1];
      int entry = scriptStack[scriptDepth - 1] & 0xff;
      byte step = scriptCounter[scriptDepth - 1];
      // drop finished entries from the top of the queue
      for (; step >= buildingData[entry][5]; entry = scriptStack[scriptDepth - 1] & 0xff, step = scriptCounter[scriptDepth - 1]) {
        if (step == buildingData[entry][5] && (buildingData[entry][4] & 1) == 0 && buildingData[entry][6] != 13) {
          buildingData[entry][4] &= ~2;
        }
        scriptDepth--;
        if (scriptDepth == 0) return;
        pc = scriptPc[scriptDepth - 1];
      }
      // Only the top entry advances each call.
      short nextPc = (short) runScript(entry, pc, dt);
      if (buildingData[entry][6] != 12 && buildingData[entry][6] != 20 && buildingData[entry][6] != 21 && (buildingData[entry][4] & 4) != 0) {
        buildingData[entry][4] &= ~4;
        updateCounters((byte) 13);
      }
      // The entry's update can shrink the stack, so the new pc is stored only if an entry
      // remains.
      if (scriptDepth > 0) {
        scriptPc[scriptDepth - 1] = nextPc;
      }
    }
  }


    /**
     * Executes one opcode of the given building's script and returns the next program counter.
     */
    public static final int runScript(int buildingIndex, int pc, int time)
    {
        byte[] script = buildingData[buildingIndex];
        byte opcode = script[pc++];
        
        switch (opcode)
        {
            case 0:
            {
                // Operands are a message code and a 16-bit big-endian value, where 65535 means no
                // value and is passed on as -1.
                int code = script[pc++] & 0xFF;
                int value = (script[pc] & 0xFF) << 8 | script[pc + 1] & 0xFF;
                pc += 3;
                if ((code == 159) || (code == 160) || (code == 179))
                {
                    cursorX = script[pc + 2] & 0xFF;
                    cursorY = script[pc + 3] & 0xFF;
                    
                    
                    // Codes 159 and 179 need a living unit on the target tile. If there is none,
                    // the building is deactivated and the action is dropped. Code 160 skips this
                    // check.
                    if (code != 160)
                    {
                        boolean foundUnit = false;
                        for (int idx = 0; idx < unitCount; idx++)
                        {
                            if ((unitHealth[idx] > 0) && (unitTileX[idx] == (byte)cursorX) && (unitTileY[idx] == (byte)cursorY))
                            {
                                foundUnit = true;
                                break;
                            }
                        }
                        
                        if (!foundUnit)
                        {
                            buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] & 0xFFFFFFFD);
                            break;
                        }
                    }
                    
                    actionPhase = 1;
                    
                    // Tiles are 20 pixels wide, so tile 3 becomes pixel 60.
                    cursorX *= 20;
                    cursorY *= 20;
                    
                    // Scroll positions are fixed point with 8 fractional bits.
                    scrollX = cameraPos[0] << 8;
                    scrollY = cameraPos[1] << 8;
                    
                    actionType = code;
                    actionTarget = value != 65535 ? value : -1;
                    
                    gameState = PHASE_CAMERA_ACTION;
                    break;
                }
                if (code == 182)
                {
                    actionPhase = 2;
                    
                    GameConfig.showMessage(Engine.getText(code), value != 65535 ? value : -1, code);
                    break;
                }
                if (code == 130)
                {
                    GameConfig.showMessage(Engine.formatText(code, new String[] { Engine.getText(((Engine.getOption(1) & 0xD) == 8) ? 200 : 199) }), (value != 65535) ? value : -1, code);
                    break;
                }
                if (!Engine.getText(code).equals(""))
                {
                    GameConfig.showMessage(Engine.getText(code), value != 65535 ? value : -1, code);
                }
                break;
            }
            case 1:
            {
                int code = script[pc++] & 0xFF;
                
                // Saves the resume point and counts the step here, because this return bypasses
                // the shared counter update at the end.
                scriptPc[scriptDepth - 1] = (short)pc;
                scriptCounter[(scriptDepth - 1)] = (byte)(scriptCounter[(scriptDepth - 1)] + 1);
                
                pushScript(code);
                
                return 6;
            }
            case 2:
            {
                int code = script[pc++] & 0xFF;
                buildingData[code][4] = (byte)(buildingData[code][4] | 0x2);
                break;
            }
            case 3:
            {
                int code = script[pc++] & 0xFF;
                
                buildingData[code][4] = (byte)(buildingData[code][4] & 0xFFFFFFFD);
                if (buildingData[code][6] == 23)
                {
                    buildingData[code][4] = (byte)(buildingData[code][4] & 0xFFFFFFDF);
                }
                break;
            }
            case 4:
            {
                // Operand bytes 0-1 hold the reload value and bytes 2-3 the remaining time. For
                // example, 500 remaining minus a time of 120 stores 380.
                int remaining = ((script[pc + 2] & 0xFF) << 8 | script[pc + 3] & 0xFF) - time;
                
                if (remaining <= 0)
                {
                    // When the timer expires it reloads its countdown from the stored value, so it
                    // can fire again.
                    script[pc + 2] = script[pc];
                    script[pc + 3] = script[pc + 1];
                    pc += 4;
                }
                else
                {
                    script[(pc + 2)] = (byte)(remaining >> 8);
                    script[(pc + 3)] = (byte)remaining;
                    // Returns the opcode's own position, so the same wait runs again on the next
                    // call. The step counter is not advanced.
                    return pc - 1;
                }
                break;
            }
            case 5:
                if (inBattle)
                {
                    buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] & 0xFFFFFFFD);
                    
                    // 2560 is 10 pixels in fixed point (10 << 8), so the message appears 10 pixels
                    // above the unit.
                    addMessage(155, unitX[0], unitY[0] - 2560);
                    
                    updateCounters((byte)0);
                    setState((byte)1, -1);
                }
                break;
            case 6:
                setState((byte)3, -1);
                break;
            case 7:
            {
                byte mode = script[pc++];
                byte value = script[pc++];
                byte tileX = script[pc];
                byte tileY = script[pc + 1];
                
                pc += 2;
                
                // Mode 0 writes the tile grid. Any other mode writes the flag layer instead, where
                // -1 clears the tile.
                if (mode == 0)
                {
                    groundGrid[tileY][tileX] = value;
                }
                else if (value == -1)
                {
                    boolean walkable = isTileFree(tileX, tileY);
                    tileFlags[tileY][tileX] = -1;
                    clearTileOccupied(tileX, tileY);
                    // A tile that was not free keeps 0x200 after clearing, so its blocked state is
                    // preserved.
                    if (!walkable)
                    {
                        tileFlags[tileY][tileX] = (short)(tileFlags[tileY][tileX] | 0x200);
                    }
                }
                else if (isTileFree(tileX, tileY))
                {
                    tileFlags[tileY][tileX] = (short)value;
                }
                else
                {
                    setTile(tileX, tileY, (short)value);
                }
                
                drawTile(tileX, tileY);
                break;
            }
            case 8:
                for (byte slot = 0; slot < 3; slot = (byte)(slot + 1))
                {
                    // Refills each slot by 3 + (3 - enemyStrength), capped at 6 + healthBonus. For example,
                    // enemyStrength = 1 adds 5.
                    actorHealth[slot] += 3 + (3 - enemyStrength);
                    if (actorHealth[slot] > 6 + healthBonus[slot])
                    {
                        actorHealth[slot] = 6 + healthBonus[slot];
                    }
                }
                break;
            case 9:
                updateCounters((byte)1);
                
                addMessage(154, unitX[0], unitY[0] - 2560);
                break;
            case 10:
                // Adds 102 per pickup, about a tenth of the 1024 cap.
                ammo += 102;
                if (ammo > 1024) {
                    ammo = 1024;
                }
                break;
            case 11:
                bonusPoints = (byte)(bonusPoints + 1);
                break;
            case 12:
                buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] | 0x10);
                
                // Units aiming at the finished building lose their target, and its cooldown is
                // cleared, so nothing keeps acting on it.
                for (int idx = 0; idx < unitCount; idx++)
                {
                    if (unitTargetIndex[idx] == buildingIndex) {
                        unitTargetIndex[idx] = -1;
                    }
                }
                
                for (int idx = 0; idx < buildingCount; idx++) {
                    if ((activeIds[idx] & 0xFF) == buildingIndex) {
                        activeCooldown[idx] = 0;
                    }
                }
                
                // Skips this opcode's single operand byte.
                pc++;
                
                // The shift applies after the subtraction. For example, right = 5 gives (100 - 10)
                // << 8 = 23040, the pixel position in fixed point.
                addMessage(103 + randomRange(0, 5), buildingData[buildingIndex][2] * 20 - 10 << 8, buildingData[buildingIndex][3] * 20 - 20 << 8);
                
                updateCounters((byte)12);
                break;
            case 13:
                doorObject = buildingIndex;
                
                isDoorMenu = true;
                
                buildMenu();
                break;
            case 14:
                buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] | 0x10);
                
                addMessage(152, unitX[0], unitY[0] - 2560);
                break;
            case 18:
                if (GameConfig.currentLevel == 0) {
                    // On the first stage ammo starts at 512 plus 102 per difficulty level before
                    // the cap is applied.
                    ammo = 512 + difficulty * 102;
                }
                
                if (ammo > 1024) {
                    ammo = 1024;
                }
                
                alertedActor = -1;
                if (ammo > 0)
                {
                    miniGameObject = buildingIndex;
                    
                    alerted = true;
                    
                    menuChoices[1] = 1;
                    
                    buildMenu();
                }
                break;
            case 19:
                startThrow(unitX[0], unitY[0], 0, directionAngles[aimFacing[0]], (byte)1, 0, 5120);
                break;
            case 20:
                miniGameObject = buildingIndex;
                
                alerted = true;
                
                menuChoices[1] = 3;
                
                buildMenu();
                break;
            case 21:
                miniGameObject = buildingIndex;
                
                alerted = true;
                
                menuChoices[1] = 2;
                
                buildMenu();
                break;
            case 22:
                // Only skips the four operand bytes.
                pc += opLengths[opcode];
                break;
            case 23:
            {
                // Bounds are inclusive. Only tiles on screen get an explosion. Each visible tile
                // raises n, which staggers the delay range by 50 per tile.
                buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] | 0x20);
                
                int startX = script[pc++] & 0xFF;
                int startY = script[pc++] & 0xFF;
                int endX = script[pc++] & 0xFF;
                int endY = script[pc++] & 0xFF;
                
                byte n = 1;
                for (int ty = startY; ty < endY + 1; ty++)
                {
                    for (int tx = startX; tx < endX + 1; tx++)
                    {
                        if (isOnScreen(toScreenCoord(tx * 20, false), toScreenCoord(ty * 20, true), 20))
                        {
                            queueEvent(tx * 20 + 10 << 8, ty * 20 + 10 << 8, 813, (byte)0, 880, randomRange(n * 50, 500 + n * 50));
                            n = (byte)(n + 1);
                        }
                    }
                }
                
                break;
            }
            case 24:
            {
                int tileX = script[pc++] & 0xFF;
                int tileY = script[pc++] & 0xFF;
                
                projectileX = (tileX * 20 + 10 << 8);
                projectileY = (tileY * 20 + 10 << 8);
                
                elapsed = 3010;
                throwStage = 3;
                break;
            }
            case 25:
            {
                // Decrements the counter byte in place without advancing pc.
                int count = script[pc];
                count--;
                script[pc] = (byte)count;
                break;
            }
            case 26:
                clearScreen = true;
                LevelScreen.storyIndex = script[pc++];
                Engine.setState(49);
                break;
            case 27:
            {
                int msgId = -1;
                if (inBattle && (actionType != 160))
                {
                    // Operand layout is flag, tile x, tile y, then two bytes naming the tile of a
                    // kind-12 building.
                    int flag = script[pc++] == 1 ? 1 : 0;
                    int tx = script[pc++] & 0xFF;
                    int ty = script[pc++] & 0xFF;
                    if (flag != 0)
                    {
                        // The attempt succeeds when the roll is 26 or higher.
                        boolean success = randomRange(1, 100) >= 26;
                        if (success)
                        {
                            for (int j = 0; j < unitCount; j++) {
                                if ((unitHealth[j] > 0) && (unitTileX[j] == (byte)tx) && (unitTileY[j] == (byte)ty)) {
                                    killUnit(j);
                                }
                            }
                            
                            msgId = 152;
                            
                            // On success the two trailing bytes are skipped unread.
                            pc += 2;
                        }
                        else
                        {
                            msgId = 153;
                            
                            int linkedX = script[pc++] & 0xFF;
                            int linkedY = script[pc++] & 0xFF;
                            // On failure, every active, unfinished kind-12 building at that tile
                            // is deactivated, and units targeting it are released.
                            for (int n = 0; n < buildingCount; n++)
                            {
                                int building = activeIds[n] & 0xFF;
                                
                                if ((buildingData[building][6] == 12) && ((buildingData[building][4] & 0x2) != 0) && ((buildingData[building][4] & 0x10) == 0))
                                {
                                    byte bx = buildingData[building][0];
                                    byte by = buildingData[building][1];
                                    if ((linkedX == bx) && (linkedY == by))
                                    {
                                        buildingData[building][4] = (byte)(buildingData[building][4] & 0xFFFFFFFD);
                                        
                                        updateCounters((byte)11);
                                        
                                        for (int idx = 0; idx < unitCount; idx++)
                                        {
                                            if (unitTargetIndex[idx] == building) {
                                                unitTargetIndex[idx] = -1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        msgId = 152;
                        for (int j = 0; j < unitCount; j++) {
                            if ((unitHealth[j] > 0) && (unitTileX[j] == (byte)tx) && (unitTileY[j] == (byte)ty)) {
                                killUnit(j);
                            }
                        }
                        interactTile(script[pc++] & 0xFF, script[pc++] & 0xFF);
                    }
                    
                    if (GameConfig.soundOn) {
                        Engine.playSound(randomRange(0, 1) == 0 ? 45 : 48, 0);
                    }
                }
                else if (actionType == 160)
                {
                    if (GameConfig.soundOn) {
                        Engine.playSound(randomRange(0, 1) == 0 ? 45 : 48, 0);
                    }
                    
                    // Skips all five operand bytes, because action 160 does nothing here.
                    pc += 5;
                }
                gameState = PHASE_CAMERA_ACTION;
                
                actionPhase = 4;
                
                cursorX = actorTileX[0];
                cursorY = actorTileY[0];
                
                scrollX = cameraPos[0] << 8;
                scrollY = cameraPos[1] << 8;
                // No result message is shown on the last stage.
                if (GameConfig.currentLevel == GameConfig.levelCount - 1) {
                    msgId = -1;
                }
                if (msgId > -1)
                {
                    addMessage(msgId, unitX[0], unitY[0]);
                }
                break;
            }
            case 28:
                
                for (byte slot = 0; slot < 3; slot = (byte)(slot + 1)) {
                    damageSquad(slot, 6);
                    queueEvent(unitX[currentUnit] + randomRange(-2560, 2560), unitY[currentUnit] + randomRange(-2560, 2560), 813, (byte)0, 880, slot * randomRange(300, 900));
                }
                
                break;
            case 29:
            {
                int destX = script[pc++] & 0xFF;
                int destY = script[pc++] & 0xFF;
                int unit = script[pc++] & 0xFF;
                // Units in mode 2 or 3 are not given move orders.
                if ((unitHealth[unit] > 0) && (unitMode[unit] != 2) && (unitMode[unit] != 3))
                {
                    // The path is traced before the order is issued, and the unit only enters
                    // state 2 if the order is accepted.
                    findPath(unitTileX[unit], unitTileY[unit], (byte)destX, (byte)destY);
                    if (planRoute(unit, 1, (byte)destX, (byte)destY))
                    {
                        unitState[unit] = 2;
                    }
                }
                break;
            }
            case 30:
            case 31:
            case 32:
            case 33:
            {
                // The building's bounds give the tiles of the door or wall being opened
                byte left = script[0];
                byte top = script[1];
                byte right = script[2];
                byte bottom = script[3];
                int offsetX = 0;
                int offsetY = 0;
                int groundTile = groundGrid[unitRow[0]][unitCol[0]] & 0xFF;
                short restoredTile = gridTileIds[groundTile];
                byte tileX;
                byte tileY;
                // The shape of the bounds picks the layout. Equal spans mean a single tile, a
                // wider span means horizontal, and a taller span means vertical.
                if (Math.abs(left - right) == Math.abs(top - bottom))
                {
                    tileX = left;
                    tileY = top;
                    if (getTileValue(tileX, tileY) == 802)
                    {
                        groundGrid[tileY][tileX] = findTileIndex(803);
                    }
                    else if (armor[0] == 0)
                    {
                        // Picks tile 673 when a horizontal neighbour is of type 8, otherwise 674.
                        if ((getTileType((byte)(tileX + 1), tileY) != 8) && (getTileType((byte)(tileX - 1), tileY) != 8))
                        {
                            groundGrid[tileY][tileX] = findTileIndex(674);
                        }
                        else
                        {
                            groundGrid[tileY][tileX] = findTileIndex(673);
                        }
                    }
                    else
                    {
                        groundGrid[tileY][tileX] = findTileIndex(restoredTile);
                    }
                    // Redraws a 3-wide by 5-tall block around the changed tile, so tall sprites
                    // overlapping it are repainted.
                    for (byte dy = -2; dy < 3; dy++)
                    {
                        for (byte dx = -1; dx < 2; dx++)
                        {
                            drawTile((byte)(tileX + dx), (byte)(tileY + dy));
                        }
                    }
                }
                else if (Math.abs(left - right) > Math.abs(top - bottom))
                {
                    tileX = (byte)(left + 1);
                    tileY = top;
                    getTileValue(tileX, tileY);
                    // Copies the tile from the row above into the opening.
                    groundGrid[tileY][tileX] = groundGrid[tileY - 1][tileX];
                    if (getTileId(tileX, tileY) != -1)
                    {
                        tileFlags[tileY][tileX] = -1;
                        clearTileOccupied(tileX, tileY);
                    }
                    for (byte dy = -2; dy < 3; dy++)
                    {
                        for (byte dx = -1; dx < 2; dx++)
                        {
                            drawTile((byte)(tileX + dx), (byte)(tileY + dy));
                        }
                    }
                }
                else
                {
                    tileX = left;
                    tileY = (byte)(top + 1);
                    // Copies the tile from the column to the right, then replaces the top-left
                    // bound tile with 796.
                    groundGrid[tileY][tileX] = groundGrid[tileY][tileX + 1];
                    groundGrid[top][left] = findTileIndex(796);
                    for (byte dy = -1; dy < 2; dy++)
                    {
                        for (byte dx = -1; dx < 2; dx++)
                        {
                            drawTile((byte)(tileX + dx), (byte)(tileY + dy));
                        }
                    }
                }
                revealJoinedCells();
                // Outside the first stage, opcode 32 only shows a message while unlock flag 2 is
                // unset. The explosion and squad move are skipped in that case.
                if ((GameConfig.currentLevel != 0) && (Engine.unlockedFeatures[2] == 0) && (opcode == 32))
                {
                    GameConfig.showMessage(Engine.getText(208), -1, 208);
                }
                else if (opcode == 32)
                {
                    queueEvent(tileX * 20 + 10 << 8, tileY * 20 + 10 << 8, 813, (byte)0, 880, 0);
                    recruitNearby(tileX, tileY, (byte)1);
                    for (byte slot = 0; slot < 3; slot = (byte)(slot + 1))
                    {
                        // Slot 0 is the leader. Other living members face the blast and try up to
                        // three random spots about four tiles ahead, at a spread of 1 to 3 tiles.
                        if ((slot != 0) && (actorHealth[slot] >= 1))
                        {
                            aimFacing[slot] = getDirection(unitCol[0], unitRow[0], tileX, tileY);
                            for (byte distance = 1; distance < 4; distance = (byte)(distance + 1))
                            {
                                byte destX = (byte)(unitCol[slot] + randomRange(-distance, distance) + (dirDx[aimFacing[slot]] << 2));
                                byte destY = (byte)(unitRow[slot] + randomRange(-distance, distance) + (dirDy[aimFacing[slot]] << 2));
                                // A trace result of 99 abandons the search for this member.
                                if (pathCost(destX, destY, unitCol[slot], unitRow[slot], (byte)4, true) == 99)
                                {
                                    break;
                                }
                                if (isTileFree(destX, destY, true))
                                {
                                    moveActorTo(slot, destX, destY, false);
                                    break;
                                }
                            }
                        }
                    }
                    addMessage(146, unitX[0], unitY[0] - 2560);
                }
                drawCentered(cameraPos[0], cameraPos[1]);
                if (opcode == 33)
                {
                    int targetX = tileX * 20 + 10 << 8;
                    int targetY = tileY * 20 + 10 << 8;
                    // Aims 10 pixels beyond the door, on the side away from the leader.
                    if (Math.abs(left - right) > Math.abs(top - bottom))
                    {
                        if (unitRow[0] < tileY)
                        {
                            targetY += 2560;
                        }
                        else
                        {
                            targetY -= 2560;
                        }
                    }
                    else if (unitCol[0] < tileX)
                    {
                        targetX += 2560;
                    }
                    else
                    {
                        targetX -= 2560;
                    }
                    // If the move cannot start, a message is shown and the success message is
                    // skipped.
                    if (!startThrow(targetX, targetY, randomRange(300, 330), angleBetween(unitX[0], unitY[0], targetX, targetY, true), (byte)3, 1500, 2560))
                    {
                        GameConfig.showMessage(Engine.getText(205), -1, 205);
                        break;
                    }
                    addMessage(145, unitX[0], unitY[0] - 2560);
                }
                break;
            }
            default:
                break;
        }
        // Every opcode that reaches here counts one step at the current depth.
        scriptCounter[(scriptDepth - 1)] = (byte)(scriptCounter[(scriptDepth - 1)] + 1);
        
        return pc;
    }

    /**
     * Collects up to four active objects whose half-open bounds contain the tile and runs their
     * scripts. If any kind-13 object was hit, only those run. Actors other than the leader accept
     * only kinds 26 and 28, and kind 0 with sprite 159, 160 or 179.
     */
    private static final boolean triggerScriptsAt(byte actor, int tileX, int tileY)
    {
        currentUnit = actor;
        
        int[] hits = new int[4];
        int hitCount = 0;
        
        for (int u = 0; u < objectCount; u++)
        {
            byte flags = buildingData[u][4];
            byte kind = buildingData[u][6];
            if (((flags & 0x2) == 0) || ((flags & 0x10) != 0) || ((flags & 0x8) != 0)) {
                continue;
            }
            // After the first stage, kind-8 objects are ignored while every squad slot is at its
            // maximum.
            if ((GameConfig.currentLevel > 0) && (kind == 8) && (actorHealth[0] == 6 + healthBonus[0]) && (actorHealth[1] == 6 + healthBonus[1]) && (actorHealth[2] == 6 + healthBonus[2])) {
                continue;
            }
            if ((actor != 0) && (kind != 26) && (kind != 28)) {
                if (kind != 0) {
                    continue;
                }
                int sprite = buildingData[u][7] & 0xFF;
                if ((sprite != 159) && (sprite != 160) && (sprite != 179)) {
                    continue;
                }
            }
            byte left = buildingData[u][0];
            byte top = buildingData[u][1];
            byte right = buildingData[u][2];
            byte bottom = buildingData[u][3];
            if ((tileX >= left) && (tileY >= top) && (tileX < right) && (tileY < bottom))
            {
                if (buildingData[u][6] == 13)
                {
                    // Kind-13 objects only count on the listed tile ids.
                    int tileId = getTileValue((byte)tileX, (byte)tileY);
                    if ((tileId != 460) && (tileId != 463) && (tileId != 464) && (tileId != 802) && (tileId != 804)) {
                        continue;
                    }
                }
                // Stops before a fifth hit, because hits holds four entries.
                if (hitCount > 3) {
                    break;
                }
                hits[hitCount] = u;
                hitCount++;
            }
        }
        
        boolean hitKind13 = false;
        for (int j = 0; j < hitCount; j++) {
            if (buildingData[hits[j]][6] == 13)
            {
                pushScript(hits[j]);
                hitKind13 = true;
            }
        }
        if (hitKind13) {
            return true;
        }
        boolean hitAny = false;
        for (int j = 0; j < hitCount; j++) {
            if (buildingData[hits[j]][6] != 13)
            {
                pushScript(hits[j]);
                hitAny = true;
            }
        }
        
        return hitAny;
    }


    private static final void updatePowerGame(int delta) {
        byte stage = 3;
        totalTicks += delta;
        pointTimer += delta;
        spawnTimer += delta;
        if (hitTarget > -1) {
            hitTimer += delta;
            if (hitTimer >= 400) {
                hitTimer = 0;
                hitTarget = -1;
            }
        }
        if (pointTimer > 100) {
            // powerCursor runs 0..900 on a 1024 scale. With baseHeight 200 and level 512, y is 100.
            // It is stored with 8 fraction bits.
            int y = baseHeight - (baseHeight * powerCursor >> 10);
            trailX[pointHead] = 0;
            trailY[pointHead] = y << 8;
            pointHead++;
            if (pointHead == 64) {
                pointHead = 0;
            }
            pointTimer -= 100;
        }
        if (spawnTimer > 600) {
            // A negative x marks a free slot. If none is free, spawnTimer keeps growing and the
            // next freed slot is filled at once.
            for (byte target = 0; target < 20; target++) {
                if (markers[target][0] < 0) {
                    markers[target][0] = 0;
                    int y = baseHeight - (baseHeight * powerCursor >> 10);
                    markers[target][1] = y << 8;
                    // Restarting at -200..200 makes the next spawn come 400 to 800 ms later.
                    spawnTimer = randomRange(-200, 200);
                    markers[target][2] = randomRange(0, 1);
                    break;
                }
            }
        }
        // find the stage reached by the current power
        int threshold = 0;
        for (byte step = 0; step < 4; step++) {
            stage = step;
            threshold += stagePercents[3 - step];
            if (powerLevel < threshold * 900 / 100) {
                break;
            }
        }
        if (confirmPressed && ammo > 0) {
            confirmPressed = false;
            lastFireTicks = totalTicks;
            // Every press costs energy, even when nothing is hit.
            ammo -= 32;
            int center = playfieldX + (playfieldWidth >> 1);
            for (byte target = 0; target < 20; target++) {
                // Target x is a 0..4096 fraction of playfieldWidth. A hit needs the bar center within 11
                // pixels of the target, and only the first overlapping target counts.
                int left = (markers[target][0] * playfieldWidth >> 12) + playfieldX - 11;
                if (left < center && center < left + 23) {
                    if (markers[target][2] == 0) {
                        hitTarget = target;
                        powerLevel += 100;
                        if (powerLevel > 900) {
                            powerLevel = 900;
                        }
                        break;
                    }
                    powerLevel -= 100;
                    if (powerLevel < 0) {
                        powerLevel = 0;
                    }
                    break;
                }
            }
        } else if (totalTicks - lastFireTicks > 3000) {
            powerLevel -= 50;
            if (powerLevel < 0) {
                powerLevel = 0;
            }
            lastFireTicks = totalTicks;
        }
        if (!powerCursorRising) {
            // The cursor bounces between 0 and the current power at 1.5 units per ms, so more
            // power means a taller swing.
            powerCursor -= delta * 3 / 2;
            if (powerCursor < 0) {
                powerCursor = 0;
                powerCursorRising = true;
            }
        } else {
            powerCursor += delta * 3 / 2;
            if (powerCursor > powerLevel) {
                powerCursor = powerLevel;
                powerCursorRising = false;
            }
        }
        for (byte target = 0; target < 20; target++) {
            if (markers[target][0] >= 0) {
                if ((markers[target][0] * playfieldWidth >> 12) + playfieldX + 11 > playfieldX + playfieldWidth) {
                    markers[target][0] = -1;
                } else {
                    // At 3 units per ms a target crosses the 4096 range in about 1.4 seconds.
                    // Trail points move at the same rate.
                    markers[target][0] += delta * 3;
                }
            }
        }
        for (byte point = 0; point < 64; point++) {
            trailX[point] += delta * 3;
        }
        if (!gameOver) {
            int failed = 0;
            if (powerLevel <= 0) {
                failed = 1;
            }
            // Running out of energy fails only before stage 3. With power at 0 the stage is always
            // 0, so fail and win cannot both fire at once.
            if (stage < 3 && ammo <= 0) {
                failed = 1;
            }
            if (failed == 1) {
                gameOver = true;
                if (powerFailScript >= 0) {
                    pushScript(powerFailScript);
                }
                addMessage(153, unitX[0], unitY[0]);
            }
            if (stage == 3) {
                playJingle((byte) 5);
                gameOver = true;
                if (powerWinScript >= 0) {
                    pushScript(powerWinScript);
                }
                if (alertedActor >= 0) {
                    actorHealth[alertedActor] = 6 + unitBonus[alertedActor];
                    chooseRoute(alertedActor);
                }
                addMessage(152, unitX[0], unitY[0]);
            }
            // on the last level the objects of type 12 and 18 are unlocked or locked by the result
            if (alertedActor == -1 && GameConfig.currentLevel == GameConfig.levelCount - 1) {
                if (failed != 0) {
                    setState((byte) 3, 156);
                    for (int n = 0; n < objectCount; n++) {
                        if (buildingData[n][6] == 12) {
                            buildingData[n][4] &= ~2;
                        } else if (buildingData[n][6] == 18) {
                            buildingData[n][4] &= ~2;
                        }
                    }
                } else if (stage == 3) {
                    for (int n = 0; n < objectCount; n++) {
                        if (buildingData[n][6] == 12) {
                            buildingData[n][4] |= 2;
                        } else if (buildingData[n][6] == 18) {
                            buildingData[n][4] &= ~2;
                        }
                    }
                }
            }
        }
        // Once finished, every later call switches the mode again.
        if (gameOver) {
            Engine.setState(10);
            Engine.onModeEnd();
        }
    }

    private static final void startSlots(int winScript, int failScript) {
        slotsWinScript = winScript;
        slotsFailScript = failScript;
        reelSymbols = new int[rowsTotal][columnsTotal];
        rowOffsets = new int[rowsTotal];
        for (int reel = 0; reel < rowsTotal; reel++) {
            // Offsets are 4096 per symbol step. The unsigned shift keeps the value non-negative
            // before the modulo.
            rowOffsets[reel] = (nextRandom() >>> 1) % 4096;
            for (int slot = 0; slot < columnsTotal; slot++) {
                reelSymbols[reel][slot] = (nextRandom() >>> 1) % 10;
            }
        }
        // make sure every reel holds the same symbol at least once
        int symbol = (nextRandom() >>> 1) % 10;
        for (int reel = 0; reel < rowsTotal; reel++) {
            reelSymbols[reel][(nextRandom() >>> 1) % columnsTotal] = symbol;
        }
        levelTicks = 0;
        activeRow = 0;
        // The division comes first. With 5 levels at level 2 the delay is 10000 - 1000*2 = 8000
        // ms. It stays above 5000 since the level is below levelCount.
        rowTimeFull = 10000 - 5000 / GameConfig.levelCount * GameConfig.currentLevel;
        rowTimeLeft = rowTimeFull;
        // With 5 levels at level 2, 6 + 12/5 = 8 units per ms, about 512 ms per symbol.
        rowSpeed = 6 + 6 * GameConfig.currentLevel / GameConfig.levelCount;
        gameState = PHASE_SLOTS;
        Engine.setState(9);
        if (pendingActions[0]) {
            pendingActions[0] = false;
            drawStatus();
        }
    }

    private static final void drawBoard() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int left = 7;
        int rowY = 19;
        int width = 226;
        int height = rowsTotal * 25 + 8;
        drawFrame(left, rowY, width, height, (byte) 1);
        graphics.setClip(9, 23, width - 2, height - 4);
        rowY += 16;
        for (int reel = 0; reel < rowsTotal; reel++) {
            // Centers the row, then shifts it by the offset scaled to 0..19 pixels. An offset of
            // 2048 moves it 9 pixels.
            int x = 7 + (width >> 1) + 9 - (19 * columnsTotal >> 1) + (rowOffsets[reel] * 19 >> 12);
            if (reel == activeRow) {
                graphics.setColor(16777215);
                if (columnsTotal * 19 >= width - 4) {
                    graphics.fillRect(9, rowY - 9 - 3, width - 2, 24);
                } else {
                    graphics.fillRect(x - 9, rowY - 9 - 3, columnsTotal * 19 - 1, 24);
                }
                graphics.setColor(paletteColors[0]);
                if (columnsTotal * 19 >= width - 4) {
                    graphics.fillRect(7 + (width + 4 >> 1), rowY - 9, width - 4 >> 1, 19);
                } else {
                    graphics.fillRect(x + (columnsTotal * 19 - 19 >> 1), rowY - 9, columnsTotal * 19 >> 1, 19);
                }
            }
            if (reel != 1) {
                for (int slot = 0; slot < columnsTotal; slot++) {
                    // Slot columnsTotal/2 is the pay line; frame 251 marks it once the reel has
                    // stopped.
                    Engine.drawSprite(x, rowY, reel < activeRow && slot == columnsTotal >> 1 ? 251 : 250);
                    Engine.drawSprite(x, rowY, reelSymbolFrames[reelSymbols[reel][slot]]);
                    x += 19;
                }
            } else {
                // the middle reel runs the other way
                for (int slot = columnsTotal - 1; slot > 0; slot--) {
                    Engine.drawSprite(x, rowY, reel < activeRow && slot == columnsTotal >> 1 ? 251 : 250);
                    Engine.drawSprite(x, rowY, reelSymbolFrames[reelSymbols[reel][slot]]);
                    x += 19;
                }
            }
            if (reel == activeRow) {
                Engine.drawSprite(7 + (width >> 1) + (columnsTotal % 2 != 0 ? 0 : 9), rowY, 252);
                Engine.drawSprite(7 + (width >> 1) + (columnsTotal % 2 != 0 ? 0 : 9), rowY, 251);
                Engine.drawSprite(7 + (width >> 1) + (columnsTotal % 2 != 0 ? 0 : 9), rowY, reelSymbolFrames[reelSymbols[reel][columnsTotal >> 1]]);
            }
            rowY += 25;
        }
        graphics.setColor(0);
        // Black strips at both edges hide symbols scrolling past the panel border.
        graphics.fillRect(7, 23, 9, height - 4);
        graphics.fillRect(7 + width - 9, 23, 9, height - 4);
        graphics.setClip(0, 0, 240, 320);
        int bandY = 249;
        for (int band = 0; band < stripeHeights.length; band++) {
            graphics.setColor(paletteColors[band]);
            graphics.fillRect(0, bandY, 240, stripeHeights[band]);
            bandY += stripeHeights[band];
        }
        for (int slot = -1; slot <= 1; slot++) {
            int iconX = 120 + slot * 31;
            Engine.drawSprite(iconX, 320, 253);
            if (slot + 1 < activeRow) {
                Engine.drawSprite(iconX + 1, 255, smallSymbolFrames[reelSymbols[slot + 1][columnsTotal >> 1]]);
            }
        }
        int frameX = 0;
        int frameY = 320;
        Engine.drawSprite(frameX, frameY, 228);
        for (int tile = 0; tile < 8; tile++) {
            Engine.drawSprite(frameX + 12 + tile * 30, frameY, 227);
        }
        Engine.drawSprite(frameX + 240 - 12, frameY, 229);
        drawTime(120, 299, rowTimeLeft);
    }

    private static final void rotateReel(int reel) {
        // Shifts every symbol one slot up and wraps the last into slot 0: [a,b,c] becomes [c,a,b].
        int carried = reelSymbols[reel][columnsTotal - 1];
        for (int slot = 0; slot < columnsTotal; slot++) {
            int current = reelSymbols[reel][slot];
            reelSymbols[reel][slot] = carried;
            carried = current;
        }
    }

    private static final void updateSlots(int delta) {
        // Taken before input is handled, so the result is judged on the update after the last reel
        // stops.
        int allStopped = activeRow == rowsTotal ? 1 : 0;
        levelTicks += delta;
        if (confirmPressed || allStopped != 0) {
            confirmPressed = false;
            if (allStopped == 0) {
                // A zero offset snaps the stopped reel exactly onto the pay line.
                rowOffsets[activeRow] = 0;
                activeRow++;
                rowTimeLeft = activeRow < rowsTotal ? rowTimeFull : rowTimeLeft;
            }
        }
        // once the first reel is stopped the others stop by themselves after a delay
        if (rowTimeLeft > 0 && activeRow > 0 && activeRow < rowsTotal) {
            rowTimeLeft -= delta;
            if (rowTimeLeft <= 0) {
                rowOffsets[activeRow] = 0;
                activeRow++;
                rowTimeLeft = activeRow < rowsTotal ? rowTimeFull : 0;
            }
        }
        for (int reel = 0; reel < rowsTotal; reel++) {
            if (reel >= activeRow) {
                // Odd reels count the offset down and wrap below 0; even reels count up and wrap
                // above 4096. Both rotate the symbol array the same way.
                if (reel % 2 == 1) {
                    rowOffsets[reel] -= delta * rowSpeed;
                    if (rowOffsets[reel] < 0) {
                        rowOffsets[reel] += 4096;
                        rotateReel(reel);
                    }
                } else {
                    rowOffsets[reel] += delta * rowSpeed;
                    if (rowOffsets[reel] > 4096) {
                        rowOffsets[reel] -= 4096;
                        rotateReel(reel);
                    }
                }
            }
        }
        if (allStopped != 0) {
            int matched = 1;
            // A win needs every reel's pay-line symbol equal to the first reel's.
            for (int reel = 1; reel < rowsTotal; reel++) {
                if (reelSymbols[reel][columnsTotal >> 1] != reelSymbols[0][columnsTotal >> 1]) {
                    matched = 0;
                    break;
                }
            }
            if (matched == 0 && slotsFailScript >= 0) {
                if (slotsLossCloses) {
                    playJingle((byte) 9);
                }
                pushScript(slotsFailScript);
                addMessage(153, unitX[0], unitY[0]);
            }
            if (matched == 1 && slotsWinScript >= 0) {
                playJingle((byte) 8);
                pushScript(slotsWinScript);
                addMessage(152, unitX[0], unitY[0]);
            }
            // The object's bit 2 is cleared after a win, or after a loss when slotsLossCloses is set,
            // never on level 0.
            if (GameConfig.currentLevel > 0 && (matched != 0 || matched == 0 && slotsLossCloses)) {
                buildingData[miniGameObject][4] &= ~2;
            }
            Engine.setState(10);
            return;
        }
    }

    private static final void buildMapFrame() {
        int width = gridWidth;
        int index = 0;
        // top two rows
        for (int column = 0; column < width; column++) {
            tileGrid[index + width] = 695;
            if (index == 0) {
                tileGrid[index++] = 701;
            } else if (column == width - 1) {
                tileGrid[index++] = 702;
            } else {
                tileGrid[index++] = 700;
            }
        }
        tileGrid[width] = 694;
        tileGrid[width + width - 1] = 697;
        // gate in the middle of the top edge
        int gateColumn = (width >> 1) - 4;
        tileGrid[gateColumn++ + width] = 696;
        tileGrid[gateColumn + width] = 704;
        tileGrid[gateColumn++] = 707;
        for (int n = 0; n < 5; n++) {
            tileGrid[gateColumn + width] = 703;
            tileGrid[gateColumn++] = 706;
        }
        tileGrid[gateColumn + width] = 705;
        tileGrid[gateColumn++] = 708;
        tileGrid[gateColumn + width] = 699;
        // bottom two rows
        int bottomRow = (gridHeight - 2) * width;
        tileGrid[bottomRow] = 693;
        tileGrid[bottomRow + width - 1] = 688;
        tileGrid[bottomRow + width] = 690;
        tileGrid[bottomRow + width + width - 1] = 691;
        bottomRow++;
        for (int column = 1; column < width - 1; column++) {
            tileGrid[bottomRow + width] = 689;
            tileGrid[bottomRow++] = 692;
        }
    }

    public static final void loadMap(byte[] data, short offset, int index) {
        gridWidth = 0;
        gridHeight = 0;
        tileGrid = null;
        cellCount = 0;
        cellKinds = null;
        cellRevealed = null;
        cellX = null;
        cellY = null;
        // Positions are kept in a short, so the whole map block must lie within the first 32767
        // bytes of data.
        short cursor = (short) (offset + 1);
        int mapCount = data[offset] & 0xff;
        // skip the maps before the wanted one
        for (int map = 0; map < index; map++) {
            // Each map is a width byte, a height byte, width*height big-endian 2-byte tiles, a
            // spot count byte and 3 bytes (x, y, type) per spot. For a 10x8 map with 4 spots the
            // spots start 162 bytes after the width byte and the next map 13 bytes after that.
            short spotsStart = (short) (cursor + (((data[cursor] & 0xff) * (data[cursor + 1] & 0xff) << 1) + 2));
            cursor = (short) (spotsStart + ((data[spotsStart] & 0xff) * 3 + 1));
        }
        short heightPos = (short) (cursor + 1);
        gridWidth = data[cursor];
        short tilePos = (short) (heightPos + 1);
        // Four rows are added for the two frame rows above and the two below the stored tiles,
        // which is why copying starts at row 2.
        gridHeight = data[heightPos] + 4;
        tileGrid = new short[gridHeight * gridWidth];
        int tileIndex = gridWidth << 1;
        for (int n = 0; n < (gridHeight - 4) * gridWidth; n++) {
            tileGrid[tileIndex++] = (short) ((data[tilePos] & 0xff) << 8 | data[tilePos + 1] & 0xff);
            tilePos += 2;
        }
        short spotPos = (short) (tilePos + 1);
        int count = data[tilePos] & 0xff;
        cellCount = count;
        cellKinds = new byte[count];
        cellRevealed = new boolean[count];
        cellX = new byte[count];
        cellY = new byte[count];
        for (int spot = 0; spot < count; spot++) {
            cellX[spot] = data[spotPos];
            // Shifted by 2 to match the two frame rows added above the stored tiles.
            cellY[spot] = (byte) (data[spotPos + 1] + 2);
            cellKinds[spot] = data[spotPos + 2];
            spotPos = (short) (spotPos + 3);
            cellRevealed[spot] = false;
        }
        cursorCell = randomRange(0, cellCount - 1);
        pendingCycleKeys = 0;
        buildMapFrame();
        for (int spot = 0; spot < cellCount; spot++) {
            if (cellKinds[spot] == 0) {
                // Counts on from its current value, so startMap must reset remainingTargets before
                // each load.
                remainingTargets++;
            }
        }
    }

    public static final void startMap(int id, int seconds) {
        mapIndex = id;
        remainingTime = seconds * 1000;
        trapsHit = 0;
        remainingTargets = 0;
        gameState = PHASE_TREASURE_MAP;
        active = false;
        preserveRender = false;
        pendingCycleKeys = 0;
        Engine.setState(9);
    }

    // Plays a mini-game's result sound when sound is on.
    private static void playJingle(byte soundId) {
        if (GameConfig.soundOn) {
            Engine.playSound(soundId, 0);
        }
    }

    public static final void finishTreasureMap() {
        if (mapWon) {
            playJingle((byte) 6);
            addMessage(152, unitX[0], unitY[0]);
        } else {
            playJingle((byte) 7);
            for (byte unit = 0; unit < 3; unit++) {
                damageSquad(unit, 5);
                // Offsets are within 2560 of unit 0 on each axis. The last argument is 0 for unit
                // 0 and grows with the unit index.
                queueEvent(unitX[0] + randomRange(-2560, 2560), unitY[0] + randomRange(-2560, 2560), 813, (byte) 0, 880, unit * randomRange(300, 900));
            }
            addMessage(153, unitX[0], unitY[0]);
        }
        if (GameConfig.currentLevel > 0) {
            buildingData[miniGameObject][4] &= ~2;
        }
    }

    private static final void drawMap() {
        if (!active) {
            return;
        }
        // The view position has 8 fraction bits and is placed at the screen center (120, 160).
        int left = -(viewOffsetX >> 8) + 0 + 120;
        int top = -(viewOffsetY >> 8) + 0 + 160;
        if (!preserveRender) {
            viewCellSize = 14;
            // Half the map size in pixels with 8 fraction bits: 20 tiles of 14 pixels give 140
            // pixels, stored as 35840.
            viewOffsetX = gridWidth * viewCellSize << 7;
            viewOffsetY = gridHeight * viewCellSize << 7;
            preserveRender = true;
            createMapImage(240, 320, gridWidth, gridHeight, 0, 0, false, viewCellSize);
            drawCentered(viewOffsetX >> 8, viewOffsetY >> 8);
        }
        drawWrappedMap(viewOffsetX >> 8, viewOffsetY >> 8, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        int centerX = gridWidth * viewCellSize >> 1;
        drawTime(centerX + (viewCellSize >> 1) + left, viewCellSize + top, remainingTime);
        Engine.drawSprite(cellX[cursorCell] * viewCellSize + left, cellY[cursorCell] * viewCellSize + top, 387);
    }

    private static final void updateMap(int delta) {
        int done = 0;
        int won = 0;
        if (pendingActions[1]) {
            pendingActions[1] = false;
            drawStatus();
        }
        // time runs ten times faster after a trap was hit
        if (trapsHit > 0) {
            remainingTime -= delta * 10;
        } else {
            remainingTime -= delta;
        }
        if (remainingTime < 0) {
            remainingTime = 0;
        }
        // move the selection to the previous or next unopened spot
        if ((pendingCycleKeys & 1) != 0) {
            pendingCycleKeys &= ~1;
            // Steps at most cellCount times. If every spot is open, the selection returns to where
            // it started.
            for (int n = 0; n < cellCount; n++) {
                cursorCell--;
                if (cursorCell < 0) {
                    cursorCell = cellCount - 1;
                }
                if (!cellRevealed[cursorCell]) {
                    break;
                }
            }
        } else if ((pendingCycleKeys & 2) != 0) {
            pendingCycleKeys &= ~2;
            for (int n = 0; n < cellCount; n++) {
                cursorCell++;
                if (cursorCell == cellCount) {
                    cursorCell = 0;
                }
                if (!cellRevealed[cursorCell]) {
                    break;
                }
            }
        }
        if (confirmPressed) {
            confirmPressed = false;
            if (!cellRevealed[cursorCell]) {
                cellRevealed[cursorCell] = true;
                byte sx = cellX[cursorCell];
                byte sy = cellY[cursorCell];
                // Rows are indexed by boardColumns, not mapWidth.
                int tileIndex = sy * boardColumns + sx;
                // replace the closed tile with its opened form
                int frame = 722;
                switch (tileGrid[tileIndex]) {
                    case 716:
                        frame = 710;
                        break;
                    case 720:
                        frame = 725;
                        break;
                    case 736:
                        frame = 728;
                        break;
                    case 739:
                        frame = 745;
                        break;
                    case 742:
                        frame = 749;
                        break;
                    case 759:
                        frame = 755;
                        break;
                    case 760:
                        frame = 762;
                        break;
                    case 761:
                        frame = 764;
                        break;
                    default:
                        break;
                }
                tileGrid[tileIndex] = (short) frame;
                // Type 0 is a treasure, type 1 a trap, and any other type ends the game lost at
                // once.
                if (cellKinds[cursorCell] == 0) {
                    remainingTargets--;
                } else if (cellKinds[cursorCell] == 1) {
                    trapsHit++;
                    spawnBurst(sx * viewCellSize << 8, sy * viewCellSize << 8, (byte) 5, 75, 5, 1, 10);
                } else {
                    done = 1;
                    won = 0;
                }
                drawCentered(viewOffsetX >> 8, viewOffsetY >> 8);
            }
        }
        // Later checks override earlier ones. Clearing the last treasure wins even when time ran
        // out, but a second trap always loses. A map without treasures ends won on the first
        // update.
        if (remainingTime <= 0) {
            done = 1;
            won = 0;
        }
        if (remainingTargets == 0) {
            done = 1;
            won = 1;
        }
        if (trapsHit > 1) {
            done = 1;
            won = 0;
        }
        if (done != 0) {
            if (won == 0) {
                mapWon = false;
            }
            if (won == 1) {
                mapWon = true;
            }
            active = false;
            Engine.setState(10);
        }
    }


    public final static void moveAiUnit() {
        int unit = 2;
        short track = enemyTrackIndex[0];

        aimFacing[unit] = getDirection(unitCol[unit], unitRow[unit],
                unitTileX[track], unitTileY[track]);

        byte tries = 0;
        // Up to 7 spots near the tile ahead of unit 0 in its facing, each with ±1 jitter, are
        // tried until actorMoving[unit] is set. Otherwise unit 2 is placed on unit 0's own tile.
        while (!actorMoving[unit]) {
            moveActorTo((byte) unit, (byte) (unitCol[0] + randomRange(-1, 1) + dirDx[aimFacing[0]]),
                    (byte) (unitRow[0] + randomRange(-1, 1) + dirDy[aimFacing[0]]), false);
            tries++;
            if (tries > 6) {
                break;
            }
        }
        if (!actorMoving[unit]) {
            moveActorTo((byte) unit, unitCol[0], unitRow[0], false);
        }
        pendingOrder[unit] = 1;
        enemyTrackIndex[unit] = track;
    }

    private final static void drawEffect() {
        if (bonusTimer > 0) {
            bonusTimer -= Engine.frameTime;

            int endX = toScreenCoord(bonusX, false);
            int endY = toScreenCoord(bonusY, true);
            int segment = 0;

            int x = toScreenCoord(actorTileX[2], false);
            int y = toScreenCoord(actorTileY[2], true);
            graphics.setColor(0x90ee90);
            // Draws four jagged segments from unit 2 in its facing. Each moves 5..20 pixels along
            // the facing plus ±5 jitter, and the last one is forced to end at the bonus point.
            while (segment != 4) {
                int fromX = x;
                int fromY = y;
                int dx = randomRange(-5, 5)
                        + randomRange(5, 20) * dirDx[aimFacing[2]];
                int dy = randomRange(-5, 5)
                        + randomRange(5, 20) * dirDy[aimFacing[2]];
                x += dx;
                y += dy;
                segment++;
                if (segment == 4) {
                    x = endX;
                    y = endY;
                }
                graphics.drawLine(fromX, fromY, x, y);
            }
        }
    }

    /******************************************
     * Starts a throw; false when no throws are left.
     ******************************************/
    public static final boolean startThrow(int startX, int startY, int power, int angle, byte stage, int startTime, int height) {
        projectileX = startX;
        projectileY = startY;
        throwPower = power;
        elapsed = startTime;
        reversed = false;
        throwHeight = height;
        fallSpeed = 0;
        groundDrag = 0;
        heading = angle;
        // Reading sin at heading + 90 gives the cosine, so velX and velY form a direction vector.
        // << 8 gives it the same 8 fractional bits as projectileX and projectileY.
        velX = GameConfig.sinTable[(heading + 90) % 360] >> 3 << 8;
        velY = GameConfig.sinTable[heading] >> 3 << 8;
        // The position and heading fields are set even when no bonusPoints remain; throwStage is
        // then left unchanged, so no sequence runs.
        if (bonusPoints > 0) {
            bonusPoints--;
            throwStage = stage;
            return true;
        }
        return false;
    }

    private static final void updateThrow(int ticks) {
        switch (throwStage) {
        case 1:
            // The turn rate is ticks / 8, but at least 1, so a held key always turns by at least
            // one degree per update.
            int step = ticks >> 3;
            if (step == 0) {
                step = 1;
            }
            if (Engine.isKeyDown(3)) {
                heading -= step;
            } else if (Engine.isKeyDown(4)) {
                heading += step;
            }
            // heading is kept in 0..359 so that heading and (heading + 90) % 360 stay valid
            // sinTable indexes.
            while (heading < 0) {
                heading += 360;
            }
            while (heading >= 360) {
                heading -= 360;
            }
            if (confirmPressed) {
                confirmPressed = false;
                throwStage = 2;
            }
            break;
        case 2:
            step = ticks;
            if (step == 0) {
                step = 1;
            }
            if (reversed) {
                throwPower -= step;
            } else {
                throwPower += step;
            }
            // throwPower runs back and forth between 0 and 512 like a gauge. An overshoot is
            // reflected, e.g. 510 + 5 gives 509 and reverses the direction.
            if (throwPower < 0) {
                throwPower *= -1;
                reversed = false;
            } else if (throwPower > 512) {
                throwPower = 512 - (throwPower - 512);
                reversed = true;
            }

            if (confirmPressed) {
                confirmPressed = false;
                throwStage = 3;
            }
            break;
        case 3:
            elapsed += ticks;
            // After 3000 ticks of flight, the landing tile (20 units per tile) is passed to
            // recruitNearby and the burst stage starts.
            if (elapsed >= 3000) {
                throwStage = 4;
                elapsed = 0;

                recruitNearby((byte) (projectileX / 20 >> 8),
                        (byte) (projectileY / 20 >> 8), (byte) 0);
                break;
            }
            // fallSpeed grows every update, so throwHeight falls faster each frame. Once it reaches 0,
            // groundDrag builds up and is taken from ticks, so the object covers less ground per
            // update until it moves just 1 tick's worth.
            fallSpeed += ticks;
            throwHeight -= fallSpeed >> 3;
            if (throwHeight <= 0) {
                throwHeight = 0;
                groundDrag += ticks;
                ticks -= groundDrag >> 5;
                if (ticks < 1) {
                    ticks = 1;
                }
            }
            // The flight is split into steps of at most 5 ticks, so each collision test covers
            // only a short move.
            while (ticks > 0) {
                step = ticks;
                if (step > 5) {
                    step = 5;
                }
                ticks -= step;
                int distance = step * throwPower;
                int nextX = projectileX + ((velX * distance) >> 18);
                int nextY = projectileY + ((velY * distance) >> 18);

                int tileX = (projectileX >> 8) / 20;
                int tileY = (projectileY >> 8) / 20;

                int nextTileX = (nextX >> 8) / 20;
                int nextTileY = (nextY >> 8) / 20;

                // The X move is tested alone against the current row. On a hit, throwPower halves,
                // groundDrag grows, the X velocity flips and X stays put for this step.
                if (getTileType((byte) nextTileX, (byte) tileY) == 1
                        || getTileCost((byte) nextTileX, (byte) tileY) == 7
                        || getTileType((byte) nextTileX, (byte) tileY) == 6
                        || (getTileType((byte) nextTileX, (byte) tileY) == 5 && throwHeight < 2560)) {
                    throwPower >>= 1;
                    groundDrag += ticks << 1;
                    velX = -velX;
                    nextX = projectileX;
                    nextTileX =(  nextX >> 8) / 20;
                }

                // The Y test uses the old tileX, not nextTileX, so the two axes bounce
                // independently and a corner hit can flip both.
                if (getTileType((byte) tileX, (byte) nextTileY) == 1
                        || getTileCost((byte) tileX, (byte) nextTileY) == 7
                        || getTileType((byte) tileX, (byte) nextTileY) == 6
                        || (getTileType((byte) tileX, (byte) nextTileY) == 5 && throwHeight < 2560)) {
                    throwPower >>= 1;
                    groundDrag += ticks << 1;
                    velY = -velY;
                    nextY = projectileY;
                    nextTileY = (nextY >> 8) / 20;
                }

                projectileX = nextX;
                projectileY = nextY;
            }
            break;
        // Stage 4 lasts 90 ticks. Sprite 59 + elapsed / 30 steps through frames 59, 60 and 61.
        case 4:
            elapsed += ticks;
            if (elapsed >= 90) {
                throwStage = 5;
                elapsed = 0;
            }
            break;
        // Stage 5 fills the screen white for 400 ticks, then ends the sequence through startScreenAnimation.
        case 5:
            elapsed += ticks;
            if (elapsed >= 400) {
                throwStage = 0;
                startScreenAnimation(false, false);
            }
            break;
        default:
            break;
        }
    }

    private final static void drawThrow() {

        switch (throwStage) {
        case 1:
            int cx = projectileX >> 8;
            int cy = projectileY >> 8;
            int aimDx = GameConfig.sinTable[(heading + 90) % 360] >> 3;
            int aimDy = GameConfig.sinTable[heading] >> 3;
            graphics.setColor(0x00ff00);
            graphics.drawLine(toScreenCoord(cx, false), toScreenCoord(cy, true),
                    toScreenCoord(cx + aimDx, false),
                    toScreenCoord(cy + aimDy, true));
            // Drawing the aim line also refreshes velX and velY, so stage 2 uses the heading shown
            // in the last drawn frame.
            velX = aimDx << 8;
            velY = aimDy << 8;
            break;
        case 2:
            cx = projectileX >> 8;
            cy = projectileY >> 8;
            int vx = velX >> 8;
            int vy = velY >> 8;
            int aimLength = isqrt(vx * vx + vy * vy);
            int normX = (velX / aimLength);
            int normY = (velY / aimLength);
            int gaugeDx = ((normX * (throwPower << 1) * aimLength) >> 18);
            int gaugeDy = ((normY * (throwPower << 1) * aimLength) >> 18);
            graphics.setColor(0xff0000);
            graphics.drawLine(toScreenCoord(cx, false), toScreenCoord(cy, true),
                    toScreenCoord(cx + gaugeDx, false),
                    toScreenCoord(cy + gaugeDy, true));
            graphics.setColor(0x00ff00);
            graphics.drawLine(toScreenCoord(cx + gaugeDx, false),
                    toScreenCoord(cy + gaugeDy, true),
                    toScreenCoord(cx + (velX >> 8), false),
                    toScreenCoord(cy + (velY >> 8), true));
            break;
        case 3:
            cx = projectileX >> 8;
            cy = projectileY >> 8;

            graphics.setColor(0x222222);
            graphics.fillRect(toScreenCoord(cx, false) - 1,
                    toScreenCoord(cy, true) - 1, 3, 3);
            Engine.drawSprite(
                    toScreenCoord(cx, false) - 1,
                    toScreenCoord((projectileY - throwHeight) >> 8, true) - 1, 218);
            break;
        case 4:
            Engine.drawSprite(toScreenCoord(projectileX >> 8, false),
                    toScreenCoord(projectileY >> 8, true), 59 + (elapsed / 30));
            break;
        case 5:
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            break;
        }
    }

    private static void tickTime(int ticks) {
        timeLeft -= ticks;
        // The countdown ends only when timeLeft goes below zero; exactly zero does not trigger
        // it.
        if (timeLeft < 0) {
            setState((byte) 3, 191);
            timerRunning = false;
        }
    }

    private static void buildMenu() {
        if (animActive != 0) {
            return;
        }
        if (alerted && throwStage != 0) {
            return;
        }
        clearMessages();

        menuChoices[0] = 0;

        if (isDoorMenu) {
            // True when the corners differ by equal amounts on both axes. startDoorPeek returns
            // at once in this case, so choice 4 is offered only when it is false.
            boolean attackable = Math.abs(buildingData[doorObject][0] - buildingData[doorObject][2]) == Math.abs(buildingData[doorObject][1] - buildingData[doorObject][3]);
            boolean iniciativa = GameConfig.trialMode != 0 || bonusPoints > 0;
            menuChoices[1] = 1;
            menuChoices[2] = 2;
            if (iniciativa && throwStage == 0 && ((armor[0] == 0 && !attackable) || (armor[0] != 0))) {
                menuChoices[3] = 3;
            }
            if (!attackable) {
                menuChoices[4] = 4;
            } else {
                menuChoices[4] = -1;
            }
        } else if (!alerted) {
            menuChoices[1] = 1;
            if (armor[0] != 0) {
                menuChoices[2] = -1;
            } else {
                menuChoices[2] = 2;
            }

            boolean iniciativa = GameConfig.trialMode != 0 || bonusPoints > 0;
            if (iniciativa && throwStage == 0 && armor[0] == 0) {
                menuChoices[3] = 3;
            }
            if (enemyTrackIndex[0] != -1 && targetKind == 0 && unitMode[enemyTrackIndex[0]] == 0 &&
                    actorHealth[2] > 0) {
                menuChoices[4] = 4;
            } else {
                menuChoices[4] = -1;
            }
        }
        menuSelection = alerted ? menuChoices[1] : menuChoices[0];
        gameState = PHASE_MENU;
        Engine.requestRepaint();
    }

    private static void handleInput() {
        if (confirmPressed) {
            confirmPressed = false;
            if (menuSelection == 0) {
                menuTogglePending = true;
                if (isDoorMenu) {
                    buildingData[doorObject][4] |= 2;
                }
                Engine.requestRepaint();
                return;
            }
            if (isDoorMenu) {
                setUnitAction(menuSelection);
                // setUnitAction may start the door peek in state 7; that state must not be
                // replaced by 1.
                if (gameState != PHASE_DOOR_PEEK) {
                    gameState = PHASE_RUNNING;
                }
            } else if (alerted) {
                if (menuSelection == 1) {
                    GameConfig.showMessage(Engine.getText(214), -1, 214);
                    startPowerGame(-1, -1);
                } else if (menuSelection == 2) {
                    int winScript = buildingData[miniGameObject][7] & 0xff;
                    int failScript = buildingData[miniGameObject][8] & 0xff;
                    if (GameConfig.trialMode != 0) {
                        if (Engine.unlockedFeatures[7] == 0) {
                            GameConfig.showMessage(Engine.getText(213), -1, 213);
                            startSlots(winScript, failScript);
                        } else {
                            startSlots(winScript, failScript);
                            updateCounters((byte) 8);
                            pushScript(slotsWinScript);
                            addMessage(152, unitX[0],
                                    unitY[0]);
                            buildingData[miniGameObject][4] &= ~2;
                            Engine.setState(10);
                        }
                    } else {
                        startSlots(winScript, failScript);
                    }
                    return;
                } else if (menuSelection == 3) {
                    int mapId = buildingData[miniGameObject][7] & 0xff;
                    int seconds = buildingData[miniGameObject][8] & 0xff;
                    if (GameConfig.trialMode != 0) {
                        if (Engine.unlockedFeatures[6] == 0) {
                            GameConfig.showMessage(Engine.getText(212), -1, 212);
                            startMap(mapId, seconds);
                        } else {
                            mapWon = true;
                            active = false;
                            finishTreasureMap();
                            resetMenu();
                            Engine.setState(10);
                        }
                    } else {
                        startMap(mapId, seconds);
                    }
                    return;
                }
            } else {
                if (menuSelection == 1) {
                    gameState = PHASE_OVERVIEW_MAP;
                    Engine.setSoftKey(1, Engine.getText(73), 0);
                    if (pendingActions[3]) {
                        pendingActions[3] = false;
                        drawStatus();
                    }
                } else if (menuSelection == 2) {
                    if (GameConfig.trialMode != 0) {
                        if (Engine.unlockedFeatures[3] == 0) {
                            GameConfig.showMessage(Engine.getText(209), -1, 209);
                        } else {
                            armorEnabled = !armorEnabled;
                        }
                    } else {
                        armorEnabled = !armorEnabled;
                    }
                    gameState = PHASE_RUNNING;
                } else if (menuSelection == 3) {
                    if (!startThrow(unitX[0], unitY[0], 0, directionAngles[aimFacing[0]],
                            (byte) 1, 0, 5120)) {
                        GameConfig.showMessage(Engine.getText(204), -1, 204);
                    }
                    gameState = PHASE_RUNNING;
                } else if (menuSelection == 4) {
                    if (GameConfig.trialMode != 0) {
                        if (Engine.unlockedFeatures[4] == 0) {
                            GameConfig.showMessage(Engine.getText(210), -1, 210);
                        } else {
                            moveAiUnit();
                        }
                    } else {
                        moveAiUnit();
                    }
                    gameState = PHASE_RUNNING;
                }
            }
            resetMenu();
            return;
        }

        // The menu is a cross around choice 0: direction 4 leads to 1, 0 to 3, 2 to 4 and 6 to 2.
        // Outer choices step back to 0 or across to a neighbour, and a -1 target leaves the
        // selection unchanged.
        if (getInputDirection() != -1) {
            switch (getInputDirection()) {
            case 4:
                if (menuSelection == menuChoices[0]) {
                    if (menuChoices[1] > -1) {
                        menuSelection = menuChoices[1];
                    }
                } else if (menuSelection == menuChoices[2]) {
                    if (menuChoices[1] > -1) {
                        menuSelection = menuChoices[1];
                    }
                } else if (menuSelection == menuChoices[3]) {
                    if (menuChoices[0] > -1) {
                        menuSelection = menuChoices[0];
                    }
                } else if (menuSelection == menuChoices[4]) {
                    if (menuChoices[1] > -1) {
                        menuSelection = menuChoices[1];
                    }
                }
                break;
            case 0:
                if (menuSelection == menuChoices[0]) {
                    if (menuChoices[3] > -1) {
                        menuSelection = menuChoices[3];
                    }
                } else if (menuSelection == menuChoices[1]) {
                    if (menuChoices[0] > -1) {
                        menuSelection = menuChoices[0];
                    }
                } else if (menuSelection == menuChoices[4]) {
                    if (menuChoices[3] > -1) {
                        menuSelection = menuChoices[3];
                    }
                } else if (menuSelection == menuChoices[2]) {
                    if (menuChoices[3] > -1) {
                        menuSelection = menuChoices[3];
                    }
                }
                break;
            case 2:
                if (menuSelection == menuChoices[0]) {
                    if (menuChoices[4] > -1) {
                        menuSelection = menuChoices[4];
                    }
                } else if (menuSelection == menuChoices[1]) {
                    if (menuChoices[4] > -1) {
                        menuSelection = menuChoices[4];
                    }
                } else if (menuSelection == menuChoices[2]) {
                    if (menuChoices[0] > -1) {
                        menuSelection = menuChoices[0];
                    }
                } else if (menuSelection == menuChoices[3]) {
                    if (menuChoices[4] > -1) {
                        menuSelection = menuChoices[4];
                    }
                }
                break;
            case 6:
                if (menuSelection == menuChoices[0]) {
                    if (menuChoices[2] > -1) {
                        menuSelection = menuChoices[2];
                    }
                } else if (menuSelection == menuChoices[1]) {
                    if (menuChoices[2] > -1) {
                        menuSelection = menuChoices[2];
                    }
                } else if (menuSelection == menuChoices[3]) {
                    if (menuChoices[2] > -1) {
                        menuSelection = menuChoices[2];
                    }
                } else if (menuSelection == menuChoices[4]) {
                    if (menuChoices[0] > -1) {
                        menuSelection = menuChoices[0];
                    }
                }
                break;
            }
            Engine.requestRepaint();
        }
    }

    private static void setUnitAction(byte action) {
        if (action == 4) {
            if (GameConfig.trialMode != 0) {
                if (Engine.unlockedFeatures[1] == 0) {
                    GameConfig.showMessage(Engine.getText(207), -1, 207);
                } else {    
                    buildingData[doorObject][4] |= 2;
                    startDoorPeek();
                }
            } else {    
                buildingData[doorObject][4] |= 2;
                startDoorPeek();
            }
        } else {
            buildingData[doorObject][4] |= 2;
            // Bits 1, 4 and 8 are cleared first, so only the mask for the chosen action stays set.
            buildingData[doorObject][6] &= ~13;
            buildingData[doorObject][6] |= facingMasks[action];
            pushScript(doorObject);
        }
    }

    public static void startDoorPeek() {
        byte x1 = buildingData[doorObject][0];
        byte y1 = buildingData[doorObject][1];
        byte x2 = buildingData[doorObject][2];
        byte y2 = buildingData[doorObject][3];

        int range = 4;

        if (Math.abs(x1 - x2) == Math.abs(y1 - y2)) {
            return;
        } 
        // The box extends from the building away from unit 0. Example: x1 = 10 after the +1, y1 =
        // 5 and unitRow[0] = 8 give columns 6..14 and rows -1..4, and row -1 is then skipped by
        // the bounds check.
        if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
            x1 = (byte) (x1 + 1);
            if (y1 < unitRow[0]) {
                peekLeft = (byte) (-range + x1);
                peekRight = (byte) (range + 1 + x1);
                peekTop = (byte) (-range - 2 + y1);
                peekBottom = y1;
            } else {    
                peekLeft = (byte) (-range + x1);
                peekRight = (byte) (range + 1 + x1);
                peekTop = (byte) (y1 + 1);
                peekBottom = (byte) (range + 3 + y1);
            }
        } else { 
            y1 = (byte) (y1 + 1);
            if (x1 < unitCol[0]) {
                peekLeft = (byte) (-range - 2 + x1);
                peekRight = x1;
                peekTop = (byte) (-range + y1);
                peekBottom = (byte) (range + 1 + y1);
            } else { 
                peekLeft = (byte) (x1 + 1);
                peekRight = (byte) (range + 3 + x1);
                peekTop = (byte) (-range + y1);
                peekBottom = (byte) (range + 1 + y1);
            }
        }

        // A fresh grid is built for each call, indexed as row * mapWidth + column.
        peekTiles = new boolean[mapWidth * mapHeight];

        // The box can reach outside the map, so each tile is bounds-checked before use.
        for (byte row = peekTop; row < peekBottom; row++) {
            for (byte col = peekLeft; col < peekRight; col++) {
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight &&
                        !isBlocked(col, row, false) &&
                        (pathCost(x1, y1, col, row, (byte)4, false)) != 99) {
                    clearTileOccupied(col, row);
                    peekTiles[row * mapWidth + col] = true;
                }
            }
        }

        drawCentered(cameraPos[0], cameraPos[1]);

        gameState = PHASE_DOOR_PEEK;
        peekTimer = 1500;
    }

    private static void updateDoorPeek(int ticks) {
        peekTimer -= ticks;
        // After 1500 ticks, the reachable tiles get flag 0x200 and control returns to state 1.
        if (peekTimer < 0) {
            for (byte row = peekTop; row < peekBottom; row++) {
                for (byte col = peekLeft; col < peekRight; col++) {
                    if ((col >= 0) && (col < mapWidth) && (row >= 0) && (row < mapHeight) && peekTiles[(row * mapWidth + col)]) {
                        tileFlags[row][col] |= 0x200;
                    }
                }
            }

            drawCentered(cameraPos[0], cameraPos[1]);

            gameState = PHASE_RUNNING;
        }
    }


    private static void drawMenu()
    {
        if (!alerted)
        {
            Engine.drawAnimation(120, 160, 830, 0);
        }
        else
        {
            // Frame points pack x in the high 16 bits and y in the low 16 bits. The short cast
            // keeps a negative y offset negative. All menu positions are relative to the anchor at
            // 120,160.
            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff), 3);
        }
        Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 0) >> 16),
                        160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 0) & 0xffff), menuSelection == 0 ? 7 : 6);

        for (int nIndex = 1; nIndex < menuChoices.length; nIndex++)
        {
            if (menuSelection == menuChoices[nIndex])
            {
                Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff), 5);
            }
            if (isDoorMenu)
            {
                switch (nIndex)
                {
                    case 1:
                        Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                        160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                        menuSelection == 1 ? 24 : 15);
                        break;
                    case 2:
                        Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                        160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                        menuSelection == 2 ? 19 : 10);
                        break;
                    case 3:
                        Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                        160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                        menuSelection == 3 ? 21 : 12);
                        Engine.setFont(51, 0);
                        // Point 5 of the menu frame only anchors the bonus number, which is drawn
                        // next to item 3.
                        Engine.drawString(String.valueOf(bonusPoints), 0, 1,
                                        120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) >> 16),
                                        160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) & 0xffff), 3);
                        break;
                    case 4:
                        Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                        160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                        menuSelection == 4 ? 25 : 16);
                        break;
                }
            }
            else
            {
                if (alerted)
                {
                    switch (menuChoices[1])
                    {
                        case 1:
                            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff),
                                            menuSelection == 1 ? 26 : 17);
                            break;
                        case 2:
                            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff),
                                            menuSelection == 2 ? 22 : 13);
                            break;
                        case 3:
                            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff),
                                            menuSelection == 3 ? 18 : 9);
                            break;
                    }
                }
                else
                {
                    switch (nIndex)
                    {
                        case 1:
                            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                            menuSelection == 1 ? 23 : 14);
                            break;
                        case 2:
                            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                            menuSelection == 2 ? 27 : 29);
                            break;
                        case 3:
                            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                            menuSelection == 3 ? 21 : 12);
                            Engine.setFont(51, 0);
                            Engine.drawString(String.valueOf(bonusPoints), 0, 1,
                                            120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) & 0xffff), 3);
                            break;
                        case 4:
                            Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                            160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
                                            menuSelection == 4 ? 28 : 30);
                            break;
                    }
                }
            }
            // A slot holding -1 was cleared by resetMenu. When not alerted, sprite 4 is drawn over
            // such a slot.
            if (!alerted && menuChoices[nIndex] == -1)
            {
                Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
                                160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff), 4);
            }
        }
    }

    public static void resetMenu()
    {
        // Index 0 is never cleared. Only slots 1 and up hold choices.
        for (int i = 1; i < menuChoices.length; i++)
        {
            menuChoices[i] = -1;
        }
        isDoorMenu = false;
        alerted = false;
        Engine.clearInput();
    }

    private static final void drawOverviewMap()
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        // Centres the board on the 240x320 screen. A board larger than the screen gives a negative
        // offset.
        int iLeft = 0 + ((240 - mapWidth * overviewCellSize) >> 1);
        int iTop = 0 + ((320 - mapHeight * overviewCellSize) >> 1);
        int iX = 0, iY = iTop, iPos, iObj;

        for (byte i = 0; i < mapWidth; i++)
        {
            for (byte j = 0; j < mapHeight; j++)
            {
                // iPos is split back into column and row, which always gives i and j again.
                iPos = j * mapWidth + i;
                iX = iLeft + overviewCellSize * (iPos % mapWidth);
                iY = iTop + overviewCellSize * (iPos / mapWidth);

                byte bBackType = getTileType(i, j);
                if (bBackType == 0 || bBackType == 8)
                {
                    if (isTileFree(i, j))
                    {
                        graphics.setColor(7514086);
                    }
                    else
                    {
                        graphics.setColor(1589884);
                    }
                }
                else
                {
                    graphics.setColor(1589884);
                }

                // A free cell takes the darker colour when the cell above is blocked and the cell
                // below is type 6, or type 1 without value 459. The j bounds keep both neighbour
                // lookups on the map.
                if (j < mapHeight - 1 && isTileFree(i, j) && getTileType(i, j) != 8
                                && (getTileType(i, (byte) (j + 1)) == 6 || (getTileType(i, (byte) (j + 1)) == 1 && getTileValue(i, (byte) (j + 1)) != 459))
                                && j > 0 && !isTileFree(i, (byte) (j - 1)))
                {
                    graphics.setColor(1589884);
                }

                graphics.fillRect(iX, iY, overviewCellSize, overviewCellSize);

                int iFrontType = getTileValue(i, j);
                switch (iFrontType)
                {
                    case 460:
                    case 464:
                    case 463:
                        Engine.drawSprite(iX + (overviewCellSize >> 1), iY + (overviewCellSize >> 1), 391);
                        break;
                }
            }
        }

        for (byte i = 0; i < 3; i++)
        {
            iPos = unitRow[i] * mapWidth + unitCol[i];
            iX = iLeft + overviewCellSize * (iPos % mapWidth);
            iY = iTop + overviewCellSize * (iPos / mapWidth);
            Engine.drawSprite(iX + (overviewCellSize >> 1), iY + (overviewCellSize >> 1), 393);
        }

        for (short i = 0; i < unitCount; i++)
        {
            if (unitHealth[i] <= 0 ||
                            (unitMode[i] != 0 && unitMode[i] != 1 && unitMode[i] != 2))
            {
                continue;
            }

            // A unit is drawn only when both its own cell and the cell above it are free.
            if (!isTileFree(unitTileX[i], unitTileY[i]) || !isTileFree(unitTileX[i], (byte) (unitTileY[i] - 1)))
            {
                continue;
            }

            iPos = unitTileY[i] * mapWidth + unitTileX[i];
            iX = iLeft + overviewCellSize * (iPos % mapWidth);
            iY = iTop + overviewCellSize * (iPos / mapWidth);
            Engine.drawSprite(iX + (overviewCellSize >> 1), iY + (overviewCellSize >> 1), 394);
        }

        for (short i = 0; i < buildingCount; i++)
        {
            iObj = activeIds[i] & 0xff;
            // Bit 2 of byte 4 marks a building as shown on the board. For type 12, bit 16 hides it
            // again.
            if ((buildingData[iObj][4] & 2) != 0 && isTileFree(buildingData[iObj][0], buildingData[iObj][1]))
            {
                iPos = buildingData[iObj][1] * mapWidth + buildingData[iObj][0];
                iX = iLeft + overviewCellSize * (iPos % mapWidth);
                iY = iTop + overviewCellSize * (iPos / mapWidth);
                if (buildingData[iObj][6] == 12)
                {
                    if ((buildingData[iObj][4] & 16) == 0)
                    {
                        Engine.drawSprite(iX + (overviewCellSize >> 1),
                                        iY + (overviewCellSize >> 1), 392);
                    }
                }
                else
                {
                    if (buildingData[iObj][6] == 21)
                    {
                        Engine.drawSprite(iX + (overviewCellSize >> 1), iY + (overviewCellSize >> 1), 390);
                    }
                    else if (buildingData[iObj][6] == 20)
                    {
                        Engine.drawSprite(iX + (overviewCellSize >> 1), iY + (overviewCellSize >> 1), 389);
                    }
                    else if (buildingData[iObj][6] == 18)
                    {
                        graphics.setColor(11141120);
                        graphics.fillRect(iX, iY, overviewCellSize, overviewCellSize);
                    }
                }
            }
        }

        // iLeft cancels out, so this is the board width plus 2. The frame starts one pixel up and
        // left of the board.
        int iW = iLeft + mapWidth * overviewCellSize - iLeft + 2;
        int iH = iTop + mapHeight * overviewCellSize - iTop + 3;
        drawFrame(iLeft - 1, iTop - 1, iW, iH, (byte) 0);
    }

    private static final void updateOverviewMap(int dt)
    {
        // The dt argument is not used. Exit happens only once confirmPressed has been set.
        if (confirmPressed)
        {
            Engine.clearInput();
            confirmPressed = false;
            gameState = PHASE_RUNNING;
            Engine.setSoftKey(1, Engine.getText(102), 2);
        }
    }

    private static void drawScreenAnimation()
    {
        graphics.setClip(0, 0, 240, 320);
        int iOffs = flipX ? 6 : 0;
        short sImg;
        if (flipY)
        {
            // With flipX, frames 0..6 read indices 6..0, so the same table plays backwards.
            sImg = skinTilesB[iOffs + (flipX ? -animFrame : animFrame)];
        }
        else
        {
            sImg = skinTilesA[iOffs + (flipX ? -animFrame : animFrame)];
        }

        // 16x21 tiles of 16 px cover 256x336, which fills the 240x320 clip.
        for (int i = 0; i < 16; i++)
        {
            for (int j = 0; j < 21; j++)
            {
                Engine.drawSprite(i * 16, j * 16, sImg);
            }
        }
    }

    private static void advanceAnimation(int iDt)
    {
        screenAnimTicks += iDt;
        // The frame advances once more than 50 ticks have built up. The overshoot is dropped, not
        // carried over.
        if (screenAnimTicks > 50)
        {
            screenAnimTicks = 0;
            // After frame 6 the animation stops and rewinds to frame 0.
            if (++animFrame == 7)
            {
                animActive = 0;
                animFrame = 0;
            }
        }
    }

    private static void startScreenAnimation(boolean bFlipX, boolean bFlipY)
    {
        flipX = bFlipX;
        animActive = 1;
        screenAnimTicks = 0;
        flipY = bFlipY;
    }

    public static void updateScore()
    {
        // The byte counts are weighted and summed. Event 4 and event 10 subtract points.
        short sScore = (short) (eventCounts[0] * 50 + eventCounts[1] * 1 + eventCounts[2] * 1 + eventCounts[3] * 5 +
                        eventCounts[12] * 5 + eventCounts[5] * 1 + eventCounts[4] * -10 + eventCounts[10] * -5);

        if (sScore > 59)
        {
            // Stars start at a score of 60. Scores 60 to 70 give 1 star and 71 gives 2. The cap of
            // 5 is reached at 111, since (111-61)/10+1 = 6 is cut to 5.
            GameConfig.starsGained = (byte) (sScore == 60 ? 1 : 1 + ((sScore - 61) / 10));
            if (GameConfig.starsGained > 5)
            {
                GameConfig.starsGained = 5;
            }

            byte bOldStars = levelStars[GameConfig.currentLevel];
            if (bOldStars < GameConfig.starsGained)
            {
                levelStars[GameConfig.currentLevel] = GameConfig.starsGained;
                // Only the gain over the earlier best goes into totalScore, so replaying a level
                // never counts the same stars twice.
                GameConfig.starsGained -= bOldStars;
            }
            else
            {
                GameConfig.starsGained = 0;
            }
        }
        else
        {
            GameConfig.starsGained = 0;
        }

        totalScore += GameConfig.starsGained;
        lastScore = totalScore;
        if (!paused)
        {
            // bestScores is indexed from currentLevel-1 while levelStars uses currentLevel, so
            // currentLevel must be at least 1 here. A paused round is not recorded.
            if (bestScores[GameConfig.currentLevel - 1] < sScore)
            {
                bestScores[GameConfig.currentLevel - 1] = sScore;
            }
        }

        GameConfig.levelScore = sScore;
        Engine.setState(7);
    }

    public static void drawFrame(int iX, int iY, int iWidth, int iHeight, byte bType)
    {
        // Without frame images, or when the first entry is negative, two plain rectangles are
        // drawn instead.
        if (iconTable == null || iconTable[bType][0] <= -1)
        {
            graphics.setColor(3882075);
            graphics.drawRect(iX - 1, iY - 1, iWidth + 1, iHeight + 1);
            graphics.setColor(7172250);
            graphics.drawRect(iX - 2, iY - 2, iWidth + 3, iHeight + 3);
        }
        else
        {
            int iStepX = 19;
            int iStepY = 15;
            int iOffX = bType == 0 ? 6 : 7;
            int iOffY = bType == 0 ? 11 : 19;

            // The clip is widened to take in the border sprites and is left that way on return.
            // drawTiles sets it back to the full screen.
            graphics.setClip(iX - iOffX, iY - iOffY, iWidth + (iOffX << 1), iHeight + (iOffY << 1));

            iWidth -= 1;
            iHeight -= 1;

            // The edges are tiled in 19 px steps across and 15 px steps down. The corners are
            // drawn last so they cover the ends of the edges.
            for (int n = 1; n < (iWidth / iStepX) + 1; n++)
            {
                Engine.drawSprite(iX + (iStepX * n), iY, iconTable[bType][0]); // Up
            }
            for (int n = 0; n < (iHeight / iStepY) + 2; n++)
            {
                Engine.drawSprite(iX, iY + (iStepY * n), iconTable[bType][1]); // Left
                Engine.drawSprite(iX + iWidth, iY + (iStepY * n), iconTable[bType][2]); // Right
            }
            for (int n = 1; n < (iWidth / iStepX) + 1; n++)
            {
                Engine.drawSprite(iX + (iStepX * n), iY + iHeight, iconTable[bType][3]); // Down
            }

            Engine.drawSprite(iX, iY, iconTable[bType][4]); // lt
            Engine.drawSprite(iX + iWidth, iY, iconTable[bType][5]); // rt
            Engine.drawSprite(iX, iY + iHeight, iconTable[bType][6]);
            Engine.drawSprite(iX + iWidth, iY + iHeight, iconTable[bType][7]);
        }
    }

    // Draws a time given in milliseconds as mm:ss:cc
    public static void drawTime(int iX, int iY, int iMillis)
    {
        int iMinutes = 0, iSecondsLeft = 0, iCentis = 0;
        // For example, 83456 gives 01:23:45. Minutes are not limited to two digits.
        iMinutes = iMillis / (1000 * 60);
        iMillis = iMillis - (iMinutes * (1000 * 60));
        iSecondsLeft = iMillis / 1000;
        iCentis = (iMillis - (iSecondsLeft * 1000)) / 10;

        String strTime = iMinutes < 10 ? new StringBuffer().append("0").append(iMinutes).append(":").toString() : new StringBuffer().append("").append(iMinutes).append(":").toString();
        strTime = iSecondsLeft < 10 ? new StringBuffer().append(strTime).append("0").append(iSecondsLeft).append(":").toString() : new StringBuffer().append(strTime).append(iSecondsLeft).append(":").toString();
        strTime = iCentis < 10 ? new StringBuffer().append(strTime).append("0").append(iCentis).toString() : new StringBuffer().append(strTime).append(iCentis).toString();
        Engine.drawString(strTime, 0, 8, iX + 6, iY, 3);
    }

    public static void drawStatus()
    {
        switch (gameState)
        {
            case PHASE_RUNNING:
                if (throwStage != 0)
                {
                    GameConfig.showMessage(Engine.getText(116), -1, 116);
                }
                else if (pendingOrder[2] == 1)
                {
                    GameConfig.showMessage(Engine.getText(117), -1, 117);
                }
                else
                {
                    // The option bits masked with 0xd pick between text 200 and text 199.
                    GameConfig.showMessage(Engine.formatText(118, new String[] { Engine.getText((Engine.getOption(1) & 0xd) == 8 ? 200 : 199) }), -1, 118);
                }
                break;
            case PHASE_MENU:
                if (isDoorMenu)
                {
                    GameConfig.showMessage(Engine.getText(119), -1, 119);
                }
                else if (alerted)
                {
                    GameConfig.showMessage(Engine.getText(120), -1, 120);
                }
                else
                {
                    GameConfig.showMessage(Engine.getText(121), -1, 121);
                }
                break;
            case PHASE_POWER_GAME:
                GameConfig.showMessage(Engine.getText(122), -1, 122);
                break;
            case PHASE_SLOTS:
                GameConfig.showMessage(Engine.getText(123), -1, 123);
                break;
            case PHASE_TREASURE_MAP:
                GameConfig.showMessage(Engine.getText(124), -1, 124);
                break;
            case PHASE_OVERVIEW_MAP:
                GameConfig.showMessage(Engine.getText(125), -1, 125);
                break;
        }
    }

    private static final void clearMessages()
    {
        for (byte i = 0; i < 3; i++)
        {
            msgIds[i] = -1;
            msgX[i] = -1;
            msgY[i] = -1;
            msgLife[i] = 0;
        }
        msgHead = 0;
    }

    public static void addMessage(int iMsgId, int iWorldX, int iWorldY)
    {
        // Ids 152 to 156 are always added. Any other id is dropped while a slot holds 155, 156 or
        // 158, or a live 157.
        if (iMsgId != 155 && iMsgId != 156 && iMsgId != 152 && iMsgId != 153 && iMsgId != 154)
        {
            for (byte i = 0; i < 3; i++)
            {
                if ((msgLife[i] > 0 && msgIds[i] == 157) || msgIds[i] == 158 ||
                                msgIds[i] == 155 || msgIds[i] == 156)
                {
                    return;
                }
            }
        }

        // msgHead is a ring index, so a fourth message replaces the oldest slot.
        msgIds[msgHead] = iMsgId;
        String str = Engine.getText(iMsgId);
        // Shifting the width left by 7 gives half the text width in 8.8 fixed point, so the text
        // is centred on iWorldX; twice that is the whole width, kept inside the map.
        int iHalfWidth = Engine.getTextWidth(52, str, 0, str.length()) << 7;
        msgX[msgHead] = iWorldX - iHalfWidth;
        if (msgX[msgHead] < 0)
        {
            msgX[msgHead] = 0;
        }
        else if (msgX[msgHead] + (iHalfWidth << 1) > (mapWidth * 20) << 8)
        {
            msgX[msgHead] -= (msgX[msgHead] + (iHalfWidth << 1)) - ((mapWidth * 20) << 8);
        }
        msgLife[msgHead] = 1500;

        // Move the new message down until it no longer overlaps another one
        for (byte i = 0; i < 3; i++)
        {
            // 2560 is 10 px in 8.8 fixed point. After each shift the scan starts over, so the new
            // message can move down several steps.
            if (msgY[i] > -1 && (msgY[i] + 2560) > iWorldY && (msgY[i] - 2560) < iWorldY)
            {
                iWorldY += 2560;
                i = -1;
            }
        }
        msgY[msgHead] = iWorldY;

        msgHead++;
        if (msgHead >= 3)
        {
            msgHead = 0;
        }
    }

    private static void updateMessages(int iDt)
    {
        for (byte i = 0; i < 3; i++)
        {
            if (msgLife[i] > 0)
            {
                msgLife[i] -= iDt;
                // The message rises by iDt*200/32 units each update. For example, iDt 32 gives
                // 200/256 of a pixel.
                msgY[i] -= ((iDt * 10) * 20) >> 5;

                if (msgLife[i] <= 0)
                {
                    msgLife[i] = 0;
                    msgX[i] = -1;
                    msgY[i] = -1;
                    msgIds[i] = -1;
                }
            }
        }
    }

    private static void drawMessages()
    {
        for (byte i = 0; i < 3; i++)
        {
            if (msgLife[i] > 0)
            {
                String strMsg = Engine.getText(msgIds[i]);
                Engine.setFont(52, 0);

                // The shift by 8 turns fixed point into whole map pixels before converting to
                // screen coordinates.
                int iX = toScreenCoord(msgX[i] >> 8, false);
                int iY = toScreenCoord(msgY[i] >> 8, true);
                Engine.drawString(strMsg, 0, strMsg.length(), iX, iY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }


    private static final short parseObjects(byte[] data, short offset) {
                scriptDepth = 0;
        if (data == null) {
            return offset;
        }

        short pos = (short) (offset + 1);
        // The count is an unsigned byte, so at most 255 objects. That keeps every index storable
        // in a byte and read back with & 255.
        objectCount = data[offset] & 0xff;

        // A zero count leaves buildingData null rather than an empty array.
        buildingData = null;

        if (objectCount <= 0) {
            return pos;
        }

        buildingData = new byte[objectCount][];
        for (int obj = 0; obj < objectCount; ++obj) {
            // fixed 5-byte header, then a count of variable-length sub-records
            int len = 5;

            // Bytes 0..4 are the header and byte 5 the sub-record count, so the first sub-record
            // begins at byte 6; indexObjects reads that byte as the object's type.
            byte subCount = data[pos + len++];
            for (int sub = 0; sub < subCount; ++sub) {
                // Each sub-record is one type byte plus the payload length that opLengths gives
                // for that type.
                len += getRecordSize(data, pos + len) + 1;
            }

            buildingData[obj] = new byte[len];
            for (int k = 0; k < len; ++k) {
                buildingData[obj][k] = data[pos + k];
            }

            // pos is a short, so returned offsets stay right only while the data ends within 32767
            // bytes.
            pos = (short) (pos + len);
        }

        // Counters are zeroed before indexObjects adds to them. flaggedCount may then start at one
        // there on level 3.
        flaggedCount = count12 = count20 = count21 = count12Flagged = count20Flagged = count21Flagged = 0;
        indexObjects();

        return pos;
    }

    private static final int getRecordSize(byte[] data, int index) {
        byte typeId = data[index];

        return opLengths[typeId];
    }

    private static final void indexObjects() {
        int timers = 0;
        int buildings = 0;
        int zones = 0;

        int i;
        byte type;
        // This first pass only counts, so the arrays below get exact sizes. Its type tests must
        // match the second pass, or the fill runs past an array end.
        for (i = 0; i < objectCount; ++i) {
            type = buildingData[i][6];

            if (type == 22) {
                ++timers;
            } else if (type == 23) {
                ++zones;
            } else {
                if ((type != 0 || buildingData[i][10] != 1) && type != 8
                        && type != 9 && type != 10 && type != 11
                        && type != 12 && type != 14 && type != 21
                        && type != 20 && type != 28 && type != 18) {
                    continue;
                }
                ++buildings;
            }
        }

        timerCount = timers;
        buildingCount = buildings;
        fireZoneCount = zones;

                timerIndices = activeIds = fireZoneIndices = null;
                activeCooldown = null;
        if (timers > 0) {
            timerIndices = new byte[timers];
        }

        if (buildings > 0) {
            activeIds = new byte[buildings];
            activeCooldown = new int[buildings];
        }

        if (zones > 0) {
            fireZoneIndices = new byte[zones];
        }

        int timerPos = 0;
        int buildPos = 0;
        int zonePos = 0;

        if (GameConfig.currentLevel == 3) {
            ++flaggedCount;
        }

        for (i = 0; i < objectCount; ++i) {
            type = buildingData[i][6];

            if (type == 12) {
                ++count12;
                if ((buildingData[i][4] & 4) != 0) {
                    ++count12Flagged;
                }
            } else if (type == 20) {
                ++count20;
                if ((buildingData[i][4] & 4) != 0) {
                    ++count20Flagged;
                }
            } else if (type == 21) {
                ++count21;
                if ((buildingData[i][4] & 4) != 0) {
                    ++count21Flagged;
                }
            } else if ((buildingData[i][4] & 4) != 0) {
                ++flaggedCount;
            }

            if (type == 22) {
                                timerIndices[timerPos++] = (byte) i;
            } else if (type == 23) {
                                fireZoneIndices[zonePos++] = (byte) i;
            } else if ((type == 0 && buildingData[i][10] == 1) || type == 8
                    || type == 9 || type == 10 || type == 11
                    || type == 12 || type == 14 || type == 21
                    || type == 20 || type == 28 || type == 18) {
                                // A random start per object staggers the cooldown-driven blink and
                                // health-bar frames between objects.
                                activeCooldown[buildPos] = Battle.randomRange(0, 500);
                                                activeIds[buildPos++] = (byte) i;
            }
        }
    }

    private static final void updateFireZones(int dt) {
        accumTicks += dt;
        if (accumTicks > 300) {
            // Any excess over 300 is dropped, so this fires at most once per call.
            accumTicks = 0;

            for (int n = 0; n < fireZoneCount; ++n) {
                int idx = fireZoneIndices[n] & 255;
                if ((buildingData[idx][4] & 32) != 0) {
                    byte[] objData = buildingData[idx];
                    // Bytes 7..10 give an inclusive tile rectangle: x0, y0, x1, y1.
                    int x0 = objData[7] & 255;
                    int y0 = objData[8] & 255;
                    int x1 = objData[9] & 255;
                    int y1 = objData[10] & 255;

                    for (byte unit = 0; unit < 3; ++unit) {
                        if (!actorBurning[unit] && unitCol[unit] >= x0
                                && unitRow[unit] >= y0
                                && unitCol[unit] <= x1
                                && unitRow[unit] <= y1) {
                            actorBurning[unit] = true;
                        }
                    }

                    for (int ty = y0; ty < y1 + 1; ++ty) {
                        for (int tx = x0; tx < x1 + 1; ++tx) {
                            // tile centre in 8-bit fixed point
                            int px = tx * 20 + 10 << 8;
                            // For example, tile 3 gives 3*20+10 = 70 px, stored as 17920.
                            int py = ty * 20 + 10 << 8;
                            if (Battle.isOnScreen(Battle.toScreenCoord(px >> 8, false),
                                    Battle.toScreenCoord(py >> 8, true), 20) && Battle.isTileFree((byte) tx, (byte) ty)
                                    && !Battle.isBridgeTile((byte) tx, (byte) (ty + 1))) {
                                // 1280 is 5 px in 8-bit fixed point. The same jitter goes on both
                                // axes, so bursts shift along a diagonal.
                                int jitter = Battle.randomRange(-1280, 1280);
                                int bx = px + jitter;
                                int by = py + jitter;
                                Battle.spawnBurst(bx, by, (byte) 3, 1, 1, 180, -1);
                                Battle.spawnBurst(bx, by, (byte) 4, 20, 3, 180, Battle.randomRange(8, 11));
                            }
                        }
                    }
                }
            }
        }
    }

    private static final void tickCooldowns(int dt) {
        for (int i = 0; i < timerCount; ++i) {
            int objIdx = timerIndices[i] & 255;
            byte flags = buildingData[objIdx][4];
            if ((flags & 2) == 0) {
                continue;
            }

            byte[] objData = buildingData[objIdx];
            int base = 6;

            // 16-bit countdown stored big-endian in bytes 9..10, reload value in 7..8
            int timer = (objData[base + 3] & 255) << 8 | objData[base + 4] & 255;
            // A countdown of zero never runs and never reloads, so that object stays idle here.
            if (timer > 0) {
                int remaining = timer - dt;
                objData[base + 3] = (byte) (remaining >> 8 & 255);
                objData[base + 4] = (byte) (remaining & 255);

                if (remaining <= 0) {
                                        if ((flags & 1) == 0) {
                        // Clears flag bit 2. Without flag bit 1 the object fires once and goes
                        // inactive; with it, the object keeps repeating.
                        buildingData[objIdx][4] &= -3;
                    }

                    Battle.pushScript(objIdx);
                    // The reload overwrites the negative remainder, so overshoot is not carried
                    // over. For example, a countdown of 256 with dt 300 gives -44, fires, then
                    // restarts from bytes 7..8.
                    objData[base + 3] = objData[base + 1];
                    objData[base + 4] = objData[base + 2];
                }
            }
        }
    }

    private static final void drawObject(int slot) {
        int objIdx = activeIds[slot] & 255;
        byte flags = buildingData[objIdx][4];
        byte type = buildingData[objIdx][6];

        // Type 12 is drawn even when flag bit 2 is clear.
        if ((flags & 2) != 0 || type == 12) {
            byte[] objData = buildingData[objIdx];
            short spriteId = spriteIdTable[type];

            if (spriteId < 0) {
                return;
            }

            byte tileX = (byte) (objData[0] & 255);
            byte tileY = (byte) (objData[1] & 255);

            // Type 9 is drawn at the diagonal neighbour cell (+1, +1).
            if (type == 9) {
                ++tileX;
                ++tileY;
            }

            int px = Battle.toScreenCoord(tileX * 20 + 10, false);
            int py = Battle.toScreenCoord(tileY * 20 + 10, true);

            // Sprite 55 goes under types 0 and 12 only while bit 16 is clear.
            if ((flags & 16) == 0 && (type == 12 || type == 0)) {
                Engine.drawSprite(px, py, 55);
            }

                        if (type == 28) {
                byte endTileX = (byte) (objData[2] & 255);
                byte endTileY = (byte) (objData[3] & 255);
                int endX = Battle.toScreenCoord(endTileX * 20 + 10, false);
                int endY = Battle.toScreenCoord(endTileY * 20 + 10, true);

                graphics.setColor(11141120);

                // The line is horizontal when the x span exceeds the y span, otherwise vertical.
                if (endX - px > endY - py) {
                    graphics.drawLine(px - 10, py, endX - 10, py);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 10 - 2, py - 2, 4, 4);
                    graphics.fillRect(endX - 10 - 2, py - 2, 4, 4);
                } else {
                    graphics.drawLine(px, py - 20, px, endY - 10);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 2, py - 20 - 2, 4, 4);
                    graphics.fillRect(px - 2, endY - 10 - 2, 4, 4);
                }
            }

            else if (type != 12) {
                // Sprite 254 is drawn 32 px lower.
                if (spriteId == 254) {
                    Engine.drawSprite(px, py + 32, spriteId);
                } else {
                    Engine.drawSprite(px, py, spriteId);
                }
            }

            else {
                int frame;
                if ((flags & 16) == 0) {
                    if ((flags & 2) != 0) {
                        frame = objData[7] == 1 ? 274 : 277;
                    } else {
                        frame = objData[7] == 1 ? 275 : 278;
                    }
                } else if (activeCooldown[slot] >= 2000
                        && (activeCooldown[slot] / 100 % 3 != 1 || activeCooldown[slot] >= 3500)) {
                    // Returning here also skips the path markers drawn at the end.
                    return;
                } else {
                    frame = objData[7] == 1 ? 276 : 279;
                }

                Engine.drawSprite(px, py, frame);
            }

            Battle.redrawSceneryOver(tileX, (byte) (tileY + 1), px, false);
        }
    }

    private static final void drawHealthBar(int slot) {
        int objIdx = activeIds[slot] & 255;
        byte flags = buildingData[objIdx][4];
        byte type = buildingData[objIdx][6];

        if ((flags & 2) == 0) {
            return;
        }

        if (wallFlags[type]) {
            // Type 14 shows no bar while bit 16 is set.
            if (type == 14 && (flags & 16) != 0) {
                return;
            }

            byte[] objData = buildingData[objIdx];

            byte tileX = (byte) (objData[0] & 255);
            byte tileY = (byte) (objData[1] & 255);

            if (type == 9) {
                ++tileX;
                ++tileY;
            }

            // Six frames at 100 units each, for example cooldown 1234 gives 12 % 6 = 0.
            int frame = activeCooldown[slot] / 100 % 6;
            Engine.drawAnimation(Battle.toScreenCoord(tileX * 20 + 10, false),
                    Battle.toScreenCoord(tileY * 20 + 10, true), 806, frame);
        }
    }

    private static void updateScroll(int dt) {
        switch (actionPhase) {
        case 1:
        case 4:
            int dirX = -1;
            int dirY = -1;

            // The step is dt*10 in 8-bit fixed point. For example, dt 50 gives 500, just
            // under 2 px.
            int step = dt * 40 >> 2;

            if (scrollX >> 8 < cursorX) {
                dirX = 6;
            } else if (scrollX >> 8 > cursorX) {
                dirX = 2;
            }

            if (scrollY >> 8 < cursorY) {
                dirY = 0;
            }
            if (scrollY >> 8 > cursorY) {
                dirY = 4;
            }

            if (dirX > -1) {
                // dirDx[6] is +1 and dirDx[2] is -1; below, dirDy[0] is +1 and dirDy[4] is -1.
                scrollX += dirDx[dirX] * step;

                // clamp so the scroll does not overshoot the cursor
                if (dirX == 6 && scrollX >> 8 > cursorX) {
                    scrollX = cursorX << 8;
                } else if (dirX == 2 && scrollX >> 8 < cursorX) {
                    scrollX = cursorX << 8;
                }
            }

            if (dirY > -1) {
                scrollY += dirDy[dirY] * step;

                if (dirY == 4 && scrollY >> 8 < cursorY) {
                    scrollY = cursorY << 8;
                } else if (dirY == 0 && scrollY >> 8 > cursorY) {
                    scrollY = cursorY << 8;
                }
            }

            // The changed region is redrawn only when the camera reports movement.
            if (Battle.updateCamera()) {
                Battle.drawChangedRegion(cameraPos[2], cameraPos[3],
                        cameraPos[0], cameraPos[1]);
            }

            // On arrival, phase 1 moves on to phase 2. Phase 4 ends the action and sets gameState
            // to PHASE_RUNNING.
            if (scrollX >> 8 == cursorX && scrollY >> 8 == cursorY) {
                if (actionPhase == 1) {
                    actionPhase = 2;
                } else {
                    actionPhase = 0;
                    gameState = PHASE_RUNNING;
                }
            }
            break;

        case 2:
            // Phase 2 runs the action on every call while it stays in that phase.
            GameConfig.showActionMessage(Engine.getText(actionType), actionTarget,
                    actionType);
            break;

        default:
            break;
        }
    }

    private static final void startPowerGame(int winScript, int failScript) {
        powerCursor = 0;
        powerLevel = 256;
        pointTimer = 0;
        totalTicks = 0;
        gameOver = false;
        powerFailScript = failScript;
        powerWinScript = winScript;
        powerCursorRising = true;
        playfieldX = 14;
        viewTop = 28;
        // These give playfieldWidth 226 and baseHeight 131.
        playfieldWidth = playfieldX + 240 - 28;
        baseHeight = viewTop + 0 + 103;

        for (int i = 0; i < 20; ++i) {
            // An x of -1 marks a free slot; drawPowerGame draws only markers with x above zero.
            markers[i][0] = -1;
        }

        pointHead = 0;
        for (int i = 0; i < 64; ++i) {
            // -256 becomes -1 after >> 8, which ends the trail walk at never-written slots.
            trailY[i] = -256;
        }

        gameState = PHASE_POWER_GAME;
        Engine.setState(9);
        hitTarget = -1;
        hitTimer = 0;

        if (pendingActions[2]) {
            pendingActions[2] = false;
            Battle.drawStatus();
        }
    }

    private static final void drawPowerGame() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        int sx = playfieldX;
        int lineY = viewTop + 51;
        Engine.drawSprite(sx, lineY, 768);

        for (; sx < playfieldWidth; sx += 12) {
            Engine.drawSprite(sx, lineY, 767);
        }

        Engine.drawSprite(120, lineY, 769);
        Engine.drawSprite(playfieldWidth - 11, lineY, 770);

        // trail of recorded points, newest first, from a 64-entry ring buffer
        graphics.setColor(16711680);
        // The walk goes backwards from the newest entry and wraps from 0 to 63.
        int idx = pointHead - 1;
        int prevX = playfieldX;
        // The trail starts at the left edge, raised by powerCursor/1024 of baseHeight.
        int prevY = baseHeight - (baseHeight * powerCursor >> 10);

        for (int n = 0; n < 64; ++n) {
            if (idx < 0) {
                idx = 63;
            }

            // trailX is in 1/4096 of the width, for example 2048 gives 113 + 14 = 127.
            int px = (trailX[idx] * playfieldWidth >> 12) + playfieldX;
            int py = trailY[idx] >> 8;

            // Stops at the first unfilled slot (y below zero).
            if (prevX > playfieldX + playfieldWidth || py < 0) {
                break;
            }

            graphics.drawLine(prevX, prevY, px, py);
            prevX = px;
            prevY = py;
            --idx;
        }

        for (int m = 0; m < 20; ++m) {
            if (markers[m][0] > 0) {
                // Markers hold x in 1/4096 of the width, y in 8-bit fixed point and a kind; kind 0
                // uses the plain or hit sprite.
                int mx = (markers[m][0] * playfieldWidth >> 12)
                        + playfieldX;
                int my = markers[m][1] >> 8;

                if (markers[m][2] == 0) {
                    if (m == hitTarget) {
                        // The hit animation advances one frame per 100 units of hitTimer.
                        Engine.drawAnimation(mx, my, 825, hitTimer / 100);
                    } else {
                        Engine.drawSprite(mx, my, 267);
                    }
                } else {
                    Engine.drawSprite(mx, my, 268);
                }
            }
        }

        int y = 0;
        int gx = 0;
        int gapX = -1;
        int gapEndX = -1;
        int gapY = -1;
        int cellW = 14;
        int cellH = 14;

        // frame rows: a row with more than two cells repeats its middle cell to fill the width,
        // a two-cell row draws the left and right borders down to the bottom of the view
        for (int r = 0; r < layoutGrid.length; ++r) {
            gx = 0;
            int[] cells = layoutGrid[r];
            int centerIdx = cells.length > 2 ? (cells.length - 1 >> 1) : -1;
            // Width is 240/14 = 17 cells, minus the non-repeating ones: 15 for three cells, 9 for
            // nine, 16 for two.
            int span = 240 / cellW - (cells.length - 1);

            for (int c = 0; c < cells.length; ++c) {
                if (cells[c] > -1) {
                    if (c == centerIdx || centerIdx <= -1) {
                        if (centerIdx == -1) {
                            // A two-cell row draws its left cell at x 0 and its right cell 16
                            // cells over, down to viewTop+103.
                            int bottom = viewTop + 103;

                            for (int py = y; py <= bottom; py += cellH) {
                                Engine.drawSprite(gx, py, cells[0]);
                                Engine.drawSprite(gx + cellW * span, py, cells[1]);
                            }

                            y = bottom;
                        } else {
                            for (int k = 0; k < span; ++k) {
                                Engine.drawSprite(gx, y, cells[centerIdx]);
                                gx += cellW;
                            }
                        }

                    } else {
                        Engine.drawSprite(gx, y, cells[c]);
                        gx += cellW;

                        if (cells[c] == 704) {
                            // Sprites 704 and 705 fix the ammo gauge. With the last row this gives
                            // gapX 53, gapY 156 and gapEndX 168.
                            gapX = gx - 3;
                            gapY = y - (cellH >> 2);
                        } else if (cells[c] == 705) {
                            gapEndX = gx - (cellW << 1);
                        }
                    }
                }
            }

            y += cellH;
        }

        graphics.setColor(0);
        // Blanks everything right of the last drawn column.
        graphics.fillRect(gx, 0, 240 - gx, 320);

        if (ammo > 32) {
            // ammo 2048 fills gapEndX. Values up to 32 draw no gauge at all.
            int barLen = gapEndX * ammo >> 11;
            Engine.drawSprite(gapX, gapY, 687);

            for (int bx = gapX + 11; bx < gapX + barLen + 1; bx += 11) {
                Engine.drawSprite(bx, gapY, 686);
                graphics.fillRect(bx, gapY, 1, 10);
            }
        }
    }
}
