import javax.microedition.lcdui.Image;

public class Battle
{
	public static int gameState;
	
	public static boolean clearScreen;
	
	private static byte lastMode;
	
	public static byte[][] tileGrid2 = (byte[][]) null;
	
	private static short[][] tileFlags = (short[][]) null;
	
	private static int[] cameraPos = new int[4];
	
	public static boolean[] pendingActions = new boolean[5];
	
	public static final short[] directionAngles = { 90, 135, 180, 225, 270, 315, 0, 45 };
	public static final short[] spriteFramesA = { 148, 148, 148, 148, 149, 149, 149, 149 };
	public static final short[] altSpriteIds = { 74, 74, 74, 74, 75, 75, 75, 75 };
	
	public static byte[] eventCounts = new byte[14];
	
	private static short[] tileCost;
	
	public static boolean paused;
	
	public static Image spriteSheet;
	
	private static int selectedIndex = -1;
	public static byte bonusPoints;
	
	public static int[] unitX = new int[3];
	public static int[] unitY = new int[3];
	
	public static int[] actorTileX = new int[3];
	public static int[] actorTileY = new int[3];
	
	private static byte[] unitCol = new byte[3];
	private static byte[] unitRow = new byte[3];
	
	public static byte[] unitFacing2 = new byte[3];
	
	public static byte[] armor = new byte[3];
	private static int[] unitHp = new int[3];
	
	public static int[] actorAlive = new int[3];
	public static byte[] ammo2 = new byte[3];
	
	public static byte difficulty;
	
	private static final byte[] dirDx = { 0, -1, -1, -1, 0, 1, 1, 1 };
	private static final byte[] dirDy = { 1, 1, 0, -1, -1, -1, 0, 1 };
	
	private static byte[] unitTileX;
	private static byte[] unitTileY;
	private static byte[] unitMode;
	private static byte[] unitState;
	private static short[] unitTargetIndex;
	private static int[] unitHealth;
	private static int unitCount;
	private static long randomSeed = System.currentTimeMillis();
	public static boolean inBattle;
	public static int actionType;
	public static int actionTarget;
	public static byte actionPhase;
	private static int scrollX;
	private static int scrollY;
	private static int cursorX;
	private static int cursorY;
	private static byte[] activeIds;
	private static int[] activeCooldown;
	private static int buildingCount;
	private static byte currentUnit;
	public static byte[][] buildingData;
	public static int objectCount;
	public static int parseDepth;
	public static byte[] scriptCounter = new byte[16];
	public static short[] scriptReturn = new short[16];
	private static final byte[] opLengths = { 4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3 };
	private static int ammo;
	public static byte alertedActor;
	
	public static int animStage;
	
	private static int cursorX2;
	private static int cursorY2;
	private static int elapsed;
	
	private static byte[] menuChoices;
	public static int lastSelected2;
	public static int targetUnit;
	private static boolean isUnitMenu;
	private static boolean alerted;
	public static byte animFrame2;
	
	/**
	 * Executes one opcode of the given building's script and returns the next program counter.
	 */
	public static final int runScript(int buildingIndex, int pc, int time)
	{
		byte[] script = buildingData[buildingIndex];
		byte opcode = script[pc++];
		
		switch (opcode)
		{
			case 0:
			{
				// Operands are a message code and a 16-bit big-endian value, where 65535 means no
				// value and is passed on as -1.
				int code = script[pc++] & 0xFF;
				int value = (script[pc] & 0xFF) << 8 | script[pc + 1] & 0xFF;
				pc += 3;
				if ((code == 159) || (code == 160) || (code == 179))
				{
					cursorX = script[pc + 2] & 0xFF;
					cursorY = script[pc + 3] & 0xFF;
					
					
					// Codes 159 and 179 need a living unit on the target tile. If there is none,
					// the building is deactivated and the action is dropped. Code 160 skips this
					// check.
					if (code != 160)
					{
						boolean foundUnit = false;
						for (int idx = 0; idx < unitCount; idx++)
						{
							if ((unitHealth[idx] > 0) && (unitTileX[idx] == (byte)cursorX) && (unitTileY[idx] == (byte)cursorY))
							{
								foundUnit = true;
								break;
							}
						}
						
						if (!foundUnit)
						{
							buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] & 0xFFFFFFFD);
							break;
						}
					}
					
					actionPhase = 1;
					
					// Tiles are 20 pixels wide, so tile 3 becomes pixel 60.
					cursorX *= 20;
					cursorY *= 20;
					
					// Scroll positions are fixed point with 8 fractional bits.
					scrollX = cameraPos[0] << 8;
					scrollY = cameraPos[1] << 8;
					
					actionType = code;
					actionTarget = value != 65535 ? value : -1;
					
					gameState = 8;
					break;
				}
				if (code == 182)
				{
					actionPhase = 2;
					
					GameConfig.showMessage(Engine.getMessage(code), value != 65535 ? value : -1, code);
					break;
				}
				if (code == 130)
				{
					GameConfig.showMessage(Engine.formatMessage(code, new String[] { Engine.getMessage(((Engine.getStateValue(1) & 0xD) == 8) ? 200 : 199) }), (value != 65535) ? value : -1, code);
					break;
				}
				if (!Engine.getMessage(code).equals(""))
				{
					GameConfig.showMessage(Engine.getMessage(code), value != 65535 ? value : -1, code);
				}
				break;
			}
			case 1:
			{
				int code = script[pc++] & 0xFF;
				
				// Saves the resume point and counts the step here, because this return bypasses
				// the shared counter update at the end.
				scriptReturn[parseDepth - 1] = (short)pc;
				scriptCounter[(parseDepth - 1)] = (byte)(scriptCounter[(parseDepth - 1)] + 1);
				
				enqueueSound(code);
				
				return 6;
			}
			case 2:
			{
				int code = script[pc++] & 0xFF;
				buildingData[code][4] = (byte)(buildingData[code][4] | 0x2);
				break;
			}
			case 3:
			{
				int code = script[pc++] & 0xFF;
				
				buildingData[code][4] = (byte)(buildingData[code][4] & 0xFFFFFFFD);
				if (buildingData[code][6] == 23)
				{
					buildingData[code][4] = (byte)(buildingData[code][4] & 0xFFFFFFDF);
				}
				break;
			}
			case 4:
			{
				// Operand bytes 0-1 hold the reload value and bytes 2-3 the remaining time. For
				// example, 500 remaining minus a time of 120 stores 380.
				int remaining = ((script[pc + 2] & 0xFF) << 8 | script[pc + 3] & 0xFF) - time;
				
				if (remaining <= 0)
				{
					// When the timer expires it reloads its countdown from the stored value, so it
					// can fire again.
					script[pc + 2] = script[pc];
					script[pc + 3] = script[pc + 1];
					pc += 4;
				}
				else
				{
					script[(pc + 2)] = (byte)(remaining >> 8);
					script[(pc + 3)] = (byte)remaining;
					// Returns the opcode's own position, so the same wait runs again on the next
					// call. The step counter is not advanced.
					return pc - 1;
				}
				break;
			}
			case 5:
				if (inBattle)
				{
					buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] & 0xFFFFFFFD);
					
					// 2560 is 10 pixels in fixed point (10 << 8), so the message appears 10 pixels
					// above the unit.
					addMessage(155, unitX[0], unitY[0] - 2560);
					
					updateCounters((byte)0);
					setState((byte)1, -1);
				}
				break;
			case 6:
				setState((byte)3, -1);
				break;
			case 7:
			{
				byte mode = script[pc++];
				byte value = script[pc++];
				byte tileX = (byte)(script[pc] & 0xFF);
				byte tileY = (byte)(script[pc + 1] & 0xFF);
				
				pc += 2;
				
				// Mode 0 writes the tile grid. Any other mode writes the flag layer instead, where
				// -1 clears the tile.
				if (mode == 0)
				{
					tileGrid2[tileY][tileX] = value;
				}
				else if (value == -1)
				{
					boolean walkable = isTileFree(tileX, tileY);
					tileFlags[tileY][tileX] = -1;
					clearTileOccupied(tileX, tileY);
					// A tile that was not free keeps 0x200 after clearing, so its blocked state is
					// preserved.
					if (!walkable)
					{
						tileFlags[tileY][tileX] = (short)(tileFlags[tileY][tileX] | 0x200);
					}
				}
				else if (isTileFree(tileX, tileY))
				{
					tileFlags[tileY][tileX] = (short)value;
				}
				else
				{
					setTile(tileX, tileY, (short)value);
				}
				
				drawTile(tileX, tileY);
				break;
			}
			case 8:
				for (byte slot = 0; slot < 3; slot = (byte)(slot + 1))
				{
					// Refills each slot by 3 + (3 - animFrame2), capped at 6 + ammo2. For example,
					// animFrame2 = 1 adds 5.
					actorAlive[slot] += 3 + (3 - animFrame2);
					if (actorAlive[slot] > 6 + ammo2[slot])
					{
						actorAlive[slot] = 6 + ammo2[slot];
					}
				}
				break;
			case 9:
				updateCounters((byte)1);
				
				addMessage(154, unitX[0], unitY[0] - 2560);
				break;
			case 10:
				// Adds 102 per pickup, about a tenth of the 1024 cap.
				ammo += 102;
				if (ammo > 1024) {
					ammo = 1024;
				}
				break;
			case 11:
				bonusPoints = (byte)(bonusPoints + 1);
				break;
			case 12:
				buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] | 0x10);
				
				// Units aiming at the finished building lose their target, and its cooldown is
				// cleared, so nothing keeps acting on it.
				for (int idx = 0; idx < unitCount; idx++)
				{
					if (unitTargetIndex[idx] == buildingIndex) {
						unitTargetIndex[idx] = -1;
					}
				}
				
				for (int idx = 0; idx < buildingCount; idx++) {
					if ((activeIds[idx] & 0xFF) == buildingIndex) {
						activeCooldown[idx] = 0;
					}
				}
				
				// Skips this opcode's single operand byte.
				pc++;
				
				// The shift applies after the subtraction. For example, right = 5 gives (100 - 10)
				// << 8 = 23040, the pixel position in fixed point.
				addMessage(103 + randomRange(0, 5), buildingData[buildingIndex][2] * 20 - 10 << 8, buildingData[buildingIndex][3] * 20 - 20 << 8);
				
				updateCounters((byte)12);
				break;
			case 13:
				lastSelected2 = buildingIndex;
				
				isUnitMenu = true;
				
				buildMenu();
				break;
			case 14:
				buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] | 0x10);
				
				addMessage(152, unitX[0], unitY[0] - 2560);
				break;
			case 18:
				if (GameConfig.stageIndex == 0) {
					// On the first stage ammo starts at 512 plus 102 per difficulty level before
					// the cap is applied.
					ammo = 512 + difficulty * 102;
				}
				
				if (ammo > 1024) {
					ammo = 1024;
				}
				
				alertedActor = -1;
				if (ammo > 0)
				{
					targetUnit = buildingIndex;
					
					alerted = true;
					
					menuChoices[1] = 1;
					
					buildMenu();
				}
				break;
			case 19:
				startMove(unitX[0], unitY[0], 0, directionAngles[unitFacing2[0]], (byte)1, 0, 5120);
				break;
			case 20:
				targetUnit = buildingIndex;
				
				alerted = true;
				
				menuChoices[1] = 3;
				
				buildMenu();
				break;
			case 21:
				targetUnit = buildingIndex;
				
				alerted = true;
				
				menuChoices[1] = 2;
				
				buildMenu();
				break;
			case 22:
				// Only skips the four operand bytes.
				pc += opLengths[opcode];
				break;
			case 23:
			{
				// Bounds are inclusive. Only tiles on screen get an explosion. Each visible tile
				// raises n, which staggers the delay range by 50 per tile.
				buildingData[buildingIndex][4] = (byte)(buildingData[buildingIndex][4] | 0x20);
				
				int startX = script[pc++] & 0xFF;
				int startY = script[pc++] & 0xFF;
				int endX = script[pc++] & 0xFF;
				int endY = script[pc++] & 0xFF;
				
				byte n = 1;
				for (int ty = startY; ty < endY + 1; ty++)
				{
					for (int tx = startX; tx < endX + 1; tx++)
					{
						if (isOnScreen(toScreenCoord(tx * 20, false), toScreenCoord(ty * 20, true), 20))
						{
							queueEvent(tx * 20 + 10 << 8, ty * 20 + 10 << 8, 813, (byte)0, 880, randomRange(n * 50, 500 + n * 50));
							n = (byte)(n + 1);
						}
					}
				}
				
				break;
			}
			case 24:
			{
				int x0 = script[pc++] & 0xFF;
				int y0 = script[pc++] & 0xFF;
				
				cursorX2 = (x0 * 20 + 10 << 8);
				cursorY2 = (y0 * 20 + 10 << 8);
				
				elapsed = 3010;
				animStage = 3;
				break;
			}
			case 25:
			{
				// Decrements the counter byte in place without advancing pc.
				int count = script[pc];
				count--;
				script[pc] = (byte)count;
				break;
			}
			case 26:
				clearScreen = true;
				LevelScreen.levelIndex = script[pc++];
				Engine.showScreen(49);
				break;
			case 27:
			{
				int msgId = -1;
				if (inBattle && (actionType != 160))
				{
					// Operand layout is flag, tile x, tile y, then two bytes naming the tile of a
					// kind-12 building.
					int flag = script[pc++] == 1 ? 1 : 0;
					int tx = script[pc++] & 0xFF;
					int ty = script[pc++] & 0xFF;
					if (flag != 0)
					{
						// The attempt succeeds when the roll is 26 or higher.
						boolean success = randomRange(1, 100) >= 26;
						if (success)
						{
							for (int j = 0; j < unitCount; j++) {
								if ((unitHealth[j] > 0) && (unitTileX[j] == (byte)tx) && (unitTileY[j] == (byte)ty)) {
									killUnit(j);
								}
							}
							
							msgId = 152;
							
							// On success the two trailing bytes are skipped unread.
							pc += 2;
						}
						else
						{
							msgId = 153;
							
							int k = script[pc++] & 0xFF;
							int m = script[pc++] & 0xFF;
							// On failure, every active, unfinished kind-12 building at that tile
							// is deactivated, and units targeting it are released.
							for (int n = 0; n < buildingCount; n++)
							{
								int unit = activeIds[n] & 0xFF;
								
								if ((buildingData[unit][6] == 12) && ((buildingData[unit][4] & 0x2) != 0) && ((buildingData[unit][4] & 0x10) == 0))
								{
									byte bx = (byte)(buildingData[unit][0] & 0xFF);
									byte by = (byte)(buildingData[unit][1] & 0xFF);
									if ((k == bx) && (m == by))
									{
										buildingData[unit][4] = (byte)(buildingData[unit][4] & 0xFFFFFFFD);
										
										updateCounters((byte)11);
										
										for (int idx = 0; idx < unitCount; idx++)
										{
											if (unitTargetIndex[idx] == unit) {
												unitTargetIndex[idx] = -1;
											}
										}
									}
								}
							}
						}
					}
					else
					{
						msgId = 152;
						for (int j = 0; j < unitCount; j++) {
							if ((unitHealth[j] > 0) && (unitTileX[j] == (byte)tx) && (unitTileY[j] == (byte)ty)) {
								killUnit(j);
							}
						}
						interactTile(script[pc++] & 0xFF, script[pc++] & 0xFF);
					}
					
					if (GameConfig.showHints) {
						Engine.playSound(randomRange(0, 1) == 0 ? 45 : 48, 0);
					}
				}
				else if (actionType == 160)
				{
					if (GameConfig.showHints) {
						Engine.playSound(randomRange(0, 1) == 0 ? 45 : 48, 0);
					}
					
					// Skips all five operand bytes, because action 160 does nothing here.
					pc += 5;
				}
				gameState = 8;
				
				actionPhase = 4;
				
				cursorX = actorTileX[0];
				cursorY = actorTileY[0];
				
				scrollX = cameraPos[0] << 8;
				scrollY = cameraPos[1] << 8;
				// No result message is shown on the last stage.
				if (GameConfig.stageIndex == GameConfig.stageCount - 1) {
					msgId = -1;
				}
				if (msgId > -1)
				{
					addMessage(msgId, unitX[0], unitY[0]);
				}
				break;
			}
			case 28:
				
				for (byte slot = 0; slot < 3; slot = (byte)(slot + 1)) {
					damageSquad(slot, 6);
					queueEvent(unitX[currentUnit] + randomRange(-2560, 2560), unitY[currentUnit] + randomRange(-2560, 2560), 813, (byte)0, 880, slot * randomRange(300, 900));
				}
				
				break;
			case 29:
			{
				int destX = script[pc++] & 0xFF;
				int destY = script[pc++] & 0xFF;
				int unit = script[pc++] & 0xFF;
				// Units in mode 2 or 3 are not given move orders.
				if ((unitHealth[unit] > 0) && (unitMode[unit] != 2) && (unitMode[unit] != 3))
				{
					// The path is traced before the order is issued, and the unit only enters
					// state 2 if the order is accepted.
					tracePath(unitTileX[unit], unitTileY[unit], (byte)destX, (byte)destY);
					if (orderUnit(unit, 1, (byte)destX, (byte)destY))
					{
						unitState[unit] = 2;
					}
				}
				break;
			}
			case 30:
			case 31:
			case 32:
			case 33:
			{
				// The building's bounds give the tiles of the door or wall being opened
				byte left = script[0];
				byte top = script[1];
				byte right = script[2];
				byte bottom = script[3];
				int offsetX = 0;
				int offsetY = 0;
				int groundTile = (byte)(tileGrid2[unitRow[0]][unitCol[0]] & 0xFF) & 0xFF;
				short restoredTile = tileCost[groundTile];
				int previousTile = -1;
				byte tileX;
				byte tileY;
				// The shape of the bounds picks the layout. Equal spans mean a single tile, a
				// wider span means horizontal, and a taller span means vertical.
				if (Math.abs(left - right) == Math.abs(top - bottom))
				{
					tileX = left;
					tileY = top;
					if (getTileValue(tileX, tileY) == 802)
					{
						tileGrid2[tileY][tileX] = toTileByte(803);
					}
					else if (armor[0] == 0)
					{
						// Picks tile 673 when a horizontal neighbour is of type 8, otherwise 674.
						if ((tileTypeAt((byte)(tileX + 1), tileY) != 8) && (tileTypeAt((byte)(tileX - 1), tileY) != 8))
						{
							tileGrid2[tileY][tileX] = toTileByte(674);
						}
						else
						{
							tileGrid2[tileY][tileX] = toTileByte(673);
						}
					}
					else
					{
						tileGrid2[tileY][tileX] = toTileByte(restoredTile);
					}
					// Redraws a 3-wide by 5-tall block around the changed tile, so tall sprites
					// overlapping it are repainted.
					for (byte dy = -2; dy < 3; dy++)
					{
						for (byte dx = -1; dx < 2; dx++)
						{
							refreshTile((byte)(tileX + dx), (byte)(tileY + dy));
						}
					}
				}
				else if (Math.abs(left - right) > Math.abs(top - bottom))
				{
					tileX = (byte)(left + 1);
					tileY = top;
					getTileValue(tileX, tileY);
					// Copies the tile from the row above into the opening.
					tileGrid2[tileY][tileX] = tileGrid2[tileY - 1][tileX];
					if (getTileFlag(tileX, tileY) != -1)
					{
						tileFlags[tileY][tileX] = -1;
						clearTileOccupied(tileX, tileY);
					}
					for (byte dy = -2; dy < 3; dy++)
					{
						for (byte dx = -1; dx < 2; dx++)
						{
							refreshTile((byte)(tileX + dx), (byte)(tileY + dy));
						}
					}
				}
				else
				{
					tileX = left;
					tileY = (byte)(top + 1);
					// Copies the tile from the column to the right, then replaces the top-left
					// bound tile with 796.
					tileGrid2[tileY][tileX] = tileGrid2[tileY][tileX + 1];
					tileGrid2[top][left] = toTileByte(796);
					for (byte dy = -1; dy < 2; dy++)
					{
						for (byte dx = -1; dx < 2; dx++)
						{
							refreshTile((byte)(tileX + dx), (byte)(tileY + dy));
						}
					}
				}
				updateMap();
				// Outside the first stage, opcode 32 only shows a message while unlock flag 2 is
				// unset. The explosion and squad move are skipped in that case.
				if ((GameConfig.stageIndex != 0) && (Engine.unlockFlags[2] == 0) && (opcode == 32))
				{
					GameConfig.showMessage(Engine.getSystemMessage(208), -1, 208);
				}
				else if (opcode == 32)
				{
					queueEvent(tileX * 20 + 10 << 8, tileY * 20 + 10 << 8, 813, (byte)0, 880, 0);
					markTile(tileX, tileY, (byte)1);
					for (byte slot = 0; slot < 3; slot = (byte)(slot + 1))
					{
						// Slot 0 is the leader. Other living members face the blast and try up to
						// three random spots about four tiles ahead, at a spread of 1 to 3 tiles.
						if ((slot != 0) && (actorAlive[slot] >= 1))
						{
							unitFacing2[slot] = directionTo(unitCol[0], unitRow[0], tileX, tileY);
							for (byte distance = 1; distance < 4; distance = (byte)(distance + 1))
							{
								byte destX = (byte)(unitCol[slot] + randomRange(-distance, distance) + (dirDx[unitFacing2[slot]] << 2));
								byte destY = (byte)(unitRow[slot] + randomRange(-distance, distance) + (dirDy[unitFacing2[slot]] << 2));
								// A trace result of 99 abandons the search for this member.
								if (traceLine(destX, destY, unitCol[slot], unitRow[slot], (byte)4, true) == 99)
								{
									break;
								}
								if (isPassable(destX, destY, true))
								{
									moveSquadMember(slot, destX, destY, false);
									int range = 4;
									break;
								}
							}
						}
					}
					addMessage(146, unitX[0], unitY[0] - 2560);
				}
				centerCamera(cameraPos[0], cameraPos[1]);
				if (opcode == 33)
				{
					int targetX = tileX * 20 + 10 << 8;
					int targetY = tileY * 20 + 10 << 8;
					// Aims 10 pixels beyond the door, on the side away from the leader.
					if (Math.abs(left - right) > Math.abs(top - bottom))
					{
						if (unitRow[0] < tileY)
						{
							targetY += 2560;
						}
						else
						{
							targetY -= 2560;
						}
					}
					else if (unitCol[0] < tileX)
					{
						targetX += 2560;
					}
					else
					{
						targetX -= 2560;
					}
					// If the move cannot start, a message is shown and the success message is
					// skipped.
					if (!startMove(targetX, targetY, randomRange(300, 330), angleBetween(unitX[0], unitY[0], targetX, targetY, true), (byte)3, 1500, 2560))
					{
						GameConfig.showMessage(Engine.getSystemMessage(205), -1, 205);
						break;
					}
					addMessage(145, unitX[0], unitY[0] - 2560);
				}
				break;
			}
			default:
				break;
		}
		// Every opcode that reaches here counts one step at the current depth.
		scriptCounter[(parseDepth - 1)] = (byte)(scriptCounter[(parseDepth - 1)] + 1);
		
		return pc;
	}
	
	/**
	 * Collects up to four active objects whose half-open bounds contain the tile and runs their
	 * scripts. If any kind-13 object was hit, only those run. Nonzero modes accept only kinds 26
	 * and 28, and kind 0 with sprite 159, 160 or 179.
	 */
	private static final boolean selectTargetsAt(byte mode, int tileX, int tileY)
	{
		currentUnit = mode;
		
		int[] hits = new int[4];
		int hitCount = 0;
		
		for (int u = 0; u < objectCount; u++)
		{
			byte flags = buildingData[u][4];
			byte kind = buildingData[u][6];
			if (((flags & 0x2) == 0) || ((flags & 0x10) != 0) || ((flags & 0x8) != 0)) {
				continue;
			}
			// After the first stage, kind-8 objects are ignored while every squad slot is at its
			// maximum.
			if ((GameConfig.stageIndex > 0) && (kind == 8) && (actorAlive[0] == 6 + ammo2[0]) && (actorAlive[1] == 6 + ammo2[1]) && (actorAlive[2] == 6 + ammo2[2])) {
				continue;
			}
			if ((mode != 0) && (kind != 26) && (kind != 28)) {
				if (kind != 0) {
					continue;
				}
				int sprite = buildingData[u][7] & 0xFF;
				if ((sprite != 159) && (sprite != 160) && (sprite != 179)) {
					continue;
				}
			}
			byte left = buildingData[u][0];
			byte top = buildingData[u][1];
			byte right = buildingData[u][2];
			byte bottom = buildingData[u][3];
			if ((tileX >= left) && (tileY >= top) && (tileX < right) && (tileY < bottom))
			{
				if (buildingData[u][6] == 13)
				{
					// Kind-13 objects only count on the listed tile ids.
					int tileId = getTileValue((byte)(tileX & 0xFF), (byte)(tileY & 0xFF));
					if ((tileId != 460) && (tileId != 463) && (tileId != 464) && (tileId != 802) && (tileId != 804)) {
						continue;
					}
				}
				// Stops before a fifth hit, because hits holds four entries.
				if (hitCount > 3) {
					break;
				}
				hits[hitCount] = u;
				hitCount++;
			}
		}
		
		boolean hitFlag = false;
		for (int j = 0; j < hitCount; j++) {
			if (buildingData[hits[j]][6] == 13)
			{
				enqueueSound(hits[j]);
				hitFlag = true;
			}
		}
		if (hitFlag) {
			return true;
		}
		boolean hitAny = false;
		for (int j = 0; j < hitCount; j++) {
			if (buildingData[hits[j]][6] != 13)
			{
				enqueueSound(hits[j]);
				hitAny = true;
			}
		}
		
		return hitAny;
	}
}
