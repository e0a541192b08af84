/*
 * Checks that the Application's onCreate starts ad initialization for a default user and skips it
 * once the premium flag is stored in user_preferences.
 */
package com.zenlenia.whereisxur.monetization;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdsStartTest {

    @Test
    public void applicationStartsAdsForNonPremiumUsersOnly() {
        Application app = RuntimeEnvironment.getApplication();

        startNewProcess(app);
        assertTrue(runsWhenAdsReady());

        // commit writes synchronously, so the flag is in place before the next onCreate runs.
        app.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("is_user_premium", true).commit();
        startNewProcess(app);
        assertFalse(runsWhenAdsReady());
    }

    /** The manifest's Application starting in a process where ads were never started. */
    private static void startNewProcess(Application app) {
        // Clearing both static flags keeps the first onCreate's state from carrying over, so the
        // second run alone decides whether ads start.
        ReflectionHelpers.setStaticField(AdsInitManager.class, "isInitStarted", false);
        ReflectionHelpers.setStaticField(AdsInitManager.class, "isReady", false);
        app.onCreate();
    }

    private static boolean runsWhenAdsReady() {
        boolean[] ran = {false};
        AdsInitManager.whenReady(() -> ran[0] = true);
        // Idling the main looper runs any callback posted there; ran stays false if ads never
        // became ready.
        shadowOf(Looper.getMainLooper()).idle();
        return ran[0];
    }
}
