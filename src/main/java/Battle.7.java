import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
	private static byte mapWidth;
	private static byte mapHeight;
	public static byte[][] tileGrid2 = null;
	public static final short[] altSpriteIds = { 74, 74, 74, 74, 75, 75, 75, 75 };
	public static final short[] spriteFramesB = { 111, 111, 111, 111, 112, 112, 112, 112 };
	private static byte enemyColor;
	private static byte enemyRow;
	private static byte lastDirection;
	private static Graphics graphics;
	public static boolean paused;
	public static Image spriteSheet;
	public static final short[] tileIds = { 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266 };
	private static byte[] unitCol = new byte[3];
	private static byte[] unitRow = new byte[3];
	private static byte[] pendingOrder = new byte[3];
	private static byte[] itemStep = new byte[3];
	private static int[] unitHp = new int[3];
	public static short[] enemyTrackIndex = new short[3];
	public static int[] actorAlive = new int[3];
	public static byte[] ammo2 = new byte[3];
	private static int[] laneFlags = new int[4];
	private static int lastCount = 0;
	private static int frameIndex = 0;
	/**
	 * There are eight facings, indexed 0..7 like unitFacing: 0 steps +y, 2 steps -x, 4 steps -y
	 * and 6 steps +x.
	 */
	private static final byte[] dirDx = { 0, -1, -1, -1, 0, 1, 1, 1 };
	private static final byte[] dirDy = { 1, 1, 0, -1, -1, -1, 0, 1 };
	/**
	 * Rows are indexed by unitType. Column 0 times 20 is the movement stride, and 0 means the unit
	 * never walks.
	 */
	private static final byte[][] unitStats = { { 18, 10, 3, 50, 50 }, { 18, 12, 2, 40, 40 }, { 10, 15, 3, 60, 50 },
			{ 18, 8, 2, 50, 50 }, { 20, 30, 4, 60, 60 }, { 15, 15, 2, 40, 50 }, { 0, 30, 2, 0, 50 } };
	private static int[] unitType;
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
	private static byte[] pathDistance;
	private static byte[] unitFacing;
	private static int[] pathX;
	private static int[] actionTimer;
	private static byte[] cycleCount;
	/**
	 * This is damage by path distance 0..3. Callers only index it when the cost is below 4.
	 */
	private static final byte[] stepCosts = { 5, 4, 2, 1 };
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
	private static byte[] unitMode;
	private static byte[] unitState;
	private static short[] unitTargetIndex;
	private static int[] unitHealth;
	private static boolean[] attacking;
	private static boolean[] moving;
	private static int[] cooldown2;
	private static byte[] assignedSlot;
	private static byte[] nearestDist;
	private static byte[] pathIndex;
	private static byte[][] pathX2;
	private static byte[][] pathY;
	private static byte[] pathLenA;
	private static int unitCount;
	private static int alertTimer;
	private static int lastX;
	private static int lastY;
	public static byte[][] buildingData;
	public static int animStage;
	private static int cursorX2;
	private static int cursorY2;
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

	private static final void drawCursor() {
		switch (phase) {
		case 1:
			int tileX = cursorPixelX >> 8;
			int tileY = cursorPixelY >> 8;
			graphics.setColor(2236962);
			graphics.fillRect(toScreenCoord(tileX, false) - 1, toScreenCoord(tileY, true) - 1, 3, 3);
			// drawn raised above the ground point by the current height
			Engine.drawMarker(toScreenCoord(tileX, false) - 1, toScreenCoord(cursorPixelY - fuel >> 8, true) - 1, 150);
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
						cooldown2[u] = 0;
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
										|| !isWalkable(tx, ty, true)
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
					pathX[u] += ticks;
					moving[u] = true;
					if (pathLenA[u] == pathIndex[u]) {
						unitState[u] = 1;
						continue;
					}
					byte nextX = pathX2[u][pathIndex[u]];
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
					pathX[u] += ticks;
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
					byte nextX = pathX2[u][pathIndex[u]];
					byte nextY = pathY[u][pathIndex[u]];
					if (unitTileX[u] == nextX && unitTileY[u] == nextY) {
						pathIndex[u]++;
						// Once the last waypoint is passed the unit goes idle instead of reading
						// past pathLenA.
						if (pathIndex[u] >= pathLenA[u]) {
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
		// lastCount and frameIndex carry the position into moveCamera, and they are read back
		// afterwards as the new position.
		lastCount = px;
		frameIndex = py;
		moveCamera(ticks, unitFacing[u], stride, true);
		// Positions are in 1/256 pixel and tiles are 20 pixels, so 12800 (50 px) is tile 2. For
		// non-negative values this gives the same result as (v >> 8) / 20.
		byte tileX = (byte) (lastCount / 20 >> 8);
		byte tileY = (byte) (frameIndex / 20 >> 8);
		// This compares against the tile from before the move, since unitTileX/Y are only updated
		// below. The flag is cleared first, so chooseRoute runs once per order.
		if ((unitTileX[u] != tileX || unitTileY[u] != tileY) && pendingOrder[2] == 1
				&& u == enemyTrackIndex[0]) {
			pendingOrder[2] = 0;
			chooseRoute((byte) 2);
		}
		unitPixelX[u] = lastCount;
		unitPixelY[u] = frameIndex;
		targetX[u] = lastCount >> 8;
		targetY[u] = frameIndex >> 8;
		unitTileX[u] = (byte) (targetX[u] / 20);
		unitTileY[u] = (byte) (targetY[u] / 20);
	}

	private static void updateState(int dt) {
		switch (phase) {
		case 0:
			break;
		case 1:
			shakeTime += dt;
			// The flight lasts at most 3000 ticks before it switches to phase 2.
			if (shakeTime >= 3000) {
				phase = 2;
				shakeTime = 0;
				break;
			}
			accel += dt;
			// accel grows every tick, so fuel, the height, drops faster and faster.
			fuel -= accel >> 3;
			if (fuel <= 0) {
				fuel = 0;
				// After fuel reaches zero, panTick keeps growing and eats into dt, slowing the
				// motion. dt is kept at least 1 so that the loop still runs.
				panTick += dt;
				dt -= panTick >> 5;
				if (dt < 1)
					dt = 1;
			}
			// advance in steps of at most 5 ticks, bouncing off walls per axis
			while (dt > 0) {
				int step = dt;
				if (step > 5)
					step = 5;
				dt -= step;
				int move = step * speed;
				int nx = cursorPixelX + (camSin * move >> 18);
				int ny = cursorPixelY + (camCos * move >> 18);
				int tileX0 = (cursorPixelX >> 8) / 20;
				int tileY0 = (cursorPixelY >> 8) / 20;
				int tileX1 = (nx >> 8) / 20;
				int tileY1 = (ny >> 8) / 20;
				// Tile types 1 and 6 block. Each axis is tested with the other axis held at its
				// old tile. A hit reverses that component, halves speed and cancels the move on
				// that axis.
				if (getTileType((byte) tileX1, (byte) tileY0) == 1
						|| getTileType((byte) tileX1, (byte) tileY0) == 6) {
					speed >>= 1;
					panTick += dt << 1;
					camSin = -camSin;
					nx = cursorPixelX;
					int tileCheck = (nx >> 8) / 20;
				}
				if (getTileType((byte) tileX0, (byte) tileY1) == 1
						|| getTileType((byte) tileX0, (byte) tileY1) == 6) {
					speed >>= 1;
					panTick += dt << 1;
					camCos = -camCos;
					ny = cursorPixelY;
					int tileCheck = (ny >> 8) / 20;
				}
				cursorPixelX = nx;
				cursorPixelY = ny;
			}
			break;
		case 2:
			shakeTime += dt;
			// After 90 ticks the effect resolves. Tiles are hit in the 2x2 block with offsets
			// -1..0.
			if (shakeTime >= 90) {
				queueEvent(cursorPixelX, cursorPixelY, 813, (byte) 0, 880, 0);
				alertTimer = 3000;
				lastX = cursorPixelX;
				lastY = cursorPixelY;
				int tileX = (cursorPixelX >> 8) / 20;
				int tileY = (cursorPixelY >> 8) / 20;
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
						damageSquad(slot, (int) stepCosts[cost]);

				}
				for (int u = 0; u < unitCount; u++) {
					if (unitHealth[u] >= 1 && unitMode[u] != 3 && unitMode[u] != 2 && isTileFree(unitTileX[u],
							unitTileY[u])) {
						cost = pathCost((byte) tileX, (byte) tileY, unitTileX[u], unitTileY[u], (byte) 4, false);
						if (cost != 99 && cost < 4)
							damageUnit(u, stepCosts[cost]);
					}
				}
				phase = 0;
				shakeTime = 0;
				// Setting -1 together with phase 0 leaves no active cursor.
				cursorPixelX = -1;
				cursorPixelY = -1;
			}

		}
	}

	private static void nudgeOutOfWall(int px, int py) {
		byte tileX = (byte) (lastCount / 20 >> 8);
		byte tileY = (byte) (frameIndex / 20 >> 8);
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
			lastCount = px;
			frameIndex = py;
		}
	}

	private static void releaseUnit(int u) {
		if (assignedSlot[u] != -1) {
			// Releasing a unit undoes its count in itemStep, and -1 marks it as unassigned.
			itemStep[assignedSlot[u]]--;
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
			byte buildingDist = 99;
			// buildingDist is only measured when animStage is 3. Otherwise it stays 99, so
			// seekEnemy cannot be reached from this method.
			if (animStage == 3)
				buildingDist = pathCost(unitTileX[u], unitTileY[u], (byte) (cursorX2 / 20 >> 8),
						(byte) (cursorY2 / 20 >> 8), (byte) 4, false);
			// nearest squad member that still has room for another attacker
			for (byte slot = 0; slot < 3; slot++) {
				// itemStep counts the attackers on each squad slot. A slot with two attackers, or
				// with no live actor, is skipped.
				if (itemStep[slot] >= 2 || actorAlive[slot] < 1)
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
					if (buildingDist < 4 && cooldown2[u]<=0 && unitMode[u] == 0 && unitState[u] != 2) {
						seekEnemy(u);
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
					// This keeps itemStep equal to the number of units assigned to each slot.
					if (assignedSlot[u] == -1) {
						itemStep[bestSlot]++;
					} else if (assignedSlot[u] != -1 && assignedSlot[u] != bestSlot) {
						itemStep[assignedSlot[u]]--;
						itemStep[bestSlot]++;
					}
					assignedSlot[u] = bestSlot;
					if (cooldown2[u]<=0 && unitMode[u] == 0) {
						issueOrder(u, bestSlot, false, true);
					}
				}
			} else if (buildingDist < 4 && cooldown2[u] <= 0 && unitMode[u] == 0 && unitState[u] != 2) {
				seekEnemy(u);
			}
		}
	}

}
