/*
 * One shared java.util.Random serves all four helpers. randomUpTo and randomIndex do the same
 * computation; randomBetween(2, 5) draws nextInt(4) and adds 2, giving 2 to 5.
 */
package app.util

import java.util.Random

/**
 * Random numbers: nextInt excludes its bound; randomUpTo, randomIndex and randomBetween include it.
 */
object RandomUtil {
    private val random = Random()

    fun nextInt(bound: Int): Int = random.nextInt(bound)

    fun randomUpTo(max: Int): Int = random.nextInt(max + 1)

    fun randomIndex(max: Int): Int = random.nextInt(max + 1)

    fun randomBetween(min: Int, max: Int): Int = min + random.nextInt(max - min + 1)
}
