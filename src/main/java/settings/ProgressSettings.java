/*
 * Guards one private preferences file behind a process-wide switch: init opens the file,
 * setEnabled opens or closes the gate, and release closes both. Every method holds the instance
 * lock, so a read or write never runs halfway through release.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The saved progress (stats, unlocked sets, username, leaderboard points) kept on the device.
 * Until init and setEnabled(true), and after release, reads answer null and writes are dropped.
 */
public final class ProgressSettings {
    private static final ProgressSettings INSTANCE = new ProgressSettings();

    private SharedPreferences prefs;
    private boolean enabled;

    private ProgressSettings() {
    }

    public static ProgressSettings getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        prefs = context.getSharedPreferences("progress", Context.MODE_PRIVATE);
    }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized String getString(String key) {
        return enabled && prefs != null ? prefs.getString(key, null) : null;
    }

    public synchronized void putString(String key, String value) {
        if (enabled && prefs != null) prefs.edit().putString(key, value).apply();
    }

    /**
     * After release, setEnabled(true) alone is not enough; init must run again before reads and
     * writes work.
     */
    public synchronized void release() {
        enabled = false;
        prefs = null;
    }
}
