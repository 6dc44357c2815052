package app.manager

/**
 * Which extra icons the main menu's bottom row shows.
 */
object BottomIconState {
    /** The unlock (shop) icon, until the full version is owned. */
    fun isShowUnlock() = !FeatureFlags.showFullVersionRow

    /** The rate icon, while the rate config shows it in the main menu. */
    fun isShowRate() = ServiceManager.getInstance().rateLimits.isIconVisible()
}
