/*
 * Checks Board's win and draw rules, its clone and bomb cells, and BoardGenerator's output on
 * every board kind. Each test sets the board kind in the GameSettings singleton before building a
 * Board and only then reads the static Board.rows and Board.cols, so board() has to come first.
 * Seeds are written straight into cells, and line keeps filledCount in step by hand.
 */
package app.ai.minimax;

import static com.veldenix.shared.multiplayer.data.Seed.*;
import static org.junit.Assert.*;

import app.model.GameBoard;
import app.settings.GameSettings;
import app.settings.GameSettings.Difficulty;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.veldenix.shared.multiplayer.data.Seed;
import java.io.File;
import java.lang.reflect.Proxy;
import org.junit.Test;

public class BoardTest {
    static Board board(GameBoard kind) {
        GameSettings.getInstance().setGameBoard(kind);
        return new Board(CROSS, NOUGHT);
    }

    /** Puts n seeds from (r, c) on, one step (dr, dc) apart. */
    static void line(Board b, Seed s, int r, int c, int dr, int dc, int n) {
        for (int i = 0; i < n; i++) b.cells[r + i * dr][c + i * dc].seed = s;
        // The count rises by n even if a cell already held a seed.
        b.filledCount += n;
    }

    static int count(Board b, Seed s) {
        int n = 0;
        for (int r = 0; r < Board.rows; r++) for (int c = 0; c < Board.cols; c++) if (b.cells[r][c].seed == s) n++;
        return n;
    }

    @Test
    public void fiveInALineWinsAlongEachDirectionInTheFarCorner() {
        for (GameBoard kind : GameBoard.getBoards()) {
            for (int[] d : new int[][]{{0, 1}, {1, 0}, {1, 1}, {1, -1}}) {
                Board b = board(kind);
                // The run is placed so its fifth cell lands on the last row or column. For (0, 1)
                // it runs from (rows - 5, cols - 5) to (rows - 5, cols - 1). For (1, -1) it runs
                // from (rows - 5, cols - 1) to (rows - 1, cols - 5).
                int r = Board.rows - 5, c = d[1] < 0 ? Board.cols - 1 : Board.cols - 5;
                line(b, CROSS, r, c, d[0], d[1], 4);
                assertFalse(b.checkWin(CROSS, true));
                // A step of (0, 0) with n = 1 puts just the fifth seed, at (r + 4dr, c + 4dc).
                line(b, CROSS, r + 4 * d[0], c + 4 * d[1], 0, 0, 1);
                assertTrue(kind + " " + d[0] + "," + d[1], b.checkWin(CROSS, true));
                assertEquals(5, b.winningCells.size());
                // NOUGHT has no seed on this board, so it has no line.
                assertFalse(b.checkWin(NOUGHT, false));
            }
        }
    }

    @Test
    public void fullBoardWithoutALineIsADraw() {
        for (GameBoard kind : GameBoard.getBoards()) {
            Board b = board(kind);
            // The pattern never lines up more than two of a kind. Rows read X X O O, and each row
            // shifts by two, so columns alternate. Along either diagonal, (c + 2r) mod 4 steps by
            // 3 or by 1, giving runs of two at most.
            for (int r = 0; r < Board.rows; r++)
                for (int c = 0; c < Board.cols; c++) b.cells[r][c].seed = (c + 2 * r) % 4 < 2 ? CROSS : NOUGHT;
            // Every cell already holds a seed, yet one short on filledCount is not a draw: isDraw
            // goes by the count, not the cells.
            b.filledCount = Board.rows * Board.cols - 1;
            assertFalse(b.isDraw());
            b.filledCount++;
            assertFalse(kind.toString(), b.hasWin());
            assertTrue(b.isDraw());
        }
    }

    @Test
    public void cloneAndBombCells() {
        Board b = board(GameBoard.BOARD_8x10);
        b.cells[0][0].seed = BONUS_CLONE;
        b.cells[9][7].seed = BONUS_BOMB;
        b.cloneCount = b.bombCount = 1;
        // With a clone and a bomb on the board, 78 filled with one bomb left is no draw; once no
        // bomb is left, 79 is enough.
        b.filledCount = 78;
        // a board is drawn only once no bomb is left to set off
        assertFalse(b.isDraw());
        b.bombCount = 0;
        b.filledCount = 79;
        assertTrue(b.isDraw());
        // the bomb is a cell the computer may play, the clone is not
        b.reset();
        b.cells[0][0].seed = BONUS_CLONE;
        b.cells[9][7].seed = BONUS_BOMB;
        assertEquals(79, new Strategy8x10(b).freeCells().size());
        // a clone in a line counts for the seed that takes it; a longer run counts as a win
        line(b, CROSS, 0, 1, 0, 1, 4);
        assertTrue(ChainFinderKt.isPartOfWinningLine(b.cells, b.cells[0][4]));
        line(b, NOUGHT, 2, 0, 0, 1, 2);
        // Noughts at (2, 0), (2, 1) and (2, 3) to (2, 5) leave (2, 2) open, so there is no line
        // yet; filling it gives six in a row.
        line(b, NOUGHT, 2, 3, 0, 1, 3);
        assertFalse(ChainFinderKt.isPartOfWinningLine(b.cells, b.cells[2][3]));
        b.cells[2][2].seed = NOUGHT;
        assertTrue(b.checkWin(NOUGHT, false));
        assertTrue(ChainFinderKt.isPartOfWinningLine(b.cells, b.cells[2][2]));
    }

    @Test
    public void generatedBoardHoldsTheLoadedBlocksAndBonuses() {
        Files files = Gdx.files;
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class[]{Files.class},
                (p, m, a) -> new FileHandle(new File("src/main/assets/" + a[0])));
        // Gdx.files is swapped only for the load, mapping every path under src/main/assets, and is
        // put back so later tests see the files they had.
        GenBlocksLoaderKt.loadBoardsGenData();
        Gdx.files = files;
        for (GameBoard kind : GameBoard.getBoards()) {
            for (Difficulty diff : new Difficulty[]{Difficulty.EASY, Difficulty.MEDIUM, Difficulty.EXPERT}) {
                GameSettings.getInstance().setDifficulty(diff);
                Board b = board(kind);
                BoardGenerator.INSTANCE.generate(b.cells);
                LevelConfig cfg = GenBlocksLoaderKt.getBlocksByBoard().get(kind).get(diff);
                int min = 0, max = 0;
                for (Tile.Block t : cfg.getBlocks()) {
                    min += t.getMin();
                    // Each block adds its min to the lower bound and max times size to the upper
                    // one; for example, a block of size 3 with min 1 and max 2 adds 1 and 6.
                    max += t.getMax() * t.getSize();
                }
                String at = kind + " " + diff;
                assertTrue(at, count(b, BLOCK) >= min && count(b, BLOCK) <= max);
                // The test reads bonus 0 as the clone and bonus 1 as the bomb.
                Tile.Bonus clone = cfg.getBonuses().get(0), bomb = cfg.getBonuses().get(1);
                assertTrue(at, count(b, BONUS_CLONE) >= clone.getMin() && count(b, BONUS_CLONE) <= clone.getMax());
                assertTrue(at, count(b, BONUS_BOMB) >= bomb.getMin() && count(b, BONUS_BOMB) <= bomb.getMax());
            }
        }
    }
}
