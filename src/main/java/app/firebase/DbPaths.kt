/*
 * Builds the database path strings for the online game from a board name or a room key. gamePath
 * and preFilledRoundPath read the shared gameKey each time they are called, so they follow
 * whichever room key was set last.
 */
package app.firebase

/**
 * Paths of the online game in the database. rooms/BOARD/KEY holds a room; games/KEY the game played in it:
 * the pre-filled board of the current round (round) and each player's moves (moves/PLAYER/...).
 */
object DbPaths {
    const val LATEST_VERSION = "latest_version"

    /** The room key of the game being played; set when the game starts. */
    @JvmStatic
    var gameKey: String = ""

    @JvmStatic
    fun roomsPath(board: String) = "rooms/$board"

    /**
     * With no argument, the key is read from gameKey at call time rather than fixed when the
     * object is created.
     */
    @JvmStatic
    fun gamePath(key: String = gameKey) = "games/$key"

    /** The round's board is written and observed at one path; its round field tells the rounds apart. */
    @JvmStatic
    fun preFilledRoundPath() = gamePath() + "/round"
}
