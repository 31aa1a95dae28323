/*
 * Continues into city 2, where the player starts mounted on the jeep and shares its position
 * array. It drives along the road's scroll path, checks that the camera locks to that path, then
 * moves the player to pixel row 179, which ends the level.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** City 2: the player drives the jeep up the road, the camera on its path; the top ends the level. */
public class RoadRideTest {
    @Test(timeout = 180000)
    public void ride() throws Exception {
        LevelHost.continueToPlay(2);
        GameWorld p = Geometry.player;
        // The == test is on identity: the mount and the player share one array, so moving one
        // moves both.
        assertTrue("on the jeep", p.mounted && p.mount.position == p.position);
        PlayMoveTest.hold(GameHost.DOWN, 10);
        // The path's start y is in pixels, so it is compared with the position shifted right by 8.
        assertTrue("not below the path's start", p.position[1] >> 8 <= MainCanvas.scrollPaths[0][1]);
        int y = p.position[1];
        PlayMoveTest.hold(GameHost.UP, 20);
        assertTrue("drives up", y - p.position[1] >= 60 << 8);
        assertEquals("the camera's left edge on the path", 420, MainCanvas.cameraX);
        assertEquals("the view's top 117 pixels above", (p.position[1] >> 8) - 117, MainCanvas.cameraY);
        Geometry.enemies[0].hurt(1000);
        assertEquals("the jeep shows the player's health", p.health, p.mount.health);
        // 179 << 8 puts the player at pixel row 179 in fixed point.
        p.position[1] = 179 << 8;
        GameHost.ticks(2);
        assertEquals("results", 5, MainCanvas.currentState);
    }
}
