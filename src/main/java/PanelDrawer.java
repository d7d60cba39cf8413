/*
 * Draws the bottom HUD of the stage screen from image strips. It covers numbers built from digit
 * cells, small marks, the stat window for the unit chosen in stageScreen, the panel for a unit
 * under the map cursor, and the phase and terrain menu. Each image group has a load and a release
 * method that fill or null a fixed array, and the draw methods read those arrays, so a group must
 * be loaded before anything that uses it is drawn. drawFrame renders the stage map, then by game
 * state calls drawPanel and drawMenu, which build everything from drawNumber, drawFieldMark and
 * drawMasterySegment. Most positions are offsets from getViewSize().posX and posY, used as the
 * right and bottom edges.
 */
import javax.microedition.lcdui.Image;

public class PanelDrawer
{
	/**
	 * Owner whose stageScreen, stageMap, battleController, enemySide, boardView, shopPanel,
	 * dialogView and textRenderer supply every value drawn here.
	 */
	GameCanvas game;
	/**
	 * Digit strips indexed through drawNumber's type: glyphs 0 to 9 sit side by side at a fixed
	 * cell width, and some types read a second run starting 50 or 60 pixels in.
	 */
	public Image[] digitImages = new Image[4];
	/**
	 * Strip of four marks that drawFieldMark cuts at source x 0, 5, 12 and 17.
	 */
	public Image fieldMarkImage;
	/**
	 * Entries 0 to 2 are the left, middle and right pieces of the stat window; entry 3 is the
	 * mastery label strip read in 15-pixel steps.
	 */
	public Image[] windowImages = new Image[4];
	/**
	 * Entry 0 is the menu backing, 1 the strip of 25-pixel labels, 2 the image drawMenu puts in
	 * the opposite corner, and 3 the unit bar whose left half frames the enemy panel and right
	 * half the player panel.
	 */
	public Image[] menuImages = new Image[4];
	int index;

	public PanelDrawer(GameCanvas game)
	{
		this.game = game;
	}

	/**
	 * Must run before drawNumber or drawFieldMark, neither of which checks these fields for null.
	 */
	void loadDigitImages()
	{
		for (int i = 0; i < 4; i++)
		{
			digitImages[i] = GraphicsUtil.loadImage("InterFace/num/" + i);
		}
		fieldMarkImage = GraphicsUtil.loadImage("InterFace/field_mark");
	}

	/**
	 * Drops the references so the images can be collected; drawNumber and drawFieldMark need
	 * loadDigitImages again after this.
	 */
	void releaseDigitImages()
	{
		for (int i = 0; i < 4; i++)
		{
			digitImages[i] = null;
		}
		fieldMarkImage = null;
	}

	/**
	 * Draws value as glyph cells laid left to right from x at a per-type pitch: types 0 and 5 step
	 * 4, types 1, 2, 6 and 7 step 5, type 3 steps 7, and type 4, which uses the text renderer,
	 * steps 8. A value with fewer than digits places is right-aligned in the field, with leading
	 * zeros drawn only if padZeros is set; longer values run past the field. Unknown types draw
	 * nothing.
	 */
	void drawNumber(int type, int x, int y, int value, boolean padZeros, int digits)
	{
		// A do-while, so zero counts as one digit; a negative value also gives one, since rest > 0
		// fails at once.
		int digitCount = 0;
		int rest = value;
		do
		{
			digitCount++;
			rest /= 10;
		}
		while (rest > 0);
		int lead = 0;
		if (digitCount < digits)
		{
			if (padZeros)
			{
				// Pad zeros fill the first digits - digitCount slots of the field.
				for (int slot = 0; slot < digits - digitCount; slot++)
				{
					switch (type)
					{
					case 0:
						GraphicsUtil.drawImageClipped(x + slot * 4, y, 5, 7, digitImages[0], 0, 0, 100, 1, 0);
						break;
					case 1:
						GraphicsUtil.drawImageClipped(x + slot * 5, y, 6, 7, digitImages[1], 0, 0, 100, 1, 0);
						break;
					case 2:
						GraphicsUtil.drawImageClipped(x + slot * 5, y, 6, 7, digitImages[1], 60, 0, 100, 1, 0);
						break;
					case 3:
						GraphicsUtil.drawImageClipped(x + slot * 7, y, 7, 9, digitImages[2], 0, 0, 100, 1, 0);
						break;
					case 4:
						game.textRenderer.drawText(x + slot * 8, y, "0", 0, 255, 255, 255, false, 0, 0, 0);
						break;
					case 5:
						GraphicsUtil.drawImageClipped(x + slot * 4, y, 5, 7, digitImages[0], 0, 0, 100, 1, 0);
						break;
					case 6:
						GraphicsUtil.drawImageClipped(x + slot * 5, y, 6, 7, digitImages[3], 0, 0, 100, 1, 0);
						break;
					case 7:
						GraphicsUtil.drawImageClipped(x + slot * 5, y, 6, 7, digitImages[3], 60, 0, 100, 1, 0);
						break;
					}
				}
			}
			// lead shifts every real digit right by the padding count whether or not zeros were
			// drawn, which keeps the value right-aligned.
			lead = digits - digitCount;
		}
		// Digits go from the rightmost slot leftwards, peeling value % 10 each pass; source x is
		// the digit times the cell width plus the run offset. Example: type 0, value 42, digits 5
		// gives digitCount 2 and lead 3, so 2 is drawn at x + 16 from source x 10, then 4 at x +
		// 12 from source x 20.
		for (int slot = digitCount; slot > 0; slot--)
		{
			switch (type)
			{
			case 0:
				GraphicsUtil.drawImageClipped(x + (slot - 1 + lead) * 4, y, 5, 7, digitImages[0], value % 10 * 5, 0, 100, 1, 0);
				break;
			case 1:
				GraphicsUtil.drawImageClipped(x + (slot - 1 + lead) * 5, y, 6, 7, digitImages[1], value % 10 * 6, 0, 100, 1, 0);
				break;
			case 2:
				GraphicsUtil.drawImageClipped(x + (slot - 1 + lead) * 5, y, 6, 7, digitImages[1], 60 + value % 10 * 6, 0, 100, 1, 0);
				break;
			case 3:
				GraphicsUtil.drawImageClipped(x + (slot - 1 + lead) * 7, y, 7, 9, digitImages[2], value % 10 * 7, 0, 100, 1, 0);
				break;
			case 4:
				game.textRenderer.drawText(x + (slot - 1 + lead) * 8, y, String.valueOf(value % 10), 0,
						255, 255, 255, false, 0, 0, 0);
				break;
			case 5:
				GraphicsUtil.drawImageClipped(x + (slot - 1 + lead) * 4, y, 5, 7, digitImages[0], 50 + value % 10 * 5, 0, 100, 1, 0);
				break;
			case 6:
				GraphicsUtil.drawImageClipped(x + (slot - 1 + lead) * 5, y, 6, 7, digitImages[3], value % 10 * 6, 0, 100, 1, 0);
				break;
			case 7:
				GraphicsUtil.drawImageClipped(x + (slot - 1 + lead) * 5, y, 6, 7, digitImages[3], 60 + value % 10 * 6, 0, 100, 1, 0);
				break;
			}
			// Stops once the value is used up; a value of 0 ends here after drawing its single 0.
			value /= 10;
			if (value <= 0)
			{
				break;
			}
		}
	}

	/**
	 * Types 0, 2 and 3 are 5 pixels wide and type 1 is 7; the cells run contiguously over source x
	 * 0-5, 5-12, 12-17 and 17-22. Other types draw nothing.
	 */
	void drawFieldMark(int type, int x, int y)
	{
		switch (type)
		{
		case 0:
			GraphicsUtil.drawImageClipped(x, y, 5, 7, fieldMarkImage, 0, 0, 100, 1, 0);
			break;
		case 1:
			GraphicsUtil.drawImageClipped(x, y, 7, 7, fieldMarkImage, 5, 0, 100, 1, 0);
			break;
		case 2:
			GraphicsUtil.drawImageClipped(x, y, 5, 7, fieldMarkImage, 12, 0, 100, 1, 0);
			break;
		case 3:
			GraphicsUtil.drawImageClipped(x, y, 5, 7, fieldMarkImage, 17, 0, 100, 1, 0);
			break;
		}
	}

	/**
	 * Draws one 15-pixel cell of the mastery strip chosen by value, without the null check that
	 * drawMasterySegment has.
	 */
	void drawMasteryBar(int x, int y, int value)
	{
		// Returns without drawing when GameCanvas2.verifyKey10() is true; drawPanel has the same
		// gate.
		if (GameCanvas2.verifyKey10())
		{
			return;
		}
		GraphicsUtil.drawImageClipped(x, y, 15, 7, windowImages[3], value * 15, 0, 100, 1, 0);
	}

	/**
	 * Entry 3 loaded here is also what drawMasterySegment reads.
	 */
	void loadWindowImages()
	{
		windowImages[0] = GraphicsUtil.loadImage("InterFace/ci_window_00");
		windowImages[1] = GraphicsUtil.loadImage("InterFace/ci_window_01");
		windowImages[2] = GraphicsUtil.loadImage("InterFace/ci_window_02");
		windowImages[3] = GraphicsUtil.loadImage("InterFace/mastery_text");
	}

	/**
	 * After this drawMasterySegment skips silently, but drawPanel still reads entries 0 to 2.
	 */
	void releaseWindowImages()
	{
		windowImages[0] = null;
		windowImages[1] = null;
		windowImages[2] = null;
		windowImages[3] = null;
	}

	/**
	 * Panel 0 shows stats for the unit selected in stageScreen. Panel 1 shows the bars for whatever
	 * sits on the selected field slot.
	 */
	void drawPanel(int panel)
	{
		if (GameCanvas2.verifyKey10())
		{
			return;
		}
		// Only the cursor search in panel 1 sets these.
		int foundIndex = 0;
		int foundKind = 0;
		if (panel == 0)
		{
			int selected = game.stageScreen.getSelection();
			// Wraps the selection into the slot range. With more than 5 slots it wraps by the slot
			// count, so with 8 slots -1 becomes 7 and 8 becomes 0. With 5 or fewer it shifts by 5:
			// with 5 slots -1 becomes 4 and 5 becomes 0, but with 3 slots -1 stays -1 and nothing
			// is drawn.
			if (game.stageScreen.getSlotCount() <= 5)
			{
				if (selected <= game.stageScreen.getSlotCount() - 6)
				{
					selected += 5;
				}
				else if (selected >= game.stageScreen.getSlotCount())
				{
					selected -= 5;
				}
			}
			else if (selected <= -1)
			{
				selected += game.stageScreen.getSlotCount();
			}
			else if (selected >= game.stageScreen.getSlotCount())
			{
				selected -= game.stageScreen.getSlotCount();
			}
			int yOffset = 0;
			// When the view is narrower than SCREEN_WIDTH the window is lifted 10 pixels.
			if (game.getViewSize().posX < Constants.SCREEN_WIDTH)
			{
				yOffset = 10;
			}
			if (selected >= 0)
			{
				int item = game.stageScreen.getSlot(selected);
				// The window spans the full view width: a 4-pixel left piece, posX - 99 one-pixel
				// middle columns and a 95-pixel right piece at posX - 95, so 4 + (posX - 99) + 95
				// = posX. With posX 176 that is 77 columns.
				GraphicsUtil.drawImage(0, game.getViewSize().posY - yOffset, windowImages[0], 50, 1, Constants.ANCHOR_BOTTOM_LEFT);
				for (int k = 0; k < game.getViewSize().posX - 99; k++)
				{
					GraphicsUtil.drawImage(4 + k, game.getViewSize().posY - yOffset, windowImages[1], 50, 1, Constants.ANCHOR_BOTTOM_LEFT);
				}
				GraphicsUtil.drawImage(game.getViewSize().posX - 95, game.getViewSize().posY - yOffset, windowImages[2], 50, 1, Constants.ANCHOR_BOTTOM_LEFT);
				// Views narrower than 240 use a three-row compact layout; wider views use two rows
				// of five.
				if (game.getViewSize().posX < 240)
				{
					// Repeats the three pieces as a 10-row slice from source y 29 at the very
					// bottom edge, under the window lifted by yOffset.
					GraphicsUtil.drawImageClipped(0, game.getViewSize().posY, 4, 10, windowImages[0], 0, 29, 50, 1, Constants.ANCHOR_BOTTOM_LEFT);
					for (int k = 0; k < game.getViewSize().posX - 99; k++)
					{
						GraphicsUtil.drawImageClipped(4 + k, game.getViewSize().posY, 1, 10, windowImages[1], 0, 29, 50, 1, Constants.ANCHOR_BOTTOM_LEFT);
					}
					GraphicsUtil.drawImageClipped(game.getViewSize().posX - 95, game.getViewSize().posY, 95, 10, windowImages[2], 0, 29, 50, 1, Constants.ANCHOR_BOTTOM_LEFT);
				}
				game.textRenderer.drawText(game.getViewSize().posX - 35, game.getViewSize().posY - 45 - yOffset, game.dialogView.getUnitName(item), Constants.ANCHOR_CENTER, 255, 255, 255,
						true, 0, 0, 0);
				if (game.getViewSize().posX < 240)
				{
					// Labels sit in columns 38 pixels apart from x 22: labels 0-2 on the first
					// row, 3-5 on the second and 6-9 on the third, each number 14 pixels right of
					// its label.
					for (int k = 0; k < 3; k++)
					{
						drawMasterySegment(22 + k % 3 * 38, game.getViewSize().posY - 30, k);
					}
					for (int k = 0; k < 3; k++)
					{
						drawMasterySegment(22 + k % 3 * 38, game.getViewSize().posY - 20, k + 3);
					}
					for (int k = 0; k < 4; k++)
					{
						drawMasterySegment(22 + k % 4 * 38, game.getViewSize().posY - 10, k + 6);
					}
					int k;
					// k is declared outside the loop so that afterwards it is 2, and the average
					// below reads stat 2.
					for (k = 0; k < 2; k++)
					{
						drawNumber(0, 36 + k % 3 * 38, game.getViewSize().posY - 30, game.boardView.getStats(item)[k] + game.shopPanel.calcBonus(item, k),
								false, 5);
					}
					int total = 0;
					// Averages weapon column 0 over the four rows, each value raised by stat 2
					// plus bonus as a percentage; rows whose column 4 is 36 are skipped. Example:
					// 20, 30, 40 and 50 with a stat of 10 add 22, 33, 44 and 55, total 154,
					// average 38.
					for (int row = 0; row < 4; row++)
					{
						if (game.boardView.weapons[item][row][4] != 36)
						{
							total += game.boardView.weapons[item][row][0]
									+ game.boardView.weapons[item][row][0] * (game.boardView.getStats(item)[k] + game.shopPanel.calcBonus(item, k)) / 100;
						}
					}
					int avg;
					// The divisor depends only on row 0: 3 when row 0 is a skipped row, else 4.
					if (game.boardView.weapons[item][0][4] == 36)
					{
						avg = total / 3;
					}
					else
					{
						avg = total / 4;
					}
					drawNumber(0, 112, game.getViewSize().posY - 30, avg, false, 5);
					for (int m = 0; m < 3; m++)
					{
						drawNumber(0, 36 + m % 3 * 38, game.getViewSize().posY - 20,
								game.boardView.getStats(item)[m + 3] + game.shopPanel.calcBonus(item, m + 3), false, 5);
					}
					drawNumber(0, 112, game.getViewSize().posY - 30, game.boardView.getStats(item)[2] + game.shopPanel.calcBonus(item, 2), false, 5);
					// Fourth row: stats 6 and 8 are averaged over weapon columns 7 and 3 as above,
					// but with the stat added flat per counted row instead of as a percentage;
					// stats 7 and 9 show plain stat plus bonus.
					for (int m = 0; m < 4; m++)
					{
						int extra = 0;
						if (m == 0 || m == 2)
						{
							int slot;
							if (m == 0)
							{
								slot = 7;
							}
							else
							{
								slot = 3;
							}
							for (int row = 0; row < 4; row++)
							{
								if (game.boardView.weapons[item][row][4] != 36)
								{
									extra += game.boardView.weapons[item][row][slot] + (game.boardView.getStats(item)[m + 6] + game.shopPanel.calcBonus(item, m + 6));
								}
							}
							int rowAvg;
							if (game.boardView.weapons[item][0][4] == 36)
							{
								rowAvg = extra / 3;
							}
							else
							{
								rowAvg = extra / 4;
							}
							drawNumber(0, 36 + m % 4 * 38, game.getViewSize().posY - 10, rowAvg, false, 5);
						}
						else
						{
							drawNumber(0, 36 + m % 4 * 38, game.getViewSize().posY - 10,
									game.boardView.getStats(item)[m + 6] + game.shopPanel.calcBonus(item, m + 6), false, 5);
						}
					}
				}
				else
				{
					// Wide layout: labels 0-9 in two rows of five, 45 pixels apart from x 7, the
					// second row 15 pixels lower; each number sits 18 pixels right of its label in
					// digit type 2.
					for (int k = 0; k < 10; k++)
					{
						drawMasterySegment(7 + k % 5 * 45, game.getViewSize().posY - 30 + k / 5 * 15, k);
					}
					for (int k = 0; k < 10; k++)
					{
						int total = 0;
						// The same three stats are averaged as in the compact layout: stat 2
						// scales column 0 by percent, stats 6 and 8 add flat to columns 7 and 3,
						// and the divisor is 3 or 4 by row 0 alone.
						if (k == 2 || k == 6 || k == 8)
						{
							int col;
							if (k == 2)
							{
								col = 0;
							}
							else if (k == 6)
							{
								col = 7;
							}
							else
							{
								col = 3;
							}
							for (int m = 0; m < 4; m++)
							{
								if (game.boardView.weapons[item][m][4] != 36)
								{
									if (k == 2)
									{
										total += game.boardView.weapons[item][m][col] + game.boardView.weapons[item][m][col]
												* (game.boardView.getStats(item)[k] + game.shopPanel.calcBonus(item, k)) / 100;
									}
									else
									{
										total += game.boardView.weapons[item][m][col]
												+ (game.boardView.getStats(item)[k] + game.shopPanel.calcBonus(item, k));
									}
								}
							}
							int m;
							if (game.boardView.weapons[item][0][4] == 36)
							{
								m = total / 3;
							}
							else
							{
								m = total / 4;
							}
							drawNumber(2, 25 + k % 5 * 45, game.getViewSize().posY - 28 + k / 5 * 15, m, false, 5);
						}
						else
						{
							drawNumber(2, 25 + k % 5 * 45, game.getViewSize().posY - 28 + k / 5 * 15,
									game.boardView.getStats(item)[k] + game.shopPanel.calcBonus(item, k), false, 5);
						}
					}
				}
			}
		}
		else if (panel == 1)
		{
			// The tile class minus 50 picks the name shown; drawFrame only calls this panel when
			// the class is at least 50, so the index is not negative.
			int heroRow = game.stageMap.getTileClass(game.stageMap.getCursor()) - 50;
			// The search stops at the first unit standing on the cursor cell.
			for (int k = 0; k < game.battleController.getUnitCount(); k++)
			{
				if (game.battleController.getUnit(k).cell.posX == game.stageMap.getCursor().posX && game.battleController.getUnit(k).cell.posY == game.stageMap.getCursor().posY)
				{
					foundIndex = k;
					foundKind = 0;
					break;
				}
			}
			// The enemy side is searched after battleController, so when both have an entry at the selected
			// position, the enemy entry wins and foundKind becomes 1.
			for (int k = 0; k < game.enemySide.getUnitCount(); k++)
			{
				// Enemy entries whose type is -1 are passed over.
				if (game.enemySide.getUnit(k).type != -1 && game.enemySide.getUnit(k).cell.posX == game.stageMap.getCursor().posX
						&& game.enemySide.getUnit(k).cell.posY == game.stageMap.getCursor().posY)
				{
					foundIndex = k;
					foundKind = 1;
					break;
				}
			}
			// foundIndex stays 0 when nothing matches, so the panel then shows battleController entry 0.
			if (foundKind == 0)
			{
				// The player panel sits in the bottom-right corner; its backing is drawn only on
				// views narrower than 240.
				if (game.getViewSize().posX < 240)
				{
					GraphicsUtil.drawImage(game.getViewSize().posX, game.getViewSize().posY - 32, menuImages[0], 60, -1, Constants.ANCHOR_BOTTOM_RIGHT);
				}
				game.textRenderer.drawText(game.getViewSize().posX - 35, game.getViewSize().posY - 35 - 7, game.dialogView.getUnitName(heroRow), Constants.ANCHOR_CENTER, 255, 255, 255, true, 0,
						0, 0);
				// The right half of the charbar strip, from source x 97, frames the player panel.
				GraphicsUtil.drawImageClipped(game.getViewSize().posX, game.getViewSize().posY, 97, 32, menuImages[3], 97, 0, 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
				// Each row shows current value, a type 3 mark and maximum, in 6-digit fields
				// without padding.
				drawNumber(0, game.getViewSize().posX - 76, game.getViewSize().posY - 32, game.battleController.getStatValue(foundIndex, 0), false, 6);
				drawFieldMark(3, game.getViewSize().posX - 52, game.getViewSize().posY - 32);
				drawNumber(0, game.getViewSize().posX - 48, game.getViewSize().posY - 32, game.battleController.getMaxStat(foundIndex, 0), false, 6);
				// The bar image is drawn full, and a black three-pixel line drawn leftwards from
				// posX - 25 blanks the missing share: (max - current) * 63 / max, so max 200 and
				// current 150 blank 15 pixels. A maximum of 0 blanks all 63 and avoids dividing by
				// zero.
				int hpWidth;
				if (game.battleController.getMaxStat(foundIndex, 0) > 0)
				{
					hpWidth = (game.battleController.getMaxStat(foundIndex, 0) - game.battleController.getStatValue(foundIndex, 0)) * 63 / game.battleController.getMaxStat(foundIndex, 0);
				}
				else
				{
					hpWidth = 63;
				}
				if (hpWidth > 0)
				{
					GraphicsUtil.setColor(0, 0, 0);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 25, game.getViewSize().posX - 25 - hpWidth,
							game.getViewSize().posY - 25, 100);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 24, game.getViewSize().posX - 25 - hpWidth,
							game.getViewSize().posY - 24, 100);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 23, game.getViewSize().posX - 25 - hpWidth,
							game.getViewSize().posY - 23, 100);
				}
				drawNumber(0, game.getViewSize().posX - 76, game.getViewSize().posY - 19, game.battleController.getStatValue(foundIndex, 1), false, 6);
				drawFieldMark(3, game.getViewSize().posX - 52, game.getViewSize().posY - 19);
				drawNumber(0, game.getViewSize().posX - 48, game.getViewSize().posY - 19, game.battleController.getMaxStat(foundIndex, 1), false, 6);
				// Same rule for the second stat, on lines posY - 12 to posY - 10.
				int mpWidth;
				if (game.battleController.getMaxStat(foundIndex, 1) > 0)
				{
					mpWidth = (game.battleController.getMaxStat(foundIndex, 1) - game.battleController.getStatValue(foundIndex, 1)) * 63 / game.battleController.getMaxStat(foundIndex, 1);
				}
				else
				{
					mpWidth = 63;
				}
				if (mpWidth > 0)
				{
					GraphicsUtil.setColor(0, 0, 0);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 12, game.getViewSize().posX - 25 - mpWidth,
							game.getViewSize().posY - 12, 100);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 11, game.getViewSize().posX - 25 - mpWidth,
							game.getViewSize().posY - 11, 100);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 10, game.getViewSize().posX - 25 - mpWidth,
							game.getViewSize().posY - 10, 100);
				}
				// The third bar is 31 pixels: (2500 - counter) * 31 / 4000, so a counter of 1000
				// blanks 11 pixels, a counter of 2500 or more blanks nothing, and a counter of 0
				// or less blanks all 31.
				int expWidth;
				if (game.battleController.getCounter(foundIndex) > 0)
				{
					expWidth = (2500 - game.battleController.getCounter(foundIndex)) * 31 / 4000;
				}
				else
				{
					expWidth = 31;
				}
				if (expWidth > 0)
				{
					GraphicsUtil.setColor(0, 0, 0);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 4, game.getViewSize().posX - 25 - expWidth,
							game.getViewSize().posY - 4, 100);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 3, game.getViewSize().posX - 25 - expWidth,
							game.getViewSize().posY - 3, 100);
					GraphicsUtil.drawLine(game.getViewSize().posX - 25, game.getViewSize().posY - 2, game.getViewSize().posX - 25 - expWidth,
							game.getViewSize().posY - 2, 100);
				}
			}
			else
			{
				// The enemy panel sits at the left edge with no backing image.
				game.textRenderer.drawText(35, game.getViewSize().posY - 35 - 7, game.dialogView.getUnitName(heroRow), Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
				// This branch mirrors the player layout at the left edge, with anchor 36 instead of
				// 40 and a 64-pixel bar ending at x 87.
				GraphicsUtil.drawImageClipped(0, game.getViewSize().posY, 97, 32, menuImages[3], 0, 0, 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
				drawNumber(0, 35, game.getViewSize().posY - 32, game.enemySide.getUnitStat(foundIndex, 0), false, 6);
				drawFieldMark(3, 59, game.getViewSize().posY - 32);
				drawNumber(0, 63, game.getViewSize().posY - 32, game.enemySide.getUnitBase(foundIndex, 0), false, 6);
				// Same blanking rule over 64 pixels, drawn leftwards from x 87: max 100 and
				// current 25 blank 75 * 64 / 100 = 48 pixels.
				int hpWidth;
				if (game.enemySide.getUnitBase(foundIndex, 0) > 0)
				{
					hpWidth = (game.enemySide.getUnitBase(foundIndex, 0) - game.enemySide.getUnitStat(foundIndex, 0)) * 64 / game.enemySide.getUnitBase(foundIndex, 0);
				}
				else
				{
					hpWidth = 64;
				}
				if (hpWidth > 0)
				{
					GraphicsUtil.setColor(0, 0, 0);
					GraphicsUtil.drawLine(87, game.getViewSize().posY - 25, 87 - hpWidth, game.getViewSize().posY - 25, 100);
					GraphicsUtil.drawLine(87, game.getViewSize().posY - 24, 87 - hpWidth, game.getViewSize().posY - 24, 100);
					GraphicsUtil.drawLine(87, game.getViewSize().posY - 23, 87 - hpWidth, game.getViewSize().posY - 23, 100);
				}
				drawNumber(0, 35, game.getViewSize().posY - 19, game.enemySide.getUnitStat(foundIndex, 1), false, 6);
				drawFieldMark(3, 59, game.getViewSize().posY - 19);
				drawNumber(0, 63, game.getViewSize().posY - 19, game.enemySide.getUnitBase(foundIndex, 1), false, 6);
				// Same rule for the second stat; the enemy panel has no third bar.
				int mpWidth;
				if (game.enemySide.getUnitBase(foundIndex, 1) > 0)
				{
					mpWidth = (game.enemySide.getUnitBase(foundIndex, 1) - game.enemySide.getUnitStat(foundIndex, 1)) * 64 / game.enemySide.getUnitBase(foundIndex, 1);
				}
				else
				{
					mpWidth = 64;
				}
				if (mpWidth > 0)
				{
					GraphicsUtil.setColor(0, 0, 0);
					GraphicsUtil.drawLine(87, game.getViewSize().posY - 12, 87 - mpWidth, game.getViewSize().posY - 12, 100);
					GraphicsUtil.drawLine(87, game.getViewSize().posY - 11, 87 - mpWidth, game.getViewSize().posY - 11, 100);
					GraphicsUtil.drawLine(87, game.getViewSize().posY - 10, 87 - mpWidth, game.getViewSize().posY - 10, 100);
				}
			}
		}
	}

	/**
	 * Cells are one tenth of the strip width wide and stepped 15 pixels apart in the source;
	 * callers pass values 0 to 9. Draws nothing until loadWindowImages has run.
	 */
	void drawMasterySegment(int x, int y, int value)
	{
		if (windowImages[3] == null)
		{
			return;
		}
		GraphicsUtil.drawImageClipped(x, y, windowImages[3].getWidth() / 10, windowImages[3].getHeight(), windowImages[3], value * 15, 0, 100, 1, 0);
	}

	/**
	 * Must run before drawMenu or drawPanel(1), which read these entries without a null check.
	 */
	void loadMenuImages()
	{
		menuImages[0] = GraphicsUtil.loadImage("InterFace/field_menu_under");
		menuImages[1] = GraphicsUtil.loadImage("InterFace/field_menu_text_02");
		menuImages[2] = GraphicsUtil.loadImage("InterFace/map");
		menuImages[3] = GraphicsUtil.loadImage("InterFace/charbar");
	}

	void releaseMenuImages()
	{
		for (int i = 0; i < 4; i++)
		{
			menuImages[i] = null;
		}
	}

	/**
	 * Draws the phase counter and the cursor tile's rule values. When the tile class minus 50 is
	 * 11 or less, which includes every class below 50, the menu sits bottom-left with
	 * menuImages[2] at bottom-right; otherwise the layout is mirrored to the right edge.
	 */
	void drawMenu()
	{
		// values[0] and values[1] hold rule entries 3 and 4 of the cursor tile.
		int[] values = new int[2];
		if (game.stageMap.getTileClass(game.stageMap.getCursor()) - 50 <= 11)
		{
			GraphicsUtil.drawImage(0, game.getViewSize().posY, menuImages[0], 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
			GraphicsUtil.drawImageClipped(3, game.getViewSize().posY - 13, 25, 13, menuImages[1], 0, 0, 100, 1, 0);
			// Shows phase / limit with a type 3 mark between; the limit is 10 for stages 45, 46
			// and 52, 15 for 13 and 49, and 30 for all others.
			drawNumber(2, 36, game.getViewSize().posY - 11, game.stageMap.getPhase(), false, 2);
			drawFieldMark(3, 47, game.getViewSize().posY - 11);
			if (game.stageMap.getStage() == 45 || game.stageMap.getStage() == 46 || game.stageMap.getStage() == 52)
			{
				drawNumber(2, 52, game.getViewSize().posY - 11, 10, false, 2);
			}
			else if (game.stageMap.getStage() == 13 || game.stageMap.getStage() == 49)
			{
				drawNumber(2, 52, game.getViewSize().posY - 11, 15, false, 2);
			}
			else
			{
				drawNumber(2, 52, game.getViewSize().posY - 11, 30, false, 2);
			}
			GraphicsUtil.drawImageClipped(0, game.getViewSize().posY - 16, 2, 16, menuImages[0], 0, 0, 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
			GraphicsUtil.drawImageClipped(2, game.getViewSize().posY - 16, 63, 16, menuImages[0], 13, 0, 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
			values[0] = game.stageMap.getRuleValue(game.stageMap.getCursor(), 3);
			values[1] = game.stageMap.getRuleValue(game.stageMap.getCursor(), 4);
			// Rule 3 picks the label: 0 shows the number 0, 1 to 4 cut the label at source x 25
			// times the value, and other values show nothing.
			switch (values[0])
			{
			case 0:
				drawNumber(2, 33, game.getViewSize().posY - 28, 0, false, 2);
				break;
			case 1:
				GraphicsUtil.drawImageClipped(3, game.getViewSize().posY - 29, 25, 13, menuImages[1], 25, 0, 100, 1, 0);
				break;
			case 2:
				GraphicsUtil.drawImageClipped(3, game.getViewSize().posY - 29, 25, 13, menuImages[1], 50, 0, 100, 1, 0);
				break;
			case 3:
				GraphicsUtil.drawImageClipped(3, game.getViewSize().posY - 29, 25, 13, menuImages[1], 75, 0, 100, 1, 0);
				break;
			case 4:
				GraphicsUtil.drawImageClipped(3, game.getViewSize().posY - 29, 25, 13, menuImages[1], 100, 0, 100, 1, 0);
				break;
			}
			// For a positive rule 3, rule 4 gets a type 0 mark when positive and type 2 when zero
			// or negative, then its magnitude, so -3 draws a type 2 mark and 3.
			if (values[0] > 0)
			{
				if (values[1] > 0)
				{
					drawFieldMark(0, 28, game.getViewSize().posY - 27);
				}
				else
				{
					drawFieldMark(2, 28, game.getViewSize().posY - 27);
				}
				drawNumber(2, 33, game.getViewSize().posY - 27, Math.abs(values[1]), false, 2);
			}
			// The type 1 mark is drawn whatever the rule values are.
			drawFieldMark(1, 45, game.getViewSize().posY - 27);
			GraphicsUtil.drawImage(game.getViewSize().posX - 1, game.getViewSize().posY - 3, menuImages[2], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		}
		else
		{
			// Mirrored copy: the same values, with x offsets taken from posX and the backing drawn
			// with -1 and a right anchor.
			GraphicsUtil.drawImage(game.getViewSize().posX, game.getViewSize().posY, menuImages[0], 100, -1, Constants.ANCHOR_BOTTOM_RIGHT);
			GraphicsUtil.drawImageClipped(game.getViewSize().posX - 61, game.getViewSize().posY - 14, 25, 13, menuImages[1], 0, 0, 100, 1, 0);
			drawNumber(2, game.getViewSize().posX - 30, game.getViewSize().posY - 11, game.stageMap.getPhase(), false, 2);
			drawFieldMark(3, game.getViewSize().posX - 19, game.getViewSize().posY - 11);
			if (game.stageMap.getStage() == 45 || game.stageMap.getStage() == 46 || game.stageMap.getStage() == 52)
			{
				drawNumber(2, game.getViewSize().posX - 14, game.getViewSize().posY - 11, 10, false, 2);
			}
			else if (game.stageMap.getStage() == 13 || game.stageMap.getStage() == 49)
			{
				drawNumber(2, game.getViewSize().posX - 14, game.getViewSize().posY - 11, 15, false, 2);
			}
			else
			{
				drawNumber(2, game.getViewSize().posX - 14, game.getViewSize().posY - 11, 30, false, 2);
			}
			GraphicsUtil.drawImageClipped(game.getViewSize().posX, game.getViewSize().posY - 16, 2, 16, menuImages[0], 0, 0, 100, -1, Constants.ANCHOR_BOTTOM_RIGHT);
			GraphicsUtil.drawImageClipped(game.getViewSize().posX - 2, game.getViewSize().posY - 16, 63, 16, menuImages[0], 13, 0, 100, -1, Constants.ANCHOR_BOTTOM_RIGHT);
			values[0] = game.stageMap.getRuleValue(game.stageMap.getCursor(), 3);
			values[1] = game.stageMap.getRuleValue(game.stageMap.getCursor(), 4);
			switch (values[0])
			{
			case 0:
				drawNumber(2, game.getViewSize().posX - 22, game.getViewSize().posY - 28, 0, false, 2);
				break;
			case 1:
				GraphicsUtil.drawImageClipped(game.getViewSize().posX - 52, game.getViewSize().posY - 29, 25, 13, menuImages[1], 25, 0, 100, 1, 0);
				break;
			case 2:
				GraphicsUtil.drawImageClipped(game.getViewSize().posX - 52, game.getViewSize().posY - 29, 25, 13, menuImages[1], 50, 0, 100, 1, 0);
				break;
			case 3:
				GraphicsUtil.drawImageClipped(game.getViewSize().posX - 52, game.getViewSize().posY - 29, 25, 13, menuImages[1], 75, 0, 100, 1, 0);
				break;
			case 4:
				GraphicsUtil.drawImageClipped(game.getViewSize().posX - 52, game.getViewSize().posY - 29, 25, 13, menuImages[1], 100, 0, 100, 1, 0);
				break;
			}
			if (values[0] > 0)
			{
				if (values[1] > 0)
				{
					drawFieldMark(0, game.getViewSize().posX - 27, game.getViewSize().posY - 27);
				}
				else
				{
					drawFieldMark(2, game.getViewSize().posX - 27, game.getViewSize().posY - 27);
				}
				drawNumber(2, game.getViewSize().posX - 22, game.getViewSize().posY - 27, Math.abs(values[1]), false, 2);
			}
			drawFieldMark(1, game.getViewSize().posX - 10, game.getViewSize().posY - 27);
			GraphicsUtil.drawImage(1, game.getViewSize().posY - 3, menuImages[2], 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
		}
	}

	/**
	 * Draws the minimap, then draws by game state. State 4 draws the unit panel and the roster
	 * popup while the unit pick is open. State 6 draws the menu plus either the unit panel or the
	 * status bar.
	 */
	void drawFrame()
	{
		// The map is rendered first so every panel drawn after it lands on top.
		game.stageMap.render();
		// States other than 4 and 6 draw only the map.
		switch (game.getState())
		{
		case 4:
			// In other stageScreen phases state 4 also draws only the map.
			if (game.stageScreen.getPhase() == 1)
			{
				drawPanel(0);
				game.stageScreen.drawPopup();
			}
			break;
		case 6:
			drawMenu();
			// Tile classes of 50 and up get the panel, whose name index is class minus 50; lower
			// classes get the owner's status bar.
			if (game.stageMap.getTileClass(game.stageMap.getCursor()) >= 50)
			{
				drawPanel(1);
			}
			else
			{
				game.drawStatusBar();
			}
			break;
		}
	}
}
