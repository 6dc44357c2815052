/*
 * Holds whether the rate prompt is on, the regions where it is off, and whether its main-menu icon
 * shows. Only the icon flag can be changed after filling.
 */
package fendevik.studio.tictactoe.service.config;

import java.util.List;

/**
 * Where and whether the rate prompt may show, filled by libGDX Json from the remote config.
 */
public class RateLimitsConfig {
    private boolean isEnabled = true;
    /**
     * Null, not empty, when the config names no regions.
     */
    private List<String> disabledRegions;
    private boolean isShowIconInMainMenu = true;

    public boolean isEnabled() {
        return isEnabled;
    }

    public List<String> getDisabledRegions() {
        return disabledRegions;
    }

    public boolean isShowIconInMainMenu() {
        return isShowIconInMainMenu;
    }

    public void setShowIconInMainMenu(boolean showIconInMainMenu) {
        isShowIconInMainMenu = showIconInMainMenu;
    }

    @Override
    public String toString() {
        return "RateLimitsConfig{enabled=" + isEnabled + ", disabledRegions=" + disabledRegions
                + ", showIconInMainMenu=" + isShowIconInMainMenu + "}";
    }
}
