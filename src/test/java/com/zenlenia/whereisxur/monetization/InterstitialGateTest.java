/*
 * Checks the time gate for interstitials. One may show only when the seconds since the stored
 * last-show time exceed the frequency. That frequency is the default until a value is stored under
 * android_interstitial_frequency.
 */
package com.zenlenia.whereisxur.monetization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialGateTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    private final AdHelper mAdHelper = new AdHelper(mContext);

    @Test
    public void interstitialWaitsTheConfiguredSecondsSinceTheLastOneShown() {
        // never shown: the screens' default date lets the first one through
        assertTrue(gateOpen());

        // Remote Config's 600 s until MainActivity copies a fetched value
        mAdHelper.saveInterstitialDisplayDate();
        assertFalse(gateOpen());
        showInterstitialSecondsAgo(601);
        assertTrue(gateOpen());

        // With 60 stored, a show 59 s ago keeps the gate closed and one 61 s ago opens it.
        mPrefs.edit().putLong("android_interstitial_frequency", 60).commit();
        showInterstitialSecondsAgo(59);
        assertFalse(gateOpen());
        showInterstitialSecondsAgo(61);
        assertTrue(gateOpen());
    }

    /** The check every screen makes before showing an interstitial. */
    private boolean gateOpen() {
        long lastTime = mPrefs.getLong("interstitial_ad_show_time", -123321);
        // The comparison is strict greater-than, so exactly the frequency in seconds still keeps
        // the gate closed.
        return mAdHelper.secondsPassed(lastTime) > mAdHelper.getInterstitialFrequency();
    }

    private void showInterstitialSecondsAgo(long seconds) {
        // Stored as epoch milliseconds, so 59 seconds ago is now minus 59000.
        mPrefs.edit().putLong("interstitial_ad_show_time", System.currentTimeMillis() - seconds * 1000).commit();
    }
}
