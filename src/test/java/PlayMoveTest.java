/*
 * Walks the player around city 0 with held keys. After each walk it checks that the player stands
 * on passable tiles and that the camera, a 132 by 147 pixel view, lies inside the map and contains
 * the player. Positions are fixed point with 8 fraction bits and tiles are 8 pixels, so pixel >> 3
 * is the tile. PauseMenuTest and RoadRideTest reuse hold, and cameraWithNoEnemyNear repeats the
 * checks in city 1 after its script.
 */
import static org.junit.Assert.*;
import org.junit.Before;
import org.junit.Test;

/** In play in city 0 the player walks with the keys, faces its way, stops at walls; the camera follows. */
public class PlayMoveTest {
    static int x() {
        // The x position in whole pixels, dropping the 8 fraction bits.
        return Geometry.player.position[0] >> 8;
    }

    static int y() {
        return Geometry.player.position[1] >> 8;
    }

    /** Holds the key for n ticks of the game loop, then lets it go. */
    static void hold(int key, int n) throws Exception {
        // The canvas's key handlers are called directly so the key stays down across n ticks. The
        // two ticks after the release let it take effect before the caller reads any position.
        MainCanvas.instance.keyPressed(key);
        GameHost.ticks(n);
        MainCanvas.instance.keyReleased(key);
        GameHost.ticks(2);
    }

    /** The player's 8 x 8 box lies on passable cells, and the camera's view is inside the map. */
    static void check() {
        // The box spans x-4 to x+3 in pixels, and minus binds tighter than >>. At x = 44 that is
        // (40 >> 3) = 5 to (47 >> 3) = 5, one column.
        for (int cx = x() - 4 >> 3; cx <= x() + 3 >> 3; cx++) {
            for (int cy = y() - 4 >> 3; cy <= y() + 3 >> 3; cy++) assertTrue("off walls", MainCanvas.isTilePassable(cx, cy));
        }
        // 132 and 147 are the view's width and height in pixels; the map size is in tiles, hence
        // the times 8.
        assertTrue("camera in the map", MainCanvas.cameraX >= 0 && MainCanvas.cameraX + 132 <= MainCanvas.mapWidth * 8
            && MainCanvas.cameraY >= 0 && MainCanvas.cameraY + 147 <= MainCanvas.mapHeight * 8);
        int sx = x() - MainCanvas.cameraX, sy = y() - MainCanvas.cameraY;
        assertTrue("the player in view: " + sx + "," + sy, sx >= 0 && sx < 132 && sy >= 0 && sy < 147);
    }

    /** Each test starts from the menu; the one before may have left the game in play. */
    @Before
    public void menu() throws Exception {
        GameHost.start();
        // A test left in play (state 3) is quit first, so newGameToPlay always starts from the
        // menu.
        if (MainCanvas.currentState == 3) LevelHost.quitToMenu();
    }

    @Test(timeout = 120000)
    public void walk() throws Exception {
        LevelHost.newGameToPlay();
        GameHost.ticks(12);
        // The key holds below begin only after levelTimer has run down to zero or below.
        assertTrue(MainCanvas.levelTimer <= 0);
        // The player starts at cell (5, 18) of a room; a street leads right along rows 18-19.
        assertEquals(44, x());
        assertEquals(148, y());
        int camX = MainCanvas.cameraX;
        hold(GameHost.RIGHT, 6);
        assertTrue("right moves right", x() > 44);
        assertEquals("and not down", 148, y());
        assertEquals("faces right", 2, Geometry.player.direction);
        check();
        hold(GameHost.RIGHT, 60);
        int stop = x();
        hold('6', 8); // the digit 6 is right too
        assertEquals("a wall stops it", stop, x());
        // x+4 is the first pixel past the box's right edge, x+3; shifting it by 3 gives the tile
        // to the right.
        assertFalse("the cell past its right edge is a wall", MainCanvas.isTilePassable(x() + 4 >> 3, y() >> 3));
        assertFalse("it does not move while no key is held", Geometry.player.isMoving());
        check();
        assertTrue("the camera followed", MainCanvas.cameraX > camX);
        hold('2', 8);
        assertTrue("2 moves up", y() < 148);
        assertEquals("faces up", 0, Geometry.player.direction);
        check();
        hold(GameHost.LEFT, 8); // the street going up is two cells wide
        assertTrue("left", x() < stop);
        // x-5 is one pixel left of the box's left edge, x-4.
        assertFalse("to the wall", MainCanvas.isTilePassable(x() - 5 >> 3, y() >> 3));
        assertEquals("faces left", 6, Geometry.player.direction);
        int y = y();
        hold(GameHost.DOWN, 40);
        assertTrue("down", y() > y);
        assertEquals("faces down", 4, Geometry.player.direction);
        check();
    }

    /**
     * City 1: its script holds the player for 30 ticks and quickens the camera; then, with its
     * enemies dead, the camera follows the walking player (no enemy draws it).
     */
    @Test(timeout = 120000)
    public void cameraWithNoEnemyNear() throws Exception {
        // continueToPlay(1) starts city 1, whose script holds the player for a while.
        LevelHost.continueToPlay(1);
        GameHost.ticks(12); // the letterbox opens
        int x = x();
        hold(GameHost.RIGHT, 6);
        assertEquals("held by the script", x, x());
        GameHost.ticks(20);
        assertEquals("let go", 0, Geometry.player.disableMovement);
        assertEquals("event 7: the camera's speed", 5, Geometry.player.cameraSpeed);
        // The loop runs up to enemyCount, the live count, not the array's length.
        for (int i = 0; i < Geometry.enemyCount; i++) Geometry.enemies[i].hurt(1000);
        hold(GameHost.DOWN, 4); // to the street's rows 7-8, clear of the message spot at row 6
        hold(GameHost.RIGHT, 40);
        assertTrue("walked on along the street: " + x(), x() > 160);
        check();
    }
}
