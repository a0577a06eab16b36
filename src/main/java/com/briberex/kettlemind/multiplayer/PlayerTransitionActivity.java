/*
 * Shows a matchup screen between the local player and one opponent, then opens the next
 * multiplayer screen. The opponent (JSON), the selected games and a MODE arrive as intent extras
 * or saved state and are read by loadExtras, which also draws both players through updateUI. In
 * the two bot-selection modes a ViewFlipper spins through placeholder pictures, slowed by a
 * ValueAnimator, and then opens MultiplayerGamesSelectorActivity. In other modes launchMultiplayer
 * asks MultiplayerGameDataManager to create a game, and its listener callbacks either open
 * MultiplayerGameActivity with the game string or show a retry or close dialog. The closed flag
 * marks that the screen has been left, so it finishes itself on stop or resume.
 */
package com.briberex.kettlemind.multiplayer;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.UserFriendModel;
import com.briberex.kettlemind.multiplayer.data.FriendsDataHelper;
import com.briberex.kettlemind.multiplayer.data.MultiplayerGameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.LoadAnimator;
import com.briberex.kettlemind.utils.LoginUtils;
import com.briberex.kettlemind.utils.SoundUtils;

import java.lang.reflect.Type;

import io.objectbox.BoxStore;

public class PlayerTransitionActivity extends AppCompatActivity {
    /**
     * Transition to go towards MultiplayerGamesSelectorActivity
     * OR
     * MultiplayerGameActivity
     */

    private static final String TAG = "PlayerTransitionActivit";
    /**
     * Set once the screen is being left (back pressed or next activity started); onResume and
     * onStop then finish the activity, and gotoMultiplayerActivityWithTransition uses it so the
     * game is opened at most once.
     */
    private boolean closed = false;
    private Toolbar mToolbar;
    private FirebaseAnalytics mFirebaseAnalytics;
    private MultiplayerGameDataManager multiplayerGameDataManager;
    /**
     * Passed unchanged to the manager's create calls and saved across recreation; it is not
     * forwarded to the selector activity.
     */
    private String selectedGames;
    /**
     * Read from the "MODE" extra, 0 when absent; only the BOT_SELECTION and LOCAL_BOT_SELECTION
     * values switch to the spinning-picture path, any other value means a game is created here.
     */
    private int MODE;

    ViewFlipper viewFlipper;
    LinearLayout transitionLinearLayout;
    private ActionBar mActionBar;
    private CoordinatorLayout loadAnimationView;
    private LoadAnimator loadAnimation;

    SoundUtils soundUtils;
    /**
     * The opponent: decoded from the "opponentDetails" JSON, then given a uid, name and photo by
     * the manager callbacks, and serialized back into saved state and the selector intent.
     */
    private UserFriendModel newFriend;
    // The opponent animator and the delayed steps it and local games post; ended in onDestroy.
    private ValueAnimator valueAnimator;
    private final Handler handler = new Handler();
    /**
     * Compared only against MODE; both values lead to the same animation and selector path in this
     * activity.
     */
    public static final int LOCAL_BOT_SELECTION = 293;
    public static final int BOT_SELECTION = 624;

    @Override
    protected void onCreate(Bundle savedinstance) {
        super.onCreate(savedinstance);
        setTheme(R.style.Theme_App_Noactionbar);
        setContentView(R.layout.activity_player_transition);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        viewFlipper = findViewById(R.id.my_viewflipper);
        loadAnimationView = findViewById(R.id.load_indicator);
        soundUtils = new SoundUtils(this);

        // loadExtras runs before the toolbar and the manager exist; its updateUI needs only
        // viewFlipper and loadAnimationView, which is why those are looked up first.
        if (getIntent().getExtras() != null && savedinstance == null)
            loadExtras(getIntent().getExtras());
        // After recreation the saved state, which holds the same keys, replaces the launching
        // intent's values.
        if (savedinstance != null)
            loadExtras(savedinstance);

        mToolbar = findViewById(R.id.toolbar_mulgame);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(R.string.multiplayer_challenge);
        }
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationContentDescription(getResources().getString(R.string.back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundUtils != null)
                    soundUtils.playBackSound();
                onBackPressed();
            }
        });

        loadAnimation = new LoadAnimator(loadAnimationView, this);
        loadAnimation.setColors(getResources().getColor(R.color.background), getResources().getColor(R.color.km_primary));

        transitionLinearLayout = findViewById(R.id.simple_activity_transition);
        // The manager reports back only through this listener, which onBackPressed and onDestroy
        // detach so late results do not act on a closed screen.
        multiplayerGameDataManager = new MultiplayerGameDataManager(new MultiplayerGameDataManager.MultiplayerGameListener() {
            @Override
            public void onGameDataLoaded() {
                // The server's opponent record replaces the name and photo that came with the
                // extras.
                newFriend.setName(multiplayerGameDataManager.getOpponentObject().getUserName());
                newFriend.setPhotoUrl(multiplayerGameDataManager.getOpponentObject().getUserPicUrl());
                // Bots are not stored as friends, and their games are logged as "random" starts.
                if (!newFriend.isBot()) {
                    FriendsDataHelper.getInstance().addToFirestoreFriends(newFriend);
                    logPlayEvent(false);
                }
                else
                    logPlayEvent(true);
                // Local games wait one second before the game opens; others open it at once.
                if(multiplayerGameDataManager.isLocalGame())
                    gotoMultiplayerActivityWithDelay();
                else
                    gotoMultiplayerActivityWithTransition();
            }

            @Override
            public void onGameDataLoadFailed(MultiplayerGameDataManager.ERRORS error) {

                // Only an internet error gets the no-internet message; every other error uses code
                // 2, and both dialogs offer a retry through launchMultiplayer.
                if (error == MultiplayerGameDataManager.ERRORS.INTERNET_ERROR)
                    showInternetAlertDialog(LoginUtils.ERROR_NO_INTERNET);
                else
                    showInternetAlertDialog(2);
            }

            @Override
            public void unableToCreateGame() {
                // onStop drops the animator, and creation may fail after the user came back.
                if (loadAnimation != null)
                    loadAnimation.stopAnimation();
                showDataAlertDialog(1);
            }

            @Override
            public BoxStore fetchBoxStore() {
                return KettleMindApplication.getInstance().getBoxStore();
            }

            @Override
            public void launchBot(String selectedBotId) {

            }

            @Override
            public void onOpponentIdFound(String fuid) {
                // The opponent was known only by fbuid; with the uid now set, launchMultiplayer
                // takes the uid branch and creates the game.
                newFriend.setUid(fuid);
                launchMultiplayer();
            }

            @Override
            public void onFailedToGetOpponentId() {
                if (loadAnimation != null)
                    loadAnimation.stopAnimation();
                showDataAlertDialog(1);
            }
        });
        // In the bot modes nothing is created here; their flow is driven by the animation that
        // updateUI started.
        if (selectedGames != null && newFriend != null && MODE != BOT_SELECTION && MODE != LOCAL_BOT_SELECTION) {
            launchMultiplayer();
        } else if (MODE != BOT_SELECTION && MODE != LOCAL_BOT_SELECTION) {
            showDataAlertDialog(1);
        }
    }

    @Override
    public void onBackPressed() {
        // Detaching and dropping the manager keeps pending create results from opening a game
        // after the user left.
        super.onBackPressed();
        closed = true;
        if (multiplayerGameDataManager != null)
            multiplayerGameDataManager.setCustomObjectListener(null);
        multiplayerGameDataManager = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones loadExtras reads, so recreation restores the same opponent,
        // games and MODE.
        outState.putString("selectedmultiplayergames", selectedGames);
        outState.putInt("MODE", MODE);
        outState.putString("opponentDetails", new Gson().toJson(newFriend));
    }

    private void loadExtras(Bundle bundle) {
        selectedGames = bundle.getString("selectedmultiplayergames", null);
        MODE = bundle.getInt("MODE", 0);
        try {
            String opponentDetails = bundle.getString("opponentDetails", null);
            Type type = new TypeToken<UserFriendModel>() {
            }.getType();
            // Gson returns null for a null string, so a missing "opponentDetails" ends in a
            // NullPointerException at newFriend.getName(), which is caught here and shown as the
            // invalid-data dialog.
            newFriend = new Gson().fromJson(opponentDetails, type);
            updateUI(newFriend.getName(), newFriend.getPhotoUrl());
        } catch (Exception e) {
            Log.e(TAG, "loadExtras: ", e);
            showDataAlertDialog(1);
        }
    }

    private void launchMultiplayer() {
        // Checked in order: no network, then a match against oneself, then the kind of opponent
        // decides which create call runs.
        if (!LoginUtils.isOnline(this)) {
            showInternetAlertDialog(LoginUtils.ERROR_NO_INTERNET);
        } else if (selectedGames != null && newFriend != null && newFriend.getUid() != null && newFriend.getUid().equals(GameDataManager.getInstance().getUserID())) {
            showDataAlertDialog(1);
        } else {
            // The bot call's flag is true when no user ID is stored; a known uid creates the game
            // directly, while an fbuid first needs an asynchronous lookup that answers in
            // onOpponentIdFound or onFailedToGetOpponentId.
            if (newFriend.isBot())
                multiplayerGameDataManager.createBotGame(newFriend, selectedGames, GameDataManager.getInstance().getUserID() == null, this);
            else if (newFriend.getUid() != null)
                multiplayerGameDataManager.firebaseFunctionCreateNewGameOpponent(newFriend.getUid(), selectedGames, this);
            else if (newFriend.getFbuid() != null)
                multiplayerGameDataManager.getOpponentId(newFriend.getFbuid());
            else
                showDataAlertDialog(1);

        }
    }

    @Override
    protected void onResume() {
        Log.e(TAG, "onResume: MODE : " + MODE);
        Log.e(TAG, "onResume: BOT_SELECTION : " + BOT_SELECTION);
        super.onResume();
        // The matching screen is reported to analytics only in the bot modes.
        if (MODE == BOT_SELECTION || MODE == LOCAL_BOT_SELECTION) {
            mFirebaseAnalytics.setCurrentScreen(this, "Multiplayer Opponent Matching ", null);
        }
        // Returning to a screen that was already left closes it instead of showing it again.
        if (closed)
            finish();
        // Any pending notification redirect is cleared once this screen is shown.
        if (AppPreferences.getInstance().getRedirectNotification() != null)
            AppPreferences.getInstance().setRedirectNotification(null);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulling loadAnimation makes the stop calls in the listener callbacks and in
        // gotoMultiplayerActivityWithTransition skip it after this point.
        if (loadAnimation != null)
            loadAnimation.stopAnimation();
        loadAnimation = null;

        viewFlipper.stopFlipping();
        viewFlipper.clearAnimation();
        // Once the next activity has started, stopping here finishes this one, so back from that
        // activity does not come back to this screen.
        if (closed)
            finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundUtils != null)
            soundUtils.soundRelease();
        soundUtils = null;
        // Detached again here because the activity can be destroyed without onBackPressed running.
        if (multiplayerGameDataManager != null)
            multiplayerGameDataManager.setCustomObjectListener(null);

        multiplayerGameDataManager = null;
        if (valueAnimator != null)
            valueAnimator.cancel();
        handler.removeCallbacksAndMessages(null);
    }

    private void updateUI(String name, String profilePic) {
        ImageView p1Pic = findViewById(R.id.mulg_p1profilepic);
        ImageView p2Pic = findViewById(R.id.mulg_p2profilepic);
        TextView p1Name = findViewById(R.id.mulg_p1name);
        TextView p2Name = findViewById(R.id.mulg_p2name);

        // p2 shows the opponent and p1 the local player, who is shown as "You" when no user ID is
        // stored.
        p2Name.setText(name);

        if (GameDataManager.getInstance().getUserID() != null) {
            p1Name.setText(GameDataManager.getInstance().getUserFullName());
        } else {
            p1Name.setText("You");
        }
        // Profile pictures skip the memory cache but use the disk cache, and show the user icon
        // while loading.
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(true)
                .placeholder(R.drawable.ic_user)
                .circleCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        Glide.with(getApplicationContext()).load(profilePic).apply(options).into(p2Pic);
        Glide.with(getApplicationContext()).load(GameDataManager.getInstance().getUserPhotoUrl()).apply(options).into(p1Pic);

        // Outside the bot modes the load indicator shows until the game is created.
        if (MODE != BOT_SELECTION && MODE != LOCAL_BOT_SELECTION)
            loadAnimationView.setVisibility(View.VISIBLE);
        else {
            // The opponent's name stays hidden until the flipper has settled.
            flipperAddViews();
            p2Name.setVisibility(View.INVISIBLE);
            Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
            slideDown.setInterpolator(new AccelerateDecelerateInterpolator());
            slideDown.setDuration(100);
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
            slideUp.setInterpolator(new AccelerateDecelerateInterpolator());
            slideUp.setDuration(100);
            viewFlipper.setInAnimation(slideDown);
            viewFlipper.setOutAnimation(slideUp);

            viewFlipper.setFlipInterval(100);
            viewFlipper.startFlipping();

            // The flip interval grows from 100 ms to 500 ms over 7 seconds; the accelerating
            // interpolator keeps it fast at first and slows it sharply near the end, making the
            // spin wind down.
            valueAnimator = ValueAnimator.ofInt(100, 500);
            valueAnimator.setDuration(7000);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int value = (int) animation.getAnimatedValue();
                    // IntEvaluator truncates, so 500 appears only on the final frame; a cancelled
                    // animator never reaches it and so never opens the next screen.
                    if (value != 500) {
                        viewFlipper.setFlipInterval(value);
                    } else {
                        if (!isFinishing()) {
                            viewFlipper.stopFlipping();
                            // The first settling step waits 250 ms (500 / 2).
                            flipToView(value / 2, p2Name);
                        }
                    }
                }
            });
            valueAnimator.start();
        }
    }

    private void flipToView(int delay, final TextView p2Name) {
        if (!isFinishing()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Steps one child every 500 ms, wrapping from the last child to the first,
                    // until the first child is showing; for example with four children stopped on
                    // child 2 it shows 3, then 0, then finishes.
                    int val = viewFlipper.getDisplayedChild();
                    if (val != 0) {
                        viewFlipper.showNext();
                        flipToView(500, p2Name);
                    } else {
                        flipperRemoveViews();
                        p2Name.setVisibility(View.VISIBLE);
                        gotoMultiplayerSelectionActivity();
                    }
                }
            }, delay);
        }
    }

    private void flipperAddViews() {
        // Three identical user icons give the flipper extra frames to spin through.
        int[] drawables = new int[]{R.drawable.ic_user, R.drawable.ic_user, R.drawable.ic_user};
        for (int i = 0; i < 3; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(drawables[i]);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            viewFlipper.addView(imageView);
        }
    }

    private void flipperRemoveViews() {
        // Remove every child except the first, from the end so indices stay valid
        for (int i = viewFlipper.getChildCount() - 1; i > 0; i--) {
            viewFlipper.removeViewAt(i);
        }
    }

    private void gotoMultiplayerSelectionActivity() {
        // closed is set first so onStop finishes this activity after the selector opens.
        closed = true;
        Intent intent = new Intent(this, MultiplayerGamesSelectorActivity.class);
        ActivityOptionsCompat options = ActivityOptionsCompat.
                makeSceneTransitionAnimation(this, transitionLinearLayout, ViewCompat.getTransitionName(transitionLinearLayout));
        // Only the opponent JSON is passed on; the selector receives no selected games from here.
        intent.putExtra("opponentDetails", new Gson().toJson(newFriend));

        startActivity(intent, options.toBundle());
    }

    private void gotoMultiplayerActivityWithDelay() {
        // The one-second wait is posted on the shared handler, so onDestroy can remove it before
        // it runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gotoMultiplayerActivityWithTransition();
                    }
                }, 1000);
            }
        });
    }

    private void gotoMultiplayerActivityWithTransition() {
        // Skips the launch once the screen was left, whether by back press or an earlier launch.
        if (!closed) {
            closed = true;
            if (loadAnimation != null)
                loadAnimation.stopAnimation();
            loadAnimation = null;

            Intent MulIntent = new Intent(this, MultiplayerGameActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat.
                    makeSceneTransitionAnimation(this, transitionLinearLayout, ViewCompat.getTransitionName(transitionLinearLayout));
            // The game activity is always opened with MODE_LOADFROMSTRING.
            MulIntent.putExtra("MODE", MultiplayerGameActivity.MODE_LOADFROMSTRING);
            // multiplayerGameDataManager is read without a null check: onBackPressed sets closed
            // before nulling it, and onDestroy removes the delayed call.
            MulIntent.putExtra("MultiplayerGameString", multiplayerGameDataManager.getGameAsString());
            MulIntent.putExtra("MulGameID", multiplayerGameDataManager.getGameID());

            startActivity(MulIntent, options.toBundle());
        }
    }

    /**
     * Try again repeats launchMultiplayer from the start, including the network check; cancel
     * leaves the screen.
     */
    private void showInternetAlertDialog(int ERRORCODE) {
        LoginUtils.alertDialog(this, ERRORCODE)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchMultiplayer();
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        }).show();
    }

    private void showDataAlertDialog(int ERRORCODE) {
        // The dialog's title and message are always replaced with the unable-to-create and
        // invalid-data texts, and its only button leaves the screen.
        LoginUtils.alertDialog(this, 1)
                .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                }).setTitle(R.string.unableto_create_game).setMessage(R.string.invalid_data).show();
    }

    private void logPlayEvent(boolean isRandom) {
        // Builds one analytics bundle with the number of rounds plus a "game" + round key per
        // round holding that round's game title; for example rounds "1" and "2" with game IDs "4"
        // and "7" give count 2, game1 and game2.
        long count = multiplayerGameDataManager.getRoundsInList().size();
        Bundle data = new Bundle();
        data.putLong("count", count);
        try {
            for (String round : multiplayerGameDataManager.getRoundsInList().keySet()) {
                String gameId = multiplayerGameDataManager.getRoundsInList().get(round).getGameID();
                // Round game IDs are stored as strings and must parse as integers to look up the
                // title.
                String gameTitle = GameDataManager.getInstance().getGameTitle(Integer.parseInt(gameId), this);
                data.putString("game" + round, gameTitle);
            }
            // isRandom is true for bot opponents, logged as multiplayer_random_started.
            if (isRandom)
                mFirebaseAnalytics.logEvent("multiplayer_random_started", data);
            else
                mFirebaseAnalytics.logEvent("multiplayer_friends_started", data);
        } catch (Exception e) {
            // Any failure while building the bundle, such as an unparsable game ID, skips the
            // event entirely and is only reported.
            Crashlytics.logException(e);
            Log.e(TAG, "logPlayEvent: " , e );
        }
    }
}
