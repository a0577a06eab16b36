/*
 * Owns one preloaded rewarded ad and the screen currently registered to receive rewards, as a
 * process-wide singleton. Registering a screen, resuming it, refreshing and dismissing an ad each
 * try to load an ad, and the loading flag together with the held ad keep it to one load and one ad
 * at a time. The unlock dialog hides its video button unless canOfferVideo passes. showVideo hands
 * the held ad off, and when the reward is earned it updates the quota counters and stores a play
 * credit at once. It tells the registered listener only after the ad is dismissed.
 */
package com.briberex.kettlemind.data_handlers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.briberex.kettlemind.R;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.subscriptions.SubscriptionActivity;
import com.briberex.kettlemind.utils.SoundUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Singleton around the rewarded video that earns play credits for locked games. A screen
 * registers its listener with RewardVideoGlobal; showDialogNew offers, for a locked game, a video
 * (only when one is loaded and today's video quota from remote config is not used up) or Pro.
 * A watched video adds a credit to the game (VideoCountDataManager) and reports it to the
 * listener.
 */
public class RewardVideoGlobalListner {

    private static final String TAG = "RewardVideoGlobal";
    private static final String AD_UNIT_ID = "km-rewarded-game-unlock";
    private static final String PRO_PRODUCT = "com.km.fullaccess2";
    /**
     * Number of credits each earned reward adds to the game through
     * VideoCountDataManager.addCount.
     */
    private static final int CREDITS_PER_VIDEO = 1;

    /**
     * Created lazily under the class lock.
     */
    private static RewardVideoGlobalListner mInstance;

    /**
     * Listener, activity and screenName describe the most recently registered screen. Each
     * RewardVideoGlobal call replaces them, and AdDestroy clears them.
     */
    private KMRewardAdListener listener;
    private String screenName;
    private Activity activity;
    /**
     * The single loaded ad not yet shown. It is set by the load callback and cleared as soon as
     * showVideo takes it.
     */
    private RewardedAd rewardedAd;
    /**
     * True while a load request is in flight. It blocks further loadAd calls until a callback
     * clears it.
     */
    private boolean loading = false;
    /**
     * Set by AdPause. While set, refreshRewardedVideos does not start a load.
     */
    private boolean paused = false;

    public interface KMRewardAdListener {
        /**
         * The ids arrive as strings. The reward path in this class always passes false for
         * shouldOpenSubscriptionActivity.
         */
        void onRewardVideo(String gameId, String sectionId, VideoCountDataManager videoCountDataManager, boolean shouldOpenSubscriptionActivity);

        void onRefreshReward(VideoCountDataManager videoCountDataManager);
    }

    private RewardVideoGlobalListner() {
    }

    public static synchronized RewardVideoGlobalListner getInstance() {
        if (mInstance == null) {
            mInstance = new RewardVideoGlobalListner();
        }
        return mInstance;
    }

    /**
     * Registers the screen that receives rewards and refreshes, and starts loading a video.
     */
    public void RewardVideoGlobal(Activity activity, KMRewardAdListener listener, String screen) {
        this.activity = activity;
        this.listener = listener;
        this.screenName = screen;
        this.paused = false;
        // Registration resets the paused flag and starts a load only if no ad is held and none is
        // loading.
        loadAd(activity);
    }

    private void loadAd(Activity activity) {
        // Keeps at most one request in flight and one ad held. With no activity there is nothing
        // to load into.
        if (activity == null || loading || rewardedAd != null) {
            return;
        }
        loading = true;
        RewardedAd.load(activity, AD_UNIT_ID, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedAd ad) {
                loading = false;
                rewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                // A failed load is not retried here. The next try comes from another loadAd
                // caller: registration, resume, refresh or ad dismissal.
                loading = false;
                rewardedAd = null;
                Log.d(TAG, "onAdFailedToLoad: " + loadAdError.getMessage());
            }
        });
    }

    private boolean canOfferVideo() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Needs a held ad, rewards enabled and unused quota. For example, with 3 videos left for
        // the day and 3 consumed, 3 < 3 is false and no video is offered.
        return rewardedAd != null && prefs.getRewardEnabled()
                && prefs.getRewardVideoConsumed() < prefs.getRewardVideoLeft();
    }

    /**
     * The dialog for a locked game without plays left: watch a video for a play, or open the Pro
     * purchase screen. Returns the dialog unshown.
     */
    public Dialog showDialogNew(final Activity activity, final int gameId, final int sectionId, final SoundUtils soundUtils, final String source) {
        if (activity == null || activity.isFinishing()) {
            // Callers must handle a null dialog when the activity is gone or finishing.
            return null;
        }
        final Dialog dialog = new Dialog(activity, R.style.Translucent);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_base_generic);
        LinearLayout entryPoint = dialog.findViewById(R.id.dialog_entrypoint);
        TextView title = dialog.findViewById(R.id.tv_dialog_title);
        Button videoButton = dialog.findViewById(R.id.bt_dialog_primary);
        Button proButton = dialog.findViewById(R.id.bt_dialog_secondary);
        ImageView close = dialog.findViewById(R.id.iv_dialog_close);

        // This is evaluated once, when the dialog is built. showVideo checks again because the ad
        // or the quota can change before the button is clicked.
        final boolean videoAvailable = canOfferVideo();
        title.setText(R.string.data_reward_title);
        TextView message = new TextView(activity);
        String gameTitle = GameDataManager.getInstance().getGameTitle(gameId, activity);
        message.setText(videoAvailable ? activity.getString(R.string.data_reward_message, gameTitle)
                : activity.getString(R.string.data_reward_no_video));
        // Converts 16 dp to pixels. At a density of 2.0 this gives 32 px on each side.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        entryPoint.addView(message);

        videoButton.setText(R.string.data_reward_watch);
        videoButton.setVisibility(videoAvailable ? View.VISIBLE : View.GONE);
        proButton.setText(R.string.data_reward_pro);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                dialog.dismiss();
                showVideo(activity, gameId, sectionId);
            }
        });
        proButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                dialog.dismiss();
                Intent intent = new Intent(activity, SubscriptionActivity.class);
                intent.putExtra("TYPE", "LOADSKU");
                intent.putExtra("product", PRO_PRODUCT);
                intent.putExtra("producttype", 12);
                intent.putExtra("source", source);
                activity.startActivity(intent);
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundUtils != null)
                    soundUtils.playBackSound();
                // Only the close icon increments the skip count. Cancelling with Back, which
                // setCancelable allows, does not pass through here.
                AppPreferences.getInstance().setRewardDialogSkipCount(AppPreferences.getInstance().getRewardDialogSkipCount() + 1);
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private void showVideo(final Activity activity, final int gameId, final int sectionId) {
        // The ad is taken into a local and the field is cleared at once. This way the same ad is
        // not shown twice, and loadAd can fetch the next one while this one plays.
        final RewardedAd ad = rewardedAd;
        if (ad == null || !canOfferVideo()) {
            return;
        }
        rewardedAd = null;
        // A one-element array acts as a mutable flag shared by the reward callback and the
        // dismissal callback.
        final boolean[] earned = {false};
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // Loading of the next ad starts on dismissal. The listener is read at this point,
                // so a screen registered after the ad started receives the reward, and a screen
                // destroyed in the meantime receives nothing.
                loadAd(activity);
                if (earned[0] && listener != null) {
                    listener.onRewardVideo(String.valueOf(gameId), String.valueOf(sectionId),
                            new VideoCountDataManager(GameDataManager.getInstance().getUserID()), false);
                }
            }
        });
        ad.show(activity, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                // The consumed quota, the rewarded count and the game's credit are stored here,
                // before dismissal, so they are kept even if no listener is notified afterwards.
                earned[0] = true;
                AppPreferences prefs = AppPreferences.getInstance();
                prefs.setRewardVideoConsumed(prefs.getRewardVideoConsumed() + 1);
                prefs.setRewardedCount(prefs.getRewardedCount() + 1);
                new VideoCountDataManager(GameDataManager.getInstance().getUserID())
                        .addCount(String.valueOf(gameId), CREDITS_PER_VIDEO);
                Log.d(TAG, "onUserEarnedReward: game " + gameId + " on " + screenName);
            }
        });
    }

    public void AdPause(Activity activity) {
        // Calls from any activity other than the registered one are ignored. The same rule applies
        // in AdResume and AdDestroy.
        if (activity != null && activity == this.activity) {
            paused = true;
        }
    }

    public void AdResume(Activity activity) {
        if (activity != null && activity == this.activity) {
            paused = false;
            // Resuming retries a load in case an earlier load failed or the held ad was used.
            loadAd(activity);
        }
    }

    /**
     * Forgets the screen when it is destroyed, so no reward goes to a dead listener.
     */
    public void AdDestroy(Activity activity) {
        if (activity != null && activity == this.activity) {
            // The held ad is kept, so the next screen that registers can use it without a new
            // load.
            this.activity = null;
            this.listener = null;
            this.screenName = null;
        }
    }

    /**
     * Reloads a video if none is ready and lets the registered screen refresh its play credits.
     */
    public void refreshRewardedVideos() {
        // A paused or unregistered screen skips the reload, but a registered listener is still
        // given a fresh VideoCountDataManager for the current user.
        if (activity != null && !paused) {
            loadAd(activity);
        }
        if (listener != null) {
            listener.onRefreshReward(new VideoCountDataManager(GameDataManager.getInstance().getUserID()));
        }
    }
}
