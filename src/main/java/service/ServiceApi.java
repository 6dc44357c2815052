/*
 * Gathers every platform service the game calls into one interface. Most calls return nothing and
 * answer later through a CallbackResult, and getUsername is the only call that answers at once. A
 * few default methods route onto abstract ones: showAd(type) goes to showAd(type, false),
 * requestAd goes to prepareAd, and showParentalGate goes to checkParentalGate. An implementation
 * therefore only has to supply the abstract methods.
 */
package service;

import com.veldenix.shared.corebridge.NetConnectionObserverInfo;
import com.veldenix.shared.sam.CallbackResult;

import java.util.List;
import java.util.Map;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsProperty;
import app.dialog.OnlineAuthDialog;
import app.events.UnlockResult;
import app.layout.ThemeSelection;
import app.services.GamesSignInResult;
import app.settings.AdType;
import billing.ItemId;
import game.progress.PlayerStats;

/**
 * What the game asks of the Android platform: ads, analytics, sign-in and game services, the
 * store, rating, sharing and the saved progress. Callbacks may answer on any thread.
 */
public interface ServiceApi {

    // ads
    void showAd(AdType type, boolean loadNext);

    default void showAd(AdType type) {
        // A plain showAd never asks for the next ad to be loaded.
        showAd(type, false);
    }

    void prepareAd(AdType type);

    /** The flag is the callers' "load even if one is ready"; a ready ad is kept either way. */
    default void requestAd(AdType type, boolean force) {
        // The force flag is dropped here, so requestAd(t, true) and requestAd(t, false) both end
        // in the same prepareAd(t) call.
        prepareAd(type);
    }

    void setAdVisible(AdType type, boolean visible);

    void setAdType(AdType type);

    void requestRewardedAd(CallbackResult<UnlockResult> callback);

    // analytics
    void logEvent(AnalyticsEvent event);

    void setUserProperty(AnalyticsProperty property);

    void logProperties(List<AnalyticsProperty> properties);

    void trackBackdropClick();

    // sign-in and network
    void signIn(CallbackResult<Boolean> callback);

    /**
     * Unlike the one-argument signIn, this form takes a flag for whether an error is shown and
     * reports a GamesSignInResult instead of a Boolean.
     */
    void signIn(boolean showError, CallbackResult<GamesSignInResult> callback);

    void signOut();

    void onSignedIn();

    void cancelRetry();

    void checkPlayServices(boolean showError, CallbackResult<GamesSignInResult> callback);

    void checkGoogleAccount(CallbackResult<Boolean> callback);

    void checkNetwork(CallbackResult<Boolean> callback);

    void registerObserver(NetConnectionObserverInfo<?> observer);

    void unregisterObserver(NetConnectionObserverInfo<?> observer);

    void fetchAccessSteps(CallbackResult<Map<OnlineAuthDialog.AccessStep, Boolean>> callback);

    // consent and parental gate
    void requestConsent(CallbackResult<Boolean> callback);

    void checkParentalGate(CallbackResult<Boolean> callback);

    default void showParentalGate(CallbackResult<Boolean> callback) {
        // The default passes the callback straight on, so the two gate calls behave the same
        // unless an implementation overrides this one.
        checkParentalGate(callback);
    }

    void checkParentalGateStrong(CallbackResult<Boolean> callback);

    // game services
    void unlockAchievement(String id);

    void submitLeaderboardScore(String id, int points);

    void openLeaderboard(String id);

    void openMyRanks();

    void requestPosition(CallbackResult<String> callback);

    // store
    void purchase(ItemId item);

    void refreshPurchases();

    void prepareShop();

    // rating
    void requestReview();

    void showRateAppDialog();

    void openRatePage();

    // sharing and links
    void shareApp(String text);

    void shareText(String text);

    void openEmail();

    void openTelegram();

    void openMoreGames();

    void openRecommendedApp();

    // saved progress
    void loadUnlockedSets(CallbackResult<List<String>> callback);

    /**
     * Saving takes a map from string key to ThemeSelection, while loadUnlockedSets answers only a
     * list of strings.
     */
    void saveUnlockedSets(Map<String, ThemeSelection> sets);

    void loadStats(CallbackResult<Map<String, PlayerStats>> callback);

    void saveStats(Map<String, PlayerStats> stats);

    void startSession();

    void sync();

    void saveUsername(String username);

    String getUsername();

    void hideLoading();
}
