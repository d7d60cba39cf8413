/*
 * Drives the start-up logos and the title screen from a shared frame counter. drawLogo shows three
 * logos for about ten frames each, then moves the game to state 1 and resets the counter to 0, so
 * drawTitle's first frame starts the music and the fade-in. The title then loops a short animation
 * while a blink counter flashes the press prompt, until the fire key opens the menu.
 */
import javax.microedition.lcdui.Image;

public class TitleScreen {
  GameCanvas game = null;
  Image[] logoImages = new Image[3];
  /**
   * Shared by drawLogo and drawTitle. The reset at 30 is what lets drawTitle see 0 again.
   */
  int frameCount;
  Image[] titleImages = new Image[18];
  /**
   * Cycles from 0 to 11; the press prompt shows for the first 6 values of each cycle.
   */
  char blinkFrame;

  public TitleScreen(GameCanvas game) {
    this.game = game;
  }

  void loadLogo() {
    for (int i = 0; i < 3; i++) {
      String str = "logo/logo_" + i;
      this.logoImages[i] = GraphicsUtil.loadImage(str);
    }
  }

  void releaseLogo() {
    for (char c = '\000'; c < '\003'; c++)
      this.logoImages[c] = null;
  }

  void drawLogo() {
    GraphicsUtil.fillScreen(255, 255, 255);
    this.frameCount++;
    // frameCount is raised first, so logo 0 shows on counts 1 to 9, logo 1 on counts 10 to 19, and
    // logo 2, on black, on counts 20 to 29.
    if (this.frameCount < 10) {
      // 16777215 is 0xFFFFFF, which is white.
      GraphicsUtil.graphics.setColor(16777215);
      GraphicsUtil.graphics.fillRect(0, 0, this.game.screenSize.posX, this.game.screenSize.posY);
      GraphicsUtil.graphics.drawImage(this.logoImages[0], this.game.getViewCenter().posX, this.game.getViewCenter().posY, Constants.ANCHOR_CENTER);
    } else if (this.frameCount < 20) {
      GraphicsUtil.graphics.setColor(16777215);
      GraphicsUtil.graphics.fillRect(0, 0, this.game.screenSize.posX, this.game.screenSize.posY);
      GraphicsUtil.graphics.drawImage(this.logoImages[1], this.game.getViewCenter().posX, this.game.getViewCenter().posY, Constants.ANCHOR_CENTER);
    } else if (this.frameCount < 30) {
      GraphicsUtil.graphics.setColor(0);
      GraphicsUtil.graphics.fillRect(0, 0, this.game.screenSize.posX, this.game.screenSize.posY);
      GraphicsUtil.graphics.drawImage(this.logoImages[2], this.game.getViewCenter().posX, this.game.getViewCenter().posY, Constants.ANCHOR_CENTER);
    } else if (this.frameCount == 30) {
      this.frameCount = 0;
      this.game.changeState(1);
    }
  }

  void loadTitle() {
    this.titleImages[1] = GraphicsUtil.loadImage("title/1");
    this.titleImages[8] = GraphicsUtil.loadImage("title/press");
    this.titleImages[10] = GraphicsUtil.loadImage("title/r");
  }

  void releaseTitle() {
    // Clears all 18 slots, since '\022' is 18.
    for (char c = '\000'; c < '\022'; c++)
      this.titleImages[c] = null;
  }

  void drawTitle() {
    if (this.game.getState() == 1) {
      // On the first title frame only, the music starts and the screen flashes white.
      if (this.frameCount == 0) {
        this.game.midiPlayer.play(0, true);
        GraphicsUtil.fillRectColor(0, 0, this.game.getViewSize().posX, this.game.getViewSize().posY, 100, 255, 255, 255);
      }
      if (this.frameCount > 0)
        GraphicsUtil.fillRectColor(0, 0, this.game.getViewSize().posX, this.game.getViewSize().posY, 100, 0, 0, 0); 
      if (this.frameCount <= 12) {
        // Alpha rises by 10 per frame with the counter, reaching 90 at count 12; later frames draw
        // at 100.
        GraphicsUtil.drawImage(0, 0, this.titleImages[1], (this.frameCount - 3) * 10, 1, 0);
      } else if (this.frameCount > 12) {
        GraphicsUtil.drawImage(0, 0, this.titleImages[1], 100, 1, 0);
      } 
      if (this.frameCount >= 13)
        GraphicsUtil.drawImage(this.game.getViewCenter().posX, this.game.getViewSize().posY - 65, this.titleImages[10], 100, 1, Constants.ANCHOR_CENTER); 
      if (this.frameCount > 14 && this.blinkFrame % '\f' < '\006')
        GraphicsUtil.drawImage(this.game.getViewCenter().posX, this.game.getViewSize().posY - 10, this.titleImages[8], 100, 1, Constants.ANCHOR_BOTTOM_HCENTER); 
      // Counts up every frame until 15, then only when blinkFrame is a multiple of 4. Wrapping 20
      // back to 15 keeps the counter in 15 to 19, so the music start at 0 never repeats.
      if (this.frameCount < 15) {
        this.frameCount++;
      } else if (this.blinkFrame % '\004' == 0) {
        this.frameCount++;
      } 
      if (this.frameCount > 19)
        this.frameCount = 15; 
      this.blinkFrame++;
      if (this.blinkFrame > '\013')
        this.blinkFrame = Character.MIN_VALUE; 
    } else {
      GraphicsUtil.drawImage(0, 0, this.titleImages[1], 100, 1, 0);
    }
  }

  /**
   * Only fire reacts: the menu is prepared in state 0 before the game switches to state 2.
   */
  void handleKey(int keyCode) {
    switch (keyCode) {
      case Constants.KEY_FIRE:
        this.game.menuScreen.enterState(0);
        this.game.changeState(2);
        break;
    } 
  }
}
