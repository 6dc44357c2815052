package com.veldenix.shared.multiplayer.data.db

class GeneratedBoard(
    val round: Int? = null,
    val bonusClones: String? = null,
    val bonusBombs: String? = null,
    val blocks: String? = null
) {

    /**
     * A null field prints as "null", so a board with no bombs shows bombs=[null].
     */
    override fun toString(): String {
        return "round#$round: clones=[$bonusClones], bombs=[$bonusBombs], blocks=[$blocks]"
    }
}
