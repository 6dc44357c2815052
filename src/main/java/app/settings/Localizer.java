/*
 * Keeps the language and two Properties tables in static state: english is always read, and
 * strings is the very same object while the language is English. Files are read lazily by init on
 * the first lookup, and setLanguage rereads only once something has been read. Text getters pass
 * through raw and then mirror, so callers get display order; wrapText and shorten mirror back to
 * reading order before working on words or characters.
 */
package app.settings;

import java.io.IOException;
import java.io.Reader;
import java.util.Locale;
import java.util.Properties;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;

/**
 * The game's texts in the current language, read from assets i18n/&lt;code&gt;.properties (UTF-8).
 * A key missing in the current language falls back to English, and a key missing there too
 * is shown as the key itself.
 * libGDX draws text left to right only, so for HE, AR and FA every text handed out is already
 * mirrored into display order (see {@link #mirror}), concat joins its parts in mirrored order,
 * and the wrapping helpers wrap in reading order and mirror each line.
 * The chosen language is stored by GameSettings.save() and restored by GameSettings.load().
 */
public final class Localizer {

    /**
     * Each constant holds its file code, its own name in reading order and a script letter; that
     * letter alone decides right-to-left handling, the compact and narrow layouts and whether
     * fonts must reload.
     */
    public enum Language {
        PT("pt", "Português", 'L'), ES("es", "Español", 'L'), EN("en", "English", 'L'),
        UK("uk", "Українська", 'C'), RU("ru", "Русский", 'C'), DE("de", "Deutsch", 'L'),
        FR("fr", "Français", 'L'), IT("it", "Italiano", 'L'), HE("he", "עברית", 'H'),
        AR("ar", "العربية", 'A'), FA("fa", "فارسی", 'A'), PL("pl", "Polski", 'L'),
        SL("sl", "Slovenščina", 'L');

        private final String code;
        private final String displayName;
        /** The script, and so the font set, the language needs: Latin, Cyrillic, Hebrew, Arabic. */
        private final char script;

        Language(String code, String displayName, char script) {
            this.code = code;
            this.displayName = displayName;
            this.script = script;
        }

        /** The language's own name, in display order. */
        public String getDisplayName() {
            return isRtlLanguage(this) ? mirror(displayName) : displayName;
        }
    }

    /** Length above which a text is long (takes more than one line in a toast). */
    private static final int LONG_TEXT = 30;

    private static Language language = Language.EN;
    private static Properties strings;
    private static Properties english;

    private Localizer() {
    }

    /** Loads the texts if nothing has loaded them yet. */
    public static void init() {
        if (strings == null) {
            loadStrings();
        }
    }

    /** (Re)reads the English texts and those of the current language. */
    public static void loadStrings() {
        english = read(Language.EN);
        // For English no second file is read: strings and english are one Properties object.
        strings = language == Language.EN ? english : read(language);
    }

    private static Properties read(Language lang) {
        Properties p = new Properties();
        try (Reader reader = Gdx.files.internal("i18n/" + lang.code + ".properties").reader("UTF-8")) {
            p.load(reader);
        } catch (IOException e) {
            // A missing or unreadable file is not recovered here; the exception reaches whoever
            // started the load, even a first getString.
            throw new GdxRuntimeException("i18n/" + lang.code + ".properties", e);
        }
        return p;
    }

    /** The stored text, in reading order. */
    private static String raw(String key) {
        init();
        String s = strings.getProperty(key);
        return s != null ? s : english.getProperty(key, key);
    }

    /** The text for key in the current language, in display order. */
    public static String getString(String key) {
        String s = raw(key);
        return isRtl() ? mirror(s) : s;
    }

    /**
     * get, localize and translate are plain aliases of getString.
     */
    public static String get(String key) {
        return getString(key);
    }

    public static String localize(String key) {
        return getString(key);
    }

    public static String translate(String key) {
        return getString(key);
    }

    /** The English text for key, whatever the current language. */
    public static String getEng(String key) {
        init();
        return english.getProperty(key, key);
    }

    /** Texts that mix in Latin addresses are shown in English in right-to-left languages. */
    public static boolean useEnglish() {
        return isRtl();
    }

    /**
     * Joins the parts. Right-to-left text (current language right-to-left and a part in its
     * script) is joined in display order: the last part comes first.
     */
    public static String concat(String... parts) {
        StringBuilder b = new StringBuilder();
        // The direction test runs on all the parts joined, so one Hebrew or Arabic part reverses
        // the whole order. Example in HE: concat(a, b, c) with Hebrew in a gives c + b + a; with
        // only Latin parts it gives a + b + c.
        boolean rtl = isRtl() && containsRtl(String.join("", parts));
        for (int i = 0; i < parts.length; i++) {
            b.append(parts[rtl ? parts.length - 1 - i : i]);
        }
        return b.toString();
    }

    public static Language getLanguage() {
        return language;
    }

    public static Language[] getLanguages() {
        return Language.values();
    }

    /** Switches the language; texts already loaded are reloaded in the new one. */
    public static void setLanguage(Language newLanguage) {
        // The language changes even if nothing has been loaded; the next init then reads the new
        // one.
        language = newLanguage;
        if (strings != null) {
            loadStrings();
        }
    }

    /** Picks the device's language, or English when the game has no texts in it. */
    public static void setSystemLanguage() {
        String code = Locale.getDefault().getLanguage();
        // Java's Locale can report Hebrew under the old code iw, which matches no constant and
        // would fall back to English.
        if (code.equals("iw")) {
            code = "he";
        }
        Language found = Language.EN;
        for (Language l : Language.values()) {
            if (l.code.equals(code)) {
                found = l;
            }
        }
        setLanguage(found);
    }

    public static boolean isCurrentLanguage(String displayName) {
        // The name is compared in display order, so for HE, AR and FA the caller must pass it as
        // getDisplayName returns it.
        return language.getDisplayName().equals(displayName);
    }

    /** True when newLanguage needs other fonts than the current language (another script). */
    public static boolean requiresReload(Language newLanguage) {
        // Example: EN to FR keeps script L, so no reload; EN to RU changes L to C, so a reload is
        // needed.
        return newLanguage.script != language.script;
    }

    public static boolean isRtl() {
        return isRtlLanguage(language);
    }

    public static boolean isRtlLanguage(Language lang) {
        return lang.script == 'H' || lang.script == 'A';
    }

    /** Arabic-script languages (AR, FA), laid out tighter. */
    public static boolean isCompactLocale() {
        return language.script == 'A';
    }

    /** Hebrew, laid out narrower. */
    public static boolean isNarrowLocale() {
        return language.script == 'H';
    }

    public static boolean isRussian() {
        return language == Language.RU;
    }

    /** A screen of 7 inches or more across. */
    public static boolean isTablet() {
        float w = Gdx.graphics.getWidth() / Gdx.graphics.getPpiX();
        float h = Gdx.graphics.getHeight() / Gdx.graphics.getPpiY();
        // Width and height in inches are pixels divided by pixels per inch. The squared diagonal
        // is compared with 7 squared, so no square root is taken. Example: 6 by 4 inches gives 36
        // + 16 = 52, a tablet.
        return w * w + h * h >= 49f;
    }

    /** The device's country (ISO code), or null when unknown. */
    public static String currentRegion() {
        String country = Locale.getDefault().getCountry();
        return country.isEmpty() ? null : country;
    }

    public static boolean containsRtl(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isRtlChar(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Wraps text into lines of at most maxChars characters (a longer word keeps a line of its
     * own). In right-to-left languages each line is mirrored into display order; logical says
     * the text is still in reading order (as stored), false that it is in display order (as
     * getString and concat give it).
     */
    public static String wrapText(String text, int maxChars, boolean logical) {
        boolean rtl = isRtl();
        // Words must be split in reading order, so display-order input is mirrored back first.
        if (rtl && !logical) {
            text = mirror(text);
        }
        StringBuilder out = new StringBuilder();
        StringBuilder line = new StringBuilder();
        // Any run of whitespace splits words, so newlines and double spaces in text collapse. A
        // blank text yields one empty word and an empty result.
        for (String word : text.trim().split("\\s+")) {
            // Example with maxChars 10: the line "one two" (7) plus a space and "three" makes 13,
            // so "one two" is written out and "three" starts the next line.
            if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                // Each line is mirrored on its own, so the lines keep their top-to-bottom order.
                out.append(rtl ? mirror(line.toString()) : line).append('\n');
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        return out.append(rtl ? mirror(line.toString()) : line).toString();
    }

    /** The text for key, wrapped as {@link #wrapText}. */
    public static String getWrappedString(String key, int maxChars, boolean logical) {
        return wrapText(logical ? raw(key) : getString(key), maxChars, logical);
    }

    public static String getWrappedString(String key, int maxChars) {
        return getWrappedString(key, maxChars, true);
    }

    /** Cuts text to its first maxChars characters in reading order. */
    public static String shorten(String text, int maxChars) {
        if (text.length() <= maxChars) {
            return text;
        }
        boolean rtl = isRtl();
        // The cut is taken in reading order and then mirrored again for display. trim drops spaces
        // at the cut, so the result can be shorter than maxChars.
        String cut = (rtl ? mirror(text) : text).substring(0, maxChars).trim();
        return rtl ? mirror(cut) : cut;
    }

    /** More than one line, or longer than maxChars (null: a toast's line). */
    public static boolean isLongText(String text, Integer maxChars) {
        // A newline makes any text long. Otherwise the limit is maxChars, or 30 when null, so a
        // 31-character line is long.
        return text.indexOf('\n') >= 0 || text.length() > (maxChars == null ? LONG_TEXT : maxChars);
    }

    private static boolean isRtlChar(char c) {
        byte d = Character.getDirectionality(c);
        return d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Turns each line between reading order and display order for a right-to-left paragraph:
     * the characters are reversed, then every run of left-to-right text (Latin words, digits and
     * the spaces and signs between them) is turned back. Applying it twice gives the text back.
     */
    static String mirror(String text) {
        StringBuilder out = new StringBuilder();
        // Limit -1 keeps trailing empty lines, so a final newline survives.
        for (String line : text.split("\n", -1)) {
            // Reversing puts right-to-left letters in display order but also turns Latin words and
            // numbers backwards, which the loop below undoes.
            StringBuilder b = new StringBuilder(line).reverse();
            for (int i = 0; i < b.length(); i++) {
                if (!Character.isLetterOrDigit(b.charAt(i)) || isRtlChar(b.charAt(i))) {
                    continue;
                }
                int end = i;
                // The run reaches to the next right-to-left character, but end moves only on
                // letters and digits, so spaces and signs at its edge stay outside the run.
                // Example: the reversed "ba 21" is one run and becomes "12 ab".
                for (int j = i; j < b.length() && !isRtlChar(b.charAt(j)); j++) {
                    if (Character.isLetterOrDigit(b.charAt(j))) {
                        end = j;
                    }
                }
                b.replace(i, end + 1, new StringBuilder(b.substring(i, end + 1)).reverse().toString());
                i = end;
            }
            out.append(b).append('\n');
        }
        // Drops the newline added after the last line.
        return out.substring(0, out.length() - 1);
    }
}
