/*
 * Builds AdMob ad requests and ad unit ids through default methods, so each class implementing the
 * interface shares them. A request carries network extras only when the AdmobMediation entry in
 * MediationExtras.extras is a Bundle; in every other case a request without extras is built. Unit
 * ids join the publisher id and a unit id from AdIdProvider.
 */
package app.ads.core

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.ads.mediation.unity.UnityMediationAdapter
import app.settings.AdIdProvider
import com.google.android.gms.ads.AdRequest

interface AdsHelper {

    fun buildAdRequest(): AdRequest {
        val admobExtras = MediationExtras.extras[AdMediationProvider.AdmobMediation]
        // A missing entry and a non-Bundle entry both end in a request without extras; the null
        // branch gets it through the fallback on the return line.
        val adRequest = when (admobExtras) {
            null -> null
            is Bundle -> {
                // The same extras bundle is handed to both the AdMob and the Unity mediation adapter
                AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter::class.java, admobExtras)
                    .addNetworkExtrasBundle(
                        UnityMediationAdapter::class.java,
                        admobExtras
                    )
                    .build()
            }
            else -> AdRequest.Builder().build()
        }

        return adRequest ?: AdRequest.Builder().build()
    }

    fun getPrimaryAdUnitId(): String {
        // For example, publisher 123 and unit 456 give ca-app-pub-123/456; the secondary id is
        // built the same way.
        return "ca-app-pub-" + AdIdProvider.getPublisherId() + "/" + AdIdProvider.getPrimaryAdUnitId()
    }

    fun getSecondaryAdUnitId(): String {
        return "ca-app-pub-" + AdIdProvider.getPublisherId() + "/" + AdIdProvider.getSecondaryAdUnitId()
    }
}
