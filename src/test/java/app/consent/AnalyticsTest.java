/*
 * Checks that an exception recorded through the shared Analytics instance, before init runs,
 * reaches Crashlytics.
 */
package app.consent;

import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** The launcher's crash handler records through Analytics before onCreate has run init. */
    @Test
    public void recordsExceptionsBeforeInit() {
        Throwable crash = new IllegalStateException("setup failed");
        // The assert reads the throwable back from the recorded collection on the Crashlytics
        // instance.
        Analytics.sharedInstance.getInstance().recordException(crash);
        assertTrue(FirebaseCrashlytics.getInstance().recorded.contains(crash));
    }
}
