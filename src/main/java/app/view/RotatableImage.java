/*
 * Shows the flag region as a non-touchable image, turned 90 degrees about its centre when vertical
 * and faded to the theme's board alpha.
 */
package app.view;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;

import app.manager.ResourcesManager;

public class RotatableImage extends Image {

    public RotatableImage(boolean vertical, float x, float y, int w, int h) {
        super(ResourcesManager.getInstance().flagRegion);
        setSize(w, h);
        setTouchable(Touchable.disabled);
        // (x, y) is the centre: x=100 and w=40 put the left edge at 80.
        setPosition(x - w / 2f, y - h / 2f);
        setOrigin(Align.center);
        if (vertical)
            setRotation(90);

        getColor().a = ResourcesManager.getInstance().theme.boardAlpha();
    }
}
