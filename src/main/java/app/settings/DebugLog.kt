/*
 * Every write goes through Gdx.app with ?., so nothing is written and nothing fails while no
 * libGDX application exists yet.
 */
package app.settings

import com.badlogic.gdx.Gdx

/**
 * The game's debug log through libGDX's Gdx.app (tag "xo"). Messages are written only while
 * [enabled]; the lambda forms build their message only then. Exceptions are always written.
 */
object DebugLog {
    private const val TAG = "xo"

    @JvmField
    var enabled = false

    /** The same log, for callers that reach it through an instance. */
    @JvmField
    val instance = DebugLog

    @JvmStatic
    fun log(msg: String) = log(TAG, msg)

    @JvmStatic
    fun log(tag: String, msg: String) {
        if (enabled) Gdx.app?.log(tag, msg)
    }

    @JvmStatic
    fun log(msg: () -> String) {
        if (enabled) log(TAG, msg())
    }

    /** Writes the exception, with its stack trace when withStack. */
    @JvmStatic
    @JvmOverloads
    fun logException(e: Throwable, withStack: Boolean = true) {
        // It logs at error level and does not check enabled, so exceptions appear even while debug
        // logging is off.
        if (withStack) Gdx.app?.error(TAG, e.toString(), e) else Gdx.app?.error(TAG, e.toString())
    }
}
