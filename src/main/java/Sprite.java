import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite and text renderer. The sprite data format is not defined yet: load keeps nothing, so
 * sprites have no frames and draw nothing. Text is laid out for real (wrapping, pages, anchors,
 * line spacing) and drawn with the small system font in the colour of the selected palette.
 */
final class Sprite {
    /** Page shown of the last paginated text, and how many pages it has. */
    static int currentPage, pageCount;
    /** Start and end offset of each page of the last paginated text: page i is [2i, 2i+1). */
    static int[] segStarts;
    /** Width in pixels of the string last given to measureString. */
    static int stringWidth;

    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Text colour per palette: 0 HUD, 1 highlighted, 2 normal, 3 on a red box. */
    static final int[] COLORS = { 0xFFFFFF, 0xFF4040, 0xFFFFFF, 0xFFFF00 };

    int frameCount;
    int palette, spacing;

    Sprite() {
    }

    Sprite(int id) {
    }

    static void init() {
    }

    static void reset() {
    }

    void load(byte[] data, int offset) {
    }

    void load(byte[] data, int offset, int flags) {
    }

    void loadFrames(byte[] data, int offset) {
        load(data, offset);
    }

    void loadFrames(byte[] data, int offset, int flags) {
        load(data, offset, flags);
    }

    void setPalette(int p) {
        palette = p;
    }

    void setStyle(int p) {
        setPalette(p);
    }

    void setFrame(int p) {
        setPalette(p);
    }

    void setLineSpacing(int pixels) {
        spacing = pixels;
    }

    void setSpacing(int pixels) {
        setLineSpacing(pixels);
    }

    void setAnimation(int pixels) {
        setLineSpacing(pixels);
    }

    boolean isCached(int p) {
        return false;
    }

    void uncache(int p, int p1, int p2, int p3) {
    }

    boolean isPaletteDirty(int p) {
        return isCached(p);
    }

    void buildPalette(int p, int p1, int p2, int p3) {
        uncache(p, p1, p2, p3);
    }

    void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int p6, int p7) {
    }

    void paintModuleFrame(Graphics g, int anim, int frame, int x, int y, int flags, int p6, int p7) {
        paintAnimFrame(g, anim, frame, x, y, flags, p6, p7);
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int p6, int p7) {
        paintAnimFrame(g, anim, frame, x, y, flags, p6, p7);
    }

    void draw(Graphics g, int anim, int frame, int x, int y, int flags, int p6, int p7) {
        paintAnimFrame(g, anim, frame, x, y, flags, p6, p7);
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags, int p5, int p6) {
    }

    int frameWidth(int frame) {
        return 0;
    }

    Image getFrameImage(int frame) {
        return null;
    }

    /** Breaks lines at spaces so that no line is wider than maxWidth, where a space allows it. */
    String wrapText(String s, int maxWidth) {
        if (s == null) return null;
        StringBuffer b = new StringBuffer(s);
        int w = 0, space = -1, wSpace = 0;
        for (int i = 0; i < b.length(); i++) {
            char c = b.charAt(i);
            if (c == '\n') {
                w = 0;
                space = -1;
                continue;
            }
            w += FONT.charWidth(c);
            if (c == ' ') {
                space = i;
                wSpace = w;
            } else if (w > maxWidth && space >= 0) {
                b.setCharAt(space, '\n');
                w -= wSpace;
                space = -1;
            }
        }
        return b.toString();
    }

    void measureString(String s) {
        stringWidth = FONT.stringWidth(s);
    }

    /** Splits text into pages of linesPerPage lines, and shows the first. */
    static void paginate(String s, int linesPerPage) {
        if (s == null) s = "";
        int len = s.length(), lines = 1, n = 0, l = 0, start = 0;
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '\n') lines++;
        }
        pageCount = (lines + linesPerPage - 1) / linesPerPage;
        segStarts = new int[pageCount * 2];
        for (int i = 0; i <= len; i++) {
            if ((i == len || s.charAt(i) == '\n') && (++l == linesPerPage || i == len)) {
                segStarts[n++] = start;
                segStarts[n++] = i;
                start = i + 1;
                l = 0;
            }
        }
        currentPage = 0;
    }

    static void measure(String s, int linesPerPage) {
        paginate(s, linesPerPage);
    }

    static void prepareText(String s, int linesPerPage) {
        paginate(s, linesPerPage);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, 0, s == null ? 0 : s.length(), x, y, anchor, false);
    }

    void drawWrapped(Graphics g, String s, int page, int x, int y, int anchor) {
        drawPage(g, s, page, x, y, anchor);
    }

    /** Draws page `page` of the text last given to paginate; pages out of range draw nothing. */
    void drawPage(Graphics g, String s, int page, int x, int y, int anchor) {
        if (page >= 0 && page < pageCount) {
            drawText(g, s, segStarts[page * 2], segStarts[page * 2 + 1], x, y, anchor, false);
        }
    }

    /**
     * Draws characters [start, end) of a text of one or more lines. The anchor places the block
     * (VCENTER, BOTTOM, else top) and each line (HCENTER, RIGHT, else left).
     */
    void drawText(Graphics g, String s, int start, int end, int x, int y, int anchor, boolean flag) {
        if (s == null) return;
        if (end > s.length()) end = s.length();
        int h = FONT.getHeight() + spacing, lines = 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') lines++;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * h;
        }
        anchor &= Graphics.HCENTER | Graphics.RIGHT;
        g.setFont(FONT);
        g.setColor(COLORS[palette & 3]);
        while (start <= end) {
            int e = s.indexOf('\n', start);
            if (e < 0 || e > end) e = end;
            g.drawSubstring(s, start, e - start, x, y, (anchor == 0 ? Graphics.LEFT : anchor) | Graphics.TOP);
            y += h;
            start = e + 1;
        }
    }

    void drawSubstring(Graphics g, String s, int start, int end, int x, int y, int anchor, boolean flag) {
        drawText(g, s, start, end, x, y, anchor, flag);
    }

    void drawString(Graphics g, String s, int start, int end, int x, int y, int anchor, boolean flag) {
        drawText(g, s, start, end, x, y, anchor, flag);
    }
}
