/*
 * A plain three-value enum with no data; callers pass it to choose which ad to request.
 */
package app.settings;

/**
 * The ad kinds the game asks the ads service for. app.ads.core.AdFormat holds the same constants,
 * but the callers name this one.
 */
public enum AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
