/*
 * Runs a game menu as a set of numbered screens. dispatchKey sends each key to the handler for the
 * current `state`, and drawCurrent draws the matching screen. enterState switches screens: it
 * records previousState, then clears or loads the image arrays and the shared text that the target
 * screen reads. selectedIndex is the one cursor shared by every screen. Each handler wraps it
 * within its own screen's range, and when it returns to state 0 it sets it to the main-menu entry
 * that led there. The draw methods also advance the animation counters, so drawMainMenu must run
 * once per frame for the slide and bounce effects to play.
 */
import javax.microedition.lcdui.Image;

/**
 * 游戏主菜单界面。<br>
 * 管理主菜单及其各级子菜单。<br>
 * 包含菜单框绘制、选项列表渲染和按键交互处理。<br>
 */
public class MenuScreen {


	/**
	 * Engine reference that supplies the view size, the text and number renderers, the saver, the
	 * progress settings (volume, speed, animation) and the controller state changes.
	 */
	GameCanvas game;

	/** 当前状态 */
	int state;
	/** 前一个状态 */
	int previousState;
	/** 当前选中项索引 */
	int selectedIndex;

	/** 滚动偏移 */
	int scrollOffset;
	/** 滚动目标 */
	int scrollTarget;


	/**
	 * Set once enterState(0) has chosen the starting cursor. It is cleared whenever
	 * game.getState() is not 2, so the cursor is chosen again on that entry.
	 */
	boolean initialized;

	boolean pauseFlag;
	boolean saveFlag;
	boolean optionsFlag;
	int lastSlot = 0;
	int returnCode = 0;


	boolean dirty;
	boolean ready;
	
	/** 动画帧计数器 */
	int animationTick;
	/** 滑动帧 */
	int slideFrames = 0;
	/** 帧计数器 */
	int frameCounter;
	int pendingCount;
	int lastBlink;
	/** 当前按键 */
	int currentKey;
	/** 前一按键 */
	int previousKey;
	int spareCounter;

	/** 菜单按钮图片数组 */
	Image[] menuImages = new Image[23];
	/** 背景图片 */
	Image backgroundImage;
	/** 菜单框图片 */
	Image[] boxImages = new Image[4];
	/** 确认/取消选项图片 */
	Image[] replyImages = new Image[6];
	/** 选项按钮图片 */
	Image[] buttonImages = new Image[7];
	/** 选项图片 */
	Image[] optionImages = new Image[21];

	int focusIndex;

	/** 滑动偏移数组 */
	int[] slideOffsets = new int[3];
	/**
	 * Names for the three slots of slideOffsets as drawMainMenu uses them: 0 holds the bounce
	 * offset, 1 counts calls since the last step, and 2 holds the bounce direction.
	 */
	final int offsetIndex = 0;
	final int frameCountIndex = 1;
	final int directionIndex = 2;

	/**
	 * Three rows, each a different ordering of 0, 1 and 2.
	 */
	int[][] layoutTable = {{1, 2, 0}, {0, 1, 2}, {2, 0, 1}};
	String hintText;
	String statusText;
	String titleText;
	String footerText;
	String captionText;
	String choiceLabel;


	/**
	 * 构造器。
	 * @param engine 游戏引擎引用
	 */
	public MenuScreen(GameCanvas engine) {
		// Only the engine is stored here; every image slot stays null until a load method or
		// enterState fills it.
		game = engine;
	}

	/**
	 * 绘制带边框的菜单框。<br>
	 */
	void drawFrame(int x, int y, int w, int h) {
		// The rectangle is filled before the border pieces so that the pieces are drawn over it.
		GraphicsUtil.fillRectColor(x, y, w, h, 80, 50, 50, 50);
		// Left and right edges: boxImages[1] is tiled every 2 px from 25 px below the top to about
		// 25 px above the bottom, leaving room for the corners. With h = 202, i runs 0 to 150,
		// giving 76 pieces per side; the right side passes -1 where the left passes 1.
		for (int i = 0; i < h - 50; i += 2) {
			GraphicsUtil.drawImage(x + 4, y + 25 + i, boxImages[1], 100, 1, Constants.ANCHOR_TOP_HCENTER);
			GraphicsUtil.drawImage(x + w - 4, y + 25 + i, boxImages[1], 100, -1, Constants.ANCHOR_TOP_HCENTER);
		}
		// Top and bottom edges: boxImages[2] is tiled every 2 px from x+13, stopping 13 px short
		// of the right end. With w = 176, i runs 0 to 148, giving 75 pieces per edge.
		for (int i = 0; i < w - 26; i += 2) {
			GraphicsUtil.drawImage(x + 13 + i, y, boxImages[2], 100, 1, 0);
			GraphicsUtil.drawImageSimple(x + 13 + i, y + h, boxImages[2], 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
		}
		// The corners are drawn last so they cover the ends of the edge strips; each uses
		// boxImages[0] with the 1/-1 argument and an anchor chosen for its corner.
		GraphicsUtil.drawImage(x, y, boxImages[0], 100, 1, 0);
		GraphicsUtil.drawImage(x + w, y, boxImages[0], 100, -1, Constants.ANCHOR_TOP_RIGHT);
		GraphicsUtil.drawImageSimple(x, y + h, boxImages[0], 100, 1, Constants.ANCHOR_BOTTOM_LEFT);
		GraphicsUtil.drawImageSimple(x + w, y + h, boxImages[0], 100, -1, Constants.ANCHOR_BOTTOM_RIGHT);
	}

	/**
	 * 重置滚动状态<br>
	 */
	void resetScroll() {
		// Called when the options screen is entered and by resetMenuAndCursor.
		scrollOffset = 0;
		scrollTarget = 0;
		dirty = false;
	}

	/**
	 * 绘制确认/取消选项。<br>
	 * 根据当前选中项选择不同的图片绘制。<br>
	 * @param x X坐标
	 * @param y Y坐标
	 * @param direction 当前选中项
	 */
	void drawArrows(int x, int y, int direction) {
		// Draws nothing when GameCanvas2.verifyKey10() is true.
		if (GameCanvas2.verifyKey10())
			return;

		// Callers pass the cursor, 0 or 1. Cursor 0 draws replyImages[2] and [1]; any other value
		// draws [3] and [0]. The second image sits 36 px to the right and 2 px lower than the
		// first.
		if (direction == 0) {
			GraphicsUtil.drawImage(x, y - 4, replyImages[2], 100, 1, Constants.ANCHOR_CENTER);
			GraphicsUtil.drawImage(x + 36, y - 2, replyImages[1], 100, 1, Constants.ANCHOR_CENTER);
		} else {
			GraphicsUtil.drawImage(x, y - 4, replyImages[3], 100, 1, Constants.ANCHOR_CENTER);
			GraphicsUtil.drawImage(x + 36, y - 2, replyImages[0], 100, 1, Constants.ANCHOR_CENTER);
		}
	}

	/**
	 * 重置帧计数器<br>
	 */
	void resetFrame() {
		frameCounter = 0;
	}

	/**
	 * 设置当前状态
	 * @param state 新的状态值
	 */
	void setState(int state) {
		this.state = state;
	}

	/**
	 * 加载菜单按钮图片（menu_0~menu_5）<br>
	 */
	void loadMenuImages() {
		// All 23 slots are nulled first, so only slots 0 to 5 hold images afterwards.
		clearMenuImages();
		// One image per main-menu entry, matching the 0..5 range that handleMainKey keeps
		// selectedIndex in.
		for (int i = 0; i < 6; i++) {
			String path = "menu/main/menu_" + i;
			menuImages[i] = GraphicsUtil.loadImage(path);
		}

		// Slots 0 and 1 of optionImages become the two side images drawn beside the entry in
		// drawMainMenu. enterState(0) clears optionImages just before this runs.
		optionImages[0] = GraphicsUtil.loadImage("menu/main/opt_8");
		optionImages[1] = GraphicsUtil.loadImage("menu/main/opt_9");
	}

	/**
	 * 加载弹窗框和确认/取消图片<br>
	 */
	void loadBoxImages() {
		// Frame pieces for drawFrame: slot 0 is the corner, slot 1 the vertical edge, slot 2 the
		// horizontal edge. Slot 3 is the image drawn at the lower right of the framed screens.
		for (int i = 0; i < 3; i++) {
			String path = "menu/main/m_box_" + i;
			boxImages[i] = GraphicsUtil.loadImage(path);
		}
		boxImages[3] = GraphicsUtil.loadImage("menu/main/opt_14");
		// Fills replyImages 0 to 3 for drawArrows; slots 4 and 5 are not touched.
		for (int i = 0; i < 4; i++) {
			String path = "menu/main/reply_" + i;
			replyImages[i] = GraphicsUtil.loadImage(path);
		}
	}

	/**
	 * 加载按钮列表图片：menu_4, menu_2, opt_8, opt_9<br>
	 */
	void loadListImages() {
		// Clearing first leaves slots 0, 2 and 3 null; only slots 1, 4, 5 and 6 are filled below.
		clearButtonImages();
		buttonImages[1] = GraphicsUtil.loadImage("menu/main/menu_4");
		buttonImages[4] = GraphicsUtil.loadImage("menu/main/menu_2");
		buttonImages[5] = GraphicsUtil.loadImage("menu/main/opt_8");
		buttonImages[6] = GraphicsUtil.loadImage("menu/main/opt_9");
	}

	/**
	 * 加载选项图片（opt_0~opt_13，跳过3和7, menu_3）<br>
	 */
	void loadOptionImages() {
		clearOptionImages();
		// Skipping 3 and 7 leaves those slots null. drawOptionsMenu reads slots 0 to 2 as row
		// labels, 4 to 6 as highlighted labels, 8 and 9 as bar pieces, 10 and 11 for row 0, 13 as
		// the volume knob and 14 as the title.
		for (int i = 0; i < 14; i++) {
			if (i == 3 || i == 7)
				continue;
			String path = "menu/main/opt_" + i;
			optionImages[i] = GraphicsUtil.loadImage(path);
		}
		optionImages[14] = GraphicsUtil.loadImage("menu/main/menu_3");
	}

	/**
	 * 调用占位方法<br>
	 */
	void clearLayoutTable() {
		noop();
	}

	/**
	 * 空实现，占位方法<br>
	 */
	void noop() {
	}

	/**
	 * 清空按钮图片数组<br>
	 */
	void clearButtonImages() {
		for (int i = 0; i < 7; i++)
			buttonImages[i] = null;
	}

	/**
	 * 清空选项图片数组<br>
	 */
	void clearOptionImages() {
		for (int i = 0; i < 21; i++)
			optionImages[i] = null;
	}

	/**
	 * 清空菜单图片数组<br>
	 */
	void clearMenuImages() {
		for (int i = 0; i < 23; i++)
			menuImages[i] = null;
	}

	/**
	 * 清空菜单框和确认/取消图片数组<br>
	 */
	void clearBoxAndReplyImages() {
		for (int i = 0; i < 4; i++)
			boxImages[i] = null;
		for (int i = 0; i < 6; i++)
			replyImages[i] = null;
	}

	/**
	 * 绘制主菜单<br>
	 */
	void drawMainMenu() {
		// Draws nothing, and advances no counters, when GameCanvas2.verifyKey10() is true.
		if (GameCanvas2.verifyKey10())
			return;
		int cur = selectedIndex;
		// A 20 px strip whose top is 30 px above the bottom of the view; every image below is
		// centred 20 px above the bottom, inside this strip.
		GraphicsUtil.fillRectColor(0, game.getViewSize().posY - 30, game.getViewSize().posX, 20, 80, 55, 55, 55);

		// handleMainKey sets slideFrames to 3, and each call draws the matching case and then
		// counts down. After a key press the calls therefore run cases 3, 2, 1, 0. The fourth
		// argument goes 20, 50, 80, 100, while the side images' extra spread shrinks 12, 9, 3, 0
		// px.
		switch (slideFrames) {
			case 0:
				GraphicsUtil.drawImage(game.getViewSize().posX / 2, game.getViewSize().posY - 20, menuImages[cur], 100, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 30 - slideOffsets[0], game.getViewSize().posY - 20, optionImages[0], 100, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 30 + slideOffsets[0], game.getViewSize().posY - 20, optionImages[1], 100, 1, Constants.ANCHOR_CENTER);
				break;
			case 1:
				GraphicsUtil.drawImage(game.getViewSize().posX / 2, game.getViewSize().posY - 20, menuImages[cur], 80, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 30 - slideOffsets[0] - 3, game.getViewSize().posY - 20, optionImages[0], 100, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 30 + slideOffsets[0] + 3, game.getViewSize().posY - 20, optionImages[1], 100, 1, Constants.ANCHOR_CENTER);
				break;
			case 2:
				GraphicsUtil.drawImage(game.getViewSize().posX / 2, game.getViewSize().posY - 20, menuImages[cur], 50, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 30 - slideOffsets[0] - 9, game.getViewSize().posY - 20, optionImages[0], 100, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 30 + slideOffsets[0] + 9, game.getViewSize().posY - 20, optionImages[1], 100, 1, Constants.ANCHOR_CENTER);
				break;
			case 3:
				GraphicsUtil.drawImage(game.getViewSize().posX / 2, game.getViewSize().posY - 20, menuImages[cur], 20, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 30 - slideOffsets[0] - 12, game.getViewSize().posY - 20, optionImages[0], 100, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 30 + slideOffsets[0] + 12, game.getViewSize().posY - 20, optionImages[1], 100, 1, Constants.ANCHOR_CENTER);
				break;
			case 4:
				GraphicsUtil.drawImage(game.getViewSize().posX / 2, game.getViewSize().posY - 20, menuImages[cur], 60, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 30 - slideOffsets[0] - 15, game.getViewSize().posY - 20, optionImages[0], 100, 1, Constants.ANCHOR_CENTER);
				GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 30 + slideOffsets[0] + 15, game.getViewSize().posY - 20, optionImages[1], 100, 1, Constants.ANCHOR_CENTER);
				break;
		}

		// The bounce steps once every third call. In direction 0 the post-increment compares the
		// old offset with 1, so the offset goes 0, 1, 2, 3 and then flips direction. In direction
		// 1 it falls by 2: 3, 1, -1, and flips back at -1. The side images therefore swing between
		// -1 and 3 px outward.
		slideOffsets[1]++;
		if (slideOffsets[1] > 2) {
			if (slideOffsets[2] == 0) {
				if (slideOffsets[0]++ > 1)
					slideOffsets[2] = 1;
			} else {
				slideOffsets[0] -= 2;
				if (slideOffsets[0] < 0)
					slideOffsets[2] = 0;
			}
			slideOffsets[1] = 0;
		}
		// Keeps slideFrames from going below 0, so case 0 is drawn from then on.
		if (slideFrames > 0)
			slideFrames--;
		if (slideFrames < 0)
			slideFrames = 0;
		// After its first climb the tick alternates between 14 and 15: reaching 16 resets it to
		// 14.
		animationTick++;
		if (animationTick > 15)
			animationTick = 14;
		// Cycles frameCounter through 0 to 5.
		frameCounter++;
		if (frameCounter > 5)
			frameCounter = 0;
	}

	/**
	 * 绘制覆盖存档确认对话框<br>
	 */
	void drawOverwritePrompt() {
		// The panel is 230 px wide starting 115 px left of the middle, so it is centred. The
		// cursor starts at 0 because enterState(1) resets it.
		game.drawHud(game.getViewSize().posX / 2 - 85 - 30, game.getViewSize().posY / 2 - 20, 230, 40);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewSize().posY / 2 - 5, "覆盖原来游戏。继续吗？", Constants.ANCHOR_CENTER,
				255, 255, 255, false, 0, 0, 0);
		drawArrows(game.getViewCenter().posX - 20, game.getViewSize().posY / 2 + 25, selectedIndex);
	}

	/**
	 * 绘制选项菜单<br>
	 */
	void drawOptionsMenu() {
		// Shifts the value column, that is the bars, knob and value text, 20 px to the right of
		// the labels.
		int xOff = 20;
		drawFrame(game.getViewCenter().posX - 88, game.getViewCenter().posY - 101, 176, 202);
		GraphicsUtil.drawImage(game.getViewCenter().posX - 20, game.getViewCenter().posY - 70, optionImages[14], 100, 1, Constants.ANCHOR_VCENTER_LEFT);
		GraphicsUtil.drawImage(game.getViewCenter().posX + 79, game.getViewCenter().posY + 96, boxImages[3], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		// Row i sits at centre-y minus 20 plus (i-1)*20, so rows 0, 1 and 2 fall at -40, -20 and
		// 0. The selected row swaps its label for the highlighted image 4 slots later.
		for (int i = 0; i < 3; i++) {
			if (i < 3) {
				if (selectedIndex == i)
					GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 30, game.getViewCenter().posY - 20 + (i - 1) * 20, optionImages[i + 4], 100, 1, Constants.ANCHOR_CENTER);
				else
					GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 30, game.getViewCenter().posY - 20 + (i - 1) * 20, optionImages[i], 100, 1, Constants.ANCHOR_CENTER);
			}
			GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 46 + xOff, game.getViewCenter().posY - 19 + (i - 1) * 20, optionImages[9], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
			GraphicsUtil.drawImage(game.getViewSize().posX / 2 + xOff - 1, game.getViewCenter().posY - 19 + (i - 1) * 20, optionImages[8], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		}
		// The end piece of row 0 (volume) uses slot 11 when that row is selected and slot 10
		// otherwise.
		if (selectedIndex == 0)
			GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 40 + xOff, game.getViewCenter().posY - 10 - 30, optionImages[11], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		else
			GraphicsUtil.drawImage(game.getViewSize().posX / 2 + 40 + xOff, game.getViewCenter().posY - 10 - 30, optionImages[10], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		// The knob's x is the view centre plus volume*7 + 26. Volume 0 to 5 puts it 26 to 61 px
		// right of centre; for example, volume 3 gives +47.
		GraphicsUtil.drawImage(game.getViewSize().posX / 2 + game.progress.volume * 7 + 6 + xOff, game.getViewCenter().posY - 8 - 30, optionImages[13], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		// Speed 0, 1 and 2 show the slow, medium and fast labels on row 1. Any other value shows
		// no text.
		switch (game.progress.speed) {
			case 0:
				game.textRenderer.drawText(game.getViewCenter().posX + 20 + xOff, game.getViewCenter().posY - 21 + 0, "慢", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
				break;
			case 1:
				game.textRenderer.drawText(game.getViewCenter().posX + 20 + xOff, game.getViewCenter().posY - 21 + 0, "中", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
				break;
			case 2:
				game.textRenderer.drawText(game.getViewCenter().posX + 20 + xOff, game.getViewCenter().posY - 21 + 0, "快", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
				break;
		}
		// The animation value 1 shows the "on" label on row 2; every other value shows "off".
		if (game.progress.animation == 1)
			game.textRenderer.drawText(game.getViewCenter().posX + 20 + xOff, game.getViewCenter().posY + 20 - 21, "开", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		else
			game.textRenderer.drawText(game.getViewCenter().posX + 20 + xOff, game.getViewCenter().posY + 20 - 21, "关", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
	}

	/**
	 * 绘制标题菜单<br>
	 */
	void drawTitleScreen() {
		drawFrame(game.getViewCenter().posX - 88, game.getViewCenter().posY - 101, 176, 202);
		GraphicsUtil.drawImage(game.getViewSize().posX / 2 - 15, game.getViewSize().posY / 2 - 70, buttonImages[4], 100, 1, Constants.ANCHOR_VCENTER_LEFT);
		// The loop runs once, so only buttonImages[0] is drawn as a row.
		for (int i = 0; i < 1; i++) {
			GraphicsUtil.drawImage(game.getViewSize().posX / 2, game.getViewSize().posY / 2 - 10 + i * 20, buttonImages[i], 100, 1, Constants.ANCHOR_CENTER);
		}
		GraphicsUtil.drawImage(game.getViewCenter().posX + 79, game.getViewCenter().posY + 96, boxImages[3], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
	}

	/**
	 * 绘制退出游戏确认
	 */
	void drawExitConfirm() {
		// A 170 px panel centred on the view. enterState(6) starts the cursor at 1, so the arrows
		// first show the non-quitting choice.
		game.drawHud(game.getViewSize().posX / 2 - 85, game.getViewSize().posY / 2 - 20, 170, 40);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewSize().posY / 2 - 7, "结束游戏吗？", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		drawArrows(game.getViewCenter().posX - 20, game.getViewSize().posY / 2 + 26, selectedIndex);
	}

	/**
	 * 绘制三页信息文本界面
	 */
	void drawInfoPages() {
		drawFrame(game.getViewCenter().posX - 88, game.getViewCenter().posY - 101, 176, 202);
		GraphicsUtil.drawImage(game.getViewCenter().posX, game.getViewCenter().posY - 70, buttonImages[1], 100, 1, Constants.ANCHOR_CENTER);
		for (int i = selectedIndex * 6; i < 6 + selectedIndex * 6; i++) {
			game.textRenderer.drawLoadedText(game.getViewCenter().posX - 75, game.getViewCenter().posY - 40 + (i - selectedIndex * 6) * 20, game.loadedText, 20, 200, i, 1, 0, 4,
					234, 236, false, 0, 0, 0, 1);
		}
		GraphicsUtil.drawImageMasked(game.getViewSize().posX / 2 + 25, game.getViewSize().posY / 2 + 96, buttonImages[6], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT, false, 0, 0, 0, 0);
		GraphicsUtil.drawImageMasked(game.getViewSize().posX / 2 - 20, game.getViewSize().posY / 2 + 96, buttonImages[5], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT, false, 0, 0, 0, 0);
		// Page counter "n/3": selectedIndex+1 over a fixed 3, matching handleInfoPageKey's 0..2
		// range.
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 13, game.getViewSize().posY / 2 + 88, selectedIndex + 1, false, 1);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewSize().posY / 2 + 90, "/", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX + 6, game.getViewSize().posY / 2 + 88, 3, false, 1);
		GraphicsUtil.drawImage(game.getViewCenter().posX + 79, game.getViewCenter().posY + 96, boxImages[3], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
	}

	/**
	 * 绘制两页信息界面
	 */
	void drawContinueMenu() {
		drawFrame(game.getViewCenter().posX - 88, game.getViewCenter().posY - 101, 176, 202);
		GraphicsUtil.drawImage(game.getViewCenter().posX, game.getViewCenter().posY - 70, buttonImages[1], 100, 1, Constants.ANCHOR_CENTER);
		GraphicsUtil.drawImage(game.getViewCenter().posX + 25, game.getViewCenter().posY + 83, buttonImages[6], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		GraphicsUtil.drawImage(game.getViewCenter().posX - 20, game.getViewCenter().posY + 83, buttonImages[5], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		// Page counter "n/2", matching handleLanguageKey's 0..1 range.
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 13, game.getViewCenter().posY + 75, selectedIndex + 1, false, 1);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY + 80, "/", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX + 3, game.getViewCenter().posY + 75, 2, false, 1);
		GraphicsUtil.drawImage(game.getViewCenter().posX, game.getViewCenter().posY + 90, boxImages[3], 100, 1, Constants.ANCHOR_TOP_HCENTER);
	}

	/**
	 * 绘制八页文本界面<br>
	 */
	void drawHelpPages() {
		// Draws nothing when GameCanvas2.verifyKey10() is true.
		if (GameCanvas2.verifyKey10())
			return;
		drawFrame(game.getViewCenter().posX - 98, game.getViewCenter().posY - 101, 196, 202);
		GraphicsUtil.drawImage(game.getViewCenter().posX, game.getViewCenter().posY - 76, buttonImages[4], 100, 1, Constants.ANCHOR_CENTER);
		// Each page starts at line selectedIndex*7 and shows 6 lines. The page count is fixed at 8
		// to match handleHelpPageKey's 0..7 range.
		game.textRenderer.drawLoadedText(game.getViewCenter().posX - 90, game.getViewCenter().posY - 40, game.loadedText, 20, 200, selectedIndex * 7, 6, 0, 255, 255, 255, false, 0, 0, 0, 0);
		GraphicsUtil.drawImage(game.getViewCenter().posX + 25, game.getViewCenter().posY + 97, buttonImages[6], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		GraphicsUtil.drawImage(game.getViewCenter().posX - 20, game.getViewCenter().posY + 97, buttonImages[5], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
		int xOff;
		// Moves the current page number 5 px left once the index is above 8.
		if (selectedIndex > 8)
			xOff = 5;
		else
			xOff = 0;
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX - 13 - xOff, game.getViewCenter().posY + 87, selectedIndex + 1, false, 1);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewCenter().posY + 92, "/", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		// The total is fixed at 8, matching handleHelpPageKey's 0..7 range.
		game.panelDrawer.drawNumber(3, game.getViewCenter().posX + 6, game.getViewCenter().posY + 87, 8, false, 1);
		GraphicsUtil.drawImage(game.getViewCenter().posX + 79, game.getViewCenter().posY + 96, boxImages[3], 100, 1, Constants.ANCHOR_BOTTOM_RIGHT);
	}

	/**
	 * 处理主菜单按键
	 */
	void handleMainKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_FIRE:
			case '5':
				// Entries 0 to 5 open states 1 to 6: the new-game check, loading, help pages,
				// options, info pages and the exit prompt. Because state is set before enterState,
				// enterState records this same value as previousState.
				state = selectedIndex + 1;
				enterState(state);
				break;
			case Constants.KEY_RIGHT:
			case '6':
				// Raises the tick to at least 14 so the capped cycle in drawMainMenu takes over at
				// once.
				if (animationTick < 14)
					animationTick = 14;
				selectedIndex++;
				if (selectedIndex > 5)
					selectedIndex = 0;
				// Starts the four-step scale-in of the new entry in drawMainMenu.
				slideFrames = 3;
				break;
			case Constants.KEY_LEFT:
			case '4':
				if (animationTick < 14)
					animationTick = 14;
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 5;
				slideFrames = 3;
				break;
		}
	}

	/**
	 * 绘制无存档对话框<br>
	 */
	void drawNoSaveDialog() {
		game.drawHud(game.getViewSize().posX / 2 - 85, game.getViewSize().posY / 2 - 20, 170, 40);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewSize().posY / 2 - 2, "没有保存的游戏.", Constants.ANCHOR_CENTER, 255, 255, 255, false, 0, 0, 0);
		game.textRenderer.drawText(game.getViewCenter().posX, game.getViewSize().posY / 2 + 28, "[确认]", Constants.ANCHOR_CENTER, 254, 230, 80, true, 0, 0, 0);
	}

	/**
	 * 处理无存档对话框按键<br>
	 */
	void handleNoSaveKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_FIRE:
			case '5':
				// The cursor is set after enterState, so it overrides the cursor enterState may
				// choose. Entry 1 is the one that opened loading.
				enterState(0);
				selectedIndex = 1;
				break;
		}
	}

	/**
	 * 处理覆盖存档确认按键
	 */
	void handleOverwriteKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_FIRE:
			case '5':
				if (selectedIndex == 0) {
					// Option 0 is confirm: it deletes the old save, then starts the game through
					// controller state 3, matching the no-records path in enterState.
					game.gameSaver.resetGame();
					selectedIndex = 0;
					game.stageMap.setStage(1);
					game.storyScene.setPhase(0);
					game.changeState(3);
					break;
				}
				// Any choice other than 0 returns to the main menu with the cursor on entry 0, the
				// entry that led here.
				enterState(0);
				selectedIndex = 0;
				break;
			case Constants.KEY_RIGHT:
			case '6':
				// Two choices wrap: 1 goes to 0 and 0 goes to 1.
				selectedIndex++;
				if (selectedIndex > 1)
					selectedIndex = 0;
				break;
			case Constants.KEY_LEFT:
			case '4':
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 1;
				break;
		}
	}

	/**
	 * 空实现<br>
	 */
	void handleContinueKey(int keyCode) {
	}

	/**
	 * 处理设置按键
	 */
	void handleOptionsKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_SOFT_RIGHT:
				// Cursor 3 is the entry that opened options. enterState(0) may replace it when it
				// chooses the cursor again, and the settings are saved after returning.
				selectedIndex = 3;
				enterState(0);
				game.gameSaver.saveConfig();
				break;
			case Constants.KEY_FIRE:
			case '5':
				switch (selectedIndex) {
					case 0:
						// Volume cycles 0 to 5. Passing 5 wraps to 0 and stops the music.
						// setVolume receives volume*20, that is 0 to 100, and playback restarts
						// only for a non-zero volume.
						game.progress.volume++;
						if (game.progress.volume > 5) {
							game.progress.volume = 0;
							game.midiPlayer.stop();
							System.out.println("StopSound==3");
						}
						game.midiPlayer.setVolume(game.progress.volume * 20);
						if (game.progress.volume > 0)
							game.midiPlayer.play(0, true);
						break;
					case 1:
						game.progress.speed++;
						if (game.progress.speed > 2)
							game.progress.speed = 0;
						// The delay is (2 - speed)*30 + 30: speed 0 gives 90, speed 1 gives 60,
						// speed 2 gives 30.
						game.setDelay((2 - game.progress.speed) * 30 + 30);
						break;
					case 2:
						// Switches between 0 and 1, so left, right and fire all have the same
						// effect on this row.
						game.progress.animation = (game.progress.animation + 1) % 2;
						break;
				}
				break;
			case Constants.KEY_RIGHT:
			case '6':
				switch (selectedIndex) {
					case 0:
						game.progress.volume++;
						if (game.progress.volume > 5) {
							game.progress.volume = 0;
							game.midiPlayer.stop();
							System.out.println("StopSound==5");
						}
						game.midiPlayer.setVolume(game.progress.volume * 20);
						if (game.progress.volume > 0)
							game.midiPlayer.play(0, true);
						break;
					case 1:
						game.progress.speed++;
						if (game.progress.speed > 2)
							game.progress.speed = 0;
						game.setDelay((2 - game.progress.speed) * 30 + 30);
						break;
					case 2:
						game.progress.animation = (game.progress.animation + 1) % 2;
						break;
				}
				break;
			case Constants.KEY_LEFT:
			case '4':
				switch (selectedIndex) {
					case 0:
						// Reaching 0 stops the music. Going below 0 wraps to 5, which sets volume
						// 100 and plays again.
						game.progress.volume--;
						if (game.progress.volume == 0) {
							game.midiPlayer.stop();
							System.out.println("StopSound==4");
						}
						if (game.progress.volume < 0)
							game.progress.volume = 5;
						game.midiPlayer.setVolume(game.progress.volume * 20);
						if (game.progress.volume > 0)
							game.midiPlayer.play(0, true);
						break;
					case 1:
						game.progress.speed--;
						if (game.progress.speed < 0)
							game.progress.speed = 2;
						game.setDelay((2 - game.progress.speed) * 30 + 30);
						break;
					case 2:
						game.progress.animation = (game.progress.animation + 1) % 2;
						break;
				}
				break;
			case Constants.KEY_DOWN:
			case '8':
				// Up and down move between the three rows, wrapping at both ends.
				selectedIndex++;
				if (selectedIndex > 2)
					selectedIndex = 0;
				break;
			case Constants.KEY_UP:
			case '2':
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 2;
				break;
		}
	}

	/**
	 * 处理八页文本界面的翻页按键
	 */
	void handleHelpPageKey(int keyCode) {
		// Ignores the key when GameCanvas2.verifyKey3() is true.
		if (GameCanvas2.verifyKey3())
			return;
		switch (keyCode) {
			case Constants.KEY_SOFT_RIGHT:
				// Cursor 2 is the main-menu entry that opens these pages.
				selectedIndex = 2;
				enterState(0);
				break;
			case Constants.KEY_FIRE:
			case '5':
				// Fire and right both turn to the next page, wrapping from 7 to 0.
				selectedIndex++;
				if (selectedIndex > 7)
					selectedIndex = 0;
				break;
			case Constants.KEY_RIGHT:
			case '6':
				selectedIndex++;
				if (selectedIndex > 7)
					selectedIndex = 0;
				break;
			case Constants.KEY_LEFT:
			case '4':
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 7;
				break;
		}
	}

	/**
	 * 处理两页信息界面的翻页按键
	 */
	void handleLanguageKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_SOFT_RIGHT:
				// Goes back to the eight-page screen. enterState(3) resets the cursor to 0, and
				// the assignment after it overrides that to page 1.
				enterState(3);
				selectedIndex = 1;
				break;
			case Constants.KEY_FIRE:
			case '5':
				selectedIndex++;
				if (selectedIndex > 1)
					selectedIndex = 0;
				break;
			case Constants.KEY_RIGHT:
			case '6':
				selectedIndex++;
				if (selectedIndex > 1)
					selectedIndex = 0;
				break;
			case Constants.KEY_LEFT:
			case '4':
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 1;
				break;
		}
	}

	/**
	 * 处理三页信息界面的翻页按键
	 */
	void handleInfoPageKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_SOFT_RIGHT:
				enterState(0);
				// Set after enterState so it wins; entry 4 is the one that opens these pages.
				selectedIndex = 4;
				break;
			case Constants.KEY_FIRE:
			case '5':
				selectedIndex++;
				if (selectedIndex > 2)
					selectedIndex = 0;
				break;
			case Constants.KEY_RIGHT:
			case '6':
				selectedIndex++;
				if (selectedIndex > 2)
					selectedIndex = 0;
				break;
			case Constants.KEY_LEFT:
			case '4':
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 2;
				break;
		}
	}

	/**
	 * 处理帮助选择按键
	 */
	void handleHelpKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_SOFT_RIGHT:
				selectedIndex = 2;
				enterState(0);
				break;
			case Constants.KEY_FIRE:
			case '5':
				// Choice 0 opens state 8 and choice 1 opens state 9; any other cursor value leaves
				// fire without effect.
				switch (selectedIndex) {
					case 0:
						enterState(8);
						return;
					case 1:
						enterState(9);
						return;
				}
				break;
		}
	}

	/**
	 * 空实现，占位方法<br>
	 */
	void noopKey(int keyCode) {
	}

	/**
	 * 处理退出确认按键
	 */
	void handleExitKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_FIRE:
			case '5':
				// Choice 0 ends the application with the usual MIDlet sequence: destroyApp(true)
				// and then notifyDestroyed.
				if (selectedIndex == 0) {
					game.server.destroyApp(true);
					game.server.notifyDestroyed();
					break;
				}
				enterState(0);
				// Back to the main menu with the cursor on entry 5, the exit entry.
				selectedIndex = 5;
				break;
			case Constants.KEY_RIGHT:
			case '6':
				selectedIndex++;
				if (selectedIndex > 1)
					selectedIndex = 0;
				break;
			case Constants.KEY_LEFT:
			case '4':
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 1;
				break;
		}
	}

	/**
	 * 记录新按键并保存前一按键
	 */
	int swapKey(int newKey) {
		// Returns 0 and keeps both stored keys unchanged when GameCanvas2.verifyKey10() is true.
		// Otherwise the current key moves into previousKey.
		if (GameCanvas2.verifyKey10())
			return 0;
		previousKey = currentKey;
		currentKey = newKey;
		return newKey;
	}

	/**
	 * 处理返回按键
	 */
	void handleReturnKey(int keyCode) {
		switch (keyCode) {
			case Constants.KEY_SOFT_RIGHT:
				selectedIndex = 5;
				enterState(0);
				break;
			case Constants.KEY_FIRE:
			case '5':
				// Choice 0 opens state 13 and choice 1 opens state 12, each with a fresh cursor.
				switch (selectedIndex) {
					case 0:
						enterState(13);
						selectedIndex = 0;
						return;
					case 1:
						enterState(12);
						selectedIndex = 0;
						return;
				}
				break;
			case Constants.KEY_DOWN:
			case '8':
				selectedIndex++;
				if (selectedIndex > 1)
					selectedIndex = 0;
				break;
			case Constants.KEY_UP:
			case '2':
				selectedIndex--;
				if (selectedIndex < 0)
					selectedIndex = 1;
				break;
		}
	}

	/**
	 * 按键分发处理器
	 */
	void dispatchKey(int keyCode) {
		// Only states 0 to 6, 9 and 11 have handlers; keys in any other state are ignored.
		switch (state) {
			case 0:
				handleMainKey(keyCode);
				break;
			case 1:
				handleOverwriteKey(keyCode);
				break;
			case 2:
				handleContinueKey(keyCode);
				break;
			case 3:
				handleHelpPageKey(keyCode);
				break;
			case 4:
				handleOptionsKey(keyCode);
				break;
			case 5:
				handleInfoPageKey(keyCode);
				break;
			case 6:
				handleExitKey(keyCode);
				break;
			case 9:
				handleLanguageKey(keyCode);
				break;
			case 11:
				handleNoSaveKey(keyCode);
				break;
		}
	}

	/**
	 * 按状态绘制对应界面
	 */
	void drawCurrent() {
		// States 2, 7, 8, 10 and anything unlisted draw nothing here.
		switch (state) {
			case 0:
				drawMainMenu();
				break;
			case 1:
				drawOverwritePrompt();
				break;
			case 3:
				drawHelpPages();
				break;
			case 4:
				drawOptionsMenu();
				break;
			case 5:
				drawInfoPages();
				break;
			case 6:
				drawExitConfirm();
				break;
			case 9:
				drawContinueMenu();
				break;
			case 11:
				drawNoSaveDialog();
				break;
		}
	}

	/**
	 * 根据目标状态进入相应界面，初始化资源和光标
	 */
	void enterState(int targetState) {
		// previousState and state are set before the switch. A nested call, such as enterState(11)
		// from case 2, therefore sees state 2 as its previous state.
		previousState = state;
		state = targetState;
		System.out.println("state==" + targetState);
		switch (targetState) {
			case 0:
				// Button and option images are dropped before the menu images load, so only slots
				// 0 and 1 of optionImages are filled while on the main menu.
				clearButtonImages();
				clearOptionImages();
				loadMenuImages();
				noop();
				// Restarts the side-image bounce from offset 0, direction 0.
				slideOffsets[0] = 0;
				slideOffsets[1] = 0;
				slideOffsets[2] = 0;
				if (game.getState() != 2)
					initialized = false;
				// When the cursor is chosen again, it lands on entry 1 if a "game.ns" record
				// exists and on entry 0 otherwise. If it is not chosen, the caller's value stays.
				if (!initialized) {
					if (game.gameSaver.hasRecords("game.ns"))
						selectedIndex = 1;
					else
						selectedIndex = 0;
					initialized = true;
				}
				break;
			case 1:
				// With an existing record, the menu stays in state 1 and shows the overwrite
				// prompt. Without one, a new game starts at once through controller state 3.
				if (game.gameSaver.hasRecords("game.ns")) {
					resetMenuAndCursor();
					System.out.println("111111111111111111111111");
					break;
				}
				System.out.println("2222222222222222");
				selectedIndex = 0;
				game.stageMap.setStage(1);
				game.storyScene.setPhase(0);
				game.changeState(3);
				break;
			case 2:
				// On a successful load, the current game state is kept in resumeState before
				// gameState becomes 102. On failure, the menu moves on to the no-save dialog,
				// state 11.
				if (game.gameSaver.loadGame()) {
					game.resumeState = game.gameState;
					game.gameState = 102;
				} else
					enterState(11);
				break;
			case 3:
				loadListImages();
				selectedIndex = 0;
				// The eight help pages read the "test" text.
				loadSoundForState(8);
				break;
			case 4:
				// resetMenuAndCursor frees the menu images before the option images load.
				resetMenuAndCursor();
				loadOptionImages();
				resetScroll();
				break;
			case 5:
				// The button images are loaded first. resetMenuAndCursor clears only menuImages,
				// so they survive.
				loadListImages();
				resetMenuAndCursor();
				loadSoundForState(5);
				break;
			case 6:
				resetMenuAndCursor();
				// The exit prompt opens on choice 1, so a single fire press does not quit.
				selectedIndex = 1;
				break;
			case 9:
				resetMenuAndCursor();
				clearLayoutTable();
				loadSoundForState(9);
				break;
		}
	}

	/**
	 * 重置选中项为0
	 */
	void resetSelection() {
		selectedIndex = 0;
	}

	/**
	 * 重置菜单和光标
	 */
	void resetMenuAndCursor() {
		// Does nothing, leaving images, cursor and scroll as they are, when
		// GameCanvas2.verifyKey3() is true.
		if (GameCanvas2.verifyKey3())
			return;
		clearMenuImages();
		selectedIndex = 0;
		resetScroll();
	}

	/**
	 * 根据状态加载对应文本
	 */
	void loadSoundForState(int soundId) {
		// Text for ids 5 and 9 and for id 8 is stored in game.loadedText, replacing what was
		// there; other ids leave it untouched.
		switch (soundId) {
			case 5:
			case 9:
				// The info pages and the two-page screen both read this same "inform" text.
				game.loadedText = game.textRenderer.loadText("inform");
				break;
			case 8:
				game.loadedText = game.textRenderer.loadText("test");
				break;
		}
	}
}
