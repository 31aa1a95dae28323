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
    static List<byte[]> entries = new ArrayList<>();
    /** The sprite being read: its palettes, frames, animations and glyph characters. */
    static List<String[]> pals;
    static ByteArrayOutputStream frames, anims;
    static int frameCount, animCount;
    static StringBuilder chars;
    /** The rows of the glyph being read, or null. */
    static List<String> rows;

    public static void main(String[] args) throws Exception {
        out = Path.of(args[0]);
        Files.createDirectories(out);
        for (String f : new String[] {"font.txt", "art.txt"}) {
            for (String l : Files.readAllLines(data.resolve(f))) line(l.trim());
            endPack();
        }
        Path t = data.resolve("Game_text.txt");
        if (Files.exists(t)) text(Files.readAllLines(t));
        sound();
        igp();
    }

    static void line(String l) throws Exception {
        if (rows != null && l.matches("[#.]+")) {
            rows.add(l);
            return;
        }
        endGlyph();
        String[] w = l.split(" +");
        int[] n = new int[w.length];
        for (int i = 1; i < w.length; i++) n[i] = w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
        switch (w[0]) {
            case "pack":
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
                pals.add(Arrays.copyOfRange(w, 1, w.length));
                break;
            case "frame":
                byte[] px = new byte[n[1] * n[2]];
                Arrays.fill(px, (byte) n[5]);
                for (int k = w.length > 6 ? n[6] : 1; k > 0; k--) frame(n[1], n[2], n[3], n[4], px);
                break;
            case "glyph":
                chars.append(w[1].equals("space") ? ' ' : w[1].charAt(0));
                rows = new ArrayList<>();
                break;
            case "anim":
                u16(anims, w.length / 2);
                for (int i = 1; i < w.length; i++) u16(anims, n[i]);
                animCount++;
                break;
            case "png":
                BufferedImage im = new BufferedImage(n[2], n[3], BufferedImage.TYPE_INT_RGB);
                int[] rgb = new int[n[2] * n[3]];
                Arrays.fill(rgb, Integer.parseInt(w[4], 16));
                im.setRGB(0, 0, n[2], n[3], rgb, 0, n[2]);
                ImageIO.write(im, "png", out.resolve(w[1]).toFile());
                break;
        }
    }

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
        int w = rows.get(0).length();
        byte[] px = new byte[w * rows.size()];
        for (int i = 0; i < px.length; i++) px[i] = (byte) (rows.get(i / w).charAt(i % w) == '#' ? 1 : 0);
        frame(w, rows.size(), 0, 0, px);
        rows = null;
    }

    static void endSprite() {
        endGlyph();
        if (frames == null) return;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int colours = 1;
        for (String[] p : pals) colours = Math.max(colours, p.length + 1);
        u16(b, pals.size());
        u16(b, colours);
        for (String[] p : pals) {
            for (int c = 0; c < colours; c++) {
                int rgb = c > 0 && c <= p.length ? Integer.parseInt(p[c - 1], 16) : 0;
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
        b.writeBytes(chars.toString().getBytes(StandardCharsets.ISO_8859_1));
        entries.add(b.toByteArray());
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
        ByteArrayOutputStream[] s = new ByteArrayOutputStream[10];
        for (int i = 0; i < 10; i++) s[i] = new ByteArrayOutputStream();
        int sec = -1;
        for (String l : lines) {
            if (l.startsWith("## section ")) {
                sec = Integer.parseInt(l.substring(11).trim());
            } else if (sec >= 0) {
                s[sec].writeBytes(l.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
                s[sec].write(0);
            }
        }
        for (int i = 0; i < 10; i++) e.add(s[i].toByteArray());
        write("Game_text", e);
    }

    /** /dataIGP from igp.txt (its header gives the lines): entry 0 the texts, then PNG entries. */
    static void igp() throws Exception {
        ByteArrayOutputStream t = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
        List<ByteArrayOutputStream> es = new ArrayList<>(List.of(new ByteArrayOutputStream()));
        List<String> ls = new ArrayList<>(Files.readAllLines(data.resolve("igp.txt")));
        ls.add("end");
        BufferedImage im = null;
        int n = 0;
        for (String l : ls) {
            String[] w = (l = l.trim()).split(" +");
            if (w[0].equals("text")) {
                if (n++ > 0) u16(o, t.size());
                t.writeBytes(l.substring(5).replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1));
                t.write(0);
            } else if (w[0].equals("fill")) {
                java.awt.Graphics2D g = im.createGraphics();
                g.setColor(new java.awt.Color(Integer.parseInt(w[1], 16)));
                java.awt.Polygon p = new java.awt.Polygon();
                for (int i = 2; i < w.length; i++) p.addPoint(Integer.parseInt(w[i].split(",")[0]), Integer.parseInt(w[i].split(",")[1]));
                if (w.length > 2) g.fillPolygon(p); else g.fillRect(0, 0, im.getWidth(), im.getHeight());
            } else if (w[0].matches("img|entry|end")) {
                if (im != null) {
                    ByteArrayOutputStream b = new ByteArrayOutputStream(), e = es.get(es.size() - 1);
                    ImageIO.write(im, "png", b);
                    u16(e, b.size());
                    e.writeBytes(b.toByteArray());
                }
                im = w[0].equals("img") ? new BufferedImage(Integer.parseInt(w[1]), Integer.parseInt(w[2]), BufferedImage.TYPE_INT_ARGB) : null;
                if (w[0].equals("entry")) es.add(new ByteArrayOutputStream());
            }
        }
        ByteArrayOutputStream e = es.get(0);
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
            String[] w = l.replaceAll("#.*", "").trim().split(" +");
            if (w.length < 2) continue;
            int[] n = new int[w.length];
            for (int i = 2; i < w.length; i++) n[i] = Integer.parseInt(w[i]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            if (w[1].equals("wav")) {
                int len = 8 * n[3];
                b.writeBytes("RIFF".getBytes());
                u32(b, 36 + len);
                b.writeBytes("WAVEfmt ".getBytes());
                u32(b, 16);
                u16(b, 1); // PCM
                u16(b, 1); // mono
                u32(b, 8000);
                u32(b, 8000);
                u16(b, 1);
                u16(b, 8);
                b.writeBytes("data".getBytes());
                u32(b, len);
                for (int i = 0; i < len; i++) b.write(i * n[2] / 4000 % 2 == 0 ? 0xA0 : 0x60);
            } else if (w[1].equals("mid")) {
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                for (int i = 3; i < w.length; i++) t.write(new byte[] {0, (byte) 0x90, (byte) n[i], 100, (byte) n[2], (byte) 0x80, (byte) n[i], 64}, 0, 8);
                t.write(new byte[] {0, -1, 0x2F, 0}, 0, 4); // end of track
                int s = t.size();
                b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                    'M', 'T', 'r', 'k', (byte) (s >> 24), (byte) (s >> 16), (byte) (s >> 8), (byte) s});
                b.writeBytes(t.toByteArray());
            }
            if (!w[0].matches("\\d+")) Files.write(out.resolve(w[0]), b.toByteArray());
            else if (Integer.parseInt(w[0]) == e.size()) e.add(b.toByteArray());
            else throw new Exception("sound.txt: id " + w[0] + " out of order");
        }
        write("sound", e);
    }

    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >> 8);
    }

    static void u32(ByteArrayOutputStream b, int v) {
        u16(b, v);
        u16(b, v >> 16);
    }
}
