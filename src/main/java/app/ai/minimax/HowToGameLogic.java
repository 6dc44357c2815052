/*
 * Runs the tutorial on top of the shared game rules. The constructor switches the board to 7x7
 * with fresh cells, and onBoardReady copies the scene's blocks, clone and bomb onto it. Each
 * accepted touch then goes through the same bomb, clone and plain-seed rules as a real game.
 * onBoardReady must run before touches, because only it places the bonuses. start sets step to 1,
 * since step 0 is the clone that is already on the board.
 */
package app.ai.minimax;

import app.game.HowToScene;
import app.model.Cell;

import com.veldenix.shared.multiplayer.data.Seed;

/**
 * The tutorial's moves on its own 7x7 board. Only the marked cell of each step is played: the
 * cell beside the clone, the bomb, then the three cells that finish a line of five with the
 * cloned pair. Each move hands on to the scene, which shows the next rule or, at the win,
 * startGame.
 */
public class HowToGameLogic extends AbstractGameLogic {
    private static final int SIZE = 7;

    /**
     * Indexed by step: step 0 is the clone the tutorial starts from, step 1 the cell right of it.
     */
    private static final int[][] TOUCH_CELLS = {{4, 2}, {4, 3}, {5, 6}, {4, 4}, {4, 5}, {4, 6}};

    private final HowToScene howTo;
    private int step;

    public HowToGameLogic(HowToScene scene) {
        super(scene);
        howTo = scene;
        // Board.rows and Board.cols are static, so this resizes the board for every Board user.
        // The base class copies must be set to match, or its loops would walk a different size.
        Board.rows = Board.cols = boardRows = boardCols = SIZE;
        board.cells = new Cell[SIZE][SIZE];
        for (int row = 0; row < SIZE; ++row) {
            for (int col = 0; col < SIZE; ++col) {
                board.cells[row][col] = new Cell(row, col);
            }
        }
        board.reset();
    }

    public void start() {
        step = 1;
    }

    public int currentStep() {
        return step;
    }

    public int[][] touchCells() {
        return TOUCH_CELLS;
    }

    /**
     * Takes the blocks, the clone and the bomb the scene has put on its tiles onto the board.
     */
    public void onBoardReady() {
        // The board is reset first so the counters start at zero; a second call rebuilds them
        // rather than doubling them.
        board.reset();
        for (int[] cell : howTo.getHighlightedCells()) {
            board.cells[cell[0]][cell[1]].seed = Seed.BLOCK;
            board.blockCount++;
        }
        Cell clone = board.cells[howTo.getTileClone().row][howTo.getTileClone().col];
        clone.seed = Seed.BONUS_CLONE;
        board.cloneTiles.add(clone);
        board.cloneCount++;
        board.cells[howTo.getTileBomb().row][howTo.getTileBomb().col].seed = Seed.BONUS_BOMB;
        board.bombCount++;
    }

    @Override
    public void onTileTouch(int row, int col) {
        // A touch on any cell but the marked one, or after the last step, is ignored; for example,
        // at step 1 only (4, 3) is accepted.
        if (step >= TOUCH_CELLS.length || row != TOUCH_CELLS[step][0] || col != TOUCH_CELLS[step][1]) {
            return;
        }
        // The tutorial always plays firstSeed, the side the player chose.
        Seed seed = board.firstSeed;
        if (board.cells[row][col].seed == Seed.BONUS_BOMB) {
            explodeBomb(row, col);
        } else {
            Cell clone = findAdjacentClone(row, col);
            if (clone != null) {
                applyDoubleValue(row, col, clone, seed);
            } else {
                board.cells[row][col].seed = seed;
                screen.tiles[row][col].show(seed);
                board.filledCount++;
            }
        }
        // step advances before the win check, so currentStep already returns the next step when
        // the scene is told about the touch.
        step++;
        if (board.checkWin(seed, true)) {
            animateWinningCells();
            howTo.startGame();
        } else {
            howTo.onTouchMarked();
        }
    }

    @Override
    public void startRound(boolean firstRound) {
        start();
    }

    @Override
    protected void onRoundStart() {
    }

    @Override
    public void awardScore() {
    }
}
