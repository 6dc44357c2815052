/*
 * Checks the profile scene, opened signed in after a launch with the STATS JSON stored under the
 * "progress" preferences. Before each test freshProcess makes sure a usable asset manager is in
 * place. After each test the account and the unlocked achievements are cleared, since the
 * GameServices singleton outlives the launch. The static helpers are shared with the other test
 * classes: tap builds screen-pixel commands, image finds a shown Image by the region it draws, and
 * find searches nested groups for a type.
 */
package app.game;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.getField;


import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.settings.GameSettings;
import fendevik.studio.tictactoe.AndroidLauncher;
import gameservices.GameServices;
import host.Start;

/** The profile's jobs, through AndroidLauncher and the GL-thread driver, signed in to the Play Games stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Keys are board and difficulty: the BOARD_ALL-NONE totals (5 wins, 2 ties, 1 loss, 8 played)
     * feed the global page and share text, and 8x10 Easy has 3, 1, 0 and 4.
     */
    static final String STATS = "{\"BOARD_ALL-NONE\":{\"wins\":5,\"ties\":2,\"losses\":1,\"played\":8},"
            + "\"BOARD_8x10-EASY\":{\"wins\":3,\"ties\":1,\"losses\":0,\"played\":4}}";

    @Before
    public void start() throws InterruptedException {
        // Passing false means no waiting; the asset manager is replaced only if it has already
        // been shut down.
        RecommendJobsTest.freshProcess(false);
    }

    @After
    public void nextDevice() {
        Thread.setDefaultUncaughtExceptionHandler(null); // the launcher's, which would end the test JVM later
        // the account and what it earned were this test's device's
        GameServices.getInstance().allowSignIn(null, null);
        GameServices.getInstance().signOut();
        ((java.util.Map<?, ?>) getField(GameServices.getInstance().achievements, "unlocked")).clear();
    }

    /** A later start with these stats stored and a Google account on the device: My profile signs in. */
    static Start profile() {
        Start.store("TicTacToe_Blocks_Settings", "age", "25");
        Start.store("progress", "stats", STATS);
        Start s = Start.launch(AndroidLauncher.class);
        // The account command puts an account on the device before My profile is tapped, so the
        // profile opens signed in.
        assertTrue(s.run("account p1 Ann; tap My profile").contains("scene ProfileScene"));
        return s;
    }

    static ProfileScene scene() {
        return SceneManager.getInstance().getProfileScene();
    }

    /** A tap at a point of an actor (fractions of its size), in screen pixels. */
    static String tap(Actor a, float fx) {
        // The point is fx of the width at half the height, taken from actor to stage coordinates.
        // stageToScreenCoordinates then changes p in place to screen pixels with y pointing down,
        // and both values are rounded.
        Vector2 p = a.localToStageCoordinates(new Vector2(a.getWidth() * fx, a.getHeight() / 2));
        a.getStage().stageToScreenCoordinates(p);
        return "tap " + Math.round(p.x) + "," + Math.round(p.y);
    }

    static String tap(Actor a) {
        return tap(a, 0.5f);
    }

    /** The shown image drawing this region. */
    static Image image(TextureRegion region) {
        // Searches only the root's children and their direct children, and compares regions by
        // identity; an Image with a different drawable type makes the cast throw.
        for (Actor a : scene().getStage().getRoot().getChildren()) {
            for (Actor c : a instanceof Group ? ((Group) a).getChildren().toArray() : new Actor[]{a})
                if (c instanceof Image && ((TextureRegionDrawable) ((Image) c).getDrawable()).getRegion() == region) return (Image) c;
        }
        throw new AssertionError("no image of " + region);
    }

    @SuppressWarnings("unchecked")
    static <T extends Actor> T find(Group g, Class<T> type) {
        // Depth-first in child order; the first actor of the type wins, and null means none in the
        // whole tree.
        for (Actor a : g.getChildren()) {
            if (type.isInstance(a)) return (T) a;
            T in = a instanceof Group ? find((Group) a, type) : null;
            if (in != null) return in;
        }
        return null;
    }

    @Test
    public void rankBadgeAndEmblemFollowTheRankTheServerHolds() {
        Start s = profile();
        ResourcesManager rm = ResourcesManager.getInstance();
        assertTrue(s.run("frames 1").contains("Rank\n  Spirit"));
        Image oldBadge = getField(scene(), "rankBadge");
        // A fresh account shows the first rank region; the Conqueror achievement switches it to
        // the third.
        assertSame(rm.rankRegions[0], ((TextureRegionDrawable) oldBadge.getDrawable()).getRegion());
        GameServices.getInstance().achievements.unlock("YOUR_ACHIEVEMENT_ID_CONQUEROR"); // earned on another device
        assertTrue(s.run("frames 1").contains("Rank\n  Conqueror"));
        assertFalse(oldBadge.hasParent()); // the new badge replaces it
        assertSame(rm.rankRegions[2], ((TextureRegionDrawable) ((Image) getField(scene(), "rankBadge")).getDrawable()).getRegion());
        Image emblem = getField(scene(), "emblemImage");
        assertSame(rm.rankTexture, ((TextureRegionDrawable) emblem.getDrawable()).getRegion().getTexture());
        // The emblem draws the rank texture loaded from the Conqueror image file.
        assertEquals("rank_conqueror.png", ((FileTextureData) rm.rankTexture.getTextureData()).getFileHandle().name());
    }

    @Test
    public void statsRingShowsEachBoardAndDifficulty() {
        Start s = profile();
        Actor board = getField(scene(), "statsButton");
        assertTrue(s.run("frames 1").contains("[Global stats]\n  Wins:\n  Ties:\n  Losses:\n  5\n  2\n  1\n  Games played: 8"));
        // A right-side tap steps forward from the global page to 8x10 Easy, then to 8x10 Medium,
        // which has no stored stats.
        assertTrue(s.run(tap(board, 0.8f)).contains("[8 x 10 Easy]\n  Wins:\n  Ties:\n  Losses:\n  3\n  1\n  0\n  Games played: 4"));
        assertTrue(s.run(tap(board, 0.8f)).contains("[8 x 10 Medium]\n  Wins:\n  Ties:\n  Losses:\n  0\n  0\n  0\n  Games played: 0"));
        s.run(tap(board, 0.2f) + ";" + tap(board, 0.2f));
        // From Medium, three left taps go to Easy, then to the global page, then wrap to the last
        // entry, 10x12 Online.
        assertTrue(s.run(tap(board, 0.2f)).contains("[10 x 12 Online]"));
    }

    @Test
    public void editStoresAValidNameAgeAndGenderAndShowsTheErrorForABadName() {
        Start s = profile();
        assertTrue(s.run(tap(getField(scene(), "editImage"))).contains("Edit profile"));
        Group dialog = getField(scene(), "settingsDialog");
        TextField name = getField(scene(), "usernameField");
        String before = GameSettings.getInstance().getUserId();
        // setText skips the keyboard; a name with a digit fails the letters-only rule, and the
        // stored id stays the same.
        name.setText("Bob1"); // as typed on the device's keyboard
        assertTrue(s.run("tap Save").contains("Use 3 to 12 Latin letters\n  =\"Bob1\"\n  Age"));
        assertEquals(before, GameSettings.getInstance().getUserId());
        name.setText("Annie");
        // The first SelectBox in the dialog is the age list; selecting 30 picks that age.
        find(dialog, SelectBox.class).setSelected(30); // picked from the age list
        // The gender option is found by its actor name.
        s.run(tap(dialog.findActor("Female")));
        String shown = s.run("tap Save; wait 1"); // the dialog fades out
        assertTrue(shown, shown.contains("Age  30\n") && shown.contains("Welcome, Annie\n") && !shown.contains("[Save]"));
        assertEquals("Annie", GameSettings.getInstance().getUserId());
        assertEquals(30, GameSettings.getInstance().getAge());
        assertEquals(GameSettings.Gender.FEMALE, GameSettings.getInstance().gender);
    }

    @Test
    public void shareSendsRankAndTotals() {
        Start s = profile();
        assertTrue(s.run(tap(image(ResourcesManager.getInstance().shareClassicRegion))).contains("outside the app: android.intent.action.CHOOSER"));
        // Calls the scene's private builder to see the shared text; " 5 " and " 8 " are the global
        // wins and games played.
        String text = callInstanceMethod(scene(), "buildShareText"); // the text the chooser got
        assertTrue(text, text.startsWith("My rank - Spirit") && text.contains(" 5 ") && text.contains(" 8 "));
    }

    @Test
    public void myRanksAndTheEmblemOpenTheAchievements() {
        Start s = profile();
        s.run("tap My ranks");
        assertTrue(GameServices.getInstance().achievements.shown);
        // Resetting the flag proves the emblem tap set it again.
        GameServices.getInstance().achievements.shown = false;
        s.run(tap(getField(scene(), "emblemImage")));
        assertTrue(GameServices.getInstance().achievements.shown);
    }

    @Test
    public void topPlayersAndTheChosenBoardsLeaderboard() {
        Start s = profile();
        s.run("tap Top players");
        assertEquals("YOUR_LEADERBOARD_ID_GLOBAL", GameServices.getInstance().leaderboards.shown);
        // Steps the stats ring to 8x10 Easy, then taps the stats image, which opens that board's
        // leaderboard.
        s.run(tap(getField(scene(), "statsButton"), 0.8f) + ";" + tap(image(ResourcesManager.getInstance().statsRegion)));
        assertEquals("YOUR_LEADERBOARD_ID_8_X_10_EASY", GameServices.getInstance().leaderboards.shown);
    }

    @Test
    public void backArrowAndBackKeyReturnToTheMenu() {
        Start s = profile();
        assertTrue(s.run(tap(image(ResourcesManager.getInstance().navigateProfileRegion))).contains("scene MainMenuScene"));
        assertTrue(s.run("tap My profile; back").contains("scene MainMenuScene"));
    }
}
