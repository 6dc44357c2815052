/*
 * Tracks the device's default network through a ConnectivityManager callback and exposes one
 * Boolean telling whether it can reach the internet. Each callback event replaces a field of an
 * immutable CurrentNet snapshot held in a MutableStateFlow, and observeState maps every snapshot
 * through isUsable. startListening resets the snapshot and registers the callback. stopListening
 * clears the listening flag and unregisters it, so while stopped, observers see false. Both check
 * isListening first, so repeated calls neither register nor unregister the callback twice.
 */
package app.consent

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import app.settings.DebugLog

class NetworkStateMonitor(
    private val context: Context,
    private val coroutineScope: CoroutineScope,
) {

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val callback = ConnectivityCallback()
    /**
     * This starts as not listening, so observers see false until startListening runs.
     */
    private val state = MutableStateFlow(initialState())

    fun observeState(): StateFlow<Boolean> {
        // Each call builds a new StateFlow, which is kept active only while it has subscribers.
        // Its first value is taken from the current snapshot.
        return state.map { it.isUsable() }
            .stateIn(
                scope = coroutineScope,
                started = SharingStarted.WhileSubscribed(),
                initialValue = state.value.isUsable()
            )
    }

    fun startListening() {
        DebugLog.log("startListenNetworkState: ${state.value}")
        if (state.value.isListening) return

        // The state is reset before registering. Capabilities left over from an earlier session
        // are dropped, and events the callback delivers right after registering land on the fresh
        // snapshot instead of being wiped by the reset.
        state.update { initialState().copy(isListening = true) }
        connectivityManager.registerDefaultNetworkCallback(callback)
    }

    fun stopListening() {
        DebugLog.log("stopListenNetworkState: ${state.value}")
        if (state.value.isListening.not()) return

        // Only the flag changes, but that alone makes isUsable false; the next startListening
        // resets the other fields.
        state.update { it.copy(isListening = false) }
        connectivityManager.unregisterNetworkCallback(callback)
    }

    private fun CurrentNet.isUsable(): Boolean {
        // All four checks must pass. For example, an available, unblocked Wi-Fi network with
        // INTERNET but without VALIDATED, such as one behind a sign-in portal, gives false.
        return isListening
            && isAvailable
            && isBlocked.not()
            && networkCapabilities.hasInternetCapability()
    }

    private fun NetworkCapabilities?.hasInternetCapability(): Boolean {
        // A null value, which is what onLost and onUnavailable leave behind, counts as no
        // internet. Other transports, such as Bluetooth, are rejected even when validated.
        return this != null
            && hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            && hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            && (hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            || hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            || hasTransport(NetworkCapabilities.TRANSPORT_VPN))
    }

    private inner class ConnectivityCallback : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            // Capabilities arrive separately through onCapabilitiesChanged, so usability waits for
            // both callbacks.
            state.update { it.copy(isAvailable = true) }
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            state.update { it.copy(isBlocked = blocked) }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            state.update { it.copy(networkCapabilities = networkCapabilities) }
        }

        override fun onLost(network: Network) {
            // isBlocked is kept as it was; only the next blocked-status event changes it.
            state.update { it.copy(networkCapabilities = null, isAvailable = false) }
        }

        override fun onUnavailable() {
            state.update { it.copy(networkCapabilities = null, isAvailable = false) }
        }
    }

    private fun initialState(): CurrentNet {
        return CurrentNet(
            isListening = false,
            networkCapabilities = null,
            isAvailable = false,
            isBlocked = false,
        )
    }

    /**
     * This is an immutable snapshot. Every change goes through copy inside state.update, so
     * observers never see a half-updated value.
     */
    private data class CurrentNet(
        val isListening: Boolean,
        val networkCapabilities: NetworkCapabilities?,
        val isAvailable: Boolean,
        val isBlocked: Boolean,
    )
}
