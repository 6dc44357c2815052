/*
 * Bundles two Move2 moves as one TurnRecord, passing the first to the base and printing both as
 * "first + second".
 */
package app.ai.minimax

class TurnPair(turn: Move2, secTurn: Move2) : TurnRecord(turn) {

    val secondMove = secTurn

    override fun toString(): String {
        return "$move + $secondMove"
    }
}
