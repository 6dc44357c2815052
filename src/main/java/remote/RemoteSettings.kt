/*
 * Wraps Firebase Remote Config. initialize sets an empty JSON object as each key's default.
 * fetchConfig fetches and activates, then hands each key's string to its ServiceManager store. The
 * status field records the last step reached.
 */
package remote

import app.manager.ServiceManager
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * The remote configuration through Firebase Remote Config. A fetch hands each fetched JSON value
 * to its store in ServiceManager; an empty object stands for a store's own defaults.
 */
class RemoteSettings : RemoteSettingsApi {
    /**
     * Volatile because the fetch callback sets it on a thread other than the one that reads it.
     */
    @Volatile
    private var status = RemoteConfigStatus.NOT_INITIALIZED

    private val config get() = FirebaseRemoteConfig.getInstance()

    override fun getStatus() = status

    override fun initialize() {
        config.setDefaultsAsync(listOf(LINKS, NET_LIMITS, RATE_LIMITS, GENERAL).associateWith { "{}" })
        status = RemoteConfigStatus.INITIALIZED
    }

    override fun fetchConfig() {
        config.fetchAndActivate { success ->
            if (success) {
                // The stores are filled before status turns FETCHED, so a reader that sees FETCHED
                // sees them applied.
                val manager = ServiceManager.getInstance()
                manager.applyLinksJson(config.getString(LINKS))
                manager.applyNetLimitsJson(config.getString(NET_LIMITS))
                manager.applyRateLimitsJson(config.getString(RATE_LIMITS))
                manager.applyGeneralConfigJson(config.getString(GENERAL))
            }
            // On failure no store is touched, and each keeps what it had.
            status = if (success) RemoteConfigStatus.FETCHED else RemoteConfigStatus.FAILED
        }
    }

    override fun describe() = "RemoteSettings status=$status"

    private companion object {
        const val LINKS = "links_config"
        const val NET_LIMITS = "multiplayer_net_limits_config"
        const val RATE_LIMITS = "rate_limits_config"
        const val GENERAL = "general_config"
    }
}
