/*
 * Sealed tile kinds sharing min and max; blocks add size and form, bonuses a Seed.
 */
package app.ai.minimax

import com.veldenix.shared.multiplayer.data.Seed

sealed class Tile(val min: Int, val max: Int) {
    class Block(val size: Int, val form: BlockForm, min: Int, max: Int) : Tile(min, max)

    class Bonus(val name: Seed, min: Int, max: Int) : Tile(min, max)
}
