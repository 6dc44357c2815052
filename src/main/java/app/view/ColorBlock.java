package app.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Disposable;

public class ColorBlock extends Actor implements Disposable {

    private Texture texture;

    public ColorBlock(float x, float y, float w, float h, Color color) {
        // The size is set first because the pixmap is built from it; the int cast drops fractional
        // sizes.
        setWidth(w);
        setHeight(h);
        // Fill a pixmap with the colour once and keep it as a texture.
        Pixmap pixmap = new Pixmap((int) getWidth(), (int) getHeight(), Pixmap.Format.RGBA4444);
        pixmap.setColor(color);
        pixmap.setFilter(Pixmap.Filter.NearestNeighbour);
        // With blending off, fill writes the colour as it is, so its alpha is kept.
        pixmap.setBlending(Pixmap.Blending.None);
        pixmap.fill();
        texture = new Texture(pixmap);
        // The pixmap is only needed to upload the texture, so it is released straight away.
        pixmap.dispose();
        setX(x);
        setY(y);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        batch.draw(texture, getX(), getY(), getWidth(), getHeight());
    }

    /** Releases the texture; the owner calls it when it is done with the block. */
    @Override
    public void dispose() {
        texture.dispose();
    }

    @Override
    public String toString() {
        return "pos{" + getX() + ", " + getY() + "} w = " + getWidth() + ", h =" + getHeight();

    }
}
