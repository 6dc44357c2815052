/*
 * Tracks the player's achievement rank in one shared instance and raises it one step at a time.
 * unlockAchievementsIfAvailable picks the check for the rank after the current one; each check
 * reads StatsManager counters and, on success, sets the rank, sends the achievement and an
 * analytics event through ServiceManager and sets the unlocked flag. The rank can also be restored
 * from a saved enum name or from a server map of achievement ids. Achievement ids sent to the
 * service come from a names map that setAchievementNames must supply first.
 */
package game.progress;

import app.analytics.AnalyticsEvent;
import app.model.GameBoard;
import app.game.ProfileScene;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.StatsManager;
import app.settings.GameSettings;
import app.settings.Localizer;
import java.util.Map;
import com.badlogic.gdx.Gdx;

public class AchievementManager {

    /**
     * INSTANCE, instance and getInstance all hand out the one object created when the class loads.
     */
    private static AchievementManager INSTANCE = new AchievementManager();
    public static final AchievementManager instance = INSTANCE;

    /**
     * Can be null after loadRankFromSettings gets no value; the methods below treat null like
     * SPIRIT, and defineRankIfNull turns it back into SPIRIT.
     */
    public AchievementRank rank = AchievementRank.SPIRIT;
    /**
     * Set by every unlock path and cleared only through setUnlocked, so callers can tell that
     * something was unlocked since they last reset it.
     */
    private boolean unlocked = false;

    /**
     * Maps keys such as achievementStudent to service achievement ids; while it is null, getName
     * returns an empty string.
     */
    private Map<String, String> achievementNames;


    public enum AchievementRank {

        /**
         * Declaration order is the rank order: ordinal comparisons and next() rely on it, so new
         * ranks must go in their place in the sequence.
         */
        SPIRIT("")
        , STUDENT("YOUR_ACHIEVEMENT_ID_STUDENT")
        , CONQUEROR("YOUR_ACHIEVEMENT_ID_CONQUEROR")
        , STRATEGIAN("YOUR_ACHIEVEMENT_ID_STRATEGIAN")
        , MASTER("YOUR_ACHIEVEMENT_ID_MASTER")
        , GRAND_MASTER("YOUR_ACHIEVEMENT_ID_GRAND_MASTER")
        ;

        private String id;

        AchievementRank(String id) {
            this.id = id;
        }

        /**
         * Unknown or null ids fall back to SPIRIT, and so does the empty id, because SPIRIT is the
         * only rank whose id matches it.
         */
        public static AchievementRank fromId(String id) {
            for (AchievementRank a : AchievementRank.values()) {
                if (a.getId().equals(id)) {
                    return a;
                }
            }
            return SPIRIT;
        }

        /**
         * Wraps around: GRAND_MASTER has ordinal 5, so index 6 exceeds the last index 5 and SPIRIT
         * is returned.
         */
        public AchievementRank next() {
            int index = this.ordinal() + 1;
            if (index > AchievementRank.values().length - 1) {
                index = 0;
            }
            return AchievementRank.values()[index];
        }

        /**
         * Describes what the next rank requires; for GRAND_MASTER the next rank is SPIRIT, which
         * has no case, so the text is empty.
         */
        public String getTodoText() {
            switch (next()) {
                case STUDENT:
                    return Localizer.getString("rank_todo_student");
                case CONQUEROR:
                    return Localizer.getString("rank_todo_conqueror");
                case STRATEGIAN:
                    return Localizer.getString("rank_todo_strategian");
                case MASTER:
                    return Localizer.getString("rank_todo_master");
                case GRAND_MASTER:
                    return Localizer.getString("rank_todo_grand_master");
            }
            return "";
        }

        public String getRankName() {
            switch (this) {
                case SPIRIT:
                    return Localizer.getString("rank_spirit");

                case STUDENT:
                    return Localizer.getString("rank_student");

                case CONQUEROR:
                    return Localizer.getString("rank_conqueror");

                case STRATEGIAN:
                    return Localizer.getString("rank_strategian");

                case MASTER:
                    return Localizer.getString("rank_master");

                case GRAND_MASTER:
                    return Localizer.getString("rank_grand_master");
            }
            return Localizer.getString("rank_spirit");
        }

        public String getDisplayName() { return getRankName(); }

        public String getTranslatedName() { return getRankName(); }

        public String getNextTranslatedTodo() { return getTodoText(); }

        public String getId() {
            return this.id;
        }

        public boolean isGrandMaster() {
            return this.ordinal() == GRAND_MASTER.ordinal();
        }
    }


    public static AchievementManager getInstance() {
        return INSTANCE;
    }

    // Checks only the rank that follows the current one.
    public void unlockAchievementsIfAvailable() {
        // A rank of GRAND_MASTER matches no case, so nothing happens; each call raises the rank by
        // at most one step, so going from SPIRIT to CONQUEROR takes two calls.
        Gdx.app.log("xo", "Achievement unlockAchievementsIfAvailable");
        if (rank == null) {
            return;
        }

        switch (rank) {
            case SPIRIT:
                checkStudent();
                break;
            case STUDENT:
                checkConqueror();
                break;
            case CONQUEROR:
                checkStrategian();
                break;
            case STRATEGIAN:
                checkMaster();
                break;
            case MASTER:
                checkGrandMaster();
                break;
        }
    }

    private void checkStudent() {
        // Wins on the 8x10 board are measured against the win count that the 9x11 board requires,
        // and passing it also records 9x11 as the last unlocked board.
        int totalWins = StatsManager.getInstance().getWinsOnBoard(GameBoard.BOARD_8x10);
        if (totalWins >= GameBoard.BOARD_9x11.getRequiredWins()) {
            Gdx.app.log("xo", "Achievement UNLOCKED = STUDENT");
            rank = AchievementRank.STUDENT;
            ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementStudent"));
            unlocked = true;
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.AWARD_STUDENT);

            GameSettings.getInstance().updateLastUnlockedBoard(GameBoard.BOARD_9x11);
        }
    }

    /**
     * Sets STUDENT without checking stats or the current rank, so it can lower a higher rank;
     * unlike checkStudent it does not update the last unlocked board.
     */
    public void unlockStudent() {
        rank = AchievementRank.STUDENT;
        ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementStudent"));
        unlocked = true;
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.AWARD_STUDENT);
    }

    private void checkConqueror() {
        // Same pattern one board up: wins on 9x11 against the requirement of 10x12, which then
        // becomes the last unlocked board.
        int totalWins = StatsManager.getInstance().getWinsOnBoard(GameBoard.BOARD_9x11);
        if (totalWins >= GameBoard.BOARD_10x12.getRequiredWins()) {
            Gdx.app.log("xo", "Achievement UNLOCKED = CONQUEROR");
            rank = AchievementRank.CONQUEROR;
            ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementConqueror"));
            unlocked = true;
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.AWARD_CONQUEROR);

            GameSettings.getInstance().updateLastUnlockedBoard(GameBoard.BOARD_10x12);
        }
    }

    /**
     * Forces CONQUEROR with no stats check and no board update, and sends only the Conqueror
     * achievement and event.
     */
    public void unlockConqueror() {
        rank = AchievementRank.CONQUEROR;
        ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementConqueror"));
        unlocked = true;
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.AWARD_CONQUEROR);
    }

    private void checkStrategian() {
        // Needs a zero-loss sequence of at least 5; unlike the board checks, it leaves the last
        // unlocked board unchanged.
        int zeroLossSequence = StatsManager.getInstance().getSequenceZeroLoss();
        if (zeroLossSequence >= 5) {
            Gdx.app.log("xo", "Achievement UNLOCKED = STRATEGIAN");
            rank = AchievementRank.STRATEGIAN;
            ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementStrategian"));
            unlocked = true;
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.AWARD_STRATEGIAN);
        }
    }

    private void checkMaster() {
        // Needs at least 60 expert games and at least 20 wins in every PlayerStats entry; one
        // entry below 20 returns with the rank unchanged, while an empty map passes the loop.
        int expertCompleted = StatsManager.getInstance().getExpertPlayed();
        if (expertCompleted >= 60) {
            for (PlayerStats stats : StatsManager.getInstance().statsMap.values()) {
                if (stats.wins < 20) {
                    return;
                }
            }

            Gdx.app.log("xo", "Achievement UNLOCKED = MASTER");
            rank = AchievementRank.MASTER;
            ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementMaster"));
            unlocked = true;
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.AWARD_MASTER);
        }
    }

    private void checkGrandMaster() {
        // Needs 200 wins in total, as counted by StatsManager.
        int allWins = StatsManager.getInstance().getTotalWins();
        if (allWins >= 200) {
            Gdx.app.log("xo", "Achievement UNLOCKED = GRAND MASTER");
            rank = AchievementRank.GRAND_MASTER;
            ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementGrandMaster"));
            unlocked = true;
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.AWARD_GRAND_MASTER);
        }
    }

    // Raises the rank to at least CONQUEROR, also unlocking STUDENT when it was skipped.
    public void unlockUpToConqueror() {
        // From STUDENT only the Conqueror achievement is sent; from SPIRIT or null the Student
        // achievement is sent first, though only the Conqueror analytics event is logged in either
        // case.
        if (rank != null && rank.ordinal() >= AchievementRank.CONQUEROR.ordinal()) {
            return;
        }
        if (rank == null || rank == AchievementRank.SPIRIT) {
            ServiceManager.getInstance().serviceApi.unlockAchievement(getInstance().getName("achievementStudent"));
        }
        unlockConqueror();
    }

    /**
     * Call this after loadRankFromSettings so that a missing saved rank becomes SPIRIT before the
     * checks run.
     */
    public void defineRankIfNull() {
        Gdx.app.log("xo", "Achievement defineRankIfNull");
        if (rank == null) {
            rank = AchievementRank.SPIRIT;
        }
    }

    public void loadRankFromSettings(String rankString) {
        if (rankString == null || rankString.isEmpty()) {
            rank = null;
        } else {
            // valueOf expects the enum constant name, for example MASTER, not the achievement id;
            // any other string makes it throw IllegalArgumentException.
            rank = AchievementRank.valueOf(rankString);
        }
        Gdx.app.log("xo", "Achievement loadRankFromSettings, settingsRank = " + rankString);
    }

    public String getName(String achievement) {
        return achievementNames != null ? achievementNames.get(achievement) : "";
    }

    /**
     * The server map replaces the local rank even when the local rank is higher, because newRank
     * starts from SPIRIT.
     */
    public void onLoadCurrentServerRank(Map<String, Boolean> achievementsMap) {
        Gdx.app.log("xo", "Achievement onLoadCurrentServerRank, currentRank = " + rank);
        // Null or empty maps reset to SPIRIT without reloading the profile scene.
        if (achievementsMap != null && achievementsMap.size() > 0) {
            AchievementRank newRank = AchievementRank.SPIRIT;
            for (Map.Entry<String, Boolean> myachievement : achievementsMap.entrySet()) {
                // Only achievements marked true count, and the highest rank among them wins: with
                // STUDENT true and MASTER false the result is STUDENT; unknown ids map to SPIRIT
                // and so never raise the rank.
                if (myachievement.getValue()) {
                    AchievementRank loadedRank = AchievementRank.fromId(myachievement.getKey());
                    if (loadedRank.ordinal() > newRank.ordinal()) {
                        newRank = loadedRank;
                    }
                }
            }
            rank = newRank;
            Gdx.app.log("xo", "Achievement onLoadCurrentServerRank DEFINED currentRank = " + rank);

            ProfileScene profileScene = SceneManager.getInstance().getProfileScene();
            if (profileScene != null) {
                profileScene.reloadRank();
            }

        } else {
            rank = AchievementRank.SPIRIT;
        }

        // Runs in both branches, so the last unlocked board always follows the rank just set.
        GameSettings.getInstance().defineLastUnlockedBoard();
    }

    public void setAchievementNames(Map<String, String> achievementNames) {
        this.achievementNames = achievementNames;
    }

    public void setNames(Map<String, String> achievementNames) { setAchievementNames(achievementNames); }


    /**
     * Maps rank to board: CONQUEROR and above give 10x12, STUDENT gives 9x11, and SPIRIT or null
     * give 8x10.
     */
    public GameBoard getMaxUnlockedBoard() {
        if (rank != null) {
            if (rank.ordinal() >= AchievementRank.CONQUEROR.ordinal()) {
                return GameBoard.BOARD_10x12;
            } else if (rank == AchievementRank.STUDENT) {
                return GameBoard.BOARD_9x11;
            }
        }
        return GameBoard.BOARD_8x10;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }


}
