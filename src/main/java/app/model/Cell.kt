package app.model

import com.veldenix.shared.multiplayer.data.Seed

/**
 * One board cell. Java reads row, col and seed as fields; Kotlin callers also read them as column
 * and value.
 */
class Cell @JvmOverloads constructor(
    @JvmField val row: Int,
    @JvmField val col: Int,
    @JvmField var seed: Seed = Seed.EMPTY
) {
    val column: Int get() = col
    val value: Seed get() = seed
}
