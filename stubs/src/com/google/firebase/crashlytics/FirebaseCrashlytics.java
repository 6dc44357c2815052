// Stand-in for Firebase Crashlytics: no server is reached; it keeps the exceptions it is sent while
// collection is enabled (it is by default).
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<Throwable> recorded = new ArrayList<>();
    private boolean collectionEnabled = true;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void recordException(Throwable throwable) {
        // Adds a null throwable too; Crashlytics ignores null with a warning.
        if (collectionEnabled) recorded.add(throwable);
    }
}
