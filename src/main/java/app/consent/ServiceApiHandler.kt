/*
 * Carries out each ServiceApi request through the Android platform or a library and reports back
 * through CallbackResult. Ads, dialogs, consent and review are posted with runOnUiThread, and
 * network changes and loaded achievements are posted back with Gdx.app.postRunnable. The state
 * kept here is small: the rewarded ad type, the network observers, and string entries in
 * ProgressSettings for leaderboard totals, unlocked sets, stats and the username.
 */
package app.consent

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsProperty
import app.ads.core.AdFormat
import app.dialog.OnlineAuthDialog
import app.events.UnlockResult
import app.layout.ThemeSelection
import app.manager.ServiceManager
import app.manager.StatsManager
import app.services.GamesSignInResult
import app.settings.AdType
import app.settings.GameSettings
import auth.AuthListener
import billing.ItemId
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.utils.Json
import com.google.android.play.core.review.ReviewManager
import com.google.android.ump.ConsentInformation
import com.google.firebase.analytics.FirebaseAnalytics
import com.veldenix.lib.ads.AdManager
import com.veldenix.shared.corebridge.NetConnectionObserverInfo
import com.veldenix.shared.sam.CallbackResult
import fendevik.studio.tictactoe.AndroidLauncher
import fendevik.studio.tictactoe.R
import game.progress.AchievementManager
import game.progress.LeaderboardManager
import game.progress.PlayerStats
import gameservices.GameServices
import service.ServiceApi
import settings.AutoSignIn
import settings.ProgressSettings
import strategy.Strategy8x10
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/**
 * The game's platform services on Android: ads through AdManager, sign-in, achievements and
 * leaderboards through GameServices, the store through Strategy8x10.service, analytics, review,
 * consent, sharing and links through intents, and the saved progress through ProgressSettings.
 * Android dialogs and ads run on the UI thread; loaded achievements reach AchievementManager on the
 * render thread.
 */
class ServiceApiHandler(private val launcher: AndroidLauncher, private val adManager: AdManager) :
    ServiceApi, GameServices.AchievementsListener {

    /**
     * The ad type requestRewardedAd loads and shows; it stays REWARDED until setAdType changes it.
     */
    private var adType = AdType.REWARDED
    /**
     * Copy-on-write, so the loop run on the render thread can go through the list while other
     * calls add or remove observers.
     */
    private val observers = CopyOnWriteArrayList<NetConnectionObserverInfo<*>>()
    /**
     * These getters read the current singleton or links config on every use instead of keeping a
     * copy.
     */
    private val progress get() = ProgressSettings.getInstance()
    private val games get() = GameServices.getInstance()
    private val links get() = ServiceManager.getInstance().linksConfig.config

    // ads

    override fun showAd(type: AdType, loadNext: Boolean) {
        // The empty callback ignores whether the ad was shown or rewarded.
        showFullscreen(type, loadNext) { _, _ -> }
    }

    override fun prepareAd(type: AdType) {
        // AdFormat.valueOf matches by name, so every AdType used here needs an AdFormat constant
        // of the same name, or valueOf throws.
        launcher.runOnUiThread { adManager.load(AdFormat.valueOf(type.name)) }
    }

    override fun setAdVisible(type: AdType, visible: Boolean) {
        // Only the banner can be shown or hidden; every other type is ignored.
        if (type == AdType.BANNER) launcher.runOnUiThread { adManager.setBannerVisible(visible) }
    }

    override fun setAdType(type: AdType) {
        adType = type
    }

    override fun requestRewardedAd(callback: CallbackResult<UnlockResult>) {
        // A load is asked for before the show; if the show fails, the callback reports FAILED.
        prepareAd(adType)
        // Not shown gives FAILED, shown and rewarded gives SUCCESS, and shown but closed without a
        // reward gives INTERRUPTED.
        showFullscreen(adType, false) { shown, rewarded ->
            callback.onResult(if (!shown) UnlockResult.FAILED else if (rewarded) UnlockResult.SUCCESS else UnlockResult.INTERRUPTED)
        }
    }

    /** While the ad is on screen the pause reason keeps the online session through onStop. */
    private fun showFullscreen(type: AdType, loadNext: Boolean, onEnd: (shown: Boolean, rewarded: Boolean) -> Unit) {
        launcher.runOnUiThread {
            adManager.show(AdFormat.valueOf(type.name), object : AdManager.Listener {
                override fun onAdShown(format: AdFormat) {
                    // Set on show and cleared on close; a failed ad never sets it.
                    GameSettings.getInstance().pauseReason = GameSettings.PauseSource.AD_FULLSCREEN_SHOWING
                }

                override fun onAdClosed(format: AdFormat, rewarded: Boolean) {
                    GameSettings.getInstance().pauseReason = null
                    if (loadNext) adManager.load(format)
                    onEnd(true, rewarded)
                }

                override fun onAdFailed(format: AdFormat) {
                    // loadNext only affects the closed path; a failed show always reloads the same
                    // format.
                    adManager.load(format)
                    onEnd(false, false)
                }
            })
        }
    }

    // analytics

    override fun logEvent(event: AnalyticsEvent) = Analytics.getInstance().trackEvent(event)

    override fun setUserProperty(property: AnalyticsProperty) = Analytics.getInstance().trackProperty(property)

    override fun logProperties(properties: List<AnalyticsProperty>) = Analytics.getInstance().trackProperties(properties)

    override fun trackBackdropClick() {
        // Logged straight to FirebaseAnalytics, not through Analytics, as a click event carrying
        // the value BACKDROP.
        FirebaseAnalytics.getInstance(launcher).logEvent("click", Bundle().apply { putString("event", "BACKDROP") })
    }

    // sign-in and network

    override fun signIn(callback: CallbackResult<Boolean>) {
        // The launcher holds a single listener, so each call replaces the last one and only the
        // latest caller hears the result.
        launcher.authListener = AuthListener { callback.onResult(it) }
        launcher.signInInteractively()
    }

    override fun signIn(showError: Boolean, callback: CallbackResult<GamesSignInResult>) {
        // Play Services must check out first; any other status is passed back as it is and sign-in
        // is skipped. A finished interactive sign-in maps true to SUCCEED and false to FAILED.
        launcher.checkGooglePlayServices(showError, true) { status ->
            if (status != GamesSignInResult.SUCCEED) {
                callback.onResult(status)
            } else {
                signIn(CallbackResult<Boolean> { callback.onResult(if (it) GamesSignInResult.SUCCEED else GamesSignInResult.FAILED) })
            }
        }
    }

    override fun signOut() = games.signOut()

    override fun onSignedIn() = games.connect()

    /** No silent sign-in on later starts until an interactive one succeeds again. */
    override fun cancelRetry() {
        AutoSignIn.getInstance().signInAuto = false
    }

    override fun checkPlayServices(showError: Boolean, callback: CallbackResult<GamesSignInResult>) {
        launcher.checkGooglePlayServices(showError, true, callback)
    }

    override fun checkGoogleAccount(callback: CallbackResult<Boolean>) {
        // Being signed in without an account name still gives false.
        callback.onResult(games.isSignedIn && games.accountName != null)
    }

    override fun checkNetwork(callback: CallbackResult<Boolean>) {
        callback.onResult(launcher.isNetworkAvailable())
    }

    /** Observers hear each network change on the render thread. */
    override fun registerObserver(observer: NetConnectionObserverInfo<*>) {
        // addIfAbsent keeps one entry per observer, even if it is registered twice.
        observers.addIfAbsent(observer)
        // Each registration installs the same fan-out handler on the launcher's network observer,
        // replacing the last one. If the launcher has no observer, nothing is hooked up.
        launcher.networkObserver?.onChange = { online ->
            Gdx.app.postRunnable {
                for (o in observers) {
                    // isConnected is set before onChanged, so the callback reads the new state.
                    o.isConnected = online
                    o.onChanged(online)
                }
            }
        }
    }

    override fun unregisterObserver(observer: NetConnectionObserverInfo<*>) {
        observers.remove(observer)
    }

    override fun fetchAccessSteps(callback: CallbackResult<Map<OnlineAuthDialog.AccessStep, Boolean>>) {
        // GoogleAccountAuth uses the same test as checkGoogleAccount.
        callback.onResult(
            mapOf(
                OnlineAuthDialog.AccessStep.Network to launcher.isNetworkAvailable(),
                OnlineAuthDialog.AccessStep.GooglePlayGames to games.isSignedIn,
                OnlineAuthDialog.AccessStep.GoogleAccountAuth to (games.isSignedIn && games.accountName != null)
            )
        )
    }

    // consent and parental gate

    override fun requestConsent(callback: CallbackResult<Boolean>) {
        launcher.runOnUiThread {
            // Both OBTAINED and NOT_REQUIRED let the caller go on; any other status gives false.
            ConsentInformation.getInstance(launcher).loadAndShowConsentFormIfRequired(launcher) {
                callback.onResult(it == ConsentInformation.ConsentStatus.OBTAINED || it == ConsentInformation.ConsentStatus.NOT_REQUIRED)
            }
        }
    }

    /**
     * nextInt leaves out its upper bound, so the first factor runs from 2 to 9 here and from 11 to
     * 19 in the strong gate.
     */
    override fun checkParentalGate(callback: CallbackResult<Boolean>) = askParent(Random.nextInt(2, 10), callback)

    override fun checkParentalGateStrong(callback: CallbackResult<Boolean>) = askParent(Random.nextInt(11, 20), callback)

    /** A product only an adult works out; the right answer marks the gate as passed. */
    private fun askParent(factor: Int, callback: CallbackResult<Boolean>) {
        // The second factor runs from 2 to 9; for example, a strong gate of 14 and 7 expects 98.
        val other = Random.nextInt(2, 10)
        launcher.runOnUiThread {
            val input = EditText(launcher).apply { inputType = InputType.TYPE_CLASS_NUMBER }
            // setCancelable(false) means the dialog closes only through OK or Cancel, so the
            // callback always gets a result.
            AlertDialog.Builder(launcher)
                .setTitle(R.string.parental_gate_title)
                .setMessage(launcher.getString(R.string.parental_gate_question, factor, other))
                .setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val passed = input.text.toString().trim() == (factor * other).toString()
                    // The answer is trimmed and compared as text, so a leading zero fails: 098
                    // does not match 98.
                    if (passed) GameSettings.getInstance().markParentalGateShown()
                    callback.onResult(passed)
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> callback.onResult(false) }
                .setCancelable(false)
                .show()
        }
    }

    // game services

    override fun unlockAchievement(id: String) = games.achievements.unlock(id)

    /** Each game adds its points to the player's total, which is what the leaderboard holds. */
    override fun submitLeaderboardScore(id: String?, points: Int) {
        // A null id does nothing, not even storing the points.
        if (id == null) return
        // Totals are kept per leaderboard under points_ followed by the id, and a missing entry
        // starts at 0; for example, a stored 40 plus 15 submits 55.
        val total = (progress.getString("points_$id")?.toInt() ?: 0) + points
        progress.putString("points_$id", total.toString())
        games.leaderboards.submitScore(id, total.toLong())
    }

    override fun openLeaderboard(id: String?) {
        games.leaderboards.show(id)
    }

    override fun openMyRanks() {
        games.achievements.show()
    }

    override fun requestPosition(callback: CallbackResult<String>) =
        games.leaderboards.loadPlayerRank(LeaderboardManager.getInstance().globalLeaderboardId) { callback.onResult(it) }

    override fun onAchievementsLoaded(achievements: Map<String, Boolean>) {
        // postRunnable moves the hand-off to AchievementManager onto the render thread.
        Gdx.app.postRunnable { AchievementManager.getInstance().onLoadCurrentServerRank(achievements) }
    }

    // store

    override fun purchase(item: ItemId) = Strategy8x10.service.purchase(item)

    override fun refreshPurchases() = Strategy8x10.service.refreshPurchases()

    override fun prepareShop() = Strategy8x10.service.fetchPrices()

    // rating

    override fun requestReview() {
        launcher.runOnUiThread {
            // The outcome of the review flow is passed to ServiceManager.
            ReviewManager.create(launcher).launchReviewFlow(launcher) { ServiceManager.getInstance().onResultInAppRateDialog(it) }
        }
    }

    override fun showRateAppDialog() {
        launcher.runOnUiThread {
            // The later button only closes the dialog; the yes button opens the store page.
            AlertDialog.Builder(launcher)
                .setTitle(R.string.app_name)
                .setMessage(R.string.rate_app_message)
                .setPositiveButton(R.string.rate_app_yes) { _, _ -> openRatePage() }
                .setNegativeButton(R.string.rate_app_later, null)
                .show()
        }
    }

    override fun openRatePage() = open(storeUrl())

    // sharing and links

    override fun shareApp(text: String?) = shareText(text ?: launcher.getString(R.string.share_app_text, storeUrl()))

    override fun shareText(text: String) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // createChooser with a null title lets the system show its own picker for plain-text
        // targets.
        launcher.startActivity(Intent.createChooser(send, null))
    }

    override fun openEmail() {
        // ACTION_SENDTO with a mailto address limits the targets to mail apps; the subject is the
        // app name.
        launcher.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + links.email))
                .putExtra(Intent.EXTRA_SUBJECT, launcher.getString(R.string.app_name))
        )
    }

    override fun openTelegram() = open(links.telegram)

    override fun openMoreGames() = open(links.moreGames)

    override fun openRecommendedApp() = open(links.recommendedApp)

    /**
     * The store listing for this package, used by the rating page and the default share text.
     */
    private fun storeUrl() = "https://play.google.com/store/apps/details?id=" + launcher.packageName

    private fun open(url: String) = launcher.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    // saved progress

    override fun loadUnlockedSets(callback: CallbackResult<List<String>>) {
        // Empty pieces are dropped, so an empty stored string gives an empty list, while a missing
        // entry gives null.
        callback.onResult(progress.getString("unlocked_sets")?.split(',')?.filter { it.isNotEmpty() })
    }

    /** A selection with enabled false is an unlocked one. */
    override fun saveUnlockedSets(sets: Map<String, ThemeSelection>) {
        // Stored as comma-joined keys, the same form loadUnlockedSets splits.
        progress.putString("unlocked_sets", sets.filterValues { !it.enabled }.keys.joinToString(","))
    }

    @Suppress("UNCHECKED_CAST")
    override fun loadStats(callback: CallbackResult<Map<String, PlayerStats>>) {
        val stored = progress.getString("stats")
        // The stored JSON is read back as a HashMap of PlayerStats; when nothing is stored, the
        // callback gets null rather than an empty map.
        callback.onResult(stored?.let { Json().fromJson(HashMap::class.java, PlayerStats::class.java, it) as Map<String, PlayerStats> })
    }

    override fun saveStats(stats: Map<String, PlayerStats>) {
        // Copied into a HashMap so the type given to Json matches the one loadStats reads back.
        progress.putString("stats", Json().toJson(HashMap(stats), HashMap::class.java, PlayerStats::class.java))
    }

    override fun startSession() = Analytics.getInstance().enableCollection()

    /** Writes the settings and the stats, and with them the unlocked sets and stats kept here. */
    override fun sync() {
        GameSettings.getInstance().save()
        StatsManager.getInstance().save()
    }

    override fun saveUsername(username: String) = progress.putString("username", username)

    /**
     * Null when no username has been saved.
     */
    override fun getUsername(): String? = progress.getString("username")

    /** Nothing here shows a loading view, so there is none to hide. */
    override fun hideLoading() {}
}
