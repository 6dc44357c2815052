package app.ai.minimax

import com.veldenix.shared.multiplayer.data.Seed

/**
 * This class is sealed, so a when over Tile needs only the Block and Bonus cases.
 */
sealed class Tile(val row: Int, val column: Int) {
    // GenBlocksLoader passes a config's min and max counts as row and column.
    val min: Int get() = row
    val max: Int get() = column

    class Block(val size: Int, val form: BlockForm, row: Int, column: Int) : Tile(row, column)

    class Bonus(val name: Seed, row: Int, column: Int) : Tile(row, column)
}
