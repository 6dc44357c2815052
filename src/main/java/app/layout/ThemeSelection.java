package app.layout;

import app.settings.GameSettings;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public final class ThemeSelection {

    public TextureRegion crossRegion, noughtRegion;
    public GameSettings.CrossColor style;
    public GameSettings.NoughtColor variant;
    public boolean enabled;
    public int index;

    /**
     * New selections start enabled, and both region fields stay null until assigned.
     */
    public ThemeSelection(int themeIndex, GameSettings.CrossColor symbolStyle, GameSettings.NoughtColor symbolVariant) {
        enabled = true;
        style = symbolStyle;
        variant = symbolVariant;
        index = themeIndex;
    }

    /**
     * Joins the string forms of style and variant with a plus sign.
     */
    public String describe() {
        return style + "+" + variant;
    }
}
