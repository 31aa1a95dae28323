/*
 * Reads a sprite or font from a pack entry, builds its frame images per palette on demand, and
 * draws frames, animation steps and text. load fills the palette, frame, animation and character
 * tables in one pass. getFrameImage turns a frame's colour indices into an RGB image with the
 * current palette and caches it until uncache. For text, glyph and advance give widths, wrapText
 * and paginate do the layout, and drawText places the lines. paginate's statics hold the page
 * bounds that drawPage reads later, so paginate must run first on the same text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and font. Data format of a sprite (one pack entry; every number is a 16-bit
 * little-endian integer, offsets signed):
 * <pre>
 *   P C                  P palettes of C colours; then P * C colours, 3 bytes each (R, G, B).
 *                        Colour 0 of every palette is transparent.
 *   F                    F frames; each is
 *     w h ox oy          size, and the top-left corner relative to the draw point,
 *     w * h bytes        colour indices, row by row from the top.
 *   A                    A animations; each is
 *     S, S * (f t)       S steps: frame f shown for t ticks.
 *   M, M bytes           character map (0 when not a font): frame i is the glyph of the i-th
 *                        character (Latin-1). A character not in the map is drawn as its upper
 *                        case, else not at all.
 * </pre>
 * Level tile sets are sprites of 8 x 8 frames (getFrameImage). A frame is drawn with the
 * selected palette; its images are built per palette on first use and kept until uncache.
 * Flags: bit 0 mirrors left-right, bit 1 upside down, both about the draw point.
 * <p>
 * Text: glyph advance = frame width + 1; line height = tallest frame + line spacing. Anchors are
 * Graphics' (LEFT, HCENTER, RIGHT; TOP, VCENTER, BOTTOM, BASELINE as BOTTOM), with one rule
 * taken from the callers, who place text anchored TOP or with no vertical bit by its bottom
 * (a label at y + 9 in a 13 px box, a title at y 15 in a 17 px bar): there y is the bottom of
 * the first line. BOTTOM puts the bottom of the last line at y, VCENTER the block's middle.
 */
final class Sprite {
    /** Page shown of the last paginated text, and how many pages it has. */
    static int currentPage, pageCount;
    /** Start and end offset of each page of the last paginated text: page i is [2i, 2i+1). */
    static int[] pageBounds;
    /** Width in pixels of the string last given to measureString. */
    static int stringWidth;

    /**
     * Length of the frame tables; a frame index at or past it draws nothing.
     */
    int frameCount;
    /**
     * palette picks the colour set used for drawing; spacing is the extra pixels between text
     * lines.
     */
    int palette, spacing;
    /** Colours as 0xAARRGGBB: colours[palette][index]. */
    int[][] colours = new int[0][];
    int[] frameW, frameH, frameX, frameY;
    /**
     * One byte per pixel, row by row: an index into colours[palette].
     */
    byte[][] pixels;
    /** Per animation: frame, ticks, frame, ticks, ... */
    int[][] anims = new int[0][];
    /**
     * Stays empty when the sprite is not a font, so glyph finds nothing.
     */
    String chars = "";
    /** The tallest frame: the font's line height. */
    int height;
    /** Frame images per palette, built on first use. */
    Image[][] images = new Image[0][];
    /**
     * Read offset into the data while load runs.
     */
    private int at;

    Sprite() {
    }

    Sprite(int id) {
    }

    static void init() {
    }

    static void reset() {
    }

    /** Reads a sprite in the format above from data[offset..]; null data leaves it empty. */
    void load(byte[] data, int offset) {
        if (data == null) return;
        at = offset;
        int p = next(data), c = next(data);
        colours = new int[p][c];
        images = new Image[p][];
        for (int i = 0; i < p; i++) {
            // Entry 0 is never written and stays 0, with alpha 0, which is what makes index 0
            // transparent.
            for (int j = 1; j < c; j++) {
                // Colour j of a palette starts 3j bytes in: with at on the palette, colour 2 reads
                // bytes at+6 to at+8.
                int k = at + j * 3;
                colours[i][j] = 0xFF000000 | (data[k] & 255) << 16 | (data[k + 1] & 255) << 8 | data[k + 2] & 255;
            }
            // Moves past all C entries, including the skipped colour 0.
            at += c * 3;
        }
        int n = frameCount = next(data);
        frameW = new int[n];
        frameH = new int[n];
        frameX = new int[n];
        frameY = new int[n];
        pixels = new byte[n][];
        for (int f = 0; f < n; f++) {
            frameW[f] = next(data);
            frameH[f] = next(data);
            // The short cast sign-extends, so a stored 0xFFFE reads as -2.
            frameX[f] = (short) next(data);
            frameY[f] = (short) next(data);
            pixels[f] = new byte[frameW[f] * frameH[f]];
            System.arraycopy(data, at, pixels[f], 0, pixels[f].length);
            at += pixels[f].length;
            // The tallest frame of all frames, not only the glyphs, sets the line height.
            if (frameH[f] > height) height = frameH[f];
        }
        anims = new int[next(data)][];
        for (int a = 0; a < anims.length; a++) {
            // S steps take 2S entries, frame then ticks.
            anims[a] = new int[next(data) * 2];
            for (int i = 0; i < anims[a].length; i++) anims[a][i] = next(data);
        }
        StringBuffer b = new StringBuffer();
        // Bytes are read unsigned, so values 128 to 255 become the Latin-1 characters with those
        // codes.
        for (int i = next(data); i > 0; i--) b.append((char) (data[at++] & 255));
        chars = b.toString();
    }

    private int next(byte[] d) {
        at += 2;
        // Low byte first: bytes 0x34, 0x12 give 0x1234.
        return (d[at - 2] & 255) | (d[at - 1] & 255) << 8;
    }

    void load(byte[] data, int offset, int flags) {
        load(data, offset);
    }

    void setPalette(int p) {
        palette = p;
    }

    void setLineSpacing(int pixels) {
        spacing = pixels;
    }

    /** Tells whether images of palette p are built. */
    boolean isCached(int p) {
        // A palette out of range counts as not cached.
        return p >= 0 && p < images.length && images[p] != null;
    }

    /** Releases the images of palette p; they are built again when next drawn. */
    void uncache(int p, int p1, int p2, int p3) {
        // Dropping the array lets getFrameImage rebuild every frame of that palette on its next
        // draw.
        if (isCached(p)) images[p] = null;
    }

    /** Number of steps of animation anim (0 if there is no such animation). */
    int stepCount(int anim) {
        // Each step is two entries, so a table of 6 holds 3 steps.
        return anim >= 0 && anim < anims.length ? anims[anim].length / 2 : 0;
    }

    /** Draws step `step` of animation anim; a step that does not exist draws nothing. */
    void paintAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int p6, int p7) {
        // The range check covers both a stale step after a change of animation and an unknown
        // animation.
        if (step >= 0 && step < stepCount(anim)) paintFrame(g, anims[anim][step * 2], x, y, flags, 0, 0);
    }

    /** Draws frame `frame` with the current palette at (x, y); see the flags above. */
    void paintFrame(Graphics g, int frame, int x, int y, int flags, int p5, int p6) {
        Image im = getFrameImage(frame);
        if (im == null) return;
        int w = frameW[frame], h = frameH[frame], dx = frameX[frame], dy = frameY[frame];
        // Mirroring flips the offset about the draw point: a 10-wide frame at ox -3 moves to 3 -
        // 10 = -7.
        if ((flags & 1) != 0) dx = -dx - w;
        if ((flags & 2) != 0) dy = -dy - h;
        // lcdui.game.Sprite transforms: 2 TRANS_MIRROR, 1 TRANS_MIRROR_ROT180, 3 TRANS_ROT180
        g.drawRegion(im, 0, 0, w, h, (flags & 1) * 2 + (flags >> 1 & 1), x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
    }

    int frameWidth(int frame) {
        return frame >= 0 && frame < frameCount ? frameW[frame] : 0;
    }

    /** Frame `frame` in the current palette (palette 0 if there is no such palette), or null. */
    Image getFrameImage(int frame) {
        // Empty frames get no image, since an image needs a positive size.
        if (frame < 0 || frame >= frameCount || frameW[frame] == 0 || frameH[frame] == 0) return null;
        // A palette out of range falls back to 0, while uncache ignores such a palette.
        int p = palette >= 0 && palette < images.length ? palette : 0;
        if (images[p] == null) images[p] = new Image[frameCount];
        if (images[p][frame] == null) {
            byte[] px = pixels[frame];
            int[] argb = new int[px.length];
            // Indices are read unsigned; colour 0 stays transparent because the image is built
            // with alpha processing on.
            for (int i = 0; i < px.length; i++) argb[i] = colours[p][px[i] & 255];
            images[p][frame] = Image.createRGBImage(argb, frameW[frame], frameH[frame], true);
        }
        return images[p][frame];
    }

    /** The glyph frame of character c, or -1. */
    int glyph(char c) {
        // The frame number is the character's position in the map.
        int f = chars.indexOf(c);
        if (f < 0) f = chars.indexOf(Character.toUpperCase(c));
        // Characters past the last frame have no glyph; -1 from indexOf passes through, since -1 <
        // frameCount.
        return f < frameCount ? f : -1;
    }

    /** Pixels character c moves the pen: its glyph's width + 1, or 0 without a glyph. */
    int advance(char c) {
        int f = glyph(c);
        // The 1 is the gap after each glyph; textWidth takes the last gap of a line back off.
        return f < 0 ? 0 : frameW[f] + 1;
    }

    /** Width of the widest line of s[start, end). */
    int textWidth(String s, int start, int end) {
        int max = 0, w = 0;
        // i reaches end, so the last line closes the same way as one ending in a newline.
        for (int i = start; i <= end; i++) {
            if (i == end || s.charAt(i) == '\n') {
                // Drops the trailing gap: glyphs 3 and 4 wide give (4 + 5) - 1 = 8.
                if (w - 1 > max) max = w - 1;
                w = 0;
            } else {
                w += advance(s.charAt(i));
            }
        }
        return max;
    }

    /** Breaks lines at spaces so that no line is wider than maxWidth, where a space allows it. */
    String wrapText(String s, int maxWidth) {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s);
        // w is the current line's width so far, space the index of its last space, and wSpace the
        // width up to and including that space.
        int w = 0, space = -1, wSpace = 0;
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c == '\n') {
                w = 0;
                space = -1;
                continue;
            }
            w += advance(c);
            if (c == ' ') {
                space = i;
                wSpace = w;
            } else if (w - 1 > maxWidth && space >= 0) {
                // The break replaces the space, so the string keeps its length; the new line's
                // width is what lay past that space.
                b.setCharAt(space, '\n');
                w -= wSpace;
                space = -1;
            }
        }
        return b.toString();
    }

    void measureString(String s) {
        stringWidth = s == null ? 0 : textWidth(s, 0, s.length());
    }

    /** Splits text into pages of linesPerPage lines, and shows the first. */
    static void paginate(String s, int linesPerPage) {
        // Null is paged as the empty string: one page with bounds [0, 0).
        if (s == null) s = "";
        int len = s.length(), lines = 1, n = 0, l = 0, start = 0;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '\n') lines++;
        }
        // Rounded up: 7 lines at 3 per page make 3 pages.
        pageCount = (lines + linesPerPage - 1) / linesPerPage;
        pageBounds = new int[pageCount * 2];
        for (int i = 0; i <= len; i++) {
            // A page closes on its linesPerPage-th newline or at the end: 7 lines at 3 per page
            // end at the 3rd and 6th newlines and at len.
            if ((i == len || s.charAt(i) == '\n') && (++l == linesPerPage || i == len)) {
                // The end bound excludes the newline, and the next page starts just after it.
                pageBounds[n++] = start;
                pageBounds[n++] = i;
                start = i + 1;
                l = 0;
            }
        }
        // Always back to the first page; drawPage is told which page to draw.
        currentPage = 0;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, 0, s == null ? 0 : s.length(), x, y, anchor, false);
    }

    /** Draws page `page` of the text last given to paginate; pages out of range draw nothing. */
    void drawPage(Graphics g, String s, int page, int x, int y, int anchor) {
        if (page >= 0 && page < pageCount) {
            drawText(g, s, pageBounds[page * 2], pageBounds[page * 2 + 1], x, y, anchor, false);
        }
    }

    /**
     * Draws characters [start, end) of a text of one or more lines with the glyphs in the current
     * palette, placed by the anchor as the class comment says. The flag changes nothing.
     */
    void drawText(Graphics g, String s, int start, int end, int x, int y, int anchor, boolean flag) {
        if (s == null) return;
        if (end > s.length()) end = s.length();
        // h is the pitch of one line; the block is lines * h - spacing tall, with no spacing after
        // the last line.
        int h = height + spacing, lines = 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') lines++;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            // Two 8-pixel lines with spacing 2 make an 18-pixel block, so y moves up 9 to its top.
            y -= (lines * h - spacing) / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lines * h - spacing;
        } else {
            // TOP or no vertical bit: y is the bottom of the first line, so the top is one glyph
            // height above it.
            y -= height;
        }
        // Runs once per line, the last one ending at end itself; start then passes end and the
        // loop stops.
        while (start <= end) {
            int e = s.indexOf('\n', start);
            // A newline past end belongs to later text, so the line is cut at end.
            if (e < 0 || e > end) e = end;
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                // Each line is aligned on its own width.
                lx -= textWidth(s, start, e) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= textWidth(s, start, e);
            }
            for (int i = start; i < e; i++) {
                int f = glyph(s.charAt(i));
                if (f >= 0) {
                    paintFrame(g, f, lx, y, 0, 0, 0);
                    // Characters without a glyph take no room.
                    lx += frameW[f] + 1;
                }
            }
            y += h;
            start = e + 1;
        }
    }
}
