/*
 * Checks, as one ordered scenario, which AchievementRank the recorded games earn and which unlock
 * and leaderboard calls reach the game services. standIns installs Gdx with in-memory preferences.
 * It hands ServiceManager a proxy API that logs unlockAchievement and submitLeaderboardScore into
 * calls, maps achievement and leaderboard names to ids, and starts StatsManager with empty maps.
 * play then sets the board and difficulty, records games, and waits for the stats executor before
 * reading the rank. Wins, ranks and logged calls carry over from one step to the next, so the
 * steps only hold in this order.
 */
package game.progress;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import app.TestStandIns;
import app.manager.ServiceManager;
import app.manager.StatsManager;
import app.model.GameBoard;
import app.settings.GameSettings;
import game.progress.AchievementManager.AchievementRank;

/** The ranks and leaderboard scores as the recorded games earn them; Gdx and the services are stand-ins. */
public class RankRulesTest {

    /**
     * Logged service calls, as "unlockAchievement ID" or "submitLeaderboardScore ID SCORE"; static
     * and never cleared, so later checks see every call made in the class.
     */
    static final List<String> calls = new ArrayList<>();

    @BeforeClass
    public static void standIns() throws ReflectiveOperationException {
        TestStandIns.installGdx(TestStandIns.memoryPrefs());
        // Every public init of the holder is called, with the proxied API interface as its first
        // parameter and values from TestStandIns.standIn for the other two.
        for (Method init : ServiceManager.InstanceHolder.getClass().getMethods()) {
            if (init.getName().equals("init")) {
                Class<?>[] t = init.getParameterTypes();
                Object api = Proxy.newProxyInstance(t[0].getClassLoader(), new Class[]{t[0]}, (self, m, a) -> {
                    if (m.getName().equals("unlockAchievement") || m.getName().equals("submitLeaderboardScore")) {
                        calls.add(m.getName() + " " + a[0] + (a.length > 1 ? " " + a[1] : ""));
                    }
                    return null;
                });
                init.invoke(ServiceManager.InstanceHolder, api, TestStandIns.standIn(t[1]), TestStandIns.standIn(t[2]));
            }
        }
        // as in res/xml/achievements.xml and leaderboards.xml
        AchievementManager.getInstance().setNames(Map.of("achievementStudent", AchievementRank.STUDENT.getId(),
                "achievementConqueror", AchievementRank.CONQUEROR.getId(), "achievementStrategian", AchievementRank.STRATEGIAN.getId(),
                "achievementMaster", AchievementRank.MASTER.getId(), "achievementGrandMaster", AchievementRank.GRAND_MASTER.getId()));
        // Only 9x11 at medium gets a leaderboard id here, the one board whose scores the test
        // checks.
        LeaderboardManager.getInstance().setBoardIds(Map.of("leaderboard_9_x_11_medium", "LB_9_11_MEDIUM"));
        // Fresh maps, so win counts start from zero whatever the preferences hold.
        StatsManager.getInstance().statsMap = new HashMap<>();
        StatsManager.getInstance().winsPerBoard = new HashMap<>();
    }

    static AchievementRank play(GameBoard board, int result, int games) throws Exception {
        GameSettings.getInstance().setGameBoard(board);
        GameSettings.getInstance().setDifficulty(GameSettings.Difficulty.MEDIUM);
        // Going by the test's own comments, result 1 is a win, 2 a loss and 0 a tie.
        for (int i = 0; i < games; i++) StatsManager.getInstance().recordGame(result, 10, null);
        // An empty task is submitted after the games; waiting on it reads the rank only once the
        // executor has taken the games submitted before it.
        StatsManager.getInstance().executor.submit(() -> { }).get();
        return AchievementManager.getInstance().rank;
    }

    @Test
    public void eachRankFollowsItsRuleInOrder() throws Exception {
        // The rank is reset first, so the scenario does not depend on what the manager held
        // before.
        AchievementManager.getInstance().rank = AchievementRank.SPIRIT;
        assertEquals(AchievementRank.SPIRIT, play(GameBoard.BOARD_8x10, 1, 4));
        // 5 wins on 8x10 (what 9x11 asks) make a STUDENT and open 9x11
        assertEquals(AchievementRank.STUDENT, play(GameBoard.BOARD_8x10, 1, 1));
        assertTrue(calls.contains("unlockAchievement " + AchievementRank.STUDENT.getId()));
        assertEquals(GameBoard.BOARD_9x11, GameSettings.getInstance().getLastUnlockedBoard());
        assertEquals(AchievementRank.STUDENT, play(GameBoard.BOARD_9x11, 1, 4));
        assertEquals(AchievementRank.CONQUEROR, play(GameBoard.BOARD_9x11, 1, 1));
        // a loss breaks the run of games without one; five more make a STRATEGIAN
        assertEquals(AchievementRank.CONQUEROR, play(GameBoard.BOARD_9x11, 2, 1));
        assertEquals(AchievementRank.CONQUEROR, play(GameBoard.BOARD_9x11, 0, 4));
        assertEquals(AchievementRank.STRATEGIAN, play(GameBoard.BOARD_9x11, 1, 1));
        // 60 medium wins are not enough while one board has fewer than 20
        assertEquals(AchievementRank.STRATEGIAN, play(GameBoard.BOARD_9x11, 1, 60));
        // Wins so far: 8x10 has 5 and 9x11 has 66 (5, then 1, then 60). So 14 more bring 8x10 to
        // 19, still under 20, and one more makes 20 and MASTER.
        assertEquals(AchievementRank.STRATEGIAN, play(GameBoard.BOARD_8x10, 1, 14));
        assertEquals(AchievementRank.MASTER, play(GameBoard.BOARD_8x10, 1, 1));
        assertEquals(86, StatsManager.getInstance().getTotalWins());
        // 86 + 113 = 199 wins still leaves MASTER; the next win, the 200th, gives GRAND_MASTER.
        assertEquals(AchievementRank.MASTER, play(GameBoard.BOARD_8x10, 1, 113));
        assertEquals(AchievementRank.GRAND_MASTER, play(GameBoard.BOARD_8x10, 1, 1));
        assertTrue(calls.contains("unlockAchievement " + AchievementRank.GRAND_MASTER.getId()));
        // Exactly five unlocks: one for each rank from STUDENT to GRAND_MASTER, none sent twice.
        assertEquals(5, calls.stream().filter(c -> c.startsWith("unlockAchievement")).count());
        // scores go to the leaderboard of the board and difficulty played: win 2, tie 1, loss -1
        assertTrue(calls.containsAll(List.of("submitLeaderboardScore LB_9_11_MEDIUM 2",
                "submitLeaderboardScore LB_9_11_MEDIUM 1", "submitLeaderboardScore LB_9_11_MEDIUM -1")));
    }
}
