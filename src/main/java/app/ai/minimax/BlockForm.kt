/*
 * Kind of shape stored in each Tile.Block form field.
 */
package app.ai.minimax

enum class BlockForm {
    SINGLE,
    MIXED
}
