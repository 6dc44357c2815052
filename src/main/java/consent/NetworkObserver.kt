/*
 * start and stop flip the observing flag atomically, so repeated calls do nothing. start
 * subscribes to the monitor's state flow in a coroutine, and stop cancels it. Each state is stored
 * in a volatile field for isNetworkOnline before onChange runs, on the emitting thread because of
 * the Unconfined dispatcher.
 */
package consent

import android.content.Context
import app.consent.NetworkStateMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Follows the default network through NetworkStateMonitor while started (API 24+), keeping the
 * last usable state and passing each one to onChange.
 */
class NetworkObserver(context: Context) {
    /**
     * With a SupervisorJob, a failing collector does not cancel the scope, so later starts can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
    private val monitor = NetworkStateMonitor(context, scope)
    private val state = monitor.observeState()
    private val observing = AtomicBoolean(false)
    private var job: Job? = null

    @Volatile
    private var online = false

    @Volatile
    var onChange: ((Boolean) -> Unit)? = null

    fun start() {
        if (observing.getAndSet(true)) return
        monitor.startListening()
        job = scope.launch {
            state.collect {
                online = it
                onChange?.invoke(it)
            }
        }
    }

    fun stop() {
        if (!observing.getAndSet(false)) return
        job?.cancel()
        monitor.stopListening()
    }

    fun isObserving(): AtomicBoolean = observing

    fun isNetworkOnline(): Boolean = online
}
