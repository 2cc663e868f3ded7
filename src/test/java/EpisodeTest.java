import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 20-level board: a level's quiz and game, the board's rules, the pause menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EpisodeTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        Emulator.toMenu();
    }

    static int episodeState() throws Exception {
        return Emulator.getInt("episodeState");
    }

    static void waitCounter(final int value) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getInt("currentState") == 8 && episodeState() == value;
            }
        }, 20000);
    }

    // The board, through the name entry and the intro on the first visit
    static void toBoard() throws Exception {
        Emulator.menuItem(2);
        Emulator.waitState(18);
        if (Emulator.getBool("savedNamePrompt")) {
            Emulator.key(Emulator.FIRE);
        } else {
            Emulator.tap(32, 320);
            Emulator.tap(50, 265);
            Emulator.tap(32, 320);
            Emulator.key(Emulator.SOFT_LEFT);
        }
        Emulator.waitState(8);
        if (episodeState() == 2) {
            Emulator.key(Emulator.SOFT_LEFT);
        }
        waitCounter(1);
    }

    // From the board: the level's info, its loader, and the first question
    static void toQuestion() throws Exception {
        Emulator.key(Emulator.FIRE);
        waitCounter(3);
        Emulator.key(Emulator.SOFT_LEFT);
        waitCounter(5);
        nextBanner();
        assertFalse(Emulator.getBool("showingBanner"));
    }

    // The banner before a question, once it has come in
    static void nextBanner() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return !Emulator.getBool("bannerOpening");
            }
        }, 5000);
        Emulator.key(Emulator.SOFT_LEFT);
    }

    static void answer(boolean right) throws Exception {
        int id = ((int[]) Emulator.get("correctChoices"))[Emulator.getInt("questionIndex")];
        int choice = right ? id : 3 - id;
        if (Emulator.getInt("chosenOption") != choice) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals(choice, Emulator.getInt("chosenOption"));
        Emulator.key(Emulator.FIRE);
        assertEquals(right, Emulator.getBool("answerCorrect"));
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return Emulator.getBool("canSelect") && (episodeState() != 5 || Emulator.getBool("showingBanner"));
            }
        }, 10000);
    }

    // Every question answered right or wrong, to the quiz's result
    static void quiz(boolean right) throws Exception {
        while (episodeState() == 5) {
            if (Emulator.getBool("showingBanner")) {
                nextBanner();
            }
            answer(right);
        }
        assertEquals(right, Emulator.getBool("quizPassed"));
    }

    // From the quiz's result: the target, the level's game and its own box picked by value
    static void toLevelGame(int ownValue) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        waitCounter(7);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(9);
        while (Emulator.getInt("gameMode") != 2 || Emulator.getInt("boardStage") != 2) {
            if (Emulator.getInt("gameMode") == 0) {
                Emulator.key(Emulator.SOFT_RIGHT);
            } else {
                Emulator.frames(1);
            }
        }
        int[] values = (int[]) Emulator.get("cardIdsShuffled");
        int box = 0;
        while (values[box] != ownValue) {
            box++;
        }
        int[] xs = (int[]) Emulator.get("cellXs");
        int[] ys = (int[]) Emulator.get("cellYs");
        Emulator.tap(xs[box] + 30, ys[box] + 30);
        assertEquals(box + 1, Emulator.getInt("ownBoxNumber"));
    }

    @Test
    public void a_aLevelIsPlayedFromTheBoardBackToTheBoard() throws Exception {
        toBoard();
        assertEquals(1, Emulator.getInt("currentLevelIndex"));
        // A failed quiz goes back to the board, and leaves no touch area of its own there: taps
        // where its two answers were, below the grid, open nothing
        toQuestion();
        quiz(false);
        Emulator.key(Emulator.SOFT_LEFT);
        waitCounter(1);
        Emulator.key(Emulator.RIGHT);
        Emulator.tap(180, 464);
        Emulator.tap(180, 512);
        assertEquals(1, episodeState());
        assertEquals(2, Emulator.getInt("currentLevelIndex"));
        Emulator.key(Emulator.LEFT);
        toQuestion();
        // Level 1 has two questions and needs one right answer
        answer(false);
        assertEquals(5, episodeState());
        nextBanner();
        answer(true);
        assertEquals(6, episodeState());
        assertTrue(Emulator.getBool("quizPassed"));
        // The game: the own box is the one with the top value, so the target is reached
        toLevelGame(21);
        int target = ((int[]) Emulator.get("amounts"))[0];
        Emulator.play(0, false, target * 100);
        int won = Emulator.getInt("finalWinnings") / 100;
        assertTrue(won >= target);
        Emulator.waitOwnBoxOpen();
        int[] cells = (int[]) Emulator.get("boardCells");
        assertEquals(won, cells[0]);
        // The next level is selected, and the record was saved
        assertEquals(2, Emulator.getInt("currentLevelIndex"));
        cells[0] = 0;
        Emulator.call("persistDond", false);
        assertEquals(won, cells[0]);
        Emulator.leaveResult();
        waitCounter(1);
        assertEquals(2, Emulator.getInt("currentLevelIndex"));
    }

    @Test
    public void a_bALostLevelLeavesItsCellEmpty() throws Exception {
        // Level 2, with a target that no deal reaches: the first offer is taken
        int[] amounts = (int[]) Emulator.get("amounts");
        int target = amounts[1];
        amounts[1] = 1000000;
        toQuestion();
        quiz(true);
        toLevelGame(0);
        Emulator.play(1, false);
        Emulator.waitOwnBoxOpen();
        amounts[1] = target;
        assertEquals(0, ((int[]) Emulator.get("boardCells"))[1]);
        Emulator.leaveResult();
        waitCounter(1);
        assertEquals(2, Emulator.getInt("currentLevelIndex"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(7);
    }

    @Test
    public void b_rowsUnlockAndTheNextEmptyCellIsChosen() throws Exception {
        int[] cells = (int[]) Emulator.get("boardCells");
        for (int i = 0; i < 20; i++) {
            cells[i] = i < 7 ? 5000 : 0;
        }
        Emulator.call("countCompletedRows");
        assertEquals(1, Emulator.getInt("completedRows"));
        // A full row after a gap does not count
        cells[1] = 0;
        for (int i = 5; i < 10; i++) {
            cells[i] = 5000;
        }
        Emulator.call("countCompletedRows");
        assertEquals(0, Emulator.getInt("completedRows"));
        cells[1] = 5000;
        // From cell 8 (row 1, column 2) the next empty cell of the row is 9
        Emulator.set("episodeRow", 1);
        Emulator.set("episodeCol", 2);
        cells[8] = 0;
        findEmptySlot(1, 2);
        assertEquals(9, Emulator.getInt("currentLevelIndex"));
        assertEquals(3, Emulator.getInt("episodeCol"));
        // A full row moves on to the first cell of the next row
        cells[8] = 5000;
        Emulator.set("episodeCol", 2);
        findEmptySlot(1, 2);
        assertEquals(11, Emulator.getInt("currentLevelIndex"));
        assertEquals(2, Emulator.getInt("episodeRow"));
        assertEquals(0, Emulator.getInt("episodeCol"));
        for (int i = 0; i < 20; i++) {
            cells[i] = 0;
        }
        Emulator.call("countCompletedRows");
    }

    static void findEmptySlot(int row, int col) throws Exception {
        Method m = Emulator.type().getDeclaredMethod("findEmptySlot", int.class, int.class);
        m.setAccessible(true);
        m.invoke(Emulator.canvas, row, col);
    }

    @Test
    public void c_pickDistinctNeverRepeats() throws Exception {
        Method m = Emulator.type().getDeclaredMethod("pickDistinct", int.class, int.class, int[].class, int.class);
        m.setAccessible(true);
        int[] recent = {0, 1, 2, 3, 4, 5, 6, 7, -1, -1};
        for (int run = 0; run < 50; run++) {
            int[] picks = (int[]) m.invoke(null, 4, 12, recent, 8);
            boolean[] seen = new boolean[12];
            for (int i = 0; i < picks.length; i++) {
                assertTrue(picks[i] >= 8 && picks[i] < 12);
                assertFalse(seen[picks[i]]);
                seen[picks[i]] = true;
            }
        }
    }

    @Test
    public void d_theQuizPausesAndQuits() throws Exception {
        toBoard();
        toQuestion();
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(21);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(8);
        assertEquals(5, episodeState());
        // hideNotify pauses into the same menu
        Emulator.call("hideNotify");
        assertEquals(21, Emulator.getInt("currentState"));
        Emulator.call("showNotify");
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(22);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitState(21);
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(22);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.waitState(7);
        assertFalse(Emulator.getBool("episodeMode"));
    }

    @Test
    public void e_allLevelsDoneOpenThePromotion() throws Exception {
        int[] cells = (int[]) Emulator.get("boardCells");
        for (int i = 0; i < 20; i++) {
            cells[i] = 5000;
        }
        Emulator.set("filledCount", 19);
        Emulator.set("episodeMode", true);
        // The loader that follows an episode game finds the board complete
        Method m = Emulator.type().getDeclaredMethod("setScreen", int.class);
        m.setAccessible(true);
        m.invoke(Emulator.canvas, 20);
        waitCounter(8);
        Emulator.tap(180, 300);
        Emulator.waitState(14);
        assertTrue(Emulator.getBool("promoVisited"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitState(7);
    }
}
