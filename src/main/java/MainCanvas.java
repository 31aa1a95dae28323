import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Holds all screen and game state in static fields; setState switches between numbered screens and
 * prepares each one on entry.
 */
public final class MainCanvas extends Canvas implements Runnable {
    /**
     * The position of each table in ALL_FRAMES is its lookup index. The empty tables keep the
     * later entries at fixed indices, so removing or reordering any table shifts every index after
     * it.
     */
    // ANIM consts
    /**
     * loadMessage reads [0] of a row as the stringTable index. resetTabs reads [1] as the
     * animation for hudActors[0]. Example: {3,16,1} gives string 3 and animation 16.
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

    /**
     * The first four entries of frameDefs.
     */
    public static final byte[][] BUTTON_FRAMES = {
        { 0, 16, 1 },
        { 1, 16, 1 },
        { 2, 16, 1 },
        { 3, 16, 1 }
    };

    // Empty frame set
    public static final byte[][] EMPTY_FRAMES = new byte[0][];

    /**
     * Order here is the lookup order: frameTable is index 0 and EMPTY_FRAMES is index 7.
     */
    /**
     * The first index is activeMode and the second is the message index.
     */
    // Frame tables indexed by sprite id
    public static final byte[][][] ALL_FRAMES = {
        frameTable, frameTableB, frameTableC, frameTableD,
        frameTableE, frameTableF, BUTTON_FRAMES, EMPTY_FRAMES
    };

    public static int[] modeSpriteMasks;

    public static byte[][] modeSpriteIds = {
        { 5, 0, 1, 2, 12, 14, 6, 7, 4, 16, 8, 3, 9, 11, 20 },
        { 0, 1, 2, 12, 14, 6, 7, 4, 3, 17, 16, 8, 5, 9, 20 },
        { 0, 1, 2, 12, 14, 6, 7, 4, 3, 19, 8, 13, 9 },
        { 0, 1, 2, 12, 14, 6, 7, 16, 4, 10, 3, 5, 8, 17, 9, 20 },
        { 0, 17, 8, 16, 1, 2, 12, 14, 13, 6, 18, 7, 4, 3, 5, 9, 20 },
        { 0, 1, 2, 12, 14, 6, 7, 4, 3, 13, 9, 19 },
        { 5, 0, 1, 2, 12, 14, 6, 7, 4, 8, 18, 3, 13, 17, 9, 20 },
        { 5, 0, 1, 2, 12, 14, 6, 7, 17, 4, 3, 9 }
    };

    static final int[][] scrollPaths = {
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

    static Sprite[] fontSprites = new Sprite[2];

    static Sprite font = null;

    public static boolean soundOn;

    public static String[] stringTable;

    public static int messageIndex = -1;

    public static int messageStep = -1;

    public static Geometry[] hudActors = new Geometry[3];

    public static String[] messages;

    static boolean fullScreenPending;

    /**
     * While this is set the run loop skips the whole tick body, so tick stops advancing and
     * nothing is repainted from that loop.
     */
    public static boolean paused;

    static int frameCounter;

    static int[] innerBoundsFx = new int[4];

    static MainCanvas instance = null;

    public static boolean wasHidden = false;

    static long lastTickTime = 0L;

    public static boolean firstTickDone = true;

    /**
     * Countdown in ticks. showNotify sets it to 2, run decrements it once per tick, and state 2
     * unloads the level and re-enters itself while it is above zero.
     */
    static int redrawTicks = -1;

    /**
     * Running total of elapsed milliseconds, added once per completed tick.
     */
    public static int elapsedMillis;

    public static long clockStart;

    /**
     * Incremented once per completed tick. hasTimePassed and elapsedSince measure against it.
     */
    public static int frameCount;

    private static boolean hasGraphics = false;

    public static Graphics screenGraphics;

    /**
     * Read as eight (dx, dy) step pairs by paintProgressRing. The dx values sum to 4 and the dy
     * values to 14, so one pass traces a half ring 14 pixels tall.
     */
    static final byte[] progressRingSteps = { 0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1 };

    public static int currentState = 0;

    public static int stateBeforePause;

    /**
     * Initialised from state, which is declared above and is still 0 here, so this starts as 0.
     * Moving this line above state would leave it at the default 0 anyway, but reading any
     * later-initialised field this way would not work.
     */
    /**
     * Static fields initialise in source order, so this copies currentState's initial 0.
     */
    public static int previousState = currentState;

    public static boolean menuMusicPending = false;

    public static int lastMenuChoice = -1;

    public static int highestCity = 0;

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

    public static int maxActors = 400;

    public static int maxSprites = 22;

    // CAMERA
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

    static int[] outerBoundsFx = new int[4];

    static int[] innerBounds = new int[4];

    static int camFxX;

    static int camFxY;

    //滑动屏幕变量
    private static int dragDx;

    private static int dragDy;

    private static int stepX;

    private static int stepY;

    public static int slideFramesLeft;

    //关卡的Actor数据
    public static byte[] levelData;

    //进入关卡的时候，各种资源加载，结束
    public static int levelTimer;

    public static int loadRampStep;

    // ---------- DATA ----------
    /**
     * Indexed by activeMode; selects whether updateScroll tracks the buffer span for layer 0.
     */
    /**
     * Indexed by activeMode, 0..7. It is true for modes 2 and 5, which draw the progress bar in
     * drawHud.
     */
    /**
     * Parallel to extraIds: where this is true, extraIds holds the extra's index (0 and 1),
     * otherwise -1.
     */
    /**
     * Indexed by activeMode; true selects hit-box lookup in mapIndexAt.
     */
    public static boolean[] isRoadMode = { false, false, true, false, false, true, false, false };

    public static byte[] scrollPathIds = { -1, -1, 0, -1, -1, 1, -1, -1 };

    static final int[] layerSpriteEntries = { 0, 6, -1, 0, 6, -1, 4, 10, -1, 0, 6, -1, 4, 10, 14, 0, 6, -1, 2, 8, 14, 2, 8, -1 };

    /**
     * The same layout as layerSpriteEntries with each non-negative entry one higher; -1 marks an empty
     * slot.
     */
    static final int[] layerAttrEntries = { 1, 7, -1, 1, 7, -1, 5, 11, -1, 1, 7, -1, 5, 11, 15, 1, 7, -1, 3, 9, 15, 3, 9, -1 };

    static final int[] modePalettes = { 0, 0, 0, 1, 0, 0, 0, 0 };

    static final int[] layerMapEntryStarts = new int[]{0, 9, 18, 24, 30, 39, 48, 57};

    public static int actorCount;

    public static int[] actorIds;

    public static int layerCount;

    private static Sprite[] loadedSprites;

    public static byte[][] layerTiles; // tile attribute bytes per layer, indexed by tile

    public static short[][] layerTileFrames;

    public static byte[][] layerMaps;

    public static Image[][] frameImages;

    public static int[] layerWidths;

    public static int[] layerHeights;

    public static int[] layerSizes;

    // ---------- TILED MAP ----------
    public static byte[] flipBits;

    public static byte[] collisionBits;

    public static byte[] collisionBase;

    public static byte[] collisionExtra;

    public static int mapWidth;

    public static int mapHeight;

    static int[] lastPixelX = new int[3];

    static int[] lastPixelY = new int[3];

    static int[] lastCellX = new int[3];

    static int[] lastCellY = new int[3];

    static int bufferSpanX;

    static int bufferSpanY;

    static int viewClipX;

    static int viewClipY;

    static int viewClipWidth;

    static int viewClipHeight;

    // ---------- DOUBLE BUFFER ----------
    static Image backBuffer;

    static Graphics backGraphics;

    public static Sprite[] sprites;

    static byte[] scriptData;

    static boolean scriptRunning;

    static boolean scriptSkippable;

    static int taskIndex;

    static int scriptStart;

    static int scriptEnd;

    static int opPos;

    static int opCount;

    static int waitFrames;

    static int camX;

    static int camY;

    static int camTargetX;

    static int camTargetY;

    static int camMoveFrames;

    static Geometry[] actors;

    static int[] actorAux;

    /**
     * Eight unit directions scaled by 256, starting at up and turning clockwise. 181 is 256·sin
     * 45° rounded, so diagonals keep length about 256.
     */
    // 8 unit directions, scaled by 256
    public static final int[][] dirs8 = { { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 } };

    /**
     * Sixteen directions at 22.5° steps, scaled by 256. 98 ≈ 256·sin 22.5° and 237 ≈ 256·cos
     * 22.5°.
     */
    // 16 unit directions, scaled by 256
    public static final int[][] dirs16 = { { 0, -256 }, { 98, -237 }, { 181, -181 }, { 237, -98 }, { 256, 0 }, { 237, 98 }, { 181, 181 }, { 98, 237 }, { 0, 256 }, { -98, 237 }, { -181, 181 }, { -237, 98 }, { -256, 0 }, { -237, -98 }, { -181, -181 }, { -98, -237 } };

    /**
     * This is the second point for getDirectionFromOrigin, so the result is the direction of the
     * vector itself.
     */
    public static final int[] originPoint = { 0, 0 };

    /**
     * Quarter sine wave scaled by 256, from 0° to 90° in 9° steps. For example, entry 5 is 45° and
     * gives 181.
     */
    // sine of 0..90 degrees in steps of 9, scaled by 256
    public static final int[] sinTable = { 0, 40, 79, 116, 150, 181, 207, 228, 243, 253, 256 };

    public static Random random = new Random(System.currentTimeMillis());

    static int introPhase = -1;

    /**
     * One colour per star band; 8 matches the band count in initStarField.
     */
    static int[] starColors = { 3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215 };

    static int[] starPositions;

    public static Image logoImage;

    static Geometry effectSpriteA;

    static Geometry effectSpriteB;

    // effect slots: [0] = count, then triples of (x, y, data)
    static int[] effectsMain = new int[31];

    /**
     * Same layout as effectsMain, but these slots are freed after one frame.
     */
    static int[] effectsAlt = new int[31];

    static int[] effectsExtra = new int[31];

    /**
     * Indexed by activeMode. Outside 0..8, drawEffects falls back to 15658734 and size 10.
     */
    public static final int[] effectColors = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };

    public static final int[] effectSizes = { 10, 10, 30, 10, 10, 30, 10, 10, 10 };

    static byte effectPhase;

    private static int[] savedState;

    private static boolean saveMessageVisible = false;

    private static int flashTick = 0;

    public static int messageX = 126;

    public static int messageY = 53;

    /**
     * [0] is the normal pair and [1] the alarm pair, each given as outer then inner border colour.
     */
    static final int[][] barColors = { { 7525837, 5480088 }, { 16719904, 14684176 } };

    static int alarmLevel = 0;

    public static int maxHealth = 0;

    public static final int[][] warnColors = {{1543424,2817792},{8928512,16740864},{6750208,16711680}};

    public static boolean isFrozen = false;

    public static int tabMode = -1;

    public static int panelOpenFrame = 0;

    public static byte[] currentFrame;

    public static String textBuffer;

    public static String currentText;

    public static int segmentCount;

    public static int currentSegment;

    public static Sprite hudSprite = null;

    public static byte cursorHintDone = 0;

    public static Geometry cursorSprite = null;

    public static int[][] cursorRange = new int[][]{{103167, 290921}, {133887, 334441}};

    public static Geometry overlayPendingSprite = null;

    public static boolean overlayOpen = false, overlayPending = false;

    public static boolean overlayEnabled = true;

    public static boolean overlayLocked = false;

    static int textOffset = 0;

    static int textIndex = 0;

    static int textDelay = 0;

    static int textTick = 0;

    static int textEndTick = 0;

    static boolean textPaged = false;

    static String textContent = null;

    static int lineCount;

    static boolean fastReveal = false;

    public static boolean miniMapOpen = false;

    public static Geometry targetEnemy = null;

    public static int miniMapTimer;

    public static Geometry miniMapSprite = null;

    public static final int[] colorsNormal = { 12918045, 16752672, 16752672, 10491928 };

    public static final int[] colorsAlt = { 12918045, 3340850, 3340850, 10491928 };

    public static final int[] colorsWarn = { 12918045, 16720932, 16720932, 10491928 };

    public static final int[] colorsDim = { 3435320, 16777215, 16777215, 2311205 };

    public static final int[] colorsHot = { 16592360, 16711680, 16711680, 16253919 };

    public static int mapCenterX, mapCenterY, mapMaxX, mapMaxY;

    public static Image miniMapImage;

    public static Graphics miniGraphics;

    static int miniMapX = 99;

    static int clipX, clipY, clipW, clipH;

    public static String numberString;

    public static int[] digits;

    public static boolean digitsDirty;

    public static boolean inputActive;

    public static int digitCount;

    public static boolean inputShift;

    static int rightSoftKey;

    static int leftSoftKey;

    public static int cursor;

    public static int cityIndex;

    public static int[] menuTextIds;

    public static boolean difficultyUnlocked;

    public static int difficultyCount;

    public static int chosenDifficulty;

    public static int[] difficultyTextIds;

    public static int[][] bestScores;

    private static Sprite backgroundSprite;

    private static int blinkTick;

    private static String aboutText;

    private static int aboutLines;

    private static int aboutScroll;

    public static int aboutSpeed;

    private static String helpText;

    private static String logoText;

    private static int introTicks;

    private static Image publisherLogoImage;

    public static Image newBadgeImage;

    public static boolean[] menuEnabled;

    public static final int[] mainMenuIds;

    public static String[] optionLabels;

    public static int newItemIndex;

    public static byte igpVisited;

    static boolean[] menuVisible;

    private static boolean flatMenu;

    private static boolean tutorialEnabled;

    private static boolean tutorialVisible;

    public static Geometry fadeIn;

    public static Sprite bgSprite;

    public static Geometry bgTransition;

    public static Geometry fadeOut;

    public static Sprite overlaySprite;

    private static boolean introDone;

    private static int introFrame;

    private static final int[] deathMenuIds;

    private static int panelX;

    private static int panelLineHeight;

    private static int panelWidth;

    private static int panelY;

    public static Sprite cityBackdrop;

    public static int screenPhase;

    private static int savedCityIndex;

    private static String cityTitle;

    private static String briefingText;

    public static final int[] buttonRects;

    private static boolean listRedraw;

    static final int[] pauseMenuIds;

    private static int lastLevel;

    private static int lastDifficulty;

    public static int frameFlags;

    public static short regenStride;

    public static short[] regenTable;

    public static int regenTicks;

    public static boolean regenDelaying;

    public static boolean regenRaising;

    public static int     lastHealth;

    static Image bufferImage;

    static Graphics bufferGraphics;

    static int bufferDrawX;

    static int      bufferDrawY;

    static int          bufferViewW;

    static int          bufferViewH;

    public static int bufferOriginX;

    public static int bufferOriginY;

    static int[][] hitBoxes;

    static int[][] hitBoxSources;

    static int[] mapSize;

    public static int[] boxScratch;

    static short stringCount;

    static byte[] stringBytes;

    static short[] stringOffsets;

    private static String[] stringCache;

    public static final String[] MUSIC_FILES;

    public static final int SOUND_COUNT;

    static boolean soundEnabled;

    static boolean musicEnabled;

    static Player[] soundPlayers;

    static byte[][] soundData;

    static int musicIndex;

    static int sfxIndex;

    static int musicState;

    static int sfxState;

    static int soundCount;

    public static boolean badgeDismissed;

    public static boolean recordSaved;

    public static long playTimeMs;

    public static int killCount;

    public static int comboCount;

    public static int hitCount;

    public static int deaths;

    public static int rank;

    public static final int[] rankTextIds;

    public static final int[] dividerLines;

    private static int messageKind;

    private static String messageText;

    public static Sprite logoSprite;

    static int readPos;

    private static int fontHeight;

    static int promptHeight;

    static int promptWidth;

    static byte[] textData;

    static short[] textOffsets;

    static int arrowFlashTicks;

    static boolean leftArrowPressed;

    static boolean rightArrowPressed;

    /**
     * When non-null, the run loop passes this once to platformRequest and then clears it, even if
     * the request throws.
     */
    static String pendingUrl;

    static boolean igpEnabled;

    static int igpState;

    static int currentPage;

    static int pageIndex;

    static int loadStep;

    static int loadStepCount;

    static int pageCount;

    static int[] pages;

    static Image[] commonImages;

    static Image[] pageImages;

    static Image[][] listIcons;

    static String[][] listUrls;

    static int[][] listEntryIds;

    static int firstListSize;

    static int secondListSize;

    static int listType;

    static int listSize;

    static int listTextBase;

    static int visibleItems;

    static int scrollTop;

    static int selectedItem;

    static String[] pageUrls;

    static boolean hasPageUrl;

    static boolean showSelectKey;

    static boolean isListPage;

    static int promptTextId;

    static int promptBoxWidth;

    static int promptBoxHeight;

    static int promptBoxX;

    static int promptBoxY;

    static String loadingText;

    static {
        int[] colorSteps = { 11075328, 9627162, 8178741, 5677155 };
        String[] codeStrings = { "11", "12", "13", "14", "15", "16", "17", "18", "19", "9426496649464", "5498269426", "21" };
        inputActive = false;
        rightSoftKey = -1;
        leftSoftKey = -1;
        menuTextIds = new int[] { 37, 38, 39, 40, 41, 42, 43, 44 };
        difficultyUnlocked = false;
        difficultyCount = 3;
        chosenDifficulty = 0;
        difficultyTextIds = new int[] { 55, 56, 57, 58 };
        bestScores = new int[4][8];
        backgroundSprite = null;
        blinkTick = 0;
        aboutLines = 0;
        aboutScroll = 0;
        aboutSpeed = 2;
        logoText = null;
        introTicks = 0;
        publisherLogoImage = null;
        newBadgeImage = null;
        menuEnabled = new boolean[] { false, true, true, true, true, true, true, true };
        mainMenuIds = new int[] { 5, 4, 6, 7, 8, 9, 10, 11 };
        optionLabels = new String[3];
        int[] pairValues = { 31, 31 };
        igpVisited = 0;
        menuVisible = null;
        flatMenu = true;
        tutorialEnabled = true;
        tutorialVisible = false;
        fadeIn = null;
        bgSprite = null;
        bgTransition = null;
        fadeOut = null;
        overlaySprite = null;
        introDone = false;
        introFrame = 0;
        deathMenuIds = new int[] { 16, 13, 14 };
        panelX = 66;
        panelLineHeight = 14;
        panelWidth = 80;
        // Shift binds looser than minus, so this is 70 + ((111 - 42) >> 1) = 70 + 34 = 104.
        // panelLineHeight must be assigned above this line.
        panelY = 70 + (111 - panelLineHeight * 3 >> 1);
        int[] layoutIds = { 17, 13, 14 };
        screenPhase = 2;
        savedCityIndex = 0;
        buttonRects = new int[] { 15, 21, 90, 45, 15, 21, 97, 11, 87, 21, 69, 10, 87, 21, 56, 38, 87, 21, 47, 29, 87, 21, 53, 14,
                87, 21, 26, 9, 87, 21, 16, 17 };
        listRedraw = false;
        String[] languageCodes = { "EN", "DE", "FR", "IT", "SP", "PT" };
        pauseMenuIds = new int[] { 12, 8, 13, 9, 14, 15 };
        lastLevel = -1;
        lastDifficulty = -1;
        frameFlags = 0;
        regenStride = 2;
        regenTable = new short[] { 50, 50, 100, 50, 150, 50, 1, -1 };
        regenTicks = 0;
        regenDelaying = false;
        regenRaising = false;
        boxScratch = new int[4];
        MUSIC_FILES = new String[] { "/m_title.mid", "/m_win.mid", "/m_lose.mid" };
        // MUSIC_FILES must be assigned first. With three files this is 13 + 3 = 16.
        SOUND_COUNT = 13 + MUSIC_FILES.length;
        musicIndex = -1;
        sfxIndex = -1;
        musicState = -1;
        sfxState = -1;
        playTimeMs = 0L;
        killCount = 0;
        comboCount = 0;
        hitCount = 0;
        deaths = 0;
        rank = 0;
        rankTextIds = new int[] { 67, 68, 69 };
        dividerLines = new int[] { 3211008, 8, 2475264, 16, 1940480, 28, 1538560, 40, 1070080, 48, 668672, 66 };
        logoSprite = null;
        pendingUrl = null;
    }

    /**
     * Fields read by the game thread are set before it starts. instance is assigned before start
     * as well, so run never sees it null.
     */
    MainCanvas() {
        digits = new int[32];
        digitsDirty = false;
        numberString = "";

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

        if (musicIndex >= 0 && musicIndex == 13) {
            soundPlayers[musicIndex].getState();
        }

        clearInput();
        stopAllSounds();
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
     * firstTickDone is false from the start of run until its first tick completes, so a show event
     * before then returns here and leaves paused unchanged.
     */
    protected final void showNotify() {
        if (!firstTickDone) {
            return;
        }
        // Makes state 2 unload the level and re-enter itself for the next two ticks.
        redrawTicks = 2;
        if (currentState == 3) {
            checkCancel(true);
        } else if (currentState == 9) {
            cursor = 0;
        }
        paused = false;

        if (currentState == 13 || 12 == currentState) {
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
     * fits in an int. For example, startTick = 100, tick = 130 and time = 30 gives true.
     */
    public static boolean hasTimePassed(int startTick, int time) {
        return (frameCount - startTick) >= time;
    }

    public static int elapsedSince(int startTick) {
        return (frameCount - startTick);
    }

    /**
     * Runs until state becomes -1. Each pass advances input, updates, then paints synchronously
     * before pacing the frame.
     */
    public final void run() {
        firstTickDone = false;
        frameCount = 0;
        clockStart = System.currentTimeMillis();

        initIgp();

        while (currentState != -1) {
            if (paused)
                continue;

            try {
                // An exception anywhere below ends this tick early and skips the clock update. The
                // next tick's elapsed time then covers both frames, and the wait below passes at
                // once.
                frameCount++;
                frameFlags = 0;

                advanceInput();

                updateState();

                repaint();
                // serviceRepaints blocks until paint has run, so a frame is fully drawn before the
                // wait below starts.
                serviceRepaints();

                if (redrawTicks > 0)
                    redrawTicks--;
                if (pendingUrl != null) {
                    try {
                        GloftGRAW2.instance.platformRequest(pendingUrl);
                    } catch (Exception ex) {
                    }
                    pendingUrl = null;
                }

                // hold each frame to at least 71 ms
                while (clockStart + 71L > System.currentTimeMillis()) {
                    // clockStart is taken at the end of the previous wait, so each pass lasts at
                    // least 71 ms, which caps the loop at about 14 ticks per second.
                    Thread.yield();
                }

                long now = System.currentTimeMillis();
                int elapsed = (int) (now - clockStart);

                elapsedMillis += elapsed;
                clockStart = now;
                // Play time counts only while the current state is 3.
                if (currentState == 3) {
                    playTimeMs += elapsed;
                }

                // Set only after a tick completes, which lets showNotify act from then on.
                firstTickDone = true;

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
     * Nothing is drawn while hasGraphics is set. Both the redraw flag copy below and the drawing
     * are skipped too.
     */
    public final void paint(Graphics g) {
        if (hasGraphics) {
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
        drawSprite(graphics, 14, 57, frameCounter % 2, 10, 20, 0, 0);
    }

    /**
     * Each case draws one screen. drawSoftKeys runs after every case except state 2's early
     * return.
     */
    private static void paintState() {
        switch (currentState) {
            case 0:
                if (!updateSplash(screenGraphics)) {
                    clearScreen();
                    if (logoImage != null) screenGraphics.drawImage(logoImage, 31, 79, 20);
                }
                break;
            case 1:
                drawCityBriefing(screenGraphics);
                break;
            case 2: {
                if (redrawTicks > 0) {
                    // Returning here also skips drawSoftKeys for this frame.
                    unloadLevel();
                    setState(2);
                    return;
                }
                drawCityPreview(screenGraphics, levelTimer);
                break;
            }

            case 3: {
                drawBackBuffer();

                // World viewport is rows 8 to 154, 132 pixels wide. The clip is set again below
                // because paintWorld may change it.
                int x = 0, y = 8, w = 132, h = 147;
                screenGraphics.setClip(x, y, w, h);
                paintWorld();

                if (levelTimer > 0) {
                    screenGraphics.setClip(x, y, w, h);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(x, y, w, levelTimer);
                    // Both bars stay inside the viewport. For example, letterboxHeight 20 fills
                    // rows 8–27 and 135–154.
                    screenGraphics.fillRect(x, 155 - levelTimer, w, levelTimer);
                } else if ((!isRoadMode[activeMode]) && (currentState != 6) && (!isFrozen)) {
                    drawMiniMap(screenGraphics);
                }

                // Draw order is stacking order. Everything after paintWorld lands on top of the
                // world, and the HUD and tabs land on top of the player.
                drawStatusIcon(screenGraphics);

                GameWorld.player.draw(screenGraphics);

                if (GameWorld.mode == 3) {
                    screenGraphics.setColor(0);
                    // These bands lie outside the world clip set above, so they cover the rows
                    // above and below the viewport.
                    screenGraphics.fillRect(0, 0, 132, 20);
                    screenGraphics.fillRect(0, 156, 132, 20);
                }

                if ((tutorialEnabled) && (activeMode == 0) && (GameWorld.scriptIndex == -1) && (tutorialVisible)) {
                    drawTutorialMarker(screenGraphics);
                }

                if (saveMessageVisible) {
                    drawMessageBlink(screenGraphics);
                }
                drawHud(screenGraphics);
                drawBottomBar(screenGraphics);

                drawCursor(screenGraphics);
                if (overlayEnabled) {
                    drawStateOverlay(screenGraphics);
                }
                drawTabs(screenGraphics);
                if ((scriptRunning) && (scriptSkippable)) {
                    paintLoading(screenGraphics);
                }

                break;
            }
            case 4: {
                drawDeathScreen(screenGraphics);
                break;
            }
            case 5: {
                drawResultsScreen(screenGraphics);
                break;
            }
            case 6: {
                // Unlike state 3, this clears the whole screen before drawing the world.
                clearScreen();
                drawBackBuffer();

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
                    drawLevelSelect(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 9: {
                if (redrawNeeded) {
                    drawPauseMenu(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 10:
            case 14: {
                if (redrawNeeded) {
                    drawOptionsMenu(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 11: {
                drawSoundPrompt(screenGraphics);
                break;
            }
            case 12: {
                drawTitleScreen(screenGraphics);
                break;
            }
            case 13: {
                if (redrawNeeded) {
                    drawMainMenu(screenGraphics);
                    redrawPending = false;
                    break;
                }
                // blink the menu by forcing a redraw on two ticks out of ten
                if ((!badgeDismissed) && (frameCounter % 10 == 4)) {
                    redrawNeeded = true;
                    redrawPending = true;
                    break;
                }
                if ((!badgeDismissed) && (frameCounter % 10 == 0)) {
                    redrawNeeded = true;
                    redrawPending = true;
                }
                break;
            }
            case 16: {
                paintIgp(screenGraphics);
                break;
            }
            case 17: {
                drawTutorialMarker(screenGraphics);
                break;
            }
            case 18: {
                if (redrawNeeded) {
                    drawDifficultyMenu(screenGraphics);
                    redrawPending = false;
                }
                break;
            }
            case 19: {
                drawAboutScroll(screenGraphics);
                break;
            }
            case 20: {
                drawHelpPages(screenGraphics, true);
                break;
            }
            case 21: {
                drawLogoAndStory(screenGraphics);
                break;
            }
            case 22: {
                drawHelpPages(screenGraphics, false);
                break;
            }
            case 23: {
                paintMessage(screenGraphics);
                break;
            }
            case 24:
                drawEndingScreen(screenGraphics);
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
                isRoadMode[activeMode]) return;
        screenGraphics.setClip(0, 8, 132, 147);
        // Positions are 8-bit fixed point. For example, 5120 >> 8 = 20 pixels, and offsetX/offsetY
        // then convert world pixels to screen pixels.
        int x = GameWorld.player.position[0] >> 8;
        int y = GameWorld.player.position[1] >> 8;
        x -= cameraX;
        y -= cameraY;
        y -= 10;
        y += 7;
        int dir = 1;
        int segs = Geometry.divide(GameWorld.player.maxEnergy, 2);
        int progress = GameWorld.player.energy;
        // A zero segment count ends the method here with a NullPointerException before the
        // division is reached.
        if (segs == 0) throw new NullPointerException();
        // Lit dots out of 16. For example, progress 3 with segs 6 gives 48 / 6 = 8, so the first
        // row lights fully and the second stays dark.
        int lit = (progress << 4) / segs;
        for (int row = 0; row < 2; row++) {
            for (int s = 0; s < 8; s++) {
                x += dir * progressRingSteps[s * 2];
                y += dir * progressRingSteps[s * 2 + 1];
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
            GameWorld.player.target.refresh();
            if (GameWorld.player.target.state == 12 && !GameWorld.hookActive) {
                Geometry.drawBeam(MainCanvas.screenGraphics, GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.player.target.position[0], GameWorld.player.target.position[1], GameWorld.player.direction);
            }
        }
        if (GameWorld.hookActive) {
            GameWorld.hook.refresh();
            if (GameWorld.hook.state == 11) {
                Geometry.drawBeam(MainCanvas.screenGraphics, GameWorld.player.position[0], GameWorld.player.position[1], GameWorld.hook.position[0], GameWorld.hook.position[1], GameWorld.player.direction);
            }
        }
        // The hero is drawn after the actors and overlay, and effects last, so they stay on top.
        GameWorld.player.render(MainCanvas.screenGraphics, MainCanvas.cameraX - 0, MainCanvas.cameraY - 8);
        drawEffects(MainCanvas.screenGraphics);
    }

    public static void openDeathMenu() {
        setState(4);
        stopAllSounds();
        playSound(11, 2);
    }

    public static void openResults() {
        setState(5);
        stopAllSounds();
        playSound(12, 2);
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
                // 21 clears effects and loads the sounds. Later phases load the font, hold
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
                    loadSounds();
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
                if (MainCanvas.screenPhase != 0 && MainCanvas.screenPhase != 3) {
                    // 16416 is the -26 key plus key 5.
                    if (isJustPressed(16416)) {
                        setState(2);
                        resetStats();
                    }
                    // 15700 combines eight masks. 5140 (-61, -59, keys 2 and 4) moves the
                    // selection back, and 10560 (-62, -60, keys 6 and 8) moves it forward, keeping
                    // it within 0 to entryCount - 1.
                    if (isJustPressed(15700)) {
                        if (isJustPressed(5140) && Sprite.currentPage > 0) {
                            --Sprite.currentPage;
                        }
                        if (isJustPressed(10560) && Sprite.currentPage < Sprite.pageCount - 1) {
                            ++Sprite.currentPage;
                        }
                        MainCanvas.screenPhase = 1;
                    }
                }
                else if (isJustPressed(-1)) {
                    MainCanvas.screenPhase = 1;
                }
                // Input is cleared every frame in this state, so nothing carries over.
                clearInput();
                return;
            }
            case 2: {
                if (MainCanvas.levelTimer < 100) {
                    loadLevelStep(MainCanvas.cityIndex);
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
                if (checkCancel(false)) {
                    stopAllSounds();
                    return;
                }
                if (MainCanvas.overlayEnabled) {
                    updateStateMachine();
                }
                if (MainCanvas.scriptRunning && MainCanvas.scriptSkippable && isJustPressed(16416)) {
                    fastForwardScript();
                    restoreCamera();
                    setCameraMode(0);
                    clearInput();
                }
                updateDialog();
                updateHealthRegen();
                // While a dialog is shown, the world stops here unless textPaged is set.
                if (MainCanvas.isFrozen && !MainCanvas.textPaged) {
                    return;
                }
                selectCollisionMap();
                updateCamera();
                updateWorld();
                if (GameWorld.useBackBuffer) {
                    updateBufferOrigin();
                }
                updateMiniMap();
                updateTimers();
                return;
            }
            case 4: {
                handleDeathMenuInput();
                return;
            }
            case 5: {
                handleResultsInput();
                return;
            }
            case 6: {
                updateDialog();
                return;
            }
            case 7: {
                handleLevelSelect();
                return;
            }
            case 9: {
                handlePauseMenuInput();
                return;
            }
            case 10:
            case 14: {
                handleOptionToggle();
                return;
            }
            case 11: {
                handleSoundPromptInput();
                return;
            }
            case 12: {
                handleTitleInput();
                return;
            }
            case 13: {
                handleMenuSelect();
                return;
            }
            case 16: {
                handleIgpInput();
                return;
            }
            case 17: {
                return;
            }
            case 18: {
                handleDifficultyInput();
                return;
            }
            case 19: {
                handleAboutInput();
                return;
            }
            case 20:
            case 22: {
                handleHelpPagesInput();
                return;
            }
            case 21: {
                updateLogoAndStory();
                return;
            }
            case 23: {
                handleMessageInput();
                return;
            }
            case 24: {
                handleEndingInput();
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
        resetAll(null);
        setState(state);
        resetHealthRegen();
        MainCanvas.tutorialVisible = true;
        MainCanvas.introDone = false;
        MainCanvas.overlayEnabled = false;
        MainCanvas.overlayLocked = false;
    }

    private static void restoreSavedState() {
        resetAll(MainCanvas.savedState);
        resetHealthRegen();
        MainCanvas.tutorialVisible = true;
        MainCanvas.introDone = false;
        MainCanvas.overlayEnabled = false;
        MainCanvas.overlayLocked = false;
    }

    private static void resetAll(final int[] state) {
        stopScript();
        if (state == null) {
            MainCanvas.savedState = null;
        }
        // The saved step and flag are cleared in both cases. The state is applied only after the
        // collision maps are built.
        MainCanvas.flashTick = 0;
        MainCanvas.saveMessageVisible = false;
        clearGlobals();
        Geometry.clearActors();
        MainCanvas.targetX = 0;
        MainCanvas.targetY = 0;
        buildCollisionMaps();
        restoreState(state);
        lockInput(0);
        // updateWorld counts this down by 15 per frame while it is positive: 84, 69, 54, 39, 24,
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
        MainCanvas.miniMapSprite = null;
        MainCanvas.isFrozen = false;
        clearInput();
        stopShake();
    }

    private static void updateWorld() {
        followCamera(MainCanvas.cameraX, MainCanvas.cameraY);
        if (MainCanvas.levelTimer > 0) {
            MainCanvas.levelTimer -= 15;
            lockInput(0);
            MainCanvas.animating = true;
        }
        else {
            if (MainCanvas.scriptRunning) {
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
                    if (MainCanvas.messageStep < ALL_FRAMES[MainCanvas.activeMode][MainCanvas.messageIndex].length) {
                        setMessageText(MainCanvas.stringTable[ALL_FRAMES[MainCanvas.activeMode][MainCanvas.messageIndex][MainCanvas.messageStep + 0]], MainCanvas.font);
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
                    setText(null);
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

    public static void clearDirectionKeys() {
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
        MainCanvas.redrawPending = true;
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
            case KEY_POUND: {
                return 524288;
            }
            case KEY_STAR: {
                return 262144;
            }
            case KEY_NUM0: {
                return 1;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM2: {
                return 4;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM4: {
                return 16;
            }
            case KEY_NUM5: {
                return 32;
            }
            case KEY_NUM6: {
                return 64;
            }
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM8: {
                return 256;
            }
            case KEY_NUM9: {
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
                        new DataInputStream(MainCanvas.dataStream).readFully(MainCanvas.entryData[j]);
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
        MainCanvas.entryData = null;
        MainCanvas.resourceCount = 0;
    }

    // uncached resources can only be read forward
    private static byte[] readResourceEntry(final int index, final boolean b2) {
        byte[] data = null;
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
                        for (long i = MainCanvas.entryOffsets[index] - MainCanvas.entryOffsets[MainCanvas.nextEntry]; i > 0; i -= MainCanvas.dataStream.skip(i)) {}
                        data = new byte[size];
                        new DataInputStream(MainCanvas.dataStream).readFully(data);
                        // nextEntry becomes the entry that now starts at the stream position.
                        MainCanvas.nextEntry = index + 1;
                        return data;
                    }
                    return null;
                } catch (final Exception ex) {
                    new StringBuffer().append("Lib[").append(MainCanvas.resourceName).append("]->GetData(").append(index).append(", ").append(b2)
                            .append(")").toString();
                    return data;
                }
            }
            return MainCanvas.entryData[index];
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
        // setCamera resets slot 0's cached cell to -1. Saving and restoring it here keeps that
        // cache across the move.
        final int cellX = MainCanvas.lastCellX[0];
        final int cellY = MainCanvas.lastCellY[0];
        setCamera(MainCanvas.targetX, MainCanvas.targetY);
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
        Log.print("SetCamera called");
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
                Display.getDisplay(GloftGRAW2.instance).vibrate(6000);
            }
            MainCanvas.savedCamX = MainCanvas.cameraX;
            MainCanvas.savedCamY = MainCanvas.cameraY;
        }
        Log.print("StartShockCamera");
    }

    private static void stopShake() {
        MainCanvas.shakeStep = 0;
        MainCanvas.shakeDuration = 0;
        MainCanvas.shaking = false;
        MainCanvas.cameraX = MainCanvas.savedCamX;
        MainCanvas.cameraY = MainCanvas.savedCamY;
        Display.getDisplay(GloftGRAW2.instance).vibrate(0);
        Log.print("EndShockCamera");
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

    private static void targetScriptCamera() {
        MainCanvas.targetX = fromFixed(MainCanvas.camX);
        MainCanvas.targetY = fromFixed(MainCanvas.camY);
    }

    private static void updateCameraTarget(final boolean snap) {
        int sumX = 0;
        int sumY = 0;
        int nearCount = 0;
        for (int i = 0; i < Geometry.enemyCount; ++i) {
            Geometry actor;
            if ((actor = Geometry.enemies[i]).health > 0 && actor.isActive()
                    && lengthApprox(vectorBetween(Geometry.player.position, actor.position)) >> 8 < 118) {
                sumX += actor.position[0] >> 8;
                sumY += (actor.position[1] >> 8) - 24;
                if (actor.type == 107) {
                    sumY -= 75;
                }
                ++nearCount;
            }
        }
        int speed = GameWorld.player.cameraSpeed;
        // Speed is cameraSpeed + 1, capped at 7, and is used below as eighths of the gap per
        // frame.
        if (++speed >= 8) {
            speed = 7;
        }
        if (GameWorld.player.moveMode != 2 && nearCount > 0) {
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
        } else if (GameWorld.player.moveMode == 0) {
            int direction = Geometry.player.direction;
            if (GameWorld.player.halvedDirection) {
                direction /= 2;
            }
            int offsetX = GameWorld.cameraOffsets[direction / 2 * 2];
            int offsetY = GameWorld.cameraOffsets[direction / 2 * 2 + 1];
            if (GameWorld.player.facingLocked) {
                if (GameWorld.player.lockedDirection != 4 && GameWorld.player.lockedDirection != 0) {
                    offsetY = GameWorld.cameraOffsets[3];
                    offsetX = GameWorld.cameraOffsets[GameWorld.player.lockedDirection / 2 * 2];
                } else {
                    offsetY = GameWorld.cameraOffsets[GameWorld.player.lockedDirection / 2 * 2 + 1];
                    offsetX = GameWorld.cameraOffsets[0];
                }
            }
            if (absInt(MainCanvas.targetX - (Geometry.player.position[0] >> 8)) > 132) {
                MainCanvas.targetX = offsetX + (Geometry.player.position[0] >> 8);
            } else if (GameWorld.player.isMoving()) {
                final int goalX = offsetX + (Geometry.player.position[0] >> 8);
                MainCanvas.targetX += (goalX - MainCanvas.targetX) * speed / 8;
            }
            if (absInt(MainCanvas.targetY - (Geometry.player.position[1] >> 8)) > 147) {
                MainCanvas.targetY = offsetY + (Geometry.player.position[1] >> 8);
            } else if (GameWorld.player.isMoving()) {
                final int goalY = offsetY + (Geometry.player.position[1] >> 8);
                MainCanvas.targetY += (goalY - MainCanvas.targetY) * speed / 8;
            }
        } else if (GameWorld.player.moveMode == 2) {
            MainCanvas.targetY = (GameWorld.player.position[1] >> 8) - MainCanvas.verticalOffset;
            if (MainCanvas.isRoadMode[MainCanvas.activeMode]) {
                // path holds (x, y) pairs; x is interpolated between the two points around the hero's y
                for (int k = 0; k < scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]].length; k += 2) {
                    if (GameWorld.player.position[1] >> 8 > scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 1]) {
                        // Step back to the point before the first one whose y is smaller than the
                        // hero's, and interpolate between the two. The hero's y must not be
                        // greater than the first point's y, or k becomes -2. If no point matches,
                        // targetX is left unchanged. Example: points (10,300) and (40,200) with
                        // hero y 250 give 10 + 30 * -50 / -100 = 25.
                        k -= 2;
                        MainCanvas.targetX = scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k]
                                + (scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 2] - scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k])
                                * ((GameWorld.player.position[1] >> 8) - scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 1])
                                / (scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 3] - scrollPaths[MainCanvas.scrollPathIds[MainCanvas.activeMode]][k + 1]);
                        break;
                    }
                }
            }
            else
            {
                MainCanvas.targetX = (GameWorld.player.position[0] >> 8) - 66;
                MainCanvas.targetY = (GameWorld.player.position[1] >> 8) - 73;
            }
            MainCanvas.verticalOffset = 117;
        }
        // Move mode 1 and a snap request always centre on the hero, overriding whatever the
        // branches above chose.
        if (GameWorld.player.moveMode == 1 || snap) {
            MainCanvas.targetX = (GameWorld.player.position[0] >> 8) - 66;
            MainCanvas.targetY = (GameWorld.player.position[1] >> 8) - 73;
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
                MainCanvas.scrollY = MainCanvas.scrollX * dy / dx;
            }
            else if (dy != 0) {
                MainCanvas.scrollX = MainCanvas.scrollY * dx / dy;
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

	private static void updateCamera() {

		// With movement disabled, the camera and all bounds arrays stay as they were.
		if(GameWorld.player.disableMovement == 1)
		{
			return;
		}
        updateShake();
        switch (cameraMode) {

            case 0:
                updateCameraTarget(false);
                moveCamera(GameWorld.player.jetpackActive   == false,
                        GameWorld.player.jetpackActive  == false,
						GameWorld.player.jumpTimer == 0);
                break;

            case 1:
                targetScriptCamera();
                moveCamera(false, false, false);
                break;


            case 2:
                stepCameraSlide();
                break;

            case 3:
                updateCameraTarget(true);
                moveCamera(true, true, false);
                // Mode 3 hands back to mode 0 once the camera is within one pixel of the target on
                // both axes.
                if (Math.abs(targetX - cameraX) <= 1 && Math.abs(targetY - cameraY) <= 1) {
                    setCameraMode(0);
                }
                break;
            default:
                Log.print("Unknown camer mode in UpdateCamera");
                break;
        }
            // innerBounds is the view inset by 10 pixels. The Fx arrays are in 8-bit fixed point,
            // with the outer set widened by 39 pixels.
            innerBounds[0] = cameraX + 10;
            innerBounds[1] = cameraY + 10;
            innerBounds[2] = cameraX + 132 - 10;
            innerBounds[3] = cameraY + 147 - 10;
            innerBoundsFx[0] = cameraX << 8;
            innerBoundsFx[1] = cameraY << 8;
            innerBoundsFx[2] = (cameraX + 132) << 8;
            innerBoundsFx[3] = (cameraY + 147) << 8;
            //screenBounds 屏幕上看见的东西
            outerBoundsFx[0] = (cameraX - 39) << 8;
            outerBoundsFx[1] = (cameraY - 39) << 8;
            outerBoundsFx[2] = (cameraX + 132 + 39) << 8;
            outerBoundsFx[3] = (cameraY + 176 + 39) << 8;

	}

	public static void startCameraSlide(int x, int y, int time) {
		if (time > 0) {
			// The offsets 66 and 73 are about half of the 132 by 147 view, so the slide ends with
			// (x, y) near the screen centre. A time of zero or less leaves the slide unchanged.
			dragDx = x - cameraX - 66;
			dragDy = y - cameraY - 73;
			slideFramesLeft = time;
			// Per-frame step in 16.16 fixed point; dividing by 2 and shifting back clears the
			// lowest bit. For example, dragDx 10 over 3 frames gives 655360 / 3 = 218453, then
			// 218452, about 3.33 pixels per frame.
			stepX = (dragDx << 16) / slideFramesLeft / 2 << 1;
			stepY = (dragDy << 16) / slideFramesLeft / 2 << 1;
			camFxX = cameraX << 16;
			camFxY = cameraY << 16;
		}
	}

	private static void stepCameraSlide() 	{
		if (slideFramesLeft > 0) {
			camFxX += stepX;
			camFxY += stepY;
			slideFramesLeft--;
		}
		// The short cast and clamps keep the view inside the map: 0 to mapWidth*8 - 132
		// horizontally and 0 to mapHeight*8 - 147 vertically. Once slideFramesLeft is 0, the last
		// position is held.
		cameraX = (short) (camFxX >> 16);
		cameraY = (short) (camFxY >> 16);
		cameraX = Math.min(mapWidth * 8 - 132, cameraX);
		cameraX = Math.max(cameraX, 0);
		cameraY = Math.min(mapHeight * 8 - 147, cameraY);
		cameraY = Math.max(cameraY, 0);
	}

	/**
	 * Loads a level over many calls, one stage per call, with levelTimer serving as both stage key
	 * and progress value. Stages 0, 4 and 8 load graphics, actor data and maps; 12 to 50 load
	 * sprites; 51 to 95 only advance; 95 to 99 build bounds, tile images, back buffer, grid and
	 * text. From 100 on it does nothing.
	 */
	private static void loadLevelStep(int mode) {
		activeMode = mode;
		if (levelTimer == 0) {
			Sprite.reset();
			if (lastMenuChoice == 0) {
				lastLevel = cityIndex;
				lastDifficulty = chosenDifficulty;
			}
			// Keeps highestCity at least cityIndex before saving.
			highestCity = (highestCity >= cityIndex) ? highestCity : cityIndex;
			saveGame();

			openResource("/c", false);
			// number of map layers
			layerCount = 3;
			if (activeMode == 6) {
				Geometry.currentTheme = Geometry.specialTheme;
				Geometry.currentThemeAlt = Geometry.specialThemeAlt;
			} else {
				Geometry.currentTheme = Geometry.normalTheme;
				Geometry.currentThemeAlt = Geometry.normalThemeAlt;
			}

			loadedSprites = new Sprite[layerCount];
			layerTiles = new byte[layerCount][];
			for (int j = 0; j < layerCount; j++) {
				// There are three entries per mode, one per layer; -1 marks a layer the mode does
				// not have.
				if (layerSpriteEntries[(mode * 3) + j] >= 0) {
					loadedSprites[j] = new Sprite();
					loadedSprites[j].load(readResourceEntry(layerSpriteEntries[(mode * 3) + j], false), 0, 0);
					if (j == 0 || j == 1) {
						loadedSprites[j].setPalette(modePalettes[mode]);
					}
					byte[] tileAttrs = readResourceEntry(layerAttrEntries[(mode * 3) + j], false);
					if (tileAttrs != null) {
						layerTiles[j] = tileAttrs;
					}
				}
			}
			closeResource();
			if (isRoadMode[activeMode]) {
				try {
					loadHitBoxes(scrollPathIds[activeMode]);
				} catch (Exception e) {
				}
			}
			levelTimer += 4;
			return;
		} else if (levelTimer == 4) {
			openResource("/b", false);
			scriptData = readResourceEntry((mode * 2) + 1, false);
			closeResource();

			levelTimer += 4;
			return;
		} else if (levelTimer == 8) {
			layerMaps = new byte[layerCount][];
			layerTileFrames = new short[layerCount][];
			layerWidths = new int[layerCount];
			layerHeights = new int[layerCount];
			layerSizes = new int[layerCount];

			openResource("/a", false);
			for (int j = 0; j < layerCount; j++) {
				if (layerSpriteEntries[(mode * 3) + j] >= 0) {
					// Each layer has three entries starting at layerMapEntryStarts[mode]: header, cell map
					// and flip bits.
					byte[] header = readResourceEntry((layerMapEntryStarts[mode]) + (j * 3), false);
					if (header != null) {
						layerMaps[j] = readResourceEntry((layerMapEntryStarts[mode]) + (j * 3) + 1, false);
						// Header layout: width and height as little-endian shorts at offsets 0 and
						// 2, a tile count byte at 4 (0 to 255), then that many little-endian
						// shorts from offset 5, each giving a tile's sprite frame.
						layerWidths[j] = readShortLE(header, 0);
						layerHeights[j] = readShortLE(header, 2);
						layerSizes[j] = layerWidths[j] * layerHeights[j];
						layerTileFrames[j] = new short[header[4] & 0xff];
						int count = 0;
						for (int off = 5; count < layerTileFrames[j].length; off += 2) {
							layerTileFrames[j][count] = readShortLE(header, off);
							count++;
						}
						byte[] flipData = readResourceEntry((layerMapEntryStarts[mode]) + (j * 3) + 2, false);
						if (j == 0) {
							flipBits = new byte[flipData.length];
						}
						for (int off = 0; off < flipData.length; off++) {
                            // Packs the per-cell flip bits of every layer into one byte, two bits
                            // per layer starting at bit 2*j. Only layer 0 allocates flipBits, so
                            // layer 0 must be present and loaded first.
                            flipBits[off] |= flipData[off] << (j * 2);
						}
					}
				}
			}
			closeResource();
			if (isRoadMode[activeMode]) {
				mapWidth = mapSize[0];
				mapHeight = mapSize[1];
			} else {
				mapWidth = layerWidths[0];
				mapHeight = layerHeights[0];
			}

			sprites = new Sprite[maxSprites];
			openResource("/spr", false);
			levelTimer += 4;
			loadRampStep = 0;
			return;
		} else if (levelTimer < 50) {
			loadSprite(loadRampStep);
			// Each call loads one sprite id and closes part of the gap to 50. The divisor reaches
			// 1 only when loadRampStep is 20, so exactly 21 calls (ids 0 to 20) land levelTimer on 50.
			// Starting from 12, the first step adds 38 / 21 = 1.
			levelTimer += (50 - levelTimer) / (21 - (loadRampStep++));
			return;
		} else if (levelTimer == 50) {
			closeResource();
			loadRampStep = 0;
			levelTimer++;
			return;
		}  else if (levelTimer < 95) {
			// This is the same ramp with no loading. loadRampStep was reset, so 21 more calls bring
			// levelTimer from 51 to exactly 95, and the divisor never reaches zero first.
			levelTimer += (95 - levelTimer) / (21 - (loadRampStep++));
			return;
		} else if (levelTimer == 95) {
			initMapBounds();
			levelTimer++;
			return;
		} else if (levelTimer == 96) {
			buildTileImages();
			levelTimer++;
			return;
		} else if (levelTimer == 97) {
			initBackBuffer();
			levelTimer++;
			return;
		} else if (levelTimer == 98) {
			Geometry.gridBuilt = false;
			if (!(isRoadMode[activeMode] || activeMode == 7)) {
				Geometry.buildGrid(mapWidth, mapHeight, 8, 8, collisionBits);
				Geometry.gridBuilt = true;
			}
			levelTimer++;
			return;
		} else if (levelTimer == 99) {
			clearStrings();
			loadText(2 + activeMode);
			stringTable = stringRange(0, stringCount - 1);
			clearStrings();
			levelTimer++;
			return;
		}
		return;
	}

	private static void resetLevelState() {
		messageIndex = -1;
		GameWorld.levelEnded = false;

		cameraX = 0;

		cameraY = 0;
		beginGame();
		// Reads the player actor's energy, so beginGame must have set the player actor.
		maxHealth = Geometry.player.energy;
	}

	private static void unloadLevel() {
		scriptData = null;
		stopScript();
		clearLayerData();
		clearGlobals();
		releaseTileBuffer();
		closeResource();
		sprites = null;
		Geometry.releaseResources();
		stringTable = null;
		savedState = null;
	}

	private static void clearLayerData() {
		loadedSprites = null;
		layerTiles = null;
		layerTileFrames = null;
		layerMaps = null;
		frameImages = null;
		layerWidths = null;
		layerHeights = null;
		layerSizes = null;
		flipBits = null;
		collisionBits = null;
		collisionBase = null;
		collisionExtra = null;
		hitBoxes = null;
		hitBoxSources = null;
		mapSize = null;
		Geometry.collisionMap = null;
		savedState = null;
		backBuffer = null;
		backGraphics = null;
		miniMapImage = null;
	}

	private static void clearGlobals() {
		GameWorld.instance = null;
		GameWorld.player = null;
		Geometry.player = null;
		Geometry.levelActors = null;
		Geometry.resetStatics();
		GameWorld.reset();
		Enemy.reset();
		overlayPendingSprite = null;
		cursorSprite = null;
		hudSprite = null;
		hudActors = null;
		miniMapSprite = null;
		actors = null;
		actorAux = null;
		effectSpriteB = null;
		levelData = null;
	}

	private static void loadActorRecords() 	{
		openResource("/b", false);
		levelData = readResourceEntry(activeMode * 2, false);
		closeResource();
	}

	private static void loadActors() {
		int offset = 0;
		int[] fields = new int[(maxFields + 4)];
		if (levelData == null) {
			loadActorRecords();
		}
		byte[] subData = levelData;
		Geometry.levelActors = new Geometry[maxActors];
		if (Geometry.pathPoints == null) {
			Geometry.pathPoints = new int[255][];
		}
		actorIds = new int[maxActors];
		actorCount = 0;
		// Each record is a field-count byte k followed by k little-endian 16-bit fields,
		// sign-extended: type, id, x, y, then k - 4 extras. A k below 4 or above maxFields + 4
		// throws here, outside the per-actor try.
		while (offset < subData.length) {
			int k;
			for (k = 0; k < maxFields + 4; k++) {
				fields[k] = 0;
			}
			k = subData[offset++] & 0xff;
			for (int j = 0; j < k; j++) {
				fields[j] = (short)	((subData[offset++] & 0xff) + ((subData[offset++] & 0xff) << 8));
			}
			int type = fields[0];
			int id = fields[1];
			int x = fields[2];
			int y = fields[3];
			int[] extra = new int[(k - 4)];
			for (int j = 0; j < k - 4; j++) {
				extra[j] = fields[j + 4];
			}
			new StringBuffer("actorID:").append(id).toString();
			Log.print(new StringBuffer("actorID:").append(id).toString());

			// A failing actor is logged and skipped. offset already points at the next record, so
			// parsing continues.
			try {
                if (type == 0) {
                    actorIds[actorCount] = id;
                    actorCount++;
                    Geometry.levelActors[id] = new Geometry(type, x, y, extra);
                    if (1 == Geometry.levelActors[id].type) {
                        GameWorld player = new GameWorld(type, x, y, extra);
                        Geometry.levelActors[id] = player;
                        Geometry.player = player;
                        if (Geometry.levelActors[id].properties[4] >= 0) {
                            player.jetpackActive = true;
                            player.jetpack = Geometry.spawn(13, 0, x << 8, y << 8, 0, -1, player);
                            // Energy depends on chosenDifficulty: 0 doubles it, and 2 or 3 halves it, so
                            // 40 becomes 80 or 20. The jetpack copies the result as its own energy
                            // and maximum.
                            if (chosenDifficulty == 0) {
                                player.energy <<= 1;
                            } else if (chosenDifficulty == 2 || chosenDifficulty == 3) {
                                player.energy >>= 1;
                            }
                            player.maxEnergy = player.energy;
                            player.jetpack.maxEnergy = player.maxEnergy;
                            player.jetpack.energy = player.energy;
                            player.actionState = 2;
                            player.depth = player.jetpack.depth;
                            player.refresh();
                            player.linked = Geometry.lookup(6);
                            if (!isRoadMode[activeMode]) {
                                player.equip();
                            }
                        }
                        GameWorld.player.refresh();
                        restoreCamera();
                        // The player skips the kind-9 replacement below.
                        continue;
                    }
                    if (9 == Geometry.levelActors[id].type) {
                    	Geometry.levelActors[id] = new GameWorld(type, x, y, extra);
                    }
                    continue;
                }
                // Types 1, 5 and 205 become Enemy. Type 100 is a path point stored by id, which
                // must be below 255. Type 11 creates nothing.
                if (type != 1 && type != 5 && type != 205) {
                	if (type == 100) {
                		if (id < Geometry.pathPoints.length) {
                			Geometry.pathPoints[id] = Geometry.makePathPoint(x, y, extra);
                			continue;
                		}
                		Log.print(new StringBuffer("PP out of bounds").append(id).toString());
                		continue;
                	}
                	if (type != 11) {
                		Geometry.levelActors[id] = new Geometry(type, x, y, extra);
                		actorIds[actorCount] = id;
                		actorCount++;
                	}
                	continue;
                }
                Geometry.levelActors[id] = new Enemy(type, x, y, extra);
                actorIds[actorCount] = id;
                actorCount++;
			} catch (Exception e) {
				Log.print(new StringBuffer("Actor '").append(id).append("' Error").toString());
			}
		}
		Log.print(new StringBuffer("s_levelActorNum:").append(actorCount).toString());
		if (Geometry.levelActors != null) {
			for (int j = 0; j < Geometry.levelActors.length; j++) {
				// Kinds 100, 101 and 104 are cast to Enemy, so actors of those kinds must come
				// from the Enemy branch. Linking runs only after all records are read.
				if (Geometry.levelActors[j] != null && (Geometry.levelActors[j].type == 100 || Geometry.levelActors[j].type == 101 || Geometry.levelActors[j].type == 104)) {
					Enemy enemy = (Enemy) Geometry.levelActors[j];
					Log.print(new StringBuffer("id:").append(j).toString());
					enemy.linkPath();
				}
			}
		}
		if (hudActors == null) {

            hudActors = new Geometry[3];
		}
		if (hudActors != null) {
			hudActors[0] = new Geometry(14, 0, 0, 0, 0, 33);
			hudActors[1] = new Geometry(14, 0, 0, 0, 0, 34);
			hudActors[2] = new Geometry(14, 0, 0, 0, 0, 35);
			for (int j = 0; j < 3; j++) {
				hudActors[j].active = false;
			}
		}
		levelData = null;
		new Geometry(14, 0, 0, 0, 0, 0);
	}

	public static Sprite getSprite(int id)
	{
		// Ids 0 to 99 and 200 and up select sprites[id % 100], so 205 gives sprites[5]. Ids 100 to
		// 199 and negative ids give null.
		if(id < 0 || (id % 100) >= sprites.length) return null;
		if(id <=99 || id >=200)
		{
			id = id % 100;
			return sprites[id];
		}
		return null;
	}

	private static Sprite loadFontSprite(int fontIndex) {
		if (fontSprites[fontIndex] == null) {
			openResource("/font_spr", false);
			fontSprites[fontIndex] = new Sprite(fontIndex);
			fontSprites[fontIndex].load(readResourceEntry(fontIndex, false), 0);
			closeResource();
		}
		return fontSprites[fontIndex];
	}

	private static void buildFlagMasks() {
        modeSpriteMasks = new int[modeSpriteIds.length];
        // Turns each mode's list of sprite ids into a bitmask over ids 0 to 20; for example, the
        // list {0, 3} gives 9. modeSpriteIds is dropped at the end, so this can run only once.
        for (int i = 0; i < 21; i++) {
            for (int j = 0; j < modeSpriteIds.length; j++) {
                boolean found = false;
                for (int t = 0; t < modeSpriteIds[j].length; t++) {
                    if (i == modeSpriteIds[j][t]) {
                        found = true;
                        break;
                    } else {
                        found = false;
                    }
                }
                if (found) {
                    modeSpriteMasks[j] |= 1 << i;
                }
            }
        }
        modeSpriteIds = null;
    }

	private static boolean hasBit(int value, int bit) {
		if ((value & (1 << bit)) != 0) {
			return true;
		}
		return false;
	}

	private static void loadSprite(int spriteId) {
		if (sprites[spriteId] == null) {
			// Sprite ids not flagged for the active mode stay null.
			if (!hasBit(modeSpriteMasks[activeMode], spriteId)) {
				return;
			}
			sprites[spriteId] = new Sprite(spriteId);
			sprites[spriteId].load(readResourceEntry(spriteId, false), 0);
			if (isHighlightSprite(sprites[spriteId])) {
				sprites[spriteId].setPalette(modePalettes[activeMode]);
			}
		}
	}

	static boolean isHighlightSprite(Sprite sprite) 	{
		if (sprite != sprites[16] && sprite != sprites[3] && sprite != sprites[8] && sprite != sprites[4]) {
			return false;
		}
		return true;
	}

	/**
	 * Returns offset + 4 so writes can chain.
	 */
	private static int writeInt(byte[] result, int offset, int value) {
		result[offset++] = (byte) (value & 0xff);
		result[offset++] = (byte) ((value >>> 8) & 0xff);
		result[offset++] = (byte) ((value >>> 16) & 0xff);
		result[offset++] = (byte) ((value >>> 24) & 0xff);
		return offset;
	}

	private static short readShortLE(byte[] data, int offset) 	{
		// The result is sign-extended, so bytes 0x00 0x80 give -32768.
		return (short) ((data[offset++] & 0xff) | ((data[offset] & 0xff) << 8));
	}

	private static short readShort(byte[] data, int offset) {
		return (short) (((data[offset++] & 0xff) << 8) | (data[offset] & 0xff));
	}

	private static int readIntLE(byte[] data, int offset) {
		return (data[offset++] & 0xff) | ((data[offset++] & 0xff) << 8)
				| ((data[offset++] & 0xff) << 16) | ((data[offset] & 0xff) << 24);
	}

	private static int readInt(byte[] data, int offset) {
		return ((data[offset++] & 0xff) << 24) | ((data[offset++] & 0xff) << 16) | ((data[offset++] & 0xff) << 8) | (data[offset] & 0xff);
	}

	/**
	 * Expects layerTiles already remapped by buildTileImages, so attributes are indexed by the
	 * same tile id as layerMaps. Layers 0 and 1 are ORed into collisionBase, and tiles with a
	 * negative frame contribute nothing.
	 */
	private static void buildCollisionMaps() {
		collisionBase = new byte[layerMaps[0].length];
		for (int i = 0; i < layerMaps[0].length; i++) {
			if (layerTileFrames[0][layerMaps[0][i] & 0xff] >= 0) {
				collisionBase[i] = layerTiles[0][layerMaps[0][i] & 0xff];
			} else {
				collisionBase[i] = 0;
			}
		}
		for (int i = 0; i < layerMaps[1].length; i++) {
			if (layerTileFrames[1][layerMaps[1][i] & 0xff] >= 0) {
				collisionBase[i] = (byte) (collisionBase[i] | layerTiles[1][layerMaps[1][i] & 0xff]);
			}
		}
		if (layerAttrEntries[(activeMode * 3) + 2] >= 0) {
			collisionExtra = new byte[layerMaps[0].length];
			if (layerTiles[2] == null) {
				return;
			}
			for (int i = 0; i < layerMaps[2].length; i++) {
				// In the extra map, a layer-2 tile with a negative frame still ORs in 12.
				if (layerTileFrames[2][layerMaps[2][i] & 0xff] >= 0) {
					collisionExtra[i] = (byte) (collisionExtra[i] | layerTiles[2][layerMaps[2][i] & 0xff]);
				} else {
					collisionExtra[i] = (byte) (collisionExtra[i] | 12);
				}
			}
		}
		collisionBits = collisionBase;
	}

	/**
	 * Geometry.collisionMap always points at the base map; only collisionBits follows
	 * altMapActive.
	 */
	static void selectCollisionMap() {
		if (GameWorld.altMapActive) {
			collisionBits = collisionExtra;
		} else {
			collisionBits = collisionBase;
		}
		Geometry.collisionMap = collisionBase;
	}

		/**
		 * Replaces each layer's attribute table, indexed by sprite frame, with one indexed by map
		 * tile id. For example, the frame list {5, 2} gives entries oldTiles[5] and oldTiles[2].
		 * Layers without frames keep their old table and get no images.
		 */
		private static void buildTileImages() {
			frameImages = new Image[layerCount][];
			for (int k = 0; k < layerCount; k++) {
				if (loadedSprites[k] != null && loadedSprites[k].frameCount > 0) {
					frameImages[k] = new Image[layerTileFrames[k].length];
					byte[] oldTiles = layerTiles[k];
					layerTiles[k] = new byte[layerTileFrames[k].length];
					for (int i = 0; i < layerTileFrames[k].length; i++) {
						if (layerTileFrames[k][i] >= 0) {
							frameImages[k][i] = loadedSprites[k].getFrameImage(layerTileFrames[k][i]);
							layerTiles[k][i] = oldTiles[layerTileFrames[k][i]];
						}
					}
				}
			}
			loadedSprites = null;
		}

	private static void drawTile(Graphics g, int idx, int drawX, int drawY, int layerIndex) {
        int tileId;
        if (idx < 0) {
            return;
        }
        int tileX = idx % mapWidth;
        int tileY = idx / mapWidth;
        int layer = layerIndex;
        int cell;
        if ((cell = mapIndexAt(layerIndex, tileX, tileY)) < 0) {
            return;
        }
        if ((tileId = layerMaps[layer][cell] & 255) >= 0 && tileId != 255 && frameImages[layer][tileId] != null) {
            // Reads this layer's two flip bits. With neither set the tile draws as is. Bit 0 alone
            // uses TRANS_MIRROR, bit 1 alone TRANS_MIRROR_ROT180, and both together TRANS_ROT180.
            // Anchor 20 is TOP|LEFT, and tiles are 8 by 8 pixels.
            if (((flipBits[cell] >> (layer * 2)) & 3) == 0) {
                g.drawImage(frameImages[layer][tileId], drawX, drawY, 20);
            } else if (((flipBits[cell] >> (layer * 2)) & 1) != 0) {
                if (((flipBits[cell] >> (layer * 2)) & 2) != 0) {
                    g.drawRegion(frameImages[layer][tileId], 0, 0, 8, 8, 3, drawX, drawY, 20);
                } else {
                    g.drawRegion(frameImages[layer][tileId], 0, 0, 8, 8, 2, drawX, drawY, 20);
                }
            } else if (((flipBits[cell] >> (layer * 2)) & 2) != 0) {
                g.drawRegion(frameImages[layer][tileId], 0, 0, 8, 8, 1, drawX, drawY, 20);
            }
        }
    }

	private static void drawTileAllLayers(Graphics g, int idx, int drawX, int drawY) {
		if (idx < 0) {
            return;
        }
		for (int i = 0; i < layerCount; i++) {
            // Layer 2 is never drawn here.
            if (i != 2) {
                drawTile(g, idx, drawX, drawY, i);
            }
        }
	}

    public static boolean isPathClear(int x1, int y1, int x2, int y2, int flags) 	{
		return sweepPath(x1, y1, x2, y2, flags, null);
	}

	public static boolean sweepPath(int x1, int y1, int x2, int y2, int flags, int[] result) {
		if (result != null) {
			result[0] = x1;
			result[1] = y1;
		}
		int dx = x2 - x1;
		int dy = y2 - y1;
		// Samples about one tile (8 pixels) apart in 20.12 fixed point, starting one step past the
		// start point. From (0,0) to (20,4) this takes 3 steps, sampling (6,1), (13,2) and (19,3);
		// truncation may stop a pixel short of the end.
		int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) + 1;
		int xIncrement = (dx << 12) / steps;
		int yIncrement = (dy << 12) / steps;
		int x = x1 << 12;
		int y = y1 << 12;
		for (int i = 0; i < steps; i++) {
            x += xIncrement;
            y += yIncrement;
            if (hasTileFlagsAtPixel(x >> 12, y >> 12, flags)) {
                if (result != null) {
                    result[0] = x >> 12;
                    result[1] = y >> 12;
                }
                // result receives the first blocked sample.
                return false;
            }
        }
		return true;
	}

	public static void setCollisionFlag(int x, int y, int flag) {
		// x and y are tile coordinates; anything outside the map is ignored.
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int index = x + (y * mapWidth);
			collisionBits[index] = (byte) (collisionBits[index] | flag);
		}
	}

	public static void clearCollisionFlag(int x, int y, int flag) 	{
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int index = x + (y * mapWidth);
			collisionBits[index] = (byte) (collisionBits[index] & (~ flag));
		}
	}

	public static void refreshTile(int x, int y) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			int index = x + (y * mapWidth);
			if (layerTileFrames[0][layerMaps[0][index] & 0xff] >= 0) {
				collisionBits[index] = layerTiles[0][layerMaps[0][index] & 0xff];
			} else {
				collisionBits[index] = 0;
			}
			if (layerTileFrames[1][layerMaps[1][index] & 0xff] >= 0) {
				collisionBits[index] = (byte) (collisionBits[index] | layerTiles[1][layerMaps[1][index] & 0xff]);
			}
		}
	}

    public static boolean hasTileFlags(int x, int y, int flags) {
        // Cells left of or above the map, and cells mapIndexAt rejects, count as flagged only for
        // bits 4 and 8 (mask 12). Off-map therefore reads as set for those bits and clear for the
        // rest.
        if (x < 0 || y < 0) {
            if ((flags & 12) != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            int idx = mapIndexAt(0, x, y);
            if (idx < 0) {
                if ((flags & 12) != 0) {
                    return true;
                } else {
                    return false;
                }
            } else if ((collisionBits[idx] & flags) != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean hasTileFlagsAtPixel(int x, int y, int flags) {
        // Java division truncates toward zero, so pixels -7 to -1 test cell 0 instead of taking
        // the off-map branch.
        return hasTileFlags(x / 8, y / 8, flags);
    }

    public static boolean isTilePassable(int x, int y) {
        // Passable means flag bit 8 is clear, so off-map cells are never passable.
        if (!hasTileFlags(x, y, 8)) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetScrollTrack(int layer) {
        // -1 in both cell fields forces the next updateScroll to redraw the whole view.
        lastCellX[layer] = -1;
        lastCellY[layer] = -1;
        lastPixelX[layer] = -1;
        lastPixelY[layer] = -1;
    }

    private static void drawLayer(int layer, int fromX, int fromY, int toX, int toY) {
        if (layer == 0) {
            redrawTiles(fromX, fromY, toX, toY);
        } else if (layer == 1) {
            renderMiniMapRegion(fromX, fromY, toX, toY);
        } else if (layer == 2) {
            renderTileRegion(fromX, fromY, toX, toY);
        }
    }

    private static void initBackBuffer() {
        // 152 by 160 is 19 by 20 tiles of 8 pixels, matching followCamera.
        backBuffer = Image.createImage(152, 160);
        backGraphics = backBuffer.getGraphics();
        resetScrollTrack(0);
        // The output window is x 0, y 8, 132 wide and 147 high; drawViewSection clips every piece
        // to it.
        viewClipX = 0;
        viewClipY = 8;
        viewClipWidth = 132;
        viewClipHeight = 147;
    }

    private static void updateScroll(int pixelX, int pixelY, int layer, int tileWidth, int tileHeight, int cols,
                                     int rows) {
        int cellX = pixelX / tileWidth;
        int cellY = pixelY / tileHeight;

        if (layer == 0 && isRoadMode[activeMode]) {
            // For layer 0 in modes flagged in isRoadMode, these loops keep the 132 by 147 output
            // window inside a 152 by 160 span that starts at these two values. The span moves in
            // 8-pixel steps, and the downward steps stop once the value is no longer positive.
            for (; pixelX + 132 > bufferSpanX + 152; bufferSpanX += 8)
                ;
            for (; pixelX < bufferSpanX && bufferSpanX > 0; bufferSpanX -= 8)
                ;
            for (; pixelY + 147 > bufferSpanY + 160; bufferSpanY += 8)
                ;
            for (; pixelY < bufferSpanY && bufferSpanY > 0; bufferSpanY -= 8)
                ;
        }

        int prevCellX = lastPixelX[layer] / tileWidth;
        int prevCellY = lastPixelY[layer] / tileHeight;

        if (cellX != lastCellX[layer] || cellY != lastCellY[layer]) {
            // Incremental redraw happens only when a previous position is recorded and the move is
            // under one full view in each axis. Both cells at -1 mean a reset, and then the whole
            // view range is redrawn.
            if ((lastCellX[layer] != -1 || lastCellY[layer] != -1) && absInt(cellX - prevCellX) < cols
                    && absInt(cellY - prevCellY) < rows) {
                // Only redraw the newly exposed column and row strips
                int minX = pixelX >= lastPixelX[layer] ? prevCellX : cellX;
                int minY = pixelY >= lastPixelY[layer] ? prevCellY : cellY;
                int maxX = cellX + prevCellX - minX;
                int maxY = cellY + prevCellY - minY;
                // The exposed column strip lies on the side of travel. Moving right, it starts one
                // view width past the lower cell; moving left, it starts at the lower cell.
                int colStart = lastPixelX[layer] >= pixelX ? minX : minX + cols;
                int colEnd = colStart - minX + maxX;
                // An empty column range while the pixel position still moved means the step stayed
                // inside one cell. Widening by one column on the side of travel repaints the
                // partly exposed column.
                if (colStart == colEnd) {
                    if (pixelX > lastPixelX[layer]) {
                        colStart--;
                    } else if (pixelX < lastPixelX[layer]) {
                        colEnd++;
                    }
                }

                // The first call repaints the exposed columns over the full view height. The
                // second repaints the exposed rows over the remaining columns.
                int rowStart = lastPixelY[layer] <= pixelY ? maxY : minY;
                drawLayer(layer, colStart, rowStart, colEnd, rowStart + rows);
                int rowFrom = lastPixelY[layer] < pixelY ? minY + rows : minY;
                int rowTo = lastPixelY[layer] < pixelY ? maxY + rows : maxY;
                if (rowFrom == rowTo) {
                    if (pixelY > lastPixelY[layer]) {
                        rowFrom--;
                    } else if (pixelY < lastPixelY[layer]) {
                        rowTo++;
                    }
                }
                drawLayer(layer, maxX, rowFrom, minX + cols, rowTo);
            } else {
                drawLayer(layer, cellX, cellY, cellX + cols, cellY + rows);
            }

            lastCellX[layer] = cellX;
            lastCellY[layer] = cellY;
        }

        lastPixelX[layer] = pixelX;
        lastPixelY[layer] = pixelY;
    }

    private static void followCamera(int x, int y) {
        // Layer 0 uses 8 by 8 tiles and a 19 by 20 cell view, matching the back buffer.
        updateScroll(x, y, 0, 8, 8, 19, 20);
    }

    private static void redrawTiles(int fromX, int fromY, int toX, int toY) {
        if (toX > mapWidth) {
            toX = mapWidth;
        }
        if (toY > mapHeight) {
            toY = mapHeight;
        }
        if (fromX == toX) {
            return;
        }
        if (fromY == toY) {
            return;
        }
        backGraphics.setClip(0, 0, 152, 160);
        for (int x = fromX; x < toX; x++) {
            for (int y = fromY; y < toY; y++) {
                int tileIndex = x + y * mapWidth;
                // The back buffer is a ring: columns wrap every 19 tiles (152 px) and rows every
                // 20 (160 px), so a cell always lands in the same slot. Column 20, for example,
                // draws at x 8.
                int drawX = (x * 8) % 152;
                int drawY = (y * 8) % 160;
                drawTileAllLayers(backGraphics, tileIndex, drawX, drawY);
            }
        }

    }

    private static void drawBackBuffer() {
        // The camera offset modulo the buffer size splits the ring into four pieces. For cameraX
        // 200, w1 is 48, so buffer columns 48-151 go to screen x 0-103 and columns 0-47 follow at
        // x 104.
        int w1 = cameraX % 152;
        int h1 = cameraY % 160;
        int w2 = 152 - w1;
        int h2 = 160 - h1;
        // Screen rows start 8 pixels down, and every piece is clipped to the output window set in
        // initBackBuffer.
        drawViewSection(0, 8, w2, h2, 0 - w1, 8 - h1);
        drawViewSection(0 + w2, 8, w1, h2, 0 + w2, 8 - h1);
        drawViewSection(0, 8 + h2, w2, h1, 0 - w1, 8 + h2);
        drawViewSection(0 + w2, 8 + h2, w1, h1, 0 + w2, 8 + h2);

    }

    private static void drawViewSection(int x, int y, int width, int height, int srcX, int srcY) {
        drawClippedImage(screenGraphics, backBuffer, viewClipX, viewClipY, viewClipWidth, viewClipHeight, x, y, width, height, srcX, srcY);
    }

    private static void drawClippedImage(Graphics g, Image image, int ox, int oy, int outW, int outH, int x,
                                         int y, int w, int h, int srcX, int srcY) {
        // Trims the rectangle to the output window; a width or height of zero or less after
        // trimming means nothing is visible.
        if (x < ox) {
            w = w - ox + x;
            x = ox;
        }
        if (y < oy) {
            h = h - oy + y;
            y = oy;
        }
        if (x + w > ox + outW) {
            w = (ox + outW) - x;
        }
        if (y + h > oy + outH) {
            h = (oy + outH) - y;
        }
        if (w <= 0 || h <= 0) {
            return;
        }
        // The clip limits drawing to the trimmed piece, so drawing the whole image offset by srcX,
        // srcY copies only that piece.
        g.setClip(x, y, w, h);
        g.drawImage(image, srcX, srcY, Graphics.TOP | Graphics.LEFT);
    }

    private static int absInt(int value) {
        return value <= 0 ? -value : value;
    }

    private static void logTrace(String message) {

        Log.print(message);

    }

    static boolean startScript(int taskIdx) {
        logTrace("StartTask(" + taskIdx + ")");
        // This is set even when the index is negative, so a later stopScript still runs.
        if (!scriptRunning) {
            scriptRunning = true;
        }
        // A negative index only clears camera motion; the previous task's data and position are
        // left as they were.
        if (taskIdx < 0) {
            taskIndex = -1;
            camTargetX = 0;
            camTargetY = 0;
            camMoveFrames = 0;
            return false;
        } else {
            taskIndex = 0;
            scriptStart = 1;
            // After one skipped byte, scriptData holds tasks as a 2-byte little-endian length
            // followed by that many bytes. With lengths 10 and 4, task 0 runs from 3 to 13 and
            // task 1 from 15 to 19.
            scriptEnd = readShortLE(scriptData, scriptStart);
            while (taskIndex < taskIdx) {
                taskIndex++;
                scriptStart += 2 + scriptEnd;
                scriptEnd = readShortLE(scriptData, scriptStart);
            }
            scriptStart += 2;
            logTrace("TaskLength: " + scriptEnd + " bytes");
            // From here on scriptEnd is an absolute end offset, not a length.
            scriptEnd += scriptStart;
            opPos = scriptStart;
            opCount = 0;
            waitFrames = 0;
            camTargetX = 0;
            camTargetY = 0;
            camMoveFrames = 0;
            // Starting a task discards all actors and animation bases of the previous one.
            actors = new Geometry[150];
            actorAux = new int[32];
            camX = toFixed(cameraX);
            camY = toFixed(cameraY);
            scriptSkippable = false;
            return true;
        }
    }

    private static void fastForwardScript() {
        // Fast-forward mode: waits and WaitEndAnim do not block. The loop repeats until the task
        // ends or a nested task starts, because startScript resets opCount to 0.
        do {
            executeOps(true);
            if (opPos >= scriptEnd) {
                return;
            }
        } while (opCount != 0);
    }

    static void stopScript() {
        if (!scriptRunning) {
            return;
        } else {
            logTrace("StopTask()");
            scriptRunning = false;
            actors = null;
            actorAux = null;
            return;
        }
    }

    private static void runScriptFrame() {
        executeOps(false);
    }

    private static void executeOps(boolean fastForward) {
        // A trailing Wait still elapses before the task stops.
        if (opPos == scriptEnd && waitFrames == 0) {
            stopScript();
            return;
        }
        if (camMoveFrames > 0) {
            // Each frame moves 1/n of the remaining distance, which gives linear motion with exact
            // arrival. From 0 to 1000 over 4 frames this yields 250, 500, 750, 1000.
            camX = ((camMoveFrames - 1) * camX + camTargetX) / camMoveFrames;
            camY = ((camMoveFrames - 1) * camY + camTargetY) / camMoveFrames;
            camMoveFrames--;
        }
        for (int i = 0; i < 150; i++) {
            Geometry actor = actors[i];
            // Actors with flag 0x20000000 stay in the table but are not updated.
            if (actor != null && (actor.flags & 0x20000000) == 0) {
                actor.update();
            }
        }

        do {
            if (waitFrames > 0) {
                waitFrames--;
                // In fast mode the wait is dropped but this call still returns; the caller's loop
                // resumes the script.
                if (fastForward) {
                    waitFrames = 0;
                }
                return;
            }
            if (opPos >= scriptEnd) {
                return;
            }
            int lastPos = opPos;
            byte code = scriptData[opPos++];
            opCount++;
            switch (code) {
                default:
                    // An unknown opcode consumes only its own byte, so the following byte is read
                    // as an opcode.
                    logTrace("ERROR !!! (Instr: " + opCount + ",  OpCodePos: " + opPos + "/" + scriptEnd + ")");
                    break;

                case 44: // ','
                    // Byte operands are masked to 0-255. The actor table holds 150 slots and the
                    // base table 32.
                    int taskIdx = scriptData[opPos++] & 0xff;
                    startScript(taskIdx);
                    // Returns at once; the newly started task runs from the next call.
                    return;

                case 42: // '*'
                    int waitTime = scriptData[opPos++] & 0xff;
                    logTrace("Wait(" + waitTime + ");");
                    waitFrames = waitTime;
                    break;

                case 41: // ')'
                    int actorIdx = scriptData[opPos++] & 0xff;
                    logTrace("WaitEndAnim(" + actorIdx + ");");
                    if (fastForward || actors[actorIdx].animationDone) {
                        break;
                    }
                    // Rewinds to the opcode and undoes the count, so the same instruction is
                    // retried each frame until the animation is done.
                    opPos = lastPos;
                    opCount--;
                    return;

                case 43: // '+'
                    int eventType = scriptData[opPos++] & 0xff;
                    int eventParam = scriptData[opPos++] & 0xff;
                    logTrace("Event(" + eventType + ", " + eventParam + ");");
                    triggerEvent(eventType, eventParam);
                    break;

                case 21: // '\025'
                    int actorCreateIdx = scriptData[opPos++] & 0xff;
                    int actorCreateType = scriptData[opPos++] & 0xff;
                    int actorCreateAnim = scriptData[opPos++] & 0xff;
                    short actorCreateX = readShortLE(scriptData, opPos);
                    opPos += 2;
                    short actorCreateY = readShortLE(scriptData, opPos);
                    opPos += 2;
                    int actorCreateParam = scriptData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorCreateIdx + "].New(" + actorCreateType + ", " + actorCreateAnim + ", " + actorCreateX + ", " + actorCreateY + ", " + actorCreateParam + ");");
                    actors[actorCreateIdx] = new Geometry(actorCreateAnim, actorCreateX, actorCreateY);
                    break;

                case 22: // '\026'
                    int actorDeleteIdx = scriptData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorDeleteIdx + "].Delete();");
                    actors[actorDeleteIdx] = null;
                    break;

                case 27: // '\033'
                    int actorSetAnimIdx = scriptData[opPos++] & 0xff;
                    int actorSetAnimVal = scriptData[opPos++] & 0xff;
                    int actorSetAnimSlot = scriptData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorSetAnimIdx + "].SetAnimEx(" + actorSetAnimVal
                            + ", " + actorSetAnimSlot + ");");
                    // The final animation is the operand plus the base stored in that slot by
                    // opcode 46.
                    actors[actorSetAnimIdx].setAnim(actorSetAnimVal + actorAux[actorSetAnimSlot]);
                    break;

                case 29: // ('\035')
                    int actorAnimOffIdx = scriptData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorAnimOffIdx + "].ApplyAnimOff();");
                    break;

                case 26: // '\032'
                    int actorAnimIdx = scriptData[opPos++] & 0xff;
                    int actorAnimVal = scriptData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorAnimIdx + "].SetAnim(" + actorAnimVal + ");");
                    actors[actorAnimIdx].setAnim(actorAnimVal);
                    break;

                case 33: // '!'
                    int actorPalIdx = scriptData[opPos++] & 0xff;
                    int actorPalVal = scriptData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorPalIdx + "].SetPalette(" + actorPalVal + ");");
                    actors[actorPalIdx].palette = actorPalVal;
                    break;
                case 30: // '\036'
                    int actorPosIdx = scriptData[opPos++] & 0xff;
                    short actorPosX = readShortLE(scriptData, opPos);
                    opPos += 2;
                    short actorPosY = readShortLE(scriptData, opPos);
                    opPos += 2;
                    logTrace("Sprite[" + actorPosIdx + "].SetPos(" + actorPosX + ", " + actorPosY + ");");
                    // Positions and speeds are stored in 8.8 fixed point, so SetPos(3, 4) stores
                    // 768 and 1024.
                    actors[actorPosIdx].position[0] = actorPosX << 8;
                    actors[actorPosIdx].position[1] = actorPosY << 8;
                    break;
                case 31: // '\037'
                    int actorSetSpeedIdx = scriptData[opPos++] & 0xff;
                    short actorVelX = readShortLE(scriptData, opPos);
                    opPos += 2;
                    short actorVelY = readShortLE(scriptData, opPos);
                    opPos += 2;
                    actors[actorSetSpeedIdx].velX = actorVelX << 8;
                    actors[actorSetSpeedIdx].velY = actorVelY << 8;
                    logTrace("Sprite[" + actorSetSpeedIdx + "].SetSpeed(" + actorVelX + ", " + actorVelY + ");");
                    break;
                case 23: // '\027'
                    int actorAddDataIdx = scriptData[opPos++] & 0xff;
                    int flagBits = readIntLE(scriptData, opPos);
                    opPos += 4;
                    logTrace("Sprite[" + actorAddDataIdx + "].AddFlags(0x" + Integer.toHexString(flagBits) + ");");
                    actors[actorAddDataIdx].flags |= flagBits;
                    break;

                case 24: // '\030'
                    int actorClearDataIdx = scriptData[opPos++] & 0xff;
                    flagBits = readIntLE(scriptData, opPos);
                    opPos += 4;
                    logTrace("Sprite[" + actorClearDataIdx + "].RemoveFlags(0x" + Integer.toHexString(flagBits) + ");");
                    actors[actorClearDataIdx].flags &= ~flagBits;
                    break;

                case 11: // '\013'
                    short camMoveX = readShortLE(scriptData, opPos);
                    opPos += 2;
                    short camMoveY = readShortLE(scriptData, opPos);
                    opPos += 2;
                    int camMoveTime = scriptData[opPos++] & 0xff;
                    logTrace("Camera.MoveTo(" + camMoveX + ", " + camMoveY + ", " + camMoveTime + ");");
                    camTargetX = toFixed(camMoveX);
                    camTargetY = toFixed(camMoveY);
                    // A zero duration snaps the camera and applies it at once. Otherwise the
                    // easing at the top of executeOps moves it over that many frames.
                    if (camMoveTime == 0) {
                        camX = camTargetX;
                        camY = camTargetY;
                    }
                    camMoveFrames = camMoveTime;
                    if (camMoveTime == 0) {
                        setCamera(fromFixed(camX), fromFixed(camY));
                    }
                    break;

                case 46: // '.'
                    int actorAuxSlot = scriptData[opPos++] & 0xff;
                    int actorAuxVal = scriptData[opPos++] & 0xff;
                    logTrace("SetAnimBase(" + actorAuxSlot + ", " + actorAuxVal + ");");
                    actorAux[actorAuxSlot] = actorAuxVal;
                    break;
            }
        } while (opPos != scriptEnd);
        logTrace("--- END ---");

    }

    private static void logNotice(String message) {
        Log.print(message);
    }

    private static void triggerEvent(int eventCode, int param) {
        logNotice("TriggerEvent(" + eventCode + ", " + param + ")...");
        // Codes -1, 6 and 24, and any code not listed below, do nothing beyond logging.
        if (eventCode == -1) {
            return;
        }
        if (eventCode == 5) {
            // Chaining replaces the running task, and startScript resets its actors.
            startScript(param);
            return;
        }
        if (eventCode == 0) {
            switch (param) {
                case 0:
                    GameWorld.lockHero();
                    flatMenu = true;
                    return;

                case 1:
                    GameWorld.unlockHero();
                    return;

                case 2:
                    // Parameter 2 clears bit 23 of the hero flags and parameter 3 sets it.
                    Geometry.player.flags = bitClear(Geometry.player.flags, 1 << 23);
                    return;

                case 3:
                    Geometry.player.flags = bitOr(Geometry.player.flags, 1 << 23);
                    return;

                default:
                    logNotice("Unknown param in EVENT_HERO" + param);
                    return;
            }
        }
        if (eventCode == 2) {
            switch (param) {
                case 0:
                    // Parameters 0, 1 and 2 select camera modes 3, 1 and 0.
                    setCameraMode(3);
                    return;

                case 1:
                    setCameraMode(1);
                    return;

                case 2:
                    setCameraMode(0);
                    return;

                default:
                    logNotice("Unknown param in EVENT_CAMERA_MODE" + param);
                    return;
            }
        }
        if (eventCode == 3) {
            Geometry.setViewMode(param);
            return;
        }
        if (eventCode == 15) {
            Geometry.setTarget(param, true);
            return;
        }
        if (eventCode == 7) {
            Geometry.setCameraSpeed(param);
            return;
        }
        if (eventCode == 8) {
            Geometry.setZoom(param);
            return;
        }
        if (eventCode == 6) {
            return;
        }
        if (eventCode == 9) {
            animating = true;
            return;
        }
        if (eventCode == 10) {
            animating = false;
            return;
        }
        if (eventCode == 11) {
            playSound(param);
            return;
        }
        if (eventCode == 12) {
            stopSound(param);
            return;
        }
        if (eventCode == 13) {
            playSound(param, 1);
            return;
        }
        if (eventCode == 14) {
            scriptSkippable = true;
            return;
        }
        if (eventCode == 20) {
            GameWorld.playEffect(param);
            return;
        }
        if (eventCode == 21) {
            GameWorld.clearEffects();
            return;
        }
        if (eventCode == 23) {
            GameWorld.spawnEffect(param);
            return;
        }
        if (eventCode == 24) {
            return;
        }
        if (eventCode == 25) {
            GameWorld.removeEffect(param);
            return;
        }
        if (eventCode == 22) {
            GameWorld.menu.open();
            return;
        }
        if (eventCode == 30) {
            // Screen events 30 to 32 are ignored while no screen is set.
            if (GameWorld.screen != null) {
                GameWorld.screen.refresh();
            }
            return;
        }
        if (eventCode == 31) {
            if (GameWorld.screen != null) {
                GameWorld.advanceScreen();
            }
            return;
        }
        if (eventCode == 32) {
            if (GameWorld.screen != null) {
                GameWorld.setScreen(param);
            }
            return;
        }
        if (eventCode == 33) {
            Geometry.setLayer(param);
            return;
        }
        if (eventCode == 34) {
            Geometry.setAlpha(param);
            return;
        }
        if (eventCode == 35) {
            GameWorld.menu.close();
            return;
        } else {
            return;
        }
    }

    private static int fixedMul(int a, int b) {
        // Values are 8.8 fixed point: 1.5 (384) times 2 (512) gives 768 (3). The raw product
        // overflows int past 2^31, for example when both operands exceed about 181.0.
        return (a * b) >> 8;
    }

    private static int fixedDiv(int a, int b) {
        // a << 8 overflows when |a| is 2^23 or more, and a b of 0 throws ArithmeticException.
        return (a << 8) / b;
    }

    static public final int toFixed(int value) {
        return value << 8;
    }

    static public final int fromFixed(int value) {
        // Arithmetic shift rounds toward negative infinity, so -1 becomes -1, not 0.
        return value >> 8;
    }

    private static int toFixed16(int value) {
        return value << 16;
    }

    static public final int[] newVec2() {
        return new int[2];
    }

    static public final int[] makeVec2(int x, int y) {
        int[] v;
        setVec2(v = newVec2(), x, y);
        return v;
    }

    private static void setVec2(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    static public final void copyVec2(int[] dst, int[] src) {
        dst[0] = src[0];
        dst[1] = src[1];
    }

    static public int[] cloneVec2(int[] v) {
        int[] v2;
        copyVec2(v2 = newVec2(), v);
        return v2;
    }

    public static final void addVec2(int[] v1, int[] v2, int[] out) {
        out[0] = v1[0] + v2[0];
        out[1] = v1[1] + v2[1];
    }

    public static final void subVec2Into(int[] v1, int[] v2, int[] out) {
        out[0] = v1[0] - v2[0];
        out[1] = v1[1] - v2[1];
    }

    public static final int[] vectorBetween(int[] v1, int[] v2) {
        int[] r = newVec2();
        r[0] = v1[0] - v2[0];
        r[1] = v1[1] - v2[1];
        return r;
    }

    public static final void scaleVec2(int val, int[] vec) {
        vec[0] = fixedMul(val, vec[0]);
        vec[1] = fixedMul(val, vec[1]);
    }

    private static int dotProduct(int[] v1, int[] v2) {
        return fixedMul(v1[0], v2[0]) + fixedMul(v1[1], v2[1]);
    }

    static public final int lengthApprox(int[] v) {
        return lengthApproxXY(v[0], v[1]);
    }

    public static final void normalizeApprox(int[] v) {
        int length = lengthApproxXY(v[0], v[1]);
        // Vectors shorter than 4 raw (1/64 of a unit) are left unchanged, which avoids division by
        // zero and huge results. Otherwise the result has a length of about 256, e.g. (768, 1024)
        // becomes (155, 207).
        if (length < 4) return;
        v[0] = fixedDiv(v[0], length);
        v[1] = fixedDiv(v[1], length);
    }

    public static int lengthApproxXY(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        int min = Math.min(absX, absY);
        // Estimates Euclidean length as max + 0.3125 * min. For (768, 1024), i.e. (3, 4), it gives
        // 1264 (about 4.94) against an exact 1280.
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 4);
    }

    public static boolean isNearZero(int value) {
        // Uses the same threshold as normalizeApprox.
        if (Math.abs(value) < 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Slab test over x (indices 0 and 2) and y (indices 1 and 3), with times in 16.16 narrowed
     * inside the window [0, 1.0]. Returns the entry time in 8.8 (0 to 256), or -1 when the
     * intervals do not meet. An axis without motion needs only overlap, and an overlap already
     * present gives 0.
     */
    public static int sweepHit(int[] box, int[] bounds, int[] delta) {
        long tMin = toFixed16(0);
        long tMax = toFixed16(1);

        if (delta[0] == 0) {
            if (box[0] >= bounds[2] || box[2] <= bounds[0]) {
                return -1;
            }
        } else {
            // The edge is shifted by one 8.8 unit (256) in the direction of delta before dividing.
            long t1 = ((long) (box[0] - (delta[0] > 0 ? 256 : -256) - bounds[2]) << 16) / delta[0];
            long t2 = ((long) (box[2] - (delta[0] > 0 ? 256 : -256) - bounds[0]) << 16) / delta[0];
            if (t1 > t2) {
                long tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            if (t1 > tMin) tMin = t1;
            if (t2 < tMax) tMax = t2;
            if (tMin > tMax) return -1;
        }

        if (delta[1] == 0) {
            if (box[1] >= bounds[3] || box[3] <= bounds[1]) {
                return -1;
            }
        } else {
            long t1 = ((long) (box[1] - (delta[1] > 0 ? 256 : -256) - bounds[3]) << 16) / delta[1];
            long t2 = ((long) (box[3] - (delta[1] > 0 ? 256 : -256) - bounds[1]) << 16) / delta[1];
            if (t1 > t2) {
                long tmp = t1;
                t1 = t2;
                t2 = tmp;
            }
            if (t1 > tMin) tMin = t1;
            if (t2 < tMax) tMax = t2;
            if (tMin > tMax) return -1;
        }

        // Converts 16.16 to 8.8.
        return (int) (tMin >> 8);
    }

    public static int getOrientation32(final int[] point, final int[] origin) {
        final int orientation = getOrientation8(point, origin);
        final int[] unit;
        normalizeApprox(unit = vectorBetween(point, origin));
        // The result runs 0..31 and is twice a dirs16 index, so odd values lie halfway between two
        // dirs16 entries. A near-exact match (254, just under the 256 scale) returns directly.
        // Otherwise the better neighbour decides which half step is used.
        final int center = orientation << 1;
        if (dotProduct(MainCanvas.dirs16[center], unit) >= 254) {
            return center << 1;
        }
        final int prev = (center + 15) % 16;
        final int next = (center + 1) % 16;
        final int prevDot = dotProduct(MainCanvas.dirs16[prev], unit);
        final int nextDot = dotProduct(MainCanvas.dirs16[next], unit);
        int bestDot;
        int best;
        if (prevDot > nextDot) {
            bestDot = prevDot;
            best = prev;
        }
        else {
            // If both neighbours score equally, the centre direction's even step is kept.
            if (prevDot >= nextDot) {
                return center << 1;
            }
            bestDot = nextDot;
            best = next;
        }
        if (bestDot >= 254) {
            return best << 1;
        }
        // Neighbour center-1 gives the odd step just after it, and neighbour center+1 gives the one just
        // before it. Example: center = 4 with neighbour 3 gives 7, and with neighbour 5 gives 9.
        if (best == prev) {
            return ((best << 1) + 1) % 32;
        }
        return ((best << 1) + 31) % 32;
    }

    public static int getOrientation16(final int[] point, final int[] origin) {
        final int orientation = getOrientation8(point, origin);
        final int[] unit;
        normalizeApprox(unit = vectorBetween(point, origin));
        int dir = orientation << 1;
        // This is the 16-way variant with a tolerance of 251. Otherwise the neighbour with the
        // higher dot product wins, and a tie keeps dir.
        if (dotProduct(MainCanvas.dirs16[dir], unit) >= 251) {
            return dir;
        }
        final int prev = (dir + 15) % 16;
        final int next = (dir + 1) % 16;
        final int prevDot = dotProduct(MainCanvas.dirs16[prev], unit);
        final int nextDot = dotProduct(MainCanvas.dirs16[next], unit);
        if (prevDot > nextDot) {
            dir = prev;
        }
        else if (prevDot < nextDot) {
            dir = next;
        }
        return dir;
    }

    public static final int getDirectionFromOrigin(final int[] point) {
        return getOrientation8(point, MainCanvas.originPoint);
    }

    public static int getOrientation8(final int[] point, final int[] origin) {
        final int dx = point[0] - origin[0];
        final int dy = point[1] - origin[1];
        // The vector runs from origin to point, and the result indexes dirs8: positive dx gives 2
        // and positive dy gives 4. A zero vector returns 2.
        if (dx == 0 && dy == 0) {
            return 2;
        }
        // slopes in 1/128 units; 309 is about tan(67.5 degrees) * 128
        final int slopeY = dx == 0 ? 0 : (dy << 7) / dx;
        final int slopeX = dy == 0 ? 0 : (dx << 7) / dy;
        // If both slopes are within ±309, the vector is diagonal. Example: (100, 100) gives slopes
        // of 128, so 3. (100, 300) gives slopeY 384, so 4. Coordinate differences must stay below
        // 2^24 in magnitude, or the shift by 7 overflows.
        if (dx != 0 && slopeY <= 309 && slopeY >= -309) {
            if (dy != 0 && slopeX <= 309 && slopeX >= -309) {
                if (dx > 0) {
                    return dy > 0 ? 3 : 1;
                }
                return dy > 0 ? 5 : 7;
            }
            return dx > 0 ? 2 : 6;
        }
        return dy > 0 ? 4 : 0;
    }

    public static int getOrientation4Way(final int[] point, final int[] origin) {
        final int[] unit;
        normalizeApprox(unit = vectorBetween(point, origin));
        final int eastDot = dotProduct(MainCanvas.dirs8[2], unit);
        final int southDot = dotProduct(MainCanvas.dirs8[4], unit);
        final int westDot = dotProduct(MainCanvas.dirs8[6], unit);
        final int northDot = dotProduct(MainCanvas.dirs8[0], unit);
        // 181 is 256·cos 45°, the boundary between quadrants. The tests run east, south, west,
        // then north, and the first pass wins. A vector that passes none is logged and treated as
        // east (2).
        if (eastDot > 181) {
            return 2;
        }
        if (southDot > 181) {
            return 4;
        }
        if (westDot > 181) {
            return 6;
        }
        if (northDot > 181) {
            return 0;
        }
        Log.print("error in getOrientation4Way");
        return 2;
    }

    public static boolean isWithinDistance(final int[] p1, final int[] p2, final int distance) {
        return isWithinDistanceXY(p1[0], p1[1], p2[0], p2[1], distance);
    }

    public static boolean isWithinDistanceXY(final int x1, final int y1, final int x2, final int y2, final int distance) {
        if (lengthApproxXY(x1 - x2, y1 - y2) < distance) {
            return true;
        }
        return false;
    }

    public static int sin(final int angle) {
        int wrapped;
        // Java's % keeps the sign, so negative angles are moved into 0..359. The result is the
        // sine times 256. Example: sin(200) = -sinQuadrant(20) = -87.
        if ((wrapped = angle % 360) < 0) {
            wrapped += 360;
        }
        if (wrapped <= 90) {
            return sinQuadrant(wrapped);
        }
        if (wrapped <= 180) {
            return sinQuadrant(180 - wrapped);
        }
        if (wrapped <= 270) {
            return -sinQuadrant(wrapped - 180);
        }
        return -sinQuadrant(360 - wrapped);
    }

    // sine of 0..90 degrees, linearly interpolated from the table
    private static int sinQuadrant(final int angle) {
        // 90 maps to the last entry. Without this case, step + 1 would be 11 and index past the
        // table.
        if (angle == 90) {
            return MainCanvas.sinTable[10];
        }
        // This interpolates within 9-degree steps. Example: 30 gives 116 + 3·(150-116)/9 = 127,
        // against a true 128.
        final int step = angle / 9;
        final int rest = angle % 9;
        return MainCanvas.sinTable[step] + rest * (MainCanvas.sinTable[step + 1] - MainCanvas.sinTable[step]) / 9;
    }

    public static int cos(final int angle) {
        return sin(90 - angle);
    }

    public static final boolean hasFlag(final int value, final int mask) {
        if ((value & mask) != 0x0) {
            return true;
        }
        return false;
    }

    public static final int bitOr(final int value, final int bits) {
        return value | bits;
    }

    public static final int bitClear(final int value, final int bits) {
        return value & ~bits;
    }

    public static final int randomRange(final int min, final int max) {
        // Both ends are inclusive. max must be at least min, because max - min + 1 = 0 would divide by
        // zero.
        return Math.abs(MainCanvas.random.nextInt()) % (max - min + 1) + min;
    }

    private static void loadLogoImages() {
        // One try covers all three loads, so the first failure skips the rest. The badge image
        // loads only while newBadgeDismissed is false.
        try {
            MainCanvas.logoImage = Image.createImage("/logo.png");
            MainCanvas.publisherLogoImage = Image.createImage("/ubi.png");
            if (!MainCanvas.badgeDismissed) {
                MainCanvas.newBadgeImage = Image.createImage("/new.png");
            }
        }
        catch (Exception ex) {
            Log.print("load examplesoft logo fail");
        }
    }

    private static void initStarField() {
        MainCanvas.starPositions = new int[320];
        int pos = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 20; ++j) {
                final int dist = Math.abs(j - 10);
                // 8 bands × 20 rows × 2 insets = 320 values. Each inset is a random 0..49, plus 20
                // per band, plus (j-10)². So deeper bands, and rows far from row 10, come out
                // narrower.
                MainCanvas.starPositions[pos++] = Math.abs(randomRange(0, 49)) + 20 * i + dist * dist;
                MainCanvas.starPositions[pos++] = Math.abs(randomRange(0, 49)) + 20 * i + dist * dist;
            }
        }
    }

    private static void drawStarField(final Graphics graphics, final int bands, final int spread) {
        int pos = 0;
        // bands is the number of bands, at most 8, which is the length of starColors.
        for (int i = 0; i < bands; ++i) {
            graphics.setColor(MainCanvas.starColors[i]);
            for (int j = 0; j < 20; ++j) {
                // Left x is inset - 10·spread and right x is 132 - inset + 10·spread, at row 78 + j. Once
                // the ends cross, nothing is drawn. Example: band 0, row 10, insets 20 and 20, spread
                // = 0 gives a line from 20 to 112 at y 88.
                final int left = MainCanvas.starPositions[pos++] - spread * 10;
                final int right = 132 - MainCanvas.starPositions[pos++] + spread * 10;
                if (left < right) {
                    graphics.drawLine(left, 78 + j, right, 78 + j);
                }
            }
        }
    }

    private static boolean updateSplash(final Graphics graphics) {
        if (MainCanvas.introPhase == 10) {
            clearScreen();
        }
        if (MainCanvas.introPhase >= 10 && MainCanvas.introPhase <= 19 && MainCanvas.starPositions == null) {
            initStarField();
        }
        if (MainCanvas.introPhase >= 11 && MainCanvas.introPhase <= 19) {
            clearScreen();
        }
        if (MainCanvas.introPhase >= 11 && MainCanvas.introPhase <= 14) {
            // Phases 11..14 show 2, 4, 6 and 8 bands with spreads 14, 10, 6 and 2. Phases 15..18
            // show 2..8 bands with spreads 2..8. Phase 19 only clears. Past 19 the array is
            // released and false ends the splash.
            final int bands = (MainCanvas.introPhase - 10) * 2;
            drawStarField(graphics, bands, 2 * (9 - bands));
        }
        if (MainCanvas.introPhase >= 15 && MainCanvas.introPhase <= 18) {
            final int bands = (MainCanvas.introPhase - 14) * 2;
            drawStarField(graphics, bands, bands);
        }
        if (MainCanvas.introPhase > 19) {
            MainCanvas.starPositions = null;
            clearScreen();
            return false;
        }
        return true;
    }

    public static void addEffect(final int type, final int x, final int y, final int data) {
        int[] slots;
        // Type 0 goes to effectsMain. Type 3 goes to effectsExtra and is refused while
        // effectSpriteA exists. Any other type goes to effectsAlt.
        if (type == 0) {
            slots = MainCanvas.effectsMain;
        }
        else if (type == 3) {
            if (MainCanvas.effectSpriteA != null) {
                return;
            }
            slots = MainCanvas.effectsExtra;
        }
        else {
            slots = MainCanvas.effectsAlt;
        }
        // A slot counts as free only while its data word is -1. A data value of -1 therefore
        // cannot be stored, and an all-zero array has no free slots until its words are set to -1.
        // When all ten slots are taken, the effect is dropped.
        for (int i = 0; i < 30; i += 3) {
            if (slots[3 + i] == -1) {
                slots[1 + i] = x;
                slots[2 + i] = y;
                slots[3 + i] = data;
                ++slots[0];
                break;
            }
        }
    }

    private static void updateEffectSlots(final int[] slots, final Geometry sprite, final int end) {
        if (slots[0] <= 0) {
            return;
        }
        // end bounds the offset at which a triple starts, not the number of slots. With end = 10, four
        // triples are visited, indices 1 through 12. After the three reads, i rests on the data
        // word, which the increment and the release below use.
        for (int i = 0; i < end; ) {
            final int x = slots[++i];
            final int y = slots[++i];
            final int data = slots[++i];
            // Bits 8..15 of the data word pick the animation, and the word gains 1 on each frame
            // it is drawn. One Geometry serves every slot, so its position and animation are
            // rewritten per slot before update and render.
            if (data != -1) {
                sprite.setAnim((data & 0xFF00) >> 8);
                sprite.position[0] = x;
                sprite.position[1] = y;
                sprite.update();
                sprite.render();
                ++slots[i];
                // A finished animation frees its slot by writing -1 and lowers the count in [0].
                if (sprite.animationDone) {
                    slots[i] = -1;
                    --slots[0];
                }
            }
        }
    }

    private static void drawEffects(final Graphics graphics) {
        if (MainCanvas.effectSpriteB == null) {
            MainCanvas.effectSpriteB = new Geometry(12, 0, 0, 0, 0, 0);
        }
        updateEffectSlots(MainCanvas.effectsMain, MainCanvas.effectSpriteB, 30);
        // A random phase from 0 to 3 is chosen each frame. It offsets the unflagged alt segments
        // and gates the flagged ones.
        MainCanvas.effectPhase = (byte)(Math.abs(MainCanvas.random.nextInt()) & 0x3);
        if (MainCanvas.effectsAlt[0] > 0) {
            for (int i = 0; i < 30; i += 3) {
                final int base = 1 + i;
                if (MainCanvas.effectsAlt[3 + i] != -1) {
                    final int dx = MainCanvas.effectsAlt[base];
                    final int dy = MainCanvas.effectsAlt[base + 1];
                    final int absX = Math.abs(dx);
                    final int absY = Math.abs(dy);
                    final int min = Math.min(absX, absY);
                    // approximate length of (dx, dy)
                    final int length = absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
                    // Example: (100, 100) gives 200 - 50 - 25 + 12 = 137, against a true length of
                    // 141. A zero vector is not drawn, but its slot is still freed below.
                    if (length != 0) {
                        int y1;
                        int x2;
                        int x1;
                        int y2;
                        // The data word's top bit is a flag, bits 16..30 hold the origin x and the
                        // low 16 bits hold the origin y. The (x, y) fields hold a direction vector
                        // v. A flagged effect draws origin + v to origin + 2v, and only on frames
                        // where the phase is 2.
                        if ((MainCanvas.effectsAlt[3 + i] & Integer.MIN_VALUE) != 0x0 && MainCanvas.effectPhase == 2) {
                            x1 = ((MainCanvas.effectsAlt[3 + i] & 0x7FFF0000) >> 16) - MainCanvas.cameraX + dx;
                            y1 = (MainCanvas.effectsAlt[3 + i] & 0xFFFF) - MainCanvas.cameraY + dy;
                            x2 = x1 + dx;
                            y2 = y1 + dy;
                        }
                        else {
                            int size;
                            if (MainCanvas.activeMode < MainCanvas.effectSizes.length && MainCanvas.activeMode >= 0) {
                                size = MainCanvas.effectSizes[MainCanvas.activeMode];
                            }
                            else {
                                size = 10;
                            }
                            // Unflagged effects draw a segment of about effectSizes[activeMode]
                            // pixels along v, pushed out by phase times that length. Example: v =
                            // (100, 0), size 10, phase 2 gives length 100, start x = origin + 20
                            // and end x = origin + 30, before the camera shift.
                            final int scaledX = dx * size;
                            final int scaledY = dy * size;
                            x1 = (MainCanvas.effectsAlt[3 + i] >> 16) + scaledX * MainCanvas.effectPhase / length - MainCanvas.cameraX;
                            y1 = (MainCanvas.effectsAlt[3 + i] & 0xFFFF) + scaledY * MainCanvas.effectPhase / length - MainCanvas.cameraY;
                            x2 = x1 + scaledX / length;
                            y2 = y1 + scaledY / length;
                        }
                        if (MainCanvas.activeMode < MainCanvas.effectColors.length && MainCanvas.activeMode >= 0) {
                            graphics.setColor(MainCanvas.effectColors[MainCanvas.activeMode]);
                        }
                        else {
                            graphics.setColor(15658734);
                        }
                        graphics.drawLine(x1, y1, x2, y2);
                    }
                    // Alt effects last a single frame, because every occupied slot is freed after
                    // it is drawn.
                    --MainCanvas.effectsAlt[0];
                    MainCanvas.effectsAlt[3 + i] = -1;
                }
            }
        }
    }

    public static boolean containsPoint(final int[] rect, final int x, final int y) {
        return rect[0] <= x && x <= rect[2] && rect[1] <= y && y <= rect[3];
    }

    // layout: [0..1] position, [2..3] items, [4] direction, [5..7] checkpoint,
    // [8..9] flags, [10..11] camera offset, [12] event flag, then 2 bits per actor
    public static void saveState() {
        MainCanvas.savedState = null;
        (MainCanvas.savedState = new int[13 + Geometry.levelActors.length / 16 + 1])[0] = GameWorld.player.position[0];
        MainCanvas.savedState[1] = GameWorld.player.position[1];
        // The -1 stays when the player has no items.
        MainCanvas.savedState[2] = -1;
        MainCanvas.savedState[3] = -1;
        MainCanvas.savedState[4] = GameWorld.player.direction;
        MainCanvas.savedState[8] = (Geometry.sceneLocked ? 1 : 0);
        MainCanvas.savedState[9] = (GameWorld.player.mounted ? 1 : 0);
        MainCanvas.savedState[12] = (GameWorld.eventFlag ? 1 : 0);
        if (GameWorld.checkpoint != null && GameWorld.checkpoint.active) {
            MainCanvas.savedState[5] = 1;
            MainCanvas.savedState[6] = GameWorld.checkpoint.position[0];
            MainCanvas.savedState[7] = GameWorld.checkpoint.position[1];
        }
        else {
            MainCanvas.savedState[5] = -1;
            MainCanvas.savedState[6] = -1;
            MainCanvas.savedState[7] = -1;
        }
        if (GameWorld.player.items != null) {
            MainCanvas.savedState[2] = GameWorld.player.items[0];
            MainCanvas.savedState[3] = GameWorld.player.items[1];
        }
        MainCanvas.savedState[10] = MainCanvas.killCount;
        MainCanvas.savedState[11] = MainCanvas.comboCount;
        for (int i = 0; i < Geometry.levelActors.length; ++i) {
            // Actor i uses the bit pair at 2·(i mod 16) in int 13 + i/16. Bit 1 means nonzero
            // health and bit 2 means active. Example: actor 20 uses int 14, bits 8 and 9.
            final int word = 13 + i / 16;
            final int shift = i * 2 % 32;
            final Geometry actor;
            if ((actor = Geometry.levelActors[i]) != null) {
                if (actor.health != 0) {
                    MainCanvas.savedState[word] |= 1 << shift;
                }
                if (actor.active) {
                    MainCanvas.savedState[word] |= 2 << shift;
                }
            }
        }
        // This starts the blinking save message.
        MainCanvas.saveMessageVisible = true;
    }

    private static void drawMessageBlink(final Graphics graphics) {
        if (!MainCanvas.saveMessageVisible) {
            return;
        }
        ++MainCanvas.flashTick;
        // The text shows for the first 5 ticks of every 10, giving three blinks over 30 ticks, and
        // then the flag clears.
        if (MainCanvas.flashTick % 10 < 5) {
            MainCanvas.font.setPalette(2);
            MainCanvas.font.drawString(graphics, MainCanvas.messages[64], MainCanvas.messageX, MainCanvas.messageY, 24);
        }
        if (MainCanvas.flashTick >= 30) {
            MainCanvas.flashTick = 0;
            MainCanvas.saveMessageVisible = false;
        }
    }

    private static boolean hasSavedActorBit(final int actorIndex, final int bits) {
        // This reads savedState, not the array passed to restoreState. savedState must be non-null
        // and must cover actor actorIndex.
        return ((MainCanvas.savedState[13 + actorIndex / 16] >> actorIndex * 2 % 32) & bits) != 0x0;
    }

    private static void restoreState(final int[] state) {
        // Actors are reloaded first, and the saved bits then prune or adjust them. With a null
        // state nothing is restored, but active actors still reactivate.
        loadActors();
        if (state != null) {
            GameWorld.player.position[0] = state[0];
            GameWorld.player.position[1] = state[1];
            GameWorld.player.moveTo(GameWorld.player.position[0], GameWorld.player.position[1]);
            GameWorld.eventFlag = (state[12] != 0);
            MainCanvas.killCount = state[10];
            MainCanvas.comboCount = state[11];
            // Position, event flag and camera come from state. This field and the rest are read
            // from savedState directly.
            Geometry.sceneLocked = (MainCanvas.savedState[8] != 0);
            GameWorld.player.mounted = (MainCanvas.savedState[9] != 0);
            if (GameWorld.player.mounted) {
                // The mount shares the player's position array, so it moves with the player.
                GameWorld.player.mount.position = GameWorld.player.position;
            }
            else {
                GameWorld.player.mount = null;
                GameWorld.mountAvailable = false;
                GameWorld.player.stats = Geometry.statsFor(0);
            }
            if (MainCanvas.savedState[5] > 0 && GameWorld.checkpoint != null) {
                GameWorld.checkpoint.active = true;
                GameWorld.checkpoint.position[0] = MainCanvas.savedState[6];
                GameWorld.checkpoint.position[1] = MainCanvas.savedState[7];
            }
            GameWorld.player.direction = MainCanvas.savedState[4];
            if (state[2] >= 0) {
                Geometry.setItem(GameWorld.player.items, state[3], 2);
            }
            restoreCamera();
            GameWorld.player.refresh();
            // This walks 400 slots, so both Geometry.levelActors and the saved bits must cover that
            // many. Types 101 and 28, and type 55 in mode 7, are kept whatever their health bit. A
            // type 101 saved at zero health gets health -1 and state 5. Any other actor with a
            // clear health bit is removed.
            for (int i = 0; i < MainCanvas.maxActors; ++i) {
                if (Geometry.levelActors[i] != null && (Geometry.levelActors[i].type == 101 || (Geometry.levelActors[i].type == 55 && MainCanvas.activeMode == 7) || Geometry.levelActors[i].type == 28)) {
                    if (Geometry.levelActors[i].type == 101 && !hasSavedActorBit(i, 1)) {
                        Geometry.levelActors[i].health = -1;
                        ((Enemy)Geometry.levelActors[i]).setState(5);
                    }
                    Geometry.levelActors[i].active = hasSavedActorBit(i, 2);
                }
                else if (!hasSavedActorBit(i, 1)) {
                    Geometry.levelActors[i] = null;
                }
                else {
                    Geometry.levelActors[i].active = hasSavedActorBit(i, 2);
                }
            }
        }
        for (int j = 0; j < MainCanvas.maxActors; ++j) {
            if (Geometry.levelActors[j] != null && Geometry.levelActors[j].active) {
                Geometry.levelActors[j].reactivate();
            }
        }
    }

    private static void drawFrame(final Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        int outerColor;
        // Under alarm, drawing is skipped on even frames, so the border blinks.
        if (MainCanvas.alarmLevel > 0) {
            outerColor = MainCanvas.barColors[1][0];
            if (MainCanvas.frameCount % 2 == 0) {
                return;
            }
        }
        else {
            outerColor = MainCanvas.barColors[0][0];
        }
        // The outer colour is drawn first, then the inner colour one pixel inward.
        graphics.setColor(outerColor);
        graphics.fillRect(2, 4, 35, 1);
        graphics.fillRect(37, 1, 58, 1);
        graphics.fillRect(95, 4, 35, 1);
        graphics.fillRect(2, 170, 35, 1);
        graphics.fillRect(37, 173, 58, 1);
        graphics.fillRect(95, 170, 35, 1);
        graphics.fillRect(2, 4, 1, 66);
        graphics.fillRect(6, 69, 1, 34);
        graphics.fillRect(2, 104, 1, 66);
        graphics.fillRect(129, 5, 1, 65);
        graphics.fillRect(125, 69, 1, 34);
        graphics.fillRect(129, 104, 1, 67);
        graphics.fillRect(2, 69, 4, 1);
        graphics.fillRect(2, 103, 5, 1);
        graphics.fillRect(125, 69, 4, 1);
        graphics.fillRect(125, 103, 5, 1);
        graphics.fillRect(36, 1, 1, 3);
        graphics.fillRect(95, 1, 1, 3);
        graphics.fillRect(37, 170, 1, 3);
        graphics.fillRect(94, 170, 1, 3);
        int innerColor;
        if (MainCanvas.alarmLevel > 0) {
            innerColor = MainCanvas.barColors[1][1];
        }
        else {
            innerColor = MainCanvas.barColors[0][1];
        }
        graphics.setColor(innerColor);
        graphics.fillRect(3, 5, 35, 1);
        graphics.fillRect(38, 2, 56, 1);
        graphics.fillRect(94, 5, 35, 1);
        graphics.fillRect(2, 171, 35, 1);
        graphics.fillRect(37, 174, 58, 1);
        graphics.fillRect(95, 171, 35, 1);

        graphics.fillRect(3, 5, 1, 64);
        graphics.fillRect(7, 69, 1, 35);
        graphics.fillRect(3, 105, 1, 64);
        graphics.fillRect(128, 5, 1, 64);
        graphics.fillRect(124, 69, 1, 35);
        graphics.fillRect(128, 104, 1, 65);

        graphics.fillRect(2, 70, 4, 1);
        graphics.fillRect(3, 104, 5, 1);
        graphics.fillRect(126, 70, 4, 1);
        graphics.fillRect(124, 104, 4, 1);
        graphics.fillRect(37, 2, 1, 3);
        graphics.fillRect(94, 2, 1, 3);
        graphics.fillRect(36, 172, 1, 3);
        graphics.fillRect(95, 172, 1, 3);
    }

    private static void drawBottomBar(final Graphics graphics) {
        graphics.setClip(0, 155, 132, 21);
        MainCanvas.sprites[14].paintAnimFrame(graphics, 61, 0, 2, 173, 0, 0, 0);
    }

    private static void drawHud(final Graphics graphics) {
        if (MainCanvas.activeMode == 7 && Enemy.boss.active) {
            MainCanvas.font.setPalette(0);
            MainCanvas.font.drawString(graphics, MainCanvas.messages[87], 30, 23, 8);
            Enemy.drawBossBar(graphics);
        }
        graphics.setColor(0);
        // Black bands cover the top 8 and bottom 21 rows. The boss label at y 23 lies between
        // them.
        graphics.setClip(0, 0, 132, 8);
        graphics.fillRect(0, 0, 132, 8);
        graphics.setClip(0, 155, 132, 21);
        graphics.fillRect(0, 155, 132, 21);
        int health;
        if (Geometry.player == null) {
            health = 0;
        }
        else if (!GameWorld.player.mounted) {
            // Health is capped at maxHealth, which must be positive. Example: health 30 of 60
            // gives a bar width of 34 and a value of 50.
            health = ((Geometry.player.health > MainCanvas.maxHealth) ? MainCanvas.maxHealth : Geometry.player.health);
            drawSprite(graphics, 14, 69, 0, 5, 156, 0, 0);
        }
        else {
            health = ((GameWorld.player.mount.health > MainCanvas.maxHealth) ? MainCanvas.maxHealth : GameWorld.player.mount.health);
            drawSprite(graphics, 14, 69, 0, 5, 156, 0, 0);
        }
        drawHealthBar(graphics, 42, 170, 69 * health / MainCanvas.maxHealth, 100 * health / MainCanvas.maxHealth);
        if (MainCanvas.isRoadMode[MainCanvas.activeMode]) {
            if (Geometry.sceneLocked) {
                return;
            }
            if (MainCanvas.mapSize != null) {
                // Progress uses the mount's y, so the isRoadMode modes need a mount. Example: end -
                // y = 2400 with length 600 gives 2400·67/4800 = 33 px. Style 2 shifts this 17
                // left.
                final int mountY = GameWorld.player.mount.position[1] >> 8;
                int length;
                if (MainCanvas.activeMode == 2) {
                    length = 630;
                }
                else {
                    length = 600;
                }
                final int total = length * 8;
                final int end = MainCanvas.mapSize[1] * 8;
                int progressWidth;
                if (MainCanvas.cityIndex == 2) {
                    progressWidth = (end - mountY) * 67 / total - 17;
                }
                else {
                    progressWidth = (end - mountY) * 67 / total;
                }
                graphics.setClip(0, 8, 132, 147);
                drawRoadProgressBar(graphics, 30, 12, progressWidth);
                drawSprite(graphics, 14, 47, 0, 25, 10, 0, 0);
                drawSprite(graphics, 14, 60, 0, 30 + progressWidth, 9, 0, 0);
            }
            return;
        }
        // Outside the isRoadMode modes, player must be a GameWorld.
        final int[] stats = Geometry.player.stats;
        MainCanvas.font.setPalette(0);
        MainCanvas.font.drawString(graphics, new StringBuffer().append("").append(Geometry.player.items[1]).toString(), 120, 165, 1);
        MainCanvas.font.drawString(graphics, new StringBuffer().append("").append(stats[1]).toString(), 82, 165, 1);
    }

    /* Полоса с цветом по порогу; при 40 и ниже мигает */
    private static void drawHealthBar(Graphics g, int x, int y, int w, int pct) {
        boolean shown = true;
        int[] col;
        // Above 60 uses the first colour pair and 41..60 the second. At 40 or below the bar is
        // drawn only when frameCount%6 is 4 or 5, i.e. on 2 of every 6 frames.
        if (pct > 60) col = warnColors[0];
        else if (pct > 40) col = warnColors[1];
        else { col = warnColors[2]; shown = frameCount % 6 > 3; }
        if (shown) {
            // The bar is 4 px tall: rows 0 and 3 use the edge colour, and rows 1..2 the fill
            // colour.
            g.setColor(col[0]); g.fillRect(x, y, w, 1); g.fillRect(x, y+3, w, 1);
            g.setColor(col[1]); g.fillRect(x, y+1, w, 2);
        }
    }

    private static void drawRoadProgressBar(Graphics g, int x, int y, int w) {
        g.setColor(10526720); g.fillRect(x, y, w, 1);
        g.setColor(16776960); g.fillRect(x, y+1, w, 2);
        g.setColor(10526720); g.fillRect(x, y+3, w, 1);
    }

    /* Иконка состояния: кадр 49 + variant, пока variant < 2 */
    private static void drawStatusIcon(Graphics g) {
        if (GameWorld.statusActor != null && GameWorld.statusActor.visible && GameWorld.statusActor.variant < 2) {
            drawSprite(g, 14, 49 + GameWorld.statusActor.variant, 0, 66, 10, 0, 0);
        }
    }

    private static void updateTabs() {
        // Mode 0 waits for canAdvanceTab. After that, a finished text picks 3 when there is no
        // text and 2 otherwise, and unfinished text stays in 1.
        if (tabMode == 0) {
            if (canAdvanceTab()) setTabState(1);
        } else if (isTextEnd()) {
            if (isTextNull()) setTabState(3);
            else setTabState(2);
        } else {
            setTabState(1);
        }
        if (hudActors != null) {
            for (int i = 0; i < 3; i++) {
                if (hudActors[i] == null || !hudActors[i].visible) continue;
                hudActors[i].update();
            }
        }
    }

    private static void resetTabs() {
        setTabState(0);
        hudActors[1].setAnim(12);
        // All three hudActors must exist and messageStep must be set, because column messageStep+1
        // of the frame row is read.
        hudActors[0].setAnim(currentFrame[messageStep + 1]);
        hudActors[2].setAnim(9);
    }

    private static void setTabState(int mode) {
        tabMode = mode;
        for (int i = 0; i < 3; i++) {
            hudActors[i].setMode(mode);
            switch (mode) {
                case 0:
                    // panelOpenFrame records the frame of the reset. drawTabs waits 20 from it before
                    // printing text.
                    panelOpenFrame = frameCount;
                    hudActors[i].visible = true;
                    break;
                case 1: case 2:
                    hudActors[i].visible = true;
                    break;
                // Any mode above 2 hides all three HUD actors.
                default:
                    hudActors[i].visible = false;
                    break;
            }
        }
    }

    /* Загружает сообщение; false, если для этого индекса сообщения нет */
    static boolean loadMessage(int messageId, int flags) {
        // A null row means no message. messageId must still be inside the row array for
        // activeMode.
        if (ALL_FRAMES[activeMode][messageId] == null) return false;
        messageIndex = messageId;
        messageStep = 0;
        boolean paged = false;
        // Bits 8..15 of flags pick paged text. Example: flags=0x0100 gives flag 1, so the text is paged.
        int flag = (flags >> 8) & 0xFF;
        if (flag > 0) paged = true;
        setMessageText(stringTable[ALL_FRAMES[activeMode][messageIndex][messageStep+0]], font);
        currentSegment = 0;
        textBuffer = getMessageSegment(currentSegment);
        startText(textBuffer, paged);
        currentFrame = ALL_FRAMES[activeMode][messageIndex];
        resetTabs();
        return true;
    }

    private static void setMessageText(String text, Sprite spr) {
        hudSprite = spr;
        currentText = spr.wrapText(text, 75);
        Sprite.paginate(currentText, 2);
        segmentCount = Sprite.pageCount;
    }

    private static String getMessageSegment(int index) {
        // Asking past the last segment returns null instead of indexing pageBounds.
        if (hudSprite == null || segmentCount < (index+1)) {
            Log.print("Mstring is over");
            return null;
        }
        // pageBounds holds start/end pairs, so segment i is [2i, 2i+1). These are shared statics,
        // so another Sprite.paginate call in between replaces them.
        return currentText.substring(Sprite.pageBounds[index*2], Sprite.pageBounds[index*2+1]);
    }

    private static boolean isLastSegment(int index) {
        return segmentCount == index+1;
    }

    private static boolean canAdvanceTab() {
        // This blocks only while hudActors[1] is in animation 12 and not animationDone. Any other animation lets
        // the tabs advance at once.
        if (hudActors[1].lastSetAnim == 12) {
            return hudActors[1].animationDone ? true : false;
        } else {
            return true;
        }
    }

    private static void drawTabs(Graphics g) {
        // The tabs are drawn only while the game is frozen.
        if (!isFrozen) return;
        g.setClip(0, 8, 132, 147);
        drawSprite(g, 14, 11, 0, 6, 10, 0, 0);
        drawSpriteAt(g, hudActors[0], 6, 10);
        drawSpriteAt(g, hudActors[2], 6, 10);
        if (tabMode == 0) {
            drawSpriteAt(g, hudActors[1], 38, 10);
        } else {
            drawSprite(g, 14, 13, 0, 38, 10, 0, 0);
            if (hasTimePassed(panelOpenFrame, 20)) {
                font.setLineSpacing(4); font.setPalette(0);
                drawText(font, g, 41, 20, 0);
            }
            drawSpriteAt(g, hudActors[1], 150, 41);
        }
    }

    private static void initCursor() {
        cursorSprite = new Geometry();
        cursorSprite.setSprite(sprites[2], 50);
    }

    private static void drawCursor(Graphics g) {
        if (!canShowCursor()) return;
        if (cursorSprite == null) initCursor();
        int px = Geometry.player.position[0];
        int py = Geometry.player.position[1];
        // Positions are 8-bit fixed point. Example: px=0x3200 is 50 px, and with cameraX=10 this
        // gives sx=60; sy is drawn 13 px above the player.
        int sx = (px >> 8) - cameraX -  0 + 20;
        int sy = (py >> 8) - cameraY - 8 - 5;
        cursorSprite.drawAndUpdate(g, sx, sy);
    }

    private static boolean canShowCursor() {
        if (activeMode != 0) return false;
        // Once markReady has set cursorHintDone to 1, the cursor stays hidden.
        if (cursorHintDone == 1) return false;
        if (!isCursorInRect(cursorRange)) return false;
        return true;
    }

    private static boolean isCursorInRect(int[][] range) {
        int px = Geometry.player.position[0];
        int py = Geometry.player.position[1];
        int x1 = range[0][0], y1 = range[0][1], x2 = range[1][0], y2 = range[1][1];
        // The bounds are inclusive and compared against the raw fixed-point position, not pixels.
        // range[0] is the minimum corner and range[1] the maximum.
        if (px >= x1 && px <= x2 && py >= y1 && py <= y2) return true;
        return false;
    }

    public static boolean isSelectedTarget(Enemy enemy) {
        if (activeMode != 0) return false;
        int targetIndex = Geometry.player.properties[6];
        int count = Geometry.enemies.length;
        for (int i = 0; i < count; i++) {
            // Matching is by reference, and the index must equal player.flags[6]. An index outside
            // the array matches nothing.
            if (enemy != Geometry.enemies[i]) continue;
            if (i == targetIndex) return true;
        }
        return false;
    }

    public static void markReady() {
        if (activeMode != 0) return;
        // This only moves 0 to 1; other values are kept.
        if (cursorHintDone == 0) cursorHintDone = 1;
    }

    private static int getPlayerValue() {
        return Geometry.player.sizes[1];
    }

    private static void updateStateMachine() {
        if (activeMode != 0) return;
        if (!overlayEnabled) return;
        if (!overlayLocked) {
            // This cycles pending, then open, then disabled. Pending starts when the player value
            // is above 0, and the first key press opens it. The second key press clears
            // overlayEnabled, which stops both this update and drawStateOverlay.
            if (overlayPending) {
                if (isJustPressed(262144) == true) {
                    overlayPending = false;
                    overlayOpen = true;
                    // Clearing overlayPendingSprite makes drawStateOverlay rebuild it the next time pending
                    // is set.
                    overlayPendingSprite = null;
                }
            } else if (overlayOpen) {
                if (isJustPressed(32) == true) {
                    overlayPending = false;
                    overlayOpen = false;
                    overlayEnabled = false;
                    cursorSprite = null;
                    overlayPendingSprite = null;
                }
            } else {
                if (!(getPlayerValue() <= 0)) {
                    overlayPending = true;
                }
            }
        }
    }

    private static void drawStateOverlay(Graphics g) {
        if (activeMode != 0) return;
        if (!overlayEnabled) return;
        if (!overlayLocked) {
            if (overlayPending) {
                if (overlayPendingSprite == null) {
                    overlayPendingSprite = new Geometry();
                    overlayPendingSprite.setSprite(sprites[2], 52);
                }
                int px = Geometry.player.position[0];
                int py = Geometry.player.position[1];
                int sx = (px >> 8) - cameraX -  0 + 20;
                int sy = (py >> 8) - cameraY - 8 - 5;
                overlayPendingSprite.drawAndUpdate(g, sx, sy);
            } else if (overlayOpen) {
                if (cursorSprite == null) {
                    cursorSprite = new Geometry();
                    cursorSprite.setSprite(sprites[2], 50);
                }
                int px = Geometry.player.position[0];
                int py = Geometry.player.position[1];
                int sx = (px >> 8) - cameraX -  0 + 20;
                int sy = (py >> 8) - cameraY - 8 - 5;
                cursorSprite.drawAndUpdate(g, sx, sy);
            }
        }
    }

    /* Выставляет кадр спрайта и рисует его */
    public static final void drawSprite(Graphics g, int spriteIndex, int anim, int step, int x, int y, int palette, int flags) {
        // The palette is set right before each draw because one Sprite serves several callers.
        sprites[spriteIndex].setPalette(palette);
        sprites[spriteIndex].paintAnimFrame(g, anim, step, x, y, flags, 0, 0);
    }

    private static void updateTimers() {
        if (currentState != 3) return;
        // These timers only run in state 3 and never go below 0.
        alarmLevel = alarmLevel > 0 ? --alarmLevel : 0;
        Enemy.timer = Enemy.timer > 0 ? --Enemy.timer : 0;
        // alerted clears once the timer drops under 50.
        if (Enemy.alerted && Enemy.timer < 50) Enemy.alerted = false;
        // When the shake runs out, both offsets are dropped along with the timer.
        if (--Geometry.shakeTimer <= 0) {
            Geometry.shakeTimer = 0;
            Geometry.shakeX = null;
            Geometry.shakeY = null;
        }
    }

    /* Идёт по отрезку и ищет точку, где меняется попадание в bbox */
    public static boolean traceLine(int x0, int y0, int x1, int y1, int[] bbox, int[] outPos) {
        if (outPos != null) {
            outPos[0] = x0;
            outPos[1] = y0;
        }
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8);
        int step = (steps << 1) + 1;
        // Positions are stepped in 12-bit fixed point. There are 2*steps+1 samples, so samples
        // land at most about 4 px apart. Example: dx=40, dy=10 gives steps=5 and step=11, so
        // stepX=(40<<12)/11=14894, about 3.6 px. A zero-length segment still takes one sample,
        // never sees a change and returns false. Coordinates beyond ±2^19 overflow the shift.
        int stepX = (dx << 12) / step;
        int stepY = (dy << 12) / step;
        int curX = x0 << 12;
        int curY = y0 << 12;
        boolean prev = containsPoint(bbox, curX >> 12, curY >> 12);
        for (int i = 0; i < step; i++) {
            curX += stepX;
            curY += stepY;
            boolean inside = containsPoint(bbox, curX >> 12, curY >> 12);
            if (inside != prev) {
                if (outPos != null) {
                    outPos[0] = curX >> 12;
                    outPos[1] = curY >> 12;
                    /* snap to the nearest bbox edge */
                    int dLeft = Math.abs(outPos[0] - bbox[0]);
                    int dRight = Math.abs(outPos[0] - bbox[2]);
                    int dTop = Math.abs(outPos[1] - bbox[1]);
                    int dBottom = Math.abs(outPos[1] - bbox[3]);
                    // bbox is read as {left, top, right, bottom}. The crossing moves onto
                    // whichever edge is nearest. If the distance to a vertical edge is smaller,
                    // only x is replaced; on a tie, y is snapped instead.
                    if (Math.min(dLeft, dRight) < Math.min(dTop, dBottom)) {
                        outPos[0] = dLeft < dRight ? bbox[0] : bbox[2];
                    } else {
                        outPos[1] = dTop < dBottom ? bbox[1] : bbox[3];
                    }
                }
                return true;
            }
        }
        return false;
    }

    /* Печать текста по буквам, до двух символов за тик */
    private static void drawText(Sprite sprite, Graphics g, int x, int y, int anchor) {
        if (textContent == null) return;
        String txt = textContent;
        if (hasTimePassed(textTick, textDelay)) {
            textTick = frameCount;
            // At most two characters are revealed per tick. A space or newline ends the burst
            // early, so words appear with a pause between them.
            for (int j = 0; j < 2; j++) {
                textIndex++;
                // The index is clamped to the last character, and textEndTick is set only when
                // exactly the last one is reached. The text must not be empty, since
                // charAt(textIndex) follows.
                if (textIndex >= txt.length() - 1) {
                    if (textIndex == txt.length() - 1) {
                        textEndTick = frameCount;
                    } else {
                        textIndex = txt.length() - 1;
                    }
                    break;
                }
                char c = txt.charAt(textIndex);
                if (c == ' ' || c == '\n') {
                    break;
                }
            }
            char ch = txt.charAt(textIndex);
            // After a space or newline the next wait passed to hasTimePassed is 2; otherwise it is
            // 1.
            if (ch == ' ') textDelay = 2;
            else if (ch == '\n') textDelay = 2;
            else textDelay = 1;
        }
        sprite.drawText(g, txt, textOffset, textIndex + 1, x, y, anchor, false);
    }

    private static boolean drawTextPaged(Sprite sprite, Graphics g, int x, int y, int maxLines, int anchor) {
        if (textContent == null) return true;
        String txt = textContent;
        if (hasTimePassed(textTick, 0)) {
            textTick = frameCount;
            if (textIndex < txt.length() - 1) {
                textIndex++;
                if (fastReveal) {
                    // In a render pass up to 7 more characters are revealed, stopping at a
                    // newline. The limit of length-2 keeps textIndex at or below the last index.
                    for (int k = 0; txt.charAt(textIndex) != '\n' && textIndex < txt.length() - 2 && k < 7; k++) {
                        textIndex++;
                    }
                }
            } else {
                textIndex = txt.length() - 1;
                textEndTick = frameCount;
            }
            char ch = txt.charAt(textIndex);
            if (ch == ' ') {
                textDelay = 2;
            } else if (ch == '\n') {
                textDelay = 2;
                // When the page is full, textOffset moves past the first visible line and
                // lineCount drops back by one. The false return means nothing was drawn this call.
                if (++lineCount >= maxLines) {
                    /* skip to next line after newline */
                    int p = textOffset;
                    while (txt.charAt(p++) != '\n') { /* skip */ }
                    textOffset = p;
                    lineCount--;
                    return false;
                }
            } else {
                textDelay = 1;
            }
        }
        sprite.drawText(g, txt, textOffset, textIndex + 1, x, y, anchor, false);
        return true;
    }

    private static void startText(String text, boolean paged) {
        textPaged = paged;
        setText(text);
    }

    private static void setText(String text) {
        textContent = text;
        textOffset = 0;
        textIndex = 0;
        textDelay = 0;
        textTick = 0;
        lineCount = 0;
    }

    private static void seekTextEnd() {
        if (textContent == null) return;
        textIndex = textContent.length() - 1;
    }

    private static boolean isTextEnd() {
        if (textContent == null) return true;
        // A null text counts as finished.
        if (textIndex + 1 >= textContent.length()) return true;
        return false;
    }

    private static boolean isTextNull() {
        if (textContent == null) return true;
        return false;
    }

    private static int advanceText() {
        if (isTextEnd()) {
            // Unpaged text needs a key press to finish. Paged text finishes on its own once 10 has
            // passed since textEndTick.
            if ((!textPaged && isJustPressed(16416))
                    || (textPaged && hasTimePassed(textEndTick, 10))) return 1; /* done */
        } else if (!textPaged && isJustPressed(16416)) {
            seekTextEnd();
            return 2; /* skipped */
        }
        return 0; /* in progress */
    }

    public static void initMapBounds() {
        initMiniMapImage();
        // Each tile is 2 minimap pixels and the view is 30 wide. Example: mapWidth=64 gives 128 px
        // of map and a largest centre of 98.
        mapMaxX = mapWidth * 2 - 30;
        mapMaxY = mapHeight * 2 - 30;
    }

    private static void drawMiniMap(Graphics g) {
        // When open, the panel sprite replaces the tiles and dots. The frame is drawn around it in
        // both cases.
        if (miniMapOpen) {
            if (miniMapSprite != null) {
                g.setClip(0, 0, 132, 176);
                g.setColor(barColors[0][1]);
                g.fillRect(miniMapX, 10, 30, 30);
                drawSpriteAt(g, miniMapSprite, miniMapX + 1, 25);
            }
        } else {
            drawMiniMapTiles(g);
            drawMapDots(g);
        }
        screenGraphics.setClip(0, 0, 132, 176);
        g.setColor(barColors[0][0]);
        g.drawRect(miniMapX - 1, 9, 32, 32);
        g.setColor(barColors[0][1]);
        g.drawRect(miniMapX, 10, 30, 30);
    }

    private static void updateMiniMap() {
        // Position >>8 gives pixels, and *2/8 gives minimap units (2 per 8-px tile). The -15
        // centres the 30-px view. Example: 400 px gives 100 - 15 = 85.
        mapCenterX = (GameWorld.camTarget.position[0] >> 8) * 2 / 8 - 15;
        mapCenterY = (GameWorld.camTarget.position[1] >> 8) * 2 / 8 - 15;
        // This decrements the timer once per call. When it falls to -1, -1+10=9 is below 10, so it
        // restarts at 40.
        miniMapTimer = --miniMapTimer + 10 < 10 ? 40 : miniMapTimer;
        if (mapCenterX < 0) mapCenterX = 0; else if (mapCenterX > mapMaxX) mapCenterX = mapMaxX;
        if (mapCenterY < 0) mapCenterY = 0; else if (mapCenterY > mapMaxY) mapCenterY = mapMaxY;
        if (miniMapOpen) {
            if (miniMapSprite == null) miniMapSprite = new Geometry(14, 0, 0, 0, 0, 53);
            miniMapSprite.update();
        }
        drawMiniMapView(mapCenterX, mapCenterY);
    }

    /* Точки объектов на миникарте, 2x2 */
    private static void drawMapDots(Graphics g) {
        g.setClip(miniMapX - 1, 10, 32, 30);
        for (int i = 0; i < Geometry.objectCount; i++) {
            Geometry dot = Geometry.objects[i];
            if (dot != null && dot.visible && dot.position != null) {
                // Offsets from the view centre are scaled by 3/4 before drawing. The y origin uses
                // mapCenterY-5, so dots are not aligned the same way as x.
                int dx = miniMapX + 3 + ((dot.position[0] >> 8) * 2 / 8 - mapCenterX) * 3 / 4;
                int dy = 10 + ((dot.position[1] >> 8) * 2 / 8 - (mapCenterY - 5)) * 3 / 4;
                int[] colors = null;
                if (dot.group == 0) {
                    colors = colorsDim;
                } else if (dot.group == 1) {
                    // Group 1 dots appear only for these type/state pairs. Any other group 1 dot
                    // is left undrawn.
                    if (dot.type == 100 && dot.state != 7 || dot.type == 101 && dot.state != 5
                            || dot.type == 103 && dot.state != 3
                            || dot.type == 104 && dot.properties[1] != 0 && dot.state != 0) {
                        colors = getDotColors(dot);
                        if (dot.type == 104) {
                            if (dot.properties[1] != 0) {}
                        } else if (Enemy.timer <= 50) {}
                    }
                } else if (dot.type == Geometry.EXIT) {
                    // Type 36 blinks: it is hidden when frameCount%5 is 4, so it shows on 4 of
                    // every 5 frames.
                    if (frameCount % 5 > 3) {
                        continue;
                    }
                    colors = colorsHot;
                } else if (dot.type == 107) {
                    colors = colorsHot;
                }
                if (colors != null) {
                    g.setColor(colors[1]);
                    g.fillRect(dx, dy, 2, 2);
                }
            }
        }
    }

    /* Палитра точки по типу и состоянию объекта */
    private static int[] getDotColors(Geometry dot) {
        int state = dot.state;
        int[] colors;
        switch (dot.type) {
            case 100:
                if (state != 1 && state != 3) {
                    if (state == 6) {
                        colors = colorsAlt;
                        break;
                    }
                    colors = colorsWarn;
                    break;
                }
                colors = colorsNormal;
                break;
            case 101:
                if (state == 3) {
                    colors = colorsNormal;
                    break;
                }
                if (state == 4) {
                    colors = colorsAlt;
                    break;
                }
                colors = colorsWarn;
                break;
            case 104:
                if (state == 10) {
                    colors = colorsWarn;
                    break;
                }
                colors = colorsNormal;
                break;
            default:
                colors = colorsNormal;
                break;
        }
        return colors;
    }

    private static void initMiniMapImage() {
        miniMapImage = Image.createImage(32, 32);
        miniGraphics = miniMapImage.getGraphics();
        resetScrollTrack(1);
        // The clip matches the inner 30x30 frame drawn by drawMiniMap at (miniMapX, 10).
        clipX = miniMapX;
        clipY = 10;
        clipW = 30;
        clipH = 30;
    }

    private static void drawMiniMapView(int mapCx, int mapCy) {
        updateScroll(mapCx, mapCy, 1, 2, 2, 16, 16);
    }

    /* Перерисовка клеток [startX, endX) x [startY, endY) в буфер миникарты */
    private static void renderMiniMapRegion(int startX, int startY, int endX, int endY) {
        // endX and endY are exclusive end tiles clamped to the map. An empty range draws nothing.
        if (endX > mapWidth) endX = mapWidth;
        if (endY > mapHeight) endY = mapHeight;
        if (startX == endX || startY == endY) return;
        /* Draw into 32x32 miniMapImage */
        miniGraphics.setClip(0, 0, 32, 32);
        for (int i = startX; i < endX; i++) {
            for (int j = startY; j < endY; j++) {
                renderMapTile(i, j);
            }
        }
    }

    private static void renderMapTile(int tileX, int tileY) {
        // Each tile is 2 px apart but filled 3x3, so neighbours overlap by one pixel. The %32
        // wraps the buffer every 16 tiles, which is why drawMiniMapTiles splits it into four
        // pieces.
        int px = tileX * 2 % 32, py = tileY * 2 % 32;
        miniGraphics.setColor(2991532);
        miniGraphics.fillRect(px, py, 3, 3);
        // Tiles without flag 8 are drawn over in the second colour.
        if (!hasTileFlags(tileX, tileY, 8)) {
            miniGraphics.setColor(2906974);
            miniGraphics.fillRect(px, py, 3, 3);
        }
    }

    /* Буфер 32x32 циклический, поэтому рисуется четырьмя кусками */
    private static void drawMiniMapTiles(Graphics g) {
        // mapCenterX and mapCenterY are clamped to 0 or more in updateMiniMap, so the remainders
        // are never negative. Example: mapCenterX=40 gives offX=8, w1=24, w2=8. Buffer column 8
        // then lands on miniMapX and columns 0..7 are drawn after column 31.
        int offX = mapCenterX % 32;
        int offY = mapCenterY % 32;
        int w1 = 32 - offX, w2 = 32 - w1;
        int h1 = 32 - offY, h2 = 32 - h1;
        drawMapImage(g, miniMapX, 10,     w1, h1, miniMapX - offX, 10 - offY);
        drawMapImage(g, miniMapX + w1, 10,    w2, h1, miniMapX + w1, 10 - offY);
        drawMapImage(g, miniMapX, 10 + h1,    w1, h2, miniMapX - offX, 10 + h1);
        drawMapImage(g, miniMapX + w1, 10 + h1, w2, h2, miniMapX + w1, 10 + h1);
    }

    private static void drawMapImage(Graphics g, int x, int y, int w, int h, int dx, int dy) {
        // Each piece is cut to the 30x30 framed area set in initMiniMapImage.
        if (x < clipX) { w += x - clipX; x = clipX; }
        if (y < clipY) { h += y - clipY; y = clipY; }
        if (x + w > clipX + clipW) w = clipX + clipW - x;
        if (y + h > clipY + clipH) h = clipY + clipH - y;
        if (w <= 0 || h <= 0) return;
        g.setClip(x, y, w, h);
        // 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(miniMapImage, dx, dy, 20);
    }

    private static void buildNumberString() {
        if (digitsDirty) {
            numberString = "";
            for (int i = 0; i < digitCount - 1; i++) {
                numberString = new StringBuffer().append(numberString).append(Integer.toString(digits[i])).toString();
            }
            digitCount = 0;
            digitsDirty = false;
        }
    }

    /* Код символа '0'..'9' в цифру */
    private static int digitValue(int ch) {
        return ch - 48;
    }

    private static void drawSpriteAt(Graphics g, Geometry actor, int x, int y) {
        actor.render(g, 0 - x, 0 - y);
    }

    private static void setSoftKeys(int rightLabel, int leftLabel) {
        rightSoftKey = rightLabel;
        leftSoftKey = leftLabel;
    }

    private static void drawSoftKeys(Graphics g)
    {
        if(font == null)
        {
            return;
        }
        font.setPalette(2);
        if(rightSoftKey != -1)
        {
            // Anchor 40 is RIGHT | BOTTOM and 36 is LEFT | BOTTOM, pinning the labels to the lower
            // corners; an index of -1 means that key has no label.
            font.drawString(g, messages[rightSoftKey], 127, 174, 40);
        }
        if(leftSoftKey != -1)
        {
            font.drawString(g, messages[leftSoftKey], 5, 174, 36);
        }
    }

    // Key masks: 1028 up, 2304 down, 4112 left, 8256 right, 49184 select, 65536 back
    private static int pollKey(int count)
    {
        // Keys are tested in a fixed order and only the first just-pressed one is returned per
        // call. Up wraps: with count 4, cursor 0 becomes -1 and then 3. count must be positive
        // because the down path takes cursor % count.
        if(isJustPressed(1028))
        {
            cursor--;
            cursor = cursor < 0 ? count - 1 : cursor % count;
            // Only one hidden entry is skipped per press, so menuVisible must not mark two
            // adjacent entries hidden.
            if(menuVisible != null && cursor < menuVisible.length && !menuVisible[cursor])
            {
                cursor--;
                cursor = cursor < 0 ? count - 1 : cursor % count;
            }
            return 1028;
        }
        if(isJustPressed(2304))
        {
            // Down wraps the same way: with count 4, cursor 3 becomes 4 and then 0.
            cursor++;
            cursor = cursor < 0 ? count - 1 : cursor % count;
            if(menuVisible != null && cursor < menuVisible.length && !menuVisible[cursor])
            {
                cursor++;
                cursor = cursor < 0 ? count - 1 : cursor % count;
            }
            return 2304;
        }
        if(isJustPressed(4112))
        {
            return 4112;
        }
        if(isJustPressed(8256))
        {
            return 8256;
        }
        if(isJustPressed(49184))
        {
            return 49184;
        }
        if(isJustPressed(65536))
        {
            return 65536;
        }
        return 0;
    }

    private static void handleLevelSelect()
    {
        // The list holds every city from 0 up to highestCity, the highest one reached, hence
        // highestCity + 1 entries.
        switch(pollKey(highestCity + 1))
        {
        case 49184:
            cityIndex = cursor;
            setState(18);
            return;

        case 65536:
            cursor = 1;
            clearInput();
            setState(13);
            break;

        default:
            break;
        }
    }

    private static void nextStage()
    {
        unloadLevel();
        cityIndex++;
        // cityIndex runs from 0 to 7; advancing past the eighth city wraps back to the first.
        if(cityIndex >= 8)
        {
            cityIndex = 0;
        }
        setState(1);
    }

    /**
     * Menu visibility, the unlock flag, the flat button style and the redraw flag are reset before
     * the switch, so each case starts from these defaults and overrides only what it needs.
     * currentState is assigned at the end, so inside a case it still names the screen being left,
     * which case 23 relies on.
     */
    private static void setState(int state)
    {
        menuVisible = null;
        difficultyUnlocked = false;
        redrawNeeded = true;
        flatMenu = true;
        // A vibrate duration of 0 stops any vibration still running from the previous screen.
        Display.getDisplay(GloftGRAW2.instance).vibrate(0);
        switch(state)
        {
        case -1:
            setSoftKeys(-1, -1);
            break;

        case 0:
            setSoftKeys(-1, -1);
            break;

        case 1:
            listRedraw = false;
            panelOpenFrame = frameCount;
            screenPhase = 3;
            setSoftKeys(-1, -1);
            break;

        case 2:
            overlaySprite = null;
            aboutText = null;
            stopAllSounds();
            levelTimer = 0;
            screenPhase = 3;
            setSoftKeys(-1, -1);
            menuMusicPending = true;
            lockInputIndefinitely();
            break;

        case 3:
            setSoftKeys(-1, -1);
            break;

        case 4:
            // The object queue is emptied before the menu sprites are loaded.
            Geometry.queue = null;
            Geometry.queueSize = 0;
            loadDeathScreenSprites();
            cursor = 0;
            introFrame = 0;
            setSoftKeys(-1, -1);
            break;

        case 5:
            if(lastMenuChoice == 0)
            {
                // City 7 has no next city, so lastLevel becomes -1 and the main menu disables its
                // first entry.
                lastLevel = cityIndex < 7 ? cityIndex + 1 : -1;
                lastDifficulty = chosenDifficulty;
            }
            // highestCity only ever rises, so replaying an earlier city keeps later ones
            // selectable.
            highestCity = highestCity >= cityIndex ? highestCity : cityIndex;
            if(cityIndex == 7)
            {
                // difficultyUnlocked becomes true only on the first clear of city 7, while
                // difficultyCount is not yet 4; difficultyCount then stays 4, so later clears
                // leave the flag false.
                if(difficultyCount == 4)
                {
                    difficultyUnlocked = false;
                } else
                {
                    difficultyUnlocked = true;
                }
                difficultyCount = 4;
            }
            setSoftKeys(-1, -1);
            // Keeps the highest score per difficulty row and city; the store comes before
            // saveGame so the new record is written.
            if(bestScores[chosenDifficulty][cityIndex] < computeScore())
            {
                bestScores[chosenDifficulty][cityIndex] = (int) computeScore();
            }
            saveGame();
            Geometry.queue = null;
            Geometry.queueSize = 0;
            loadResultsSprites();
            break;

        case 6:
            break;

        case 7:
            setSoftKeys(48, 49);
            cursor = 0;
            break;

        case 9:
            alarmLevel = 0;
            flatMenu = false;
            setSoftKeys(48, 49);
            cursor = 0;
            break;

        case 10:
            flatMenu = false;
            cursor = 0;
            // Labels are rebuilt from the current flags each time this screen opens, so they show
            // the present settings.
            optionLabels[0] = messages[32] + (musicEnabled ? "  " + messages[33] : "  " + messages[34]);
            optionLabels[1] = messages[31] + (soundEnabled ? "  " + messages[33] : "  " + messages[34]);
            optionLabels[2] = messages[25] + (vibrationEnabled ? "  " + messages[33] : "  " + messages[34]);
            setSoftKeys(48, 49);
            break;

        case 11:
            setSoftKeys(18, 19);
            break;

        case 12:
            setSoftKeys(-1, -1);
            break;

        case 13:
            if(font != null && font.isCached(2))
            {
                font.uncache(2, 0, -1, -1);
            }
            Stage.tick = 0;
            alarmLevel = 0;
            setSoftKeys(48, -1);
            cursor = 1;
            // The first entry is offered only when there is a level to continue; the cursor starts
            // on it if so, otherwise on entry 1.
            if(lastLevel >= 0)
            {
                menuEnabled[0] = true;
                cursor = 0;
            } else
            {
                menuEnabled[0] = false;
                cursor = 1;
            }
            if(igpEnabled)
            {
                menuEnabled[3] = true;
            } else
            {
                menuEnabled[3] = false;
            }
            // menuVisible shares the menuEnabled array, so later writes to menuEnabled change what
            // pollKey and drawMenuItems skip.
            menuVisible = menuEnabled;
            saveGame();
            // The sound plays only when a previous state set menuMusicPending (2 or 16); clearing
            // it keeps returns from submenus silent.
            if(menuMusicPending)
            {
                playSound(10);
            }
            menuMusicPending = false;
            newItemIndex = findNewItemIndex();
            break;

        case 14:
            optionLabels[0] = messages[32] + (musicEnabled ? "  " + messages[33] : "  " + messages[34]);
            optionLabels[1] = messages[31] + (soundEnabled ? "  " + messages[33] : "  " + messages[34]);
            optionLabels[2] = messages[25] + (vibrationEnabled ? "  " + messages[33] : "  " + messages[34]);
            setSoftKeys(48, 49);
            cursor = 0;
            break;

        case 16:
            menuMusicPending = true;
            stopAllSounds();
            setSoftKeys(-1, -1);
            igpVisited = 1;
            break;

        case 18:
            setSoftKeys(48, 49);
            cursor = 0;
            break;

        case 19:
            aboutScroll = 0;
            aboutSpeed = 2;
            setSoftKeys(-1, 49);
            loadAboutText();
            // Must follow loadAboutText, which produces the wrapped text whose lines are counted
            // here.
            aboutLines = countLines(aboutText);
            break;

        case 20:
        case 22:
            setSoftKeys(-1, 49);
            helpText = messages[61];
            // Wrapped before paginating, so page breaks follow the wrapped lines.
            helpText = font.wrapText(helpText, 124);
            Sprite.paginate(helpText, 9);
            break;

        case 21:
            loadText(0);
            messages = stringRange(0, 87);
            clearStrings();
            logoText = messages[62];
            messages[60] = null;
            font.setLineSpacing(5);
            break;

        case 23:
            if(currentState == 9)
            {
                flatMenu = false;
            }
            setSoftKeys(18, 19);
            break;

        case 24:
            screenPhase = 3;
            messages[85] = font.wrapText(messages[85], 122);
            setSoftKeys(50, -1);
            break;

        default:
            setSoftKeys(-1, -1);
            break;
        }
        previousState = currentState;
        currentState = state;
    }

    private static void drawLevelSelect(Graphics g)
    {
        drawBackground(g, 1);
        drawFrame(g);
        drawMenuItems(g, menuTextIds, highestCity + 1, cursor, 66, 32, 14, 90);
    }

    private static void drawDifficultyMenu(Graphics g)
    {
        drawBackground(g, 1);
        drawFrame(g);
        drawMenuButton(g, messages[79], 5, 32, 122, false);
        drawMenuItems(g, difficultyTextIds, difficultyCount, cursor, 66, 67, 14, 90);
    }

    private static void handleDifficultyInput()
    {
        switch(pollKey(difficultyCount))
        {
        case 49184:
            // The chosen row becomes chosenDifficulty, the first index into bestScores when the level's
            // score is recorded.
            chosenDifficulty = cursor;
            setState(1);
            return;

        case 65536:
            if(lastMenuChoice == 1)
            {
                setState(7);
            } else
            {
                setState(13);
                // Set after setState(13), so it overrides the cursor that setState chose from
                // lastLevel.
                cursor = 1;
            }
            clearInput();
            break;

        default:
            break;
        }
    }

    private static void drawBackground(Graphics g, int frame)
    {
        if(backgroundSprite == null)
        {
            openResource("/mm", false);
            backgroundSprite = new Sprite();
            backgroundSprite.load(readResourceEntry(1, false), 0, 0);
            closeResource();
        }
        backgroundSprite.setPalette(frame);
        backgroundSprite.paintFrame(g, 0, 66, 88, 0, 0, 0);
    }

    private static void drawTitleScreen(Graphics g)
    {
        if(backgroundSprite == null)
        {
            try
            {
                backgroundSprite = new Sprite();
                openResource("/mm", false);
                backgroundSprite.load(readResourceEntry(1, false), 0);
                backgroundSprite.setPalette(0);
                closeResource();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        drawBackground(g, 0);
        // blink the prompt: visible for 5 of every 10 frames
        int blinkPhase = blinkTick % 10;
        if(blinkPhase >= 0 && blinkPhase < 5)
        {
            font.setPalette(2);
            g.setColor(0);
            font.measureString(messages[3]);
            // The box is 2 px wider than the text on each side and centred on x 66: a 40 px string
            // gives a 44 px box starting at x 44.
            int boxWidth = Sprite.stringWidth + 4;
            g.fillRect(66 - boxWidth / 2, 147, boxWidth, 13);
            font.drawString(g, messages[3], 66, 156, 17);
        }
        blinkTick++;
    }

    private static void handleTitleInput()
    {
        if(backgroundSprite != null && backgroundSprite.isCached(1))
        {
            backgroundSprite.uncache(1, 0, -1, -1);
        }
        if(isJustPressed(16416))
        {
            setState(13);
        }
    }

    private static void drawAboutScroll(Graphics g)
    {
        drawBackground(g, 1);
        g.setClip(0, 0, 132, 176);
        font.setLineSpacing(4);
        font.setPalette(2);
        // The text's top starts at the bottom edge (y 176) and moves up by aboutSpeed pixels per
        // frame.
        font.drawText(g, aboutText, 0, aboutText.length(), 66, 176 - aboutScroll, 1, true);
        aboutScroll += aboutSpeed;
        // Restarts once the text has scrolled past; with 20 lines that happens at aboutScroll 316
        // (176 + 20 * 12 - 100).
        if((aboutScroll - 176) >= aboutLines * 12 - 100)
        {
            aboutScroll = 0;
        }
        // The bars are painted after the text so they mask it at the top and bottom, and the title
        // is drawn over the top bar.
        g.setColor(0);
        g.fillRect(0, 0, 132, 17);
        g.fillRect(0, 159, 132, 17);
        font.setPalette(2);
        font.drawString(g, messages[10], 66, 15, 17);
    }

    private static int countLines(String text)
    {
        // Counts newline characters plus one, so an empty string gives 1; text must not be null.
        int count = 0;
        for(int i = 0; i < text.length(); i++)
        {
            if(text.charAt(i) == '\n')
            {
                count++;
            }
        }
        count++;
        return count;
    }

    private static void handleAboutInput()
    {
        if(isJustPressed(65536))
        {
            setState(13);
            aboutText = null;
            return;
        }
        if(isJustPressed(2304))
        {
            // Down cycles the speed 1, 2, 3, 4, 1; from 0 it goes to 1.
            aboutSpeed = aboutSpeed % 4 + 1;
            return;
        }
        if(isJustPressed(1028))
        {
            // Up steps 4 to 3, 3 to 2, 2 to 1 and 1 to 0, so scrolling can be halted; from 0 it
            // goes to 3.
            aboutSpeed = (aboutSpeed + 3) % 4;
        }
    }

    private static void loadAboutText()
    {
        loadText(0);
        aboutText = stringAt(60);
        clearStrings();
        String s = GloftGRAW2.instance.getAppProperty("MIDlet-Version");
        // The placeholder is 7 characters long, hence index + 7. The text must contain it, since
        // indexOf returns -1 otherwise and substring then throws.
        int index = aboutText.indexOf("%VVVVVV");
        aboutText = new StringBuffer().append(aboutText.substring(0, index)).append(s).append(aboutText.substring(index + 7)).toString();
        // Wrapping runs after substitution, so the version string's length counts toward the line
        // breaks.
        aboutText = font.wrapText(aboutText, 128);
    }

    private static void drawHelpPages(Graphics g, boolean drawBackgroundFrame)
    {
        if(drawBackgroundFrame)
        {
            drawBackground(g, 1);
        } else
        {
            clearScreen();
        }
        font.setLineSpacing(4);
        font.setPalette(2);
        font.drawString(g, messages[9], 66, 15, 17);
        font.setPalette(2);
        font.drawPage(g, helpText, Sprite.currentPage, 66, 88, 3);
        g.setColor(0x01A3F4);
        // Each arrow appears only when a page exists in that direction.
        if(Sprite.currentPage > 0)
        {
            g.fillTriangle(62, 25, 70, 25, 66, 21);
        }
        if(Sprite.currentPage < Sprite.pageCount - 1)
        {
            g.fillTriangle(62, 157, 70, 157, 66, 161);
        }
    }

    private static void handleHelpPagesInput()
    {
        if(isJustPressed(65536))
        {
            // Back returns to the main menu from state 20; any other state using this screen goes
            // to 9.
            if(currentState == 20)
            {
                setState(13);
                return;
            }
            setState(9);
            return;
        }
        if(isJustPressed(2304) && Sprite.currentPage < Sprite.pageCount - 1)
        {
            Sprite.currentPage++;
            return;
        }
        if(isJustPressed(1028) && Sprite.currentPage > 0)
        {
            Sprite.currentPage--;
        }
    }

    private static void drawLogoAndStory(Graphics g)
    {
        int pageOffsetY = 5;
        clearScreen();
        g.setClip(0, 0, 132, 176);
        // Ticks 0 to 9 show the logo image with message 63; at tick 10 the text is wrapped and
        // paginated once and the image is released.
        if(introTicks == 10)
        {
            font.setLineSpacing(2);
            logoText = font.wrapText(logoText, 128);
            Sprite.paginate(logoText, 25);
            publisherLogoImage = null;
        } else
        if(introTicks == 0)
        {
            font.setLineSpacing(5);
            pageOffsetY = 20;
        }
        if(introTicks < 10)
        {
            font.drawText(screenGraphics, messages[63], 0, messages[63].length(), 66, 93, 17, false);
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.drawImage(publisherLogoImage, 66, 43, 17);
            return;
        }
        font.drawPage(screenGraphics, logoText, Sprite.currentPage, 66, 88 + pageOffsetY, 3);
    }

    private static void updateLogoAndStory()
    {
        introTicks++;
        // From tick 20 the page advances every 10 ticks, so each page stays up for 10 ticks.
        if(introTicks > 10 && introTicks % 10 == 0)
        {
            Sprite.currentPage++;
        }
        // Leaves after pageCount + 1 blocks of 10 ticks, the first being the logo; with 3 pages
        // the switch comes at tick 41.
        if(introTicks > (Sprite.pageCount + 1) * 10)
        {
            setState(11);
            publisherLogoImage = null;
            logoText = null;
            messages[63] = null;
            messages[62] = null;
        }
    }

    private static void drawSoundPrompt(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        font.drawString(g, messages[2], 66, 88, 17);
    }

    private static void handleSoundPromptInput() throws Exception
    {
        if(font != null && font.isCached(2))
        {
            font.uncache(2, 0, -1, -1);
        }
        if(isJustPressed(49184))
        {
            loadGame();
            playSound(10);
            setState(12);
            messages[2] = null;
            return;
        }
        if(isJustPressed(65536))
        {
            setState(12);
            // Declining clears both sound flags and stops sounds before loadGame runs.
            soundEnabled = false;
            musicEnabled = false;
            stopAllSounds();
            loadGame();
            messages[2] = null;
        }
    }

    private static int findNewItemIndex()
    {
        // Returns the position of label 7 in mainMenuIds, or -1, which matches no row.
        int n = mainMenuIds.length;
        for(int i = 0; i < n; i++)
        {
            if(mainMenuIds[i] == 7)
            {
                return i;
            }
        }
        return -1;
    }

    private static void drawMainMenu(Graphics g)
    {
        drawBackground(g, 1);
        drawFrame(g);
        drawMenuList(g, cursor);
    }

    private static void drawMenuList(Graphics g, int activeIndex)
    {
        int itemCount = mainMenuIds.length;
        drawMenuItems(g, mainMenuIds, itemCount, activeIndex, 66, 32, 14, 90);
    }

    private static void drawMenuItems(Graphics g, int labelIds[], int count, int activeIndex, int centerX, int startY, int lineHeight, int itemWidth)
    {
        int y = startY;
        for(int i = 0; i < count; i++)
        {
            // Hidden rows are skipped without advancing y, so visible rows pack together, while
            // activeIndex still counts hidden positions.
            if(menuVisible != null && i < menuVisible.length && menuVisible[i] == false)
            {
                continue;
            }
            String label = messages[labelIds[i]];
            int cx = centerX;
            boolean highlighted = false;
            if(activeIndex == i)
            {
                cx += 4;
                highlighted = true;
            }
            if(i == newItemIndex && currentState == 13)
            {
                font.setPalette(1);
                // The x works out to cx, so the label is centred as in drawMenuButton.
                font.drawString(g, label, (cx - (itemWidth >> 1)) + (itemWidth >> 1), y + 9, 17);
                drawButtonFrame(g, cx - (itemWidth >> 1), y, itemWidth, highlighted);
            } else
            {
                drawMenuButton(g, label, cx - (itemWidth >> 1), y, itemWidth, highlighted);
            }
            // blinking "new" badge next to item 7
            if(!badgeDismissed && labelIds[i] == 7 && frameCounter % 10 > 3)
            {
                // The badge shows while frameCounter % 10 is 4 to 9, six ticks of every ten; the
                // image is loaded on first use.
                if(newBadgeImage == null)
                {
                    try
                    {
                        newBadgeImage = Image.createImage("/new.png");
                    }
                    catch(Exception e) { }
                }
                g.drawImage(newBadgeImage, cx + 38, y + 3, 17);
                // Forces another frame so the badge keeps blinking when nothing else changes.
                redrawNeeded = true;
            }
            y += lineHeight;
        }
    }

    private static void drawTextMenu(Graphics g, String items[], int count, int activeIndex, int centerX, int startY, int lineHeight, int itemWidth)
    {
        int y = startY;
        for(int i = 0; i < count; i++)
        {
            String label = items[i];
            int cx = centerX;
            boolean highlighted = false;
            if(activeIndex == i)
            {
                cx += 4;
                highlighted = true;
            }
            drawMenuButton(g, label, cx - (itemWidth >> 1), y, itemWidth, highlighted);
            y += lineHeight;
        }
    }

    private static void drawMenuButton(Graphics g, String text, int x, int y, int width, boolean highlighted)
    {
        drawButtonFrame(g, x, y, width, highlighted);
        if(highlighted)
        {
            font.setPalette(1);
            g.setColor(0xff0000);
        } else
        {
            font.setPalette(2);
            g.setColor(0x88CC);
        }
        font.drawString(g, text, x + (width >> 1), y + 9, 17);
    }

    private static void drawButtonFrame(Graphics g, int x, int y, int width, boolean highlighted)
    {
        g.setColor(highlighted ? 0xff0000 : 0x88CC);
        // Each edge starts and ends one pixel in, leaving the corners open on a 13 px tall
        // outline.
        g.drawLine(x, y + 1, x, (y + 13) - 2);
        g.drawLine(x + 1, y, (x + width) - 2, y);
        g.drawLine(x + 1, (y + 13) - 1, (x + width) - 2, (y + 13) - 1);
        g.drawLine((x + width) - 1, y + 1, (x + width) - 1, (y + 13) - 2);
        // Flat buttons are outline only; otherwise the 11 px interior is filled with a dark tone
        // of the frame colour.
        if(flatMenu)
        {
            if(highlighted)
            {
                return;
            }
        } else
        {
            g.setColor(highlighted ? 0x2F0101 : 0x07161E);
            g.fillRect(x + 1, y + 1, width - 2, 11);
        }
    }

    private static void drawTutorialMarker(Graphics g)
    {
        // player position is in 8.8 fixed point
        int px = Geometry.player.position[0];
        int py = Geometry.player.position[1];
        // Position is 8.8 fixed point, so >> 8 gives pixels: 0x1200 becomes 18. The marker sits 23
        // px above that point.
        int sx = (px >> 8) - cameraX - 0;
        int sy = (py >> 8) - cameraY - 8 - 15;
        // No marker while cameraY is below 1450.
        if(cameraY < 1450)
        {
            tutorialEnabled = false;
            return;
        }
        sprites[2].paintAnimFrame(g, 56, 0, sx, sy, 0, 0, 0);
    }

    private static void loadDeathScreenSprites()
    {
        // One open/close pair brackets every read, so entries 1 to 3 all come from /mm. Each
        // object is built only if null, so those released by handleDeathMenuInput are rebuilt and
        // the rest are reused.
        openResource("/mm", false);
        if(backgroundSprite == null)
        {
            backgroundSprite = new Sprite();
            backgroundSprite.load(readResourceEntry(1, false), 0, 0);
            backgroundSprite.setPalette(1);
        }
        if(fadeIn == null)
        {
            fadeIn = new Geometry();
            fadeIn.setSprite(backgroundSprite, 1);
        }
        if(bgSprite == null)
        {
            bgSprite = new Sprite();
            bgSprite.load(readResourceEntry(2, false), 0, 0);
        }
        if(bgTransition == null)
        {
            bgTransition = new Geometry();
            bgTransition.setSprite(bgSprite, 0);
        }
        if(overlaySprite == null)
        {
            overlaySprite = new Sprite();
            overlaySprite.load(readResourceEntry(3, false), 0, 0);
        }
        if(fadeOut == null)
        {
            fadeOut = new Geometry();
            fadeOut.setSprite(overlaySprite, 0);
            // The closing animation plays once; drawDeathScreen drops it when drawAndUpdate
            // returns true.
            fadeOut.setLoopCount(1);
        }
        closeResource();
        introDone = false;
        introFrame = 0;
    }

    private static void drawDeathScreen(Graphics g)
    {
        introFrame++;
        if(fadeIn != null)
        {
            clearScreen();
            g.setColor(0);
            // Black bands grow from the top and bottom every two frames and cover the whole screen
            // from the seventh frame.
            if(introFrame <= 2)
            {
                g.fillRect(0, 0, 132, 12);
                g.fillRect(0, 149, 132, 27);
            } else
            if(introFrame <= 4)
            {
                g.fillRect(0, 0, 132, 55);
                g.fillRect(0, 128, 132, 48);
            } else
            if(introFrame <= 6)
            {
                g.fillRect(0, 0, 132, 91);
                g.fillRect(0, 48, 132, 128);
            } else
            {
                g.fillRect(0, 0, 132, 176);
            }
            fadeIn.drawAndUpdate(g, 66, 88);
            // After the opening animation ends, the overlay and then the menu take over on the
            // following frames.
            if(fadeIn.animationDone)
            {
                fadeIn = null;
                introDone = true;
            }
        }
        if(introDone)
        {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            backgroundSprite.paintAnimFrame(g, 1, 7, 66, 88, 0, 0, 0);
            // The menu is drawn only after fadeOut is gone, and handleDeathMenuInput ignores keys
            // until then.
            if(fadeOut != null)
            {
                if(fadeOut.drawAndUpdate(g, 72, 88))
                {
                    fadeOut = null;
                    overlaySprite = null;
                    setSoftKeys(48, -1);
                    return;
                }
            } else
            {
                bgTransition.drawAndUpdate(g, 66, 80);
                drawDeathMenu(g);
            }
        }
    }

    private static void drawDeathMenu(Graphics g)
    {
        drawMenuItems(g, deathMenuIds, deathMenuIds.length, cursor, panelX, panelY, panelLineHeight, panelWidth);
    }

    private static void handleDeathMenuInput()
    {
        if(fadeOut != null)
        {
            return;
        }
        switch(pollKey(deathMenuIds.length))
        {
        case 49184:
            // Every choice releases the menu's sprites first so loadDeathScreenSprites rebuilds them next
            // time. Entry 0 restores the saved state and entry 1 restarts; both add a death.
            switch(cursor)
            {
            case 0:
                fadeIn = null;
                bgTransition = null;
                backgroundSprite = null;
                bgSprite = null;
                clearInput();
                restoreSavedState();
                deaths++;
                return;

            case 1:
                fadeIn = null;
                bgTransition = null;
                backgroundSprite = null;
                bgSprite = null;
                clearInput();
                beginGame();
                deaths++;
                resetKillStats();
                return;

            case 2:
                fadeIn = null;
                bgTransition = null;
                backgroundSprite = null;
                bgSprite = null;
                clearInput();
                unloadLevel();
                levelTimer = 0;
                cursor = 0;
                if(lastMenuChoice == 0)
                {
                    // Returning to the main menu offers the current city as the one to continue.
                    lastLevel = cityIndex;
                    lastDifficulty = chosenDifficulty;
                }
                highestCity = highestCity >= cityIndex ? highestCity : cityIndex;
                setState(13);
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * The black bands grow with introFrame until the whole 132x176 screen is black behind the
     * centred fade-in.
     */
    private static void drawResultsScreen(Graphics g) {
        introFrame++;
        if (fadeIn != null) {
            clearScreen();
            g.setColor(0);
            if (introFrame <= 2) {
                g.fillRect(0, 0, 132, 12);
                g.fillRect(0, 149, 132, 27);
            } else if (introFrame <= 4) {
                g.fillRect(0, 0, 132, 55);
                g.fillRect(0, 128, 132, 48);
            } else if (introFrame <= 6) {
                g.fillRect(0, 0, 132, 91);
                g.fillRect(0, 48, 132, 128);
            } else {
                g.fillRect(0, 0, 132, 176);
            }
            fadeIn.drawAndUpdate(g, 66, 88);
            // Once the fade-in ends it is released and later calls draw only the static menu.
            if (fadeIn.animationDone) {
                fadeIn = null;
                introDone = true;
            }
        }
        if (introDone) {
            g.setColor(0);
            g.fillRect(0, 0, 132, 176);
            backgroundSprite.paintAnimFrame(g, 1, 7, 66, 88, 0, 0, 0);
            if (fadeOut != null) {
                // paint returns true when the fade-out ends; the scroll target then depends on the
                // last menu choice and the city.
                if (fadeOut.drawAndUpdate(g, 72, 88)) {
                    fadeOut = null;
                    if (lastMenuChoice == 1) {
                        setSoftKeys(-1, 52);
                    } else if (cityIndex == 7) {
                        setSoftKeys(50, -1);
                    } else {
                        setSoftKeys(17, 52);
                    }
                }
            } else {
                overlaySprite.paintFrame(g, 69, 66, 15, 0, 0, 0);
                paintResults(g);
            }
        }
    }

    /**
     * Sprites still loaded are kept; only missing ones are read, all from one opening of the
     * resource file.
     */
    private static void loadResultsSprites() {
        openResource("/mm", false);
        if (backgroundSprite == null) {
            backgroundSprite = new Sprite();
            backgroundSprite.load(readResourceEntry(1, false), 0, 0);
            backgroundSprite.setPalette(1);
        }
        if (fadeIn == null) {
            fadeIn = new Geometry();
            fadeIn.setSprite(backgroundSprite, 1);
        }
        if (overlaySprite == null) {
            overlaySprite = new Sprite();
            overlaySprite.load(readResourceEntry(3, false), 0, 0);
        }
        if (fadeOut == null) {
            fadeOut = new Geometry();
            fadeOut.setSprite(overlaySprite, 0);
            fadeOut.setAnim(0);
        }
        closeResource();
        cursor = 0;
        introFrame = 0;
        introDone = false;
    }

    /**
     * Keys are ignored while the fade-out still plays.
     */
    private static void handleResultsInput() {
        if (fadeOut != null) {
            return;
        }
        if (isJustPressed(49184) && lastMenuChoice != 1) {
            if (cityIndex == 7) {
                fadeIn = null;
                backgroundSprite = null;
                cityBackdrop = null;
                clearInput();
                unloadLevel();
                levelTimer = 0;
                cursor = 0;
                setState(24);
            } else {
                fadeIn = null;
                backgroundSprite = null;
                cityBackdrop = null;
                overlaySprite = null;
                clearInput();
                nextStage();
            }
        } else if (isJustPressed(65536)) {
            // In city 7, after menu choice 0, this key does nothing.
            if (cityIndex == 7 && lastMenuChoice == 0) {
                return;
            }
            fadeIn = null;
            backgroundSprite = null;
            cityBackdrop = null;
            overlaySprite = null;
            clearInput();
            unloadLevel();
            levelTimer = 0;
            cursor = 0;
            setState(13);
        }
    }

    private static void drawOptionsMenu(Graphics g) {
        if (currentState == 14) {
            drawBackground(g, 1);
            drawFrame(g);
            drawTextMenu(g, optionLabels, optionLabels.length, cursor, 66, 74, 14, 90);
        } else {
            clearScreen();
            drawTextMenu(g, optionLabels, optionLabels.length, cursor, 66, 74, 14, 80);
        }
        font.setPalette(2);
        font.drawString(g, messages[8], 66, 15, 17);
    }

    /**
     * Earlier checks win when several masks are pressed in one frame; 0 means no listed key.
     */
    private static void handleIgpInput() {
        int keyAction = 0;
        if (isJustPressed(49184)) {
            keyAction = 5;
        } else if (isJustPressed(65536)) {
            keyAction = 6;
        } else if (isJustPressed(1028)) {
            keyAction = 1;
        } else if (isJustPressed(2304)) {
            keyAction = 2;
        } else if (isJustPressed(4112)) {
            keyAction = 3;
        } else if (isJustPressed(8256)) {
            keyAction = 4;
        }
        if (updateIgp(keyAction)) {
            setState(13);
        }
    }

    /**
     * Each call draws the loading bar; the first call, with screenPhase 3, draws the backdrop and
     * wraps the city text.
     */
    private static void drawCityPreview(Graphics g, int loadProgress) {
        if (screenPhase == 3) {
            if (cityBackdrop == null) {
                openResource("/mm", false);
                cityBackdrop = new Sprite();
                cityBackdrop.load(readResourceEntry(0, false), 0, 0);
                closeResource();
            }
            drawBackground(g, 1);
            cityBackdrop.paintFrame(g, 1, 66, 88, 0, 0, 0);
            g.setColor(4882827);
            g.drawRect(4, 10, 123, 112);
            font.setPalette(1);
            font.drawString(g, messages[0], 66, 157, 33);
            savedCityIndex = cityIndex;
            cityTitle = font.wrapText(stringAt(savedCityIndex + 9), 121);
            Sprite.paginate(cityTitle, 3);
            font.setPalette(2);
            screenPhase = 1;
            // Both sprites are dropped once drawn; later calls only paint over the screen left by
            // this pass.
            cityBackdrop = null;
            backgroundSprite = null;
        } else if (screenPhase == 1 && sprites != null) {
            // Each city's scene is drawn only once all the sprites it uses are present, so nothing
            // shows while loading.
            if (cityIndex == 0) {
                if (sprites[0] != null && sprites[2] != null) {
                    font.drawPage(g, cityTitle, 0, 66, 121, 33);
                    sprites[2].paintAnimFrame(g, 47, 0, 56, 60, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 3, 1, 57, 72, 0, 0, 0);
                }
            } else if (cityIndex == 1) {
                if (sprites[1] != null && sprites[6] != null && sprites[0] != null && sprites[3] != null) {
                    font.drawPage(g, cityTitle, 0, 66, 121, 33);
                    sprites[1].paintAnimFrame(g, 78, 4, 58, 60, 0, 0, 0);
                    sprites[1].paintAnimFrame(g, 76, 4, 48, 65, 0, 0, 0);
                    sprites[6].paintAnimFrame(g, 1, 4, 58, 50, 0, 0, 0);
                    sprites[3].paintAnimFrame(g, 0, 0, 73, 77, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 5, 2, 73, 80, 0, 0, 0);
                    // Only this city moves on to state 2; the others repeat the scene on every
                    // call.
                    screenPhase = 2;
                }
            } else if (cityIndex == 2 || cityIndex == 5) {
                if (sprites[1] != null && sprites[13] != null && sprites[0] != null && sprites[9] != null && sprites[2] != null) {
                    font.drawPage(g, cityTitle, 0, 66, 121, 33);
                    sprites[13].paintAnimFrame(g, 0, 0, 58, 70, 0, 0, 0);
                    sprites[9].paintAnimFrame(g, 56, 0, 58, 70, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 87, 0, 58, 68, 0, 0, 0);
                    sprites[2].paintAnimFrame(g, 5, 0, 86, 65, 0, 0, 0);
                    sprites[2].paintAnimFrame(g, 9, 0, 33, 65, 0, 0, 0);
                }
            } else if (cityIndex == 3) {
                if (sprites[0] != null && sprites[3] != null && sprites[2] != null) {
                    font.drawPage(g, cityTitle, 0, 66, 121, 33);
                    sprites[2].paintAnimFrame(g, 3, 0, 54, 73, 0, 0, 0);
                    sprites[3].paintAnimFrame(g, 20, 0, 54, 60, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 36, 2, 54, 55, 0, 0, 0);
                }
            } else if (cityIndex == 4) {
                if (sprites[1] != null && sprites[0] != null && sprites[3] != null) {
                    font.drawPage(g, cityTitle, 0, 66, 121, 33);
                    sprites[1].paintAnimFrame(g, 18, 2, 34, 49, 0, 0, 0);
                    sprites[1].paintAnimFrame(g, 18, 2, 90, 49, 1, 0, 0);
                    sprites[3].paintAnimFrame(g, 21, 2, 57, 75, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 23, 0, 57, 90, 0, 0, 0);
                }
            } else if (cityIndex == 6) {
                if (sprites[1] != null && sprites[3] != null && sprites[0] != null && sprites[9] != null && sprites[2] != null) {
                    font.drawPage(g, cityTitle, 0, 66, 121, 33);
                    sprites[1].paintAnimFrame(g, 117, 0, 57, 27, 0, 0, 0);
                    sprites[3].paintAnimFrame(g, 59, 0, 59, 32, 0, 0, 0);
                    sprites[9].paintAnimFrame(g, 33, 1, 57, 27, 0, 0, 0);
                    sprites[3].paintAnimFrame(g, 20, 0, 34, 74, 0, 0, 0);
                    sprites[3].paintAnimFrame(g, 20, 0, 84, 74, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 23, 0, 39, 84, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 97, 2, 79, 84, 0, 0, 0);
                    sprites[2].paintAnimFrame(g, 5, 0, 59, 74, 0, 0, 0);
                }
            } else if (cityIndex == 7) {
                if (sprites[3] != null && sprites[0] != null && sprites[9] != null && sprites[2] != null) {
                    font.drawPage(g, cityTitle, 0, 66, 121, 33);
                    sprites[2].paintAnimFrame(g, 51, 0, 67, 50, 0, 0, 0);
                    sprites[0].paintAnimFrame(g, 2, 1, 44, 62, 0, 0, 0);
                    sprites[3].paintAnimFrame(g, 59, 0, 67, 76, 0, 0, 0);
                    sprites[9].paintAnimFrame(g, 16, 0, 65, 66, 0, 0, 0);
                }
            }
        }
        drawLoadingBar(g, loadProgress);
    }

    // Progress bar filled to loadPercent out of 108.
    private static void drawLoadingBar(Graphics g, int progress) {
        int savedColor = g.getColor();
        g.setColor(1143664);
        g.drawRect(20, 157, 92, 8);
        g.setColor(735562);
        g.drawRect(20, 158, 92, 6);
        g.setColor(2579513);
        g.drawRect(20, 159, 92, 4);
        g.setColor(881515);
        g.drawLine(21, 160, 111, 160);
        g.drawLine(21, 162, 111, 162);
        g.setColor(8713708);
        // The bar runs from x 21 to 111: progress 54 ends at 21 + 45 = 66, and progress 108 reaches
        // 111.
        g.drawLine(21, 161, 21 + (progress * 90) / 108, 161);
        g.setColor(savedColor);
    }

    /**
     * screenPhase runs 3, 0, 1, 2: set up the text, show it a page at a time, then one full redraw
     * with page arrows.
     */
    private static void drawCityBriefing(Graphics g) {
        // A positive redrawTicks forces a full frame redraw and is always reset to 0 by the
        // end.
        if (redrawTicks > 0) {
            g.setClip(0, 0, 132, 176);
            drawCityFrame(g);
        }
        if (screenPhase == 3) {
            g.setClip(0, 0, 132, 176);
            drawCityFrame(g);
            loadText(1);
            briefingText = font.wrapText(stringAt(cityIndex + 0), 114);
            startText(briefingText, true);
            Sprite.paginate(briefingText, 9);
            font.setPalette(2);
            font.drawString(g, messages[54], 66, 174, 33);
            screenPhase = 0;
        } else if (screenPhase == 0) {
            if (hasTimePassed(panelOpenFrame, 10)) {
                font.setLineSpacing(4);
                fastReveal = true;
                if (listRedraw) {
                    g.setClip(7, 45, 118, 90);
                    drawCityFrame(g);
                    listRedraw = false;
                }
                // If the paged draw reports false, the next pass clears the text area by redrawing
                // the frame within that clip first.
                if (!drawTextPaged(font, g, 9, 54, 6, 0)) {
                    listRedraw = true;
                }
                fastReveal = false;
            }
            if (isTextEnd()) {
                screenPhase = 1;
                listRedraw = false;
            }
            font.setPalette(2);
            font.drawString(g, messages[54], 66, 174, 33);
        } else if (screenPhase == 1 || redrawTicks > 0) {
            g.setClip(0, 0, 132, 176);
            drawCityFrame(g);
            g.setColor(107508);
            // The arrows show only when a page exists above or below the current one.
            if (Sprite.currentPage > 0) {
                g.fillTriangle(62, 42, 70, 42, 66, 38);
            }
            if (Sprite.currentPage < Sprite.pageCount - 1) {
                g.fillTriangle(62, 141, 70, 141, 66, 145);
            }
            font.setLineSpacing(4);
            font.drawPage(g, briefingText, Sprite.currentPage, 9, 54, 0);
            font.drawString(g, messages[84], 66, 174, 33);
            screenPhase = 2;
            redrawTicks = 0;
        }
        if (redrawTicks > 0) {
            redrawTicks = 0;
        }
    }

    /**
     * Loads the backdrop and title sprites only if missing, opening the resource file once for
     * both.
     */
    private static void drawCityFrame(Graphics g) {
        if (cityBackdrop == null || overlaySprite == null) {
            openResource("/mm", false);
            if (cityBackdrop == null) {
                cityBackdrop = new Sprite();
                cityBackdrop.load(readResourceEntry(0, false), 0, 0);
            }
            if (overlaySprite == null) {
                overlaySprite = new Sprite();
                overlaySprite.load(readResourceEntry(3, false), 0, 0);
            }
            closeResource();
        }
        drawBackground(g, 1);
        cityBackdrop.paintFrame(g, 1, 66, 68, 0, 0, 0);
        int titleWidth = overlaySprite.frameWidth(59);
        // Title frame 59 is centred, nudged 4 left, and the city name frame 60 + cityIndex follows
        // it; a 40-wide title sits at 42 and the name at 83.
        overlaySprite.paintFrame(g, 59, (132 - titleWidth) / 2 - 4, 10, 0, 0, 0);
        overlaySprite.paintFrame(g, 60 + cityIndex, 66 + titleWidth / 2 - 3, 10, 0, 0, 0);
        g.setColor(4882827);
        g.drawRect(7, 45, 118, 90);
    }

    /**
     * Cached palettes are released before the key is read.
     */
    private static void handleMenuSelect() {
        if (backgroundSprite != null && backgroundSprite.isCached(1)) {
            backgroundSprite.uncache(1, 0, -1, -1);
        }
        if (font != null && font.isCached(2)) {
            font.uncache(2, 0, -1, -1);
        }
        if (cityBackdrop != null && cityBackdrop.isCached(0)) {
            cityBackdrop.uncache(0, 0, -1, -1);
        }
        switch (pollKey(8)) {
        case 49184:
            switch (cursor) {
            case 0:
                // Resumes the recorded level when one exists, with a negative score taken as 0.
                if (lastLevel >= 0) {
                    cityIndex = lastLevel;
                    chosenDifficulty = (lastDifficulty >= 0 ? lastDifficulty : 0);
                    setState(1);
                } else {
                    setState(7);
                }
                lastMenuChoice = 0;
                clearInput();
                break;
            case 1:
                clearInput();
                // A new game is refused with a message while a recorded level exists.
                if (lastLevel >= 0) {
                    showMessage(78, 4);
                    return;
                }
                lastMenuChoice = 0;
                cityIndex = 0;
                setState(18);
                break;
            case 2:
                clearInput();
                lastMenuChoice = 1;
                setState(7);
                break;
            case 3:
                startIgp(messages[0]);
                setState(16);
                badgeDismissed = true;
                newBadgeImage = null;
                break;
            case 4:
                clearInput();
                setState(14);
                break;
            case 5:
                setState(20);
                break;
            case 6:
                setState(19);
                break;
            case 7:
                showMessage(22, 3);
                break;
            }
            break;
        }
    }

    private static void handleOptionToggle() {
        switch (pollKey(3)) {
        case 49184:
            switch (cursor) {
            case 0:
                clearInput();
                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    if (currentState == 14) {
                        stopAllSounds();
                        playSound(10);
                    } else if (currentState == 10) {
                        // soundEnabled is forced true only around this playSound(4) call and then
                        // restored.
                        boolean savedMusic = soundEnabled;
                        soundEnabled = true;
                        stopAllSounds();
                        playSound(4);
                        soundEnabled = savedMusic;
                    }
                } else {
                    stopSound(musicIndex);
                }
                break;
            case 1:
                clearInput();
                soundEnabled = !soundEnabled;
                if (soundEnabled) {
                    // The track restarts unless track 10 is already in the Player STARTED state
                    // (400).
                    if (musicIndex < 0 || musicIndex != 10 || soundPlayers[musicIndex].getState() != Player.STARTED) {
                        stopAllSounds();
                        playSound(4);
                    }
                } else {
                    stopSound(sfxIndex);
                }
                break;
            case 2:
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    // Enabling gives a 1500 ms vibration; vibrate(0) stops any vibration in
                    // progress.
                    Display.getDisplay(GloftGRAW2.instance).vibrate(1500);
                } else {
                    Display.getDisplay(GloftGRAW2.instance).vibrate(0);
                }
                break;
            }

            // Labels are rebuilt after any toggle so each shows its current on/off word.
            optionLabels[0] = messages[32] + (musicEnabled ? ("  " + messages[33]) : ("  " + messages[34]));
            optionLabels[1] = messages[31] + (soundEnabled ? ("  " + messages[33]) : ("  " + messages[34]));
            optionLabels[2] = messages[25] + (vibrationEnabled ? ("  " + messages[33]) : ("  " + messages[34]));
            break;
        case 65536:
            // Cancel returns to state 13 from state 14 and to state 9 from anywhere else.
            if (currentState == 14) {
                setState(13);
            } else {
                setState(9);
            }
            break;
        }
    }

    private static void handlePauseMenuInput() {
        switch (pollKey(6)) {
        case 49184:
            switch (cursor) {
            case 0:
                goBack();
                break;
            case 1:
                setState(10);
                break;
            case 2:
                showMessage(82, 0);
                break;
            case 3:
                setState(22);
                break;
            case 4:
                showMessage(81, 1);
                break;
            case 5:
                showMessage(22, 2);
                break;
            }
            break;
        // Cancel behaves the same as entry 0.
        case 65536:
            goBack();
            break;
        }
    }

    private static void drawPauseMenu(Graphics g) {
        clearScreen();
        drawMenuItems(g, pauseMenuIds, pauseMenuIds.length, cursor, 66, 46, 14, 80);
    }

    private static void refreshCache() {
        clearScreen();
    }

    private static void resetHealthRegen() {
        regenTicks      = 0;
        regenDelaying    = false;
        regenRaising    = false;
        lastHealth = maxHealth;
    }

    // After a delay from the stage table, raises the player's value back toward maxHealth in steps.
    private static void updateHealthRegen() {
        if (Geometry.player != null) {
            // Only states 0 to 4, 22 and 23 take part; any other state clears the sequence.
            if ((Geometry.player.state < 0 || Geometry.player.state > 4) && Geometry.player.state != 22 && Geometry.player.state != 23) {
                resetHealthRegen();
                return;
            }
            // If the value fell since last tick, the delay starts over from idle.
            if (lastHealth > Geometry.player.health) {
                regenTicks   = 0;
                regenDelaying = false;
                regenRaising = false;
            }
            lastHealth = Geometry.player.health;
        }
        if (regenDelaying) {
            regenTicks++;
            // Entry +1 of the stage row is a delay in ticks; a value of 0 or less never ends the
            // delay.
            if (regenTicks >= regenTable[chosenDifficulty * regenStride + 1] && regenTable[chosenDifficulty * regenStride + 1] > 0) {
                regenDelaying = false;
                regenTicks   = 0;
                regenRaising = true;
            }
            return;
        }
        if (regenRaising) {
            int advanceStep;
            // Entry 0 of the stage row divides the budget into steps; budget 100 over 8 gives 12,
            // and a result of 0 is raised to 1 so the value still moves.
            if ((advanceStep = maxHealth / regenTable[chosenDifficulty * regenStride]) == 0) {
                advanceStep = 1;
            }
            if (Geometry.player != null) {
                if (!Geometry.player.hasReached(maxHealth)) {
                    Geometry.player.raise(maxHealth, advanceStep);
                } else {
                    regenRaising = false;
                }
            }
            return;
        }
        // Idle: once the value is below the budget, the delay phase begins; the order is delay,
        // then raise, then idle again.
        if (Geometry.player != null && !Geometry.player.hasReached(maxHealth)) {
            regenDelaying = true;
            regenTicks   = 0;
            regenRaising = false;
        }
    }

    /**
     * Returns to the state checkCancel saved in stateBeforePause, with frameFlags 1.
     */
    private static void goBack() {
        cursor = 0;
        clearInput();
        frameFlags = 1;
        setState(stateBeforePause);
    }

    /**
     * Saves the current state in stateBeforePause before switching to 9, so goBack can return to it;
     * immediate forces this without a key.
     */
    private static boolean checkCancel(boolean immediate) {
        if (isJustPressed(65536) || immediate) {
            cursor  = 0;
            stateBeforePause = currentState;
            setState(9);
            clearInput();
            return true;
        }
        return false;
    }

    /**
     * The image and its Graphics are made once and reused; the 24x24 view leaves one spare 8-pixel
     * tile inside the 32x32 buffer.
     */
    static void initTileBuffer() {
        if (bufferImage == null) {
            bufferImage = Image.createImage(32, 32);
        }
        if (bufferGraphics == null) {
            bufferGraphics = bufferImage.getGraphics();
        }
        resetScrollTrack(2);
        bufferDrawX = 0;
        bufferDrawY = 8;
        bufferViewW = 24;
        bufferViewH = 24;
    }

    private static void releaseTileBuffer() {
        bufferImage    = null;
        bufferGraphics = null;
    }

    /**
     * Creates the buffer on first use, then centres the view on the focus actor.
     */
    private static void updateBufferOrigin() {
        if (bufferImage == null) {
            initTileBuffer();
        }
        // Positions carry 8 fraction bits; 10240 >> 8 is pixel 40, and with a 24-wide view the
        // origin is 28.
        bufferOriginX = (GameWorld.focusActor.position[0] >> 8) - bufferViewW / 2;
        bufferOriginY = (GameWorld.focusActor.position[1] >> 8) - bufferViewH / 2;
        bufferDrawX   = bufferOriginX - cameraX;
        bufferDrawY   = bufferOriginY - cameraY;
        setBufferOrigin(bufferOriginX, bufferOriginY);
    }

    private static void setBufferOrigin(int originX, int originY) {
        updateScroll(originX, originY, 2, 8, 8, 4, 4);
    }

    /**
     * Fills tiles [startX,endX) x [startY,endY) into the wrapping 32x32 buffer; ends past the map
     * are clamped, and an empty range returns before the clip is set.
     */
    private static void renderTileRegion(int startX, int startY, int endX, int endY) {
        if (endX > mapWidth)  endX = mapWidth;
        if (endY > mapHeight) endY = mapHeight;
        if (startX == endX || startY == endY) return;
        bufferGraphics.setClip(0, 0, 32, 32);
        for (int tx = startX; tx < endX; tx++) {
            for (int ty = startY; ty < endY; ty++) {
                // Row-major map index: tile (5,2) on a 20-wide map is 45.
                int tileCol = tx + ty * mapWidth;
                // Tiles are 8 pixels and the buffer holds 4x4 of them, so tile (5,2) lands at
                // (8,16), over whatever tile (1,2) left there.
                int drawX = tx * 8 % 32;
                int drawY = ty * 8 % 32;
                drawTile(bufferGraphics, tileCol, drawX, drawY, 2);
            }
        }
    }

    // The 32x32 buffer wraps around, so it is drawn in four pieces.
    private static void drawBufferScrolled() {
        // remX and remY are where the origin falls inside the wrapped buffer. With bufferOriginX
        // 40, remX is 8, so the left piece is 24 wide and the right piece 8; when remX is 0, w2 is
        // 0 and the right pieces have no area.
        int remX = bufferOriginX % 32;
        int remY = bufferOriginY % 32;
        int w1   = 32 - remX;
        int w2   = 32 - w1;
        int h1   = 32 - remY;
        int h2   = 32 - h1;
        int baseX = 0 + (bufferOriginX - cameraX);
        int baseY = 8 + (bufferOriginY - cameraY);
        if (bufferImage == null) return;
        // Each call clips to the 24x24 view; its top edge sits 8 pixels lower to leave the top
        // screen band clear.
        drawClippedImage(screenGraphics, bufferImage, bufferDrawX, bufferDrawY + 8, bufferViewW, bufferViewH, baseX, baseY, w1, h1, baseX - remX, baseY - remY);
        drawClippedImage(screenGraphics, bufferImage, bufferDrawX, bufferDrawY + 8, bufferViewW, bufferViewH, baseX + w1, baseY, w2, h1, baseX + w1, baseY - remY);
        drawClippedImage(screenGraphics, bufferImage, bufferDrawX, bufferDrawY + 8, bufferViewW, bufferViewH, baseX, baseY + h1, w1, h2, baseX - remX, baseY + h1);
        drawClippedImage(screenGraphics, bufferImage, bufferDrawX, bufferDrawY + 8, bufferViewW, bufferViewH, baseX + w1, baseY + h1, w2, h2, baseX + w1, baseY + h1);
        // Restores the play-area clip, rows 8 to 154, for whatever draws next.
        screenGraphics.setClip(0, 8, 132, 147);
    }

    private static void loadHitBoxes(int resId) throws Exception {
        openResource("/bm.bin", false);
        byte[] data = readResourceEntry(resId, false);
        int offset = 0;
        int boxCount = readInt(data, 0);
        offset += 4;
        hitBoxes = new int[boxCount][3];
        for (int i = 0; i < boxCount; ++i) {
            for (int j = 0; j < 3; ++j) {
                hitBoxes[i][j] = readInt(data, offset);
                offset += 4;
            }
        }
        short sourceCount = readShort(data, offset);
        offset += 2;
        hitBoxSources = new int[sourceCount][4];
        for (int i = 0; i < sourceCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                hitBoxSources[i][j] = readInt(data, offset);
                offset += 4;
            }
        }
        mapSize = new int[2];
        mapSize[0] = readInt(data, offset);
        offset += 4;
        mapSize[1] = readInt(data, offset);
        closeResource();
    }

    public static int mapIndexAt(int layer, int x, int y) {
        int index = 0;
        // Modes flagged in isRoadMode resolve cells through the hit boxes; other modes index the
        // layer directly.
        if (isRoadMode[activeMode]) {
            index = lookupHitIndex(layer, x, y);
        } else {
            if (x >= layerWidths[layer]) {
                return -1;
            }
            if (y >= layerHeights[layer]) {
                return -1;
            }
            index = linearIndex(layer, x, y);
        }
        return index;
    }

    private static int linearIndex(int layer, int x, int y) {
        if (x < 0 || x >= layerWidths[layer] || y < 0 || y >= layerHeights[layer]) {
            return -1;
        }
        // Row-major index: with a layer 20 wide, cell (3,2) maps to 43.
        return y * layerWidths[layer] + x;
    }

    private static int lookupHitIndex(int layer, int x, int y) {
        // The first box that contains the cell wins; its position inside that box is then shifted
        // to the box's source origin before indexing the layer.
        for (int i = 0; i < hitBoxes.length; ++i) {
            if (hitBoxTest(x, y, i)) {
                int localX = x - hitBoxes[i][1];
                int localY = y - hitBoxes[i][2];
                return linearIndex(layer, localX + hitBoxSources[hitBoxes[i][0]][0], localY + hitBoxSources[hitBoxes[i][0]][1]);
            }
        }
        return -1;
    }

    private static boolean hitBoxTest(int x, int y, int boxIndex) {
        // Cells are turned into the pixel at their centre (cell * 8 + 4), and the box into an
        // inclusive pixel rectangle; a box at cell (2,3) with size 4x2 covers pixels 16..47 by
        // 24..39.
        int pixelX = x * 8 + 4;
        int pixelY = y * 8 + 4;
        // boxScratch is shared scratch space and must already hold at least four ints.
        boxScratch[0] = hitBoxes[boxIndex][1] * 8;
        boxScratch[1] = hitBoxes[boxIndex][2] * 8;
        boxScratch[2] = boxScratch[0] + hitBoxSources[hitBoxes[boxIndex][0]][2] * 8 - 1;
        boxScratch[3] = boxScratch[1] + hitBoxSources[hitBoxes[boxIndex][0]][3] * 8 - 1;
        return containsPoint(boxScratch, pixelX, pixelY);
    }

    // Draws into the wrapping 152x160 back buffer, repeating the line across its wrap edges
    static void drawWrappedLine(int x1, int y1, int x2, int y2, int thickness, int color) {
        // Line ends are 8.8 fixed point (>> 8), and the camera is snapped down to a multiple of 8;
        // cameraX 170 gives baseTileX 168 and a wrap column of 16.
        int baseTileX = (cameraX / 8) * 8;
        int baseTileY = (cameraY / 8) * 8;
        int offsetX = (x1 >> 8) - baseTileX;
        int offsetY = (y1 >> 8) - baseTileY;
        int wrapX = baseTileX % 152;
        int wrapY = baseTileY % 160;
        int sx = offsetX + wrapX;
        int sy = offsetY + wrapY;
        int ex = sx + ((x2 - x1) >> 8);
        int ey = sy + ((y2 - y1) >> 8);
        backGraphics.setColor(color);
        // First pass covers the part from the wrap origin to the buffer's right and bottom edges;
        // the later passes repeat the line shifted by -152 and/or -160 into the strips before the
        // wrap origin.
        backGraphics.setClip(wrapX, wrapY, 152 - wrapX, 160 - wrapY);
        for (int i = 0; i < thickness; ++i) {
            // Each extra pixel of thickness moves the line one pixel right and half a pixel down.
            backGraphics.drawLine(sx + i, sy + i / 2, ex + i, ey + i / 2);
        }
        if (sx > 152 - wrapX || ex > 152 - wrapX) {
            backGraphics.setClip(0, wrapY, wrapX, 160 - wrapY);
            for (int i = 0; i < thickness; ++i) {
                backGraphics.drawLine(sx + i - 152, sy + i / 2, ex + i - 152, ey + i / 2);
            }
            if (sy > 160 - wrapY || ey > 160 - wrapY) {
                backGraphics.setClip(0, 0, wrapX, wrapY);
                for (int i = 0; i < thickness; ++i) {
                    backGraphics.drawLine(sx + i - 152, sy + i / 2 - 160, ex + i - 152, ey + i / 2 - 160);
                }
            }
        }
        if (sy > 160 - wrapY || ey > 160 - wrapY) {
            backGraphics.setClip(wrapX, 0, 152 - wrapX, wrapY);
            for (int i = 0; i < thickness; ++i) {
                backGraphics.drawLine(sx + i, sy + i / 2 - 160, ex + i, ey + i / 2 - 160);
            }
        }
        // Clip is restored to the full buffer so later drawing is not cut to the last strip.
        backGraphics.setClip(0, 0, 152, 160);
    }

    private static void loadText(int section) {
        stringCount = 0;
        stringOffsets = null;
        stringBytes = null;
        openResource("/Game_text", false);
        stringBytes = readResourceEntry(section, false);
        if (stringBytes == null) {
            closeResource();
            return;
        }
        for (int i = 0; i < stringBytes.length; ++i) {
            if (stringBytes[i] == 0) {
                ++stringCount;
            }
        }
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        // Slot 0 stays 0 for the first string, slot k holds the k-th zero terminator, and the last
        // slot holds the data length.
        stringOffsets = new short[stringCount + 2];
        short pos;
        int slot = pos = 0;
        while (pos < stringBytes.length) {
            if (stringBytes[pos] == 0) {
                ++slot;
                stringOffsets[slot] = pos;
            }
            pos = (short) (pos + 1);
        }
        stringOffsets[stringCount + 1] = (short) stringBytes.length;
        closeResource();
    }

    private static String stringAt(int id) {
        if (stringBytes == null) {
            return "";
        }
        // Null data, an index out of range or a zero-length entry all give the empty string; text
        // is returned upper-cased.
        if (id < 0 || id >= stringOffsets.length) {
            return "";
        }
        // A string starts one past the previous terminator, except the first, which has none
        // before it. For bytes "AB\0C" the offsets are [0,2,4]: entry 0 is "AB", entry 1 is "C".
        int start = stringOffsets[id] & 0xFFFF;
        if (start != 0) {
            ++start;
        }
        int length = (stringOffsets[id + 1] & 0xFFFF) - start;
        if (length == 0) {
            return "";
        }
        return new String(stringBytes, start, length).toUpperCase();
    }

    private static String[] stringRange(int first, int last) {
        // Both ends are inclusive, so (3,5) returns three strings.
        String[] strings = new String[last - first + 1];
        for (int i = first; i <= last; ++i) {
            strings[i - first] = stringAt(i);
        }
        return strings;
    }

    private static void clearStrings() {
        if (stringCache != null) {
            for (int i = 0; i < stringCount; ++i) {
                stringCache[i] = null;
            }
        }
        stringCache = null;
        stringCount = 0;
        stringBytes = null;
        stringOffsets = null;
    }

    private static void loadSounds() {
        // Runs once; raw sound bytes are kept and players are only built on first play.
        if (soundPlayers != null) {
            return;
        }
        soundCount = SOUND_COUNT;
        soundData = new byte[soundCount][];
        soundPlayers = new Player[soundCount];
        openResource("/sound", false);
        for (int i = 0; i < soundCount; ++i) {
            byte[] data = readResourceEntry(i, false);
            soundData[i] = data;
            soundPlayers[i] = null;
        }
        closeResource();
        musicIndex = -1;
        sfxIndex = -1;
        musicState = -1;
        sfxState = -1;
        musicEnabled = true;
        soundEnabled = true;
    }

    private static void createPlayer(byte[] data, int index) {
        if (index >= soundCount || index < 0) {
            return;
        }
        if (soundPlayers[index] != null) {
            return;
        }
        try {
            // Ids 13 and up are read from MUSIC_FILES as MIDI, 6..12 from the loaded bytes as MIDI,
            // and 0..5 from the loaded bytes as WAV.
            if (index >= 13) {
                InputStream stream = "".getClass().getResourceAsStream(MUSIC_FILES[index - 13]);
                soundPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                // The player is realized here so a later start has less work to do.
                soundPlayers[index].realize();
                stream.close();
            } else {
                InputStream stream = new ByteArrayInputStream(data);
                if (index > 5) {
                    soundPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                } else {
                    soundPlayers[index] = Manager.createPlayer(stream, "audio/x-wav");
                }
                soundPlayers[index].realize();
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void closePlayer(int id) {
        if (id < 0 || id >= soundCount) {
            return;
        }
        try {
            if (soundPlayers == null) {
                return;
            }
            if (soundPlayers[id] != null) {
                soundPlayers[id].close();
                soundPlayers[id] = null;
            }
        } catch (Exception e) {
            // exception ignored
        }
    }

    private static void playSound(int id, int mode) {
        // Ids 0, 3 and 7 never play, and ids 2 and 5 are silent in cities 2 and 5.
        if (id == 0 || id == 3 || (cityIndex == 2 || cityIndex == 5) && (id == 5 || id == 2)) {
            return;
        }
        if (id == 7) {
            return;
        }
        try {
            if (id < 0 || id >= soundCount) {
                return;
            }
            // Ids 10 and up follow musicEnabled; lower ids follow soundEnabled.
            if (id >= 10) {
                if (!musicEnabled) {
                    return;
                }
            } else if (!soundEnabled) {
                return;
            }
            // 400 is Player.STARTED; a sound that is already playing is not restarted.
            if (soundPlayers[id] != null && soundPlayers[id].getState() == Player.STARTED) {
                return;
            }
            // Ids above 5 share one music slot and ids 0..5 share one effect slot; starting a
            // different id stops and releases the one in that slot.
            if (id > 5) {
                if (musicIndex != id) {
                    stopSound(musicIndex);
                    createPlayer(soundData[id], id);
                }
                soundPlayers[id].start();
                musicIndex = id;
                // The mode is kept for updateSoundStates: 1 replays after the sound ends, 2
                // releases the player once it has stopped.
                musicState = mode;
                return;
            } else if (sfxIndex >= 0 && sfxIndex < soundCount && soundPlayers[sfxIndex] != null && id != 2 && soundPlayers[sfxIndex].getState() == Player.STARTED) {
                return;
            }
            if (sfxIndex != id) {
                stopSound(sfxIndex);
                createPlayer(soundData[id], id);
            }
            soundPlayers[id].start();
            sfxIndex = id;
            sfxState = mode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void playSound(int id) {
        playSound(id, 0);
    }

    private static void stopSound(int id) {
        try {
            if (id < 0 || id >= soundCount || soundPlayers[id] == null) {
                return;
            }
            soundPlayers[id].stop();
            closePlayer(id);
            // Which channel is cleared follows the same split as playSound: above 5 is music,
            // otherwise effects.
            if (id > 5) {
                musicState = -1;
                musicIndex = -1;
            } else {
                sfxState = -1;
                sfxIndex = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopAllSounds() {
        for (int i = 0; i < soundCount; ++i) {
            // Stops and releases every player still in the STARTED state.
            if (soundPlayers[i] != null && soundPlayers[i].getState() == Player.STARTED) {
                stopSound(i);
            }
        }
    }

    private static void updateSoundStates() {
        try {
            if (musicState == 1) {
                // playSound returns early while the sound is still started, so this restarts it
                // only after it has ended.
                playSound(musicIndex, 1);
            } else if (musicState == 2 && soundPlayers[musicIndex].getState() != Player.STARTED) {
                stopSound(musicIndex);
            }
            if (sfxState == 1) {
                playSound(sfxIndex, 1);
            } else if (sfxState == 2 && soundPlayers[sfxIndex].getState() != Player.STARTED) {
                stopSound(sfxIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void resetScores() {
        lastLevel = -1;
        lastDifficulty = -1;
        highestCity = 0;
        for (int i = 0; i < bestScores.length; ++i) {
            for (int j = 0; j < bestScores[i].length; ++j) {
                // -9999 marks an entry with no recorded time.
                bestScores[i][j] = -9999;
            }
        }
    }

    private static void persistGame(boolean save) {
        // Defaults are applied before reading, so when no record exists yet the reset values
        // stand.
        if (!save) {
            vibrationEnabled = true;
            resetScores();
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("m", true);
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            if (save) {
                int pos = 0;
                // Layout is 11 single-byte fields followed by 4 bytes per bestScores entry, so 139
                // bytes leave room for 32 ints; more entries overflow the array and the catch
                // below drops the whole save.
                byte[] record = new byte[139];
                record[pos++] = (byte) (recordSaved ? 1 : 0);
                record[pos++] = (byte) (soundEnabled ? 1 : 0);
                record[pos++] = (byte) (musicEnabled ? 1 : 0);
                record[pos++] = (byte) (vibrationEnabled ? 1 : 0);
                // Values are cast to byte, so anything outside -128..127 comes back changed on
                // load.
                record[pos++] = (byte) highestCity;
                record[pos++] = (byte) lastLevel;
                record[pos++] = (byte) lastDifficulty;
                record[pos++] = (byte) (badgeDismissed ? 1 : 0);
                record[pos++] = (byte) difficultyCount;
                record[pos++] = igpVisited;
                record[pos++] = cursorHintDone;
                for (int i = 0; i < bestScores.length; ++i) {
                    for (int j = 0; j < bestScores[i].length; ++j) {
                        pos = writeInt(record, pos, bestScores[i][j]);
                    }
                }
                // Only the first record of store "m" is ever used; it is overwritten in place
                // rather than appended.
                if (re.hasNextElement()) {
                    recordStore.setRecord(re.nextRecordId(), record, 0, record.length);
                } else {
                    recordStore.addRecord(record, 0, record.length);
                }
            } else if (re.hasNextElement()) {
                byte[] record = recordStore.getRecord(re.nextRecordId());
                int pos = 0;
                recordSaved = record[pos++] != 0;
                // Bytes 1 and 2 hold the two music flags but are skipped here, so loading never
                // changes soundEnabled or musicEnabled.
                pos++;
                pos++;
                vibrationEnabled = record[pos++] != 0;
                highestCity = record[pos++];
                lastLevel = record[pos++];
                lastDifficulty = record[pos++];
                badgeDismissed = record[pos++] != 0;
                difficultyCount = record[pos++];
                igpVisited = record[pos++];
                cursorHintDone = record[pos++];
                for (int i = 0; i < bestScores.length; ++i) {
                    for (int j = 0; j < bestScores[i].length; ++j) {
                        bestScores[i][j] = readIntLE(record, pos);
                        pos += 4;
                    }
                }
            }
            re.destroy();
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
            return;
        }
    }

    private static void saveGame() {
        // recordSaved is set before writing, so it is stored as true from the first save onward.
        recordSaved = true;
        persistGame(true);
    }

    private static void loadGame() throws Exception {
        persistGame(false);
    }

    private static void resetStats() {
        playTimeMs = 0L;
        killCount = 0;
        comboCount = 0;
        hitCount = 0;
        deaths = 0;
        rank = 0;
    }

    private static void resetKillStats() {
        killCount = 0;
        comboCount = 0;
    }

    private static long computeScore() {
        rank = computeRank();
        // The total is clamped so it never goes below 0.
        return Math.max(timeBonus() + killBonus() + comboBonus() + deathPenalty(), 0L);
    }

    private static long timeBonus() {
        // 10 points lost per whole second, floored at 0: 125.9 s counts as 125 s and gives 3750.
        return Math.max(5000L - playTimeMs / 1000L * 10L, 0L);
    }

    private static int killBonus() {
        // Difficulties 0..3 pay 50/100/150/200 per unit of killCount; any other value pays
        // 100.
        int perKill = 100;
        if (chosenDifficulty == 0) {
            perKill = 50;
        } else if (chosenDifficulty == 1) {
            perKill = 100;
        } else if (chosenDifficulty == 2) {
            perKill = 150;
        } else if (chosenDifficulty == 3) {
            perKill = 200;
        }
        return perKill * killCount;
    }

    private static int comboBonus() {
        // Difficulties 0..3 pay 100/200/300/400 per unit of comboCount; any other value pays
        // 200.
        int perCombo = 200;
        if (chosenDifficulty == 0) {
            perCombo = 100;
        } else if (chosenDifficulty == 1) {
            perCombo = 200;
        } else if (chosenDifficulty == 2) {
            perCombo = 300;
        } else if (chosenDifficulty == 3) {
            perCombo = 400;
        }
        return perCombo * comboCount;
    }

    private static int deathPenalty() {
        // Added to the score, not subtracted: 3 deaths give 350, and 10 or more give 0.
        return Math.max(500 - 50 * deaths, 0);
    }

    private static int computeRank() {
        // Rows are tested from best to worst and the first match wins, so the result is always
        // 1..5.
        long timeSec = playTimeMs / 1000L;
        if (timeSec < 200L && deaths == 0 && comboCount > 3) return 5;
        if (timeSec < 250L && deaths < 3 && comboCount > 1) return 4;
        if (timeSec < 250L && deaths < 5) return 3;
        if (timeSec < 300L && deaths < 10) return 2;
        return 1;
    }

    private static int rankIndex() {
        // Ranks 1-2 map to 0, 3-4 to 1, 5 and above to 2; anything else falls back to 0.
        if (rank == 1 || rank == 2) {
            return 0;
        }
        if (rank == 3 || rank == 4) {
            return 1;
        }
        if (rank >= 5) {
            return 2;
        }
        return 0;
    }

    private static void paintResults(Graphics g) {
        rank = computeRank();
        font.setPalette(2);
        int rIdx = rankIndex();
        font.drawString(g, messages[66], 10, 35, 20);
        font.setPalette(1);
        font.drawString(g, messages[rankTextIds[rIdx]], 120, 35, 24);
        drawLineGradient(g, dividerLines, 66, 43);
        font.setPalette(2);
        font.drawString(g, messages[70], 10, 55, 20);
        font.drawString(g, messages[71], 120, 55, 24);
        font.setPalette(2);
        font.drawString(g, messages[72], 10, 67, 20);
        font.drawString(g, messages[73], 10, 79, 20);
        font.drawString(g, messages[74], 10, 91, 20);
        font.drawString(g, messages[83], 10, 103, 20);
        font.drawString(g, String.valueOf(timeBonus()), 120, 67, 24);
        font.drawString(g, String.valueOf(killBonus()), 120, 79, 24);
        font.drawString(g, String.valueOf(comboBonus()), 120, 91, 24);
        font.drawString(g, String.valueOf(deathPenalty()), 120, 103, 24);
        drawLineGradient(g, dividerLines, 66, 111);
        font.drawString(g, messages[76], 10, 121, 20);
        font.drawString(g, String.valueOf(computeScore()), 120, 121, 24);
        font.drawString(g, messages[77], 10, 133, 20);
        if (cityIndex == 7 && difficultyUnlocked) {
            font.setPalette(1);
            // Flashes by showing the text only on frames whose count mod 6 is 3, 4 or 5.
            if (frameCount % 6 > 2) {
                font.drawString(g, messages[80], 66, 145, 17);
            }
        }
        // One icon per rank point, laid out leftward from x 118 in 12-pixel steps.
        for (int i = 0; i < rank; i++) {
            sprites[2].paintAnimFrame(g, 64, 0, 118 - i * 12, 131, 0, 0, 0);
        }
    }

    private static void showMessage(int textId, int kind) {
        setState(23);
        messageText = font.wrapText(messages[textId], 124);
        messageKind = kind;
        // Message kind 5 also sets the state that follows it to 3.
        if (messageKind == 5) {
            screenPhase = 3;
        }
    }

    private static void handleMessageInput() {
        if (isJustPressed(65536)) {
            messageText = null;
            setState(previousState);
            switch (messageKind) {
                case 3: {
                    cursor = 7;
                    break;
                }
                case 4: {
                    cursor = 1;
                    break;
                }
                // Kind 5 goes on to the main menu.
                case 5: {
                    backgroundSprite = null;
                    overlaySprite = null;
                    logoSprite = null;
                    clearInput();
                    unloadLevel();
                    levelTimer = 0;
                    cursor = 0;
                    setState(13);
                    return;
                }
            }
        } else if (isJustPressed(49184)) {
            switch (messageKind) {
                case 0: {
                    clearInput();
                    beginGame();
                    ++killCount;
                    break;
                }
                case 1: {
                    unloadLevel();
                    levelTimer = 0;
                    cursor = 0;
                    if (lastMenuChoice == 0) {
                        lastLevel = cityIndex;
                        lastDifficulty = chosenDifficulty;
                    }
                    // highestCity only grows: it keeps the larger of itself and cityIndex.
                    highestCity = highestCity >= cityIndex ? highestCity : cityIndex;
                    setState(13);
                    break;
                }
                case 2: {
                    if (lastMenuChoice == 0) {
                        lastLevel = cityIndex;
                        lastDifficulty = chosenDifficulty;
                    }
                    highestCity = highestCity >= cityIndex ? highestCity : cityIndex;
                    releaseResources();
                    break;
                }
                case 3: {
                    releaseResources();
                    break;
                }
                case 4: {
                    lastMenuChoice = 0;
                    cityIndex = 0;
                    setState(18);
                    break;
                }
                case 5: {
                    backgroundSprite = null;
                    overlaySprite = null;
                    logoSprite = null;
                    startIgp(messages[0]);
                    setState(16);
                    break;
                }
            }
            messageText = null;
        }
        clearInput();
    }

    private static void paintMessage(Graphics g) {
        // The screen behind the message is redrawn first, then covered by the message panel.
        switch (messageKind) {
            case 0:
            case 1:
            case 2: {
                drawPauseMenu(screenGraphics);
                break;
            }
            case 3:
            case 4: {
                drawMainMenu(screenGraphics);
                break;
            }
            case 5: {
                drawEndingScreen(screenGraphics);
                break;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.drawRect(-2, -2, 135, 179);
        font.setLineSpacing(4);
        font.setPalette(2);
        // messageText must be set by showMessage before this runs; it is cleared by handleMessageInput.
        font.drawText(g, messageText, 0, messageText.length(), 66, 88, 3, false);
    }

  private static void drawEndingScreen(Graphics g) {
    // Once screenPhase is 2, the title is drawn again only after redrawTicks is set above zero.
    if(screenPhase == 2 && redrawTicks <= 0) {
      return;
    }
    // Only the overlay sprite is created here. The other two only trigger the resource being
    // opened.
    if(logoSprite == null || backgroundSprite == null || cityBackdrop == null) {
      openResource("/mm", false);
      if(logoSprite == null) {
        logoSprite = new Sprite();
        logoSprite.load(readResourceEntry(4, false), 0, 0);
      }
      closeResource();
    }

    g.setColor(0);
    g.fillRect(0, 0, 132, 176);

    font.drawText(screenGraphics, messages[85], 0, messages[85].length(), 66, 45, 3, false);

    screenGraphics.setClip(0, 0, 132, 176);

    logoSprite.paintFrame(g, 0, 66, 106, 0, 0, 0);

    drawLineGradient(g, dividerLines, 66, 71);
    drawLineGradient(g, dividerLines, 66, 129);
    if(overlaySprite != null) {
      overlaySprite.paintFrame(g, 70, 66, 5, 0, 0, 0);
      overlaySprite.paintFrame(g, 71, 66, 156, 0, 0, 0);
    }
    if(screenPhase != 2) {
      screenPhase = 2;
    }
    if(redrawTicks > 0) {
      redrawTicks = 0;
    }
  }

  private static void handleEndingInput() {
    if(isJustPressed(49184)) {
      showMessage(86, 5);
    }
  }

  /**
   * All lines share y, so pair 1, drawn last, covers the others where they overlap.
   */
  private static void drawLineGradient(Graphics g, int[] lines, int centerX, int y) {
    // pairs of (color, half width); the first pair is skipped
    for(int i = (lines.length >> 1) - 1; i > 0; --i) {
      g.setColor(lines[i * 2]); // color
      g.drawLine(centerX - lines[i * 2 + 1], y, centerX + lines[i * 2 + 1], y);
    }
  }

  private static void fillGradient(Graphics g, final int x, final int y, int width, int height, final int startColor, final int endColor) {
    // The red channel is not masked, so colors must fit in 24 bits.
    final int startRed = startColor >> 16;
    final int startGreen = startColor >> 8 & 0xFF;
    final int startBlue = startColor & 0xFF;
    final int endRed = endColor >> 16;
    final int endGreen = endColor >> 8 & 0xFF;
    final int endBlue = endColor & 0xFF;
    if(y + height > 176) {
      height = 176 - y;
    }
    if(x + width > 132) {
      width = 132 - x;
    }
    final int deltaRed = endRed - startRed;
    final int deltaGreen = endGreen - startGreen;
    final int deltaBlue = endBlue - startBlue;
    int red = startRed;
    int green = startGreen;
    int blue = startBlue;
    int step = 0;
    // blends towards the end color down to the middle line, then back
    for(int line = y; line < y + height; ++line) {
      if(line < 88) {
        step = line;
      }
      else if(line == 88) {
        red = endRed;
        green = endGreen;
        blue = endBlue;
        step = 0;
      }
      else {
        step = 88 - line;
      }
      g.setColor(red + deltaRed * step / 88, green + deltaGreen * step / 88,
                 blue + deltaBlue * step / 88);
      g.drawLine(x, line, x + width, line);
    }
  }

  private static void drawIgpLoadingBar(Graphics g, final int y, final int width, final int progress, final int total) {
    int value = progress;
    // Progress is clamped because loadStep ends one past loadStepCount. total must be non-zero.
    if(value > total) {
      value = total;
    }
    final int x = (132 - width) / 2;
    g.setColor(16777215);
    g.drawRect(x, y, width, 6);
    // A 99 wide bar has 95 inner pixels. Progress 6 of 11 fills 95 * 6 / 11 = 51, drawn one wider.
    final int fillWidth = (width - 2 - 2) * value / total;
    g.setColor(16711680);
    g.fillRect(x + 1 + 1, y + 1 + 1, fillWidth + 1, 3);
  }

  /**
   * Little-endian: bytes 0x34, 0x12 give 0x1234. Advances readPos by 2.
   */
  private static int readUnsignedShort(final byte[] data) {
    return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
  }

  /**
   * Reads a 16-bit length, then that many image bytes, leaving readPos after them.
   */
  private static Image readImage(final byte[] data) {
    final int length = readUnsignedShort(data);
    final Image image = Image.createImage(data, readPos, length);
    readPos += length;
    return image;
  }

  private static void drawIgpText(final int textId, final Graphics graphics, final int x, final int y, final int anchor) {
    // textOffsets holds the end of each entry, and one separator byte is dropped. For example,
    // offsets[2] = 10 and offsets[3] = 16 give text 3 starting at byte 10, 5 bytes long. Entries
    // of length zero draw nothing.
    final int start = (textId == 0) ? 0 : (textOffsets[textId - 1] & 0xFFFF);
    final int length;
    if((length = (textOffsets[textId] & 0xFFFF) - start - 1) == 0) {
      return;
    }
    graphics.setColor(16711680);
    // Ids 9 and 8 get a filled box starting 10 above y, 90x25 and 120x12, with palette 3. Other
    // text uses palette 2 and wraps at 122 pixels.
    if(textId == 9) {
      graphics.fillRect(x - 45, y - 10, 90, 25);
      font.setPalette(3);
    }
    else if(textId == 8) {
      graphics.fillRect(x - 60, y - 10, 120, 12);
      font.setPalette(3);
    }
    else {
      font.setPalette(2);
    }
    String text = new String(textData, start, length).toUpperCase();
    text = font.wrapText(text, 122);
    font.drawText(graphics, text, 0, text.length(), x, y, anchor, true);
  }

  private static void drawWrappedText(final int textId, final Graphics graphics, final int x, final int y, final int anchor, final int maxWidth) {
    final int start = (textId == 0) ? 0 : (textOffsets[textId - 1] & 0xFFFF);
    final int length;
    if((length = (textOffsets[textId] & 0xFFFF) - start - 1) == 0) {
      return;
    }
    graphics.setColor(0);
    if(textId == 9) {
      graphics.fillRect(x - 45, y - 10, 90, 25);
    }
    else if(textId == 8) {
      graphics.fillRect(x - 60, y - 10, 120, 12);
    }
    String text = new String(textData, start, length).toUpperCase();
    text = font.wrapText(text, maxWidth);
    Sprite.paginate(text, 5);
    font.drawPage(graphics, text, 0, x, y, anchor);
  }

  private static void initIgp() {
    openResource("/dataIGP", false);
    // loadIgpProperties sets igpEnabled again from the pages found.
    igpEnabled = true;
    if(igpEnabled) {
      loadIgpProperties();
    }
    loadStepCount = 11;
  }

  private static void loadIgpProperties() {
    final String[] pageKeys = {"URL-GANG", "URL-AMAR", "URL-BRAR", "URL-ACTION", "URL-OPERATOR"};
    final String[][] listKeys = {
        {"URL-WH-AS44", "URL-WH-RSVE", "URL-WH-ASP3", "URL-WH"},
        {"URL-BS-KIKO", "URL-BS-BBRK", "URL-BS-RF07", "URL-BS"}};
    pageCount = 0;
    pages = new int[7];
    pageUrls = new String[7];
    listUrls = new String[2][];
    listEntryIds = new int[2][];
    listUrls[0] = new String[4];
    listEntryIds[0] = new int[4];
    listUrls[1] = new String[4];
    listEntryIds[1] = new int[4];
    int keyIndex = 0;
    for(int page = 0; page < 7; ++page) {
      int list = 0;
      // Pages 0, 1, 2, 5 and 6 read pageKeys in that order (keys 0 to 4); pages 3 and 4 are lists.
      // A missing or empty value still lists the page, without a URL, except page 5, which is
      // dropped. "DEL" drops the page. "NO" drops page 5 and leaves the others listed with no URL.
      if(page != -1 && page != 3 && page != 4) {
        final String pageUrl;
        if((pageUrl = GloftGRAW2.instance.getAppProperty(pageKeys[keyIndex++])) == null || pageUrl.length() == 0) {
          pageUrls[page] = null;
          if(page != 5) {
            pages[pageCount++] = page;
            continue;
          }
          else {
            continue;
          }
        }
        pageUrls[page] = pageUrl.trim();
        if(pageUrls[page].toUpperCase().compareTo("DEL") != 0) {
          if(page == 6) {
            pages[pageCount++] = page;
          }
          else if(page == 5) {
            if(pageUrls[page].toUpperCase().compareTo("NO") != 0) {
              pages[pageCount++] = page;
            }
            else {
              pageUrls[page] = null;
              continue;
            }
          }
          else {
            pages[pageCount++] = page;
          }
          if(pageUrls[page].toUpperCase().compareTo("NO") == 0) {
            pageUrls[page] = null;
          }
        }
      }
      else {
        if(page == 4) {
          list = 1;
        }
        int entryCount = 0;
        for(int j = 0; j < listKeys[list].length; ++j) {
          final String entryValue;
          final String entryUrl;
          // Only usable entries are packed to the front. listEntryIds keeps each entry's key
          // index, so its icon and text still match.
          if((entryValue = GloftGRAW2.instance.getAppProperty(listKeys[list][j])) != null && (entryUrl = entryValue.trim()).length() != 0 && entryUrl.toUpperCase().compareTo("DEL") != 0 && entryUrl.toUpperCase().compareTo("NO") != 0) {
            listUrls[list][entryCount] = entryUrl;
            listEntryIds[list][entryCount++] = j;
          }
        }
        if(entryCount > 0) {
          pages[pageCount++] = page;
          if(page == 3) {
            firstListSize = entryCount;
          }
          if(page == 4) {
            secondListSize = entryCount;
          }
        }
      }
    }
    // Without any listed page the IGP stays disabled.
    igpEnabled = pageCount > 0;
  }

  private static void startIgp(final String text) {
    loadingText = text;
    loadStep = -1;
    igpState = 0;
    pageIndex = 0;
    currentPage = pages[0];
    scrollTop = 0;
    selectedItem = 0;
  }

  private static boolean hasPage(final int page) {
    boolean found = false;
    for(int i = 0; i < pageCount; ++i) {
      if(pages[i] == page) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * Each update runs one step, from 0 through 11 (startIgp sets loadStep to -1). Steps 5 to 10 map
   * to pages 1 to 6. They are skipped when that page is not listed. Otherwise the page first gets
   * commonImages[6] as a default image, so step 3 must already have filled commonImages.
   */
  private static void loadIgpStep(final int step) {
    readPos = 0;
    final int page = step - 4;
    int listIndex = 0;
    int resourceId = 0;
    int iconCount = 0;
    if(page > 0 && page < 7) {
      if(!hasPage(page)) {
        return;
      }
      pageImages[page] = commonImages[6];
    }
    switch(step) {
      case 0:
        commonImages = new Image[8];
        pageImages = new Image[7];
        listIcons = new Image[2][];
        listIcons[0] = new Image[4];
        listIcons[1] = new Image[4];
        return;
      case 1:
        openResource("/dataIGP", true);
        return;
      case 2: {
        final byte[] data;
        // The layout is: an ignored short, the text length, the text bytes, another ignored short,
        // the entry count, then count - 1 end offsets. The last end offset is set to the text
        // length.
        readUnsignedShort(data = readResourceEntry(0, false));
        final int textLength;
        textData = new byte[textLength = readUnsignedShort(data)];
        System.arraycopy(data, readPos, textData, 0, textLength);
        readPos += textLength;
        readUnsignedShort(data);
        final int count;
        textOffsets = new short[count = data[readPos++] & 0xFF | (data[readPos++] & 0xFF) << 8];
        for(int i = 0; i < count - 1; ++i) {
          textOffsets[i] = (short)((data[readPos++] & 0xFF) + ((data[
              readPos++] & 0xFF) << 8));
        }
        textOffsets[count - 1] = (short)textLength;
        return;
      }
      case 3: {
        final byte[] data = readResourceEntry(1, false);
        for(int j = 0; j < 8; ++j) {
          commonImages[j] = readImage(data);
        }
        break;
      }
      case 4:
      case 5:
      case 6: {
        final byte[] data = readResourceEntry(2 + page, false);
        pageImages[page] = readImage(data);
        return;
      }
      case 7:
        iconCount = 3;
        resourceId = 5;
        // falls through
      case 8: {
        if(step == 8) {
          listIndex = 1;
          iconCount = 3;
          resourceId = 6;
        }
        final byte[] data = readResourceEntry(resourceId, false);
        int k;
        for(k = 0; k < iconCount; ++k) {
          listIcons[listIndex][k] = readImage(data);
        }
        // Slot 3, the entry of the last key, shares commonImages[7]. Slots 0 to 2 get their own
        // icons.
        listIcons[listIndex][k] = commonImages[7];
        return;
      }
      case 9: {
        final byte[] data = readResourceEntry(7, false);
        pageImages[5] = readImage(data);
        return;
      }
      case 12:
        closeResource();
        break;
      default:
        break;
    }
  }

  /**
   * Page images and list icons are cleared either way. With releaseAll, the arrays themselves are
   * also dropped, so step 0 must run again before reuse. Without it, the text and common images
   * stay loaded. This needs step 0 to have run, or pageImages and listIcons are null.
   */
  private static void releaseIgp(final boolean releaseAll) {
    if(releaseAll) {
      closeResource();
      for(int i = 0; i < 8; ++i) {
        commonImages[i] = null;
      }
      commonImages = null;
    }
    for(int j = 0; j < 7; ++j) {
      pageImages[j] = null;
    }
    if(releaseAll) {
      pageImages = null;
    }
    for(int k = 0; k < listIcons.length; ++k) {
      if(listIcons[k] != null)
           {
             for(int l = 0; l < listIcons[k].length; ++l) {
               listIcons[k][l] = null;
             }
           }
    }
    if(releaseAll) {
      listIcons = null;
    }
    if(releaseAll) {
      textOffsets = null;
      textData = null;
      loadingText = null;
    }
  }

  /**
   * Returns true when the IGP is disabled or has just closed.
   */
  private static boolean updateIgp(final int key) {
    if(!igpEnabled) {
      return true;
    }
    update:
    switch(igpState) {
      case 0:
        // The comparison uses the value before the increment. The list appears once step 11 has
        // run, leaving loadStep at 12.
        if(loadStep++ >= loadStepCount) {
          selectPage();
          igpState = 1;
          break;
        }
        loadIgpStep(loadStep);
        break;
      case 1:
        switch(key) {
          case 1:
            if(selectedItem > 0) {
              selectedItem--;
              if(selectedItem - scrollTop < 0) {
                scrollTop--;
              }
            }
            break update;
          case 2:
            // visibleItems is set while painting, so the list must be painted before the scroll
            // limit applies.
            if(selectedItem < listSize - 1) {
              selectedItem++;
              if(selectedItem - scrollTop >= visibleItems) {
                scrollTop++;
              }
            }
            break update;
          case 3:
            if(pageCount <= 1) {
              break update;
            }
            // Key 3 moves to the previous page, wrapping from the first to the last. Key 4 reaches
            // the shared code below, which advances only when no left press is still flashing.
            if(pageIndex-- == 0) {
              pageIndex = pageCount - 1;
            }
            leftArrowPressed = true;
            break;
          case 4:
            break;
          case 5: {
            // On list pages the selected entry's URL wins. Otherwise the page URL is used, which
            // can be null.
            String url = pageUrls[currentPage];
            if(isListPage) {
              url = listUrls[listType][selectedItem];
            }
            pendingUrl = url;
            break update;
          }
          case 6:
            // The next update releases everything and returns true, ending the IGP.
            igpState = 3;
            break update;
          default:
            break update;
        }
        // page change to the left or right
        if(pageCount <= 1) {
          break;
        }
        if(!leftArrowPressed) {
          if(pageIndex++ == pageCount - 1) {
            pageIndex = 0;
          }
          rightArrowPressed = true;
        }
        scrollTop = 0;
        selectedItem = 0;
        selectPage();
        break;
      case 3:
        releaseIgp(true);
        return true;
      default:
        break;
    }
    return false;
  }

  private static void selectPage() {
    currentPage = pages[pageIndex];
    isListPage = (currentPage == 3 || currentPage == 4);
    hasPageUrl = (pageUrls[currentPage] != null);
    if(currentPage == 3) {
      listType = 0;
      listSize = firstListSize;
      listTextBase = 10;
      isListPage = true;
    }
    if(currentPage == 4) {
      listType = 1;
      listSize = secondListSize;
      listTextBase = 14;
      isListPage = true;
    }
    showSelectKey = (hasPageUrl || isListPage);
    promptTextId = 8;
    if(currentPage < 3) {
      promptTextId = 9;
    }
    promptBoxWidth = promptWidth + 4;
    // The box takes the prompt text size, 4 wider. It is centered on pages 0 to 2 and sits 15
    // pixels above the bottom on later pages.
    promptBoxHeight = (promptHeight - 2 + 2);
    promptBoxX = 66 - promptBoxWidth / 2;
    promptBoxY = 88 - promptBoxHeight / 2;
    if(currentPage >= 3) {
      promptBoxY = 176 - promptBoxHeight - 15;
    }
  }

  private static void paintIgp(final Graphics graphics) {
    graphics.setClip(0, 0, 132, 176);
    if(!igpEnabled) {
      return;
    }
    switch(igpState) {
      case 0:
        graphics.setColor(0);
        graphics.fillRect(0, 0, 132, 176);
        drawIgpLoadingBar(graphics, 88, 99, loadStep, loadStepCount);
        graphics.setColor(16777215);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString(loadingText, 66, 83, 33);
        return;
      case 1: {
        int topColor = 0;
        int bottomColor = 250;
        if(currentPage == 5) {
          topColor = 2031616;
          bottomColor = 9044224;
        }
        fillGradient(graphics, 0, 0, 132, 176, topColor, bottomColor);
        graphics.drawImage(commonImages[4], 2, 174, 36);
        if(showSelectKey) {
          graphics.drawImage(commonImages[5], 130, 174, 40);
        }
        int imageY = 0;
        int textY = 0;
        int textAnchor = 17;
        final boolean hasImage = pageImages[currentPage] != null;
        if(currentPage == 0 || currentPage == 1 || currentPage == 2) {
          imageY = 5;
          // The text sits below the middle by half of 5 plus the image height.
          textY = 88 + (5 + pageImages[currentPage].getHeight()) / 2;
          textAnchor = 3;
        }
        if(currentPage == 5) {
          imageY = 0;
          textY = 88;
          textAnchor = 3;
        }
        else if(currentPage == 6) {
          imageY = 2;
          textY = 27;
          drawIgpText(7, graphics, 66, 88, 3);
        }
        else if(isListPage) {
          imageY = 2;
          textY = 27;
        }
        if(hasImage) {
          graphics.drawImage(pageImages[currentPage], 66, imageY, 17);
        }
        drawIgpText(currentPage, graphics, 66, textY + 10, textAnchor);
        if(isListPage) {
          // The row height is the larger of two text lines and the first entry's icon height, plus
          // 10. At most four rows show. With four, the block moves down by half the header height.
          final int rowHeight = Math.max(2 * fontHeight, listIcons[listType][listEntryIds[listType][0]].getHeight()) + 2 + 8;
          visibleItems = Math.min(listSize, 4);
          int listY = (176 - visibleItems * rowHeight) / 2;
          if(visibleItems > 3) {
            listY += (textY + fontHeight) / 2;
          }
          if(visibleItems < listSize) {
            if(selectedItem > 0) {
              drawArrow(graphics, 66, listY - 8, 16, 65535, true, false);
            }
            if(selectedItem < listSize - 1) {
              drawArrow(graphics, 66, listY + visibleItems * rowHeight + 8, 16, 65535, true, true);
            }
          }
          int rowY = listY;
          for(int item = scrollTop; item < scrollTop + visibleItems; ++item) {
            final int entryId = listEntryIds[listType][item];
            final int centerY = rowY + rowHeight / 2;
            graphics.drawImage(listIcons[listType][entryId], 20, centerY, 6);
            drawWrappedText(listTextBase + entryId, graphics,
              20 + listIcons[listType][entryId].getWidth() + 1, centerY - 1 + 6, 6, 75);
            rowY = centerY + rowHeight / 2;
          }
          final int row = selectedItem - scrollTop;
          final int frameHeight = rowHeight - 2;
          final int frameY = listY + rowHeight * row + row * -1 + 1;
          graphics.setColor(16711680);
          graphics.drawRect(19, frameY, 94, frameHeight);
        }
        // blinking prompt box
        if(hasPageUrl && System.currentTimeMillis() % 1000L > 500L) {
          graphics.setColor(16711680);
          graphics.fillRect(promptBoxX, promptBoxY, promptBoxWidth, promptBoxHeight);
          drawIgpText(promptTextId, graphics, 66, promptBoxY - 1 + 0, 17);
        }
        if(pageCount <= 1) {
          return;
        }
        // ms / 50 % 14 runs 0 to 13. So the offset swings from 4 down to -3 and back, with a
        // period of 700 ms.
        final int bounce = Math.abs(Math.abs((int)System.currentTimeMillis()) / 50 % 14 - 7) - 3;
        int leftImage = 1;
        int rightImage = 3;
        if(leftArrowPressed) {
          leftImage = 0;
          arrowFlashTicks++;
        }
        graphics.drawImage(commonImages[leftImage], 2 + bounce, 88, 6);
        if(rightArrowPressed) {
          rightImage = 2;
          arrowFlashTicks++;
        }
        graphics.drawImage(commonImages[rightImage], 130 - bounce, 88, 10);
        // A pressed arrow keeps its highlighted image for five paints before both flags reset.
        if(arrowFlashTicks > 4) {
          leftArrowPressed = false;
          rightArrowPressed = false;
          arrowFlashTicks = 0;
        }
        break;
      }
      default:
        break;
    }
  }

  private static void drawArrow(final Graphics g, final int x, final int y, int size, final int color, final boolean vertical,
                                 final boolean reversed) {
    final int direction = reversed ? -1 : 1;
    // An odd size keeps the apex centered. 16 becomes 15, with half width 7.
    if(size % 2 == 0) {
      --size;
    }
    // white outline first, then the colored inner triangle
    g.setColor(16777215);
    if(vertical) {
      g.fillTriangle(x, y, x - (size >> 1), y + direction * (size >> 1), x + (size >> 1), y + direction * (size >> 1));
    }
    else {
      g.fillTriangle(x, y, x - direction * (size >> 1), y - (size >> 1), x - direction * (size >> 1), y + (size >> 1));
    }
    g.setColor(color);
    if(vertical) {
      g.fillTriangle(x, y + direction, x - (size >> 1) + 2, y + direction * (size >> 1) - direction, x + (size >> 1) - 2,
                     y + direction * (size >> 1) - direction);
      return;
    }
    g.fillTriangle(x - direction, y, x - direction * (size >> 1) + direction, y - (size >> 1) + 2, x - direction * (size >> 1) + direction,
                   y + (size >> 1) - 2);
  }
}
