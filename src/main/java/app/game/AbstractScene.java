package app.game;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

import app.layout.ScreenLayout;
import app.game.Theme;

import p1.i_2;
import p1.l_2;
import p1.m_2;
import p1.r_2;

import s2.a_2;
import s2.b_2;

import y1.k_2;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.SceneManager.SceneType;
import app.manager.SoundManager;

/**
 * Base for all scenes: applies the theme setup for the scene type, builds the stage and viewport,
 * and sends the Escape and back keys to onBack.
 */
public abstract class AbstractScene implements r_2 {
    protected Stage stage;
    protected Theme theme;
    protected k_2 banner;
    
    /**
     * themeSet is read as a field, not copied, so the setup calls below change the one theme
     * object every scene shares.
     */
    public AbstractScene(SceneType sceneType) {
        theme = ResourcesManager.getInstance().themeSet;
        
        // Scene types with no case here leave the theme as the previous scene set it up.
        switch (sceneType) {
            case MAIN_MENU -> theme.setupMainMenu();
            case PRE_GAME -> theme.setupPreGame();
            case GAME -> theme.setupGame();
            case ONLINE_MULTIPLAYER -> theme.setupOnlineMultiplayer();
            case PROFILE -> theme.setupProfile();
            case AGE_CHOICE -> theme.setupAgeChoice();
        }

        // Only a wide ratio on a screen wider than 320 gets a_2. The small-screen, tall and
        // default paths all build b_2 with the same reference size.
        if (i_2.b.getWidth() <= 320) {
            stage = new Stage(new b_2(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));

        } else {
            if (ScreenLayout.getInstance().isTallRatio()) {
                stage = new Stage(new b_2(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));

            } else {
                if (ScreenLayout.getInstance().isWideRatio()) {
                    stage = new Stage(new a_2(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));

                } else {
                    stage = new Stage(new b_2(ScreenLayout.referenceWidth, ScreenLayout.referenceHeight));
                }
            }
        }

        // Must run after stage is assigned, because the multiplexer is built with it.
        setupInput();
    }
    
    private void setupInput() {
        l_2 backProcessor = new l_2() {
            @Override
            public boolean s(int keycode) {
                i_2.a.b("xo", "back key pressed");
                // Escape or Android back key
                if (keycode == 111 || keycode == 4) {
                    SoundManager.getInstance().playMenuClick();
                    onBack();
                    return true;
                }
                return false;
            }
        };
        
        i_2.d.setCatchBackKey(true);
        m_2 multiplexer = new m_2(stage, backProcessor);
        i_2.d.setInputProcessor(multiplexer);
    }
    
    @Override
    public void a(int width, int height) {        
        i_2.a.b("xo", "resize");
        stage.i0().o(width, height, true);
    }

    @Override
    public void b(float delta) {
        i_2.g.glClearColor(0, 0, 0, 0);
        // GL_COLOR_BUFFER_BIT
        i_2.g.glClear(16384);
        
        stage.act(i_2.b.d());
        stage.W();
    }

    @Override
    public void dispose() {
        i_2.a.b("xo", "dispose " + SceneManager.getInstance().getSceneType());
        // A failing dispose is logged and not rethrown.
        try {
            stage.dispose();
            
        } catch (Exception ex) {
            i_2.a.e("xo", "dispose", ex);
        }
    }
    
    /**
     * The table fills its parent. The background image is added only when backgroundTexture is
     * loaded; otherwise the table starts empty.
     */
    protected Table buildRootTable() {
        Table mainGroup = new Table();
        mainGroup.setFillParent(true);

        if (ResourcesManager.getInstance().backgroundTexture != null) {
            banner = new k_2(ResourcesManager.getInstance().backgroundTexture, 0, 0, ScreenLayout.referenceWidth, ScreenLayout.referenceHeight);
            mainGroup.add(new Image(banner));
        }

        return mainGroup;
    }

    public Stage getStage() {
        return stage;
    }
    
    protected abstract void onBack();
}
