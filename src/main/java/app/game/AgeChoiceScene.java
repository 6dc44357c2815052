/*
 * Builds a number-pad screen once, in the constructor. The typed digits accumulate into the age
 * field, and setAge keeps the label and the continue button in step with that field. The continue
 * listener stores the age in GameSettings and only then picks the next scene from the consent
 * check. Keys are laid out three to a row in a three-column table, and the title, age and continue
 * rows span all three columns.
 */
package app.game;

import com.badlogic.gdx.Gdx;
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
 * The age choice of the first start: the player types the age on a number pad. Then the consent
 * scene follows when GameSettings finds that the player's country asks for consent and the age
 * is old enough to give it; otherwise the main menu.
 */
public class AgeChoiceScene extends AbstractScene {

    /**
     * Zero means nothing has been typed; setAge disables continue while the age is zero.
     */
    private int age;
    private final Label ageLabel;
    private final TextButton continueButton;

    public AgeChoiceScene() {
        super(SceneManager.SceneType.AGE_CHOICE);
        Skin skin = ResourcesManager.getInstance().skin;

        Table content = new Table();
        content.setFillParent(true);
        // The image row is added only when the region is loaded; without it the title is the top
        // row.
        if (ResourcesManager.getInstance().owlMeasureRegion != null) {
            content.add(new Image(ResourcesManager.getInstance().owlMeasureRegion)).colspan(3).padBottom(20).row();
        }
        Label title = new Label(Localizer.get("age_choice_title"), skin);
        title.setFontScale(FontScales.titleScale);
        content.add(title).colspan(3).padBottom(20).row();
        ageLabel = new Label("", skin);
        ageLabel.setFontScale(FontScales.labelScale);
        ageLabel.setAlignment(Align.center);
        content.add(ageLabel).colspan(3).padBottom(20).row();

        // digits and C (clear), three a row
        int count = 0;
        // Eleven keys in three columns: 1 to 9 fill three rows, and C and 0 share a fourth row
        // that has one empty cell.
        for (final String key : new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "C", "0"}) {
            TextButton keyButton = button(key, skin);
            keyButton.addListener(new ChangeListener() {
                @Override
                public void changed(ChangeEvent event, Actor actor) {
                    SoundManager.getInstance().playMenuClick();
                    // key is declared final so that each anonymous listener captures its own loop
                    // value.
                    onKey(key);
                }
            });
            content.add(keyButton).size(100, 70).pad(6);
            // Breaks the row after the 3rd, 6th and 9th key; after C (10) and 0 (11) there is no
            // break, so the row() below ends the last row.
            if (++count % 3 == 0) content.row();
        }
        content.row();

        continueButton = button(Localizer.get("continue"), skin);
        continueButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                SoundManager.getInstance().playMenuClick();
                onAgeChosen();
            }
        });
        content.add(continueButton).colspan(3).width(320).height(80).padTop(30);
        stage.addActor(content);
        // Must run after continueButton is assigned, because setAge disables that button; called
        // earlier, it would hit a null field.
        setAge(0);
    }

    private static TextButton button(String text, Skin skin) {
        TextButton button = new TextButton(text, skin);
        button.getLabel().setFontScale(FontScales.buttonScale);
        return button;
    }

    /** C clears; a digit is added while the age has one digit at most (up to 99). */
    private void onKey(String key) {
        if (key.equals("C")) {
            setAge(0);
        } else if (age < 10) {
            setAge(age * 10 + Integer.parseInt(key));
        }
    }

    private void setAge(int age) {
        this.age = age;
        // A zero age shows the caption with an empty value rather than 0.
        ageLabel.setText(Localizer.concat(Localizer.get("profile_age"), ": ", age == 0 ? "" : String.valueOf(age)));
        continueButton.setDisabled(age == 0);
    }

    private void onAgeChosen() {
        // Stored before checkConsentRegion so that the check works on the age just typed.
        GameSettings.getInstance().setAge(age);
        // checkConsentRegion also sets the region and under-age flags for the new age.
        if (GameSettings.getInstance().checkConsentRegion()) {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.CONSENT);
        } else {
            SceneManager.getInstance().goToScene(SceneManager.SceneType.MAIN_MENU);
        }
    }

    /**
     * The whole UI is built in the constructor, so show, pause, resume and hide have nothing to
     * do.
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

    /** Back leaves the app; with no age stored, the next start asks again. */
    @Override
    protected void onBack() {
        Gdx.app.exit();
    }
}
