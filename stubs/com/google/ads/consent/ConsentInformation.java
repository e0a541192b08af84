// Stand-in for the old Google consent SDK's ConsentInformation (com.google.ads.consent, not served
// here): keeps the consent status the user chose; the ad providers are those learned from a consent
// info update, which nothing in the app requests, so the list stays empty.
package com.google.ads.consent;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {

    private static ConsentInformation sInstance;

    private ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;
    private final List<AdProvider> mAdProviders = new ArrayList<>();

    public static synchronized ConsentInformation getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ConsentInformation();
        }
        return sInstance;
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        mConsentStatus = consentStatus;
    }

    public List<AdProvider> getAdProviders() {
        return mAdProviders;
    }
}
