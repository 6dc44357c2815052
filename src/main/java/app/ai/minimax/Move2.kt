package app.ai.minimax

import com.veldenix.shared.multiplayer.data.Seed

/**
 * One placed seed, kept for undo. extraSeed is BONUS_CLONE or BONUS_BOMB when the move used one.
 */
data class Move2(val row: Int, val col: Int, val seed: Seed, val extraSeed: Seed?)
