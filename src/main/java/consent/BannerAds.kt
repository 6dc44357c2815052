/*
 * Passes visibility straight to the AdManager; this class keeps no state of its own.
 */
package consent

import com.veldenix.lib.ads.AdManager

/** The banner under the game view. */
class BannerAds(private val adManager: AdManager) {
    fun setVisible(visible: Boolean) = adManager.setBannerVisible(visible)
}
