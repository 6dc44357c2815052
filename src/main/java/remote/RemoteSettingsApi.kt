/*
 * Declares the status, start, fetch and description calls for the remote configuration.
 */
package remote

/** The remote configuration service ServiceManager fetches the limits and links from. */
interface RemoteSettingsApi {
    fun getStatus(): RemoteConfigStatus
    fun initialize()
    fun fetchConfig()
    fun describe(): String
}
