/*
 * Supplies one concrete theme: fonts from the shared ResourcesManager, hex color strings for HUD,
 * board, score, menu, dialog and result elements, and background and block choices driven by
 * GameSettings. getBlockTexture and boardAlpha read the current background index and board style
 * on every call, so their results follow settings changes without any reinitialization. The
 * init*Colors methods write fields declared on Theme, and several pick text colors from isDark.
 * Here isDark always returns false, so those dark branches only take effect in a subclass that
 * overrides it.
 */
package app.layout;

import com.badlogic.gdx.graphics.Color;

import app.manager.ResourcesManager;
import app.settings.GameSettings;

import com.badlogic.gdx.graphics.g2d.BitmapFont;

public class DefaultBlockTheme extends Theme {

    @Override
    public BitmapFont titleFont() {
        return getFont();
    }

    @Override
    public String[] getBackgrounds() {
        // Array position is the background index read by getBlockTexture and boardAlpha, so
        // reordering entries changes which texture and border alpha each background gets. Valid
        // indices are 0 to 14, and a new array is built on every call.
        return new String[] {
            "background_0.jpg", "background_1.jpg", "background_2.png", "background_3.jpg",
            "background_4.jpg", "background_5.png", "background_6.jpg", "background_7.jpg",
            "background_8.jpg", "background_9.jpg", "background_10.jpg", "background_11.jpg",
            "background_12.jpg", "background_13.jpg", "background_14.jpg"
        };
    }

    @Override
    public String getBlockTexture() {
        // The index is a position in the getBackgrounds array. With the BLACK style, index 2 or
        // 12, or any index outside 0 to 14, falls to the default and yields "block_gray". Every
        // style other than BLACK gets "block_white" whatever the index.
        int i = GameSettings.getInstance().getBackgroundIndex();
        GameSettings.BoardStyle boardStyle = GameSettings.getInstance().getBoardStyle();
        if (boardStyle == GameSettings.BoardStyle.BLACK) {
            return switch (i) {
                case 0, 1, 3, 6, 9, 14 -> "block_black_borders_gray";
                case 4, 5, 7, 8, 10, 11, 13 -> "block_black_borders_white";
                default -> "block_gray";
            };
        } else {
            return "block_white";
        }
    }

    @Override
    public Color backgroundColor() {
        if (isDark()) {
            return new Color(1f, 1f, 1f, 1f); // White background for dark mode
        } else {
            // init is called first so that shadeAlpha is read only after ScreenLayout has been
            // initialized.
            ScreenLayout.init();
            float alpha = ScreenLayout.shadeAlpha;
            return new Color(0f, 0f, 0f, alpha); // Translucent black shade for light mode
        }
    }

    @Override
    public BitmapFont getSecondaryFont() {
        return ResourcesManager.getInstance().secondaryFont;
    }

    @Override
    public float boardAlpha() {
        int i = GameSettings.getInstance().getBackgroundIndex();

        // Adjust opacity for specific backgrounds
        if (GameSettings.getInstance().getBoardStyle() == GameSettings.BoardStyle.WHITE) {
            return 1f; // Full opacity for white theme
        }

        return switch (i) {
            case 4 -> 0.8f;  // 80% opacity
            case 2 -> 0.7f;  // 70% opacity
            case 1 -> 0.6f;  // 60% opacity
            default -> 1f;   // Full opacity for other backgrounds
        };
    }

    @Override
    public String getFlagRegionName(GameSettings.BoardStyle style) {
        return "divider_h4_dark_blue_gray";
    }

    @Override
    public BitmapFont getLargeFont() {
        return getSecondaryFont();
    }

    @Override
    public BitmapFont buttonFont() {
        return getFont();
    }

    @Override
    public BitmapFont comboFont() {
        return ResourcesManager.getInstance().mainFont;
    }

    @Override
    public BitmapFont getFont() {
        return ResourcesManager.getInstance().mainFont;
    }

    @Override
    public Color getBannerColor() {

        // Color.valueOf builds a new Color, so setting its alpha to accentAlpha changes only the
        // instance returned to this caller.
        Color color = Color.valueOf("#14323d");
        color.a = ScreenLayout.accentAlpha;
        return color;
    }

    @Override
    public BitmapFont getTooltipFont() {
        return getFont();
    }

    @Override
    public BitmapFont smallFont() {
        return getFont();
    }

    @Override
    public BitmapFont iconFont() {
        return getFont();
    }

    @Override
    public float getShadowOffset() {
        return 0f;
    }

    @Override
    public float backgroundAlpha() {
        // Light mode reuses ScreenLayout.keyScale as the background alpha, while dark mode draws
        // fully opaque.
        return isDark() ? 1f : ScreenLayout.keyScale;
    }

    @Override
    public void initHudColors() {
        // These assignments overwrite the Theme fields each time the method runs, so calling it
        // again after a mode change refreshes hudTextColor.
        hudHighlightColor = "#eaff00";
        hudLabelColor = "#ffffff";
        hudAccentColor = "#1cacc6";
        hudValueColor = "#eaff00";
        hudSuccessColor = "#15b00a";
        hudTitleColor = "ffffff";
        hudSecondaryAccentColor = "#00849C";
        // Only the text color depends on isDark; every other HUD color is fixed in both modes.
        hudTextColor = isDark() ? "#000000" : "#ffffff";
    }

    @Override
    public void initBoardColors() {
        boardGridColor = "#b4afaf";
        boardLineColor = "#bfbfbf";
        boardCursorColor = "#00f6ff";
        boardHintColor = "#ffd634";
        boardShadowColor = "#000000";
        boardHighlightColor = "#eaff00";
        boardDarkColor = "#363535";
        boardLightColor = "#f9f5f5";
        boardWinColor = "#6afa57";
        boardSelectedColor = "#eaff00";
        boardTextColor = !isDark() ? "#ffffff" : "#000000";
        // Cross and nought colors are copied from the set selected in GameSettings when this runs,
        // so a later change of set needs another call to initBoardColors before it shows here.
        crossColor = GameSettings.getInstance().getSelectedSet().crossColor.colorHex;
        noughtColor = GameSettings.getInstance().getSelectedSet().noughtColor.colorHex;
        boardLossColor = "#9C280E";
        boardAccentColor = "#1cacc6";
        boardPositiveColor = "#57F64C";
        boardNegativeColor = "#EB5837";
        // Each overlay is a fresh Color from valueOf whose alpha is then set to 0.4, giving a 40%
        // translucent tint.
        negativeOverlayColor = Color.valueOf("#EB5837");
        negativeOverlayColor.a = 0.4f;
        positiveOverlayColor = Color.valueOf("#57F64C");
        positiveOverlayColor.a = 0.4f;
    }

    @Override
    public void initScoreColors() {
        scoreEmphasisColor = "#ffa633";
        // Only scoreTextColor differs between the two branches; the value and best colors are the
        // same in both modes.
        if (isDark()) {
            scoreTextColor = "#000000";
            scoreValueColor = "#f6f338";
            scoreBestColor = "#3bcfbf";
        } else {
            scoreTextColor = "#FFFFFF";
            scoreValueColor = "#f6f338";
            scoreBestColor = "#3bcfbf";
        }
    }

    @Override
    public void initMenuColors() {
        menuBackgroundColor = "#1a232e";
        menuPanelColor = "#344955";

        menuButtonColor = "#3ca6b9";
        menuButtonPressedColor = "#3ca6b9";
        menuButtonTextColor = "#ffffff";
        menuButtonShadowColor = "#000000";
        menuTitleColor = "#ffffff";
        menuOutlineColor = "#000000";

        menuDisabledColor = "#a3a3a3";
        menuSubtitleColor = "#d3fcfd";
        menuLabelColor = "#ffffff";
        menuHighlightColor = "#eeef83";
        // Like the text colors in the other init methods, this one flips to black only when isDark
        // returns true.
        menuTextColor = isDark() ? "#000000" : "#ffffff";

    }

    @Override
    public void initDialogColors() {
        dialogBackgroundColor = "#344955";
        dialogPanelColor = "#1a232e";
        dialogOutlineColor = "#000000";
        dialogButtonColor = "#3ca6b9";
        dialogButtonTextColor = "#ffffff";
        dialogSecondaryTextColor = "#d2cfcf";
        dialogTitleColor = "#ffffff";
        dialogDisabledColor = "#adabab";
        dialogSubtitleColor = "#CFD8E1";
        dialogLabelColor = "#ffffff";
        dialogPositiveColor = "#a1d298";
        dialogNeutralColor = "#b0adad";
        dialogNegativeColor = "#e0a2a2";
        dialogTextColor = isDark() ? "#000000" : "#ffffff";
    }

    @Override
    public void initResultColors() {
        resultAccentColor = "#1cacc6";
        resultLossColor = "#ea2c00";
        resultErrorColor = "#ea2c00";
        resultWinColor = "#15b00a";
        resultLabelColor = "#ffffff";
        resultHighlightColor = "#eaff00";
        resultTextColor = isDark() ? "#000000" : "#ffffff";
    }

    public boolean isDark() {
        return false;
    }

}
