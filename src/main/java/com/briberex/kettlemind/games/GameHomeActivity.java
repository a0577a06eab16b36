/*
 * Shows one game's page and decides what Play and How to play do. onCreate resolves the game id,
 * section id and caller from saved state and intent, themes the screen by section and fills the
 * fixed views. onResume rebuilds an OrderManager through refreshState, whose lock state and plays
 * left drive both the labels and startGame. startGame either opens the rewarded-video unlock
 * dialog or launches Cocos2DAppActivity and finishes this screen. The isinTransition flag, set by
 * each navigation method and cleared in onResume once the game is loaded, lets only the first of
 * several taps or back presses start another screen.
 */
package com.briberex.kettlemind.games;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.workout.GameCategoryActivity;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.OrderManager;
import com.briberex.kettlemind.workout.SectionsModel;

/**
 * A game's page: icon, title, skill, last score and lock state, with Play and How to play. Both
 * start the game engine (Cocos2DAppActivity) for this game, unless the game is locked and the user
 * has no play credits for it, in which case the rewarded-video unlock dialog is shown instead.
 */
public class GameHomeActivity extends AppCompatActivity {
    private static final String TAG = "GameHomeActivity";

    private int mGameID;
    private int mSectionID;
    private boolean mFromGameCat = false;
    private String mGameTitle;
    private String mSectionTitle;

    private TextView mTextLastScore, mTextLockState;
    private OrderManager orderManager;
    private SoundUtils soundUtils;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set once the engine, home or category screen is being opened, so repeated taps start only
     * one of them.
     */
    private boolean isinTransition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mGameID = savedInstanceState.getInt("GAMEID");
            mSectionID = savedInstanceState.getInt("SECTIONID");
            mFromGameCat = savedInstanceState.getBoolean("FROM_GAME_CATEGORY");
        }
        // Saved state is read first and the intent second, with each saved value as the intent's
        // default, so an extra present in the intent wins.
        if (getIntent().getExtras() != null) {
            mGameID = getIntent().getExtras().getInt("GAMEID", mGameID);
            mSectionID = getIntent().getExtras().getInt("SECTIONID", mSectionID);
            mFromGameCat = getIntent().getExtras().getBoolean("FROM_GAME_CATEGORY", mFromGameCat);
        }

        GamesModel game = GameDataManager.getInstance().getGames_map(this).get(String.valueOf(mGameID));
        // A section id of 0 means none was given, so the game's own skill_id becomes the section.
        if (game != null && mSectionID == 0) {
            mSectionID = game.skill_id;
        }

        // The theme must be applied before setContentView for the layout to use it; a section
        // without an entry keeps the default theme.
        Integer theme = Constants.skillActionBarTheme.get(mSectionID);
        if (theme != null) {
            setTheme(theme);
        }
        setContentView(R.layout.activity_game_home);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        soundUtils = new SoundUtils(this);

        // For an unknown game id, mGameTitle stays null, so onResume skips its work and
        // orderManager stays null, which makes startGame do nothing until this screen is gone.
        if (game == null) {
            Toast.makeText(this, getResources().getString(R.string.unable_to_open_game), Toast.LENGTH_SHORT).show();
            goHome();
            return;
        }

        mGameTitle = game.game_title;
        SectionsModel section = GameDataManager.getInstance().getSections_map(this).get(String.valueOf(mSectionID));
        // A section missing from the map shows an empty subtitle rather than failing.
        mSectionTitle = section != null ? section.title : "";

        int primaryColor = ThemeUtils.getThemeColorPrimary(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
            getSupportActionBar().setTitle(mGameTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ImageView icon = findViewById(R.id.game_home_icon);
        Integer iconRes = Constants.gamesIcons.get(mGameID);
        if (iconRes != null) {
            icon.setImageResource(iconRes);
        }
        // Same name as the list item's icon, for the shared-element transition (EXTRA_TRANSITIONANIM).
        ViewCompat.setTransitionName(icon, "game_icon_" + mGameID);

        TextView title = findViewById(R.id.game_home_title);
        title.setText(mGameTitle);
        TextView sectionText = findViewById(R.id.game_home_section);
        sectionText.setText(mSectionTitle);
        sectionText.setTextColor(primaryColor);

        mTextLastScore = findViewById(R.id.game_home_last_score);
        mTextLockState = findViewById(R.id.game_home_lock_state);

        Button play = findViewById(R.id.button_play);
        Button howToPlay = findViewById(R.id.button_how_to_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundUtils != null) soundUtils.playClickSound();
                startGame(false);
            }
        });
        howToPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundUtils != null) soundUtils.playClickSound();
                startGame(true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Null only when onCreate left early for an unknown game.
        if (mGameTitle == null) return;
        // Cleared here so the buttons work again after returning to a screen whose transition did
        // not finish it.
        isinTransition = false;
        mFirebaseAnalytics.setCurrentScreen(this, mGameTitle + " Home ", null);

        // A pending notification redirect is handled by HomeActivity.
        if (AppPreferences.getInstance().getRedirectNotification() != null) {
            goHome();
            return;
        }
        refreshState();
    }

    /**
     * Reloads lock state and play credits (they change with rewarded videos and plays) and the
     * last score.
     */
    private void refreshState() {
        // Rebuilt on every resume because the credits are loaded from AppPreferences only in the
        // VideoCountDataManager constructor, and they change after a rewarded video or a play.
        VideoCountDataManager videoCountDataManager = new VideoCountDataManager(GameDataManager.getInstance().getUserID());
        orderManager = new OrderManager(videoCountDataManager,
                FreeTrialManager.isFreeTrialPeriod(), GameDataManager.getInstance().isProSubscription(),
                GameDataManager.getInstance().getGames_map(this),
                GameDataManager.getInstance().getSections_map(this));

        int lastScore = GameDataManager.getInstance().getStatsDataProvider(this).getLastScore(mGameID);
        // A last score of -1 stands for no recorded score.
        if (lastScore == -1) {
            mTextLastScore.setText(R.string.no_score_yet);
        } else {
            mTextLastScore.setText(getString(R.string.last_score_format, lastScore));
        }

        GamesModel model = orderManager.getOrderedGamesMap().get(String.valueOf(mGameID));
        // The lock label appears only for a locked game: with plays_left 2 it shows the plays-left
        // format with 2, with 0 it shows the locked message.
        if (model != null && model.is_locked) {
            mTextLockState.setVisibility(View.VISIBLE);
            if (model.plays_left > 0) {
                mTextLockState.setText(getString(R.string.plays_left_format, model.plays_left));
            } else {
                mTextLockState.setText(R.string.game_locked);
            }
        } else {
            mTextLockState.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the engine for this game, with the how-to-play screen first when showHowToPlay. A
     * locked game with no play credits gets the unlock dialog instead.
     */
    private void startGame(boolean showHowToPlay) {
        // orderManager is null until the first onResume completes refreshState, so taps before
        // then are ignored.
        if (isinTransition || orderManager == null) return;
        GamesModel model = orderManager.getOrderedGamesMap().get(String.valueOf(mGameID));
        if (model == null) return;

        // A locked game with plays_left above 0 skips this branch and starts like an unlocked one.
        if (model.is_locked && model.plays_left <= 0) {
            try {
                Dialog dialog = RewardVideoGlobalListner.getInstance().showDialogNew(this, mGameID, mSectionID, soundUtils, "gameHome");
                // The dialog is shown only if one was returned and this activity is still alive,
                // since showing it on a finishing activity can fail.
                if (dialog != null && !isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                Log.e(TAG, "startGame: ", e);
            }
            return;
        }

        Intent intent = new Intent(this, Cocos2DAppActivity.class);
        intent.putExtra("GAMEID", mGameID);
        intent.putExtra("SECTIONID", mSectionID);
        intent.putExtra("IsMultiplayer", false);
        intent.putExtra("EXTRA_SHOWHTP_BL", showHowToPlay);
        intent.putExtra("FROM_GAME_CATEGORY", mFromGameCat);
        // One engine activity is kept and brought forward; it returns here through goBack.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Set before starting so a second tap arriving before finish does nothing.
        isinTransition = true;
        startActivity(intent);
        // This page is closed, so the engine's way back to it is a fresh start rather than the
        // back stack.
        finish();
    }

    private void goHome() {
        isinTransition = true;
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("FROM_COCOS_GHOME", true);
        // Brings an existing HomeActivity forward instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    private void goToCategory() {
        isinTransition = true;
        Intent intent = new Intent(this, GameCategoryActivity.class);
        intent.putExtra("SECTIONID", mSectionID);
        intent.putExtra("SKILL_TITLE", mSectionTitle);
        // Brings an existing category screen forward; SECTIONID and SKILL_TITLE tell it which
        // section to show.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (soundUtils != null) soundUtils.playBackSound();
        // The back sound still plays during a transition; only the navigation is suppressed.
        if (isinTransition) return;
        // Returns to where the user came from: the category list when FROM_GAME_CATEGORY was set,
        // otherwise home.
        if (mFromGameCat) {
            goToCategory();
        } else {
            goHome();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept so a recreated activity whose intent lacks these extras restores the same game,
        // section and caller.
        outState.putInt("GAMEID", mGameID);
        outState.putInt("SECTIONID", mSectionID);
        outState.putBoolean("FROM_GAME_CATEGORY", mFromGameCat);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            // Nulled after release so the click handlers' null checks skip sound once the activity
            // is destroyed.
            soundUtils = null;
        }
    }
}
