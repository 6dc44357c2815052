/*
 * Picks a move for a computer player on a grid board using alpha-beta minimax, with the difficulty
 * setting deciding how deep it searches, whether it first checks for an immediate win or block,
 * and how often it plays a random free cell instead. Subclasses supply prepareBoard and
 * evaluateBoard, and evaluateBoard can build its total from evaluateCellScore, which rates one run
 * of five cells using the tiered line scores held in the fields. The search places trial seeds
 * directly in board.cells and puts each original seed back before moving on, so the board is left
 * as it was found. Search results are (score, row, col) arrays, and the move choosers return only
 * the row and column.
 */
package app.ai.minimax

import app.settings.DebugLog
import app.settings.GameSettings
import app.util.RandomUtil
import com.veldenix.shared.multiplayer.data.Seed
import kotlin.math.abs
import kotlin.math.sign

/**
 * The score fields form tiers (1, 10, 20, 80, 200 by default), and the helper tables below match
 * on their current values, so a subclass that changes them through the setters also changes which
 * tier a score steps to.
 */
abstract class AbstractMinimaxBot(
    game: Board,
    // Depth of minimax search
    private var depth: Int
) : BoardPlayer(
    game
) {
    // score for a single seed (+-1)
    private val unitScore: Int = 1

    // score for two seeds in a row (+-10)
    private var twoInRowScore: Int = 10

    // score for three seeds in a row (+-20)
    private var threeInRowScore: Int = 20

    // score for four seeds in a row (+-80)
    private var fourInRowScore: Int = 80

    // winning score (+-200)
    private var winScore: Int = 200

    // additional score when the line starts with a free cell
    private var bonusPenalty: Int = 0

    /**
     * Only the easy level reads and writes this flag.
     */
    private var useRandomFallback = false

    // The board dimension, set by Board from the board kind (10 rows on 8x10)
    private val boardSize: Int = Board.rows

    /**
     * Drops a line score by one tier after a bomb cell and keeps the sign: with defaults 20
     * becomes 10, -10 becomes -1, 1 becomes 0 and 2 becomes 1, while 11 becomes 10 when
     * preferSingle is true or 2 otherwise; any other magnitude, 80 and 200 included, gives 0.
     */
    private fun getDecreasedScoreOnBomb(value: Int, preferSingle: Boolean = false): Int {
        val absValue = abs(value)
        // Branches are tried in order, so if the setters make two tier values equal, the first one
        // listed wins.
        val tmp = when (absValue) {
            threeInRowScore -> twoInRowScore
            twoInRowScore -> unitScore
            unitScore -> 0
            unitScore * 2 -> unitScore
            twoInRowScore + unitScore -> if (preferSingle) twoInRowScore else unitScore * 2
            else -> 0
        }
        // A zero sign counts as +1 so the multiplication keeps tmp; for a value of 0, tmp is
        // already 0 here.
        return tmp * value.sign.let {
            when (it) {
                0 -> 1
                else -> it
            }
        }
    }

    /**
     * Raises a line score by one tier when the line continues through a clone cell: 20 to 80, 10
     * to 20, 1 to 10 and 11 to 20, with the sign kept; other magnitudes such as 80, 200 or 0 pass
     * through unchanged.
     */
    private fun getScoreForOpenLine(value: Int): Int {
        val absValue = abs(value)
        val tmp = when (absValue) {
            threeInRowScore -> fourInRowScore
            twoInRowScore -> threeInRowScore
            unitScore -> twoInRowScore
            unitScore + twoInRowScore -> twoInRowScore * 2
            else -> absValue
        }
        return tmp * value.sign.let {
            when (it) {
                0 -> 1
                else -> it
            }
        }
    }

    /**
     * Raises a score one tier for a clone at the end of the five cells, so 80 becomes 200 and four
     * in a row plus a clone counts as a win. A score of 2 becomes 11, and 11 becomes 20 when the
     * seed passed in for cell 2 is EMPTY and 21 otherwise.
     */
    private fun getScoreOnSeedLine(value: Int, seed: Seed): Int {
        val absValue = abs(value)
        val tmp = when (absValue) {
            fourInRowScore -> winScore
            threeInRowScore -> fourInRowScore
            twoInRowScore -> threeInRowScore
            unitScore -> twoInRowScore
            unitScore * 2 -> twoInRowScore + unitScore
            unitScore + twoInRowScore -> when (seed) {
                Seed.EMPTY -> twoInRowScore * 2
                else -> threeInRowScore + unitScore
            }
            else -> absValue
        }
        return tmp * value.sign.let {
            when (it) {
                0 -> 1
                else -> it
            }
        }
    }

    /**
     * Steps a score up as one more seed joins a run. For EMPTY the magnitude grows by one unit, so
     * 10 becomes 11. Otherwise the tier table applies, for example 20 to 80 or 80 to 200, and a
     * zero score starts at one unit whose sign comes from seed, so 0 with oppSeed gives -1.
     */
    private fun getUpScoreInLineWinsOf(value: Int, seed: Seed, useOpenEnd: Boolean = false): Int {
        val absValue = abs(value)
        if (seed == Seed.EMPTY) {
            return absValue + value.sign * unitScore
        }
        val tmp = when (absValue) {
            unitScore -> twoInRowScore
            twoInRowScore -> threeInRowScore
            threeInRowScore -> fourInRowScore
            fourInRowScore -> winScore
            unitScore * 2 -> unitScore + twoInRowScore
            // With useOpenEnd a score of 11 becomes 20; without it, 11 becomes 21.
            unitScore + twoInRowScore -> if (useOpenEnd) twoInRowScore * 2 else unitScore + threeInRowScore
            0 -> unitScore
            else -> 0
        }
        // A nonzero score keeps its own sign, so seed decides the sign only when the incoming
        // score is 0.
        return when (val sign = value.sign) {
            0 -> when (seed) {
                oppSeed -> tmp * -1
                else -> tmp
            }
            else -> tmp * sign
        }
    }

    /**
     * Before 3 cells are filled the move is random. After that a coin flip picks a search or a
     * random cell; useRandomFallback is set after a random pick, so the next move searches.
     */
    private fun chooseEasyMove(freeCells: List<IntArray>): IntArray = when {
        (board.filledCount >= 3)
            && (RandomUtil.nextInt(2) != 1 || useRandomFallback) -> {
            // Clearing the flag here means that after a search the next move goes back to the coin
            // flip.
            useRandomFallback = false
            // prepareBoard runs before every search in this class, so subclasses can get ready for
            // evaluateBoard.
            prepareBoard()
            // The search starts with the widest alpha-beta bounds, and sliceArray(1..2) keeps the
            // row and column and drops the score.
            minimaxSearch(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE)
                .sliceArray(1..2)
        }
        else -> {
            useRandomFallback = true
            // This branch also covers every move made before three cells are filled, whatever the
            // coin shows.
            chooseRandomCell(freeCells)
        }
    }

    private fun chooseMediumMove(freeCells: List<IntArray>): IntArray {
        prepareBoard()
        // Early in the game (fewer than boardSize * 2 - 3 filled, so under 17 on a board of 10),
        // this search runs at depth 1. The depth field is kept for later calls.
        var searchDepth = depth
        if (board.filledCount < boardSize * 2 - 3) {
            searchDepth = 1
        }
        return minimaxSearch(searchDepth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE)
            .sliceArray(1..2)
    }

    /**
     * Early on, with fewer than boardSize * 2 - 3 cells filled, this plays a one-ply search. Later
     * it first takes a cell that wins for mySeed, then a cell that would win for oppSeed so that
     * it is blocked, and it searches at full depth only when neither exists.
     */
    private fun chooseExpertMove(freeCells: List<IntArray>): IntArray = when {
        (board.filledCount < boardSize * 2 - 3) -> {
            prepareBoard()
            minimaxSearch(1, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE)
                .sliceArray(1..2)
        }
        else -> {
            // The winning move is checked before the block, so a winning move is never given up
            // for a defensive one.
            findWinningCell(freeCells, mySeed)
                ?: findWinningCell(freeCells, oppSeed)
                ?: run {
                    prepareBoard()
                    minimaxSearch(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE)
                        .sliceArray(1..2)
                }
        }
    }

    override fun getMove(): IntArray {
        val freeCells = freeCells()
        // The difficulty is read on each call, so a changed setting takes effect from the next
        // move.
        return when (GameSettings.getInstance().getDifficulty()) {
            GameSettings.Difficulty.EASY -> chooseEasyMove(freeCells)
            GameSettings.Difficulty.MEDIUM -> chooseMediumMove(freeCells)
            GameSettings.Difficulty.EXPERT -> chooseExpertMove(freeCells)
            else -> {
                prepareBoard()
                minimaxSearch(depth, mySeed, Integer.MIN_VALUE, Integer.MAX_VALUE)
                    .sliceArray(1..2)
            }
        }
    }

    /*
     * Estimate a line of five cells for further minimax algorithm.
     *
     * @return Estimation of the line.
     */
    protected fun evaluateCellScore(
        ro0: Int, co0: Int,
        ro1: Int, co1: Int,
        ro2: Int, co2: Int,
        ro3: Int, co3: Int,
        ro4: Int, co4: Int
    ): Int {
        // Cells are read in order from 0 to 4, and each step looks at the current cell together
        // with the one before it, updating score as it goes. A BLOCK in any cell, or any mix of
        // own and opponent seeds, makes the whole line worth 0.
        var score: Int
        // ourN and opN count own and opponent seeds seen so far, and a clone next to a seed counts
        // as a second one; from the third cell on they only serve the mixed-line check.
        var ourN = 0
        var opN = 0
        // openEnd is always true, so the open-end flag passed at the last cell depends only on
        // whether cell 2 is EMPTY.
        val openEnd = true

        // Worked example with five mySeed cells: 1 here, 10 after cell 1, then
        // getUpScoreInLineWinsOf gives 20, 80 and finally 200, the win score.
        when (board.cells[ro0][co0].seed) {
            mySeed -> {
                score = unitScore
                ourN = 1
            }
            oppSeed -> {
                score = -unitScore
                opN = 1
            }
            Seed.BLOCK -> return 0
            else -> score = 0
        }

        val seed0: Seed = board.cells[ro0][co0].seed
        when (board.cells[ro1][co1].seed) {
            mySeed -> {
                ourN++
                when (seed0) {
                    // A seed after an empty cell scores one unit plus bonusPenalty (0 by default)
                    // instead of the 10 given to two adjacent seeds.
                    Seed.EMPTY -> score = unitScore + bonusPenalty
                    // A clone before a seed counts as that player's second seed, so the pair is
                    // worth twoInRowScore.
                    Seed.BONUS_CLONE -> {
                        ourN++
                        score = twoInRowScore
                    }
                    // A bomb right before the seed cancels the score at this point.
                    Seed.BONUS_BOMB -> score = 0
                    mySeed -> score = twoInRowScore
                    // A seed right after an opponent seed ends the line at 0.
                    oppSeed -> return 0
                    else -> {
                    }
                }
            }
            oppSeed -> {
                opN++
                when (seed0) {
                    Seed.EMPTY -> score = -unitScore - bonusPenalty
                    Seed.BONUS_CLONE -> {
                        opN++
                        score = -twoInRowScore
                    }
                    Seed.BONUS_BOMB -> score = 0
                    oppSeed -> score = -twoInRowScore
                    mySeed -> return 0
                    else -> {
                    }
                }
            }
            Seed.BLOCK -> return 0
            // A clone after a seed turns it into a pair worth 10, and a clone after an empty or
            // special cell leaves score unchanged.
            Seed.BONUS_CLONE -> {
                if (seed0 == mySeed) {
                    score = twoInRowScore
                } else if (seed0 == oppSeed) {
                    score = -twoInRowScore
                }
            }
            Seed.BONUS_BOMB -> score = 0
            else -> {
            }
        }

        val seed1: Seed = board.cells[ro1][co1].seed
        when (board.cells[ro2][co2].seed) {
            mySeed -> {
                // From this cell on, an opponent seed seen anywhere earlier ends the line at 0.
                if (opN > 0) {
                    return 0
                }
                ourN++
                when (seed1) {
                    // With an empty cell in between the run is broken, so only one unit is added.
                    Seed.EMPTY -> score += unitScore
                    // Example: seed, clone, seed gives 10 after cell 1 and therefore 20 here, and
                    // a bomb in cell 0 drops this to 1.
                    Seed.BONUS_CLONE -> {
                        ourN++
                        score = if (board.cells[ro0][co0].seed == Seed.BONUS_BOMB) {
                            unitScore
                        } else if (score == twoInRowScore) {
                            threeInRowScore
                        } else {
                            twoInRowScore
                        }
                    }
                    Seed.BONUS_BOMB -> score = 0
                    mySeed -> score = getUpScoreInLineWinsOf(score, seed1)
                    oppSeed -> return 0
                    else -> {
                    }
                }
            }
            // The opponent branches mirror the own-seed ones with negated scores.
            oppSeed -> {
                if (ourN > 0) {
                    return 0
                }
                opN++
                when (seed1) {
                    Seed.EMPTY -> score -= unitScore
                    Seed.BONUS_CLONE -> {
                        opN++
                        score = if (board.cells[ro0][co0].seed == Seed.BONUS_BOMB) {
                            -unitScore
                        } else if (score == -twoInRowScore) {
                            -threeInRowScore
                        } else {
                            -twoInRowScore
                        }
                    }
                    Seed.BONUS_BOMB -> score = 0
                    oppSeed -> score = getUpScoreInLineWinsOf(score, seed1)
                    mySeed -> return 0
                    else -> {
                    }
                }
            }
            Seed.BLOCK -> return 0
            // A clone in the middle after a seed lifts a pair worth 10 to 20, and otherwise sets
            // 10. A bomb in cell 0 drops this to 1, and a bomb right before the clone clears the
            // score.
            Seed.BONUS_CLONE -> {
                if (seed1 == mySeed) {
                    score = if (score == twoInRowScore) {
                        threeInRowScore
                    } else if (board.cells[ro0][co0].seed == Seed.BONUS_BOMB) {
                        unitScore
                    } else {
                        twoInRowScore
                    }
                } else if (seed1 == oppSeed) {
                    score = if (score == -twoInRowScore) {
                        -threeInRowScore
                    } else if (board.cells[ro0][co0].seed == Seed.BONUS_BOMB) {
                        -unitScore
                    } else {
                        -twoInRowScore
                    }
                } else if (seed1 == Seed.BONUS_BOMB) {
                    score = 0
                }
            }
            // A bomb in the middle cell cuts a pair of 10 down to 1. After any other non-empty
            // cell it clears the score, and after an empty cell the score stands.
            Seed.BONUS_BOMB -> {
                score = when {
                    score == twoInRowScore -> unitScore
                    score == -twoInRowScore -> -unitScore
                    seed1 != Seed.EMPTY -> 0
                    else -> score
                }
            }
            else -> {
            }
        }

        val seed2: Seed = board.cells[ro2][co2].seed
        when (board.cells[ro3][co3].seed) {
            mySeed -> {
                if (opN > 0) {
                    return 0
                }
                ourN++
                when (seed2) {
                    Seed.EMPTY -> score += unitScore
                    // Example: mySeed, mySeed, clone, mySeed reaches 80 here, going 10 after cell
                    // 1, 20 after the clone, then 80.
                    Seed.BONUS_CLONE -> {
                        ourN++
                        score = if (board.cells[ro1][co1].seed == Seed.BONUS_BOMB) {
                            unitScore
                        } else if (score == threeInRowScore) {
                            fourInRowScore
                        } else if (score == twoInRowScore) {
                            threeInRowScore
                        } else {
                            score + twoInRowScore
                        }
                    }
                    // A bomb right before this seed leaves the score as it was, although the seed
                    // still counts in ourN.
                    Seed.BONUS_BOMB -> {
                    }
                    mySeed -> score = getUpScoreInLineWinsOf(score, seed2)
                    oppSeed -> return 0
                    else -> {
                    }
                }
            }
            oppSeed -> {
                if (ourN > 0) {
                    return 0
                }
                opN++
                when (seed2) {
                    Seed.EMPTY -> score -= unitScore
                    Seed.BONUS_CLONE -> {
                        opN++
                        score = if (board.cells[ro1][co1].seed == Seed.BONUS_BOMB) {
                            -unitScore
                        } else if (score == -threeInRowScore) {
                            -fourInRowScore
                        } else if (score == -twoInRowScore) {
                            -threeInRowScore
                        } else {
                            score - twoInRowScore
                        }
                    }
                    Seed.BONUS_BOMB -> {
                    }
                    oppSeed -> score = getUpScoreInLineWinsOf(score, seed2)
                    mySeed -> return 0
                    else -> {
                    }
                }
            }
            Seed.BLOCK -> return 0
            // A clone after a seed raises the run one tier through getScoreForOpenLine.
            Seed.BONUS_CLONE -> {
                if (seed2 == mySeed || seed2 == oppSeed) {
                    score = getScoreForOpenLine(score)
                }
            }
            // A bomb here drops a run of 20 to 10, and after other non-empty cells
            // getDecreasedScoreOnBomb lowers the score one tier.
            Seed.BONUS_BOMB -> {
                score = when {
                    score == threeInRowScore -> twoInRowScore
                    score == -threeInRowScore -> -twoInRowScore
                    seed2 != Seed.EMPTY -> getDecreasedScoreOnBomb(score)
                    else -> score
                }
            }
            else -> {
            }
        }

        val seed3: Seed = board.cells[ro3][co3].seed
        // The last cell returns the final value directly instead of updating score.
        return when (board.cells[ro4][co4].seed) {
            mySeed -> {
                if (opN > 0) {
                    return 0
                }
                when (seed3) {
                    Seed.EMPTY -> score + unitScore
                    Seed.BONUS_CLONE -> when {
                        board.cells[ro2][co2].seed == Seed.BONUS_BOMB -> score + unitScore
                        // A clone before the last seed turns four in a row into the win score.
                        score == fourInRowScore -> winScore
                        score == threeInRowScore -> fourInRowScore
                        score == twoInRowScore -> threeInRowScore
                        else -> score + twoInRowScore
                    }
                    Seed.BONUS_BOMB -> score
                    // The open-end flag matters only for a score of 11, which becomes 20 when cell
                    // 2 is empty and 21 when it is not.
                    mySeed -> getUpScoreInLineWinsOf(
                        score,
                        seed3,
                        board.cells[ro2][co2].seed == Seed.EMPTY && openEnd
                    )
                    oppSeed -> 0
                    else -> score
                }
            }
            oppSeed -> {
                if (ourN > 0) {
                    return 0
                }
                when (seed3) {
                    Seed.EMPTY -> score - unitScore
                    Seed.BONUS_CLONE -> when {
                        board.cells[ro2][co2].seed == Seed.BONUS_BOMB -> score - unitScore
                        score == -fourInRowScore -> -winScore
                        score == -threeInRowScore -> -fourInRowScore
                        score == -twoInRowScore -> -threeInRowScore
                        else -> score - twoInRowScore
                    }
                    Seed.BONUS_BOMB -> score
                    oppSeed -> getUpScoreInLineWinsOf(
                        score,
                        seed3,
                        board.cells[ro2][co2].seed == Seed.EMPTY && openEnd
                    )
                    mySeed -> 0
                    else -> score
                }
            }
            Seed.BLOCK -> 0
            // A clone at the end after a seed raises the score through getScoreOnSeedLine, where
            // cell 2 decides between 20 and 21 for a score of 11.
            Seed.BONUS_CLONE -> {
                if (seed3 != mySeed && seed3 != oppSeed) {
                    score
                } else {
                    getScoreOnSeedLine(score, board.cells[ro2][co2].seed)
                }
            }
            // A bomb at the end drops 80 to 20. After another non-empty cell the score falls one
            // tier, and when cell 2 is empty, 11 drops to 10 rather than 2.
            Seed.BONUS_BOMB -> when {
                score == fourInRowScore -> threeInRowScore
                score == -fourInRowScore -> -threeInRowScore
                seed3 != Seed.EMPTY -> getDecreasedScoreOnBomb(
                    score,
                    board.cells[ro2][co2].seed == Seed.EMPTY && openEnd
                )
                else -> score
            }
            else -> score
        }
    }

    /*
     * Estimate board for further minimax algorithm.
     *
     * @return Estimation of current player position.
     */
    abstract fun evaluateBoard(): Int

    /*
     * Prepare board for minimax algorithm to score.
     */
    abstract fun prepareBoard()

    /**
     * These accessors let subclasses read the current tier values and depth, for example inside
     * their own evaluateBoard.
     */
    protected fun getThreeInRowScore(): Int {
        return threeInRowScore
    }

    protected fun getFourInRowScore(): Int {
        return fourInRowScore
    }

    protected fun getWinScore(): Int {
        return winScore
    }

    protected fun getDepth(): Int {
        return depth
    }

    /**
     * Minimax to find the best move, return (row, col) of best cell and score of this move
     *
     * @param currentDepth current depth for search
     * @param player       the seed to put in the cell available
     * @param alphaIn      alpha in the alpha-beta pruning
     * @param betaIn       beta in the alpha-beta pruning
     * @return IntArray of (score, row, col)
     */
    protected open fun minimaxSearch(
        currentDepth: Int, player: Seed,
        alphaIn: Int, betaIn: Int
    ): IntArray {
        // alpha and beta are local copies, so narrowing them here leaves the caller's bounds
        // unchanged.
        var alpha = alphaIn
        var beta = betaIn
        // Generate possible next moves in a list of (row, col)
        val nextMoves = freeCells()

        // At a leaf, evaluateBoard scores the board with the trial seeds placed above it still in
        // the cells, and -1, -1 marks that no move was chosen at this level.
        if (nextMoves.isEmpty() || currentDepth == 0) {
            return intArrayOf(evaluateBoard(), -1, -1)
        }

        // bestRow and bestCol stay -1 when no child beats the incoming bound.
        var bestRow = -1
        var bestCol = -1
        for (move in nextMoves) {
            val cell = board.cells[move[0]][move[1]]
            val restore = cell.seed
            // A bomb cell keeps its BONUS_BOMB seed during the trial instead of taking the
            // player's seed, so the search below still sees the bomb.
            if (restore != Seed.BONUS_BOMB) {
                cell.seed = player
            }
            if (player == mySeed) {
                // The maximizing side keeps the highest child score in alpha, and only a strictly
                // higher score replaces the chosen cell, so on ties the earlier cell in freeCells
                // order stays.
                val childScore = minimaxSearch(currentDepth - 1, oppSeed, alpha, beta)[0]
                if (childScore > alpha) {
                    bestRow = move[0]
                    bestCol = move[1]
                    alpha = childScore
                }
            } else {
                // The minimizing side mirrors this, keeping the lowest child score in beta.
                val childScore = minimaxSearch(currentDepth - 1, mySeed, alpha, beta)[0]
                if (childScore < beta) {
                    bestRow = move[0]
                    bestCol = move[1]
                    beta = childScore
                }
            }
            // The seed is restored before the cutoff check, so the board is unchanged even when
            // the loop breaks early.
            board.cells[move[0]][move[1]].seed = restore
            // Once alpha reaches beta, the remaining cells cannot change the value the parent will
            // take, so they are skipped.
            if (alpha >= beta) {
                break
            }
        }
        // mySeed is maximizing, oppSeed is minimizing
        val value = if (player == mySeed) {
            alpha
        } else {
            beta
        }
        // Example: at depth 1 with two free cells that evaluateBoard scores 5 and 12 for mySeed,
        // alpha goes from MIN to 5, then to 12, and the result is 12 with the row and column of
        // the second cell.
        return intArrayOf(value, bestRow, bestCol)
    }

    /**
     * This always uses the expert path, whatever difficulty is set.
     */
    fun getBestMove(): IntArray = freeCells()
        .let { chooseExpertMove(it) }

    /**
     * Changing a tier value also changes which tier the lookup helpers map a score to.
     */
    protected fun setThreeInRowScore(value: Int) {
        threeInRowScore = value
    }

    protected fun setFourInRowScore(value: Int) {
        fourInRowScore = value
    }

    protected fun setWinScore(value: Int) {
        winScore = value
    }

    /**
     * Later searches use the new depth, but medium and expert moves early in the game still search
     * at depth 1.
     */
    protected fun setDepth(value: Int) {
        depth = value
    }

    protected fun chooseRandomCell(freeCells: List<IntArray>): IntArray =
        freeCells.size
            .let { size ->
                DebugLog.log { "simpleRandomMove" }
                // The index is drawn from all freeCells.size values.
                RandomUtil.nextInt(size)
            }.let {
                // This returns the element held in freeCells itself, so the caller gets the same
                // array the list holds.
                freeCells[it]
            }

    /**
     * Tries each free cell for seed in turn and returns the first one that isPartOfWinningLine
     * accepts, or null if none does. Bomb cells are skipped, and the cell's seed is put back on
     * both paths so the board is unchanged afterwards.
     */
    protected fun findWinningCell(freeCells: List<IntArray>, seed: Seed): IntArray? {
        for (move in freeCells) {
            val cells = board.cells
            val cell = cells[move[0]][move[1]]
            val restore = cell.seed
            if (restore != Seed.BONUS_BOMB) {
                cell.seed = seed
                // The check reads board.cells with the trial seed in place.
                if (isPartOfWinningLine(
                        cells,
                        board.cells[move[0]][move[1]]
                    )
                ) {
                    DebugLog.log { "tryWinOrPreventOpponentWin for $seed, [${move[0]}][${move[1]}]" }
                    board.cells[move[0]][move[1]].seed = restore
                    return move
                }
                board.cells[move[0]][move[1]].seed = restore
            }
        }
        return null
    }
}
