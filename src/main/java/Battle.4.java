import javax.microedition.lcdui.Image;

/**
 * Actors 0 to 2 are the hero and two companions; per-actor arrays share that index. Positions are
 * in 1/256 pixel units, and tiles are 20 pixels wide.
 */
public class Battle {

    public static int gameState;
    public static boolean clearScreen;
    private static byte mapWidth, mapHeight;
    public static byte[][] tileGrid = null;
    private static short[][] tileFlags = null;
    private static int[] cameraPos = new int[4];
    public static boolean[] pendingActions = new boolean[5];
    /**
     * These tables share index order: direction d steps by (dirDeltaX[d], dirDeltaY[d]) and has
     * angle directionAngles[d]. For example, 6 is (+1, 0) at 0 and 0 is (0, +1) at 90.
     */
    public static final short[] directionAngles = new short[]{90, 135, 180, 225, 270, 315, 0, 45};
    public static byte[] dirDeltaX = new byte[]{0, -1, -1, -1, 0, 1, 1, 1};
    public static byte[] dirDeltaY = new byte[]{1, 1, 0, -1, -1, -1, 0, 1};
    public static final short[] spriteFramesA = new short[]{148, 148, 148, 148, 149, 149, 149, 149};
    public static final short[] altSpriteIds = new short[]{74, 74, 74, 74, 75, 75, 75, 75};
    public static final short[] spriteFramesB = new short[]{111, 111, 111, 111, 112, 112, 112, 112};
    private static byte lastDirection;
    private static byte tickCounter;
    public static byte autoMode;
    public static int currentIndex;
    public static boolean paused;
    private static int cellWidth, cellHeight;
    public static Image spriteSheet;
    private static int comboCount = 0;
    // groups of three: first tile id, frame limit, frame step
    private static final short[] bonusTable = {529, 4, 2, 543, 4, 2};
    private static byte bonusProgress = 0;
    public static final short[] spriteIds = new short[]{254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266};
    /**
     * Holds an index into the target arrays, or -1 for none.
     */
    private static int selectedActor = -1;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    public static int[] tileOffsetX = new int[3];
    public static int[] tileOffsetY = new int[3];
    private static byte[] actorCol = new byte[3];
    private static byte[] actorRow = new byte[3];
    public static boolean[] actorMoving = new boolean[3];
    private static byte[] actorDirByte = new byte[3];
    public static byte[] actorDir = new byte[3];
    private static byte[] actorMoveState = new byte[3];
    private static byte[] actorFollowMode = new byte[3];
    private static byte[] actorTask = new byte[3];
    public static boolean[] actorDamaged = new boolean[3];
    public static byte[] actorTimer = new byte[3];
    public static byte[] actorTerrain = new byte[3];
    public static boolean[] actorEngaged = new boolean[3];
    public static byte[] actorPose = new byte[3];
    public static int[] actorPoseTimer = new int[3];
    private static int[] hitPoints = new int[3];
    public static short[] actorTarget = new short[3];
    private static int tempX;
    private static int tempY;
    private static boolean triggerInput;
    private static byte[] pathStep;
    private static byte[][] pathCols;
    private static byte[][] pathRows;
    private static byte[] pathLength;
    public static boolean halfSpeed = false;
    public static int[] actorHealth = new int[3];
    public static byte speedBonus;
    private static int[] actorTicker = new int[3];
    private static byte engageMode;
    private static int lastCount = 0;
    private static int frameIndex = 0;
    private static int[] unitType, targetX, targetY;
    private static byte[] tileX, tileY;
    private static int[] targetTimer;
    private static byte[] targetState;
    private static byte[] targetStage;
    private static int[] targetHealth;
    private static boolean[] targetPending;
    private static boolean[] targetHighlighted;
    /**
     * Bounds every loop over the target arrays.
     */
    private static int actorCount;
    private static int reviveItems;
    public static byte characterType;
    private static int selectedTargetCol, selectedTargetRow;
    private static int selectionTimer;
    private static byte[] menuFlags;
    private static boolean menuRequested;

    // advances the animated tiles in the area around the camera
    private static void processItems(int delta) {
        comboCount += delta;
        // Runs only when adding one more delta of the same size would cross a multiple of 155, so
        // tiles animate about once per 155 units. For example, with delta 50, a count of 100
        // returns (100/155 and 150/155 are both 0), while 150 proceeds (150/155 is 0, 200/155 is
        // 1).
        if ((comboCount / 155) == ((comboCount + delta) / 155)) {
            return;
        }
        // Scans 120 units to each side horizontally and 160 vertically around cameraPos[0],
        // cameraPos[1].
        int minCol = (cameraPos[0] - 6 * 20) / cellWidth;
        int minRow = (cameraPos[1] - 8 * 20) / cellHeight;
        int maxCol = (cameraPos[0] + 6 * 20) / cellWidth;
        int maxRow = (cameraPos[1] + 8 * 20) / cellHeight;
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                if ((col >= 0) && (row >= 0) && (col < cellWidth) && (row < cellHeight)) {
                    if (!isCellActive((byte) col, (byte) row)) {
                        continue;
                    }
                    short tile = (short) getTileId((byte) col, (byte) row);
                    // Tile 459 and negative ids are never animated.
                    if ((tile == 459) || (tile < 0)) {
                        continue;
                    }
                    boolean found = false;
                    // bonusProgress is one counter shared by every cell and group. Each match
                    // moves it, so the next cell must equal its first id plus the new progress.
                    // For example, with group 529,4,2: tile 529 at progress 0 becomes 531 and
                    // progress 2; a later 531 pushes progress to 4, which reaches the limit, so
                    // progress resets to 0 and the tile goes back to 529.
                    for (int i = 0; i < bonusTable.length; i += 3) {
                        if (tile != (bonusTable[i] + bonusProgress)) {
                            continue;
                        }
                        bonusProgress += bonusTable[i + 2];
                        if (bonusProgress >= bonusTable[i + 1]) {
                            bonusProgress = 0;
                            tile = bonusTable[i];
                        } else {
                            tile += bonusTable[i + 2];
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
            actorTicker[actor] += delta;
            if (actorHealth[actor] < 1) {
                // Dead actors skip everything else, including target updates. The hero's death is
                // reported only when autoMode is 0.
                if (actor == 0 && autoMode == 0) {
                    onHeroDeath();
                }
                continue;
            }
            // Fires on every call while the ticker is in the first 150 units of each 600-unit
            // window. actorTimer counts the hits, and the damage clears after the fourth.
            if (actorDamaged[actor] && ((actorTicker[actor] / 150) % 4) == 0) {
                damageSquad(actor, 1);
                actorTimer[actor] += 1;
                if (actorTimer[actor] > 3) {
                    actorTimer[actor] = 0;
                    actorDamaged[actor] = false;
                }
                spawnBurst(unitX[actor], unitY[actor], (byte) 3, 1, 1, 180, -1);
                spawnBurst(unitX[actor], unitY[actor], (byte) 4, 20, 4, 180, 10);
            }
            // Counted down only on the hero's pass, so the selected target's timer drops once per
            // frame.
            if (actor == 0 && selectedActor > -1) {
                targetTimer[selectedActor] -= delta;
                if (targetTimer[selectedActor] < 0) {
                    targetState[selectedActor] = 3;
                    releaseUnit(selectedActor);
                    updateCounters((byte) 3);
                    if (GameConfig.mode == 3 && unitType[selectedActor] == 4) {
                        updateCounters((byte) 13);
                    }
                    selectedActor = -1;
                }
            }
            int attackStep = 0;
            if (actorMoving[actor]) {
                // State 0 takes its direction from input. Path following (state 2) overrides it
                // toward the next waypoint.
                if (actorMoveState[actor] == 0) {
                    actorDirByte[actor] = getInputDirection();
                }
                if ((actorTarget[actor] != -1) && (actor != 0)) {
                    actorDir[actor] = getDirection(actorCol[actor], actorRow[actor], tileX[actorTarget[actor]], tileY[actorTarget[actor]]);
                } else if ((actor != 0) && actorMoving[0]) {
                    actorDir[actor] = actorDir[0];
                } else {
                    actorDir[actor] = actorDirByte[actor];
                }
                int actorPosX = unitX[actor];
                int actorPosY = unitY[actor];
                // lastCount and frameIndex hold the actor's working position in 1/256 pixel units.
                // Collision checks and clamping read them, and they are written back to
                // unitX/unitY only at the end of this block.
                lastCount = actorPosX;
                frameIndex = actorPosY;
                // Speed example: with speedBonus 0 this is 400. Terrain or halfSpeed halves it to
                // 200, and task 1 divides it by 3 again, to 133 or 66.
                int baseSpeed = (20 + speedBonus) * 20;
                int speed = !halfSpeed && actorTerrain[actor] == 0 ? baseSpeed : baseSpeed >> 1;
                if (actorTask[actor] == 1) {
                    speed /= 3;
                }
                moveCamera(delta, actorDirByte[actor], speed, actor != 0);
                int col = (lastCount >> 8) / 20;
                int row = (frameIndex >> 8) / 20;
                if ((col != actorCol[actor]) || (row != actorRow[actor])) {
                    if (actorMoveState[actor] == 2) {
                        actorDirByte[actor] = getDirection(actorCol[actor], actorRow[actor], pathCols[actor][pathStep[actor]], pathRows[actor][pathStep[actor]]);
                    }
                    boolean keepGoing = handleCollision(delta, actor, col, row);
                    if (keepGoing) {
                        // Returning here ends the whole update for this frame, so later actors and
                        // the trigger handling below wait until the next call.
                        return;
                    }
                    if ((actor == 0) && (selectedActor > -1)) {
                        selectedActor = -1;
                    }
                }
                // X and Y are resolved separately, so a blocked axis is clamped while the other
                // still moves and the actor slides along walls. The row check below uses the
                // column already resolved here.
                if (col != actorCol[actor]) {
                    if (col >= mapWidth) {
                        // Clamps to the last sub-pixel of the map. For example, mapWidth 10 gives
                        // (10<<8)*20-1 = 51199, which is pixel 199 and column 9.
                        lastCount = ((mapWidth) << 8) * 20 - 1;
                    }
                    if (!isTileFree(col, row, false)) {
                        if (lastCount > actorPosX) {
                            // Moving right into a blocked column stops on the last sub-pixel of
                            // the current one. For example, column 3 gives (4<<8)*20-1 = 20479,
                            // which is pixel 79 and still column 3. Moving left stops at 15360,
                            // which is pixel 60.
                            lastCount = (((actorCol[actor] + 1) << 8) * 20) - 1;
                        } else {
                            lastCount = ((actorCol[actor]) << 8) * 20;
                        }
                    }
                    col = (lastCount >> 8) / 20;
                    if ((col != actorCol[actor]) && (actor == 0)) {
                        tileChanged = true;
                    }
                    actorCol[actor] = (byte) col;
                }
                if (row != actorRow[actor]) {
                    if (row >= mapHeight) {
                        frameIndex = ((mapHeight) << 8) * 20 - 1;
                    }
                    if (!isTileFree(col, row, false)) {
                        if (frameIndex > actorPosY) {
                            frameIndex = (((actorRow[actor] + 1) << 8) * 20) - 1;
                        } else {
                            frameIndex = ((actorRow[actor]) << 8) * 20;
                        }
                    }
                    row = (frameIndex >> 8) / 20;
                    if ((row != actorRow[actor]) && (actor == 0)) {
                        tileChanged = true;
                    }
                    actorRow[actor] = (byte) row;
                }
                // Each waypoint reached advances pathStep. At the end, the actor stops unless the
                // hero changed tile this frame.
                if ((actorMoveState[actor] == 2) && (actorRow[actor] == pathRows[actor][pathStep[actor]]) && (actorCol[actor] == pathCols[actor][pathStep[actor]])) {
                    pathStep[actor] += 1;
                    if (pathStep[actor] >= pathLength[actor]) {
                        if (!tileChanged) {
                            actorMoving[actor] = false;
                            actorMoveState[actor] = 1;
                        }
                        if (actorTask[actor] == 1) {
                            selectedTargetCol = targetX[actorTarget[actor]];
                            selectedTargetRow = targetY[actorTarget[actor]];
                            selectionTimer = 450;
                            actorPoseTimer[actor] = 160;
                            actorTask[actor] = 0;
                            short target = actorTarget[actor];
                            targetHighlighted[target] = false;
                            targetPending[target] = false;
                            targetState[target] = 1;
                            targetStage[target] = 4;
                            if ((GameConfig.mode > 0) && (!LevelScreen.ready)) {
                                clearScreen = true;
                                LevelScreen.ready = true;
                                LevelScreen.levelIndex = 13;
                                Engine.setState(49);
                                // This break leaves the actor loop, so later actors skip this
                                // frame; the trigger handling below still runs.
                                break;
                            }
                            if (GameConfig.soundEnabled) {
                                Engine.playSound(47, 1);
                            }
                            break;
                        } else if (actorTask[actor] == 2) {
                            actorTask[actor] = 0;
                            if (actorTarget[actor] == -1) {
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
                                if ((actorCol[otherActor] == actorCol[actor]) && (actorRow[otherActor] == actorRow[actor])) {
                                    attackStep = 1;
                                    // Searches the 3x3 block around the shared tile. Setting k to
                                    // 3 ends the outer loop after the first free tile. If none is
                                    // free, attackStep stays 1 and the actor picks a new route.
                                    for (k = -1; k < 2; k = (byte) (k + 1)) {
                                        for (byte j = -1; j < 2; j = (byte) (j + 1)) {
                                            if (isTileFree(actorCol[actor] + j, actorRow[actor] + k, true)) {
                                                moveActorTo(actor, (byte) (actorCol[actor] + j), (byte) (actorRow[actor] + k), false);
                                                k = 3;
                                                attackStep = 0;
                                                break;
                                            }
                                        }
                                    }
                                    if (attackStep != 0) {
                                        actorTask[actor] = 0;
                                        chooseRoute(actor);
                                    }
                                }
                            }
                            otherActor = (byte) (otherActor + 1);
                        }
                        if (actorTarget[actor] != -1) {
                            actorDir[actor] = getDirection(actorCol[actor], actorRow[actor], tileX[actorTarget[actor]], tileY[actorTarget[actor]]);
                        }
                    } else {
                        actorDirByte[actor] = getDirection(actorCol[actor], actorRow[actor], pathCols[actor][pathStep[actor]], pathRows[actor][pathStep[actor]]);
                        if (actorTarget[actor] != -1) {
                            actorDir[actor] = getDirection(actorCol[actor], actorRow[actor], tileX[actorTarget[actor]], tileY[actorTarget[actor]]);
                        } else {
                            actorDir[actor] = actorDirByte[actor];
                        }
                    }
                }
                // Terrain 0 is normal. Values 674 and 803 give 1, 673 gives 2, and other type 8
                // tiles give 3. Any nonzero terrain halves speed and shifts the chooseRoute tile
                // by one.
                if ((getTileType(actorCol[actor], actorRow[actor]) != 8) && (getTileValue(actorCol[actor], actorRow[actor]) != 803)) {
                    actorTerrain[actor] = 0;
                } else {
                    int tileVal = getTileValue(actorCol[actor], actorRow[actor]);
                    if ((tileVal == 674) || (tileVal == 803)) {
                        actorTerrain[actor] = 1;
                    } else if (tileVal == 673) {
                        actorTerrain[actor] = 2;
                    } else {
                        actorTerrain[actor] = 3;
                    }
                }
                unitX[actor] = lastCount;
                unitY[actor] = frameIndex;
                tileOffsetX[actor] = lastCount >> 8;
                tileOffsetY[actor] = frameIndex >> 8;
                // No change in position means the actor stops moving.
                if ((unitX[actor] == actorPosX) && (unitY[actor] == actorPosY)) {
                    actorMoving[actor] = false;
                }
                if (updateCamera()) {
                    drawChangedRegion(cameraPos[2], cameraPos[3], cameraPos[0], cameraPos[1]);
                }
            }
            if (tileChanged && (actor != 0)) {
                if (actorTask[actor] != 0) {
                    actorTask[actor] = 0;
                }
                if ((actorFollowMode[actor] == 1) || actorEngaged[actor]) {
                    // pathCost returning 99 is what every caller here treats as "no route"; then
                    // the companion falls back to chooseRoute.
                    if (pathCost(actorCol[actor], actorRow[actor], actorCol[0], actorRow[0], (byte) 5, false) == 99) {
                        chooseRoute(actor);
                    } else if (!actorEngaged[actor]) {
                        steerActor(actor);
                    }
                } else {
                    chooseRoute(actor);
                    if (actorTask[actor] == 2) {
                        addMessage(157, unitX[0], unitY[0] - 2560);
                    }
                }
            }
            if ((actorCount > 0) && (actorHealth[0] > 0)) {
                updateTargets(delta, actor);
            }
        }
        if (triggerInput) {
            triggerInput = false;
            actorEngaged[0] = !actorEngaged[0];
            actorPose[0] = 2;
            actorPoseTimer[0] = 0;
            if (GameConfig.soundEnabled && actorEngaged[0]) {
                Engine.playSound(randomRange(0, 1) == 0 ? 45 : 48, 0);
            }
            // With a target and engageMode other than 1, toggling sets the companions to follow or
            // release. Otherwise the hero is forced into engaged pose 1.
            if ((actorTarget[0] != -1) && (engageMode != 1)) {
                tempY = tempX;
                if (actorEngaged[0]) {
                    for (byte actor = 0; actor < 3; actor = (byte) (actor + 1)) {
                        actorFollowMode[actor] = 1;
                        if ((actor != 0) && !actorEngaged[actor]) {
                            // Staggers companions: 400 for actor 1 and 800 for actor 2.
                            hitPoints[actor] = 400 * actor;
                            steerActor(actor);
                        }
                    }
                } else {
                    for (byte actor = 0; actor < 3; actor = (byte) (actor + 1)) {
                        actorFollowMode[actor] = 0;
                        if (actor != 0) {
                            actorEngaged[actor] = false;
                            actorPoseTimer[actor] = 0;
                            chooseRoute(actor);
                        }
                    }
                }
            } else {
                actorEngaged[0] = true;
                actorPose[0] = 1;
                actorPoseTimer[0] = 0;
            }
        }
    }

    private static boolean handleCollision(int delta, byte actor, int col, int row) {
        if (selectTargetsAt(actor, col, row)) {
            return true;
        } else if (actor == 0) {
            // stepping onto a fallen companion offers to revive it
            for (byte otherActor2 = 1; otherActor2 < 3; otherActor2 = (byte) (otherActor2 + 1)) {
                // Reviving is offered only for companions 1 and 2, and only while reviveItems is
                // above 0.
                if ((actorHealth[otherActor2] < 1) && (col == actorCol[otherActor2]) && (row == actorRow[otherActor2]) && (reviveItems > 0)) {
                    characterType = otherActor2;
                    menuRequested = true;
                    menuFlags[1] = 1;
                    buildMenu();
                }
            }
            for (int i = 0; i < actorCount; i++) {
                // The hero must be within 20 pixels (one tile) of the target on both axes. The
                // target must be alive and not in state 3, and either in a state other than 0 or
                // 1, or at stage 4.
                if ((targetHealth[i] >= 1) && (((targetState[i] != 1) && (targetState[i] != 0)) || (targetStage[i] == 4)) && (targetState[i] != 3) && (Math.abs((lastCount >> 8) - targetX[i]) < 20) && (Math.abs((frameIndex >> 8) - targetY[i]) < 20)) {
                    if ((targetState[i] != 2) && (targetStage[i] == 4)) {
                        targetState[i] = 2;
                        targetStage[i] = 0;
                        releaseUnit(i);
                        if (actorTarget[0] == i) {
                            actorTarget[0] = -1;
                            actorEngaged[0] = false;
                        }
                    }
                    if (targetState[i] == 2) {
                        // The 3000 countdown starts only when a target is newly selected, so
                        // staying on it does not restart the timer. updateActors counts it down
                        // and releases the target below zero.
                        if (i != selectedActor) {
                            targetTimer[i] = 3000;
                        }
                        selectedActor = i;
                    }
                    return true;
                }

            }
        }
        return false;
    }

    private static void formAmbush() {
        boolean something = false;
        for (byte i = 0; i < 3; i = (byte) (i + 1)) {
            if ((i == 0) || (actorHealth[i] < 1)) {
                continue;
            }
            boolean ok = false;
            byte x = 0;
            byte y = 0;
            for (byte j = 1; j < 5; j = (byte) (j + 1)) {
                // Walks from the hero along lastDirection at distances i+1+j. It stops at the
                // first blocked tile, or at j == 4, and uses the step before. For example,
                // companion 1 tries 3 to 6 tiles out; if the tile 3 out is blocked, it stands 2
                // out. An unreachable tile leaves ok false and the companion stays put.
                x = (byte) (actorCol[0] + (dirDeltaX[lastDirection] * (i + 1 + j)));
                y = (byte) (actorRow[0] + (dirDeltaY[lastDirection] * (i + 1 + j)));
                if (pathCost(x, y, actorCol[i], actorRow[i], (byte) 4, true) == 99) {
                    break;
                }
                if (isTileFree(x, y, false) && j != 4) {
                    continue;
                }
                x = (byte) (actorCol[0] + (dirDeltaX[lastDirection] * ((i + 1 + j) - 1)));
                y = (byte) (actorRow[0] + (dirDeltaY[lastDirection] * ((i + 1 + j) - 1)));
                ok = true;
                break;
            }
            if (ok) {
                moveActorTo(i, x, y, false);
                actorTask[i] = 2;
                something = true;
            }
        }
        if (something) {
            addMessage(158, unitX[0], unitY[0] - 2560);
        }
    }

    public static void chooseRoute(byte actor) {
        // The hero is never repositioned by this.
        if (actor == 0) {
            return;
        }
        byte startX = actorCol[0];
        byte startY = actorRow[0];
        byte x = 0;
        byte y = 0;
        boolean placed = false;
        for (int i = 0; i < 3; i++) {
            byte route;
            if (actor == 1) {
                // actor1の戦略
                route = wrapDirection(actorDirByte[0], (byte) (i == 0 ? i == 1 ? 2 : 3 : 4));//direction
            } else {
                // actor2の戦略
                route = wrapDirection(actorDirByte[0], (byte) (i == 0 ? i == 1 ? 3 : 5 : 4));//direction
            }
            x = (byte) (startX + dirDeltaX[route] + ((actorTerrain[actor] == 0) ? 0 : 1));
            y = (byte) (startY + dirDeltaY[route] + ((actorTerrain[actor] == 0) ? 0 : 1));
            if (isTileFree(x, y, true)) {
                // Setting i to 3 stops the loop, so the first free candidate wins.
                placed = true;
                i = 3;
            }
        }
        if (placed) {
            // Moves only if the new tile is no farther from the hero than the current one on at
            // least one axis.
            if (Math.abs(x - startX) <= Math.abs(actorCol[actor] - startX) || Math.abs(y - startY) <= Math.abs(actorRow[actor] - startY)) {
                moveActorTo(actor, x, y, false);
            }
        }
    }

    private static void moveActorTo(byte actor, byte destCol, byte destRow, boolean checkActors) {
        // Does nothing when the actor is already there or the tile is blocked. With checkActors, a
        // tile held by a live target that is not in state 2 or 3 is also refused.
        if (actorCol[actor] != destCol || actorRow[actor] != destRow) {
            if (isTileFree(destCol, destRow, true)) {
                int actor2;
                if (checkActors) {
                    for (actor2 = 0; actor2 < actorCount; actor2++) {
                        if (targetHealth[actor2] >= 1) {
                            if (targetState[actor2] != 3 && targetState[actor2] != 2) {
                                if (tileX[actor2] == destCol && tileY[actor2] == destRow) {
                                    return;
                                }
                            }
                        }
                    }
                }
                findPath(actorCol[actor], actorRow[actor], destCol, destRow);
                // Movement starts only if planRoute succeeds; otherwise the actor keeps its
                // current state.
                if (planRoute((int) actor, 0, destCol, destRow)) {
                    actorMoveState[actor] = 2;
                    actorMoving[actor] = true;
                }
            }
        }
    }

    private static void steerActor(byte actor) {
        if (actorTarget[actor] == -1) {
            actorTarget[actor] = actorTarget[0];
        }
        if (actorTarget[actor] != -1) {
            short target = actorTarget[actor];
            boolean moved = false;
            byte retries = 0;
            while (!moved) {
                byte targetX, targetY;
                if (actorTarget[actor] == actorTarget[0]) {
                    byte neko = actorDir[0];
                    if (neko == 0 || neko == 7 || neko == 1) {
                        // When sharing the hero's target, the offset runs opposite the hero's
                        // facing step. For example, facing 0, 1 or 7 (dy +1) places the companion
                        // 1 to 2 rows above the target, and facing 6 (dx +1) places it 1 to 2
                        // columns left.
                        targetX = (byte) (tileX[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                        targetY = (byte) (tileY[target] - randomRange(1, 2));
                    } else if (neko == 6) {
                        targetX = (byte) (tileX[target] - randomRange(1, 2));
                        targetY = (byte) (tileY[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                    } else if (neko == 2) {
                        targetX = (byte) (tileX[target] + randomRange(1, 2));
                        targetY = (byte) (tileY[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                    } else {
                        targetX = (byte) (tileX[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                        targetY = (byte) (tileY[target] + randomRange(1, 2));
                    }
                } else {
                    targetX = (byte) (tileX[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                    targetY = (byte) (tileY[target] + ((randomRange(0, 1) == 0 ? -1 : 1) * randomRange(1, 2)));
                }
                if (pathCost(targetX, targetY, actorCol[actor], actorRow[actor], (byte) 4, true) == 99) {
                    break;
                }
                if (getSpawnState((int) actor, targetX, targetY)) {
                    moveActorTo(actor, targetX, targetY, true);
                    moved = true;
                } else {
                    // Only getSpawnState failures count. The fourth one falls back to chooseRoute,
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

}
