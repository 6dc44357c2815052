package app.manager;

import com.veldenix.shared.sam.CallbackResult;

import game.progress.AchievementManager;
import game.progress.LeaderboardManager;
import game.progress.PlayerStats;

import app.settings.GameSettings;
import app.settings.GameSettings.Difficulty;
import app.settings.GameSettings.GameMode;
import app.settings.Usernames;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.model.GameBoard;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

/**
 * Singleton for player statistics. statsMap is keyed by "<board>-<difficulty>", with
 * BOARD_ALL-NONE holding the totals. It stays null until the callback from load arrives, and
 * getWinsFor, findStats and getTotalWins need it set.
 */
public class StatsManager {

    // Instance of the singleton stats manager
    public static StatsManager INSTANCE = new StatsManager();

    // For logic management
    private long totalPlayTime; // Time played since the last result
    private long sessionStartTime; // When the session started or resumed, or the last result
    private long lastTimestamp; // Flushes the value of currentTimeMillis() at each result

    // Stats objects
    public int wins = 0;
    public Map<String, PlayerStats> statsMap;
    public Map<Integer, Integer> winsPerBoard;

    // Executor of asynchronous procedures
    public ExecutorService executor;

    // Miscellaneous counters and flags
    private int sequenceZeroLoss = 0;
    private int expertPlayed = 0;
    private boolean started;

    // Constructor
    private StatsManager() {
        // A single worker thread runs recorded games one at a time, in submission order.
        executor = Executors.newFixedThreadPool(1);
    }

    // Instance getter
    public static StatsManager getInstance() {
        return INSTANCE;
    }

    /* Computes some additional attributes of the standard StatsManager,
     * including the total number of non-easy games completed */
    private void computeTotals() {
        // Rebuilds winsPerBoard from the loaded entries. A stored total entry is kept as is; only
        // when none exists is one summed from the per-board entries. For example, entries with
        // wins 3 and 2 and no total give a total of 5.
        winsPerBoard = new HashMap<>();
        PlayerStats total = null;
        boolean hasTotal = statsMap.containsKey(GameBoard.BOARD_ALL + "-" + Difficulty.NONE);
        if (!hasTotal) {
            total = new PlayerStats();
        }
        for (Map.Entry<String, PlayerStats> entry : statsMap.entrySet()) {
            // Keys are split on "-" and parsed with valueOf, so enum names must not contain "-".
            // An unknown name throws IllegalArgumentException.
            String[] split = entry.getKey().split("-");
            PlayerStats value = entry.getValue();

            GameBoard board = GameBoard.valueOf(split[0]);
            Difficulty diff = GameSettings.Difficulty.valueOf(split[1]);

            if (board == GameBoard.BOARD_ALL) {
                // Skipped so the totals entry is not added into itself.
                continue;
            }

            if (diff != Difficulty.EASY) {
                expertPlayed += value.wins;
            }

            if (!hasTotal) {
                total.wins += value.wins;
                total.ties += value.ties;
                total.losses += value.losses;
            }

            addWinsOnBoard(board, value.wins);
        }
        if (!hasTotal) {
            statsMap.put(GameBoard.BOARD_ALL + "-" + Difficulty.NONE, total);
        }
    }

    // Called when the stats are loaded
    private synchronized void onStatsLoaded(Map stats) {
        // A null result is replaced by an empty map so that later lookups work.
        statsMap = stats != null ? stats : new HashMap<String, PlayerStats>();
        computeTotals();
        GameSettings.getInstance().ensureLastUnlockedBoard();
    }

    private synchronized void recordResult(final int result, final int goes, CallbackResult<Void> callback) {
        lastTimestamp = System.currentTimeMillis();
        totalPlayTime += lastTimestamp - sessionStartTime;
        // The next result counts its time from this one.
        sessionStartTime = lastTimestamp;
        // A win (result 1) counts on the current board.
        if (result == 1) {
            addWinsOnBoard(GameSettings.getInstance().getGameBoard(), 1);
        }
        // Update sequenceZeroLossInMedExpOnline field
        if (GameSettings.getInstance().getDifficulty() == Difficulty.EXPERT
                    || GameSettings.getInstance().getDifficulty() == Difficulty.MEDIUM
                    || GameSettings.getInstance().getGameMode() == GameMode.ONLINE) {
            // Only medium, expert or online games touch these counters. Results 0 and 1 extend the
            // streak and any other result resets it: results 1, 0, 1 give 3, then a 2 gives 0.
            if (result == 1) {
                expertPlayed += 1;
            }
            if (result == 1 || result == 0) {
                sequenceZeroLoss += 1;
            } else {
                sequenceZeroLoss = 0;
            }
        }

        // This game's play time in whole seconds; for example, 125400 ms gives 125.
        int  timeSpentInSecs = Math.round((int) totalPlayTime / 1000);
        totalPlayTime = 0;
        // Each result updates both the board-and-difficulty entry and the global BOARD_ALL-NONE
        // entry.
        recordStats(GameSettings.getInstance().getGameBoard(), GameSettings.getInstance().getDifficulty(), result, goes, timeSpentInSecs);
        recordGlobal(result, goes, timeSpentInSecs);

        // Unlock available achievements and submit score
        AchievementManager.getInstance().unlockAchievementsIfAvailable();
        LeaderboardManager.getInstance().submitScore(result);

        if (callback != null) {
            // Invoked on the executor thread, not the caller's.
            callback.onResult(null);
        }
    }

    private void resetSession() {
        // Reset session stats
        sessionStartTime = 0;
        lastTimestamp = 0;
        totalPlayTime = 0;
        started = false;
    }

    private void applyResult(PlayerStats stats, int result, int goes, int  timeSpentInSecs) {
        // A result outside 0 to 2 still updates the three counters below.
        switch (result) {
            case 0:
                stats.ties += 1;
                break;
            case 1:
                stats.wins += 1;
                break;
            case 2:
                stats.losses += 1;
                break;

        }
        stats.played += 1;
        stats.moves += goes;
        stats.totalGames += timeSpentInSecs;
    }

    private void recordGlobal(int result, int goes, final int  timeSpentInSecs) {
        recordStats(GameBoard.BOARD_ALL, Difficulty.NONE, result, goes, timeSpentInSecs);
    }

    private void recordStats(GameBoard gameBoard, Difficulty difficulty, int result, int goes, final int  timeSpentInSecs) {
        String key = difficulty == null ? "" : difficulty.toString();
        key = gameBoard + "-" + key;

        PlayerStats boardStats = statsMap.get(key);
        if (boardStats != null) {
            applyResult(boardStats, result, goes, timeSpentInSecs);
        } else {
            PlayerStats stats = new PlayerStats();
            applyResult(stats, result, goes, timeSpentInSecs);
            statsMap.put(key, stats);
        }
    }

    private void addWinsOnBoard(GameBoard board, int winsInc) {
        // Counts are keyed by board id, and a missing entry starts at the increment.
        Integer n = winsPerBoard.get(board.getId());
        if (n != null) {
            winsPerBoard.put(board.getId(), n + winsInc);
        } else {
            winsPerBoard.put(board.getId(), winsInc);
        }
    }

    public void shutdown() {
        // After shutdown, the executor rejects further recordGame calls with a
        // RejectedExecutionException.
        if (executor != null) {
            executor.shutdown();
        }
    }

    // Wins counter getter for a specific board
    public synchronized int getWinsFor(GameBoard board, Difficulty difficulty) {
        PlayerStats boardStats = statsMap.get(board + "-" + difficulty);
        return boardStats != null ? boardStats.wins : 0;
    }

    // Counter of consecutive games without a loss
    public int getSequenceZeroLoss() {
        return sequenceZeroLoss;
    }

    // Stats object for a specific board
    public synchronized PlayerStats findStats(GameBoard board, Difficulty difficulty) {
        // A linear scan that parses every key. Returns null when no entry matches.
        for (Map.Entry<String, PlayerStats> entry : statsMap.entrySet()) {
            String[] split = entry.getKey().split("-");
            PlayerStats value = entry.getValue();

            GameBoard statsBoard = GameBoard.valueOf(split[0]);
            Difficulty diff = GameSettings.Difficulty.valueOf(split[1]);
            if (statsBoard == board && diff == difficulty) {
                return value;
            }
        }
        return null;
    }

    // Total wins counter getter
    public synchronized int getTotalWins() {
        PlayerStats total = statsMap.get(GameBoard.BOARD_ALL + "-" + Difficulty.NONE);
        if (total != null) {
            return total.wins;
        }
        return 0;
    }

    // Wins on a board
    public synchronized int getWinsOnBoard(GameBoard board) {
        // Returns 0 before the stats have loaded, while winsPerBoard is still null.
        if (winsPerBoard == null) {
            return 0;
        }
        Integer n = winsPerBoard.get(board.getId());
        return n != null ? n : 0;
    }

    // Games played on a board at a difficulty; BOARD_ALL with NONE counts every game
    public int getGamesPlayed(GameBoard board, Difficulty difficulty) {
        PlayerStats stats = findStats(board, difficulty);
        return stats != null ? stats.played : 0;
    }

    // Total games played on hard difficulty getter
    public int getExpertPlayed() {
        return expertPlayed;
    }

    // Load stats
    public void load() {
        Gdx.app.log("xo", "Stats onLoad");

        // Reset leaderboard manager
        LeaderboardManager.getInstance().reset();

        // Stats may arrive later through the callback, while the zero-loss counter is read from
        // preferences right away.
        ServiceManager.getInstance().serviceApi.loadStats(this::onStatsLoaded);
        Preferences prefs = Gdx.app.getPreferences("TicTacToe_Blocks_Settings");
        sequenceZeroLoss = prefs.getInteger("sequenceZeroLossInMedExpOnline", 0);
    }

    // Record a game's result asynchronously
    public void recordGame(final int result, final int goes, final CallbackResult<Void> callback) {
        // Returns at once. The result is recorded on the executor thread, and the callback follows
        // there.
        executor.execute(() -> recordResult(result, goes, callback));
    }

    // Update the total game time
    public synchronized void onPauseGame() {
        // Adds the time since the last resume, first start or result, and expects to alternate with
        // onResumeGame.
        totalPlayTime += (System.currentTimeMillis() - sessionStartTime);

        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.log("xo", "Stats onPauseGame(), playedTime = " + Usernames.formatDuration(totalPlayTime));
        }
    }

    // Refresh the session time
    public synchronized void onResumeGame() {
        sessionStartTime = System.currentTimeMillis();

        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.log("xo", "Stats onResumeGame(), playedTime = " + Usernames.formatDuration(totalPlayTime));
        }
    }

    // Reset the session time
    public synchronized void onFirstStartGame() {
        // Clears the accumulated time before the new start time is taken.
        resetSession();
        sessionStartTime = System.currentTimeMillis();

        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.log("xo", "Stats onFirstStartGame(), playedTime = " + Usernames.formatDuration(totalPlayTime));
        }
    }

    // Save stats
    public synchronized void save() {
        Gdx.app.log("xo", "Stats onSave");
        // Failures are logged, not thrown. The counter uses the same preferences name and key as
        // load.
        try {
            if (statsMap != null) {
                ServiceManager.getInstance().serviceApi.saveStats(statsMap);
            }
            Preferences prefs = Gdx.app.getPreferences("TicTacToe_Blocks_Settings");
            prefs.putInteger("sequenceZeroLossInMedExpOnline", sequenceZeroLoss);
            prefs.flush();
        } catch (Exception e) {
            Gdx.app.error("xo", "", e);
        }
    }
}
