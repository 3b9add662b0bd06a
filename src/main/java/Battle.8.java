import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {

    public static int gameState;


    private static byte mapWidth;

    private static byte mapHeight;

    public static byte[][] tileGrid2 = (byte[][])null;

    private static int[] cameraPos = new int[4];
    public static final short[] spriteFramesA = {
        148, 148, 148, 148,
        149, 149, 149, 149
    };


    public static final short[] spriteFramesB = {
        111, 111, 111, 111,
        112, 112, 112, 112
    };

    private static int tickCounter;
    private static int cycleCounter = 0;

    private static byte lastDirection;

    private static byte bombCount;

    private static byte count12Flagged;
    private static byte count21Flagged;

    private static Graphics graphics;


    public static int currentIndex;


    public static Image spriteSheet;


    public static Graphics backGraphics;

    private static int comboCount = 0;

    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] isHeavy = new boolean[3];
    public static byte[] unitFacing2 = new byte[3];
    private static byte[] modeState = new byte[3];
    private static byte[] pendingOrder = new byte[3];
    public static byte[] armor = new byte[3];
    private static byte[] pendingCol = new byte[3];
    private static byte[] pendingRow = new byte[3];
    public static boolean[] frightened = new boolean[3];
    private static int[] unitHp = new int[3];

    public static short[] enemyTrackIndex = new short[3];

    private static byte[] dropTimers;

    private static byte[][] enemyPathX;
    private static byte[][] enemyPathY;
    private static byte[] enemyPathLength;


    public static boolean armorEnabled = false;

    public static int[] actorAlive = new int[3];

    public static byte[] ammo2 = new byte[3];


    private static final byte[][] unitStats = {
        {18, 10, 3, 50, 50},
        {18, 12, 2, 40, 40},
        {10, 15, 3, 60, 50},
        {18, 8, 2, 50, 50},
        {20, 30, 4, 60, 60},
        {15, 15, 2, 40, 50},
        {0, 30, 2, 0, 50}
    };

    private static int[] unitType;

    private static byte[] unitGroup;
    private static int[] unitPixelX;
    private static int[] unitPixelY;
    private static byte[] unitTileX;
    private static byte[] unitTileY;
    private static byte[] unitFacing;

    private static int cursorPixelX;
    private static int cursorPixelY;
    private static int camSin;
    private static int camCos;
    private static int speed;
    private static int shakeTime;
    private static byte phase;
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

    private static boolean[] attacking;

    private static int[] cooldown;

    private static int[] cooldown2;

    private static byte[] assignedSlot;

    private static byte[] nearestDist;

    private static byte[] pathIndex;

    private static byte[][] pathX;
    private static byte[][] pathY;

    private static byte[] pathLenA;

    private static int unitCount;


    private static byte[] queueType = new byte[32];
    private static int[] queueKey = new int[32];
    private static byte[] queueArg = new byte[32];
    private static byte[] queueOrder = new byte[32];

    private static int queueSize;

    public static short[] nodeCost;

    public static byte[] nodeEstimate;

    public static short[] nodeParent;

    public static short[] openHeap;

    public static byte[] nodeState;

    public static short lastNode;

    public static int expandedCount;
    public static int openCount;

    public static boolean pathFound;

    private static byte[] activeIds;

    private static int buildingCount;

    public static byte[][] buildingData;

    public static int animStage;

    private static int cursorX2;
    private static int cursorY2;

    public static byte animFrame2;


    private static void seekEnemy(final int nUnit) {
        boolean b = false;
        cooldown2[nUnit] = 1000;
        // Positions are 1/256-pixel fixed point and tiles are 20 pixels, so dividing by 20 and
        // shifting by 8 gives the tile.
        final byte nCol = (byte)(cursorX2 / 20 >> 8);
        final byte nRow = (byte)(cursorY2 / 20 >> 8);
        if (getAdjacentTile(unitTileX[nUnit], unitTileY[nUnit], nCol, nRow, unitFacing[nUnit], (byte)0, true) != -1) {
            byte x = nCol;
            byte y = nRow;
            // Pass 0 never accepts the tile at cursorX2/cursorY2 itself. Each later pass picks a
            // random tile on the unit's side away from that tile, giving up to 5 random tries.
            for (byte n = 0; n < 6; ++n) {
                if (n != 0 && isTileFree(x, y, false) && isTileFree(x, y) && x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
                    b = true;
                    break;
                }
                else {
                    if (unitTileX[nUnit] - nCol > 0) {
                        x = (byte)(unitTileX[nUnit] + randomRange(1, 4));
                    }
                    else {
                        x = (byte)(unitTileX[nUnit] - randomRange(1, 4));
                    }
                    if (unitTileY[nUnit] - nRow > 0) {
                        y = (byte)(unitTileY[nUnit] + randomRange(1, 4));
                    }
                    else {
                        y = (byte)(unitTileY[nUnit] - randomRange(1, 4));
                    }
                }
            }
            // unitState becomes 2 only when a free tile was found, a path exists and the route was
            // stored; cooldown2 is reset either way.
            if (b && findPath(unitTileX[nUnit], unitTileY[nUnit], x, y) && planRoute(nUnit, 1, x, y)) {
                unitState[nUnit] = 2;
            }
        }
    }

    private static void issueOrder(int nUnit, final byte nUnit2, final boolean followGroup, final boolean b) {
        // Only the first call of a chain spreads the order: group members get it with b false, so
        // the recursion goes one level deep and skips members that are dead, busy or in state 4.
        if (b && unitMode[nUnit] != 1) {
            if (unitGroup[nUnit] == -1) {
                alertGroup(nUnit, (byte)0);
            }
            else {
                for (int i = 0; i < unitCount; ++i) {
                    if (unitGroup[i] == unitGroup[nUnit] && i != nUnit && unitHealth[i] > 0 && unitMode[i] == 0 && unitState[i] != 4) {
                        issueOrder(i, nUnit2, followGroup, false);
                    }
                }
            }
        }
        if (pendingOrder[2] == 1) {
            pendingOrder[2] = 0;
            chooseRoute((byte)2);
        }
        else if (pendingOrder[nUnit2] == 2) {
            pendingOrder[nUnit2] = 0;
        }
        // The target's current tile is recorded on every call, but the mode switch, cooldown and
        // attack flag apply only on the unit's first entry into mode 1.
        pendingCol[nUnit2] = unitCol[nUnit2];
        pendingRow[nUnit2] = unitRow[nUnit2];
        unitFacing[nUnit] = getDirection(unitTileX[nUnit], unitTileY[nUnit], unitCol[nUnit2], unitRow[nUnit2]);
        if (unitMode[nUnit] != 1) {
            cooldown2[nUnit] = 1000;
            // 99 is the value this class checks as "none" for both pathCost and nearestDist.
            if (pathCost(unitTileX[nUnit], unitTileY[nUnit], unitCol[nUnit2], unitRow[nUnit2], (byte)4, false) != 99) {
                attacking[nUnit] = true;
            }
            unitMode[nUnit] = 1;
            unitState[nUnit] = 1;
            if (isTileFree(unitTileX[nUnit], unitTileY[nUnit]) && unitType[nUnit] != 6 && randomRange(0, 2) == 0) {
                // 2560 is 10 pixels in 1/256-pixel units, so the message appears 10 pixels above
                // the unit.
                addMessage(147 + randomRange(0, 4), unitPixelX[nUnit], unitPixelY[nUnit] - 2560);
            }
        }
    }

    private static void updateUnits2(final int n) {
        for (short n2 = 0; n2 < unitCount; ++n2) {
            // updateState runs once per pass, when the loop reaches lastSelected, before that
            // unit's own health and mode checks.
            if (lastSelected == n2 && phase != 0) {
                updateState(n);
            }
            if (unitHealth[n2] >= 0 && unitType[n2] != 6 && unitMode[n2] != 3 && unitMode[n2] != 2 && unitState[n2] != 4 && isTileFree(unitTileX[n2], unitTileY[n2])) {
                if (GameConfig.gameMode == 3 && unitType[n2] == 4 && unitMode[n2] == 1) {
                    unitMode[n2] = 2;
                    unitState[n2] = 0;
                    releaseUnit(n2);
                    if (enemyTrackIndex[0] == n2) {
                        enemyTrackIndex[0] = -1;
                        frightened[0] = false;
                    }
                }
                if (cooldown2[n2] > 0) {
                    cooldown2[n2] -= n;
                }
                if (unitMode[n2] == 0 && nearestDist[n2] == 99) {
                    attacking[n2] = false;
                }
                else if (nearestDist[n2] != 99 && assignedSlot[n2] != -1 && unitTargetIndex[n2] == -1) {
                    if (phase == 0 && unitType[n2] == 5 && !cameraLocked[n2] && pathCost(unitTileX[n2], unitTileY[n2], unitCol[0], unitRow[0], (byte)4, false) != 99) {
                        lastSelected = n2;
                        cursorPixelX = unitPixelX[n2];
                        cursorPixelY = unitPixelY[n2];
                        // Tiles are 20 pixels wide, so speed is the distance in pixels times 7.
                        speed = nearestDist[n2] * 20 * 7;
                        shakeTime = 0;
                        phase = 1;
                        fuel = 5120;
                        accel = 0;
                        panTick = 0;
                        cameraAngle = getDirection(unitTileX[n2], unitTileY[n2], unitCol[0], unitRow[0] - 1, false);
                        // sinTable indexed at angle + 90 yields the cosine component, so camSin
                        // carries the cosine and camCos the sine, each shifted to 8-bit fixed
                        // point.
                        camSin = GameConfig.sinTable[(cameraAngle + 90) % 360] >> 3 << 8;
                        camCos = GameConfig.sinTable[cameraAngle] >> 3 << 8;
                        // cameraLocked keeps this camera pan to at most once per unit.
                        cameraLocked[n2] = true;
                    }
                    if (attacking[n2]) {
                        final int[] array = cooldown;
                        final int n3 = n2;
                        array[n3] -= n;
                        if (cooldown[n2] < 0) {
                            cooldown[n2] = 0;
                        }
                    }
                    final byte b = assignedSlot[n2];
                    if (cooldown[n2] == 0) {
                        // The reload time is stat column 3 times 10; for example type 0 waits 500
                        // time units between shots.
                        cooldown[n2] = unitStats[unitType[n2]][3] * 10;
                        // Hit chance in percent is twice stat column 4 minus 18 per tile of
                        // distance, raised by half per animFrame2 step and halved against heavy
                        // squads. Example: type 0 at distance 3 gives 100 - 54 = 46, or 23 against
                        // a heavy squad.
                        final int n4 = (int)(unitStats[unitType[n2]][4] << 1) - nearestDist[n2] * 18;
                        int n5 = n4 + (animFrame2 * n4 >> 1);
                        if (isHeavy[b]) {
                            n5 >>= 1;
                        }
                        if (randomRange(0, 100) <= n5) {
                            // Damage is a roll between 1 and stat column 2, less up to the
                            // armorEnabled roll, then halved by shifting when the squad has armor.
                            final byte b2 = (byte)((byte)randomRange(1, unitStats[unitType[n2]][2]) - (armorEnabled ? randomRange(0, 2) : 0));
                            final byte b3 = (byte)(b2 - ((armor[b] != 0) ? (b2 >> 1) : 0));
                            if (b3 <= 0) {
                                // A hit that rounds to no damage skips the rest of this unit's
                                // turn, including the pendingCol/pendingRow and facing updates
                                // below.
                                continue;
                            }
                            damageSquad(b, (int)b3);
                            if (actorAlive[b] < 1) {
                                releaseUnit(n2);
                            }
                            // A squad that is not already tracking an attacker turns toward this
                            // unit and records it. Squad 0 is not steered here.
                            if (enemyTrackIndex[b] == -1) {
                                unitFacing2[b] = getDirection(unitCol[b], unitRow[b], unitTileX[n2], unitTileY[n2]);
                                if (modeState[b] != 1) {
                                    modeState[b] = 1;
                                    frightened[b] = true;
                                    enemyTrackIndex[b] = n2;
                                    if (b != 0) {
                                        steerActor(b);
                                    }
                                }
                            }
                        }
                        else {
                            wanderAt(unitCol[b], unitRow[b]);
                        }
                    }
                    pendingCol[b] = unitCol[b];
                    pendingRow[b] = unitRow[b];
                    unitFacing[n2] = getDirection(unitTileX[n2], unitTileY[n2], unitCol[b], unitRow[b]);
                }
                else if (nearestDist[n2] != 99 && assignedSlot[n2] != -1 && unitTargetIndex[n2] > -1) {
                    attacking[n2] = true;
                    unitFacing[n2] = getDirection(unitTileX[n2], unitTileY[n2], (byte)(buildingData[unitTargetIndex[n2]][0] & 0xFF), (byte)(buildingData[unitTargetIndex[n2]][1] & 0xFF));
                    final int[] array2 = cooldown;
                    final int n6 = n2;
                    array2[n6] -= n;
                    // Against buildings the timer wraps back to the reload value instead of
                    // clamping at 0 as in the squad branch.
                    if (cooldown[n2] < 0) {
                        cooldown[n2] = unitStats[unitType[n2]][3] * 10;
                    }
                    final int[] array3 = idleTicks;
                    final int n7 = n2;
                    array3[n7] += n;
                    // After 3000 accumulated time units the building tile is acted on and bit
                    // value 2 of its flag byte is cleared.
                    if (idleTicks[n2] > 3000) {
                        interactTile(buildingData[unitTargetIndex[n2]][0] & 0xFF, buildingData[unitTargetIndex[n2]][1] & 0xFF);
                        buildingData[unitTargetIndex[n2]][4] &= 0xFFFFFFFD;
                        updateCounters((byte)11);
                        for (byte b4 = 0; b4 < unitCount; ++b4) {
                            if (unitTargetIndex[b4] == unitTargetIndex[n2]) {
                                unitTargetIndex[n2] = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void swapQueue(final int n, final int n2) {
        final byte b = queueOrder[n];
        queueOrder[n] = queueOrder[n2];
        queueOrder[n2] = b;
    }

    // Sorts queueOrder[n..n2) by queueKey so that entries are drawn from top to bottom
    private static void sortQueue(final int n, final int n2) {
        // Quicksort on the permutation only: the first entry is the pivot, keys at or below it
        // stay left, larger ones are swapped into [n5, n2), and the pivot lands at n4, which both
        // halves exclude.
        if (n2 > n + 1) {
            final int n3 = queueKey[queueOrder[n]];
            int n4 = n + 1;
            int n5 = n2;
            while (n4 < n5) {
                if (queueKey[queueOrder[n4]] <= n3) {
                    ++n4;
                }
                else {
                    --n5;
                    swapQueue(n4, n5);
                }
            }
            --n4;
            swapQueue(n4, n);
            sortQueue(n, n4);
            sortQueue(n5, n2);
        }
    }

    private static void enqueueAction(final byte queueType, int n, int n2, final byte queueArg) {
        if (queueType == 2 && buildingData[activeIds[queueArg] & 0xFF][6] == 9) {
            // Objects of kind 9 sort as if one tile (20 px) lower and further right.
            n += 20;
            n2 += 20;
        }
        if (queueType == 2 && isBridgeTile((byte)(n / 20), (byte)(n2 / 20 + 1))) {
            return;
        }
        if (!isOnScreen(toScreenCoord(n, false), toScreenCoord(n2, true), 20)) {
            boolean b = true;
            // Off-screen objects of kind 28 are still drawn when the tile given by their bytes 2
            // and 3 is on screen.
            if (queueType == 2 && buildingData[activeIds[queueArg] & 0xFF][6] == 28 && isOnScreen(toScreenCoord((byte)(buildingData[activeIds[queueArg] & 0xFF][2] & 0xFF) * 20 + 10, false), toScreenCoord((byte)(buildingData[activeIds[queueArg] & 0xFF][3] & 0xFF) * 20 + 10, true), 20)) {
                b = false;
            }
            if (b) {
                return;
            }
        }
        if (!isTileFree((byte)(n / 20), (byte)(n2 / 20))) {
            return;
        }
        if (gameState != 7 && queueType == 1 && !isTileFree((byte)(n / 20), (byte)(n2 / 20 - 1))) {
            return;
        }
        final int queueSize = Battle.queueSize;
        // The queue holds 32 entries; anything beyond that is dropped without notice.
        if (queueSize == 32) {
            return;
        }
        Battle.queueType[queueSize] = queueType;
        // The sort key is the pixel y, so lower entries are drawn later and appear in front.
        Battle.queueKey[queueSize] = n2;
        Battle.queueArg[queueSize] = queueArg;
        Battle.queueOrder[queueSize] = (byte)queueSize;
        ++Battle.queueSize;
    }

    private static void processQueue() {
        final int[] array = new int[queueSize];
        byte b = 0;
        for (int i = 0; i < queueSize; ++i) {
            final byte b2 = queueOrder[i];
            final byte b3 = queueArg[b2];
            switch (queueType[b2]) {
                case 0: {
                    drawUnit(b3);
                    break;
                }
                case 1: {
                    drawUnitSprite(b3);
                    break;
                }
                case 2: {
                    drawObject(b3);
                    array[b++] = b3;
                    break;
                }
                case 3: {
                    if (phase != 0) {
                        drawCursor();
                        break;
                    }
                    break;
                }
                case 4: {
                    if (gameState != 3 && gameState != 4 && gameState != 5 && animStage != 0 && animStage != 5 && animStage != 4 && animStage != 1 && animStage != 2) {
                        drawState();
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
        for (int j = 0; j < b; ++j) {
            drawHealthBar(array[j]);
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
            final byte[] array = buildingData[activeIds[j] & 0xFF];
            // Buildings give tile coordinates, converted here to pixels at the tile's top-left
            // corner.
            enqueueAction((byte)2, (array[0] & 0xFF) * 20, (array[1] & 0xFF) * 20, (byte)j);
        }
        if (animStage != 0) {
            enqueueAction((byte)4, cursorX2 >> 8, cursorY2 >> 8, (byte)0);
        }
        if (phase != 0) {
            enqueueAction((byte)3, cursorPixelX >> 8, cursorPixelY >> 8, (byte)0);
        }
    }

    // A* search over the tile grid; openHeap is a 1-based binary heap ordered by estimate * 10 + cost
    public static boolean findPath(final byte b, final byte b2, final byte b3, final byte b4) {
        pathFound = false;
        final short n = (short)(b2 * mapWidth + b);
        byte b5 = b;
        byte b6 = b2;
        // nodeState 0 is unseen, 2 is in the open heap and 1 is closed; every tile is reset so
        // that nothing from the previous search survives.
        for (int i = 0; i < mapWidth * mapHeight; ++i) {
            nodeState[i] = 0;
        }
        Battle.nodeEstimate[n] = (byte)(Math.abs(b3 - b) + Math.abs(b4 - b2));
        Battle.nodeCost[n] = 0;
        // The start node is its own parent; the parent-chain walks in planRoute and countPathSteps
        // stop on this self-reference.
        Battle.nodeParent[n] = n;
        Battle.nodeState[n] = 2;
        Battle.openHeap[1] = n;
        int n3 = 0;
        Battle.openCount = 1;
        Battle.expandedCount = 0;
        Battle.lastNode = n;
        while (Battle.openCount != 0) {
            final int n4 = Battle.openHeap[1];
            final byte b7 = (byte)(n4 / mapWidth);
            final byte b8 = (byte)(n4 % mapWidth);
            Battle.nodeState[n4] = 1;
            ++Battle.expandedCount;
            --Battle.openCount;
            // The last heap entry moves to the root and sifts down to the child with the smaller
            // estimate*10+cost key, keeping the 1-based min-heap rule that a parent at k has
            // children at 2k and 2k+1.
            Battle.openHeap[1] = Battle.openHeap[Battle.openCount + 1];
            int k = 1;
            while (true) {
                final int n5 = k;
                if ((n5 << 1) + 1 <= Battle.openCount) {
                    if (Battle.nodeEstimate[Battle.openHeap[n5]] * 10 + Battle.nodeCost[Battle.openHeap[n5]] >= Battle.nodeEstimate[Battle.openHeap[n5 << 1]] * 10 + Battle.nodeCost[Battle.openHeap[n5 << 1]]) {
                        k = n5 << 1;
                    }
                    if (Battle.nodeEstimate[Battle.openHeap[k]] * 10 + Battle.nodeCost[Battle.openHeap[k]] >= Battle.nodeEstimate[Battle.openHeap[(n5 << 1) + 1]] * 10 + Battle.nodeCost[Battle.openHeap[(n5 << 1) + 1]]) {
                        k = (n5 << 1) + 1;
                    }
                }
                else if (n5 << 1 <= Battle.openCount && Battle.nodeEstimate[Battle.openHeap[n5]] * 10 + Battle.nodeCost[Battle.openHeap[n5]] >= Battle.nodeEstimate[Battle.openHeap[n5 << 1]] * 10 + Battle.nodeCost[Battle.openHeap[n5 << 1]]) {
                    k = n5 << 1;
                }
                if (n5 == k) {
                    break;
                }
                final short n6 = Battle.openHeap[n5];
                Battle.openHeap[n5] = Battle.openHeap[k];
                Battle.openHeap[k] = n6;
            }
            for (byte b9 = -1; b9 <= 1; ++b9) {
                for (byte b10 = -1; b10 <= 1; ++b10) {
                    if (b9 != 0 || b10 != 0) {
                        final byte b11 = (byte)(b8 + b10);
                        // The neighbour index is computed before the bounds test, but it is only
                        // used to index arrays after isBlocked has rejected out-of-map tiles.
                        final short n7 = (short)((byte)(b7 + b9) * mapWidth + b11);
                        if (!isBlocked(b11, (byte)(b7 + b9), true)) {
                            // Both offsets are non-zero here, so this is a diagonal step; it is
                            // refused when either orthogonal tile beside it is blocked, so paths
                            // never cut a corner.
                            if (b10 == b9 || b10 == -b9) {
                                if (isBlocked(b11, b7, true) || isBlocked(b8, (byte)(b7 + b9), true)) {
                                    continue;
                                }
                            }
                            if (Battle.nodeState[n7] != 1) {
                                // Straight steps cost 10 and diagonal steps cost 14. The estimate
                                // is in tiles and is scaled by 10 in the heap key. Example: a node
                                // 3 tiles from the goal reached by one diagonal has key 3*10 + 14
                                // = 44.
                                final short n8 = (short)((b11 == b8 || b7 + b9 == b7) ? 10 : 14);
                                final short n9 = (short)(n8 + Battle.nodeCost[n4]);
                                if (Battle.nodeState[n7] == 2) {
                                    if (n9 >= Battle.nodeCost[n7]) {
                                        continue;
                                    }
                                    Battle.nodeCost[n7] = n9;
                                    Battle.nodeParent[n7] = (short)n4;
                                    // A cheaper route to a node that is already open needs that
                                    // node's heap slot; the slot is found by a linear scan and
                                    // then sifted up, because lowering the cost can only move it
                                    // toward the root.
                                    for (short n10 = 1; n10 <= Battle.openCount; ++n10) {
                                        if (Battle.openHeap[n10] == n7) {
                                            for (short n11 = n10; n11 != 1 && Battle.nodeEstimate[Battle.openHeap[n11]] * 10 + Battle.nodeCost[Battle.openHeap[n11]] < Battle.nodeEstimate[Battle.openHeap[n11 >> 1]] * 10 + Battle.nodeCost[Battle.openHeap[n11 >> 1]]; n11 >>= 1) {
                                                final short n12 = Battle.openHeap[n11 >> 1];
                                                Battle.openHeap[n11 >> 1] = Battle.openHeap[n11];
                                                Battle.openHeap[n11] = n12;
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
                                    if (b11 == b3 && b7 + b9 == b4) {
                                        Battle.nodeParent[n7] = (short)n4;
                                        Battle.nodeState[n7] = 1;
                                        Battle.nodeCost[n7] = 0;
                                        Battle.nodeEstimate[n7] = 0;
                                        ++Battle.expandedCount;
                                        pathFound = true;
                                        Battle.lastNode = n7;
                                        return true;
                                    }
                                    final int openCount = Battle.openCount + 1;
                                    ++n3;
                                    short n10 = (short)openCount;
                                    Battle.openHeap[n10] = n7;
                                    Battle.nodeState[n7] = 2;
                                    Battle.nodeCost[n7] = n9;
                                    Battle.nodeEstimate[n7] = (byte)(Math.abs(b3 - b11) + Math.abs(b4 - (byte)(b7 + b9)));
                                    Battle.nodeParent[n7] = (short)n4;
                                    while (n10 != 1) {
                                        if (Battle.nodeEstimate[Battle.openHeap[n10]] * 10 + Battle.nodeCost[Battle.openHeap[n10]] > Battle.nodeEstimate[Battle.openHeap[n10 >> 1]] * 10 + Battle.nodeCost[Battle.openHeap[n10 >> 1]]) {
                                            break;
                                        }
                                        final short n12 = Battle.openHeap[n10 >> 1];
                                        Battle.openHeap[n10 >> 1] = Battle.openHeap[n10];
                                        Battle.openHeap[n10] = n12;
                                        n10 >>= 1;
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

    private static boolean planRoute(final int n, final int n2, final byte b, final byte b2) {
        final int countPathSteps = countPathSteps();
        if (countPathSteps <= 0) {
            return false;
        }
        // Capacity is the path array length minus one. When the chain is longer, n3 nodes nearest
        // the goal are skipped, since the walk starts at lastNode. Example: 12 nodes and a
        // length-9 array give capacity 8, so 4 goal-side nodes are dropped.
        int n3 = countPathSteps - ((n2 == 1) ? (pathX[n].length - 1) : (enemyPathX[n].length - 1));
        int n4;
        if (n3 > 0) {
            n4 = ((n2 == 1) ? (pathX[n].length - 1) : (enemyPathX[n].length - 1));
        }
        else {
            n4 = countPathSteps;
        }
        // n2 == 1 selects the pathX/pathY set with pathIndex as its cursor; any other value
        // selects the enemyPath set and resets dropTimers instead.
        if (n2 == 1) {
            pathLenA[n] = (byte)n4;
            pathIndex[n] = 0;
        }
        else {
            enemyPathLength[n] = (byte)n4;
            dropTimers[n] = 0;
        }
        short n5 = Battle.lastNode;
        // Writing runs from the highest index down, so index 0 always holds the start tile (the
        // unit's own tile) and the route reads forward from there.
        --n4;
        while (true) {
            if (n3 > 0) {
                --n3;
            }
            else {
                if (n2 == 1) {
                    pathX[n][n4] = (byte)(n5 % mapWidth);
                    pathY[n][n4] = (byte)(n5 / mapWidth);
                }
                else {
                    enemyPathX[n][n4] = (byte)(n5 % mapWidth);
                    enemyPathY[n][n4] = (byte)(n5 / mapWidth);
                }
                --n4;
            }
            if (n5 == Battle.nodeParent[n5]) {
                break;
            }
            n5 = Battle.nodeParent[n5];
        }
        return true;
    }

    public static int countPathSteps() {
        short n = Battle.lastNode;
        // lastNode at or below 0 yields a single step without walking any parents.
        if (n <= 0) {
            return 1;
        }
        // Nodes are counted at both ends, so start, one middle tile and the goal count as 3.
        int n2 = 0;
        while (true) {
            ++n2;
            if (n == Battle.nodeParent[n]) {
                break;
            }
            n = Battle.nodeParent[n];
        }
        return n2;
    }

    private static boolean isBlocked(final int n, final int n2, final boolean b) {
        // Tiles outside the map count as blocked; the bounds tests come first so isTileFree only
        // ever receives in-map coordinates.
        return n < 0 || n2 < 0 || n >= mapWidth || n2 >= mapHeight || !isTileFree(n, n2, false);
    }

}
