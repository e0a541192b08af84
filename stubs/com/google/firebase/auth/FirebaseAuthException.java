// Stands in for Firebase Authentication's FirebaseAuthException (com.google.firebase:firebase-auth,
// not served): the failure of a sign-in task.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String detailMessage) {
        super(detailMessage);
    }
}
