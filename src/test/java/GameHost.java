/*
 * Runs the MIDlet once per JVM in MicroEmulator's headless mode and lets tests drive it through
 * the canvas's key handlers. Tests read it through MainCanvas statics and reflection. Every wait
 * polls shared statics such as frameCount, currentState and cursor against a deadline and returns
 * instead of failing, so callers check the result or the state afterwards. press sends key down
 * and key up with two loop ticks after each, so the game sees both.
 */
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/** Starts the game once per test JVM in MicroEmulator headless and drives it through its canvas. */
final class GameHost {
    /**
     * Negative codes go to keyPressed as they are; number keys are sent as their characters, as in
     * press('5').
     */
    static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26, BACK = -1, SELECT = -4;

    static void start() throws Exception {
        start("game.jad");
    }

    /** Starts the game with that JAD; options go to MicroEmulator first (e.g. --rms file). */
    static synchronized void start(String jad, String... options) throws Exception {
        // Returns at once when a canvas already exists, so all tests share one running game.
        if (MainCanvas.instance != null) return;
        String[] base = {"--device", "device/device.xml", "--appclassloader", "system", "GloftGRAW2",
            "--propertiesjad", jad};
        // Options come first, then the fixed arguments: start(jad, "--rms", f) passes --rms f
        // --device ... --propertiesjad jad.
        String[] args = new String[options.length + base.length];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(base, 0, args, options.length, base.length);
        Headless.main(args);
        // Waits up to 20 seconds for the canvas; a timeout is left for the caller to notice.
        long end = System.currentTimeMillis() + 20000;
        while (MainCanvas.instance == null && System.currentTimeMillis() < end) Thread.sleep(50);
    }

    /** Waits for n ticks of the game loop. */
    static void ticks(int n) throws InterruptedException {
        // Counts loop frames, so the wait follows the game's pace; after 5 s plus 200 ms per tick
        // it returns anyway.
        int end = MainCanvas.frameCount + n;
        long limit = System.currentTimeMillis() + 5000 + n * 200L;
        while (MainCanvas.frameCount < end && System.currentTimeMillis() < limit) Thread.sleep(10);
    }

    /** Presses and releases a key, a few ticks each, as a player would. */
    static void press(int keyCode) throws InterruptedException {
        MainCanvas.instance.keyPressed(keyCode);
        // Held two ticks so the loop sees the key down before the release.
        ticks(2);
        MainCanvas.instance.keyReleased(keyCode);
        ticks(2);
    }

    /** Waits until the game is in state s; true if it got there within ms. */
    static boolean waitState(int s, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (MainCanvas.currentState != s && System.currentTimeMillis() < end) Thread.sleep(20);
        // The state is read again after the loop, so a state reached right at the deadline still
        // counts.
        return MainCanvas.currentState == s;
    }

    /** Starts the game and walks it to the main menu the way a player does. */
    static void toMenu() throws Exception {
        start();
        long end = System.currentTimeMillis() + 40000;
        // Stops at state 13 or after 40 s; states not handled below just wait.
        while (MainCanvas.currentState != 13 && System.currentTimeMillis() < end) {
            int s = MainCanvas.currentState;
            // State 11 takes select, 12 the 5 key, and 14, 19, 20 and 23 are left with back.
            if (s == 11) press(SELECT);
            else if (s == 12) press('5');
            else if (s == 14 || s == 19 || s == 20 || s == 23) press(BACK);
            else Thread.sleep(50);
        }
    }

    /** Moves the menu cursor down to entry i and selects it. */
    static void choose(int i) throws InterruptedException {
        while (MainCanvas.cursor != i) press(DOWN);
        // Presses down until the cursor equals i; if it never does, the call does not return.
        press(FIRE);
    }

    /** A private static field of MainCanvas. */
    static Object get(String name) throws Exception {
        // getDeclaredField finds fields declared in MainCanvas, private ones included; the null
        // argument stands for the missing instance of a static.
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sets a private static field of MainCanvas, as a recorded save or the loader would. */
    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a private static method of MainCanvas. */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : MainCanvas.class.getDeclaredMethods()) {
            // Methods are matched by name and argument count only, so with overloads of equal
            // count the first one reflection lists is called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The host's screen, 132 x 176 RGB values. */
    static int[] screen() {
        // 132 by 176 pixels, read row by row: pixel (x, y) is at y * 132 + x.
        int[] px = new int[132 * 176];
        // Reads the emulated device's display image, not the game's own buffers.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(px, 0, 132, 0, 0, 132, 176);
        return px;
    }
}
