// Stands in for Firebase Authentication's AuthResult (com.google.firebase:firebase-auth, not
// served): the outcome of a sign-in of the in-memory sign-in stand-in.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
