/*
 * Declares the calls the scenes make into the online game, all one way. None returns a result, and
 * every answer arrives later on the MultiPlayerNetListener given to connect. Every call but
 * refresh has a namesake in MultiPlayerService.
 */
package multiplayer

import app.model.Cell
import app.model.GameBoard
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move

/**
 * The online game service as the scenes and the game logic drive it; the results come back
 * through the MultiPlayerNetListener given to connect.
 */
interface MultiPlayerListener {
    /**
     * Comes first: in MultiPlayerService, reports made before it have no listener and are dropped.
     */
    fun connect(multiPlayerNetListener: MultiPlayerNetListener)
    fun close()
    fun disconnect()
    fun retry()
    fun refresh()
    fun reset()
    fun setTimeout(timeout: Int)
    fun setMuted(muted: Boolean)
    fun observeRooms(observeRoomsStatus: ObserveRoomsStatus)
    fun updateRooms(gameBoards: List<GameBoard>, observeRoomsStatus: ObserveRoomsStatus)
    fun joinRoom(gameBoard: GameBoard, serverKey: String)
    fun acceptInvitation()
    fun declineInvitation()
    fun setReady(ready: Boolean)
    fun setSearching(searching: Boolean)
    fun cancelSearch()
    fun cancelPending()
    fun startGame(gameBoard: GameBoard)
    /**
     * In MultiPlayerService this form creates the player's own room, while startGame(gameBoard)
     * opens a game the player has joined.
     */
    fun startGame(gameBoard: GameBoard, height: Int, width: Int, creatorSeed: Seed)
    fun resumeGame(gameBoard: GameBoard)
    fun sendGameBoard(gameBoard: GameBoard)
    fun createRound(gameBoard: GameBoard, round: Int, cells: Array<Array<Cell>>)
    fun onRoundStarted()
    fun sendMove(myTurn: Move)
    fun resign()
    fun leaveGame()
    fun leaveGame(keepRoom: Boolean)
    fun finishGame(keepRoom: Boolean)
}
