// Stand-in for Google's User Messaging Platform (com.google.android.ump, not served here): the consent
// information of the region that the system property ump.region gives (see ConsentInformation). No form
// is drawn: a form that is required is dismissed at once with no error, and the user's choice is what a
// form would leave in the default preferences (IABGPP_HDR_GppString, IABTCF_gdprApplies), which this
// stand-in never writes. The form calls answer on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UserMessagingPlatform {

    private static ConsentInformation sConsentInformation;

    /** One consent state per app: a new app process (a new Application) starts from unknown. */
    public static ConsentInformation getConsentInformation(Context context) {
        if (sConsentInformation == null
                || sConsentInformation.mApplicationContext != context.getApplicationContext()) {
            sConsentInformation = new ConsentInformation(context.getApplicationContext());
        }
        return sConsentInformation;
    }

    /** Shows the consent form only when consent is required; its dismissal obtains consent. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        ConsentInformation consentInformation = getConsentInformation(activity);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                consentInformation.onConsentFormDismissed();
            }
            listener.onConsentFormDismissed(null);
        });
    }

    /** Shows the privacy options form where privacy options are required; else there is none. */
    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        boolean required = getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(required
                ? null : new FormError(3, "Privacy options form is not required.")));
    }
}
