// Stands in for Firebase Authentication's FirebaseAuthRecentLoginRequiredException
// (com.google.firebase:firebase-auth, not served): an account change needs a recent sign-in.
// No call the app makes to this stand-in asks for one.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthInvalidUserException {

    public FirebaseAuthRecentLoginRequiredException(String detailMessage) {
        super(detailMessage);
    }
}
