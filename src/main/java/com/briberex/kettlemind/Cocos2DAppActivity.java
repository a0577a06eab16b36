/*
 * Hosts the Cocos2d-x engine and acts as the Java side of its bridge. The lifecycle methods read
 * launch extras into static game state and show a full-screen loading dialog. On resume, after a
 * 500 ms delay, they pass the game id, section id, title and multiplayer flag to the native code
 * through NativeCalls. The public methods answer queries about theme colors, scores and
 * multiplayer rounds from that same static state, open the next screen when a game ends or is
 * left, and turn JSON event bundles into Firebase Analytics events. loadExtras must run before
 * onResume so that startGameDelayed sees the chosen game, and gameStarted keeps a game from being
 * started twice.
 */
package com.briberex.kettlemind;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.GameStatsDataRepo;
import com.briberex.kettlemind.data_handlers.UserGameStatsModel;
import com.briberex.kettlemind.games.GameHomeActivity;
import com.briberex.kettlemind.games.GameOverActivity;
import com.briberex.kettlemind.multiplayer.MultiplayerGameActivity;
import com.briberex.kettlemind.multiplayer.MultiplayerGameIntroActivity;
import com.briberex.kettlemind.multiplayer.data.MultiplayerGameDataManager;
import com.briberex.kettlemind.multiplayer.model.MultiplayerRoundModel;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.ColorUtils;
import com.briberex.kettlemind.utils.LoadAnimator;
import com.briberex.kettlemind.utils.ThemeUtils;
import com.briberex.kettlemind.utils.TimeUtil;
import com.briberex.kettlemind.utils.dialogs.ImmersiveDialog;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.UnlockOrderModel;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2DAppActivity extends Cocos2dxActivity {

    private static final String TAG = "Cocos2DAppActivity";
    /**
     * Static, so every instance of this activity shares them; a SectionID of 0 means no game was
     * chosen, and onResume then zeroes GameID and starts nothing.
     */
    private static int SectionID, GameID;
    private boolean showHtp = false;
    /**
     * Set by loadExtras and cleared on restore from saved state and in onGameOver; while true,
     * multiplayerGameDataManager is expected to be set.
     */
    private static boolean isMultiplayer;
    private static MultiplayerGameDataManager multiplayerGameDataManager;
    private static String mulGameData;
    private static String mulGameID;
    /**
     * Set true by startGameDelayed before its delay, so another onResume during those 500 ms does
     * not post a second start; reset by gotoHome, goBack, onGameOver and by new extras in
     * onNewIntent.
     */
    private boolean gameStarted = false;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Dialog mImmersiveLoadDialog;
    /**
     * Created together with each loader dialog and set to null by stopAnimation, so it is null
     * whenever no loader animation is running.
     */
    LoadAnimator loadAnimation;
    private boolean mFromGameCat = false;

    /**
     * A fresh id for each "game_started" event; once set, it is attached to every event that
     * postFirebaseAnalyticsEvents logs.
     */
    private static String analyticsSessionId;
    /**
     * Unix seconds of the last "game_started" event; it stays 0 until then, which skips the
     * duration and the time stamps.
     */
    private static long startTime;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No enter animation for this activity; the screen being left fades out.
        overridePendingTransition(0, android.R.anim.fade_out);
        // Cleared on every creation; onResume sets it true again only while a redirect
        // notification is pending.
        Cocos2dxHelper.setBoolForKey("FROM_LINKS", false);

        gameStarted = false;
        showHtp = false;
        // On recreation the static game state is reset and the intent is replaced with an empty
        // one, so the old game is not relaunched; with SectionID 0, onResume then starts nothing.
        if (savedInstanceState != null) {
            setIntent(new Intent());
            GameID = 0;
            SectionID = 0;
            isMultiplayer = false;
            multiplayerGameDataManager = null;
        } else if (getIntent().getExtras() != null) {
            loadExtras(getIntent().getExtras());
        }

        Log.d(TAG, "ONCREATE");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Log.d(TAG, "mFromGameCat  :  " + mFromGameCat);
        // The loader is shown only on a fresh creation; startGame removes it once the engine is
        // told to start.
        if (savedInstanceState == null) {
            if (!gameStarted) {
                showImmersiveLoader();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "Save Instance state");
        // These keys are the same ones loadExtras reads from launch extras.
        outState.putInt("SECTIONID", SectionID);
        outState.putInt("GAMEID", GameID);
        outState.putBoolean("IsMultiplayer", isMultiplayer);
        outState.putString("MultiplayerGameString", mulGameData);
        outState.putString("MulGameID", mulGameID);
        outState.putBoolean("FROM_GAME_CATEGORY", mFromGameCat);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: " + gameStarted);
        setIntent(intent);
        // New extras replace the static game state, and clearing gameStarted lets the next
        // onResume start the new game. Emptying the intent keeps the same extras from being read
        // again.
        if (intent.getExtras() != null) {
            loadExtras(intent.getExtras());
            gameStarted = false;
            setIntent(new Intent());
        }
        // With no new extras and a game already running, no loader is shown.
        if (!gameStarted) {
            showImmersiveLoader();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: " + gameStarted + " game: " + GameID);
        NativeCalls.enableGameSounds(AppPreferences.getInstance().getInterfaceSound());
        // Stores FROM_LINKS in the Cocos2d-x key-value store, where native code can read it.
        if (AppPreferences.getInstance().getRedirectNotification() != null) {
            Cocos2dxHelper.setBoolForKey("FROM_LINKS", true);
        } else {
            AppPreferences.getInstance().setRedirectNotification(null);
        }
        // With no section, GameID is zeroed, so the getters, gotoHome and goBack act as if no game
        // is selected; otherwise the game starts once.
        if (SectionID == 0) {
            GameID = 0;
        } else
            if (!gameStarted) {
                startGameDelayed();
            }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The loader is dismissed whenever the activity stops, so no dialog is left showing when
        // the activity comes back.
        removeLoadScreen();
    }

    /**
     * For multiplayer, SectionID comes from the game's skill_id and not from the extras. A GameID
     * that is not in the games map leaves the extras' SectionID, and startGameDelayed then treats
     * the game as unknown.
     */
    private void checkForMultiplayerGame() {
        if (isMultiplayer) {
            // Rebuilt from the serialized match each time extras arrive; startGameDelayed needs it
            // for its bot and open-match checks.
            multiplayerGameDataManager = new MultiplayerGameDataManager(mulGameID, mulGameData);
            Log.e(TAG, "checkForMultiplayerGame: " + GameID);
            Map<String, GamesModel> mapGames = GameDataManager.getInstance().getGames_map(this);
            if (mapGames.containsKey(String.valueOf(GameID)))
                SectionID = mapGames.get(String.valueOf(GameID)).skill_id;
        }
    }

    private void loadExtras(Bundle extras) {
        // Absent keys fall back to 0, false or null, so a launch without GAMEID or SECTIONID
        // behaves as "no game".
        GameID = extras.getInt("GAMEID", 0);
        Log.e(TAG, "loadExtras: " + GameID);
        SectionID = extras.getInt("SECTIONID", 0);
        isMultiplayer = extras.getBoolean("IsMultiplayer", false);
        mulGameData = extras.getString("MultiplayerGameString", null);
        mulGameID = extras.getString("MulGameID", null);
        showHtp = extras.getBoolean("EXTRA_SHOWHTP_BL", false);
        mFromGameCat = extras.getBoolean("FROM_GAME_CATEGORY", false);
        Log.d(TAG, "loadExtras mFromGameCat  :  " + mFromGameCat);
        // Must come last: it reads GameID and isMultiplayer as set above and may replace
        // SectionID.
        checkForMultiplayerGame();
    }

    private void startGameDelayed() {
        // Set before the check, so an undefined game also counts as started until gotoHome clears
        // the flag again.
        gameStarted = true;
        Log.d(TAG, "startGameDelayed: ");
        // An unknown GameID, including one left by a multiplayer game missing from the games map,
        // sends the user home instead of starting.
        if (!GameDataManager.getInstance().isGameDefined(this, GameID)) {
            gotoHome();
            return;
        }
        // The Handler is bound to the main looper of the calling lifecycle method, so the start
        // runs there 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only a live open match against a person first needs round data generated by the
                // engine. Bot games, closed matches and single-player games start at once.
                if (isMultiplayer && !multiplayerGameDataManager.isBotGame() && multiplayerGameDataManager.isMatchOpen()) {
                    retrieveMultiplayerContent();
                } else {
                    startGame();
                }
            }
        }, 500);
    }

    private void startGame() {
        // The engine call runs on the GL thread, while stopAnimation and removeLoadScreen post
        // their own work back to the UI thread.
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                stopAnimation();
                removeLoadScreen();
                Log.d(TAG, "Start game run: gameid: " + GameID + " skillid: " + SectionID + " Title: " + getGameTitle() + " isMul: " + isMultiplayer);
                NativeCalls.startGame(GameID, SectionID, getGameTitle(), isMultiplayer);
            }
        });
    }

    /**
     * Returns only the manufacturer with its first letter in upper case, for example "samsung"
     * becomes "Samsung".
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        Log.e(TAG, "getDeviceName: " + manufacturer);
        String model = Build.MODEL;
        return capitalize(manufacturer);
    }

    /**
     * Null or empty input gives "". Only the first character changes, so "xIAOMI" becomes
     * "XIAOMI", and a string already starting in upper case comes back unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    /**
     * For each round, the engine builds game data from the round's game id and its average score
     * as text, and the results are keyed by game id. A non-numeric game id throws; the exception
     * is caught and logged, and the game is not started.
     */
    public void retrieveMultiplayerContent() {
        try {
            HashMap<String, String> mapGameData = new HashMap<>();
            Map<String, MultiplayerRoundModel> roundsInList = multiplayerGameDataManager.getRoundsInList();
            for (String key : roundsInList.keySet()) {
                String gameID = roundsInList.get(key).getGameID();
                long averageScore = roundsInList.get(key).getAverageScore();
                String gameData = NativeCalls.retrieveMultiplayerGameData(Integer.parseInt(gameID), String.valueOf(averageScore));
                Log.d(TAG, "retrieveMultiplayerContent: " + roundsInList.get(key).getGameID() + " : " + gameData);
                mapGameData.put(roundsInList.get(key).getGameID(), gameData);
            }
            // Rounds that share a game id share one map entry, so the sizes then differ and
            // neither the update nor startGame happens.
            if (mapGameData.size() == roundsInList.size()) {
                multiplayerGameDataManager.updateDataOnGames(mapGameData, new MultiplayerGameDataManager.MultiplayerUpdateGamesDataListener() {
                    @Override
                    public void onGameDataSet() {
                        Log.d(TAG, "onGameDataSet: ");
                        // The match now holds the generated data, so the engine can start the
                        // round.
                        startGame();
                    }

                    @Override
                    public void onGameDataSetFailed() {
                        Log.e(TAG, "onGameDataSetFailed: ");
                        Toast.makeText(Cocos2DAppActivity.this, "Failed to update data.", Toast.LENGTH_SHORT).show();
                        // Back to the match screen, from which the round can be started again.
                        gotoHome();
                    }
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "retrieveMultiplayerContent: ", e);
        }
    }

    public void testMethod() {
        Log.e(TAG, "testMethod");
    }

    /**
     * Clears the pending redirect, so the next onResume no longer sets FROM_LINKS to true.
     */
    public void notificationDialogDismissed() {
        AppPreferences.getInstance().setRedirectNotification(null);
    }

    public void initialize() {
        Log.d(TAG, "initialize");
        // Opens the splash screen without a transition animation.
        Intent intent = new Intent(getContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    public void updateUserTracking(int gameID, String tracking) {
        Log.d(TAG, "updateUserTracking: " + tracking);
        // Tracking text is kept per game id by GameDataManager; getUserTrackingData reads the same
        // entry back.
        GameDataManager.getInstance().setUserTrackingDataForGame(gameID, tracking);
    }

    public String getUserTrackingData(int gameID) {
        Log.d(TAG, "getUserTrackingData: " + GameDataManager.getInstance().getUserTackingDataForGame(gameID));
        return GameDataManager.getInstance().getUserTackingDataForGame(gameID);
    }

    public String getColorPrimary() {
        // Each theme getter resolves the current game's theme to an ARGB int, turns it into hex
        // and converts that with ColorUtils.getRGB. Integer.toHexString drops leading zeros, so
        // 0xFF3366CC becomes "ff3366cc".
        return ColorUtils.getRGB(Integer.toHexString(ThemeUtils.getThemeColorPrimary(this, GameDataManager.getInstance().getGameThemeName(GameID, this))));
    }

    public String getColorPrimaryDark() {
        return ColorUtils.getRGB(Integer.toHexString(ThemeUtils.getThemeColorPrimaryDark(this, GameDataManager.getInstance().getGameThemeName(GameID, this))));
    }

    public String getColorAccent() {
        return ColorUtils.getRGB(Integer.toHexString(ThemeUtils.getThemeColorAccent(this, GameDataManager.getInstance().getGameThemeName(GameID, this))));
    }

    public String getColorPrimaryLight() {
        return ColorUtils.getRGB(Integer.toHexString(ThemeUtils.getThemeColorLight(this, GameDataManager.getInstance().getGameThemeName(GameID, this))));
    }

    public String getRightAnsColor() {
        // These answer colors are fixed resources and do not depend on the current game.
        return ColorUtils.getRGB(Integer.toHexString(getResources().getColor(R.color.game_right)));
    }

    public String getWrongAnsColor() {
        return ColorUtils.getRGB(Integer.toHexString(getResources().getColor(R.color.game_wrong)));
    }

    public String getDescendingColor() {
        return ColorUtils.getRGB(Integer.toHexString(getResources().getColor(R.color.game_descending)));
    }

    public String getAscendingColor() {
        return ColorUtils.getRGB(Integer.toHexString(getResources().getColor(R.color.game_ascending)));
    }

    public String getSynonymColor() {
        return ColorUtils.getRGB(Integer.toHexString(getResources().getColor(R.color.game_synonym)));
    }

    public String getAntonymColor() {
        return ColorUtils.getRGB(Integer.toHexString(getResources().getColor(R.color.game_antonym)));
    }

    public String getGameTitle() {
        Log.d(TAG, "getGameTitle: " + GameID);
        return GameDataManager.getInstance().getGameTitle(GameID, this);
    }

    /**
     * Ids are returned as text, "0" when no game is selected.
     */
    public String getGameID() {
        Log.d(TAG, "getGameID: " + GameID);
        return String.valueOf(GameID);
    }

    public String getSectionID() {
        Log.d(TAG, "getSectionID: " + GameID);
        return String.valueOf(SectionID);
    }

    public boolean isShowHowtoPlay() {
        Log.d(TAG, "isShowHowtoPlay: " + showHtp);
        return showHtp;
    }

    public String getOpponentName() {
        // Null when the session is not multiplayer or the match manager was never built.
        if (isMultiplayer) if (multiplayerGameDataManager != null) {
            return multiplayerGameDataManager.getOpponentObject().getUserName();
        }
        return null;
    }

    public String getOpponentProfileUrl() {
        if (isMultiplayer) if (multiplayerGameDataManager != null) {
            return multiplayerGameDataManager.getOpponentObject().getUserPicUrl();
        }
        return null;
    }

    /**
     * Always returns null.
     */
    public String getOpponentScore() {
        return null;
    }

    public String getGameAttemptNumber() {
        Log.d(TAG, "getGameAttemptNumber: gameID " + GameID);
        // The attempt number comes from GameDataManager for the current static GameID.
        return GameDataManager.getInstance().getAttemptNumber(GameID);
    }

    public String getCurrentRoundGameData() {
        // Round data is looked up by the current GameID as text; single-player sessions get null.
        if (isMultiplayer) {
            if (multiplayerGameDataManager != null) {
                String gameData = multiplayerGameDataManager.getCurrentRoundGameData(String.valueOf(GameID));
                Log.d(TAG, "getCurrentRoundGameData: for: " + GameID + " data: " + gameData);
                return gameData;
            }
        }
        Log.d(TAG, "getCurrentRoundGameData: IS NOT MULTIPLAYER");
        return null;
    }

    public void setCurrentRoundGameData(String gameData) {
        Log.d(TAG, "setCurrentRoundGameData: " + gameData);
    }

    /**
     * Multiplayer gives the round's average, or "0" without a manager. A single-player session
     * with no game gives "0"; otherwise it gives the user's own average for the game.
     */
    public String getAverageScore() {
        if (isMultiplayer) {
            if (multiplayerGameDataManager != null) {
                String average = multiplayerGameDataManager.getCurrentRoundAverage(String.valueOf(GameID));
                Log.d(TAG, "getAverageScore:mul for: " + GameID + " data: " + average);
                return average;
            }
            Log.d(TAG, "getAverageScore: no cases found");
            return "0";
        } else if (GameID==0){
            Log.d(TAG, "getAverageScore: no cases found");
            return "0";
        }else {
            Log.d(TAG, "getAverageScore: ");
            return GameDataManager.getInstance().getUserAverageForGame(GameID);
        }
    }

    public void showToast(final String message) {
        // A toast must be shown from the UI thread, and this method can be called from another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Also used by startGameDelayed for unknown games and when setting multiplayer data fails. A
     * multiplayer game returns to its match screen, rebuilt from the serialized match; everything
     * else brings HomeActivity to the front.
     */
    public void gotoHome() {
        gameStarted = false;
        Cocos2dxHelper.setBoolForKey("FROM_LINKS", false);
        if (GameID != 0 && isMultiplayer) {
            Intent intent = new Intent(getContext(), MultiplayerGameActivity.class);
            intent.putExtra("MODE", MultiplayerGameActivity.MODE_LOADFROMSTRING);
            // Relies on checkForMultiplayerGame having built the manager whenever isMultiplayer is
            // true.
            intent.putExtra("MultiplayerGameString", multiplayerGameDataManager.getGameAsString());
            intent.putExtra("MulGameID", multiplayerGameDataManager.getGameID());
            startActivity(intent);
        } else {
            Log.d(TAG, "gotoHome: EXTRA_FROM_COCOS_ACTIVITY : true");
            Intent intent = new Intent(getContext(), HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("FROM_COCOS_ACTIVITY", true);
            startActivity(intent);
        }
    }

    /**
     * A multiplayer game goes back to its intro screen and a single-player game to its game home
     * screen with its ids and category flag. With no game selected, it falls back to gotoHome.
     */
    public void goBack() {
        gameStarted = false;
        Cocos2dxHelper.setBoolForKey("FROM_LINKS", false);
        if (GameID != 0 && isMultiplayer) {
            Log.d(TAG, "goBack: Back press from multiplayer how to play");
            Intent intent = new Intent(this, MultiplayerGameIntroActivity.class);
            intent.putExtra("IsMultiplayer", true);
            intent.putExtra("MultiplayerGameString", multiplayerGameDataManager.getGameAsString());
            intent.putExtra("MulGameID", multiplayerGameDataManager.getGameID());
            Log.e(TAG, "onClick: nextGameId " + GameID);
            intent.putExtra("GAMEID", GameID);
            startActivity(intent);
        } else {
            if (GameID != 0) {
                Log.d(TAG, "goBack: Back pressed from how to play");
                Intent intent = new Intent(this, GameHomeActivity.class);
                intent.putExtra("reveatAtX", 0);
                intent.putExtra("revealAtY", 0);
                intent.putExtra("IsMultiplayer", false);
                intent.putExtra("GAMEID", GameID);
                intent.putExtra("SECTIONID", SectionID);
                intent.putExtra("FROM_GAME_CATEGORY", mFromGameCat);
                startActivity(intent);
            } else {
                gotoHome();
            }
        }
    }

    /**
     * The score screen gets the ids passed in by the engine, not the static ones. isMultiplayer is
     * cleared only after the match is copied into the intent, so later queries act as
     * single-player until new extras arrive.
     */
    public void onGameOver(int totalScore, int gameid, int skillid) {
        Cocos2dxHelper.setBoolForKey("FROM_LINKS", false);
        Log.d(TAG, "onGameOver :" + gameid + " :" + skillid);
        Intent intent = new Intent(getContext(), GameOverActivity.class);
        intent.putExtra("SCORE", totalScore);
        intent.putExtra("GAMEID", gameid);
        intent.putExtra("SECTIONID", skillid);
        intent.putExtra("IsMultiplayer", isMultiplayer);
        if (isMultiplayer) {
            intent.putExtra("MultiplayerGameString", multiplayerGameDataManager.getGameAsString());
            intent.putExtra("MulGameID", multiplayerGameDataManager.getGameID());
        }
        Log.d(TAG, "mFromGameCat :" + mFromGameCat);
        intent.putExtra("FROM_GAME_CATEGORY", mFromGameCat);
        gameStarted = false;
        isMultiplayer = false;
        startActivity(intent);
    }

    /**
     * Walks today's unlock order from preferences and stops at the first game with no completions
     * today. Only if the last game is reached is "all_unlocked_played" logged, with count equal to
     * the list size; for example, three games all played today give count 3.
     */
    public void logStatsEvents() {
        try {
            if (AppPreferences.getInstance().getTodayOrder() != null) {
                Gson gson = new Gson();
                Type type = new TypeToken<UnlockOrderModel>() {
                }.getType();
                UnlockOrderModel todaysGames = gson.fromJson(AppPreferences.getInstance().getTodayOrder(), type);
                for (int a = 0; a < todaysGames.getTodaysOrder().size(); a++) {
                    UserGameStatsModel gameStats = GameStatsDataRepo.getGameStatsData(todaysGames.getTodaysOrder().get(a));

                    if (gameStats.getDailyGameCompletesLinkedHashMap() != null &&
                            gameStats.getDailyGameCompletesLinkedHashMap().containsKey(TimeUtil.getUnixDayNumber())
                            && gameStats.getDailyGameCompletesLinkedHashMap().get(TimeUtil.getUnixDayNumber()) != 0) {
                        if (a == todaysGames.getTodaysOrder().size() - 1) {
                            Bundle params = new Bundle();
                            params.putLong("count", a + 1);
                            mFirebaseAnalytics.logEvent("all_unlocked_played", params);
                        }
                    } else {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, such as bad stored JSON, is reported to Crashlytics, and the rest
            // of the method still runs.
            Crashlytics.log(e.getMessage());
            Log.e(TAG, "Error loading data selectTodaysGames: ", e);
        }
        long interval = FirebaseRemoteConfig.getInstance().getLong("games_played_eventinterval");

        // Sums completes from both stats sources for every known game. The event fires when the
        // total is a multiple of the interval: with an interval of 10, a total of 20 logs it and
        // 21 does not.
        int gamesPlayed = 0;
        List<String> gameIds = new ArrayList<>();
        gameIds.addAll(GameDataManager.getInstance().getGames_map(this).keySet());
        for (String gameId : gameIds) {
            gamesPlayed = (int) (gamesPlayed + GameStatsDataRepo.getGameStatsData(Integer.parseInt(gameId)).getTotal_completes() + GameDataManager.getInstance().getGameStatsData(Integer.parseInt(gameId)).getTotal_completes());
        }

        if (gamesPlayed % interval == 0) {
            Bundle params = new Bundle();
            params.putLong("total_play_count", gamesPlayed);
            mFirebaseAnalytics.logEvent("games_played", params);
        }
        // Retention events are staged 0, then 1, 7 and 30, so each fires once. The checks run in
        // sequence, so one call can log several: first login on day 100 and today day 140 log all
        // three.
        long firstLoginEvent = GameStatsDataRepo.getFirstLogin();
        Log.d(TAG, "logStatsEvents: " + TimeUtil.getUnixDayNumber());
        if (GameStatsDataRepo.getLastAnalyticsType() == 0 && firstLoginEvent < TimeUtil.getUnixDayNumber()) {
            //1 Day Retention complete
            Bundle params = new Bundle();
            params.putLong("total_play_count", GameStatsDataRepo.getAnalyticsCountFortype(1));
            mFirebaseAnalytics.logEvent("retention_1_day", params);
            GameStatsDataRepo.setLastAnalyticsType(1);
        }

        if (GameStatsDataRepo.getLastAnalyticsType() == 1 && firstLoginEvent + 7 < TimeUtil.getUnixDayNumber()) {
            //7 Day Retention complete
            Bundle params = new Bundle();
            params.putLong("total_play_count", GameStatsDataRepo.getAnalyticsCountFortype(7));
            mFirebaseAnalytics.logEvent("retention_7_day", params);
            GameStatsDataRepo.setLastAnalyticsType(7);
        }
        if (GameStatsDataRepo.getLastAnalyticsType() == 7 && firstLoginEvent + 30 < TimeUtil.getUnixDayNumber()) {
            //30 Day Retention complete
            Bundle params = new Bundle();
            params.putLong("total_play_count", GameStatsDataRepo.getAnalyticsCountFortype(30));
            mFirebaseAnalytics.logEvent("retention_30_day", params);
            GameStatsDataRepo.setLastAnalyticsType(30);
        }
    }

    public void openVideoInstruction(int gameID) {
        Log.e(TAG, "openVideoInstruction() called with: gameID = [" + gameID + "]");
    }

    //analytics
    public void postFirebaseAnalyticsEvents(String jsonData) {
        // Analytics events are tied to the signed-in user when there is one.
        if (FirebaseAuth.getInstance().getUid()!=null){
            mFirebaseAnalytics.setUserId(FirebaseAuth.getInstance().getUid());
        }
        String eventName = "";

        Bundle params = new Bundle();
        try {
            // The payload is an object whose keys are event names, each holding an array of {key,
            // value, type} entries. For example,
            // {"game_score":[{"key":"score","value":"42","type":"long"}]} puts score=42 as a long.
            JSONObject jsonObject = new JSONObject(jsonData);
            // Rejected up front, since the do-while loop below would call next() on an empty
            // iterator.
            if (jsonObject.length() == 0) {
                throw new JSONException("Event bundle is empty");
            }
            Iterator<String> iterator = jsonObject.keys();
            // All keys fill one shared bundle, and eventName ends as the last key visited, so only
            // one event is logged per call.
            do {
                eventName = iterator.next();
                JSONArray jsonArray = jsonObject.getJSONArray(eventName);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject childObject = jsonArray.getJSONObject(i);
                    String key = childObject.getString("key");
                    String valueString = childObject.getString("value");
                    String type = childObject.getString("type");

                    switch (type) {
                        case "long":
                            Log.d(TAG, "postFirebaseAnalyticsEvents: " + key + " is long");
                            long valueLong = Long.parseLong(valueString);
                            params.putLong(key, valueLong);
                            break;
                        case "double":
                            Log.d(TAG, "postFirebaseAnalyticsEvents: " + key + " is double");
                            double valueDouble = Double.parseDouble(valueString);
                            params.putDouble(key, valueDouble);
                            break;
                        case "string":
                            Log.d(TAG, "postFirebaseAnalyticsEvents: " + key + " is string");
                            params.putString(key, valueString);
                            break;
                        default:
                            // An unknown type, like a value that fails to parse, ends in the catch
                            // block below.
                            throw new JSONException("Unknown Type");
                    }
                }

            } while (iterator.hasNext());



            // Also rejects payloads whose arrays are all empty.
            if (params.isEmpty()){
                throw new  JSONException("Event bundle is empty");
            }
            if (eventName.equals("game_started")) {
                // document() only creates a reference with a random id; nothing is written, and
                // the id serves as the session id.
                analyticsSessionId = FirebaseFirestore.getInstance().collection("test").document().getId();
                startTime = TimeUtil.getUnixSeconds();
                GameStatsDataRepo gameStatsDataRepo = new GameStatsDataRepo(GameDataManager.getInstance().getUserID());
                GameStatsDataRepo.gameStarted(GameID);

            }
            else
                if (eventName.equals("game_completed") || eventName.equals("game_quit")) {
                GameStatsDataRepo gameStatsDataRepo = new GameStatsDataRepo(GameDataManager.getInstance().getUserID());
                // Duration is the seconds between now and the last "game_started"; with no start
                // seen, the completion is not recorded, and the quit flag is set only for
                // "game_quit".
                if (startTime != 0) {
                    GameStatsDataRepo.gameCompleted(GameID, TimeUtil.getUnixSeconds() - startTime, eventName.equals("game_quit") ? true : false);
                }
                // Stats-based events are checked after every completion or quit.
                logStatsEvents();
            }else
                if (eventName.equals("game_score")){
                // A score event carries the session's start and end time, but only after a
                // "game_started".
                if (startTime!=0) {
                    params.putLong("start_time", startTime);
                    params.putLong("end_time", TimeUtil.getUnixSeconds());
                }
            }
            if (analyticsSessionId !=null){
                params.putString("analytics_session_id", analyticsSessionId);
            }
            Log.d(TAG, "postFireBaseAnalyticsEvents: "+eventName+" Data : "+params.toString());
            mFirebaseAnalytics.logEvent(eventName,params);

        } catch (Exception e) {
            // Whatever was collected is logged with the raw JSON under an error event, so failed
            // payloads can still be seen in analytics.
            params.putString("data_recieved", jsonData);
            mFirebaseAnalytics.logEvent("cocos_eventlog_error", params);
            Log.e(TAG, "postFireBaseAnalyticsEvents: ");
        }
    }

    public void postFirebaseAnalyticsScreen(final String screenName) {
        Log.e("callback", "postFirebaseAnalyticsScreen() called with: screenName = [" + screenName + "]");
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setCurrentScreen is called on the UI thread, so this method can be called from
                // another thread.
                mFirebaseAnalytics.setCurrentScreen(Cocos2DAppActivity.this, screenName, "Kettlemind");
            }
        });
    }

    private void showImmersiveLoader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is created on each call. A previous one still showing is dismissed
                // first, without its dismiss listener, which would stop the new animation, so its
                // own animation is stopped here.
                if (mImmersiveLoadDialog != null) {
                    mImmersiveLoadDialog.setOnDismissListener(null);
                    mImmersiveLoadDialog.dismiss();
                    stopAnimation();
                }
                // A full-screen themed dialog that cannot be cancelled, so the back key does not
                // hide it while the game loads.
                mImmersiveLoadDialog = new Dialog(Cocos2DAppActivity.this, R.style.Theme_App);
                mImmersiveLoadDialog.setCancelable(false);
                mImmersiveLoadDialog.setContentView(R.layout.load_screen_immersive);
                ImmersiveDialog.showImmersiveDialog(mImmersiveLoadDialog, Cocos2DAppActivity.this);
                loadAnimation = new LoadAnimator(mImmersiveLoadDialog.findViewById(R.id.loading_group), getContext());
                mImmersiveLoadDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stopAnimation();
                    }
                });
                mImmersiveLoadDialog.findViewById(R.id.screen_background).setBackgroundColor(getResources().getColor(R.color.background));
                // With a known game, the loader takes that game's primary color; otherwise it
                // keeps its default colors.
                if (GameID != 0) {
                    int primaryColor = ThemeUtils.getThemeColorPrimary(Cocos2DAppActivity.this, GameDataManager.getInstance().getGameThemeName(GameID, Cocos2DAppActivity.this));
                    loadAnimation.setColors(primaryColor, getResources().getColor(R.color.background));
                }
                mImmersiveLoadDialog.show();
            }
        });
    }

    /**
     * Dismissing fires the listener that stops the animation, and clearing the field keeps the
     * next showImmersiveLoader from dismissing it again.
     */
    private void removeLoadScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mImmersiveLoadDialog != null) {
                    mImmersiveLoadDialog.dismiss();
                    mImmersiveLoadDialog = null;
                }
            }
        });
    }

    /**
     * Safe to call repeatedly: once the animator is null, later calls do nothing.
     */
    private void stopAnimation() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadAnimation != null) {
                    loadAnimation.stopAnimation();
                }
                loadAnimation = null;
            }
        });
    }

}
