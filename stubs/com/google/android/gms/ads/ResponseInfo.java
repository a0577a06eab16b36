// Stand-in for Google Mobile Ads' ResponseInfo (the SDK is not on the classpath).
package com.google.android.gms.ads;

public final class ResponseInfo {

    private final String mediationAdapterClassName;

    ResponseInfo(String mediationAdapterClassName) {
        this.mediationAdapterClassName = mediationAdapterClassName;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }
}
