import javax.microedition.lcdui.Graphics;

public class Battle {
    private static byte mapWidth, mapHeight;
    public static byte[][] tileGrid2 = (byte[][])null;
    private static short[][] tileFlags = (short[][])null;
    private static int[] cameraPos = new int[4];
    public static byte[] dirDeltaX = new byte[]{0, -1, -1, -1, 0, 1, 1, 1};
    public static final short[] spriteFramesA = new short[]{148, 148, 148, 148, 149, 149, 149, 149};
    public static final short[] altSpriteIds = new short[]{74, 74, 74, 74, 75, 75, 75, 75};
    public static final short[] spriteFramesB = new short[]{111, 111, 111, 111, 112, 112, 112, 112};
    private static byte reserveA, reserveB;
    private static Graphics graphics;
    public static short mapDataPos;
    private static byte[] terrainType;
    public static byte autoMode;

    public static int currentIndex;

    public static final short[] tileIds = new short[]{254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266};


    public static int[] unitX = new int[3], unitY = new int[3], actorTileX = new int[3];
    private static byte[] unitCol = new byte[3], unitRow = new byte[3];
    public static boolean[] isHeavy = new boolean[3];
    public static byte[] unitFacing2 = new byte[3];
    private static byte[] enemyState = new byte[3], modeState = new byte[3], pendingOrder = new byte[3];
    public static boolean[] enemyDead = new boolean[3];
    public static byte[] enemyTimer = new byte[3];
    private static byte[] pendingCol = new byte[3], pendingRow = new byte[3];
    public static boolean[] frightened = new boolean[3];
    public static byte[] itemDir = new byte[3];
    public static int[] itemTimer = new int[3];
    private static int[] unitHp = new int[3];
    public static short[] enemyTrackIndex = new short[3];
    private static short lastX2;   
    private static short lastY2;   
    private static final byte[] hitRollLow = new byte[]{0, 3, 5, 7, 10};
    private static final byte[] hitRollHigh = new byte[]{2, 5, 7, 9, 12};
    private static int animAngle;
    private static int pendingBonus;
    private static byte comboStep = 0;
    public static boolean armorEnabled = false;
    public static int[] actorAlive = new int[3];
    public static byte[] unitBonus = new byte[3], ammo2 = new byte[3];
    private static byte scanStart;
    private static final byte[][] facingDx = new byte[][]{{0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}};
    private static final byte[][] facingDy = new byte[][]{{1, 2, 3}, {1, 2, 3}, {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}};
    private static byte[] queueKinds = new byte[4];
    private static byte[] queuePriority = new byte[4];
    private static int[] laneFlags = new int[4];
    private static byte modeLock;
    private static int animTimer;

    private static int lastCount = 0;
    private static int frameIndex = 0;
    private static final byte[] dirDx = new byte[]{0, -1, -1, -1, 0, 1, 1, 1};
    private static final byte[] dirDy = new byte[]{1, 1, 0, -1, -1, -1, 0, 1};
    private static final byte[] killChance = new byte[]{20, 50, 30, 40, 40};
    /**
     * The -99 keeps tier 3 out of the close band for any non-negative cost.
     */
    private static final byte[] ambushRange = new byte[]{2, 1, 1, -99};
    private static final byte[] secondaryRange = new byte[]{4, 2, 2, 3};
    /**
     * -1 makes alertGroup do nothing, so tier 3 never causes a rout.
     */
    private static final byte[] hitPenalty = new byte[]{2, 3, 4, -1};
    private static int[] unitType, unitPixelX, unitPixelY;
    private static byte[] unitGroup;
    private static byte[] unitTileX, unitTileY, unitFacing, cycleCount, unitMode, unitState;
    private static int[] actionTimer;
    private static short[] unitTargetIndex;
    private static int[] unitHealth;
    private static boolean[] unitActive, attacking, moving;
    private static int[] cooldown2;
    private static int unitCount;
    private static byte[] activeIds;
    private static int buildingCount;
    public static byte[][] buildingData;

    /**
     * Slot 0 is the hero (onHeroDeath runs for it), and slots 1 and 2 follow it. Only slot 0 scans
     * marked tiles and buildings and uses the queue and comboStep. The other slots take the first
     * eligible unit found.
     */
    private static void updateUnit(int elapsed, byte slot) {
        if (Battle.pendingOrder[slot] == 1) {
            return;
        }
        if (Battle.frightened[slot]) {
            Battle.itemTimer[slot] = Battle.itemTimer[slot] + elapsed;
            // itemTimer wraps at 160. unitHp counts down to 0 as the delay before the next shot.
            if (Battle.itemTimer[slot] >= 160) {
                Battle.itemTimer[slot] = 0;
            }
            Battle.unitHp[slot] = Battle.unitHp[slot] - elapsed;
            if (Battle.unitHp[slot] <= 0) {
                Battle.unitHp[slot] = 0;
            }
        }
        // The queue is rebuilt from scratch on every update. Lanes hold -1 with priority 99 until
        // they are filled.
        Battle.clearQueue();
        short[] found = new short[Battle.unitCount];
        byte triggered = 0;
        byte attackTiles = 0;
        byte attackBuildings = 0;
        for (short u = 0; u < Battle.unitCount; ++u) {
            byte dist;
            // A pathCost of 99 means unreachable. A unit is skipped if it is dead, in mode 3, on a
            // tile that is not free, not adjacent by facing, or unreachable.
            if (Battle.unitHealth[u] < 0 || Battle.unitMode[u] == 3 || !Battle.isTileFree(Battle.unitTileX[u], Battle.unitTileY[u]) || Battle.getAdjacentTile(Battle.unitCol[slot], Battle.unitRow[slot], Battle.unitTileX[u], Battle.unitTileY[u], Battle.unitFacing2[slot], slot, false) != 1 || (dist = Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], Battle.unitTileX[u], Battle.unitTileY[u], (byte)4, false)) == 99) continue;
            if (Battle.unitMode[u] != 2 && Battle.unitState[u] != 4) {
                Battle.selectTargetsAt((byte)0, dist, u);
                found[triggered] = u;
                ++triggered;
                continue;
            }
            Battle.selectTargetsAt((byte)1, dist, u);
            ++attackTiles;
        }
        byte attackUnits = 0;
        if (slot == 0) {
            for (int ty = Battle.unitRow[0] - 4 - 2; ty < Battle.unitRow[0] + 4 + 2; ++ty) {
                for (int tx2 = Battle.unitCol[0] - 4 - 2; tx2 < Battle.unitCol[0] + 4 + 2; ++tx2) {
                    int tileIdx;
                    if (tx2 < 0 || ty < 0 || tx2 >= Battle.mapWidth || ty + 1 >= Battle.mapHeight || Battle.tileFlags[ty][tx2] == -1 || !Battle.isTileFree((byte)tx2, (byte)ty) || (tileIdx = Battle.getTileIndex((byte)tx2, (byte)ty)) < 0 || Battle.terrainType[tileIdx] != 7) continue;
                    int dx = Battle.unitCol[slot] - tx2;
                    int stepX = dx == 0 ? 0 : (dx < 0 ? -1 : 1);
                    if (Battle.isBridgeTile((byte)tx2, (byte)ty)) {
                        stepX = 0;
                    }
                    int dy = Battle.unitRow[slot] - ty;
                    int stepY = dy == 0 ? 0 : (dy < 0 ? -1 : 1);
                    // The cost is measured to the neighbouring tile one step back toward the unit,
                    // not to the tile itself. This is why the bound check needs row ty + 1 to
                    // exist.
                    byte dist = Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], (byte)(tx2 + stepX), (byte)(ty + stepY), (byte)5, false);
                    if (dist != 99) {
                        // Tiles are queued as one int, row * mapWidth + col. They are decoded with
                        // % and / when popped. For example, width 40 and tile (3,2) give 83, which
                        // decodes to 83 % 40 = 3 and 83 / 40 = 2.
                        Battle.insertQueued((byte)2, dist, ty * Battle.mapWidth + tx2);
                        ++attackUnits;
                    }
                }
            }
            for (int bi = 0; bi < Battle.buildingCount; ++bi) {
                int b = Battle.activeIds[bi] & 255;
                // Only buildings whose byte 6 is 12, with bit 2 set and bit 16 clear, are queued.
                if (Battle.buildingData[b][6] != 12 || (Battle.buildingData[b][4] & 2) == 0 || (Battle.buildingData[b][4] & 16) != 0) continue;
                byte bx = (byte)(Battle.buildingData[b][0] & 255);
                byte by = (byte)(Battle.buildingData[b][1] & 255);
                if (Battle.getAdjacentTile(Battle.unitCol[slot], Battle.unitRow[slot], bx, by, Battle.unitFacing2[slot], slot, false) != 1) continue;
                byte dist = Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], bx, by, (byte)4, false);
                if (dist == 99) continue;
                Battle.insertQueued((byte)3, dist, b);
                ++attackBuildings;
            }
        }
        int total = triggered + attackTiles + attackUnits + attackBuildings;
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
        boolean done = true;
        if (slot == 0) {
            Battle.lastY2 = -1;
            Battle.lastX2 = -1;
            Battle.enemyTrackIndex[slot] = -1;
            // While animTimer runs (500 after the tracked unit is killed), slot 0 picks no new
            // action.
            if (Battle.animTimer > 0) {
                done = false;
                Battle.animTimer -= elapsed;
            } else {
                short action = Battle.popQueued();
                if (action == -1) {
                    done = false;
                } else if (Battle.modeLock == 0 || Battle.modeLock == 1) {
                    Battle.enemyTrackIndex[slot] = action;
                    if (!Battle.isHeavy[slot] && Battle.modeLock != 0) {
                        Battle.hoverTile(Battle.unitTileX[Battle.enemyTrackIndex[slot]], Battle.unitTileY[Battle.enemyTrackIndex[slot]]);
                    }
                } else if (Battle.modeLock == 2) {
                    Battle.lastY2 = action;
                    if (!Battle.isHeavy[slot]) {
                        Battle.hoverTile((byte)(Battle.lastY2 % Battle.mapWidth), (byte)(Battle.lastY2 / Battle.mapWidth));
                    }
                } else if (Battle.modeLock == 3) {
                    Battle.lastX2 = action;
                    if (!Battle.isHeavy[slot]) {
                        Battle.hoverTile((byte)(Battle.buildingData[Battle.lastX2][0] & 255), (byte)(Battle.buildingData[Battle.lastX2][1] & 255));
                    }
                }
            }
        } else {
            done = true;
            if (triggered == 0) {
                Battle.enemyTrackIndex[slot] = -1;
                done = false;
            } else {
                Battle.enemyTrackIndex[slot] = found[0];
            }
        }
        if (slot == 0 && Battle.enemyTrackIndex[slot] != -1) {
            int dxAbs = Math.abs(Battle.unitX[slot] - Battle.unitPixelX[Battle.enemyTrackIndex[slot]]);
            int dyAbs = Math.abs(Battle.unitY[slot] - Battle.unitPixelY[Battle.enemyTrackIndex[slot]]);
            // Shifting right by 8 removes 8 fractional bits from the pixel distance.
            int distTiles = Battle.integerSqrt(dxAbs * dxAbs + dyAbs * dyAbs) >> 8;
            Battle.animAngle -= elapsed;
            if (Battle.animAngle < 0) {
                // Restarts the countdown from the distance: 1000 - (2*distTiles - 80)*4. For
                // example, 20 gives 1160 and 40 gives 1000.
                Battle.animAngle = 1000 - ((distTiles << 1) - 80) * 4;
            }
        }
        if (slot == 0 || done) {
            // A follower starts shooting once its target is attacking or the hero is shooting.
            // itemDir is the number of shots, decremented on each shot.
            if (slot != 0 && done && !Battle.frightened[slot] && (Battle.attacking[Battle.enemyTrackIndex[slot]] || Battle.frightened[0])) {
                Battle.frightened[slot] = true;
                Battle.itemTimer[slot] = 0;
                Battle.itemDir[slot] = 2;
            }
        } else {
            Battle.enemyTrackIndex[slot] = -1;
            Battle.modeState[slot] = 0;
            // A follower with no target of its own is steered toward the hero's target.
            if (slot != 0 && Battle.frightened[0] && Battle.enemyTrackIndex[0] != -1 && Battle.enemyState[slot] != 2) {
                Battle.steerActor(slot);
            }
        }
        if (!Battle.frightened[0]) {
            Battle.pendingBonus = 1000;
        }
        // Fires only when the cooldown has reached 0. Slot 0 fires this way only in modeLock 0,
        // and the other modes are handled by the branch that follows.
        if (Battle.frightened[slot] && Battle.unitHp[slot] == 0 && Battle.enemyTrackIndex[slot] != -1 && (Battle.modeLock == 0 || slot != 0)) {
            Battle.itemDir[slot]--;
            if (Battle.itemDir[slot] <= 0) {
                Battle.frightened[slot] = false;
            }
            Battle.unitHp[slot] = 250;
            short target = Battle.enemyTrackIndex[slot];
            int hitChance = -1;
            // Sharing the target's tile gives the best roll row.
            if (Battle.unitCol[slot] == Battle.unitTileX[target] && Battle.unitRow[slot] == Battle.unitTileY[target]) {
                hitChance = Battle.randomRange(hitRollLow[4], hitRollHigh[4]);
            } else {
                // With pendingBonus at 1000 this is 0. Capping at 5 and then subtracting one keeps
                // the index within 0..4 for hitRollLow/hitRollHigh. For example, pendingBonus 199
                // gives 1000/200 = 5, so index 4.
                int dist = 1000 / (Battle.pendingBonus + 1);
                if (dist > 5) {
                    dist = 5;
                }
                if (dist > 0) {
                    --dist;
                }
                // A heavy shooter or a moving target halves the row index.
                if (Battle.isHeavy[slot] || Battle.moving[target]) {
                    dist >>= 1;
                }
                hitChance = !Battle.frightened[0] ? Battle.randomRange(0, 2 + (Battle.unitBonus[slot] >> 2)) : Battle.randomRange(hitRollLow[dist], hitRollHigh[dist] + Battle.unitBonus[slot]);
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
        } else if (slot == 0 && Battle.animTimer <= 0 && Battle.itemDir[slot] > 0 && done && Battle.frightened[slot] && Battle.modeLock != 0) {
            Battle.itemDir[slot] = 0;
            Battle.unitHp[slot] = 250;
            Battle.itemTimer[slot] = 160;
            switch (Battle.modeLock) {
                case 1: 
                {
                    Battle.killUnit(Battle.enemyTrackIndex[0]);
                    break;
                }
                case 2: 
                {
                    Battle.interactTile(Battle.lastY2 % Battle.mapWidth, Battle.lastY2 / Battle.mapWidth);
                    // Setting comboStep makes the next update advance scanStart to the following
                    // queued target.
                    Battle.comboStep = 1;
                    break;
                }
                case 3: 
                {
                    Battle.interactTile(Battle.buildingData[Battle.lastX2][0] & 255, Battle.buildingData[Battle.lastX2][1] & 255);
                    int n = Battle.lastX2;
                    // Clearing bit 2 stops the building from passing the bit-2 filter in the
                    // building scan, so it is not queued again. Units aimed at it lose their
                    // target index.
                    Battle.buildingData[n][4] = (byte)(Battle.buildingData[n][4] & -3);
                    Battle.updateCounters((byte)11);
                    for (int k = 0; k < Battle.unitCount; ++k) {
                        if (Battle.unitTargetIndex[k] != Battle.lastX2) continue;
                        Battle.unitTargetIndex[k] = -1;
                    }
                    Battle.comboStep = 1;
                }
            }
            Battle.clearQueue();
        } else {
            if (slot == 0 && Battle.itemDir[slot] > 0 && !done && Battle.frightened[slot]) {
                Battle.itemDir[slot]--;
                Battle.unitHp[slot] = 250;
                Battle.itemTimer[slot] = 160;
                // No target in reach: try up to four random spots in front of the unit
                for (int turn = 0; turn < 4; ++turn) {
                    int x3 = Battle.unitCol[slot];
                    int y3 = Battle.unitRow[slot];
                    byte dir = (byte)Battle.randomRange(0, 2);
                    byte checkX = (byte)(x3 + Battle.facingDx[Battle.unitFacing2[slot]][dir]);
                    byte checkY = (byte)(y3 + Battle.facingDy[Battle.unitFacing2[slot]][dir]);
                    if (checkX < 0 || checkX >= Battle.mapWidth || checkY < 0 || checkY + 1 >= Battle.mapHeight || Battle.pathCost(Battle.unitCol[slot], Battle.unitRow[slot], checkX, (byte)(checkY + 1), (byte)4, false) == 99) continue;
                    Battle.interactTile(checkX, checkY);
                    Battle.recruitNearby(checkX, checkY, (byte)3);
                    return;
                }
            } else if (Battle.enemyTrackIndex[slot] == -1) {
                Battle.frightened[slot] = false;
                Battle.itemTimer[slot] = 0;
            } else if (slot == 0 && Battle.frightened[slot] && Battle.modeLock != 0) {
                Battle.itemDir[slot]--;
                if (Battle.itemDir[slot] <= 0) {
                    Battle.scanStart = 0;
                    Battle.frightened[slot] = false;
                }
            }
        }
    }

    private static void hoverTile(byte x, byte y) {
        // Followers with no target copy the hero's new facing.
        byte facing = Battle.getDirection(Battle.unitCol[0], Battle.unitRow[0], x, y);
        Battle.unitFacing2[0] = facing;
        for (byte u = 0; u < 3; ++u) {
            if (Battle.enemyTrackIndex[u] != -1) continue;
            Battle.unitFacing2[u] = Battle.unitFacing2[0];
        }
    }

    // Inserts an entry into the four-slot queue ordered by priority; duplicates are rejected
    private static boolean insertQueued(byte kind, byte priority, int id) {
        for (byte i = 0; i < 4; ++i) {
            for (byte j = 0; j < 4; ++j) {
                if (Battle.queueKinds[j] != kind || Battle.laneFlags[j] != id) continue;
                return false;
            }
            if (Battle.queuePriority[i] < priority) continue;
            if (i < 3) {
                for (byte k = 3; k > i; --k) {
                    Battle.queuePriority[k] = Battle.queuePriority[k - 1];
                    Battle.queueKinds[k] = Battle.queueKinds[k - 1];
                    Battle.laneFlags[k] = Battle.laneFlags[k - 1];
                }
            }
            Battle.queuePriority[i] = priority;
            Battle.queueKinds[i] = kind;
            Battle.laneFlags[i] = id;
            return true;
        }
        return false;
    }

    private static short popQueued() {
        // Starts at scanStart so that comboStep can cycle through the targets. Lanes still holding
        // -1 from clearQueue are skipped. modeLock takes the lane's kind, or -1 when nothing is
        // found.
        for (byte i = Battle.scanStart; i < 4; ++i) {
            if (Battle.laneFlags[i] <= -1) continue;
            Battle.modeLock = Battle.queueKinds[i];
            return (short)Battle.laneFlags[i];
        }
        Battle.modeLock = -1;
        return -1;
    }

    private static void clearQueue() {
        for (byte i = 0; i < 4; ++i) {
            Battle.queueKinds[i] = -1;
            Battle.laneFlags[i] = -1;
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
        // Difficulty 0 takes no squad damage, and difficulty 1 halves it.
        if (GameConfig.difficulty == 1) {
            amount >>= 1;
        }
        if (GameConfig.difficulty == 0) {
            return;
        }
        Battle.actorAlive[slot] = Battle.actorAlive[slot] - amount;
        Battle.spawnBurst(Battle.unitX[slot], Battle.unitY[slot], (byte)6, 360, 3, 0, 10);
        // Death handling runs only when autoMode is 0.
        if (Battle.actorAlive[slot] < 1 && Battle.autoMode == 0) {
            Battle.enemyDead[slot] = false;
            Battle.enemyTimer[slot] = 0;
            Battle.updateCounters((byte)10);
            if (slot == 0) {
                Battle.onHeroDeath();
            }
        }
    }

    private static final void onHeroDeath() {
        Battle.frightened[0] = false;
        Battle.itemDir[0] = 0;
        Battle.itemTimer[0] = 0;
        if (GameConfig.soundOn) {
            Engine.playSound(49, 1);
        }
        Battle.setState((byte)3, 144);
    }

    private static void moveCamera(int speed, byte dir, int dist, boolean apply) {
        // 1000/1414 is about 1/√2 and scales diagonal moves, the odd indices of dirDx/dirDy. For
        // example, dist 100 gives 70. The shift right by 5 divides by 32, and the result is
        // clamped only at 0.
        int step = speed * (Battle.isOddDirection(dir) ? dist * 1000 / 1414 : dist) >> 5;
        Battle.lastCount += Battle.dirDx[dir] * step;
        Battle.frameIndex += Battle.dirDy[dir] * step;
        if (Battle.lastCount < 0) {
            Battle.lastCount = 0;
        }
        if (Battle.frameIndex < 0) {
            Battle.frameIndex = 0;
        }
        if (apply) {
            Battle.nudgeOutOfWall(Battle.lastCount, Battle.frameIndex);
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
        // -1 marks the unit dead for the health < 0 checks in updateUnit.
        Battle.unitHealth[unit] = -1;
        if (Battle.unitMode[unit] == 1 || Battle.unitMode[unit] == 0) {
            Battle.updateCounters((byte)2);
        } else {
            Battle.updateCounters((byte)4);
        }
        if (GameConfig.difficulty == 3 && Battle.unitType[unit] == 4) {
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
            byte alive = 0;
            for (int j = 0; j < Battle.unitCount; ++j) {
                if (Battle.unitGroup[j] != Battle.unitGroup[unit]) continue;
                ++total;
                if (Battle.unitHealth[j] <= 0) continue;
                if (Battle.unitMode[j] == 2) continue;
                if (Battle.unitMode[j] == 3) continue;
                ++alive;
            }
            // Rout happens only when (alive == 1 or fewer than 34% of the group are alive) and the
            // roll is under killChance[1], which is 50. For example, 2 alive of 6 is 33%. total is
            // at least 1 because the unit matches its own group, so the division is defined.
            if (!(alive != 1 && alive * 100 / total >= 34 || Battle.randomRange(0, 99) >= Battle.killChance[kind])) {
                for (int j = 0; j < Battle.unitCount; ++j) {
                    if (Battle.unitType[j] == 6) continue;
                    if (Battle.unitType[j] == 4) continue;
                    if (Battle.unitType[j] == 3) continue;
                    if (Battle.unitGroup[j] != Battle.unitGroup[unit] || Battle.unitHealth[j] <= 0 || Battle.unitMode[j] == 3) continue;
                    Battle.unitMode[j] = 2;
                    Battle.releaseUnit(j);
                    if (Battle.enemyTrackIndex[0] != j) continue;
                    Battle.enemyTrackIndex[0] = -1;
                    Battle.frightened[0] = false;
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
                Battle.cooldown2[u] = 2000;
                Battle.moving[u] = false;
                Battle.attacking[u] = false;
                Battle.cycleCount[u] = 0;
                for (byte k = 0; k < 3; ++k) {
                    if (Battle.enemyTrackIndex[k] != u || !Battle.frightened[k]) continue;
                    Battle.frightened[k] = false;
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

}
