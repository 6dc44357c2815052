/*
 * Sends Google Analytics hits from the application object: button clicks go out as UI/click events
 * labelled by the caller, and screen names go out as app views. Each send first asks getTracker
 * for a tracker, and any failure is passed to Log.e instead of being thrown.
 */
package fendevik.studio.libs;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fendevik.studio.tictactoe.R;

public class Analytics extends Application {	
		public void sendBtnClickedEvent(Context context, String label) {
		try {
			Tracker t = getTracker();
			t.send(new HitBuilders.EventBuilder()
				.setCategory("UI").setAction("click").setLabel(label)
					.build());
		} catch (Exception e) {
			Log.e(e);
		}
	} 
	
	public void sendScreenViewEvent(final String screenName) {
		try {
			Tracker t = getTracker();
			t.setScreenName(screenName);
			t.send(new HitBuilders.AppViewBuilder().build());
		} catch (Exception e) {
			Log.e(e);
		}
    }
	
	synchronized public Tracker getTracker() {
		Tracker ga = null;
		try {
			// A new tracker is built from the analytics XML on every call. On failure null is
			// returned, and the senders' catch blocks absorb the exception that follows.
			ga = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		} catch (Exception e) {
			Log.e(e);
		}
		return ga;
	}
}
