// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (the SDK is not on the classpath).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
