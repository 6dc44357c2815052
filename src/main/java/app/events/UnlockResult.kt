package app.events

/** How a rewarded ad ended: watched to the end, closed early, or not shown. */
enum class UnlockResult { SUCCESS, INTERRUPTED, FAILED }
