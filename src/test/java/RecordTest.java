/*
 * Runs the game on a file-backed record store in a new temporary home directory, so the store
 * starts empty, and checks what saveGame and loadGame write and read. The tests run in name order,
 * so defaultsThenSaveAndLoad runs first and sees no record file. layoutAndByteLimits resets
 * lastLevel and highestCity and saves again at its end. Values are set and read through MainCanvas
 * statics and, by name, through GameHost.get, set and call.
 */
import static org.junit.Assert.*;
import java.io.File;
import java.nio.file.Files;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Record store "m" on file (--rms file) in a fresh user.home, as a new user's first run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordTest {
    static File home;

    @BeforeClass
    public static void start() throws Exception {
        // user.home is set before the host starts, because the store's folder is created under it,
        // in .microemulator.
        home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath());
        GameHost.start("game.jad", "--rms", "file");
        assertTrue("sound prompt", GameHost.waitState(11, 30000));
    }

    static int get(String name) throws Exception {
        return (Integer) GameHost.get(name);
    }

    static File record() {
        File[] d = new File(home, ".microemulator").listFiles();
        // The store folder is the first entry under home/.microemulator. While it does not exist
        // this returns null, which is how "no record yet" is detected.
        return d == null || d.length == 0 ? null : new File(d[0], "m.rs");
    }

    /** No record: the prompt's load keeps the defaults; the menu saves; a save comes back from the file. */
    @Test(timeout = 60000)
    public void defaultsThenSaveAndLoad() throws Exception {
        assertNull("no record yet", record());
        GameHost.toMenu();
        assertTrue(MainCanvas.vibrationEnabled);
        assertEquals(0, MainCanvas.highestCity);
        assertEquals(-1, get("lastLevel"));
        assertEquals(-1, get("lastDifficulty"));
        assertFalse(MainCanvas.badgeDismissed);
        assertEquals(3, MainCanvas.difficultyCount);
        // -9999 marks an empty best score, in every slot.
        for (int[] row : MainCanvas.bestScores) for (int t : row) assertEquals(-9999, t);
        assertFalse("no continue", MainCanvas.menuEnabled[0]);
        // Just reaching the menu wrote the record file.
        assertTrue("the menu saved", record().isFile());

        // Sets non-default values, saves, overwrites them with other values, then loads, so each
        // assert after loadGame proves the value came from the store.
        MainCanvas.vibrationEnabled = false;
        MainCanvas.highestCity = 5;
        GameHost.set("lastLevel", 4);
        GameHost.set("lastDifficulty", 2);
        MainCanvas.badgeDismissed = true;
        MainCanvas.difficultyCount = 4;
        MainCanvas.bestScores[3][7] = 123456;
        GameHost.call("saveGame");
        MainCanvas.vibrationEnabled = true;
        MainCanvas.highestCity = MainCanvas.difficultyCount = 0;
        GameHost.set("lastLevel", 0);
        GameHost.set("lastDifficulty", 0);
        MainCanvas.badgeDismissed = false;
        MainCanvas.bestScores[3][7] = 0;
        GameHost.call("loadGame");
        assertFalse(MainCanvas.vibrationEnabled);
        assertEquals(5, MainCanvas.highestCity);
        assertEquals(4, get("lastLevel"));
        assertEquals(2, get("lastDifficulty"));
        assertTrue(MainCanvas.badgeDismissed);
        assertEquals(4, MainCanvas.difficultyCount);
        assertEquals(123456, MainCanvas.bestScores[3][7]);
        // A slot that was never set keeps -9999 through the round trip.
        assertEquals(-9999, MainCanvas.bestScores[0][0]);
        GameHost.choose(4); // options and back: the menu offers continue
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
        assertTrue(MainCanvas.menuEnabled[0]);
        // With a level recorded, continue is enabled and the cursor starts on it, unlike entry 1
        // in StartTest.
        assertEquals(0, MainCanvas.cursor);
    }

    /** 139 bytes: 11 single bytes (values wrap past -128..127), then 32 int32 LE scores. */
    @Test(timeout = 60000)
    public void layoutAndByteLimits() throws Exception {
        GameHost.toMenu();
        GameHost.set("lastLevel", 200);
        MainCanvas.highestCity = 127;
        MainCanvas.bestScores[0][0] = Integer.MIN_VALUE;
        MainCanvas.bestScores[3][7] = Integer.MAX_VALUE;
        MainCanvas.bestScores[1][2] = 0x01020304;
        GameHost.call("saveGame");
        RecordStore rs = RecordStore.openRecordStore("m", false);
        byte[] r = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        rs.closeRecordStore();
        // 139 bytes is 11 single bytes plus 32 scores of 4 bytes each. With 8 scores a row, [1][2]
        // is score 1*8+2 = 10, at byte 11 + 4*10 = 51.
        assertEquals(139, r.length);
        assertEquals(1, r[0]);
        // Byte 4 holds highestCity and byte 5 holds lastLevel.
        assertEquals(127, r[4]);
        assertEquals((byte) 200, r[5]);
        // 0x01020304 in little-endian order puts its low byte 04 at byte 51 and its high byte 01
        // at byte 54.
        assertEquals(4, r[11 + 4 * 10]); // [1][2], little-endian
        assertEquals(1, r[11 + 4 * 10 + 3]);
        GameHost.call("loadGame");
        // 200 is stored as the byte 200 - 256 = -56 and is read back signed.
        assertEquals("200 comes back as a byte", -56, get("lastLevel"));
        assertEquals(127, MainCanvas.highestCity);
        assertEquals(Integer.MIN_VALUE, MainCanvas.bestScores[0][0]);
        assertEquals(Integer.MAX_VALUE, MainCanvas.bestScores[3][7]);
        // Restores no recorded level and city 0 for whatever runs next.
        GameHost.set("lastLevel", -1);
        MainCanvas.highestCity = 0;
        GameHost.call("saveGame");
    }
}
