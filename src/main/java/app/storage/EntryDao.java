/*
 * Declares closeable keyed storage for entries: inserting, checking, counting and finding entries
 * by key, listing keys, deleting by key with a timestamp, and replacing or deleting in bulk.
 */
package app.storage;

import java.io.Closeable;

import model.EntryKey;
import model.EntryValue;

public interface EntryDao extends Closeable {

    StoredEntry insert(EntryKey key, EntryValue value);

    boolean exists(EntryKey key);

    void deleteByKey(EntryKey key, long tsUnixMs);

    void replaceAll(Iterable<StoredEntry> rows);

    Iterable<StoredEntry> findByKey(EntryKey key);

    Iterable<EntryKey> listKeys();

    long countOf(EntryKey key);

    int size();

    void deleteAll(Iterable<StoredEntry> entries);
}
