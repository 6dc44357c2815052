/*
 * Names the user properties sent to analytics, each with a lowercase key and a string value that
 * can change.
 */
package app.analytics;

import java.util.Locale;

/**
 * User properties reported to analytics under key. Each constant is shared, so setValue replaces
 * the value an earlier caller stored.
 */
public enum AnalyticsProperty {
    RATING_VAL,
    BACKGROUND,
    BOARD_SIZE,
    XO_SET,
    DEVICE_ASPECT_RATIO,
    DEVICE_DIAGONAL,
    DEVICE_WIDTH_HEIGHT;

    /**
     * Locale.ROOT makes the lowercase key the same on every device locale; for example,
     * DEVICE_WIDTH_HEIGHT becomes device_width_height.
     */
    public final String key = name().toLowerCase(Locale.ROOT);
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
