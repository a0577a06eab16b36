/*
 * Displays a two-player match of up to three rounds: both players' pictures and names, the score
 * for each round, the totals, and buttons to continue, ask for a rematch or exit. onCreate takes
 * the launch extras, or the bundle saved in onSaveInstanceState, and builds a
 * MultiplayerGameDataManager. loadData then picks how the game arrives based on the MODE extra.
 * Whenever the manager reports loaded data, the listener runs initUIelements and then populateUI
 * on the main thread, in that order, because populateUI fills the views that initUIelements finds
 * and resets. Each way back out of the screen goes through onBackPressed, which restarts
 * HomeActivity with CLEAR_TOP and finishes this activity.
 */
package com.briberex.kettlemind.multiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.UserFriendModel;
import com.briberex.kettlemind.fcm.NotificationHelper;
import com.briberex.kettlemind.multiplayer.data.MultiplayerGameDataManager;
import com.briberex.kettlemind.multiplayer.data.PlayerDataHelper;
import com.briberex.kettlemind.multiplayer.model.MultiplayerRoundModel;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.DebouncedOnClickListener;
import com.briberex.kettlemind.utils.ImageUtils;
import com.briberex.kettlemind.utils.LoginUtils;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.workout.GamesModel;

import io.objectbox.BoxStore;

import java.util.HashMap;

public class MultiplayerGameActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * MODE value under which loadData fetches an existing game by its id, either as a remote
     * snapshot or from the local store.
     */
    public static final int MODE_CONTINUE = 3;
    private static final String TAG = "MultiplayerGameActivity";
    /**
     * MODE value under which the game comes as a serialized string in the extras, together with
     * its id.
     */
    public static final int MODE_LOADFROMSTRING = 4;
    private ImageView imgPlayer1;
    private ImageView imgPlayer2;
    private TextView txtPlayer1Name;
    private TextView txtPlayer1Totalscore;
    private TextView txtPlayer2Name;
    private TextView txtPlayer2Totalscore;
    /**
     * One card per round; card index i shows the round stored under key String.valueOf(i + 1) in
     * the rounds map.
     */
    private MaterialCardView[] gameRounds;
    Button btnContinue;
    Animation slideUpAnim;
    SoundUtils soundUtils;
    private RelativeLayout mRelativeCardList,mainLayout;
    private FrameLayout progressBar;
    private FirebaseAnalytics mFirebaseAnalytics;

    private MultiplayerGameDataManager multiplayerGameDataManager;


    /**
     * Stays 0 until loadData reads the extra. A load failure only leads back home while this
     * equals MODE_CONTINUE.
     */
    private int MODE = 0;
    private Bundle extras;
    /**
     * Game id of the first round the user has not scored yet, or 0 if every listed round has a
     * user score; it is reset on each populateUI and sent to the intro screen as GAMEID.
     */
    private int nextGameId = 0;
    // When set, the next loaded snapshot does not rebuild the UI
    private boolean ignoreSnapshotInit = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extras = getIntent().getExtras();


        // On recreation the intent extras are replaced by the bundle stored under "extrasbundle",
        // so the same game is reloaded.
        if (savedInstanceState != null) {
            extras = savedInstanceState.getBundle("extrasbundle");
            GameDataManager.getInstance().getUserDataPref();
        }

        // The theme is set before setContentView so the layout inflates without a window action
        // bar; setSupportActionBar below requires that.
        setTheme(R.style.Theme_App_Noactionbar);
        setContentView(R.layout.activity_multiplayer_game);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        soundUtils = new SoundUtils(this);
        Toolbar toolbar = findViewById(R.id.toolbar_mulgame);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.multiplayer_challenge);
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setNavigationContentDescription(R.string.back);

        mRelativeCardList = findViewById(R.id.rl_card_game_list);
        mainLayout = findViewById(R.id.layout_current_mul_game);
        progressBar = findViewById(R.id.progress_bar_include);


        // Must run before loadData, which calls into the manager this creates.
        setupDataManager();
        slideUpAnim = AnimationUtils.loadAnimation(MultiplayerGameActivity.this, R.anim.slide_up);
        // The card list appears after 600 ms with the slide-up animation; in MODE_LOADFROMSTRING,
        // loadData (which runs synchronously before this delay ends) attaches a listener that
        // reacts when this animation ends.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mRelativeCardList.setVisibility(View.VISIBLE);
                mRelativeCardList.startAnimation(slideUpAnim);
            }
        }, 600);

        Log.d(TAG, "onCreate: isTaskRoot(): " + isTaskRoot());

        // Without extras nothing is loaded and the layout stays as inflated.
        if (extras != null) {
            loadData();
        }


    }


    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Multiplayer Game Home ", null);

        // A pending redirect notification makes the screen leave for home at once, without the
        // back sound.
        if (AppPreferences.getInstance().getRedirectNotification() != null) {
            onBackPressed(false);
        }
    }

    private void showProgressbar() {
        mainLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressbar() {
        mainLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setupDataManager() {
        // Only onGameDataLoaded and onGameDataLoadFailed do any work here; the other callbacks are
        // empty and fetchBoxStore returns null.
        multiplayerGameDataManager = new MultiplayerGameDataManager(new MultiplayerGameDataManager.MultiplayerGameListener() {
            @Override
            public void onGameDataLoaded() {
                try {
                    // The callback can arrive off the main thread, so all view work is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With the flag set, this one load is skipped and the flag cleared, so
                            // only the next load after it is ignored.
                            if (!ignoreSnapshotInit) {
                                initUIelements();
                                hideProgressbar();
                                populateUI();
                            } else ignoreSnapshotInit = false;

                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "onGameDataLoaded: ", e);
                }
            }

            @Override
            public void onGameDataLoadFailed(MultiplayerGameDataManager.ERRORS e) {
                // In load-from-string mode a failed load leaves the screen as it is; only continue
                // mode goes back home.
                if (MODE == MODE_CONTINUE) {
                    onBackPressed();
                }
            }

            @Override
            public void onFailedToGetOpponentId() {

            }

            @Override
            public void unableToCreateGame() {

            }

            @Override
            public BoxStore fetchBoxStore() {
                return null;
            }

            @Override
            public void onOpponentIdFound(String oppUID) {

            }

            @Override
            public void launchBot(String bot) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the same MODE and game id after recreation.
        outState.putBundle("extrasbundle", extras);
    }

    private void loadData() {
        // getInt returns 0 when the key is missing, which matches neither case, so nothing loads.
        MODE = extras.getInt("MODE");

        switch (MODE) {
            case MODE_LOADFROMSTRING:
                String gameString = extras.getString("MultiplayerGameString");
                String gameId = extras.getString("MulGameID");
                // Clears any shown notification for this game before the game is displayed.
                NotificationHelper.removeFromMulNotification(gameId);

                multiplayerGameDataManager.loadGameFromString(gameString,gameId);

                // When the card slide-up ends and the activity is still alive, a match that is not
                // completed, not open and not local is subscribed to its remote snapshot.
                // ignoreSnapshotInit stops that first snapshot from rebuilding the UI already
                // drawn from the string.
                if (slideUpAnim != null)
                    slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (!isFinishing() && multiplayerGameDataManager != null && !multiplayerGameDataManager.isMatchCompleted() && !multiplayerGameDataManager.isMatchOpen() && !multiplayerGameDataManager.isLocalGame()) {
                                    multiplayerGameDataManager.getMultiplayerSnapshot(gameId);
                                    ignoreSnapshotInit = true;
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onAnimationEnd: Unable to set listener ", e);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                break;
            case MODE_CONTINUE:
                String gameId1 = extras.getString("MulGameID");
                // Defaults to false, so a missing flag means a remote snapshot.
                boolean isLocalGame = extras.getBoolean("MULISLOCAL_BL", false);
                NotificationHelper.removeFromMulNotification(gameId1);
                // Both the remote and the local path require a connection; when offline, the
                // screen goes home with a toast.
                if (LoginUtils.isOnline(this)) {
                    // The progress view stays until onGameDataLoaded calls hideProgressbar.
                    showProgressbar();
                    if (!isLocalGame)
                        multiplayerGameDataManager.getMultiplayerSnapshot(gameId1);
                    else
                        multiplayerGameDataManager.getLocalMultiplayerGameWithListener(gameId1, KettleMindApplication.getInstance().getBoxStore());
                } else {
                    onBackPressed(true);
                    Toast.makeText(this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
                }

        }


    }

    /**
     * Runs on every load. It resets pictures and totals to placeholders and hides every round
     * card, so populateUI only needs to reveal and fill the rounds that exist.
     */
    private void initUIelements() {

        LinearLayout mlinearButtons = findViewById(R.id.linearButtons);
        LinearLayout mlinearPlayButtons = findViewById(R.id.linearPlayButtons);
        Button btnRematch = findViewById(R.id.btn_rematch);


        imgPlayer1 = findViewById(R.id.mulg_p1profilepic);
        imgPlayer2 = findViewById(R.id.mulg_p2profilepic);
        imgPlayer1.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_user_select));
        imgPlayer2.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.ic_user_select));

        txtPlayer1Name = findViewById(R.id.mulg_p1name);

        txtPlayer2Name = findViewById(R.id.mulg_p2name);
        txtPlayer1Totalscore = findViewById(R.id.mulg_p1totalscore);
        txtPlayer1Totalscore.setText(R.string.empty_field_3char);
        txtPlayer2Totalscore = findViewById(R.id.mulg_p2totalscore);
        txtPlayer2Totalscore.setText(R.string.empty_field_3char);

        // A new array on each call, holding the cards looked up again from the layout.
        gameRounds = new MaterialCardView[3];
        gameRounds[0] = findViewById(R.id.first_game_card);

        gameRounds[1] = findViewById(R.id.second_game_card);
        gameRounds[2] = findViewById(R.id.third_game_card);

        for (MaterialCardView materialCardView : gameRounds) {
            materialCardView.setVisibility(View.GONE);
        }


        btnContinue = findViewById(R.id.mulg_continuebtn);
        Button btnExit = findViewById(R.id.mulg_exit);
        Button btnExit2 = findViewById(R.id.mulg_exit2);


        btnContinue.setOnClickListener(this);
        // The 250 ms debounce keeps a double tap from starting HomeActivity twice.
        btnExit.setOnClickListener(new DebouncedOnClickListener(250) {
            @Override
            public void onDebouncedClick(View v) {
                onBackPressed(true);
            }
        });

        btnExit2.setOnClickListener(new DebouncedOnClickListener(250) {
            @Override
            public void onDebouncedClick(View v) {
                onBackPressed(true);
            }
        });


        // When the user cannot play, the button text is set to the rematch string, and otherwise
        // reset, since a later load may find the user can play again. The check below reads that
        // text to decide which button row to show, so this step must come before it.
        if(!multiplayerGameDataManager.canUserPlay()){
            Log.e(TAG, "initUIelements: " +  multiplayerGameDataManager.canUserPlay());
            btnContinue.setText(getString(R.string.rematch));
            btnContinue.setEnabled(false);
        } else {
            btnContinue.setText(R.string.mp_continue);
            btnContinue.setEnabled(true);
        }

        // There are three outcomes: a completed match and a user who cannot play both show the
        // rematch row, and anything else shows the play row with the continue button.
        if (multiplayerGameDataManager.isMatchCompleted()) {
            mlinearButtons.setVisibility(View.VISIBLE);
            mlinearPlayButtons.setVisibility(View.GONE);
            btnRematch.setOnClickListener(MultiplayerGameActivity.this);
            btnContinue.setVisibility(View.GONE);
        } else if (btnContinue.getText().toString().equalsIgnoreCase(getString(R.string.rematch))) {
            mlinearButtons.setVisibility(View.VISIBLE);
            btnRematch.setOnClickListener(MultiplayerGameActivity.this);
            mlinearPlayButtons.setVisibility(View.GONE);
            btnContinue.setVisibility(View.GONE);
        } else {
            mlinearButtons.setVisibility(View.GONE);
            mlinearPlayButtons.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fills the player header, then walks the rounds from 1 up. For each round it shows a score or
     * a turn marker, adds scores to the running totals and marks the first round without a user
     * score as the next one. A completed match also shows crowns and a result text.
     */
    public void populateUI() {
        Log.e(TAG, "populateUI: ");
        nextGameId = 0;
        PlayerDataHelper p = multiplayerGameDataManager.getUserObject();
        PlayerDataHelper o = multiplayerGameDataManager.getOpponentObject();

        RequestOptions requestOptions = new RequestOptions().circleCrop().placeholder(R.drawable.ic_user);
        Glide.with(getApplicationContext()).load(p.getUserPicUrl())
                .apply(requestOptions)
                .into(imgPlayer1);

        Glide.with(getApplicationContext()).load(o.getUserPicUrl())
                .apply(requestOptions)
                .into(imgPlayer2);
        // A null name or the literal "You" is replaced by the localized string.
        if (p.getUserName() != null && !p.getUserName().equals("You"))
            txtPlayer1Name.setText(p.getUserName());
        else txtPlayer1Name.setText(getResources().getString(R.string._you));

        txtPlayer2Name.setText(o.getUserName());
        // The totals only count rounds shown with a score. Opponent scores count only where the
        // user also has a score for that round.
        int totalScore1 = 0, totalScore2 = 0;
        HashMap<String, MultiplayerRoundModel> rounds = multiplayerGameDataManager.getRoundsInList();
        HashMap<String, String> userScores = p.getUserScores();
        HashMap<String, String> opponentScores = o.getUserScores();


        // The round keys must run from "1" up to size, and size must not exceed three, because
        // rounds.get(i + 1) and gameRounds[i] are indexed directly.
        for (int i = 0; i < rounds.size(); i++) {
            String gameId = rounds.get(String.valueOf(i + 1)).getGameID();
            // The round's game id selects its GamesModel, whose icon becomes the Glide placeholder
            // of the round image.
            GamesModel model = GameDataManager.getInstance().getGames_map(this).get(gameId);
            RequestOptions options = new RequestOptions().skipMemoryCache(true).placeholder(ImageUtils.getImagePng(model.game_icon, this));

            TextView txtScore1 = gameRounds[i].findViewById(R.id.mulg_P1Score);
            TextView txtScore2 = gameRounds[i].findViewById(R.id.mulg_P2Score);
            ImageView imgGameRoundImage = gameRounds[i].findViewById(R.id.round_image);

            Glide.with(getApplicationContext()).load("")
                    .apply(options)
                    .into(imgGameRoundImage);

            ImageView imgTurn1 = gameRounds[i].findViewById(R.id.mulg_P1TurnImage);
            ImageView imgTurn2 = gameRounds[i].findViewById(R.id.mulg_P2TurnImage);
            gameRounds[i].setVisibility(View.VISIBLE);


            // When the user has scored this round, the score is shown and added. If the opponent
            // has not scored yet, the opponent's side reads "waiting".
            if (userScores.get(gameId) != null) {

                imgTurn1.setVisibility(View.GONE);
                txtScore1.setVisibility(View.VISIBLE);
                txtScore1.setText(userScores.get(gameId));
                totalScore1 += Integer.parseInt(userScores.get(gameId));

                if (opponentScores.get(gameId) == null) {
                    txtScore2.setVisibility(View.VISIBLE);
                    txtScore2.setText(getString(R.string.waiting));
                }

            } else {
                // Only the first unscored round becomes the next round. Example: round 1 scored
                // and round 2 not gives nextGameId the game id of round 2, and the continue text
                // becomes "start round 2". Note that nextGameId holds a game id, not a round
                // number.
                if (nextGameId == 0) {
                    nextGameId = Integer.parseInt(gameId);

                    txtScore1.setVisibility(View.GONE);
                    imgTurn1.setVisibility(View.VISIBLE);
                    btnContinue.setText(getString(R.string.startround, String.valueOf(i + 1)));
                }

            }

            // The opponent's score stays hidden behind a turn marker until the user has played the
            // same round.
            if (opponentScores.get(gameId) != null) {
                if (userScores.get(gameId) != null) {

                    txtScore2.setVisibility(View.VISIBLE);
                    imgTurn2.setVisibility(View.GONE);
                    txtScore2.setText(opponentScores.get(gameId));
                    totalScore2 += Integer.parseInt(opponentScores.get(gameId));
                } else {
                    imgTurn2.setVisibility(View.VISIBLE);
                    txtScore2.setVisibility(View.GONE);
                }
            }

            Log.e(TAG, "btnContinue: " + btnContinue.getText().toString());
        }

        // The winner is taken from the stored totals, not from the sums computed above. Example:
        // 120 vs 95 puts the crown on player 1 with "you won", while 95 vs 95 shows both crowns
        // and "tied".
        if (multiplayerGameDataManager.isMatchCompleted()) {
            if (Integer.parseInt(p.getUserScoreTotal()) == Integer.parseInt(o.getUserScoreTotal())) {
                findViewById(R.id.imageview_crownP1).setVisibility(View.VISIBLE);
                findViewById(R.id.imageview_crownP2).setVisibility(View.VISIBLE);
                findViewById(R.id.match_result).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.match_result)).setText(R.string.tied);

            } else {
                if (Integer.parseInt(p.getUserScoreTotal()) > Integer.parseInt(o.getUserScoreTotal())) {
                    findViewById(R.id.imageview_crownP1).setVisibility(View.VISIBLE);
                    findViewById(R.id.match_result).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.match_result)).setText(R.string.you_won);

                } else {
                    findViewById(R.id.imageview_crownP2).setVisibility(View.VISIBLE);
                    findViewById(R.id.match_result).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.match_result)).setText(R.string.you_lost);

                }

            }

        }


        // A total of 0 keeps the placeholder text set in initUIelements, so a real zero total
        // looks the same as no score.
        if (totalScore1 != 0)
            txtPlayer1Totalscore.setText(String.valueOf(totalScore1));

        if (totalScore2 != 0)
            txtPlayer2Totalscore.setText(String.valueOf(totalScore2));


    }

    /**
     * The manager is set to null after its listeners are removed; the animation-end check in
     * loadData tests for null, so a late animation does nothing once the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
        if (multiplayerGameDataManager != null) {

            multiplayerGameDataManager.removeListener();
            multiplayerGameDataManager.removeFirestorelistener();
            multiplayerGameDataManager = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The toolbar's up arrow behaves like the exit buttons, including the back sound.
        if (id == android.R.id.home) {
            onBackPressed(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays the back sound if asked and sound is still available, then goes home.
     */
    private void onBackPressed(boolean playSound) {
        if (playSound && soundUtils != null)
            soundUtils.playBackSound();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {

        // CLEAR_TOP removes the activities above an existing HomeActivity, and finish removes this
        // screen either way.
        Intent homeIntent = new Intent(this, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(homeIntent);
        finish();

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Continue sends the serialized game, its id and nextGameId to the intro screen, then
            // finishes this screen; the analytics event is logged first, while the manager still
            // holds the game.
            case R.id.mulg_continuebtn:

                if (soundUtils != null) soundUtils.playClickSound();

                Intent intent = new Intent(this, MultiplayerGameIntroActivity.class);

                logPlayEvent();

                intent.putExtra("IsMultiplayer", true);
                intent.putExtra("MultiplayerGameString", multiplayerGameDataManager.getGameAsString());
                intent.putExtra("MulGameID", multiplayerGameDataManager.getGameID());
                Log.e(TAG, "onClick: nextGameId " + nextGameId);
                intent.putExtra("GAMEID", nextGameId);
                startActivity(intent);
                finish();
                break;
            // Rematch serializes the opponent as a UserFriendModel with Gson under
            // "opponentDetails" for the game selector; this screen stays in the back stack.
            case R.id.btn_rematch:
                if (soundUtils != null) soundUtils.playClickSound();

                Intent intent1 = new Intent(this, MultiplayerGamesSelectorActivity.class);
                PlayerDataHelper oppDataHelper = multiplayerGameDataManager.getOpponentObject();
                UserFriendModel opponent = new UserFriendModel();
                opponent.setUid(oppDataHelper.getUserID());
                opponent.setBot(multiplayerGameDataManager.isBotGame());
                opponent.setPhotoUrl(oppDataHelper.getUserPicUrl());
                opponent.setName(oppDataHelper.getUserName());
                intent1.putExtra("opponentDetails", new Gson().toJson(opponent));
                startActivity(intent1);
                break;
        }
    }

    /**
     * Sends the round count and each round's title under "game" plus the round key. The event is
     * logged only for a non-bot game where the user is not player 1 and the user's current round
     * is 1.
     */
    private void logPlayEvent() {
        long gameCount = multiplayerGameDataManager.getRoundsInList().size();

        Bundle bundle = new Bundle();
        bundle.putLong("count", gameCount);

        try {

            for (String key : multiplayerGameDataManager.getRoundsInList().keySet()) {

                // A game id that is not numeric throws here; the catch reports it to Crashlytics,
                // so no event is logged but the launch in onClick still goes ahead.
                String game = multiplayerGameDataManager.getRoundsInList().get(key).getGameID();
                String gameName = GameDataManager.getInstance().getGameTitle(Integer.parseInt(game), this);

                bundle.putString("game" + key, gameName);
            }

            if (!multiplayerGameDataManager.isBotGame() && !multiplayerGameDataManager.isUserPlayer1() && multiplayerGameDataManager.getUserCurrentRound() == 1)
                mFirebaseAnalytics.logEvent("multiplayer_friends_response", bundle);
        } catch (Exception e) {
            Crashlytics.logException(e);
            Log.e(TAG, "logPlayEvent: ", e);
        }
    }


}
