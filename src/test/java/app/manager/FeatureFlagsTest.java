/*
 * Checks that FeatureFlags purchases round-trip through one in-memory Preferences object. A fresh
 * instance starts with rate-me unblocked and picks up the hint-and-undo unlock on load. A
 * full-version save, read back into the first instance, makes it ad-free without setting the
 * no-ads flag.
 */
package app.manager;

import static org.junit.Assert.*;

import com.badlogic.gdx.Preferences;

import org.junit.Test;

import app.TestStandIns;

public class FeatureFlagsTest {

    @Test
    public void purchasesSurviveSaveAndLoad() {
        Preferences prefs = TestStandIns.memoryPrefs();
        FeatureFlags bought = new FeatureFlags();
        bought.markHitAndUndoUnlocked();
        bought.save(prefs);

        FeatureFlags loaded = new FeatureFlags();
        assertFalse(loaded.isRateMeBlocked());
        loaded.load(prefs);
        // hints and undos need no ad any more, but ads stay until no-ads or the full version is bought
        assertTrue(loaded.isRateMeBlocked());
        assertFalse(loaded.isAdFree());

        loaded.markFullVersion();
        loaded.save(prefs);
        bought.load(prefs);
        assertTrue(bought.isAdFree());
        assertFalse(bought.isNoAdsEnabled());
    }
}
