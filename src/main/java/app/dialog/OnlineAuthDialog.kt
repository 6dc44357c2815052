/*
 * Runs a full-screen scene2d dialog that checks four access steps (Network, GooglePlayGames,
 * LatestAppVersion, GoogleAccountAuth) before switching the game to online multiplayer. show
 * builds the layout, registers a connection observer and asks the service API for the current step
 * results. Each result is stored in accessSteps and shown on that step's label colour and check
 * icon through updateStepStatus. Pressing Continue runs startNetworkCheck, then
 * handleNetworkState, then checkGooglePlayGames and the account check, while a 16-second scheduled
 * task re-enables Continue if the account check has not answered. Service callbacks are posted
 * back to the render thread with Gdx.app.postRunnable before widgets are touched, and closeDialog
 * ends by calling dispose.
 */
package app.dialog

import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton.ImageButtonStyle
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import app.layout.FontScales
import app.layout.ScreenLayout
import app.manager.ResourcesManager
import app.manager.SceneManager
import app.manager.ServiceManager
import app.manager.SoundManager
import app.render.SnapshotUtils
import app.settings.DebugLog
import app.settings.GameSettings
import app.settings.Localizer
import app.analytics.AnalyticsEvent
import app.services.GamesSignInResult
import com.badlogic.gdx.Gdx
import java.util.HashMap
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * show must run before any other member is used, because buildDialog inside it sets the lateinit
 * dialog, styles, note label, Continue button and executor that the rest of the class reads.
 */
class OnlineAuthDialog : BaseDialog() {
    private lateinit var dialog: Dialog
    private lateinit var txtStyleMain: LabelStyle
    private lateinit var txtBtnContinue: TextButton
    private lateinit var imgBtnStyleChecked: ImageButtonStyle
    private lateinit var txtNote: Label
    /**
     * Set on every show and invoked once by closeDialog, before the dialog is hidden and disposed.
     */
    private lateinit var callbackOnClose: CallbackResult<Unit>
    /**
     * Last network state seen by this dialog. networkStateListener compares against it so that
     * only a change updates the UI, and startNetworkCheck skips the service check when it is
     * already true.
     */
    private var networkEnabled = false

    /**
     * simple single threaded executor for delayed waiting purpose
     */
    private lateinit var execServiceScheduleWaitTaskOnlineServices: ScheduledExecutorService
    /**
     * Handle of the most recent scheduleRetry task, kept so cancelScheduledWait can stop it when
     * the account check answers or the dialog is disposed.
     */
    private var scheduledWaitTask: ScheduledFuture<*>? = null

    /**
     * Reset to 0 in buildDialog and increased once per scheduleRetry. The first retry makes it 1,
     * and only from the fifth retry on (count 5 > 4) does checkGooglePlayGames call cancelRetry on
     * the service API.
     */
    private var signInStartCount = 0


    /**
     * null means the step has not been reported yet, true means passed and false means failed.
     * allStepsPassed counts only true, so a null step blocks direct entry to online mode just like
     * a failed one.
     */
    private val accessSteps = mutableMapOf<AccessStep, Boolean?>(
        AccessStep.Network to null,
        AccessStep.GooglePlayGames to null,
        AccessStep.LatestAppVersion to null,
        AccessStep.GoogleAccountAuth to null,
    )

    /**
     * Filled in buildDialog and cleared in dispose. After dispose, updateStepStatus finds no entry
     * and returns without touching widgets.
     */
    private val statusButtons = HashMap<AccessStep, ImageButton>()
    private val statusLabels = HashMap<AccessStep, Label>()

    /**
     * The padding is one and a half dialogPadding. For example, dialogPadding 40 gives 60.
     */
    private val padding = ScreenLayout.instance.dialogPadding * 1.5f
    /**
     * Reference width less the padding on both sides. For example, a reference width of 1080 with
     * padding 60 gives 960.
     */
    private val contentWidth = ScreenLayout.referenceWidth - 2 * padding
    /**
     * What is left of contentWidth after the left margin and the check icon, with one padding
     * added back and 12 taken off. For example, contentWidth 960, margin 40, icon 64 and padding
     * 60 give 960 - 40 - 64 + 60 - 12 = 904.
     */
    private val labelWidth = contentWidth - ScreenLayout.instance.marginLeftF - ScreenLayout.instance.checkIconWidth + padding - 12


    /**
     * Called through connectionObserver. Regaining the network marks the step passed and restores
     * the time note, but leaves Continue as it is. Losing it marks the step failed, re-enables
     * Continue so the user can retry, and shows the no-network note. The new state is stored
     * whether or not it changed.
     */
    private val networkStateListener: (Boolean) -> Unit = fun(it: Boolean) {
        DebugLog.instance.log { "AuthDialog, callbackNetworkState. lastStateIsNetworkEnabled=$networkEnabled" }
        if (it != networkEnabled) {
            if (it) {
                accessSteps[AccessStep.Network] = true
                updateStepStatus(AccessStep.Network, true)
                setTimeNote()
            } else {
                accessSteps[AccessStep.Network] = false
                updateStepStatus(AccessStep.Network, false)
                enableContinueButton()
                setNoNetworkNote()
            }
        }
        networkEnabled = it
    }

    /**
     * Continue stays disabled until fetchAccessSteps answers. Its callback may arrive off the
     * render thread, so the work is posted. The map, its keys and its values are force-unwrapped,
     * so each must be non-null or the posted runnable throws.
     */
    private fun subscribeNetworkState() {
        disableContinueButton()
        ServiceManager.instance.serviceApi.fetchAccessSteps {
            Gdx.app.postRunnable {
                it!!.forEach { entry ->
                    DebugLog.instance.log { "OnlineAuth checkRequiredStepsToAccess result: ${entry.key} = ${entry.value}" }
                    accessSteps[entry.key!!] = entry.value
                    updateStepStatus(entry.key!!, entry.value!!)
                }

                // A failed network step ends here with Continue enabled. A passed or unknown one
                // starts multiplayer and refreshes it, and Continue then stays disabled until
                // another method such as onLatestVersionResult enables it.
                if (accessSteps[AccessStep.Network] == false) {
                    setNoNetworkNote()
                    enableContinueButton()
                } else {
                    ServiceManager.instance.initMultiPlayer()
                    ServiceManager.instance.multiPlayerApi.refresh()
                }
            }
        }
    }


    /**
     * Starts hidden and unchecked; updateStepStatus shows it on the first report for its step.
     * Through imgBtnStyleChecked, the unchecked state draws the close texture and the checked
     * state draws the ok region.
     */
    private fun createCheckedButton(): ImageButton {
        val button = ImageButton(imgBtnStyleChecked)
        button.setSize(ScreenLayout.instance.checkIconWidth.toFloat(), ScreenLayout.instance.checkIconHeight.toFloat())
        button.setOrigin(Align.center)
        button.isChecked = false
        button.isVisible = false
        return button
    }

    private fun createCloseIcon(): Image {
        val image = Image(ResourcesManager.instance.onlineCloseTexture)
        val size = ScreenLayout.closeIconSize.toFloat()
        image.setSize(size, size)
        image.setOrigin(Align.center)
        // Reacts on touchDown, so the dialog closes as soon as the icon is pressed rather than on
        // release.
        image.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(image)
                closeDialog()
                return true
            }
        })
        return image
    }


    private fun createIllustration(): Image {
        val image = Image(ResourcesManager.instance.logoOnlineRegion)
        image.setSize(ScreenLayout.instance.onlineLogoWidth, ScreenLayout.instance.onlineLogoHeight)
        return image
    }

    private fun createOnlineAuthLabel(): Label {
        val text = Localizer.get("online_auth_using_server")
        val label = Label(text, txtStyleMain)
        label.setFontScale(FontScales.titleScale)
        label.color = Color.WHITE
        label.setAlignment(Align.center)
        label.setOrigin(Align.center)
        // Wrapping is turned on only for left-to-right languages.
        label.wrap = Localizer.isRtl().not()
        return label
    }

    private fun createStepLabel(text: String): Label {
        val label = Label(text, txtStyleMain)
        label.setFontScale(FontScales.hintScale)
        label.color = Color.valueOf(ResourcesManager.instance.theme.labelColor)
        label.wrap = Localizer.isRtl().not()
        label.setAlignment(if (Localizer.isRtl()) Align.right else Align.left)
        return label
    }

    private fun createContinueButton(): TextButton {
        // snapshot button background
        val width = ScreenLayout.referenceWidth.toFloat()
        val height = ScreenLayout.trackRadius + 10
        val buttonColor = Color.valueOf(ResourcesManager.instance.theme.buttonColor)
        val bgImage = SnapshotUtils.createSnapshot(width, height.toFloat(), buttonColor)

        // text button
        val style = TextButtonStyle()
        style.up = bgImage
        style.fontColor = Color.WHITE
        style.font = ResourcesManager.instance.mainFont
        val button = TextButton(Localizer.getEng("continue"), style)
        button.label.setFontScale(FontScales.buttonTextScale)
        button.label.color = Color.WHITE
        // Transform lets scale and rotation actions, such as the pulse on press, affect how the
        // button and its label are drawn.
        button.isTransform = true
        button.height = ScreenLayout.trackRadius + 10.toFloat()
        // Pressing starts startNetworkCheck, whose first step makes the button untouchable until
        // one of the checks re-enables it.
        button.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, btn: Int): Boolean {
                SoundManager.instance.playMenuClick()
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(button)
                startNetworkCheck()
                return true
            }
        })
        return button
    }

    private fun createRequiredLabel(): Label {
        val text = Localizer.get("required")
        val label = Label(text, txtStyleMain)
        label.setFontScale(FontScales.noteScale)
        label.color = Color.valueOf(ResourcesManager.instance.theme.noteColor)
        label.setAlignment(Align.center)
        label.setOrigin(Align.center)
        return label
    }

    private fun createTimeLabel(): Label {
        // Right-to-left text goes through wrapText with 26 and wrapping is turned off. Other
        // languages rely on Label wrapping inside the cell width.
        val text = if (Localizer.isRtl()) Localizer.wrapText(Localizer.get("set_correct_time"), 26, false) else Localizer.get("set_correct_time")
        val label = Label(text, txtStyleMain)
        label.setFontScale(FontScales.noteScale)
        label.color = Color.valueOf(ResourcesManager.instance.theme.noteColor)
        label.setAlignment(if (Localizer.isRtl()) Align.right else Align.left)
        label.setOrigin(Align.center)
        label.wrap = Localizer.isRtl().not()
        return label
    }

    /**
     * Signs in to the games service. Its callback is posted to the render thread. On success, the
     * next action depends on the stored LatestAppVersion result. On failure, the step is marked
     * failed, Continue is re-enabled and an analytics event is logged.
     */
    private fun checkGooglePlayGames() {
        ServiceManager.instance.serviceApi.signIn(true) {
            if (DebugLog.enabled) {
                DebugLog.instance.log {
                    "OnlineAuth handleAccessErrorOnClick isGooglePlayServicesAvailable = $it, currThread=${Thread.currentThread()}, signInServicesStartCount=$signInStartCount"
                }
            }

            Gdx.app.postRunnable {
                if (it == GamesSignInResult.SUCCEED) {
                    accessSteps[AccessStep.GooglePlayGames] = true
                    updateStepStatus(AccessStep.GooglePlayGames, true)
                    // Written only by subscribeNetworkState and onLatestVersionResult. null means
                    // no version answer yet, so multiplayer is started and refreshed, and Continue
                    // stays disabled.
                    val isRelevant = accessSteps[AccessStep.LatestAppVersion]
                    if (isRelevant == null) {
                        ServiceManager.instance.initMultiPlayer()
                        ServiceManager.instance.multiPlayerApi.refresh()
                    } else {
                        // An outdated version shows the question dialog and re-enables Continue
                        // without checking the account.
                        if (isRelevant == false) {
                            updateStepStatus(AccessStep.LatestAppVersion, false)
                            showOldAppVersionError()
                            enableContinueButton()
                        } else if (isRelevant == true) {
                            updateStepStatus(AccessStep.LatestAppVersion, true)
                            // The retry is scheduled before the account check, so Continue comes
                            // back after 16 seconds even if checkGoogleAccount never answers.
                            // scheduleRetry raises signInStartCount before the comparison below,
                            // so on the first pass the count is 1.
                            scheduleRetry {
                                enableContinueButton()
                            }

                            if (signInStartCount > 4) ServiceManager.instance.serviceApi.cancelRetry()

                            // The pending retry is cancelled on the callback thread before any UI
                            // work. true enters online mode. false marks the account step failed,
                            // shows the auth error, re-enables Continue and logs an analytics
                            // event.
                            ServiceManager.instance.serviceApi.checkGoogleAccount {
                                DebugLog.instance.log { "OnlineAuth handleAccessErrorOnClick signIn = $it, currThread=${Thread.currentThread()}" }
                                // cancel(false) does not interrupt a task that has already
                                // started, so if 16 seconds have passed Continue may already be
                                // enabled.
                                cancelScheduledWait()
                                Gdx.app.postRunnable {
                                    if (it) {
                                        enterOnlineMode()
                                    } else {
                                        updateStepStatus(AccessStep.GoogleAccountAuth, false)
                                        ResourcesManager.instance.showAuthErrorDialog()
                                        enableContinueButton()
                                        ServiceManager.instance.serviceApi.logEvent(AnalyticsEvent.ONLINE_FAILED_TO_ACCESS_GOOGLE_AUTH)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    updateStepStatus(AccessStep.GooglePlayGames, false)
                    enableContinueButton()
                    ServiceManager.instance.serviceApi.logEvent(AnalyticsEvent.ONLINE_FAILED_TO_ACCESS_GOOGLE_GAMES)
                }
            }
        }
    }

    /**
     * The atlas is loaded before initStyles and the create methods read textures from
     * ResourcesManager. Each build makes a new one-thread scheduler and resets signInStartCount,
     * so a reshown dialog starts its retry count at zero.
     */
    private fun buildDialog() {
        // load assets
        ResourcesManager.instance.loadOnlineAuthAtlas()

        initStyles()

        execServiceScheduleWaitTaskOnlineServices = Executors.newScheduledThreadPool(1)
        signInStartCount = 0
        dialog = Dialog("", ResourcesManager.instance.createBlackSkin(), "default")
        dialog.width = ScreenLayout.referenceWidth.toFloat()
        dialog.height = ScreenLayout.referenceHeight.toFloat()
        dialog.align(Align.center)
        // Fill-parent makes the dialog cover the whole stage, whatever width and height were set
        // above.
        dialog.setFillParent(true)
        // The empty title label is removed, so the title table holds only the close icon.
        dialog.titleLabel.remove()

        dialog.titleTable.top()
        dialog.contentTable.padTop(ScreenLayout.instance.paddingSmallF)

        dialog.buttonTable.bottom()
        dialog.buttonTable.padBottom(ScreenLayout.instance.paddingF)

        // close icon
        val closeIcon = createCloseIcon()
        val size = ScreenLayout.closeIconSize.toFloat()
        // fill title table
        dialog.titleTable
            .add(closeIcon)
            .align(Align.right).padRight(ScreenLayout.instance.paddingLargeF).padTop(ScreenLayout.getTitleGap() + ScreenLayout.instance.paddingLargeF)
            .width(size).height(size)
            .row()

        // fill content table
        val titleLabel = createOnlineAuthLabel()
        val illustrationImage = createIllustration()
        // Title and illustration span both columns of the two-column step grid below.
        dialog.contentTable.add(titleLabel).width(contentWidth).colspan(2).center().padBottom(ScreenLayout.instance.offsetX).row()
        dialog.contentTable.add(illustrationImage).width(ScreenLayout.instance.onlineLogoWidth).height(ScreenLayout.instance.onlineLogoHeight).colspan(2).center()
            .padBottom(if (Localizer.isTablet()) ScreenLayout.instance.offsetY / 4 else ScreenLayout.instance.offsetX / 2).row()
        // The required note is added only for adjusted locales, and it is not kept in a field.
        if (ScreenLayout.instance.isLocaleAdjusted) {
            dialog.contentTable.add(createRequiredLabel()).maxWidth(ScreenLayout.referenceWidth.toFloat()).colspan(2).center()
                .padBottom(if (Localizer.isTablet()) ScreenLayout.instance.offsetY / 4 else ScreenLayout.instance.offsetY / 2)
                .row()
        }

        // google play games label and button
        val googleLabel = createStepLabel(Localizer.getEng("google_play_games"))
        val googleButton = createCheckedButton()
        statusLabels[AccessStep.GooglePlayGames] = googleLabel
        statusButtons[AccessStep.GooglePlayGames] = googleButton

        // google account sign in label and button
        val googleAccAuthLabel = createStepLabel(Localizer.get("google_account_sign_in"))
        val googleAccAuthButton = createCheckedButton()
        statusLabels[AccessStep.GoogleAccountAuth] = googleAccAuthLabel
        statusButtons[AccessStep.GoogleAccountAuth] = googleAccAuthButton

        // app version label and button
        val appVersionLabel = createStepLabel(Localizer.get("latest_app_version"))
        val appVersionButton = createCheckedButton()
        statusLabels[AccessStep.LatestAppVersion] = appVersionLabel
        statusButtons[AccessStep.LatestAppVersion] = appVersionButton

        // network label and button
        val networkLabel = createStepLabel(Localizer.get("network_connection"))
        val networkButton = createCheckedButton()
        statusLabels[AccessStep.Network] = networkLabel
        statusButtons[AccessStep.Network] = networkButton

        // Right-to-left rows put the label first, right-aligned with right padding, and the icon
        // second. Left-to-right rows put the icon first. Both orders add the rows as games,
        // account, version and network.
        if (Localizer.isRtl()) {
            val bottomPadding = if (Localizer.isTablet()) ScreenLayout.instance.offsetY / 4 else ScreenLayout.instance.offsetY
            dialog.contentTable.add(googleLabel).width(labelWidth).right().padRight(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding)
            dialog.contentTable.add(googleButton).width(googleButton.width).height(googleButton.height).padRight(padding).padBottom(bottomPadding).center().row()
            dialog.contentTable.add(googleAccAuthLabel).width(labelWidth).right().padRight(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding)
            dialog.contentTable.add(googleAccAuthButton).width(googleAccAuthButton.width).height(googleAccAuthButton.height).padRight(padding).padBottom(bottomPadding).center().row()
            dialog.contentTable.add(appVersionLabel).width(labelWidth).right().padRight(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding)
            dialog.contentTable.add(appVersionButton).width(appVersionButton.width).height(appVersionButton.height).padRight(padding).padBottom(bottomPadding).center().row()
            dialog.contentTable.add(networkLabel).width(labelWidth).right().padRight(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding)
            dialog.contentTable.add(networkButton).width(networkButton.width).height(networkButton.height).padRight(padding).padBottom(bottomPadding).center().row()
        } else {
            // Spanish and French rows get half the bottom padding of other left-to-right
            // languages.
            val bottomPadding = if (Localizer.getLanguage() == Localizer.Language.ES || Localizer.getLanguage() == Localizer.Language.FR) ScreenLayout.instance.offsetY / 2 else ScreenLayout.instance.offsetY
            dialog.contentTable.add(googleButton).width(googleButton.width).height(googleButton.height).padLeft(padding).padBottom(bottomPadding).align(Align.center)
            dialog.contentTable.add(googleLabel).width(labelWidth).padLeft(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding).left().row()
            dialog.contentTable.add(googleAccAuthButton).width(googleAccAuthButton.width).height(googleAccAuthButton.height).padLeft(padding).padBottom(bottomPadding).align(Align.center)
            dialog.contentTable.add(googleAccAuthLabel).width(labelWidth).padLeft(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding).left().row()
            dialog.contentTable.add(appVersionButton).width(appVersionButton.width).height(appVersionButton.height).padLeft(padding).padBottom(bottomPadding).align(Align.center)
            dialog.contentTable.add(appVersionLabel).width(labelWidth).padLeft(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding).left().row()
            dialog.contentTable.add(networkButton).width(networkButton.width).height(networkButton.height).padLeft(padding).padBottom(bottomPadding).align(Align.center)
            dialog.contentTable.add(networkLabel).width(labelWidth).padLeft(ScreenLayout.instance.marginLeftF).padBottom(bottomPadding).left().row()
        }

        // The note starts with the time text. setTimeNote and setNoNetworkNote later swap its text
        // and colour in place.
        txtNote = createTimeLabel()

        // The note spans both columns and is capped at 50 units high; on tablets it gets no top or
        // bottom padding.
        dialog.contentTable
            .add(txtNote)
            .width(contentWidth - 20).maxHeight(50f).colspan(2).align(Align.center).padTop(if (Localizer.isTablet()) 0f else ScreenLayout.instance.marginTopF / 3).padBottom(if (Localizer.isTablet().not()) ScreenLayout.instance.marginTopF else 0f)
            .row()

        txtBtnContinue = createContinueButton()
        dialog.buttonTable
            .add(txtBtnContinue)
            .width(ScreenLayout.referenceWidth.toFloat())
            .height(txtBtnContinue.height)
            .row()

        // Any keyDown reaching the dialog, not just a back key, plays a click, cancels the event
        // and closes the dialog.
        dialog.addListener(object : EventListener {
            override fun handle(event: Event): Boolean {
                if (event is InputEvent) {
                    if (event.type == InputEvent.Type.keyDown) {
                        SoundManager.instance.playMenuClick()
                        event.cancel()
                        DebugLog.instance.log { "dialogOnlineAuth back clicked" }
                        closeDialog()
                        return false
                    }
                }
                return false
            }
        })
    }

    /**
     * Because the unchecked image is the close texture and the checked image is the ok region,
     * isChecked in updateStepStatus picks between the failure icon and the success icon.
     */
    private fun initStyles() {
        val textStyle = LabelStyle()
        textStyle.font = ResourcesManager.instance.theme.font
        this.txtStyleMain = textStyle

        val checkedButtonStyle = ImageButtonStyle()
        checkedButtonStyle.imageUp = TextureRegionDrawable(ResourcesManager.instance.onlineCloseTexture)
        checkedButtonStyle.imageChecked = TextureRegionDrawable(ResourcesManager.instance.okOnlineRegion)
        this.imgBtnStyleChecked = checkedButtonStyle
    }

    /**
     * Passes only when every entry is true. For example, {true, true, null, true} counts 3 of 4
     * and returns false.
     */
    private fun allStepsPassed(): Boolean {
        var passedAccessSteps = 0
        accessSteps.forEach { entry ->
            DebugLog.instance.log { "OnlineAuth isAllAccessStepsPassed iterate steps: ${entry.key} = ${entry.value}" }
            if (entry.value == true) ++passedAccessSteps
        }
        return passedAccessSteps == accessSteps.size
    }

    /**
     * The overlay is cleared and the mode and scene are set before closeDialog, which then fires
     * the close callback and disposes.
     */
    private fun enterOnlineMode() {
        SceneManager.instance.overlayType = SceneManager.PopupType.NONE
        GameSettings.instance.setGameMode(GameSettings.GameMode.ONLINE)
        SceneManager.instance.goToScene(SceneManager.SceneType.ONLINE_MULTIPLAYER)
        closeDialog()
    }

    /**
     * The observer is unregistered first so that network changes stop reaching widgets that
     * dispose is about to clear. The popup is cleared and the callback fired before hide and
     * dispose.
     */
    private fun closeDialog() {
        DebugLog.instance.log { "OnlineAuth onClose" }
        ServiceManager.instance.serviceApi.unregisterObserver(connectionObserver)
        SceneManager.instance.overlayType = SceneManager.PopupType.NONE
        SceneManager.instance.setPopup(null)
        callbackOnClose.onResult(Unit)
        dialog.hide()
        dispose()
    }

    /**
     * The fast path reuses a known-good network state. Otherwise checkNetwork answers, possibly
     * off the render thread, and its force-unwrapped result is stored in networkEnabled before
     * handleNetworkState runs on the render thread.
     */
    private fun startNetworkCheck() {
        disableContinueButton()
        // If network is enabled, update UI state
        if (networkEnabled) {
            handleNetworkState(true)
            return
        }

        // Otherwise check network availability
        ServiceManager.instance.serviceApi.checkNetwork { isAvailable ->
            DebugLog.instance.log { "OnlineAuth onContinueBtnClick isNetworkAvailable = $isAvailable, currThread=${Thread.currentThread()}" }
            Gdx.app.postRunnable {
                networkEnabled = isAvailable!!
                handleNetworkState(isAvailable)
            }
        }
    }

    /**
     * With the network up, a dialog whose four steps are already all true enters online mode at
     * once. Otherwise net limits are reset and the games sign-in starts. With the network down,
     * the UI shows failure and Continue is re-enabled, but accessSteps[Network] keeps its earlier
     * value.
     */
    private fun handleNetworkState(isAvailable: Boolean) {
        // If network is enabled, update UI state
        if (isAvailable) {
            accessSteps[AccessStep.Network] = true
            updateStepStatus(AccessStep.Network, true)
            setTimeNote()

            if (allStepsPassed()) {
                enterOnlineMode()
            } else {
                ServiceManager.instance.netLimits.reset()
                checkGooglePlayGames()
            }
        }

        // If no network, update UI state
        else {
            updateStepStatus(AccessStep.Network, false)
            enableContinueButton()
            setNoNetworkNote()
            showNoNetworkError()
        }
    }

    /**
     * Shows the loading text and colour and blocks touches, so Continue cannot start a second
     * check while one is running.
     */
    private fun disableContinueButton() {
        txtBtnContinue.label.setText(Localizer.get("loading"))
        txtBtnContinue.label.color = Color.valueOf(ResourcesManager.instance.theme.loadingColor)
        txtBtnContinue.touchable = Touchable.disabled
    }

    /**
     * Restores the localized continue text, white colour and touch input.
     */
    private fun enableContinueButton() {
        txtBtnContinue.label.setText(Localizer.get("continue"))
        txtBtnContinue.label.color = Color.WHITE
        txtBtnContinue.touchable = Touchable.enabled
    }


    /**
     * The colour is chosen before the guard, and the guard returns when either widget for the step
     * is missing, for example after dispose. The first report for a step also makes its icon
     * visible.
     */
    private fun updateStepStatus(step: AccessStep, isEnabled: Boolean) {
        val statusColor = if (isEnabled) Color.valueOf(ResourcesManager.instance.theme.checkedColor) else Color.valueOf(ResourcesManager.instance.theme.uncheckedColor)
        // skip steps without a status label or button
        if (isStepMissing(statusLabels, step) || isStepMissing(statusButtons, step)) return
        // update status label and button
        statusLabels[step]?.color = statusColor
        val button = statusButtons[step]
        if (button != null) {
            button.isChecked = isEnabled
            button.isVisible = true
        }
    }

    /**
     * Returns true when the step is null, the map is null or empty, or the map has no entry for
     * the step.
     */
    private fun isStepMissing(map: HashMap<AccessStep, *>?, step: AccessStep?): Boolean {
        return if ((step == null) || (map.isNullOrEmpty()) || (map!![step] == null)) {
            true
        } else {
            false
        }
    }

    /**
     * Right-to-left text is wrapped at 26 to match createTimeLabel, which turns Label wrapping off
     * for those languages.
     */
    private fun setTimeNote() {
        val text = if (Localizer.isRtl()) Localizer.wrapText(Localizer.get("set_correct_time"), 26, false) else Localizer.get("set_correct_time")
        txtNote.setText(text)
        txtNote.color = Color.valueOf(ResourcesManager.instance.theme.noteColor)
    }

    /**
     * Same wrapping as setTimeNote, but uses the unchecked colour so the note reads as a failure.
     */
    private fun setNoNetworkNote() {
        val text = if (Localizer.isRtl()) Localizer.wrapText(Localizer.get("error_no_network"), 26, false) else Localizer.get("error_no_network")
        txtNote.setText(text)
        txtNote.color = Color.valueOf(ResourcesManager.instance.theme.uncheckedColor)
    }

    private fun showNoNetworkError() {
        // The error dialog uses 30 with wrapText rather than the 26 used for the inline note.
        val text = if (Localizer.isRtl()) Localizer.wrapText(Localizer.get("error_no_network"), 30, false) else Localizer.get("error_no_network")
        ResourcesManager.instance.showErrorDialog(SceneManager.instance.stage, text, false)
    }

    private fun showOldAppVersionError() {
        // Right-to-left text is wrapped at 24 for Hebrew and 28 for other right-to-left languages.
        val text = if (Localizer.isRtl()) Localizer.wrapText(Localizer.get("error_online_access_old_app_v"), if (Localizer.getLanguage() == Localizer.Language.HE) 24 else 28, false) else Localizer.get("error_online_access_old_app_v")
        // A yes answer opens the rate page. Either answer cancels, hides and removes the
        // old-version dialog; the answer is force-unwrapped.
        ResourcesManager.instance.showQuestionDialog(SceneManager.instance.stage, false, text) {
            if (it!!) ServiceManager.instance.serviceApi.openRatePage()
            val dialog = ResourcesManager.instance.oldAppDialog
            dialog.cancel()
            dialog.hide()
            dialog.remove()
        }
    }

    /**
     * The task runs on the executor thread after 16 seconds and posts the action to the render
     * thread. Each call replaces scheduledWaitTask without cancelling a task stored earlier.
     */
    private fun scheduleRetry(actionInUI: () -> Unit) {
        ++signInStartCount
        scheduledWaitTask = execServiceScheduleWaitTaskOnlineServices.schedule(
            Runnable { Gdx.app.postRunnable { actionInUI.invoke() } },
            16,
            TimeUnit.SECONDS
        )
    }

    /**
     * Leaves a task that is already running to finish, and does nothing when no task was
     * scheduled.
     */
    private fun cancelScheduledWait() {
        scheduledWaitTask?.let {
            if (!it.isCancelled) it.cancel(false)
        }
    }


    /**
     * The version counts as current when appVersionCode >= latestVersionCode. For example, 12 against
     * 12 is true, and 11 against 12 is false. Continue is re-enabled either way.
     */
    fun onLatestVersionResult(latestVersionCode: Int) {
        // Storing the result lets a later successful games sign-in take the version branch in
        // checkGooglePlayGames instead of refreshing multiplayer again.
        val isCurrVersionRelevant = GameSettings.instance.appVersionCode >= latestVersionCode
        accessSteps[AccessStep.LatestAppVersion] = isCurrVersionRelevant
        updateStepStatus(AccessStep.LatestAppVersion, isCurrVersionRelevant)
        DebugLog.instance.log { "OnlineAuth onLatestAppVersionCodeResult result: isCurrVersionRelevant = $isCurrVersionRelevant" }
        enableContinueButton()
    }

    /**
     * onShow detaches the connection observer and onHide reattaches it, so network changes reach
     * networkStateListener only outside the span between these two calls.
     */
    override fun onShow() {
        DebugLog.instance.log { "OnlineAuth onPause" }
        ServiceManager.instance.serviceApi.unregisterObserver(connectionObserver)
    }

    override fun onHide() {
        DebugLog.instance.log { "OnlineAuth onResume" }
        ServiceManager.instance.serviceApi.registerObserver(connectionObserver)
    }

    ///////////
    ///////////////////// Public ///////////
    ///////////
    fun show(stage: Stage, callbackOnClose: CallbackResult<Unit>) {
        DebugLog.instance.log { "" }
        // buildDialog must run before subscribeNetworkState, which calls disableContinueButton and
        // so needs txtBtnContinue to exist.
        this.callbackOnClose = callbackOnClose

        buildDialog()

        SceneManager.instance.overlayType = SceneManager.PopupType.ONLINE_AUTH
        SceneManager.instance.setPopup(this)
        subscribeNetworkState()
        dialog.show(stage)
        // The observer is registered after the dialog is shown and is removed again by
        // closeDialog.
        ServiceManager.instance.serviceApi.registerObserver(connectionObserver)
    }

    /**
     * Cancels the retry, stops the executor thread, frees the atlas and widgets, and clears
     * ServiceManager's reference to this dialog. Calling show again rebuilds all of these through
     * buildDialog.
     */
    fun dispose() {
        DebugLog.instance.log { "" }
        cancelScheduledWait()
        execServiceScheduleWaitTaskOnlineServices.shutdownNow()
        ResourcesManager.instance.disposeOnlineAuthAtlas()
        dialog.clear()
        dialog.remove()
        statusLabels.clear()
        statusButtons.clear()
        ServiceManager.instance.onlineAuthDialog = null
    }

    /**
     * Declaration order differs from the insertion order of accessSteps; that insertion order is
     * the one allStepsPassed logs.
     */
    enum class AccessStep {
        GooglePlayGames, GoogleAccountAuth, LatestAppVersion, Network
    }

    /**
     * Built once per instance and passed to every register and unregister call, so each unregister
     * removes the same observer that was registered. Each reported state is forwarded to
     * networkStateListener.
     */
    private val connectionObserver = NetConnectionObserverInfo<Any?>(
        SceneManager.PopupType.ONLINE_AUTH, false
    ) { networkStateListener(it) }
}
