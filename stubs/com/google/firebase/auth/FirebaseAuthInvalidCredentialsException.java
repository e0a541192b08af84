// Stands in for Firebase Authentication's FirebaseAuthInvalidCredentialsException
// (com.google.firebase:firebase-auth, not served): a badly formatted e-mail address or a wrong password.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String detailMessage) {
        super(detailMessage);
    }
}
