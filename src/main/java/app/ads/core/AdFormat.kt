/*
 * Enumerates the ad formats the ad core distinguishes, three in all.
 */
package app.ads.core

enum class AdFormat {
    BANNER,
    INTERSTITIAL,
    REWARDED,
}
