// Stand-in for Firebase Realtime Database's Query: children ordered by one child's value, from a
// starting value up to an ending value, at most a given count.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderKey;
    private final String startValue;
    private final String endValue;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderKey, String startValue, String endValue, int limit) {
        this.database = database;
        this.path = path;
        this.orderKey = orderKey;
        this.startValue = startValue;
        this.endValue = endValue;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, startValue, endValue, limit);
    }

    public Query startAt(String value) {
        return new Query(database, path, orderKey, value, endValue, limit);
    }

    public Query endAt(String value) {
        return new Query(database, path, orderKey, startValue, value, limit);
    }

    public Query limitToFirst(int count) {
        // No check on count, where Firebase throws for zero or less; here zero gives a snapshot
        // that does not exist.
        return new Query(database, path, orderKey, startValue, endValue, count);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    DataSnapshot snapshot() {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object value = database.read(path);
        // Without orderByChild, start, end and limit are ignored, where Firebase still limits
        // children in key order.
        if (orderKey == null || !(value instanceof Map)) return new DataSnapshot(key, value);
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) value).entrySet());
        children.sort((a, b) -> compare(orderValue(a), orderValue(b)));
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            if (result.size() == limit) break;
            if (startValue != null && compare(orderValue(child), startValue) < 0) continue;
            if (endValue != null && compare(orderValue(child), endValue) > 0) continue;
            result.put(child.getKey(), child.getValue());
        }
        return new DataSnapshot(key, result.isEmpty() ? null : result);
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        // The order key is one name, so a/b finds nothing, where Firebase follows nested paths.
        return child.getValue() instanceof Map ? ((Map<?, ?>) child.getValue()).get(orderKey) : null;
    }

    /** Nothing first, then false and true, numbers, text, and nodes last. */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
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
