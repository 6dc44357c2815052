/*
 * Builds a fixed two-column screen once, in the constructor. An optional image, a title and a
 * wrapped text span both columns, with an accept and a decline button side by side below them.
 * Both buttons come from the same helper and differ only in their text key and the consent status
 * they carry. Each one stores its status in GameSettings before switching to the main menu, so the
 * choice is saved before the scene changes.
 */
package app.game;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.utils.Align;

import app.layout.FontScales;
import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.SoundManager;
import app.settings.GameSettings;
import app.settings.Localizer;

/**
 * The privacy consent: the player accepts or declines the use of the device's data for ads, and
 * goes on to the main menu. Reached after the age choice and from the main menu's privacy icon.
 */
public class ConsentScene extends AbstractScene {

    public ConsentScene() {
        super(SceneManager.SceneType.CONSENT);
        Skin skin = ResourcesManager.getInstance().skin;

        Table content = new Table();
        content.setFillParent(true);
        // The image row is skipped when the region is null, so the title becomes the top row.
        if (ResourcesManager.getInstance().gdprRegion != null) {
            content.add(new Image(ResourcesManager.getInstance().gdprRegion)).colspan(2).padBottom(20).row();
        }
        Label title = new Label(Localizer.get("consent_title"), skin);
        title.setFontScale(FontScales.titleScale);
        content.add(title).colspan(2).padBottom(20).row();
        Label text = new Label(Localizer.get("consent_text"), skin);
        text.setFontScale(FontScales.labelScale);
        text.setWrap(true);
        text.setAlignment(Align.center);
        // A wrapped label needs a cell width to break its lines at; the fixed 400 gives it one.
        content.add(text).colspan(2).width(400).padBottom(40).row();
        content.add(button("accept", GameSettings.ConsentStatus.AGREED, skin)).width(200).height(80).pad(10);
        content.add(button("decline", GameSettings.ConsentStatus.DISAGREED, skin)).width(200).height(80).pad(10);
        stage.addActor(content);
    }

    /**
     * status is declared final so the anonymous listener can capture it; each call makes a
     * separate button with its own status.
     */
    private TextButton button(String key, final GameSettings.ConsentStatus status, Skin skin) {
        TextButton button = new TextButton(Localizer.get(key), skin);
        button.getLabel().setFontScale(FontScales.buttonScale);
        button.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SoundManager.getInstance().playMenuClick();
                // The status is stored before the scene change, so the main menu already sees the
                // new choice.
                GameSettings.getInstance().setConsentStatus(status);
                SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
            }
        });
        return button;
    }

    /**
     * The constructor builds everything, so the lifecycle hooks are empty.
     */
    @Override
    public void show() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    /** Back keeps the consent as it was. */
    @Override
    protected void onBack() {
        SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
    }
}
