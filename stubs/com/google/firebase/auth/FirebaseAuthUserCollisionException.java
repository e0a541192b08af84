// Stands in for Firebase Authentication's FirebaseAuthUserCollisionException
// (com.google.firebase:firebase-auth, not served): an account with the given e-mail address already exists.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String detailMessage) {
        super(detailMessage);
    }
}
