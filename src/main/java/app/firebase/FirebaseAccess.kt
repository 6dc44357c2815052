/*
 * Wraps Realtime Database callbacks as coroutine calls. setBoard suspends until the write's
 * completion callback runs and turns its error into a Boolean. observe turns a value listener into
 * a Flow: the listener is registered when collection starts and removed when the flow closes.
 */
package app.firebase

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.veldenix.shared.multiplayer.data.db.GeneratedBoard
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import multiplayer.RoundType
import kotlin.coroutines.resume

/** Database reads and writes as coroutines. */
object FirebaseAccess {

    /** True once the server has the board. */
    suspend fun setBoard(ref: DatabaseReference, board: GeneratedBoard): Boolean =
        suspendCancellableCoroutine { cont ->
            ref.setValue(board) { error, _ -> cont.resume(error == null) }
        }

    /** Every value of the path, until the collector stops or the server cancels the listening. */
    fun observe(ref: DatabaseReference, type: RoundType): Flow<DataResult<DataSnapshot>> = callbackFlow {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // trySend is used because the callback cannot suspend; its result is not checked,
                // so a value the channel cannot take is dropped.
                trySend(DataResult.Success(snapshot))
            }

            override fun onCancelled(error: DatabaseError) {
                // Cancelled is sent before close() so the collector receives it as the last item.
                trySend(DataResult.Cancelled)
                // close() ends the flow, which runs the awaitClose block below and removes the
                // listener.
                close()
            }
        }
        ref.addValueEventListener(listener)
        // Keeps the producer open until the collector stops or close() is called; the listener is
        // removed in both cases.
        awaitClose { ref.removeEventListener(listener) }
    }
}
