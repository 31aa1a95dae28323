/*
 * Drives the more-games screen (state 16) using game.jad's URL properties. A message listener
 * added in start puts every URL the emulator reports into the shared requested list, and url()
 * takes them out one at a time in order. Class setup starts the game once and looks for the menu's
 * blinking badge. Before every test, back() returns to the main menu. IgpDelTest and IgpEmptyTest
 * reuse start, open, loaded and url with their own JADs.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** More games (state 16) with game.jad's URL properties: pages, lists, URLs, back. */
public class IgpTest {
    /** The URLs the host was asked to open (MicroEmulator reports each as a message). */
    static final List<String> requested = new Vector<String>();

    /** Starts the game with the JAD and a fresh record store, and walks it to the main menu. */
    static void start(String jad) throws Exception {
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> {
            // Only messages containing the "URL: " marker count; the five characters of the marker
            // are cut off and the rest is kept as the URL.
            if (text.contains("URL: ")) requested.add(text.substring(text.indexOf("URL: ") + 5));
        });
        GameHost.start(jad, "--rms", "memory");
        GameHost.toMenu();
    }

    /** Waits for the next URL the host gets, or null. */
    static String url() throws Exception {
        // Polls up to 50 times at 20 ms, about one second, before giving up. Removing the head
        // means each call returns the next URL in request order.
        for (int i = 0; i < 50 && requested.isEmpty(); i++) Thread.sleep(20);
        return requested.isEmpty() ? null : requested.remove(0);
    }

    /** Opens more games and waits for the loading bar to end. */
    static void open() throws Exception {
        GameHost.choose(3);
        loaded();
    }

    /**
     * Waits for state 16, then advances at most 100 frames while igpState is still 0, during the
     * loading bar; after that igpState must be 1.
     */
    static void loaded() throws Exception {
        assertTrue(GameHost.waitState(16, 3000));
        for (int i = 0; i < 100 && MainCanvas.igpState == 0; i++) GameHost.ticks(1);
        assertEquals("the pages follow the loading bar", 1, MainCanvas.igpState);
    }

    @BeforeClass
    public static void menu() throws Exception {
        // Runs once for the whole class; the tests below depend on more games being enabled on the
        // menu.
        start("game.jad");
        assertTrue(MainCanvas.menuEnabled[3]);
        // The blinking "new" badge (/new.png's colour) beside more games, drawn as the menu is.
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(132, 176);
        int[] px = new int[132 * 176];
        boolean badge = false;
        // The badge blinks, so up to 12 frames are drawn one tick apart into an offscreen 132 by
        // 176 image. The loop stops as soon as any pixel, with its alpha byte masked off, matches
        // the badge colour.
        for (int t = 0; t < 12 && !badge; t++, GameHost.ticks(1)) {
            GameHost.call("drawMainMenu", im.getGraphics());
            im.getRGB(px, 0, 132, 0, 0, 132, 176);
            for (int p : px) badge |= (p & 0xFFFFFF) == 0xE02020;
        }
        assertTrue("new badge", badge);
    }

    @Before
    public void back() throws Exception {
        GameHost.toMenu();
    }

    /** NO keeps a page without its URL, DEL drops it; list entries are packed with their key ids. */
    @Test
    public void propertyRules() throws Exception {
        assertEquals(6, MainCanvas.pageCount);
        // Kept page ids are packed in order, leaving out the one DEL dropped; the slot past
        // pageCount stays 0.
        assertArrayEquals(new int[] {0, 1, 3, 4, 5, 6, 0}, MainCanvas.pages);
        String[] urls = MainCanvas.pageUrls;
        assertEquals("http://localhost/igp/racing", urls[0]);
        assertNull("NO", urls[1]);
        assertEquals("http://localhost/igp/offer", urls[5]);
        String[][] lists = MainCanvas.listUrls;
        int[][] ids = MainCanvas.listEntryIds;
        // List 0 packs its three URLs at the front with a trailing null. ids[0] maps each packed
        // slot back to its key id, so key id 1 is the one left out.
        assertEquals(Arrays.asList("http://localhost/igp/racing", "http://localhost/igp/football", "http://localhost/igp/new", null), Arrays.asList(lists[0]));
        assertArrayEquals("DEL skipped", new int[] {0, 2, 3, 0}, ids[0]);
        assertEquals("http://localhost/igp/chess", lists[1][0]);
        // List 1 keeps only key ids 1 and 3, which gives secondListSize 2.
        assertArrayEquals("NO and missing skipped", new int[] {1, 3, 0, 0}, ids[1]);
        assertEquals(3, MainCanvas.firstListSize);
        assertEquals(2, MainCanvas.secondListSize);
    }

    /** From the main menu into the pages, a URL to the host, and back out. */
    @Test(timeout = 60000)
    public void selectOpensThePageUrl() throws Exception {
        open();
        assertTrue(MainCanvas.badgeDismissed);
        assertEquals(0, MainCanvas.currentPage);
        GameHost.press(GameHost.FIRE);
        assertEquals("http://localhost/igp/racing", url());
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
    }

    /** Left and right turn the pages (wrapping, the arrow flashes); up and down move in a list. */
    @Test(timeout = 60000)
    public void pagesAndLists() throws Exception {
        open();
        GameHost.press(GameHost.LEFT);
        // currentPage holds a page id, not a slot, so wrapping left from id 0 gives the last kept
        // id, 6.
        assertEquals("wraps to the last page", 6, MainCanvas.currentPage);
        GameHost.ticks(2); // the arrow flashes for five frames; right waits for left's flash
        // From id 6, right wraps to id 0, and the press sets the right-arrow flash; the next right
        // then reaches id 1.
        GameHost.press(GameHost.RIGHT);
        assertTrue(MainCanvas.rightArrowPressed);
        GameHost.ticks(2);
        GameHost.press(GameHost.RIGHT);
        assertEquals(1, MainCanvas.currentPage);
        GameHost.press(GameHost.FIRE);
        assertNull("page 1 has no URL", url());
        GameHost.press(GameHost.RIGHT);
        // Right from id 1 skips the dropped id 2 and lands on id 3.
        assertEquals(3, MainCanvas.currentPage);
        for (int k : new int[] {GameHost.DOWN, GameHost.DOWN, GameHost.DOWN}) GameHost.press(k);
        assertEquals("stops at the last entry", 2, MainCanvas.selectedItem);
        GameHost.press(GameHost.UP);
        assertEquals(1, MainCanvas.selectedItem);
        GameHost.press(GameHost.FIRE);
        assertEquals("http://localhost/igp/football", url());
        GameHost.press(GameHost.RIGHT);
        assertEquals("a new page starts on its first entry", 0, MainCanvas.selectedItem);
        GameHost.press(GameHost.DOWN);
        GameHost.press(GameHost.FIRE);
        assertEquals("http://localhost/igp/best", url());
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
    }

    /** The ending's "more games?" (message 86) opens the same pages. */
    @Test(timeout = 60000)
    public void endingAsksForMoreGames() throws Exception {
        // Raises message 86, the ending's more-games question, directly; select on it must go
        // through the same loading as the menu entry.
        GameHost.call("showMessage", 86, 5);
        assertTrue(GameHost.waitState(23, 3000));
        GameHost.press(GameHost.FIRE);
        loaded();
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 5000));
    }
}
