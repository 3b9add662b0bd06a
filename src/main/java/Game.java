import javax.microedition.lcdui.Graphics;

public class Game {
    public static int gameState;

    public static byte[][] tileGrid2;

    private static int[] viewBounds = new int[4];

    public static boolean[] pendingActions;

    public static final short[] directionAngles;

    public static final short[] spriteFramesA;

    public static final short[] altSpriteIds;

    private static int tickCounter;

    private static int cycleCounter;

    private static int countdown;

    private static byte count12;

    private static byte count20;

    private static byte count21;

    private static byte count12Flagged;

    private static byte count20Flagged;

    private static byte count21Flagged;

    static { cycleCounter = 0; tileGrid2 = (byte[][]) null;
        pendingActions = new boolean[5];
        // Indexed like dirDx/dirDy with y pointing down: direction 0 (0,+1) is 90 degrees,
        // direction 6 (+1,0) is 0.
        directionAngles = new short[] { 90, 135, 180, 225, 270, 315, 0, 45 };
        // Directions 0..3 use the first frame, 4..7 the second; altSpriteIds splits the same way.
        spriteFramesA = new short[] { 148, 148, 148, 148, 149, 149, 149, 149 };
        altSpriteIds = new short[] { 74, 74, 74, 74, 75, 75, 75, 75 }; }
    private static byte flaggedCount;

    private static Graphics graphics;

    public static int currentIndex;

    private static int animTicks;

    private static int fadeTimer;

    private static byte[] unitCol = new byte[3];
    private static byte[] unitRow = new byte[3];
    public static boolean[] enemyDead = new boolean[3];
    private static int[] unitHp = new int[3];

    private static int[] laneFlags = new int[4];
    private static final byte[] dirDx = new byte[] { 0, -1, -1, -1, 0, 1, 1, 1 };
    private static final byte[] dirDy = new byte[] { 1, 1, 0, -1, -1, -1, 0, 1 };

    public static int actionType;

    public static int actionTarget;

    public static byte actionPhase;

    private static int scrollX;

    private static int scrollY;

    private static int cursorX;

    private static int cursorY;

    private static byte[] indicesType22;
    private static byte[] activeIds;
    private static byte[] buildingIndices;
    private static int[] activeCooldown;
    private static int countType22;
    private static int buildingCount;
    private static int buildingCount2;

    private static int accumTicks;
    public static byte[][] buildingData;

    public static int objectCount;
    public static int parseDepth;

        /**
         * Payload length per sub-record type, not counting the type byte, so type bytes must be
         * 0..29.
         */
        private static final byte[] opLengths;
        /**
         * Sprite per object type; -1 means nothing is drawn.
         */
        private static final short[] spriteIdTable;
        /**
         * Types that get a health bar while active.
         */
        private static final boolean[] attackableTable;

    static { opLengths = new byte[] { 4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3 }; spriteIdTable = new short[] { 413, -1, -1, -1, -1, -1, -1, -1, 295, 296, 293, 294, 277, -1, 0, -1, -1, -1, 275, -1, 37, 1, -1, -1, -1, -1, -1, -1, 37 }; attackableTable = new boolean[] { false, false, false, false, false, false, false, false, true, true, true, true, false, false, true, false, false, false, true, false, true, true, false, false, false, false, false, false, false }; }

    private static int ammo;

    private static int playfieldX;
    private static int viewTop;
    private static int playfieldWidth;
    private static int baseHeight;

    private static int[][] markers = new int[20][3];
    private static int hitTimer;
    private static byte hitIndex;
    private static int cameraAngle2;
    private static int cameraZoom;
    private static boolean heightRising;
    private static int[] pointsX = new int[64];
    private static int[] pointsY = new int[64];
    private static int pointHead;
    private static int pointTimer;
    private static int totalTicks;
    private static boolean gameOver;
    private static int pendingSoundA;
    public static int levelIndex;

    private static final int[][] layoutGrid;

    static {
        layoutGrid = new int[][] { { 701, 700, 702 }, { 774, 773, 775 }, { 771, 772 }, { 765, 700, 700, 707, 706, 708, 700, 700, 766 }, { 694, 695, 696, 704, 703, 705, 699, 695, 697 } };
    }

        private static final short parseObjects(byte[] data, short offset) {
                parseDepth = 0;
        if (data == null) {
            return offset;
        }

        short pos = (short) (offset + 1);
        // The count is an unsigned byte, so at most 255 objects. That keeps every index storable
        // in a byte and read back with & 255.
        objectCount = data[offset] & 0xff;

        // A zero count leaves buildingData null rather than an empty array.
        buildingData = (byte[][]) null;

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
        // there in mode 3.
        flaggedCount = count12 = count20 = count21 = count12Flagged = count20Flagged = count21Flagged = 0;
        indexObjects();

        return pos;
    }

        private static final int getRecordSize(byte[] data, int index) {
        byte typeId = data[index++];

        byte size = opLengths[typeId];
        if (size >= 0) {
            return size;
        }

        return size;
    }

        private static final void indexObjects() {
        int type22 = 0;
        int buildings = 0;
        int carriers = 0;

        int i;
        byte type;
        // This first pass only counts, so the arrays below get exact sizes. Its type tests must
        // match the second pass, or the fill runs past an array end.
        for (i = 0; i < objectCount; ++i) {
            type = buildingData[i][6];

            if (type == 22) {
                ++type22;
            } else if (type == 23) {
                ++carriers;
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

        countType22 = type22;
        buildingCount = buildings;
        buildingCount2 = carriers;

                indicesType22 = activeIds = buildingIndices = null;
                activeCooldown = null;
        if (type22 > 0) {
            indicesType22 = new byte[type22];
        }

        if (buildings > 0) {
            activeIds = new byte[buildings];
            activeCooldown = new int[buildings];
        }

        if (carriers > 0) {
            buildingIndices = new byte[carriers];
        }

        int t22Pos = 0;
        int buildPos = 0;
        int carrierPos = 0;

        if (GameConfig.mode == 3) {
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
                                indicesType22[t22Pos++] = (byte) i;
            } else if (type == 23) {
                                buildingIndices[carrierPos++] = (byte) i;
            } else if ((type == 0 && buildingData[i][10] == 1) || type == 8
                    || type == 9 || type == 10 || type == 11
                    || type == 12 || type == 14 || type == 21
                    || type == 20 || type == 28 || type == 18) {
                                // A random start per object staggers the cooldown-driven blink and
                                // health-bar frames between objects.
                                activeCooldown[buildPos] = Game.randomRange(0, 500);
                                                activeIds[buildPos++] = (byte) i;
            }
        }
    }

        private static final void updateSpawners(int elapsed) {
        accumTicks += elapsed;
        if (accumTicks > 300) {
            // Any excess over 300 is dropped, so this fires at most once per call.
            accumTicks = 0;

            for (int n = 0; n < buildingCount2; ++n) {
                int idx = buildingIndices[n] & 255;
                if ((buildingData[idx][4] & 32) != 0) {
                    byte[] bs = buildingData[idx];
                    // Bytes 7..10 give an inclusive tile rectangle: x0, y0, x1, y1.
                    int x0 = bs[7] & 255;
                    int y0 = bs[8] & 255;
                    int x1 = bs[9] & 255;
                    int y1 = bs[10] & 255;

                    for (byte unit = 0; unit < 3; ++unit) {
                        if (!enemyDead[unit] && unitCol[unit] >= x0
                                && unitRow[unit] >= y0
                                && unitCol[unit] <= x1
                                && unitRow[unit] <= y1) {
                            enemyDead[unit] = true;
                        }
                    }

                    for (int ty = y0; ty < y1 + 1; ++ty) {
                        for (int tx = x0; tx < x1 + 1; ++tx) {
                            // tile centre in 8-bit fixed point
                            int px = tx * 20 + 10 << 8;
                            // For example, tile 3 gives 3*20+10 = 70 px, stored as 17920.
                            int py = ty * 20 + 10 << 8;
                            if (Game.isOnScreen(Game.toScreenCoord(px >> 8, false),
                                    Game.toScreenCoord(py >> 8, true), 20) && Game.isTileFree((byte) tx, (byte) ty)
                                    && !Game.isBridgeTile((byte) tx, (byte) (ty + 1))) {
                                // 1280 is 5 px in 8-bit fixed point. The same jitter goes on both
                                // axes, so bursts shift along a diagonal.
                                int jitter = Game.randomRange(-1280, 1280);
                                int bx = px + jitter;
                                int by = py + jitter;
                                Game.spawnBurst(bx, by, (byte) 3, 1, 1, 180, -1);
                                Game.spawnBurst(bx, by, (byte) 4, 20, 3, 180, Game.randomRange(8, 11));
                            }
                        }
                    }
                }
            }
        }
    }

        private static final void tickCooldowns(int dt) {
        for (int i = 0; i < countType22; ++i) {
            int objIdx = indicesType22[i] & 255;
            byte flags = buildingData[objIdx][4];
            if ((flags & 2) == 0) {
                continue;
            }

            byte[] bs = buildingData[objIdx];
            int base = 6;

            // 16-bit countdown stored big-endian in bytes 9..10, reload value in 7..8
            int timer = (bs[base + 3] & 255) << 8 | bs[base + 4] & 255;
            // A countdown of zero never runs and never reloads, so that object stays idle here.
            if (timer > 0) {
                int remaining = timer - dt;
                bs[base + 3] = (byte) (remaining >> 8 & 255);
                bs[base + 4] = (byte) (remaining & 255);

                if (remaining <= 0) {
                                        if ((flags & 1) == 0) {
                        // Clears flag bit 2. Without flag bit 1 the object fires once and goes
                        // inactive; with it, the object keeps repeating.
                        buildingData[objIdx][4] &= -3;
                    }

                    Game.enqueueSound(objIdx);
                    // The reload overwrites the negative remainder, so overshoot is not carried
                    // over. For example, a countdown of 256 with dt 300 gives -44, fires, then
                    // restarts from bytes 7..8.
                    bs[base + 3] = bs[base + 1];
                    bs[base + 4] = bs[base + 2];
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
            byte[] bs = buildingData[objIdx];
            short spriteId = spriteIdTable[type];

            if (spriteId < 0) {
                return;
            }

            byte cellX = (byte) (bs[0] & 255);
            byte cellY = (byte) (bs[1] & 255);

            // Type 9 is drawn at the diagonal neighbour cell (+1, +1).
            if (type == 9) {
                ++cellX;
                ++cellY;
            }

            int px = Game.toScreenCoord(cellX * 20 + 10, false);
            int py = Game.toScreenCoord(cellY * 20 + 10, true);

            // Sprite 55 goes under types 0 and 12 only while bit 16 is clear.
            if ((flags & 16) == 0 && (type == 12 || type == 0)) {
                Engine.drawSprite(px, py, 55);
            }

                        if (type == 28) {
                byte cellX2 = (byte) (bs[2] & 255);
                byte cellY2 = (byte) (bs[3] & 255);
                int px2 = Game.toScreenCoord(cellX2 * 20 + 10, false);
                int py2 = Game.toScreenCoord(cellY2 * 20 + 10, true);

                graphics.setColor(11141120);

                // The line is horizontal when the x span exceeds the y span, otherwise vertical.
                if (px2 - px > py2 - py) {
                    graphics.drawLine(px - 10, py, px2 - 10, py);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 10 - 2, py - 2, 4, 4);
                    graphics.fillRect(px2 - 10 - 2, py - 2, 4, 4);
                } else {
                    graphics.drawLine(px, py - 20, px, py2 - 10);
                    graphics.setColor(10066329);
                    graphics.fillRect(px - 2, py - 20 - 2, 4, 4);
                    graphics.fillRect(px - 2, py2 - 10 - 2, 4, 4);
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
                        frame = bs[7] == 1 ? 274 : 277;
                    } else {
                        frame = bs[7] == 1 ? 275 : 278;
                    }
                } else if (activeCooldown[slot] >= 2000
                        && (activeCooldown[slot] / 100 % 3 != 1 || activeCooldown[slot] >= 3500)) {
                    // Returning here also skips the path markers drawn at the end.
                    return;
                } else {
                    frame = bs[7] == 1 ? 276 : 279;
                }

                Engine.drawSprite(px, py, frame);
            }

            Game.drawPathMarkers(cellX, (byte) (cellY + 1), px, false);
        }
    }

    private static final void drawHealthBar(int slot) {
        int objIdx = activeIds[slot] & 255;
        byte flags = buildingData[objIdx][4];
        byte type = buildingData[objIdx][6];

        if ((flags & 2) == 0) {
            return;
        }

        if (attackableTable[type]) {
            // Type 14 shows no bar while bit 16 is set.
            if (type == 14 && (flags & 16) != 0) {
                return;
            }

            byte[] bs = buildingData[objIdx];

            byte cellX = (byte) (bs[0] & 255);
            byte cellY = (byte) (bs[1] & 255);

            if (type == 9) {
                ++cellX;
                ++cellY;
            }

            // Six frames at 100 units each, for example cooldown 1234 gives 12 % 6 = 0.
            int frame = activeCooldown[slot] / 100 % 6;
            Engine.drawFrame(Game.toScreenCoord(cellX * 20 + 10, false),
                    Game.toScreenCoord(cellY * 20 + 10, true), 806, frame);
        }
    }

    private static void updateScroll(int elapsed) {
        switch (actionPhase) {
        case 1:
        case 4:
            int dirX = -1;
            int dirY = -1;

            // The step is elapsed*10 in 8-bit fixed point. For example, elapsed 50 gives 500, just
            // under 2 px.
            int step = elapsed * 40 >> 2;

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
            if (Game.updateCamera()) {
                Game.drawChangedRegion(viewBounds[2], viewBounds[3],
                        viewBounds[0], viewBounds[1]);
            }

            // On arrival, phase 1 moves on to phase 2. Phase 4 ends the action and sets gameState
            // to 1.
            if (scrollX >> 8 == cursorX && scrollY >> 8 == cursorY) {
                if (actionPhase == 1) {
                    actionPhase = 2;
                } else {
                    actionPhase = 0;
                    gameState = 1;
                }
            }
            break;

        case 2:
            // Phase 2 runs the action on every call while it stays in that phase.
            GameConfig.performAction(Engine.getActionData(actionType), actionTarget,
                    actionType);
            break;

        default:
            break;
        }
    }

        private static final void startStage(int level, int sound) {
        cameraAngle2 = 0;
        cameraZoom = 256;
        pointTimer = 0;
        totalTicks = 0;
        gameOver = false;
        pendingSoundA = sound;
        levelIndex = level;
        heightRising = true;
        playfieldX = 14;
        viewTop = 28;
        // These give playfieldWidth 226 and baseHeight 131.
        playfieldWidth = playfieldX + 240 - 28;
        baseHeight = viewTop + 0 + 103;

        for (int i = 0; i < 20; ++i) {
            // An x of -1 marks a free slot; drawScreen draws only markers with x above zero.
            markers[i][0] = -1;
        }

        pointHead = 0;
        for (int i = 0; i < 64; ++i) {
            // -256 becomes -1 after >> 8, which ends the trail walk at never-written slots.
            pointsY[i] = -256;
        }

        gameState = 3;
        Engine.setScreen(9);
        hitIndex = -1;
        hitTimer = 0;

        if (pendingActions[2]) {
            pendingActions[2] = false;
            Game.drawStatus();
        }
    }

    private static final void drawScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        int savedTop = viewTop;
        int sx = playfieldX;
        int row = viewTop + 51;
        Engine.drawSprite(sx, row, 768);

        for (; sx < playfieldWidth; sx += 12) {
            Engine.drawSprite(sx, row, 767);
        }

        Engine.drawSprite(120, row, 769);
        Engine.drawSprite(playfieldWidth - 11, row, 770);

        // trail of recorded points, newest first, from a 64-entry ring buffer
        graphics.setColor(16711680);
        // The walk goes backwards from the newest entry and wraps from 0 to 63.
        int idx = pointHead - 1;
        int prevX = playfieldX;
        // The trail starts at the left edge, raised by cameraAngle2/1024 of baseHeight.
        int prevY = baseHeight - (baseHeight * cameraAngle2 >> 10);

        for (int n = 0; n < 64; ++n) {
            if (idx < 0) {
                idx = 63;
            }

            // pointsX is in 1/4096 of the width, for example 2048 gives 113 + 14 = 127.
            int px = (pointsX[idx] * playfieldWidth >> 12) + playfieldX;
            int py = pointsY[idx] >> 8;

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
                    if (m == hitIndex) {
                        // The hit animation advances one frame per 100 units of hitTimer.
                        Engine.drawFrame(mx, my, 825, hitTimer / 100);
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
