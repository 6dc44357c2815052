/*
 * Reuses PreGameScreen's layout and changes only the Start button. Unless Start is currently the
 * unlock button, pressing it reads the board and side from GameSettings, asks the multiplayer API
 * to start a game on that board, and returns to the lobby in its waiting state. Back returns to
 * the lobby without the waiting state.
 */
package app.game;

import com.veldenix.shared.multiplayer.data.Seed;

import app.manager.SceneManager;
import app.manager.SceneManager.SceneType;
import app.manager.ServiceManager;
import app.model.GameBoard;
import app.settings.GameSettings;
import app.settings.Localizer;

/**
 * The pre-game of an online room: side, board, set and background as in PreGameScreen. Start,
 * labelled "create", creates this player's room on the chosen board and goes back to the lobby,
 * which waits for an opponent; back returns to the lobby.
 */
public class OnlinePreGameScene extends PreGameScreen {

    @Override
    public void show() {
        super.show();
        // While a locked board or set is shown, Start stays the unlock button.
        if (startButton.getStyle() != unlockTextButtonStyle) {
            // Relabelled after super.show, so this text replaces the label the base class set.
            startButton.getLabel().setText(Localizer.localize("create"));
        }
    }

    @Override
    protected void onStartClicked() {
        // The styles are compared by reference, so Start counts as the unlock button only while it
        // uses that exact style object.
        if (startButton.getStyle() == unlockTextButtonStyle) {
            super.onStartClicked();
            return;
        }
        GameSettings settings = GameSettings.getInstance();
        GameBoard board = settings.getGameBoard();
        settings.currentBoard = board;
        // The side maps to the seed: CROSS gives CROSS, and any other side gives NOUGHT.
        Seed seed = settings.getSide() == GameSettings.Side.CROSS ? Seed.CROSS : Seed.NOUGHT;
        ServiceManager.getInstance().multiPlayerApi.startGame(board, board.getHeight(), board.getWidth(), seed);
        // true makes the lobby open with the waiting status text.
        SceneManager.getInstance().goToSceneWithData(SceneType.ONLINE_MULTIPLAYER, true);
    }

    @Override
    protected void onBack() {
        // false opens the lobby with an empty status text.
        SceneManager.getInstance().goToSceneWithData(SceneType.ONLINE_MULTIPLAYER, false);
    }
}
