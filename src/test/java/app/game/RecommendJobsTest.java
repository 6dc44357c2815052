/*
 * Covers the way out of the app: back on the main menu shows RecommendScene, and Try, Skip, the
 * close icon or the back key follow from there. leave() makes that launch and checks the scene.
 * freshProcess runs before each test and again after, waiting that time for the ended app to
 * dispose its asset manager. The other test classes also call it.
 */
package app.game;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import fendevik.studio.tictactoe.AndroidLauncher;
import host.Start;

/** The recommend scene on the way out of the app, through AndroidLauncher and the GL-thread driver. */
@RunWith(RobolectricTestRunner.class)
public class RecommendJobsTest {

    @Before
    public void start() throws InterruptedException {
        freshProcess(false);
    }

    @After
    public void end() throws InterruptedException {
        freshProcess(true);
    }

    /**
     * An ended app's GL thread disposes its asset manager, maybe after its process ended. On a device the next start
     * is a new process with a new one; here ResourcesManager would keep the disposed one.
     */
    static void freshProcess(boolean ended) throws InterruptedException {
        Thread.setDefaultUncaughtExceptionHandler(null); // the launcher's, which would end the test JVM later
        // The AssetManager's executor wrapper holds its own ExecutorService, also named executor;
        // once it is shut down, the manager has been disposed.
        ExecutorService tasks = getField(getField(ResourcesManager.getInstance().assetManager, "executor"), "executor");
        // Only when ended: polls up to 100 times at 20 ms, about 2 s, for the GL thread to dispose
        // the manager.
        for (int i = 0; ended && i < 100 && !tasks.isShutdown(); i++) Thread.sleep(20);
        if (tasks.isShutdown()) ResourcesManager.getInstance().assetManager = new AssetManager();
    }

    /** A later start whose menu the user leaves with the back key. */
    static Start leave() {
        // Each media source reports a 1000 ms duration and no preparation delay, so the app's
        // music can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0)); // the device plays music
        Start.store("TicTacToe_Blocks_Settings", "age", "25");
        Start s = Start.launch(AndroidLauncher.class);
        String shown = s.run("back");
        assertTrue(shown, shown.contains("scene RecommendScene\n  <ic_close>\n  <recommend>\n  Try our tic-tac-toe with clones, bombs and blocks!"));
        return s;
    }

    @Test
    public void tryOpensTheAppAndSkipEndsItShownOnce() throws InterruptedException {
        Start s = leave();
        assertTrue(s.run("tap Try it").contains("outside the app: android.intent.action.VIEW"));
        assertTrue(s.run("tap Skip").endsWith("(the app has closed: home screen)"));
        freshProcess(true);
        // A second launch goes straight from back to the home screen: the recommendation is shown
        // only once.
        assertTrue(Start.launch(AndroidLauncher.class).run("back").endsWith("(the app has closed: home screen)"));
    }

    @Test
    public void closeIconDeclinesAndEnds() {
        Start s = leave();
        Actor close = null;
        // The close icon is the Image drawing the close texture; if none is found, close stays
        // null and the tap throws.
        for (Actor a : SceneManager.getInstance().getStage().getActors())
            if (a instanceof Image && ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion().getTexture() == ResourcesManager.getInstance().closeTexture)
                close = a;
        assertTrue(s.run(ProfileJobsTest.tap(close)).endsWith("(the app has closed: home screen)"));
    }

    @Test
    public void backKeyDeclinesAndEnds() {
        // Forcing the flag to true makes the recommendation appear, so the first back shows it and
        // the second declines and closes.
        Start.store("TicTacToe_Blocks_Settings", "isShowRecommendApp5", "true");
        assertTrue(leave().run("back").endsWith("(the app has closed: home screen)"));
    }
}
