/*
 * Base class for the computer players: a subclass picks a cell through getMove, and freeCells
 * lists the shared Board's playable cells in row-major order.
 */
package app.ai.minimax;

import com.veldenix.shared.multiplayer.data.Seed;

import java.util.ArrayList;
import java.util.List;

/**
 * A computer player on a board: it plays mySeed against oppSeed.
 */
public abstract class BoardPlayer {
    protected Board board;
    protected Seed mySeed;
    protected Seed oppSeed;

    public BoardPlayer(Board board) {
        this.board = board;
    }

    public void setSeed(Seed seed) {
        mySeed = seed;
        // Any seed other than CROSS gets CROSS as its opponent.
        oppSeed = (seed == Seed.CROSS) ? Seed.NOUGHT : Seed.CROSS;
    }

    /**
     * @return {row, col} of the chosen cell
     */
    public abstract int[] getMove();

    /**
     * The cells a move may go to, row by row: empty ones and bombs.
     */
    public List<int[]> freeCells() {
        List<int[]> cells = new ArrayList<>();
        for (int row = 0; row < Board.rows; ++row) {
            for (int col = 0; col < Board.cols; ++col) {
                Seed seed = board.cells[row][col].seed;
                // Bombs count as free, so a move may land on one; blocks, clones and placed seeds
                // do not. A board with none of those cells gives an empty list.
                if (seed == Seed.EMPTY || seed == Seed.BONUS_BOMB) {
                    cells.add(new int[]{row, col});
                }
            }
        }
        return cells;
    }
}
