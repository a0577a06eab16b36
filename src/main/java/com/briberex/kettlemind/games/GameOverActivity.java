/*
 * Records the score of a finished game, then hands over to the next screen. onCreate reads the
 * game's values from the launch extras or, after recreation, from the saved state, shows the title
 * and score, and picks a path. The single-player path writes the score through GameDataManager and
 * opens the performance screen at once. The multiplayer path gives the score to a
 * MultiplayerGameDataManager whose listener later opens the match screen, or shows a failure
 * message before it. Two flags shared by every path, scoreRecorded and redirected, keep the score
 * from being stored twice and the next screen from being started twice.
 */
package com.briberex.kettlemind.games;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.multiplayer.MultiplayerGameActivity;
import com.briberex.kettlemind.multiplayer.data.MultiplayerGameDataManager;

import io.objectbox.BoxStore;

/**
 * Started by the game engine when a game ends (SCORE, GAMEID, SECTIONID, IsMultiplayer,
 * MultiplayerGameString, MulGameID, FROM_GAME_CATEGORY). A single-player score is recorded for the
 * game and the performance screen is shown. A multiplayer score is stored as the user's next round
 * of the match, then the match screen is shown.
 */
public class GameOverActivity extends AppCompatActivity {
    private static final String TAG = "GameOverActivity";

    private int mScore;
    private int mGameID;
    private int mSectionID;
    private boolean isMultiplayer;
    /**
     * mulGameData is the serialized match as received and mulGameID is its id; openMultiplayerGame
     * falls back to them when the data manager has no newer values.
     */
    private String mulGameData;
    private String mulGameID;
    private boolean mFromGameCat;
    /**
     * Kept across recreation so a score is never recorded twice.
     */
    private boolean scoreRecorded = false;
    /**
     * Set by whichever of openMultiplayerGame or openPerformance runs first; every later redirect
     * returns at once, including a failure report that arrives after a success.
     */
    private boolean redirected = false;

    private MultiplayerGameDataManager multiplayerGameDataManager;
    private TextView mTextStatus;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the saved bundle replaces the intent extras; onSaveInstanceState writes
        // the same keys, so the reads below work for both cases. With neither bundle the screen
        // closes.
        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            GameDataManager.getInstance().getUserDataPref();
            // A restored true sends the multiplayer path straight to the match screen and makes
            // the single-player path skip updateGameScore.
            scoreRecorded = savedInstanceState.getBoolean("SCORE_RECORDED", false);
        }
        mScore = extras.getInt("SCORE", 0);
        mGameID = extras.getInt("GAMEID", 0);
        mSectionID = extras.getInt("SECTIONID", 0);
        isMultiplayer = extras.getBoolean("IsMultiplayer", false);
        mulGameData = extras.getString("MultiplayerGameString", null);
        mulGameID = extras.getString("MulGameID", null);
        mFromGameCat = extras.getBoolean("FROM_GAME_CATEGORY", false);

        // Sections without an entry in the theme table keep the default theme; setTheme must run
        // before setContentView to take effect.
        Integer theme = Constants.skillNoActionBarTheme.get(mSectionID);
        if (theme != null) {
            setTheme(theme);
        }
        setContentView(R.layout.activity_game_over);

        TextView title = findViewById(R.id.text_game_over_title);
        title.setText(GameDataManager.getInstance().getGameTitle(mGameID, this));
        TextView score = findViewById(R.id.text_game_over_score);
        score.setText(String.valueOf(mScore));
        mTextStatus = findViewById(R.id.text_game_over_status);
        mProgress = findViewById(R.id.progress_game_over);

        Log.d(TAG, "onCreate: game " + mGameID + " skill " + mSectionID + " score " + mScore + " mul " + isMultiplayer);

        // The match string and its id are both needed to rebuild the match; a multiplayer flag
        // without them falls through to the single-player path. Example: after a rotation with
        // scoreRecorded true, the match screen opens in MODE_CONTINUE and the score is not touched
        // again.
        if (isMultiplayer && mulGameData != null && mulGameID != null) {
            if (scoreRecorded) {
                openMultiplayerGame(MultiplayerGameActivity.MODE_CONTINUE);
            } else {
                updateMultiplayerRound();
            }
        } else {
            if (!scoreRecorded && GameDataManager.getInstance().isGameDefined(this, mGameID)) {
                GameDataManager.getInstance().updateGameScore(this, mGameID, mScore);
            }
            // Set even when the game is not defined, so a recreated screen does not try again.
            scoreRecorded = true;
            openPerformance();
        }
    }

    /**
     * Stores the score in the user's next unplayed round. The data manager reports back through
     * its listener: loaded (stored) or failed.
     */
    private void updateMultiplayerRound() {
        // Kept in a field so that openMultiplayerGame can read the updated match and onDestroy can
        // detach the listener.
        multiplayerGameDataManager = new MultiplayerGameDataManager(mulGameID, mulGameData);
        multiplayerGameDataManager.setCustomObjectListener(new MultiplayerGameDataManager.MultiplayerGameListener() {
            @Override
            public void onGameDataLoaded() {
                // If the load report arrives more than once, only the first sets the flag, tries
                // the bot and redirects.
                if (!scoreRecorded) {
                    scoreRecorded = true;
                    // A local game against the bot has no server to wake the bot, so its turn is
                    // scheduled here.
                    try {
                        // The bot owes a round when the match has more rounds than the bot has
                        // scores, e.g. three rounds and one bot score; a completed match launches
                        // nothing. A failed bot launch is logged and does not stop the redirect.
                        if (multiplayerGameDataManager.isLocalGame() && multiplayerGameDataManager.isBotGame()
                                && !multiplayerGameDataManager.isMatchCompleted()
                                && multiplayerGameDataManager.getRoundsInList().size() > multiplayerGameDataManager.getOpponentObject().getUserScores().size()) {
                            multiplayerGameDataManager.launchBot(getApplicationContext(), multiplayerGameDataManager.getGameID(), true);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onGameDataLoaded: bot launch failed", e);
                    }
                    // Posted to the main looper so the redirect runs on the UI thread, whatever
                    // thread delivers the report.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            openMultiplayerGame(MultiplayerGameActivity.MODE_LOADFROMSTRING);
                        }
                    });
                }
            }

            @Override
            public void onGameDataLoadFailed(MultiplayerGameDataManager.ERRORS err) {
                Log.e(TAG, "onGameDataLoadFailed: " + err);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onMultiplayerUpdateFailed();
                    }
                });
            }

            @Override
            public void unableToCreateGame() {
            }

            @Override
            public void onOpponentIdFound(String opponent_id) {
            }

            @Override
            public void onFailedToGetOpponentId() {
            }

            @Override
            public void launchBot(String gameID) {
                // Forwards bot launch requests from the data manager and keeps the match's local
                // or online kind.
                multiplayerGameDataManager.launchBot(getApplicationContext(), gameID, multiplayerGameDataManager.isLocalGame());
            }

            @Override
            public BoxStore fetchBoxStore() {
                return KettleMindApplication.getInstance().getBoxStore();
            }
        });
        // An exception thrown by the update call goes straight to the failure path on the current
        // thread.
        try {
            multiplayerGameDataManager.updateUserMultiplayerGame(mScore);
        } catch (Exception e) {
            Log.e(TAG, "updateMultiplayerRound: ", e);
            onMultiplayerUpdateFailed();
        }
    }

    private void onMultiplayerUpdateFailed() {
        // Once a redirect has started, the failure is ignored, so a late failure cannot start a
        // second screen.
        if (redirected) return;
        if (mProgress != null) mProgress.setVisibility(View.GONE);
        if (mTextStatus != null) mTextStatus.setText(R.string.score_save_failed);
        Toast.makeText(this, R.string.score_save_failed, Toast.LENGTH_SHORT).show();
        // The match screen reloads the match as stored.
        openMultiplayerGame(MultiplayerGameActivity.MODE_CONTINUE);
    }

    /**
     * MODE_LOADFROMSTRING shows the updated match held here; MODE_CONTINUE reloads it from storage.
     */
    private void openMultiplayerGame(int mode) {
        if (redirected) return;
        redirected = true;
        Intent intent = new Intent(this, MultiplayerGameActivity.class);
        intent.putExtra("MODE", mode);
        boolean isLocal = false;
        String gameString = mulGameData;
        String gameId = mulGameID;
        // When the data manager exists and returns values, they replace the original extras
        // because they hold the stored round; otherwise the extras are passed on and the match is
        // marked as online.
        if (multiplayerGameDataManager != null) {
            try {
                isLocal = multiplayerGameDataManager.isLocalGame();
                if (multiplayerGameDataManager.getGameAsString() != null) {
                    gameString = multiplayerGameDataManager.getGameAsString();
                }
                if (multiplayerGameDataManager.getGameID() != null) {
                    gameId = multiplayerGameDataManager.getGameID();
                }
            } catch (Exception e) {
                Log.e(TAG, "openMultiplayerGame: ", e);
            }
        }
        intent.putExtra("MultiplayerGameString", gameString);
        intent.putExtra("MulGameID", gameId);
        intent.putExtra("MULISLOCAL_BL", isLocal);
        // Brings an existing match screen in this task to the front instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        // Finishing removes this screen, so back from the next screen does not return here.
        finish();
    }

    private void openPerformance() {
        if (redirected) return;
        redirected = true;
        Intent intent = new Intent(this, GamePerformanceActivity.class);
        intent.putExtra("GAMEID", mGameID);
        intent.putExtra("SECTIONID", mSectionID);
        intent.putExtra("FROM_GAME_CATEGORY", mFromGameCat);
        startActivity(intent);
        // Zero animations make the switch to the performance screen look immediate.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * super is never called, so back does nothing on a single-player game or on a multiplayer one
     * without a match id.
     */
    @Override
    public void onBackPressed() {
        // Going back would restart the engine, so back leaves for the match screen, which reloads
        // the match as stored.
        if (isMultiplayer && mulGameID != null) {
            openMultiplayerGame(MultiplayerGameActivity.MODE_CONTINUE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("SCORE", mScore);
        outState.putInt("GAMEID", mGameID);
        outState.putInt("SECTIONID", mSectionID);
        outState.putBoolean("IsMultiplayer", isMultiplayer);
        outState.putString("MultiplayerGameString", mulGameData);
        outState.putString("MulGameID", mulGameID);
        outState.putBoolean("FROM_GAME_CATEGORY", mFromGameCat);
        // Lets a recreated screen know whether the score was already stored.
        outState.putBoolean("SCORE_RECORDED", scoreRecorded);
    }

    @Override
    protected void onDestroy() {
        // Detaches this screen's listener from the data manager before the screen is destroyed.
        if (multiplayerGameDataManager != null) {
            multiplayerGameDataManager.setCustomObjectListener(null);
        }
        super.onDestroy();
    }
}
