import javax.microedition.lcdui.Graphics;

/**
 * Enemy actor, with the alert countdown and the boss.
 */
final class Enemy extends Geometry {
    static Enemy boss;
    /** Alert countdown in ticks; alerted clears once it falls under 50. */
    static int timer;
    static boolean alerted;

    Enemy(int recordType, int x, int y, int[] extra) {
        super(recordType, x, y, extra);
    }

    static void reset() {
        timer = 0;
        alerted = false;
    }

    static void drawBossBar(Graphics g) {
    }

    /** Connects the enemy to its path, once all path points exist. */
    void linkPath() {
    }

    void setState(int s) {
        state = s;
    }
}
