/*
 * Holds the database root accessor and the single RoundSync receiver that the
 * round-synchronisation code reports its results to.
 */
package app.firebase

import app.model.Cell
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import multiplayer.RoundType
import multiplayer.UpdateStatus

/** The online game's database root, and where the round sync reports to (the game being played). */
object GameServices {

    /** What the round sync reports: a round's board arrived, was refused, was written, or the listening ended. */
    interface RoundSync {
        fun createRound(isSucceed: Boolean, round: Int?, cells: Array<Array<Cell>>?)
        fun updateRoundState(isSucceed: Boolean)
        fun setPreFilledReady(isSucceed: Boolean)
        fun updateStatus(type: RoundType, status: UpdateStatus)
    }

    /**
     * lateinit: reading roundSync before it is assigned throws, and assigning it again replaces
     * the earlier receiver.
     */
    @JvmStatic
    lateinit var roundSync: RoundSync

    /**
     * Looks up the default database instance on every call instead of caching it.
     */
    @JvmStatic
    fun rootReference(): DatabaseReference = FirebaseDatabase.getInstance().reference
}
