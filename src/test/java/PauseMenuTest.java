/*
 * Plays one long game in city 0 and goes through the pause menu, which BACK opens from play (state
 * 9). Each pause item is picked with LevelHost.pick. Resuming must keep the same player object and
 * position, and the play clock must run on. Restart passes through the question screen (state 23)
 * and is confirmed with SELECT, after which a new player object stands at the level's start.
 * Quitting to the menu then records level 0, which enables continue.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The pause menu from play: resume, options, restart, help, exit's question, main menu. */
public class PauseMenuTest {
    static void pause() throws Exception {
        GameHost.press(GameHost.BACK);
        assertTrue("pause", GameHost.waitState(9, 3000));
    }

    /** Picks pause item i, which opens state s; back returns to pause. */
    static void openAndBack(int i, int s, String what) throws Exception {
        LevelHost.pick(i, 6);
        assertTrue(what, GameHost.waitState(s, 3000));
        GameHost.press(GameHost.BACK);
        assertTrue("back to pause", GameHost.waitState(9, 3000));
    }

    @Test(timeout = 180000)
    public void pauseMenu() throws Exception {
        LevelHost.newGameToPlay();
        GameHost.ticks(2);
        GameWorld p = Geometry.player;
        // Walking right first moves the player off its start, so the x check after resuming would
        // catch a reset.
        PlayMoveTest.hold(GameHost.RIGHT, 4);
        int x = p.position[0];
        pause();
        // The pause menu opens with its cursor on resume, item 0.
        assertEquals(0, MainCanvas.cursor);
        GameHost.press(GameHost.FIRE);
        assertTrue("resume", GameHost.waitState(3, 3000));
        assertSame("where it was", p, Geometry.player);
        assertEquals(x, p.position[0]);
        long time = MainCanvas.playTimeMs;
        GameHost.ticks(5);
        assertTrue("the clock goes on", MainCanvas.playTimeMs > time);

        pause();
        LevelHost.pick(1, 6);
        assertTrue("options", GameHost.waitState(10, 3000));
        boolean vibrate = MainCanvas.vibrationEnabled;
        // Inside the pause options, item 2 is the vibrate row.
        LevelHost.pick(2, 3);
        assertEquals("vibrate toggles", !vibrate, MainCanvas.vibrationEnabled);
        GameHost.press(GameHost.BACK);
        assertTrue("back to pause", GameHost.waitState(9, 3000));
        openAndBack(3, 22, "help");
        // On the exit question, BACK answers no and returns to pause.
        openAndBack(5, 23, "exit asks; no");
        LevelHost.pick(2, 6);
        assertTrue("restart asks", GameHost.waitState(23, 3000));
        GameHost.press(GameHost.SELECT);
        assertTrue(GameHost.waitState(3, 3000));
        GameHost.ticks(2);
        assertNotSame("the level again", p, Geometry.player);
        // Shifting by 8 turns fixed point into pixels; 44 is the start x that PlayMoveTest.walk
        // also asserts.
        assertEquals("from its start", 44, Geometry.player.position[0] >> 8);

        LevelHost.quitToMenu();
        assertEquals("recorded for continue", 0, GameHost.get("lastLevel"));
        assertTrue(MainCanvas.menuEnabled[0]);
    }
}
