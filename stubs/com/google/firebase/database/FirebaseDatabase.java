// Stand-in for Firebase Realtime Database (a server, not served here): one in-memory tree for the
// process. Writes apply at once; listeners and write tasks are answered later on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object NOT_DELIVERED = new Object();

    /** Keys that read as whole numbers come first, in numeric order, then the rest as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asInteger(a), y = asInteger(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };

    private final Map<String, Object> root = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    private static Long asInteger(String key) {
        // Any key of up to ten characters that parses as a long counts as a number, where Firebase
        // takes only 32-bit integers.
        if (key.isEmpty() || key.length() > 10) return null;
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized Task<Void> write(List<String> path, Object value) {
        Object normalized = normalize(value);
        if (path.isEmpty()) {
            root.clear();
            if (normalized instanceof Map) root.putAll((Map<String, Object>) normalized);
        } else {
            Map<String, Object> parent = root;
            for (String key : path.subList(0, path.size() - 1)) {
                Object child = parent.get(key);
                if (!(child instanceof Map)) {
                    if (normalized == null) return answer();
                    child = new TreeMap<String, Object>(KEY_ORDER);
                    parent.put(key, child);
                }
                parent = (Map<String, Object>) child;
            }
            String last = path.get(path.size() - 1);
            if (normalized == null) parent.remove(last);
            else parent.put(last, normalized);
            prune(root);
        }
        return answer();
    }

    private boolean prune(Map<String, Object> node) {
        node.values().removeIf(child -> child instanceof Map && prune((Map<String, Object>) child));
        return node.isEmpty();
    }

    Task<Void> answer() {
        main.post(this::notifyChanged);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        main.post(() -> source.setResult(null));
        return source.getTask();
    }

    void listen(Query query, ValueEventListener listener, boolean once) {
        Registration registration = new Registration(query, listener, once);
        synchronized (this) {
            if (!once) registrations.add(registration);
        }
        main.post(() -> {
            synchronized (this) {
                if (!once && !registrations.contains(registration)) return;
            }
            registration.deliver(query.snapshot());
        });
    }

    synchronized void unlisten(ValueEventListener listener) {
        // Removes the listener from every query it was added to, where Firebase removes it only
        // from the query it is called on.
        registrations.removeIf(registration -> registration.listener == listener);
    }

    private void notifyChanged() {
        List<Registration> current;
        synchronized (this) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) {
            synchronized (this) {
                if (!registrations.contains(registration)) continue;
            }
            if (registration.last == NOT_DELIVERED) continue;
            DataSnapshot snapshot = registration.query.snapshot();
            Object value = snapshot.getValue();
            if (value == null ? registration.last != null : !value.equals(registration.last)) {
                registration.deliver(snapshot);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value == null) return null;
        if (value instanceof CharSequence) return value.toString();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> node = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) node.put(String.valueOf(entry.getKey()), child);
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Long || value instanceof Double || value instanceof Boolean) return value;
        // Other classes and lists are refused, where Firebase's setValue also maps objects by
        // their fields and accepts lists.
        throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
    }

    static Object copy(Object value) {
        if (!(value instanceof Map)) return value;
        Map<String, Object> node = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            node.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return node;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object last = NOT_DELIVERED;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        void deliver(DataSnapshot snapshot) {
            last = copy(snapshot.getValue());
            listener.onDataChange(snapshot);
        }
    }
}
