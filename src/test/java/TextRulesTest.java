/*
 * Calls the resource and text helpers by name without driving the game: the packed resource reader
 * in uncached mode, text sections loaded from /Game_text, and the font sprite's wrapping and
 * pagination. Each test opens and reads what it needs by itself.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The pack reader, the /Game_text strings and the font's wrapping and pages, without the host. */
public class TextRulesTest {
    static byte[] entry(int i) throws Exception {
        // Passing false selects the uncached read the test name refers to.
        return (byte[]) GameHost.call("readResourceEntry", i, false);
    }

    @Test
    public void uncachedPackReadsGoForwardOnly() throws Exception {
        GameHost.call("openResource", "/Game_text", false);
        assertNotNull(entry(3));
        // Entries can only be read in rising index order, so after entry 3, both an earlier index
        // and entry 3 itself give null.
        assertNull("no going back", entry(1));
        assertNull("nor reading an entry twice", entry(3));
        assertNull("a zero-size entry", entry(4));
        assertNotNull(entry(5));
        assertNull("past the last entry", entry(10));
        GameHost.call("closeResource");
        assertNull("nothing is open", entry(0));
    }

    @Test
    public void gameTextStringsAreUpperCasedAndEmptySectionsGiveNone() throws Exception {
        GameHost.call("loadText", 0);
        assertEquals("LOADING...", GameHost.call("stringAt", 0));
        String[] all = (String[]) GameHost.call("stringRange", 0, 87);
        assertEquals("ENABLE SOUND?", all[2]);
        // The strings keep the version placeholder as it is; MenuTest sees it replaced only in the
        // about text.
        assertTrue(all[60].contains("%VVVVVV"));
        GameHost.call("loadText", 4);
        // Section 4 has no strings, and the range call gives an empty array, not null.
        assertEquals(0, ((String[]) GameHost.call("stringRange", 0, -1)).length);
    }

    @Test
    public void wrappedLinesFitAndPagesSplitAtLines() throws Exception {
        Sprite font = (Sprite) GameHost.call("loadFontSprite", 0);
        String text = font.wrapText("FIGHT YOUR WAY THROUGH EIGHT CITIES AND END THE WAR", 60);
        String[] lines = text.split("\n");
        assertTrue(lines.length > 2);
        for (String line : lines) {
            // measureString leaves its result in the static Sprite.stringWidth rather than
            // returning it.
            font.measureString(line);
            assertTrue(line, Sprite.stringWidth <= 60);
        }
        assertEquals("only spaces become breaks", text.replace('\n', ' '), "FIGHT YOUR WAY THROUGH EIGHT CITIES AND END THE WAR");
        // Five lines at 2 a page make 3 pages. pageBounds holds line start offsets, so entries 4
        // and 5 bound the fifth line, "E".
        Sprite.paginate("A\nB\nC\nD\nE", 2);
        assertEquals(3, Sprite.pageCount);
        assertEquals(0, Sprite.currentPage);
        assertEquals("E", "A\nB\nC\nD\nE".substring(Sprite.pageBounds[4], Sprite.pageBounds[5]));
    }
}
