/*
 * The answer comes from the full-version flag alone; the other store items never change it.
 */
package app.manager

/**
 * The unlock dialog offers its Buy button beside the rewarded video while the store still has
 * something to sell: until the full version is owned.
 */
object RewardedAds {
    @JvmStatic
    fun isAvailable() = !FeatureFlags.showFullVersionRow
}
