/*
 * Starts the emulator and checks that the displayed object is the GameCanvas it exposes, then
 * reads pixel (5, 5) after two frames in state 1, expecting white, and in state 3, expecting
 * black.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void theGameCanvasIsShownAndPaints() throws Exception {
        Object current = Emulator.current();
        assertSame(Emulator.canvas, current);
        assertEquals("GameCanvas", current.getClass().getName());
        // Painting drives the state machine: the logo, then the loader's white screen
        Emulator.waitState(1);
        // Two frames let the new state be painted before the pixel is read.
        Emulator.frames(2);
        assertEquals(0xffffff, Emulator.screen().getRGB(5, 5) & 0xffffff);
        Emulator.waitState(3);
        Emulator.frames(2);
        assertEquals(0, Emulator.screen().getRGB(5, 5) & 0xffffff);
    }
}
