package com.zenlenia.whereisxur.monetization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentRequestParameters;
import com.zenlenia.whereisxur.R;

/**
 * Premium state, banner and interstitial ads for one screen (or the application). Dates are stored
 * in "user_preferences" as epoch milliseconds.
 */
public class AdHelper {

    // Google's sample ad units, which serve only test ads.
    private static final String BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private BannerLoadFailedListener mBannerLoadFailedListener;

    public interface BannerLoadFailedListener {
        void onBannerLoadFailed();
    }

    public AdHelper(Context context) {
        mContext = context;
        mSharedPreferences = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
    }

    /**
     * The purchase is stored only here, by InAppPurchaseHelper once Play Billing reports it.
     */
    public boolean isPremiumUser() {
        return mSharedPreferences.getBoolean("is_user_premium", false);
    }

    public ConsentRequestParameters getConsentParams(Context context) {
        return new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
    }

    public void clearInterstitialAd() {
        AdManager.getInstance().clearInterstitialAd(mContext);
    }

    /**
     * A loaded ad is handed to AdManager, where the screens take it from.
     */
    public void loadInterstitialAd() {
        InterstitialAd.load(mContext, INTERSTITIAL_AD_UNIT_ID, new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        AdManager.getInstance().setInterstitialAd(interstitialAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("Where is Xur?", "Interstitial failed to load: " + loadAdError.getMessage());
                    }
                });
    }

    public void saveInterstitialRequestDate() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("interstitial_ad_request_time", System.currentTimeMillis());
        editor.commit();
    }

    public void saveInterstitialDisplayDate() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("interstitial_ad_show_time", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Whole seconds since the given epoch milliseconds, truncated.
     */
    public long secondsPassed(long previousTimeInMilliseconds) {
        return (System.currentTimeMillis() - previousTimeInMilliseconds) / 1000;
    }

    /**
     * Seconds to wait between two interstitials, from Remote Config (its default is 600).
     */
    public long getInterstitialFrequency() {
        return mSharedPreferences.getLong("android_interstitial_frequency", 600);
    }

    public void setBannerLoadFailedListener(BannerLoadFailedListener bannerLoadFailedListener) {
        mBannerLoadFailedListener = bannerLoadFailedListener;
    }

    /**
     * Puts a banner in the ad layout and loads it; when it fails, the banner is taken out and the
     * failed listener is called. shouldSetLayoutHeight sizes the layout to the banner; a screen that
     * reserved the height itself passes false.
     */
    public void loadBannerAd(LinearLayout adLayout, boolean shouldSetLayoutHeight) {
        AdSize adSize = getAdSize();
        if (shouldSetLayoutHeight) {
            ViewGroup.LayoutParams params = adLayout.getLayoutParams();
            params.height = adSize.getHeightInPixels(mContext);
            adLayout.setLayoutParams(params);
        }
        // A reload replaces the banner of the last load.
        for (int i = adLayout.getChildCount() - 1; i >= 0; i--)
            if (adLayout.getChildAt(i) instanceof AdView)
                adLayout.removeViewAt(i);

        AdView adView = new AdView(mContext);
        adView.setAdUnitId(BANNER_AD_UNIT_ID);
        adView.setAdSize(adSize);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("Where is Xur?", "Banner failed to load: " + loadAdError.getMessage());
                adLayout.removeView(adView);
                if (mBannerLoadFailedListener != null)
                    mBannerLoadFailedListener.onBannerLoadFailed();
            }
        });
        adLayout.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public AdSize getAdSize() {
        return AdSize.BANNER;
    }

    public int getMarginInPixels(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mContext.getResources().getDisplayMetrics());
    }

    /**
     * Screens pass true while a dialog covers them and false once it is gone. The banner is only
     * made invisible, so it keeps its ad and its place; a layout already gone (premium) stays gone.
     */
    public void changeBannerVisibility(boolean shouldHideBanner) {
        View adLayout = ((Activity) mContext).findViewById(R.id.ad_layout);
        if (shouldHideBanner && adLayout.getVisibility() == View.VISIBLE) {
            adLayout.setVisibility(View.INVISIBLE);
        } else if (!shouldHideBanner && adLayout.getVisibility() == View.INVISIBLE) {
            adLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Run on every resume. When this process has not requested an interstitial yet (AdManager starts
     * destroyed, and only MainActivity clears that) or the last request is over an hour old, a
     * new one is requested.
     */
    public void checkInterstitialStatus() {
        if (isPremiumUser())
            return;
        AdManager adManager = AdManager.getInstance();
        long requestTime = mSharedPreferences.getLong("interstitial_ad_request_time", 0);
        if (adManager.isDestroyed() || secondsPassed(requestTime) > 3600) {
            adManager.setDestroyed(false);
            clearInterstitialAd();
            loadInterstitialAd();
            saveInterstitialRequestDate();
        }
    }
}
