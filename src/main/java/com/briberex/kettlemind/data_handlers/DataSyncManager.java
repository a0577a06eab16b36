package com.briberex.kettlemind.data_handlers;

import android.util.Log;

import com.briberex.kettlemind.preferences.AppPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads and writes the user document Users/{uid} and the Facebook id map FacebookIdMap/{fbuid}
 * in Firestore, and keeps the sync schedule (next sync time, games played since the last sync)
 * in AppPreferences.
 */
public class DataSyncManager {

    private static final String TAG = "DataSyncManager";
    static final String USERS = "Users";
    static final String FACEBOOK_MAP = "FacebookIdMap";
    /** A sync is due a day after the last one, or after this many games. */
    static final long SYNC_INTERVAL_MS = 24L * 60 * 60 * 1000;
    static final int SYNC_AFTER_GAMES = 5;

    private static DataSyncManager mInstance;
    /**
     * LONG_OR_DOUBLE makes whole numbers in a Map<String, Object> come out as Long, not Double.
     * Without it, toMap would send ids and ms times to Firestore as doubles.
     */
    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    private DataSyncManager() {
    }

    public static synchronized DataSyncManager getInstance() {
        if (mInstance == null) {
            mInstance = new DataSyncManager();
        }
        return mInstance;
    }

    /**
     * Reads the user's document. The task fails when no user is given.
     */
    public Task<DocumentSnapshot> fetchDataFromFirestore(FirebaseUser user) {
        if (user == null) {
            // Failing the task instead of throwing lets callers handle every outcome in one
            // listener.
            return Tasks.forException(new IllegalStateException("No signed-in user"));
        }
        return FirebaseFirestore.getInstance().collection(USERS).document(user.getUid()).get();
    }

    /**
     * Local data has just been replaced by the server copy: the next sync is a full interval away.
     */
    public void resetSynctime() {
        // After this, both conditions of isSyncDue are false, until a day passes or
        // SYNC_AFTER_GAMES more games are played.
        AppPreferences.getInstance().setNextSyncAfter(System.currentTimeMillis() + SYNC_INTERVAL_MS);
        AppPreferences.getInstance().setGamesAfterLastSync(0);
    }

    public Task<Void> createFacebookMap(String fbuid, Map<String, Object> mapData) {
        return FirebaseFirestore.getInstance().collection(FACEBOOK_MAP).document(fbuid).set(mapData);
    }

    /**
     * Writes the new user document and the Facebook id map in one batch.
     */
    public Task<Void> createNewUserDocumentFirestoreBatch(UserDataModel userDataModel, Map<String, Object> mapData) {
        if (userDataModel == null || userDataModel.uid == null) {
            return Tasks.forException(new IllegalStateException("User has no uid"));
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        WriteBatch batch = db.batch();
        // set replaces the whole document; fields absent from the map are removed.
        batch.set(db.collection(USERS).document(userDataModel.uid), toMap(userDataModel));
        // Without an fbuid only the user document is written, and mapData is ignored.
        if (userDataModel.fbuid != null) {
            batch.set(db.collection(FACEBOOK_MAP).document(userDataModel.fbuid), mapData);
        }
        // Firestore commits a batch atomically, so the two documents are written together or not
        // at all.
        return batch.commit();
    }

    public Task<Void> createNewUserDocumentFirestore(UserDataModel userDataModel) {
        return writeUserDocument(userDataModel);
    }

    /**
     * Replaces Users/{uid} with the given data (sub-collections are not touched).
     */
    Task<Void> writeUserDocument(UserDataModel userDataModel) {
        if (userDataModel == null || userDataModel.uid == null) {
            return Tasks.forException(new IllegalStateException("User has no uid"));
        }
        DocumentReference ref = FirebaseFirestore.getInstance().collection(USERS).document(userDataModel.uid);
        return ref.set(toMap(userDataModel));
    }

    /**
     * The sync is due once the interval has passed or enough games were played since the last one.
     */
    boolean isSyncDue() {
        // Either condition is enough. For example, five games an hour after the last sync make it
        // due.
        return System.currentTimeMillis() >= AppPreferences.getInstance().getNextSyncAfter()
                || AppPreferences.getInstance().getGamesAfterLastSync() >= SYNC_AFTER_GAMES;
    }

    void gamePlayed() {
        AppPreferences.getInstance().setGamesAfterLastSync(AppPreferences.getInstance().getGamesAfterLastSync() + 1);
    }

    /**
     * Builds the model from a document's fields; null when the document is missing or unreadable.
     */
    UserDataModel fromSnapshot(DocumentSnapshot snapshot) {
        if (snapshot == null || !snapshot.exists() || snapshot.getData() == null) {
            return null;
        }
        try {
            // A field whose type does not fit the model throws. The catch turns that into null, as
            // for a missing document.
            return gson.fromJson(gson.toJsonTree(snapshot.getData()), UserDataModel.class);
        } catch (Exception e) {
            Log.e(TAG, "fromSnapshot: ", e);
            return null;
        }
    }

    private Map<String, Object> toMap(UserDataModel userDataModel) {
        // This stamps last_modified on the caller's model itself, not only on the returned map.
        userDataModel.last_modified = System.currentTimeMillis();
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        // The JSON round trip keys the map by model field names. Gson leaves out null fields by
        // default, so they are dropped from the written document.
        return gson.fromJson(gson.toJson(userDataModel), type);
    }
}
