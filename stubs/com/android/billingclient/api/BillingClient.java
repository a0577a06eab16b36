// Stand-in for Play Billing's BillingClient (the billing library is not on the classpath).
// There is no Play Store here, so it answers "unpaid": every product is offered at one stand-in
// price, no purchases are owned, and every purchase flow ends USER_CANCELED. Only a test's own
// call to setTestPurchase can make it hold a purchase. Results reach listeners on the main looper,
// as with the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    private static final String TAG = "BillingClient";

    // The price every stand-in product and SKU is offered at.
    static final String PRICE = "$4.99";
    static final long PRICE_AMOUNT_MICROS = 4990000L;
    static final String PRICE_CURRENCY_CODE = "USD";

    @Retention(RetentionPolicy.SOURCE)
    public @interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    // Purchases held for tests only, by product id (INAPP). Empty unless a test put one there.
    private static final Map<String, Purchase> testPurchases = new LinkedHashMap<>();

    /**
     * For tests only. Makes every client hold a purchased, unacknowledged one-time (INAPP) purchase
     * of this product: queryPurchasesAsync(INAPP) returns it and a purchase flow for this product
     * delivers it as OK; acknowledgePurchase then marks it acknowledged.
     */
    public static void setTestPurchase(String productId) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", "GPA.TEST-" + UUID.randomUUID());
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", "test-token-" + UUID.randomUUID());
            json.put("acknowledged", false);
            synchronized (testPurchases) {
                testPurchases.put(productId, new Purchase(json.toString(), ""));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** For tests only. Drops every purchase set by setTestPurchase. */
    public static void clearTestPurchases() {
        synchronized (testPurchases) {
            testPurchases.clear();
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile int state = DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        public BillingClient build() {
            if (context == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            if (!pendingPurchasesEnabled) throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            return new BillingClient(listener);
        }
    }

    /**
     * No code path here calls onBillingServiceDisconnected. The real client calls it when its
     * connection to the Play Store service is lost.
     */
    public void startConnection(final BillingClientStateListener listener) {
        if (state == CONNECTED) {
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            return;
        }
        if (state == CONNECTING) {
            listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client is already in the process of connecting to billing service."));
            return;
        }
        if (state == CLOSED) {
            listener.onBillingSetupFinished(result(BillingResponseCode.DEVELOPER_ERROR,
                    "Client was already closed and can't be reused. Please create another instance."));
            return;
        }
        state = CONNECTING;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state != CONNECTING) return;
                state = CONNECTED;
                listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
            }
        });
    }

    public boolean isReady() {
        return state == CONNECTED;
    }

    public void endConnection() {
        state = CLOSED;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) return disconnected();
        // Only SUBSCRIPTIONS is reported as supported here, and every other feature name gets
        // FEATURE_NOT_SUPPORTED. The real client answers each feature according to the device's
        // Play Store.
        if (FeatureType.SUBSCRIPTIONS.equals(feature)) return result(BillingResponseCode.OK, "");
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported: " + feature);
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        if (!isReady()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onProductDetailsResponse(disconnected(), new ArrayList<ProductDetails>());
                }
            });
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails.OneTimePurchaseOfferDetails offer = ProductType.INAPP.equals(product.productType)
                    ? new ProductDetails.OneTimePurchaseOfferDetails(PRICE, PRICE_AMOUNT_MICROS, PRICE_CURRENCY_CODE)
                    : null;
            // Each product's title is its id and its description is empty, whereas the real client
            // returns the title and description set up for the product in the store. A SUBS
            // product also gets no offer details here, though the real client gives it
            // subscription offers.
            details.add(new ProductDetails(product.productId, product.productType, product.productId, "", offer));
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        if (!isReady()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onSkuDetailsResponse(disconnected(), null);
                }
            });
            return;
        }
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skusList) {
                JSONObject json = new JSONObject();
                json.put("productId", sku);
                json.put("type", params.skuType);
                // Details are made for every requested id, titled with the id. The real client
                // returns details only for SKUs that exist in the store.
                json.put("title", sku);
                json.put("description", "");
                json.put("price", PRICE);
                json.put("price_amount_micros", PRICE_AMOUNT_MICROS);
                json.put("price_currency_code", PRICE_CURRENCY_CODE);
                details.add(new SkuDetails(json.toString()));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details);
            }
        });
    }

    public void queryPurchasesAsync(String productType, final PurchasesResponseListener listener) {
        if (!isReady()) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryPurchasesResponse(disconnected(), new ArrayList<Purchase>());
                }
            });
            return;
        }
        final List<Purchase> purchases = new ArrayList<>();
        if (ProductType.INAPP.equals(productType)) {
            synchronized (testPurchases) {
                purchases.addAll(testPurchases.values());
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases);
            }
        });
    }

    /**
     * Returns OK once the flow is shown; its outcome then reaches the PurchasesUpdatedListener:
     * USER_CANCELED with no purchases, unless a test set a purchase of this product.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!isReady()) {
            final BillingResult notReady = disconnected();
            post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(notReady, null);
                }
            });
            return notReady;
        }
        String productId = params.skuDetails != null ? params.skuDetails.getSku()
                : params.productDetailsParamsList.get(0).productDetails.productId;
        final Purchase purchase;
        synchronized (testPurchases) {
            purchase = testPurchases.get(productId);
        }
        Log.d(TAG, "stand-in purchase flow for " + productId + (purchase == null ? ": cancelled" : ": test purchase"));
        post(new Runnable() {
            @Override
            public void run() {
                if (state == CLOSED) return;
                if (purchase != null) {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                            new ArrayList<>(Collections.singletonList(purchase)));
                } else {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled."), null);
                }
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** Acknowledges a purchase this stand-in holds (set by a test); any other token is refused. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult outcome;
        if (!isReady()) {
            outcome = disconnected();
        } else {
            boolean found = false;
            synchronized (testPurchases) {
                for (Map.Entry<String, Purchase> entry : testPurchases.entrySet()) {
                    if (entry.getValue().getPurchaseToken().equals(params.purchaseToken)) {
                        try {
                            entry.setValue(entry.getValue().acknowledgedCopy());
                        } catch (JSONException e) {
                            throw new IllegalStateException(e);
                        }
                        found = true;
                        break;
                    }
                }
            }
            outcome = found ? result(BillingResponseCode.OK, "")
                    : result(BillingResponseCode.DEVELOPER_ERROR, "Invalid purchase token.");
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(outcome);
            }
        });
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static BillingResult disconnected() {
        return result(BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.");
    }

    private static BillingResult result(int code, String message) {
        return new BillingResult(code, message);
    }
}
