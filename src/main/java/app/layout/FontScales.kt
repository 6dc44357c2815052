/*
 * Holds global, mutable font scales that Java scenes read as static fields. setScales writes every
 * field together from one factor, so switching the aspect ratio rewrites the whole set at once.
 * The init block runs the default set when the object is first loaded, so no field is read at its
 * initial zero. Each field belongs to exactly one of seven size tiers, and a tier's scale is its
 * base size times the factor.
 */
package app.layout

/**
 * Font scales of the labels and buttons. ScreenLayout.applyScreenLayout picks the set for the screen's
 * aspect ratio: each is the default set times the ratio's factor, the factors ScreenLayout.ratioScale
 * uses (4:3 0.75, 5:3 0.9, 16:10 0.85, others 1).
 */
object FontScales {

	@JvmField var baseScale = 0f
	@JvmField var bonusScale = 0f
	@JvmField var buttonFontScale = 0f
	@JvmField var buttonLabelScale = 0f
	@JvmField var buttonScale = 0f
	@JvmField var buttonTextScale = 0f
	@JvmField var comboScale = 0f
	@JvmField var congratsScale = 0f
	@JvmField var contactFontScale = 0f
	@JvmField var contentText = 0f
	@JvmField var continueScale = 0f
	@JvmField var descriptionScale = 0f
	@JvmField var dialogScale = 0f
	@JvmField var dialogTitleScale = 0f
	@JvmField var errorLabelScale = 0f
	@JvmField var globalStatsScale = 0f
	@JvmField var hintButtonScale = 0f
	@JvmField var hintScale = 0f
	@JvmField var hitScale = 0f
	@JvmField var howToTitle = 0f
	@JvmField var iconScale = 0f
	@JvmField var inputScale = 0f
	@JvmField var itemFontScale = 0f
	@JvmField var labelScale = 0f
	@JvmField var labelScaleSmall = 0f
	@JvmField var languageSelectScale = 0f
	@JvmField var mainScale = 0f
	@JvmField var messageScale = 0f
	@JvmField var moreGamesScale = 0f
	@JvmField var multiplayerScale = 0f
	@JvmField var nextRankScale = 0f
	@JvmField var noteScale = 0f
	@JvmField var onePlayerScale = 0f
	@JvmField var onlineScale = 0f
	@JvmField var primaryButton = 0f
	@JvmField var profileScale = 0f
	@JvmField var questionScale = 0f
	@JvmField var rankLabelScale = 0f
	@JvmField var ruleLabel = 0f
	@JvmField var saveScale = 0f
	@JvmField var scorePopupScale = 0f
	@JvmField var scoreScale = 0f
	@JvmField var scoreTotalScale = 0f
	@JvmField var secondaryButton = 0f
	@JvmField var skipLabel = 0f
	@JvmField var startButtonScale = 0f
	@JvmField var statusTitleScale = 0f
	@JvmField var titleScale = 0f
	@JvmField var turnScale = 0f
	@JvmField var undoButtonScale = 0f
	@JvmField var valueScale = 0f
	@JvmField var waitingScale = 0f
	@JvmField var welcomeScale = 0f
	@JvmField var winScale = 0f

	/**
	 * Runs when the class is first loaded, before any field is read from Java or Kotlin, so the
	 * zero initial values are never visible.
	 */
	init {
		initDefault()
	}

	fun initDefault() = setScales(1f)
	fun initForRatio4to3() = setScales(0.75f)
	fun initForRatio5to3() = setScales(0.9f)
	fun initForRatio16to10() = setScales(0.85f)
	/**
	 * 16:9 and 128:75 use the same factor as the default, so they produce the default set.
	 */
	fun initForRatio16to9() = setScales(1f)
	fun initForRatio128to75() = setScales(1f)

	/**
	 * Example: titleScale is in the 1.4 tier, so it is 1.4 × 0.75 = 1.05 on 4:3 and 1.4 × 0.9 =
	 * 1.26 on 5:3. The relative sizes between tiers stay the same for every ratio.
	 */
	private fun setScales(factor: Float) {
		// The smallest tier; at 16:10 it is 0.85 × 0.85 = 0.7225.
		val s0 = 0.85f * factor
		hintScale = s0; labelScaleSmall = s0; noteScale = s0; iconScale = s0
		// The 1.0 tier equals the factor itself: 0.75 on 4:3 and 1 by default.
		val s1 = 1f * factor
		baseScale = s1; buttonFontScale = s1; buttonLabelScale = s1; comboScale = s1; contactFontScale = s1
		contentText = s1; descriptionScale = s1; errorLabelScale = s1; hintButtonScale = s1; inputScale = s1
		itemFontScale = s1; labelScale = s1; languageSelectScale = s1; mainScale = s1; nextRankScale = s1; ruleLabel = s1
		undoButtonScale = s1
		// The 1.1 tier; at 5:3 it is 1.1 × 0.9 = 0.99.
		val s2 = 1.1f * factor
		bonusScale = s2; buttonTextScale = s2; dialogScale = s2; globalStatsScale = s2; questionScale = s2
		secondaryButton = s2; skipLabel = s2; waitingScale = s2
		// The 1.2 tier holds buttonScale, which the age, consent and lobby buttons use; on 4:3 it
		// is 1.2 × 0.75 = 0.9.
		val s3 = 1.2f * factor
		buttonScale = s3; continueScale = s3; hitScale = s3; moreGamesScale = s3; primaryButton = s3
		rankLabelScale = s3; saveScale = s3; scoreScale = s3; statusTitleScale = s3; valueScale = s3
		welcomeScale = s3
		// The 1.3 tier; at 16:10 it is 1.3 × 0.85 = 1.105.
		val s4 = 1.3f * factor
		dialogTitleScale = s4; messageScale = s4; multiplayerScale = s4; onePlayerScale = s4; onlineScale = s4
		profileScale = s4; scoreTotalScale = s4; turnScale = s4
		val s5 = 1.4f * factor
		congratsScale = s5; howToTitle = s5; startButtonScale = s5; titleScale = s5
		// The largest tier: 1.5 by default and 1.5 × 0.75 = 1.125 on 4:3.
		val s6 = 1.5f * factor
		scorePopupScale = s6; winScale = s6
	}
}
