package fendevik.studio.tictactoe;

import java.util.List;
import java.util.Random;

/*
 * Computer Player makes Mimimax move (basic AI)
 */
public class AICompMinimax extends AIComp {
    /**
     * Preferred opening cells: the centre, then the four corners. Returned rows are shared, so
     * callers must not modify them.
     */
    private int[][] firstMove = {{ 1, 1},{ 0, 0},{ 0, 2},{ 2, 0},{ 2, 2} };

    public AICompMinimax(Game game) {
        super(game);
    }

    /*
     * Computer to make its move
     */
    @Override
    public int[] move() {
        List<int[]> freeCells = generateMoves();    // Re-generate available cells
        int[] cell;
        if (freeCells.size() == 0) {
            game.tie = !game.hasWon(mySeed) && !game.hasWon(oppSeed);
            game.roundOver = true;
            cell = new int[] { -1, -1};
        } else if (freeCells.size() >= 8) {
            cell = makeFirstMove();  // Select the next move randomly
        } else {
            // Depth 2 scores the computer's move plus one reply. Each line scores at most ±100, so
            // evaluate stays within ±800. The first move therefore always beats MIN_VALUE, giving
            // a real row and column.
            int[] result = minimax(2, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE);
            cell = new int[] {result[1], result[2]};
        }
        return cell;
    }

    private int[] makeFirstMove() {
        Random rand = new Random();
        int i = 0;
        for (int j = 0; j < 8; ++j) {
            i = rand.nextInt(firstMove.length);
            if (game.cells[firstMove[i][0]][firstMove[i][1]].content == Game.Seed.EMPTY) {
                return firstMove[i];
            } else if (j == 4) {
                // after five misses take the first free preferred cell
                for (i = 0; game.cells[firstMove[i][0]][firstMove[i][1]].content != Game.Seed.EMPTY && i < 5; ++i) {
                }
                return firstMove[i];
            }
        }
        return firstMove[i];
    }
        // Recursive minimax at level of depth for either maximizing or minimizing player.
    // Return int[3] of {score, row, col}
    private int[] minimax(int depth, Game.Seed player, int alpha, int beta) {
        // Generate possible next moves in a List of int[2] of {row, col}.
        List<int[]> nextMoves = generateMoves();

        // mySeed is maximizing; while oppSeed is minimizing
        int bestScore = (player == mySeed) ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        int currentScore;
        int bestRow = -1;
        int bestCol = -1;
        // An empty list means a side has won or the board is full. In either case the static score
        // is returned.
        if (nextMoves.isEmpty() || depth == 0) {
            // Gameover or depth reached, evaluate score
            bestScore = evaluate();
        } else {
            for (int[] move : nextMoves) {
                // try this move for the current "player"
                game.cells[move[0]][move[1]].content = player;
                if (player == mySeed) {  // mySeed (computer) is maximizing player
                    currentScore = minimax(depth - 1, oppSeed, alpha, beta)[0];
                    // The strict comparison keeps the earliest move in row-major order on ties.
                    // Row and column record the move that last raised alpha or lowered beta.
                    if (currentScore > alpha) {
                        alpha = currentScore;
                        bestRow = move[0];
                        bestCol = move[1];
                    }
                } else {  // oppSeed is minimizing player
                    currentScore = minimax(depth - 1, mySeed, alpha, beta)[0];
                    if (currentScore < beta) {
                        beta = currentScore;
                        bestRow = move[0];
                        bestCol = move[1];
                    }
                }
                // undo move
                game.cells[move[0]][move[1]].content = Game.Seed.EMPTY;
                // cut-off
                if (alpha >= beta) break;
            }
            // The returned score is the final alpha or beta, not the starting bestScore.
            bestScore = (player == mySeed) ? alpha : beta;
        }
        return new int[] {bestScore, bestRow, bestCol};
    }

    /* The heuristic evaluation function for the current board
        @Return +100, +10, +1 for EACH 3-, 2-, 1-in-a-line for computer.
                -100, -10, -1 for EACH 3-, 2-, 1-in-a-line for opponent.
                0 otherwise  */
    private int evaluate() {
        int score = 0;
        // Evaluate score for each of the 8 lines (3 rows, 3 columns, 2 diagonals)
        score += evaluateLine(0, 0, 0, 1, 0, 2);  // row 0
        score += evaluateLine(1, 0, 1, 1, 1, 2);  // row 1
        score += evaluateLine(2, 0, 2, 1, 2, 2);  // row 2
        score += evaluateLine(0, 0, 1, 0, 2, 0);  // col 0
        score += evaluateLine(0, 1, 1, 1, 2, 1);  // col 1
        score += evaluateLine(0, 2, 1, 2, 2, 2);  // col 2
        score += evaluateLine(0, 0, 1, 1, 2, 2);  // diagonal
        score += evaluateLine(0, 2, 1, 1, 2, 0);  // alternate diagonal
        return score;
    }
    /**
     * Example: mySeed, EMPTY, mySeed gives 1, 1, 10. Three mySeed give 1, 10, 100. oppSeed,
     * oppSeed, EMPTY gives -10. Any line holding both seeds returns 0.
     */
    private int evaluateLine(int r1, int c1, int r2, int c2, int r3, int c3) {
        int score = 0;

        // First cell
        if (game.cells[r1][c1].content == mySeed) {
            score = 1;
        } else if (game.cells[r1][c1].content == oppSeed) {
            score = -1;
        }

        // Second cell
        if (game.cells[r2][c2].content == mySeed) {
            if (score == 1) {   // cell1 is mySeed
                score = 10;
            } else if (score == -1) {  // cell1 is oppSeed
                return 0;
            } else {  // cell1 is empty
                score = 1;
            }
        } else if (game.cells[r2][c2].content == oppSeed) {
            if (score == -1) { // cell1 is oppSeed
                score = -10;
            } else if (score == 1) { // cell1 is mySeed
                return 0;
            } else {  // cell1 is empty
                score = -1;
            }
        }

        // Third cell
        if (game.cells[r3][c3].content == mySeed) {
            if (score > 0) {  // cell1 and/or cell2 is mySeed
                score *= 10;
            } else if (score < 0) {  // cell1 and/or cell2 is oppSeed
                return 0;
            } else {  // cell1 and cell2 are empty
                score = 1;
            }
        } else if (game.cells[r3][c3].content == oppSeed) {
            if (score < 0) {  // cell1 and/or cell2 is oppSeed
                score *= 10;
            } else if (score > 0) {  // cell1 and/or cell2 is mySeed
                return 0;
            } else {  // cell1 and cell2 are empty
                score = -1;
            }
        }
        return score;
    }
    
}
