/*
 * Loads a JAD whose page keys are missing, empty or NO. The pages are kept with null URLs, so
 * select opens nothing while paging and back still work.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** Missing and empty page keys keep pages 0, 1, 2 and 6 without URLs; NO drops page 5. */
public class IgpEmptyTest {
    @Test(timeout = 60000)
    public void pagesWithoutUrls() throws Exception {
        IgpTest.start("src/test/resources/igp-empty.jad");
        assertArrayEquals(new int[] {0, 1, 2, 6, 0, 0, 0}, MainCanvas.pages);
        for (String u : MainCanvas.pageUrls) assertNull(u);
        assertEquals("empty, DEL and NO list entries are unused", 0, MainCanvas.firstListSize + MainCanvas.secondListSize);
        IgpTest.open();
        assertFalse("no select key", MainCanvas.showSelectKey);
        GameHost.press(GameHost.FIRE);
        // Page 0 has no URL, so the host is asked for nothing and url() gives up and returns null.
        assertNull(IgpTest.url());
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, MainCanvas.currentPage);
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
    }
}
