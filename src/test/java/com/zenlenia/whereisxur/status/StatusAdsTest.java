/*
 * Robolectric tests of the status and location screens: each shows a banner area with a premium
 * offer to remove ads, and each hides its ads once the user is premium. Banners fail to load in
 * these tests, so requests are counted from failure messages logged under the app's tag. That
 * count keeps adding up across screens within a test. Premium is reached in two ways. In one, a
 * preference is written directly and picked up when the screen resumes. In the other, a completed
 * purchase is handed to the billing helper's listener, which the test reaches by reflection.
 */
package com.zenlenia.whereisxur.status;

import static com.zenlenia.whereisxur.status.Screens.forgetStartedScreens;
import static com.zenlenia.whereisxur.status.Screens.idle;
import static com.zenlenia.whereisxur.status.Screens.prefs;
import static com.zenlenia.whereisxur.status.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdSize;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.monetization.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class StatusAdsTest {

    /**
     * The toast both tests expect when the premium offer is tapped and no purchase screen opens.
     */
    private static final String COULD_NOT_LAUNCH = "Could not launch purchase screen. Please restart Where is Xur? and try again.";

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        AppProcess.stop();
    }

    @Test
    public void statusScreenOffersToRemoveAdsAndHidesThemOnResumeOncePremium() throws Exception {
        Activity status = AppProcess.launch();

        // The ad area is sized to a standard banner's height in pixels for this screen's density,
        // even though no ad has loaded.
        assertEquals(AdSize.BANNER.getHeightInPixels(status), status.findViewById(R.id.ad_layout).getLayoutParams().height);
        // One failed banner: the status screen's own request.
        assertEquals(1, failedBanners());
        assertPremiumOfferShown(status);
        status.findViewById(R.id.linear_layout_premium_banner).performClick();
        idle();
        assertEquals(COULD_NOT_LAUNCH, ShadowToast.getTextOfLatestToast());

        // premium, as InAppPurchaseHelper records it (bought on another screen)
        prefs().edit().putBoolean("is_user_premium", true).commit();
        // Writing the preference alone leaves the ads on the open screen; they go only once the
        // screen pauses and resumes.
        assertEquals(View.VISIBLE, status.findViewById(R.id.ad_layout).getVisibility());
        Screens.leaveAndReturn(status);
        assertEquals(View.GONE, status.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(View.GONE, status.findViewById(R.id.image_view_ad_border).getVisibility());
        ViewGroup.MarginLayoutParams buttons =
                (ViewGroup.MarginLayoutParams) status.findViewById(R.id.xurstatus_buttons_layout).getLayoutParams();
        // With the ad area gone, the button row keeps a 10 dp bottom margin, rounded to pixels
        // from 10 times the density; at a density of 3 that is 30.
        assertEquals(Math.round(10 * status.getResources().getDisplayMetrics().density), buttons.bottomMargin);
    }

    @Test
    public void locationScreenOffersToRemoveAdsUntilAPurchaseCompletes() throws Exception {
        Activity status = AppProcess.launch();
        // long since the last interstitial: the gate looks for one, none is loaded, the screen opens
        prefs().edit().putLong("interstitial_ad_show_time", 0).commit();

        Activity location = openLocation(status);
        // The count is cumulative: one request from the status screen plus one from the location
        // screen makes 2.
        assertEquals(2, failedBanners());
        assertPremiumOfferShown(location);
        location.findViewById(R.id.linear_layout_premium_banner).performClick();
        idle();
        assertEquals(COULD_NOT_LAUNCH, ShadowToast.getTextOfLatestToast());

        // Play reports the purchase the test makes
        PurchasesUpdatedListener billing = ReflectionHelpers.getField(
                BillingManager.getInstance().getInAppPurchaseHelper(), "mPurchasesUpdatedListener");
        // An OK result with one ads_remove purchase is passed to the listener taken from the
        // billing helper, as the billing library would call it.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"ads_remove\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature")));
        idle();
        // The purchase sets the same is_user_premium preference the first test writes, and the
        // open screen hides its ads without waiting for a resume.
        assertTrue(prefs().getBoolean("is_user_premium", false));
        assertEquals(View.GONE, location.findViewById(R.id.ad_layout).getVisibility());
        assertEquals(View.GONE, location.findViewById(R.id.image_view_ad_border).getVisibility());

        // the next visit asks for no banner and hides the ad area on resume
        location.findViewById(R.id.location_back_icon).performClick();
        location = openLocation(status);
        // Still 2, so the second visit requested no banner.
        assertEquals(2, failedBanners());
        assertEquals(View.GONE, location.findViewById(R.id.ad_layout).getVisibility());
    }

    private static Activity openLocation(Activity status) throws Exception {
        forgetStartedScreens(status);
        status.findViewById(R.id.xurstatus_xur_guardian_wishlist_button).performClick();
        Activity location = AppProcess.follow(status, 500);
        assertEquals("LocationActivity", location.getClass().getSimpleName());
        return location;
    }

    private static void assertPremiumOfferShown(Activity screen) {
        assertTrue(screen.findViewById(R.id.linear_layout_premium_banner).isShown());
        assertEquals("REMOVE ADS: -", text(screen, R.id.text_view_premium_banner_header));
        assertEquals("Lifetime removal of ads with one-time purchase.", text(screen, R.id.text_view_premium_banner_body));
        assertEquals("BUY", text(screen, R.id.text_view_purchase_button));
    }

    /** Banners requested so far (each fails here: the ad stand-in never fills). */
    private static long failedBanners() {
        // Counts the log lines under the app's tag that start with the banner failure message;
        // since lines pile up during a test, the count includes earlier screens.
        return ShadowLog.getLogsForTag("Where is Xur?").stream()
                .filter(log -> log.msg.startsWith("Banner failed to load")).count();
    }
}
