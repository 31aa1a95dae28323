import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable {
    public static final byte[][] frameTable = {
        {0,16,1},
        {1,16,1},
        {2,16,1},
        {3,16,1},
        {4,16,1},
        {5,16,1},
        {6,16,1},
        {7,16,1}
    };
    public static final byte[][] BUTTON_FRAMES = {
        {0,16,1},
        {1,16,1},
        {2,16,1},
        {3,16,1}
    };
    // Empty frame set
    public static final byte[][] EMPTY_FRAMES = new byte[0][];

    // Frame tables indexed by sprite id
    public static final byte[][][] ALL_FRAMES = {
        frameTable,
        MainCanvas.SPRITE1_FRAMES,
        MainCanvas.SPRITE2_FRAMES,
        MainCanvas.SPRITE3_FRAMES,
        MainCanvas.SPRITE4_FRAMES,
        MainCanvas.SPRITE5_FRAMES,
        BUTTON_FRAMES,
        EMPTY_FRAMES
    };
    static Sprite font;
    public static String[] stringTable;
    public static String[] messages;
    static boolean initialized;
    static int menuIndex;
    static int[] keyTimers = new int[4];
    static int currentSoundId = -1;
    public static long clockStart;
    public static int frameCount;
    public static Graphics screenGraphics;
    static final byte[] PATH_OFFSETS = {0, 0, 4, 1, 4, 2, 3, 2, 1, 3, -1, 3, -3, 2, -4, 1};
    public static int currentState = 0;
    public static int counter;
    /**
     * Static fields initialise in source order, so this copies currentState's initial 0.
     */
    public static int defaultMode = currentState;
    public static boolean dirty2 = false;
    public static int lastMenuChoice = -1;
    public static int cursorIndex = 0;
    public static int cameraX;
    public static int cameraY;
    public static int activeMode;
    public static boolean hintsEnabled = true;
    public static int levelTimer;
    /**
     * Indexed by activeMode; true selects hit-box lookup in mapIndexAt.
     */
    public static boolean[] hasExtra = {false, false, true, false, false, true, false, false};
    public static Image[][] frameImages;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int[] layerSizes;
    public static byte[] tileData;
    public static byte[] collisionBits;
    public static byte[] collisionBase;
    public static byte[] collisionExtra;
    public static int mapWidth;
    public static int mapHeight;
    static int[] lastPixelX = new int[3];
    static int[] lastPixelY = new int[3];
    static int[] lastCellX = new int[3];
    static int[] lastCellY = new int[3];
    static int pendingLevel;
    static int bgMode;
    static int pendingCount;
    static Graphics backGraphics;
    public static Sprite[] sprites;
    public static byte musicVolume;
    public static int cursor;
    public static int cityIndex;
    public static boolean flashOn;
    public static int difficultyLevel;
    public static int bestLevel2;
    public static int[][] bestTimes;
    private static Sprite backgroundSprite;
    public static byte pendingAction;
    public static Sprite overlaySprite;
    public static int nextState;
    private static int lastLevel;
    private static int lastScore;
    static int[][] hitBoxes;
    static int[][] hitBoxSources;
    static int[] mapSize;
    public static int[] boxScratch;
    static short levelCount2;
    static byte[] stringBytes;
    static short[] stringOffsets;
    private static String[] stringCache;
    public static final String[] soundPaths;
    public static final int SOUND_COUNT;
    static boolean musicOn;
    static boolean musicEnabled;
    static Player[] musicPlayers;
    static byte[][] soundData;
    static int musicIndex;
    static int musicIndexPrev;
    static int musicState;
    static int sfxState;
    static int soundCount;
    public static boolean badgeDismissed;
    public static boolean firstRun;
    public static long playTimeMs;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int hitsTaken;
    public static int deaths;
    public static int rank;
    public static final int[] RANK_MESSAGES;
    public static final int[] RANK_ICON;
    private static int menuState2;
    private static String messageText;
    public static Sprite logoSprite;

    private static void loadHitBoxes(int resId) throws Exception {
        openResource("/bm.bin", false);
        byte[] data = readResourceEntry(resId, false);
        int offset = 0;
        int n = readInt(data, 0);
        offset += 4;
        hitBoxes = new int[n][3];
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < 3; ++j) {
                hitBoxes[i][j] = readInt(data, offset);
                offset += 4;
            }
        }
        short n2 = readShort(data, offset);
        offset += 2;
        hitBoxSources = new int[n2][4];
        for (int i = 0; i < n2; ++i) {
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
        int n = 0;
        // Modes flagged in hasExtra resolve cells through the hit boxes; other modes index the
        // layer directly.
        if (hasExtra[activeMode]) {
            n = lookupHitIndex(layer, x, y);
        } else {
            if (x >= layerWidths[layer]) {
                return -1;
            }
            if (y >= layerHeights[layer]) {
                return -1;
            }
            n = linearIndex(layer, x, y);
        }
        return n;
    }

    private static int linearIndex(int n, int n2, int n3) {
        if (n2 < 0 || n2 >= layerWidths[n] || n3 < 0 || n3 >= layerHeights[n]) {
            return -1;
        }
        // Row-major index: with a layer 20 wide, cell (3,2) maps to 43.
        return n3 * layerWidths[n] + n2;
    }

    private static int lookupHitIndex(int layer, int x, int y) {
        // The first box that contains the cell wins; its position inside that box is then shifted
        // to the box's source origin before indexing the layer.
        for (int i = 0; i < hitBoxes.length; ++i) {
            if (hitBoxTest(x, y, i)) {
                int n2 = x - hitBoxes[i][1];
                int n3 = y - hitBoxes[i][2];
                return linearIndex(layer, n2 + hitBoxSources[hitBoxes[i][0]][0], n3 + hitBoxSources[hitBoxes[i][0]][1]);
            }
        }
        return -1;
    }

    private static boolean hitBoxTest(int n, int n2, int n3) {
        // Cells are turned into the pixel at their centre (cell * 8 + 4), and the box into an
        // inclusive pixel rectangle; a box at cell (2,3) with size 4x2 covers pixels 16..47 by
        // 24..39.
        int n4 = n * 8 + 4;
        int n5 = n2 * 8 + 4;
        // boxScratch is shared scratch space and must already hold at least four ints.
        boxScratch[0] = hitBoxes[n3][1] * 8;
        boxScratch[1] = hitBoxes[n3][2] * 8;
        boxScratch[2] = boxScratch[0] + hitBoxSources[hitBoxes[n3][0]][2] * 8 - 1;
        boxScratch[3] = boxScratch[1] + hitBoxSources[hitBoxes[n3][0]][3] * 8 - 1;
        return Geometry.containsPoint(n4, n5, boxScratch);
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

    private static void loadText(int n) {
        levelCount2 = 0;
        stringOffsets = null;
        stringBytes = null;
        openResource("/Game_text", false);
        stringBytes = readResourceEntry(n, false);
        if (stringBytes == null) {
            closeResource();
            return;
        }
        for (int i = 0; i < stringBytes.length; ++i) {
            if (stringBytes[i] == 0) {
                ++levelCount2;
            }
        }
        if (stringOffsets != null) {
            stringOffsets = null;
        }
        // Slot 0 stays 0 for the first string, slot k holds the k-th zero terminator, and the last
        // slot holds the data length.
        stringOffsets = new short[levelCount2 + 2];
        short s;
        int n2 = s = 0;
        while (s < stringBytes.length) {
            if (stringBytes[s] == 0) {
                ++n2;
                stringOffsets[n2] = s;
            }
            s = (short) (s + 1);
        }
        stringOffsets[levelCount2 + 1] = (short) stringBytes.length;
        closeResource();
    }

    private static String stringAt(int n) {
        if (stringBytes == null) {
            return "";
        }
        // Null data, an index out of range or a zero-length entry all give the empty string; text
        // is returned upper-cased.
        if (n < 0 || n >= stringOffsets.length) {
            return "";
        }
        // A string starts one past the previous terminator, except the first, which has none
        // before it. For bytes "AB\0C" the offsets are [0,2,4]: entry 0 is "AB", entry 1 is "C".
        int n2 = stringOffsets[n] & 0xFFFF;
        if (n2 != 0) {
            ++n2;
        }
        int n3 = (stringOffsets[n + 1] & 0xFFFF) - n2;
        if (n3 == 0) {
            return "";
        }
        return new String(stringBytes, n2, n3).toUpperCase();
    }

    private static String[] stringRange(int n, int n2) {
        // Both ends are inclusive, so (3,5) returns three strings.
        String[] array = new String[n2 - n + 1];
        for (int i = n; i <= n2; ++i) {
            array[i - n] = stringAt(i);
        }
        return array;
    }

    private static void clearStrings() {
        if (stringCache != null) {
            for (int i = 0; i < levelCount2; ++i) {
                stringCache[i] = null;
            }
        }
        stringCache = null;
        levelCount2 = 0;
        stringBytes = null;
        stringOffsets = null;
    }

    private static void loadSounds() {
        // Runs once; raw sound bytes are kept and players are only built on first play.
        if (musicPlayers != null) {
            return;
        }
        soundCount = SOUND_COUNT;
        soundData = new byte[soundCount][];
        musicPlayers = new Player[soundCount];
        openResource("/sound", false);
        for (int i = 0; i < soundCount; ++i) {
            byte[] data = readResourceEntry(i, false);
            soundData[i] = data;
            musicPlayers[i] = null;
        }
        closeResource();
        musicIndex = -1;
        musicIndexPrev = -1;
        musicState = -1;
        sfxState = -1;
        musicEnabled = true;
        musicOn = true;
    }

    private static void createPlayer(byte[] data, int index) {
        if (index >= soundCount || index < 0) {
            return;
        }
        if (musicPlayers[index] != null) {
            return;
        }
        try {
            // Ids 13 and up are read from soundPaths as MIDI, 6..12 from the loaded bytes as MIDI,
            // and 0..5 from the loaded bytes as WAV.
            if (index >= 13) {
                InputStream stream = "".getClass().getResourceAsStream(soundPaths[index - 13]);
                musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                // The player is realized here so a later start has less work to do.
                musicPlayers[index].realize();
                stream.close();
            } else {
                InputStream stream = new ByteArrayInputStream(data);
                if (index > 5) {
                    musicPlayers[index] = Manager.createPlayer(stream, "audio/midi");
                } else {
                    musicPlayers[index] = Manager.createPlayer(stream, "audio/x-wav");
                }
                musicPlayers[index].realize();
                stream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void closePlayer(int n) {
        if (n < 0 || n >= soundCount) {
            return;
        }
        try {
            if (musicPlayers == null) {
                return;
            }
            if (musicPlayers[n] != null) {
                musicPlayers[n].close();
                musicPlayers[n] = null;
            }
        } catch (Exception e) {
            // exception ignored
        }
    }

    private static void playSound(int id, int n2) {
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
            // Ids 10 and up follow musicEnabled; lower ids follow musicOn.
            if (id >= 10) {
                if (!musicEnabled) {
                    return;
                }
            } else if (!musicOn) {
                return;
            }
            // 400 is Player.STARTED; a sound that is already playing is not restarted.
            if (musicPlayers[id] != null && musicPlayers[id].getState() == 400) {
                return;
            }
            // Ids above 5 share one music slot and ids 0..5 share one effect slot; starting a
            // different id stops and releases the one in that slot.
            if (id > 5) {
                if (musicIndex != id) {
                    stopSound(musicIndex);
                    createPlayer(soundData[id], id);
                }
                musicPlayers[id].start();
                musicIndex = id;
                // The mode is kept for updateSoundStates: 1 replays after the sound ends, 2
                // releases the player once it has stopped.
                musicState = n2;
                return;
            } else if (musicIndexPrev >= 0 && musicIndexPrev < soundCount && musicPlayers[musicIndexPrev] != null && id != 2 && musicPlayers[musicIndexPrev].getState() == 400) {
                return;
            }
            if (musicIndexPrev != id) {
                stopSound(musicIndexPrev);
                createPlayer(soundData[id], id);
            }
            musicPlayers[id].start();
            musicIndexPrev = id;
            sfxState = n2;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void playSound(int id) {
        playSound(id, 0);
    }

    private static void stopSound(int n) {
        try {
            if (n < 0 || n >= soundCount || musicPlayers[n] == null) {
                return;
            }
            musicPlayers[n].stop();
            closePlayer(n);
            // Which channel is cleared follows the same split as playSound: above 5 is music,
            // otherwise effects.
            if (n > 5) {
                musicState = -1;
                musicIndex = -1;
            } else {
                sfxState = -1;
                musicIndexPrev = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void stopFinishedSounds() {
        for (int i = 0; i < soundCount; ++i) {
            // Stops and releases every player still in the STARTED state.
            if (musicPlayers[i] != null && musicPlayers[i].getState() == 400) {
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
            } else if (musicState == 2 && musicPlayers[musicIndex].getState() != 400) {
                stopSound(musicIndex);
            }
            if (sfxState == 1) {
                playSound(musicIndexPrev, 1);
            } else if (sfxState == 2 && musicPlayers[musicIndexPrev].getState() != 400) {
                stopSound(musicIndexPrev);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void resetScores() {
        lastLevel = -1;
        lastScore = -1;
        cursorIndex = 0;
        for (int i = 0; i < bestTimes.length; ++i) {
            for (int j = 0; j < bestTimes[i].length; ++j) {
                // -9999 marks an entry with no recorded time.
                bestTimes[i][j] = -9999;
            }
        }
    }

    private static void persistGame(boolean bl) {
        // Defaults are applied before reading, so when no record exists yet the reset values
        // stand.
        if (!bl) {
            hintsEnabled = true;
            resetScores();
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore("m", true);
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            if (bl) {
                int n = 0;
                // Layout is 11 single-byte fields followed by 4 bytes per bestTimes entry, so 139
                // bytes leave room for 32 ints; more entries overflow the array and the catch
                // below drops the whole save.
                byte[] record = new byte[139];
                record[n++] = (byte) (firstRun ? 1 : 0);
                record[n++] = (byte) (musicOn ? 1 : 0);
                record[n++] = (byte) (musicEnabled ? 1 : 0);
                record[n++] = (byte) (hintsEnabled ? 1 : 0);
                // Values are cast to byte, so anything outside -128..127 comes back changed on
                // load.
                record[n++] = (byte) cursorIndex;
                record[n++] = (byte) lastLevel;
                record[n++] = (byte) lastScore;
                record[n++] = (byte) (badgeDismissed ? 1 : 0);
                record[n++] = (byte) difficultyLevel;
                record[n++] = pendingAction;
                record[n++] = musicVolume;
                for (int i = 0; i < bestTimes.length; ++i) {
                    for (int j = 0; j < bestTimes[i].length; ++j) {
                        n = writeInt(record, n, bestTimes[i][j]);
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
                int n = 0;
                firstRun = record[n++] != 0;
                // Bytes 1 and 2 hold the two music flags but are skipped here, so loading never
                // changes musicOn or musicEnabled.
                n++;
                n++;
                hintsEnabled = record[n++] != 0;
                cursorIndex = record[n++];
                lastLevel = record[n++];
                lastScore = record[n++];
                badgeDismissed = record[n++] != 0;
                difficultyLevel = record[n++];
                pendingAction = record[n++];
                musicVolume = record[n++];
                for (int i = 0; i < bestTimes.length; ++i) {
                    for (int j = 0; j < bestTimes[i].length; ++j) {
                        bestTimes[i][j] = readStoredInt(record, n);
                        n += 4;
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
        // firstRun is set before writing, so it is stored as true from the first save onward.
        firstRun = true;
        persistGame(true);
    }

    private static void loadGame() throws Exception {
        persistGame(false);
    }

    private static void resetStats() {
        playTimeMs = 0L;
        cameraOffsetX = 0;
        cameraOffsetY = 0;
        hitsTaken = 0;
        deaths = 0;
        rank = 0;
    }

    private static void resetKillStats() {
        cameraOffsetX = 0;
        cameraOffsetY = 0;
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
        // Difficulties 0..3 pay 50/100/150/200 per unit of cameraOffsetX; any other value pays
        // 100.
        int n = 100;
        if (difficultyLevel == 0) {
            n = 50;
        } else if (difficultyLevel == 1) {
            n = 100;
        } else if (difficultyLevel == 2) {
            n = 150;
        } else if (difficultyLevel == 3) {
            n = 200;
        }
        return n * cameraOffsetX;
    }

    private static int comboBonus() {
        // Difficulties 0..3 pay 100/200/300/400 per unit of cameraOffsetY; any other value pays
        // 200.
        int n = 200;
        if (difficultyLevel == 0) {
            n = 100;
        } else if (difficultyLevel == 1) {
            n = 200;
        } else if (difficultyLevel == 2) {
            n = 300;
        } else if (difficultyLevel == 3) {
            n = 400;
        }
        return n * cameraOffsetY;
    }

    private static int deathPenalty() {
        // Added to the score, not subtracted: 3 deaths give 350, and 10 or more give 0.
        return Math.max(500 - 50 * deaths, 0);
    }

    private static int computeRank() {
        // Rows are tested from best to worst and the first match wins, so the result is always
        // 1..5.
        long timeSec = playTimeMs / 1000L;
        if (timeSec < 200L && deaths == 0 && cameraOffsetY > 3) return 5;
        if (timeSec < 250L && deaths < 3 && cameraOffsetY > 1) return 4;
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
        font.setStyle(2);
        int rIdx = rankIndex();
        font.drawString(g, messages[66], 10, 35, 20);
        font.setStyle(1);
        font.drawString(g, messages[RANK_MESSAGES[rIdx]], 120, 35, 24);
        drawStripedLines(g, RANK_ICON, 66, 43);
        font.setStyle(2);
        font.drawString(g, messages[70], 10, 55, 20);
        font.drawString(g, messages[71], 120, 55, 24);
        font.setStyle(2);
        font.drawString(g, messages[72], 10, 67, 20);
        font.drawString(g, messages[73], 10, 79, 20);
        font.drawString(g, messages[74], 10, 91, 20);
        font.drawString(g, messages[83], 10, 103, 20);
        font.drawString(g, String.valueOf(timeBonus()), 120, 67, 24);
        font.drawString(g, String.valueOf(killBonus()), 120, 79, 24);
        font.drawString(g, String.valueOf(comboBonus()), 120, 91, 24);
        font.drawString(g, String.valueOf(deathPenalty()), 120, 103, 24);
        drawStripedLines(g, RANK_ICON, 66, 111);
        font.drawString(g, messages[76], 10, 121, 20);
        font.drawString(g, String.valueOf(computeScore()), 120, 121, 24);
        font.drawString(g, messages[77], 10, 133, 20);
        if (cityIndex == 7 && flashOn) {
            font.setStyle(1);
            // Flashes by showing the text only on frames whose count mod 6 is 3, 4 or 5.
            if (frameCount % 6 > 2) {
                font.drawString(g, messages[80], 66, 145, 17);
            }
        }
        // One icon per rank point, laid out leftward from x 118 in 12-pixel steps.
        for (int i = 0; i < rank; i++) {
            sprites[2].drawFrame(g, 64, 0, 118 - i * 12, 131, 0, 0, 0);
        }
    }

    private static void showMessage(int n, int n2) {
        setState(23);
        messageText = font.wrapText(messages[n], 124);
        menuState2 = n2;
        // Message kind 5 also sets the state that follows it to 3.
        if (menuState2 == 5) {
            nextState = 3;
        }
    }

    private static void handleInput() {
        if (isJustPressed(65536)) {
            messageText = null;
            switch (menuState2) {
                case 3: {
                    cursor = 7;
                    break;
                }
                case 4: {
                    cursor = 1;
                    break;
                }
                // Kind 5 switches state and returns here, skipping the fallback to defaultMode
                // below.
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
            setState(defaultMode);
        } else if (isJustPressed(49184)) {
            switch (menuState2) {
                case 0: {
                    clearInput();
                    beginGame();
                    ++cameraOffsetX;
                    break;
                }
                case 1: {
                    unloadLevel();
                    levelTimer = 0;
                    cursor = 0;
                    if (lastMenuChoice == 0) {
                        lastLevel = cityIndex;
                        lastScore = bestLevel2;
                    }
                    // cursorIndex only grows: it keeps the larger of itself and cityIndex.
                    cursorIndex = cursorIndex >= cityIndex ? cursorIndex : cityIndex;
                    setState(13);
                    break;
                }
                case 2: {
                    if (lastMenuChoice == 0) {
                        lastLevel = cityIndex;
                        lastScore = bestLevel2;
                    }
                    cursorIndex = cursorIndex >= cityIndex ? cursorIndex : cityIndex;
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
                    setCaption(messages[0]);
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
        switch (menuState2) {
            case 0:
            case 1:
            case 2: {
                drawItemList(screenGraphics);
                break;
            }
            case 3:
            case 4: {
                drawMainMenu(screenGraphics);
                break;
            }
            case 5: {
                drawLoadingScreen(screenGraphics);
                break;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 132, 176);
        g.drawRect(-2, -2, 135, 179);
        font.setSpacing(4);
        font.setStyle(2);
        // messageText must be set by showMessage before this runs; it is cleared by handleInput.
        font.drawText(g, messageText, 0, messageText.length(), 66, 88, 3, false);
    }

}
