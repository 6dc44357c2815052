/*
 * Keeps its own per-board copy of the rooms that arrive through the fetch, change and remove
 * callbacks, and rebuilds the whole list table from that copy after every change. The status label
 * is created in the constructor, so setRoomCreatedState can update it at any time, while the rest
 * of the UI is built in show. A join stores the room key in waitingFor and opens a waiting dialog.
 * Removing that room, cancelling the dialog or calling hideJoinDialog clears both again, so at
 * most one join is pending at a time.
 */
package app.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus;
import com.veldenix.shared.multiplayer.data.Seed;
import com.veldenix.shared.multiplayer.data.db.Room;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import app.layout.FontScales;
import app.layout.ScreenLayout;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.SceneManager.SceneType;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.model.GameBoard;
import app.settings.GameSettings;
import app.settings.Localizer;
import gameservices.GameServices;

/**
 * The online lobby: the open rooms of every unlocked board, kept up to date while the scene is
 * shown. Create opens ONLINE_PRE_GAME, where Start creates this player's room; Join asks to join
 * another player's room and waits for the creator's answer (ServiceManager then opens the game or
 * tells of the decline).
 */
public class OnlineMultiplayerScene extends AbstractScene {
    /**
     * An EnumMap keyed by board, holding each board's rooms as a LinkedHashMap keyed by room key.
     * The list keeps arrival order, and a changed room keeps its place.
     */
    private final Map<GameBoard, Map<String, Room>> rooms = new EnumMap<>(GameBoard.class);
    private final Table list = new Table();
    private final Label status;
    /**
     * waitingDialog and waitingFor are both null when no join is pending; together they let
     * onRoomRemoved tell whether the removed room is the one being waited on.
     */
    private Dialog waitingDialog;
    private String waitingFor;

    /**
     * @param roomCreated true when this player's room has just been asked for, so the lobby
     *                    waits for an opponent
     */
    public OnlineMultiplayerScene(boolean roomCreated) {
        super(SceneType.ONLINE_MULTIPLAYER);
        // roomCreated only decides the initial text; setRoomCreatedState can replace it later.
        status = new Label(roomCreated ? Localizer.get("waiting") : "", labelStyle(Color.valueOf("#FCF51D")));
    }

    private Label.LabelStyle labelStyle(Color color) {
        // Each call makes a new style with the theme's main font, so every label carries its own
        // colour.
        return new Label.LabelStyle(theme.getFont(), color);
    }

    /**
     * Runs onTap after the click sound; static because it uses no scene state.
     */
    private static TextButton button(String text, Runnable onTap) {
        TextButton button = new TextButton(text, ResourcesManager.getInstance().skin);
        button.getLabel().setFontScale(FontScales.buttonScale);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundManager.getInstance().playMenuClick();
                onTap.run();
            }
        });
        return button;
    }

    @Override
    public void show() {
        Gdx.app.log("xo", "OnlineMultiplayerScene show");
        // The table from buildRootTable is added first, so the lobby table added below is drawn
        // over it.
        stage.addActor(buildRootTable());

        Table root = new Table();
        root.setFillParent(true);
        root.top().pad(ScreenLayout.getInstance().labelGap);

        Image back = new Image(ResourcesManager.getInstance().multiNavigateRegion);
        back.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                SoundManager.getInstance().playMenuClick();
                onBack();
            }
        });
        Label title = new Label(Localizer.get("online"), labelStyle(Color.WHITE));
        title.setFontScale(FontScales.titleScale);
        // The back icon and the title share the first row; every row below spans both columns.
        root.add(back).size(ScreenLayout.getInstance().buttonHeight).left();
        root.add(title).expandX().center().row();
        root.add(status).colspan(2).padTop(10).row();

        // Keeps the rows at the top of the scroll pane when the list is shorter than the pane.
        list.top();
        root.add(new ScrollPane(list)).colspan(2).expand().fill().padTop(10).row();
        root.add(button(Localizer.get("create"), this::onCreateTapped)).colspan(2).padTop(10)
                .width(ScreenLayout.referenceWidth / 2f).height(ScreenLayout.getInstance().buttonHeight);
        stage.addActor(root);
        // Fills the list from any rooms that arrived before the scene was shown.
        showRooms();
    }

    /** Every unlocked board with its rooms that are open or asked to join; a playing room is left out. */
    private void showRooms() {
        // The list is cleared and rebuilt on every call, so each room callback redraws every
        // board.
        list.clear();
        String me = GameServices.getInstance().getPlayerId();
        // Only unlocked boards are listed, and each one gets a heading even when it has no rooms.
        // Rooms stored for other boards stay in the map but are not shown.
        for (GameBoard board : GameSettings.getInstance().getUnlockedBoards()) {
            Label boardLabel = new Label(board.getLabel(), labelStyle(Color.valueOf("#1cacc6")));
            boardLabel.setFontScale(FontScales.labelScale);
            list.add(boardLabel).colspan(2).left().padTop(8).row();
            Map<String, Room> boardRooms = rooms.get(board);
            if (boardRooms == null) continue;
            for (Room room : boardRooms.values()) {
                if (Room.PLAYING.equals(room.status)) continue;
                Label name = new Label(Localizer.concat(room.creator, " ", room.creatorSeed.symbol), labelStyle(Color.WHITE));
                name.setFontScale(FontScales.labelScale);
                list.add(name).expandX().left();
                // The player's own rooms, and rooms in any status other than OPEN, show a waiting
                // label instead of a Join button, so only other players' open rooms can be joined.
                if (room.creatorId.equals(me) || !Room.OPEN.equals(room.status)) {
                    Label waiting = new Label(Localizer.get("waiting"), labelStyle(Color.LIGHT_GRAY));
                    waiting.setFontScale(FontScales.labelScale);
                    list.add(waiting).right().row();
                } else {
                    // The lambda captures this iteration's board and room.
                    list.add(button(Localizer.get("join"), () -> join(board, room))).right().row();
                }
            }
        }
    }

    /**
     * The joining side plays the seed the creator left, on the room's board; the creator makes
     * the rounds' boards.
     */
    private void join(GameBoard board, Room room) {
        GameSettings settings = GameSettings.getInstance();
        settings.currentBoard = board;
        settings.setGameBoard(board);
        // The joining player takes the other seed: a CROSS creator gives NOUGHT, and any other
        // creator seed gives CROSS.
        settings.setSide(room.creatorSeed == Seed.CROSS ? GameSettings.Side.NOUGHT : GameSettings.Side.CROSS);
        settings.setFirstStep(GameSettings.FirstStep.XO);
        settings.boardLocked = false;
        // Set before joinRoom is called; onRoomRemoved treats the room as this player's pending
        // join only once the waiting dialog is also open.
        waitingFor = room.key;
        ServiceManager.getInstance().multiPlayerApi.joinRoom(board, room.key);
    }

    private void onCreateTapped() {
        SceneManager.getInstance().goToScene(SceneType.ONLINE_PRE_GAME);
    }

    public void onRoomsFetched(Map<GameBoard, Map<String, Room>> fetched) {
        rooms.clear();
        // Each board's rooms are copied into a new LinkedHashMap, so later puts and removes change
        // this scene's copy and not the caller's maps.
        for (Map.Entry<GameBoard, Map<String, Room>> e : fetched.entrySet()) rooms.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        showRooms();
    }

    public void onRoomFetched(GameBoard board, Room room) {
        // computeIfAbsent creates a board's map on its first room; put replaces a room with the
        // same key and keeps its position.
        rooms.computeIfAbsent(board, b -> new LinkedHashMap<>()).put(room.key, room);
        showRooms();
    }

    public void onRoomChanged(GameBoard board, Room room) {
        // A changed room is handled as an insert-or-replace by its key.
        onRoomFetched(board, room);
    }

    public void onRoomRemoved(GameBoard board, Room room) {
        Map<String, Room> boardRooms = rooms.get(board);
        // Removing an unknown board or key changes nothing, but the list is redrawn anyway.
        if (boardRooms != null) boardRooms.remove(room.key);
        showRooms();
        // When the room being waited on disappears while the dialog is open, the join is over: the
        // dialog closes and a retry message is shown.
        if (room.key.equals(waitingFor) && waitingDialog != null) {
            hideJoinDialog();
            showJoinFailed();
        }
    }

    /** This player's room is on the server (or could not be made). */
    public void setRoomCreatedState(boolean created) {
        status.setText(Localizer.get(created ? "waiting" : "error_occured"));
    }

    /** The join request is with the room's creator; the dialog stays until the answer. */
    public void showWaitingDialog(String creator) {
        // Any dialog left from an earlier request is hidden first, so only one waiting dialog is
        // on the stage.
        if (waitingDialog != null) waitingDialog.hide(null);
        waitingDialog = new Dialog("", ResourcesManager.getInstance().skin, "dialog");
        Label text = new Label(Localizer.concat(Localizer.get("waiting"), " ", creator), labelStyle(Color.WHITE));
        text.setAlignment(Align.center);
        waitingDialog.getContentTable().add(text).pad(20);
        // Cancel asks the service to drop the pending request, then clears the local waiting
        // state.
        waitingDialog.getButtonTable().add(button(Localizer.get("cancel"), () -> {
            ServiceManager.getInstance().multiPlayerApi.cancelPending();
            hideJoinDialog();
        })).pad(10);
        waitingDialog.show(stage);
    }

    public void hideJoinDialog() {
        // waitingFor is cleared even when no dialog is shown; hide(null) removes the dialog
        // without a closing action.
        waitingFor = null;
        if (waitingDialog != null) waitingDialog.hide(null);
        waitingDialog = null;
    }

    public void showJoinFailed() {
        ResourcesManager.getInstance().showToast(stage, Localizer.get("please_try_again"), 3f);
    }

    /** Back to the menu; the rooms are no longer followed (this player's room stays open). */
    @Override
    protected void onBack() {
        ServiceManager.getInstance().multiPlayerApi.observeRooms(ObserveRoomsStatus.ONLY_STORE);
        SceneManager.getInstance().goToScene(SceneType.MAIN_MENU);
    }

    /**
     * pause, resume and hide do nothing; the tables built in show stay on the stage.
     */
    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }
}
