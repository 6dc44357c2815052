/*
 * Writes a round's pre-filled board to the realtime database and rebuilds boards read back from
 * the same path. createRoundWithPreFilledBoard encodes clone, bomb and block cells as four-digit
 * row/column strings, writes them with one retry, and reports the outcome to roundSync. start
 * stores the board and subscribes; SnapshotCollector decodes each snapshot and hands it to
 * onBoardFetched, which rebuilds a cell grid for roundSync.createRound. currGameBoard must be set
 * before any grid is built, because its height and width size the grid. All work runs on the main
 * dispatcher under one supervisor job, which dispose cancels.
 */
package observer

import app.base.ContextProvider
import app.base.Disposable
import app.firebase.DataResult
import app.firebase.DbPaths
import app.firebase.FirebaseAccess
import app.firebase.GameServices
import app.settings.Logger
import app.model.Cell
import app.model.GameBoard
import multiplayer.RoundType
import multiplayer.UpdateStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.GeneratedBoard
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class NewRoundPreFilledDataObserver : ContextProvider, Disposable {

    /**
     * Set by start and createRoundWithPreFilledBoard; reading it before either has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var currGameBoard: GameBoard
    /**
     * A supervisor job, so a failing write or subscription does not cancel its siblings.
     */
    override val parentJob: CompletableJob = SupervisorJob()
    override val exceptionHandler: CoroutineExceptionHandler = ExceptionHandler()
    override val coroutineContext: CoroutineContext = Dispatchers.Main + parentJob + exceptionHandler
    /**
     * Holds only the latest subscription coroutine; write coroutines are reached only through
     * parentJob.
     */
    private var job: Job? = null
    private val tag = "roundObserve"

    override fun dispose() {

        Logger.debug(tag, "NewRoundPreFilledDataObserver dispose")

        // unsubscribe returns Unit, which is non-null, so reset runs only when no subscription was
        // ever started.
        job?.run { unsubscribe() } ?: reset()
        // A board write or its retry still pending ends with the observer.
        parentJob.cancel()
    }

    private fun reset() {
    }

    // Each cell is encoded as four digits: row then column, two digits each
    private fun fillCells(cells: Array<Array<Cell>>, bonus: String, seed: Seed) {

        // Every index takes two digits: "00031002" marks (0,3) and (10,2). An empty string, or one
        // whose length is not a multiple of four, is skipped whole, so no cell is set.
        if (bonus != "" && bonus.length % 4 == 0) {

            var index = 0
            while (index < bonus.length) {
                val str: String = bonus.substring(index, index + 4)
                // The first two digits index the row and the last two the column. A non-digit
                // throws NumberFormatException, and an index beyond the grid throws
                // ArrayIndexOutOfBoundsException.
                cells[str.substring(0, 2).toInt()][str.substring(2).toInt()].seed = seed
                index += 4
            }
        }
    }

    private fun isBoardValid(genBoard: GeneratedBoard): Boolean {

        // A board needs a positive round and at least one block; bonus strings may be absent.
        return genBoard.round != null && genBoard.round!! > 0
                && genBoard.blocks != null && genBoard.blocks!!.isNotEmpty()
    }

    private fun onBoardFetched(genBoard: GeneratedBoard) {

        if (isBoardValid(genBoard)) {
            Logger.debug(tag, "NewRoundPreFilledDataObserver onGenBoardFetched valid, before parsing..")
            val cells = createCells(genBoard)
            GameServices.roundSync.createRound(true, genBoard.round, cells)
        } else {
            // A board that fails validation reaches roundSync only as a false round state.
            GameServices.roundSync.updateRoundState(false)
        }
    }

    private fun createCells(genBoard: GeneratedBoard): Array<Array<Cell>> {

        // The grid is sized from currGameBoard, not from the encoded data.
        val cells = Array(currGameBoard.height) { row ->
            Array(currGameBoard.width) { column ->
                Cell(row, column, Seed.EMPTY)
            }
        }

        genBoard.bonusClones?.run { fillCells(cells, this, Seed.BONUS_CLONE) }
        genBoard.bonusBombs?.run { fillCells(cells, this, Seed.BONUS_BOMB) }
        // Blocks are applied last, so a block overwrites any bonus encoded for the same cell.
        genBoard.blocks?.run { fillCells(cells, this, Seed.BLOCK) }

        return cells
    }

    /**
     * The inverse of createCells: a BLOCK at (3,7) appends "0307" to blocks. blocks is never null,
     * but with no blocks it is empty, and such a board fails isBoardValid when read back.
     */
    private fun prepareGeneratedBoard(round: Int, cells: Array<Array<Cell>>): GeneratedBoard {

        val blocks = StringBuilder()
        val bombs = StringBuilder()
        val clones = StringBuilder()

        for (cellRow in cells) {
            for (cell in cellRow) {
                when (cell.seed) {
                    // Row and column take two digits each, so fillCells reads them back on every
                    // board, rows 10 and 11 included.
                    Seed.BONUS_CLONE -> clones.append("%02d%02d".format(Locale.ROOT, cell.row, cell.column))
                    Seed.BONUS_BOMB -> bombs.append("%02d%02d".format(Locale.ROOT, cell.row, cell.column))
                    Seed.BLOCK -> blocks.append("%02d%02d".format(Locale.ROOT, cell.row, cell.column))
                    else -> {}
                }
            }
        }

        val board = GeneratedBoard(
            round = round,
            bonusClones = if (clones.isEmpty()) null else clones.toString(),
            bonusBombs = if (bombs.isEmpty()) null else bombs.toString(),
            blocks = blocks.toString()
        )

        Logger.debug(tag, "NewRoundPreFilledDataObserver prepareGeneratedBoard = $board")

        return board
    }

    fun createRoundWithPreFilledBoard(gameBoard: GameBoard, round: Int, cells: Array<Array<Cell>>) {

        launch {

            val path = DbPaths.preFilledRoundPath()

            Logger.debug(tag, "NewRoundPreFilledDataObserver createRoundWithPreFilledBoard start " +
                    "for $gameBoard, round = $round, path = $path}")

            // Assigned inside the coroutine, so it takes effect only once the coroutine runs on
            // the main thread.
            currGameBoard = gameBoard

            try {
                val boardToCreate =  prepareGeneratedBoard(round, cells)
                val isBoardWrote = FirebaseAccess.setBoard(GameServices.rootReference().child(path), boardToCreate)

                if (isBoardWrote) {
                    GameServices.roundSync.setPreFilledReady(true)
                } else {
                    Logger.warn(tag, "NewRoundPreFilledDataObserver createRoundWithPreFilledBoard FAILED, before RETRY")
                    // One retry after three seconds; whatever the retry returns is reported as the
                    // ready state.
                    delay(3_000)
                    val isBoardWrote1 = FirebaseAccess.setBoard(GameServices.rootReference().child(path), boardToCreate)
                    GameServices.roundSync.setPreFilledReady(isBoardWrote1)
                }
            } catch (e: CancellationException) {
                Logger.error(tag, "NewRoundPreFilledDataObserver: createRoundWithPreFilledBoard: $e")
            }
        }
    }

    override fun subscribe() {

        // Kept in job so unsubscribe and dispose can cancel this collection.
        job = launch {

            try {

                Logger.debug(tag, "NewRoundPreFilledDataObserver subscribe pre-filled data: $coroutineContext")

                val ref = GameServices.rootReference().child(DbPaths.preFilledRoundPath())

                // collect suspends until the flow ends or the job is cancelled, and each emission
                // goes to SnapshotCollector.
                FirebaseAccess
                    .observe(ref, RoundType.ROUNDS).collect(SnapshotCollector(this@NewRoundPreFilledDataObserver))
            } catch(ex: CancellationException) {
                Logger.error(tag, "NewRoundPreFilledDataObserver: subscribe pre-filled data CANCELLED: $ex")
                reset()
            }
        }
    }

    fun start(gameBoard: GameBoard) {

        // Set before subscribing so a snapshot arriving at once already has board dimensions.
        currGameBoard = gameBoard

        subscribe()
    }

    override fun unsubscribe() {

        Logger.debug(tag, "NewRoundPreFilledDataObserver unsubscribe start")

        job?.run {
            if (isActive) {
                cancel()
            }
        }
    }

    /**
     * Logs uncaught non-cancellation failures from coroutines launched in this scope.
     */
    private class ExceptionHandler: AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            Logger.error("NewRoundPreFilledDataObserver CoroutineExceptionHandler: $context, $exception")
        }
    }

    private class SnapshotCollector(private val observer: NewRoundPreFilledDataObserver): FlowCollector<DataResult<DataSnapshot>> {

        override suspend fun emit(result: DataResult<DataSnapshot>) {
            handleFetchResult(result)
        }

        /**
         * On Success, a DatabaseException from mapping is logged and a null or undecodable
         * snapshot is dropped. On Cancelled, roundSync is told and the observer stops. Any other
         * result is ignored.
         */
        private fun handleFetchResult(result: DataResult<DataSnapshot>) = when(result) {
            is DataResult.Success -> {
                var fetchedBoard: GeneratedBoard? = null
                try {
                    fetchedBoard = result.value?.getValue(GeneratedBoard::class.java)
                } catch (e: DatabaseException) {
                    Logger.error(e)
                }

                fetchedBoard?.run {
                    Logger.debug(observer.tag, "NewRoundPreFilledDataObserver fetched genBoard = $this")
                    observer.onBoardFetched(this)
                }
                // Gives this branch Unit so every branch of the expression body has the same type.
                Unit
            }
            is DataResult.Cancelled -> {
                Logger.error(observer.tag, "NewRoundPreFilledDataObserver subscribe pre-filled data CANCELLED")

                GameServices.roundSync.updateStatus(RoundType.ROUNDS, UpdateStatus.CANCELLED)

                // Cancels the very job that is collecting this flow, ending the subscription from
                // within emit.
                observer.unsubscribe()
            }
            else -> {}
        }
    }

}
