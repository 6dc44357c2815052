/*
 * Builds and runs the main menu: a main panel with play, multiplayer, profile and more-games
 * buttons, plus a settings panel and a multiplayer panel. The panels slide sideways between
 * on-screen and off-screen x positions, with exit and settings buttons and up to two centred
 * purchase and rate icons in a top banner. The overlay type held by SceneManager records which
 * panel is showing; showSettingsMenu, showMultiplayerMenu, the two hide methods and onBack read it
 * to choose which panels move. Results of network checks, sign-in and consent arrive through
 * callbacks, and the scene changes and dialogs they trigger are posted with Gdx.app.postRunnable.
 * A single-thread scheduler and a java.util.Timer make buttons touchable again when sign-in or
 * consent answers are late, and dispose stops both. show must build the main table before the
 * settings and multiplayer tables, which copy its y and its x values.
 */
package app.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.layout.FontScales;
import app.layout.ScreenLayout;

import app.dialog.ContactsDialog;
import app.dialog.NetLimitDialog;
import app.dialog.OnlineAuthDialog;
import app.dialog.RateDialog;
import app.dialog.ShopDialog;

import app.settings.DebugLog;
import app.settings.GameSettings;
import app.settings.Localizer;

import app.manager.BottomIconState;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;

import app.view.ColorBlock;

import game.progress.AchievementManager;

import app.analytics.AnalyticsEvent;

import app.services.GamesSignInResult;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import kotlin.Unit;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The stage, theme and disposables fields used throughout come from AbstractScene.
 */
public class MainMenuScene extends AbstractScene {


    /**
     * Untouchable while a consent request is pending; onConsentDismissed or the 15-second timer
     * task makes it touchable again.
     */
    private Image privacyIcon;

    /**
     * Purchase icon in the settings panel. It takes touches only while BottomIconState reports the
     * unlock as showable, which is checked at build time and again on each language change.
     */
    private Image removeAdsIcon;

    /**
     * Purchase icon in the top banner, holding the cart or unlock image chosen in
     * createTopButtons. layoutBottomIcons adds it to the stage or leaves it off.
     */
    private Image unlockIcon;

    /**
     * Rate icon in the top banner, placed by layoutBottomIcons next to or instead of the unlock
     * icon.
     */
    private Image rateIcon;

    /**
     * Its items are the display names in the order of Localizer.getLanguages(), so a selected
     * index maps straight back to a Language.
     */
    private SelectBox<String> languageSelect;

    /**
     * One style shared by the sound and music toggles. When the text direction flips it is
     * replaced with a new object rather than edited.
     */
    private ImageButton.ImageButtonStyle toggleButtonStyle;

    private Label.LabelStyle labelStyle;

    /**
     * Points at a switch region owned by ResourcesManager, so flipping it mirrors the image for
     * every user of that region.
     */
    private TextureRegion toggleUpDrawable;

    private TextureRegion toggleCheckedDrawable;

    /**
     * True from startSignInTimeout until cancelSignInTimeout.
     */
    private boolean signingIn = false;

    /**
     * On-screen x of each panel. The three Hidden fields below hold the off-screen targets for the
     * slide actions.
     */
    private float mainTableX;

    private float settingsTableX;

    private float multiplayerTableX;

    /**
     * Negative, so the main panel leaves to the left. multiplayerTableHiddenX is its absolute
     * value and settingsTableHiddenX is positive, so those two panels wait past the right edge.
     */
    private float mainTableHiddenX;

    private float settingsTableHiddenX;

    private float multiplayerTableHiddenX;

    /**
     * Set when a consent request starts and cleared only by a granted answer. While it is set, a
     * privacy tap opens the CONSENT scene instead of asking again.
     */
    private boolean consentRequested = false;

    /**
     * A new Timer is made for each consent request. It is cancelled when the answer is handled or
     * when the scene is disposed.
     */
    private Timer consentTimer;

    private TimerTask timerTask;

    /**
     * Set once exitGame has disposed resources and called Gdx.app.exit, so later back presses do
     * not dispose a second time. show clears it.
     */
    private boolean exitRequested;

    /**
     * Runs only the sign-in timeout tasks. The thread lives until dispose calls shutdownNow.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Holds only the latest timeout. A new schedule replaces the reference without cancelling the
     * earlier future.
     */
    private ScheduledFuture timeoutFuture;

    /**
     * Raised by each exit tap and by each back press that reaches exitGame.
     */
    private int backPressCount = 0;

    private TextButton onePlayerButton;

    private TextButton multiplayerButton;

    private TextButton moreGamesButton;

    private TextButton profileButton;

    private Image exitImage;

    private ImageButton settingsButton;

    private Table mainTable;

    private Table settingsTable;

    private Table rootTable;

    private Table backgroundTable;

    private Table multiplayerTable;

    private ColorBlock bannerView;

    private TextButton onlineButton;

    private TextButton localButton;

    private TextButton.TextButtonStyle mainButtonStyle;

    private TextButton.TextButtonStyle secondaryButtonStyle;

    private Label langLabel;

    private Label soundLabel;

    private Label musicLabel;

    private ImageButton soundToggle;

    private ImageButton musicToggle;

    private Image contactsIcon;

    private Image shareIcon;

    /**
     * Counts sign-in runs started by the one-player and profile paths; any successful sign-in
     * resets it to 0. The one-player path stops trying sign-in once it reaches 3.
     */
    private int signInAttempts = 0;


    /**
     * The scheduler is created here and shut down in dispose. Once it is shut down,
     * scheduleTimeout would throw, because a shut-down executor rejects new tasks.
     */
    public MainMenuScene() {
        super(SceneManager.SceneType.MAIN_MENU);
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * Runs on the scheduler thread when the 16-second sign-in timeout fires, so the touchable
     * change is posted to the render thread.
     */
    private void enableOnePlayerLater() {
        Gdx.app.postRunnable(this::enableOnePlayerButton);
    }

    /**
     * Final step of the signed-in one-player path, run on the render thread. While the first
     * how-to flag is set the game opens HOW_TO, otherwise PRE_GAME. On a failed sign-in the caller
     * has already defined the rank.
     */
    private static void openOnePlayerSignedIn(boolean isGoogleServicesConnected) {
        Gdx.app.log("xo", "menu clicked One Player AFTER SIGN IN open pre game isSignedIn = " + isGoogleServicesConnected);
        GameSettings.getInstance().setGameMode(GameSettings.GameMode.ONE_PLAYER);
        if (GameSettings.getInstance().isShowFirstHowTo) {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.HOW_TO);
        } else {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.PRE_GAME);
        }
    }

    /**
     * Cancelling first keeps the timeout from making the button touchable after the answer. A
     * failed sign-in still opens the game, with a rank defined locally. A success clears the
     * count: with two failed runs behind, a third run raises it to 3 in startSignInTimeout and a
     * success sets it back to 0.
     */
    private void onOnePlayerSignInResult(boolean isGoogleServicesConnected) {
        cancelSignInTimeout();
        if (!isGoogleServicesConnected) {
            AchievementManager.getInstance().defineRankIfNull();
        } else {
            signInAttempts = 0;
        }

        Gdx.app.postRunnable(() -> {
            openOnePlayerSignedIn(isGoogleServicesConnected);
        });
    }

    /**
     * Used when the play services check returns something other than SUCCEED. It defines the rank
     * locally, then routes the same way as the signed-in path.
     */
    private static void openOnePlayerOffline() {
        Gdx.app.log("xo", "menu clicked One Player no sign in open pre game");
        GameSettings.getInstance().setGameMode(GameSettings.GameMode.ONE_PLAYER);

        AchievementManager.getInstance().defineRankIfNull();

        if (GameSettings.getInstance().isShowFirstHowTo) {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.HOW_TO);
        } else {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.PRE_GAME);
        }
    }

    /**
     * Runs in the checkPlayServices callback. On SUCCEED the button stops taking touches, so taps
     * cannot start parallel sign-ins. The 16-second timeout makes it touchable again if no answer
     * comes.
     */
    private void handleOnePlayerSignIn(GamesSignInResult registeredStatus) {
        if (registeredStatus == GamesSignInResult.SUCCEED) {
            Gdx.app.log("xo", "menu clicked One Player start sign in");

            onePlayerButton.setTouchable(Touchable.disabled);
            startSignInTimeout(this::enableOnePlayerLater);

            // too many attempts in a row: reset the sign-in state first
            if (signInAttempts > 2) {
                // startSignInTimeout has already counted this run, so the test is true on the
                // third run without a success: the count is 2 before the tap and 3 here.
                ServiceManager.getInstance().serviceApi.signOut();
            }

            // Whatever the answer, onOnePlayerSignInResult opens the game; the answer only decides
            // how the rank is set and whether the count resets.
            ServiceManager.getInstance().serviceApi.signIn((isGoogleServicesConnected) -> {
                onOnePlayerSignInResult(isGoogleServicesConnected);
            });

        } else {
            Gdx.app.postRunnable(() -> {
                openOnePlayerOffline();
            });
        }
    }


    /**
     * Taken when there is no network, when GameSettings says sign-in is not due, or after three
     * counted sign-in runs without a success.
     */
    private static void openOnePlayerNoSignIn() {
        Gdx.app.log("xo", "menu clicked One Player no sign in open pre game");
        GameSettings.getInstance().setGameMode(GameSettings.GameMode.ONE_PLAYER);
        AchievementManager.getInstance().defineRankIfNull();
        if (GameSettings.getInstance().isShowFirstHowTo) {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.HOW_TO);
        } else {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.PRE_GAME);
        }
    }


    /**
     * Runs in the checkNetwork callback with a boxed Boolean, which the if tests unbox. Remote
     * config is connected whenever the network is up, whether or not sign-in follows.
     */
    private void onOnePlayerNetworkChecked(Boolean isInternetAvailable) {

        if (DebugLog.enabled) {
            Gdx.app.log("xo", "menu clicked One Player isNetworkAvailable = " + isInternetAvailable + ", signInServicesStartCount=" + this.signInAttempts);
        }

        if (isInternetAvailable) {
            if (DebugLog.enabled) {
                DebugLog.log("xo", "GameScene onOnePlayerClicked NET=ON, connect RemoteConfig if not connected yet." + ServiceManager.getInstance().remoteSettingsApi.describe());
            }
            ServiceManager.getInstance().connectRemoteConfigAndFetchData();
        }
        // The limit counts runs from both the one-player and profile paths, because both go
        // through startSignInTimeout. Counts 0, 1 and 2 still try; at 3 the game opens without
        // sign-in until a successful sign-in, such as a profile one, resets the count.
        if (isInternetAvailable && GameSettings.getInstance().shouldStartSignIn() && this.signInAttempts < 3) {
            Gdx.app.log("xo", "menu clicked One Player check Google Play Services");
            ServiceManager.getInstance().serviceApi.checkPlayServices(false, (status) -> {
                handleOnePlayerSignIn(status);
            });
        } else {
            Gdx.app.postRunnable(() -> {
                openOnePlayerNoSignIn();
            });
        }
    }

    /**
     * Completion callback for OnlineAuthDialog. It ignores the Kotlin Unit value and only sets the
     * overlay type; no panel moves here, so the multiplayer panel already on screen stays put.
     */
    private static void openMultiplayerMenu(Unit o) {
        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.MULTIPLAYER_MENU);
    }

    /**
     * The shop opens only when the gate is passed. A failed gate leaves the scene unchanged.
     */
    private void onParentalGateResult(boolean reopenSettings, Boolean isPassed) {
        if (isPassed) {
            openShop(reopenSettings);
        }
    }

    /**
     * Only SUCCEED from checkPlayServices leads on; any other status ends the purchase flow with
     * nothing shown. needsParentalGate was worked out in showUnlockPurchase before the check
     * started.
     */
    private void onShopClicked(boolean needsParentalGate, boolean reopenSettings, GamesSignInResult registeredStatus) {
        Gdx.app.log("xo", "onShopClicked onSignInSucceeded isGoogleServicesConnected = " + registeredStatus);
        if (registeredStatus == GamesSignInResult.SUCCEED) {
            if (needsParentalGate) {
                ServiceManager.getInstance().serviceApi.showParentalGate((isPassed) -> {
                    onParentalGateResult(reopenSettings, isPassed);
                });
            } else {
                openShop(reopenSettings);
            }
        }
    }

    /**
     * Result callback of the shop dialog. The dialog is disposed whatever the products. With
     * reopenSettings true the overlay type returns to SETTINGS, for a purchase started from the
     * settings panel.
     */
    private static void onShopClosed(ShopDialog purchaseDialog, boolean closeDialogOnError, boolean reopenSettings, Set<String> products) {
        purchaseDialog.disposeDialog();

        if (reopenSettings) {
            SceneManager.getInstance().setOverlayType(SceneManager.PopupType.SETTINGS);
        }
    }

    /**
     * Runs on the render thread through openShop. The callback captures this dialog instance, so
     * onShopClosed disposes exactly the dialog it belongs to.
     */
    private static void showShopDialog(boolean reopenSettings) {
        ShopDialog purchaseDialog = new ShopDialog();
        purchaseDialog.buildDialog();
        purchaseDialog.setResultCallback((closeDialogOnError, products) -> {
            onShopClosed(purchaseDialog, closeDialogOnError, reopenSettings, products);
        });
    }

    /**
     * Passed as a method reference to DebugLog.log in pause and returns a fixed string;
     * resumeLogMessage does the same for resume.
     */
    private static String pauseLogMessage() {
        return "MainMenu pause";
    }

    private static String resumeLogMessage() {
        return "MainMenu resume";
    }

    /**
     * The privacy icon stops taking touches first, so repeated taps cannot start a second request.
     * The first allowed tap asks for consent and arms a 15-second fallback. If a request is still
     * marked or consent is not allowed, the CONSENT scene opens instead. The overlay type is reset
     * to NONE in both cases.
     */
    private void requestConsentOrPrivacy() {

        privacyIcon.setTouchable(Touchable.disabled);

        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.NONE);

        // consentRequested stays true after a refusal, so the next tap takes the else branch to
        // the CONSENT scene. onConsentResult clears it only on a granted answer.
        if (!this.consentRequested && GameSettings.getInstance().isConsentAllowed()) {
            DebugLog.log("MainMenu request consent UMP");
            this.consentRequested = true;

            ServiceManager.getInstance().serviceApi.requestConsent((isConsented) -> {
                onConsentResult(isConsented);
            });

            // The Timer thread runs until cancel is called in onConsentDismissed or dispose.
            this.consentTimer = new Timer();
            this.timerTask = new TimerTask() {

                // Skips a null icon and swallows any exception from setTouchable, so the posted
                // runnable does not throw on the render thread.
                private void enablePrivacyIcon() {
                    try {
                        if (MainMenuScene.this.privacyIcon != null) {
                            MainMenuScene.this.privacyIcon.setTouchable(Touchable.enabled);
                        }
                    } catch (Exception exc) { /* ignore */ }
                }

                @Override
                public void run() {
                    // TimerTask.run executes on the Timer's own thread. The touchable change is
                    // handed to Gdx.app.postRunnable, as the other callbacks in this class do.
                    Gdx.app.postRunnable(this::enablePrivacyIcon);
                }
            };

            // re-enable the privacy icon if no consent answer arrives in time
            this.consentTimer.schedule(this.timerTask, 15000L);
        } else {

            SceneManager.getInstance().goToScene(SceneManager.SceneType.CONSENT);
        }
    }

    /**
     * Called by the language listener after Localizer.setLanguage and any font reload. Fonts are
     * fetched from theme again and written into every style, since a reload may replace the font
     * objects. setStyle is then called again so each widget takes the updated style. The settings
     * rows are rebuilt and the top buttons moved only when the text direction changes.
     */
    private void onLangChanged(boolean wasRtl, boolean isCurrentRTL) {

        ScreenLayout.getInstance().reapplyLayout();

        mainButtonStyle.font = theme.getFont();

        secondaryButtonStyle.font = theme.getFont();

        this.labelStyle.font = theme.getSecondaryFont();
        languageSelect.getStyle().font = theme.getSecondaryFont();
        languageSelect.getStyle().listStyle.font = theme.getSecondaryFont();

        // The select box uses the theme's secondary font, so this scale applies to that shared
        // font object; hide sets it back to 1.
        languageSelect.getStyle().font.getData().setScale(FontScales.languageSelectScale);
        languageSelect.getStyle().listStyle.font.getData().setScale(FontScales.languageSelectScale);

        this.onePlayerButton.setStyle(mainButtonStyle);
        this.multiplayerButton.setStyle(mainButtonStyle);
        this.profileButton.setStyle(secondaryButtonStyle);
        this.moreGamesButton.setStyle(secondaryButtonStyle);

        langLabel.setStyle(labelStyle);
        musicLabel.setStyle(labelStyle);
        soundLabel.setStyle(labelStyle);

        this.onlineButton.setStyle(mainButtonStyle);
        this.localButton.setStyle(mainButtonStyle);

        // Labels and buttons
        Gdx.app.log("xo", "AgeScene onLangChanged");
        langLabel.setText(Localizer.concat(Localizer.translate("lang"), " :"));
        langLabel.setFontScale( FontScales.labelScale);


        soundLabel.setText(Localizer.concat(Localizer.translate("sound"), " :"));
        soundLabel.setFontScale( FontScales.labelScale);


        musicLabel.setText(Localizer.concat(Localizer.translate("music"), " :"));
        musicLabel.setFontScale( FontScales.labelScale);

        // Button texts are refreshed in the new language with the same per-button scales used in
        // createMainTable and createMultiplayerTable.
        this.onePlayerButton.setText(Localizer.translate("menu_one_player"));
        this.onePlayerButton.getLabel().setFontScale( FontScales.onePlayerScale);

        this.multiplayerButton.setText(Localizer.translate("menu_multiplayer"));
        this.multiplayerButton.getLabel().setFontScale( FontScales.multiplayerScale);

        this.profileButton.setText(Localizer.translate("my_profile"));
        this.profileButton.getLabel().setFontScale( FontScales.profileScale);

        this.moreGamesButton.setText(Localizer.translate("more_games"));
        this.moreGamesButton.getLabel().setFontScale( FontScales.moreGamesScale);

        this.onlineButton.setText(Localizer.translate("online"));
        this.onlineButton.getLabel().setFontScale( FontScales.onlineScale);

        this.localButton.setText(Localizer.translate("local"));
        this.localButton.getLabel().setFontScale( FontScales.onlineScale);

        // layout sizes the cells now for the new texts and fonts; invalidate marks the table to be
        // laid out again on the next pass.
        settingsTable.layout();
        settingsTable.invalidate();

        // relayout when switching between RTL and LTR (mirror settings rows)
        if (wasRtl != isCurrentRTL) {
            Gdx.app.log("xo", "MAIN MENU CHANGE RTL LTR UI");

            // The rows are added back in the same order and with the same cell settings as in
            // createSettingsTable; the two copies must change together.
            settingsTable.clear();
            final float tableWidth = ScreenLayout.menuPanelWidth;
            if (Localizer.isRtl()) {

                settingsTable.add(this.languageSelect).left().colspan(2).maxWidth(tableWidth / 2).padLeft(8);

                settingsTable.add(this.langLabel).right().maxWidth(tableWidth / 2).padRight(8).colspan(2).row();

            } else {

                settingsTable.add(this.langLabel).left().maxWidth(tableWidth / 2).padLeft(8).colspan(2);

                settingsTable.add(this.languageSelect).right().colspan(2).maxWidth(tableWidth / 2).padRight(8).row();

            }

            this.toggleUpDrawable = ResourcesManager.getInstance().switchOffRegion;
            this.toggleCheckedDrawable = ResourcesManager.getInstance().switchOnRegion;

            if (toggleUpDrawable.isFlipX() != Localizer.isRtl()) {

                // The shared switch regions are mirrored for RTL, as in createSettingsTable, and
                // mirrored back for LTR, before a new style wraps them.
                toggleUpDrawable.flip(true, false);

                toggleCheckedDrawable.flip(true, false);

            }

            // A new style object with new drawables is built, so both toggles pick up the regions
            // in their new mirrored state.
            this.toggleButtonStyle = new ImageButton.ImageButtonStyle();

            this.toggleButtonStyle.up = new TextureRegionDrawable(toggleUpDrawable);

            this.toggleButtonStyle.checked = new TextureRegionDrawable(toggleCheckedDrawable);


            soundToggle.setStyle(toggleButtonStyle);
            musicToggle.setStyle(toggleButtonStyle);
            // These calls restore the stored sound and music states after the restyle. A change
            // event fires only if the checked state actually differs.
            soundToggle.setChecked(SoundManager.getInstance().isSoundEnabled());

            musicToggle.setChecked(SoundManager.getInstance().isMusicEnabled());
            //Sound
            if (Localizer.isRtl()) {
                settingsTable.add(this.soundToggle).padTop(ScreenLayout.getInstance().rowHeight).width(this.soundToggle.getWidth()).height(this.soundToggle.getHeight()).colspan(2).center().padLeft(8).maxWidth(tableWidth / 2);

                settingsTable.add(this.soundLabel).padTop(ScreenLayout.getInstance().rowHeight).right().padRight(8).maxWidth(tableWidth / 2).colspan(2).row();
            } else {
                settingsTable.add(this.soundLabel).padTop(ScreenLayout.getInstance().rowHeight).left().padLeft(8).maxWidth(tableWidth / 2).colspan(2);

                settingsTable.add(this.soundToggle).padTop(ScreenLayout.getInstance().rowHeight).width(this.soundToggle.getWidth()).height(this.soundToggle.getHeight()).colspan(2).center().padRight(8).maxWidth(tableWidth / 2).row();
            }
            //Music
            if (Localizer.isRtl()) {
                settingsTable.add(this.musicToggle).width(this.musicToggle.getWidth()).height(this.musicToggle.getHeight()).padTop(ScreenLayout.getInstance().rowHeight).colspan(2).center().padLeft(8).maxWidth(tableWidth / 2);

                settingsTable.add(this.musicLabel).padTop(ScreenLayout.getInstance().rowHeight).right().padRight(8).maxWidth(tableWidth / 2).colspan(2).row();
            } else {
                settingsTable.add(this.musicLabel).padTop(ScreenLayout.getInstance().rowHeight).left().padLeft(8).maxWidth(tableWidth / 2).colspan(2);
                settingsTable.add(this.musicToggle).width(this.musicToggle.getWidth()).height(this.musicToggle.getHeight()).padTop(ScreenLayout.getInstance().rowHeight).colspan(2).center().padRight(8).maxWidth(tableWidth / 2).row();
            }


            // icons row
            if (Localizer.isRtl()) {
                settingsTable.add(this.privacyIcon).center().width(this.privacyIcon.getWidth()).height(this.privacyIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padLeft(8);

                settingsTable.add(this.contactsIcon).center().width(this.contactsIcon.getWidth()).height(this.contactsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

                settingsTable.add(this.shareIcon).center().width(this.shareIcon.getWidth()).height(this.shareIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

                settingsTable.add(this.removeAdsIcon).center().width(this.removeAdsIcon.getWidth()).height(this.removeAdsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padRight(8).row();
            } else {

                settingsTable.add(this.removeAdsIcon).center().width(this.removeAdsIcon.getWidth()).height(this.removeAdsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padLeft(8);

                settingsTable.add(this.shareIcon).center().width(this.shareIcon.getWidth()).height(this.shareIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

                settingsTable.add(this.contactsIcon).center().width(this.contactsIcon.getWidth()).height(this.contactsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

                settingsTable.add(this.privacyIcon).center().width(this.privacyIcon.getWidth()).height(this.privacyIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padRight(8).row();
            }
            // Lays the rebuilt rows out at once, as createSettingsTable does before returning.
            settingsTable.layout();
            // The top buttons swap sides with the direction: in RTL, exit is on the left and
            // settings on the right. With referenceWidth 720, buttonSize 80 and labelHeight 20,
            // the right-hand button sits at x = 620.
            if (Localizer.isRtl()) {
                this.exitImage.setPosition( ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);

                this.settingsButton.setPosition(ScreenLayout.referenceWidth - ScreenLayout.getInstance().buttonSize - ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);
            } else {
                this.settingsButton.setPosition( ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);

                this.exitImage.setPosition(ScreenLayout.referenceWidth - ScreenLayout.getInstance().buttonSize - ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);
            }

        }
        // Outside the direction branch, so every language change checks again whether the settings
        // purchase icon takes touches and places the banner icons again.
        removeAdsIcon.setTouchable(BottomIconState.INSTANCE.isShowUnlock() ? Touchable.enabled : Touchable.disabled);
        layoutBottomIcons();


    }

    /**
     * Logs the analytics event before the network check. The profile scene opens on every path,
     * with or without sign-in.
     */
    private void openProfile() {

        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MY_PROFILE);

        ServiceManager.getInstance().serviceApi.checkNetwork((isInternetAvailable) -> {
            onProfileNetworkChecked(isInternetAvailable);
        });
    }

    /**
     * The answer arrives in a callback; onOnePlayerNetworkChecked decides on sign-in and posts any
     * scene change.
     */
    private void checkNetworkForOnePlayer() {

        ServiceManager.getInstance().serviceApi.checkNetwork((isInternetAvailable) -> {
            this.onOnePlayerNetworkChecked(isInternetAvailable);
        });


    }


    /**
     * Callback value for NetLimitDialog. The dialog expects a Unit result, and nothing else
     * happens when it closes.
     */
    private static Unit emptyCallbackValue() {
        return Unit.INSTANCE;
    }

    /**
     * Three outcomes, tested in order. An old install gets a toast and no online play. An
     * unavailable service shows NetLimitDialog. Otherwise OnlineAuthDialog opens and sets the
     * multiplayer overlay when it completes. Net limits are reset only in the first two branches.
     */
    private void onOnlineClicked() {

        if (!GameSettings.getInstance().isNotOldInstall()) {
            String label = null;

            // RTL text is wrapped at 28 before the toast. Arabic and Farsi wrap the translated
            // string with wrapText and false; other RTL languages go through getWrappedString with
            // true. LTR text is used as translated.
            if (Localizer.isRtl()) {
                if (Localizer.getLanguage() == Localizer.Language.AR) {
                    label = Localizer.wrapText(Localizer.translate("error_online_access_for_old_os"), 28, false);
                } else if (Localizer.getLanguage() == Localizer.Language.FA) {
                    label = Localizer.wrapText(Localizer.translate("error_online_access_for_old_os"), 28, false);
                } else {
                    label = Localizer.getWrappedString("error_online_access_for_old_os", 28, true);
                }
            } else {
                label = Localizer.translate("error_online_access_for_old_os");
            }

            ResourcesManager.getInstance().showToast(this.getStage(), label, 3f);
            ServiceManager.getInstance().getNetLimits().reset();
        } else if (!ServiceManager.getInstance().getNetLimits().isServiceAvailable()) {
            ServiceManager.getInstance().getNetLimits().reset();
            new NetLimitDialog().show(MainMenuScene::emptyCallbackValue);
        } else {
            OnlineAuthDialog onlineAuthDialog = new OnlineAuthDialog();
            onlineAuthDialog.show(getStage(), MainMenuScene::openMultiplayerMenu);
            ServiceManager.getInstance().setOnlineAuthDialog(onlineAuthDialog);
        }
    }


    /**
     * A parental gate is needed only when strong moderation is on and GameSettings says the gate
     * has not been shown. The flag is worked out once, before the check with true starts, and
     * passed into onShopClicked. reopenSettings is true from the settings icon and false from the
     * banner icon.
     */
    private void showUnlockPurchase(boolean reopenSettings) {
        boolean needsParentalGate = !GameSettings.getInstance().isParentalGateShown() && ServiceManager.getInstance().getGeneralConfig().getConfig().isParentalControlStrongModeration();

        ServiceManager.getInstance().serviceApi.checkPlayServices(true, (status) -> {
            onShopClicked(needsParentalGate, reopenSettings, status);
        });
    }

    /**
     * Order matters here. createMainTable sets mainTableX, mainTableHiddenX and mainButtonStyle,
     * which createMultiplayerTable reads, and both the settings and multiplayer tables copy the
     * main table's y. Actors added later draw above earlier ones: the banner covers the three
     * tables added before it, the top buttons and icons sit on the banner, and the multiplayer
     * table comes last.
     */
    @Override
    public void show() {
        Gdx.app.log("xo", "menu show");

        this.rootTable = this.buildRootTable();
        this.backgroundTable = this.createBackgroundTable();
        this.mainTable = this.createMainTable();
        this.settingsTable = this.createSettingsTable();
        // The banner spans the full reference width from y = bannerY, with height boardInsetY +
        // buttonSize, in the theme's banner colour. It is registered in disposables, like the
        // settings background texture.
        this.bannerView = new ColorBlock(0, ScreenLayout.getInstance().bannerY, ScreenLayout.referenceWidth, ScreenLayout.getInstance().boardInsetY + ScreenLayout.getInstance().buttonSize, theme.getBannerColor());
        disposables.add(this.bannerView);

        stage.addActor(this.rootTable);
        stage.addActor(this.backgroundTable);
        stage.addActor(this.mainTable);
        stage.addActor(this.settingsTable);

        //top screen banner with icons
        stage.addActor(this.bannerView);
        // Adds the settings and exit buttons to the stage itself and ends by placing the banner
        // icons relative to the settings button.
        this.createTopButtons();

        this.multiplayerTable = this.createMultiplayerTable();

        stage.addActor(this.multiplayerTable);


        // Reset so each new showing starts with exit allowed.
        this.exitRequested = false;
    }


    @Override
    public void hide() {
        Gdx.app.log("xo", "MAIN MENU HIDE");


        // Sets the secondary font's scale back to 1 on hide. createSettingsTable and
        // onLangChanged set it to FontScales.languageSelectScale.
        theme.getSecondaryFont().getData().setScale(1f);

    }

    /**
     * The timeout future is cancelled before the executor shuts down, so no sign-in timeout can
     * post a touchable change to a disposed scene.
     */
    @Override
    public void dispose() {
        DebugLog.log("MainMenu dispose");
        super.dispose();
        this.cancelTimeoutFuture();

        this.scheduler.shutdownNow();
        // The consent fallback's timer thread ends with the scene, answered or not.
        if (this.consentTimer != null) {
            this.consentTimer.cancel();
        }


    }

    /**
     * The main panel slides to its negative hidden x while the multiplayer panel slides in from
     * the right to the shared on-screen x, both over 1 second with elasticOut. With referenceWidth
     * 720 and menuPanelWidth 600, main goes to -1740 and multiplayer moves from 1740 to 60.
     */
    public void showMultiplayerMenu() {
        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.MULTIPLAYER_MENU);

        this.mainTable.addAction(Actions.moveTo(this.mainTableHiddenX, this.mainTable.getY(), 1f, Interpolation.elasticOut));

        this.multiplayerTable.addAction(Actions.moveTo(this.multiplayerTableX, this.multiplayerTable.getY(), 1f, Interpolation.elasticOut));
    }

    /**
     * prepareShop runs on the calling thread; the dialog itself is built on the render thread.
     */
    private void openShop(boolean reopenSettings) {
        ServiceManager.getInstance().serviceApi.prepareShop();
        Gdx.app.postRunnable(() -> showShopDialog(reopenSettings));
    }

    /**
     * The delay is fixed at 16 seconds. The runnable runs on the scheduler's thread, so the
     * runnables callers pass post their actor changes to the render thread.
     */
    private void scheduleTimeout(Runnable runnable) {
        this.timeoutFuture = this.scheduler.schedule(runnable, 16L, TimeUnit.SECONDS);
    }

    /**
     * Same handling as onOnePlayerSignInResult: cancel the timeout, then define a local rank on
     * failure or reset the count on success, then open the profile on the render thread.
     */
    private void onProfileSignInResult(boolean isGoogleServicesConnected) {
        cancelSignInTimeout();

        if (!isGoogleServicesConnected) {
            AchievementManager.getInstance().defineRankIfNull();
        } else {
            signInAttempts = 0;
        }
        Gdx.app.postRunnable(() -> {
            openProfileScreen();
        });
    }

    /**
     * Profile version of handleOnePlayerSignIn. The profile button is locked during sign-in, but
     * this path has no sign-out after repeated runs and no attempt limit. startSignInTimeout still
     * raises the shared count.
     */
    private void handleProfileSignIn(GamesSignInResult connectionResult) {
        if (connectionResult == GamesSignInResult.SUCCEED) {
            Gdx.app.log("xo", "menu clicked One Player start sign in");

            this.profileButton.setTouchable(Touchable.disabled);
            startSignInTimeout(this::enableProfileLater);

            ServiceManager.getInstance().serviceApi.signIn((isGoogleServicesConnected) -> {
                onProfileSignInResult(isGoogleServicesConnected);
            });
        } else {
            Gdx.app.postRunnable(() -> {
                openProfileOffline();
            });
        }
    }

    /**
     * cancel(false) does not interrupt a timeout task that has already started. A future that has
     * finished is left as it is.
     */
    private void cancelTimeoutFuture() {
        if (this.timeoutFuture != null && !this.timeoutFuture.isCancelled()) {
            this.timeoutFuture.cancel(false);
        }
    }

    /**
     * Builds the main panel at its on-screen x and creates both text button styles, which every
     * text button in the scene uses. Each button here acts in touchDown, so it responds on press
     * rather than release, and returns true to take the touch.
     */
    private Table createMainTable() {

        // Centers the panel horizontally. Example: referenceWidth 720 and menuPanelWidth 600 give x = 60.
        mainTableX = (ScreenLayout.referenceWidth - ScreenLayout.menuPanelWidth) / 2;
        // 1.5 screen widths plus the panel's margin and width, negated. With referenceWidth 720
        // and menuPanelWidth 600 this is -(1080 + 60 + 600) = -1740.
        mainTableHiddenX = -((ScreenLayout.referenceWidth * 1.5f) + mainTableX + ScreenLayout.menuPanelWidth);

        Table table = new Table();
        table.setTransform(true);
        table.setSize(ScreenLayout.menuPanelWidth, ScreenLayout.menuPanelHeight);
        table.setX(mainTableX);
        // Centred on the reference height, then moved down by rightInset. With referenceHeight
        // 1280 and menuPanelHeight 600 this gives 640 - 300 = 340 before the inset.
        table.setY((ScreenLayout.referenceHeight / 2) - (ScreenLayout.menuPanelHeight / 2) - ScreenLayout.getInstance().rightInset);
        table.align(Align.center);


        this.mainButtonStyle = new TextButton.TextButtonStyle();
        mainButtonStyle.font = theme.getFont();
        mainButtonStyle.fontColor = Color.valueOf(theme.mainFontColorHex);
        mainButtonStyle.downFontColor = Color.valueOf(theme.downFontColorHex);

        this.secondaryButtonStyle = new TextButton.TextButtonStyle();
        secondaryButtonStyle.font = theme.getFont();
        secondaryButtonStyle.fontColor = Color.valueOf(theme.secondaryFontColorHex);
        secondaryButtonStyle.downFontColor = Color.valueOf(theme.downFontColorHex);

        // #PLAY
        this.onePlayerButton = new TextButton(Localizer.translate("menu_one_player"), mainButtonStyle);
        this.onePlayerButton.getLabel().setFontScale( FontScales.onePlayerScale);
        // The origin is the button centre and transform is on, so the press animation scales it
        // about its middle: up to 110% in 0.05 s and back to 100% in 0.05 s.
        this.onePlayerButton.setOrigin(this.onePlayerButton.getWidth() / 2f, this.onePlayerButton.getHeight() / 2f);
        this.onePlayerButton.setTransform(true);
        this.onePlayerButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                Gdx.app.log("xo", "menu clicked One Player");
                SoundManager.getInstance().playMenuClick();

                onePlayerButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                // Navigation starts with the network check. The button keeps taking touches until
                // a sign-in actually starts.
                checkNetworkForOnePlayer();

                return true;

            }
        });

        // #MULTIPLAYER
        this.multiplayerButton = new TextButton(Localizer.translate("menu_multiplayer"), mainButtonStyle);
        this.multiplayerButton.getLabel().setFontScale( FontScales.multiplayerScale);
        this.multiplayerButton.setOrigin(this.multiplayerButton.getWidth() / 2f, this.multiplayerButton.getHeight() / 2f);
        this.multiplayerButton.setTransform(true);
        this.multiplayerButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                Gdx.app.log("xo", "clicked Multi Player");
                SoundManager.getInstance().playMenuClick();

                multiplayerButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                // Opens the multiplayer panel with no network or sign-in step; those checks happen
                // only through the online button.
                MainMenuScene.this.showMultiplayerMenu();

                return true;

            }
        });

        // #PROFILE
        this.profileButton = new TextButton(Localizer.translate("my_profile"), this.secondaryButtonStyle);
        this.profileButton.getLabel().setFontScale( FontScales.profileScale);
        this.profileButton.setOrigin(this.profileButton.getWidth() / 2f, this.profileButton.getHeight() / 2f);
        this.profileButton.setTransform(true);
        this.profileButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "menu clicked My Profile");

                SoundManager.getInstance().playMenuClick();

                profileButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                openProfile();

                return true;

            }
        });

        // #MORE GAMES
        this.moreGamesButton = new TextButton(Localizer.translate("more_games"), this.secondaryButtonStyle);
        this.moreGamesButton.getLabel().setFontScale( FontScales.moreGamesScale);
        this.moreGamesButton.setOrigin(this.moreGamesButton.getWidth() / 2f, this.moreGamesButton.getHeight() / 2f);
        this.moreGamesButton.setTransform(true);
        this.moreGamesButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                Gdx.app.log("xo", "menu clicked More Games");
                SoundManager.getInstance().playMenuClick();

                moreGamesButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                // Hands off to the service API; the menu panels and overlay type stay as they are.
                ServiceManager.getInstance().serviceApi.openMoreGames();

                return true;

            }
        });


        // Only the first row fills the width. Each row below is spaced rowHeight from the one
        // above.
        table.add(this.onePlayerButton).fillX();

        table.row();
        table.add(this.multiplayerButton).padTop(ScreenLayout.getInstance().rowHeight);

        table.row();
        table.add(this.profileButton).padTop(ScreenLayout.getInstance().rowHeight);

        table.row();
        table.add(this.moreGamesButton).padTop(ScreenLayout.getInstance().rowHeight);

        return table;
    }

    /**
     * Creates the settings and exit buttons at y = boardTop, then the banner purchase and rate
     * icons, whose placement is left to layoutBottomIcons.
     */
    private void createTopButtons() {
        // The up image is the settings icon, and the down and checked images are the cancel icon,
        // so the button shows a close sign while it is checked. onBack unchecks it when it closes
        // the panel from the back key.
        this.settingsButton = new ImageButton(new TextureRegionDrawable(ResourcesManager.getInstance().settingsMenuRegion), new TextureRegionDrawable(ResourcesManager.getInstance().cancelRegion), new TextureRegionDrawable(ResourcesManager.getInstance().cancelRegion));
        this.settingsButton.setSize(ScreenLayout.getInstance().buttonSize, ScreenLayout.getInstance().buttonSize);
        this.settingsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                Gdx.app.log("xo", "menu clicked imgBtnSettings subScene = " + SceneManager.getInstance().getOverlayType());

                SoundManager.getInstance().playMenuClick();

                settingsButton.addAction(Actions.sequence(Actions.scaleTo(1.15f, 1.15f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                // The overlay type, not the button's checked state, decides whether this click
                // opens or closes the settings panel.
                if (SceneManager.getInstance().getOverlayType() == SceneManager.PopupType.SETTINGS) {
                    hideSettingsMenu();
                } else {
                    ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MENU_IC_PREFS);

                    showSettingsMenu();
                }
            }
        });

        this.settingsButton.getColor().a = ScreenLayout.getInstance().ratioFactor;

        this.exitImage = new Image(ResourcesManager.getInstance().exitRegion);
        this.exitImage.setSize(ScreenLayout.getInstance().buttonSize, ScreenLayout.getInstance().buttonSize);
        this.exitImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                Gdx.app.log("xo", "menu clicked imgBtnExit");

                SoundManager.getInstance().playMenuClick();

                exitImage.addAction(Actions.sequence(Actions.scaleTo(1.15f, 1.15f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                // Pre-increments the field, so exitGame receives the running count of exit
                // requests.
                MainMenuScene.this.exitGame(++backPressCount);
            }
        });

        this.exitImage.getColor().a = ScreenLayout.getInstance().ratioFactor;

        float scaleImg;
        // Strong moderation shows the cart image at 85% of bottomIconSize. Otherwise the unlock image
        // is shown at 70%.
        if (ServiceManager.getInstance().getGeneralConfig().getConfig().isParentalControlStrongModeration()) {
            this.unlockIcon = new Image(ResourcesManager.getInstance().cartRegion);
            scaleImg = 0.85f;
        } else {
            this.unlockIcon = new Image(ResourcesManager.getInstance().unlockRegion);
            scaleImg = 0.7f;
        }

        // With bottomIconSize 100 the icon is 85 units square under strong moderation, otherwise
        // 70.
        this.unlockIcon.setSize(ScreenLayout.bottomIconSize * scaleImg, ScreenLayout.bottomIconSize * scaleImg);
        this.unlockIcon.addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                SoundManager.getInstance().playMenuClick();
                unlockIcon.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MENU_IC_UNLOCK);

                // false: closing a shop opened from the banner leaves the overlay type alone.
                showUnlockPurchase(false);
                return true;
            }
        });


        this.rateIcon = new Image(ResourcesManager.getInstance().menuStarRegion);
        this.rateIcon.setSize(ScreenLayout.bottomIconSize * 0.8f, ScreenLayout.bottomIconSize * 0.8f);
        this.rateIcon.addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                SoundManager.getInstance().playMenuClick();
                rateIcon.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MENU_IC_RATE);

                // The dialog shows only when the rate limits allow it; otherwise the tap just
                // plays the click, animates and logs. The close callback logs a decline and places
                // the banner icons again, so any change in BottomIconState shows at once.
                if (ServiceManager.getInstance().getRateLimits().isAvailable()) {
                    new RateDialog().show(MainMenuScene.this.getStage(), (closeDialog) -> {

                        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_DECLINED_IN_MENU);

                        layoutBottomIcons();

                    });
                }


                return true;
            }
        });

        // top icons
        if (Localizer.isRtl()) {
            this.exitImage.setPosition(ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);
            this.settingsButton.setPosition(ScreenLayout.referenceWidth - ScreenLayout.getInstance().buttonSize - ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);
        } else {
            this.settingsButton.setPosition( ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);
            this.exitImage.setPosition(ScreenLayout.referenceWidth - ScreenLayout.getInstance().buttonSize - ScreenLayout.getInstance().labelHeight, ScreenLayout.getInstance().boardTop);
        }
        stage.addActor(this.settingsButton);

        stage.addActor(this.exitImage);

        // Must come after the positioning above, because icon y is derived from the settings
        // button's y and height.
        this.layoutBottomIcons();
    }

    /**
     * The logo table fills the stage and pins its single image to the top centre, padded down by
     * leftInset. The image height is set to panelHeight.
     */
    private Table createBackgroundTable() {
        Table table = new Table();
        table.setFillParent(true);
        table.center().top().padTop(ScreenLayout.getInstance().leftInset);
        Image backgroundImg = new Image(ResourcesManager.getInstance().logoRegion);
        backgroundImg.setHeight(ScreenLayout.getInstance().panelHeight);
        table.add(backgroundImg);

        return table;
    }

    /**
     * Starts off-screen right, at the mirror of the main panel's hidden x, and shares the main
     * panel's on-screen x and its y. Needs mainButtonStyle, so it must run after createMainTable.
     */
    private Table createMultiplayerTable() {
        this.multiplayerTableX = this.mainTableX;
        this.multiplayerTableHiddenX = Math.abs(this.mainTableHiddenX);

        Table table = new Table();
        table.setTransform(true);
        table.setSize(ScreenLayout.menuPanelWidth, ScreenLayout.menuPanelHeight);
        table.setX(this.multiplayerTableHiddenX);
        table.setY(this.mainTable.getY());
        table.align(Align.center);


        // #ONLINE
        this.onlineButton = new TextButton(Localizer.translate("online"), mainButtonStyle);
        this.onlineButton.getLabel().setFontScale( FontScales.onlineScale);
        this.onlineButton.setOrigin(this.onlineButton.getWidth() / 2f, this.onlineButton.getHeight() / 2f);
        this.onlineButton.setTransform(true);
        this.onlineButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {


                Gdx.app.log("xo", "menu clicked Online");

                SoundManager.getInstance().playMenuClick();

                onlineButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                MainMenuScene.this.onOnlineClicked();

                return true;

            }
        });

        // #LOCAL
        this.localButton = new TextButton(Localizer.translate("local"), mainButtonStyle);
        this.localButton.getLabel().setFontScale( FontScales.onlineScale);
        this.localButton.setOrigin(this.localButton.getWidth() / 2f, this.localButton.getHeight() / 2f);
        this.localButton.setTransform(true);
        this.localButton.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                Gdx.app.log("xo", "clicked Multi Player");
                SoundManager.getInstance().playMenuClick();

                localButton.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                // The overlay is cleared before the scene change. The local game opens HOW_TO
                // first while the first how-to flag is set, otherwise PRE_GAME.
                SceneManager.getInstance().setOverlayType(SceneManager.PopupType.NONE);

                GameSettings.getInstance().setGameMode(GameSettings.GameMode.MULTI_PLAYER);

                SceneManager.getInstance().goToScene(GameSettings.getInstance().isShowFirstHowTo ? SceneManager.SceneType.HOW_TO : SceneManager.SceneType.PRE_GAME);

                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.MULTIPLAYER_LOCAL);

                return true;

            }
        });


        table.add(this.onlineButton).fillX();

        table.row();
        // The local button sits two row heights below the online button.
        table.add(this.localButton).padTop(ScreenLayout.getInstance().rowHeight * 2);

        table.row();


        return table;
    }


    /**
     * Builds the settings panel off-screen right, with a language row, sound and music rows and a
     * row of four icons; each row is laid out mirrored in RTL. onLangChanged repeats the same row
     * code when the direction changes.
     */
    private Table createSettingsTable() {
        this.settingsTableX = (ScreenLayout.referenceWidth - ScreenLayout.menuPanelWidth) / 2;
        // Off to the right by 1.5 screen widths plus the left margin. With referenceWidth 720 and
        // menuPanelWidth 600 that is 1080 + 60 = 1140.
        this.settingsTableHiddenX = (ScreenLayout.referenceWidth * 1.5f) + this.settingsTableX;
        final float tableWidth = ScreenLayout.menuPanelWidth;

        Table table = new Table();
        table.setTransform(true);
        table.setSize(ScreenLayout.menuPanelWidth, ScreenLayout.menuPanelHeight);
        table.setX(this.settingsTableHiddenX);
        table.setY(this.mainTable.getY());
        table.align(Align.center);

        // 1x1 pixmap of the background color used as the table background
        com.badlogic.gdx.graphics.Pixmap colorPixmap = new com.badlogic.gdx.graphics.Pixmap(1, 1, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888);
        colorPixmap.setColor(theme.backgroundColor());
        colorPixmap.setFilter(com.badlogic.gdx.graphics.Pixmap.Filter.NearestNeighbour);
        // With blending None, fill writes the colour, alpha included, straight into the pixel
        // rather than blending it over the pixmap's starting contents.
        colorPixmap.setBlending(com.badlogic.gdx.graphics.Pixmap.Blending.None);
        colorPixmap.fill();
        colorPixmap.drawRectangle(0, 0, colorPixmap.getWidth(), colorPixmap.getHeight());
        // A texture without mipmaps; the drawable stretches its 1x1 region over the whole table.
        com.badlogic.gdx.graphics.Texture texture = new com.badlogic.gdx.graphics.Texture(colorPixmap, com.badlogic.gdx.graphics.Pixmap.Format.RGBA8888, false);
        disposables.add(texture);
        TextureRegionDrawable drawableColor = new TextureRegionDrawable(new TextureRegion(texture));
        // Only the texture built from the pixmap is kept, until the scene's dispose. The pixmap is
        // released once the texture exists.
        colorPixmap.dispose();
        table.setBackground(drawableColor);

        // Labels and buttons styles
        this.labelStyle = new Label.LabelStyle();
        this.labelStyle.font = theme.getSecondaryFont();
        this.labelStyle.fontColor = Color.valueOf(theme.labelColorHex);

        // #LANG
        this.langLabel = new Label(Localizer.concat(Localizer.translate("lang"), " :"), this.labelStyle);
        this.langLabel.setFontScale( FontScales.labelScale);

        this.langLabel.setOrigin(Align.center);

        // Takes the shared skin's default style. Setting the font and scale below changes that
        // style object, so other select boxes using the same skin style share the change.
        languageSelect = new SelectBox<String>(ResourcesManager.getInstance().skin, "default");
        languageSelect.setSize(ScreenLayout.highlightWidth, ScreenLayout.smallGap);

        languageSelect.getStyle().font = theme.getSecondaryFont();
        languageSelect.getStyle().font.getData().setScale(FontScales.languageSelectScale);
        languageSelect.getStyle().listStyle.font.getData().setScale(FontScales.languageSelectScale);

        Localizer.init();
        Localizer.Language[] availableLanguages = Localizer.getLanguages();
        String[] languageNames = new String[availableLanguages.length];
        // Item i is language i's display name; the listener relies on this order to map
        // getSelectedIndex back to a Language.
        for (int i = 0; i < availableLanguages.length; i++) {
            languageNames[i] = availableLanguages[i].getDisplayName();
        }

        languageSelect.setItems(languageNames);
        languageSelect.getStyle().font = theme.getSecondaryFont();


        // The current language is selected at build time, so a tap that only opens the list
        // changes nothing.
        languageSelect.setSelected(Localizer.getLanguage().getDisplayName());

        // A plain EventListener that reacts both to a touchDown and to a ChangeEvent. It changes
        // the language only when the selected name differs from the current one, so several events
        // for one choice apply it once. Returning true marks the matched events as handled.
        languageSelect.addListener(new EventListener() {

            @Override
            public boolean handle(Event event) {

                Gdx.app.log("xo", "MenuScene LANG changed event = " + event.toString());

                if (event.toString().toLowerCase().equalsIgnoreCase(InputEvent.Type.touchDown.toString()) || event instanceof ChangeListener.ChangeEvent) {

                    Gdx.app.log("xo", "MenuScene LANG changed handle touchDown");

                    ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PREFS_LANG);

                    String newLanguageName = languageSelect.getSelected();

                    if (newLanguageName != null) {

                        if (!Localizer.isCurrentLanguage(newLanguageName)) {
                            Localizer.Language lastLanguage = Localizer.getLanguage();

                            // Looked up by index rather than by name; this works because the items
                            // were built from getLanguages in the same order.
                            final Localizer.Language newLanguage = Localizer.getLanguages()[languageSelect.getSelectedIndex()];

                            // requiresReload is asked before setLanguage, while the old language
                            // is still current, and the fonts are reloaded after the switch.
                            boolean isRefreshLangFonts = Localizer.requiresReload(newLanguage);

                            Localizer.setLanguage(newLanguage);

                            if (isRefreshLangFonts) {
                                ResourcesManager.getInstance().loadFontsOnLangChange();
                            }

                            // The directions of the old and new languages decide whether
                            // onLangChanged rebuilds the settings rows. A switch from LTR to RTL
                            // gives false and true, so the rows are mirrored.
                            boolean wasRtl = Localizer.isRtlLanguage(lastLanguage);

                            boolean isCurrentRtl = Localizer.isRtlLanguage(newLanguage);

                            MainMenuScene.this.onLangChanged(wasRtl, isCurrentRtl);
                        }
                    }


                    return true;

                }

                return false;
            }
        });


        // Each text row spans four columns as two cells of colspan 2, each capped at half the
        // width. Example: with menuPanelWidth 600, each half is capped at 300 and each icon cell below at
        // 150. In RTL the control sits on the left and the label on the right.
        if (Localizer.isRtl()) {
            table.add(this.languageSelect).left().colspan(2).maxWidth(tableWidth / 2).padLeft(8);

            table.add(this.langLabel).right().maxWidth(tableWidth / 2).padRight(8).colspan(2).row();

        } else {
            table.add(this.langLabel).left().maxWidth(tableWidth / 2).padLeft(8).colspan(2);

            table.add(this.languageSelect).right().colspan(2).maxWidth(tableWidth / 2).padRight(8).row();

        }

        // #Sound and #Music
        this.toggleUpDrawable = ResourcesManager.getInstance().switchOffRegion;
        this.toggleCheckedDrawable = ResourcesManager.getInstance().switchOnRegion;

        // The shared regions may be mirrored already (an earlier showing): mirrored only for RTL.
        if (toggleUpDrawable.isFlipX() != Localizer.isRtl()) {

            toggleUpDrawable.flip(true, false);

            toggleCheckedDrawable.flip(true, false);

        }

        this.toggleButtonStyle = new ImageButton.ImageButtonStyle();

        this.toggleButtonStyle.up = new TextureRegionDrawable(this.toggleUpDrawable);
        this.toggleButtonStyle.checked = new TextureRegionDrawable(this.toggleCheckedDrawable);


        // #SOUND
        this.soundLabel = new Label(Localizer.concat(Localizer.translate("sound"), " :"), this.labelStyle);
        this.soundLabel.setFontScale( FontScales.labelScale);


        // The toggle state maps straight onto SoundManager: checked means enabled.
        soundToggle = new ImageButton(this.toggleButtonStyle);
        soundToggle.setSize(ScreenLayout.toggleWidth, ScreenLayout.toggleHeight);
        soundToggle.setOrigin(Align.center);
        soundToggle.setTransform(true);
        soundToggle.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {

                soundToggle.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));
                SoundManager.getInstance().playMenuClick();
                SoundManager.getInstance().setSoundEnabled(soundToggle.isChecked());
            }
        });

        // This runs after the listener is attached. When sound is stored as on, the change from
        // unchecked fires the listener, which plays the click and writes the same value back.
        soundToggle.setChecked(SoundManager.getInstance().isSoundEnabled());
        //Sound
        if (Localizer.isRtl()) {
            table.add(this.soundToggle).padTop(ScreenLayout.getInstance().rowHeight).width(this.soundToggle.getWidth()).height(this.soundToggle.getHeight()).colspan(2).center().padLeft(8).maxWidth(tableWidth / 2);

            table.add(this.soundLabel).padTop(ScreenLayout.getInstance().rowHeight).right().padRight(8).maxWidth(tableWidth / 2).colspan(2).row();
        } else {
            table.add(this.soundLabel).padTop(ScreenLayout.getInstance().rowHeight).left().padLeft(8).maxWidth(tableWidth / 2).colspan(2);

            table.add(this.soundToggle).padTop(ScreenLayout.getInstance().rowHeight).width(this.soundToggle.getWidth()).height(this.soundToggle.getHeight()).colspan(2).center().padRight(8).maxWidth(tableWidth / 2).row();
        }


        // #MUSIC
        this.musicLabel = new Label(Localizer.concat(Localizer.translate("music"), " :"), this.labelStyle);
        this.musicLabel.setFontScale( FontScales.labelScale);


        musicToggle = new ImageButton(this.toggleButtonStyle);
        musicToggle.setSize(ScreenLayout.toggleWidth, ScreenLayout.toggleHeight);
        musicToggle.setOrigin(Align.center);
        musicToggle.setTransform(true);
        musicToggle.addListener(new ChangeListener() {

            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {

                musicToggle.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                SoundManager.getInstance().playMenuClick();
                SoundManager.getInstance().setMusicEnabled(musicToggle.isChecked());
            }
        });


        // As with the sound toggle, a stored on state fires the listener once here.
        musicToggle.setChecked(SoundManager.getInstance().isMusicEnabled());

        if (Localizer.isRtl()) {
            table.add(this.musicToggle).width(this.musicToggle.getWidth()).height(this.musicToggle.getHeight()).padTop(ScreenLayout.getInstance().rowHeight).colspan(2).center().padLeft(8).maxWidth(tableWidth / 2);

            table.add(this.musicLabel).padTop(ScreenLayout.getInstance().rowHeight).right().padRight(8).maxWidth(tableWidth / 2).colspan(2).row();
        } else {
            table.add(this.musicLabel).padTop(ScreenLayout.getInstance().rowHeight).left().padLeft(8).maxWidth(tableWidth / 2).colspan(2);
            table.add(this.musicToggle).width(this.musicToggle.getWidth()).height(this.musicToggle.getHeight()).padTop(ScreenLayout.getInstance().rowHeight).colspan(2).center().padRight(8).maxWidth(tableWidth / 2).row();
        }


        //Icons

        this.contactsIcon = new Image(ResourcesManager.getInstance().emailMenuRegion);

        // Each of the four icons is bottomIconSize square; the icon row below uses those sizes for
        // its cells.
        this.contactsIcon.setSize(ScreenLayout.bottomIconSize, ScreenLayout.bottomIconSize);
        this.contactsIcon.addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                SoundManager.getInstance().playMenuClick();
                contactsIcon.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                ContactsDialog dialogView = new ContactsDialog();
                dialogView.show(MainMenuScene.this.getStage(), (closeDialog) -> {

                    // Closing the contacts dialog sets the overlay type back to SETTINGS, as the
                    // icon lives in the settings panel.
                    SceneManager.getInstance().setOverlayType(SceneManager.PopupType.SETTINGS);


                });
                return true;
            }
        });


        this.removeAdsIcon = new Image(ResourcesManager.getInstance().noAdsMenuRegion);
        this.removeAdsIcon.setSize(ScreenLayout.bottomIconSize, ScreenLayout.bottomIconSize);
        this.removeAdsIcon.addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                SoundManager.getInstance().playMenuClick();
                MainMenuScene.this.removeAdsIcon.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PREFS_IC_NO_ADS);

                // true: closing the shop returns the overlay type to SETTINGS.
                showUnlockPurchase(true);
                return true;
            }
        });


        // The icon stays visible when BottomIconState hides the unlock, but then takes no touches.
        this.removeAdsIcon.setTouchable(BottomIconState.INSTANCE.isShowUnlock() ? Touchable.enabled : Touchable.disabled);


        this.shareIcon = new Image(ResourcesManager.getInstance().shareAppRegion);
        this.shareIcon.setSize(ScreenLayout.bottomIconSize, ScreenLayout.bottomIconSize);
        this.shareIcon.addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                SoundManager.getInstance().playMenuClick();
                shareIcon.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.PREFS_IC_SHARE);

                ServiceManager.getInstance().serviceApi.shareApp(null);
                return true;
            }
        });


        this.privacyIcon = new Image(ResourcesManager.getInstance().gdprMainRegion);
        this.privacyIcon.setSize(ScreenLayout.bottomIconSize, ScreenLayout.bottomIconSize);
        this.privacyIcon.addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                SoundManager.getInstance().playMenuClick();
                privacyIcon.addAction(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 0.05f, Interpolation.linear), Actions.scaleTo(1f, 1f, 0.05f, Interpolation.linear)));

                // Consent is requested or the CONSENT scene opened; see requestConsentOrPrivacy
                // for which.
                MainMenuScene.this.requestConsentOrPrivacy();
                return true;
            }
        });


        // icons row

        if (Localizer.isRtl()) {
            // Four cells, each capped at a quarter of the width and kept equal by uniformX. The
            // outer cells take 8 units of edge padding and the inner ones 30 units of spacing. RTL
            // reverses the order, giving privacy, contacts, share and remove-ads from the left.
            table.add(this.privacyIcon).center().width(this.privacyIcon.getWidth()).height(this.privacyIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padLeft(8);

            table.add(this.contactsIcon).center().width(this.contactsIcon.getWidth()).height(this.contactsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

            table.add(this.shareIcon).center().width(this.shareIcon.getWidth()).height(this.shareIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

            table.add(this.removeAdsIcon).center().width(this.removeAdsIcon.getWidth()).height(this.removeAdsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padRight(8).row();
        } else {

            table.add(this.removeAdsIcon).center().width(this.removeAdsIcon.getWidth()).height(this.removeAdsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padLeft(8);

            table.add(this.shareIcon).center().width(this.shareIcon.getWidth()).height(this.shareIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

            table.add(this.contactsIcon).center().width(this.contactsIcon.getWidth()).height(this.contactsIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().spaceLeft(30).spaceRight(30).padTop(ScreenLayout.getInstance().rowHeight * 1.5f);

            table.add(this.privacyIcon).center().width(this.privacyIcon.getWidth()).height(this.privacyIcon.getHeight()).maxWidth(tableWidth / 4).uniformX().padTop(ScreenLayout.getInstance().rowHeight * 1.5f).padRight(8).row();
        }

        // Lays out the cells once before the table is returned.
        table.layout();

        return table;
    }

    /**
     * Removes both icons from their parent, then adds back only those the BottomIconState flags
     * allow; with both flags false neither icon is on the stage. Each icon is centred vertically
     * on the settings button: y = settingsY + (buttonHeight - iconHeight) / 2.
     */
    private void layoutBottomIcons() {

        boolean showUnlockIcon = BottomIconState.INSTANCE.isShowUnlock();
        boolean showRateIcon = BottomIconState.INSTANCE.isShowRate();
        Gdx.app.log("xo", "MainMenu showBottomAdditionalIcControls isShowUnlock=" + showUnlockIcon + ", isShowRate=" + showRateIcon);

        this.unlockIcon.remove();
        this.rateIcon.remove();

        if (showUnlockIcon && showRateIcon) {
            this.unlockIcon.setY(this.settingsButton.getY() + ((this.settingsButton.getHeight() - this.unlockIcon.getHeight()) / 2f));
            // The pair sits around the screen centre with bottomIconGap between them. With
            // referenceWidth 720, a gap of 40 and an icon width of 70, the unlock icon spans 270
            // to 340 and the rate icon starts at 380.
            this.unlockIcon.setX(ScreenLayout.referenceWidth / 2 - this.unlockIcon.getWidth() - (ScreenLayout.bottomIconGap / 2));

            this.rateIcon.setY(this.unlockIcon.getY());
            this.rateIcon.setX(ScreenLayout.referenceWidth / 2 + (ScreenLayout.bottomIconGap / 2));

            stage.addActor(this.unlockIcon);
            stage.addActor(this.rateIcon);

        } else if (showUnlockIcon && !showRateIcon) {
            this.unlockIcon.setY(this.settingsButton.getY() + ((this.settingsButton.getHeight() - this.unlockIcon.getHeight()) / 2f));
            // A single icon is centred: x = width / 2 - iconWidth / 2.
            this.unlockIcon.setX(ScreenLayout.referenceWidth / 2 - (this.unlockIcon.getWidth() / 2f));

            stage.addActor(this.unlockIcon);

        } else if (!showUnlockIcon && showRateIcon) {

            this.rateIcon.setY(this.settingsButton.getY() + ((this.settingsButton.getHeight() - this.rateIcon.getHeight()) / 2f));
            this.rateIcon.setX(ScreenLayout.referenceWidth / 2 - (this.rateIcon.getWidth() / 2f));

            stage.addActor(this.rateIcon);

        }

    }

    /**
     * Runs on the render thread after any consent answer. It stops the 15-second fallback, makes
     * the privacy icon touchable again and, on a refusal, opens the CONSENT scene.
     */
    private void onConsentDismissed(Boolean isConsented) {
        if (consentTimer != null) {
            consentTimer.cancel();
        }
        privacyIcon.setTouchable(Touchable.enabled);


        if (!isConsented) {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.CONSENT);
        }
    }

    /**
     * consentRequested is cleared only on a granted answer, so after a refusal the next privacy
     * tap goes straight to the CONSENT scene.
     */
    private void onConsentResult(Boolean isConsented) {
        DebugLog.log("MainMenu request consent UMP got res: " + isConsented);

        if (isConsented) {
            consentRequested = false;
        }

        // The callback only records state here. Timer, actor and scene changes happen in
        // onConsentDismissed through Gdx.app.postRunnable.
        Gdx.app.postRunnable(() -> onConsentDismissed(isConsented));
    }

    private void enableProfileButton() {
        this.profileButton.setTouchable(Touchable.enabled);
    }

    /**
     * Profile version of enableOnePlayerLater, run from the scheduler thread.
     */
    private void enableProfileLater() {
        Gdx.app.postRunnable(this::enableProfileButton);
    }

    /**
     * Used after a sign-in answer; on a failed sign-in, onProfileSignInResult has already defined
     * the rank.
     */
    private static void openProfileScreen() {
        SceneManager.getInstance().goToScene(SceneManager.SceneType.PROFILE);

    }

    /**
     * Used when the play services check does not return SUCCEED; the rank is defined locally
     * first.
     */
    private static void openProfileOffline() {
        AchievementManager.getInstance().defineRankIfNull();
        SceneManager.getInstance().goToScene(SceneManager.SceneType.PROFILE);
    }

    /**
     * Unlike onOnePlayerNetworkChecked, this has no attempt limit and does not connect remote
     * config.
     */
    private void onProfileNetworkChecked(Boolean isInternetAvailable) {
        if (isInternetAvailable && GameSettings.getInstance().shouldStartSignIn()) {
            ServiceManager.getInstance().serviceApi.checkPlayServices(false, (status) -> {
                handleProfileSignIn(status);
            });
        } else {
            Gdx.app.postRunnable(() -> {
                openProfileNoSignIn();
            });
        }

    }

    /**
     * Used without network or when GameSettings says sign-in is not due.
     */
    private static void openProfileNoSignIn() {
        AchievementManager.getInstance().defineRankIfNull();
        SceneManager.getInstance().goToScene(SceneManager.SceneType.PROFILE);
    }

    private void enableOnePlayerButton() {
        this.onePlayerButton.setTouchable(Touchable.enabled);
    }

    /**
     * While the recommend scene is due, the call only switches to that scene and leaves
     * exitRequested false. Otherwise resources, sounds and the stage are disposed before
     * Gdx.app.exit, and exitRequested blocks a second disposal. Any exception is logged, not
     * rethrown.
     */
    public void exitGame(int backPressCount) {
        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.NONE);

        try {

            if (!this.exitRequested) {
                // The recommend scene comes first while it is to be shown; its Skip and close end the app.
                if (GameSettings.getInstance().isShowRecommendApp()) {
                    SceneManager.getInstance().goToScene(SceneManager.SceneType.RECOMMEND);
                    return;
                }
                ResourcesManager.getInstance().disposeResources();
                SoundManager.getInstance().disposeSounds();

                stage.dispose();

                this.exitRequested = true;

                Gdx.app.exit();
            }
        } catch (Exception err) {
            Gdx.app.error("xo", "menu onExit", err);
        }


    }

    /**
     * Slides out whichever panel is on screen, judged from the overlay type, and slides the
     * settings panel in. hideSettingsMenu always brings back the main panel, so settings opened
     * from the multiplayer panel close to the main menu.
     */
    public void showSettingsMenu() {
        if (SceneManager.getInstance().getOverlayType() == SceneManager.PopupType.MULTIPLAYER_MENU) {
            this.multiplayerTable.addAction(Actions.moveTo(this.multiplayerTableHiddenX, this.multiplayerTable.getY(), 1f, Interpolation.elasticOut));

        } else {

            this.mainTable.addAction(Actions.moveTo(mainTableHiddenX, this.mainTable.getY(), 1f, Interpolation.elasticOut));
        }


        this.settingsTable.addAction(Actions.moveTo(this.settingsTableX, this.settingsTable.getY(), 1f, Interpolation.elasticOut));

        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.SETTINGS);

    }

    /**
     * Back closes the settings panel first, then the multiplayer panel, and only with neither open
     * asks to exit. While a full-screen ad pause is recorded it does nothing. Unchecking the
     * settings button puts its image back to the settings icon.
     */
    @Override
    protected void onBack() {
        Gdx.app.log("xo", "MainMenu onBackKeyPressed lastAction = " + GameSettings.getInstance().pauseReason);

        if (SceneManager.getInstance().getOverlayType() == SceneManager.PopupType.SETTINGS) {
            hideSettingsMenu();

            this.settingsButton.setChecked(false);
        } else if (SceneManager.getInstance().getOverlayType() == SceneManager.PopupType.MULTIPLAYER_MENU) {
            this.hideMultiplayerMenu();

        } else if (GameSettings.getInstance().pauseReason != GameSettings.PauseSource.AD_FULLSCREEN_SHOWING) {
            this.exitGame(++backPressCount);
        }
    }

    /**
     * Moves the settings panel to its right-hand hidden x and the main panel back to mainTableX,
     * both over 1 second.
     */
    public void hideSettingsMenu() {

        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.NONE);

        this.settingsTable.addAction(Actions.moveTo(this.settingsTableHiddenX, this.settingsTable.getY(), 1f, Interpolation.elasticOut));

        this.mainTable.addAction(Actions.moveTo(mainTableX, this.mainTable.getY(), 1f, Interpolation.elasticOut));
    }

    public void hideMultiplayerMenu() {

        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.NONE);

        this.multiplayerTable.addAction(Actions.moveTo(this.multiplayerTableHiddenX, this.multiplayerTable.getY(), 1f, Interpolation.elasticOut));

        // multiplayerTableX was set equal to mainTableX in createMultiplayerTable, so the main
        // panel returns to its usual x.
        this.mainTable.addAction(Actions.moveTo(this.multiplayerTableX, this.mainTable.getY(), 1f, Interpolation.elasticOut));


    }

    /**
     * Every sign-in started from either button is counted here, and only the newest timeout future
     * is kept.
     */
    private void startSignInTimeout(Runnable runnable) {
        this.signingIn = true;
        this.signInAttempts++;

        this.scheduleTimeout(runnable);
    }

    /**
     * Called first in both sign-in result handlers, so a late answer cancels its own timeout.
     */
    private void cancelSignInTimeout() {
        this.signingIn = false;

        this.cancelTimeoutFuture();
    }

    @Override
    public void pause() {
        DebugLog.log(MainMenuScene::pauseLogMessage);
    }

    @Override
    public void resume() {
        DebugLog.log(MainMenuScene::resumeLogMessage);
    }


}
