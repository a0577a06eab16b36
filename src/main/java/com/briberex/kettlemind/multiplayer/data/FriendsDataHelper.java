package com.briberex.kettlemind.multiplayer.data;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.UserFriendModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps the signed-in user's friends (people they played with, one document per friend under
 * Users/{uid}/Friends/{friendUid}) in memory, reloads them from Firestore on request, filters them
 * by name and saves new opponents as friends. Results go to one FriendsDataListener.
 */
public class FriendsDataHelper {

    /**
     * Log tag shared by every message from this class.
     */
    private static final String TAG = "FriendsDataHelper";
    /**
     * One shared helper, so every screen reads the same cached list.
     */
    private static FriendsDataHelper instance;

    private ArrayList<UserFriendModel> friendsList = new ArrayList<>();
    // The user the cached list belongs to; a different user drops the cache.
    private String listOwner;
    private FriendsDataListener listener;

    private FriendsDataHelper() {
    }

    /**
     * Synchronized so two threads calling first at once cannot create two instances.
     */
    public static synchronized FriendsDataHelper getInstance() {
        if (instance == null) {
            instance = new FriendsDataHelper();
        }
        return instance;
    }

    /**
     * Sets the listener and starts loading the list, so the listener hears of the result.
     */
    public void setCustomObjectListener(FriendsDataListener listener) {
        this.listener = listener;
        // Setting a listener always starts a Firestore read, even when the cache is already
        // current.
        forceRefreshData();
    }

    public void removeListener() {
        listener = null;
    }

    public ArrayList<UserFriendModel> getFriendsList() {
        // Checked first so a list loaded for another user is never handed out.
        checkOwner();
        // A copy of the list, so callers cannot add to or remove from the cache; the friend
        // objects themselves are shared.
        return new ArrayList<>(friendsList);
    }

    /**
     * The friends whose name contains the query, ignoring case. An empty query gives every
     * friend.
     */
    public ArrayList<UserFriendModel> filterList(String query) {
        checkOwner();
        ArrayList<UserFriendModel> result = new ArrayList<>();
        // Trimmed, so a query of only spaces acts as empty. Both sides are lowercased with the
        // same locale.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.getDefault());
        for (UserFriendModel friend : friendsList) {
            // A friend with a null name only appears for an empty query.
            if (q.isEmpty() || (friend.getName() != null && friend.getName().toLowerCase(Locale.getDefault()).contains(q))) {
                result.add(friend);
            }
        }
        return result;
    }

    /**
     * Reloads the list from Firestore. With no signed-in user there is nothing to load and the
     * listener gets unableToRefresh.
     */
    public void forceRefreshData() {
        // Final and captured by the callback, so the list is recorded as belonging to the user the
        // read was started for.
        final String uid = GameDataManager.getInstance().getUserID();
        if (uid == null) {
            friendsList.clear();
            listOwner = null;
            if (listener != null) listener.unableToRefresh();
            return;
        }
        FirebaseFirestore.getInstance().collection("Users/" + uid + "/Friends").get()
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot snapshots) {
                        ArrayList<UserFriendModel> loaded = new ArrayList<>();
                        if (snapshots != null) {
                            for (DocumentSnapshot document : snapshots.getDocuments()) {
                                try {
                                    UserFriendModel friend = document.toObject(UserFriendModel.class);
                                    if (friend != null) {
                                        // A document without a uid field gets its document id,
                                        // which by the path layout is the friend's uid.
                                        if (friend.getUid() == null) friend.setUid(document.getId());
                                        loaded.add(friend);
                                    }
                                } catch (Exception e) {
                                    // One bad document is logged and skipped; the others still
                                    // load.
                                    Log.e(TAG, "onSuccess: bad friend document " + document.getId(), e);
                                }
                            }
                        }
                        // The loaded list replaces the cache as a whole; entries are not merged.
                        friendsList = loaded;
                        listOwner = uid;
                        if (listener != null) listener.onDataLoaded();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.e(TAG, "forceRefreshData: ", e);
                // On failure the cached list and its owner are left as they were.
                if (listener != null) listener.onFailed();
            }
        });
    }

    /**
     * Saves an opponent as a friend of the signed-in user, and adds them to the cached list.
     * Nothing is saved without a signed-in user, for the bot, or for the user themself.
     */
    public void addToFirestoreFriends(UserFriendModel friend) {
        String uid = GameDataManager.getInstance().getUserID();
        // Also skips a friend with no uid, since the uid is the document id in the path.
        if (uid == null || friend == null || friend.getUid() == null || friend.isBot() || friend.getUid().equals(uid)) {
            return;
        }
        // Done before changing the list, so a friend is never added to another user's cached list.
        checkOwner();
        boolean known = false;
        // Keeps one entry per uid: a known friend is replaced in place, not added twice.
        for (int i = 0; i < friendsList.size(); i++) {
            if (friend.getUid().equals(friendsList.get(i).getUid())) {
                friendsList.set(i, friend);
                known = true;
                break;
            }
        }
        if (!known) friendsList.add(friend);
        listOwner = uid;
        // The cache is changed before the write; a failed write is only logged and the entry stays
        // in the cache.
        FirebaseFirestore.getInstance().document("Users/" + uid + "/Friends/" + friend.getUid()).set(friend)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(TAG, "addToFirestoreFriends: ", e);
                    }
                });
    }

    /**
     * Empties the cache when no one is signed in or the signed-in user differs from the list's
     * owner.
     */
    private void checkOwner() {
        String uid = GameDataManager.getInstance().getUserID();
        if (uid == null || !uid.equals(listOwner)) {
            friendsList.clear();
            listOwner = uid;
        }
    }

    public interface FriendsDataListener {
        void onDataLoaded();

        void onFailed();

        void unableToRefresh();
    }
}
