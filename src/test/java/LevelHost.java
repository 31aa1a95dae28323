/*
 * Holds the moves the level tests share: reaching play by new game, by continue or from the
 * briefing, and quitting play to the menu through pause. Every flow drives the game with GameHost
 * key presses and state waits, asserting each expected state along the way. checkFirstFrames
 * compares screen pixels with the player's sprite, the HUD and the map tiles. entry reads pack
 * bytes straight from target/classes.
 */
import static org.junit.Assert.*;
import java.io.DataInputStream;
import java.io.FileInputStream;
import javax.microedition.lcdui.Image;

/** Helpers for the level tests: the flows from the menu to play and back, and the packs. */
final class LevelHost {
    /** Entry i of a pack made by data/Gen.java (the layout of MainCanvas.openResource). */
    static byte[] entry(String pack, int i) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream("target/classes/" + pack))) {
            byte[] b = new byte[in.available()];
            in.readFully(b);
            // The pack starts with a 16-bit little-endian count n, followed by n four-byte offsets
            // counted from the data start at 2 + 4n. Entry i runs from offset i to offset i + 1;
            // with n = 3 the data starts at byte 14.
            int n = (b[0] & 255) | (b[1] & 255) << 8, at = 2 + 4 * n;
            int from = le(b, 2 + 4 * i, 4), to = le(b, 6 + 4 * i, 4);
            return java.util.Arrays.copyOfRange(b, at + from, at + to);
        }
    }

    /** A little-endian number of n bytes, sign-extended for n = 2. */
    static int le(byte[] b, int at, int n) {
        int v = 0;
        // Bytes are read from the highest address down, so b[at] ends up as the low byte: bytes
        // 0x34 0x12 with n = 2 give 0x1234. The short cast makes 0xFFFF read as -1.
        for (int k = n - 1; k >= 0; k--) v = v << 8 | b[at + k] & 255;
        return n == 2 ? (short) v : v;
    }

    /** Loads a level the way state 2 does, all stages, without the host's menus. */
    static void load(int mode) throws Exception {
        // levelTimer serves as loading progress: it is reset, then loadLevelStep is called for the
        // mode until the timer reaches 100.
        MainCanvas.levelTimer = 0;
        while (MainCanvas.levelTimer < 100) GameHost.call("loadLevelStep", mode);
    }

    /** From the start: new game with no level recorded, the third difficulty, play in city 0. */
    static void newGameToPlay() throws Exception {
        GameHost.toMenu();
        GameHost.set("lastLevel", -1);
        GameHost.choose(4);
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
        GameHost.choose(1);
        assertTrue(GameHost.waitState(18, 3000));
        GameHost.choose(2);
        briefingToPlay();
        assertEquals(0, MainCanvas.activeMode);
    }

    /** From the start: continue to city c recorded (second difficulty), to play. */
    static void continueToPlay(int c) throws Exception {
        GameHost.toMenu();
        GameHost.set("lastLevel", c);
        GameHost.set("lastDifficulty", 1);
        GameHost.choose(4); // the menu is made again on return, from the record
        GameHost.press(GameHost.BACK);
        assertTrue(GameHost.waitState(13, 3000));
        GameHost.press(GameHost.FIRE);
        briefingToPlay();
        assertEquals(c, MainCanvas.activeMode);
        GameHost.ticks(2);
    }

    /** From the briefing (state 1): shows the whole text, then starts; waits for play. */
    static void briefingToPlay() throws Exception {
        assertTrue("briefing", GameHost.waitState(1, 3000));
        // Up to ten presses, two ticks apart, because the early presses may only reveal more of
        // the text before one leaves state 1.
        for (int i = 0; i < 10 && MainCanvas.currentState == 1; i++) {
            GameHost.press(GameHost.FIRE);
            GameHost.ticks(2);
        }
        assertEquals("select starts loading", 2, MainCanvas.currentState);
        int ticks = MainCanvas.frameCount;
        assertTrue("play", GameHost.waitState(3, 30000));
        assertTrue("loading took some ticks", MainCanvas.frameCount - ticks > 40);
    }

    /** Checks the first frames of play in city c: map, player, HUD, mini-map or progress. */
    static void checkFirstFrames(int c) throws Exception {
        assertEquals(c, MainCanvas.activeMode);
        assertTrue("the letterbox is open at first", MainCanvas.levelTimer > 0);
        GameHost.ticks(12);
        assertTrue("and then gone", MainCanvas.levelTimer <= 0);
        GameWorld p = Geometry.player;
        assertNotNull("the city's player", p);
        // Difficulty 0 doubles the record's energy of 40, 2 halves it; health starts there, the bar full.
        int d = MainCanvas.chosenDifficulty, health = d == 0 ? 80 : d == 1 ? 40 : 20;
        assertEquals("difficulty " + d + ": health", health, p.health);
        assertEquals("the bar's full measure", health, MainCanvas.maxHealth);
        if (c == 2 || c == 5) assertEquals("the jeep's health", health, p.mount.health);
        // A frame may be read while it is being painted: the first whole one must pass.
        String fault = null;
        // Up to five tries 50 ms apart, so one frame caught in the middle of painting does not
        // fail the check.
        for (int tries = 0; tries < 5 && (fault = frameFault(c, p)) != null; tries++) Thread.sleep(50);
        assertNull("city " + c + ": " + fault, fault);
    }

    /** What the screen gets wrong in the first frames of city c, or null. */
    static String frameFault(int c, GameWorld p) throws Exception {
        int[] px = GameHost.screen();
        // Positions have 8 fraction bits, so >> 8 gives pixels. The +8 is the same vertical offset
        // the map sampling below uses between screen rows and map rows.
        int x = (p.position[0] >> 8) - MainCanvas.cameraX, y = (p.position[1] >> 8) - MainCanvas.cameraY + 8;
        if (!(x >= 10 && x < 122 && y >= 18 && y < 145)) return "the camera shows the player";
        if (rgb(p.sprite.getFrameImage(0), 4, 4) != (px[y * 132 + x] & 0xFFFFFF)) return "the player is drawn";
        if ((px[157 * 132 + 6] & 0xFFFFFF) != 0xE03030) return "life icon";
        boolean road = c == 2 || c == 5;
        // Road modes (cities 2 and 5) show a progress flag and no mini-map frame; every other city
        // shows the frame and no flag.
        if (road != ((px[10 * 132 + 25] & 0xFFFFFF) == 0x40C040)) return "the road's progress flag";
        if (road == ((px[9 * 132 + 98] & 0xFFFFFF) == 0x72D5CD)) return "the mini-map's frame";
        // Cells well inside the view, left of the mini-map, show their tile (crates over floor).
        Image[][] tiles = (Image[][]) GameHost.get("frameImages");
        byte[][] maps = MainCanvas.layerMaps;
        int cells = 0, same = 0;
        for (int sy = 60; sy < 150; sy += 8) {
            for (int sx = 4; sx < 96; sx += 8) {
                // Sample points every 8 pixels, kept left of the mini-map, are turned into map
                // cells. The expected tile comes from the overlay layer where its cell is
                // non-zero, and otherwise from the base layer.
                int cx = (sx + MainCanvas.cameraX) / 8, cy = (sy - 8 + MainCanvas.cameraY) / 8;
                int i = MainCanvas.mapIndexAt(0, cx, cy), over = maps[1][i] & 255;
                Image t = over > 0 ? tiles[1][over] : tiles[0][maps[0][i] & 255];
                // ox, oy is the cell's centre on screen (4 pixels in, plus the 8-pixel offset),
                // compared with pixel (4, 4) of the tile image.
                int ox = cx * 8 + 4 - MainCanvas.cameraX, oy = cy * 8 + 12 - MainCanvas.cameraY;
                cells++;
                if (rgb(t, 4, 4) == (px[oy * 132 + ox] & 0xFFFFFF)) same++;
            }
        }
        // 12 rows by 12 columns give 144 cells and 144 * 8 / 10 = 115, so at least 116 cells must
        // match.
        return same > cells * 8 / 10 ? null : "the map is drawn: " + same + " of " + cells;
    }

    static int rgb(Image im, int x, int y) {
        int[] v = new int[1];
        im.getRGB(v, 0, 1, x, y, 1, 1);
        return v[0] & 0xFFFFFF;
    }

    /** Moves the cursor of a list of n entries (none hidden) the short way to i, and selects. */
    static void pick(int i, int n) throws Exception {
        while (MainCanvas.cursor != i) GameHost.press((i - MainCanvas.cursor + n) % n <= n / 2 ? GameHost.DOWN : GameHost.UP);
        // Select is pressed only after the loop has reached i. Each step goes DOWN when the
        // forward distance (i - cursor + n) % n is at most n / 2, and UP otherwise; for n = 8,
        // cursor 6 and i = 1 the distance is 3, so DOWN.
        GameHost.press(GameHost.FIRE);
    }

    /** From play: pause, main menu, yes. */
    static void quitToMenu() throws Exception {
        GameHost.press(GameHost.BACK);
        assertTrue("pause", GameHost.waitState(9, 3000));
        // Entry 4 of the pause menu's six leads to the quit question (state 23), which select
        // confirms.
        pick(4, 6);
        assertTrue(GameHost.waitState(23, 3000));
        GameHost.press(GameHost.SELECT);
        assertTrue("main menu", GameHost.waitState(13, 3000));
    }
}
