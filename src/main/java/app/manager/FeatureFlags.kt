/*
 * Five purchase flags live on one shared instance. The query methods combine them, and the
 * companion exposes the same combinations for the shop rows through Flag lambdas and getters that
 * read that instance. A mark method only ever sets its flag to true; load is the one path that can
 * clear a flag, since it overwrites all five from the Preferences. save writes the same keys that
 * load reads, so a key renamed in only one of them would reset that purchase to false on the next
 * load.
 */
package app.manager

import com.badlogic.gdx.Preferences

/**
 * What the player has bought. Only the store's callbacks in ServiceManager mark an item; the flags
 * are kept in the settings' Preferences by GameSettings.load/save. The full version includes
 * every other item.
 */
class FeatureFlags {
    private var noAds = false
    private var xoSetsUnlocked = false
    private var boardsUnlocked = false
    private var hitAndUndoUnlocked = false
    private var fullVersion = false

    fun markNoAds() { noAds = true }
    fun markXoSetsUnlocked() { xoSetsUnlocked = true }
    fun markBoardsUnlocked() { boardsUnlocked = true }
    fun markHitAndUndoUnlocked() { hitAndUndoUnlocked = true }
    fun markFullVersion() { fullVersion = true }

    /**
     * Ad-free means either the no-ads item or the full version; the other three items do not
     * affect ads.
     */
    fun isAdFree() = noAds || fullVersion

    /** Its callers (GameSettings.isAdsDisabled, isNoAds) show ads when this is true: no ad-free purchase yet. */
    fun isAdsDisabled() = !isAdFree()

    /** The pause dialog offers the no-ads item while it is not owned. */
    fun isNoAdsEnabled() = !isAdFree()

    /** No ad is offered for a hint or undo once they are bought or ads are gone. */
    fun isRateMeBlocked() = isAdFree() || hitAndUndoUnlocked

    /** No store item turns rating off. */
    fun isRateEnabled() = true

    fun load(prefs: Preferences) {
        // A missing key reads as false, so a fresh install starts with nothing owned.
        noAds = prefs.getBoolean("ff_noAds", false)
        xoSetsUnlocked = prefs.getBoolean("ff_xoSetsUnlocked", false)
        boardsUnlocked = prefs.getBoolean("ff_boardsUnlocked", false)
        hitAndUndoUnlocked = prefs.getBoolean("ff_hitAndUndoUnlocked", false)
        fullVersion = prefs.getBoolean("ff_fullVersion", false)
    }

    fun save(prefs: Preferences) {
        prefs.putBoolean("ff_noAds", noAds)
        prefs.putBoolean("ff_xoSetsUnlocked", xoSetsUnlocked)
        prefs.putBoolean("ff_boardsUnlocked", boardsUnlocked)
        prefs.putBoolean("ff_hitAndUndoUnlocked", hitAndUndoUnlocked)
        prefs.putBoolean("ff_fullVersion", fullVersion)
    }

    /**
     * A single-method interface, so a Kotlin lambda can be stored as a Flag and Java callers can
     * call isEnabled on it.
     */
    fun interface Flag {
        fun isEnabled(): Boolean
    }

    companion object {
        @JvmField
        val instance = FeatureFlags()

        /** Every board is open. */
        @JvmField
        val unlockProgress = Flag { instance.boardsUnlocked || instance.fullVersion }

        /** Online play without the net limits comes with the full version. */
        @JvmStatic
        fun isEnabled() = instance.fullVersion

        // The shop marks each row whose item is owned.
        val showNoAdsRow get() = instance.isAdFree()
        val showBoardsRow get() = unlockProgress.isEnabled()
        val showXoSetsRow get() = instance.xoSetsUnlocked || instance.fullVersion
        val showHintRow get() = instance.hitAndUndoUnlocked || instance.fullVersion
        val showFullVersionRow get() = instance.fullVersion
    }
}
