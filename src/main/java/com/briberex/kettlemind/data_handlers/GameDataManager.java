package com.briberex.kettlemind.data_handlers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.workout.GamesModel;
import com.briberex.kettlemind.workout.SectionsModel;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton hub of the user's data and the game catalog.
 * <ul>
 * <li>User data (identity, profile, Pro expiry, per-game progress) as a {@link UserDataModel},
 * kept in AppPreferences: the signed-in user's under one key, the guest's under another.</li>
 * <li>The game catalog (assets/games_catalog.json): games and skill sections, with locks that
 * open for Pro and free-trial users.</li>
 * <li>Scores, attempts, tracking blob and stats of each game.</li>
 * <li>Pro: a Play purchase granted through {@link #setProSubscription(boolean)} (kept in
 * AppPreferences) or an unexpired expiry time set by a verified referral.</li>
 * <li>Sync of the user document with Firestore (Users/{uid}) through {@link DataSyncManager}.</li>
 * </ul>
 */
public class GameDataManager {

    private static final String TAG = "GameDataManager";
    private static final String USER_DATA_KEY = "KM_USER_DATA";
    private static final String GUEST_DATA_KEY = "KM_GUEST_DATA";
    private static final String PRO_PURCHASE_KEY = "KM_PRO_PURCHASE";
    private static final String PURCHASE_INFO_KEY = "KM_PURCHASE_INFO";
    static final String CATALOG_ASSET = "games_catalog.json";
    static final String DEFAULT_THEME = "Theme_Default_NoActionBar";
    /**
     * Number of most recent scores averaged by getUserAverageForGame.
     */
    private static final int AVERAGE_WINDOW = 5;

    private static GameDataManager mInstance;

    /**
     * Plain Gson, unlike DataSyncManager's, used only for the JSON kept in preferences.
     */
    private final Gson gson = new Gson();
    /**
     * Never null: the constructor's load either assigns a model or leaves this empty one.
     */
    private UserDataModel userDataModel = new UserDataModel();
    private JsonObject catalog;
    /**
     * Guards against overlapping syncs. It is set and cleared under the lock and cleared on every
     * completion path.
     */
    private boolean syncRunning = false;

    /**
     * The catch keeps getInstance from throwing; on failure the empty model stays.
     */
    private GameDataManager() {
        try {
            getUserDataPref();
        } catch (Exception e) {
            Log.e(TAG, "GameDataManager: unable to load user data", e);
        }
    }

    public static synchronized GameDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new GameDataManager();
        }
        return mInstance;
    }

    /**
     * Loads the signed-in user's data from preferences. With no signed-in Firebase user, or no
     * stored data for that user, the guest's data is loaded instead (user id null).
     */
    public synchronized void getUserDataPref() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        UserDataModel stored = null;
        if (user != null) {
            stored = readModel(USER_DATA_KEY);
            // Stored data of another uid, from an earlier account on the device, is ignored, so
            // one account's progress never shows under another.
            if (stored != null && (stored.uid == null || !stored.uid.equals(user.getUid()))) {
                stored = null;
            }
        }
        if (stored == null) {
            stored = readGuestModel();
        }
        userDataModel = stored;
    }

    /**
     * Makes the guest's stored data the current data (to carry it over to a new account).
     */
    public synchronized void getGuestUserDataPref() {
        userDataModel = readGuestModel();
    }

    public synchronized void clearGuestUserDataPref() {
        AppPreferences.getInstance().setUserData(null, GUEST_DATA_KEY);
    }

    public synchronized void saveUserData() {
        ensureModel(userDataModel);
        // The slot follows the uid. Guest play never overwrites the account's stored data, and
        // account data never lands in the guest slot.
        AppPreferences.getInstance().setUserData(gson.toJson(userDataModel),
                userDataModel.uid != null ? USER_DATA_KEY : GUEST_DATA_KEY);
    }

    private UserDataModel readGuestModel() {
        UserDataModel guest = readModel(GUEST_DATA_KEY);
        if (guest == null) {
            guest = new UserDataModel();
        }
        // Ids are cleared even if the stored JSON had them, so saveUserData writes this model back
        // to the guest slot.
        guest.uid = null;
        guest.fbuid = null;
        return guest;
    }

    private UserDataModel readModel(String key) {
        String json = AppPreferences.getInstance().getUserData(key);
        if (json == null) {
            return null;
        }
        try {
            UserDataModel model = gson.fromJson(json, UserDataModel.class);
            // JSON of null gives a null model; ensureModel passes it through and the caller falls
            // back.
            return ensureModel(model);
        } catch (Exception e) {
            Log.e(TAG, "readModel: " + key, e);
            return null;
        }
    }

    /**
     * Fills the parts later code dereferences unchecked: the map, each entry's score lists and
     * stats. Null entries stay as they are.
     */
    private static UserDataModel ensureModel(UserDataModel model) {
        if (model == null) {
            return null;
        }
        if (model.user_game_data == null) {
            model.user_game_data = new HashMap<>();
        }
        for (UserGameDataModel data : model.user_game_data.values()) {
            if (data == null) continue;
            if (data.game_scores == null) data.game_scores = new UserGameScoreModel();
            data.game_scores.ensureLists();
            if (data.game_stats == null) data.game_stats = new UserGameStatsModel();
        }
        return model;
    }

    public synchronized String getUserID() {
        return userDataModel.uid;
    }

    public synchronized String getUserFbuid() {
        return userDataModel.fbuid;
    }

    public synchronized String getUserEmail() {
        return userDataModel.email;
    }

    public synchronized String getUserFirstName() {
        return userDataModel.first_name;
    }

    public synchronized String getUserLastName() {
        return userDataModel.last_name;
    }

    /** Edited profile name (ProfileEditActivity); saved by the caller. */
    public synchronized void setUserName(String firstName, String lastName) {
        userDataModel.first_name = firstName;
        userDataModel.last_name = lastName;
    }

    /** Uploaded profile photo URL (ProfileEditActivity); saved by the caller. */
    public synchronized void setUserPhotoUrl(String photoUrl) {
        userDataModel.photoUrl = photoUrl;
    }

    public synchronized String getUserFullName() {
        String first = userDataModel.first_name == null ? "" : userDataModel.first_name.trim();
        String last = userDataModel.last_name == null ? "" : userDataModel.last_name.trim();
        // Example: first " A ", last null gives "A". Both blank gives null, not "".
        String full = (first + " " + last).trim();
        return full.isEmpty() ? null : full;
    }

    public synchronized String getUserPhotoUrl() {
        return userDataModel.photoUrl;
    }

    /** Avatar shown when the account has no photo. */
    public Integer getDefaultImage() {
        return R.drawable.ic_user;
    }

    /**
     * Copies the signed-in account's missing e-mail/photo into the current user's data (the
     * auth stand-in has no Facebook provider, so a Facebook uid only comes with the stored user
     * document). Ignored for another account's data.
     */
    public synchronized void refreshUserIdentities(FirebaseUser user) {
        // Only data of this very account is touched; guest data (uid null) never is.
        if (user == null || userDataModel.uid == null || !userDataModel.uid.equals(user.getUid())) {
            return;
        }
        // Values already stored win over the account's, so an edited profile is kept.
        if (userDataModel.email == null && user.getEmail() != null) {
            userDataModel.email = user.getEmail();
        }
        if (userDataModel.photoUrl == null && user.getPhotoUrl() != null) {
            userDataModel.photoUrl = user.getPhotoUrl().toString();
        }
        saveUserData();
    }

    public synchronized String getUserDataAsJSON() {
        return gson.toJson(userDataModel);
    }

    /**
     * Replaces the current data with the user document read from Firestore.
     */
    public synchronized void loadUserDataFromSnapshot(DocumentSnapshot snapshot) {
        UserDataModel remote = DataSyncManager.getInstance().fromSnapshot(snapshot);
        if (remote == null) {
            Log.e(TAG, "loadUserDataFromSnapshot: no readable user document");
            return;
        }
        // Users/{uid} is keyed by uid, so the document id stands in for a missing uid field.
        if (remote.uid == null && snapshot != null) {
            remote.uid = snapshot.getId();
        }
        userDataModel = ensureModel(remote);
        // The uid is set here, so this saves to the user slot.
        saveUserData();
    }

    /**
     * JSON of the current user's progress, {gameId: UserGameDataModel}.
     */
    public synchronized String getUserGameData() {
        ensureModel(userDataModel);
        return gson.toJson(userDataModel.user_game_data);
    }

    public synchronized void setUserGameData(Map<String, UserGameDataModel> userGameData) {
        // Copies the map so later changes by the caller do not reach the stored data. A null map
        // gives an empty one.
        userDataModel.user_game_data = userGameData == null ? new HashMap<String, UserGameDataModel>()
                : new HashMap<>(userGameData);
        ensureModel(userDataModel);
        saveUserData();
    }

    /**
     * Starts the data of a newly registered user from the profile form: bundle keys first_name,
     * last_name, email, photoUrl (optional) and uid. No entitlement is carried over.
     */
    public synchronized void createNewUser(FirebaseUser user, Bundle bundle) {
        UserDataModel model = new UserDataModel();
        // Bundle values win. The Firebase user only fills a missing key.
        model.uid = bundle.getString("uid", user != null ? user.getUid() : null);
        model.first_name = bundle.getString("first_name");
        model.last_name = bundle.getString("last_name");
        model.email = bundle.getString("email", user != null ? user.getEmail() : null);
        model.photoUrl = bundle.getString("photoUrl");
        model.created_on = System.currentTimeMillis();
        // A purchase token stored on the device before sign-up goes with the new account.
        model.purchase_info = AppPreferences.getInstance().getUserData(PURCHASE_INFO_KEY);
        userDataModel = ensureModel(model);
        saveUserData();
    }

    public synchronized UserDataModel getUserDataModel() {
        return userDataModel;
    }

    /**
     * Sets the end of a Pro period granted by a verified referral. The time is in ms; a value in
     * seconds (before 1973 read as ms) is converted.
     */
    public synchronized void setExpityTime(long expiryTime) {
        // 100,000,000,000 ms falls early in 1973, so smaller positive values are read as seconds.
        // 1,700,000,000 becomes 1,700,000,000,000 ms, while 1,700,000,000,000 is kept.
        if (expiryTime > 0 && expiryTime < 100000000000L) {
            expiryTime = expiryTime * 1000;
        }
        // Negative values become 0, which isProSubscription reads as no referral period.
        userDataModel.expiry_time = Math.max(0, expiryTime);
        saveUserData();
    }

    public synchronized long getExpiryTimeMills() {
        return userDataModel.expiry_time;
    }

    /**
     * True only for a Play purchase granted through setProSubscription(true), or an expiry time
     * still in the future.
     */
    public synchronized boolean isProSubscription() {
        return isProPurchased() || userDataModel.expiry_time > System.currentTimeMillis();
    }

    /**
     * Grants or revokes the Pro purchase (called by the billing code only).
     */
    public synchronized void setProSubscription(boolean purchased) {
        // Stored as "true" or "false" under one key for the device, not per account.
        AppPreferences.getInstance().setUserData(String.valueOf(purchased), PRO_PURCHASE_KEY);
    }

    private boolean isProPurchased() {
        // Only the exact string "true" counts; a missing value is false.
        return "true".equals(AppPreferences.getInstance().getUserData(PRO_PURCHASE_KEY));
    }

    public synchronized void setPurchaseInfo(String purchaseToken) {
        // The device copy is always written. The user's copy is written only with a uid, so a
        // guest's token waits for createNewUser.
        AppPreferences.getInstance().setUserData(purchaseToken, PURCHASE_INFO_KEY);
        if (userDataModel.uid != null) {
            userDataModel.purchase_info = purchaseToken;
            saveUserData();
        }
    }

    public synchronized String getPurchaseInfo() {
        String token = AppPreferences.getInstance().getUserData(PURCHASE_INFO_KEY);
        // The device copy takes precedence over the one in the user's data.
        return token != null ? token : userDataModel.purchase_info;
    }

    /**
     * Whether the signed-in user's free-trial registration is still to be checked.
     */
    public synchronized boolean doFreeTrialCheck() {
        return userDataModel.free_trial_check && !AppPreferences.getInstance().getDisableFreeTrial()
                && !isProSubscription();
    }

    /** Ads stay on unless Pro was bought (a referral Pro period keeps them). */
    public synchronized boolean canShowAds() {
        // Only a purchase turns ads off. A referral Pro period does not.
        return !isProPurchased();
    }

    public synchronized boolean canShowInterstitials() {
        // Interstitials also stay off during a referral Pro period or the free trial.
        return canShowAds() && !isProSubscription() && !FreeTrialManager.isFreeTrialPeriod();
    }

    /**
     * Loads the local data, then syncs with Firestore when a sync is due.
     */
    public void syncWithFirestore() {
        // Reloading first makes the sync use the current account's stored data.
        getUserDataPref();
        if (DataSyncManager.getInstance().isSyncDue()) {
            forceSyncWithFirestore();
        }
    }

    /**
     * Merges the user document from Firestore into the local data (scores from other devices,
     * the later expiry), moves the local play stats in, and writes the result back.
     */
    public void forceSyncWithFirestore() {
        final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        final String uid;
        synchronized (this) {
            uid = userDataModel.uid;
            // Returns for no signed-in user, guest data, data of another account, or a sync
            // already running.
            if (user == null || uid == null || !uid.equals(user.getUid()) || syncRunning) {
                return;
            }
            syncRunning = true;
        }
        // The lock is not held while the fetch runs. The listener takes it again.
        DataSyncManager.getInstance().fetchDataFromFirestore(user).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                UserDataModel toWrite;
                synchronized (GameDataManager.this) {
                    // This also drops the result when the current data switched to another account
                    // during the fetch.
                    if (!task.isSuccessful() || !uid.equals(userDataModel.uid)) {
                        Log.e(TAG, "forceSyncWithFirestore: fetch failed", task.getException());
                        syncRunning = false;
                        return;
                    }
                    UserDataModel remote = DataSyncManager.getInstance().fromSnapshot(task.getResult());
                    if (remote != null) {
                        // With no remote document, only the local data is written.
                        mergeRemote(ensureModel(remote));
                    }
                    GameStatsDataRepo.moveTotalsInto(uid, userDataModel.user_game_data);
                    saveUserData();
                    // This is the live model, not a copy; the write reads it outside the lock.
                    toWrite = userDataModel;
                }
                DataSyncManager.getInstance().writeUserDocument(toWrite).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> writeTask) {
                        synchronized (GameDataManager.this) {
                            // Cleared whatever the write's outcome, so a later sync can start.
                            syncRunning = false;
                        }
                        if (writeTask.isSuccessful()) {
                            // Only a successful write pushes the next sync a day away. After a
                            // failure the sync stays due and the next game retries it.
                            DataSyncManager.getInstance().resetSynctime();
                        } else {
                            Log.e(TAG, "forceSyncWithFirestore: write failed", writeTask.getException());
                        }
                    }
                });
            }
        });
    }

    private void mergeRemote(UserDataModel remote) {
        UserDataModel local = userDataModel;
        // Local values win; the remote copy only fills gaps.
        if (local.fbuid == null) local.fbuid = remote.fbuid;
        if (local.first_name == null) local.first_name = remote.first_name;
        if (local.last_name == null) local.last_name = remote.last_name;
        if (local.email == null) local.email = remote.email;
        if (local.photoUrl == null) local.photoUrl = remote.photoUrl;
        if (local.purchase_info == null) local.purchase_info = remote.purchase_info;
        // Keeps the earliest creation time; 0 means unknown and never wins.
        if (remote.created_on != 0 && (local.created_on == 0 || remote.created_on < local.created_on)) {
            local.created_on = remote.created_on;
        }
        // The later expiry wins, so a referral period granted on either device is kept.
        local.expiry_time = Math.max(local.expiry_time, remote.expiry_time);
        // Stays on only if both copies still have it; once cleared on one side, it stays cleared.
        local.free_trial_check = local.free_trial_check && remote.free_trial_check;
        for (Map.Entry<String, UserGameDataModel> entry : remote.user_game_data.entrySet()) {
            UserGameDataModel theirs = entry.getValue();
            if (theirs == null) continue;
            UserGameDataModel mine = local.user_game_data.get(entry.getKey());
            if (mine == null) {
                local.user_game_data.put(entry.getKey(), theirs);
                continue;
            }
            // Counters take the maximum, not the sum, so merging the same document twice does not
            // double them. Local 7 and remote 5 give 7.
            mine.attempts = Math.max(mine.attempts, theirs.attempts);
            if (mine.tracking_data == null) mine.tracking_data = theirs.tracking_data;
            // The score and time lists are parallel: index i pairs a score with its time. A
            // "time:score" key keeps a score seen in an earlier sync from being added again.
            Set<String> known = new HashSet<>();
            List<Integer> myScores = mine.game_scores.game_recent_scores;
            List<Long> myTimes = mine.game_scores.game_score_times;
            for (int i = 0; i < myScores.size(); i++) {
                known.add(myTimes.get(i) + ":" + myScores.get(i));
            }
            List<Integer> theirScores = theirs.game_scores.game_recent_scores;
            List<Long> theirTimes = theirs.game_scores.game_score_times;
            for (int i = 0; i < theirScores.size(); i++) {
                if (!known.contains(theirTimes.get(i) + ":" + theirScores.get(i))) {
                    mine.game_scores.addScore(theirScores.get(i), theirTimes.get(i));
                }
            }
            mine.game_stats.total_starts = Math.max(mine.game_stats.total_starts, theirs.game_stats.total_starts);
            mine.game_stats.total_completes = Math.max(mine.game_stats.total_completes, theirs.game_stats.total_completes);
            mine.game_stats.total_quits = Math.max(mine.game_stats.total_quits, theirs.game_stats.total_quits);
            mine.game_stats.total_duration_sec = Math.max(mine.game_stats.total_duration_sec, theirs.game_stats.total_duration_sec);
            mine.game_stats.last_played_sec = Math.max(mine.game_stats.last_played_sec, theirs.game_stats.last_played_sec);
        }
    }

    private synchronized JsonObject getCatalog(Context context) {
        // The catalog is cached once read. A failed read leaves it null, so the next call tries
        // again.
        if (catalog != null) {
            return catalog;
        }
        // A null context falls back to the application.
        Context ctx = context != null ? context : KettleMindApplication.getInstance();
        try {
            InputStream in = ctx.getAssets().open(CATALOG_ASSET);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append('\n');
            }
            reader.close();
            catalog = JsonParser.parseString(builder.toString()).getAsJsonObject();
        } catch (Exception e) {
            Log.e(TAG, "getCatalog: unable to read " + CATALOG_ASSET, e);
        }
        return catalog;
    }

    /**
     * The games of the catalog by id, in catalog order. New objects on each call (callers change
     * plays_left). Locked games are open for Pro and free-trial users.
     */
    public LinkedHashMap<String, GamesModel> getGames_map(Context context) {
        LinkedHashMap<String, GamesModel> map = new LinkedHashMap<>();
        JsonObject cat = getCatalog(context);
        if (cat == null || !cat.has("games")) {
            return map;
        }
        // Checked once per call, so a change of Pro or trial state shows on the next call.
        boolean unlocked = isProSubscription() || FreeTrialManager.isFreeTrialPeriod();
        for (JsonElement element : cat.getAsJsonArray("games")) {
            GamesModel model = gson.fromJson(element, GamesModel.class);
            if (unlocked) {
                model.is_locked = false;
            }
            // Always starts at 0; callers set the real count.
            model.plays_left = 0;
            // A repeated game_id replaces the earlier entry but keeps its first position, as
            // LinkedHashMap does on re-put.
            map.put(String.valueOf(model.game_id), model);
        }
        return map;
    }

    /**
     * The skill sections of the catalog by skill id, in catalog order. New objects on each call.
     */
    public LinkedHashMap<String, SectionsModel> getSections_map(Context context) {
        LinkedHashMap<String, SectionsModel> map = new LinkedHashMap<>();
        JsonObject cat = getCatalog(context);
        if (cat == null || !cat.has("sections")) {
            return map;
        }
        for (JsonElement element : cat.getAsJsonArray("sections")) {
            SectionsModel model = gson.fromJson(element, SectionsModel.class);
            if (model.games_list == null) {
                // A missing list becomes empty, so callers can iterate without a null check.
                model.games_list = new int[0];
            }
            map.put(String.valueOf(model.skill_id), model);
        }
        return map;
    }

    private JsonObject catalogGame(Context context, int gameId) {
        return catalogEntry(context, "games", "game_id", gameId);
    }

    private JsonObject catalogSection(Context context, int skillId) {
        return catalogEntry(context, "sections", "skill_id", skillId);
    }

    /** The entry of the catalog's list whose id field has that value, or null. */
    private JsonObject catalogEntry(Context context, String list, String idField, int id) {
        JsonObject cat = getCatalog(context);
        if (cat == null || !cat.has(list)) {
            return null;
        }
        for (JsonElement element : cat.getAsJsonArray(list)) {
            JsonObject entry = element.getAsJsonObject();
            // The first entry with a matching id wins.
            if (entry.has(idField) && entry.get(idField).getAsInt() == id) {
                return entry;
            }
        }
        return null;
    }

    public boolean isGameDefined(Context context, int gameId) {
        return catalogGame(context, gameId) != null;
    }

    public boolean isSkillDefined(Context context, int skillId) {
        return catalogSection(context, skillId) != null;
    }

    public String getGameTitle(int gameId, Context context) {
        JsonObject game = catalogGame(context, gameId);
        // "" for an unknown game or a game without a title.
        return game != null && game.has("game_title") ? game.get("game_title").getAsString() : "";
    }

    /**
     * Name of the style of the game's skill (its section's theme_noaction).
     */
    public String getGameThemeName(int gameId, Context context) {
        JsonObject game = catalogGame(context, gameId);
        if (game != null && game.has("skill_id")) {
            JsonObject section = catalogSection(context, game.get("skill_id").getAsInt());
            if (section != null && section.has("theme_noaction")) {
                return section.get("theme_noaction").getAsString();
            }
        }
        // Any missing link, whether game, skill_id, section or theme, falls back to the default
        // style.
        return DEFAULT_THEME;
    }

    /** Reference score of a game (catalog max_score), the score that counts as 100. */
    int getGameMaxScore(Context context, int gameId) {
        JsonObject game = catalogGame(context, gameId);
        // A zero or negative max_score is ignored, so a division by this value never sees 0.
        if (game != null && game.has("max_score") && game.get("max_score").getAsInt() > 0) {
            return game.get("max_score").getAsInt();
        }
        return 1000;
    }

    private UserGameDataModel gameData(int gameId, boolean create) {
        ensureModel(userDataModel);
        String key = String.valueOf(gameId);
        UserGameDataModel data = userDataModel.user_game_data.get(key);
        // Only write paths create an entry; read paths pass false, so looking at a game never adds
        // one.
        if (data == null && create) {
            data = new UserGameDataModel();
            data.game_id = gameId;
            userDataModel.user_game_data.put(key, data);
        }
        return data;
    }

    /**
     * Records one finished single-player game: score with its time, attempt count, then saves and
     * syncs when a sync is due.
     */
    public void updateGameScore(Context context, int gameId, int score) {
        synchronized (this) {
            UserGameDataModel data = gameData(gameId, true);
            // Score and time are added together to keep the parallel lists paired.
            data.game_scores.addScore(score, System.currentTimeMillis());
            data.attempts++;
            saveUserData();
        }
        // Counted outside the lock toward SYNC_AFTER_GAMES. Guests count too, but only a user with
        // a uid syncs.
        DataSyncManager.getInstance().gamePlayed();
        // Called outside the lock; forceSyncWithFirestore takes it itself.
        if (getUserID() != null && DataSyncManager.getInstance().isSyncDue()) {
            forceSyncWithFirestore();
        }
    }

    /** Number of the attempt about to be played (previous attempts + 1). */
    public synchronized String getAttemptNumber(int gameId) {
        UserGameDataModel data = gameData(gameId, false);
        // Four previous attempts give "5"; a game never played gives "1".
        return String.valueOf(data == null ? 1 : data.attempts + 1);
    }

    /** Average of the user's recent scores in the game, "0" with none. */
    public synchronized String getUserAverageForGame(int gameId) {
        UserGameDataModel data = gameData(gameId, false);
        if (data == null) {
            return "0";
        }
        // Rounded to the nearest whole number, so an average of 812.6 gives "813".
        return String.valueOf(Math.round(data.game_scores.getRecentAverage(AVERAGE_WINDOW)));
    }

    public synchronized void setUserTrackingDataForGame(int gameId, String tracking) {
        gameData(gameId, true).tracking_data = tracking;
        saveUserData();
    }

    /** The engine's tracking blob for the game, "" when none was stored. */
    public synchronized String getUserTackingDataForGame(int gameId) {
        UserGameDataModel data = gameData(gameId, false);
        return data == null || data.tracking_data == null ? "" : data.tracking_data;
    }

    /** Play stats of the game merged into the user's data at sync (never null). */
    public synchronized UserGameStatsModel getGameStatsData(int gameId) {
        UserGameDataModel data = gameData(gameId, false);
        // For an unknown game the new object is not stored, so changes to it are lost.
        return data == null || data.game_stats == null ? new UserGameStatsModel() : data.game_stats;
    }

    /** Copy of the scores of a game, null when it has none. */
    synchronized UserGameScoreModel getScoresForGame(int gameId) {
        UserGameDataModel data = gameData(gameId, false);
        if (data == null || data.game_scores == null) {
            return null;
        }
        // A copy, so the caller cannot change the stored lists.
        UserGameScoreModel copy = new UserGameScoreModel();
        copy.game_recent_scores.addAll(data.game_scores.game_recent_scores);
        copy.game_score_times.addAll(data.game_scores.game_score_times);
        copy.top_scores.addAll(data.game_scores.top_scores);
        return copy;
    }

    public GameScoreStatsDataProvider getStatsDataProvider(Context context) {
        return new GameScoreStatsDataProvider(context);
    }
}
