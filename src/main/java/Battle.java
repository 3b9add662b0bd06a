import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle
{ 
    public static int gameState;
    public static boolean clearScreen;

    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileGrid2 = null;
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

    private static int tickCounter;

    private static int cycleCounter = 0;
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
    
    private static short[] tileCost;
    private static byte[] terrainType;
    public static byte autoMode;
    
    public static int currentIndex;
    public static boolean paused;
    private static int elapsedTicks;   
    private static int cursorTicks;  
    private static int clipX;
    private static int animTicks;
    private static int fadeTimer;
 
    private static int boardLeft;
    private static int cellWidth;
    private static int cellHeight;
      
    public static boolean initialized = false;
    public static Image spriteSheet;
    public static Graphics backGraphics;
    private static boolean wrapping;

    private static int auxTimer;
    private static int comboCount = 0;
   
    private static final short[] bonusTable = {
        529, 4, 2, 543, 4, 2
    };
    private static byte bonusProgress = 0;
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
    public static boolean[] isHeavy = new boolean[3];
    private static byte[] facing = new byte[3];
    public static byte[] unitFacing2 = new byte[3];
    
    private static byte[] enemyState = new byte[3];
    private static byte[] modeState = new byte[3];
    private static byte[] pendingOrder = new byte[3];
    public static boolean[] enemyDead = new boolean[3]; 
    public static byte[] enemyTimer = new byte[3];
    public static byte[] armor = new byte[3];
    private static byte[] itemStep = new byte[3];
    
    private static byte[] pendingCol = new byte[3]; 
    private static byte[] pendingRow = new byte[3];
    public static boolean[] frightened = new boolean[3]; 
    public static byte[] itemDir = new byte[3];
    
    public static int[] itemTimer = new int[3];
    private static int[] unitHp = new int[3];
    public static short[] enemyTrackIndex = new short[3];
    
    private static short lastX2;
    private static short lastY2;
    
    private static final byte[] hitRollLow = {
        0, 3, 5, 7, 10
    };
    private static final byte[] hitRollHigh = {
        2, 5, 7, 9, 12
    };
   
    private static int animAngle;  
    
    private static int pendingBonus;        
    private static boolean confirmPressed;
    private static boolean dirty;

    private static byte comboStep = 0; 
   
    private static byte[] dropTimers; 
    
    private static byte[][] enemyPathX;
    private static byte[][] enemyPathY;
    private static byte[] enemyPathLength;
    
    public static boolean armorEnabled = false;
    public static int[] actorAlive = new int[3];
    public static byte[] unitBonus = new byte[3];
    public static byte[] ammo2 = new byte[3];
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
    private static int[] laneFlags = new int[4];
 
    private static byte modeLock;
   
    private static int animTimer;
    
    private static int lastCount = 0;        
    private static int frameIndex = 0;        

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
    private static short[][] spriteOffsets  = null;
    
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
    
    /**
     * Evaluated once when the class loads, so a later change of display mode does not reach it.
     */
    private static final boolean isWideScreen = Engine.getDisplayMode() != 1;
    private static final byte[][] unitStats = {
        {18, 10, 3, 50, 50}, {18, 12, 2, 40, 40}, {10, 15, 3, 60, 50}, {18,  8, 2, 50, 50},
        {20, 30, 4, 60, 60}, {15, 15, 2, 40, 50}, {0,  30, 2,  0, 50}
    };
    
    private static int[] unitType; 
    private static byte[] unitGroup; 
    
    private static int[] unitPixelX;
    private static int[] unitPixelY;
    private static int[] targetX;   
    private static int[] targetY;  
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
      
    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int camSin;
    private static int camCos;
   
    private static int speed;
    private static int shakeTime;
    private static byte cameraMode;
    private static int fuel;
    private static int accel;
    private static int panTick;
    private static int cameraAngle;
    private static int lastSelected;
    private static boolean[] cameraLocked;
    private static byte[] unitMode;
    private static byte[] unitState;
    
    private static short[] unitTargetIndex;       
    private static int[] idleTicks;
    private static int[] unitHealth;
    private static boolean[] unitActive;
    private static boolean[] attacking;
    private static boolean[] moving;
    private static int[] cooldown;
    private static int[] cooldown2;
    private static byte[] nearestDist;
    
    private static byte[] pathIndex;
    private static byte[] pathLenA;                
    private static byte[][] pathX;
    private static byte[][] pathY;    
    private static byte[] assignedSlot;
    private static int unitCount;

    public static final byte[] walkable = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0
    };
    
    public static final byte[] blocking = {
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
    
    private static int alertTimer;
    private static int bossStep;
    
    private static int lastX;
    private static int lastY;
    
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
    
    private static byte[] indicesType22;   
     
    private static byte[] activeIds;            
    private static byte[] buildingIndices;
    private static int[] activeCooldown;    
    
    private static int countType22;
    private static int buildingCount;
    private static int buildingCount2;
    
    private static int accumTicks;
    public static boolean rendered;
    private static byte currentUnit;
    public static byte[][] buildingData;
    public static int objectCount;
    
    public static int parseDepth;
    public static byte[] soundQueue = new byte[16];       
    public static byte[] scriptCounter = new byte[16];        
    public static short[] scriptReturn = new short[16];
    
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
    
    private static byte bonusState;
   
    private static int cameraAngle2;
    private static int cameraZoom;
    private static boolean scrolling;        
   
    private static int[] pathStackX = new int[64];
    private static int[] pathStackY = new int[64];
    private static int pointHead;
    private static int pointTimer;      
    
    private static int totalTicks; 
    private static int lastFireTicks;  
    
    private static boolean gameOver;    
    private static int pendingSoundA;
   
    public static int levelIndex;
    public static byte alertedActor;

    private static final int[] rowHeights = {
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
    
    public static boolean hintShown;
    
    private static int winSound = -1;
    public static int lastUnit = -1;
    
    private static int levelTicks;
    public static int rowsTotal = 3;
    public static int columnsTotal = 11;
    public static int[][] delayGrid;
    public static int activeRow;
    private static int rowTimeLeft; 
    private static int rowTimeFull;
    private static int[] rowOffsets;
    private static int rowSpeed;   
  
    private static final int[] paletteColors = {
        3158346, 6316410, 3882072, 3158346
    };

    private static final short[] hudTilesA = {
        240, 241, 242, 243, 244, 245, 246, 247, 248, 249
    };

    private static final short[] hudTilesB = {
        230, 231, 232, 233, 234, 235, 236, 237, 238, 239
    };  
    private static final int[] stripeHeights = {
        2, 8,40, 8
    };
    
    private static short[] tileGrid = null;
    public static boolean preserveRender;

    private static int remainingTime;             
    public static int levelNumber = -1;
  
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
    private static int pickedCount;        
    
    public static boolean isPlayerTurn;

    private static int turnTimer;
    private static int turnStep;
    private static int turnDelay;
   
    public static int animStage = 0;
    
    private static int heading;
    private static int elapsed;      

    private static int accel2;
    private static int penalty;   
    private static int penaltyTimer;
    private static boolean penaltyPending;

    private static int bonusTimer = 0;
    private static int bonusX;
    private static int bonusY;
    private static int bonusValue;
    private static int bonusStep;
    public static int turnScore;
    public static boolean alive = false;
  
    private static byte[] menuChoices = {0, -1, -1, -1, -1};
    private static byte menuDepth;
    public static int lastSelected2;
    public static int targetUnit; 
    private static boolean isUnitMenu = false;
    private static boolean alerted = false;

    private static final short[][] menuRects = {
        {120, 160}, {120, 130}, {150, 160}, {90, 160}
    };
    private static final int[] facingMasks = {
        31, 30, 32, 33, 34
    };

    private static byte heroState;
    private static byte powerState;
    private static byte heroSlot;
    private static byte heroAnim;

    private static boolean[] moveGrid;
    private static int moveTimer;
   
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
    /**
     * Both arrays are sized from GameConfig.levelCount when Battle loads. bestTimes needs
     * levelCount to be at least 1, or its allocation throws NegativeArraySizeException.
     */
    public static byte[] levelStars = new byte[GameConfig.levelCount]; 
    public static byte animFrame2;
    public static short[] bestTimes = new short[GameConfig.levelCount - 1];
    public static boolean hasBonus = false;
    
    private static final short[][] iconTable = {
        {455, 458, 454, 451, 456, 457, 452, 453}, {223, 226, 222, 219, 224, 225, 220, 221}
    };

    private static int[] msgIds = new int[3];
    private static int[] msgX = new int[3];
    private static int[] msgY = new int[3];
    private static int[] msgLife = new int[3];
    private static byte menuIndex;

    public static void startGame()
    {
        // Division binds before the shift, so this is ((15 << 20) / larger side) >> 16, which
        // works out to 240 / larger side rounded down: a 16-cell side gives 15 and a 30-cell side
        // gives 8. The map size must be set before this runs; if both sides are zero the division
        // throws ArithmeticException.
        tickCounter = (15 << 20) / (mapWidth > mapHeight ? mapWidth : mapHeight) >> 16;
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
        // Set last. handleKeyAction acts on direction keys only in state 1 with animStage 0, so
        // none are handled until everything above has run.
        gameState = 1;
    }

    public static void handleKeyAction(int pressedKey)
    {

        switch (pressedKey) {
            case 3:
                cycleCounter |= 1;
                break;
            case 4:
                cycleCounter |= 2;
                break;
            case 6:
                // Key 6 confirms only in state 6 and sets dirty everywhere else. Keys 7 and 15 are
                // the opposite: they confirm in every state except 6.
                if (gameState == 6) {
                    confirmPressed = true;
                } else {
                    dirty = true;
                }
                break;
            case 7:
            case 15:
                if (gameState != 6) {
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

        // Direction keys are only handled in state 1 while animStage is 0
        if (gameState != 1 || animStage != 0) {
            return;
        }

        int selectedDir = -1;

        // Directions follow the order of dirDeltaX/dirDeltaY: 0 is (0,1), 2 is (-1,0), 4 is (0,-1)
        // and 6 is (1,0). Odd values are diagonals; for example, 3 is (-1,-1). Keys 3 and 4 also
        // get here after setting their bits in cycleCounter, so one press of either does both when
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

                  if (alive && flaggedCount <= 0) {
                      alive = false;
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

}
