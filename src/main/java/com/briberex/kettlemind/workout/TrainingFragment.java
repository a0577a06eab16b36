/*
 * Shows the home list of skill sections and their games in one vertical RecyclerView, and sends
 * taps either to a skill screen, to a game screen, or to a dialog from the rewarded-video
 * singleton when a locked game has no plays left. onCreateView builds an OrderManager from the
 * user's video counts, trial and subscription state and the game and section maps. It hands that
 * manager's ordered maps to SectionsRecyclerAdapter, which calls back into onGameSelected and
 * onGameCategoryClick. Dynamic-link arguments are acted on once, at the end of onCreateView. A
 * shared isinTransition flag lets one tap start an activity and blocks more until the fragment
 * resumes or its view is destroyed, and onResume recreates the click-sound player and may run a
 * one-time scroll.
 */
package com.briberex.kettlemind.workout;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.DynamicLinkHandlingActivity;
import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.games.GameHomeActivity;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.SoundUtils;

/**
 * Serves as the click listener for both the section adapter and the game rows, so every tap,
 * whether from the list, a dynamic link or a reward callback, ends in onGameCategoryClick or
 * onGameSelected.
 */
public class TrainingFragment extends Fragment implements GamesRecyclerAdapter.GameClickListner, SectionsRecyclerAdapter.GameClickListener {
    private static final String TAG = "TrainingFragment";
    CustomLinearLayoutManager linearLayoutManager;
    RecyclerView mRecyclerViewSections;
    SectionsRecyclerAdapter sectionsRecyclerAdapter;
    RecyclerView.RecycledViewPool mSharedPool;
    private FragmentInterface actionbarListener;
    /**
     * Set true after an activity is started from a tap and cleared in onResume and onDestroyView,
     * so fast repeated taps start only one activity.
     */
    private boolean isinTransition = false;
    private LinearLayout cl_training;
    private boolean isFreeTrial = false;
    private boolean isProSubscription = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private SoundUtils soundUtils;
    private OrderManager orderManager;
    /**
     * Read from the "isInitialLaunch" argument and consumed by the next onResume, which turns it
     * off before scrolling.
     */
    private boolean scrollOnInit = false;

    RewardVideoGlobalListner rewardVideoGlobalListner;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        View rootView = inflater.inflate(R.layout.fragment_training, container, false);

        cl_training = rootView.findViewById(R.id.cl_training);
        AppPreferences.getInstance().setTriggerTrainingRefresh(false);
        isFreeTrial = FreeTrialManager.isFreeTrialPeriod();
        isProSubscription = GameDataManager.getInstance().isProSubscription();
        VideoCountDataManager videoCountDataManager = new VideoCountDataManager(GameDataManager.getInstance().getUserID());
        // The same OrderManager instance is later refreshed by the reward callbacks, so the
        // adapter and those callbacks share its ordered maps and lock state.
        orderManager = new OrderManager(videoCountDataManager,
                isFreeTrial, isProSubscription,
                GameDataManager.getInstance().getGames_map(getContext()),
                GameDataManager.getInstance().getSections_map(getContext()));
        linearLayoutManager = new CustomLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // One pool is given to both this list and the adapter, so item views the adapter builds
        // can be reused from a single pool.
        mSharedPool = new RecyclerView.RecycledViewPool();
        mRecyclerViewSections = rootView.findViewById(R.id.recycler_gameslist);
        mRecyclerViewSections.setLayoutManager(linearLayoutManager);
        mRecyclerViewSections.setHasFixedSize(true);
        mRecyclerViewSections.setRecycledViewPool(mSharedPool);
        mRecyclerViewSections.setNestedScrollingEnabled(false);
        linearLayoutManager.setSmoothScrollbarEnabled(true);
        linearLayoutManager.setReverseLayout(false);
        sectionsRecyclerAdapter = new SectionsRecyclerAdapter(mRecyclerViewSections, getActivity(),
                orderManager.getOrderedGamesMap(),
                orderManager.getOrderedSectionsMap(), this, this,
                mSharedPool);
        mRecyclerViewSections.setAdapter(sectionsRecyclerAdapter);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        // Pro with ads gives "proWithAds" and pro alone gives "pro"; for a non-pro user only the
        // trial flag counts, so a trial user gets "trial" whatever canShowAds returns.
        if (GameDataManager.getInstance().canShowAds() && isProSubscription) {
            mFirebaseAnalytics.setUserProperty("user_type", "proWithAds");
        } else if (isProSubscription) {
            mFirebaseAnalytics.setUserProperty("user_type", "pro");
        } else {
            if (isFreeTrial)
                mFirebaseAnalytics.setUserProperty("user_type", "trial");
            else
                mFirebaseAnalytics.setUserProperty("user_type", "free");
        }

        if(isFreeTrial && isProSubscription){

        }else {
            // The reward listener is registered in every case except a user who is both on free
            // trial and pro.
            setAdsListener();
        }

        // Runs after orderManager, the adapter and analytics exist, because the handlers it calls
        // use them; soundUtils is still null here, so a linked launch plays no click sound.
        checkArguments();

        return rootView;
    }

    private void checkArguments() {
        Bundle args = getArguments();
        if (args == null) return;
        // An absent "id" reads as 0, and an absent "type" also defaults to 0 below.
        int idToDeliver = args.getInt("id");
        scrollOnInit = args.getBoolean("isInitialLaunch",false);

        // The type is matched against LINK_TYPE ordinals; for example a GAMEHOME link with id 12
        // opens game 12 under its own skill_id, with no shared-element image, but only if the game
        // is defined.
        if (args.getInt("type", 0) == DynamicLinkHandlingActivity.LINK_TYPE.GAMEHOME.ordinal()
                && GameDataManager.getInstance().isGameDefined(getContext(), idToDeliver)) {
            GamesModel deliverable = GameDataManager.getInstance().getGames_map(getContext()).get(String.valueOf(idToDeliver));
            onGameSelected(deliverable.skill_id, idToDeliver, null);
        } else if (args.getInt("type", 0) == DynamicLinkHandlingActivity.LINK_TYPE.SKILLHOME.ordinal()
                && GameDataManager.getInstance().isSkillDefined(getContext(), idToDeliver)) {
            // Position 0 is passed because onGameCategoryClick does not use its position argument.
            onGameCategoryClick(0, idToDeliver, GameDataManager.getInstance().getSections_map(getContext()).get(String.valueOf(idToDeliver)).title);
        }
        // Cleared once acted on, so a view made again does not open the linked screen again.
        args.clear();
    }
    /**
     * Called from onResume on the main thread; posting with zero delay runs the scroll on a later
     * looper pass, after onResume returns.
     */
    public void autoScrollSkills() {
        Handler myHandler = new Handler();

        myHandler.postDelayed(new Runnable() {
            public void run() {
                // Goes through CustomLinearLayoutManager, so this scroll uses its slower speed.
                mRecyclerViewSections .smoothScrollToPosition( 0);
            }
        }, 0);
    }

    private void setAdsListener() {

        //Rewarded Ad Listener Code
        RewardVideoGlobalListner.getInstance().RewardVideoGlobal(getActivity(), new RewardVideoGlobalListner.KMRewardAdListener() {
            @Override
            public void onRewardVideo(String mGameId, String mSectionId, VideoCountDataManager videoCountDataManager, boolean shouldOpenSubscriptionActivity) {

                // Counts are refreshed before the game is opened, so the lock check in
                // onGameSelected sees the new plays_left; Integer.parseInt throws on non-numeric
                // ids.
                orderManager.refreshGame(videoCountDataManager);

                if (!shouldOpenSubscriptionActivity) {
                    onGameSelected(Integer.parseInt(mSectionId),
                            Integer.parseInt(mGameId), null);
                }
            }

            @Override
            public void onRefreshReward(VideoCountDataManager videoCountDataManager) {

                // The listener is installed before refreshGame so the sections that this refresh
                // changes reach adapter.updateSection.
                orderManager.setSectionRefreshListener(new OrderManager.SectionRefreshedListener() {
                    @Override
                    public void onSectionRefreshed(String sectionId, String gameId) {
                        sectionsRecyclerAdapter.updateSection(sectionId,gameId);
                    }
                });
                orderManager.refreshGame(videoCountDataManager);


            }
        },"Home ");

    }
    @Override
    public void onPause() {

        Log.d(TAG, "onPause: ");
        if (rewardVideoGlobalListner != null) {
            rewardVideoGlobalListner.AdPause(getActivity());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (rewardVideoGlobalListner != null) {
            rewardVideoGlobalListner.AdDestroy(getActivity());
        }
        super.onDestroy();
        // Sound resources are released and cleared here; onResume releases the previous SoundUtils
        // and creates a new one each time.
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that, when the view is built again, taps are not blocked by a launch from the
        // old view.
        isinTransition = false;

        // Detaching the adapter drops the list's hold on it; onCreateView always builds a new
        // adapter.
        if (mRecyclerViewSections != null) mRecyclerViewSections.setAdapter(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement FragmentInterface, the error is only logged and
            // actionbarListener stays null, which onResume checks.
            actionbarListener = (FragmentInterface) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: ", e);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        if (actionbarListener != null)
            actionbarListener.hideActionBar();
        // Uses the same "Home " name, trailing space included, that setAdsListener registers with.
        mFirebaseAnalytics.setCurrentScreen(getActivity(), "Home ",
                null /* class override */);

        if (rewardVideoGlobalListner != null) {
            rewardVideoGlobalListner.AdResume(getActivity());
        }
        // Returning from a launched activity reopens the fragment to taps.
        isinTransition = false;
        // The player of the last resume is released before it is replaced.
        if (soundUtils != null)
            soundUtils.soundRelease();
        soundUtils = new SoundUtils(getActivity());

        if (rewardVideoGlobalListner != null) {
            rewardVideoGlobalListner.refreshRewardedVideos();
        }

        if(scrollOnInit) {
            scrollOnInit = false;
            // Stack-from-end lays the list out from its bottom, so the following smooth scroll to
            // position 0 moves visibly up to the first section.
            linearLayoutManager.setStackFromEnd(true);
            autoScrollSkills();
        }
    }

    @Override
    public void onGameCategoryClick(int position, int sectionId, String sectionTitle) {

        if (soundUtils != null)
            soundUtils.playClickSound();

        // The click sound plays even when the transition flag or an undefined skill blocks the
        // launch.
        if (!isinTransition  && GameDataManager.getInstance().isSkillDefined(getContext(), sectionId)) {
            Intent i = new Intent(getActivity(), GameCategoryActivity.class);
            i.putExtra("SECTIONID", sectionId);
            i.putExtra("SKILL_TITLE", sectionTitle);
            getActivity().startActivity(i);
            isinTransition = true;
        }
    }

    @Override
    public void onGameSelected(final int sectionId, final int gameId, final ImageView ivTempImage) {

        if (soundUtils != null)
            soundUtils.playClickSound();

        // An undefined game is rejected before the transition check, so it shows the toast even
        // mid-transition.
        if (!GameDataManager.getInstance().isGameDefined(getContext(), gameId)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.unable_to_open_game), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isinTransition) {
            // Only locked games with no plays left go to the dialog; for example a locked game
            // with plays_left 2, or an unlocked one with 0, opens normally.
            if (orderManager.getOrderedGamesMap().get(String.valueOf(gameId)).is_locked &&
                    ((orderManager.getOrderedGamesMap().get(String.valueOf(gameId)).plays_left <= 0))) {
                logGameSelection(true, gameId);
                try {
                    Log.d("dialog", "training fragment");
                    // The dialog path leaves isinTransition false; a null dialog is skipped, and a
                    // host that is not HomeActivity throws ClassCastException, which the catch
                    // logs.
                    Dialog dialog = RewardVideoGlobalListner.getInstance().showDialogNew(getActivity(), gameId, sectionId, soundUtils,"homePage");
                    if (dialog != null) ((HomeActivity) getActivity()).showDialog(dialog, null, null);
                }
                catch (Exception e){
                    e.printStackTrace();
                    Log.e(TAG, "onGameSelected: ",e );
                }

            } else {
                logGameSelection(false, gameId);
                Intent intent = new Intent(getActivity(), GameHomeActivity.class);
                intent.putExtra("IsMultiplayer", false);
                intent.putExtra("GAMEID", gameId);
                intent.putExtra("SECTIONID", sectionId);
                intent.putExtra("EXTRA_TRANSITIONANIM", true);

                // The shared-element animation needs a tapped image and API 21 or higher; links
                // and reward callbacks pass null and take the plain start.
                if (ivTempImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(),
                            ivTempImage,
                            ViewCompat.getTransitionName(ivTempImage));

                    getActivity().startActivity(intent, optionsCompat.toBundle());
                    isinTransition = true;

                } else {
                    getActivity().startActivity(intent);
                    isinTransition = true;
                }

            }
        }
    }

    /**
     * Logs one "games_selection" event per accepted tap, always with source "homePage" and the
     * game id as a string.
     */
    private void logGameSelection(boolean isLocked, int gameId) {
        Bundle params = new Bundle();

        params.putString("status", isLocked ? "locked" : "unlocked");
        params.putString("source", "homePage");
        params.putString("game_id", String.valueOf(gameId));

        mFirebaseAnalytics.logEvent("games_selection", params);


    }

    /**
     * Implemented by the host activity; this fragment only calls hideActionBar.
     */
    public interface FragmentInterface {
        void showActionBar(int titleId);

        void hideActionBar();

        Bundle checkForDeliverables(int idToDeliver);
    }

    /**
     * Differs from LinearLayoutManager only in the speed of smooth scrolls.
     */
    public class CustomLinearLayoutManager extends LinearLayoutManager {

        public CustomLinearLayoutManager(Context context) {
            super(context);
        }

        public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
            super(context, orientation, reverseLayout);
        }

        public CustomLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
            LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {

                private static final float MILLISECONDS_PER_INCH = 100f;

                @Override
                public PointF computeScrollVectorForPosition(int targetPosition) {
                    // Direction comes from the layout manager, so it follows orientation and
                    // reverse layout.
                    return CustomLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
                }

                //This returns the milliseconds it takes to
                //scroll one pixel.
                @Override
                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                    // At 480 dpi this gives 100 / 480 ≈ 0.21 ms per pixel, so a 1000-pixel scroll
                    // takes about 208 ms, four times slower than LinearSmoothScroller's default 25
                    // per inch.
                    return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                }
            };

            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }
}
