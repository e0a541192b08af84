// Stand-in for the User Messaging Platform's ConsentInformation (not served here): the consent state of
// the user's region, which the system property ump.region gives, read at each update. Unknown until an
// update has run; after it:
// - EEA: consent REQUIRED until the consent form has been dismissed once, then OBTAINED; privacy
//   options REQUIRED.
// - US_REGULATED: consent NOT_REQUIRED; privacy options REQUIRED.
// - unset or any other value (outside the regions that need consent): both NOT_REQUIRED.
// Ads may be requested once consent is not required or obtained. Updates answer on the main thread.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    public enum PrivacyOptionsRequirementStatus {
        UNKNOWN, NOT_REQUIRED, REQUIRED
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }

    final Context mApplicationContext;
    private boolean mConsentFormDismissed = false;
    private int mConsentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus mPrivacyOptionsRequirementStatus =
            PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation(Context applicationContext) {
        mApplicationContext = applicationContext;
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        String region = System.getProperty("ump.region");
        new Handler(Looper.getMainLooper()).post(() -> {
            if ("EEA".equals(region)) {
                mConsentStatus = mConsentFormDismissed ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
                mPrivacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED;
            } else {
                mConsentStatus = ConsentStatus.NOT_REQUIRED;
                mPrivacyOptionsRequirementStatus = "US_REGULATED".equals(region)
                        ? PrivacyOptionsRequirementStatus.REQUIRED
                        : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            }
            successListener.onConsentInfoUpdateSuccess();
        });
    }

    /** The consent form was shown and dismissed: consent is obtained from now on. */
    void onConsentFormDismissed() {
        mConsentFormDismissed = true;
        mConsentStatus = ConsentStatus.OBTAINED;
    }

    public int getConsentStatus() {
        return mConsentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        return mPrivacyOptionsRequirementStatus;
    }

    public boolean canRequestAds() {
        return mConsentStatus == ConsentStatus.NOT_REQUIRED || mConsentStatus == ConsentStatus.OBTAINED;
    }
}
