// Stand-in for Google Mobile Ads' InitializationStatus (the SDK is not on the classpath).
// The app only receives it as a parameter; no adapter states are reported.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
