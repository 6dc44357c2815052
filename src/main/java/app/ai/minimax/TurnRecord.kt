/*
 * Holds one undo entry; a record with no move counts as empty.
 */
package app.ai.minimax

/**
 * A turn in the undo history: the move made.
 */
open class TurnRecord(val move: Move2?) {
    fun isEmpty(): Boolean = move == null

    override fun toString(): String = "$move"
}
