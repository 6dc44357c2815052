/*
 * Checks Localizer's language choice, per-key English fallback, right-to-left mirroring and
 * wrapping, plus Usernames validation. A class setup builds a temporary i18n folder holding the
 * real English file and two small German and Hebrew files, then routes Gdx.files to it. The
 * teardown puts English and the saved Gdx.files back.
 */
package app.settings;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

/** Localizer: language choice, English fallback, right-to-left mirroring and wrapping; Usernames. */
public class LocalizerTest {

    private static com.badlogic.gdx.Files saved;

    /** Gdx.files.internal(path) reads the real English texts and two small test files. */
    @BeforeClass
    public static void files() throws Exception {
        File dir = Files.createTempDirectory("i18n").toFile();
        new File(dir, "i18n").mkdir();
        Files.copy(new File("src/main/assets/i18n/en.properties").toPath(), new File(dir, "i18n/en.properties").toPath());
        Files.write(new File(dir, "i18n/de.properties").toPath(), "lang=Sprache\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "i18n/he.properties").toPath(),
                "lang=שפה 12\nlong=אחת שתיים שלוש ארבע\n".getBytes(StandardCharsets.UTF_8));
        saved = Gdx.files;
        // Every call on the proxy, whatever the method, turns its first argument into a path under
        // the temporary folder.
        Gdx.files = (com.badlogic.gdx.Files) Proxy.newProxyInstance(LocalizerTest.class.getClassLoader(),
                new Class<?>[]{com.badlogic.gdx.Files.class}, (p, m, a) -> new FileHandle(new File(dir, (String) a[0])));
    }

    @AfterClass
    public static void restore() {
        // The language is static state shared with the other tests, so it is set back to English.
        Localizer.setLanguage(Localizer.Language.EN);
        Gdx.files = saved;
    }

    @Test
    public void picksTheDeviceLanguageAndFallsBackToEnglish() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        try {
            Localizer.setSystemLanguage();
            Localizer.loadStrings();
        } finally {
            // The default locale is restored in finally, so a failed load cannot leave German as
            // the JVM default for later tests.
            Locale.setDefault(before);
        }
        assertEquals(Localizer.Language.DE, Localizer.getLanguage());
        assertEquals("Sprache", Localizer.get("lang"));
        // German has no music key, so the English text is used; a key missing from both files
        // comes back as itself.
        assertEquals("Music", Localizer.get("music"));
        assertEquals("no_such_key", Localizer.get("no_such_key"));
        assertFalse(Localizer.isRtl());
    }

    @Test
    public void rightToLeftTextIsMirroredAndWrappedLineByLine() {
        Localizer.setLanguage(Localizer.Language.HE);
        Localizer.loadStrings();
        assertTrue(Localizer.isRtl());
        // Mirroring reverses the letters of שפה but keeps the digit run 12 in its order.
        assertEquals("12 הפש", Localizer.get("lang"));
        assertEquals("X - 12 הפש", Localizer.concat(Localizer.get("lang"), " - ", "X"));
        // The four words wrap at width 10 into two lines of two words each (9 characters apiece),
        // and each line is mirrored on its own.
        String wrapped = "םייתש תחא\nעברא שולש";
        assertEquals(wrapped, Localizer.getWrappedString("long", 10, true));
        assertEquals(wrapped, Localizer.wrapText(Localizer.get("long"), 10, false));
        assertEquals("Menu", Localizer.get("menu"));
    }

    @Test
    public void usernamesRejectBadNames() {
        assertTrue(Usernames.isValid("Anna"));
        // Bad names throw IllegalArgumentException rather than return false: null, two letters,
        // thirteen letters, or a name with a digit.
        for (String bad : new String[]{null, "An", "Annabellerose", "Anna1"}) {
            assertThrows(IllegalArgumentException.class, () -> Usernames.isValid(bad));
        }
    }
}
