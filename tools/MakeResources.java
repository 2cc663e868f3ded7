/*
 * Builds every resource file the game loads and writes them to the output folder: sprite packs of
 * one or more SpriteData blocks, string tables, silent tracks and a blank logo. Each SpriteData
 * collects modules, which are sheet rectangles with an Art painter each, plus frames made of
 * module parts and animations of frame steps. build() places the modules, writes the tables as
 * little-endian shorts and bytes, and paints one PNG per variant; pack() joins the blocks behind
 * an offset table. Frame indices follow the order of the calls in main, so adding or removing a
 * frame shifts every later index.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import javax.imageio.ImageIO;

/**
 * Writes the game's resources into src/main/resources: the sprite packs in the layout that
 * GameCanvas.loadResourceTable reads (each block in the layout that Sprite.load reads), with blank
 * placeholder art (flat boxes and outlines) and fonts drawn from a system font; the string tables
 * from tools/text; silent tracks; the blank logo. Run from the project root:
 * java -Djava.awt.headless=true tools/MakeResources.java
 */
public class MakeResources {
    /**
     * Glyph frame i of a font is character i of its set, so each string's order and length fix the
     * frame indices; F64 holds 64 characters, which leaves frames 64 and up free for extra
     * pictures.
     */
    static final String F64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1\"";
    /**
     * The first 63 characters of F64 plus two more, 65 in all, so the quiz font's extra frames
     * start at 65.
     */
    static final String M65 = F64.substring(0, 63) + "%\"";
    static final String A46 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00da\u00cd\u00d3\u00bf\u00a1\u00d1:";
    static final String N37 = "\u00a30123456789,@.ABCDEFGHIJLMNOPRSTUZ\u00d3\u00c9\u00d1";
    static final Color CLEAR = new Color(0, 0, 0, 0);
    static File out;

    /** Draws one module of w x h for a variant. */
    interface Art {
        void paint(Graphics2D g, int w, int h, int variant);
    }

    /** One sprite block: modules, frames of parts, animations, and its variant images. */
    static class SpriteData {
        /**
         * Each module is {x, y, w, h}; x and y stay 0 until build() places it, and arts holds its
         * painter at the same index, null for an empty area.
         */
        List<int[]> modules = new ArrayList<>();
        List<Art> arts = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        /**
         * Number of images written, each painted with its own variant index so the art can differ
         * between them.
         */
        int variants = 1;

        int module(int w, int h, Art art) {
            modules.add(new int[] {0, 0, w, h});
            arts.add(art);
            return modules.size() - 1;
        }

        // parts: module, dx, dy, flags, ...
        void frame(int... parts) {
            // Four ints per part; a call with no arguments adds an empty frame that keeps its
            // index taken.
            frames.add(parts);
        }

        // A frame of one new module at dx, dy
        void frame(int w, int h, int dx, int dy, Art art) {
            frame(module(w, h, art), dx, dy, 0);
        }

        /**
         * Adds empty frames until count exist, so the next frame gets index count; it does nothing
         * if that many frames already exist.
         */
        void padTo(int count) {
            while (frames.size() < count) {
                frame();
            }
        }

        // pairs: frame, ticks, ...
        void anim(int... steps) {
            // Each step's tick count is written as a single byte.
            anims.add(steps);
        }

        byte[] build() throws IOException {
            // Shelf packing into a 1024-wide sheet
            int x = 0, y = 0, rowH = 0, width = 1;
            for (int[] m : modules) {
                if (x + m[2] > 1024) {
                    x = 0;
                    y += rowH;
                    rowH = 0;
                }
                m[0] = x;
                m[1] = y;
                x += m[2];
                rowH = Math.max(rowH, m[3]);
                width = Math.max(width, x);
            }
            int height = Math.max(1, y + rowH);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            short16(data, modules.size());
            for (int[] m : modules) {
                for (int v : m) {
                    short16(data, v);
                }
            }
            short16(data, frames.size());
            for (int[] parts : frames) {
                // Part and step counts are single bytes, so a frame holds at most 255 parts and an
                // animation at most 255 steps.
                data.write(parts.length / 4);
                for (int i = 0; i < parts.length; i += 4) {
                    short16(data, parts[i]);
                    short16(data, parts[i + 1]);
                    short16(data, parts[i + 2]);
                    data.write(parts[i + 3]);
                }
            }
            short16(data, anims.size());
            for (int[] steps : anims) {
                data.write(steps.length / 2);
                for (int i = 0; i < steps.length; i += 2) {
                    short16(data, steps[i]);
                    data.write(steps[i + 1]);
                }
            }
            data.write(variants);
            for (int v = 0; v < variants; v++) {
                BufferedImage sheet = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                for (int i = 0; i < modules.size(); i++) {
                    int[] m = modules.get(i);
                    // Null art or a zero-sized module leaves its area transparent.
                    if (arts.get(i) != null && m[2] > 0 && m[3] > 0) {
                        Graphics2D g = sheet.createGraphics();
                        // The translate and clip let the painter draw from (0, 0) within its own w
                        // by h without spilling onto neighbouring modules.
                        g.translate(m[0], m[1]);
                        g.setClip(0, 0, m[2], m[3]);
                        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        arts.get(i).paint(g, m[2], m[3], v);
                        g.dispose();
                    }
                }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(sheet, "png", png);
                // The PNG length goes out as 32 bits: the low short, then the high short.
                short16(data, png.size() & 0xffff);
                short16(data, png.size() >>> 16);
                png.writeTo(data);
            }
            return data.toByteArray();
        }
    }

    static void short16(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write((v >> 8) & 255);
    }

    // A filled box with a border; null colours are left out
    static Art box(Color fill, Color border) {
        return (g, w, h, v) -> {
            if (fill != null) {
                g.setColor(fill);
                g.fillRect(0, 0, w, h);
            }
            if (border != null) {
                g.setColor(border);
                g.setStroke(new BasicStroke(2));
                // Inset by 1 so the 2-pixel stroke, which straddles the outline, stays within the
                // module.
                g.drawRect(1, 1, w - 2, h - 2);
            }
        };
    }

    // A box with a centred label
    static Art label(Color fill, Color border, String text, Color ink, int size) {
        Art back = box(fill, border);
        return (g, w, h, v) -> {
            back.paint(g, w, h, v);
            g.setFont(new Font("DejaVu Sans Condensed", Font.BOLD, size));
            FontMetrics fm = g.getFontMetrics();
            g.setColor(ink);
            // x splits the spare width evenly, and y places the baseline at half the height plus
            // half of ascent minus descent; for example, text 80 wide in w 200 starts at x 60.
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        };
    }

    // A triangle pointing right (or down)
    static Art arrow(Color color, boolean down) {
        return (g, w, h, v) -> {
            g.setColor(color);
            if (down) {
                g.fillPolygon(new int[] {0, w, w / 2}, new int[] {0, 0, h}, 3);
            } else {
                g.fillPolygon(new int[] {0, w, 0}, new int[] {0, h / 2, h}, 3);
            }
        };
    }

    // Glyph frame i for charset character i, cells of the given height
    static SpriteData font(String charset, int cellH, Color ink, boolean condensed) {
        SpriteData s = new SpriteData();
        // The size is 78% of the cell height and the baseline sits 86% down, so a 20-pixel cell
        // uses size 16 with its baseline at 17.
        Font f = new Font(condensed ? "DejaVu Sans Condensed" : "DejaVu Sans", Font.BOLD, Math.round(cellH * 0.78f));
        FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(f);
        int baseline = Math.round(cellH * 0.86f);
        for (char c : charset.toCharArray()) {
            String glyph = String.valueOf(c);
            // One frame per character, as wide as the glyph but at least 2, and cellH high.
            s.frame(Math.max(2, fm.charWidth(c)), cellH, 0, 0, (g, w, h, v) -> {
                g.setFont(f);
                g.setColor(ink);
                g.drawString(glyph, 0, baseline);
            });
        }
        return s;
    }

    /**
     * Writes count + 1 offsets as 32 bits each, counted from the end of the header; the last
     * offset is the total size, so block i runs from offset i to offset i + 1. Blocks of 100 and
     * 40 bytes give 3, then 0, 100 and 140.
     */
    static void pack(String name, SpriteData... blocks) throws IOException {
        List<byte[]> data = new ArrayList<>();
        for (SpriteData b : blocks) {
            data.add(b.build());
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        short16(o, data.size() + 1);
        int offset = 0;
        for (int i = 0; i <= data.size(); i++) {
            short16(o, offset & 0xffff);
            short16(o, offset >>> 16);
            if (i < data.size()) {
                offset += data.get(i).length;
            }
        }
        for (byte[] d : data) {
            o.write(d);
        }
        write(name, o.toByteArray());
    }

    static void write(String name, byte[] bytes) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            f.write(bytes);
        }
    }

    // A string table from lines of a text file; "\" alone stands for an empty string
    static void table(String name, List<String> lines) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        short16(o, lines.size());
        for (String line : lines) {
            // ISO-8859-1 keeps one byte per character; characters outside that set become '?'.
            byte[] b = (line.equals("\\") ? "" : line).getBytes(StandardCharsets.ISO_8859_1);
            short16(o, b.length);
            o.write(b);
        }
        write(name, o.toByteArray());
    }

    static List<String> text(String name) throws IOException {
        return Files.readAllLines(new File("tools/text/" + name).toPath(), StandardCharsets.UTF_8);
    }

    static Color rgb(int rgb) {
        // A nonzero top byte is taken as alpha, so 0x60ffd75a is gold at alpha 0x60; a top byte of
        // 0 gives an opaque colour.
        return new Color(rgb, (rgb >>> 24) != 0);
    }

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        Color white = Color.WHITE, black = Color.BLACK, gold = rgb(0xffd75a);
        Art none = null;

        // Widget and soft key sheet: frame index = paddingFor / frameForState
        SpriteData tb = new SpriteData();
        // A module with no art reserves a 22 by 22 area that paints nothing.
        tb.frame(22, 22, 11, 11, none);
        // Faces are opaque: rows and keys are redrawn without their background
        tb.frame(44, 44, 0, 0, box(rgb(0xa07030), gold));
        tb.frame(280, 56, 0, 0, box(rgb(0x203a80), rgb(0x8090a0)));
        tb.frame(280, 56, 0, 0, box(rgb(0xa07030), gold));
        tb.frame(34, 48, 1, 1, box(rgb(0x203a80), rgb(0x8090a0)));
        tb.frame(34, 48, 1, 1, box(rgb(0xa07030), gold));
        tb.frame(140, 28, 0, 0, box(rgb(0xa02020), white));
        tb.frame(140, 28, 0, 0, box(rgb(0x20a020), white));
        tb.frame(140, 28, 0, 0, box(rgb(0xa07030), gold));
        // The padding leaves frames 9 to 15 and 17 to 23 empty, so the next two frames land at 16
        // and 24.
        tb.padTo(16);
        tb.frame(18, 25, 0, 0, none);
        tb.padTo(24);
        tb.frame(70, 14, 0, 0, none);
        pack("tb", tb);

        // Fonts; the body font also holds the page arrow (64) and the scroll marker (65)
        SpriteData body = font(F64, 20, white, true);
        body.frame(16, 28, 0, 0, arrow(gold, false));
        body.frame(16, 10, 0, 0, arrow(gold, true));
        // Animation 0 shows the arrow alone; animation 1 shows it for four steps, then the marker
        // for one.
        body.anim(64, 1);
        body.anim(64, 1, 64, 1, 64, 1, 64, 1, 65, 1);
        pack("f", body, font(F64, 18, black, true));
        pack("igms", font(A46, 28, gold, false));
        pack("igmus", font(A46, 28, gold, false));
        pack("sf", font(N37, 32, gold, false), font(N37, 32, white, false));
        pack("cf", font(N37, 36, white, false));
        SpriteData quiz = font(M65, 18, white, true);
        // Frames 65 and 66 follow the 65 glyphs as a down and an up triangle, and animation 1
        // alternates them.
        quiz.frame(16, 10, 0, 0, arrow(white, true));
        quiz.frame(16, 10, 0, 0, (g, w, h, v) -> {
            g.setColor(white);
            g.fillPolygon(new int[] {0, w, w / 2}, new int[] {h, h, 0}, 3);
        });
        quiz.anim(65, 1);
        quiz.anim(65, 1, 66, 1);
        pack("mf", quiz);

        // Backdrops: the studio table and the menu, in two variants
        SpriteData ab = new SpriteData();
        // The first frame's art reads v, so each of the two images gets its own background colour.
        ab.variants = 2;
        // Offsets of minus half the size centre the 360 by 640 frame on its anchor.
        ab.frame(360, 640, -180, -320, (g, w, h, v) -> {
            g.setColor(v == 0 ? rgb(0x10183a) : rgb(0x1a1030));
            g.fillRect(0, 0, w, h);
            g.setColor(rgb(0x3a2a18));
            g.fillRect(20, 500, 320, 60);
        });
        ab.frame(360, 640, -180, -320, box(rgb(0x14204a), rgb(0x304070)));
        pack("ab", ab);
        SpriteData sb = new SpriteData();
        sb.frame(360, 640, -180, -320, box(rgb(0x0c1430), rgb(0x283858)));
        pack("sb", sb);
        SpriteData gl = new SpriteData();
        gl.frame(280, 200, -140, -100, box(rgb(0xe8e8e8), rgb(0xb0b0b0)));
        pack("gl", gl);

        // Promotion icons: the blinking badge (anim 0) and the two menu entries
        SpriteData igp = new SpriteData();
        igp.frame(44, 44, -174, 3, box(rgb(0xffd75a), white));
        igp.frame(200, 40, 0, 0, label(rgb(0x2a8a3a), white, "PROMOCI\u00d3N", white, 18));
        igp.frame(200, 40, 0, 0, label(rgb(0x2a5a8a), white, "M\u00c1S JUEGOS", white, 18));
        igp.anim(0, 1);
        pack("igp", igp);

        // Episode board: locked row, cell border, won mark, cursor ring, cell numbers
        SpriteData ep = new SpriteData();
        ep.frame(231, 45, -115, 0, box(rgb(0x402050), rgb(0x806090)));
        ep.frame(44, 44, 0, 0, box(null, rgb(0x9080c0)));
        // Frame 2 is translucent gold; padding leaves frames 3 to 5 empty, so the rings are frames
        // 6 to 9 and the numbers 1 to 20 are frames 10 to 29.
        ep.frame(40, 40, 2, 2, box(rgb(0x60ffd75a), null));
        ep.padTo(6);
        int[] rings = {0xffffff, 0xffd75a, 0xffa040, 0xffd75a};
        for (int ring : rings) {
            ep.frame(44, 44, 0, 0, box(null, rgb(ring)));
        }
        for (int n = 1; n <= 20; n++) {
            ep.frame(20, 16, 12, 14, label(null, null, String.valueOf(n), white, 12));
        }
        pack("ep", ep);

        // Special-box transition: a flashing square that grows
        SpriteData s = new SpriteData();
        // Eight frames grow from 60 to 235 pixels in steps of 25, alternating translucent gold and
        // white, each centred by its negative offsets; the single animation plays them in order, 3
        // ticks each, as {0, 3, 1, 3, ..., 7, 3}.
        int[] steps = new int[16];
        for (int i = 0; i < 8; i++) {
            int size = 60 + i * 25;
            s.frame(size, size, -size / 2, -size / 2, box(rgb(i % 2 == 0 ? 0xc0ffd75a : 0xc0ffffff), white));
            steps[2 * i] = i;
            steps[2 * i + 1] = 3;
        }
        s.anim(steps);
        pack("s", s);

        // Deal panel, intro backdrop, banker and host, deal font
        SpriteData deal = new SpriteData();
        deal.frame(220, 54, 0, 0, box(null, white));
        // Two shared modules serve ten frames, with 1 to 5 red and 6 to 10 green; within each
        // group dy runs -84, -82, -80, -78, -76.
        int pressed = deal.module(120, 84, box(rgb(0xa02020), gold));
        int pressedNo = deal.module(120, 84, box(rgb(0x20a020), gold));
        for (int i = 0; i < 10; i++) {
            deal.frame(i < 5 ? pressed : pressedNo, -144, -84 + 2 * (i % 5), 0);
        }
        deal.frame(120, 84, -144, -84, box(rgb(0x603030), white));
        SpriteData banner = new SpriteData();
        banner.frame(360, 640, -180, -320, box(rgb(0x20103a), rgb(0x604080)));
        pack("w", deal, banner, people(), font(N37, 28, white, false));

        // Boxes: instructions picture, closed boxes 2..23, highlighted 24..45, bounce 46..51
        SpriteData b = new SpriteData();
        // The empty frame 0 keeps the picture at frame 1, so box n is frame n + 1 closed and n +
        // 23 highlighted.
        b.frame();
        b.frame(240, 150, 0, 0, box(rgb(0x806020), gold));
        for (int n = 1; n <= 22; n++) {
            b.frame(64, 59, 0, 0, label(rgb(0x806020), rgb(0xc0a040), String.valueOf(n), white, 22));
        }
        for (int n = 1; n <= 22; n++) {
            b.frame(64, 59, 0, 0, label(rgb(0xd0a030), white, String.valueOf(n), black, 22));
        }
        int[] bounce = {2, 4, 6, 8, 6, 4};
        // One module serves all six bounce frames, whose dy rises from 2 to 8 and falls back to 4.
        int marker = b.module(24, 16, arrow(white, true));
        for (int dy : bounce) {
            b.frame(marker, 20, dy, 0);
        }
        pack("b", b);

        // Box opening panel: lid opening 0..11, value cards 12..17, number plates 18..105
        SpriteData cb = new SpriteData();
        for (int i = 0; i < 12; i++) {
            // The lid climbs 28 pixels per frame until frame 3 and then holds, so its top sits at
            // -90, -118, -146, then -174; each frame adds two new modules of its own.
            int lid = Math.min(i, 3) * 28;
            int base = cb.module(160, 120, box(rgb(0x806020), rgb(0xc0a040)));
            int top = cb.module(160, 40, box(rgb(0x987030), rgb(0xc0a040)));
            cb.frame(base, -53, -40, 0, top, -53, -90 - lid, 0);
        }
        // Middle values (12, 13), low (14, 15), top (16, 17); the second of each pair once settled
        int[] cards = {0xe0e0e0, 0xf0f0f0, 0xb0e0ff, 0xc8ecff, 0xffc0b0, 0xffd8cc};
        for (int card : cards) {
            cb.frame(140, 40, -40, -54, box(rgb(card), white));
        }
        // Each stage sits 35 pixels higher, with dy 20, -15, -50 and -85; box n at stage s is
        // frame 18 + 22s + n - 1, so box 5 at stage 2 is frame 66.
        for (int stage = 0; stage < 4; stage++) {
            for (int n = 1; n <= 22; n++) {
                cb.frame(48, 28, 3, 20 - 35 * stage, label(white, null, String.valueOf(n), black, 18));
            }
        }
        pack("cb", cb);

        // Price tags between the offer font and the fixed-width label font
        SpriteData tags = new SpriteData();
        tags.frame(158, 33, 0, 0, box(rgb(0xb0d0ff), white));
        tags.frame(158, 33, 0, 0, box(rgb(0xffb0a0), white));
        // The tag animation shows frame 0 for two steps, then frame 1 for one.
        tags.anim(0, 1, 0, 1, 1, 1);
        SpriteData fixed = new SpriteData();
        Font small = new Font("DejaVu Sans Condensed", Font.BOLD, 13);
        for (char c : N37.toCharArray()) {
            String glyph = String.valueOf(c);
            // Each 12 by 16 cell has its glyph centred by its own width on baseline 13, one frame
            // per N37 character in the same order.
            fixed.frame(12, 16, 0, 0, (g, w, h, v) -> {
                g.setFont(small);
                g.setColor(black);
                g.drawString(glyph, (w - g.getFontMetrics().charWidth(glyph.charAt(0))) / 2, 13);
            });
        }
        pack("pt", font(N37, 36, black, false), tags, fixed);

        // Dialog tiles: top edge, side, corner; speech tail
        SpriteData dialog = new SpriteData();
        Color ink = rgb(0x203060);
        // Each tile is white with a 2-pixel ink stripe on its outer top, left or both edges, and
        // the animation steps through the three tiles in order.
        dialog.frame(8, 6, 0, 0, (g, w, h, v) -> {
            g.setColor(white);
            g.fillRect(0, 0, w, h);
            g.setColor(ink);
            g.fillRect(0, 0, w, 2);
        });
        dialog.frame(6, 8, 0, 0, (g, w, h, v) -> {
            g.setColor(white);
            g.fillRect(0, 0, w, h);
            g.setColor(ink);
            g.fillRect(0, 0, 2, h);
        });
        dialog.frame(6, 6, 0, 0, (g, w, h, v) -> {
            g.setColor(ink);
            g.fillRect(0, 0, w, 2);
            g.fillRect(0, 0, 2, h);
            g.setColor(white);
            g.fillRect(2, 2, w - 2, h - 2);
        });
        dialog.anim(0, 1, 1, 1, 2, 1);
        SpriteData tail = new SpriteData();
        tail.frame(24, 20, 0, 0, (g, w, h, v) -> {
            g.setColor(white);
            g.fillPolygon(new int[] {0, w, 0}, new int[] {0, 0, h}, 3);
            g.setColor(ink);
            g.drawLine(0, 0, 0, h);
            g.drawLine(0, h, w, 0);
        });
        tail.anim(0, 1);
        pack("d", dialog, tail);

        // Result banners: won (two blink phases) and not reached
        SpriteData c = new SpriteData();
        c.frame(300, 40, -150, -10, box(rgb(0xd0a030), white));
        c.frame(300, 40, -150, -10, box(rgb(0xffd75a), white));
        c.frame(300, 40, -150, -10, box(rgb(0x606060), white));
        pack("c", c);

        // Quiz panel: header border, answer pointer, answer box border
        SpriteData qu = new SpriteData();
        qu.frame(332, 132, 0, 0, box(null, gold));
        // Frames 1 to 9 stay empty, so the gold and white pointers are frames 10 and 11 and the
        // answer box border is frame 12.
        qu.padTo(10);
        qu.frame(28, 28, 310, 7, arrow(gold, false));
        qu.frame(28, 28, 310, 7, arrow(white, false));
        qu.frame(346, 42, 0, 0, box(null, white));
        pack("qu", qu);

        // Blank logo
        ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", new File(out, "endemol.png"));
        tracks();
        strings();
    }

    // The banker (anchor 180,310) and the host (anchor x,470): frames and animations by index
    static SpriteData people() {
        SpriteData p = new SpriteData();
        Color black = Color.BLACK, suit = rgb(0x303038), skin = rgb(0xc89070), phone = rgb(0x802020);
        // call paints the pose and adds a phone to its right, which is why its module is 270 wide
        // instead of 200.
        Art pose = (g, w, h, v) -> {
            g.setColor(suit);
            g.fillRect(20, 120, 160, 150);
            g.setColor(skin);
            g.fillRect(90, 20, 46, 58);
        };
        Art call = (g, w, h, v) -> {
            pose.paint(g, w, h, v);
            g.setColor(phone);
            g.fillRect(210, 200, 60, 40);
        };
        int body = p.module(200, 270, pose);
        int calling = p.module(270, 270, call);
        int headClosed = p.module(46, 58, box(skin, null));
        int headOpen = p.module(46, 58, (g, w, h, v) -> {
            g.setColor(skin);
            g.fillRect(0, 0, w, h);
            g.setColor(black);
            g.fillRect(14, 40, 18, 8);
        });
        // Frames: 0 body, 1 closed head, 2 body 4 pixels lower, 3 body, 4 open head, 5 empty, 6 to
        // 14 calling with dy alternating -70 and -69, 15 empty, 16 to 18 body at dy -68, -66 and
        // -64, 19 empty.
        p.frame(body, -100, -70, 0);
        p.frame(headClosed, -10, -50, 0);
        p.frame(body, -100, -66, 0);
        p.frame(body, -100, -70, 0);
        p.frame(headOpen, -10, -50, 0);
        p.frame();
        for (int i = 6; i <= 14; i++) {
            p.frame(calling, -100, -70 + (i % 2), 0);
        }
        p.frame();
        for (int i = 16; i <= 18; i++) {
            p.frame(body, -100, -70 + 2 * (i - 15), 0);
        }
        p.frame();
        // Frames 20 to 29 are the phone, two shifted bodies, the mouth with and without a border,
        // an empty 25, the host at 26, and the host's closed, half-open and open heads.
        p.frame(60, 40, 110, 150, box(phone, null));
        p.frame(body, -100, -68, 0);
        p.frame(body, -100, -64, 0);
        p.frame(30, 10, -2, -32, box(skin, black));
        p.frame(30, 10, -2, -32, box(skin, null));
        p.frame();
        p.frame(100, 320, 0, -320, (g, w, h, v) -> {
            g.setColor(rgb(0x404060));
            g.fillRect(10, 80, 80, 240);
            g.setColor(skin);
            g.fillRect(47, 5, 46, 58);
        });
        p.frame(headClosed, 47, -315, 0);
        p.frame(46, 58, 47, -315, (g, w, h, v) -> {
            g.setColor(skin);
            g.fillRect(0, 0, w, h);
            g.setColor(black);
            g.fillRect(14, 42, 18, 4);
        });
        p.frame(headOpen, 47, -315, 0);
        // Of the 29 animations, all but 15, 19 and 28 show frame 0 alone; 15 alternates the two
        // mouths, 19 steps through frames 1, 4, 1, 0, and 28 moves the host's head through half
        // open, open, half open and closed.
        for (int a = 0; a < 29; a++) {
            if (a == 15) {
                p.anim(23, 1, 24, 1);
            } else if (a == 19) {
                p.anim(1, 1, 4, 1, 1, 1, 0, 1);
            } else if (a == 28) {
                p.anim(28, 1, 29, 1, 28, 1, 27, 1);
            } else {
                p.anim(0, 1);
            }
        }
        return p;
    }

    // Silent tracks: MIDI (musicTypes 0) or 8-bit WAV (musicTypes 1)
    static void tracks() throws IOException {
        // Track i goes to the file named i, 0 to 12; type 0 gets the MIDI bytes and type 1 the WAV
        // bytes.
        int[] musicTypes = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 1};
        // A format 0 MIDI file with one track at 96 ticks per quarter note, whose only event is
        // end-of-track, so it plays nothing.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xff, 0x2f, 0};
        // 800 unsigned 8-bit mono samples at 8000 Hz last 0.1 s, and 128 is the midpoint, so every
        // sample is silent; the RIFF size 36 + samples covers the WAVE tag, the fmt chunk and the
        // data chunk.
        int samples = 800;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        int32(wav, 36 + samples);
        wav.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        int32(wav, 16);
        short16(wav, 1);
        short16(wav, 1);
        int32(wav, 8000);
        int32(wav, 8000);
        short16(wav, 1);
        short16(wav, 8);
        wav.write("data".getBytes(StandardCharsets.US_ASCII));
        int32(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write(128);
        }
        for (int i = 0; i < musicTypes.length; i++) {
            write(String.valueOf(i), musicTypes[i] == 0 ? midi : wav.toByteArray());
        }
    }

    static void int32(ByteArrayOutputStream out, int v) {
        short16(out, v & 0xffff);
        short16(out, v >>> 16);
    }

    static void strings() throws IOException {
        table("strings_4.str", text("strings_4.txt"));
        table("aboutmaster_4.str", text("aboutmaster_4.txt"));
        table("aboutport_4.str", text("aboutport_4.txt"));
        table("introminigame_4.str", text("introminigame_4.txt"));
        // Quiz: 8 blocks of 25 sums, then 4 answers and the right answer's row for each
        Random random = new Random(4);
        List<String> quiz = new ArrayList<>();
        for (int block = 0; block < 8; block++) {
            List<String> answers = new ArrayList<>();
            for (int q = 0; q < 25; q++) {
                // Questions 0 to 9 are level 1, 10 to 17 level 2 and 18 to 24 level 3, with
                // operands up to 10, 40 and 90.
                int level = q < 10 ? 1 : q < 18 ? 2 : 3;
                int a = 1 + random.nextInt(10 * level * level), b = 1 + random.nextInt(10 * level * level);
                int right = 1 + random.nextInt(2);
                // The wrong answer is off by 1 to 3 times the level, up or down, so it never
                // equals the sum.
                int wrong = a + b + (random.nextBoolean() ? 1 : -1) * (1 + random.nextInt(3 * level));
                quiz.add("\u00bfCU\u00c1NTO SON " + a + " M\u00c1S " + b + "?");
                answers.add(String.valueOf(right == 1 ? a + b : wrong));
                answers.add(String.valueOf(right == 1 ? wrong : a + b));
                answers.add("-");
                answers.add("-");
                answers.add(String.valueOf(right));
            }
            // Each block is 25 question lines followed by 125 answer lines, five per question.
            quiz.addAll(answers);
        }
        quiz.addAll(text("minigame_4.txt"));
        table("minigame_4.str", quiz);
    }
}
