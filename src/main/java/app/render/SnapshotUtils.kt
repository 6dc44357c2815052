package app.render

import app.manager.SoundManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.b_2
import com.badlogic.gdx.scenes.scene2d.utils.n_2
import x1.j_2
import x1.l_2

fun b_2.pulseActor() {
    // The click sound plays on every call, before the action is queued.
    SoundManager.getInstance().playMenuClick()

    addAction(
        p2.a_2.u(
            p2.a_2.s(0.9f, 0.9f, 0.05f),
            p2.a_2.s(1f, 1f, 0.05f)
        )
    )
}

fun createSnapshot(
    width: Float,
    height: Float,
    color: Color,
    colorFormat: j_2.c_2 = j_2.c_2.RGBA8888,
    filter: j_2.b_2 = j_2.b_2.NearestNeighbour
): n_2 {

    // Width and height are truncated to whole pixels, so 10.9f becomes 10.
    val fbo = j_2(
        width.toInt(),
        height.toInt(),
        colorFormat
    )

    fbo.setColor(color)

    fbo.R(filter)
    fbo.Q(
        j_2.a_2.None
    )

    fbo.r()

    fbo.n(
        0,
        0,
        fbo.P(),
        fbo.M()
    )

    val texture = l_2(
        fbo,
        colorFormat,
        false
    )

    val render = n_2(
        y1.n_2(texture)
    )

    // The buffer is disposed only after the texture and region have been built from it.
    fbo.dispose()

    return render
}
