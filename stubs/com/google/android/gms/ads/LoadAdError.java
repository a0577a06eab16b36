// Stand-in for Google Mobile Ads' LoadAdError (the SDK is not on the classpath).
// The stand-in loaders report one for every load: no ad is ever available.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
