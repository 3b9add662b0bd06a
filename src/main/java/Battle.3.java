import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
	private static byte mapWidth;
	private static byte mapHeight;
	public static byte[][] tileGrid2 = (byte[][]) null;
	private static short[][] tileFlags = (short[][]) null;
	private static int[] cameraPos = new int[4];//camera
	public static final short[] directionAngles = { 90, 135, 180, 225, 270,
			315, 0, 45 };
	public static final short[] spriteFramesA = { 148, 148, 148, 148, 149, 149,
			149, 149 };
	public static final short[] altSpriteIds = { 74, 74, 74, 74, 75, 75, 75, 75 };

	private static byte loadedCount;
	private static Graphics graphics;
	private static short[] tileCost;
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

	public static int[] actorTileX = new int[3];//map position
	public static int[] actorTileY = new int[3];

	private static int[] unitHp = new int[3];
	public static byte[] ammo2 = new byte[3];

	private static final byte[][] unitStats = {
			{ 18, 10, 3, 50, 50 }, { 18, 12, 2, 40, 40 },
			{ 10, 15, 3, 60, 50 }, { 18, 8, 2, 50, 50 },
			{ 20, 30, 4, 60, 60 }, { 15, 15, 2, 40, 50 }, { 0, 30, 2, 0, 50 } };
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
	private static int[] unitAnimTicks;
	private static int[] actionTimer;
	private static byte[] cycleCount;
	private static int cursorPixelX;
	private static int cursorPixelY;
	private static byte phase;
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
	private static byte[] assignedSlot;
	private static byte[] nearestDist;
	private static byte[] pathDistance;
	private static byte[] unitFacing;
	private static byte[] pathIndex;
	private static byte[][] pathX;
	private static byte[][] pathY;
	private static byte[] pathLenA;
	private static int unitCount;
	public static byte actionPhase;
	private static int scrollX;
	private static int scrollY;
	public static byte[][] buildingData;
	public static int objectCount;
	private static short[] tileGrid;
	public static boolean preserveRender;
	public static byte animFrame2;

	/**
	 * Reads a count byte, then per unit tileX, tileY, type, group, state and a flag byte, plus
	 * four range bytes when flag 2 is set. Returns the offset after the last unit. buildingData
	 * and objectCount must already be loaded.
	 */
	private static short loadUnits(byte[] data, short offset) {
		short pos = offset;
		short unit = 0;
		byte var_bc;
		
		pos++;
		unitCount = data[offset];
		loadedCount = (byte) unitCount;
		unitMode = new byte[unitCount];
		unitState = new byte[unitCount];
		unitAnimTicks = new int[unitCount];
		actionTimer = new int[unitCount];
		cycleCount = new byte[unitCount];
		nearestDist = new byte[unitCount];
		pathDistance = new byte[unitCount];
		cooldown2 = new int[unitCount];
		assignedSlot = new byte[unitCount];
		unitTileX = new byte[unitCount];
		unitTileY = new byte[unitCount];
		targetX = new int[unitCount];
		targetY = new int[unitCount];
		unitType = new int[unitCount];
		unitGroup = new byte[unitCount];
		unitPixelX = new int[unitCount];
		unitPixelY = new int[unitCount];
		rangeMinX = new byte[unitCount];
		rangeMinY = new byte[unitCount];
		rangeMaxX = new byte[unitCount];
		rangeMaxY = new byte[unitCount];
		unitHealth = new int[unitCount];
		unitActive = new boolean[unitCount];
		unitFacing = new byte[unitCount];
		attacking = new boolean[unitCount];
		moving = new boolean[unitCount];
		cooldown = new int[unitCount];
		unitTargetIndex = new short[unitCount];
		idleTicks = new int[unitCount];

		// Each unit can hold at most 16 path steps.
		pathX = new byte[unitCount][16];
		pathY = new byte[unitCount][16];
		pathIndex = new byte[unitCount];
		pathLenA = new byte[unitCount];

		cameraLocked = new boolean[unitCount];
		lastSelected = -1;
		phase = 0;
		cursorPixelX = -1;
		cursorPixelY = -1;

		for (unit = 0; unit < unitCount; unit++) {
			
			var_bc = data[pos++];
			unitTileX[unit] = var_bc;
			var_bc = data[pos++];
			unitTileY[unit] = var_bc;
			// This is the centre of a 20-pixel tile, kept with 8 fractional bits. Example: tile 3
			// gives 70, stored as 17920.
			targetX[unit] = unitTileX[unit] * 20 + 10;
			targetY[unit] = unitTileY[unit] * 20 + 10;
			unitPixelX[unit] = targetX[unit] << 8;
			unitPixelY[unit] = targetY[unit] << 8;
			var_bc = data[pos++];
			unitType[unit] = var_bc;
			var_bc = data[pos++];
			unitGroup[unit] = (byte) var_bc;
			var_bc = data[pos++];
			unitState[unit] = (byte) var_bc;
			
			unitTargetIndex[unit] = -1;
			var_bc = data[pos++];

			// flag 1: bind the unit to the nearest building of type 12
			byte target = 99;
			if ((var_bc & 1) != 0) {
				for (short obj = 0; obj < objectCount; obj++) {
					if (buildingData[obj][6] == 12) {
						int dx = Math.abs(unitTileX[unit]
								- (byte) (buildingData[obj][0] & 255));
						int dy = Math.abs(unitTileY[unit]
								- (byte) (buildingData[obj][1] & 255));
						byte dist = (byte) integerSqrt(dx * dx + dy * dy);
						if (dist < target) {
							unitTargetIndex[unit] = obj;
							target = dist;
							if (GameConfig.currentLevel == GameConfig.levelCount - 1) {
								idleTicks[unit] = 2990;
							}
						}
					}
				}
			}

			// flag 2: a range rectangle follows in the data
			boolean hasRange = (var_bc & 2) != 0;
			if (hasRange) {
				rangeMinX[unit] = data[pos++];
				rangeMinY[unit] = data[pos++];
				rangeMaxX[unit] = data[pos++];
				rangeMaxY[unit] = data[pos++];
			} else {
				// A rangeMinX of -1 marks a unit with no range rectangle.
				rangeMinX[unit] = -1;
			}

			unitMode[unit] = 0;
			assignedSlot[unit] = -1;
			nearestDist[unit] = 99;
			// This indexes the 8-entry direction tables.
			unitFacing[unit] = (byte) randomRange(0, 7);
			// Loaded state 0 becomes 2. State 3 becomes mode 2 with state 0, and the unit is
			// released.
			if (unitState[unit] == 0) {
				unitState[unit] = 2;
			} else if (unitState[unit] == 3) {
				unitMode[unit] = 2;
				unitState[unit] = 0;
				releaseUnit(unit);
			}

			// unitType must be 0..6 to index unitStats. Example: type 0 with animFrame2 2 gives 10
			// + 6 = 16, and type 4 is doubled on the last level.
			unitHealth[unit] = unitStats[unitType[unit]][1] + animFrame2 * 3;
			if (GameConfig.currentLevel == GameConfig.levelCount - 1 && unitType[unit] == 4) {
				unitHealth[unit] <<= 1;
			}
		}
		return pos;
	}

	public static void tick() {
		switch (autoMode) {
		// On level 0, switching to mode 2 makes the pause and screen change happen once. Other
		// levels call updateScore on every tick while the mode stays 1.
		case 1:
			if (GameConfig.currentLevel == 0) {
				paused = true;
				autoMode = 2;
				Engine.setScreen(7);
			} else {
				updateScore();
			}
			break;
		case 3:
			paused = true;
			// An index of -1 pauses without showing an entry.
			if (currentIndex > -1) {
				GameConfig.showEntry(Engine.getEntry(currentIndex), -1, currentIndex);
			}
			break;
		}
	}

	public static void setState(byte mode, int index) {
		autoMode = mode;
		currentIndex = index;
	}

	private static void createMapImage(int width, int height, int cellW,
			int cellH, int marginX, int marginY, boolean wrap, int tileSize) {
		// Clearing initialized forces a full redraw on the next drawWrappedMap unless
		// preserveRender is set.
		if (!preserveRender) {
			initialized = false;
		}
		elapsedTicks = width;
		cursorTicks = height;
		// These half sizes are the view half-extents used by drawWrappedMap and drawTile.
		clipX = width >> 1;
		animTicks = height >> 1;
		fadeTimer = marginX;
		boardLeft = marginY;
		cellWidth = cellW;
		cellHeight = cellH;
		wrapping = wrap;
		auxTimer = tileSize;

		spriteSheet = Image.createImage(width, height);
		// Creation is tried once more. If it still fails, backGraphics keeps its previous value.
		if (spriteSheet == null) {
			spriteSheet = Image.createImage(width, height);
		}
		if (spriteSheet == null) {
			return;
		}
		backGraphics = spriteSheet.getGraphics();
		// The new buffer starts filled with black.
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, width, height);
	}

	// Copies the wrap-around back buffer to the screen in four pieces.
	private static void drawWrappedMap(int mapX, int mapY, int destX, int destY) {
		// The first call after createMapImage fills the whole buffer around the camera and returns
		// without copying anything to the screen for that frame.
		if (!initialized) {
			graphics.setClip(0, 0, 240, 320);
			drawCentered(cameraPos[0], cameraPos[1]);
			initialized = true;
			return;
		}
		if (spriteSheet == null) {
			return;
		}
		int savedClipX = graphics.getClipX();
		int savedClipY = graphics.getClipY();
		int savedClipWidth = graphics.getClipWidth();
		int savedClipHeight = graphics.getClipHeight();
		// mapX and mapY must not be negative, because Java % keeps the sign. updateCamera keeps
		// the camera at 120/160 or more.
		int wrapX = mapX % elapsedTicks;
		int wrapY = mapY % cursorTicks;
		int left = wrapX - clipX;
		int top = wrapY - animTicks;
		int right = wrapX + clipX;
		int bottom = wrapY + animTicks;
		// Because clipX is half the buffer width, wrapX in 0..width-1 always leaves left <= 0 or
		// right >= width, so one of these four branches always applies, and each copies the buffer
		// in four clipped pieces across the seam. Example: width 240, mapX 300 gives wrapX 60,
		// left -60 and right 180.
		if (left <= 0 && top <= 0) {
			graphics.setClip(-left + destX, -top + destY, elapsedTicks + left,
					cursorTicks + top);
			graphics.drawImage(spriteSheet, -left + destX, -top + destY, 0);
			graphics.setClip(destX, -top + destY, -left, cursorTicks + top);
			graphics.drawImage(spriteSheet, -elapsedTicks - left + destX, -top
					+ destY, 0);
			graphics.setClip(destX, destY, -left, -top);
			graphics.drawImage(spriteSheet, -elapsedTicks - left + destX,
					-cursorTicks - top + destY, 0);
			graphics.setClip(-left + destX, destY, elapsedTicks + left, -top);
			graphics.drawImage(spriteSheet, -left + destX, -cursorTicks - top
					+ destY, 0);
		} else if (left <= 0 && bottom >= cursorTicks) {
			int overY = bottom - cursorTicks;
			graphics.setClip(-left + destX, destY, elapsedTicks + left,
					cursorTicks - overY);
			graphics.drawImage(spriteSheet, -left + destX, -overY + destY, 0);
			graphics.setClip(destX, destY, -left, cursorTicks - overY);
			graphics.drawImage(spriteSheet, -elapsedTicks - left + destX, -overY
					+ destY, 0);
			graphics.setClip(destX, cursorTicks - overY + destY, -left, overY);
			graphics.drawImage(spriteSheet, -elapsedTicks - left + destX,
					cursorTicks - overY + destY, 0);
			graphics.setClip(-left + destX, cursorTicks - overY + destY,
					elapsedTicks + left, overY);
			graphics.drawImage(spriteSheet, -left + destX, cursorTicks - overY
					+ destY, 0);
		} else if (right >= elapsedTicks && top <= 0) {
			int overX = right - elapsedTicks;
			graphics.setClip(destX, -top + destY, elapsedTicks - overX,
					cursorTicks + top);
			graphics.drawImage(spriteSheet, -overX + destX, -top + destY, 0);
			graphics.setClip(elapsedTicks - overX + destX, -top + destY, overX,
					cursorTicks + top);
			graphics.drawImage(spriteSheet, elapsedTicks - overX + destX, -top
					+ destY, 0);
			graphics.setClip(elapsedTicks - overX + destX, destY, overX, -top);
			graphics.drawImage(spriteSheet, elapsedTicks - overX + destX,
					-cursorTicks - top + destY, 0);
			graphics.setClip(destX, destY, elapsedTicks - overX, -top);
			graphics.drawImage(spriteSheet, -overX + destX, -cursorTicks - top
					+ destY, 0);
		} else {
			int overX = right - elapsedTicks;
			int overY = bottom - cursorTicks;
			graphics.setClip(destX, destY, elapsedTicks - overX, cursorTicks
					- overY);
			graphics.drawImage(spriteSheet, -overX + destX, -overY + destY, 0);
			graphics.setClip(elapsedTicks - overX + destX, destY, overX,
					cursorTicks - overY);
			graphics.drawImage(spriteSheet, elapsedTicks - overX + destX, -overY
					+ destY, 0);
			graphics.setClip(elapsedTicks - overX + destX, cursorTicks - overY
					+ destY, overX, overY);
			graphics.drawImage(spriteSheet, elapsedTicks - overX + destX,
					cursorTicks - overY + destY, 0);
			graphics.setClip(destX, cursorTicks - overY + destY, elapsedTicks
					- overX, overY);
			graphics.drawImage(spriteSheet, -overX + destX, cursorTicks - overY
					+ destY, 0);
		}
		graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}

	private static void drawCentered(int centerX, int centerY) {
		// The right and bottom edges are inclusive, hence the -1.
		int left = centerX - (elapsedTicks >> 1);
		int right = centerX + (elapsedTicks >> 1) - 1;
		drawTiles(left, centerY - (cursorTicks >> 1), right, centerY
				+ (cursorTicks >> 1) - 1);
	}

	/**
	 * Only the strips exposed by a scroll are redrawn. Example: width 240 and x moving from 200 to
	 * 210 redraws map columns 320..329. Both axes can change in one call.
	 */
	private static void drawChangedRegion(int oldX, int oldY, int newX, int newY) {
		if (newX < oldX) {
			int left = newX - (elapsedTicks >> 1);
			int right = oldX - (elapsedTicks >> 1) - 1;
			drawTiles(left, newY - (cursorTicks >> 1), right, newY
					+ (cursorTicks >> 1) - 1);
		} else if (newX > oldX) {
			int left = oldX + (elapsedTicks >> 1);
			int right = newX + (elapsedTicks >> 1) - 1;
			drawTiles(left, newY - (cursorTicks >> 1), right, newY
					+ (cursorTicks >> 1) - 1);
		}
		if (newY < oldY) {
			int left = newX - (elapsedTicks >> 1);
			int right = newX + (elapsedTicks >> 1) - 1;
			drawTiles(left, newY - (cursorTicks >> 1), right, oldY
					- (cursorTicks >> 1) - 1);
		} else if (newY > oldY) {
			int left = newX - (elapsedTicks >> 1);
			int right = newX + (elapsedTicks >> 1) - 1;
			drawTiles(left, oldY + (cursorTicks >> 1), right, newY
					+ (cursorTicks >> 1) - 1);
		}
	}

	/**
	 * Saves the previous position in slots 2 and 3 and returns true only when the camera moved.
	 * Values are compared in pixels.
	 */
	public static boolean updateCamera() {//camera
		cameraPos[2] = cameraPos[0];
		cameraPos[3] = cameraPos[1];
		int camX = actorTileX[0];
		int camY = actorTileY[0];
		// In action phases 1 and 4 the camera follows the scroll position, which is stored with 8
		// fractional bits.
		if (actionPhase == 1 || actionPhase == 4) {
			camX = scrollX >> 8;
			camY = scrollY >> 8;
		}
		// Clamps the 240x320 view inside a map of 20-pixel tiles. Example: mapWidth 30 (600 px)
		// keeps x within 120..480.
		if (camX <= 120) {
			cameraPos[0] = 120;
		} else if (camX >= mapWidth * 20 - 120) {
			cameraPos[0] = mapWidth * 20 - 120;
		} else {
			cameraPos[0] = camX;
		}
		if (camY <= 160) {
			cameraPos[1] = 160;
		} else if (camY >= mapHeight * 20 - 160) {
			cameraPos[1] = mapHeight * 20 - 160;
		} else {
			cameraPos[1] = camY;
		}
		if (cameraPos[0] == cameraPos[2] && cameraPos[1] == cameraPos[3]) {
			return false;
		}
		return true;
	}

	// Renders the tiles covering the given map rectangle into the wrap-around back buffer.
	private static void drawTiles(int left, int top, int right, int bottom) {
		int tileId = -1;
		Engine.setGraphics(backGraphics);
		int tileLeft = left / auxTimer;
		int tileTop = top / auxTimer;
		int tileRight = right / auxTimer;
		int tileBottom = bottom / auxTimer;
		// The range is padded by fadeTimer columns and boardLeft rows on each side, so sprites
		// that overhang from neighbouring cells are still drawn.
		int spanX = tileRight - tileLeft + (fadeTimer << 1);
		int spanY = tileBottom - tileTop + (boardLeft << 1);
		int startX;
		// Division truncates toward zero, so a negative edge needs one extra tile on that side.
		if (left < 0) {
			startX = -1 - fadeTimer;
		} else {
			startX = -fadeTimer;
		}
		int startY;
		if (top < 0) {
			startY = -1 - boardLeft;
		} else {
			startY = -boardLeft;
		}
		// In wrapping mode, pass 0 draws the ground and pass 1 draws the overlay from getTileId.
		// Otherwise pass is forced to 1, so the loop runs once.
		for (int pass = 0; pass < 2; pass++) {
			if (!wrapping) {
				pass = 1;
			}
			for (int row = startY; row <= spanY; row++) {
				for (int col = startX; col <= spanX; col++) {
					int tx = tileLeft + col;
					int ty = tileTop + row;
					if (wrapping) {
						int baseId = -1;
						int bridge = -1;
						if (tx < 0 || ty < 0 || tx >= cellWidth
								|| ty >= cellHeight) {
							baseId = -1;
						} else {
							baseId = tileGrid2[ty][tx] & 255;
							bridge = getTileId((byte) tx, (byte) ty);
							// The overlay is dropped where the tile below is a bridge tile.
							if (ty < mapHeight - 1
									&& isBridgeTile((byte) tx,
											(byte) (ty + 1))) {
								bridge = -1;
							}
						}
						if (pass == 0) {
							tileId = (byte) baseId;
						} else {
							tileId = bridge;
						}
						if (pass == 0) {
							int idx = tileId & 255;
							if (idx < tileCost.length) {
								tileId = tileCost[idx];
								// Tiles that are not free draw as 459 in place of their cost-table
								// sprite.
								if (!isTileFree((byte) tx, (byte) ty)) {
									tileId = 459;
								}
							} else {
								tileId = -1;
							}
						}
					} else if (tx < 0 || ty < 0 || tx >= cellWidth
							|| ty >= cellHeight) {
						tileId = 726;
					} else {
						tileId = tileGrid[ty * cellWidth + tx];
					}
					if (tileId >= 0) {
						int offsetX = Engine.getSpriteInfo(tileId, 2);
						int offsetY = Engine.getSpriteInfo(tileId, 3);
						int tileW = Engine.getSpriteInfo(tileId, 0);
						int tileH = Engine.getSpriteInfo(tileId, 1);
						int drawX = tx * auxTimer - offsetX;
						int drawY = ty * auxTimer - offsetY;
						// Each sprite is clipped to the requested rectangle, whose right and
						// bottom edges are inclusive, and is skipped when nothing of it lies
						// inside.
						int clipLeft = left - drawX;
						if (clipLeft < 0) {
							clipLeft = 0;
						}
						int clipRight = right - drawX + 1;
						if (clipRight > tileW) {
							clipRight = tileW;
						}
						int clipWidth = clipRight - clipLeft;
						if (drawX + clipLeft + clipWidth < left
								|| drawX + clipLeft > right) {
							continue;
						}
						int clipTop = top - drawY;
						if (clipTop < 0) {
							clipTop = 0;
						}
						int clipBottom = bottom - drawY + 1;
						if (clipBottom > tileH) {
							clipBottom = tileH;
						}
						int clipHeight = clipBottom - clipTop;
						if (drawY + clipTop + clipHeight < top
								|| drawY + clipTop > bottom) {
							continue;
						}
						// This maps a map pixel to its place in the wrap-around buffer. Adding the
						// buffer size first keeps the result non-negative for drawX down to minus
						// one buffer width.
						int screenX = (drawX + elapsedTicks) % elapsedTicks;
						int screenY = (drawY + cursorTicks) % cursorTicks;
						backGraphics.setClip(screenX + clipLeft, screenY
								+ clipTop, clipWidth, clipHeight);
						Engine.drawSprite(screenX + offsetX, screenY + offsetY, tileId);
						// A sprite that crosses the right or bottom edge of the buffer is drawn
						// again, shifted by one buffer size. When it crosses both, a third extra
						// copy fills the corner.
						byte wraps = 0;
						if (screenX + clipLeft + clipWidth >= elapsedTicks) {
							if (screenX + clipLeft < elapsedTicks) {
								backGraphics.setClip(0, screenY + clipTop,
										screenX + clipLeft + clipWidth
												- elapsedTicks, clipHeight);
							} else {
								backGraphics.setClip(screenX + clipLeft
										- elapsedTicks, screenY + clipTop,
										clipWidth, clipHeight);
							}
							Engine.drawSprite(screenX - elapsedTicks + offsetX, screenY
									+ offsetY, tileId);
							wraps++;
						}
						if (screenY + clipTop + clipHeight >= cursorTicks) {
							if (screenY + clipTop < cursorTicks) {
								backGraphics.setClip(screenX + clipLeft, 0,
										clipWidth, screenY + clipTop
												+ clipHeight - cursorTicks);
							} else {
								backGraphics.setClip(screenX + clipLeft,
										screenY + clipTop - cursorTicks,
										clipWidth, clipHeight);
							}
							Engine.drawSprite(screenX + offsetX, screenY - cursorTicks
									+ offsetY, tileId);
							wraps++;
						}
						if (wraps == 2) {
							int cornerX;
							int cornerW;
							if (screenX + clipLeft < elapsedTicks) {
								cornerX = 0;
								cornerW = screenX + clipLeft + clipWidth
										- elapsedTicks;
							} else {
								cornerX = screenX + clipLeft - elapsedTicks;
								cornerW = clipWidth;
							}
							int cornerY;
							int cornerH;
							if (screenY + clipTop < cursorTicks) {
								cornerY = 0;
								cornerH = screenY + clipTop + clipHeight
										- cursorTicks;
							} else {
								cornerY = screenY + clipTop - cursorTicks;
								cornerH = clipHeight;
							}
							backGraphics.setClip(cornerX, cornerY, cornerW,
									cornerH);
							Engine.drawSprite(screenX - elapsedTicks + offsetX, screenY
									- cursorTicks + offsetY, tileId);
						}
					}
				}
			}
		}
		// The engine is left without a target, so callers must set their own graphics before
		// drawing again.
		Engine.setGraphics((Graphics) null);
	}

	/**
	 * Redraws the tile and its neighbours, from one tile before to three tiles after x0, clipped
	 * to the current view. Example: size 20 and tileX 5 give x 80..140. Nothing is drawn when the
	 * area is outside the view.
	 */
	private static void drawTile(int tileX, int tileY) {
		Engine.setGraphics(backGraphics);
		int viewLeft = cameraPos[0] - clipX;
		int viewRight = cameraPos[0] + clipX - 1;
		int viewTop = cameraPos[1] - animTicks;
		int viewBottom = cameraPos[1] + animTicks - 1;
		int x0 = tileX * auxTimer - auxTimer;
		int y0 = tileY * auxTimer - auxTimer;
		int x1 = x0 + auxTimer + (auxTimer << 1);
		int y1 = y0 + auxTimer + (auxTimer << 1);
		if (x0 >= viewRight || y0 >= viewBottom || x1 <= viewLeft
				|| y1 <= viewTop) {
			return;
		}
		if (x0 < viewLeft) {
			x0 = viewLeft;
		}
		if (y0 < viewTop) {
			y0 = viewTop;
		}
		if (x1 > viewRight) {
			x1 = viewRight;
		}
		if (y1 > viewBottom) {
			y1 = viewBottom;
		}
		drawTiles(x0, y0, x1, y1);
	}

}
