/*
 * Picks the computer's cell for the medium level: with seven or more free cells it opens on a
 * random free cell among the centre and corners, otherwise it wins if it can, else blocks, else
 * plays a random empty cell. move() rebuilds the free list with generateMoves, and tryWinOrPrevent
 * scans all eight lines through fillThirdCell.
 */
package fendevik.studio.tictactoe;

import java.util.List;
import java.util.Random;

import fendevik.studio.libs.Log;

public class AICompMedium extends AIComp {
    private List<int[]> freeCells = generateMoves();     // List of available cells
    private int[][] firstMove = {{ 1, 1},{ 0, 0},{ 0, 2},{ 2, 0},{ 2, 2} };

    public AICompMedium (Game game) {
        super(game);
    }
    /*
     * Computer to make its move
     */
    @Override
    public int[] move() {
        // Stays {-1,-1} only when the board is full or already won, because every other branch
        // returns a real cell.
        int[] cell = { -1, -1};
        freeCells = generateMoves();    // Re-generate available cells
        if (freeCells.size() == 0) {
            game.tie = !game.hasWon(mySeed) && !game.hasWon(oppSeed);
            game.roundOver = true;
        } else if (freeCells.size() >= 8) {
            cell = makeFirstMove();  // Select the next move randomly
        } else if (freeCells.size() == 7) {
            cell = makeFirstMove();  // Select the next move randomly
        } else { // try to win, then to block, otherwise move randomly
            // Own win is tried before blocking, so a winning cell is never passed over to block.
            cell = tryWinOrPrevent(mySeed);
            if (cell[0] == -1 && cell[1] == -1) {
                cell = tryWinOrPrevent(oppSeed);
            }
            if (cell[0] == -1 && cell[1] == -1) {
                cell = randomMove();     // random move
            }
        }
        Log.d("medium comp cell = "+ cell[0] +", "+ cell[1]);
        return cell;
    }

    /**
     * Rejection sampling over the 3x3 grid; it loops until an empty cell is drawn, so it needs at
     * least one free cell.
     */
    private int[] randomMove() {
        int[] cell = new int[2];
        Random rand = new Random();
        cell[0] = rand.nextInt(3);
        cell[1] = rand.nextInt(3);
        while (game.cells[cell[0]][cell[1]].content != Game.Seed.EMPTY) {
            cell[0] = rand.nextInt(3);
            cell[1] = rand.nextInt(3);
        }
        return cell;
    }

    /*
     * Returns the empty cell that completes a line of two cells holding seed, or {-1,-1}
     */
    private int[] tryWinOrPrevent(Game.Seed seed) {
        int[] move = { -1,-1};
        for (int i = 0; i < 3; ++i) {
            move = fillThirdCell(i,0,i,1,i,2,seed);
            if (move[0] != -1)
                return move;
            move = fillThirdCell(i,0,i,2,i,1,seed);
            if (move[0] != -1)
                return move;
            move = fillThirdCell(i,1,i,2,i,0,seed);
            if (move[0] != -1)
                return move;
        }
        for (int j = 0; j < 3; ++j) {
            move = fillThirdCell(0,j,1,j,2,j,seed);
            if (move[0] != -1)
                return move;
            move = fillThirdCell(0,j,2,j,1,j,seed);
            if (move[0] != -1)
                return move;
            move = fillThirdCell(2,j,1,j,0,j,seed);
            if (move[0] != -1)
                return move;
        }
        move = fillThirdCell(0,0,2,2,1,1,seed);
        if (move[0] != -1)
            return move;
        move = fillThirdCell(2,2,1,1,0,0,seed);
        if (move[0] != -1)
            return move;
        move = fillThirdCell(1,1,0,0,2,2,seed);
        if (move[0] != -1)
            return move;
        move = fillThirdCell(0,2,2,0,1,1,seed);
        if (move[0] != -1)
            return move;
        move = fillThirdCell(0,2,1,1,2,0,seed);
        if (move[0] != -1)
            return move;
        move = fillThirdCell(1,1,2,0,0,2,seed);
        if (move[0] != -1)
            return move;
        return move;
    }
    private int[] fillThirdCell(int r1, int c1, int r2, int c2, int r3, int c3, Game.Seed seed) {
        int[] move = {-1,-1 };
        if (game.cells[r1][c1].content == seed && game.cells[r2][c2].content == seed &&
                game.cells[r3][c3].content == Game.Seed.EMPTY) {
            move[0] = r3;
            move[1] = c3;
        }
        return move;
    }

    /**
     * Returns the stored row of firstMove itself, not a copy, so callers must not modify the array
     * they get.
     */
    private int[] makeFirstMove() {
        Random rand = new Random();
        int i = 0;
        // Up to five random picks from the centre and four corners are made; a pick whose cell is
        // empty is returned at once.
        for (int j = 0; j < 8; ++j) {
            i = rand.nextInt(firstMove.length);
            if (game.cells[firstMove[i][0]][firstMove[i][1]].content == Game.Seed.EMPTY) {
                return firstMove[i];
            } else if (j == 4) {
                // after five misses take the first free preferred cell
                for (i = 0; game.cells[firstMove[i][0]][firstMove[i][1]].content != Game.Seed.EMPTY && i < 5; ++i) {
                }
                // The linear scan follows array order, so with the centre taken and (0,0) free it
                // returns {0,0}.
                return firstMove[i];
            }
        }
        return firstMove[i];
    }
}
