// Stand-in for Play Billing's BillingClientStateListener (the billing library is not on the classpath).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
