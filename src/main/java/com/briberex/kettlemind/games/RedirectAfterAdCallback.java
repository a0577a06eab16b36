/*
 * When a fullscreen ad is dismissed, calls showInterstitialAd on the given GamePerformanceActivity
 * with the stored redirect type, which shows the next loaded interstitial if any or logs that none
 * is available.
 */
package com.briberex.kettlemind.games;

import android.util.Log;

import com.google.android.gms.ads.FullScreenContentCallback;

class RedirectAfterAdCallback extends FullScreenContentCallback {

    final GamePerformanceActivity activity;
    final String TYPE;

    RedirectAfterAdCallback(GamePerformanceActivity activity, String TYPE){
        this.activity = activity;
        this.TYPE = TYPE;
    }
    @Override
    public void onAdDismissedFullScreenContent() {

        // Called when fullscreen content is dismissed.
        Log.d("GamePerformanceActivity", "Ad showed fullscreen content.");

        activity.showInterstitialAd(TYPE);

    }
}
