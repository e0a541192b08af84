package com.zenlenia.whereisxur.misc;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class AdManager {

    private static AdManager mAdManager;
    /**
     * Static, so every instance shares these flags; each constructor call resets both.
     */
    private static boolean isAdServed;
    private static boolean isDestroyed;
    private AdFinishedListener mAdFinishedListener;
    private InterstitialAd mInterstitialAd = null;

    public interface AdFinishedListener{
        void onAdFinished();
    }

    /**
     * Starts with no ad served and isDestroyed true until a caller changes them.
     */
    public AdManager(){
        isAdServed = false;
        isDestroyed = true;
    }

    public static AdManager getInstance(){
        if(mAdManager == null){
            mAdManager = new AdManager();
        }
        return mAdManager;
    }

    public InterstitialAd getInterstitialAd(){
        return mInterstitialAd;
    }

    public void setInterstitialAd(InterstitialAd interstitialAd){
        mInterstitialAd = interstitialAd;
    }

    public void clearInterstitialAd(Context context){
        // Replaces the ad with a new, unloaded one rather than null.
        mInterstitialAd = new InterstitialAd(context);
    }

    public void setAdFinishedListener(AdFinishedListener adFinishedListener){
        mAdFinishedListener = adFinishedListener;
    }

    public void continueAfterAd(){
        // Does nothing when no listener has been set.
        if(mAdFinishedListener != null)
        mAdFinishedListener.onAdFinished();
    }

    public boolean isAdServed(){
        return isAdServed;
    }

    public void setIsAdServed(boolean adServed){
        isAdServed = adServed;
    }

    public boolean isDestroyed(){
        return isDestroyed;
    }

    public void setIsDestroyed(boolean destroyed){
        isDestroyed = destroyed;
    }
}
