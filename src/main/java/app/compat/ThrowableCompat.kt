package app.compat

import ca.a_2

/**
 * Adds suppressed exceptions through [Throwable.addSuppressed] when the Android SDK level
 * is at least 19 or cannot be determined; otherwise falls back to the base implementation.
 */
open class ThrowableCompat : a_2() {
    override fun a(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.a(cause, exception)
        }
    }

    /**
     * An unknown SDK level counts as new enough, so a plain JVM still takes the addSuppressed
     * path.
     */
    private fun isSdkAtLeast(sdk: Int): Boolean {
        val current = BuildVersion.sdkInt
        return current == null || current >= sdk
    }

    private object BuildVersion {
        /**
         * Any lookup failure, a non-Int value or a value of zero or below all give null.
         */
        val sdkInt: Int? = run {
            try {
                val build = Class.forName("android.os.Build\$VERSION")
                val field = build.getField("SDK_INT")
                (field.get(null) as? Int)?.takeIf { it > 0 }
            } catch (e: Throwable) {
                null
            }
        }
    }
}
