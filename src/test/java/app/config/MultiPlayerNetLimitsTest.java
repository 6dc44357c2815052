/*
 * Feeds JSON configs to MultiPlayerNetLimitsManager and checks when online play stays open.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The online limits from the remote config: a game is counted once, whether it ends or is left. */
@RunWith(RobolectricTestRunner.class)
public class MultiPlayerNetLimitsTest {

    @Test
    public void oneGameADayCloses() {
        MultiPlayerNetLimitsManager limits = new MultiPlayerNetLimitsManager();
        limits.parseJsonConfig("{\"isEnabled\": true, \"maxTimePeriod\": \"DAY\", \"maxPlayedGames\": 1}");
        assertTrue(limits.isServiceAvailable());
        limits.endGame(); // no game started yet: nothing to count
        assertTrue(limits.isServiceAvailable());

        limits.startGame();
        limits.endGame();
        // A second endGame after a single startGame adds nothing, so the daily count stops at 1,
        // which is the limit.
        limits.endGame();
        // The count is kept under a key built from the period name.
        assertEquals(Integer.valueOf(1), limits.getPlayedGamesMap().get("playedOnlineGames:DAY"));
        assertFalse(limits.isServiceAvailable());
    }

    @Test
    public void disabledConfigClosesAndBadJsonKeepsDefaults() {
        MultiPlayerNetLimitsManager limits = new MultiPlayerNetLimitsManager();
        limits.parseJsonConfig("{\"isEnabled\": false}");
        assertFalse(limits.isServiceAvailable());
        // A failed parse does not keep the earlier disabled config: the manager goes back to its
        // defaults, which leave the service open.
        limits.parseJsonConfig("{not json");
        assertTrue(limits.isServiceAvailable());
    }
}
