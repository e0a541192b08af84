// Stands in for Firebase Authentication's FirebaseUser (com.google.firebase:firebase-auth, not
// served): a signed-in user of the in-memory sign-in stand-in.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class FirebaseUser {

    private final String mUid;
    private final boolean mIsAnonymous;

    FirebaseUser(String uid, boolean isAnonymous) {
        mUid = uid;
        mIsAnonymous = isAnonymous;
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    boolean isAnonymous() {
        return mIsAnonymous;
    }
}
