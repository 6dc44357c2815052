/*
 * Builds preference keys in the form key:PERIOD, for example "playedOnlineGames:DAY".
 */
package app.config

fun periodKey(period: TimePeriod, key: String): String = formatKey(period, key)

private fun formatKey(
    period: TimePeriod,
    key: String
) = "$key:${period.name}"
