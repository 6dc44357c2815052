/*
 * Shows a full-screen notice that a multiplayer network limit has been reached, built from English
 * strings only. Each call to show builds a new dialog on the shared skin and shows it on
 * SceneManager's stage. The title depends on the netLimits config's isEnabled flag. The subtitle
 * ends with the tomorrow text when maxTimePeriod is DAY, and with the next_month text for any
 * other period. The OK button and any key press both hide and remove the dialog, then run the exit
 * lambda passed to show; no fields are kept and nothing is disposed.
 */
package app.dialog

import app.config.TimePeriod
import app.layout.FontScales
import app.layout.ScreenLayout
import app.manager.ResourcesManager
import app.manager.SceneManager
import app.manager.ServiceManager
import app.manager.SoundManager
import app.render.SnapshotUtils
import app.settings.DebugLog
import app.settings.Localizer
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.Skin
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align

class NetLimitDialog : BaseDialog() {

    /**
     * contentWidth is the reference width minus 26 on each side; for a reference width of 480 it
     * is 428. It bounds every label cell and the button cell.
     */
    private fun createDialog(exit: () -> Unit): Dialog {
        val skin = ResourcesManager.getInstance().skin
        val width = ScreenLayout.referenceWidth
        val pad = 26f
        val contentWidth = width - 2 * pad
        val dialog = Dialog("", skin, "dialog")

        // setFillParent makes the stage's size override this width and the height set next.
        dialog.width = contentWidth
        dialog.height = ScreenLayout.referenceHeight.toFloat()
        dialog.setFillParent(true)
        dialog.align(Align.center)
        dialog.contentTable.padTop(40f)
        // The side padding matches pad, so a contentWidth cell fits the table exactly.
        dialog.contentTable.padLeft(pad)
        dialog.contentTable.padRight(pad)
        dialog.contentTable.padBottom(40f)
        dialog.buttonTable.padBottom(ScreenLayout.buttonBottomPad.toFloat())

        val titleLabel = createTitleLabel(skin)
        val subtitleLabel = createSubtitleLabel(skin)
        val descriptionLabel = createDescriptionLabel(skin)
        // The button receives the dialog so its listener can hide and remove it.
        val okButton = createOkButton(dialog, skin, exit)

        // Wrapped labels need a cell width to break lines, so every row sets contentWidth.
        dialog.contentTable.add(titleLabel).width(contentWidth).top().row()
        dialog.contentTable.add(subtitleLabel).width(contentWidth).padTop(20f).row()
        dialog.contentTable.add(descriptionLabel).width(contentWidth).padTop(40f).row()
        // The cell height of 60 is what layout applies; the height set in createOkButton is
        // replaced once the table lays out.
        dialog.buttonTable.add(okButton).width(contentWidth).height(60f)

        // Any key press (e.g. back) closes the dialog
        dialog.addListener(object : EventListener {
            override fun handle(event: Event?): Boolean {
                if (event is InputEvent &&
                    event.type == InputEvent.Type.keyDown) {
                    SoundManager.getInstance().playMenuClick()
                    event.cancel()
                    DebugLog.log { "dialogPause back clicked" }
                    // remove right after hide takes the dialog off the stage at once, so exit runs
                    // with it already detached.
                    dialog.hide()
                    dialog.remove()
                    exit.invoke()
                    return false
                }

                return false
            }
        })

        return dialog
    }

    private fun createDescriptionLabel(skin: Skin): Label {
        val text = Localizer.getEng("dialog_mutliplayer_net_limit_reached_description")
        // Uses the default LabelStyle from the shared skin, as the other two labels do.
        val label = Label(text, skin.get(Label.LabelStyle::class.java))
        label.setFontScale(FontScales.descriptionScale)
        label.color = Color.WHITE
        label.setOrigin(Align.center)
        label.setWrap(true)
        // Top-left alignment keeps the wrapped lines flush left, unlike the centered title.
        label.setAlignment(Align.topLeft)
        return label
    }

    private fun createOkButton(dialog: Dialog, skin: Skin, exit: () -> Unit): TextButton {
        val okButton = TextButton(Localizer.getEng("ok"), skin, "default")
        okButton.label.setFontScale(FontScales.buttonScale)
        okButton.label.color = Color.WHITE
        // Without isTransform a Group draws without scale or rotation, so scaling the button would
        // not show.
        okButton.isTransform = true
        okButton.height = 60f
        okButton.addListener(object: ClickListener() {
            override fun touchDown (
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.getInstance().playMenuClick()
                SoundManager.getInstance().playMenuClick()
                SnapshotUtils.pulseActor(okButton)
                dialog.hide()
                dialog.remove()
                // exit runs last, after the dialog has left the stage.
                exit.invoke()
                return true
            }
        })
        return okButton
    }

    private fun createSubtitleLabel(skin: Skin): Label {
        // DAY gives the tomorrow text; any other TimePeriod value gives the next_month text.
        val nextTimePeriod = ServiceManager.getInstance().netLimits.config.maxTimePeriod

        val nextTimePeriodText = when (nextTimePeriod) {
            TimePeriod.DAY -> Localizer.getEng("tomorrow")
            else -> Localizer.getEng("next_month")
        }
        // The four parts join as sub-title, space, period text and a period, for example the
        // sub-title, " ", the tomorrow text and ".".
        val subtitleText = Localizer.concat(
            Localizer.getEng("dialog_mutliplayer_net_limit_reached_sub_title"),
            " ",
            nextTimePeriodText,
            "."
        )
        val label = Label(subtitleText, skin.get(Label.LabelStyle::class.java))
        label.setFontScale(FontScales.titleScale)
        label.color = Color.WHITE
        label.setOrigin(Align.center)
        label.setWrap(true)
        label.setAlignment(Align.topLeft)
        return label
    }

    private fun createTitleLabel(skin: Skin): Label {
        // When isEnabled is true the title uses the "you reached" key; when it is false it uses
        // the "server reached" key.
        val titleText = if (ServiceManager.getInstance().netLimits.config.isEnabled) {
            Localizer.getEng("dialog_mutliplayer_net_limit_you_reached_title")
        } else {
            Localizer.getEng("dialog_mutliplayer_net_limit_server_reached_title")
        }

        val label = Label(titleText, skin.get(Label.LabelStyle::class.java))
        label.setFontScale(FontScales.titleScale)
        // The title colour comes from the theme's accentColor string, parsed by Color.valueOf.
        label.color = Color.valueOf(ResourcesManager.getInstance().theme.accentColor)
        label.setAlignment(Align.center)
        label.setOrigin(Align.center)
        label.setWrap(true)
        return label
    }

    /**
     * Builds a fresh dialog on each call and keeps no reference to it; onShow and onHide are not
     * invoked.
     */
    fun show(
        exit: () -> Unit
    ) {
        val dialog = createDialog(exit)
        // Dialog.show gives the dialog keyboard focus, which is how the key listener receives key
        // presses.
        dialog.show(SceneManager.getInstance().stage)
    }
}
