/*
 * Drives the exit question through key presses in the emulator: NO returns to the main menu with
 * the exit entry still under the cursor, and YES ends the MIDlet, which clears its static instance
 * and canvas fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Emulator.start();
        Emulator.toMenu();
        Emulator.menuItem(8);
        Emulator.waitState(16);
        // SOFT_RIGHT answers NO here; SOFT_LEFT below answers YES.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
        assertEquals(8, ((int[]) Emulator.get("currentMenuItems"))[Emulator.getInt("menuCursor")]);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(16);
        Emulator.key(Emulator.SOFT_LEFT);
        // run() leaves its loop and destroys the MIDlet
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.midlet.getClass().getField("instance").get(null) == null;
            }
        }, 5000);
        assertNull(Emulator.midlet.getClass().getField("canvas").get(null));
    }
}
