/*
 * Drives the main menu through Start, a driver that takes text commands such as "tap", "back",
 * "wait" and "frames" and returns what the screen then shows. Each test checks what the menu wrote
 * into singletons: GameSettings, SceneManager, SoundManager, GameServices, Localizer and
 * ResourcesManager. Every test first calls menu(), which stores preferences and launches, so s is
 * set before tap() or scene() read from it. Those singletons outlive a launch in the test JVM, so
 * cleanUp resets them after each test. tap() reuses ProfileJobsTest's pixel-tap builder on actors
 * read by reflection from the live MainMenuScene.
 */
package app.game;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.SceneManager.PopupType;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.settings.GameSettings;
import app.settings.Localizer;
import fendevik.studio.tictactoe.AndroidLauncher;
import gameservices.GameServices;
import host.Start;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main menu's jobs, from AndroidLauncher as a user would (a stored age opens the menu; the network is on). */
@RunWith(RobolectricTestRunner.class)
public class MainMenuJobsTest {
    /**
     * The running app of the current test, set only by menu(); cleanUp's try block also swallows
     * the NullPointerException a null s would raise.
     */
    private Start s;

    @After
    public void cleanUp() {
        // After the exit tests the app has already closed, so finish or the following run throws;
        // that RuntimeException is ignored and the rest of the reset still runs.
        try { // the user leaves the app (when it is still open), as a later start expects
            s.activity().finish();
            s.run("wait 0");
        } catch (RuntimeException closedAlready) {
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Withdrawing the offered account and signing out makes every test start signed out, which
        // onePlayerWithoutSignIn relies on when it asserts isSignedIn() is false.
        GameServices.getInstance().allowSignIn(null, null);
        GameServices.getInstance().signOut();
        GameSettings.getInstance().setUserId(null); // the signed-in player's id stays in the settings object
        // The language test leaves Arabic selected; without this the next test would see mirrored
        // rows and translated button texts its "tap One player" commands could not find.
        Localizer.setLanguage(Localizer.Language.EN);
        // After the app's exit its disposed AssetManager stays in ResourcesManager, so a later start in the same
        // process could not load the skin (reported); the next test starts with a fresh one.
        ResourcesManager.getInstance().assetManager = new AssetManager();
    }

    /**
     * prefs are key/value pairs stored after the default age, so a later "age" pair overrides it:
     * menu("age", "10", ...) stores 10. An odd count throws at prefs[i + 1]. The result is the
     * screen text after one frame.
     */
    private String menu(String... prefs) {
        Start.store("TicTacToe_Blocks_Settings", "age", "25");
        for (int i = 0; i < prefs.length; i += 2) Start.store("TicTacToe_Blocks_Settings", prefs[i], prefs[i + 1]);
        s = Start.launch(AndroidLauncher.class);
        return s.run("frames 1");
    }

    private MainMenuScene scene() {
        // The launcher is an AndroidApplication whose listener is a libGDX Game; its current
        // screen must be the MainMenuScene, or the cast throws ClassCastException.
        return (MainMenuScene) ((Game) ((AndroidApplication) s.activity()).getApplicationListener()).getScreen();
    }

    /** Taps the middle of the menu's actor in that field, then lets the panels slide. */
    private String tap(String field) {
        // getField reads the scene's private field by name, and the 1.2 s wait lets the slide
        // animation finish before the next command or assertion.
        return s.run(ProfileJobsTest.tap(getField(scene(), field)) + "; wait 1.2");
    }

    private static PopupType overlay() {
        return SceneManager.getInstance().getOverlayType();
    }

    @Test
    public void onePlayerSignsInThenShowsHowToFirst() {
        // An account is offered so the one-player path can sign in without a prompt.
        GameServices.getInstance().allowSignIn("p1", "ann@example.com");
        menu();
        // With isShowFirstHowTo not stored as false, the first one-player tap goes to the tutorial
        // rather than the pre-game choices.
        assertTrue(s.run("tap One player").contains("scene HowToScene"));
        assertTrue(GameServices.getInstance().isSignedIn());
        assertEquals(GameSettings.GameMode.ONE_PLAYER, GameSettings.getInstance().getGameMode());
    }

    @Test
    public void onePlayerWithoutSignInForAChildOpensPreGameAfterTheTutorial() {
        GameServices.getInstance().allowSignIn("p1", "ann@example.com");
        // Age 10 with the tutorial already seen goes straight to the choices, and no sign-in
        // happens even though an account is offered.
        menu("age", "10", "isShowFirstHowTo", "false");
        assertTrue(s.run("tap One player").contains("scene PreGameScreen"));
        assertFalse(GameServices.getInstance().isSignedIn());
    }

    @Test
    public void multiplayerPanelClosesByBackAndLocalOpensPreGame() {
        menu("isShowFirstHowTo", "false");
        s.run("tap Two players; wait 1.2");
        assertEquals(PopupType.MULTIPLAYER_MENU, overlay());
        s.run("back; wait 1.2");
        assertEquals(PopupType.NONE, overlay());
        assertTrue(s.run("tap Two players; wait 1.2; tap Local").contains("scene PreGameScreen"));
        assertEquals(GameSettings.GameMode.MULTI_PLAYER, GameSettings.getInstance().getGameMode());
    }

    @Test
    public void onlineOpensSignInChecklistOrNetLimit() {
        menu();
        // The first launch is signed out, so Online shows the sign-in checklist with its
        // "continue" button. The second launch disables the net limits by JSON, so Online shows
        // the limit dialog instead.
        assertTrue(s.run("tap Two players; wait 1.2; tap Online; wait 0.5").contains(Localizer.translate("continue")));
        menu();
        ServiceManager.getInstance().applyNetLimitsJson("{isEnabled:false}");
        String shown = s.run("tap Two players; wait 1.2; tap Online; wait 0.5");
        assertTrue(shown, shown.contains(Localizer.translate("dialog_mutliplayer_net_limit_reached_sub_title")));
    }

    @Test
    public void profileAndMoreGames() {
        menu();
        assertTrue(s.run("tap More games").contains("outside the app: android.intent.action.VIEW"));
        assertTrue(s.run("tap My profile").contains("scene ProfileScene"));
    }

    @Test
    public void settingsPanelSwitchesShareAndBack() {
        menu();
        tap("settingsButton");
        assertEquals(PopupType.SETTINGS, overlay());
        // Reading both states first makes the toggle assertions hold whatever the stored sound and
        // music settings were.
        boolean sound = SoundManager.getInstance().isSoundEnabled(), music = SoundManager.getInstance().isMusicEnabled();
        tap("soundToggle");
        tap("musicToggle");
        assertEquals(!sound, SoundManager.getInstance().isSoundEnabled());
        assertEquals(!music, SoundManager.getInstance().isMusicEnabled());
        assertTrue(tap("shareIcon").contains("outside the app: android.intent.action.CHOOSER"));
        s.run("back; wait 1.2");
        assertEquals(PopupType.NONE, overlay());
    }

    @Test
    public void languageSwitchMirrorsRowsAndReloadsFonts() {
        menu();
        tap("settingsButton");
        tap("languageSelect"); // opens the list, still in English
        assertEquals(Localizer.Language.EN, Localizer.getLanguage());
        Object font = ResourcesManager.getInstance().mainFont;
        SelectBox<String> select = getField(scene(), "languageSelect");
        Actor label = getField(scene(), "langLabel");
        // setSelected fires the box's change event as a pick from the list would, and the next
        // frame applies the new language.
        select.setSelected(Localizer.Language.AR.getDisplayName());
        assertTrue(s.run("frames 1").contains(Localizer.translate("sound"))); // the panel's; the menu rows are slid off
        assertEquals(Localizer.Language.AR, Localizer.getLanguage());
        assertNotSame(font, ResourcesManager.getInstance().mainFont);
        // In Arabic the label moves to the right of the box and the switch image is flipped;
        // switching back to English undoes both.
        assertTrue(label.getX() > select.getX());
        assertTrue(ResourcesManager.getInstance().switchOffRegion.isFlipX());
        select.setSelected(Localizer.Language.EN.getDisplayName());
        s.run("frames 1");
        assertTrue(label.getX() < select.getX());
        assertFalse(ResourcesManager.getInstance().switchOffRegion.isFlipX());
    }

    @Test
    public void iconsOpenShopRateContactsAndConsent() {
        menu();
        assertTrue(tap("unlockIcon").contains(Localizer.translate("shop_full_version")));
        s.run("back; wait 1.2");
        assertTrue(tap("rateIcon").contains(Localizer.translate("dialog_rate_content")));
        // The rate dialog's cancel button is found by its translated text.
        s.run("tap " + Localizer.translate("dialog_rate_cancel") + "; wait 1");
        tap("settingsButton");
        assertTrue(tap("removeAdsIcon").contains(Localizer.translate("shop_full_version")));
        s.run("back; wait 1.2");
        // Back from the shop opened inside settings returns to the settings panel, not to the bare
        // menu.
        assertEquals(PopupType.SETTINGS, overlay());
        assertTrue(tap("contactsIcon").contains(Localizer.translate("contacts_main")));
        s.run("back; wait 1.2");
        assertTrue(tap("privacyIcon").contains("scene ConsentScene"));
    }

    @Test
    public void exitIconEndsTheAppAfterTheRecommendation() {
        menu();
        assertTrue(tap("exitImage").contains("scene RecommendScene"));
        assertTrue(s.run("tap Skip").contains("the app has closed"));
    }

    @Test
    public void backKeyLeavesFromTheMainPanel() {
        // With the recommendation switched off, back on the main panel closes the app at once
        // instead of showing RecommendScene as the exit icon does.
        menu("isShowRecommendApp5", "false");
        String shown = s.run("back");
        assertTrue(shown, shown.contains("the app has closed"));
    }
}
