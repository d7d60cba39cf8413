/*
 * Static drawing and helper routines built around one shared MIDP Graphics, which setGraphics must
 * install before any draw call. Image draws other than drawImage at alpha 100 end in
 * drawImageRegion, which supplies the default top-left anchor and catches drawRegion exceptions.
 * The wrappers choose a source region and a Sprite transform from a direction flag compared
 * against 1. loadImage reads PNGs from /img with one retry. The remaining methods decode
 * little-endian bytes from char arrays, roll random numbers, convert between int, boolean and
 * byte, and fill arrays.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsUtil {
  /**
   * Shared target for every draw call here. It stays null until setGraphics runs, so painting must
   * begin by installing the current frame's Graphics.
   */
  public static Graphics graphics;
  
  /**
   * Path of the image being loaded. loadImage clears it to null after a successful load and leaves
   * it set after a failure, so the error output can show it.
   */
  public static String imagePath;
  
  /**
   * Single generator shared by nextRandom.
   */
  public static Random rand = new Random();
  
  public static void setGraphics(Graphics g) {
    graphics = g;
  }
  
  /**
   * Fills the whole Constants screen area from the origin with one opaque colour.
   */
  public static void fillScreen(int red, int green, int blue) {
    fillRectColor(0, 0, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT, 100, red, green, blue);
  }
  
  /**
   * Each component is 0 to 255, as Graphics.setColor expects, and the colour stays set for later
   * draws.
   */
  public static void setColor(int red, int green, int blue) {
    graphics.setColor(red, green, blue);
  }
  
  public static void setAlpha(int alpha) {
    if (alpha != 100) {
      if (alpha < 0)
        alpha = 0;
      int i = 255 * alpha / 100;
    }
  }
  
  public static void drawLine(int x1, int y1, int x2, int y2, int alpha) {
    graphics.drawLine(x1, y1, x2, y2);
  }
  
  public static void drawRectColor(int x, int y, int width, int height, int alpha, int red, int green, int blue) {
    // By MIDP rules drawRect outlines an area one pixel wider and taller than width and height.
    setColor(red, green, blue);
    graphics.drawRect(x, y, width, height);
  }
  
  public static void fillRectColor(int x, int y, int width, int height, int alpha, int red, int green, int blue) {
    setColor(red, green, blue);
    graphics.fillRect(x, y, width, height);
  }
  
  public static void fillCircle(int centerX, int centerY, int width, int height, int alpha) {
    // centerX and centerY give the middle of the shape. Half the width and half the height,
    // rounded down by the shifts, are taken off to find the box corner, and 0 to 360 degrees fills
    // the whole ellipse. Example: centre 50 and width 21 give a box starting at 40.
    graphics.fillArc(centerX - (width >> 1), centerY - (height >> 1), width, height, 0, 360);
  }
  
  /**
   * Treats both positions as rectangle centres. It reports overlap when the centre gap on each
   * axis is at most the summed half-sizes, so touching edges count. Example: x1 0, width1 10 and
   * x2 10, width2 10 give 10 <= 5 + 5, which is true. Odd sizes lose half a pixel through the
   * shift.
   */
  public static boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
    return (Math.abs(x2 - x1) <= (width1 >> 1) + (width2 >> 1) && Math.abs(y2 - y1) <= (height1 >> 1) + (height2 >> 1));
  }
  
  /**
   * Each char adds only its low byte, least significant first, so data needs at least four
   * entries. Example: {0x01, 0x02, 0, 0} gives 513. A top byte of 0x80 or more makes the result
   * negative.
   */
  public static int readIntLE(char[] data) {
    return 0x0 | data[0] & 0xFF | (data[1] & 0xFF) << 8 | (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 24;
  }
  
  /**
   * Reads two low bytes, little-endian, and narrows them to short, so {0xFF, 0xFF} yields -1
   * rather than 65535.
   */
  public static short readShortLE(char[] data) {
    return (short)((0 | data[0] & 0xFF) | (data[1] & 0xFF) << 8);
  }
  
  /**
   * Returns the low byte of data[0] as a value from 0 to 255.
   */
  public static char readUnsignedByte(char[] data) {
    return (char)(0 | data[0] & 0xFF);
  }
  
  /**
   * Builds /img/<name>.png and tries to create it twice. The result is null when both attempts
   * fail, and the draw methods that check for null then skip it without drawing.
   */
  public static Image loadImage(String name) {
    imagePath = "/img/" + name + ".png";
    Image image = null;
    try {
      image = Image.createImage(imagePath);
      Thread.sleep(1L);
      imagePath = null;
    } catch (Exception ex) {
      // one retry before giving up
      try {
        image = Image.createImage(imagePath);
        Thread.sleep(1L);
        imagePath = null;
      } catch (Exception retryEx) {
        System.out.println("m_cImgTemp==" + imagePath);
        System.out.println("Img Exception: " + retryEx);
        retryEx.printStackTrace();
        image = null;
      } 
    } 
    return image;
  }
  
  /**
   * Direction 1 keeps the image as it is and any other value mirrors it horizontally; an anchor of
   * 0 becomes top-left. At alpha 100 drawRegion is called directly, and any other alpha goes
   * through drawImageRegion and its exception guard.
   */
  public static void drawImage(int x, int y, Image img, int alpha, int direction, int anchor) {
    if (img == null)
      return; 
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    int transform = 0;
    if (direction == 1) {
      transform = Sprite.TRANS_NONE;
    } else {
      transform = Sprite.TRANS_MIRROR;
    } 
    if (alpha == 100) {
      graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    } else {
      drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    } 
  }
  
  /**
   * Shared end point of the region-based draws. A region that falls outside the image makes
   * drawRegion throw, and the catch prints the trace so one bad frame does not end the caller's
   * loop.
   */
  public static void drawImageRegion(Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
    if (img == null)
      return; 
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    try {
      graphics.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
  }
  
  public static void drawImageMasked(int x, int y, Image img, int alpha, int direction, int anchor, boolean blend, int blendAlpha, int red, int green, int blue) {
    if (img == null)
      return; 
    // Without blend, the whole image goes through drawImage with the given alpha. With blend, the
    // whole image is drawn through drawImageEx from source origin 0,0 at blendAlpha.
    if (!blend) {
      drawImage(x, y, img, alpha, direction, anchor);
    } else {
      drawImageEx(x, y, img.getWidth(), img.getHeight(), img, 0, 0, blendAlpha, direction, anchor, red, green, blue);
    } 
  }
  
  public static void drawImageBlend(int x, int y, int width, int height, Image img, int srcX, int srcY, int alpha, int direction, int anchor, boolean blend, int blendAlpha, int red, int green, int blue) {
    if (img == null)
      return; 
    // Direction 1 stays 1 and every other value becomes 2. The callee treats 2 as mirrored, since
    // only 1 means unflipped there.
    int drawDirection = 0;
    if (direction == 1) {
      drawDirection = 1;
    } else {
      drawDirection = 2;
    } 
    if (!blend) {
      // The non-blend path passes a fixed alpha of 100; the alpha argument is not passed on.
      drawImageClipped(x, y, width, height, img, srcX, srcY, 100, drawDirection, anchor);
    } else {
      drawImageEx(x, y, width, height, img, srcX, srcY, blendAlpha, drawDirection, anchor, red, green, blue);
    } 
  }
  
  /**
   * Draws the width by height region that starts at srcX, srcY, mirrored unless direction is 1.
   */
  public static void drawImageEx(int x, int y, int width, int height, Image img, int srcX, int srcY, int alpha, int direction, int anchor, int red, int green, int blue) {
    if (img == null)
      return; 
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    int transform = 0;
    if (direction == 1) {
      transform = Sprite.TRANS_NONE;
    } else {
      transform = Sprite.TRANS_MIRROR;
    } 
    drawImageRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
  }
  
  /**
   * Same region drawing as drawImageEx without the colour arguments; an anchor of 0 becomes
   * top-left.
   */
  public static void drawImageClipped(int x, int y, int width, int height, Image img, int srcX, int srcY, int alpha, int direction, int anchor) {
    if (img == null)
      return; 
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    int transform = 0;
    if (direction == 1) {
      transform = Sprite.TRANS_NONE;
    } else {
      transform = Sprite.TRANS_MIRROR;
    } 
    if (alpha == 100) {
      drawImageRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
    } else {
      drawImageRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
    } 
  }
  
  /**
   * img must not be null, since its width is read without a check. Direction 1 uses
   * TRANS_MIRROR_ROT180, a vertical flip, and other directions use TRANS_ROT180. The result is the
   * upside-down form of what drawImage shows for the same direction.
   */
  public static void drawImageSimple(int x, int y, Image img, int alpha, int direction, int anchor) {
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    if (direction == 1) {
      drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
    } else {
      drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x, y, anchor);
    } 
  }
  
  /**
   * Draws the image upright above y and its upside-down copy below, like a reflection, shifted
   * sideways by an amount set by offsetType and the width w. 0 gives -w/3, 1 gives -w/7, -1 gives
   * w/2-5 and any other value gives w/4. Example: width 30 gives -10, -4, 10 or 7. img must not be
   * null.
   */
  public static void drawImageOffset(int x, int y, Image img, int alpha, int direction, int anchor, int offsetType) {
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    int i = img.getWidth();
    // j is half the height. With a top-left anchor the upright copy spans y-j to y+j-1 and the
    // reflection starts on that last row, so the two share one row. An odd height drops the
    // reflection's last row, because only j*2 rows are copied.
    int j = img.getHeight() / 2;
    int b = 0;
    if (offsetType == 0) {
      b = -i / 3;
    } else if (offsetType == 1) {
      b = -i / 7;
    } else if (offsetType == -1) {
      b = i / 2 - 5;
    } else {
      b = i / 4;
    } 
    // Facing 1 adds the shift and the other facing subtracts it, so the offset follows the mirror.
    // For facing 1 the reflection is also moved one pixel left.
    if (direction == 1) {
      drawImage(x + b, y - j, img, alpha, direction, anchor);
      drawImageRegion(img, 0, 0, i, j * 2, Sprite.TRANS_MIRROR_ROT180, x + b - 1, y + j - 1, anchor);
    } else {
      drawImage(x - b, y - j, img, alpha, direction, anchor);
      drawImageRegion(img, 0, 0, i, j * 2, Sprite.TRANS_ROT180, x - b, y + j - 1, anchor);
    } 
  }
  
  /**
   * Uses the same transforms as drawImageSimple, giving the upside-down form of drawImage's output
   * for the direction. img must not be null.
   */
  public static void drawImageMirrored(int x, int y, Image img, int alpha, int direction, int anchor) {
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    if (direction == 1) {
      drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, anchor);
    } else {
      drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_ROT180, x, y, anchor);
    } 
  }
  
  /**
   * Works like drawImageOffset with a fixed shift of a third of the width, for example 10 for
   * width 30, and without the one-pixel nudge on the reflection.
   */
  public static void drawImageDouble(int x, int y, Image img, int alpha, int direction, int anchor) {
    if (anchor == 0)
      anchor = Constants.ANCHOR_TOP_LEFT; 
    int i = img.getWidth();
    int j = img.getHeight() / 2;
    int b = i / 3;
    if (direction == 1) {
      drawImage(x + b, y - j, img, alpha, direction, anchor);
      drawImageRegion(img, 0, 0, i, j * 2, Sprite.TRANS_MIRROR_ROT180, x + b, y + j - 1, anchor);
    } else {
      drawImage(x - b, y - j, img, alpha, direction, anchor);
      drawImageRegion(img, 0, 0, i, j * 2, Sprite.TRANS_ROT180, x - b, y + j - 1, anchor);
    } 
  }
  
  public static int nextRandom(int range) {
    // Takes the remainder of a signed int and then its absolute value, giving 0 to |range|-1. A
    // range of 0 throws ArithmeticException. Example: nextInt -7 and range 5 give -2, which is
    // returned as 2.
    return Math.abs(rand.nextInt() % range);
  }
  
  public static void touchPair(int first, int second) {
    int i = first;
    int j = second;
    first = i;
  }
  
  /**
   * Any non-zero value, negative ones included, is true.
   */
  public static boolean intToBool(int value) {
    if (value == 0)
      return false; 
    return true;
  }
  
  public static byte boolToByte(boolean value) {
    if (value)
      return 1; 
    return 0;
  }
  
  /**
   * Writes value, cut to 16 bits, into the first count entries. A count above dest.length throws
   * ArrayIndexOutOfBoundsException.
   */
  public static void fillChars(char[] dest, int value, int count) {
    for (int i = 0; i < count; i++)
      dest[i] = (char)value; 
  }
  
  /**
   * Same as fillChars but for bytes. The cast keeps the low 8 bits, so 300 stores 44.
   */
  public static void fillBytes(byte[] dest, int value, int count) {
    for (int i = 0; i < count; i++)
      dest[i] = (byte)value; 
  }
}
