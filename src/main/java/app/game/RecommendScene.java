/*
 * Full-screen prompt that offers another app, after which this app ends. The constructor records
 * the current background index. show swaps in background 11, clears the show-once flag and builds
 * the screen. From the top down it holds a close button and title, the bonus labels, a centred
 * image and two buttons. Tapping the try button or the image opens the recommended app and logs an
 * event, and the screen stays up. Skip, close and the back key all reach exitScene, which restores
 * the background index, frees resources and exits. Close and back also log a decline first.
 * buildButtons reads the image's position, so it must run after buildHeader.
 */
package app.game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Container;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;

import app.analytics.AnalyticsEvent;

import app.layout.FontScales;
import app.layout.ScreenLayout;

import app.settings.GameSettings;
import app.settings.Localizer;
import app.settings.Localizer.Language;

import com.badlogic.gdx.math.Interpolation;

import com.badlogic.gdx.Gdx;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;
import app.manager.SoundManager;

public class RecommendScene extends AbstractScene {
    private Image centerImage;
    private int sidePadding;
    private int imageOffset;
    private final int buttonWidth;

    /**
     * Background index in effect when the scene was built. show() overwrites it with 11, and
     * exitScene writes this value back.
     */
    private int savedBackgroundIndex;

    public RecommendScene() {
        // RECOMMEND is not handled by AbstractScene's theme switch, so the theme keeps its
        // previous setup.
        super(SceneManager.SceneType.RECOMMEND);

        // Buttons share coinWidth with the centre image, so both columns line up.
        buttonWidth = ScreenLayout.getInstance().coinWidth;
        imageOffset = 20;
        sidePadding = 40;

        // Read in the constructor, so it is captured before show() replaces it.
        savedBackgroundIndex = GameSettings.getInstance().getBackgroundIndex();
    }

    private void buildButtons() {
        int spacing = ScreenLayout.getInstance().buttonSpacing;
        int buttonHeight = ScreenLayout.getInstance().buttonHeight;

        // The pixmap is one solid colour. Blending None writes that colour straight in, without
        // mixing it with the blank pixels.
        Pixmap pixmap = new Pixmap(buttonWidth, buttonHeight, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#1cacc6"));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.setBlending(Pixmap.Blending.None);

        pixmap.fill();
        pixmap.drawRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        
        Texture texture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        // The texture is uploaded from the pixmap, so the pixmap can be disposed right away. The
        // texture stays in disposables until the scene is disposed.
        disposables.add(texture);
        TextureRegionDrawable chBgUp = new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(texture));
        pixmap.dispose();

        TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
        btnStyle.up = chBgUp;
        btnStyle.font = theme.getFont();
        btnStyle.fontColor = Color.valueOf("#FCF51D");

        final TextButton tryButton = new TextButton(Localizer.getString("recommend_try"), btnStyle);
        tryButton.setSize(buttonWidth, buttonHeight);
        // Transform must be on for a Group such as TextButton to draw its scale actions around the
        // centre origin.
        tryButton.setTransform(true);
        tryButton.setOrigin(Align.center);
        tryButton.getLabel().setFontScale(FontScales.buttonScale);
        tryButton.getLabel().setAlignment(Align.center);
        tryButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playMenuClick();

                tryButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));

                openRecommendApp();
                return true;
            }
        });
        // An endless idle pulse runs from 100% to 92.5% and back, taking 2 seconds per cycle.
        tryButton.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(0.925f, 0.925f, 1.0f),
                Actions.scaleTo(1, 1, 1.0f))));

        Pixmap fbo1 = new Pixmap(buttonWidth, buttonHeight, Pixmap.Format.RGBA8888);
        fbo1.setColor(Color.valueOf("#484f58"));
        fbo1.setFilter(Pixmap.Filter.NearestNeighbour);
        fbo1.setBlending(Pixmap.Blending.None);

        fbo1.fill();
        fbo1.drawRectangle(0, 0, fbo1.getWidth(), fbo1.getHeight());
        
        Texture cardsTexture = new Texture(fbo1, Pixmap.Format.RGBA8888, false);
        disposables.add(cardsTexture);
        TextureRegionDrawable bottomBgUp = new TextureRegionDrawable(new com.badlogic.gdx.graphics.g2d.TextureRegion(cardsTexture));
        fbo1.dispose();

        TextButton.TextButtonStyle bottomBtnStyle = new TextButton.TextButtonStyle();
        bottomBtnStyle.up = bottomBgUp;
        bottomBtnStyle.font = theme.getFont();
        bottomBtnStyle.fontColor = Color.valueOf("#c6c5c5");

        final TextButton skipButton = new TextButton(Localizer.getString("skip"), bottomBtnStyle);
        skipButton.setSize(buttonWidth, buttonHeight);
        skipButton.setTransform(true);
        skipButton.setOrigin(Align.center);
        skipButton.getLabel().setFontScale(FontScales.buttonScale);
        skipButton.getLabel().setAlignment(Align.center);
        skipButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                SoundManager.getInstance().playMenuClick();

                skipButton.addAction(Actions.sequence(
                        Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                        Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));

                exitScene();
                return true;
            }
        });

        // Skip is centred horizontally with its top edge spacing below the image. For example,
        // image y 300, button height 80 and spacing 20 give skip y = 200 and try y = 100, so try
        // is the lowest.
        skipButton.setPosition((ScreenLayout.referenceWidth - skipButton.getWidth()) / 2,
                centerImage.getY() - buttonHeight - spacing);
        
        tryButton.setPosition((ScreenLayout.referenceWidth - tryButton.getWidth()) / 2,
                skipButton.getY() - skipButton.getHeight() - ScreenLayout.getInstance().buttonSpacing);

        stage.addActor(tryButton);
        stage.addActor(skipButton);
    }

    private void buildHeader() {
        // close btn
        Image closeBtn = new Image(ResourcesManager.getInstance().closeTexture);
        // The close button is 40×40, set labelGap in from the right edge and topOffset + 10 down
        // from the top.
        closeBtn.setSize(40, 40);
        closeBtn.setX(ScreenLayout.referenceWidth - closeBtn.getWidth() - ScreenLayout.labelGap);
        closeBtn.setY(ScreenLayout.referenceHeight - closeBtn.getHeight() - ScreenLayout.topOffset - 10);

        closeBtn.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                closeBtn.addAction(Actions.sequence(
                    Actions.scaleTo(0.9f, 0.9f, 0.05f, Interpolation.linear),
                    Actions.scaleTo(1, 1, 0.05f, Interpolation.linear)));

                SoundManager.getInstance().playMenuClick();

                // Closing logs a decline before exiting; skip exits without logging.
                declineRecommend();
                return true;
            }
        });

        stage.addActor(closeBtn);

        Label.LabelStyle style = new Label.LabelStyle();
        style.font = theme.getFont();
        style.fontColor = Color.WHITE;

        String strRecommend;
        
        // Right-to-left titles are wrapped by hand at 26 characters, or 22 for Hebrew.
        // Left-to-right titles rely on the label's own wrapping.
        if (Localizer.isRtl()) {
            int perLine = 26;
            
            if (Localizer.getLanguage() == Language.HE) {
                perLine = 22;
            }
            
            strRecommend = Localizer.wrapText(Localizer.getString("recommend_title"), perLine, false);
            
        } else {
            strRecommend = Localizer.getString("recommend_title");
        }
        
        Gdx.app.log("xo", "RecommendScene strRecommend = " + strRecommend);
     
        Label label = new Label(strRecommend, style);
        label.setFontScale(FontScales.titleScale);
        // Fill-parent and wrapping are on only for left-to-right text, since right-to-left text
        // already carries its line breaks.
        label.setFillParent(!Localizer.isRtl());
        label.setAlignment(Align.center);
        label.setWrap(!Localizer.isRtl());
     
        Container<Label> labelContainer = new Container<>(label);
        labelContainer.setWidth(ScreenLayout.referenceWidth - sidePadding * 2);
        // The right-to-left container is a third of the label's height; the left-to-right one uses
        // the full height.
        labelContainer.setHeight(Localizer.isRtl() ? (label.getHeight() / 3): label.getHeight());
    
        labelContainer.setX((ScreenLayout.referenceWidth - labelContainer.getWidth()) / 2f);
        // The container is placed spacer below the top edge, then raised by 8.
        labelContainer.setY((ScreenLayout.referenceHeight - ScreenLayout.spacer - labelContainer.getHeight()) + 8);
        
        labelContainer.align(!Localizer.isRtl() ? Align.left : Align.center);
        
        // On screens other than 4:3 the title moves up by 10 and the image (below) moves down by
        // 10, widening the gap between them.
        if (ScreenLayout.getInstance().isNotFourByThree()) {
            labelContainer.setY(labelContainer.getY() + 10);
        }

        centerImage = new Image(ResourcesManager.getInstance().recommendTexture);
        centerImage.setSize(ScreenLayout.getInstance().coinWidth, ScreenLayout.getInstance().coinHeight);
        // The image is centred on the screen and lifted by imageOffset (20).
        centerImage.setPosition(ScreenLayout.referenceWidth / 2 - centerImage.getWidth() / 2,
                ScreenLayout.referenceHeight / 2 - centerImage.getHeight() / 2 + imageOffset);

        // ClickListener.clicked fires on release over the image, while the buttons react on
        // touch-down.
        centerImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                SoundManager.getInstance().playMenuClick();
                openRecommendApp();
            }
        });

        if (ScreenLayout.getInstance().isNotFourByThree()) {
            centerImage.setY(centerImage.getY() - 10);
        }

        stage.addActor(centerImage);
        stage.addActor(labelContainer);

        // Right-to-left languages get one label with the whole string. Others split it into a
        // green first word and a white remainder.
        if (Localizer.isRtl()) {
            addBonusLabel();
            
        } else {
            addBonusLabels();
        }
    }

    private void addBonusLabels() {
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = theme.getFont();
        style.fontColor = Color.WHITE;

        // The text is upper-cased and split on single spaces. The first word stands alone, and the
        // rest are joined by three spaces: "A B C" gives "A" and "B   C". A single-word string
        // leaves marks empty.
        String boosters = Localizer.getString("use_bonuses").toUpperCase();
        String[] boosterSplit = boosters.split(" ");
        String bonuses = boosterSplit[0];

        String marks = "";

        for (int i = 1; i < boosterSplit.length; i++) {
            marks += boosterSplit[i];
            marks += (i != boosterSplit.length - 1) ? "   " : "";
        }

        Label bonusesLabel = new Label(bonuses, style);
        bonusesLabel.setFontScale(FontScales.bonusScale);
        bonusesLabel.setColor(Color.valueOf("#54FC1D"));

        Label markLabel = new Label(marks, style);
        markLabel.setFontScale(FontScales.bonusScale);
        markLabel.setColor(Color.WHITE);

        Table group = new Table();
        group.setWidth(ScreenLayout.getInstance().coinWidth - 40);
        group.align(Align.center);
        // 40 units of padding separate the green word from the rest.
        group.add(bonusesLabel).center().padRight(40);
        group.add(markLabel).center();

        Container<Table> labelContainer = new Container<>(group);
        labelContainer.setWidth(ScreenLayout.getInstance().coinWidth);
        labelContainer.align(Align.bottom);
        labelContainer.setX(ScreenLayout.referenceWidth / 2 - labelContainer.getWidth() / 2);
        // The bottom edge of the container is coinGap above the image's bottom edge.
        labelContainer.setY(centerImage.getY() + ScreenLayout.getInstance().coinGap);

        stage.addActor(labelContainer);
    }

    private void addBonusLabel() {
        Label.LabelStyle style = new Label.LabelStyle();
        style.font = theme.getFont();
        style.fontColor = Color.WHITE;

        String boosters = Localizer.getString("use_bonuses");

        Label bonusesLabel = new Label(boosters, style);
        bonusesLabel.setFontScale(FontScales.bonusScale);
        bonusesLabel.setColor(Color.valueOf("#54FC1D"));
        // Text is right-aligned for the right-to-left reading order.
        bonusesLabel.setAlignment(Align.right);

        Container<Label> labelContainer = new Container<>(bonusesLabel);
        labelContainer.setWidth(ScreenLayout.getInstance().coinWidth);
        labelContainer.align(Align.bottom);
        labelContainer.setX(ScreenLayout.referenceWidth / 2 - labelContainer.getWidth() / 2);
        labelContainer.setY(centerImage.getY() + ScreenLayout.getInstance().coinGap);

        stage.addActor(labelContainer);
    }

    private void openRecommendApp() {
        ServiceManager.getInstance().serviceApi.openRecommendedApp();
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RECOMMEND_APP_PAGE_OPENED);
    }

    private void declineRecommend() {
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RECOMMEND_APP_DECLINED);
        exitScene();
    }

    private void exitScene() {
        try {
            // The index saved by the constructor is written back before resources are freed,
            // replacing the 11 set in show.
            GameSettings.getInstance().setBackgroundIndex(savedBackgroundIndex);
            ResourcesManager.getInstance().disposeRecommendTextures();
            ResourcesManager.getInstance().disposeResources();
            SoundManager.getInstance().disposeSounds();

            stage.dispose();
            // Everything runs inside one try. If any step throws, the error is only logged and
            // exit is never reached.
            Gdx.app.exit();

        } catch (Exception e) {
            Gdx.app.error("xo", "RecommendScene onExit", e);
        }
    }

    @Override
    public void show() {
        GameSettings.getInstance().setBackgroundIndex(11);
        // The background must be reloaded after the index changes and before buildRootTable reads
        // backgroundTexture.
        ResourcesManager.getInstance().loadBackground();
        // Shown once: the next way out of the app ends it at once.
        GameSettings.getInstance().setShowRecommendApp(false);

        Table mainGroup = buildRootTable();
        stage.addActor(mainGroup);

        buildHeader();
        // Must follow buildHeader, since button positions are computed from centerImage.
        buildButtons();
        ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RECOMMEND_APP_SHOWED);
    }

    /**
     * Hide, pause and resume do nothing here, so backgrounding the app leaves the scene as it is.
     */
    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    protected void onBack() {
        // The back key counts as declining: it logs the decline and exits like the close button.
        declineRecommend();
    }
}
