/*
 * Launch screen that prepares per-day state, reads remote feature settings and then routes the
 * user onward. onCreate compares today's day stamp with the stored one and resets the consumed
 * reward-video count when a new day has begun. Each onStart loads the remote-config defaults. Once
 * they are set, Branch deep-link handling picks the route and the reward-video and play-prompt
 * settings are copied into AppPreferences. Routing goes to DynamicLinkHandlingActivity or
 * IntroSlider: at once for a link, or after a 1.5 second delay held in handler, which onStop
 * cancels. When the splash is not the task root, it just finishes.
 */
package com.briberex.kettlemind;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.fcm.KMNotifActivity;
import com.briberex.kettlemind.preferences.AppPreferences;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {
    /**
     * Value that the consumed reward-video count is reset to when a new day begins.
     */
    public static final int VIDEOS_LEFT = 0;
    private static final String TAG = "SplashActivity__";
    TextView mTextViewLogoTitle;
    FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Holds the last value parsed by getDate, so getDate can return it after its try block.
     */
    Date date = null;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Remote-config states in the form flag_count; fetchRemoteConfigData overwrites these defaults
     * before they are read.
     */
    private String mRewardvideoState = "0_15";
    private String mPlaysPromptCount = "0_10";
    /**
     * Set by moveToNExtActivity so onStop can cancel the delayed routing; null until routing is
     * first scheduled.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Log.d("SplashAct", "OnCreate");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        mTextViewLogoTitle = findViewById(R.id.textViewLogoTitle);

        // Firestore settings have to be applied before the instance is otherwise used; a failure
        // is only logged, so the splash still proceeds.
        try {
            FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                    .setTimestampsInSnapshotsEnabled(true)
                    .build();
            firestore.setFirestoreSettings(settings);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getDate returns midnight of the current day, so this holds only on the first launch of a
        // later day. The old day is kept as the previous date, and the consumed reward-video count
        // drops to VIDEOS_LEFT (0).
        if (AppPreferences.getInstance().getTodayDate() < getDate()) {
            AppPreferences.getInstance().setPreviousDate(AppPreferences.getInstance().getTodayDate());
            AppPreferences.getInstance().setRewardVideoConsumed(VIDEOS_LEFT);
        }

        // Stored even when unchanged, so the next launch compares against today.
        long todayDate = getDate();
        AppPreferences.getInstance().setTodayDate(todayDate);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the route is decided again whenever the splash comes back to the
        // foreground.
        checkAndUpdate();
    }

    // A routing still waiting is dropped when the splash is left; onStart routes again on return.
    @Override
    protected void onStop() {
        super.onStop();
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    private void branchSetup() {
        Branch branch = Branch.getInstance();

        // An intent with a data URI is passed to Branch as a possible deep link, and the route is
        // chosen only when Branch reports back.
        if (getIntent() != null && getIntent().getData() != null) {
            branch.initSession(new Branch.BranchReferralInitListener() {
                @Override
                public void onInitFinished(JSONObject referringParams, BranchError error) {
                    boolean didBranchInit = false;
                    try {
                        // Only a successful init with a non-null canonical URL redirects to the
                        // link; an error, a missing key or an exception falls through to
                        // defaultRedirect.
                        if (error == null && referringParams.has("$canonical_url") && referringParams.getString("$canonical_url") != null) {
                            branchSdkRedirect(referringParams.getString("$canonical_url"));
                            didBranchInit = true;
                        }
                        if (didBranchInit) {
                            return;
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "onInitFinished: ", e);
                    }
                    defaultRedirect();

                }
            }, getIntent().getData(), this);

        } else {
            // Otherwise, just init Branch (usual way)
            branch.initSession(this);
            // Without link data, routing does not wait for Branch's callback.
            defaultRedirect();
        }
    }

    private void branchSdkRedirect(String link) {

        // Both routes forward the link with the branch flag; on a first launch the flag is cleared
        // and IntroSlider receives the link instead of DynamicLinkHandlingActivity.
        if (!AppPreferences.getInstance().isAppFirstLaunch()) {
            Intent intent = new Intent(this, DynamicLinkHandlingActivity.class);
            intent.putExtra("branch", true);
            intent.putExtra("branchlink", link);
            startActivity(intent);
            finish();

        } else {
            AppPreferences.getInstance().setAppFirstLaunch(false);
            Intent intent = new Intent(this, IntroSlider.class);
            intent.putExtra("branch", true);
            intent.putExtra("branchlink", link);
            startActivity(intent);
            finish();
        }
    }

    private void defaultRedirect() {
        AppPreferences.getInstance().setAppFirstLaunch(false);
        // When the splash sits on top of an existing task it just closes and uncovers what is
        // below; only as the task root does it schedule routing.
        if (isTaskRoot()) {
            moveToNExtActivity();
        } else {
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next onStart hand the new link data to branchSetup.
        this.setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Any pending notification redirect is dropped whenever the splash resumes.
        if (AppPreferences.getInstance().getRedirectNotification() != null) {
            AppPreferences.getInstance().setRedirectNotification(null);
        }
        mFirebaseAnalytics.setCurrentScreen(this, "Splash screen ", null);
    }

    public void checkAndUpdate() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        JSONObject defaults = new JSONObject();
        try {
            defaults.put("enabled", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setFetchTimeoutInSeconds(3600)
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Routing and the reward and prompt settings wait only for the XML defaults. The values
        // read then are the ones active at that moment, since the fetchAndActivate started below
        // completes on its own schedule.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        branchSetup();
                        fetchRemoteConfigData();
                    }
                });
        mFirebaseRemoteConfig.fetchAndActivate();
    }

    public void fetchRemoteConfigData() {
        mRewardvideoState = mFirebaseRemoteConfig.getString("rewardvideo_state");
        mPlaysPromptCount = mFirebaseRemoteConfig.getString("plays_prompt_state");
        getVideosLeft(mRewardvideoState);
        getPlaysLeft(mPlaysPromptCount);
    }

    private void getVideosLeft(String remoteConfigString) {
        // Splits at the first underscore only: "1_15" enables rewards with 15 videos left, while a
        // leading "0", as in "0_15", disables them and stores 0 without reading the count.
        String[] stateSlice = remoteConfigString.split("_", 2);
        Log.d(TAG, "getVideosLeft: " + remoteConfigString);
        if (stateSlice[0].equals("0")) {
            AppPreferences.getInstance().setRewardEnabled(false);
            AppPreferences.getInstance().setRewardVideoLeft(0);
        } else {
            AppPreferences.getInstance().setRewardEnabled(true);
            AppPreferences.getInstance().setRewardVideoLeft(Integer.parseInt(stateSlice[1]));
        }

    }

    private void getPlaysLeft(String remoteConfigString) {
        // Same format as getVideosLeft: "1_10" enables prompts with 10 plays left, and a leading
        // "0" disables them with 0 plays.
        String[] stateSlice = remoteConfigString.split("_", 2);
        Log.d(TAG, "getPlaysLeft: " + remoteConfigString);
        if (stateSlice[0].equals("0")) {
            AppPreferences.getInstance().setPromptsEnabled(false);
            AppPreferences.getInstance().setPlaysLeft(0);
        } else {
            AppPreferences.getInstance().setPromptsEnabled(true);
            AppPreferences.getInstance().setPlaysLeft(Integer.parseInt(stateSlice[1]));
        }

    }

    /**
     * Formats the current time as a yyyy-MM-dd string and parses it back, which drops the time of
     * day. Every call during the same local day therefore returns the same midnight timestamp in
     * milliseconds.
     */
    private long getDate() {
        try {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd");
            String todayDate = ft.format(calendar.getTime());
            Log.d(TAG, "getDate: " + todayDate);
            date = ft.parse(todayDate);
            Log.d(TAG, "getDate in milliseconds: " + date.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date.getTime();
    }


    private void sendNotification() {
        String channelId = "multiplayer_channel";
        String CHANNEL_NAME = "Multiplayer";
        Intent intent = new Intent(SplashActivity.this, KMNotifActivity.class);
        PendingIntent resultPendingIntent;
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that opens
        // KMNotifActivity.
        resultPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                        .setContentTitle("Kettlemind")
                        .setContentText("MESSAGE")
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // On Lollipop and later, the tinted notification drawable replaces the mipmap icon set
        // above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setColor(this.getResources().getColor(R.color.km_primary));
            mBuilder.setSmallIcon(R.drawable.ic_logo_notification);
        }

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Oreo on, a notification needs a registered channel to be shown, so the channel is
        // created first; creating an existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        // The id is the number of notifications the app is showing, so with two active the new one
        // gets id 2. Below Nougat id 0 is always used, so each notification replaces the previous
        // one.
        int mNotificationId = Build.VERSION.SDK_INT > Build.VERSION_CODES.M ? mNotificationManager.getActiveNotifications().length : 0;
        mNotificationManager.notify(mNotificationId, mBuilder.build());
    }

    private void moveToNExtActivity() {
        // Kept in the field so onStop can remove the pending runnable; the no-argument Handler
        // posts to the looper of the calling thread.
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Runs 1500 ms after scheduling unless onStop cancels it first, and clears the
                // stored email login id before either route.
                AppPreferences.getInstance().setEmailLoginID(null);
                if (AppPreferences.getInstance().isFirstLaunch()) {
                    startActivity(new Intent(SplashActivity.this, IntroSlider.class));
                } else {
                    GameDataManager.getInstance().getUserDataPref();
                    String id = GameDataManager.getInstance().getUserID();
                    // With no stored user id the Firebase session is signed out before IntroSlider
                    // opens; ISFORCEAUTH is passed either way.
                    if (id == null) {
                        FirebaseAuth.getInstance().signOut();
                    }
                    Intent i = new Intent(SplashActivity.this, IntroSlider.class);
                    i.putExtra("ISFORCEAUTH", true);
                    startActivity(i);
                    // Zero animations make the switch to IntroSlider immediate.
                    SplashActivity.this.overridePendingTransition(0, 0);
                }
                // The splash finishes after routing, so Back does not return to it.
                finish();
            }
        };
        handler.postDelayed(runnable, 1500);
    }

}
