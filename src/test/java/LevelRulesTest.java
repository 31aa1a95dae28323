/*
 * Checks the level loaders against the game's own packs in target/classes. The game is started
 * once and left waiting at the sound prompt (state 11). Each test then calls loader methods
 * through GameHost and compares the MainCanvas fields they fill with pack bytes or with hand-made
 * data. Most tests load a mode first with LevelHost.load, because collision maps, hit boxes and
 * actors all read that mode's layers. Some tests overwrite hitBoxes, levelData or scriptData, so
 * the tests reload instead of relying on earlier state.
 */
import static org.junit.Assert.*;
import java.io.ByteArrayOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

/** The level loaders' rules, run on the game's own packs while it waits at the sound prompt. */
public class LevelRulesTest {
    @BeforeClass
    public static void host() throws Exception {
        GameHost.start();
        assertTrue(GameHost.waitState(11, 30000));
    }

    static int le(byte[] b, int at) {
        return LevelHost.le(b, at, 2);
    }

    /** /a: each layer's header (size, tile frames) and cells, and the flip bits packed per cell. */
    @Test
    public void mapHeadersAndFlipBits() throws Exception {
        for (int m = 0; m < 8; m++) {
            LevelHost.load(m);
            // A mode has a third layer only when its third layer-sprite entry is non-negative;
            // otherwise layerMaps[2] must be null.
            int layers = MainCanvas.layerSpriteEntries[m * 3 + 2] >= 0 ? 3 : 2, flipped = 0;
            byte[][] flips = new byte[3][];
            for (int j = 0; j < 3; j++) {
                if (j == layers) {
                    assertNull(MainCanvas.layerMaps[j]);
                    break;
                }
                // Each layer uses three consecutive /a entries from the mode's start: header, cell
                // map and flip bits.
                int e = MainCanvas.layerMapEntryStarts[m] + j * 3;
                byte[] h = LevelHost.entry("a", e);
                assertEquals(le(h, 0), MainCanvas.layerWidths[j]);
                assertEquals(le(h, 2), MainCanvas.layerHeights[j]);
                // The header holds width and height as 16-bit values at bytes 0 and 2, a
                // tile-frame count at byte 4, and that many 16-bit frames from byte 5.
                assertEquals(h[4] & 255, MainCanvas.layerTileFrames[j].length);
                for (int t = 0; t < (h[4] & 255); t++) assertEquals(le(h, 5 + 2 * t), MainCanvas.layerTileFrames[j][t]);
                assertArrayEquals(LevelHost.entry("a", e + 1), MainCanvas.layerMaps[j]);
                flips[j] = LevelHost.entry("a", e + 2);
            }
            for (int c = 0; c < MainCanvas.flipBits.length; c++) {
                // Flip bits are packed two per layer: layer 0 in bits 0-1, layer 1 in bits 2-3,
                // layer 2 in bits 4-5. Flips 1, 2 and 3 give 1 | 2 << 2 | 3 << 4 = 57.
                int f = flips[0][c] | flips[1][c] << 2 | (layers > 2 ? flips[2][c] << 4 : 0);
                assertEquals("mode " + m + " cell " + c, f, MainCanvas.flipBits[c]);
                if (f != 0) flipped++;
            }
            assertTrue("some walls are turned", flipped > 0);
            boolean road = MainCanvas.isRoadMode[m];
            // Road modes take their width as the largest hit-box x plus 24 and a fixed height, 800
            // for mode 2 and 608 otherwise; other modes take layer 0's size.
            assertEquals(road ? 24 + shift(MainCanvas.hitBoxes) : MainCanvas.layerWidths[0], MainCanvas.mapWidth);
            assertEquals(road ? m == 2 ? 800 : 608 : MainCanvas.layerHeights[0], MainCanvas.mapHeight);
        }
    }

    /** Layers 0 and 1 give each cell its attributes; layer 2 the alternate map; off-map is solid. */
    @Test
    public void collisionMapsAndTileFlags() throws Exception {
        for (int m : new int[] {0, 4, 2}) {
            LevelHost.load(m);
            GameHost.call("buildCollisionMaps");
            byte[][] attr = new byte[3][];
            for (int j = 0; j < 3; j++) {
                int b = MainCanvas.layerAttrEntries[m * 3 + j];
                if (b >= 0) attr[j] = LevelHost.entry("c", b);
            }
            int[] found = {-1, -1, -1};
            for (int i = 0; i < MainCanvas.layerMaps[0].length; i++) {
                int e = 0;
                for (int j = 0; j < 2; j++) {
                    // A cell's attributes are the OR of layers 0 and 1 taken through their tile
                    // frames; a negative frame adds nothing.
                    int f = MainCanvas.layerTileFrames[j][MainCanvas.layerMaps[j][i] & 255];
                    if (f >= 0) e |= attr[j][f];
                }
                assertEquals("mode " + m + " cell " + i, e, MainCanvas.collisionBits[i]);
                if (attr[2] != null) {
                    int f = MainCanvas.layerTileFrames[2][MainCanvas.layerMaps[2][i] & 255];
                    // The alternate map uses layer 2's attributes alone, and 12 where the frame is
                    // negative.
                    assertEquals(f >= 0 ? attr[2][f] : 12, MainCanvas.collisionExtra[i]);
                }
                // Each cell is sorted as crate (any layer-1 tile), wall (layer-0 tile id 1) or
                // floor, and the first cell of each kind is kept.
                int kind = MainCanvas.layerMaps[1][i] != 0 ? 2 : MainCanvas.layerMaps[0][i] == 1 ? 1 : 0;
                if (found[kind] < 0) found[kind] = i;
            }
            int w = MainCanvas.layerWidths[0];
            for (int kind = 0; kind < 3; kind++) {
                int x = found[kind] % w, y = found[kind] / w;
                if (MainCanvas.isRoadMode[m]) { // a road's second and first box
                    // Layer rows 0-31 appear in the world 32 rows lower and rows 32-63 at the top,
                    // as hitBoxCells shows; the world x is then shifted by that row's box x.
                    y = y < 32 ? y + 32 : y - 32;
                    x += MainCanvas.hitBoxes[y / 32][1];
                }
                // Walls and crates carry flag 8 and block passage; floor has neither.
                assertEquals("floor, wall, crate", kind > 0, hasTileFlags(x, y, 8));
                assertEquals(kind == 0, GameHost.call("isTilePassable", x, y));
            }
            if (m == 0) { // refreshTile gives a tile of frame 0 its attributes, as the maps do
                // The chosen floor cell must map to frame 0. Its layerTiles value is set to 12 for
                // this check and put back to 0 afterwards, so the next modes see the loaded value.
                int x = found[0] % w, y = found[0] / w, id = MainCanvas.layerMaps[0][found[0]] & 255;
                assertEquals(0, MainCanvas.layerTileFrames[0][id]);
                MainCanvas.layerTiles[0][id] = 12;
                MainCanvas.refreshTile(x, y);
                assertTrue("a solid frame 0", hasTileFlags(x, y, 8));
                MainCanvas.layerTiles[0][id] = 0;
            }
            // Off-map cells answer with fixed flags: left of the map 8 and 4 but not 1, above it
            // 12 but not 16, right of it 8 but not 3, below it 4.
            assertTrue(hasTileFlags(-1, 3, 8) && hasTileFlags(-1, 3, 4) && !hasTileFlags(-1, 3, 1));
            assertTrue(hasTileFlags(3, -1, 12) && !hasTileFlags(3, -1, 16));
            assertTrue(hasTileFlags(MainCanvas.mapWidth, 3, 8) && !hasTileFlags(MainCanvas.mapWidth, 3, 3));
            assertTrue(hasTileFlags(3, MainCanvas.mapHeight, 4));
            assertEquals(false, GameHost.call("isTilePassable", -1, 0));
        }
        // selectCollisionMap makes collisionBits the very same array as collisionExtra or
        // collisionBase, chosen by altMapActive, which is then reset.
        GameWorld.altMapActive = true;
        GameHost.call("selectCollisionMap");
        assertSame(MainCanvas.collisionExtra, MainCanvas.collisionBits);
        GameWorld.altMapActive = false;
        GameHost.call("selectCollisionMap");
        assertSame(MainCanvas.collisionBase, MainCanvas.collisionBits);
    }

    static boolean hasTileFlags(int x, int y, int flags) {
        return MainCanvas.hasTileFlags(x, y, flags);
    }

    /** The largest x of these boxes. */
    static int shift(int[][] boxes) {
        int x = 0;
        for (int[] b : boxes) x = Math.max(x, b[1]);
        return x;
    }

    /**
     * Modes 2 and 5 find a world cell's layer cell through the first /bm.bin box holding it; each
     * box lies so that its road (the layer's middle, 96 pixels in) is under the middle of the view
     * whose left edge follows MainCanvas.scrollPaths.
     */
    @Test
    public void hitBoxCells() throws Exception {
        for (int m : new int[] {2, 5}) {
            LevelHost.load(m);
            // Mode 2 has 800 rows with its start box at row 608, and mode 5 has 608 rows with it
            // at 576; each hit box covers 32 rows.
            int h = m == 2 ? 800 : 608, start = m == 2 ? 608 : 576;
            assertEquals(h / 32, MainCanvas.hitBoxes.length);
            assertArrayEquals(new int[] {24 + shift(MainCanvas.hitBoxes), h}, MainCanvas.mapSize);
            int[] path = MainCanvas.scrollPaths[m / 5];
            for (int k = 0; k + 3 < path.length; k += 2) {
                // y is the segment's midpoint and px the left edge interpolated there. A segment
                // from (0, 1000) to (80, 600) gives y = 800 and px = 0 + 80 * -200 / -400 = 40.
                int y = (path[k + 1] + path[k + 3]) / 2, px = path[k] + (path[k + 2] - path[k]) * (y - path[k + 1]) / (path[k + 3] - path[k + 1]);
                // Only segments climbing more than 256 pixels, one 32-row box, are checked. The
                // view's middle, px + 66, must lie within 40 pixels of the box's road at x * 8 +
                // 96.
                if (path[k + 1] - path[k + 3] > 256) assertEquals("mode " + m + " y " + y, px + 66, MainCanvas.hitBoxes[y / 256][1] * 8 + 96, 40);
            }
            for (int y = 0; y < h; y += 3) {
                int bx = MainCanvas.hitBoxes[y / 32][1];
                for (int x = 0; x < 24; x += 5) {
                    // Layer rows 32-63 (src 1) serve the first box and the start box, and every
                    // other box shows rows 0-31; cell index is row * 24 + x.
                    int src = y < 32 || y / 32 * 32 == start ? 1 : 0, cell = (y % 32 + 32 * src) * 24 + x;
                    assertEquals("mode " + m + " " + x + "," + y, cell, MainCanvas.mapIndexAt(0, bx + x, y));
                    assertEquals(cell, MainCanvas.mapIndexAt(1, bx + x, y));
                }
            }
            int bx = MainCanvas.hitBoxes[0][1];
            // Past the box's 24 columns or below the last row there is no cell (-1), and the
            // off-box point still reads flag 8.
            assertEquals(-1, MainCanvas.mapIndexAt(0, bx + 24, 5));
            assertEquals(-1, MainCanvas.mapIndexAt(0, bx + 5, h));
            assertTrue(hasTileFlags(bx + 24, 5, 8));
        }
        // Box {source, x, y}, source {x, y, w, h}: the first box that holds the cell wins.
        MainCanvas.hitBoxes = new int[][] {{1, 0, 0}, {1, 10, 20}, {0, 0, 0}};
        MainCanvas.hitBoxSources = new int[][] {{0, 0, 4, 4}, {2, 3, 5, 2}};
        // (1, 1) falls in box 0 at (0, 0), whose source 1 is 5 by 2 cells starting at (2, 3), so
        // it reads cell (3, 4): 4 * 24 + 3.
        assertEquals(4 * 24 + 3, MainCanvas.mapIndexAt(0, 1, 1));
        assertEquals(3 * 24 + 2, MainCanvas.mapIndexAt(0, 10, 20));
        assertEquals(4 * 24 + 6, MainCanvas.mapIndexAt(0, 14, 21));
        assertEquals(-1, MainCanvas.mapIndexAt(0, 15, 20));
        // (3, 3) lies below box 0's two rows and outside box 1, so box 2 over source 0 answers
        // with (3, 3); (4, 4) is past source 0's 4 by 4 and in no box.
        assertEquals(3 * 24 + 3, MainCanvas.mapIndexAt(0, 3, 3));
        assertEquals(-1, MainCanvas.mapIndexAt(0, 4, 4));
    }

    /**
     * Each record becomes a count byte followed by its values as 16-bit little-endian, keeping
     * only the low 16 bits, so -1 is written as FF FF.
     */
    static byte[] records(int[]... recs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int[] r : recs) {
            b.write(r.length);
            for (int v : r) {
                b.write(v);
                b.write(v >> 8);
            }
        }
        return b.toByteArray();
    }

    /** /b actor records: field counts, the player, path points, enemies; bad records are skipped. */
    @Test
    public void actorRecords() throws Exception {
        LevelHost.load(0);
        GameHost.call("clearGlobals");
        // Hard difficulty is set before loading so the player's record energy of 40 is halved to
        // the 20 checked below.
        MainCanvas.chosenDifficulty = 2;
        // Nine records in the records() format go to loadActors. Five become actors in slots
        // matching their second value, one fills pathPoints[5], and the rest leave no actor.
        MainCanvas.levelData = records(
            new int[] {7, 3, 10, 20},
            new int[] {0, 0, 100, 200, 1, -1, 0, 0, 0, 40, -1},
            new int[] {100, 5, 30, 40, 6},
            new int[] {100, 300, 1, 1, 0},
            new int[] {11, 7, 0, 0},
            new int[] {1, 450, 0, 0, 100, -1, 1, 0, -1, 20, 0},
            new int[] {1, 2, 50, 60, 100, 5, 1, 0, -1, 20, 0},
            new int[] {3, 9, 8, 8, 44},
            new int[] {1, 10, 0, 0, 55, -1, 9, 0, -1, 100, 0});
        GameHost.call("loadActors");
        Geometry[] a = Geometry.levelActors;
        assertEquals(5, MainCanvas.actorCount);
        assertEquals("no extras: the record type", 7, a[3].type);
        assertEquals(0, a[3].properties.length);
        assertEquals(1, a[9].properties.length);
        assertEquals(44, a[9].type);
        GameWorld p = Geometry.player;
        assertSame(p, a[0]);
        assertArrayEquals(new int[] {100 << 8, 200 << 8}, p.position);
        assertEquals("a kind-13 actor; energy halved on hard", 20, p.energy);
        assertEquals(20, p.maxEnergy);
        assertEquals("and so is health", 20, p.health);
        assertTrue("on foot (city 0) it is no mount", p.jetpackActive && p.jetpack.type == 13 && !p.mounted);
        assertSame(p.sprite, MainCanvas.sprites[0]);
        assertArrayEquals(new int[] {30 << 8, 40 << 8, 6}, Geometry.pathPoints[5]);
        assertNull(a[7]);
        assertTrue(a[2] instanceof Enemy && a[2].group == 1);
        assertSame(Geometry.pathPoints[5], ((Enemy) a[2]).path);
        assertSame(Enemy.boss, a[10]);
        assertFalse(Enemy.boss.active);
        assertNull(MainCanvas.levelData);
        // Every mode's real /b data must give a player, mounted exactly in road modes, and a boss
        // only in mode 7. Any enemy with a non-negative properties[1] must have a path.
        for (int m = 0; m < 8; m++) {
            MainCanvas.activeMode = m;
            GameHost.call("clearGlobals");
            GameHost.call("loadActors");
            assertNotNull("mode " + m, Geometry.player);
            assertEquals(MainCanvas.isRoadMode[m], Geometry.player.mounted);
            assertEquals(m == 7, Enemy.boss != null);
            for (Geometry g : Geometry.levelActors) {
                if (g instanceof Enemy && g.properties[1] >= 0) assertNotNull(((Enemy) g).path);
            }
        }
    }

    /** Byte 0 is skipped, then each task is a u16 LE length and its bytes, found by walking. */
    @Test
    public void scriptTaskWalk() throws Exception {
        // Byte 0 is skipped. Length 2 at bytes 1-2 gives task 0 the span 3 to 5, length 3 at bytes
        // 5-6 gives task 1 the span 7 to 10, and length 1 at bytes 10-11 gives task 2 the span 12
        // to 13.
        MainCanvas.scriptData = new byte[] {0, 2, 0, 42, 5, 3, 0, 43, 14, 0, 1, 0, 42};
        int[][] tasks = {{3, 5}, {7, 10}, {12, 13}};
        for (int t = 0; t < 3; t++) {
            assertEquals(true, GameHost.call("startScript", t));
            assertEquals(t, MainCanvas.taskIndex);
            assertEquals(tasks[t][0], MainCanvas.opPos);
            assertEquals(tasks[t][1], MainCanvas.scriptEnd);
            // startScript also sets scriptRunning and a 150-entry actors array, and stopScript
            // clears both.
            assertTrue(MainCanvas.scriptRunning && MainCanvas.actors.length == 150);
        }
        assertEquals(false, GameHost.call("startScript", -1));
        assertEquals(-1, MainCanvas.taskIndex);
        GameHost.call("stopScript");
        assertFalse(MainCanvas.scriptRunning);
        assertNull(MainCanvas.actors);
        for (int m = 0; m < 8; m++) {
            // Scripts are the odd /b entries, 2m + 1 for mode m, and task 0 of each must end
            // inside the script's bytes.
            byte[] s = LevelHost.entry("b", 2 * m + 1);
            MainCanvas.scriptData = s;
            assertEquals(true, GameHost.call("startScript", 0));
            assertTrue("mode " + m, MainCanvas.opPos < MainCanvas.scriptEnd && MainCanvas.scriptEnd <= s.length);
            GameHost.call("stopScript");
        }
    }
}
