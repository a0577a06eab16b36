// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (the billing library is not on the classpath).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
