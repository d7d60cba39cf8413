/*
 * Shows a help screen and a "游戏失败" (game failed) screen that ends in a "继续吗?" (continue?) yes/no
 * prompt, and judges each stage's win, side-mission and loss conditions. showHelp stops the music,
 * puts a text in game.loadedText and sets visible; drawDialog then draws that text with one of the
 * frames that loadImages filled in. updateState is called once per frame: it draws according to
 * state, counts state up to 14, and after onKey sets closing at 14 it counts back down to 11,
 * where it calls game.changeState. isStageCleared, isMissionCleared and isStageLost each switch on
 * game.stageMap.getStage() and read unit stats and types from game.battleController and
 * game.enemySide. isStageCleared can also change unit types and tiles.
 */
import javax.microedition.lcdui.Image;

public class GameStateView {
	GameCanvas game;

	/**
	 * Only the even slots 0, 2, 4, 6 and 8 are loaded by loadImages; drawDialog reads slots 0 to 6
	 * as the animation frame and slot 8 as a corner image.
	 */
	Image[] images = new Image[9];

	boolean visible;

	/**
	 * Passed to drawWrappedText right after the wrap width of 160.
	 */
	byte textColor;

	/**
	 * Frame counter for updateState. At 1 to 10 it shows the failure text, at 12 to 14 the prompt,
	 * and 14 is the only value at which onKey responds.
	 */
	byte state;

	/**
	 * False means "是" (yes) is highlighted and chosen. True means "否" (no).
	 */
	boolean noSelected;

	/**
	 * Set by onKey once a choice is confirmed. From then on updateState counts state down instead
	 * of up.
	 */
	boolean closing;

	// Tile coordinates as (x, y) pairs per stage group
	public byte[][] patterns;

	/**
	 * The rows are read only by isStageCleared, at fixed pair counts: row 0 by stage 5 (3 pairs),
	 * 1 by 15 (4), 2 by 26 (3), 3 by 37 (4), 4 by 45 (8), 5 by 46 and 52 (16), 6 by 27 and 44 (4),
	 * 7 by 49 (2). Because the counts are fixed, a trailing -1 is never read, and row 5 needs
	 * none.
	 */
	public GameStateView(GameCanvas sender) {
		patterns = new byte[][] { { 3, 2, 4, 2, 5, 2, -1 }, { 30, 3, 31, 3, 30, 4, 31, 4, -1 }, { 12, 2, 13, 2, 14, 2, -1 }, { 16, 2, 17, 2, 18, 2, 19, 2, -1 }, { 3, 3, 4, 3, 30, 3, 29, 3, 3, 29, 4, 29, 29, 29, 30, 29, -1 },
				{ 3, 3, 4, 3, 16, 3, 17, 3, 29, 3, 30, 3, 3, 17, 4, 17, 29, 17, 30, 17, 3, 29, 4, 29, 16, 29, 17, 29, 29, 29, 30, 29 }, { 16, 2, 17, 2, 16, 3, 17, 3, -1 },
				{ 31, 7, 31, 8, -1 } };
		this.game = sender;
	}

	/**
	 * Stops the music first, then picks the text by n. For 1, 2 and 3 it picks a random entry of
	 * secondaryTexts at offset 0, 13 or 18, passing 13, 5 or 10 to nextRandom. For 4 it joins
	 * entries 27 to 33, each ending in a newline. Any other n stores null.
	 */
	void showHelp(int n) {
		game.midiPlayer.stop();
		System.out.println("StopSound==1");
		String text;
		if (n == 1) {
			text = StringTable.secondaryTexts[GraphicsUtil.nextRandom(13)];
		} else if (n == 2) {
			text = StringTable.secondaryTexts[13 + GraphicsUtil.nextRandom(5)];
		} else if (n == 3) {
			text = StringTable.secondaryTexts[18 + GraphicsUtil.nextRandom(10)];
		} else if (n == 4) {
			text = StringTable.secondaryTexts[27] + "\n" + StringTable.secondaryTexts[28] + "\n" + StringTable.secondaryTexts[29] + "\n"
					+ StringTable.secondaryTexts[30] + "\n" + StringTable.secondaryTexts[31] + "\n" + StringTable.secondaryTexts[32] + "\n"
					+ StringTable.secondaryTexts[33] + "\n";
		} else {
			text = null;
		}
		// drawDialog reads the text from game.loadedText, not from this class, so it must be set
		// before visible turns on.
		game.loadedText = text;
		visible = true;
	}

	/**
	 * The music is resumed through setChannel(0) only when the volume is above zero and the player
	 * is looping. Otherwise it stays stopped after showHelp.
	 */
	void hide() {
		visible = false;
		if (game.midiPlayer.volume > 0 && game.midiPlayer.looping) {
			game.midiPlayer.setChannel(0);
		}
	}

	boolean isVisible() {
		return visible;
	}

	/**
	 * i steps 0, 2, 4, 6, 8, so five images, "loading/0" to "loading/8", go into the matching
	 * slots.
	 */
	void loadImages() {
		for (byte i = 0; i < 9; i += 2) {
			// The resource path is stored in game.resourceName as a side effect of building it.
			game.resourceName = "loading/" + i;
			images[i] = GraphicsUtil.loadImage(game.resourceName);
		}
	}

	/**
	 * Centers the loading text horizontally by moving left half of its measured width from the
	 * view center.
	 */
	public void drawLoading(int n) {
		if (!visible) {
			return;
		}
		GraphicsUtil.fillScreen(0, 0, 0);
		game.textRenderer.drawText(game.getViewCenter().posX - game.textWidth("加载中...") / 2, game.getViewCenter().posY - 10, "加载中...", Constants.ANCHOR_VCENTER_LEFT, 255, 255, 255, false, 0, 0, 0);
	}

	/**
	 * Draws nothing when verifyKey12 returns true or the view is hidden.
	 */
	public void drawDialog(int n) {
		if (GameCanvas2.verifyKey12()) {
			return;
		}
		if (!visible) {
			return;
		}
		// The whole screen is cleared to black before the title, a 176-pixel box centered on the
		// view (center minus 88), and the wrapped help text are drawn.
		GraphicsUtil.fillScreen(0, 0, 0);
		game.textRenderer.drawText(game.getViewCenter().posX - 84, game.getViewCenter().posY - 60, "小提示:", Constants.ANCHOR_VCENTER_LEFT, 255, 255, 255, false, 0, 0, 0);
		GraphicsUtil.drawRectColor(game.getViewCenter().posX - 88, game.getViewCenter().posY - 50, 176, 130, 100, 255, 255, 255);
		game.textRenderer.drawWrappedText(game.getViewCenter().posX - 80, game.getViewCenter().posY - 33, game.loadedText, 20, 160, textColor, 6, Constants.ANCHOR_VCENTER_LEFT, 255, 255, 255, false, 0, 0, 0, 1);
		// n picks the frame as n % 4 * 2. For example, n = 5 gives 1, so images[2]; because 1 <=
		// 1, images[8] is also drawn at the bottom right. n = 6 gives 2, so images[4] with no
		// corner image.
		GraphicsUtil.drawImage(game.getViewCenter().posX, game.getViewSize().posY, images[n % 4 * 2], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
		if (n % 4 <= 1) {
			GraphicsUtil.drawImage(game.getViewSize().posX, game.getViewSize().posY, images[8], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		}
	}

	/**
	 * Must run before the screen is shown again. Otherwise state would still be 11 or 14 and
	 * closing could still be set from the last run.
	 */
	void reset() {
		state = 0;
		noSelected = false;
		closing = false;
	}

	void onAnimationEnd() {
	}

	/**
	 * Draws first and then moves state, so each call shows the current value. Starting from 0, it
	 * draws nothing at 0 and 11, the failure text at 1 to 10, and the prompt at 12 to 14.
	 */
	void updateState() {
		GraphicsUtil.fillScreen(0, 0, 0);
		if (!(state == 1 || state == 10)) {
			if (!(state == 2 || state == 9)) {
				if (state >= 3 && state <= 8) {
					game.drawOutlinedString(16711680, "游戏失败", game.getViewCenter().posX - game.textWidth("游戏失败") / 2, game.getViewCenter().posY - 25, 0);
				} else if (state == 12 || state == 13 || state == 14) {
					game.drawOutlinedString(16711680, "继续吗?", game.getViewCenter().posX - game.textWidth("继续吗?") / 2, game.getViewCenter().posY - 25, 0);
					// Both options are drawn in white (0xFFFFFF), and then the selected one is
					// drawn again over itself in red (0xFF0000).
					game.graphics.setColor(16777215);
					game.graphics.drawString("是", game.getViewCenter().posX - 50, game.getViewCenter().posY, 0);
					game.graphics.drawString("否", game.getViewCenter().posX + 40, game.getViewCenter().posY, 0);
					if (!noSelected) {
						game.graphics.setColor(16711680);
						game.graphics.drawString("是", game.getViewCenter().posX - 50, game.getViewCenter().posY, 0);
					} else {
						game.graphics.setColor(16711680);
						game.graphics.drawString("否", game.getViewCenter().posX + 40, game.getViewCenter().posY, 0);
					}
				}
			} else {
				game.drawOutlinedString(16711680, "游戏失败", game.getViewCenter().posX - game.textWidth("游戏失败") / 2, game.getViewCenter().posY - 25, 0);
			}
		} else {
			game.drawOutlinedString(16711680, "游戏失败", game.getViewCenter().posX - game.textWidth("游戏失败") / 2, game.getViewCenter().posY - 25, 0);
		}
		if (!closing) {
			if (state < 14) {
				state++;
			} else {
				// Holds state at 14 so the prompt stays up and onKey keeps responding until a
				// choice is confirmed.
				state = 14;
			}
		} else {
			// After confirmation, the prompt is still drawn at 14, 13 and 12. The step from 12 to
			// 11 then runs the transition below once, on the third call.
			state--;
			if (state == 11) {
				onAnimationEnd();
				// "Yes" continues the game. With no map node left yet (currentNode 0), it replays the
				// stage from its chapter title. Otherwise it returns to the world map at that node.
				if (!noSelected) {
					if (game.mechMapScreen.currentNode == 0) {
						game.storyScene.setPhase(1);
						game.changeState(3);
					} else {
						game.stageMap.setStage(game.mechMapScreen.currentNode);
						game.changeState(12);
					}
				} else {
					// Choosing "否" goes to state 2 whatever the map node is.
					game.changeState(2);
				}
			}
		}
	}

	/**
	 * Returns whether the stage's win condition holds. Unlisted stages give false. For stages 5,
	 * 15, 26, 37, 45, 46, 49 and 52 it is more than a query: any unit standing on one of that
	 * stage's pattern tiles has its type set to -1 and its tile class reset. The stage is then won
	 * when the units' stats and types allow it.
	 */
	boolean isStageCleared() {
		boolean isAllProtected = false;
		switch (game.stageMap.getStage()) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 6:
		case 8:
		case 9:
		case 12:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 38:
		case 39:
		case 40:
		case 42:
		case 43:
		case 47:
		case 48:
		case 50:
		case 51:
		case 53: {
			// For these stages the win comes only from having no active enemy units.
			if (game.enemySide.getActiveCount() == 0) {
				isAllProtected = true;
			}
			break;
		}
		case 5: {
			isAllProtected = true;
			// Stage 5 example: a unit at (4, 2) matches pair k = 1 of row 0 and is marked with
			// type -1. The inner break stops after the first matching tile.
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				for (byte k = 0; k < 3; ++k) {
					if (game.battleController.getUnit(unit).cell.posX == patterns[0][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[0][k * 2 + 1]) {
						game.battleController.setMode(0);
						game.battleController.setUnitType(unit, -1);
						// The cell's tile class is set back to its tile kind once the unit on it
						// has been marked.
						game.stageMap.setTileClass(game.battleController.getUnit(unit).cell, game.stageMap.getTileKind(game.battleController.getUnit(unit).cell));
						break;
					}
				}
			}
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				// A unit counts only if it is alive (stat 0 above zero) and already marked with
				// type -1. The mark persists, so units that reached a tile in earlier calls still
				// count. One failing unit makes the result false.
				if (game.battleController.getStatValue(unit, 0) > 0 && game.battleController.getUnit(unit).type == -1) {
					continue;
				}
				isAllProtected = false;
				break;
			}
			break;
		}
		case 7: {
			isAllProtected = false;
			// Because of the short circuit, the enemy stat is read only when getUnit(1) is 0, and
			// then for enemy index 0. Stage 7 is won only when that stat is 0 or below.
			if (game.battlePopup.getUnit(1) != 0 || game.enemySide.getUnitStat(game.battlePopup.getUnit(1), 0) > 0) {
				break;
			}
			isAllProtected = true;
			break;
		}
		case 10: {
			if (game.enemySide.getActiveCount() == 0) {
				isAllProtected = true;
				break;
			}
			break;
		}
		case 11:
		case 41: {
			isAllProtected = false;
			// Won only while enemy 0's stat 0 is in the range 1 to 500, so an enemy at 0 or below
			// does not count.
			if (0 < game.enemySide.getUnitStat(0, 0) && game.enemySide.getUnitStat(0, 0) <= 500) {
				isAllProtected = true;
				break;
			}
			break;
		}
		case 13: {
			if (game.enemySide.getActiveCount() == 0) {
				isAllProtected = true;
				break;
			}
			break;
		}
		case 15: {
			isAllProtected = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				for (byte k = 0; k < 4; ++k) {
					if (game.battleController.getUnit(unit).cell.posX == patterns[1][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[1][k * 2 + 1]) {
						game.battleController.setMode(0);
						game.battleController.setUnitType(unit, -1);
						game.stageMap.setTileClass(game.battleController.getUnit(unit).cell, game.stageMap.getTileKind(game.battleController.getUnit(unit).cell));
						break;
					}
				}
			}
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) > 0 && game.battleController.getUnit(unit).type == -1) {
					continue;
				}
				// Unlike stage 5, this loop does not stop at the first failure, but the result is
				// the same, because the flag is only ever cleared.
				isAllProtected = false;
			}
			break;
		}
		case 23: {
			if (game.enemySide.getActiveCount() == 0) {
				isAllProtected = true;
				break;
			}
			break;
		}
		case 26: {
			isAllProtected = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				for (byte k = 0; k < 3; ++k) {
					if (game.battleController.getUnit(unit).cell.posX == patterns[2][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[2][k * 2 + 1]) {
						game.battleController.setMode(0);
						game.battleController.setUnitType(unit, -1);
						game.stageMap.setTileClass(game.battleController.getUnit(unit).cell, game.stageMap.getTileKind(game.battleController.getUnit(unit).cell));
						break;
					}
				}
			}
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) > 0 && game.battleController.getUnit(unit).type == -1) {
					continue;
				}
				isAllProtected = false;
			}
			break;
		}
		case 27:
		case 44: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				for (byte k = 0; k < 4; ++k) {
					// Only a unit of type 3 or 10 on one of row 6's tiles (16,2), (17,2), (16,3),
					// (17,3) counts, and one such unit is enough to win.
					if ((game.battleController.getUnit(unit).type == 3 || game.battleController.getUnit(unit).type == 10) && (game.battleController.getUnit(unit).cell.posX == patterns[6][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[6][k * 2 + 1])) {
						isAllProtected = true;
						// Stage 44 only records the win. Stage 27 also sets the unit's type to 10
						// and calls copyLevelRow.
						if (game.stageMap.getStage() != 27) {
							break;
						}
						game.battleController.setUnitType(unit, 10);
						game.shopPanel.copyLevelRow();
						break;
					}
				}
			}
			break;
		}
		case 37: {
			isAllProtected = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				for (byte k = 0; k < 4; ++k) {
					if (game.battleController.getUnit(unit).cell.posX == patterns[3][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[3][k * 2 + 1]) {
						game.battleController.setMode(0);
						game.battleController.setUnitType(unit, -1);
						game.stageMap.setTileClass(game.battleController.getUnit(unit).cell, game.stageMap.getTileKind(game.battleController.getUnit(unit).cell));
						break;
					}
				}
			}
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) > 0 && game.battleController.getUnit(unit).type == -1) {
					continue;
				}
				isAllProtected = false;
			}
			break;
		}
		case 45: {
			isAllProtected = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				for (byte k = 0; k < 8; ++k) {
					if (game.battleController.getUnit(unit).cell.posX == patterns[4][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[4][k * 2 + 1]) {
						game.battleController.setMode(0);
						game.battleController.setUnitType(unit, -1);
						game.stageMap.setTileClass(game.battleController.getUnit(unit).cell, game.stageMap.getTileKind(game.battleController.getUnit(unit).cell));
						break;
					}
				}
			}
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) > 0 && game.battleController.getUnit(unit).type == -1) {
					continue;
				}
				isAllProtected = false;
			}
			break;
		}
		case 46:
		case 52: {
			isAllProtected = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				// Row 5 has 16 pairs, which are the corners of three columns by three rows of
				// spots.
				for (byte k = 0; k < 16; ++k) {
					if (game.battleController.getUnit(unit).cell.posX == patterns[5][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[5][k * 2 + 1]) {
						game.battleController.setMode(0);
						game.battleController.setUnitType(unit, -1);
						game.stageMap.setTileClass(game.battleController.getUnit(unit).cell, game.stageMap.getTileKind(game.battleController.getUnit(unit).cell));
						break;
					}
				}
			}
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) > 0 && game.battleController.getUnit(unit).type == -1) {
					continue;
				}
				isAllProtected = false;
			}
			break;
		}
		case 49: {
			isAllProtected = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				for (byte k = 0; k < 2; ++k) {
					if (game.battleController.getUnit(unit).cell.posX == patterns[7][k * 2] && game.battleController.getUnit(unit).cell.posY == patterns[7][k * 2 + 1]) {
						game.battleController.setMode(0);
						game.battleController.setUnitType(unit, -1);
						game.stageMap.setTileClass(game.battleController.getUnit(unit).cell, game.stageMap.getTileKind(game.battleController.getUnit(unit).cell));
						break;
					}
				}
			}
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				// Unlike the other tile stages, stage 49 does not require units to be marked. It
				// is won when no unit has stat 0 at or below zero after the marking pass.
				if (game.battleController.getStatValue(unit, 0) <= 0) {
					isAllProtected = false;
				}
			}
			break;
		}
		}
		return isAllProtected;
	}

	/**
	 * Returns whether the stage's side mission is met. Unlisted stages always give false.
	 */
	boolean isMissionCleared() {
		boolean isCleared = false;
		switch (game.stageMap.getStage()) {
		case 1: {
			// For this and the other limits below, the mission holds while getPhase() is at or
			// under the limit. For example, a phase of 16 fails the stage 1 limit of 15.
			if (game.stageMap.getPhase() <= 15) {
				isCleared = true;
			}
			break;
		}
		case 2:
		case 6:
		case 8:
		case 9:
		case 13:
		case 14:
		case 17:
		case 18:
		case 21:
		case 23:
		case 25:
		case 28:
		case 31:
		case 33:
		case 35:
		case 38:
		case 40:
		case 47:
		case 50:
		case 51:
		case 53: {
			isCleared = true;
			// Holds only if every unit still has stat 0 above zero.
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) <= 0) {
					isCleared = false;
					break;
				}
			}
			break;
		}
		case 3:
		case 12:
		case 30: {
			// The mission holds only when battlePopup.getUnit(1) returns 0.
			if (game.battlePopup.getUnit(1) != 0) {
				break;
			}
			isCleared = true;
			break;
		}
		case 4:
		case 5:
		case 10: {
			if (game.stageMap.getPhase() <= 10) {
				isCleared = true;
				break;
			}
			break;
		}
		case 7:
		case 15: {
			if (game.enemySide.getActiveCount() == 0) {
				isCleared = true;
				break;
			}
			break;
		}
		case 11:
		case 41: {
			// The mission holds once enemy 0's stat 0 is 100 or lower, including zero and below.
			if (game.enemySide.getUnitStat(0, 0) <= 100) {
				isCleared = true;
				break;
			}
			break;
		}
		case 16:
		case 20:
		case 24:
		case 29:
		case 32:
		case 34:
		case 36:
		case 37:
		case 49: {
			// Both the turn limit (10 or fewer) and no enemy left are needed.
			if (game.stageMap.getPhase() <= 10 && game.enemySide.getActiveCount() == 0) {
				isCleared = true;
				break;
			}
			break;
		}
		case 19: {
			isCleared = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				// Fails as soon as any unit of type 1 or type 2 has stat 0 at or below zero. Units
				// of other types are ignored.
				if ((game.battleController.getUnit(unit).type == 1 && game.battleController.getStatValue(unit, 0) <= 0) || (game.battleController.getUnit(unit).type == 2 && game.battleController.getStatValue(unit, 0) <= 0)) {
					isCleared = false;
					break;
				}
			}
			break;
		}
		case 22: {
			isCleared = true;
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				// Only units of type 9 matter here.
				if (game.battleController.getUnit(unit).type == 9 && game.battleController.getStatValue(unit, 0) <= 0) {
					isCleared = false;
					break;
				}
			}
			break;
		}
		case 26: {
			if (game.stageMap.getPhase() <= 8) {
				isCleared = true;
				break;
			}
			break;
		}
		case 27:
		case 44: {
			if (game.stageMap.getPhase() <= 5) {
				isCleared = true;
				break;
			}
			break;
		}
		case 39:
		case 42:
		case 43:
		case 48: {
			if (game.stageMap.getPhase() <= 12) {
				isCleared = true;
				break;
			}
			break;
		}
		case 45:
		case 46:
		case 52: {
			if (game.enemySide.getActiveCount() == 0) {
				isCleared = true;
				break;
			}
			break;
		}
		}
		return isCleared;
	}

	/**
	 * Returns whether the current stage is lost. Reaching turn 30 makes it
	 * true on every stage, including those not listed.
	 */
	boolean isStageLost() {
		boolean isLost = false;
		switch (game.stageMap.getStage()) {
		case 1:
		case 3:
		case 6:
		case 9:
		case 12:
		case 18:
		case 23:
		case 24:
		case 25:
		case 27:
		case 28:
		case 31:
		case 32:
		case 35:
		case 36:
		case 38:
		case 39:
		case 40:
		case 42:
		case 43:
		case 44:
		case 47:
		case 48:
		case 50:
		case 51:
		case 53: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				// The stage is lost when any unit of type 3 or 10 is down (stat 0 at or below
				// zero).
				if ((game.battleController.getUnit(unit).type == 3 || game.battleController.getUnit(unit).type == 10) && game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 2:
		case 7:
		case 14:
		case 16:
		case 22:
		case 29:
		case 30: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getUnit(unit).type == 9 && game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 4:
		case 19:
		case 33: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getUnit(unit).type == 0 && game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 5:
		case 15:
		case 26:
		case 37: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				// For these stages, losing any unit loses the stage.
				if (game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 8: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if ((game.battleController.getUnit(unit).type == 1 && game.battleController.getStatValue(unit, 0) <= 0) || (game.battleController.getUnit(unit).type == 2 && game.battleController.getStatValue(unit, 0) <= 0)) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 10: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getUnit(unit).type == 11 && game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 11:
		case 41: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if ((game.battleController.getUnit(unit).type == 3 || game.battleController.getUnit(unit).type == 10) && game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			// The enemy check is a fallback, used only when no unit of type 3 or 10 has been
			// defeated.
			if (!isLost && game.enemySide.getUnitStat(0, 0) <= 0) {
				isLost = true;
				break;
			}
			break;
		}
		case 13: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getUnit(unit).type == 6 && game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			// Stage 13 also has its own turn cap: it is lost at phase 15 even if no type 6 unit is
			// down.
			if (game.stageMap.getPhase() >= 15) {
				isLost = true;
				break;
			}
			break;
		}
		case 17: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if ((game.battleController.getUnit(unit).type == 5 && game.battleController.getStatValue(unit, 0) <= 0) || (game.battleController.getUnit(unit).type == 8 && game.battleController.getStatValue(unit, 0) <= 0)) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 20: {
			isLost = false;
			for (byte i = 0; i < game.enemySide.getUnitCount(); ++i) {
				// Stage 20 is lost when any enemy that is not removed (type other than -1) stands
				// on a cell whose map value is 629. getCell takes the row (posY) before the column
				// (posX).
				if (game.enemySide.getUnit(i).type == -1 || game.stageMap.getCell(game.enemySide.getUnit(i).cell.posY, game.enemySide.getUnit(i).cell.posX) != 629) {
					continue;
				}
				isLost = true;
				break;
			}
			break;
		}
		case 21:
		case 34: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getUnit(unit).type == 7 && game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			break;
		}
		case 45:
		case 46:
		case 52: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			// These stages are lost at phase 10. Stage 49 below is lost at phase 15.
			if (game.stageMap.getPhase() >= 10) {
				isLost = true;
				break;
			}
			break;
		}
		case 49: {
			for (byte unit = 0; unit < game.battleController.getUnitCount(); ++unit) {
				if (game.battleController.getStatValue(unit, 0) <= 0) {
					isLost = true;
					break;
				}
			}
			if (game.stageMap.getPhase() >= 15) {
				isLost = true;
				break;
			}
			break;
		}
		}
		// Applies after the switch, so it overrides every case, listed or not.
		if (game.stageMap.getPhase() >= 30) {
			isLost = true;
		}
		return isLost;
	}

	/**
	 * Input is taken only while the prompt is fully shown (state 14). Left and right both just
	 * toggle the selection, since there are only two options.
	 */
	void onKey(int key) {
		switch (key) {
		case Constants.KEY_FIRE:
		case Constants.KEY_NUM5: {
			// The closing check keeps a second press from setting closing again after the
			// countdown has started.
			if (state == 14 && !closing) {
				closing = true;
			}
			break;
		}
		case Constants.KEY_RIGHT:
		case Constants.KEY_NUM6: {
			if (state == 14) {
				noSelected = !noSelected;
			}
			break;
		}
		case Constants.KEY_LEFT:
		case Constants.KEY_NUM4: {
			if (state == 14) {
				noSelected = !noSelected;
			}
			break;
		}
		}
	}
}
