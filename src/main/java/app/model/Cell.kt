package app.model

import com.veldenix.shared.multiplayer.data.Seed

/**
 * One board cell. Java reads row, column and seed as fields.
 */
class Cell @JvmOverloads constructor(
    @JvmField val row: Int,
    @JvmField val column: Int,
    @JvmField var seed: Seed = Seed.EMPTY
)
