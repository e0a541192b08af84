// Stand-in for the User Messaging Platform's ConsentInformation (not served here): the consent state of
// a user outside the regions that need consent. Unknown until an update has run; after it, consent
// and privacy options are not required and ads may be requested. Updates answer on the main thread.
package com.google.android.ump;

import android.app.Activity;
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

    private int mConsentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus mPrivacyOptionsRequirementStatus =
            PrivacyOptionsRequirementStatus.UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener successListener,
            OnConsentInfoUpdateFailureListener failureListener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            mConsentStatus = ConsentStatus.NOT_REQUIRED;
            mPrivacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            successListener.onConsentInfoUpdateSuccess();
        });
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
