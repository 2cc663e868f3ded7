/*
 * Drives one emulator session through start-up into the main menu, then checks cursor movement,
 * menu selection and the reloading of saved records. The tests run in name order and share the
 * session started once in start(), so each test begins where the previous one stopped, on the main
 * menu (state 7), and must end there too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up to the main menu, moving in it by keys and touch, and the records read at start-up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void a_startUpReachesTheMainMenu() throws Exception {
        Emulator.waitState(5);
        // The sound question: NO
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(6);
        assertEquals(false, Emulator.getBool("soundEnabled"));
        // The title goes on with a tap
        Emulator.tap(180, 300);
        Emulator.waitState(7);
        assertEquals(0, Emulator.getInt("menuCursor"));
    }

    @Test
    public void b_keysAndTouchMoveTheCursor() throws Exception {
        // From row 0, UP wraps to the last row, so the expected cursor is the item count minus
        // one; with five items it would be 4.
        int items = ((int[]) Emulator.get("currentMenuItems")).length;
        Emulator.key(Emulator.UP);
        assertEquals(items - 1, Emulator.getInt("menuCursor"));
        Emulator.key(Emulator.DOWN);
        // DOWN wraps back to row 0, and the digit 8 moves one row down, to 1; the digit 2 then
        // moves back up to 0.
        Emulator.key('8');
        assertEquals(1, Emulator.getInt("menuCursor"));
        Emulator.key('2');
        assertEquals(0, Emulator.getInt("menuCursor"));
        // Pressing a row moves the cursor there before it is released
        Emulator.display().pointerPressed(180, 130);
        // The press alone already moves the cursor to row 1 while the state stays 7, so selection
        // waits for the release.
        Emulator.frames(3);
        assertEquals(1, Emulator.getInt("menuCursor"));
        assertEquals(7, Emulator.getInt("currentState"));
        Emulator.display().pointerReleased(180, 130);
        Emulator.frames(3);
        // RETOS opens the name entry in episode mode; back returns with the cursor kept
        Emulator.waitState(18);
        assertTrue(Emulator.getBool("episodeMode"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
        assertEquals(1, Emulator.getInt("menuCursor"));
    }

    @Test
    public void c_selectingTheFirstItemLeavesTheMenu() throws Exception {
        // The digit 2 moves the cursor from row 1, where the previous test left it, to row 0, and
        // the digit 5 selects that row.
        Emulator.key('2');
        Emulator.key('5');
        Emulator.waitState(18);
        assertEquals(false, Emulator.getBool("episodeMode"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
    }

    @Test
    public void d_savedRecordsComeBack() throws Exception {
        // Each value is stored, overwritten in memory, then loaded, so an assert passes only if
        // the load brought the stored value back; true stores and false loads.
        Emulator.set("highestNoDeal", 12300);
        Emulator.set("lowestNoDeal", 400);
        Emulator.set("enteredText", "ANA");
        Emulator.set("nameSaved", true);
        // cells and history hold the game's own arrays, so the asserts at the end see what the
        // load wrote into them.
        int[] cells = (int[]) Emulator.get("boardCells");
        cells[3] = 7500;
        int[] history = (int[]) Emulator.get("winningsHistory");
        history[19] = 250;
        Emulator.call("persistDond", true);
        Emulator.call("persistAmt", true);
        Emulator.set("highestNoDeal", 0);
        Emulator.set("lowestNoDeal", 0);
        Emulator.set("enteredText", "");
        Emulator.set("nameSaved", false);
        cells[3] = 0;
        history[19] = 0;
        Emulator.call("persistDond", false);
        Emulator.call("persistAmt", false);
        assertEquals(12300, Emulator.getInt("highestNoDeal"));
        assertEquals(400, Emulator.getInt("lowestNoDeal"));
        assertEquals("ANA", Emulator.get("playerName"));
        assertTrue(Emulator.getBool("nameSaved"));
        assertEquals(7500, cells[3]);
        assertEquals(250, history[19]);
    }
}
