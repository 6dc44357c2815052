/*
 * A mutable holder for one round's generated board, with bonus clones, bombs and blocks stored as
 * strings; toString prints them labelled by round.
 */
package com.veldenix.shared.multiplayer.data.db

class GeneratedBoard(
    var round: Int? = null,
    var bonusClones: String? = null,
    var bonusBombs: String? = null,
    var blocks: String? = null
) {

    override fun toString(): String {
        return "round#$round: clones=[$bonusClones], bombs=[$bonusBombs], blocks=[$blocks]"
    }
}
