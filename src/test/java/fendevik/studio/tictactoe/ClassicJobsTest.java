/*
 * Drives the classic Android screens through host.Start with tap, type, back and wait commands on
 * a 320x470 screen, and reads what each step shows. Helpers turn board cells into tap commands and
 * reach the game's cells by reflection through the current activity's game view. The tests cover
 * the menu buttons, one-player games per level, a two-player match with its scores and exit
 * rating, the stats screen's reset, and the error screen.
 */
package fendevik.studio.tictactoe;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fendevik.studio.libs.Settings;
import host.Start;

/** The classic screens' jobs, driven through the start runner as a user would (320x470 screen). */
@RunWith(RobolectricTestRunner.class)
public class ClassicJobsTest {
    // centres of the drawn cells, and the game screen's buttons
    private static final int[] X = {72, 160, 248}, Y = {79, 167, 255};
    private static final String NEW_GAME = "tap 53,399", STATS = "tap 160,391", BACK_BUTTON = "tap 265,399";

    /**
     * The trailing semicolon lets several cell taps be joined into one run string.
     */
    private static String cell(int row, int col) {
        return "tap " + X[col] + "," + Y[row] + ";";
    }

    private static Game game(Start s) {
        return getField(getField(s.activity(), "mGameView"), "game");
    }

    private static Game.Seed at(Start s, int row, int col) {
        return getField(game(s).cells[row][col], "content");
    }

    @Test
    public void menuButtonsOpenTheStoreOrLeave() {
        // With isUserWon cleared, the exit button closes the app at once instead of asking for a
        // rating first.
        Settings.GetInstance().isUserWon = false;
        Start s = Start.launch(MainActivity.class);
        assertTrue(s.run("tap 22,448").contains("market://details?id=fendevik.studio.tictactoe"));
        assertTrue(s.run("tap 136,322").contains("market://search?q=pub:"));
        assertTrue(s.run("tap 181,448").contains("market://details?id=com.veldenix.tictactoe"));
        assertTrue(s.run("tap 183,376").contains("the app has closed"));
    }

    @Test
    public void onePlayerAgainstEachLevel() {
        // Each pair is the level button's label and the simple class name of the computer player
        // it should create.
        String[][] choices = {{"Easy", "AICompEasy"}, {"Medium", "AICompMedium"}, {"Hard", "AICompMinimax"}};
        for (int i = 0; i < 3; i++) {
            Start s = Start.launch(MainActivity.class);
            s.run("tap 136,202; type getName=Bob; tap " + choices[i][0]
                    + (i == 2 ? "; tap Sun (O); tap Star (X) first" : "; tap Star (X); tap Alternate"));
            String shown = s.run("tap Start");
            assertEquals(GameActivity.class, s.activity().getClass());
            assertEquals(choices[i][1], getField(getField(s.activity(), "mGameView"), "comp").getClass().getSimpleName());
            int taken = 0;
            // Counts the cells already filled when the game opens, before any user tap.
            for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) if (at(s, r, c) != Game.Seed.EMPTY) taken++;
            // the user (star) opens the first alternating round; on Hard the computer is star and opens
            assertEquals(i == 2 ? 1 : 0, taken);
            if (i < 2) assertTrue(shown.contains("You go first!"));
            // Taps the cells in row order until the round ends; since every cell is tapped once,
            // the board fills or someone wins within the loop.
            for (int n = 0; n < 9 && !game(s).roundOver; n++) s.run(cell(n / 3, n % 3));
            // Exactly one of the win, loss and tie counters went up for the round.
            assertEquals(1, game(s).starScore + game(s).sunScore + game(s).tieScore);
        }
    }

    @Test
    public void twoPlayersWinLoseAndTieWithScoresKept() {
        Settings.GetInstance().isUserWon = false;
        Start s = Start.launch(MainActivity.class);
        s.run("tap 183,262; type getNameUser1=Ann; type getNameUser2=Ben; tap Star (X); tap Alternate");
        assertTrue(s.run("tap Start").contains("Ann goes first!"));
        // a tap near a cell's left edge lands in that cell
        s.run("tap 120,79");
        assertEquals(Game.Seed.CROSS, at(s, 0, 1));
        assertTrue(s.run(NEW_GAME).contains("Finish round before chosing new game!"));
        // Ann (cross) already holds the top middle; these taps give Ben the middle row's left, Ann
        // the top left, Ben the centre, and Ann the top right, which completes the top row.
        assertTrue(s.run(cell(1, 0) + cell(0, 0) + cell(1, 1) + cell(0, 2)).contains("Ann won this round!"));
        // Alternate mode hands the first move of the next round to Ben.
        assertTrue(s.run(NEW_GAME).contains("Ben goes first!"));
        // Ben takes the whole top row while Ann fills the left and centre of the middle row.
        assertTrue(s.run(cell(0, 0) + cell(1, 0) + cell(0, 1) + cell(1, 1) + cell(0, 2))
                .contains("Ben won this round!"));
        s.run(NEW_GAME);
        assertTrue(s.run(cell(0, 0) + cell(1, 1) + cell(2, 2) + cell(0, 1) + cell(2, 1) + cell(2, 0) + cell(0, 2)
                + cell(1, 2) + cell(1, 0)).contains("This round tied!"));
        assertArrayEquals(new int[] {1, 1, 1}, new int[] {game(s).starScore, game(s).sunScore, game(s).tieScore});

        // the back button leaves the game; exit after a win asks for a rating first
        s.run(BACK_BUTTON);
        assertEquals(MainActivity.class, s.activity().getClass());
        String asked = s.run("tap 183,376");
        assertTrue(asked.contains("Can you rate the game?"));
        // The activity stays open while the rating question is shown.
        assertFalse(s.activity().isFinishing());
        assertTrue(s.run("tap NO").contains("the app has closed"));
    }

    @Test
    public void statsShowTheLevelAndResetIt() {
        Start s = Start.launch(MainActivity.class);
        s.run("tap 136,202; type getName=Cid; tap Medium; tap Star (X); tap Star (X) first; tap Start");
        for (int n = 0; n < 9 && !game(s).roundOver; n++) s.run(cell(n / 3, n % 3));
        s.run(STATS);
        assertEquals(StatsActivity.class, s.activity().getClass());
        // After a Medium game the stats screen is opened with table 2.
        assertEquals(2, s.activity().getIntent().getIntExtra("table", 0));
        java.util.List<PlayerStats> medium = getField(getField(s.activity(), "statsView"), "userList1");
        assertTrue(medium.stream().anyMatch(p -> p.name.equals("Cid")));
        // The captured list is the view's own, so the reset tap must empty it in place for this
        // assert to hold.
        s.run("tap 128,251");
        assertTrue(medium.isEmpty());
        s.run("back");
        assertEquals(GameActivity.class, s.activity().getClass());
        s.run("wait 1");
        // Back in the game after a short wait, the round scores read zero as well.
        assertEquals(0, game(s).starScore + game(s).sunScore + game(s).tieScore);
    }

    @Test
    public void errorScreenShowsItsExtrasOrTheDefaults() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class)
                .putExtra("EXCEPTION_TITLE", "Oops").putExtra("EXCEPTION_MSG", "Something broke");
        Start s = new Start();
        assertTrue(s.open(intent).contains("Something broke"));
        // Without extras, the screen falls back to its default title and message.
        String plain = Start.launch(ErrorActivity.class).run("wait 0");
        assertTrue(plain.contains("ERROR") && plain.contains("An error occurred. Please restart the game."));
    }
}
