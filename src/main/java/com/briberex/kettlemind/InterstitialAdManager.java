package com.briberex.kettlemind;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Keeps at most one loaded interstitial ad. The application owns one instance; screens ask it for
 * the loaded ad, show it themselves and then call createAd to load the next one.
 */
public class InterstitialAdManager {

    private static final String TAG = "InterstitialAdManager";
    /**
     * Interstitial ad unit.
     */
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    private InterstitialAd mInterstitialAd;
    /**
     * Guards against a second load while one is in flight. If createAd runs during a load, it only
     * clears the ad, and the pending load fills it again.
     */
    private boolean isLoading = false;

    /**
     * Loading starts when the manager is built, with the application context.
     */
    InterstitialAdManager(Context context) {
        loadAd(context);
    }

    /**
     * Drops the ad that was handed out (it has been shown) and starts loading a new one.
     */
    public void createAd(Activity activity) {
        // Cleared first, so an ad that has been shown is never handed out again.
        mInterstitialAd = null;
        loadAd(activity);
    }

    /**
     * Returns the loaded ad without consuming it, or null when no ad is loaded. The caller shows
     * it.
     */
    public InterstitialAd showInterstetialAd() {
        // Repeated calls return the same ad until createAd is called.
        return mInterstitialAd;
    }

    private void loadAd(Context context) {
        if (isLoading || context == null) return;
        isLoading = true;
        try {
            AdRequest adRequest = new AdRequest.Builder().build();
            InterstitialAd.load(context, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    isLoading = false;
                    mInterstitialAd = interstitialAd;
                    Log.d(TAG, "onAdLoaded");
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    isLoading = false;
                    mInterstitialAd = null;
                    Log.d(TAG, "onAdFailedToLoad: " + loadAdError);
                }
            });
        } catch (Exception e) {
            // The flag is reset after a thrown load, so the next createAd can try again.
            isLoading = false;
            Log.e(TAG, "loadAd: ", e);
        }
    }
}
