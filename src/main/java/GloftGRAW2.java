/*
 * Creates the game canvas on the first start, and on later starts tells it that it is shown again.
 * A pause hides it, and destroy ends the loop through the shared state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start creates the game canvas, whose constructor starts the game thread,
 * and shows it. MicroEmulator pauses the MIDlet when its window is minimized and starts it again
 * when it is restored, without telling the canvas, so a pause hides the canvas (sounds stop, the
 * loop waits) and a later start shows it again (in play: the pause menu).
 */
public class GloftGRAW2 extends MIDlet {
    /** The running MIDlet, for Display, getAppProperty and platformRequest. */
    static GloftGRAW2 instance;
    private MainCanvas canvas;

    protected void startApp() {
        // Set on every start, since quitApp reaches the MIDlet through it.
        instance = this;
        if (canvas == null) {
            canvas = new MainCanvas();
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // A start after a pause: showNotify brings back what hideNotify stopped.
            canvas.showNotify();
        }
    }

    protected void pauseApp() {
        if (canvas != null) canvas.hideNotify();
    }

    /** Ends the game loop; run saves the game on its way out. */
    protected void destroyApp(boolean unconditional) {
        // Only sets the -1 state that the game loop watches; it does not wait for the loop to end.
        MainCanvas.currentState = -1;
    }

    /** Ends the application the MIDP way. */
    static void quitApp() {
        instance.destroyApp(true);
        // destroyApp runs first, so the loop is told to stop before the MIDlet reports itself
        // destroyed.
        instance.notifyDestroyed();
    }
}
