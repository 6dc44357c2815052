// Stand-in for Firebase Remote Config: no server is reached. It answers the defaults it is given,
// or the values a test's own call or the start's `config` (setRemoteValue) put on the "server"; a fetch completes at once
// and activates those values.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public interface OnCompleteListener {
        void onComplete(boolean success);
    }

    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> remote = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized void setDefaultsAsync(Map<String, String> values) {
        defaults.clear();
        defaults.putAll(values);
    }

    /** A test's own call: the value the server holds for key. */
    public synchronized void setRemoteValue(String key, String value) {
        remote.put(key, value);
    }

    public void fetchAndActivate(OnCompleteListener listener) {
        synchronized (this) {
            // Fetches on every call; Firebase throttles to a minimum fetch interval.
            active.clear();
            active.putAll(remote);
        }
        // Always true; Firebase gives false when nothing new was activated.
        listener.onComplete(true);
    }

    public synchronized String getString(String key) {
        String value = active.get(key);
        if (value == null) value = defaults.get(key);
        return value == null ? "" : value;
    }
}
