// Stand-in for Play In-App Review: no review sheet opens. A review flow completes at once, as the
// real one does whether or not the user rated; it counts the flows it was asked to launch.
package com.google.android.play.core.review;

import android.app.Activity;

public class ReviewManager {
    public interface OnCompleteListener {
        void onComplete(boolean success);
    }

    private static final ReviewManager instance = new ReviewManager();

    public int launchedFlows;

    public static ReviewManager create(Activity activity) {
        return instance;
    }

    public void launchReviewFlow(Activity activity, OnCompleteListener listener) {
        synchronized (this) {
            launchedFlows++;
        }
        // Calls back before returning; Play answers later on the main thread.
        listener.onComplete(true);
    }
}
