// Stand-in for Google Mobile Ads' AdError (not served here): an ad error's code, message and domain.
package com.google.android.gms.ads;

public class AdError {

    private final int mCode;
    private final String mMessage;
    private final String mDomain;

    public AdError(int code, String message, String domain) {
        mCode = code;
        mMessage = message;
        mDomain = domain;
    }

    public String getMessage() {
        return mMessage;
    }
}
