/*
 * Runs the online lobby and game on the Firebase database. updateRooms keeps one value listener
 * per board and turns each snapshot into added, changed and removed rooms. A creator's room, made
 * by startGame with a size, waits for a REQUEST, and acceptInvitation sets it PLAYING. A joiner's
 * joinRoom writes that REQUEST and waits for PLAYING with its own id. Both sides then hold gameKey
 * and opponentId, and openGame follows the opponent's moves and the left node until endGame.
 * Shared state is guarded by the instance's monitor, which database and timer callbacks take
 * again.
 */
package network

import app.firebase.DbPaths
import app.firebase.GameServices
import app.model.Cell
import app.model.GameBoard
import app.settings.Logger
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import com.veldenix.shared.multiplayer.data.db.Room
import multiplayer.MultiPlayerNetListener
import multiplayer.RoundType
import multiplayer.UpdateStatus
import observer.NewRoundPreFilledDataObserver
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * The online game over the Firebase database: rooms per board (DbPaths), join requests that the
 * room's creator accepts or declines, and the game played in the room: each side's moves, the
 * round boards (NewRoundPreFilledDataObserver) and who left. What happens is reported to the
 * MultiPlayerNetListener given to connect, on the thread the database calls back on.
 */
class MultiPlayerService {
    /** Who plays on this device; the adapter sets them from the sign-in and the profile. */
    @Volatile
    var userId: String = UUID.randomUUID().toString()

    @Volatile
    var userName: String = "Player"

    private val tag = "multiPlayer"
    private val root get() = GameServices.rootReference()
    /**
     * Null until connect and after disconnect; report drops events meanwhile.
     */
    private var listener: MultiPlayerNetListener? = null
    private var muted = false
    /**
     * Read only when an expiry is scheduled: 10 minutes gives a delay of 600,000 ms. A later
     * setTimeout affects only expiries started after it.
     */
    private var lifespanMinutes = 10
    /**
     * One daemon thread runs every expiry and does not keep the process alive.
     */
    private val timer = Timer("room-lifespan", true)

    /**
     * Kept so observeRooms can detach exactly the listeners that were attached.
     */
    private val roomListeners = mutableMapOf<GameBoard, ValueEventListener>()
    /**
     * The last snapshot of each board, from room key to Room, in the order the database listed
     * them; it outlives observeRooms.
     */
    private val rooms = mutableMapOf<GameBoard, MutableMap<String, Room>>()

    private var myRoom: DatabaseReference? = null
    private var myRoomListener: ValueEventListener? = null
    /**
     * The opponentId of the request already reported, so repeated snapshots of the same request
     * report it once.
     */
    private var requestFrom: String? = null
    private var expiry: TimerTask? = null

    private var joinRoom: DatabaseReference? = null
    private var joinListener: ValueEventListener? = null

    /**
     * Set by acceptInvitation on the creator's side and by onJoinedRoomChanged on the joiner's;
     * the room key doubles as the game key. Null outside a game, which makes the game calls do
     * nothing or report failure.
     */
    private var gameKey: String? = null
    private var opponentId: String? = null
    /**
     * Holds both value and child listeners, hence Any; closeListeners sorts them by type when
     * removing.
     */
    private val gameListeners = mutableListOf<Pair<DatabaseReference, Any>>()
    private var rounds: NewRoundPreFilledDataObserver? = null
    /** The creator writes the round boards and the other side hears them; each hears only its part. */
    private var writesRounds = false

    /** The round sync reports to the listener, as the other results do. */
    private val roundSync = object : GameServices.RoundSync {
        // Only the side that does not write boards reports them, so the writer does not hear its
        // own round back.
        override fun createRound(isSucceed: Boolean, round: Int?, cells: Array<Array<Cell>>?) {
            if (!writesRounds) report { it.onNewRoundDataReceived(isSucceed, round, cells) }
        }

        override fun updateRoundState(isSucceed: Boolean) = report { it.onNewRoundDataReceived(isSucceed, null, null) }

        override fun setPreFilledReady(isSucceed: Boolean) {
            if (writesRounds) report { it.onRoundCreatedWithFilledBoard(isSucceed) }
        }

        override fun updateStatus(type: RoundType, status: UpdateStatus) = report { it.onError(type, status) }
    }

    private fun report(event: (MultiPlayerNetListener) -> Unit) {
        // Read once into a local, so a disconnect on another thread cannot null it between the
        // check and the call. Events while muted are dropped, not queued.
        val l = listener
        if (l != null && !muted) event(l)
    }

    /**
     * Every cancelled read, whatever it was for, reaches the listener as ROUNDS with CANCELLED.
     */
    private fun values(onValue: (DataSnapshot) -> Unit) = object : ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) = onValue(snapshot)

        override fun onCancelled(error: DatabaseError) = report { it.onError(RoundType.ROUNDS, UpdateStatus.CANCELLED) }
    }

    /**
     * Stamps the snapshot's key onto the room, or an empty string when there is none; a node with
     * no data gives null.
     */
    private fun room(snapshot: DataSnapshot): Room? = snapshot.getValue(Room::class.java)?.also { it.key = snapshot.key ?: "" }

    fun connect(multiPlayerNetListener: MultiPlayerNetListener) {
        // Replaces any earlier listener before the version read, so the answer goes to this one.
        listener = multiPlayerNetListener
        retry()
    }

    /** Asks the server for the latest app version; a server that names none asks for no update. */
    fun retry() {
        root.child(DbPaths.LATEST_VERSION).addListenerForSingleValueEvent(values { snapshot ->
            val version = snapshot.getValue(Int::class.java) ?: 0
            report { it.onLatestVersion(version) }
        })
    }

    fun setTimeout(timeout: Int) {
        lifespanMinutes = timeout
    }

    /** While muted nothing is reported. */
    fun setMuted(muted: Boolean) {
        this.muted = muted
    }

    /** Room changes are no longer reported; the rooms fetched so far stay in the store. */
    @Synchronized
    fun observeRooms(observeRoomsStatus: ObserveRoomsStatus) {
        // The status argument only reaches the log line below.
        for ((board, l) in roomListeners) root.child(DbPaths.roomsPath(board.name)).removeEventListener(l)
        roomListeners.clear()
        Logger.debug(tag, "observeRooms $observeRoomsStatus: stopped, ${rooms.values.sumOf { it.size }} rooms kept")
    }

    /** The rooms of these boards: all of them first, then each one added, changed or removed. */
    @Synchronized
    fun updateRooms(gameBoards: List<GameBoard>, observeRoomsStatus: ObserveRoomsStatus) {
        // Detaching first drops boards left out of the new list and keeps each board to a single
        // listener.
        observeRooms(observeRoomsStatus)
        for (board in gameBoards) {
            // One flag per board: that board's first snapshot sends the whole store instead of a
            // diff.
            var first = true
            val l = values { snapshot ->
                val now = LinkedHashMap<String, Room>()
                for (child in snapshot.children) room(child)?.let { now[it.key] = it }
                // Swaps the board's map under the lock; before is the previous map, or empty on a
                // first load.
                val before = synchronized(this) { rooms.put(board, now) } ?: emptyMap<String, Room>()
                if (first) {
                    first = false
                    // Each board's first snapshot sends every board's rooms, so three boards give
                    // three full results. The listener gets copies that later puts cannot change.
                    report { it.onRoomsResult(synchronized(this) { rooms.mapValues { e -> e.value.toMap() } }) }
                    return@values
                }
                // Example: A in before as OPEN and in now as REQUEST is changed, B only in now is
                // added, and C only in before is removed. A change to any other field, such as
                // created, reports nothing.
                for ((key, r) in now) {
                    val old = before[key]
                    if (old == null) report { it.onNewRoomAdded(board, r) }
                    else if (old.status != r.status || old.opponent != r.opponent) report { it.onRoomStatusChanged(board, r) }
                }
                for ((key, r) in before) if (key !in now) report { it.onRoomRemoved(board, r) }
            }
            roomListeners[board] = l
            root.child(DbPaths.roomsPath(board.name)).addValueEventListener(l)
        }
    }

    /** Creates this player's room on the board and waits in it for join requests. */
    @Synchronized
    fun startGame(gameBoard: GameBoard, height: Int, width: Int, creatorSeed: Seed) {
        // One own room at a time: the earlier room is deleted along with its listener and expiry.
        removeMyRoom()
        // push gives the room a fresh unique key, which later also names the game.
        val ref = root.child(DbPaths.roomsPath(gameBoard.name)).push()
        val room = Room(userName, userId, creatorSeed, Room.OPEN, created = System.currentTimeMillis(), key = ref.key ?: "")
        Logger.debug(tag, "create room ${ref.key} on $gameBoard (${width}x$height) as $creatorSeed")
        myRoom = ref
        ref.setValue(room) { error, _ -> report { it.onMyRoomCreated(error == null, error?.message) } }
        myRoomListener = ref.addValueEventListener(values { onMyRoomChanged(it) })
        startExpiry()
    }

    @Synchronized
    private fun onMyRoomChanged(snapshot: DataSnapshot) {
        // A deleted room gives null and is ignored here.
        val room = room(snapshot) ?: return
        // Example: three snapshots carrying the same opponentId report one request, while a
        // different requester is reported again. Going back to OPEN clears the memory, so a player
        // who asks again after a decline is heard.
        if (room.status == Room.REQUEST && room.opponentId != null && room.opponentId != requestFrom) {
            requestFrom = room.opponentId
            report { it.onUserRequestJoinToMyRoom(room.opponent ?: "") }
        } else if (room.status == Room.OPEN) {
            requestFrom = null
        }
    }

    /** An open room is removed once its lifespan has passed. */
    private fun startExpiry() {
        // Any earlier expiry is cancelled, so only the latest schedule counts.
        expiry?.cancel()
        val ref = myRoom ?: return
        expiry = object : TimerTask() {
            override fun run() {
                // On the timer thread the room is re-read and removed only if it is still OPEN and
                // still the current room. So a room in a game, one with a pending request, or one
                // already replaced survives.
                ref.addListenerForSingleValueEvent(values { snapshot ->
                    if (room(snapshot)?.status == Room.OPEN) synchronized(this@MultiPlayerService) { if (myRoom == ref) removeMyRoom() }
                })
            }
        }.also { timer.schedule(it, lifespanMinutes * 60_000L) }
    }

    @Synchronized
    private fun removeMyRoom() {
        expiry?.cancel()
        val ref = myRoom ?: return
        myRoomListener?.let { ref.removeEventListener(it) }
        // A waiting joiner sees the deleted node as a null room, which ends its join.
        ref.removeValue()
        myRoom = null
        myRoomListener = null
        requestFrom = null
    }

    /** The creator lets the asking player in: a new game starts in the room. */
    @Synchronized
    fun acceptInvitation() {
        val ref = myRoom ?: return
        // Re-reads the room so only the request standing now is accepted; one withdrawn meanwhile
        // leaves everything as it is.
        ref.addListenerForSingleValueEvent(values { snapshot ->
            val room = room(snapshot)
            if (room == null || room.status != Room.REQUEST || room.opponentId == null) return@values
            // The expiry is cancelled so the timer cannot remove a room whose game starts.
            expiry?.cancel()
            // The game node is named by the room key, so a room reopened with keepRoom would
            // otherwise hand the new game the old moves, left mark and ready marks, since child
            // listeners replay existing children when attached.
            root.child(DbPaths.gamePath(room.key)).removeValue()
            // PLAYING is what the joiner's listener waits for. If the write fails, nothing is
            // reported and no game is set here.
            ref.child("status").setValue(Room.PLAYING) { error, _ ->
                if (error != null) return@setValue
                synchronized(this) {
                    gameKey = room.key
                    opponentId = room.opponentId
                }
                report { it.onUserJoinedMyRoom(room.opponent ?: "", room.creatorSeed) }
            }
        })
    }

    /** The creator says no: the room is open again. */
    @Synchronized
    fun declineInvitation() {
        // Clearing the opponent makes the joiner's listener see a foreign opponentId and report a
        // decline; the expiry keeps running.
        myRoom?.updateChildren(mapOf("status" to Room.OPEN, "opponent" to null, "opponentId" to null))
    }

    /** Asks to join another player's room, then waits for the creator's answer. */
    @Synchronized
    fun joinRoom(gameBoard: GameBoard, serverKey: String) {
        // Any earlier request is withdrawn first, so a player has one pending request at most.
        cancelPending()
        val ref = root.child(DbPaths.roomsPath(gameBoard.name)).child(serverKey)
        ref.addListenerForSingleValueEvent(values { snapshot ->
            val room = room(snapshot) ?: return@values
            // A room that is not OPEN, or this player's own room, is declined on the spot with
            // nothing written.
            if (room.status != Room.OPEN || room.creatorId == userId) {
                report { it.onMyJoinRequestDeclined(room.creator) }
                return@values
            }
            ref.updateChildren(mapOf("status" to Room.REQUEST, "opponent" to userName, "opponentId" to userId))
            report { it.onMyJoinRequestWaitingConfirmation(room.creator) }
            // Stored under the lock, since this runs on a database thread.
            synchronized(this) {
                joinRoom = ref
                joinListener = ref.addValueEventListener(values { onJoinedRoomChanged(it) })
            }
        })
    }

    @Synchronized
    private fun onJoinedRoomChanged(snapshot: DataSnapshot) {
        // A removed room is reported to the lobby by the room listening.
        val room = room(snapshot) ?: return stopJoin()
        // Accepted: the game key is the room key, and the opponent whose moves are followed is the
        // creator.
        if (room.status == Room.PLAYING && room.opponentId == userId) {
            stopJoin()
            gameKey = room.key
            opponentId = room.creatorId
            report { it.onMyJoinToUserRoom(true, room.creator) }
        } else if (room.opponentId != userId) {
            stopJoin()
            report { it.onMyJoinRequestDeclined(room.creator) }
        }
    }

    /**
     * Takes no lock itself; every caller is synchronized.
     */
    private fun stopJoin() {
        joinListener?.let { joinRoom?.removeEventListener(it) }
        joinRoom = null
        joinListener = null
    }

    /** Takes back a join request still waiting for the creator's answer. */
    @Synchronized
    fun cancelPending() {
        val ref = joinRoom ?: return
        // Listening stops before the re-read, so reverting the room does not report a decline to
        // this player.
        stopJoin()
        ref.addListenerForSingleValueEvent(values { snapshot ->
            val room = room(snapshot)
            // Only a request still standing with this player's id is reverted; a room already
            // PLAYING or asked by another is left alone.
            if (room?.status == Room.REQUEST && room.opponentId == userId)
                ref.updateChildren(mapOf("status" to Room.OPEN, "opponent" to null, "opponentId" to null))
        })
    }

    /** Stops looking for an opponent: no join request waits and no own room stays open. */
    @Synchronized
    fun cancelSearch() {
        cancelPending()
        removeMyRoom()
    }

    fun setSearching(searching: Boolean) {
        if (!searching) cancelSearch()
    }

    /** A game is starting: join requests and answers of the lobby no longer apply. */
    @Synchronized
    fun reset() {
        // Only the lobby state is cleared; an own room and a game key stay.
        stopJoin()
        requestFrom = null
    }

    /** The player who joined opens the game; it hears the round boards the creator writes. */
    fun startGame(gameBoard: GameBoard) = openGame(gameBoard, true)

    /** The creator opens the game in its room; it writes the round boards. */
    fun resumeGame(gameBoard: GameBoard) = openGame(gameBoard, false)

    @Synchronized
    private fun openGame(gameBoard: GameBoard, observeRounds: Boolean) {
        val key = gameKey
        val opponent = opponentId
        // Without a key and opponent set by an accept or a join, the game cannot open and
        // onRoundsCreated reports false.
        if (key == null || opponent == null) return report { it.onRoundsCreated(false) }
        // Listeners of any earlier game are removed, so none fires twice.
        closeListeners()
        // DbPaths and GameServices hold the game key and round sync process-wide, so one game runs
        // at a time.
        DbPaths.gameKey = key
        GameServices.roundSync = roundSync
        writesRounds = !observeRounds
        val game = root.child(DbPaths.gamePath(key))
        // Only the opponent's move list is followed; this player's own moves, stored under userId,
        // are not heard back.
        val moves = game.child("moves").child(opponent)
        listenGame(moves, moves.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                // The child listener also delivers moves already stored when it attaches, so
                // reopening a game replays them; a move that does not map is skipped.
                snapshot.getValue(Move::class.java)?.let { move -> report { it.onOpponentTurnReceived(move) } }
            }

            // A move once pushed is final, so changes and removals are ignored.
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onChildRemoved(snapshot: DataSnapshot) {}

            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

            override fun onCancelled(error: DatabaseError) = report { it.onError(RoundType.ROUNDS, UpdateStatus.CANCELLED) }
        }))
        val left = game.child("left")
        // The left node holds the id of the player who left; only the opponent's id is reported.
        listenGame(left, left.addValueEventListener(values { snapshot ->
            if (snapshot.getValue(String::class.java) == opponent) report { it.onUserLeftRoom() }
        }))
        rounds = NewRoundPreFilledDataObserver().also {
            it.currGameBoard = gameBoard
            // Only the joining side starts the observer; the creator's observer writes boards
            // through createRound.
            if (observeRounds) it.start(gameBoard)
        }
        // Ready once the server has this player in the game.
        game.child("ready").child(userId).setValue(true) { error, _ -> report { it.onRoundsCreated(error == null) } }
    }

    private fun listenGame(ref: DatabaseReference, l: Any) {
        gameListeners.add(ref to l)
    }

    /**
     * The type check picks the matching removeEventListener overload; the round observer is then
     * disposed.
     */
    private fun closeListeners() {
        for ((ref, l) in gameListeners) {
            if (l is ValueEventListener) ref.removeEventListener(l) else ref.removeEventListener(l as ChildEventListener)
        }
        gameListeners.clear()
        rounds?.dispose()
        rounds = null
    }

    /** Writes the round's board for the other side (the creator's part). */
    @Synchronized
    fun createRound(gameBoard: GameBoard, round: Int, cells: Array<Array<Cell>>) {
        val sync = rounds ?: return report { it.onRoundCreatedWithFilledBoard(false) }
        sync.createRoundWithPreFilledBoard(gameBoard, round, cells)
    }

    /** The server needs no word when a round starts: the boards and the moves carry their round. */
    fun onRoundStarted() {}

    @Synchronized
    fun sendMove(myTurn: Move) {
        val key = gameKey ?: return report { it.onMyTurnSent(false) }
        // Each move gets its own pushed key under this player's id, which is the list the
        // opponent's child listener follows.
        root.child(DbPaths.gamePath(key)).child("moves").child(userId).push()
            .setValue(myTurn) { error, _ -> report { it.onMyTurnSent(error == null) } }
    }

    /** Marks this player ready in the game being played. */
    @Synchronized
    fun setReady(ready: Boolean) {
        gameKey?.let { root.child(DbPaths.gamePath(it)).child("ready").child(userId).setValue(ready) }
    }

    /** Records the board the game is played on. */
    @Synchronized
    fun sendGameBoard(gameBoard: GameBoard) {
        gameKey?.let { root.child(DbPaths.gamePath(it)).child("board").setValue(gameBoard.name) }
    }

    fun resign() = leaveGame(false)

    fun leaveGame() = leaveGame(false)

    /** Tells the opponent this player left, then ends the game here. */
    @Synchronized
    fun leaveGame(keepRoom: Boolean) {
        // The left mark is written without waiting for the write before the local end below.
        gameKey?.let { root.child(DbPaths.gamePath(it)).child("left").setValue(userId) }
        endGame(keepRoom)
    }

    /**
     * A finished game writes no left mark, so the opponent hears no leave.
     */
    fun finishGame(keepRoom: Boolean) = endGame(keepRoom)

    /** The game is over here; with keepRoom the creator's room opens again for a new opponent. */
    @Synchronized
    private fun endGame(keepRoom: Boolean) {
        // The listeners go first, so no report from this game arrives after it ends.
        closeListeners()
        gameKey = null
        opponentId = null
        if (myRoom == null) return
        if (keepRoom) {
            // The room is reopened with the opponent cleared and a fresh lifespan counted from
            // now.
            myRoom?.updateChildren(mapOf("status" to Room.OPEN, "opponent" to null, "opponentId" to null))
            requestFrom = null
            startExpiry()
        } else {
            removeMyRoom()
        }
    }

    /** Ends everything this player has on the server: a game, a join request, its room. */
    @Synchronized
    fun close() {
        // Leaves any game first, telling the opponent, then withdraws requests and the own room,
        // and stops room listening while the store stays.
        if (gameKey != null) leaveGame(false)
        cancelSearch()
        observeRooms(ObserveRoomsStatus.ONLY_STORE)
    }

    @Synchronized
    fun disconnect() {
        // close runs before the listener is dropped; reports from its writes that arrive
        // afterwards find no listener.
        close()
        listener = null
    }
}
