/*
 * Runs the story screens as a three-phase machine over shared frame, line and scroll counters.
 * Phase 0 scrolls the opening text, phase 1 shows the chapter title with a fade in and out, and
 * phase 2 shows the chapter story one page at a time. Callers set phase, call enterPhase to load
 * prompts and text, call update once per frame, pass keys to handleKey and call resetScroll to
 * restore the opening speed. Each finished phase releases its images and enters the next one
 * itself. loadEndImage and drawEnding form a separate ending scroll that changes the game state
 * when the text runs out.
 */
import javax.microedition.lcdui.Image;

public class StoryScene
{
	GameCanvas		game;

	int				phase;
	/**
	 * Only slot 13, holding opening/ok, and slot 14, holding opening/skip, are used here.
	 */
	Image[]			images		= new Image[15];
	/**
	 * Phase 0 counts frames since entry. Phases 1 and 2 use it as the fade step, where each step
	 * moves the overlay alpha by 20.
	 */
	int				frame;
	/**
	 * Pixels the text rises per update: 6 normally, 12 while a key fast-forwards the opening, and
	 * 3 for the ending.
	 */
	int				scrollStep;
	/**
	 * Y of the first drawn line. It falls each update and jumps back 30, one line height, whenever
	 * the top line is dropped.
	 */
	int				scrollY;
	int				lineIndex;
	/**
	 * Number of lines in the loaded text at the width used to draw it, so scrolling and paging
	 * know when the text is used up.
	 */
	int				lastLine;
	boolean			fadingOut;
	/**
	 * The phase 2 fade-in draws overlays at alpha 100, 80 and 60 and then none. Keys are only
	 * accepted once frame equals this value.
	 */
	int				stepLimit	= 3;
	/**
	 * Set by the pound key in phase 2, so the next fade-out jumps straight past the last page.
	 */
	boolean			skipToEnd;
	int				lastKey		= 0;
	int				waitTicks	= 0;
	boolean			paused		= false;

	public StoryScene( GameCanvas game )
	{
		this.game = game;
	}

	int getPhase()
	{
		return phase;
	}

	void setPhase( int phase )
	{
		this.phase = phase;
	}

	/**
	 * Loads the prompts and text the current phase needs and resets its counters. It reads phase,
	 * so setPhase or a phase assignment must come first.
	 */
	void enterPhase()
	{
		switch ( this.phase )
		{
			case 0:
				this.images[13] = GraphicsUtil.loadImage( "opening/ok" );
				this.images[14] = GraphicsUtil.loadImage( "opening/skip" );
				this.game.loadedText = this.game.textRenderer.loadText( "opening" );
				this.lineIndex = 0;
				// The opening wraps at view width minus 24, the same width updateOpening draws
				// with, so lastLine matches what is shown.
				this.lastLine = this.game.textRenderer.countLines( this.game.loadedText, this.game.getViewSize().posX - 24 );
				System.out.println( "m_nTextLastLine==" + this.lastLine );
				this.frame = 0;
				this.scrollStep = 6;
				// Starts 60 pixels above the bottom of the view.
				this.scrollY = this.game.getViewSize().posY - 60;
				break;

			case 1:
				this.images[13] = GraphicsUtil.loadImage( "opening/ok" );
				this.images[14] = GraphicsUtil.loadImage( "opening/skip" );
				// zoneall is indexed by stage: drawChapterTitle shows line stage-1 under the
				// title.
				this.game.loadedText = this.game.textRenderer.loadText( "zoneall" );
				this.frame = 0;
				this.fadingOut = false;
				break;

			case 2:
				this.images[13] = GraphicsUtil.loadImage( "opening/ok" );
				this.images[14] = GraphicsUtil.loadImage( "opening/skip" );
				// Each chapter has its own story text; for example, stage 3 loads story2.
				this.game.resourceName = "story" + (this.game.stageMap.getStage() - 1);
				this.game.loadedText = this.game.textRenderer.loadText( this.game.resourceName );
				this.lineIndex = 0;
				// Wraps at view width minus 54, matching the width scrollText draws with.
				this.lastLine = this.game.textRenderer.countLines( this.game.loadedText, this.game.getViewSize().posX - 54 );
				this.frame = 0;
				this.fadingOut = false;
				this.skipToEnd = false;
				break;
		}
	}

	/**
	 * Drops both prompt images for phases 0 to 2; any other phase value leaves them loaded.
	 */
	void releaseImages()
	{
		switch ( this.phase )
		{
			case 0:
				this.images[13] = null;
				this.images[14] = null;
				break;

			case 1:
				this.images[13] = null;
				this.images[14] = null;
				break;

			case 2:
				this.images[13] = null;
				this.images[14] = null;
				break;
		}
	}

	void update()
	{
		// When GameCanvas2.verifyKey3() returns true the whole frame is skipped: nothing is drawn
		// and no counter advances.
		if ( GameCanvas2.verifyKey3() )
		{
			return;
		}
		switch ( this.phase )
		{
			case 0:
				updateOpening();
				break;

			case 1:
				drawChapterTitle();
				break;

			case 2:
				scrollText();
				break;
		}
	}

	void updateOpening()
	{
		// The delay is set only on the first frame of the opening.
		if ( this.frame == 0 )
		{
			// Delay grows as progress.speed falls: speed 0 gives 180, speed 2 gives 120.
			this.game.setDelay( ( 2 - this.game.progress.speed ) * 30 + 120 );
		}

		GraphicsUtil.fillScreen( 0, 0, 0 );

		// Draws nine lines from lineIndex at 30-pixel spacing. The masks drawn next hide
		// everything except a band around the view centre.
		this.game.textRenderer.drawLoadedText( this.game.getViewCenter().posX, this.scrollY, this.game.loadedText, 30, this.game.getViewSize().posX - 24, this.lineIndex, 9, Constants.ANCHOR_CENTER, 0xff, 0xff, 0xff, false, 0, 0, 0, 0 );

		// Black bars above centre-83 and from centre+77 down leave a visible window 160 pixels
		// tall.
		GraphicsUtil.fillRectColor( 0, 0, this.game.getViewSize().posX, this.game.getViewCenter().posY - 83, 100, 0, 0, 0 );
		GraphicsUtil.fillRectColor( 0, this.game.getViewCenter().posY - 3 + 80, this.game.getViewSize().posX, this.game.getViewSize().posX, 100, 0, 0, 0 );

		// The skip prompt is pinned bottom-right; pound jumps to the title in handleKey.
		GraphicsUtil.drawImage( this.game.getViewSize().posX, this.game.getViewSize().posY, this.images[14], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT );

		this.frame++;
		this.scrollY -= this.scrollStep;
		// The threshold sits 30 pixels above the top mask edge. When it is reached and lines
		// remain, the text moves down one line height while the top line is dropped, so the scroll
		// continues without a jump. Example: a 320-pixel view with centre 160 starts scrollY at
		// 260, and at step 6 it passes 47 after 36 frames, resetting to 74 with lineIndex 1.
		if ( this.scrollY <= this.game.getViewCenter().posY - 113 )
		{
			if ( this.lineIndex < this.lastLine )
			{
				this.scrollY += 30;
				this.lineIndex++;
			}
			else
			{
				// The text is used up, so this phase's prompts are released and the chapter title
				// is entered.
				releaseImages();
				this.phase = 1;
				enterPhase();
				// Shorter delay for the title phase: 90 at progress speed 0, 30 at speed 2.
				this.game.setDelay( ( 2 - this.game.progress.speed ) * 30 + 30 );
			}
		}
	}

	/**
	 * Chapter numbers are not shown one-to-one: some chapters are split parts, so the displayed
	 * number drifts from getStage(). Chapter 10 shows 9, chapter 20 shows 17. Chapters below 1
	 * show 0 or less.
	 */
	void drawChapterTitle()
	{
		GraphicsUtil.fillScreen( 0, 0, 0 );

		// Every stage value reaches exactly one branch below, so title is never null when it is
		// drawn.
		String title = null;
		if ( this.game.stageMap.getStage() < 4 )
		{
			title = "第 " + this.game.stageMap.getStage() + " 章";
		}
		else
			if ( this.game.stageMap.getStage() == 4 )
			{
				title = "第 4-1 章";
			}
			else
				if ( this.game.stageMap.getStage() == 5 )
				{
					title = "第 4-2 章";
				}
				else
					if ( this.game.stageMap.getStage() == 6 )
					{
						title = "第 5-2 章";
					}
					else
						if ( 7 <= this.game.stageMap.getStage() && this.game.stageMap.getStage() <= 13 )
						{
							title = "第 " + (this.game.stageMap.getStage() - 1) + " 章";
						}
						else
							if ( this.game.stageMap.getStage() == 14 )
							{
								title = "第 13-1 章";
							}
							else
								if ( this.game.stageMap.getStage() == 15 )
								{
									title = "第 13-2 章";
								}
								else
									if ( this.game.stageMap.getStage() == 16 )
									{
										title = "第 14-1 章";
									}
									else
										if ( this.game.stageMap.getStage() == 17 )
										{
											title = "第 14-2 章";
										}
										else
											if ( this.game.stageMap.getStage() == 18 )
											{
												title = "第 15-1 章";
											}
											else
												if ( this.game.stageMap.getStage() > 18 )
												{
													title = "第 " + (this.game.stageMap.getStage() - 3) + " 章";
												}

		this.game.textRenderer.drawText( this.game.getViewCenter().posX, this.game.getViewCenter().posY - 15, title, Constants.ANCHOR_CENTER, 0xff, 0xff, 0xff, false, 0, 0, 0 );

		// Shows one line of zoneall, index stage-1, centred 30 pixels below the title.
		this.game.textRenderer.drawLoadedText( this.game.getViewCenter().posX + 6, this.game.getViewCenter().posY + 15, this.game.loadedText, 0, this.game.getViewSize().posX, this.game.stageMap.getStage() - 1, 1, Constants.ANCHOR_CENTER, 0xff, 0xff, 0xff, false, 0, 0, 0, 1 );

		// Fade-in: frames 0 to 4 cover the screen at alpha 100, 80, 60, 40 and 20. frame then
		// rests at 5, the value handleKey waits for.
		if ( !this.fadingOut )
		{
			if ( this.frame < 5 )
			{
				GraphicsUtil.fillRectColor( 0, 0, this.game.getViewSize().posX, this.game.getViewSize().posY, 100 - this.frame * 20, 0, 0, 0 );
				this.frame++;
			}
		}
		else
		{
			// Fade-out runs alpha 0, 20 and so on up to 100 over six frames. When frame passes 5
			// the story phase is entered, and its text is chosen from the current stage.
			GraphicsUtil.fillRectColor( 0, 0, this.game.getViewSize().posX, this.game.getViewSize().posY, this.frame * 20, 0, 0, 0 );
			this.frame++;
			if ( this.frame > 5 )
			{
				releaseImages();
				this.phase = 2;
				enterPhase();
			}
		}

		// The OK prompt is drawn last so the fade overlays never cover it.
		GraphicsUtil.drawImage( this.game.getViewCenter().posX, this.game.getViewSize().posY, this.images[13], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER );
	}

	void scrollText()
	{
		int alpha = 0;
		GraphicsUtil.fillScreen( 0, 0, 0 );

		// Draws four lines from lineIndex, 30 pixels apart, starting 60 above centre and wrapped
		// at view width minus 54.
		this.game.textRenderer.drawLoadedText( this.game.getViewCenter().posX, this.game.getViewCenter().posY - 60, this.game.loadedText, 30, this.game.getViewSize().posX - 54, this.lineIndex, 4, Constants.ANCHOR_CENTER, 0xff, 0xff, 0xff, false, 0, 0, 0, 0 );

		if ( !this.fadingOut )
		{
			if ( this.frame < this.stepLimit )
			{
				GraphicsUtil.fillRectColor( 0, 0, this.game.getViewSize().posX, this.game.getViewSize().posY, 100 - this.frame * 20, 0, 0, 0 );
				this.frame++;
			}
		}
		else
		{
			// Fade-out to black, one 20-point step per frame, before the page turns.
			GraphicsUtil.fillRectColor( 0, 0, this.game.getViewSize().posX, this.game.getViewSize().posY, this.frame * 20, 0, 0, 0 );
			this.frame++;
			if ( this.frame > 5 )
			{
				// Pound jumps to the end; otherwise the next page starts 5 lines further on.
				if ( this.skipToEnd )
				{
					this.lineIndex = this.lastLine;
				}
				else
				{
					this.lineIndex += 5;
				}
				// Past the last line, the loading step starts and the method returns before
				// drawing the prompts. The delay here is 70 at speed 0 and 10 at speed 2.
				if ( this.lineIndex >= this.lastLine )
				{
					this.game.waitTime = 0;
					this.game.waitForLoad( 0 );
					this.game.drawLoading( 0 );
					this.game.setDelay( ( 2 - this.game.progress.speed ) * 30 + 10 );
					return;
				}
				// More text remains, so the counters reset and the next page fades in again.
				this.frame = 0;
				this.fadingOut = false;
				this.waitTicks = 0;
			}
		}

		if ( this.game.getViewSize().posX >= 240 && alpha == 0 )
		{
		}
		// Prompts are drawn after the overlays, so they stay visible during fades.
		GraphicsUtil.drawImage( this.game.getViewCenter().posX, this.game.getViewSize().posY, this.images[13], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER );
		GraphicsUtil.drawImage( this.game.getViewSize().posX, this.game.getViewSize().posY, this.images[14], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT );
	}

	/**
	 * Each phase reacts only to the keys below. In phases 1 and 2, presses during a fade are
	 * ignored, because both checks need a finished fade-in and no running fade-out.
	 */
	void handleKey( int keyCode )
	{
		switch ( this.phase )
		{
			case 0:
				if ( keyCode == Constants.KEY_POUND )
				{
					releaseImages();
					this.phase = 1;
					enterPhase();
					// Same hand-off and delay as when the opening text runs out by itself.
					this.game.setDelay( ( 2 - this.game.progress.speed ) * 30 + 30 );
				}
				else
				{
					// Any key other than pound doubles the opening scroll speed until resetScroll
					// restores 6.
					this.scrollStep = 12;
				}
				break;

			case 1:
				if ( keyCode == Constants.KEY_FIRE || keyCode == Constants.KEY_NUM5 )
				{
					if ( !this.fadingOut )
					{
						// A press starts the fade-out only once the fade-in has rested at 5.
						if ( this.frame == 5 )
						{
							this.frame = 0;
							this.fadingOut = true;
						}
					}
				}
				break;

			case 2:
				if ( keyCode == Constants.KEY_FIRE || keyCode == Constants.KEY_NUM5 )
				{
					if ( !this.fadingOut )
					{
						if ( this.frame == this.stepLimit )
						{
							this.frame = 0;
							this.fadingOut = true;
						}
					}
				}
				else
					if ( keyCode == Constants.KEY_POUND && !this.fadingOut )
					{
						if ( this.frame == this.stepLimit )
						{
							this.frame = 0;
							this.fadingOut = true;
							// Also marks the fade-out to jump past all remaining pages.
							this.skipToEnd = true;
						}
					}
				break;
		}
	}

	/**
	 * Restores the normal opening speed after a fast-forward, but leaves a step of 3, the ending's
	 * pace, alone. Does nothing when GameCanvas2.verifyKey10() returns true.
	 */
	void resetScroll( int keyCode )
	{
		if ( GameCanvas2.verifyKey10() )
		{
			return;
		}
		switch ( this.phase )
		{
			case 0:
				if ( this.scrollStep != 3 )
				{
					this.scrollStep = 6;
				}
				break;
		}
	}

	void loadEndImage()
	{
		if ( this.game.battleController.getBudget() > 700000 )
		{
			this.game.loadedText = this.game.textRenderer.loadText( "end1" );
		}
		else
			if ( 450000 < this.game.battleController.getBudget() && this.game.battleController.getBudget() <= 700000 )
			{
				this.game.loadedText = this.game.textRenderer.loadText( "end1" );
			}
			else
				if ( 200000 < this.game.battleController.getBudget() && this.game.battleController.getBudget() <= 450000 )
				{
					this.game.loadedText = this.game.textRenderer.loadText( "end1" );
				}
				else
				{
					this.game.loadedText = this.game.textRenderer.loadText( "end1" );
				}
		// Resets for the ending scroll: wrap at view width minus 24, and rise 3 pixels per frame
		// from 30 above the bottom.
		this.lineIndex = 0;
		this.lastLine = this.game.textRenderer.countLines( this.game.loadedText, this.game.getViewSize().posX - 24 );
		this.frame = 0;
		this.scrollStep = 3;
		this.scrollY = this.game.getViewSize().posY - 30;
	}

	void onScrollEnd()
	{
	}

	void drawEnding()
	{
		if ( GameCanvas2.verifyKey3() )
		{
			return;
		}

		GraphicsUtil.fillScreen( 0, 0, 0 );

		// Draws four lines from lineIndex at 30-pixel spacing.
		this.game.textRenderer.drawLoadedText( this.game.getViewCenter().posX, this.scrollY, this.game.loadedText, 30, this.game.getViewSize().posX - 24, this.lineIndex, 4, Constants.ANCHOR_CENTER, 0xff, 0xff, 0xff, false, 0, 0, 0, 0 );

		// Solid black above centre-3.
		GraphicsUtil.fillRectColor( 0, 0, this.game.getViewSize().posX, this.game.getViewCenter().posY - 3, 100, 0, 0, 0 );

		// gradient bands above and below the visible text window
		for ( int i = 0; i < 20; i++ )
		{
			// Draws twenty one-pixel rows per band. The upper band fades from alpha 100 at
			// centre-3 to 24, and the lower band runs from 20 at centre+97 to 96, so text is fully
			// visible between them.
			GraphicsUtil.fillRectColor( 0, this.game.getViewCenter().posY - 3 + i, this.game.getViewSize().posX, 1, 100 - i * 4, 0, 0, 0 );
			GraphicsUtil.fillRectColor( 0, this.game.getViewCenter().posY - 3 + 100 + i, this.game.getViewSize().posX, 1, 20 + i * 4, 0, 0, 0 );
		}
		// Solid black from centre+117 down closes the window.
		GraphicsUtil.fillRectColor( 0, this.game.getViewCenter().posY - 3 + 120, this.game.getViewSize().posX, this.game.getViewSize().posX, 100, 0, 0, 0 );

		this.scrollY -= this.scrollStep;
		// Drops a line at centre-30 with the same one-line shift as the opening. Once no lines
		// remain, the state changes to 2.
		if ( this.scrollY <= this.game.getViewCenter().posY - 30 )
		{
			if ( this.lineIndex < this.lastLine )
			{
				this.scrollY += 30;
				this.lineIndex++;
			}
			else
			{
				onScrollEnd();
				this.game.changeState( 2 );
			}
		}
	}
}
