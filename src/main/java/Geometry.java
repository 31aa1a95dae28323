/*
 * Holds the actor world's shared state and the base actor. Level actors are built from records,
 * packed each tick by updateAll into objects and enemies, and updated. paintActors then draws them
 * in that packed order, followed by the running script's actors. Positions are 8.8 fixed point: a
 * pixel is shifted left by 8 on the way in and right by 8 when drawn, always against the camera
 * with 8 taken off its y. update calls advance, which steps the animation from the sprite's tick
 * table; the EXIT, CHECKPOINT and MESSAGE kinds then fire once by spending their health. The reset
 * methods drop the statics between levels.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Actor base class, with the statics of the actor world. Positions are 8.8 fixed point. A level
 * record is (record type, id, x, y, extra...) with x and y in pixels; the actor's kind `type` is
 * extra[0] (the record type when there are no extras), and `properties` holds the extras; extra[2]
 * is the /spr sprite (-1: none), extra[3] the animation and extra[5] the energy (data/levels.txt).
 * Plain level actors of kinds EXIT, CHECKPOINT and MESSAGE act once, when the player comes near.
 */
class Geometry {
    /** The player. GameWorld.player is the same field. */
    static GameWorld player;
    /** Level actors by id. */
    static Geometry[] levelActors;
    /** Level actors other than the player, packed by updateAll: objectCount in use. */
    static Geometry[] objects;
    static int objectCount;
    /** The enemies among them: enemyCount in use. */
    static Enemy[] enemies;
    static int enemyCount;
    static Geometry foreground;
    static Geometry[] queue;
    static int queueSize;
    static int[][] pathPoints;
    static byte[] collisionMap;
    static boolean gridBuilt, sceneLocked;
    static int currentTheme, currentThemeAlt;
    static int normalTheme = 0x72D5CD, normalThemeAlt = 0x539E98, specialTheme = 0xFF1F20, specialThemeAlt = 0xE01010;
    static int shakeTimer;
    static int[] shakeX, shakeY;

    /**
     * position[0] is x and position[1] is y, both 8.8: pixel 44 is stored as 44 << 8 = 11264.
     */
    int[] position = new int[2];
    int type, health, state, flags, group, direction, variant, energy, maxEnergy, depth;
    int velX, velY, palette;
    int[] properties;
    boolean active = true, visible = true;
    Sprite sprite;
    /** lastSetAnim is the animation last given to setAnim (the message tabs read it). */
    int anim, loops, lastSetAnim;
    /**
     * Set by advance once the last step has run, and at once when the animation has no steps;
     * setAnim clears it.
     */
    boolean animationDone;
    /** Step of the animation shown, and ticks it has been shown. */
    int step, stepTicks;

    /** Kinds: the level's end (a blinking mini-map dot), a checkpoint, a message (extra[1] its row). */
    static final int EXIT = 36, CHECKPOINT = 40, MESSAGE = 41;

    Geometry() {
    }

    /** A level actor from its record. */
    Geometry(int recordType, int x, int y, int[] extra) {
        // The animation is extra[3] when the record has at least four extras, else 0. The chained
        // constructor places the actor at pixel (x, y) and gives it sprite 1, which the lines
        // below replace.
        this(extra.length > 3 ? extra[3] : 0, x, y);
        // With extras [7, 3] the kind is 7; with no extras it is the record type.
        type = extra.length > 0 ? extra[0] : recordType;
        properties = extra;
        // A negative sprite index, or fewer than three extras, leaves the actor without a sprite,
        // so render draws nothing and advance treats the animation as done.
        sprite = extra.length > 2 && extra[2] >= 0 ? spriteOf(extra[2]) : null;
        // Only a record with six or more extras gets health; otherwise health stays 0 and update
        // never fires an EXIT, CHECKPOINT or MESSAGE actor.
        if (extra.length > 5) health = energy = maxEnergy = extra[5];
        if (type == EXIT) group = 2;
        // If a level has several CHECKPOINT records, the last one built becomes the level's
        // checkpoint.
        if (type == CHECKPOINT) GameWorld.checkpoint = this;
    }

    /** A script actor: animation and pixel position; it is drawn with sprite 1. */
    Geometry(int anim, int x, int y) {
        this.anim = anim;
        sprite = spriteOf(1);
        // Pixels to 8.8: x = 10 becomes 2560.
        position[0] = x << 8;
        position[1] = y << 8;
    }

    /** An actor drawn with MainCanvas.getSprite(spriteId), at a pixel position. */
    Geometry(int spriteId, int x, int y, int p3, int p4, int anim) {
        this(anim, x, y);
        // Replaces the sprite 1 that the chained constructor set.
        sprite = spriteOf(spriteId);
    }

    /** MainCanvas.getSprite(id), or null while no level's sprites are loaded. */
    static Sprite spriteOf(int id) {
        // Lets actors be built before any sprite table exists; they keep a null sprite unless
        // setSprite gives them one.
        return MainCanvas.sprites == null ? null : MainCanvas.getSprite(id);
    }

    static int divide(int a, int b) {
        return a / b;
    }

    static void setViewMode(int m) {
        GameWorld.mode = m;
    }

    /** Centres the mini-map on level actor `id`. */
    static void setTarget(int id, boolean flag) {
        // An id outside levelActors throws; an empty slot leaves the camera target as it was.
        if (levelActors != null && levelActors[id] != null) GameWorld.camTarget = levelActors[id];
    }

    /** Script event 7: the camera closes (n + 1) eighths of its gap a tick (updateCameraTarget). */
    static void setCameraSpeed(int n) {
        player.cameraSpeed = n;
    }

    static void setZoom(int n) {
    }

    static void setLayer(int n) {
    }

    static void setAlpha(int n) {
    }

    /** Packs the level actors into objects and enemies, and updates the active ones. */
    static void updateAll() {
        Geometry[] a = levelActors;
        if (a == null) return;
        // The arrays are sized once, to the number of level actors, and reused every tick;
        // resetStatics nulls them so the next level gets arrays of its own size.
        if (objects == null) {
            objects = new Geometry[a.length];
            enemies = new Enemy[a.length];
        }
        // The counts restart every tick, so an actor removed from levelActors drops out of objects
        // and enemies on the next pass.
        objectCount = enemyCount = 0;
        for (int i = 0; i < a.length; i++) {
            Geometry g = a[i];
            // The player is kept out of the packed list and updated last, after every other actor
            // has moved.
            if (g == null || g == player) continue;
            objects[objectCount++] = g;
            if (g instanceof Enemy) enemies[enemyCount++] = (Enemy) g;
            // Inactive actors are still packed, and drawn if visible; they only skip their update.
            if (g.active) g.update();
        }
        if (player != null) player.update();
    }

    /** Draws the level actors, then the running script's actors. */
    static void paintActors(Graphics g, int camX, int camY) {
        // Uses the packing of the last updateAll, so an actor added since then is drawn from the
        // next tick on.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i].visible) objects[i].render(g, camX, camY);
        }
        for (int i = 0; MainCanvas.actors != null && i < MainCanvas.actors.length; i++) {
            if (MainCanvas.actors[i] != null) MainCanvas.actors[i].render(g, camX, camY);
        }
    }

    /** A line between two 8.8 world points. */
    static void drawBeam(Graphics g, int x1, int y1, int x2, int y2, int direction) {
        // World to screen: the 8.8 point is shifted to pixels and the camera taken off, with 8
        // more off the camera's y, as render does.
        int cx = MainCanvas.cameraX, cy = MainCanvas.cameraY - 8;
        g.setColor(0xFFFFFF);
        g.drawLine((x1 >> 8) - cx, (y1 >> 8) - cy, (x2 >> 8) - cx, (y2 >> 8) - cy);
    }

    /** Where the last tracer ended (pixels), filled by tracer. */
    static int[] hitPoint = new int[2];

    /**
     * Draws a tracer (MainCanvas.addEffect) from pixel (x0, y0) towards (x1, y1), cut short at
     * the first wall (tile bit 8); hitPoint gets its end.
     */
    static void tracer(int x0, int y0, int x1, int y1) {
        // A true result is treated as no wall met, so the tracer runs to (x1, y1); otherwise
        // hitPoint keeps the end that sweepPath left in it.
        if (MainCanvas.sweepPath(x0, y0, x1, y1, 8, hitPoint)) {
            hitPoint[0] = x1;
            hitPoint[1] = y1;
        }
        // drawEffects shifts by cameraY where actors are drawn at cameraY - 8: the origin's y gets
        // the 8 back, so the line lies over the actors.
        MainCanvas.addEffect(1, hitPoint[0] - x0, hitPoint[1] - y0, x0 << 16 | y0 + 8 & 0xFFFF);
    }

    /** Loses n health, to 0 at least; at 0 it dies. */
    void hurt(int n) {
        // A dead actor takes no more damage, so die runs once per death.
        if (health <= 0) return;
        health -= n;
        if (health <= 0) {
            // Clamped: 5 health hit by 8 ends at 0, not -3.
            health = 0;
            die();
        }
    }

    void die() {
    }

    static void clearActors() {
        // Only the counts and the foreground are cleared; the arrays and levelActors keep their
        // references.
        objectCount = enemyCount = 0;
        foreground = null;
    }

    static void resetLevel() {
        shakeTimer = 0;
        shakeX = shakeY = null;
    }

    /** Drops every actor reference of the last level. */
    static void resetStatics() {
        // With objects null, the next updateAll allocates arrays sized to the new level.
        objects = null;
        enemies = null;
        objectCount = enemyCount = 0;
        foreground = null;
        pathPoints = null;
        queue = null;
        queueSize = 0;
        // These would otherwise still point at actors of the old level.
        GameWorld.hook = GameWorld.checkpoint = GameWorld.statusActor = GameWorld.camTarget = null;
        Enemy.boss = null;
    }

    static void releaseResources() {
    }

    static void buildGrid(int mapWidth, int mapHeight, int cellW, int cellH, byte[] collision) {
    }

    static Geometry spawn(int kind, int p1, int x, int y, int p4, int p5, Geometry owner) {
        Geometry g = new Geometry();
        g.type = kind;
        g.position[0] = x;
        g.position[1] = y;
        return g;
    }

    /** Id of the first level actor of that kind, or -1. */
    static int lookup(int kind) {
        // The null check sits in the loop condition, so with no level loaded the result is -1.
        for (int i = 0; levelActors != null && i < levelActors.length; i++) {
            if (levelActors[i] != null && levelActors[i].type == kind) return i;
        }
        return -1;
    }

    /** {x, y} in 8.8, then the record's extras. */
    static int[] makePathPoint(int x, int y, int[] extra) {
        // Extras [5, 6] at pixel (3, 4) give {768, 1024, 5, 6}.
        int[] p = new int[extra.length + 2];
        p[0] = x << 8;
        p[1] = y << 8;
        System.arraycopy(extra, 0, p, 2, extra.length);
        return p;
    }

    static int[] statsFor(int mount) {
        return new int[2];
    }

    static void setItem(int[] items, int item, int count) {
    }

    boolean hasReached(int max) {
        return health >= max;
    }

    void raise(int max, int step) {
        // Adds step but stops at max: health 8, step 5, max 10 gives 10.
        health = health + step > max ? max : health + step;
    }

    void reactivate() {
    }

    void refresh() {
    }

    void open() {
    }

    void close() {
    }

    void setSprite(Sprite s, int a) {
        sprite = s;
        // setAnim restarts the new animation from step 0.
        setAnim(a);
    }

    void setAnim(int a) {
        // Resetting step and ticks keeps advance from indexing a step that the new animation may
        // not have.
        anim = lastSetAnim = a;
        animationDone = false;
        step = stepTicks = 0;
    }

    boolean isActive() {
        return active;
    }

    void setMode(int m) {
        state = m;
    }

    void setLoopCount(int n) {
        loops = n;
    }

    /**
     * Advances the animation; a script actor (no record) moves by its speed. An EXIT, CHECKPOINT
     * or MESSAGE actor with health acts when the player is within 12 pixels and spends its health:
     * the exit opens the results, the checkpoint saves, the message shows and freezes play.
     */
    void update() {
        // Every kind advances its animation, and it does so before moving.
        advance();
        // Level actors, which have properties, do not move by velX and velY here.
        if (properties == null) {
            position[0] += velX;
            position[1] += velY;
        }
        // Fires only for the three kinds, and only while the actor still has health and the player
        // is alive and within 12 pixels; the distance is compared in 8.8, as 3072.
        if (type != EXIT && type != CHECKPOINT && type != MESSAGE || health <= 0 || player == null || player.health <= 0
                || !MainCanvas.isWithinDistance(position, player.position, 12 << 8)) return;
        // A message waits while play is frozen or when its row fails to load. It keeps its health,
        // so it can fire on a later tick.
        if (type == MESSAGE && (MainCanvas.isFrozen || !MainCanvas.loadMessage(properties[1], 0))) return;
        // Spending the health makes the actor fire only once.
        health = 0;
        if (type == EXIT) GameWorld.endLevel();
        if (type == CHECKPOINT) MainCanvas.saveState();
        if (type == MESSAGE) MainCanvas.isFrozen = true;
    }

    /**
     * Shows each step of the animation for its ticks; after the last, animationDone, and it holds
     * the last step with loop count 1, else starts again.
     */
    void advance() {
        // No sprite, or an empty or unknown animation, counts as zero steps.
        int n = sprite == null ? 0 : sprite.stepCount(anim);
        // A step's ticks are the odd entries of the pairs; with t = 3, the step stays for two
        // calls and the third call moves on.
        if (n == 0 || ++stepTicks < sprite.anims[anim][step * 2 + 1]) {
            // An animation without steps counts as done at once, so drawAndUpdate callers waiting
            // on it do not wait forever.
            animationDone |= n == 0;
            return;
        }
        stepTicks = 0;
        // With 3 steps, the step after step 2 is 2 again when loops is 1 and 0 otherwise;
        // animationDone is set either way.
        if (++step >= n) {
            step = loops == 1 ? n - 1 : 0;
            animationDone = true;
        }
    }

    /** Draws at the position on the world view. */
    void render() {
        // Same camera offset as paintActors uses, 8 above cameraY.
        render(MainCanvas.screenGraphics, MainCanvas.cameraX, MainCanvas.cameraY - 8);
    }

    /** Draws at the position minus (offX, offY). */
    void render(Graphics g, int offX, int offY) {
        // The position goes from 8.8 to pixels before the offset is taken off; a step out of range
        // for the animation draws nothing.
        if (sprite != null) sprite.paintAnimFrame(g, anim, step, (position[0] >> 8) - offX, (position[1] >> 8) - offY, 0, 0, 0);
    }

    /** Draws at screen (x, y), advances, and tells whether the animation has ended. */
    boolean drawAndUpdate(Graphics g, int x, int y) {
        // Draws the step held before this tick's advance, then updates.
        if (sprite != null) sprite.paintAnimFrame(g, anim, step, x, y, 0, 0, 0);
        update();
        return animationDone;
    }

    void paintOverlay(Graphics g) {
        // Same camera offset as render().
        render(g, MainCanvas.cameraX, MainCanvas.cameraY - 8);
    }
}
