/*
 * Keeps theme colours in two layers. The subclass's init methods fill the palette, and apply
 * copies palette entries into the role fields that scenes read. Roles hold the same String or
 * Color references as the palette, so they change only when apply runs again. refresh and every
 * setup method just rerun apply. Fonts, textures, alpha values and the shadow offset come from the
 * abstract accessors, and apply does not touch them.
 */
package app.layout;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;

import app.settings.GameSettings;

/**
 * The theme every scene and dialog draws with (ResourcesManager.theme, built by ThemeFactory). A
 * subclass fills the palette in its init*Colors methods and names the fonts and textures; apply()
 * runs those and derives from the palette the colours the scenes and dialogs read. Colours are hex
 * strings for Color.valueOf unless typed Color. Fonts come from ResourcesManager.
 */
public abstract class Theme {

    // Palette, filled by the subclass
    public String hudHighlightColor, hudLabelColor, hudAccentColor, hudValueColor, hudSuccessColor, hudTitleColor,
            hudSecondaryAccentColor, hudTextColor;
    public String boardGridColor, boardLineColor, boardCursorColor, boardHintColor, boardShadowColor,
            boardHighlightColor, boardDarkColor, boardLightColor, boardWinColor, boardSelectedColor, boardTextColor,
            boardLossColor, boardAccentColor, boardPositiveColor, boardNegativeColor;
    /**
     * apply copies neither symbol colour into a role field, so whoever needs the symbol colours
     * reads these fields directly.
     */
    public String crossColor, noughtColor;
    public String scoreEmphasisColor, scoreTextColor, scoreValueColor, scoreBestColor;
    public String menuBackgroundColor, menuPanelColor, menuButtonColor, menuButtonPressedColor, menuButtonTextColor,
            menuButtonShadowColor, menuTitleColor, menuOutlineColor, menuDisabledColor, menuSubtitleColor,
            menuLabelColor, menuHighlightColor, menuTextColor;
    public String dialogBackgroundColor, dialogPanelColor, dialogOutlineColor, dialogButtonColor,
            dialogButtonTextColor, dialogSecondaryTextColor, dialogTitleColor, dialogDisabledColor,
            dialogSubtitleColor, dialogLabelColor, dialogPositiveColor, dialogNeutralColor, dialogNegativeColor,
            dialogTextColor;
    public String resultAccentColor, resultLossColor, resultErrorColor, resultWinColor, resultLabelColor,
            resultHighlightColor, resultTextColor;
    /**
     * These stay Color objects; apply passes the same instances to hintMarkerColor and iconColor,
     * so changing an overlay also changes its role.
     */
    public Color negativeOverlayColor, positiveOverlayColor;

    // Read by the scenes and dialogs; apply() sets them from the palette
    public String accentColor, activeIconColor, backgroundColor, boardColor, buttonColor, cancelColor, checkedColor,
            continueColor, dimColor, dividerColor, downFontColorHex, drawColor, errorColor, headerColor,
            hintButtonColor, inactiveIconColor, infoBackgroundColor, infoTextColor, itemColor, labelColor,
            labelColorHex, loadingColor, lockedColor, lossesColor, mainFontColorHex, markerColor, messageColor,
            neutralColor, normalTextColor, noteColor, okColor, popupColor, rankColor, ruleColor,
            secondaryFontColorHex, skipColor, startButtonColor, startColor, startTextColor, statsBackgroundColor,
            statsButtonColor, textColor, tiesColor, titleColor, turnLabelColor, uncheckedColor, unlockedColor,
            vsColor, welcomeColor, winLineColor, winsColor;
    /**
     * Typed Color rather than hex, because each one is the overlay object itself.
     */
    public Color hintMarkerColor, iconColor;

    public abstract BitmapFont titleFont();
    public abstract BitmapFont getSecondaryFont();
    public abstract BitmapFont getLargeFont();
    public abstract BitmapFont buttonFont();
    public abstract BitmapFont comboFont();
    public abstract BitmapFont getFont();
    public abstract BitmapFont getTooltipFont();
    public abstract BitmapFont smallFont();
    public abstract BitmapFont iconFont();
    public abstract String[] getBackgrounds();
    public abstract String getBlockTexture();
    public abstract String getFlagRegionName(GameSettings.BoardStyle style);
    public abstract Color backgroundColor();
    public abstract Color getBannerColor();
    public abstract float boardAlpha();
    public abstract float getShadowOffset();
    public abstract float backgroundAlpha();
    public abstract void initHudColors();
    public abstract void initBoardColors();
    public abstract void initScoreColors();
    public abstract void initMenuColors();
    public abstract void initDialogColors();
    public abstract void initResultColors();

    /**
     * Fills the palette (the symbol colours follow the selected set) and sets the scene colours
     * from it.
     */
    public void apply() {
        // All six init calls run before any copy, so every role reads this call's palette. A
        // palette field that no init method sets keeps its previous value, which is null on the
        // first run.
        initHudColors();
        initBoardColors();
        initScoreColors();
        initMenuColors();
        initDialogColors();
        initResultColors();

        // HUD and board roles. Several roles share one palette entry; for example,
        // inactiveIconColor and lockedColor both take menuDisabledColor.
        accentColor = hudAccentColor;
        vsColor = hudHighlightColor;
        drawColor = hudLabelColor;
        continueColor = hudSuccessColor;
        turnLabelColor = hudTitleColor;
        messageColor = hudTextColor;
        activeIconColor = hudValueColor;
        inactiveIconColor = menuDisabledColor;
        headerColor = menuSubtitleColor;
        hintButtonColor = boardHintColor;
        boardColor = boardLightColor;
        markerColor = boardCursorColor;
        winLineColor = boardWinColor;
        popupColor = scoreValueColor;
        rankColor = scoreBestColor;
        hintMarkerColor = positiveOverlayColor;
        iconColor = negativeOverlayColor;

        // Menu roles. menuButtonTextColor feeds mainFontColorHex, normalTextColor and
        // startTextColor alike, while startButtonColor takes a HUD colour instead of a menu one.
        backgroundColor = menuPanelColor;
        labelColor = menuTextColor;
        labelColorHex = menuLabelColor;
        mainFontColorHex = menuButtonTextColor;
        secondaryFontColorHex = menuSubtitleColor;
        downFontColorHex = menuHighlightColor;
        normalTextColor = menuButtonTextColor;
        startTextColor = menuButtonTextColor;
        lockedColor = menuDisabledColor;
        unlockedColor = menuButtonColor;
        startButtonColor = hudSecondaryAccentColor;
        skipColor = menuHighlightColor;
        startColor = menuHighlightColor;
        ruleColor = menuTextColor;
        titleColor = menuTitleColor;
        welcomeColor = menuLabelColor;
        statsButtonColor = menuButtonColor;
        statsBackgroundColor = menuPanelColor;
        // Info and tally roles: winsColor and lossesColor come from the result palette, but
        // tiesColor comes from the dialog palette.
        infoBackgroundColor = dialogBackgroundColor;
        infoTextColor = dialogTextColor;
        winsColor = resultWinColor;
        tiesColor = dialogNeutralColor;
        lossesColor = resultLossColor;

        // Dialog roles; checkedColor shares okColor's entry, and uncheckedColor shares
        // loadingColor's entry.
        buttonColor = dialogButtonColor;
        okColor = dialogPositiveColor;
        checkedColor = dialogPositiveColor;
        cancelColor = dialogNegativeColor;
        uncheckedColor = dialogDisabledColor;
        loadingColor = dialogDisabledColor;
        neutralColor = dialogNeutralColor;
        dimColor = dialogSecondaryTextColor;
        noteColor = dialogSecondaryTextColor;
        dividerColor = dialogSubtitleColor;
        itemColor = dialogLabelColor;
        textColor = dialogTextColor;
        // The only role taken from resultErrorColor.
        errorColor = resultErrorColor;
    }

    /** Called after the background or the set changes. */
    public void refresh() {
        // Reruns the init methods, so a subclass that reads the current set or background there
        // picks up the change.
        apply();
    }

    /**
     * Each setup method is the same full apply, so a subclass can override one of them to change a
     * single scene's colours.
     */
    public void setupMainMenu() {
        apply();
    }

    public void setupPreGame() {
        apply();
    }

    public void setupGame() {
        apply();
    }

    public void setupOnlineMultiplayer() {
        apply();
    }

    public void setupProfile() {
        apply();
    }

    public void setupAgeChoice() {
        apply();
    }

    /**
     * Parses the hex into a new Color on each call, so apply must have set menuPanelColor first.
     */
    public Color panelColor() {
        return Color.valueOf(menuPanelColor);
    }
}
