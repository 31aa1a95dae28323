import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * The position of each table in ALL_FRAMES is its lookup index. The empty tables keep the
     * later entries at fixed indices, so removing or reordering any table shifts every index after
     * it.
     */
    public static final byte[][] frameTable = {
        { 0, 16, 1 }, { 1, 16, 1 },
        { 2, 16, 1 }, { 3, 16, 1 },
        { 4, 16, 1 }, { 5, 16, 1 },
        { 6, 16, 1 }, { 7, 16, 1 }
    };

    public static final byte[][] frameTableB = {
        { 0, 16, 1 }, { 1, 16, 1 },
        { 2, 16, 1 }, { 3, 16, 1 },
        { 4, 16, 1 }, { 5, 16, 1 }
    };

    public static final byte[][] frameTableC = new byte[0][];

    public static final byte[][] frameTableD = {
        { 0, 16, 1 }
    };

    public static final byte[][] frameTableE = new byte[0][];

    public static final byte[][] frameTableF = new byte[0][];

    public static final byte[][] BUTTON_FRAMES = {
        { 0, 16, 1 },
        { 1, 16, 1 },
        { 2, 16, 1 },
        { 3, 16, 1 }
    };

    public static final byte[][] EMPTY_FRAMES = new byte[0][];

    /**
     * Order here is the lookup order: frameTable is index 0 and EMPTY_FRAMES is index 7.
     */
    public static final byte[][][] ALL_FRAMES = {
        frameTable, frameTableB, frameTableC, frameTableD,
        frameTableE, frameTableF, BUTTON_FRAMES, EMPTY_FRAMES
    };

    public static int[] indexTable;

    public static byte[][] layerOrders = {
        { 5, 0, 1, 2, 12, 14, 6, 7, 4, 16, 8, 3, 9, 11, 20 },
        { 0, 1, 2, 12, 14, 6, 7, 4, 3, 17, 16, 8, 5, 9, 20 },
        { 0, 1, 2, 12, 14, 6, 7, 4, 3, 19, 8, 13, 9 },
        { 0, 1, 2, 12, 14, 6, 7, 16, 4, 10, 3, 5, 8, 17, 9, 20 },
        { 0, 17, 8, 16, 1, 2, 12, 14, 13, 6, 18, 7, 4, 3, 5, 9, 20 },
        { 0, 1, 2, 12, 14, 6, 7, 4, 3, 13, 9, 19 },
        { 5, 0, 1, 2, 12, 14, 6, 7, 4, 8, 18, 3, 13, 17, 9, 20 },
        { 5, 0, 1, 2, 12, 14, 6, 7, 17, 4, 3, 9 }
    };

    static final int[][] WORLD_STAGES = {
        { 420, 5114, 420, 3345, 393, 3256, 393, 3045, 420, 2924, 420, 2759, 466, 2635, 466, 2541,
          428, 2307, 428, 179 },
        { 167, 4800, 167, 4650, 125, 4617, 172, 4412, 170, 4315, 102, 4201, 125, 4099, 140, 3866, 140, 2645, 187,
          2448, 170, 2337, 184, 2219, 134, 2115, 75, 2008, 107, 1699, 107, 181 }
    };

    /**
     * paint copies redrawPending into this at the end of each frame. Menu states draw only while
     * this is true and then clear redrawPending, so the next frame skips drawing until something
     * sets both flags again.
     */
    private static boolean redrawNeeded = true;

    static boolean redrawPending = true;

    static Sprite[] sprites = new Sprite[2];

    static Sprite activeSprite = null;

    public static boolean soundOn;

    public static String[] menuItems;

    public static int selectedItem = -1;

    public static int previousItem = -1;

    public static GameObject[] teamObjects = new GameObject[3];

    public static String[] textLines;

    static boolean fullScreenPending;

    /**
     * While this is set the run loop skips the whole tick body, so tick stops advancing and
     * nothing is repainted from that loop.
     */
    static boolean paused;

    static int tickCounter;

    static int[] keyStates = new int[4];

    static MainCanvas instance = null;

    public static boolean wasHidden = false;

    static long lastTickTime = 0L;

    public static boolean music_enabled = true;

    /**
     * Countdown in ticks. showNotify sets it to 2, run decrements it once per tick, and state 2
     * unloads the level and re-enters itself while it is above zero.
     */
    static int currentSoundId = -1;

    /**
     * Running total of elapsed milliseconds, added once per completed tick.
     */
    public static int levelCount;

    public static long clockStart;

    /**
     * Incremented once per completed tick. hasTimePassed and elapsedSince measure against it.
     */
    public static int tick;

    private static boolean paintLocked = false;

    public static Graphics screenGraphics;

    /**
     * Read as eight (dx, dy) step pairs by paintProgressRing. The dx values sum to 4 and the dy
     * values to 14, so one pass traces a half ring 14 pixels tall.
     */
    static final byte[] background_flags = { 0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1 };

    public static int state = 0;

    public static int nextState;

    /**
     * Initialised from state, which is declared above and is still 0 here, so this starts as 0.
     * Moving this line above state would leave it at the default 0 anyway, but reading any
     * later-initialised field this way would not work.
     */
    public static int defaultMode = state;

    public static boolean stateChanged = false;

    public static int pendingState = -1;

    public static int stateTimer = 0;

    public static boolean transitionActive;

    public static int transitionStep;

    public static int transitionX;

    public static int transitionY;

    public static int transitionWidth;

    public static int transitionHeight;

    public static int transitionColor;

    private static int lastKey = -1;

    private static int keyRepeat;

    private static int keyHold;

    private static long keyTime;

    public static int menuIndex;

    public static long menuTime;

    public static long menuDelay = 300L;

    static String statusText;

    static int statusX;

    static int statusY;

    static int[] resourceOffsets;

    static byte[][] resourceData;

    static InputStream resourceStream;

    public static int bannerX = 20;

    public static int bannerTime = 400;

    public static int bannerHeight = 22;

    public static int scrollSpeed;

    public static int offsetX;

    public static int offsetY;

    public static int maxOffsetX;

    public static int maxOffsetY;

    public static int scrollTargetX;

    public static int scrollTargetY;

    public static int activeMode;

    public static boolean firstRun = true;

    private static int hintTimer;

    private static int hintIndex;

    private static boolean hintVisible;

    private static int hintX;

    private static int hintY;

    public static int hintWidth = 117;

    static int[] scoreDigits = new int[4];

    static int[] scoreTargets = new int[4];

    static int scoreValue;

    static int scoreBonus;

    private static int countdown;

    private static int countdownStep;

    private static int blinkTimer;

    private static int blinkState;

    public static int levelIndex;

    public static byte[] levelData;

    public static int letterboxHeight;

    public static int levelTime;

    public static boolean[] hasExtra = { false, false, true, false, false, true, false, false };

    public static byte[] extraIds = { -1, -1, 0, -1, -1, 1, -1, -1 };

    static final int[] SCORE_HINT_ROWS_A = { 0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1 };

    static final int[] SCORE_HINT_ROWS_B = { 1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1, 5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1 };

    static final int[] SCORE_HINT_PAIRS = { 0, 0, 0, 1, 0, 0, 0, 0 };

    static final int[] SCORE_HINT_START = { 0, 9, 18, 24, 30, 39, 48, 57 };

    public static int objectCount;

    public static int[] objectIds;

    public static int objectTotal;

    private static Sprite[] sprites2;

    public static byte[][] tile_layers;

    public static short[][] tileIndices;

    public static byte[][] tileFlags;

    public static Image[][] bb_images;

    public static int[] layerWidths;

    public static int[] bb_h2;

    public static int[] bb_y2;

    public static byte[] tileData;

    public static byte[] collisionBits;

    public static byte[] collisionBase;

    public static byte[] collisionExtra;

    public static int mapWidth;

    public static int mapHeight;

    static int[] layerScrollX = new int[3];

    static int[] layerScrollY = new int[3];

    static int[] layerOffsetX = new int[3];

    static int[] layerOffsetY = new int[3];

    static int viewLeft;

    static int viewTop;

    static int viewRight;

    static int viewBottom;

    static int viewColumns;

    static int viewRows;

    static Image backBuffer;

    static Graphics backGraphics;

    public static Sprite[] effectSprites;

    static byte[] effectData;

    static boolean loadingShown;

    static boolean loadingBlink;

    static int effectX;

    static int effectY;

    static int effectFrame;

    static int effectTimer;

    static int effectType;

    static int shakeX;

    static int shakeY;

    static int shakeTimer;

    static int flashColor;

    static int flashTimer;

    static int flashCount;

    static GameObject[] projectiles;

    static int[] projectileTimers;

    /**
     * Eight unit directions scaled by 256, starting at up and turning clockwise. 181 is 256·sin
     * 45° rounded, so diagonals keep length about 256.
     */
    public static final int[][] dirs8 = { { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 } };

    /**
     * Sixteen directions at 22.5° steps, scaled by 256. 98 ≈ 256·sin 22.5° and 237 ≈ 256·cos
     * 22.5°.
     */
    public static final int[][] dirs16 = { { 0, -256 }, { 98, -237 }, { 181, -181 }, { 237, -98 }, { 256, 0 }, { 237, 98 }, { 181, 181 }, { 98, 237 }, { 0, 256 }, { -98, 237 }, { -181, 181 }, { -237, 98 }, { -256, 0 }, { -237, -98 }, { -181, -181 }, { -98, -237 } };

    public static final int[] zeroVector = { 0, 0 };

    /**
     * Quarter sine wave scaled by 256, from 0° to 90° in 9° steps. For example, entry 5 is 45° and
     * gives 181.
     */
    public static final int[] sinTable = { 0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256 };

    public static Random random = new Random(System.currentTimeMillis());

    static int lastRandom = -1;

    static int[] fadeColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };

    static int[] palette;

    public static Image splashImage;

    static GameObject targetObject;

    static GameObject followObject;

    static int[] trailX = new int[31];

    static int[] trailY = new int[31];

    static int[] trailLife = new int[31];

    public static final int[] textColors = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };

    public static final int[] textDurations = { 10, 10, 30, 10, 10, 30, 10, 10, 10 };

    static byte textStyle;

    private static int[] savedState;

    private static boolean hasSavedState = false;

    private static int flashTick = 0;

    public static int message_x = 126;

    public static int message_y = 53;

    static final int[][] stageThemes = { { 7525837, 5480088 }, { 16719904, 14684176 } };

    static int themeIndex = 0;

    public static int themeTimer = 0;

    public static final int[][] alertColors = { { 1543424, 2817792 }, { 8928512, 16740864 }, { 6750208, 16711680 } };

    public static boolean isFrozen = false;

    public static int frozenIndex = -1;

    public static int frozenTimer = 0;

    public static byte[] currentFrame;

    public static String guide;

    public static String currentGuide;

    public static int guideIndex;

    public static int guideTimer;

    public static Sprite particle = null;

    public static byte particleType = 0;

    public static GameObject currentWeapon = null;

    public static int[][] bb_team = { { 103167, 290921 }, { 133887, 334441 } };

    public static GameObject lockon = null;

    public static boolean lockonActive = false;

    public static boolean lockonBlink = false;

    public static boolean miniMapEnabled = true;

    public static boolean hudHidden = false;

    static int textOffset = 0;

    static int textIndex = 0;

    static int textFlag = 0;

    static int textTick = 0;

    static int textEndTick = 0;

    static boolean textPaged = false;

    static String textContent = null;

    static int textLength;

    static boolean textDone = false;

    public static boolean targetLocked = false;

    public static GameObject targetEnemy = null;

    public static int targetDistance;

    public static GameObject bossObject = null;

    public static final int[] colorsNormal = { 12918045, 16752672, 16752672, 10491928 };

    public static final int[] colorsAlt = { 12918045, 3340850, 3340850, 10491928 };

    public static final int[] colorsWarn = { 12918045, 16720932, 16720932, 10491928 };

    public static final int[] colorsDim = { 3435320, 16777215, 16777215, 2311205 };

    public static final int[] colorsHot = { 16592360, 16711680, 16711680, 16253919 };

    public static int render_width;

    public static int render_height;

    public static int screenWidth;

    public static int screenHeight;

    public static Image sprite_sheet;

    public static Graphics graphics;

    static int selectedCity = 99;

    static int cityX;

    static int cityY;

    static int cityScroll;

    static int cityTimer;

    public static String inputText;

    public static int[] inputCodes;

    public static boolean inputDone;

    public static boolean inputActive;

    public static int inputCursor;

    public static boolean inputShift;

    static int highlightRow;

    static int highlightColumn;

    public static int cursorIndex;

    public static int cursorMax;

    public static int[] menuTextIds;

    public static boolean menuOpen;

    public static int team_difficulty;

    public static int difficultyIndex;

    public static int[] TEXTS;

    public static int[][] YOSORO_SIKAI;

    private static Sprite menuSprite;

    private static int menuFrame;

    private static String menuTitle;

    private static int menuScrollX;

    private static int menuScrollY;

    public static int menuColumns;

    private static String dialogText;

    private static String dialogTitle;

    private static int dialogTimer;

    private static Image dialogImage;

    public static Image titleImage;

    public static boolean[] menu_locked;

    public static final int[] MENU_DIRECTIONS;

    public static String[] stringsArray;

    public static int languageIndex;

    public static byte soundLevel;

    static boolean[] optionFlags;

    private static boolean showTutorial;

    private static boolean tutorialEnabled;

    private static boolean tutorialVisible;

    public static GameObject pickupObject;

    public static Sprite pickupSprite;

    public static GameObject doorObject;

    public static GameObject exitObject;

    public static Sprite exitSprite;

    private static boolean exitOpen;

    private static int exitTimer;

    private static final int[] panelTextIds;

    private static int panelX;

    private static int panelLineHeight;

    private static int panelWidth;

    private static int panelY;

    public static Sprite panelSprite;

    public static int state_parent;

    private static int parentIndex;

    private static String confirmText;

    private static String cancelText;

    public static final int[] buttonRects;

    private static boolean buttonPressed;

    static final int[] languageTextIds;

    private static int touchX;

    private static int touchY;

    public static int frameFlags;

    public static short soundVolume;

    public static short[] tonePattern;

    public static int toneIndex;

    public static boolean toneActive;

    public static boolean vibrationOn;

    public static int toneTimer;

    static Image minimapImage;

    static Graphics minimapGraphics;

    static int minimapX;

    static int minimapY;

    static int minimapWidth;

    static int minimapHeight;

    public static int minimapScale;

    public static int minimapOffset;

    static int[][] radarPoints;

    static int[][] radarColors;

    static int[] radarTypes;

    public static int[] radarCounts;

    static short resourceId;

    static byte[] resourceBuffer;

    static short[] resourceIndex;

    private static String[] loadedStrings;

    public static final String[] MUSIC_FILES;

    public static final int SOUND_COUNT;

    static boolean soundsLoaded;

    static boolean musicOn;

    static Player[] menuScreens;

    static byte[][] soundData;

    static int mainMenuState;

    static int queuedSound;

    static int soundLoops;

    static int lastSound;

    static int soundPriority;

    public static boolean performanceShown;

    public static boolean resultsShown;

    public static long playTimeMs;

    public static int killCount;

    public static int shotCount;

    public static int hitCount;

    public static int bonusScore;

    public static int totalScore;

    public static final int[] rankTextIds;

    public static final int[] rankThresholds;

    private static int rankIndex;

    private static String rankText;

    public static Sprite rankSprite;

    static int creditsOffset;

    private static int creditsTimer;

    static int creditsLine;

    static int creditsCount;

    static byte[] creditsData;

    static short[] creditsIndex;

    static int creditsSpeed;

    static boolean helpLoaded;

    static boolean helpScrolling;

    /**
     * When non-null, the run loop passes this once to platformRequest and then clears it, even if
     * the request throws.
     */
    static String selectedValue;

    static boolean promoActive;

    static int promoX;

    static int promoY;

    static int promoWidth;

    static int promoHeight;

    static int promoIndex;

    static int promoCount;

    static int[] promoIds;

    static Image[] promoImages;

    static Image[] promoIcons;

    static Image[][] promoScreens;

    static String[][] promoTexts;

    static int[][] promoLayout;

    static int promoState;

    static int promoTimer;

    static int promoPage;

    static int promoPageCount;

    static int promoLine;

    static int promoLineCount;

    static int promoScroll;

    static int promoSelection;

    static String[] promoUrls;

    static boolean promoLoaded;

    static boolean promoVisible;

    static boolean promoBlink;

    static int promoArrowX;

    static int promoArrowY;

    static int promoArrowTimer;

    static int promoFrame;

    static int promoFrameCount;

    static String promoTitle;

    static {
        int[] colorSteps = { 11075328, 9627162, 8178741, 5677155 };
        String[] codeStrings = { "11", "12", "13", "14", "15", "16", "17", "18", "19", "9426496649464", "5498269426", "21" };
        inputActive = false;
        highlightRow = -1;
        highlightColumn = -1;
        menuTextIds = new int[] { 37, 38, 39, 40, 41, 42, 43, 44 };
        menuOpen = false;
        team_difficulty = 3;
        difficultyIndex = 0;
        TEXTS = new int[] { 55, 56, 57, 58 };
        YOSORO_SIKAI = new int[4][8];
        menuSprite = null;
        menuFrame = 0;
        menuScrollX = 0;
        menuScrollY = 0;
        menuColumns = 2;
        dialogTitle = null;
        dialogTimer = 0;
        dialogImage = null;
        titleImage = null;
        menu_locked = new boolean[] { false, true, true, true, true, true, true, true };
        MENU_DIRECTIONS = new int[] { 5, 4, 6, 7, 8, 9, 10, 11 };
        stringsArray = new String[3];
        int[] pairValues = { 31, 31 };
        soundLevel = 0;
        optionFlags = null;
        showTutorial = true;
        tutorialEnabled = true;
        tutorialVisible = false;
        pickupObject = null;
        pickupSprite = null;
        doorObject = null;
        exitObject = null;
        exitSprite = null;
        exitOpen = false;
        exitTimer = 0;
        panelTextIds = new int[] { 16, 13, 14 };
        panelX = 66;
        panelLineHeight = 14;
        panelWidth = 80;
        // Shift binds looser than minus, so this is 70 + ((111 - 42) >> 1) = 70 + 34 = 104.
        // panelLineHeight must be assigned above this line.
        panelY = 70 + (111 - panelLineHeight * 3 >> 1);
        int[] layoutIds = { 17, 13, 14 };
        state_parent = 2;
        parentIndex = 0;
        buttonRects = new int[] { 15, 21, 90, 45, 15, 21, 97, 11, 87, 21, 69, 10, 87, 21, 56, 38, 87, 21, 47, 29, 87, 21, 53, 14,
                87, 21, 26, 9, 87, 21, 16, 17 };
        buttonPressed = false;
        String[] languageCodes = { "EN", "DE", "FR", "IT", "SP", "PT" };
        languageTextIds = new int[] { 12, 8, 13, 9, 14, 15 };
        touchX = -1;
        touchY = -1;
        frameFlags = 0;
        soundVolume = 2;
        tonePattern = new short[] { 50, 50, 100, 50, 150, 50, 1, -1 };
        toneIndex = 0;
        toneActive = false;
        vibrationOn = false;
        radarCounts = new int[4];
        MUSIC_FILES = new String[] { "/m_title.mid", "/m_win.mid", "/m_lose.mid" };
        // MUSIC_FILES must be assigned first. With three files this is 13 + 3 = 16.
        SOUND_COUNT = 13 + MUSIC_FILES.length;
        mainMenuState = -1;
        queuedSound = -1;
        soundLoops = -1;
        lastSound = -1;
        playTimeMs = 0L;
        killCount = 0;
        shotCount = 0;
        hitCount = 0;
        bonusScore = 0;
        totalScore = 0;
        rankTextIds = new int[] { 67, 68, 69 };
        rankThresholds = new int[] { 3211008, 8, 2475264, 16, 1940480, 28, 1538560, 40, 1070080, 48, 668672, 66 };
        rankSprite = null;
        selectedValue = null;
    }

    /**
     * Fields read by the game thread are set before it starts. instance is assigned before start
     * as well, so run never sees it null.
     */
    MainCanvas() {
        inputCodes = new int[32];
        inputDone = false;
        inputText = "";

        instance = this;
        // run may begin before this constructor returns to its caller.
        new Thread(this).start();
    }

    /**
     * The pending flag is cleared only after full-screen mode has been requested.
     */
    public final void enterFullScreen() {
        setFullScreenMode(true);
        if (fullScreenPending)
            fullScreenPending = false;
    }

    public static void markPending() {
        fullScreenPending = true;
    }

    /**
     * Pausing here stops the run loop from ticking while the canvas is hidden. The one-second
     * sleep blocks the thread that delivered this notification.
     */
    protected final void hideNotify() {
        clearInput();
        wasHidden = true;
        paused = true;

        if (mainMenuState >= 0 && mainMenuState == 13) {
            menuScreens[mainMenuState].getState();
        }

        clearInput();
        stopMusic();
        try {
            Thread.sleep(1000L);
        } catch (Exception _ex) {
        }

        // Both flags are set so the first paint after the canvas returns redraws menu screens
        // fully.
        redrawNeeded = true;
        redrawPending = true;
    }

    /**
     * music_enabled is false from the start of run until its first tick completes, so a show event
     * before then returns here and leaves paused unchanged.
     */
    protected final void showNotify() {
        if (!music_enabled) {
            return;
        }
        // Makes state 2 unload the level and re-enter itself for the next two ticks.
        currentSoundId = 2;
        if (state == 3) {
            checkCancel(true);
        } else if (state == 9) {
            cursorIndex = 0;
        }
        paused = false;

        if (state == 13 || 12 == state) {
            playSound(10);
        }
        redrawNeeded = true;
        redrawPending = true;

        try {
            Thread.sleep(1000L);
        } catch (Exception _ex) {
        }
        // The extra repaint is forced only when the canvas is returning from hideNotify, not on
        // the first show.
        if (wasHidden) {
            serviceRepaints();
            wasHidden = false;
        }
    }

    /**
     * The game is saved before quitting.
     */
    private static void releaseResources() {
        saveGame();
        GloftGRAW2.quitApp();
    }

    /**
     * Comparing the difference keeps this correct across int overflow of tick, as long as the gap
     * fits in an int. For example, cur = 100, tick = 130 and time = 30 gives true.
     */
    public static boolean hasTimePassed(int cur, int time) {
        return (tick - cur) >= time;
    }

    public static int elapsedSince(int cur) {
        return (tick - cur);
    }

    /**
     * Runs until state becomes -1. Each pass advances input, updates, then paints synchronously
     * before pacing the frame.
     */
    public final void run() {
        music_enabled = false;
        tick = 0;
        clockStart = System.currentTimeMillis();

        loadAppConfig();

        while (state != -1) {
            if (paused)
                continue;

            try {
                // An exception anywhere below ends this tick early and skips the clock update. The
                // next tick's elapsed time then covers both frames, and the wait below passes at
                // once.
                tick++;
                frameFlags = 0;

                advanceInput();

                updateState();

                repaint();
                // serviceRepaints blocks until paint has run, so a frame is fully drawn before the
                // wait below starts.
                serviceRepaints();

                if (currentSoundId > 0)
                    currentSoundId--;
                if (selectedValue != null) {
                    try {
                        GloftGRAW2.instance.platformRequest(selectedValue);
                    } catch (Exception ex) {
                    }
                    selectedValue = null;
                }

                // hold each frame to at least 71 ms
                while (clockStart + 71L > System.currentTimeMillis()) {
                    // clockStart is taken at the end of the previous wait, so each pass lasts at
                    // least 71 ms, which caps the loop at about 14 ticks per second.
                    Thread.yield();
                }

                long l = System.currentTimeMillis();
                int elapsed = (int) (l - clockStart);

                levelCount += elapsed;
                clockStart = l;
                // Play time counts only while both the current state and defaultMode are 3.
                if (defaultMode == state && defaultMode == 3) {
                    playTimeMs += (long) elapsed;
                }

                // Set only after a tick completes, which lets showNotify act from then on.
                music_enabled = true;

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        if (lastTickTime == 0L) {
            lastTickTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - lastTickTime > 5000L) {
            lastTickTime = 0L;
            showNotify();
        } else {
            lastTickTime = System.currentTimeMillis();
        }

        saveGame();
    }

    /**
     * Nothing is drawn while paintLocked is set. Both the redraw flag copy below and the drawing
     * are skipped too.
     */
    public final void paint(Graphics g) {
        if (paintLocked) {
            return;
        }
        setGraphics(g);

        paintState();

        releaseGraphics();

        // Menu states cleared redrawPending while drawing, so this turns further redraws off until
        // something sets the flags again.
        redrawNeeded = redrawPending;
        buildNumberString();
    }

    private static void paintLoading(Graphics graphics) {
        drawSpriteFrame(graphics, 14, 57, tickCounter % 2, 10, 20, 0, 0);
    }

    /**
     * Each case draws one screen. drawSoftKeys runs after every case except state 2's early
     * return.
     */
    private static void paintState() {
        switch (state) {
            case 0:
                if (!updateSplash(screenGraphics)) {
                    clearScreen();
                    if (splashImage != null) screenGraphics.drawImage(splashImage, 31, 79, 20);
                }
                break;
            case 1:
                drawMessagePanel(screenGraphics);
                break;
            case 2: {
                if (currentSoundId > 0) {
                    // Returning here also skips drawSoftKeys for this frame.
                    unloadLevel();
                    setState(2);
                    return;
                }
                drawCityPreview(screenGraphics, letterboxHeight);
                break;
            }

            case 3: {
                redrawBorders();

                // World viewport is rows 8 to 154, 132 pixels wide. The clip is set again below
                // because paintWorld may change it.
                int x = 0, y = 8, w = 132, h = 147;
                screenGraphics.setClip(x, y, w, h);
                paintWorld();

                if (letterboxHeight > 0) {
                    screenGraphics.setClip(x, y, w, h);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(x, y, w, letterboxHeight);
                    // Both bars stay inside the viewport. For example, letterboxHeight 20 fills
                    // rows 8–27 and 135–154.
                    screenGraphics.fillRect(x, 155 - letterboxHeight, w, letterboxHeight);
                } else if ((!hasExtra[activeMode]) && (state != 6) && (!isFrozen)) {
                    drawMiniMap(screenGraphics);
                }

                // Draw order is stacking order. Everything after paintWorld lands on top of the
                // world, and the HUD and tabs land on top of the player.
                drawPlayerIcon(screenGraphics);

                GameWorld.player.draw(screenGraphics);

                if (GameWorld.mode == 3) {
                    screenGraphics.setColor(0);
                    // These bands lie outside the world clip set above, so they cover the rows
                    // above and below the viewport.
                    screenGraphics.fillRect(0, 0, 132, 20);
                    screenGraphics.fillRect(0, 156, 132, 20);
                }

                if ((tutorialEnabled) && (activeMode == 0) && (GameWorld.scriptIndex == -1) && (tutorialVisible)) {
                    drawPlayerSprite(screenGraphics);
                }

                if (hasSavedState) {
                    drawMessageBlink(screenGraphics);
                }
                drawHud(screenGraphics);
                drawBottomBar(screenGraphics);

                drawCursor(screenGraphics);
                if (miniMapEnabled) {
                    drawStateOverlay(screenGraphics);
                }
                drawTabs(screenGraphics);
                if ((loadingShown) && (loadingBlink)) {
                    paintLoading(screenGraphics);
                }

                break;
            }
            case 4: {
                drawFadeTransition(screenGraphics);
                break;
            }
            case 5: {
                drawIntro(screenGraphics);
                break;
            }
            case 6: {
                // Unlike state 3, this clears the whole screen before drawing the world.
                clearScreen();
                redrawBorders();

                int x = 0, y = 8, w = 132, h = 147;
                screenGraphics.setClip(x, y, w, h);
                paintWorld();

                drawFrame(screenGraphics);
                drawHud(screenGraphics);
                drawTabs(screenGraphics);

                break;
            }
            case 7: {
                if (redrawNeeded) {
                    drawWorldMenu(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 9: {
                if (redrawNeeded) {
                    drawItemList(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 10:
            case 14: {
                if (redrawNeeded) {
                    drawMenuItems(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 11: {
                drawLoadingScreen2(screenGraphics);
                break;
            }
            case 12: {
                drawIntro2(screenGraphics);
                break;
            }
            case 13: {
                if (redrawNeeded) {
                    drawMainMenu(screenGraphics);
                    redrawPending = false;
                    break;
                }
                // blink the menu by forcing a redraw on two ticks out of ten
                if ((!performanceShown) && (tickCounter % 10 == 4)) {
                    redrawNeeded = true;
                    redrawPending = true;
                    break;
                }
                if ((!performanceShown) && (tickCounter % 10 == 0)) {
                    redrawNeeded = true;
                    redrawPending = true;
                }
                break;
            }
            case 16: {
                paintMenu(screenGraphics);
                break;
            }
            case 17: {
                drawPlayerSprite(screenGraphics);
                break;
            }
            case 18: {
                if (redrawNeeded) {
                    drawLevelMenu(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 19: {
                drawHelpScroll(screenGraphics);
                break;
            }
            case 20: {
                drawCredits(screenGraphics, true);
                break;
            }
            case 21: {
                drawLogoFade(screenGraphics);
                break;
            }
            case 22: {
                drawCredits(screenGraphics, false);
                break;
            }
            case 23: {
                paintMessage(screenGraphics);
                break;
            }
            case 24:
                drawLoadingScreen(screenGraphics);
                break;
            default: {
                clearScreen();
                break;
            }
        }

        drawSoftKeys(screenGraphics);
    }

    /**
     * Draws a ring of 16 two-pixel dots around the player. The first row walks down one side and
     * the second walks back up the other. The number of dots lit is proportional to energy[1]
     * against energy[0].
     */
    private static void paintProgressRing(Graphics graphics) {
        if (GameWorld.player == null || hasFlag(GameWorld.player.flags, 8388608) ||
                hasExtra[activeMode]) return;
        screenGraphics.setClip(0, 8, 132, 147);
        // Positions are 8-bit fixed point. For example, 5120 >> 8 = 20 pixels, and offsetX/offsetY
        // then convert world pixels to screen pixels.
        int x = GameWorld.player.position[0] >> 8;
        int y = GameWorld.player.position[1] >> 8;
        x -= offsetX;
        y -= offsetY;
        y -= 10;
        y += 7;
        int dir = 1;
        int segs = GameObject.divide(GameWorld.player.energy[0], 2);
        int progress = GameWorld.player.energy[1];
        // A zero segment count ends the method here with a NullPointerException before the
        // division is reached.
        if (segs == 0) throw new NullPointerException();
        // Lit dots out of 16. For example, progress 3 with segs 6 gives 48 / 6 = 8, so the first
        // row lights fully and the second stays dark.
        int lit = (progress << 4) / segs;
        for (int row = 0; row < 2; row++) {
            for (int s = 0; s < 8; s++) {
                x += dir * background_flags[s * 2];
                y += dir * background_flags[s * 2 + 1];
                int topColor, bottomColor;
                if (lit <= 0) {
                    topColor = 0;
                    bottomColor = 0;
                } else {
                    topColor = 65492;
                    bottomColor = 440988;
                }
                graphics.setColor(topColor);
                graphics.fillRect(x, y, 2, 1);
                graphics.setColor(bottomColor);
                graphics.fillRect(x, y + 1, 2, 1);
                lit--;
            }
            // Moves back 4 pixels to cancel the first row's net dx of 4, and down 1 pixel. The
            // reversed direction then walks the mirrored half back up.
            x -= 4;
            y += 1;
            dir = -1;
        }
    }
}
