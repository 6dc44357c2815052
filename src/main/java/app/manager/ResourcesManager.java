/*
 * Loads and frees the game's textures, atlases, fonts and skins through one eagerly created
 * instance, and builds the shared error, question and toast widgets. Each screen calls a load
 * method that reads a pack and copies named regions into public fields, and a matching dispose
 * method frees it; several loaders return early while their atlas is held. Some region fields are
 * written by more than one loader, so they hold whichever atlas was read last. buildErrorDialogs
 * must run after the fonts are loaded and before the show methods or loadFontsOnLangChange reuse
 * its widgets. One-off dialogs get a fresh skin from createSkin and free its textures when closed.
 */
package app.manager;

import com.veldenix.shared.sam.CallbackResult;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.SkinLoader;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.Timer;

import app.layout.FontScales;
import app.layout.ScreenLayout;
import app.layout.Theme;
import app.layout.ThemeFactory;
import app.layout.ThemeSelection;

import app.settings.DebugLog;
import app.settings.GameSettings;
import app.settings.Localizer;

import app.ai.minimax.GenBlocksLoaderKt;

import app.loader.TextureLoader;

import game.progress.AchievementManager;

/**
 * Loads, holds and disposes the textures, atlases, fonts and skins of the game,
 * and builds the shared dialogs and the toast.
 */
public class ResourcesManager {

    /**
     * Created when the class is first loaded, and the instance field initializers below, theme and
     * assetManager among them, run at that moment; getInstance hands out this same object.
     */
    public static final ResourcesManager instance = new ResourcesManager();

    public TextureRegion winLineRegion;
    public TextureRegion navigateBackRegion;
    public TextureRegion newBoardRegion;
    public TextureRegion settingsRegion;
    public TextureRegion boardTexture;
    public TextureRegion flagRegion;
    /**
     * Six strips cut from xo_rank_progress by loadRankRegions, one per row of the split, index 0
     * being the top row.
     */
    public TextureRegion[] rankRegions;
    public TextureAtlas.AtlasRegion rankProgressRegion;
    public Texture rankTexture;
    public TextureRegion themeRegion;
    public BitmapFont mainFont;
    public BitmapFont secondaryFont;
    public TextureRegion radioactivityRegion;
    public TextureRegion addGreenRegion;
    public TextureRegion bombBlowRegion;
    public TextureRegion touchHandRegion;
    public TextureRegion arrowDownRegion;

    /**
     * Built once, when the singleton is created, from the variant GameSettings holds at that
     * moment, so GameSettings must already work when ResourcesManager is first touched; getColors
     * and the theme skins read it.
     */
    public Theme theme = new ThemeFactory().createTheme(GameSettings.getInstance().getVariant());

    public Texture backgroundTexture;
    /**
     * Loads the JSON skin in loadSkin and is handed to AssetLoader by reloadAssets;
     * disposeResourcesAll disposes it together with every asset it loaded.
     */
    public AssetManager assetManager = new AssetManager();
    /**
     * Either the JSON skin read through assetManager or, when that load throws, the smaller skin
     * createFallbackSkin builds; the shared dialogs and loadFontsOnLangChange take their styles
     * from it.
     */
    public Skin skin;
    public Dialog errorDialog;
    private Label errorLabel;
    private TextButton errorOkButton;
    public Dialog oldAppDialog;
    private Label oldAppLabel;
    private TextButton yesButton;
    private TextButton noButton;
    // The answer listeners of the question shown last, replaced by the next question
    private InputListener yesListener;
    private InputListener noListener;
    private TextButton toastButton;
    /**
     * Height the toast button gets at creation; showToast sets the button back to it before each
     * message, so the extra 50 units for a long message never add up over several calls.
     */
    private float toastHeight;
    private TextButton.TextButtonStyle toastStyle;

    public TextureAtlas gameAtlas;
    private TextureAtlas consentAtlas;
    public TextureRegion consentArrowRegion;
    public TextureRegion okRegion;
    public TextureRegion gdprRegion;
    public TextureRegion owlMeasureRegion;

    public TextureRegion gameOptionsRegion;
    public TextureRegion howToRegion;
    public TextureRegion prefsNoAdsRegion;
    public TextureRegion resumeRegion;
    public TextureRegion undoRegion;
    public TextureRegion hintRegion;
    public TextureRegion halfCircleAdRegion;
    public TextureRegion shareRegion;
    public TextureRegion rateRegion;
    public TextureRegion leaderboardsRegion;
    /**
     * playRegion, payCardRegion and closeRegion are also written by loadMainMenuAtlas or
     * loadPreGameAtlas, so each holds a region of whichever of those atlases was read last;
     * loadGameAtlas points them back at its own atlas even when that atlas is already held.
     */
    public TextureRegion playRegion;
    public TextureRegion payCardRegion;
    public TextureRegion closeRegion;
    /**
     * Both switch regions are written by loadMainMenuAtlas as well, under the same
     * last-loader-wins rule as the regions above.
     */
    public TextureRegion switchOffRegion;
    public TextureRegion switchOnRegion;

    //main menu
    private TextureAtlas mainMenuAtlas;
    public TextureRegion gdprMainRegion;
    public TextureRegion logoRegion;
    public TextureRegion exitRegion;
    public TextureRegion settingsMenuRegion;
    public TextureRegion cancelRegion;
    public TextureRegion menuStarRegion;
    public TextureRegion shareAppRegion;
    public TextureRegion noAdsMenuRegion;
    public TextureRegion emailMenuRegion;
    public TextureRegion unlockRegion;
    public TextureRegion cartRegion;

    //profile
    public TextureAtlas profileAtlas;
    public TextureRegion femaleRegion;
    public TextureRegion maleRegion;
    public TextureRegion navigateProfileRegion;
    public TextureRegion shareClassicRegion;
    public TextureRegion settingsProfileRegion;
    public TextureRegion arrowProfileRegion;
    public TextureRegion statsRegion;

    //rating
    public TextureAtlas ratingAtlas;
    public TextureRegion dialogStarLoveRegion;
    /**
     * Five idle star frames, star_idle_1 to star_idle_5 stored at indexes 0 to 4 by
     * loadRatingAtlas.
     */
    public TextureRegion[] starRegions;
    public TextureRegion starPressedRegion;
    public TextureRegion halfStarRegion;

    //shop
    public Texture shopCloseTexture;
    private TextureAtlas shopAtlas;
    public TextureRegion shopBoardRegion;
    public TextureRegion xoSetRegion;
    public TextureRegion buyFullRegion;
    public TextureRegion noAdsInGameRegion;
    public TextureRegion emailRegion;
    public TextureRegion hintUndoRegion;

    // recommend
    public Texture recommendTexture;
    public Texture closeTexture;

    //multiplayer sets and sides selection
    public TextureRegion arrowRegion;
    private TextureAtlas multiplayerAtlas;
    public TextureAtlas.AtlasRegion xSetRegion;
    public TextureAtlas.AtlasRegion oSetRegion;
    /**
     * Two rows of six 82-pixel tiles: row 0 holds the crosses cut from x_set_x82, row 1 the
     * noughts from o_set_x82, and a colour's ordinal picks the column.
     */
    public TextureRegion[][] setRegions;
    public TextureRegion multiShareRegion;
    public TextureRegion multiNavigateRegion;
    public TextureRegion settingsMultiRegion;
    /**
     * The last dialog built by showJoinDialog; its listeners and the countdown task close whatever
     * dialog this field holds at the moment they fire.
     */
    private Dialog joinDialog;
    private Label countdownLabel;
    /**
     * Seconds left on the join countdown, set to 30 when the dialog opens and lowered by one per
     * timer tick until it reaches 0.
     */
    private int countdownSeconds;

    //pre game region
    public TextureAtlas preGameAtlas;
    public TextureRegion preGameArrowRegion;
    public TextureRegion lockRegion;
    public TextureRegion preGameUnlockRegion;
    /**
     * Tiles of 120 by 120 pixels cut from side_select_border, indexed [row][column] as
     * TextureRegion.split returns them.
     */
    public TextureRegion[][] sideSelectRegions;

    //contacts atlas
    public TextureAtlas contactsAtlas;
    public TextureRegion emailContactsRegion;
    public TextureRegion telegramRegion;
    public TextureRegion closeContactsRegion;

    //online authentication
    public TextureAtlas onlineAuthAtlas;
    public TextureRegion logoOnlineRegion;
    public TextureRegion okOnlineRegion;
    public Texture onlineCloseTexture;

    /**
     * Filled by loadSetsAtlas and cleared by releaseSetsAtlas and disposeGameAssets;
     * isSetsAtlasLoaded reports whether it is held.
     */
    public TextureAtlas setsAtlas;

    /**
     * Private, so the eagerly created instance is the only one.
     */
    private ResourcesManager() { }

    public static ResourcesManager getInstance() {
        return instance;
    }

    /** UnlockDialog's colours and font, taken from the theme's dialog palette. */
    public DialogColors getColors() {
        // Built anew from the current theme on each call; its fields are final strings and a font
        // reference, so a holder keeps the colours of the theme that was current when it asked.
        return new DialogColors(theme);
    }

    /**
     * Snapshot of the theme's dialog palette as colour strings plus its font, read once in the
     * constructor; buyLabel and watchLabel both receive dialogButtonTextColor, so they always
     * match.
     */
    public static class DialogColors {
        public final String error, button, buyLabel, watchLabel, label;
        public final BitmapFont font;

        DialogColors(Theme t) {
            error = t.errorColor;
            button = t.buttonColor;
            buyLabel = watchLabel = t.dialogButtonTextColor;
            label = t.itemColor;
            font = t.getFont();
        }
    }

    /**
     * Frees both fonts, runs the asset reload, then writes the resulting mainFont into the skin's
     * default styles and into the styles of the error dialog, question dialog and toast.
     * buildErrorDialogs must have run first: errorDialog, oldAppDialog, their labels and buttons
     * and toastStyle are used here without null checks.
     */
    public void loadFontsOnLangChange() {
        disposeResources();
        reloadAssets();
        Gdx.app.log("xo", "ResourcesManager loadFontsOnLangChange bmpFontMain = " + mainFont);

        // Skin.add files the font under its class, so a later lookup of the BitmapFont named
        // default-font returns the new font instead of the one just disposed.
        skin.add("default-font", mainFont);

        // Each style is fetched and changed in place, so every widget holding that same style
        // object now refers to the new font.
        Window.WindowStyle windowStyle = skin.get(Window.WindowStyle.class);
        windowStyle.titleFont = mainFont;

        Window.WindowStyle dialogWindowStyle = skin.get("dialog", Window.WindowStyle.class);
        dialogWindowStyle.titleFont = mainFont;

        Label.LabelStyle labelStyle = skin.get(Label.LabelStyle.class);
        labelStyle.font = mainFont;

        TextField.TextFieldStyle textFieldStyle = skin.get(TextField.TextFieldStyle.class);
        textFieldStyle.font = mainFont;

        TextButton.TextButtonStyle textButtonStyle = skin.get(TextButton.TextButtonStyle.class);
        textButtonStyle.font = mainFont;

        SelectBox.SelectBoxStyle selectBoxStyle = skin.get(SelectBox.SelectBoxStyle.class);
        selectBoxStyle.font = mainFont;

        List.ListStyle listStyle = skin.get(List.ListStyle.class);
        listStyle.font = mainFont;

        // The dialogs are pointed at the skin's current default styles again and their title fonts
        // replaced; after each label or button style swap the font scale is set once more.
        errorDialog.setSkin(skin);
        errorDialog.setStyle(skin.get(Window.WindowStyle.class));
        errorDialog.getStyle().titleFont = mainFont;

        errorLabel.setStyle(skin.get(Label.LabelStyle.class));
        errorLabel.getStyle().font = mainFont;
        errorLabel.setFontScale(FontScales.errorLabelScale);

        errorOkButton.setStyle(skin.get(TextButton.TextButtonStyle.class));
        errorOkButton.getStyle().font = mainFont;
        errorOkButton.getLabel().setFontScale(FontScales.buttonScale);

        oldAppDialog.setSkin(skin);
        oldAppDialog.setStyle(skin.get(Window.WindowStyle.class));
        oldAppDialog.getStyle().titleFont = mainFont;

        oldAppLabel.setStyle(skin.get(Label.LabelStyle.class));
        oldAppLabel.getStyle().font = mainFont;
        oldAppLabel.setFontScale(FontScales.errorLabelScale);

        yesButton.setStyle(skin.get(TextButton.TextButtonStyle.class));
        yesButton.getStyle().font = mainFont;
        yesButton.getLabel().setFontScale(FontScales.buttonScale);

        noButton.setStyle(skin.get(TextButton.TextButtonStyle.class));
        noButton.getStyle().font = mainFont;
        noButton.getLabel().setFontScale(FontScales.buttonScale);

        // toastStyle belongs to the toast button alone, built in createToastButton rather than
        // taken from the skin, so it gets the font directly and is then set back on the button.
        toastStyle.font = mainFont;
        toastButton.setStyle(toastStyle);
        toastButton.getLabel().setFontScale(FontScales.buttonLabelScale);
    }

    /**
     * Loads the JSON skin synchronously through assetManager, passing mainFont as the resource
     * named default-font so the skin resolves that name to this font; mainFont must therefore be
     * loaded before this runs. On any exception the error is logged and createFallbackSkin builds
     * a smaller skin in code.
     */
    private void loadSkin() {
        try {
            ObjectMap<String, Object> resources = new ObjectMap<String, Object>();

            resources.put("default-font", mainFont);

            SkinLoader.SkinParameter parameter = new SkinLoader.SkinParameter(resources);

            assetManager.load("skins/holo-dark-mdpi.json", Skin.class, parameter);
            // Blocks until every queued asset, this skin included, has finished loading, so the
            // get below finds it ready.
            assetManager.finishLoading();
            skin = assetManager.get("skins/holo-dark-mdpi.json");
        } catch (Exception e) {
            DebugLog.logException(e);
            createFallbackSkin();
            Gdx.app.error("xo", "init skin failed", e);
        }
    }

    /**
     * Passed as a method reference, so DebugLog.instance.log receives a function that yields the
     * text rather than a ready string; the other label getters are used the same way.
     */
    private static String getSkinStartLabel() {
        return "ResourcesManager create def skin start";
    }

    private static String getSkinEndLabel() {
        return "ResourcesManager create def skin end";
    }

    /**
     * Builds in code the pieces buildErrorDialogs relies on: a BitmapFont, one window style under
     * both default and dialog, a label style and a text button style. Each 1x1 Pixmap becomes a
     * texture that a TextureRegionDrawable stretches over the whole area it is drawn on; the
     * Pixmap is disposed once the texture exists, while the texture stays in use.
     */
    private void createFallbackSkin() {
        DebugLog.instance.log(ResourcesManager::getSkinStartLabel);
        skin = new Skin();
        skin.add("default", mainFont);
        // Dimmed stage background behind a dialog
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        ScreenLayout.getInstance();
        pixmap.setColor(0f, 0f, 0f, 0.7f);
        pixmap.drawPixel(0, 0);

        Texture texture = new Texture(pixmap);
        TextureRegion region = new TextureRegion(texture);
        Drawable windowStageBackgroundDrawable = new TextureRegionDrawable(region);

        pixmap.dispose();

        // Background for a dialog window
        pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#1A232E"));
        pixmap.drawPixel(0, 0);

        texture = new Texture(pixmap);
        region = new TextureRegion(texture);
        Drawable windowDrawable = new TextureRegionDrawable(region);

        pixmap.dispose();

        // Create a window style
        Window.WindowStyle dialogWindowStyle = new Window.WindowStyle();
        dialogWindowStyle.background = windowDrawable;
        dialogWindowStyle.stageBackground = windowStageBackgroundDrawable;
        dialogWindowStyle.titleFont = mainFont;
        dialogWindowStyle.titleFontColor = Color.WHITE;
        // Registering the same style object under default and dialog lets both the plain lookups
        // and the dialog style name used by buildErrorDialogs and loadFontsOnLangChange find it.
        skin.add("default", dialogWindowStyle);
        skin.add("dialog", dialogWindowStyle);

        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = mainFont;
        skin.add("default", labelStyle);

        ScreenLayout.getInstance();
        // The button background is a Pixmap slotHeight pixels wide and slotGap pixels tall; with
        // Blending.None the fill writes the colour exactly as given instead of blending it into
        // the empty Pixmap.
        int width = ScreenLayout.slotHeight, length = ScreenLayout.slotGap;
        pixmap = new Pixmap(width, length, Pixmap.Format.RGBA8888);
        // Background texture for a button
        pixmap.setColor(Color.valueOf("#303030"));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        region = new TextureRegion(texture);
        Drawable drawable = new TextureRegionDrawable(region);

        pixmap.dispose();

        TextButton.TextButtonStyle textButtonStyle = new TextButton.TextButtonStyle();
        textButtonStyle.up = drawable;
        textButtonStyle.font = mainFont;
        // The button text takes the window's title colour, white.
        textButtonStyle.fontColor = dialogWindowStyle.titleFontColor;
        skin.add("default", textButtonStyle);
        DebugLog.instance.log(ResourcesManager::getSkinEndLabel);
    }

    /**
     * Disposes mainFont and secondaryFont when set; loadFontsOnLangChange calls this before
     * reloading and disposeResourcesAll calls it on exit. A GdxRuntimeException from either
     * dispose is logged and ends the method early.
     */
    public void disposeResources() {
        DebugLog.instance.log(ResourcesManager::getUnloadFontsLabel);
        try {
            if (mainFont != null)
                mainFont.dispose();
            if (secondaryFont != null)
                secondaryFont.dispose();
        } catch (GdxRuntimeException e) {
            DebugLog.logException(e);
        }
    }

    private static String getUnloadFontsLabel() {
        return "Resources: unloadFonts";
    }

    private static String getUnloadOnExitLabel() {
        return "Resources: unloadOnExit";
    }

    /**
     * Picks the file name from the theme's background list by the saved index, frees the previous
     * background texture, and loads the new one with linear filtering on both minification and
     * magnification.
     */
    public void loadBackground() {
        String baseFileName;
        try {
            baseFileName = theme.getBackgrounds()[GameSettings.getInstance().getBackgroundIndex()];
        } catch (ArrayIndexOutOfBoundsException e) {
            Gdx.app.error("xo", "", e);
            GameSettings.getInstance().setBackgroundIndex(0);
            baseFileName = "background_0.jpg";
        }

        try {
            if (backgroundTexture != null)
                backgroundTexture.dispose();

            backgroundTexture = TextureLoader.loadTexture( TextureLoader.getResolver(),
                    Gdx.files.internal("images/backgrounds/" + baseFileName), null, false );
            backgroundTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

            // Repeat wrapping only for the backgrounds 0..5.
            if (GameSettings.getInstance().getBackgroundIndex() <= 5) {
                backgroundTexture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
            }
        } catch (Exception ex) {
            Gdx.app.error("xo", "", ex);
        }
    }

    /**
     * On a repeat call the pack isn't read again: the flag region is looked up afresh for the
     * current theme and the five regions other loaders overwrite are pointed back at this atlas,
     * then the method returns.
     */
    public void loadGameAtlas() {
        if( gameAtlas != null )
        {
            flagRegion = gameAtlas.findRegion( theme.getFlagRegionName( null ) );
            playRegion = gameAtlas.findRegion("ic_play");
            payCardRegion = gameAtlas.findRegion("ic_pay_card_small");
            closeRegion = gameAtlas.findRegion("ic_close");
            switchOffRegion = gameAtlas.findRegion("classic_switch_off");
            switchOnRegion = gameAtlas.findRegion("classic_switch_on");
            return;
        }
        DebugLog.log( "ResourcesManager loadGame atlas start" );
        try {
            // Loads the game pack and copies each named region into its field; findRegion returns
            // null for a name the pack lacks, and such a field only fails where it is used.
            gameAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/xo_game.pack"), Gdx.files.internal("images/"), false );

            navigateBackRegion = gameAtlas.findRegion("ic_navigate_back");
            newBoardRegion = gameAtlas.findRegion("ic_new_board");
            settingsRegion = gameAtlas.findRegion("ic_settings");
            flagRegion = gameAtlas.findRegion(theme.getFlagRegionName(null));
            themeRegion = gameAtlas.findRegion(theme.getBlockTexture());
            radioactivityRegion = gameAtlas.findRegion("radioactivity");
            addGreenRegion = gameAtlas.findRegion("ic_add_green");
            bombBlowRegion = gameAtlas.findRegion("bomb_blow");
            touchHandRegion = gameAtlas.findRegion("touch_hand");
            arrowDownRegion = gameAtlas.findRegion("arrow_down");
            gameOptionsRegion = gameAtlas.findRegion("ic_game_options");
            howToRegion = gameAtlas.findRegion("ic_how_to");
            prefsNoAdsRegion = gameAtlas.findRegion("ic_prefs_no_ads");
            resumeRegion = gameAtlas.findRegion("ic_resume");
            undoRegion = gameAtlas.findRegion("ic_undo");
            hintRegion = gameAtlas.findRegion("ic_hint");
            halfCircleAdRegion = gameAtlas.findRegion("ic_half_circle_ad");
            shareRegion = gameAtlas.findRegion("ic_share");
            rateRegion = gameAtlas.findRegion("ic_rate");
            leaderboardsRegion = gameAtlas.findRegion("ic_leaderboards");
            playRegion = gameAtlas.findRegion("ic_play");
            payCardRegion = gameAtlas.findRegion("ic_pay_card_small");
            closeRegion = gameAtlas.findRegion("ic_close");
            switchOffRegion = gameAtlas.findRegion("classic_switch_off");
            switchOnRegion = gameAtlas.findRegion("classic_switch_on");
            winLineRegion = gameAtlas.findRegion("win_line");

            Gdx.app.log("xo", "txtrRegBoard = " + boardTexture);

            // The board generation data is loaded only while the list it fills is empty, so later
            // full loads of this atlas don't read it again.
            if( GenBlocksLoaderKt.getBlocksByBoard().size() == 0 )
            {
                GenBlocksLoaderKt.loadBoardsGenData();
            }

            // Sets rankRegions and rankProgressRegion from this atlas; loadProfileAtlas does the
            // same from the profile atlas, and the later call wins.
            loadRankRegions( gameAtlas );

        } catch (Exception e) {
            Gdx.app.error("xo", "resources", e);
        }
    }

    /**
     * Returns at once while the main menu atlas is held; otherwise it loads the pack and fills the
     * menu regions, overwriting the switch and close regions that loadGameAtlas also sets.
     */
    public void loadMainMenuAtlas() {
        if( mainMenuAtlas != null )
        {
            return;
        }
        try {
            mainMenuAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/main_menu.pack"), Gdx.files.internal("images/"), false );

            logoRegion = mainMenuAtlas.findRegion("logo");
            exitRegion = mainMenuAtlas.findRegion("ic_exit");
            settingsMenuRegion = mainMenuAtlas.findRegion("ic_settings");
            cancelRegion = mainMenuAtlas.findRegion("ic_cancel");
            switchOffRegion = mainMenuAtlas.findRegion("classic_switch_off");
            switchOnRegion = mainMenuAtlas.findRegion("classic_switch_on");
            menuStarRegion = mainMenuAtlas.findRegion("star_love");
            shareAppRegion = mainMenuAtlas.findRegion("ic_xo_share");
            gdprMainRegion = mainMenuAtlas.findRegion("ic_gdpr");
            closeRegion = mainMenuAtlas.findRegion("ic_close");
            noAdsMenuRegion = mainMenuAtlas.findRegion("ic_no_ads");
            emailMenuRegion = mainMenuAtlas.findRegion("ic_email");
            unlockRegion = mainMenuAtlas.findRegion("ic_unlock");
            cartRegion = mainMenuAtlas.findRegion("ic_cart");
        } catch (Exception e) {
            Gdx.app.error("xo", "resources", e);
        }
    }

    /**
     * Reloads the rank background for the current rank first, then reads the profile pack on every
     * call and fills the profile and rank regions.
     */
    public void loadProfileAtlas() {
        loadRankBackground();
        try {
            profileAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/profile.pack"), Gdx.files.internal("images/"), false );

            maleRegion = profileAtlas.findRegion("gender_male");
            femaleRegion = profileAtlas.findRegion("gender_female");
            navigateProfileRegion = profileAtlas.findRegion("ic_navigate_back");
            shareClassicRegion = profileAtlas.findRegion("classic_ic_share");
            settingsProfileRegion = profileAtlas.findRegion("ic_settings");
            arrowProfileRegion = profileAtlas.findRegion("arrow");
            statsRegion = profileAtlas.findRegion("stats");
            loadRankRegions( profileAtlas );
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    /**
     * Along with the atlas, the close icon is read as a separate texture, which
     * disposeOnlineAuthAtlas frees in the same step as the atlas.
     */
    public void loadOnlineAuthAtlas() {
        if( onlineAuthAtlas != null )
        {
            return;
        }
        try {
            onlineAuthAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/online_auth.pack"), Gdx.files.internal("images/"), false );

            logoOnlineRegion = onlineAuthAtlas.findRegion("logo_online");
            okOnlineRegion = onlineAuthAtlas.findRegion("ic_ok");
            onlineCloseTexture = new Texture(Gdx.files.internal("images/ic_close.png"));
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    /**
     * Reads the multiplayer pack on every call and fills the arrow, share, back and settings
     * regions.
     */
    public void loadMultiplayerAtlas() {
        try {
            multiplayerAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/xo_multiplayer.pack"), Gdx.files.internal("images/"), false );

            arrowRegion = multiplayerAtlas.findRegion("arrow");
            multiShareRegion = multiplayerAtlas.findRegion("classic_ic_share");
            multiNavigateRegion = multiplayerAtlas.findRegion("ic_navigate_back");
            settingsMultiRegion = multiplayerAtlas.findRegion("ic_settings");
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    /**
     * Does nothing while the pre-game atlas is held; otherwise it fills the pre-game regions, cuts
     * the side selection tiles and then makes sure the sets atlas is loaded.
     */
    public void loadPreGameAtlas() {
        if( preGameAtlas != null )
        {
            return;
        }
        try {
            preGameAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/pre_game.pack"), Gdx.files.internal("images/"), false );

            preGameArrowRegion = preGameAtlas.findRegion("arrow");
            lockRegion = preGameAtlas.findRegion("lock");
            playRegion = preGameAtlas.findRegion("ic_play");
            closeRegion = preGameAtlas.findRegion("ic_close");
            preGameUnlockRegion = preGameAtlas.findRegion("ic_unlock");
            payCardRegion = preGameAtlas.findRegion("ic_pay_card_small");
            // Example: a side_select_border region 240 by 120 pixels splits into one row of two
            // 120-pixel tiles, sideSelectRegions[0][0] and [0][1].
            sideSelectRegions = preGameAtlas.findRegion("side_select_border").split(120, 120);
            // loadSetsAtlas returns early when the sets are already held, so calling it from here
            // doesn't read that pack twice.
            loadSetsAtlas();
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    public void loadConsentAtlas() {
        if( mainMenuAtlas != null )
        {
            return;
        }
        try {
            // Builds the TextureAtlas directly from the pack file rather than through
            // TextureLoader, as loadContactsAtlas does too.
            consentAtlas = new TextureAtlas( Gdx.files.internal("images/consent.pack") );
            consentArrowRegion = consentAtlas.findRegion("ic_arrow");
            gdprRegion = consentAtlas.findRegion("ic_gdpr");
            owlMeasureRegion = consentAtlas.findRegion("ic_owl_measure");
        } catch (Exception e) {
            Gdx.app.error("xo", "resources", e);
        }
    }

    /**
     * Replaces rankTexture with the picture for the current achievement rank, disposing the old
     * one first. A null rank keeps the rank_spirit.png default, as does SPIRIT, whose case leaves
     * the name unchanged.
     */
    public void loadRankBackground() {
        if( rankTexture != null ) {
            disposeRankBackground();
        }
        AchievementManager.AchievementRank rank = AchievementManager.getInstance().rank;
        String fileName = "rank_spirit.png";
        if (rank != null) {
            switch (AchievementManager.getInstance().rank) {
                case SPIRIT:
                    break;
                case STUDENT:
                    fileName = "rank_student.png";
                    break;
                case CONQUEROR:
                    fileName = "rank_conqueror.png";
                    break;
                case STRATEGIAN:
                    fileName = "rank_strategian.png";
                    break;
                case MASTER:
                    fileName = "rank_master.png";
                    break;
                case GRAND_MASTER:
                    fileName = "rank_grand_master.png";
                    break;
                default:
                    fileName = null;
                    break;
            }
        }
        try {
            rankTexture = TextureLoader.loadTexture( TextureLoader.getResolver(),
                Gdx.files.internal("images/" + fileName), null, false );
        } catch (Exception e) {
            Gdx.app.error("xo", "", e);
        }
    }

    /**
     * Reads the contacts pack on every call and fills the Telegram, close and email regions.
     */
    public void loadContactsAtlas() {
        try {
            contactsAtlas = new TextureAtlas( Gdx.files.internal("images/contacts.pack") );
            telegramRegion = contactsAtlas.findRegion("ic_telegram");
            closeContactsRegion = contactsAtlas.findRegion("ic_close");
            emailContactsRegion = contactsAtlas.findRegion("ic_email");
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    public void disposeContactsAtlas() {
        if( contactsAtlas != null )
        {
            contactsAtlas.dispose();
        }
    }

    /**
     * Reads the sets pack once, cuts six crosses and six noughts into setRegions, and gives every
     * saved ThemeSelection the two regions its colours pick.
     */
    public void loadSetsAtlas() {
        if( setsAtlas != null )
        {
            return;
        }
        try {
            setsAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/xo_sets.pack"), Gdx.files.internal("images/"), false );

            xSetRegion = setsAtlas.findRegion("x_set_x82");
            oSetRegion = setsAtlas.findRegion("o_set_x82");
            // split(82, 82) returns [rows][columns] and only row 0 is used, so each set region
            // must hold at least six 82-pixel tiles side by side. Example: a 492 by 82 region
            // gives one row of exactly six.
            TextureRegion[][] primarySet = xSetRegion.split(82, 82);
            TextureRegion[][] secondarySet = oSetRegion.split(82, 82);
            setRegions = new TextureRegion[2][6];
            int i;
            for (i = 0; i < 6; i++) {
                setRegions[0][i] = primarySet[0][i];
            }
            for (i = 0; i < 6; i++) {
                setRegions[1][i] = secondarySet[0][i];
            }
            java.util.List<ThemeSelection> themeSelections = GameSettings.getInstance().getSets();
            for (ThemeSelection selection : themeSelections) {
                // Each colour's ordinal must stay below 6, the column count; a larger one throws
                // ArrayIndexOutOfBoundsException, which the catch below logs.
                selection.crossRegion = setRegions[0][selection.crossColor.ordinal()];
                selection.noughtRegion = setRegions[1][selection.noughtColor.ordinal()];
            }
            // Re-selects the set at the saved index from the list just filled, so the selected set
            // is the ThemeSelection object that now holds its regions.
            GameSettings.getInstance().setSelectedSet(themeSelections.get(GameSettings.getInstance().getSelectedSet().index));
            if (DebugLog.enabled) {
                Gdx.app.log("xo", "txtrRegXoSets[0] size = " + setRegions[0].length + ", list sets len=" + themeSelections.size());
            }
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    /**
     * Clears only the reference, so isSetsAtlasLoaded turns false and the next loadSetsAtlas reads
     * the pack again.
     */
    private void releaseSetsAtlas() {
        if( setsAtlas != null )
        {
            setsAtlas = null;
        }
    }

    /**
     * Frees the game and sets atlases and clears their fields, so the next loadGameAtlas and
     * loadSetsAtlas read their packs in full instead of returning early.
     */
    public void disposeGameAssets() {
        try {
            // Either atlas may not be loaded; each one held is disposed.
            if( gameAtlas != null ) gameAtlas.dispose();
            if( setsAtlas != null ) setsAtlas.dispose();
            gameAtlas = null;
            setsAtlas = null;
            winLineRegion = null;
        } catch (NullPointerException e) {
            Gdx.app.error("xo", "", e);
        }
    }

    public void disposeMainMenuAtlas() {
        if( mainMenuAtlas != null ) {
            mainMenuAtlas.dispose();
            mainMenuAtlas = null;
        }
    }

    /**
     * The rank background is freed with the profile atlas, since loadProfileAtlas loads both.
     */
    public void disposeProfileAtlas() {
        disposeRankBackground();
        if( profileAtlas != null ) {
            profileAtlas.dispose();
            profileAtlas = null;
        }
    }

    public void disposeMultiplayerAtlas() {
        if( multiplayerAtlas != null ) {
            multiplayerAtlas.dispose();
            multiplayerAtlas = null;
        }
    }

    public void disposeOnlineAuthAtlas() {
        if( onlineAuthAtlas != null ) {
            onlineAuthAtlas.dispose();
            onlineAuthAtlas = null;
            if( onlineCloseTexture != null ) {
                onlineCloseTexture.dispose();
                onlineCloseTexture = null;
            }
        }
    }

    public void disposePreGameAtlas() {
        if( preGameAtlas != null ) {
            preGameAtlas.dispose();
            preGameAtlas = null;
        }
    }

    public void disposeConsentAtlas() {
        if( consentAtlas != null ) {
            consentAtlas.dispose();
            consentAtlas = null;
        }
    }

    /**
     * Called on its own and by loadRankBackground before a new rank texture is read; clearing the
     * field lets that later check skip a second dispose.
     */
    public void disposeRankBackground() {
        if( rankTexture != null ) {
            rankTexture.dispose();
            rankTexture = null;
        }
    }

    /**
     * Teardown on exit: frees the background, detaches the default font from the skin, frees both
     * fonts, drops the sets atlas reference and finally disposes assetManager with every asset it
     * loaded, the JSON skin among them.
     */
    public void disposeResourcesAll() {
        DebugLog.instance.log(ResourcesManager::getUnloadOnExitLabel);
        try {
            if( backgroundTexture != null ) {
                backgroundTexture.dispose();
            }

            // The font is taken out of the skin first, so when assetManager.dispose below disposes
            // the skin, which disposes each Disposable resource it holds, it doesn't dispose the
            // font disposeResources also frees.
            if(skin != null) skin.remove("default-font", BitmapFont.class);
            disposeResources();
            releaseSetsAtlas();
            assetManager.dispose();
        } catch (GdxRuntimeException e) {
            DebugLog.logException(e);
            assetManager.dispose();
        }
    }

    /**
     * Reads the rating pack on every call and fills the love star, pressed star, half star and the
     * five idle star regions.
     */
    public void loadRatingAtlas() {
        try {
            ratingAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/dialog_rating.pack"), Gdx.files.internal("images/"), false );

            dialogStarLoveRegion = ratingAtlas.findRegion("star_love");
            starPressedRegion = ratingAtlas.findRegion("star_pressed");
            halfStarRegion = ratingAtlas.findRegion("half_star");
            int i;
            starRegions = new TextureRegion[5];
            for (i = 0; i < 5; i++) {
                starRegions[i] = ratingAtlas.findRegion("star_idle_" + (i + 1));
            }
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    public void disposeRatingAtlas() {
        if( ratingAtlas != null ) {
            ratingAtlas.dispose();
            ratingAtlas = null;
        }
    }

    /**
     * The recommend picture goes through TextureLoader, while the close icon is a plain Texture of
     * its own, separate from the other close textures.
     */
    public void loadRecommendTexture() {
        try {
            recommendTexture = TextureLoader.loadTexture( TextureLoader.getResolver(),
                Gdx.files.internal("images/recommend.jpg"), null, false );
            closeTexture = new Texture(Gdx.files.internal("images/ic_close.png"));
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    /**
     * closeTexture is freed only when recommendTexture is set, relying on loadRecommendTexture
     * setting the two in one try block.
     */
    public void disposeRecommendTextures() {
        if(recommendTexture != null) {
            recommendTexture.dispose();
            closeTexture.dispose();
        }
    }

    /**
     * Loads the shop pack once; okRegion comes from this atlas, and the shop's close icon is a
     * separate texture that disposeShopAtlas frees with the atlas.
     */
    public void loadShopAtlas() {
        if( shopAtlas != null )
        {
            return;
        }
        try {
            shopAtlas = TextureLoader.loadAtlas( TextureLoader.getResolver(),
                Gdx.files.internal("images/xo_shop_dialog.pack"), Gdx.files.internal("images/"), false );

            shopBoardRegion = shopAtlas.findRegion("ic_board");
            okRegion = shopAtlas.findRegion("ic_ok");
            buyFullRegion = shopAtlas.findRegion("ic_buy_full_version");
            noAdsInGameRegion = shopAtlas.findRegion("ic_prefs_in_game_no_ads");
            xoSetRegion = shopAtlas.findRegion("ic_xo_set");
            emailRegion = shopAtlas.findRegion("ic_email");
            hintUndoRegion = shopAtlas.findRegion("ic_hint_and_undo");
            shopCloseTexture = new Texture(Gdx.files.internal("images/ic_close.png"));
        } catch (Exception e) {
            Gdx.app.error("xo", e.getMessage());
        }
    }

    public void disposeShopAtlas() {
        if( shopAtlas != null ) {
            shopAtlas.dispose();
            shopAtlas = null;
            shopCloseTexture.dispose();
        }
    }

    /**
     * Runs the shared asset reload and then reloads the background for the current settings, in
     * that order.
     */
    public void reloadGameAssets() {
        reloadAssets();
        loadBackground();
    }

    /**
     * A new AssetLoader is made per call and given assetManager to load into.
     */
    private void reloadAssets() {
        AssetLoader loader = new AssetLoader();
        loader.load(assetManager);
    }

    /**
     * Cuts xo_rank_progress from the given atlas into 150 by 30 tiles and keeps the first tile of
     * each of the first six rows. Example: a 150 by 180 region splits into six rows of one tile,
     * rankRegions[0] being the top row. Fewer than six rows throws ArrayIndexOutOfBoundsException,
     * which the calling loader catches.
     */
    private void loadRankRegions( TextureAtlas atlas )
    {
        rankProgressRegion = atlas.findRegion( "xo_rank_progress" );
        rankRegions = new TextureRegion[ 6 ];
        TextureRegion[][] txtrRegRanks = rankProgressRegion.split(150, 30);
        Gdx.app.log("xo", "txtrRegRanks size = " + txtrRegRanks.length);
        rankRegions[0] = txtrRegRanks[0][0];
        rankRegions[1] = txtrRegRanks[1][0];
        rankRegions[2] = txtrRegRanks[2][0];
        rankRegions[3] = txtrRegRanks[3][0];
        rankRegions[4] = txtrRegRanks[4][0];
        rankRegions[5] = txtrRegRanks[5][0];
    }

    /**
     * Reuses the single errorDialog built by buildErrorDialogs and returns silently when it hasn't
     * been built. fatal sets both the text colour and what OK does: red with quitting the
     * application, or white with closing the dialog.
     */
    public void showErrorDialog(final Stage stage, final String message, final boolean fatal ) {
        Gdx.app.log("xo", "StartGame show error dialog");
        if( errorDialog == null )
        {
            return;
        }
        if( fatal )
        {
            // Listeners from the previous showing are cleared first, so OK runs only the action
            // chosen for this call.
            errorOkButton.clearListeners();
            errorLabel.setColor(Color.RED);
            errorOkButton.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    Gdx.app.exit();
                    return true;
                }
            });
        }
        else
        {
            errorOkButton.clearListeners();
            errorLabel.setColor(Color.WHITE);
            errorOkButton.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    errorDialog.cancel();
                    errorDialog.hide();
                    errorDialog.remove();
                    return true;
                }
            });
        }

        if (Localizer.isRtl()) {
            // In RTL mode wrapping is off, so message must already contain its line breaks, as
            // showAuthErrorDialog provides through wrapText.
            errorLabel.setWrap(false);
            errorLabel.setAlignment(Align.right);
        }
        else
        {
            errorLabel.setAlignment(Align.left);
            errorLabel.setWrap(true);
        }
        // Label and dialog are invalidated after the text change so the dialog lays out again for
        // the new message before show adds it to the stage.
        errorLabel.setText( message );
        errorLabel.invalidate();
        errorDialog.invalidate();
        errorDialog.show(stage);
    }

    /**
     * Shows a non-fatal error joining the auth failure and no-network strings with a space. For
     * right-to-left languages wrapText breaks the text with a limit of 30 here, since
     * showErrorDialog turns label wrapping off in that mode.
     */
    public void showAuthErrorDialog() {
        String errorMessage;
        if( Localizer.isRtl() )
        {
            errorMessage = Localizer.getString("error_auth");
            errorMessage = Localizer.concat( errorMessage,  " ", Localizer.getString("error_no_network") );
            errorMessage = Localizer.wrapText( errorMessage, 30, false );
        }
        else
        {
            errorMessage = Localizer.concat( Localizer.getString("error_auth"),  " ", Localizer.getString("error_no_network") );
        }
        ResourcesManager.getInstance().showErrorDialog( SceneManager.getInstance().getStage(), errorMessage, false );
    }

    /**
     * Shows oldAppDialog as a question, with yesNo choosing yes/no or ok/cancel labels. The
     * callback gets TRUE from the first button and FALSE from the second. Neither listener hides
     * the dialog. The listeners of an earlier question are removed first.
     */
    public void showQuestionDialog( final Stage stage, boolean yesNo, final String question, final CallbackResult<Boolean> callback ) {
        Gdx.app.log("xo", "StartGame show Dialog Question");
        if (oldAppDialog == null) {
            return;
        }
        // In right-to-left mode wrapping is off and the text sits top-right, so a long question
        // must carry its own line breaks; otherwise it wraps to the label width and sits top-left.
        if (Localizer.isRtl()) {
            oldAppLabel.setWrap(false);
            oldAppLabel.setAlignment(Align.topRight);
        } else {
            oldAppLabel.setWrap(true);
            oldAppLabel.setAlignment(Align.topLeft);
        }

        oldAppLabel.setText( question );

        // Two spaces on each side pad the text inside the button, as in buildErrorDialogs.
        if (yesNo) {
            yesButton.setText( "  " + Localizer.getString("yes") + "  " );
            noButton.setText( "  " + Localizer.getString("no") + "  " );
        } else {
            yesButton.setText( "  " + Localizer.getString("ok") + "  " );
            noButton.setText( "  " + Localizer.getString("cancel") + "  " );
        }

        // yesListener and noListener are only ever set together in this method, so checking one
        // tells whether both exist.
        if (yesListener != null) {
            yesButton.removeListener(yesListener);
            noButton.removeListener(noListener);
        }
        yesButton.addListener(yesListener = new InputListener() {
            @Override
            public boolean touchDown( InputEvent event, float x, float y, int pointer, int button) {
                callback.onResult(Boolean.TRUE);
                return true;
            }
        });

        noButton.addListener(noListener = new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                callback.onResult(Boolean.FALSE);
                return true;
            }
        });
        oldAppDialog.show(stage);
    }

    /**
     * Loads the skin, then builds the error dialog, the question dialog and the toast once; the
     * show methods and loadFontsOnLangChange reuse these objects. mainFont must be loaded first,
     * since the skin and the toast style take it.
     */
    public void buildErrorDialogs() {
        loadSkin();
        errorDialog = new Dialog("", getInstance().skin, "dialog");
        errorDialog.setWidth(ScreenLayout.referenceWidth);
        String errorMessage;
        if( Localizer.isRtl() )
        {
            errorMessage = Localizer.getString("error_occured");
            errorMessage = Localizer.concat( errorMessage,  " ", Localizer.getString("dialog_error_main") );
            // In right-to-left mode the initial message is broken with a limit of 30 and the
            // label's wrapping is turned off below.
            errorMessage = Localizer.wrapText( errorMessage, 30, false );
        }
        else
        {
            errorMessage = Localizer.concat( Localizer.getString("error_occured"),  " ", Localizer.getString("dialog_error_main") );
        }
        errorLabel = new Label( errorMessage, getInstance().skin );
        errorLabel.setFontScale(FontScales.errorLabelScale);
        errorLabel.setWrap(!Localizer.isRtl());
        errorDialog.padTop(40).padBottom(4);
        // The label column is referenceWidth minus 80 wide, with 42 units of cell padding on each
        // side. Example: a reference width of 720 gives a 640-wide label.
        errorDialog.getContentTable()
                .add(errorLabel).width(ScreenLayout.referenceWidth - 80).padTop(56)
                .padLeft(42).padRight(42).row();
        errorDialog.getButtonTable().padTop(20);
        // BACK and ESCAPE close the dialog with the result true, so the hardware back key also
        // dismisses it.
        errorDialog.key(Input.Keys.BACK, true).key(Input.Keys.ESCAPE, true);
        errorOkButton = new TextButton( Localizer.concat("  ", Localizer.getString("ok"), "  "), getInstance().skin, "default");
        errorOkButton.setSize(200, 50);
        // Transform is on so scale and rotation actions on the button take effect when it is
        // drawn.
        errorOkButton.setTransform(true);
        errorOkButton.getLabel().setFontScale(FontScales.buttonScale);
        errorOkButton.getLabel().setColor(Color.WHITE);
        errorOkButton.padLeft(4);
        errorOkButton.padRight(4);
        errorDialog.getButtonTable()
                .add(errorOkButton).growX().fillX().height(50);
        errorDialog.invalidateHierarchy();
        errorDialog.invalidate();
        errorDialog.layout();
        // pack sets the dialog to its preferred size, so its final width comes from the content
        // table rather than from the setWidth call above.
        errorDialog.pack();

        oldAppDialog = new Dialog("", getInstance().skin, "dialog");
        oldAppDialog.setWidth(ScreenLayout.referenceWidth);
        // Starts with the old-app message and yes/no texts; showQuestionDialog replaces the text,
        // the button labels and the listeners each time.
        oldAppLabel = new Label( Localizer.getString("error_online_access_old_app_v"), getInstance().skin);
        oldAppLabel.setFontScale(FontScales.errorLabelScale);
        oldAppLabel.setWrap(true);
        oldAppLabel.setAlignment(Align.center);
        oldAppDialog.padBottom(20);
        oldAppDialog.getContentTable()
                .add(oldAppLabel).width(ScreenLayout.referenceWidth - 80).center()
                .padTop(20).padBottom(20).growX().fillX().row();
        oldAppDialog.getButtonTable().setWidth(460);
        oldAppDialog.getButtonTable().padTop(20);
        yesButton = new TextButton(Localizer.concat("  ",Localizer.getString("yes"), "  "), getInstance().skin, "default");
        yesButton.setSize(200, 50);
        yesButton.setTransform(true);
        yesButton.getLabel().setFontScale(FontScales.buttonScale);
        yesButton.getLabel().setColor(Color.CYAN);
        yesButton.padLeft(4);
        yesButton.padRight(4);
        noButton = new TextButton(Localizer.concat("  ", Localizer.getString("no"), "  "), getInstance().skin, "default");
        noButton.setSize(200, 50);
        noButton.setTransform(true);
        noButton.getLabel().setFontScale(FontScales.buttonScale);
        noButton.getLabel().setColor(Color.WHITE);
        noButton.padLeft(4);
        noButton.padRight(4);
        // Right-to-left languages add no first, so yes stays on the side where reading starts in
        // both directions.
        if (Localizer.isRtl()) {
            oldAppDialog.getButtonTable().add(noButton).width(200).height(50);
            oldAppDialog.getButtonTable().add(yesButton).width(200).height(50);
        } else {
            oldAppDialog.getButtonTable().add(yesButton).width(200).height(50);
            oldAppDialog.getButtonTable().add(noButton).width(200).height(50);
        }
        oldAppDialog.invalidateHierarchy();
        oldAppDialog.invalidate();
        oldAppDialog.layout();
        oldAppDialog.pack();

        createToastButton();
    }

    /**
     * Builds the toast once: a black background Pixmap as wide as the view and one cell tall,
     * white centred text that can wrap, and a start position centred on the reference screen. The
     * button stays hidden and off the stage until showToast adds it.
     */
    private void createToastButton() {
        ScreenLayout.getInstance();
        int cellHeight = ScreenLayout.cellSize;
        ScreenLayout.getInstance();
        int fullWidth = ScreenLayout.viewWidth;
        Pixmap pixmap = new Pixmap(fullWidth, cellHeight, Pixmap.Format.RGBA8888);
        pixmap.setColor(0f, 0f, 0f, 1f);
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        TextureRegion region = new TextureRegion(texture);
        Drawable drawable = new TextureRegionDrawable(region);

        pixmap.dispose();

        toastStyle = new TextButton.TextButtonStyle();
        toastStyle.up = drawable;
        toastStyle.font = mainFont;
        toastStyle.fontColor = Color.valueOf("#ffffff");

        toastButton = new TextButton( "", toastStyle);
        toastButton.setTransform(true);
        toastButton.getLabel().setFontScale(FontScales.buttonLabelScale);
        toastButton.getLabel().setAlignment(Align.center);
        toastButton.getLabel().setWrap(true);
        // The button took its preferred size in the constructor, and that is at least the
        // background's height, cellSize; this height is kept as the base for every toast.
        toastHeight = toastButton.getHeight();
        // Example: with a reference size of 720 by 1280 and a button 720 wide and 100 tall, the
        // toast is placed at (0, 590).
        toastButton.setPosition(ScreenLayout.referenceWidth / 2 - toastButton.getWidth() / 2.0F,
                ScreenLayout.referenceHeight / 2 - toastButton.getHeight() / 2.0F);
        toastButton.setVisible(false);
    }

    /**
     * Runs as the last step of the toast's action sequence: hides the button, stops any action
     * left and takes it off the stage, so showToast can add it again.
     */
    private void hideToast() {
        toastButton.setVisible(false);
        toastButton.clearActions();
        toastButton.remove();
    }

    /**
     * Shows message in the shared toast for showTime seconds, then fades it out and removes it.
     * createToastButton, reached through buildErrorDialogs, must have run; any exception here is
     * logged and swallowed.
     */
    public void showToast(Stage stage, String message, float showTime) {
        try {
            if (Localizer.isRtl()) {
                toastButton.getLabel().setWrap(false);
            } else {
                toastButton.getLabel().setWrap(true);
            }
            // Scale to full size over 0.2 seconds, wait showTime, fade out over 0.1, then
            // hideToast. Example: showTime 2 keeps the toast up for about 2.3 seconds.
            SequenceAction action = new SequenceAction(
                    Actions.scaleTo(1.0F, 1.0F, 0.2F, Interpolation.linear),
                    Actions.delay(showTime),
                    Actions.fadeOut(0.1F),
                    Actions.run(this::hideToast));
            // A completed fade leaves alpha at 0, so it is set back to 1 before the new toast
            // appears.
            toastButton.getColor().a = 1.0f;
            toastButton.setText(message);
            toastButton.setHeight(toastHeight);
            if (Localizer.isLongText(message, null)) {
                // Long messages add 50 units to the button's height at creation.
                toastButton.setHeight(toastButton.getHeight() + 50.0F);
            }
            stage.addActor(toastButton);
            toastButton.setVisible(true);
            toastButton.addAction(action);
        } catch (Exception e) {
            Gdx.app.error("xo", "", e);
        }
    }

    /**
     * Builds a one-off dialog on a fresh skin from createSkin showing the rank picture, the rank
     * name and, below grand master, the next rank and what it takes; Continue runs callback, then
     * closes the dialog and frees its textures. It reloads the rank background first and clears
     * the achievement's unlocked flag after showing.
     */
    public void showCongratsDialog( final CallbackResult<Void> callback ) {
        final Skin skin1 = createSkin();
        getInstance().loadRankBackground();
        AchievementManager.AchievementRank rank;
        // A missing rank is named STUDENT in the text, while loadRankBackground above keeps its
        // spirit default for the picture.
        if(AchievementManager.getInstance().rank != null) {
            rank = AchievementManager.getInstance().rank;
        } else {
            rank = AchievementManager.AchievementRank.STUDENT;
        }
        final Dialog dialog = new Dialog("", skin1,"default");
        ScreenLayout.getInstance();
        dialog.setWidth(ScreenLayout.cardWidth);
        dialog.setHeight(ScreenLayout.cardHeight);
        // The background's minimum size is raised to the card size too, since the dialog's
        // preferred size never drops below its background's minimum.
        dialog.getBackground().setMinWidth(ScreenLayout.cardWidth);
        dialog.getBackground().setMinHeight(ScreenLayout.cardHeight);
        dialog.getContentTable().align(Align.top);
        Label congrats = new Label( Localizer.getString("congrats"), skin1 );
        congrats.setWrap(false);
        congrats.setFontScale(FontScales.congratsScale);
        congrats.setColor(Color.valueOf("#eaff00"));
        congrats.setAlignment(Align.center);
        dialog.getContentTable().add(congrats).padTop(30).padBottom(ScreenLayout.rowOffsetSmall).center().row();
        float width = ScreenLayout.getInstance().getRankPanelHeight();
        float height = ScreenLayout.getInstance().getFixedPanelHeight();
        Image rankImage = new Image( getInstance().rankTexture );
        rankImage.setSize( width, height );
        dialog.getContentTable().add(rankImage).center().width(rankImage.getWidth()).height(rankImage.getHeight()).row();
        String message;
        if(Localizer.isRtl()) {
            String languageText = Localizer.concat(Localizer.getString("you_got_rank"), " ", rank.getRankName(), "!");
            // Right-to-left text is broken here with a limit of 24 and its label's wrapping is
            // turned off below.
            message = Localizer.wrapText( languageText, 24, false );
        } else {
            message = Localizer.concat(Localizer.getString("you_got_rank"), " ", rank.getRankName(), "!");
        }
        Label rankLabel = new Label( message, skin1 );
        rankLabel.setFontScale(FontScales.rankLabelScale);
        rankLabel.setAlignment(Align.center);
        rankLabel.setWrap(!Localizer.isRtl());
        dialog.getContentTable().add(rankLabel).padTop(ScreenLayout.rowInset)
                .center().width(ScreenLayout.cardWidth)
                .row();
        // A grand master has no next rank, so rank.next() is only called inside this branch.
        if(!rank.isGrandMaster()) {
            String nextRankText = "";
            if(Localizer.isRtl()) {
                // wrapText gets a per-language value: 30 for Arabic, 26 for Persian, 24
                // otherwise. The to-do text below uses 26, 28 and 24.
                int maxChars = 24;
                if(Localizer.getLanguage() == Localizer.Language.AR) {
                    maxChars = 30;
                } else if(Localizer.getLanguage() == Localizer.Language.FA) {
                    maxChars = 26;
                }
                String languageText = Localizer.concat(Localizer.getString("next_rank"), " - ", rank.next().getRankName(), ".");
                nextRankText = Localizer.wrapText( languageText, maxChars, false );
            } else {
                nextRankText = Localizer.concat(Localizer.getString("next_rank"), " - ", rank.next().getRankName(), ".");
            }
            Label nextRank;
            nextRank = new Label( nextRankText, skin1 );
            nextRank.setWrap(!Localizer.isRtl());
            nextRank.setFontScale(FontScales.nextRankScale);
            nextRank.setColor(Color.valueOf("#D2D2D2"));
            nextRank.setAlignment(Localizer.isRtl() ? Align.topRight : Align.topLeft);
            String todoText = "";
            if(Localizer.isRtl()) {
                int maxChars = 24;
                if(Localizer.getLanguage() == Localizer.Language.AR) {
                    maxChars = 26;
                } else if(Localizer.getLanguage() == Localizer.Language.FA) {
                    maxChars = 28;
                }
                todoText = Localizer.wrapText( rank.getTodoText(), maxChars, false );
            } else {
                todoText = rank.getTodoText();
            }
            Label todo = new Label( todoText, skin1 );
            todo.setWrap(!Localizer.isRtl());
            todo.setFontScale(FontScales.nextRankScale);
            todo.setColor(Color.valueOf("#D2D2D2"));
            todo.setAlignment(Localizer.isRtl() ? Align.topRight : Align.topLeft);
            dialog.getContentTable().setWidth(ScreenLayout.cardWidth - 20);
            dialog.getContentTable().align(Align.center);
            dialog.getContentTable().add(nextRank).center().padTop(ScreenLayout.rowHeightSmall).padRight(10).padLeft(10)
                    .width(ScreenLayout.cardWidth - 20).row();
            dialog.getContentTable().add(todo).center().padRight(10).padLeft(10)
                    .width(ScreenLayout.cardWidth - 20).row();
        }

        dialog.getButtonTable().setWidth(ScreenLayout.cardWidth);
        dialog.getButtonTable().padTop(20);
        final Label continueLabel = new Label(Localizer.getString("continue"), skin1);
        continueLabel.setOrigin(Align.center);
        continueLabel.setAlignment(Align.center);
        continueLabel.setFontScale(FontScales.continueScale);
        continueLabel.setColor(Color.valueOf("#15b00a"));
        // A press adds a shrink-and-restore action to the label, 0.9 over 0.05 seconds and back,
        // plays a click, and runs callback before the dialog is closed.
        continueLabel.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                final float zoomValue = 0.9f;
                final float zoomTime = 0.05f;
                continueLabel.addAction(Actions.sequence(Actions.scaleTo(zoomValue, zoomValue, zoomTime, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, zoomTime, Interpolation.linear)));
                SoundManager.getInstance().playMenuClick();
                callback.onResult(null);
                dialog.cancel();
                dialog.hide();
                dialog.remove();
                disposeDialogTextures(dialog);
                return true;
            }
        });
        // A 1x1 dark texture stretched behind the button row; disposeDialogTextures frees it when
        // Continue closes the dialog.
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#121212"));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        Drawable drawable = new TextureRegionDrawable(new TextureRegion(texture));
        pixmap.dispose();
        dialog.getButtonTable().setBackground(drawable);
        dialog.getButtonTable().padBottom(20);
        dialog.getButtonTable().add(continueLabel).center().width(ScreenLayout.cardWidth);
        dialog.show(SceneManager.getInstance().getStage());
        SoundManager.getInstance().playLevelUp();
        AchievementManager.getInstance().setUnlocked(false);
    }

    /**
     * Asks whether to accept the invitation from userName, with a 30-second countdown. Accept
     * accepts through the multiplayer API; Decline and the countdown reaching zero both resume a
     * showing game scene and decline. Each path clears the shared Timer, closes joinDialog and
     * frees its textures.
     */
    public void showJoinDialog( String userName ) {
        final Skin dialogSkin = createSkin();
        joinDialog = new Dialog("", dialogSkin,"default");
        ScreenLayout.getInstance();
        joinDialog.setWidth(ScreenLayout.cardWidth);
        joinDialog.getBackground().setMinWidth(ScreenLayout.cardWidth);
        joinDialog.getContentTable().align(Align.top);
        // The question uses its own white label style on mainFont rather than the label style of
        // dialogSkin.
        Label.LabelStyle questionStyle = new Label.LabelStyle();
        questionStyle.font = mainFont;
        questionStyle.fontColor = Color.WHITE;
        String langText;
        if(Localizer.isRtl()) {
            langText = Localizer.concat(userName, " ", Localizer.getString("user_join_notification"));
            langText = Localizer.wrapText( langText, 24, false );
        } else {
            langText = Localizer.concat(userName, " ", Localizer.getString("user_join_notification"));
        }
        Label questionLabel = new Label( langText, questionStyle);
        questionLabel.setWrap(!Localizer.isRtl());
        questionLabel.setFontScale(FontScales.questionScale);
        questionLabel.setAlignment(Localizer.isRtl() ? Align.topRight : Align.topLeft);
        joinDialog.getContentTable().add(questionLabel).width(ScreenLayout.cardWidth).center()
                .padTop(30).padLeft(6).padRight(6).padBottom(20).expandX().colspan(2).row();
        Label waitLabel = new Label(Localizer.getString("waiting"), dialogSkin);
        waitLabel.setColor(Color.valueOf("#E8E8E8"));
        waitLabel.setFontScale(FontScales.waitingScale);
        // Shows 30 until the first tick a second later, which writes 30 again.
        countdownLabel = new Label("30", dialogSkin);
        countdownLabel.setFontScale(FontScales.waitingScale);
        countdownLabel.setOrigin(Align.center);
        // Two cells: left-to-right puts the waiting text right-aligned in the first and the count
        // left-aligned in the second, meeting in the middle; right-to-left swaps the labels.
        joinDialog.getContentTable().add(Localizer.isRtl() ? countdownLabel : waitLabel).right().padBottom(30);
        joinDialog.getContentTable().add(Localizer.isRtl() ? waitLabel : countdownLabel).left().padBottom(30).row();

        final Label acceptLabel = new Label(Localizer.getString("accept"), dialogSkin);
        acceptLabel.setOrigin(Align.center);
        acceptLabel.setAlignment(Align.center);
        acceptLabel.setFontScale(FontScales.buttonScale);
        acceptLabel.setColor(Color.valueOf("#15b00a"));
        acceptLabel.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                final float zoomValue = 0.9f;
                final float zoomTime = 0.05f;
                acceptLabel.addAction(Actions.sequence(Actions.scaleTo(zoomValue, zoomValue, zoomTime, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, zoomTime, Interpolation.linear)));
                SoundManager.getInstance().playMenuClick();
                ServiceManager.getInstance().multiPlayerApi.acceptInvitation();
                // Timer.instance().clear() cancels every task on the application-wide timer
                // instance, the countdown included, so the countdown can't decline after an
                // accept.
                Timer.instance().clear();
                joinDialog.cancel();
                joinDialog.hide();
                joinDialog.remove();
                disposeDialogTextures(joinDialog);
                return true;
            }
        });

        final Label declineLabel = new Label(Localizer.getString("decline"), dialogSkin);
        declineLabel.setOrigin(Align.center);
        declineLabel.setAlignment(Align.center);
        declineLabel.setFontScale(FontScales.buttonScale);
        declineLabel.setColor(Color.valueOf("#ea2c00"));
        declineLabel.addListener(new ClickListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                final float zoomValue = 0.9f;
                final float zoomTime = 0.05f;
                declineLabel.addAction(Actions.sequence(Actions.scaleTo(zoomValue, zoomValue, zoomTime, Interpolation.linear),
                        Actions.scaleTo(1.0f, 1.0f, zoomTime, Interpolation.linear)));
                SoundManager.getInstance().playMenuClick();
                // The game scene is resumed only when it is the one showing, before declining.
                if (SceneManager.getInstance().getSceneType() == SceneManager.SceneType.GAME) {
                    SceneManager.getInstance().getGameScene().resume();
                }
                ServiceManager.getInstance().multiPlayerApi.declineInvitation();
                Timer.instance().clear();
                joinDialog.cancel();
                joinDialog.hide();
                joinDialog.remove();
                disposeDialogTextures(joinDialog);
                return true;
            }
        });

        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#121212"));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());

        Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        Drawable drawable = new TextureRegionDrawable(new TextureRegion(texture));

        pixmap.dispose();
        joinDialog.getButtonTable().setBackground(drawable);
        joinDialog.getButtonTable().padBottom(6);
        // Each choice gets half the card width; right-to-left puts decline on the left and accept
        // on the right.
        joinDialog.getButtonTable().add(Localizer.isRtl() ? declineLabel : acceptLabel).left()
                .pad(6).width( ScreenLayout.cardWidth / 2 );
        joinDialog.getButtonTable().add(Localizer.isRtl() ? acceptLabel : declineLabel).right()
                .pad(6).width( ScreenLayout.cardWidth / 2 );
        // Trace: ticks at 1 s, 2 s and so on show 30, 29 down to 1; the tick showing 10 also turns
        // the count red; the 31st tick, at 31 s, finds 0 and declines. The task first runs after
        // one second and then every second until cleared.
        countdownSeconds = 30;
        // Counts down once a second; on zero the invitation is declined
        Timer.instance().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                if (countdownSeconds == 0) {
                    countdownLabel.setText("0");
                    Timer.instance().clear();
                    if (SceneManager.getInstance().getSceneType() == SceneManager.SceneType.GAME) {
                        SceneManager.getInstance().getGameScene().resume();
                    }
                    ServiceManager.getInstance().multiPlayerApi.declineInvitation();
                    joinDialog.cancel();
                    joinDialog.hide();
                    joinDialog.remove();
                    disposeDialogTextures(joinDialog);
                } else {
                    if (countdownSeconds == 10) {
                        countdownLabel.setColor(Color.valueOf("#ea2c00"));
                    }
                    countdownLabel.setText( countdownSeconds );
                    countdownSeconds--;
                }
            }
        }, 1.0f, 1.0f);
        joinDialog.show(SceneManager.getInstance().getStage());
    }

    /**
     * Disposes the window textures that createSkin made for a closed dialog and the texture of its
     * button table's background. The skin itself holds mainFont, which stays.
     */
    private void disposeDialogTextures(Dialog dialog) {
        ((TextureRegionDrawable) dialog.getStyle().background).getRegion().getTexture().dispose();
        ((TextureRegionDrawable) dialog.getStyle().stageBackground).getRegion().getTexture().dispose();
        ((TextureRegionDrawable) dialog.getButtonTable().getBackground()).getRegion().getTexture().dispose();
    }

    /**
     * Each call makes a new skin with two new textures, a 70% black stage dimmer and a dark window
     * background; the caller owns those textures, which disposeDialogTextures frees for the
     * dialogs in this class. Disposing the skin would dispose mainFont as well, since Skin.dispose
     * disposes each Disposable resource it holds.
     */
    public Skin createSkin() {
        Skin localSkin = new Skin();
        localSkin.add("default", mainFont);
        // Dimmed stage background behind a dialog
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        ScreenLayout.getInstance();
        pixmap.setColor(0f, 0f, 0f, 0.7f);
        pixmap.drawPixel(0, 0);
        Drawable windowStageBackgroundDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Background for a dialog window
        pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#1A232E"));
        pixmap.drawPixel(0, 0);
        Drawable windowDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Create a window style
        Window.WindowStyle dialogWindowStyle = new Window.WindowStyle();
        dialogWindowStyle.background = windowDrawable;
        dialogWindowStyle.stageBackground = windowStageBackgroundDrawable;
        dialogWindowStyle.titleFont = mainFont;
        dialogWindowStyle.titleFontColor = Color.WHITE;
        localSkin.add("default", dialogWindowStyle);
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = mainFont;
        localSkin.add("default", labelStyle);
        return localSkin;
    }

    /**
     * Makes the same font, window style and label style as createSkin, each call with two new
     * textures owned by the caller.
     */
    public Skin createDialogSkin() {
        Skin localSkin = new Skin();
        localSkin.add("default", mainFont);
        // Dimmed stage background behind a dialog
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        ScreenLayout.getInstance();
        pixmap.setColor(0f, 0f, 0f, 0.7f);
        pixmap.drawPixel(0, 0);
        Drawable windowStageBackgroundDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Background for a dialog window
        pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#1A232E"));
        pixmap.drawPixel(0, 0);
        Drawable windowDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Create a window style
        Window.WindowStyle dialogWindowStyle = new Window.WindowStyle();
        dialogWindowStyle.background = windowDrawable;
        dialogWindowStyle.stageBackground = windowStageBackgroundDrawable;
        dialogWindowStyle.titleFont = mainFont;
        dialogWindowStyle.titleFontColor = Color.WHITE;
        localSkin.add("default", dialogWindowStyle);
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = mainFont;
        localSkin.add("default", labelStyle);
        return localSkin;
    }

    /**
     * Built on the theme's fonts instead of mainFont, with an 80% black window background over the
     * same 70% dimmer and theme.titleFont() for window titles.
     */
    public Skin createThemeSkin() {
        Skin localSkin = new Skin();
        localSkin.add("default", theme.getFont());
        // Dimmed stage background behind a dialog
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        ScreenLayout.getInstance();
        pixmap.setColor(0f, 0f, 0f, 0.7f);
        pixmap.drawPixel(0, 0);
        Drawable windowStageBackgroundDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Background for a dialog window
        pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0f, 0f, 0f, 0.8f);
        pixmap.drawPixel(0, 0);
        Drawable windowDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Create a window style
        Window.WindowStyle dialogWindowStyle = new Window.WindowStyle();
        dialogWindowStyle.background = windowDrawable;
        dialogWindowStyle.stageBackground = windowStageBackgroundDrawable;
        dialogWindowStyle.titleFont = theme.titleFont();
        dialogWindowStyle.titleFontColor = Color.WHITE;
        localSkin.add("default", dialogWindowStyle);
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = theme.getFont();
        localSkin.add("default", labelStyle);
        // Added under the same name and type as labelStyle, this replaces it, so the skin's
        // default label style uses theme.titleFont() in white.
        Label.LabelStyle titleLabelsStyle = new Label.LabelStyle();
        titleLabelsStyle.font = theme.titleFont();
        titleLabelsStyle.fontColor = dialogWindowStyle.titleFontColor;
        localSkin.add("default", titleLabelsStyle);
        return localSkin;
    }

    /**
     * Both the window and the stage behind it are opaque black, and every font entry is
     * theme.getFont().
     */
    public Skin createBlackSkin() {
        Skin localSkin = new Skin();
        localSkin.add("default", theme.getFont());
        // Black stage background behind a dialog
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0f, 0f, 0f, 1f);
        pixmap.drawPixel(0, 0);
        Drawable windowStageBackgroundDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Background for a dialog window
        pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(0f, 0f, 0f, 1f);
        pixmap.drawPixel(0, 0);
        Drawable windowDrawable = new TextureRegionDrawable(new TextureRegion(new Texture(pixmap)));
        pixmap.dispose();
        // Create a window style
        Window.WindowStyle dialogWindowStyle = new Window.WindowStyle();
        dialogWindowStyle.background = windowDrawable;
        dialogWindowStyle.stageBackground = windowStageBackgroundDrawable;
        dialogWindowStyle.titleFont = theme.getFont();
        dialogWindowStyle.titleFontColor = Color.WHITE;
        localSkin.add("default", dialogWindowStyle);
        Label.LabelStyle labelStyle = new Label.LabelStyle();
        labelStyle.font = theme.getFont();
        localSkin.add("default", labelStyle);
        return localSkin;
    }

    /**
     * True once loadConsentAtlas has built the atlas and until disposeConsentAtlas clears the
     * field.
     */
    public boolean isConsentAtlasLoaded() {
        return consentAtlas != null;
    }

    /**
     * True from loadSetsAtlas until releaseSetsAtlas or disposeGameAssets clears the field.
     */
    public boolean isSetsAtlasLoaded() {
        return setsAtlas != null;
    }
}
