package app.ai.minimax

import app.model.Cell
import app.settings.GameSettings
import com.veldenix.shared.multiplayer.data.Seed

/**
 * Checks all four axes through checkCell and stops at the first one that matches. The required
 * length is read from pointsToWin, as Board reads it.
 */
fun isPartOfWinningLine(cells: Array<Array<Cell>>, checkCell: Cell): Boolean {
    val lengthToWin = GameSettings.getInstance().pointsToWin
    /* 0' */
    return isLineThroughCell(cells, checkCell, lengthToWin, Direction.LEFT, Direction.RIGHT) ||
            /* 90' */
            isLineThroughCell(cells, checkCell, lengthToWin, Direction.UP, Direction.DOWN) ||
            /* 45' | 135' */
            isLineThroughCell(cells, checkCell, lengthToWin, Direction.UP_LEFT, Direction.DOWN_RIGHT) ||
            isLineThroughCell(cells, checkCell, lengthToWin, Direction.UP_RIGHT, Direction.DOWN_LEFT)
}

private fun isLineThroughCell(cells: Array<Array<Cell>>, cell: Cell, lengthToWin: Int, forward: Direction, back: Direction): Boolean {
    val forwardCount = countChain(cells, cell, cell.seed, forward, lengthToWin)
    // A forward run alone can decide the result without counting backward. With lengthToWin 5, a
    // forward count of 4 returns true whatever lies behind.
    if (forwardCount + 1 >= lengthToWin) return true
    val backCount = countChain(cells, cell, cell.seed, back, lengthToWin)
    // A longer run counts too, as Board.checkWin finds a winning window inside it. With
    // lengthToWin 5, a forward count of 3 and a back count of 2 give 6, which returns true.
    return forwardCount + backCount + 1 >= lengthToWin
}

// Counts consecutive neighbours holding the same seed (or a bonus clone) in the given direction.
private fun countChain(cells: Array<Array<Cell>>, cell: Cell, seed: Seed, direction: Direction, lengthToWin: Int): Int {
    // The seed is always the starting cell's value, so a BONUS_CLONE met along the way never
    // changes what later cells must match.
    val i = cell.row
    val j = cell.column
    val result: Int
    // Each step stops at the board edge or at the first cell that does not match. Any direction
    // not listed counts 0.
    when (direction) {
        Direction.RIGHT -> {
            result = if (j + 1 < Board.cols && cells[i][j + 1].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i][j + 1], seed, Direction.RIGHT, lengthToWin) else 0
        }
        Direction.LEFT -> {
            result = if (j - 1 >= 0 && cells[i][j - 1].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i][j - 1], seed, Direction.LEFT, lengthToWin) else 0
        }
        Direction.DOWN -> {
            result = if (i + 1 < Board.rows && cells[i + 1][j].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i + 1][j], seed, Direction.DOWN, lengthToWin) else 0
        }
        Direction.UP -> {
            result = if (i - 1 >= 0 && cells[i - 1][j].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i - 1][j], seed, Direction.UP, lengthToWin) else 0
        }
        Direction.DOWN_RIGHT -> {
            result = if (i + 1 < Board.rows && j + 1 < Board.cols && cells[i + 1][j + 1].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i + 1][j + 1], seed, Direction.DOWN_RIGHT, lengthToWin) else 0
        }
        Direction.UP_RIGHT -> {
            result = if (i - 1 >= 0 && j + 1 < Board.cols && cells[i - 1][j + 1].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i - 1][j + 1], seed, Direction.UP_RIGHT, lengthToWin) else 0
        }
        Direction.DOWN_LEFT -> {
            result = if (i + 1 < Board.rows && j - 1 >= 0 && cells[i + 1][j - 1].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i + 1][j - 1], seed, Direction.DOWN_LEFT, lengthToWin) else 0
        }
        Direction.UP_LEFT -> {
            result = if (i - 1 >= 0 && j - 1 >= 0 && cells[i - 1][j - 1].seed in listOf(seed, Seed.BONUS_CLONE)) 1 + countChain(cells, cells[i - 1][j - 1], seed, Direction.UP_LEFT, lengthToWin) else 0
        }
        else -> {
            result = 0
        }
    }
    return result
}
