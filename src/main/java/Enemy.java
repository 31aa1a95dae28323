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
    }

    static void drawBossBar(Graphics g) {
    }

    /** Connects the enemy to its path, once all path points exist. */
    void linkPath() {
        int p = properties.length > 1 ? properties[1] : -1;
        path = p >= 0 && p < pathPoints.length ? pathPoints[p] : null;
    }

    void setState(int s) {
        state = s;
    }
}
