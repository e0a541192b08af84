// Stands in for Firebase Realtime Database's DatabaseError (com.google.firebase:firebase-database,
// not served). The local database has no access rules and no network, so no read of it is
// cancelled and nothing makes one of these: the type is here for the listeners' onCancelled.
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;

    DatabaseError(String message) {
        mMessage = message;
    }

    public RuntimeException toException() {
        return new RuntimeException(mMessage);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + mMessage;
    }
}
