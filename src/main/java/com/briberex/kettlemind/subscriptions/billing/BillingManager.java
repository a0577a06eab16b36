/*
 * Manages Google Play Billing for the single in-app product com.km.fullaccess2 and keeps the
 * pro-subscription flag in GameDataManager in step with what Play reports. The constructor builds
 * a BillingClient. Once it connects, the product details are loaded into prod1 and owned purchases
 * are queried. Each query grants or revokes access and then checks the stored purchase token with
 * the Play Developer API. It then replays the results through onPurchasesUpdated and
 * handlePurchase, which acknowledge new purchases and save their token. Requests that need a live
 * connection go through executeServiceRequest, which reconnects when mIsServiceConnected is false.
 * Side helpers queue dialogs, open the login and signup screens and log purchase events to Branch
 * and Firebase Analytics.
 */
package com.briberex.kettlemind.subscriptions.billing;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.model.ProductPurchase;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.subscriptions.CouponsTransaction;
import com.briberex.kettlemind.subscriptions.SubscriptionActivity;
import com.briberex.kettlemind.subscriptions.SubscriptionController;
import com.briberex.kettlemind.subscriptions.skulist.SkuFirebaseManager;
import com.briberex.kettlemind.utils.SoundUtils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.util.BRANCH_STANDARD_EVENT;
import io.branch.referral.util.BranchEvent;
import io.branch.referral.util.ContentMetadata;
import io.branch.referral.util.CurrencyType;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Built with a host Activity that serves as the billing client's context and as getContext's
 * result. The host also becomes the BillingUpdatesListener when it implements that interface.
 */
public class BillingManager extends AppCompatActivity implements PurchasesUpdatedListener {

    // Debug tag, for logging
    static private final String TAG = "BillingManager";
    /**
     * Value held in mBillingClientResponseCode until the setup callback of startServiceConnection
     * stores a real response code; the constructor's own connection never replaces it.
     */
    public static final int BILLING_MANAGER_NOT_INITIALIZED = -1;
    /**
     * Campaign, source and SKU for the next conversion event; logSubscriptionConversion sends them
     * and then resets all three to null.
     */
    private String eventCampaign;
    private String eventSource;
    private String eventSku;
    private FirebaseAnalytics mFirebaseAnalytics ;
    /**
     * Purchases passed through handlePurchase, in arrival order, in any state and with no
     * duplicate check. It is emptied only when onQueryPurchasesFinished replaces the inventory,
     * and handed whole to the listener's onPurchasesUpdated.
     */
    private final List<Purchase> mPurchases = new ArrayList<Purchase>();
    private static BillingManager mBillingManager;
    /**
     * Static, so the controller from the most recent constructor call is shared by all instances;
     * it supplies the SKU details listener used by the Firebase SKU lookup.
     */
    private static SubscriptionController mSubscriptionController;
    private Context context;
    private Set<String> mTokensToBeConsumed;
    private String initname;
    String appliedCoupon;
    private Activity mActivity;
    SoundUtils soundUtils;




    private  String URLFectchPurchase = "https://androidpublisher.googleapis.com/androidpublisher/v3/applications/{packageName}/purchases/products/{productId}/tokens/{token}";
    /**
     * Package, product ID and purchase token that verifySubscription sends to the Play Developer
     * API; token is overwritten from GameDataManager on every verification.
     */
    private String packageName = "com.briberex.kettlemind";
    private String productId = "com.km.fullaccess2";
    private String token = "";

    public void createContext(Context context){
        this.context = context;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        // The billing client delivers flow results to the listener built in the constructor, so
        // this method runs when onQueryPurchasesFinished replays a purchase query. On OK, each
        // purchase goes through handlePurchase before the listener receives the whole mPurchases
        // list.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            for (Purchase purchase : list) {
                handlePurchase(purchase);
            }
            if (mBillingUpdatesListener != null)
                mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("Subscriptionforfirebase", "" + "user cancelled " + initname+ "Cancelled");
            // The analytics event name is initname with a Cancelled or Failure suffix, logged with
            // the context given to createContext rather than the host activity.
            FirebaseAnalytics.getInstance(context).logEvent(initname+ "Cancelled", null);

            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Unlike the constructor's listener, this branch only notifies the listener and
            // neither grants access nor records the returned purchases.
            if (mBillingUpdatesListener != null)
                mBillingUpdatesListener.itemAlreadyOwned();
            Log.i(TAG, "onPurchasesUpdated() - item already owned by another user for this play account");
        } else {
            Log.d("Subscriptionforfirebase", "" + "some failure happened " + initname + "Failure");

            FirebaseAnalytics.getInstance(context).logEvent(initname+ "Failure", null);

            // Handle any other error codes.
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
        }
    }



    /**
     * Details of com.km.fullaccess2, null until the first successful product query; BillingFlow
     * and logOnNewPurchaseEvent read its ID and price from here.
     */
    public ProductDetails prod1;


    // lets the app know about the status of purchases/services.
    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onConsumeFinished(String token, @BillingClient.BillingResponseCode int result);

        void onPurchasesUpdated(List<Purchase> purchases);

        void itemAlreadyOwned();
    }

    // lets the bridge between different components know that service is fully initialized.
    public interface ServiceConnectedListener {
        void onServiceConnected(@BillingClient.BillingResponseCode int resultCode);
    }


    // lets the billing setup and other details.
    private BillingClient mBillingClient;

    // tells whether we are connected to the Google Play service or not.
    private boolean mIsServiceConnected;

    private BillingUpdatesListener mBillingUpdatesListener;



    // long term status for a particular request
    @BillingClient.BillingResponseCode
    private int mBillingClientResponseCode= BILLING_MANAGER_NOT_INITIALIZED;// Initially we do not know the status.
    private boolean showSubscriptionDialog = false;
    private boolean isSubscriptionActive = false;
    private boolean hasSubEvent = false;
    private CouponsTransaction couponsTransaction;
    private SubscriptionActivity subact;
    private LinkedBlockingQueue<Dialog> dialogsList = new LinkedBlockingQueue<>();



    /**
     * Order matters: the controller is created and the client built before startConnection,
     * because the setup callback at once calls queryProductDetailsAsync and queryPurchases, and
     * both use mBillingClient.
     */
    public BillingManager(Activity activity) {
        Log.d(TAG, "Creating Billing client.");
        mActivity = activity;
        if (activity instanceof BillingUpdatesListener) mBillingUpdatesListener = (BillingUpdatesListener) activity;

        mSubscriptionController = new SubscriptionController(this);
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
                // Live results of launchBillingFlow land here. The pro flag is set for every
                // returned purchase before handlePurchase checks its state; handlePurchase clears
                // it again only if an acknowledgement fails.
                if (billingResult.getResponseCode()==BillingClient.BillingResponseCode.OK && list != null) {
                    for (Purchase purchase: list) {

                            GameDataManager.getInstance().setProSubscription(true);
                            handlePurchase(purchase);

                    }
                    if (mBillingUpdatesListener != null)
                        mBillingUpdatesListener.onPurchasesUpdated(mPurchases);
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.d("Subscriptionforfirebase", "" + "user cancelled " + initname+ "Cancelled");
                    FirebaseAnalytics.getInstance(context).logEvent(initname+ "Cancelled", null);

                    Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    if (mBillingUpdatesListener != null) {
                        // An already-owned result replays the returned purchases too, granting
                        // access and acknowledging any not yet acknowledged, but only when a
                        // listener is attached.
                        for (Purchase purchase: list) {

                                // Grant entitlement to the user
                                GameDataManager.getInstance().setProSubscription(true);
                                handlePurchase(purchase);

                        }
                        mBillingUpdatesListener.itemAlreadyOwned();
                    }
                    Log.i(TAG, "onPurchasesUpdated() - item already owned by another user for this play account");
                } else {
                    Log.d("Subscriptionforfirebase", "" + "some failure happened " + initname + "Failure");

                    FirebaseAnalytics.getInstance(context).logEvent(initname+ "Failure", null);

                    // Handle any other error codes.
                    Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.getResponseCode());
                }
            }
        };

        mBillingClient = BillingClient.newBuilder(mActivity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        Log.d(TAG, "Starting setup.");

            // This callback never sets mIsServiceConnected, so the first executeServiceRequest
            // still opens a second connection through startServiceConnection; a disconnect
            // reported here is ignored.
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        Log.d("Subscription", "on billing setup finished");
                        queryProductDetailsAsync();
                        queryPurchases();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });

        }

    private static char[] BASE_64_ENCODED_PUBLIC_KEY;

    private char[] getChunkA() {
        return new char[]{
                'P', 'U', 'B', 'L', 'I', 'C', '_', 'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', 'A'
        };
    }
    private char[] getChunkB() {
        return new char[]{
                'P', 'U', 'B', 'L', 'I', 'C', '_', 'K', 'E', 'Y', '_', 'P', 'A', 'R', 'T', '_', 'B'
        };
    }

    // function to query the product details for different products
    void queryProductDetailsAsync(){

            Log.d("queryProductDetailsAsy","in this function");
            // Asks for exactly one INAPP product, so the callback can treat index 0 of the result
            // as that product.
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("com.km.fullaccess2")
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());

            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            mBillingClient.queryProductDetailsAsync(
                    params,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,  @Nullable List<ProductDetails> productDetails) {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && productDetails != null) {
                                // The product details have been successfully retrieved
                                for (ProductDetails productDetail : productDetails) {
                                    String productId = productDetail.getProductId();
                                    String title = productDetail.getTitle();
                                    String description = productDetail.getDescription();

                                    // Log the product details
                                    Log.d("SKU Details", "ID: " + productId + ", Title: " + title);
                                }
                                Log.d("Purchase", "products list" + productDetails.size() + productDetails.get(0) );
                                // Overwrites prod1 on every successful query; the price is read
                                // from the one-time offer because the product is queried as INAPP.
                                prod1 = productDetails.get(0);
                                Log.d("Purchase Price",prod1.getOneTimePurchaseOfferDetails().getFormattedPrice());
                            } else {
                                // The product details query failed
                                Log.e("Purchaseonproddetial", "Error code: " + billingResult.getResponseCode());
                            }
                        }
                    });

    }

    void setUP(){

        // The listener only sets isSubscriptionActive: a subscription sets it true, a coupon or no
        // subscription sets it false, and exception or auth-error results leave it unchanged.
        couponsTransaction = new CouponsTransaction();
        Log.d("SubscriptionViewPage", "no login " + mSubscriptionController.isShowSubscriptionActiveNoLogin());
        couponsTransaction.validateSubscriptionAndCheckType(new CouponsTransaction.SubscriptionTypeListener() {
            @Override
            public void onTypeSubscription(long timestamp) {
                Log.d(TAG, "onTypeSubscription: ");
                isSubscriptionActive = true;
            }

            @Override
            public void onTypeCoupon() {
                Log.d(TAG, "onTypeCoupon: ");
                isSubscriptionActive=false;
            }

            @Override
            public void noSubscriptionsActive() {
                Log.d(TAG, "noSubscriptionsActive: ");
                isSubscriptionActive=false;
            }

            @Override
            public void onException() {

            }

            @Override
            public void onAuthError() {

            }
        });

        // This block only logs, reading isSubscriptionActive as it stands when
        // validateSubscriptionAndCheckType returns.
        if (isSubscriptionActive || mSubscriptionController==null || FirebaseAuth.getInstance().getCurrentUser() != null)
        {
            if (isSubscriptionActive)
                Log.d("SubscriptionViewPage", "In condition login and active subscription");
            else
                Log.d("SubscriptionViewPage", "In condition  login and no active subscription");
        }

    }

    public void logOnNewPurchaseEvent(String SKU,String subscriptionId){
        // Does nothing until prod1 is loaded; the Branch content SKU and currency come from prod1,
        // not from the arguments.
        if (prod1!=null) {

            BranchUniversalObject buo = new BranchUniversalObject();
            buo.setContentMetadata(new ContentMetadata().setSku(prod1.getProductId()));
            new BranchEvent(BRANCH_STANDARD_EVENT.PURCHASE)
                    .setDescription("New GooglePlay Subscription")
                    .setCurrency(CurrencyType.getValue(prod1.getOneTimePurchaseOfferDetails().getPriceCurrencyCode()))
                    .setRevenue(prod1.getOneTimePurchaseOfferDetails().getPriceAmountMicros()/1000000)
                    .addContentItems(buo)
                    .setTransactionID(subscriptionId)
                    .logEvent(this);
            // The Firebase conversion event follows the Branch event and clears the pending
            // campaign, source and SKU.
            logSubscriptionConversion();
        }
    }

    public void onFirebaseResponseRecieved(List<String> skuList) {
        // Runs the lookup through the static mBillingManager reference rather than this instance,
        // and the controller's listener receives the SKU details.
        if(mSubscriptionController!=null)
            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, mSubscriptionController.getUpdateListener());
    }

    public void onBillingManagerSetupFinished() {
        Log.d(TAG, "onBillingManagerSetupFinished: ");
        if(mSubscriptionController!=null){
            // Fetches the SKU list from Firebase and reports it to the controller's update
            // listener.
            SkuFirebaseManager skuDetailsFirebaseManager = new SkuFirebaseManager();
            skuDetailsFirebaseManager.querySkuListFromFirebase(mSubscriptionController.getUpdateListener());

        }

    }
    private void logSubscriptionConversion(){
        // sku is added only when set, while campaign and source are put even when null; clearing
        // the fields afterwards means each conversion is reported once.
        Bundle bundle = new Bundle();
        bundle.putString("campaign", eventCampaign);
        bundle.putString("source", eventSource);
        if (eventSku != null)
            bundle.putString("sku", eventSku);
        mFirebaseAnalytics.logEvent("subscription_conversions", bundle);
        eventCampaign = null;
        eventSource = null;
        hasSubEvent = false;
        eventSku=null;
    }
    public void showDialog(Dialog dialog, String name) {
        // The queue head is the dialog on screen. A dialog is shown at once only if the queue was
        // empty; otherwise it waits. Example: A is shown and queued, then B is queued; dismissing
        // A removes it and peek shows B.
        if(dialogsList.isEmpty()){
            dialog.show();
        }

        dialogsList.offer(dialog);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // remove deletes one occurrence of this dialog; then the new head, if any, is
                // shown.
                dialogsList.remove(dialog);
                if(!dialogsList.isEmpty()){
                    dialogsList.peek().show();
                }
            }
        });
    }


    public void loadLogin() {
        // Both launchers open AuthenticationActivity with the same extras except MODE and share
        // request code RC_AUTH, so their results cannot be told apart by request code.
        Intent intent = new Intent(getContext(), AuthenticationActivity.class);
        intent.putExtra("MODE", 180);
        intent.putExtra("sourceScreen", "subscription");
        intent.putExtra("loginFromCredentials", false);
        this.startActivityForResult(intent, RC_AUTH);
    }

    public void loadSignup() {
        Intent intent = new Intent(getContext(), AuthenticationActivity.class);
        intent.putExtra("MODE", 257);
        intent.putExtra("sourceScreen", "subscription");
        intent.putExtra("loginFromCredentials", false);
        this.startActivityForResult(intent, RC_AUTH);
    }

    private static final String SERVICE_ACCOUNT_JSON_FILE_PATH = "google-services.json";
    private static final int RC_AUTH = 1;

    //BillingFlow function
     public void BillingFlow(Activity activity) {


        // The product parameters are built from prod1 when this is called, outside the runnable,
        // so prod1 must already hold the details from queryProductDetailsAsync.
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(prod1)
                .build());


        // The launch waits for a connection when none is marked live; its outcome arrives at the
        // constructor's listener, not as a return value here.
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

                 mBillingClient.launchBillingFlow(activity, billingFlowParams);

            }
        });
    }


    public void initiatePurchaseFlow(SkuDetails skuDetails) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // SkuDetails-based flow, always launched on the host activity rather than on a
                // caller-supplied one.
                mBillingClient.launchBillingFlow(mActivity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
            }
        });
    }
    public Context getContext() {
        return mActivity;
    }

    public void destroy() {
        Log.d(TAG, "Destroying the manager.");
        // The connection is ended and the client cleared only when the client reports ready;
        // otherwise mBillingClient stays set. A null client makes onQueryPurchasesFinished quit on
        // later callbacks.
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
        if (mActivity != null) {
            mActivity = null;
            mBillingUpdatesListener = null;

        }
    }

    public void querySkuDetailsAsync(@BillingClient.SkuType final String itemType, final List<String> skuList, final SkuDetailsResponseListener listener) {
        // Creating a runnable from the request to use it inside our connection retry policy below
        Runnable queryRequest = new Runnable() {
            @Override
            public void run() {
                // Query the SKU details async
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skuList).setType(itemType);
                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> list) {
                                SkuDetailsResponseListener responseListener = listener;
                                if (responseListener != null) {
                                    responseListener.onSkuDetailsResponse(result, list);
                                }
                            }
                        });
            }
        };

        executeServiceRequest(queryRequest);
    }

    public int getBillingClientResponseCode() {
        // -1 until the setup callback of startServiceConnection has run, then the last setup
        // response code, whether OK or not.
        return mBillingClientResponseCode;
    }




    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED, unacknowledged purchases are acknowledged; pending or already
        // acknowledged ones are only recorded. On success the token is saved for
        // verifySubscription and synced. On failure access is revoked and purchases are queried
        // again, which re-grants access if Play still lists the purchase.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                // Acknowledge the purchase

                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                mBillingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // The purchase was successfully acknowledged.
                            // You can now update the user's entitlement to the product.
                            Log.d("Purchase acknow", "succesfully subscribed and ackno");
                            GameDataManager.getInstance().setProSubscription(true);
                            GameDataManager.getInstance().setPurchaseInfo(purchase.getPurchaseToken());
                            GameDataManager.getInstance().forceSyncWithFirestore();
                        } else {
                            // There was an error acknowledging the purchase.
                            GameDataManager.getInstance().setProSubscription(false);
                            queryPurchases();
                            Log.d("Purchase acknow", "failure in subscription and ackno");
                        }
                    }
                });
            }
        }
        Log.d(TAG, "Got a verified purchase: " + purchase);
        // Each purchase is appended whatever its state, before the asynchronous acknowledgement
        // completes.
        mPurchases.add(purchase);
    }

    // Handler to billing updates
    private void onQueryPurchasesFinished(BillingResult result, List<Purchase> purchases) {
        // Have we been disposed of in the meantime? If so, or bad result code, then quit
        if (mBillingClient == null || result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Billing client was null or result code (" + result.getResponseCode()
                    + ") was bad - quitting");
            return;
        }

        Log.d(TAG, "Query inventory was successful.");

        // Update the purchases inventory with new list of purchases
        mPurchases.clear();
        onPurchasesUpdated(result, purchases);
    }

    // checks support for subscriptions
    public boolean areSubscriptionsSupported() {
        // Synchronous check on the connected client; any code other than OK counts as unsupported.
        int responseCode = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode();
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "areSubscriptionsSupported() got an error response: " + responseCode);
        }

        return responseCode == BillingClient.BillingResponseCode.OK;
    }

    private void verifySubscription() throws Exception{
            // Server-side check of the token saved by handlePurchase, skipped when none is stored.
            // Errors loading the google-apis.json asset credentials propagate to the caller;
            // network and security errors inside the try are only logged and leave access
            // unchanged.
            Log.d("Purchase token", "in verification purchase");



            token = GameDataManager.getInstance().getPurchaseInfo();
            if(token != null && !token.isEmpty()) {
                Log.d("Purchase token","token value "+ token);

                String scopes = "https://www.googleapis.com/auth/androidpublisher";


// Retrieve access token
                GoogleCredentials credentials = GoogleCredentials.fromStream(
                        getContext().getAssets().open("google-apis.json")).createScoped(
                        Collections.singletonList(scopes));

                // refreshIfExpired and the later execute are blocking network calls made inside
                // the purchase query callback.
                credentials.refreshIfExpired();

                String accessToken = credentials.getAccessToken().getTokenValue();
                Log.d("Purchaseaccesstoken", "access token " + (accessToken != null ? "received" : "missing"));

                try {
                    HttpTransport httpTransport = GoogleNetHttpTransport.newTrustedTransport();
                    JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

                    HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(credentials);

                    AndroidPublisher publisher = new AndroidPublisher.Builder(
                            httpTransport, jsonFactory, credentialsAdapter)
                            .setApplicationName("kettlemind")
                            .build();

                    ProductPurchase productPurchase = publisher.purchases().products()
                            .get(packageName, productId, token)
                            .execute();

                    Log.d("Purchase details: ", "" + productPurchase);
                    Log.d("Purchase state ", "" + productPurchase.getPurchaseState());
                    // In the Play Developer API, purchaseState 0 means purchased; any other state
                    // revokes access, overriding what the client-side query just granted.
                    if (productPurchase.getPurchaseState() == 0) {
                        Log.d("Purchase Verification", "item purchases");
                        grantPremiumAccess("verification ");
                    } else {
                        RevokePremiumAccess();
                    }
                } catch (IOException | GeneralSecurityException e) {
                    Log.d("Purchase verification", "" + e);
                }

            }

    }
    // queries owned in-app purchases and updates premium access

    final void queryPurchases(){

            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build();

            Log.d("Purchase", "Purchase query function");
            // Access is decided from the client-side list. The loop stops at the first PURCHASED
            // purchase containing com.km.fullaccess2 and revokes for each non-matching purchase
            // before it. Example: [other, target] revokes, then grants; [target, other] grants and
            // stops; an empty list revokes once after the loop.
            mBillingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP,
                    (billingResult, list) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                            Log.d("Purchase", "Purchase query callback received");
                            for (Purchase purchase : list) {
                                Log.d("Purchase", "Purchase is not null but state is " + purchase.getPurchaseState());
                                if (purchase.getSkus().contains("com.km.fullaccess2") && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                    Log.d("Purchase", "purchase " + purchase);
                                    Log.d("Purchase", "Purchased and updating value");
                                    Log.d("Purchase", purchase.getProducts().get(0));
                                    grantPremiumAccess("from querypruchase function");
                                    break;
                                } else {
                                    if (list.size() == 0) {
                                        Log.d("Purchase", "Purchases size is zero");
                                    }
                                    RevokePremiumAccess();
                                }
                            }
                            if (list.size() == 0) {
                                Log.d("Purchase", "Purchases size is zero");
                                RevokePremiumAccess();
                            }
                        } else {
                            if (list == null || list.size() == 0) {
                                Log.d("Purchase", "Purchases are null");
                            } else {
                                Log.d("Purchase", "" + billingResult.getResponseCode());
                            }
                        }

                        try {
                            // Server verification runs after the client-side decision and can
                            // override it; the results are then replayed through
                            // onQueryPurchasesFinished even when the query failed.
                            verifySubscription();

                        } catch (Exception e) {
                            Log.d("Purchase failure purchase token","" + e);
                        }
                        onQueryPurchasesFinished(billingResult, list);
                    });


    }

    private void grantPremiumAccess(String nameoffun) {
        // Both helpers only flip the pro flag in GameDataManager; nameoffun serves only as a log
        // label.
        Log.d("Purchase", nameoffun+" name of function");
        GameDataManager.getInstance().setProSubscription(true);
        Log.d("Purchase", nameoffun+" name of function");
    }

    private void RevokePremiumAccess(){
        GameDataManager.getInstance().setProSubscription(false);
    }

    // connects to the billing service and runs the given request on success
    public void startServiceConnection(final Runnable executeOnSuccess) {

        // Unlike the constructor's connection, this one tracks state: OK marks the service live
        // and runs the pending request, and any other code drops the request. The response code is
        // stored in either case.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response code: " + billingResult.getResponseCode());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {

                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing the flag makes the next executeServiceRequest reconnect before it runs
                // its request.
                mIsServiceConnected = false;
            }
        });



    }

    private void executeServiceRequest(Runnable runnable) {
        // Runs at once when the last setup succeeded and no disconnect followed; otherwise the
        // request runs only if the new setup returns OK, and it is not retried.
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startServiceConnection(runnable);
        }
    }



    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            // An IOException from the signature check counts as an invalid signature.
            return Security.verifyPurchase(String.valueOf(BASE_64_ENCODED_PUBLIC_KEY), signedData, signature);
        } catch (IOException e) {
            Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
            return false;
        }
    }
}
