/*
 * Parses a JSON string into a GeneralConfig with libGDX's Json, falling back to a default
 * GeneralConfig when parsing throws or returns null. Whichever config results, its
 * parental-control strong-moderation flag is then passed to GameSettings.limitFreeItems.
 */
package app.config

import app.settings.DebugLog
import app.settings.GameSettings
import com.badlogic.gdx.utils.Json
import fendevik.studio.tictactoe.service.config.GeneralConfig

class GeneralConfigManager {

    var config: GeneralConfig = GeneralConfig()
        private set

    fun parseJsonConfig(strJson: String) {

        DebugLog.log {
            "parseJsonGeneralConfig convertJson = $strJson"
        }

        val json = Json()

        config = try {
            // A null result makes !! throw a NullPointerException, which the catch below also
            // turns into the default config.
            json.fromJson(
                GeneralConfig::class.java,
                strJson
            )!!
        } catch (e: Exception) {
            DebugLog.logException(e, false)
            GeneralConfig()
        }

        DebugLog.log {
            "parseJsonGeneralConfig config = $config"
        }

        GameSettings.getInstance().limitFreeItems(config.isParentalControlStrongModeration)
    }
}
