// Stands in for Firebase Authentication's FirebaseAuthWeakPasswordException
// (com.google.firebase:firebase-auth, not served): a new account's password is too short (under 6 characters).
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {

    public FirebaseAuthWeakPasswordException(String detailMessage) {
        super(detailMessage);
    }
}
