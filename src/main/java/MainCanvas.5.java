import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    public static final byte[][] frameTable = { { 0, 16, 1 }, { 1, 16, 1 }, { 2, 16, 1 }, { 3, 16, 1 }, { 4, 16, 1 }, { 5, 16, 1 }, { 6, 16, 1 }, { 7, 16, 1 } };
    public static final byte[][] BUTTON_FRAMES = { { 0, 16, 1 }, { 1, 16, 1 }, { 2, 16, 1 }, { 3, 16, 1 } };
    public static final byte[][] EMPTY_FRAMES = new byte[0][];
    /**
     * Static fields are read through null casts. Java evaluates and discards the reference for a
     * static field access, so this never throws. Index 6 is BUTTON_FRAMES and 7 is EMPTY_FRAMES.
     */
    public static final byte[][][] ALL_FRAMES = { ((MainCanvas)null).frameTable, ((MainCanvas)null).framesB, ((MainCanvas)null).framesC, ((MainCanvas)null).framesD, ((MainCanvas)null).framesE, ((MainCanvas)null).framesF, ((MainCanvas)null).BUTTON_FRAMES, ((MainCanvas)null).EMPTY_FRAMES };
    public static int[] intBuffer;
    static boolean enabled = true;
    static Sprite[] fonts = new Sprite[2];
    static Sprite fontSprite = null;
    public static boolean stateFlag;
    public static String[] texts;
    public static Geometry[] actorSlots = new Geometry[3];
    public static String[] strings;
    static long lastTime = 0L;
    public static int gameState;
    public static int frameCount;
    public static int keyState;
    /**
     * Static access through a null cast, as in ALL_FRAMES.
     */
    public static int mode = ((MainCanvas)null).defaultMode;
    public static boolean changed = false;
    public static int selection = -1;
    public static int menuIndex = 0;
    public static int screenState;
    public static long startTime;
    public static int maxActors = 400;
    public static int cameraX;
    public static int cameraY;
    public static int activeMode;
    /**
     * Indexed by activeMode, 0..7. It is true for modes 2 and 5, which draw the progress bar in
     * drawHud.
     */
    public static boolean[] hasExtra = { false, false, true, false, false, true, false, false };
    public static byte[] resourceData;
    static int loadProgress;
    public static Sprite[] sprites;
    static int animTick;
    static Geometry[] effectActors;
    // 8 unit directions, scaled by 256
    public static final int[][] dirs8 = { { 0, -256 }, { 181, -181 }, { 256, 0 }, { 181, 181 }, { 0, 256 }, { -181, 181 }, { -256, 0 }, { -181, -181 } };
    // 16 unit directions, scaled by 256
    public static final int[][] dirs16 = { { 0, -256 }, { 98, -237 }, { 181, -181 }, { 237, -98 }, { 256, 0 }, { 237, 98 }, { 181, 181 }, { 98, 237 }, { 0, 256 }, { -98, 237 }, { -181, 181 }, { -237, 98 }, { -256, 0 }, { -237, -98 }, { -181, -181 }, { -98, -237 } };
    /**
     * This is the second point for getDirectionFromOrigin, so the result is the direction of the
     * vector itself.
     */
    public static final int[] originPoint = { 0, 0 };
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
    private static boolean hasSavedState = false;
    private static int flashTick = 0;
    public static int messageX = 126;
    public static int messageY = 53;
    /**
     * [0] is the normal pair and [1] the alarm pair, each given as outer then inner border colour.
     */
    static final int[][] barColors = { { 7525837, 5480088 }, { 16719904, 14684176 } };
    static int alarmLevel = 0;
    public static int animBudget = 0;
    public static boolean pendingFlag = false;
    public static int progressStyle;
    private static Image publisherLogo;
    public static Image newBadgeImage;
    static int[] mapSize;
    public static boolean newBadgeDismissed;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    
    public static int getOrientation32(final int[] array, final int[] array2) {
        final int orientation = getOrientation8(array, array2);
        final int[] j;
        normalizeApprox(j = vectorBetween(array, array2));
        // The result runs 0..31 and is twice a dirs16 index, so odd values lie halfway between two
        // dirs16 entries. A near-exact match (254, just under the 256 scale) returns directly.
        // Otherwise the better neighbour decides which half step is used.
        final int n = orientation << 1;
        if (dotProduct(MainCanvas.dirs16[n], j) >= 254) {
            return n << 1;
        }
        final int n4 = (n + 15) % 16;
        final int n5 = (n + 1) % 16;
        final int g = dotProduct(MainCanvas.dirs16[n4], j);
        final int g2 = dotProduct(MainCanvas.dirs16[n5], j);
        int n3;
        int n2;
        if (g > g2) {
            n3 = g;
            n2 = n4;
        }
        else {
            // If both neighbours score equally, the centre direction's even step is kept.
            if (g >= g2) {
                return n << 1;
            }
            n3 = g2;
            n2 = n5;
        }
        if (n3 >= 254) {
            return n2 << 1;
        }
        // Neighbour n-1 gives the odd step just after it, and neighbour n+1 gives the one just
        // before it. Example: n = 4 with neighbour 3 gives 7, and with neighbour 5 gives 9.
        if (n2 == n4) {
            return ((n2 << 1) + 1) % 32;
        }
        return ((n2 << 1) + 31) % 32;
    }
    
    public static int getOrientation16(final int[] array, final int[] array2) {
        final int orientation = getOrientation8(array, array2);
        final int[] j;
        normalizeApprox(j = vectorBetween(array, array2));
        int n = orientation << 1;
        // This is the 16-way variant with a tolerance of 251. Otherwise the neighbour with the
        // higher dot product wins, and a tie keeps n.
        if (dotProduct(MainCanvas.dirs16[n], j) >= 251) {
            return n;
        }
        final int n4 = (n + 15) % 16;
        final int n5 = (n + 1) % 16;
        final int g = dotProduct(MainCanvas.dirs16[n4], j);
        final int g2 = dotProduct(MainCanvas.dirs16[n5], j);
        if (g > g2) {
            n = n4;
        }
        else if (g < g2) {
            n = n5;
        }
        return n;
    }
    
    public static final int getDirectionFromOrigin(final int[] array) {
        return getOrientation8(array, MainCanvas.originPoint);
    }
    
    public static int getOrientation8(final int[] array, final int[] array2) {
        final int dx = array[0] - array2[0];
        final int dy = array[1] - array2[1];
        // The vector runs from array2 to array, and the result indexes dirs8: positive dx gives 2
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
                    return (byte) (dy > 0 ? 3 : 1);
                }
                return (byte) (dy > 0 ? 5 : 7);
            }
            return (byte) (dx > 0 ? 2 : 6);
        }
        return (byte) (dy > 0 ? 4 : 0);
    }
    
    public static int getOrientation4Way(final int[] array, final int[] array2) {
        final int[] y;
        normalizeApprox(y = vectorBetween(array, array2));
        final int g = dotProduct(MainCanvas.dirs8[2], y);
        final int g2 = dotProduct(MainCanvas.dirs8[4], y);
        final int g3 = dotProduct(MainCanvas.dirs8[6], y);
        final int g4 = dotProduct(MainCanvas.dirs8[0], y);
        // 181 is 256·cos 45°, the boundary between quadrants. The tests run east, south, west,
        // then north, and the first pass wins. A vector that passes none is logged and treated as
        // east (2).
        if (g > 181) {
            return 2;
        }
        if (g2 > 181) {
            return 4;
        }
        if (g3 > 181) {
            return 6;
        }
        if (g4 > 181) {
            return 0;
        }
        DebugLog.print("error in getOrientation4Way");
        return 2;
    }
    
    public static boolean isWithinDistance(final int[] array, final int[] array2, final int n) {
        return isWithinDistanceXY(array[0], array[1], array2[0], array2[1], n);
    }
    
    public static boolean isWithinDistanceXY(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (approxLength2(n - n3, n2 - n4) < n5) {
            return true;
        }
        return false;
    }
    
    public static int sin(final int n) {
        int n2;
        // Java's % keeps the sign, so negative angles are moved into 0..359. The result is the
        // sine times 256. Example: sin(200) = -sin1(20) = -87.
        if ((n2 = n % 360) < 0) {
            n2 += 360;
        }
        if (n2 <= 90) {
            return sin1(n2);
        }
        if (n2 <= 180) {
            return sin1(180 - n2);
        }
        if (n2 <= 270) {
            return -sin1(n2 - 180);
        }
        return -sin1(360 - n2);
    }
    
    // sine of 0..90 degrees, linearly interpolated from the table
    private static int sin1(final int n) {
        // 90 maps to the last entry. Without this case, n2 + 1 would be 11 and index past the
        // table.
        if (n == 90) {
            return MainCanvas.sinTable[10];
        }
        // This interpolates within 9-degree steps. Example: 30 gives 116 + 3·(150-116)/9 = 127,
        // against a true 128.
        final int n2 = n / 9;
        final int n3 = n % 9;
        return MainCanvas.sinTable[n2] + n3 * (MainCanvas.sinTable[n2 + 1] - MainCanvas.sinTable[n2]) / 9;
    }
    
    public static int cos(final int n) {
        return sin(90 - n);
    }
    
    public static final boolean hasFlag(final int n, final int n2) {
        if ((n & n2) != 0x0) {
            return true;
        }
        return false;
    }
    
    public static final int bitOr(final int n, final int n2) {
        return n | n2;
    }
    
    public static final int bitClear(final int n, final int n2) {
        return n & ~n2;
    }
    
    public static final int randomRange(final int n, final int n2) {
        // Both ends are inclusive. n2 must be at least n, because n2 - n + 1 = 0 would divide by
        // zero.
        return Math.abs(MainCanvas.random.nextInt()) % (n2 - n + 1) + n;
    }
    
    private static void loadLogoImages() {
        // One try covers all three loads, so the first failure skips the rest. The badge image
        // loads only while newBadgeDismissed is false.
        try {
            MainCanvas.logoImage = Image.createImage("/logo.png");
            MainCanvas.publisherLogo = Image.createImage("/ubi.png");
            if (!MainCanvas.newBadgeDismissed) {
                MainCanvas.newBadgeImage = Image.createImage("/new.png");
            }
        }
        catch (Exception ex) {
            DebugLog.print("load examplesoft logo fail");
        }
    }
    
    private static void initStarField() {
        MainCanvas.starPositions = new int[320];
        int n = 0;
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 20; ++j) {
                final int abs = Math.abs(j - 10);
                // 8 bands × 20 rows × 2 insets = 320 values. Each inset is a random 0..49, plus 20
                // per band, plus (j-10)². So deeper bands, and rows far from row 10, come out
                // narrower.
                MainCanvas.starPositions[n++] = Math.abs(randomRange(0, 49)) + 20 * i + abs * abs;
                MainCanvas.starPositions[n++] = Math.abs(randomRange(0, 49)) + 20 * i + abs * abs;
            }
        }
    }
    
    private static void drawStarField(final Graphics graphics, final int n, final int n2) {
        int n3 = 0;
        // n is the number of bands, at most 8, which is the length of starColors.
        for (int i = 0; i < n; ++i) {
            graphics.setColor(MainCanvas.starColors[i]);
            for (int j = 0; j < 20; ++j) {
                // Left x is inset - 10·n2 and right x is 132 - inset + 10·n2, at row 78 + j. Once
                // the ends cross, nothing is drawn. Example: band 0, row 10, insets 20 and 20, n2
                // = 0 gives a line from 20 to 112 at y 88.
                final int n4 = MainCanvas.starPositions[n3++] - n2 * 10;
                final int n5 = 132 - MainCanvas.starPositions[n3++] + n2 * 10;
                if (n4 < n5) {
                    graphics.drawLine(n4, 78 + j, n5, 78 + j);
                }
            }
        }
    }
    
    private static boolean updateSplash(final Graphics graphics) {
        if (MainCanvas.introPhase == 10) {
            clearScreen();
        }
        if (MainCanvas.introPhase == 10) {
            initStarField();
        }
        if (MainCanvas.introPhase >= 11 && MainCanvas.introPhase <= 19) {
            clearScreen();
        }
        if (MainCanvas.introPhase >= 11 && MainCanvas.introPhase <= 14) {
            // Phases 11..14 show 2, 4, 6 and 8 bands with spreads 14, 10, 6 and 2. Phases 15..18
            // show 2..8 bands with spreads 2..8. Phase 19 only clears. Past 19 the array is
            // released and false ends the splash.
            final int n = (MainCanvas.introPhase - 10) * 2;
            drawStarField(graphics, n, 2 * (9 - n));
        }
        if (MainCanvas.introPhase >= 15 && MainCanvas.introPhase <= 18) {
            final int n2 = (MainCanvas.introPhase - 14) * 2;
            drawStarField(graphics, n2, n2);
        }
        if (MainCanvas.introPhase > 19) {
            MainCanvas.starPositions = null;
            clearScreen();
            return false;
        }
        return true;
    }
    
    public static void addEffect(final int n, final int n2, final int n3, final int n4) {
        int[] array;
        // Type 0 goes to effectsMain. Type 3 goes to effectsExtra and is refused while
        // effectSpriteA exists. Any other type goes to effectsAlt.
        if (n == 0) {
            array = MainCanvas.effectsMain;
        }
        else if (n == 3) {
            if (MainCanvas.effectSpriteA != null) {
                return;
            }
            array = MainCanvas.effectsExtra;
        }
        else {
            array = MainCanvas.effectsAlt;
        }
        // A slot counts as free only while its data word is -1. A data value of -1 therefore
        // cannot be stored, and an all-zero array has no free slots until its words are set to -1.
        // When all ten slots are taken, the effect is dropped.
        for (int i = 0; i < 30; i += 3) {
            if (array[3 + i] == -1) {
                array[1 + i] = n2;
                array[2 + i] = n3;
                array[3 + i] = n4;
                final int[] array2 = array;
                final int n5 = 0;
                ++array2[n5];
                break;
            }
        }
    }
    
    private static void updateSprites(final int[] array, final Geometry geometry, final int n) {
        if (array[0] <= 0) {
            return;
        }
        // n bounds the offset at which a triple starts, not the number of slots. With n = 10, four
        // triples are visited, indices 1 through 12. After the three reads, i rests on the data
        // word, which the increment and the release below use.
        for (int i = 0; i < n; ) {
            final int n2 = array[++i];
            final int n3 = array[++i];
            final int n4 = array[++i];
            // Bits 8..15 of the data word pick the animation, and the word gains 1 on each frame
            // it is drawn. One Geometry serves every slot, so its position and animation are
            // rewritten per slot before animate and render.
            if (n4 != -1) {
                geometry.setAnimation((n4 & 0xFF00) >> 8);
                geometry.position[0] = n2;
                geometry.position[1] = n3;
                geometry.animate();
                geometry.render();
                final int[] array2 = array;
                final int n5 = i;
                ++array2[n5];
                // A finished animation frees its slot by writing -1 and lowers the count in [0].
                if (geometry.animationDone) {
                    array[i] = -1;
                    final int[] array3 = array;
                    final int n6 = 0;
                    --array3[n6];
                }
            }
        }
    }
    
    private static void drawEffects(final Graphics graphics) {
        if (MainCanvas.effectSpriteB == null) {
            MainCanvas.effectSpriteB = new Geometry(12, 0, 0, 0, 0, 0);
        }
        updateSprites(MainCanvas.effectsMain, MainCanvas.effectSpriteB, 10);
        // A random phase from 0 to 3 is chosen each frame. It offsets the unflagged alt segments
        // and gates the flagged ones.
        MainCanvas.effectPhase = (byte)(Math.abs(MainCanvas.random.nextInt()) & 0x3);
        if (MainCanvas.effectsAlt[0] > 0) {
            for (int i = 0; i < 30; i += 3) {
                final int n = 1 + i;
                if (MainCanvas.effectsAlt[3 + i] != -1) {
                    final int n2 = MainCanvas.effectsAlt[n];
                    final int n3 = MainCanvas.effectsAlt[n + 1];
                    final int abs = Math.abs(n2);
                    final int abs2 = Math.abs(n3);
                    final int min = Math.min(abs, abs2);
                    // approximate length of (n2, n3)
                    final int n4 = abs + abs2 - (min >> 1) - (min >> 2) + (min >> 3);
                    // Example: (100, 100) gives 200 - 50 - 25 + 12 = 137, against a true length of
                    // 141. A zero vector is not drawn, but its slot is still freed below.
                    if (n4 != 0) {
                        int n6;
                        int n7;
                        int n5;
                        int n8;
                        // The data word's top bit is a flag, bits 16..30 hold the origin x and the
                        // low 16 bits hold the origin y. The (x, y) fields hold a direction vector
                        // v. A flagged effect draws origin + v to origin + 2v, and only on frames
                        // where the phase is 2.
                        if ((MainCanvas.effectsAlt[3 + i] & Integer.MIN_VALUE) != 0x0 && MainCanvas.effectPhase == 2) {
                            n5 = ((MainCanvas.effectsAlt[3 + i] & 0x7FFF0000) >> 16) - MainCanvas.cameraX + n2;
                            n6 = (MainCanvas.effectsAlt[3 + i] & 0xFFFF) - MainCanvas.cameraY + n3;
                            n7 = n5 + n2;
                            n8 = n6 + n3;
                        }
                        else {
                            int mode;
                            if (MainCanvas.activeMode < MainCanvas.effectSizes.length && MainCanvas.activeMode >= 0) {
                                mode = MainCanvas.effectSizes[MainCanvas.activeMode];
                            }
                            else {
                                mode = 10;
                            }
                            // Unflagged effects draw a segment of about effectSizes[activeMode]
                            // pixels along v, pushed out by phase times that length. Example: v =
                            // (100, 0), size 10, phase 2 gives length 100, start x = origin + 20
                            // and end x = origin + 30, before the camera shift.
                            final int n10 = n2 * mode;
                            final int n11 = n3 * mode;
                            n5 = (MainCanvas.effectsAlt[3 + i] >> 16) + n10 * MainCanvas.effectPhase / n4 - MainCanvas.cameraX;
                            n6 = (MainCanvas.effectsAlt[3 + i] & 0xFFFF) + n11 * MainCanvas.effectPhase / n4 - MainCanvas.cameraY;
                            n7 = n5 + n10 / n4;
                            n8 = n6 + n11 / n4;
                        }
                        if (MainCanvas.activeMode < MainCanvas.effectColors.length && MainCanvas.activeMode >= 0) {
                            graphics.setColor(MainCanvas.effectColors[MainCanvas.activeMode]);
                        }
                        else {
                            graphics.setColor(15658734);
                        }
                        graphics.drawLine(n5, n6, n7, n8);
                    }
                    // Alt effects last a single frame, because every occupied slot is freed after
                    // it is drawn.
                    final int[] effectsAlt = MainCanvas.effectsAlt;
                    final int n12 = 0;
                    --effectsAlt[n12];
                    MainCanvas.effectsAlt[3 + i] = -1;
                }
            }
        }
    }
    
    public static boolean containsPoint(final int[] array, final int n, final int n2) {
        return array[0] <= n && n <= array[2] && array[1] <= n2 && n2 <= array[3];
    }
    
    // layout: [0..1] position, [2..3] items, [4] direction, [5..7] checkpoint,
    // [8..9] flags, [10..11] camera offset, [12] event flag, then 2 bits per actor
    public static void saveState() {
        MainCanvas.savedState = null;
        (MainCanvas.savedState = new int[13 + Geometry.actors.length / 16 + 1])[0] = GameWorld.player.position[0];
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
        MainCanvas.savedState[10] = MainCanvas.cameraOffsetX;
        MainCanvas.savedState[11] = MainCanvas.cameraOffsetY;
        for (int i = 0; i < Geometry.actors.length; ++i) {
            // Actor i uses the bit pair at 2·(i mod 16) in int 13 + i/16. Bit 1 means nonzero
            // health and bit 2 means active. Example: actor 20 uses int 14, bits 8 and 9.
            final int n = 13 + i / 16;
            final int n2 = i * 2 % 32;
            final Geometry actor;
            if ((actor = Geometry.actors[i]) != null) {
                if (actor.health != 0) {
                    MainCanvas.savedState[n] |= 1 << n2;
                }
                if (actor.active) {
                    MainCanvas.savedState[n] |= 2 << n2;
                }
            }
        }
        // This starts the blinking save message.
        MainCanvas.hasSavedState = true;
    }
    
    private static void drawMessageBlink(final Graphics graphics) {
        if (!MainCanvas.hasSavedState) {
            return;
        }
        ++MainCanvas.flashTick;
        // The text shows for the first 5 ticks of every 10, giving three blinks over 30 ticks, and
        // then the flag clears.
        if (MainCanvas.flashTick % 10 < 5) {
            MainCanvas.fontSprite.setPalette(2);
            MainCanvas.fontSprite.drawString(graphics, MainCanvas.strings[64], MainCanvas.messageX, MainCanvas.messageY, 24);
        }
        if (MainCanvas.flashTick >= 30) {
            MainCanvas.flashTick = 0;
            MainCanvas.hasSavedState = false;
        }
    }
    
    private static boolean isFlagSet(final int n, final int n2) {
        // This reads savedState, not the array passed to restoreState. savedState must be non-null
        // and must cover actor n.
        return ((MainCanvas.savedState[13 + n / 16] >> n * 2 % 32) & n2) != 0x0;
    }
    
    private static void restoreState(final int[] array) {
        // Actors are reloaded first, and the saved bits then prune or adjust them. With a null
        // array nothing is restored, but active actors still reactivate.
        loadActors();
        if (array != null) {
            GameWorld.player.position[0] = array[0];
            GameWorld.player.position[1] = array[1];
            GameWorld.player.moveTo(GameWorld.player.position[0], GameWorld.player.position[1]);
            GameWorld.eventFlag = (array[12] != 0);
            MainCanvas.cameraOffsetX = array[10];
            MainCanvas.cameraOffsetY = array[11];
            // Position, event flag and camera come from array. This field and the rest are read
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
            if (array[2] >= 0) {
                Geometry.setItem(GameWorld.player.items, array[3], 2);
            }
            restoreCamera();
            GameWorld.player.refresh();
            // This walks 400 slots, so both Geometry.actors and the saved bits must cover that
            // many. Types 101 and 28, and type 55 in mode 7, are kept whatever their health bit. A
            // type 101 saved at zero health gets health -1 and state 5. Any other actor with a
            // clear health bit is removed.
            for (int i = 0; i < MainCanvas.maxActors; ++i) {
                if (Geometry.actors[i] != null && (Geometry.actors[i].type == 101 || (Geometry.actors[i].type == 55 && MainCanvas.activeMode == 7) || Geometry.actors[i].type == 28)) {
                    if (Geometry.actors[i].type == 101 && !isFlagSet(i, 1)) {
                        Geometry.actors[i].health = -1;
                        ((Enemy)Geometry.actors[i]).setState(5);
                    }
                    Geometry.actors[i].active = isFlagSet(i, 2);
                }
                else if (!isFlagSet(i, 1)) {
                    Geometry.actors[i] = null;
                }
                else {
                    Geometry.actors[i].active = isFlagSet(i, 2);
                }
            }
        }
        for (int j = 0; j < MainCanvas.maxActors; ++j) {
            if (Geometry.actors[j] != null && Geometry.actors[j].active) {
                Geometry.actors[j].reactivate();
            }
        }
    }
    
    private static void drawFrame(final Graphics graphics) {
        graphics.setClip(0, 0, 132, 176);
        int n;
        // Under alarm, drawing is skipped on even frames, so the border blinks.
        if (MainCanvas.alarmLevel > 0) {
            n = MainCanvas.barColors[1][0];
            if (MainCanvas.frameCount % 2 == 0) {
                return;
            }
        }
        else {
            n = MainCanvas.barColors[0][0];
        }
        // The outer colour is drawn first, then the inner colour one pixel inward.
        graphics.setColor(n);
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
        int n2;
        if (MainCanvas.alarmLevel > 0) {
            n2 = MainCanvas.barColors[1][1];
        }
        else {
            n2 = MainCanvas.barColors[0][1];
        }
        graphics.setColor(n2);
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
        MainCanvas.sprites[14].drawFrame(graphics, 61, 0, 2, 173, 0, 0, 0);
    }
    
    private static void drawHud(final Graphics graphics) {
        if (MainCanvas.activeMode == 7 && Enemy.boss.active) {
            MainCanvas.fontSprite.setPalette(0);
            MainCanvas.fontSprite.drawString(graphics, MainCanvas.strings[87], 30, 23, 8);
            Enemy.drawBossBar(graphics);
        }
        graphics.setColor(0);
        // Black bands cover the top 8 and bottom 21 rows. The boss label at y 23 lies between
        // them.
        graphics.setClip(0, 0, 132, 8);
        graphics.fillRect(0, 0, 132, 8);
        graphics.setClip(0, 155, 132, 21);
        graphics.fillRect(0, 155, 132, 21);
        int n2;
        if (Geometry.mainActor == null) {
            n2 = 0;
        }
        else if (!GameWorld.player.mounted) {
            // Health is capped at animBudget, which must be positive. Example: health 30 of 60
            // gives a bar width of 34 and a value of 50.
            n2 = ((Geometry.mainActor.health > MainCanvas.animBudget) ? MainCanvas.animBudget : Geometry.mainActor.health);
            drawSprite(graphics, 14, 69, 0, 5, 156, 0, 0);
        }
        else {
            n2 = ((GameWorld.player.mount.health > MainCanvas.animBudget) ? MainCanvas.animBudget : GameWorld.player.mount.health);
            drawSprite(graphics, 14, 69, 0, 5, 156, 0, 0);
        }
        drawHealthBar(graphics, 42, 170, 69 * n2 / MainCanvas.animBudget, 100 * n2 / MainCanvas.animBudget);
        if (MainCanvas.hasExtra[MainCanvas.activeMode]) {
            if (Geometry.sceneLocked) {
                return;
            }
            if (MainCanvas.mapSize != null) {
                // Progress uses the mount's y, so the hasExtra modes need a mount. Example: end -
                // y = 2400 with length 600 gives 2400·67/4800 = 33 px. Style 2 shifts this 17
                // left.
                final int n3 = GameWorld.player.mount.position[1] >> 8;
                int length;
                if (MainCanvas.activeMode == 2) {
                    length = 630;
                }
                else {
                    length = 600;
                }
                final int total = length * 8;
                final int end = MainCanvas.mapSize[1] * 8;
                int n4;
                if (MainCanvas.progressStyle == 2) {
                    n4 = (end - n3) * 67 / total - 17;
                }
                else {
                    n4 = (end - n3) * 67 / total;
                }
                graphics.setClip(0, 8, 132, 147);
                drawProgressBar(graphics, 30, 12, n4);
                drawSprite(graphics, 14, 47, 0, 25, 10, 0, 0);
                drawSprite(graphics, 14, 60, 0, 30 + n4, 9, 0, 0);
            }
            return;
        }
        // Outside the hasExtra modes, mainActor must be a GameWorld.
        final int[] stats = ((GameWorld)Geometry.mainActor).stats;
        MainCanvas.fontSprite.setPalette(0);
        MainCanvas.fontSprite.drawString(graphics, new StringBuffer().append("").append(((GameWorld)Geometry.mainActor).items[1]).toString(), 120, 165, 1);
        MainCanvas.fontSprite.drawString(graphics, new StringBuffer().append("").append(stats[1]).toString(), 82, 165, 1);
    }
}
