/*
 * Builds the in-game pause overlay as one scene2d Dialog and routes its buttons to game, settings,
 * sound, shop and platform services. populateButtons calls initStyles first, then stacks four
 * blocks into the dialog's two-column content table: a rank banner, the auto-start, sound and
 * music switches, a row of four icons, and the menu, optional no-ads, and resume rows. show marks
 * the PAUSE_GAME overlay type before showing the dialog. dismiss resets the overlay type to NONE
 * and hides the dialog. The shop path runs sign-in, an optional parental gate, and then a
 * ShopDialog built on the render thread.
 */
package app.dialog

import app.layout.FontScales
import app.layout.ScreenLayout
import app.manager.ResourcesManager
import app.manager.SceneManager
import app.manager.SoundManager
import app.manager.FeatureFlags
import app.manager.ServiceManager
import app.render.SnapshotUtils
import app.settings.DebugLog
import app.settings.GameSettings
import app.settings.Localizer
import app.analytics.AnalyticsEvent
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import game.progress.AchievementManager
import game.progress.AchievementManager.AchievementRank
import game.progress.LeaderboardManager
import com.badlogic.gdx.Gdx
import app.services.GamesSignInResult
import billing.ItemId as ShopProduct
import app.game.GameScene

/**
 * Builds and owns the pause overlay. populateButtons must run before show or hide, because
 * dialogPause and the styles are lateinit and would throw UninitializedPropertyAccessException if
 * used earlier.
 */
class PauseDialog {

    /**
     * Assigned only inside populateButtons; show, hide, dismiss and every click handler that calls
     * resume go through this instance.
     */
    lateinit var dialogPause: Dialog

    /**
     * txtStylePref styles the switch-row captions and txtStyleAward the rank texts; initStyles
     * gives both the same theme font.
     */
    lateinit var txtStylePref: Label.LabelStyle
    lateinit var txtStyleAward: Label.LabelStyle
    /**
     * Its up drawable is the switch-off region and its checked drawable the switch-on region, so a
     * checked ImageButton draws as on.
     */
    lateinit var imgBtnStyleSwitch: ImageButton.ImageButtonStyle

    /**
     * imgIcRate is kept so that the rate dialog's result callback can take this icon out of the
     * icon row.
     */
    lateinit var imgIcRate: Image
    lateinit var imgIcShare: Image
    lateinit var imgIcLeaderboard: Image
    lateinit var imgIcHowTo: Image

    /**
     * Gap between a switch caption and its switch, put on whichever side of the caption faces the
     * switch.
     */
    private val labelPadding = 30f

    /**
     * Read as spacingOuter / 2 above and below the toggle block. Small screen: 0 for AR and FA, 30
     * otherwise. Other screens: 40 for AR, FA and HE, 50 otherwise. A large screen in HE gives 20
     * on each side. Because of lazy, the value is fixed at first read, and a later language change
     * does not update it.
     */
    val spacingOuter: Float by lazy {
        if (ScreenLayout.instance.isSmallScreen) (if (Localizer.getLanguage() in setOf(
                Localizer.Language.AR,
                Localizer.Language.FA
            )
        ) 0f else 30f) else (if (Localizer.getLanguage() in setOf(
                Localizer.Language.AR,
                Localizer.Language.FA,
                Localizer.Language.HE
            )
        ) 40f else 50f)
    }

    /**
     * Top padding of the menu row, which separates the action rows from the icon row. It is 14 on
     * small screens whatever the language, 40 for AR, FA and HE on other screens, and 60
     * otherwise.
     */
    val spacingInner: Float by lazy {
        if (ScreenLayout.instance.isSmallScreen) 14f
        else if (Localizer.getLanguage() in setOf(
                Localizer.Language.AR,
                Localizer.Language.FA,
                Localizer.Language.HE
            )
        ) 40f
        else 60f
    }

    /**
     * Top padding of the no-ads and resume rows, and bottom padding of the resume row. Small
     * screen: 0 for AR and FA, else 14. Other screens: 20 for AR and FA, else 30.
     */
    val rowPadding: Float by lazy {
        if (ScreenLayout.instance.isSmallScreen) (if (Localizer.getLanguage() in setOf(
                Localizer.Language.AR,
                Localizer.Language.FA
            )
        ) 0f else 14f) else (if (Localizer.getLanguage() in setOf(Localizer.Language.AR, Localizer.Language.FA)) 20f else 30f)
    }
    /**
     * Top padding of the sound and music switch rows only; the auto-start row gets none. It
     * follows the same language split as rowPadding, but the large-screen AR and FA value is 10.
     */
    val togglePadding: Float by lazy {
        if (ScreenLayout.instance.isSmallScreen) (if (Localizer.getLanguage() in setOf(
                Localizer.Language.AR,
                Localizer.Language.FA
            )
        ) 0f else 14f) else (if (Localizer.getLanguage() in setOf(Localizer.Language.AR, Localizer.Language.FA)) 10f else 30f)
    }

    /**
     * The overlay type is reset before hide, so by the time the hide action runs, the scene
     * manager no longer treats the pause popup as open.
     */
    private fun dismiss() {
        SceneManager.instance.setOverlayType(SceneManager.PopupType.NONE)
        dialogPause.hide()
    }

    /**
     * The overlay is dismissed first and the game scene is resumed afterwards. The resume label,
     * the resume icon and any key press all end here.
     */
    private fun resume() {
        dismiss()
        SceneManager.instance.gameScene.resume()
    }

    /**
     * Only switches scenes; the overlay type and the dialog are left as they are.
     */
    private fun openHowTo() {
        SceneManager.instance.goToScene(SceneManager.SceneType.HOW_TO)
    }

    /**
     * The analytics event is logged on every tap, before sign-in is attempted. The shop opens only
     * later, inside the sign-in callback.
     */
    private fun openShop() {
        val api = ServiceManager.instance.serviceApi
        api.logEvent(AnalyticsEvent.GAME_PAUSE_SHOP)
        // signIn(true) reports a GamesSignInResult. Any result other than SUCCEED ends the flow
        // quietly, with no shop shown.
        api.signIn(true) { googleServicesRes ->
            DebugLog.log { "onShopClicked onSignInSucceeded isGoogleServicesConnected = $googleServicesRes" }
            if (googleServicesRes == GamesSignInResult.SUCCEED) {
                // The parental gate is asked only when it has not been shown yet and the remote
                // config demands strong moderation. A failed gate check opens nothing; in every
                // other case the shop opens directly.
                if (!GameSettings.getInstance().isParentalGateShown &&
                    ServiceManager.instance.generalConfig.config
                        .isParentalControlStrongModeration()
                ) {
                    ServiceManager.instance.serviceApi.checkParentalGate { isParentalCheckSucceeded: Boolean ->
                        if (isParentalCheckSucceeded) {
                            openShopDialog()
                        }
                    }
                } else {
                    openShopDialog()
                }
            }
        }
    }

    /**
     * The loading indicator is hidden first, so it is gone even though the shop appears only on a
     * later frame.
     */
    private fun openShopDialog() {
        ServiceManager.instance.serviceApi.hideLoading()
        // postRunnable runs the block on the libGDX render thread at the start of a frame. That
        // lets the service callbacks above reach this code safely from wherever they are
        // delivered.
        Gdx.app.postRunnable {
            val shopDialog: ShopDialog = ShopDialog()
            shopDialog.buildDialog()

            // On close, the overlay type goes back to PAUSE_GAME, because the pause dialog is
            // again the top popup, and the shop dialog is disposed.
            shopDialog.setOnClosed { boughtOneOrMore, boughtProduct ->
                SceneManager.instance.setOverlayType(SceneManager.PopupType.PAUSE_GAME)
                shopDialog.disposeDialog()
                // Unlocks are refreshed only when the purchase list is non-null and contains
                // unlock_hit_and_undo or full_version. A null list, or one holding other products,
                // changes nothing.
                if (boughtProduct != null &&
                    (boughtProduct.contains(ShopProduct.unlock_hit_and_undo) ||
                            boughtProduct.contains(ShopProduct.full_version))
                ) {
                    SceneManager.instance.gameScene.refreshUnlocks()
                }
            }
        }
    }

    /**
     * The rows are added in a fixed order: auto start, sound, music. The width set here is
     * replaced by pack, which sizes the table to its preferred size. populateButtons later copies
     * that packed width onto the icon table.
     */
    private fun createToggleTable(): Table {
        val table = Table()
        table.width = ScreenLayout.referenceWidth.toFloat()
        table.align(Align.center)

        // Auto start next round
        addAutoStartRow(table)

        // Sound & music toggles
        addSoundMusicRow(table, false)
        addSoundMusicRow(table, true)

        table.pack()

        return table
    }

    /**
     * Builds one caption-and-switch row bound to GameSettings.isAutoStartRound, and ends the row
     * with row().
     */
    private fun addAutoStartRow(table: Table) {
        // The localized caption is followed by " :", joined through Localizer.concat rather than
        // plain string joining.
        val autoText = Localizer.concat(
            Localizer.get("dialog_pause_auto_start_round"),
            " :"
        )
        val txtAutoStart = Label(autoText, txtStylePref)
        txtAutoStart.setFontScale(FontScales.labelScale)
        txtAutoStart.color = Color.valueOf(ResourcesManager.instance.theme.textColor)

        // The switch is sized as button size by title height. A centred origin with transform on
        // means any scale or rotation applied to it pivots on its middle.
        val sw = ImageButton(imgBtnStyleSwitch)
        val screen = ScreenLayout.instance
        sw.setSize(screen.getButtonSize(), screen.getTitleHeight())
        sw.setOrigin(Align.center)
        sw.setTransform(true)
        // Each toggle plays the click sound and writes the switch's new checked state straight
        // into the setting.
        sw.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                SoundManager.instance.playMenuClick()
                GameSettings.instance.isAutoStartRound = sw.isChecked
            }
        })
        // The starting state comes from GameSettings, so the switch reflects the saved choice when
        // the dialog opens.
        sw.setChecked(GameSettings.instance.isAutoStartRound)

        // In RTL the switch comes first and the caption second, right-aligned with the gap on its
        // left. LTR mirrors this, with the caption first and the gap on its right.
        if (Localizer.isRtl()) {
            table.add(sw).width(sw.getWidth()).height(sw.getHeight()).center()
            table.add(txtAutoStart).padLeft(labelPadding).right().row()
        } else {
            table.add(txtAutoStart).left().padRight(labelPadding)
            table.add(sw).width(sw.getWidth()).height(sw.getHeight()).center().row()
        }
    }

    /**
     * Shared by the sound and music rows; isMusic picks the caption key, the SoundManager setter
     * and the getter used for the starting state.
     */
    private fun addSoundMusicRow(table: Table, isMusic: Boolean) {
        val txtText = Localizer.concat(
            if (isMusic) Localizer.get("music") else Localizer.get("sound"),
            " :"
        )
        val txt = Label(txtText, txtStylePref)
        txt.setFontScale(FontScales.labelScale)
        txt.color = Color.valueOf(ResourcesManager.instance.theme.textColor)

        val sw = ImageButton(imgBtnStyleSwitch)
        val screen = ScreenLayout.instance
        sw.setSize(screen.getButtonSize(), screen.getTitleHeight())
        sw.setOrigin(Align.center)
        sw.setTransform(true)
        // The closure captures isMusic, so each switch only ever changes its own channel.
        sw.addListener(object : ChangeListener() {
            override fun changed(event: ChangeEvent, actor: Actor) {
                SoundManager.instance.playMenuClick()
                if (isMusic) {
                    SoundManager.instance.setMusicEnabled(sw.isChecked)
                } else {
                    SoundManager.instance.setSoundEnabled(sw.isChecked)
                }
            }
        })
        // Each switch starts from the state SoundManager currently reports for its channel.
        sw.setChecked(if (isMusic) SoundManager.instance.isMusicEnabled() else SoundManager.instance.isSoundEnabled())

        // togglePadding is applied to both cells of the row, so the caption and the switch stay
        // level.
        if (Localizer.isRtl()) {
            table.add(sw).padTop(togglePadding).width(sw.getWidth()).height(sw.getHeight()).center()
            table.add(txt).padTop(togglePadding).padLeft(labelPadding).right().row()
        } else {
            table.add(txt).padTop(togglePadding).left().padRight(labelPadding)
            table.add(sw).padTop(togglePadding).width(sw.getWidth()).height(sw.getHeight()).center().row()
        }
    }

    /**
     * Four icons sit in one row: leaderboard, rate, share and how-to. Only rate and share have
     * expandX and 30 padding on each side, so any spare width goes to them and the outer two icons
     * sit at the ends.
     */
    private fun createIconTable(): Table {
        val table = Table()
        table.width = ScreenLayout.referenceWidth.toFloat()
        table.align(Align.center)

        // Leaderboard icon
        val leaderboardIcon = Image(ResourcesManager.instance.leaderboardsRegion)
        leaderboardIcon.setSize(ScreenLayout.instance.getHeaderSize(), ScreenLayout.instance.getHeaderSize())
        leaderboardIcon.setOrigin(Align.center)
        // Every icon handler reacts on touchDown, not on click, so it fires as soon as the finger
        // lands.
        leaderboardIcon.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(leaderboardIcon)
                // The leaderboard id is looked up from the current board and difficulty, so each
                // combination opens its own leaderboard.
                val lbID = LeaderboardManager.instance.getLeaderboardIdFor(
                    GameSettings.instance.gameBoard,
                    GameSettings.instance.difficulty
                )
                ServiceManager.instance.serviceApi.openLeaderboard(lbID)
                // Returning true keeps the touch on this icon, so the dialog underneath does not
                // get it.
                return true
            }
        })
        table.add(leaderboardIcon).align(Align.center)
        imgIcLeaderboard = leaderboardIcon

        // Rate Icon
        val rateIcon = Image(ResourcesManager.instance.rateRegion)
        rateIcon.setSize(ScreenLayout.instance.getHeaderSize(), ScreenLayout.instance.getHeaderSize())
        rateIcon.setOrigin(Align.center)
        rateIcon.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(rateIcon)
                // With rating turned off, a tap still gives sound and pulse feedback, but nothing
                // is logged or opened.
                if (!FeatureFlags.instance.isRateEnabled()) {
                    return true
                }
                ServiceManager.instance.serviceApi.logEvent(AnalyticsEvent.GAME_PAUSE_IC_RATE)
                // The rate dialog is shown only while the rate limits allow it; otherwise the tap
                // only logs the event.
                if (ServiceManager.instance.rateLimits.isAvailable()) {
                    val rate = RateDialog()
                    rate.show(SceneManager.instance.stage, object : CallbackResult<Void> {
                        // When the dialog reports its result, the RATE_APP_DECLINED_IN_GAME_PAUSE
                        // event is logged, the rate icon is removed, and the row is packed again
                        // so it fits the icons that remain.
                        override fun onResult(obj: Void?) {
                            ServiceManager.instance.serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME_PAUSE)
                            imgIcRate.remove()
                            table.pack()
                        }
                    })
                }
                return true
            }
        })
        table.add(rateIcon).align(Align.center).padLeft(30f).padRight(30f).expandX()
        imgIcRate = rateIcon

        // Share Icon
        val shareIcon = Image(ResourcesManager.instance.shareRegion)
        shareIcon.setSize(ScreenLayout.instance.getHeaderSize(), ScreenLayout.instance.getHeaderSize())
        shareIcon.setOrigin(Align.center)
        shareIcon.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(shareIcon)
                ServiceManager.instance.serviceApi.logEvent(AnalyticsEvent.GAME_PAUSE_IC_SHARE)
                // shareApp is called with null, so there is no share payload specific to this
                // screen.
                ServiceManager.instance.serviceApi.shareApp(null)
                return true
            }
        })
        table.add(shareIcon).align(Align.center).padLeft(30f).padRight(30f).expandX()
        imgIcShare = shareIcon

        // How-to Icon
        val howToIcon = Image(ResourcesManager.instance.howToRegion)
        howToIcon.setSize(ScreenLayout.instance.getHeaderSize(), ScreenLayout.instance.getHeaderSize())
        howToIcon.setOrigin(Align.center)
        howToIcon.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(howToIcon)
                // openHowTo changes scenes while this dialog's overlay type stays PAUSE_GAME.
                openHowTo()
                return true
            }
        })
        table.add(howToIcon).align(Align.center)
        imgIcHowTo = howToIcon
        // pack sets the row's size from its four icons. populateButtons then overrides the width
        // to match the toggle table.
        table.pack()
        return table
    }

    /**
     * Must run before any row or label builder, since they all read these lateinit styles.
     * populateButtons calls it first for that reason.
     */
    private fun initStyles() {
        val lsPref = Label.LabelStyle()
        lsPref.font = ResourcesManager.instance.theme.getFont()
        txtStylePref = lsPref

        val lsAward = Label.LabelStyle()
        lsAward.font = ResourcesManager.instance.theme.getFont()
        txtStyleAward = lsAward

        // These are the shared regions held by ResourcesManager and are not copied, so flipping
        // them changes every user of them.
        val disabledDrawable = ResourcesManager.instance.switchOffRegion
        val enabledDrawable = ResourcesManager.instance.switchOnRegion

        // RTL handling
        if (disabledDrawable.isFlipX != Localizer.isRtl()) {
            // flip mirrors the shared regions in place. An earlier pause menu on the same atlas
            // (the game's before the how-to's) may have mirrored them already: mirrored only for RTL.
            disabledDrawable.flip(true, false)
            // Only the off region's flag is tested, so the test holds only while both regions are
            // flipped together. In RTL, a fresh pair has isFlipX false, so both get flipped. A
            // second call then finds true and leaves them as they are.
            enabledDrawable.flip(true, false)
        }

        // Both drawables wrap the regions that may have just been flipped, so the switch art faces
        // the reading direction.
        imgBtnStyleSwitch = ImageButton.ImageButtonStyle()
        imgBtnStyleSwitch.up = TextureRegionDrawable(disabledDrawable)
        imgBtnStyleSwitch.checked = TextureRegionDrawable(enabledDrawable)
    }

    /**
     * Builds the tappable rank banner: an icon column holding the rank texture above the medal,
     * next to a text column holding the rank line and the next-rank task.
     */
    private fun createRankTable(): Table {
        // Content width is the reference width minus twice the title scale. For example, a width
        // of 720 and a scale of 40 give 640.
        val contentWidth = ScreenLayout.referenceWidth - ScreenLayout.instance.getTitleScale() * 2
        val rankBgTable = Table()
        rankBgTable.width = contentWidth
        rankBgTable.height = ScreenLayout.instance.getBannerHeight()
        rankBgTable.align(Align.top)
        // A tap anywhere on the banner plays the click sound and reports a backdrop click; it does
        // not navigate anywhere.
        rankBgTable.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.instance.playMenuClick()
                ServiceManager.instance.serviceApi.trackBackdropClick()
                return true
            }
        })
        // Rank icon
        val rankIconTextureWidth = ScreenLayout.instance.rankPanelTop.toFloat()
        val rankIconTextureHeight = ScreenLayout.instance.fixedPanelTop.toFloat()
        val rankMedalWidth = ScreenLayout.instance.getTitleOffset()
        val rankMedalHeight = ScreenLayout.instance.getTitleGap()

        val rankIconTable = Table()
        rankIconTable.width = rankIconTextureWidth
        rankIconTable.align(if (Localizer.isRtl()) Align.right else Align.left)
        val rankTable = Table()
        // The text column takes whatever the icon column leaves. With 640 content width and a
        // 200-wide icon texture, that is 440.
        rankTable.width = contentWidth - rankIconTextureWidth
        rankTable.align(if (Localizer.isRtl()) Align.right else Align.left)

        // A null rank is treated as SPIRIT for the texts. The medal below separately falls back to
        // index 0 for a null rank.
        val rank = AchievementManager.instance.rank ?: AchievementRank.SPIRIT
        // The background is loaded before rankTexture is read, so the Image below gets the loaded
        // texture.
        ResourcesManager.instance.loadRankBackground()

        val rankDrawable = ResourcesManager.instance.rankTexture
        val rankIconTexture: Actor = Image(rankDrawable)
        rankIconTexture.setSize(rankIconTextureWidth, rankIconTextureHeight)
        rankIconTexture.setOrigin(Align.center)

        // The medal region is indexed by rank ordinal, so rankRegions must have an entry for every
        // rank, in enum order.
        val titleDrawable = ResourcesManager.instance.rankRegions[AchievementManager.instance.rank?.ordinal ?: 0]
        val medalIcon: Actor = Image(titleDrawable)
        medalIcon.setSize(rankMedalWidth.toFloat(), rankMedalHeight.toFloat())

        // Labels: use the rank from achievement manager
        val rankLabel = createRankLabel(rank)
        val todoLabel = createTodoLabel(rank)

        // The icon column stacks the texture above the medal, with 6 units between them. Its width
        // is the value set above, because this table is never packed.
        rankIconTable.add(rankIconTexture)
            .width(rankIconTexture.width)
            .height(rankIconTexture.height)
            .center()
            .row()

        rankIconTable.add(medalIcon)
            .width(medalIcon.width)
            .height(medalIcon.height)
            .padTop(6f)
            .center()

        if (Localizer.isRtl()) {
            rankLabel.setAlignment(Align.right)
            todoLabel.setAlignment(Align.right)

            rankTable.padTop(8f)
            rankTable.add(rankLabel).right().padRight(20f).row()
            rankTable.add(todoLabel).width(contentWidth - rankIconTable.width - 20f).right()
                .padRight(20f).padTop(6f).row()

            rankBgTable.add(rankTable).width(contentWidth - rankIconTable.width)
            rankBgTable.add(rankIconTable).width(rankIconTextureWidth).center().row()
        } else {
            rankTable.padTop(8f)
            rankTable.add(rankLabel).width(contentWidth - rankIconTable.width - 20f).left()
                .padLeft(20f).row()
            rankTable.add(todoLabel).width(contentWidth - rankIconTable.width - 20f).left()
                .padLeft(20f).padTop(10f).row()

            rankBgTable.add(rankIconTable).center().width(rankIconTextureWidth)
            rankBgTable.add(rankTable).width(contentWidth - rankIconTable.width)
        }
        return rankBgTable
    }

    /**
     * A grand master gets a line saying that rank was reached. Every other rank gets the next
     * rank's translated name, built the same way in both reading directions.
     */
    private fun createRankLabel(currentRank: AchievementRank): Label {
        val lbText = when (currentRank) {
            AchievementRank.GRAND_MASTER ->
                Localizer.concat(
                    Localizer.get("you_got_rank"),
                    " - ",
                    Localizer.get("rank_grand_master"),
                    "."
                )
            else -> {
                if (Localizer.isRtl()) {
                    Localizer.concat(
                        Localizer.get("next_rank"),
                        " - ",
                        currentRank.next().getTranslatedName(),
                        "."
                    )
                } else {
                    Localizer.concat(
                        Localizer.get("next_rank"),
                        " - ",
                        currentRank.next().getTranslatedName(),
                        "."
                    )
                }
            }
        }
        val label = Label(lbText, txtStyleAward)
        label.setFontScale(FontScales.labelScale)
        label.color = Color.WHITE
        label.setWrap(!Localizer.isRtl())
        return label
    }

    private fun createTodoLabel(currentRank: AchievementRank): Label {
        // This line length is used only for RTL wrapping: 26 for AR, 28 for FA, and 22 for every
        // other language.
        val maxChars = when (Localizer.getLanguage()) {
            Localizer.Language.AR -> 26
            Localizer.Language.FA -> 28
            else -> 22
        }
        val todoText = when (currentRank) {
            AchievementRank.GRAND_MASTER -> ""
            else -> if (Localizer.isRtl())
                // The next rank's task is hard-wrapped at maxChars for RTL, for example at 26 for
                // AR.
                Localizer.wrapText(currentRank.getNextTranslatedTodo(), maxChars, false)
            else currentRank.getNextTranslatedTodo()
        }
        val label = Label(todoText, txtStyleAward)
        label.setFontScale(FontScales.labelScale)
        label.color = Color.valueOf("#f8ffc1")
        label.setOrigin(Align.center)
        label.setWrap(!Localizer.isRtl())
        return label
    }

    /**
     * The overlay type is set before showing, so the scene manager already sees the pause popup
     * while the show action runs.
     */
    fun show(stage: Stage) {
        SceneManager.instance.setOverlayType(SceneManager.PopupType.PAUSE_GAME)
        dialogPause.show(stage)
    }

    /**
     * clear removes the dialog's children, listeners and actions before it leaves the stage,
     * unlike dismiss, which leaves the overlay type as PAUSE_GAME. Showing it again needs a fresh
     * populateButtons.
     */
    fun hide() {
        dialogPause.clear()
        dialogPause.remove()
    }
    /**
     * Builds all content into a new Dialog and assigns dialogPause. The exit callback runs from
     * the menu label and the menu icon, always after dismiss.
     */
    fun populateButtons(exit: () -> Unit) {
        initStyles()
        // A new theme skin is created for each call and shared by the resume, menu and no-ads
        // labels and the dialog itself.
        val skin = ResourcesManager.instance.createThemeSkin()
        // Resume Label
        val txtResume = Label(Localizer.get("dialog_pause_resume"), skin.get(Label.LabelStyle::class.java))
        txtResume.setFontScale(FontScales.buttonScale)
        txtResume.color = Color.YELLOW
        txtResume.setAlignment(Align.center)
        txtResume.setOrigin(Align.center)

        // The resume label and the resume icon both call resume(), so there are two tap targets
        // for the same action.
        txtResume.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                DebugLog.log { "dialogPause resume clicked" }
                SnapshotUtils.pulseActor(txtResume)
                resume()
                return true
            }
        })


        // Menu Label
        val txtMenu = Label(Localizer.get("dialog_pause_menu"), skin.get(Label.LabelStyle::class.java))
        txtMenu.setFontScale(FontScales.buttonScale)
        txtMenu.color = Color.LIGHT_GRAY
        txtMenu.setAlignment(Align.center)
        txtMenu.setOrigin(Align.center)
        txtMenu.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                DebugLog.log { "PauseMenu menu clicked" }
                SnapshotUtils.pulseActor(txtMenu)
                dismiss()
                // exit runs only after dismiss, so the overlay type is already NONE and the dialog
                // is hiding when the callback leaves the game.
                exit.invoke()
                return true
            }
        })

        // No Ads Label (opens shop)
        val txtNoAdsLabel = Label(Localizer.get("dialog_pause_no_ads"), skin.get(Label.LabelStyle::class.java))
        txtNoAdsLabel.setFontScale(FontScales.labelScaleSmall)
        txtNoAdsLabel.color = Color.LIGHT_GRAY
        txtNoAdsLabel.setAlignment(Align.center)
        txtNoAdsLabel.setOrigin(Align.center)
        // The no-ads label and the no-ads icon both start the same sign-in and shop flow.
        txtNoAdsLabel.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                DebugLog.log { "PauseMenu no ads clicked" }
                SnapshotUtils.pulseActor(txtNoAdsLabel)
                openShop()
                return true
            }
        })

        // Tapping the menu icon does exactly what tapping the menu label does.
        val menuIcon = Image(ResourcesManager.instance.gameOptionsRegion)
        menuIcon.setSize(ScreenLayout.instance.getHeaderSize(), ScreenLayout.instance.getHeaderSize())
        menuIcon.setOrigin(Align.center)
        menuIcon.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                DebugLog.log { "PauseMenu menu clicked" }
                SnapshotUtils.pulseActor(txtMenu)
                dismiss()
                exit.invoke()
                return true
            }
        })
        val noAdsIcon = Image(ResourcesManager.instance.prefsNoAdsRegion)
        noAdsIcon.setSize(ScreenLayout.instance.getHeaderSize(), ScreenLayout.instance.getHeaderSize())
        noAdsIcon.setOrigin(Align.center)
        noAdsIcon.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                DebugLog.log { "PauseMenu no ads clicked" }
                SnapshotUtils.pulseActor(noAdsIcon)
                openShop()
                return true
            }
        })

        val resumeIcon = Image(ResourcesManager.instance.resumeRegion)
        resumeIcon.setSize(ScreenLayout.instance.getHeaderSize(), ScreenLayout.instance.getHeaderSize())
        resumeIcon.setOrigin(Align.center)
        resumeIcon.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                DebugLog.log { "dialogPause resume clicked" }
                SnapshotUtils.pulseActor(txtResume)
                resume()
                return true
            }
        })

        // The dialog has an empty title and fills its parent, so the set width and height hold
        // only until it is added to the stage.
        dialogPause = Dialog("", skin)
        dialogPause.width = ScreenLayout.referenceWidth.toFloat()
        dialogPause.height = ScreenLayout.referenceHeight.toFloat()
        dialogPause.setFillParent(true)
        dialogPause.align(Align.center)
        dialogPause.contentTable.center()

        // --- Top rank table
        val rankTable = createRankTable()

        // --- Toggles
        val tblToggles = createToggleTable()

        // --- Icons table
        val tblMenuIcons = createIconTable()
        // The icon row is given the toggle table's packed width, so both blocks share one width.
        tblMenuIcons.width = tblToggles.width

        // Each of the top three blocks spans both columns, because the action rows below use two
        // cells each: an icon and a label.
        dialogPause.contentTable.add(rankTable).top().colspan(2)
            .padBottom(spacingOuter / 2)
            .row()
        dialogPause.contentTable.add(tblToggles).center().colspan(2).row()
        dialogPause.contentTable.add(tblMenuIcons).top().colspan(2)
            .padTop(spacingOuter / 2)
            .row()

        // Menu icon & label (next to each other)
        // Resume icon & label (next to each other)
        if (Localizer.isRtl()) {
            // RTL puts the label first and the icon on the right, with 100 units on the outer
            // sides and a 12-unit gap between them. The LTR branch mirrors this.
            dialogPause.contentTable.add(txtMenu).padTop(spacingInner).expandX().padRight(12f).padLeft(100f)
            dialogPause.contentTable.add(menuIcon).padTop(spacingInner).padRight(100f).width(menuIcon.width).height(menuIcon.height)
                .row()
            // The no-ads row exists only when the flag is on. Without it, the resume row sits
            // directly under the menu row.
            if (FeatureFlags.instance.isNoAdsEnabled()) {
                dialogPause.contentTable.add(txtNoAdsLabel).padTop(rowPadding).expandX().padRight(12f).padLeft(100f)
                dialogPause.contentTable.add(noAdsIcon).padTop(rowPadding).padRight(100f).width(menuIcon.width)
                    .height(menuIcon.height).row()
            }
            dialogPause.contentTable.add(txtResume).padTop(rowPadding).expandX().padRight(12f).padLeft(100f).padBottom(rowPadding)
            dialogPause.contentTable.add(resumeIcon).padTop(rowPadding).padRight(100f).padBottom(rowPadding).width(menuIcon.width).height(menuIcon.height)
                .row()
        } else {

            dialogPause.contentTable.add(menuIcon).padTop(spacingInner).padLeft(100f).width(menuIcon.width).height(menuIcon.height)
            dialogPause.contentTable.add(txtMenu).padTop(spacingInner).expandX().padLeft(12f).padRight(100f).row()
            if (FeatureFlags.instance.isNoAdsEnabled()) {
                dialogPause.contentTable.add(noAdsIcon).padTop(rowPadding).padLeft(100f).width(menuIcon.width).height(menuIcon.height)
                dialogPause.contentTable.add(txtNoAdsLabel).padTop(rowPadding).expandX().padLeft(12f).padRight(100f).row()
            }
            dialogPause.contentTable.add(resumeIcon).padTop(rowPadding).padLeft(100f).width(menuIcon.width).height(menuIcon.height).padBottom(rowPadding)
            dialogPause.contentTable.add(txtResume).padTop(rowPadding).expandX().padBottom(rowPadding).padLeft(12f).padRight(100f).row()

        }

        // Any key press resumes the game
        dialogPause.addListener(object : EventListener {
            // Any keyDown on the dialog, including the back key, resumes the game. cancel stops
            // the event from going further and prevents its default handling, while the false
            // return marks it as not handled.
            override fun handle(event: Event?): Boolean {
                return if (event is InputEvent && event.type == InputEvent.Type.keyDown) {
                    SoundManager.instance.playMenuClick()
                    event.cancel()
                    DebugLog.log { "dialogPause back clicked" }
                    resume()
                    false
                } else false
            }
        })
        // Laying out here positions the content before the first show.
        dialogPause.layout()
    }
}

// The names this dialog reads, on the classes that hold them under others
private fun GameScene.refreshUnlocks() = clearIconHighlights()
