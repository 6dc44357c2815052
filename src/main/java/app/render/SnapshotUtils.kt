/*
 * Provides two scene2d helpers. The first is a press effect that plays the menu click and shrinks
 * an actor to 90% and back over 0.1 s. The second is a solid-color drawable made by filling a
 * Pixmap and uploading it to a Texture. The SnapshotUtils object exposes both as static methods.
 */
package app.render

import app.manager.SoundManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.actions.Actions
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

fun Actor.pulseActor() {
    SoundManager.getInstance().playMenuClick()

    addAction(
        Actions.sequence(
            Actions.scaleTo(0.9f, 0.9f, 0.05f),
            Actions.scaleTo(1f, 1f, 0.05f)
        )
    )
}

fun createSnapshot(
    width: Float,
    height: Float,
    color: Color,
    colorFormat: Pixmap.Format = Pixmap.Format.RGBA8888,
    filter: Pixmap.Filter = Pixmap.Filter.NearestNeighbour
): TextureRegionDrawable {

    // Sizes are truncated toward zero, so 10.7f becomes 10 pixels.
    val pixmap = Pixmap(
        width.toInt(),
        height.toInt(),
        colorFormat
    )

    pixmap.setColor(color)

    pixmap.setFilter(filter)
    // With blending off, the color, alpha included, is written as-is rather than mixed with the
    // Pixmap's transparent start.
    pixmap.setBlending(
        Pixmap.Blending.None
    )

    pixmap.fill()

    pixmap.drawRectangle(
        0,
        0,
        pixmap.getWidth(),
        pixmap.getHeight()
    )

    val texture = Texture(
        pixmap,
        colorFormat,
        false
    )

    val drawable = TextureRegionDrawable(
        com.badlogic.gdx.graphics.g2d.TextureRegion(texture)
    )

    // The Texture already holds the pixel data, so the Pixmap can be freed. The Texture itself is
    // not disposed here and stays with the returned drawable.
    pixmap.dispose()

    return drawable
}

/** The dialogs' names for the two helpers above; sizes may come as Int or Float. */
object SnapshotUtils {
    @JvmStatic
    fun pulseActor(actor: Actor) = actor.pulseActor()

    @JvmStatic
    fun createSnapshot(width: Number, height: Number, color: Color) =
        app.render.createSnapshot(width.toFloat(), height.toFloat(), color)
}
