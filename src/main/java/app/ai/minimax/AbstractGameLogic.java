/*
 * Holds the rules every game mode shares. It builds the Board with the player's chosen side as the
 * first seed and copies the board size into static fields. It also gives subclasses the cell
 * operations they combine in onTileTouch: clearing a cell, exploding a bomb, and doubling a move
 * through a nearby clone. Each operation keeps the Board's per-type counters, the cell seeds and
 * the GameScene tiles in step. Subclasses supply startRound, onRoundStart, onTileTouch and
 * awardScore. startNewRoundCountdown runs the popup countdown and then hands control to
 * onRoundStart.
 */
package app.ai.minimax;

import app.game.GameScene;
import app.manager.SoundManager;
import app.settings.GameSettings;

import com.veldenix.shared.multiplayer.data.Seed;

import com.badlogic.gdx.utils.Timer;

import app.model.Cell;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;

import com.badlogic.gdx.math.Interpolation;

public abstract class AbstractGameLogic {
    /**
     * Static copies of Board.rows and Board.cols, set by the constructor once the Board exists.
     */
    public static int boardRows = 0;
    public static int boardCols = 0;
    /**
     * Ticks left in the running countdown; startNewRoundCountdown sets it and the timer task
     * counts it down.
     */
    private int countdown;
    protected int[] lastTouch = new int[]{-1, -1};
    protected final int shortDelay = 1000;
    protected final int longDelay = 2000;
    /**
     * With 3, countdown starts at 4, the popups show 3, 2 and 1 at 0.5, 1.5 and 2.5 s, and the
     * round begins on the tick at 3.5 s.
     */
    private int countdownStart = 3;
    protected GameMessages texts = new GameMessages();
    protected GameScene screen;
    protected Board board;
    protected boolean xoMode;
    protected boolean xMode;
    protected boolean oMode;

    public AbstractGameLogic(GameScene scene) {
        this.screen = scene;
        Seed firstSeed;
        Seed secondSeed;
        // The chosen side always moves first: CROSS makes CROSS the first seed, any other side
        // makes NOUGHT first.
        if (GameSettings.getInstance().getSide() == GameSettings.Side.CROSS) {
            firstSeed = Seed.CROSS;
            secondSeed = Seed.NOUGHT;
        }
        else {
            firstSeed = Seed.NOUGHT;
            secondSeed = Seed.CROSS;
        }
        this.board = new Board(firstSeed, secondSeed);
        xoMode = false;
        xMode = false;
        oMode = false;

        // This must follow the Board construction, which is what sets Board.rows and Board.cols.
        boardRows = Board.rows;
        boardCols = Board.cols;
        // The difficulty and first-step settings are read only when logging is on, just for this
        // one diagnostic line.
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            GameSettings.Difficulty difficulty = GameSettings.getInstance().getDifficulty();
            GameSettings.FirstStep firstStep = GameSettings.getInstance().getFirstStep();
            Gdx.app.log("xo", "diff: " + difficulty + ", firstStep = " + firstStep);
        }
    }

    public abstract void startRound(boolean firstRound);

    protected abstract void onRoundStart();

    /**
     * Call this before the cell is cleared, because it reads the old seed. Any non-empty seed
     * other than a bonus or block counts as a filled cell.
     */
    private void removeFromCounts(int row, int col) {
        Seed seed = this.board.cells[row][col].seed;
        if (seed != Seed.EMPTY) {
            // Each seed type has its own counter, so the decrement must match the type the cell
            // held; for example, clearing a BLOCK lowers blockCount, not filledCount.
            switch (seed) {
                case BONUS_BOMB:
                    this.board.bombCount--;
                    break;
                case BONUS_CLONE:
                    this.board.cloneCount--;
                    break;
                case BLOCK:
                    this.board.blockCount--;
                    break;
                default:
                    this.board.filledCount--;
            }
        }
    }

    /**
     * Keeps the three views of a cell in step, in this order: counter first, then seed, then the
     * screen tile.
     */
    protected void clearCell(int row, int col) {
        // Empty cells are skipped, so the counters are not decremented twice.
        if (this.board.cells[row][col].seed == Seed.EMPTY) return;
        this.removeFromCounts(row, col);
        this.board.cells[row][col].seed = Seed.EMPTY;
        this.screen.tiles[row][col].hide();
    }

    public abstract void awardScore();

    protected void startNewRoundCountdown() {
        Gdx.app.log("xo", "GameLogic autoStartNewRound");
        // Starts one above countdownStart. The first tick, after 0.5 s, shows 3, and each later
        // tick shows one less at 1 s intervals. The tick that finds countdown at 1 starts the
        // round.
        this.countdown = this.countdownStart + 1;
        Timer.instance().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                // The check comes before the decrement, so when countdown reaches 1 the next tick
                // starts the round instead of showing 0.
                if (AbstractGameLogic.this.countdown == 1) {
                    AbstractGameLogic.this.screen.hidePopup();
                    // clear() cancels every task on the shared Timer instance, so this repeating
                    // task stops, and so does any other task scheduled on that Timer.
                    Timer.instance().clear();
                    AbstractGameLogic.this.onRoundStart();
                    // The round has started: no "0" is shown after it.
                    return;
                }
                // The decrement comes first, so the popup shows the new value; on the first tick 4
                // becomes 3.
                AbstractGameLogic.this.screen.setPopupScore(--AbstractGameLogic.this.countdown);
                AbstractGameLogic.this.screen.showScorePopup();
            }
        }, 0.5f, 1.0f);
    }

    /**
     * Adds to the counters instead of setting them, so it expects reset() to have zeroed them.
     * Calling it twice double-counts. Bombs are counted but not added to any list.
     */
    public void restoreBoard() {
        for (int row = 0; row < AbstractGameLogic.boardRows; ++row) {
            for (int col = 0; col < AbstractGameLogic.boardCols; ++col) {
                // CROSS, NOUGHT and EMPTY cells match no case and are left as they are, and
                // filledCount is never touched here; only bonuses and blocks are redrawn and
                // recounted.
                switch (this.board.cells[row][col].seed) {
                    case BONUS_BOMB: {
                        this.screen.tiles[row][col].show(Seed.BONUS_BOMB);
                        ++this.board.bombCount;
                        break;
                    }
                    case BONUS_CLONE: {
                        this.screen.tiles[row][col].show(Seed.BONUS_CLONE);
                        this.board.cloneTiles.add(this.board.cells[row][col]);
                        ++this.board.cloneCount;
                        break;
                    }
                    case BLOCK: {
                        this.screen.tiles[row][col].show(Seed.BLOCK);
                        ++this.board.blockCount;
                    }
                }
            }
        }
    }

    /**
     * Checks the four orthogonal neighbours first, then the diagonals, and returns the first clone
     * it finds. Returns null if there is none.
     */
    protected Cell findAdjacentClone(int row, int col) {
        Cell neighbor;
        int x = col - 1;
        // x holds the column and y the row. Each bounds test runs before the array read, so an
        // edge cell skips the side that is off the board; for example, col 0 skips the left check.
        if (x >= 0 && (neighbor = this.board.cells[row][x]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        x = col + 1;
        if (x < AbstractGameLogic.boardCols && (neighbor = this.board.cells[row][x]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        int y = row - 1;
        if (y >= 0 && (neighbor = this.board.cells[y][col]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        y = row + 1;
        if (y < AbstractGameLogic.boardRows && (neighbor = this.board.cells[y][col]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        // Diagonals come only after all four orthogonal checks, so when clones lie both left and
        // up-left, the left one is returned.
        if ((y = row - 1) >= 0 && (x = col - 1) >= 0 && (neighbor = this.board.cells[y][x]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        if ((y = row - 1) >= 0 && (x = col + 1) < AbstractGameLogic.boardCols && (neighbor = this.board.cells[y][x]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        if ((y = row + 1) < AbstractGameLogic.boardRows && (x = col - 1) >= 0 && (neighbor = this.board.cells[y][x]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        if ((y = row + 1) < AbstractGameLogic.boardRows && (x = col + 1) < AbstractGameLogic.boardCols && (neighbor = this.board.cells[y][x]).seed == Seed.BONUS_CLONE) {
            return neighbor;
        }
        return null;
    }

    public abstract void onTileTouch(int row, int col);

    public int[] getScores() {
        // The order is cross, ties, nought, the same order updateScoreLabels uses.
        return new int[]{this.board.crossScore, this.board.ties, this.board.noughtScore};
    }

    public boolean isRoundOver() {
        return this.board.roundOver;
    }

    /**
     * Each winning tile pulses without end: linear scaling to 0.8 over 1 s, then back to 1.0 over
     * 1 s.
     */
    protected void animateWinningCells() {
        for (Cell cell : this.board.winningCells) {
            Interpolation curve;
            SequenceAction seq = new SequenceAction(Actions.scaleTo(0.8f, 0.8f, 1.0f, curve = Interpolation.linear), Actions.scaleTo(1.0f, 1.0f, 1.0f, curve));
            this.screen.tiles[cell.row][cell.column].addAction(Actions.forever(seq));
        }
    }

    /**
     * The bomb's own cell is cleared directly so its count drops exactly once. The neighbours go
     * through clearCell, so an adjacent bomb is removed without exploding. A corner bomb clears
     * only 3 neighbours.
     */
    protected void explodeBomb(int row, int col) {
        --this.board.bombCount;
        this.board.cells[row][col].seed = Seed.EMPTY;
        this.screen.tiles[row][col].hide();
        this.screen.showBombBlow(row, col, longDelay);
        SoundManager.getInstance().playExplosion();
        // Neighbours are cleared in the same order findAdjacentClone searches them: left, right,
        // up, down, then the four diagonals. A middle cell clears 8 neighbours and an edge cell 5.
        // A clone or block next to the bomb is also cleared, and clearCell lowers cloneCount or
        // blockCount for it.
        int c = col - 1;
        if (c >= 0) {
            this.clearCell(row, c);
        }
        if ((c = col + 1) < AbstractGameLogic.boardCols) {
            this.clearCell(row, c);
        }
        int r = row - 1;
        if (r >= 0) {
            this.clearCell(r, col);
        }
        if ((r = row + 1) < AbstractGameLogic.boardRows) {
            this.clearCell(r, col);
        }
        if ((r = row - 1) >= 0 && (c = col - 1) >= 0) {
            this.clearCell(r, c);
        }
        if ((r = row - 1) >= 0 && (c = col + 1) < AbstractGameLogic.boardCols) {
            this.clearCell(r, c);
        }
        if ((r = row + 1) < AbstractGameLogic.boardRows && (c = col - 1) >= 0) {
            this.clearCell(r, c);
        }
        if ((r = row + 1) < AbstractGameLogic.boardRows && (c = col + 1) < AbstractGameLogic.boardCols) {
            this.clearCell(r, c);
        }
    }

    /**
     * Both the touched cell and the clone become seeds, so filledCount grows by 2 and one clone is
     * used up.
     */
    protected void applyDoubleValue(int row, int col, Cell clone, Seed seed) {
        this.board.cells[row][col].seed = seed;
        this.screen.tiles[row][col].show(seed);
        this.board.filledCount += 2;
        // clone must be a BONUS_CLONE cell, such as the one findAdjacentClone returns; it stops
        // counting as a clone once it holds the seed.
        --this.board.cloneCount;
        clone.seed = seed;
        this.screen.tiles[clone.row][clone.column].show(seed);
        Interpolation curve = Interpolation.linear;
        // Only the clone's tile gets the short pop: up to 1.2x in 0.25 s, then back to 1.0 in 0.25
        // s.
        this.screen.tiles[clone.row][clone.column].addAction(new SequenceAction(Actions.scaleTo(1.2f, 1.2f, 0.25f, curve), Actions.scaleTo(1.0f, 1.0f, 0.25f, curve)));
        SoundManager.getInstance().playDoubleVal();
    }

    /**
     * A centre label reading "-" (in any letter case) makes the scene reset its scores first. The
     * three labels then show cross score, ties and nought score, the same order getScores uses.
     */
    public void updateScoreLabels() {
        if (this.screen.centerLabel.getText().equalsIgnoreCase("-")) {
            this.screen.resetScores();
        }
        this.screen.player1NameLabel.setText(this.board.crossScore + "");
        this.screen.centerLabel.setText(this.board.ties + "");
        this.screen.player2NameLabel.setText(this.board.noughtScore + "");
    }
}
