/*
 * Builds the player's profile screen on a scene2d stage. It has a header row with a back arrow,
 * welcome text and edit and share icons, and an info panel with rank, leaderboard position, age
 * and gender, with a rank badge and emblem above it. Below that sit a wins/ties/losses panel,
 * whose header button cycles through board and difficulty filters, and buttons that open the
 * online rank and leaderboard views. show() builds these in a fixed order because each piece is
 * positioned from coordinates of one built before it. selectedBoard and selectedDifficulty are the
 * shared state read by the stats panel, the filter button label and the board-specific leaderboard
 * button. The profile dialog writes age, username and gender into GameSettings and refreshes the
 * visible labels, while the leaderboard position arrives through a callback and is applied on the
 * render thread.
 */
package app.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.ai.minimax.BoardUtilsKt;
import app.layout.FontScales;
import app.layout.ScreenLayout;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.manager.StatsManager;
import app.settings.DebugLog;
import app.settings.GameSettings;
import app.settings.Localizer;
import app.settings.Usernames;
import game.progress.AchievementManager;
import game.progress.LeaderboardManager;
import game.progress.PlayerStats;

import app.analytics.AnalyticsEvent;

import app.model.GameBoard;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

/**
 * Registered as the PROFILE scene. It adds every widget to the inherited stage, styles them from
 * the inherited theme and hands each texture it creates to the inherited disposables list.
 */
public class ProfileScene extends AbstractScene {

    /**
     * Assigned in buildSettingsDialog from ResourcesManager and used for the dialog's widgets.
     */
    private Skin skin;
    /**
     * Badge and emblem are replaced together by addRankImages whenever reloadRank runs.
     */
    private Image rankBadge;
    private Image emblemImage;

    /**
     * genderStack holds either unknownGenderLabel or genderImage. unknownGenderLabel is non-null
     * only while the "gender?" text is the one shown.
     */
    private Image genderImage;
    private Label unknownGenderLabel;
    private Stack genderStack;

    /**
     * Rewritten by the dialog's save handler and by refreshUsername when the server returns a
     * name.
     */
    private Label welcomeLabel;
    /**
     * Its position anchors the share icon, so addShareButton must run after buildWelcomeLabel.
     */
    private Image editImage;
    /**
     * Info-panel age label. buildSettingsDialog declares a local of the same name, so the save
     * handler reaches this field through ProfileScene.this.
     */
    private Label ageLabel;
    private TextField usernameField;

    private Dialog settingsDialog;

    /**
     * Its final Y and height anchor the rank badge above it and the stats panel below it.
     */
    private Table infoTable;
    private Label rankValueLabel;
    /**
     * Shows the localized "loading" text until setPositionText replaces it. buildShareText
     * compares against that text to decide whether to include the position.
     */
    private Label positionLabel;
    private Label playedGamesLabel;

    private TextButton statsButton;
    private Table statsTable;
    private Label winsValueLabel;
    private Label tiesValueLabel;
    private Label lossesValueLabel;

    /**
     * Current stats filter. BOARD_ALL with NONE is the aggregate view, and every other board is
     * paired with EASY, MEDIUM, EXPERT or ONLINE.
     */
    private GameBoard selectedBoard = GameBoard.BOARD_ALL;
    private GameSettings.Difficulty selectedDifficulty = GameSettings.Difficulty.NONE;

    /**
     * Both values are computed once, in the constructor, from the ScreenLayout sizes of that
     * moment.
     */
    private final int leftMargin;
    final int labelWidth;

    public ProfileScene() {
        super(SceneManager.SceneType.PROFILE);

        // Centres a block of width profileWidth. For example, referenceWidth 720 and profileWidth
        // 600 give a margin of 60 on each side.
        leftMargin = (ScreenLayout.referenceWidth - ScreenLayout.getInstance().profileWidth) / 2;
        // Half the profile width minus two slot radii, giving the width of each of the two
        // info-panel columns. For example, profileWidth 600 and slotRadius 20 give 300 - 40 = 260.
        labelWidth = ScreenLayout.getInstance().profileWidth / 2 - 2 * ScreenLayout.slotRadius;
    }

    /**
     * The build order matters: each builder reads positions set by the one before it. The stats
     * panel needs infoTable, the menu buttons need statsTable, the share icon needs editImage and
     * the welcome row needs emblemImage.
     */
    @Override
    public void show() {
        Gdx.app.log("xo", "MY PROFILE SHOW");

        stage.addActor(buildRootTable());

        buildRankLayer();
        addRankImages();

        buildWelcomeLabel();

        addShareButton();

        // Also creates statsButton, which showStatsForSelectedBoard re-enables at its end.
        buildStatsLayer();

        addMenuButtons();

        // Creates usernameField, which showSettingsDialog reads, so the edit icon only works after
        // this call.
        buildSettingsDialog();

        // Fills the stats labels for the initial BOARD_ALL/NONE filter, replacing their "0" and
        // "loading" texts.
        showStatsForSelectedBoard();
        // Asynchronous: the position label keeps its "loading" text until the callback's runnable
        // runs.
        loadPosition();
        // Runs after the welcome label exists, because a non-empty server name overwrites its
        // text.
        refreshUsername();
    }

    @Override
    public void hide() {
    }

    /**
     * Reached from the header's back arrow as well as from the scene's own back handling, and goes
     * straight to the main menu.
     */
    @Override
    protected void onBack() {
        goToMainMenu();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }


    /**
     * Lays out one full-width My Ranks button and, above it, a row holding a Top Players button
     * and a square icon button for the leaderboard of the current filter. All are positioned from
     * statsTable's Y, so buildStatsLayer must run first.
     */
    private void addMenuButtons() {
        // Used to size the stats icon at 80% of the button height.
        final int buttonHeight = ScreenLayout.profileButtonHeight;

        final Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = theme.getFont();

        // 1x1 texture filled with the button colour, used as the button background
        final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.menuButtonColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        // Built from the pixmap and listed in disposables, so it outlives the pixmap disposed a
        // few lines below and is freed with the scene.
        final Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        final TextureRegionDrawable bgButton = new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(texture));
        // The texture has already been created from the pixmap, so the pixmap is no longer needed.
        pixmap.dispose();

        final TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = bgButton;
        buttonStyle.font = theme.getFont();

        final TextButton myRanksButton = new TextButton(Localizer.get("my_ranks"), buttonStyle);
        myRanksButton.setSize(ScreenLayout.getInstance().profileWidth, ScreenLayout.getInstance().profileButtonHeight);

        myRanksButton.getLabel().setColor(Color.valueOf(theme.menuButtonTextColor));
        myRanksButton.getLabel().setFontScale(FontScales.buttonScale);

        // The origin is centred and transform enabled so the click pulse scales the button about
        // its middle; scene2d groups ignore scale unless transform is on.
        myRanksButton.setOrigin(myRanksButton.getWidth() / 2, myRanksButton.getHeight() / 2);
        myRanksButton.setX(leftMargin);
        myRanksButton.setY(statsTable.getY() - (2*ScreenLayout.getInstance().profileButtonGap) - myRanksButton.getHeight());
        myRanksButton.setTransform(true);
        // Reacts on touchDown, so the action fires on press, not on release.
        myRanksButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                Gdx.app.log("xo","MY_RANKS clicked");

                SoundManager.getInstance().playMenuClick();
                // A 0.1 second pulse: up to 110% in 0.05 s, then back to 100%.
                myRanksButton.addAction(Actions.sequence(
                        Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                ));
                // When isNotOldInstall() is false, a toast is shown and the online view is not
                // opened.
                if (!GameSettings.getInstance().isNotOldInstall()) {
                    showOnlineAccessError();
                } else {
                    ServiceManager.getInstance().serviceApi.openMyRanks();
                }

                return true;
            }
        });
        stage.addActor(myRanksButton);

        // Leaves room for the square icon button on the same row. For example, profileWidth 600,
        // iconButtonWidth 100 and profileButtonGap 10 give 490 for this button, a 10 gap and
        // the 100-wide icon button, filling 600.
        final float topPlayersWidth = ScreenLayout.profileWidth - ScreenLayout.iconButtonWidth - ScreenLayout.profileButtonGap;
        final TextButton topPlayersButton = new TextButton(Localizer.get("top_players"), buttonStyle);
        topPlayersButton.setSize(topPlayersWidth, ScreenLayout.getInstance().profileButtonHeight);

        topPlayersButton.getLabel().setColor(Color.valueOf(theme.menuButtonTextColor));
        topPlayersButton.getLabel().setFontScale(FontScales.buttonScale);

        topPlayersButton.setOrigin(topPlayersButton.getWidth() / 2, topPlayersButton.getHeight() / 2);
        topPlayersButton.setX(myRanksButton.getX());
        // Top Players sits 2 * profileButtonGap below the bottom of statsTable.
        topPlayersButton.setY(statsTable.getY() - (2*ScreenLayout.getInstance().profileButtonGap) - myRanksButton.getHeight());
        topPlayersButton.setTransform(true);
        topPlayersButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                Gdx.app.log("xo","TOP_PLAYERS clicked");

                SoundManager.getInstance().playMenuClick();
                topPlayersButton.addAction(Actions.sequence(
                        Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                ));
                if (!GameSettings.getInstance().isNotOldInstall()) {
                    showOnlineAccessError();
                } else {
                    // Opens the single global leaderboard, whatever filter the stats panel shows.
                    ServiceManager.getInstance().serviceApi.openLeaderboard(LeaderboardManager.getInstance().getGlobalLeaderboardId());
                }

                return true;
            }
        });
        stage.addActor(topPlayersButton);

        // Both buttons start at the same height. This moves My Ranks one row lower, below Top
        // Players, with a profileButtonGap gap.
        myRanksButton.setY(topPlayersButton.getY() - (ScreenLayout.getInstance().profileButtonGap) - topPlayersButton.getHeight());

        // Up and down share one drawable, so pressing shows no visual change; the icon is a
        // separate child image.
        final ImageButton.ImageButtonStyle style = new ImageButton.ImageButtonStyle();
        style.imageUp = bgButton;
        style.up = bgButton;
        style.imageDown = bgButton;
        style.down = bgButton;

        final Image icon = new Image(new TextureRegionDrawable(ResourcesManager.getInstance().statsRegion));
        icon.setSize(buttonHeight * 0.8f, buttonHeight * 0.8f);
        // Centres the icon in the button. For example, iconButtonWidth 100 and
        // profileButtonHeight 80 give a 64x64 icon at x 18, y 8.
        icon.setX((ScreenLayout.iconButtonWidth - icon.getWidth()) / 2);
        icon.setY((ScreenLayout.getInstance().profileButtonHeight - icon.getHeight()) / 2);

        final ImageButton boardTopPlayersButton = new ImageButton(style);
        boardTopPlayersButton.setSize(ScreenLayout.iconButtonWidth, ScreenLayout.getInstance().profileButtonHeight);
        boardTopPlayersButton.setOrigin(Align.center);
        boardTopPlayersButton.setTransform(true);
        // Placed right of Top Players with a profileButtonGap gap, so the row ends at leftMargin +
        // profileWidth.
        boardTopPlayersButton.setX(topPlayersButton.getX() + topPlayersButton.getWidth() + ScreenLayout.profileButtonGap);
        boardTopPlayersButton.setY(topPlayersButton.getY());
        boardTopPlayersButton.addActor(icon);

        // Unlike the two text buttons, this listener plays no click sound and runs no pulse.
        boardTopPlayersButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                DebugLog.log("TOP_PLAYERS CURR BOARD clicked");

                if (!GameSettings.getInstance().isNotOldInstall()) {
                    showOnlineAccessError();
                } else {
                    // Picks the leaderboard for the current filter pair. For example, after three
                    // forward taps on the stats button the pair is BOARD_8x10 with EXPERT.
                    final String chosenBoardDiffId = LeaderboardManager.getInstance().getLeaderboardId(selectedBoard, selectedDifficulty);
                    if (DebugLog.enabled) {
                        DebugLog.log("Profile OP_PLAYERS CURR BOARD clicked showBoard=" + selectedBoard + ", showDiff=" + selectedDifficulty + ", chosenBoardDiffId=" + chosenBoardDiffId);
                    }
                    ServiceManager.getInstance().serviceApi.openLeaderboard(chosenBoardDiffId);
                }

                return true;
            }
        });

        stage.addActor(boardTopPlayersButton);
    }

    /**
     * Builds the profile dialog once: a username field, an age picker, a gender choice and a save
     * button. showSettingsDialog only refreshes and shows it.
     */
    private void buildSettingsDialog() {
        skin = ResourcesManager.getInstance().skin;
        settingsDialog = new Dialog(Localizer.get("profile_update"), skin, "dialog");
        settingsDialog.getStyle().titleFont = ResourcesManager.getInstance().mainFont;
        settingsDialog.getTitleLabel().getStyle().font = ResourcesManager.getInstance().mainFont;
        settingsDialog.setWidth(360);
        settingsDialog.setHeight(360);
        // Dialog.show packs the dialog to its preferred size. Raising the background's minimum
        // keeps the packed dialog at least 360 by 360.
        settingsDialog.getBackground().setMinWidth(360);
        settingsDialog.getBackground().setMinHeight(360);
        settingsDialog.getContentTable().align(Align.top);
        // The Android back key closes the dialog without saving.
        settingsDialog.key(Input.Keys.BACK, true);

        settingsDialog.getTitleLabel().setFontScale(FontScales.dialogTitleScale);
        settingsDialog.getTitleLabel().setAlignment(Align.center);
        final Color textColor = Color.valueOf("#E8E8E8");
        textColor.a = 1f;
        settingsDialog.getTitleLabel().setColor(textColor);

        Gdx.app.log("xo", "Profile: dialog settings title font = " + settingsDialog.getTitleLabel().getStyle().font);

        final Table dialogContentTable = new Table();
        dialogContentTable.setSize(360, 360);
        dialogContentTable.setOrigin(Align.center);
        dialogContentTable.align(Align.center);

        final Label.LabelStyle headerStyle = new Label.LabelStyle();
        headerStyle.font = theme.getFont();

        final Label usernameLabel = new Label(Localizer.concat(Localizer.get("username"), ":"), headerStyle);
        usernameLabel.setFontScale(FontScales.labelScale);
        usernameLabel.setOrigin(Align.center);
        usernameLabel.setColor(Color.valueOf(theme.headerColor));
        usernameLabel.setAlignment(Align.center);

        usernameField = new TextField(GameSettings.getInstance().getUserId(), skin);
        usernameField.setWidth(360);
        usernameField.getStyle().font = theme.getFont();
        usernameField.getStyle().font.getData().setScale(FontScales.inputScale);
        // Typing stops at 12 characters. Usernames.isValid still decides, on save, whether the
        // text is accepted.
        usernameField.setMaxLength(12);
        usernameField.setColor(Color.WHITE);

        // Dialog header only; it shadows the info-panel field of the same name.
        final Label ageLabel = new Label(Localizer.get("profile_age"), headerStyle);
        ageLabel.setFontScale(FontScales.labelScale);
        ageLabel.setOrigin(Align.center);
        ageLabel.setColor(Color.valueOf(theme.headerColor));
        ageLabel.setAlignment(Align.center);

        final SelectBox<Integer> ageSelectBox = new SelectBox<Integer>(skin, "default");
        ageSelectBox.setAlignment(Align.center);
        ageSelectBox.getStyle().font = theme.comboFont();
        ageSelectBox.getStyle().font.getData().setScale(FontScales.comboScale);
        // selectable ages 6 to 99
        final Integer[] ages = new Integer[94];
        for (int i = 0; i < ages.length; i++) {
            ages[i] = i + 6;
        }
        ageSelectBox.setItems(ages);
        ageSelectBox.pack();
        // An age outside 6 to 99 is not among the items, in which case the select box falls back
        // to its first item, 6.
        ageSelectBox.setSelected(GameSettings.getInstance().getAge());

        final Label genderLabel = new Label(Localizer.concat(Localizer.get("gender"), ":"), headerStyle);
        genderLabel.setFontScale(FontScales.labelScale);
        genderLabel.setOrigin(Align.center);
        genderLabel.setColor(Color.valueOf(theme.headerColor));
        genderLabel.setAlignment(Align.center);

        final ButtonGroup<CheckBox> genderGroup = new ButtonGroup<CheckBox>();
        // The boxes carry no text; the gender pictures beside them in genderTable serve as their
        // labels.
        final CheckBox maleBox = new CheckBox("", skin);
        maleBox.setName(Localizer.get("male"));
        final Image maleImage = new Image(ResourcesManager.getInstance().maleRegion);
        maleImage.setSize(ScreenLayout.genderWidth * 0.8f, ScreenLayout.genderHeight * 0.8f);
        maleImage.setOrigin(Align.center);
        maleImage.setAlign(Align.center);
        maleImage.invalidate();

        final CheckBox femaleBox = new CheckBox("", skin);
        femaleBox.setName(Localizer.get("female"));
        final Image femaleImage = new Image(ResourcesManager.getInstance().femaleRegion);
        femaleImage.setSize(ScreenLayout.genderWidth * 0.8f, ScreenLayout.genderHeight * 0.8f);
        femaleImage.setOrigin(Align.center);
        femaleImage.setAlign(Align.center);
        femaleImage.invalidate();

        // With at most one checked and uncheckLast on, checking one box unchecks the other. The
        // group's default minimum of one checked also checks the first box added, maleBox.
        genderGroup.add(maleBox, femaleBox);
        genderGroup.setMaxCheckCount(1);
        genderGroup.setUncheckLast(true);

        final Table genderTable = new Table();
        genderTable.setWidth(180);
        genderTable.setHeight(ScreenLayout.genderHeight * 0.8f);
        genderTable.align(Align.center);

        // RTL puts the female pair first and each image before its box, mirroring the LTR order.
        if (Localizer.isRtl()) {
            genderTable.add(femaleImage).width(ScreenLayout.genderWidth * 0.8f).height(ScreenLayout.genderHeight * 0.8f);
            genderTable.add(femaleBox);
            genderTable.add(maleImage).width(ScreenLayout.genderWidth * 0.8f).height(ScreenLayout.genderHeight * 0.8f);
            genderTable.add(maleBox);
        } else {
            genderTable.add(maleBox);
            genderTable.add(maleImage).width(ScreenLayout.genderWidth * 0.8f).height(ScreenLayout.genderHeight * 0.8f);
            genderTable.add(femaleBox);
            genderTable.add(femaleImage).width(ScreenLayout.genderWidth * 0.8f).height(ScreenLayout.genderHeight * 0.8f);
        }

        genderTable.pack();

        // Only UNKNOWN needs an explicit call, because adding to the group already checked
        // maleBox.
        switch (GameSettings.getInstance().gender) {
            case MALE: {
                maleBox.setChecked(true);
                break;
            }
            case FEMALE: {
                femaleBox.setChecked(true);
                break;
            }
            case UNKNOWN: {
                genderGroup.uncheckAll();
                break;
            }
        }

        final TextButton saveButton = new TextButton(Localizer.get("save"), skin, "default");
        saveButton.setSize(360, 50);
        saveButton.setOrigin(Align.center);
        saveButton.getLabel().setAlignment(Align.center);
        saveButton.getLabel().setFontScale(FontScales.saveScale);
        // Save flow: validate the username, store age, name and gender, refresh the visible
        // labels, send the name on a background thread, sync and close. Invalid input leaves the
        // dialog open and changes nothing.
        final ClickListener saveListener = new ClickListener() {

            // Reads the field's text at the moment it runs, which is on the thread started by the
            // save branch.
            private void saveToServer() {
                ServiceManager.getInstance().serviceApi.saveUsername(usernameField.getText());
            }

            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                saveButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                ));

                // Starts false, so an IllegalArgumentException from the validator counts as a
                // rejection.
                boolean validUsername = false;
                try {
                    validUsername = Usernames.isValid(usernameField.getText());
                }
                catch (final IllegalArgumentException exc) {
                    // rejected input counts as an invalid username
                }
                if (validUsername) {
                    GameSettings.getInstance().setAge(ageSelectBox.getSelected());

                    GameSettings.getInstance().setUserId(usernameField.getText());

                    // Gender changes only when a box is checked. With none checked, for example a
                    // profile still UNKNOWN, the stored gender stays as it was.
                    GameSettings.Gender selectedGender = null;
                    final CheckBox selectedCkBox = genderGroup.getChecked();
                    if (selectedCkBox != null) {
                        // Any checked box other than maleBox means FEMALE, since the group holds
                        // only these two.
                        selectedGender = (selectedCkBox.hashCode() == maleBox.hashCode() ?
                                GameSettings.Gender.MALE :
                                GameSettings.Gender.FEMALE);
                        if (selectedGender != GameSettings.getInstance().gender) {
                            GameSettings.getInstance().gender = selectedGender;
                            // Rebuilds the info panel's gender picture only on a real change,
                            // replacing the "gender?" label or the old image.
                            refreshGenderImage();
                        }
                    }

                    final String usernamePresentation = Usernames.toDisplayName(usernameField.getText());
                    // RTL puts the name before the welcome word; LTR gives "welcome name".
                    final String welcomeString = Localizer.isRtl() ? usernamePresentation + Localizer.concat(Localizer.get("welcome"), " ") :
                            Localizer.concat(Localizer.get("welcome"), " ", usernamePresentation);
                    welcomeLabel.setText(welcomeString);

                    // Same age text as buildRankLayer produces, so the label reads the same after
                    // a save as after a fresh show.
                    final String ageString = Localizer.isRtl() ? GameSettings.getInstance().getAge() + "  " + Localizer.get("profile_age") :
                            Localizer.concat(Localizer.get("profile_age"), "  ", GameSettings.getInstance().getAge() + "");
                    ProfileScene.this.ageLabel.setText(ageString);

                    new Thread(() -> saveToServer()).start();

                    Gdx.app.log("xo", "closing settings dialog: gender = " + GameSettings.getInstance().gender + ", selectedCkBox = " + selectedCkBox);

                    // Runs right after the save thread is started, without waiting for it.
                    ServiceManager.getInstance().serviceApi.sync();
                    settingsDialog.hide();
                } else {
                    // The title turns into a red error message. showSettingsDialog restores the
                    // normal title and colour the next time the dialog opens.
                    settingsDialog.getTitleLabel().setText(Localizer.get("error_wrong_username_input"));
                    settingsDialog.getTitleLabel().setColor(Color.valueOf("#ea2c00"));
                }

                return true;
            }
        };
        saveButton.addListener(saveListener);

        // Two 180-wide columns under a 360-wide username row. RTL puts gender left of age and
        // right-aligns the username text; LTR reverses both.
        if (Localizer.isRtl()) {
            usernameField.setOrigin(Align.right);
            usernameField.setAlignment(Align.right);

            dialogContentTable.add(usernameField).right().width(360).height(usernameLabel.getHeight()).pad(12).colspan(2).row();
            dialogContentTable.add(genderLabel).colspan(1).center().width(180).pad(12);
            dialogContentTable.add(ageLabel).colspan(1).center().width(180).pad(12).row();
            dialogContentTable.add(genderTable).colspan(1).center().height((ScreenLayout.genderHeight * 0.8f)).maxHeight(ScreenLayout.genderHeight * 0.8f).maxWidth(180).padLeft(12).padRight(12).padTop(24);
            dialogContentTable.add(ageSelectBox).colspan(1).center().height((ScreenLayout.genderHeight * 0.8f)).maxHeight(ScreenLayout.genderHeight * 0.8f).width(180).padTop(24).row();
        } else {
            usernameField.setAlignment(Align.left);

            dialogContentTable.add(usernameField).left().width(360).height(usernameLabel.getHeight()).pad(12).colspan(2).row();
            dialogContentTable.add(ageLabel).colspan(1).center().width(180).pad(12);
            dialogContentTable.add(genderLabel).colspan(1).center().width(180).pad(12).row();
            dialogContentTable.add(ageSelectBox).colspan(1).center().height((ScreenLayout.genderHeight * 0.8f)).maxHeight(ScreenLayout.genderHeight * 0.8f).width(180).padTop(24);
            dialogContentTable.add(genderTable).colspan(1).center().height((ScreenLayout.genderHeight * 0.8f)).maxHeight(ScreenLayout.genderHeight * 0.8f).maxWidth(180).padLeft(12).padRight(12).padTop(24).row();
        }

        // Resets the title that the constructor set, in case an error text had replaced it.
        settingsDialog.getTitleLabel().setText(Localizer.get("profile_update"));
        settingsDialog.getContentTable().
                padTop(24).
                padBottom(24).
                add(dialogContentTable).fill();
        // The save button spans the whole 360 dialog width.
        settingsDialog.getButtonTable().add(saveButton).width(settingsDialog.getWidth()).height(50);

        // Wrapping keeps a long error title inside the dialog width.
        settingsDialog.getTitleLabel().setWrap(true);
    }

    /**
     * Places a share icon the size of editImage, at the same x, slotRadiusSmall below it. It reads
     * editImage's bounds, so buildWelcomeLabel must run first.
     */
    private void addShareButton() {
        final Image shareImage = new Image(ResourcesManager.getInstance().shareClassicRegion);
        shareImage.setSize(editImage.getWidth(), editImage.getHeight());
        shareImage.setX(editImage.getX());
        shareImage.setY(editImage.getY() -
                ScreenLayout.slotRadiusSmall -
                shareImage.getHeight());

        shareImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                SoundManager.getInstance().playMenuClick();
                shareImage.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                ));
                // The analytics event is sent before the share sheet is opened.
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PROFILE_IC_SHARE);
                // The text is built at tap time, so it includes the leaderboard position only if
                // that has loaded.
                ServiceManager.getInstance().serviceApi.shareText(buildShareText());
                return true;
            }
        });
        stage.addActor(shareImage);
    }

    /**
     * Builds the info panel: rank, position, age and gender in two columns of labelWidth, over a
     * solid background, at a fixed height.
     */
    private void buildRankLayer() {
        infoTable = new Table();
        infoTable.setSize(ScreenLayout.getInstance().profileWidth, ScreenLayout.getInstance().infoTableHeight);
        infoTable.setX(leftMargin);
        infoTable.setOrigin(Align.center);
        // Centres the table vertically on referenceHeight/2 + infoTableOffsetY. For example,
        // referenceHeight 1280, infoTableOffsetY 200 and height 300 give y 690.
        infoTable.setY(ScreenLayout.referenceHeight/2 + ScreenLayout.getInstance().infoTableOffsetY - infoTable.getHeight()/2f);

        final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.infoBackgroundColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        final Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        final TextureRegionDrawable infoBackground = new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(texture));
        pixmap.dispose();
        infoTable.setBackground(infoBackground);

        Label.LabelStyle headerStyle = new Label.LabelStyle();
        headerStyle.font = theme.getFont();
        headerStyle.fontColor = Color.valueOf(theme.infoTextColor);
        final Label rankLabel = new Label(Localizer.get("profile_rank"), headerStyle);
        rankLabel.setFontScale(FontScales.labelScaleSmall);
        rankLabel.setOrigin(Align.center);
        // A missing rank is shown as SPIRIT.
        final String rankName = (AchievementManager.getInstance().rank != null ? AchievementManager.getInstance().rank : AchievementManager.AchievementRank.SPIRIT).getDisplayName();
        rankValueLabel = new Label(rankName, headerStyle);
        rankValueLabel.setFontScale(FontScales.labelScaleSmall);
        rankValueLabel.setColor(Color.valueOf(theme.rankColor));
        rankValueLabel.setAlignment(Align.center);
        rankValueLabel.setOrigin(Align.center);

        final Label positionHeaderLabel = new Label(Localizer.get("profile_position"), headerStyle);
        positionHeaderLabel.setFontScale(FontScales.labelScaleSmall);
        // Placeholder until the position request calls back.
        positionLabel = new Label(Localizer.get("loading"), headerStyle);
        positionLabel.setFontScale(FontScales.labelScaleSmall);
        positionLabel.setAlignment(Align.center);

        // RTL gives "age  label" and LTR gives "label  age", each with two spaces.
        final String ageString = Localizer.isRtl() ? GameSettings.getInstance().getAge() + "  " + Localizer.get("profile_age") :
                Localizer.concat(Localizer.get("profile_age"), "  ", GameSettings.getInstance().getAge() + "");
        ageLabel = new Label(ageString, headerStyle);
        ageLabel.setFontScale(FontScales.labelScaleSmall);

        // Created before addGenderWidget, which fills it with either the "gender?" label or an
        // image.
        genderStack = new Stack();

        // RTL puts values in the left column and headers, right-aligned, in the right column. The
        // position row's 6 px padding is dropped for compact locales here, but LTR always uses 6.
        if (Localizer.isRtl()) {
            final int ypad = !Localizer.isCompactLocale() ? 6 : 0;

            infoTable.add(rankValueLabel).align(Align.center).width(labelWidth);
            rankLabel.setAlignment(Align.right);
            infoTable.add(rankLabel).align(Align.right).width(labelWidth);
            infoTable.row();

            infoTable.add(positionLabel).center().width(labelWidth).padTop(ypad).padBottom(ypad);
            positionHeaderLabel.setAlignment(Align.right);
            infoTable.add(positionHeaderLabel).align(Align.right).width(labelWidth);
            infoTable.row();

            addGenderWidget(headerStyle);
            infoTable.add(genderStack).align(Align.center).
                    width(ScreenLayout.getInstance().genderWidth).height(ScreenLayout.getInstance().genderHeight);

            ageLabel.setAlignment(Align.right);
            infoTable.add(ageLabel).align(Align.right).width(labelWidth);
            infoTable.row();
        } else {
            infoTable.add(rankLabel).align(Align.left).width(labelWidth);
            infoTable.add(rankValueLabel).align(Align.center).width(labelWidth);
            infoTable.row();

            infoTable.add(positionHeaderLabel).align(Align.left).width(labelWidth);
            infoTable.add(positionLabel).center().width(labelWidth).padTop(6).padBottom(6);
            infoTable.row();

            infoTable.add(ageLabel).align(Align.left).width(labelWidth);
            addGenderWidget(headerStyle);
            infoTable.add(genderStack).align(Align.center).
                    width(ScreenLayout.getInstance().genderWidth).height(ScreenLayout.getInstance().genderHeight);
            infoTable.row();
        }

        // The height is set again before layout so the table keeps the fixed infoTableHeight
        // however many rows it holds.
        infoTable.setHeight(ScreenLayout.getInstance().infoTableHeight);
        // Lays out the cells now so infoTable's Y and height are final before addRankImages reads
        // them.
        infoTable.layout();
        Gdx.app.log("xo", "MY PROFILE, layerInfo H = " + infoTable.getHeight());

        stage.addActor(infoTable);
    }

    /**
     * Adds the rank badge centred just above infoTable and the emblem over the badge. Both must
     * come after buildRankLayer.
     */
    private void addRankImages() {
        final com.badlogic.gdx.graphics.g2d.TextureRegion rankSprite;
        if (AchievementManager.getInstance().rank == null) {
            // The rank regions are indexed by rank ordinal, and a null rank uses the first region.
            rankSprite = ResourcesManager.getInstance().rankRegions[0];
        } else {
            rankSprite = ResourcesManager.getInstance().rankRegions[AchievementManager.getInstance().rank.ordinal()];
        }
        // The shared region may be mirrored already (an earlier visit or reload): mirrored only for RTL.
        if (rankSprite.isFlipX() != Localizer.isRtl()) {
            rankSprite.flip(true, false);
        }
        rankBadge = new Image(rankSprite);
        rankBadge.setSize(ScreenLayout.rankBadgeW, ScreenLayout.rankBadgeH);
        rankBadge.setX(ScreenLayout.referenceWidth / 2 - rankBadge.getWidth() / 2);
        // Bottom of the badge sits 6 px above the top of infoTable.
        rankBadge.setY(infoTable.getY() + infoTable.getHeight() + 6);
        stage.addActor(rankBadge);

        emblemImage = new Image(ResourcesManager.getInstance().rankTexture);
        // 90% of the panel sizes; the scale applied below resizes it again around its centre.
        emblemImage.setSize(ScreenLayout.getInstance().getRankPanelHeight() * 0.9f, ScreenLayout.getInstance().getFixedPanelHeight() * 0.9f);
        emblemImage.setX(ScreenLayout.referenceWidth / 2 - emblemImage.getWidth() / 2);
        // Bottom of the emblem sits 8 px above the bottom of the badge.
        emblemImage.setY(rankBadge.getY() + 8);
        emblemImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                SoundManager.getInstance().playMenuClick();
                emblemImage.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                ));
                ServiceManager.getInstance().serviceApi.openMyRanks();
                return true;
            }
        });
        // The origin is set before scaling so ratioScale scales the emblem around its
        // centre.
        emblemImage.setOrigin(Align.center);
        emblemImage.setScale(ScreenLayout.getInstance().getRatioScale());

        stage.addActor(emblemImage);
    }

    /**
     * Builds the header row: a back arrow, the welcome text and an edit icon, at heights measured
     * from the emblem's top edge. RTL mirrors the row.
     */
    private void buildWelcomeLabel() {
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = theme.getFont();

        // The stored user id is turned into display form for the greeting.
        final String usernamePresentation = Usernames.toDisplayName(GameSettings.getInstance().getUserId());
        usernamePresentation.matches("(([A-Z]|[a-z])([a-z]*)){3,12}");
        final String welcomeString = Localizer.isRtl() ? usernamePresentation + Localizer.concat(Localizer.get("welcome"), " ") :
                        Localizer.concat(Localizer.get("welcome"), " ", usernamePresentation);
        welcomeLabel = new Label(welcomeString, labelStyle);
        welcomeLabel.setFontScale(FontScales.welcomeScale);
        welcomeLabel.setColor(Color.valueOf(theme.welcomeColor));
        // The welcome row hangs welcomeOffsetY below the top of the emblem, so emblemImage must
        // already be placed.
        welcomeLabel.setY(
                emblemImage.getY() + emblemImage.getHeight() - ScreenLayout.getInstance().welcomeOffsetY
        );

        editImage = new Image(ResourcesManager.getInstance().settingsProfileRegion);
        editImage.setSize(ScreenLayout.getInstance().iconSize, ScreenLayout.getInstance().iconSize);
        // The icons sit a few pixels below the text's y (6 for edit, 10 for the arrow) so they
        // line up with the text visually.
        editImage.setY(welcomeLabel.getY() - 6);
        editImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                SoundManager.getInstance().playMenuClick();
                // Opens the dialog built by buildSettingsDialog, which show() creates before any
                // tap can arrive.
                showSettingsDialog();
                return true;
            }
        });

        final Image arrowImage = new Image(ResourcesManager.getInstance().navigateProfileRegion);
        arrowImage.setSize(ScreenLayout.slotPad, ScreenLayout.slotPad);
        arrowImage.setY(welcomeLabel.getY() - 10);
        arrowImage.addListener(new ClickListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                onBack();
                return true;
            }
        });

        // RTL puts the arrow at the right edge, turned 180 degrees about its centre, with the text
        // ending slotInset / 2 to its left. For example, referenceWidth 720, leftMargin 60 and
        // arrow width 40 give an arrow x of 720 - 30 - 40 = 650.
        if (Localizer.isRtl()) {
            welcomeLabel.setAlignment(Align.bottomRight);
            editImage.setX(leftMargin);

            arrowImage.setOrigin(arrowImage.getWidth()/2, arrowImage.getHeight()/2);
            arrowImage.setRotation(180);
            arrowImage.setX(ScreenLayout.referenceWidth - leftMargin/2 - arrowImage.getWidth() );
            welcomeLabel.setX(arrowImage.getX() - ScreenLayout.slotInset / 2 - welcomeLabel.getWidth());
        } else {
            // LTR puts the arrow at leftMargin / 2, the text slotInset to its right, and the edit
            // icon flush with the right margin.
            welcomeLabel.setAlignment(Align.bottomLeft);
            arrowImage.setX(leftMargin/2);
            welcomeLabel.setX(arrowImage.getX() + arrowImage.getWidth() + ScreenLayout.slotInset);
            editImage.setX(ScreenLayout.referenceWidth - leftMargin - ScreenLayout.getInstance().iconSize);
        }

        stage.addActor(welcomeLabel);
        stage.addActor(editImage);
        stage.addActor(arrowImage);
    }

    /**
     * Creates statsButton as the first row of statsTable, spanning its three columns. It needs
     * statsTable to exist, so it is only called from buildStatsLayer.
     */
    private void addGlobalStatsButton() {
        final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.statsButtonColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        final Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        final TextureRegionDrawable bgButton = new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(texture));
        pixmap.dispose();

        final TextButton.TextButtonStyle buttonStyle = new TextButton.TextButtonStyle();
        buttonStyle.up = bgButton;
        buttonStyle.font = theme.getFont();
        buttonStyle.fontColor = Color.WHITE;

        statsButton = new TextButton(Localizer.get("stats_global_stats"), buttonStyle);
        statsButton.setTransform(true);
        statsButton.setSize(ScreenLayout.getInstance().profileWidth, ScreenLayout.getInstance().statsButtonHeight);
        statsButton.setOrigin(Align.center);

        statsButton.getLabel().setFontScale(FontScales.globalStatsScale);
        // Centres the label vertically inside the button.
        statsButton.getLabel().setY((statsButton.getHeight() - statsButton.getLabel().getHeight()) / 2);

        // A plain InputListener reacting to touchDown only, so each press steps the filter once.
        statsButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(final InputEvent event, final float x, final float y, final int pointer, final int button) {
                Gdx.app.log("xo","select game board");

                // Touch stays off until showStatsForSelectedBoard switches it back on at its end,
                // which happens within the same cycleBoard call.
                statsButton.setTouchable(Touchable.disabled);
                SoundManager.getInstance().playMenuClick();
                statsButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, 0.05f, Interpolation.linear)
                ));
                // Usually replaced within this same touch, when cycleBoard refreshes the stats.
                playedGamesLabel.setText(Localizer.get("loading"));
                // a touch right of the centre steps forward, left of it steps back
                cycleBoard(x > statsButton.getOriginX());
                return true;
            }
        });

        // The arrows are children of the button, so they move and scale with it.
        final Image leftArrow = createArrow(true);
        statsButton.addActor(leftArrow);

        final Image rightArrow = createArrow(false);
        statsButton.addActor(rightArrow);

        statsTable.add(statsButton).center().width(ScreenLayout.getInstance().profileWidth).height(statsButton.getHeight()).colspan(3).padBottom(ScreenLayout.getInstance().statsButtonGap).row();
    }

    /**
     * Builds the stats panel below infoTable: the filter button row, a header row and a value row
     * for wins, ties and losses in three equal columns, then a played-games line.
     */
    private void buildStatsLayer() {
        statsTable = new Table();
        statsTable.setSize(ScreenLayout.getInstance().profileWidth, ScreenLayout.getInstance().statsTableHeight);
        statsTable.setX(leftMargin);
        statsTable.setOrigin(Align.center);

        statsTable.align(Align.top);
        // Top of the panel sits 10 px below the bottom of infoTable.
        statsTable.setY(infoTable.getY() - statsTable.getHeight() - 10);

        final Label.LabelStyle headerStyle = new Label.LabelStyle();
        headerStyle.font = theme.getFont();
        headerStyle.fontColor = Color.valueOf(theme.headerColor);

        final Label.LabelStyle valueStyle = new Label.LabelStyle();
        valueStyle.font = theme.getLargeFont();

        // Integer division; for example, 600 gives three 200-wide columns.
        final int columnWidth = ScreenLayout.getInstance().profileWidth / 3;

        final Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf(theme.statsBackgroundColor));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        final Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        final TextureRegionDrawable statsBackground = new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(texture));
        pixmap.dispose();
        statsTable.setBackground(statsBackground);

        // Called before the label rows are added, so the filter button becomes the table's first
        // row.
        addGlobalStatsButton();

        final Label winsLabel = new Label(Localizer.concat(Localizer.get("stats_wins"), ":"), headerStyle);
        winsLabel.setFontScale(FontScales.labelScale);
        winsLabel.setAlignment(Align.center);

        final Label tiesLabel = new Label(Localizer.concat(Localizer.get("stats_ties"), ":"), headerStyle);
        tiesLabel.setFontScale(FontScales.labelScale);
        tiesLabel.setAlignment(Align.center);

        final Label lossesLabel = new Label(Localizer.concat(Localizer.get("stats_losses"), ":"), headerStyle);
        lossesLabel.setFontScale(FontScales.labelScale);
        lossesLabel.setAlignment(Align.center);

        // Placeholder values until showStatsForSelectedBoard fills them.
        winsValueLabel = new Label("0", valueStyle);
        winsValueLabel.setFontScale(FontScales.valueScale);
        winsValueLabel.setColor(Color.valueOf(theme.winsColor));
        winsValueLabel.setAlignment(Align.center);

        tiesValueLabel = new Label("0", valueStyle);
        tiesValueLabel.setFontScale(FontScales.valueScale);
        tiesValueLabel.setColor(Color.valueOf(theme.tiesColor));
        tiesValueLabel.setAlignment(Align.center);

        lossesValueLabel = new Label("0", valueStyle);
        lossesValueLabel.setFontScale(FontScales.valueScale);
        lossesValueLabel.setColor(Color.valueOf(theme.lossesColor));
        lossesValueLabel.setAlignment(Align.center);

        // RTL reverses the columns to losses, ties, wins; the values follow the same order.
        if (Localizer.isRtl()) {
            statsTable.add(lossesLabel).center().width(columnWidth).uniformX();
            statsTable.add(tiesLabel).center().width(columnWidth).uniformX();
            statsTable.add(winsLabel).center().width(columnWidth).uniformX().row();

            statsTable.add(lossesValueLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(tiesValueLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(winsValueLabel).center().height(26).padTop(6).uniformX().row();
        } else {
            statsTable.add(winsLabel).center().width(columnWidth).uniformX();
            statsTable.add(tiesLabel).center().width(columnWidth).uniformX();
            statsTable.add(lossesLabel).center().width(columnWidth).uniformX().row();

            statsTable.add(winsValueLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(tiesValueLabel).center().height(26).padTop(6).uniformX();
            statsTable.add(lossesValueLabel).center().height(26).padTop(6).uniformX().row();
        }

        // Compact locales get tighter padding, 4 and 6 instead of 10 and 14.
        final int padTop = Localizer.isCompactLocale() ? 4 : 10;
        final int padBottom = Localizer.isCompactLocale() ? 6 : 14;
        playedGamesLabel = new Label(Localizer.get("loading"), headerStyle);
        playedGamesLabel.setFontScale(FontScales.labelScale);
        playedGamesLabel.setAlignment(Align.center);

        statsTable.add(playedGamesLabel).center().colspan(3).padTop(padTop);
        statsTable.row();
        statsTable.padBottom(padBottom);

        // The height is reset after the rows are added so the panel keeps the fixed
        // statsTableHeight.
        statsTable.setHeight(ScreenLayout.getInstance().statsTableHeight);
        statsTable.layout();
        Gdx.app.log("xo", "MY PROFILE, layerStats H = " + statsTable.getHeight());
        stage.addActor(statsTable);
    }

    /**
     * A non-null, non-empty name from the service replaces the stored user id and the greeting.
     * The greeting uses the name as returned, not passed through toDisplayName. A null or empty
     * name leaves both unchanged.
     */
    private void refreshUsername() {
        final String username = ServiceManager.getInstance().serviceApi.getUsername();
        if (Gdx.app.getLogLevel() != Application.LOG_NONE) {
            Gdx.app.log("xo", "ProfileScene USERNAME server = " + username + ", username from settings = " + GameSettings.getInstance().getUserId());
        }
        if (username != null && !username.isEmpty()) {
            GameSettings.getInstance().setUserId(username);

            final String welcomeString = Localizer.isRtl() ? username + Localizer.concat(Localizer.get("welcome"), " ") :
                    Localizer.concat(Localizer.get("welcome"), " ", username);
            welcomeLabel.setText(welcomeString);
        }
    }

    /**
     * Advances the filter one step in either direction. Going forward the order is ALL/NONE, 8x10
     * EASY, MEDIUM, EXPERT, ONLINE, 9x11 EASY and so on up to 10x12 ONLINE, then back to ALL/NONE.
     * Going back from ALL/NONE lands on 10x12 ONLINE. The label and the stats are then refreshed.
     */
    private void cycleBoard(final boolean forward) {
        switch (selectedBoard) {
            case BOARD_ALL: {
                if (forward) {
                    selectedBoard = GameBoard.BOARD_8x10;
                    selectedDifficulty = GameSettings.Difficulty.EASY;
                } else {
                    selectedBoard = GameBoard.BOARD_10x12;
                    selectedDifficulty = GameSettings.Difficulty.ONLINE;
                }
                break;
            }
            case BOARD_8x10: {
                // Each argument pair names the neighbouring board forward and backward, wrapping
                // through BOARD_ALL at both ends.
                stepBoard(forward, GameBoard.BOARD_9x11, GameBoard.BOARD_ALL);

                break;
            }
            case BOARD_9x11: {
                stepBoard(forward, GameBoard.BOARD_10x12, GameBoard.BOARD_8x10);

                break;
            }
            case BOARD_10x12: {
                stepBoard(forward, GameBoard.BOARD_ALL, GameBoard.BOARD_9x11);

                break;
            }
        }

        updateBoardButtonLabel();
        showStatsForSelectedBoard();
    }

    /**
     * Moves to the neighbouring board only at the difficulty edge: forward from ONLINE or backward
     * from EASY. The board is changed before the difficulty step so stepDifficulty can see whether
     * it landed on BOARD_ALL.
     */
    private void stepBoard(final boolean forward, final GameBoard forwardBoard, final GameBoard backwardBoard) {
        if (forward) {
            if (selectedDifficulty == GameSettings.Difficulty.ONLINE) {
                selectedBoard = forwardBoard;
            }
        } else {
            if (selectedDifficulty == GameSettings.Difficulty.EASY) {
                selectedBoard = backwardBoard;
            }
        }

        stepDifficulty(forward); // "inner" loop on difficulty
    }

    /**
     * For example, 8x10 at ONLINE going forward: stepBoard switches to 9x11, then ONLINE on a real
     * board wraps to EASY. From 10x12 the board becomes BOARD_ALL, so ONLINE goes to NONE instead.
     */
    private void stepDifficulty(final boolean forward) {
        switch (selectedDifficulty) {
            case EASY: {
                if (forward) {
                    selectedDifficulty = GameSettings.Difficulty.MEDIUM;
                } else if (selectedBoard != GameBoard.BOARD_ALL) {
                    selectedDifficulty = GameSettings.Difficulty.ONLINE;
                } else {
                    selectedDifficulty = GameSettings.Difficulty.NONE;
                }

                break;
            }
            case MEDIUM: {
                if (forward) {
                    selectedDifficulty = GameSettings.Difficulty.EXPERT;
                } else {
                    selectedDifficulty = GameSettings.Difficulty.EASY;
                }

                break;
            }
            case EXPERT: {
                if (forward) {
                    selectedDifficulty = GameSettings.Difficulty.ONLINE;
                } else {
                    selectedDifficulty = GameSettings.Difficulty.MEDIUM;
                }

                break;
            }
            case ONLINE: {
                if (forward && selectedBoard != GameBoard.BOARD_ALL) {
                    selectedDifficulty = GameSettings.Difficulty.EASY;
                } else if (forward) {
                    selectedDifficulty = GameSettings.Difficulty.NONE;
                } else {
                    selectedDifficulty = GameSettings.Difficulty.EXPERT;
                }

                break;
            }
            case NONE: {
                // NONE goes to EASY in either direction.
                selectedDifficulty = GameSettings.Difficulty.EASY;

                break;
            }
        }
    }

    /**
     * The aggregate filter shows only the board description; any other filter appends the
     * difficulty's label.
     */
    private void updateBoardButtonLabel() {
        if (selectedBoard == GameBoard.BOARD_ALL) {
            statsButton.getLabel().setText(BoardUtilsKt.describeBoard(selectedBoard));
        } else {
            statsButton.getLabel().setText(BoardUtilsKt.describeBoard(selectedBoard) + " " + selectedDifficulty.getLabel());
        }
    }

    /**
     * Toasts the old-install message. For Arabic and Farsi the text is wrapped at 28 with
     * wrapText, for other RTL languages with getWrappedString, and LTR text is left unwrapped.
     */
    private void showOnlineAccessError() {
        final String errorText = Localizer.isRtl() ?
                (
                        Localizer.getLanguage() == Localizer.Language.AR ?
                                Localizer.wrapText(Localizer.get("error_online_access_old_app_v"), 28, false) :
                                (
                                        Localizer.getLanguage() == Localizer.Language.FA ?
                                                Localizer.wrapText(Localizer.get("error_online_access_old_app_v"), 28, false) :
                                                Localizer.getWrappedString("error_online_access_old_app_v", 28, true)
                                )
                ) :
                Localizer.get("error_online_access_old_app_v");
        ResourcesManager.getInstance().showToast(getStage(), errorText, 3f);
    }

    /**
     * Looks up the stats for the current filter pair and fills the three values and the played
     * line. A missing record shows zeros. It ends by re-enabling the filter button that a touch
     * disabled.
     */
    private void showStatsForSelectedBoard() {
        final PlayerStats playerStats = StatsManager.getInstance().findStats(selectedBoard, selectedDifficulty);
        if (Gdx.app.getLogLevel() != Application.LOG_NONE)
            Gdx.app.log("xo", "ProfileScene showStatsForSelectedBoard showBoard = " + selectedBoard + ", showBoard = " + selectedBoard + ", stats = " + playerStats);
        if (playerStats != null) {
            winsValueLabel.setText(playerStats.wins);
            tiesValueLabel.setText(playerStats.ties);
            lossesValueLabel.setText(playerStats.losses);
            // RTL gives "count :label" and LTR gives "label: count".
            final String playedGbStr = (Localizer.isRtl() ? (playerStats.played + " :" + Localizer.get("stats_played_games")) :
                    Localizer.concat(Localizer.get("stats_played_games"), ": ", playerStats.played + ""));
            playedGamesLabel.setText(playedGbStr);
        } else {
            winsValueLabel.setText("0");
            tiesValueLabel.setText("0");
            lossesValueLabel.setText("0");
            final String playedGbStr = Localizer.isRtl() ? ("0 :" + Localizer.get("stats_played_games")) :
                    Localizer.concat(Localizer.concat(Localizer.get("stats_played_games"), ": ", "0"));
            playedGamesLabel.setText(playedGbStr);
        }
        statsButton.setTouchable(Touchable.enabled);
    }

    /**
     * Swaps the info panel's gender content for an image of the stored gender: whichever of the
     * label or the old image is present is removed first. Any gender other than MALE gets the
     * female picture; the save handler only calls this after setting MALE or FEMALE.
     */
    private void refreshGenderImage() {
        if (unknownGenderLabel != null) {
            genderStack.removeActor(unknownGenderLabel);
            // Cleared so a later call removes the image instead of looking for the label again.
            unknownGenderLabel = null;
        } else if (genderImage != null) {
            genderStack.removeActor(genderImage);
        }

        final com.badlogic.gdx.graphics.g2d.TextureRegion genderSprite = GameSettings.getInstance().gender == GameSettings.Gender.MALE ?
                ResourcesManager.getInstance().maleRegion :
                ResourcesManager.getInstance().femaleRegion;

        genderImage = new Image(genderSprite);
        genderImage.setSize(ScreenLayout.getInstance().genderWidth, ScreenLayout.getInstance().genderHeight);
        genderStack.add(genderImage);

        genderStack.setSize(
                ScreenLayout.getInstance().genderWidth,
                ScreenLayout.getInstance().genderHeight
        );
        genderStack.invalidate();
    }

    /**
     * Fills genderStack with a "gender?" label for UNKNOWN, otherwise with the matching image at
     * genderWidth by genderHeight. genderStack must already be created.
     */
    private void addGenderWidget(final Label.LabelStyle headerStyle) {
        if (GameSettings.getInstance().gender == GameSettings.Gender.UNKNOWN) {
            unknownGenderLabel = new Label(Localizer.concat(Localizer.get("gender"), "?"), headerStyle);
            unknownGenderLabel.setFontScale(FontScales.labelScaleSmall);
            unknownGenderLabel.setAlignment(Align.center);
            genderStack.add(unknownGenderLabel);
        } else {
            final com.badlogic.gdx.graphics.g2d.TextureRegion genderSprite = GameSettings.getInstance().gender == GameSettings.Gender.MALE ?
                    ResourcesManager.getInstance().maleRegion :
                    ResourcesManager.getInstance().femaleRegion;

            genderImage = new Image(genderSprite);
            genderImage.setSize(ScreenLayout.getInstance().genderWidth, ScreenLayout.getInstance().genderHeight);

            genderStack.add(genderImage);

            genderStack.setSize(
                    ScreenLayout.getInstance().genderWidth,
                    ScreenLayout.getInstance().genderHeight
            );
        }
    }

    /**
     * Returns a 17 by 21 arrow centred vertically in statsButton and 12 px from the chosen edge.
     * For example, a button height of 60 gives y = (60 - 21) / 2 = 19.5, and a width of 600 puts
     * the right arrow at x = 600 - 17 - 12 = 571. statsButton must already be sized.
     */
    private Image createArrow(final boolean left) {
        final float arrowY = (statsButton.getHeight() - 21) / 2;

        final Image arrow = new Image(ResourcesManager.getInstance().arrowProfileRegion);
        arrow.setSize(17, 21);

        if (left) {
            arrow.setPosition(12, arrowY);
        } else {
            // The right arrow reuses the same region turned 180 degrees about its centre, so it
            // points the other way.
            arrow.setOrigin(arrow.getWidth() / 2, arrow.getHeight() / 2);
            arrow.setRotation(180);
            arrow.setPosition(statsButton.getWidth() - arrow.getWidth() - 12, arrowY);
        }

        return arrow;
    }

    /**
     * Builds the shared text from these parts: the rank (SPIRIT when unset), the leaderboard
     * position when it has loaded, the total wins, and the games played across all boards.
     */
    private String buildShareText() {
        final String rankName = (AchievementManager.getInstance().rank != null ? AchievementManager.getInstance().rank : AchievementManager.AchievementRank.SPIRIT).getDisplayName();

        final StringBuilder sb = new StringBuilder();
        sb.append(Localizer.concat(Localizer.get("share_rank"), " - ", rankName)).
                append(Localizer.concat(" ", Localizer.get("in"), " XO. "));
        // A position still showing the "loading" placeholder is left out of the text.
        if (!positionLabel.getText().equalsIgnoreCase(Localizer.get("loading"))) {
            sb.append(Localizer.concat(Localizer.get("top_position") + " - " + positionLabel.getText() + ". "));
        }
        sb.append(Localizer.concat(Localizer.get("my_total"), " ")).
                append(Localizer.concat(Localizer.get("stats_wins"), " ", StatsManager.getInstance().getTotalWins() + "", " ")).
                append(Localizer.concat(Localizer.get("in"), " ", StatsManager.getInstance().getGamesPlayed(GameBoard.BOARD_ALL, GameSettings.Difficulty.NONE) + "")).
                append(Localizer.concat(" ", Localizer.get("stats_played_games"), "."));

        return sb.toString();
    }

    /**
     * A null position shows "0". The table is invalidated so it lays out the new text.
     */
    private void setPositionText(final String position) {
        positionLabel.setText( position == null ? "0" : position );
        infoTable.invalidate();
    }

    /**
     * The result may come on any thread. postRunnable hands the label update to the render thread,
     * where scene2d widgets are changed.
     */
    private void onPositionLoaded(final String position) {
        Gdx.app.log("xo", "ProfileScene loadPosition got result in lambda, thread " + Thread.currentThread().getName());
        Gdx.app.postRunnable(() -> setPositionText(position));
    }

    /**
     * Passes onPositionLoaded as the callback, so the label changes only once the service answers.
     */
    private void loadPosition() {
        ServiceManager.getInstance().serviceApi.requestPosition(
                this::onPositionLoaded
        );
    }

    /**
     * Reloads the rank background resources and rebuilds the badge and emblem for the current
     * rank. Unlike buildRankLayer there is no SPIRIT fallback, so a rank must be set before this
     * is called.
     */
    public void reloadRank() {
        ResourcesManager.getInstance().disposeRankBackground();
        ResourcesManager.getInstance().loadRankBackground();

        // addRankImages replaces both rankBadge and emblemImage, so the old badge and emblem are
        // taken off the stage first. The new ones are placed from infoTable, which must still be
        // laid out.
        rankBadge.remove();
        emblemImage.remove();

        addRankImages();
        // Marks the new emblem for layout after it has been recreated.
        emblemImage.invalidate();

        rankValueLabel.setText(AchievementManager.getInstance().rank.getDisplayName());
    }

    private void goToMainMenu() {
        SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
    }

    /**
     * Resets the dialog to the stored user id and to the normal title and colour, undoing any
     * error text from an earlier failed save. Dialog.show then packs it and centres it on the
     * stage.
     */
    public void showSettingsDialog() {
        usernameField.setText(GameSettings.getInstance().getUserId());
        usernameField.setBounds(usernameField.getX(), usernameField.getY(), usernameField.getWidth(), usernameField.getHeight());

        settingsDialog.getTitleLabel().setText(Localizer.get("profile_update"));
        settingsDialog.getTitleLabel().setColor(Color.valueOf("#E8E8E8"));

        settingsDialog.show(getStage());
    }

}
