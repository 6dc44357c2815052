package app.ai.minimax

/**
 * Record of two moves made in one turn; toString gives "first + second".
 */
class TurnPair(turn: Move, secTurn: Move) : TurnRecord(turn) {

    val secondTurn = secTurn

    override fun toString(): String {
        return "$turn + $secondTurn"
    }
}
