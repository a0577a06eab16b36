package com.briberex.kettlemind.subscriptions;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.auth.FirebaseAuth;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.subscriptions.billing.BillingManager;
import com.briberex.kettlemind.subscriptions.skulist.SkuFirebaseManager;

import java.util.List;

/**
 * Links the SKU list (from SkuFirebaseManager) to the store details BillingManager fetches for it,
 * and answers what the subscription screen should show.
 */
public class SubscriptionController {

    private static final String TAG = "SubscriptionController";

    private final BillingManager billingManager;
    private final UpdateListener updateListener = new UpdateListener();

    public SubscriptionController(BillingManager billingManager) {
        this.billingManager = billingManager;
    }

    /**
     * True when the user has Pro but is not signed in, so the screen shows the active state with a
     * prompt to sign in and keep it.
     */
    public boolean isShowSubscriptionActiveNoLogin() {
        return GameDataManager.getInstance().isProSubscription()
                && FirebaseAuth.getInstance().getCurrentUser() == null;
    }

    /**
     * One listener for both steps: a SKU list received from Firebase is queried on the store, and
     * the store's answer is logged.
     */
    public UpdateListener getUpdateListener() {
        return updateListener;
    }

    public class UpdateListener implements SkuDetailsResponseListener, SkuFirebaseManager.SkuListListener {

        @Override
        public void onSkuListReceived(List<String> skuList) {
            // A null or empty list is ignored, so the store is never queried with nothing.
            if (billingManager == null || skuList == null || skuList.isEmpty()) return;
            // Every id is queried as an in-app product. The listener passes itself, so the store's
            // answer comes back to onSkuDetailsResponse below.
            billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, this);
        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
            // The details are only logged, not kept. An empty list is logged as 0 SKUs.
            if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                    || list == null) {
                Log.w(TAG, "onSkuDetailsResponse: no details, code "
                        + (billingResult == null ? "none" : billingResult.getResponseCode()));
                return;
            }
            Log.d(TAG, "onSkuDetailsResponse: " + list.size() + " SKUs");
        }
    }
}
