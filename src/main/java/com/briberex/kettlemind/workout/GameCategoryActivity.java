/*
 * Shows one skill's games in a three-column grid and routes each tap either to the game's home
 * screen or to the rewarded-video unlock dialog. onCreate settles the section id and title,
 * applies the skill theme and sets up the grid. Each onResume rebuilds OrderManager and the
 * adapter through loadGames, so lock state and play credits are reread every time the screen
 * returns. soundUtils lives only from onResume to onPause, and isinTransition ignores taps between
 * starting a game and coming back. onNewIntent recreates the activity when a different section
 * arrives.
 */
package com.briberex.kettlemind.workout;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.games.GameHomeActivity;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;

/**
 * Lists the games of one skill (SECTIONID, SKILL_TITLE) in the skill's theme. Unlocked games come
 * first (OrderManager). A tap opens the game's home page (FROM_GAME_CATEGORY=true), or, for a
 * locked game without play credits, the rewarded-video unlock dialog.
 */
public class GameCategoryActivity extends AppCompatActivity implements GamesRecyclerAdapter.GameClickListner {
    private static final String TAG = "GameCategoryActivity";

    private int mSectionID;
    private String mSkillTitle;
    private RecyclerView mRecyclerGames;
    private OrderManager orderManager;
    private SoundUtils soundUtils;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Set once GameHomeActivity is started and cleared in onResume, so a second quick tap cannot
     * start the game again.
     */
    private boolean isinTransition = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved values are read first and then used as defaults for the intent extras, so an extra
        // that is present wins and a missing one keeps the saved value.
        if (savedInstanceState != null) {
            mSectionID = savedInstanceState.getInt("SECTIONID");
            mSkillTitle = savedInstanceState.getString("SKILL_TITLE");
        }
        if (getIntent().getExtras() != null) {
            mSectionID = getIntent().getExtras().getInt("SECTIONID", mSectionID);
            mSkillTitle = getIntent().getExtras().getString("SKILL_TITLE", mSkillTitle);
        }

        // The theme must be set before setContentView so the layout and action bar inflate with
        // the skill's colours; a section with no theme entry keeps the manifest theme.
        Integer theme = Constants.skillActionBarTheme.get(mSectionID);
        if (theme != null) {
            setTheme(theme);
        }
        setContentView(R.layout.activity_game_category);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if (getSupportActionBar() != null) {
            // The primary colour is read from the theme applied above.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ThemeUtils.getThemeColorPrimary(this)));
            getSupportActionBar().setTitle(mSkillTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mRecyclerGames = findViewById(R.id.recycler_category_games);
        mRecyclerGames.setLayoutManager(new GridLayoutManager(this, 3));
    }

    /**
     * Builds the ordered games of this skill with fresh lock state and play credits.
     */
    private void loadGames() {
        // Each call builds a fresh OrderManager from the current free-trial and pro state, so
        // unlocks and credits reflect their latest values.
        VideoCountDataManager videoCountDataManager = new VideoCountDataManager(GameDataManager.getInstance().getUserID());
        orderManager = new OrderManager(videoCountDataManager,
                FreeTrialManager.isFreeTrialPeriod(), GameDataManager.getInstance().isProSubscription(),
                GameDataManager.getInstance().getGames_map(this),
                GameDataManager.getInstance().getSections_map(this));
        // The maps are keyed by the id as a string; an unknown section gives an empty games array
        // and so an empty grid.
        SectionsModel section = orderManager.getOrderedSectionsMap().get(String.valueOf(mSectionID));
        int[] games = section != null ? section.games_list : new int[0];
        // The title falls back to the catalog's title when neither the saved state nor the intent
        // supplied one.
        if (mSkillTitle == null && section != null) {
            mSkillTitle = section.title;
            if (getSupportActionBar() != null) getSupportActionBar().setTitle(mSkillTitle);
        }
        mRecyclerGames.setAdapter(new GamesRecyclerAdapter(this, orderManager.getOrderedGamesMap(), games, this,
                ThemeUtils.getThemeColorPrimary(this)));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Brought back to front for another skill: rebuilt so the theme and title follow it.
        if (intent.getExtras() != null && intent.getExtras().getInt("SECTIONID", mSectionID) != mSectionID) {
            mSectionID = intent.getExtras().getInt("SECTIONID", mSectionID);
            // The title defaults to null here so loadGames takes the new section's catalog title
            // when none is passed.
            mSkillTitle = intent.getExtras().getString("SKILL_TITLE", null);
            recreate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isinTransition = false;
        // A new SoundUtils is created on each resume because onPause releases and drops the old
        // one.
        soundUtils = new SoundUtils(this);
        mFirebaseAnalytics.setCurrentScreen(this, "Game Category " + mSkillTitle, null);
        // Play credits may have changed (rewarded video, a credit used up), so the list is rebuilt.
        loadGames();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // It is nulled after release so the null checks in the tap and back handlers skip sounds
        // while paused.
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SECTIONID", mSectionID);
        outState.putString("SKILL_TITLE", mSkillTitle);
    }

    @Override
    public void onGameSelected(int sectionId, int gameId, ImageView sharedImage) {
        if (soundUtils != null)
            soundUtils.playClickSound();

        // An undefined game shows a toast even during a transition, since this check comes before
        // the isinTransition guard.
        if (!GameDataManager.getInstance().isGameDefined(this, gameId)) {
            Toast.makeText(this, getResources().getString(R.string.unable_to_open_game), Toast.LENGTH_SHORT).show();
            return;
        }
        if (isinTransition) return;

        GamesModel model = orderManager.getOrderedGamesMap().get(String.valueOf(gameId));
        Bundle params = new Bundle();
        params.putString("status", model.is_locked ? "locked" : "unlocked");
        params.putString("source", "gameCategory");
        params.putString("game_id", String.valueOf(gameId));
        mFirebaseAnalytics.logEvent("games_selection", params);

        // A locked game still opens while it has credits; for example, plays_left 2 goes to the
        // game, while 0 or less shows the unlock dialog.
        if (model.is_locked && model.plays_left <= 0) {
            try {
                Dialog dialog = RewardVideoGlobalListner.getInstance().showDialogNew(this, gameId, sectionId, soundUtils, "gameCategory");
                // The dialog is not shown on a finishing activity, whose window may already be
                // closing.
                if (dialog != null && !isFinishing()) {
                    dialog.show();
                }
            } catch (Exception e) {
                // A failure is only logged; the tap then ends with no dialog and no navigation.
                Log.e(TAG, "onGameSelected: ", e);
            }
            return;
        }

        Intent intent = new Intent(this, GameHomeActivity.class);
        intent.putExtra("IsMultiplayer", false);
        intent.putExtra("GAMEID", gameId);
        intent.putExtra("SECTIONID", sectionId);
        intent.putExtra("FROM_GAME_CATEGORY", true);
        intent.putExtra("EXTRA_TRANSITIONANIM", sharedImage != null);
        if (sharedImage != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                    sharedImage, ViewCompat.getTransitionName(sharedImage));
            startActivity(intent, optionsCompat.toBundle());
        } else {
            startActivity(intent);
        }
        isinTransition = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through onBackPressed so it plays the same back sound.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (soundUtils != null)
            soundUtils.playBackSound();
        // finish is called directly rather than super.onBackPressed.
        finish();
    }
}
