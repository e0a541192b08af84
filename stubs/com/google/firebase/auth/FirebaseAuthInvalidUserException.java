// Stands in for Firebase Authentication's FirebaseAuthInvalidUserException
// (com.google.firebase:firebase-auth, not served): no account has the given e-mail address.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String detailMessage) {
        super(detailMessage);
    }
}
