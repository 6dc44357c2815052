package app.ads.core

// Per provider: lower bound and optional upper bound (null means open-ended)
val providerVersionRanges: Map<AdMediationProvider, Pair<Int?, Int?>> = mapOf(
        AdMediationProvider.Awesome to Pair(19, null),
        AdMediationProvider.UnityAds to Pair(19, null),
        AdMediationProvider.Kidoz to Pair(17, null),
        AdMediationProvider.UnityAdsMediation to Pair(21, 30),
        AdMediationProvider.AdmobMediation to Pair(19, null)
)
