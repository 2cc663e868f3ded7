import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name entry, a box opened by touch, the pause menu, pause and resume, a deal, a whole game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu();
    }

    static String name() throws Exception {
        return (String) Emulator.get("enteredText");
    }

    @Test
    public void a_nameEntryRules() throws Exception {
        Emulator.menuItem(1);
        Emulator.waitState(18);
        assertFalse(Emulator.getBool("savedNamePrompt"));
        // Multi-tap: the letter is committed after a pause, or by another key
        Emulator.key('2');
        Emulator.key('2');
        Thread.sleep(1300);
        assertEquals("B", name());
        Emulator.key('3');
        Emulator.key('5');
        assertEquals("BD", name());
        // A touched key commits the pending letter first
        Emulator.tap(14, 265);
        assertEquals("BDJQ", name());
        // '*' and BORRAR erase
        Emulator.key('*');
        assertEquals("BDJ", name());
        Emulator.tap(180, 477);
        assertEquals("BD", name());
        // OK is there only from three letters
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(18, Emulator.getInt("currentState"));
        for (int i = 0; i < 8; i++) {
            Emulator.tap(32, 320);
        }
        assertEquals("BDAAAAAAA", name());
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(9);
        assertTrue(Emulator.getBool("nameSaved"));
        assertEquals("BDAAAAAAA", Emulator.get("playerName"));
    }

    // The board, ready for a box
    static void waitBoard() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameMode") == 2 && !Emulator.getBool("animating") && Emulator.getInt("boardStage") == 2;
            }
        }, 10000);
    }

    @Test
    public void b_aBoxOpensByTouch() throws Exception {
        // The host's intro, then the own box is picked by touch: box 16
        while (Emulator.getInt("gameMode") != 2) {
            Emulator.key(Emulator.SOFT_RIGHT);
        }
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("boardStage") == 2;
            }
        }, 5000);
        Emulator.tap(250, 160);
        assertEquals(16, Emulator.getInt("ownBoxNumber"));
        assertEquals(4, Emulator.getInt("gameMode"));
        while (Emulator.getInt("gameMode") != 2) {
            Emulator.key(Emulator.SOFT_RIGHT);
        }
        waitBoard();
        // LISTA in the first round lists all 22 values: 10P's tag is drawn as the 1P tag below it
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(3, Emulator.getInt("gameMode"));
        BufferedImage screen = Emulator.screen();
        assertEquals(screen.getRGB(20, 45), screen.getRGB(20, 98));
        Emulator.key(Emulator.SOFT_RIGHT);
        waitBoard();
        // Box 1 opens: its panel, then the value slides out of the board
        Emulator.tap(320, 385);
        assertTrue(Emulator.getBool("boardHidden"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameMode") != 2;
            }
        }, 10000);
        assertTrue(((boolean[]) Emulator.get("cardFlipped"))[0]);
        assertEquals(5, Emulator.getInt("boxesToOpen"));
    }

    @Test
    public void c_pauseMenuContinuesAndQuits() throws Exception {
        // A special value first plays its scene (gameMode 7) on NEXT
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (Emulator.getInt("gameMode") == 7) {
                    Emulator.key(Emulator.SOFT_RIGHT);
                }
                return Emulator.getInt("gameMode") == 2 && Emulator.getInt("boardStage") == 2
                        && !Emulator.getBool("animating");
            }
        }, 20000);
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(5, Emulator.getInt("gameMode"));
        assertEquals(15, Emulator.getInt("menuCursor"));
        Emulator.key(Emulator.FIRE);
        assertEquals(2, Emulator.getInt("gameMode"));
        // Quit: NO stays in the pause menu, YES goes back to the main menu
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        assertEquals(18, Emulator.getInt("menuCursor"));
        Emulator.key(Emulator.FIRE);
        assertEquals(6, Emulator.getInt("gameMode"));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(5, Emulator.getInt("gameMode"));
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(7);
        assertEquals(0, Emulator.getInt("gameMode"));
    }

    @Test
    public void d_hideNotifyPausesAndShowNotifyResumes() throws Exception {
        // The saved name is offered first
        Emulator.menuItem(1);
        Emulator.waitState(18);
        assertTrue(Emulator.getBool("savedNamePrompt"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(9);
        Emulator.call("hideNotify");
        assertEquals(5, Emulator.getInt("gameMode"));
        assertTrue(Emulator.getBool("paused"));
        Emulator.call("showNotify");
        assertFalse(Emulator.getBool("paused"));
        Emulator.key(Emulator.FIRE);
        assertEquals(0, Emulator.getInt("gameMode"));
    }

    @Test
    public void e_aDealPaysTheOffer() throws Exception {
        // MENU while the first offer appears pauses, and the offer goes on after CONTINUAR
        Emulator.play(0, false, Integer.MAX_VALUE, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("gameMode") == 4 && Emulator.bankerScreen() == 7;
            }
        });
        Emulator.key(Emulator.SOFT_LEFT);
        assertEquals(5, Emulator.getInt("gameMode"));
        Emulator.key(Emulator.FIRE);
        assertEquals(4, Emulator.getInt("gameMode"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.bankerScreen() == 8;
            }
        }, 10000);
        Vector offers = Emulator.play(1, false);
        int offer = ((Integer) offers.elementAt(0)).intValue();
        assertEquals(offer, Emulator.getInt("finalWinnings"));
        assertTrue(Emulator.getBool("dealTaken"));
        // The own box is opened, then the records are kept
        Emulator.waitOwnBoxOpen();
        assertEquals(offer, Emulator.getInt("highestDeal"));
        assertEquals(offer, Emulator.getInt("lowestDeal"));
        Emulator.leaveResult();
        Emulator.waitState(7);
    }

    @Test
    public void f_aWholeGameWithoutADealIsRecorded() throws Exception {
        Emulator.menuItem(1);
        Emulator.waitState(18);
        // The last game, played with the saved name, kept it
        assertEquals("BDAAAAAAA", Emulator.get("playerName"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(9);
        long stake = ((Long) Emulator.get("totalWonPounds")).longValue();
        Vector offers = Emulator.play(0, true);
        assertEquals(9, offers.size());
        // Swapped: the other closed box is the player's now
        int box = Emulator.getInt("ownBoxNumber");
        int value = ((int[]) Emulator.get("cardIdsShuffled"))[box - 1];
        assertEquals(value, Emulator.getInt("ownBoxPrize"));
        int[] prices = (int[]) Emulator.get("basePrices");
        int pence = ((int[]) Emulator.get("cardPriceUnits"))[value] == -1 ? prices[value] : prices[value] * 100;
        assertEquals(pence, Emulator.getInt("finalWinnings"));
        Emulator.waitOwnBoxOpen();
        assertEquals(pence, Emulator.getInt("highestNoDeal"));
        assertEquals(pence, Emulator.getInt("lowestNoDeal"));
        int history = ((int[]) Emulator.get("winningsHistory"))[19];
        assertEquals(pence >= 100 ? pence / 100 : pence, history);
        long pounds = pence >= 100 ? pence / 100 : 0;
        assertEquals(stake + pounds, ((Long) Emulator.get("totalWonPounds")).longValue());
        // Both records were saved
        Emulator.set("highestNoDeal", 0);
        ((int[]) Emulator.get("winningsHistory"))[19] = 0;
        Emulator.call("persistDond", false);
        Emulator.call("persistAmt", false);
        assertEquals(pence, Emulator.getInt("highestNoDeal"));
        assertEquals(history, ((int[]) Emulator.get("winningsHistory"))[19]);
        // The host's last words, the stats, the graph, and back to the menu
        Emulator.key(Emulator.FIRE);
        assertTrue(Emulator.getBool("ending"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(11);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(12);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(7);
    }

    @Test
    public void g_offerRules() throws Exception {
        boolean[] flipped = (boolean[]) Emulator.get("cardFlipped");
        boolean[] matched = (boolean[]) Emulator.get("prizeRevealed");
        // Two closed boxes and the own box: the top value (600.000) and 10P are still in play
        for (int i = 0; i < 22; i++) {
            flipped[i] = i > 1;
            matched[i] = i != 0 && i != 21;
        }
        Emulator.set("ownBoxPrize", 2);
        Emulator.set("offerRound", 0);
        Emulator.set("bestOffer", 0);
        // 10% of the average, rounded down to a multiple of 100
        assertEquals(2000000, ((Integer) Emulator.call("computeOffer")).intValue());
        assertEquals(1, Emulator.getInt("offerRound"));
        // An offer that would be 0 is 1; the best offer stays
        matched[0] = true;
        matched[21] = true;
        Emulator.set("ownBoxPrize", 0);
        assertEquals(1, ((Integer) Emulator.call("computeOffer")).intValue());
        assertEquals(2000000, Emulator.getInt("bestOffer"));
    }
}
