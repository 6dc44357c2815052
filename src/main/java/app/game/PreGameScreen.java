/*
 * Builds the pre-game setup scene: a centered content table of selector rows for side, board, XO
 * set, background, first step and, in one-player mode only, difficulty, plus a start button and a
 * floating unlock icon added straight to the stage. Each arrow-style row button picks next or
 * previous by whether the touch x lies right of its origin, writes the choice into GameSettings,
 * and then refreshes the visuals that depend on it. refreshStep turns board and set lock state
 * into button styles, and the style identities act as state: a locked board or set switches the
 * start button to the unlock style, so its click opens UnlockDialog instead of starting a game.
 * Dialog results are posted to the render thread, unlock boards or sets, and run refreshStep
 * again. show needs its order: createMainTable builds the styles and inner tables that addRows
 * uses, and refreshStep needs the start button and unlock icon, so it runs last.
 */
package app.game;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsProperty;

import billing.ItemId;

import app.model.GameBoard;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.layout.FontScales;
import app.layout.ScreenLayout;
import app.layout.ThemeSelection;

import app.dialog.RateDialog;
import app.dialog.UnlockDialog;

import app.settings.DebugLog;
import app.settings.GameSettings;
import app.settings.Localizer;

import game.progress.AchievementManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import com.badlogic.gdx.graphics.g2d.Sprite;

import app.manager.FeatureFlags;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.manager.StatsManager;

/**
 * screen shown before a game: choose side, board, XO set, background, first step and difficulty
 */
public class PreGameScreen extends AbstractScene {
    /**
     * Extra width added to the content table beyond slotHeight; createMainTable subtracts the same
     * amount when centering, so with slotHeight 400 the table is 440 wide at x = (referenceWidth -
     * 440) / 2.
     */
    private final int sidePadding = 40;


    /**
     * Holds the background image; applyBackground clears it and adds a fresh image each time the
     * background changes.
     */
    protected Table backgroundTable;


    /**
     * Shared drawables whose regions initSetTextures swaps to the selected set, so the side images
     * and the first-step images that reuse them follow set changes without new actors.
     */
    private TextureRegionDrawable xSideDrawable;
    private TextureRegionDrawable oSideDrawable;


    /**
     * One style shared by both side buttons; the up region marks an unselected side and the
     * checked region marks the selected one.
     */
    private ImageButton.ImageButtonStyle sideButtonStyle;

    private ImageButton xSideButton;
    private ImageButton oSideButton;


    private ImageButton setButton;
    protected TextButton startButton;


    /**
     * setButtonStyle carries the theme background color; unlockedSetButtonStyle carries the theme
     * locked color and is applied by refreshSetButton when the selected set's enabled flag is
     * true, and onUnlockResult compares against it to see whether a set lock is still showing.
     */
    private ImageButton.ImageButtonStyle setButtonStyle;
    private ImageButton.ImageButtonStyle unlockedSetButtonStyle;

    /**
     * Both use the background-color block; boardButtonStyle uses the small font, and whether
     * boardButton holds exactly this instance is how the code tells an open board from a locked
     * one.
     */
    private TextButton.TextButtonStyle normalButtonStyle;
    private TextButton.TextButtonStyle boardButtonStyle;


    /**
     * lockedButtonStyle marks a locked board; startButton holding unlockTextButtonStyle means a
     * click opens the unlock dialog instead of starting a game.
     */
    private TextButton.TextButtonStyle lockedButtonStyle;
    private TextButton.TextButtonStyle startButtonStyle;
    protected TextButton.TextButtonStyle unlockTextButtonStyle;
    /**
     * Shared by every row label; refreshLabelColor replaces its font color after a background
     * change.
     */
    protected Label.LabelStyle labelStyle;


    private Image setImageX;
    private Image setImageO;
    /**
     * Lock images added to or removed from boardButton and setButton as child actors when lock
     * state changes.
     */
    private Image boardLockIcon;
    private Image setLockIcon;


    private ImageButton firstStepButton;
    private Image firstStepImage;
    private Image firstStepX;
    private Image firstStepO;

    /**
     * Filled in by updateBoardLock and shown in the start button text as
     * "currentWins/requiredWins".
     */
    private int requiredWins;
    private int currentWins;

    /**
     * Sets that cycleSet steps through; the selected set's index field is used as a position in
     * this list, so the two must agree.
     */
    private List<ThemeSelection> availableSets;


    /**
     * for unlocking icons
     */
    private UnlockDialog unlockHelper;
    /**
     * Stage-level icon whose visibility is checked before a wobble is started, so at most one
     * forever action runs on it.
     */
    private Image unlockIcon;
    /**
     * Written by requestUnlock, read by onUnlockResult when no purchase list comes back, then
     * cleared to null.
     */
    private UnlockDialog.UnlockType pendingUnlockType;


    /**
     * firstStepTable shows X and O side by side for the XO first step; setTable shows the selected
     * set's X and O inside setButton; both are sized in createStyles.
     */
    private Table firstStepTable;
    private Table setTable;


    /**
     * the table which more content is added into
     */
    protected Table contentTable;
    private TextButton backgroundButton;
    private TextButton difficultyButton;


    /**
     * Their drawables are reused by updateFirstStep for the single X or O first-step image.
     */
    private Image xSideImage;
    private Image oSideImage;
    /**
     * Its current style is the board lock flag read by getUnlockType, refreshStep and
     * onUnlockResult.
     */
    private TextButton boardButton;

    /**
     * set once an in-app review has been requested, later start clicks go straight to the game
     */
    private boolean reviewRequested;


    /**
     * Registers this scene under the PRE_GAME type; every actor is built later in show.
     */
    public PreGameScreen() {
        super(SceneManager.SceneType.PRE_GAME);
    }


    /**
     * collect current settings as analytics properties for upload with game-start events
     * @return list of analytics properties
     */
    private List<AnalyticsProperty> collectSettings() {
        // Each property object is taken from the AnalyticsProperty constants and given the current
        // setting, so each call writes the latest values onto those same objects before listing
        // them.
        List<AnalyticsProperty> properties = new ArrayList<AnalyticsProperty>();
        AnalyticsProperty boardSizeProperty = AnalyticsProperty.BOARD_SIZE;
        boardSizeProperty.setValue(GameSettings.getInstance().getGameBoard().toString());
        properties.add(boardSizeProperty);
        AnalyticsProperty setProperty = AnalyticsProperty.XO_SET;
        setProperty.setValue(GameSettings.getInstance().getSelectedSet().describe());
        properties.add(setProperty);
        AnalyticsProperty bgProperty = AnalyticsProperty.BACKGROUND;
        // The background index is sent as its decimal string, for example index 3 becomes "3".
        bgProperty.setValue(GameSettings.getInstance().getBackgroundIndex() + "");
        properties.add(bgProperty);
        return properties;
    }

    /**
     * A board shown in any style other than boardButtonStyle counts as locked, and the board is
     * chosen before the set, so with both locked the dialog asks for a board first.
     */
    private UnlockDialog.UnlockType getUnlockType() {
        if (boardButton.getStyle() != boardButtonStyle) {
            return UnlockDialog.UnlockType.BOARD;
        }
        return UnlockDialog.UnlockType.XO_SET;
    }

    /**
     * build the text to display on the difficulty button
     *
     * @return the difficulty text
     */
    private String buildDifficultyLabel() {
        // Maps the stored difficulty to its localized label; any value other than the three listed
        // is reset to EASY here, so the button and the settings agree from then on.
        switch (GameSettings.getInstance().getDifficulty()) {
            case EASY:
                return Localizer.localize("easy");
            case MEDIUM:
                return Localizer.localize("medium");
            case EXPERT:
                return Localizer.localize("expert");
            default:
                GameSettings.getInstance().setDifficulty(GameSettings.Difficulty.EASY);
                return Localizer.localize("easy");
        }
    }

    /**
     * add difficulty settings row
     *
     * @param contentTable the table to add row to
     */
    private void addDifficultyRow(Table contentTable) {
        Label labelDifficulty = new Label(Localizer.localize("pregame_difficulty"), labelStyle);
        labelDifficulty.setFontScale(FontScales.labelScale);
        // The label spans both columns so it sits centered above the single selector button of the
        // row.
        contentTable.add(labelDifficulty).expandX().center().colspan(2).padBottom(ScreenLayout.getInstance().trackHeight);
        contentTable.row();
        difficultyButton = new TextButton(buildDifficultyLabel(), normalButtonStyle);
        // Transform must be on for the press scale animation below to show on this group.
        difficultyButton.setTransform(true);
        difficultyButton.setOrigin(Align.center);
        difficultyButton.getLabel().setOrigin(Align.center);
        difficultyButton.getLabel().setFontScale(FontScales.buttonScale);
        difficultyButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playMenuClick();
                difficultyButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                // Origin was set to the center, so a touch on the right half moves the difficulty
                // forward and one on the left half moves it back; the label is rebuilt from the
                // new setting.
                GameSettings.getInstance().cycleDifficulty(x > difficultyButton.getOriginX());
                difficultyButton.setText(buildDifficultyLabel());
                return true;
            }
        });
        // Left and right arrows are children drawn inside the button in its local coordinates, as
        // positioned by createArrow.
        difficultyButton.addActor(createArrow(true));
        difficultyButton.addActor(createArrow(false));
        // Bottom padding separates this row from the next selector row.
        contentTable.add(difficultyButton).colspan(2).center().padBottom(ScreenLayout.getInstance().trackInset);
        contentTable.row();
    }


    /**
     * add first-step row
     *
     * @param contentTable the table to add row to
     */
    private void addFirstStepRow(Table contentTable) {
        firstStepImage = new Image();
        firstStepX = new Image();
        firstStepO = new Image();

        Label labelFirstStep = new Label(Localizer.localize("pregame_first_step"), labelStyle);
        labelFirstStep.setFontScale(FontScales.labelScale);
        contentTable.add(labelFirstStep).expandX().center().colspan(2).padBottom(ScreenLayout.getInstance().trackHeight);
        contentTable.row();

        // Uses the plain background image style; the first-step image or the XO table is drawn on
        // top of it as child actors.
        firstStepButton = new ImageButton(setButtonStyle);
        firstStepButton.addActor(firstStepImage);
        firstStepButton.setTransform(true);
        firstStepButton.setOrigin(Align.center);
        firstStepButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "select set changed");
                SoundManager.getInstance().playMenuClick();
                firstStepButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                // Same left-half or right-half rule as the other selectors, then updateFirstStep
                // redraws the choice.
                GameSettings.getInstance().cycleFirstStep(x > firstStepButton.getOriginX());
                updateFirstStep();
                return true;
            }
        });

        firstStepButton.addActor(createArrow(true));
        firstStepButton.addActor(createArrow(false));

        // Called once here so the button shows the saved first step before any touch; it needs
        // xSideImage and oSideImage from addSideRow, which runs earlier in addRows.
        updateFirstStep();

        contentTable.add(firstStepButton).colspan(2).center().padBottom(ScreenLayout.getInstance().trackInset);
        contentTable.row();
    }

    /**
     * update set images (that they scale correctly if the set changes)
     */
    private void layoutImages() {
        /**
         * X
         */
        setImageX.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getSelectedSet().crossRegion));
        // Each icon is a trackTop square centered in the slotHeight-by-slotGap button area; with
        // slotHeight 400 and trackTop 80 the X lands at x = 160.
        setImageX.setSize(ScreenLayout.getInstance().trackTop, ScreenLayout.getInstance().trackTop);
        setImageX.setX(ScreenLayout.getInstance().slotHeight / 2 - setImageX.getWidth() / 2);
        setImageX.setY((ScreenLayout.getInstance().slotGap - setImageX.getHeight()) / 2);

        /**
         * O
         */
        setImageO.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getSelectedSet().noughtRegion));

        setImageO.setSize(ScreenLayout.getInstance().trackTop, ScreenLayout.getInstance().trackTop);
        setImageO.setX(ScreenLayout.getInstance().slotHeight / 2 - setImageO.getWidth() / 2);
        setImageO.setY((ScreenLayout.getInstance().slotGap - setImageO.getHeight()) / 2);

        // Invalidating makes the table lay out again with the new image sizes.
        setTable.invalidate();

        // Sized for two icons side by side and centered horizontally in setButton, so setButton
        // must already exist when this runs.
        setTable.setSize(ScreenLayout.getInstance().trackTop * 2, ScreenLayout.getInstance().trackTop);
        setTable.setX((setButton.getWidth() / 2) - setTable.getWidth() / 2);
    }

    /**
     * create the button styles and image tables used on this screen
     */
    private void createStyles() {
        // Each of the blocks below builds a slotHeight-wide, slotGap-high drawable in one theme
        // color. The source is disposed right after the drawable is made from it, so it must not
        // be used afterwards; the textures go with the scene (dispose).
        Pixmap pixmap = new Pixmap(ScreenLayout.getInstance().slotHeight, ScreenLayout.getInstance().slotGap, Pixmap.Format.RGBA8888);
        // Each block fills a whole slotHeight-by-slotGap image with one theme color; the rectangle
        // outline uses the same color.
        pixmap.setColor(Color.valueOf(theme.backgroundColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        com.badlogic.gdx.graphics.g2d.TextureRegion sprite = new com.badlogic.gdx.graphics.g2d.TextureRegion(texture);
        TextureRegionDrawable backgroundDrawable = new TextureRegionDrawable(sprite);
        pixmap.dispose();
        // The color block is the button's image, so image buttons built on this style show it as
        // their face.
        setButtonStyle = new ImageButton.ImageButtonStyle();
        setButtonStyle.imageUp = backgroundDrawable;



        // The plain text style and the board style share the background drawable and differ only
        // in font.
        normalButtonStyle = new TextButton.TextButtonStyle();
        normalButtonStyle.up = backgroundDrawable;
        normalButtonStyle.font = theme.getLargeFont();
        normalButtonStyle.fontColor = Color.valueOf(theme.normalTextColor);

        boardButtonStyle = new TextButton.TextButtonStyle();
        boardButtonStyle.up = backgroundDrawable;
        boardButtonStyle.font = theme.smallFont();
        boardButtonStyle.fontColor = Color.valueOf(theme.normalTextColor);

        // Second block uses the theme locked color, shared by the locked board style and the style
        // refreshSetButton applies to setButton.
        pixmap = new Pixmap(ScreenLayout.getInstance().slotHeight, ScreenLayout.getInstance().slotGap, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.lockedColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);

        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        sprite = new com.badlogic.gdx.graphics.g2d.TextureRegion(texture);
        backgroundDrawable = new TextureRegionDrawable(sprite);
        pixmap.dispose();

        lockedButtonStyle = new TextButton.TextButtonStyle();
        lockedButtonStyle.up = backgroundDrawable;
        lockedButtonStyle.font = theme.smallFont();
        lockedButtonStyle.fontColor = Color.valueOf(theme.normalTextColor);

        unlockedSetButtonStyle = new ImageButton.ImageButtonStyle();
        unlockedSetButtonStyle.imageUp = backgroundDrawable;

        pixmap = new Pixmap(ScreenLayout.getInstance().slotHeight, ScreenLayout.getInstance().slotGap, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.unlockedColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        sprite = new com.badlogic.gdx.graphics.g2d.TextureRegion(texture);
        backgroundDrawable = new TextureRegionDrawable(sprite);
        pixmap.dispose();

        // The start button gets its own color block kept in a separate variable, apart from the
        // drawable reused by the other styles.
        pixmap = new Pixmap(ScreenLayout.getInstance().slotHeight, ScreenLayout.getInstance().slotGap, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.startButtonColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        sprite = new com.badlogic.gdx.graphics.g2d.TextureRegion(texture);
        TextureRegionDrawable startButtonDrawable = new TextureRegionDrawable(sprite);
        pixmap.dispose();

        startButtonStyle = new TextButton.TextButtonStyle();
        startButtonStyle.up = startButtonDrawable;
        startButtonStyle.font = theme.getLargeFont();
        startButtonStyle.fontColor = Color.valueOf(theme.startTextColor);

        // Color block for the unlock style of the start button, drawn in the theme unlocked color
        // with the start text color.
        pixmap = new Pixmap(ScreenLayout.getInstance().slotHeight, ScreenLayout.getInstance().slotGap, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.unlockedColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        sprite = new com.badlogic.gdx.graphics.g2d.TextureRegion(texture);
        backgroundDrawable = new TextureRegionDrawable(sprite);
        pixmap.dispose();

        unlockTextButtonStyle = new TextButton.TextButtonStyle();
        unlockTextButtonStyle.up = backgroundDrawable;
        unlockTextButtonStyle.font = theme.getLargeFont();
        unlockTextButtonStyle.fontColor = Color.valueOf(theme.startTextColor);

        // Built here, before addRows, because addSetRow adds setTable into setButton and
        // updateFirstStep fills firstStepTable.
        setTable = new Table();
        setTable.align(Align.center);
        setTable.setOrigin(Align.center);
        setTable.setSize(ScreenLayout.getInstance().trackTop * 2, ScreenLayout.getInstance().trackTop);


        firstStepTable = new Table();
        firstStepTable.align(Align.center);
        firstStepTable.setOrigin(Align.center);
        firstStepTable.setSize(ScreenLayout.getInstance().trackTop * 2, ScreenLayout.getInstance().trackTop);
    }


    /**
     * @param isUnlocked     true if something was unlocked
     * @param purchasedTypes purchased products, or null for a single unlock of the pending type
     */
    private void onUnlockResult(boolean isUnlocked, Set<? extends ItemId> purchasedTypes) {
        // Runs on the render thread, posted there by onDialogUnlockResult.
        Gdx.app.log("xo", "PreGame onDialogUnlockResult process..");
        // requestUnlock stopped the wobble when the dialog opened, so a failed or cancelled unlock
        // starts it again and leaves every setting unchanged.
        if (!isUnlocked) {
            setUnlockIconVisible(true);
            return;
        }
        // Each purchased product opens its group, and full_version opens both; ids not listed in
        // the switch change nothing.
        if (null != purchasedTypes) {
            for (ItemId purchasedType : purchasedTypes) {
                switch (purchasedType) {
                    case full_version:
                        unlockBoards();
                        unlockXoSets();
                        break;
                    case unlock_all_boards:
                        unlockBoards();
                        break;
                    case unlock_all_xo_sets:
                        unlockXoSets();
                        break;
                }
            }
        } else {
            // Without a purchase list the pending type chooses what was unlocked: a board updates
            // board progress, anything else reloads the sets.
            if (pendingUnlockType == UnlockDialog.UnlockType.BOARD) {
                advanceBoardUnlock();
            } else { //unlocking new sets
                reloadSets();
            }
        }
        // Cleared before refreshStep so a later result cannot reuse a stale type.
        pendingUnlockType = null;
        refreshStep();

        // If a board or set lock is still showing after the refresh, the icon and the unlock text
        // stay as refreshStep left them; otherwise the icon is hidden and the start button
        // restored.
        if (boardButton.getStyle() == lockedButtonStyle || setButton.getStyle() == unlockedSetButtonStyle) {
            return;
        }
        setUnlockIconVisible(false);
        resetStartButton();
    }

    /**
     * Callback for RateDialog: logs the declined rating and the current settings, counts the
     * decline, then starts the game.
     */
    private void onStartConfirmed(Void ignore) {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_PRE_GAME);
        ServiceManager.getInstance().serviceApi.logProperties(collectSettings());
        GameSettings.getInstance().incrementRateDeclinedPreGame();

        Gdx.app.log("xo", "onStartClicked loading game.");
        SceneManager.getInstance().goToScene(SceneManager.SceneType.GAME);
    }

    /**
     * Callbacks for the congrats dialogs; they take no action.
     */
    private static void onSpiritReward(Void ignore) {
    }

    private static void onStudentReward(Void ignore) {

    }

    /**
     * Buying all boards reuses the single-board path, which re-reads the first locked board from
     * the settings.
     */
    private void unlockBoards() {
        advanceBoardUnlock();
    }

    /**
     * Buying all sets reloads the set list in the same way as unlocking one set.
     */
    private void unlockXoSets() {
        reloadSets();
    }


    /**
     * move the current board back to the first locked board if it lies beyond it
     */
    private void advanceBoardUnlock() {
        // If the current board lies past the first locked one it is moved back onto it; with
        // ordinals 4 and 2, board 2 becomes current.
        GameBoard nextLockedBoard = GameSettings.getInstance().getFirstLockedBoard();
        GameBoard currBoard = GameSettings.getInstance().getGameBoard();
        Gdx.app.log("xo", "PreGame onDialogUnlockResult nextLockedBoard = " + nextLockedBoard + ", currBoard = " + currBoard);

        // When the current board and the first locked board are both the last board, the board is
        // left where it is.
        boolean isFullyUnlocked = GameSettings.getInstance().getGameBoard() == GameBoard.getLast() && nextLockedBoard == GameBoard.getLast();
        // A null first locked board leaves the current board unchanged.
        if (null != nextLockedBoard && !isFullyUnlocked &&
                GameSettings.getInstance().getGameBoard().ordinal() > nextLockedBoard.ordinal()) {
            GameSettings.getInstance().setGameBoard(nextLockedBoard);
        }
        // Runs whether or not the board moved, and the reward check after it reads the last
        // unlocked board that this call leaves.
        GameSettings.getInstance().resetLastUnlockedBoardToBoard();
        checkRewards();
    }


    /**
     * Lifecycle hooks with no work for this scene.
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

    /**
     * @param isNext true for the next background, false for the previous one
     */
    private void applyBackground(boolean isNext) {
        // The settings step first, so loadBackground loads the newly selected background.
        if (isNext) {
            GameSettings.getInstance().nextBackground();
        } else {
            GameSettings.getInstance().previousBackground();
        }
        ResourcesManager.getInstance().loadBackground();
        // Cleared before the null check, so if no texture loads the old image is gone and the
        // table stays empty.
        backgroundTable.clear();
        if (null != ResourcesManager.getInstance().backgroundTexture) {
            // The sprite takes a referenceWidth by referenceHeight region from the texture's
            // top-left corner and fills the inherited banner field.
            banner = new Sprite(ResourcesManager.getInstance().backgroundTexture, 0, 0, ScreenLayout.referenceWidth, ScreenLayout.referenceHeight);
            Image backgroundImage = new Image(banner);
            backgroundTable.addActor(backgroundImage);
            // The theme is refreshed and the label color updated only when a background image was
            // added.
            refreshLabelColor();
        }
    }

    /**
     * @param isNext true for the next set, false for the previous one (wrapping around)
     */
    private void cycleSet(boolean isNext) {
        // Wraps at both ends; with 5 sets, next from index 4 goes to index 0, and previous from
        // index 0 goes to index 4.
        int selectedSetIndex = GameSettings.getInstance().getSelectedSet().index;
        if (isNext) {
            if (++selectedSetIndex >= availableSets.size()) {
                GameSettings.getInstance().setSelectedSet(availableSets.get(0));
            } else {
                GameSettings.getInstance().setSelectedSet(availableSets.get(selectedSetIndex));
            }
        } else {
            if (--selectedSetIndex < 0) {
                GameSettings.getInstance().setSelectedSet(availableSets.get(availableSets.size() - 1));
            } else {
                GameSettings.getInstance().setSelectedSet(availableSets.get(selectedSetIndex));
            }
        }
    }

    /**
     * After an unlock the selection is reset and the list is fetched again, then the preview, the
     * side drawables and the first-step image are redrawn from the new selection.
     */
    private void reloadSets() {
        GameSettings.getInstance().resetSelectedSet();
        availableSets = GameSettings.getInstance().getSets();
        layoutImages();
        initSetTextures();
        updateFirstStep();
    }

    /**
     * show the board lock and the required wins unless the current board is already unlocked
     */
    private void updateBoardLock(GameBoard startingDescBoard) {
        // With the unlock-progress flag on or rank CONQUEROR or higher, boards are never locked;
        // this path only clears a lock left showing and does not touch the start button.
        if (FeatureFlags.unlockProgress.isEnabled() ||
                (null != AchievementManager.getInstance().rank && AchievementManager.getInstance().rank.ordinal() >= AchievementManager.AchievementRank.CONQUEROR.ordinal())) {
            if (boardButton.getStyle() == lockedButtonStyle) {
                boardButton.setStyle(boardButtonStyle);
                boardButton.removeActor(boardLockIcon);
            }
            return;
        }

        // Wins are counted on the board passed in, which refreshBoardStatus gives as the previous
        // board, against the current board's requirement; 5 or more wins against a requirement of
        // 5 unlock it.
        currentWins = StatsManager.getInstance().getWinsOnBoard(startingDescBoard);
        requiredWins = GameSettings.getInstance().getGameBoard().getRequiredWins();
        // A board at or below the last unlocked ordinal stays open whatever the win count.
        if (currentWins >= requiredWins ||
                GameSettings.getInstance().getGameBoard().ordinal() <= GameSettings.getInstance().getLastUnlockedBoard().ordinal()) {
            boardButton.setStyle(boardButtonStyle);
            boardButton.removeActor(boardLockIcon);
            resetStartButton();
            return;
        }

        boardButton.setStyle(lockedButtonStyle);
        // The lock sits at one sixth of the button width, centered vertically.
        boardLockIcon.setPosition(boardButton.getWidth() / 6, (boardButton.getHeight() - boardLockIcon.getHeight()) / 2);
        float unlockFontScale = FontScales.labelScale - 0.02f;
        String wonRequiredWinsStr = currentWins + "/" + requiredWins;
        String str;
        // In right-to-left languages the win fraction goes at the end of the text instead of the
        // start, for example "3/5" after the sentence.
        if (Localizer.isRtl())
            str = Localizer.concat(" ", Localizer.localize("pregame_wins_on"), " ", GameSettings.getInstance().getGameBoard().getShortName(), " ", Localizer.localize("pregame_to_unlock")) + wonRequiredWinsStr;
        else
            str = Localizer.concat(wonRequiredWinsStr, " ", Localizer.localize("pregame_wins_on"), " ", GameSettings.getInstance().getGameBoard().getShortName(), " ", Localizer.localize("pregame_to_unlock"));

        // Longer sentences in some languages get a smaller scale; German uses labelScale minus
        // 0.1.
        if (Localizer.getLanguage() == Localizer.Language.FA) {
            unlockFontScale = FontScales.labelScale - 0.05f;
        } else if (Localizer.getLanguage() == Localizer.Language.DE) {
            unlockFontScale = FontScales.labelScale - 0.1f;
        } else if (Localizer.getLanguage() == Localizer.Language.ES) {
            unlockFontScale = FontScales.labelScale - 0.05f;
        }
        boardButton.addActor(boardLockIcon);
        // Switching to the unlock style is what makes the next start click open the dialog.
        startButton.setStyle(unlockTextButtonStyle);
        startButton.getLabel().setText(str);
        startButton.getLabel().setFontScale(unlockFontScale);
        // The visibility check keeps a second forever action from piling onto an icon that is
        // already wobbling.
        if (!unlockIcon.isVisible()) {
            setUnlockIconVisible(true);
        }
    }


    /**
     * @param visible true to show the unlock icon with an endless wobble animation
     */
    private void setUnlockIconVisible(boolean visible) {
        if (visible) {
            // Rotation to -20 degrees and back takes 2 seconds and the bounce scale 1 second; run
            // in parallel inside forever, the pair restarts every 2 seconds.
            SequenceAction move = new SequenceAction(Actions.rotateTo(-20, 1), Actions.rotateTo(0, 1));
            SequenceAction scale = new SequenceAction(
                    Actions.scaleTo(1.1f, 1.1f, 0.5f, Interpolation.bounceOut),
                    Actions.scaleTo(1f, 1f, 0.5f, Interpolation.bounceIn));
            com.badlogic.gdx.scenes.scene2d.actions.ParallelAction seq = new com.badlogic.gdx.scenes.scene2d.actions.ParallelAction(scale, move);
            unlockIcon.setVisible(true);
            unlockIcon.addAction(Actions.forever(seq));
        } else {
            // Hiding removes all actions, including the endless wobble, so it stops running while
            // hidden.
            unlockIcon.clearActions();
            unlockIcon.setVisible(false);
        }
    }

    /**
     * set start button back to normal
     */
    private void resetStartButton() {
        // Label text depends on the current scene type: "create" on the online pre-game scene,
        // "game_start" otherwise.
        startButton.setStyle(startButtonStyle);
        String defaultText = Localizer.localize(SceneManager.getInstance().getSceneType() ==
                SceneManager.SceneType.ONLINE_PRE_GAME ? "create" : "game_start");
        startButton.getLabel().setText(defaultText);
        startButton.getLabel().setFontScale(FontScales.startButtonScale);
    }

    /**
     * check rewards and possibly give new ones
     */
    private void checkRewards() {
        // Ranks move up in order: SPIRIT with the second board as the last unlocked board becomes
        // STUDENT, and STUDENT with the last board unlocked becomes CONQUEROR; each step shows a
        // congrats dialog.
        if (AchievementManager.getInstance().rank == AchievementManager.AchievementRank.SPIRIT &&
                GameSettings.getInstance().getLastUnlockedBoard() == GameBoard.getFirst().next(false)) {
            AchievementManager.getInstance().unlockStudent();
            ResourcesManager.getInstance().showCongratsDialog(v -> onSpiritReward(v));
        } else if (AchievementManager.getInstance().rank == AchievementManager.AchievementRank.STUDENT &&
                GameSettings.getInstance().getLastUnlockedBoard() == GameBoard.getLast()) {
            AchievementManager.getInstance().unlockConqueror();
            ResourcesManager.getInstance().showCongratsDialog(v -> onStudentReward(v));
        }
    }

    private void initSetTextures() {
        Gdx.app.log("xo", "initTexturesOfCurrSet set");
        // Only the regions change, so every image drawn from these shared drawables shows the new
        // set on its next frame.
        xSideDrawable.setRegion(GameSettings.getInstance().getSelectedSet().crossRegion);
        oSideDrawable.setRegion(GameSettings.getInstance().getSelectedSet().noughtRegion);
    }


    private void refreshLabelColor() {
        theme.refresh();
        Color color = Color.valueOf(theme.labelColor);
        labelStyle.fontColor = color;
    }

    /**
     * The label is set from the current board, then the lock check uses the board before it, or
     * the first board itself when the first board is current.
     */
    protected void refreshBoardStatus() {
        GameBoard currBoard = GameSettings.getInstance().getGameBoard();
        boardButton.getLabel().setText(currBoard.getLabel());

        GameBoard first = GameBoard.getFirst();
        updateBoardLock(currBoard != first ? currBoard.previous(false) : first);
    }


    /**
     * @param isLeft true for the left arrow, false for the rotated right arrow
     * @return the arrow image
     */
    protected Image createArrow(boolean isLeft) {
        // Arrows are centered vertically in the slotGap height; the right one is turned 180
        // degrees about its center.
        float y = (ScreenLayout.getInstance().slotGap - ScreenLayout.getInstance().trackRadiusSmall) / 2;
        Image image = new Image(ResourcesManager.getInstance().preGameArrowRegion);
        image.setSize(ScreenLayout.getInstance().slotSize, ScreenLayout.getInstance().trackRadiusSmall);
        if (isLeft) {
            image.setPosition(2, y);
        } else {
            image.setOrigin(image.getWidth() / 2, image.getHeight() / 2);
            image.setRotation(180);
            // Placed 2 units from the right edge of the slotHeight width; with slotHeight 400 and
            // slotSize 30 it sits at x = 368.
            image.setPosition(ScreenLayout.getInstance().slotHeight - ScreenLayout.getInstance().slotSize - 2, y);
        }
        return image;
    }


    /**
     * refresh board and set lock state and the start button
     */
    protected void refreshStep() {
        // Board state comes first because the style it sets decides how the set row and start
        // button are handled.
        refreshBoardStatus();
        if (boardButton.getStyle() != boardButtonStyle) {
            // With the board locked, only the set's look is updated so the board unlock text stays
            // on the start button.
            refreshSetButton(false);
            return;
        }
        /**
         * the board is unlocked
         */
        refreshSetButton(true);
        // With the board open and the set's enabled flag false, the start button returns to normal
        // and the icon is hidden.
        if (!GameSettings.getInstance().getSelectedSet().enabled) {
            resetStartButton();
            setUnlockIconVisible(false);
        }
    }

    /**
     * @param enabled whether the start button should be updated too
     */
    protected void refreshSetButton(boolean enabled) {
        // A set with its enabled flag true gets the lock look and the icon; the parameter only
        // controls whether the start button text is changed too.
        if (GameSettings.getInstance().getSelectedSet().enabled) {
            setButton.setStyle(unlockedSetButtonStyle);
            setLockIcon.setPosition(setButton.getWidth() / 6, (setButton.getHeight() - setLockIcon.getHeight()) / 2);
            setButton.addActor(setLockIcon);
            if (!unlockIcon.isVisible()) {
                setUnlockIconVisible(true);
            }
            if (!enabled)
                return;
            String unlockSetStr = Localizer.localize("pregame_unlock_xo_set");
            float unlockFontScale = FontScales.labelScale;
            startButton.setStyle(unlockTextButtonStyle);
            startButton.getLabel().setText(unlockSetStr);
            startButton.getLabel().setFontScale(unlockFontScale);
        } else {
            // The lock is removed as a child so it no longer draws over the set preview.
            setButton.setStyle(setButtonStyle);
            setButton.removeActor(setLockIcon);
            if (!enabled)
                return;
            resetStartButton();
        }
    }

    /**
     * add background selection row
     *
     * @param contentTable the table to add row to
     */
    protected void addBackgroundRow(Table contentTable) {
        backgroundButton = new TextButton(Localizer.localize("pregame_background"), normalButtonStyle);
        backgroundButton.setTransform(true);
        backgroundButton.setOrigin(Align.center);
        backgroundButton.getLabel().setFontScale(FontScales.buttonScale);
        // The label is centered vertically using the size the button has when it is created.
        backgroundButton.getLabel().setY((backgroundButton.getHeight() - backgroundButton.getLabel().getHeight()) / 2);
        backgroundButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "select set changed");
                SoundManager.getInstance().playMenuClick();
                backgroundButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                // Right half of the button moves to the next background and left half to the
                // previous one.
                applyBackground(x > backgroundButton.getOriginX());
                return true;
            }
        });

        backgroundButton.addActor(createArrow(true));
        backgroundButton.addActor(createArrow(false));

        contentTable.add(backgroundButton).colspan(2).center().padBottom(ScreenLayout.getInstance().trackInset);
        contentTable.row();
    }


    /**
     * add game-board selection row
     *
     * @param contentTable the table to add row to
     */
    protected void addBoardRow(Table contentTable) {
        // The starting text is replaced with the board label by refreshBoardStatus when show runs
        // refreshStep.
        boardButton = new TextButton(Localizer.localize("pregame_background"), boardButtonStyle);
        boardButton.setTransform(true);
        boardButton.setOrigin(Align.center);
        boardButton.getLabel().setFontScale(FontScales.buttonScale);
        boardButton.getLabel().setY((boardButton.getHeight() - boardButton.getLabel().getHeight()) / 2);
        boardButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "select game board");
                SoundManager.getInstance().playMenuClick();
                boardButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                // Same right-half or left-half rule, then refreshStep re-evaluates the board lock.
                selectBoardOption(x > boardButton.getOriginX());
                return true;
            }
        });

        boardButton.addActor(createArrow(true));
        boardButton.addActor(createArrow(false));

        // The extra top padding sets the board row apart from the side row above it.
        contentTable.add(boardButton).colspan(2).center().padBottom(ScreenLayout.getInstance().trackInset).padTop(34);
        contentTable.row();
    }

    /**
     * add set selection row
     *
     * @param contentTable the table to add row to
     */
    protected void addSetRow(Table contentTable) {
        // Set list taken from the settings here and again by reloadSets after unlocks.
        availableSets = GameSettings.getInstance().getSets();
        setImageX = new Image();
        setImageO = new Image();
        setButton = new ImageButton(setButtonStyle);
        setButton.addActor(setTable);
        setButton.setTransform(true);
        setButton.setOrigin(Align.center);
        setButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "select set changed");
                SoundManager.getInstance().playMenuClick();
                setButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                // Order matters: side drawables are updated before updateFirstStep, which reuses
                // them for the X or O image, and refreshStep then updates the set lock.
                cycleSet(x > setButton.getOriginX());
                layoutImages();
                initSetTextures();
                updateFirstStep();
                refreshStep();
                return true;
            }
        });

        // Run before the images are added to the table so they already have the selected set and
        // sizes.
        layoutImages();

        setTable.add(setImageX);
        setTable.add(setImageO);

        setButton.addActor(createArrow(true));
        setButton.addActor(createArrow(false));

        contentTable.add(setButton).colspan(2).center().padBottom(ScreenLayout.getInstance().trackInset);
        contentTable.row();
    }

    /**
     * add side selection row
     *
     * @param contentTable the table to add row to
     */
    protected void addSideRow(Table contentTable) {
        // Created empty and filled by initSetTextures, so later set changes reach the side images
        // through these objects.
        xSideDrawable = new TextureRegionDrawable();
        oSideDrawable = new TextureRegionDrawable();

        initSetTextures();

        sideButtonStyle = new ImageButton.ImageButtonStyle();
        // Column 0 of sideSelectRegions gives the unselected frame at index 0 and the selected
        // frame at index 1.
        sideButtonStyle.imageUp = new TextureRegionDrawable(ResourcesManager.getInstance().sideSelectRegions[0][0]);
        sideButtonStyle.imageChecked = new TextureRegionDrawable(ResourcesManager.getInstance().sideSelectRegions[0][1]);

        xSideButton = new ImageButton(sideButtonStyle);
        xSideButton.setSize(ScreenLayout.getInstance().trackSize, ScreenLayout.getInstance().trackSize);
        xSideButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "imgBtnSelectSideBorderX touchDown, is checked O = " + oSideButton.isChecked() + ", X = " + xSideButton.isChecked());
                SoundManager.getInstance().playMenuClick();
                xSideButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                // the checked state is toggled after touchDown, so it still holds the previous state here
                if (null != xSideButton) {
                    // X checked before this touch means the touch unchecks it, so O is checked and
                    // the player takes NOUGHT; otherwise X becomes checked and the player takes
                    // CROSS.
                    if (xSideButton.isChecked()) {
                        oSideButton.setChecked(true);
                        GameSettings.getInstance().setSide(GameSettings.Side.NOUGHT);
                    } else {
                        oSideButton.setChecked(false);
                        GameSettings.getInstance().setSide(GameSettings.Side.CROSS);
                    }
                }
                return true;
            }
        });

        // X goes in the left cell and O in the right cell of the same row.
        contentTable.add(xSideButton).height(ScreenLayout.getInstance().trackSize).left();
        xSideButton.setOrigin(xSideButton.getWidth() / 2, xSideButton.getHeight() / 2);
        xSideButton.setTransform(true);
        xSideButton.setChecked(true);

        xSideImage = new Image(xSideDrawable);
        xSideImage.setSize(ScreenLayout.getInstance().trackBottom, ScreenLayout.getInstance().trackBottom);
        xSideButton.addActor(xSideImage);

        // pad is half the gap between button and image; with trackSize 100 and trackBottom 60, pad
        // is 20 and the X image sits at (60, 20).
        float pad = (ScreenLayout.getInstance().trackSize - xSideImage.getWidth()) / 2;
        xSideImage.setPosition(pad * 3, ScreenLayout.getInstance().trackSize / 2 - xSideImage.getHeight() / 2);
        Gdx.app.log("xo", "imgSelectSideX: x = " + xSideImage.getX() + ", y = " + xSideImage.getY());
        oSideButton = new ImageButton(sideButtonStyle);
        oSideButton.setSize(ScreenLayout.getInstance().trackSize, ScreenLayout.getInstance().trackSize);
        oSideButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "imgBtnSelectSideBorderO touchDown, is checked O = " + oSideButton.isChecked() + ", X = " + xSideButton.isChecked());
                SoundManager.getInstance().playMenuClick();
                oSideButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                if (null != xSideButton) {
                    // Mirrors the X listener: O checked before the touch means X is checked and
                    // the player takes CROSS.
                    if (oSideButton.isChecked()) {
                        xSideButton.setChecked(true);
                        GameSettings.getInstance().setSide(GameSettings.Side.CROSS);
                    } else {
                        xSideButton.setChecked(false);
                        GameSettings.getInstance().setSide(GameSettings.Side.NOUGHT);
                    }
                }
                return true;
            }
        });
        oSideButton.setTransform(true);
        contentTable.add(oSideButton).height(ScreenLayout.getInstance().trackSize).right();
        contentTable.row();
        oSideButton.setChecked(false);

        oSideImage = new Image(oSideDrawable);
        oSideImage.setSize(ScreenLayout.getInstance().trackBottom, ScreenLayout.getInstance().trackBottom);
        oSideImage.setOrigin(Align.center);
        oSideImage.setPosition(pad * 3, pad);

        oSideButton.addActor(oSideImage);
        // The checked states set above are replaced by the saved side, so the buttons open on the
        // stored choice.
        if (GameSettings.getInstance().getSide() == GameSettings.Side.CROSS) {
            xSideButton.setChecked(true);
            oSideButton.setChecked(false);
        } else {
            xSideButton.setChecked(false);
            oSideButton.setChecked(true);
        }
    }


    /**
     * init unlock dialog helper for board-upgrades and set-purchases
     */
    protected void initUnlockHelper() {
        // Built once per show; requestUnlock opens it for the board or set type.
        unlockHelper = new UnlockDialog();
        unlockHelper.build();
    }


    /**
     * update first-step selection
     */
    protected void updateFirstStep() {
        Gdx.app.log("xo", "initFirstStepImg imgSelectSideX.getDrawable() = " + xSideImage.getDrawable());
        firstStepImage
                .setSize(ScreenLayout.getInstance().trackTop, ScreenLayout.getInstance().trackTop);
        // Cleared on each call so switching between choices never adds the X and O images twice.
        firstStepTable.clear();
        switch (GameSettings.getInstance().getFirstStep()) {
            case X:
                // Single X or O reuses the side image drawables, which hold the selected set's
                // regions.
                firstStepImage.setDrawable(xSideImage.getDrawable());
                break;
            case O:
                firstStepImage.setDrawable(oSideImage.getDrawable());
                break;
            case XO:
                // For XO the single image is emptied and both pieces from the selected set are
                // shown side by side in the table.
                firstStepImage.setDrawable(null);
                firstStepX.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getSelectedSet().crossRegion));
                firstStepX.setSize(ScreenLayout.getInstance().trackTop, ScreenLayout.getInstance().trackTop);
                firstStepX.setX(ScreenLayout.getInstance().slotHeight / 2 - firstStepX.getWidth() / 2);
                firstStepX.setY((ScreenLayout.getInstance().slotGap - firstStepX.getHeight()) / 2);
                firstStepTable.add(firstStepX);
                firstStepO.setDrawable(new TextureRegionDrawable(GameSettings.getInstance().getSelectedSet().noughtRegion));
                firstStepO.setSize(ScreenLayout.getInstance().trackTop, ScreenLayout.getInstance().trackTop);
                firstStepO.setX(ScreenLayout.getInstance().slotHeight / 2 - firstStepO.getWidth() / 2);
                firstStepO.setY((ScreenLayout.getInstance().slotGap - firstStepO.getHeight()) / 2);
                firstStepTable.add(firstStepO);
                firstStepTable.setX(firstStepButton.getWidth()/ 2 - firstStepTable.getWidth() / 2);
                firstStepButton.addActor(firstStepTable);
                break;
        }
        Gdx.app.log("xo", "initFirstStepImg imgCurrStep w = " + firstStepImage.getWidth());
        // The single image is centered in the slotHeight-by-slotGap area of the button.
        firstStepImage.setPosition((ScreenLayout.getInstance().slotHeight / 2) - (firstStepImage.getWidth() / 2), (ScreenLayout.getInstance().slotGap - firstStepImage.getHeight()) / 2);
    }

    /**
     * create graphical locks for lockable boards and sets
     */
    protected void createLockIcons() {
        // Both locks use the same region and a trackWidth square size; they are attached only
        // while something is locked.
        boardLockIcon = new Image(ResourcesManager.getInstance().lockRegion);
        boardLockIcon.setSize(ScreenLayout.getInstance().trackWidth, ScreenLayout.getInstance().trackWidth);
        setLockIcon = new Image(ResourcesManager.getInstance().lockRegion);
        setLockIcon.setSize(ScreenLayout.getInstance().trackWidth, ScreenLayout.getInstance().trackWidth);
    }

    /**
     * create icon clicked when unlocking boards and sets
     */
    protected void createUnlockIcon() {
        unlockIcon = new Image(ResourcesManager.getInstance().preGameUnlockRegion);
        unlockIcon.setSize(ScreenLayout.getInstance().maxKeyHeight, ScreenLayout.getInstance().maxKeyHeight);
        // Right-to-left layouts put the icon near the right edge, others near the left; in both it
        // sits hintTop below the top edge.
        if (Localizer.isRtl()) {
            unlockIcon.setX(ScreenLayout.referenceWidth - unlockIcon.getWidth() - ScreenLayout.getInstance().hintHeight);
        } else {
            unlockIcon.setX(ScreenLayout.getInstance().hintHeight);
        }
        unlockIcon.setY(ScreenLayout.referenceHeight - unlockIcon.getHeight() - ScreenLayout.getInstance().hintTop);
        unlockIcon.setOrigin(Align.center);
        // Hidden until updateBoardLock or refreshSetButton finds a lock.
        unlockIcon.setVisible(false);

        unlockIcon.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "PreGame select imgUnlock");
                SoundManager.getInstance().playMenuClick();
                requestUnlock();
                return true;
            }
        });
        // Added straight to the stage after the tables and start button, so it draws above them.
        stage.addActor(unlockIcon);
    }

    /**
     * add start-game button
     */
    protected void createStartButton() {
        // Its style and text change during use: unlock style and text while something is locked,
        // normal style through resetStartButton.
        startButton = new TextButton(Localizer.localize("game_start"), startButtonStyle);
        startButton.setSize(ScreenLayout.getInstance().trackSizeLarge, ScreenLayout.getInstance().trackRadius);
        startButton.setTransform(true);
        startButton.setOrigin(Align.center);
        startButton.getLabel().setColor(Color.valueOf(theme.startTextColor));
        startButton.getLabel().setFontScale(FontScales.startButtonScale);
        startButton.getLabel().setOrigin(Align.center);
        // Centered horizontally at the layout's fixed startButtonY.
        startButton.setPosition((ScreenLayout.referenceWidth - startButton.getWidth()) / 2, ScreenLayout.getInstance().startButtonY);
        startButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playMenuClick();
                startButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)
                ));
                onStartClicked();
                return true;
            }
        });
    }


    /**
     * after unlocking something by dialog it routes
     * to the correct update path on the render thread
     *
     * @param isUnlocked true if something was unlocked
     */
    public void onDialogUnlockResult(boolean isUnlocked, Set<? extends ItemId> purchasedTypes) {
        // The debug log records the pending type and the calling thread's name.
        if (DebugLog.enabled) {
            com.badlogic.gdx.Application logger = Gdx.app;
            UnlockDialog.UnlockType currUnlockType = pendingUnlockType;
            Thread curr = Thread.currentThread();
            logger.log("xo", "PreGame onDialogUnlockResult isUnlocked = " + isUnlocked + ", currUnlockType = " + currUnlockType + ", purchasedTypes= " + purchasedTypes + ", currThread = " + curr.getName());
        }
        // The handling is posted as a runnable so the UI changes in onUnlockResult run on the
        // render thread.
        Gdx.app.postRunnable(() -> onUnlockResult(isUnlocked, purchasedTypes));
    }


    /**
     * create ui-elements
     */
    @Override
    public void show() {
        Gdx.app.log("xo", "pregame show");
        // Steps run in order: tables and styles, rows, start button, stage actors, unlock icon,
        // then refreshStep, which needs all of them.
        initUnlockHelper();

        backgroundTable = buildRootTable();
        contentTable = createMainTable();

        addRows(contentTable);
        createStartButton();

        stage.addActor(backgroundTable);
        stage.addActor(contentTable);
        stage.addActor(startButton);

        createUnlockIcon();
        refreshStep();
    }

    /**
     * @param isRight true for the next board, false for the previous one
     */
    protected void selectBoardOption(boolean isRight) {
        if (isRight) {
            // The board steps one position forward or back through the settings, then the lock
            // state is re-evaluated.
            GameSettings.getInstance().setGameBoard(GameSettings.getInstance().getGameBoard().next(false));
        } else {
            GameSettings.getInstance().setGameBoard(GameSettings.getInstance().getGameBoard().previous(false));
        }
        refreshStep();
    }

    /**
     * unlock the locked item, ask for a rating, or start the game
     */
    protected void onStartClicked() {
        // The style identity is the flag: the unlock style means something is locked, so the click
        // opens the dialog.
        if (startButton.getStyle() == unlockTextButtonStyle) {
            // Rating is asked only while reviewRequested is false and the settings say to ask; an
            // in-app review does not start the game on that click, while the RateDialog starts it
            // through onStartConfirmed.
            requestUnlock();
        } else if (!reviewRequested && GameSettings.getInstance().shouldShowRatePreGame()) {
            // After an in-app review request the game is not started on that click.
            // reviewRequested lets the next click go through.
            if (GameSettings.getInstance().isInAppReviewAvailable()) {
                ServiceManager.getInstance().serviceApi.requestReview();
                reviewRequested = true;
            } else {
                new RateDialog().show(getStage(), v -> onStartConfirmed(v));
            }
        } else {
            Gdx.app.log("xo", "onStartClicked loading game.");
            // Normal start: current settings are logged, then the game scene loads.
            ServiceManager.getInstance().serviceApi.logProperties(collectSettings());
            SceneManager.getInstance().goToScene(SceneManager.SceneType.GAME);
        }
    }

    /**
     * open the unlock dialog for the currently locked board or set
     */
    protected void requestUnlock() {
        // The wobble stops while the dialog is open; onUnlockResult starts it again if nothing was
        // unlocked.
        unlockIcon.clearActions();
        // The type is stored so a single unlock with no purchase list can be routed later.
        UnlockDialog.UnlockType unlockType = pendingUnlockType = getUnlockType();
        unlockHelper.showFor(unlockType, this::onDialogUnlockResult);
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PRE_GAME_IC_UNLOCK);
    }

    /**
     * go to main menu after back-click
     */
    @Override
    protected void onBack() {
        // Back always returns to the main menu without changing any settings.
        SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
    }

    /**
     * add rows to main table
     *
     * @param contentTable the table to add rows to
     */
    protected void addRows(Table contentTable) {
        // Lock icons come first, and the side row before the set and first-step rows, because
        // updateFirstStep reads the side images.
        createLockIcons();
        addSideRow(contentTable);
        addBoardRow(contentTable);
        addSetRow(contentTable);
        addBackgroundRow(contentTable);
        addFirstStepRow(contentTable);
        // Difficulty is shown only in one-player mode.
        if (GameSettings.getInstance().getGameMode() == GameSettings.GameMode.ONE_PLAYER) {
            addDifficultyRow(contentTable);
        }
    }

    /**
     * create main table and set initial size
     *
     * @return new table
     */
    protected Table createMainTable() {
        Table contentTable = new Table();
        // Width is slotHeight plus sidePadding and x centers that width horizontally; y starts at
        // half the reference height.
        contentTable.setWidth(ScreenLayout.getInstance().slotHeight + sidePadding);
        contentTable.setX((ScreenLayout.referenceWidth - ScreenLayout.getInstance().slotHeight - sidePadding) / 2);
        contentTable.setY(ScreenLayout.referenceHeight / 2);
        contentTable.padBottom(ScreenLayout.getInstance().trackGap);
        contentTable.validate();


        // labelStyle is created here, before any row, because every row label uses it.
        labelStyle = new Label.LabelStyle();
        labelStyle.font = theme.getLargeFont();
        labelStyle.fontColor = Color.valueOf(theme.labelColor);
        Label label = new Label(Localizer.localize("pregame_choose_side"), labelStyle);
        label.setFontScale(FontScales.labelScale);

        contentTable.add(label).expandX().center().colspan(2).padBottom(ScreenLayout.getInstance().trackHeight);
        contentTable.row();

        // Styles and the set and first-step tables must exist before show calls addRows.
        createStyles();

        return contentTable;
    }
}
