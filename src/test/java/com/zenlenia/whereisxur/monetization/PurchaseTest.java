/*
 * Drives InAppPurchaseHelper with Play Billing callbacks in Robolectric, where billing never
 * connects, to check that only a purchased ads_remove item grants premium. The helper is built on
 * a plain activity, given a completion listener and asked to set up its client. Purchases are then
 * fed straight into its private PurchasesUpdatedListener, fetched by reflection, using hand-built
 * Purchase JSON. After each call the main looper is drained so toasts and preference writes land
 * before the assertions.
 */
package com.zenlenia.whereisxur.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void onlyACompletedRemoveAdsPurchaseMakesTheUserPremium() throws JSONException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        InAppPurchaseHelper helper = new InAppPurchaseHelper(activity);
        // A one-element array lets the lambda set the flag, since captured locals must be
        // effectively final.
        boolean[] completed = {false};
        helper.setPurchaseListener(() -> completed[0] = true);
        helper.setUpBillingClient();
        idle();

        // Play Billing is unavailable here: no price, no purchase screen, no premium.
        helper.launchPurchaseFlow();
        idle();
        assertEquals("Could not launch purchase screen. Please restart Where is Xur? and try again.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("is_user_premium", false));

        // The field is private and fetched by name, so renaming mPurchasesUpdatedListener in the
        // helper breaks this test.
        PurchasesUpdatedListener billingListener = ReflectionHelpers.getField(helper, "mPurchasesUpdatedListener");
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();

        // Neither purchase qualifies: the first is another product, and the second is ads_remove
        // but pending (state 4). So premium stays off, the listener is not called and the
        // pending-order toast appears.
        billingListener.onPurchasesUpdated(ok, Arrays.asList(purchase("another_product", 0), purchase("ads_remove", 4)));
        idle();
        assertFalse(prefs.getBoolean("is_user_premium", false));
        assertFalse(completed[0]);
        assertEquals("We received your order. Ads will be removed when the payment is completed.",
                ShadowToast.getTextOfLatestToast());

        // ads_remove in state 0 is the case that sets is_user_premium and calls the completion
        // listener.
        billingListener.onPurchasesUpdated(ok, Collections.singletonList(purchase("ads_remove", 0)));
        idle();
        assertTrue(prefs.getBoolean("is_user_premium", false));
        assertTrue(completed[0]);
        // The acknowledgement was sent (and answered by the unconnected client).
        assertTrue(ShadowLog.getLogsForTag("Where is Xur?").stream()
                .anyMatch(log -> log.msg.equals("InApp: Purchase acknowledgement failed.")));
    }

    /** A purchase as Play sends it; purchaseState 0 is purchased, 4 pending. */
    private static Purchase purchase(String productId, int purchaseState) throws JSONException {
        // The token embeds the product id (token-ads_remove, token-another_product), so two
        // purchases in one update carry different tokens; acknowledged is false, so the helper has
        // an acknowledgement to send.
        String json = "{\"orderId\":\"GPA.0000-0000\",\"packageName\":\"com.zenlenia.whereisxur\","
                + "\"productId\":\"" + productId + "\",\"purchaseTime\":1700000000000,"
                + "\"purchaseState\":" + purchaseState + ",\"purchaseToken\":\"token-" + productId + "\","
                + "\"acknowledged\":false}";
        // The Purchase constructor parses the JSON and throws JSONException if it is malformed;
        // the signature string is passed through unchecked by this test.
        return new Purchase(json, "signature");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
