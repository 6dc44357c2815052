// Stand-in for Firebase Analytics: no server is reached; it keeps the events and user properties it
// is sent while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final List<String> events = new ArrayList<>();
    public final Map<String, String> userProperties = new HashMap<>();
    private boolean collectionEnabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Objects.requireNonNull(context);
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        // Keeps only the name and the bundle's event string; Firebase logs every parameter in the
        // bundle.
        if (collectionEnabled) events.add(name + (params == null ? "" : " " + params.getString("event")));
    }

    public synchronized void setUserProperty(String name, String value) {
        if (collectionEnabled) userProperties.put(name, value);
    }
}
