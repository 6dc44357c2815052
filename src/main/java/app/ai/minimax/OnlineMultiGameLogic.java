/*
 * Runs one online match of three rounds between this device and a remote player, with a 30-second
 * limit per turn. A local tap is sent as a Move through the multiplayer API, and the local board
 * changes only when replayPendingMove() plays it. Remote moves arrive in onUserTurnReceived() and
 * are played with the opponent's seed, or held in queuedOpponentMove until the next round starts.
 * Both paths meet in playMove(), which either ends the round or flips isMyTurn and restarts the
 * turn timer. java.util.Timer, scheduledExecutor and singleExecutor each run their own thread, and
 * the first two hand scene work back to the render thread through Gdx.app.postRunnable.
 */
package app.ai.minimax;

import app.game.GameScene;

import com.veldenix.shared.multiplayer.data.Seed;
import com.veldenix.shared.multiplayer.data.db.Move;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Timer.Task;

import app.analytics.AnalyticsEvent;
import game.progress.AchievementManager;
import app.dialog.RateDialog;
import app.settings.AdType;
import app.settings.DebugLog;
import app.settings.GameSettings;
import app.settings.Localizer;
import app.model.Cell;
import multiplayer.MultiPlayerListener;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.manager.StatsManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class OnlineMultiGameLogic extends AbstractGameLogic {
    private final String logTag = "onlineLogic";
    private int currentRound = 0;
    private int pendingRound = 0;
    private int totalRounds;
    private int turnSeconds;
    private boolean isMyTurn;
    private boolean isMyFirstStep;
    private boolean isMyRoundWin;
    /**
     * java.util.Timer whose background thread runs the delays of scheduleTask(); once cleanUp()
     * cancels it, scheduling on it throws IllegalStateException.
     */
    private Timer timer;
    private Move pendingMove;
    /**
     * Raised only in userTurnPlayed() and reset in startRound(), so it counts this player's own
     * moves in the current round; it numbers outgoing Moves and goes to StatsManager.recordGame().
     */
    private int movesThisTurn;
    private int countdown;
    /**
     * startTurnTimer() sets it to turnSeconds and each one-second tick lowers it by one.
     */
    private int turnSecondsLeft;
    private boolean localTurnTimedOut;   // я зашёл в тайм-аут на этом шаге
    private boolean remoteTurnTimedOut;  // соперник зашёл в тайм-аут на этом шаге
    /**
     * Read only by startNewRoundCountdown(), where it sets the length of the pause between rounds,
     * not the turn limit.
     */
    private int turnTimeoutSeconds = 5;
    private Task turnTimeoutTask;
    /**
     * The 1.5 s step from onTimeout() to onTurnTimeoutEnd(); a remote move for the current round
     * that arrives before it runs cancels it.
     */
    private ScheduledFuture turnFuture;
    private ScheduledExecutorService scheduledExecutor;
    /**
     * Board received for a round other than currentRound, kept until the countdown starts the next
     * round.
     */
    private Cell[][] pendingBoard;
    /**
     * Remote move tagged with a round other than currentRound; a later early move overwrites it,
     * and it is played once the next round starts.
     */
    private Move queuedOpponentMove;
    /**
     * One worker thread, so sendMove() and syncTimerFlag() run off the render thread in the order
     * they were submitted; cleanUp() shuts it down and it cannot be restarted.
     */
    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    private MultiPlayerListener gameController;
    /** Whether the scene is showing this game; set by the scene. */
    private boolean active;
    /** Rounds of one online game, and the seconds of each turn. */
    private static final int ONLINE_ROUNDS = 3;
    private static final int ONLINE_TURN_SECONDS = 30;

    /**
     * Fixes the match settings, then reads board.firstSeed in determineFirstTurn(), so the
     * superclass constructor must already have set up board. The executors and the timer created
     * here live until cleanUp().
     */
    public OnlineMultiGameLogic(GameScene scene) {
        super(scene);
        currentRound = 0;
        pendingRound = 0;
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
        gameController = ServiceManager.getInstance().multiPlayerApi;
        // The round count and the turn length in seconds are the same for both players.
        // (getBoardSize() and getPointsToWin() hold the board size and the run that wins.)
        totalRounds = ONLINE_ROUNDS;
        turnSeconds = ONLINE_TURN_SECONDS;
        timer = new Timer();
        determineFirstTurn();
        GameSettings.getInstance().setDifficulty(GameSettings.Difficulty.ONLINE);
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log(logTag, "OnlineMultiplayerGameLogic constructor user1Seed = "
                    + board.firstSeed + ", user2seed = "+ board.secondSeed + ", isMyFirstStep = " + isMyFirstStep);
    }
    /**
     * The timer thread only hands the action to Gdx.app.postRunnable. The task is one-shot, so cancel()
     * affects only this task and leaves the shared timer running.
     */
    private void scheduleTask(int delayMs, Runnable action) {
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Gdx.app.postRunnable(action);
                cancel();
            }
        }, delayMs);
    }

    /**
     * The scene dialog gets two callbacks: the first runs onRateDialogDone() and the second
     * onRoundDialogOk(). Both carry isWin, so that a win can lead to the rate prompt.
     */
    private void showRoundResultDialog(String message, Color messageColor, boolean isWin) {
        screen.showDialog(message,
                messageColor,
                v -> onRateDialogDone(isWin, v),
                v -> onRoundDialogOk(isWin, v));
    }

    /**
     * With in-app review available, the platform review is requested and the scene changes at once
     * without an interstitial. Otherwise the app's RateDialog is built on the render thread, and
     * its decline callback does the navigation.
     */
    private void showRateMeDialog(SceneManager.SceneType sceneType) {
        Gdx.app.log(logTag, "OnlineGameScene showRateMeDialog loadSceneOnCancel = " + sceneType);
        if (GameSettings.getInstance().isInAppReviewAvailable()) {
            ServiceManager.getInstance().serviceApi.requestReview();
            // The review comes over the next scene; the finished game is not left on screen.
            navigateTo(sceneType, false);
        } else {
            Gdx.app.postRunnable(() -> showRateAppPrompt(sceneType));
        }
    }

    /**
     * Runs from startRound() whenever isLastRound is false, which is every call made in this
     * class, the first round included. In XO mode it flips isMyFirstStep each time: with firstSeed
     * CROSS, the constructor's true becomes false for round 1, true for round 2 and false for
     * round 3. In X and O modes the starter never changes and isMyTurn copies isMyFirstStep.
     */
    protected void determineNextRoundFirstTurn() {
        if (xoMode) {
            isMyTurn = isMyFirstStep = !isMyFirstStep;
        }
        else if (isMyFirstStep)
            isMyTurn = isMyFirstStep;
        else
            isMyTurn = false;
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log(logTag, "OnlineMultiplayerGameLogic, determineNextRoundFirstTurn: isMyFirstStep = " + isMyFirstStep);
    }
    /**
     * Runs once a move has landed, either directly or after the bomb or clone delay; symbol is the
     * seed just placed, so only that side's win is checked. On a finished round it hands over to
     * roundOver(). Otherwise the turn passes to the other side, the turn timer restarts, and taps
     * are re-enabled only when the turn is now this player's.
     */
    private void checkRoundOverAndPrepareTurn(Seed symbol) {
        if (isRoundOver(symbol)) {
            roundOver();
        }
        else {
            isMyTurn = !isMyTurn;
            onRoundBegin();
            startTurnTimer();
            if (isMyTurn)
                screen.setBoardTouchable(true);
        }
        if (DebugLog.enabled) {
            Gdx.app.log(logTag, "GameLogic, checkRoundOverAndPrepareTurn for = " + symbol.symbol + ", isMyTurn = " + isMyTurn);
        }
    }
    /**
     * Maps the first-step setting to one of three mode flags and decides whether this player
     * opens. In X and XO modes the player holding CROSS opens; in O mode the player holding NOUGHT
     * does. A setting that matches no case leaves all the flags as they were.
     */
    protected void determineFirstTurn() {
        switch (GameSettings.getInstance().getFirstStep()) {
            case X:
                xMode = true;
                xoMode = false;
                oMode = false;
                if (board.firstSeed == Seed.CROSS) {
                    isMyTurn = true;
                    isMyFirstStep = true;
                } else {
                    isMyTurn = false;
                    isMyFirstStep = false;
                }
                break;
            case XO:
                xoMode = true;
                xMode = false;
                oMode = false;
                if (board.firstSeed == Seed.CROSS) {
                    isMyTurn = true;
                    isMyFirstStep = true;
                } else {
                    isMyTurn = false;
                    isMyFirstStep = false;
                }
                break;
            case O:
                oMode = true;
                xoMode = false;
                xMode = false;
                if (board.firstSeed == Seed.NOUGHT) {
                    isMyTurn = true;
                    isMyFirstStep = true;
                } else {
                    isMyTurn = false;
                    isMyFirstStep = false;
                }
                break;
        }
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log(logTag, "OnlineMultiGameLogic determineFirstTurn isFirstStepXO = " + xoMode + ", isMyFirstStep = " + isMyFirstStep);
    }

    /**
     * Called only after the last round. The finish report goes to the server on singleExecutor
     * while the dialog is built here. Example: crossScore 2 and noughtScore 1 with firstSeed
     * NOUGHT gives the lose text in red, because the higher score belongs to the seed this player
     * does not hold.
     */
    private void showGameOutcome() {
        singleExecutor.execute(this::syncTimerFlag);
        Color messageColor;
        String message;
        boolean isWin;

        if (board.crossScore == board.noughtScore) {
            messageColor = Color.valueOf("#E8E8E8");
            message = texts.tieText();
            isWin = false;
        } else {
            if (board.crossScore > board.noughtScore) {
                if (board.firstSeed == Seed.CROSS) {
                    messageColor = Color.valueOf("#15b00a");
                    message = texts.wonText();
                    isWin = true;
                } else {
                    messageColor = Color.valueOf("#ea2c00");
                    message = texts.loseText();
                    isWin = false;
                }
            } else if (board.firstSeed == Seed.NOUGHT) {
                messageColor = Color.valueOf("#15b00a");
                message = texts.wonText();
                isWin = true;
            } else {
                messageColor = Color.valueOf("#ea2c00");
                message = texts.loseText();
                isWin = false;
            }
        }

        if (GameSettings.getInstance().boardLocked)
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.ONLINE_COMPLETED_GAME);

        showRoundResultDialog(message, messageColor, isWin);
    }

    /**
     * Переносит на board непустые клетки полученного поля.
     * Не сбрасывает счёт!
     */
    private void applyNewRoundData(Cell[][] receivedBoard) {
        // Both loops stop at the smaller of the Board size and the received array, and null rows
        // or cells are skipped. A 2x3 array laid over a larger board therefore touches at most six
        // cells, and its empty cells leave the local cells unchanged.
        for (int r = 0; r < Board.rows && r < receivedBoard.length; r++) {
            if (receivedBoard[r] == null)
                continue;
            for (int c = 0; c < Board.cols && c < receivedBoard[r].length; c++) {
                if (receivedBoard[r][c] == null)
                    continue;
                Seed seed = receivedBoard[r][c].seed;
                if (seed != null && seed != Seed.EMPTY)
                    board.cells[r][c].seed = seed;
            }
        }
        restoreBoard();

        // Clearing the pending state here keeps the round countdown from applying an
        // already-applied board a second time.
        pendingBoard = null;
        pendingRound = 0;

        // Only the opening player gets taps back; the other side waits for the remote move.
        if (isMyFirstStep) {
            screen.setBoardTouchable(true);
        }
    }

    private void handleOpponentReceivedTurn(Move move) {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log(logTag, "OnlineMultiGameLogic handleOpponentReceivedTurn: [" + move.row + "][" + move.col
                + "] for round = " + move.round + ", currRound = " + currentRound);

        // A move outside the board is dropped together with any queued move and returns before the
        // timeout is cancelled, so the turn stays with the remote side and its timer keeps
        // running.
        if (!isOnBoard(move.row, move.col)) {
            queuedOpponentMove = null;
            return;
        }

        // Stops this turn's countdown and clears the timeout flag of whichever side isMyTurn
        // currently names.
        cancelTurnTimeout();

        // secondSeed marks remote moves here, while userTurnPlayed() uses firstSeed for local
        // ones.
        playMove(move.row, move.col, board.secondSeed);
        queuedOpponentMove = null;
    }

    private boolean isOnBoard(int row, int col) {
        return row >= 0 && row < Board.rows && col >= 0 && col < Board.cols;
    }

    /**
     * Tells the server the match is over, passing boardLocked; it runs on singleExecutor from
     * showGameOutcome().
     */
    private void syncTimerFlag() {
        gameController.finishGame(GameSettings.getInstance().boardLocked);
    }

    /**
     * Reached only when neither timeout flag is set. The flag records whose turn ran out, and a
     * new round starts at once, without the between-round countdown.
     */
    private void markTimeoutAndStart() {
        if (isMyTurn)
            localTurnTimedOut = true;
        else
            remoteTurnTimedOut = true;
        createRoundOrObserve(false);
    }

    /**
     * Runs on the render thread 1.5 s after a timeout. The point goes to the side that did not
     * time out: on this player's turn awardScore() scores secondSeed, and on the remote turn
     * countOpponentPoint() scores firstSeed. If a flag is still set from an earlier timeout, or
     * this is the last round, the match ends. Example: this player times out in round 1, so round
     * 2 starts with localTurnTimedOut set; if the remote side then times out before this player
     * moves, the match ends.
     */
    private void onTurnTimeoutEnd() {
        if (isMyTurn)
            awardScore();
        else
            countOpponentPoint();
        updateScoreLabels();

        if (localTurnTimedOut || remoteTurnTimedOut) {
            gameController.finishGame(GameSettings.getInstance().boardLocked);
            Gdx.app.postRunnable(this::quitGameOnTimeout);
        }
        else {
            if (currentRound == totalRounds) {
                gameController.finishGame(GameSettings.getInstance().boardLocked);
                Gdx.app.postRunnable(this::quitGameOnTimeout);
            }
            else
                Gdx.app.postRunnable(this::markTimeoutAndStart);
        }
    }

    /**
     * Runs on singleExecutor; onTileTouch() sets pendingMove just before it submits this.
     */
    private void sendMove() {
        gameController.sendMove(pendingMove);
    }

    /**
     * A dialog callback after a timeout. cleanUp() runs first, so that no timer or executor of
     * this game fires in the next scene.
     */
    private void returnToMainMenu(Void v) {
        cleanUp();
        SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
        if (GameSettings.getInstance().isAdsDisabled())
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
    }

    /**
     * Goes to the ONLINE_MULTIPLAYER scene only while NetLimits reports the service available, and
     * to MAIN_MENU otherwise.
     */
    private void openOnlineOrMainMenu(Void v) {
        cleanUp();
        if (ServiceManager.getInstance().getNetLimits().isServiceAvailable())
            SceneManager.getInstance().goToScene(SceneManager.SceneType.ONLINE_MULTIPLAYER);
        else
            SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
        if (GameSettings.getInstance().isAdsDisabled())
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
    }

    /**
     * The target is ONLINE_MULTIPLAYER while the service is available and MAIN_MENU otherwise.
     * When AchievementManager.isUnlocked() is false, a win for which shouldShowRateMeLocal() holds
     * first goes through showRateMeDialog(), which receives the same target.
     */
    private void onRoundDialogOk(boolean isWin, Void v) {
        cleanUp();
        if (AchievementManager.getInstance().isUnlocked()) {
            navigateTo(ServiceManager.getInstance().getNetLimits().isServiceAvailable()
                    ? SceneManager.SceneType.ONLINE_MULTIPLAYER
                    : SceneManager.SceneType.MAIN_MENU, true);
        } else {
            SceneManager.SceneType loadSceneOnCancel = ServiceManager.getInstance().getNetLimits().isServiceAvailable()
                    ? SceneManager.SceneType.ONLINE_MULTIPLAYER
                    : SceneManager.SceneType.MAIN_MENU;
            if (isWin && GameSettings.getInstance().shouldShowRateMeLocal())
                showRateMeDialog(loadSceneOnCancel);
            else
                navigateTo(loadSceneOnCancel, true);
        }
    }

    private void goMainMenu(Void v) {
        navigateTo(SceneManager.SceneType.MAIN_MENU, true);
    }

    /**
     * Same checks as onRoundDialogOk(), but the target is always MAIN_MENU. When
     * AchievementManager is unlocked, the congratulation dialog shows first, and closing it leads
     * to goMainMenu().
     */
    private void onRateDialogDone(boolean isWin, Void v) {
        cleanUp();
        if (AchievementManager.getInstance().isUnlocked())
            ResourcesManager.getInstance().showCongratsDialog(this::goMainMenu);
        else if (isWin && GameSettings.getInstance().shouldShowRateMeLocal())
            showRateMeDialog(SceneManager.SceneType.MAIN_MENU);
        else
            navigateTo(SceneManager.SceneType.MAIN_MENU, true);
    }

    /**
     * Records the refusal both in analytics and in GameSettings before leaving through
     * navigateTo() with the interstitial check.
     */
    private void declineRateApp(SceneManager.SceneType loadSceneOnCancel, Void v) {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME);
        GameSettings.getInstance().incrementRateDeclinedInOnlineGame();

        navigateTo(loadSceneOnCancel, true);
    }

    private void showRateAppPrompt(SceneManager.SceneType loadSceneOnCancel) {
        new RateDialog().show(screen.getStage(), v -> declineRateApp(loadSceneOnCancel, v));
    }

    /**
     * The interstitial is considered only when showAd is true; showRateMeDialog() passes false
     * after requesting a review.
     */
    private void navigateTo(SceneManager.SceneType scene, boolean showAd) {
        SceneManager.getInstance().goToScene(scene);
        if (showAd && GameSettings.getInstance().isAdsDisabled())
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
    }

    /**
     * Shared by local and remote moves; seed says whose move it is. A bomb cell explodes and the
     * round check waits 2 s. An empty cell next to a clone gets the doubled value and the check
     * waits 1 s. A plain empty cell takes the seed and is checked at once. A cell holding any
     * other seed changes nothing, and the turn does not pass.
     */
    private void playMove(int row, int col, Seed seed) {
        Seed seedKey = board.cells[row][col].seed;
        if (seedKey == Seed.BONUS_BOMB) {
            explodeBomb(row, col);
            scheduleTask(2000, () -> checkRoundOverAndPrepareTurn(seed));
        } else if (seedKey == Seed.EMPTY) {
            Gdx.app.log(logTag, "GameLogic, userTurn touchSeed = Seed.EMPTY");
            Cell cloneCell = findAdjacentClone(row, col);
            if (cloneCell != null) {
                applyDoubleValue(row, col, cloneCell, seed);
                scheduleTask(1000, () -> checkRoundOverAndPrepareTurn(seed));
            } else {
                board.cells[row][col].seed = seed;
                screen.tiles[row][col].show(seed);
                board.filledCount++;
                checkRoundOverAndPrepareTurn(seed);
            }
        }
    }

    /**
     * Превышено время хода. Показываем сообщение и через 1,5 с завершаем ход.
     */
    private void onTimeout() {
        Gdx.app.log(logTag, "OnlineMultiGameLogic onTimeout isMyTurn = " + isMyTurn);
        screen.turnLabel.setVisible(false);

        // The timeout text depends on whether it was this player who ran out of time.
        if (isMyTurn)
            screen.showMessage(texts.timeoutText(true));
        else
            screen.showMessage(texts.timeoutText(false));

        // turnFuture is kept so onUserTurnReceived() can cancel it. scheduledExecutor's thread
        // hands onTurnTimeoutEnd() to the render thread, which owns the scores and labels.
        turnFuture = scheduledExecutor.schedule(() -> Gdx.app.postRunnable(this::onTurnTimeoutEnd),
            1500, TimeUnit.MILLISECONDS);
    }

    /**
     * timeoutText(isMyTurn) picks the text for the side whose turn ran out. NetLimits.endGame() is
     * called before the dialog offers MAIN_MENU or the online scene.
     */
    private void quitGameOnTimeout() {
        Gdx.app.log(logTag, "OnlineMultiGameLogic quitGameOnTimeout");
        Color messageColor = Color.valueOf("#ea2c00");
        String message = texts.timeoutText(isMyTurn);
        ServiceManager.getInstance().getNetLimits().endGame();
        screen.showDialog(message, messageColor, this::returnToMainMenu, this::openOnlineOrMainMenu);
    }

    /**
     * Scores the round for the winner, using isMyRoundWin as set by isRoundOver(); a tie raises
     * only board.ties. A win by this player also sets isRateMeDisabled. After the last round the
     * match ends in showGameOutcome(); before that, the next round follows the countdown.
     */
    protected void roundOver() {
        Gdx.app.log(logTag, "OnlineMultiGameLogic roundOver roundsPlayed = " + currentRound);
        if (board.draw) {
            board.ties++;
            SoundManager.getInstance().playLose();
            screen.showMessage(texts.tieText());
        } else {
            animateWinningCells();
            if (isMyRoundWin) {
                if (board.firstSeed == Seed.CROSS)
                    board.crossScore++;
                else
                    board.noughtScore++;
                SoundManager.getInstance().playWin();
                screen.showMessage(texts.seedWonText(board.firstSeed));
                GameSettings.getInstance().isRateMeDisabled = true;
            } else {
                if (board.secondSeed == Seed.CROSS)
                    board.crossScore++;
                else
                    board.noughtScore++;
                SoundManager.getInstance().playLose();
                screen.showMessage(texts.seedWonText(board.secondSeed));
            }
        }
        screen.turnLabel.setVisible(false);
        updateScoreLabels();
        // 1 — победа, 0 — ничья, 2 — поражение
        int result = isMyRoundWin ? 1 : (board.draw ? 0 : 2);
        StatsManager.getInstance().recordGame(result, movesThisTurn,null);
        if (currentRound == totalRounds) {
            ServiceManager.getInstance().getNetLimits().endGame();
            showGameOutcome();
        }
        else
            startNewRoundCountdown();
    }

    /**
     * Left empty; checkRoundOverAndPrepareTurn() calls it on every turn change.
     */
    public void onRoundBegin() {}

    /**
     * Replaces any running turn task with a new one that ticks once a second, starting now with
     * turnSeconds left. The first tick shows 30, so the tick at 0 comes 30 s after the call; it
     * cancels the task and calls onTimeout(). The remote side's count shows throughout, while this
     * player's own count appears only from 10 s, and at 10 s both switch to the alert style.
     */
    public void startTurnTimer() {
        Gdx.app.log(logTag, "startTurnTimeout");
        if (turnTimeoutTask != null && turnTimeoutTask.isScheduled())
            turnTimeoutTask.cancel();
        turnSecondsLeft = turnSeconds;
        final String prefix = Localizer.concat(Localizer.get("opponent_turn"), " ");
        // An earlier turn's countdown may still show; on this player's turn it shows again at 10 s.
        screen.turnLabel.setVisible(false);
        if (!isMyTurn) {
            screen.turnLabel.setText(prefix + turnSecondsLeft);
            screen.turnLabel.setStyle(screen.turnLabelStyle);
            screen.turnLabel.setVisible(true);
        }
        turnTimeoutTask = com.badlogic.gdx.utils.Timer.schedule(new Task() {
            @Override
            public void run() {
                if (!isMyTurn) {
                    screen.turnLabel.setText(prefix + turnSecondsLeft);
                } else if (turnSecondsLeft <= 10) {
                    screen.turnLabel.setText(Localizer.concat(Localizer.get("user_turn_hurry_up"), " ", "" + turnSecondsLeft));
                }

                if (turnSecondsLeft == 10) {
                    screen.turnLabel.setStyle(screen.alertLabelStyle);
                    screen.turnLabel.setVisible(true);
                }
                else if (turnSecondsLeft == 0) {
                    cancel();
                    onTimeout();
                }
                // Lowered after the checks, so each tick shows the value that was current when it
                // fired; after the tick at 0 it stands at -1.
                turnSecondsLeft--;
            }
        }, 0, 1);
    }

    /**
     * Shows, for example, 2/3 during the second round; startRound() calls it after raising
     * currentRound.
     */
    public void showRoundCounter() {
        screen.scoreTotalLabel.setText(currentRound + "/" + totalRounds);
        screen.scoreTotalLabel.setVisible(true);
    }

    /**
     * In this class it is reached from replayPendingMove(), after onTileTouch() has already sent
     * the move.
     */
    protected void userTurnPlayed(int row, int col) {
        SoundManager.getInstance().playMyMove();
        movesThisTurn++;
        playMove(row, col, board.firstSeed);
    }

    /**
     * A move tagged for another round is held, overwriting any earlier held move, and played once
     * the next round starts. For a move in the current round, a 1.5 s timeout step that has not
     * yet run is cancelled, so no point is awarded for that timeout.
     */
    public void onUserTurnReceived(Move move) {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log(logTag, "OnlineMultiGameLogic userTurnReceived: [" + move.row + "][" + move.col
                + "] for round = " + move.round + ", currRound = " + currentRound
                + ", lastMoveQueued = " + queuedOpponentMove);

        if (currentRound != move.round) {
            queuedOpponentMove = move;
            return;
        }
        if (turnFuture != null && !turnFuture.isDone()) {
            Gdx.app.log(logTag, "OnlineMultiGameLogic userTurnReceived isMyTurn CANCEL scheduledFutureCreateRoundOrObserve");
            turnFuture.cancel(true);
        }
        handleOpponentReceivedTurn(move);
    }

    /**
     * Clears only the timeout flag of the side isMyTurn names, so a player's earlier timeout stops
     * counting toward ending the match once that same player moves.
     */
    public void cancelTurnTimeout() {
        Gdx.app.log(logTag, "OnlineMultiGameLogic cancelTurnTimeout");
        if (isMyTurn)
            localTurnTimedOut = false;
        else
            remoteTurnTimedOut = false;
        if (turnTimeoutTask != null) {
            Gdx.app.log(logTag, "OnlineMultiGameLogic cancelTurnTimeout CANCELED");
            turnTimeoutTask.cancel();
        }
        screen.turnLabel.setVisible(false);
    }

    /**
     * Stops every timer and thread this object uses. Clearing the shared libGDX Timer instance
     * drops all of its tasks, not only this game's. The executors cannot be restarted and
     * scheduleTask() fails afterwards, so this must be the last call on the object.
     */
    public void cleanUp() {
        com.badlogic.gdx.utils.Timer.instance().clear();
        singleExecutor.shutdownNow();
        scheduledExecutor.shutdownNow();
        if (timer != null) timer.cancel();
        if (turnTimeoutTask != null) turnTimeoutTask.cancel();
    }

    /**
     * Starts the next round with taps disabled. Taps are enabled later by applyNewRoundData() for
     * the opening player, by onRoundCreatedWithFilledBoard(), or by
     * checkRoundOverAndPrepareTurn(). isLastRound is passed to startRound(), where true keeps the
     * previous starter.
     */
    public void createRoundOrObserve(boolean isLastRound) {
        screen.setBoardTouchable(false);
        Gdx.app.log(logTag, "OnlineMultiGameLogic createRoundOrObserve");
        startRound(isLastRound);
        if (isMyFirstStep)
            screen.showMessage(texts.youGoFirstText());
        else
            screen.showMessage(texts.opponentFirstTurnText());
        StatsManager.getInstance().onFirstStartGame();
        startTurnTimer();
    }

    /**
     * Restarts the turn timer for a round already under way, without resetting the board or the
     * round count, and calls NetLimits.startGame().
     */
    public void resumeRound() {
        if (!isMyTurn)
            screen.showMessage(texts.opponentFirstTurnText());
        else
            screen.showMessage(texts.youGoFirstText());
        StatsManager.getInstance().onFirstStartGame();
        ServiceManager.getInstance().getNetLimits().startGame();
        startTurnTimer();
    }

    /**
     * True during round 3, because startRound() raises currentRound before play begins.
     */
    public boolean isLastRound() {
        return currentRound == totalRounds;
    }

    /**
     * Checks only once board.isNearlyFull() holds, and only for the seed just played. The local
     * named draw is the return value and becomes true for a win as well as a tie. isMyRoundWin is
     * set only when the winner is firstSeed, and startRound() resets it.
     */
    protected boolean isRoundOver(Seed seed) {
        boolean draw = false;
        if (board.isNearlyFull()) {
            if (board.checkWin(seed,true)) {
                Gdx.app.log(logTag, "GameLogic, isRoundOver: seed = " + seed + " won !");
                if (seed == board.firstSeed)
                    isMyRoundWin = true;
                board.roundOver = true;
                draw = true;
            } else if (board.isDraw()) {
                board.draw = true;
                board.roundOver = true;
                draw = true;
                Gdx.app.log(logTag, "GameLogic, isRoundOver: isTie = true");
            }
        }
        return draw;
    }

    /**
     * countdown starts at turnTimeoutSeconds + 1. With 5 that is 6, so the popup shows 5, 4, 3,
     * 2, 1 on the first five ticks. The round starts on the sixth tick, about 5.5 s after the
     * call.
     */
    @Override
    public void startNewRoundCountdown() {
        countdown = turnTimeoutSeconds + 1;
        com.badlogic.gdx.utils.Timer.instance().scheduleTask(new Task() {
            @Override
            public void run() {
                if (countdown == 1) {
                    screen.hidePopup();
                    // clear() removes every task of the shared Timer instance, including this one
                    // and any earlier turn task, so the repeating countdown stops here.
                    com.badlogic.gdx.utils.Timer.instance().clear();
                    createRoundOrObserve(false);
                    // A board or move that arrived early is applied only after startRound() has
                    // reset the board and raised currentRound.
                    if (pendingBoard != null) {
                        Gdx.app.log(logTag, "OnlineMultiGameLogic onTimerFinishedOfAutoStartNewRound CALL handleOnNewRoundDataReceived");
                        applyNewRoundData(pendingBoard);
                    }
                    if (queuedOpponentMove != null) {
                        Gdx.app.log(logTag, "OnlineMultiGameLogic onTimerFinishedOfAutoStartNewRound CALL handleOpponentReceivedTurn");
                        handleOpponentReceivedTurn(queuedOpponentMove);
                    }
                    // The round has started, so no popup with 0 follows.
                    return;
                }
                screen.setPopupScore(--countdown);
                screen.showScorePopup();
            }
        }, 0.5f, 1);
    }

    @Override
    public boolean isRoundOver() {
        return super.isRoundOver();
    }

    @Override
    protected void animateWinningCells() {
        super.animateWinningCells();
    }

    @Override
    public void startRound(boolean isLastRound) {
        Gdx.app.log(logTag, "OnlineMultiGameLogic newRound");
        if (!isLastRound) {
            determineNextRoundFirstTurn();
        }
        board.reset();
        currentRound++;
        if (GameSettings.getInstance().boardLocked) {
            BoardGenerator.INSTANCE.generate(board.cells);
            gameController.createRound(
                    GameSettings.getInstance().getGameBoard(),
                    currentRound, board.cells);
        }
        isMyRoundWin = false;
        for (int r = 0; r < Board.rows; r++) {
            for (int c = 0; c < Board.cols; c++) {
                screen.tiles[r][c].hide();
            }
        }
        if (screen.winLine != null) screen.winLine.reset();
        movesThisTurn = 0;
        showRoundCounter();
        gameController.onRoundStarted();
    }

    @Override
    protected void onRoundStart() {
        createRoundOrObserve(false);
        if (queuedOpponentMove != null) {
            Gdx.app.log("xo", "OnlineMultiGameLogic onTimerFinishedOfAutoStartNewRound CALL handleOpponentReceivedTurn");
            handleOpponentReceivedTurn(queuedOpponentMove);
        }
    }

    @Override
    public void onTileTouch(int row, int col) {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log(logTag, "OnlineMultiplayerGameLogic, onUserTileTouch: row, col = " + row + ", " + col
                + ", content = " + board.cells[row][col].seed);
        Seed touchSeed = board.cells[row][col].seed;
        if (touchSeed == Seed.EMPTY || touchSeed == Seed.BONUS_BOMB) {
            screen.setBoardTouchable(false);
            cancelTurnTimeout();
            pendingMove = new Move(row, col, currentRound, movesThisTurn + 1);
            singleExecutor.execute(this::sendMove);
        }
    }

    @Override
    public void awardScore() {
        if (isMyTurn) {
            if (board.secondSeed == Seed.CROSS)
                board.crossScore++;
            else
                board.noughtScore++;
        } else {
            if (board.firstSeed == Seed.CROSS)
                board.crossScore++;
            else
                board.noughtScore++;
        }
    }

    @Override
    public void updateScoreLabels() {
        super.updateScoreLabels();
    }

    /**
     * Gives the point to this player's seed; onTurnTimeoutEnd() calls it when the remote side
     * times out.
     */
    public void countOpponentPoint() {
        if (board.firstSeed == Seed.CROSS)
            board.crossScore++;
        else
            board.noughtScore++;
    }

    /**
     * roundNumber is unboxed for the comparison only after the null check. A null or current round
     * number applies the board at once; any other number parks it, replacing a board already
     * parked.
     */
    public void onNewRoundDataReceived(Integer roundNumber, Cell[][] receivedBoard) {
        Gdx.app.log(logTag, "OnlineMultiGameLogic onNewRoundDataReceived for round = "
                + roundNumber + ", currRound = " + currentRound);
        if ((roundNumber == null) || (roundNumber == currentRound))
            applyNewRoundData(receivedBoard);
        else {
            pendingBoard = receivedBoard;
            pendingRound = roundNumber;
        }
    }

    /**
     * Redraws the received board and starts the turn timer; taps are enabled only when the turn is
     * this player's.
     */
    public void onRoundCreatedWithFilledBoard() {
        Gdx.app.log(logTag, "OnlineMultiGameLogic onRoundCreatedWithFilledBoard isMyTurn = " + isMyTurn);
        restoreBoard();
        if (!isMyTurn)
            screen.showMessage(texts.opponentFirstTurnText());
        else {
            screen.showMessage(texts.youGoFirstText());
            screen.setBoardTouchable(true);
        }
        startTurnTimer();
    }

    /**
     * NetLimits and the stats are told the game started before the countdown begins.
     */
    public void onRoundsCreated() {
        Gdx.app.log(logTag, "OnlineMultiGameLogic onRoundsCreated isMyTurn = " + isMyTurn);
        ServiceManager.getInstance().getNetLimits().startGame();
        StatsManager.getInstance().onFirstStartGame();
        // Both players are in the game: the first round starts after the countdown.
        startNewRoundCountdown();
    }

    /**
     * Plays the move last built by onTileTouch(); pendingMove stays null until the first tap, so
     * this must follow one.
     */
    public void replayPendingMove() {
        userTurnPlayed(pendingMove.row, pendingMove.col);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True once the game has ended and been counted in the online limits, so leaving settles
     * nothing more.
     */
    public boolean keepsRoom() {
        return ServiceManager.getInstance().getNetLimits().isGameEnded();
    }
}
