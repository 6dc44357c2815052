/*
 * Turns game results into leaderboard scores and picks leaderboard ids by board size and
 * difficulty. submitScore maps a result code to a point value and sends it through ServiceManager
 * to the id from getLeaderboardId, which reads the current board and difficulty from GameSettings.
 * Ids come from a map passed to setBoardIds, keyed as leaderboard_width_x_height_difficulty, or
 * leaderboard_global for the combined board.
 */
package game.progress;

import app.manager.ServiceManager;
import app.settings.GameSettings;
import app.model.GameBoard;
import java.util.Map;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

public class LeaderboardManager {

    public enum LeaderboardResult {

        /**
         * Points submitted per game: a win adds 2, a tie 1, and a loss takes away 1.
         */
        WIN(2), TIE(1), LOSS(-1);

        private int value;

        LeaderboardResult(int value) {
            this.value = value;
        }

        public int getValue() { return value;}
    }

    private static LeaderboardManager INSTANCE = new LeaderboardManager();
    public static final LeaderboardManager instance = INSTANCE;

    private Map<String, String> boardIds;

    public static LeaderboardManager getInstance() {
        return INSTANCE;
    }

    public LeaderboardManager() {
    }

    public void reset() {

    }

    // 0 = tie, 1 = win, 2 = loss
    public void submitScore(int resultCode) {

        LeaderboardResult result = null;
        // Code 1 becomes WIN and sends 2 points; the codes do not follow the enum's declaration
        // order.
        switch (resultCode) {
            case 0:
                result = LeaderboardResult.TIE;
                break;
            case 1:
                result = LeaderboardResult.WIN;
                break;
            case 2:
                result = LeaderboardResult.LOSS;
                break;
        }

        ServiceManager.getInstance().serviceApi.submitLeaderboardScore(getLeaderboardId(), result.getValue());

        // The log line is built only when logging is on, which saves reading settings and joining
        // strings otherwise.
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            String boardSize = GameSettings.getInstance().getGameBoard().toString();
            String diff = GameSettings.getInstance().getDifficulty().toString();
            Gdx.app.log("xo", "LeaderboardScore set: board = " + boardSize + ", diff = " + diff + ", boardId = " + getInstance().getLeaderboardId());
        }

    }

    public String getLeaderboardId() {
        String diff = GameSettings.getInstance().getDifficulty().toString();
        int width = GameSettings.getInstance().getGameBoard().getWidth();
        int height = GameSettings.getInstance().getGameBoard().getHeight();

        if (Gdx.app.getLogLevel() != Application.LOG_NONE) Gdx.app.log("xo", "getLeaderboardId: boardSize = " + width + "x" + height + ", diff = " + diff);

        // For a board of width 9 and height 11 and a difficulty whose name is EASY, the key is
        // leaderboard_9_x_11_easy; the difficulty is lowercased, and the result is null while no
        // map is set or the key is missing.
        return boardIds != null ? boardIds.get("leaderboard_" + width + "_x_" + height + "_" + diff.toLowerCase()) : null;
    }

    public void setBoardIds(Map<String, String> boardIds) {
        this.boardIds = boardIds;
    }

    public String getBoardLeaderboardId(GameBoard gameBoard, GameSettings.Difficulty difficulty) {
        String boardId = null;
        // BOARD_ALL or difficulty NONE stands for the combined view, so the global leaderboard is
        // used instead of a per-board key.
        if (gameBoard == GameBoard.BOARD_ALL || difficulty == GameSettings.Difficulty.NONE) {
            boardId = getGlobalLeaderboardId();
        } else {
            boardId = boardIds != null ? boardIds.get("leaderboard_" + gameBoard.getWidth() + "_x_" + gameBoard.getHeight() + "_" + difficulty.toString().toLowerCase()) : null;
        }
        return boardId;
    }

    public String getLeaderboardId(GameBoard gameBoard, GameSettings.Difficulty difficulty) { return getBoardLeaderboardId(gameBoard, difficulty); }

    public String getLeaderboardIdFor(GameBoard gameBoard, GameSettings.Difficulty difficulty) { return getBoardLeaderboardId(gameBoard, difficulty); }

    public String getGlobalLeaderboardId() {
        // While no map is set, a placeholder id is returned here instead of null, unlike the
        // per-board lookups.
        return boardIds != null ? boardIds.get("leaderboard_global") : "YOUR_LEADERBOARD_ID_GLOBAL";
    }
}
