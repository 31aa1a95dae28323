import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    public static final byte[][] frameTable = {
            {0, 16, 1},
            {1, 16, 1},
            {2, 16, 1},
            {3, 16, 1},
            {4, 16, 1},
            {5, 16, 1},
            {6, 16, 1},
            {7, 16, 1},
    };

    public static final byte[][] BUTTON_FRAMES = {
            {0, 16, 1},
            {1, 16, 1},
            {2, 16, 1},
            {3, 16, 1},
    };

    public static final byte[][] EMPTY_FRAMES = new byte[0][];

    public static final byte[][][] ALL_FRAMES = {
            frameTable,
            MainCanvas.frameTableB,
            MainCanvas.frameTableC,
            MainCanvas.frameTableD,
            MainCanvas.frameTableE,
            MainCanvas.frameTableF,
            BUTTON_FRAMES,
            EMPTY_FRAMES
    };

    public static int[] actorFlags;

    static boolean firstRun2 = true;
    static Sprite[] fontSprites = new Sprite[2];
    static Sprite font = null;

    public static boolean paused;

    static int frameCounter;
    static int[] innerBoundsFx = new int[4];

    static MainCanvas instance = null;

    public static boolean dirty = false;
    public static Graphics screenGraphics;

    public static boolean dirty2 = false;

    public static boolean animating;
    public static int pendingTile;

    public static int viewY;
    public static int offsetX;
    public static int offsetY;

    public static int cameraX;
    public static int cameraY;

    public static int activeMode;

    /**
     * Indexed by activeMode; selects whether updateScroll tracks the buffer span for layer 0.
     */
    public static boolean[] hasExtra = {false, false, true, false, false, true, false, false};

    public static int[] layerWidths;
    public static byte[] collisionBits;
    public static int mapWidth;
    public static int mapHeight;
    static int[] lastPixelX = new int[3];
    static int[] lastPixelY = new int[3];
    static int[] lastCellX = new int[3];
    static int[] lastCellY = new int[3];
    static int pendingLevel;

    static int bgMode;

    static int pendingCount;

    static int menuLeft;
    static int menuTop;
    static int commandCount;

    static Image backBuffer;

    static Graphics backGraphics;

    static byte[] levelActorData;

    static boolean musicPlaying;
    static boolean taskBlocked;

    static int taskIndex;
    static int animFrame;
    static int scriptEnd;
    static int opPos;
    static int opCount;
    static int waitFrames;

    static int camX;
    static int camY;
    static int camTargetX;
    static int camTargetY;
    static int camMoveFrames;

    static GameObject[] actors;

    static int[] actorAux;

    private static boolean heroLocked;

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

    private static void resetSpriteTrack(int layer) {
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
        resetSpriteTrack(0);
        // The output window is x 0, y 8, 132 wide and 147 high; drawViewSection clips every piece
        // to it.
        pendingCount = 0;
        menuLeft = 8;
        menuTop = 132;
        commandCount = 147;
    }

    private static void updateScroll(int pixelX, int pixelY, int layer, int tileWidth, int tileHeight, int cols,
                                     int rows) {
        int cellX = pixelX / tileWidth;
        int cellY = pixelY / tileHeight;

        if (layer == 0 && hasExtra[activeMode]) {
            // For layer 0 in modes flagged in hasExtra, these loops keep the 132 by 147 output
            // window inside a 152 by 160 span that starts at these two values. The span moves in
            // 8-pixel steps, and the downward steps stop once the value is no longer positive.
            for (; pixelX + 132 > pendingLevel + 152; pendingLevel += 8)
                ;
            for (; pixelX < pendingLevel && pendingLevel > 0; pendingLevel -= 8)
                ;
            for (; pixelY + 147 > bgMode + 160; bgMode += 8)
                ;
            for (; pixelY < bgMode && bgMode > 0; bgMode -= 8)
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

    private static void redrawBorders() {
        // The camera offset modulo the buffer size splits the ring into four pieces. For cameraX
        // 200, w1 is 48, so buffer columns 48-151 go to screen x 0-103 and columns 0-47 follow at
        // x 104.
        int w1 = cameraX % 152;
        int h1 = cameraY % 160;
        int w2 = 152 - w1;
        int w3 = w1;
        int h2 = 160 - h1;
        int h3 = h1;
        // Screen rows start 8 pixels down, and every piece is clipped to the output window set in
        // initBackBuffer.
        drawViewSection(0, 8, w2, h2, 0 - w1, 8 - h1);
        drawViewSection(0 + w2, 8, w3, h2, 0 + w2, 8 - h1);
        drawViewSection(0, 8 + h2, w2, h3, 0 - w1, 8 + h2);
        drawViewSection(0 + w2, 8 + h2, w3, h3, 0 + w2, 8 + h2);

    }

    private static void drawViewSection(int x, int y, int width, int height, int srcX, int srcY) {
        drawClippedImage(screenGraphics, backBuffer, pendingCount, menuLeft, menuTop, commandCount, x, y, width, height, srcX, srcY);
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

        Log.write(message);

    }

    static boolean startScript(int taskIdx) {
        logTrace("StartTask(" + taskIdx + ")");
        // This is set even when the index is negative, so a later stopScript still runs.
        if (!musicPlaying) {
            musicPlaying = true;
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
            animFrame = 1;
            // After one skipped byte, levelActorData holds tasks as a 2-byte little-endian length
            // followed by that many bytes. With lengths 10 and 4, task 0 runs from 3 to 13 and
            // task 1 from 15 to 19.
            scriptEnd = readShortLE(levelActorData, animFrame);
            while (taskIndex < taskIdx) {
                taskIndex++;
                animFrame += 2 + scriptEnd;
                scriptEnd = readShortLE(levelActorData, animFrame);
            }
            animFrame += 2;
            logTrace("TaskLength: " + scriptEnd + " bytes");
            // From here on scriptEnd is an absolute end offset, not a length.
            scriptEnd += animFrame;
            opPos = animFrame;
            opCount = 0;
            waitFrames = 0;
            camTargetX = 0;
            camTargetY = 0;
            camMoveFrames = 0;
            // Starting a task discards all actors and animation bases of the previous one.
            actors = new GameObject[150];
            actorAux = new int[32];
            camX = toFixed(cameraX);
            camY = toFixed(cameraY);
            taskBlocked = false;
            return true;
        }
    }

    private static void runScriptSlice() {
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
        if (!musicPlaying) {
            return;
        } else {
            logTrace("StopTask()");
            musicPlaying = false;
            actors = null;
            actorAux = null;
            return;
        }
    }

    private static void runScriptFrame() {
        executeOps(false);
    }

    private static void executeOps(boolean flag) {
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
            GameObject part = actors[i];
            // Actors with flag 0x20000000 stay in the table but are not updated.
            if (part != null && (part.flags & 0x20000000) == 0) {
                part.update();
            }
        }

        do {
            if (waitFrames > 0) {
                waitFrames--;
                // In fast mode the wait is dropped but this call still returns; the caller's loop
                // resumes the script.
                if (flag) {
                    waitFrames = 0;
                }
                return;
            }
            if (opPos >= scriptEnd) {
                return;
            }
            int lastPos = opPos;
            byte code = levelActorData[opPos++];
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
                    int taskIdx = levelActorData[opPos++] & 0xff;
                    startScript(taskIdx);
                    // Returns at once; the newly started task runs from the next call.
                    return;

                case 42: // '*'
                    int waitTime = levelActorData[opPos++] & 0xff;
                    logTrace("Wait(" + waitTime + ");");
                    waitFrames = waitTime;
                    break;

                case 41: // ')'
                    int actorIdx = levelActorData[opPos++] & 0xff;
                    logTrace("WaitEndAnim(" + actorIdx + ");");
                    if (flag || actors[actorIdx].animDone) {
                        break;
                    }
                    // Rewinds to the opcode and undoes the count, so the same instruction is
                    // retried each frame until the animation is done.
                    opPos = lastPos;
                    opCount--;
                    return;

                case 43: // '+'
                    int eventType = levelActorData[opPos++] & 0xff;
                    int eventParam = levelActorData[opPos++] & 0xff;
                    logTrace("Event(" + eventType + ", " + eventParam + ");");
                    triggerEvent(eventType, eventParam);
                    break;

                case 21: // '\025'
                    int actorCreateIdx = levelActorData[opPos++] & 0xff;
                    int actorCreateType = levelActorData[opPos++] & 0xff;
                    int actorCreateAnim = levelActorData[opPos++] & 0xff;
                    short actorCreateX = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    short actorCreateY = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    int actorCreateParam = levelActorData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorCreateIdx + "].New(" + actorCreateType + ", " + actorCreateAnim + ", " + actorCreateX + ", " + actorCreateY + ", " + actorCreateParam + ");");
                    actors[actorCreateIdx] = new GameObject(actorCreateAnim, actorCreateX, actorCreateY);
                    break;

                case 22: // '\026'
                    int actorDeleteIdx = levelActorData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorDeleteIdx + "].Delete();");
                    actors[actorDeleteIdx] = null;
                    break;

                case 27: // '\033'
                    int actorSetAnimIdx = levelActorData[opPos++] & 0xff;
                    int actorSetAnimVal = levelActorData[opPos++] & 0xff;
                    int actorSetAnimSlot = levelActorData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorSetAnimIdx + "].SetAnimEx(" + actorSetAnimVal
                            + ", " + actorSetAnimSlot + ");");
                    // The final animation is the operand plus the base stored in that slot by
                    // opcode 46.
                    actors[actorSetAnimIdx].setAnim(actorSetAnimVal + actorAux[actorSetAnimSlot]);
                    break;

                case 29: // ('\035')
                    int getAnimIdx = levelActorData[opPos++] & 0xff;
                    logTrace("Sprite[" + getAnimIdx + "].ApplyAnimOff();");
                    break;

                case 26: // '\032'
                    int actorAnimIdx = levelActorData[opPos++] & 0xff;
                    int actorAnimVal = levelActorData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorAnimIdx + "].SetAnim(" + actorAnimVal + ");");
                    actors[actorAnimIdx].setAnim(actorAnimVal);
                    break;

                case 33: // '!'
                    int actorPalIdx = levelActorData[opPos++] & 0xff;
                    int actorPalVal = levelActorData[opPos++] & 0xff;
                    logTrace("Sprite[" + actorPalIdx + "].SetPalette(" + actorPalVal + ");");
                    actors[actorPalIdx].palette = actorPalVal;
                    break;
                case 30: // '\036'
                    int actorPosIdx = levelActorData[opPos++] & 0xff;
                    short actorPosX = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    short actorPosY = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    logTrace("Sprite[" + actorPosIdx + "].SetPos(" + actorPosX + ", " + actorPosY + ");");
                    // Positions and speeds are stored in 8.8 fixed point, so SetPos(3, 4) stores
                    // 768 and 1024.
                    actors[actorPosIdx].pos[0] = actorPosX << 8;
                    actors[actorPosIdx].pos[1] = actorPosY << 8;
                    break;
                case 31: // '\037'
                    int actorSetSpeedIdx = levelActorData[opPos++] & 0xff;
                    short actorVelX = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    short actorVelY = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    actors[actorSetSpeedIdx].velX = actorVelX << 8;
                    actors[actorSetSpeedIdx].velY = actorVelY << 8;
                    logTrace("Sprite[" + actorSetSpeedIdx + "].SetSpeed(" + actorVelX + ", " + actorVelY + ");");
                    break;
                case 23: // '\027'
                    int actorAddDataIdx = levelActorData[opPos++] & 0xff;
                    int flagBits = readIntLE(levelActorData, opPos);
                    opPos += 4;
                    logTrace("Sprite[" + actorAddDataIdx + "].AddFlags(0x" + Integer.toHexString(flagBits) + ");");
                    actors[actorAddDataIdx].flags |= flagBits;
                    break;

                case 24: // '\030'
                    int actorClearDataIdx = levelActorData[opPos++] & 0xff;
                    flagBits = readIntLE(levelActorData, opPos);
                    opPos += 4;
                    logTrace("Sprite[" + actorClearDataIdx + "].RemoveFlags(0x" + Integer.toHexString(flagBits) + ");");
                    actors[actorClearDataIdx].flags &= ~flagBits;
                    break;

                case 11: // '\013'
                    short camMoveX = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    short camMoveY = readShortLE(levelActorData, opPos);
                    opPos += 2;
                    int camMoveTime = levelActorData[opPos++] & 0xff;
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
                    int actorAuxSlot = levelActorData[opPos++] & 0xff;
                    int actorAuxVal = levelActorData[opPos++] & 0xff;
                    logTrace("SetAnimBase(" + actorAuxSlot + ", " + actorAuxVal + ");");
                    actorAux[actorAuxSlot] = actorAuxVal;
                    break;
            }
        } while (opPos != scriptEnd);
        logTrace("--- END ---");

    }

    private static void logNotice(String message) {
        Log.write(message);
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
                    heroLocked = true;
                    return;

                case 1:
                    GameWorld.unlockHero();
                    return;

                case 2:
                    // Parameter 2 clears bit 23 of the hero flags and parameter 3 sets it.
                    GameObject.hero.flags = bitClear(GameObject.hero.flags, 1 << 23);
                    return;

                case 3:
                    GameObject.hero.flags = bitOr(GameObject.hero.flags, 1 << 23);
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
            GameObject.setViewMode(param);
            return;
        }
        if (eventCode == 15) {
            GameObject.setTarget(param, true);
            return;
        }
        if (eventCode == 7) {
            GameObject.setSpeed(param);
            return;
        }
        if (eventCode == 8) {
            GameObject.setZoom(param);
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
            playSoundTimes(param, 1);
            return;
        }
        if (eventCode == 14) {
            taskBlocked = true;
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
            GameObject.setLayer(param);
            return;
        }
        if (eventCode == 34) {
            GameObject.setAlpha(param);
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

    public static final int[] subVec2(int[] v1, int[] v2) {
        int[] r = newVec2();
        r[0] = v1[0] - v2[0];
        r[1] = v1[1] - v2[1];
        return r;
    }

    public static final void scaleVec2(int val, int[] vec) {
        vec[0] = fixedMul(val, vec[0]);
        vec[1] = fixedMul(val, vec[1]);
    }

    private static int dotVec2(int[] v1, int[] v2) {
        return fixedMul(v1[0], v2[0]) + fixedMul(v1[1], v2[1]);
    }

    static public final int lengthApprox(int[] v) {
        return approxLength2(v[0], v[1]);
    }

    public static final void normalizeApprox(int[] v) {
        int length = approxLength2(v[0], v[1]);
        // Vectors shorter than 4 raw (1/64 of a unit) are left unchanged, which avoids division by
        // zero and huge results. Otherwise the result has a length of about 256, e.g. (768, 1024)
        // becomes (155, 207).
        if (length < 4) return;
        v[0] = fixedDiv(v[0], length);
        v[1] = fixedDiv(v[1], length);
    }

    public static int approxLength2(int x, int y) {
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

}
