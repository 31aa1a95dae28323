import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    /**
     * loadMessage reads [0] of a row as the stringTable index. resetTabs reads [1] as the
     * animation for hudActors[0]. Example: {3,16,1} gives string 3 and animation 16.
     */
    public static final byte[][] frameTable = {{0,16,1},{1,16,1},{2,16,1},{3,16,1},{4,16,1},{5,16,1},{6,16,1},{7,16,1}};
    public static final byte[][] BUTTON_FRAMES = {{0,16,1},{1,16,1},{2,16,1},{3,16,1}};
    /**
     * The first index is activeMode and the second is the message index.
     */
    public static final byte[][][] ALL_FRAMES = {frameTable, MainCanvas.bonusFrames, MainCanvas.bossFrames, MainCanvas.dropFrames, MainCanvas.endFrames, MainCanvas.flashFrames, BUTTON_FRAMES, MainCanvas.EMPTY_FRAMES};
    public static int[] actorFlags;
    static boolean firstRun2 = true;
    static Sprite[] fontSprites = new Sprite[2];
    static Sprite font = null;
    public static boolean paused;
    public static String[] stringTable;
    public static int currentLevel = -1, messageStep = -1;
    public static Geometry[] hudActors = new Geometry[3];
    public static String[] messages;
    static int[] innerBoundsFx = new int[4];
    public static boolean soundEnabled = true;
    static int currentSoundId = -1;
    public static int levelCount;
    public static long clockStart;
    public static int frameCount;
    public static Graphics screenGraphics;
    public static int currentState = 0;
    public static long tickDelay = 300L;
    static String pendingText;
    static int textStart, textPos;
    static int[] pathBuffer;
    static byte[][] dataTable;
    static InputStream dataStream;
    public static int maxFields = 20, maxActors = 400, maxSprites = 22;
    public static int cameraMode, cameraX, cameraY, scrollX, scrollY, activeMode;
    static int bgMode;
    public static byte[] levelData;
    public static int mapWidth, mapHeight;
    static int commandCount, cursorState;
    public static Sprite[] sprites;
    static boolean musicPlaying;
    static int animFrame;
    static int camY;
    static int camTargetX, camTargetY;
    static Geometry[] actors;
    static final int[][] barColors = {{7525837,5480088},{16719904,14684176}};
    static int alarmLevel = 0;
    public static final int[][] warnColors = {{1543424,2817792},{8928512,16740864},{6750208,16711680}};
    public static boolean isFrozen = false;
    public static int tabMode = -1;
    public static int bestLevel = 0;
    public static byte[] currentFrame;
    public static String textBuffer, currentText;
    public static int spawnX, currentSegment;
    public static Sprite hudSprite = null;
    public static byte musicVolume = 0;
    public static Geometry cursorSprite = null;
    public static int[][] cursorRange = {{103167,290921},{133887,334441}};
    public static Geometry bossActor = null;
    public static boolean overlayOpen = false, overlayPending = false;
    public static boolean miniMapEnabled = true, miniMapLocked = false;
    static int textOffset = 0, textIndex = 0, textFlag = 0;
    static int textTick = 0, textEndTick = 0;
    static boolean textPaged = false;
    static String textContent = null;
    static int lineCount;
    static boolean inRenderPass = false;
    public static boolean miniMapOpen = false;
    public static int miniMapTimer;
    public static Geometry miniMapSprite = null;
    public static final int[] colorsNormal = {12918045,16752672,16752672,10491928}, colorsAlt = {12918045,3340850,3340850,10491928}, colorsWarn = {12918045,16720932,16720932,10491928}, colorsDim = {3435320,16777215,16777215,2311205}, colorsHot = {16592360,16711680,16711680,16253919};
    public static int mapCenterX, mapCenterY, mapMaxX, mapMaxY;
    public static Image logoImage2;
    public static Graphics miniGraphics;
    static int miniMapX = 99;
    static int clipX, clipY, clipW, clipH;
    public static String numberString;
    public static int[] digits;
    public static boolean digitsDirty;
    public static int digitCount;
    static int scrollOffX, scrollOffY;

    /* Полоса с цветом по порогу; при 40 и ниже мигает */
    private static void drawHighlightBar(Graphics g, int x, int y, int w, int pct) {
        int[] region = null;
        boolean anim = true;
        int[] col;
        // Above 60 uses the first colour pair and 41..60 the second. At 40 or below the bar is
        // drawn only when frameCount%6 is 4 or 5, i.e. on 2 of every 6 frames.
        if (pct > 60) col = warnColors[0];
        else if (pct > 40) col = warnColors[1];
        else { col = warnColors[2]; anim = frameCount % 6 > 3; }
        if (anim) {
            // The bar is 4 px tall: rows 0 and 3 use the edge colour, and rows 1..2 the fill
            // colour.
            g.setColor(col[0]); g.fillRect(x, y, w, 1); g.fillRect(x, y+3, w, 1);
            g.setColor(col[1]); g.fillRect(x, y+1, w, 2);
        }
    }

    private static void drawProgressBar(Graphics g, int x, int y, int w) {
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
                    // bestLevel records the frame of the reset. drawTabs waits 20 from it before
                    // printing text.
                    bestLevel = frameCount;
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
    private static boolean loadMessage(int levelIndex, int d2) {
        // A null row means no message. levelIndex must still be inside the row array for
        // activeMode.
        if (ALL_FRAMES[activeMode][levelIndex] == null) return false;
        currentLevel = levelIndex;
        messageStep = 0;
        boolean paged = false;
        // Bits 8..15 of d2 pick paged text. Example: d2=0x0100 gives flag 1, so the text is paged.
        int flag = (d2 >> 8) & 0xFF;
        if (flag > 0) paged = true;
        setMessageText(stringTable[ALL_FRAMES[activeMode][currentLevel][messageStep+0]], font);
        currentSegment = 0;
        textBuffer = getMessageSegment(currentSegment);
        startText(textBuffer, paged);
        currentFrame = ALL_FRAMES[activeMode][currentLevel];
        resetTabs();
        return true;
    }

    private static void setMessageText(String text, Sprite spr) {
        hudSprite = spr;
        currentText = spr.wrapText(text, 75);
        Sprite.measure(currentText, 2);
        spawnX = Sprite.segCount;
    }

    private static String getMessageSegment(int index) {
        // Asking past the last segment returns null instead of indexing segStarts.
        if (hudSprite == null || spawnX < (index+1)) {
            Log.logTrace("Mstring is over");
            return null;
        }
        // segStarts holds start/end pairs, so segment i is [2i, 2i+1). These are shared statics,
        // so another Sprite.measure call in between replaces them.
        return currentText.substring(Sprite.segStarts[index*2], Sprite.segStarts[index*2+1]);
    }

    private static boolean isLastSegment(int index) {
        return spawnX == index+1;
    }

    private static boolean canAdvanceTab() {
        // This blocks only while hudActors[1] is in state 12 and not alive. Any other state lets
        // the tabs advance at once.
        if (hudActors[1].stateCode == 12) {
            return hudActors[1].alive ? true : false;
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
            if (hasTimePassed(bestLevel, 20)) {
                font.setAnimation(4); font.setFrame(0);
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
        cursorSprite.draw(g, sx, sy);
    }

    private static boolean canShowCursor() {
        if (activeMode != 0) return false;
        // Once markReady has set musicVolume to 1, the cursor stays hidden.
        if (musicVolume == 1) return false;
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

    public static boolean isSelectedTarget(Enemy v) {
        if (activeMode != 0) return false;
        int targetIndex = Geometry.player.flags[6];
        int count = Geometry.enemies.length;
        for (int i = 0; i < count; i++) {
            // Matching is by reference, and the index must equal player.flags[6]. An index outside
            // the array matches nothing.
            if (v != Geometry.enemies[i]) continue;
            if (i == targetIndex) return true;
        }
        return false;
    }

    public static void markReady() {
        if (activeMode != 0) return;
        // This only moves 0 to 1; other values are kept.
        if (musicVolume == 0) musicVolume = 1;
    }

    private static int getPlayerValue() {
        return ((GameWorld) Geometry.player).sizes[1];
    }

    private static void updateStateMachine() {
        if (activeMode != 0) return;
        if (!miniMapEnabled) return;
        if (!miniMapLocked) {
            // This cycles pending, then open, then disabled. Pending starts when the player value
            // is above 0, and the first key press opens it. The second key press clears
            // miniMapEnabled, which stops both this update and drawStateOverlay.
            if (overlayPending) {
                if (isJustPressed(262144) == true) {
                    overlayPending = false;
                    overlayOpen = true;
                    // Clearing bossActor makes drawStateOverlay rebuild it the next time pending
                    // is set.
                    bossActor = null;
                }
            } else if (overlayOpen) {
                if (isJustPressed(32) == true) {
                    overlayPending = false;
                    overlayOpen = false;
                    miniMapEnabled = false;
                    cursorSprite = null;
                    bossActor = null;
                }
            } else {
                int v = getPlayerValue();
                if (!(v <= 0)) {
                    overlayPending = true;
                }
            }
        }
    }

    private static void drawStateOverlay(Graphics g) {
        if (activeMode != 0) return;
        if (!miniMapEnabled) return;
        if (!miniMapLocked) {
            if (overlayPending) {
                if (bossActor == null) {
                    bossActor = new Geometry();
                    bossActor.setSprite(sprites[2], 52);
                }
                int px = Geometry.player.position[0];
                int py = Geometry.player.position[1];
                int sx = (px >> 8) - cameraX -  0 + 20;
                int sy = (py >> 8) - cameraY - 8 - 5;
                bossActor.draw(g, sx, sy);
            } else if (overlayOpen) {
                if (cursorSprite == null) {
                    cursorSprite = new Geometry();
                    cursorSprite.setSprite(sprites[2], 50);
                }
                int px = Geometry.player.position[0];
                int py = Geometry.player.position[1];
                int sx = (px >> 8) - cameraX -  0 + 20;
                int sy = (py >> 8) - cameraY - 8 - 5;
                cursorSprite.draw(g, sx, sy);
            }
        }
    }

    /* Выставляет кадр спрайта и рисует его */
    public static final void drawSprite(Graphics g, int spriteIndex, int anim, int style, int x, int y, int frame, int flags) {
        // The frame is set right before each draw because one Sprite serves several callers.
        sprites[spriteIndex].setFrame(frame);
        sprites[spriteIndex].draw(g, anim, style, x, y, flags, 0, 0);
    }

    private static void tickTimers() {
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
        boolean prev = isFlagSet(bbox, curX >> 12, curY >> 12);
        for (int i = 0; i < step; i++) {
            curX += stepX;
            curY += stepY;
            boolean inside = isFlagSet(bbox, curX >> 12, curY >> 12);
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
    private static void drawText(Sprite sprite, Graphics g, int x, int y, int color) {
        if (textContent == null) return;
        String txt = textContent;
        if (hasTimePassed(textTick, textFlag)) {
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
            if (ch == ' ') textFlag = 2;
            else if (ch == '\n') textFlag = 2;
            else textFlag = 1;
        }
        sprite.drawText(g, txt, textOffset, textIndex + 1, x, y, color, false);
    }

    private static boolean drawTextPaged(Sprite sprite, Graphics g, int x, int y, int maxLines, int color) {
        if (textContent == null) return true;
        String txt = textContent;
        if (hasTimePassed(textTick, 0)) {
            textTick = frameCount;
            if (textIndex < txt.length() - 1) {
                textIndex++;
                if (inRenderPass) {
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
                textFlag = 2;
            } else if (ch == '\n') {
                textFlag = 2;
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
                textFlag = 1;
            }
        }
        sprite.drawText(g, txt, textOffset, textIndex + 1, x, y, color, false);
        return true;
    }

    private static void startText(String t, boolean paged) {
        textPaged = paged;
        setText(t);
    }

    private static void setText(String s) {
        textContent = s;
        textOffset = 0;
        textIndex = 0;
        textFlag = 0;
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
                            || dot.type == 104 && dot.flags[1] != 0 && dot.state != 0) {
                        colors = getDotColors(dot);
                        if (dot.type == 104) {
                            if (dot.flags[1] != 0) {}
                        } else if (Enemy.timer <= 50) {}
                    }
                } else if (dot.type == 36) {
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
        logoImage2 = Image.createImage(32, 32);
        miniGraphics = logoImage2.getGraphics();
        prepareMiniMap(1);
        // The clip matches the inner 30x30 frame drawn by drawMiniMap at (miniMapX, 10).
        clipX = miniMapX;
        clipY = 10;
        clipW = 30;
        clipH = 30;
    }

    private static void drawMiniMapView(int mapCx, int mapCy) {
        updateScroll(mapCx, mapCy, 1, 2, 2, 16, 16);
    }

    /* Перерисовка клеток [x, w) x [y, h) в буфер миникарты */
    private static void renderMiniMapRegion(int x, int y, int w, int h) {
        // w and h are exclusive end tiles clamped to the map. An empty range draws nothing.
        if (w > mapWidth) w = mapWidth;
        if (h > mapHeight) h = mapHeight;
        if (x == w || y == h) return;
        /* Draw into 32x32 logoImage2 */
        miniGraphics.setClip(0, 0, 32, 32);
        for (int i = x; i < w; i++) {
            for (int j = y; j < h; j++) {
                renderMapTile(i, j);
            }
        }
    }

    private static void renderMapTile(int i, int j) {
        // Each tile is 2 px apart but filled 3x3, so neighbours overlap by one pixel. The %32
        // wraps the buffer every 16 tiles, which is why drawMiniMapTiles splits it into four
        // pieces.
        int px = i * 2 % 32, py = j * 2 % 32;
        miniGraphics.setColor(2991532);
        miniGraphics.fillRect(px, py, 3, 3);
        // Tiles without flag 8 are drawn over in the second colour.
        if (!hasTileFlags(i, j, 8)) {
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
        g.drawImage(logoImage2, dx, dy, 20);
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

    private static void setScrollOffset(int x, int y) {
        scrollOffX = x;
        scrollOffY = y;
    }
}
