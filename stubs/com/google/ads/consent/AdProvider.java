// Stand-in for the old Google consent SDK's AdProvider (com.google.ads.consent, not served here): an ad
// technology provider's name and privacy policy address.
package com.google.ads.consent;

public class AdProvider {

    private final String mName;
    private final String mPrivacyPolicyUrlString;

    public AdProvider(String name, String privacyPolicyUrlString) {
        mName = name;
        mPrivacyPolicyUrlString = privacyPolicyUrlString;
    }

    public String getName() {
        return mName;
    }

    public String getPrivacyPolicyUrlString() {
        return mPrivacyPolicyUrlString;
    }
}
