import javax.microedition.lcdui.Graphics;

/**
 * The player actor, with the statics of the game world (view, camera, hook, checkpoint, script
 * screens). The player itself is Geometry.player.
 */
final class GameWorld extends Geometry {
    /** How far the camera leads the player, (x, y) per facing pair: up, right, down, left. */
    static int[] cameraOffsets = { -66, -97, -42, -73, -66, -49, -90, -73 };
    /** View mode; 3 letterboxes the view. */
    static int mode;
    /** Running script, -1 for none. */
    static int scriptIndex = -1;
    static boolean useBackBuffer, altMapActive, levelEnded, eventFlag, mountAvailable;
    static boolean hookActive, targetActive;
    /** Hook, checkpoint, status icon actor and the actor the mini-map and back buffer centre on. */
    static Geometry hook, checkpoint, statusActor, camTarget;
    static Geometry menu, screen, focusActor, instance;

    boolean mounted, jetpackActive, halvedDirection, facingLocked;
    Geometry mount, jetpack, target;
    int[] items, stats, sizes;
    int jumpTimer, actionState, linked, disableMovement, moveMode, cameraSpeed, lockedDirection;

    GameWorld(int recordType, int x, int y, int[] extra) {
        super(recordType, x, y, extra);
        items = new int[2];
        stats = statsFor(0);
        sizes = new int[2];
    }

    static void start() {
    }

    /** Per-level world state; actors loaded by then are kept. */
    static void reset() {
        mode = 0;
        scriptIndex = -1;
        hookActive = targetActive = false;
        camTarget = player;
    }

    static void lockHero() {
    }

    static void unlockHero() {
    }

    static void playEffect(int id) {
    }

    static void spawnEffect(int id) {
    }

    static void removeEffect(int id) {
    }

    static void clearEffects() {
    }

    static void advanceScreen() {
    }

    static void setScreen(int n) {
    }

    void equip() {
    }

    /** Takes the jeep of a road city (the record's jetpack) as the mount the HUD reads. */
    void refresh() {
        if (mount == null && jetpack != null) {
            mount = jetpack;
            mounted = true;
            mount.position = position;
            mount.health = energy;
        }
    }

    void moveTo(int x, int y) {
        position[0] = x;
        position[1] = y;
    }

    boolean isMoving() {
        return velX != 0 || velY != 0;
    }

    /** Draws what goes over the world (the player sprite itself is drawn by render). */
    void draw(Graphics g) {
    }
}
