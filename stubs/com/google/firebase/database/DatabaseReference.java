// Stands in for Firebase Realtime Database's DatabaseReference (com.google.firebase:firebase-database,
// not served): a path in the local database, to read, write and push under.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null);
    }

    /** A reference to the node at pathString below this one ("a/b" goes two levels down). */
    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) path.add(key);
        }
        return new DatabaseReference(mDatabase, path);
    }

    /** A child with a new unique key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(mDatabase.nextPushKey());
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /**
     * Writes a model object, map, list or plain value here, replacing what was there; null
     * deletes the node; ServerValue.increment adds to the number stored here. The write is done
     * at once, the Task completes on the main thread.
     */
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, FirebaseDatabase.toData(value));
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        FirebaseDatabase.postToMainThread(() -> source.setResult(null));
        return source.getTask();
    }
}
