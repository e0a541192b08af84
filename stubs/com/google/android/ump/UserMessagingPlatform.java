// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served here): the consent
// information of a user outside the regions that need a consent form, so no form is ever shown; the
// form calls answer on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static ConsentInformation sConsentInformation;

    public static ConsentInformation getConsentInformation(Context context) {
        if (sConsentInformation == null) {
            sConsentInformation = new ConsentInformation();
        }
        return sConsentInformation;
    }

    /** Shows the consent form only when consent is required, which it never is here. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }

    /** Privacy options are never required here, so there is no form to show. */
    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(
                new FormError(3, "Privacy options form is not required.")));
    }
}
