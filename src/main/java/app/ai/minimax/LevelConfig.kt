/*
 * Level data: number, tile lists, and block-cell bounds held as strings.
 */
package app.ai.minimax

class LevelConfig(
    val minBlocksCells: String,
    val maxBlocksCells: String,
    val level: Int,
    val bonuses: List<Tile.Bonus>,
    val blocks: List<Tile.Block>
)
