/*
 * Returns a new DefaultBlockTheme for every game variant, CLASSIC included, on each call.
 */
package app.layout;

import app.settings.GameSettings;

public class ThemeFactory {

    public Theme createTheme(GameSettings.GameVariant variant) {
        return switch (variant) {
            case CLASSIC -> new DefaultBlockTheme();
            default -> new DefaultBlockTheme();
        };
    }
}
