/*
 * Decides whether online multiplayer may be offered, using a parsed remote config, the user's
 * region and counts of games and minutes played per time period. startGame records the start time
 * and today's date, and endGame then adds one game and the rounded minutes to every period, once
 * per started game. reset and loadFromSettings clear the day and month counters when the stored
 * date falls in an earlier period. Counters and the last date are kept in libGDX Preferences under
 * keys built by periodKey.
 */
package app.config

import app.manager.FeatureFlags
import app.manager.ServiceManager
import app.settings.DebugLog
import app.settings.Localizer
import com.badlogic.gdx.utils.Json
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.badlogic.gdx.Preferences
import fendevik.studio.tictactoe.service.config.MultiPlayerNetLimitsConfig

class MultiPlayerNetLimitsManager {

    var config: MultiPlayerNetLimitsConfig = createDefaultConfig()
        private set
    /**
     * A "dd-MM-yy" date string, which stays null until it is loaded or a game starts. When loaded
     * from preferences with no stored value, it can be the empty string.
     */
    private var lastDatePlayed: String? = null

    /**
     * Zero means no game has been started on this instance, and endGame then ignores the call.
     */
    private var startMillis: Long = 0
    private var gameEnded: Boolean = false

    /**
     * All three periods are keys from construction on, so the !! lookups below always find a
     * value.
     */
    private val playedGames = mutableMapOf(
        TimePeriod.ALL_TIME to 0,
        TimePeriod.DAY to 0,
        TimePeriod.CURR_MONTH to 0
    )
    private val playedMinutes = mutableMapOf(
        TimePeriod.ALL_TIME to 0,
        TimePeriod.DAY to 0,
        TimePeriod.CURR_MONTH to 0
    )

    val isGameEnded: Boolean
        get() = gameEnded

    /**
     * Computed once when the manager is created, so it stays the same for the life of the
     * instance.
     */
    val todayDate: String = SimpleDateFormat("dd-MM-yy", Locale.getDefault()).format(Date())

    /**
     * Yields keys such as "playedOnlineGames:DAY". These match the keys that loadFromSettings
     * reads, because an enum's string form is its name.
     */
    fun getPlayedGamesMap(): Map<String, Int> = playedGames.prefixKeys(GAMES_KEY)

    fun getPlayedMinutesMap(): Map<String, Int> =
        playedMinutes.prefixKeys(MINUTES_KEY)

    private fun createDefaultConfig() = MultiPlayerNetLimitsConfig(
        true,
        null,
        null,
        0,
        0,
        null
    )

    val isServiceAvailable: Boolean
        get() {
            DebugLog.log {
                "MultiPlayerNetLimitsConfigManager isServiceAvailable: " +
                        "today=$todayDate, " +
                        "disabledRegions=${config.disabledRegions}, " +
                        "lastDatePlayedOnline=$lastDatePlayed, " +
                        "playedOnlineGames=$playedGames,, " +
                        "playedOnlineMinutes=$playedMinutes, " +
                        "maxTimePeriod=${config.maxTimePeriod}"
            }

            // When the feature flag is on, all other checks are skipped.
            if (FeatureFlags.isEnabled())
                return true

            if (!config.isEnabled) return false

            // The region check applies only when a region is known.
            Localizer.currentRegion()?.let {
                if (config.disabledRegions?.contains(it) == true) return false
            }

            // Limits apply only when a period is configured, and a limit of 0 disables that kind
            // of limit. Example: with maxPlayedGames 5 and period DAY, a DAY count of 5 makes the
            // service unavailable.
            config.maxTimePeriod?.let {timePeriod ->
                if (config.maxPlayedGames != 0 && playedGames[timePeriod]!! >= config.maxPlayedGames)
                    return false
                if (config.maxPlayedMinutes != 0 && playedMinutes[timePeriod]!! >= config.maxPlayedMinutes)
                    return false
            }

            return true
        }

    private fun resetDailyCounters(){
        // This is an exact string comparison, so any other stored day, including a null one,
        // clears the day counters.
        if (todayDate != lastDatePlayed) {
            playedGames[TimePeriod.DAY] = 0
            playedMinutes[TimePeriod.DAY] = 0
        }
    }

    private fun resetMonthlyCounters(){
        // "dd-MM-yy": from index 3 on is the month and year
        if (todayDate.substring(3) != lastDatePlayed?.substring(3)) {
            playedGames[TimePeriod.CURR_MONTH] = 0
            playedMinutes[TimePeriod.CURR_MONTH] = 0
        }
    }

    /**
     * Clears the day's and the month's counters once their period has passed; with no date stored
     * yet nothing has been counted.
     */
    fun reset() {
        if (lastDatePlayed.isNullOrEmpty()) return
        resetDailyCounters()
        resetMonthlyCounters()
    }

    private fun Map<TimePeriod, Int>.prefixKeys(prefix: String): Map<String, Int> {
        return mapKeys { (period, _) -> periodKey(period, prefix) }
    }

    fun loadFromSettings(prefs: Preferences) {
        // Missing values come back from Preferences as an empty string or 0.
        lastDatePlayed = prefs.getString(LAST_DATE_PLAYED_ONLINE_KEY)

        for (key in playedGames.keys) {
            playedGames[key] = prefs.getInteger(
                "$GAMES_KEY:$key"
            )
            playedMinutes[key] = prefs.getInteger(
                "$MINUTES_KEY:$key"
            )
        }

        // Clearing is only needed when something was counted. A stored date from an earlier day or
        // month then zeroes that period.
        if (playedGames[TimePeriod.DAY] != 0 || playedMinutes[TimePeriod.DAY] != 0) {
            resetDailyCounters()
        }

        if (playedGames[TimePeriod.CURR_MONTH] != 0 || playedMinutes[TimePeriod.CURR_MONTH] != 0) {
            resetMonthlyCounters()
        }

        DebugLog.log {
            "MultiPlayerNetLimitsConfigManager loadFromSettings: " +
                    "lastDate=$lastDatePlayed, " +
                    "playedOnlineGames=$playedGames, " +
                    "playedOnlineMinutes=$playedMinutes"
        }
    }

    fun saveSettings(prefs: Preferences) {
        // Today's date is written even if no game was played today, so the next load compares
        // counters against the day of saving.
        prefs.putString(LAST_DATE_PLAYED_ONLINE_KEY, todayDate)
        prefs.put(getPlayedGamesMap())
        prefs.put(getPlayedMinutesMap())

        DebugLog.log {
            "MultiPlayerNetLimitsConfigManager saveSettings: " +
                    "lastDate=$todayDate, " +
                    "playedOnlineGames=$playedGames, " +
                    "playedOnlineMinutes=$playedMinutes"
        }
    }

    fun markGameEnded() {
        gameEnded = true
    }

    fun onOnlineGameFinished(){
        // Elapsed time is rounded to whole minutes. Example: 150 s is 2.5 min, which rounds to 3,
        // and 89 s rounds to 1.
        val roundPlayedTimeMinutes =
            Math.round((System.currentTimeMillis() - startMillis) / 1000.0f / 60)

        // Every period, including ALL_TIME, gets the same increment.
        for ((key, v) in playedMinutes.entries) {
            playedMinutes[key] = v + roundPlayedTimeMinutes
        }

        for ((key, v) in playedGames.entries) {
            playedGames[key] = v + 1
        }

        DebugLog.log {
            "MultiPlayerNetLimitsConfigManager onOnlineGameFinished " +
                    "roundPlayedTimeMinutes=$roundPlayedTimeMinutes, " +
                    "playedOnlineMinutes=$playedMinutes, " +
                    "playedOnlineGames=$playedGames"
        }
    }

    fun startGame() {
        startMillis = System.currentTimeMillis()
        lastDatePlayed = todayDate

        // Clearing the flag lets endGame count this new game.
        gameEnded = false
    }

    fun parseJsonConfig(strJson: String) {
        DebugLog.log {"MultiPlayerNetLimitsConfigManager convertJson = $strJson"}

        val json = Json()

        config = try {
            json.fromJson(
                MultiPlayerNetLimitsConfig::class.java,
                strJson
            )!!
        } catch (e: Exception) {
            DebugLog.logException(e)
            createDefaultConfig()
        }

        // With no lifespan given, the multiplayer API's timeout is left as it was.
        config.createdRoomLifespanMinutes?.let {
            ServiceManager.getInstance().multiPlayerApi.
            setTimeout(it.toInt())}

        DebugLog.log {"MultiPlayerNetLimitsConfigManager converted config = $config" }
    }

    /**
     * A game ends, by its last round or by leaving: it is counted once, and only when it started.
     */
    fun endGame() {
        // The gameEnded check keeps a second end call from counting twice. The startMillis check
        // skips games that never started.
        if (gameEnded || startMillis == 0L) return
        markGameEnded()
        onOnlineGameFinished()
    }

    companion object {
        /**
         * These keys must stay the same between saveSettings and loadFromSettings, or stored
         * counters will no longer be found.
         */
        private const val GAMES_KEY = "playedOnlineGames"
        private const val MINUTES_KEY = "playedOnlineMinutes"
        private const val LAST_DATE_PLAYED_ONLINE_KEY = "lastDatePlayedOnline"
    }
}
