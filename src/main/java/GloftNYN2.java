/*
 * Runs the app lifecycle: the first start creates one shared canvas, shows it and starts its
 * thread, and later starts show it again and resume it. Pausing is passed to the canvas.
 * Destroying may first transfer save data when several game-state checks pass, then drops the
 * canvas reference and tells the platform the app is gone.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNYN2 extends MIDlet
{
    public static GloftNYN2 gl_inst = null;
    public static GameCanvas c_canvas = null;

    public static Display gc_display = null;

    public GloftNYN2()
    {
        System.gc();
        gl_inst = this;
    }

    public final void startApp()
    {
        if (gc_display == null)
            gc_display = Display.getDisplay(this);
        // A null canvas marks the first start. startApp runs again after each pause, so later
        // calls reuse the canvas and resume it instead of starting a second thread.
        if (c_canvas == null)
        {
            c_canvas = new GameCanvas();
            gc_display.setCurrent(c_canvas);
            GameCanvas.startThread();
        }
        else
        {
            gc_display.setCurrent(c_canvas);
            GameCanvas.resumeGame();
        }
    }

    public final void pauseApp()
    {
        GameCanvas.pauseGame();
    }

    public final void destroyApp(boolean unconditional)
    {
        if (c_canvas != null)
        {
            // transfer save data on exit only when all of these conditions hold
            if (GameCanvas.loadState == 4)
                if (GameCanvas.gameState[78] == 1)
                    if (GameCanvas.counters != null)
                        if (GameCanvas.counters[0] != 2)
                            if (GameCanvas.counters[0] != 11)
                                if (Actor.isFreeMode())
                                    GameCanvas.transferSaveData(true);
            c_canvas = null;
        }
        this.notifyDestroyed();
    }

}
