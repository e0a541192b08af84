// Stands in for Firebase Realtime Database's DataSnapshot (com.google.firebase:firebase-database,
// not served): an unchanging copy of a node of the local database as it was when read.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    /** Child key order: keys that are 32-bit integers first, by value, then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer numberA = intKey(a), numberB = intKey(b);
        if (numberA != null && numberB != null) return Integer.compare(numberA, numberB);
        if (numberA != null) return -1;
        if (numberB != null) return 1;
        return a.compareTo(b);
    };

    private final String mKey;
    // A copy of the node: an ordered map of children, a String, Long, Double, Boolean, or null.
    final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mValue != null;
    }

    /**
     * The value as String, Long, Double, Boolean, Map or List (a node whose keys are mostly the
     * numbers 0..n reads as a List, with null at the missing places); null when absent.
     */
    public Object getValue() {
        return plain(mValue);
    }

    /** The value mapped into valueType: a model class (fields or setters), a boxed number, String... */
    public <T> T getValue(Class<T> valueType) {
        return (T) ClassMapper.convert(plain(mValue), valueType);
    }

    public DataSnapshot child(String path) {
        Object node = mValue;
        String key = mKey;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof Map ? ((Map<String, Object>) node).get(part) : null;
            key = part;
        }
        return new DataSnapshot(key, node);
    }

    /** The children in the order of the read (key order, or the query's order). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mValue instanceof Map) {
            for (Map.Entry<String, Object> child : ((Map<String, Object>) mValue).entrySet()) {
                children.add(new DataSnapshot(child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            copy.put(child.getKey(), copy(child.getValue()));
        }
        return copy;
    }

    private static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> children = (Map<String, Object>) node;
        int largest = -1;
        for (String key : children.keySet()) {
            Integer index = intKey(key);
            if (index == null || index < 0) {
                largest = Integer.MAX_VALUE;
                break;
            }
            largest = Math.max(largest, index);
        }
        if (largest < 2 * children.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(largest + 1, null));
            for (Map.Entry<String, Object> child : children.entrySet()) {
                list.set(Integer.parseInt(child.getKey()), plain(child.getValue()));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            map.put(child.getKey(), plain(child.getValue()));
        }
        return map;
    }

    private static Integer intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})") || key.equals("-0")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }
}
