/*
 * Consent states in the ad core, mapped from GameSettings.ConsentStatus by toConsentState.
 */
package app.ads.core

enum class ConsentState {
    UNKNOWN,
    NOT_REQUIRED,
    SHOW_DIALOG,
    AGREED,
    DISAGREED,
}
