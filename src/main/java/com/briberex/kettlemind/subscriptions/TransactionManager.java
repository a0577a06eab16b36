package com.briberex.kettlemind.subscriptions;

import android.util.Log;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers the device's Play purchases with the backend (callable function "register_purchases"),
 * which links them to the signed-in account and answers how they stand:
 * {"status": "new" | "unauth" | "registered", "email": account e-mail of an already linked
 * purchase or null, "paymentId", "sku", "expiryTime": ms}. The answer is only passed on to the
 * listener; this class changes no entitlement itself. Without a reachable backend the request
 * just ends.
 */
public class TransactionManager {

    private static final String TAG = "TransactionManager";
    private static final String FUNCTION_REGISTER = "register_purchases";

    private static final String STATUS_NEW = "new";
    private static final String STATUS_UNAUTH = "unauth";

    public interface TransactionListener {
        void onRequestStarted();

        void onRequestEnded(List<Purchase> purchases);

        /** The purchase is not linked to the signed-in account; email is its account, or null. */
        void onUnAuthPurchase(String email);

        void onNewSubscription(String paymentId, String productSku);

        void onRecievedExpiryTime(long expiryTime);
    }

    private final TransactionListener listener;

    public TransactionManager(TransactionListener listener) {
        this.listener = listener;
    }

    public void registerPurchases(final List<Purchase> purchases) {
        // Each call gives exactly one onRequestStarted and one onRequestEnded. For a null or empty
        // list, ended follows at once with no backend call; otherwise it follows after the backend
        // answers or fails.
        if (listener != null) listener.onRequestStarted();
        if (purchases == null || purchases.isEmpty()) {
            if (listener != null) listener.onRequestEnded(purchases);
            return;
        }

        List<Map<String, Object>> list = new ArrayList<>();
        for (Purchase purchase : purchases) {
            Map<String, Object> item = new HashMap<>();
            item.put("token", purchase.getPurchaseToken());
            // The SKUs are copied into a plain list for the callable's payload.
            item.put("skus", new ArrayList<>(purchase.getSkus()));
            item.put("state", purchase.getPurchaseState());
            list.add(item);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("purchases", list);

        FirebaseFunctions.getInstance()
                .getHttpsCallable(FUNCTION_REGISTER)
                .call(data)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(@NonNull Task<HttpsCallableResult> task) {
                        if (!task.isSuccessful() || task.getResult() == null) {
                            Log.w(TAG, "registerPurchases: backend unavailable", task.getException());
                        } else {
                            handleResult(task.getResult().getData());
                        }
                        // This runs after handleResult, so status callbacks reach the listener
                        // before the request counts as ended. The same purchases list is passed
                        // back.
                        if (listener != null) listener.onRequestEnded(purchases);
                    }
                });
    }

    private void handleResult(Object data) {
        // A missing listener or a non-map answer is only logged, and nothing is reported.
        if (listener == null || !(data instanceof Map)) {
            Log.w(TAG, "handleResult: unexpected answer " + data);
            return;
        }
        Map<?, ?> result = (Map<?, ?>) data;
        Object expiry = result.get("expiryTime");
        // A decoded JSON number may come as Integer or Long, hence Number. A zero, negative or
        // absent expiry is not reported. The expiry is reported before any status callback.
        if (expiry instanceof Number && ((Number) expiry).longValue() > 0) {
            listener.onRecievedExpiryTime(((Number) expiry).longValue());
        }
        Object status = result.get("status");
        Object email = result.get("email");
        // "registered" and any other status give no callback beyond the expiry. A non-string
        // email, paymentId or sku is passed on as null.
        if (STATUS_UNAUTH.equals(status)) {
            listener.onUnAuthPurchase(email instanceof String ? (String) email : null);
        } else if (STATUS_NEW.equals(status)) {
            Object paymentId = result.get("paymentId");
            Object sku = result.get("sku");
            listener.onNewSubscription(paymentId instanceof String ? (String) paymentId : null,
                    sku instanceof String ? (String) sku : null);
        }
    }
}
