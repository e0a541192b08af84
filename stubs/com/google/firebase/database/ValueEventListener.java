// Stands in for Firebase Realtime Database's ValueEventListener (com.google.firebase:firebase-database,
// not served): told a node's value on the main thread.
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
