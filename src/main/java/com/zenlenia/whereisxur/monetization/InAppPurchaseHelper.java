/*
 * Wraps the Play Billing client for one one-time product, "ads_remove", and mirrors its state into
 * the "user_preferences" store. setUpBillingClient must run first: it binds the preferences,
 * builds the client and, once connected, queries owned purchases and product details. Owned
 * purchases and new purchase updates both pass through handlePurchases, which marks the user
 * premium, acknowledges the purchase and, only for purchases made now, thanks the user and
 * notifies PurchaseListener. launchPurchaseFlow depends on the product details fetched after
 * connecting. The constructor's context must be an Activity, for the toasts and for the purchase
 * screen.
 */
package com.zenlenia.whereisxur.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class InAppPurchaseHelper {

    /**
     * Assigned only in setUpBillingClient; the purchase and price handlers write through it, so
     * they assume setup has already run.
     */
    private SharedPreferences mSharedPreferences;
    private PurchaseListener mPurchaseListener;
    /**
     * Cast to Activity in displayToast and launchPurchaseFlow, so it must be an Activity.
     */
    private Context mContext;
    private BillingClient mBillingClient;
    /**
     * Null until the details query returns the product; launchPurchaseFlow will not start without
     * it.
     */
    private SkuDetails mSkuDetails;

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.mPurchaseListener = purchaseListener;
    }

    public InAppPurchaseHelper(Context context){
        this.mContext = context;
    }

    public void setUpBillingClient(){
        Log.d("Where is Xur?", "InApp: InApp initialized.");
        // Preferences are bound before the connection starts, so the callbacks that write to them
        // find the field set.
        setSharedPreferencesReference();
        mBillingClient = BillingClient.newBuilder(mContext)
                .setListener(mPurchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        // Both queries run only on an OK setup result; any other result leaves the price and owned
        // purchases unread.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("Where is Xur?", "InApp: Billing client is ready");
                    queryPurchases();
                    querySkuDetails();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("Where is Xur?", "InApp: Billing client is disconnected");
            }
        });
    }

    private void setSharedPreferencesReference(){
        mSharedPreferences = mContext.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    public void queryPurchases() {
        // Fetches purchases the user already owns. Passing false to handlePurchases keeps restored
        // purchases silent, with no toast and no listener call.
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    handlePurchases(list, false);
                }
            }
        });
    }

    /**
     * Scans every purchase for the product id. isPurchasingNow is true for a purchase just made
     * (from the update listener) and false for one restored by queryPurchases.
     */
    private void handlePurchases(List<Purchase> purchases, boolean isPurchasingNow) {
        Log.d("Where is Xur?", "InApp: handlePurchases ran - purchases list size: " + purchases.size());
        for(int i = 0; i < purchases.size(); i++) {
            if(purchases.get(i).getSkus().contains("ads_remove")) {
                Log.d("Where is Xur?", "InApp: Purchase state: " + purchases.get(i).getPurchaseState());
                // Example: a restored PURCHASED entry sets the premium flag, acknowledges if
                // needed and skips the thank-you; the same entry arriving from a new purchase also
                // shows a toast and calls the listener.
                if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    Log.d("Where is Xur?", "InApp: State - Purchased");
                    setUserAsPremium();
                    checkForAcknowledgement(purchases.get(i));
                    checkForNewPurchase(isPurchasingNow);
                } else if (purchases.get(i).getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    //new and pending purchases can be handled here
                    Log.d("Where is Xur?", "InApp: State - Pending");
                    // Pending purchases change no stored state; only a purchase made now gets a
                    // note that payment is awaited.
                    if(isPurchasingNow) {
                        displayToast("We received your order. Ads will be removed when the payment is completed.");
                    }
                } else {
                    Log.d("Where is Xur?", "InApp: State - Unspecified");
                }
            }
        }
    }

    /**
     * Receives the results of purchase flows started by launchPurchaseFlow; it is registered on
     * the client in setUpBillingClient.
     */
    private PurchasesUpdatedListener mPurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && purchases != null) {
                Log.d("Where is Xur?", "InApp: Purchase is OK & purchase list is not empty.");
                handlePurchases(purchases, true);
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Log.d("Where is Xur?", "InApp: Purchase cancelled by user");
            } else {
                Log.d("Where is Xur?", "InApp: Purchase failed by code " + billingResult.getResponseCode());
                displayToast("Purchase failed. Please restart Where is Xur? and try again.");
            }
        }
    };

    private void displayToast(final String msg){
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void setUserAsPremium(){
        // Writes only when the flag is not set yet, so several matching purchases cause a single
        // write.
        if(!mSharedPreferences.getBoolean("is_user_premium", false)){
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean("is_user_premium", true);
            editor.commit();
        }
    }

    private void checkForAcknowledgement(final Purchase purchase){
        Log.d("Where is Xur?", "InApp: checkForAcknowledgement ran.");
        // Unacknowledged purchases are acknowledged with their token. A failure is only logged,
        // and the premium flag has already been stored by then.
        if(!purchase.isAcknowledged()){
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        Log.d("Where is Xur?", "InApp: Purchase acknowledgement successful.");
                    } else {
                        Log.d("Where is Xur?", "InApp: Purchase acknowledgement failed.");
                    }
                }
            });
        }
    }

    private void checkForNewPurchase(boolean isPurchasingNow){
        // True only for purchases that arrive through the update listener.
        if(isPurchasingNow) {
            displayToast("Thank you for supporting us! Enjoy Where is Xur? ad-free.");
            if(mPurchaseListener != null) {
                mPurchaseListener.onPurchaseCompleted();
            }
        }
    }

    private void querySkuDetails(){
        // Requests the single product id that the rest of the class checks for.
        List<String> skuList = new ArrayList<>();
        skuList.add("ads_remove");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // A null list or a non-OK result leaves mSkuDetails null, which makes
                        // launchPurchaseFlow show its error toast.
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                                        && skuDetailsList != null){
                            handleSkuDetails(skuDetailsList);
                        }
                    }
                });
    }

    private void handleSkuDetails(List<SkuDetails> skuDetails){
        for(int i = 0; i < skuDetails.size(); i++){
            if(skuDetails.get(i).getSku().equals("ads_remove")){
                Log.d("Where is Xur?", "InApp: price: " + skuDetails.get(i).getPrice()
                        + " currency code: " + skuDetails.get(i).getPriceCurrencyCode()
                        + " desc " + skuDetails.get(i).getDescription());
                // Keeps the details for the purchase screen and stores the formatted price string
                // under "in_app_price".
                mSkuDetails = skuDetails.get(i);
                setPremiumPrice(skuDetails.get(i).getPrice());
            }
        }
    }

    private void setPremiumPrice(String price){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("in_app_price", price);
        editor.commit();
    }

    public void launchPurchaseFlow(){
        Log.d("Where is Xur?", "InApp: launchPurchaseFlow() called.");
        if(mBillingClient != null && mSkuDetails != null){
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(mSkuDetails)
                    .build();
            // The response code is read and discarded; the outcome arrives later through
            // mPurchasesUpdatedListener.
            mBillingClient.launchBillingFlow((Activity)mContext, flowParams).getResponseCode();
        } else {
            // Reached when setup never ran or when the details query has not yet returned the
            // product.
            displayToast("Could not launch purchase screen. Please restart Where is Xur? and try again.");
        }
    }

    public void endBillingClientConnection(){
        Log.d("Where is Xur?", "InApp: endBillingClientConnection called");
        // Does nothing if setUpBillingClient never ran.
        if(mBillingClient != null) {
            mBillingClient.endConnection();
        }
    }

    public interface PurchaseListener{
        /**
         * Called only after a purchase made in this session reaches the PURCHASED state.
         */
        void onPurchaseCompleted();
    }
}
