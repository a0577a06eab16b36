package com.briberex.kettlemind.subscriptions;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.briberex.kettlemind.data_handlers.GameDataManager;

/**
 * Keeps time-limited Pro (a coupon or referral reward, which comes with an expiry time) within its
 * expiry, and tells which kind of entitlement is active. Pro bought on Play has no end and is left
 * to BillingManager. Nothing here grants Pro.
 */
public class CouponsTransaction {

    private static final String TAG = "CouponsTransaction";

    public interface SubscriptionTypeListener {
        /** Pro comes from a Play purchase; timestamp is a known expiry in ms, or 0 for none. */
        void onTypeSubscription(long timestamp);

        /** Pro comes from a coupon or reward that has not expired yet. */
        void onTypeCoupon();

        void noSubscriptionsActive();

        void onException();

        /** No signed-in user, so the entitlement cannot be checked against an account. */
        void onAuthError();
    }

    public CouponsTransaction() {
    }

    /**
     * Revokes time-limited Pro whose expiry has passed by clearing the stored expiry time. A Play
     * purchase is not touched. Safe to call on every resume.
     */
    public void validateSubscription() {
        GameDataManager gameDataManager = GameDataManager.getInstance();
        long expiry = gameDataManager.getExpiryTimeMills();
        // An expiry of 0 means none and is never revoked. The end is inclusive: an expiry equal to
        // now is revoked, a later one is kept.
        if (expiry > 0 && expiry <= System.currentTimeMillis()) {
            Log.d(TAG, "validateSubscription: time-limited pro expired at " + expiry + ", revoking");
            gameDataManager.setExpityTime(0);
        }
    }

    /**
     * First applies validateSubscription, then tells the listener which entitlement is active.
     */
    public void validateSubscriptionAndCheckType(SubscriptionTypeListener listener) {
        // With no listener nothing runs, not even the expiry check.
        if (listener == null) return;
        // Checked before the expiry, so with no user an expired time is not cleared here.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            listener.onAuthError();
            return;
        }
        try {
            // Run first so an expired coupon has expiry 0 below and is not reported as a coupon.
            validateSubscription();
            GameDataManager gameDataManager = GameDataManager.getInstance();
            long expiry = gameDataManager.getExpiryTimeMills();
            String purchaseToken = gameDataManager.getPurchaseInfo();
            // An empty token counts as none.
            boolean hasPurchaseToken = purchaseToken != null && !purchaseToken.isEmpty();
            if (!gameDataManager.isProSubscription()) {
                listener.noSubscriptionsActive();
            } else if (!hasPurchaseToken && expiry > System.currentTimeMillis()) {
                listener.onTypeCoupon();
            } else {
                // Reached by Pro with a purchase token, or Pro with no token and expiry 0; the
                // timestamp is 0 then.
                listener.onTypeSubscription(expiry);
            }
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; the listener hears onException.
            Log.e(TAG, "validateSubscriptionAndCheckType: ", e);
            listener.onException();
        }
    }
}
