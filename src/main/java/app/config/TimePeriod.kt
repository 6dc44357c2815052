/*
 * These are the periods over which online games and minutes are counted, and their names appear in
 * preference keys.
 */
package app.config

enum class TimePeriod {
    ALL_TIME, DAY, CURR_MONTH
}
