// Stand-in for the old Google consent SDK's ConsentStatus (com.google.ads.consent, not served here).
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
