import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * On the first start this builds a GameCanvas2 and calls start2; every later start only shows the
 * existing canvas again.
 */
public class KNightServer2
    extends MIDlet
{
    Display display;
    public GameCanvas canvas;
    /**
     * Static, so the count of starts lasts for the life of the class, not of one MIDlet instance.
     */
    public static int startCount = 0;

    public KNightServer2()
    {
    }

    public void startApp()
    {
        if (startCount == 0) {
            GameCanvas2 gamecanvas2 = new GameCanvas2(this, 0);
            gamecanvas2.start2();
            startCount++;
        } else {
            showCanvas();
        }
    }

    public void pauseApp()
    {
	    canvas.hideNotify();
    }

    public void destroyApp(boolean flag)
    {
    }

    public void initCanvas()
    {
        canvas = new GameCanvas(this);
        display = Display.getDisplay(this);
    }

    /**
     * initCanvas must already have run, because display and canvas are only set there.
     */
    public void showCanvas()
    {
        display.setCurrent(canvas);
        canvas.showNotify();
    }

    public void initApp()
    {
        initCanvas();
    }

    public void resumeApp()
    {
        showCanvas();
    }
}
