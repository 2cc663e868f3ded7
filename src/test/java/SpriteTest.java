/*
 * Builds a sprite block in memory with three modules, three frames, no animations and no images,
 * loads it into Sprite, and checks frame bounds, string widths and wrapping against hand-worked
 * numbers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Measuring and wrapping, on a sprite block without images. */
public class SpriteTest {
    /**
     * Two bytes, low byte first; a negative offset such as -4 goes out as 0xFFFC.
     */
    static void put(ByteArrayOutputStream out, int v) {
        out.write(v & 255);
        out.write((v >> 8) & 255);
    }

    // Glyphs A (10 x 20), B (6 x 20); frame 2 is two parts, the second at (-4, 5)
    static Sprite font(String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[][] modules = {{0, 0, 10, 20}, {10, 0, 6, 20}, {16, 0, 8, 30}};
        put(out, modules.length);
        for (int i = 0; i < modules.length; i++) {
            for (int j = 0; j < 4; j++) {
                put(out, modules[i][j]);
            }
        }
        int[][] frames = {{0, 0, 0, 0}, {1, 0, 0, 0}, {0, 0, 0, 0, 2, -4, 5, 1}};
        put(out, frames.length);
        for (int i = 0; i < frames.length; i++) {
            out.write(frames[i].length / 4);
            for (int j = 0; j < frames[i].length; j += 4) {
                put(out, frames[i][j]);
                put(out, frames[i][j + 1]);
                put(out, frames[i][j + 2]);
                out.write(frames[i][j + 3]);
            }
        }
        // Zero animations and zero image variants, so loading needs no pictures.
        put(out, 0);
        out.write(0);
        Sprite sprite = new Sprite(charset);
        sprite.load(out.toByteArray(), 0);
        return sprite;
    }

    @Test
    public void framesAreMeasuredOverTheirParts() {
        Sprite sprite = font(null);
        // Frame 2 spans x from -4 to 10 and y from 0 to 35, since its 30-high part starts at 5;
        // that gives 14 by 35.
        assertEquals(14, sprite.getFrameWidth(2));
        assertEquals(35, sprite.getFrameHeight(2));
    }

    @Test
    public void stringsAreMeasuredByGlyph() {
        Sprite sprite = font("AB");
        // A space is half the widest frame
        assertEquals(10 + 6 + 7 + 10, sprite.stringWidth("AB A"));
        sprite.fixedWidth = true;
        // With fixedWidth set, each glyph takes the widest frame, 14.
        assertEquals(14 * 2, sprite.stringWidth("AB"));
    }

    @Test
    public void wrappingBreaksAtSpacesAndAtCarets() {
        Sprite sprite = font("AB");
        // AA BB measures 10+10+7+6+6 = 39; adding a space and A makes 56, which is over 50, so the
        // last A starts a new line.
        assertArrayEquals(new String[] {"AA BB", "A"}, sprite.wrapText("AA BB A", 50));
        assertArrayEquals(new String[] {"A", "B B"}, sprite.wrapText("A^B B", 50));
        // A word wider than the width stays whole
        assertArrayEquals(new String[] {"AAAAAA", "B"}, sprite.wrapText("AAAAAA B", 30));
    }
}
