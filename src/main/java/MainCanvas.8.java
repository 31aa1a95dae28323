import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MainCanvas extends Canvas implements Runnable {

    public static final byte[][] frameDefs = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}, {4, 16, 1}, {5, 16, 1},
            {6, 16, 1}, {7, 16, 1}};
    /**
     * The first four entries of frameDefs.
     */
    public static final byte[][] frameDefsShort = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}};

    static Sprite font = null;
    public static boolean isPaused;

    public static Geometry[]  hudActors       = new Geometry[3];
    public static String[]    messages;

    static boolean assetsLoaded;

    static int[] innerBoundsFx    = new int[4];

    static long lastTickTime             = 0L;

    public static boolean soundEnabled   = true;
    static int currentSoundId  = -1;

    public static int tickCount;
    public static long frameStartTime;
    public static int frameDelay;
    public static Graphics screenGraphics;

    public static int          currentState      = 0;
    public static int          counter;
    public static boolean dirty2      = false;
    public static int          lastMenuChoice    = -1;
    public static boolean      screenDirty;

    public static int          MAX_PALETTE       = 22;

    public static int          cameraX;
    public static int          cameraY;

    public static int          lifeCount;

    public static boolean      hintsEnabled      = true;

    public static int          levelTimer;
    public static int          scrollOffset;

    /**
     * Parallel to extraIds: where this is true, extraIds holds the extra's index (0 and 1),
     * otherwise -1.
     */
    public static boolean[]    hasExtra          = {false, false, true, false, false, true, false, false};
    public static byte[]       extraIds          = {-1, -1, 0, -1, -1, 1, -1, -1};

    static final int[] buttonRowsA = {
            0,  6, -1, 0,  6, -1, 4, 10, -1,
            0,  6, -1, 4, 10, 14,
            0,  6, -1, 2,  8, 14,
            2,  8, -1 };
    /**
     * The same layout as buttonRowsA with each non-negative entry one higher; -1 marks an empty
     * slot.
     */
    static final int[] buttonRowsB = {
            1,  7, -1, 1,  7, -1, 5, 11, -1,
            1,  7, -1, 5, 11, 15,
            1,  7, -1, 3,  9, 15,
            3,  9, -1 };
    static final int[] cursorOffsets = {0,0,0,1,0,0,0,0};
    static final int[] cursorSteps   = {0,9,18,24,30,39,48,57};

    public static int   actorCount;

    public static int[] actorIds;

    public static int bufferHeight;

    public static byte[][]  layerTiles;
    public static short[][] layerTileFlags;
    public static byte[][]  layerMaps;

    public static int[] layerHeights;

    public static int mapWidth;
    public static int mapHeight;
    public static Sprite[] sprites;

    public static int animBudget = 0;

    public static int bestLevel = 0;
    static boolean inRenderPass = false;
    public static int cursor;
    public static int cityIndex;
    public static int bestLevel2;

    private static Sprite backgroundSprite;

    public static Image   logoImage3;
    public static String[] menuItemLabels;

    public static Geometry fadeIn;
    public static Geometry fadeOut;
    public static Sprite overlaySprite;
    private static boolean introDone;
    private static int introFrame;

    public static Sprite cityBackdrop;

    public static int nextState;
    private static int savedCityIndex;
    private static String cityTitle;
    private static String listTitle;
    private static boolean listRedraw;
    static final int[] listItems;

    private static int lastLevel;
    private static int lastScore;

    public static int resumeMode;
    public static short stageStride;
    public static short[] stageTable;

    public static int animTicks;
    public static boolean animRunning;
    public static boolean animWaiting;
    public static int     animLastBudget;

    static Image bufferImage;
    static Graphics bufferGraphics;
    static int bufferDrawX;
    static int      bufferDrawY;
    static int          bufferViewW;
    static int          bufferViewH;
    public static int bufferOriginX;
    public static int bufferOriginY;

    static boolean musicOn;
    static boolean musicEnabled;
    static Player[] musicPlayers;
    static int      musicIndex;
    static int      musicIndexPrev;
    public static boolean badgeDismissed;

    /**
     * The black bands grow with introFrame until the whole 132x176 screen is black behind the
     * centred fade-in.
     */
    private static void drawIntro(Graphics g) {
        if (fadeIn != null) {
            refreshCache();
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
            fadeIn.paint(g, 66, 88);
            // Once the fade-in ends it is released and later calls draw only the static menu.
            if (fadeIn.finished) {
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
                if (fadeOut.paint(g, 72, 88)) {
                    fadeOut = null;
                    if (lastMenuChoice == 1) {
                        setScrollOffset(-1, 52);
                    } else if (cityIndex == 7) {
                        setScrollOffset(50, -1);
                    } else {
                        setScrollOffset(17, 52);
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
    private static void initMenuSprites() {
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
            fadeOut.setAnimation(0);
        }
        closeResource();
        cursor = 0;
        introFrame = 0;
        introDone = false;
    }

    /**
     * Keys are ignored while the fade-out still plays.
     */
    private static void handleBackKeys() {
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
                advanceLevel();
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

    private static void drawMenuItems(Graphics g) {
        if (currentState == 14) {
            drawBackground(g, 1);
            drawFrame(g);
            drawTextMenu(g, menuItemLabels, menuItemLabels.length, cursor, 66, 74, 14, 90);
        } else {
            refreshCache();
            drawTextMenu(g, menuItemLabels, menuItemLabels.length, cursor, 66, 74, 14, 80);
        }
        font.setPalette(2);
        font.drawString(g, messages[8], 66, 15, 17);
    }

    /**
     * Earlier checks win when several masks are pressed in one frame; 0 means no listed key.
     */
    private static void processKeyPress() {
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
        boolean consumed;
        if (consumed = handleKeyInput(keyAction)) {
            setState(13);
        }
    }

    /**
     * Each call draws the loading bar; the first call, with nextState 3, draws the backdrop and
     * wraps the city text.
     */
    private static void drawCityPreview(Graphics g, int loadPercent) {
        if (nextState == 3) {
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
            nextState = 1;
            // Both sprites are dropped once drawn; later calls only paint over the screen left by
            // this pass.
            cityBackdrop = null;
            backgroundSprite = null;
        } else if (nextState == 1 && sprites != null) {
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
                    nextState = 2;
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
        drawProgressBar(g, loadPercent);
    }

    // Progress bar filled to loadPercent out of 108.
    private static void drawProgressBar(Graphics g, int percent) {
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
        // The bar runs from x 21 to 111: percent 54 ends at 21 + 45 = 66, and percent 108 reaches
        // 111.
        g.drawLine(21, 161, 21 + (percent * 90) / 108, 161);
        g.setColor(savedColor);
    }

    /**
     * nextState runs 3, 0, 1, 2: set up the text, show it a page at a time, then one full redraw
     * with page arrows.
     */
    private static void drawMessagePanel(Graphics g) {
        // A positive currentSoundId forces a full frame redraw and is always reset to 0 by the
        // end.
        if (currentSoundId > 0) {
            g.setClip(0, 0, 132, 176);
            drawCityFrame(g);
        }
        if (nextState == 3) {
            g.setClip(0, 0, 132, 176);
            drawCityFrame(g);
            loadText(1);
            listTitle = font.wrapText(stringAt(cityIndex + 0), 114);
            startText(listTitle, true);
            Sprite.paginate(listTitle, 9);
            font.setPalette(2);
            font.drawString(g, messages[54], 66, 174, 33);
            nextState = 0;
        } else if (nextState == 0) {
            if (hasTimePassed(bestLevel, 10)) {
                font.setSpacing(4);
                inRenderPass = true;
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
                inRenderPass = false;
            }
            if (isTextEnd()) {
                nextState = 1;
                listRedraw = false;
            }
            font.setPalette(2);
            font.drawString(g, messages[54], 66, 174, 33);
        } else if (nextState == 1 || currentSoundId > 0) {
            g.setClip(0, 0, 132, 176);
            drawCityFrame(g);
            g.setColor(107508);
            // The arrows show only when a page exists above or below the current one.
            if (Sprite.pageIndex > 0) {
                g.fillTriangle(62, 42, 70, 42, 66, 38);
            }
            if (Sprite.pageIndex < Sprite.pageCount - 1) {
                g.fillTriangle(62, 141, 70, 141, 66, 145);
            }
            font.setSpacing(4);
            font.drawPage(g, listTitle, Sprite.pageIndex, 9, 54, 0);
            font.drawString(g, messages[84], 66, 174, 33);
            nextState = 2;
            currentSoundId = 0;
        }
        if (currentSoundId > 0) {
            currentSoundId = 0;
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
        int keyCode;
        if (backgroundSprite != null && backgroundSprite.isCached(1)) {
            backgroundSprite.uncache(1, 0, -1, -1);
        }
        if (font != null && font.isCached(2)) {
            font.uncache(2, 0, -1, -1);
        }
        if (cityBackdrop != null && cityBackdrop.isCached(0)) {
            cityBackdrop.uncache(0, 0, -1, -1);
        }
        switch (keyCode = pollKey(8)) {
        case 49184:
            switch (cursor) {
            case 0:
                // Resumes the recorded level when one exists, with a negative score taken as 0.
                if (lastLevel >= 0) {
                    cityIndex = lastLevel;
                    bestLevel2 = (lastScore >= 0 ? lastScore : 0);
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
                setCaption(messages[0]);
                setState(16);
                badgeDismissed = true;
                logoImage3 = null;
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
        int key;
        switch (key = pollKey(3)) {
        case 49184:
            switch (cursor) {
            case 0:
                clearInput();
                musicEnabled = !musicEnabled;
                if (musicEnabled) {
                    if (currentState == 14) {
                        stopFinishedSounds();
                        playSound(10);
                    } else if (currentState == 10) {
                        // musicOn is forced true only around this playSound(4) call and then
                        // restored.
                        boolean savedMusic = musicOn;
                        musicOn = true;
                        stopFinishedSounds();
                        playSound(4);
                        musicOn = savedMusic;
                    }
                } else {
                    stopSound(musicIndex);
                }
                break;
            case 1:
                clearInput();
                musicOn = !musicOn;
                if (musicOn) {
                    // The track restarts unless track 10 is already in the Player STARTED state
                    // (400).
                    if (musicIndex < 0 || musicIndex != 10 || musicPlayers[musicIndex].getState() != 400) {
                        stopFinishedSounds();
                        playSound(4);
                    }
                } else {
                    stopSound(musicIndexPrev);
                }
                break;
            case 2:
                hintsEnabled = !hintsEnabled;
                if (hintsEnabled) {
                    // Enabling gives a 1500 ms vibration; vibrate(0) stops any vibration in
                    // progress.
                    Display.getDisplay(GloftGRAW2.instance).vibrate(1500);
                } else {
                    Display.getDisplay(GloftGRAW2.instance).vibrate(0);
                }
                break;
            }

            // Labels are rebuilt after any toggle so each shows its current on/off word.
            menuItemLabels[0] = messages[32] + (musicEnabled ? ("  " + messages[33]) : ("  " + messages[34]));
            menuItemLabels[1] = messages[31] + (musicOn ? ("  " + messages[33]) : ("  " + messages[34]));
            menuItemLabels[2] = messages[25] + (hintsEnabled ? ("  " + messages[33]) : ("  " + messages[34]));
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

    private static void handleButtonPress() {
        int key;
        switch (key = pollKey(6)) {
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

    private static void drawItemList(Graphics g) {
        refreshCache();
        drawIndexedMenu(g, listItems, listItems.length, cursor, 66, 46, 14, 80);
    }

    private static void refreshCache() {
        clearScreen();
    }

    private static void resetAnimation() {
        animTicks      = 0;
        animRunning    = false;
        animWaiting    = false;
        animLastBudget = animBudget;
    }

    // After a delay from the stage table, raises the player's value back toward animBudget in steps.
    private static void updateAnimation() {
        if (Geometry.player != null) {
            // Only states 0 to 4, 22 and 23 take part; any other state clears the sequence.
            if ((Geometry.player.state < 0 || Geometry.player.state > 4) && Geometry.player.state != 22 && Geometry.player.state != 23) {
                resetAnimation();
                return;
            }
            // If the value fell since last tick, the delay starts over from idle.
            if (animLastBudget > Geometry.player.value) {
                animTicks   = 0;
                animRunning = false;
                animWaiting = false;
            }
            animLastBudget = Geometry.player.value;
        }
        if (animRunning) {
            animTicks++;
            // Entry +1 of the stage row is a delay in ticks; a value of 0 or less never ends the
            // delay.
            if (animTicks >= stageTable[bestLevel2 * stageStride + 1] && stageTable[bestLevel2 * stageStride + 1] > 0) {
                animRunning = false;
                animTicks   = 0;
                animWaiting = true;
            }
            return;
        }
        if (animWaiting) {
            int advanceStep;
            // Entry 0 of the stage row divides the budget into steps; budget 100 over 8 gives 12,
            // and a result of 0 is raised to 1 so the value still moves.
            if ((advanceStep = animBudget / stageTable[bestLevel2 * stageStride]) == 0) {
                advanceStep = 1;
            }
            if (Geometry.player != null) {
                if (!Geometry.player.hasReached(animBudget)) {
                    Geometry.player.raise(animBudget, advanceStep);
                } else {
                    animWaiting = false;
                }
            }
            return;
        }
        // Idle: once the value is below the budget, the delay phase begins; the order is delay,
        // then raise, then idle again.
        if (Geometry.player != null && !Geometry.player.hasReached(animBudget)) {
            animRunning = true;
            animTicks   = 0;
            animWaiting = false;
        }
    }

    /**
     * Returns to the state checkCancel saved in counter, with resumeMode 1.
     */
    private static void goBack() {
        cursor = 0;
        clearInput();
        resumeMode = 1;
        setState(counter);
    }

    /**
     * Saves the current state in counter before switching to 9, so goBack can return to it;
     * immediate forces this without a key.
     */
    private static boolean checkCancel(boolean immediate) {
        if (isJustPressed(65536) || immediate) {
            cursor  = 0;
            counter = currentState;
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
        resetSpriteTrack(2);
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
        applyViewport(originX, originY, 2, 8, 8, 4, 4);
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

}
