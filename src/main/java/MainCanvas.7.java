import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds all screen and game state in static fields; setState switches between numbered screens and
 * prepares each one on entry.
 */
public final class MainCanvas extends Canvas implements Runnable
{
    public static final byte[][] longAnimFrames = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}, {4, 16, 1}, {5, 16, 1},
            {6, 16, 1}, {7, 16, 1}};
    public static final byte[][] shortAnimFrames = {{0, 16, 1}, {1, 16, 1}, {2, 16, 1}, {3, 16, 1}};
    private static boolean redrawNeeded = true;
    static Sprite font = null;
    public static String[] auxStrings;
    public static int selectedItem = -1;
    public static int selectedOption = -1;
    public static GameObject[] gameObjects = new GameObject[3];
    public static String[] messages;
    static boolean gameRunning;
    static boolean gamePaused;
    static int tickCount;
    static int[] inputCodes = new int[4];
    static MainCanvas instance = null;
    public static boolean initialized = false;
    public static boolean firstRun = true;
    static int soundId = -1;
    public static int frameCount;
    public static long lastFrameTime;
    public static int levelTime;
    public static Graphics screenGraphics;
    public static int currentState = 0;
    public static int nextState;
    public static int previousState = currentState;
    public static boolean menuMusicPending = false;
    public static int lastMenuChoice = -1;
    public static int cursorIndex = 0;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static int scrollLimit;
    public static boolean hintsEnabled = true;
    public static int hudY = 117;
    static int[] spawnX = new int[4];
    static int[] spawnY = new int[4];
    static int spawnIndex;
    static int spawnCount;
    public static int score;
    public static byte[] mapData;
    public static int levelTimer;
    public static int mapWidth;
    static final int[] levelOffsets = {0, 9, 18, 24, 30, 39, 48, 57};
    public static Image[][] images;
    public static int[] imageIds;
    public static byte[] tileData;
    public static byte[] collisionData;
    public static int mapColumns;
    public static int mapRows;
    public static Sprite[] sprites;
    static int transitionTick = 0;
    public static int levelStartTime = 0;
    static int rightSoftKey;
    static int leftSoftKey;
    public static int cursor;
    public static int cityIndex;
    public static int[] levelScores;
    public static boolean difficultyUnlocked;
    public static int difficultyLevel;
    public static int bestLevel2;
    public static int[] worldLabelIds;
    public static int[][] bestTimes;
    private static Sprite backgroundSprite;
    private static int blinkTick;
    private static String helpText;
    private static int helpLines;
    private static int helpScroll;
    public static int helpSpeed;
    private static String scrollText;
    private static String logoText;
    private static int introTicks;
    private static Image logoImage4;
    public static Image logoImage3;
    public static boolean[] menuEnabled;
    public static final int[] mainMenuIds;
    public static String[] optionLabels;
    public static int newItemIndex;
    public static byte loadStep;
    static boolean[] menuVisible;
    private static boolean flatMenu;
    private static boolean markerVisible;
    public static GameObject fadeIn;
    public static Sprite bgSprite;
    public static GameObject bgTransition;
    public static GameObject fadeOut;
    public static Sprite overlaySprite;
    private static boolean introDone;
    private static int introFrame;
    private static final int[] mainItems;
    private static int menuX;
    private static int rowSpacing;
    private static int itemWidth;
    private static int menuY;
    public static int loadPhase;
    private static boolean levelReady;
    private static int lastLevel;
    private static int lastScore;
    static boolean musicOn;
    static boolean musicEnabled;
    public static boolean badgeDismissed;
    public static int deaths;
    static boolean bonusUnlocked;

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
        // The list holds every city from 0 up to cursorIndex, the highest one reached, hence
        // cursorIndex + 1 entries.
        switch(pollKey(cursorIndex + 1))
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
            setScrollOffset(-1, -1);
            break;

        case 0:
            setScrollOffset(-1, -1);
            break;

        case 1:
            levelReady = false;
            levelStartTime = levelTime;
            loadPhase = 3;
            setScrollOffset(-1, -1);
            break;

        case 2:
            overlaySprite = null;
            helpText = null;
            stopFinishedSounds();
            levelTimer = 0;
            loadPhase = 3;
            setScrollOffset(-1, -1);
            menuMusicPending = true;
            startLevel();
            break;

        case 3:
            setScrollOffset(-1, -1);
            break;

        case 4:
            // The object queue is emptied before the menu sprites are loaded.
            GameObject.queue = null;
            GameObject.queueSize = 0;
            loadSprites();
            cursor = 0;
            introFrame = 0;
            setScrollOffset(-1, -1);
            break;

        case 5:
            if(lastMenuChoice == 0)
            {
                // City 7 has no next city, so lastLevel becomes -1 and the main menu disables its
                // first entry.
                lastLevel = cityIndex < 7 ? cityIndex + 1 : -1;
                lastScore = bestLevel2;
            }
            // cursorIndex only ever rises, so replaying an earlier city keeps later ones
            // selectable.
            cursorIndex = cursorIndex >= cityIndex ? cursorIndex : cityIndex;
            if(cityIndex == 7)
            {
                // difficultyUnlocked becomes true only on the first clear of city 7, while
                // difficultyLevel is not yet 4; difficultyLevel then stays 4, so later clears
                // leave the flag false.
                if(difficultyLevel == 4)
                {
                    difficultyUnlocked = false;
                } else
                {
                    difficultyUnlocked = true;
                }
                difficultyLevel = 4;
            }
            setScrollOffset(-1, -1);
            // Keeps the highest score per difficulty row and city; the store comes before
            // saveProgress so the new record is written.
            if(bestTimes[bestLevel2][cityIndex] < currentScore())
            {
                bestTimes[bestLevel2][cityIndex] = (int) currentScore();
            }
            saveProgress();
            GameObject.queue = null;
            GameObject.queueSize = 0;
            loadResultScreen();
            break;

        case 6:
            break;

        case 7:
            setScrollOffset(48, 49);
            cursor = 0;
            break;

        case 9:
            transitionTick = 0;
            flatMenu = false;
            setScrollOffset(48, 49);
            cursor = 0;
            break;

        case 10:
            flatMenu = false;
            cursor = 0;
            // Labels are rebuilt from the current flags each time this screen opens, so they show
            // the present settings.
            optionLabels[0] = messages[32] + (musicEnabled ? "  " + messages[33] : "  " + messages[34]);
            optionLabels[1] = messages[31] + (musicOn ? "  " + messages[33] : "  " + messages[34]);
            optionLabels[2] = messages[25] + (hintsEnabled ? "  " + messages[33] : "  " + messages[34]);
            setScrollOffset(48, 49);
            break;

        case 11:
            setScrollOffset(18, 19);
            break;

        case 12:
            setScrollOffset(-1, -1);
            break;

        case 13:
            if(font != null && font.isPaletteDirty(2))
            {
                font.buildPalette(2, 0, -1, -1);
            }
            Stage.tick = 0;
            transitionTick = 0;
            setScrollOffset(48, -1);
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
            if(bonusUnlocked)
            {
                menuEnabled[3] = true;
            } else
            {
                menuEnabled[3] = false;
            }
            // menuVisible shares the menuEnabled array, so later writes to menuEnabled change what
            // pollKey and drawMenuItems skip.
            menuVisible = menuEnabled;
            saveProgress();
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
            optionLabels[1] = messages[31] + (musicOn ? "  " + messages[33] : "  " + messages[34]);
            optionLabels[2] = messages[25] + (hintsEnabled ? "  " + messages[33] : "  " + messages[34]);
            setScrollOffset(48, 49);
            cursor = 0;
            break;

        case 16:
            menuMusicPending = true;
            stopFinishedSounds();
            setScrollOffset(-1, -1);
            loadStep = 1;
            break;

        case 18:
            setScrollOffset(48, 49);
            cursor = 0;
            break;

        case 19:
            helpScroll = 0;
            helpSpeed = 2;
            setScrollOffset(-1, 49);
            loadHelpText();
            // Must follow loadHelpText, which produces the wrapped text whose lines are counted
            // here.
            helpLines = countLines(helpText);
            break;

        case 20:
        case 22:
            setScrollOffset(-1, 49);
            scrollText = messages[61];
            // Wrapped before paginating, so page breaks follow the wrapped lines.
            scrollText = font.wrapText(scrollText, 124);
            Sprite.paginate(scrollText, 9);
            break;

        case 21:
            loadText(0);
            messages = loadStrings(0, 87);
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
            setScrollOffset(18, 19);
            break;

        case 24:
            loadPhase = 3;
            messages[85] = font.wrapText(messages[85], 122);
            setScrollOffset(50, -1);
            break;

        default:
            setScrollOffset(-1, -1);
            break;
        }
        previousState = currentState;
        currentState = state;
    }

    private static void drawWorldMenu(Graphics g)
    {
        drawBackground(g, 1);
        drawFrame(g);
        drawMenuItems(g, levelScores, cursorIndex + 1, cursor, 66, 32, 14, 90);
    }

    private static void drawLevelMenu(Graphics g)
    {
        drawBackground(g, 1);
        drawFrame(g);
        drawMenuButton(g, messages[79], 5, 32, 122, false);
        drawMenuItems(g, worldLabelIds, difficultyLevel, cursor, 66, 67, 14, 90);
    }

    private static void handleMainMenuInput()
    {
        switch(pollKey(difficultyLevel))
        {
        case 49184:
            // The chosen row becomes bestLevel2, the first index into bestTimes when the level's
            // score is recorded.
            bestLevel2 = cursor;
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
            backgroundSprite.loadFrames(readResourceEntry(1, false), 0, 0);
            closeResource();
        }
        backgroundSprite.setPalette(frame);
        backgroundSprite.paintFrame(g, 0, 66, 88, 0, 0, 0);
    }

    private static void drawIntro2(Graphics g)
    {
        if(backgroundSprite == null)
        {
            try
            {
                backgroundSprite = new Sprite();
                openResource("/mm", false);
                backgroundSprite.loadFrames(readResourceEntry(1, false), 0);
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
        int i = blinkTick % 10;
        if(i >= 0 && i < 5)
        {
            font.setPalette(2);
            g.setColor(0);
            font.measureString(messages[3]);
            // The box is 2 px wider than the text on each side and centred on x 66: a 40 px string
            // gives a 44 px box starting at x 44.
            int iTextWidth = Sprite.stringWidth + 4;
            g.fillRect(66 - iTextWidth / 2, 147, iTextWidth, 13);
            font.drawString(g, messages[3], 66, 156, 17);
        }
        blinkTick++;
    }

    private static void handleIntroInput()
    {
        if(backgroundSprite != null && backgroundSprite.isPaletteDirty(1))
        {
            backgroundSprite.buildPalette(1, 0, -1, -1);
        }
        if(isJustPressed(16416))
        {
            setState(13);
        }
    }

    private static void drawHelpScroll(Graphics g)
    {
        drawBackground(g, 1);
        g.setClip(0, 0, 132, 176);
        font.setLineSpacing(4);
        font.setPalette(2);
        // The text's top starts at the bottom edge (y 176) and moves up by helpSpeed pixels per
        // frame.
        font.drawSubstring(g, helpText, 0, helpText.length(), 66, 176 - helpScroll, 1, true);
        helpScroll += helpSpeed;
        // Restarts once the text has scrolled past; with 20 lines that happens at helpScroll 316
        // (176 + 20 * 12 - 100).
        if((helpScroll - 176) >= helpLines * 12 - 100)
        {
            helpScroll = 0;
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

    private static void handleHelpInput()
    {
        if(isJustPressed(65536))
        {
            setState(13);
            helpText = null;
            return;
        }
        if(isJustPressed(2304))
        {
            // Down cycles the speed 1, 2, 3, 4, 1; from 0 it goes to 1.
            helpSpeed = helpSpeed % 4 + 1;
            return;
        }
        if(isJustPressed(1028))
        {
            // Up steps 4 to 3, 3 to 2, 2 to 1 and 1 to 0, so scrolling can be halted; from 0 it
            // goes to 3.
            helpSpeed = (helpSpeed + 3) % 4;
        }
    }

    private static void loadHelpText()
    {
        loadText(0);
        helpText = stringAt(60);
        clearStrings();
        String s = ((MIDlet) GloftGRAW2.instance).getAppProperty("MIDlet-Version");
        // The placeholder is 7 characters long, hence index + 7. The text must contain it, since
        // indexOf returns -1 otherwise and substring then throws.
        int index = helpText.indexOf("%VVVVVV");
        helpText = new StringBuffer().append(helpText.substring(0, index)).append(s).append(helpText.substring(index + 7)).toString();
        // Wrapping runs after substitution, so the version string's length counts toward the line
        // breaks.
        helpText = font.wrapText(helpText, 128);
    }

    private static void drawCredits(Graphics g, boolean drawBackgroundFrame)
    {
        if(drawBackgroundFrame)
        {
            drawBackground(g, 1);
        } else
        {
            refreshCache();
        }
        font.setLineSpacing(4);
        font.setPalette(2);
        font.drawString(g, messages[9], 66, 15, 17);
        font.setPalette(2);
        font.drawPage(g, scrollText, Sprite.currentPage, 66, 88, 3);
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

    private static void handleCreditsInput()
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

    private static void drawLogoFade(Graphics g)
    {
        int i = 5;
        clearScreen();
        g.setClip(0, 0, 132, 176);
        // Ticks 0 to 9 show the logo image with message 63; at tick 10 the text is wrapped and
        // paginated once and the image is released.
        if(introTicks == 10)
        {
            font.setLineSpacing(2);
            logoText = font.wrapText(logoText, 128);
            Sprite.paginate(logoText, 25);
            logoImage4 = null;
        } else
        if(introTicks == 0)
        {
            font.setLineSpacing(5);
            i = 20;
        }
        if(introTicks < 10)
        {
            font.drawSubstring(screenGraphics, messages[63], 0, messages[63].length(), 66, 93, 17, false);
            screenGraphics.setClip(0, 0, 132, 176);
            screenGraphics.drawImage(logoImage4, 66, 43, 17);
            return;
        }
        font.drawPage(screenGraphics, logoText, Sprite.currentPage, 66, 88 + i, 3);
    }

    private static void updateLogoFade()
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
            logoImage4 = null;
            logoText = null;
            messages[63] = null;
            messages[62] = null;
        }
    }

    private static void drawLoadingScreen2(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.setColor(0xFFFFFF);
        font.drawString(g, messages[2], 66, 88, 17);
    }

    private static void handleSaveDialogInput() throws Exception
    {
        if(font != null && font.isPaletteDirty(2))
        {
            font.buildPalette(2, 0, -1, -1);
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
            musicOn = false;
            musicEnabled = false;
            stopFinishedSounds();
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
        int cnt = count;
        int y = startY;
        for(int i = 0; i < cnt; i++)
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
            if(!badgeDismissed && labelIds[i] == 7 && tickCount % 10 > 3)
            {
                // The badge shows while tickCount % 10 is 4 to 9, six ticks of every ten; the
                // image is loaded on first use.
                if(logoImage3 == null)
                {
                    try
                    {
                        logoImage3 = Image.createImage("/new.png");
                    }
                    catch(Exception e) { }
                }
                g.drawImage(logoImage3, cx + 38, y + 3, 17);
                // Forces another frame so the badge keeps blinking when nothing else changes.
                redrawNeeded = true;
            }
            y += lineHeight;
        }
    }

    private static void drawTextMenu(Graphics g, String items[], int count, int activeIndex, int centerX, int startY, int lineHeight, int itemWidth)
    {
        int cnt = count;
        int y = startY;
        for(int i = 0; i < cnt; i++)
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

    private static void drawPlayerMarker(Graphics g)
    {
        // player position is in 8.8 fixed point
        int px = GameObject.player.position[0];
        int py = GameObject.player.position[1];
        // Position is 8.8 fixed point, so >> 8 gives pixels: 0x1200 becomes 18. The marker sits 23
        // px above that point.
        int sx = (px >> 8) - cameraX - 0;
        int sy = (py >> 8) - cameraY - 8 - 15;
        // No marker while cameraY is below 1450.
        if(cameraY < 1450)
        {
            markerVisible = false;
            return;
        }
        sprites[2].paintModuleFrame(g, 56, 0, sx, sy, 0, 0, 0);
    }

    private static void loadSprites()
    {
        // One open/close pair brackets every read, so entries 1 to 3 all come from /mm. Each
        // object is built only if null, so those released by handleFadeMenuInput are rebuilt and
        // the rest are reused.
        openResource("/mm", false);
        if(backgroundSprite == null)
        {
            backgroundSprite = new Sprite();
            backgroundSprite.loadFrames(readResourceEntry(1, false), 0, 0);
            backgroundSprite.setPalette(1);
        }
        if(fadeIn == null)
        {
            fadeIn = new GameObject();
            fadeIn.setSprite(backgroundSprite, 1);
        }
        if(bgSprite == null)
        {
            bgSprite = new Sprite();
            bgSprite.loadFrames(readResourceEntry(2, false), 0, 0);
        }
        if(bgTransition == null)
        {
            bgTransition = new GameObject();
            bgTransition.setSprite(bgSprite, 0);
        }
        if(overlaySprite == null)
        {
            overlaySprite = new Sprite();
            overlaySprite.loadFrames(readResourceEntry(3, false), 0, 0);
        }
        if(fadeOut == null)
        {
            fadeOut = new GameObject();
            fadeOut.setSprite(overlaySprite, 0);
            // The closing animation plays once; drawFadeTransition drops it when drawAndUpdate
            // returns true.
            fadeOut.setLoopCount(1);
        }
        closeResource();
        introDone = false;
        introFrame = 0;
    }

    private static void drawFadeTransition(Graphics g)
    {
        introFrame++;
        if(fadeIn != null)
        {
            refreshCache();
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
            backgroundSprite.paintModuleFrame(g, 1, 7, 66, 88, 0, 0, 0);
            // The menu is drawn only after fadeOut is gone, and handleFadeMenuInput ignores keys
            // until then.
            if(fadeOut != null)
            {
                if(fadeOut.drawAndUpdate(g, 72, 88))
                {
                    fadeOut = null;
                    overlaySprite = null;
                    setScrollOffset(48, -1);
                    return;
                }
            } else
            {
                bgTransition.drawAndUpdate(g, 66, 80);
                drawFadeMenu(g);
            }
        }
    }

    private static void drawFadeMenu(Graphics g)
    {
        drawMenuItems(g, mainItems, mainItems.length, cursor, menuX, menuY, rowSpacing, itemWidth);
    }

    private static void handleFadeMenuInput()
    {
        if(fadeOut != null)
        {
            return;
        }
        switch(pollKey(mainItems.length))
        {
        case 49184:
            // Every choice releases the menu's sprites first so loadSprites rebuilds them next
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
                    lastScore = bestLevel2;
                }
                cursorIndex = cursorIndex >= cityIndex ? cursorIndex : cityIndex;
                setState(13);
                return;

            default:
                return;
            }

        default:
            break;
        }
    }
}
