/*
 * Runs the game's main canvas: it owns every screen and subsystem object, a background thread that
 * requests a full-screen repaint each frame, and an integer state machine that chooses what paint
 * draws and where key presses go. Data flows from keyPressed and the run loop into the state
 * number, paint hands off to updateState, and updateState calls the helper objects for that state
 * in a fixed order. Every state change goes through changeState, which loads or frees the images
 * for the state being entered based on the state being left, and records prevState. The helper
 * objects all get this canvas in their constructors and read its shared fields.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   /**
    * The server object handed to the constructor.
    */
   KNightServer2 server;
   Thread gameThread;
   public GameStateView gameStateView;
   public TitleScreen titleScreen;
   public MenuScreen menuScreen;
   public StageMap stageMap;
   public MidiPlayer midiPlayer;
   public Graphics graphics;
   public TextLayout textRenderer;
   public PanelDrawer panelDrawer;
   public GameSaver gameSaver;
   public BattleController battleController;
   public BattlePopup battlePopup;
   public GameCanvas2 enemySide;
   public DamageDisplay damageDisplay;
   public StoryScene storyScene;
   public StageScreen stageScreen;
   public ShopPanel shopPanel;
   public DialogView dialogView;
   public StepController stepController;
   public BoardView boardView;
   public MechMapScreen mechMapScreen;
   Point screenSize;
   Point viewSize;
   Point viewCenter;
   Font font;
   /**
    * Target frame period in milliseconds for the run loop; set through setDelay, e.g. 100 on
    * startup and (2 - speed) * 30 + 30 in play.
    */
   int delay;
   /**
    * False while the canvas is hidden; paint then shows only the continue prompt and keyPressed
    * accepts only the fire key.
    */
   boolean active;
   /**
    * Height taken off the screen for the view; it is 0 here, so the view matches the screen.
    */
   int subState;
   boolean loaded;
   int pendingKey;
   int waitCount;
   long lastTick;
   /**
    * Selects the mode of state 12: 0 sends keys to handleKeyAction, and any other value sends them
    * to handleKey and draws the refit dialog.
    */
   int menuState;
   /**
    * Current state number, read by paint, keyPressed and keyReleased to choose handlers; changed
    * through changeState, or set directly in state 102.
    */
   int gameState;
   /**
    * State before the current one, not overwritten when leaving state 10, so states 5, 10 and 16
    * can tell whether they were entered from the mech map (state 12).
    */
   int prevState;
   /**
    * Key tracking: keyPressed sets these after dispatch and resets keyCount to 0, and keyReleased
    * clears keyHeld.
    */
   boolean keyHeld;
   int lastKey;
   int keyCount;
   String loadedText;
   String resourceName;
   int mode;
   int flagC;
   long timeA;
   long timeB;
   long timeC;
   /**
    * Frame counter for the multi-frame load and release sequences of states 101 and 102; it goes
    * up by one per paint and is reset to 0 when a sequence completes.
    */
   int loadStep = 0;
   /**
    * State entered by step 3 of the state 102 loading sequence.
    */
   int resumeState;
   /**
    * While true, paint draws the loading screen in place of the current state; waitForLoad sets it
    * and drawLoading clears it at 100 percent.
    */
   boolean loading = false;
   public int loadCode = 0;
   /**
    * Counts paints made while loading; paint acts on it only when it equals 2.
    */
   int waitTime;
   Runtime runtime;
   long totalMemory;
   long freeMemory;
   long usedMemory;
   Image shopImage;
   /**
    * Settings record (volume, speed and others) that gameSaver loads and saves; speed feeds the
    * frame delay formula.
    */
   Progress progress;
   Image okImage;
   Image backImage;


   public void drawContinuePrompt() {
      if(GameCanvas2.verifyKey3()) {
         return;
      }

      this.graphics.setColor(0, 0, 0);
      this.graphics.setClip(0, 0, this.getViewSize().posX, this.getViewSize().posY);
      this.graphics.fillRect(0, 0, this.getViewSize().posX, this.getViewSize().posY);
      this.graphics.setColor(255, 255, 255);
      this.graphics.drawString("按确认键", this.viewCenter.posX, this.viewCenter.posY + 5, Constants.ANCHOR_TOP_HCENTER);
      this.graphics.drawString("继续游戏", this.viewCenter.posX, this.viewCenter.posY + 5 + 25, Constants.ANCHOR_TOP_HCENTER);
   }

   /**
    * Runs when the player presses fire on the paused canvas; it sets active again so paint and
    * keys return to normal. It restarts music channel 0 only when volume is above 0 and looping is
    * set.
    */
   public void resumeGame() {
      if(GameCanvas2.verifyKey3()) {
         return;
      }

      this.active = true;
      if(this.midiPlayer.volume > 0 && this.midiPlayer.looping) {
         this.midiPlayer.setChannel(0);
      }

   }

   public void showNotify() {
   }

   /**
    * The platform calls this when the canvas is hidden; stopping the music and clearing active
    * makes the next paint show the continue prompt.
    */
   public void hideNotify() {
      this.midiPlayer.stop();
      this.active = false;
   }

   /**
    * Builds every helper first, because initGame and the helper constructors read fields of this
    * canvas. The thread starts last, so the run loop never sees a state or delay that has not been
    * set.
    */
   public GameCanvas(KNightServer2 server) {
      this.server = server;
      this.subState = 0;
      this.setFullScreenMode(true);
      this.screenSize = new Point();
      this.screenSize.posX = Constants.SCREEN_WIDTH;
      this.screenSize.posY = Constants.SCREEN_HEIGHT;
      this.viewSize = new Point();
      this.viewSize.posX = this.screenSize.posX;
      // subState is 0 here, so the view is the full screen height.
      this.viewSize.posY = this.screenSize.posY - this.subState;
      this.viewCenter = new Point();
      // Half sizes by shifting, e.g. a 240-pixel-wide view gives a centre x of 120.
      this.viewCenter.posX = this.viewSize.posX >> 1;
      this.viewCenter.posY = this.viewSize.posY >> 1;
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      this.gameThread = new Thread(this);
      this.midiPlayer = new MidiPlayer();
      this.titleScreen = new TitleScreen(this);
      this.progress = this.new Progress();
      this.menuScreen = new MenuScreen(this);
      this.stageMap = new StageMap(this);
      this.gameStateView = new GameStateView(this);
      this.textRenderer = new TextLayout(this);
      this.panelDrawer = new PanelDrawer(this);
      this.gameSaver = new GameSaver(this);
      this.battleController = new BattleController(this);
      this.battlePopup = new BattlePopup(this);
      this.enemySide = new GameCanvas2(this);
      this.damageDisplay = new DamageDisplay(this);
      this.storyScene = new StoryScene(this);
      this.stageScreen = new StageScreen(this);
      this.shopPanel = new ShopPanel(this);
      this.dialogView = new DialogView(this);
      this.stepController = new StepController(this);
      this.boardView = new BoardView(this);
      this.mechMapScreen = new MechMapScreen(this);
      this.okImage = GraphicsUtil.loadImage("opening/ok");
      this.backImage = GraphicsUtil.loadImage("opening/back");
      // Needs gameSaver, progress and the screen helpers that were created above.
      this.initGame();
      // Must be set before drawMemoryInfo runs, since that method reads it without a check.
      this.runtime = Runtime.getRuntime();
      this.gameThread.start();
   }

   /**
    * Frame loop: each pass requests a full-screen repaint, may restart music, then sleeps for the
    * rest of the delay. Any exception ends the loop for good after printing the trace.
    */
   public void run() {
      try {
         while(true) {
            this.lastTick = GameCanvas2.currentTime();
            this.repaint(0, 0, this.screenSize.posX, this.screenSize.posY);
            // Restarts looping music channel 0 when the channel mask is not 255, the state is not
            // 0 or 101, and volume is above 0.
            if(this.midiPlayer.channelMask != 255 && this.getState() != 0 && this.getState() != 101 && this.midiPlayer.volume > 0 && this.midiPlayer.looping) {
               this.midiPlayer.play(0, true);
            }

            this.lastTick = GameCanvas2.currentTime() - this.lastTick;
            // A negative elapsed time larger than the delay (clock went backwards) is clamped so
            // the sleep below lasts exactly one millisecond, since delay - |1 - delay| = 1.
            if(this.lastTick <= 0L && Math.abs(this.lastTick) > this.delay) {
               this.lastTick = 1 - this.delay;
            }

            // The frame's own duration is taken off the delay, so a frame taking 30 ms with delay
            // 50 sleeps 20 ms; a frame longer than the delay still sleeps 1 ms.
            Thread.sleep(Math.max(1L, this.delay - Math.abs(this.lastTick)));
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public int textWidth(String text) {
      return this.font.stringWidth(text);
   }

   /**
    * Draws the text in white (0xFFFFFF) at four one-pixel offsets (up, down, left, right), then in
    * the given colour on top, which gives a one-pixel white outline.
    */
   public void drawOutlinedString(int color, String text, int x, int y, int anchor) {
      this.graphics.setColor(16777215);
      this.graphics.drawString(text, x, y - 1, anchor);
      this.graphics.drawString(text, x, y + 1, anchor);
      this.graphics.drawString(text, x - 1, y, anchor);
      this.graphics.drawString(text, x + 1, y, anchor);
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   /**
    * Maps align 0 to 3 onto anchors: 0 is MIDP's default top-left, then bottom-left, bottom-right
    * and bottom-centre. Any other value sets the colour but draws nothing.
    */
   public void drawAlignedString(int color, String text, int x, int y, int align) {
      this.graphics.setColor(color);
      if(align == 0) {
         this.graphics.drawString(text, x, y, 0);
      } else if(align == 1) {
         this.graphics.drawString(text, x, y, Constants.ANCHOR_BOTTOM_LEFT);
      } else if(align == 2) {
         this.graphics.drawString(text, x, y, Constants.ANCHOR_BOTTOM_RIGHT);
      } else if(align == 3) {
         this.graphics.drawString(text, x, y, Constants.ANCHOR_BOTTOM_HCENTER);
      }

   }

   /**
    * Draws the black loading screen with centred text; the percent is only checked for 100, and at
    * 100 it ends loading mode so the next paint returns to the state.
    */
   public void drawLoading(int percent) {
      this.graphics.setClip(0, 0, this.screenSize.posX, this.screenSize.posY);
      GraphicsUtil.fillScreen(0, 0, 0);
      this.textRenderer.drawText(this.getViewCenter().posX - this.textWidth("加载中...") / 2, this.getViewCenter().posY - 10, "加载中...", Constants.ANCHOR_VCENTER_LEFT, 255, 255, 255, false, 0, 0, 0);
      System.out.println("读取资料=====");
      if(percent == 100) {
         this.loading = false;
         System.out.println("100");
      }

   }

   /**
    * Forces a loading frame to show during long synchronous loads. serviceRepaints blocks until
    * the pending paint has run, so paint draws the loading screen with this code before the
    * garbage collection and the 200 ms pause.
    */
   public void waitForLoad(int code) {
      this.loading = true;
      this.loadCode = code;
      this.repaint();
      this.serviceRepaints();
      System.gc();

      try {
         Thread.sleep(200L);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Stores the current Graphics in this canvas, the text renderer and GraphicsUtil before
    * anything draws, since all drawing helpers use the stored object. The order of checks is: the
    * paused prompt first, then the loading screen, then the normal state drawing.
    */
   public void paint(Graphics g) {
      this.graphics = g;
      this.textRenderer.setGraphics(g);
      GraphicsUtil.setGraphics(g);
      g.setFont(this.font);
      if(!this.isActive()) {
         this.drawContinuePrompt();
      } else if(this.loading) {
         this.drawLoading(this.loadCode);
         ++this.waitTime;
         System.out.println("waitTime==" + this.waitTime);
         // Fires only on the second loading paint: it enters state 4 and resets the stage screen
         // phase to 0.
         if(this.waitTime == 2) {
            this.changeState(4);
            this.stageScreen.setPhase(0);
         }

      } else {
         this.updateState();
         System.out.println("m_eState==" + this.gameState);
      }
   }

   /**
    * Draws one frame for the current state and, for map states, also steps input and unit updates.
    * The order of calls sets the layering, so later calls draw over earlier ones.
    */
   public void updateState() {
      switch(this.gameState) {
      case 0:
         this.titleScreen.drawLogo();
         break;
      case 1:
         this.titleScreen.drawTitle();
         break;
      case 2:
         this.titleScreen.drawTitle();
         this.menuScreen.drawCurrent();
         break;
      case 3:
         this.storyScene.update();
         break;
      case 4:
      case 6:
      case 7:
      // Map and battle states share one pipeline: map input, map update, cursor ring, board, enemy
      // units, player units, cursor, panel frame. The error popup comes last so it sits on top.
      case 15:
         this.stageMap.handleInput();
         if(this.gameState == 4 && this.stageScreen.getPhase() == 0) {
            this.stageScreen.moveCursor();
         } else if(this.gameState == 7) {
            this.enemySide.updateUnits();
         }

         this.stageMap.update();
         this.stageMap.drawCursorRing();
         this.boardView.update();
         this.enemySide.advanceUnits();
         this.battleController.updateUnits();
         if(this.gameState == 4 && this.stageScreen.getPhase() == 0 && this.stageScreen.getFrame() > 0) {
            this.stageScreen.drawCursor();
         }

         if(this.gameState == 15) {
            this.damageDisplay.updateAnimation();
         }

         this.stageMap.drawCursor();
         this.panelDrawer.drawFrame();
         if(this.battleController.hasError) {
            this.battlePopup.drawConfirm(this.battleController.errorMessage);
         }
         break;
      case 5:
      case 16:
         // When state 5 or 16 came from the mech map (12), the mech map is drawn behind the
         // dialog; otherwise the battle map pipeline is drawn.
         if(this.getPrevState() == 12) {
            this.mechMapScreen.handleKeyScroll();
            this.mechMapScreen.renderFrame();
            if(this.gameState == 16) {
               this.stepController.finishStep();
            }

            this.dialogView.drawDialog();
         } else {
            this.stageMap.handleInput();
            if(this.gameState == 4 && this.stageScreen.getPhase() == 0) {
               this.stageScreen.moveCursor();
            } else if(this.gameState == 7) {
               this.enemySide.updateUnits();
            }

            this.stageMap.update();
            this.stageMap.drawCursorRing();
            this.boardView.update();
            this.enemySide.advanceUnits();
            this.battleController.updateUnits();
            if(this.gameState == 4 && this.stageScreen.getPhase() == 0 && this.stageScreen.getFrame() > 0) {
               this.stageScreen.drawCursor();
            }

            this.stageMap.drawCursor();
            this.panelDrawer.drawFrame();
            if(this.gameState == 16) {
               this.stepController.finishStep();
            }

            this.dialogView.drawDialog();
         }
         break;
      case 8:
         System.out.println("11111111111111111111");
         break;
      case 10:
         // The battle popup draws over either the mech map or the battle map, chosen by the state
         // it was opened from.
         if(this.prevState == 12) {
            this.mechMapScreen.renderFrame();
         } else {
            this.stageMap.handleInput();
            this.stageMap.update();
            this.stageMap.drawCursorRing();
            this.boardView.update();
            this.enemySide.advanceUnits();
            this.battleController.updateUnits();
            this.stageMap.drawCursor();
            this.panelDrawer.drawFrame();
         }

         this.battlePopup.draw();
         break;
      case 11:
         this.mechMapScreen.renderFrame();
         this.shopPanel.drawScreen();
         break;
      case 12:
         this.mechMapScreen.handleKeyScroll();
         this.mechMapScreen.renderFrame();
         if(this.menuState == 1) {
            this.mechMapScreen.drawRefitDialog();
         }
         break;
      case 13:
         this.gameStateView.updateState();
         break;
      case 14:
         this.storyScene.drawEnding();
         break;
      case 101:
         // releases resources over several frames, one step per paint
         if(this.loadStep == 1) {
            this.gameStateView.showHelp(4);
            this.mechMapScreen.releaseImages();
            this.battlePopup.onExit();
            this.stageMap.releaseImages();
         } else if(this.loadStep == 3) {
            this.panelDrawer.releaseWindowImages();
         } else if(this.loadStep > 15 && this.loadStep == 16) {
            this.loadStep = 0;
            this.setDelay((2 - this.progress.speed) * 30 + 20);
            this.gameStateView.hide();
         }

         this.gameStateView.drawDialog(this.loadStep);
         ++this.loadStep;
         break;
      case 102:
         // loads resources over several frames, then enters the stored state
         if(this.loadStep == 1) {
            this.gameStateView.showHelp(2);
            this.menuScreen.clearMenuImages();
            this.titleScreen.releaseTitle();
         } else if(this.loadStep == 3) {
            this.gameState = this.resumeState;
            if(this.getState() == 6) {
               this.stageMap.reset();
               this.stageMap.loadMap();
               this.stageMap.loadImages();
               this.panelDrawer.loadWindowImages();
            } else if(this.getState() == 12) {
               this.mechMapScreen.updateVisibility();
               this.mechMapScreen.onEnter();
            }

            this.gameStateView.hide();
            if(this.getState() == 12) {
               this.loadedText = this.textRenderer.loadText("zoneall");
            }

            this.changeState(this.getState());
            // Sets the delay, e.g. 30 ms at speed 2 or 90 ms at speed 0.
            this.setDelay((2 - this.progress.speed) * 30 + 30);
            this.loadStep = 0;
         }

         // After step 3 loadStep is already 0 here, so this final frame draws step 0 and the
         // counter ends at 1.
         this.gameStateView.drawLoading(this.loadStep);
         ++this.loadStep;
         System.out.println("g_iloadCnt===" + this.loadStep);
         break;
      default:
         break;
      }

   }

   /**
    * Debug overlay: forces a collection, then prints used and free heap in KB in a 180x20 white
    * box at the top left. For example, 2048 KB total with 512 KB free prints use=1536.
    */
   void drawMemoryInfo() {
      System.gc();
      this.totalMemory = this.runtime.totalMemory() / 1024L;
      this.freeMemory = this.runtime.freeMemory() / 1024L;
      this.usedMemory = this.totalMemory - this.freeMemory;
      this.graphics.setColor(255, 255, 255);
      this.graphics.setClip(0, 0, 180, 20);
      this.graphics.fillRect(0, 0, 180, 20);
      this.graphics.setColor(255, 0, 0);
      this.graphics.drawString("use=" + this.usedMemory + "  free=" + this.freeMemory, 0, 1, 0);
   }

   /**
    * Sends each key to the handler for the current state. Exceptions from handlers are caught and
    * printed, so a failing handler does not stop key delivery.
    */
   public void keyPressed(int keyCode) {
      try {
         // While paused, only the fire key resumes, and no other key reaches any handler or the
         // key-tracking fields.
         if(!this.isActive()) {
            if(keyCode == Constants.KEY_FIRE) {
               this.resumeGame();
            }

            return;
         }

         switch(this.getState()) {
         case 1:
            this.titleScreen.handleKey(keyCode);
            break;
         case 2:
            this.menuScreen.dispatchKey(keyCode);
            break;
         case 3:
            this.storyScene.handleKey(keyCode);
            break;
         case 4:
            this.stageScreen.onKey(keyCode);
            break;
         case 5:
            this.dialogView.handleKey(keyCode);
            break;
         case 6:
            this.battleController.handleKey(keyCode);
            break;
         case 10:
            this.battlePopup.onKey(keyCode);
            break;
         case 11:
            this.shopPanel.handleKey(keyCode);
            break;
         case 12:
            if(this.menuState == 0) {
               this.mechMapScreen.handleKeyAction(keyCode);
            } else {
               this.mechMapScreen.handleKey(keyCode);
            }
            break;
         case 13:
            this.gameStateView.onKey(keyCode);
            break;
         case 16:
            this.dialogView.handleKey(keyCode);
            break;
         default:
            break;
         }

         this.keyHeld = true;
         this.lastKey = keyCode;
         this.keyCount = 0;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Only the story state (3) reacts to releases, by resetting its scroll.
    */
   public void keyReleased(int keyCode) {
      switch(this.getState()) {
      case 3:
         this.storyScene.resetScroll(keyCode);
         break;
      default:
         break;
      }

      this.keyHeld = false;
   }

   Point getScreenSize() {
      // Returns null instead of the size when GameCanvas2.verifyKey10() is true, so callers must
      // allow for null.
      if(GameCanvas2.verifyKey10()) {
         return null;
      }

      return this.screenSize;
   }

   Point getViewSize() {
      return this.viewSize;
   }

   Point getViewCenter() {
      return this.viewCenter;
   }

   Font getFont() {
      return this.font;
   }

   int getDelay() {
      if(GameCanvas2.verifyKey3()) {
         return 0;
      }

      return this.delay;
   }

   void setDelay(int delay) {
      this.delay = delay;
   }

   boolean isActive() {
      return this.active;
   }

   void setActive(boolean active) {
      this.active = active;
   }

   int getSubState() {
      return this.subState;
   }

   /**
    * Loads the shared images, then the saved config. If loading fails, the defaults (volume 3,
    * animation 1, speed 2) are written back at once. Both paths start at the logo state with a 100
    * ms frame delay and mark the canvas active.
    */
   void initGame() {
      this.loadResources();
      if(!this.gameSaver.loadConfig()) {
         this.progress.volume = 3;
         this.progress.animation = 1;
         this.progress.speed = 2;
         this.progress.flag = 0;
         this.progress.step = 0;
         this.gameSaver.saveConfig();
         this.changeState(0);
         this.setDelay(100);
      } else {
         this.changeState(0);
         this.setDelay(100);
      }

      this.setActive(true);
   }

   /**
    * Loads the images that stay in memory for the whole game, including shopImage, which drawHud,
    * drawBar and drawStatusBar use.
    */
   void loadResources() {
      this.gameStateView.loadImages();
      this.panelDrawer.loadDigitImages();
      this.shopImage = GraphicsUtil.loadImage("shop1");
      this.menuScreen.loadBoxImages();
      this.boardView.reset();
      this.panelDrawer.loadMenuImages();
   }

   void setState(int state) {
      this.gameState = state;
   }

   int getState() {
      return this.gameState;
   }

   /**
    * Until gameState is assigned further down, getState() returns the state being left, so each
    * case compares against the previous state to decide what to free or load. After the
    * assignment, the last checks see the new state and may chain one more change.
    */
   void changeState(int newState) {
      // Leaving state 10 always returns the battle popup to mode 0, whatever the next state is.
      if(this.getState() == 10) {
         this.battlePopup.setMode(0);
      }

      switch(newState) {
      case 0:
         this.titleScreen.loadLogo();
         break;
      case 1:
         this.titleScreen.releaseLogo();
         this.titleScreen.loadTitle();
         break;
      case 2:
         // Coming from the title (1), the title images are already loaded, so only entry from
         // other states reloads them and resets the menu.
         if(this.getState() != 1) {
            this.titleScreen.loadTitle();
            this.menuScreen.enterState(0);
         }
         break;
      case 3:
         if(this.getState() == 2) {
            this.titleScreen.releaseTitle();
            this.menuScreen.clearMenuImages();
         } else if(this.getState() == 10 && this.prevState == 12) {
            this.mechMapScreen.releaseImages();
         }

         this.storyScene.enterPhase();
         break;
      case 4:
         // Each waitForLoad call paints a progress frame between load steps; the 100 call ends
         // loading mode. The full reload of map, units and effects runs only when entering from
         // the story state (3).
         this.waitForLoad(5);
         if(this.getState() == 3) {
            this.gameStateView.showHelp(2);
            this.storyScene.releaseImages();
            this.battleController.setBudget(0);
            this.stageMap.reset();
            this.waitForLoad(10);
            this.stageMap.loadMap();
            this.stageMap.loadImages();
            this.enemySide.resetUnits();
            this.enemySide.initUnits();
            this.waitForLoad(30);
            this.stageScreen.loadEffects();
            this.stageScreen.loadPopupImages();
            this.panelDrawer.loadWindowImages();
            this.battlePopup.loadOkImage();
            this.gameStateView.hide();
            this.waitForLoad(50);
         }

         this.battleController.reset();
         this.waitForLoad(60);
         this.stageScreen.reset();
         this.stageScreen.loadStage();
         this.stageScreen.countUnits();
         this.waitForLoad(80);
         this.boardView.setPhase(0);
         this.stageMap.setEnabled(false);
         this.waitForLoad(100);
         break;
      case 5:
         // Creates the dialog view here if the field is null.
         if(this.dialogView == null) {
            this.dialogView = new DialogView(this);
         }

         // Message 2 is shown when coming from the mech map, message 1 when the stage is cleared
         // (after updating battle flags), and message 0 otherwise.
         if(this.getState() == 12) {
            this.dialogView.showMessage(2);
         } else if(this.gameStateView.isStageCleared()) {
            this.battleController.updateFlags();
            this.dialogView.showMessage(1);
         } else {
            this.dialogView.showMessage(0);
         }

         this.dialogView.loadImages();
         break;
      case 6:
         // Returning from the shop (11) reloads the map and window images it needed and restores
         // the play delay. Returning from the damage display (15) frees its images. In both, the
         // next unit is selected only when both popup units still have stat 0 above zero.
         if(this.getState() == 11) {
            this.gameStateView.showHelp(1);
            this.stageMap.loadImages();
            this.panelDrawer.loadWindowImages();
            this.battleController.setMode(0);
            if(this.enemySide.getUnitStat(this.battlePopup.getUnit(1), 0) > 0 && this.battleController.getStatValue(this.battlePopup.getUnit(0), 0) > 0) {
               this.battleController.selectNextUnit(0);
            }

            this.setDelay((2 - this.progress.speed) * 30 + 30);
            this.gameStateView.hide();
         } else if(this.getState() == 15) {
            this.damageDisplay.releaseImages();
            this.battleController.setMode(0);
            if(this.enemySide.getUnitStat(this.battlePopup.getUnit(1), 0) > 0 && this.battleController.getStatValue(this.battlePopup.getUnit(0), 0) > 0) {
               this.battleController.selectNextUnit(0);
            }
         }

         this.boardView.setPhase(1);
         break;
      case 7:
         // After the damage display, the enemy side moves to its next unit. If one exists and its
         // type is not -1, the map centres on its cell using 20-pixel cells: cell x 10 in a
         // 240-wide view gives offset -200 + 120 = -80.
         if(this.getState() == 15) {
            this.damageDisplay.releaseImages();
            this.enemySide.setPhase(0);
            if(this.enemySide.getUnitStat(this.battlePopup.getUnit(1), 0) > 0 && this.battleController.getStatValue(this.battlePopup.getUnit(0), 0) > 0) {
               this.enemySide.setSelected(this.enemySide.getSelected() + 1);
               if(this.enemySide.getSelected() < this.enemySide.getUnitCount() && this.enemySide.getUnit(this.enemySide.getSelected()).type != -1) {
                  this.stageMap.setCursor(this.enemySide.getUnit(this.enemySide.getSelected()).cell);
                  this.stageMap.setMapOffset(-this.stageMap.getCursor().posX * 20 + (this.getViewSize().posX >> 1), -this.stageMap.getCursor().posY * 20 + (this.getViewSize().posY >> 1));
               }
            }
         }

         this.boardView.setPhase(1);
         break;
      case 8:
         this.gameStateView.showHelp(1);
         this.stageMap.releaseImages();
         this.panelDrawer.releaseWindowImages();
         this.gameStateView.hide();
         break;
      case 11:
         this.shopPanel.openShop();
         break;
      case 12:
         // Resetting menuState to 0 makes keys go to handleKeyAction. Zone text is loaded when
         // coming from 11, 5 or 13, and only entry from 13 also calls onEnter.
         this.menuState = 0;
         System.out.println("m_eState==" + this.getState());
         if(this.getState() == 11) {
            this.mechMapScreen.updateVisibility();
            this.loadedText = this.textRenderer.loadText("zoneall");
            break;
         }

         if(this.getState() == 5) {
            this.mechMapScreen.updateVisibility();
            this.loadedText = this.textRenderer.loadText("zoneall");
            break;
         }

         if(this.getState() == 13) {
            this.mechMapScreen.updateVisibility();
            this.mechMapScreen.onEnter();
            this.loadedText = this.textRenderer.loadText("zoneall");
         }
         break;
      case 13:
         this.stageMap.releaseImages();
         this.panelDrawer.releaseWindowImages();
         this.gameStateView.reset();
         break;
      case 14:
         this.stageMap.releaseImages();
         this.panelDrawer.releaseWindowImages();
         this.storyScene.loadEndImage();
         break;
      case 15:
         this.damageDisplay.loadImages();
         break;
      case 16:
         // Creates the step controller here if the field is null.
         if(this.stepController == null) {
            this.stepController = new StepController(this);
         }
         break;
      case 101:
         // Same stepped release as state 101 in updateState, keyed on the current loadStep.
         if(this.loadStep == 1) {
            this.gameStateView.showHelp(4);
            this.mechMapScreen.releaseImages();
            this.battlePopup.onExit();
            this.stageMap.releaseImages();
         } else if(this.loadStep == 3) {
            this.panelDrawer.releaseWindowImages();
         } else if(this.loadStep > 15 && this.loadStep == 16) {
            this.loadStep = 0;
            this.setDelay((2 - this.progress.speed) * 30 + 20);
            this.gameStateView.hide();
         }

         this.gameStateView.drawDialog(this.loadStep);
         ++this.loadStep;
         break;
      default:
         break;
      }

      // Leaving the popup state (10) keeps the earlier prevState, so the popup and the states
      // after it still know which screen lies beneath.
      if(this.getState() != 10) {
         this.prevState = this.gameState;
      }

      this.gameState = newState;
      // The first entry to the mech map on stage 1 sets flag 0 and opens dialog state 5 at once.
      // Because the state being left is then 12, the dialog shows message 2 over the mech map.
      if(this.getState() == 12 && this.stageMap.getStage() == 1 && !this.mechMapScreen.flags[0]) {
         this.mechMapScreen.setFlag(0, true);
         this.changeState(5);
      } else if(this.getState() == 6 && this.battleController.countAvailable() == 0 && this.battleController.getStatValue(this.battlePopup.getUnit(0), 0) > 0 && this.prevState == 15 && (this.boardView.weapons[this.battleController.getUnit(this.battlePopup.getUnit(0)).type][this.battlePopup.getWeaponIndex(0)][4] == 36 || this.enemySide.getUnitStat(this.battleController.getTargetIndex(), 0) > 0)) {
         this.battlePopup.setMode(15);
         this.changeState(10);
      }

   }

   int getPrevState() {
      // Returns 0 instead of prevState when GameCanvas2.verifyKey10() is true.
      if(GameCanvas2.verifyKey10()) {
         return 0;
      }

      return this.prevState;
   }

   boolean isKeyHeld() {
      return this.keyHeld;
   }

   int getLastKey() {
      return this.lastKey;
   }

   int getKeyCount() {
      return this.keyCount;
   }

   void setKeyCount(int count) {
      if(GameCanvas2.verifyKey10()) {
         return;
      }

      this.keyCount = count;
   }

   /**
    * Returns right away when GameCanvas2.verifyKey3() is true or animation is 1.
    */
   public void onTick(int first, int second) {
      if(GameCanvas2.verifyKey3()) {
         return;
      }

      try {
         if(this.progress.animation == 1) {
            return;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws a framed panel around the rectangle (x, y, width, height): a filled backdrop from 12
    * pixels above to 25 below it, horizontal rules at the top and bottom, and vertical rules 2
    * pixels outside each side. Four 20x26 corner pieces come from shopImage column 176, with the
    * right-hand pair passing -1 where the left pair passes 1.
    */
   void drawHud(int x, int y, int width, int height) {
      GraphicsUtil.fillRectColor(x - 2, y - 12, width + 4, height + 12 + 25, 80, 50, 50, 50);
      GraphicsUtil.fillRectColor(x - 2, y - 12, width + 4, 3, 100, 120, 120, 120);
      GraphicsUtil.fillRectColor(x - 2, y - 9, width + 4, 2, 100, 200, 200, 200);
      GraphicsUtil.fillRectColor(x - 2, y + height + 20, width + 4, 2, 100, 200, 200, 200);
      GraphicsUtil.fillRectColor(x - 4, y + height + 22, width + 8, 3, 100, 120, 120, 120);
      GraphicsUtil.fillRectColor(x - 3, y, 2, height, 100, 200, 200, 200);
      GraphicsUtil.fillRectColor(x + width + 1, y, 2, height, 100, 200, 200, 200);
      GraphicsUtil.drawImageClipped(x, y, 20, 26, this.shopImage, 176, 0, 100, 1, Constants.ANCHOR_CENTER);
      GraphicsUtil.drawImageClipped(x + width, y, 20, 26, this.shopImage, 176, 0, 100, -1, Constants.ANCHOR_CENTER);
      GraphicsUtil.drawImageClipped(x, y + height + 13, 20, 26, this.shopImage, 176, 26, 100, 1, Constants.ANCHOR_CENTER);
      GraphicsUtil.drawImageClipped(x + width, y + height + 13, 20, 26, this.shopImage, 176, 26, 100, -1, Constants.ANCHOR_CENTER);
   }

   /**
    * Builds a bar 176 + extraWidth pixels wide, centred on the base bar by halfExtra. For
    * extraWidth 20 the left cap starts at x-10 and the 60-pixel right cap at x+126, so the fill
    * spans x-10 to x+185. Style 0 draws a 14-pixel bottom piece the full width; other styles draw
    * two 6-pixel caps.
    */
   void drawBar(int style, int x, int y, int height, int extraWidth) {
      if(GameCanvas2.verifyKey10()) {
         return;
      }

      int halfExtra = extraWidth / 2;
      GraphicsUtil.drawImageClipped(x - halfExtra, y, 176, 6, this.shopImage, 0, 0, 100, 1, 0);
      GraphicsUtil.drawImageClipped(x + halfExtra + 116, y, 60, 6, this.shopImage, 116, 0, 100, 1, 0);
      GraphicsUtil.fillRectColor(x - halfExtra, y + 6, 176 + extraWidth, height - 6, 100, 33, 25, 49);
      GraphicsUtil.setColor(0, 0, 0);
      // Three one-pixel border lines per side (black, grey, light grey), stepping inward from the
      // outer edge at x-halfExtra and x+halfExtra+175.
      GraphicsUtil.drawLine(x - halfExtra, y + 6, x - halfExtra, y + height, 100);
      GraphicsUtil.drawLine(x + halfExtra + 175, y + 6, x + halfExtra + 175, y + height, 100);
      GraphicsUtil.setColor(107, 101, 107);
      GraphicsUtil.drawLine(x - halfExtra + 1, y + 6, x - halfExtra + 1, y + height, 100);
      GraphicsUtil.drawLine(x + halfExtra + 174, y + 6, x + halfExtra + 174, y + height, 100);
      GraphicsUtil.setColor(222, 223, 222);
      GraphicsUtil.drawLine(x - halfExtra + 2, y + 6, x - halfExtra + 2, y + height, 100);
      GraphicsUtil.drawLine(x + halfExtra + 173, y + 6, x + halfExtra + 173, y + height, 100);
      if(style == 0) {
         GraphicsUtil.drawImageClipped(x - halfExtra, y + height, 176 + extraWidth, 14, this.shopImage, 0, 6, 100, 1, 0);
      } else {
         GraphicsUtil.drawImageClipped(x - halfExtra, y + height, 176, 6, this.shopImage, 0, 20, 100, 1, 0);
         GraphicsUtil.drawImageClipped(x + halfExtra + 116, y + height, 60, 6, this.shopImage, 116, 20, 100, 1, 0);
      }

   }

   /**
    * Draws the bottom-right menu image, a small icon taken from shopImage, and the battle budget
    * as a number just right of the icon.
    */
   void drawStatusBar() {
      GraphicsUtil.drawImage(this.getViewSize().posX, this.getViewSize().posY, this.panelDrawer.menuImages[0], 100, -1, Constants.ANCHOR_BOTTOM_RIGHT);
      GraphicsUtil.drawImageClipped(this.getViewSize().posX - 60, this.getViewSize().posY - 11, 8, 7, this.shopImage, 69, 105, 100, 1, 0);
      this.panelDrawer.drawNumber(2, this.getViewSize().posX - 52, this.getViewSize().posY - 12, this.battleController.getBudget(), false, 9);
   }

   /**
    * Settings kept for the session and persisted by gameSaver. speed enters the frame delay
    * formulas, and animation 1 makes onTick return early.
    */
   public class Progress {
      int volume = 0;
      int animation = 0;
      int speed = 0;
      int flag = 0;
      int step = 1;
      int offset = 0;
   }
}
