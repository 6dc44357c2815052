package app.ai.minimax

import java.util.LinkedList

/**
 * A turn that set off a bomb: the bomb move and the neighbours it cleared.
 */
class BombTurn(bombMove: Move2, val neighbours: LinkedList<Move2>) : TurnRecord(bombMove)
