/*
 * Plays games through the launcher and checks the results in the game's private Board,
 * GameSettings and StatsManager. start() stores fixed preferences so every test begins with the
 * same difficulty, unlocked board and free hint and undo counts, and keeps the launch in the
 * static started field for cleanUp. Helpers turn cells and actors into pixel taps, find reachable
 * cells by seed, and poll in real time until the board takes taps again. That polling is needed
 * because the computer's reply, bombs and clones finish off the frame loop. The static helpers are
 * package-visible so other test classes can reuse them.
 */
package app.game;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import app.ai.minimax.Board;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.model.Cell;
import app.model.GameBoard;
import app.settings.GameSettings;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.veldenix.shared.multiplayer.data.Seed;
import fendevik.studio.tictactoe.AndroidLauncher;
import host.Start;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playing, through AndroidLauncher and the GL-thread driver: pre-game choices, games, two players, the tutorial. */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    /**
     * Static so the static start() can set it; cleanUp reads it to close whichever launch the test
     * made.
     */
    private static Start started;

    /** The user closes the app, as between two starts on a device; its process (the test JVM) stays. */
    @After
    public void cleanUp() {
        // Once the app has closed, the driver's activity is no longer the launcher, so only a
        // still-running app is finished, with one frame to process it.
        if (started.activity() instanceof AndroidLauncher) {
            started.activity().finish();
            started.run("frames 1");
        }
        ResourcesManager.getInstance().assetManager = new com.badlogic.gdx.assets.AssetManager();
        Thread.setDefaultUncaughtExceptionHandler(null);
        gameservices.GameServices.getInstance().allowSignIn(null, null);
        gameservices.GameServices.getInstance().signOut();
        GameSettings.getInstance().setUserId(null);
    }

    /** A later start (age known), past the tutorial unless asked for. */
    static Start start(boolean howTo) {
        Start.store("TicTacToe_Blocks_Settings", "age", "25");
        // Stored as the text "true" or "false".
        Start.store("TicTacToe_Blocks_Settings", "isShowFirstHowTo", "" + howTo);
        // an earlier test's choices stay in the settings object
        Start.store("TicTacToe_Blocks_Settings", "difficulty", "MEDIUM");
        // With 8x10 as the last unlocked board, the next board, 9x11, is the locked one the
        // pre-game test unlocks.
        Start.store("TicTacToe_Blocks_Settings", "lastUnlockedBoard", "BOARD_8x10");
        Start.store("TicTacToe_Blocks_Settings", "hintsFreeAtFirstStart", "3");
        Start.store("TicTacToe_Blocks_Settings", "undosFreeAtFirstStart", "3");
        return started = Start.launch(AndroidLauncher.class);
    }

    /** A finger on the actor, at fx of its width (0.5: the middle). */
    static String tap(Start s, Actor a, float fx) {
        // fx is a fraction of the width at half the height: 0.9 hits the right end, where the
        // choice buttons step forward.
        return s.run(ProfileJobsTest.tap(a, fx));
    }

    static String tap(Start s, Object scene, String actor) {
        return tap(s, (Actor) getField(scene, actor), 0.5f);
    }

    static GameScene game() {
        return SceneManager.getInstance().getGameScene();
    }

    static Board board() {
        // Reads the private board held by the game's current mode, the same object the GameScene
        // draws.
        return (Board) getField(game().gameMode, "board");
    }

    static String tapTile(Start s, int r, int c) {
        return tap(s, game().tiles[r][c], 0.5f);
    }

    /** Lets real time pass until the board takes taps again (the computer's answer, a bomb, a clone...). */
    static String awaitBoard(Start s) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 s, with a frame after each sleep so GL-thread work
        // runs. If the board never enables, the loop simply ends and the caller's assertions fail
        // instead.
        for (int i = 0; i < 100 && game().tileGroup.getTouchable() != Touchable.enabled; i++) {
            Thread.sleep(50);
            s.run("frames 1");
        }
        // One more frame so the returned text shows the board after it became touchable.
        return s.run("frames 1");
    }

    static int count(Board b, Seed seed) {
        int n = 0;
        for (Cell[] row : b.cells) for (Cell c : row) if (c.seed == seed) n++;
        return n;
    }

    /** The parent answers the gate's sum ("How much is A × B?"). */
    static String parentAnswers(Start s, String shown) {
        // Takes the first "A × B" in the text and fails with the whole text if there is none: "How
        // much is 6 × 7?" types 42 and then taps OK.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+) × (\\d+)").matcher(shown);
        assertTrue(shown, m.find());
        return s.run("type " + Integer.parseInt(m.group(1)) * Integer.parseInt(m.group(2)) + "; tap OK");
    }

    @Test
    public void preGameChoicesBoardUnlockAndStart() throws Exception {
        Start s = start(false);
        s.run("tap One player");
        Object p = getField(SceneManager.getInstance(), "currScene");
        GameSettings g = GameSettings.getInstance();
        String shown;
        // Picking the nought image makes the player O.
        tap(s, p, "oSideImage");
        assertEquals(GameSettings.Side.NOUGHT, g.getSide());
        int set = g.getSelectedSet().index, background = g.getBackgroundIndex();
        // One right-half tap on each button steps it once, so difficulty moves from the stored
        // MEDIUM to EXPERT.
        for (String next : new String[]{"setButton", "backgroundButton", "firstStepButton", "difficultyButton"})
            tap(s, (Actor) getField(p, next), 0.9f); // the right half: the next one
        assertNotEquals(set, g.getSelectedSet().index);
        assertNotEquals(background, g.getBackgroundIndex());
        assertEquals(GameSettings.FirstStep.O, g.getFirstStep());
        assertEquals(GameSettings.Difficulty.EXPERT, g.getDifficulty());
        // the next board waits for 5 wins on 8x10: Start asks to unlock it, by a video after the parent's gate
        shown = tap(s, (Actor) getField(p, "boardButton"), 0.9f);
        // Stepping from the stored 8x10 shows 9x11 with its win count, still locked.
        assertTrue(shown, shown.contains("[0/5 wins on 9x11 to unlock]"));
        // Start on a locked board asks for the parent's gate first; parentAnswers passes it, and
        // the text then offers the video.
        String prompt = parentAnswers(s, tap(s, p, "startButton"));
        assertTrue(prompt, prompt.contains("Unlock this board by watching a short video."));
        ((com.veldenix.lib.ads.AdManager) getField(s.activity(), "adManager")).setRewardEarned(true);
        assertTrue(s.run("tap Watch video; frames 2").contains("You got the rank Student!"));
        assertEquals(GameBoard.BOARD_9x11, g.getLastUnlockedBoard());
        s.run("frames 1; tap Continue; wait 1"); // the unlock dialog fades out
        // a Student is asked to rate: the in-app review (done at once here) leads on to the game
        shown = s.run("tap Start");
        assertTrue(shown, shown.contains("scene GameScene"));
        // The flag is false once the in-app review has run.
        assertFalse((boolean) getField(g, "isShowRateMeDialog"));
        // Board.rows is static and takes the chosen board's size, 11 rows for 9x11.
        assertEquals(11, Board.rows);
        assertTrue(s.run("back").contains("scene MainMenuScene"));
    }

    /** Whether a tap on the cell reaches the board (the bottom icons cover some cells). */
    static boolean reachable(int r, int c) {
        Actor t = game().tiles[r][c];
        // The cell's centre in stage coordinates; hit() with touchable only returns the topmost
        // actor that takes touches there.
        Vector2 p = t.localToStageCoordinates(new Vector2(t.getWidth() / 2, t.getHeight() / 2));
        Actor hit = t.getStage().hit(p.x, p.y, true);
        // A cell counts only if the hit lands in the tile group; an icon drawn over it returns
        // another actor.
        return hit != null && (hit == game().tileGroup || hit.isDescendantOf(game().tileGroup));
    }

    /** A reachable cell holding the seed, next to one holding the other seed if given; null if none. */
    static int[] find(Board b, Seed seed, Seed beside) {
        // Scans row by row, so the first match nearest the top left wins. With beside it checks
        // the 8 neighbours and returns {r, c, nr, nc}; without beside it returns {r, c}. A null
        // result makes the callers' at[0] throw.
        for (int r = 0; r < Board.rows; r++)
            for (int c = 0; c < Board.cols; c++) {
                if (b.cells[r][c].seed != seed || !reachable(r, c)) continue;
                if (beside == null) return new int[]{r, c};
                for (int dr = -1; dr <= 1; dr++)
                    for (int dc = -1; dc <= 1; dc++)
                        if (r + dr >= 0 && r + dr < Board.rows && c + dc >= 0 && c + dc < Board.cols
                                && b.cells[r + dr][c + dc].seed == beside) return new int[]{r, c, r + dr, c + dc};
            }
        return null;
    }

    @Test
    public void playsAgainstTheComputer() throws Exception {
        Start s = start(false);
        s.run("tap One player; tap Start");
        awaitBoard(s);
        Board b = board();
        GameSettings g = GameSettings.getInstance();
        // a cell beside a clone: both become the player's, and the computer answers
        int[] at = find(b, Seed.EMPTY, Seed.BONUS_CLONE);
        tapTile(s, at[0], at[1]);
        awaitBoard(s);
        assertEquals(Seed.CROSS, b.cells[at[0]][at[1]].seed);
        assertEquals(Seed.CROSS, b.cells[at[2]][at[3]].seed);
        assertTrue(count(b, Seed.NOUGHT) > 0);
        // a bomb clears the cells around it and takes the turn
        at = find(b, Seed.BONUS_BOMB, null);
        int bombs = b.bombCount;
        tapTile(s, at[0], at[1]);
        awaitBoard(s);
        // Tapping a bomb uses it up: the count drops by one and its cell is emptied.
        assertEquals(bombs - 1, b.bombCount);
        assertEquals(Seed.EMPTY, b.cells[at[0]][at[1]].seed);
        // undo takes back the computer's turn and the player's (the bomb comes back), one of two undos
        tap(s, game(), "undoIcon");
        // Waits for the undo animation.
        s.run("wait 3");
        assertEquals(1, g.getUndosLeft());
        assertEquals(Seed.BONUS_BOMB, b.cells[at[0]][at[1]].seed);
        assertEquals(bombs, b.bombCount);
        // the hint marks a cell, one of two hints
        tap(s, game(), "hintIcon");
        awaitBoard(s);
        assertEquals(1, g.getHintsLeft());
        assertTrue(((Actor) getField(game(), "hintMarker")).hasParent());
        // a new board gives the abandoned round to the computer and starts afresh
        tap(s, game(), "newGameButton");
        awaitBoard(s);
        // The abandoned round counts as the computer's win, and the new board restores the undo
        // count.
        assertEquals(1, b.noughtScore);
        assertEquals(2, g.getUndosLeft());
        // the pause menu, the app's pause and resume, the back key
        assertTrue(tap(s, game(), "menuButton").contains("Start the next round by itself :"));
        assertFalse(s.run("tap Resume; wait 1").contains("Resume"));
        // Play time is read before pausing; the 20 ms sleep makes the time added by pause()
        // measurable.
        long played = (long) getField(app.manager.StatsManager.getInstance(), "totalPlayTime");
        Thread.sleep(20);
        // Calls the listener's pause and resume directly, as sending the app to the background and
        // back would.
        com.badlogic.gdx.Gdx.app.getApplicationListener().pause();
        assertTrue((long) getField(app.manager.StatsManager.getInstance(), "totalPlayTime") > played);
        com.badlogic.gdx.Gdx.app.getApplicationListener().resume();
        assertTrue(s.run("back").contains("scene MainMenuScene"));
    }

    @Test
    public void wholeGameAgainstTheComputer() throws Exception {
        Start s = start(false);
        // The account command puts an account on the device first, so the finished game's points
        // reach a leaderboard.
        s.run("account p1 Ann; tap One player; tap Start");
        Board b = board();
        int played = app.manager.StatsManager.getInstance().getGamesPlayed(GameBoard.BOARD_8x10, GameSettings.Difficulty.MEDIUM);
        awaitBoard(s);
        // Taps the first empty reachable cell, at most 60 times, until the round ends.
        for (int moves = 0; moves < 60 && !b.roundOver; moves++) {
            int[] at = find(b, Seed.EMPTY, null);
            tapTile(s, at[0], at[1]);
            awaitBoard(s);
        }
        assertTrue(b.roundOver);
        // After one round exactly one of the cross wins, nought wins and ties counts is 1.
        assertEquals(1, b.crossScore + b.noughtScore + b.ties);
        // The expected message: a tie first, then a cross win means the player won, otherwise the
        // computer did.
        String result = b.ties == 1 ? "It's a tie!" : b.crossScore == 1 ? "You won" : "You lost";
        assertEquals(result, game().messageButton.getText().toString());
        // The label named player2NameLabel shows the computer's score as text.
        assertEquals("" + b.noughtScore, game().player2NameLabel.getText().toString());
        assertEquals(played + 1, app.manager.StatsManager.getInstance().getGamesPlayed(GameBoard.BOARD_8x10, GameSettings.Difficulty.MEDIUM));
        // the game's points went to the signed-in player's leaderboard
        String[] rank = {null};
        // The rank arrives through the callback into the array; the assertion expects it to have
        // run before loadPlayerRank returned.
        gameservices.GameServices.getInstance().leaderboards.loadPlayerRank(
                game.progress.LeaderboardManager.getInstance().getLeaderboardId(), r -> rank[0] = r);
        assertEquals("1", rank[0]);
        // a new board starts the next round
        tap(s, game(), "newGameButton");
        awaitBoard(s);
        assertFalse(b.roundOver);
        assertEquals(0, count(b, Seed.CROSS));
    }

    @Test
    public void twoPlayersTakeTurnsAfterSkippingTheTutorial() throws Exception {
        Start s = start(true);
        // Local leads to the tutorial the first time; Skip leads on to the choices
        assertTrue(s.run("tap Two players; wait 1; tap Local").contains("scene HowToScene"));
        assertTrue(s.run("tap Skip").contains("scene PreGameScreen"));
        // X, O and XO: with XO the starter changes every round
        assertTrue(s.run("tap Start").contains("X - turn\n  [X - goes first]"));
        Board b = board();
        int[] at = find(b, Seed.EMPTY, null);
        tapTile(s, at[0], at[1]);
        assertTrue(awaitBoard(s).contains("O - turn"));
        at = find(b, Seed.EMPTY, null);
        tapTile(s, at[0], at[1]);
        assertTrue(awaitBoard(s).contains("X - turn"));
        assertTrue(count(b, Seed.CROSS) > 0);
        assertTrue(count(b, Seed.NOUGHT) > 0);
        // With XO the starter alternates, so the next round is O's.
        assertTrue(tap(s, game(), "newGameButton").contains("[O - goes first]"));
        // with O, O starts every round
        s.run("back; tap Two players; wait 1; tap Local");
        // One right-half tap on the first-step button moves it from XO to O.
        tap(s, (Actor) getField(getField(SceneManager.getInstance(), "currScene"), "firstStepButton"), 0.9f);
        assertTrue(s.run("tap Start").contains("[O - goes first]"));
        assertTrue(tap(s, game(), "newGameButton").contains("[O - goes first]"));
    }

    /** The tutorial's steps come on libGDX's Timer (real time): its tasks are brought forward. */
    static String tutorialTap(Start s, int r, int c) throws Exception {
        // Timer.instance() is shared. delay(-10000) moves every task 10 s earlier so waiting steps
        // are due, and stop/start wakes the timer thread. The 100 ms sleep lets that thread run
        // them, and one frame shows the result before the tap.
        com.badlogic.gdx.utils.Timer t = com.badlogic.gdx.utils.Timer.instance();
        t.delay(-10000);
        t.stop();
        t.start(); // wakes its thread
        Thread.sleep(100);
        s.run("frames 1");
        return tap(s, ((GameScene) getField(SceneManager.getInstance(), "currScene")).tiles[r][c], 0.5f);
    }

    @Test
    public void tutorialPlayedToItsEndLeadsToTheChoices() throws Exception {
        Start s = start(true);
        assertTrue(s.run("tap One player").contains("Block: nobody can play on a blocked cell."));
        // Each tap both plays on the tutorial board and, through the Timer, shows the next step's
        // text.
        assertTrue(tutorialTap(s, 0, 0).contains("Clone: it copies your mark to the next cell.")); // a blocked cell: no move
        assertTrue(tutorialTap(s, 4, 3).contains("Touch the bomb."));
        assertTrue(tutorialTap(s, 5, 6).contains("Put your marks in a line to win."));
        tutorialTap(s, 4, 4);
        tutorialTap(s, 4, 5);
        assertTrue(tutorialTap(s, 4, 6).contains("You are ready to play!\n  Start game"));
        assertTrue(s.run("tap Start game").contains("scene PreGameScreen"));
        // Finishing the tutorial clears the flag, so later starts skip it.
        assertFalse(GameSettings.getInstance().isShowFirstHowTo);
    }
}
