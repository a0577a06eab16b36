// Stand-in for Google Mobile Ads' AdRequest (the SDK is not on the classpath).
// A request carries nothing: no ad is ever served by the stand-in.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
