/*
 * Builds java.lang.reflect.Proxy objects so libGDX interfaces can be used in plain JVM tests.
 * standIn answers every call with a zero value, and memoryPrefs keeps preferences in a HashMap.
 * installGdx puts proxies into the static Gdx.app and Gdx.files that game code reads.
 */
package app;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** Plain-JVM stand-ins for tests without a libGDX backend: every method answers zero, false, "" or null. */
public final class TestStandIns {

    private TestStandIns() { }

    static Object zero(Class<?> t) {
        // Only boolean, int, long, float and String get a value; every other return type, double
        // included, gets null.
        return t == boolean.class ? false : t == int.class ? 0 : t == long.class ? 0L : t == float.class ? 0f : t == String.class ? "" : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> T standIn(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (self, m, a) -> zero(m.getReturnType()));
    }

    /** Preferences kept in a map. */
    @SuppressWarnings("unchecked")
    public static Preferences memoryPrefs() {
        Map<String, Object> map = new HashMap<>();
        return (Preferences) Proxy.newProxyInstance(Preferences.class.getClassLoader(), new Class[]{Preferences.class}, (self, m, a) -> {
            String n = m.getName();
            // put with a map merges every entry, and any other putX call stores its key and value.
            // A getter's second argument is its default, so getInteger("k", 3) gives 3 until k is
            // put. Methods without arguments get a null array and fall through.
            if (n.equals("put")) map.putAll((Map<String, ?>) a[0]);
            else if (n.startsWith("put")) map.put((String) a[0], a[1]);
            else if (n.equals("contains")) return map.containsKey(a[0]);
            else if (n.startsWith("get") && a != null) return map.getOrDefault(a[0], a.length > 1 ? a[1] : zero(m.getReturnType()));
            // put calls return the proxy itself so chained puts work; every other call, flush
            // included, returns null.
            return n.startsWith("put") ? self : null;
        });
    }

    /** Gdx.app hands out prefs; Gdx.files reads internal files from src/main/assets. */
    public static void installGdx(Preferences prefs) {
        // Every getPreferences call, whatever name it passes, hands back the same prefs object.
        Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class[]{Application.class},
                (self, m, a) -> m.getName().equals("getPreferences") ? prefs : zero(m.getReturnType()));
        // internal paths resolve under src/main/assets relative to the working directory; every
        // other Files method answers null.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class[]{Files.class},
                (self, m, a) -> m.getName().equals("internal") ? new FileHandle(new File("src/main/assets", (String) a[0])) : null);
    }
}
