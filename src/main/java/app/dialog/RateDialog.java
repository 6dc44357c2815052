/*
 * Builds and shows a scene2d rating dialog with five tappable stars, a message label and OK and
 * cancel buttons, and mirrors it for right-to-left languages. show saves the current overlay type
 * and popup in SceneManager, registers this dialog in their place, loads the rating atlas and
 * builds the widgets. closeDialog undoes each of those steps and frees the button-row texture.
 * Star taps store a 1–5 rating and repaint the stars. OK with 1–3 calls disableRateMeDialog, saves
 * the settings and closes. OK with 4–5 either requests an in-app review or counts down before
 * opening the store page and logging a per-scene analytics event.
 */
package app.dialog;

import com.veldenix.shared.sam.CallbackResult;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;

import app.layout.FontScales;
import app.layout.ScreenLayout;

import app.settings.GameSettings;
import app.settings.Localizer;

import app.manager.ResourcesManager;
import app.manager.SceneManager;
import app.manager.ServiceManager;

import app.view.StarsEffect;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsProperty;

public class RateDialog extends BaseDialog {
    /**
     * Built fresh on each show call, and cancelled, hidden and removed from the stage in
     * closeDialog.
     */
    private Dialog rateDialog;

    private Label contentLabel;
    /**
     * Indexed by screen position from left to right, not by rating value; in right-to-left layouts
     * index 4 holds rating 1.
     */
    private Image[] stars;
    private Label okLabel;

    /**
     * Unfilled drawable for each screen position; setStarFilled falls back to these.
     */
    private TextureRegionDrawable[] starDrawables;
    private TextureRegionDrawable filledStar;
    /**
     * Created in show and disposed in closeDialog, so it lives only while the dialog is open.
     */
    private Texture backgroundTexture;

    /**
     * Zero means no star chosen yet; the OK handler then asks the user to pick stars instead of
     * closing.
     */
    private int rating = 0;
    /**
     * Seconds left before the store page opens; only startCountdown decrements it.
     */
    private int countdown = 3;

    /**
     * Saved before show replaces the overlay type and popup; closeDialog restores both.
     */
    private SceneManager.PopupType previousScreen;
    private BaseDialog previousListener;
    // The caller's callback, reached for a high rating too, once the store page opens
    private CallbackResult<Void> onClosed;

    public void show(Stage stage, final CallbackResult<Void> result){
        // Stored in a field because reportRatePageOpened runs later from a timer task, outside
        // this method's scope.
        onClosed = result;
        previousScreen = SceneManager.getInstance().getOverlayType();
        previousListener = SceneManager.getInstance().getPopup();
        SceneManager.getInstance().setOverlayType(SceneManager.PopupType.RATE);
        SceneManager.getInstance().setPopup(this);

        Gdx.app.log("xo","StartGame init & show rate dialog");
        Skin skin = ResourcesManager.getInstance().createSkin();
        // Must run before any star region is used below; closeDialog pairs it with
        // disposeRatingAtlas.
        ResourcesManager.getInstance().loadRatingAtlas();


        rateDialog = new Dialog("", skin, "default");
        rateDialog.setWidth(ScreenLayout.getInstance().rateDialogWidth);
        rateDialog.setHeight(ScreenLayout.getInstance().rateDialogHeight);
        rateDialog.getBackground().setMinWidth(ScreenLayout.getInstance().rateDialogWidth);
        rateDialog.getBackground().setMinHeight(ScreenLayout.getInstance().rateDialogHeight);

        rateDialog.getContentTable().align(Align.top);

        Image header = new Image(ResourcesManager.getInstance().dialogStarLoveRegion);
        header.setSize(ScreenLayout.getInstance().rateHeaderWidth, ScreenLayout.getInstance().rateHeaderHeight);
        rateDialog.getContentTable().add(header).width(header.getWidth()).height(header.getHeight()).colspan(2).center().padTop(10).row();

        contentLabel = new Label(localize("dialog_rate_content"), skin);
        // In right-to-left mode the label's own wrapping is off, and the text comes from localize,
        // which wraps it with a per-language width.
        contentLabel.setWrap(!Localizer.isRtl());
        contentLabel.setFontScale(FontScales.contentText);
        contentLabel.setColor(Color.WHITE);
        contentLabel.setAlignment(Localizer.isRtl() ? Align.right : Align.left);
        rateDialog.getContentTable().add(contentLabel).padTop(20).padBottom(20).width(ScreenLayout.getInstance().rateDialogWidth-24).colspan(2).center().row();

        // Five stars of starSize with four starGap gaps between them; with starSize 100 and
        // starGap 20 the row is 580 wide and stars start at x = 0, 120, 240, 360, 480.
        final int width = ScreenLayout.getInstance().starSize * 5 + ScreenLayout.getInstance().starGap * 4;
        Group imgParent = new Group();
        imgParent.setSize(width, ScreenLayout.getInstance().starSize);
        // A centred origin makes the pulsing scale action grow the row evenly around its middle.
        imgParent.setOrigin(Align.center);

        starDrawables = createStarDrawables();
        filledStar = new TextureRegionDrawable(ResourcesManager.getInstance().starPressedRegion);
        stars = new Image[5];
        float left = 0;
        for(int i=0;i<5;i++){
            // The unfilled drawable for position i is starRegions[rating - 1] in both directions,
            // because createStarDrawables reverses the regions for right-to-left.
            final Image star = new Image(starDrawables[i]);
            stars[i] = star;
            star.setSize(ScreenLayout.getInstance().starSize, ScreenLayout.getInstance().starSize);
            star.setPosition(left, 0);
            // the name holds the star's rating value, counted from the reading start
            star.setName("" + (Localizer.isRtl() ? 5 - i : i+1));
            star.addListener(new InputListener() {
                @Override
                public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                    try {
                        // An unparsable name gives 10. That takes the high-rating branch, and
                        // because updateStars is capped by i < 5, it fills all five stars.
                        rating = Integer.valueOf(star.getName());
                    } catch (NumberFormatException e) {
                        rating = 10;
                    }

                    Gdx.app.log("xo","RateDialog imgStar selected val = " + rating);

                    // A score of 4 or 5 swaps the text to the store prompt; a lower score puts
                    // back the default text and white colour.
                    if(rating >= 4){
                        showMarketPrompt();
                    }
                    else{
                            contentLabel.setText(localize("dialog_rate_content"));
                            contentLabel.setColor(Color.WHITE);
                    }
                    updateStars();
                    return true;
                }

            });
            imgParent.addActor(star);
            left += ScreenLayout.getInstance().starGap + ScreenLayout.getInstance().starSize;
        }

        rateDialog.getContentTable().add(imgParent).width(width).height(ScreenLayout.getInstance().starSize).colspan(2).center().padBottom(20).row();
        StarsEffect effect = new StarsEffect();
        effect.setY(0);
        if (Localizer.isRtl()) {
            // Puts the effect at the middle of the rightmost star. With starSize 100 and starGap
            // 20 that is 480 + 50 = 530.
            effect.setX(stars[4].getX() + ScreenLayout.starSize / 2.0f);
            effect.setMirrored(true);
        }
        else {
            effect.setX(0);
            effect.setMirrored(false);
        }

        imgParent.addActor(effect);

        // endless pulse of the star row
        imgParent.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, 1), Actions.scaleTo(1, 1, 1))));

        final Label cancelLabel = new Label(Localizer.getString("dialog_rate_cancel"), skin);
        cancelLabel.setSize(ScreenLayout.getInstance().rateDialogWidth/2, 70);
        cancelLabel.setOrigin(Align.center);
        cancelLabel.setAlignment(Align.center);
        cancelLabel.setFontScale(FontScales.secondaryButton);
        cancelLabel.setColor(Color.valueOf(ResourcesManager.getInstance().theme.cancelColor));
        cancelLabel.addListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                // Closes without touching rating settings or analytics.
                closeDialog();
                result.onResult(null);
                return true;
            }
        });

        okLabel = new Label(Localizer.getString("dialog_rate_ok"), skin);
        okLabel.setSize(ScreenLayout.getInstance().rateDialogWidth/2, 70);
        okLabel.setOrigin(Align.center);
        okLabel.setAlignment(Align.center);
        okLabel.setFontScale(FontScales.primaryButton);
        okLabel.setColor(Color.valueOf(ResourcesManager.getInstance().theme.okColor));
        okLabel.addListener(new InputListener() {
            @Override
            public boolean touchDown (InputEvent event, float x, float y, int pointer, int button) {
                // The user must pick a star first; see the else branch.
                if(rating > 0) {
                    if (rating <= 3) {
                        GameSettings.getInstance().disableRateMeDialog();
                        GameSettings.getInstance().save();
                        closeDialog();
                        result.onResult(null);
                    } else {
                        // Blocks further taps on the whole dialog, so OK cannot fire again while a
                        // review or countdown is pending.
                        disableTouch();
                        if(GameSettings.getInstance().isInAppReviewAvailable()) {
                            okLabel.setText(Localizer.getString("dialog_rate_opening"));
                            ServiceManager.getInstance().serviceApi.requestReview();
                            closeDialog();
                            result.onResult(null);
                        }
                        else {
                            // The dialog stays open here; reportRatePageOpened closes it and calls
                            // the callback when the countdown ends.
                            startCountdown();
                        }
                    }
                    GameSettings.getInstance().disableRateMeDialog();
                    AnalyticsProperty.RATING_VAL.setValue("" + rating);
                    // report the chosen rating
                    ServiceManager.getInstance().serviceApi.setUserProperty(AnalyticsProperty.RATING_VAL);
                }
                else{
                    // Centres the hint and colours it green. A later star tap resets the text and
                    // colour but keeps the centred alignment.
                    contentLabel.setText(Localizer.getString("dialog_rate_select_stars"));
                    contentLabel.setAlignment(Align.center);
                    contentLabel.setColor(Color.valueOf("#15b00a"));
                }

                return true;
            }
        });

        // 1x1 pixmap used as the solid background of the button row
        Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
        pixmap.setColor(Color.valueOf("#121212"));
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        pixmap.fill();
        // Fills the single pixel again after fill(), with the same colour.
        pixmap.fillRectangle(0, 0, pixmap.getWidth(), pixmap.getHeight());
        // Texture holds its own copy of the pixels, so the pixmap can be disposed right after.
        backgroundTexture = new Texture(pixmap, Pixmap.Format.RGBA8888, false);
        TextureRegionDrawable buttonRowBackground = new TextureRegionDrawable(new TextureRegion(backgroundTexture));
        pixmap.dispose();

        rateDialog.getButtonTable().setBackground(buttonRowBackground);
        rateDialog.getButtonTable().padBottom(8);

        // In right-to-left layouts OK goes on the left and cancel on the right; in left-to-right
        // layouts the order is reversed. Each cell is half the dialog width.
        rateDialog.getButtonTable().add(Localizer.isRtl() ? okLabel : cancelLabel).width(ScreenLayout.getInstance().rateDialogWidth/2).height(70).padLeft(8).uniform();
        rateDialog.getButtonTable().add(! Localizer.isRtl() ? okLabel : cancelLabel).width(ScreenLayout.getInstance().rateDialogWidth/2).height(70).padRight(8).uniform().row();

        // Forces a full layout pass, so table cell sizes are settled before the dialog is shown on
        // the stage.
        rateDialog.invalidateHierarchy();
        rateDialog.invalidate();
        rateDialog.layout();
        rateDialog.show(stage);
    }

    /**
     * Fills the first rating stars in reading order and clears the rest. Rating 3 in left-to-right
     * fills indices 0–2; in right-to-left it fills 4, 3 and 2, which are named 1, 2 and 3.
     */
    private void updateStars(){
        // in right-to-left layouts the stars fill from the right end
        if(Localizer.isRtl()) {
            int i = 0;
            // The shared counter carries on into the second loop, which clears only the positions
            // the first loop left.
            for (; i < rating && i < 5; i++) {
                setStarFilled(4 - i, true);
            }
            for (; i < 5; i++) {
                setStarFilled(4 - i, false);
            }
        }
        else{
            int i = 0;
            for (; i < rating && i < 5; i++) {
                setStarFilled(i, true);
            }
            for (; i < 5; i++) {
                setStarFilled(i, false);
            }
        }
    }

    private void setStarFilled(int i, boolean filled){
        // Every filled star uses one shared drawable; an unfilled star goes back to its own
        // position's drawable.
        stars[i].setDrawable(filled ? filledStar : starDrawables[i]);
    }

    private void showMarketPrompt(){
        if(contentLabel.getText().equals(Localizer.getString("dialog_rate_on_market"))){
            return;
        }
        // Yellow text marks the store prompt shown for ratings of 4 or more.
        contentLabel.setText(localize("dialog_rate_on_market"));
        contentLabel.setColor(Color.valueOf("#eaff00"));
    }

    private void startCountdown(){
        okLabel.setFontScale(FontScales.secondaryButton);
        // Runs at once and then every second. Starting from 3 it shows 3, 2 and 1 at 0 s, 1 s and
        // 2 s, and opens the store page at 3 s, after which countdown is -1.
        Timer.instance().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                if(countdown == 0){
                    // Timer.clear stops every task on the shared Timer instance, not only this
                    // one, which ends the repeating countdown.
                    Timer.instance().clear();
                    reportRatePageOpened();
                }
                else {
                    okLabel.setText(Localizer.concat(Localizer.getString("dialog_rate_opening"),".. ",""+countdown));
                }
                countdown--;
            }
        }, 0, 1);
    }

    private void closeDialog(){
        // Undoes show in reverse. It disposes the atlas and background texture that show created,
        // so it must not run before show has finished.
        rateDialog.cancel();
        rateDialog.hide();
        rateDialog.remove();
        ResourcesManager.getInstance().disposeRatingAtlas();
        backgroundTexture.dispose();
        SceneManager.getInstance().setOverlayType(previousScreen);
        SceneManager.getInstance().setPopup(previousListener);
    }

    /**
     * Opens the store page, closes the dialog, logs an event by scene type, then calls the
     * caller's callback.
     */
    private void reportRatePageOpened(){
        ServiceManager.getInstance().serviceApi.openRatePage();
        closeDialog();
        switch (SceneManager.getInstance().getSceneType()){
            case MAIN_MENU:{
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_MENU);
                break;
            }
            case PRE_GAME:{
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_PRE_GAME);
                break;
            }
            // GAME and ONLINE_GAME both log the same in-game event; any other scene logs nothing.
            case GAME:{
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_GAME);
                break;
            }
            case ONLINE_GAME:{
                ServiceManager.getInstance().serviceApi.logEvent(AnalyticsEvent.RATE_APP_PAGE_OPENED_IN_GAME);
                break;
            }
            default:{
                break;
            }
        }
        onClosed.onResult(null);
    }

    private void disableTouch(){
        // Applied to the whole dialog, so both buttons and every star stop receiving touches.
        rateDialog.setTouchable(Touchable.disabled);
    }

    /**
     * Right-to-left text is wrapped to a fixed width per language: 24 for Arabic, 28 for Farsi and
     * 26 for any other. Left-to-right text is returned unwrapped.
     */
    private String localize(String prop){
        if(Localizer.isRtl()) {
            if (Localizer.getLanguage() == Localizer.Language.AR) {
                return Localizer.wrapText(Localizer.getString(prop), 24, false);
            }
            if (Localizer.getLanguage() == Localizer.Language.FA) {
                return Localizer.wrapText(Localizer.getString(prop), 28, false);
            }
            return Localizer.getWrappedString(prop, 26, true);
        }
        return Localizer.getString(prop);
    }

    /**
     * Reverses the region order for right-to-left, so position i shows region 4 - i. The regions
     * then line up with the reversed star names.
     */
    private TextureRegionDrawable[] createStarDrawables(){
        TextureRegionDrawable[] array = new TextureRegionDrawable[5];
        for(int i=0;i<5;i++){
            if (Localizer.isRtl()) {
                array[i] = new TextureRegionDrawable(ResourcesManager.getInstance().starRegions[4 - i]);
            }
            else{
                array[i] = new TextureRegionDrawable(ResourcesManager.getInstance().starRegions[i]);
            }
        }
        return array;
    }
}
