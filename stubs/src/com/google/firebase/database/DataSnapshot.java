// Stand-in for the Firebase Realtime Database snapshot (see FirebaseDatabase), with the SDK's conversions: a
// written object is stored as a map of its public fields and getters (enums by name, whole numbers as Long), and
// getValue(Class) fills a class with a no-argument constructor through its setters or public fields.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    /** The stored value: a Map, Long, Double, Boolean, String, or null. */
    public Object getValue() {
        return copy(value);
    }

    public <T> T getValue(Class<T> type) {
        return convert(value, type);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : FirebaseDatabase.keys(path)) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return new DataSnapshot(ref.child(path), node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(value).entrySet())
                out.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        return out;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    /** A value as the server keeps it; null (or an empty map) means no value. */
    static Object toStored(Object v) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Double || v instanceof Float) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        // Enums are stored through toString, so one that overrides it is stored differently from
        // the SDK, which uses name(); the SDK also refuses a Character, where this turns it into a
        // string.
        if (v instanceof Character || v instanceof Enum) return v.toString();
        Map<String, Object> out = new LinkedHashMap<>();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) putStored(out, String.valueOf(e.getKey()), e.getValue());
        } else if (v instanceof List) {
            List<?> list = (List<?>) v;
            // A list stays a map keyed "0", "1" and so on, so getValue() gives a Map where the SDK
            // gives back a List for such keys.
            for (int i = 0; i < list.size(); i++) putStored(out, String.valueOf(i), list.get(i));
        } else {
            try {
                for (Field f : v.getClass().getFields())
                    if (!Modifier.isStatic(f.getModifiers())) putStored(out, f.getName(), f.get(v));
                for (Method m : v.getClass().getMethods()) {
                    String name = property(m.getName(), m.getName().startsWith("is") ? 2 : 3);
                    if (m.getParameterCount() == 0 && !Modifier.isStatic(m.getModifiers()) && m.getDeclaringClass() != Object.class
                            && name != null && !m.getName().startsWith("set") && !out.containsKey(name)) putStored(out, name, m.invoke(v));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("cannot store " + v.getClass().getName() + ": " + e);
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static void putStored(Map<String, Object> out, String key, Object v) {
        Object stored = toStored(v);
        if (stored != null) out.put(key, stored);
    }

    /** "getRound" gives "round", "isOpen" gives "open"; other names give null. */
    private static String property(String method, int prefix) {
        if (!(method.startsWith("get") || method.startsWith("is")) || method.length() <= prefix
                || !Character.isUpperCase(method.charAt(prefix))) return null;
        return Character.toLowerCase(method.charAt(prefix)) + method.substring(prefix + 1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> T convert(Object v, Class<T> type) {
        if (v == null) return null;
        if (type == Object.class || type.isInstance(v) && !(v instanceof Map && !Map.class.isAssignableFrom(type)))
            return (T) copy(v);
        if (v instanceof Number) {
            Number n = (Number) v;
            // A Long outside the int range wraps here; the SDK throws a DatabaseException instead.
            if (type == Integer.class || type == int.class) return (T) Integer.valueOf(n.intValue());
            if (type == Long.class || type == long.class) return (T) Long.valueOf(n.longValue());
            if (type == Double.class || type == double.class) return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (v instanceof Boolean && type == boolean.class) return (T) v;
        // An unknown name throws IllegalArgumentException from Enum.valueOf here; the SDK throws a
        // DatabaseException.
        if (v instanceof String && type.isEnum()) return (T) Enum.valueOf((Class) type, (String) v);
        // Turns a number into its text; the SDK refuses to convert a number to a String and throws
        // a DatabaseException.
        if (v instanceof Number && type == String.class) return (T) v.toString();
        if (!(v instanceof Map)) throw new DatabaseException("cannot convert " + v + " to " + type.getName());
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            T out = c.newInstance();
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(v).entrySet()) set(out, e.getKey(), e.getValue());
            return out;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("cannot convert to " + type.getName() + ": " + e);
        }
    }

    /** Through a setter, else a public field; a key with neither is skipped, as the SDK does (with a warning). */
    private static void set(Object target, String name, Object v) throws ReflectiveOperationException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                m.invoke(target, convert(v, m.getParameterTypes()[0]));
                return;
            }
        }
        try {
            Field f = target.getClass().getField(name);
            if (!Modifier.isFinal(f.getModifiers())) f.set(target, convert(v, f.getType()));
        } catch (NoSuchFieldException e) {
            System.out.println("W/Firebase: No setter/field for " + name + " found on class " + target.getClass().getName());
        }
    }
}
