/*
 * Runs an interactive tutorial. It builds a board of tiles, places block, clone and bomb seeds,
 * and explains the rules one after another using pulse animations, a translucent marker square and
 * a pointing hand image. show() builds the actors in a fixed order: the tile group must exist
 * before the marker and the arrow are added to it, and the bottom panel must exist before the rule
 * table, which is placed above it. After that, Timer tasks and onTouchMarked move through the
 * steps by reading HowToGameLogic.currentStep(). Skip, back and startGame all end in finishHowTo,
 * which picks the next scene from the game mode.
 */
package app.game

import com.veldenix.shared.multiplayer.data.Seed
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.scenes.scene2d.Group
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn
import com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut
import com.badlogic.gdx.scenes.scene2d.actions.Actions.forever
import com.badlogic.gdx.scenes.scene2d.actions.Actions.repeat
import com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo
import com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence
import com.badlogic.gdx.scenes.scene2d.ui.Container
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Table
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Timer
import app.analytics.AnalyticsEvent
import app.layout.FontScales
import app.layout.ScreenLayout
import com.badlogic.gdx.Gdx
import app.manager.ResourcesManager
import app.manager.SceneManager
import app.manager.ServiceManager
import app.manager.SoundManager
import app.settings.GameSettings
import app.settings.Localizer
import app.settings.DebugLog
import app.ai.minimax.Board
import app.ai.minimax.BoardUtils
import app.ai.minimax.HowToGameLogic
import app.view.ColorBlock
import app.view.RotatableImage as GridLine
import app.view.TileActor
import app.manager.SceneManager.SceneType
import app.settings.GameSettings.GameMode

/**
 * Uses gameMode, tiles, tileGroup, stage, theme and disposables from GameScene, and fills them in
 * show() before any step runs.
 */
class HowToScene : GameScene(SceneManager.SceneType.HOW_TO) {

    /**
     * Each delay is the length in seconds of one half of a pulse. A pulse's total time is count *
     * 2 * delay, and the matching Timer task waits exactly that long: 2 * 2 * 2 = 8 s for the
     * highlighted cells.
     */
    private val cellPulseDelay = 2f
    private val cellPulseCount = 2

    /**
     * With the same formula, the clone pulse and the bomb pulse each last 2 * 2 * 1 = 4 s before
     * their step moves on.
     */
    private val cloneRuleDelay = 1f
    private val cloneRuleCount = 2

    private val bombRuleDelay = 1f
    private val bombRuleCount = 2

    /**
     * Each entry is read as cell[0] = row and cell[1] = col into tiles, and all nine get
     * Seed.BLOCK. Indexes reach 6, so the board needs at least 7 rows and 7 columns or placeSeeds
     * throws.
     */
    private val highlightedCells = arrayOf(
            BoardUtils.pair(0,4), BoardUtils.pair(0,1),
            BoardUtils.pair(1,1), BoardUtils.pair(1,5),
            BoardUtils.pair(3,3),
            BoardUtils.pair(4,6),
            BoardUtils.pair(5,0),
            BoardUtils.pair(6,1), BoardUtils.pair(6,5)
    )

    /**
     * These are late-initialised; tileTouch stays unset until the clone step's timer fires, which
     * is what hasTileTouch() checks.
     */
    private lateinit var tileBomb: TileActor
    private lateinit var tileClone: TileActor
    private lateinit var tileTouch: TileActor
    private lateinit var imgArrowNavigate: Image
    private lateinit var rectBtmPanel: ColorBlock
    private lateinit var markedTileRect: ColorBlock
    private lateinit var howToTable: Table
    private lateinit var txtControl: Label
    private lateinit var txtHowTo: Label
    private lateinit var txtRule: Label
    private lateinit var imgRule: Image

    /**
     * gameMode is set here, not in show(), because buildBoard passes it to every TileActor it
     * creates.
     */
    init {
        gameMode = HowToGameLogic(this)
        (gameMode as HowToGameLogic).start()
    }

        /**
         * Nested rather than inner, so it is given the scene explicitly. Returning true claims the
         * touch. The 0.1 s shrink-and-restore runs on the label while closeHowTo starts leaving
         * the scene.
         */
        class SkipButtonTouchListener(private val label: Label, private val scene: HowToScene) : ClickListener() {
            override fun touchDown(event: InputEvent?, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.getInstance().playMenuClick()
                label.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)
                ))

                scene.closeHowTo()
                return true
            }
        }

    /**
     * Timer.instance() is libGDX's shared timer, so clear() cancels every pending task on it,
     * including the step chain and startGame's 20 s exit, before finishHowTo runs.
     */
    private fun closeHowTo() {
        Timer.instance().clear()
        GameSettings.getInstance().isShowFirstHowTo = false
        finishHowTo()
    }

    /**
     * Order matters: buildBoard creates tileGroup, which createMarkerRect and buildBombImage add
     * to. buildBottomPanel sets rectBtmPanel, whose position createRuleTable reads.
     */
    override fun show() {
        val tableWindow = buildRootTable()
        stage.addActor(tableWindow)

        buildBoard()

        createHowToLabel()

        buildBottomPanel()

        createMarkerRect()

        buildBombImage()

        createRuleTable()

        // Needs the tiles from buildBoard and must run before onBoardReady so the logic sees the
        // seeds.
        placeSeeds()

        onBoardReady()

        // Starts the timed chain: cell pulse, then the clone rule, then waiting for taps.
        startFinalPulse()

    }

    /**
     * The panel spans the full reference width and adds bottomInset to its height. The skip label
     * sits at the right margin, using the width it has straight after creation.
     */
    override fun buildBottomPanel() {
        rectBtmPanel = ColorBlock(
                0f, ScreenLayout.bottomPanelY.toFloat(),
                ScreenLayout.referenceWidth.toFloat(),
                (ScreenLayout.bottomPanelHeight + ScreenLayout.bottomInset).toFloat(),
                theme.panelColor()
        )
        disposables.add(rectBtmPanel)
        stage.addActor(rectBtmPanel)


        val labelStyle = Label.LabelStyle()
        labelStyle.font = theme.font

        txtControl = Label(Localizer.get("skip"), labelStyle)
        txtControl.setFontScale(FontScales.skipLabel)
        txtControl.color = Color.valueOf(theme.skipColor)
        txtControl.x = ScreenLayout.referenceWidth - txtControl.width - ScreenLayout.skipLabelMargin
        txtControl.y = ScreenLayout.skipLabelY.toFloat()
        txtControl.setAlignment(Align.bottomRight)
        txtControl.setOrigin(Align.center)
        txtControl.addListener(SkipButtonTouchListener(txtControl, this))
        // When Localizer.isRussian() is true, the label moves to the left margin and aligns
        // bottom-left. It is lowered by 14 units only if the language is not HE.
        if (Localizer.isRussian()) {
            txtControl.x = ScreenLayout.skipLabelMargin.toFloat()

            if (Localizer.getLanguage() != Localizer.Language.HE)
                txtControl.y = txtControl.y - 14
            txtControl.setAlignment(Align.bottomLeft)
        }
        stage.addActor(txtControl)
    }

    /**
     * boardRect stays invisible; it only supplies the board's bounds to tileGroup. The board is
     * centred horizontally and shifted vertically by boardOffsetY.
     */
    override fun buildBoard() {
        DebugLog.log { "HowToScene initBoard rows = ${Board.rows}" }

        val boardSize = ScreenLayout.getInstance().boardSize()
        val boardX = (ScreenLayout.referenceWidth - boardSize) / 2f
        val boardY = (ScreenLayout.referenceHeight / 2 - boardSize / 2 + ScreenLayout.boardOffsetY).toFloat()
        val rectColor = Color.valueOf(theme.boardColor)
        rectColor.a = theme.boardAlpha()
        val boardRect = ColorBlock(boardX, boardY, boardSize.toFloat(), boardSize.toFloat(), rectColor)
        disposables.add(boardRect)
        boardRect.isVisible = false
        stage.addActor(boardRect)

        tileGroup = Group()
        tileGroup.setPosition(boardRect.x, boardRect.y)
        tileGroup.setSize(boardRect.width, boardRect.height)
        tileGroup.setBounds(boardRect.x, boardRect.y, boardRect.width, boardRect.height)

        val cellWidth = boardSize / Board.cols.toFloat()
        val cellHeight = boardSize / Board.rows.toFloat()

        // Tile centres are in tileGroup-local coordinates with row 0 at the top. For a 700-unit
        // board with 7 rows, cellHeight is 100, so row 0's centre is at y 650 and row 6's at 50.
        // Column 0's centre is at x 50.
        var y = boardSize.toFloat() - cellHeight / 2f
        val cellSize = ScreenLayout.getInstance().tileSize()
        tiles = Array(Board.rows) { row ->
            var x = cellWidth / 2f
            Array(Board.cols) { col ->
                val tile = TileActor(gameMode, row, col, x, y, cellSize, cellSize)
                tileGroup.addActor(tile)
                x += cellWidth
                tile
            }.also { y -= cellHeight }
        }

        // The group starts untouchable; startFinalPulse enables it through setBoardTouchable(true)
        // once the first pulse ends.
        tileGroup.touchable = Touchable.disabled
        tileGroup.addListener(object : InputListener() {

            // Before tileTouch is set, every touch is ignored. Returning false means this listener
            // gets no touchUp or drag for that touch.
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                if (!hasTileTouch()) return false

                // The row is flipped to match the top-down tile layout. For example, y 650 with
                // cellHeight 100 gives int 6, so row 7 - 1 - 6 = 0. A touch exactly on the far
                // edge gives index 7, which the catch below logs.
                val col = (x / cellWidth).toInt()
                val row = Board.rows - 1 - (y / cellHeight).toInt()
                Gdx.app.debug("xo","groupTiles touch row = $row, col = $col")
                try {
                    tiles[row][col].onTap()
                } catch (e: ArrayIndexOutOfBoundsException) {
                    Gdx.app.error("xo", "", e)
                }
                return false
            }

        })

        stage.addActor(tileGroup)

        // grid lines: vertical ones first, then horizontal ones
        val halfSize = boardSize / 2f
        // There are cols - 1 vertical lines at slots 0..cols-2 and rows - 1 horizontal lines after
        // them; a 7x7 board has 12 lines. Each line's position accumulates one cell size per step,
        // in group coordinates.
        val gridLines = arrayOfNulls<GridLine>(Board.rows + Board.cols - 2)
        var lineX = 0f
        for (i in 0 until Board.cols - 1) {
            lineX += cellWidth
            val line = GridLine(true, lineX, halfSize, boardSize, 8)
            gridLines[i] = line
            tileGroup.addActor(line)
        }
        var lineY = 0f
        for (i in Board.cols - 1 until Board.rows + Board.cols - 2) {
            lineY += cellHeight
            val line = GridLine(false, halfSize, lineY, boardSize, 8)
            gridLines[i] = line
            tileGroup.addActor(line)
        }
    }

    override fun buildBombImage() {
        // GameScene's explosion, which the bomb step shows, then the tutorial's arrow.
        super.buildBombImage()
        // The local variable is copied to the field at the end. The centre-screen position is only
        // a placeholder, because showArrowAt sets the real position before the arrow becomes
        // visible.
        val imgArrowNavigate = Image(ResourcesManager.getInstance().touchHandRegion)
        imgArrowNavigate.setSize(ScreenLayout.arrowSize.toFloat(), ScreenLayout.arrowSize.toFloat())
        imgArrowNavigate.x = ScreenLayout.referenceWidth / 2f
        imgArrowNavigate.y = ScreenLayout.referenceHeight / 2f
        imgArrowNavigate.isVisible = false
        imgArrowNavigate.touchable = Touchable.disabled
        // Added after the marker, so the arrow draws on top of it.
        tileGroup.addActor(imgArrowNavigate)
        this.imgArrowNavigate = imgArrowNavigate
    }

    /**
     * The square has the tile size, which matches each tile's size from buildBoard. Because it is
     * added after the tiles and grid lines, it draws over them. It ignores touches so taps reach
     * the group.
     */
    private fun createMarkerRect() {
        val rectColor = Color.valueOf(theme.markerColor)
        rectColor.a = 0.5f
        val rectMarkedTile = ColorBlock(0f, 0f, ScreenLayout.instance.tileSize(),
                ScreenLayout.instance.tileSize(), rectColor)
        rectMarkedTile.isVisible = false
        disposables.add(rectMarkedTile)
        rectMarkedTile.touchable = Touchable.disabled
        tileGroup.addActor(rectMarkedTile)
        markedTileRect = rectMarkedTile
    }


    /**
     * A new sequence is built for each tile because a libGDX action belongs to one actor. Each
     * tile shrinks to 0.7 and back over 2 s twice, 8 s in total.
     */
    private fun highlightedCellsPulse() {
        for (cell in highlightedCells) {
            val animDown = sequence(
                    scaleTo(0.7f, 0.7f, cellPulseDelay, Interpolation.smooth2),
                    scaleTo(1f, 1f, cellPulseDelay, Interpolation.smooth2)
            )
            tiles[cell[0]][cell[1]].addAction(repeat(cellPulseCount, animDown))
        }
    }

    /**
     * Shrinks linearly, then springs back with elastic easing, twice over 4 s. showBombRule clears
     * it when its timer fires.
     */
    private fun pulseBombTile() {
        val animDown = sequence(
                scaleTo(0.7f, 0.7f, bombRuleDelay, Interpolation.linear),
                scaleTo(1f, 1f, bombRuleDelay, Interpolation.elastic)
        )
        tileBomb.addAction(repeat(bombRuleCount, animDown))
    }

    /**
     * Same shape as the bomb pulse; startFinalPulse's 4 s timer in showCloneRule matches its
     * length.
     */
    private fun pulseCloneTile() {
        val animDown = sequence(
                scaleTo(0.7f, 0.7f, cloneRuleDelay, Interpolation.linear),
                scaleTo(1f, 1f, cloneRuleDelay, Interpolation.elastic)
        )
        tileClone.addAction(repeat(cloneRuleCount, animDown))
    }

    /**
     * The clone seed goes at row 4, col 2, so the clone step marks row 4, col 3. The bomb seed
     * goes at row 5, col 6.
     */
    private fun placeSeeds() {
        for (cell in highlightedCells) {
            tiles[cell[0]][cell[1]].show(Seed.BLOCK)
        }

        tileClone = tiles[4][2].also { it.show(Seed.BONUS_CLONE) }

        tileBomb = tiles[5][6].also { it.show(Seed.BONUS_BOMB) }
    }

    /**
     * The rule row sits ruleTableOffsetY above the top edge of the bottom panel. The step methods
     * later swap its image and text.
     */
    private fun createRuleTable() {
        val style = Label.LabelStyle()
        style.font = theme.font
        val imgRule = Image(ResourcesManager.getInstance().themeRegion).also {
            it.setSize(ScreenLayout.instance.tileSize().toFloat(), ScreenLayout.instance.tileSize().toFloat())
        }
        this.imgRule = imgRule
        val txtRule = Label(Localizer.get("how_to_rule_block"), style).also {
            it.setFontScale(FontScales.ruleLabel)
            it.color = Color.valueOf(theme.ruleColor)
        }
        this.txtRule = txtRule
        val table = Table().also {
            it.height = imgRule.height
            it.y = rectBtmPanel.y + rectBtmPanel.height + ScreenLayout.ruleTableOffsetY
            // When isRussian() is true, the text comes before the image and the table is anchored
            // to the right margin. Otherwise the image leads from the left margin.
            if (Localizer.isRussian()) {
                it.x = ScreenLayout.referenceWidth.toFloat() - ScreenLayout.ruleTableMargin
                it.align(Align.right)
                it.add(txtRule).padRight(ScreenLayout.rulePadding.toFloat())
                it.add(imgRule).width(imgRule.width).height(imgRule.height)
            } else {
                it.x = ScreenLayout.ruleTableMargin.toFloat()
                it.align(Align.left)
                it.add(imgRule).width(imgRule.width).height(imgRule.height)
                it.add(txtRule).padLeft(ScreenLayout.rulePadding.toFloat())
            }
        }
        howToTable = table
        stage.addActor(table)
    }

    /**
     * A 1x1 pixmap filled with the panel colour at topPanelAlpha is stretched as the title
     * background. Blending None writes that alpha as it is instead of mixing it with the empty
     * pixmap.
     */
    private fun createHowToLabel() {
        val bgColor = theme.panelColor()
        bgColor.a = ScreenLayout.topPanelAlpha
        val format = Pixmap.Format.RGBA8888
        val pixmap = Pixmap(1, 1, format)
        pixmap.setColor(bgColor)
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour)
        pixmap.setBlending(Pixmap.Blending.None)
        pixmap.fill()
        pixmap.drawRectangle(0, 0, pixmap.width, pixmap.height)
        // The Texture copies the pixmap's pixels, so the pixmap can be disposed right after. The
        // texture is added to disposables instead.
        val colorTex = TextureRegion(Texture(pixmap, format, false))
        disposables.add(colorTex.texture)
        val backDrawable = TextureRegionDrawable(colorTex)
        pixmap.dispose()

        val style = Label.LabelStyle()
        style.font = theme.font
        txtHowTo = Label(Localizer.get("how_to_play"), style).also {
            it.setFontScale(FontScales.howToTitle)
            it.color = Color.valueOf(theme.titleColor)
            it.setAlignment(Align.center)
            it.setOrigin(Align.center)
        }


        val topLabelContainer = Container(txtHowTo).also {
            // The container is 60 units taller than the top panel and its label is aligned to the
            // bottom, so the extra height sits above the text.
            it.setSize(ScreenLayout.referenceWidth.toFloat(), (ScreenLayout.topPanelHeight + 60).toFloat())
            it.x = 0f
            it.y = (ScreenLayout.referenceHeight - ScreenLayout.topPanelHeight).toFloat() - ScreenLayout.topPanelMargin
            it.setOrigin(Align.center)
            it.align(Align.bottom)
            it.background = backDrawable
        }
        stage.addActor(topLabelContainer)
    }

    override fun hide() {
    }

    fun dispose2() {
    }

    /**
     * The hand fades in and out forever on a 4 s cycle. Its top edge sits height/6 above the tile
     * centre and its left edge a third of its width left of it; a 120-unit arrow ends up at
     * centreX - 40 with its top at centreY + 20.
     */
    private fun showArrowAt(tile: TileActor) {
        val anim = forever(
                sequence(
                        fadeIn(2f, Interpolation.linear),
                        fadeOut(2f, Interpolation.linear)
                )
        )
        imgArrowNavigate.x = tile.centerX - imgArrowNavigate.width / 3
        imgArrowNavigate.y = tile.centerY + imgArrowNavigate.height / 6 - imgArrowNavigate.height
        imgArrowNavigate.isVisible = true
        // The fade of the arrow's last step goes first, so only this one sets its alpha.
        imgArrowNavigate.clearActions()
        imgArrowNavigate.addAction(anim)
    }

    /**
     * Back behaves the same as tapping skip.
     */
    override fun onBack() {
        closeHowTo()
    }

    override fun pause() {
    }

    override fun resume() {
    }

    /**
     * The 8 s delay equals the pulse length. The task then clears the tiles' actions, so they stop
     * at their last scale, before the clone rule starts and the board is made touchable.
     */
    private fun startFinalPulse()  {
        highlightedCellsPulse()
        Timer.instance().scheduleTask(object : Timer.Task() {
            override fun run() {
                for (cell in highlightedCells) {
                    tiles[cell[0]][cell[1]].clearActions()
                }
                showCloneRule()
                setBoardTouchable(true)
                cancel()
            }
        }, cellPulseCount * 2 * cellPulseDelay)
    }

   /**
    * The first 4 s only pulse the clone tile. Because tileTouch is first set when the timer fires,
    * board taps in that window are still ignored.
    */
   private fun showCloneRule() {
        val previewTex = ResourcesManager.getInstance().addGreenRegion
        imgRule.drawable = TextureRegionDrawable(previewTex)
        txtRule.setText(Localizer.get("how_to_rule_clone"))
        pulseCloneTile()
        Timer.instance().scheduleTask(object : Timer.Task() {
            override fun run() {
                txtHowTo.setText(Localizer.get("how_to_touch_marked_cell"))
                // The marked cell is the one to the right of the clone tile, row 4, col 3, with
                // the seeds from placeSeeds.
                tileTouch = tiles[tileClone.row][tileClone.col + 1]
                moveMarkerOn(tileTouch)
                showArrowAt(tileTouch)
                tileClone.touchable = Touchable.enabled
                cancel()
            }
        }, cloneRuleCount * 2 * cloneRuleDelay)
    }

    /**
     * After the 4 s bomb pulse, the hint moves the arrow but passes false, so the marker stays
     * where it was.
     */
    private fun showBombRule() {
        val previewTex = ResourcesManager.getInstance().radioactivityRegion
        imgRule.drawable = TextureRegionDrawable(previewTex)
        txtRule.setText(Localizer.get("how_to_rule_bomb"))
        pulseBombTile()
        Timer.instance().scheduleTask(object : Timer.Task() {
            override fun run() {
                tileBomb.clearActions()
                showTouchHint(false)
                cancel()
            }
        }, bombRuleCount * 2 * bombRuleDelay)
    }

    /**
     * Only swaps the rule image and text; onTouchMarked shows the next hint.
     */
    private fun showWinRule() {
        val previewTex = ResourcesManager.getInstance().winLineRegion
        imgRule.drawable = TextureRegionDrawable(previewTex)
        txtRule.setText(Localizer.get("how_to_win"))
    }

    /**
     * The board is locked and the skip label turns into a start label. The scene leaves after 20
     * s, or sooner if the label is tapped, since closeHowTo clears this task.
     */
    fun startGame() {
        setBoardTouchable(false)

        txtHowTo.setText(Localizer.get("ready_to_play"))
        txtControl.setText(Localizer.get("start_game"))
        txtControl.color = Color.valueOf(theme.startColor)

        Timer.instance().scheduleTask(object : Timer.Task() {
            override fun run() {
                finishHowTo()
                cancel()
            }
        }, 20f)

        GameSettings.getInstance().isShowFirstHowTo = false
    }

    /**
     * The analytics event depends on the label text. After startGame it reads start_game and logs
     * FINISHED; otherwise it logs SKIPPED. Modes other than the three listed leave the scene
     * unchanged.
     */
    private fun finishHowTo() {
        if (txtControl.text.equals(Localizer.get("start_game"))) {
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.HOW_TO_FINISHED)
        } else {
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.HOW_TO_SKIPPED)
        }
        when (GameSettings.getInstance().getGameMode()) {
            GameMode.ONE_PLAYER, GameMode.MULTI_PLAYER -> {
                SceneManager.getInstance().goToScene(SceneType.PRE_GAME)
            }
            GameMode.ONLINE -> {
                SceneManager.getInstance().goToScene(SceneType.ONLINE_MULTIPLAYER)
            }
            else -> {
            }
        }
    }

    /**
     * The marker and the tiles share tileGroup's coordinates, so copying the tile's x and y places
     * the square over it.
     */
    private fun moveMarkerOn(tile: TileActor) {
        markedTileRect.x = tile.x
        markedTileRect.y = tile.y
        markedTileRect.isVisible = true
    }

    /**
     * Branches on the logic's current step: step 2 shows the bomb rule, step 3 shows the win rule
     * plus the next hint, and any other step only points at the next cell.
     */
    fun onTouchMarked() {
      when((gameMode as HowToGameLogic).currentStep()) {
            2 -> {
               txtHowTo.setText(Localizer.get("how_to_touch_bomb"))
               showBombRule()
            }
           3 -> {
               showWinRule()
                txtHowTo.setText(Localizer.get("how_to_touch_marked_cell"))
                showTouchHint()
            }
            else -> {
                txtHowTo.setText(Localizer.get("how_to_touch_marked_cell"))
                showTouchHint()
            }
        }
    }

    // points the hint at the tile the game logic expects for the current step
    private fun showTouchHint(moveToTile: Boolean = true) {
        // touchCells() is indexed by currentStep(), so the logic's step must stay in range of that
        // list. The new tileTouch is made touchable.
        val logic = gameMode as HowToGameLogic
        val cell = logic.touchCells()[logic.currentStep()]
        tileTouch = tiles[cell[0]][cell[1]]
        if (moveToTile)
            moveMarkerOn(tileTouch)
        showArrowAt(tileTouch)
        tileTouch.touchable = Touchable.enabled
    }

    /**
     * Checks lateinit state so the board listener can run safely before the clone step sets
     * tileTouch.
     */
    private fun hasTileTouch(): Boolean = this::tileTouch.isInitialized

    /**
     * Reading any of these getters before its field is set throws
     * UninitializedPropertyAccessException.
     */
    fun getTileTouch() = tileTouch
    fun setTileTouch(tile: TileActor)  {
        tileTouch = tile
    }

    fun getTileClone() = tileClone
    fun setTileClone(tile: TileActor)  {
        tileClone = tile
    }

    fun getTileBomb() = tileBomb
    fun setTileBomb(tile: TileActor)  {
        tileBomb = tile
    }

    public fun getMarkedTileRect()  = markedTileRect
    fun setMarkedTileRect(rect: ColorBlock)  {
        markedTileRect = rect
    }

    fun getImgArrowNavigate()  = imgArrowNavigate
    fun setImgArrowNavigate(img: Image)  {
        imgArrowNavigate = img
    }

    /**
     * Returns the scene's own array, so changes to it also change which cells are seeded and
     * pulsed.
     */
    fun getHighlightedCells(): Array<IntArray> = highlightedCells

    // The tiles hold the tutorial's seeds now; the logic takes them onto its board.
    private fun onBoardReady() = (gameMode as HowToGameLogic).onBoardReady()

}
