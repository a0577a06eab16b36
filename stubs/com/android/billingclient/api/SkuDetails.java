// Stand-in for Play Billing's SkuDetails (the billing library is not on the classpath).
// Backed by the same JSON keys as the real class; the stand-in BillingClient makes one per queried SKU.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String originalJson;
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.parsedJson = new JSONObject(jsonSkuDetails);
        if (parsedJson.optString("productId").isEmpty()) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    public String getSku() {
        return parsedJson.optString("productId");
    }

    public String getTitle() {
        return parsedJson.optString("title");
    }

    public String getPrice() {
        return parsedJson.optString("price");
    }

    public long getPriceAmountMicros() {
        return parsedJson.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return parsedJson.optString("price_currency_code");
    }

    /** As in the real library: "" (not null) when the SKU has no free trial. */
    public String getFreeTrialPeriod() {
        return parsedJson.optString("freeTrialPeriod");
    }

    /**
     * No equals or hashCode here; the real class compares the original JSON strings.
     */
    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
