/*
 * The fields are public and mutable so the database can fill them after the no-argument
 * constructor. status holds one of the three string constants below rather than an enum.
 */
package com.veldenix.shared.multiplayer.data.db

import com.veldenix.shared.multiplayer.data.Seed

/**
 * An online room as stored on the server. The creator waits in it (OPEN); a player asking to join
 * makes it REQUEST until the creator accepts (PLAYING) or declines (OPEN again). The defaults give
 * the no-argument constructor that the database needs; key is the room's key under its board.
 */
class Room(
    @JvmField var creator: String = "",
    @JvmField var creatorId: String = "",
    @JvmField var creatorSeed: Seed = Seed.CROSS,
    @JvmField var status: String = OPEN,
    @JvmField var opponent: String? = null,
    @JvmField var opponentId: String? = null,
    @JvmField var created: Long = 0,
    @JvmField var key: String = ""
) {
    companion object {
        /**
         * These exact strings are what status stores, so renaming one leaves rooms already stored
         * in a state that no comparison matches.
         */
        const val OPEN = "open"
        const val REQUEST = "request"
        const val PLAYING = "playing"
    }
}
