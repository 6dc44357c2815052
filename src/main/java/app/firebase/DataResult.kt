/*
 * Wraps each update from a watched database path so a listener can handle a value and a
 * cancellation in one when.
 */
package app.firebase

/** One report of an observed database path: its value, or that the server stopped the listening. */
sealed class DataResult<out T> {
    class Success<T>(val value: T?) : DataResult<T>()

    object Cancelled : DataResult<Nothing>()
}
