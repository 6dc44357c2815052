/*
 * Displays a winning line image that starts hidden and ignores touch, centred on half the
 * reference width and placed one icon size above half the reference height. reset hides it again
 * and restores that position and zero rotation.
 */
package app.view;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;

import app.layout.ScreenLayout;
import app.manager.ResourcesManager;

import com.badlogic.gdx.Gdx;

public class WinLineActor extends Image {

    private final float lineY;
    private final float lineX;
    private float offset = 0;

    public WinLineActor() {
        super(ResourcesManager.getInstance().winLineRegion);
        // Centre y is iconSize above mid-height: reference height 800 with iconSize 50 gives 450.
        lineY = ScreenLayout.referenceHeight / 2 + ScreenLayout.getInstance().iconSize;
        lineX = ScreenLayout.referenceWidth / 2;
        // Its length is winLineLength and its thickness is winLineThickness.
        setSize(ScreenLayout.getInstance().winLineLength, ScreenLayout.getInstance().winLineThickness);
        setPosition(lineX - getWidth() / 2, lineY - getHeight() / 2);
        setTouchable(Touchable.disabled);
        setOrigin(Align.center);
        setVisible(false);
    }

    public void reset() {
        Gdx.app.log("xo", "WinLine reset");

        setVisible(false);
        setPosition(lineX - getWidth() / 2, lineY - getHeight() / 2);
        setRotation(0);
    }
}
