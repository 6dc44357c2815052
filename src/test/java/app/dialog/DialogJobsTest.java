/*
 * Runs the app under Robolectric through the Start runner, which launches AndroidLauncher and
 * takes script commands such as tap, type, wait, frames, back and account. Each command returns
 * the text the asserts search. Each test seeds the game's preferences with Start.store before
 * launch, then drives a dialog from its opening button to its result. The outcome is checked in
 * shared singletons: SceneManager's overlay type, GameSettings, SoundManager, GameServices, the
 * store service and the logged analytics events. Those singletons outlive a test, so the @After
 * method puts them back before the next one.
 */
package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import app.game.GameScene;
import app.manager.SceneManager;
import app.manager.SoundManager;
import app.settings.GameSettings;
import billing.ItemId;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.google.android.play.core.review.ReviewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import fendevik.studio.tictactoe.AndroidLauncher;
import gameservices.GameServices;
import host.Start;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import strategy.Strategy8x10;

/** The dialogs' jobs, from the program's start (AndroidLauncher through the start runner). */
@RunWith(RobolectricTestRunner.class)
public class DialogJobsTest {
    /**
     * Name of the preferences file that Start.store writes into before each launch.
     */
    private static final String PREFS = "TicTacToe_Blocks_Settings";

    @After
    public void dropCrashHandler() { // the launcher's handler would end the test JVM for a later test's thread
        Thread.setDefaultUncaughtExceptionHandler(null);
        // An empty JSON config undoes the disabled online setting of netLimitWhenOnlinePlayIsOff
        // for the next test.
        FirebaseRemoteConfig.getInstance().setRemoteValue("multiplayer_net_limits_config", "{}");
        GameServices.getInstance().allowSignIn(null, null); // the device's account goes with the test
        GameServices.getInstance().signOut();
        ((java.util.Set<?>) getField(Strategy8x10.service, "owned")).clear(); // the store forgets the test's purchases
        GameSettings.instance = org.robolectric.util.ReflectionHelpers.callConstructor(GameSettings.class); // as a new process has
    }

    /** A finger on an icon (an actor without text): the touch the stage hands it, then a frame. */
    private static String press(Start s, Actor a) {
        // The touch goes to the actor's centre, turned into stage coordinates so listeners that
        // read the event's position see a point inside it.
        Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() / 2, a.getHeight() / 2));
        for (InputEvent.Type t : new InputEvent.Type[]{InputEvent.Type.touchDown, InputEvent.Type.touchUp}) {
            InputEvent e = new InputEvent();
            e.setType(t);
            e.setStage(a.getStage());
            e.setStageX(p.x);
            e.setStageY(p.y);
            // fire hands the event to the actor and its parents directly, with no hit test on the
            // stage.
            a.fire(e);
        }
        // One frame lets the touch's effect show in the returned text.
        return s.run("frames 1");
    }

    /** Answers the parental gate's sum as a parent would. */
    private static String answerGate(Start s, String shown) {
        Matcher m = Pattern.compile("How much is (\\d+) × (\\d+)").matcher(shown);
        assertTrue(shown, m.find());
        // For a question such as How much is 7 × 8, this types 56, taps OK and runs two frames.
        return s.run("type " + Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)) + "; tap OK; frames 2");
    }

    private static boolean logged(String event) {
        // Clicks are logged as click plus the event name, so logged("BACKDROP") looks for click
        // BACKDROP.
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events.contains("click " + event);
    }

    private static Object scene(Start s) {
        return ((Game) ((AndroidLauncher) s.activity()).getApplicationListener()).getScreen();
    }

    /** A game against the computer, past the first-move notice. */
    private static Start game() {
        Start.store(PREFS, "age", "25");
        Start s = Start.launch(AndroidLauncher.class);
        // The first-move notice is skipped only when the returned text offers Skip.
        if (s.run("tap One player").contains("Skip")) s.run("tap Skip");
        s.run("tap Start; wait 3");
        return s;
    }

    private static PauseDialog pause(Start s) {
        GameScene game = SceneManager.getInstance().getGameScene();
        // Pressing the menu button opens the pause dialog, whose Resume shows in the next frame;
        // the dialog itself is taken from the scene's private field.
        assertTrue(press(s, getField(game, "menuButton")).contains("Resume"));
        assertEquals(SceneManager.PopupType.PAUSE_GAME, SceneManager.getInstance().getOverlayType());
        return getField(game, "pauseDialog");
    }

    @Test
    public void pauseDialogButtons() {
        Start s = game();
        PauseDialog p = pause(s);
        Table content = p.dialogPause.getContentTable();
        // Child 0 of the content table is the rank panel, which logs a BACKDROP click.
        press(s, content.getChildren().get(0)); // the rank panel
        assertTrue(logged("BACKDROP"));
        Table toggles = (Table) content.getChildren().get(1);
        boolean auto = GameSettings.getInstance().isAutoStartRound, sound = SoundManager.getInstance().isSoundEnabled(),
                music = SoundManager.getInstance().isMusicEnabled();
        press(s, toggles.getChildren().get(1));
        press(s, toggles.getChildren().get(3));
        // The toggles sit at indexes 1, 3 and 5 of their row. Each press must flip one of auto
        // start, sound and music, checked against the values read before.
        press(s, toggles.getChildren().get(5));
        assertEquals(!auto, GameSettings.getInstance().isAutoStartRound);
        assertEquals(!sound, SoundManager.getInstance().isSoundEnabled());
        assertEquals(!music, SoundManager.getInstance().isMusicEnabled());

        // No ads: sign-in, then the shop; the store refuses, then the test pays; closing hands the item back
        Strategy8x10.service.setPrice(ItemId.unlock_hit_and_undo, "35,00€"); // shown without its zero cents
        // account p1 Ann signs an account in before No ads opens the shop.
        String shop = s.run("account p1 Ann; tap No ads; frames 2");
        assertEquals(SceneManager.PopupType.SHOP, SceneManager.getInstance().getOverlayType());
        assertTrue(shop, shop.contains("Unlock hint and undo\n  [35 €]"));
        // The store refuses at first, so the shop asks to finish the purchase; after
        // markPurchased, the next frames show the thanks.
        assertTrue(s.run("tap Unlock hint and undo; frames 2").contains("Please finish the purchase."));
        Strategy8x10.service.markPurchased(ItemId.unlock_hit_and_undo);
        assertTrue(s.run("frames 2").contains("Thank you for your purchase!"));
        s.run("back; wait 1");
        assertEquals(SceneManager.PopupType.PAUSE_GAME, SceneManager.getInstance().getOverlayType());
        // Closing the shop hands the bought item back, and that takes the hint ad icon off the
        // game scene.
        assertNull(((Actor) getField(SceneManager.getInstance().getGameScene(), "hintAdIcon")).getParent());

        press(s, p.imgIcLeaderboard);
        // The leaderboard shown must be the one for the current board and difficulty.
        assertEquals(game.progress.LeaderboardManager.getInstance().getBoardLeaderboardId(
                GameSettings.getInstance().getGameBoard(), GameSettings.getInstance().getDifficulty()),
                GameServices.getInstance().leaderboards.shown);
        // Share leaves the app through an Android chooser intent, which the runner reports.
        assertTrue(press(s, p.imgIcShare).contains("outside the app: android.intent.action.CHOOSER"));
        assertTrue(logged("GAME_PAUSE_IC_SHARE"));
        s.run("tap Resume; wait 1");
        assertEquals(SceneManager.PopupType.NONE, SceneManager.getInstance().getOverlayType());
        // After Resume the overlay is gone and no frame shows the pause dialog.
        assertFalse(s.run("frames 1").contains("Resume"));
    }

    @Test
    public void pauseDialogLeaves() {
        Start s = game();
        pause(s);
        s.run("back; wait 1");
        // Back closes the pause dialog just as Resume does.
        assertEquals(SceneManager.PopupType.NONE, SceneManager.getInstance().getOverlayType());
        press(s, pause(s).imgIcHowTo);
        assertTrue(s.run("frames 1").contains("scene HowToScene"));
        // Skipping the how-to and starting again gives a fresh game to pause.
        s.run("tap Skip; tap Start; wait 3");
        pause(s);
        assertTrue(s.run("tap Menu; wait 1").contains("scene MainMenuScene"));
    }

    @Test
    public void rateDialogStars() {
        Start s = game();
        PauseDialog p = pause(s);
        assertTrue(press(s, p.imgIcRate).contains("Do you like the game? Rate it!"));
        // OK without a star is refused with a request to choose one.
        assertTrue(s.run("tap OK").contains("Please choose the stars first."));
        Actor[] stars = getField(SceneManager.getInstance().getPopup(), "stars");
        press(s, stars[1]);
        // With the second star chosen, OK logs a decline, and the dialog's callback removes the
        // rate icon.
        s.run("tap OK; wait 1");
        assertNull(p.imgIcRate.getParent()); // the caller's callback took the icon away
        assertTrue(logged("RATE_APP_DECLINED_IN_GAME_PAUSE"));
        assertEquals(SceneManager.PopupType.PAUSE_GAME, SceneManager.getInstance().getOverlayType());

        // The earlier dialog belonged to the old game, so the new one is fetched again.
        s.run("tap Menu; wait 1; tap One player; tap Start; wait 3"); // a new game has its own pause dialog
        p = pause(s);
        press(s, p.imgIcRate);
        stars = getField(SceneManager.getInstance().getPopup(), "stars");
        // The fifth star thanks the player and asks for a store rating.
        assertTrue(press(s, stars[4]).contains("Thank you! Please rate us in the store too."));
        int reviews = ReviewManager.create(s.activity()).launchedFlows;
        s.run("tap OK; wait 1");
        // OK then launches exactly one review flow, counted before and after.
        assertEquals(reviews + 1, ReviewManager.create(s.activity()).launchedFlows);
        assertNull(p.imgIcRate.getParent());
    }

    @Test
    public void unlockHintByVideoAndUndoByPurchase() throws InterruptedException {
        Start.store(PREFS, "hintsFreeAtFirstStart", "0");
        // With no free hints or undos stored, pressing either icon leads to its unlock prompt.
        Start.store(PREFS, "undosFreeAtFirstStart", "0");
        Start s = game();
        GameScene game = SceneManager.getInstance().getGameScene();
        // a move of the user's and the computer's answer give something to undo
        app.ai.minimax.GameLogic logic = getField(game, "gameMode");
        Object[][] cells = getField(getField(logic, "board"), "cells");
        // Scans cells in row-major order for the first EMPTY seed, read through reflection, and
        // presses that tile. With w = cells[0].length, i = w + 3 is row 1, column 3.
        for (int i = 0; i < cells.length * cells[0].length; i++)
            if (String.valueOf((Object) getField(cells[i / cells[0].length][i % cells[0].length], "seed")).equals("EMPTY")) {
                press(s, game.tiles[i / cells[0].length][i % cells[0].length]);
                break;
            }
        // Polls up to 300 times with 100 ms sleeps, about 30 seconds, running a frame each time so
        // the computer's answer reaches the scene.
        for (int i = 0; i < 300 && !logic.isUndoAvailable(); i++) { // the computer thinks on its own thread
            Thread.sleep(100);
            s.run("frames 1");
        }
        int hints = GameSettings.getInstance().getHintsLeft();
        // The hint icon goes through the parental gate before the unlock prompt shows.
        String prompt = answerGate(s, press(s, getField(game, "hintAdIcon")));
        assertTrue(prompt, prompt.contains("to unlock Hint by watching a short video."));
        // Until setRewardEarned(true) is called, a watched video ends without a reward and the
        // dialog says it was stopped.
        assertTrue(s.run("tap Watch video; frames 2").contains("The video was stopped."));
        ((AndroidLauncher) s.activity()).adManager.setRewardEarned(true);
        s.run("tap Watch video; wait 1");
        // After the rewarded video, one hint fewer is left than before.
        assertEquals(hints - 1, GameSettings.getInstance().getHintsLeft());
        assertTrue(logged("UNLOCKED_HINT"));

        prompt = answerGate(s, press(s, getField(game, "undoAdIcon")));
        assertTrue(prompt, prompt.contains("to unlock Undo by watching a short video."));
        // Signing in and tapping the undo unlock leads to the shop's item.
        assertTrue(s.run("account p1 Ann; tap to unlock Undo; frames 2").contains("Unlock hint and undo"));
        assertTrue(s.run("tap Full version; frames 2").contains("Please finish the purchase.")); // the store refuses
        Strategy8x10.service.markPurchased(ItemId.unlock_hit_and_undo);
        // After the purchase and back, the unlock prompt is no longer shown.
        assertFalse(s.run("frames 2; back; wait 1").contains("to unlock Undo"));
        assertNull(((Actor) getField(game, "undoAdIcon")).getParent()); // the scene had (true, {unlock_hit_and_undo})
        assertEquals(SceneManager.PopupType.NONE, SceneManager.getInstance().getOverlayType()); // the closed unlock dialog
    }

    @Test
    public void unlockXoSetAndNoAdsByVideo() {
        Start.store(PREFS, "age", "25");
        Start s = Start.launch(AndroidLauncher.class);
        if (s.run("tap One player").contains("Skip")) s.run("tap Skip");
        // setButton is read from the pre-game scene that One player opens.
        press(s, getField(scene(s), "setButton"));
        GameSettings g = GameSettings.getInstance();
        assertTrue(g.getSelectedSet().enabled); // a locked set: Start asks to unlock it
        String prompt = answerGate(s, s.run("tap Unlock this XO set"));
        assertTrue(prompt, prompt.contains("Unlock this XO set by watching a short video."));
        ((AndroidLauncher) s.activity()).adManager.setRewardEarned(true);
        // With the reward granted, the dialog closes and Start shows again; the set is then no
        // longer marked enabled.
        assertTrue(s.run("tap Watch video; wait 1").contains("[Start]"));
        assertFalse(g.getSelectedSet().enabled);
        assertTrue(logged("UNLOCKED_SET"));

        // NO_ADS has no caller in the program: the dialog's own path turns ads off for a while
        boolean[] unlocked = {false};
        UnlockDialog u = new UnlockDialog();
        // The dialog is built and shown directly, and its callback stores whether the unlock
        // succeeded.
        u.build();
        u.showFor(UnlockDialog.UnlockType.NO_ADS, (ok, sets) -> unlocked[0] = ok);
        // One frame brings up the parental gate, which is answered before the prompt appears.
        prompt = answerGate(s, s.run("frames 1"));
        assertTrue(prompt, prompt.contains("Turn off ads for a while by watching a short video."));
        ((AndroidLauncher) s.activity()).adManager.setRewardEarned(true);
        s.run("tap Watch video; frames 2");
        // The reward must report success, set a positive adsDisabledTimeMillis and log
        // UNLOCKED_NO_ADS.
        assertTrue(unlocked[0] && g.adsDisabledTimeMillis > 0 && logged("UNLOCKED_NO_ADS"));
        s.run("wait 1; tap Start"); // left in the game as the other tests are: a later pre-game loads the sets anew
    }

    @Test
    public void contactsFromTheMenu() {
        Start.store(PREFS, "age", "25");
        Start s = Start.launch(AndroidLauncher.class);
        // The contacts icon on the main menu opens the contacts popup.
        String shown = press(s, getField(scene(s), "contactsIcon"));
        assertTrue(shown, shown.contains("Questions or ideas? Write to us."));
        assertTrue(s.run("tap Telegram").contains("outside the app: android.intent.action.VIEW"));
        // Telegram and Email each leave the app, as a VIEW intent and as a SENDTO mailto: intent.
        assertTrue(s.run("tap Email").contains("outside the app: android.intent.action.SENDTO mailto:"));
        s.run("back; wait 1");
        // Back from contacts leaves the SETTINGS overlay showing.
        assertEquals(SceneManager.PopupType.SETTINGS, SceneManager.getInstance().getOverlayType());
        assertFalse(s.run("frames 1").contains("Questions or ideas? Write to us."));
    }

    @Test
    public void netLimitWhenOnlinePlayIsOff() {
        // With this disabled config, Online shows the server-full notice instead of starting a
        // game.
        FirebaseRemoteConfig.getInstance().setRemoteValue("multiplayer_net_limits_config", "{\"isEnabled\":false}");
        Start.store(PREFS, "age", "25");
        Start.store(PREFS, "lastDatePlayedOnline", "01-01-24"); // without a date, netLimits.reset() throws
        Start s = Start.launch(AndroidLauncher.class);
        app.manager.ServiceManager.getInstance().connectRemoteConfigAndFetchData(); // as One player does when online
        String shown = s.run("tap Two players; wait 1; tap Online; frames 2");
        assertTrue(shown, shown.contains("The online server is full"));
        assertTrue(shown.contains("Online play opens again next month."));
        // OK closes the notice.
        assertFalse(s.run("tap OK; wait 1").contains("The online server is full"));
    }
}
