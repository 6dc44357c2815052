/*
 * Runs the game as a full-screen Android activity. onCreate builds a RelativeLayout root, creates
 * the ad, service and multiplayer helpers, gives them to a GameInstance and puts the view from
 * initializeView into that root. Analytics, play-games sign-in, leaderboard and achievement ids
 * loaded from XML, and the network observer are set up only when that view exists. onStart
 * reconnects or signs in silently. onStop stops the observer and releases the multiplayer adapter
 * unless an ad, an online service or an online scene caused the stop. onDestroy tears everything
 * down and exits. Sign-in callbacks report once to authListener and then clear it, and uncaught
 * failures go to ErrorActivity before the process is killed.
 */
package fendevik.studio.tictactoe;

import strategy.Strategy8x10;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.ads.core.EnumMappers;
import app.ads.core.UserProfile;
import app.ads.listener.UserProfileProvider;
import app.consent.Analytics;
import consent.AdController;
import consent.BannerAds;
import app.consent.MultiPlayerServiceAdapter;
import consent.NetworkObserver;
import app.consent.ServiceApiHandler;
import app.layout.ScreenLayout;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.settings.AdType;
import settings.AutoSignIn;
import app.settings.GameSettings;
import app.settings.Localizer;
import app.settings.Logger;
import settings.ProgressSettings;
import settings.XmlMapLoader;
import game.progress.AchievementManager;
import game.progress.LeaderboardManager;

import com.veldenix.lib.ads.AdManager;
import com.veldenix.shared.sam.CallbackResult;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

import auth.AuthListener;
import base.BaseLauncher;
import app.services.GamesSignInResult;
import callback.UnusedCallback;
import core.GameInstance;
import gameservices.GameServices;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;

import fendevik.studio.tictactoe.utils.Binder;

public class AndroidLauncher extends BaseLauncher implements GameServices.Listener, UserProfileProvider {

    /**
     * Created only on API 24 (N) and above by startNetworkObserver, and only when a game view
     * exists; it stays null otherwise, so every user checks for null first.
     */
    public NetworkObserver networkObserver;

    // ads
    public AdManager adManager;

    private ServiceApiHandler serviceApiHandler;
    private BannerAds bannerAds;

    private AdController adController;
    private MultiPlayerServiceAdapter multiPlayerApi;

    // signin listener
    public AuthListener authListener;

    public UnusedCallback unusedCallback;

    /**
     * Filled in onCreate with the single type INTERSTITIAL.
     */
    private Set adTypes;

    private GameInstance game;

    /**
     * Root container for the game view; it is also handed to AdManager, so ad views and the game
     * share one layout.
     */
    private RelativeLayout rootLayout;
    /**
     * View returned by initializeView. When it is null, onCreate skips services, analytics and the
     * observer, but still sets the empty root as content.
     */
    private View focusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView. Failures are ignored, so the
        // game still starts, just without full screen.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } catch (Exception ignored) {
        }

        // Installed before the helpers are built, so later uncaught failures on any thread reach
        // the error screen.
        installExceptionHandler();
        // Registers this activity with AutoSignIn; onStop undoes this.
        AutoSignIn.getInstance().register(this);

        rootLayout = new RelativeLayout(this);
        // The game view fills the root.
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        viewParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        // AdManager gets the root so it can add its own views beside the game view.
        adManager = new AdManager(this, rootLayout);

        adTypes = new HashSet(1);
        adTypes.add(AdType.INTERSTITIAL);
        serviceApiHandler = new ServiceApiHandler(this, adManager);
        adController = new AdController(serviceApiHandler);

        multiPlayerApi = new MultiPlayerServiceAdapter();
        bannerAds = new BannerAds(adManager);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useWakelock = true;
        config.useAccelerometer = false;
        config.useCompass = false;

        GameSettings.getInstance().appVersionCode = 1501;

        // If Binder throws, showErrorScreen starts ErrorActivity and kills the process, so an
        // empty value never reaches a running game.
        String arts = "";

        try {
            Binder binder = new Binder(this);
            arts = binder.artsCreator();
        } catch (Exception e) {
            showErrorScreen(e);
        }

        // Game code reaches ads, banners and multiplayer only through the three helpers passed
        // here.
        game = new GameInstance("current", arts, adController, multiPlayerApi, bannerAds);
        focusView = initializeView(game, config);
        if (null != focusView) {
            // The real display size is stored in ScreenLayout before the view joins the layout.
            updateScreenDimensions();
            rootLayout.addView(focusView, viewParams);

            Analytics.sharedInstance.init(this);
            initGameServices();
            startNetworkObserver();
            GameSettings.getInstance().setInAppReviewAvailable(true);
        }
        setContentView(rootLayout);
    }

    private void updateScreenDimensions() {
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics counts the system bar areas, so the size is the whole display, which
        // matches the full-screen window.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        ScreenLayout.getInstance().initScreenDims(metrics.widthPixels, metrics.heightPixels, metrics.density, metrics.xdpi, metrics.ydpi);
    }

    @Override
    protected void onResume() {
        Logger.verbose("AndroidLauncher onResume");

        // Gives keyboard focus back to the game view when the activity returns.
        if (focusView != null) focusView.requestFocus();
        // Restarts the observer that onStop stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkObserver != null)
            networkObserver.start();
        // A failure in super.onResume or in resuming the strategy service is logged instead of
        // crashing the resume.
        try {
            super.onResume();
            Strategy8x10.service.resume();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    protected void onPause() {
        Logger.verbose("AndroidLauncher onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.verbose("AndroidLauncher onDestroy");
        // Shared singletons are released before the ad manager and the framework teardown.
        GameServices.getInstance().disconnect();

        ProgressSettings.getInstance().release();
        multiPlayerApi.release();
        Strategy8x10.service.release();

        focusView = null;
        game = null;

        if (null != adManager) adManager.destroy();
        super.onDestroy();
        // Ends the process, so no singleton state carries over into the next launch.
        System.exit(0);
    }

    @Override
    protected void onStart() {
        Logger.verbose("AndroidLauncher onStart isSignInAuto = " + AutoSignIn.getInstance().signInAuto);
        // Without a network, nothing is tried. If already signed in and not connecting, it
        // reconnects. Otherwise it signs in silently, but only while signInAuto is true; that flag
        // is set on sign-in success and cleared on failure.
        if (isNetworkAvailable()) {
            if (GameServices.getInstance().isSignedIn() && !GameServices.getInstance().isConnecting()) {
                Logger.debug("connect GameServices");
                GameServices.getInstance().connect();
            } else if (AutoSignIn.getInstance().signInAuto) {
                Logger.debug("SIGN IN SILENTLY");
                GameServices.getInstance().signInSilently();
            }
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.verbose("AndroidLauncher onStop lastAction = " + GameSettings.getInstance().pauseReason);

        // Undoes the registration made in onCreate.
        AutoSignIn.getInstance().unregister(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && networkObserver != null)
            networkObserver.stop();
        super.onStop();

        // The multiplayer session is kept when the stop came from a full-screen ad or an online
        // service screen, or when an online multiplayer or online game scene is active. Any other
        // stop releases it.
        if (GameSettings.getInstance().pauseReason != GameSettings.PauseSource.AD_FULLSCREEN_SHOWING
                && GameSettings.getInstance().pauseReason != GameSettings.PauseSource.ONLINE_SERVICE
                && SceneManager.getInstance().getSceneType() != SceneManager.SceneType.ONLINE_MULTIPLAYER
                && SceneManager.getInstance().getSceneType() != SceneManager.SceneType.ONLINE_GAME) {
            multiPlayerApi.release();
        }
    }

    private void installExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(final Thread thread, final Throwable throwable) {
                Analytics.sharedInstance.getInstance().recordException(throwable);
                Logger.info("Launcher uncaughtException: at thread=" + Thread.currentThread());
                Logger.error(throwable);

                // A CancellationException is only logged and the process keeps running. Any other
                // throwable goes to the error screen, which kills the process.
                if (throwable instanceof CancellationException) {
                    Logger.info("Launcher uncaughtException CancellationException RETURN");
                    Logger.info("Cause: " + throwable.getCause());
                    return;
                }
                reportUncaught(AndroidLauncher.this, throwable);
            }
        });
    }

    /**
     * Static path that sends a throwable to the given launcher's error screen.
     */
    static void reportUncaught(AndroidLauncher launcher, Throwable throwable) {
        launcher.showErrorScreen(throwable);
    }

    private void initGameServices() {
        // Only the achievements and leaderboard features are requested.
        EnumSet<GameServices.Feature> features = EnumSet.of(GameServices.Feature.ACHIEVEMENTS, GameServices.Feature.LEADERBOARD);
        GameServices.getInstance().initialize(this, GameServices.AccountType.PLAY_GAMES_ACC, features);

        // init leaderboard manager
        LinkedHashMap<String, String> leaderboardIds = (LinkedHashMap<String, String>) XmlMapLoader.load(getApplicationContext(), R.xml.leaderboards);
        // LeaderboardManager keeps the whole map, while GameServices gets only the keys, in the
        // map's insertion order.
        LeaderboardManager.getInstance().setBoardIds(leaderboardIds);
        Set<String> keys = leaderboardIds.keySet();
        GameServices.getInstance().leaderboards.setLeaderboardIds( keys.toArray(new String[keys.size()]));

        // init achievement manager
        LinkedHashMap<String, String> achIds = (LinkedHashMap<String, String>) XmlMapLoader.load(getApplicationContext(), R.xml.achievements);

        keys = achIds.keySet();
        GameServices.getInstance().achievements.setAchievementIds(keys.toArray(new String[keys.size()]));

        // Incremental achievements come from their own resource, so GameServices can tell them
        // apart from regular ones.
        LinkedHashMap<String, String> incAchIds = (LinkedHashMap<String, String>) XmlMapLoader.load(getApplicationContext(), R.xml.inc_achievements);

        keys = incAchIds.keySet();
        GameServices.getInstance().achievements.setIncrementalIds(keys.toArray(new String[keys.size()]));

        // Regular achievements are merged into the incremental map, so AchievementManager gets one
        // map of all names. On a duplicate key, the regular achievement's value wins.
        incAchIds.putAll(achIds);
        AchievementManager.getInstance().setNames(incAchIds);

        ProgressSettings.getInstance().init(getApplicationContext());
        ProgressSettings.getInstance().setEnabled(true);

        // The strategy service is bound last, after ids and progress settings are ready.
        GameServices.getInstance().achievements.setListener(serviceApiHandler);
        Strategy8x10.service.bindLauncher(this, ServiceManager.getInstance().getStoreListener());
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network means there is no connection at all.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    /**
     * Below N, or while the observer is missing or not running, the active network is queried
     * directly.
     */
    public boolean isNetworkAvailable() {
        final boolean isNetAvail;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            isNetAvail = isNetworkConnected();
        } else {
            if (networkObserver != null && networkObserver.isObserving().get()) {
                Logger.debug("isNetworkAvailable isObserving=true");
                isNetAvail = networkObserver.isNetworkOnline();
            } else {
                Logger.debug("isNetworkAvailable isObserving=false");
                isNetAvail = isNetworkConnected();
            }
        }
        return isNetAvail;
    }

    /**
     * The observer exists only on API 24 (N) and above, and only with a game view. onResume, onStop
     * and isNetworkAvailable touch it only when it exists.
     */
    private void startNetworkObserver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            networkObserver = new NetworkObserver(this);
            networkObserver.start();
        }
    }

    private void showErrorScreen(Throwable throwable) {
        final String title = getString(R.string.dialog_error_title);
        // A null message becomes empty, so the contains checks below cannot fail.
        final String message = throwable.getMessage() == null ? "" : throwable.getMessage();
        String msg;
        // Chooses the text by cause: missing OpenGL ES 2.0 first, then memory trouble, otherwise
        // the generic text. Memory trouble means a failed buffer swap, or an OutOfMemoryError that
        // is either the throwable itself or its direct cause. Example: an OutOfMemoryError wrapped
        // once in a RuntimeException gets the low-memory text; wrapped twice, it gets the generic
        // one.
        if (message.contains("Libgdx requires OpenGL ES 2.0")
                || message.contains("android.opengl.GLES20")) {
            msg = getString(R.string.dialog_error_opengl);
        } else if (message.contains("eglSwapBuffers")
                || throwable instanceof OutOfMemoryError || throwable.getCause() instanceof OutOfMemoryError) {
            msg = getString(R.string.dialog_error_low_memory);
        } else {
            msg = getString(R.string.dialog_error_main);
        }
        // ErrorActivity reads these two extras by the same key names.
        final Intent intent = new Intent(this, ErrorActivity.class);
        intent.putExtra("EXCEPTION_TITLE", title);
        intent.putExtra("EXCEPTION_MSG", msg);
        // Starts the error screen in its own document task, above any existing instance of it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        startActivity(intent);
        // The process ends right after the start request, so no caller of showErrorScreen regains
        // control.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @Override
    public void logError(Exception exception, String message) {
        Logger.error(exception);
    }

    /**
     * Gives the callback one result. If checkNetwork is set and no network is found, the result is
     * NO_NETWORK, with a dialog when showError is set. Otherwise it is the availability status
     * from GameServices.
     */
    public void checkGooglePlayServices(boolean showError, boolean checkNetwork, CallbackResult<GamesSignInResult> callback) {
        Logger.debug("start isGooglePlayServicesAvailable isShowError = " + showError);
        if (checkNetwork && !isNetworkAvailable()) {
            if (showError)
                showInfoDialog(getString(R.string.error_connection));
            callback.onResult(GamesSignInResult.NO_NETWORK);
        } else {
            GamesSignInResult localServiceStatus = GameServices.getInstance().checkAvailability(showError);
            // A missing, outdated or disabled service sets the pause reason to ONLINE_SERVICE,
            // which makes onStop keep the multiplayer session.
            if (localServiceStatus == GamesSignInResult.SERVICE_MISSING || localServiceStatus == GamesSignInResult.SERVICE_VERSION_UPDATE_REQUIRED || localServiceStatus == GamesSignInResult.SERVICE_DISABLED) {
                GameSettings.getInstance().pauseReason = GameSettings.PauseSource.ONLINE_SERVICE;
            }
            callback.onResult(localServiceStatus);
        }
    }

    private void showInfoDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(msg)
                .setNeutralButton("OK", null);
        builder.create().show();
    }

    @Override
    public UserProfile getUserProfile() {
        // Combines age, gender, language and region from the game settings with the tablet check.
        boolean isTablet = isTablet();
        return new UserProfile(GameSettings.getInstance().getAge(), EnumMappers.toGender(GameSettings.getInstance().gender),
                EnumMappers.toLanguageCode(Localizer.getLanguage()), Localizer.currentRegion(),isTablet);
    }

    /**
     * A device without a phone radio counts as a tablet. Otherwise it needs both a large or bigger
     * screen class and a tall screen from ScreenLayout. Any exception, including a null
     * TelephonyManager, gives false.
     */
    public boolean isTablet() {
        try {
            TelephonyManager manager = (TelephonyManager) this.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (Objects.requireNonNull(manager).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
            // The mask leaves only the size class, so LARGE and XLARGE pass the comparison.
            boolean largeOrAbove = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
            return largeOrAbove && ScreenLayout.getInstance().isTallScreen();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isSignedIn() {
        return GameServices.getInstance().isSignedIn();
    }

    public void signInInteractively() {
        // When not signed in, the pause reason is marked so onStop keeps the online session while
        // the sign-in UI covers the game. Sign-in then starts on the UI thread, and its result
        // arrives through the callbacks below. When already signed in, the ids are stored and
        // success is reported at once.
        if (!GameServices.getInstance().isSignedIn()) {
            Logger.debug("start signInInteractively in UI thread");
            GameSettings.getInstance().pauseReason = GameSettings.PauseSource.ONLINE_SERVICE;
            runOnUiThread(() -> signInNow());
        } else {
            Logger.debug("start ALREADY SIGNED IN, authListener = " + authListener);
            if(null!=authListener) {
                GameSettings.getInstance().setUserId(GameServices.getInstance().getPlayerId());
                GameSettings.getInstance().playerId = GameServices.getInstance().getAccountName();
                authListener.onResult(true);
            }
            // authListener is one-shot. It is cleared after every result, so a caller must set it
            // again before the next sign-in.
            authListener = null;
        }
    }

    private static void signInNow() {
        GameServices.getInstance().signIn();
    }

    public void setAccountName(String accountName) {
        GameServices.getInstance().setAccountName(accountName);
    }

    @Override
    public void onSignInFailed(boolean retry) {
        Logger.verbose("AndroidLauncher onSignInFailed authListener = " + authListener);
        // Any failure turns off automatic sign-in, so onStart stops trying silently. With retry,
        // sign-in starts again and authListener keeps waiting for the next result.
        AutoSignIn.getInstance().signInAuto = false;
        if (retry) {
            GameServices.getInstance().signIn();
        } else {
            if (null != authListener) {
                authListener.onResult(false);
            }
            authListener = null;
        }
    }

    @Override
    public void onSignInSucceeded() {
        Logger.verbose("AndroidLauncher onSignInSucceded authListener = " + authListener);
        // Success turns silent sign-in back on for the next onStart.
        AutoSignIn.getInstance().signInAuto = true;
        if (null != authListener) {
            GameSettings.getInstance().setUserId(GameServices.getInstance().getPlayerId());
            GameSettings.getInstance().playerId = GameServices.getInstance().getAccountName();
            authListener.onResult(true);
        }
        authListener = null;
    }

    @Override
    public void onSignInCanceled() {
        Logger.verbose("AndroidLauncher onSignInCanceled");
        // A cancel is stored as a declined sign-in and reported to the listener as failure.
        GameSettings.getInstance().setSignInDeclined(true);
        if (null != authListener) {
            authListener.onResult(false);
        }
        authListener = null;
    }

    @Override
    public void onSignOutCompleted() {
        Logger.verbose("AndroidLauncher onSignOutCompleted");
    }

    @Override
    public void showErrorDialog(Dialog dialog) {
        Logger.verbose("AndroidLauncher showErrorDialog");
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results so GameServices can finish the sign-in flows it started from
        // this activity.
        GameServices.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

}
