import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or font read from one data block of a pack (see GameCanvas.loadResourceTable).
 * Block layout, little-endian like the pack itself:
 * u16 module count, then per module u16 x, y, w, h (a rectangle of the image);
 * u16 frame count, then per frame u8 part count and per part u16 module, s16 dx, s16 dy, u8 flags;
 * u16 animation count, then per animation u8 step count and per step u16 frame, u8 ticks;
 * u8 image count, then per image a u32 length and that many PNG bytes (the variants).
 * For a font, frame i is the glyph of charset character i.
 */
final class Sprite {
    // Transform flags: 1 mirrors horizontally, 2 vertically
    private static final int[] TRANSFORMS = {javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180};

    public boolean visible = true;
    public boolean fixedWidth = false;

    private String charset;
    private int[] modules;
    private int[][] frames;
    private int[][] anims;
    private Image[] images;
    private int variant = 0;
    private int[] frameBox;
    private int anim = 0;
    private int step = 0;
    private int stepTicks = 0;
    private int posX = 0;
    private int posY = 0;
    private int widest = 0;

    Sprite(String charset) {
        this.charset = charset;
    }

    void load(byte[] data, int offset) {
        int[] pos = {offset};
        int count = readShort(data, pos);
        modules = new int[count << 2];
        for (int i = 0; i < modules.length; ++i) {
            modules[i] = readShort(data, pos);
        }
        count = readShort(data, pos);
        frames = new int[count][];
        for (int i = 0; i < count; ++i) {
            int[] parts = new int[(data[pos[0]++] & 255) << 2];
            for (int j = 0; j < parts.length; j += 4) {
                parts[j] = readShort(data, pos);
                parts[j + 1] = (short) readShort(data, pos);
                parts[j + 2] = (short) readShort(data, pos);
                parts[j + 3] = data[pos[0]++] & 3;
            }
            frames[i] = parts;
        }
        count = readShort(data, pos);
        anims = new int[count][];
        for (int i = 0; i < count; ++i) {
            int[] steps = new int[(data[pos[0]++] & 255) << 1];
            for (int j = 0; j < steps.length; j += 2) {
                steps[j] = readShort(data, pos);
                steps[j + 1] = data[pos[0]++] & 255;
            }
            anims[i] = steps;
        }
        images = new Image[data[pos[0]++] & 255];
        for (int i = 0; i < images.length; ++i) {
            int length = readShort(data, pos) | readShort(data, pos) << 16;
            images[i] = Image.createImage(data, pos[0], length);
            pos[0] += length;
        }
        frameBox = new int[frames.length << 2];
        for (int i = 0; i < frames.length; ++i) {
            measure(i);
            widest = Math.max(widest, getFrameWidth(i));
        }
    }

    private static int readShort(byte[] data, int[] pos) {
        int value = (data[pos[0]] & 255) | (data[pos[0] + 1] & 255) << 8;
        pos[0] += 2;
        return value;
    }

    // Bounding box of a frame relative to its anchor: left, top, width, height
    private void measure(int frame) {
        int[] parts = frames[frame];
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int j = 0; j < parts.length; j += 4) {
            int m = parts[j] << 2;
            int x = parts[j + 1];
            int y = parts[j + 2];
            if (j == 0 || x < left) left = x;
            if (j == 0 || y < top) top = y;
            if (j == 0 || x + modules[m + 2] > right) right = x + modules[m + 2];
            if (j == 0 || y + modules[m + 3] > bottom) bottom = y + modules[m + 3];
        }
        frameBox[frame << 2] = left;
        frameBox[(frame << 2) + 1] = top;
        frameBox[(frame << 2) + 2] = right - left;
        frameBox[(frame << 2) + 3] = bottom - top;
    }

    int getFrameWidth(int frame) {
        return frameBox[(frame << 2) + 2];
    }

    int getFrameHeight(int frame) {
        return frameBox[(frame << 2) + 3];
    }

    void setVariant(int v) {
        variant = v;
    }

    // Parts are mirrored about the anchor, so a mirrored frame extends the other way
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int ox, int oy) {
        int[] parts = frames[frame];
        Image image = images[Math.min(variant, images.length - 1)];
        for (int j = 0; j < parts.length; j += 4) {
            int m = parts[j] << 2;
            int w = modules[m + 2];
            int h = modules[m + 3];
            int dx = parts[j + 1];
            int dy = parts[j + 2];
            int f = (parts[j + 3] ^ flags) & 3;
            if ((flags & 1) != 0) dx = -dx - w;
            if ((flags & 2) != 0) dy = -dy - h;
            if (w > 0 && h > 0) {
                g.drawRegion(image, modules[m], modules[m + 1], w, h, TRANSFORMS[f], x + ox + dx, y + oy + dy,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // Draws the frame at a step of an animation
    void drawSubFrame(Graphics g, int animIndex, int stepIndex, int x, int y, int flags, int ox, int oy) {
        drawFrame(g, anims[animIndex][stepIndex << 1], x, y, flags, ox, oy);
    }

    // Measures the frame again before drawIcon places it
    void prepareFrame(int frame) {
        measure(frame);
    }

    // Draws a frame with the top left of its bounding box at x, y
    void drawIcon(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x - frameBox[frame << 2], y - frameBox[(frame << 2) + 1], flags, 0, 0);
    }

    // Plays an animation from its first step at x, y
    void moveTo(int anim, int x, int y) {
        this.anim = anim;
        posX = x;
        posY = y;
        step = 0;
        stepTicks = 0;
    }

    // Draws the current step and advances; the sprite turns invisible after the last step
    void paintAt(Graphics g, int dx, int dy) {
        int[] steps = anims[anim];
        drawFrame(g, steps[step], posX + dx, posY + dy, 0, 0, 0);
        if (++stepTicks >= steps[step + 1]) {
            stepTicks = 0;
            step += 2;
            if (step >= steps.length) {
                step = 0;
                visible = false;
            }
        }
    }

    private int glyph(char c) {
        return charset.indexOf(c);
    }

    // Unknown characters (the space) advance by half the widest glyph
    private int advance(char c) {
        int index = glyph(c);
        if (index < 0) {
            return widest >> 1;
        }
        return fixedWidth ? widest : getFrameWidth(index);
    }

    int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); ++i) {
            width += advance(s.charAt(i));
        }
        return width;
    }

    // Glyphs are drawn with their top left at x, y
    void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            int index = glyph(c);
            if (index >= 0) {
                int shift = fixedWidth ? (advance(c) - getFrameWidth(index)) >> 1 : 0;
                drawFrame(g, index, x + shift - frameBox[index << 2], y - frameBox[(index << 2) + 1], 0, 0, 0);
            }
            x += advance(c);
        }
    }

    // Splits at spaces to fit maxWidth; '^' always breaks the line
    String[] wrapText(String text, int maxWidth) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '^') {
                ++end;
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && stringWidth(line.toString() + " " + word) > maxWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end >= text.length() || text.charAt(end) == '^') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Wraps s to the box width and places the lines, lineSpacing apart, by a Graphics anchor
    void drawTextBox(Graphics g, String s, int x, int y, int w, int h, int lineSpacing, int anchor) {
        String[] lines = wrapText(s, w);
        int blockHeight = lines.length * lineSpacing;
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + ((h - blockHeight) >> 1);
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - blockHeight;
        }
        for (int i = 0; i < lines.length; ++i) {
            int width = stringWidth(lines[i]);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x + ((w - width) >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x + w - width;
            }
            drawString(g, lines[i], left, top + i * lineSpacing + ((lineSpacing - getFrameHeight(0)) >> 1));
        }
    }
}
