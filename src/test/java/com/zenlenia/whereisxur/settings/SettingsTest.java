/*
 * Tests the settings screen by the route a user takes: each settings screen is opened from the
 * settings icon of a single status screen kept per test in mStatus. Each test starts the app
 * process first and stops it afterwards, also clearing the ump.region system property that two
 * tests set. The tests cover notification switches against the firebase-messaging topic queue,
 * username checks, the rating prompt and cross-promotion banners, and the remove-ads purchase
 * path. They also cover privacy options pushed to ad partners and the result the screen hands back
 * to the status screen. The static helpers for preferences, looper idling and the topic queue are
 * also used by AccountTest.
 */
package com.zenlenia.whereisxur.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.vungle.ads.VunglePrivacySettings;
import com.zenlenia.whereisxur.AppProcess;
import com.zenlenia.whereisxur.R;
import com.zenlenia.whereisxur.mainscreens.SettingsActivity;
import com.zenlenia.whereisxur.monetization.BillingManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The settings screen's jobs, each reached as the user reaches it: the status screen's settings icon. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Created on the first openSettings call and reused, so every settings screen in a test comes
     * from the same status screen, which also receives the results.
     */
    private Activity mStatus;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @After
    public void tearDown() {
        // Cleared before stopping so a region set by one test does not leak into a later test in
        // the same JVM.
        System.clearProperty("ump.region");
        AppProcess.stop();
    }

    @Test
    public void notificationSwitchesSetTheirTopicsAndAreStored() throws Exception {
        Activity settings = openSettings();
        SwitchCompat arrival = settings.findViewById(R.id.settings_xur_arrival_switch);
        SwitchCompat departure = settings.findViewById(R.id.settings_xur_departure_switch);
        SwitchCompat wishList = settings.findViewById(R.id.settings_guardian_wishlist_switch);
        SwitchCompat sounds = settings.findViewById(R.id.settings_enable_sounds_switch);
        // the first launch's choices
        assertTrue(arrival.isChecked() && wishList.isChecked());
        assertFalse(departure.isChecked() || sounds.isChecked());

        // Each switch's topic change is awaited before the next click, because the checks look
        // only at the end of the queue. Turning a switch on queues an S! entry and turning one off
        // queues a U! entry.
        departure.performClick();
        awaitTopicOperation("S!XUR_DEPARTURE_NOTIFICATION");
        arrival.performClick();
        awaitTopicOperation("U!XUR_ARRIVAL_NOTIFICATION");
        wishList.performClick();
        awaitTopicOperation("U!GUARDIAN_WISH_LIST_NOTIFICATION");
        // The sounds switch is checked only through its stored flag; the assertion at the end
        // shows it queued no topic, since the wish-list entry is still last.
        sounds.performClick();
        assertTrue(prefs().getBoolean("is_xur_departure_switch_enabled", false));
        assertFalse(prefs().getBoolean("is_xur_arrival_switch_enabled", true));
        assertFalse(prefs().getBoolean("is_wishlist_switch_enabled", true));
        assertTrue(prefs().getBoolean("is_sounds_switch_enabled", false));
        assertTrue(topicOperations().endsWith("U!GUARDIAN_WISH_LIST_NOTIFICATION,"));

        // notifications turned off: the next visit offers the app's system settings instead
        settings.finish();
        NotificationManager manager = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.settings_xur_arrival_switch).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linear_layout_notifications_info).getVisibility());
        // The switch rows are hidden, but the departure switch still holds the choice stored
        // above.
        assertTrue(((SwitchCompat) settings.findViewById(R.id.settings_xur_departure_switch)).isChecked());
        settings.findViewById(R.id.text_view_notifications_info_button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The button opens this package's own app details page in system settings.
        assertEquals(Uri.parse("package:com.zenlenia.whereisxur"), intent.getData());
    }

    @Test
    public void usernameOfThreeOrMoreCharactersIsKept() throws Exception {
        Activity settings = openSettings();
        TextView username = settings.findViewById(R.id.settings_current_username_text);
        // Anonymous_Guardian is the name stored by a first launch.
        assertEquals("Current username: Anonymous_Guardian", username.getText().toString());

        // Surrounding spaces are not counted: " ab " has four characters but only two without
        // them, giving the length message, while "  " becomes empty and gives the empty-name
        // message.
        enterUsername(settings, " ab ");
        assertEquals("Username must be at least 3 characters long.", ShadowToast.getTextOfLatestToast());
        enterUsername(settings, "  ");
        assertEquals("Username cannot be empty!", ShadowToast.getTextOfLatestToast());
        // Neither rejected name replaced the stored one.
        assertEquals("Anonymous_Guardian", prefs().getString("current_user_username", ""));

        enterUsername(settings, "Zed");
        assertEquals("Username changed successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals("Zed", prefs().getString("current_user_username", ""));
        assertEquals("Current username: Zed", username.getText().toString());
    }

    @Test
    public void ratingPromptAfterTwoDaysElseCrossPromotionBanners() throws Exception {
        // Three days back from now, at 86,400,000 ms per day, which is past the two-day waits
        // checked below.
        long threeDaysAgo = System.currentTimeMillis() - 3 * 86_400_000L;
        // a new user: no rating question yet, the Vault banner instead
        Activity settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.rating_layout).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.vault_banner_layout).getVisibility());
        settings.findViewById(R.id.vault_banner_hide_text).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.vault_banner_layout).getVisibility());
        assertTrue(prefs().getBoolean("is_vault_banner_seen", false));

        // two days after the first launch the rating question replaces the banners
        prefs().edit().putLong("very_first_log_in_date_for_app", threeDaysAgo).commit();
        settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rating_layout).getVisibility());
        // The first yes turns the question into a Google Play rating request. The second yes hides
        // the layout, records the rating and opens the store page.
        settings.findViewById(R.id.button_yesRating).performClick();
        assertEquals("How about a rating on\nGoogle Play, then?",
                ((TextView) settings.findViewById(R.id.rating_question)).getText().toString());
        settings.findViewById(R.id.button_yesRating).performClick();
        assertEquals(View.GONE, settings.findViewById(R.id.rating_layout).getVisibility());
        assertTrue(prefs().getBoolean("has_the_user_rated_yet", false));
        assertEquals("https://play.google.com/store/apps/details?id=com.zenlenia.whereisxur",
                shadowOf(settings).getNextStartedActivity().getDataString());

        // rated, Vault banner hidden today: SpikeStats waits two days after it
        settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.spike_stats_banner_layout).getVisibility());
        prefs().edit().putLong("vault_banner_seen_date", threeDaysAgo).commit();
        settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.spike_stats_banner_layout).getVisibility());

        // premium users see no banner
        prefs().edit().putBoolean("is_user_premium", true).commit();
        settings = openSettings();
        assertEquals(View.GONE, settings.findViewById(R.id.spike_stats_banner_layout).getVisibility());
    }

    @Test
    public void removeAdsCannotLaunchUnpaidAndShowsAlreadyPurchasedOncePremium() throws Exception {
        Activity settings = openSettings();
        TextView button = settings.findViewById(R.id.button_purchase);
        // Play Billing is unavailable here: no price came
        assertEquals("Remove Ads\nPrice: Unknown",
                ((TextView) settings.findViewById(R.id.inapp_price_text)).getText().toString());
        button.performClick();
        assertEquals("Could not launch purchase screen. Please restart Where is Xur? and try again.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("is_user_premium", false));

        // the purchase completes (handed in as Play would hand it)
        PurchasesUpdatedListener billing = ReflectionHelpers.getField(
                BillingManager.getInstance().getInAppPurchaseHelper(), "mPurchasesUpdatedListener");
        billing.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(new Purchase("{\"productId\":\"ads_remove\",\"purchaseState\":0,"
                        + "\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature")));
        idle();
        assertTrue(prefs().getBoolean("is_user_premium", false));
        assertEquals("Already Purchased", button.getText().toString());

        // Reopening shows the label comes from the stored premium flag, not only from the screen
        // that saw the purchase.
        settings = openSettings();
        assertEquals("Already Purchased", ((TextView) settings.findViewById(R.id.button_purchase)).getText().toString());
    }

    @Test
    public void privacyOptionsPushTheUsOptInToThePartnersAndAskForABannerReload() throws Exception {
        // a user in a US state whose law asks for privacy options
        System.setProperty("ump.region", "US_REGULATED");
        Activity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linear_layout_change_consent).getVisibility());
        // The test writes the consent string into the default shared preferences before each tap,
        // and the screen reads it when the privacy option is tapped.
        SharedPreferences umpPrefs = PreferenceManager.getDefaultSharedPreferences(settings);

        umpPrefs.edit().putString("IABGPP_HDR_GppString", "DBABL~BVQVAAAAAg").commit(); // opted out
        settings.findViewById(R.id.text_view_change_consent).performClick();
        idle();
        // Opted out: AppLovin's do-not-sell is on, Vungle's opt-in is off, and Unity's stored
        // consent is "false".
        assertPartnersOptIn(false);
        umpPrefs.edit().putString("IABGPP_HDR_GppString", "DBABMA~CQAAAAAAAAA").commit();
        settings.findViewById(R.id.text_view_change_consent).performClick();
        idle();
        assertPartnersOptIn(true);

        settings.findViewById(R.id.settings_back_icon).performClick();
        // Robolectric does not deliver activity results on its own, so the status screen is handed
        // this result by hand with receiveResult.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // back on the status screen, the banner is requested again (and fails again: the offer returns)
        View premiumBanner = mStatus.findViewById(R.id.linear_layout_premium_banner);
        assertEquals(View.VISIBLE, premiumBanner.getVisibility());
        shadowOf(mStatus).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        // GONE right after the result shows the reload began; VISIBLE after idling is the failed
        // request bringing the offer back.
        assertEquals(View.GONE, premiumBanner.getVisibility());
        idle();
        assertEquals(View.VISIBLE, premiumBanner.getVisibility());
    }

    @Test
    public void privacyOptionsOfAGdprUserLeaveThePartnersToTheFormButStillReloadTheBanner() throws Exception {
        System.setProperty("ump.region", "EEA");
        Activity settings = openSettings();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.linear_layout_change_consent).getVisibility());
        // With gdprApplies set to 1, the same opted-out string as in the US test leaves Unity's
        // consent key unset, unlike that test.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putInt("IABTCF_gdprApplies", 1)
                .putString("IABGPP_HDR_GppString", "DBABL~BVQVAAAAAg").commit();

        settings.findViewById(R.id.text_view_change_consent).performClick();
        idle();
        assertNull(RuntimeEnvironment.getApplication().getSharedPreferences("unity_ads_metadata",
                Context.MODE_PRIVATE).getString("privacy.consent", null));
        settings.findViewById(R.id.settings_back_icon).performClick();
        // The banner is still asked to reload even though no partner setting was pushed.
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("should_reload_banner", false));
    }

    @Test
    public void backReturnsShouldReloadBanner() throws Exception {
        Activity settings = openSettings();
        // the status screen passes false here (no privacy options are required): no privacy row
        assertEquals(View.GONE, settings.findViewById(R.id.linear_layout_change_consent).getVisibility());
        ((SettingsActivity) settings).getOnBackPressedDispatcher().onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.hasExtra("should_reload_banner"));
        // The default is true, so this passes only if the extra is really false.
        assertFalse(result.getBooleanExtra("should_reload_banner", true));
    }

    private Activity openSettings() throws Exception {
        // Launched once per test on first use; later calls reuse it.
        if (mStatus == null) mStatus = AppProcess.launch();
        mStatus.findViewById(R.id.xurstatus_settings_icon).performClick();
        return AppProcess.follow(mStatus, 500);
    }

    private static void enterUsername(Activity settings, String name) {
        settings.findViewById(R.id.settings_edit_username_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.review_entry)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled so the positive button's toast and preference write are done before the caller
        // asserts.
        idle();
    }

    private static void assertPartnersOptIn(boolean optIn) {
        // Read by reflection: AppLovin's do-not-sell is the inverse of opt-in, Vungle's CCPA
        // opt-in equals it, and Unity's consent is stored as the string "true" or "false".
        assertEquals(!optIn, ReflectionHelpers.getStaticField(AppLovinPrivacySettings.class, "sDoNotSell"));
        assertEquals(optIn, ReflectionHelpers.getStaticField(VunglePrivacySettings.class, "sCcpaOptIn"));
        assertEquals(String.valueOf(optIn), RuntimeEnvironment.getApplication()
                .getSharedPreferences("unity_ads_metadata", Context.MODE_PRIVATE).getString("privacy.consent", null));
    }

    /** Topic changes firebase-messaging keeps queued (offline here) until it reaches its server. */
    static String topicOperations() {
        // Each queued entry is followed by a comma, so the latest operation op is found with
        // endsWith(op + ",").
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.appid",
                Context.MODE_PRIVATE).getString("topic_operation_queue", "");
    }

    static void awaitTopicOperation(String operation) throws InterruptedException {
        // Polls up to 100 times, 20 ms apart (about two seconds), idling the looper each time. It
        // then asserts once more, so a timeout fails with the whole queue as its message.
        for (int i = 0; i < 100 && !topicOperations().endsWith(operation + ","); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(topicOperations(), topicOperations().endsWith(operation + ","));
    }

    static SharedPreferences prefs() {
        // The app's own preference file, separate from the default preferences the privacy form
        // writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
