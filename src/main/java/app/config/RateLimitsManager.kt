/*
 * Holds the rate-limits config parsed from JSON, using the default on failure or a null result.
 * The feature counts as available when it is enabled and the current region, if known, is not in
 * the disabled regions. The main-menu icon also needs isShowIconInMainMenu, which
 * hideIconInMainMenu clears only in memory until the next parse replaces config.
 */
package app.config

import app.settings.DebugLog
import app.settings.Localizer
import com.badlogic.gdx.utils.Json
import fendevik.studio.tictactoe.service.config.RateLimitsConfig

class RateLimitsManager {

    var config: RateLimitsConfig = RateLimitsConfig()
        private set

    fun hideIconInMainMenu() {
        config.isShowIconInMainMenu = false
    }

    fun isAvailable(): Boolean {
        if (config.isEnabled) {
            Localizer.currentRegion()?.let {
                if (config.disabledRegions?.contains(it) == true) return false
            }
            return true
        }
        return false
    }

    fun isIconVisible(): Boolean {
        return isAvailable() && config.isShowIconInMainMenu
    }

    fun parseJsonConfig(strJson: String) {
        DebugLog.log {"RateLimitsConfigManager convertJson = $strJson"}

        val json = Json()

        config = try {
            json.fromJson(
                RateLimitsConfig::class.java,
                strJson
            )!!
        } catch (e: Exception) {
            DebugLog.logException(e)
            RateLimitsConfig()
        }

        DebugLog.log {"RateLimitsConfigManager config = $config" }
    }
}
