/*
 * Declares a store for timestamped, typed session entries that can be cleared in full and read
 * back as one Records object.
 */
package app.storage;

import metrics.Records;
import metrics.Session;

public interface SessionStore {

    public void insertEntry(long ts, Session.Type type, String data);

    public void clearAll();

    public Records getStore();
}
