/*
 * Scores a board for a minimax bot by adding evaluateCellScore over fixed five-cell windows. The
 * line scores and depth come from prepareBoard, which picks them from the difficulty setting. The
 * presets match DeepScorer's; only the windows differ. They reach row index 9 and column index 7,
 * so on a 10 by 8 board they cover every horizontal, vertical and diagonal run of five.
 */
package app.ai.minimax

import app.settings.GameSettings
import app.settings.DebugLog
import app.util.RandomUtil

internal open class ShallowScorer(game: Board) : AbstractMinimaxBot(game, 2) {

    /**
     * EASY and MEDIUM pick a preset at random through RandomUtil; EXPERT is fixed at 50, 100, 500
     * with depth 2. An unlisted difficulty or draw sets nothing here.
     */
    override fun prepareBoard() {
        when (GameSettings.getInstance().difficulty) {
            GameSettings.Difficulty.EASY -> {
                // A draw of 0 gives depth 1 with 20, 70, 100; draws 1 and 2 both use depth 2 and
                // differ in their four-in-row and win scores.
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
                // Draws 0 and 1 reuse EASY presets 0 and 2.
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
        // Values are read back through the getters, so the log reflects what is stored even when
        // no branch matched.
        DebugLog.log { "updateCurrentDepthAndEvaluateScore: depth= ${getDepth()}, IN_A_LINE_345: [${getThreeInRowScore()}, ${getFourInRowScore()}, ${getWinScore()}]" }
    }

    /**
     * Each window reaches evaluateCellScore as five row, column pairs along the line; the results
     * are only added together.
     */
    override fun evaluateBoard(): Int {
        var score = 0

        // Four starts per row, at columns 0 to 3, so the last window covers columns 3 to 7; the
        // loop follows Board.rows.
        for (i in 0 until  Board.rows) {
            score = score +
                    /* row */evaluateCellScore(i, 0, i, 1, i, 2, i, 3, i, 4) +
                    evaluateCellScore(i, 1, i, 2, i, 3, i, 4, i, 5) +
                    evaluateCellScore(i, 2, i, 3, i, 4, i, 5, i, 6) +
                    evaluateCellScore(i, 3, i, 4, i, 5, i, 6, i, 7)
        }

        // Six starts per column, at rows 0 to 5, and the last window covers rows 5 to 9.
        for (j in 0 until  Board.cols) {
            score = score +
                    /* col */evaluateCellScore(0, j, 1, j, 2, j, 3, j, 4, j) +
                    evaluateCellScore(1, j, 2, j, 3, j, 4, j, 5, j) +
                    evaluateCellScore(2, j, 3, j, 4, j, 5, j, 6, j) +
                    evaluateCellScore(3, j, 4, j, 5, j, 6, j, 7, j) +
                    evaluateCellScore(4, j, 5, j, 6, j, 7, j, 8, j) +
                    evaluateCellScore(5, j, 6, j, 7, j, 8, j, 9, j)
        }

        // 48 diagonal windows, each listed once. 24 run down-right from starts with row 0 to 5 and
        // column 0 to 3, such as (0,3) to (4,7). The other 24 run up-right from starts with row 4
        // to 9 and column 0 to 3, such as (9,3) to (5,7).
        score = score +
                evaluateCellScore(0, 3, 1, 4, 2, 5, 3, 6, 4, 7) +
                evaluateCellScore(0, 2, 1, 3, 2, 4, 3, 5, 4, 6) +
                evaluateCellScore(1, 3, 2, 4, 3, 5, 4, 6, 5, 7) +
                evaluateCellScore(0, 1, 1, 2, 2, 3, 3, 4, 4, 5) +
                evaluateCellScore(1, 2, 2, 3, 3, 4, 4, 5, 5, 6) +
                evaluateCellScore(2, 3, 3, 4, 4, 5, 5, 6, 6, 7) +
                evaluateCellScore(0, 0, 1, 1, 2, 2, 3, 3, 4, 4) +
                evaluateCellScore(1, 1, 2, 2, 3, 3, 4, 4, 5, 5) +
                evaluateCellScore(2, 2, 3, 3, 4, 4, 5, 5, 6, 6) +
                evaluateCellScore(3, 3, 4, 4, 5, 5, 6, 6, 7, 7) +
                evaluateCellScore(1, 0, 2, 1, 3, 2, 4, 3, 5, 4) +
                evaluateCellScore(2, 1, 3, 2, 4, 3, 5, 4, 6, 5) +
                evaluateCellScore(3, 2, 4, 3, 5, 4, 6, 5, 7, 6) +
                evaluateCellScore(4, 3, 5, 4, 6, 5, 7, 6, 8, 7) +
                evaluateCellScore(2, 0, 3, 1, 4, 2, 5, 3, 6, 4) +
                evaluateCellScore(3, 1, 4, 2, 5, 3, 6, 4, 7, 5) +
                evaluateCellScore(4, 2, 5, 3, 6, 4, 7, 5, 8, 6) +
                evaluateCellScore(5, 3, 6, 4, 7, 5, 8, 6, 9, 7) +
                evaluateCellScore(3, 0, 4, 1, 5, 2, 6, 3, 7, 4) +
                evaluateCellScore(4, 1, 5, 2, 6, 3, 7, 4, 8, 5) +
                evaluateCellScore(5, 2, 6, 3, 7, 4, 8, 5, 9, 6) +
                evaluateCellScore(4, 0, 5, 1, 6, 2, 7, 3, 8, 4) +
                evaluateCellScore(5, 1, 6, 2, 7, 3, 8, 4, 9, 5) +
                evaluateCellScore(5, 0, 6, 1, 7, 2, 8, 3, 9, 4) +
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
                evaluateCellScore(9, 0, 8, 1, 7, 2, 6, 3, 5, 4) +
                evaluateCellScore(8, 1, 7, 2, 6, 3, 5, 4, 4, 5) +
                evaluateCellScore(7, 2, 6, 3, 5, 4, 4, 5, 3, 6) +
                evaluateCellScore(6, 3, 5, 4, 4, 5, 3, 6, 2, 7) +
                evaluateCellScore(9, 1, 8, 2, 7, 3, 6, 4, 5, 5) +
                evaluateCellScore(8, 2, 7, 3, 6, 4, 5, 5, 4, 6) +
                evaluateCellScore(7, 3, 6, 4, 5, 5, 4, 6, 3, 7) +
                evaluateCellScore(9, 2, 8, 3, 7, 4, 6, 5, 5, 6) +
                evaluateCellScore(8, 3, 7, 4, 6, 5, 5, 6, 4, 7) +
                evaluateCellScore(9, 3, 8, 4, 7, 5, 6, 6, 5, 7)
        // On a 10 by 8 board that is 40 row, 48 column and 48 diagonal windows, 136 calls in all.
        return score
    }
}
