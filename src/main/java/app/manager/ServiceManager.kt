/*
 * A process-wide singleton that connects the platform services (analytics, in-app rating, remote
 * config, the multiplayer network and billing) to the libGDX scenes. Callers must call init before
 * getInstance or instance, because instance is lateinit. Incoming callbacks look up the relevant
 * scene through SceneManager and hand the UI work to Gdx.app.postRunnable, so it runs on the
 * render thread. Some state changes, such as GameSettings values, FeatureFlags and analytics
 * events, happen on the calling thread before anything is posted. initMultiPlayer builds the
 * network listener once and then connects, connectRemoteConfigAndFetchData starts remote config
 * once per instance, and the apply*Json methods pass fetched JSON to the four config managers.
 */
package app.manager

import billing.BillingState
import billing.FetchStatus
import billing.ItemId
import billing.PurchaseResult
import billing.StoreListener
import app.model.Cell
import app.model.GameBoard
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus
import com.veldenix.shared.multiplayer.data.Seed
import com.veldenix.shared.multiplayer.data.db.Move
import com.veldenix.shared.multiplayer.data.db.Room
import com.badlogic.gdx.utils.Timer
import app.config.GeneralConfigManager
import app.config.LinksConfigManager
import app.config.MultiPlayerNetLimitsManager
import app.config.RateLimitsManager
import app.dialog.OnlineAuthDialog
import app.dialog.RateDialog
import multiplayer.MultiPlayerListener
import multiplayer.MultiPlayerNetListener
import multiplayer.RoundType
import multiplayer.UpdateStatus
import com.badlogic.gdx.Gdx
import remote.RemoteConfigStatus
import remote.RemoteSettingsApi
import app.analytics.AnalyticsEvent
import service.ServiceApi
import app.settings.DebugLog
import app.settings.GameSettings
import app.settings.Localizer
import ui.DialogManager
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor is private, so init in the companion is the only way to build one, and the three
 * APIs stay fixed for the life of the instance.
 */
class ServiceManager private constructor(
    @JvmField val serviceApi: ServiceApi,
    @JvmField val multiPlayerApi: MultiPlayerListener,
    @JvmField val remoteSettingsApi: RemoteSettingsApi
) {
    /**
     * No code here assigns it, so reading it before some other code does throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogManager: DialogManager

    /**
     * Assigned only by registerMultiPlayerListener; initMultiPlayer uses its isInitialized state
     * to avoid registering and connecting a second time.
     */
    lateinit var multiPlayerNetListener: MultiPlayerNetListener
    /**
     * While this is null, onLatestVersion results are dropped.
     */
    var onlineAuthDialog: OnlineAuthDialog? = null
    /**
     * Set on the first call to connectRemoteConfigAndFetchData and never cleared in this class, so
     * later calls return early even if the fetch they started failed.
     */
    private var remoteConfigHandled = false
    /**
     * These four managers start empty and are filled only through the matching apply*Json method.
     */
    val netLimits = MultiPlayerNetLimitsManager()
    val rateLimits = RateLimitsManager()
    val linksConfig = LinksConfigManager()
    val generalConfig = GeneralConfigManager()
    private val remoteConfigStarted = AtomicBoolean(false)
    val storeListener: StoreListener = ServiceStoreListener()

    /** Told when the first main menu starts a session; optional, nothing sets it yet. */
    @JvmField
    var sessionListener: SessionListener? = null

    fun interface SessionListener {
        fun onSessionStart()
    }

    companion object InstanceHolder {
        /**
         * Renaming the generated getter stops it from clashing on the JVM with the explicit
         * getInstance() below, which Java callers use.
         */
        @get:JvmName("instanceRef")
        lateinit var instance: ServiceManager
            private set

        @JvmStatic
        fun getInstance(): ServiceManager {
            return instance
        }

        @JvmStatic
        fun init(serviceApi: ServiceApi, multiPlayerApi: MultiPlayerListener, remoteSettingsApi: RemoteSettingsApi) {
            instance = ServiceManager(serviceApi, multiPlayerApi, remoteSettingsApi)
        }

        /**
         * Runs on the render thread. Success disables the rate-me prompt in every scene, and the
         * current scene then picks the follow-up: in MAIN_MENU a failure reopens the platform rate
         * dialog; in PRE_GAME a success goes to GAME and a failure shows RateDialog; in GAME a
         * failure shows RateDialog; in any other scene nothing more happens.
         */
        private fun onRateAppDialogResult(isSuccess: Boolean) {
            DebugLog.instance.log {
                "ServiceManager onResultInAppRateDialog postRunnable getCurrSceneType = " + SceneManager.getInstance().getSceneType()
            }
            if (isSuccess) {
                GameSettings.getInstance().disableRateMeDialog()
            }
            when (SceneManager.getInstance().getSceneType()) {
                SceneManager.SceneType.MAIN_MENU -> {
                    if (!isSuccess) {
                        getInstance().serviceApi.showRateAppDialog()
                    }
                }
                SceneManager.SceneType.PRE_GAME -> {
                    if (isSuccess) {
                        SceneManager.getInstance().goToScene(SceneManager.SceneType.GAME)
                    } else {
                        // The callback given here counts the decline and then moves on to GAME, so
                        // the pre-game flow reaches the game whether or not the user rates.
                        RateDialog().show(SceneManager.getInstance().getStage()) { v ->
                            onRateAppDeclinedInPreGame(v)
                        }
                    }
                }
                SceneManager.SceneType.GAME -> {
                    if (!isSuccess) {
                        RateDialog().show(SceneManager.getInstance().getStage()) { v ->
                            onRateAppDeclinedInGame(v)
                        }
                    }
                }
                else -> {}
            }
        }

        /**
         * The analytics event is logged and the counter incremented before the scene change.
         */
        private fun onRateAppDeclinedInPreGame(v: Void?) {
            getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_PRE_GAME)
            GameSettings.getInstance().incrementRateDeclinedPreGame()
            SceneManager.getInstance().goToScene(SceneManager.SceneType.GAME)
        }

        /**
         * Unlike the pre-game case, this only records the decline and leaves the scene unchanged.
         */
        private fun onRateAppDeclinedInGame(v: Void?) {
            getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME)
            GameSettings.getInstance().incrementRateDeclinedInGame()
        }
    }

    /**
     * The log line runs on the caller's thread, but the scene type is read only when the posted
     * runnable runs, so the scene in effect at that moment decides the outcome.
     */
    fun onResultInAppRateDialog(success: Boolean) {
        DebugLog.instance.log {
            "ServiceManager onResultInAppRateDialog isSuccess = " + success
        }
        // Scene handling is deferred through Gdx.app.postRunnable, like the listener callbacks below,
        // instead of running on the caller's thread.
        Gdx.app.postRunnable {
            onRateAppDialogResult(success)
        }
    }

    fun initMultiPlayer() {
        // The listener is created before connect so that connect receives an initialized object.
        if (this::multiPlayerNetListener.isInitialized) return
        registerMultiPlayerListener()
        multiPlayerApi.connect(multiPlayerNetListener)
    }

    /**
     * NOT_INITIALIZED leads to initialize and then fetchConfig, in that order; FAILED retries
     * fetchConfig only; any other status does nothing. The flag is set before the status is read,
     * so even a status that triggers nothing uses up the single attempt.
     */
    fun connectRemoteConfigAndFetchData() {
        if (DebugLog.enabled) {
            DebugLog.instance.log {
                "ServiceManager connectRemoteConfigAndFetchData, isHandled=" + remoteConfigHandled
            }
        }
        if (remoteConfigHandled) return
        remoteConfigHandled = true
        val status = remoteSettingsApi.getStatus()
        when (status) {
            RemoteConfigStatus.NOT_INITIALIZED -> {
                remoteSettingsApi.initialize()
                remoteSettingsApi.fetchConfig()
            }
            RemoteConfigStatus.FAILED -> {
                remoteSettingsApi.fetchConfig()
            }
            else -> {}
        }
    }

    /**
     * Most callbacks follow one pattern: log, look up the target scene at callback time, and if
     * the scene is absent drop the event without queueing it.
     */
    private fun registerMultiPlayerListener() {
        this.multiPlayerNetListener = object : MultiPlayerNetListener {
            // Rooms arrive grouped by board, then keyed by string within each board.
            override fun onRoomsResult(rooms: Map<GameBoard, Map<String, Room>>) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onRoomsResult"
                }
                val scene = SceneManager.getInstance().getOnlineMultiplayerScene()
                scene?.let {
                    // The runnable captures the scene found at callback time and calls it even if
                    // the scene has changed by the time it runs.
                    Gdx.app.postRunnable(Runnable { it.onRoomsFetched(rooms) })
                }
            }

            override fun onMyRoomCreated(isSucceed: Boolean, messageOrVersionName: String?) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onMyRoomCreated = " + isSucceed
                }
                if (isSucceed) {
                    serviceApi.logEvent(AnalyticsEvent.ONLINE_CREATED_ROOM)
                }
                // Stored whether or not creation succeeded, and a null value overwrites any
                // earlier one.
                GameSettings.getInstance().versionName = messageOrVersionName
                SceneManager.getInstance().getOnlineMultiplayerScene()?.let {
                    Gdx.app.postRunnable(Runnable { it.setRoomCreatedState(isSucceed) })
                }
            }

            override fun onRoomStatusChanged(gameBoard: GameBoard, room: Room) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onRoomStatusChanged"
                }
                val scene = SceneManager.getInstance().getOnlineMultiplayerScene()
                scene?.let {
                    Gdx.app.postRunnable(Runnable { it.onRoomChanged(gameBoard, room) })
                }
            }

            override fun onRoomRemoved(gameBoard: GameBoard, room: Room) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onRoomRemoved"
                }
                val scene = SceneManager.getInstance().getOnlineMultiplayerScene()
                scene?.let {
                    Gdx.app.postRunnable(Runnable { it.onRoomRemoved(gameBoard, room) })
                }
            }

            override fun onNewRoomAdded(gameBoard: GameBoard, room: Room) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onNewRoomAdded"
                }
                val scene = SceneManager.getInstance().getOnlineMultiplayerScene()
                scene?.let {
                    Gdx.app.postRunnable(Runnable { it.onRoomFetched(gameBoard, room) })
                }
            }

            override fun onLatestVersion(latestVersionNumber: Int) {
                // Reading onlineAuthDialog into a local fixes which dialog the posted runnable calls,
                // even if onlineAuthDialog is reassigned before it runs.
                val dialog = onlineAuthDialog
                // Without a dialog, the version number is discarded.
                if (dialog != null) {
                    Gdx.app.postRunnable(Runnable { dialog.onLatestVersionResult(latestVersionNumber) })
                }
            }

            // Errors are only logged; no scene is notified.
            override fun onError(multiPlayerSource: RoundType, multiPlayerError: UpdateStatus) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onError from: " + multiPlayerSource + ", " + multiPlayerError
                }
            }

            override fun onMyTurnSent(isSucceed: Boolean) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onMyTurnSent = " + isSucceed
                }
                SceneManager.getInstance().getOnlineGameScene()?.let { g ->
                    Gdx.app.postRunnable(Runnable { g.onConnectionResult(isSucceed) })
                }
            }

            // The scene-type check skips a second start when already in ONLINE_GAME. The
            // analytics, game mode and room calls run on the network thread, and the side, board
            // and scene change run later on the render thread.
            override fun onUserJoinedMyRoom(opponentUsername: String, mySeed: Seed) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onUserJoinedMyRoom = $opponentUsername, mySeed=$mySeed"
                }
                val sceneType = SceneManager.getInstance().getSceneType()
                if (sceneType != SceneManager.SceneType.ONLINE_GAME) {
                    serviceApi.logEvent(AnalyticsEvent.ONLINE_STARTED_GAME)
                    GameSettings.getInstance().setGameMode(GameSettings.GameMode.ONLINE)
                    // Room observation is narrowed to ONLY_STORE before reset is called.
                    multiPlayerApi.observeRooms(ObserveRoomsStatus.ONLY_STORE)
                    multiPlayerApi.reset()
                    Gdx.app.postRunnable(Runnable {
                        // Clears every task scheduled on libGDX's shared Timer, so no pending
                        // delayed action fires in the new scene.
                        Timer.instance().clear()
                        GameSettings.getInstance().setFirstStep(GameSettings.FirstStep.XO)
                        GameSettings.getInstance().setSide(
                            if (mySeed == Seed.CROSS) {
                                GameSettings.Side.CROSS
                            } else {
                                GameSettings.Side.NOUGHT
                            }
                        )
                        // The online game uses the board the player selected before creating the
                        // room.
                        GameSettings.getInstance().gameBoard = GameSettings.getInstance().selectedBoard
                        GameSettings.getInstance().playerName = opponentUsername
                        SceneManager.getInstance().goToScene(SceneManager.SceneType.ONLINE_GAME)
                    })
                }
            }

            override fun onUserLeftRoom() {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onUserLeftRoom"
                }
                SceneManager.getInstance().getOnlineGameScene()?.let { g ->
                    Gdx.app.postRunnable(Runnable { g.onOpponentLeft() })
                }
            }

            override fun onMyJoinRequestWaitingConfirmation(usernameCreator: String) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onMyJoinRequestWaitingConfirmation"
                }
                val scene = SceneManager.getInstance().getOnlineMultiplayerScene()
                scene?.let {
                    Gdx.app.postRunnable(Runnable { it.showWaitingDialog(usernameCreator) })
                }
            }

            override fun onUserRequestJoinToMyRoom(opponentUsername: String) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onUserRequestJoinToMyRoom"
                }
                // The whole check runs on the render thread. An offline game is paused before the
                // join dialog appears, and the dialog is shown in any scene.
                Gdx.app.postRunnable(Runnable {
                    if (SceneManager.getInstance().getSceneType() == SceneManager.SceneType.GAME) {
                        val game = SceneManager.getInstance().getGameScene()
                        game?.pause()
                    }
                    ResourcesManager.getInstance().showJoinDialog(opponentUsername)
                })
            }

            override fun onMyJoinRequestDeclined(usernameCreator: String) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onMyJoinRequestDeclined"
                }
                val scene = SceneManager.getInstance().getOnlineMultiplayerScene()
                scene?.let {
                    // The join dialog is hidden before the decline toast appears, which stays for
                    // three seconds.
                    Gdx.app.postRunnable(Runnable {
                        it.hideJoinDialog()
                        // In right-to-left languages the message is wrapped at 40 characters.
                        val text = if (Localizer.isRtl()) {
                            Localizer.wrapText(
                                Localizer.concat(usernameCreator, " ", Localizer.getString("declined_your_join")), 40, false
                            )
                        } else {
                            Localizer.concat(usernameCreator, " ", Localizer.getString("declined_your_join"))
                        }
                        ResourcesManager.getInstance().showToast(
                            it.getStage(), text, 3f
                        )
                    })
                }
            }

            // Everything, including the scene-type read, is posted to the render thread. The
            // joining side sets only the game mode and opponent name; unlike onUserJoinedMyRoom it
            // leaves the side, first step and board unchanged.
            override fun onMyJoinToUserRoom(isSucceed: Boolean, opponentUsername: String) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener isSucceed=" + isSucceed + ", onMyJoinToUserRoom = " + opponentUsername
                }
                Gdx.app.postRunnable(Runnable {
                    val sceneType = SceneManager.getInstance().getSceneType()
                    if (isSucceed && sceneType != SceneManager.SceneType.ONLINE_GAME) {
                        Timer.instance().clear()
                        multiPlayerApi.observeRooms(ObserveRoomsStatus.ONLY_STORE)
                        multiPlayerApi.reset()
                        GameSettings.getInstance().setGameMode(GameSettings.GameMode.ONLINE)
                        GameSettings.getInstance().playerName = opponentUsername
                        SceneManager.getInstance().goToScene(SceneManager.SceneType.ONLINE_GAME)
                    } else {
                        // A failed join is shown by the multiplayer scene, if one exists (none
                        // while already in ONLINE_GAME).
                        val scene = SceneManager.getInstance().getOnlineMultiplayerScene()
                        scene?.showJoinFailed()
                    }
                })
            }

            // Each remaining callback forwards its payload unchanged to the online game scene, if
            // one exists, on the render thread.
            override fun onOpponentTurnReceived(move: Move) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onOpponentTurnReceived"
                }
                SceneManager.getInstance().getOnlineGameScene()?.let { g ->
                    Gdx.app.postRunnable(Runnable { g.applyOpponentMove(move) })
                }
            }

            // roundNumber and roundBoards may be null and are passed through as received, together
            // with isEmpty.
            override fun onNewRoundDataReceived(isEmpty: Boolean, roundNumber: Int?, roundBoards: Array<Array<Cell>>?) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onNewRoundDataReceived = $isEmpty"
                }
                SceneManager.getInstance().getOnlineGameScene()?.let { g ->
                    Gdx.app.postRunnable(Runnable { g.onBoardResult(isEmpty, roundNumber, roundBoards) })
                }
            }

            override fun onRoundCreatedWithFilledBoard(isSucceed: Boolean) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onRoundCreatedWithFilledBoard = " + isSucceed
                }
                SceneManager.getInstance().getOnlineGameScene()?.let { g ->
                    Gdx.app.postRunnable(Runnable { g.onSyncResult(isSucceed) })
                }
            }

            override fun onRoundsCreated(isSucceed: Boolean) {
                DebugLog.instance.log {
                    "MultiPlayerNetListener onRoundsCreated = " + isSucceed
                }
                SceneManager.getInstance().getOnlineGameScene()?.let { g ->
                    Gdx.app.postRunnable(Runnable { g.onReadyResult(isSucceed) })
                }
            }
        }
    }

    /**
     * Each apply method hands the raw string to its manager, and that manager decides both the
     * parsing and the failure behaviour.
     */
    fun applyLinksJson(strJson: String) {
        linksConfig.parseJsonConfig(strJson)
    }

    fun applyNetLimitsJson(strJson: String) {
        netLimits.parseJsonConfig(strJson)
    }

    fun applyRateLimitsJson(strJson: String) {
        rateLimits.parseJsonConfig(strJson)
    }

    fun applyGeneralConfigJson(strJson: String) {
        generalConfig.parseJsonConfig(strJson)
    }

    /**
     * Billing callbacks update FeatureFlags on the calling thread right away. UI updates go
     * through Gdx.app.postRunnable to whichever shop, pre-game or game scene exists.
     */
    private inner class ServiceStoreListener : StoreListener {
        override fun onAvailableItemsFetchedError(fetchStatus: FetchStatus) {
            DebugLog.instance.log { "ServiceManager onAvailableItemsFetchedError $fetchStatus" }
            // READY and PENDING are not reported; any other status reaches the shop scene if it is
            // open.
            when (fetchStatus) {
                FetchStatus.READY, FetchStatus.PENDING -> return
                else -> {
                    val scene = SceneManager.getInstance().getShopScene()
                    scene?.let {
                        Gdx.app.postRunnable(Runnable { it.onFetchStatus(fetchStatus) })
                    }
                }
            }
        }

        /**
         * Each recognized item sets its FeatureFlags entry immediately, and unlisted items are
         * skipped. Only one scene is notified: the shop if open, otherwise the pre-game scene with
         * the whole set, otherwise the game scene, and the game scene only when the set holds
         * full_version or unlock_hit_and_undo. For example, {no_ads} with only a game scene open
         * sets the flag but makes no UI call.
         */
        override fun onPurchasedItemsFetched(purchasedItems: Set<ItemId>) {
            DebugLog.instance.log {
                "ServiceManager onPurchasedItemsFetched $purchasedItems"
            }
            for (item in purchasedItems) {
                when (item) {
                    ItemId.no_ads -> FeatureFlags.instance.markNoAds()
                    ItemId.unlock_all_xo_sets -> FeatureFlags.instance.markXoSetsUnlocked()
                    ItemId.unlock_all_boards -> FeatureFlags.instance.markBoardsUnlocked()
                    ItemId.unlock_hit_and_undo -> FeatureFlags.instance.markHitAndUndoUnlocked()
                    ItemId.full_version -> FeatureFlags.instance.markFullVersion()
                    else -> {}
                }
            }
            // Scenes are looked up at callback time here, whereas onPurchasedResult looks them up
            // inside the posted runnable.
            val shop = SceneManager.getInstance().getShopScene()
            if (shop != null) {
                Gdx.app.postRunnable(Runnable { shop.onPurchased(purchasedItems) })
            } else {
                var isHandledByScene = false

                val preGame = SceneManager.getInstance().getPreGameScene()
                if (preGame != null) {
                    isHandledByScene = true
                    Gdx.app.postRunnable(Runnable {
                        preGame.onDialogUnlockResult(true, purchasedItems)
                    })
                }

                if (!isHandledByScene && (purchasedItems.contains(ItemId.full_version) ||
                    purchasedItems.contains(ItemId.unlock_hit_and_undo))
                ) {
                    val game = SceneManager.getInstance().getGameScene()
                    if (game != null) {
                        isHandledByScene = true
                        Gdx.app.postRunnable(Runnable { game.clearIconHighlights() })
                    }
                }
            }
        }

        override fun onPurchasedResult(purchaseResult: PurchaseResult, itemId: ItemId?) {
            DebugLog.instance.log {
                "ServiceManager onPurchasedResult $itemId - $purchaseResult"
            }
            // Flags change only on SUCCEED with a known item; a failed or cancelled result leaves
            // them unchanged.
            if (purchaseResult == PurchaseResult.SUCCEED && itemId != null) {
                when (itemId) {
                    ItemId.no_ads -> FeatureFlags.instance.markNoAds()
                    ItemId.unlock_all_xo_sets -> FeatureFlags.instance.markXoSetsUnlocked()
                    ItemId.unlock_all_boards -> FeatureFlags.instance.markBoardsUnlocked()
                    ItemId.unlock_hit_and_undo -> FeatureFlags.instance.markHitAndUndoUnlocked()
                    ItemId.full_version -> FeatureFlags.instance.markFullVersion()
                    else -> {}
                }
            }
            val shop = SceneManager.getInstance().getShopScene()
            if (shop != null) {
                // The shop receives every result, including failures, and decides what to show.
                Gdx.app.postRunnable(Runnable { shop.onPurchaseResult(purchaseResult, itemId) })
            } else {
                // Outside the shop only SUCCEED has any effect. The pre-game scene gets a one-item
                // set, or else the game scene clears its highlights for the two listed items, and
                // then a five-second thank-you toast is shown even when itemId is null.
                Gdx.app.postRunnable(Runnable {
                    if (purchaseResult == PurchaseResult.SUCCEED) {
                        if (itemId != null) {
                            var handledByDialog = false

                            val preGame = SceneManager.getInstance().getPreGameScene()
                            if (preGame != null) {
                                val unlockedItems = setOf(itemId)
                                preGame.onDialogUnlockResult(true, unlockedItems)
                                handledByDialog = true
                            }

                            if (!handledByDialog && (itemId == ItemId.full_version ||
                                itemId == ItemId.unlock_hit_and_undo)
                            ) {
                                SceneManager.getInstance().getGameScene()?.clearIconHighlights()
                            }
                        }

                        val text = if (Localizer.isRtl()) {
                            // In right-to-left languages the text is wrapped at 30 characters.
                            Localizer.getWrappedString("thanks_for_purchase", 30)
                        } else {
                            Localizer.getString("thanks_for_purchase")
                        }
                        ResourcesManager.getInstance().showToast(
                            SceneManager.getInstance().getStage(), text, 5f
                        )
                    }
                })
            }
        }

        /**
         * Prices reach only an open shop scene and are dropped otherwise.
         */
        override fun onAvailableItemsFetched(itemPrices: Map<ItemId, String>) {
            DebugLog.instance.log {
                "ServiceManager onAvailableItemsFetched $itemPrices"
            }
            val scene = SceneManager.getInstance().getShopScene()
            scene?.let {
                Gdx.app.postRunnable(Runnable { it.onPricesSet(itemPrices) })
            }
        }

        override fun onBillingStateChanged(state: BillingState) {
            state.status.ordinal
            // The billing state is forwarded as is to the shop scene, if one exists.
            val scene = SceneManager.getInstance().getShopScene()
            scene?.let {
                Gdx.app.postRunnable(Runnable { it.onStartResult(state) })
            }
        }
    }
}
