// Stand-in for the Firebase Realtime Database (the online game's server): one in-process tree that every
// reference in the process shares (the game and, in the README start, the second player), stored as the SDK
// stores it (maps, Long, Double, Boolean, String). Listeners hear each change on the main thread after the write,
// as with the SDK; a listener added hears the current value (or children) first. No rules, no network: nothing
// is refused and nothing is written that a client did not write.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private Map<String, Object> root = new LinkedHashMap<>();
    private final List<Listening> listening = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long pushCount;

    /** A listener and the path it listens to; single ones stop after their first event. */
    private static final class Listening {
        final String path;
        final Object listener;
        final boolean single;
        volatile boolean active = true;

        Listening(String path, Object listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized String pushKey() {
        // Counter-based keys that sort in push order, unlike the SDK's push IDs built from time
        // and random characters.
        return String.format("-N%013d", ++pushCount);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return DataSnapshot.copy(node);
    }

    /** Writes each (path, value) pair (a null value removes), then tells the listeners what changed. */
    void write(Map<String, Object> values, DatabaseReference.CompletionListener done, DatabaseReference ref) {
        List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            List<Object> before = new ArrayList<>();
            for (Listening l : listening) before.add(read(l.path));
            for (Map.Entry<String, Object> e : values.entrySet()) put(e.getKey(), DataSnapshot.toStored(e.getValue()));
            for (int i = 0; i < listening.size(); i++) {
                Listening l = listening.get(i);
                Object now = read(l.path);
                if (!Objects.equals(before.get(i), now)) events.addAll(changes(l, before.get(i), now));
            }
        }
        for (Runnable r : events) main.post(r);
        if (done != null) main.post(() -> done.onComplete(null, ref));
    }

    private void put(String path, Object value) {
        List<String> keys = keys(path);
        if (keys.isEmpty()) {
            // A value that is not a map leaves the root empty here; the SDK can hold a plain value
            // at the root.
            root = value instanceof Map ? castMap(value) : new LinkedHashMap<>();
            return;
        }
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (String key : keys.subList(0, keys.size() - 1)) {
            parents.add(node);
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                if (value == null) return;
                child = new LinkedHashMap<String, Object>();
                node.put(key, child);
            }
            node = castMap(child);
        }
        String last = keys.get(keys.size() - 1);
        if (value == null) node.remove(last);
        else node.put(last, value);
        // As on the server, a node left with no children is gone.
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(keys.get(i));
            node = parents.get(i);
        }
    }

    /** The events one listener gets for a change of its path from before to now. */
    private List<Runnable> changes(Listening l, Object before, Object now) {
        List<Runnable> out = new ArrayList<>();
        DatabaseReference ref = new DatabaseReference(this, l.path);
        if (l.listener instanceof ValueEventListener) {
            ValueEventListener v = (ValueEventListener) l.listener;
            DataSnapshot snap = new DataSnapshot(ref, now);
            out.add(() -> {
                if (!l.active) return;
                if (l.single) remove(l.listener);
                v.onDataChange(snap);
            });
            return out;
        }
        ChildEventListener c = (ChildEventListener) l.listener;
        Map<String, Object> old = before instanceof Map ? castMap(before) : new LinkedHashMap<>();
        Map<String, Object> cur = now instanceof Map ? castMap(now) : new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : old.entrySet()) {
            if (cur.containsKey(e.getKey())) continue;
            DataSnapshot snap = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            out.add(() -> { if (l.active) c.onChildRemoved(snap); });
        }
        String previous = null;
        // Children follow insertion order here; the SDK orders them by key, so previousChildName
        // can differ.
        for (Map.Entry<String, Object> e : cur.entrySet()) {
            DataSnapshot snap = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            String prev = previous;
            if (!old.containsKey(e.getKey())) out.add(() -> { if (l.active) c.onChildAdded(snap, prev); });
            else if (!Objects.equals(old.get(e.getKey()), e.getValue())) out.add(() -> { if (l.active) c.onChildChanged(snap, prev); });
            previous = e.getKey();
        }
        return out;
    }

    void listen(String path, Object listener, boolean single) {
        Listening l = new Listening(path, listener, single);
        List<Runnable> first;
        synchronized (this) {
            listening.add(l);
            Object now = read(path);
            // A value listener hears the current value even when there is none; a child listener hears each child.
            first = changes(l, listener instanceof ValueEventListener ? new Object() : null, now);
        }
        for (Runnable r : first) main.post(r);
    }

    synchronized void remove(Object listener) {
        for (int i = listening.size() - 1; i >= 0; i--) {
            if (listening.get(i).listener == listener) listening.remove(i).active = false;
        }
    }

    static List<String> keys(String path) {
        List<String> out = new ArrayList<>();
        for (String k : path.split("/")) if (!k.isEmpty()) out.add(k);
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> castMap(Object o) {
        return (Map<String, Object>) o;
    }
}
