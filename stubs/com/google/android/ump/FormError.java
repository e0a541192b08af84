// Stand-in for the User Messaging Platform's FormError (not served here): a consent call's error.
package com.google.android.ump;

public class FormError {

    private final int mErrorCode;
    private final String mMessage;

    public FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }
}
