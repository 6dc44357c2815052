package app.manager;

import app.game.AbstractScene;
import app.game.GameScene;
import app.game.HowToScene;
import app.game.MainMenuScene;
import app.game.OnlineGameScene;
import app.game.OnlineMultiplayerScene;
import app.game.OnlinePreGameScene;
import app.game.PreGameScreen;
import app.game.ProfileScene;
import app.game.RecommendScene;
import app.game.AgeChoiceScene;
import app.game.ConsentScene;

import com.veldenix.shared.multiplayer.data.ObserveRoomsStatus;

import app.layout.ScreenLayout;

import app.dialog.BaseDialog;
import app.dialog.ShopDialog;

import app.settings.AdType;
import app.settings.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;

import ub.ScreenHolder;

/**
 * Singleton that owns the single active scene and the current overlay state. A ScreenHolder must
 * be set through setScreenHolder before start or any goToScene call, since every scene change ends
 * by handing the new scene to it.
 */
public class SceneManager {

    /* The possible screen types of the game */
    public enum SceneType {
        AGE_CHOICE, CONSENT, MAIN_MENU, GAME, PRE_GAME, RECOMMEND, ONLINE_MULTIPLAYER,
        ONLINE_PRE_GAME, ONLINE_GAME, PROFILE, HOW_TO, NONE
    }

    /* The possible overlay types */
    public enum PopupType {
        NONE, SETTINGS, MULTIPLAYER_MENU, PAUSE_GAME, UNLOCK, SHOP, CONTACTS, ONLINE_AUTH, RATE
    }

    // Instance of the singleton scene manager
    private static final SceneManager INSTANCE = new SceneManager();
    // Kotlin callers read the instance as SceneManager.instance
    public static final SceneManager instance = INSTANCE;

    // Holder that displays the current scene
    private ScreenHolder screenHolder;

    // Type of the current screen
    private SceneType currSceneType = SceneType.NONE;

    // Reference to the current screen
    private Screen currScene = null;

    // Type of the current overlay
    private PopupType currOverlayType = PopupType.NONE;

    // Reference to the current menu
    private BaseDialog currPopup = null;

    // To know if it's the first launch of the game
    private boolean firstLaunch = true;

    // Usages of the Consent Scene
    private int consentCount = 0;

    // Unused flags
    private boolean flag1 = false;
    private boolean flag2 = false;
    private boolean flag3 = false;
    private boolean flag4 = false;
    private boolean flag5 = false;
    private boolean flag6 = false;
    private boolean flag7 = false;
    private boolean flag8 = false;
    private boolean flag9 = false;
    private boolean flag10 = false;
    private boolean flag11 = false;
    private boolean flag12 = false;
    private boolean flag13 = false;
    private boolean flag14 = false;
    private boolean flag15 = false;
    private boolean flag16 = false;
    private boolean flag17 = false;

    // Alternative start scene type (unused)
    private SceneType startSceneType = SceneType.HOW_TO;

    // Reference to scene resource manager
    private ResourcesManager sceneHelper;

    // Constructor
    private SceneManager() {
        sceneHelper = ResourcesManager.getInstance();
    }

    // Instance getter for SceneManager
    public static SceneManager getInstance() {
        return INSTANCE;
    }

    // Disposes the resources of each scene
    private void exitScene(SceneType currSceneType, SceneType newSceneType) {
        // Releases the assets of the scene being left. The new type is passed in so that assets
        // the next scene reuses stay loaded. Types without a case, such as HOW_TO and NONE,
        // release nothing here.
        switch (currSceneType) {
            case MAIN_MENU:
                sceneHelper.disposeMainMenuAtlas();
                // Leaving the main menu also clears the overlay type, so an overlay type set there
                // does not outlive the menu.
                setOverlayType(PopupType.NONE);
                break;
            case AGE_CHOICE:
                // The consent scene uses the same atlas, so it is kept when going from AGE_CHOICE
                // to CONSENT. The CONSENT branch of loadScene then skips loading it again.
                if (newSceneType != SceneType.CONSENT) {
                    sceneHelper.disposeConsentAtlas();
                }
                break;
            case CONSENT:
                sceneHelper.disposeConsentAtlas();
                break;
            case PRE_GAME:
                sceneHelper.disposePreGameAtlas();
                break;
            case ONLINE_PRE_GAME:
                // Shares the pre-game atlas with PRE_GAME.
                sceneHelper.disposePreGameAtlas();
                break;
            case RECOMMEND:
                sceneHelper.disposeRecommendTextures();
                break;
            case GAME:
                // The how-to scene uses the game atlas as well, so going from GAME to HOW_TO keeps
                // the game assets.
                if (newSceneType != SceneType.HOW_TO) {
                    sceneHelper.disposeGameAssets();
                }
                break;
            case ONLINE_MULTIPLAYER:
                sceneHelper.disposeMultiplayerAtlas();
                break;
            case ONLINE_GAME:
                sceneHelper.disposeGameAssets();
                // Clears the board lock so it does not carry into the next online game.
                GameSettings.getInstance().boardLocked = false;
                break;
            case PROFILE:
                sceneHelper.disposeProfileAtlas();
                break;
        }
    }

    // Loads each scene and assigns the proper screen
    private void loadScene(SceneType newSceneType, Object params) {
        // Order matters here. The old scene's assets are released and the old scene is disposed
        // before the new one is built, and currSceneType changes only at the very end. While a new
        // scene is being constructed, getSceneType still reports the previous type, and the typed
        // getters return null for it.
        Gdx.app.log("xo", "SceneManage loadScene -> " + newSceneType + ", currSceneType = " + currSceneType);
        exitScene(currSceneType, newSceneType);
        if (currScene != null) {
            currScene.dispose();
        }
        switch (newSceneType) {
            case MAIN_MENU:
                // The session starts only once per run. When the age is already known, start()
                // calls initSession itself and clears firstLaunch, so this branch serves only the
                // path through age choice.
                if (firstLaunch) {
                    initSession();
                }
                sceneHelper.loadMainMenuAtlas();
                currScene = new MainMenuScene();
                break;
            case AGE_CHOICE:
                sceneHelper.loadConsentAtlas();
                currScene = new AgeChoiceScene();
                break;
            case CONSENT:
                // Counts every entry into the consent scene, including repeats.
                consentCount++;
                if (!sceneHelper.isConsentAtlasLoaded()) {
                    sceneHelper.loadConsentAtlas();
                }
                currScene = new ConsentScene();
                break;
            case PRE_GAME:
                sceneHelper.loadPreGameAtlas();
                currScene = new PreGameScreen();
                break;
            case ONLINE_PRE_GAME:
                ServiceManager.getInstance().multiPlayerApi.observeRooms(ObserveRoomsStatus.ONLY_STORE);
                sceneHelper.loadPreGameAtlas();
                currScene = new OnlinePreGameScene();
                break;
            case HOW_TO:
                // Music is only flagged off here, and nothing in this class sets it back on when
                // the how-to scene is left.
                SoundManager.getInstance().setMusicEnabled(false);
                GameSettings.getInstance().setBackgroundIndex(6); // how to pic
                sceneHelper.loadBackground();
                sceneHelper.loadSetsAtlas();
                sceneHelper.loadGameAtlas();
                currScene = new HowToScene();
                break;
            case GAME:
                sceneHelper.loadGameAtlas();
                currScene = new GameScene();
                break;
            case ONLINE_GAME:
                if (!sceneHelper.isSetsAtlasLoaded()) {
                    sceneHelper.loadSetsAtlas();
                }
                sceneHelper.loadGameAtlas();
                currScene = new OnlineGameScene();
                if (GameSettings.getInstance().isAdsRemoved()) {
                    ServiceManager.getInstance().serviceApi.setAdVisible(AdType.BANNER, true);
                }
                break;
            case RECOMMEND:
                sceneHelper.loadRecommendTexture();
                currScene = new RecommendScene();
                break;
            case ONLINE_MULTIPLAYER:
                ServiceManager.getInstance().multiPlayerApi.updateRooms(
                        GameSettings.getInstance().getUnlockedBoards(), ObserveRoomsStatus.ONLY_STORE);
                sceneHelper.loadMultiplayerAtlas();
                // params is the Boolean given to goToSceneWithData; goToScene gives none: false.
                currScene = new OnlineMultiplayerScene(params != null && (boolean) params);
                break;
            case PROFILE:
                sceneHelper.loadProfileAtlas();
                currScene = new ProfileScene();
                break;
            case NONE:
                break;
        }

        screenHolder.setScene(currScene);
        Gdx.app.log("xo", "SceneManager loadScene end, set currSceneType");
        this.currSceneType = newSceneType;
    }

    // Initializes a game session
    private void initSession() {
        // Clears firstLaunch so that a later MAIN_MENU load does not start a second session. The
        // listener is optional and is skipped when null.
        ServiceManager.getInstance().serviceApi.startSession();
        ServiceManager.getInstance().serviceApi.sync();
        firstLaunch = false;
        ScreenLayout.getInstance().logScreenStats();
        if (ServiceManager.getInstance().sessionListener != null) {
            ServiceManager.getInstance().sessionListener.onSessionStart();
        }
    }

    // Consent Scene usages counter getter
    public int getConsentCount() {
        return consentCount;
    }

    // Menu opened getter
    public BaseDialog getPopup() {
        return currPopup;
    }

    // Scene type getter
    public SceneType getSceneType() {
        return currSceneType;
    }

    // Stage getter
    public com.badlogic.gdx.scenes.scene2d.Stage getStage() {
        // Throws a NullPointerException before the first scene is loaded, and a ClassCastException
        // if the current scene is not an AbstractScene.
        return ((AbstractScene)currScene).getStage();
    }

    // Game Scene getter. Returns null if another scene is shown
    public GameScene getGameScene() {
        // The type check comes first, so the catch only matters if currSceneType and the actual
        // scene object disagree. The same holds for the other typed getters below.
        if (currSceneType == SceneType.GAME) {
            try {
                return (GameScene) currScene;
            } catch (ClassCastException ex) {
                Gdx.app.error("xo", "", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    // Online Game Scene getter. Returns null if another scene is shown
    public OnlineGameScene getOnlineGameScene() {
        if (currSceneType == SceneType.ONLINE_GAME) {
            try {
                return (OnlineGameScene) currScene;
            } catch (ClassCastException ex) {
                Gdx.app.error("xo", "", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    // Online Multiplayer Scene getter. Returns null if another scene is shown
    public OnlineMultiplayerScene getOnlineMultiplayerScene() {
        if (currSceneType == SceneType.ONLINE_MULTIPLAYER) {
            try {
                return (OnlineMultiplayerScene) currScene;
            } catch (ClassCastException ex) {
                Gdx.app.error("xo", "", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    // Pre-game Scene getter. Returns null if another scene is shown
    public PreGameScreen getPreGameScene() {
        if (currSceneType == SceneType.PRE_GAME) {
            try {
                return (PreGameScreen) currScene;
            } catch (ClassCastException ex) {
                Gdx.app.error("xo", "", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    // Profile Scene getter. Returns null if another scene is shown
    public ProfileScene getProfileScene() {
        if (currSceneType == SceneType.PROFILE) {
            try {
                return (ProfileScene) currScene;
            } catch (ClassCastException ex) {
                Gdx.app.error("xo", "", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    // Shop dialog getter. Returns null if the shop is not shown
    public ShopDialog getShopScene() {
        // Needs both the SHOP overlay type and a popup. setPopup and setOverlayType are separate
        // calls, so both must be kept in step.
        if (currOverlayType == PopupType.SHOP && currPopup != null) {
            return (ShopDialog) currPopup;
        } else {
            return null;
        }
    }

    // Overlay type getter
    public PopupType getOverlayType() {
        return currOverlayType;
    }

    // First caller of the game. If the player's age is not chosen yet, it calls the AgeChoice
    // scene. Otherwise it initializes the session and opens the main menu
    public void start() {
        // An age of 0 means none has been chosen yet. The session is then started later, on the
        // first main menu load.
        if (GameSettings.getInstance().getAge() == 0) {
            goToScene(SceneManager.SceneType.AGE_CHOICE);
        } else {
            initSession();
            goToScene(SceneManager.SceneType.MAIN_MENU);
        }
    }

    // Calls loadScene with no parameters
    public void goToScene(SceneType newSceneType) {
        loadScene(newSceneType, null);
    }

    // Calls loadScene with given parameters
    public void goToSceneWithData(SceneType newSceneType, Object params) {
        loadScene(newSceneType, params);
    }

    // Popup setter
    public void setPopup(BaseDialog popup) {
        // Setting the popup does not change the overlay type.
        currPopup = popup;
    }

    // Screen holder setter
    public void setScreenHolder(ScreenHolder screenHolder) {
        this.screenHolder = screenHolder;
    }

    // Popup type setter
    public void setOverlayType(PopupType overlayType) {
        this.currOverlayType = overlayType;
    }
}
