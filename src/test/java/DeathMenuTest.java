/*
 * Kills the player twice in a new game. After the first death, restart must build a new player at
 * the level's start, count a death and clear the kills. After the second, the main menu choice
 * must leave with level 0 kept for continuing.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The death menu: keys wait for its fade; restart plays the level again, main menu leaves it. */
public class DeathMenuTest {
    /** Kills the player and waits for the menu's fade to end. */
    static void die() throws Exception {
        // 1000 damage takes any health to 0, so die runs.
        Geometry.player.hurt(1000);
        assertEquals("death menu", 4, MainCanvas.currentState);
        GameHost.press(GameHost.FIRE);
        // fadeOut stays set while the menu fades in; the loop below polls it for up to 5 seconds.
        assertEquals("no choice during the fade", 4, MainCanvas.currentState);
        assertNotNull(MainCanvas.fadeOut);
        long end = System.currentTimeMillis() + 5000;
        while (MainCanvas.fadeOut != null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNull("the fade ends", MainCanvas.fadeOut);
    }

    @Test(timeout = 180000)
    public void deathMenu() throws Exception {
        LevelHost.newGameToPlay();
        GameHost.ticks(2);
        // Set before dying, so that the reset after restart can be seen.
        MainCanvas.killCount = 3;
        GameWorld p = Geometry.player;
        die();
        LevelHost.pick(1, 3);
        assertTrue("restart", GameHost.waitState(3, 3000));
        GameHost.ticks(2);
        // Restart builds a new player object instead of reviving the old one.
        assertNotSame(p, Geometry.player);
        assertEquals("at the start", 44, Geometry.player.position[0] >> 8);
        assertEquals("a death", 1, MainCanvas.deaths);
        assertEquals("kills start again", 0, MainCanvas.killCount);
        die();
        LevelHost.pick(2, 3);
        assertTrue("main menu", GameHost.waitState(13, 3000));
        assertEquals("recorded for continue", 0, GameHost.get("lastLevel"));
    }
}
