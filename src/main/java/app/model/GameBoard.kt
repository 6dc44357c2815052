/*
 * Lists the board sizes and lets callers step through the playable ones in getBoards order, which
 * leaves out BOARD_ALL. id is the enum ordinal, so reordering the constants changes every id.
 */
package app.model

/**
 * The board kinds: width is the column count, height the row count. BOARD_ALL stands for every
 * board in the stats. requiredWins are the wins on the board before needed to unlock this one.
 */
enum class GameBoard(val width: Int, val height: Int, val requiredWins: Int) {
    BOARD_ALL(0, 0, 0),
    BOARD_8x10(8, 10, 0),
    BOARD_9x11(9, 11, 5),
    BOARD_10x12(10, 12, 5);

    val id: Int get() = ordinal
    fun getShortName(): String = "${width}x$height"
    fun getLabel(): String = "$width x $height"

    /** The next playable board; past the last one it wraps to the first, or stays. */
    fun next(wrap: Boolean): GameBoard = step(1, wrap)

    fun previous(wrap: Boolean): GameBoard = step(-1, wrap)

    private fun step(by: Int, wrap: Boolean): GameBoard {
        val boards = getBoards()
        // Example: BOARD_10x12.next(true) gives i = 3, outside 0..2, so (3 + 3) % 3 = 0 picks
        // BOARD_8x10; with wrap false the board stays BOARD_10x12. Adding the size first keeps
        // previous from the first board non-negative: (-1 + 3) % 3 = 2.
        val i = indexOf(this) + by
        return if (i in boards.indices) boards[i] else if (wrap) boards[(i + boards.size) % boards.size] else this
    }

    companion object {
        @JvmStatic fun getBoards(): Array<GameBoard> = arrayOf(BOARD_8x10, BOARD_9x11, BOARD_10x12)
        @JvmStatic fun indexOf(board: GameBoard): Int = getBoards().indexOf(board)
        @JvmStatic fun getDefault(): GameBoard = BOARD_8x10
        @JvmStatic fun getFirst(): GameBoard = BOARD_8x10
        @JvmStatic fun getLast(): GameBoard = BOARD_10x12
    }
}
