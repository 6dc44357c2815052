/*
 * Runs a modal scene2d dialog that offers to unlock a board, a piece set, a hint, an undo or a
 * temporary ad-free period, either by watching a rewarded video or by buying in the shop. A caller
 * runs build() once and then showFor(), which passes a parental gate through the service API and
 * only then shows the dialog. The watch button goes to requestRewardedAd(), and the buy button
 * signs in and opens a ShopDialog. Every exit that closes a shown dialog goes through
 * clearHandlers(), which resets SceneManager's popup slot, and then reports to the
 * UnlockStatusListener. Service callbacks are moved onto the render thread with
 * Gdx.app.postRunnable before they touch actors.
 */
package app.dialog

import app.analytics.AnalyticsEvent
import app.events.UnlockResult
import app.layout.FontScales
import app.layout.ScreenLayout
import app.manager.ResourcesManager
import app.manager.RewardedAds
import app.manager.SceneManager
import app.manager.ServiceManager
import app.manager.SoundManager
import app.render.SnapshotUtils
import billing.ItemId as GameSet
import app.services.GamesSignInResult
import app.settings.AdType
import app.settings.DebugLog
import app.settings.GameSettings
import app.settings.Localizer
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align

class UnlockDialog : BaseDialog() {

    /**
     * Selects both the prompt and button wording and the analytics event that is logged after a
     * completed video.
     */
    enum class UnlockType {
        BOARD,
        XO_SET,
        NO_ADS,
        HINT,
        UNDO
    }

    /**
     * isUnlocked is true after a completed video or a purchase. sets is non-null only on the
     * purchase path, which passes the sets the shop returned. Dismissal, a failed gate and the
     * video path all pass null.
     */
    interface UnlockStatusListener {
        fun onResult(isUnlocked: Boolean, sets: Set<GameSet>?)
    }

    /**
     * Builds the body text as the unlock phrase plus the watch-video phrase. In RTL the text is
     * pre-broken by wrapText at width 24, because showUnlockPrompt turns the label's own wrapping
     * off for RTL. In LTR the string is left whole and the Label wraps it.
     */
    private fun promptText(type: UnlockType): String = when (type) {
        UnlockType.BOARD -> if (Localizer.isRtl()) {
            Localizer.wrapText(
                Localizer.concat(
                    Localizer.get("unlock_board"),
                    " ",
                    Localizer.get("by_watch_video"),
                ),
                24,
                false,
            )
        } else {
            Localizer.concat(
                Localizer.get("unlock_board"),
                " ",
                Localizer.get("by_watch_video"),
            )
        }

        UnlockType.XO_SET -> if (Localizer.isRtl()) {
            Localizer.wrapText(
                Localizer.concat(
                    Localizer.get("pregame_unlock_xo_set"),
                    " ",
                    Localizer.get("by_watch_video"),
                ),
                24,
                false,
            )
        } else {
            Localizer.concat(
                Localizer.get("pregame_unlock_xo_set"),
                " ",
                Localizer.get("by_watch_video"),
            )
        }

        UnlockType.NO_ADS -> if (Localizer.isRtl()) {
            Localizer.wrapText(
                Localizer.concat(
                    Localizer.get("ad_disable_temporary"),
                    " ",
                    Localizer.get("by_watch_video"),
                ),
                24,
                false,
            )
        } else {
            Localizer.concat(
                Localizer.get("ad_disable_temporary"),
                " ",
                Localizer.get("by_watch_video"),
            )
        }

        // UNDO and HINT use three pieces: the unlock verb, the item name and the watch-video
        // phrase, joined by single spaces.
        UnlockType.UNDO -> if (Localizer.isRtl()) {
            Localizer.wrapText(
                Localizer.concat(
                    Localizer.get("pregame_to_unlock"),
                    " ",
                    Localizer.get("undo"),
                    " ",
                    Localizer.get("by_watch_video"),
                ),
                24,
                false,
            )
        } else {
            Localizer.concat(
                Localizer.get("pregame_to_unlock"),
                " ",
                Localizer.get("undo"),
                " ",
                Localizer.get("by_watch_video"),
            )
        }

        UnlockType.HINT -> if (Localizer.isRtl()) {
            Localizer.wrapText(
                Localizer.concat(
                    Localizer.get("pregame_to_unlock"),
                    " ",
                    Localizer.get("hint"),
                    " ",
                    Localizer.get("by_watch_video"),
                ),
                24,
                false,
            )
        } else {
            Localizer.concat(
                Localizer.get("pregame_to_unlock"),
                " ",
                Localizer.get("hint"),
                " ",
                Localizer.get("by_watch_video"),
            )
        }
    }

    /**
     * Set by showFor on each showing. Every other lateinit field is set by build(). A call on an
     * unbuilt dialog throws UninitializedPropertyAccessException.
     */
    lateinit var unlockType: UnlockType
    /**
     * Receives exactly one result per path that ends the dialog. Paths that only change the text,
     * such as an interrupted video or a service error, send nothing.
     */
    lateinit var onUnlockedStatusResult: UnlockStatusListener
    lateinit var dialog: Dialog
    lateinit var txtStyle: Label.LabelStyle
    lateinit var txtBtnWatchVideo: TextButton
    lateinit var txtBtnBuy: TextButton
    lateinit var txtMain: Label
    lateinit var icPlay: Image
    lateinit var icPay: Image
    lateinit var icClose: Image

    /**
     * Clears SceneManager's popup type and popup reference before hiding, so a listener that opens
     * another popup from onResult finds the slot empty.
     */
    private fun clearHandlers() {
        SceneManager.getInstance().popupType = SceneManager.PopupType.NONE
        SceneManager.getInstance().popup = null
        dialog.hide()
    }

    /**
     * Used by the close icon and by any key press. It reports false with no sets.
     */
    private fun onDismissedWithoutUnlock() {
        clearHandlers()
        onUnlockedStatusResult.onResult(false, null)
    }

    /**
     * Called only from the shop listener, and only after a purchase that returned a non-null set
     * collection.
     */
    private fun onUnlockedWithSets(sets: Set<GameSet>) {
        clearHandlers()
        onUnlockedStatusResult.onResult(true, sets)
    }

    /**
     * The when is an exhaustive expression over UnlockType, so adding a new type forces a branch
     * here. Only NO_ADS changes stored state. It writes the current epoch milliseconds to
     * adsDisabledTimeMillis, and the ad-free period is measured from that value. The dialog is
     * then closed and the listener gets true with null sets.
     */
    private fun onRewardedAdCompleted() {
        DebugLog.log { "UnlockDialog: onRewardedAdCompleted $unlockType" }
        val analyticsEvent = when (unlockType) {
            UnlockType.BOARD -> AnalyticsEvent.UNLOCKED_BOARD
            UnlockType.XO_SET -> AnalyticsEvent.UNLOCKED_SET
            UnlockType.NO_ADS -> {
                GameSettings.getInstance().adsDisabledTimeMillis = System.currentTimeMillis()
                DebugLog.log { "UnlockDialog onRewardedAdCompleted savedMillisec = ${GameSettings.getInstance().adsDisabledTimeMillis}" }
                AnalyticsEvent.UNLOCKED_NO_ADS
            }

            UnlockType.UNDO -> AnalyticsEvent.UNLOCKED_UNDO
            UnlockType.HINT -> AnalyticsEvent.UNLOCKED_HINT
        }
        ServiceManager.getInstance().serviceApi.logEvent(analyticsEvent)
        clearHandlers()
        onUnlockedStatusResult.onResult(true, null)
    }

    /**
     * Leaves the dialog open so the user can try again. It only swaps the body text to the error
     * message in the error color and logs the same UNLOCK_INTERRUPTED event as showInterrupted.
     */
    private fun showOnlineGameError() {
        val text = if (Localizer.isRtl()) {
            Localizer.wrapText(
                Localizer.concat(
                    Localizer.get("error_during_online_game"),
                    " ",
                    Localizer.get("please_try_again"),
                ),
                24,
                false,
            )
        } else {
            Localizer.concat(
                Localizer.get("error_during_online_game"),
                " ",
                Localizer.get("please_try_again"),
            )
        }
        txtMain.setText(text)
        txtMain.color = Color.valueOf(ResourcesManager.getInstance().colors.error)
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCK_INTERRUPTED)
    }

    /**
     * Starts the buy flow. Sign-in results other than SUCCEED are ignored, so the unlock dialog
     * stays as it was. The ShopDialog is built inside postRunnable because the sign-in callback is
     * not assumed to run on the render thread, where scene2d actors must be created.
     */
    private fun checkGoogleServices() {
        ServiceManager.getInstance().serviceApi.signIn(true) { googleServicesRes ->
            DebugLog.log { "onShopClicked onSignInSucceeded isGoogleServicesConnected = $googleServicesRes" }
            if (googleServicesRes == GamesSignInResult.SUCCEED) {
                ServiceManager.getInstance().serviceApi.onSignedIn()
                Gdx.app.postRunnable {
                    val shopDialog = ShopDialog()
                    shopDialog.buildDialog()
                    // A purchase with non-null sets closes this dialog through onUnlockedWithSets.
                    // Any other outcome sets the popup type to UNLOCK so that SceneManager treats
                    // this dialog as the active popup, and the dialog stays open. The shop dialog
                    // is disposed in both cases.
                    shopDialog.setResultListener { isPurchased, patchedSets ->
                        if (isPurchased && patchedSets != null) {
                            onUnlockedWithSets(patchedSets)
                        } else {
                            SceneManager.getInstance().popupType = SceneManager.PopupType.UNLOCK
                        }
                        shopDialog.disposeDialog()
                    }
                }
            }
        }
    }

    /**
     * Fills the body text and the buy button label for the current type, registers this dialog as
     * SceneManager's popup, and shows it on the stage. It must run after build(), because it uses
     * txtMain, txtBtnBuy and dialog.
     */
    private fun showUnlockPrompt() {
        txtMain.setText(promptText(unlockType))
        txtMain.setWrap(!Localizer.isRtl())
        txtMain.invalidate()

        var buttonLabel = when (unlockType) {
            UnlockType.BOARD -> Localizer.get("unlock_board")
            UnlockType.XO_SET -> Localizer.get("pregame_unlock_xo_set")
            UnlockType.NO_ADS -> Localizer.get("remove_ads")
            UnlockType.UNDO -> Localizer.concat(
                Localizer.get("pregame_to_unlock"),
                " ",
                Localizer.get("undo"),
            )

            UnlockType.HINT -> Localizer.concat(
                Localizer.get("pregame_to_unlock"),
                " ",
                Localizer.get("hint"),
            )
        }

        // In LTR the button label wraps by itself. In RTL wrapping is off, so an over-long label
        // is cut with shorten at width 20 instead of being wrapped.
        if (!Localizer.isRtl()) {
            txtBtnBuy.label.setWrap(true)
        } else {
            txtBtnBuy.label.setWrap(false)
            if (Localizer.isLongText(buttonLabel, 20)) {
                buttonLabel = Localizer.shorten(buttonLabel, 20)
            }
        }
        // layout() runs after the new text is set so the button measures the replacement label,
        // not the initial "remove_ads" text from addBuyButton.
        txtBtnBuy.label.setText(buttonLabel)
        txtBtnBuy.layout()

        // Both popup fields are set before show(), so the scene manager already points at this
        // dialog when its actions start.
        SceneManager.getInstance().popupType = SceneManager.PopupType.UNLOCK
        SceneManager.getInstance().popup = this
        dialog.layout()
        dialog.show(SceneManager.getInstance().getStage())
    }

    /**
     * Passes a failed first gate straight to the listener. On success it shows the prompt at once,
     * unless strong moderation is configured and the gate has not been shown yet. In that case a
     * second gate must also pass. A failed second gate reports false without showing or hiding
     * anything, because the dialog was never put on the stage.
     */
    private fun checkParentalGate() {
        ServiceManager.getInstance().serviceApi.checkParentalGate { res ->
            if (res) {
                // Strong moderation asks for a second gate before the prompt is shown
                if (GameSettings.getInstance().isParentalGateShown
                    || !ServiceManager.getInstance().generalConfig.config.isParentalControlStrongModeration
                ) {
                    Gdx.app.postRunnable { showUnlockPrompt() }
                } else {
                    // The strong-gate result is handled wholly inside postRunnable, so both
                    // showUnlockPrompt and the listener run on the render thread.
                    ServiceManager.getInstance().serviceApi.checkParentalGateStrong { resStrong ->
                        Gdx.app.postRunnable {
                            if (DebugLog.enabled) {
                                DebugLog.log { "UnlockDialog parentalGate res: $resStrong" }
                            }
                            if (resStrong) {
                                showUnlockPrompt()
                            } else {
                                onUnlockedStatusResult.onResult(false, null)
                            }
                        }
                    }
                }
            } else {
                // Only the toast is posted. The listener call that follows runs directly in the
                // gate callback, so the caller learns of the failure before the toast appears.
                Gdx.app.postRunnable {
                    val message = if (Localizer.isRtl()) {
                        // Arabic and Farsi wrap the message through wrapText() at 28 characters. Other
                        // RTL languages use getWrappedString() with the same width.
                        if (Localizer.getLanguage() == Localizer.Language.AR) {
                            Localizer.wrapText(Localizer.get("error_no_network"), 28, false)
                        } else if (Localizer.getLanguage() == Localizer.Language.FA) {
                            Localizer.wrapText(Localizer.get("error_no_network"), 28, false)
                        } else {
                            Localizer.getWrappedString("error_no_network", 28)
                        }
                    } else {
                        Localizer.get("error_no_network")
                    }
                    ResourcesManager.getInstance()
                        .showToast(
                            SceneManager.getInstance().getStage(),
                            message,
                            3f,
                        )
                }
                onUnlockedStatusResult.onResult(false, null)
            }
        }
    }

    /**
     * Every result is handled on the render thread. SUCCESS unlocks and closes. INTERRUPTED and
     * every other result keep the dialog open with a message, so the user can tap watch again.
     */
    private fun requestRewardedAd() {
        ServiceManager.getInstance().serviceApi.requestRewardedAd { result ->
            DebugLog.log { "UnlockDialog: onResult $result" }
            Gdx.app.postRunnable {
                when (result) {
                    UnlockResult.SUCCESS -> onRewardedAdCompleted()
                    UnlockResult.INTERRUPTED -> showInterrupted()
                    else -> showOnlineGameError()
                }
            }
        }
    }

    /**
     * The close icon acts on touch down rather than on a full click. It plays the click sound,
     * pulses itself and then dismisses with a false result. Returning true claims the touch so
     * that the up event also comes to this listener.
     */
    private fun createCloseIcon() {
        icClose = Image(ResourcesManager.getInstance().closeRegion).apply {
            setSize(
                ScreenLayout.closeIconSize.toFloat(),
                ScreenLayout.closeIconSize.toFloat(),
            )
            setOrigin(Align.center)
            addListener(object : ClickListener() {
                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    SoundManager.getInstance().playMenuClick()
                    DebugLog.log { "DialogUnlock close clicked" }
                    SnapshotUtils.pulseActor(this@apply)
                    onDismissedWithoutUnlock()
                    return true
                }
            })
        }
    }

    private fun createPayIcon() {
        icPay = Image(ResourcesManager.getInstance().payCardRegion).apply {
            setSize(
                ScreenLayout.payIconWidth.toFloat(),
                ScreenLayout.payIconHeight.toFloat(),
            )
            setOrigin(Align.center)
        }
    }

    private fun createPlayIcon() {
        icPlay = Image(ResourcesManager.getInstance().playRegion).apply {
            setSize(
                ScreenLayout.playIconWidth,
                ScreenLayout.playIconHeight,
            )
            setOrigin(Align.center)
        }
    }

    /**
     * The up drawable is a snapshot of a solid button-colored rectangle, the dialog's width by
     * panelMaxHeight. That means dialog must already exist, which build() ensures by creating it
     * first. The label text set here is replaced in showUnlockPrompt.
     */
    private fun addBuyButton() {
        val buttonWidth = dialog.width
        val buttonHeight = ScreenLayout.panelMaxHeight
        val buttonColor = Color.valueOf(ResourcesManager.getInstance().colors.button)
        val buttonTexture = SnapshotUtils.createSnapshot(
            buttonWidth,
            buttonHeight,
            buttonColor,
        )
        val buttonStyle = TextButton.TextButtonStyle().apply {
            up = buttonTexture
            font = ResourcesManager.getInstance().colors.font
        }

        txtBtnBuy = TextButton(Localizer.get("remove_ads"), buttonStyle).apply {
            width = ScreenLayout.referenceBoardWidth
            height = buttonHeight
            // isTransform makes the Group apply its scale and rotation around the centered origin
            // set next. It also makes the added pay icon move with the button.
            isTransform = true
            setOrigin(Align.center)
            label.setFontScale(FontScales.buttonLabelScale)
            label.color = Color.valueOf(ResourcesManager.getInstance().colors.buyLabel)
            addListener(object : InputListener() {
                override fun touchDown(
                    event: InputEvent,
                    x: Float,
                    y: Float,
                    pointer: Int,
                    button: Int
                ): Boolean {
                    SoundManager.getInstance().playMenuClick()
                    // Tapping buy only starts sign-in. The shop opens later, and only if sign-in
                    // succeeds.
                    checkGoogleServices()
                    return true
                }
            })
        }

        createPayIcon()
        if (Localizer.isRtl()) {
            // The icon sits 20 units in from the leading edge. In RTL, for a 600-wide button and a
            // 60-wide icon, x = 600 - 60 - 20 = 520.
            icPay.x = txtBtnBuy.width - icPay.width - 20f
        } else {
            icPay.x = 20f
        }
        // Centers the icon vertically within the button. For example, a 100-high button and a
        // 40-high icon give y = (100 - 40) / 2 = 30.
        icPay.y = (txtBtnBuy.height - icPay.height) / 2
        txtBtnBuy.addActor(icPay)
    }

    /**
     * Mirrors addBuyButton, but it uses the shorter panelMinHeight, the watch label color and the
     * play icon, and its tap starts a rewarded-video request.
     */
    private fun addWatchVideoButton() {
        val buttonWidth = dialog.width
        val buttonHeight = ScreenLayout.panelMinHeight
        val buttonColor = Color.valueOf(ResourcesManager.getInstance().colors.button)
        val buttonTexture = SnapshotUtils.createSnapshot(
            buttonWidth,
            buttonHeight,
            buttonColor,
        )
        val buttonStyle = TextButton.TextButtonStyle().apply {
            up = buttonTexture
            font = ResourcesManager.getInstance().colors.font
        }

        txtBtnWatchVideo =
            TextButton(Localizer.get("ad_rew_video_watch"), buttonStyle).apply {
                width = ScreenLayout.referenceBoardWidth
                height = buttonHeight
                isTransform = true
                setOrigin(Align.center)
                label.setFontScale(FontScales.buttonLabelScale)
                label.color = Color.valueOf(ResourcesManager.getInstance().colors.watchLabel)
                addListener(object : InputListener() {
                    override fun touchDown(
                        event: InputEvent,
                        x: Float,
                        y: Float,
                        pointer: Int,
                        button: Int
                    ): Boolean {
                        SoundManager.getInstance().playMenuClick()
                        requestRewardedAd()
                        return true
                    }
                })
            }

        createPlayIcon()
        // Uses the same 20-unit leading-edge offset as the pay icon, mirrored for RTL.
        if (Localizer.isRtl()) {
            icPlay.x = txtBtnWatchVideo.width - icPlay.width - 20f
        } else {
            icPlay.x = 20f
        }
        icPlay.y = (txtBtnWatchVideo.height - icPlay.height) / 2
        txtBtnWatchVideo.addActor(icPlay)
    }

    /**
     * Starts with empty text, which showUnlockPrompt fills on each showing. Wrapping is off for
     * RTL because RTL strings arrive already broken into lines, and the alignment follows the
     * reading direction.
     */
    private fun createMainLabel() {
        txtMain = Label("", txtStyle).apply {
            setFontScale(FontScales.labelScale)
            color = Color.valueOf(ResourcesManager.getInstance().colors.label)
            setWrap(!Localizer.isRtl())
            setAlignment(if (Localizer.isRtl()) Align.right else Align.left)
            setOrigin(Align.center)
        }
    }

    /**
     * Must run once before showFor. The order matters: txtStyle comes before the label that uses
     * it, and dialog comes before the buttons, whose textures read dialog.width. All actors are
     * created before the three tables receive them.
     */
    fun build() {
        txtStyle = Label.LabelStyle().apply {
            font = ResourcesManager.getInstance().colors.font
        }

        val dialogWidth = ScreenLayout.referenceBoardWidth
        dialog = Dialog("", ResourcesManager.getInstance().createSkin()).apply {
            width = dialogWidth
            height = ScreenLayout.referenceBoardHeight
            align(Align.center)
            contentTable.center()
        }

        createCloseIcon()
        createMainLabel()
        addWatchVideoButton()
        addBuyButton()

        // The close icon sits on the leading side of the title row: right in RTL, left otherwise.
        if (Localizer.isRtl()) {
            dialog.titleTable.add(icClose).right().row()
        } else {
            dialog.titleTable.add(icClose).left().row()
        }

        dialog.contentTable.add(txtMain)
            .width(dialogWidth)
            .align(if (Localizer.isRtl()) Align.right else Align.left)
            .padTop(40f)
            .padBottom(30f)
            .padLeft(10f)
            .padRight(10f)

        dialog.buttonTable.add(txtBtnWatchVideo)
            .width(dialogWidth)
            .fillX()
            .height(ScreenLayout.panelMinHeight).bottom().row()

        // The buy button is always created, so showUnlockPrompt can relabel it either way. It is
        // added to the button table only when RewardedAds.isAvailable() is true. Otherwise only
        // the watch button is shown.
        if (RewardedAds.isAvailable()) {
            dialog.buttonTable.add(txtBtnBuy)
                .padTop(14f)
                .width(dialogWidth)
                .fillX()
                .height(ScreenLayout.panelMaxHeight)
                .bottom()
        }

        // Any key press closes the dialog without unlocking
        dialog.addListener(object : EventListener {
            override fun handle(e: Event?): Boolean {
                // Cancelling the key-down event keeps it from going any further before the dialog
                // is dismissed. Returning false leaves other event types untouched.
                if (e is InputEvent && e.type == InputEvent.Type.keyDown) {
                    SoundManager.getInstance().playMenuClick()
                    e.cancel()
                    DebugLog.log { "DialogUnlock back clicked" }
                    onDismissedWithoutUnlock()
                }
                return false
            }
        })

        // Lays out once here, and again in showUnlockPrompt after the text changes.
        dialog.layout()
    }

    /**
     * Keeps the dialog open after a video that was not watched to the end. The body text becomes
     * an error message in the error color. In RTL the wrap width is 22 for Hebrew and 24 for other
     * languages. The RTL separator is " ." while the LTR separator is ". ".
     */
    fun showInterrupted() {
        val text = if (Localizer.isRtl()) {
            Localizer.wrapText(
                Localizer.concat(
                    Localizer.get("interrupted"),
                    " .",
                    Localizer.get("watch_full_video"),
                ),
                if (Localizer.getLanguage() == Localizer.Language.HE) 22 else 24,
                false,
            )
        } else {
            Localizer.concat(
                Localizer.get("interrupted"),
                ". ",
                Localizer.get("watch_full_video"),
            )
        }
        txtMain.setText(text)
        txtMain.color = Color.valueOf(ResourcesManager.getInstance().colors.error)
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNLOCK_INTERRUPTED)
    }

    /**
     * Public entry point for each showing. It stores the type and listener, switches the service
     * API to rewarded ads, and hands off to the parental gate. The dialog becomes visible only if
     * the gate passes.
     */
    fun showFor(
        unlockType: UnlockType,
        onUnlockedStatusResult: UnlockStatusListener,
    ) {
        this.unlockType = unlockType
        this.onUnlockedStatusResult = onUnlockedStatusResult

        ServiceManager.getInstance().serviceApi.setAdType(AdType.REWARDED)
        checkParentalGate()
    }}

// The names this dialog reads, on the classes that hold them under others
private var SceneManager.popupType: SceneManager.PopupType
    get() = overlayType
    set(value) { overlayType = value }
