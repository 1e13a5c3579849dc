// Stand-in for Firebase Realtime Database's DataSnapshot: an immutable copy of the data at a path.
package com.google.firebase.database;

import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Nullable
    public String getKey() {
        return key;
    }

    @Nullable
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        String last = key;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
            last = part;
        }
        return new DataSnapshot(last, node);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) entry.getKey(), entry.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    /** Text as it is; any other class is built with no arguments and its fields filled by name. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        // Any value becomes its text, where Firebase throws when a non-text value is read as
        // String.
        if (type == String.class) return (T) String.valueOf(value);
        if (type.isInstance(value)) return (T) getValue();
        try {
            T instance = type.getDeclaredConstructor().newInstance();
            for (Field field : type.getDeclaredFields()) {
                Object fieldValue = ((Map<?, ?>) value).get(field.getName());
                if (Modifier.isStatic(field.getModifiers()) || fieldValue == null) continue;
                field.setAccessible(true);
                // Values go in as stored, without the number conversions or setters of Firebase's
                // mapper.
                field.set(instance, field.getType() == String.class ? String.valueOf(fieldValue) : fieldValue);
            }
            return instance;
        } catch (ReflectiveOperationException | ClassCastException e) {
            // Firebase throws a DatabaseException for a failed conversion.
            throw new IllegalStateException("Cannot convert " + key + " to " + type.getName(), e);
        }
    }
}
