// Stand-in for Play Games Services (sign-in, achievements, leaderboards): no server is reached and
// no sign-in screen opens. Sign-in is refused unless a test's own call (allowSignIn) lets it
// through; signed-in state, unlocked achievements and submitted scores are kept in memory.
package gameservices;

import android.app.Dialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.services.GamesSignInResult;

public class GameServices {

    public enum AccountType {PLAY_GAMES_ACC}

    public enum Feature {ACHIEVEMENTS, LEADERBOARD}

    public interface Listener {
        void onSignInFailed(boolean retry);

        void onSignInSucceeded();

        void onSignInCanceled();

        void onSignOutCompleted();

        void showErrorDialog(Dialog dialog);

        void logError(Exception exception, String message);
    }

    public interface RankCallback {
        void onResult(String rank);
    }

    public interface AchievementsListener {
        /** Achievement id to unlocked, as loaded after sign-in and after each unlock. */
        void onAchievementsLoaded(Map<String, Boolean> achievements);
    }

    private static final GameServices instance = new GameServices();

    public final Leaderboards leaderboards = new Leaderboards();
    public final Achievements achievements = new Achievements();

    private Listener listener;
    private boolean signedIn;
    private boolean connected;
    private String allowedPlayerId;
    private String playerId;
    private String accountName;

    public static GameServices getInstance() {
        return instance;
    }

    public synchronized void initialize(Listener listener, AccountType accountType, EnumSet<Feature> features) {
        this.listener = listener;
    }

    /** A test's own call: the next sign-in attempts succeed as this player. */
    public synchronized void allowSignIn(String playerId, String accountName) {
        allowedPlayerId = playerId;
        this.accountName = accountName;
    }

    public GamesSignInResult checkAvailability(boolean showError) {
        return GamesSignInResult.SUCCEED;
    }

    public synchronized boolean isSignedIn() {
        return signedIn;
    }

    public boolean isConnecting() {
        return false;
    }

    public synchronized void connect() {
        connected = signedIn;
    }

    public void signIn() {
        signInSilently();
    }

    public void signInSilently() {
        Listener l;
        synchronized (this) {
            l = listener;
            signedIn = allowedPlayerId != null;
            connected = signedIn;
            playerId = allowedPlayerId;
        }
        if (l == null) return;
        if (isSignedIn()) {
            l.onSignInSucceeded();
            achievements.report();
        } else {
            l.onSignInFailed(false);
        }
    }

    public void signOut() {
        Listener l;
        synchronized (this) {
            signedIn = false;
            connected = false;
            playerId = null;
            l = listener;
        }
        if (l != null) l.onSignOutCompleted();
    }

    public synchronized void disconnect() {
        connected = false;
    }

    public synchronized String getPlayerId() {
        return playerId;
    }

    public synchronized String getAccountName() {
        return accountName;
    }

    public synchronized void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public class Leaderboards {
        private final List<String> ids = new ArrayList<>();
        private final Map<String, Long> scores = new HashMap<>();
        public String shown;

        public synchronized void setLeaderboardIds(String[] ids) {
            this.ids.clear();
            this.ids.addAll(Arrays.asList(ids));
        }

        /** Keeps the player's best score per leaderboard; ignored while signed out. */
        public synchronized void submitScore(String id, long score) {
            if (!isSignedIn() || id == null) return;
            Long best = scores.get(id);
            if (best == null || score > best) scores.put(id, score);
        }

        /** Opens one leaderboard, or all of them for a null id; refused while signed out. */
        public synchronized boolean show(String id) {
            if (!isSignedIn()) return false;
            shown = id == null ? "all" : id;
            return true;
        }

        /** The player's rank on the scores kept here, or null without a score. */
        public void loadPlayerRank(String id, RankCallback callback) {
            Long own;
            synchronized (this) {
                own = isSignedIn() ? scores.get(id) : null;
            }
            // Always rank 1 for any kept score; Play Games ranks the player against every player's
            // scores on the leaderboard.
            callback.onResult(own == null ? null : "1");
        }
    }

    public class Achievements {
        private final List<String> ids = new ArrayList<>();
        private final List<String> incrementalIds = new ArrayList<>();
        private final Map<String, Boolean> unlocked = new LinkedHashMap<>();
        private AchievementsListener listener;
        public boolean shown;

        public synchronized void setAchievementIds(String[] ids) {
            this.ids.clear();
            this.ids.addAll(Arrays.asList(ids));
        }

        public synchronized void setIncrementalIds(String[] ids) {
            incrementalIds.clear();
            incrementalIds.addAll(Arrays.asList(ids));
        }

        public synchronized void setListener(AchievementsListener listener) {
            this.listener = listener;
        }

        /** Unlocks one achievement for the signed-in player; ignored while signed out. */
        public void unlock(String id) {
            synchronized (this) {
                if (!isSignedIn() || id == null || unlocked.containsKey(id)) return;
                unlocked.put(id, true);
            }
            report();
        }

        public synchronized boolean show() {
            shown = isSignedIn();
            return shown;
        }

        void report() {
            Map<String, Boolean> state = new LinkedHashMap<>();
            AchievementsListener l;
            synchronized (this) {
                for (String id : ids) state.put(id, false);
                for (String id : incrementalIds) state.put(id, false);
                state.putAll(unlocked);
                l = listener;
            }
            if (l != null) l.onAchievementsLoaded(state);
        }
    }
}
