/*
 * Runs rounds in which each touch places a piece for whichever seed userTurn selects. startRound
 * clears timers, resets and regenerates the board, and announces who goes first. onTileTouch and
 * handleUserMove lock the board and route the touch to userTurn, which handles a bomb, a clone
 * neighbour or a plain placement and then calls afterMove, sometimes after a Timer delay.
 * afterMove either ends the round through checkRoundOver and endRound, which update scores,
 * sounds, messages and rate or ad prompts, or unlocks the board and passes the turn. setGameMode
 * and determineNextRoundFirstTurn decide which seed opens each round.
 */
package app.ai.minimax;

import app.dialog.RateDialog;
import app.game.GameScene;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.settings.AdType;
import app.settings.GameSettings;

import app.analytics.AnalyticsEvent;

import com.veldenix.shared.multiplayer.data.Seed;

import com.badlogic.gdx.utils.Timer;

import app.model.Cell;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

public class LocalGameLogic extends AbstractGameLogic {
    /**
     * Incremented at the end of startRound; endRound takes it modulo a configured cycle.
     */
    private int roundCount = 0;
    /**
     * Whether firstSeed opens the round. In XO mode it flips every round; otherwise it keeps the
     * value setGameMode gave it.
     */
    private boolean nextFirstTurn = false;
    /**
     * True while board.firstSeed is to move, false while board.secondSeed is.
     */
    private boolean userTurn = false;
    /**
     * Set by checkRoundOver when firstSeed wins and cleared in startRound; endRound uses it to
     * credit the winner.
     */
    private boolean firstPlayerWon = false;
    private boolean firstRound = true;

    public LocalGameLogic(GameScene scene) {
        super(scene);
        setGameMode();
    }

    @Override
    public void startRound(boolean firstRound) {
        if (!firstRound) {
            determineNextRoundFirstTurn();
        }
        // Cancels delayed afterMove tasks from the previous round so they cannot fire on the
        // freshly reset board.
        Timer.instance().clear();
        board.reset();
        // Generation runs after reset, so it writes onto a board whose seeds are all EMPTY.
        BoardGenerator.INSTANCE.generate( board.cells);
        firstPlayerWon = false;
        for (int row = 0; row < Board.rows; ++row) {
            for (int col = 0; col < Board.cols; ++col) {
                screen.tiles[row][col].hide();
            }
        }
        restoreBoard();
        if (!userTurn) {
            screen.showMessage(texts.goesFirstText(board.secondSeed));
        } else {
            screen.showMessage(texts.goesFirstText(board.firstSeed));
        }
        updateTurnLabel();
        // Counted after setup, so the first round ends with roundCount at 1.
        ++roundCount;
        screen.setBoardTouchable(true);
    }

    @Override
    protected void onRoundStart() {
        screen.onNewGameSelected();
        screen.setControlsTouchable(true, true);
    }

    @Override
    public synchronized void onTileTouch(int row, int col) {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.log("xo", "GameLogic, onUserTileTouch: row, col = " + row + ", " + col + ", value = " + this.board.cells[row][col].seed);
        }
        Seed touchSeed = this.board.cells[row][col].seed;
        // Only EMPTY cells and bomb bonuses accept a move; touches on any other seed are ignored.
        if (touchSeed == Seed.EMPTY || touchSeed == Seed.BONUS_BOMB) {
            this.handleUserMove(row, col);
        }
    }

    protected synchronized void handleUserMove(int row, int col) {
        // Unlocked only by afterMove when the round continues, so the board stays locked while a
        // delayed bomb or clone move is pending.
        screen.setBoardTouchable(false);
        if (firstRound) {
            firstRound = false;
        }
        if (userTurn) {
            SoundManager.getInstance().playMyMove();
            this.userTurn(row, col, board.firstSeed);
        } else {
            SoundManager.getInstance().playOpponentMove();
            this.userTurn(row, col, board.secondSeed);
        }
    }

    private void userTurn(final int row, final int col, final Seed seed) {
        Seed touchSeed = this.board.cells[row][col].seed;
        // A bomb waits longDelay before afterMove and a clone neighbour waits shortDelay; a plain
        // placement updates the cell, the tile and filledCount, then calls afterMove at once.
        if (touchSeed == Seed.BONUS_BOMB) {
            this.explodeBomb(row, col);
            this.runAfterDelay(longDelay, () -> this.afterMove(seed));
        } else if (touchSeed == Seed.EMPTY) {
            Gdx.app.log("xo", "GameLogic, userTurn touchSeed = Seed.EMPTY");
            Cell clone = this.findAdjacentClone(row, col);
            if (clone != null) {
                this.applyDoubleValue(row, col, clone, seed);
                this.runAfterDelay(shortDelay, () -> this.afterMove(seed));
            } else {
                // This plain path increments filledCount here, and isNearlyFull and isDraw count
                // against that value.
                this.board.cells[row][col].seed = seed;
                this.screen.tiles[row][col].show(seed);
                ++this.board.filledCount;
                this.afterMove(seed);
            }
        }
    }

    private void runAfterDelay(int delay, Runnable action) {
        // delay is in milliseconds and Timer takes seconds, so 500 becomes 0.5; the task runs once
        // and cancels itself after the action.
        Timer.instance().schedule(new Timer.Task() {
            @Override
            public void run() {
                action.run();
                this.cancel();
            }
        }, delay / 1000f);
    }

    private void afterMove(Seed seed) {
        // userTurn flips only when the round continues, so at endRound it still names the side
        // that made the last move.
        if (checkRoundOver(seed)) {
            endRound();
        } else {
            screen.setBoardTouchable(true);
            userTurn = !userTurn;
            updateTurnLabel();
        }
    }

    private void updateTurnLabel() {
        screen.turnLabel.setText(texts.turnText(userTurn ? board.firstSeed : board.secondSeed));
        screen.turnLabel.setVisible(true);
    }

    protected void endRound() {
        Gdx.app.log("xo", "GameLogic, roundOver");
        screen.setBoardTouchable(false);
        // A draw counts as a tie and plays the lose sound; otherwise firstPlayerWon decides which
        // seed's score goes up.
        if (this.board.draw) {
            ++this.board.ties;
            SoundManager.getInstance().playLose();
            screen.showMessage(this.texts.tieText());
        } else {
            // winningCells has just been filled by the checkWin call with isUserAction true in
            // checkRoundOver.
            animateWinningCells();
            if (firstPlayerWon) {
                if (this.board.firstSeed == Seed.CROSS) {
                    ++this.board.crossScore;
                } else {
                    ++this.board.noughtScore;
                }
                SoundManager.getInstance().playWin();
                screen.showMessage(this.texts.seedWonText(this.board.firstSeed));
                GameSettings.getInstance().isRateMeDisabled = true;
            } else {
                if (this.board.secondSeed == Seed.CROSS) {
                    ++this.board.crossScore;
                } else {
                    ++this.board.noughtScore;
                }
                SoundManager.getInstance().playWin();
                screen.showMessage(this.texts.seedWonText(this.board.secondSeed));
            }
        }
        GameSettings settings = GameSettings.getInstance();
        // Finished rounds are counted as crossScore + noughtScore + ties; for example, 3 wins and
        // 1 tie give 4.
        if (settings.shouldShowRateMeOnline(this.board.crossScore + this.board.noughtScore + this.board.ties)) {
            if (GameSettings.getInstance().isInAppReviewAvailable()) {
                ServiceManager.getInstance().serviceApi.requestReview();
            } else {
                // Without in-app review, the RateDialog is queued with postRunnable, which runs it
                // on the render thread before a later frame.
                Gdx.app.postRunnable(this::showRatePrompt);
            }
        } else if (settings.isAdsDisabledFlag() && this.roundCount % ServiceManager.getInstance().getGeneralConfig().getConfig().getShowFullScreenAdDuringGameRoundCycle() == 0) {
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL, true);
        }
        if (settings.isFirstTimePlayingGame) {
            this.screen.toggleWinTrophy(true);
        }
        this.screen.turnLabel.setVisible(false);
        this.updateScoreLabels();
        if (settings.isAutoStartRound) {
            screen.setControlsTouchable(false, false);
            startNewRoundCountdown();
        }
    }

    /**
     * Callback for a declined RateDialog: logs the event and increments the local-game decline
     * counter in settings.
     */
    private static void onRateDeclined(Void v) {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_GAME);
        GameSettings.getInstance().incrementRateDeclinedInLocalGame();
    }

    private void showRatePrompt() {
        new RateDialog().show(this.screen.getStage(), LocalGameLogic::onRateDeclined);
    }

    @Override
    public void awardScore() {
        // Credits the seed that is not currently to move: while userTurn is true, secondSeed
        // scores; otherwise firstSeed does.
        if (this.userTurn) {
            if (this.board.secondSeed == Seed.CROSS) {
                ++this.board.crossScore;
            } else {
                ++this.board.noughtScore;
            }
        } else if (this.board.firstSeed == Seed.CROSS) {
            ++this.board.crossScore;
        } else {
            ++this.board.noughtScore;
        }
    }

    protected void setGameMode() {
        // Sets exactly one mode flag. In X mode firstSeed opens only if it is CROSS, and in O mode
        // only if it is NOUGHT. XO starts like X, and determineNextRoundFirstTurn then alternates
        // the opener.
        switch (GameSettings.getInstance().getFirstStep()) {
            case X: {
                xMode = true;
                xoMode = false;
                oMode = false;
                if (this.board.firstSeed == Seed.CROSS) {
                    this.userTurn = true;
                    this.nextFirstTurn = true;
                    break;
                }
                this.userTurn = false;
                this.nextFirstTurn = false;
                break;
            }
            case XO: {
                xoMode = true;
                xMode = false;
                oMode = false;
                if (this.board.firstSeed == Seed.CROSS) {
                    this.userTurn = true;
                    this.nextFirstTurn = true;
                    break;
                }
                this.userTurn = false;
                this.nextFirstTurn = false;
                break;
            }
            case O: {
                oMode = true;
                xoMode = false;
                xMode = false;
                if (this.board.firstSeed == Seed.NOUGHT) {
                    this.userTurn = true;
                    this.nextFirstTurn = true;
                    break;
                }
                this.userTurn = false;
                this.nextFirstTurn = false;
            }
        }
    }

    protected void determineNextRoundFirstTurn() {
        // For example, in XO mode starting with nextFirstTurn true, rounds 2, 3 and 4 open with
        // false, true and false; X and O modes keep the same opener every round.
        if (xoMode) {
            this.nextFirstTurn = !this.nextFirstTurn;
            this.userTurn = this.nextFirstTurn;
        } else {
            this.userTurn = this.nextFirstTurn;
        }
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.log("xo", "GameLogic, determineNextRoundFirstTurn: isUserTurn = " + this.userTurn);
        }
    }

    protected synchronized boolean checkRoundOver(Seed seed) {
        // No win or draw is checked until isNearlyFull holds, which avoids full board scans early
        // in a round.
        if (!board.isNearlyFull()) return false;
        // The win check comes first, so a move that both completes a run and fills the last cell
        // counts as a win, not a draw.
        if (board.checkWin(seed, true)) {
            Gdx.app.log("xo", "GameLogic, isRoundOver: seed = " + seed + " won !");
            // A win by any seed other than firstSeed leaves firstPlayerWon false, so endRound
            // credits secondSeed.
            if (seed == this.board.firstSeed) {
                this.firstPlayerWon = true;
            }
            this.board.roundOver = true;
            return true;
        }
        if (board.isDraw()) {
            this.board.draw = true;
            this.board.roundOver = true;
            Gdx.app.log("xo", "GameLogic, isRoundOver: isTie = true");
            return true;
        }
        return false;
    }

}
