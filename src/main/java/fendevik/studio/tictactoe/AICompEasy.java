/*
 * Picks the computer's cell for the easiest level on a 3x3 board, returning {row, col}. move()
 * rebuilds the free-cell list with generateMoves and branches on its size: with seven or more free
 * cells it plays a random empty cell, otherwise it completes a line of its own, else blocks the
 * opponent's line, else plays randomly. tryWinOrPrevent scans every line through fillThirdCell.
 * randomMove also consults two pattern checks that rest on isEqualCombinationOf3. {-1,-1} is
 * returned only when no free cell was found and the round has been marked over.
 */
package fendevik.studio.tictactoe;

import java.util.List;
import java.util.Random;

import fendevik.studio.libs.Log;

public class AICompEasy extends AIComp {
    /**
     * Rebuilt on each call to move(), so its value from construction is never read there.
     */
    private List<int[]> freeCells = generateMoves();     // List of available cells
    private int[][] firstMove = {{ 1, 1},{ 0, 0},{ 0, 2},{ 2, 0},{ 2, 2} };

    public AICompEasy (Game game) {
        super(game);
    }
    /*
     * Computer to make its move
     */
    @Override
    public int[] move() {
        Log.d("easylvlv move");
        // {-1,-1} is the "no move" marker that every branch below tests for and that move()
        // returns when the board is full or already won.
        int[] cell = { -1, -1};
        freeCells = generateMoves();    // Re-generate available cells
        // On an empty list the round is over, a tie only if no side has won, and cell stays {-1,-1}.
        if (freeCells.size() == 0) {
            game.tie = !game.hasWon(mySeed) && !game.hasWon(oppSeed);
            game.roundOver = true;
        } else if (freeCells.size() >= 8) {
            cell = makeFirstMove();  // Select the next move randomly
        } else if (freeCells.size() == 7) {
            cell = makeFirstMove();  // Select the next move randomly
        } else { // try to win, then to block, otherwise move randomly
            // Winning is tried before blocking, so when both sides have an open two-in-a-line the
            // computer takes its own win.
            cell = tryWinOrPrevent(mySeed);
            if (cell[0] == -1 && cell[1] == -1) {
                // Runs only when no winning cell exists; the same scan with oppSeed finds the cell
                // the opponent would need to complete a line.
                cell = tryWinOrPrevent(oppSeed);
            }
            if (cell[0] == -1 && cell[1] == -1) {
                cell = randomMove();     // random move
            }
        }
        // Fallback for any branch that left {-1,-1} while a cell is free. simpleRandomMove needs at
        // least one empty cell to return.
        if (freeCells.size() > 0 && cell[0] == -1 && cell[1] == -1)
            cell = simpleRandomMove();
        Log.d("easylvlv = comp cell = " + cell[0] + ", " + cell[1]);
        return cell;
    }

    /**
     * Rejection sampling: draws row and column in 0..2 until it hits an empty cell, so each free
     * cell is equally likely; the number of draws is unbounded.
     */
    private int[] simpleRandomMove() {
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

    /**
     * Like simpleRandomMove, it keeps drawing random cells until one is empty.
     */
    private int[] randomMove() {
        Log.d("easy lvl randomMove");
        int[] cell = new int[2];
        Random rand = new Random();
        cell[0] = rand.nextInt(3);
        cell[1] = rand.nextInt(3);
        // Drawn once before the loop, in 0..10, so the break condition below can hold only when it
        // equals 8.
        int winProbability = rand.nextInt(11);
        while (game.cells[cell[0]][cell[1]].content != Game.Seed.EMPTY) {
            cell[0] = rand.nextInt(3);
            cell[1] = rand.nextInt(3);
            boolean isLeadsToWin = isCombination1LeadsToWin() && isCombination2LeadsToWin();
            if (game.cells[cell[0]][cell[1]].content == Game.Seed.EMPTY && isLeadsToWin && winProbability == 8)
                break;
        }
        return cell;
    }

    /**
     * True when the computer holds one of four patterns, each made of the centre plus two other
     * cells, and at least two of that pattern's three listed cells are still empty; for example,
     * with the computer on (2,0), (2,2) and (1,1) and both (0,0) and (0,2) empty, the count
     * reaches 2 and it returns true.
     */
    private boolean isCombination1LeadsToWin() {
        boolean  b = false;
        int cntr = 0;
        if (isEqualCombinationOf3(2,0,2,2,1,1)) {
            cntr = 0;
            if (game.cells[0][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[0][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][1].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        // The count is cleared before each pattern so that empty cells from one pattern are not
        // added to the next.
        cntr = 0;
        if (isEqualCombinationOf3(0,2,2,2,1,1)) {
            if (game.cells[0][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[1][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(0,0,0,2,1,1)) {
            if (game.cells[0][1].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(0,2,2,0,1,1)) {
            if (game.cells[0][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[1][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        return b;
    }
    /**
     * Same test as isCombination1LeadsToWin over eight other patterns, each of which pairs the
     * centre with a corner and an edge cell.
     */
    private boolean isCombination2LeadsToWin() {
        boolean  b = false;
        int cntr = 0;
        if (isEqualCombinationOf3(2,0,2,1,1,1)) {
            cntr = 0;
            if (game.cells[0][1].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[0][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(2,0,1,0,1,1)) {
            if (game.cells[0][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[1][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[0][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(0,0,1,0,1,1)) {
            if (game.cells[1][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(0,0,0,1,1,1)) {
            if (game.cells[0][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][1].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(0,1,0,2,1,1)) {
            if (game.cells[0][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][1].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(0,2,1,2,1,1)) {
            if (game.cells[2][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[1][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(2,2,1,2,1,1)) {
            if (game.cells[0][2].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[1][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[0][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        cntr = 0;
        if (isEqualCombinationOf3(2,2,2,1,1,1)) {
            if (game.cells[0][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[2][0].content == Game.Seed.EMPTY)
                cntr ++;
            if (game.cells[0][1].content == Game.Seed.EMPTY)
                cntr ++;
            if (cntr >= 2)
                b = true;
        }
        return b;
    }

    /**
     * The six arguments are three (row, col) pairs; the result is true only when the computer's
     * seed is in all three cells.
     */
    private boolean isEqualCombinationOf3(int c1, int c2, int c3, int c4, int c5, int c6) {
        boolean b = false;
        if (game.cells[c1][c2].content == mySeed && game.cells[c3][c4].content == mySeed &&
                game.cells[c5][c6].content == mySeed)
            b = true;
        return b;
    }

    /*
     * Returns the empty cell that completes a line of two cells holding seed, or {-1,-1}
     */
    private int[] tryWinOrPrevent(Game.Seed seed) {
        // Checks rows first, then columns, then the two diagonals, and returns the first match, so
        // when several lines qualify the earliest in this order wins.
        int[] move = { -1,-1};
        // For row i, each call puts the empty cell in a different position; for example, with seed
        // on (1,0) and (1,2) and (1,1) empty, the second call with i = 1 returns {1,1}.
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
        // Six calls cover both diagonals, three per diagonal, with each cell taking its turn as
        // the empty one.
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
    /**
     * Returns {r3, c3} when the first two cells hold seed and the third is empty, otherwise
     * {-1,-1}; callers test only index 0, which is enough because both indices are set together.
     */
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
     * At this level the opening move is just a uniformly random empty cell.
     */
    private int[] makeFirstMove() {
        return simpleRandomMove();
    }
}
