/*
 * libGDX calls create once after the constructor, and the steps inside it run in the order listed.
 * pause and dispose are the lifecycle ends: pause persists settings and stats, and dispose
 * releases the last screen, all resources and the sounds. setScene is the ScreenHolder hook
 * through which SceneManager swaps screens.
 */
package core;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;

import app.ai.minimax.GenBlocksLoaderKt;
import app.consent.MultiPlayerServiceAdapter;
import app.layout.ScreenLayout;
import app.manager.AssetLoader;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;
import app.manager.StatsManager;
import app.settings.GameSettings;
import consent.AdController;
import consent.BannerAds;
import remote.RemoteSettings;
import ub.ScreenHolder;

/**
 * The libGDX game: it sets up the services, settings, stats, layout, fonts, dialogs and sounds,
 * then lets SceneManager open the first scene, and shows every scene SceneManager hands it.
 */
public class GameInstance extends Game implements ScreenHolder {

    // "old" when the device is too old for online play
    private final String installType;
    // the assets folder of the art, as the launcher's Binder found it
    private final String arts;
    private final BannerAds bannerAds;

    /** The services exist from here on: the launcher uses ServiceManager before create() runs. */
    public GameInstance(String installType, String arts, AdController serviceApi,
                        MultiPlayerServiceAdapter multiPlayerApi, BannerAds bannerAds) {
        this.installType = installType;
        this.arts = arts;
        this.bannerAds = bannerAds;
        ServiceManager.init(serviceApi, multiPlayerApi, new RemoteSettings());
    }

    @Override
    public void create() {
        // Settings come first; stats, layout and everything below run after they are loaded.
        GameSettings.getInstance().setInstallType(installType);
        GameSettings.getInstance().load();
        StatsManager.getInstance().load();
        ScreenLayout.getInstance().applyScreenLayout();
        GenBlocksLoaderKt.loadBoardsGenData();

        ResourcesManager resources = ResourcesManager.getInstance();
        // The fonts go into ResourcesManager before buildErrorDialogs runs, so those dialogs can
        // use them.
        new AssetLoader().load(resources.assetManager);
        resources.buildErrorDialogs();
        SoundManager.getInstance().loadSounds();

        // The holder must be set before start, since every scene SceneManager opens reaches the
        // screen through setScene.
        SceneManager.getInstance().setScreenHolder(this);
        SceneManager.getInstance().start();
    }

    @Override
    public void setScene(Screen scene) {
        // Game.setScreen hides the old screen and shows the new one, but it does not dispose the
        // old one.
        setScreen(scene);
    }

    /** The app may be ended while paused, so settings and stats are written here. */
    @Override
    public void pause() {
        super.pause();
        GameSettings.getInstance().save();
        StatsManager.getInstance().save();
    }

    @Override
    public void dispose() {
        super.dispose();
        // Game.dispose only hides the current screen, so it is disposed here explicitly.
        if (screen != null) screen.dispose();
        ResourcesManager.getInstance().disposeResourcesAll();
        SoundManager.getInstance().disposeSounds();
    }
}
