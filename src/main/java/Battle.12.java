import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
	public static int gameState;

	private static boolean alerted;

	private static byte   modeLock;

	private static int    fadeTimer;

	private static boolean dirty;

	private static int    bonusX;

	private static int    bonusY;

	private static int    bonusTimer;

	private static int    frameIndex          = 0;
	private static int    comboCount          = 0;
	private static int    lastSelected        = -1;
	public static int     currentIndex;
	public static int     lastUnit            = -1;
	private static int    selectedIndex;
	public static int     targetUnit;
	public static boolean isPlayerTurn;
	public static byte    bonusPoints;

	/* ユニットメニュー表示中か */
	private static boolean isUnitMenu;

	private static boolean confirmPressed;

	public static boolean armorEnabled = false;

	private static int[]   cameraPos    = new int[4];

	private static int[]   viewBounds   = new int[4];

	/******************************************
	 * メニュー選択
	 ******************************************/
	private static byte[] menuChoices;

	private static byte   menuSelection;

	private static byte   mapWidth;

	private static byte   mapHeight;

	public static byte[][] tileGrid = null;

	private static short[][] tileFlags = null;

	public static int[][] delayGrid;

	public static boolean     active;

	public static boolean     alive;

	public static boolean     paused;

	private static int  auxTimer;

	public static int  lastSelected2;

	private static int    cellWidth;
	private static int    boardLeft;

	public static Image   spriteSheet;
	private static Graphics graphics;
	
	private static byte rangeLeft;
	private static byte rangeTop;
	private static byte rangeRight;
	private static byte rangeBottom;
	private static boolean[] moveGrid;
	private static int moveTimer;

	public static boolean[] pendingActions = new boolean[5];

	/* 向きごとの角度 */
	public static final short[] directionAngles = {90, 135, 180, 225, 270, 315, 0, 45};

	public static final short[] largeFrameByFacing = {148, 148, 148, 148, 149, 149, 149, 149};

	public static final short[] smallFrameByFacing = {74, 74, 74, 74, 75, 75, 75, 75};

	public static final short[] mediumFrameByFacing = {111, 111, 111, 111, 112, 112, 112, 112};

	public static final short[] frameSequence = {254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264, 265, 266};

	/* 向きごとの移動量 */
	private static final byte[] dirDx = {0, -1, -1, -1, 0, 1, 1, 1};

	private static final byte[] dirDy = {1, 1, 0, -1, -1, -1, 0, 1};

	public static int[]     unitX           = new int[3];
	public static int[]     unitY           = new int[3];
	public static int[]     actorTileX      = new int[3];
	public static int[]     actorTileY      = new int[3];
	private static byte[]   unitCol         = new byte[3];
	private static byte[]   unitRow         = new byte[3];
	public static boolean[] isHeavy         = new boolean[3];
	public static byte[]    unitFacing      = new byte[3];
	private static byte[]   pendingOrder    = new byte[3];
	public static byte[]    armor           = new byte[3];
	private static int[]    unitTimers      = new int[3];
	public static short[]   enemyTrackIndex = new short[3];
	public static int[]     actorAlive      = new int[3];

	private static byte     animActive;

	private static final int[] facingMasks;

	private static byte[]  trackX;

	private static byte[]  trackY;

	private static byte[]  unitMode;

	public static byte[][] buildingData;

	/******************************************
	 * AIユニット移動を設定します。
	 ******************************************/
	public final static void moveAiUnit() {
		int unit = 2;
		short track = enemyTrackIndex[0];

		/* リーダーユニットの進行方向の近くに配置 */
		unitFacing[unit] = getDirection(unitCol[unit], unitRow[unit],
				trackX[track], trackY[track]);

		byte tries = 0;
		// Up to 7 spots near the tile ahead of unit 0 in its facing, each with ±1 jitter, are
		// tried until isHeavy[unit] is set. Otherwise unit 2 is placed on unit 0's own tile.
		while (!isHeavy[unit]) {
			moveActorTo((byte) unit, (byte) (unitCol[0] + randomRange(-1, 1) + dirDx[unitFacing[0]]),
					(byte) (unitRow[0] + randomRange(-1, 1) + dirDy[unitFacing[0]]), false);
			tries++;
			if (tries > 6) {
				break;
			}
		}
		if (!isHeavy[unit]) {
			moveActorTo((byte) unit, unitCol[0], unitRow[0], false);
		}
		pendingOrder[unit] = 1;
		enemyTrackIndex[unit] = track;
	}

	/******************************************
	 * 炸裂エフェクトの描画
	 ******************************************/
	private final static void drawEffect() {
		if (bonusTimer > 0) {
			bonusTimer -= Engine.frameTime;

			int x2 = toScreenCoord(bonusX, false);
			int y2 = toScreenCoord(bonusY, true);
			int line = 0;

			int x = toScreenCoord(actorTileX[2], false);
			int y = toScreenCoord(actorTileY[2], true);
			graphics.setColor(0x90ee90);
			// Draws four jagged segments from unit 2 in its facing. Each moves 5..20 pixels along
			// the facing plus ±5 jitter, and the last one is forced to end at the bonus point.
			while (line != 4) {
				int lx = x;
				int ly = y;
				int dx = randomRange(-5, 5)
						+ randomRange(5, 20) * dirDx[unitFacing[2]];
				int dy = randomRange(-5, 5)
						+ randomRange(5, 20) * dirDy[unitFacing[2]];
				x += dx;
				y += dy;
				line++;
				if (line == 4) {
					x = x2;
					y = y2;
				}
				graphics.drawLine(lx, ly, x, y);
			}
		}
	}

	/* 発射中の位置・速度 */
	private static int       cursorX2;

	private static int       cursorY2;

	private static int       velX;

	private static int       velY;

	private static int       speed2;

	private static boolean   reversed;

	private static int       heading;

	private static int       elapsed;

	private static int       slowdown;

	private static int       accel2;

	private static int       penalty;

	/******************************************
	 * 発射開始（残り回数がなければ false）
	 ******************************************/
	public static final boolean startMove(int startX, int startY, int power, int angle, byte stage, int startTime, int height) {
		cursorX2 = startX;
		cursorY2 = startY;
		speed2 = power;
		elapsed = startTime;
		reversed = false;
		slowdown = height;
		accel2 = 0;
		penalty = 0;
		heading = angle;
		// Reading sin at heading + 90 gives the cosine, so velX and velY form a direction vector.
		// << 8 gives it the same 8 fractional bits as cursorX2 and cursorY2.
		velX = GameConfig.sinTable[(heading + 90) % 360] >> 3 << 8;
		velY = GameConfig.sinTable[heading] >> 3 << 8;
		// The position and heading fields are set even when no bonusPoints remain; animStage is
		// then left unchanged, so no sequence runs.
		if (bonusPoints > 0) {
			bonusPoints--;
			animStage = stage;
			return true;
		}
		return false;
	}

	public static int        bonusValue;

	/* 発射シーケンスの段階 */
	public static int        animStage;

	/******************************************
	 * 発射シーケンスの更新
	 ******************************************/
	private static final void updateMovement(int ticks) {
		switch (animStage) {
		case 1:
			// The turn rate is ticks / 8, but at least 1, so a held key always turns by at least
			// one degree per update.
			int step = ticks >> 3;
			if (step == 0) {
				step = 1;
			}
			if (Engine.isKeyDown(3)) {
				heading -= step;
			} else if (Engine.isKeyDown(4)) {
				heading += step;
			}
			// heading is kept in 0..359 so that heading and (heading + 90) % 360 stay valid
			// sinTable indexes.
			while (heading < 0) {
				heading += 360;
			}
			while (heading >= 360) {
				heading -= 360;
			}
			if (confirmPressed) {
				confirmPressed = false;
				animStage = 2;
			}
			break;
		case 2:
			step = ticks;
			if (step == 0) {
				step = 1;
			}
			if (reversed) {
				speed2 -= step;
			} else {
				speed2 += step;
			}
			// speed2 runs back and forth between 0 and 512 like a gauge. An overshoot is
			// reflected, e.g. 510 + 5 gives 509 and reverses the direction.
			if (speed2 < 0) {
				speed2 *= -1;
				reversed = false;
			} else if (speed2 > 512) {
				speed2 = 512 - (speed2 - 512);
				reversed = true;
			}

			if (confirmPressed) {
				confirmPressed = false;
				animStage = 3;
			}
			break;
		case 3:
			elapsed += ticks;
			// After 3000 ticks of flight, the landing tile (20 units per tile) is passed to
			// recruitNearby and the burst stage starts.
			if (elapsed >= 3000) {
				animStage = 4;
				elapsed = 0;

				recruitNearby((byte) (cursorX2 / 20 >> 8),
						(byte) (cursorY2 / 20 >> 8), (byte) 0);
				break;
			}
			// accel2 grows every update, so slowdown falls faster each frame. Once it reaches 0,
			// penalty builds up and is taken from ticks, so the object covers less ground per
			// update until it moves just 1 tick's worth.
			accel2 += ticks;
			slowdown -= accel2 >> 3;
			if (slowdown <= 0) {
				slowdown = 0;
				penalty += ticks;
				ticks -= penalty >> 5;
				if (ticks < 1) {
					ticks = 1;
				}
			}
			// The flight is split into steps of at most 5 ticks, so each collision test covers
			// only a short move.
			while (ticks > 0) {
				step = ticks;
				if (step > 5) {
					step = 5;
				}
				ticks -= step;
				int distance = step * speed2;
				int nextX = cursorX2 + ((velX * distance) >> 18);
				int nextY = cursorY2 + ((velY * distance) >> 18);

				int tileX = (cursorX2 >> 8) / 20;
				int tileY = (cursorY2 >> 8) / 20;

				int nextTileX = (nextX >> 8) / 20;
				int nextTileY = (nextY >> 8) / 20;

				// The X move is tested alone against the current row. On a hit, speed halves,
				// penalty grows, the X velocity flips and X stays put for this step.
				if (getTileType((byte) nextTileX, (byte) tileY) == 1
						|| getTileCost((byte) nextTileX, (byte) tileY) == 7
						|| getTileType((byte) nextTileX, (byte) tileY) == 6
						|| (getTileType((byte) nextTileX, (byte) tileY) == 5 && slowdown < 2560)) {
					speed2 >>= 1;
					penalty += ticks << 1;
					velX = -velX;
					nextX = cursorX2;
					nextTileX =(  nextX >> 8) / 20;
				}

				// The Y test uses the old tileX, not nextTileX, so the two axes bounce
				// independently and a corner hit can flip both.
				if (getTileType((byte) tileX, (byte) nextTileY) == 1
						|| getTileCost((byte) tileX, (byte) nextTileY) == 7
						|| getTileType((byte) tileX, (byte) nextTileY) == 6
						|| (getTileType((byte) tileX, (byte) nextTileY) == 5 && slowdown < 2560)) {
					speed2 >>= 1;
					penalty += ticks << 1;
					velY = -velY;
					nextY = cursorY2;
					nextTileY = (nextY >> 8) / 20;
				}

				cursorX2 = nextX;
				cursorY2 = nextY;
			}
			break;
		// Stage 4 lasts 90 ticks. Sprite 59 + elapsed / 30 steps through frames 59, 60 and 61.
		case 4:
			elapsed += ticks;
			if (elapsed >= 90) {
				animStage = 5;
				elapsed = 0;
			}
			break;
		// Stage 5 fills the screen white for 400 ticks, then ends the sequence through setMode.
		case 5:
			elapsed += ticks;
			if (elapsed >= 400) {
				animStage = 0;
				setMode(false, false);
			}
			break;
		default:
			break;
		}
	}

	/******************************************
	 * 描画
	 ******************************************/
	private final static void drawState() {

		switch (animStage) {
		case 1:
			int cx = cursorX2 >> 8;
			int cy = cursorY2 >> 8;
			int lx = GameConfig.sinTable[(heading + 90) % 360] >> 3;
			int ly = GameConfig.sinTable[heading] >> 3;
			graphics.setColor(0x00ff00);
			graphics.drawLine(toScreenCoord(cx, false), toScreenCoord(cy, true),
					toScreenCoord(cx + lx, false),
					toScreenCoord(cy + ly, true));
			// Drawing the aim line also refreshes velX and velY, so stage 2 uses the heading shown
			// in the last drawn frame.
			velX = lx << 8;
			velY = ly << 8;
			break;
		case 2:
			cx = cursorX2 >> 8;
			cy = cursorY2 >> 8;
			int vx = velX >> 8;
			int vy = velY >> 8;
			int vml = integerSqrt(vx * vx + vy * vy);
			int vnx = (velX / vml);
			int vny = (velY / vml);
			int vmx = ((vnx * (speed2 << 1) * vml) >> 18);
			int vmy = ((vny * (speed2 << 1) * vml) >> 18);
			graphics.setColor(0xff0000);
			graphics.drawLine(toScreenCoord(cx, false), toScreenCoord(cy, true),
					toScreenCoord(cx + vmx, false),
					toScreenCoord(cy + vmy, true));
			graphics.setColor(0x00ff00);
			graphics.drawLine(toScreenCoord(cx + vmx, false),
					toScreenCoord(cy + vmy, true),
					toScreenCoord(cx + (velX >> 8), false),
					toScreenCoord(cy + (velY >> 8), true));
			break;
		case 3:
			cx = cursorX2 >> 8;
			cy = cursorY2 >> 8;

			graphics.setColor(0x222222);
			graphics.fillRect(toScreenCoord(cx, false) - 1,
					toScreenCoord(cy, true) - 1, 3, 3);
			Engine.drawSprite(
					toScreenCoord(cx, false) - 1,
					toScreenCoord((cursorY2 - slowdown) >> 8, true) - 1, 218);
			break;
		case 4:
			Engine.drawSprite(toScreenCoord(cursorX2 >> 8, false),
					toScreenCoord(cursorY2 >> 8, true), 59 + (elapsed / 30));
			break;
		case 5:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 240, 320);
			break;
		}
	}

	private static void tickTime(int ticks) {
		bonusValue -= ticks;
		// The countdown ends only when bonusValue goes below zero; exactly zero does not trigger
		// it.
		if (bonusValue < 0) {
			setState((byte) 3, 191);
			alive = false;
		}
	}

	private static void buildMenu() {
		if (animActive != 0) {
			return;
		}
		if (alerted && animStage != 0) {
			return;
		}
		clearMessages();

		menuChoices[0] = 0;

		if (isUnitMenu) {
			// True when the corners differ by equal amounts on both axes. computeMoveRange returns
			// at once in this case, so choice 4 is offered only when it is false.
			boolean attackable = Math.abs(buildingData[lastSelected2][0] - buildingData[lastSelected2][2]) == Math.abs(buildingData[lastSelected2][1] - buildingData[lastSelected2][3]);
			boolean iniciativa = GameConfig.trialMode != 0 || bonusPoints > 0;
			menuChoices[1] = 1;
			menuChoices[2] = 2;
			if (iniciativa && animStage == 0 && ((armor[0] == 0 && !attackable) || (armor[0] != 0))) {
				menuChoices[3] = 3;
			}
			if (!attackable) {
				menuChoices[4] = 4;
			} else {
				menuChoices[4] = -1;
			}
		} else if (!alerted) {
			menuChoices[1] = 1;
			if (armor[0] != 0) {
				menuChoices[2] = -1;
			} else {
				menuChoices[2] = 2;
			}

			boolean attackable = false;
			boolean iniciativa = GameConfig.trialMode != 0 || bonusPoints > 0;
			if (iniciativa && animStage == 0 && armor[0] == 0) {
				menuChoices[3] = 3;
			}
			if (enemyTrackIndex[0] != -1 && modeLock == 0 && unitMode[enemyTrackIndex[0]] == 0 &&
					actorAlive[2] > 0) {
				menuChoices[4] = 4;
			} else {
				menuChoices[4] = -1;
			}
		}
		menuSelection = alerted ? menuChoices[1] : menuChoices[0];
		gameState = 2;
		Engine.requestRepaint();
	}

	/******************************************
	 * 上下左右
	 ******************************************/
	private static void handleInput() {
		if (confirmPressed) {
			confirmPressed = false;
			if (menuSelection == 0) {
				dirty = true;
				if (isUnitMenu) {
					buildingData[lastSelected2][4] |= 2;
				}
				Engine.requestRepaint();
				return;
			}
			if (isUnitMenu) {
				setUnitAction(menuSelection);
				// setUnitAction may open the move range in state 7; that state must not be
				// replaced by 1.
				if (gameState != 7) {
					gameState = 1;
				}
			} else if (alerted) {
				if (menuSelection == 1) {
					GameConfig.showMessage(Engine.getMessage(214), -1, 214);
					startStage(-1, -1);
				} else if (menuSelection == 2) {
					int tileX = buildingData[targetUnit][7] & 0xff;
					int tileY = buildingData[targetUnit][8] & 0xff;
					if (GameConfig.trialMode != 0) {
						if (Engine.unlockedFeatures[7] == 0) {
							GameConfig.showMessage(Engine.getMessage(213), -1, 213);
							startLevel(tileX, tileY);
						} else {
							startLevel(tileX, tileY);
							updateCounters((byte) 8);
							enqueueSound(lastUnit);
							addMessage(152, unitX[0],
									unitY[0]);
							buildingData[targetUnit][4] &= ~2;
							Engine.delay(10);
						}
					} else {
						startLevel(tileX, tileY);
					}
					return;
				} else if (menuSelection == 3) {
					int tileX = buildingData[targetUnit][7] & 0xff;
					int tileY = buildingData[targetUnit][8] & 0xff;
					if (GameConfig.trialMode != 0) {
						if (Engine.unlockedFeatures[6] == 0) {
							GameConfig.showMessage(Engine.getMessage(212), -1, 212);
							startGame(tileX, tileY);
						} else {
							isPlayerTurn = true;
							active = false;
							playResultSound();
							resetMenu();
							Engine.delay(10);
						}
					} else {
						startGame(tileX, tileY);
					}
					return;
				}
			} else {
				if (menuSelection == 1) {
					gameState = 6;
					Engine.showText(1, Engine.getText(73), 0);
					if (pendingActions[3]) {
						pendingActions[3] = false;
						drawStatus();
					}
				} else if (menuSelection == 2) {
					if (GameConfig.trialMode != 0) {
						if (Engine.unlockedFeatures[3] == 0) {
							GameConfig.showMessage(Engine.getMessage(209), -1, 209);
						} else {
							armorEnabled = !armorEnabled;
						}
					} else {
						armorEnabled = !armorEnabled;
					}
					gameState = 1;
				} else if (menuSelection == 3) {
					if (!startMove(unitX[0], unitY[0], 0, directionAngles[unitFacing[0]],
							(byte) 1, 0, 5120)) {
						GameConfig.showMessage(Engine.getMessage(204), -1, 204);
					}
					gameState = 1;
				} else if (menuSelection == 4) {
					if (GameConfig.trialMode != 0) {
						if (Engine.unlockedFeatures[4] == 0) {
							GameConfig.showMessage(Engine.getMessage(210), -1, 210);
						} else {
							moveAiUnit();
						}
					} else {
						moveAiUnit();
					}
					gameState = 1;
				}
			}
			resetMenu();
			return;
		}

		// The menu is a cross around choice 0: direction 4 leads to 1, 0 to 3, 2 to 4 and 6 to 2.
		// Outer choices step back to 0 or across to a neighbour, and a -1 target leaves the
		// selection unchanged.
		if (getInputDirection() != -1) {
			switch (getInputDirection()) {
			case 4:
				if (menuSelection == menuChoices[0]) {
					if (menuChoices[1] > -1) {
						menuSelection = menuChoices[1];
					}
				} else if (menuSelection == menuChoices[2]) {
					if (menuChoices[1] > -1) {
						menuSelection = menuChoices[1];
					}
				} else if (menuSelection == menuChoices[3]) {
					if (menuChoices[0] > -1) {
						menuSelection = menuChoices[0];
					}
				} else if (menuSelection == menuChoices[4]) {
					if (menuChoices[1] > -1) {
						menuSelection = menuChoices[1];
					}
				}
				break;
			case 0:
				if (menuSelection == menuChoices[0]) {
					if (menuChoices[3] > -1) {
						menuSelection = menuChoices[3];
					}
				} else if (menuSelection == menuChoices[1]) {
					if (menuChoices[0] > -1) {
						menuSelection = menuChoices[0];
					}
				} else if (menuSelection == menuChoices[4]) {
					if (menuChoices[3] > -1) {
						menuSelection = menuChoices[3];
					}
				} else if (menuSelection == menuChoices[2]) {
					if (menuChoices[3] > -1) {
						menuSelection = menuChoices[3];
					}
				}
				break;
			case 2:
				if (menuSelection == menuChoices[0]) {
					if (menuChoices[4] > -1) {
						menuSelection = menuChoices[4];
					}
				} else if (menuSelection == menuChoices[1]) {
					if (menuChoices[4] > -1) {
						menuSelection = menuChoices[4];
					}
				} else if (menuSelection == menuChoices[2]) {
					if (menuChoices[0] > -1) {
						menuSelection = menuChoices[0];
					}
				} else if (menuSelection == menuChoices[3]) {
					if (menuChoices[4] > -1) {
						menuSelection = menuChoices[4];
					}
				}
				break;
			case 6:
				if (menuSelection == menuChoices[0]) {
					if (menuChoices[2] > -1) {
						menuSelection = menuChoices[2];
					}
				} else if (menuSelection == menuChoices[1]) {
					if (menuChoices[2] > -1) {
						menuSelection = menuChoices[2];
					}
				} else if (menuSelection == menuChoices[3]) {
					if (menuChoices[2] > -1) {
						menuSelection = menuChoices[2];
					}
				} else if (menuSelection == menuChoices[4]) {
					if (menuChoices[0] > -1) {
						menuSelection = menuChoices[0];
					}
				}
				break;
			}
			Engine.requestRepaint();
		}
	}

	private static void setUnitAction(byte action) {
		if (action == 4) {
			if (GameConfig.trialMode != 0) {
				if (Engine.unlockedFeatures[1] == 0) {
					GameConfig.showMessage(Engine.getMessage(207), -1, 207);
				} else {	
					buildingData[lastSelected2][4] |= 2;
					computeMoveRange();
				}
			} else {	
				buildingData[lastSelected2][4] |= 2;
				computeMoveRange();
			}
		} else {
			buildingData[lastSelected2][4] |= 2;
			// Bits 1, 4 and 8 are cleared first, so only the mask for the chosen action stays set.
			buildingData[lastSelected2][6] &= ~13;
			buildingData[lastSelected2][6] |= facingMasks[action];
			enqueueSound(lastSelected2);
		}
	}

	/******************************************
	 * 移動範囲の計算
	 ******************************************/
	public static void computeMoveRange() {
		byte x1 = buildingData[lastSelected2][0];
		byte y1 = buildingData[lastSelected2][1];
		byte x2 = buildingData[lastSelected2][2];
		byte y2 = buildingData[lastSelected2][3];
		int unitA = 0;
		int unitB = 0;

		int range = 4;

		if (Math.abs(x1 - x2) == Math.abs(y1 - y2)) {
			x1 = (byte) x1;
			y1 = (byte) y1;
			return;
		} 
		// The box extends from the building away from unit 0. Example: x1 = 10 after the +1, y1 =
		// 5 and unitRow[0] = 8 give columns 6..14 and rows -1..4, and row -1 is then skipped by
		// the bounds check.
		if (Math.abs(x1 - x2) > Math.abs(y1 - y2)) {
			x1 = (byte) (x1 + 1);
			y1 = (byte) y1;
			if (y1 < unitRow[0]) {
				rangeLeft = (byte) (-range + x1);
				rangeRight = (byte) (range + 1 + x1);
				rangeTop = (byte) (-range - 2 + y1);
				rangeBottom = (byte) y1;
			} else {	
				rangeLeft = (byte) (-range + x1);
				rangeRight = (byte) (range + 1 + x1);
				rangeTop = (byte) (y1 + 1);
				rangeBottom = (byte) (range + 3 + y1);
			}
		} else { 
			x1 = (byte) x1;
			y1 = (byte) (y1 + 1);
			if (x1 < unitCol[0]) {
				rangeLeft = (byte) (-range - 2 + x1);
				rangeRight = (byte) x1;
				rangeTop = (byte) (-range + y1);
				rangeBottom = (byte) (range + 1 + y1);
			} else { 
				rangeLeft = (byte) (x1 + 1);
				rangeRight = (byte) (range + 3 + x1);
				rangeTop = (byte) (-range + y1);
				rangeBottom = (byte) (range + 1 + y1);
			}
		}

		// A fresh grid is built for each call, indexed as row * mapWidth + column.
		moveGrid = new boolean[mapWidth * mapHeight];

		// The box can reach outside the map, so each tile is bounds-checked before use.
		for (byte n = rangeTop; n < rangeBottom; n++) {
			for (byte i = rangeLeft; i < rangeRight; i++) {
				if (i >= 0 && i < mapWidth && n >= 0 && n < mapHeight &&
						!isTileBlocked(i, n) &&
						(pathCost(x1, y1, i, n, (byte)4, false)) != 99) {
					clearTileOccupied(i, n);
					moveGrid[n * mapWidth + i] = true;
				}
			}
		}

		drawCentered(cameraPos[0], cameraPos[1]);

		gameState = 7;
		moveTimer = 1500;
	}

	private static void tickMoveRange(int ticks) {
		moveTimer -= ticks;
		// After 1500 ticks, the reachable tiles get flag 0x200 and control returns to state 1.
		if (moveTimer < 0) {
			for (byte n = rangeTop; n < rangeBottom; n++) {
				for (byte i = rangeLeft; i < rangeRight; i++) {
					if ((i >= 0) && (i < mapWidth) && (n >= 0) && (n < mapHeight) && moveGrid[(n * mapWidth + i)]) {
						tileFlags[n][i] |= 0x200;
					}
				}
			}

			drawCentered(cameraPos[0], cameraPos[1]);

			gameState = 1;
		}
	}
}
