/*
 * Builds and shows a full-screen contacts popup: a wrapped message above two tappable rows, each
 * an icon plus a label, that open email or Telegram through the service API. show stores the close
 * callback and builds the layout, which loads the contacts atlas and a fresh black skin. It then
 * registers this object with SceneManager as the CONTACTS overlay and shows the dialog on the
 * given stage. Closing by the close icon or by any key press clears that registration, runs the
 * callback, hides the dialog and disposes the atlas and the skin's background textures. Every call
 * to show rebuilds the whole layout from scratch.
 */
package app.dialog

import app.layout.FontScales
import app.layout.ScreenLayout
import app.manager.ResourcesManager
import app.manager.SceneManager
import app.manager.ServiceManager
import app.manager.SoundManager
import app.render.SnapshotUtils
import app.settings.Localizer
import com.veldenix.shared.sam.CallbackResult
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.Stage
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable
import com.badlogic.gdx.utils.Align

class ContactsDialog : BaseDialog() {
    /**
     * Assigned only in buildLayout, so dispose and closeDialog must run after show; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var dialog: Dialog
    /**
     * Set by buildLayout before any label factory runs, because each label is built with this
     * style.
     */
    private lateinit var txtStyleMain: Label.LabelStyle
    /**
     * Set by show before the layout is built, since every close path ends in closeDialog, which
     * invokes it.
     */
    private lateinit var callbackOnClose: CallbackResult<Unit>

    /**
     * The listener acts in touchDown, so the dialog closes on press without waiting for release;
     * returning true claims the touch.
     */
    private fun createCloseButton(): Image {
        val image = Image(ResourcesManager.getInstance().closeContactsRegion)
        val size = ScreenLayout.closeIconSize.toFloat()
        image.setSize(size, size)
        // A centered origin makes any scale or rotation applied to the icon pivot around its
        // middle.
        image.setOrigin(Align.center)
        image.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.getInstance().playMenuClick()
                SnapshotUtils.pulseActor(image)
                // closeDialog disposes the dialog, so this listener must do nothing after the
                // call.
                closeDialog()
                return true
            }
        })
        return image
    }

    /**
     * The size is emailIconWidth by emailIconHeight; buildLayout copies this size into
     * the table cell.
     */
    private fun createEmailButton(): Image {
        val image = Image(ResourcesManager.getInstance().emailContactsRegion)
        val width = ScreenLayout.emailIconWidth.toFloat()
        val height = ScreenLayout.emailIconHeight.toFloat()
        image.setSize(width, height)
        image.setOrigin(Align.center)
        image.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.getInstance().playMenuClick()
                SnapshotUtils.pulseActor(image)
                // The email label runs the same action, so both the icon and the text of the row
                // open email.
                openEmailLink()
                return true
            }
        })
        return image
    }

    /**
     * The Telegram icon is square (telegramIconSize on both sides); buildLayout reads this size
     * back for its table cell.
     */
    private fun createTelegramButton(): Image {
        val image = Image(ResourcesManager.getInstance().telegramRegion)
        val size = ScreenLayout.telegramIconSize.toFloat()
        image.setSize(size, size)
        image.setOrigin(Align.center)
        image.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.getInstance().playMenuClick()
                SnapshotUtils.pulseActor(image)
                openTelegramLink()
                return true
            }
        })
        return image
    }

    private fun createEmailLabel(): Label {
        // Takes the English table when useEnglish() is true, else the localized string for the
        // same key; the other two label factories make the same choice.
        val text = if (Localizer.useEnglish()) {
            Localizer.getEng("contacts_email")
        } else {
            Localizer.getString("contacts_email")
        }
        val label = Label(text, txtStyleMain)
        label.setFontScale(FontScales.mainScale)
        label.setOrigin(Align.center)
        label.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.getInstance().playMenuClick()
                SnapshotUtils.pulseActor(label)
                openEmailLink()
                return true
            }
        })
        return label
    }

    private fun createMainLabel(): Label {
        val text = if (Localizer.useEnglish()) {
            Localizer.getEng("contacts_main")
        } else {
            Localizer.getString("contacts_main")
        }
        val label = Label(text, txtStyleMain)
        label.setFontScale(FontScales.mainScale)
        label.setOrigin(Align.center)
        // With wrap on, the line breaks depend on the width the content cell gives the label.
        label.setWrap(true)
        return label
    }

    private fun createTelegramLabel(): Label {
        val text = if (Localizer.useEnglish()) {
            Localizer.getEng("contacts_telegram")
        } else {
            Localizer.getString("contacts_telegram")
        }
        val label = Label(text, txtStyleMain)
        label.setFontScale(FontScales.mainScale)
        label.setOrigin(Align.center)
        // Tapping this label does what tapping the Telegram icon does.
        label.addListener(object : ClickListener() {
            override fun touchDown(
                event: InputEvent?,
                x: Float,
                y: Float,
                pointer: Int,
                button: Int
            ): Boolean {
                SoundManager.getInstance().playMenuClick()
                SnapshotUtils.pulseActor(label)
                openTelegramLink()
                return true
            }
        })
        return label
    }

    /**
     * Frees the contacts atlas, then the textures behind the skin's two background drawables, then
     * empties the dialog and detaches it. The casts throw ClassCastException if either background
     * is not a TextureRegionDrawable.
     */
    fun dispose() {
        ResourcesManager.getInstance().disposeContactsAtlas()
        // The skin's two background textures; its font is the theme's and stays
        (dialog.style.background as TextureRegionDrawable).region.texture.dispose()
        (dialog.style.stageBackground as TextureRegionDrawable).region.texture.dispose()
        dialog.clear()
        dialog.remove()
    }

    /**
     * Loads the atlas and makes a new skin on each call, so each build has to be paired with a
     * dispose. The label style is stored before any label factory runs.
     */
    private fun buildLayout() {
        ResourcesManager.getInstance().loadContactsAtlas()
        val skin = ResourcesManager.getInstance().createBlackSkin()
        val style = Label.LabelStyle()
        style.font = ResourcesManager.getInstance().theme.font
        style.fontColor = Color.WHITE
        txtStyleMain = style

        val width = ScreenLayout.referenceWidth
        val height = ScreenLayout.referenceHeight
        // setFillParent makes the dialog take the stage's size when laid out, so the reference
        // width and height are only initial values.
        dialog = Dialog("", skin, "default")
        dialog.setWidth(width.toFloat())
        dialog.setHeight(height.toFloat())
        dialog.align(Align.center)
        dialog.setFillParent(true)

        // With the title label gone, the title table holds nothing but the close icon, aligned
        // right.
        dialog.titleLabel.remove()
        dialog.titleTable
            .top()
        dialog.contentTable
            .center()
        dialog.buttonTable
            .bottom()

        val closeButton = createCloseButton()
        // The cell's width and height repeat closeIconSize because the table sizes an Image from
        // its drawable's preferred size, which would override setSize. The top padding adds
        // getTitleGap to dialogPadding.
        dialog.titleTable.add(closeButton)
            .align(Align.right)
            .padRight(ScreenLayout.dialogPadding)
            .padTop(ScreenLayout.getTitleGap() + ScreenLayout.dialogPadding)
            .width(ScreenLayout.closeIconSize.toFloat())
            .height(ScreenLayout.closeIconSize.toFloat())
            .row()

        // A wrapped label has no useful preferred width, so the cell gives it one: the reference
        // width less contactsTextMargin on each side.
        dialog.contentTable.add(createMainLabel())
            .width(width.toFloat() - ScreenLayout.contactsTextMargin * 2)
            .padTop(20f).row()

        val telegramButton = createTelegramButton()
        val emailButton = createEmailButton()
        // Each icon cell copies the size set in its factory, for the same reason as the close icon
        // cell.
        dialog.buttonTable.add(telegramButton)
            .width(telegramButton.width)
            .height(telegramButton.height)
        // The label sits 30 units right of its icon, and row() ends the Telegram row.
        dialog.buttonTable
            .add(createTelegramLabel()).padLeft(30f).row()
        // The email icon and its label get the same contactsRowGap top padding, so both stay on
        // one line below the Telegram row.
        dialog.buttonTable
            .add(emailButton)
            .width(emailButton.width)
            .height(emailButton.height)
            .padTop(ScreenLayout.contactsRowGap)
        dialog
            .buttonTable
            .add(createEmailLabel())
            .padLeft(30f)
            .padTop(ScreenLayout.contactsRowGap).row()
        // The rows sit 30 units plus panelTop above the bottom edge.
        dialog.buttonTable.padBottom(30f + ScreenLayout.panelTop)

        // Any key press (e.g. back) closes the dialog
        dialog.addListener(object : EventListener {
            override fun handle(event: Event?): Boolean {
                if (event is InputEvent &&
                    event.type == InputEvent.Type.keyDown) {
                    SoundManager.getInstance().playMenuClick()
                    // cancel() stops the event and marks it handled, so returning false does not
                    // pass it on. Every key, not only back, reaches this branch.
                    event.cancel()
                    closeDialog()
                    return false
                }

                return false
            }
        })
        // Lays the tables out once with the sizes above before the dialog is shown.
        dialog.layout()
    }

    /**
     * The SceneManager overlay and popup reference are cleared first, and the callback runs while
     * the dialog is still on stage. hide and dispose follow, so the callback must not use this
     * dialog.
     */
    private fun closeDialog() {
        SceneManager.getInstance().overlayType = SceneManager.PopupType.NONE
        SceneManager.getInstance().popup = null
        callbackOnClose.onResult(Unit)
        dialog.hide()
        dispose()
    }

    /**
     * Both open methods hand off to serviceApi; the tap handlers only add sound and a pulse.
     */
    private fun openEmailLink() {
        ServiceManager.getInstance().serviceApi.openEmail()
    }

    private fun openTelegramLink() {
        ServiceManager.getInstance().serviceApi.openTelegram()
    }

    fun show(stage: Stage, callbackOnClose: CallbackResult<Unit>) {
        // Stored before buildLayout, because the listeners created there end in closeDialog, which
        // invokes it.
        this.callbackOnClose = callbackOnClose
        buildLayout()
        SceneManager.getInstance().overlayType = SceneManager.PopupType.CONTACTS
        SceneManager.getInstance().popup = this
        // Dialog.show gives the dialog keyboard focus, which is how the keyDown listener receives
        // key presses.
        dialog.show(stage)
    }
}
