/*
 * Scores a board position for the 10x12 player by summing evaluateCellScore over every five-cell
 * line.
 */
package app.ai.minimax

/**
 * The computer player of the 10x12 board: the presets of ShallowScorer, with every five-cell
 * window of the board scored: 6 per row, 8 per column and 48 along each diagonal direction.
 */
internal class Strategy10x12(game: Board) : ShallowScorer(game) {

    override fun evaluateBoard(): Int {
        var score = 0
        // Each start cell (i, j) can open four windows: right, down, down-right and up-right. A
        // window counts only when its far end, i±4 or j+4, stays on the board.
        for (i in 0 until Board.rows) {
            for (j in 0 until Board.cols) {
                if (j + 4 < Board.cols) {
                    score += evaluateCellScore(i, j, i, j + 1, i, j + 2, i, j + 3, i, j + 4)
                }
                if (i + 4 < Board.rows) {
                    score += evaluateCellScore(i, j, i + 1, j, i + 2, j, i + 3, j, i + 4, j)
                    if (j + 4 < Board.cols) {
                        score += evaluateCellScore(i, j, i + 1, j + 1, i + 2, j + 2, i + 3, j + 3, i + 4, j + 4)
                    }
                }
                // Up-right lines start only from row 4 down, so each diagonal line is counted once
                // and never again as a down-left line.
                if (i - 4 >= 0 && j + 4 < Board.cols) {
                    score += evaluateCellScore(i, j, i - 1, j + 1, i - 2, j + 2, i - 3, j + 3, i - 4, j + 4)
                }
            }
        }
        return score
    }
}
