/*
 * Lists the eight single-cell steps that growBlock can take from a cell.
 */
package app.ai.minimax

internal enum class Direction {
    LEFT,
    RIGHT,
    UP,
    DOWN,
    UP_LEFT,
    UP_RIGHT,
    DOWN_LEFT,
    DOWN_RIGHT
}
