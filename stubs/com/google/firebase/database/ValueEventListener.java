// Stand-in for Firebase Realtime Database's ValueEventListener (the real SDK is not served here).
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
