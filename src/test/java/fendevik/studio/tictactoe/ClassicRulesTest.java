/*
 * Checks the game rules behind the classic screens without driving any screen. Boards are built
 * from nine-character strings, and each computer level is created by reflection with nought as its
 * seed before its move is read. Other tests place Buttons beside a reference button and check
 * their touch edges. Another saves scores twice to see that the stats files add only new results
 * and keep every player.
 */
package fendevik.studio.tictactoe;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;

import fendevik.studio.libs.Button;
import fendevik.studio.libs.FileManager;

/** The rules the classic screens rest on: win lines, the computer's moves per level, stats files. */
@RunWith(RobolectricTestRunner.class)
public class ClassicRulesTest {

    // rows of the board: 'X' cross, 'O' nought, '.' empty
    private static Game board(String rows) {
        Game game = new Game();
        for (int i = 0; i < 9; i++) {
            char c = rows.charAt(i);
            game.cells[i / 3][i % 3].content = c == 'X' ? Game.Seed.CROSS : c == 'O' ? Game.Seed.NOUGHT : Game.Seed.EMPTY;
        }
        return game;
    }

    @Test
    public void eachLineWinsAndMarksItsBar() {
        // The order matters: win line IDs 1 to 8 run through the left, middle and right column,
        // then the bottom, middle and top row, then the main and the other diagonal.
        String[] lines = {"X..X..X..", ".X..X..X.", "..X..X..X", "......XXX", "...XXX...", "XXX......", "X...X...X", "..X.X.X.."};
        for (int i = 0; i < lines.length; i++) {
            Game game = board(lines[i]);
            assertTrue(lines[i], game.hasWon(Game.Seed.CROSS));
            assertFalse(game.hasWon(Game.Seed.NOUGHT));
            game.setMarkedWinLineID();
            assertEquals(i + 1, game.markWinID);
        }
        Game full = board("XOXXOOOXX");
        assertFalse(full.hasWon(Game.Seed.CROSS) || full.hasWon(Game.Seed.NOUGHT));
        assertTrue(full.isTie());
        // A board with one empty cell and no winner is not yet a tie.
        assertFalse(board("XOXXOOOX.").isTie());
    }

    @Test
    public void everyLevelTakesAWinThenBlocks() {
        for (Class<? extends AIComp> level : new Class[] {AICompEasy.class, AICompMedium.class, AICompMinimax.class}) {
            // Nought can finish the top row at row 0, column 2, while cross also threatens the
            // middle row; taking the win comes first.
            AIComp win = comp(level, board("OO.XX.X.."));
            assertArrayEquals(level.getSimpleName(), new int[] {0, 2}, win.move());
            // Cross threatens the top row, so the only answer is to block at the same cell.
            AIComp block = comp(level, board("XX.O...O."));
            assertArrayEquals(level.getSimpleName(), new int[] {0, 2}, block.move());
        }
    }

    @Test
    public void noLevelMovesAfterAWinOrOnAFullBoard() {
        for (Class<? extends AIComp> level : new Class[] {AICompEasy.class, AICompMedium.class, AICompMinimax.class}) {
            // Cross already owns the top row, so there is no move and the round is marked over
            // without a tie.
            AIComp won = comp(level, board("XXXOO...."));
            assertArrayEquals(level.getSimpleName(), new int[] {-1, -1}, won.move());
            assertTrue(won.game.roundOver && !won.game.tie);
            AIComp full = comp(level, board("XOXXOOOXX"));
            assertArrayEquals(level.getSimpleName(), new int[] {-1, -1}, full.move());
            assertTrue(full.game.roundOver && full.game.tie);
        }
    }

    @Test
    public void openingsAreCentreOrCornerExceptOnEasy() {
        // Twenty tries because the openings can vary. An even row-plus-column sum means a corner
        // or the centre, and Hard may not pick the corner cross holds.
        for (int i = 0; i < 20; i++) {
            int[] medium = comp(AICompMedium.class, board(".........")).move();
            int[] hard = comp(AICompMinimax.class, board("X........")).move();
            assertTrue((medium[0] + medium[1]) % 2 == 0);
            assertTrue((hard[0] + hard[1]) % 2 == 0 && !(hard[0] == 0 && hard[1] == 0));
        }
    }

    private static AIComp comp(Class<? extends AIComp> level, Game game) {
        try {
            // Every level needs a public constructor taking a Game.
            AIComp comp = level.getConstructor(Game.class).newInstance(game);
            comp.setSeed(Game.Seed.NOUGHT);
            return comp;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aButtonPlacedBesideAnotherSitsOnThatSide() {
        Button ref = button(), right = button(), top = button(), bottom = button();
        // The reference spans x 10 to 110 and y 200 to 240. With a margin of 5, the right button's
        // left edge lies at 115, the top one ends at y 195 and the bottom one starts at y 245.
        ref.SetPosition(10, 200);
        right.MarginButton(ref, Button.side.RIGHT, 5);
        top.MarginButton(ref, Button.side.TOP, 5);
        bottom.MarginButton(ref, Button.side.BOTTOM, 5);
        assertTrue(right.OnTouchButton(116, 210) && !right.OnTouchButton(114, 210));
        assertTrue(top.OnTouchButton(20, 194) && !top.OnTouchButton(20, 196));
        assertTrue(bottom.OnTouchButton(20, 246) && !bottom.OnTouchButton(20, 244));
    }

    private static Button button() { // 100x40
        Button b = new Button(RuntimeEnvironment.getApplication(), new View(RuntimeEnvironment.getApplication()),
                R.drawable.new_game, R.drawable.new_game_pressed, 2);
        b.Resize(100, 40);
        return b;
    }

    @Test
    public void statsAddOnlyNewScoresAndKeepEveryPlayer() {
        ReloadStats stats = new ReloadStats(RuntimeEnvironment.getApplication());
        Game game = new Game();
        game.user1Seed = Game.Seed.CROSS;
        game.starScore = 2;
        game.tieScore = 1;
        // Ann plays cross, so star counts her wins: two wins and a tie are saved.
        stats.saveScores(game, Game.DiffLvl.HARD, false, "Ann", null);
        game.sunScore = 1;
        // Saved again with one new loss; only that difference is added.
        stats.saveScores(game, Game.DiffLvl.HARD, false, "Ann", null);
        stats.saveScores(new Game() {{ user1Seed = Game.Seed.NOUGHT; sunScore = 1; }}, Game.DiffLvl.HARD, false, "Bob", null);

        ArrayList<PlayerStats> hard = new FileManager(RuntimeEnvironment.getApplication(), "lvl2_stats.txt",
                RuntimeEnvironment.getApplication().getApplicationInfo().dataDir).loadData();
        // Each entry reads name wins/ties/losses. Computer has Ann's one loss as a win, her tie as
        // a tie, and the three wins of Ann and Bob as losses.
        assertEquals("[Ann 2/1/1, Computer 1/1/3, Bob 1/0/0]", describe(hard));
    }

    private static String describe(ArrayList<PlayerStats> list) {
        StringBuilder s = new StringBuilder();
        for (PlayerStats p : list) s.append(s.length() == 0 ? "" : ", ").append(p.name).append(' ')
                .append(p.winScore).append('/').append(p.tieScore).append('/').append(p.lossScore);
        return "[" + s + "]";
    }
}
