/*
 * Starts the game with a JAD that drops every page, then checks that more games stays off both the
 * main menu and the ending's more-games prompt.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Every page key DEL and no list entry: no page, and more games stays hidden. */
public class IgpDelTest {
    @Test(timeout = 60000)
    public void moreGamesHidden() throws Exception {
        IgpTest.start("src/test/resources/igp-del.jad");
        assertEquals(0, MainCanvas.pageCount);
        assertFalse(MainCanvas.igpEnabled);
        assertFalse(MainCanvas.menuEnabled[3]);
        while (MainCanvas.cursor != 2) GameHost.press(GameHost.DOWN);
        // Entry 3 is disabled, so one more DOWN from entry 2 lands straight on entry 4.
        GameHost.press(GameHost.DOWN);
        assertEquals("the cursor skips more games", 4, MainCanvas.cursor);
        GameHost.call("showMessage", 86, 5);
        assertTrue(GameHost.waitState(23, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue("the ending's more games returns to the menu", GameHost.waitState(13, 3000));
    }
}
