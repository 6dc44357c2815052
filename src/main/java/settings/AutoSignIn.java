/*
 * Holds one process-wide silent sign-in flag. register loads it from the activity's private
 * preferences, callers change the public field, and unregister saves it for the next run.
 */
package settings;

import android.app.Activity;
import android.content.Context;

/**
 * Whether the next start signs in silently: true after an interactive sign-in succeeded, false
 * after one failed. Read from the activity's preferences on register, written back on unregister.
 */
public final class AutoSignIn {
    private static final AutoSignIn INSTANCE = new AutoSignIn();
    private static final String PREFS = "auto_sign_in";

    public boolean signInAuto;

    private AutoSignIn() {
    }

    public static AutoSignIn getInstance() {
        return INSTANCE;
    }

    public void register(Activity activity) {
        // The preferences file name doubles as the key, and a first run with nothing saved reads
        // false.
        signInAuto = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(PREFS, false);
    }

    public void unregister(Activity activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(PREFS, signInAuto).apply();
    }
}
