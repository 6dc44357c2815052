@file:JvmName("BoardUtilsKt")

package app.ai.minimax

import app.settings.Localizer
import app.model.GameBoard

fun GameBoard.describeBoard(): String {
    // A zero width marks the entry that stands for all boards.
    return if (width == 0) Localizer.localize("all_boards") else "$width x $height"
}

/**
 * Returns the pair as a two-element array with x at index 0.
 */
fun newIntPair(x: Int, y: Int): IntArray {
    return intArrayOf(x, y)
}

/**
 * newIntPair under the name HowToScene calls it by.
 */
object BoardUtils {
    fun pair(x: Int, y: Int): IntArray = newIntPair(x, y)
}
