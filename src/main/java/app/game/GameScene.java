/*
 * Builds and runs the game screen for a grid game of cross and nought marks on a scene2d stage.
 * The screen holds a score header, a grid of tile actors, bottom controls, undo and hint icons
 * with ad-unlock overlays, an end-of-round dialog and short-lived banners. The constructor picks a
 * logic object from the settings' game mode and hands it this scene. show() then builds every
 * actor in a fixed order, because later builders read positions and fields that earlier ones set,
 * and only then starts the round. Hint and undo requests lock the board and controls, and the
 * callback that ends the request or its animation unlocks them. Textures and colour blocks made
 * here go into the inherited disposables list.
 */
package app.game;

import com.veldenix.shared.sam.CallbackResult;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ai.minimax.Board;
import app.ai.minimax.BombTurn;
import app.ai.minimax.GameLogic;
import app.ai.minimax.AbstractGameLogic;
import app.ai.minimax.LocalGameLogic;
import app.ai.minimax.Move2;
import app.ai.minimax.OnlineMultiGameLogic;
import app.ai.minimax.TurnPair;
import app.ai.minimax.TurnRecord;
import app.analytics.AnalyticsEvent;
import app.dialog.PauseDialog;
import app.dialog.UnlockDialog;
import app.model.Cell;
import app.layout.FontScales;
import app.layout.ScreenLayout;
import app.layout.ThemeFactory;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import app.manager.FeatureFlags;
import app.manager.LayoutFlags;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.manager.StatsManager;
import billing.ItemId;
import app.settings.AdType;
import app.settings.DebugLog;
import app.settings.GameSettings;
import app.settings.Localizer;
import app.view.ColorBlock;
import app.view.RotatableImage;
import app.view.TileActor;
import app.view.WinLineActor;

import java.util.Set;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import kotlin.Unit;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * The builders are protected and read each other's fields. An override must still set the fields
 * that later builders use: menuButton, tileGroup, centerLabel, turnLabel and undoIcon.
 */
public class GameScene extends AbstractScene {
    /**
     * The default constructor sets this from the settings' game mode and leaves it null for any
     * other mode. Tiles receive it in buildBoard, so it must be set before show(). The hint and
     * undo paths cast it to GameLogic.
     */
    protected AbstractGameLogic gameMode;
    /**
     * Parent of the tiles, grid lines, markers and explosion image, so all their coordinates are
     * local to the board, with (0, 0) at its lower-left corner.
     */
    protected Group tileGroup;
    /**
     * Indexed [row][column] with row 0 at the top, because buildBoard lays rows from the top edge
     * down and the touch handler flips y to match.
     */
    public TileActor[][] tiles;

    private Table actionTable;
    private TextButton undoButton;
    private TextButton hintButton;
    /**
     * Full-width banner over the middle of the board, shown by showMessage and hidden between
     * messages.
     */
    protected TextButton messageButton;
    private Label undoLabel;
    private Label hintLabel;
    private Image undoIcon;
    private Image hintIcon;
    /**
     * Shared by showLineWin and toggleWinTrophy. Each assigns a new image, and their hide branches
     * remove whichever image was assigned last.
     */
    private Image winIcon;
    /**
     * Ad overlays that sit on top of the plain icons. Both stay null in ad-free builds, so callers
     * such as setControlsTouchable check for null first.
     */
    private Image hintAdIcon;
    private Image undoAdIcon;
    protected Table headerTable;
    public Label player1NameLabel;
    public Label player2NameLabel;
    public Label centerLabel;
    public Label turnLabel;
    private Label winLabel;
    private Table winLineTable;
    /**
     * Count labels use the active style for counts of one or more and the inactive style at zero.
     * refreshHitsAndUndos swaps the styles as counts change.
     */
    private Label.LabelStyle activeLabelStyle;
    private Label.LabelStyle inactiveLabelStyle;
    /**
     * Built in buildTurnLabel. Both use the title font and differ only in colour.
     */
    public Label.LabelStyle turnLabelStyle;
    public Label.LabelStyle alertLabelStyle;
    public Image explosionImage;

    /**
     * Built only for games against the computer. The ad-overlay taps send their unlock requests
     * through it.
     */
    private UnlockDialog unlockDialog;

    /**
     * Created and wired to onMenuAction in the default constructor. showPauseDialog opens it and
     * showMainMenu hides it.
     */
    private PauseDialog pauseDialog;

    protected Image newGameButton;
    protected Image menuButton;
    protected Label scorePopupLabel;
    protected Table scorePanel;
    public Label scoreTotalLabel;
    protected ColorBlock bottomPanel;
    /**
     * One instance, built in buildDialog and refilled by each showDialog call.
     */
    protected Dialog confirmDialog;

    public WinLineActor winLine;

    /**
     * Created in buildDialog. The message and button labels in showDialog are styled from it.
     */
    private Skin skin;

    /**
     * Unit-square overlay placed over the suggested tile. It stays until hideHintMarker removes
     * it, and a later hint moves it.
     */
    private ColorBlock hintMarker;
    /**
     * Player, computer and bomb markers cover the cells an undo reverts. A separate marker for
     * each pair's second cell lets both cells of a pair show at once.
     */
    private ColorBlock playerMarker;
    private ColorBlock playerSecondMarker;
    private ColorBlock playerBombMarker;
    private ColorBlock computerMarker;
    private ColorBlock computerSecondMarker;
    private ColorBlock computerBombMarker;

    /**
     * Picks LocalGameLogic, OnlineMultiGameLogic or GameLogic for MULTI_PLAYER, ONLINE and
     * ONE_PLAYER. Any other mode leaves gameMode null, and buildBoard and show() would then get no
     * logic.
     */
    public GameScene() {
        super(SceneManager.SceneType.GAME);
        // The theme is created before any builder runs, because every builder in show() reads its
        // colours and fonts.
        theme = new ThemeFactory().createTheme(GameSettings.getInstance().getVariant());
        theme.apply();
        SoundManager.getInstance().setMusicPlaying(true);

        switch (GameSettings.getInstance().getGameMode()) {
            case MULTI_PLAYER:
                gameMode = new LocalGameLogic(this);
                break;
            case ONLINE:
                gameMode = new OnlineMultiGameLogic(this);
                break;
            case ONE_PLAYER:
                gameMode = new GameLogic(this);
                break;
            default:
                break;
        }

        pauseDialog = new PauseDialog();
        // The callback given to populateButtons is onMenuAction, which leaves the game through
        // showMainMenu.
        pauseDialog.populateButtons(this::onMenuAction);

    }

    /**
     * This constructor sets no gameMode, no pauseDialog and no music. A subclass must assign
     * gameMode before show(), and showPauseDialog needs pauseDialog.
     */
    public GameScene(SceneManager.SceneType sceneType) {
        super(sceneType);
        theme = new ThemeFactory().createTheme(GameSettings.getInstance().getVariant());
        theme.apply();
    }

    /**
     * Builds the whole screen, then starts the first round. buildScoreTable must precede
     * buildWinLine, which empties centerLabel. buildBottomPanel must precede buildTurnLabel,
     * buildWinLine and buildPopupLabel, which read menuButton. buildBoard must precede
     * buildTurnLabel, which centres the message on tileGroup.
     */
    @Override
    public void show() {
        Gdx.app.debug("xo", "game show");

        headerTable = buildRootTable();
        stage.addActor(headerTable);
        scorePanel = buildScoreTable();
        stage.addActor(scorePanel);
        buildBoard();
        buildBottomPanel();

        // Undo and hint icons, their ad overlays and the unlock dialog are built only against the
        // computer. In other modes those fields stay null.
        if (GameSettings.getInstance().isVsComputer()) {
            buildHitsAndUndos();
            refreshHitsAndUndos();
            // The action-button captions appear once, because the flag is cleared right after.
            // buildActionButtons needs undoIcon from buildHitsAndUndos just above.
            if (GameSettings.getInstance().isShowHowToUndoAndHint) {
                buildActionButtons();
                GameSettings.getInstance().isShowHowToUndoAndHint = false;
            }
            unlockDialog = new UnlockDialog();
            unlockDialog.build();
        }

        buildEffects();
        buildTurnLabel();
        buildWinLine();
        buildBombImage();
        buildDialog();
        buildPopupLabel();

        // The round starts last among the builders, so every actor is already in place when the
        // logic begins.
        gameMode.startRound(true);

        // When the settings allow ads, an interstitial is shown as the game opens, after the board
        // is built.
        if (GameSettings.getInstance().shouldShowAds()) {
            ServiceManager.getInstance().serviceApi.showAd(AdType.INTERSTITIAL);
        }

        Gdx.app.debug("xo", "game show end");
    }

    /**
     * The banner GameLogic shows as the second round starts: the first-time "N in a line wins"
     * line, which the first board tap hides again.
     */
    public void showRoundStart() {
        if (GameSettings.getInstance().isFirstTimePlayingBigBoard) {
            showLineWin(true);
        }
    }

    /**
     * Empty callback for the computer pair's first mark in animatePairMarks. The pair's second
     * mark carries the undo.
     */
    private static void doNothing() {

    }

    /**
     * This and the other apply and replay helpers below each hand one TurnRecord to
     * GameLogic.undoTurn. The helpers that also unlock touch and refresh counts are exactly the
     * player-side callbacks, which have the larger delay in every undo animation.
     */
    private void applyFirstMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);
    }

    /**
     * Computer-side callback of animateBothMarks at 2 s. Touch stays locked for the player
     * callback half a second later.
     */
    private void applySecondMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);
    }

    /**
     * Player-side end of animateBothMarks at 2.5 s. After the computer's turn went at 2 s, it
     * undoes the player's turn, unlocks the board, buttons and icons, and redraws the counts that
     * useUndo lowered.
     */
    private void applyUndoneMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);

        setControlsTouchable(true, true);
        setBoardTouchable(true);
        refreshHitsAndUndos();
    }

    /**
     * This needs pauseDialog, which only the default constructor creates.
     */
    private void showPauseDialog() {
        SoundManager.getInstance().pauseMusic();
        pauseDialog.show(stage);
    }

    /**
     * One hint is consumed before the logic is asked for a cell. The answer arrives in
     * onHintCellResult, which unlocks the touch that the callers locked.
     */
    private void applyHint() {
        GameSettings.getInstance().useHint();
        ((GameLogic) gameMode).requestUserHint(this::onHintCellResult);
    }

    /**
     * One undo is consumed first, then both players' last turns are read. The board stays locked
     * until the last mark's callback. When either turn is missing or empty, nothing is animated,
     * so touch is unlocked here at once.
     */
    private void applyUndo() {
        GameSettings.getInstance().useUndo();
        TurnRecord compLastTurn = ((GameLogic) gameMode).getComputerLastTurn();
        TurnRecord myLastTurn = ((GameLogic) gameMode).getPlayerLastTurn();

        if (DebugLog.enabled) {
            DebugLog.log("GameScene actOnImgUndo myLastTurn: " + myLastTurn + ", compLastTurn: " + compLastTurn);
        }

        if (compLastTurn != null && myLastTurn != null
                && !compLastTurn.isEmpty() && !myLastTurn.isEmpty()) {

            // Any pair takes priority over any bomb. For example, a computer BombTurn with a
            // player TurnPair goes to animatePairMarks, where the bomb cell gets the plain unit
            // computerMarker and is undone in applyComputerMove at 2 s.
            if (compLastTurn instanceof TurnPair || myLastTurn instanceof TurnPair) {
                animatePairMarks(compLastTurn, myLastTurn);
            } else if (compLastTurn instanceof BombTurn || myLastTurn instanceof BombTurn) {
                animateUndoMarks(compLastTurn, myLastTurn);
            } else {
                animateBothMarks(compLastTurn, myLastTurn);
            }
        } else {
            setControlsTouchable(true, true);
            setBoardTouchable(true);
        }
    }

    /**
     * Names longer than ten characters keep their first eleven: a 14-character name comes back
     * with 11 characters, and a 10-character name is returned unchanged. showPlayerNames calls
     * this only after checking both names for null.
     */
    private String truncateName(String shortName) {
        if (shortName.length() > 10) {
            return shortName.substring(0, 11);
        } else {
            return shortName;
        }
    }

    /**
     * Reached from applyUndo when a turn is a BombTurn and neither is a pair. The computer's turn
     * is undone at 2 s or 2.1 s and the player's at the later delay, whose callback unlocks touch.
     */
    private void animateUndoMarks(TurnRecord firstTurn, TurnRecord secondTurn) {
        // A BombTurn gets one of the three-unit bomb markers, the computer's or the player's.
        // Every branch uses its own overlay, so no marker is scheduled twice in one undo.
        if (firstTurn instanceof BombTurn) {
            showFlyingMark(firstTurn.getMove(), computerBombMarker, 2f,
                    () -> GameScene.this.replayCrossMove(firstTurn));
        } else if (firstTurn instanceof TurnPair) {
            TurnPair turnPair = (TurnPair) firstTurn;
            showFlyingMark(turnPair.getMove(), computerMarker, 2f, GameScene::noopAction);
            showFlyingMark(turnPair.getSecondMove(), computerSecondMarker, 2.1f, () -> GameScene.this.replayNoughtMove(firstTurn));
        } else {
            showFlyingMark(firstTurn.getMove(), computerMarker, 2f, () -> GameScene.this.replayHintMove(firstTurn));
        }

        // Player side uses 2.5 s for a single or bomb cell, and 2.15 s and 2.25 s for a pair. Each
        // is later than the computer's latest delay of 2.1 s, so the unlock always comes last.
        if (secondTurn instanceof BombTurn) {
            showFlyingMark(secondTurn.getMove(), playerBombMarker, 2.5f,
                    () -> GameScene.this.applyOpponentMove(secondTurn));
        } else if (secondTurn instanceof TurnPair) {
            TurnPair secondTurnPair = (TurnPair) secondTurn;
            showFlyingMark(secondTurnPair.getMove(), playerMarker, 2.15f, GameScene::noopOpponent);
            showFlyingMark(secondTurnPair.getSecondMove(), playerSecondMarker, 2.25f, () -> GameScene.this.replayOpponentMove(secondTurn));
        } else {
            showFlyingMark(secondTurn.getMove(), playerMarker, 2.5f,
                    () -> GameScene.this.applyOpponentHint(secondTurn));
        }
    }

    /**
     * Both cells of a pair are covered. The first cell gets an empty callback and the second, 0.1
     * s later, gets the callback that undoes the whole record. Computer marks end at 2 s and 2.1
     * s; player marks end at 2.15 s and 2.25 s, or at 2.5 s for a single player cell.
     */
    private void animatePairMarks(TurnRecord firstTurn, TurnRecord secondTurn) {
        if (firstTurn instanceof TurnPair) {
            TurnPair turnPair = (TurnPair) firstTurn;
            showFlyingMark(turnPair.getMove(), computerMarker, 2f, GameScene::doNothing);
            showFlyingMark(turnPair.getSecondMove(), computerSecondMarker, 2.1f, () -> GameScene.this.applyFirstMove(firstTurn));
        } else {
            showFlyingMark(firstTurn.getMove(), computerMarker, 2f,
                    () -> GameScene.this.applyComputerMove(firstTurn));
        }

        if (secondTurn instanceof TurnPair) {
            TurnPair secondTurnPair = (TurnPair) secondTurn;
            showFlyingMark(secondTurnPair.getMove(), playerMarker, 2.15f, GameScene::noopOpponentHint);
            showFlyingMark(secondTurnPair.getSecondMove(), playerSecondMarker, 2.25f,
                    () -> GameScene.this.applyComputerUndo(secondTurn));
        } else {
            showFlyingMark(secondTurn.getMove(), playerMarker, 2.5f,
                    () -> GameScene.this.applyOpponentUndo(secondTurn));
        }
    }

    /**
     * Single-cell turns on both sides: the computer's turn is undone at 2 s and the player's at
     * 2.5 s. Only the second callback unlocks touch.
     */
    private void animateBothMarks(TurnRecord firstTurn, TurnRecord secondTurn) {
        showFlyingMark(firstTurn.getMove(), computerMarker, 2f, () -> GameScene.this.applySecondMove(firstTurn));
        showFlyingMark(secondTurn.getMove(), playerMarker, 2.5f, () -> GameScene.this.applyUndoneMove(secondTurn));
    }

    /**
     * Centres the hint marker on the suggested tile in tileGroup coordinates. It then unlocks the
     * controls that onHintTapped or an unlock result locked, and redraws the counts.
     */
    private void onHintCellResult(Cell cell) {
        if (DebugLog.enabled) {
            DebugLog.log("GameScene actOnImgHint got result cell " + cell.row + ", " + cell.column);
        }
        TileActor tileActor = tiles[cell.row][cell.column];
        // Centring example: a tile at x = 100 with originX = 30 and a marker 40 wide gives 100 +
        // 30 - 20 = 110, so the marker spans 110 to 150 around x = 130.
        hintMarker.setX(tileActor.getX() + tileActor.getOriginX() - hintMarker.getWidth() / 2f);
        hintMarker.setY(tileActor.getY() + tileActor.getOriginY() - hintMarker.getHeight() / 2f);
        hintMarker.setVisible(true);
        // Adding an actor that already has a parent moves it, so a second hint relocates the one
        // marker instead of adding another.
        tileGroup.addActor(hintMarker);

        setControlsTouchable(true, true);
        setBoardTouchable(true);
        refreshHitsAndUndos();
    }

    /**
     * Returns Unit.INSTANCE because populateButtons takes a Kotlin function that returns Unit.
     */
    private Unit onMenuAction() {
        showMainMenu();
        return Unit.INSTANCE;
    }

    /**
     * Handles the unlock dialog's answer for a hint. A purchase set with the full version or the
     * hint-and-undo item gives a hint and removes both ad overlays from the stage; a set without
     * them only unlocks touch. A true result with no set gives this one hint and hides just the
     * hint overlay, which refreshHitsAndUndos can show again. A false result unlocks touch and
     * gives no hint.
     */
    private void onHintUnlockResult(boolean onUnlockRes, Set<? extends ItemId> purchases) {
        if (DebugLog.enabled) {
            DebugLog.log("GameScene onImageHintWithAd in lambda received onUnlockRes = " + onUnlockRes);
        }

        if (onUnlockRes) {
            if (purchases != null) {
                if (purchases.contains(ItemId.full_version) || purchases.contains(ItemId.unlock_hit_and_undo)) {
                    applyHint();
                    undoAdIcon.remove();
                    hintAdIcon.remove();
                } else {
                    setControlsTouchable(true, true);
                    setBoardTouchable(true);
                }
            } else {
                applyHint();
                hintAdIcon.setVisible(false);
            }
        } else {
            setControlsTouchable(true, true);
            setBoardTouchable(true);
        }
    }

    /**
     * Does nothing at zero hints. Otherwise the board and all controls lock, so no move or second
     * request lands while the hint request is pending; onHintCellResult unlocks them.
     */
    protected void onHintTapped() {
        if (GameSettings.getInstance().getHintsLeft() == 0) {
            return;
        }
        setControlsTouchable(false, false);
        setBoardTouchable(false);
        applyHint();
    }

    /**
     * Uses the same guard and lock as onHintTapped, but the hint waits on the unlock dialog.
     * onHintUnlockResult unlocks touch itself on every path where no hint follows.
     */
    protected void onHintAdTapped() {
        if (GameSettings.getInstance().getHintsLeft() == 0) {
            return;
        }
        setControlsTouchable(false, false);
        setBoardTouchable(false);
        unlockDialog.showFor(UnlockDialog.UnlockType.HINT,
                this::onHintUnlockResult);
    }

    /**
     * Does nothing at zero undos or when the logic reports no undo available. In both cases
     * nothing was locked, so nothing needs unlocking. Otherwise touch stays locked until the undo
     * animation's last callback.
     */
    protected void onUndoTapped() {
        if (DebugLog.enabled) {
            DebugLog.log("GameScene onImageUndo: undosLeft = " + GameSettings.getInstance().getUndosLeft() + ", is undo available=" + ((GameLogic) gameMode).isUndoAvailable());
        }

        if (GameSettings.getInstance().getUndosLeft() == 0) {
            return;
        }

        if (((GameLogic) gameMode).isUndoAvailable()) {
            setControlsTouchable(false, false);
            setBoardTouchable(false);
            applyUndo();
        }
    }

    /**
     * Mirror of onHintUnlockResult for undo. The purchase items remove both overlays, a true
     * result with no set hides only the undo overlay, and every branch without applyUndo unlocks
     * touch itself.
     */
    private void onUndoUnlockResult(boolean res, Set<? extends ItemId> purchases) {
        if (DebugLog.enabled) {
            DebugLog.log("GameScene onImageUndoWithAd in lambda received onUnlockRes = " + res);
        }

        if (res) {
            if (purchases != null) {
                if (purchases.contains(ItemId.full_version) || purchases.contains(ItemId.unlock_hit_and_undo)) {
                    applyUndo();
                    undoAdIcon.remove();
                    hintAdIcon.remove();
                } else {
                    setControlsTouchable(true, true);
                    setBoardTouchable(true);
                }
            } else {
                applyUndo();
                undoAdIcon.setVisible(false);
            }
        } else {
            setControlsTouchable(true, true);
            setBoardTouchable(true);
        }
    }

    /**
     * Undo availability is checked before the dialog opens, so the dialog is not shown for an undo
     * the logic reports as unavailable.
     */
    protected void onUndoAdTapped() {
        if (GameSettings.getInstance().getUndosLeft() == 0) {
            return;
        }

        if (((GameLogic) gameMode).isUndoAvailable()) {
            setControlsTouchable(false, false);
            setBoardTouchable(false);
            unlockDialog.showFor(UnlockDialog.UnlockType.UNDO,
                    this::onUndoUnlockResult);
        }
    }

    /**
     * Switches to the main menu first. For the one-player logic it then works out a result code,
     * which is only logged, and stops the logic's tasks. It also counts the exit in gameOpenCount,
     * requests an interstitial when ads apply, and hides the pause dialog.
     */
    protected void showMainMenu() {
        SoundManager.getInstance().pauseMusic();
        SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
        GameLogic gameLogic = null;
        if (gameMode instanceof GameLogic) {
            gameLogic = (GameLogic) gameMode;
        }
        if (gameLogic != null) {
            boolean isPlayerWon = gameLogic.hasUserWon();
            boolean isTie = gameLogic.isTie();
            boolean isRoundOver = gameMode.isRoundOver();
            // Example: a finished round the user won gives 1, a finished tie gives 0 whatever
            // hasUserWon says, and a round still running gives 3.
            int winner = (isRoundOver ? isTie ? 0 : isPlayerWon ? 1 : 2 : 3); // 0=tie, 1=user won, 2=user lost, 3=round not over
            Gdx.app.debug("xo", "GameScene, onMenuSelected result = " + winner + ", isRoundOver = " + isRoundOver);

            gameLogic.stopTasks();
        }

        GameSettings.getInstance().gameOpenCount++;
        if (GameSettings.getInstance().shouldShowAds()) {
            ServiceManager.getInstance().serviceApi.requestAd(AdType.INTERSTITIAL, true);
        }
        pauseDialog.hide();
    }

    /**
     * Hides the first-time trophy arrow, then restarts. A round still in progress goes through
     * awardScore and the label update before the restart; a finished round restarts as it is. In
     * one-player mode, finishComputerTurn then resets the hint and undo allowances.
     */
    public void onNewGameSelected() {
        Gdx.app.debug("xo", "GameScene, onNewSelected");
        if (GameSettings.getInstance().isFirstTimePlayingGame) {
            toggleWinTrophy(false);
        }

        if (gameMode.isRoundOver()) {
            gameMode.startRound(false);
        } else {
            gameMode.awardScore();
            gameMode.updateScoreLabels();
            gameMode.startRound(false);
        }

        if (GameSettings.getInstance().getGameMode() == GameSettings.GameMode.ONE_PLAYER) {
            finishComputerTurn();
        }
    }

    /**
     * Takes the ad overlays off the stage and lets the plain icons take taps again. The null
     * checks cover modes and ad-free builds that never made these actors.
     */
    public void clearIconHighlights() {
        if (undoAdIcon != null) undoAdIcon.remove();
        if (hintAdIcon != null) hintAdIcon.remove();
        if (undoIcon != null) undoIcon.setTouchable(Touchable.enabled);
        if (hintIcon != null) hintIcon.setTouchable(Touchable.enabled);
    }

    /**
     * Sets the number shown by showScorePopup; the label stays hidden until that call.
     */
    public void setPopupScore(int popupScore) {
        scorePopupLabel.setText(popupScore);
    }

    /**
     * Header band holding, from left to right, the cross icon, player 1's label, the centre label,
     * player 2's label and the nought icon. The labels start at 0 and show scores, or names after
     * showPlayerNames.
     */
    protected Table buildScoreTable() {
        Table tb = new Table();
        tb.setSize(ScreenLayout.referenceWidth, ScreenLayout.getInstance().keyboardHeight + 60);
        tb.setX(0);
        // The band's bottom sits keyboardHeight + bottomOffset below the top, and its height is
        // keyboardHeight + 60. With bottomOffset 20, its top therefore sits 40 units above the
        // reference height.
        tb.setY(ScreenLayout.referenceHeight - ScreenLayout.getInstance().keyboardHeight - ScreenLayout.getInstance().bottomOffset);
        tb.setOrigin(Align.center);
        tb.align(Align.bottom);

        Color boardColor = theme.backgroundColor();
        boardColor.a = theme.backgroundAlpha();

        // 1x1 pixmap stretched as the panel background
        Pixmap.Format format = Pixmap.Format.RGBA8888;
        // A 1x1 texture stretched by TextureRegionDrawable gives a solid background in the theme
        // colour. Blending.None writes the colour's alpha straight into the pixel instead of
        // blending it over the pixmap's empty start.
        Pixmap boardTex = new Pixmap(1, 1, format);
        boardTex.setColor(boardColor);
        boardTex.setFilter(Pixmap.Filter.NearestNeighbour);
        boardTex.setBlending(Pixmap.Blending.None);
        boardTex.fill();
        boardTex.drawRectangle(0, 0, boardTex.getWidth(), boardTex.getHeight());
        // The texture goes into disposables so it is released with the scene. The pixmap is
        // disposed right after, once the texture has been made from it.
        Texture a = new Texture(boardTex, format, false);
        disposables.add(a);
        TextureRegionDrawable bg = new TextureRegionDrawable(new TextureRegion(a));
        boardTex.dispose();
        tb.setBackground(bg);

        Label.LabelStyle style = new Label.LabelStyle();

        style.font = theme.smallFont();

        TextureRegion xSprite = GameSettings.getInstance().getSelectedSet().crossRegion;
        TextureRegion oSprite = GameSettings.getInstance().getSelectedSet().noughtRegion;

        Actor crossImage = new Image(xSprite);
        crossImage.setSize(ScreenLayout.getInstance().cardWidth, ScreenLayout.getInstance().cardWidth);
        Actor noughtImage = new Image(oSprite);
        noughtImage.setSize(ScreenLayout.getInstance().cardWidth, ScreenLayout.getInstance().cardWidth);
        player1NameLabel = new Label("0", style);
        player1NameLabel.setFontScale(FontScales.scoreScale);
        player1NameLabel.setColor(Color.valueOf(theme.crossColor));
        centerLabel = new Label("0", style);
        centerLabel.setFontScale(FontScales.scoreScale);
        centerLabel.setColor(Color.valueOf(theme.drawColor));
        player2NameLabel = new Label("0", style);
        player2NameLabel.setFontScale(FontScales.scoreScale);
        player2NameLabel.setColor(Color.valueOf(theme.noughtColor));
        // Both name labels are uniform, so they get equal widths and the expanding centre label
        // stays centred between them.
        tb.add(crossImage).width(ScreenLayout.getInstance().cardWidth).height(ScreenLayout.getInstance().cardWidth).left().padLeft(20);
        tb.add(player1NameLabel).left().uniform().padLeft(30);
        tb.add(centerLabel).expandX().height(ScreenLayout.getInstance().cardWidth).center();
        tb.add(player2NameLabel).right().uniform().padRight(30);
        tb.add(noughtImage).width(ScreenLayout.getInstance().cardWidth).height(ScreenLayout.getInstance().cardWidth).right().padRight(20);
        return tb;
    }

    /**
     * End-of-round dialog with a message, the wins-draws-wins table, and menu and continue buttons
     * that close it and call their callback with null. A call made while the dialog is already on
     * the stage does nothing, so two quick game ends cannot stack it.
     */
    public void showDialog(String message, Color color, CallbackResult<Void> onMenu, CallbackResult<Void> onContinue) {
        if (confirmDialog.hasParent()) return;
        // The one dialog is shown again at a later game end: the rows and buttons it showed go.
        confirmDialog.getContentTable().clearChildren();
        confirmDialog.getButtonTable().clearChildren();

        SoundManager.getInstance().pauseMusic();

        // Right-to-left text is wrapped by hand and the label's own wrapping is turned off. Arabic
        // and Persian wrap at 23 characters with padding 20; other right-to-left languages wrap at
        // 15 with the default padding 30.
        int labelPadding = 30;
        if (Localizer.isRtl()) {
            if (Localizer.getLanguage() == Localizer.Language.AR || Localizer.getLanguage() == Localizer.Language.FA) {
                message = Localizer.wrapText(message, 23, false);
                labelPadding = 20;
            } else {
                message = Localizer.wrapText(message, 15, false);
            }
        }

        Label lb = new Label(message, skin);
        lb.setFontScale(FontScales.dialogScale);
        lb.setColor(color);
        lb.setAlignment(Align.center);
        lb.setWrap(!Localizer.isRtl());
        lb.setOrigin(Align.center);

        // The message label takes the vs table's width so the two rows line up.
        Actor aTable = buildVsTable(gameMode.getScores());
        lb.setWidth(aTable.getWidth());

        confirmDialog.getContentTable().add(lb).center().padTop(labelPadding).padBottom(labelPadding).width(confirmDialog.getWidth()).expandX().row();
        confirmDialog.getContentTable().add(aTable).width(aTable.getWidth()).height(aTable.getHeight()).center().row();

        Label buttonNo = new Label(Localizer.get("menu"), skin);
        buttonNo.setFontScale(FontScales.buttonScale);
        buttonNo.setOrigin(Align.center);
        buttonNo.setAlignment(Align.center);
        buttonNo.setColor(Color.valueOf(theme.accentColor));
        // Acts on press: plays the click, cancels and detaches the dialog, then calls onMenu.
        buttonNo.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                buttonNo.addAction(seq);
                SoundManager.getInstance().playMenuClick();
                confirmDialog.cancel();
                confirmDialog.remove();

                onMenu.onResult(null);
                return true;
            }
        });

        Label buttonYes = new Label(Localizer.get("continue"), skin);
        buttonYes.setOrigin(Align.center);
        buttonYes.setAlignment(Align.center);
        buttonYes.setFontScale(FontScales.buttonScale);
        buttonYes.setColor(Color.valueOf(theme.continueColor));
        buttonYes.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                buttonYes.addAction(seq);
                SoundManager.getInstance().playMenuClick();
                confirmDialog.cancel();
                confirmDialog.remove();

                onContinue.onResult(null);
                return true;
            }
        });

        // A new 1x1 texture for the button row is made on every call and kept in disposables, so
        // each dialog shown adds one texture until the scene releases them.
        Pixmap.Format format = Pixmap.Format.RGBA8888;
        Pixmap boardTex = new Pixmap(1, 1, format);
        boardTex.setColor(Color.valueOf("#121212"));
        boardTex.setFilter(Pixmap.Filter.NearestNeighbour);
        boardTex.fill();
        boardTex.drawRectangle(0, 0, boardTex.getWidth(), boardTex.getHeight());
        Texture a = new Texture(boardTex, format, false);
        disposables.add(a);
        TextureRegionDrawable bg = new TextureRegionDrawable(new TextureRegion(a));
        boardTex.dispose();
        confirmDialog.getButtonTable().setBackground(bg);

        confirmDialog.getButtonTable().padBottom(6);

        // Right-to-left layouts mirror the order and put continue on the left. Each button takes
        // half the dialog width.
        if (Localizer.isRtl()) {
            confirmDialog.getButtonTable().add(buttonYes).left().pad(6).width(ScreenLayout.getInstance().dialogWidth / 2);
            confirmDialog.getButtonTable().add(buttonNo).right().pad(6).width(ScreenLayout.getInstance().dialogWidth / 2);
        } else {
            confirmDialog.getButtonTable().add(buttonNo).left().pad(6).width(ScreenLayout.getInstance().dialogWidth / 2);
            confirmDialog.getButtonTable().add(buttonYes).right().pad(6).width(ScreenLayout.getInstance().dialogWidth / 2);
        }

        confirmDialog.show(getStage());
    }

    /**
     * Two rows of three uniform cells: the cross icon, VS and the nought icon, then scores[0],
     * scores[1] and scores[2] coloured as cross, draw and nought. The array needs at least three
     * entries. When showDialog adds the table as a cell, the cell layout sets its final position.
     */
    protected Table buildVsTable(int[] scores) {
        Table boardContainer = new Table();
        boardContainer.setSize(260, 80);
        boardContainer.setX((ScreenLayout.referenceWidth - boardContainer.getWidth()) / 2f);
        boardContainer.setY(ScreenLayout.getInstance().vsTableY);

        Label.LabelStyle style = new Label.LabelStyle();
        style.font = theme.smallFont();
        TextureRegion xSprite = GameSettings.getInstance().getSelectedSet().crossRegion;
        TextureRegion oSprite = GameSettings.getInstance().getSelectedSet().noughtRegion;

        Actor crossImage = new Image(xSprite);
        crossImage.setSize(ScreenLayout.getInstance().vsIconSize, ScreenLayout.getInstance().vsIconSize);
        boardContainer.add(crossImage).uniform().width(ScreenLayout.getInstance().vsIconSize).height(ScreenLayout.getInstance().vsIconSize).center();
        Label vs = new Label("VS", style);
        vs.setFontScale(0.55f);
        vs.setColor(Color.valueOf(theme.vsColor));
        vs.setAlignment(Align.center);
        boardContainer.add(vs).uniform().width(ScreenLayout.getInstance().vsIconSize).height(ScreenLayout.getInstance().vsIconSize).expandX().center();
        Actor noughtImage = new Image(oSprite);
        noughtImage.setSize(ScreenLayout.getInstance().vsIconSize, ScreenLayout.getInstance().vsIconSize);
        boardContainer.add(noughtImage).uniform().width(ScreenLayout.getInstance().vsIconSize).height(ScreenLayout.getInstance().vsIconSize).center().row();

        Label crossWinsLabel = new Label("" + scores[0], style);
        crossWinsLabel.setFontScale(FontScales.hitScale);
        crossWinsLabel.setColor(Color.valueOf(theme.crossColor));
        crossWinsLabel.setAlignment(Align.center);
        boardContainer.add(crossWinsLabel).height(ScreenLayout.getInstance().vsIconSize).padTop(10).center().uniform();

        Label drawsLabel = new Label("" + scores[1], style);
        drawsLabel.setFontScale(FontScales.hitScale);
        drawsLabel.setColor(Color.valueOf(theme.drawColor));
        boardContainer.add(drawsLabel).height(ScreenLayout.getInstance().vsIconSize).padTop(10).center().uniform();

        Label noughtWinsLabel = new Label("" + scores[2], style);
        noughtWinsLabel.setFontScale(FontScales.hitScale);
        noughtWinsLabel.setColor(Color.valueOf(theme.noughtColor));
        noughtWinsLabel.setAlignment(Align.center);
        boardContainer.add(noughtWinsLabel).height(ScreenLayout.getInstance().vsIconSize).padTop(10).center().uniform();

        return boardContainer;
    }

    /**
     * Buttons are the bottom panel's menu and new-game images; icons are undo, hint and their ad
     * overlays, skipped when they were not built. Every call in this class passes the same value
     * for both arguments.
     */
    public void setControlsTouchable(boolean buttonsEnabled, boolean iconsEnabled) {
        newGameButton.setTouchable(buttonsEnabled ? Touchable.enabled : Touchable.disabled);
        menuButton.setTouchable(buttonsEnabled ? Touchable.enabled : Touchable.disabled);

        if (undoIcon != null) undoIcon.setTouchable(iconsEnabled ? Touchable.enabled : Touchable.disabled);
        if (hintIcon != null) hintIcon.setTouchable(iconsEnabled ? Touchable.enabled : Touchable.disabled);

        if (undoAdIcon != null) undoAdIcon.setTouchable(iconsEnabled ? Touchable.enabled : Touchable.disabled);
        if (hintAdIcon != null) hintAdIcon.setTouchable(iconsEnabled ? Touchable.enabled : Touchable.disabled);
    }

    /**
     * Making tileGroup untouchable blocks taps on every tile and grid line at once, since all of
     * them are its children.
     */
    public synchronized void setBoardTouchable(boolean value) {
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.debug("xo", "GameScene, setTouchGameBoard = " + value);
        }
        tileGroup.setTouchable(value ? Touchable.enabled : Touchable.disabled);
    }

    /**
     * Centres the explosion on the tile's centerX and centerY, grows it from a quarter size to
     * full with an elastic curve over duration milliseconds, then hides and detaches it. For
     * example, duration 600 gives a 0.6 s grow. The image goes into tileGroup, the same parent as
     * the tile whose centre it uses.
     */
    public void showBombBlow(final int row, final int col, int duration) {
        Gdx.app.debug("xo", "GameScene showBombBlow r,c = " + row + ", " + col);
        TileActor t = tiles[row][col];
        explosionImage.setPosition(t.centerX - explosionImage.getWidth() / 2f, t.centerY - explosionImage.getHeight() / 2f);
        explosionImage.setTouchable(Touchable.disabled);
        explosionImage.setScale(0.25f);
        explosionImage.setVisible(true);
        tileGroup.addActor(explosionImage);
        explosionImage.addAction(Actions.sequence(Actions.scaleTo(1, 1, duration / 1000f, Interpolation.elastic), Actions.run(() -> hideBombImage())));
    }

    private void hideBombImage() {
        explosionImage.setVisible(false);
        tileGroup.removeActor(explosionImage);
    }

    /**
     * Scheduled eight seconds after buildActionButtons runs.
     */
    private void removeUndoButton() {
        undoButton.clearActions();
        undoButton.remove();
    }

    /**
     * The hint button's timer also takes down the table that holds both captions.
     */
    private void removeHintButton() {
        hintButton.clearActions();
        hintButton.remove();
        actionTable.setVisible(false);
        actionTable.remove();
    }

    /**
     * Only the narrow layout's line, which sits over the header, is removed; in wide layouts it
     * stays by the menu button.
     */
    public void removeWinLine() {
        if (winLineTable != null && !LayoutFlags.instance.isWide()) {
            winLineTable.remove();
        }
    }

    /**
     * Does nothing when the marker is not on the board.
     */
    public void hideHintMarker() {
        if (hintMarker.hasParent()) {
            hintMarker.clearActions();
            hintMarker.remove();
        }
    }

    /**
     * Runs when a marker's delay ends: it clears the marker's actions, hides and detaches it, then
     * runs onFinished, so each undo happens as its mark disappears.
     */
    private static void finishFlyingMark(ColorBlock marker, Runnable onFinished) {
        marker.clearActions();
        marker.setVisible(false);
        marker.remove();
        onFinished.run();
    }

    /**
     * Centres the marker on the move's tile, shows it, and runs finishFlyingMark after delay
     * seconds. With delay 2, the cell stays covered for two seconds before its turn is undone.
     */
    private void showFlyingMark(Move2 origin, ColorBlock marker, float delay, Runnable onFinished) {
        TileActor tileActor = tiles[origin.getRow()][origin.getCol()];
        marker.setX(tileActor.getX() + tileActor.getOriginX() - marker.getWidth() / 2f);
        marker.setY(tileActor.getY() + tileActor.getOriginY() - marker.getHeight() / 2f);
        marker.setVisible(true);
        marker.addAction(Actions.sequence(
                Actions.delay(delay),
                Actions.run(() -> finishFlyingMark(marker, onFinished))
        ));
        tileGroup.addActor(marker);
    }

    /**
     * Computer bomb callback at 2 s in animateUndoMarks. Touch stays locked for the player's later
     * callback.
     */
    private void replayCrossMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);
    }

    /**
     * Empty callback for a computer pair's first mark. The record is undone once, by the second
     * mark's callback.
     */
    private static void noopAction() {
    }

    /**
     * Computer pair callback at 2.1 s in animateUndoMarks. Touch stays locked.
     */
    private void replayNoughtMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);
    }

    /**
     * Single computer cell callback at 2 s in animateUndoMarks.
     */
    private void replayHintMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);
    }

    /**
     * Player bomb callback at 2.5 s. It undoes the turn, then unlocks touch and redraws the
     * counts.
     */
    private void applyOpponentMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);

        setControlsTouchable(true, true);
        setBoardTouchable(true);
        refreshHitsAndUndos();
    }

    /**
     * Empty callback for a player pair's first mark in animateUndoMarks.
     */
    private static void noopOpponent() {
    }

    /**
     * Single player cell callback at 2.5 s in animateUndoMarks. It is the last step, so it unlocks
     * touch.
     */
    private void applyOpponentHint(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);

        setControlsTouchable(true, true);
        setBoardTouchable(true);
        refreshHitsAndUndos();
    }

    /**
     * Single player cell callback at 2.5 s in animatePairMarks. It unlocks touch after the undo.
     */
    private void applyOpponentUndo(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);

        setControlsTouchable(true, true);
        setBoardTouchable(true);
        refreshHitsAndUndos();
    }

    /**
     * Player pair callback at 2.25 s in animateUndoMarks, which follows the computer's 2.1 s at
     * the latest, so it unlocks touch.
     */
    private void replayOpponentMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);

        setControlsTouchable(true, true);
        setBoardTouchable(true);
        refreshHitsAndUndos();
    }

    /**
     * Empty callback for a player pair's first mark in animatePairMarks.
     */
    private static void noopOpponentHint() {
    }

    /**
     * Single computer cell callback at 2 s in animatePairMarks. Touch stays locked.
     */
    private void applyComputerMove(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);
    }

    /**
     * Player pair callback at 2.25 s in animatePairMarks. It is the last of that animation, so it
     * unlocks touch.
     */
    private void applyComputerUndo(TurnRecord turn) {
        ((GameLogic) gameMode).undoTurn(turn);

        setControlsTouchable(true, true);
        setBoardTouchable(true);
        refreshHitsAndUndos();
    }

    /**
     * Reverses showPlayerNames' smaller font and puts the three header labels back to 0.
     */
    public void resetScores() {
        player1NameLabel.setFontScale(FontScales.scoreScale);
        player2NameLabel.setFontScale(FontScales.scoreScale);
        player1NameLabel.setText("0");
        player2NameLabel.setText("0");
        centerLabel.setText("0");
    }

    /**
     * Captions above the undo and hint icons: the undo caption is header-coloured with white text
     * and the hint caption hint-coloured with black text. They take no touches and are removed
     * after eight seconds. undoIcon must exist, since its top sets the row's y.
     */
    protected void buildActionButtons() {
        int buttonWidth = ScreenLayout.actionButtonWidth;
        int buttonHeight = ScreenLayout.actionButtonHeight;
        Pixmap.Format format = Pixmap.Format.RGBA8888;
        Pixmap entryTex = new Pixmap(buttonWidth, buttonHeight, format);
        entryTex.setColor(Color.valueOf(theme.headerColor));
        entryTex.setFilter(Pixmap.Filter.NearestNeighbour);
        entryTex.setBlending(Pixmap.Blending.None);
        entryTex.fill();
        entryTex.drawRectangle(0, 0, entryTex.getWidth(), entryTex.getHeight());

        Texture a = new Texture(entryTex, format, false);
        disposables.add(a);
        TextureRegionDrawable backDk = new TextureRegionDrawable(new TextureRegion(a));
        entryTex.dispose();

        TextButton.TextButtonStyle tbs = new TextButton.TextButtonStyle();
        tbs.up = backDk;
        tbs.font = theme.buttonFont();
        tbs.fontColor = Color.WHITE;

        Pixmap buttonBackTex = new Pixmap(buttonWidth, buttonHeight, format);
        buttonBackTex.setColor(Color.valueOf(theme.hintButtonColor));
        buttonBackTex.setFilter(Pixmap.Filter.NearestNeighbour);
        buttonBackTex.setBlending(Pixmap.Blending.None);
        buttonBackTex.fill();
        buttonBackTex.drawRectangle(0, 0, buttonBackTex.getWidth(), buttonBackTex.getHeight());
        Texture aa = new Texture(buttonBackTex, format, false);
        disposables.add(aa);
        TextureRegionDrawable backDk2 = new TextureRegionDrawable(new TextureRegion(aa));
        buttonBackTex.dispose();

        TextButton.TextButtonStyle tbs2 = new TextButton.TextButtonStyle();
        tbs2.up = backDk2;
        tbs2.font = theme.buttonFont();
        tbs2.fontColor = Color.BLACK;

        actionTable = new Table();
        actionTable.center();
        // A new Table has width 0 here, so x is half the reference width.
        actionTable.setX(ScreenLayout.referenceWidth / 2 - actionTable.getWidth());
        actionTable.setY(undoIcon.getY() + undoIcon.getHeight() + 16);
        actionTable.setHeight(buttonHeight);
        actionTable.setTouchable(Touchable.disabled);
        stage.addActor(actionTable);

        undoButton = new TextButton(Localizer.get("undo"), tbs);
        undoButton.setTransform(true);
        undoButton.setOrigin(Align.center);
        undoButton.getLabel().setOrigin(Align.center);
        undoButton.getLabel().setFontScale(FontScales.undoButtonScale);
        undoButton.setTouchable(Touchable.disabled);
        actionTable.add(undoButton).pad(6).uniform().fill();

        hintButton = new TextButton(Localizer.get("hint"), tbs2);
        hintButton.setTransform(true);
        hintButton.setOrigin(Align.center);
        hintButton.getLabel().setOrigin(Align.center);
        hintButton.getLabel().setFontScale(FontScales.hintButtonScale);
        hintButton.setTouchable(Touchable.disabled);
        actionTable.add(hintButton).pad(6).uniform().fill().row();

        // Actions.delay takes seconds, so the captions stay for eight seconds.
        SequenceAction rem = Actions.sequence(Actions.delay(8), Actions.run(this::removeUndoButton));
        undoButton.addAction(rem);
        SequenceAction rem2 = Actions.sequence(Actions.delay(8), Actions.run(this::removeHintButton));
        hintButton.addAction(rem2);
    }

    /**
     * Stops showScorePopup mid-animation and leaves the label hidden at normal scale.
     */
    public void hidePopup() {
        scorePopupLabel.setVisible(false);
        scorePopupLabel.setScale(1f);
        scorePopupLabel.clearActions();
    }

    /**
     * Shows the text for about 1.3 s: a 0.2 s scale to normal, a 1 s hold and a 0.1 s fade, after
     * which it hides the banner and drops its actions. Errors are logged, not thrown.
     */
    public synchronized void showMessage(String message) {
        Gdx.app.debug("xo", "GameScene showMsg");
        try {
            Runnable hideMsgRunnable = new Runnable() {
                @Override
                public void run() {
                    messageButton.setVisible(false);
                    messageButton.clearActions();
                }
            };

            SequenceAction msgAction = new SequenceAction(
                    Actions.scaleTo(1, 1, 0.2f, Interpolation.linear),
                    Actions.delay(1),
                    Actions.fadeOut(0.1f),
                    Actions.run(hideMsgRunnable));
            messageButton.setText(message);
            // Alpha is set back to 1 because the previous message ended faded out.
            messageButton.getColor().a = 1;
            messageButton.setVisible(true);
            messageButton.addAction(msgAction);
        } catch (Exception e) {
            Gdx.app.error("xo", "", e);
        }
    }

    /**
     * Lays a rows-by-cols grid of tiles in tileGroup, each centred in its cell. It then adds one
     * tap listener for the whole group, and draws the grid lines after the tiles so they sit on
     * top.
     */
    protected void buildBoard() {
        int boardSize = ScreenLayout.getInstance().getBoardSizePx();
        int backHeight = ScreenLayout.getInstance().getBoardHeightFactor();

        float boardX = (ScreenLayout.referenceWidth - boardSize) / 2;
        // The board is centred vertically, then raised by iconSize.
        float boardY = ScreenLayout.referenceHeight / 2 - backHeight / 2 + ScreenLayout.getInstance().iconSize;
        Color boardBackColor = Color.valueOf(theme.boardColor);
        boardBackColor.a = theme.boardAlpha();
        ColorBlock background = new ColorBlock(boardX, boardY, boardSize, backHeight, boardBackColor);
        disposables.add(background);
        // The background block supplies only the board bounds; it is not made visible here.
        background.setVisible(false);
        stage.addActor(background);

        tiles = new TileActor[Board.rows][Board.cols];
        tileGroup = new Group();
        tileGroup.setPosition(background.getX(), background.getY());
        tileGroup.setSize(background.getWidth(), background.getHeight());
        tileGroup.setBounds(background.getX(), background.getY(), background.getWidth(), background.getHeight());

        // Example: boardSize 600 and 3 columns give cellWidth 200, so tile centres fall at x =
        // 100, 300 and 500.
        float cellWidth = (float) boardSize / Board.cols;
        float cellHeight = (float) backHeight / Board.rows;
        // startY begins half a cell below the top edge, so row 0 is the top row.
        float startY = backHeight - cellHeight / 2;
        float tileSize = ScreenLayout.getInstance().getBoardUnit();

        for (int r = 0; r < Board.rows; r++) {
            float startX = cellWidth / 2;
            for (int c = 0; c < Board.cols; c++) {
                tiles[r][c] = new TileActor(gameMode, r, c, startX, startY, tileSize, tileSize);
                tileGroup.addActor(tiles[r][c]);
                startX += cellWidth;
            }
            startY -= cellHeight;
        }

        // A single listener on the group maps the touch point to a cell and calls that tile's
        // onTap. Tapping the board also dismisses the first-time line banner.
        tileGroup.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.debug("xo", "groupTiles touch x = " + x + ", y = " + y);
                if (GameSettings.getInstance().isFirstTimePlayingBigBoard) {
                    showLineWin(false);
                }

                // Example with cellHeight 200 and 3 rows: y = 450 gives (int) 2.25 = 2, so r = 3 -
                // 1 - 2 = 0, the top row. Indices that fall outside the array are caught and
                // logged.
                int c = (int) (x / cellWidth);
                int r = Board.rows - 1 - (int) (y / cellHeight);
                try {
                    tiles[r][c].onTap();
                } catch (ArrayIndexOutOfBoundsException e) {
                    Gdx.app.error("xo", "", e);
                }
                Gdx.app.debug("xo", "groupTiles touch row = " + r + ", col = " + c);
                // Returning false means the group does not claim the touch, so it gets no touchUp
                // or drag events for it.
                return false;
            }
        });
        stage.addActor(tileGroup);

        float verPivotY = backHeight / 2;

        // The array holds cols - 1 vertical lines first, then rows - 1 horizontal ones. A 3x3
        // board has 4 lines: indices 0 and 1 vertical at x = cellWidth and 2 * cellWidth, indices
        // 2 and 3 horizontal.
        RotatableImage[] lines = new RotatableImage[(Board.rows + Board.cols - 2)];
        float verticalLineX = 0;
        for (int i = 0; i < Board.cols - 1; i++) {
            verticalLineX += cellWidth;
            RotatableImage lineVer = new RotatableImage(true, verticalLineX, verPivotY, backHeight, 8);
            lines[i] = lineVer;
            tileGroup.addActor(lineVer);
        }

        float horPivotX = boardSize / 2;
        float horizontalLineY = 0;
        for (int i = Board.cols - 1; i < Board.rows + Board.cols - 2; i++) {
            horizontalLineY += cellHeight;
            RotatableImage lineHor = new RotatableImage(false, horPivotX, horizontalLineY, boardSize, 8);
            lines[i] = lineHor;
            tileGroup.addActor(lineHor);
        }
    }

    /**
     * With true, it shows an arrow and a pulsing N-in-a-line label next to the win line; with
     * false, it removes both. It does nothing without the arrow region or before buildWinLine has
     * run.
     */
    protected void showLineWin(boolean show) {
        if (ResourcesManager.getInstance().arrowDownRegion == null || winLineTable == null) {
            return;
        }

        if (show) {
            winIcon = new Image(ResourcesManager.getInstance().arrowDownRegion);
            winIcon.setSize(ScreenLayout.getInstance().cardGap / 3.5f, ScreenLayout.getInstance().cardHeightA / 3.5f);
            winIcon.setX(ScreenLayout.referenceWidth / 2 - winIcon.getWidth() / 2);
            winIcon.setY(winLineTable.getY() + winLineTable.getHeight());
            stage.addActor(winIcon);

            Label.LabelStyle style = new Label.LabelStyle();
            style.font = theme.titleFont();
            String s = Localizer.get("game_in_a_line_wins");
            // The localized text may hold a # slot for the count. With 5 points to win the slot
            // reads 5; text without a slot gets the count prefixed with a space.
            if (s.contains("#")) {
                s = s.replace("#", "" + GameSettings.getInstance().getPointsToWin());
            } else {
                s = Localizer.concat("" + GameSettings.getInstance().getPointsToWin(), " ", Localizer.get("game_in_a_line_wins"));
            }
            winLabel = new Label(s, style);
            winLabel.setColor(Color.valueOf(theme.winLineColor));
            winLabel.setFontScale(FontScales.winScale);
            winLabel.setAlignment(Align.center);
            winLabel.setOrigin(Align.center);
            winLabel.setTouchable(Touchable.disabled);
            winLabel.setX(ScreenLayout.referenceWidth / 2 - winLabel.getWidth() / 2);
            winLabel.setY(winIcon.getY() + winIcon.getHeight() - winLabel.getHeight() / 4);
            winLabel.addAction(Actions.forever(Actions.sequence(
                    Actions.scaleTo(1.2f, 1.2f, 1), Actions.scaleTo(1, 1, 1))));
            stage.addActor(winLabel);

            // Narrow layouts put the line over the header, so the arrow is turned upside down,
            // moved to the line's y and hidden, and the label moves below the line.
            if (!LayoutFlags.instance.isWide()) {
                winIcon.setRotation(-180);
                winIcon.setY(winLineTable.getY());
                winIcon.setVisible(false);
                winLabel.setY(winIcon.getY() - winIcon.getHeight() - winLabel.getHeight() / 4);
            }
        } else {
            if (winLabel == null) {
                return;
            }
            // Clearing the flag stops the board's tap handler and showRoundStart from calling this
            // again.
            GameSettings.getInstance().isFirstTimePlayingBigBoard = false;
            winLabel.clearActions();
            winLabel.setVisible(false);
            winLabel.remove();
            winIcon.setVisible(false);
            winIcon.remove();
        }
    }

    /**
     * computeCardSizes runs before the explosion size is read from ScreenLayout. The image joins
     * tileGroup only while showBombBlow plays.
     */
    protected void buildBombImage() {
        ScreenLayout.getInstance().computeCardSizes();

        explosionImage = new Image(ResourcesManager.getInstance().bombBlowRegion);
        explosionImage.setWidth(ScreenLayout.getInstance().explosionWidth);
        explosionImage.setHeight(ScreenLayout.getInstance().explosionHeight);
        explosionImage.setOrigin(Align.center);
        explosionImage.setVisible(false);
    }

    /**
     * Replaces the header scores with names when both the user id and the opponent name are set.
     * The user's name goes on the side they play: with side CROSS it is on the left, under the
     * cross icon, and the opponent's name is on the right.
     */
    protected void showPlayerNames() {
        Gdx.app.debug("xo", "GameScene showPlayerUsernames username = " + GameSettings.getInstance().getUserId() + ", opponent name = " + GameSettings.getInstance().playerName);
        if (GameSettings.getInstance().getUserId() == null || GameSettings.getInstance().playerName == null) {
            return;
        }
        player1NameLabel.setFontScale(FontScales.baseScale - 0.05f);
        player2NameLabel.setFontScale(FontScales.baseScale - 0.05f);
        centerLabel.setText("-");
        player1NameLabel.setText(truncateName(GameSettings.getInstance().getSide() == GameSettings.Side.CROSS ?
                GameSettings.getInstance().getUserId() : GameSettings.getInstance().playerName));
        player2NameLabel.setText(truncateName(GameSettings.getInstance().getSide() == GameSettings.Side.NOUGHT ?
                GameSettings.getInstance().getUserId() : GameSettings.getInstance().playerName));
    }

    /**
     * Bottom panel with the menu image, which opens the pause dialog, and the new-game image at
     * 70% opacity, which calls onNewGameSelected. Both give a quick shrink-and-return pulse on
     * press.
     */
    protected void buildBottomPanel() {
        Color boardColor = theme.backgroundColor();
        Gdx.app.debug("xo", "GameScene: btm panel color = " + boardColor.toString() + ", a = " + boardColor.a);
        bottomPanel = new ColorBlock(0, ScreenLayout.getInstance().accumulatedY,
                ScreenLayout.referenceWidth, ScreenLayout.getInstance().labelWidth + ScreenLayout.getInstance().baseOffset, boardColor);
        disposables.add(bottomPanel);
        stage.addActor(bottomPanel);

        TextureRegion settingsRegion = ResourcesManager.getInstance().settingsRegion;
        menuButton = new Image(settingsRegion);
        menuButton.setSize(ScreenLayout.getInstance().dividerBottom, ScreenLayout.getInstance().dividerBottom);

        menuButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playMenuClick();
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                menuButton.addAction(seq);
                showPauseDialog();
                return true;
            }
        });

        TextureRegion newBoardRegion = ResourcesManager.getInstance().newBoardRegion;
        newGameButton = new Image(newBoardRegion);
        newGameButton.setSize(ScreenLayout.getInstance().panelTop, ScreenLayout.getInstance().panelTop);
        newGameButton.getColor().a = 0.7f;

        newGameButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playMenuClick();
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                newGameButton.addAction(seq);
                onNewGameSelected();
                return true;
            }
        });

        // Right-to-left layouts swap the two images' sides.
        if (Localizer.isRtl()) {
            menuButton.setPosition(ScreenLayout.referenceWidth - menuButton.getWidth() - ScreenLayout.getInstance().labelGap, ScreenLayout.getInstance().panelBottom);
            newGameButton.setPosition(ScreenLayout.getInstance().labelGap, ScreenLayout.getInstance().panelBottom);
        } else {
            menuButton.setPosition(ScreenLayout.getInstance().labelGap, ScreenLayout.getInstance().panelBottom);
            newGameButton.setPosition(ScreenLayout.referenceWidth - newGameButton.getWidth() - ScreenLayout.getInstance().labelGap, ScreenLayout.getInstance().panelBottom);
        }

        stage.addActor(menuButton);
        stage.addActor(newGameButton);
    }

    /**
     * Grows the label from 0.1 to 30 times its size in half a second with a bounce-in curve, then
     * hides it. hidePopup resets the scale.
     */
    public void showScorePopup() {
        scorePopupLabel.setScale(0.1f);
        scorePopupLabel.setVisible(true);
        scorePopupLabel.addAction(Actions.sequence(Actions.scaleTo(30, 30, 0.5f, Interpolation.bounceIn), Actions.hide()));
    }

    /**
     * With true, it shows a slanted arrow by the new-game image that bobs until hidden, mirrored
     * for right-to-left. With false, it removes the arrow and clears the first-time game flag so
     * onNewGameSelected stops calling this.
     */
    public void toggleWinTrophy(boolean visible) {
        if (ResourcesManager.getInstance().arrowDownRegion == null) {
            return;
        }

        if (visible) {
            // A copy of the shared region, which showLineWin draws as it is: mirrored only for RTL.
            TextureRegion sprite = new TextureRegion(ResourcesManager.getInstance().arrowDownRegion);
            if (Localizer.isRtl()) {
                sprite.flip(true, false);
            }
            winIcon = new Image(sprite);
            winIcon.setSize(ScreenLayout.getInstance().cardGap, ScreenLayout.getInstance().cardHeightA);
            if (Localizer.isRtl()) {
                winIcon.setRotation(-45);
                winIcon.setX(newGameButton.getX() + 16);
                winIcon.setY(newGameButton.getY() + newGameButton.getHeight());
            } else {
                winIcon.setRotation(45);
                winIcon.setX(newGameButton.getX() - 16 - ScreenLayout.getInstance().cardGap / 2);
                winIcon.setY(newGameButton.getY());
            }
            // The arrow moves 16 units down and right, then back, every 1.5 s.
            winIcon.addAction(Actions.forever(Actions.sequence(
                    Actions.moveBy(16, -16, 0.75f, Interpolation.linear),
                    Actions.moveBy(-16, 16, 0.75f, Interpolation.linear))
            ));

            stage.addActor(winIcon);
        } else if (winIcon != null) {
            winIcon.clearActions();
            winIcon.setVisible(false);
            winIcon.remove();
            GameSettings.getInstance().isFirstTimePlayingGame = false;
        }
    }

    /**
     * Creates the skin that showDialog's labels need, so it must run before any showDialog call.
     * The background's minimum size keeps the dialog at least the layout's dialog size when it
     * packs on show.
     */
    protected void buildDialog() {
        skin = ResourcesManager.getInstance().createSkin();
        confirmDialog = new Dialog("", skin);
        confirmDialog.setWidth(ScreenLayout.getInstance().dialogWidth);
        confirmDialog.setHeight(ScreenLayout.getInstance().dialogHeight);
        confirmDialog.getBackground().setMinWidth(ScreenLayout.getInstance().dialogWidth);
        confirmDialog.getBackground().setMinHeight(ScreenLayout.getInstance().dialogHeight);

        confirmDialog.getContentTable().align(Align.top);
    }

    /**
     * Restores the hint and undo allowances and redraws the counts.
     */
    public void finishComputerTurn() {
        GameSettings.getInstance().resetHintsAndUndos();
        refreshHitsAndUndos();
    }

    @Override
    public void hide() {
    }

    public void disposeScene() {

    }

    /**
     * Hidden score popup in a zero-size container at the screen's centre x, so the label grows
     * around that point.
     */
    protected void buildPopupLabel() {
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = theme.smallFont();
        scorePopupLabel = new Label("0", style);
        scorePopupLabel.setFontScale(FontScales.scorePopupScale);
        scorePopupLabel.setColor(Color.valueOf(theme.popupColor));
        scorePopupLabel.setOrigin(Align.center);
        scorePopupLabel.setAlignment(Align.center);
        scorePopupLabel.setVisible(false);
        Container<Label> container = new Container<>(scorePopupLabel);
        container.setX(ScreenLayout.referenceWidth / 2);
        // On screens that are not 4:3, the popup uses the turn label container's y, so
        // buildTurnLabel must have run. On 4:3 screens it sits half a label height above the menu
        // button's bottom.
        if (ScreenLayout.getInstance().isNotFourByThree()) {
            container.setY(turnLabel.getParent().getY());
        } else {
            container.setY(menuButton.getY() + scorePopupLabel.getHeight() / 2);
        }
        container.setTouchable(Touchable.disabled);
        stage.addActor(container);
    }

    /**
     * resetHintsAndUndos runs before the totals are read. Each count label sits right of its
     * icon, or overlaps the icon's left edge in right-to-left layouts. buildUndoHintIcons and
     * buildHintMarkers run last because they use the icons' positions.
     */
    protected void buildHitsAndUndos() {
        GameSettings.getInstance().resetHintsAndUndos();

        int hints = GameSettings.getInstance().getHintsTotal();
        int undos = GameSettings.getInstance().getUndosTotal();

        undoIcon = new Image(ResourcesManager.getInstance().undoRegion);
        // Undo is the hint icon's twin and takes its size (the panel width made it screen-wide).
        undoIcon.setSize(ScreenLayout.panelMaxHeight, ScreenLayout.panelMaxHeight);
        // The icons are placed symmetrically around the centre. With referenceWidth 480,
        // toolbarGap 20 and size 64, undo spans 156 to 220 and hint spans 260 to 324.
        undoIcon.setX(ScreenLayout.referenceWidth / 2 - ScreenLayout.toolbarGap - undoIcon.getWidth());
        undoIcon.setY(ScreenLayout.getInstance().panelBottom);
        undoIcon.setOrigin(Align.center);
        undoIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.85f, 0.85f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                undoIcon.addAction(seq);
                onUndoTapped();
                return true;
            }
        });

        activeLabelStyle = new Label.LabelStyle();
        activeLabelStyle.font = theme.iconFont();
        activeLabelStyle.fontColor = Color.valueOf(theme.activeIconColor);

        inactiveLabelStyle = new Label.LabelStyle();
        inactiveLabelStyle.font = theme.iconFont();
        inactiveLabelStyle.fontColor = Color.valueOf(theme.inactiveIconColor);

        // Example: 3 undos in total shows 3 in the active style, and 0 shows 0 in the inactive
        // one.
        undoLabel = new Label("" + undos, undos >= 1 ? activeLabelStyle : inactiveLabelStyle);
        undoLabel.setFontScale(FontScales.iconScale);
        undoLabel.setTouchable(Touchable.disabled);
        undoLabel.setAlignment(Align.topLeft);
        undoLabel.setY(undoIcon.getY() + undoIcon.getHeight() - undoLabel.getHeight());
        if (Localizer.isRtl()) {
            undoLabel.setX(undoIcon.getX() - undoLabel.getWidth() / 2f);
        } else {
            undoLabel.setX(undoIcon.getX() + undoIcon.getWidth() + 4);
        }

        hintIcon = new Image(ResourcesManager.getInstance().hintRegion);
        hintIcon.setSize(ScreenLayout.panelMaxHeight, ScreenLayout.panelMaxHeight);
        hintIcon.setX(ScreenLayout.referenceWidth / 2 + ScreenLayout.toolbarGap);
        hintIcon.setY(ScreenLayout.getInstance().panelBottom);
        hintIcon.setOrigin(Align.center);
        hintIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.85f, 0.85f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                hintIcon.addAction(seq);
                onHintTapped();
                return true;
            }
        });

        hintLabel = new Label("" + hints, hints >= 1 ? activeLabelStyle : inactiveLabelStyle);
        hintLabel.setFontScale(FontScales.iconScale);
        hintLabel.setTouchable(Touchable.disabled);
        hintLabel.setAlignment(Align.topLeft);
        hintLabel.setY(hintIcon.getY() + hintIcon.getHeight() - hintLabel.getHeight());
        if (Localizer.isRtl()) {
            hintLabel.setX(hintIcon.getX() - hintLabel.getWidth() / 2f);
        } else {
            hintLabel.setX(hintIcon.getX() + hintIcon.getWidth() + 4);
        }

        stage.addActor(undoIcon);
        stage.addActor(hintIcon);
        stage.addActor(undoLabel);
        stage.addActor(hintLabel);

        buildUndoHintIcons();
        buildHintMarkers();
    }

    protected void buildEffects() {
        winLine = new WinLineActor();
        stage.addActor(winLine);
    }

    /**
     * Turn label in a zero-size container, hidden until the logic shows it, plus the message
     * banner that showMessage animates.
     */
    protected void buildTurnLabel() {
        turnLabelStyle = new Label.LabelStyle();
        turnLabelStyle.font = theme.titleFont();
        turnLabelStyle.fontColor = Color.valueOf(theme.turnLabelColor);

        alertLabelStyle = new Label.LabelStyle();
        alertLabelStyle.font = theme.titleFont();
        alertLabelStyle.fontColor = Color.valueOf("#ea2c00");

        // Against the computer the text starts as the game_comp_doing_turn string; otherwise it
        // starts as X's turn.
        String turn = GameSettings.getInstance().isVsComputer() ? Localizer.get("game_comp_doing_turn") :
                Localizer.concat("X - ", Localizer.get("game_turn"));
        turnLabel = new Label(turn, turnLabelStyle);
        turnLabel.setFontScale(FontScales.turnScale);
        turnLabel.setAlignment(Align.center);
        turnLabel.setOrigin(Align.center);

        turnLabel.setVisible(false);
        Container<Label> container = new Container<>(turnLabel);
        container.setOrigin(Align.center);
        container.setX(ScreenLayout.referenceWidth / 2);
        // On screens that are not 4:3 the y comes from turnLabelY; on 4:3 screens it is tied to
        // the menu button, so buildBottomPanel must have run.
        if (ScreenLayout.getInstance().isNotFourByThree()) {
            container.setY(ScreenLayout.getInstance().turnLabelY);
        } else {
            container.setY(menuButton.getY() + turnLabel.getHeight() / 2 + 12);
        }
        stage.addActor(container);

        Pixmap.Format format = Pixmap.Format.RGBA8888;
        // The banner background is a translucent black strip as wide as the view and one cell
        // tall, with its alpha taken from messageBackgroundAlpha.
        Pixmap msgTex = new Pixmap(ScreenLayout.getInstance().viewWidth, ScreenLayout.getInstance().cellSize, format);
        msgTex.setColor(0, 0, 0, ScreenLayout.getInstance().messageBackgroundAlpha);
        msgTex.setFilter(Pixmap.Filter.BiLinear);
        msgTex.fill();
        msgTex.drawRectangle(0, 0, msgTex.getWidth(), msgTex.getHeight());
        Texture a = new Texture(msgTex, format, false);
        disposables.add(a);
        TextureRegion s = new TextureRegion(a);
        TextureRegionDrawable btnUp = new TextureRegionDrawable(s);
        msgTex.dispose();

        final TextButton.TextButtonStyle msgStyle = new TextButton.TextButtonStyle();
        msgStyle.up = btnUp;
        msgStyle.font = theme.titleFont();
        msgStyle.fontColor = Color.valueOf(theme.messageColor);

        messageButton = new TextButton("Testing message result!", msgStyle);
        messageButton.setTransform(true);
        messageButton.setSize(ScreenLayout.getInstance().viewWidth, ScreenLayout.getInstance().cellSize);
        messageButton.getLabel().setFontScale(FontScales.messageScale);
        messageButton.getLabel().setAlignment(Align.center);
        // Centred on the board, which is why buildBoard must have run.
        messageButton.setPosition(ScreenLayout.referenceWidth / 2 - messageButton.getWidth() / 2, tileGroup.getY()
                + tileGroup.getHeight() / 2 - messageButton.getHeight() / 2);
        messageButton.setVisible(false);
        stage.addActor(messageButton);
    }

    /**
     * All markers start off the board at negative coordinates and are placed on each use. The bomb
     * markers are three units square.
     */
    protected void buildHintMarkers() {
        // Example: a unit of 60 gives unit markers 60 across and bomb markers 180 across. Each
        // marker starts at -100 or -300 until showFlyingMark or onHintCellResult places it.
        int unit = ScreenLayout.getInstance().getBoardUnit();

        hintMarker = new ColorBlock(-100, -100, unit, unit, theme.hintMarkerColor);
        hintMarker.setTouchable(Touchable.disabled);

        playerMarker = new ColorBlock(-100, -100, unit, unit, theme.iconColor);
        playerMarker.setTouchable(Touchable.disabled);
        computerMarker = new ColorBlock(-100, -100, unit, unit, theme.iconColor);
        playerSecondMarker = new ColorBlock(-100, -100, unit, unit, theme.iconColor);
        playerSecondMarker.setTouchable(Touchable.disabled);
        computerSecondMarker = new ColorBlock(-100, -100, unit, unit, theme.iconColor);
        computerSecondMarker.setTouchable(Touchable.disabled);

        computerBombMarker = new ColorBlock(-300, -300, unit * 3, unit * 3, theme.iconColor);
        computerBombMarker.setTouchable(Touchable.disabled);
        playerBombMarker = new ColorBlock(-300, -300, unit * 3, unit * 3, theme.iconColor);
        playerBombMarker.setTouchable(Touchable.disabled);
        disposables.addAll(hintMarker, playerMarker, computerMarker, playerSecondMarker, computerSecondMarker, computerBombMarker, playerBombMarker);
    }

    /**
     * Redraws both counts and their styles from what is left, then shows or hides each ad overlay.
     * The null checks in the else branches cover ad-free builds, where buildUndoHintIcons made no
     * overlays. Each refresh that shows an overlay also logs an analytics event, so repeated
     * refreshes log repeatedly.
     */
    public void refreshHitsAndUndos() {
        undoLabel.setStyle(GameSettings.getInstance().getUndosLeft() >= 1 ? activeLabelStyle : inactiveLabelStyle);
        hintLabel.setStyle(GameSettings.getInstance().getHintsLeft() >= 1 ? activeLabelStyle : inactiveLabelStyle);

        undoLabel.setText(GameSettings.getInstance().getUndosLeft());
        hintLabel.setText(GameSettings.getInstance().getHintsLeft());

        if (GameSettings.getInstance().shouldShowAdForUndo()) {
            DebugLog.log("GameScene updateHitsAndUndos showAdForCurrUndo");
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.UNDO_IC_AD_SHOWN);
            undoAdIcon.setVisible(true);
            undoAdIcon.setTouchable(Touchable.enabled);
        } else if (undoAdIcon != null) {
            undoAdIcon.setVisible(false);
            undoAdIcon.setTouchable(Touchable.disabled);
        }

        if (GameSettings.getInstance().shouldShowAdForHint()) {
            DebugLog.log("GameScene updateHitsAndUndos showAdForCurrHint");
            ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.HINT_IC_AD_SHOWN);
            hintAdIcon.setVisible(true);
            hintAdIcon.setTouchable(Touchable.enabled);
        } else if (hintAdIcon != null) {
            hintAdIcon.setVisible(false);
            hintAdIcon.setTouchable(Touchable.disabled);
        }
    }

    /**
     * Row of N copies of the player's own mark with an accent line through them, where N is the
     * points to win. Wide layouts place it above the menu button; narrow ones place it over the
     * header.
     */
    protected void buildWinLine() {
        winLineTable = new Table();
        winLineTable.align(Align.center);
        // Width for N marks of 24 units with 4 between them is 28N - 4. Five marks give 136 = 5 *
        // 24 + 4 * 4.
        winLineTable.setWidth(28 * GameSettings.getInstance().getPointsToWin() - 4);
        float markSize = 24;
        winLineTable.setHeight(markSize);
        winLineTable.setOrigin(Align.center);

        Color boardColor = theme.backgroundColor();
        boardColor.a = 1;

        Pixmap.Format format = Pixmap.Format.RGBA8888;
        Pixmap boardTex = new Pixmap(1, 1, format);
        boardTex.setColor(boardColor);
        boardTex.setFilter(Pixmap.Filter.NearestNeighbour);
        boardTex.setBlending(Pixmap.Blending.None);
        boardTex.fill();
        boardTex.drawRectangle(0, 0, boardTex.getWidth(), boardTex.getHeight());

        Texture a = new Texture(boardTex, format, false);
        disposables.add(a);
        new TextureRegionDrawable(new TextureRegion(a));
        boardTex.dispose();

        TextureRegion s2 = GameSettings.getInstance().getSide() == GameSettings.Side.CROSS ? GameSettings.getInstance().getSelectedSet().crossRegion : GameSettings.getInstance().getSelectedSet().noughtRegion;

        float winLineWidth = winLineTable.getWidth();
        // The 2-unit accent line is centred vertically: origin 12 gives y = 11, so the line spans
        // 11 to 13 across the marks.
        float winLineY = winLineTable.getOriginY() - 1;

        ColorBlock lineWin = new ColorBlock(0, winLineY, winLineWidth, 2, Color.valueOf(theme.accentColor));
        disposables.add(lineWin);

        for (int i = 0; i < GameSettings.getInstance().getPointsToWin(); i++) {
            Actor im = new Image(s2);
            im.setSize(markSize, markSize);
            // the last mark gets no right padding
            if (i == GameSettings.getInstance().getPointsToWin() - 1) {
                winLineTable.add(im).width(markSize).height(markSize);
            } else {
                winLineTable.add(im).width(markSize).height(markSize).padRight(4);
            }
        }

        // addActor instead of add lays the line over the cells rather than in one, and it is drawn
        // after the marks.
        winLineTable.addActor(lineWin);
        if (LayoutFlags.instance.isWide()) {
            winLineTable.setX(ScreenLayout.referenceWidth / 2 - winLineTable.getWidth() / 2);
            winLineTable.setY(menuButton.getY() + winLineTable.getHeight() / 2 + 4);
            stage.addActor(winLineTable);
        } else {
            // In narrow layouts the line sits over the header, and the centre label is emptied.
            centerLabel.setText("");
            winLineTable.setX(ScreenLayout.referenceWidth / 2 - winLineTable.getWidth() / 2);
            winLineTable.setY(ScreenLayout.referenceHeight - ScreenLayout.getInstance().keyboardHeight - ScreenLayout.getInstance().bottomOffset + 10);
            stage.addActor(winLineTable);
        }
    }

    /**
     * Ad overlays drawn over the undo and hint icons, hidden and untouchable until
     * refreshHitsAndUndos shows them. Ad-free builds skip them and leave both fields null.
     */
    protected void buildUndoHintIcons() {
        if (FeatureFlags.instance.isAdFree()) return;

        undoAdIcon = new Image(ResourcesManager.getInstance().halfCircleAdRegion);
        undoAdIcon.setSize(ScreenLayout.panelMaxHeight, ScreenLayout.panelMaxHeight);
        undoAdIcon.setOrigin(Align.center);
        undoAdIcon.setX(undoIcon.getX());
        undoAdIcon.setY(undoIcon.getY());
        undoAdIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.85f, 0.85f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                undoAdIcon.addAction(seq);
                onUndoAdTapped();
                return true;
            }
        });
        undoAdIcon.setVisible(false);
        undoAdIcon.setTouchable(Touchable.disabled);

        hintAdIcon = new Image(ResourcesManager.getInstance().halfCircleAdRegion);
        hintAdIcon.setSize(ScreenLayout.panelMaxHeight, ScreenLayout.panelMaxHeight);
        hintAdIcon.setOrigin(Align.center);
        hintAdIcon.setX(hintIcon.getX());
        hintAdIcon.setY(hintIcon.getY());
        hintAdIcon.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SequenceAction seq = Actions.sequence(
                        Actions.scaleTo(0.85f, 0.85f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear));
                hintAdIcon.addAction(seq);
                onHintAdTapped();
                return true;
            }
        });
        hintAdIcon.setVisible(false);
        hintAdIcon.setTouchable(Touchable.disabled);

        // Added after the plain icons, so when visible they draw on top and receive taps first.
        stage.addActor(undoAdIcon);
        stage.addActor(hintAdIcon);
    }

    /**
     * Total-score label, hidden, vertically centred on the menu button, on the right or on the
     * left for right-to-left layouts. Because its width is read before layout, the x offset uses
     * the width of the placeholder text.
     */
    protected void buildScoreLabel() {
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = theme.smallFont();
        scoreTotalLabel = new Label("00/00", style);
        scoreTotalLabel.setFontScale(FontScales.scoreTotalScale);
        scoreTotalLabel.setColor(Color.valueOf(theme.accentColor));
        scoreTotalLabel.setAlignment(Align.right);
        int offDist = ScreenLayout.getInstance().labelGap + 10;
        if (Localizer.isRtl()) {
            scoreTotalLabel.setAlignment(Align.left);
            scoreTotalLabel.setX(offDist);
        } else {
            scoreTotalLabel.setX(ScreenLayout.referenceWidth - scoreTotalLabel.getWidth() - offDist);
        }
        scoreTotalLabel.setY(menuButton.getY() + menuButton.getHeight() / 2 - scoreTotalLabel.getHeight() / 2);
        scoreTotalLabel.setVisible(false);
        stage.addActor(scoreTotalLabel);
    }

    /**
     * The back key leaves the game the same way the pause dialog's callback does, through
     * showMainMenu.
     */
    @Override
    protected void onBack() {
        Gdx.app.debug("xo", "GameScene, onBackKeyPressed");
        showMainMenu();
    }

    /**
     * Statistics pause for every logic except local two-player; music pauses in all modes.
     */
    @Override
    public void pause() {
        Gdx.app.debug("xo", "gameScreen pause");
        if (!(gameMode instanceof LocalGameLogic)) {
            StatsManager.getInstance().onPauseGame();
        }
        SoundManager.getInstance().pauseMusic();
    }

    /**
     * Mirrors pause: statistics resume except for local two-player, and music resumes in all
     * modes.
     */
    @Override
    public void resume() {
        Gdx.app.debug("xo", "gameScreen resume");
        if (!(gameMode instanceof LocalGameLogic)) {
            StatsManager.getInstance().onResumeGame();
        }
        SoundManager.getInstance().resumeMusic();
    }
}
