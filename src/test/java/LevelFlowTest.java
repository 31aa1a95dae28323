/*
 * Walks the main menu's paths into a level: new game through difficulty and briefing, continue
 * from a recorded city, and mission select for each of the eight cities. Each test begins on the
 * main menu, first quitting play if an earlier test left the game there. lastLevel and
 * lastDifficulty are set directly to control which menu entries are offered.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

/** New game, continue and mission select, from the main menu to the first frames of play. */
public class LevelFlowTest {
    @Before
    public void menu() throws Exception {
        GameHost.start();
        // A game left in play (state 3) is quit through the pause menu before returning to the
        // menu.
        if (MainCanvas.currentState == 3) LevelHost.quitToMenu();
        GameHost.toMenu();
        assertEquals(13, MainCanvas.currentState);
    }

    /** New game: difficulty (back returns), briefing, loading, play; then it asks to overwrite. */
    @Test(timeout = 120000)
    public void newGame() throws Exception {
        GameHost.set("lastLevel", -1);
        // Entry 4 is opened and left only so the menu is rebuilt from lastLevel -1, which hides
        // continue.
        GameHost.choose(4);
        GameHost.press(GameHost.BACK);
        assertTrue("no level recorded: continue hidden", GameHost.waitState(13, 3000) && !MainCanvas.menuEnabled[0]);
        GameHost.choose(1);
        assertTrue("difficulty", GameHost.waitState(18, 3000));
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
        // Back from difficulty puts the cursor back on new game, entry 1.
        assertEquals(1, MainCanvas.cursor);
        GameHost.choose(1);
        assertTrue(GameHost.waitState(18, 3000));
        GameHost.choose(2);
        LevelHost.briefingToPlay();
        assertEquals(0, MainCanvas.cityIndex);
        assertEquals(2, MainCanvas.chosenDifficulty);
        assertEquals("the city is recorded", 0, GameHost.get("lastLevel"));
        LevelHost.checkFirstFrames(0);
        LevelHost.quitToMenu();
        // With a city recorded, the rebuilt menu enables continue and places the cursor on it.
        assertEquals("continue is offered", 0, MainCanvas.cursor);
        GameHost.choose(1);
        assertTrue("overwrite?", GameHost.waitState(23, 3000));
        // The message box must show messages[78], with its line breaks turned into spaces.
        assertEquals(MainCanvas.messages[78], GameHost.get("messageText").toString().replace('\n', ' '));
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
        assertEquals(1, MainCanvas.cursor);
        // Fire opens the overwrite question again and select answers yes.
        GameHost.press(GameHost.FIRE);
        GameHost.press(GameHost.SELECT);
        assertTrue("yes: difficulty", GameHost.waitState(18, 3000));
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
    }

    /** Continue goes straight to the recorded city and difficulty. */
    @Test(timeout = 120000)
    public void continueRecordedCity() throws Exception {
        GameHost.set("lastLevel", 4);
        GameHost.set("lastDifficulty", 1);
        GameHost.choose(4); // the menu is made again on return, from the record
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
        assertTrue(MainCanvas.menuEnabled[0]);
        assertEquals(0, MainCanvas.cursor);
        GameHost.press(GameHost.FIRE);
        LevelHost.briefingToPlay();
        assertEquals(4, MainCanvas.cityIndex);
        assertEquals(1, MainCanvas.chosenDifficulty);
        LevelHost.checkFirstFrames(4);
        // City 4's script marks the player's start (event 20) and clears the marks (21) at tick 60.
        int[] e = MainCanvas.effectsMain;
        assertEquals("one mark", 1, e[0]);
        assertEquals("of animation 1", 1 << 8, e[3] & 0xFF00);
        // The position is 5 * 8 + 4 = 44 shifted left by 8, the same 8-bit fixed-point form the
        // actor positions use.
        assertEquals("at the start", 5 * 8 + 4 << 8, e[1]);
        GameHost.ticks(60);
        assertEquals("cleared", 0, e[0]);
        assertEquals(-1, e[3]);
        // Six one-tick effects at once: each is drawn and frees its slot.
        for (int i = 0; i < 6; i++) GameWorld.playEffect(0);
        assertEquals(6, e[0]);
        GameHost.ticks(3);
        assertEquals("all ended", 0, e[0]);
    }

    /** Mission select lists the cities reached; every city loads to its first frames of play. */
    @Test(timeout = 300000)
    public void missionSelectEveryCity() throws Exception {
        // Setting highestCity to 7 makes all eight cities selectable without playing through them.
        MainCanvas.highestCity = 7;
        for (int c = 0; c < 8; c++) {
            GameHost.choose(2);
            assertTrue("city list", GameHost.waitState(7, 3000));
            // The city list has eight entries, and pick turns the cursor to city c the shorter
            // way.
            LevelHost.pick(c, 8);
            assertTrue(GameHost.waitState(18, 3000));
            // For the first city only, back from difficulty must return to the city list, and fire
            // must reopen difficulty for the same city.
            if (c == 0) {
                GameHost.press(GameHost.BACK);
                assertTrue("back to the list", GameHost.waitState(7, 3000));
                GameHost.press(GameHost.FIRE);
                assertTrue(GameHost.waitState(18, 3000));
            }
            GameHost.press(GameHost.FIRE);
            LevelHost.briefingToPlay();
            assertEquals(c, MainCanvas.cityIndex);
            LevelHost.checkFirstFrames(c);
            LevelHost.quitToMenu();
        }
        GameHost.choose(2);
        assertTrue(GameHost.waitState(7, 3000));
        GameHost.press(GameHost.BACK);
        assertTrue("back to the menu", GameHost.waitState(13, 3000));
    }
}
