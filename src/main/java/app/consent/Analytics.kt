/*
 * Sends analytics events and user properties to Firebase Analytics and exceptions to Crashlytics,
 * through one shared instance held in the companion. getInstance returns a placeholder built with
 * a null context until init replaces it with one built from a real Context. Only the first init
 * call has any effect. Each tracking call catches and logs its exceptions, so on the placeholder,
 * whose Firebase handle may never have been set, a dropped event is logged rather than thrown.
 */
package app.consent

import app.analytics.AnalyticsEvent
import app.analytics.AnalyticsProperty
import android.content.Context
import android.os.Bundle
import app.settings.Logger
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Until init runs, getInstance answers an instance without Firebase Analytics (its events are
 * dropped), so the crash handler can record exceptions from the start.
 */
class Analytics private constructor(context: Context?) {
    private val enabled = true
    private lateinit var fbaseAnalytics: FirebaseAnalytics

    companion object sharedInstance {
        private val initialized = AtomicBoolean()
        /**
         * The placeholder exists from class load, so getInstance never returns null, even before
         * init.
         */
        private var INSTANCE = Analytics(null)
        fun getInstance(): Analytics {
            return INSTANCE
        }

        fun init(ctx: Context) {
            // getAndSet returns the previous value, so a second init call, even with another
            // Context, leaves the first real instance in place.
            if (!initialized.getAndSet(true)) {
                INSTANCE = Analytics(ctx)
            }
        }
    }

    fun enableCollection() {
        fbaseAnalytics.setAnalyticsCollectionEnabled(true)
    }

    init {
        // A failure here is logged and leaves fbaseAnalytics unset; later trackEvent and
        // trackProperty calls then fail inside their own catch blocks.
        try {
            // fbase
            fbaseAnalytics = FirebaseAnalytics.getInstance(context)

            // Crashlytics collection is switched on at every construction, the placeholder
            // included.
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        } catch (err: Exception) {
            Logger.error(err)
        }
    }


    fun trackEvent(event: AnalyticsEvent) {
        if (!enabled) {
            return
        }
        try {
            val firebaseBundle = Bundle()
            // The event's string form, under the key "event", is the bundle's only entry.
            firebaseBundle.putString("event", event.toString())
            // award events are logged apart from ordinary clicks
            if (event.id >= AnalyticsEvent.AWARD_STUDENT.ordinal
                && event.id <= AnalyticsEvent.AWARD_GRAND_MASTER.ordinal
            ) {
                // The range test compares event.id with enum ordinals, so every constant declared
                // from AWARD_STUDENT to AWARD_GRAND_MASTER inclusive counts as an award. For
                // example, with ordinals 10 and 14, an id of 12 logs "award" and an id of 15 logs
                // "click".
                fbaseAnalytics.logEvent("award", firebaseBundle)
            } else {
                fbaseAnalytics.logEvent("click", firebaseBundle)
            }
        } catch (err: Exception) {
            Logger.error(err)
        }
    }

    fun trackEvents(events: List<AnalyticsEvent>) {
        if (!enabled) {
            return
        }
        for (event in events) {
            trackEvent(event)
        }
    }

    fun recordException(throwable: Throwable) {
        // This has neither an enabled check nor a try block, so it works on the placeholder as
        // soon as Crashlytics is reachable.
        FirebaseCrashlytics.getInstance().recordException(throwable)
    }

    fun trackProperties(props: List<AnalyticsProperty>) {
        if (!enabled) {
            return
        }
        for (property in props) {
            trackProperty(property)
        }
    }

    fun trackProperty(prop: AnalyticsProperty) {
        if (!enabled) {
            return
        }
        try {
            fbaseAnalytics.setUserProperty(prop.key, prop.value)
        } catch (err: Exception) {
            Logger.error(err)
        }
    }
}
