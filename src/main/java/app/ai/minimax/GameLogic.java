/*
 * Runs one round-based board game between the user, who plays board.firstSeed, and a computer
 * opponent playing board.secondSeed, on a board holding bomb, clone and block cells. A round
 * begins in startRound. A user tap goes through onTileTouch and userTurn. The computer's move is
 * computed by board.nextMove on a single worker thread, polled by a Timer and applied in
 * showCompTile on the render thread. Each applied move is appended to turnHistory so undoTurn can
 * reverse it, and after each move isRoundOver decides whether endRound scores the round; lastTouch
 * is shared by the worker, the timer tasks and the render thread, with -1 meaning no move yet.
 */
package app.ai.minimax;

import app.game.GameScene;

import com.veldenix.shared.multiplayer.data.Seed;
import com.veldenix.shared.sam.CallbackResult;

import app.analytics.AnalyticsEvent;
import game.progress.AchievementManager;
import app.dialog.RateDialog;
import app.settings.AdType;
import app.settings.DebugLog;
import app.settings.GameSettings;
import app.model.Cell;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import app.manager.ResourcesManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.manager.StatsManager;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GameLogic extends AbstractGameLogic {
    private TimerTask compTurnTask;
    /**
     * Built with the user's seed in initStrategy and used only by requestUserHint to suggest the
     * user's next move; the computer's own moves come from board.nextMove instead.
     */
    private BoardPlayer strategy; // strategy to computer moves
    private TimerTask delayedTask;
    /**
     * Counts started rounds: startRound increments it, only the second round calls showRoundStart,
     * and onRoundEndAdClosed uses it to pace interstitials.
     */
    private int roundCount = 0;
    /**
     * A single worker thread, so at most one move search runs at a time; stopTasks shuts it down
     * and startRound replaces it, because a shut-down executor rejects new tasks.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * One timer thread runs both the polling tasks and the delayed tasks; stopTasks cancels the
     * tasks but not the timer itself.
     */
    private Timer timer = new Timer();
    /**
     * Applied turns in play order, newest last; undo takes from the tail and startRound clears it.
     */
    private LinkedList<TurnRecord> turnHistory = new LinkedList<>();

    /**
     * Set by isRoundOver when the user's seed wins; endRound and onRoundEndAdClosed branch on it,
     * and startRound resets it.
     */
    private boolean userWon = false;

    // toggles first turns on xo mode
    private boolean firstTurnToggle = false;
    // keeps track whose turn it is
    private boolean isUserTurn = false;
    private boolean isFirstTouch = true;
    /**
     * User moves made this round, passed to StatsManager.recordGame and reset in startRound.
     */
    private int moveCount;

    /**
     * Both init steps read board, so the superclass constructor must have set it before they run.
     */
    public GameLogic(GameScene gameScene) {
        super(gameScene);
        initGameMode();
        initStrategy();
    }

    /**
     * Records a non-empty neighbour as a Move2 carrying the cell's seed before handing it to
     * clearCell, so undoBombTurn restores exactly the cells that held something; empty cells are
     * cleared but not recorded.
     */
    private void collectBombNeighbour(int row, int col, LinkedList<Move2> neighbours) {
        Cell nb = board.cells[row][col];
        Seed type = nb.seed;
        if (type != Seed.EMPTY) {
            neighbours.add(new Move2(row, col, type, null));
        }
        clearCell(row, col);
    }

    /**
     * Ends the round if the player's move finished it, otherwise starts the computer turn
     */
    private void advanceTurn() {
        // The user's seed is checked because the user has just moved; this runs at once after a
        // plain move and after the delay for bomb and clone moves.
        if (isRoundOver(board.firstSeed)) {
            endRound();
        } else {
            startCompTurn();
        }
    }

    /**
     * Disables the board, starts board.nextMove on the worker and polls lastTouch until both
     * indices leave -1, then hands the move to showCompTile.
     */
    private void startCompTurn() {
        Gdx.app.log("xo", "OnPlayerLogic compTurn");
        screen.turnLabel.setVisible(true);
        screen.setBoardTouchable(false);
        screen.setControlsTouchable(true, false);

        // Reset before the search so the poll cannot pick up the previous move; the worker later
        // replaces the whole array with its result.
        lastTouch[0] = lastTouch[1] = -1;

        // computer move -> make it in a separate thread
        executor.execute(new Runnable() {
            @Override
            public void run() {
                lastTouch = board.nextMove();
            }
        });
        
        // Be able to check game model every 200 ms if move is done
        compTurnTask = new TimerTask() {
            @Override
            public void run() {
                if (Gdx.app.getLogLevel() != Application.LOG_NONE)
                    Gdx.app.log("xo", "GameLogic, compTurn onTimePassed cell: " + lastTouch[0] + ", " + lastTouch[1]);
                // A search that is still running leaves both indices at -1, so the poll just waits
                // for the next tick.
                if (lastTouch[0] != -1 && lastTouch[1] != -1) {
                    // remove timer
                    cancel();
                    // postRunnable moves the board and tile updates from the timer thread onto the
                    // render thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            showCompTile();
                        }
                    });
                }
            }
        };
        // check computer's move every 200 ms
        timer.scheduleAtFixedRate(compTurnTask, 300, 200);
    }

    /**
     * Orders the scores as user, ties, computer. For example, a user playing NOUGHT with
     * noughtScore 2, ties 1 and crossScore 4 gives {2, 1, 4}, which is used to decide on the rate
     * prompt.
     */
    private int[] getScoreSnapshot() {
        int[] scores = new int[3];
        scores[0] = board.firstSeed == Seed.CROSS ? board.crossScore
                : board.noughtScore;
        scores[1] = board.ties;
        scores[2] = board.secondSeed == Seed.CROSS ? board.crossScore
                : board.noughtScore;
        return scores;
    }

    /**
     * Removes the last turn made with the given seed
     *
     * @return null if such turn not found
     */
    private TurnRecord removeLastTurnBy(Seed seed) {
        // Only the last two records are searched. With history [user X, computer O], asking for X
        // skips the last record and removes index 0; with a single non-matching record, the get at
        // index -1 throws and null is returned.
        if (turnHistory.size() == 0) {
            return null;
        }
        if (turnHistory.getLast().getMove().getSeed() == seed) {
            return turnHistory.removeLast();
        } else {
            try {
                if (turnHistory.get(turnHistory.size() - 2).getMove().getSeed() == seed) {
                    return turnHistory.remove(turnHistory.size() - 2);
                }
            } catch (IndexOutOfBoundsException e) {
                // first move
            }
        }
        return null;
    }

    /**
     * Picks the strategy class matching the board-size setting, with the 8x10 one for any other
     * value, and aims it at the user's seed because it serves hints.
     */
    private void initStrategy() {
        switch (GameSettings.getInstance().getGameBoard()) {
            case BOARD_8x10:
                strategy = new Strategy8x10(board);
                break;
            case BOARD_9x11:
                strategy = new Strategy9x11(board);
                break;
            case BOARD_10x12:
                strategy = new Strategy10x12(board);
                break;
            default:
                strategy = new Strategy8x10(board);
                break;
        }
        strategy.setSeed(this.board.firstSeed);
    }

    /**
     * Runs as the recordGame callback after each round. An unlocked achievement takes priority and
     * ends the method. Otherwise a winning user may get a review request or the rate dialog.
     * Failing that, when isAdsDisabledFlag is true, an interstitial is shown every N-th round,
     * where N is the configured cycle; with 3, that means rounds 3, 6 and 9.
     */
    private void onRoundEndAdClosed(Void ignored) {
        // display congrats if the user became an achiever
        if (AchievementManager.getInstance().isUnlocked()) {
            Gdx.app.postRunnable(() -> showCongrats());
            return;
        }
        if (userWon && GameSettings.getInstance().shouldShowRateMeForScores(getScoreSnapshot())) {
            if (GameSettings.getInstance().isInAppReviewAvailable()) {
                ServiceManager.getInstance().serviceApi.requestReview();
            } else {
                Gdx.app.postRunnable(() -> showAdThenContinue());
            }
        } else if (GameSettings.getInstance().isAdsDisabledFlag()) {
            if (roundCount % ServiceManager.getInstance().getGeneralConfig().getConfig().getShowFullScreenAdDuringGameRoundCycle() == 0) {
                ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
            }
        }
    }

    /**
     * Shows the rate dialog; whatever result it reports is passed to onRateDeclined, which logs a
     * decline and bumps the in-game decline counter.
     */
    private void showAdThenContinue() {
        new RateDialog().show(screen.getStage(), result -> {
            onRateDeclined(result);
        });
    }

    /**
     * No-op callback for the congrats dialog.
     */
    private static void ignoreVoid(Void ignored) {
    }

    private static void onRateDeclined(Void ignored) {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME);
        GameSettings.getInstance().incrementRateDeclinedInGame();
    }

    private static void showCongrats() {
        ResourcesManager.getInstance().showCongratsDialog(GameLogic::ignoreVoid);
    }

    /**
     * Used after the computer's bomb resolves: the computer's seed is checked for a win or draw
     * before control returns. Unlike startUserTurnWithUi, it leaves the controls as they are.
     */
    private void startUserTurn() {
        if (isRoundOver(board.secondSeed)) {
            endRound();
        } else {
            screen.setBoardTouchable(true);
            isUserTurn = true;
        }
    }

    /**
     * Used after a computer clone move; this variant also re-enables both controls.
     */
    private void startUserTurnWithUi() {
        if (isRoundOver(board.secondSeed)) {
            endRound();
        } else {
            screen.setBoardTouchable(true);
            screen.setControlsTouchable(true, true);
            isUserTurn = true;
        }
    }

    /**
     * Runs after the bomb delay and simply continues through advanceTurn; onCloneResolved does the
     * same after the clone delay.
     */
    private void onBombResolved() {
        // user: my move -> bomb
        advanceTurn();
    }

    private void onCloneResolved() {
        // user: my move -> clone
        advanceTurn();
    }

    private void logTurnState() {
        if (DebugLog.enabled) {
            DebugLog.log("GameLogic userCompTurns: countXO="
                    + board.filledCount
                    + ", countClones=" + board.cloneCount + ", countBombs="
                    + board.bombCount + ", countBlocks=" + board.blockCount
                    + ", userCompTurns.size=" + turnHistory.size()
                    + ", userCompTurn=" + turnHistory);
        }
    }

    /**
     * One-shot task that posts action to the render thread after delay ms. Only the latest task is
     * kept in delayedTask, so stopTasks can cancel just that one.
     */
    private void runAfterDelay(int delay, final Runnable action) {
        delayedTask = new TimerTask() {
            @Override
            public void run() {
                Gdx.app.postRunnable(action);
                cancel();
            }
        };
        timer.schedule(delayedTask, delay);
    }

    /**
     * Applies the computer's move at lastTouch on the render thread. A bomb cell blows up and the
     * user's turn starts 2000 ms later. An empty cell next to a clone is doubled and recorded as a
     * TurnPair, and the user resumes after 1000 ms. Any other empty cell gets the computer's seed,
     * and the round is checked at once.
     */
    private synchronized void showCompTile() {
        Gdx.app.log("xo", "GameLogic, showCompTile");
        final Seed touchSeed = board.cells[lastTouch[0]][lastTouch[1]]
                .seed;
        if (touchSeed == Seed.BONUS_BOMB) {
            SoundManager.getInstance().playOpponentMove();
            onBombTouch(lastTouch[0], lastTouch[1],
                    board.secondSeed);
            // simulate implode after some delay
            runAfterDelay(2000, () -> {
                startUserTurn();
            });
            screen.turnLabel.setVisible(false);
        } else if (touchSeed == Seed.EMPTY) {
            SoundManager.getInstance().playOpponentMove();
            // check if there is an adjacent clone
            Cell adjCell = findAdjacentClone(lastTouch[0], lastTouch[1]);
            if (adjCell != null) {
                applyDoubleValue(lastTouch[0], lastTouch[1],
                        adjCell, board.secondSeed);
                // The pair records the played cell first and the clone cell second, the order
                // undoCloneTurn reads them in.
                turnHistory
                        .add(new TurnPair(new Move2(lastTouch[0],
                                lastTouch[1], board.secondSeed, null),
                                new Move2(adjCell.row, adjCell.column,
                                        board.secondSeed,
                                        Seed.BONUS_CLONE)));
                runAfterDelay(1000, () -> {
                    startUserTurnWithUi();
                });
                screen.turnLabel.setVisible(false);
            } else {
                // normal move
                board.cells[lastTouch[0]][lastTouch[1]]
                        .seed = board.secondSeed;
                screen.tiles[lastTouch[0]][lastTouch[1]]
                        .show(board.secondSeed);
                board.filledCount++;
                // Plain moves are stored as a base TurnRecord, which undoTurn handles as a normal
                // move.
                turnHistory.add(new TurnRecord(new Move2(lastTouch[0], lastTouch[1], board.secondSeed, null)));
                // The computer's seed is checked because it just moved.
                if (isRoundOver(board.secondSeed)) {
                    endRound();
                } else {
                    // let user move
                    screen.setBoardTouchable(true);
                    screen.setControlsTouchable(true, true);
                    isUserTurn = true;
                }
                screen.turnLabel.setVisible(false);
            }
        }
        logTurnState();
    }

    /**
     * Reverses a plain move: empties the cell, hides its tile and lowers filledCount by one.
     */
    private void undoNormalTurn(TurnRecord userCompTurn) {
        int lastRow = userCompTurn.getMove().getRow();
        int lastCol = userCompTurn.getMove().getCol();
        board.cells[lastRow][lastCol].seed = Seed.EMPTY;
        screen.tiles[lastRow][lastCol].hide();
        board.filledCount--;
    }

    /**
     * Puts the bomb back in its cell and restores each recorded neighbour with the seed it had.
     * The counter for each neighbour's type goes up: blocks, clones (which also rejoin
     * cloneTiles), bombs, and player seeds counted in filledCount.
     */
    private void undoBombTurn(BombTurn bombTurn) {
        final int lastRow = bombTurn.getMove().getRow();
        final int lastCol = bombTurn.getMove().getCol();
        final Seed bombSeed = Seed.BONUS_BOMB;
        board.cells[lastRow][lastCol].seed = bombSeed;
        screen.tiles[lastRow][lastCol].show(bombSeed);
        board.bombCount++;
        // recover neighbours from the map
        for (Move2 node : bombTurn.getNeighbours()) {
            int r = node.getRow();
            int c = node.getCol();
            final Seed type = node.getSeed();
            switch (type) {
                case BLOCK:
                    board.cells[r][c].seed = Seed.BLOCK;
                    screen.tiles[r][c].show(Seed.BLOCK);
                    board.blockCount++;
                    break;
                case BONUS_CLONE:
                    board.cells[r][c].seed = Seed.BONUS_CLONE;
                    screen.tiles[r][c].show(Seed.BONUS_CLONE);
                    board.cloneTiles.add(board.cells[r][c]);
                    board.cloneCount++;
                    break;
                case BONUS_BOMB:
                    board.cells[r][c].seed = Seed.BONUS_BOMB;
                    screen.tiles[r][c].show(Seed.BONUS_BOMB);
                    board.bombCount++;
                    break;
                default:
                    board.cells[r][c].seed = node.getSeed();
                    screen.tiles[r][c].show(node.getSeed());
                    board.filledCount++;
                    break;
            }
        }
    }

    /**
     * Reads the played cell from getMove and the clone cell from getSecondMove. The first becomes
     * empty, the second becomes a clone again and rejoins cloneTiles, and filledCount drops by
     * two, one for each cell of the pair.
     */
    private void undoCloneTurn(TurnPair turnPair) {
        board.cells[turnPair.getMove().getRow()][turnPair
                .getMove().getCol()].seed = Seed.EMPTY;
        screen.tiles[turnPair.getMove().getRow()][turnPair
                .getMove().getCol()].hide();
        board.cells[turnPair.getSecondMove().getRow()][turnPair
                .getSecondMove().getCol()]
                .seed = Seed.BONUS_CLONE;
        screen.tiles[turnPair.getSecondMove().getRow()][turnPair
                .getSecondMove().getCol()]
                .show(Seed.BONUS_CLONE);
        board.cloneTiles.add(board.cells[turnPair
                .getSecondMove().getRow()][turnPair.getSecondMove()
                .getCol()]);
        board.cloneCount++;
        board.filledCount -= 2;
    }

    /**
     * Init variables which depend on the first step mode
     */
    protected void initGameMode() {
        // In modes X and XO the user moves first when their seed is CROSS; in mode O, when it is
        // NOUGHT. firstTurnToggle starts equal to isUserTurn, and any other first-step value
        // leaves all flags untouched.
        switch (GameSettings.getInstance().getFirstStep()) {
            case X:
                xMode = true;
                xoMode = false;
                oMode = false;
                if (board.firstSeed == Seed.CROSS) {
                    isUserTurn = true;
                    firstTurnToggle = true;
                } else {
                    isUserTurn = false;
                    firstTurnToggle = false;
                }
                break;
            case XO:
                xoMode = true;
                xMode = false;
                oMode = false;
                if (board.firstSeed == Seed.CROSS) {
                    isUserTurn = true;
                    firstTurnToggle = true;
                } else {
                    isUserTurn = false;
                    firstTurnToggle = false;
                }
                break;
            case O:
                oMode = true;
                xoMode = false;
                xMode = false;
                if (board.firstSeed == Seed.NOUGHT) {
                    isUserTurn = true;
                    firstTurnToggle = true;
                } else {
                    isUserTurn = false;
                    firstTurnToggle = false;
                }
                break;
        }
    }

    /**
     * In XO mode the starter alternates: a toggle of true becomes false, so the computer starts,
     * then true again the next round. In X and O modes the user starts a round exactly when the
     * toggle from initGameMode is true.
     */
    protected void determineNextRoundFirstTurn() {
        // determine first turn in each round
        if (xoMode) {
            isUserTurn = firstTurnToggle = !firstTurnToggle;
        } else if (firstTurnToggle) {
            isUserTurn = firstTurnToggle;
        } else {
            isUserTurn = false;
        }
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log("xo",
                    "GameLogic, determineNextRoundFirstTurn: isUserTurn = "
                            + isUserTurn);

    }

    /**
     * shutdownNow interrupts a running search and drops queued ones; the executor cannot be reused
     * afterwards, which is why startRound builds a new one.
     */
    public void stopTasks() {
        executor.shutdownNow();
        if (delayedTask != null)
            delayedTask.cancel();
        if (compTurnTask != null)
            compTurnTask.cancel();
    }

    /**
     * Runs the strategy's getBestMove on the worker and polls lastTouch through
     * HintNextPositionTask, first after 50 ms and then every 100 ms; that task hands the cell to
     * cb on the render thread. The cast requires strategy to be an AbstractMinimaxBot. Storing the
     * task in compTurnTask lets stopTasks cancel it.
     */
    public void requestUserHint(final CallbackResult<Cell> cb) {
        lastTouch[0] = lastTouch[1] = -1;
        executor.execute(new Runnable() {

            @Override
            public void run() {
                lastTouch = ((AbstractMinimaxBot) strategy).getBestMove();
            }

        });

        // check every 100 ms
        compTurnTask = new HintNextPositionTask(this, cb);
        timer.scheduleAtFixedRate(compTurnTask, 50, 100);
    }

    /**
     * Looks for a result only once board.isNearlyFull reports true. A win by forSeed marks the
     * round over and sets userWon when forSeed is the user's; a draw sets both draw and roundOver.
     */
    protected synchronized boolean isRoundOver(Seed forSeed) {
        if (!board.isNearlyFull()) {
            return false;
        }
        if (board.checkWin(forSeed, true)) {
            Gdx.app.log("xo", "GameLogic, isRoundOver: seed = " + forSeed
                    + " won !");
            if (forSeed == board.firstSeed) { // the user won
                userWon = true;
            }
            board.roundOver = true;
            return true;
        }

        if (board.isDraw()) {
            board.draw = true;
            board.roundOver = true;
            Gdx.app.log("xo", "GameLogic, isRoundOver: isTie = true");
            return true;
        }
        return false;
    }

    public boolean isTie() {
        return board.draw;
    }

    /**
     * Undo needs at least two recorded turns, such as one per side, and a round still in play.
     */
    public boolean isUndoAvailable() {
        if (DebugLog.enabled) {
            DebugLog.log("GameLogic isUndoAvailable: game.countXO="
                    + board.filledCount + ", userCompTurns.size="
                    + turnHistory.size());
        }
        return turnHistory.size() >= 2
                && !board.roundOver;
    }

    public boolean hasUserWon() {
        return userWon;
    }

    /**
     * Perform a bomb node action only.
     */
    protected void onBombTouch(int r, int c, Seed seed) {
        // Clears the bomb and up to eight neighbours, orthogonal first and then diagonal, skipping
        // positions off the board; a bomb at (0,0) touches only (0,1), (1,0) and (1,1). The turn
        // is stored as a BombTurn whose main move carries the mover's seed, so removeLastTurnBy
        // finds it by that seed.
        if (DebugLog.enabled) {
            DebugLog.log("GameLogic onBombTouch [" + r + "][" + c + "]");
        }
        board.bombCount--;
        // remove self
        board.cells[r][c].seed = Seed.EMPTY;
        screen.tiles[r][c].hide();
        // run implode anim
        screen.showBombBlow(r, c, longDelay);
        SoundManager.getInstance().playExplosion();
        LinkedList<Move2> neighbours = new LinkedList<>();
        Move2 bombMove = new Move2(r, c, seed, Seed.BONUS_BOMB);
        // bomb implodes (clear its neighbours)
        int colLeft = c - 1;
        if (colLeft >= 0) {
            collectBombNeighbour(r, colLeft, neighbours);
        }
        int colRight = c + 1;
        if (colRight < boardCols) {
            collectBombNeighbour(r, colRight, neighbours);
        }

        int rowAbove = r - 1;
        if (rowAbove >= 0) {
            collectBombNeighbour(rowAbove, c, neighbours);
        }

        int rowBelow = r + 1;
        if (rowBelow < boardRows) {
            collectBombNeighbour(rowBelow, c, neighbours);
        }

        // diagonal positions
        if (rowAbove >= 0 && colLeft >= 0) {
            collectBombNeighbour(rowAbove, colLeft, neighbours);
        }
        if (rowAbove >= 0 && colRight < boardCols) {
            collectBombNeighbour(rowAbove, colRight, neighbours);
        }
        if (rowBelow < boardRows && colLeft >= 0) {
            collectBombNeighbour(rowBelow, colLeft, neighbours);
        }
        if (rowBelow < boardRows && colRight < boardCols) {
            collectBombNeighbour(rowBelow, colRight, neighbours);
        }
        turnHistory.add(new BombTurn(bombMove, neighbours));
    }

    /**
     * Removes and returns the computer's latest turn from history, or null; the caller must still
     * pass it to undoTurn to change the board.
     */
    public TurnRecord getComputerLastTurn() {
        return removeLastTurnBy(board.secondSeed);
    }

    public TurnRecord getPlayerLastTurn() {
        return removeLastTurnBy(board.firstSeed);
    }

    /**
     * Dispatches on the record's runtime type: TurnPair and BombTurn are checked first, and
     * anything else is a plain move.
     */
    public void undoTurn(TurnRecord turn) {
        if (turn instanceof TurnPair) {
            undoCloneTurn((TurnPair) turn);
        } else if (turn instanceof BombTurn) {
            undoBombTurn((BombTurn) turn);
        } else { // normal last move
            undoNormalTurn(turn);
        }
    }

    /**
     * Scores the round: a draw adds a tie, otherwise the winner's seed score goes up. The labels
     * are then updated and StatsManager records result code 1, 0 or 2, with onRoundEndAdClosed as
     * its callback. Controls are enabled for a manual restart unless auto-start runs the
     * countdown.
     */
    protected void endRound() {
        Gdx.app.log("xo", "GameLogic, roundOver gameScene.winLine = "
                + screen.winLine);
        screen.setBoardTouchable(false);
        if (board.draw) {
            board.ties++;
            SoundManager.getInstance().playLose();
            screen.showMessage(texts.tieText());
        } else {
            animateWinningCells();
            if (userWon) { // user won
                if (board.firstSeed == Seed.CROSS) {
                    board.crossScore++;
                } else {
                    board.noughtScore++;
                }
                SoundManager.getInstance().playWin();
                screen.showMessage(texts.wonText());
                GameSettings.getInstance().isRateMeDisabled = true;
            } else {
                if (board.secondSeed == Seed.CROSS) {
                    board.crossScore++;
                } else {
                    board.noughtScore++;
                }
                SoundManager.getInstance().playLose();
                screen.showMessage(texts.loseText());
            }
        }
        updateScoreLabels();
        // 1 = win, 0 = draw, 2 = lose
        int result = userWon ? 1
                : board.draw == true ? 0
                        : 2;

        StatsManager.getInstance()
                .recordGame(result, moveCount, v -> onRoundEndAdClosed(v));

        if (GameSettings.getInstance().isFirstTimePlayingGame) {
            screen.toggleWinTrophy(true);
        }
        if (GameSettings.getInstance().isAutoStartRound) { // start new round
            screen.setControlsTouchable(false, false);
            startNewRoundCountdown();
        } else {
            screen.setControlsTouchable(true, false);
        }
    }

    /**
     * With keepPlayerTurn true, the executor, pending tasks and current starter are kept; with
     * false, tasks are stopped, a fresh executor is made and the starter is chosen anew. Either
     * way the board and history are rebuilt and every tile is hidden before restoreBoard runs.
     */
    @Override
    public void startRound(boolean keepPlayerTurn) {
        StatsManager.getInstance().onFirstStartGame();
        if (!keepPlayerTurn) {
            stopTasks();
            executor = Executors.newFixedThreadPool(1);
            determineNextRoundFirstTurn();
        }
        board.reset();

        BoardGenerator.INSTANCE.generate(board.cells);
        userWon = false;
        moveCount = 0;
        turnHistory.clear();

        for (int i = 0; i < Board.rows; ++i) {
            for (int j = 0; j < Board.cols; ++j) {
                // hide cross and nought icons
                screen.tiles[i][j].hide();
            }
        }
        restoreBoard();
        roundCount++;
        if (roundCount == 2) {
            screen.showRoundStart();

        }

        // The computer starts by launching its search; otherwise the board and controls are opened
        // to the user.
        if (!isUserTurn) {
            startCompTurn();
        } else {
            screen.setBoardTouchable(true);
            screen.setControlsTouchable(true, true);
            screen.showMessage(texts.youGoFirstText());
        }
    }

    /**
     * Applies the user's tapped cell in the same way showCompTile applies the computer's move,
     * using the user's seed. A bomb waits 2000 ms and a clone double waits 1000 ms before
     * advanceTurn, while a plain move calls it at once. The board stays disabled until a later
     * step re-enables it.
     */
    protected synchronized void userTurn(int posRow, int posCol) {
        screen.setBoardTouchable(false);
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log("xo", "GameLogic, userTurn: row, col = " + posRow
                    + ", " + posCol + ", value = "
                    + board.cells[posRow][posCol].seed);
        // Counted before the move type is known, so bomb and clone taps count too.
        moveCount++;
        if (isFirstTouch) {
            isFirstTouch = false;
        }
        final Seed touchSeed = board.cells[posRow][posCol]
                .seed;
        if (touchSeed == Seed.BONUS_BOMB) {
            onBombTouch(posRow, posCol, board.firstSeed);
            // run implode after some delay
            runAfterDelay(2000, () -> onBombResolved());
        } else if (touchSeed == Seed.EMPTY) {
            Gdx.app.log("xo",
                    "GameLogic, userTurn touchSeed = Seed.EMPTY");
            // check if there is an adjacent clone
            Cell adjCell = findAdjacentClone(posRow, posCol);
            if (adjCell != null) {
                applyDoubleValue(posRow, posCol, adjCell,
                        board.firstSeed);
                turnHistory.add(new TurnPair(new Move2(
                        posRow, posCol, board.firstSeed,
                        null), new Move2(adjCell.row,
                        adjCell.column, board.firstSeed,
                        Seed.BONUS_CLONE)));
                // user move -> clone -> comp_move
                runAfterDelay(1000, () -> onCloneResolved());
            } else {
                // normal move
                board.cells[posRow][posCol]
                        .seed = board.firstSeed;
                screen.tiles[posRow][posCol]
                        .show(board.firstSeed);
                board.filledCount++;
                turnHistory.add(new TurnRecord(new Move2(posRow, posCol,
                        board.firstSeed, null)));
                advanceTurn();
            }
        }
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.log("xo", "GameLogic, userTurn FINISH: row, col = "
                    + posRow + ", " + posCol + ", value = " + board.cells[posRow][posCol].seed + ", touchSeed = "
                    + touchSeed);
            logTurnState();
        }
    }

    @Override
    protected void onRoundStart() {
        screen.onNewGameSelected();
    }

    /**
     * Accepts only empty or bomb cells, and only on the user's turn. isUserTurn is cleared before
     * userTurn, so a second tap before the move finishes is ignored.
     */
    @Override
    public synchronized void onTileTouch(int r, int c) {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log("xo",
                    "GameLogic, onUserTileTouch: row, col = " + r + ", " + c
                            + ", value = " + board.cells[r][c].seed + ", isUserTurn = "
                            + isUserTurn);
        Seed touchSeed = board.cells[r][c].seed;
        if ((touchSeed == Seed.EMPTY
                || touchSeed == Seed.BONUS_BOMB)
                && isUserTurn) {
            SoundManager.getInstance().playMyMove();
            // Hide hint
            screen.hideHintMarker();
            // make user touch
            isUserTurn = false;
            userTurn(r, c);
        }
    }

    /**
     * Credits a point to the computer's seed, not the user's.
     */
    @Override
    public void awardScore() {
        if (board.secondSeed == Seed.CROSS) {
            board.crossScore++;
        } else {
            board.noughtScore++;
        }
    }

}
