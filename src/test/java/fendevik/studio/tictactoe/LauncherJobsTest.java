/*
 * Starts the libGDX game through AndroidLauncher with host.Start and checks which scene each step
 * shows. Stored preferences choose between a first start, a later start and a failing setup. One
 * test runs a launcher without a game view through a full pause, stop, restart and resume cycle.
 */
package fendevik.studio.tictactoe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import app.settings.GameSettings;
import host.Start;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The libGDX game's start, through AndroidLauncher and the GL-thread driver. */
@RunWith(RobolectricTestRunner.class)
public class LauncherJobsTest {
    /**
     * The preferences file that Start.store writes to and the game's settings read.
     */
    private static final String PREFS = "TicTacToe_Blocks_Settings";

    @After
    public void dropCrashHandler() { // the launcher's handler would end the test JVM for a later test's thread
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void firstStartAsksAgeThenConsentThenShowsMenu() {
        Start s = Start.launch(AndroidLauncher.class);
        assertTrue(s.run("frames 1").contains("scene AgeChoiceScene\n  How old are you?"));
        // The two digit taps enter age 25.
        assertTrue(s.run("tap 2; tap 5; tap Continue").contains("scene ConsentScene"));
        String menu = s.run("tap Accept");
        assertTrue(menu, menu.contains("scene MainMenuScene\n  [One player]\n  [Two players]"));
        // The choices are kept in the GameSettings singleton.
        assertEquals(25, GameSettings.getInstance().getAge());
        assertEquals(GameSettings.ConsentStatus.AGREED, GameSettings.getInstance().getConsentStatus());
    }

    @Test
    public void laterStartOpensMenu() {
        // A stored age makes the game skip the age and consent scenes.
        Start.store(PREFS, "age", "25");
        assertTrue(Start.launch(AndroidLauncher.class).run("frames 1").contains("scene MainMenuScene"));
    }

    @Test
    public void setupFailureEndsOnErrorScreen() {
        Start.store(PREFS, "consentStatus", "BROKEN"); // GameSettings.load can't read it
        String shown = Start.launch(AndroidLauncher.class).run("wait 0");
        assertTrue(shown, shown.startsWith("== ErrorActivity"));
        // The error screen's dialog shows the app's main error string.
        assertTrue(shown.contains("dialog: " + RuntimeEnvironment.getApplication().getString(R.string.dialog_error_main)));
    }

    /** A launcher whose game view comes back null, as initializeView may answer. */
    public static class NoViewLauncher extends AndroidLauncher {
        @Override
        public View initializeView(ApplicationListener listener, AndroidApplicationConfiguration config) {
            // The parent's view setup still runs; only its result is dropped.
            super.initializeView(listener, config);
            return null;
        }
    }

    @Test
    public void startsStopsAndStartsWithoutAGameView() {
        Start.store(PREFS, "age", "25");
        // The test passes if the whole cycle runs without throwing.
        Robolectric.buildActivity(NoViewLauncher.class).setup().pause().stop().restart().start().resume();
    }
}
