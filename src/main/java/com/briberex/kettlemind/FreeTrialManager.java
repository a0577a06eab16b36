/*
 * Decides whether a free trial is running and asks a server function to register or refresh one
 * for this device. registerForFreeTrial reads the advertising id on a new worker thread and posts
 * back to the main thread through mainHandler. callTrialServer then sends the id, the purchase
 * flag and the optional sku, and handleServerResult stores the returned expiry in AppPreferences
 * and reports the days left to the listener. isFreeTrialPeriod reads only that stored expiry and
 * the disable flag, so it needs no network and reflects the last stored answer.
 */
package com.briberex.kettlemind;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.briberex.kettlemind.preferences.AppPreferences;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Free-trial service. A trial exists only when the trial server has registered one for this
 * device (keyed by its advertising id); its end time is then kept in AppPreferences. Without an
 * answer from the server no trial is granted.
 */
public class FreeTrialManager {

    private static final String TAG = "FreeTrialManager";
    /**
     * Name of the HTTPS callable function that callTrialServer invokes.
     */
    private static final String FUNCTION_REGISTER_TRIAL = "register_free_trial";

    /**
     * Subscription products that come with a Play free-trial period.
     */
    private static final List<String> FREE_TRIAL_SKUS = Collections.unmodifiableList(Arrays.asList(
            "com.km.subscription.monthly_trial",
            "com.km.subscription.yearly_trial"));

    /**
     * Receives every outcome. registerForFreeTrial posts its calls to the main thread, and the
     * Task listener in callTrialServer is added without an executor, so it runs there too.
     */
    private final FreeTrialManagerListener listener;
    /**
     * Bound to the main looper so the worker thread can hand its result back to the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface FreeTrialManagerListener {
        /**
         * Called only after an id was found, just before the server call starts.
         */
        void onAdvertisingIdFound();

        /**
         * Days is the number of whole days left, rounded up and at least 1; isNew true picks this
         * callback, and anything else picks onFreeTrialUpdated.
         */
        void onFreeTrialRegistered(int days);

        void onFreeTrialUpdated(int days);

        /**
         * Covers three cases: no usable advertising id, a failed or empty server call, and a
         * malformed answer.
         */
        void onFreeTrialFailed();

        /**
         * Called when the returned expiry is not after the current time; that expiry has still
         * been stored.
         */
        void onFreeTrialExpired();
    }

    public FreeTrialManager(FreeTrialManagerListener listener) {
        this.listener = listener;
    }

    /**
     * True only while a trial registered by the trial server has not yet ended.
     */
    public static boolean isFreeTrialPeriod() {
        if (AppPreferences.getInstance().getDisableFreeTrial()) {
            return false;
        }
        // A missing or unparsable value gives 0, which is never after the current time, so the
        // result is false.
        long trialEnd = getTrialEnd();
        return trialEnd > System.currentTimeMillis();
    }

    public static List<String> getFreetrialSkuList() {
        return FREE_TRIAL_SKUS;
    }

    /**
     * Looks up the advertising id off the main thread, then asks the trial server to register or
     * refresh the trial. The outcome is reported on the main thread.
     */
    public void registerForFreeTrial(final Context context, final boolean purchaseExists, final String sku) {
        // The worker thread keeps the application context rather than the caller's context, which
        // may be an activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adId = null;
                try {
                    // getAdvertisingIdInfo blocks and may not be called on the main thread, which
                    // is why a worker thread is used.
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    // With limited ad tracking the id is not used, and the call ends in
                    // onFreeTrialFailed.
                    if (info != null && !info.isLimitAdTrackingEnabled()) {
                        adId = info.getId();
                    }
                } catch (Exception | LinkageError e) {
                    // Both exceptions and LinkageError are caught, so any lookup failure leaves
                    // adId null.
                    Log.e(TAG, "registerForFreeTrial: no advertising id", e);
                }
                final String advertisingId = adId;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (advertisingId == null) {
                            listener.onFreeTrialFailed();
                            return;
                        }
                        listener.onAdvertisingIdFound();
                        callTrialServer(advertisingId, purchaseExists, sku);
                    }
                });
            }
        }).start();
    }

    private void callTrialServer(String advertisingId, boolean purchaseExists, String sku) {
        Map<String, Object> data = new HashMap<>();
        data.put("advertisingId", advertisingId);
        data.put("purchaseExists", purchaseExists);
        // The sku key is left out rather than sent as null.
        if (sku != null) {
            data.put("sku", sku);
        }
        try {
            FirebaseFunctions.getInstance()
                    .getHttpsCallable(FUNCTION_REGISTER_TRIAL)
                    .call(data)
                    .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                        @Override
                        public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                            // A failed task and a null result both count as failure; the exception
                            // is logged when there is one.
                            if (!task.isSuccessful() || task.getResult() == null) {
                                Log.e(TAG, "trial server unavailable", task.getException());
                                listener.onFreeTrialFailed();
                                return;
                            }
                            handleServerResult(task.getResult().getData());
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "callTrialServer: ", e);
            listener.onFreeTrialFailed();
        }
    }

    /**
     * Expects {"isSuccessful": true, "expiryTime": <ms>, "isNew": <bool>} from the server; anything
     * else is a failure and changes nothing.
     */
    private void handleServerResult(Object data) {
        try {
            // The cast is unchecked. A non-map answer or null data throws inside the try and ends
            // in onFreeTrialFailed.
            Map<String, Object> result = (Map<String, Object>) data;
            // expiryTime may arrive as any Number type, so it is checked as Number and read with
            // longValue.
            if (!Boolean.TRUE.equals(result.get("isSuccessful")) || !(result.get("expiryTime") instanceof Number)) {
                listener.onFreeTrialFailed();
                return;
            }
            long expiry = ((Number) result.get("expiryTime")).longValue();
            // The expiry is stored before it is checked, so an expired answer still replaces the
            // previous value and isFreeTrialPeriod then returns false.
            AppPreferences.getInstance().setFreeTrialPeriod(String.valueOf(expiry));
            long left = expiry - System.currentTimeMillis();
            if (left <= 0) {
                listener.onFreeTrialExpired();
                return;
            }
            // Rounds up to whole days. With 36 hours left, 36h + 24h − 1ms truncates to 2 days;
            // with exactly 24 hours left the result is 1. The max keeps the result at least 1.
            int days = (int) Math.max(1, TimeUnit.MILLISECONDS.toDays(left + TimeUnit.DAYS.toMillis(1) - 1));
            if (Boolean.TRUE.equals(result.get("isNew"))) {
                listener.onFreeTrialRegistered(days);
            } else {
                listener.onFreeTrialUpdated(days);
            }
        } catch (Exception e) {
            Log.e(TAG, "handleServerResult: ", e);
            listener.onFreeTrialFailed();
        }
    }

    private static long getTrialEnd() {
        // Returns the stored expiry in milliseconds, or 0 when none is stored or the stored value
        // is not a number.
        String stored = AppPreferences.getInstance().getFreeTrialPeriod();
        if (stored == null) return 0;
        try {
            return Long.parseLong(stored);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
