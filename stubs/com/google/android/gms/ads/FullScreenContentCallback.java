// Stand-in for Google Mobile Ads' FullScreenContentCallback (the SDK is not on the classpath).
// A class with empty callbacks, overridden by the app; no ad is ever shown by the stand-in.
package com.google.android.gms.ads;

public class FullScreenContentCallback {

    public FullScreenContentCallback() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
