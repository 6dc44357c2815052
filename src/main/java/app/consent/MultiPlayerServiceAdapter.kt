/*
 * Implements MultiPlayerListener by forwarding each call to one MultiPlayerService, which connect
 * creates. Here "connected" only means the service object exists. Nothing in this class clears it,
 * so after close the adapter still counts as connected and a later connect returns early. Most
 * forwarding methods use service without checking it, so they must come after connect. setTimeout,
 * cancelPending and release check first and do nothing before connect. identify writes the current
 * player id and name onto the service before it connects, starts a game, joins a room or
 * refreshes.
 */
package app.consent

import app.manager.ServiceManager
import app.settings.GameSettings
import gameservices.GameServices
import app.model.Cell
import app.model.GameBoard
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import multiplayer.MultiPlayerListener
import multiplayer.MultiPlayerNetListener
import network.MultiPlayerService

class MultiPlayerServiceAdapter : MultiPlayerListener {
    /**
     * Created only in connect and never replaced afterwards.
     */
    private lateinit var service: MultiPlayerService

    override fun close() {
        service.close()
    }

    override fun connect(multiPlayerNetListener: MultiPlayerNetListener) {
        // A repeat call keeps the existing service, and the listener passed this time is ignored.
        if (isConnected()) {
            return
        }

        service = MultiPlayerService()
        // This has to follow the service's creation, because identify writes onto the service.
        identify()

        // When the configured lifespan is null, no timeout is set and the service's own default
        // stays.
        ServiceManager.getInstance().netLimits.config.createdRoomLifespanMinutes?.let {
            service.setTimeout(it.toInt())
        }

        // This comes last, so the id, name and timeout are already set when the connection opens.
        service.connect(multiPlayerNetListener)
    }

    override fun startGame(gameBoard: GameBoard, height: Int, width: Int, creatorSeed: Seed) {
        // The player is identified again here because sign-in may have finished after connect.
        identify()
        service.startGame(gameBoard, height, width, creatorSeed)
    }

    override fun sendGameBoard(gameBoard: GameBoard) {
        service.sendGameBoard(gameBoard)
    }

    override fun leaveGame() {
        service.leaveGame()
    }

    override fun setReady(ready: Boolean) {
        service.setReady(ready)
    }

    override fun setSearching(searching: Boolean) {
        service.setSearching(searching)
    }

    override fun cancelSearch() {
        service.cancelSearch()
    }

    override fun observeRooms(observeRoomsStatus: ObserveRoomsStatus) {
        service.observeRooms(observeRoomsStatus)
    }

    override fun disconnect() {
        service.disconnect()
    }

    override fun sendMove(myTurn: Move) {
        service.sendMove(myTurn)
    }

    override fun resign() {
        service.resign()
    }

    override fun retry() {
        service.retry()
    }

    override fun updateRooms(gameBoards: List<GameBoard>, observeRoomsStatus: ObserveRoomsStatus) {
        service.updateRooms(gameBoards, observeRoomsStatus)
    }

    override fun setTimeout(timeout: Int) {
        // Before connect the value is dropped; connect later applies the configured room lifespan
        // instead.
        if (isConnected()) {
            service.setTimeout(timeout)
        }
    }

    override fun setMuted(muted: Boolean) {
        service.setMuted(muted)
    }

    override fun cancelPending() {
        // Before connect there is nothing pending, so this does nothing.
        if (isConnected()) {
            service.cancelPending()
        }
    }

    override fun reset() {
        service.reset()
    }

    override fun joinRoom(gameBoard: GameBoard, serverKey: String) {
        // The player is identified again so the room is joined under the latest identity.
        identify()
        service.joinRoom(gameBoard, serverKey)
    }

    fun isConnected(): Boolean {
        // This reports only whether the lateinit property has been assigned, not the state of the
        // network link.
        return ::service.isInitialized
    }

    /**
     * The player as others see them: the signed-in player, under the name the game shows for them.
     * Sign-in may come after connect, so a room is made or joined under the latest.
     */
    private fun identify() {
        // A null playerId leaves the previously set userId unchanged, while userName is
        // overwritten with GameSettings' userId on every call.
        GameServices.getInstance().playerId?.let { service.userId = it }
        service.userName = GameSettings.getInstance().userId
    }

    /** Once signed in: the player again, and the server's latest version. */
    override fun refresh() {
        identify()
        // The retry goes through this adapter's own retry, which forwards it to the service.
        retry()
    }

    /** The side that accepts owns the room and makes each round's board. */
    override fun acceptInvitation() {
        // The board is locked before the acceptance is forwarded, so settings already show it
        // locked when the service acts.
        GameSettings.getInstance().boardLocked = true
        service.acceptInvitation()
    }

    override fun declineInvitation() {
        service.declineInvitation()
    }

    override fun startGame(gameBoard: GameBoard) {
        // Unlike the sized overload, this one does not call identify first.
        service.startGame(gameBoard)
    }

    override fun resumeGame(gameBoard: GameBoard) {
        service.resumeGame(gameBoard)
    }

    override fun createRound(gameBoard: GameBoard, round: Int, cells: Array<Array<Cell>>) {
        service.createRound(gameBoard, round, cells)
    }

    override fun onRoundStarted() {
        service.onRoundStarted()
    }

    override fun leaveGame(keepRoom: Boolean) {
        service.leaveGame(keepRoom)
    }

    override fun finishGame(keepRoom: Boolean) {
        service.finishGame(keepRoom)
    }

    /** The launcher's stop: what this player has on the server ends; before connect there is nothing. */
    fun release() {
        if (isConnected()) {
            close()
        }
    }
}
