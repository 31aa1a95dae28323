/*
 * Enemy actors walk a loop of path points and shoot the player when close enough with nothing in
 * between, while the statics keep the boss, the alert countdown and the tick of the last kill.
 * Each enemy is built from its record, linkPath must run once every path point is loaded, update
 * runs every tick, and die counts the kill and ends the level when the boss falls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor, with the alert countdown and the boss.
 */
final class Enemy extends Geometry {
    static Enemy boss;
    /** Alert countdown in ticks; alerted clears once it falls under 50. */
    static int timer;
    static boolean alerted;
    /** The path point this enemy walks to first (linkPath), or null. */
    int[] path;
    /** Ticks until the next shot. */
    int cooldown;

    /** Group 1 (the mini-map's enemies); kind 55 is the boss, waiting inactive. */
    Enemy(int recordType, int x, int y, int[] extra) {
        super(recordType, x, y, extra);
        group = 1;
        if (type == 55) {
            boss = this;
            active = false;
        }
    }

    static void reset() {
        timer = 0;
        alerted = false;
        // -1000 keeps the first kill of a level from counting as a combo.
        lastKill = -1000;
    }

    /** The boss's health: a red bar right of its name, 60 pixels when full. */
    static void drawBossBar(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(0x401010);
        g.fillRect(33, 17, 62, 6);
        g.setColor(0xE02020);
        // The width scales with the health left: 30 of 100 health gives 18 pixels.
        g.fillRect(34, 18, boss.health * 60 / boss.maxEnergy, 4);
    }

    /** Connects the enemy to its path, once all path points exist. */
    void linkPath() {
        // properties[1] is the first path point's index; an index out of range leaves the enemy
        // standing still.
        int p = properties.length > 1 ? properties[1] : -1;
        path = p >= 0 && p < pathPoints.length ? pathPoints[p] : null;
    }

    /**
     * Walks to its path point at half a pixel a tick, then on to the point's next; shoots at the
     * player every 30 ticks while it is within 64 pixels and no wall is between them.
     */
    void update() {
        super.update();
        if (health <= 0) return;
        velX = velY = 0;
        if (path != null) {
            int dx = path[0] - position[0], dy = path[1] - position[1];
            // Positions are 8.8, so 128 is half a pixel: once that close it snaps onto the point
            // and takes the point's next, staying there if the next is missing.
            if (Math.abs(dx) <= 128 && Math.abs(dy) <= 128) {
                position[0] = path[0];
                position[1] = path[1];
                int n = path.length > 2 ? path[2] : -1;
                if (n >= 0 && n < pathPoints.length && pathPoints[n] != null) path = pathPoints[n];
            } else {
                // Each axis is clamped on its own, so a diagonal move covers both at once.
                velX = dx > 128 ? 128 : dx < -128 ? -128 : dx;
                velY = dy > 128 ? 128 : dy < -128 ? -128 : dy;
                position[0] += velX;
                position[1] += velY;
                direction = GameWorld.FACING[(velY > 0 ? 1 : velY < 0 ? -1 : 0) * 3 + (velX > 0 ? 1 : velX < 0 ? -1 : 0) + 4];
            }
        }
        if (cooldown > 0) cooldown--;
        GameWorld p = player;
        // Distances are compared in 8.8 units, hence the shift.
        if (cooldown > 0 || p == null || p.health <= 0 || !MainCanvas.isWithinDistance(position, p.position, 64 << 8)) return;
        int x = position[0] >> 8, y = position[1] >> 8, px = p.position[0] >> 8, py = p.position[1] >> 8;
        if (!MainCanvas.isPathClear(x, y, px, py, 8)) return;
        cooldown = 30;
        tracer(x, y, px, py);
        p.hurt(4);
    }

    /** Tick of the last kill. */
    static int lastKill = -1000;

    /**
     * Stops; the mini-map hides it (kind 101 state 5, 103 state 3, 104 state 0, others 7). It
     * counts a kill for the results (MainCanvas.killCount), and a combo (comboCount) when
     * it falls within 40 ticks of the kill before; the boss's death ends the level.
     */
    void die() {
        velX = velY = 0;
        state = type == 101 ? 5 : type == 103 ? 3 : type == 104 ? 0 : 7;
        MainCanvas.killCount++;
        // Kills at ticks 100 and 130 are 30 apart, so the second counts as a combo.
        if (MainCanvas.elapsedSince(lastKill) < 40) MainCanvas.comboCount++;
        lastKill = MainCanvas.frameCount;
        if (this == boss) GameWorld.endLevel();
    }

    void setState(int s) {
        state = s;
    }
}
