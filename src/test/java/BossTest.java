/*
 * Plays city 7 to its boss and checks, in order: the boss sleeps until the player stands 40 pixels
 * below it, then its bar is drawn, and firing kills it and opens the results. The test then
 * follows the results through the ending and the more-games question back to the main menu.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/**
 * City 7: the boss wakes when the player comes near, shows its bar, and its death ends the level;
 * the first clear unlocks a difficulty and leads to the ending.
 */
public class BossTest {
    @Test(timeout = 180000)
    public void boss() throws Exception {
        LevelHost.continueToPlay(7);
        Enemy b = Enemy.boss;
        assertFalse("asleep", b.active);
        GameWorld p = Geometry.player;
        p.position[0] = b.position[0];
        // 40 pixels below, in 8.8 like every position.
        p.position[1] = b.position[1] + (40 << 8);
        p.direction = 0;
        GameHost.ticks(3);
        assertTrue("awake", b.active);
        GameHost.ticks(3);
        int[] px = GameHost.screen();
        // The screen is 132 wide, so this reads pixel (35, 19), with the alpha byte masked off.
        assertEquals("its bar", 0xE02020, px[19 * 132 + 35] & 0xFFFFFF);
        // Fires with the 5 key while play lasts, at most 12 times, so a miss ends the loop instead
        // of hanging.
        for (int i = 0; i < 12 && MainCanvas.currentState == 3; i++) GameHost.press('5');
        assertEquals("killed by fire", 0, b.health);
        assertEquals("results", 5, MainCanvas.currentState);
        assertTrue("a difficulty unlocked", MainCanvas.difficultyUnlocked);
        assertEquals(4, MainCanvas.difficultyCount);
        // -1: no later level is recorded to continue to.
        assertEquals("no city after", -1, GameHost.get("lastLevel"));
        GameHost.ticks(40);
        GameHost.press(GameHost.FIRE);
        assertTrue("the ending", GameHost.waitState(24, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue("more games?", GameHost.waitState(23, 3000));
        assertEquals(MainCanvas.messages[86], ((String) GameHost.get("messageText")).replace('\n', ' '));
        GameHost.press(GameHost.BACK);
        assertTrue("no: the menu", GameHost.waitState(13, 3000));
    }
}
