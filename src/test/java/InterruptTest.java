/*
 * Imitates the emulator's minimize and restore by calling the MIDlet's pauseApp and startApp
 * through MIDletBridge, once on the main menu and once during play. Both helpers act on the
 * running GloftGRAW2 instance, so a game must already have been started.
 */
import static org.junit.Assert.*;
import org.junit.Assume;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Hide and show as MicroEmulator's window does on minimize and restore: pauseApp, startApp. */
public class InterruptTest {
    static void hide() throws Exception {
        MIDletBridge.getMIDletAccess(GloftGRAW2.instance).pauseApp();
    }

    static void show() throws Exception {
        MIDletBridge.getMIDletAccess(GloftGRAW2.instance).startApp();
    }

    /** On the main menu: sounds stop and the loop waits; back, the loop goes on and the title music starts again. */
    @Test(timeout = 60000)
    public void hideAndShowOnTheMenu() throws Exception {
        GameHost.toMenu();
        assertEquals(10, MainCanvas.musicIndex);
        hide();
        assertTrue(MainCanvas.paused);
        assertEquals("sounds stopped", -1, MainCanvas.musicIndex);
        assertNull(MainCanvas.soundPlayers[10]);
        // frameCount is read before a one-second sleep; if the count has not changed, the main
        // loop is blocked while paused.
        int f = MainCanvas.frameCount;
        Thread.sleep(1000);
        assertEquals("the loop waits", f, MainCanvas.frameCount);
        show();
        GameHost.ticks(3);
        // Three ticks after show must push the count more than two frames past the value read
        // while paused.
        assertTrue("the loop goes on", MainCanvas.frameCount > f + 2);
        assertEquals(13, MainCanvas.currentState);
        assertEquals("title music again", 10, MainCanvas.musicIndex);
    }

    /** In play, showing the canvas again opens the pause menu; resume goes back to play. */
    @Test(timeout = 90000)
    public void hideAndShowInPlay() throws Exception {
        // Skipped when the /a level pack is not on the classpath, because play cannot be reached
        // without it.
        Assume.assumeTrue("no level data yet", "".getClass().getResource("/a") != null);
        GameHost.toMenu();
        GameHost.choose(1);
        long end = System.currentTimeMillis() + 40000;
        // Presses select through each screen until play, but only waits while state 2 loads, all
        // within a 40-second limit.
        while (MainCanvas.currentState != 3 && System.currentTimeMillis() < end) {
            if (MainCanvas.currentState == 2) Thread.sleep(50);
            else GameHost.press(GameHost.FIRE);
        }
        assertEquals("play reached", 3, MainCanvas.currentState);
        hide();
        show();
        assertTrue("pause menu", GameHost.waitState(9, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue("resume", GameHost.waitState(3, 3000));
        LevelHost.quitToMenu(); // the other test starts from the menu
    }
}
