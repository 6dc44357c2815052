/*
 * A Scene2d actor: act advances a clock that wraps every two seconds, and draw turns the clock's
 * fraction into distance and fade. The star region is fetched from ResourcesManager when the actor
 * is built, so it must be set by then.
 */
package app.view;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;

import app.layout.ScreenLayout;
import app.manager.ResourcesManager;

/**
 * The rating dialog's sparkle: a small filled star that runs along the star row from its place,
 * fading as it goes, over and over. Mirrored, it runs from right to left.
 */
public class StarsEffect extends Actor {

    private static final float RUN_SECONDS = 2f;

    private final TextureRegion region = ResourcesManager.getInstance().starPressedRegion;
    private boolean mirrored;
    private float time;

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // After 2.5 s of frames, time is 0.5, a quarter of the way through the run.
        time = (time + delta) % RUN_SECONDS;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        float size = ScreenLayout.starSize / 3f;
        float progress = time / RUN_SECONDS;
        // The run spans four star-plus-gap steps; at progress 0.5 the star is two steps along.
        float dx = (ScreenLayout.starSize + ScreenLayout.starGap) * 4 * progress;
        Color c = batch.getColor();
        float alpha = c.a;
        batch.setColor(c.r, c.g, c.b, parentAlpha * (1 - progress));
        batch.draw(region, getX() + (mirrored ? -dx : dx), getY() + ScreenLayout.starSize - size, size, size);
        // The batch's color is shared, so its alpha is restored for whatever draws next.
        batch.setColor(c.r, c.g, c.b, alpha);
    }
}
