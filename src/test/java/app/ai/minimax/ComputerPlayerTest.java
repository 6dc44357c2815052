/*
 * Sets up positions where one side has four in a row and checks that the computer, playing NOUGHT,
 * picks the fifth cell. The pick is checked through minimaxSearch at depths 1 and 2 and through
 * Board.nextMove, on every board kind and difficulty.
 */
package app.ai.minimax;

import static com.veldenix.shared.multiplayer.data.Seed.*;
import static org.junit.Assert.*;

import app.model.GameBoard;
import app.settings.GameSettings;
import app.settings.GameSettings.Difficulty;
import org.junit.Test;

public class ComputerPlayerTest {
    /** Board with the computer's (nought's) four along the bottom row, or the user's along the top. */
    static Board position(GameBoard kind, boolean ownFour) {
        Board b = BoardTest.board(kind);
        if (ownFour) {
            BoardTest.line(b, NOUGHT, Board.rows - 1, 0, 0, 1, 4);
            // The crosses step (1, 2) to (0, 0), (1, 2) and (2, 4), so they form no line of their
            // own.
            BoardTest.line(b, CROSS, 0, 0, 1, 2, 3);
        } else {
            BoardTest.line(b, CROSS, 0, Board.cols - 4, 0, 1, 4);
            // Noughts at (rows - 1, 0), (rows - 1, 2) and (rows - 1, 4) are spread out, so the
            // only urgent cell is the block.
            BoardTest.line(b, NOUGHT, Board.rows - 1, 0, 0, 2, 3);
        }
        return b;
    }

    static AbstractMinimaxBot player(Board b, GameBoard kind) {
        AbstractMinimaxBot bot = kind == GameBoard.BOARD_8x10 ? new Strategy8x10(b)
                : kind == GameBoard.BOARD_9x11 ? new Strategy9x11(b) : new Strategy10x12(b);
        bot.setSeed(NOUGHT);
        return bot;
    }

    @Test
    public void takesAWinAndBlocksOneOnEachBoardAtEachDepth() {
        for (GameBoard kind : GameBoard.getBoards()) {
            for (boolean own : new boolean[]{true, false}) {
                for (Difficulty diff : new Difficulty[]{Difficulty.EASY, Difficulty.MEDIUM, Difficulty.EXPERT}) {
                    GameSettings.getInstance().setDifficulty(diff);
                    Board b = position(kind, own);
                    // The expected cell either finishes the noughts' four at column 4 or blocks
                    // the crosses' four at column cols - 5. That is the crosses' only open end,
                    // because their run stops on the last column.
                    int[] cell = own ? new int[]{Board.rows - 1, 4} : new int[]{0, Board.cols - 5};
                    AbstractMinimaxBot bot = player(b, kind);
                    bot.prepareBoard();
                    for (int depth = 1; depth <= 2; depth++) {
                        // The test reads the chosen row and column from indexes 1 and 2 of the
                        // returned array.
                        int[] move = bot.minimaxSearch(depth, NOUGHT, Integer.MIN_VALUE, Integer.MAX_VALUE);
                        assertArrayEquals(kind + " " + diff + " " + depth, cell, new int[]{move[1], move[2]});
                    }
                    // the move the game asks for: past the opening, EXPERT checks lines first
                    if (diff != Difficulty.EASY) assertArrayEquals(cell, b.nextMove());
                    // Raising filledCount by hand moves the game past the opening without adding
                    // seeds.
                    b.filledCount = 2 * Board.rows;
                    if (diff == Difficulty.EXPERT) assertArrayEquals(cell, b.nextMove());
                }
            }
        }
    }

    @Test
    public void theUsersBrokenLineBeforeACloneCountsAgainstTheComputer() {
        Board b = BoardTest.board(GameBoard.BOARD_8x10);
        // X . X c . scores as much against the computer as O . O c . scores for it
        b.cells[0][0].seed = b.cells[0][2].seed = CROSS;
        b.cells[1][0].seed = b.cells[1][2].seed = NOUGHT;
        b.cells[0][3].seed = b.cells[1][3].seed = BONUS_CLONE;
        AbstractMinimaxBot bot = player(b, GameBoard.BOARD_8x10);
        // The ten arguments are five row, column pairs along a row, from column 0 to 4. Negating
        // the NOUGHT row's score must give the CROSS row's score.
        assertEquals(-bot.evaluateCellScore(1, 0, 1, 1, 1, 2, 1, 3, 1, 4),
                bot.evaluateCellScore(0, 0, 0, 1, 0, 2, 0, 3, 0, 4));
    }
}
