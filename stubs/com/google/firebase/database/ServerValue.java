// Stands in for Firebase Realtime Database's ServerValue (com.google.firebase:firebase-database,
// not served): a placeholder that the local database works out when it is written.
package com.google.firebase.database;

import java.util.Collections;

public class ServerValue {

    /**
     * Written with setValue, adds delta to the number stored there, in one step with no write in
     * between; a missing value, or one that is not a number, becomes delta.
     */
    public static final Object increment(long delta) {
        return Collections.singletonMap(".sv", Collections.singletonMap("increment", delta));
    }
}
