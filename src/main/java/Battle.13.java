import javax.microedition.lcdui.Graphics;

public class Battle
{
	// State
	public static int gameState;
	private static byte mapWidth;
	private static byte mapHeight;
	public static byte[][] layerData = null;
	public static final short[] spriteFramesA = { 148, 148, 148, 148, 149, 149, 149, 149 };
	private static int cellHeight;
	public static byte[] eventCounts = new byte[14];
	private static Graphics graphics;
	public static boolean paused;
	private static int stateTimer;
	private static int stateTicks;
	private static int comboCount = 0;
	public static byte bonusPoints;
	private static byte[] unitCol = new byte[3];
	private static byte[] unitRow = new byte[3];
	private static byte[] pendingOrder = new byte[3];
	private static int[] unitHp = new int[3];
	private static int pendingBonus;
	private static boolean confirmPressed;
	public static byte[] unitFlags = new byte[3];
	private static int[] slotValues = new int[4];
	private static int elapsedTime;
	private static int lastCount = 0;
	private static int prevCount = 0;
	private static byte[] unitTileX, unitTileY, unitMode;
	private static int[] unitHealth;
	private static int unitCount;
	private static byte[] activeIds;
	private static int buildingCount;
	public static byte[][] buildingData;
	public static int animStage;
	private static byte[] menuChoices;
	private static byte menuSelection;
	private static boolean isUnitMenu;
	private static boolean alerted;
	private static byte animFrame;
	private static int animTicks2;
	private static byte animActive;
	private static boolean flipX;
	private static boolean flipY;
	private static short[] tileImagesA;
	private static short[] tileImagesB;
	public static byte totalScore;
	public static byte lastScore;
	public static byte[] levelStars;
	public static short[] bestTimes;
	private static short[][] frameImages;

	// Floating messages: up to three at once, positions in 8.8 fixed point
	private static int[] msgIds;
	private static int[] msgX;
	private static int[] msgY;
	private static int[] msgLife;
	private static byte msgHead;

	private static void drawMenu()
	{
		if (!alerted)
		{
			Engine.drawSpriteFrame(120, 160, 830, 0);
		}
		else
		{
			// Frame points pack x in the high 16 bits and y in the low 16 bits. The short cast
			// keeps a negative y offset negative. All menu positions are relative to the anchor at
			// 120,160.
			Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
							160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff), 3);
		}
		Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 0) >> 16),
						160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 0) & 0xffff), menuSelection == 0 ? 7 : 6);

		for (int nIndex = 1; nIndex < menuChoices.length; nIndex++)
		{
			if (menuSelection == menuChoices[nIndex])
			{
				Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
								160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff), 5);
			}
			if (isUnitMenu)
			{
				switch (nIndex)
				{
					case 1:
						Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
										160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
										menuSelection == 1 ? 24 : 15);
						break;
					case 2:
						Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
										160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
										menuSelection == 2 ? 19 : 10);
						break;
					case 3:
						Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
										160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
										menuSelection == 3 ? 21 : 12);
						Engine.setFont(51, 0);
						// Point 5 of the menu frame only anchors the bonus number, which is drawn
						// next to item 3.
						Engine.drawString(String.valueOf(bonusPoints), 0, 1,
										120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) >> 16),
										160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) & 0xffff), 3);
						break;
					case 4:
						Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
										160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
										menuSelection == 4 ? 25 : 16);
						break;
				}
			}
			else
			{
				if (alerted)
				{
					switch (menuChoices[1])
					{
						case 1:
							Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff),
											menuSelection == 1 ? 26 : 17);
							break;
						case 2:
							Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff),
											menuSelection == 2 ? 22 : 13);
							break;
						case 3:
							Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 1) & 0xffff),
											menuSelection == 3 ? 18 : 9);
							break;
					}
				}
				else
				{
					switch (nIndex)
					{
						case 1:
							Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
											menuSelection == 1 ? 23 : 14);
							break;
						case 2:
							Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
											menuSelection == 2 ? 27 : 29);
							break;
						case 3:
							Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
											menuSelection == 3 ? 21 : 12);
							Engine.setFont(51, 0);
							Engine.drawString(String.valueOf(bonusPoints), 0, 1,
											120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), 5) & 0xffff), 3);
							break;
						case 4:
							Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
											160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff),
											menuSelection == 4 ? 28 : 30);
							break;
					}
				}
			}
			// A slot holding -1 was cleared by resetMenu. When not alerted, sprite 4 is drawn over
			// such a slot.
			if (!alerted && menuChoices[nIndex] == -1)
			{
				Engine.drawSprite(120 + (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) >> 16),
								160 + (short) (Engine.getFramePoint(Engine.getSpriteFrame(830, 0), nIndex) & 0xffff), 4);
			}
		}
	}

	public static void resetMenu()
	{
		// Index 0 is never cleared. Only slots 1 and up hold choices.
		for (int i = 1; i < menuChoices.length; i++)
		{
			menuChoices[i] = (byte) -1;
		}
		isUnitMenu = false;
		alerted = false;
		Engine.clearInput();
	}

	private static final void drawBoard2()
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);

		// Centres the board on the 240x320 screen. A board larger than the screen gives a negative
		// offset.
		int iLeft = 0 + ((240 - mapWidth * cellHeight) >> 1);
		int iTop = 0 + ((320 - mapHeight * cellHeight) >> 1);
		int iX = 0, iY = iTop, iPos, iPos16;

		for (byte i = 0; i < mapWidth; i++)
		{
			for (byte j = 0; j < mapHeight; j++)
			{
				// iPos is split back into column and row, which always gives i and j again.
				iPos = j * mapWidth + i;
				iX = iLeft + cellHeight * (iPos % mapWidth);
				iY = iTop + cellHeight * (iPos / mapWidth);

				byte bBackType = getTileType(i, j);
				if (bBackType == 0 || bBackType == 8)
				{
					if (isTileFree(i, j))
					{
						graphics.setColor(7514086);
					}
					else
					{
						graphics.setColor(1589884);
					}
				}
				else
				{
					graphics.setColor(1589884);
				}

				// A free cell takes the darker colour when the cell above is blocked and the cell
				// below is type 6, or type 1 without value 459. The j bounds keep both neighbour
				// lookups on the map.
				if (j < mapHeight - 1 && isTileFree(i, j) && getTileType(i, j) != 8
								&& (getTileType(i, (byte) (j + 1)) == 6 || (getTileType(i, (byte) (j + 1)) == 1 && getTileValue(i, (byte) (j + 1)) != 459))
								&& j > 0 && !isTileFree(i, (byte) (j - 1)))
				{
					graphics.setColor(1589884);
				}

				graphics.fillRect(iX, iY, cellHeight, cellHeight);

				int iFrontType = getTileValue(i, j);
				switch (iFrontType)
				{
					case 460:
					case 464:
					case 463:
						Engine.drawSprite(iX + (cellHeight >> 1), iY + (cellHeight >> 1), 391);
						break;
				}
			}
		}

		for (byte i = 0; i < 3; i++)
		{
			iPos = unitRow[i] * mapWidth + unitCol[i];
			iX = iLeft + cellHeight * (iPos % mapWidth);
			iY = iTop + cellHeight * (iPos / mapWidth);
			Engine.drawSprite(iX + (cellHeight >> 1), iY + (cellHeight >> 1), 393);
		}

		for (short i = 0; i < unitCount; i++)
		{
			if (unitHealth[i] <= 0 ||
							(unitMode[i] != 0 && unitMode[i] != 1 && unitMode[i] != 2))
			{
				continue;
			}

			// A unit is drawn only when both its own cell and the cell above it are free.
			if (!isTileFree(unitTileX[i], unitTileY[i]) || !isTileFree(unitTileX[i], (byte) (unitTileY[i] - 1)))
			{
				continue;
			}

			iPos = unitTileY[i] * mapWidth + unitTileX[i];
			iX = iLeft + cellHeight * (iPos % mapWidth);
			iY = iTop + cellHeight * (iPos / mapWidth);
			Engine.drawSprite(iX + (cellHeight >> 1), iY + (cellHeight >> 1), 394);
		}

		for (short i = 0; i < buildingCount; i++)
		{
			iPos16 = activeIds[i] & 0xff;
			// Bit 2 of byte 4 marks a building as shown on the board. For type 12, bit 16 hides it
			// again.
			if ((buildingData[iPos16][4] & 2) != 0 && isTileFree(buildingData[iPos16][0], buildingData[iPos16][1]))
			{
				iPos = buildingData[iPos16][1] * mapWidth + buildingData[iPos16][0];
				iX = iLeft + cellHeight * (iPos % mapWidth);
				iY = iTop + cellHeight * (iPos / mapWidth);
				if (buildingData[iPos16][6] == 12)
				{
					if ((buildingData[iPos16][4] & 16) == 0)
					{
						Engine.drawSprite(iX + (cellHeight >> 1),
										iY + (cellHeight >> 1), 392);
					}
				}
				else
				{
					if (buildingData[iPos16][6] == 21)
					{
						Engine.drawSprite(iX + (cellHeight >> 1), iY + (cellHeight >> 1), 390);
					}
					else if (buildingData[iPos16][6] == 20)
					{
						Engine.drawSprite(iX + (cellHeight >> 1), iY + (cellHeight >> 1), 389);
					}
					else if (buildingData[iPos16][6] == 18)
					{
						graphics.setColor(11141120);
						graphics.fillRect(iX, iY, cellHeight, cellHeight);
					}
				}
			}
		}

		// iLeft cancels out, so this is the board width plus 2. The frame starts one pixel up and
		// left of the board.
		int iW = iLeft + mapWidth * cellHeight - iLeft + 2;
		int iH = iTop + mapHeight * cellHeight - iTop + 3;
		drawFrame(iLeft - 1, iTop - 1, iW, iH, (byte) 0);
	}

	private static final void requestExit(int key)
	{
		// The key argument is not used. Exit happens only once confirmPressed has been set.
		if (confirmPressed)
		{
			Engine.clearInput();
			confirmPressed = false;
			gameState = 1;
			Engine.showText(1, Engine.getText(102), 2);
		}
	}

	private static void drawTiles()
	{
		graphics.setClip(0, 0, 240, 320);
		int iOffs = flipX ? 6 : 0;
		int iFrame = -1;
		short sImg;
		if (flipY)
		{
			// With flipX, frames 0..6 read indices 6..0, so the same table plays backwards.
			sImg = tileImagesB[iOffs + (flipX ? -animFrame : animFrame)];
		}
		else
		{
			sImg = tileImagesA[iOffs + (flipX ? -animFrame : animFrame)];
		}

		// 16x21 tiles of 16 px cover 256x336, which fills the 240x320 clip.
		for (int i = 0; i < 16; i++)
		{
			for (int j = 0; j < 21; j++)
			{
				Engine.drawSprite(i * 16, j * 16, sImg);
			}
		}
	}

	private static void advanceAnimation(int iDt)
	{
		animTicks2 += iDt;
		// The frame advances once more than 50 ticks have built up. The overshoot is dropped, not
		// carried over.
		if (animTicks2 > 50)
		{
			animTicks2 = 0;
			// After frame 6 the animation stops and rewinds to frame 0.
			if (++animFrame == 7)
			{
				animActive = 0;
				animFrame = 0;
				animActive = 0;
			}
		}
	}

	private static void setMode(boolean bFlipX, boolean bFlipY)
	{
		flipX = bFlipX;
		animActive = 1;
		animTicks2 = 0;
		flipY = bFlipY;
	}

	public static void updateScore()
	{
		// The byte counts are weighted and summed. Event 4 and event 10 subtract points.
		short sVal = (short) (eventCounts[0] * 50 + eventCounts[1] * 1 + eventCounts[2] * 1 + eventCounts[3] * 5 +
						eventCounts[12] * 5 + eventCounts[5] * 1 + eventCounts[4] * -10 + eventCounts[10] * -5);

		if (sVal > 59)
		{
			// Stars start at a score of 60. Scores 60 to 70 give 1 star and 71 gives 2. The cap of
			// 5 is reached at 111, since (111-61)/10+1 = 6 is cut to 5.
			GameConfig.starsGained = (byte) (sVal == 60 ? 1 : 1 + ((sVal - 61) / 10));
			if (GameConfig.starsGained > 5)
			{
				GameConfig.starsGained = 5;
			}

			byte bOldVal = levelStars[GameConfig.levelIndex];
			if (bOldVal < GameConfig.starsGained)
			{
				levelStars[GameConfig.levelIndex] = GameConfig.starsGained;
				// Only the gain over the earlier best goes into totalScore, so replaying a level
				// never counts the same stars twice.
				GameConfig.starsGained -= bOldVal;
			}
			else
			{
				GameConfig.starsGained = 0;
			}
		}
		else
		{
			GameConfig.starsGained = 0;
		}

		totalScore += GameConfig.starsGained;
		lastScore = totalScore;
		if (!paused)
		{
			// bestTimes is indexed from levelIndex-1 while levelStars uses levelIndex, so
			// levelIndex must be at least 1 here. A paused round is not recorded.
			if (bestTimes[GameConfig.levelIndex - 1] < sVal)
			{
				bestTimes[GameConfig.levelIndex - 1] = sVal;
			}
		}

		GameConfig.levelScore = sVal;
		Engine.changeState(7);
	}

	public static void drawFrame(int iX, int iY, int iWidth, int iHeight, byte bType)
	{
		// Without frame images, or when the first entry is negative, two plain rectangles are
		// drawn instead.
		if (frameImages == null || frameImages[bType][0] <= -1)
		{
			graphics.setColor(3882075);
			graphics.drawRect(iX - 1, iY - 1, iWidth + 1, iHeight + 1);
			graphics.setColor(7172250);
			graphics.drawRect(iX - 2, iY - 2, iWidth + 3, iHeight + 3);
		}
		else
		{
			int iMX = bType == 0 ? 19 : 19;
			int iMY = bType == 0 ? 15 : 15;
			int iOffX = bType == 0 ? 6 : 7;
			int iOffY = bType == 0 ? 11 : 19;

			// The clip is widened to take in the border sprites and is left that way on return.
			// drawTiles sets it back to the full screen.
			graphics.setClip(iX - iOffX, iY - iOffY, iWidth + (iOffX << 1), iHeight + (iOffY << 1));

			iWidth -= 1;
			iHeight -= 1;

			// The edges are tiled in 19 px steps across and 15 px steps down. The corners are
			// drawn last so they cover the ends of the edges.
			for (int n = 1; n < (iWidth / iMX) + 1; n++)
			{
				Engine.drawSprite(iX + (iMX * n), iY, frameImages[bType][0]); // Up
			}
			for (int n = 0; n < (iHeight / iMY) + 2; n++)
			{
				Engine.drawSprite(iX, iY + (iMY * n), frameImages[bType][1]); // Left
				Engine.drawSprite(iX + iWidth, iY + (iMY * n), frameImages[bType][2]); // Right
			}
			for (int n = 1; n < (iWidth / iMX) + 1; n++)
			{
				Engine.drawSprite(iX + (iMX * n), iY + iHeight, frameImages[bType][3]); // Down
			}

			Engine.drawSprite(iX, iY, frameImages[bType][4]); // lt
			Engine.drawSprite(iX + iWidth, iY, frameImages[bType][5]); // rt
			Engine.drawSprite(iX, iY + iHeight, frameImages[bType][6]);
			Engine.drawSprite(iX + iWidth, iY + iHeight, frameImages[bType][7]);
		}
	}

	// Draws a time given in milliseconds as mm:ss:cc
	public static void drawTime(int iX, int iY, int iSeconds)
	{
		int iMinutes = 0, iSecondsLeft = 0, iMls = 0;
		// Despite its name, iSeconds holds milliseconds. For example, 83456 gives 01:23:45.
		// Minutes are not limited to two digits.
		iMinutes = iSeconds / (1000 * 60);
		iSeconds = iSeconds - (iMinutes * (1000 * 60));
		iSecondsLeft = iSeconds / 1000;
		iMls = (iSeconds - (iSecondsLeft * 1000)) / 10;

		String strBuf = iMinutes < 10 ? new StringBuffer().append("0").append(iMinutes).append(":").toString() : new StringBuffer().append("").append(iMinutes).append(":").toString();
		strBuf = iSecondsLeft < 10 ? new StringBuffer().append(strBuf).append("0").append(iSecondsLeft).append(":").toString() : new StringBuffer().append(strBuf).append(iSecondsLeft).append(":").toString();
		strBuf = iMls < 10 ? new StringBuffer().append(strBuf).append("0").append(iMls).toString() : new StringBuffer().append(strBuf).append(iMls).toString();
		Engine.drawString(strBuf, 0, 8, iX + 6, iY, 3);
	}

	public static void drawStatus()
	{
		switch (gameState)
		{
			case 1:
				if (animStage != 0)
				{
					GameConfig.showStatus(Engine.getText(116), -1, 116);
				}
				else if (pendingOrder[2] == 1)
				{
					GameConfig.showStatus(Engine.getText(117), -1, 117);
				}
				else
				{
					// The option bits masked with 0xd pick between text 200 and text 199.
					GameConfig.showStatus(Engine.formatText(118, new String[] { Engine.getText((Engine.getOption(1) & 0xd) == 8 ? 200 : 199) }), -1, 118);
				}
				break;
			case 2:
				if (isUnitMenu)
				{
					GameConfig.showStatus(Engine.getText(119), -1, 119);
				}
				else if (alerted)
				{
					GameConfig.showStatus(Engine.getText(120), -1, 120);
				}
				else
				{
					GameConfig.showStatus(Engine.getText(121), -1, 121);
				}
				break;
			case 3:
				GameConfig.showStatus(Engine.getText(122), -1, 122);
				break;
			case 4:
				GameConfig.showStatus(Engine.getText(123), -1, 123);
				break;
			case 5:
				GameConfig.showStatus(Engine.getText(124), -1, 124);
				break;
			case 6:
				GameConfig.showStatus(Engine.getText(125), -1, 125);
				break;
		}
	}

	private static final void clearMessages()
	{
		for (byte i = 0; i < 3; i++)
		{
			msgIds[i] = -1;
			msgX[i] = -1;
			msgY[i] = -1;
			msgLife[i] = 0;
		}
		msgHead = 0;
	}

	public static void addMessage(int iMsgId, int iWorldX, int iWorldY)
	{
		// Ids 152 to 156 are always added. Any other id is dropped while a slot holds 155, 156 or
		// 158, or a live 157.
		if (iMsgId != 155 && iMsgId != 156 && iMsgId != 152 && iMsgId != 153 && iMsgId != 154)
		{
			for (byte i = 0; i < 3; i++)
			{
				if ((msgLife[i] > 0 && msgIds[i] == 157) || msgIds[i] == 158 ||
								msgIds[i] == 155 || msgIds[i] == 156)
				{
					return;
				}
			}
		}

		// msgHead is a ring index, so a fourth message replaces the oldest slot.
		msgIds[msgHead] = iMsgId;
		String str = Engine.getText(iMsgId);
		// Shifting the width left by 7 gives half the text width in 8.8 fixed point, so the text
		// is centred on iWorldX.
		int iWidth = Engine.getTextWidth(52, str, 0, str.length()) << 7;
		msgX[msgHead] = iWorldX - iWidth;
		if (msgX[msgHead] < 0)
		{
			msgX[msgHead] = 0;
		}
		else if (msgX[msgHead] + iWidth > (mapWidth * 20) << 8)
		{
			msgX[msgHead] -= (msgX[msgHead] + iWidth) - ((mapWidth * 20) << 8);
		}
		msgLife[msgHead] = 1500;

		// Move the new message down until it no longer overlaps another one
		for (byte i = 0; i < 3; i++)
		{
			// 2560 is 10 px in 8.8 fixed point. After each shift the scan starts over, so the new
			// message can move down several steps.
			if (msgY[i] > -1 && (msgY[i] + 2560) > iWorldY && (msgY[i] - 2560) < iWorldY)
			{
				iWorldY += 2560;
				i = 0;
			}
		}
		msgY[msgHead] = iWorldY;

		msgHead++;
		if (msgHead >= 3)
		{
			msgHead = 0;
		}
	}

	private static void updateMessages(int iDt)
	{
		for (byte i = 0; i < 3; i++)
		{
			if (msgLife[i] > 0)
			{
				msgLife[i] -= iDt;
				// The message rises by iDt*200/32 units each update. For example, iDt 32 gives
				// 200/256 of a pixel.
				msgY[i] -= ((iDt * 10) * 20) >> 5;

				if (msgLife[i] <= 0)
				{
					msgLife[i] = 0;
					msgX[i] = -1;
					msgY[i] = -1;
					msgIds[i] = -1;
				}
			}
		}
	}

	private static void drawMessages()
	{
		for (byte i = 0; i < 3; i++)
		{
			if (msgLife[i] > 0)
			{
				String strMsg = Engine.getText(msgIds[i]);
				Engine.setFont(52, 0);

				// The shift by 8 turns fixed point into whole map pixels before converting to
				// screen coordinates.
				int iX = toScreenCoord(msgX[i] >> 8, false);
				int iY = toScreenCoord(msgY[i] >> 8, true);
				Engine.drawString(strMsg, 0, strMsg.length(), iX, iY, Graphics.LEFT | Graphics.TOP);
			}
		}
	}
}
