/*
 * Runs the app's main screen: a bottom navigation bar switches among training, multiplayer, stats
 * and settings. Stats is shown in a tabbed ViewPager; the other three sections replace the
 * fragment in a single frame. On each resume the billing manager is started. Its purchase callback
 * feeds checkForSubscriptions, which then, through finishPurchaseCheck, runs any free-trial sync
 * that was deferred. That sync decides whether to register a trial or to show a welcome or promo
 * dialog. Every dialog goes through showDialog, whose queue shows them one after another.
 * onResumeFragments handles intent extras, a stored redirect JSON and notification topics. The
 * static messaging and bot-job listeners are set in onCreate and cleared in onDestroy.
 */
package com.briberex.kettlemind;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.auth.KMGoogleAuth;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.DialogsManager;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.fcm.KMFirebaseMessagingService;
import com.briberex.kettlemind.multiplayer.BotBackgroundJob;
import com.briberex.kettlemind.multiplayer.MultiplayerFragment;
import com.briberex.kettlemind.multiplayer.MultiplayerGameActivity;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.stats.SkillFragment;
import com.briberex.kettlemind.stats.TabsFragment;
import com.briberex.kettlemind.subscriptions.CouponsTransaction;
import com.briberex.kettlemind.subscriptions.SubscriptionActivity;
import com.briberex.kettlemind.subscriptions.TransactionManager;
import com.briberex.kettlemind.subscriptions.billing.BillingManager;
import com.briberex.kettlemind.utils.FreeTrialDiscountUtil;
import com.briberex.kettlemind.utils.LoginUtils;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.utils.TimeUtil;
import com.briberex.kettlemind.utils.dialogs.AuthDialog;
import com.briberex.kettlemind.utils.dialogs.ContinueDialog;
import com.briberex.kettlemind.utils.dialogs.FreeTrialDialog;
import com.briberex.kettlemind.utils.dialogs.OneOffDialogs;
import com.briberex.kettlemind.utils.dialogs.WelcomeDialogs;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.SectionsModel;
import com.briberex.kettlemind.workout.TrainingFragment;
import com.kochava.tracker.Tracker;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves three roles at once. It handles bottom navigation selections. It supplies the
 * TrainingFragment callbacks: showActionBar, hideActionBar and checkForDeliverables. It also
 * receives the purchase updates that drive the subscription and free-trial flow.
 */
public class HomeActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener
        , TrainingFragment.FragmentInterface, BillingManager.BillingUpdatesListener {

    public static final int PLAYS_LEFT = 10;
    /**
     * Used by onBackPressed. Example: a press at 10 000 ms shows the toast, and a second press at
     * 11 200 ms is within 1500 ms, so the task moves to the back.
     */
    private static final int TIME_INTERVAL = 1500; // # milliseconds, desired time passed between two back presses.
    private static final String KOCHAVA_URL = "https://config.example/tracking/settings.json";
    /**
     * Preference file and key used by setPreference and getPreference for the tracker's stored
     * state. FetchJsonTask writes either Registered or NotRegistered there; getPreference returns
     * FirstTimeOpen when nothing is stored yet.
     */
    private static final String KEY_KOCHAVA = "Kochava";
    private static final String KEY_SINGULAR = "Singular";
    private static final String PREF_KOCHAVA = "KochPreferences";
    private static final String PREF_SINGULAR = "SingPreferences";
    private static final String KOCHAVA_APP_GUID = "YOUR_KOCHAVA_APP_GUID";
    /**
     * Request code for every AuthenticationActivity launch from this screen: loadLogin, loadSignup
     * and the AUTHENTICATION link.
     */
    private static final int RC_AUTH = 769;
    /**
     * Static, so checkForBillingItems builds it only while it is null. It is constructed with
     * whichever activity instance made that first call, and later instances reuse it.
     */
    public static BillingManager mBillingManager;

    FrameLayout mFrameFrag;
    ViewPager mStatsPager;
    String TAG = "Home_Activity";
    private RelativeLayout mAppBarLayout;
    private BottomNavigationView mBottomNav;
    /**
     * Time of the last back press that showed the toast. It starts at 0, so the first press always
     * falls outside the interval and only shows the toast.
     */
    private long mBackPressed;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept parallel to tabs: index i gives the stats tab title, and tabs.get(i) gives its skill
     * ID. Index 0 is always "Overall" with ID 0. The stats adapter, getTabView and handleLinks'
     * title lookups all depend on this shared order.
     */
    private List<String> titlesList = new ArrayList<>();
    private List<Integer> tabs = new ArrayList<>();
    /**
     * Raw screen coordinates of the last ACTION_DOWN on a stats tab, recorded in setupTouchEvents
     * and used as the centre of the circular reveal.
     */
    private float revealx;
    private float revealy;
    /**
     * Pending dialogs and their names, added in step by showDialog and removed together on
     * dismiss. The head of dialogsList is the one on screen. dialogTag lets named dialogs be
     * skipped when one with the same name is already queued.
     */
    private LinkedBlockingQueue<Dialog> dialogsList = new LinkedBlockingQueue<>();
    private LinkedBlockingQueue<String> dialogTag = new LinkedBlockingQueue<>();
    CouponsTransaction couponsTransaction;
    public TabLayout mTabLayoutStats;
    /**
     * Position of the tab the user last touched. onTabSelected compares it with the selected
     * position to tell a touch from a programmatic select, then resets it to -1.
     */
    public int mTabClicked = -1;
    RelativeLayout viewReveal;
    /**
     * Cached trial and pro states. They are compared with the current values from FreeTrialManager
     * and GameDataManager, and the training fragment reloads when they differ.
     */
    boolean isFreeTrial = false;
    boolean isProSubscription = false;
    public static String priceIAP;
    /**
     * Set once billing reports any purchase. It then keeps the promo and welcome-back dialogs from
     * being offered.
     */
    boolean purchaseExists = false;
    public boolean purchaseCheckDone = false;
    boolean subscriptionCheckDone = false;
    /**
     * True from onResumeFragments until onPause. The notification and bot listeners show
     * multiplayer dialogs only while it is set.
     */
    boolean isVisible = false;
    /**
     * Notification topic preferences. onResumeFragments reloads them each time, and
     * checkNotificationSubscription then subscribes every topic that is enabled.
     */
    boolean mSaleOfferCheck = true,
            mWeekReportCheck = true,
            disableFreeTrial = false,
            mTrainingAchievementCheck = true,
            mDailyTraining = true;
    /**
     * refreshTrainingFragmentFailed records that a TrainingFragment commit threw, so
     * onResumeFragments retries the load. The mFrom flags are read from intent extras and cleared
     * in the same resume pass. While mFromCocos is set, selecting the workout item plays no menu
     * sound.
     */
    boolean refreshTrainingFragmentFailed = false,
            mFromCocos = false, mFromAbout = false, mFromGPerform = false,
            mFromGHome = false;
    SoundUtils soundUtils;
    /**
     * Referral campaign fields fetched by checkCampaigns and set as SettingsFragment arguments.
     * While it is still null, every onResumeFragments fetches it again.
     */
    Bundle referralBundle;
    FreeTrialManager freeTrialManager;
    String purchaseSku;

    /**
     * One-shot payload for a stats tab, paired with deliverToTabPos. It is set by
     * setupStatsFragment and handed out once by checkForDeliverables.
     */
    Bundle statsTabDeliverable;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    long appVersion;
    boolean isSFTShown, isSFTWaiting;
    boolean isInitialLaunch = true;
    /**
     * isPurchaseCheckRunning makes syncForFreeTrial defer: it sets isFreeTialWaiting and returns.
     * finishPurchaseCheck later clears both flags and replays the sync.
     */
    boolean isFreeTialWaiting = false, isFreeTrialRunning = false, isPurchaseCheckRunning = false;
    /**
     * Limits the promo and welcome-back dialogs to one showing per activity instance.
     */
    boolean wasPromoShown = false;

    int deliverToTabPos = -1;
    /**
     * FetchJsonTask replaces KOCH_TIME with the "Time" value of the fetched JSON. Its first-open
     * window compares the current second with SING_TIME: 0 through 20 inclusive, which is 21 of
     * the 60 seconds.
     */
    private int KOCH_TIME = 25;
    private int SING_TIME = 20;

    /**
     * Sets up the views, remote config, the stats tab lists and the initial training fragment, and
     * registers the static listeners. Billing and free-trial work are left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null saved state means the activity is being recreated. The flag is passed to the
        // first TrainingFragment so it can tell a fresh launch from a recreation.
        if (savedInstanceState != null) {
            isInitialLaunch = false;
        }

        setContentView(R.layout.activity_home);


        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Layout flags let content draw behind the status bar while the layout stays stable as
        // system bars change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        isFreeTrial = FreeTrialManager.isFreeTrialPeriod();
        isProSubscription = GameDataManager.getInstance().isProSubscription();
        couponsTransaction = new CouponsTransaction();

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        soundUtils = new SoundUtils(this);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        mBottomNav = findViewById(R.id.navigation);
        mAppBarLayout = findViewById(R.id.home_appbar);
        mTabLayoutStats = findViewById(R.id.tabs_stats);
        mStatsPager = findViewById(R.id.stats_viewpager);
        viewReveal = findViewById(R.id.reveal);
        mFrameFrag = findViewById(R.id.frame_fragments1);
        mTabLayoutStats.setTabRippleColor(null);

        // The theme is applied after inflation. Views already inflated keep their attributes, so
        // the primary colour is set on the app bar and reveal view explicitly right after.
        setTheme(R.style.Theme_App_Noactionbar_Home);

        mAppBarLayout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
        viewReveal.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));

        // fetchAndActivate runs asynchronously. forceUpdateCheck, called just below, therefore
        // reads whatever values are active at this moment, not those of this fetch.
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        mFirebaseRemoteConfig.fetchAndActivate();

        appVersion = getAppVersion();
        forceUpdateCheck();

        // Builds the tab lists once: "Overall" with ID 0 first, then one tab per section in the
        // map's iteration order.
        titlesList.add("Overall");
        tabs.add(0);
        for (SectionsModel model : GameDataManager.getInstance().getSections_map(this).values()) {
            titlesList.add(model.title);
            tabs.add(model.skill_id);
        }

        setTabListener();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mTabLayoutStats.setElevation(5.0f);
        }

        // The training fragment is loaded only when there is no back stack. The navigation
        // listener is registered after this, so the initial selection does not go through
        // onNavigationItemSelected and plays no sound.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            mBottomNav.setSelectedItemId(0);
            Bundle initialize = new Bundle();
            initialize.putBoolean("isInitialLaunch", isInitialLaunch);
            loadWorkoutFragment(0, initialize);
        }
        mBottomNav.setOnNavigationItemSelectedListener(HomeActivity.this);


        // Removes the padding of each item's large label. It relies on the BottomNavigationView's
        // first child being its menu view.
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) mBottomNav.getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            final View largeLabel = ((BottomNavigationItemView) menuView.getChildAt(i)).findViewById(R.id.largeLabel);
            if (largeLabel instanceof TextView) {
                largeLabel.setPadding(0, 0, 0, 0);
            }
        }

        setNotificationListener();
        // Signed-in users with a connection are synced with Firestore; otherwise user data is
        // loaded from local preferences.
        if (LoginUtils.isOnline(this) && FirebaseAuth.getInstance().getCurrentUser() != null) {
            GameDataManager.getInstance().syncWithFirestore();
        } else {
            GameDataManager.getInstance().getUserDataPref();
        }

    }

    /**
     * Raises the running flag on every call, even when the manager already exists. The flag is
     * cleared only by finishPurchaseCheck or onUnAuthPurchase, so syncForFreeTrial stays deferred
     * until one of them runs.
     */
    private void checkForBillingItems() {
        isPurchaseCheckRunning = true;
        if (mBillingManager != null) return;
        mBillingManager = new BillingManager(this);
    }

    /**
     * Handles each billing purchase update. An empty list turns auto-renew off and ends the check
     * at once. A non-empty list disables the free trial and records the first SKU of the first
     * purchase. If that SKU is not a free-trial SKU, the free-trial check preference is set. The
     * purchases are then registered with a TransactionManager, whose callbacks finish the check
     * and refresh the UI.
     */
    private void checkForSubscriptions(List<Purchase> purchases) {
        subscriptionCheckDone = true;
        if (!purchases.isEmpty()) {
            AppPreferences.getInstance().setDisableFreeTrial(true);
            purchaseExists = true;
            purchaseSku = purchases.get(0).getSkus().get(0);
            if (!FreeTrialManager.getFreetrialSkuList().contains(purchaseSku)) {
                AppPreferences.getInstance().setFreeTrialCheck(true);
            }

            new TransactionManager(new TransactionManager.TransactionListener() {
                @Override
                public void onRequestStarted() {
                }

                @Override
                public void onRequestEnded(List<Purchase> purchases) {
                }

                @Override
                public void onUnAuthPurchase(String email) {

                    // Clears the running flag directly, without finishPurchaseCheck, so a deferred
                    // free-trial sync is not replayed from this path.
                    isPurchaseCheckRunning = false;

                    // Make sure UI is updated
                    if (!isProSubscription && GameDataManager.getInstance().isProSubscription() ||
                            isProSubscription && !GameDataManager.getInstance().isProSubscription()) {
                        refreshWorkoutFragment();
                    }

                    // No auth dialog is shown for a pro user whose subscription does not
                    // auto-renew.
                    if (!AppPreferences.getInstance().getAutoRenew() && isProSubscription) {
                        return;
                    }

                    if (isFinishing()) return;

                    // Chooses the dialog from sign-in state and email. Signed out with an email
                    // gives RESTORE_SUB. Signed in with an email gives SWITCH_ACC. Signed out
                    // without an email gives SAVE_SUB. Signed in without an email shows nothing.
                    AuthDialog.TYPE type;
                    if (FirebaseAuth.getInstance().getCurrentUser() == null && email != null) {
                        type = AuthDialog.TYPE.RESTORE_SUB;
                    } else if (FirebaseAuth.getInstance().getCurrentUser() != null && email != null) {
                        type = AuthDialog.TYPE.SWITCH_ACC;
                    } else if (email == null && FirebaseAuth.getInstance().getCurrentUser() == null) {
                        type = AuthDialog.TYPE.SAVE_SUB;
                    } else {
                        return;
                    }

                    Dialog dialog = AuthDialog.AuthDialogBuilder.newInstance()
                            .setEmail(email)
                            .setType(type)
                            .setSoundUtil(soundUtils)
                            .setListener(getAuthDialogListener())
                            .build(HomeActivity.this);
                    showDialog(dialog, null, null);

                }

                @Override
                public void onNewSubscription(String paymentId, String productSKU) {

                    if (isFinishing()) return;

                    // A non-zero expiry means the subscription is already known locally, so an
                    // activation message is shown. When a user ID exists, the auth dialog of type
                    // SUB_ACTIVATED is shown in its place. With a zero expiry, the data is synced
                    // from Firestore instead.
                    if (GameDataManager.getInstance().getExpiryTimeMills() != 0) {
                        Dialog dialog = ContinueDialog.ContinueDialogBuilder.newInstance()
                                .setType(ContinueDialog.TYPE.SUBSCRIPTION_ACTIVATED)
                                .setSoundUtil(soundUtils)
                                .setMessage(getResources().getString(R.string.subscription_active_message))
                                .build(HomeActivity.this);
                        Dialog newDialog = dialog;
                        if (GameDataManager.getInstance().getUserID() != null) {
                            newDialog = AuthDialog.AuthDialogBuilder.newInstance()
                                    .setSoundUtil(soundUtils)
                                    .setListener(getAuthDialogListener())
                                    .setType(AuthDialog.TYPE.SUB_ACTIVATED)
                                    .build(HomeActivity.this);
                        }

                        showDialog(newDialog, null, null);
                    } else {
                        GameDataManager.getInstance().syncWithFirestore();
                    }

                    finishPurchaseCheck();

                    if (!isProSubscription && GameDataManager.getInstance().isProSubscription() ||
                            isProSubscription && !GameDataManager.getInstance().isProSubscription()) {
                        refreshWorkoutFragment();
                    }
                }

                @Override
                public void onRecievedExpiryTime(long expiryTime) {

                }
            }).registerPurchases(purchases);


        } else {
            AppPreferences.getInstance().setAutoRenew(false);
            finishPurchaseCheck();
        }


    }

    /**
     * Clears the flag that syncForFreeTrial checks before offering a trial, and runs the sync
     * that was waiting for it.
     */
    private void finishPurchaseCheck() {
        isPurchaseCheckRunning = false;
        if (isFreeTialWaiting) {
            isFreeTialWaiting = false;
            syncForFreeTrial();
        }
    }

    @Override
    public void onBillingClientSetupFinished() {
    }

    @Override
    public void onConsumeFinished(String token, int result) {
    }

    /**
     * Every purchase update is routed to checkForSubscriptions, including an empty one, which ends
     * the purchase check.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        checkForSubscriptions(purchases);
    }

    @Override
    public void itemAlreadyOwned() {
    }

    /**
     * Both listeners are static hooks, so this activity replaces any earlier registrant. The
     * callbacks may arrive off the main thread, which is why UI work is posted with runOnUiThread.
     * onDestroy clears both hooks.
     */
    private void setNotificationListener() {

        KMFirebaseMessagingService.setListener(new KMFirebaseMessagingService.FirebaseNotificationListener() {
            @Override
            public void onNewMultiplayerNotification(final String mulGame, final String receiverID, final String opponentName, final boolean isResult) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog appears only while the screen is in front, but the badge on
                        // the multiplayer item is added every time.
                        if (isVisible) {
                            Log.d(TAG, "onNewMultiplayerNotification: ");
                            showMultiplayerDialog(mulGame, opponentName, isResult, false);
                        }
                        showMultiplayerNotification();
                    }
                });
            }

            @Override
            public void onReferralNotification(final String title, final String message, final String to, final long expiryTime, final int reward) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops referral messages when no user is loaded or when they are
                        // addressed to a different user ID.
                        if (GameDataManager.getInstance().getUserID() == null ||
                                !GameDataManager.getInstance().getUserID().equals(to))
                            return;


                        // An expiry of 0 leaves the stored expiry time unchanged.
                        if (expiryTime != 0) {
                            GameDataManager.getInstance().setExpityTime(expiryTime);
                        }


                        // This already runs on the UI thread, where runOnUiThread executes the
                        // runnable immediately.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) return;
                                Dialog dialog;
                                // A positive reward adds the reward title and button text;
                                // otherwise only the message and title are set.
                                if (reward > 0) {
                                    dialog = ContinueDialog.ContinueDialogBuilder.newInstance()
                                            .setSoundUtil(soundUtils)
                                            .setMessage(message)
                                            .setTitle(title)
                                            .setDialogTitle(getResources().getString(R.string.dialog_refreward_title1))
                                            .setButtonText(getResources().getString(R.string.dialog_refreward_btn))
                                            .setType(ContinueDialog.TYPE.REFERRAL_REWARD)
                                            .build(HomeActivity.this);
                                } else {
                                    dialog = ContinueDialog.ContinueDialogBuilder.newInstance()
                                            .setSoundUtil(soundUtils)
                                            .setMessage(message)
                                            .setTitle(title)
                                            .setType(ContinueDialog.TYPE.REFERRAL_REWARD)
                                            .build(HomeActivity.this);

                                }
                                showDialog(dialog, null, null);
                            }
                        });


                        // Only free users, who are neither pro nor in a trial, get a reload of the
                        // training fragment, so it can reflect the new expiry.
                        if (!isProSubscription && !isFreeTrial) {
                            refreshWorkoutFragment();
                        }

                    }
                });

            }
        });

        BotBackgroundJob.setListener(new BotBackgroundJob.BotGameListener() {
            @Override
            public void onGameResult(final String mulGame, final String opponentName) {
                // Results that arrive while the screen is not visible are dropped. isLocalGame is
                // true when no user ID is loaded.
                if (!isVisible) return;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMultiplayerDialog(mulGame, opponentName, true, GameDataManager.getInstance().getUserID() == null);

                    }
                });


            }

            @Override
            public void onGameInitiated(String mulGame, String opponentName) {

            }
        });
    }

    /**
     * Adds the badge unless one is shown already, so one removal clears it.
     */
    final void showMultiplayerNotification() {
        BottomNavigationItemView navView = mBottomNav.findViewById(R.id.navigation_multiplayer);
        if (navView.findViewById(R.id.notifications_badgeview) != null) return;
        View badge = LayoutInflater.from(this)
                .inflate(R.layout.notification_badge, mBottomNav, false);

        navView.addView(badge);
    }

    /**
     * Detaches the badge from its parent; does nothing when no badge is present.
     */
    final void removeMultiplayerNotification() {
        BottomNavigationItemView navView = mBottomNav.findViewById(R.id.navigation_multiplayer);
        View badge = navView.findViewById(R.id.notifications_badgeview);

        if (badge != null) {
            ((ViewGroup) (badge.getParent())).removeView(badge);
        }
    }

    /**
     * Reads the integer versionCode and returns 0 if the package lookup fails. With 0,
     * forceUpdateCheck treats any positive remote version as newer.
     */
    private long getAppVersion() {
        long versionCode = 0;
        try {
            versionCode = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * Compares the remote mandatory and live version codes with the installed one. Example:
     * installed 40, mandatory 38, live 42 gives the optional prompt, unless the user chose never
     * to be asked. With mandatory 41, the forced prompt is shown regardless of that choice.
     */
    private void forceUpdateCheck() {
        String updateurl = FirebaseRemoteConfig.getInstance().getString("update_play_store_url");
        long liveVersionCode = FirebaseRemoteConfig.getInstance().getLong("live_version");
        long mandatoryVersionCode = FirebaseRemoteConfig.getInstance().getLong("last_mandatory_version");

        String subTitle = FirebaseRemoteConfig.getInstance().getString("update_sub_title");

        if (mandatoryVersionCode > appVersion) {
            String message = getString(R.string.update_mandatorymessage);
            String title = getString(R.string.update_mandatorytitle);
            showAlertDialogUpdates(title, message, true, updateurl);
        } else if (liveVersionCode > appVersion) {
            if (!AppPreferences.getInstance().getIsCheckedNeverAskAgain()) {
                String message = getString(R.string.update_normalmessage);
                String title = getString(R.string.update_normaltitle);
                showAlertDialogUpdates(title, message, false, updateurl);
            }
        }
    }

    /**
     * Plays the menu sound and loads the section for the chosen item, passing the difference of
     * menu orders along. Stats rebuilds its adapter at tab 0 on every selection before showing the
     * pager.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int currentItem = mBottomNav.getMenu().findItem(mBottomNav.getSelectedItemId()).getOrder();
        int newItem = item.getOrder();
        switch (item.getItemId()) {
            case R.id.navigation_workout:
                if (soundUtils != null && !mFromCocos) {
                    soundUtils.playMenuSound();
                }
                loadWorkoutFragment(newItem - currentItem, null);
                return true;
            case R.id.navigation_multiplayer:
                if (soundUtils != null) {
                    soundUtils.playMenuSound();
                }
                loadMultiplayerFragment(newItem - currentItem, null);
                return true;
            case R.id.navigation_stats:
                if (soundUtils != null) {
                    soundUtils.playMenuSound();
                }
                setupStatsFragment(null, 0);
                loadStatsFragment();
                return true;
            case R.id.navigation_profile:
                if (soundUtils != null) {
                    soundUtils.playMenuSound();
                }
                loadSettingsFragment(newItem - currentItem, null);
                return true;
        }
        return false;
    }

    /**
     * Shows a start or result prompt for a multiplayer game. Continue removes the badge and brings
     * the game screen forward in continue mode for the given game ID.
     */
    public void showMultiplayerDialog(final String mulGame, String opponentName, boolean isResult, final boolean isLocalGame) {
        String subTitle = getResources().getString(R.string.multiplayer_challenge_notif_message, opponentName);
        OneOffDialogs.TYPE type = OneOffDialogs.TYPE.MULTIPLAYER_START;
        if (isResult) {
            type = OneOffDialogs.TYPE.MULTIPLAYER_END;
            subTitle = getResources().getString(R.string.multiplayer_result_notif_message, opponentName);
        }

        if (isFinishing()) return;
        Dialog dialog = OneOffDialogs.OneOffDialogBuilder.newInstance()
                .setSoundUtil(soundUtils)
                .setType(type)
                .setMessage(subTitle)
                .setListener(new OneOffDialogs.OneOffDialogBuilder.OneOffDialogListener() {
                    @Override
                    public void onContinuePressed() {

                        removeMultiplayerNotification();
                        Intent i = new Intent(HomeActivity.this, MultiplayerGameActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        i.putExtra("MulGameID", mulGame);
                        i.putExtra("MULISLOCAL_BL", isLocalGame);
                        i.putExtra("MODE", MultiplayerGameActivity.MODE_CONTINUE);
                        startActivity(i);

                    }

                    @Override
                    public void onClosePressed() {

                    }
                })
                .build(HomeActivity.this);
        showDialog(dialog, null, null);


    }

    /**
     * Builds a non-cancelable update dialog. The forced variant hides cancel and never-ask, and
     * resets the never-ask preference so optional prompts can return later. Update always leaves
     * through redirectStore, which finishes this activity. The optional variant saves each change
     * of the checkbox immediately.
     */
    public void showAlertDialogUpdates(String title, String subTitle, boolean forceloading, final String updateurl) {
        final Dialog dialog = new Dialog(HomeActivity.this, R.style.Translucent);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_force_update);

        Log.d(TAG, "showAlertDialogUpdates: ");
        TextView textViewTitle = dialog.findViewById(R.id.dialog_title);
        TextView textViewSubTitle = dialog.findViewById(R.id.dialog_subtitle);
        Button button_cancel = dialog.findViewById(R.id.button_cancel);
        Button button_update = dialog.findViewById(R.id.button_update);
        final CheckBox cb_neverask = dialog.findViewById(R.id.cb_never_ask);
        LinearLayout ll_neverask = dialog.findViewById(R.id.ll_never_ask_again);

        // Returns after building but before queuing, so a finishing activity never shows the
        // dialog.
        if (isFinishing()) return;

        if (forceloading) {
            //force updating
            AppPreferences.getInstance().setIsCheckedNeverAskAgain(false);
            textViewTitle.setText(title);
            textViewTitle.setTextColor(getResources().getColor(R.color.text_primary));
            textViewSubTitle.setText(subTitle);
            textViewSubTitle.setTextColor(getResources().getColor(R.color.text_primary));
            ll_neverask.setVisibility(View.GONE);
            button_cancel.setVisibility(View.GONE);
            button_update.setText(getResources().getString(R.string.update_now));
            //button click
            button_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Open link here
                    redirectStore(updateurl);
                }
            });
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        } else {
            textViewTitle.setText(title);
            textViewTitle.setTextColor(getResources().getColor(R.color.text_primary));
            textViewSubTitle.setText(subTitle);
            textViewSubTitle.setTextColor(getResources().getColor(R.color.text_primary));
            cb_neverask.setTextColor(getResources().getColor(R.color.text_primary));
            ll_neverask.setVisibility(View.VISIBLE);
            button_cancel.setVisibility(View.VISIBLE);
            button_update.setText(getResources().getString(R.string.update_now));
            //checkBox listener
            cb_neverask.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    AppPreferences.getInstance().setIsCheckedNeverAskAgain(isChecked);
                }
            });

            button_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Open link here
                    redirectStore(updateurl);
                }
            });
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        Log.d(TAG, "showAlertDialogUpdates: ");
        showDialog(dialog, null, null);
    }

    /**
     * Opens the given URL in a new task and finishes this activity, so for a forced update the
     * user cannot return without relaunching.
     */
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Updates the cached pro flag and reloads the training fragment only if its tab is selected.
     * On any other tab it clears the failed flag, because that fragment is rebuilt when the user
     * returns to the tab.
     */
    private void refreshWorkoutFragment() {
        isProSubscription = GameDataManager.getInstance().isProSubscription();
        if (mBottomNav.getSelectedItemId() == R.id.navigation_workout) {
            loadWorkoutFragment(0, null);
        } else {
            refreshTrainingFragmentFailed = false;
        }
    }

    /**
     * Clears the badge, since opening the section shows the games, and swaps a new
     * MultiplayerFragment into the frame under the default theme.
     */
    private void loadMultiplayerFragment(int i, Bundle extras) {
        removeMultiplayerNotification();
        Fragment fragment = new MultiplayerFragment();

        if (extras != null) {
            fragment.setArguments(extras);
        }
        setTheme(Constants.skillNoActionBarTheme.get(0));
        loadFragment(fragment, i);
    }

    /**
     * Always creates a new TrainingFragment. Extras, such as the initial-launch flag or link data
     * from handleLinks, become its arguments.
     */
    private void loadWorkoutFragment(int i, Bundle extras) {
        Fragment fragment = new TrainingFragment();

        if (extras != null) {
            fragment.setArguments(extras);
        }
        // Set theme here


        setTheme(Constants.skillNoActionBarTheme.get(0));
        loadFragment(fragment, i);
    }

    private void loadSettingsFragment(int i, Bundle extras) {
        Fragment fragment = new SettingsFragment();
        if (extras != null) {
            fragment.setArguments(extras);
        }
        fragment.setArguments(referralBundle);
        // Set theme here


        setTheme(Constants.skillNoActionBarTheme.get(0));
        loadFragment(fragment, i);
    }

    /**
     * Removes every fragment in the manager in one commit, including the one in the main frame. It
     * then builds a new adapter from the tab lists and records the one-shot payload for tab pos.
     * setupWithViewPager recreates the tabs, so the custom tab views and touch hooks are attached
     * again afterwards. pos must be below the tab count, or getTabAt returns null.
     */
    private void setupStatsFragment(Bundle extras, int pos) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commit();
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < tabs.size(); i++) {
            adapter.addFragment(tabs.get(i), titlesList.get(i));
        }

        deliverToTabPos = pos;
        statsTabDeliverable = extras;

        mStatsPager.setAdapter(adapter);
        mTabLayoutStats.setupWithViewPager(mStatsPager);
        mTabLayoutStats.getTabAt(pos).select();
        setupTouchEvents();
    }

    /**
     * The tab theme is chosen by skill ID through Constants.skillNoActionBarTheme, so every skill ID in
     * tabs needs an entry there.
     */
    private void loadStatsFragment() {
        if (mStatsPager.getAdapter().getCount() == 0) {
            setupStatsFragment(null, 0);
        }
        // The theme follows the skill ID of the selected tab; for example, the Overall tab at
        // position 0 uses ID 0.
        int position = mTabLayoutStats.getSelectedTabPosition();
        setTheme(Constants.skillNoActionBarTheme.get(tabs.get(position)));
        mStatsPager.setVisibility(View.VISIBLE);
        FrameLayout frameLayout = findViewById(R.id.frame_fragments1);
        frameLayout.setVisibility(View.GONE);
        showActionBar(tabs.get(position));
    }

    /**
     * Does work only when the tab bar is hidden. If reading the theme colour throws, it falls back
     * to the default theme at index 0 and applies that colour.
     */
    @Override
    public void showActionBar(int id) {
        if (mTabLayoutStats.getVisibility() == View.GONE) {
            mTabLayoutStats.setVisibility(View.VISIBLE);
            try {
                mAppBarLayout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
                viewReveal.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
            } catch (Exception e) {
                e.printStackTrace();
                setTheme(Constants.skillNoActionBarTheme.get(0));
                mAppBarLayout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
                viewReveal.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
            }
        }
    }

    /**
     * Restores the default theme, hides the stats tabs and pager, shows the fragment frame and
     * hides the reveal overlay.
     */
    @Override
    public void hideActionBar() {
        setTheme(Constants.skillNoActionBarTheme.get(0));
        if (mTabLayoutStats != null) {
            mTabLayoutStats.setVisibility(View.GONE);
            mStatsPager.setVisibility(View.GONE);
            FrameLayout frameLayout = findViewById(R.id.frame_fragments1);
            frameLayout.setVisibility(View.VISIBLE);
        }
        if (viewReveal != null) {
            viewReveal.setVisibility(View.GONE);
        }
        mAppBarLayout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
        viewReveal.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
    }

    /**
     * Hands out the payload at most once, and only to the matching caller. Example: with
     * deliverToTabPos 3 and bundle B, a call with 1 returns null and keeps the state. A call with
     * 3 returns B and clears it, and a second call with 3 returns null.
     */
    @Override
    public Bundle checkForDeliverables(int id) {
        Bundle mTabStatsDeliverable = statsTabDeliverable;
        if (deliverToTabPos == id) {
            deliverToTabPos = -1;
            statsTabDeliverable = null;
        } else {
            mTabStatsDeliverable = null;
        }
        return mTabStatsDeliverable;
    }


    /**
     * Defers while a purchase check is running. Otherwise it either offers the promo or registers
     * for a free trial. The promo is shown only when the user is not in a trial, is not pro, has
     * no purchase, has not seen it in this instance, and DialogsManager allows it. Trial
     * registration needs mBillingManager when a purchase SKU is known; onResume creates the
     * manager before calling this.
     */
    private void syncForFreeTrial() {
        if (isPurchaseCheckRunning) {
            isFreeTialWaiting = true;
            return;
        }

        // No free trial check pending: offer the promo instead
        if (FirebaseAuth.getInstance().getCurrentUser() == null &&
                !AppPreferences.getInstance().getIsFreeTrialCheck()
                || FirebaseAuth.getInstance().getCurrentUser() != null &&
                !GameDataManager.getInstance().doFreeTrialCheck()) {
            if (!isFreeTrial && !GameDataManager.getInstance().isProSubscription() && !wasPromoShown
                    && DialogsManager.canPlayPromoDialog() && !isFinishing() && !purchaseExists) {
                wasPromoShown = true;
                DialogsManager.playPromoDialogShown();
                showWelcomeSubDialog(WelcomeDialogs.TYPE.UNLOCK, null);
            }
        } else {

            isFreeTrialRunning = true;

            // Created once per activity instance. Each callback clears isFreeTrialRunning and
            // decides which dialog, if any, follows.
            if (freeTrialManager == null) {
                freeTrialManager = new FreeTrialManager(new FreeTrialManager.FreeTrialManagerListener() {
                    @Override
                    public void onAdvertisingIdFound() {

                    }

                    @Override
                    public void onFreeTrialRegistered(int days) {
                        isFreeTrialRunning = false;
                        Log.d(TAG, "onFreeTrialRegistered: ");
                        // The welcome dialog goes to showWelcomeSubDialog, which queues it behind
                        // the offer only when the offer's SKU query succeeds.
                        if (!isFreeTrial && !isProSubscription && days > 0) {
                            isFreeTrial = FreeTrialManager.isFreeTrialPeriod();
                            AppPreferences.getInstance().setFreeTrialStarted(true);
                            if (isFinishing()) return;
                            Dialog dialog = WelcomeDialogs.WelcomeDialogsBuilder.newInstance()
                                    .setType(WelcomeDialogs.TYPE.WELCOME)
                                    .setSoundUtil(soundUtils)
                                    .setPlayTrial(days)
                                    .setListener(getWelcomeDialogListener(null, WelcomeDialogs.TYPE.WELCOME))
                                    .build(HomeActivity.this);

                            showWelcomeSubDialog(WelcomeDialogs.TYPE.WELCOMESUBSCRIBE, dialog);
                            refreshWorkoutFragment();
                        }
                    }

                    @Override
                    public void onFreeTrialUpdated(int days) {
                        isFreeTrialRunning = false;
                        Log.d(TAG, "onFreeTrialUpdated: " + AppPreferences.getInstance().getFreeTrialMessageShownOn());
                        // A shown-on value of 0 means the remaining-trial message was never
                        // recorded. After showing it, today's day number is stored, so the next
                        // update skips it.
                        if (!isProSubscription && AppPreferences.getInstance().getFreeTrialMessageShownOn() == 0) {
                            AppPreferences.getInstance().setFreeTrialStarted(true);
                            Dialog dialog = WelcomeDialogs.WelcomeDialogsBuilder.newInstance()
                                    .setType(WelcomeDialogs.TYPE.WELCOMEACTIVE)
                                    .setSoundUtil(soundUtils)
                                    .setPlayTrial(days)
                                    .setListener(getWelcomeDialogListener(null, WelcomeDialogs.TYPE.WELCOME))
                                    .build(HomeActivity.this);
                            showDialog(dialog, "Free Trial Remaining Dialog", null);

                            AppPreferences.getInstance().setFreeTrialMessageShownOn(TimeUtil.getUnixDayNumber());
                        }

                        checkFreeTrialChange();
                    }

                    @Override
                    public void onFreeTrialFailed() {
                        isFreeTrialRunning = false;
                        Log.d(TAG, "onFreeTrialFailed: ");
                        if (!isFreeTrial && !GameDataManager.getInstance().isProSubscription() && !wasPromoShown && DialogsManager.canPlayPromoDialog() && !isFinishing() && !purchaseExists) {
                            if (isFinishing()) return;
                            wasPromoShown = true;
                            DialogsManager.playPromoDialogShown();
                            showWelcomeSubDialog(WelcomeDialogs.TYPE.WELCOMEBACK, null);
                        }
                    }

                    // The welcome-back offer appears only when nothing was purchased, the trial is
                    // marked over and the promo limit allows it. The trial state is re-read first,
                    // so the training fragment reflects the expiry.
                    @Override
                    public void onFreeTrialExpired() {
                        isFreeTrialRunning = false;
                        Log.d(TAG, "onFreeTrialExpired: ");
                        if (!purchaseExists && AppPreferences.getInstance().getFreeTrialOver()
                                && DialogsManager.canPlayPromoDialog()) {
                            DialogsManager.playPromoDialogShown();
                            checkFreeTrialChange();
                            showWelcomeSubDialog(WelcomeDialogs.TYPE.WELCOMEBACK, null);
                        }
                    }
                });
            }

            // If the recorded purchase SKU has a free-trial period, it is passed to
            // registerForFreeTrial. A missing SKU, an empty result or no trial period passes null.
            if (purchaseSku != null) {
                List<String> skuList = new ArrayList<>();
                skuList.add(purchaseSku);
                mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {

                        if (skuDetailsList == null || skuDetailsList.isEmpty() || skuDetailsList.get(0).getFreeTrialPeriod() == null) {
                            freeTrialManager.registerForFreeTrial(getApplicationContext(), purchaseExists, null);
                        } else {
                            freeTrialManager.registerForFreeTrial(getApplicationContext(), purchaseExists, purchaseSku);
                        }
                    }
                });
            } else {
                freeTrialManager.registerForFreeTrial(getApplicationContext(), purchaseExists, null);
            }
            isProSubscription = GameDataManager.getInstance().isProSubscription();
        }
    }

    /**
     * Reloads the training fragment only when the trial flag actually flips. Pro users are
     * skipped, since their view does not depend on the trial.
     */
    private void checkFreeTrialChange() {
        if (!isProSubscription) {
            if (!isFreeTrial) {
                isFreeTrial = FreeTrialManager.isFreeTrialPeriod();
                if (isFreeTrial) {
                    refreshWorkoutFragment();
                }
            } else {
                isFreeTrial = FreeTrialManager.isFreeTrialPeriod();
                if (!isFreeTrial) {
                    refreshWorkoutFragment();
                }
            }
        }
    }

    /**
     * Builds the shared listener for welcome and offer dialogs. Subscribe clears both queues, so
     * no waiting dialog pops up when the user comes back. The "sftview" campaign logs sft_clicks
     * with a First or Open source and the seen count. Any other campaign adds campaign and source
     * extras and logs subscription_clicks. Closing a WELCOMEBACK dialog shows the free-account
     * dialog when remote "open_games" is positive.
     */
    private WelcomeDialogs.WelcomeDialogsBuilder.WelcomeDialogsListener getWelcomeDialogListener(final String campaignName, final WelcomeDialogs.TYPE type) {
        return new WelcomeDialogs.WelcomeDialogsBuilder.WelcomeDialogsListener() {
            @Override
            public void onContinuePressed() {
            }

            @Override
            public void onSubscribePressed(final String sku) {
                dialogsList.clear();
                dialogTag.clear();
                Intent intent = new Intent(HomeActivity.this, SubscriptionActivity.class);
                if (sku != null) {
                    intent.putExtra("TYPE", "LOADSKU");
                    intent.putExtra("product", sku);
                    intent.putExtra("producttype", 12);
                    if ("sftview".equals(campaignName)) {
                        Bundle payload = new Bundle();
                        if (AppPreferences.getInstance().getSFTSeenCount() == 0) {
                            payload.putString("source", "First");
                        } else {
                            payload.putString("source", "Open");
                        }
                        payload.putLong("count", AppPreferences.getInstance().getSFTSeenCount());
                        mFirebaseAnalytics.logEvent("sft_clicks", payload);
                    } else if (campaignName != null) {
                        intent.putExtra("campaign", campaignName);
                        intent.putExtra("source", "gameLaunchDialog");
                        Bundle payload = new Bundle();
                        payload.putString("campaign", campaignName);
                        payload.putString("source", "gameLaunchDialog");
                        payload.putString("sku", sku);
                        mFirebaseAnalytics.logEvent("subscription_clicks", payload);
                    }
                }

                startActivity(intent);
            }

            @Override
            public void onClosePressed() {
                if (type == WelcomeDialogs.TYPE.WELCOMEBACK && FirebaseRemoteConfig.getInstance().getLong("open_games") > 0) {
                    Dialog dialog = ContinueDialog.ContinueDialogBuilder.newInstance()
                            .setType(ContinueDialog.TYPE.FREE_ACCOUNT)
                            .setSoundUtil(soundUtils)
                            .setListener(new ContinueDialog.ContinueDialogBuilder.ContinueDialogListener() {
                                @Override
                                public void onContinuePressed() {
                                }

                                @Override
                                public void onClosePressed() {
                                }
                            }).build(HomeActivity.this);
                    showDialog(dialog, null, null);
                }
            }
        };
    }

    /**
     * Same subscribe flow as the welcome listener, except that it leaves the dialog queue
     * untouched and has no sftview case.
     */
    private FreeTrialDialog.FreeTrialDialogBuilder.FreeTrialDialogListener getFreeTrialListener(final String campaign) {
        return new FreeTrialDialog.FreeTrialDialogBuilder.FreeTrialDialogListener() {
            @Override
            public void onContinuePressed() {
            }

            @Override
            public void onSubscribePressed(final String sku) {
                Intent intent = new Intent(HomeActivity.this, SubscriptionActivity.class);
                if (sku != null) {
                    intent.putExtra("TYPE", "LOADSKU");
                    intent.putExtra("product", sku);
                    intent.putExtra("producttype", 12);
                    if (campaign != null) {
                        intent.putExtra("campaign", campaign);
                        intent.putExtra("source", "gameLaunchDialog");
                        Bundle payload = new Bundle();
                        payload.putString("campaign", campaign);
                        payload.putString("source", "gameLaunchDialog");
                        payload.putString("sku", sku);
                        mFirebaseAnalytics.logEvent("subscription_clicks", payload);
                    }
                }

                startActivity(intent);
            }

            @Override
            public void onClosePressed() {
            }
        };
    }


    /**
     * Login and sign-up first save the current user's data and sign out of Firebase and Google, so
     * the auth screen starts with no session.
     */
    private AuthDialog.AuthDialogBuilder.AuthDialogListener getAuthDialogListener() {
        return new AuthDialog.AuthDialogBuilder.AuthDialogListener() {
            @Override
            public void onLoginPressed() {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    GameDataManager.getInstance().saveUserData();
                    FirebaseAuth.getInstance().signOut();
                    new KMGoogleAuth(HomeActivity.this).signOut();
                }
                loadLogin();
            }

            @Override
            public void onSignUpPressed() {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    GameDataManager.getInstance().saveUserData();
                    FirebaseAuth.getInstance().signOut();
                    new KMGoogleAuth(HomeActivity.this).signOut();
                }
                loadSignup();

            }

            @Override
            public void onClosePressed() {

            }
        };
    }

    /**
     * Queues dialogs so they show one at a time. A dialog is shown at once only if the queue was
     * empty when it was added; otherwise the dismiss listener shows the next head. A named dialog
     * is skipped when the same name is queued. Unnamed dialogs get the current queue size as their
     * name; with two queued, the name is "2". It installs its own dismiss and show listeners on
     * the dialog.
     */
    public void showDialog(final Dialog dialog, final String analyticsScreen, final String dialogTagName) {
        Log.d(TAG, "showDialog: ");
        // Runs before the null check. A null dialog carrying a name is ignored, and a null name
        // never matches, because LinkedBlockingQueue.contains(null) returns false.
        if (dialogTag.contains(dialogTagName)) return;

        final String name = dialogTagName == null ? "" + dialogTag.size() : dialogTagName;
        if (dialog == null) return;

        if (dialogsList.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        }
        dialogsList.offer(dialog);
        dialogTag.offer(name);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogsList.remove(dialog);
                dialogTag.remove(name);

                if (!dialogsList.isEmpty()) {
                    dialogsList.peek().show();
                }
            }
        });

        Log.d(TAG, "showDialog: " + analyticsScreen);

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Log.d(TAG, "onShow: ");
                if (analyticsScreen != null) {
                    mFirebaseAnalytics.setCurrentScreen(HomeActivity.this, analyticsScreen, null);

                    // These two screens record today's day number when shown; onFreeTrialUpdated
                    // uses that value to show the remaining-trial message only once.
                    if ("Free Trial Welcome Dialog".equals(analyticsScreen) || "Free Trial Remaining Dialog".equals(analyticsScreen)) {
                        AppPreferences.getInstance().setFreeTrialMessageShownOn(TimeUtil.getUnixDayNumber());
                    }
                }
            }
        });
    }

    /**
     * Picks the offer SKU in priority order. The stored SFT offer data comes first, then remote
     * "prefer_playfreetrial" when it is enabled and has a SKU. Otherwise there is no SKU and the
     * promo config is loaded. Any JSON error aborts. With a SKU and an enabled util, the SKU
     * details are queried. A SKU with a trial period gets the trial dialog tagged "sftview"; any
     * other SKU gets the plain offer. The offer is queued as "offer1" and extraDialog as "offer",
     * so a repeat call while they are queued adds nothing.
     */
    public void showWelcomeSubDialog(final WelcomeDialogs.TYPE type, final Dialog extraDialog) {


        List<String> skuList = new ArrayList<>();
        FreeTrialDiscountUtil util;

        String playFreeTrialJson = FirebaseRemoteConfig.getInstance().getString("prefer_playfreetrial");
        int trialDays = 0;

        util = new FreeTrialDiscountUtil(playFreeTrialJson, 0, null);

        try {
            JSONObject playFree = new JSONObject(playFreeTrialJson);

            if (AppPreferences.getInstance().getSFTOfferData() != null) {
                JSONObject offer = new JSONObject(AppPreferences.getInstance().getSFTOfferData());
                skuList.add(offer.getString("sku"));
                util = new FreeTrialDiscountUtil(50, null);
                trialDays = (int) offer.getLong("trialDays");
            } else if (playFree.getBoolean("enabled") && playFree.has("sku")) {
                skuList.add(playFree.getString("sku"));
                util = new FreeTrialDiscountUtil(50, null);
                trialDays = (int) playFree.getLong("trialDays");
            } else {
                AppPreferences.getInstance().setShowingFreeTrialSku(false);
                playFreeTrialJson = FirebaseRemoteConfig.getInstance().getString("prosubscription_promo");
                util = new FreeTrialDiscountUtil(playFreeTrialJson, 0, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "showWelcomeSubDialog: ", e);
            Crashlytics.log(e.getMessage());
            return;
        }

        final int finalTrialDays = trialDays;
        final FreeTrialDiscountUtil finalUtil = util;
        if (!skuList.isEmpty() && finalUtil.isEnabled()) {
            mBillingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    Log.d(TAG, "onSkuDetailsResponse: ");
                    if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                        return;
                    }

                    // Stops when the util rejects the SKU details; in that case neither dialog nor
                    // extraDialog is shown.
                    if (!finalUtil.setSku(skuDetailsList.get(0))) return;
                    if (isFinishing()) return;

                    Dialog dialog;
                    if (skuDetailsList.get(0).getFreeTrialPeriod() != null) {
                        AppPreferences.getInstance().setShowingFreeTrialSku(true);
                        dialog = WelcomeDialogs.WelcomeDialogsBuilder
                                .newInstance()
                                .setType(type)
                                .setSoundUtil(soundUtils)
                                .setFreeTrialDiscountUtil(finalUtil)
                                .setPlayTrial(finalTrialDays)
                                .setSkuName(skuDetailsList.get(0).getSku())
                                .setListener(getWelcomeDialogListener("sftview", type))
                                .build(HomeActivity.this);

                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                final Bundle payload = new Bundle();
                                AppPreferences.getInstance().markSFTSeen();
                                if (AppPreferences.getInstance().getSFTSeenCount() == 0) {
                                    payload.putString("source", "First");
                                } else {
                                    payload.putString("source", "Open");
                                }
                                payload.putLong("count", AppPreferences.getInstance().getSFTSeenCount());
                                mFirebaseAnalytics.logEvent("sft_impressions", payload);

                            }
                        });
                    } else {
                        dialog = WelcomeDialogs.WelcomeDialogsBuilder
                                .newInstance()
                                .setType(type)
                                .setSoundUtil(soundUtils)
                                .setFreeTrialDiscountUtil(finalUtil)
                                .setListener(getWelcomeDialogListener(null, type))
                                .build(HomeActivity.this);
                    }

                    showDialog(dialog, null, "offer1");
                    // A null extraDialog is ignored by showDialog.
                    showDialog(extraDialog, null, "offer");
                    final Bundle payload = new Bundle();
                    payload.putString("campaign", "onLaunchPromo");
                    payload.putString("source", "gameLaunchDialog");
                    payload.putString("sku", skuDetailsList.get(0).getSku());
                    mFirebaseAnalytics.logEvent("subscription_views", payload);
                }
            });
        }
    }

    /**
     * Pops one back-stack entry immediately, then replaces the frame's fragment. A commit after
     * the state is saved throws IllegalStateException. For a TrainingFragment this sets the failed
     * flag, and onResumeFragments retries the load.
     */
    private void loadFragment(Fragment fragment, int i) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            transaction.replace(R.id.frame_fragments1, fragment);
            transaction.commit();
            refreshTrainingFragmentFailed = false;
        } catch (IllegalStateException e) {
            Log.e(TAG, "loadFragment: ", e);
            if (fragment instanceof TrainingFragment) {
                refreshTrainingFragmentFailed = true;
            }
        }
    }

    /**
     * Inflates the coloured tab layout without a parent and labels it from titlesList at the same
     * index.
     */
    public View getTabView(int position) {
        View v = LayoutInflater.from(this)
                .inflate(R.layout.tab_colored, null);
        TextView tv = v.findViewById(R.id.tab_text);
        tv.setText(titlesList.get(position));
        return v;
    }

    /**
     * Each selection reapplies the theme and stats view for the new tab. Only a selection that
     * follows a touch on that same tab plays the click and animates the reveal on Lollipop or
     * later. Any other selection switches the colour immediately.
     */
    private void setTabListener() {
        mTabLayoutStats.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabSelected: " + tab.getPosition());
                final int position = tab.getPosition();
                // Set theme here
                loadStatsFragment();
                if (position == mTabClicked) {
                    if (soundUtils != null) {
                        soundUtils.playClickSound();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        reveal();
                    } else {
                        mAppBarLayout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(HomeActivity.this));
                        viewReveal.setVisibility(View.INVISIBLE);
                    }
                } else {
                    mAppBarLayout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(HomeActivity.this));
                    viewReveal.setVisibility(View.INVISIBLE);
                }
                mTabClicked = -1;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabUnselected: " + tab.getPosition());
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                Log.d(TAG, "onTabReselected: " + tab.getPosition());
            }
        });
    }

    /**
     * Attaches a custom view to each tab. Its touch hook records the position and raw coordinates
     * on ACTION_DOWN and returns false, so the tab still receives the click that selects it.
     */
    private void setupTouchEvents() {
        for (int i = 0; i < mTabLayoutStats.getTabCount(); i++) {
            final int position = i;
            TabLayout.Tab tab = mTabLayoutStats.getTabAt(i);
            tab.setCustomView(getTabView(i));
            tab.getCustomView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mTabClicked = position;
                        revealx = event.getRawX();
                        revealy = event.getRawY();
                    }
                    return false;
                }
            });
        }
    }


    /**
     * Grows the overlay from the touch point to 1.2 times the tab bar's larger dimension; for 1080
     * by 144 that is 1296. The overlay takes the new theme colour before starting. When the
     * animation ends, the app bar takes the same colour and the overlay hides.
     */
    protected void reveal() {
        final int clientWidth = mTabLayoutStats.getWidth();
        final int clientHeight = mTabLayoutStats.getHeight();
        viewReveal.setVisibility(View.VISIBLE);
        float radius = (float) (Math.max(clientWidth, clientHeight) * 1.2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator reveal = ViewAnimationUtils.createCircularReveal(viewReveal, (int) revealx, (int) revealy, 0, radius);
            reveal.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAppBarLayout.setBackgroundColor(ThemeUtils.getThemeColorPrimary(HomeActivity.this));
                    viewReveal.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            viewReveal.setBackgroundColor(ThemeUtils.getThemeColorPrimary(this));
            reveal.start();
        }
    }

    @Override
    public void onBackPressed() {

        if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
            moveTaskToBack(true);
            return;
        } else {
            showToast(getResources().getString(R.string.back_press_toast));
        }
        mBackPressed = System.currentTimeMillis();
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the new intent so that onResumeFragments reads its extras instead of the old ones.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Billing must be set up before the free-trial sync, because the sync either defers on the
     * running flag or uses mBillingManager.
     */
    @Override
    protected void onResume() {
        Log.e(TAG, "onResume: ");
        super.onResume();
        checkForBillingItems();
        syncForFreeTrial();

    }


    /**
     * Fragment transactions are possible here because the fragment state has been restored.
     * Extras, the redirect and the pending refresh flags are handled in this method.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Bundle extras = getIntent().getExtras();

        isVisible = true;
        try {
            couponsTransaction.validateSubscription();
            if (extras != null) {
                // A multiplayer game ID in the launch intent opens that game in continue mode.
                if (extras.getString("MulGameID") != null) {
                    Intent i = new Intent(HomeActivity.this, MultiplayerGameActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    i.putExtra("MulGameID", extras.getString("MulGameID"));
                    i.putExtra("MULISLOCAL_BL", extras.getBoolean("MULISLOCAL_BL"));
                    i.putExtra("MODE", MultiplayerGameActivity.MODE_CONTINUE);
                    startActivity(i);
                }
                mFromCocos = extras.getBoolean("FROM_COCOS_ACTIVITY");
                mFromAbout = extras.getBoolean("FROM_COCOS_ABOUT");
                mFromGPerform = extras.getBoolean("FROM_COCOS_GPERFORMANCE");
                mFromGHome = extras.getBoolean("FROM_COCOS_GHOME");

                // Coming back from the game screens switches to the workout tab when it is not
                // already selected.
                if (mBottomNav.getSelectedItemId() != R.id.navigation_workout && (mFromCocos || mFromGPerform || mFromGHome)) {
                    mBottomNav.getMenu().findItem(R.id.navigation_workout).setChecked(true);
                    loadWorkoutFragment(-2, null);
                }
                // Replacing the intent consumes the extras, so the next resume does not handle
                // them again.
                setIntent(new Intent());
                mFromCocos = false;
                mFromAbout = false;
                mFromGPerform = false;
                mFromGHome = false;
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        mSaleOfferCheck = AppPreferences.getInstance().getSaleNotification();
        mWeekReportCheck = AppPreferences.getInstance().getWeekReportNotification();
        mTrainingAchievementCheck = AppPreferences.getInstance().getTrainingAchievementNotification();
        mDailyTraining = AppPreferences.getInstance().getDailyTrainingNotification();
        checkNotificationSubscription();

        // Retried on every resume until a campaign document has been loaded.
        if (referralBundle == null) {
            checkCampaigns();
        }


        // The stored redirect is cleared in finally, so a malformed one is dropped rather than
        // retried on every resume.
        try {
            if (AppPreferences.getInstance().getRedirectNotification() != null) {
                handleLinks(new JSONObject(AppPreferences.getInstance().getRedirectNotification()));
            }
        } catch (Exception e) {
            Log.e(TAG, "onPostResume: ", e);
        } finally {
            AppPreferences.getInstance().setRedirectNotification(null);
        }

        if (mBottomNav.getSelectedItemId() == R.id.navigation_workout) {

            // A failed earlier load or a stored trigger forces a reload; the trigger is reset
            // first so it fires only once. Otherwise the tab reloads only when the pro state
            // changed.
            if (refreshTrainingFragmentFailed || AppPreferences.getInstance().getTriggerTrainingRefresh()) {
                if (AppPreferences.getInstance().getTriggerTrainingRefresh()) {
                    AppPreferences.getInstance().setTriggerTrainingRefresh(false);
                }
                refreshWorkoutFragment();
            } else if (!isProSubscription && GameDataManager.getInstance().isProSubscription() ||
                    isProSubscription && !GameDataManager.getInstance().isProSubscription()) {
                refreshWorkoutFragment();
            }
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Turns a stored redirect into navigation. "type" indexes LINK_TYPE's values, and the optional
     * "id" is copied with it into extras. An out-of-range type throws outside the JSONException
     * catch, and the catch-all in onResumeFragments absorbs it.
     */
    private void handleLinks(JSONObject redirect) {
        Bundle extras = new Bundle();
        try {
            int type = redirect.getInt("type");
            extras.putInt("type", type);

            int id = 0;
            if (redirect.has("id")) {
                id = redirect.getInt("id");
                extras.putInt("id", id);
            }
            DynamicLinkHandlingActivity.LINK_TYPE link_type = DynamicLinkHandlingActivity.LINK_TYPE.values()[type];


            switch (link_type) {

                // Finds the tab whose title matches the skill's section. Example: with titles
                // [Overall, Memory, Speed] and a skill titled Speed, tab 2 opens with the extras.
                // An unknown skill or title opens Overall with empty extras.
                case SKILLSTATS:
                    int tab = 0;
                    if (GameDataManager.getInstance().isSkillDefined(HomeActivity.this, id)) {
                        SectionsModel section = GameDataManager.getInstance().getSections_map(HomeActivity.this).get(String.valueOf(id));

                        String tab_name = section.title;
                        if (titlesList.contains(tab_name)) {
                            tab = titlesList.indexOf(tab_name);
                        } else {
                            extras = new Bundle();
                        }
                        // The tab index is capped at the last tab.
                        tab = Math.min(tab, titlesList.size() - 1);
                    } else {
                        extras = new Bundle();
                    }
                    setupStatsFragment(extras, tab);
                    loadStatsFragment();
                    mBottomNav.setSelected(true);
                    mBottomNav.getMenu().findItem(R.id.navigation_stats).setChecked(true);
                    break;
                // Finds the game, then its skill's tab. If the game's skill is undefined, Overall
                // opens but the extras are kept.
                case GAMESTATS:
                    tab = 0;
                    if (GameDataManager.getInstance().isGameDefined(HomeActivity.this, id)) {
                        GamesModel model = GameDataManager.getInstance().getGames_map(HomeActivity.this).get(String.valueOf(id));
                        int skillId = model.skill_id;
                        if (GameDataManager.getInstance().isSkillDefined(HomeActivity.this, skillId)) {
                            // The section is looked up by the game's skill ID.
                            SectionsModel section = GameDataManager.getInstance().getSections_map(HomeActivity.this).get(String.valueOf(skillId));
                            String tab_name = section.title;
                            if (titlesList.contains(tab_name)) {
                                tab = titlesList.indexOf(tab_name);
                            } else {
                                extras = new Bundle();
                            }
                            tab = Math.min(tab, titlesList.size() - 1);
                        }
                    } else {
                        extras = new Bundle();
                    }
                    setupStatsFragment(extras, tab);
                    loadStatsFragment();
                    mBottomNav.setSelected(true);
                    mBottomNav.getMenu().findItem(R.id.navigation_stats).setChecked(true);
                    break;
                case OVERALLSTATS:


                    setupStatsFragment(null, 0);
                    loadStatsFragment();
                    mBottomNav.setSelected(true);
                    mBottomNav.getMenu().findItem(R.id.navigation_stats).setChecked(true);
                    break;

                case MULTIPLAYERGAMES:

                    loadMultiplayerFragment(0, null);
                    mBottomNav.setSelected(true);
                    mBottomNav.getMenu().findItem(R.id.navigation_multiplayer).setChecked(true);
                    break;
                case GAMEHOME:
                case SKILLHOME:
                    loadWorkoutFragment(0, extras);
                    mBottomNav.setSelected(true);
                    mBottomNav.getMenu().findItem(R.id.navigation_workout).setChecked(true);
                    break;
                // Passes the optional coupon, registration and CTYPE fields to the subscription
                // screen. A bad field is logged, and the screen still opens with the extras
                // gathered before it.
                case SUBSCRIPTION:
                    Intent subscribeIntent = new Intent(HomeActivity.this, SubscriptionActivity.class);
                    try {
                        if (redirect.has("coupon")) {
                            subscribeIntent.putExtra("coupon", redirect.getString("coupon"));
                        }
                        if (redirect.has("registration")) {
                            subscribeIntent.putExtra("registration", redirect.getBoolean("registration"));
                        }
                        if (redirect.has("CTYPE")) {
                            subscribeIntent.putExtra("CTYPE", redirect.getString("CTYPE"));
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "handleLinks: ", e);
                    }
                    startActivity(subscribeIntent);
                    break;
                // Offers sign-up only when no user is loaded; otherwise the link does nothing.
                case AUTHENTICATION:
                    if (GameDataManager.getInstance().getUserID() == null) {
                        Intent authIntent = new Intent(HomeActivity.this, AuthenticationActivity.class);
                        authIntent.putExtra("sourceScreen", "dynamiclink");
                        authIntent.putExtra("MODE", AuthenticationActivity.MODE_SIGNUP);
                        authIntent.putExtra("loginFromCredentials", false);
                        startActivityForResult(authIntent, RC_AUTH);
                    }
                    break;
                case SFTOFFER:
                    isSFTWaiting = true;
                    break;
                default:

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Clearing isVisible makes the multiplayer and bot listeners skip their dialogs until the next
     * resume.
     */
    @Override
    protected void onPause() {
        Log.e(TAG, "onPause: ");
        super.onPause();
        isVisible = false;

    }

    /**
     * Builds the document key from the device language. Spanish gives "ReferralCampaign_es",
     * Japanese gives "ReferralCampaign_ja", and every other language uses "ReferralCampaign". A
     * failure is only logged, so the next resume tries again.
     */
    private void checkCampaigns() {
        String lang = "_" + Locale.getDefault().getLanguage();
        String key = "ReferralCampaign" + (lang.equals("_es") || lang.equals("_ja") ? lang : "");
        FirebaseFirestore.getInstance().collection("Campaigns").document(key)
                .get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot documentSnapshot) {
                        // A missing document leaves the bundle null; the next resume fetches again.
                        if (!documentSnapshot.exists()) return;
                        referralBundle = new Bundle();
                        // Only string, integer and long fields are copied, and other types are
                        // skipped.
                        for (Map.Entry<String, Object> entry : documentSnapshot.getData().entrySet()) {
                            if (entry.getValue() instanceof String) {
                                referralBundle.putString(entry.getKey(), entry.getValue().toString());
                            } else if (entry.getValue() instanceof Integer) {
                                referralBundle.putInt(entry.getKey(), (Integer) entry.getValue());
                            } else if (entry.getValue() instanceof Long) {
                                referralBundle.putLong(entry.getKey(), (Long) entry.getValue());
                            }
                        }
                        Log.d(TAG, "onComplete: " + referralBundle.toString());
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "onFailure: ", e);
            }
        });
    }

    /**
     * Subscribes every enabled topic on each resume; topics that are switched off are not
     * unsubscribed here.
     */
    private void checkNotificationSubscription() {
        if (mSaleOfferCheck) {
            getNotificationTopicSuscribed(getResources().getString(R.string.topic_sales_and_offers)
                    , getResources().getString(R.string.msg__sales_subscribed));
        }
        if (mWeekReportCheck) {
            getNotificationTopicSuscribed(getResources().getString(R.string.topic_week_reports)
                    , getResources().getString(R.string.msg__week_report_subscribed));

        }
        if (mTrainingAchievementCheck) {
            getNotificationTopicSuscribed(getResources().getString(R.string.topic_training_achievements)
                    , getResources().getString(R.string.msg__training_achievements_subscribed));

        }

        if (mDailyTraining) {
            getNotificationTopicSuscribed(getResources().getString(R.string.topic_daily_training)
                    , getResources().getString(R.string.msg__daily_training_subscribed));

        }


    }

    /**
     * Shows a toast only when the subscription fails; success is only logged.
     */
    private void getNotificationTopicSuscribed(String TopicName, final String msg) {
        FirebaseMessaging.getInstance().subscribeToTopic(TopicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            showToast(getResources().getString(R.string.msg_subscribe_failed));
                        }
                        Log.d(TAG, msg);

                    }
                });
    }

    /**
     * Shows a toast for both outcomes of the unsubscribe request.
     */
    private void getNotificationTopicUnSuscribed(String TopicName, final String msg) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(TopicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (!task.isSuccessful()) {
                            showToast(getResources().getString(R.string.msg_subscribe_failed));
                        } else {
                            showToast(getResources().getString(R.string.msg_unsubscribe));
                        }
                        Log.d(TAG, msg);
                    }
                });
    }


    /**
     * Clears the static listeners so they no longer reference this destroyed activity, then
     * releases the sound resources.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        KMFirebaseMessagingService.setListener(null);
        BotBackgroundJob.setListener(null);
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }

    /**
     * Saves user data whenever the screen stops; errors are printed and swallowed so stopping
     * always completes.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            GameDataManager.getInstance().saveUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the auth screen in login mode, tagged with "subscription" as its source; the result
     * returns under RC_AUTH.
     */
    public void loadLogin() {

        Intent intent = new Intent(HomeActivity.this, AuthenticationActivity.class);
        intent.putExtra("MODE", AuthenticationActivity.MODE_LOGIN);
        intent.putExtra("loginFromCredentials", false);
        intent.putExtra("sourceScreen", "subscription");
        startActivityForResult(intent, RC_AUTH);
    }


    public void loadSignup() {
        Intent intent = new Intent(HomeActivity.this, AuthenticationActivity.class);
        intent.putExtra("MODE", AuthenticationActivity.MODE_SIGNUP);
        intent.putExtra("loginFromCredentials", false);
        intent.putExtra("sourceScreen", "subscription");
        startActivityForResult(intent, RC_AUTH);
    }


    /**
     * Downloads text from the given URL on a background thread and parses it as one JSON object.
     * Any I/O or parse error gives null. onPostExecute copies "Time" into KOCH_TIME and then
     * decides, from the stored tracker state, whether to start the tracker.
     */
    private class FetchJsonTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected JSONObject doInBackground(String... urls) {
            String jsonUrl = urls[0];
            try {
                URL url = new URL(jsonUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    InputStream inputStream = urlConnection.getInputStream();
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder jsonResponseBuilder = new StringBuilder();
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        jsonResponseBuilder.append(line).append("\n");
                    }
                    bufferedReader.close();
                    inputStream.close();

                    // Lines are joined with newlines. The reader and stream are closed on success,
                    // and the connection is always disconnected in finally.
                    return new JSONObject(jsonResponseBuilder.toString());
                } finally {
                    urlConnection.disconnect();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            System.out.println(jsonObject + "printing json object");
            // Handle the JSON response here
            if (jsonObject != null) {
                try {
                    KOCH_TIME = jsonObject.getInt("Time");
                    System.out.println("Koch time is "+ KOCH_TIME);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            System.out.println(KOCH_TIME + " koch time");

            String sessionname = HomeActivity.getPreference(HomeActivity.this,PREF_KOCHAVA,KEY_KOCHAVA);
            System.out.println("session name " + sessionname);
            // In this branch the tracker is started only when the current second is between 0 and
            // SING_TIME inclusive; for example, second 15 registers and second 45 does not. Either
            // outcome is stored.
            if(sessionname == "FirstTimeOpen"){
                int newSecond = 0;
                newSecond = Calendar.getInstance().get(Calendar.SECOND);
                System.out.println(newSecond+ "printing current second");
                if(newSecond >= 0 && newSecond <= SING_TIME) {
                    System.out.println("registered kochava");
                    Tracker.getInstance().startWithAppGuid(getApplicationContext(),KOCHAVA_APP_GUID);
                    HomeActivity.setPreference(HomeActivity.this,PREF_KOCHAVA,KEY_KOCHAVA,"Registered");
                }else{
                    System.out.println("not registered");
                    HomeActivity.setPreference(HomeActivity.this,PREF_KOCHAVA,KEY_KOCHAVA,"NotRegistered");
                }
            }
            // A stored Registered state starts the tracker with the same app GUID on each run.
            if(sessionname.equals("Registered")){
                System.out.println("already registered coming here and initializing kochava for events");
                Tracker.getInstance().startWithAppGuid(getApplicationContext(),KOCHAVA_APP_GUID);
            }
        }
    }

    /**
     * Builds the stats pages from two parallel lists filled by addFragment. Position 0 is the
     * overall SkillFragment; every other position gets a TabsFragment with its skill ID, title and
     * position.
     */
    class ViewPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Integer> mSkillIdList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new SkillFragment();
            } else {
                Fragment fragment = new TabsFragment();
                Bundle extras = new Bundle();
                extras.putInt("skill_id", mSkillIdList.get(position));
                extras.putString("title", mFragmentTitleList.get(position));
                extras.putInt("position", position);
                fragment.setArguments(extras);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            return mSkillIdList.size();
        }

        public void addFragment(int skill_id, String title) {
            mSkillIdList.add(skill_id);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * Returning POSITION_NONE makes the pager treat every existing page as gone on a data
         * change, so the pages are rebuilt.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * apply() writes the value asynchronously; a later read through SharedPreferences in the same
     * process sees it immediately.
     */
    private static void setPreference(Activity ctx, String preferenceName, String key, String value) {
        SharedPreferences preferences = ctx.getSharedPreferences(preferenceName, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
        Log.e("Set key:" + key, "as:" + value);
    }

    // Defaults to "FirstTimeOpen" when nothing has been stored yet
    private static String getPreference(Activity ctx, String preferenceName, String key) {
        SharedPreferences preferences = ctx.getSharedPreferences(preferenceName, MODE_PRIVATE);
        return preferences.getString(key, "FirstTimeOpen");
    }




}
