import javax.microedition.lcdui.Graphics;

/**
 * Battle map state and rendering of units, selection markers and the HUD.
 */
public class Battle {
    // Map dimensions
    private static byte mapWidth;

    private static byte mapHeight;

    /**
     * Indexed [row][column]; drawPathMarkers compares entries against findTileIndex(464).
     */
    public static byte[][] tileGrid2 = null;

    private static short[][] tileFlags = null;

    public static boolean[] pendingActions = new boolean[5];

    // Sprite ids indexed by facing.
    public static final short[] boostFrames = {409, 411, 412, 408, 406, 407, 405, 410};

    public static final short[] spriteFramesA = {148, 148, 148, 148, 149, 149, 149, 149};

    public static final short[] altSpriteIds = {74, 74, 74, 74, 75, 75, 75, 75};

    public static final short[] spriteFramesB = {111, 111, 111, 111, 112, 112, 112, 112};

    private static byte cursorX;

    private static byte cursorY;

    // Graphics object for rendering
    private static Graphics graphics;

    public static byte autoMode;

    public static int currentIndex;

    public static boolean paused;

    // Sprite ids selected by an actor's actorAlive value.
    public static final short[] tileIds = {
            254, 255, 256, 257, 258, 259, 260, 261, 262, 263,
            264, 265, 266
    };

    /**
     * -1 means no unit is selected; drawUnitSprite compares this with unit indices to choose the
     * selected sprites and the progress arc.
     */
    private static int selectedIndex = -1;

    public static byte bonusPoints;

    public static int[] actorTileX = new int[3];

    public static int[] actorTileY = new int[3];

    private static byte[] unitCol = new byte[3];

    private static byte[] unitRow = new byte[3];

    public static boolean[] isHeavy = new boolean[3];

    public static byte[] unitFacing2 = new byte[3];

    private static byte[] pendingOrder = new byte[3];

    public static byte[] armor = new byte[3];

    public static boolean[] frightened = new boolean[3];

    public static int[] itemTimer = new int[3];

    private static int[] unitHp = new int[3];

    public static short[] enemyTrackIndex = new short[3];

    private static short lastX2;
    private static short lastY2;
    private static int animAngle;
    public static boolean armorEnabled = false;
    public static int[] actorAlive = new int[3];
    public static byte[] ammo2 = new byte[3];
    private static int[] moveAccumulator = new int[3];
    private static byte modeLock;
    // Sprite ids indexed by facing, then by animation frame.
    private static short[][] spritesFacing = {{321, 322, 323, 324}, {317, 318, 319, 320}, {325, 326, 327, 328},
            {305, 306, 307, 308}, {309, 310, 311, 312}, {301, 302, 303, 304}, {297, 298, 299, 300},
            {313, 314, 315, 316}};
    private static short[][] spritesHighlight = {{440, 441, 442, 443}, {436, 437, 438, 439}, {444, 445, 446, 447},
            {424, 425, 426, 427}, {428, 429, 430, 431}, {420, 421, 422, 423}, {416, 417, 418, 419},
            {432, 433, 434, 435}};
    private static short[][] spritesGeneral = {{175, 176, 177, 178}, {171, 172, 173, 174}, {179, 180, 181, 182},
            {159, 160, 161, 162}, {163, 164, 165, 166}, {155, 156, 157, 158}, {151, 152, 153, 154},
            {167, 168, 169, 170}};
    private static short[][] spritesInfantry = {{100, 101, 102, 103}, {96, 97, 98, 99}, {104, 105, 106, 107},
            {84, 85, 86, 87}, {88, 89, 90, 91}, {80, 81, 82, 83}, {76, 77, 78, 79}, {92, 93, 94, 95}};

    private static short[][] spritesRanged = {{137, 138, 139, 140}, {133, 134, 135, 136}, {141, 142, 143, 144},
            {121, 122, 123, 124}, {125, 126, 127, 128}, {117, 118, 119, 120}, {113, 114, 115, 116},
            {129, 130, 131, 132}};

    /**
     * Any platform other than 1 counts as wide, and the HUD is then drawn at the top of the
     * screen.
     */
    private static final boolean isWideScreen = Engine.getPlatform() != 1;

    // Per-unit-type statistics; column 1 is used as the health bar maximum.
    private static final byte[][] unitStats = {
            {18, 10, 3, 50, 50},
            {18, 12, 2, 40, 40},
            {10, 15, 3, 60, 50},
            {18, 8, 2, 50, 50},
            {20, 30, 4, 60, 60},
            {15, 15, 2, 40, 50},

            {0, 30, 2, 0, 50}
    };

    // Per-unit state arrays
    private static int[] unitType;

    private static int[] targetX;

    private static int[] targetY;

    private static byte[] unitTileX;

    private static byte[] unitTileY;

    private static byte[] unitFacing;

    private static int[] unitAnimTicks;

    private static int[] unitAngle;

    private static byte[] unitMode;

    private static byte[] unitState;

    private static short[] unitTargetIndex;

    private static int[] idleTicks;

    private static int[] unitHealth;

    private static boolean[] attacking;

    private static boolean[] moving;

    private static int[] cooldown;

    private static int[] cooldown2;

    private static byte[] activeIds;

    private static byte[] buildingIndices;

    private static int buildingCount;

    private static int buildingCount2;

    public static byte[][] buildingData;

    public static int bonusValue;

    public static boolean alive;

    public static byte animFrame2;

    /**
     * Looks up the 9x9 neighbourhood table for the position of (x2, y2)
     * relative to (x1, y1), rotated by the given direction. Returns -1 when
     * the position lies outside the table.
     */
    private static byte getAdjacentTile(byte x1, byte y1, byte x2, byte y2, byte direction, byte brightnessScale, boolean isTracking) {
        byte[] offsets;
        int originX;
        int originY;
        // Even and odd directions use separate 9x9 tables (81 entries, read at row * 9 + col) with
        // different origins.
        if (direction % 2 == 0) {
            offsets = offsetsEven;
            originX = 4;
            originY = 2;
        } else {
            offsets = offsetsOdd;
            originX = 6;
            originY = 2;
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
        int col = relX + originX;
        int row = relY + originY;
        if (col >= 0 && col < 9 && row >= 0 && row < 9) {
            return offsets[row * 9 + col];
        }
        return -1;
    }

    /**
     * Walks a line between two tiles and returns its cost, or 99 when the
     * target is out of range or the line is blocked. With includeFogOfWar set
     * the range is ignored and blocking building areas are tested instead of
     * terrain.
     */
    private static byte pathCost(byte x1, byte y1, byte x2, byte y2, byte stance, boolean includeFogOfWar) {
        byte distX = (byte) Math.abs(x1 - x2);
        byte distY = (byte) Math.abs(y1 - y2);

        // Both axis distances must fit within stance, so the range is a square around the start;
        // the fog-of-war walk has no range limit.
        if (!includeFogOfWar && (distX > stance || distY > stance)) {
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
                if (includeFogOfWar) {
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
            if (includeFogOfWar) {
                if (isInsideZone(x1, y1)) {
                    return 99;
                }
                continue;
            }
            if (getTileType(x1, y1) == 1 || getOverlayType(x1, y1) == 7 || getTileType(x1, y1) == 6) {
                return 99;
            }
        }
        return (byte) (distY + distX * 40 / 100);
    }

    /**
     * Returns whether the tile lies inside the area of a blocking building.
     */
    private static boolean isInsideZone(byte x, byte y) {
        for (int n = 0; n < buildingCount2; n++) {
            // Indices and bounds are masked so they read as 0..255, and bounds are inclusive on
            // every side.
            int id = buildingIndices[n] & 0xff;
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
     * Returns the direction (0..7) from (dx, lx2) toward (ly1, ly2).
     */
    private static final byte getDirection(byte dx, byte lx2, byte ly1, byte ly2) {
        // A larger target x yields 7, 6 or 5 for a larger, equal or smaller y; a smaller x yields
        // 1, 2 or 3; the same x yields 4 for a smaller y and 0 otherwise, including the same tile.
        if (ly1 > dx) {
            return ly2 > lx2 ? (byte) 7 : ly2 < lx2 ? (byte) 5 : 6;
        } else if (ly1 < dx) {
            return ly2 > lx2 ? (byte) 1 : ly2 < lx2 ? (byte) 3 : 2;
        } else {
            if (ly2 < lx2) {
                return 4;
            }
            return 0;
        }
    }

    /**
     * Adds an offset to a direction, wrapping the result into 0..7.
     */
    private static final byte wrapDirection(byte dx, byte d) {
        byte d0 = (byte) (dx + d);
        // Repeats so any offset wraps: 6 + 5 = 11 becomes 3, and 2 - 5 = -3 becomes 5.
        while (d0 < 0 || d0 > 7) {
            if (d0 < 0) {
                d0 = (byte) (d0 + 8);
            } else if (d0 > 7) {
                d0 = (byte) (d0 - 8);
            }
        }
        return d0;
    }

    /**
     * Draws the actor with the given index.
     */
    private static void drawUnit(int index) {
        int x = toScreenCoord(actorTileX[index], false);
        int y = toScreenCoord(actorTileY[index], true);

        // Clamp to the bounds of the sprite table.
        int rawValue = actorAlive[index] > tileIds.length - 1 ? tileIds.length - 1 : actorAlive[index] < 0 ? 0 : actorAlive[index];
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
            if (rawValue == -1) {
                drawHealthBar(x, y - 32, 20, 10, 6 + ammo2[index], actorAlive[index]);
            } else {
                Engine.drawSprite(x, y + 32 - 5, tileIds[rawValue]);
            }
            return;
        } else if (rawValue == -1) {
            if (actorAlive[index] <= 0) {
                Engine.drawSprite(x, y, 254);
            } else {
                drawHealthBar(x, y - 32, 20, 10, 6 + ammo2[index], actorAlive[index]);
            }
        } else {
            Engine.drawSprite(x, y, tileIds[rawValue]);
        }

        Engine.drawSprite(x, y, 55);

        byte normalizedDirection = unitFacing2[index];
        if (normalizedDirection % 2 != 0) {
            normalizedDirection = (normalizedDirection + 1) > 7 ? (byte) 0 : (byte) (normalizedDirection + 1);
        }

        if (actorAlive[index] > 0) {
            // A frame lasts 150 accumulator units and the cycle repeats every 600: 450 gives frame
            // 3, 700 gives frame 0.
            int animFrame = (moveAccumulator[index] / 150) % 4;

            if (!isHeavy[index]) {
                animFrame = 0;
            }

            Engine.drawSprite(x, y, spritesFacing[unitFacing2[index]][animFrame]);
            if (armorEnabled) {
                Engine.drawSprite(x, y, spritesHighlight[unitFacing2[index]][animFrame]);
            }
            if (frightened[index] && itemTimer[index] > 80) {
                Engine.drawSprite(x, y, boostFrames[unitFacing2[index]]);
            }
            // Redraws scenery in the actor's column and the two beside it, starting one row below,
            // so that it overlaps the sprite.
            drawPathMarkers(unitCol[index], (byte) (unitRow[index] + 1), x, false);
            drawPathMarkers((byte) (unitCol[index] - 1), (byte) (unitRow[index] + 1), x, false);
            drawPathMarkers((byte) (unitCol[index] + 1), (byte) (unitRow[index] + 1), x, false);
        } else {
            Engine.drawSprite(x, y, spritesFacing[unitFacing2[index]][0]);
        }
    }


    /**
     * Redraws the tiles and objects below a sprite at screen column x so they
     * overlap it, walking down row by row while something was drawn.
     */
    private static void drawPathMarkers(byte gx, byte y, int x, boolean vertical) {
        // Drawing is limited to a 40 px strip centred on x, intersected with the 240x320 screen.
        graphics.setClip(x - 20, 0, 40, 320);
        graphics.clipRect(0, 0, 240, 320);

        byte startRow = y;

        int wide = 1;
        byte lastInUse = -1;
        // Walks down row by row from y, and stops after a row whose centre column drew nothing or
        // whose tile is off the map or not free.
        while (wide != 0) {
            lastInUse++;
            wide = 0;
            for (int col = vertical ? -1 : 0; col < (vertical ? 2 : 1); col++) {
                byte tileX = (byte) (gx + col);
                byte tileY = (byte) (y + lastInUse);

                if (tileX < 0 || tileX >= mapWidth ||
                        tileY < 0 || tileY >= mapHeight || !isTileFree(tileX, tileY)) {
                    break;
                }

                // For the first two rows, a tile matching findTileIndex(464) within three rows
                // below, in this column or a neighbour, stops the scan of this row.
                if (lastInUse < 2) {
                    boolean acrossEmpty = false;
                    for (byte k = 0; k < 3 && tileY + k < mapHeight; k++) {
                        if (tileGrid2[tileY + k][tileX] == findTileIndex(464) ||
                                tileX > 1 && tileGrid2[tileY + k][gx - 1] == findTileIndex(464) ||
                                tileX < mapWidth - 1 && tileGrid2[tileY + k][gx + 1] == findTileIndex(464)) {
                            acrossEmpty = true;
                            break;
                        }
                    }
                    if (acrossEmpty) {
                        break;
                    }
                }

                int hexTile = getTileValue(tileX, tileY);
                byte tileType = getTileType(tileX, tileY);

                if ((tileType == 1 || tileType == 5 || isBridgeTile(tileX, tileY)) && hexTile != 800) {
                    Engine.drawSprite(toScreenCoord(tileX * 20, false), toScreenCoord(tileY * 20, true), hexTile);
                    wide = 1;
                }

                // objects in the three columns around the centre
                for (byte t = -1; t < 2 && tileX + t >= 0 && tileX + t < mapWidth && tileY >= 0 && tileY < mapHeight
                        && isTileFree((byte) (tileX + t), tileY); t++) {
                    int edgeTile = getTileId((byte) (tileX + t), tileY);
                    if (edgeTile > 0 && edgeTile != 459 && edgeTile != 490
                            && edgeTile != 621 && edgeTile != 622 && edgeTile != 623) {
                        Engine.drawSprite(toScreenCoord((tileX + t) * 20, false), toScreenCoord(tileY * 20, true), edgeTile);
                        if (t == 0) {
                            wide = 1;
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
        if (enemyTrackIndex[0] == -1 && lastY2 == -1 && lastX2 == -1 || pendingOrder[2] == 1) {
            return;
        }

        int count = 0;
        short collitem;
        // modeLock 0 and 1 track a unit from enemyTrackIndex[0] and skip dead ones. Mode 3 treats
        // lastX2 as a building index, and mode 2 treats lastY2 as a row-major tile index.
        if (modeLock != 0 && modeLock != 1) {
            if (modeLock == 3) {
                collitem = lastX2;
            } else {
                collitem = lastY2;
            }
        } else {
            collitem = enemyTrackIndex[0];
            if (enemyTrackIndex[0] == -1 || unitHealth[enemyTrackIndex[0]] < 1) {
                return;
            }
        }

        int x = 0;
        int y = 0;
        switch (modeLock) {
            case 0: {
                x = toScreenCoord(targetX[collitem], false);
                y = toScreenCoord(targetY[collitem] - 23 + 4, true);
                // animAngle 0..1000 maps to 180..0 degrees in 16.16 fixed point. The pulse doubles
                // for a heavy or frightened actor 0 and is capped at 18 px.
                int cursorRadius = (GameConfig.sin(((1000 - animAngle) << 16) / 1000 * 180 >> 16) >> 6) + 6;
                if (isHeavy[0] || frightened[0]) {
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
            // Falls through so it shares the four marker sprites with case 1; the modeLock check
            // there keeps these building coordinates.
            case 3:
                x = toScreenCoord((buildingData[collitem][0] & 0xff) * 20 + 10, false);
                y = toScreenCoord((buildingData[collitem][1] & 0xff) * 20 + 10, true);
                // fall through
            case 1:
                if (modeLock == 1) {
                    x = toScreenCoord(targetX[collitem], false);
                    y = toScreenCoord(targetY[collitem], true);
                }
                Engine.drawSprite(x, y, 285);
                Engine.drawSprite(x, y, 286);
                Engine.drawSprite(x, y, 287);
                Engine.drawSprite(x, y, 288);
                break;
            case 2: {
                // Example: with mapWidth 12, tile 30 is column 6, row 2, centred at (130, 50)
                // before toScreenCoord.
                x = toScreenCoord(((collitem % mapWidth) * 20) + 10, false);
                y = toScreenCoord(((collitem / mapWidth) * 20) + 10, true);
                int iTile = getTileId((byte) (collitem % mapWidth), (byte) (collitem / mapWidth));
                // Tiles 792 and 794 widen the frame to span this tile and the one to its right
                // (792) or its left (794).
                if (iTile == 792) {
                    Engine.drawSprite(x + 20, y - 20, 289);
                    Engine.drawSprite(x, y - 20, 290);
                    Engine.drawSprite(x + 20, y, 291);
                    Engine.drawSprite(x, y, 292);
                } else if (iTile == 794) {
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
        final int Zoom = 1;
        // The HUD sits at the top on wide screens and at the bottom otherwise, and the text is
        // offset 6 px toward the screen interior.
        int y = (isWideScreen) ? 10 : 310;

        Engine.setRegion(51, 0);
        Engine.drawText(String.valueOf(bonusPoints), 0, Zoom, 238, y + (isWideScreen ? 6 : -6), 40);

        // The icon sits 10 px left of the counter text ending at x 238, so its x depends on the
        // text width.
        Engine.drawSprite(240 - Engine.measureText(Engine.getFont(), String.valueOf(bonusPoints), 0, Zoom) - 10, y, 294);

        if (alive) {
            if (bonusValue > 0) {
                drawTime(25, y, bonusValue);
            }
        }
    }

    /**
     * Draws the unit with the given index, with its state markers and
     * health bars.
     */
    private static void drawUnitSprite(int index) {
        int x = toScreenCoord(targetX[index], false);
        int y = toScreenCoord(targetY[index], true);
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
            drawPathMarkers(unitTileX[index], unitTileY[index], x, true);
            drawPathMarkers(unitTileX[index], (byte) (unitTileY[index] + 1), x, true);

            return;
        }

        byte normalizedDirection = unitFacing[index];
        if (normalizedDirection % 2 != 0) {
            normalizedDirection = (normalizedDirection + 1) > 7 ? (byte) 0 : (byte) (normalizedDirection + 1);
        }

        // Modes 2 and 3 use the static sprites further down, with no shadow, animation or health
        // bar.
        if (unitMode[index] != 2 && unitMode[index] != 3) {
            Engine.drawSprite(x, y, 55);
            // Uses the same 150-tick frame timing as actors, and a unit that is not moving always
            // shows frame 0.
            int animFrame = unitAnimTicks[index] / 150 % 4;
            if (!moving[index]) {
                animFrame = 0;
            }
            if (unitType[index] == 1) {
                Engine.drawSprite(x, y, spritesInfantry[unitFacing[index]][animFrame]);
            } else if (unitType[index] == 4) {
                Engine.drawSprite(x, y, spritesRanged[unitFacing[index]][animFrame]);
            } else if (unitType[index] == 6) {
                Engine.drawSprite(x, y, 414);
            } else {
                Engine.drawSprite(x, y, spritesGeneral[unitFacing[index]][animFrame]);
            }
            if (unitState[index] == 4) {
                // marker circling the unit
                int angle = (Math.abs(unitAngle[index] << 16) / 1000 * 360 >> 16) % 360;
                Engine.drawSprite(x + (GameConfig.cos(angle) >> 5), y + (GameConfig.sin(angle) >> 6) - 20,
                        449 + (angle < 180 ? 1 : 0));
            }
            drawPathMarkers(unitTileX[index], (byte) (unitTileY[index] + 1), x, true);
            if (pendingOrder[2] == 1 && index == enemyTrackIndex[2]) {
                Engine.drawSprite(x, y, 388);
            }
            if (unitState[index] != 4 && cooldown2[index] > 0) {
                Engine.drawSprite(x, y, 70);
            }
            if (unitMode[index] == 1) {
                // The shift binds after the addition, so on the last stage a type 4 unit's maximum
                // doubles: with animFrame2 2, 30 + 2 * 3 = 36 becomes 72.
                drawHealthBar(x, y - 32, 20, 10,
                        unitStats[unitType[index]][1] + animFrame2 * 3
                                << (GameConfig.currentStage == GameConfig.stageCount - 1 && unitType[index] == 4 ? 1 : 0),
                        unitHealth[index]);
                // Targets without flag 0x10 get a bar 27 px above the building centre that empties
                // as idleTicks climbs to 3000.
                if (unitTargetIndex[index] > -1 && (buildingData[unitTargetIndex[index]][4] & 0x10) == 0) {
                    byte buildingX = (byte) (buildingData[unitTargetIndex[index]][0] & 0xff);
                    byte buildingY = (byte) (buildingData[unitTargetIndex[index]][1] & 0xff);
                    int barX = toScreenCoord(buildingX * 20 + 10, false);
                    int barY = toScreenCoord(buildingY * 20 + 10, true);
                    barY -= 27;
                    drawHealthBar(barX, barY, 20, 10, 3000, 3000 - idleTicks[index]);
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
            int count = GameConfig.sin((unitAngle[index] << 16) / 3000 * 90 >> 16) % 360;

            graphics.setColor(0);
            graphics.fillArc(x - 8, y - 39, 14, 14, 0, 360);
            graphics.setColor(0xAA00);
            graphics.fillArc(x - 6, y - 37, 10, 10, 0, count);
        }

        drawPathMarkers(unitTileX[index], (byte) (unitTileY[index] + 1), x, true);
    }
}
