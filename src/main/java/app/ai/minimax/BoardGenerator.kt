/*
 * Scatters blocks and bonus cells over a caller-supplied cell grid, following a per-board,
 * per-difficulty LevelConfig. generate stores the grid and resets the per-quadrant fill counters.
 * It then places multi-cell block groups, single blocks with small clusters, bonus clones and
 * bonus bombs, in that order. Every placement attempt first calls pickSectionRange, which picks
 * the emptiest quadrant and writes it to section, so the accepted cell is credited there and later
 * attempts drift to other quadrants. Spacing is checked with hasNeighborOfSeeds for start cells
 * and hasBlockNeighbor for cells grown off an existing block, all against state held in this
 * singleton.
 */
package app.ai.minimax

import app.settings.GameSettings
import app.model.Cell
import com.veldenix.shared.multiplayer.data.Seed
import app.util.RandomUtil.randomBetween
import app.util.RandomUtil.randomIndex

object BoardGenerator {

    /**
     * Read from GameSettings on every access, so the grid given to generate is expected to have
     * height rows of width columns; cells is always indexed [row][column].
     */
    val width: Int
        get() = GameSettings.getInstance().gameBoard.width

    val height: Int
        get() = GameSettings.getInstance().gameBoard.height

    /**
     * Integer halves, so with an odd size the extra column goes to the right quadrants, e.g. width
     * 9 gives halfWidth 4, so quadrants 0 and 2 span columns 0..3 and quadrants 1 and 3 span
     * columns 4..8.
     */
    val halfWidth: Int
        get() = width / 2

    val halfHeight: Int
        get() = height / 2

    /**
     * Grid being filled; set by generate, and must be set before any other method here runs, since
     * reading an unset lateinit property throws.
     */
    lateinit var cells: Array<Array<Cell>>
    /**
     * Quadrant chosen by the latest pickSectionRange call; the placement loops credit their
     * accepted start cell to it, so that call must come before each increment of
     * filledCellsBySection.
     */
    private var section = 0

    // 4 sections of the board
    lateinit var filledCellsBySection: IntArray

    /**
     * Adds one BLOCK beside cell, trying left, right, up, then down, and takes the first candidate
     * that is empty and touches no occupied non-bonus cell besides cell; if none qualifies it adds
     * nothing. On open ground, repeated calls from the same cell give a horizontal run of three,
     * and a third call rejects up and down because both are diagonal to the left block.
     */
    private fun placeBlockNearby(cell: Cell) {
        var row = cell.row
        var column = cell.column

        if (column - 1 >= 0 && cells[row][column - 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row, column - 1, cell)
        ) {
            column -= 1
        } else if (column + 1 < width && cells[row][column + 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row, column + 1, cell)
        ) {
            column += 1
        } else if (row - 1 >= 0 && cells[row - 1][column].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row - 1, column, cell)
        ) {
            row -= 1
        } else if (row + 1 < height && cells[row + 1][column].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row + 1, column, cell)
        ) {
            row += 1
        } else {
            return
        }

        val newCell = Cell(row, column)
        newCell.seed = Seed.BLOCK

        cells[row][column] = newCell

        // Credited by position, which can differ from section when a cluster crosses a quadrant
        // edge.
        filledCellsBySection[sectionOf(newCell)]++
    }

    /**
     * Collects each of the eight neighbours of cell that is empty and touches no occupied
     * non-bonus cell other than cell, turns one chosen at random into a BLOCK and returns it, or
     * returns null when none qualifies. Only the cell grown from is excluded, so a chain built by
     * feeding each result back in cannot fold back onto earlier links, e.g. growing from B in a
     * chain A→B rejects any cell within one step of A.
     */
    private fun growBlock(cell: Cell): Cell? {
        var row = cell.row
        var column = cell.column
        val dirs = ArrayList<Direction>()

        if (column - 1 >= 0 && cells[row][column - 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row, column - 1, cell)
        ) {
            dirs.add(Direction.LEFT)
        }

        if (column + 1 < width && cells[row][column + 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row, column + 1, cell)
        ) {
            dirs.add(Direction.RIGHT)
        }

        if (row - 1 >= 0 && cells[row - 1][column].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row - 1, column, cell)
        ) {
            dirs.add(Direction.UP)
        }

        if (row + 1 < height && cells[row + 1][column].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row + 1, column, cell)
        ) {
            dirs.add(Direction.DOWN)
        }

        if (row - 1 >= 0 && column - 1 >= 0 && cells[row - 1][column - 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row - 1, column - 1, cell)
        ) {
            dirs.add(Direction.UP_LEFT)
        }

        if (row - 1 >= 0 && column + 1 < width && cells[row - 1][column + 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row - 1, column + 1, cell)
        ) {
            dirs.add(Direction.UP_RIGHT)
        }

        if (row + 1 < height && column - 1 >= 0 && cells[row + 1][column - 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row + 1, column - 1, cell)
        ) {
            dirs.add(Direction.DOWN_LEFT)
        }

        if (row + 1 < height && column + 1 < width &&
            cells[row + 1][column + 1].seed == Seed.EMPTY &&
            !hasBlockNeighbor(row + 1, column + 1, cell)
        ) {
            dirs.add(Direction.DOWN_RIGHT)
        }

        if (dirs.isEmpty()) {
            return null
        }

        when (dirs[randomIndex(dirs.size - 1)]) {
            Direction.LEFT -> column -= 1
            Direction.RIGHT -> column += 1
            Direction.UP -> row -= 1
            Direction.DOWN -> row += 1
            Direction.UP_LEFT -> {
                column -= 1
                row -= 1
            }
            Direction.UP_RIGHT -> {
                column += 1
                row -= 1
            }
            Direction.DOWN_LEFT -> {
                column -= 1
                row += 1
            }
            Direction.DOWN_RIGHT -> {
                column += 1
                row += 1
            }
            else -> {
                row = -1
                column = -1
            }
        }

        if (row == -1 && column == -1) {
            return null
        }

        val newCell = Cell(row, column)
        newCell.seed = Seed.BLOCK

        cells[row][column] = newCell

        filledCellsBySection[sectionOf(newCell)]++

        return newCell
    }

    /**
     * Picks up to ten random cells in the inclusive range and returns the first empty one. After
     * ten misses it returns null, and the caller's try places nothing.
     */
    private fun randomEmptyCell(
        startY: Int,
        startX: Int,
        endY: Int,
        endX: Int
    ): Cell? {
        // (0:0) - left upper corner of matrix
        // (width-1:height- 1) - right down corner

        var row: Int
        var column: Int

        // try to find empty cell random 10 times
        for (i in 0..9) {
            row = randomBetween(startY, endY)
            column = randomBetween(startX, endX)

            if (cells[row][column].seed == Seed.EMPTY) {
                // The returned Cell is new and not yet in cells; callers set its seed and store it
                // only if their spacing check passes.
                return Cell(row, column)
            }
        }
        return null
    }

    /**
     * On EXPERT a bomb needs no other bomb within two rows and columns and ignores clones; on
     * other levels it needs no bomb or clone in its eight surrounding cells.
     */
    private fun placeBonusBombs(count: Int) {
        var seedsToCheck: Set<Seed>
        var minNeighborDist: Int

        when (GameSettings.getInstance().difficulty) {
            GameSettings.Difficulty.EXPERT -> {
                seedsToCheck = setOf(Seed.BONUS_BOMB)
                minNeighborDist = 2
            }
            else -> {
                seedsToCheck = setOf(Seed.BONUS_BOMB, Seed.BONUS_CLONE)
                minNeighborDist = 1
            }
        }

        var bombCount = 0
        var tries = 0

        // tries++ is a post-increment, so exactly 50 attempts run, counting those where no empty
        // cell turned up or the spacing check failed.
        while (bombCount < count && tries++ < 50) {
            val pair = pickSectionRange()
            val randCell = randomEmptyCell(
                pair.first.row, pair.first.column,
                pair.second.row, pair.second.column
            ) ?: continue

            // The seed is set before the check, but the cell is written to cells only on success,
            // so a rejected try leaves the board unchanged.
            randCell.seed = Seed.BONUS_BOMB

            if (!hasNeighborOfSeeds(randCell, seedsToCheck, minNeighborDist)) {
                cells[randCell.row][randCell.column] = randCell
                bombCount++
                filledCellsBySection[section]++
            }
        }
    }

    /**
     * Same 50-try loop as placeBonusBombs, requiring no other clone within two rows and columns on
     * every difficulty; it runs before bombs, so non-expert bombs also keep one cell away from
     * these clones.
     */
    private fun placeBonusClones(count: Int) {
        val seedsToCheck = setOf(Seed.BONUS_CLONE)

        val difficulty = GameSettings.getInstance().difficulty

        val minNeighborDist = when (difficulty) {
            GameSettings.Difficulty.MEDIUM -> 2
            GameSettings.Difficulty.EXPERT -> 2
            else -> 2
        }

        var cloneCount = 0
        var tries = 0

        while (cloneCount < count && tries++ < 50) {
            val pair = pickSectionRange()
            val randCell = randomEmptyCell(
                pair.first.row, pair.first.column,
                pair.second.row, pair.second.column
            ) ?: continue

            randCell.seed = Seed.BONUS_CLONE

            if (!hasNeighborOfSeeds(randCell, seedsToCheck, minNeighborDist)) {
                cells[randCell.row][randCell.column] = randCell
                cloneCount++
                filledCellsBySection[section]++
            }
        }
    }

    /**
     * Places a random number of groups between min and max, each started on an empty cell with no
     * BLOCK within two rows and columns and then grown as a chain of up to blockSize - 1 extra
     * cells, with at most 100 start tries. A stalled group still counts as placed, e.g. a
     * blockSize 4 start with no legal neighbour stays a single cell after 50 failed growth steps.
     */
    private fun placeBlockGroups(blockSize: Int, min: Int, max: Int) {
        val blocksCount = randomBetween(min, max)

        var placed = 0
        var tries = 0

        while (placed < blocksCount && tries++ < 100) {
            val pair = pickSectionRange()
            val randCell = randomEmptyCell(
                pair.first.row, pair.first.column,
                pair.second.row, pair.second.column
            ) ?: continue

            randCell.seed = Seed.BLOCK

            val seedsToCheck = setOf(Seed.BLOCK)
            val minNeighborDist = 2

            if (!hasNeighborOfSeeds(randCell, seedsToCheck, minNeighborDist)) {
                cells[randCell.row][randCell.column] = randCell

                var size = 0
                var growSteps = 0

                // 1 - because start cell for block already is

                var newCell: Cell = randCell
                while (size < blockSize - 1 && growSteps++ < 50) {
                    // keep growing from the last added cell; a failed step retries from the same one
                    val grownCell = growBlock(newCell)
                    if (grownCell != null) {
                        size++
                        newCell = grownCell
                    }
                }

                // Only the start cell is credited to section here, because growBlock credits each
                // grown cell itself.
                placed++
                filledCellsBySection[section]++
            }
        }
    }

    /**
     * Like placeBlockGroups, except the start cell only needs no BLOCK among its eight neighbours,
     * and extra cells come from blockSize - 1 placeBlockNearby calls on that start cell, which may
     * add fewer.
     */
    private fun placeSingleBlocks(blockSize: Int, min: Int, max: Int) {
        val blocksCount = randomBetween(min, max)

        var blocks = 0
        var tries = 0

        while (blocks < blocksCount && tries++ < 100) {
            val pair = pickSectionRange()
            val randCell = randomEmptyCell(
                pair.first.row, pair.first.column,
                pair.second.row, pair.second.column
            ) ?: continue

            randCell.seed = Seed.BLOCK

            val seedsToCheck = setOf(Seed.BLOCK)
            val minNeighborDist = 1

            if (!hasNeighborOfSeeds(randCell, seedsToCheck, minNeighborDist)) {
                cells[randCell.row][randCell.column] = randCell

                blocks++
                filledCellsBySection[section]++

                // for more than one a block, place some nearby
                if (blockSize > 1) {
                    for (i in 1 until blockSize) {
                        placeBlockNearby(randCell)
                    }
                }
            }
        }
    }

    /**
     * Counts occupied cells within dist rows and columns of currCell whose seed is outside
     * neighborsCellSeedSet, skipping currCell and excludedCell; with the bonus set from
     * hasBlockNeighbor it counts blocks and any other non-bonus seeds.
     */
    private fun countNeighbors(
        currCell: Cell,
        excludedCell: Cell,
        neighborsCellSeedSet: Set<Seed>,
        dist: Int
    ): Int {
        val currRow = currCell.row
        val currColumn = currCell.column
        var startRow = currRow - dist
        var endRow = currRow + dist
        var startColumn = currColumn - dist
        var endColumn = currColumn + dist

        // Clamps the window to the grid; for the distances used here (1 and 2) this lands on the
        // edge, e.g. column 0 with dist 2 gives -2, then -1, then falls back to column 0.
        if (startColumn < 0) {
            startColumn += 1

            if (startColumn < 0) {
                startColumn = currColumn
            }
        }

        if (startRow < 0) {
            startRow += 1

            if (startRow < 0) {
                startRow = currRow
            }
        }

        if (endColumn >= width) {
            endColumn -= 1

            if (endColumn >= width) {
                endColumn = currColumn
            }
        }

        if (endRow >= height) {
            endRow -= 1

            if (endRow >= height) {
                endRow = currRow
            }
        }

        var count = 0

        for (row in startRow..endRow) {
            for (column in startColumn..endColumn) {
                if (row == currRow && column == currColumn)
                    continue

                if (row == excludedCell.row && column == excludedCell.column)
                    continue

                // EMPTY never counts, and seeds in the set are skipped rather than matched.
                if (cells[row][column].seed != Seed.EMPTY && !neighborsCellSeedSet.contains(cells[row][column].seed)) {
                    count += 1
                }
            }
        }

        return count
    }

    /**
     *  Pick up sequent 4 sections of board and rotate search cell pos including section 0 at inside range
     */
    private fun pickSectionRange(): Pair<Cell, Cell> {
        // Zero-count quadrants are collected; otherwise the lowest count wins, and the strict
        // comparison keeps the lower index on ties, e.g. [3, 1, 1, 2] picks 1, while [0, 2, 0, 1]
        // picks 0 or 2 at random.
        var minSection = -1
        var minFilled = Int.MAX_VALUE

        val idxZeroSections: MutableList<Int> = ArrayList()

        for (i in filledCellsBySection.indices) {
            if (filledCellsBySection[i] == 0) {
                idxZeroSections.add(i)
            } else if (filledCellsBySection[i] < minFilled) {
                minSection = i
                minFilled = filledCellsBySection[i]
            }
        }

        // check if section with 0 bombs present, to not place in section with mor than 0 bombs
        section = if (idxZeroSections.isNotEmpty()) {
            idxZeroSections[randomIndex(idxZeroSections.size - 1)]
        } else {
            minSection
        }

        // Returns inclusive (row, column) corners, e.g. on an 8×8 board quadrant 3 spans rows 4..7
        // and columns 4..7.
        return when (section) {
            // include section with min number of bombs
            0 -> Pair(Cell(0, 0), Cell(halfHeight - 1, halfWidth - 1))
            1 -> Pair(Cell(0, halfWidth), Cell(halfHeight - 1, width - 1))
            2 -> Pair(Cell(halfHeight, 0), Cell(height - 1, halfWidth - 1))
            3 -> Pair(Cell(halfHeight, halfWidth), Cell(height - 1, width - 1))
            // otherwise seek in first segment
            else -> Pair(Cell(0, 0), Cell(halfHeight - 1, halfWidth - 1))
        }
    }

    /**
     * Uses the same quadrant numbering as pickSectionRange; any cell outside quadrants 0 to 2
     * falls to 3.
     */
    private fun sectionOf(cell: Cell): Int {
        val row = cell.row
        val column = cell.column

        return when {
            row in 0 until halfHeight && column in 0 until halfWidth -> 0
            row in 0 until halfHeight && column in halfWidth until width -> 1
            row in halfHeight until height && column in 0 until halfWidth -> 2
            else -> 3
        }
    }

    /**
     * Only adds seeds on cells found EMPTY and never clears the grid. Nothing is placed when
     * blocksByBoard has no entry for the current board and difficulty, e.g. before
     * loadBoardsGenData has run.
     */
    fun generate(cells: Array<Array<Cell>>) {
        this.cells = cells

        // only 4 sections of the board
        this.filledCellsBySection = IntArray(4)

        // Online games use the MEDIUM layout.
        val difficulty = when {
            GameSettings.getInstance().difficulty == GameSettings.Difficulty.ONLINE -> GameSettings.Difficulty.MEDIUM
            else -> GameSettings.getInstance().difficulty
        }

        val diffCfgMap = blocksByBoard[GameSettings.getInstance().gameBoard]

        val levelConfig: LevelConfig?

        if (diffCfgMap != null) {
            levelConfig = diffCfgMap[difficulty]
        } else {
            // ERROR!
            levelConfig = null
        }

        if (levelConfig != null) {
            // Bonus entries are read by position: the first is the clone range and the second the
            // bomb range, in the order the loader read them from JSON.
            val bonusCloneCfg = levelConfig.bonuses[0]
            val bonusBombCfg = levelConfig.bonuses[1]

            val minorBlocks: MutableList<Tile.Block> = ArrayList()
            val blocks: MutableList<Tile.Block> = ArrayList()

            // SINGLE-form entries go to placeSingleBlocks, and every other form is grown as a
            // chain by placeBlockGroups.
            for (block in levelConfig.blocks) {
                if(block.form == BlockForm.SINGLE) {
                    minorBlocks.add(block)
                } else {
                    blocks.add(block)
                }
            }

            // Groups go before singles, and clones before bombs, so each later kind is checked
            // against the earlier ones already in the grid.
            for (block in blocks) {
                placeBlockGroups(block.size, block.min, block.max)
            }

            for (block in minorBlocks) {
                placeSingleBlocks(block.size, block.min, block.max)
            }

            placeBonusClones(randomBetween(bonusCloneCfg.min, bonusCloneCfg.max))
            placeBonusBombs(randomBetween(bonusBombCfg.min, bonusBombCfg.max))
        }
    }

    /**
     * Returns true as soon as any cell within dist rows and columns of currCell, itself excluded,
     * holds a seed from the set. It reads only the grid, so currCell need not be stored yet, which
     * the placement loops rely on; the window is clamped as in countNeighbors.
     */
    fun hasNeighborOfSeeds(
        currCell: Cell,
        neighborsCellSeedSet: Set<Seed>,
        dist: Int
    ): Boolean {

        val currRow = currCell.row
        val currColumn = currCell.column
        var startRow = currRow - dist
        var endRow = currRow + dist
        var startColumn = currColumn - dist
        var endColumn = currColumn + dist

        if (startColumn < 0) {
            startColumn += 1

            if (startColumn < 0) {
                startColumn = currColumn
            }
        }

        if (startRow < 0) {
            startRow += 1

            if (startRow < 0) {
                startRow = currRow
            }
        }

        if (endColumn >= width) {
            endColumn -= 1

            if (endColumn >= width) {
                endColumn = currColumn
            }
        }

        if (endRow >= height) {
            endRow -= 1

            if (endRow >= height) {
                endRow = currRow
            }
        }

        for (row in startRow..endRow) {
            for (column in startColumn..endColumn) {
                if (row == currRow && column == currColumn)
                    continue

                if (neighborsCellSeedSet.contains(cells[row][column].seed)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * True when the cell at row, column has an occupied non-bonus neighbour other than
     * excludedCell, the cell a block is growing from; the grid cell is looked up only for its
     * coordinates.
     */
    fun hasBlockNeighbor(
        row: Int,
        column: Int,
        excludedCell: Cell
    ): Boolean {
        val cell = cells[row][column]
        val neighborsCellSeedSet = setOf(Seed.BONUS_CLONE, Seed.BONUS_BOMB)
        val dist = 1

        return countNeighbors(cell, excludedCell, neighborsCellSeedSet, dist) > 0
    }
}
