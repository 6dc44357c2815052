/*
 * The stages RemoteSettings passes through: set up, then fetched or failed.
 */
package remote

enum class RemoteConfigStatus { NOT_INITIALIZED, INITIALIZED, FETCHED, FAILED }
