// Stands in for Firebase Realtime Database's Query (com.google.firebase:firebase-database, not
// served): reads of a node of the local database, optionally ordered by a child value, bounded
// by endAt and cut to the last N children.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    private final String mOrderByChild;
    private final Double mEndAt;
    private final Integer mLimitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Double endAt, Integer limitToLast) {
        mDatabase = database;
        mPath = path;
        mOrderByChild = orderByChild;
        mEndAt = endAt;
        mLimitToLast = limitToLast;
    }

    /** Orders the children by the value of their child at path (missing values first). */
    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, path, mEndAt, mLimitToLast);
    }

    /** Keeps the children whose ordering value is at most value (inclusive). */
    public Query endAt(double value) {
        return new Query(mDatabase, mPath, mOrderByChild, value, mLimitToLast);
    }

    /** Keeps the last limit children of the ordering. */
    public Query limitToLast(int limit) {
        return new Query(mDatabase, mPath, mOrderByChild, mEndAt, limit);
    }

    /**
     * The listener hears, once and on the main thread, the value as it is at this call; a write
     * made in between, as by another user, is not in it.
     */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = snapshot();
        FirebaseDatabase.postToMainThread(() -> listener.onDataChange(snapshot));
    }

    /** The listener hears the current value now and again after every write that changes it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addRegistration(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeRegistrations(this, listener);
    }

    DataSnapshot snapshot() {
        String key = mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
        Object node = mDatabase.read(mPath);
        if (mOrderByChild == null && mEndAt == null && mLimitToLast == null) {
            return new DataSnapshot(key, node);
        }
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) children.addAll(((Map<String, Object>) node).entrySet());
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> DataSnapshot.KEY_ORDER.compare(a.getKey(), b.getKey());
        if (mOrderByChild != null) {
            children.sort((a, b) -> {
                int order = compareValues(orderingValue(a.getValue()), orderingValue(b.getValue()));
                return order != 0 ? order : byKey.compare(a, b);
            });
        }
        if (mEndAt != null) {
            children.removeIf(child -> compareValues(orderingValue(child.getValue()), mEndAt) > 0);
        }
        if (mLimitToLast != null && children.size() > mLimitToLast) {
            children = children.subList(children.size() - mLimitToLast, children.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) result.put(child.getKey(), child.getValue());
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object orderingValue(Object child) {
        if (mOrderByChild == null) return null;
        for (String key : mOrderByChild.split("/")) {
            if (!(child instanceof Map)) return null;
            child = ((Map<String, Object>) child).get(key);
        }
        return child;
    }

    /** The database's value order: missing, false, true, numbers, strings, then nodes. */
    private static int compareValues(Object a, Object b) {
        int rankA = rank(a), rankB = rank(b);
        if (rankA != rankB) return Integer.compare(rankA, rankB);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
