/*
 * Shows the player's recent score trend after a game and routes them onward. onCreate reads the
 * game and section ids from saved state or intent extras, themes the screen by section, and draws
 * up to PLOT_MAX recent scores in a line chart. Replay, home, up and back all go through
 * performRedirection, which first shows at most one interstitial per screen instance and then runs
 * again from the ad's dismiss callback to start the target screen. On resume, a pending redirect
 * notification jumps straight to the game details screen; otherwise remote config decides whether
 * checkDialogs starts one prompt: trial offer, rating, sign-in or referral invite. Locked games
 * are played on video credits held by VideoCountDataManager and checked through OrderManager.
 */
package com.briberex.kettlemind.games;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.InterstitialAdManager;
import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.ReferralActivity;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.DialogsManager;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.GameScoreStatsDataProvider;
import com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.subscriptions.SubscriptionActivity;
import com.briberex.kettlemind.utils.ColorUtils;
import com.briberex.kettlemind.utils.GraphMarkerView;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.utils.TimeUtil;
import com.briberex.kettlemind.utils.dialogs.AuthDialog;
import com.briberex.kettlemind.utils.dialogs.ContinueDialog;
import com.briberex.kettlemind.utils.dialogs.FreeTrialDialog;
import com.briberex.kettlemind.utils.dialogs.OneOffDialogs;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.OrderManager;
import com.briberex.kettlemind.workout.SectionsModel;
import com.kochava.tracker.Tracker;
import com.kochava.tracker.events.Event;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class GamePerformanceActivity extends AppCompatActivity {

    private static final String TAG = "GamePerformanceActivity";

    private LineChart mChart;
    private CoordinatorLayout cl_performance;
    private FirebaseAnalytics mFirebaseAnalytics;

    private Button mButtonReplay, mButtonHome;

    private int mGameID;
    private int mSectionID;

    private String mPColor;

    private CardView mCardRandomLayout;

    private String mGameTitle;
    private String mGameSection;
    private boolean mFromGameCat = false;
    private TextView mTextRecentScore;

    SoundUtils soundUtils;
    /**
     * How many recent scores are requested for the chart; updateGraphUI also derives the x-axis
     * window and label count from it.
     */
    final int PLOT_MAX = 5;
    /**
     * Set to false once an interstitial is shown or a notification redirect starts, so the second
     * performRedirection pass after the ad is dismissed skips the ad check and navigates.
     */
    private boolean interstetialPending = true;

    private boolean isFreeTrial = false;
    private boolean isProSubscription = false;

    /**
     * Request code shared by the login and sign-up launches, so both return under the same code.
     */
    private static final int RC_AUTH = 749;

    private static final String SINGULAR_APIKEY = "YOUR_SINGULAR_API_KEY";
    private static final String SINGULAR_SECRET = "YOUR_SINGULAR_SECRET";
    private static final  String KOCHAVA_APP_GUID="YOUR_KOCHAVA_APP_GUID";


    OrderManager orderManager;

    private static InterstitialAdManager interstitialAdManager;

    VideoCountDataManager videoCountDataManager;


    RewardVideoGlobalListner rewardVideoGlobalListner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read first, but intent extras overwrite it whenever present; a recreated
        // activity keeps its original intent, so after recreation the extras usually win.
        if(savedInstanceState != null) {
             mGameID = savedInstanceState.getInt("GAMEID");
             mSectionID = savedInstanceState.getInt("SECTIONID");
             mFromGameCat = savedInstanceState.getBoolean("FROM_GAME_CATEGORY");
            GameDataManager.getInstance().getUserDataPref();
        }

        if(getIntent().getExtras() != null){
            mGameID = getIntent().getExtras().getInt("GAMEID");
            mSectionID = getIntent().getExtras().getInt("SECTIONID");
            mFromGameCat = getIntent().getExtras().getBoolean("FROM_GAME_CATEGORY",false);
        }


        // The section id indexes skillActionBarTheme, and setTheme must run before setContentView
        // or the layout is inflated with the old theme.
        setTheme(Constants.skillActionBarTheme.get(mSectionID));


        setContentView(R.layout.activity_game_performance);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        soundUtils = new SoundUtils(this);

        // Both maps are keyed by the id as a string; an id missing from either map gives null here
        // and the field access throws, so the ids must be valid before this screen starts.
        mGameTitle = GameDataManager.getInstance().getGames_map(this).get(String.valueOf(mGameID)).game_title;

        mGameSection = GameDataManager.getInstance().getSections_map(this).get(String.valueOf(mSectionID)).title;

        cl_performance = findViewById(R.id.cl_performance);



        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF3F51B5 becomes "3f51b5"; toHexString
        // also drops leading zeros, so a colour of 0x0000FF gives "ff".
        mPColor = Integer.toHexString((ThemeUtils.getThemeColorPrimary(this) & 0xFFFFFF));


        mPColor = ColorUtils.getRGB(mPColor);

        // Both subscription flags are read once per creation and feed OrderManager below and the
        // subscription check in checkDialogs.
        isFreeTrial = FreeTrialManager.isFreeTrialPeriod();

        isProSubscription = GameDataManager.getInstance().isProSubscription();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ColorDrawable colorDrawable = new ColorDrawable(ThemeUtils.getThemeColorPrimary(this));

        if(getSupportActionBar() != null){

            getSupportActionBar().setBackgroundDrawable(colorDrawable);
            getSupportActionBar().setTitle(R.string.your_game_performance);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }

        LinearLayout layout = findViewById(R.id.performance_graphroot);

        // The graph background fades from the accent colour at the top to the primary colour at
        // the bottom.
        int colors[] = {ThemeUtils.getThemeColorAccent(this), ThemeUtils.getThemeColorPrimary(this)};

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

        layout.setBackground(gd);



        // Needs only the score stats and the chart view, so it can run before the order and
        // video-credit managers are built.
        updateGraphUI();

        videoCountDataManager = new VideoCountDataManager(GameDataManager.getInstance().getUserID());

        orderManager = new OrderManager(videoCountDataManager,isFreeTrial,isProSubscription, GameDataManager.getInstance().getGames_map(this), GameDataManager.getInstance().getSections_map(this));

        GameDataManager.getInstance().saveUserData();

        // Runs on every creation, recreation included, so a configuration change also counts
        // toward dialog spacing.
        DialogsManager.incrementGamesSinceLastDialog();

        mButtonReplay = findViewById(R.id.button_replay);
        mButtonHome = findViewById(R.id.button_home);

        // A locked game was played on a video credit: one credit is used up (once per play, not
        // again when the screen is made again), rewarded videos are reloaded, and replay is hidden.
        if(orderManager.getOrderedGamesMap().get(String.valueOf(mGameID)).is_locked){
            mButtonReplay.setVisibility(View.GONE);
            if (savedInstanceState == null)
                videoCountDataManager.reduceCount(String.valueOf(mGameID));
            RewardVideoGlobalListner.getInstance().refreshRewardedVideos();
        }


        // Checked against the credit count after onCreate may already have used one up: a locked
        // game entered with 1 credit drops to 0, so replay offers the reward video dialog rather
        // than relaunching.
        mButtonReplay.setOnClickListener(view -> {

            try {

                if(soundUtils != null){
                    soundUtils.playClickSound();
                }

                if(videoCountDataManager.getCountForGame(String.valueOf(mGameID)) <= 0  && orderManager.getOrderedGamesMap().get(String.valueOf(mGameID)).is_locked){

                    Dialog d = rewardVideoGlobalListner.showDialogNew(GamePerformanceActivity.this, mGameID, mSectionID, soundUtils, "gamePerformance");

                    // The dialog can be null, and showing it while the activity is finishing would
                    // attach it to a window that is going away.
                    if (d != null) {
                        if (!isFinishing()) {
                            d.show();
                        }
                    }

                }else{
                    performRedirection("COCOS");
                }

            } catch (Exception e) {
                Log.e(TAG, "onClick: ",e );
                e.printStackTrace();
            }

        });

        mButtonHome.setOnClickListener(view -> {
            if(soundUtils != null){
                soundUtils.playClickSound();
            }

            performRedirection("HOME");
        });

        mTextRecentScore = findViewById(R.id.text_recent_scores);


    }

    @Override
    protected void onResume() {
        if (rewardVideoGlobalListner != null) {
            rewardVideoGlobalListner.AdResume(this);
        }
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this,mGameTitle+" Performance ",null /* class override */);

        // A pending redirect notification skips the ad and all prompt dialogs; the preference is
        // not cleared here.
        if(AppPreferences.getInstance().getRedirectNotification() != null){

            // Cleared before redirecting so performRedirection starts the game details screen at
            // once instead of showing an ad.
            interstetialPending = false;

            performRedirection("GAME_HOME");

        }else{

            setupBillingManager();
            checkDialogs(false);


        }



    }

    /**
     * Reads "plays_prompt_state" as flag_prompt (e.g. "1_3" means enabled, prompt 3) and
     * "promptscontrol" as flag_days (e.g. "1_7"). When the second flag is 1, the enabled flag is
     * replaced by a day check. A value without an underscore or with a non-numeric part throws and
     * the method returns without any dialog.
     */
    private void checkDialogs(boolean skipSubscription){

        boolean showDialog = false;
        int promptToShow = 0;

        try {

            String[] promptsState =  FirebaseRemoteConfig.getInstance().getString("plays_prompt_state").split("_");
            showDialog = promptsState[0].equals("1");
            promptToShow = Integer.parseInt(promptsState[1]);


            String[] promptsControlMessage = FirebaseRemoteConfig.getInstance().getString("promptscontrol").split("_");

            boolean timeBased = promptsControlMessage[0].equals("1");


            if (timeBased) {
                // The install time of this package is the base for the day count.
                PackageInfo info = getPackageManager().getPackageInfo("com.briberex.kettlemind", 0);
                long installTime = info.firstInstallTime;

                int daysToShowAfter = Integer.parseInt(promptsControlMessage[1]);
                // With install on Unix day 19000 and daysToShowAfter 7, prompts are allowed from
                // day 19007 onward.
                showDialog = TimeUtil.getUnixDayNumber() >= TimeUtil.getUnixDayNumber(installTime) + daysToShowAfter;
            }
        }catch (Exception e){
            e.printStackTrace();
            return;
        }

        if(showDialog){

            if(DialogsManager.canShowDialog(promptToShow)) {

                // onResume always passes false, so only a pro subscription or a free trial blocks
                // the subscription offer here.
                boolean subscription = !isProSubscription && !skipSubscription && !isFreeTrial;

                boolean login = GameDataManager.getInstance().getUserID() == null;

                // The chosen type falls through SUBSCRIPTION, RATE_US, AUTHENTICATION and REFERRAL
                // in that order; each step that does not apply hands over to the next, and
                // REFERRAL always ends the chain, so at most one prompt starts per call.
                DialogsManager.DIALOG_TYPES type = DialogsManager.getNextDialog();

                if(type == DialogsManager.DIALOG_TYPES.SUBSCRIPTION){
                    if(subscription){
                        // Recorded as shown before the offer is built, and showPlayTrialDialog can
                        // still return without a dialog when the promo is disabled or unreadable.
                        DialogsManager.subscriptionDialogShown();
                        showPlayTrialDialog();
                        return;
                    }else{
                        type = DialogsManager.DIALOG_TYPES.RATE_US;
                    }
                }

                if(type == DialogsManager.DIALOG_TYPES.RATE_US){
                    if(AppPreferences.getInstance().getRatingPromptEnabled()){
                        DialogsManager.ratingDialogShown();
                        showRatingDialog();
                        return;
                    }else{
                        type = DialogsManager.DIALOG_TYPES.AUTHENTICATION;
                    }
                }

                if(type == DialogsManager.DIALOG_TYPES.AUTHENTICATION){
                    // Sign-in is offered only when no user id is stored.
                    if(login){
                        DialogsManager.authenticationDialogShown();
                        showAuthDialog();
                        return;
                    }else{
                        type = DialogsManager.DIALOG_TYPES.REFERRAL;
                    }
                }

                if(type == DialogsManager.DIALOG_TYPES.REFERRAL){
                    // Recorded here, but the invite dialog appears only if the Firestore fetch in
                    // checkCampaigns succeeds.
                    DialogsManager.refferalDialogShown();
                    checkCampaigns();
                    return;
                }


            }

        }

    }


    /**
     * Filled by the campaign fetch and read by the invite dialog for its texts and as extras for
     * ReferralActivity; it stays null until a fetch succeeds.
     */
    Bundle referralBundle;

    /**
     * Only Spanish and Japanese get their own campaign document, e.g. locale "ja" reads
     * "ReferralCampaign_ja"; every other language reads the unsuffixed document.
     */
    private void checkCampaigns() {

        String languageSuffix = "";
        String currentLanguage =  "_"+Locale.getDefault().getLanguage();

        if(currentLanguage.equals("_es") ||  currentLanguage.equals("_ja") ){
            languageSuffix =  currentLanguage;
        }

        FirebaseFirestore.getInstance().collection("Campaigns").document("ReferralCampaign"+languageSuffix).get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {

                referralBundle = new Bundle();

                // Only String, Integer and Long fields are copied; booleans, doubles, maps and
                // other types are left out of the bundle.
                for (Map.Entry<String,Object> entry: documentSnapshot.getData().entrySet()) {
                    if(entry.getValue() instanceof String){
                        referralBundle.putString(entry.getKey(),entry.getValue().toString());
                    }else if(entry.getValue() instanceof Integer){
                        referralBundle.putInt(entry.getKey(),(Integer)entry.getValue());
                    }else if(entry.getValue() instanceof Long){
                        referralBundle.putLong(entry.getKey(),(Long)entry.getValue());
                    }
                }

                // The dialog opens only after a successful fetch; on failure the error is logged
                // and nothing is shown.
                showInviteDialog();

                Log.d(TAG, "onComplete: "+referralBundle.toString());


            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e(TAG, "onFailure: ", e);
            }
        });


    }

    private void showInviteDialog() {
        // The fetch result can arrive after the user has left, and a dialog on a finishing
        // activity has no window to attach to.
        if (isFinishing()) {
            return;
        }

        String title = null;
        String message = null;

        // A key missing from the bundle leaves title or message null when passed to the builder.
        if(referralBundle != null && referralBundle.containsKey("inviteDialogTitle")){
            title = referralBundle.getString("inviteDialogTitle");
        }

        if(referralBundle != null && referralBundle.containsKey("inviteDialogMessage")){
            message = referralBundle.getString("inviteDialogMessage");
        }

        ContinueDialog.ContinueDialogBuilder.newInstance()
                .setSoundUtil(soundUtils)
                .setType(ContinueDialog.TYPE.REFERRAL_INVITE)
                .setTitle(title)
                .setMessage(message)
                .setListener(new ContinueDialog.ContinueDialogBuilder.ContinueDialogListener() {
                    @Override
                    public void onClosePressed() {
                    }

                    @Override
                    public void onContinuePressed() {
                        Intent intent = new Intent(GamePerformanceActivity.this, ReferralActivity.class);
                        if(referralBundle != null){
                            intent.putExtras(referralBundle);
                        }
                        startActivity(intent);
                    }

                })
                .build(this).show();
    }

    /**
     * The remote value must be JSON such as {"enabled":true,"sku":"x"}; a missing or false
     * "enabled", a missing "sku" or invalid JSON makes the method return without a dialog or
     * analytics event.
     */
    private void showPlayTrialDialog() {

        String promoString = FirebaseRemoteConfig.getInstance().getString("playfreetrial_promo");

        String sku = "";

        try {

            JSONObject promoObject = new JSONObject(promoString);

            if(promoObject.has("enabled") && promoObject.getBoolean("enabled")){
                sku = promoObject.getString("sku");
            }else{
                return;
            }


        } catch (Exception e) {
            e.printStackTrace();
            return;
        }



        // The view event is logged only after the promo has passed the checks, so it counts offers
        // that are actually built.
        Bundle bundle = new Bundle();
        bundle.putString("campaign","freeTrial7Days");
        bundle.putString("source","gamePerformance");
        mFirebaseAnalytics.logEvent("subscription_views",bundle);

        FreeTrialDialog.FreeTrialDialogBuilder.newInstance()
                .setType(FreeTrialDialog.TYPE.PLAY_TRIAL)
                .setSkuName(sku)
                .setPlayTrial(7)
                .setListener(new FreeTrialDialog.FreeTrialDialogBuilder.FreeTrialDialogListener() {
                    @Override
                    public void onClosePressed() {

                    }

                    @Override
                    public void onContinuePressed() {

                    }

                    @Override
                    public void onSubscribePressed(String sku) {
                        Intent subscriptionIntent = new Intent(GamePerformanceActivity.this, SubscriptionActivity.class);
                        Bundle params = new Bundle();
                        // With a null sku the subscription screen opens without a preselected
                        // product, while the click event is still logged with the campaign and
                        // source.
                        if(sku != null){
                            subscriptionIntent.putExtra("TYPE","LOADSKU");
                            subscriptionIntent.putExtra("product",sku);
                            // Extra value 12 is passed as given under the "producttype" key.
                            subscriptionIntent.putExtra("producttype",12);
                            subscriptionIntent.putExtra("campaign","freeTrial7Days");
                            subscriptionIntent.putExtra("source","gamePerformance");
                        }

                        params.putString("campaign", "freeTrial7Days");
                        params.putString("source", "gamePerformance");

                        mFirebaseAnalytics.logEvent("subscription_clicks",params);

                        startActivity(subscriptionIntent);
                    }
                })

                .build(this)
                .show();
    }

    private void showAuthDialog() {
        AuthDialog.AuthDialogBuilder.newInstance()
                .setSoundUtil(soundUtils)
                .setType(AuthDialog.TYPE.SAVE_PROGRESS)
                .setListener(new AuthDialog.AuthDialogBuilder.AuthDialogListener() {
                    @Override
                    public void onClosePressed() {

                    }

                    @Override
                    public void onSignUpPressed() {
                        loadSignup();
                    }

                    @Override
                    public void onLoginPressed() {

                        loadLogin();

                    }
                })
                .build(this).show();
    }

    private void showRatingDialog() {

        OneOffDialogs.OneOffDialogBuilder.newInstance()
                .setType(OneOffDialogs.TYPE.RATING)
                .setSoundUtil(soundUtils)
                .setListener(new OneOffDialogs.OneOffDialogBuilder.RatingListener() {
                    @Override
                    public void onRatingReceieved(int rating) {
                        // A rating of 4 or 5 leads to the store review prompt; 1 to 3 leads to the
                        // feedback form.
                        if(rating >= 4){
                            showReviewDialog();

                        }else{
                            showFeedbackDialog();
                        }
                    }
                })
                .build(this).show();

    } private void showReviewDialog() {

        OneOffDialogs.OneOffDialogBuilder.newInstance()
                .setType(OneOffDialogs.TYPE.REVIEW)
                .setSoundUtil(soundUtils)
                .setListener(new OneOffDialogs.OneOffDialogBuilder.OneOffDialogListener() {
                    @Override
                    public void onClosePressed() {
                        // Closing or continuing both turn rating prompts off, so the review prompt
                        // is not offered again.
                        AppPreferences.getInstance().setRatingPromptEnabled(false);
                    }

                    @Override
                    public void onContinuePressed() {
                        AppPreferences.getInstance().setRatingPromptEnabled(false);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.briberex.kettlemind"));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(browserIntent);
                    }
                })
                .build(this).show();

    }

    private void showFeedbackDialog() {
        // Disabled before the form is shown, so a low rating stops future rating prompts whether
        // or not feedback is sent.
        AppPreferences.getInstance().setRatingPromptEnabled(false);
        OneOffDialogs.OneOffDialogBuilder.newInstance()
                .setType(OneOffDialogs.TYPE.FEEDBACK)
                .setSoundUtil(soundUtils)
                .setListener(new OneOffDialogs.OneOffDialogBuilder.FeedbackListener() {
                    @Override
                    public void onFeedbackReceieved(String feedback) {

                        // Null or empty text is not stored; otherwise a new document with a
                        // generated id gets the text plus the instance id and user uid when they
                        // are available.
                        if(feedback != null && !feedback.equals("")){
                            Map<String, String> feedbackMap = new HashMap<>();
                            feedbackMap.put("feedback",feedback);

                            String firebaseID = FirebaseInstanceId.getInstance().getId();
                            if(firebaseID != null){
                                feedbackMap.put("firebaseinstanceid",firebaseID);
                            }
                            if(FirebaseAuth.getInstance().getCurrentUser() != null){
                                feedbackMap.put("uid",FirebaseAuth.getInstance().getCurrentUser().getUid());
                            }

                            // No success or failure listener is attached, so a failed write goes
                            // unreported.
                            FirebaseFirestore.getInstance().collection("UserFeedback").document().set(feedbackMap);

                        }

                    }
                })
                .build(this).show();

    }


    @Override
    protected void onPause() {

        if (rewardVideoGlobalListner != null) {
            rewardVideoGlobalListner.AdPause(this);
        }

        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // The ad listener is released before super.onDestroy and the sounds after it.
        if (rewardVideoGlobalListner != null) {
            Log.d(TAG, "Destroying");
            rewardVideoGlobalListner.AdDestroy(this);
        }

        super.onDestroy();
        if(soundUtils != null){
            soundUtils.soundRelease();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                if(soundUtils != null){
                    soundUtils.playBackSound();
                }

                // A locked game goes back to the main home screen, an unlocked one to its game
                // details screen, the same rule as the back button.
                if(orderManager.getOrderedGamesMap().get(String.valueOf(mGameID)).is_locked){
                    performRedirection("HOME");
                }else {
                    performRedirection("GAME_HOME");
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        Log.d(TAG, "Back button pressed");


        // super.onBackPressed is not called; performRedirection finishes the activity itself after
        // any interstitial.
        if(orderManager.getOrderedGamesMap().get(String.valueOf(mGameID)).is_locked){
            performRedirection("HOME");
        }else {
            performRedirection("GAME_HOME");
        }

    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the two ids are saved; FROM_GAME_CATEGORY is read on restore but not written here.
        outState.putInt("GAMEID",mGameID);
        outState.putInt("SECTIONID",mSectionID);
        // User data is also saved each time the state is saved, not only at creation.
        GameDataManager.getInstance().saveUserData();
    }



    public void loadLogin() {
        Intent authIntent = new Intent(this, AuthenticationActivity.class);
        authIntent.putExtra("MODE", AuthenticationActivity.MODE_LOGIN);
        authIntent.putExtra("loginFromCredentials",false);
        authIntent.putExtra("sourceScreen", "gameperformance");

        // Started for a result under RC_AUTH so the caller can tell the auth screen's return
        // apart.
        startActivityForResult(authIntent, RC_AUTH);
    }

    public void loadSignup() {
        Intent authIntent = new Intent(this, AuthenticationActivity.class);
        authIntent.putExtra("MODE", AuthenticationActivity.MODE_SIGNUP);
        authIntent.putExtra("loginFromCredentials",false);
        authIntent.putExtra("sourceScreen", "gameperformance");

        startActivityForResult(authIntent, RC_AUTH);
    }

    /**
     * Runs in two passes when an ad is available: the first shows the interstitial and returns,
     * and the ad's dismiss callback calls this again with interstetialPending now false, which
     * starts the screen for TYPE and finishes this one. A TYPE other than the three handled values
     * does nothing.
     */
    final void performRedirection(String TYPE){
        //Check Interstitial and redirect to next Activity
        if (GameDataManager.getInstance().canShowInterstitials() && interstetialPending && KettleMindApplication.getInstance().getInterstitialAdManager().showInterstetialAd() != null) {
            showInterstitialAd(TYPE);
        }else {


            if (TYPE.equals("GAME_HOME")) {

                Log.d(TAG, "Game HOme ACTIVITY CALLING");
                Intent intent = new Intent(GamePerformanceActivity.this, GameHomeActivity.class);
                intent.putExtra("reveatAtX",0);
                intent.putExtra("revealAtY",0);
                intent.putExtra("IsMultiplayer",false);
                intent.putExtra("GAMEID", mGameID);
                intent.putExtra("SECTIONID", mSectionID);
                intent.putExtra("FROM_GAME_CATEGORY",mFromGameCat);
                startActivity(intent);

                finish();

            } else if (TYPE.equals("HOME")) {

                Log.d(TAG, "HOME ACTIVITY CALLING");
                Intent intent = new Intent(GamePerformanceActivity.this, HomeActivity.class);

                intent.putExtra("FROM_COCOS_GPERFORMANCE", true);
                // REORDER_TO_FRONT brings an existing HomeActivity instance forward instead of
                // stacking a new one, and the zero transition removes the animation.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                overridePendingTransition(0,0);
                finish();

            }else if (TYPE.equals("COCOS")) {
                Intent intent = new Intent(GamePerformanceActivity.this, Cocos2DAppActivity.class);
                intent.putExtra("GAMEID", mGameID);
                intent.putExtra("SECTIONID", mSectionID);
                intent.putExtra("IsMultiplayer",false);
                intent.putExtra("FROM_GAME_CATEGORY",mFromGameCat);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                // The ordered games are refreshed with the current credit counts before the game
                // is relaunched.
                orderManager.refreshGame(videoCountDataManager);

                startActivity(intent);
                finish();
            }

        }
    }


    /**
     * Returns early for both trackers when the Singular session flag is off. Each tracker fires
     * only when the interstitial count equals its own threshold exactly and rewarded views are
     * below it: with a threshold of 5, 5 interstitials and 2 rewarded views the event fires, while
     * a 6th interstitial does not fire it again.
     */
    private void SingularInit(){

        if(!AppPreferences.getInstance().getSingularSession()){
            Log.d("Singular","Singular didn't open in given time so , it won't be initialized :-(");

            return;
        }

        //reached ads count
        if (AppPreferences.getInstance().getInterstitialCount() == AppPreferences.getInstance().getAdCount()
                && AppPreferences.getInstance().getRewardedCount() < AppPreferences.getInstance().getAdCount()) {
            SingularConfig config = new SingularConfig(SINGULAR_APIKEY, SINGULAR_SECRET)
                    .withCustomUserId("cust1")
                    .withLoggingEnabled()
                    .withLogLevel(1);

            Singular.init(this, config);
            Singular.event("Greeneye");


            // Records that the Singular threshold was reached once the event has been sent.
            AppPreferences.getInstance().setSingularAdCountReached(true);
        }


        if (AppPreferences.getInstance().getInterstitialCount() == AppPreferences.getInstance().getKochavaAdCount()
                && AppPreferences.getInstance().getRewardedCount() < AppPreferences.getInstance().getKochavaAdCount()) {

            Tracker.getInstance().startWithAppGuid(this.getApplicationContext(), KOCHAVA_APP_GUID);
            Event event = Event.buildWithEventName("Blueeye");
            event.send();

        }
    }
    /**
     * Gets the loaded ad again from the manager, which can differ from what performRedirection
     * checked if the manager's state changed between calls.
     */
    void showInterstitialAd(String TYPE) {

        InterstitialAd ia = KettleMindApplication.getInstance().getInterstitialAdManager().showInterstetialAd();

        // Cleared before showing so the redirect run by the dismiss callback navigates instead of
        // trying another ad.
        interstetialPending = false;

        if (ia != null) {
            System.out.println("Banner adapter class name: " + ia.getResponseInfo().getMediationAdapterClassName());

            ia.show(this);

            mFirebaseAnalytics.logEvent("FS_Ad_shown",null);

            // A new ad is requested right after this one is shown, so the next screen can have one
            // ready.
            KettleMindApplication.getInstance().getInterstitialAdManager().createAd(this);

            ia.setFullScreenContentCallback(new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {

                    // Called when fullscreen content is dismissed.
                    Log.d(TAG, "Ad showed fullscreen content.");

                    // The count rises only when the ad is dismissed, and SingularInit then
                    // compares the new count against its thresholds.
                    AppPreferences.getInstance().setInterstitialCount(AppPreferences.getInstance().getInterstitialCount()+1);

                    SingularInit();

                    performRedirection(TYPE);
                }
            });
        }else{
            System.out.println("No add to show");
        }

    }

    private void updateGraphUI() {

        GameScoreStatsDataProvider statsDataProvider = GameDataManager.getInstance().getStatsDataProvider(this);

        mChart = findViewById(R.id.graph);

        // A last score of -1 means the game has no plays; the chart keeps only its no-data text
        // and skips all styling and data.
        if(statsDataProvider.getLastScore(mGameID) == -1){
            mChart.setNoDataText(getResources().getString(R.string.no_data_start_playing));

            return;
        }

        mChart.getDescription().setEnabled(false);

        // Create a custom MarkerView (extend MarkerView) and specify the
        // layout to use for it
        GraphMarkerView mv = new GraphMarkerView(this,
                R.layout.graph_custom_marker_view,R.drawable.ic_graph_marker_new_select);

        TextView tv = mv.findViewById(R.id.tvContent);
        tv.setTextColor(ThemeUtils.getThemeColorPrimary(this));
        mv.setChartView(mChart);

        // set the marker to the chart
        mChart.setMarker(mv);
        // enable touch gestures
        mChart.setTouchEnabled(true);
        // disable scaling and dragging
        mChart.setDragEnabled(false);
        mChart.setScaleEnabled(false);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setEnabled(false);
        xAxis.setDrawLabels(false);
        // With n recent scores the window runs from n-6 to n-1, then is clamped: n = 5 gives 0..4;
        // n = 1 gives -5..0, which becomes 0..1 to fit the two points setData draws for a single
        // score.
        xAxis.setAxisMaximum(statsDataProvider.getRecentScores(PLOT_MAX,mGameID).size()-1);
        xAxis.setAxisMinimum(statsDataProvider.getRecentScores(PLOT_MAX,mGameID).size()-(PLOT_MAX+1));
        // Any minimum below 1, including negative ones, is moved to 0 so the first point sits on
        // the left edge.
        if (xAxis.getAxisMinimum() < 1f) {
            xAxis.setAxisMinimum(0f);
        }

        if (xAxis.getAxisMaximum() < 1f ) {
            xAxis.setAxisMaximum(1f);
        }
        xAxis.setLabelCount(PLOT_MAX,true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setEnabled(false);
        leftAxis.setCenterAxisLabels(false);
        leftAxis.setDrawLabels(false);

        Log.d(TAG, "updateGraphUI: "+leftAxis.getValueFormatter().getDecimalDigits());

        mChart.getLegend().setEnabled(false);
        mChart.getAxisRight().setEnabled(false);

        setData(statsDataProvider);

        mChart.animateY(1000);

        mChart.highlightValue(30,0);

    }

    /**
     * Builds the entries from the recent scores and either updates the chart's first dataset or
     * creates a styled one.
     */
    private void setData(GameScoreStatsDataProvider statsDataProvider) {

        ArrayList<Entry> values = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();

        List<Integer> score = statsDataProvider.getRecentScores(PLOT_MAX,mGameID);
        // Reversed in place, so the provider's last element is plotted at x = 0.
        Collections.reverse(score);




        for (int i = 0; i < score.size() ; i++) {


            // With one score the loop runs once and adds a zero point before it, so [42] becomes
            // (0, 0) and (1, 42) and a line can be drawn; two or more scores map index i to x = i.
            if(score.size() < 2){

                values.add(new Entry(0.0f, 0.0f));
                labels.add(String.valueOf(0));

                values.add(new Entry(1.0f, score.get(0)));
                labels.add(String.valueOf(1));

            }else {

                values.add(new Entry(i, score.get(i)));
                labels.add(String.valueOf(i));
            }
        }


        // A chart that already holds data gets new values and a refresh; a fresh chart, as at
        // creation, gets a new styled dataset.
        if (mChart.getData() != null &&
                mChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(values);

            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(values, "");

            set1.setColor(getResources().getColor(R.color.color_white));
            set1.setCircleColor(getResources().getColor(R.color.color_white));
            set1.setLineWidth(1f);
            set1.setCircleRadius(5f);
            set1.setDrawCircleHole(true);
            // The hole in each circle uses the primary theme colour so points stand out on the
            // white line.
            set1.setCircleColorHole(ThemeUtils.getThemeColorPrimary(this));




            set1.setValueTextSize(9f);
            set1.disableDashedLine();
            set1.setDrawValues(false);


            ArrayList<ILineDataSet> dataSets = new ArrayList<>();

            set1.setDrawHighlightIndicators(false);
            set1.setAxisDependency(YAxis.AxisDependency.LEFT);

            set1.setDrawFilled(true);

            // The area under the line fades from the dark primary colour at the top to the primary
            // colour at the bottom.
            int colors[] = {ThemeUtils.getThemeColorPrimaryDark(this), ThemeUtils.getThemeColorPrimary(this)};

            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

            set1.setFillDrawable(gd);


            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            LineData data;
            data = new LineData(dataSets);


            // set data
            mChart.setData(data);


        }


    }

    private void setupBillingManager() {
    }

}
