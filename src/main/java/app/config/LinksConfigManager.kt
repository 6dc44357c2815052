/*
 * Parses a JSON string into a LinksConfig with libGDX's Json and keeps it in config, which only
 * this class can replace. If parsing throws or returns null, the exception is logged and a default
 * LinksConfig is used instead.
 */
package app.config

import app.settings.DebugLog
import com.badlogic.gdx.utils.Json
import fendevik.studio.tictactoe.service.config.LinksConfig

class LinksConfigManager {

    var config: LinksConfig = LinksConfig()
        private set

    fun parseJsonConfig(strJson: String) {
        DebugLog.log {"parseJsonLinksConfig convertJson = $strJson"}

        val json = Json()

        config = try {
            json.fromJson(
                LinksConfig::class.java,
                strJson
            )!!
        } catch (e: Exception) {
            DebugLog.logException(e)
            LinksConfig()
        }

        DebugLog.log {"parseJsonLinksConfig config = $config" }
    }
}
