/*
 * Small helpers: a board's size label for display, and packing two ints into an array.
 */
package app.ai.minimax

import app.settings.Localizer
import app.model.GameBoard

fun GameBoard.describeBoard(): String {
    // A zero width marks the entry that stands for all boards.
    return if (width == 0) Localizer.localize("all_boards") else "$width x $height"
}

object BoardUtils {
    /**
     * Returns the pair as a two-element array with x at index 0.
     */
    fun pair(x: Int, y: Int): IntArray {
        return intArrayOf(x, y)
    }
}
