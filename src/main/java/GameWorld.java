/*
 * The player actor: each tick update starts the pending script, wakes the boss when close, reads
 * the keys to walk and fire, and on a road city keeps the jeep on the camera's path. The statics
 * hold per-level flags cleared by reset and the script event hooks that add and remove effects in
 * MainCanvas.effectsMain.
 */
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

    /** Set when a level starts or restarts (not on a retry): the player then starts script task 0. */
    static boolean scriptPending;

    static void start() {
        scriptPending = true;
    }

    /**
     * Per-level world state; actors loaded by then are kept. The hero camera comes back, as a script
     * stopped half-way leaves its own camera mode.
     */
    static void reset() {
        MainCanvas.setCameraMode(0);
        mode = 0;
        scriptIndex = -1;
        levelEnded = false;
        hookActive = targetActive = false;
        camTarget = player;
        clearEffects();
    }

    /** Opens the results (state 5) once, from play. */
    static void endLevel() {
        // Ending only once and only from play keeps a boss death and a road's end from opening the
        // results twice.
        if (levelEnded || MainCanvas.currentState != 3) return;
        levelEnded = true;
        MainCanvas.openResults();
    }

    /** At no health the death menu opens (state 4). */
    void die() {
        MainCanvas.openDeathMenu();
    }

    /** Script event 0: the player stands, and the camera holds (updateCamera), until unlockHero. */
    static void lockHero() {
        player.disableMovement = 1;
    }

    static void unlockHero() {
        player.disableMovement = 0;
    }

    /**
     * Script event 20: effect animation a of the effect sprite (12) where the player stands. The
     * effect slots (MainCanvas.addEffect) restart their animation each frame, so one of more than
     * one tick stays until removeEffect or clearEffects.
     */
    static void playEffect(int a) {
        // The animation goes in bits 8 to 15, which removeEffect matches.
        MainCanvas.addEffect(0, player.position[0], player.position[1], a << 8);
    }

    /** Script event 23: effect animation a on the actor chosen by event 15 (camTarget). */
    static void spawnEffect(int a) {
        MainCanvas.addEffect(0, camTarget.position[0], camTarget.position[1], a << 8);
    }

    /** Script event 25: ends the effects of animation a. */
    static void removeEffect(int a) {
        int[] e = MainCanvas.effectsMain;
        // Slot 0 holds the live count, then one triple per effect from index 3, whose first value
        // holds the animation in bits 8 to 15 and -1 when free; each freed slot lowers the count,
        // and a below 0 frees all of them.
        for (int i = 3; i < e.length; i += 3) {
            if (e[i] != -1 && (a < 0 || (e[i] & 0xFF00) >> 8 == a)) {
                e[i] = -1;
                e[0]--;
            }
        }
    }

    /** Script event 21: ends every effect. */
    static void clearEffects() {
        removeEffect(-1);
    }

    static void advanceScreen() {
    }

    static void setScreen(int n) {
    }

    void equip() {
    }

    /**
     * With its kind-13 actor (the record's jetpack), the player starts at its energy as scaled by
     * the difficulty. On a road city that actor is the jeep, taken as the mount the HUD reads; the
     * camera then follows the road's path (moveMode 2).
     */
    void refresh() {
        if (mount != null || jetpack == null) return;
        // Off a road mount stays null, so every call sets the health again.
        health = energy;
        if (!MainCanvas.isRoadMode[MainCanvas.activeMode]) return;
        mount = jetpack;
        mounted = true;
        moveMode = 2;
        // The jeep shares the player's position array, so it moves with the player.
        mount.position = position;
        mount.health = energy;
    }

    /** Facing for (dy + 1) * 3 + dx + 1: 0 up, then clockwise to 7 up-left. */
    static final byte[] FACING = { 7, 0, 1, 6, 0, 2, 5, 4, 3 };

    /**
     * Starts script task 0 on the first tick of a level (not after a retry); scriptIndex tells
     * whether a script runs (city 0's tutorial mark waits for -1). Coming within 96 pixels wakes
     * the boss.
     */
    void update() {
        super.update();
        velX = velY = 0;
        if (this != player) return;
        if (scriptPending) {
            scriptPending = false;
            MainCanvas.startScript(0);
        }
        scriptIndex = MainCanvas.scriptRunning ? 0 : -1;
        Enemy b = Enemy.boss;
        // 96 << 8 is 96 pixels in 8.8.
        if (b != null && !b.active && b.health > 0 && MainCanvas.isWithinDistance(position, b.position, 96 << 8)) b.active = true;
        if (disableMovement == 0) walk();
        if (moveMode == 2) ride();
    }

    /**
     * Fires (5, Enter); walks (on a road, drives the jeep) with the arrows and 2/4/6/8, 3 pixels a
     * tick (4 mounted), faces that way, and stops at walls (tile bit 8); velX and velY tell the
     * camera it moves.
     */
    void walk() {
        if (MainCanvas.isJustPressed(16416)) fire();
        int dx = (MainCanvas.isHeld(8256) ? 1 : 0) - (MainCanvas.isHeld(4112) ? 1 : 0);
        int dy = (MainCanvas.isHeld(2304) ? 1 : 0) - (MainCanvas.isHeld(1028) ? 1 : 0);
        if (dx == 0 && dy == 0) return;
        // The index counts rows from up to down: right and up give dy -1, dx 1, index 2, facing 1
        // (up-right).
        direction = FACING[dy * 3 + dx + 4];
        // In 8.8, 768 is 3 pixels and 1024 is 4.
        int speed = mounted ? 1024 : 768;
        velX = dx * speed;
        velY = dy * speed;
        // The axes step apart, so a wall on one axis still lets the player slide along the other.
        step(0, velX);
        step(1, velY);
    }

    /**
     * On a road the jeep shows the player's health, stays at or above the path's first point (the
     * camera follows the path only from there) and ends the level at its last point.
     */
    void ride() {
        int[] path = MainCanvas.scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]];
        mount.health = health;
        // The road runs towards smaller y, so a y past the path's first point is pulled back to
        // it.
        if (position[1] > path[1] << 8) position[1] = path[1] << 8;
        if (position[1] >> 8 <= path[path.length - 1]) endLevel();
    }

    /** Unit steps for the facings 0-7 (up, then clockwise). */
    static final byte[] DIR_X = { 0, 1, 1, 1, 0, -1, -1, -1 }, DIR_Y = { -1, -1, 0, 1, 1, 1, 0, -1 };
    /** Shots fired by the player. */
    static int shots;

    /**
     * Fire (5, Enter): a tracer 96 pixels along the facing, cut at walls; the nearest living enemy
     * whose 10 x 12 box it crosses loses 10 health.
     */
    void fire() {
        int x = position[0] >> 8, y = position[1] >> 8;
        // tracer leaves the shot's end in hitPoint, which the hit test below reads.
        tracer(x, y, x + DIR_X[direction] * 96, y + DIR_Y[direction] * 96);
        shots++;
        int ex = hitPoint[0], ey = hitPoint[1], best = 1 << 30;
        Enemy hit = null;
        int[] box = new int[4];
        for (int i = 0; i < enemyCount; i++) {
            Enemy e = enemies[i];
            if (e.health <= 0 || !e.active) continue;
            int cx = e.position[0] >> 8, cy = e.position[1] >> 8;
            box[0] = cx - 5;
            box[1] = cy - 6;
            box[2] = cx + 5;
            box[3] = cy + 6;
            // Manhattan distance from the player picks the nearest enemy.
            int d = Math.abs(cx - x) + Math.abs(cy - y);
            // containsPoint also hits an enemy that stands on the muzzle.
            if (d < best && (MainCanvas.containsPoint(box, x, y) || MainCanvas.traceLine(x, y, ex, ey, box, null))) {
                best = d;
                hit = e;
            }
        }
        if (hit != null) hit.hurt(10);
    }

    /** Moves by v (8.8) along axis 0 (x) or 1 (y), as far as the box stays off wall cells. */
    void step(int axis, int v) {
        // Tries the whole move, then one pixel less each time, and takes the first that fits: 3
        // pixels blocked at 3 and 2 moves 1 pixel (256), and a move of 0 does nothing.
        int d = v < 0 ? -256 : 256;
        for (; v * d > 0; v -= d) {
            int x = position[0] + (axis == 0 ? v : 0), y = position[1] + (axis == 1 ? v : 0);
            if (fits(x >> 8, y >> 8)) {
                position[axis] += v;
                return;
            }
        }
    }

    /** Whether the box around pixel (x, y), 8 x 8 (12 x 18 on the jeep), is on passable cells. */
    boolean fits(int x, int y) {
        int w = mounted ? 6 : 4, h = mounted ? 9 : 4;
        // + binds tighter than >>, so this is (x - w) >> 3: x 20 with w 4 spans cells 2 to 2, x 21
        // spans cells 2 and 3.
        for (int cx = x - w >> 3; cx <= x + w - 1 >> 3; cx++) {
            for (int cy = y - h >> 3; cy <= y + h - 1 >> 3; cy++) {
                if (!MainCanvas.isTilePassable(cx, cy)) return false;
            }
        }
        return true;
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
