/*
 * Turns the readable files under data/ into the binary files the game loads: main feeds font.txt
 * and art.txt line by line to line, then builds Game_text, sound, dataIGP and the level packs,
 * each ending in write, which puts the count and offset table before the entries. The sprite
 * reader keeps its open sprite in statics, and endGlyph, endSprite and endPack flush them in that
 * order, each calling the one before, so any new pack or sprite line closes whatever is still
 * open. levels reuses line and the same statics for its sprite lines, then builds the city packs
 * from the per-mode arrays that levelLine fills.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the game's resource files from the readable files in data/, run from the project root:
 * java data/Gen.java OUTDIR (the build runs it). font.txt and art.txt hold sprites, in the line
 * format art.txt describes, written as Sprite.java defines; Game_text.txt holds the texts.
 * A pack is: u16 LE count = entries + 1, count u32 LE offsets from the data start (the first 0),
 * then the entries back to back.
 */
public class Gen {
    static Path out, data = Path.of("data");
    static String pack;
    /**
     * Entries of the pack being read: endSprite and the bytes lines append here, and endPack
     * writes them and starts a new list.
     */
    static List<byte[]> entries = new ArrayList<>();
    /** The sprite being read: its palettes, frames, animations and glyph characters. */
    static List<String[]> pals;
    /**
     * Encoded frame and animation records of the open sprite; frames is null when no sprite is
     * open, which endSprite checks before flushing.
     */
    static ByteArrayOutputStream frames, anims;
    static int frameCount, animCount;
    static StringBuilder chars;
    /** The rows of the glyph being read, or null. */
    static List<String> rows;

    public static void main(String[] args) throws Exception {
        out = Path.of(args[0]);
        Files.createDirectories(out);
        for (String f : new String[] {"font.txt", "art.txt"}) {
            // endPack after each file flushes its last glyph, sprite and pack, so one file's open
            // state never runs into the next.
            for (String l : Files.readAllLines(data.resolve(f))) line(l.trim());
            endPack();
        }
        Path t = data.resolve("Game_text.txt");
        // Only Game_text and levels.txt are optional; sound.txt and igp.txt are read
        // unconditionally, so a missing one throws.
        if (Files.exists(t)) text(Files.readAllLines(t));
        sound();
        igp();
        levels();
    }

    static void line(String l) throws Exception {
        // Only a row made of # and . continues the open glyph; any other line, blank ones
        // included, closes the glyph first.
        if (rows != null && l.matches("[#.]+")) {
            rows.add(l);
            return;
        }
        endGlyph();
        String[] w = l.split(" +");
        int[] n = new int[w.length];
        // Non-numeric words read as 0, so n keeps w's indexes: "frame 8 4 -2 0 3" gives an 8 x 4
        // frame at offset (-2, 0) filled with colour 3.
        for (int i = 1; i < w.length; i++) n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
        switch (w[0]) {
            case "pack":
                // Sprites read before any pack line are dropped, because endPack writes only when
                // a pack name is set and then clears the entries.
                endPack();
                pack = w[1];
                break;
            case "sprite":
                endSprite();
                pals = new ArrayList<>();
                frames = new ByteArrayOutputStream();
                anims = new ByteArrayOutputStream();
                frameCount = animCount = 0;
                chars = new StringBuilder();
                break;
            case "pal":
                // Palette words are hex RGB; they become colour indexes 1 and up, as endSprite
                // keeps index 0 for itself.
                pals.add(Arrays.copyOfRange(w, 1, w.length));
                break;
            case "frame":
                byte[] px = new byte[n[1] * n[2]];
                Arrays.fill(px, (byte) n[5]);
                // The optional sixth number repeats the same solid frame, one record per copy.
                for (int k = w.length > 6 ? n[6] : 1; k > 0; k--) frame(n[1], n[2], n[3], n[4], px);
                break;
            case "glyph":
                // The word "space" stands for ' '; any other word gives its first character, and
                // the # and . rows that follow are its pixels.
                chars.append(w[1].equals("space") ? ' ' : w[1].charAt(0));
                rows = new ArrayList<>();
                break;
            case "anim":
                // The count is the word count halved: "anim 0 1 2 3" has five words, so it writes
                // 2, then 0, 1, 2 and 3.
                u16(anims, w.length / 2);
                for (int i = 1; i < w.length; i++) u16(anims, n[i]);
                animCount++;
                break;
            case "png":
                // A solid-colour PNG of n[2] x n[3] in hex colour w[4], written straight into the
                // output directory and not into a pack.
                BufferedImage im = new BufferedImage(n[2], n[3], BufferedImage.TYPE_INT_RGB);
                int[] rgb = new int[n[2] * n[3]];
                Arrays.fill(rgb, Integer.parseInt(w[4], 16));
                im.setRGB(0, 0, n[2], n[3], rgb, 0, n[2]);
                ImageIO.write(im, "png", out.resolve(w[1]).toFile());
                break;
        }
    }

    /**
     * Width, height and offsets as u16 (negative offsets keep their low 16 bits, two's
     * complement), then one colour index per pixel, row by row.
     */
    static void frame(int w, int h, int ox, int oy, byte[] px) {
        u16(frames, w);
        u16(frames, h);
        u16(frames, ox);
        u16(frames, oy);
        frames.writeBytes(px);
        frameCount++;
    }

    static void endGlyph() {
        if (rows == null) return;
        // Every row must be as long as the first one, or charAt throws.
        int w = rows.get(0).length();
        byte[] px = new byte[w * rows.size()];
        // # is colour 1 and . colour 0, so the rows "#." and ".#" give the pixels 1, 0, 0, 1.
        for (int i = 0; i < px.length; i++) px[i] = (byte) (rows.get(i / w).charAt(i % w) == '#' ? 1 : 0);
        frame(w, rows.size(), 0, 0, px);
        rows = null;
    }

    static void endSprite() {
        endGlyph();
        if (frames == null) return;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int colours = 1;
        // Every palette is written with as many colours as the longest plus one, shorter ones
        // padded with black: palettes of 3 and 5 colours both take 6 slots.
        for (String[] p : pals) colours = Math.max(colours, p.length + 1);
        u16(b, pals.size());
        u16(b, colours);
        for (String[] p : pals) {
            for (int c = 0; c < colours; c++) {
                int rgb = c > 0 && c <= p.length ? Integer.parseInt(p[c - 1], 16) : 0;
                // ByteArrayOutputStream.write keeps only the low 8 bits, so these three writes
                // give R, G and B.
                b.write(rgb >> 16);
                b.write(rgb >> 8);
                b.write(rgb);
            }
        }
        u16(b, frameCount);
        b.writeBytes(frames.toByteArray());
        u16(b, animCount);
        b.writeBytes(anims.toByteArray());
        u16(b, chars.length());
        // One ISO-8859-1 byte per glyph character.
        b.writeBytes(chars.toString().getBytes(StandardCharsets.ISO_8859_1));
        entries.add(b.toByteArray());
        // Clearing frames makes a second endSprite call, as endPack makes after line, add nothing.
        frames = null;
    }

    static void endPack() throws Exception {
        endSprite();
        if (pack != null) write(pack, entries);
        pack = null;
        entries = new ArrayList<>();
    }

    /** Game_text: "## section N" starts section N (0..9); each further line is one string. */
    static void text(List<String> lines) throws Exception {
        List<byte[]> e = new ArrayList<>();
        // The ten sections are fixed; a section number above 9 throws, and lines before the first
        // header are skipped while sec is -1.
        ByteArrayOutputStream[] s = new ByteArrayOutputStream[10];
        for (int i = 0; i < 10; i++) s[i] = new ByteArrayOutputStream();
        int sec = -1;
        for (String l : lines) {
            if (l.startsWith("## section ")) {
                sec = Integer.parseInt(l.substring(11).trim());
            } else if (sec >= 0) {
                // A literal backslash-n becomes a newline, and each string ends in a 0 byte, so a
                // blank line gives an empty string.
                s[sec].writeBytes(l.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
                s[sec].write(0);
            }
        }
        // All ten sections are written even when empty, so the pack always has ten entries.
        for (int i = 0; i < 10; i++) e.add(s[i].toByteArray());
        write("Game_text", e);
    }

    /** /dataIGP from igp.txt (its header gives the lines): entry 0 the texts, then PNG entries. */
    static void igp() throws Exception {
        // t collects the texts, o the start offsets of every text after the first, and es the pack
        // entries, with entry 0 kept for the texts.
        ByteArrayOutputStream t = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        List<ByteArrayOutputStream> es = new ArrayList<>(List.of(new ByteArrayOutputStream()));
        List<String> ls = new ArrayList<>(Files.readAllLines(data.resolve("igp.txt")));
        // The added "end" flushes the image still open at the end of the file.
        ls.add("end");
        BufferedImage im = null;
        int n = 0;
        for (String l : ls) {
            String[] w = (l = l.trim()).split(" +");
            if (w[0].equals("text")) {
                // The offset is taken before the text is appended, so it is where that text
                // starts; n counts every text.
                if (n++ > 0) u16(o, t.size());
                t.writeBytes(l.substring(5).replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
                t.write(0);
            } else if (w[0].equals("fill")) {
                // A fill needs an img line before it, since im is null otherwise.
                java.awt.Graphics2D g = im.createGraphics();
                g.setColor(new java.awt.Color(Integer.parseInt(w[1], 16)));
                java.awt.Polygon p = new java.awt.Polygon();
                for (int i = 2; i < w.length; i++) p.addPoint(Integer.parseInt(w[i].split(",")[0]), Integer.parseInt(w[i].split(",")[1]));
                // Points are "x,y" words; a fill with only its colour covers the whole image, and
                // Color(int) is opaque whatever the top byte.
                if (w.length > 2) g.fillPolygon(p); else g.fillRect(0, 0, im.getWidth(), im.getHeight());
            } else if (w[0].matches("img|entry|end")) {
                // img, entry and end each close the current image into the newest entry as a
                // 16-bit length, then the PNG bytes.
                if (im != null) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream(), e = es.get(es.size() - 1);
                    ImageIO.write(im, "png", b);
                    u16(e, b.size());
                    e.writeBytes(b.toByteArray());
                }
                // img opens a new transparent ARGB image, and entry starts a new entry that later
                // images go to.
                im = w[0].equals("img") ? new BufferedImage(Integer.parseInt(w[1]), Integer.parseInt(w[2]), BufferedImage.TYPE_INT_ARGB) : null;
                if (w[0].equals("entry")) es.add(new ByteArrayOutputStream());
            }
        }
        ByteArrayOutputStream e = es.get(0);
        // Entry 0 holds 0, the text bytes' size, the texts, 0, the text count and then the n - 1
        // offsets from o.
        u16(e, 0);
        u16(e, t.size());
        e.writeBytes(t.toByteArray());
        u16(e, 0);
        u16(e, n);
        e.writeBytes(o.toByteArray());
        List<byte[]> b = new ArrayList<>();
        for (ByteArrayOutputStream x : es) b.add(x.toByteArray());
        write("dataIGP", b);
    }

    static void write(String name, List<byte[]> e) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The count is one more than the entries because the offset table ends with the total:
        // entries of 3 and 5 bytes give count 3 and offsets 0, 3 and 8.
        u16(b, e.size() + 1);
        int off = 0;
        u32(b, 0);
        for (byte[] d : e) u32(b, off += d.length);
        for (byte[] d : e) b.writeBytes(d);
        Files.write(out.resolve(name), b.toByteArray());
    }

    /** /sound and the music files from sound.txt, whose header gives the line format. */
    static void sound() throws Exception {
        List<byte[]> e = new ArrayList<>();
        for (String l : Files.readAllLines(data.resolve("sound.txt"))) {
            // A # starts a comment, and lines with fewer than two words are skipped.
            String[] w = l.replaceAll("#.*", "").trim().split(" +");
            if (w.length < 2) continue;
            int[] n = new int[w.length];
            // Every word from the third on must be a number, or parseInt throws.
            for (int i = 2; i < w.length; i++) n[i] = Integer.parseInt(w[i]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (w[1].equals("wav")) {
                // At 8000 one-byte mono samples a second, 8 samples are one millisecond, so n[3]
                // is the length in milliseconds; the RIFF size adds the 36 header bytes after it.
                int len = 8 * n[3];
                b.writeBytes("RIFF".getBytes());
                u32(b, 36 + len);
                b.writeBytes("WAVEfmt ".getBytes());
                u32(b, 16);
                u16(b, 1); // PCM
                u16(b, 1); // mono
                u32(b, 8000);
                // The byte rate equals the sample rate because a sample is one byte, which is also
                // the block align below.
                u32(b, 8000);
                u16(b, 1);
                u16(b, 8);
                b.writeBytes("data".getBytes());
                u32(b, len);
                // The level flips every 4000 / n[2] samples, a full period of 8000 / n[2], so n[2]
                // is the tone's frequency in Hz: 440 gives 440 Hz, swinging around the unsigned
                // midpoint 0x80.
                for (int i = 0; i < len; i++) b.write(i * n[2] / 4000 % 2 == 0 ? 0xA0 : 0x60);
            } else if (w[1].equals("mid")) {
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                // Each note is a note-on with velocity 100 at delta 0, then a note-off n[2] ticks
                // later, so the notes play one after another, each n[2] ticks long.
                for (int i = 3; i < w.length; i++) t.write(new byte[] {0, (byte) 0x90, (byte) n[i], 100, (byte) n[2], (byte) 0x80, (byte) n[i], 64}, 0, 8);
                t.write(new byte[] {0, -1, 0x2F, 0}, 0, 4); // end of track
                int s = t.size();
                // Format 0 with one track at 96 ticks per quarter note, then the track length in
                // big-endian.
                b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', (byte) (s >> 24), (byte) (s >> 16), (byte) (s >> 8), (byte) s});
                b.writeBytes(t.toByteArray());
            }
            // A numeric first word is a sound pack entry and must follow 0, 1, 2 in order; any
            // other word is a file name written directly.
            if (!w[0].matches("\\d+")) Files.write(out.resolve(w[0]), b.toByteArray());
            else if (Integer.parseInt(w[0]) == e.size()) e.add(b.toByteArray());
            else throw new Exception("sound.txt: id " + w[0] + " out of order");
        }
        write("sound", e);
    }

    static void u16(ByteArrayOutputStream b, int v) {
        // Low byte first; negative values give their two's complement bytes.
        b.write(v);
        b.write(v >> 8);
    }

    static void u32(ByteArrayOutputStream b, int v) {
        u16(b, v);
        u16(b, v >> 16);
    }

    /*
     * Levels: data/levels.txt gives the packs /c and /spr in the sprite lines above (plus pad, box,
     * bytes and empty) and the eight cities' /a, /b and /bm.bin from city lines; its header tells.
     */
    /** Per city (mode 0..7): layer 0 and 1 cells, layer size, and for a road the world height. */
    static byte[][] lvMap = new byte[8][], lvOver = new byte[8][];
    /**
     * Widths and heights in cells; lvRoad is a road's world height in cells and lvStart its start
     * row, both from the road line.
     */
    static int[] lvW = new int[8], lvH = new int[8], lvRoad = new int[8], lvStart = new int[8];
    /** Per road city: each /bm.bin box's x (cells), which puts the road under the camera's path. */
    static int[][] lvShift = new int[8][];
    /** Per city: actor records, script tasks, the next actor id and the next path point id. */
    static ByteArrayOutputStream[] lvActors = new ByteArrayOutputStream[8], lvTasks = new ByteArrayOutputStream[8];
    static int[] lvId = new int[8], lvPoint = new int[8];
    /** The city being read, and the centre of its last room (lvLastX -1: none yet). */
    static int lvCity, lvLastX = -1, lvLastY;
    /** First /a entry of each mode (MainCanvas.layerMapEntryStarts); modes 4 and 6 have a layer 2. */
    static final int[] LV_BASE = {0, 9, 18, 24, 30, 39, 48, 57};

    static void levels() throws Exception {
        Path f = data.resolve("levels.txt");
        if (!Files.exists(f)) return;
        for (String l : Files.readAllLines(f)) levelLine(l.trim());
        endPack();
        List<byte[]> a = new ArrayList<>(), b = new ArrayList<>(), bm = new ArrayList<>();
        // Every mode 0 to 7 needs a city or road line, since the arrays used below are null
        // otherwise.
        for (int m = 0; m < 8; m++) {
            while (a.size() < LV_BASE[m]) a.add(new byte[0]);
            int w = lvW[m], n = w * lvH[m];
            byte[] flips = new byte[n], none = new byte[n];
            // A wall's light edge (top and left) is turned towards floor on its right or below.
            for (int i = 0; i < n; i++) {
                // Bit 0 is set for floor on the right and bit 1 for floor below, so a wall with
                // floor on both sides gets 3.
                if (lvMap[m][i] == 1) flips[i] = (byte) (lvFloor(m, i % w + 1, i / w) | lvFloor(m, i % w, i / w + 1) << 1);
            }
            // Layer 0 maps cell values 0, 1 and 2 to frames 0, 1 and 2 with the wall flips; layer
            // 1 draws crates (value 1) over it, value 0 showing nothing.
            a.addAll(List.of(lvHeader(m, 0, 1, 2), lvMap[m], flips, lvHeader(m, -1, 1), lvOver[m], none));
            // Layer 2 reuses the map with street drawn as frame 0, like floor.
            if (m == 4 || m == 6) a.addAll(List.of(lvHeader(m, 0, 1, 0), lvMap[m], none));
            b.add(lvActors[m].toByteArray());
            b.add(lvTasks[m].toByteArray());
            // Only road cities add a /bm.bin entry, so its entries follow the road modes in order.
            if (lvRoad[m] > 0) bm.add(lvBoxes(m));
        }
        write("a", a);
        write("b", b);
        write("bm.bin", bm);
    }

    /** One line of levels.txt: a city line, one of the sprite lines added here, or art.txt's. */
    static void levelLine(String l) throws Exception {
        String[] w = l.split(" +");
        int[] n = new int[w.length];
        for (int i = 1; i < w.length; i++) n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
        // Lines before the first city or road line go to mode 0.
        int m = lvCity, cols = lvW[m];
        switch (w[0]) {
            case "pad":
                // Adds copies of one animation line (by default "anim 0 1") until the sprite has
                // n[1] animations, and adds none if it already has that many.
                String anim = w.length > 2 ? "anim " + String.join(" ", Arrays.copyOfRange(w, 2, w.length)) : "anim 0 1";
                while (animCount < n[1]) line(anim);
                break;
            case "box":
                byte[] px = new byte[n[1] * n[2]];
                // The top row and the left column take colour n[6] and the rest n[5]: in a 3 x 2
                // box the pixels 0, 1, 2 and 3 are n[6], and 4 and 5 are n[5].
                for (int i = 0; i < px.length; i++) px[i] = (byte) (i < n[1] || i % n[1] == 0 ? n[6] : n[5]);
                frame(n[1], n[2], n[3], n[4], px);
                break;
            case "bytes":
            case "empty":
                // Closes the open sprite and adds the numbers as a raw entry, one byte each;
                // "empty" with no numbers adds an entry of zero length.
                endSprite();
                byte[] e = new byte[w.length - 1];
                for (int i = 0; i < e.length; i++) e[i] = (byte) n[i + 1];
                entries.add(e);
                break;
            case "city":
            case "road":
                lvCity = m = n[1];
                cols = lvW[m] = n[2];
                // A road's layer is always 64 rows, while its world height (n[3]) is kept apart in
                // lvRoad.
                lvH[m] = w[0].equals("city") ? n[3] : 64;
                lvMap[m] = new byte[cols * lvH[m]];
                lvOver[m] = new byte[lvMap[m].length];
                // Every cell starts as wall (1) for rooms and streets to carve.
                Arrays.fill(lvMap[m], (byte) 1);
                lvActors[m] = new ByteArrayOutputStream();
                lvTasks[m] = new ByteArrayOutputStream();
                lvTasks[m].write(0);
                lvLastX = -1;
                if (w[0].equals("road")) {
                    lvRoad[m] = n[3];
                    lvStart[m] = n[4];
                    lvShift[m] = new int[n[3] / 32];
                    // Each box's x in cells comes from the path x at the middle of its 256 pixel
                    // rows: a path x of 110 gives (110 - 30 + 4) / 8 = 10, and a negative result
                    // becomes 0.
                    for (int i = 0; i < lvShift[m].length; i++) lvShift[m][i] = Math.max(0, (lvPathX(n, i * 256 + 128) - 30 + 4) / 8);
                    for (int y = 0; y < 64; y++) {
                        // Rows 0 to 31 are road (2) between walls at columns 2-3 and the last four
                        // but two, rows 32 to 63 open floor; the two outer columns on each side
                        // stay wall.
                        for (int x = 2; x < cols - 2; x++) lvMap[m][y * cols + x] = (byte) (y >= 32 ? 0 : x < 4 || x >= cols - 4 ? 1 : 2);
                    }
                }
                break;
            case "room":
                // A room's x, y, width and height become floor; its centre rounds down, so room 4
                // 6 5 3 has its centre at (6, 7).
                for (int y = n[2]; y < n[2] + n[4]; y++) Arrays.fill(lvMap[m], y * cols + n[1], y * cols + n[1] + n[3], (byte) 0);
                int cx = n[1] + n[3] / 2, cy = n[2] + n[4] / 2;
                if (lvLastX >= 0) {
                    // The L-shaped street runs along the previous room's row, then down the new
                    // room's column, two cells wide.
                    for (int x = Math.min(lvLastX, cx); x <= Math.max(lvLastX, cx); x++) lvStreet(m, x, lvLastY);
                    for (int y = Math.min(lvLastY, cy); y <= Math.max(lvLastY, cy); y++) lvStreet(m, cx, y);
                }
                lvLastX = cx;
                lvLastY = cy;
                break;
            case "crate":
                // Pairs of x and y words, each marking one crate cell in layer 1.
                for (int i = 1; i + 1 < w.length; i += 2) lvOver[m][n[i + 1] * cols + n[i]] = 1;
                break;
            case "player":
                boolean road = lvRoad[m] > 0;
                lvRecord(m, 0, lvId[m]++, n[1], n[2], 1, -1, road ? 13 : 0, 0, 0, 40, -1);
                break;
            case "enemy":
                // The path points get consecutive ids from first, each naming the next one and the
                // last naming first, so three points from id 5 link 5 to 6, 6 to 7 and 7 back to
                // 5.
                int count = (w.length - 4) / 2, first = count > 0 ? lvPoint[m] : -1;
                lvRecord(m, 1, lvId[m]++, n[2], n[3], n[1], first, 1, 0, -1, 20, 0);
                for (int i = 0; i < count; i++) lvRecord(m, 100, lvPoint[m]++, n[4 + 2 * i], n[5 + 2 * i], first + (i + 1) % count);
                break;
            case "boss":
                lvRecord(m, 1, lvId[m]++, n[1], n[2], 55, -1, 9, 0, -1, 100, 0);
                break;
            case "exit":
                lvRecord(m, 0, lvId[m]++, n[1], n[2], 36, -1, 2, 0, -1, 1, -1);
                break;
            case "checkpoint":
                lvRecord(m, 0, lvId[m]++, n[1], n[2], 40, -1, 10, 0, -1, 1, -1);
                break;
            case "message":
                lvRecord(m, 0, lvId[m]++, n[2], n[3], 41, n[1], -1, 0, -1, 1, -1);
                break;
            case "task":
                // A u16 number count, then each number as one byte.
                u16(lvTasks[m], w.length - 1);
                for (int i = 1; i < w.length; i++) lvTasks[m].write(n[i]);
                break;
            default:
                // Anything else is a sprite line.
                line(l);
        }
    }

    /** Turns the walls of the 2 x 2 cells at (x, y) into street. */
    static void lvStreet(int m, int x, int y) {
        for (int i = 0; i < 4; i++) {
            // Covers (x, y), (x + 1, y), (x, y + 1) and (x + 1, y + 1), which must all lie on the
            // map; floor cells stay floor.
            int c = (y + i / 2) * lvW[m] + x + i % 2;
            if (lvMap[m][c] == 1) lvMap[m][c] = 2;
        }
    }

    /** 1 if cell (x, y) of city m is on the map and not a wall. */
    static int lvFloor(int m, int x, int y) {
        return x < lvW[m] && y < lvH[m] && lvMap[m][y * lvW[m] + x] != 1 ? 1 : 0;
    }

    /**
     * The camera's path x at pixel y, from a road line's points (n[5], n[6]), (n[7], n[8]), ... (y
     * falling), as MainCanvas.updateCameraTarget interpolates it; the end points' x beyond them.
     */
    static int lvPathX(int[] n, int y) {
        int k = 5;
        while (k + 3 < n.length && n[k + 3] >= y) k += 2;
        if (y >= n[k + 1] || k + 3 >= n.length) return n[k];
        return n[k] + (n[k + 2] - n[k]) * (y - n[k + 1]) / (n[k + 3] - n[k + 1]);
    }

    /**
     * An actor record: field count, then type, id, x, y (a cell's centre in pixels; on a road x
     * counts from the left of the box at y), extras.
     */
    static void lvRecord(int m, int type, int id, int x, int y, int... extra) {
        // The shift uses the box holding cell row y.
        if (lvShift[m] != null) x += lvShift[m][y / 32];
        // A one-byte field count, then every field as u16.
        lvActors[m].write(4 + extra.length);
        for (int v : new int[] {type, id, x * 8 + 4, y * 8 + 4}) u16(lvActors[m], v);
        for (int v : extra) u16(lvActors[m], v);
    }

    /** A layer header: width, height, the tile count, then each tile's frame (-1: none). */
    static byte[] lvHeader(int m, int... frames) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, lvW[m]);
        u16(b, lvH[m]);
        // The tile count is a single byte.
        b.write(frames.length);
        for (int f : frames) u16(b, f);
        return b.toByteArray();
    }

    /**
     * A /bm.bin entry, big-endian: boxes 32 rows high from the top of the world, each at its x
     * (lvShift), the first one and the start one showing source 1 (layer rows 32-63, open ground)
     * and the others source 0 (the road); the two sources; the world's width and height in cells.
     */
    static byte[] lvBoxes(int m) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(b);
        // DataOutputStream writes big-endian, unlike the little-endian packs.
        d.writeInt(lvRoad[m] / 32);
        int width = 0;
        for (int y = 0; y < lvRoad[m]; y += 32) {
            // The world width is the widest shifted box.
            width = Math.max(width, lvShift[m][y / 32] + lvW[m]);
            // Per box: its source, its x and its top row; a start row that is not a multiple of 32
            // matches no box.
            for (int v : new int[] {y == 0 || y == lvStart[m] ? 1 : 0, lvShift[m][y / 32], y}) d.writeInt(v);
        }
        d.writeShort(2);
        // Source 0 is layer rows 0 to 31 and source 1 rows 32 to 63, each as x, y, width and
        // height.
        for (int v : new int[] {0, 0, lvW[m], 32, 0, 32, lvW[m], 32, width, lvRoad[m]}) d.writeInt(v);
        return b.toByteArray();
    }
}
