/*
 * Names the mediation providers used as keys for extras, version ranges and failure reports.
 */
package app.ads.core

enum class AdMediationProvider {
    IronSrc,
    UnityAds,
    UnityAdsMediation,
    Kidoz,
    Awesome,
    AdmobMediation,
}
