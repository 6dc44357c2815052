/*
 * Builds and runs a full-screen scene2d shop dialog that lists purchasable items, starts purchases
 * through the service API, and redraws itself as the billing layer reports back through the
 * ShopListener callbacks. buildDialog must run first, because it creates the lateinit dialog,
 * styles and status label and fills the buttons and labels maps keyed by ShopItem. Then show
 * stores the result listener, checks the network and posts showDialog to the render thread, which
 * registers the popup and asks for purchases and prices. Callbacks update the price buttons, check
 * marks and the status line, and successful purchases collect in unlockedItems. Closing by the
 * close icon or any key hides the dialog and reports that set to the listener.
 */
package app.dialog

import com.badlogic.gdx.scenes.scene2d.actions.Actions
import app.layout.FontScales
import app.layout.ScreenLayout
import app.manager.FeatureFlags
import app.manager.ResourcesManager
import app.manager.SceneManager
import app.manager.ServiceManager
import app.manager.SoundManager
import app.render.SnapshotUtils
import app.settings.DebugLog
import app.settings.Localizer
import app.view.ColorBlock
import billing.FetchStatus
import billing.PurchaseResult
import billing.ItemId as ShopItem
import billing.ShopListener
import billing.BillingState as StartState
import billing.StartStatus
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.scenes.scene2d.Event
import com.badlogic.gdx.scenes.scene2d.EventListener
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.badlogic.gdx.scenes.scene2d.InputListener
import com.badlogic.gdx.scenes.scene2d.Touchable
import com.badlogic.gdx.scenes.scene2d.ui.Dialog
import com.badlogic.gdx.scenes.scene2d.ui.Image
import com.badlogic.gdx.scenes.scene2d.ui.Label
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.Gdx

/**
 * Acts both as the view, built once by buildDialog, and as the billing listener whose callbacks
 * rewrite that view, so every callback depends on buildDialog having run.
 */
class ShopDialog : BaseDialog(), ShopListener {
    // Core
    private lateinit var dialog: Dialog

    // UI components
    private lateinit var txtStatusTitle: Label
    /**
     * Created in buildDialog and released in disposeDialog.
     */
    private lateinit var dividerLine: ColorBlock

    /**
     * Called once per close by notifyUnlockedStatus, with true and the unlocked set when at least
     * one purchase succeeded in onPurchaseResult, otherwise with false and null.
     */
    interface UnlockStatusListener {
        fun onUnlockedStatus(unlocked: Boolean, items: Set<ShopItem>?)
    }

    /**
     * These five styles are set only by initStyles, which must run before any label or button is
     * created.
     */
    private lateinit var txtStyleMain: Label.LabelStyle
    private lateinit var txtStyleItem: Label.LabelStyle
    private lateinit var txtStyleSmall: Label.LabelStyle
    private lateinit var txtBtnStylePrice: TextButton.TextButtonStyle
    /**
     * Accent-colored background that markPurchased swaps onto a bought item's price button.
     */
    private lateinit var txtBtnStylePriceUnlocked: TextButton.TextButtonStyle

    // Result listener
    private lateinit var onUnlockedStatusResult: UnlockStatusListener

    // Track items
    private val buttons = HashMap<ShopItem, TextButton>()
    /**
     * Same keys as buttons, so markPurchased can disable the matching label too.
     */
    private val labels = HashMap<ShopItem, Label>()
    /**
     * Only onPurchaseResult adds to this set, on SUCCEED with a non-null item, and
     * notifyUnlockedStatus hands it to the listener.
     */
    private val unlockedItems = HashSet<ShopItem>()

    private val padding: Float = ScreenLayout.dialogPadding
    /**
     * Both outer paddings taken off the reference width; with the 720 and 48 from the comment
     * below, 624.
     */
    private val contentWidth: Float = ScreenLayout.referenceWidth - padding * 2
    /**
     * This is the width left for the item label in a row. It is the full width minus both outer
     * paddings, the action icon (shopIconSize wide), the price button (priceButtonWidth wide) and
     * the two shopCellGap gaps between cells. For example 720 - (2*48 + 64 + 160 + 2*24) = 352.
     */
    val itemTextWidth: Float = ScreenLayout.referenceWidth - (padding * 2 + ScreenLayout.shopIconSize + ScreenLayout.priceButtonWidth + ScreenLayout.shopCellGap * 2)

    /**
     * Must run after initStyles because it uses txtStyleMain; the label starts empty and is only
     * filled by the billing callbacks.
     */
    @Suppress("RegExpSimplifiable")
    private fun initStatusLabel() {
        txtStatusTitle = Label("", txtStyleMain).apply {
            setFontScale(FontScales.statusTitleScale)
            color = Color.valueOf(ResourcesManager.instance.theme.accentColor)
            // Wrapping is off in right-to-left layouts, where messages come pre-wrapped from
            // getWrappedString instead.
            setWrap(!Localizer.isRtl())
        }
    }

    /**
     * Some cases price formatting looks like:
     * 6.99 RUB
     * 60.00 UAH
     * 0,00 ₾
     * 35.00 ₾
     * So we remove all zeros before space
     */
    @Suppress("RegExpSimplifiable")
    private fun formatPrice(price: String): String {
        // Four steps run in order: drop a zero fraction, split number from currency when no
        // whitespace is left, then swap a leading currency code for its symbol. For example "60.00
        // UAH" becomes "60 UAH" and "USD5.00" becomes "USD5", then "5 USD".
        var result = price
        // Matches ".00" followed by any non-digit (whitespace included) or at the end, so "10.00"
        // and "6.00 RUB" match but "1.005" does not; the comma pattern below does the same for
        // ",00".
        val regexPatternDot = "(\\.00[\\D\\s])|(\\.00$)".toRegex()
        val regexPatternComma = "(,00[\\D\\s])|(\\,00$)".toRegex()

        if (regexPatternDot.containsMatchIn(price)) {
            result = stripDecimalZeros(price, true)
        } else if (regexPatternComma.containsMatchIn(price)) {
            result = stripDecimalZeros(price, false)
        }

        DebugLog.log { "ShopDialog.formatPrice: [$price] => [$result]" }

//        for cases where price has no currency symbol
        val regexCurrency = "\\s+".toRegex()
        // Prices still without any whitespace, such as "USD5", get a space put between number and
        // currency by reformatPrice.
        result = if (!regexCurrency.containsMatchIn(result)) {
            DebugLog.log { "ShopDialog.formatPrice.splitCurrencyFromPrice: [$price] => _" }
            reformatPrice(result)
        } else {
            result
        }

        // Runs last, so it only sees the string after the steps above; "60 UAH" does not start
        // with a code and is left alone.
        result = replaceCurrencySymbol(result)

        return result
    }

    /**
     * Undoes the overlay type and popup registration made in showDialog before hiding the dialog.
     */
    private fun hideDialog() {
        SceneManager.instance.setOverlayType(SceneManager.PopupType.NONE)
        SceneManager.instance.setPopup(null)
        dialog.hide()
    }

    /**
     * Read only by addRow to pick the top padding of the last row.
     */
    private val rowCount: Int = 4

    /**
     * Builds the label and price-button styles from the current theme. The button backgrounds are
     * snapshots of priceButtonWidth by priceButtonHeight: dim for a normal price, accent for an
     * unlocked one.
     */
    private fun initStyles() {
        txtStyleMain = Label.LabelStyle().apply {
            font = ResourcesManager.instance.theme.font
        }
        txtStyleItem = Label.LabelStyle().apply {
            font = ResourcesManager.instance.theme.font
            fontColor = Color.valueOf(ResourcesManager.instance.theme.itemColor)
        }
        txtStyleSmall = Label.LabelStyle().apply {
            font = ResourcesManager.instance.theme.smallFont()
            fontColor = Color.valueOf(ResourcesManager.instance.theme.dimColor)
        }


        txtBtnStylePrice = TextButton.TextButtonStyle().apply {
            // Use snapshot for background
            val bg = SnapshotUtils.createSnapshot(ScreenLayout.priceButtonWidth, ScreenLayout.priceButtonHeight, Color.valueOf(ResourcesManager.instance.theme.dimColor))
            up = bg
            font = ResourcesManager.instance.theme.smallFont()
            fontColor = Color.BLACK
        }

        txtBtnStylePriceUnlocked = TextButton.TextButtonStyle().apply {
            // Use snapshot for background
            val bg = SnapshotUtils.createSnapshot(ScreenLayout.priceButtonWidth, ScreenLayout.priceButtonHeight, Color.valueOf(ResourcesManager.instance.theme.accentColor))
            up = bg
            font = ResourcesManager.instance.theme.smallFont()
            // Copies the black font color of txtBtnStylePrice, so txtBtnStylePrice must be built
            // first.
            fontColor = txtBtnStylePrice.fontColor
        }
    }

    /**
     * Turns a price button into a check mark: it empties the price text, swaps in the unlocked
     * style, appends a new check image as another cell of the button's table and makes button and
     * label ignore touches. An item with no entry in the maps is skipped through the safe calls.
     */
    private fun markPurchased(item: ShopItem) {
        DebugLog.log { "markPurchasedItems $item" }

        buttons[item]?.apply {
            label?.setText("")
            setStyle(txtBtnStylePriceUnlocked)

            // disable current action
            // add image of check mark
            val okRegionImage = createCheckIcon()
            align(Align.center)
            add(okRegionImage)

            touchable = Touchable.disabled
        }
        labels[item]?.touchable = Touchable.disabled
    }

    /**
     * Hides first and then reports. onUnlockedStatusResult is lateinit, so this throws if it runs
     * before show has stored a listener.
     */
    private fun notifyUnlockedStatus() {
        hideDialog()

        val size = unlockedItems.size
        if (size > 0) {
            // Passes the class's own HashSet rather than a copy, so a listener that keeps it sees
            // any later additions.
            onUnlockedStatusResult.onUnlockedStatus(true, unlockedItems)
        } else {
            onUnlockedStatusResult.onUnlockedStatus(false, null)
        }
    }

    /**
     * Opens the contacts dialog over the shop and passes openShopState as its callback, which sets
     * the overlay type back to SHOP.
     */
    private fun showContactsDialog() {
        val contactsDialog = ContactsDialog()
        contactsDialog.show(SceneManager.instance.stage) { openShopState() }
    }

    private fun openShopState() {
        SceneManager.instance.setOverlayType(SceneManager.PopupType.SHOP)
    }

    private fun buyFullVersion() {
        // Only starts the purchase; this class handles the outcome in onPurchaseResult and
        // onPurchased.
        ServiceManager.instance.serviceApi.purchase(ShopItem.full_version)
    }

    private fun buyNoAds() {
        ServiceManager.instance.serviceApi.purchase(ShopItem.no_ads)
    }

    private fun buyUnlockAllBoards() {
        ServiceManager.instance.serviceApi.purchase(ShopItem.unlock_all_boards)
    }

    private fun buyHitAndUndo() {
        ServiceManager.instance.serviceApi.purchase(ShopItem.unlock_hit_and_undo)
    }

    private fun buyUnlockXoSets() {
        ServiceManager.instance.serviceApi.purchase(ShopItem.unlock_all_xo_sets)
    }

    /**
     * Prices for items without a button are ignored. Each price text is run through formatPrice,
     * and the label is invalidated so the next layout measures the new text.
     */
    private fun setPrices(itemPrices: Map<ShopItem, String>) {
        DebugLog.log { "ShopDialog setPrices" }

        for ((item, priceString) in itemPrices) {
            val priceStringFormatted = formatPrice(priceString)
            DebugLog.log { "ShopDialog setPrices [$item] = [$priceStringFormatted]" }

            buttons[item]?.label?.setText(priceStringFormatted)
            buttons[item]?.label?.invalidate()
        }
    }

    /**
     * Order matters: the dialog registers as the SHOP popup, asks for owned purchases and shop
     * data, and only then lays out and shows itself on the stage.
     */
    private fun showDialog() {
        DebugLog.log { "ShopDialog start show" }

        // popup settings
        SceneManager.instance.setOverlayType(SceneManager.PopupType.SHOP)
        SceneManager.instance.setPopup(this)

        ServiceManager.instance.serviceApi.refreshPurchases()
        // The store hands its prices only to an open shop, so they are asked for on every open too
        ServiceManager.instance.serviceApi.prepareShop()
        // Lays out before show so the table has its sizes on the first drawn frame.
        dialog.layout()
        dialog.show(SceneManager.instance.stage)
    }

    /**
     * The check's callback goes through showFromWorkerDialog, which runs showDialog via
     * Gdx.app.postRunnable rather than directly.
     */
    private fun checkNetworkThenShow() {
        // The callback only decides: on success it goes through showFromWorkerDialog, on failure
        // it posts a "no network" toast, and the dialog is not shown.
        ServiceManager.instance.serviceApi.checkNetwork { check ->
            if (check) showFromWorkerDialog()
            else showErrorMessage("error_no_network")
        }
    }

    /**
     * Replaces a leading currency code with its symbol.
     */
    private fun replaceCurrencySymbol(string: String): String {

        // CAD, AUD, NZD and SGD map to the same "$" as USD, so those prices can't be told apart
        // once replaced.
        val map = mapOf(
                "USD" to "$", // United States
                "EUR" to "€", // European Union (Austria, Belgium, Finland, France, Germany, etc.)
                "GBP" to "£", // United Kingdom
                "RUB" to "₽", // Russia
                "UAH" to "₴", // Ukraine
                "ILS" to "₪", // Israel
                "BRL" to "R$", // Brazil
                "CAD" to "$", // Canada
                "AUD" to "$", // Australia
                "INR" to "₹", // India
                "NZD" to "$", // New Zealand
                "PKR" to "₨", // Pakistan
                "SGD" to "$", // Singapore
                "KZT" to "₸", // Kazakhstan
                "MXN" to "MX$" // Mexico
        )

        var final = ""
        // Every key is checked; since all keys are distinct three-letter codes, at most one can be
        // a prefix. String.replace swaps every occurrence of the code, not only the leading one,
        // so "USD 5" becomes "$ 5".
        map.map { (k, v) ->
            if (string.startsWith(k)) {
                final = string.replace(k, v)
            }
        }
        // final stays empty when no code matched, and then the input comes back unchanged.
        if (final.isNotEmpty()) {
            return final
        }
        return string
    }

    private fun showFromWorkerDialog() {
        // Runs showDialog on the render thread at the start of a later frame, not inside the
        // network callback.
        Gdx.app.postRunnable { showDialog() }
    }

    /**
     * Adds one three-cell table row: icon, label, price in left-to-right layouts, and price,
     * label, icon in right-to-left ones. When visible is true, a new check icon takes the price
     * cell, so the price button stays in the buttons map but is not added to the table.
     */
    private fun addRow(icImg: Image, icLbl: Label, icPrice: TextButton, rowIndex: Int, visible: Boolean) {

        // Only the first row (index 0) gets no top padding. Every other index, rowCount - 1
        // included, gets shopRowGap, so the indexes 2, 1, 1 and 3 passed in all space the same.
        val topPad = if (rowIndex == 0) {
            0f
        } else if (rowIndex == rowCount - 1) {
            ScreenLayout.shopRowGap
        } else {
            ScreenLayout.shopRowGap
        }

        DebugLog.log { "ShopDialog createRow: icImg w=${icImg.width}, h=${icImg.height}" }

        // The right-to-left branch mirrors the cell order, and outer and inner paddings swap sides
        // to match.
        if (Localizer.isRtl()) {

            if (visible) {
                val checkIcon = createCheckIcon()
                dialog.contentTable.add(checkIcon).padTop(topPad).padLeft(padding).padRight(ScreenLayout.shopCellGap).width(checkIcon.width).height(checkIcon.height)
            } else {
                dialog.contentTable.add(icPrice).padTop(topPad).padLeft(padding).padRight(ScreenLayout.shopCellGap).width(icPrice.width).height(icPrice.height)
            }

            // Labels that contain right-to-left text get an explicit height of 1.5 times the icon
            // height; other labels keep their own preferred height.
            if (Localizer.containsRtl(icLbl.text.toString())) {
                //  2 Content
                dialog.contentTable.add(icLbl).padTop(topPad).padRight(ScreenLayout.shopCellGap).width(itemTextWidth).height(icImg.height * 1.5f)
            } else {
                dialog.contentTable.add(icLbl).padTop(topPad).padRight(ScreenLayout.shopCellGap).width(itemTextWidth)
            }

            //  3 Icon
            dialog.contentTable.add(icImg).padTop(topPad).padRight(padding).width(icImg.width).height(icImg.height).row()
        } else {
            //  Icon
            dialog.contentTable.add(icImg).padTop(topPad).padLeft(padding).width(icImg.width).height(icImg.height)
            //  Content
            dialog.contentTable.add(icLbl).padTop(topPad).padLeft(ScreenLayout.shopCellGap).width(itemTextWidth)
            // In left-to-right layouts a visible row's label also stops taking touches, so tapping
            // it can't start a purchase; the right-to-left branch does not do this.
            if (visible) {
                val checkIcon = createCheckIcon()
                dialog.contentTable.add(checkIcon).padTop(topPad).padLeft(ScreenLayout.shopCellGap).padRight(padding).width(checkIcon.width).height(checkIcon.height).row()
                icLbl.touchable = Touchable.disabled
            } else {
                dialog.contentTable.add(icPrice).padTop(topPad).padLeft(ScreenLayout.shopCellGap).padRight(padding).width(icPrice.width).height(icPrice.height).row()
            }
        }
    }

    /**
     * Price buttons
     */
    private fun createPriceButton(
            text: String,
            action: () -> Unit
    ): TextButton {

        // The text passed in shows until onPricesSet writes a price. Transform is on and the
        // origin centered, so the pulse scales the button about its middle; a Group draws its
        // scale only when transform is on.
        val button = TextButton(text, txtBtnStylePrice).apply {
            setWidth(ScreenLayout.priceButtonWidth.toFloat())
            setHeight(ScreenLayout.priceButtonHeight.toFloat())
            setTransform(true)
            setOrigin(Align.center)
            label.setFontScale(FontScales.buttonFontScale)
        }

        // Acts on touchDown, so the purchase starts on press, not on release. Returning true tells
        // the stage this listener handled the touch.
        button.addListener(object : InputListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, mouseButton: Int): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(button)
                action()
                return true
            }
        })

        return button
    }


    /**
     * Label that opens the contacts dialog
     */
    private fun createContactLabel(): Label {

        // Translated text, centered and wrapped except in right-to-left layouts; any press opens
        // the contacts dialog.
        val text = Localizer.translate("for_questions_contact_us")
        val label = Label(text, txtStyleMain).apply {

            setFontScale(FontScales.contactFontScale)
            setWrap(!Localizer.isRtl())
            setAlignment(Align.center)
            setOrigin(Align.center)
        }

        // The override does not call ClickListener's own touchDown, so the action fires at once on
        // press.
        label.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(label)
                showContactsDialog()
                return true
            }
        })
        return label
    }


    /**
     * The action runs on any press of the label, the same one as the row's icon and price button.
     * In right-to-left layouts the text is pre-wrapped by getWrappedString with 15, because label
     * wrapping is turned off there.
     */
    private fun createItemLabel(resKey: String, action: () -> Unit): Label {
        // RTL text goes through getWrappedString, and wrap is turned off for RTL.
        val translatedKey = if (Localizer.isRtl()) {
            Localizer.getWrappedString(resKey, 15)
        } else {
            Localizer.translate(resKey)
        }

        val label = Label(translatedKey, txtStyleItem).apply {
            setFontScale(FontScales.itemFontScale)
            setWrap(!Localizer.isRtl())
            setAlignment(if (Localizer.isRtl()) Align.right else Align.left)
        }

        label.addListener(object : ClickListener() {
            override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                SoundManager.instance.playMenuClick()
                SnapshotUtils.pulseActor(label)
                action()
                return true
            }
        })
        return label
    }

    /**
     * Returns a new Image on each call, because one scene2d actor can have only one parent and
     * several rows and buttons each need their own check.
     */
    private fun createCheckIcon(): Image {

        return Image(ResourcesManager.instance.okRegion).apply {
            setSize(ScreenLayout.checkIconWidth.toFloat(), ScreenLayout.checkIconHeight.toFloat())
            setOrigin(Align.center)
        }
    }


    /**
     * Pressing the close icon closes the shop and reports the unlocked items through
     * notifyUnlockedStatus.
     */
    private fun createCloseIcon(): Image {

        return Image(ResourcesManager.instance.shopCloseTexture).apply {
            setSize(ScreenLayout.closeIconSize.toFloat(), ScreenLayout.closeIconSize.toFloat())
            setOrigin(Align.center)

            addListener(object : ClickListener() {
                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    SoundManager.instance.playMenuClick()
                    SnapshotUtils.pulseActor(this@apply)
                    notifyUnlockedStatus();
                    return true
                }
            })
        }
    }

    /**
     * Second way into the contacts dialog, next to the contact label in the bottom row.
     */
    private fun createEmailIcon(): Image {

        return Image(ResourcesManager.instance.emailRegion).apply {
            setSize(ScreenLayout.emailIconWidth.toFloat(), ScreenLayout.emailIconHeight.toFloat())
            setOrigin(Align.center)

            addListener(object : ClickListener() {
                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    SoundManager.instance.playMenuClick()
                    SnapshotUtils.pulseActor(this@apply)
                    showContactsDialog()
                    return true
                }
            })
        }
    }

    /**
     * The row icon, sized shopIconSize square, runs the same purchase action as its label and
     * price button.
     */
    private fun createActionIcon(iconRegion: TextureRegion, action: () -> Unit): Image {

        return Image(iconRegion).apply {
            setSize(ScreenLayout.shopIconSize, ScreenLayout.shopIconSize)
            setOrigin(Align.center)

            addListener(object : ClickListener() {
                override fun touchDown(event: InputEvent, x: Float, y: Float, pointer: Int, button: Int): Boolean {
                    SoundManager.instance.playMenuClick()
                    SnapshotUtils.pulseActor(this@apply)
                    action()
                    return true
                }
            })
        }
    }


    /** Lifecycle */

    fun disposeDialog() {
        // Clears and detaches the actors before the divider and shop atlas are released;
        // afterwards buildDialog must run again before another show.
        dialog.clear()
        dialog.remove()
        dividerLine.dispose()
        ResourcesManager.instance.disposeShopAtlas()
    }

    /**
     * Loads the shop atlas, which disposeDialog releases, and builds the styles before any actor.
     * It then fills three tables: the title with the close icon, the content with status, item
     * rows, divider and full-version row, and the buttons with the contact row.
     */
    fun buildDialog() {

        ResourcesManager.instance.loadShopAtlas()

        initStyles()

        // Fills its parent; the title label is removed, so the title table holds only the close
        // icon.
        dialog = Dialog("", ResourcesManager.instance.createBlackSkin(), "default").apply {
            setWidth(ScreenLayout.referenceWidth.toFloat())
            setHeight(ScreenLayout.referenceHeight.toFloat())
            align(Align.center)
            setFillParent(true);
            titleLabel.remove()
            titleTable.top()
            contentTable.center()
            buttonTable.bottom()
        }


        DebugLog.log { "ShopDialog init: ROW_ITEM_TXT_W = $itemTextWidth" }

        initStatusLabel()

        val isRtl = Localizer.isRtl()

        //  1 Top Status
        val closeIcon = createCloseIcon()
        // RTL uses shopRowGap below the status label; other layouts use 1.5 times that.
        val bottomPad = if (isRtl) ScreenLayout.shopRowGap else ScreenLayout.shopRowGap * 1.5f

        // Place close icon at right of title
        dialog.titleTable.add(closeIcon).align(Align.right).padRight(ScreenLayout.dialogPadding).padTop(ScreenLayout.getTitleGap() + ScreenLayout.dialogPadding).width(ScreenLayout.closeIconSize.toFloat()).height(ScreenLayout.closeIconSize.toFloat()).row()
        // Spans the three row columns; its width is contentWidth minus 20, capped at contentWidth.
        dialog.contentTable.add(txtStatusTitle).width(contentWidth - 20).maxWidth(contentWidth).colspan(3).center().padBottom(bottomPad).row()

        //  2 Content Row 1
        buttons[ShopItem.no_ads] = createPriceButton("price") { buyNoAds() }
        labels[ShopItem.no_ads] = createItemLabel("remove_ads") { buyNoAds() }
        // getValue can't throw here because both entries were put in on the two lines above.
        addRow(createActionIcon(ResourcesManager.instance.noAdsInGameRegion) { buyNoAds() }, labels.getValue(ShopItem.no_ads), buttons.getValue(ShopItem.no_ads), 0, FeatureFlags.showNoAdsRow)
        //  2 Content Row 2
        buttons[ShopItem.unlock_all_boards] = createPriceButton("price") { buyUnlockAllBoards() }
        labels[ShopItem.unlock_all_boards] = createItemLabel("shop_unlock_boards") { buyUnlockAllBoards() }
        addRow(createActionIcon(ResourcesManager.instance.shopBoardRegion) { buyUnlockAllBoards() }, labels.getValue(ShopItem.unlock_all_boards), buttons.getValue(ShopItem.unlock_all_boards), 2, FeatureFlags.showBoardsRow)

        //   Content Row 3
        buttons[ShopItem.unlock_all_xo_sets] = createPriceButton("price") { buyUnlockXoSets() }
        labels[ShopItem.unlock_all_xo_sets] = createItemLabel("shop_unlock_xo_sets") { buyUnlockXoSets() }
        addRow(createActionIcon(ResourcesManager.instance.xoSetRegion) { buyUnlockXoSets() }, labels.getValue(ShopItem.unlock_all_xo_sets), buttons.getValue(ShopItem.unlock_all_xo_sets), 1, FeatureFlags.showXoSetsRow)

        //   Content Row 4
        buttons[ShopItem.unlock_hit_and_undo] = createPriceButton("price") { buyHitAndUndo() }
        labels[ShopItem.unlock_hit_and_undo] = createItemLabel("shop_unlock_hint_and_undo") { buyHitAndUndo() }
        addRow(createActionIcon(ResourcesManager.instance.hintUndoRegion) { buyHitAndUndo() }, labels.getValue(ShopItem.unlock_hit_and_undo), buttons.getValue(ShopItem.unlock_hit_and_undo), 1, FeatureFlags.showHintRow)

        // Divider between feature rows and full version
        dividerLine = ColorBlock(0f, 0f, ScreenLayout.referenceWidth*0.9f, 6f, Color.valueOf(ResourcesManager.instance.theme.dividerColor))
        // Spans all three columns at 90 percent of the reference width and 6 high, with shopRowGap
        // above it.
        dialog.contentTable.add(dividerLine).colspan(3).width(ScreenLayout.referenceWidth*0.9f).height(6f).padTop(ScreenLayout.shopRowGap).row()

        //   Content Row 5
        buttons[ShopItem.full_version] = createPriceButton("price") { buyFullVersion() }
        labels[ShopItem.full_version] = createItemLabel("shop_full_version") { buyFullVersion() }.apply { color = Color.valueOf(ResourcesManager.instance.theme.neutralColor) }
        val buyFullImg = createActionIcon(ResourcesManager.instance.buyFullRegion) { buyFullVersion() }
        // Endless pulse: scale down to 0.9 over one second, back to 1.0 over the next, a
        // two-second cycle about the center origin set in createActionIcon.
        buyFullImg.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(0.9f, 0.9f, 1.0f, Interpolation.linear), Actions.scaleTo(1.0f, 1.0f, 1.0f, Interpolation.linear))))
        // Index 3 is rowCount - 1, which addRow pads the same as the other non-zero rows.
        addRow(buyFullImg, labels.getValue(ShopItem.full_version), buttons.getValue(ShopItem.full_version), 3, FeatureFlags.showFullVersionRow);

        // 3 Bottom Row ( Close,   Link )
        val contactLabel = createContactLabel()
        val emailImg = createEmailIcon()
        // The contact label takes whatever width the email icon (emailIconWidth wide) leaves.
        val widthCol2 = contentWidth - emailImg.width

        // The contact label's column takes contentWidth minus the email icon's width, so the two
        // cells together are the width of the content.
        dialog.buttonTable.width = contentWidth
        dialog.buttonTable.center()

        if (Localizer.isRtl()) {
            dialog.buttonTable.add(emailImg).width(emailImg.width).height(emailImg.height)
            dialog.buttonTable.add(contactLabel).width(widthCol2).row()
        } else {
            dialog.buttonTable.add(contactLabel).width(widthCol2)
            dialog.buttonTable.add(emailImg).width(emailImg.width).height(emailImg.height).row()
        }
        // Lifts the bottom row by panelTop.
        dialog.buttonTable.padBottom(ScreenLayout.panelTop.toFloat())

        // Any key-down event reaching the dialog, not just one key, closes the shop. cancel()
        // stops the event from going on to other listeners, so the return value of false makes no
        // difference.
        dialog.addListener(object : EventListener {
            override fun handle(event: Event?): Boolean {
                if (event is InputEvent) {
                    if (event.type == InputEvent.Type.keyDown) {
                        SoundManager.instance.playMenuClick()
                        event.cancel()
                        notifyUnlockedStatus()
                        return false
                    }
                }
                return false
            }
        })
        // Lays out once after all rows are in, so the first show starts from computed sizes.
        dialog.layout()
    }

    /**
     * The listener is stored before the network check, so it is set even when the dialog does not
     * open. Depends on buildDialog having run.
     */
    fun show(listener: UnlockStatusListener) {
        onUnlockedStatusResult = listener
        checkNetworkThenShow()
    }

    /** The callers' names for show: each opens the shop, and closing it hands back the unlocked items. */
    fun setOnClosed(listener: (Boolean, Set<ShopItem>?) -> Unit) = show(object : UnlockStatusListener {
        override fun onUnlockedStatus(unlocked: Boolean, items: Set<ShopItem>?) = listener(unlocked, items)
    })

    /**
     * Same as setOnClosed.
     */
    fun setResultListener(listener: (Boolean, Set<ShopItem>?) -> Unit) = setOnClosed(listener)

    /** The main menu takes the unlocked items as their store product ids. */
    fun setResultCallback(callback: ResultCallback) =
        setOnClosed { unlocked, items -> callback.onResult(unlocked, items?.map { it.name }?.toSet()) }

    /**
     * A fun interface, so callers can pass a lambda.
     */
    fun interface ResultCallback {
        fun onResult(unlocked: Boolean, products: Set<String>?)
    }

    /** ShopListener Callbacks */

    override fun onPurchased(purchasedItems: Set<ShopItem>) {
        // Marks each reported item as bought but does not add it to unlockedItems, so items
        // reported only here are not in the set the close listener gets.
        for (item in purchasedItems) {
            markPurchased(item)
        }
        dialog.layout()
    }

    /**
     * UPDATE_REQUIRED and NOT_SUPPORTED put the red "old store" message in the status line. Any
     * other status clears a message shown earlier. Both branches do nothing when the label has no
     * parent, as after disposeDialog cleared the dialog's children.
     */
    @Suppress("RegExpSimplifiable")
    override fun onStartResult(state: StartState) {
        DebugLog.log { "ShopDialog: onStartResult, state=$state" }

        when (state.status) {
            StartStatus.UPDATE_REQUIRED, StartStatus.NOT_SUPPORTED -> {

                if (!txtStatusTitle.hasParent()) {
                    return
                }

                val msg = if (Localizer.isRtl()) {
                    Localizer.getWrappedString("error_online_access_old_google_play", 30)
                } else {
                    Localizer.translate("error_online_access_old_google_play")
                }
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.instance.theme.errorColor))
                txtStatusTitle.setText(msg)
                txtStatusTitle.setAlignment(Align.center)
            }

            else -> {
                // Nothing to clear, so it returns early and skips the layout.
                if (txtStatusTitle.text.isNullOrEmpty()) {
                    return
                }

                if (!txtStatusTitle.hasParent()) {
                    return
                }

                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.instance.theme.neutralColor))
                txtStatusTitle.setText("")
                txtStatusTitle.setAlignment(Align.center)
            }
        }
        dialog.layout()
    }

    /**
     * Fetch status is ignored.
     */
    override fun onFetchStatus(fetchStatus: FetchStatus) {}

    /**
     * Lays out again because formatted prices can change the button label sizes.
     */
    override fun onPricesSet(itemPrices: Map<ShopItem, String>) {
        setPrices(itemPrices)
        dialog.layout()
    }


    /**
     * Writes a status message for each result. SUCCEED marks the bought item, and all five items
     * when it is the full version, but adds only the reported item itself to unlockedItems. A null
     * item updates only the text. Any other result leaves the label alone, but the layout still
     * runs.
     */
    override fun onPurchaseResult(purchaseResult: PurchaseResult, item: ShopItem?) {
        // Explicitly handle each known status
        when (purchaseResult) {
            PurchaseResult.SUCCEED -> {
                val msg: String
                if (Localizer.isRtl()) {
                    msg = Localizer.getWrappedString("thanks_for_purchase", 30)
                    txtStatusTitle.setAlignment(Align.right)
                } else {
                    msg = Localizer.translate("thanks_for_purchase")
                    txtStatusTitle.setAlignment(Align.center)
                }
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.instance.theme.accentColor))
                txtStatusTitle.setText(msg)

                item?.let {
                    // Full version unlocks every item
                    if (it == ShopItem.full_version) {
                        markPurchased(ShopItem.full_version)
                        markPurchased(ShopItem.no_ads)
                        markPurchased(ShopItem.unlock_all_xo_sets)
                        markPurchased(ShopItem.unlock_hit_and_undo)
                        markPurchased(ShopItem.unlock_all_boards)
                    } else {
                        markPurchased(it)
                    }
                    // register unlocked
                    unlockedItems.add(it)
                }
            }

            // Besides the red status line, a toast shows the same no-network message.
            PurchaseResult.NETWORK_ERROR->{
                val msg: String
                if (Localizer.isRtl()) {
                    msg = Localizer.getWrappedString("error_no_network", 30)
                } else {
                    msg = Localizer.translate("error_no_network")
                }
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.instance.theme.errorColor))
                txtStatusTitle.setText(msg)
                txtStatusTitle.setAlignment(if (Localizer.isRtl()){Align.right } else{Align.left })
                showErrorMessage("error_no_network")
            }


            // Cancelled and pending purchases both get the neutral prompt to complete the
            // purchase.
            PurchaseResult.CANCELLED,
            PurchaseResult.PENDING-> {
                val msg: String
                if (Localizer.isRtl()) {
                    msg = Localizer.getWrappedString("shop_complete_purchase", 30)
                } else {
                    msg = Localizer.translate("shop_complete_purchase")
                }
                txtStatusTitle.setColor(Color.valueOf(ResourcesManager.instance.theme.neutralColor))
                txtStatusTitle.setText(msg)
                txtStatusTitle.setAlignment(if (Localizer.isRtl()){Align.right } else{Align.left })
            }

          // Unlike the other branches, this message is not pre-wrapped in right-to-left layouts.
          PurchaseResult.FAILED,
          PurchaseResult.UNKNOWN_ERROR-> {

              txtStatusTitle.setColor(Color.valueOf(ResourcesManager.instance.theme.errorColor))
              txtStatusTitle.setText(Localizer.translate("error_occured"))
              txtStatusTitle.setAlignment(Align.center)
            }

            else -> {}
        }

        // Force immediate layout update
        dialog.layout()
    }

    /**
     * The toast is also posted through Gdx.app.postRunnable.
     */
    private fun showErrorMessage(resId: String) {
        // Showing the toast is deferred to a later frame on the render thread.
        Gdx.app.postRunnable {
            showLocalizedMessage(resId)
        }
    }


    /**
     * Arabic and Farsi translate the key and wrap the text with wrapText(msg, 28, false). Other
     * right-to-left languages use getWrappedString(resId, 28), and left-to-right text is
     * translated as is. The result becomes a toast on the scene stage.
     */
    private fun showLocalizedMessage(resId: String) {
        // show short message
        val shortMsg = if (Localizer.isRtl()) {
            if (Localizer.getLanguage() == Localizer.Language.AR) {
                val msg = Localizer.translate(resId)
                Localizer.wrapText(msg, 28, false)
            } else if (Localizer.getLanguage() == Localizer.Language.FA) {
                val msg = Localizer.translate(resId)
                Localizer.wrapText(msg, 28, false)
            } else {
                Localizer.getWrappedString(resId, 28)
            }
        } else {
            Localizer.translate(resId)
        }
        ResourcesManager.instance.showToast(SceneManager.instance.stage, shortMsg, 3f)
    }

    /**
     * Splits a price without whitespace into its number part and currency part.
     */
    @Suppress("RegExpSimplifiable")
    private fun reformatPrice(inputString: String): String {
        // Digits, '.', ',' and ' ' count as the number; every other character counts as currency.
        // Each part is rebuilt as the run of its count ending at its last position, so for "USD5"
        // the currency is positions 0 to 2 and the number is position 3, giving "5 USD".
        val charactersToCount = charArrayOf('.', ',', ' ')
        var charCount = 0
        var numberCount = 0
        var lastNumberPosition = 0

        val stringLength = inputString.length
        var lastCharPosition = 0

        for (i in 0..<stringLength) {
            val currentChar = inputString[i]
            if (!currentChar.isDigit() && !charactersToCount.contains(currentChar)) {
                charCount++
                lastCharPosition = i
            } else {
                numberCount++
                lastNumberPosition = i
            }
        }

        var finalString = inputString
        // With no currency characters, as in "35", the input is returned unchanged.
        if (charCount > 0) {
            val numberPart = inputString.substring(lastNumberPosition - numberCount + 1, lastNumberPosition + 1)
            val currencyPart = inputString.substring(lastCharPosition - charCount + 1, lastCharPosition + 1)

            finalString = "$numberPart $currencyPart"
        }
        return finalString
    }

    companion object {
        /**
         * Removes a ".00" or ",00" fraction from a price.
         */
        @Suppress("RegExpSimplifiable")
        private fun stripDecimalZeros(price: String, removeCents: Boolean): String {
            // removeCents true selects the ".00" form, false the ",00" form. The split uses the
            // text as a literal, not a regex. With one occurrence, the text before it is kept and
            // the text after it is added with a space in front unless it already has one:
            // "5.00USD" becomes "5 USD", "10.00" becomes "10".
            val builder = StringBuilder()
            val s = price.split(if (removeCents) ".00" else ",00")
            return if (s.size == 2) {
                builder.append(s[0])
                with(s[1]) {
                    if (isNotEmpty()) {
                        builder.append(if (!contains(" ")) " $this" else this)
                    }
                }
                builder.toString()
            } else if (s.size == 3) {
                if (price.startsWith(if (removeCents) ".00 " else ",00 ")) {
                    price.replace(if (removeCents) ".00 " else ",00 ", "")
                } else {
                    // cents at the end => 0,00 some currency
                    if (price.endsWith(if (removeCents) ".00" else ",00")) {
                        builder.append(price.substring(0, price.length - 3)).toString()
                        // Returns the first three-character cut of the price made on the line
                        // above.
                        builder.toString()
                    } else {
                        price
                    }
                }
            } else {
                //  ex 12,45 some currency
                price
            }
        }
    }
}
