/*
 * Screen for an online two-player match, built on GameScene's board and widgets. It treats the
 * inherited gameMode as OnlineMultiGameLogic and is the target of the multiplayer callbacks. Each
 * callback passes its data to that logic on success, or shows a localized network-error dialog on
 * failure. show builds the UI with the board locked. It then resumes a locked board or starts a
 * new game through multiPlayerApi. Leaving through the menu button or the back key asks for
 * confirmation first. A confirmed leave stops the logic, leaves the game, may end the net-limit
 * session and switches scene. pause leaves as well, and can shut the whole app down.
 */
package app.game;

import com.veldenix.shared.multiplayer.data.db.Move;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.layout.ScreenLayout;

import app.settings.AdType;
import app.settings.GameSettings;
import app.settings.Localizer;
import app.settings.Localizer.Language;

import app.model.Cell;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import app.view.ColorBlock;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import app.ai.minimax.OnlineMultiGameLogic;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.SceneManager.SceneType;
import app.manager.ServiceManager;
import app.manager.SoundManager;

public class OnlineGameScene extends GameScene {
    private OnlineMultiGameLogic onlineGame;

    public OnlineGameScene() {
        super();
        
        // GameScene's constructor must have set gameMode to an OnlineMultiGameLogic, or this cast
        // throws ClassCastException.
        onlineGame = (OnlineMultiGameLogic) gameMode;
        Gdx.app.log("xo", "OnlineGameScene constructor finished");
    }
    
    @Override
    protected void buildBottomPanel() {
        // The bar spans the full reference width, starting at the layout's accumulated y. Its
        // height is labelWidth plus baseOffset.
        float bottomY = ScreenLayout.getInstance().accumulatedY;
        int barWidth = ScreenLayout.referenceWidth;
        float barHeight = ScreenLayout.getInstance().labelWidth + ScreenLayout.getInstance().baseOffset;

        Color barColor = theme.panelColor();
        ColorBlock bottomBar = new ColorBlock(0, bottomY, barWidth, barHeight, barColor);
        // Registering the block lets AbstractScene.dispose free its texture along with the stage.
        disposables.add(bottomBar);
        stage.addActor(bottomBar);

        TextureRegion homeBtnTexture = ResourcesManager.getInstance().navigateBackRegion;
        // For right-to-left languages the back arrow is mirrored horizontally.
        if (Localizer.isRtl()) {
            homeBtnTexture.flip(true, false);
        }

        menuButton = new Image(homeBtnTexture);
        menuButton.setSize(ScreenLayout.getInstance().dividerBottom, ScreenLayout.getInstance().dividerBottom);
        menuButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playMenuClick();

                // Press feedback: the button shrinks to 90% in 0.05s and returns to full size in
                // another 0.05s.
                menuButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));

                // Arabic and Persian wrap the raw string at 28 characters with the false flag.
                // Other right-to-left languages use getWrappedString(…, 28, true), and
                // left-to-right text is used unwrapped. onBack builds the same question the same
                // way.
                String question = Localizer.isRtl() ? ((Localizer.getLanguage() == Language.AR) ? Localizer.wrapText(Localizer.getString("dialog_ask_for_leave_game"), 28, false):
                                           ((Localizer.getLanguage() == Language.FA ? Localizer.wrapText(Localizer.getString("dialog_ask_for_leave_game"), 28, false):
                                                   Localizer.getWrappedString("dialog_ask_for_leave_game", 28, true)))):
                                                    Localizer.getString("dialog_ask_for_leave_game");

                // A confirm leaves the match. A refusal closes the dialog with cancel, hide and
                // remove, which is the same handling as onLeaveConfirmed.
                ResourcesManager.getInstance().showQuestionDialog(getStage(), true, question, (Boolean confirm) -> {
                    if(confirm) {
                        navigateBack();

                    } else {
                        ResourcesManager.getInstance().oldAppDialog.cancel();
                        ResourcesManager.getInstance().oldAppDialog.hide();
                        ResourcesManager.getInstance().oldAppDialog.remove();
                    }
                });

                // Returning true claims the touch, so no actor beneath the button receives it.
                return true;
            }
        });

        if (Localizer.isRtl()) {
            // In right-to-left layouts the button sits labelGap in from the right edge. For
            // example, width 480, button 60 and gap 10 give x = 410. Otherwise it sits labelGap in
            // from the left.
            menuButton.setPosition(ScreenLayout.referenceWidth - menuButton.getWidth() - ScreenLayout.getInstance().labelGap, ScreenLayout.getInstance().panelTop);

        } else {
            menuButton.setPosition(ScreenLayout.getInstance().labelGap, ScreenLayout.getInstance().panelTop);
        }

        stage.addActor(menuButton);
    }
    
    @Override
    public void show() {
        Gdx.app.log("xo", "OnlineGameScene show");
        
        // The root table with the background goes onto the stage first, so every actor added later
        // draws over it.
        headerTable = buildRootTable();
        stage.addActor(headerTable);

        scorePanel = buildScoreTable();
        stage.addActor(scorePanel);
        
        buildBoard();
        // show leaves the board untouchable; nothing here turns input back on.
        setBoardTouchable(false);
        
        buildBottomPanel();
        buildEffects();
        buildTurnLabel();
        showPlayerNames();
        
        buildWinLine();
        buildBombImage();
        buildPopupLabel();
        buildScoreLabel();
        buildDialog();

        onlineGame.showRoundCounter();
        onlineGame.setActive(true);

        // With a locked board, resumeGame is called with the stored board and the logic's
        // resumeRound is not. Otherwise startGame is called and the round is resumed locally right
        // away.
        if (GameSettings.getInstance().boardLocked) {
            ServiceManager.getInstance().multiPlayerApi.resumeGame(GameSettings.getInstance().getGameBoard());

        } else {
            ServiceManager.getInstance().multiPlayerApi.startGame(GameSettings.getInstance().getGameBoard());
            onlineGame.resumeRound();
        }

        if (GameSettings.getInstance().isAdsDisabled()) {
            ServiceManager.getInstance().serviceApi.prepareAd(AdType.INTERSTITIAL);
        }
    }

    private void onLeaveConfirmed(Boolean confirmed) {
        if (confirmed) {
            navigateBack();

        } else {
            ResourcesManager.getInstance().oldAppDialog.cancel();
            ResourcesManager.getInstance().oldAppDialog.hide();
            ResourcesManager.getInstance().oldAppDialog.remove();
        }
    }

    private void navigateBack() {
        Gdx.app.log("xo", "OnlineGameScene navigateBack");
        
        SoundManager.getInstance().pauseMusic();
        // The logic is cleaned up before the server is told about the leave. leaveGame receives
        // the current boardLocked flag.
        onlineGame.cleanUp();
        
        ServiceManager.getInstance().multiPlayerApi.leaveGame(GameSettings.getInstance().boardLocked);
        
        // The net-limit session ends here unless the logic keeps the room.
        if (!onlineGame.keepsRoom()) {
            ServiceManager.getInstance().getNetLimits().endGame();
        }
        
        // When the service is unavailable, the player goes to the main menu instead of the online
        // lobby.
        if (ServiceManager.getInstance().getNetLimits().isServiceAvailable()) {
            SceneManager.getInstance().goToScene(SceneType.ONLINE_MULTIPLAYER);

        } else {
            SceneManager.getInstance().goToScene(SceneType.MAIN_MENU);
        }

        if (GameSettings.getInstance().isAdsDisabled()) {
            ServiceManager.getInstance().serviceApi.requestAd(AdType.INTERSTITIAL, true);
        }
    }

    @Override
    protected void onBack() {
        String question = Localizer.isRtl() ? ((Localizer.getLanguage() == Language.AR) ? Localizer.wrapText(Localizer.getString("dialog_ask_for_leave_game"), 28, false):
                                           ((Localizer.getLanguage() == Language.FA ? Localizer.wrapText(Localizer.getString("dialog_ask_for_leave_game"), 28, false):
                                                   Localizer.getWrappedString("dialog_ask_for_leave_game", 28, true)))):
                                                    Localizer.getString("dialog_ask_for_leave_game");

        ResourcesManager.getInstance().showQuestionDialog(getStage(), true, question, (Boolean confirm) -> {
            onLeaveConfirmed(confirm);
        });
    }

    /**
     * On success a move held back by the logic is replayed. On failure the two error strings are
     * joined with a space, wrapped at 30 characters for right-to-left languages, and shown with
     * false as the dialog's third argument.
     */
    public void onConnectionResult(boolean success) {
        if (success) {
            onlineGame.replayPendingMove();

        } else {
            String strError = Localizer.isRtl()
                    ? Localizer.wrapText(Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network")), 30, false):
                    Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network"));
            
            ResourcesManager.getInstance().showErrorDialog(getStage(), strError, false);
        }
    }

    /**
     * currentRound and gameBoard are used only on success; a failure ignores them and shows the
     * network error.
     */
    public void onBoardResult(boolean success, Integer currentRound, Cell[][] gameBoard) {
        if (success) {
            onlineGame.onNewRoundDataReceived(currentRound, gameBoard);

        } else {
            String strError = Localizer.isRtl()
                    ? Localizer.wrapText(Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network")), 30, false):
                    Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network"));
            ResourcesManager.getInstance().showErrorDialog(getStage(), strError, false);
        }
    }

    /**
     * The opponent's move goes to the logic with no check here.
     */
    public void applyOpponentMove(Move move) {
        onlineGame.onUserTurnReceived(move);
    }

    public void onSyncResult(boolean success) {
        if (success) {
            onlineGame.onRoundCreatedWithFilledBoard();

        } else {
            String strError = Localizer.isRtl()
                    ? Localizer.wrapText(Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network")), 30, false):
                    Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network"));
            ResourcesManager.getInstance().showErrorDialog(getStage(), strError, false);
        }
    }
    
    public void onReadyResult(boolean success) {
        if (success) {
            onlineGame.onRoundsCreated();

        } else {
            String strError = Localizer.isRtl()
                    ? Localizer.wrapText(Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network")), 30, false):
                    Localizer.concat(Localizer.getString("error_during_online_game"), " ", Localizer.getString("error_no_network"));
            ResourcesManager.getInstance().showErrorDialog(getStage(), strError, false);
        }
    }
    
    @Override
    public void pause() {
        Gdx.app.log("xo", "OnlineGameScene pause -> DISPOSE ALL, EXIT GAME");

        // leaveGame is skipped once the logic reports the last round.
        if (!onlineGame.isLastRound()) {
            ServiceManager.getInstance().multiPlayerApi.leaveGame(GameSettings.getInstance().boardLocked);
        }

        // GameScene's pause runs after the leave call and before the net-limit session is ended.
        super.pause();
        
        if (!onlineGame.keepsRoom()) {
            ServiceManager.getInstance().getNetLimits().endGame();
        }

        // With no pause reason recorded, the pause tears down shared resources, sounds and the
        // stage, then exits the app. A non-null reason keeps the app running. Errors here are
        // logged, and a failure before exit leaves the app running.
        if (GameSettings.getInstance().pauseReason == null) {
            try {
                ResourcesManager.getInstance().disposeResources();
                SoundManager.getInstance().disposeSounds();

                stage.dispose();
                Gdx.app.exit();

            } catch (Exception e) {
                Gdx.app.error("xo", "menu onExit", e);
            }
        }
    }
    
    public void onOpponentLeft() {
        Gdx.app.log("xo", "OnlineGameScene onUserLeftRoom");

        // Input is locked, the turn timeout cancelled and the logic cleaned up before the dialog
        // opens, so no move or timeout is handled while it shows.
        setBoardTouchable(false);
        onlineGame.cancelTurnTimeout();
        onlineGame.cleanUp();
        
        ServiceManager.getInstance().getNetLimits().endGame();
        // The dialog text is red. returnToMainMenu and goToOnlineMenu are passed as its two
        // actions, and both call finishGame rather than leaveGame.
        showDialog(Localizer.getString("opponent_left_game"), Color.valueOf("#ea2c00"), OnlineGameScene::returnToMainMenu, OnlineGameScene::goToOnlineMenu);
    }
    
    /**
     * Static, with an unused Void parameter, to match the callback type that showDialog takes.
     */
    private static void returnToMainMenu(Void aVoid) {
        ServiceManager.getInstance().multiPlayerApi.finishGame(GameSettings.getInstance().boardLocked);
        SceneManager.getInstance().goToScene(SceneType.MAIN_MENU);
        
        if (GameSettings.getInstance().isAdsDisabled()) {
            ServiceManager.getInstance().serviceApi.requestAd(AdType.INTERSTITIAL, true);
        }
    }
    
    private static void goToOnlineMenu(Void aVoid) {
        ServiceManager.getInstance().multiPlayerApi.finishGame(GameSettings.getInstance().boardLocked);
        SceneManager.getInstance().goToScene(SceneType.ONLINE_MULTIPLAYER);
        
        if (GameSettings.getInstance().isAdsDisabled()) {
            ServiceManager.getInstance().serviceApi.requestAd(AdType.INTERSTITIAL, true);
        }
    }
}
