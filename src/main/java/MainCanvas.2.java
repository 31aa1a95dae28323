import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static final byte[][] frameTable = { { 0, 16, 1 }, { 1, 16, 1 }, { 2, 16, 1 }, { 3, 16, 1 }, { 4, 16, 1 }, { 5, 16, 1 }, { 6, 16, 1 }, { 7, 16, 1 } };
    public static final byte[][] BUTTON_FRAMES = { { 0, 16, 1 }, { 1, 16, 1 }, { 2, 16, 1 }, { 3, 16, 1 } };
    public static final byte[][] EMPTY_FRAMES = new byte[0][];
    /**
     * Static fields reached through a null cast are resolved by the compiler, so nothing is
     * dereferenced here. The outer index is activeMode and the next is currentLevel. updateDialog
     * reads each row in triples.
     */
    public static final byte[][][] ALL_FRAMES = { ((MainCanvas) null).frameTable, ((MainCanvas) null).frameSetB, ((MainCanvas) null).frameSetC, ((MainCanvas) null).frameSetD, ((MainCanvas) null).frameSetE, ((MainCanvas) null).frameSetF, ((MainCanvas) null).BUTTON_FRAMES, ((MainCanvas) null).EMPTY_FRAMES };
    public static int[] actorFlags;
    private static boolean redrawNeeded = true;
    static boolean firstRun2 = true;
    static Sprite font = null;
    public static boolean paused;
    public static String[] stringTable;
    public static int currentLevel = -1;
    public static int messageStep = -1;
    public static Geometry[] hudActors = new Geometry[3];
    public static String[] messages;
    static boolean assetsLoaded;
    static boolean initialized;
    static int frameCounter;
    static int[] innerBoundsFx = new int[4];
    static MainCanvas instance = null;
    public static boolean dirty = false;
    static long lastTickTime = 0L;
    public static boolean soundEnabled = true;
    static int currentSoundId = -1;
    public static int levelCount;
    public static long clockStart;
    public static int frameCount;
    private static boolean hasGraphics = false;
    public static Graphics screenGraphics;
    public static int currentState = 0;
    public static boolean dirty2 = false;
    public static int lastMenuChoice = -1;
    public static boolean animating;
    public static int heldKeys;
    public static int lastKeyCode;
    public static int pressedKeys;
    public static int newPresses;
    public static int newReleases;
    public static int inputLockFrames;
    private static int inputMask = -1;
    private static int lastKey;
    private static int repeatCount;
    private static long lastKeyTime;
    public static int holdKeys;
    public static long holdStartTime;
    public static long tickDelay = 300L;
    static String resourceName;
    static int resourceCount;
    static int nextEntry;
    static int[] entryOffsets;
    static byte[][] entryData;
    static InputStream dataStream;
    public static int maxFields = 20;
    public static int cameraMode;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int targetX;
    public static int targetY;
    public static int activeMode;
    public static boolean vibrationEnabled = true;
    private static int shakeStep;
    private static int shakeDuration;
    private static boolean shaking;
    private static int savedCamX;
    private static int savedCamY;
    public static int verticalOffset = 117;
    static int[] innerBounds = new int[4];
    static int activeScreen;
    static int camFxY;
    public static int levelTimer;
    public static boolean[] hasScrollPath = { false, false, true, false, false, true, false, false };
    public static byte[] scrollPathIds = { -1, -1, 0, -1, -1, 1, -1, -1 };
    static final int[] buttonRowsA = { 0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1 };
    static final int[] buttonRowsB = { 1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1, 5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1 };
    static final int[] cursorOffsets = { 0, 0, 0, 1, 0, 0, 0, 0 };
    public static int actorCount;
    public static int[] actorIds;
    public static short[][] layerTileFlags;
    public static byte[][] layerMaps;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerSizes;
    public static byte[] collisionBase;
    public static byte[] collisionExtra;
    public static int mapWidth;
    public static int mapHeight;
    static int[] lastCellX = new int[3];
    static int[] lastCellY = new int[3];
    static int pendingCount;
    static int menuLeft;
    static int commandCount;
    static boolean scriptActive;
    static boolean taskBlocked;
    static int animFrame;
    static int camX;
    static int camY;
    static int camTargetX;
    static int camTargetY;
    static Geometry[] extraActors;
    static int introPhase = -1;
    public static Image logoImage;
    static int[] effectsMain = new int[31];
    static int[] effectsAlt = new int[31];
    static int[] effectsExtra = new int[31];
    private static int[] savedState;
    private static boolean hasSavedState = false;
    private static int savedStep = 0;
    public static boolean isFrozen = false;
    public static String textBuffer;
    public static int currentSegment;
    public static boolean miniMapEnabled = true;
    public static boolean miniMapLocked = false;
    static boolean textPaged = false;
    public static boolean miniMapOpen = false;
    public static Geometry helperActor = null;
    public static int[] digits;
    public static boolean digitsDirty;
    public static int digitCount;
    public static int cityIndex;
    private static boolean justEntered;
    private static boolean returning;
    public static Sprite cityBackdrop;
    public static int nextState;

    private static void paintWorld() {
        if (GameWorld.useBackBuffer) {
            drawBufferScrolled();
        }
        paintProgressRing(MainCanvas.screenGraphics);
        // The world is clipped to a 132 by 147 area starting at y 8, and actors are drawn with the
        // camera shifted up 8 to match.
        MainCanvas.screenGraphics.setClip(0, 8, 132, 147);
        Geometry.paintActors(MainCanvas.screenGraphics, MainCanvas.cameraX - 0, MainCanvas.cameraY - 8);
        if (Geometry.foreground != null) {
            Geometry.foreground.paintOverlay(MainCanvas.screenGraphics);
        }
        // The target beam is skipped while the hook is active, so at most one beam is drawn.
        if (GameWorld.targetActive) {
            GameWorld.hero.target.refresh();
            if (GameWorld.hero.target.state == 12 && !GameWorld.hookActive) {
                Geometry.drawBeam(MainCanvas.screenGraphics, GameWorld.hero.position[0], GameWorld.hero.position[1], GameWorld.hero.target.position[0], GameWorld.hero.target.position[1], GameWorld.hero.direction);
            }
        }
        if (GameWorld.hookActive) {
            GameWorld.hook.refresh();
            if (GameWorld.hook.state == 11) {
                Geometry.drawBeam(MainCanvas.screenGraphics, GameWorld.hero.position[0], GameWorld.hero.position[1], GameWorld.hook.position[0], GameWorld.hook.position[1], GameWorld.hero.direction);
            }
        }
        // The hero is drawn after the actors and overlay, and effects last, so they stay on top.
        GameWorld.hero.paintAt(MainCanvas.screenGraphics, MainCanvas.cameraX - 0, MainCanvas.cameraY - 8);
        drawEffects(MainCanvas.screenGraphics);
    }

    public static void openSlotMenu() {
        setState(4);
        stopFinishedSounds();
        openScreen(11, 2);
    }

    public static void openOptionsMenu() {
        setState(5);
        stopFinishedSounds();
        openScreen(12, 2);
    }

    public static void freezeIfPressed(final int key, final int type) {
        if (!hasFlag(key, type)) {
            return;
        }
        MainCanvas.isFrozen = true;
    }

    private static void clearScreen() {
        MainCanvas.screenGraphics.setClip(0, 0, 132, 176);
        MainCanvas.screenGraphics.setColor(0);
        MainCanvas.screenGraphics.fillRect(0, 0, 132, 176);
    }

    private static void setGraphics(final Graphics g) {
        hasGraphics = true;
        screenGraphics = g;
        // A new Graphics forces a full redraw.
        MainCanvas.redrawNeeded = true;
    }

    private static void releaseGraphics() {
        hasGraphics = false;
        screenGraphics = null;
    }

    private static void updateState() throws Exception {
        ++MainCanvas.frameCounter;
        // Wraps to 0 after 10000, so the counter never overflows.
        if (MainCanvas.frameCounter > 10000) {
            MainCanvas.frameCounter = 0;
        }
        updateSoundStates();
        switch (MainCanvas.currentState) {
            case -1: {
                releaseResources();
                return;
            }
            case 0: {
                // introPhase counts up once per frame. Phase -1 loads logos and masks, and phase
                // 21 clears effects and loads the level header. Later phases load the font, hold
                // for 3 seconds and switch to state 21. Phases 0 to 20 only count.
                if (MainCanvas.introPhase == -1) {
                    loadLogoImages();
                    buildFlagMasks();
                }
                else if (MainCanvas.introPhase == 21) {
                    int i = 0;
                    // The index moves before each write, so slots 3, 6, ..., 30 are set to -1 and
                    // slot 0 is left as it is. 30 is the last index of the 31-element arrays.
                    while (i < 30) {
                        i += 3;
                        MainCanvas.effectsMain[i] = -1;
                        MainCanvas.effectsAlt[i] = -1;
                        MainCanvas.effectsExtra[i] = -1;
                    }
                    loadLevelHeader();
                }
                else if (MainCanvas.introPhase > 21) {
                    Sprite.init();
                    MainCanvas.font = loadFontSprite(0);
                    MainCanvas.logoImage = null;
                    Thread.sleep(3000L);
                    setState(21);
                }
                ++MainCanvas.introPhase;
                return;
            }
            case 1: {
                if (MainCanvas.nextState != 0 && MainCanvas.nextState != 3) {
                    // 16416 is the -26 key plus key 5.
                    if (isJustPressed(16416)) {
                        setState(2);
                        resetStats();
                    }
                    // 15700 combines eight masks. 5140 (-61, -59, keys 2 and 4) moves the
                    // selection back, and 10560 (-62, -60, keys 6 and 8) moves it forward, keeping
                    // it within 0 to entryCount - 1.
                    if (isJustPressed(15700)) {
                        if (isJustPressed(5140) && Sprite.selectedIndex > 0) {
                            --Sprite.selectedIndex;
                        }
                        if (isJustPressed(10560) && Sprite.selectedIndex < Sprite.entryCount - 1) {
                            ++Sprite.selectedIndex;
                        }
                        MainCanvas.nextState = 1;
                    }
                }
                else if (isJustPressed(-1)) {
                    MainCanvas.nextState = 1;
                }
                // Input is cleared every frame in this state, so nothing carries over.
                clearInput();
                return;
            }
            case 2: {
                if (MainCanvas.levelTimer < 100) {
                    loadText(MainCanvas.cityIndex);
                    return;
                }
                // The timer moves in steps of 4, so this branch runs only when it lands exactly on
                // 104, for example from 100. Below 100, this case doesn't advance it.
                if (MainCanvas.levelTimer == 104) {
                    MainCanvas.cityBackdrop = null;
                    resetLevelState();
                    setState(3);
                }
                MainCanvas.levelTimer += 4;
                return;
            }
            case 3: {
                // While suspended, only the sound stop runs and gameplay is not updated.
                if (checkSuspended(false)) {
                    stopFinishedSounds();
                    return;
                }
                if (MainCanvas.miniMapEnabled) {
                    updateStateMachine();
                }
                if (MainCanvas.scriptActive && MainCanvas.taskBlocked && isJustPressed(16416)) {
                    runScriptSlice();
                    restoreCamera();
                    setCameraMode(0);
                    clearInput();
                }
                updateDialog();
                updateAnimation();
                // While a dialog is shown, the world stops here unless textPaged is set.
                if (MainCanvas.isFrozen && !MainCanvas.textPaged) {
                    return;
                }
                selectCollisionMap();
                updateCamera();
                updateCamera2();
                if (GameWorld.useBackBuffer) {
                    updateBufferOrigin();
                }
                updateMiniMap();
                updateOverlays();
                return;
            }
            case 4: {
                updateSlotMenu();
                return;
            }
            case 5: {
                updateOptionsMenu();
                return;
            }
            case 6: {
                updateDialog();
                return;
            }
            case 7: {
                updateInterlude();
                return;
            }
            case 9: {
                handleButtonPress();
                return;
            }
            case 10:
            case 14: {
                handleOptionToggle();
                return;
            }
            case 11: {
                updateSubMenu();
                return;
            }
            case 12: {
                updateFadeMenu();
                return;
            }
            case 13: {
                handleMenuSelect();
                return;
            }
            case 16: {
                processKeyPress();
                return;
            }
            case 17: {
                return;
            }
            case 18: {
                updateScroller();
                return;
            }
            case 19: {
                handleStarPoundKeys();
                return;
            }
            case 20:
            case 22: {
                updateTransition();
                return;
            }
            case 21: {
                updateLogoFade();
                return;
            }
            case 23: {
                updateAltGameplay();
                return;
            }
            case 24: {
                handleFireKey();
                break;
            }
            default: {
                break;
            }
        }
    }

    private static void beginGame() {
        GameWorld.start();
        enterState(3);
        resetInput();
    }

    private static void enterState(final int state) {
        // null discards any saved state; restoreSavedState passes the saved state in instead and
        // keeps it.
        resetAll((int[]) null);
        setState(state);
        resetAnimation();
        MainCanvas.justEntered = true;
        MainCanvas.returning = false;
        MainCanvas.miniMapEnabled = false;
        MainCanvas.miniMapLocked = false;
    }

    private static void restoreSavedState() {
        resetAll(MainCanvas.savedState);
        resetAnimation();
        MainCanvas.justEntered = true;
        MainCanvas.returning = false;
        MainCanvas.miniMapEnabled = false;
        MainCanvas.miniMapLocked = false;
    }

    private static void resetAll(final int[] state) {
        stopScript();
        if (state == null) {
            MainCanvas.savedState = null;
        }
        // The saved step and flag are cleared in both cases. The state is applied only after the
        // collision maps are built.
        MainCanvas.savedStep = 0;
        MainCanvas.hasSavedState = false;
        clearGlobals();
        Geometry.clearActors();
        MainCanvas.targetX = 0;
        MainCanvas.targetX = 0;
        buildCollisionMaps();
        restoreState(state);
        lockInput(0);
        // updateCamera2 counts this down by 15 per frame while it is positive: 84, 69, 54, 39, 24,
        // 9, -6. Input therefore stays locked and animating stays set for six frames after a
        // reset.
        MainCanvas.levelTimer = 84;
        // enterState overrides this, because it sets its own state after resetAll returns.
        setState(3);
        Enemy.reset();
        MainCanvas.shakeStep = 0;
        GameWorld.reset();
        Geometry.resetLevel();
        MainCanvas.animating = false;
        MainCanvas.miniMapOpen = false;
        MainCanvas.helperActor = null;
        MainCanvas.isFrozen = false;
        clearInput();
        stopShake();
    }

    private static void updateCamera2() {
        followCamera(MainCanvas.cameraX, MainCanvas.cameraY);
        if (MainCanvas.levelTimer > 0) {
            MainCanvas.levelTimer -= 15;
            lockInput(0);
            MainCanvas.animating = true;
        }
        else {
            if (MainCanvas.scriptActive) {
                runScriptFrame();
            }
            MainCanvas.animating = false;
        }
        Geometry.updateAll();
    }

    private static void updateDialog() {
        if (!MainCanvas.isFrozen) {
            return;
        }
        if (!isTextNull()) {
            switch (advanceText()) {
                case 1: {
                    // A message can span several segments, and all of them are shown before moving
                    // to the next entry.
                    if (!isLastSegment(MainCanvas.currentSegment)) {
                        MainCanvas.textBuffer = getMessageSegment(++MainCanvas.currentSegment);
                        setText(MainCanvas.textBuffer);
                        return;
                    }
                    // Each entry is a triple whose first byte indexes stringTable, so the step is
                    // 3.
                    MainCanvas.messageStep += 3;
                    if (MainCanvas.messageStep < ALL_FRAMES[MainCanvas.activeMode][MainCanvas.currentLevel].length) {
                        setMessageText(MainCanvas.stringTable[ALL_FRAMES[MainCanvas.activeMode][MainCanvas.currentLevel][MainCanvas.messageStep + 0]], MainCanvas.font);
                        MainCanvas.currentSegment = 0;
                        MainCanvas.textBuffer = getMessageSegment(MainCanvas.currentSegment);
                        setText(MainCanvas.textBuffer);
                        break;
                    }
                    // When the last message closes, input is cleared unless textPaged is set, so
                    // the dismissing key does not act in gameplay.
                    if (!MainCanvas.textPaged) {
                        clearInput();
                    }
                    setText((String) null);
                    MainCanvas.isFrozen = false;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        updateTabs();
    }

    private static void trackKeyRepeat(final int keyMask) {
        // A press of the same key within 300 ms of the previous one counts as a repeat. Any other
        // key, or a longer gap, starts the count again at 1.
        if (MainCanvas.lastKey == keyMask && System.currentTimeMillis() <= 300L + MainCanvas.lastKeyTime) {
            ++MainCanvas.repeatCount;
        }
        else {
            MainCanvas.lastKey = keyMask;
            MainCanvas.repeatCount = 1;
        }
        MainCanvas.lastKeyTime = System.currentTimeMillis();
    }

    public static boolean isHeldFor(final int mask, final long duration) {
        return (MainCanvas.holdKeys & mask) != 0x0 && System.currentTimeMillis() - MainCanvas.holdStartTime >= duration;
    }

    public static void resetTimer() {
        MainCanvas.holdStartTime = System.currentTimeMillis();
    }

    private static void setHeldKeys(final int keys) {
        MainCanvas.holdKeys = keys;
        MainCanvas.holdStartTime = System.currentTimeMillis();
    }

    private static void clearHeldKeys(final int keys) {
        if ((MainCanvas.holdKeys & keys) != 0x0) {
            // Releasing any key in the held set clears the whole set.
            MainCanvas.holdKeys = 0;
        }
    }

    public static void setInputMask(final int mask) {
        MainCanvas.inputMask = mask;
    }

    // moves the keys gathered since the last frame into the pressed and held sets
    private static void advanceInput() {
        if (MainCanvas.inputLockFrames > 0) {
            --MainCanvas.inputLockFrames;
        }
        MainCanvas.pressedKeys = MainCanvas.newPresses;
        MainCanvas.heldKeys |= MainCanvas.newPresses;
        // Releases are applied after presses. A key pressed and released between two calls
        // therefore shows as just pressed for one frame but never as held.
        MainCanvas.heldKeys &= ~MainCanvas.newReleases;
        MainCanvas.newPresses = 0;
        MainCanvas.newReleases = 0;
    }

    public static boolean isJustPressed(final int mask) {
        // inputMask filters both checks; -1 lets every key through.
        return (MainCanvas.pressedKeys & MainCanvas.inputMask & mask) != 0x0;
    }

    public static boolean isHeld(final int mask) {
        return (MainCanvas.heldKeys & MainCanvas.inputMask & mask) != 0x0;
    }

    static void lockInput(final int frames) {
        MainCanvas.inputLockFrames = frames;
        clearInput();
    }

    public static void clearInput() {
        MainCanvas.heldKeys = 0;
        MainCanvas.pressedKeys = 0;
        MainCanvas.newPresses = 0;
        MainCanvas.lastKeyCode = 0;
        MainCanvas.holdKeys = 0;
        // Setting every release bit means the next advanceInput empties heldKeys, even for a key
        // pressed after this call. Such a key still shows as just pressed for one frame, but never
        // as held.
        MainCanvas.newReleases = -1;
    }

    public static void clearInputMask() {
        // 0x3fde covers the masks of keys 1 to 4, keys 6 to 9 and codes -59 to -62, leaving keys 0
        // and 5 and the higher bits. Zeroing newReleases keeps the remaining held keys held.
        MainCanvas.heldKeys &= ~0x3fde;
        MainCanvas.pressedKeys &= ~0x3fde;
        MainCanvas.newPresses &= ~0x3fde;
        MainCanvas.lastKeyCode &= ~0x3fde;
        MainCanvas.newReleases &= 0x0;
    }

    private static void resetInput() {
        lockInput(0);
    }

    private static void lockInputIndefinitely() {
        // 0xFFFFFFF is 268,435,455 frames, so input stays locked until lockInput is called again.
        lockInput(0xFFFFFFF);
    }

    protected final void keyPressed(final int keyCode) {
        MainCanvas.redrawNeeded = true;
        MainCanvas.firstRun2 = true;
        // While input is locked, presses are dropped entirely, including lastKeyCode and hold
        // tracking. advanceInput counts the lock down once per call.
        if (MainCanvas.inputLockFrames > 0) {
            return;
        }
        MainCanvas.lastKeyCode = keyCode;
        final int keyMask = keyToMask(keyCode);
        MainCanvas.newPresses |= keyMask;
        trackKeyRepeat(keyMask);
        // holdKeys holds only the newest key, so isHeldFor tracks one key at a time and its timer
        // restarts on every press.
        setHeldKeys(keyMask);
    }

    protected final void keyReleased(final int keyCode) {
        if (MainCanvas.inputLockFrames > 0) {
            return;
        }
        final int keyMask = keyToMask(keyCode);
        MainCanvas.lastKeyCode = 0;
        MainCanvas.newReleases |= keyMask;
        clearHeldKeys(keyMask);
        // digits works as a ring buffer. Every release writes a slot, including releases of
        // non-digit keys, and the index wraps to 0 at its length. digits must be allocated before
        // the first release.
        MainCanvas.digits[MainCanvas.digitCount] = digitValue(keyCode);
        if (keyCode == 48 || keyCode == 35) {
            MainCanvas.digitsDirty = true;
        }
        ++MainCanvas.digitCount;
        if (MainCanvas.digitCount >= MainCanvas.digits.length) {
            MainCanvas.digitCount = 0;
        }
    }

    // maps a key code to its input bit
    private static int keyToMask(final int keyCode) {
        switch (keyCode) {
            case -62: {
                return 8192;
            }
            case -61: {
                return 4096;
            }
            case -60: {
                return 2048;
            }
            case -59: {
                return 1024;
            }
            case -26: {
                return 16384;
            }
            case -12: {
                return 2097152;
            }
            case -11: {
                return 1048576;
            }
            case -4: {
                return 32768;
            }
            case -1: {
                return 65536;
            }
            case 23: {
                return 131072;
            }
            case 35: {//KEY_POUND
                return 524288;
            }
            case 42: {//KEY_STAR
                return 262144;
            }
            case 48: {//KEY_NUM0
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            // Unknown codes map to 0 and set no mask. keyPressed still records lastKeyCode for
            // them and replaces holdKeys with 0.
            default: {
                return 0;
            }
        }
    }

    // reads the entry offset table of a packed resource, and with cache set also all entries
    private static void openResource(final String path, final boolean cache) {
        closeResource();
        MainCanvas.resourceName = path;
        try {
            MainCanvas.dataStream = "".getClass().getResourceAsStream(path);
            // The header is a 16-bit little-endian entry count, followed by that many 32-bit
            // little-endian offsets. Entry i spans offset i to offset i + 1, so the last offset
            // only marks an end and there are count - 1 entries.
            MainCanvas.resourceCount = MainCanvas.dataStream.read() & 0xFF;
            MainCanvas.resourceCount += (MainCanvas.dataStream.read() & 0xFF) << 8;
            MainCanvas.entryOffsets = new int[MainCanvas.resourceCount];
            for (int i = 0; i < MainCanvas.resourceCount; ++i) {
                MainCanvas.entryOffsets[i] = MainCanvas.dataStream.read() & 0xFF;
                MainCanvas.entryOffsets[i] += (MainCanvas.dataStream.read() & 0xFF) << 8;
                MainCanvas.entryOffsets[i] += (MainCanvas.dataStream.read() & 0xFF) << 16;
                MainCanvas.entryOffsets[i] += (MainCanvas.dataStream.read() & 0xFF) << 24;
            }
            if (cache) {
                MainCanvas.entryData = new byte[MainCanvas.resourceCount][];
                // Entries are read back to back from the position after the header, so the first
                // entry's data must start there. Zero-size entries stay null.
                for (int j = 0; j < MainCanvas.resourceCount - 1; ++j) {
                    int size;
                    if ((size = MainCanvas.entryOffsets[j + 1] - MainCanvas.entryOffsets[j]) > 0) {
                        MainCanvas.entryData[j] = new byte[size];
                        MainCanvas.dataStream.read(MainCanvas.entryData[j]);
                    }
                }
                // A cached resource keeps no stream, and readResourceEntry then serves entries
                // from entryData in any order.
                MainCanvas.dataStream.close();
                MainCanvas.dataStream = null;
            }
            else {
                // Uncached reading starts at entry 0, and the stream stays open until
                // closeResource.
                MainCanvas.nextEntry = 0;
            }
            return;
        } catch (final Exception ex) {
            new StringBuffer().append("Lib_Open(").append(path).append(")").toString();
            return;
        }
    }

    private static void closeResource() {
        if (MainCanvas.dataStream != null) {
            try {
                MainCanvas.dataStream.close();
                MainCanvas.dataStream = null;
            } catch (final Exception ex) {}
        }
        MainCanvas.resourceName = null;
        MainCanvas.entryOffsets = null;
        MainCanvas.entryData = (byte[][]) null;
        MainCanvas.resourceCount = 0;
    }

    // uncached resources can only be read forward
    private static byte[] readResourceEntry(final int index, final boolean b2) {
        byte[] array = null;
        final long n = 0L;
        // Valid indices run from 0 to resourceCount - 2. Any other index, and any zero-size entry,
        // returns null.
        if (index >= 0 && index < MainCanvas.resourceCount - 1) {
            int size;
            if ((size = MainCanvas.entryOffsets[index + 1] - MainCanvas.entryOffsets[index]) == 0) {
                return null;
            }
            if (MainCanvas.entryData == null) {
                try {
                    // Entries before nextEntry are behind the stream position and return null.
                    // skip may skip fewer bytes than asked, so it is repeated until the gap is
                    // covered. Example: nextEntry 2 at offset 100 and index 5 at offset 340 skip
                    // 240 bytes.
                    if (index >= MainCanvas.nextEntry) {
                        for (long i = MainCanvas.entryOffsets[index] - MainCanvas.entryOffsets[MainCanvas.nextEntry]; i > n; i -= MainCanvas.dataStream.skip(i)) {}
                        array = new byte[size];
                        MainCanvas.dataStream.read(array);
                        // nextEntry becomes the entry that now starts at the stream position.
                        MainCanvas.nextEntry = index + 1;
                        return array;
                    }
                    return null;
                } catch (final Exception ex) {
                    new StringBuffer().append("Lib[").append(MainCanvas.resourceName).append("]->GetData(").append(index).append(", ").append(b2)
                            .append(")").toString();
                    return array;
                }
            }
            array = MainCanvas.entryData[index];
            return array;
        }
        return null;
    }

    static void restoreCamera() {
        // Centres the target on the hero and jumps the camera there without easing.
        updateCameraTarget(true);
        setCamera(MainCanvas.targetX, MainCanvas.targetY);
    }

    static void refreshCamera() {
        updateCameraTarget(false);
        setCamera(MainCanvas.targetX, MainCanvas.targetY);
        // setCamera resets slot 0's cached cell to -1. Saving and restoring it here keeps that
        // cache across the move.
        final int cellX = MainCanvas.lastCellX[0];
        final int cellY = MainCanvas.lastCellY[0];
        setCamera(MainCanvas.targetX, MainCanvas.targetY);
        MainCanvas.lastCellX[0] = cellX;
        MainCanvas.lastCellY[0] = cellY;
    }

    private static void setCamera(final int x, final int y) {
        MainCanvas.cameraX = x;
        // The saved position is updated too, so a running shake centres on the new place and
        // stopShake returns here.
        MainCanvas.savedCamX = x;
        MainCanvas.cameraY = y;
        MainCanvas.savedCamY = y;
        MainCanvas.targetX = x;
        MainCanvas.targetY = y;
        // -1 marks the cached cell as unknown so that it is recomputed after the jump.
        MainCanvas.lastCellX[0] = -1;
        MainCanvas.lastCellY[0] = -1;
        Log.debug("SetCamera called");
    }

    public static void setCameraMode(final int mode) {
        MainCanvas.cameraMode = mode;
    }

    public static void startShake(final int duration) {
        // -1 stops a shake in progress. The position saved below is where stopShake puts the
        // camera back.
        if (duration == -1) {
            stopShake();
        }
        else {
            MainCanvas.shaking = true;
            MainCanvas.shakeStep = 0;
            MainCanvas.shakeDuration = duration;
            if (MainCanvas.vibrationEnabled) {
                // vibrate takes milliseconds; stopShake cancels it with vibrate(0).
                Display.getDisplay(GloftGRAW2.midlet).vibrate(6000);
            }
            MainCanvas.savedCamX = MainCanvas.cameraX;
            MainCanvas.savedCamY = MainCanvas.cameraY;
        }
        Log.debug("StartShockCamera");
    }

    private static void stopShake() {
        MainCanvas.shakeStep = 0;
        MainCanvas.shakeDuration = 0;
        MainCanvas.shaking = false;
        MainCanvas.cameraX = MainCanvas.savedCamX;
        MainCanvas.cameraY = MainCanvas.savedCamY;
        Display.getDisplay(GloftGRAW2.midlet).vibrate(0);
        Log.debug("EndShockCamera");
    }

    // decaying sine offset around the saved camera position
    private static void updateShake() {
        if (!MainCanvas.shaking) {
            return;
        }
        final int s = sin(90 * MainCanvas.shakeStep);
        // The vertical amplitude falls linearly to 0 as shakeStep reaches shakeDuration. The
        // duration divides here, so it must be positive. Example: duration 10, step 1 and a sin
        // result of 256 give (5 * 9 * 256 >> 8) / 10 = 4.
        final int offset = (5 * (MainCanvas.shakeDuration - MainCanvas.shakeStep) * s >> 8) / MainCanvas.shakeDuration;
        // The horizontal offset is random in -2..2 each frame rather than following the sine.
        MainCanvas.cameraX = MainCanvas.savedCamX + randomRange(-2, 2);
        MainCanvas.cameraY = offset + MainCanvas.savedCamY + randomRange(0, 0);
        ++MainCanvas.shakeStep;
        if (MainCanvas.shakeStep > MainCanvas.shakeDuration) {
            stopShake();
        }
    }

    private static void resetCamera() {
        MainCanvas.targetX = fromFixed(MainCanvas.camX);
        MainCanvas.targetY = fromFixed(MainCanvas.camY);
    }

    private static void updateCameraTarget(final boolean snap) {
        int sumX = 0;
        int sumY = 0;
        int nearCount = 0;
        for (int i = 0; i < Geometry.activeCount; ++i) {
            Geometry actor;
            if ((actor = Geometry.actors[i]).health > 0 && actor.isActive()
                    && lengthApprox(subtractVectors(Geometry.player.position, actor.position)) >> 8 < 118) {
                sumX += actor.position[0] >> 8;
                sumY += (actor.position[1] >> 8) - 24;
                if (actor.kind == 107) {
                    sumY -= 75;
                }
                ++nearCount;
            }
        }
        int speed = GameWorld.hero.cameraSpeed;
        // Speed is cameraSpeed + 1, capped at 7, and is used below as eighths of the gap per
        // frame.
        if (++speed >= 8) {
            speed = 7;
        }
        if (GameWorld.hero.moveMode != 2 && nearCount > 0) {
            final int playerX = Geometry.player.position[0] >> 8;
            final int playerY = Geometry.player.position[1] >> 8;
            // Weight the player at 60% and the average of nearby actors at 40%. Then subtract 66
            // and 73, half of the 132 by 147 view, to centre it. Example: player x 200 and actor
            // average 300 give 120 + 120 - 66 = 174.
            final int goalX = playerX * 60 / 100 + sumX / nearCount * 40 / 100 - 66;
            final int goalY = playerY * 60 / 100 + sumY / nearCount * 40 / 100 - 73;
            // When the target is more than a view width from the player, it jumps. Otherwise it
            // eases by 2/8 of the gap per frame.
            if (absInt(MainCanvas.targetX - (Geometry.player.position[0] >> 8)) > 132) {
                MainCanvas.targetX = goalX;
            } else {
                MainCanvas.targetX += (goalX - MainCanvas.targetX) * 2 / 8;
            }
            if (absInt(MainCanvas.targetY - (Geometry.player.position[1] >> 8)) > 147) {
                MainCanvas.targetY = goalY;
            } else {
                MainCanvas.targetY += (goalY - MainCanvas.targetY) * 2 / 8;
            }
            moveCamera(true, true, false);
        } else if (GameWorld.hero.moveMode == 0) {
            int direction = Geometry.player.direction;
            if (GameWorld.hero.halvedDirection) {
                direction /= 2;
            }
            int offsetX = GameWorld.cameraOffsets[direction / 2 * 2];
            int offsetY = GameWorld.cameraOffsets[direction / 2 * 2 + 1];
            if (GameWorld.hero.facingLocked) {
                if (GameWorld.hero.lockedDirection != 4 && GameWorld.hero.lockedDirection != 0) {
                    offsetY = GameWorld.cameraOffsets[3];
                    offsetX = GameWorld.cameraOffsets[GameWorld.hero.lockedDirection / 2 * 2];
                } else {
                    offsetY = GameWorld.cameraOffsets[GameWorld.hero.lockedDirection / 2 * 2 + 1];
                    offsetX = GameWorld.cameraOffsets[0];
                }
            }
            if (absInt(MainCanvas.targetX - (Geometry.player.position[0] >> 8)) > 132) {
                MainCanvas.targetX = offsetX + (Geometry.player.position[0] >> 8);
            } else if (GameWorld.hero.isMoving()) {
                final int goalX = offsetX + (Geometry.player.position[0] >> 8);
                MainCanvas.targetX += (goalX - MainCanvas.targetX) * speed / 8;
            }
            if (absInt(MainCanvas.targetY - (Geometry.player.position[1] >> 8)) > 147) {
                MainCanvas.targetY = offsetY + (Geometry.player.position[1] >> 8);
            } else if (GameWorld.hero.isMoving()) {
                final int goalY = offsetY + (Geometry.player.position[1] >> 8);
                MainCanvas.targetY += (goalY - MainCanvas.targetY) * speed / 8;
            }
        } else if (GameWorld.hero.moveMode == 2) {
            MainCanvas.targetY = (GameWorld.hero.position[1] >> 8) - MainCanvas.verticalOffset;
            if (MainCanvas.hasScrollPath[MainCanvas.activeMode]) {
                // path holds (x, y) pairs; x is interpolated between the two points around the hero's y
                for (int k = 0; k < scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]].length; k += 2) {
                    if (GameWorld.hero.position[1] >> 8 > scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 1]) {
                        // Step back to the point before the first one whose y is smaller than the
                        // hero's, and interpolate between the two. The hero's y must not be
                        // greater than the first point's y, or k becomes -2. If no point matches,
                        // targetX is left unchanged. Example: points (10,300) and (40,200) with
                        // hero y 250 give 10 + 30 * -50 / -100 = 25.
                        k -= 2;
                        MainCanvas.targetX = scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k]
                                + (scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 2] - scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k])
                                * ((GameWorld.hero.position[1] >> 8) - scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 1])
                                / (scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 3] - scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 1]);
                        break;
                    }
                }
            }
            else
            {
                MainCanvas.targetX = (GameWorld.hero.position[0] >> 8) - 66;
                MainCanvas.targetY = (GameWorld.hero.position[1] >> 8) - 73;
            }
            MainCanvas.verticalOffset = 117;
        }
        // Move mode 1 and a snap request always centre on the hero, overriding whatever the
        // branches above chose.
        if (GameWorld.hero.moveMode == 1 || snap) {
            MainCanvas.targetX = (GameWorld.hero.position[0] >> 8) - 66;
            MainCanvas.targetY = (GameWorld.hero.position[1] >> 8) - 73;
        }
        // Map sizes are in 8-pixel cells. The target is kept so that the 132 by 147 view stays
        // inside the map.
        if (MainCanvas.targetX < 0) {
            MainCanvas.targetX = 0;
        }
        else if (MainCanvas.targetX + 132 > MainCanvas.mapWidth * 8) {
            MainCanvas.targetX = MainCanvas.mapWidth * 8 - 132;
        }
        if (MainCanvas.targetY < 0) {
            MainCanvas.targetY = 0;
        }
        else if (MainCanvas.targetY + 147 > MainCanvas.mapHeight * 8) {
            MainCanvas.targetY = MainCanvas.mapHeight * 8 - 147;
        }
    }

    private static int pickCameraStep(final int delta, final boolean zero) {
        if (zero) {
            return 0;
        }
        return clampStep(delta);
    }

    private static int clampStep(final int delta) {
        // Works on the magnitude and then restores the sign. A distance of 20 or more moves 9, and
        // 5 to 19 moves 30% plus 1 (10 moves 4, 19 moves 6). A distance of 2 to 4 moves 1, and 0
        // or 1 moves that amount.
        final int sign = (delta > 0) ? 1 : ((delta == 0) ? 0 : -1);
        int step = delta * sign;
        if (step >= 20) {
            step = 9;
        }
        else if (step >= 5) {
            step = step * 30 / 100 + 1;
        }
        else if (step > 1) {
            step = 1;
        }
        return step * sign;
    }

    private static void moveCamera(final boolean moveX, final boolean moveY, final boolean zero) {
        // With neither axis moving, the camera jumps to the target. Either way it is clamped to
        // the map below.
        if (!moveX && !moveY) {
            MainCanvas.cameraX = MainCanvas.targetX;
            MainCanvas.cameraY = MainCanvas.targetY;
        }
        else {
            final int dx = MainCanvas.targetX - MainCanvas.cameraX;
            final int dy = MainCanvas.targetY - MainCanvas.cameraY;
            MainCanvas.scrollX = pickCameraStep(dx, zero);
            MainCanvas.scrollY = pickCameraStep(dy, zero);
            // The shorter axis's step is scaled by the ratio of the distances, so the camera
            // travels in a straight line. Example: dx 40 and dy 10 give scrollX 9 and scrollY 9 *
            // 10 / 40 = 2.
            if (absInt(dx) > absInt(dy)) {
                MainCanvas.scrollY = MainCanvas.scrollY * absInt(dy) / absInt(dx);
            }
            else if (dy != 0) {
                MainCanvas.scrollX = MainCanvas.scrollX * absInt(dx) / absInt(dy);
            }
            if (moveX) {
                MainCanvas.cameraX += MainCanvas.scrollX;
            }
            else {
                MainCanvas.cameraX = MainCanvas.targetX;
            }
            if (moveY) {
                MainCanvas.cameraY += MainCanvas.scrollY;
            }
            else {
                MainCanvas.cameraY = MainCanvas.targetY;
            }
        }
        if (MainCanvas.cameraX < 0) {
            MainCanvas.cameraX = 0;
        }
        else if (MainCanvas.cameraX > MainCanvas.mapWidth * 8 - 132) {
            MainCanvas.cameraX = MainCanvas.mapWidth * 8 - 132;
        }
        if (MainCanvas.cameraY < 0) {
            MainCanvas.cameraY = 0;
        }
        else if (MainCanvas.cameraY > MainCanvas.mapHeight * 8 - 147) {
            MainCanvas.cameraY = MainCanvas.mapHeight * 8 - 147;
        }
    }
}
