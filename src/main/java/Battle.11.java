import javax.microedition.lcdui.Graphics;

public class Battle {
    public static int gameState;
    public static boolean[] firstTimeFlags = new boolean[5];
    public static final short[] baseFrames = {74, 74, 74, 74, 75, 75, 75, 75};
    public static final short[] altFrames = {111, 111, 111, 111, 112, 112, 112, 112};
    private static int pressedKeys = 0;
    private static Graphics graphics;
    private static int originX;
    private static int originY;
    private static int limitX;
    private static int limitY;
    private static int columns;
    private static int mapStride;
    private static int rows;
    public static byte currentPhase = 0;
    public static int[] unitX = new int[3];
    public static int[] unitY = new int[3];
    private static int[] unitState = new int[3];
    private static boolean firePressed;
    public static int[] unitAction = new int[3];
    public static byte[] unitBonus = new byte[3];
    private static int[] counters = new int[4];
    public static byte[][] objects;
    public static int objectCount;
    private static int energy;
    private static int barX;
    private static int barWidth;
    private static int barHeight;
    private static int[][] targets = new int[20][3];
    private static int spawnTimer;
    private static int hitTimer;
    private static byte hitTarget;
    private static int cursorLevel;
    private static int power;
    private static boolean cursorRising;
    private static int[] trailX = new int[64];
    private static int[] trailY = new int[64];
    private static int trailIndex;
    private static int trailTimer;
    private static int elapsed;
    private static int lastPressTime;
    private static boolean finished;
    private static int powerFailScript;
    public static int powerWinScript;
    public static byte rewardUnit;
    private static final int[] stageWeights = {10, 30, 30, 30};
    public static boolean loseCounts;
    private static int slotFailScript = -1;
    public static int slotWinScript = -1;
    private static int slotElapsed;
    public static int reelCount = 3;
    public static int symbolCount = 11;
    public static int[][] reels;
    public static int stoppedReels;
    private static int reelTimer;
    private static int reelDelay;
    private static int[] reelOffsets;
    private static int reelSpeed;
    private static final int[] panelColors = {3158346, 6316410, 3882072, 3158346};
    private static final short[] symbolFrames;
    private static final short[] symbolIcons;
    private static final int[] panelHeights = {2, 8, 40, 8};
    private static short[] tiles;
    public static boolean mapReady;
    private static int timeLeft;
    public static int mapId;
    private static int mapWidth;
    private static int mapHeight;
    public static boolean mapActive;
    private static int viewX;
    private static int viewY;
    private static int spotCount;
    private static byte[] spotTypes;
    private static boolean[] spotOpened;
    private static byte[] spotX;
    private static byte[] spotY;
    private static int selectedSpot;
    private static int tileSize;
    private static int treasuresLeft;
    private static int trapsHit;
    public static boolean mapWon;
    public static int currentObject;

    private static final void updatePowerGame(int delta) {
        byte stage = 3;
        elapsed += delta;
        trailTimer += delta;
        spawnTimer += delta;
        if (hitTarget > -1) {
            hitTimer += delta;
            if (hitTimer >= 400) {
                hitTimer = 0;
                hitTarget = -1;
            }
        }
        if (trailTimer > 100) {
            // cursorLevel runs 0..900 on a 1024 scale. With barHeight 200 and level 512, y is 100.
            // It is stored with 8 fraction bits.
            int y = barHeight - (barHeight * cursorLevel >> 10);
            trailX[trailIndex] = 0;
            trailY[trailIndex] = y << 8;
            trailIndex++;
            if (trailIndex == 64) {
                trailIndex = 0;
            }
            trailTimer -= 100;
        }
        if (spawnTimer > 600) {
            // A negative x marks a free slot. If none is free, spawnTimer keeps growing and the
            // next freed slot is filled at once.
            for (byte target = 0; target < 20; target++) {
                if (targets[target][0] < 0) {
                    targets[target][0] = 0;
                    int y = barHeight - (barHeight * cursorLevel >> 10);
                    targets[target][1] = y << 8;
                    // Restarting at -200..200 makes the next spawn come 400 to 800 ms later.
                    spawnTimer = random(-200, 200);
                    targets[target][2] = random(0, 1);
                    break;
                }
            }
        }
        // find the stage reached by the current power
        int threshold = 0;
        for (byte step = 0; step < 4; step++) {
            stage = step;
            threshold += stageWeights[3 - step];
            if (power < threshold * 900 / 100) {
                break;
            }
        }
        if (firePressed && energy > 0) {
            firePressed = false;
            lastPressTime = elapsed;
            // Every press costs energy, even when nothing is hit.
            energy -= 32;
            int center = barX + (barWidth >> 1);
            for (byte target = 0; target < 20; target++) {
                // Target x is a 0..4096 fraction of barWidth. A hit needs the bar center within 11
                // pixels of the target, and only the first overlapping target counts.
                int left = (targets[target][0] * barWidth >> 12) + barX - 11;
                if (left < center && center < left + 23) {
                    if (targets[target][2] == 0) {
                        hitTarget = target;
                        power += 100;
                        if (power > 900) {
                            power = 900;
                        }
                        break;
                    }
                    power -= 100;
                    if (power < 0) {
                        power = 0;
                    }
                    break;
                }
            }
        } else if (elapsed - lastPressTime > 3000) {
            power -= 50;
            if (power < 0) {
                power = 0;
            }
            lastPressTime = elapsed;
        }
        if (!cursorRising) {
            // The cursor bounces between 0 and the current power at 1.5 units per ms, so more
            // power means a taller swing.
            cursorLevel -= delta * 3 / 2;
            if (cursorLevel < 0) {
                cursorLevel = 0;
                cursorRising = true;
            }
        } else {
            cursorLevel += delta * 3 / 2;
            if (cursorLevel > power) {
                cursorLevel = power;
                cursorRising = false;
            }
        }
        for (byte target = 0; target < 20; target++) {
            if (targets[target][0] >= 0) {
                if ((targets[target][0] * barWidth >> 12) + barX + 11 > barX + barWidth) {
                    targets[target][0] = -1;
                } else {
                    // At 3 units per ms a target crosses the 4096 range in about 1.4 seconds.
                    // Trail points move at the same rate.
                    targets[target][0] += delta * 3;
                }
            }
        }
        for (byte point = 0; point < 64; point++) {
            trailX[point] += delta * 3;
        }
        if (!finished) {
            int failed = 0;
            if (power <= 0) {
                failed = 1;
            }
            // Running out of energy fails only before stage 3. With power at 0 the stage is always
            // 0, so fail and win cannot both fire at once.
            if (stage < 3 && energy <= 0) {
                failed = 1;
            }
            if (failed == 1) {
                finished = true;
                if (powerFailScript >= 0) {
                    runScript(powerFailScript);
                }
                spawnEffect(153, unitX[0], unitY[0]);
            }
            if (stage == 3) {
                playJingle((byte) 5);
                finished = true;
                if (powerWinScript >= 0) {
                    runScript(powerWinScript);
                }
                if (rewardUnit >= 0) {
                    unitAction[rewardUnit] = 6 + unitBonus[rewardUnit];
                    chooseRoute(rewardUnit);
                }
                spawnEffect(152, unitX[0], unitY[0]);
            }
            // on the last level the objects of type 12 and 18 are unlocked or locked by the result
            if (rewardUnit == -1 && GameConfig.level == GameConfig.levelCount - 1) {
                if (failed != 0) {
                    showDialog((byte) 3, 156);
                    for (int n = 0; n < objectCount; n++) {
                        if (objects[n][6] == 12) {
                            objects[n][4] &= ~2;
                        } else if (objects[n][6] == 18) {
                            objects[n][4] &= ~2;
                        }
                    }
                } else {
                    for (int n = 0; n < objectCount; n++) {
                        if (objects[n][6] == 12) {
                            objects[n][4] |= 2;
                        } else if (objects[n][6] == 18) {
                            objects[n][4] &= ~2;
                        }
                    }
                }
            }
        }
        // Once finished, every later call switches the mode again.
        if (finished) {
            Engine.setMode(10);
            Engine.onModeEnd();
        }
    }

    private static final void startSlots(int winScript, int failScript) {
        slotWinScript = winScript;
        slotFailScript = failScript;
        reels = new int[reelCount][symbolCount];
        reelOffsets = new int[reelCount];
        for (int reel = 0; reel < reelCount; reel++) {
            // Offsets are 4096 per symbol step. The unsigned shift keeps the value non-negative
            // before the modulo.
            reelOffsets[reel] = (nextRandom() >>> 1) % 4096;
            for (int slot = 0; slot < symbolCount; slot++) {
                reels[reel][slot] = (nextRandom() >>> 1) % 10;
            }
        }
        // make sure every reel holds the same symbol at least once
        int symbol = (nextRandom() >>> 1) % 10;
        for (int reel = 0; reel < reelCount; reel++) {
            reels[reel][(nextRandom() >>> 1) % symbolCount] = symbol;
        }
        slotElapsed = 0;
        stoppedReels = 0;
        // The division comes first. With 5 levels at level 2 the delay is 10000 - 1000*2 = 8000
        // ms. It stays above 5000 since the level is below levelCount.
        reelDelay = 10000 - 5000 / GameConfig.levelCount * GameConfig.level;
        reelTimer = reelDelay;
        // With 5 levels at level 2, 6 + 12/5 = 8 units per ms, about 512 ms per symbol.
        reelSpeed = 6 + 6 * GameConfig.level / GameConfig.levelCount;
        gameState = 4;
        Engine.setMode(9);
        if (firstTimeFlags[0]) {
            firstTimeFlags[0] = false;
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
        int height = reelCount * 25 + 8;
        drawPanel(left, rowY, width, height, (byte) 1);
        graphics.setClip(9, 23, width - 2, height - 4);
        rowY += 16;
        for (int reel = 0; reel < reelCount; reel++) {
            // Centers the row, then shifts it by the offset scaled to 0..19 pixels. An offset of
            // 2048 moves it 9 pixels.
            int x = 7 + (width >> 1) + 9 - (19 * symbolCount >> 1) + (reelOffsets[reel] * 19 >> 12);
            if (reel == stoppedReels) {
                graphics.setColor(16777215);
                if (symbolCount * 19 >= width - 4) {
                    graphics.fillRect(9, rowY - 9 - 3, width - 2, 24);
                } else {
                    graphics.fillRect(x - 9, rowY - 9 - 3, symbolCount * 19 - 1, 24);
                }
                graphics.setColor(panelColors[0]);
                if (symbolCount * 19 >= width - 4) {
                    graphics.fillRect(7 + (width + 4 >> 1), rowY - 9, width - 4 >> 1, 19);
                } else {
                    graphics.fillRect(x + (symbolCount * 19 - 19 >> 1), rowY - 9, symbolCount * 19 >> 1, 19);
                }
            }
            if (reel != 1) {
                for (int slot = 0; slot < symbolCount; slot++) {
                    // Slot symbolCount/2 is the pay line; frame 251 marks it once the reel has
                    // stopped.
                    Engine.drawFrame(x, rowY, reel < stoppedReels && slot == symbolCount >> 1 ? 251 : 250);
                    Engine.drawFrame(x, rowY, symbolFrames[reels[reel][slot]]);
                    x += 19;
                }
            } else {
                // the middle reel runs the other way
                for (int slot = symbolCount - 1; slot > 0; slot--) {
                    Engine.drawFrame(x, rowY, reel < stoppedReels && slot == symbolCount >> 1 ? 251 : 250);
                    Engine.drawFrame(x, rowY, symbolFrames[reels[reel][slot]]);
                    x += 19;
                }
            }
            if (reel == stoppedReels) {
                Engine.drawFrame(7 + (width >> 1) + (symbolCount % 2 != 0 ? 0 : 9), rowY, 252);
                Engine.drawFrame(7 + (width >> 1) + (symbolCount % 2 != 0 ? 0 : 9), rowY, 251);
                Engine.drawFrame(7 + (width >> 1) + (symbolCount % 2 != 0 ? 0 : 9), rowY, symbolFrames[reels[reel][symbolCount >> 1]]);
            }
            rowY += 25;
        }
        graphics.setColor(0);
        // Black strips at both edges hide symbols scrolling past the panel border.
        graphics.fillRect(7, 23, 9, height - 4);
        graphics.fillRect(7 + width - 9, 23, 9, height - 4);
        graphics.setClip(0, 0, 240, 320);
        int bandY = 249;
        for (int band = 0; band < panelHeights.length; band++) {
            graphics.setColor(panelColors[band]);
            graphics.fillRect(0, bandY, 240, panelHeights[band]);
            bandY += panelHeights[band];
        }
        for (int slot = -1; slot <= 1; slot++) {
            int iconX = 120 + slot * 31;
            Engine.drawFrame(iconX, 320, 253);
            if (slot + 1 < stoppedReels) {
                Engine.drawFrame(iconX + 1, 255, symbolIcons[reels[slot + 1][symbolCount >> 1]]);
            }
        }
        int frameX = 0;
        int frameY = 320;
        Engine.drawFrame(frameX, frameY, 228);
        for (int tile = 0; tile < 8; tile++) {
            Engine.drawFrame(frameX + 12 + tile * 30, frameY, 227);
        }
        Engine.drawFrame(frameX + 240 - 12, frameY, 229);
        drawTimer(120, 299, reelTimer);
    }

    private static final void rotateReel(int reel) {
        // Shifts every symbol one slot up and wraps the last into slot 0: [a,b,c] becomes [c,a,b].
        int carried = reels[reel][symbolCount - 1];
        for (int slot = 0; slot < symbolCount; slot++) {
            int current = reels[reel][slot];
            reels[reel][slot] = carried;
            carried = current;
        }
    }

    private static final void updateSlots(int delta) {
        // Taken before input is handled, so the result is judged on the update after the last reel
        // stops.
        int allStopped = stoppedReels == reelCount ? 1 : 0;
        slotElapsed += delta;
        if (firePressed || allStopped != 0) {
            firePressed = false;
            if (allStopped == 0) {
                // A zero offset snaps the stopped reel exactly onto the pay line.
                reelOffsets[stoppedReels] = 0;
                stoppedReels++;
                reelTimer = stoppedReels < reelCount ? reelDelay : reelTimer;
            }
        }
        // once the first reel is stopped the others stop by themselves after a delay
        if (reelTimer > 0 && stoppedReels > 0 && stoppedReels < reelCount) {
            reelTimer -= delta;
            if (reelTimer <= 0) {
                reelOffsets[stoppedReels] = 0;
                stoppedReels++;
                reelTimer = stoppedReels < reelCount ? reelDelay : 0;
            }
        }
        for (int reel = 0; reel < reelCount; reel++) {
            if (reel >= stoppedReels) {
                // Odd reels count the offset down and wrap below 0; even reels count up and wrap
                // above 4096. Both rotate the symbol array the same way.
                if (reel % 2 == 1) {
                    reelOffsets[reel] -= delta * reelSpeed;
                    if (reelOffsets[reel] < 0) {
                        reelOffsets[reel] += 4096;
                        rotateReel(reel);
                    }
                } else {
                    reelOffsets[reel] += delta * reelSpeed;
                    if (reelOffsets[reel] > 4096) {
                        reelOffsets[reel] -= 4096;
                        rotateReel(reel);
                    }
                }
            }
        }
        if (allStopped != 0) {
            int matched = 1;
            // A win needs every reel's pay-line symbol equal to the first reel's.
            for (int reel = 1; reel < reelCount; reel++) {
                if (reels[reel][symbolCount >> 1] != reels[0][symbolCount >> 1]) {
                    matched = 0;
                    break;
                }
            }
            if (matched == 0 && slotFailScript >= 0) {
                if (loseCounts) {
                    playJingle((byte) 9);
                }
                runScript(slotFailScript);
                spawnEffect(153, unitX[0], unitY[0]);
            }
            if (matched == 1 && slotWinScript >= 0) {
                playJingle((byte) 8);
                runScript(slotWinScript);
                spawnEffect(152, unitX[0], unitY[0]);
            }
            // The object's bit 2 is cleared after a win, or after a loss when loseCounts is set,
            // never on level 0.
            if (GameConfig.level > 0 && (matched != 0 || matched == 0 && loseCounts)) {
                objects[currentObject][4] &= ~2;
            }
            Engine.setMode(10);
            return;
        }
    }

    private static final void buildMapFrame() {
        int width = mapWidth;
        int index = 0;
        // top two rows
        for (int column = 0; column < width; column++) {
            tiles[index + width] = 695;
            if (index == 0) {
                tiles[index++] = 701;
            } else if (column == width - 1) {
                tiles[index++] = 702;
            } else {
                tiles[index++] = 700;
            }
        }
        tiles[width] = 694;
        tiles[width + width - 1] = 697;
        // gate in the middle of the top edge
        int gateColumn = (width >> 1) - 4;
        tiles[gateColumn++ + width] = 696;
        tiles[gateColumn + width] = 704;
        tiles[gateColumn++] = 707;
        for (int n = 0; n < 5; n++) {
            tiles[gateColumn + width] = 703;
            tiles[gateColumn++] = 706;
        }
        tiles[gateColumn + width] = 705;
        tiles[gateColumn++] = 708;
        tiles[gateColumn + width] = 699;
        // bottom two rows
        int bottomRow = (mapHeight - 2) * width;
        tiles[bottomRow] = 693;
        tiles[bottomRow + width - 1] = 688;
        tiles[bottomRow + width] = 690;
        tiles[bottomRow + width + width - 1] = 691;
        bottomRow++;
        for (int column = 1; column < width - 1; column++) {
            tiles[bottomRow + width] = 689;
            tiles[bottomRow++] = 692;
        }
    }

    public static final void loadMap(byte[] data, short offset, int index) {
        mapWidth = 0;
        mapHeight = 0;
        tiles = null;
        spotCount = 0;
        spotTypes = null;
        spotOpened = null;
        spotX = null;
        spotY = null;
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
        mapWidth = data[cursor];
        short tilePos = (short) (heightPos + 1);
        // Four rows are added for the two frame rows above and the two below the stored tiles,
        // which is why copying starts at row 2.
        mapHeight = data[heightPos] + 4;
        tiles = new short[mapHeight * mapWidth];
        int tileIndex = mapWidth << 1;
        for (int n = 0; n < (mapHeight - 4) * mapWidth; n++) {
            tiles[tileIndex++] = (short) ((data[tilePos] & 0xff) << 8 | data[tilePos + 1] & 0xff);
            tilePos += 2;
        }
        short spotPos = (short) (tilePos + 1);
        int count = data[tilePos] & 0xff;
        spotCount = count;
        spotTypes = new byte[count];
        spotOpened = new boolean[count];
        spotX = new byte[count];
        spotY = new byte[count];
        for (int spot = 0; spot < count; spot++) {
            spotX[spot] = data[spotPos];
            // Shifted by 2 to match the two frame rows added above the stored tiles.
            spotY[spot] = (byte) (data[spotPos + 1] + 2);
            spotTypes[spot] = data[spotPos + 2];
            spotPos = (short) (spotPos + 3);
            spotOpened[spot] = false;
        }
        selectedSpot = random(0, spotCount - 1);
        pressedKeys = 0;
        buildMapFrame();
        for (int spot = 0; spot < spotCount; spot++) {
            if (spotTypes[spot] == 0) {
                // Counts on from its current value, so startMap must reset treasuresLeft before
                // each load.
                treasuresLeft++;
            }
        }
    }

    public static final void startMap(int id, int seconds) {
        mapId = id;
        timeLeft = seconds * 1000;
        trapsHit = 0;
        treasuresLeft = 0;
        gameState = 5;
        mapActive = false;
        mapReady = false;
        pressedKeys = 0;
        Engine.setMode(9);
    }

    public static final void playResultSound() {
        if (mapWon) {
            playJingle((byte) 6);
            spawnEffect(152, unitX[0], unitY[0]);
        } else {
            playJingle((byte) 7);
            for (byte unit = 0; unit < 3; unit++) {
                damageSquad(unit, 5);
                // Offsets are within 2560 of unit 0 on each axis. The last argument is 0 for unit
                // 0 and grows with the unit index.
                queueEvent(unitX[0] + random(-2560, 2560), unitY[0] + random(-2560, 2560), 813, (byte) 0, 880, unit * random(300, 900));
            }
            spawnEffect(153, unitX[0], unitY[0]);
        }
        if (GameConfig.level > 0) {
            objects[currentObject][4] &= ~2;
        }
    }

    private static final void drawMap() {
        if (!mapActive) {
            return;
        }
        // The view position has 8 fraction bits and is placed at the screen center (120, 160).
        int left = -(viewX >> 8) + 0 + 120;
        int top = -(viewY >> 8) + 0 + 160;
        if (!mapReady) {
            tileSize = 14;
            // Half the map size in pixels with 8 fraction bits: 20 tiles of 14 pixels give 140
            // pixels, stored as 35840.
            viewX = mapWidth * tileSize << 7;
            viewY = mapHeight * tileSize << 7;
            mapReady = true;
            initMapView(240, 320, mapWidth, mapHeight, 0, 0, false, tileSize);
            drawCentered(viewX >> 8, viewY >> 8);
        }
        drawMapArea(viewX >> 8, viewY >> 8, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        int centerX = mapWidth * tileSize >> 1;
        drawTimer(centerX + (tileSize >> 1) + left, tileSize + top, timeLeft);
        Engine.drawFrame(spotX[selectedSpot] * tileSize + left, spotY[selectedSpot] * tileSize + top, 387);
    }

    private static final void updateMap(int delta) {
        int done = 0;
        int won = 0;
        if (firstTimeFlags[1]) {
            firstTimeFlags[1] = false;
            drawStatus();
        }
        // time runs ten times faster after a trap was hit
        if (trapsHit > 0) {
            timeLeft -= delta * 10;
        } else {
            timeLeft -= delta;
        }
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        // move the selection to the previous or next unopened spot
        if ((pressedKeys & 1) != 0) {
            pressedKeys &= ~1;
            // Steps at most spotCount times. If every spot is open, the selection returns to where
            // it started.
            for (int n = 0; n < spotCount; n++) {
                selectedSpot--;
                if (selectedSpot < 0) {
                    selectedSpot = spotCount - 1;
                }
                if (!spotOpened[selectedSpot]) {
                    break;
                }
            }
        } else if ((pressedKeys & 2) != 0) {
            pressedKeys &= ~2;
            for (int n = 0; n < spotCount; n++) {
                selectedSpot++;
                if (selectedSpot == spotCount) {
                    selectedSpot = 0;
                }
                if (!spotOpened[selectedSpot]) {
                    break;
                }
            }
        }
        if (firePressed) {
            firePressed = false;
            if (!spotOpened[selectedSpot]) {
                spotOpened[selectedSpot] = true;
                byte sx = spotX[selectedSpot];
                byte sy = spotY[selectedSpot];
                // Rows are indexed by mapStride, not mapWidth.
                int tileIndex = sy * mapStride + sx;
                // replace the closed tile with its opened form
                int frame = 722;
                switch (tiles[tileIndex]) {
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
                tiles[tileIndex] = (short) frame;
                // Type 0 is a treasure, type 1 a trap, and any other type ends the game lost at
                // once.
                if (spotTypes[selectedSpot] == 0) {
                    treasuresLeft--;
                } else if (spotTypes[selectedSpot] == 1) {
                    trapsHit++;
                    startMove(sx * tileSize << 8, sy * tileSize << 8, (byte) 5, 75, 5, 1, 10);
                } else {
                    done = 1;
                    won = 0;
                }
                drawCentered(viewX >> 8, viewY >> 8);
            }
        }
        // Later checks override earlier ones. Clearing the last treasure wins even when time ran
        // out, but a second trap always loses. A map without treasures ends won on the first
        // update.
        if (timeLeft <= 0) {
            done = 1;
            won = 0;
        }
        if (treasuresLeft == 0) {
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
            mapActive = false;
            Engine.setMode(10);
        }
    }
}
