import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
    public final static int PHASE_RUNNING = 1, PHASE_MENU = 2, PHASE_EVENT_PLAYBACK = 3,
            PHASE_SELECT_UNIT = 4, PHASE_SHOW_ERROR = 5, PHASE_BATTLE_SETUP = 6,
            PHASE_SELECT_CELL = 7, PHASE_SCROLL_VIEW = 8;
    public static int gameState;
    // When true, the render frame just fills the screen black instead of drawing the game.
    public static boolean clearScreen = false;
    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileGrid2 = null;
    private static short[][] tileFlags = null;
    private static int[] cameraPos = new int[4];
    public static boolean[] pendingActions = new boolean[5];
    public final static short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};
    public final static short[] boostFrames = {409, 411, 412, 408, 406, 407, 405, 410};
    public final static short[] spriteFramesA = {148, 148, 148, 148, 149, 149, 149, 149},
            altSpriteIds = {74, 74, 74, 74, 75, 75, 75, 75},
            spriteFramesB = {111, 111, 111, 111, 112, 112, 112, 112};
    private static int tickCounter, countdown;
    public static byte[] eventCounts = new byte[14];
    private static byte bombCount, count12, count20, count21, count12Flagged, count20Flagged, count21Flagged;
    private static Graphics graphics;
    public static short mapDataPos;
    private final static short[] ornamentTiles = {610, 620, 616, 619, 614, 615, 617, 618, 612, 613, 611},
            cornerTiles = {-260, -270, -266, -269, -264, -265, -267, -268, -262, -263, -261},
            edgeTiles = {675, 685, 681, 684, 679, 680, 682, 683, 677, 678, 676},
            innerTiles = {629, 639, 635, 638, 633, 634, 636, 637, 631, 632, 630};
    private static short[] tileCost;
    private static byte[] terrainType;
    public static byte autoMode;
    public static int currentIndex;
    public static boolean paused = false;
    private static int elapsedTicks, cursorTicks, clipX, animTicks, fadeTimer;
    private static int boardLeft, cellWidth, cellHeight;
    public static boolean initialized = false;
    public static Image spriteSheet;
    public static Graphics backGraphics;
    private static int auxTimer, comboCount = 0;
    public final static short[] tileIds = {254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266};
    private static int selectedIndex = -1;
    public static byte bonusPoints;
    public static int[] unitX = new int[3], unitY = new int[3];
    public static int[] actorTileX = new int[3], actorTileY = new int[3];
    private static byte[] unitCol = new byte[3], unitRow = new byte[3];
    public static boolean[] isHeavy = new boolean[3];
    private static byte[] enemyState = new byte[3];
    public static boolean[] enemyDead = new boolean[3];
    public static byte[] armor = new byte[3];
    private static byte[] unitPhase = new byte[3];
    public static boolean[] frightened = new boolean[3];
    public static byte[] itemDir = new byte[3];
    public static int[] itemTimer = new int[3];
    private static int[] unitHp = new int[3];
    public static short[] enemyTrackIndex = new short[3];
    private static short lastX2;
    private static short lastY2;
    private static int animAngle, pendingBonus;
    private static boolean dirty;
    private static byte[] playerPathLength;
    private static byte[][] enemyPathX, enemyPathY;
    private static byte[] enemyPathLength;
    public static boolean armorEnabled = false;
    public static int[] actorAlive = new int[3];
    public static byte[] ammo2 = new byte[3];
    public static byte difficulty;
    private static int[] laneFlags = new int[4];
    private static int animTimer, lastCount = 0;
    private static int[] unitType;
    private static byte[] unitTileX;
    private static int[] unitHealth;
    private static int unitCount, queueSize;
    public static byte actionPhase;
    private static int[] activeCooldown;
    private static int buildingCount;
    public static boolean rendered;
    private static int ammo;
    public static int[][] delayGrid;
    public static int animStage;
    private static int cursorX2, cursorY2;
    public static boolean alive;
    private static byte animActive;
    private static int[] msgLife;

    public static int updateFrame(int delta) {
        int rawDelay = Engine.frameDelay;
        // The frame delay is clamped to 1..300 so no timer stalls or jumps too far in one frame. A
        // delay of 0 becomes 1, and 1000 becomes 300.
        int delay = (rawDelay < 1) ? 1 : (rawDelay > 300) ? 300 : rawDelay;

        if (dirty) {
            dirty = false;
            if (gameState == PHASE_MENU) {
                resetMenu();
                gameState = PHASE_RUNNING;
            } else if (gameState == PHASE_RUNNING) {
                if (animStage == 0) {
                    buildMenu();
                }
            }
        }

        switch (gameState) {
            case PHASE_RUNNING:
                if (animStage == 0 || animStage == 3) {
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
                        processItems(delay);
                        assignTargets();
                        updateUnits2(delay);
                    }

                    if (alive) {
                        tickTime(delay);
                    }

                    updateTimers(delay);
                    updateMessages(delay);
                }

                // Stage 3 runs both the simulation block above and movement. Stages 1, 2, 4 and 5
                // run movement only.
                if (animStage != 0) {
                    updateMovement(delay);
                }

                if (animActive == 1) {
                    advanceAnimation(delay);
                }
                break;

            case PHASE_MENU:
                handleInput();
                break;

            case PHASE_EVENT_PLAYBACK:
                advanceTimers(delay);
                break;

            case PHASE_SELECT_UNIT:
                updateRows(delay);
                break;

            case PHASE_SHOW_ERROR:
                updateCursor(delay);
                break;

            case PHASE_BATTLE_SETUP:
                requestExit(delay);
                break;

            case PHASE_SELECT_CELL:
                tickMoveRange(delay);
                updateSpawners(delay);
                updateEffects(delay);
                // This phase runs its own spawner and effect updates, then returns. Sounds,
                // cooldowns, events and tick are all skipped while it lasts.
                return 0;

            case PHASE_SCROLL_VIEW:
                updateScroll(delay);
                break;
        }

        if (autoMode != 1 && autoMode != 2) {
            processSounds(delay);
        }

        // These cooldowns only grow; nothing here caps or resets them.
        tickCooldowns(delay);

        // Tick cooldowns
        for (int i = 0; i < buildingCount; i++) {
            activeCooldown[i] += delay;
        }

        updateSpawners(delay);
        updateEffects(delay);
        updateEvents(delay);

        // tick runs only in an automatic mode, with no pending config delay, no black screen, and
        // no message still alive.
        if (autoMode == 0 || GameConfig.delayTicks > 0 || clearScreen) {
            return 0;
        }

        // Check if any messages are active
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
        if (gameState == PHASE_EVENT_PLAYBACK || gameState == PHASE_SELECT_UNIT || gameState == PHASE_SHOW_ERROR) {
            hideBoard = true;
        }

        if (!hideBoard) {
            drawMap(cameraPos[0], cameraPos[1], 0, 0);
        }
        graphics.setClip(0, 0, 240, 320);

        // The first frame after a reset draws no board contents. rendered is only set at the end
        // of a frame.
        if (!hideBoard && rendered) {
            for (int i = 0; i < unitCount; i++) {
                if (unitHealth[i] <= 0 && unitType[i] != 6) {
                    drawUnit(i);
                }
            }
            drawTileLayer();
            drawQueue(0, queueSize);
            drawActors();
            drawEffects();
            if (animStage == 0) {
                drawCursor();
            }
            drawMessages();
            drawOverlay();
        }

        if (!hideBoard) {
            drawHud();
        }
        if (!hideBoard) {
            drawStatusBar();
        }
        // The transition is drawn during stages 1, 2, 4 and 5.
        if (!hideBoard && (animStage == 5 || animStage == 4 || animStage == 2 || animStage == 1)) {
            drawTransition();
        }

        if (animActive == 1) {
            drawAnimation();
        }

        switch (gameState) {
            case PHASE_MENU:
                drawMenu();
                break;

            case PHASE_EVENT_PLAYBACK:
                drawEventPlayback();
                break;

            case PHASE_SELECT_UNIT:
                drawUnitSelection();
                break;

            case PHASE_SHOW_ERROR:
                drawError();
                drawErrorMessage();
                break;

            case PHASE_BATTLE_SETUP:
                drawBattleSetup();
                break;
        }

        if (!rendered) {
            rendered = true;
        }
        return 0;
    }

    public static void initBoard() {
        createMapImage(240, 320, mapWidth, mapHeight, 1, 1, true, 20);
        clearEventSlots();
    }

    // 释放资源图片
    public static void releaseImages() {
        // Dropping the references lets the images be collected. System.gc is only a request.
        spriteSheet = null;
        backGraphics = null;
        System.gc();
    }

    public static void loadLevel(int level) {
        byte[] data = (byte[]) Engine.loadResource(55);
        int pos = 0;
        // Resource 55 holds a count byte, a 16-bit big-endian size, then 3 bytes per tile: a
        // 2-byte cost and a 1-byte terrain type. Three tiles take 1 + 2 + 9 = 12 bytes.
        int tileCount = data[pos++] & 255;
        tileCost = new short[tileCount];
        // terrainType is sized from the header value plus one, not from tileCount. The header must
        // therefore be at least tileCount - 1.
        terrainType = new byte[((data[pos] & 255) << 8 | data[pos + 1] & 255) + 1];
        pos += 2;
        for (int i = 0; i < tileCount; i++) {
            // 16-bit big-endian: (high << 8) | low
            tileCost[i] = (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
            pos += 2;
            terrainType[i] = data[pos++];
        }

        int offset = 0;
        byte[] mapData = (byte[]) Engine.loadResource(GameConfig.levelOffsets[level]);
        // The layout is a width byte, a height byte, then width*height flag bytes, then
        // width*height grid bytes. A 12x16 map ends at offset 2 + 192 + 192 = 386.
        mapWidth = mapData[offset++];
        mapHeight = mapData[offset++];

        tileGrid2 = new byte[mapHeight][mapWidth];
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

        // Read second map layer (tileGrid2)
        for (y = 0; y < mapHeight; ++y) {
            for (x = 0; x < mapWidth; ++x) {
                int idx = mapData[offset++] & 255;
                if (idx > -1) {
                    tileGrid2[y][x] = (byte) idx;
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
                    if (getTileType((byte) (x - 1), y) != 0 && (tileGrid2[y][x - 1] & 255) != findTileIndex(464)) {
                        adjacencyMask = (byte) (adjacencyMask | 1);
                    }

                    if (getTileType(x, (byte) (y - 1)) != 0 && (tileGrid2[y - 1][x] & 255) != findTileIndex(460)) {
                        adjacencyMask = (byte) (adjacencyMask | 2);
                    }

                    if (getTileType((byte) (x + 1), y) != 0 && (tileGrid2[y][x + 1] & 255) != findTileIndex(464)) {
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
                    if (findTileIndex(610) == tileGrid2[y][x]) {
                        tileGrid2[y][x] = findTileIndex(ornamentTiles[adjacencyMask]);
                    } else if (findTileIndex(-260) == tileGrid2[y][x]) {
                        tileGrid2[y][x] = findTileIndex(cornerTiles[adjacencyMask]);
                    } else if (findTileIndex(675) == tileGrid2[y][x]) {
                        tileGrid2[y][x] = findTileIndex(edgeTiles[adjacencyMask]);
                    } else if (findTileIndex(629) == tileGrid2[y][x]) {
                        tileGrid2[y][x] = findTileIndex(innerTiles[adjacencyMask]);
                    }
                }
            }
        }

    }

    public static void loadStartPositions(int level) {
        int offset = 0;
        byte[] data = (byte[]) Engine.loadResource(GameConfig.levelOffsets[level] + 1);

        short currentPos = loadUnits(data, (short) offset);
        currentPos = parseObjects(data, currentPos);

        // The group count byte sits at currentPos. Each group is a size byte followed by size
        // two-byte entries. Counts of 2 with sizes 3 and 1 skip 1 + 7 + 3 bytes.
        short pos = (short) (currentPos + 1);
        int countTiles = data[currentPos];

        // Skip the tile groups, two bytes per entry
        for (int i = 0; i < countTiles; ++i) {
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

    private static void clearTileOccupied(byte col, byte row) {
        if (row > -1 && row < tileFlags.length && col > -1 && col < tileFlags[row].length) {
            // -513 is every bit except 512, so only the blocked flag is cleared and the tile index
            // is kept.
            tileFlags[row][col] &= -513;
        }

    }

    private static final boolean isTileFree(byte col, byte row) {
        if (row >= 0 && row <= tileFlags.length && col >= 0 && col <= tileFlags[row].length) {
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
        tileFlags[row][col] = (short) findTileIndex(tileId);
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
            return tileIdx < 0 ? -1 : tileCost[tileIdx];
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

        for (int length = tileCost.length; idx < length; ++idx) {
            if (tileCost[idx] == value) {
                return (byte) idx;
            }
        }

        return -1;
    }

    private static final int getTileValue(byte col, byte row) {
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            // Grid byte 255 means an empty cell.
            int idx = (byte) (tileGrid2[row][col] & 255) & 255;
            return idx != -1 && idx != 255 ? tileCost[idx] : -1;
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
                    tileGrid2[row][col] = findTileIndex(463);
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
                        && (getTileType(col, (byte) (row - 1)) == 0 || getTileType(col, (byte) (row - 1)) == 0
                                || getTileType(col, (byte) (row - 1)) == 5)) {
                    if (tileValue == 786) {
                        tileGrid2[row][col] = findTileIndex(788);
                    } else if (tileValue == 778) {
                        tileGrid2[row][col] = findTileIndex(779);
                    } else {
                        tileGrid2[row][col] = findTileIndex(799);
                    }

                    if (getTileId(col, row) != -1) {
                        // -1 removes the tile index. The clear that follows also drops the blocked
                        // bit, since -1 has it set.
                        tileFlags[row][col] = -1;
                        clearTileOccupied(col, row);
                    }
                } else if (tileValue == 460 && isTileFree(col, (byte) (row - 2))) {
                    tileGrid2[row][col] = findTileIndex(463);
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
        return getTileType(col, row) == 6 ? true : false;
    }

    private static boolean isSolidTile(byte col, byte row) {
        return getTileValue(col, row) == 800 ? true : false;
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
        animStage = 0;
        cursorX2 = -1;
        cursorY2 = -1;
        armorEnabled = false;
        selectedIndex = -1;
        lastY2 = -1;
        lastX2 = -1;
        enemyPathX = new byte[3][16];
        enemyPathY = new byte[3][16];
        playerPathLength = new byte[3];
        enemyPathLength = new byte[3];

        for (int i = 0; i < 3; i++) {
            // Each actor starts at 6 plus its ammo2 value.
            actorAlive[i] = 6 + ammo2[i];
            isHeavy[i] = false;
            armor[i] = 0;
            enemyTrackIndex[i] = -1;
            enemyDead[i] = false;
            frightened[i] = false;
            itemDir[i] = 0;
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
            unitPhase[i] = 0;
            // Unit 0 starts in state 0 and the others in state 1.
            if (i == 0) {
                enemyState[i] = 0;
            } else {
                enemyState[i] = 1;
            }
        }

        initActors();
        if (GameConfig.gameMode == 2) {}
        placeUnit((byte) 0, (int) unitCol[0], (int) unitRow[0]);
        return pos;
    }

}
