/*
 * Scores a board for a minimax bot by adding evaluateCellScore over a fixed set of five-cell
 * windows. The line scores and search depth come from prepareBoard, which picks them from the
 * difficulty setting, sometimes at random. Both methods override hooks of AbstractMinimaxBot and
 * share its setters and evaluateCellScore. The window coordinates reach row index 10 and column
 * index 8, so on an 11 by 9 board they cover every horizontal, vertical and diagonal run of five.
 */
package app.ai.minimax

import app.settings.GameSettings
import app.settings.DebugLog
import app.util.RandomUtil

internal open class DeepScorer(game: Board) : AbstractMinimaxBot(game, 2) {

    /**
     * EASY and MEDIUM draw a preset from RandomUtil, so two games at one level can differ; EXPERT
     * always uses 50, 100, 500 at depth 2. Any other difficulty, or a draw with no listed branch,
     * sets nothing here.
     */
    override fun prepareBoard() {
        when (GameSettings.getInstance().difficulty) {
            GameSettings.Difficulty.EASY -> {
                // Branches for draws 0, 1 and 2; a draw of 1 gives 20, 100, 300 at depth 2, the
                // only EASY preset with a win score above 100.
                when (RandomUtil.randomUpTo(2)) {
                    0 -> {
                        setThreeInRowScore(20)
                        setFourInRowScore(70)
                        setWinScore(100)
                        setDepth(1)
                    }

                    1 -> {
                        setThreeInRowScore(20)
                        setFourInRowScore(100)
                        setWinScore(300)
                        setDepth(2)
                    }

                    2 -> {
                        setThreeInRowScore(20)
                        setFourInRowScore(80)
                        setWinScore(100)
                        setDepth(2)
                    }
                }
            }

            GameSettings.Difficulty.MEDIUM -> {
                // Only draws 0 and 1 are listed, and they repeat EASY presets 0 and 2: depth 1
                // with four-in-row 70, or depth 2 with 80.
                when (RandomUtil.randomUpTo(1)) {
                    0 -> {
                        setThreeInRowScore(20)
                        setFourInRowScore(70)
                        setWinScore(100)
                        setDepth(1)
                    }

                    1 -> {
                        setThreeInRowScore(20)
                        setFourInRowScore(80)
                        setWinScore(100)
                        setDepth(2)
                    }
                }
            }

            GameSettings.Difficulty.EXPERT -> {
                setThreeInRowScore(50)
                setFourInRowScore(100)
                setWinScore(500)
                setDepth(2)
            }
            else -> {}
        }
        // Reads the values back through the getters, so the log shows what is stored, including
        // earlier values when no branch matched.
        DebugLog.log { "updateCurrentDepthAndEvaluateScore: depth= ${getDepth()}, IN_A_LINE_345: [${getThreeInRowScore()}, ${getFourInRowScore()}, ${getWinScore()}]" }
    }

    /**
     * Each call gets one window as five row, column pairs in order along the line. The method only
     * adds, so any sign between the two sides comes from evaluateCellScore.
     */
    override fun evaluateBoard(): Int {
        var score = 0

        // Five starts per row, at columns 0 to 4: row 2 scores columns 0–4, 1–5 and so on up to
        // 4–8. The loop follows Board.rows, but columns stop at 8.
        for (i in 0 until  Board.rows) {
            score = score +
                    /* row */evaluateCellScore(i, 0, i, 1, i, 2, i, 3, i, 4) +
                    evaluateCellScore(i, 1, i, 2, i, 3, i, 4, i, 5) +
                    evaluateCellScore(i, 2, i, 3, i, 4, i, 5, i, 6) +
                    evaluateCellScore(i, 3, i, 4, i, 5, i, 6, i, 7) +
                    evaluateCellScore(i, 4, i, 5, i, 6, i, 7, i, 8)
        }

        // Seven starts per column, at rows 0 to 6, and the last window covers rows 6 to 10; the
        // loop follows Board.cols.
        for (j in 0 until  Board.cols) {
            score = score +
                    /* col */evaluateCellScore(0, j, 1, j, 2, j, 3, j, 4, j) +
                    evaluateCellScore(1, j, 2, j, 3, j, 4, j, 5, j) +
                    evaluateCellScore(2, j, 3, j, 4, j, 5, j, 6, j) +
                    evaluateCellScore(3, j, 4, j, 5, j, 6, j, 7, j) +
                    evaluateCellScore(4, j, 5, j, 6, j, 7, j, 8, j) +
                    evaluateCellScore(5, j, 6, j, 7, j, 8, j, 9, j) +
                    evaluateCellScore(6, j, 7, j, 8, j, 9, j, 10, j)
        }

        // 70 diagonal windows, each listed once. The first 35 run down-right from every start with
        // row 0 to 6 and column 0 to 4, such as (0,4) to (4,8). The other 35 run up-right from
        // starts with row 4 to 10 and column 0 to 4, such as (4,0) to (0,4). A different board
        // size means editing this list by hand.
        score = score +
                evaluateCellScore(0, 4, 1, 5, 2, 6, 3, 7, 4, 8) +
                evaluateCellScore(0, 3, 1, 4, 2, 5, 3, 6, 4, 7) +
                evaluateCellScore(1, 4, 2, 5, 3, 6, 4, 7, 5, 8) +
                evaluateCellScore(0, 2, 1, 3, 2, 4, 3, 5, 4, 6) +
                evaluateCellScore(1, 3, 2, 4, 3, 5, 4, 6, 5, 7) +
                evaluateCellScore(2, 4, 3, 5, 4, 6, 5, 7, 6, 8) +
                evaluateCellScore(0, 1, 1, 2, 2, 3, 3, 4, 4, 5) +
                evaluateCellScore(1, 2, 2, 3, 3, 4, 4, 5, 5, 6) +
                evaluateCellScore(2, 3, 3, 4, 4, 5, 5, 6, 6, 7) +
                evaluateCellScore(3, 4, 4, 5, 5, 6, 6, 7, 7, 8) +
                evaluateCellScore(0, 0, 1, 1, 2, 2, 3, 3, 4, 4) +
                evaluateCellScore(1, 1, 2, 2, 3, 3, 4, 4, 5, 5) +
                evaluateCellScore(2, 2, 3, 3, 4, 4, 5, 5, 6, 6) +
                evaluateCellScore(3, 3, 4, 4, 5, 5, 6, 6, 7, 7) +
                evaluateCellScore(4, 4, 5, 5, 6, 6, 7, 7, 8, 8) +
                evaluateCellScore(1, 0, 2, 1, 3, 2, 4, 3, 5, 4) +
                evaluateCellScore(2, 1, 3, 2, 4, 3, 5, 4, 6, 5) +
                evaluateCellScore(3, 2, 4, 3, 5, 4, 6, 5, 7, 6) +
                evaluateCellScore(4, 3, 5, 4, 6, 5, 7, 6, 8, 7) +
                evaluateCellScore(5, 4, 6, 5, 7, 6, 8, 7, 9, 8) +
                evaluateCellScore(2, 0, 3, 1, 4, 2, 5, 3, 6, 4) +
                evaluateCellScore(3, 1, 4, 2, 5, 3, 6, 4, 7, 5) +
                evaluateCellScore(4, 2, 5, 3, 6, 4, 7, 5, 8, 6) +
                evaluateCellScore(5, 3, 6, 4, 7, 5, 8, 6, 9, 7) +
                evaluateCellScore(6, 4, 7, 5, 8, 6, 9, 7, 10, 8) +
                evaluateCellScore(3, 0, 4, 1, 5, 2, 6, 3, 7, 4) +
                evaluateCellScore(4, 1, 5, 2, 6, 3, 7, 4, 8, 5) +
                evaluateCellScore(5, 2, 6, 3, 7, 4, 8, 5, 9, 6) +
                evaluateCellScore(6, 3, 7, 4, 8, 5, 9, 6, 10, 7) +
                evaluateCellScore(4, 0, 5, 1, 6, 2, 7, 3, 8, 4) +
                evaluateCellScore(5, 1, 6, 2, 7, 3, 8, 4, 9, 5) +
                evaluateCellScore(6, 2, 7, 3, 8, 4, 9, 5, 10, 6) +
                evaluateCellScore(5, 0, 6, 1, 7, 2, 8, 3, 9, 4) +
                evaluateCellScore(6, 1, 7, 2, 8, 3, 9, 4, 10, 5) +
                evaluateCellScore(6, 0, 7, 1, 8, 2, 9, 3, 10, 4) +
                evaluateCellScore(4, 0, 3, 1, 2, 2, 1, 3, 0, 4) +
                evaluateCellScore(5, 0, 4, 1, 3, 2, 2, 3, 1, 4) +
                evaluateCellScore(4, 1, 3, 2, 2, 3, 1, 4, 0, 5) +
                evaluateCellScore(6, 0, 5, 1, 4, 2, 3, 3, 2, 4) +
                evaluateCellScore(5, 1, 4, 2, 3, 3, 2, 4, 1, 5) +
                evaluateCellScore(4, 2, 3, 3, 2, 4, 1, 5, 0, 6) +
                evaluateCellScore(7, 0, 6, 1, 5, 2, 4, 3, 3, 4) +
                evaluateCellScore(6, 1, 5, 2, 4, 3, 3, 4, 2, 5) +
                evaluateCellScore(5, 2, 4, 3, 3, 4, 2, 5, 1, 6) +
                evaluateCellScore(4, 3, 3, 4, 2, 5, 1, 6, 0, 7) +
                evaluateCellScore(8, 0, 7, 1, 6, 2, 5, 3, 4, 4) +
                evaluateCellScore(7, 1, 6, 2, 5, 3, 4, 4, 3, 5) +
                evaluateCellScore(6, 2, 5, 3, 4, 4, 3, 5, 2, 6) +
                evaluateCellScore(5, 3, 4, 4, 3, 5, 2, 6, 1, 7) +
                evaluateCellScore(4, 4, 3, 5, 2, 6, 1, 7, 0, 8) +
                evaluateCellScore(9, 0, 8, 1, 7, 2, 6, 3, 5, 4) +
                evaluateCellScore(8, 1, 7, 2, 6, 3, 5, 4, 4, 5) +
                evaluateCellScore(7, 2, 6, 3, 5, 4, 4, 5, 3, 6) +
                evaluateCellScore(6, 3, 5, 4, 4, 5, 3, 6, 2, 7) +
                evaluateCellScore(5, 4, 4, 5, 3, 6, 2, 7, 1, 8) +
                evaluateCellScore(10, 0, 9, 1, 8, 2, 7, 3, 6, 4) +
                evaluateCellScore(9, 1, 8, 2, 7, 3, 6, 4, 5, 5) +
                evaluateCellScore(8, 2, 7, 3, 6, 4, 5, 5, 4, 6) +
                evaluateCellScore(7, 3, 6, 4, 5, 5, 4, 6, 3, 7) +
                evaluateCellScore(6, 4, 5, 5, 4, 6, 3, 7, 2, 8) +
                evaluateCellScore(10, 1, 9, 2, 8, 3, 7, 4, 6, 5) +
                evaluateCellScore(9, 2, 8, 3, 7, 4, 6, 5, 5, 6) +
                evaluateCellScore(8, 3, 7, 4, 6, 5, 5, 6, 4, 7) +
                evaluateCellScore(7, 4, 6, 5, 5, 6, 4, 7, 3, 8) +
                evaluateCellScore(10, 2, 9, 3, 8, 4, 7, 5, 6, 6) +
                evaluateCellScore(9, 3, 8, 4, 7, 5, 6, 6, 5, 7) +
                evaluateCellScore(8, 4, 7, 5, 6, 6, 5, 7, 4, 8) +
                evaluateCellScore(10, 3, 9, 4, 8, 5, 7, 6, 6, 7) +
                evaluateCellScore(9, 4, 8, 5, 7, 6, 6, 7, 5, 8) +
                evaluateCellScore(10, 4, 9, 5, 8, 6, 7, 7, 6, 8)
        // On an 11 by 9 board that is 55 row, 63 column and 70 diagonal windows, 188 calls in all.
        return score
    }
}
