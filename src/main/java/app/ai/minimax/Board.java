/*
 * Holds the grid of Cell objects for one game, plus the counters, scores and flags that the game
 * logic reads and writes through public fields. The constructor sizes the grid from GameSettings,
 * clears it with reset and picks a move strategy by board type, and nextMove delegates to that
 * strategy. checkWin slides a reusable winLength-long window over rows, columns and both
 * diagonals: selectRow and its siblings fill the window, windowMatches tests it, and
 * saveWinningCells copies it out when asked.
 */
package app.ai.minimax;

import app.settings.GameSettings;

import com.veldenix.shared.multiplayer.data.Seed;

import app.model.Cell;

import java.util.ArrayList;
import java.util.List;

/**
 * Board state: cells, bonus and filled counters, scores and win detection.
 */
public class Board {
    /**
     * Static, so every Board overwrites the shared size with the current settings.
     * AbstractGameLogic copies these values into its own statics after construction.
     */
    public static int rows;
    public static int cols;
    /**
     * Counters for special cells and placed pieces. isDraw subtracts the first three from the cell
     * total and compares what is left with filledCount, and reset zeroes all four.
     */
    public int blockCount;
    public int cloneCount;
    public int bombCount;
    public int filledCount;
    /**
     * Chosen in createStrategy by board size; the constructor sets its seed to secondSeed, and
     * nextMove returns whatever getMove gives.
     */
    private BoardPlayer strategy;
    public boolean roundOver;
    public boolean draw;
    public List<Cell> cloneTiles = new ArrayList<>(); // Stores clone tile locations
    public int crossScore = 0;
    public int noughtScore = 0;
    public int ties = 0;
    public Seed firstSeed;
    public Seed secondSeed;
    private final int winLength;
    public Cell[][] cells;
    /**
     * Filled only by saveWinningCells, which runs only when checkWin is called with isUserAction
     * true. reset does not clear it, so it keeps the last saved run until a new one replaces it.
     */
    public List<Cell> winningCells;
    /**
     * Scratch buffer of winLength cells that each select method refills before windowMatches reads
     * it. It is shared state, so only one checkWin can use it at a time.
     */
    private Cell[] window;

    public Board(Seed firstSeed, Seed secondSeed) {
        Board.cols = GameSettings.getInstance().getGameBoard().getWidth();
        Board.rows = GameSettings.getInstance().getGameBoard().getHeight();
        this.firstSeed = firstSeed;
        this.secondSeed = secondSeed;
        // The run length needed to win, the window size and the isNearlyFull threshold all come
        // from this one settings value, the "N in a line wins" that GameScene shows.
        this.winLength = GameSettings.getInstance().getPointsToWin();

        // Cells are created once here; later rounds reuse them, and reset only rewrites their
        // seeds.
        this.cells = new Cell[rows][cols];
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                this.cells[row][col] = new Cell(row, col);
            }
        }
        reset();
        createStrategy();
        strategy.setSeed(secondSeed);

        this.winningCells = new ArrayList<>(winLength);
        this.window = new Cell[winLength];
    }

    /**
     * Copies references, so winningCells points at the live board cells that formed the run.
     */
    private void saveWinningCells() {
        winningCells.clear();
        for (Cell cell : window) {
            winningCells.add(cell);
        }
    }

    /**
     * The caller must ensure colIdx + winLength - 1 < cols; for example, winLength 4 starting at
     * column 6 of a 10-wide board reads columns 6 to 9.
     */
    private void selectRow(int rowIdx, int colIdx) {
        for (int i = 0; i < winLength; ++i) {
            window[i] = cells[rowIdx][colIdx + i];
        }
    }

    private void selectColumn(int rowIdx, int colIdx) {
        for (int i = 0; i < winLength; ++i) {
            window[i] = cells[rowIdx + i][colIdx];
        }
    }

    /**
     * Runs down and to the left. With winLength 3 starting at (0, 5) it reads (0,5), (1,4) and
     * (2,3), so checkWin requires both colIdx - (winLength - 1) >= 0 and the row bound.
     */
    private void selectAntiDiagonal(int rowIdx, int colIdx) {
        for (int i = 0; i < winLength; ++i) {
            window[i] = cells[rowIdx + i][colIdx - i];
        }
    }

    private void selectDiagonal(int rowIdx, int colIdx) {
        for (int i = 0; i < winLength; ++i) {
            window[i] = cells[rowIdx + i][colIdx + i];
        }
    }

    public int[] nextMove() {
        return strategy.getMove();
    }

    private void createStrategy() {
        // Unknown board types fall back to the 8x10 strategy, so strategy is never left null after
        // construction.
        switch (GameSettings.getInstance().getGameBoard()) {
            case BOARD_8x10:
                strategy = new Strategy8x10(this);
                break;
            case BOARD_9x11:
                strategy = new Strategy9x11(this);
                break;
            case BOARD_10x12:
                strategy = new Strategy10x12(this);
                break;
            default:
                strategy = new Strategy8x10(this);
        }
    }

    // Seed.ANY matches a window whose cells all hold the same seed as its first cell
    private boolean windowMatches(Seed seed) {
        // checkWin only selects windows that start at a CROSS or NOUGHT cell, so with Seed.ANY an
        // all-EMPTY window can never count as a win.
        Seed target = (seed == Seed.ANY) ? window[0].seed : seed;
        for (int i = 0; i < window.length; ++i) {
            if (window[i].seed != target) {
                return false;
            }
        }
        return true;
    }

    public boolean isNearlyFull() {
        // Uses the settings value rather than winLength. With 4 in a line it returns true once 3
        // pieces are placed, and checkRoundOver skips every win and draw check before that point.
        return this.filledCount >= (GameSettings.getInstance().getPointsToWin() - 1);
    }

    public boolean isDraw() {
        // A draw needs no bombs left and every remaining playable cell filled; for example, 80
        // cells with 5 blocks and 2 clones is a draw at 73 filled pieces.
        return this.bombCount == 0 && this.filledCount == (rows * cols - (blockCount + cloneCount + bombCount));
    }

    public boolean hasWin() {
        // Finds a run by either side without touching winningCells.
        return this.checkWin(Seed.ANY, false);
    }

    // Checks every winLength-long row, column and diagonal that starts at a placed cross or nought
    public boolean checkWin(Seed seed, Boolean isUserAction) {
        int r = 0;
        while (r < rows) {
            int c = 0;
            while (c < cols) {
                Seed cellState = cells[r][c].seed;
                if (cellState == Seed.CROSS || cellState == Seed.NOUGHT) {
                    // The horizontal window is tested at every start that fits to the right,
                    // whatever the row bound below says.
                    if (c + winLength - 1 < cols) {
                        selectRow(r, c);
                        if (windowMatches(seed)) {
                            // Calls with isUserAction false, such as hasWin, leave winningCells
                            // unchanged. The scan returns at the first run it finds, going row by
                            // row from left to right.
                            if (isUserAction) saveWinningCells();
                            return true;
                        }
                    }
                    // Vertical, down-right and down-left windows all need winLength rows below the
                    // start, so both diagonals sit inside this row bound and each adds its own
                    // column bound.
                    if (r + winLength - 1 < rows) {
                        selectColumn(r, c);
                        if (windowMatches(seed)) {
                            if (isUserAction) saveWinningCells();
                            return true;
                        }
                        if (c + winLength - 1 < cols) {
                            selectDiagonal(r, c);
                            if (windowMatches(seed)) {
                                if (isUserAction) saveWinningCells();
                                return true;
                            }
                        }
                        if (c - (winLength - 1) >= 0) {
                            selectAntiDiagonal(r, c);
                            if (windowMatches(seed)) {
                                if (isUserAction) saveWinningCells();
                                return true;
                            }
                        }
                    }
                }
                ++c;
            }
            ++r;
        }
        return false;
    }

    /**
     * Clears round state only: crossScore, noughtScore, ties and winningCells are kept across
     * rounds.
     */
    public void reset() {
        for (int r = 0; r < rows; ++r) {
            for (int c = 0; c < cols; ++c) {
                cells[r][c].seed = Seed.EMPTY;
            }
        }
        cloneTiles.clear();
        blockCount = 0;
        bombCount = 0;
        cloneCount = 0;
        filledCount = 0;
        draw = false;
        roundOver = false;
    }
}
