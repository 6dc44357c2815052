/*
 * Turns a compiled xml resource into an ordered string map by walking the pull parser's events,
 * pairing each entry tag's key attribute with the text that follows it. Any parse or resource
 * failure surfaces as an IllegalStateException naming the resource id.
 */
package settings;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an xml resource of the form {@code <map><entry key="name">value</entry>...</map>} into a
 * LinkedHashMap in file order.
 */
public final class XmlMapLoader {

    private XmlMapLoader() {
    }

    public static Map<String, String> load(Context context, int xmlResId) {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            String key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "entry".equals(parser.getName())) {
                    // An entry without a key attribute gives null here, so its text is skipped.
                    key = parser.getAttributeValue(null, "key");
                } else if (event == XmlPullParser.TEXT && key != null) {
                    map.put(key, parser.getText().trim());
                    // Clearing the key means only the first text after an entry tag counts. A
                    // repeated key replaces the earlier value but keeps its first place in the
                    // map.
                    key = null;
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("xml map " + xmlResId, e);
        }
        return map;
    }
}
