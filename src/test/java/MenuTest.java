/*
 * Drives the main menu with GameHost key presses and checks MainCanvas's shared static fields
 * after each press: the cursor, which entries are enabled, the option toggles and their labels,
 * the about scroller and the help pages. The @Before step brings the game to the menu (state 13)
 * before every test. Each test that opens a screen presses back and waits for state 13 again, so
 * the next test starts from the same place. Screens are opened by entry index with
 * GameHost.choose: 4 is options, 5 is help and 6 is about, and each is confirmed by its state
 * number.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void menu() throws Exception {
        // This runs before every test, and the assert below stops a test early if the menu was not
        // reached, so a cursor loop does not spin until the timeout.
        GameHost.toMenu();
        assertEquals(13, MainCanvas.currentState);
    }

    /** Up and down wrap and skip the hidden entries: continue (no level) is hidden. */
    @Test(timeout = 60000)
    public void cursorWrapsAndSkipsHiddenEntries() throws Exception {
        while (MainCanvas.cursor != 1) GameHost.press(GameHost.UP);
        // With the cursor on entry 1, entry 0 (continue) is disabled because no level has been
        // recorded in this run, and the wrap checks below rely on that.
        assertFalse(MainCanvas.menuEnabled[0]);
        GameHost.press(GameHost.UP);
        // Entry 7 is the last one, so up from entry 1 skips the disabled entry 0 and lands at the
        // end.
        assertEquals("up from the first shown entry skips continue and wraps", 7, MainCanvas.cursor);
        GameHost.press('8');
        assertEquals("8 is down: wraps past continue", 1, MainCanvas.cursor);
        // The digit '2' acts as up, so it undoes the wrap and returns to entry 7.
        GameHost.press('2');
        assertEquals(7, MainCanvas.cursor);
    }

    /** Options toggle sound, music and vibration, and the labels follow; back returns. */
    @Test(timeout = 60000)
    public void optionsToggleAndRelabel() throws Exception {
        // Entry 4 opens options (state 14) with its cursor on the music row, which the FIRE press
        // below toggles.
        GameHost.choose(4);
        assertTrue(GameHost.waitState(14, 3000));
        boolean music = MainCanvas.musicEnabled;
        GameHost.press(GameHost.FIRE);
        assertEquals(!music, MainCanvas.musicEnabled);
        // The label shows the new setting: if music was on, it now ends with "OFF".
        assertTrue(MainCanvas.optionLabels[0], MainCanvas.optionLabels[0].endsWith(music ? "OFF" : "ON"));
        // Two downs move from option 0 to option 2, the vibration row.
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.DOWN);
        boolean vibration = MainCanvas.vibrationEnabled;
        GameHost.press(GameHost.FIRE);
        assertEquals(!vibration, MainCanvas.vibrationEnabled);
        assertTrue(MainCanvas.optionLabels[2].startsWith("VIBRATE"));
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
    }

    /** About scrolls the text with the JAD's version in it; down and up change the speed. */
    @Test(timeout = 60000)
    public void aboutScrollsWithTheVersion() throws Exception {
        // Entry 6 opens about (state 19); its text and scroll offset are read by name through
        // GameHost.get.
        GameHost.choose(6);
        assertTrue(GameHost.waitState(19, 3000));
        String text = (String) GameHost.get("aboutText");
        // The text must hold the version from the JAD, and the "%V" placeholder must be gone.
        assertTrue(text, text.contains("VERSION 1.0.0") && !text.contains("%V"));
        int scroll = (Integer) GameHost.get("aboutScroll");
        // Only a change in aboutScroll over five ticks is checked, not its direction.
        GameHost.ticks(5);
        assertTrue("scrolls", (Integer) GameHost.get("aboutScroll") != scroll);
        int speed = MainCanvas.aboutSpeed;
        GameHost.press(GameHost.DOWN);
        assertTrue("down speeds up", MainCanvas.aboutSpeed > speed);
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
    }

    /** Help pages turn with up and down within the page count. */
    @Test(timeout = 60000)
    public void helpTurnsPages() throws Exception {
        // Entry 5 opens help (state 20); the page count and current page live in Sprite's static
        // fields.
        GameHost.choose(5);
        assertTrue(GameHost.waitState(20, 3000));
        assertTrue(Sprite.pageCount > 1);
        assertEquals(0, Sprite.currentPage);
        // Up on page 0 stays on page 0 and does not wrap to the last page.
        GameHost.press(GameHost.UP);
        assertEquals("no page before the first", 0, Sprite.currentPage);
        GameHost.press(GameHost.DOWN);
        assertEquals(1, Sprite.currentPage);
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
    }
}
