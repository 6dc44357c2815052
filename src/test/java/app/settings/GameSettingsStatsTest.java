/*
 * Exercises GameSettings persistence and StatsManager result recording on the plain JVM. A
 * one-time class setup installs Gdx with in-memory preferences and calls every init method on
 * ServiceManager's holder, so the singletons the tests share can start. The settings test saves
 * values, scrambles them and reloads them. The stats tests clear StatsManager's maps, record
 * games, then wait on its executor before reading the results.
 */
package app.settings;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import app.TestStandIns;
import app.model.GameBoard;
import app.manager.FeatureFlags;
import app.manager.ServiceManager;
import app.manager.StatsManager;
import game.progress.PlayerStats;

/** Settings and stats on the plain JVM: Gdx.app, Gdx.files and the outside services are stand-ins. */
public class GameSettingsStatsTest {

    @BeforeClass
    public static void standIns() throws ReflectiveOperationException {
        TestStandIns.installGdx(TestStandIns.memoryPrefs());
        // getMethods lists public methods, inherited ones too; each one named init is invoked with
        // one argument per parameter type from TestStandIns.standIn, so every overload runs.
        for (Method init : ServiceManager.InstanceHolder.getClass().getMethods()) {
            if (init.getName().equals("init")) {
                init.invoke(ServiceManager.InstanceHolder, Arrays.stream(init.getParameterTypes()).map(TestStandIns::standIn).toArray());
            }
        }
    }

    @Test
    public void settingsAndPurchasesSurviveSaveAndLoad() {
        GameSettings settings = GameSettings.getInstance();
        settings.load();
        settings.setAge(15);
        settings.setDifficulty(GameSettings.Difficulty.EXPERT);
        settings.setSide(GameSettings.Side.NOUGHT);
        settings.setBackgroundIndex(4);
        settings.gender = GameSettings.Gender.FEMALE;
        FeatureFlags.instance.markNoAds();
        settings.save();

        // Every value is set to something else, so the asserts below can only pass if load
        // restores the saved ones.
        settings.setAge(0);
        settings.setDifficulty(GameSettings.Difficulty.EASY);
        settings.setSide(GameSettings.Side.CROSS);
        settings.setBackgroundIndex(0);
        settings.gender = GameSettings.Gender.UNKNOWN;
        FeatureFlags.instance.load(TestStandIns.memoryPrefs());
        // This load restores the saved values and, with the load at the start of the test, makes
        // two counted openings; the other tests here never call load.
        settings.load();

        assertEquals(15, settings.getAge());
        assertEquals(GameSettings.Difficulty.EXPERT, settings.getDifficulty());
        assertEquals(GameSettings.Side.NOUGHT, settings.getSide());
        assertEquals(4, settings.getBackgroundIndex());
        assertEquals(GameSettings.Gender.FEMALE, settings.gender);
        assertTrue(FeatureFlags.instance.isAdFree());
        // every load counts one opening of the game
        assertEquals(2, settings.getGameOpenCount());
    }

    @Test
    public void statsRecordAWinALossAndATieUnderTheirNames() throws Exception {
        StatsManager stats = StatsManager.getInstance();
        // StatsManager is a singleton, so fresh maps make the counts start at zero whatever ran
        // before.
        stats.statsMap = new HashMap<>();
        stats.winsPerBoard = new HashMap<>();
        GameSettings settings = GameSettings.getInstance();
        settings.setDifficulty(GameSettings.Difficulty.EASY);
        for (int result : new int[]{1, 2, 0}) { // win, loss, tie
            stats.recordGame(result, 12, null);
        }
        // get() blocks until this empty task has run; with one worker, the three recordings queued
        // ahead of it are done by then.
        stats.executor.submit(() -> { }).get(); // one worker records the games in order

        PlayerStats board = stats.findStats(settings.getGameBoard(), GameSettings.Difficulty.EASY);
        assertEquals(1, board.wins);
        assertEquals(1, board.losses);
        assertEquals(1, board.ties);
        assertEquals(3, board.played);
        assertEquals(1, stats.getTotalWins());
        assertEquals(1, stats.getWinsOnBoard(settings.getGameBoard()));
    }

    @Test
    public void aGamesPlayTimeIsCountedOnce() throws Exception {
        StatsManager stats = StatsManager.getInstance();
        stats.statsMap = new HashMap<>();
        stats.winsPerBoard = new HashMap<>();
        GameSettings.getInstance().setDifficulty(GameSettings.Difficulty.EASY);
        stats.onFirstStartGame();
        // Moves the private session start a minute back by reflection, so the first game has 60
        // seconds of play.
        ReflectionHelpers.setField(stats, "sessionStartTime", System.currentTimeMillis() - 60_000); // a minute of play
        stats.recordGame(1, 12, null);
        stats.recordGame(2, 12, null); // the next game, ended at once
        stats.executor.submit(() -> { }).get();

        // 60 means the minute was counted for the first game only, and the second game added
        // nothing.
        assertEquals(60, stats.findStats(GameBoard.BOARD_ALL, GameSettings.Difficulty.NONE).totalGames);
    }
}
