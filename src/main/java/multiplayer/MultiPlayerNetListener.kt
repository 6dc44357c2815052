/*
 * Declares the callbacks through which the online service reports back. MultiPlayerService calls
 * them on the database's callback thread, and drops them while muted or disconnected.
 */
package multiplayer

import app.model.Cell
import app.model.GameBoard
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import com.veldenix.shared.multiplayer.data.db.Room

/** What the online game service reports: rooms, joins, turns and rounds. */
interface MultiPlayerNetListener {
    /**
     * Keyed by board, then by room key; MultiPlayerService passes copies.
     */
    fun onRoomsResult(rooms: Map<GameBoard, Map<String, Room>>)
    /**
     * MultiPlayerService passes the database error's message on failure and null on success.
     */
    fun onMyRoomCreated(isSucceed: Boolean, messageOrVersionName: String?)
    fun onRoomStatusChanged(gameBoard: GameBoard, room: Room)
    fun onRoomRemoved(gameBoard: GameBoard, room: Room)
    fun onNewRoomAdded(gameBoard: GameBoard, room: Room)
    /**
     * MultiPlayerService passes 0 when the server names no version.
     */
    fun onLatestVersion(latestVersionNumber: Int)
    fun onError(multiPlayerSource: RoundType, multiPlayerError: UpdateStatus)
    fun onMyTurnSent(isSucceed: Boolean)
    fun onUserJoinedMyRoom(opponentUsername: String, mySeed: Seed)
    fun onUserLeftRoom()
    fun onMyJoinRequestWaitingConfirmation(usernameCreator: String)
    fun onUserRequestJoinToMyRoom(opponentUsername: String)
    fun onMyJoinRequestDeclined(usernameCreator: String)
    fun onMyJoinToUserRoom(isSucceed: Boolean, opponentUsername: String)
    fun onOpponentTurnReceived(move: Move)
    fun onNewRoundDataReceived(isEmpty: Boolean, roundNumber: Int?, roundBoards: Array<Array<Cell>>?)
    fun onRoundCreatedWithFilledBoard(isSucceed: Boolean)
    fun onRoundsCreated(isSucceed: Boolean)
}
