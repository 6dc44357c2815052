/*
 * Holds the general remote settings as private fields with defaults. Only getters read them back,
 * and the ad round cycle is clamped on the way out.
 */
package fendevik.studio.tictactoe.service.config;

/**
 * The general remote settings, filled by libGDX Json from the remote config; a missing key keeps
 * its default.
 */
public class GeneralConfig {
    private boolean isParentalControlStrongModeration = false;
    private boolean isConsentDialogUMP = true;
    /** An interstitial on every Nth round; callers take the round count modulo it, so at least 1. */
    private int showFullScreenAdDuringGameRoundCycle = 3;

    public boolean isParentalControlStrongModeration() {
        return isParentalControlStrongModeration;
    }

    public boolean isConsentDialogUMP() {
        return isConsentDialogUMP;
    }

    public int getShowFullScreenAdDuringGameRoundCycle() {
        // A remote value of 0 or -2 comes back as 1, so a modulo by it never divides by zero.
        return Math.max(1, showFullScreenAdDuringGameRoundCycle);
    }

    @Override
    public String toString() {
        return "GeneralConfig{strongModeration=" + isParentalControlStrongModeration + ", consentUMP=" + isConsentDialogUMP
                + ", adRoundCycle=" + showFullScreenAdDuringGameRoundCycle + "}";
    }
}
