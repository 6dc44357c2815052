/*
 * Receives ad load and show failures per provider; loadAttempted defaults to true, the callback to
 * null.
 */
package app.ads.listener

import app.ads.core.AdMediationProvider

interface AdFailureListener {
    fun onFailedToLoad(mediationProvider: AdMediationProvider, loadAttempted: Boolean = true)
    fun onFailedToShow(mediationProvider: AdMediationProvider, callback: (() -> Unit)? = null)
}
