/*
 * Holds one eagerly created interstitial ad for the whole app. initAd must run first with an
 * activity; until then loadAd and showAd do nothing and isReadyToShow reports false.
 */
package fendevik.studio.libs;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class FullScreenAd {
	private static FullScreenAd instance = new FullScreenAd();
	private InterstitialAd interstitial;

	private FullScreenAd() {

	}

	public static FullScreenAd getInstance() {
		return instance;
	}

	public void initAd(Activity activityContext) {
		// Create ad
		interstitial = new InterstitialAd(activityContext);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		
		// Set ad listener
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				Log.d("ad listener onAdClosed");
				// Requesting the next ad as soon as one closes keeps an ad ready for the following
				// showAd.
				loadAd();
			}
		});
	}

	public void loadAd() throws NullPointerException {
		// request ad
		AdRequest adRequest = new AdRequest.Builder().build();

		// start loading ad
		if (interstitial != null)
			interstitial.loadAd(adRequest);
		Log.d("load full screen ad finished");
	}

	public void showAd() throws NullPointerException {
		if (interstitial != null) {
			// An ad that is still loading is skipped silently, not queued.
			if (interstitial.isLoaded()) {
				Log.d("showing full screen ad");
				interstitial.show();
			}
		} else {
			Log.d("cann't show full screen ad");
		}
	}

	public boolean isReadyToShow() throws NullPointerException {
		if (interstitial == null)
			return false;

		return interstitial.isLoaded();
	}
}
