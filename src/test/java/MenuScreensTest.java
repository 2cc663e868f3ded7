/*
 * Opens each main-menu entry by its item number, works its screen by keys and taps, and comes
 * back, mostly with the right soft key. start() brings the shared session to the menu once, and
 * the tests run in name order: about, help, options, promotion, then stats. Each test must
 * therefore end on the menu (state 7). Storage is checked the same way throughout: store a value,
 * change it in memory, load, and assert that the stored value came back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main-menu entries: each opens its screen, works, and comes back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu();
    }

    @Test
    public void statsShowTheSavedRecordAndTheGraph() throws Exception {
        // Storing 50000 and then setting 1 in memory shows that opening the stats screen (state
        // 11) loads the stored record.
        Emulator.set("highestNoDeal", 50000);
        Emulator.call("persistDond", true);
        Emulator.set("highestNoDeal", 1);
        Emulator.menuItem(4);
        Emulator.waitState(11);
        assertEquals(50000, Emulator.getInt("highestNoDeal"));
        // The top right tap and the left key switch between the stats and the graph
        Emulator.tap(270, 20);
        Emulator.waitState(12);
        Emulator.key(Emulator.LEFT);
        Emulator.waitState(11);
        Emulator.key(Emulator.RIGHT);
        Emulator.waitState(12);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
    }

    @Test
    public void optionsToggleSoundAndResetTheData() throws Exception {
        Emulator.menuItem(5);
        Emulator.waitState(26);
        // The options screen starts on row 9, the sound row, where FIRE turns the sound on.
        assertEquals(9, Emulator.getInt("menuCursor"));
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.getBool("soundEnabled"));
        // With sound on, the menu plays its track
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
        // Track 3 is polled with a limit of 5000 rather than checked once, since it need not be
        // playing on the frame the menu returns.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("currentTrack") == 3;
            }
        }, 5000);
        assertNotNull(Emulator.get("player"));
        Emulator.menuItem(5);
        Emulator.waitState(26);
        // The sound row taken by touch turns it off again, which stops the player
        Emulator.tap(180, 290);
        assertEquals(false, Emulator.getBool("soundEnabled"));
        assertNull(Emulator.get("player"));
        // These records are stored now so the reset below has data to clear.
        Emulator.set("highestNoDeal", 7000);
        Emulator.set("enteredText", "LUIS");
        ((int[]) Emulator.get("winningsHistory"))[19] = 70;
        Emulator.call("persistDond", true);
        Emulator.call("persistAmt", true);
        // NO changes nothing
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(13);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(26);
        assertEquals(10, Emulator.getInt("menuCursor"));
        assertEquals(7000, Emulator.getInt("highestNoDeal"));
        // YES clears the stats, the name and the history, and saves both records
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(13);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(26);
        assertEquals(10, Emulator.getInt("menuCursor"));
        // Junk is set in memory and the records are loaded again, so the zero and empty asserts
        // prove the reset also stored the cleared records.
        Emulator.set("highestNoDeal", 1);
        ((int[]) Emulator.get("winningsHistory"))[19] = 1;
        Emulator.call("persistDond", false);
        Emulator.call("persistAmt", false);
        assertEquals(0, Emulator.getInt("highestNoDeal"));
        assertEquals("", Emulator.get("playerName"));
        assertEquals(0, ((int[]) Emulator.get("winningsHistory"))[19]);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
    }

    @Test
    public void helpTurnsTheRulesPagesAndComesBack() throws Exception {
        Emulator.menuItem(6);
        Emulator.waitState(23);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(24);
        assertEquals(0, Emulator.getInt("menuCursor"));
        // Five pages that wrap at both ends, by keys, digits and the top taps
        Emulator.key(Emulator.LEFT);
        assertEquals(4, Emulator.getInt("menuCursor"));
        Emulator.key('6');
        assertEquals(0, Emulator.getInt("menuCursor"));
        Emulator.tap(300, 10);
        assertEquals(1, Emulator.getInt("menuCursor"));
        Emulator.tap(20, 10);
        assertEquals(0, Emulator.getInt("menuCursor"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(23);
        // The second help row opens state 25, and returning from it keeps the cursor on that row.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(25);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(23);
        assertEquals(1, Emulator.getInt("menuCursor"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
    }

    @Test
    public void aboutShowsTheVersionAndScrolls() throws Exception {
        Emulator.menuItem(7);
        Emulator.waitState(15);
        String[] lines = (String[]) Emulator.get("aboutLines");
        assertEquals("VERSI\u00d3N 1.0.0", lines[1] + Emulator.get("appVersion"));
        // DOWN and the tap low on the screen leave the first visible line at 2, and UP moves it
        // back one to 1.
        Emulator.key(Emulator.DOWN);
        Emulator.tap(198, 570);
        assertEquals(2, Emulator.getInt("aboutFirstLine"));
        Emulator.key(Emulator.UP);
        assertEquals(1, Emulator.getInt("aboutFirstLine"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
    }

    @Test
    public void promotionOpensTheOverlayAndReturns() throws Exception {
        Emulator.menuItem(3);
        Emulator.waitState(14);
        // The first visit is saved in the DOND record
        Emulator.set("promoVisited", false);
        Emulator.call("persistDond", false);
        assertTrue(Emulator.getBool("promoVisited"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
        // The second promotion entry, left by its back button
        Emulator.menuItem(218);
        Emulator.waitState(14);
        // The tap at the bottom centre hits the page's back button, which closes it and returns to
        // state 7.
        Emulator.tap(180, 610);
        Emulator.waitState(7);
    }
}
