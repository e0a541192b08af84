package com.zenlenia.whereisxur.application;

import android.app.Application;

import com.zenlenia.whereisxur.monetization.AdHelper;
import com.zenlenia.whereisxur.monetization.AdsInitManager;

/**
 * Ad setup lives in the Application so it runs once per process, before any activity or service is
 * created.
 */
public class XurAlertApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //attempt initialization of MobileAds
        checkToStartMobileAds();
    }

    /**
     * Simply attempts to initialize MobileAds if the user is not a premium user.
     */
    private void checkToStartMobileAds() {
        AdHelper adHelper = new AdHelper(getApplicationContext());
        //if user is premium user, do not initialize the MobileAds service
        if (adHelper.isPremiumUser())
            return;

        AdsInitManager.init(getApplicationContext());
    }
}
