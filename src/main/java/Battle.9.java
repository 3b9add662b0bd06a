import javax.microedition.lcdui.Graphics;

public class Battle {
  private static byte mapWidth;
  private static byte mapHeight;
  public static byte[][] tileGrid2 = (byte[][]) null;
  private static short[][] tileFlags = (short[][]) null;
  private static int[] cameraPos = new int[4];
  public static boolean[] statusFlags = new boolean[5];
  public static final short[] spriteIds = {148, 148, 148, 148, 149, 149, 149, 149};
  public static final short[] halfSpriteIds = {74, 74, 74, 74, 75, 75, 75, 75};
  private static int tickCounter = 0;
  private static int countdown;
  private static byte cursorCol;
  private static byte cursorRow;
  private static byte targetCol;
  private static byte targetRow;
  private static Graphics graphics;
  private static short[] tileCost;
  private static byte[] terrainType;
  public static int savePoint;
  public static boolean battleActive;
  private static int markX;
  private static int markY;
  private static int markTimer;
  public static byte battlePhase = 0;
  public static byte selectEvent;
  public static int[] unitPosX = new int[3];
  public static int[] unitPosY = new int[3];
  public static int[] actorTileX = new int[3];
  public static int[] actorTileY = new int[3];
  private static byte[] unitCol = new byte[3];
  private static byte[] unitRow = new byte[3];
  private static byte[] enemyState = new byte[3];
  public static boolean[] unitOnFire = new boolean[3];
  public static byte[] burnTimer = new byte[3];
  private static int[] unitCounters = new int[3];
  public static short[] enemyTrackIndex = new short[3];
  private static byte[][] enemyPathX;
  private static byte[][] enemyPathY;
  private static byte[] enemyPathLength;
  public static int[] actorAlive = new int[3];
  public static byte[] unitDirection = new byte[3];
  private static byte[] unitTileX;
  private static byte[] unitTileY;
  private static byte[] effectKind = new byte[400];
  private static int[] effectPosX = new int[400];
  private static int[] effectPosY = new int[400];
  private static int[] effectVelX = new int[400];
  private static int[] effectVelY = new int[400];
  private static int[] effectLife = new int[400];
  private static final int[] effectDurations = {0, 300, 300, 900, 800, 800, 300};
  private static int effectCount;
  private static int alarmTick;
  private static int alarmTimer;
  private static int alarmX;
  private static int alarmY;
  private static int fireTimer;
  private static int fireTick;
  private static int fireX;
  private static int fireY;
  private static int sirenTimer;
  private static int sirenTick;
  private static int sirenX;
  private static int sirenY;
  private static int[] eventX = new int[20];
  private static int[] eventY = new int[20];
  private static short[] eventType = new short[20];
  private static short[] eventDuration = new short[20];
  private static short[] eventDelay = new short[20];
  private static short[] eventElapsed = new short[20];
  private static byte[] eventRepeat = new byte[20];
  private static short eventIndex;
  private static long randomSeed = System.currentTimeMillis();
  public static boolean rendered;
  public static byte[][] buildingData;
  public static int parseDepth;
  public static byte[] soundQueue = new byte[16];
  public static byte[] soundStep = new byte[16];
  public static short[] soundTimer = new short[16];
  private static int viewOffsetX;
  private static int viewOffsetY;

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
      if (actorTileX[i] < cx - minDistance && actorTileX[i] > cx + minDistance && actorTileY[i] < cy - minDistance && actorTileY[i] > cy + minDistance)
        return false;
      if (enemyState[i] == 2) {
        int ex = enemyPathX[i][enemyPathLength[i] - 1] * 20;
        int ey = enemyPathY[i][enemyPathLength[i] - 1] * 20;
        if (ex < col * 20 - minDistance && ex > col * 20 + minDistance && ey < row * 20 - minDistance && ey > row * 20 + minDistance)
          return false;
      }
      if (enemyTrackIndex[i] == -1) continue;
      short j = enemyTrackIndex[i];
      // A pathCost of 99 means no route and rejects the spawn.
      if (pathCost(col, row, unitTileX[j], unitTileY[j], (byte) 4, false) == 99) return false;
    }
    return true;
  }

  private static final byte getTileType(byte col, byte row) {
    // The mask gives 0..255; indexes past terrainType read as type 0.
    int idx = tileGrid2[row][col] & 0xFF;
    if (idx < 0 || idx > terrainType.length - 1) return 0;
    return terrainType[idx];
  }

  private static final byte getTileCost(byte col, byte row) {
    // Off-map, cleared (-1) or hidden tiles all count as cost 1.
    if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight || tileFlags[row][col] == -1
        || !isTileVisible(col, row)) return 1;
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

  private static final void interactTile(int row, int col) {
    int tileId = getTileId((byte) row, (byte) col);
    // Positions are fixed point with 8 fraction bits and 20 px tiles. 2560 is 10 px, half a tile,
    // and nextRandom() % 2560 can be negative, so the burst lands within 10 px of the tile centre.
    // Here row is the horizontal tile index: tileGrid2 and tileFlags are indexed [col][row].
    int wx = (row * 20 << 8) + 2560 + nextRandom() % 2560;
    int wy = (col * 20 << 8) + 2560 + nextRandom() % 2560;

    int angle;
    // The burst angle follows where unit 0 stands relative to this tile, in 45 degree steps.
    if (unitCol[0] - row == 0 && unitRow[0] - col < 0) angle = 0;
    else if (unitCol[0] - row < 0 && unitRow[0] - col < 0) angle = 45;
    else if (unitCol[0] - row < 0 && unitRow[0] - col == 0) angle = 90;
    else if (unitCol[0] - row < 0 && unitRow[0] - col > 0) angle = 135;
    else if (unitCol[0] - row == 0 && unitRow[0] - col > 0) angle = 180;
    else if (unitCol[0] - row > 0 && unitRow[0] - col > 0) angle = 225;
    else if (unitCol[0] - row > 0 && unitRow[0] - col == 0) angle = 270;
    else angle = 315;
    spawnBurst(wx, wy, (byte) 1, 45, 3, angle, 10);

    if (tileId < 1) {
      if ((isBreakable((byte) row, (byte) col) || tileGrid2[col][row] == tileIndexOf(460)) && tileGrid2[col][row] != tileIndexOf(802)
          && tileGrid2[col][row] != tileIndexOf(803) && tileGrid2[col][row] != tileIndexOf(804) && isTileVisible((byte) row, (byte) col)) {
        // Replaces the tile through tileFlags; certain costs pick from a second set of three ids
        // instead of two.
        int newId = 551 + randomRange(0, 1);
        int gridIdx = (byte) (tileGrid2[col][row] & 0xff) & 0xff;
        short cost = gridIdx != -1 ? tileCost[gridIdx] : (short) -1;
        if (cost == 789 || cost == 790 || cost == 791) {
          newId = 567 + randomRange(0, 2);
        }
        tileFlags[col][row] = (short) tileIndexOf(newId);
        getTileId((byte) row, (byte) col);
        refreshTile(row, col);
      }
      return;
    }

    int tileIdx = getTileIndex((byte) row, (byte) col);
    if (tileIdx < 0) return;
    byte type = terrainType[tileIdx];
    if (type != 4 && type != 7) return;

    boolean flipRight = false;
    boolean flipLeft = false;
    int px = (row * 20 + 10) << 8;
    int py = (col * 20 + 10) << 8;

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
      recruitNearby((byte) row, (byte) col, (byte) 2);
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

    incrementTile((byte) row, (byte) col);
    refreshTile(row, col);
    // chained tiles set off their neighbour
    if (flipRight) interactTile(row + 1, col);
    else if (flipLeft) interactTile(row - 1, col);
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
        // units close to the flame catch fire
        for (byte u = 0; u < 3; u++) {
          // A unit catches fire only within 10 px of the flame on both axes, and only if not
          // already burning.
          if (actorAlive[u] > 0 && !unitOnFire[u] && Math.abs(unitPosX[u] - fx) >> 8 < 10 && Math.abs(unitPosY[u] - fy) >> 8 < 10) {
            unitOnFire[u] = true;
            burnTimer[u] = 0;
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
      if (!isOnScreen(sx, sy, 40) || tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight || !isTileVisible(tx, ty))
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
        int row = effectLife[i] / 100 % 3;
        if (row > -1) Engine.drawFrame(sx, sy, 56 + row);
        break;
      case 4:
        // Eight frames spread over the base duration; for 800 ms that is 100 ms each.
        int col = effectLife[i] / (effectDurations[effectKind[i]] / 8) % 8;
        if (col > -1) Engine.drawFrame(sx, sy, 62 + col);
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
      int div = angle + nextRandom() % spread;
      div -= (div >= 360 ? 360 : 0);
      div += (div < 0 ? 360 : 0);
      // The second velocity component reads the table 90 degrees further on.
      int side = (div + 90 >= 360 ? div - 270 : div + 90);
      // With speed <= 0 the velocities stay 0 and the particles do not move.
      if (speed > 0) {
        vx = (speed + nextRandom() % 3) * GameConfig.trigTable[div % 360];
        vy = (speed + nextRandom() % 3) * GameConfig.trigTable[side % 360];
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
    if (GameConfig.soundOn && type == 813 && delay <= 0 && actorAlive[0] > 0) {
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
            && actorAlive[0] > 0)
          Engine.playSound(46, 1);
      }
    }
  }

  private static void drawEvents() {
    int x, y;
    for (int i = x = y = 0; i < 20; i++) {
      if (eventX[i] <= -1 || eventDelay[i] > 0 || eventType[i] <= -1) continue;
      int seq = Engine.getFrameCount(eventType[i]);
      // Needs at least two frames and a duration of at least seq - 1 ms, else this divides by
      // zero; 880 ms over 12 frames gives 80 ms per frame.
      int f = eventElapsed[i] / (eventDuration[i] / (seq - 1)) % seq;
      x = toScreenCoord(eventX[i] >> 8, false);
      y = toScreenCoord(eventY[i] >> 8, true);
      if (isOnScreen(x, y, 20)) Engine.drawAnimation(x, y, eventType[i], f);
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

  public static final void enqueueSound(int id) {
    int count = parseDepth;
    // A full queue or an id already queued drops the request.
    if (soundQueue.length == count) return;
    for (int i = 0; i < count; i++) {
      if (soundQueue[i] == (byte) id) return;
    }
    // Entries form a stack; parseDepth - 1 is the top, which starts with a timer of 6.
    soundQueue[count] = (byte) id;
    soundStep[count] = 0;
    soundTimer[count] = 6;
    parseDepth++;
  }

  private static final void updateSoundQueue(int dt) {
    if (parseDepth != 0 && rendered) {
      short timer = soundTimer[parseDepth - 1];
      int entry = soundQueue[parseDepth - 1] & 0xff;
      byte step = soundStep[parseDepth - 1];
      // drop finished entries from the top of the queue
      for (; step >= buildingData[entry][5]; entry = soundQueue[parseDepth - 1] & 0xff, step = soundStep[parseDepth - 1]) {
        if (step == buildingData[entry][5] && (buildingData[entry][4] & 1) == 0 && buildingData[entry][6] != 13) {
          buildingData[entry][4] &= ~2;
        }
        parseDepth--;
        if (parseDepth == 0) return;
        timer = soundTimer[parseDepth - 1];
      }
      // Only the top entry advances each call.
      short next = (short) updateEntry(entry, timer, dt);
      if (buildingData[entry][6] != 12 && buildingData[entry][6] != 20 && buildingData[entry][6] != 21 && (buildingData[entry][4] & 4) != 0) {
        buildingData[entry][4] &= ~4;
        raiseEvent((byte) 13);
      }
      // The entry's update can shrink the stack, so the new timer is stored only if an entry
      // remains.
      if (parseDepth > 0) {
        soundTimer[parseDepth - 1] = next;
      }
    }
  }
}
