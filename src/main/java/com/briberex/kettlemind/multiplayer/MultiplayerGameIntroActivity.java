/*
 * Works out which game a multiplayer intro is for from the intent extras, or from the saved bundle
 * after recreation, then themes the screen by that game's skill section and shows its icon, title
 * and category. From there the user either opens the game in Cocos2DAppActivity with the
 * how-to-play flag set or starts playing directly. The multiplayer game string and ID are passed
 * unchanged into every outgoing intent and into saved state. Back returns to
 * MultiplayerGameActivity in load-from-string mode. If the game or its theme lookup throws a
 * NullPointerException, onCreate shows an error dialog instead of building the screen.
 */
package com.briberex.kettlemind.multiplayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.constants.Constants;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.ImageUtils;
import com.briberex.kettlemind.utils.SoundUtils;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.SectionsModel;

/**
 * MultiplayerGameIntroActivity
 * <p>
 * Activity that directs the user to the MultiplayerGameActivity/CocosActivity
 */

public class MultiplayerGameIntroActivity extends AppCompatActivity {
    /**
     * Created only after the layout is set and set back to null in onDestroy, which is why the
     * click handlers check it for null.
     */
    SoundUtils soundUtils;
    private Bundle extras;
    private static final String TAG = "MultiplayerGameIntro";
    /**
     * Never read here, only passed on to Cocos2DAppActivity, MultiplayerGameActivity and the saved
     * bundle, together with mulGameID.
     */
    private String mulGameData;
    private String mulGameID;
    private Button mContinueButton;
    /**
     * The game's skill_id; it picks the theme and the key for the section title.
     */
    int sectionID;
    String gameID = "0";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        extras = getIntent().getExtras();

        // The saved bundle replaces the intent extras because onSaveInstanceState writes the same
        // three keys that are read below.
        if (savedInstanceState != null) {
            extras = savedInstanceState;
            GameDataManager.getInstance().getUserDataPref();
        }

        if (extras != null) {
            mulGameData = extras.getString("MultiplayerGameString", null);
            mulGameID = extras.getString("MulGameID", null);
            // Stored as a string because the games map is keyed by the string form of the id. A
            // missing GAMEID, or no extras at all, leaves "0".
            gameID = String.valueOf(extras.getInt("GAMEID", 0));
        }

        Log.e(TAG, "onCreate: gameID " + gameID);
        try {
            // setTheme has to run before setContentView so the inflated layout and the ThemeUtils
            // colours use the section theme.
            sectionID = GameDataManager.getInstance().getGames_map(this).get(gameID).skill_id;
            setTheme(Constants.skillNoActionBarTheme.get(sectionID));
        } catch (NullPointerException npe) {
            Crashlytics.logException(npe);
            Crashlytics.log("Cannot open game " + gameID);
            showErrorDialog();
            return;
        }

        setContentView(R.layout.activity_multiplayer_gameintro);

        soundUtils = new SoundUtils(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        RelativeLayout background = findViewById(R.id.activity_background);
        ImageView gameIcon = findViewById(R.id.game_icon);
        TextView gameTitle = findViewById(R.id.game_title);
        TextView gameCategory = findViewById(R.id.game_category);
        mContinueButton = findViewById(R.id.mulg_continuebtn);
        TextView htpButton = findViewById(R.id.htp_button);

        // The game is looked up again here without a guard; the try block above has already shown
        // that the entry exists.
        String base_icon = GameDataManager.getInstance().getGames_map(this).get(gameID).game_icon;
        String LOCKED_ICON_FORMAT = "white";
        // Cuts the last five characters and appends "white", so "quiz_color" becomes "quiz_" plus
        // "white", which is "quiz_white". An icon name shorter than five characters throws here.
        base_icon = base_icon.substring(0, base_icon.length() - 5);
        String lockedIconPath = base_icon + LOCKED_ICON_FORMAT;

        // The image the user sees comes only from this placeholder, because the model loaded below
        // is an empty string.
        RequestOptions options = new RequestOptions()
                .skipMemoryCache(true)
                .placeholder(ImageUtils.getImagePng(lockedIconPath, this));

        Glide.with(this)
                .load("")
                .apply(options)
                .into(gameIcon);
        gameTitle.setText(GameDataManager.getInstance().getGames_map(this).get(gameID).game_title);
        // The section title is keyed by the string form of sectionID, in the same way the games
        // map is keyed.
        gameCategory.setText(GameDataManager.getInstance().getSections_map(this).get(String.valueOf(sectionID)).title);


        // Primary and primary-dark are read from the theme set above, so the gradient matches the
        // game's section.
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ThemeUtils.getThemeColorPrimary(this), ThemeUtils.getThemeColorPrimaryDark(this)});
        background.setBackground(gradientDrawable);

        // How-to-play goes through startCocosActivity with the flag true. Continue uses
        // startMultiplayerGame, which sends no how-to-play extra at all.
        htpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                startCocosActivity(true);
            }
        });
        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (soundUtils != null)
                    soundUtils.playClickSound();
                startMultiplayerGame();
            }
        });
    }

    /**
     * Both buttons cancel the dialog and finish the activity. Setting it cancelable lets a back
     * press or an outside tap dismiss it without finishing.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.unabletoopengame));
        builder.setTitle(getString(R.string.error));
        builder.setCancelable(true);
        builder.setNegativeButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });

        builder.setPositiveButton(getString(R.string.report),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is built from the game title. Analytics is unset when onCreate stopped
        // at the error dialog because gameID is not in the games map.
        if (mFirebaseAnalytics != null)
            mFirebaseAnalytics.setCurrentScreen(this, "MP " + GameDataManager.getInstance().getGames_map(this).get(gameID).game_title + "  Round Start", null);
        // A pending redirect notification sends the user straight to HomeActivity every time this
        // screen resumes.
        if (AppPreferences.getInstance().getRedirectNotification() != null) {
            gotoHomeActivity();
        }

    }

    private void gotoHomeActivity() {
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing HomeActivity forward instead of
        // stacking a new one.
        homeIntent.putExtra("FROM_COCOS_GPERFORMANCE", true);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(homeIntent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the sound resources once; setting the field to null stops later click handlers
        // and repeat calls from using them.
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }

    private void startMultiplayerGame() {
        // skill_id is read again from the games map instead of from sectionID.
        int section_id = GameDataManager.getInstance().getGames_map(this).get(gameID).skill_id;
        Intent cocosIntent = new Intent(this, Cocos2DAppActivity.class);
        // gameID always comes from String.valueOf of an int, so parsing it back cannot fail.
        cocosIntent.putExtra("GAMEID", Integer.parseInt(gameID));
        cocosIntent.putExtra("SECTIONID", section_id);
        cocosIntent.putExtra("MultiplayerGameString", mulGameData);
        cocosIntent.putExtra("MulGameID", mulGameID);
        cocosIntent.putExtra("IsMultiplayer", true);
        cocosIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(cocosIntent);
        // Finishing keeps the intro off the back stack, so leaving the game does not come back
        // here.
        finish();
    }

    @Override
    public void onBackPressed() {
        // This replaces the default back behaviour. The multiplayer screen is rebuilt from the
        // stored game string, not resumed.
        Intent multiplayerIntent = new Intent(this, MultiplayerGameActivity.class);
        multiplayerIntent.putExtra("MODE", MultiplayerGameActivity.MODE_LOADFROMSTRING);
        multiplayerIntent.putExtra("MultiplayerGameString", mulGameData);
        multiplayerIntent.putExtra("MulGameID", mulGameID);
        startActivity(multiplayerIntent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("MultiplayerGameString", mulGameData);
        outState.putString("MulGameID", mulGameID);
        // Written as an int so that onCreate's getInt("GAMEID") reads it back after recreation.
        outState.putInt("GAMEID", Integer.parseInt(gameID));
    }

    /**
     * Sends the same extras as startMultiplayerGame plus EXTRA_SHOWHTP_BL; the only caller passes
     * true.
     */
    private void startCocosActivity(boolean showHTP) {
        int section_id = GameDataManager.getInstance().getGames_map(this).get(gameID).skill_id;
        Intent cocosIntent = new Intent(this, Cocos2DAppActivity.class);
        cocosIntent.putExtra("GAMEID", Integer.parseInt(gameID));
        cocosIntent.putExtra("SECTIONID", section_id);
        cocosIntent.putExtra("MultiplayerGameString", mulGameData);
        cocosIntent.putExtra("MulGameID", mulGameID);
        cocosIntent.putExtra("EXTRA_SHOWHTP_BL", showHTP);
        cocosIntent.putExtra("IsMultiplayer", true);
        cocosIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(cocosIntent);
        finish();
    }
}
