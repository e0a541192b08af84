// Stand-in for AppLovin's AppLovinPrivacySettings (com.applovin.sdk): the served applovin-sdk 13.1.0 has
// only setDoNotSell(boolean, Context), not the one-argument form the app calls. Keeps the user's
// do-not-sell choice for the ad SDK.
package com.applovin.sdk;

public class AppLovinPrivacySettings {

    private static boolean sDoNotSell = false;

    public static void setDoNotSell(boolean doNotSell) {
        sDoNotSell = doNotSell;
    }
}
