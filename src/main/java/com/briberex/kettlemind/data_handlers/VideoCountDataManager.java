package com.briberex.kettlemind.data_handlers;

import android.util.Log;

import com.briberex.kettlemind.preferences.AppPreferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Play credits of one user (or the guest when the id is null), per game: earned by watching a
 * rewarded video for a locked game and spent by playing it. Kept in AppPreferences as JSON
 * {gameId: count}.
 */
public class VideoCountDataManager {

    private static final String TAG = "VideoCountDataManager";
    private static final String KEY_PREFIX = "REWARDVIDEO_CREDITS_";

    private final String key;
    private final Map<String, Integer> counts = new HashMap<>();

    public VideoCountDataManager(String userId) {
        // Each user and the guest have their own key, so credits earned as a guest are not seen
        // after sign-in.
        key = KEY_PREFIX + (userId == null ? "guest" : userId);
        // Stored JSON that cannot be read is logged and leaves the counts empty, so every game
        // reads 0 credits.
        try {
            String json = AppPreferences.getInstance().getRewardVideoCount(key);
            if (json != null) {
                Type type = new TypeToken<HashMap<String, Integer>>() {
                }.getType();
                Map<String, Integer> stored = new Gson().fromJson(json, type);
                if (stored != null) {
                    counts.putAll(stored);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "VideoCountDataManager: ", e);
        }
    }

    public int getCountForGame(String gameId) {
        Integer count = counts.get(gameId);
        // A game that was never stored has 0 credits.
        return count == null ? 0 : count;
    }

    /**
     * Spends one credit of the game, if it has any.
     */
    public void reduceCount(String gameId) {
        int count = getCountForGame(gameId);
        // The count never goes below 0; with no credits left, nothing is written.
        if (count > 0) {
            counts.put(gameId, count - 1);
            save();
        }
    }

    /**
     * Adds credits earned by a watched rewarded video.
     */
    void addCount(String gameId, int credits) {
        // Zero or negative credits are ignored, so this method can never lower a count.
        if (credits <= 0) {
            return;
        }
        counts.put(gameId, getCountForGame(gameId) + credits);
        save();
    }

    private void save() {
        // The whole map is written each time, replacing the stored JSON under this user's key.
        AppPreferences.getInstance().setRewardVideoCount(new Gson().toJson(counts), key);
    }
}
