/*
 * Shows one product's store name and price and starts its purchase. onCreate reads the intent
 * extras and either reuses HomeActivity's BillingManager or makes one, then waitForBilling polls
 * on the main looper until that manager's prod1 has loaded or the retries run out. It then either
 * asks the store for the requested SKU (loadSku) or shows prod1 (showProProduct). The buy button
 * goes through startPurchase, which prefers the fetched SkuDetails and otherwise uses prod1's
 * flow. Pro state is re-read from GameDataManager on each resume, and pending retries are cleared
 * in onDestroy.
 */
package com.briberex.kettlemind.subscriptions;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.subscriptions.billing.BillingManager;
import com.briberex.kettlemind.utils.SoundUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pro purchase screen. Opened with TYPE=LOADSKU and a "product" (with "producttype" 12 for a
 * subscription SKU, else a one-time product), it shows that product's store name and price;
 * opened without one, it shows the app's Pro product (BillingManager.prod1). Buying goes through
 * BillingManager's purchase flow; the entitlement is decided by BillingManager and the backend,
 * never here. A "coupon" extra is shown with the product.
 */
public class SubscriptionActivity extends AppCompatActivity {

    private static final String TAG = "SubscriptionActivity";

    private static final String TYPE_LOADSKU = "LOADSKU";
    /**
     * A "producttype" of 12 selects a subscription SKU; any other value, including the default 0
     * when the extra is absent, selects a one-time product.
     */
    private static final int PRODUCT_TYPE_SUBSCRIPTION = 12;
    /**
     * With 300 ms between checks and 20 retries, the screen waits about 6 s for prod1 before going
     * on without it.
     */
    private static final long PRODUCT_RETRY_MS = 300;
    private static final int PRODUCT_RETRIES = 20;

    private BillingManager billingManager;
    /**
     * True only when this activity built the manager itself, so onDestroy never destroys the one
     * HomeActivity owns.
     */
    private boolean ownBillingManager;
    private SoundUtils soundUtils;
    /**
     * Bound to the main looper so the retry steps in waitForBilling can update views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private TextView productNameText;
    private TextView productPriceText;
    private TextView statusText;
    private TextView couponText;
    private Button buyButton;
    private ProgressBar progressBar;

    private String product;
    /**
     * Set only after a successful store query in loadSku; startPurchase uses it before any
     * fallback.
     */
    private SkuDetails skuDetails;
    private String skuType;
    private String coupon;
    /**
     * Counts polls in waitForBilling; it only grows while prod1 is still null.
     */
    private int productRetries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        soundUtils = new SoundUtils(this);

        productNameText = findViewById(R.id.sub_product_name);
        productPriceText = findViewById(R.id.sub_product_price);
        statusText = findViewById(R.id.sub_status);
        couponText = findViewById(R.id.sub_coupon);
        buyButton = findViewById(R.id.sub_buy_button);
        progressBar = findViewById(R.id.sub_progress);
        ImageView closeButton = findViewById(R.id.sub_close);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundUtils.playBackSound();
                finish();
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                soundUtils.playClickSound();
                startPurchase();
            }
        });

        Bundle extras = getIntent().getExtras();
        int productType = 0;
        if (extras != null) {
            // The product extras are read only for TYPE "LOADSKU"; any other TYPE leaves product
            // null, so prod1 is shown instead.
            if (TYPE_LOADSKU.equals(extras.getString("TYPE"))) {
                product = extras.getString("product");
                productType = extras.getInt("producttype", 0);
            }
            // The coupon is read whatever TYPE is.
            coupon = extras.getString("coupon");
            Log.d(TAG, "onCreate: product " + product + " campaign " + extras.getString("campaign")
                    + " source " + extras.getString("source") + " coupon " + coupon + " CTYPE "
                    + extras.getString("CTYPE") + " registration " + extras.getBoolean("registration", false));
        }

        // The manager HomeActivity keeps is reused; a fresh one is made when the screen is opened
        // on its own.
        ownBillingManager = HomeActivity.mBillingManager == null;
        billingManager = ownBillingManager ? new BillingManager(this) : HomeActivity.mBillingManager;
        // createContext is called on both a reused and a newly built manager.
        billingManager.createContext(this);

        if (coupon != null) {
            couponText.setText(getString(R.string.sub_coupon_code, coupon));
            couponText.setVisibility(View.VISIBLE);
        }

        skuType = productType == PRODUCT_TYPE_SUBSCRIPTION ? BillingClient.SkuType.SUBS
                : BillingClient.SkuType.INAPP;
        // The bar stays visible until loadSku's callback or showProProduct hides it.
        progressBar.setVisibility(View.VISIBLE);
        waitForBilling();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading the flag here hides the buy button when a purchase finished while the screen
        // was in the background.
        updateProState();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending retry so waitForBilling cannot run after destruction.
        handler.removeCallbacksAndMessages(null);
        if (ownBillingManager) {
            billingManager.destroy();
        }
        if (soundUtils != null) {
            soundUtils.soundRelease();
        }
        super.onDestroy();
    }

    private void updateProState() {
        if (GameDataManager.getInstance().isProSubscription()) {
            statusText.setText(R.string.sub_status_pro);
            statusText.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.GONE);
        } else {
            buyButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * BillingManager connects and then loads its Pro product (prod1); once that is there the
     * store can be asked about the requested product. After a few tries the screen goes on
     * without it.
     */
    private void waitForBilling() {
        // The || short-circuits, so the counter only increments while prod1 is null. If prod1
        // appears before the third check, the counter stops at 2. If it never loads, the 21st call
        // sees 20 >= 20 and goes on anyway: showProProduct then reports unavailable, while loadSku
        // still queries the store.
        if (billingManager.prod1 != null || productRetries++ >= PRODUCT_RETRIES) {
            if (product != null) {
                loadSku(product, skuType);
            } else {
                showProProduct();
            }
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the retry while the activity is finishing, which covers the time before
                // onDestroy clears the handler.
                if (!isFinishing()) waitForBilling();
            }
        }, PRODUCT_RETRY_MS);
    }

    private void loadSku(final String sku, String type) {
        // The raw SKU id stays as the name if the query fails or returns no title.
        productNameText.setText(sku);
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        billingManager.querySkuDetailsAsync(type, skuList, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if (isFinishing()) return;
                progressBar.setVisibility(View.GONE);
                // Any non-OK code, a null list or an empty list shows the unavailable status,
                // leaves the price blank and leaves skuDetails null.
                if (billingResult == null || billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK
                        || list == null || list.isEmpty()) {
                    showUnavailable();
                    return;
                }
                // Only one SKU was asked for, so the first entry is the one wanted.
                SkuDetails details = list.get(0);
                skuDetails = details;
                String title = details.getTitle();
                productNameText.setText(title == null || title.isEmpty() ? details.getSku() : title);
                productPriceText.setText(details.getPrice());
            }
        });
    }

    private void showProProduct() {
        progressBar.setVisibility(View.GONE);
        ProductDetails details = billingManager.prod1;
        if (details == null) {
            showUnavailable();
            return;
        }
        productNameText.setText(details.getTitle());
        // Only a one-time offer price is shown; a prod1 without one leaves the price blank.
        if (details.getOneTimePurchaseOfferDetails() != null) {
            productPriceText.setText(details.getOneTimePurchaseOfferDetails().getFormattedPrice());
        }
    }

    private void showUnavailable() {
        statusText.setText(R.string.sub_status_unavailable);
        statusText.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the Play purchase of the product shown (the requested one, else Pro). Its outcome
     * reaches BillingManager, which alone updates the entitlement; the screen shows the new state
     * when it resumes.
     */
    private void startPurchase() {
        // An existing Pro entitlement refreshes the view instead of starting another purchase.
        if (GameDataManager.getInstance().isProSubscription()) {
            updateProState();
            return;
        }
        if (skuDetails != null) {
            billingManager.initiatePurchaseFlow(skuDetails);
            return;
        }
        // A requested product whose details never loaded is refused rather than sold as Pro
        // instead; a missing prod1 is refused too.
        if (billingManager.prod1 == null || product != null) {
            showUnavailable();
            return;
        }
        billingManager.BillingFlow(this);
    }
}
