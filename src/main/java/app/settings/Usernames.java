/*
 * Static helpers for a username check, its display form and a duration text. isValid never returns
 * false; it checks length before letters, so "a1" fails on length.
 */
package app.settings;

import java.util.Locale;

/**
 * Rules for the player's username and small text forms shown with it.
 */
public final class Usernames {

    private static final int MIN_LENGTH = 3;
    private static final int MAX_LENGTH = 12;

    private Usernames() {
    }

    /**
     * True for 3 to 12 Latin letters; any other name throws IllegalArgumentException saying why.
     */
    public static boolean isValid(String name) {
        if (name == null || name.length() < MIN_LENGTH || name.length() > MAX_LENGTH) {
            throw new IllegalArgumentException("username needs " + MIN_LENGTH + " to " + MAX_LENGTH + " letters: " + name);
        }
        if (!name.matches("[A-Za-z]+")) {
            throw new IllegalArgumentException("username may hold Latin letters only: " + name);
        }
        return true;
    }

    /** The name as shown: trimmed, first letter capital. */
    public static String toDisplayName(String name) {
        String s = name.trim();
        // An all-blank name comes back as the empty string. Otherwise only the first character
        // changes, using Locale.ROOT so the device locale cannot alter the case mapping.
        return s.isEmpty() ? s : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    /** A duration in milliseconds as h:mm:ss. */
    public static String formatDuration(long ms) {
        long s = ms / 1000;
        // Hours do not wrap, so 90061000 ms gives 25:01:01; milliseconds below a whole second are
        // dropped.
        return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
