/*
 * Keeps one lazily created shared AdManager holding the current interstitial ad, a listener to
 * call when an ad finishes, and two status flags. Callers fetch it with getInstance, store a
 * loaded ad with setInterstitialAd, read or set the flags, and call continueAfterAd to pass
 * control to the registered listener.
 */
package com.zenlenia.whereisxur.monetization;

import android.content.Context;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public class AdManager {

    private static AdManager mAdManager;
    /**
     * Both flags are static, so every instance shares them.
     */
    private static boolean isAdServed;
    private static boolean isDestroyed;
    private AdFinishedListener mAdFinishedListener;
    private InterstitialAd mInterstitialAd = null;

    public interface AdFinishedListener{
        void onAdFinished();
    }

    /**
     * Since the flags are static, calling this constructor directly resets them for the
     * getInstance object too.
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
        // Drops the ad; the next one comes only from InterstitialAd.load.
        mInterstitialAd = null;
    }

    public void setAdFinishedListener(AdFinishedListener adFinishedListener){
        mAdFinishedListener = adFinishedListener;
    }

    public void continueAfterAd(){
        // With no listener registered, this returns without doing anything.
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

    public void setDestroyed(boolean destroyed){
        isDestroyed = destroyed;
    }
}
