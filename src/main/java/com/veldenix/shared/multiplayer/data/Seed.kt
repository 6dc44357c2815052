/*
 * Only CROSS and NOUGHT carry a symbol; the empty, block, bonus and wildcard kinds all show as an
 * empty string.
 */
package com.veldenix.shared.multiplayer.data

/**
 * What a board cell holds. symbol is the mark shown in texts; ANY is the wildcard that
 * Board.checkWin matches against.
 */
enum class Seed(@JvmField val symbol: String) {
    EMPTY(""),
    CROSS("X"),
    NOUGHT("O"),
    BLOCK(""),
    BONUS_CLONE(""),
    BONUS_BOMB(""),
    ANY("")
}
