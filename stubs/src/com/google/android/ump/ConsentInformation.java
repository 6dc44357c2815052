// Stand-in for Google's User Messaging Platform (UMP) consent: no form is shown and nobody answers
// it. The consent status stays as it is until a test's own call (setConsentStatus) changes it.
package com.google.android.ump;

import android.app.Activity;

public class ConsentInformation {
    public enum ConsentStatus {UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED}

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(ConsentStatus status);
    }

    private static final ConsentInformation instance = new ConsentInformation();

    private ConsentStatus status = ConsentStatus.UNKNOWN;

    public static ConsentInformation getInstance(Activity activity) {
        return instance;
    }

    /** A test's own call: the user's answer. */
    public synchronized void setConsentStatus(ConsentStatus status) {
        this.status = status;
    }

    public synchronized ConsentStatus getConsentStatus() {
        return status;
    }

    public void loadAndShowConsentFormIfRequired(Activity activity, OnConsentFormDismissedListener listener) {
        // Answers at once even when the status is REQUIRED; UMP would first show its form and wait
        // for the user.
        listener.onConsentFormDismissed(getConsentStatus());
    }
}
