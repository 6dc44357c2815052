/*
 * Base for the app's libGDX screens. The constructor points the shared theme at the scene type's
 * setup, then builds a Stage whose viewport depends on the screen's width and shape. It routes
 * input to that stage first and then to a key handler that plays the menu click and calls the
 * subclass's onBack. Each frame clears the screen, then acts and draws the stage. dispose frees
 * the stage and then everything registered in disposables. Subclasses call buildRootTable to get a
 * full-screen table holding the background sprite.
 */
package app.game;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.layout.ScreenLayout;
import app.layout.Theme;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.Screen;

import com.badlogic.gdx.utils.viewport.ExtendViewport;
import com.badlogic.gdx.utils.viewport.FitViewport;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Disposable;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.SceneManager.SceneType;
import app.manager.SoundManager;

public abstract class AbstractScene implements Screen {
    protected Stage stage;
    protected Theme theme;
    protected Sprite banner;
    /** Textures and colour blocks built for this scene alone: dispose releases them with the stage. */
    protected final Array<Disposable> disposables = new Array<>();
    
    /**
     * theme is read as a field, not copied, so the setup calls below change the one theme
     * object every scene shares.
     */
    public AbstractScene(SceneType sceneType) {
        theme = ResourcesManager.getInstance().theme;
        
        // The switch has no default, so a type it doesn't list, such as RECOMMEND, leaves the
        // theme as the previous scene set it up.
        switch (sceneType) {
            case MAIN_MENU -> theme.setupMainMenu();
            case PRE_GAME -> theme.setupPreGame();
            case GAME -> theme.setupGame();
            case ONLINE_MULTIPLAYER -> theme.setupOnlineMultiplayer();
            case PROFILE -> theme.setupProfile();
            case AGE_CHOICE -> theme.setupAgeChoice();
        }

        // Only a wide ratio on a screen wider than 320 gets ExtendViewport. The small-screen, tall and
        // default paths all build FitViewport with the same reference size.
        if (Gdx.graphics.getWidth() <= 320) {
            stage = new Stage(new FitViewport(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));

        } else {
            if (ScreenLayout.getInstance().isTallRatio()) {
                stage = new Stage(new FitViewport(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));

            } else {
                if (ScreenLayout.getInstance().isWideRatio()) {
                    stage = new Stage(new ExtendViewport(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));

                } else {
                    stage = new Stage(new FitViewport(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));
                }
            }
        }

        // This must run after stage is assigned, because the multiplexer captures the stage
        // reference when it is built.
        setupInput();
    }
    
    private void setupInput() {
        InputAdapter backProcessor = new InputAdapter() {
            @Override
            public boolean keyDown(int keycode) {
                Gdx.app.log("xo", "back key pressed");
                // Escape or Android back key
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    SoundManager.getInstance().playMenuClick();
                    onBack();
                    // Returning true marks the key as handled; other keys return false and pass
                    // on.
                    return true;
                }
                return false;
            }
        };
        
        // Catching the back key keeps Android from acting on it itself, so keyDown receives
        // Keys.BACK.
        Gdx.input.setCatchBackKey(true);
        // Order matters: the stage sees every event first, and a key the stage handles never
        // reaches backProcessor.
        InputMultiplexer multiplexer = new InputMultiplexer(stage, backProcessor);
        Gdx.input.setInputProcessor(multiplexer);
    }
    
    @Override
    public void resize(int width, int height) {        
        Gdx.app.log("xo", "resize");
        // Passing true centres the camera on the reference-sized world, so actors placed in
        // reference coordinates stay on screen after a resize.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        
        stage.act(Gdx.graphics.getDeltaTime());
        stage.draw();
    }

    @Override
    public void dispose() {
        Gdx.app.log("xo", "dispose " + SceneManager.getInstance().getSceneType());
        // A failure here is logged and swallowed, so the disposables loop below still runs.
        try {
            stage.dispose();
            
        } catch (Exception ex) {
            Gdx.app.error("xo", "dispose", ex);
        }
        for (Disposable d : disposables) d.dispose();
    }
    
    protected Table buildRootTable() {
        Table mainGroup = new Table();
        mainGroup.setFillParent(true);

        if (ResourcesManager.getInstance().backgroundTexture != null) {
            // The sprite takes a region of the background texture starting at its corner (0,0),
            // sized to the reference width and height.
            banner = new Sprite(ResourcesManager.getInstance().backgroundTexture, 0, 0, ScreenLayout.referenceWidth, ScreenLayout.referenceHeight);
            mainGroup.add(new Image(banner));
        }

        return mainGroup;
    }

    public Stage getStage() {
        return stage;
    }
    
    /**
     * Called when Escape or Back reaches the key handler, after the menu click has played.
     */
    protected abstract void onBack();
}
