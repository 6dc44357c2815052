/*
 * Holds the screen measurements that scenes and dialogs read as mutable fields on one shared
 * object, and fills them from presets chosen by the screen's aspect ratio. initScreenDims must run
 * first, because it records width, height, diagonal and the width/height ratio, and any read of
 * screenDims throws before then. applyScreenLayout, reached once through init or again through
 * reapplyLayout, restarts accumulatedY from baseOffset and picks one private preset by exact float
 * match of the ratio. It then sets the matching FontScales values. Each preset overwrites only
 * some fields, so the others keep their initializer value or the value an earlier preset left.
 * Board and rank-panel sizes are derived on each read from the current GameSettings board and
 * AchievementManager rank, and computeCardSizes writes card and explosion sizes from that board.
 */
package app.layout

import app.analytics.AnalyticsProperty
import app.manager.ServiceManager
import app.settings.DebugLog
import app.settings.GameSettings
import app.settings.Localizer
import app.model.GameBoard
import game.progress.AchievementManager
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Kotlin object, so there is a single shared copy; instance and getInstance both hand Java callers
 * this same object.
 */
object ScreenLayout {

	/**
	 * lateinit, so reading it before initScreenDims has run throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var screenDims: ScreenDims

	/**
	 * Fixed 480x800 reference size (ratio 0.6), separate from the screen's own dimensions.
	 */
	@JvmField val referenceWidth = 480
	@JvmField val referenceHeight = 800
	@JvmField val instance = this

	/**
	 * A ratio in this set gets the default preset, the same one as a ratio in neither set;
	 * isTallRatio is the other reader.
	 */
	private val TALL_SCREEN_RATIOS: Set<Float> = setOf(0.5f, 0.5f, 0.4864865f, 0.47368422f, 0.46153846f, 0.45f, 0.4390244f,
		0.42857143f, 0.41860464f, 0.4090909f, 0.45454547f)
	/**
	 * Exactly the five ratios that have their own preset in applyScreenLayout; isWideRatio reads
	 * it.
	 */
	private val WIDE_SCREEN_RATIOS: Set<Float> = setOf(0.75f, 0.6f, 0.625f, 0.5625f, 0.5859375f)

	fun applyScreenLayout() {

		// Set before any preset runs, so init will not apply the layout again after this call.
		layoutApplied = true
		val isAdsRemoved = GameSettings.getInstance().isAdsRemoved
		// When ads are removed, baseOffset keeps its earlier value. accumulatedY starts from it on
		// every call, so the += steps in applyLayout75 and applyLayout6 count once.
		if (!isAdsRemoved) {
			baseOffset = 0
		}
		accumulatedY = baseOffset

		// The online logo size is set before the ratio branch so that a layout, such as the 4:3
		// one, can override it.
		if (!Localizer.isCompactLocale() && !Localizer.isNarrowLocale()) {
			onlineLogoWidth = 480f
			onlineLogoHeight = 152f
		} else {
			onlineLogoWidth = 416f
			onlineLogoHeight = 132f
		}

		// Matched by exact float equality, so only exact pixel ratios select a preset: 720/1280
		// gives exactly 0.5625, and 768/1024 gives 0.75.
		val ratio = screenDims.aspectRatio

		if (ratio == 0.75f) {
			applyLayout75()
			FontScales.initForRatio4to3()
		} else if (ratio == 0.6f) {
			applyLayout6()
			FontScales.initForRatio5to3()
		} else if (ratio == 0.625f) {
			applyLayout625()
			FontScales.initForRatio16to10()
		} else if (ratio == 0.5625f) {
			applyLayout5625()
			FontScales.initForRatio16to9()
		} else if (ratio == 0.5859375f) {
			applyLayout58()
			FontScales.initForRatio128to75()
		} else if (TALL_SCREEN_RATIOS.contains(ratio)) {
			// Tall ratios and every unmatched ratio end in the same default preset and default
			// font scales.
			applyLayoutDefault()
			FontScales.initDefault()
		} else {
			applyLayoutDefault()
			FontScales.initDefault()
		}
	}

	/**
	 * Default preset. It does not set labelWidth, so panelBottom uses 76 from the initializer, or
	 * whatever an earlier preset left.
	 */
	private fun applyLayoutDefault() {
		rightInset = 60
		rowHeight = 30
		buttonHeight = 22
		labelHeight = 22
		leftInset = 0
		boardInsetY = 44

		fixedY = 0
		// unit is 50 unless changed, so this gives 350; the 4:3 preset uses unit * 5, which is
		// 250.
		stepSize = unit * 7
		spacing = 30

		spacer = 20
		rowSpacing = 18

		topGap = 10
		sideMargin = 10

		headerPad = 12
		hintHeight = 10
		hintTop = 34

		iconSize = 20
		// With baseOffset 0 and labelWidth 76 this is 0 + 76 + 34 = 110.
		panelBottom = baseOffset + labelWidth + 34

		labelGap = 16
		// accumulatedY is not advanced here, so panelTop is baseOffset + 14 and scoreBottom is
		// baseOffset + 28.
		panelTop = accumulatedY + 14
		val top = panelTop

		infoTableOffsetY = 80
		welcomeOffsetY = 0

		iconPad = 50
		iconPadSmall = 20

		scoreWidth = 180
		scoreHeight = 30
		scoreGap = 20
		scoreTop = 60
		scoreBottom = top + 14
		scoreSize = 40
		scoreInset = 20
	}

	/**
	 * 16:10 preset (0.625). It sets labelWidth itself, so panelBottom is baseOffset + 120.
	 */
	private fun applyLayout625() {
		rowHeight = 34
		labelHeight = 34
		leftInset = 10
		boardInsetY = 60

		fixedY = 0
		stepSize = unit * 7
		spacing = 34

		spacer = 54
		rowSpacing = 40
		bottomGap = 40
		topGap = 20
		sideMargin = 16
		rightInset = 80
		buttonHeight = 44
		headerPad = 60
		// In a compact locale the track gets zero height and a smaller header pad. Otherwise it
		// keeps a 6-pixel track.
		if (Localizer.isCompactLocale()) {
			headerPad = 50
			trackInset = 10
			trackHeight = 0
		} else {
			trackInset = 10
			trackHeight = 6
		}

		iconSize = 10
		sectionGap = 30
		// labelWidth is set before panelBottom reads it, so every call gives the same panelBottom.
		labelWidth = 90
		panelBottom = baseOffset + labelWidth + 30
		// With no extra step in accumulatedY, panelTop is baseOffset + 36 and scoreBottom is
		// baseOffset + 50.
		panelTop = accumulatedY + 36
		val top = panelTop

		infoTableOffsetY = 70
		welcomeOffsetY = 10
		profileButtonGap = 14
		infoTableHeight = 142
		statsTableHeight = 190

		iconPad = 44
		iconPadSmall = 14
		dialogWidth = 504

		scoreWidth = 180
		scoreHeight = 20
		scoreGap = 20
		scoreTop = 60
		scoreBottom = top + 14
		scoreSize = 30
		scoreInset = 14

		// The compact locale gets the smaller offsets: 0 and 8 against 6 and 16.
		offsetX = if (Localizer.isCompactLocale()) 0f else 6f
		offsetY = if (Localizer.isCompactLocale()) 8f else 16f
		marginTopF = 14f
		paddingF = 30f
	}

	/**
	 * 16:9 preset (0.5625). panelWidth is 480 - 30 = 450, and panelTop and scoreBottom come out as
	 * in the default preset.
	 */
	private fun applyLayout5625() {
		panelWidth = referenceWidth - 30
		panelHeight = 300

		rightInset = 80
		rowHeight = 30
		buttonHeight = 22
		labelHeight = 22
		leftInset = 0
		boardInsetY = 44

		fixedY = 0
		stepSize = unit * 7

		spacing = 30
		footerHeight = 24

		listGap = 34
		spacer = 26
		rowSpacing = 18
		topGap = 10
		sideMargin = 10
		headerPad = 12

		hintHeight = 20
		hintTop = 30

		iconSize = 20
		panelBottom = baseOffset + labelWidth + 34

		labelGap = 16
		panelTop = accumulatedY + 14
		val top = panelTop

		infoTableOffsetY = 80
		welcomeOffsetY = 0

		iconPad = 50
		iconPadSmall = 20

		scoreWidth = 180
		scoreHeight = 36
		scoreGap = 20
		scoreTop = 60
		scoreBottom = top + 14
		scoreSize = 50
		scoreInset = 20

		paddingLargeF = 16.0f
	}

	/**
	 * 4:3 preset (0.75). It changes the most fields, including the board span and the coin size,
	 * and has a special case for a 240x320 screen.
	 */
	private fun applyLayout75() {

		fixedY = 0
		// 5 * 50 = 250, smaller than the 350 the other presets use.
		stepSize = unit * 5
		spacing = 80
		footerHeight = 20
		listGap = 112
		spacer = 120
		rowSpacing = 110
		bottomGap = 0
		topGap = 10
		sideMargin = 8
		rowHeight = 20
		labelHeight = 34
		leftInset = 60
		boardInsetY = 60
		rightInset = 60
		buttonHeight = 100
		menuPanelHeight = 320
		rightOffset = 50
		headerPad = 110
		trackInset = 6
		trackHeight = 4
		hintHeight = 10
		hintTop = 100
		// In a compact locale the track inset drops to 0 and the header pad to 90. Both are set
		// after their general values so that they win.
		if (Localizer.isCompactLocale()) {
			trackInset = 0
			headerPad = 90
		}

		iconSize = 10

		sectionGap = 80
		// Shrinks the board from 456 to 400, so boardSizePx becomes 400, or 402 for the 10x12
		// board. No other preset sets gridSpan, so a later apply with another ratio keeps 400.
		gridSpan = 400

		accumulatedY += 80

		// After the 80-pixel step, panelTop is baseOffset + 96, so with baseOffset 0 scoreBottom
		// becomes 110.
		panelTop = accumulatedY + 16
		val top = panelTop
		// With baseOffset 0 and labelWidth 76 this gives 116.
		panelBottom = baseOffset + labelWidth + 40

		cardHeight = 300
		rowOffsetSmall = 0
		rowInset = 0
		rowHeightSmall = 6

		coinWidth = 340
		coinHeight = 414

		iconPad = 40
		iconPadSmall = 10

		dialogWidth = 384

		infoTableHeight = 130
		statsTableHeight = 160
		profileButtonGap = 12
		statsButtonHeight = 40
		welcomeOffsetY = 46
		infoTableOffsetY = 50
		profileButtonHeight = 40
		bodyInsetSmall = 6
		statsButtonGap = 6
		scoreWidth = 180
		scoreHeight = 20
		scoreGap = 20
		scoreTop = 60
		scoreBottom = top + 14
		scoreSize = 30
		scoreInset = 20

		shopRowGap = 22f

		// These override the locale-based online logo size that applyScreenLayout set just before
		// this layout ran.
		onlineLogoWidth = 352f
		onlineLogoHeight = 112f
		offsetX = if (Localizer.isCompactLocale()) 0f else 0f
		offsetY = if (Localizer.isCompactLocale()) 0f else 0f
		marginTopF = 0f
		paddingF = 100f
		paddingSmallF = 38f

		// Exact 240x320 screens get narrower insets and a panel that starts at the top.
		if (screenDims.width == 240 && screenDims.height == 320) {
			DebugLog.log { "Ratio initDimsForRatio4to3 240/320 : 4/3" }

			leftInset = 40
			rightInset = 80
			buttonHeight = 40
			rightOffset = 0
			boardInsetY = 60
			headerPad = 70
			trackInset = 12

			sectionGap = 60

			// accumulatedY is reset to 0, not to baseOffset, so panelTop becomes 16. scoreBottom
			// was computed from the earlier top and stays at 110 when baseOffset is 0.
			accumulatedY = 0

			panelTop = accumulatedY + 16
			// 10 more than the default 76, the same on every call for a 240x320 screen.
			labelWidth = 86
			panelBottom = baseOffset + labelWidth + 40

		}
	}

	/**
	 * 5:3 preset (0.6, the reference ratio). panelBottom is read before any labelWidth change, so
	 * it is baseOffset + labelWidth + 34.
	 */
	private fun applyLayout6() {
		DebugLog.log { "Ratio initDimsForRatio5to3" }
		fixedY = 0
		stepSize = unit * 7

		spacing = 30
		footerHeight = 12
		listGap = 54
		spacer = 54
		rowSpacing = 40
		topGap = 20
		sideMargin = 20
		rowHeight = 30
		labelHeight = 34
		leftInset = 8
		boardInsetY = 60
		rightInset = 60
		buttonHeight = 44
		rightOffset = -14
		headerPad = 46


		iconSize = 10
		panelBottom = baseOffset + labelWidth + 34

		accumulatedY += 20

		// After the 20-pixel step, panelTop is baseOffset + 40 and scoreBottom is baseOffset + 54.
		panelTop = accumulatedY + 20
		val top = panelTop
		sectionGap = 30
		dialogWidth = 500
		infoTableOffsetY = 60
		welcomeOffsetY = 0
		infoTableHeight = 136
		statsTableHeight = 186
		profileButtonGap = 10
		listItemTop = 40
		statsButtonGap = 16
		iconPad = 44
		iconPadSmall = 16
		scoreWidth = 180
		scoreHeight = 20
		scoreGap = 20
		scoreTop = 60
		scoreBottom = top + 14
		scoreSize = 30
		scoreInset = 14
	}

	/**
	 * Preset for 600x1024-style screens (0.5859375). panelTop is baseOffset + 16 and scoreBottom
	 * is baseOffset + 30.
	 */
	private fun applyLayout58() {

		fixedY = 0
		stepSize = unit * 7

		spacing = 30

		spacer = 30
		rowSpacing = 40
		topGap = 20
		sideMargin = 20


		rowHeight = 30
		labelHeight = 34
		leftInset = 0
		boardInsetY = 60
		rightInset = 60
		buttonHeight = 44
		headerPad = 46
		// trackInset and trackHeight change only in a compact locale. Otherwise they keep their
		// initializer values (20 and 12) or what an earlier preset set.
		if (Localizer.isCompactLocale()) {
			trackInset = 14
			trackHeight = 4
		}


		iconSize = 10
		panelBottom = baseOffset + labelWidth + 30
		panelTop = accumulatedY + 16
		val top = panelTop

		sectionGap = 30
		dialogWidth = 530
		infoTableOffsetY = 70
		welcomeOffsetY = 0
		profileButtonGap = 14
		statsTableHeight = 190

		iconPad = 50
		iconPadSmall = 16

		scoreWidth = 180
		scoreHeight = 26
		scoreGap = 20
		scoreTop = 60
		scoreBottom = top + 14
		scoreSize = 30
		scoreInset = 20
	}

	@JvmStatic
	fun getInstance(): ScreenLayout = this

	/**
	 * Records the screen geometry that every ratio check and applyScreenLayout read. It lays out
	 * nothing, so it must be followed by init or applyScreenLayout.
	 */
	fun initScreenDims(widthPx: Int, heightPx: Int, density: Float, refWidth: Float, refHeight: Float) {

		// Used only in the log line: a density of 3.0 gives 480.
		val dpi = Math.round(160 * density)

		// Physical width and height from pixels and dots per inch
		val wDp = widthPx / refWidth
		val hDp = heightPx / refHeight

		// Pythagoras on the two scaled sides. For example, 1080x1920 with refWidth and refHeight
		// both 400 gives sides of 2.7 and 4.8 and a diagonal of about 5.51.
		val diagonal = sqrt(wDp * wDp + hDp * hDp)

		// Float division, so a height of 0 gives Infinity, and 0x0 gives NaN. Neither matches a
		// preset, so the default layout runs.
		val aspect = widthPx.toFloat() / heightPx.toFloat()

		screenDims = ScreenDims(widthPx, heightPx, diagonal, aspect, density, refWidth, refHeight)

		DebugLog.log { "RATIO: $widthPx x $heightPx, dpi=$dpi, diagonal=$diagonal, ratio=$aspect" }
	}

	/**
	 * Board height as boardUnit times the row count named in each board; any other board gets a
	 * fixed 585.
	 */
	val boardHeightFactor: Int
		get() = when (GameSettings.getInstance().gameBoard) {
			GameBoard.BOARD_8x10 -> boardUnit * 10
			GameBoard.BOARD_9x11 -> boardUnit * 11
			GameBoard.BOARD_10x12 -> boardUnit * 12
			else -> 585
		}

	/**
	 * Integer division drops the remainder: a span of 456 over a width of 10 gives 45.
	 */
	val boardUnit: Int
		get() = boardSizePx / GameSettings.getInstance().gameBoard.width

	fun isWideRatio(): Boolean = WIDE_SCREEN_RATIOS.contains(screenDims.aspectRatio)
	fun isTallRatio(): Boolean = TALL_SCREEN_RATIOS.contains(screenDims.aspectRatio)
	/**
	 * Compares the diagonal computed in initScreenDims, in the same units as its scaled sides.
	 */
	fun isTallScreen(): Boolean = screenDims.diagonal >= 6.8f
	/**
	 * True for every 4:3 screen, and for any other screen whose diagonal is under 3.5.
	 */
	val isSmallScreen: Boolean get() = screenDims.aspectRatio == 0.75f || screenDims.diagonal < 3.5
	/**
	 * True for every ratio except 4:3. On 4:3 it is true only if the locale is neither compact nor
	 * narrow and the language is not FR.
	 */
	val isLocaleAdjusted: Boolean get() = screenDims.aspectRatio != 0.75f || (!Localizer.isCompactLocale() && !Localizer.isNarrowLocale() && Localizer.getLanguage() != Localizer.Language.FR)
	fun isNotFourByThree(): Boolean = screenDims.aspectRatio != 0.75f

	/**
	 * Sends three device properties as strings, such as "0.5625" and "720 x 1280", in one
	 * logProperties call. It needs screenDims to be set.
	 */
	fun logScreenStats() {
		val aspectRatio = AnalyticsProperty.DEVICE_ASPECT_RATIO
		aspectRatio.setValue(screenDims.aspectRatio.toString())
		val diagonal = AnalyticsProperty.DEVICE_DIAGONAL
		diagonal.setValue(screenDims.diagonal.toString())
		val widthHeight = AnalyticsProperty.DEVICE_WIDTH_HEIGHT
		widthHeight.setValue(screenDims.width.toString() + " x " + screenDims.height)
		ServiceManager.getInstance().serviceApi.logProperties(listOf(aspectRatio, diagonal, widthHeight))
	}

	/**
	 * Reapply the layout with the current screen dimensions.
	 */
	fun reapplyLayout() {
		// The layout fields are overwritten rather than rebuilt, so a field the layout skips keeps
		// its earlier value.
		applyScreenLayout()
	}

	/**
	 * Board in pixels; the 10x12 board gets two extra pixels.
	 */
	val boardSizePx: Int
		get() = if (GameSettings.getInstance().gameBoard == GameBoard.BOARD_10x12) {
			gridSpan + 2
		} else {
			gridSpan
		}

	/**
	 * Replaces the 22 that the 4:3 preset sets. No other preset writes shopRowGap, so the new
	 * value holds until the next 4:3 apply.
	 */
	fun setShopRowGap(gap: Float) {
		shopRowGap = gap
	}

	/**
	 * Card heights are three base sizes, with 20 more for cardHeightA; both are then copied into
	 * the explosion size. Call it again after the board setting changes.
	 */
	fun computeCardSizes() {

		when (GameSettings.getInstance().gameBoard) {
			GameBoard.BOARD_8x10 -> {
				// 58.5 * 3 = 175.5 rounds to 176, and 195.5 rounds to 196. For baseSizeB this
				// gives 156/176, and for baseSizeC 141/161.
				cardHeightA = (baseSizeA * 3.0f + 20).roundToInt()
				cardHeightB = (baseSizeA * 3.0f).roundToInt()
			}
			GameBoard.BOARD_9x11 -> {
				cardHeightA = (baseSizeB * 3.0f + 20).roundToInt()
				cardHeightB = (baseSizeB * 3.0f).roundToInt()
			}
			GameBoard.BOARD_10x12 -> {
				cardHeightA = (baseSizeC * 3.0f + 20).roundToInt()
				cardHeightB = (baseSizeC * 3.0f).roundToInt()
			}
			else -> {
				cardHeightA = 220
				cardHeightB = 200
			}
		}
		explosionWidth = cardHeightA
		explosionHeight = cardHeightB
	}

	/**
	 * Scale per preset ratio: 0.75 for 4:3, 0.9 for 5:3, 0.85 for 16:10, and 1.0 for every other
	 * ratio, 16:9 included.
	 */
	val ratioScale: Float
		get() {
			val ratio = screenDims.aspectRatio
			return if (ratio == 0.75f) {
				0.75f
			} else if (ratio == 0.6f) {
				0.9f
			} else if (ratio == 0.625f) {
				0.85f
			} else {
				1.0f
			}
		}

	val fixedPanelHeight: Int
		get() = 186

	/**
	 * Grows from 186 to 210 for the GRAND_MASTER rank only; fixedPanelHeight stays at 186.
	 */
	val rankPanelHeight: Int
		get() {
			val isGrandMaster = AchievementManager.getInstance().rank == AchievementManager.AchievementRank.GRAND_MASTER
			return if (isGrandMaster) 210 else 186
		}

	val fixedPanelTop: Int
		get() = 90

	/**
	 * 100 for GRAND_MASTER, otherwise 90. getBannerHeight adds titleGap, giving 114 or 104.
	 */
	val rankPanelTop: Int
		get() {
			val isGrandMaster = AchievementManager.getInstance().rank == AchievementManager.AchievementRank.GRAND_MASTER
			return if (isGrandMaster) 100 else 90
		}

	// Values set by the ratio-specific layouts
	@JvmField var topGap = 0
	@JvmField var rowSpacing = 0
	@JvmField var sideMargin = 0
	@JvmField var sectionGap = 0
	@JvmField var bottomGap = 0
	@JvmField var headerPad = 0
	@JvmField var buttonHeight = 0
	@JvmField var labelHeight = 0
	@JvmField var iconPad = 0
	@JvmField var iconPadSmall = 0
	@JvmField var leftInset = 0
	@JvmField var rightInset = 0
	@JvmField var rightOffset = 0
	@JvmField var boardInsetY = 0
	@JvmField var rowHeight = 0
	@JvmField var markerOffset = 0
	/**
	 * Starting point for accumulatedY and a term of every panelBottom. applyScreenLayout zeroes it
	 * unless ads are removed.
	 */
	@JvmField var baseOffset = 0
	@JvmField var iconSize = 0
	@JvmField var spacing = 0
	@JvmField var panelTop = 0
	@JvmField var panelBottom = 0
	@JvmField var fixedY = 0
	@JvmField var stepSize = 0
	@JvmField var spacer = 0
	@JvmField var toolbarOffset = 0

	@JvmField var logoWidth = 152
	@JvmField var logoHeight = 138
	/**
	 * Multiplier for stepSize in every preset.
	 */
	@JvmField var unit = 50
	@JvmField var menuWidth = 200
	@JvmField var menuIconSize = 32
	@JvmField var menuButtonHeight = 52
	@JvmField var menuPadding = 12
	@JvmField var buttonPad = 80
	@JvmField var highlightWidth = 126
	@JvmField var menuGap = 30
	@JvmField var footerHeight = 12
	@JvmField var listGap = 54
	@JvmField var popupWidth = 400
	@JvmField var popupHeight = 100
	@JvmField var popupPadding = 22
	@JvmField var menuItemWidth = 50
	@JvmField var buttonGap = 80
	@JvmField var menuItemHeight = 56
	@JvmField var panelWidth = 480
	@JvmField var panelHeight = 330

	@JvmField var ratioLarge = 0.52f
	@JvmField var ratioFactor = 0.7f
	@JvmField var ratioSmall = 0.8f

	// Wide card
	@JvmField var toggleWidth = 70
	@JvmField var toggleHeight = 34
	@JvmField var bottomIconSize = 70
	@JvmField var profileWidth = 420
	@JvmField var menuPanelHeight = 400
	@JvmField var bottomIconGap = 40
	@JvmField var menuPanelWidth = 420

	// Title body
	@JvmField var bodyMidSmall = 22
	@JvmField var genderHeight = 40
	@JvmField var infoTableHeight = 150
	@JvmField var statsTableHeight = 200
	@JvmField var profileButtonGap = 18
	@JvmField var statsButtonHeight = 50
	@JvmField var welcomeOffsetY = 12
	@JvmField var bodyInsetSmall = 20
	@JvmField var statsButtonGap = 20
	@JvmField var infoTableOffsetY = 90
	@JvmField var profileButtonHeight = 50
	@JvmField var iconButtonWidth = 50
	@JvmField var bodyPad = 6
	@JvmField var bodyGap = 20

	@JvmField var listItemHeight = 100
	@JvmField var listItemPadding = 20
	@JvmField var listItemTop = 36
	@JvmField var listItemGap = 20
	@JvmField var listIconSize = 30
	@JvmField var listIconGap = 50
	@JvmField var listTextPadding = 16
	@JvmField var listButtonSize = 50
	@JvmField var listWidth = 300
	@JvmField var listHeight = 130

	// Locale panel
	@JvmField var trackLabelHeight = 22
	@JvmField var trackRadiusSmall = 32
	@JvmField var trackRadius = 50
	@JvmField var trackSizeLarge = 412
	@JvmField var trackSize = 85
	@JvmField var trackBottom = 68
	@JvmField var trackTop = 50
	@JvmField var trackInset = 20
	@JvmField var trackGap = 60
	@JvmField var trackWidth = 32
	@JvmField var trackHeight = 12
	@JvmField val maxKeyHeight = 64

	// Line panel
	@JvmField var hintHeight = 10
	@JvmField var hintTop = 50
	@JvmField var dialogWidth = 560
	@JvmField var dialogGap = 60
	@JvmField var dialogHeight = 420
	@JvmField var dialogTop = 50
	@JvmField var dialogBottom = 260
	@JvmField var dialogInset = 160

	@JvmField var trimGap = 4
	@JvmField var markerInset = 6
	@JvmField var markerSize = 44
	@JvmField var markerGap = 40
	@JvmField var trimSize = 14

	/**
	 * Source of boardSizePx and, through it, of boardUnit and boardHeightFactor.
	 */
	private var gridSpan = 456

	@JvmField var defaultWidth = 456
	@JvmField var boardPadding = 20
	@JvmField var viewWidth = 480
	@JvmField var keyWidth = 80
	@JvmField var messageBackgroundAlpha = 0.75f
	@JvmField var labelGap = 6
	@JvmField var labelWidth = 76
	@JvmField var keyHeight = 88
	/**
	 * Evaluated once at object creation (0). applyScreenLayout resets it to baseOffset before each
	 * preset adds its own step.
	 */
	@JvmField var accumulatedY = baseOffset
	@JvmField var rowOffset = 40
	@JvmField var dividerTop = 56
	@JvmField var dividerBottom = 56
	@JvmField var dividerLeft = 56
	@JvmField var dividerRight = 56
	@JvmField var sideSpacing = 6
	@JvmField var innerPad = 8
	@JvmField var toolbarHeight = 54
	@JvmField var toolbarTop = 36
	/**
	 * 480 / 6 / 2 = 40, computed once at creation.
	 */
	@JvmField var cellHalf = 480 / 6 / 2
	@JvmField var scaleX = 0.7f
	/**
	 * Base sizes that computeCardSizes multiplies by 3, one per board.
	 */
	@JvmField var baseSizeA = 58.5f
	@JvmField var baseSizeB = 52.0f
	@JvmField var baseSizeC = 47.0f
	@JvmField var cardSpacing = 60
	@JvmField var keyScale = 0.8f
	@JvmField var bottomInset = 30
	@JvmField var vsIconSize = 38
	@JvmField var footerGapSmall = 30
	@JvmField var cardAreaWidth = 364
	@JvmField var cardHeight = 340
	@JvmField var cardGap = 110
	@JvmField var cardWidth = 156
	@JvmField var cardHeightA = 220
	@JvmField var cardHeightB = 200
	@JvmField var rowOffsetSmall = 20
	@JvmField var rowInset = 14
	@JvmField var rowHeightSmall = 14

	private val headerWidthF = 130.0f
	private val headerHeightF = 56.0f
	private val titleSizeF = 58.0f
	private val subtitleSizeF = 28.0f
	private val titleOffset = 72
	private val titleGap = 14
	private var titleScale = 14.0f

	fun getTitleSizeF(): Float = titleSizeF
	fun getHeaderWidthF(): Float = headerWidthF
	fun getTitleScale(): Float = titleScale
	fun getTitleGap(): Int = titleGap
	fun getTitleOffset(): Int = titleOffset

	@JvmField var fullWidth = 364
	@JvmField var fullHeight = 400
	@JvmField var fullGap = 40

	private val badgeSize = 56.0f
	private val badgeSizeMedium = 40.0f
	private val badgeSizeSmall = 20.0f

	@JvmField val contentWidth = 360
	@JvmField val contentHeight = 260
	@JvmField val panelMinHeight = 70.0f
	@JvmField val panelMaxHeight = 100.0f
	@JvmField val keyPadding = 42
	@JvmField val keyMargin = 50
	@JvmField val payIconHeight = 28
	@JvmField val payIconWidth = 44
	@JvmField val closeIconSize = 40

	@JvmField val telegramIconSize = 38
	fun getTelegramIconSize(): Int = telegramIconSize

	@JvmField val contactsTextMargin = 30.0f
	fun getContactsTextMargin(): Float = contactsTextMargin

	@JvmField val contactsRowGap = 24.0f
	fun getContactsRowGap(): Float = contactsRowGap

	@JvmField var onlineLogoWidth = 480.0f
	@JvmField var onlineLogoHeight = 152.0f

	fun getOnlineLogoWidth(): Float = onlineLogoWidth

	fun getOnlineLogoHeight(): Float = onlineLogoHeight

	@JvmField var offsetX = 14.0f

	fun getOffsetX(): Float = offsetX

	@JvmField var offsetY = 24.0f

	fun getOffsetY(): Float = offsetY

	@JvmField val marginLeftF = 30.0f

	fun getMarginLeftF(): Float = marginLeftF

	@JvmField var marginTopF = 30.0f

	fun getMarginTopF(): Float = marginTopF

	@JvmField var paddingF = 8.0f

	fun getPaddingF(): Float = paddingF

	@JvmField var paddingSmallF = 6.0f

	fun getPaddingSmallF(): Float = paddingSmallF

	@JvmField var paddingLargeF = 10.0f

	fun getPaddingLargeF(): Float = paddingLargeF

	private val titleBarHeight = 54.0f

	fun getTitleBarHeight(): Float = titleBarHeight

	@JvmField val priceButtonHeight = 38
	@JvmField val checkIconWidth = 34
	@JvmField val emailIconHeight = 132
	@JvmField val emailIconWidth = 34
	@JvmField val priceButtonWidth = 26
	@JvmField val checkIconHeight = 24

	fun getCheckIconWidth(): Int = checkIconWidth
	fun getCheckIconHeight(): Int = checkIconHeight
	fun getEmailIconWidth(): Int = emailIconWidth
	fun getPriceButtonWidth(): Int = priceButtonWidth
	fun getPriceButtonHeight(): Int = priceButtonHeight
	fun getEmailIconHeight(): Int = emailIconHeight

	@JvmField var shopRowGap = 30.0f

	fun getShopRowGap(): Float = shopRowGap

	@JvmField val dialogPadding = 20.0f
	@JvmField val shopCellGap = 14.0f

	fun getShopCellGap(): Float = shopCellGap
	fun getDialogPadding(): Float = dialogPadding

	@JvmField var coinWidth = 420
	@JvmField var coinHeight = 512
	@JvmField var coinGap = 20
	@JvmField var rateHeaderHeight = 140
	@JvmField var rateHeaderWidth = 130
	@JvmField var rateDialogWidth = 380
	@JvmField var rateDialogHeight = 430
	@JvmField var starSize = 50
	@JvmField var starGap = 12
	@JvmField var pieceInsetLarge = 30

	@JvmField var scoreWidth = 180
	@JvmField var scoreHeight = 20
	@JvmField var scoreGap = 20
	@JvmField var scoreTop = 60
	/**
	 * panelTop is 0 when the object is created, so this starts at 14 until a preset sets it.
	 */
	@JvmField var scoreBottom = panelTop + 14
	@JvmField var scoreInset = 14
	@JvmField var scoreSize = 30

	// Sizes the scenes and dialogs read. The callers' comments give examples for a 720-wide reference
	// (menuPanelWidth 600, slotHeight 400, slotGap 100, slotSize 40, buttonSize 100, slot radius 20); here
	// they are scaled by 0.7, as menuPanelWidth 420 is.
	@JvmField var buttonSize = 70
	@JvmField var boardTop = 710
	// The main menu banner, boardInsetY + buttonSize high, reaches the top edge behind the buttons.
	@JvmField var bannerY = 690
	@JvmField var smallGap = 40
	@JvmField var slotHeight = 280
	@JvmField var slotGap = 70
	@JvmField var slotSize = 28
	@JvmField var startButtonY = 60
	@JvmField var slotRadius = 14
	@JvmField var slotRadiusSmall = 10
	@JvmField var slotPad = 40
	@JvmField var slotInset = 14
	@JvmField var genderWidth = 40
	@JvmField var rankBadgeW = 200
	@JvmField var rankBadgeH = 60
	@JvmField var buttonSpacing = 20
	@JvmField var topOffset = 20
	// Score panel: keyboardHeight + 60 high, its top at the top edge.
	@JvmField var keyboardHeight = 80
	@JvmField var bottomOffset = 60
	@JvmField var actionButtonWidth = 120
	@JvmField var actionButtonHeight = 40
	@JvmField var cellSize = 80
	@JvmField var vsTableY = 90
	@JvmField var toolbarGap = 40
	@JvmField var turnLabelY = 150
	// Set by computeCardSizes.
	@JvmField var explosionWidth = 220
	@JvmField var explosionHeight = 200
	// Win line: winLineLength long (the board width), winLineThickness thick (as the grid lines).
	@JvmField var winLineLength = 456
	@JvmField var winLineThickness = 8
	// How-to scene
	@JvmField var arrowSize = 56
	@JvmField var boardOffsetY = 20
	@JvmField var bottomPanelY = 0
	@JvmField var bottomPanelHeight = 100
	@JvmField var skipLabelMargin = 20
	@JvmField var skipLabelY = 40
	@JvmField var ruleTableOffsetY = 20
	@JvmField var ruleTableMargin = 20
	@JvmField var rulePadding = 16
	@JvmField var topPanelAlpha = 0.6f
	@JvmField var topPanelHeight = 100
	@JvmField var topPanelMargin = 20
	// Theme alphas: the light-mode background shade and the accent colour.
	@JvmField var shadeAlpha = 0.4f
	/**
	 * Copies keyScale (0.8) once at creation; later changes to keyScale do not reach it.
	 */
	@JvmField var accentAlpha = keyScale
	// Dialogs
	@JvmField val referenceBoardWidth = 440f
	@JvmField val referenceBoardHeight = 520f
	@JvmField val buttonBottomPad = 40
	@JvmField val shopIconSize = 40f
	/**
	 * Float copies of the pay icon size, 44 and 28, taken at creation.
	 */
	@JvmField val playIconWidth = payIconWidth.toFloat()
	@JvmField val playIconHeight = payIconHeight.toFloat()

	fun getButtonSize(): Float = buttonSize.toFloat()
	fun getTitleHeight(): Float = subtitleSizeF
	fun getHeaderSize(): Float = headerHeightF
	/**
	 * Reads rankPanelTop, so the result follows the current achievement rank.
	 */
	fun getBannerHeight(): Float = (rankPanelTop + titleGap).toFloat()

	/** The how-to scene's 7x7 board. */
	fun boardSize(): Int = 392
	/**
	 * 392 / 7 = 56 pixels per tile.
	 */
	fun tileSize(): Float = boardSize() / 7f

	/**
	 * Set by applyScreenLayout itself, so a direct call or reapplyLayout also counts as applied.
	 */
	private var layoutApplied = false

	/**
	 * Applies the layout if nothing has applied it yet; initScreenDims must have run.
	 */
	@JvmStatic
	fun init() {
		// Does nothing on a second call; reapplyLayout is the way to rebuild the layout after a
		// change.
		if (!layoutApplied) applyScreenLayout()
	}
}
