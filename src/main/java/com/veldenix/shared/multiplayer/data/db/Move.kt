package com.veldenix.shared.multiplayer.data.db

/**
 * One move of an online round, as stored on the server. The defaults give the no-argument
 * constructor that the database needs.
 */
class Move(
    @JvmField var row: Int = 0,
    @JvmField var col: Int = 0,
    @JvmField var round: Int = 0,
    @JvmField var moveNo: Int = 0
)
