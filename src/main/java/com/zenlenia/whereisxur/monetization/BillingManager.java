/*
 * Keeps one shared InAppPurchaseHelper in a lazily created singleton so that separate screens can
 * reach the same billing helper.
 */
package com.zenlenia.whereisxur.monetization;

public class BillingManager {

    /**
     * Null until setInAppPurchaseHelper is called; the getter returns it unchanged.
     */
    private InAppPurchaseHelper mInAppPurchaseHelper = null;
    private static BillingManager mBillingManager;


    public static BillingManager getInstance(){
        if(mBillingManager == null) {
            mBillingManager = new BillingManager();
        }
        return mBillingManager;
    }

    public InAppPurchaseHelper getInAppPurchaseHelper() {
        return mInAppPurchaseHelper;
    }

    public void setInAppPurchaseHelper(InAppPurchaseHelper inAppPurchaseHelper) {
        this.mInAppPurchaseHelper = inAppPurchaseHelper;
    }
}
