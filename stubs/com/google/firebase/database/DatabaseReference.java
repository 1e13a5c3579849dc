// Stand-in for Firebase Realtime Database's DatabaseReference: a path in the in-memory tree.
package com.google.firebase.database;

import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static long lastPushTime;
    private static long pushCounter;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null, Integer.MAX_VALUE);
    }

    public DatabaseReference child(String childPath) {
        List<String> full = new ArrayList<>(path);
        for (String key : childPath.split("/")) {
            if (!key.isEmpty()) full.add(key);
        }
        return new DatabaseReference(database, full);
    }

    /** A new child whose key is unique and sorts after every key pushed before it. */
    public DatabaseReference push() {
        long now;
        long counter;
        synchronized (DatabaseReference.class) {
            now = Math.max(System.currentTimeMillis(), lastPushTime);
            pushCounter = now == lastPushTime ? pushCounter + 1 : 0;
            lastPushTime = now;
            counter = pushCounter;
        }
        // The last twelve characters count up from zero within a millisecond, where Firebase uses
        // random characters.
        return child(encode(now, 8) + encode(counter, 12));
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (value % 64));
            value /= 64;
        }
        return new String(chars);
    }

    @Nullable
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return database.write(path, value);
    }

    public Task<Void> removeValue() {
        return database.write(path, null);
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        Task<Void> last = null;
        for (Map.Entry<String, Object> entry : children.entrySet()) {
            // Each entry is its own write with its own notification, where Firebase applies the
            // update atomically.
            last = child(entry.getKey()).setValue(entry.getValue());
        }
        return last != null ? last : database.answer();
    }
}
