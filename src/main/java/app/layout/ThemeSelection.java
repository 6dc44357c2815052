package app.layout;

import app.settings.GameSettings;

import com.badlogic.gdx.graphics.g2d.TextureRegion;

public final class ThemeSelection {

    public TextureRegion crossRegion, noughtRegion;
    public GameSettings.CrossColor crossColor;
    public GameSettings.NoughtColor noughtColor;
    public boolean enabled;
    public int index;

    /**
     * New selections start enabled, and both region fields stay null until assigned.
     */
    public ThemeSelection(int themeIndex, GameSettings.CrossColor crossColor, GameSettings.NoughtColor noughtColor) {
        enabled = true;
        this.crossColor = crossColor;
        this.noughtColor = noughtColor;
        index = themeIndex;
    }

    /**
     * Joins the string forms of crossColor and noughtColor with a plus sign.
     */
    public String describe() {
        return crossColor + "+" + noughtColor;
    }
}
