/*
 * Checks enemy movement and shooting in city 0. Two guards are found by their map cell; one is
 * watched walking its path, and the player is placed beside the other to fire twice, once with '5'
 * and once with FIRE. Shots are counted by GameWorld.shots, and hits are read from health.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** In play in city 0 enemies walk their paths; fire hits and kills the enemy in line; enemies shoot back. */
public class PlayFireTest {
    /**
     * Shifting right by 11 turns fixed point into an 8-pixel cell (8 bits for pixels, 3 more for
     * the cell). For example, x = 30720 gives 30720 >> 11 = 15. Returns null when no enemy is in
     * that cell.
     */
    static Enemy enemyAt(int cx, int cy) {
        for (int i = 0; i < Geometry.levelActors.length; i++) {
            Geometry g = Geometry.levelActors[i];
            if (g instanceof Enemy && g.position[0] >> 11 == cx && g.position[1] >> 11 == cy) return (Enemy) g;
        }
        return null;
    }

    @Test(timeout = 120000)
    public void fire() throws Exception {
        LevelHost.newGameToPlay();
        // The two guards (kind 100) start at cells (15, 4) and (15, 23) and walk right first.
        Enemy a = enemyAt(15, 4), b = enemyAt(15, 23);
        assertNotNull(a);
        assertNotNull(b);
        assertEquals(20, b.health);
        int ax = a.position[0], ay = a.position[1];
        GameHost.ticks(20);
        assertTrue("walks right along its path: " + (a.position[0] - ax), a.position[0] > ax);
        assertEquals("on the row", ay, a.position[1]);
        assertEquals("faces right", 2, a.direction);

        // The player stands 32 pixels right of guard b, facing left, and fires twice.
        GameWorld p = Geometry.player;
        int health = p.health;
        p.position[1] = b.position[1];
        // 32 << 8 is 32 pixels in fixed point, and direction 6 is left, as PlayMoveTest asserts.
        p.position[0] = b.position[0] + (32 << 8);
        p.direction = 6;
        int shots = GameWorld.shots;
        GameHost.press('5');
        assertEquals("one shot", shots + 1, GameWorld.shots);
        // Each hit takes 10 here: 20 becomes 10, and the second shot brings it to 0.
        assertEquals("hit", 10, b.health);
        // hitPoint is in pixels, so it is compared with the player's position shifted right by 8.
        assertEquals("the tracer ends left of the player", p.position[1] >> 8, Geometry.hitPoint[1]);
        assertTrue(Geometry.hitPoint[0] < p.position[0] >> 8);
        GameHost.press(GameHost.FIRE);
        assertEquals("Enter fires too", shots + 2, GameWorld.shots);
        assertEquals("killed", 0, b.health);
        assertEquals("dead guard state: off the mini-map", 7, b.state);
        int bx = b.position[0];
        GameHost.ticks(10);
        // Ten ticks with no change in x show that the dead guard no longer walks its path.
        assertEquals("it stops", bx, b.position[0]);
        assertTrue("guard b shot the player while it lived: " + p.health + " of " + health, p.health < health);
    }
}
