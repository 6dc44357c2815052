// Stand-in for the AdMob ad listener (play-services-ads): callbacks of an ad's life.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * Lacks the library's other callbacks, such as onAdOpened.
     */
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
