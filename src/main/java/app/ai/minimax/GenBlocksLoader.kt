/*
 * Parses the bundled data/generate_blocks.json into blocksByBoard, the board to difficulty to
 * LevelConfig table that BoardGenerator.generate reads. It has to run before generation, since a
 * missing entry makes generate place nothing. Each board entry is walked down to per-difficulty
 * configs, each built from a bonuses array, a blocks array and three positional values. A
 * SerializationException while parsing is logged and leaves the table unchanged.
 */
package app.ai.minimax

import app.settings.DebugLog
import app.settings.GameSettings
import app.model.GameBoard
import com.veldenix.shared.multiplayer.data.Seed
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import com.badlogic.gdx.utils.SerializationException
import com.badlogic.gdx.Gdx

/**
 * Filled by loadBoardsGenData; a board that appears again replaces its earlier map rather than
 * merging with it.
 */
val blocksByBoard = HashMap<GameBoard, HashMap<GameSettings.Difficulty, LevelConfig>>()

fun loadBoardsGenData() {
    var rootJson: JsonValue? = null
    val genBlocksJson = JsonReader()

    try {
        rootJson = genBlocksJson.parse(Gdx.files.internal("data/generate_blocks.json"))
    } catch (e: SerializationException) {
        DebugLog.logException(e)
    }

    if (rootJson != null) {
        // shared by all boards; each board stores its own copy
        val diffMap = HashMap<GameSettings.Difficulty, LevelConfig>()

        val genBlocksData = rootJson.get("genBlocksByBoardDiff")

        for (genBlockData in genBlocksData) {
            // The board name is the key of this entry's first child, and that child, get(0), holds
            // the difficulty entries.
            val boardKey = genBlockData.child.name
            DebugLog.log { "loadBoardsGenData, parse data for each: $boardKey" }

            for (genBlockByDiffData in genBlockData.get(0)) {
                val diffKey = genBlockByDiffData.name
                // Each difficulty entry wraps its config object as its first child.
                val configData = genBlockByDiffData.get(0)

                val bonusesData = configData.get("bonuses")
                val blocksData = configData.get("blocks")

                val bonuses = ArrayList<Tile.Bonus>()

                for (bonusData in bonusesData) {
                    val name = bonusData.getString("name")
                    // Bonus names must match Seed constants; an unknown name makes valueOf throw
                    // IllegalArgumentException, which is not caught here.
                    val seed = Seed.valueOf(name)
                    val min = bonusData.getInt("min")
                    val max = bonusData.getInt("max")
                    bonuses.add(Tile.Bonus(seed, min, max))
                }

                val blocks = ArrayList<Tile.Block>()

                for (blockData in blocksData) {
                    // The JSON field netSize becomes the block's size.
                    val size = blockData.getInt("netSize")
                    val form = BlockForm.valueOf(blockData.getString("form"))
                    val min = blockData.getInt("min")
                    val max = blockData.getInt("max")
                    blocks.add(Tile.Block(size, form, min, max))
                }

                // The config's first three children are read by position as the min and max
                // block-cell values and the level, so their order in the JSON matters.
                val minBlocksCells = configData.getString(0)
                val maxBlocksCells = configData.getString(1)
                val level = configData.getInt(2)

                val config = LevelConfig(minBlocksCells, maxBlocksCells, level, bonuses, blocks)

                diffMap[GameSettings.Difficulty.valueOf(diffKey)] = config
            }

            // The copy freezes diffMap as it stands after this board, so later boards overwriting
            // shared difficulty keys do not change this board's entries.
            val rezDiffMap = HashMap<GameSettings.Difficulty, LevelConfig>()
            rezDiffMap.putAll(diffMap)

            blocksByBoard[GameBoard.valueOf(boardKey)] = rezDiffMap
            DebugLog.log { "loadBoardsGenData, PUT IN MAP for each board: $boardKey" }
        }
    }
}
