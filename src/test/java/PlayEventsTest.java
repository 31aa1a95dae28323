/*
 * Plays city 0 in order from a new game and checks each event when the player reaches it, so the
 * steps depend on one another. The intro script must end before the message trigger, and the
 * checkpoint must be taken before the death so that retry has a place to return to. Triggers are
 * reached by moving the player straight onto the actor with goTo, not by walking. All state is
 * read from MainCanvas, Geometry and GameWorld statics.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/**
 * City 0 from its start: the level's script, a message, a checkpoint, death and retry, and the
 * level's end, each reached the way the player reaches it.
 */
public class PlayEventsTest {
    /** The first level actor of that kind. */
    static Geometry find(int kind) {
        // lookup gives the index in levelActors of the first actor of that kind. For a kind that
        // is gone it gives -1 (as for the used checkpoint below), and the array access then
        // throws, so callers pass only kinds still present.
        return Geometry.levelActors[Geometry.lookup(kind)];
    }

    /** Puts the player on actor g and waits a tick or two. */
    static void goTo(Geometry g) throws Exception {
        // Both fixed-point coordinates are copied; the two ticks let the game loop see the overlap
        // and fire the trigger.
        Geometry.player.position[0] = g.position[0];
        Geometry.player.position[1] = g.position[1];
        GameHost.ticks(2);
    }

    @Test(timeout = 240000)
    public void cityZero() throws Exception {
        LevelHost.newGameToPlay();
        GameHost.ticks(2);
        // Task 0 runs from the first tick: a script actor walks right while the camera slides.
        assertTrue("the script runs", MainCanvas.scriptRunning);
        GameHost.ticks(10);
        assertEquals("a script runs", 0, GameWorld.scriptIndex);
        Geometry a = MainCanvas.actors[0];
        assertNotNull("its actor", a);
        int ax = a.position[0], cam = MainCanvas.cameraX;
        GameHost.ticks(10);
        // Ten ticks at one pixel a tick is 10 << 8 = 2560 fixed-point units, with one pixel (1 <<
        // 8) of tolerance.
        assertEquals("1 pixel a tick", 10 << 8, a.position[0] - ax, 1 << 8);
        assertTrue("the camera slides right", MainCanvas.cameraX > cam);
        GameHost.ticks(80);
        assertFalse("it ends", MainCanvas.scriptRunning);
        assertNull(MainCanvas.actors);
        assertEquals("no script: the tutorial mark may show again", -1, GameWorld.scriptIndex);

        // The message trigger freezes play and shows its text; 5 pages it on and closes it.
        Geometry guard = find(100);
        // The guard is found before the message opens, so its x can show that the world stops
        // while frozen and moves again afterwards.
        goTo(find(Geometry.MESSAGE));
        assertTrue("frozen", MainCanvas.isFrozen);
        assertEquals("the text waits for the panel to open", 0, MainCanvas.tabMode);
        GameHost.ticks(8);
        assertEquals("and then runs", 1, MainCanvas.tabMode);
        int gx = guard.position[0];
        GameHost.ticks(30);
        assertEquals("the world stops", gx, guard.position[0]);
        assertTrue(MainCanvas.textBuffer.startsWith(MainCanvas.stringTable[0].substring(0, 6)));
        // At most 20 presses, and the loop ends as soon as the freeze lifts, so a text with fewer
        // pages stops early.
        for (int i = 0; i < 20 && MainCanvas.isFrozen; i++) GameHost.press('5');
        assertFalse("closed", MainCanvas.isFrozen);
        GameHost.ticks(4);
        assertNotEquals("the world goes on", gx, guard.position[0]);

        // The checkpoint saves once, and "checkpoint" blinks.
        Geometry cp = find(Geometry.CHECKPOINT);
        goTo(cp);
        assertTrue("blinks", (Boolean) GameHost.get("saveMessageVisible"));
        // Element 0 of the saved state is the player's x, which must equal the checkpoint's x.
        int[] saved = (int[]) GameHost.get("savedState");
        assertEquals(cp.position[0], saved[0]);
        assertEquals("used up", 0, cp.health);

        // Death opens the death menu; retry puts the player back at the checkpoint.
        Geometry.player.hurt(1000);
        assertEquals("death menu", 4, MainCanvas.currentState);
        GameHost.ticks(40);
        GameHost.press(GameHost.FIRE);
        assertTrue("retry", GameHost.waitState(3, 3000));
        assertEquals("at the checkpoint", cp.position[0], Geometry.player.position[0]);
        assertEquals("the checkpoint is gone", -1, Geometry.lookup(Geometry.CHECKPOINT));
        GameHost.ticks(10);
        assertFalse("no script after a retry", MainCanvas.scriptRunning);

        // A kill counts for the results; reaching the exit opens them.
        find(100).hurt(1000);
        assertEquals("a kill", 1, MainCanvas.killCount);
        goTo(find(Geometry.EXIT));
        assertEquals("results", 5, MainCanvas.currentState);
    }
}
