/*
 * Walks to the main menu and picks entry 7 to reach the exit question, state 23. It backs out with
 * the cursor kept, then confirms and waits for state -1, the end of the loop.
 */
import static org.junit.Assert.*;
import org.junit.Test;

public class ExitTest {
    /** Exit asks first: back returns with the cursor on exit, select saves and quits. */
    @Test(timeout = 60000)
    public void exitAsksThenQuits() throws Exception {
        GameHost.toMenu();
        GameHost.choose(7);
        assertTrue(GameHost.waitState(23, 3000));
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
        assertEquals(7, MainCanvas.cursor);
        GameHost.press(GameHost.FIRE);
        assertTrue(GameHost.waitState(23, 3000));
        GameHost.press(GameHost.SELECT);
        assertTrue("the loop ends", GameHost.waitState(-1, 3000));
    }
}
