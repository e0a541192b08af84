// Stand-in for Vungle's VunglePrivacySettings (com.vungle.ads, not served here): keeps the user's US
// privacy (CCPA) choice for the ad SDK.
package com.vungle.ads;

public class VunglePrivacySettings {

    private static boolean sCcpaOptIn = true;

    public static void setCCPAStatus(boolean optIn) {
        sCcpaOptIn = optIn;
    }
}
