/*
 * Defines what an object with its own coroutine scope must expose, plus the pair of calls that
 * start and stop its subscription.
 */
package app.base

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope

/** A coroutine scope of its own (parent job and exception handler) that subscribes to a data source. */
interface ContextProvider : CoroutineScope {
    val parentJob: CompletableJob
    val exceptionHandler: CoroutineExceptionHandler

    fun subscribe()

    fun unsubscribe()
}
