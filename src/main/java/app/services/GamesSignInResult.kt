/*
 * Each value besides SUCCEED names a reason the check or sign-in did not succeed.
 */
package app.services

/** The answer of a game-services check or sign-in. */
enum class GamesSignInResult {
    SUCCEED, FAILED, NO_NETWORK, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED
}
