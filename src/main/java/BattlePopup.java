/*
 * Runs the popup layer of a turn-based battle screen: an integer mode picks what draw() paints and
 * how onKey reacts, and state holds the cursor row or choice inside that mode. Mode changes go
 * through setMode, which calls onExit for the outgoing mode to drop its images, records that mode
 * in prevState, and calls onEnter for the new mode to load images or compute values; clearMode is
 * the only path that skips both. computeBattle fills the unit, weapon, hit-chance and stance
 * fields that drawBattleVs and drawBattleDetail read, and computeResult fills the score fields
 * that drawResultScreen shows. Many branches test the canvas's own current and previous state
 * through game.getState() and game.getPrevState(), which are separate from this class's prevState.
 * Key presses either move the canvas on with game.changeState or chain into another mode.
 */
import javax.microedition.lcdui.Image;

public class BattlePopup
{
	/**
	 * Owning canvas; every image load, draw call and battle query goes through its members.
	 */
	GameCanvas game;
	/**
	 * Current popup mode; 0 leaves the popup idle because draw, onEnter and onExit have no case
	 * for it.
	 */
	int mode;
	/**
	 * Popup mode that was active before the last setMode call; mode 7 returns to it with
	 * setMode(prevState).
	 */
	int prevState;
	/**
	 * Cursor row or two-way choice of the current mode; mode 1 holds -1 here while its band is
	 * still growing.
	 */
	int state;
	/**
	 * Slots 0 to 5 hold the six popup/ending_text images that drawSortiePrompt swaps to show and
	 * blink the two choices; slot 6 holds InterFace/select1.
	 */
	Image[] endingImages = new Image[7];
	/**
	 * Frame counter of the mode 1 animation; loadMissionImages also resets it.
	 */
	int step;
	/**
	 * In mode 1 it marks the choice as confirmed and starts the closing animation; in mode 9 it
	 * makes missionAni count back down.
	 */
	boolean missionDone;
	/**
	 * Holds the briefing label sheet in mode 2 and the clear banner in mode 9.
	 */
	Image missionImage;
	/**
	 * Mode 9 animation counter, kept between 0 and 10.
	 */
	int missionAni;
	/**
	 * Slot 0 is the menu backdrop, slots 1 and 2 the left and right row pieces, slots 3 to 5 are
	 * loaded alongside them, and slot 6 is the strip of row labels.
	 */
	Image[] fieldMenuImages = new Image[7];
	/**
	 * Slide-in offset of the selected row, 0 to 4; each step moves it 4 px right, so it settles 16
	 * px in.
	 */
	int menuStep;
	/**
	 * Images shared by the versus popup (mode 5) and the weapon list (mode 6); both modes load and
	 * release the same twelve slots.
	 */
	Image[] vsImages = new Image[12];
	/**
	 * Cycles 0, 1, 2 once per drawBattleVs call and drives the slide of the attack mark and the
	 * blink of the selected row.
	 */
	int hitFrame;
	/**
	 * Set true when the weapon list's row 0 is confirmed and false when a weapon row is confirmed.
	 */
	boolean weaponSkipped;
	/**
	 * Slot 0 is a battleController unit index and slot 1 an enemySide unit index.
	 */
	int[] unitIndex = new int[2];
	/**
	 * Hit percentages from computeBattle, clamped to 0..100; slot 0 is the player unit's chance
	 * and slot 1 the enemy's.
	 */
	int[] hitChance = new int[2];
	/**
	 * Weapon row per side, -1 for none; slot 0 indexes four weapons, slot 1 is kept to 0 or 1 by
	 * setWeaponIndex.
	 */
	int[] weaponIndex = new int[2];
	/**
	 * Slot 0 is shown after canvas states 5, 7 or 16, slot 1 after any other state.
	 */
	Image[] phaseImages = new Image[2];
	/**
	 * Frame counter of the phase banner in mode 8.
	 */
	int phaseStep;
	/**
	 * Stance flags: computeBattle and the mode 5 menu set at most one of the pair; both false
	 * means attack or counter.
	 */
	boolean defending;
	boolean evading;
	/**
	 * Outcomes of the rolls in computeBattle; setHit and setCritical let other code overwrite
	 * them.
	 */
	boolean hit;
	boolean critical;
	/**
	 * Set only in the enemy-turn branch of computeBattle: true when the player unit has a weapon
	 * chosen and neither stance flag.
	 */
	boolean hasWeapon;
	/**
	 * Ok image shared by modes 2 and 12 to 15 and by the save choice of mode 20.
	 */
	Image okImage;
	/**
	 * Sprite sheet used by modes 2 and 16: rank badges sit in 81 px columns from x 0, frame
	 * corners at x 410.
	 */
	Image resultImage;
	/**
	 * Side mission outcome, written by drawMissionClear just before it opens mode 16 so that
	 * computeResult can read it.
	 */
	boolean missionCleared;
	String confirmText;
	/**
	 * Text loaded by onEnter for mode 6; drawLoadedText picks its entry j for weapon row j.
	 */
	String actionText;
	/**
	 * These result fields are filled by computeResult and read by drawResultScreen.
	 */
	int resultRank;
	int deadCount;
	int expGained;
	int moneyGained;
	int bonusMoney;
	int totalScore;
	boolean spareFlag;
	int spareCount;

	public BattlePopup(GameCanvas pCanvas)
	{
		animTick = 0;
		game = pCanvas;
	}

	int getMode()
	{
		return mode;
	}

	/**
	 * Returns the popup to mode 0 without running onExit or onEnter and without touching
	 * prevState, so whatever the old mode loaded is not released by this call.
	 */
	int clearMode()
	{
		mode = 0;
		return mode;
	}

	void setMode(int pNewMode)
	{
		game.setActive(false);
		onExit();
		// The starting cursor row depends on the mode. In mode 3 with a moved selected unit, row
		// 0 can't be reached, because onKey wraps that menu over 1..3. Mode 6 starts at 1 because
		// its rows 1..4 map to weapon index state - 1.
		if (pNewMode == 3 && game.battleController.getUnit(game.battleController.getSelectedIndex()).moved)
			state = 1;
		else if (pNewMode == 6)
			state = 1;
		else
			state = 0;
		// prevState takes the outgoing mode only after onExit has run for it; the state chosen
		// above stays unless onEnter overwrites it, as loadEndingImages does with -1 for mode 1.
		prevState = mode;
		mode = pNewMode;
		onEnter();
		game.setActive(true);
	}

	void selectFirstUnit()
	{
		unitIndex[0] = game.battleController.getSelectedIndex();
	}

	/**
	 * Tutorial step 1 (canvas state 16) explains the mission briefing that was just confirmed,
	 * so the briefing is shown again under its text.
	 */
	void begin()
	{
		setMode(2);
	}

	/**
	 * Tutorial step 2 (canvas state 16): the unit menu, weapon list and forecast that follow are
	 * drawn for the selected unit against enemy 0, with no weapon, defend or evade chosen.
	 */
	void resetSelection()
	{
		selectFirstUnit();
		unitIndex[1] = 0;
		setWeaponIndex(0, -1);
	}

	/**
	 * The world-map unit picker (MechMapScreen) has been closed and has taken its choice; the
	 * popup stays idle in mode 0.
	 */
	void reopen()
	{
		clearMode();
	}

	void setState(int pState)
	{
		state = pState;
	}

	int getState()
	{
		return state;
	}

	int getWeaponIndex(int pIdx)
	{
		return weaponIndex[pIdx];
	}

	/**
	 * Out-of-range weapons for side 1 become 0, so setWeaponIndex(1, 3) and setWeaponIndex(1, -1)
	 * both store 0. The stance flags are cleared only when -1 is actually stored, which can happen
	 * for side 0 alone; resetSelection relies on this to start the tutorial forecast with no
	 * stance.
	 */
	void setWeaponIndex(int pIdx, int pWpn)
	{
		if (pIdx == 1 && (pWpn < 0 || pWpn > 1))
			pWpn = 0;
		weaponIndex[pIdx] = pWpn;
		if (pWpn == -1)
		{
			defending = false;
			evading = false;
		}
	}

	int getUnit(int pIdx)
	{
		return unitIndex[pIdx];
	}

	void setUnit(int pIdx, int pUnit)
	{
		unitIndex[pIdx] = pUnit;
	}

	boolean isWeaponSkipped()
	{
		return weaponSkipped;
	}

	boolean isDefending()
	{
		return defending;
	}

	boolean isEvading()
	{
		return evading;
	}

	boolean isHit()
	{
		return hit;
	}

	void setHit(boolean pHit)
	{
		if (GameCanvas2.verifyKey10())
			return;
		
		hit = pHit;
	}

	boolean isCritical()
	{
		return critical;
	}

	void setCritical(boolean pCrit)
	{
		critical = pCrit;
	}

	boolean hasWeaponFlag()
	{
		return hasWeapon;
	}

	/**
	 * Returns the clamped hit percentage that computeBattle stored for side pIdx, not a damage
	 * figure.
	 */
	int getDamage(int pIdx)
	{
		return hitChance[pIdx];
	}

	/**
	 * Loads what the new mode draws; setMode calls it after mode has been set, so
	 * loadFieldMenuImages can tell mode 3 from mode 4 and pick its label strip.
	 */
	void onEnter()
	{
		switch (mode)
		{
		case 1:
			loadEndingImages();
			break;
		case 2:
			loadMissionImages();
			break;
		case 3:
			loadFieldMenuImages();
			break;
		case 4:
			loadFieldMenuImages();
			break;
		case 5:
			// Mode 5 computes the exchange before its images load, so the first drawBattleVs frame
			// already has hitChance and the stance flags.
			computeBattle();
			loadVsImages();
			break;
		case 6:
			// Weapon names come from "attname" plus a unit type. After canvas state 7 the type is
			// read from battleController at enemySide.getTurn(); after canvas state 6, or in
			// tutorial state 16, from the selected unit. In any other case resourceName keeps its
			// last value and that text is loaded again.
			if (game.getPrevState() != 6 && game.getState() != 16)
			{
				if (game.getPrevState() == 7)
					game.resourceName = "attname" + game.battleController.getUnit(game.enemySide.getTurn()).type;
			}
			else
			{
				game.resourceName = "attname" + game.battleController.getUnit(game.battleController.getSelectedIndex()).type;
			}
			actionText = game.textRenderer.loadText(game.resourceName);
			loadVsImages();
			break;
		case 7:
			// Mode 7 hands over to the shop panel; its drawing and the 7 and 9 keys are forwarded
			// there as well.
			game.shopPanel.openShop();
			break;
		case 8:
			loadPhaseImages();
			break;
		case 9:
			// Mode 9 restarts its banner from frame 0 with the dismiss flag cleared.
			missionImage = GraphicsUtil.loadImage("popup/mission/clear");
			missionAni = 0;
			missionDone = false;
			break;
		case 10:
			game.menuScreen.resetMenuAndCursor();
			game.menuScreen.loadOptionImages();
			break;
		case 11:
			game.menuScreen.resetMenuAndCursor();
			game.menuScreen.loadListImages();
			// For mode 11 the help text is loaded into game.loadedText under the name "test".
			game.resourceName = "test";
			game.loadedText = game.textRenderer.loadText(game.resourceName);
			break;
		case 12:
		case 13:
		case 14:
		case 15:
			// Modes 12 to 15 share the ok image, loaded through loadOkImageGuarded and released
			// through resetOk.
			loadOkImageGuarded();
			break;
		case 16:
			// Mode 16 computes rank and rewards once on entry, and that also changes the budget;
			// drawResultScreen only reads the stored results.
			computeResult();
		}
	}

	/**
	 * Mirror of onEnter, run by setMode while mode still holds the outgoing value. Modes 5 and 6
	 * both release the twelve shared vs images, and modes 3 and 4 the field menu images.
	 */
	void onExit()
	{
		switch (mode)
		{
		case 1:
			releaseEndingImages();
			break;
		case 2:
			releaseMissionImages();
			break;
		case 3:
			releaseFieldMenuImages();
			break;
		case 4:
			releaseFieldMenuImages();
			break;
		case 5:
			releaseVsImages();
			break;
		case 6:
			releaseVsImages();
			break;
		case 7:
			game.shopPanel.onEnter();
			break;
		case 8:
			releasePhaseImages();
			break;
		case 9:
			missionImage = null;
			break;
		case 10:
			game.menuScreen.clearOptionImages();
			break;
		case 11:
			game.menuScreen.clearButtonImages();
			break;
		case 12:
		case 13:
		case 14:
		case 15:
			resetOk();
			break;
		case 16:
			resultImage = null;
		}
	}

	// Draws the popup belonging to the current mode.
	void draw()
	{
		// Modes 0, 14, 17 and 18 have no case here and draw nothing.
		switch (mode)
		{
		case 1:
			drawSortiePrompt();
			break;
		case 2:
			drawResult();
			break;
		case 3:
		case 4:
			drawFieldMenu();
			break;
		case 5:
			drawBattleVs();
			break;
		case 6:
			drawBattleDetail();
			break;
		case 7:
			game.shopPanel.drawScreen();
			break;
		case 8:
			drawPhaseAnimation();
			break;
		case 9:
			drawMissionClear();
			break;
		case 10:
			game.menuScreen.drawOptionsMenu();
			break;
		case 11:
			game.menuScreen.drawHelpPages();
			break;
		case 12:
			drawSaveDone();
			break;
		case 13:
			drawMoveMenuConfirm();
			break;
		case 15:
			drawEndTurn();
			break;
		case 16:
			drawResultScreen();
			break;
		case 19:
			drawStartStage();
			break;
		case 20:
			drawSaveGame();
			break;
		}
	}

	/**
	 * Sets state to -1 so drawSortiePrompt starts with its growing band, and clears missionDone so
	 * the prompt is open for a choice.
	 */
	void loadEndingImages()
	{
		for (int i = 0; i < 6; i++)
		{
			game.resourceName = "popup/ending_text_" + i;
			endingImages[i] = GraphicsUtil.loadImage(game.resourceName);
		}

		endingImages[6] = GraphicsUtil.loadImage("InterFace/select1");
		step = 0;
		state = -1;
		missionDone = false;
	}

	void releaseEndingImages()
	{
		for (int i = 0; i < 7; i++)
		{
			endingImages[i] = null;
		}

	}

	/**
	 * Works as a frame-driven animation in three parts. While state is -1 the band grows for five
	 * frames; then the prompt shows with the current choice blinking; after fire sets missionDone
	 * the prompt stays five more frames, the band shrinks, and the tenth frame applies the choice.
	 * Pressing left or right while state is -1 turns it into 0 and skips the rest of the growth.
	 */
	void drawSortiePrompt()
	{
		if (!missionDone)
		{
			if (state != -1 || step >= 5)
			{
				GraphicsUtil.drawLine(0, game.getViewCenter().posY - 13, game.getViewSize().posX, game.getViewCenter().posY - 13, 50);
				GraphicsUtil.fillRectColor(0, game.getViewCenter().posY - 11, game.getViewSize().posX, 22, 50, 182, 146, 255);
				GraphicsUtil.drawLine(0, game.getViewCenter().posY + 13, game.getViewSize().posX, game.getViewCenter().posY + 13, 50);
				game.textRenderer.drawText(game.getViewCenter().posX - 88, game.getViewCenter().posY + 8, "要出征吗?", 0, 255, 255, 255, true, 0, 0, 0);
				// State 0 selects the left button at +42 and state 1 the right one at +72; the
				// selected button alternates between two images while the other shows a fixed
				// image.
				if (state == 0)
				{
					if (step == 0)
						GraphicsUtil.drawImage(game.getViewCenter().posX + 42, game.getViewCenter().posY, endingImages[0], 100, 1, Constants.ANCHOR_CENTER);
					else
						GraphicsUtil.drawImage(game.getViewCenter().posX + 42, game.getViewCenter().posY, endingImages[4], 100, 1, Constants.ANCHOR_CENTER);
					GraphicsUtil.drawImage(game.getViewCenter().posX + 72, game.getViewCenter().posY, endingImages[3], 100, 1, Constants.ANCHOR_CENTER);
				}
				else
				{
					if (step == 0)
						GraphicsUtil.drawImage(game.getViewCenter().posX + 72, game.getViewCenter().posY, endingImages[1], 100, 1, Constants.ANCHOR_CENTER);
					else
						GraphicsUtil.drawImage(game.getViewCenter().posX + 72, game.getViewCenter().posY, endingImages[5], 100, 1, Constants.ANCHOR_CENTER);
					GraphicsUtil.drawImage(game.getViewCenter().posX + 42, game.getViewCenter().posY, endingImages[2], 100, 1, Constants.ANCHOR_CENTER);
				}
				// step toggles between 0 and 1 here, so the selected button changes image every
				// frame.
				step = step >= 1 ? 0 : step + 1;
			}
			else
			{
				// Band height is step * 4 centred on the view, giving 0, 4, 8, 12 and 16 px over
				// five frames, after which state becomes 0 and the prompt appears.
				GraphicsUtil.fillRectColor(0, game.getViewCenter().posY - step * 2, game.getViewSize().posX, step * 4, 50, 182, 146, 255);
				step++;
				if (step >= 5)
					state = 0;
			}
		}
		else
		{
			if (step <= 5)
			{
				GraphicsUtil.drawLine(0, game.getViewCenter().posY - 13, game.getViewSize().posX, game.getViewCenter().posY - 10, 50);
				GraphicsUtil.fillRectColor(0, game.getViewCenter().posY - 11, game.getViewSize().posX, 22, 50, 182, 146, 255);
				GraphicsUtil.drawLine(0, game.getViewCenter().posY + 13, game.getViewSize().posX, game.getViewCenter().posY + 9, 50);
				game.textRenderer.drawText(game.getViewCenter().posX - 88, game.getViewCenter().posY + 9, "要出征吗?", 0, 255, 255, 255, true, 0, 0, 0);
				GraphicsUtil.drawImage(game.getViewCenter().posX + 42, game.getViewCenter().posY, endingImages[0], 100, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewCenter().posX + 72, game.getViewCenter().posY, endingImages[1], 100, 1, Constants.ANCHOR_CENTER);
				if (state == 0)
					GraphicsUtil.drawImage(game.getViewCenter().posX + 72, game.getViewCenter().posY, endingImages[3], 100, 1, Constants.ANCHOR_CENTER);
				else
					GraphicsUtil.drawImage(game.getViewCenter().posX + 42, game.getViewCenter().posY, endingImages[2], 100, 1, Constants.ANCHOR_CENTER);
				// During the closing frames the chosen button is overdrawn on even steps 0, 2 and
				// 4, so it flashes three times.
				if (state == 0 && step % 2 == 0)
					GraphicsUtil.drawImage(game.getViewCenter().posX + 42, game.getViewCenter().posY, endingImages[4], 100, 1, Constants.ANCHOR_CENTER);
				else if (state == 1 && step % 2 == 0)
					GraphicsUtil.drawImage(game.getViewCenter().posX + 72, game.getViewCenter().posY, endingImages[5], 100, 1, Constants.ANCHOR_CENTER);
			}
			else
			{
				// Steps 6 to 9 shrink the band: at step 6 it is 12 px tall starting 6 px above
				// centre, at step 9 it is 0 px tall.
				GraphicsUtil.fillRectColor(0, game.getViewCenter().posY - 8 + (step - 5) * 2, game.getViewSize().posX, 16 - (step - 5) * 4, 50, 182, 146, 255);
			}
			step++;
			// Fire resets step to 0 when it sets missionDone, so this block runs once, on the
			// tenth closing frame.
			if (step >= 10)
			{
				// Choice 0: menu images are reloaded, units with type below 12 are moved from
				// enemySide into battleController at their stored positions, and the canvas goes to
				// state 5. Choice 1: every battleController unit's tile class is restored, the units are
				// cleared, and the canvas returns to state 4.
				if (state == 0)
				{
					releaseOkImage();
					game.stageScreen.releaseEffects();
					game.stageScreen.releasePopupImages();
					int l = game.enemySide.getUnitCount();
					for (int i = 0; i < l; i++)
						if (game.enemySide.getUnit(i).type < 12)
						{
							game.battleController.addUnit(game.enemySide.getUnit(i).type);
							game.battleController.setPosition(game.battleController.getUnitCount() - 1, game.enemySide.getUnit(i).cell);
							game.enemySide.removeUnit(i);
						}

					game.boardView.setDirty(1);
					game.changeState(5);
				}
				else
				{
					for (int j = 0; j < game.battleController.getUnitCount(); j++)
					{
						game.stageMap.setTileClass(game.battleController.getUnit(j).cell, game.stageMap.getTileKind(game.battleController.getUnit(j).cell));
						game.battleController.setUnitType(j, -1);
					}

					game.battleController.setUnitCount(0);
					game.boardView.setDirty(1);
					game.changeState(4);
					game.stageScreen.setPhase(1);
				}
			}
		}
	}

	/**
	 * Loads the three images the briefing uses: missionImage for its labels, resultImage for the
	 * panel frame corners, and okImage.
	 */
	void loadMissionImages()
	{
		missionImage = GraphicsUtil.loadImage("popup/mission/mission");
		resultImage = GraphicsUtil.loadImage("popup/result");
		okImage = GraphicsUtil.loadImage("opening/ok");
		step = 0;
	}

	void releaseMissionImages()
	{
		missionImage = null;
		resultImage = null;
		okImage = null;
	}

	/**
	 * Draws one framed panel centred on pCX: corner pieces from resultImage at x 410 sit at pCX -
	 * 70 and pCX + 70, so the frame is 140 px wide, and the dark fill runs from pY - 61 down to pY
	 * - 15. drawResult stacks three of these.
	 */
	void drawPanel(int pCX, int pY)
	{
		int yy = 4;
		int w = 2;
		GraphicsUtil.drawImageClipped(pCX - 70, (pY - 60) - yy / 2, 12, 15, resultImage, 410, 2, 100, 1, 0);
		GraphicsUtil.drawImageClipped(pCX - 70, (pY - 30) + yy / 2, 12, 15, resultImage, 410, 17, 100, 1, 0);
		GraphicsUtil.drawImageClipped(pCX + 70, (pY - 60) - yy / 2, 12, 15, resultImage, 410, 2, 100, -1, Constants.ANCHOR_TOP_RIGHT);
		GraphicsUtil.drawImageClipped(pCX + 70, (pY - 30) + yy / 2, 12, 15, resultImage, 410, 17, 100, -1, Constants.ANCHOR_TOP_RIGHT);
		GraphicsUtil.setColor(107, 95, 97);
		GraphicsUtil.drawLine(pCX - 58, (pY - 60) - yy / 2, pCX + 57, (pY - 60) - yy / 2, 100);
		GraphicsUtil.setColor(87, 82, 98);
		GraphicsUtil.drawLine(pCX - 58, (pY - 17) + yy / 2, pCX + 57, (pY - 17) + yy / 2, 100);
		GraphicsUtil.setColor(35, 42, 59);
		GraphicsUtil.drawLine(pCX - 58, (pY - 16) + yy / 2, pCX + 57, (pY - 16) + yy / 2, 100);
		GraphicsUtil.fillRectColor(pCX - 58, (pY - 59) - yy / 2, 116, 42 + yy, 100, 22, 17, 33);
		GraphicsUtil.fillRectColor(pCX - 70, (pY - 45) - yy / 2, 2, 15 + yy, 100, 74, 60, 74);
		GraphicsUtil.fillRectColor(pCX + 70 - w, (pY - 45) - yy / 2, 2, 15 + yy, 100, 74, 60, 74);
		GraphicsUtil.fillRectColor((pCX - 70) + w, (pY - 45) - yy / 2, 10, 15 + yy, 100, 22, 17, 33);
		GraphicsUtil.fillRectColor(pCX + 60 - w, (pY - 45) - yy / 2, 10, 15 + yy, 100, 22, 17, 33);
	}

	/**
	 * Draws the mission briefing of mode 2: the stage number on the title bar, then three panels
	 * whose labels and wrapped texts come from StringTable.primaryTexts.
	 */
	void drawResult()
	{
		int m = 140;
		int tab_state = 35;
		game.drawBar(1, game.getViewCenter().posX - 88, (game.getViewCenter().posY - 90) - tab_state, 214, 0);
		// The shown number is derived from the stage index. Stages below 4 show as is, 7 to 13
		// show one less (stage 8 shows 7), stages above 18 show three less, and stages 4, 5, 6 and
		// 14 to 18 show a base number, a field mark and a 1 or 2, such as stage 16 showing 14,
		// mark, 1. The x offsets shift two-digit numbers left.
		if (game.stageMap.getStage() < 4)
			game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 38, ((game.getViewCenter().posY - 90) + 11) - tab_state, game.stageMap.getStage(), false, 1);
		else if (7 <= game.stageMap.getStage() && game.stageMap.getStage() <= 9)
			game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 38, ((game.getViewCenter().posY - 90) + 11) - tab_state, game.stageMap.getStage() - 1, false, 1);
		else if (10 <= game.stageMap.getStage() && game.stageMap.getStage() <= 13)
			game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 33, ((game.getViewCenter().posY - 90) + 11) - tab_state, game.stageMap.getStage() - 1, false, 2);
		else if (game.stageMap.getStage() == 4 || game.stageMap.getStage() == 14 || game.stageMap.getStage() == 16 || game.stageMap.getStage() == 18)
		{
			if (game.stageMap.getStage() == 4)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 27, ((game.getViewCenter().posY - 90) + 11) - tab_state, 4, false, 1);
			else if (game.stageMap.getStage() == 14)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 20, ((game.getViewCenter().posY - 90) + 11) - tab_state, 13, false, 2);
			else if (game.stageMap.getStage() == 16)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 20, ((game.getViewCenter().posY - 90) + 11) - tab_state, 14, false, 2);
			else if (game.stageMap.getStage() == 18)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 20, ((game.getViewCenter().posY - 90) + 11) - tab_state, 15, false, 2);
			game.panelDrawer.drawFieldMark(2, game.getViewCenter().posX - 88 + 35, ((game.getViewCenter().posY - 90) + 11) - tab_state);
			game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 41, ((game.getViewCenter().posY - 90) + 11) - tab_state, 1, false, 1);
		}
		else if (game.stageMap.getStage() == 5 || game.stageMap.getStage() == 6 || game.stageMap.getStage() == 15 || game.stageMap.getStage() == 17)
		{
			if (game.stageMap.getStage() == 5)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 27, ((game.getViewCenter().posY - 90) + 11) - tab_state, 4, false, 1);
			else if (game.stageMap.getStage() == 6)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 27, ((game.getViewCenter().posY - 90) + 11) - tab_state, 5, false, 1);
			else if (game.stageMap.getStage() == 15)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 20, ((game.getViewCenter().posY - 90) + 11) - tab_state, 13, false, 2);
			else if (game.stageMap.getStage() == 17)
				game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 20, ((game.getViewCenter().posY - 90) + 11) - tab_state, 14, false, 2);
			game.panelDrawer.drawFieldMark(2, game.getViewCenter().posX - 88 + 35, ((game.getViewCenter().posY - 90) + 11) - tab_state);
			game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 88 + 41, ((game.getViewCenter().posY - 90) + 11) - tab_state, 2, false, 1);
		}
		else if (game.stageMap.getStage() > 18)
		{
			game.panelDrawer.drawNumber(0, game.getViewCenter().posX - 88 + 33, ((game.getViewCenter().posY - 90) + 11) - tab_state, game.stageMap.getStage() - 3, false, 2);
		}
		GraphicsUtil.drawImageClipped(game.getViewCenter().posX, ((game.getViewCenter().posY - 90) + 10) - tab_state, 49, 13, missionImage, 98, 0, 100, 1, Constants.ANCHOR_TOP_HCENTER);
		drawPanel(game.getViewCenter().posX, (game.getViewCenter().posY + 8) - tab_state);
		drawPanel(game.getViewCenter().posX, ((game.getViewCenter().posY + 66) + 5) - tab_state);
		drawPanel(game.getViewCenter().posX, ((game.getViewCenter().posY + 132) + 3) - tab_state);
		GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 60, (game.getViewCenter().posY - 67) - tab_state, 25, 13, missionImage, 0, 0, 100, 1, 0);
		GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 60, (game.getViewCenter().posY - 3) - tab_state, 25, 13, missionImage, 25, 0, 100, 1, 0);
		GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 60, ((game.getViewCenter().posY + 58) + 3) - tab_state, 48, 13, missionImage, 50, 0, 100, 1, 0);
		// Each stage owns three entries starting at (stage - 1) * 3; the top panel shows entry 0,
		// the middle one entry 2 and the bottom one entry 1, so stage 2 uses 3, 5 and 4.
		game.textRenderer.drawWrappedText(game.getViewCenter().posX - 65, ((game.getViewCenter().posY - 40) + 9) - tab_state, StringTable.primaryTexts[(game.stageMap.getStage() - 1) * 3], 20, m, 0, 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
		game.textRenderer.drawWrappedText(game.getViewCenter().posX - 65, (((game.getViewCenter().posY + 20) + 8) + 3) - tab_state, StringTable.primaryTexts[(game.stageMap.getStage() - 1) * 3 + 2], 20, m, 0, 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
		game.textRenderer.drawWrappedText(game.getViewCenter().posX - 65, (((game.getViewCenter().posY + 80) + 8) + 6) - tab_state, StringTable.primaryTexts[(game.stageMap.getStage() - 1) * 3 + 1], 20, m, 0, 1, 0, 255, 255, 255, false, 0, 0, 0, 1);
	}

	/**
	 * Slots 1 to 5 are loaded from menu/fieldmenu/00 to 04, each name built with a leading "0".
	 */
	void loadFieldMenuImages()
	{
		fieldMenuImages[0] = GraphicsUtil.loadImage("menu/fieldmenu/top");
		for (int i = 0; i < 5; i++)
		{
			if (i > 10)
				game.resourceName = "menu/fieldmenu/" + i;
			else
				game.resourceName = "menu/fieldmenu/0" + i;
			fieldMenuImages[i + 1] = GraphicsUtil.loadImage(game.resourceName);
		}

		// Mode 3 gets the text_00 label strip and mode 4 the text_01 strip, which is why mode must
		// already be set when this runs.
		if (mode == 3)
			fieldMenuImages[6] = GraphicsUtil.loadImage("menu/fieldmenu/text_00");
		else
			fieldMenuImages[6] = GraphicsUtil.loadImage("menu/fieldmenu/text_01");
		menuStep = 0;
	}

	void releaseFieldMenuImages()
	{
		for (int i = 0; i < 7; i++)
			fieldMenuImages[i] = null;

	}

	/**
	 * Draws the left-hand menu. Every row is drawn at x 6 except the selected one, which is offset
	 * by menuStep * 4; the selected label is then drawn once more from the strip's lower half
	 * (source y 12) as its highlight.
	 */
	void drawFieldMenu()
	{
		GraphicsUtil.drawImage(0, 0, fieldMenuImages[0], 40, 1, 0);
		if (mode == 3)
		{
			// Mode 3 labels are 31 px cells in the strip, so row i is cut from x = i * 31.
			for (int i = 0; i < 4; i++)
			{
				if (i == state)
				{
					GraphicsUtil.drawImage(-16 + menuStep * 4, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
					GraphicsUtil.drawImage(52 + menuStep * 4, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
					GraphicsUtil.drawImageClipped(6 + menuStep * 4, 8 + i * 16, 31, 12, fieldMenuImages[6], i * 31, 0, 100, 1, 0);
				}
				else
				{
					GraphicsUtil.drawImage(-16, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
					GraphicsUtil.drawImage(52, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
					GraphicsUtil.drawImageClipped(6, 8 + i * 16, 31, 12, fieldMenuImages[6], i * 31, 0, 100, 1, 0);
				}
			}

			GraphicsUtil.drawImageClipped(6 + menuStep * 4, 8 + state * 16, 31, 12, fieldMenuImages[6], state * 31, 12, 100, 1, 0);
		}
		else if (game.getPrevState() == 12)
		{
			// From the world map (canvas state 12) the menu has five rows cut from the seven-cell
			// strip, skipping the cells at x 0 and 96; state 2 there shows the 31 px cell at x
			// 127.
			int[] pWidth = {
				31, 32, 31, 33, 44
			};
			int[] pIndex = {
				33, 64, 127, 158, 191
			};
			for (int i = 0; i < 5; i++)
				if (i == state)
				{
					GraphicsUtil.drawImage(-16 + menuStep * 4, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
					GraphicsUtil.drawImage(52 + menuStep * 4, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
					GraphicsUtil.drawImageClipped(6 + menuStep * 4, 8 + i * 16, pWidth[i], 12, fieldMenuImages[6], pIndex[i], 0, 100, 1, 0);
				}
				else
				{
					GraphicsUtil.drawImage(-16, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
					GraphicsUtil.drawImage(52, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
					GraphicsUtil.drawImageClipped(6, 8 + i * 16, pWidth[i], 12, fieldMenuImages[6], pIndex[i], 0, 100, 1, 0);
				}

			GraphicsUtil.drawImageClipped(6 + menuStep * 4, 8 + state * 16, pWidth[state], 12, fieldMenuImages[6], pIndex[state], 12, 100, 1, 0);
		}
		else
		{
			// In battle all seven cells of the strip are used in order; pIndex holds each cell's
			// left edge and pWidth its width.
			int[] pWidth = {
				33, 31, 32, 31, 31, 33, 44
			};
			int[] pIndex = {
				0, 33, 64, 96, 127, 158, 191
			};
			for (int i = 0; i < 7; i++)
				if (i == state)
				{
					GraphicsUtil.drawImage(-16 + menuStep * 4, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
					GraphicsUtil.drawImage(52 + menuStep * 4, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
					GraphicsUtil.drawImageClipped(6 + menuStep * 4, 8 + i * 16, pWidth[i], 12, fieldMenuImages[6], pIndex[i], 0, 100, 1, 0);
				}
				else
				{
					GraphicsUtil.drawImage(-16, 6 + i * 16, fieldMenuImages[1], 50, 1, 0);
					GraphicsUtil.drawImage(52, 6 + i * 16, fieldMenuImages[2], 50, 1, 0);
					GraphicsUtil.drawImageClipped(6, 8 + i * 16, pWidth[i], 12, fieldMenuImages[6], pIndex[i], 0, 100, 1, 0);
				}

			GraphicsUtil.drawImageClipped(6 + menuStep * 4, 8 + state * 16, pWidth[state], 12, fieldMenuImages[6], pIndex[state], 12, 100, 1, 0);
		}
		// menuStep stops at 4, and each cursor move in onKey puts it back to 0 so the new row
		// slides in again.
		if (menuStep < 4)
			menuStep++;
	}

	/**
	 * Counter 0 to 3 for the blinking cursor band in drawBattleDetail; the constructor starts it
	 * at 0.
	 */
	int animTick;

	/**
	 * Resolves one exchange between unitIndex[0] (a battleController unit) and unitIndex[1] (an
	 * enemySide unit). It fills weaponIndex, hitChance, the defend, evade, hit and critical
	 * flags, and hasWeapon. Which branch runs depends on whether the canvas is in state 6 or 7, or
	 * in state 10 reached from one of them. Any other state gives both sides 100.
	 */
	void computeBattle()
	{
		int curIdx = 0;
		int[] matchIdx = new int[4];
		// Units are chosen from enemySide's turn/selected pair in state 7, and from battleController's
		// selected/target pair in state 6. In any other state, unitIndex keeps its old values.
		if (game.getState() == 7 || game.getPrevState() == 7 && game.getState() == 10)
		{
			unitIndex[0] = game.enemySide.getTurn();
			unitIndex[1] = game.enemySide.getSelected();
		}
		else if (game.getState() == 6 || game.getPrevState() == 6 && game.getState() == 10)
		{
			unitIndex[0] = game.battleController.getSelectedIndex();
			unitIndex[1] = game.battleController.getTargetIndex();
		}
		// Player-turn branch. The enemy answers with the first of its two weapons whose range
		// (column 1) reaches the Manhattan distance and whose column 2 its stat 1 covers; with the
		// enemy at (3,2) and the player at (5,4) the distance is 4, so a range-3 weapon is
		// skipped.
		if (game.getState() == 6 || game.getPrevState() == 6 && game.getState() == 10)
		{
			weaponIndex[1] = -1;
			defending = false;
			evading = false;
			for (int i = 0; i < 2; i++)
			{
				if (game.boardView.weapons[game.enemySide.getUnit(unitIndex[1]).type][i][1] < Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posX - game.battleController.getUnit(unitIndex[0]).cell.posX) + Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posY - game.battleController.getUnit(unitIndex[0]).cell.posY) || game.enemySide.getUnitStat(unitIndex[1], 1) < game.boardView.weapons[game.enemySide.getUnit(unitIndex[1]).type][i][2])
					continue;
				weaponIndex[1] = i;
				break;
			}

			// Stance rule, shown with a base stat 0 of 100 whose quarter is 25: no usable weapon
			// and stat 0 above 25 means defend; stat 0 at 25 or below means evade even when a
			// weapon was found, and that weapon index is kept.
			if (weaponIndex[1] == -1 || game.enemySide.getUnitStat(unitIndex[1], 0) <= game.enemySide.getUnitBase(unitIndex[1], 0) / 4)
				if (game.enemySide.getUnitStat(unitIndex[1], 0) > game.enemySide.getUnitBase(unitIndex[1], 0) / 4)
					defending = true;
				else
					evading = true;
			if (weaponIndex[0] != -1)
			{
				// Hit chance = weapon column 3 + attacker stat 8 - defender stat 9, then scaled by
				// the terrain rules of both cells. Example: 70 + 10 - 20 = 60; an attacker cell
				// whose rule 3 is 3 with rule 4 at 20 gives 60 + 12 = 72; a defender cell whose
				// rule 3 is 4 with rule 4 at 25 gives 72 - 18 = 54. Integer division drops the
				// fractions.
				hitChance[0] = (game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][weaponIndex[0]][3] + game.battleController.getStatValue(unitIndex[0], 8)) - game.enemySide.getUnitStat(unitIndex[1], 9);
				if (game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 3) == 3)
					hitChance[0] += (hitChance[0] * game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 4)) / 100;
				if (game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 3) == 4)
					hitChance[0] -= (hitChance[0] * game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 4)) / 100;
			}
			else
			{
				hitChance[0] = 0;
			}
			// An evading enemy cuts the player's chance by 15 percent, so 54 becomes 54 - 8 = 46.
			if (evading)
				hitChance[0] -= (hitChance[0] * 15) / 100;
			if (hitChance[0] < 0)
				hitChance[0] = 0;
			if (weaponIndex[1] != -1)
			{
				// The enemy's chance uses the same formula with the roles swapped, so drawBattleVs
				// can show both sides.
				hitChance[1] = (game.boardView.weapons[game.enemySide.getUnit(unitIndex[1]).type][weaponIndex[1]][3] + game.enemySide.getUnitStat(unitIndex[1], 8)) - game.battleController.getStatValue(unitIndex[0], 9);
				if (game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 3) == 3)
					hitChance[1] += (hitChance[1] * game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 4)) / 100;
				if (game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 3) == 4)
					hitChance[1] -= (hitChance[1] * game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 4)) / 100;
			}
			else
			{
				hitChance[1] = 0;
			}
			if (hitChance[1] < 0)
				hitChance[1] = 0;
			// hit is rolled with nextRandom(100) against the player's chance; critical needs a
			// chosen player weapon and a second roll below stat 6 plus that weapon's column 7.
			hit = false;
			if (GraphicsUtil.nextRandom(100) >= hitChance[0])
				hit = true;
			critical = false;
			if (weaponIndex[0] >= 0 && GraphicsUtil.nextRandom(100) < game.battleController.getStatValue(unitIndex[0], 6) + game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][weaponIndex[0]][7])
				critical = true;
		}
		else if (game.getState() == 7 || game.getPrevState() == 7 && game.getState() == 10)
		{
			// Enemy-turn branch. If the player has set neither a weapon nor a stance, the first of
			// the unit's four weapons that reaches the enemy, has column 2 covered by stat 1, and
			// has column 4 other than 36 becomes the counter weapon.
			if (weaponIndex[0] == -1 && !defending && !evading)
			{
				for (int j = 0; j < 4; j++)
				{
					if (game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][j][1] < Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posX - game.battleController.getUnit(unitIndex[0]).cell.posX) + Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posY - game.battleController.getUnit(unitIndex[0]).cell.posY) || game.battleController.getStatValue(unitIndex[0], 1) < game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][j][2] || game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][j][4] == 36)
						continue;
					matchIdx[j] = j;
					curIdx++;
					weaponIndex[0] = j;
					break;
				}

			}
			// With no counter weapon the player defends while stat 0 is above a quarter of its
			// maximum and evades otherwise: 30 of 100 defends, 25 of 100 evades.
			if (weaponIndex[0] == -1 && !defending && !evading)
				if (game.battleController.getStatValue(unitIndex[0], 0) > game.battleController.getMaxStat(unitIndex[0], 0) / 4)
					defending = true;
				else
					evading = true;
			// hasWeapon records whether the player counterattacks; the hit roll below uses it to
			// choose which chance it is tested against.
			hasWeapon = false;
			if (weaponIndex[0] != -1 && !defending && !evading)
				hasWeapon = true;
			if (weaponIndex[0] != -1)
			{
				hitChance[0] = (game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][weaponIndex[0]][3] + game.battleController.getStatValue(unitIndex[0], 8)) - game.enemySide.getUnitStat(unitIndex[1], 9);
				if (game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 3) == 3)
					hitChance[0] += (hitChance[0] * game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 4)) / 100;
				if (game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 3) == 4)
					hitChance[0] -= (hitChance[0] * game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 4)) / 100;
			}
			else
			{
				hitChance[0] = 0;
			}
			if (hitChance[0] < 0)
				hitChance[0] = 0;
			// weaponIndex[1] is used as it already stands; this branch does not choose the enemy's
			// weapon.
			if (weaponIndex[1] != -1)
			{
				hitChance[1] = (game.boardView.weapons[game.enemySide.getUnit(unitIndex[1]).type][weaponIndex[1]][3] + game.enemySide.getUnitStat(unitIndex[1], 8)) - game.battleController.getStatValue(unitIndex[0], 9);
				if (game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 3) == 3)
					hitChance[1] += (hitChance[1] * game.stageMap.getRuleValue(game.enemySide.getUnit(unitIndex[1]).cell, 4)) / 100;
				if (game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 3) == 4)
					hitChance[1] -= (hitChance[1] * game.stageMap.getRuleValue(game.battleController.getUnit(unitIndex[0]).cell, 4)) / 100;
			}
			else
			{
				hitChance[1] = 0;
			}
			// Here the evade cut applies to the enemy's chance, since the player is the one
			// evading.
			if (evading)
				hitChance[1] -= (hitChance[1] * 15) / 100;
			if (hitChance[1] < 0)
				hitChance[1] = 0;
			hit = false;
			// Without a counter the roll is tested against the enemy's chance and with one against
			// the player's; the critical roll here belongs to the enemy's weapon.
			if (!hasWeapon && GraphicsUtil.nextRandom(100) >= hitChance[1])
				hit = true;
			else if (hasWeapon && GraphicsUtil.nextRandom(100) >= hitChance[0])
				hit = true;
			critical = false;
			if (weaponIndex[1] >= 0 && GraphicsUtil.nextRandom(100) < game.enemySide.getUnitStat(unitIndex[1], 6) + game.boardView.weapons[game.enemySide.getUnit(unitIndex[1]).type][weaponIndex[1]][7])
				critical = true;
		}
		else
		{
			// Any other canvas state leaves the flags and weapons as they were and only sets both
			// chances to 100.
			hitChance[0] = 100;
			hitChance[1] = 100;
		}
		// Final clamp so every later reader sees 0..100; a chance of 130 becomes 100.
		for (int k = 0; k < 2; k++)
		{
			if (hitChance[k] < 0)
				hitChance[k] = 0;
			if (hitChance[k] > 100)
				hitChance[k] = 100;
		}

	}

	void loadVsImages()
	{
		vsImages[0] = GraphicsUtil.loadImage("InterFace/popup_select_win_00");
		vsImages[1] = GraphicsUtil.loadImage("InterFace/popup_select_win_01");
		vsImages[2] = GraphicsUtil.loadImage("InterFace/popup_select_win_02");
		vsImages[3] = GraphicsUtil.loadImage("popup/vs/countermove_text");
		vsImages[4] = GraphicsUtil.loadImage("popup/vs/index_00");
		vsImages[5] = GraphicsUtil.loadImage("popup/vs/index_01");
		vsImages[6] = GraphicsUtil.loadImage("popup/vs/attact_mark");
		vsImages[7] = GraphicsUtil.loadImage("popup/vs/weapon_select_text");
		vsImages[8] = GraphicsUtil.loadImage("popup/vs/weapon_select_menu");
		vsImages[9] = GraphicsUtil.loadImage("popup/vs/player");
		vsImages[10] = GraphicsUtil.loadImage("popup/vs/enemy");
		vsImages[11] = GraphicsUtil.loadImage("popup/vs/per");
	}

	void releaseVsImages()
	{
		for (int i = 0; i < 12; i++)
			vsImages[i] = null;

	}

	/**
	 * Draws the versus popup of mode 5: the enemy's name and stat 0 bar on the left, the player
	 * unit's on the right, both hit chances between them, and a four-row command list whose rows
	 * onKey maps to start, weapon list, defend and evade, with state as cursor.
	 */
	void drawBattleVs()
	{
		int yy = 20;
		int w = 2;
		GraphicsUtil.drawImage(game.getViewCenter().posX, (game.getViewCenter().posY - 65) - yy, vsImages[0], 50, 1, Constants.ANCHOR_TOP_HCENTER);
		int row;
		for (row = 0; row < 26; row++)
			GraphicsUtil.drawImage(game.getViewCenter().posX, ((game.getViewCenter().posY - 65) + 17 + row * 6) - yy, vsImages[1], 100, 1, Constants.ANCHOR_TOP_HCENTER);

		GraphicsUtil.drawImage(game.getViewCenter().posX, (((game.getViewCenter().posY - 65) + 17) + row - 5) - yy + w * 6, vsImages[1], 100, 1, Constants.ANCHOR_TOP_HCENTER);
		GraphicsUtil.drawImage(game.getViewCenter().posX, ((game.getViewCenter().posY + 65) + 41) - yy + w * 6, vsImages[2], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
		GraphicsUtil.drawImage((game.getViewCenter().posX - 88) + 10, (game.getViewCenter().posY - 67) + 1 - yy, vsImages[3], 100, 1, 0);
		GraphicsUtil.fillRectColor((game.getViewCenter().posX - 88) + 4 - 16, (game.getViewCenter().posY - 65) + 15 - yy, 200, 38, 100, 189, 242, 36);
		GraphicsUtil.fillRectColor((game.getViewCenter().posX - 88) + 5 - 16, (game.getViewCenter().posY - 65) + 15 - yy, 94, 23, 100, 109, 0, 0);
		GraphicsUtil.fillRectColor(game.getViewCenter().posX + 5, (game.getViewCenter().posY - 65) + 15 - yy, 94, 23, 100, 36, 36, 85);
		game.textRenderer.drawText((game.getViewCenter().posX - 88) + 45 - 8, ((game.getViewCenter().posY - 65) + 36) - yy, game.dialogView.getUnitName(game.enemySide.getUnit(unitIndex[1]).type), Constants.ANCHOR_TOP_HCENTER, 255, 255, 255, false, 0, 0, 0);
		game.textRenderer.drawText((game.getViewCenter().posX + 45) + 8, ((game.getViewCenter().posY - 65) + 36) - yy, game.dialogView.getUnitName(game.battleController.getUnit(unitIndex[0]).type), Constants.ANCHOR_TOP_HCENTER, 255, 255, 255, false, 0, 0, 0);
		GraphicsUtil.fillRectColor(game.getViewCenter().posX - 88 - w, (game.getViewCenter().posY - 65) + 46 - yy, 77, 5, 100, 146, 0, 0);
		GraphicsUtil.fillRectColor(game.getViewCenter().posX - 88 - 1, (game.getViewCenter().posY - 65) + 47 - yy, 75, 3, 100, 73, 0, 0);
		// Bars are 75 px at full value, so 30 of 120 gives 30 * 75 / 120 = 18 px. The check for a
		// positive maximum keeps the division from running with zero.
		if (game.enemySide.getUnitBase(unitIndex[1], 0) > 0)
			GraphicsUtil.fillRectColor(game.getViewCenter().posX - 88 - 1, (game.getViewCenter().posY - 65) + 47 - yy, (game.enemySide.getUnitStat(unitIndex[1], 0) * 75) / game.enemySide.getUnitBase(unitIndex[1], 0), 3, 100, 255, 0, 0);
		game.panelDrawer.drawMasteryBar(game.getViewCenter().posX - 88 - w, ((game.getViewCenter().posY - 65) + 40) - yy, 0);
		GraphicsUtil.fillRectColor(game.getViewCenter().posX + 13, (game.getViewCenter().posY - 65) + 46 - yy, 77, 5, 100, 146, 0, 0);
		GraphicsUtil.fillRectColor(game.getViewCenter().posX + 14, (game.getViewCenter().posY - 65) + 47 - yy, 75, 3, 100, 73, 0, 0);
		if (game.battleController.getMaxStat(unitIndex[0], 0) > 0)
			GraphicsUtil.fillRectColor(game.getViewCenter().posX + 14, (game.getViewCenter().posY - 65) + 47 - yy, (game.battleController.getStatValue(unitIndex[0], 0) * 75) / game.battleController.getMaxStat(unitIndex[0], 0), 3, 100, 255, 0, 0);
		game.panelDrawer.drawMasteryBar(game.getViewCenter().posX + 13, ((game.getViewCenter().posY - 65) + 40) - yy, 0);
		game.panelDrawer.drawNumber(2, (game.getViewCenter().posX - 88) + 6 + 4, ((game.getViewCenter().posY - 65) + 39) - yy, game.enemySide.getUnitStat(unitIndex[1], 0), false, 6);
		game.panelDrawer.drawFieldMark(3, (game.getViewCenter().posX - 88) + 6 + 4 + 30, ((game.getViewCenter().posY - 65) + 39) - yy);
		game.panelDrawer.drawNumber(2, (game.getViewCenter().posX - 88) + 6 + 4 + 30 + 4, ((game.getViewCenter().posY - 65) + 39) - yy, game.enemySide.getUnitBase(unitIndex[1], 0), false, 6);
		game.panelDrawer.drawNumber(2, (game.getViewCenter().posX + 5) + 20, ((game.getViewCenter().posY - 65) + 39) - yy, game.battleController.getStatValue(unitIndex[0], 0), false, 6);
		game.panelDrawer.drawFieldMark(3, (game.getViewCenter().posX + 5) + 20 + 30, ((game.getViewCenter().posY - 65) + 39) - yy);
		game.panelDrawer.drawNumber(2, (game.getViewCenter().posX + 5) + 20 + 30 + 4, ((game.getViewCenter().posY - 65) + 39) - yy, game.battleController.getMaxStat(unitIndex[0], 0), false, 6);
		// The attack mark is drawn with 1 after canvas state 6 and with -1 in that argument after
		// state 7; its 9 px piece moves 6 px left per hitFrame.
		if (game.getPrevState() == 6)
		{
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX, ((game.getViewCenter().posY - 65) + 20) - yy, 21, 15, vsImages[6], 0, 0, 50, 1, Constants.ANCHOR_TOP_HCENTER);
			GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 2) - hitFrame * 6, ((game.getViewCenter().posY - 65) + 20) - yy, 9, 15, vsImages[6], 21, 0, 100, 1, 0);
		}
		else if (game.getPrevState() == 7)
		{
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX, ((game.getViewCenter().posY - 65) + 20) - yy, 21, 15, vsImages[6], 0, 0, 50, -1, Constants.ANCHOR_TOP_HCENTER);
			GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 2) - hitFrame * 6, ((game.getViewCenter().posY - 65) + 20) - yy, 9, 15, vsImages[6], 21, 0, 100, -1, 0);
		}
		GraphicsUtil.drawRectColor((game.getViewCenter().posX - 88) + 4 - 16, (((game.getViewCenter().posY - 65) + 17 + 34) - yy) + w, 60, 20, 100, 189, 242, 36);
		// The left box shows hitChance[1] for the enemy and the right box hitChance[0] for the
		// player, matching the sides of the names.
		game.panelDrawer.drawNumber(3, (game.getViewCenter().posX - 88) + 4 + 8, (((game.getViewCenter().posY - 65) + 58) - yy) + w, hitChance[1], false, 2);
		GraphicsUtil.drawImage((game.getViewCenter().posX - 88) + 4 + 24 + 5, (((game.getViewCenter().posY - 65) + 59) - yy) + w, vsImages[11], 100, 1, 0);
		GraphicsUtil.drawRectColor((game.getViewCenter().posX - 88) + 4 + 102 + 20, (((game.getViewCenter().posY - 65) + 17 + 34) - yy) + w, 61, 20, 100, 189, 242, 36);
		game.panelDrawer.drawNumber(3, (game.getViewCenter().posX - 88) + 4 + 102 + 40, (((game.getViewCenter().posY - 65) + 58) - yy) + w, hitChance[0], false, 2);
		GraphicsUtil.drawImage((game.getViewCenter().posX - 88) + 4 + 102 + 40 + 21, (((game.getViewCenter().posY - 65) + 59) - yy) + w, vsImages[11], 100, 1, 0);
		GraphicsUtil.drawRectColor((game.getViewCenter().posX - 88) + 57 - 8, (((game.getViewCenter().posY - 65) + 17 + 34) - yy) + w, 78, 20 + w, 100, 189, 242, 36);
		GraphicsUtil.fillRectColor((game.getViewCenter().posX - 88) + 57 - 8, (((game.getViewCenter().posY - 65) + 17 + 35) - yy) + w, 78, 19 + w, 100, 0, 36, 0);
		GraphicsUtil.fillRectColor((game.getViewCenter().posX - 88) + 59 - 8, (((game.getViewCenter().posY - 65) + 17 + 37) - yy) + w, 74, 15 + w, 100, 36, 73, 0);
		game.textRenderer.drawText(game.getViewCenter().posX, (((game.getViewCenter().posY - 65) + 17 + 43) - yy) + w + w, "命中率", Constants.ANCHOR_CENTER, 73, 219, 0, false, 0, 0, 0);
		GraphicsUtil.drawImage(game.getViewCenter().posX + 53 + 16, (((game.getViewCenter().posY - 3) + 16) - yy) + w + w, vsImages[9], 100, 1, Constants.ANCHOR_TOP_HCENTER);
		GraphicsUtil.drawImage(game.getViewCenter().posX - 53 - 16, (((game.getViewCenter().posY - 3) + 16) - yy) + w + w, vsImages[10], 100, 1, Constants.ANCHOR_TOP_HCENTER);
		// The player's action label is the attack text after canvas state 6; otherwise it follows
		// the stance flags, with the counter text when neither is set. The enemy label below uses
		// the same rule keyed on state 7.
		if (game.getPrevState() == 6)
			game.textRenderer.drawText(game.getViewCenter().posX + 53 + 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "攻击", Constants.ANCHOR_CENTER, 0, 0, 0, true, 255, 255, 255);
		else if (!defending && !evading)
			game.textRenderer.drawText(game.getViewCenter().posX + 53 + 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "反击", Constants.ANCHOR_CENTER, 0, 0, 0, true, 255, 255, 255);
		else if (defending)
			game.textRenderer.drawText(game.getViewCenter().posX + 53 + 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "防御", Constants.ANCHOR_CENTER, 0, 0, 0, true, 255, 255, 255);
		else if (evading)
			game.textRenderer.drawText(game.getViewCenter().posX + 53 + 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "躲避", Constants.ANCHOR_CENTER, 0, 0, 0, true, 255, 255, 255);
		if (game.getPrevState() == 7)
			game.textRenderer.drawText(game.getViewCenter().posX - 53 - 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "攻击", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
		else if (!defending && !evading)
			game.textRenderer.drawText(game.getViewCenter().posX - 53 - 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "反击", Constants.ANCHOR_CENTER, 0, 0, 0, true, 255, 255, 255);
		else if (defending)
			game.textRenderer.drawText(game.getViewCenter().posX - 53 - 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "防御", Constants.ANCHOR_CENTER, 0, 0, 0, true, 255, 255, 255);
		else if (evading)
			game.textRenderer.drawText(game.getViewCenter().posX - 53 - 16, (((game.getViewCenter().posY + 50) + 32) - yy) + w + w + w, "躲避", Constants.ANCHOR_CENTER, 0, 0, 0, true, 255, 255, 255);
		// The selected row flashes only when hitFrame is 1 or 2, with a mask strength of hitFrame
		// * 35, so it is drawn plain one frame in three.
		if (state == 0 && hitFrame > 0)
		{
			GraphicsUtil.drawImageMasked(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 59) + 14) - yy) + w + w, vsImages[4], 100, 1, Constants.ANCHOR_TOP_HCENTER, true, hitFrame * 35, 255, 255, 255);
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 50, ((((game.getViewCenter().posY - 65) + 59) + 14) - yy) + w + w, 21, 15, vsImages[6], 0, 0, 50, -1, Constants.ANCHOR_TOP_HCENTER);
			GraphicsUtil.drawImageClipped(((game.getViewCenter().posX + 2) - hitFrame * 6) - 50, ((((game.getViewCenter().posY - 65) + 59) + 14) - yy) + w + w, 9, 15, vsImages[6], 21, 0, 100, -1, 0);
		}
		else
		{
			GraphicsUtil.drawImageMasked(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 59) + 14) - yy) + w + w, vsImages[4], 100, 1, Constants.ANCHOR_TOP_HCENTER, false, 0, 0, 0, 0);
		}
		for (int zz = 0; zz < 3; zz++)
			if (state == zz + 1 && hitFrame > 0)
			{
				GraphicsUtil.drawImageMasked(game.getViewCenter().posX, (game.getViewCenter().posY - 65) + 96 + zz * (22 + w) - yy + w + w + w, vsImages[5], 100, 1, Constants.ANCHOR_TOP_HCENTER, true, hitFrame * 35, 255, 255, 255);
				GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 40, (game.getViewCenter().posY - 65) + 96 + zz * (22 + w) - yy + w + w + w, 21, 15, vsImages[6], 0, 0, 50, -1, Constants.ANCHOR_TOP_HCENTER);
				GraphicsUtil.drawImageClipped(((game.getViewCenter().posX + 2) - hitFrame * 6) - 40, (((game.getViewCenter().posY - 65) + 96) - yy) + w + w + w + zz * (22 + w), 9, 15, vsImages[6], 21, 0, 100, -1, 0);
			}
			else
			{
				GraphicsUtil.drawImageMasked(game.getViewCenter().posX, (game.getViewCenter().posY - 65) + 96 + zz * (22 + w) - yy + w + w + w, vsImages[5], 100, 1, Constants.ANCHOR_TOP_HCENTER, false, 0, 0, 0, 0);
			}

		game.textRenderer.drawText(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 69) + 14) - yy) + w + w + w, "战斗开始", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		// Among rows 1 to 3, the text of the current stance is drawn red: counter when neither
		// flag is set, otherwise defend or evade.
		if (!defending && !evading)
			game.textRenderer.drawText(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 90) + 16) - yy) + w + w + w + w, "反 击", Constants.ANCHOR_CENTER, 255, 0, 0, false, 0, 0, 0);
		else
			game.textRenderer.drawText(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 90) + 16) - yy) + w + w + w + w, "反 击", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		if (defending)
			game.textRenderer.drawText(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 112) + 16) - yy) + w + w + w + w + w, "防 御", Constants.ANCHOR_CENTER, 255, 0, 0, false, 0, 0, 0);
		else
			game.textRenderer.drawText(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 112) + 16) - yy) + w + w + w + w + w, "防 御", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		if (evading)
			game.textRenderer.drawText(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 134) + 16) - yy) + w + w + w + w + w + w, "躲 避", Constants.ANCHOR_CENTER, 255, 0, 0, false, 0, 0, 0);
		else
			game.textRenderer.drawText(game.getViewCenter().posX, ((((game.getViewCenter().posY - 65) + 134) + 16) - yy) + w + w + w + w + w + w, "躲 避", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		// hitFrame wraps after 2, which gives the three-frame cycle used above.
		hitFrame++;
		if (hitFrame > 2)
			hitFrame = 0;
	}

	/**
	 * Draws the weapon list of mode 6: four weapon rows with damage, range, hit, critical and
	 * column 2 values, and a blinking band on row state, where state 1 to 4 maps to weapon 0 to 3.
	 */
	void drawBattleDetail()
	{
		int w = 2;
		GraphicsUtil.drawImage(game.getViewCenter().posX, (game.getViewCenter().posY - 55) + w * 6, vsImages[0], 70, 1, Constants.ANCHOR_TOP_HCENTER);
		for (int row = 0; row < 21; row++)
			GraphicsUtil.drawImage(game.getViewCenter().posX, (game.getViewCenter().posY - 55) + 17 + row * 6, vsImages[1], 100, 1, Constants.ANCHOR_TOP_HCENTER);

		GraphicsUtil.drawImage(game.getViewCenter().posX, ((game.getViewCenter().posY + 55) + 29) + w * 6, vsImages[2], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER);
		GraphicsUtil.drawImage((game.getViewCenter().posX - 88) + 10, (game.getViewCenter().posY - 55) + 1, vsImages[7], 100, 1, 0);
		GraphicsUtil.drawImage((game.getViewCenter().posX - 88) - 11, (game.getViewCenter().posY - 55) + 17, vsImages[8], 100, 1, 0);
		int h = 6;
		// animTick runs 0 to 3, so the band colour switches every two frames. Its y is 26 + state
		// * 22 + 6 below the top, so state 1 puts it 54 px down.
		animTick = (animTick + 1) % 4;
		if (animTick < 2)
			GraphicsUtil.fillRectColor((game.getViewCenter().posX - 88) + 5 - 16, (game.getViewCenter().posY - 55) + 26 + state * (20 + w) + h, 198, 20, 100, 100, 149, 0);
		else
			GraphicsUtil.fillRectColor((game.getViewCenter().posX - 88) + 5 - 16, (game.getViewCenter().posY - 55) + 26 + state * (20 + w) + h, 198, 20, 100, 60, 109, 0);
		GraphicsUtil.drawRectColor(((game.getViewCenter().posX - 88) + 4) - 16, (game.getViewCenter().posY - 55) + 25 + h, 199, 101 + w * 5, 100, 189, 242, 36);
		GraphicsUtil.setColor(189, 242, 36);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 88) + 4 + 53 + 8, (game.getViewCenter().posY - 55) + 46 + h + w, (game.getViewCenter().posX - 88) + 4 + 53 + 8, (game.getViewCenter().posY - 55) + 51 + 75 + w * 6, 100);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 88) + 4 + 53 + 34 + 12, (game.getViewCenter().posY - 55) + 46 + h + w, (game.getViewCenter().posX - 88) + 4 + 53 + 34 + 12, (game.getViewCenter().posY - 55) + 51 + 75 + w * 6, 100);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 88) + 4 + 53 + 34 + 25 + 4, (game.getViewCenter().posY - 55) + 46 + h + w, (game.getViewCenter().posX - 88) + 4 + 53 + 34 + 25 + 4, (game.getViewCenter().posY - 55) + 51 + 75 + w * 6, 100);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 88) + 4 + 53 + 34 + 25 + 22 + 8, (game.getViewCenter().posY - 55) + 46 + h + w, (game.getViewCenter().posX - 88) + 4 + 53 + 34 + 25 + 22 + 8, (game.getViewCenter().posY - 55) + 51 + 75 + w * 6, 100);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 88) + 4 + 53 + 34 + 25 + 22 + 18 + 11, (game.getViewCenter().posY - 55) + 46 + h + w, (game.getViewCenter().posX - 88) + 4 + 53 + 34 + 25 + 22 + 18 + 11, (game.getViewCenter().posY - 55) + 51 + 75 + w * 6, 100);
		for (int row = 0; row < 4; row++)
			GraphicsUtil.drawLine(((game.getViewCenter().posX - 88) + 4) - 16, (game.getViewCenter().posY - 55) + 31 + 15 + row * (20 + w) + h, (game.getViewCenter().posX - 88) + 4 + 167 + 16, (game.getViewCenter().posY - 55) + 31 + 15 + row * (20 + w) + h, 100);

		// On the enemy's turn a row is white only if the weapon reaches the enemy, stat 1 covers
		// column 2 and column 4 is not 36, the same test onKey applies before taking that row;
		// otherwise it is red. On the player's turn or in the tutorial only the column 2 test
		// colours the row, again matching onKey.
		if (game.getPrevState() != 6 && game.getPrevState() != 16 && game.getState() != 16)
		{
			int unitType = game.battleController.getUnit(game.enemySide.getTurn()).type;
			int dist = Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posX - game.battleController.getUnit(unitIndex[0]).cell.posX) + Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posY - game.battleController.getUnit(unitIndex[0]).cell.posY);
			game.textRenderer.drawText(game.getViewCenter().posX, (((game.getViewCenter().posY - 55) + 25) + 20) + h, "机甲格斗", Constants.ANCHOR_TOP_HCENTER, 255, 0, 0, false, 0, 0, 0);
			for (int j = 0; j < 4; j++)
			{
				if (game.boardView.weapons[unitType][j][1] >= dist && game.battleController.getStatValue(unitIndex[0], 1) >= game.boardView.weapons[unitType][j][2] && game.boardView.weapons[unitType][j][4] != 36)
					game.textRenderer.drawLoadedText((game.getViewCenter().posX - 88) - 9, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, actionText, 0, game.getViewSize().posX, j, 0, 0, 255, 255, 255, false, 0, 0, 0, 0);
				else
					game.textRenderer.drawLoadedText((game.getViewCenter().posX - 88) - 9, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, actionText, 0, game.getViewSize().posX, j, 0, 0, 255, 0, 0, false, 0, 0, 0, 0);
				// Shown damage adds stat 2 as a percentage of the base: base 120 with stat 2 at 25
				// shows 120 + 30 = 150.
				int damage = game.boardView.weapons[unitType][j][0] + (game.boardView.weapons[unitType][j][0] * game.battleController.getStatValue(unitIndex[0], 2)) / 100;
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 56 + 2, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, damage, false, 5);
				int range = game.boardView.weapons[unitType][j][1];
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 3, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, range, false, 2);
				int hitRate = game.boardView.weapons[unitType][j][3] + game.battleController.getStatValue(unitIndex[0], 8);
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 22, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, hitRate, false, 3);
				int criticalRate = game.boardView.weapons[unitType][j][7] + game.battleController.getStatValue(unitIndex[0], 6);
				// Shown critical rate is capped at 99, keeping it within the two digits drawNumber
				// is given.
				if (criticalRate > 99)
					criticalRate = 99;
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 25 + 22 + 3, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, criticalRate, false, 2);
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 25 + 22 + 23, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, game.boardView.weapons[unitType][j][2], false, 2);
			}

		}
		else
		{
			int unitType = game.battleController.getUnit(game.battleController.getSelectedIndex()).type;
			game.textRenderer.drawText(game.getViewCenter().posX, (((game.getViewCenter().posY - 55) + 25) + 20) + h, "机甲格斗", Constants.ANCHOR_TOP_HCENTER, 255, 255, 255, false, 0, 0, 0);
			for (int j = 0; j < 4; j++)
			{
				if (game.battleController.getStatValue(game.battleController.getSelectedIndex(), 1) >= game.boardView.weapons[game.battleController.getUnit(game.battleController.getSelectedIndex()).type][j][2])
				{
					game.textRenderer.drawLoadedText((game.getViewCenter().posX - 88) - 9, (((game.getViewCenter().posY - 55) + 25) + 20) + (j + 1) * (20 + w) + h, actionText, 0, game.getViewSize().posX, j, 0, 0, 255, 255, 255, false, 0, 0, 0, 0);
				}
				else
				{
					game.textRenderer.drawLoadedText((game.getViewCenter().posX - 88) - 9, (((game.getViewCenter().posY - 55) + 25) + 20) + (j + 1) * (20 + w) + h, actionText, 0, game.getViewSize().posX, j, 0, 0, 255, 0, 0, false, 0, 0, 0, 0);
				}
				int num = game.boardView.weapons[unitType][j][0] + (game.boardView.weapons[unitType][j][0] * game.battleController.getStatValue(game.battleController.getSelectedIndex(), 2)) / 100;
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 56 + 2, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, num, false, 5);
				num = game.boardView.weapons[unitType][j][1];
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 3, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, num, false, 2);
				num = game.boardView.weapons[unitType][j][3] + game.battleController.getStatValue(game.battleController.getSelectedIndex(), 8);
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 22, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, num, false, 3);
				num = game.boardView.weapons[unitType][j][7] + game.battleController.getStatValue(game.battleController.getSelectedIndex(), 6);
				if (num > 99)
					num = 99;
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 25 + 22 + 3, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, num, false, 2);
				num = game.boardView.weapons[unitType][j][2];
				game.panelDrawer.drawNumber(4, (game.getViewCenter().posX - 89) + 4 + 61 + 34 + 25 + 22 + 24, (((game.getViewCenter().posY - 55) + 25) + 19) + (j + 1) * (20 + w) + h, num, false, 2);
			}

		}
		GraphicsUtil.drawImage(game.getViewSize().posX, game.getViewSize().posY, game.backImage, 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
	}

	/**
	 * phaseStep restarts at 0 so each entry to mode 8 replays the slide-in.
	 */
	void loadPhaseImages()
	{
		phaseImages[0] = GraphicsUtil.loadImage("popup/phase0");
		phaseImages[1] = GraphicsUtil.loadImage("popup/phase1");
		phaseStep = 0;
	}

	void releasePhaseImages()
	{
		phaseImages[0] = null;
		phaseImages[1] = null;
	}

	/**
	 * Slides the phase banner in over three frames, holds it, and after the tenth call hands
	 * control to the side whose phase begins. xx starts off to the right: with a view centre x of
	 * 120, phaseStep 0, 1 and 2 give 310, 246 and 183, and 3 to 12 keep it at 120.
	 */
	void drawPhaseAnimation()
	{
		int xx;
		if (phaseStep < 3)
			xx = game.getViewCenter().posX + ((3 - phaseStep) * (game.getViewCenter().posX + 70)) / 3;
		else if (3 <= phaseStep && phaseStep < 13)
			xx = game.getViewCenter().posX;
		else
			xx = game.getViewCenter().posX - ((phaseStep - 13) * (game.getViewCenter().posX + 70)) / 3;
		if (game.getPrevState() == 5 || game.getPrevState() == 7 || game.getPrevState() == 16)
			GraphicsUtil.drawImage(xx, game.getViewCenter().posY, phaseImages[0], 100, 1, Constants.ANCHOR_CENTER);
		else
			GraphicsUtil.drawImage(xx, game.getViewCenter().posY, phaseImages[1], 100, 1, Constants.ANCHOR_CENTER);
		GraphicsUtil.setColor(255, 255, 255);
		GraphicsUtil.drawLine(0, game.getViewCenter().posY - 10, game.getViewSize().posX, game.getViewCenter().posY - 10, 100);
		GraphicsUtil.drawLine(0, game.getViewCenter().posY - 8, game.getViewSize().posX, game.getViewCenter().posY - 8, 100);
		GraphicsUtil.drawLine(0, game.getViewCenter().posY + 7, game.getViewSize().posX, game.getViewCenter().posY + 7, 100);
		GraphicsUtil.drawLine(0, game.getViewCenter().posY + 9, game.getViewSize().posX, game.getViewCenter().posY + 9, 100);
		// Stripe colour is blue after canvas states 5 and 7 and red otherwise, so after state 16
		// the banner uses image 0 with red stripes.
		if (game.getPrevState() == 5 || game.getPrevState() == 7)
			GraphicsUtil.setColor(36, 73, 170);
		else
			GraphicsUtil.setColor(146, 0, 0);
		GraphicsUtil.drawLine(0, game.getViewCenter().posY - 9, game.getViewSize().posX, game.getViewCenter().posY - 9, 100);
		GraphicsUtil.drawLine(0, game.getViewCenter().posY + 8, game.getViewSize().posX, game.getViewCenter().posY + 8, 100);
		phaseStep++;
		// phaseStep passes 9 on the tenth call. After canvas states 5, 7 or 16 the player's phase
		// starts in state 6; after state 6 the enemy's phase starts in state 7.
		if (phaseStep > 9)
			if (game.getPrevState() == 5 || game.getPrevState() == 7 || game.getPrevState() == 16)
			{
				// Starts the player phase by focusing the first battleController unit whose type is not
				// -1. If there is none, the previous cursor and selection are kept.
				for (int i = 0; i < game.battleController.getUnitCount(); i++)
				{
					if (game.battleController.getUnit(i).type == -1)
						continue;
					game.stageMap.setCursor(game.battleController.getUnit(i).cell);
					game.battleController.setSelectedIndex(i);
					break;
				}

				// Centres the map on the cursor, multiplying cell coordinates by 20: cursor (6, 4)
				// in a 240 by 320 view gives an offset of (-120 + 120, -80 + 160) = (0, 80).
				game.stageMap.setMapOffset(-game.stageMap.getCursor().posX * 20 + (game.getViewSize().posX>>1), -game.stageMap.getCursor().posY * 20 + (game.getViewSize().posY>>1));
				game.battleController.setMode(0);
				game.changeState(6);
				System.out.println("11111");
			}
			else if (game.getPrevState() == 6)
			{
				// updateFlags and setSelected(0) run before changeState(7), so the enemy phase
				// starts with its selection at 0.
				game.battleController.updateFlags();
				game.enemySide.setSelected(0);
				game.changeState(7);
			}
	}

	/**
	 * Runs the clear banner of mode 9 forward to frame 10, where fire is accepted, then backward
	 * to 0. Frames 0 to 2 draw nothing, frame 3 draws it half way to one side (left on the way in,
	 * right on the way out), and frames 4 and above draw it centred.
	 */
	void drawMissionClear()
	{
		System.out.println("m_nMissionAni=====" + missionAni);
		if (missionAni == 3)
		{
			if (!missionDone)
				GraphicsUtil.drawImage(game.getViewCenter().posX - game.getViewCenter().posX / 2, game.getViewCenter().posY, missionImage, 100, 1, Constants.ANCHOR_CENTER);
			else
				GraphicsUtil.drawImage(game.getViewCenter().posX + game.getViewCenter().posX / 2, game.getViewCenter().posY, missionImage, 100, 1, Constants.ANCHOR_CENTER);
		}
		else if (missionAni >= 4)
		{
			GraphicsUtil.drawImage(game.getViewCenter().posX, game.getViewCenter().posY, missionImage, 100, 1, Constants.ANCHOR_CENTER);
		}
		if (!missionDone)
			missionAni = missionAni < 10 ? missionAni + 1 : 10;
		else
			missionAni = missionAni > 0 ? missionAni - 1 : 0;
		if (missionDone && missionAni == 0)
		{
			// missionCleared must be set before setMode(16), because entering mode 16 runs
			// computeResult, which reads it.
			missionCleared = false;
			if (game.gameStateView.isMissionCleared())
				missionCleared = true;
			game.changeState(10);
			setMode(16);
		}
	}

	void loadOkImage()
	{
		okImage = GraphicsUtil.loadImage("opening/ok");
	}

	void releaseOkImage()
	{
		if (GameCanvas2.verifyKey10())
			return;
		
		okImage = null;
	}

	void drawOkImage(int pX, int pY)
	{
		GraphicsUtil.drawImage(pX, pY, okImage, 100, 1, Constants.ANCHOR_CENTER);
	}

	void loadOkImageGuarded()
	{
		if (GameCanvas2.verifyKey10())
			return;
		
		loadOkImage();
	}

	void resetOk()
	{
		releaseOkImage();
	}

	/**
	 * Mode 12 box; fire in onKey returns the canvas to its previous state.
	 */
	void drawSaveDone()
	{
		if (GameCanvas2.verifyKey10())
			return;
		
		game.drawHud(game.getViewCenter().posX - 70, game.getViewCenter().posY - 10, 140, 20);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY - 2, "保存完毕.", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
		drawOkImage(game.getViewCenter().posX, game.getViewCenter().posY + 20);
	}

	void drawConfirm(String pText)
	{
		game.drawHud(game.getViewCenter().posX - 90, game.getViewCenter().posY - 10, 180, 30);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY + 2, pText, Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY + 27, "确认", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
	}

	/**
	 * Mode 13 prompt; key 1 confirms, while up or the right soft key return to the field menu.
	 */
	void drawMoveMenuConfirm()
	{
		game.drawHud(game.getViewCenter().posX - 70, game.getViewCenter().posY - 15, 140, 30);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY - 5, "移动到主菜单?", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY + 20, "1.确认 2.取消", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
	}

	/**
	 * When countAvailable() is 0 the box shows only the question; otherwise it grows to 50 px and
	 * first shows that count. In both layouts state 0 draws the left choice white and the right
	 * grey, and state 1 the reverse.
	 */
	void drawEndTurn()
	{
		if (game.battleController.countAvailable() == 0)
		{
			game.drawHud(game.getViewCenter().posX - 70 - 19, game.getViewCenter().posY - 15, 178, 30);
			game.textRenderer.drawText((game.getViewCenter().posX + 3), game.getViewCenter().posY - 3, "结束本回合操作吗", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
			if (state == 0)
			{
				game.textRenderer.drawText(game.getViewCenter().posX - 20, game.getViewCenter().posY + 20, "确认", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
				game.textRenderer.drawText(game.getViewCenter().posX + 20, game.getViewCenter().posY + 20, "取消", Constants.ANCHOR_CENTER, 128, 128, 128, true, 0, 0, 0);
			}
			else
			{
				game.textRenderer.drawText(game.getViewCenter().posX - 20, game.getViewCenter().posY + 20, "确认", Constants.ANCHOR_CENTER, 128, 128, 128, true, 0, 0, 0);
				game.textRenderer.drawText(game.getViewCenter().posX + 20, game.getViewCenter().posY + 20, "取消", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
			}
		}
		else
		{
			game.drawHud(game.getViewCenter().posX - 70 - 19, game.getViewCenter().posY - 25, 178, 50);
			String s = "未行动机器数: " + game.battleController.countAvailable();
			game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY - 15, s, Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
			game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY + 5, "结束本回合操作吗", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
			if (state == 0)
			{
				game.textRenderer.drawText(game.getViewCenter().posX - 20, game.getViewCenter().posY + 25, "确认", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
				game.textRenderer.drawText(game.getViewCenter().posX + 20, game.getViewCenter().posY + 25, "取消", Constants.ANCHOR_CENTER, 128, 128, 128, true, 0, 0, 0);
			}
			else
			{
				game.textRenderer.drawText(game.getViewCenter().posX - 20, game.getViewCenter().posY + 25, "确认", Constants.ANCHOR_CENTER, 128, 128, 128, true, 0, 0, 0);
				game.textRenderer.drawText(game.getViewCenter().posX + 20, game.getViewCenter().posY + 25, "取消", Constants.ANCHOR_CENTER, 255, 255, 255, true, 0, 0, 0);
			}
		}
	}

	/**
	 * Rank runs from 0 to 4, growing with the phase count: 10 or fewer gives 0, 11 gives 1, and so
	 * on up to 14 or more giving 4. One more is added if the side mission failed and one more if
	 * any battleController unit has stat 0 at or below zero, then it is capped at 4. The rank picks an 81
	 * px column of resultImage.
	 */
	void computeResult()
	{
		resultImage = GraphicsUtil.loadImage("popup/result");
		if (game.stageMap.getPhase() <= 10)
			resultRank = 0;
		else if (game.stageMap.getPhase() == 11)
			resultRank = 1;
		else if (game.stageMap.getPhase() == 12)
			resultRank = 2;
		else if (game.stageMap.getPhase() == 13)
			resultRank = 3;
		else if (game.stageMap.getPhase() >= 14)
			resultRank = 4;
		if (!missionCleared)
			resultRank++;
		for (int i = 0; i < game.battleController.getUnitCount(); i++)
		{
			if (game.battleController.getStatValue(i, 0) > 0)
				continue;
			resultRank++;
			break;
		}

		if (resultRank > 4)
			resultRank = 4;
		// deadCount counts every unit whose stat 0 is at or below zero, while the rank check above
		// stops after the first such unit.
		deadCount = 0;
		for (int j = 0; j < game.battleController.getUnitCount(); j++)
			if (game.battleController.getStatValue(j, 0) <= 0)
				deadCount++;

		// Values grow with the stage: at stage 7 with two such units, expGained is 2 * (800 +
		// 1400) = 4400.
		expGained = deadCount * (800 + game.stageMap.getStage() * 200);
		// Money starts at 4000, gains 3000 per full five stages and loses 1000 per rank, plus 1000
		// for each phase under 10. Stage 7, phase 8, rank 0 gives 4000 + 3000 + 2000 = 9000.
		moneyGained = 4000 + (game.stageMap.getStage() / 5) * 3000 - resultRank * 1000;
		if (game.stageMap.getPhase() < 10)
			moneyGained += (10 - game.stageMap.getPhase()) * 1000;
		// The side-mission bonus uses the same five-stage step, so stage 7 gives 8000; a failed
		// side mission gives 0.
		if (missionCleared)
			bonusMoney = 5000 + (game.stageMap.getStage() / 5) * 3000;
		else
			bonusMoney = 0;
		// The resources term cancels, so the budget changes by moneyGained + bonusMoney -
		// expGained; with the money example above, a cleared side mission and no lost units it
		// rises by 17000, and totalScore shows resources + 17000.
		totalScore = game.battleController.getResources() - expGained + moneyGained + bonusMoney;
		game.battleController.setBudget(game.battleController.getBudget() + totalScore - game.battleController.getResources());
	}

	/**
	 * Draws the mode 16 result sheet from the values computeResult stored: the rank badge, then
	 * rows for enemies no longer active, lost units with expGained, the phase count with
	 * moneyGained, and the side mission with bonusMoney, ending with totalScore.
	 */
	void drawResultScreen()
	{
		int ww = 12;
		int hh = 20;
		// www is ww + hh / 2 = 22 px, added on each side, so the lower box is 44 px wider than its
		// 136 px base.
		int www = ww + hh / 2;
		int tab_state = 20;

		game.drawBar(1, game.getViewCenter().posX - 88, (game.getViewCenter().posY - 90) - tab_state, 186, hh);
		GraphicsUtil.drawImageClipped(game.getViewCenter().posX, (game.getViewCenter().posY - 80) - tab_state, 78, 17, resultImage, 422, 22, 100, 1, Constants.ANCHOR_TOP_HCENTER);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX - 70) - hh / 2, (game.getViewCenter().posY - 50) - tab_state, 12, 30, resultImage, 410, 2, 100, 1, 0);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 70) + hh / 2, (game.getViewCenter().posY - 50) - tab_state, 12, 30, resultImage, 410, 2, 100, -1, Constants.ANCHOR_TOP_RIGHT);
		GraphicsUtil.setColor(107, 95, 97);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 58) - hh / 2, (game.getViewCenter().posY - 50) - tab_state, (game.getViewCenter().posX + 57) + hh / 2, (game.getViewCenter().posY - 50) - tab_state, 100);
		GraphicsUtil.setColor(87, 82, 98);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 58) - hh / 2, (game.getViewCenter().posY - 22) - tab_state, (game.getViewCenter().posX + 57) + hh / 2, (game.getViewCenter().posY - 22) - tab_state, 100);
		GraphicsUtil.setColor(35, 42, 59);
		GraphicsUtil.drawLine((game.getViewCenter().posX - 58) - hh / 2, (game.getViewCenter().posY - 21) - tab_state, (game.getViewCenter().posX + 57) + hh / 2, (game.getViewCenter().posY - 21) - tab_state, 100);
		GraphicsUtil.fillRectColor((game.getViewCenter().posX - 58) - hh / 2, (game.getViewCenter().posY - 49) - tab_state, 116 + hh, 27, 100, 22, 17, 33);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX - 67) - hh / 2, (game.getViewCenter().posY - 35) - tab_state, 60, 20, resultImage, 438, 2, 100, 1, Constants.ANCHOR_VCENTER_LEFT);
		switch (resultRank)
		{
		case 0:
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 5, (game.getViewCenter().posY - 37) - tab_state, 81, 39, resultImage, 0, 0, 100, 1, Constants.ANCHOR_VCENTER_LEFT);
			break;
		case 1:
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 5, (game.getViewCenter().posY - 37) - tab_state, 81, 39, resultImage, 81, 0, 100, 1, Constants.ANCHOR_VCENTER_LEFT);
			break;
		case 2:
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 5, (game.getViewCenter().posY - 37) - tab_state, 81, 39, resultImage, 162, 0, 100, 1, Constants.ANCHOR_VCENTER_LEFT);
			break;
		case 3:
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 5, (game.getViewCenter().posY - 37) - tab_state, 81, 39, resultImage, 243, 0, 100, 1, Constants.ANCHOR_VCENTER_LEFT);
			break;
		case 4:
			GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 5, (game.getViewCenter().posY - 37) - tab_state, 81, 39, resultImage, 324, 0, 100, 1, Constants.ANCHOR_VCENTER_LEFT);
			break;
		}
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX - (70 + www)), (game.getViewCenter().posY - 10) - tab_state, 12, 15, resultImage, 410, 2, 100, 1, 0);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + (70 + www)), (game.getViewCenter().posY - 10) - tab_state, 12, 15, resultImage, 410, 2, 100, -1, Constants.ANCHOR_TOP_RIGHT);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX - (70 + www)), ((game.getViewCenter().posY + 75) + 6) - tab_state, 12, 15, resultImage, 410, 17, 100, 1, 0);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + (70 + www)), ((game.getViewCenter().posY + 75) + 6) - tab_state, 12, 15, resultImage, 410, 17, 100, -1, Constants.ANCHOR_TOP_RIGHT);
		GraphicsUtil.setColor(107, 95, 97);
		GraphicsUtil.drawLine((game.getViewCenter().posX - (58 + www)), (game.getViewCenter().posY - 10) - tab_state, (game.getViewCenter().posX + (57 + www)), (game.getViewCenter().posY - 10) - tab_state, 100);
		GraphicsUtil.setColor(87, 82, 98);
		GraphicsUtil.drawLine((game.getViewCenter().posX - (58 + www)), ((game.getViewCenter().posY + 88) + 6) - tab_state, (game.getViewCenter().posX + (57 + www)), ((game.getViewCenter().posY + 88) + 6) - tab_state, 100);
		GraphicsUtil.setColor(35, 42, 59);
		GraphicsUtil.drawLine((game.getViewCenter().posX - (58 + www)), ((game.getViewCenter().posY + 89) + 6) - tab_state, (game.getViewCenter().posX + (57 + www)), ((game.getViewCenter().posY + 89) + 6) - tab_state, 100);
		GraphicsUtil.setColor(74, 60, 74);
		GraphicsUtil.drawLine((game.getViewCenter().posX - (70 + www)), ((game.getViewCenter().posY + 5) - tab_state), (game.getViewCenter().posX - (70 + www)), ((game.getViewCenter().posY + 74) - tab_state), 100);
		GraphicsUtil.drawLine((game.getViewCenter().posX - (69 + www)), (game.getViewCenter().posY + 5), (game.getViewCenter().posX - (69 + www)), ((game.getViewCenter().posY + 74) + 6), 100);
		GraphicsUtil.drawLine((game.getViewCenter().posX + (68 + www)), game.getViewCenter().posY + 5, (game.getViewCenter().posX + (68 + www)), ((game.getViewCenter().posY + 74) + 6), 100);
		GraphicsUtil.drawLine((game.getViewCenter().posX + (69 + www)), game.getViewCenter().posY + 5, (game.getViewCenter().posX + (69 + www)), ((game.getViewCenter().posY + 74) + 6), 100);
		GraphicsUtil.fillRectColor((game.getViewCenter().posX - (68 + www)), (game.getViewCenter().posY - 9) - tab_state, 136 + www * 2, 103, 100, 22, 17, 33);
		game.textRenderer.drawText((game.getViewCenter().posX - (66 + www - 2)), ((game.getViewCenter().posY + 6) + 4) - tab_state, "消灭敌人", 0, 255, 255, 255, true, 80, 150, 216);
		// The first row's number is enemySide's unit count minus its active count: 8 units with 3
		// active shows 5.
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 5, ((game.getViewCenter().posY - 3) - tab_state), game.enemySide.getUnitCount() - game.enemySide.getActiveCount(), false, 2);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 7) + (www - 2), (game.getViewCenter().posY + 2) - tab_state, 61, 16, game.panelDrawer.menuImages[0], 15, 0, 100, -1, Constants.ANCHOR_VCENTER_LEFT);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 17) + (www - 2), (game.getViewCenter().posY - 1) - tab_state, 8, 7, game.shopImage, 69, 105, 100, 1, 0);
		game.panelDrawer.drawNumber(0, (game.getViewCenter().posX + 25) + (www - 2), ((game.getViewCenter().posY - 2) - tab_state), game.battleController.getResources(), false, 7);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 61) + (www - 2), (game.getViewCenter().posY) - tab_state, 7, 5, game.shopImage, 30, 116, 100, 1, 0);
		game.textRenderer.drawText((game.getViewCenter().posX - (66 + www - 2)), ((game.getViewCenter().posY + 24) + 4) - tab_state, "我军损失", 0, 255, 255, 255, true, 80, 150, 216);
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 5, ((game.getViewCenter().posY + 14) - tab_state), deadCount, false, 2);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 7) + (www - 2), ((game.getViewCenter().posY + 21) - tab_state), 61, 16, game.panelDrawer.menuImages[0], 15, 0, 100, -1, Constants.ANCHOR_VCENTER_LEFT);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 17) + (www - 2), (game.getViewCenter().posY + 18) - tab_state, 8, 7, game.shopImage, 69, 105, 100, 1, 0);
		game.panelDrawer.drawNumber(5, (game.getViewCenter().posX + 25) + (www - 2), ((game.getViewCenter().posY + 17) - tab_state), expGained, false, 7);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 61) + (www - 2), (game.getViewCenter().posY + 19) - tab_state, 7, 5, game.shopImage, 23, 116, 100, 1, 0);
		game.textRenderer.drawText((game.getViewCenter().posX - (66 + www - 2)), ((game.getViewCenter().posY + 42) + 4) - tab_state, "完成回合", 0, 255, 255, 255, true, 80, 150, 216);
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 5, ((game.getViewCenter().posY + 34) - tab_state), game.stageMap.getPhase(), false, 2);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 7) + (www - 2), ((game.getViewCenter().posY + 39) - tab_state), 61, 16, game.panelDrawer.menuImages[0], 15, 0, 100, -1, Constants.ANCHOR_VCENTER_LEFT);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 17) + (www - 2), (game.getViewCenter().posY + 36) - tab_state, 8, 7, game.shopImage, 69, 105, 100, 1, 0);
		game.panelDrawer.drawNumber(0, (game.getViewCenter().posX + 25) + (www - 2), ((game.getViewCenter().posY + 35) - tab_state), moneyGained, false, 7);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 61) + (www - 2), (game.getViewCenter().posY + 37) - tab_state, 7, 5, game.shopImage, 30, 116, 100, 1, 0);
		if (missionCleared)
		{
			game.textRenderer.drawText((game.getViewCenter().posX - (66 + www - 2)), ((game.getViewCenter().posY + 60) + 4) - tab_state, "支线", 0, 255, 255, 255, true, 80, 150, 216);
			game.textRenderer.drawText(game.getViewCenter().posX - 12, ((game.getViewCenter().posY + 60) + 4) - tab_state, "成功", 0, 30, 60, 100, true, 0, 230, 250);
		}
		else
		{
			game.textRenderer.drawText((game.getViewCenter().posX - (66 + www - 2)), ((game.getViewCenter().posY + 60) + 4) - tab_state, "支线", 0, 255, 255, 255, true, 80, 150, 216);
			game.textRenderer.drawText(game.getViewCenter().posX - 12, ((game.getViewCenter().posY + 60) + 4) - tab_state, "失败", 0, 115, 35, 35, true, 255, 0, 0);
		}
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 7) + (www - 2), ((game.getViewCenter().posY + 57) - tab_state), 61, 16, game.panelDrawer.menuImages[0], 15, 0, 100, -1, Constants.ANCHOR_VCENTER_LEFT);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 17) + (www - 2), (game.getViewCenter().posY + 54) - tab_state, 8, 7, game.shopImage, 69, 105, 100, 1, 0);
		game.panelDrawer.drawNumber(0, (game.getViewCenter().posX + 25) + (www - 2), ((game.getViewCenter().posY + 53) - tab_state), bonusMoney, false, 7);
		GraphicsUtil.drawImageClipped((game.getViewCenter().posX + 61) + (www - 2), ((game.getViewCenter().posY + 55) - tab_state), 7, 5, game.shopImage, 30, 116, 100, 1, 0);
		GraphicsUtil.setColor(104, 99, 115);
		GraphicsUtil.drawLine((game.getViewCenter().posX - (68 + www)), ((game.getViewCenter().posY + 70) - tab_state), (game.getViewCenter().posX + (67 + www)), ((game.getViewCenter().posY + 70) - tab_state), 100);
		GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 60, ((game.getViewCenter().posY + 72) - tab_state), 42, 20, resultImage, 502, 2, 100, 1, 0);
		GraphicsUtil.drawImageClipped(game.getViewCenter().posX - 10, ((game.getViewCenter().posY + 78) - tab_state), 11, 9, game.shopImage, 58, 105, 100, 1, 0);
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX, ((game.getViewCenter().posY + 78) - tab_state), totalScore, false, 8);
	}

	/**
	 * The yes/no prompts of modes 19 and 20 use the menu screen's reply images: state 0 draws
	 * images 2 and 1, state 1 images 3 and 0.
	 */
	void drawStartStage()
	{
		game.menuScreen.drawFrame(game.getViewCenter().posX - 85, game.getViewCenter().posY - 50, 170, 66);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY - 30, "要开始关卡吗?", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		if (state == 0)
		{
			GraphicsUtil.drawImage(game.getViewCenter().posX - 36, game.getViewCenter().posY - 14, game.menuScreen.replyImages[2], 100, 1, 0);
			GraphicsUtil.drawImage(game.getViewCenter().posX - 3, game.getViewCenter().posY - 12, game.menuScreen.replyImages[1], 100, 1, 0);
		}
		else
		{
			GraphicsUtil.drawImage(game.getViewCenter().posX - 36, game.getViewCenter().posY - 14, game.menuScreen.replyImages[3], 100, 1, 0);
			GraphicsUtil.drawImage(game.getViewCenter().posX - 3, game.getViewCenter().posY - 12, game.menuScreen.replyImages[0], 100, 1, 0);
		}
	}

	void drawSaveGame()
	{
		game.menuScreen.drawFrame(game.getViewCenter().posX - 85, game.getViewCenter().posY - 70, 170, 120);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY - 52, "要保存游戏吗?", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		if (state == 0)
		{
			GraphicsUtil.drawImage(game.getViewCenter().posX - 36, game.getViewCenter().posY + 21, game.menuScreen.replyImages[2], 100, 1, 0);
			GraphicsUtil.drawImage(game.getViewCenter().posX - 3, game.getViewCenter().posY + 23, game.menuScreen.replyImages[1], 100, 1, 0);
		}
		else
		{
			GraphicsUtil.drawImage(game.getViewCenter().posX - 36, game.getViewCenter().posY + 21, game.menuScreen.replyImages[3], 100, 1, 0);
			GraphicsUtil.drawImage(game.getViewCenter().posX - 3, game.getViewCenter().posY + 23, game.menuScreen.replyImages[0], 100, 1, 0);
		}
	}

	/**
	 * Dispatches one key press by key group and then by mode. Up and down move state inside menus,
	 * left and right flip two-way choices, fire confirms, key 1 confirms directly in modes 13 and
	 * 15, and the right soft key backs out, usually to the mode and row that led here.
	 */
	void onKey(int pKeyCode)
	{
		switch (pKeyCode)
		{
		default:
			break;

		case Constants.KEY_UP:
		case Constants.KEY_NUM2:
			switch (mode)
			{
			default:
				break;

			// Upward wrap in the unit menu. A moved unit's rows are 1..3 and an unmoved one's are
			// 0..3, so row 0 is reachable only for a unit that has not moved.
			case 3:
				menuStep = 0;
				state--;
				// Wrap example: a moved unit on row 1 going up lands on row 3, and an unmoved one
				// on row 0 also lands on row 3.
				if (!game.battleController.getUnit(game.battleController.getSelectedIndex()).moved && state < 0 || game.battleController.getUnit(game.battleController.getSelectedIndex()).moved && state < 1)
					state = 3;
				break;

			case 4:
				menuStep = 0;
				state--;
				// From the world map (canvas state 12) the field menu has rows 0 to 4, in battle
				// rows 0 to 6, so the wrap target differs.
				if (state < 0)
				{
					if (game.getPrevState() == 12)
						state = 4;
					else
						state = 6;
				}
				break;

			// The versus cursor only moves on the enemy's turn; on the player's turn it stays on
			// row 0.
			case 5:
				if (game.getPrevState() == 7)
				{
					state--;
					if (state < 0)
						state = 3;
				}
				break;

			// Weapon list rows wrap within 1 to 4, so these keys never reach row 0.
			case 6:
				state--;
				if (state < 1)
					state = 4;
				break;

			case 10:
				game.menuScreen.handleOptionsKey(pKeyCode);
				break;

			case 11:
				game.menuScreen.handleHelpPageKey(pKeyCode);
				break;

			// In modes 13 and 15, up leaves the prompt for the field menu with the cursor on the
			// entry that opened it.
			case 13:
				setMode(4);
				if (game.getPrevState() == 12)
					state = 4;
				else
					state = 6;
				break;

			case 15:
				setMode(4);
				state = 0;
				break;
			}
			break;
		case Constants.KEY_NUM4:
		case Constants.KEY_LEFT:
			switch (mode)
			{
			default:
				break;

			// Before confirmation, left and right flip the choice; (state + 1) % 2 also turns the
			// starting -1 into 0.
			case 1:
				if (!missionDone)
					state = (state + 1) % 2;
				break;

			case 10:
				game.menuScreen.handleOptionsKey(pKeyCode);
				break;

			case 11:
				game.menuScreen.handleHelpPageKey(pKeyCode);
				break;

			case 15:
				state = (state + 1) % 2;
				break;

			// Modes 17, 19 and 20 flip their two-way choice the same way for both directions.
			case 17:
			case 19:
			case 20:
				if (state == 0)
					state = 1;
				else
					state = 0;
				break;
			}
			break;
		case Constants.KEY_NUM6:
		case Constants.KEY_RIGHT:
			switch (mode)
			{
			default:
				break;

			case 1:
				if (!missionDone)
					state = (state + 1) % 2;
				break;

			case 10:
				game.menuScreen.handleOptionsKey(pKeyCode);
				break;

			case 11:
				game.menuScreen.handleHelpPageKey(pKeyCode);
				break;

			case 15:
				state = (state + 1) % 2;
				break;

			case 17:
			case 19:
			case 20:
				if (state == 0)
					state = 1;
				else
					state = 0;
				break;
			}
			break;
		case Constants.KEY_NUM8:
		case Constants.KEY_DOWN:
			switch (mode)
			{
			default:
				break;

			// Downward wrap mirrors the upward one: past row 3 a moved unit returns to row 1 and
			// an unmoved one to row 0.
			case 3:
				menuStep = 0;
				state++;
				if (state > 3)
					if (!game.battleController.getUnit(game.battleController.getSelectedIndex()).moved)
						state = 0;
					else
						state = 1;
				break;

			// Down wraps to row 0 at either menu length, 5 rows on the world map and 7 in battle.
			case 4:
				menuStep = 0;
				state++;
				if (game.getPrevState() == 12)
				{
					if (state > 4)
						state = 0;
				}
				else if (state > 6)
					state = 0;
				break;

			case 5:
				if (game.getPrevState() == 7)
				{
					state++;
					if (state > 3)
						state = 0;
				}
				break;

			case 6:
				state++;
				if (state > 4)
					state = 1;
				break;

			case 10:
				game.menuScreen.handleOptionsKey(pKeyCode);
				break;

			case 11:
				game.menuScreen.handleHelpPageKey(pKeyCode);
				break;
			}
			break;
		// Keys 7 and 9 only reach the shop panel in mode 7.
		case Constants.KEY_NUM9:
		case Constants.KEY_NUM7:
			switch (mode)
			{
			default:
				break;

			case 7:
				game.shopPanel.handleKey(pKeyCode);
				break;
			}
			break;
		case Constants.KEY_FIRE:
		case Constants.KEY_NUM5:
			switch (mode)
			{
			default:
				break;

			// Fire is ignored while the band is still growing (state -1) and after the first
			// confirmation.
			case 1:
				if (!missionDone && state != -1)
				{
					step = 0;
					missionDone = true;
				}
				break;

			// After canvas state 5 the briefing leads on: stage 1 enters the tutorial (canvas
			// state 16, step 1) and other stages play the phase banner. Opened from the field menu
			// it returns there on row 3, its own entry. The right soft key does the same.
			case 2:
				if (game.getPrevState() == 5)
				{
					if (game.stageMap.getStage() == 1)
					{
						game.changeState(16);
						game.stepController.setStep(1);
					}
					else
					{
						setMode(8);
					}
				}
				else
				{
					setMode(4);
					state = 3;
				}
				break;

			// Unit command rows: 0 builds the movement range and enters controller mode 1 in
			// canvas state 6, 1 opens the weapon list, 2 ends the unit's action, 3 opens mode 7.
			case 3:
				switch (state)
				{
				case 0:
					game.battleController.buildMoveRange();
					game.battleController.setMode(1);
					game.changeState(6);
					System.out.println("2222");
					break;

				case 1:
					setMode(6);
					break;

				// Ends the selected unit's action. The defeat check comes before stage clear, and stage
				// clear before the end-of-turn prompt, so the first condition that holds decides
				// the next screen.
				case 2:
					int i = game.battleController.getSelectedIndex();
					game.battleController.setStat(i, 0, game.battleController.getStatValue(i, 0));
					game.battleController.setStat(i, 1, game.battleController.getStatValue(i, 1));
					game.battleController.setDone(i, true);
					if (game.gameStateView.isStageLost())
						game.changeState(13);
					else if (game.gameStateView.isStageCleared())
						game.changeState(5);
					else if (game.battleController.countAvailable() == 0)
					{
						game.battleController.setMode(0);
						setMode(15);
					}
					else
					{
						game.battleController.selectNextUnit(0);
						game.battleController.setMode(0);
						game.changeState(6);
						System.out.println("33333");
					}
					break;

				case 3:
					setMode(7);
					break;
				}
				break;

			// Field menu rows differ by origin. From the world map: 0 is mode 7, 1 saves, 2 is
			// mode 10, 3 mode 11, 4 mode 13. In battle: 0 is mode 15, 1 mode 7, 2 saves, 3 the
			// briefing, 4 mode 10, 5 mode 11, 6 mode 13. Saving opens mode 12 only when saveGame
			// returns true.
			case 4:
				switch (state)
				{
				case 0:
					if (game.getPrevState() == 12)
						setMode(7);
					else
						setMode(15);
					break;

				case 1:
					if (game.getPrevState() == 12)
					{
						if (game.gameSaver.saveGame())
							setMode(12);
					}
					else
					{
						setMode(7);
					}
					break;

				case 2:
					if (game.getPrevState() == 12)
						setMode(10);
					else if (game.gameSaver.saveGame())
					{
						setMode(12);
					}
					break;

				case 3:
					if (game.getPrevState() == 12)
						setMode(11);
					else
					{
						setMode(2);
						// step = 1 is set after setMode(2), whose onEnter has just reset it to 0.
						step = 1;
					}
					break;
					
				case 4:
					if (game.getPrevState() == 12)
						setMode(13);
					else
						setMode(10);
					break;

				case 5:
					setMode(11);
					break;

				case 6:
					setMode(13);
					break;
				}
				break;

			// Versus rows: 0 starts the exchange, 1 reopens the weapon list, 2 and 3 switch to
			// defend or evade and recompute with the cursor back on row 0.
			case 5:
				if (state == 0)
				{
					if (game.getPrevState() == 6)
						game.battleController.setDone(game.battleController.getSelectedIndex(), true);
					else if (game.getPrevState() == 7)
						game.enemySide.setUnitFlag(game.enemySide.getSelected(), true);
					// onExit is called directly, so the vs images are released while mode stays 5;
					// the canvas then moves to state 15.
					onExit();
					if (game.progress.animation == 1)
						game.changeState(15);
					else
						game.changeState(15);
				}
				else if (state == 1)
				{
					setMode(6);
				}
				else if (state == 2)
				{
					weaponIndex[0] = -1;
					defending = true;
					evading = false;
					state = 0;
					computeBattle();
				}
				else if (state == 3)
				{
					weaponIndex[0] = -1;
					defending = false;
					evading = true;
					state = 0;
					computeBattle();
				}
				break;

			case 6:
				// On the player's turn row 0 opens the attack range without a weapon and sets
				// weaponSkipped; rows 1 to 4 open it with weapon state - 1, but only when stat 1
				// covers that weapon's column 2, otherwise fire does nothing.
				if (game.getPrevState() == 6)
				{
					if (state == 0)
					{
						defending = false;
						evading = false;
						weaponSkipped = true;
						game.battleController.buildAttackRange();
						game.battleController.setMode(2);
						game.changeState(6);
						System.out.println("44444");
					}
					else
					{
						if (game.battleController.getStatValue(game.battleController.getSelectedIndex(), 1) >= game.boardView.weapons[game.battleController.getUnit(game.battleController.getSelectedIndex()).type][state - 1][2])
						{
							defending = false;
							evading = false;
							weaponSkipped = false;
							weaponIndex[0] = state - 1;
							game.battleController.buildAttackRange();
							game.battleController.setMode(2);
							game.changeState(6);
							System.out.println("555555");
						}
					}
				}
				else if (game.getPrevState() == 7)
				{
					// On the enemy's turn a weapon row is taken only when it passes the same
					// reach, column 2 and column 4 test that colours it white in drawBattleDetail;
					// setMode(5) then recomputes the exchange with this weapon.
					if (state > 0 && game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][state - 1][1] >= Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posX - game.battleController.getUnit(unitIndex[0]).cell.posX) + Math.abs(game.enemySide.getUnit(unitIndex[1]).cell.posY - game.battleController.getUnit(unitIndex[0]).cell.posY) && game.battleController.getStatValue(unitIndex[0], 1) >= game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][state - 1][2] && game.boardView.weapons[game.battleController.getUnit(unitIndex[0]).type][state - 1][4] != 36)
					{
						weaponIndex[0] = state - 1;
						defending = false;
						evading = false;
						setMode(5);
					}
				}
				break;

			// Leaving the shop goes back to the mode that opened it and puts the cursor on its own
			// row: 0 in the world-map menu after reloading "zoneall", 1 in the battle field menu,
			// 3 in the unit command menu.
			case 7:
				setMode(prevState);
				if (mode == 4)
				{
					if (game.getPrevState() == 12)
					{
						state = 0;
						game.loadedText = game.textRenderer.loadText("zoneall");
					}
					else
					{
						state = 1;
					}
				}
				else
				{
					state = 3;
				}
				break;

			// The banner can be dismissed only once it has reached frame 10.
			case 9:
				if (!missionDone && missionAni == 10)
					missionDone = true;
				break;

			case 10:
				game.menuScreen.handleOptionsKey(pKeyCode);
				break;

			case 12:
				game.changeState(game.getPrevState());
				break;

			case 14:
				// Exit is refused until more than 3000 ms have passed since game.timeC.
				long l = GameCanvas2.currentTime() - game.timeC;
				if (l > 3000L)
				{
					game.server.destroyApp(true);
					game.server.notifyDestroyed();
				}
				break;

			// Confirming the end of turn advances the phase count, then checks isStageLost; if the
			// stage is not lost the phase banner plays. The other choice returns to field menu row
			// 0.
			case 15:
				if (state == 0)
				{
					game.stageMap.setPhase(game.stageMap.getPhase() + 1);
					if (game.gameStateView.isStageLost())
						game.changeState(13);
					else
						setMode(8);
				}
				else
				{
					setMode(4);
					state = 0;
				}
				break;

			case 16:
				System.out.println("pCanvas.map.GetStage()==" + game.stageMap.getStage());
				// Stages 4 and 5 go to canvas state 14 instead of reloading the world map and
				// returning to state 12.
				if (game.stageMap.getStage() != 5 && game.stageMap.getStage() != 4)
				{
					game.stageMap.releaseImages();
					game.panelDrawer.releaseWindowImages();
					game.mechMapScreen.updateVisibility();
					game.mechMapScreen.onEnter();
					game.loadedText = game.textRenderer.loadText("zoneall");
					game.changeState(12);
				}
				else
				{
					game.changeState(14);
				}
				break;

			// Row 0 keeps the prompt open. Otherwise the target depends on the canvas state: state
			// 2 puts the menu screen on entry 4, state 11 sets the shop panel to phase 4, and any
			// other state releases the stage images and goes to state 2.
			case 17:
				if (state == 0)
					break;
				if (game.getState() == 2)
				{
					setMode(0);
					game.menuScreen.enterState(0);
					game.menuScreen.selectedIndex = 4;
				}
				else if (game.getState() == 11)
				{
					setMode(0);
					game.shopPanel.phase = 4;
					game.shopPanel.subIndex = 0;
				}
				else
				{
					game.stageMap.releaseImages();
					game.panelDrawer.releaseWindowImages();
					game.changeState(2);
				}
				break;

			// Row 0 calls tryAdvance on the world map; row 1 returns to the previous canvas state.
			case 19:
				if (state == 0)
					game.mechMapScreen.tryAdvance();
				else
					game.changeState(game.getPrevState());
				break;

			// Row 0 saves, locks the world map and loads the ok image; either row then returns to
			// the previous canvas state.
			case 20:
				if (state == 0)
				{
					game.gameSaver.saveGame();
					game.mechMapScreen.locked = true;
					loadOkImageGuarded();
				}
				game.changeState(game.getPrevState());
				break;
			}
			break;
		// Key 1 is a direct confirm: in mode 13 it releases the map and window images and goes to
		// canvas state 2, and in mode 15 it ends the turn as fire on row 0 does.
		case Constants.KEY_NUM1:
			if (mode == 13)
			{
				game.mechMapScreen.releaseImages();
				game.stageMap.releaseImages();
				game.panelDrawer.releaseWindowImages();
				game.changeState(2);
			}
			else if (mode == 15)
			{
				game.stageMap.setPhase(game.stageMap.getPhase() + 1);
				if (game.gameStateView.isStageLost())
					game.changeState(13);
				else
					setMode(8);
			}
			break;
		case Constants.KEY_SOFT_RIGHT:
			switch (mode)
			{
			default:
				break;

			case 2:
				if (game.getPrevState() == 5)
				{
					if (game.stageMap.getStage() == 1)
					{
						game.changeState(16);
						game.stepController.setStep(1);
					}
					else
					{
						setMode(8);
					}
				}
				else
				{
					setMode(4);
					state = 3;
				}
				break;

			// Backing out of a unit or field menu returns to the previous canvas state; for a
			// moved unit in mode 3, moveSelected() runs first.
			case 3:
			case 4:
				if (mode == 3 && game.battleController.getUnit(game.battleController.getSelectedIndex()).moved)
					game.battleController.moveSelected();
				game.changeState(game.getPrevState());
				break;

			// On the player's turn the versus popup closes back to canvas state 6; on the enemy's
			// turn this key does nothing here.
			case 5:
				if (game.getPrevState() == 6)
				{
					game.changeState(6);
					System.out.println("66666");
				}
				break;

			// Backing out of the weapon list goes to unit command row 2 on the player's turn, or
			// back to the versus popup on the enemy's turn.
			case 6:
				if (game.getPrevState() == 6)
				{
					setMode(3);
					state = 2;
				}
				else if (game.getPrevState() == 7)
					setMode(5);
				break;

			case 7:
				setMode(prevState);
				if (mode == 4)
				{
					if (game.getPrevState() == 12)
					{
						state = 0;
						game.loadedText = game.textRenderer.loadText("zoneall");
					}
					else
					{
						state = 1;
					}
				}
				else
				{
					state = 3;
				}
				break;

			// Leaving mode 10 saves the options and puts the field-menu cursor back on the
			// entry that opened it.
			case 10:
				game.gameSaver.saveConfig();
				setMode(4);
				if (game.getPrevState() == 12)
					state = 2;
				else
					state = 4;
				break;

			// Back from help, the cursor returns to the help row: 3 on the world map after
			// reloading "zoneall", 5 in battle.
			case 11:
				setMode(4);
				if (game.getPrevState() == 12)
				{
					state = 3;
					game.loadedText = game.textRenderer.loadText("zoneall");
				}
				else
				{
					state = 5;
				}
				break;

			// Modes 13 and 15 go back the same way as with the up key: row 4 or 6 for mode 13, row
			// 0 for mode 15.
			case 13:
				setMode(4);
				if (game.getPrevState() == 12)
					state = 4;
				else
					state = 6;
				break;

			case 15:
				setMode(4);
				state = 0;
				break;
			}
			break;
		}
	}
	
	
}
