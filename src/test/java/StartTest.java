/*
 * Starts the game in MicroEmulator through GameHost, checks that MainCanvas's loop ticks and
 * paints, then walks the startup screens to the main menu: SELECT on the sound prompt and '5' on
 * the title.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class StartTest {
    /** The MIDlet, started by MicroEmulator, runs MainCanvas's loop and paints the screen. */
    @Test(timeout = 30000)
    public void hostRunsTheGameLoop() throws Exception {
        GameHost.start();
        assertNotNull("MainCanvas created", MainCanvas.instance);
        int f = MainCanvas.frameCount;
        GameHost.ticks(5);
        assertTrue("frameCount advances", MainCanvas.frameCount > f);
        boolean painted = false; // the host's screen image is plain white until the canvas paints
        for (int tries = 0; !painted && tries < 200; tries++) {
            int[] px = GameHost.screen();
            // The screen counts as painted when any pixel differs from the first. Up to 200 tries
            // 100 ms apart, about 20 seconds, fit inside the 30-second timeout.
            for (int i = 1; i < px.length && !painted; i++) painted = px[i] != px[0];
            if (!painted) Thread.sleep(100);
        }
        assertTrue("the canvas painted the screen", painted);
    }

    /** Splash, logo and story pages, the sound prompt and the title lead to the main menu. */
    @Test(timeout = 60000)
    public void startScreensLeadToTheMainMenu() throws Exception {
        GameHost.start();
        assertTrue("sound prompt", GameHost.waitState(11, 30000));
        assertEquals("ENABLE SOUND?", MainCanvas.messages[2]);
        // SELECT answers yes, which turns on both sound and music.
        GameHost.press(GameHost.SELECT);
        assertTrue("title", GameHost.waitState(12, 3000));
        assertTrue("sound on", MainCanvas.soundEnabled && MainCanvas.musicEnabled);
        GameHost.press('5');
        assertTrue("main menu", GameHost.waitState(13, 3000));
        // RecordTest, with a level recorded, sees the cursor start on 0 instead.
        assertEquals("no level recorded: the cursor starts on new game", 1, MainCanvas.cursor);
    }
}
