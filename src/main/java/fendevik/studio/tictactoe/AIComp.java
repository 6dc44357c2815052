package fendevik.studio.tictactoe;

import java.util.ArrayList;
import java.util.List;

public abstract class AIComp {
    protected Game.Seed mySeed;   // computer's seed
    protected Game.Seed oppSeed;  // opponent's seed
    public Game game;

    public AIComp(Game game) {
        this.game = game;
    }
    public void setSeed (Game.Seed seed) {
        mySeed = seed;
        // Any seed other than CROSS, EMPTY included, makes CROSS the opponent.
        oppSeed = (mySeed == Game.Seed.CROSS) ? Game.Seed.NOUGHT : Game.Seed.CROSS;
    }
    public abstract int[] move();  // Computer to make its move

    /**
     * Returns {row, col} pairs in row-major order. An empty list means a side has won or no cell
     * is empty.
     */
    protected List<int[]> generateMoves() {
        List<int[]> nextMoves = new ArrayList<int[]>();  // allocate List

        // If game over (win/draw), no next move
        if (game.hasWon(mySeed) || game.hasWon(oppSeed)) {
            return nextMoves;   // empty list
        }

        // Search for empty cells and add to the List
        for (int row = 0; row < Game.ROWS; ++row) {
            for (int col = 0; col < Game.COLS; ++col) {
                if (game.cells[row][col].content == Game.Seed.EMPTY) {
                    nextMoves.add(new int[] {row, col});
                }
            }
        }
        return nextMoves;
    }
}
