/*
 * Keeps per-game play counters for one selected user in a static map cached from AppPreferences,
 * shared by every instance and every static call. Each constructor call, and each moveTotalsInto
 * call, switches that selection. load() reads the user's JSON into the map once. Each counter
 * update mutates the cached model and then writes the whole map back through save(). The sync path
 * adds the totals into the user's game data and zeroes them here, so a sync that runs again does
 * not count the same plays twice.
 */
package com.briberex.kettlemind.data_handlers;

import android.util.Log;

import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.TimeUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Local per-user game play statistics (starts, completes, quits, time played, completes per day)
 * and the retention-analytics state. The constructor selects the user; the static methods work on
 * the selected user's data, kept in AppPreferences (user stats data under the user id, or "guest").
 * Totals are moved into the user's data (GameDataManager) at each Firestore sync; the per-day
 * completes stay here for the analytics.
 */
public class GameStatsDataRepo {

    private static final String TAG = "GameStatsDataRepo";
    private static final String GUEST = "guest";
    private static final String FIRST_LOGIN = "_first_login";
    private static final String LAST_TYPE = "_last_type";

    /**
     * Key of the selected user. The per-user stats JSON and the analytics preference keys are both
     * derived from it.
     */
    private static String userKey = GUEST;
    /**
     * Cache for the selected user; null means it is not loaded yet. It is keyed by the game id as
     * a string, which is the same key form userGameData uses in moveTotalsInto.
     */
    private static Map<String, UserGameStatsModel> statsMap;

    public GameStatsDataRepo(String userId) {
        select(userId);
    }

    private static synchronized void select(String userId) {
        String key = userId == null ? GUEST : userId;
        // The cache is dropped only when the user changes, so selecting the same user again keeps
        // unsaved in-memory models and does not re-read preferences.
        if (!key.equals(userKey) || statsMap == null) {
            userKey = key;
            statsMap = null;
        }
        load();
    }

    private static synchronized void load() {
        if (statsMap != null) {
            return;
        }
        // The map is assigned before parsing, so bad or unreadable JSON leaves an empty map rather
        // than null. A later save() then overwrites the stored data with that map.
        statsMap = new HashMap<>();
        try {
            String json = AppPreferences.getInstance().getUserStatsData(userKey);
            if (json != null) {
                Type type = new TypeToken<HashMap<String, UserGameStatsModel>>() {
                }.getType();
                Map<String, UserGameStatsModel> stored = new Gson().fromJson(json, type);
                if (stored != null) {
                    statsMap.putAll(stored);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "load: ", e);
        }
        // Records today's unix day as the first-use day, once per user key. A value already stored
        // is never replaced.
        if (AppPreferences.getInstance().getUserAnalyticsData(userKey + FIRST_LOGIN) == null) {
            AppPreferences.getInstance().setUserAnalyticsData(String.valueOf(TimeUtil.getUnixDayNumber()), userKey + FIRST_LOGIN);
        }
    }

    private static synchronized void save() {
        // The whole map is serialized on every save, including entries that statsFor created and
        // never changed.
        AppPreferences.getInstance().setUserStatsData(new Gson().toJson(statsMap), userKey);
    }

    private static synchronized UserGameStatsModel statsFor(int gameId) {
        // Creates and caches an empty model for an unknown game, and repairs a null per-day map.
        // Callers can then increment fields and put into daily_game_completes without null checks.
        load();
        UserGameStatsModel model = statsMap.get(String.valueOf(gameId));
        if (model == null) {
            model = new UserGameStatsModel();
            statsMap.put(String.valueOf(gameId), model);
        }
        if (model.daily_game_completes == null) {
            model.daily_game_completes = new java.util.LinkedHashMap<>();
        }
        return model;
    }

    /**
     * Never null: a game with no record gives empty stats.
     */
    public static synchronized UserGameStatsModel getGameStatsData(int gameId) {
        // The returned model is the cached instance itself, so any change a caller makes to it is
        // written by the next save().
        return statsFor(gameId);
    }

    /** Unix day of the first use on this device by the selected user. */
    public static synchronized long getFirstLogin() {
        load();
        try {
            // A missing or non-numeric value falls back to today without storing it.
            return Long.parseLong(AppPreferences.getInstance().getUserAnalyticsData(userKey + FIRST_LOGIN));
        } catch (Exception e) {
            return TimeUtil.getUnixDayNumber();
        }
    }

    public static synchronized int getLastAnalyticsType() {
        try {
            String value = AppPreferences.getInstance().getUserAnalyticsData(userKey + LAST_TYPE);
            // A missing or unparsable stored type reads as 0.
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    public static synchronized void setLastAnalyticsType(int type) {
        AppPreferences.getInstance().setUserAnalyticsData(String.valueOf(type), userKey + LAST_TYPE);
    }

    /**
     * Games completed over the last given number of days (today included), all games together.
     */
    public static synchronized long getAnalyticsCountFortype(int days) {
        load();
        long today = TimeUtil.getUnixDayNumber();
        long count = 0;
        for (UserGameStatsModel model : statsMap.values()) {
            if (model.daily_game_completes == null) continue;
            for (Map.Entry<Long, Integer> entry : model.daily_game_completes.entrySet()) {
                // The window is (today - days, today]. For example, with today = 100 and days = 7,
                // days 94 through 100 are counted. With days = 0 nothing is counted.
                if (entry.getKey() > today - days && entry.getKey() <= today && entry.getValue() != null) {
                    count += entry.getValue();
                }
            }
        }
        return count;
    }

    public static synchronized void gameStarted(int gameId) {
        UserGameStatsModel model = statsFor(gameId);
        model.total_starts++;
        model.last_played_sec = System.currentTimeMillis() / 1000;
        save();
    }

    public static synchronized void gameCompleted(int gameId, long durationSec, boolean quit) {
        UserGameStatsModel model = statsFor(gameId);
        if (quit) {
            // A quit adds to total_quits only and leaves the per-day completes untouched, so the
            // analytics count completed games only.
            model.total_quits++;
        } else {
            model.total_completes++;
            long today = TimeUtil.getUnixDayNumber();
            Integer todayCount = model.daily_game_completes.get(today);
            model.daily_game_completes.put(today, todayCount == null ? 1 : todayCount + 1);
        }
        // Durations of zero or less are ignored rather than subtracted.
        if (durationSec > 0) {
            model.total_duration_sec += durationSec;
        }
        model.last_played_sec = System.currentTimeMillis() / 1000;
        save();
    }

    /**
     * Moves the totals of the given user's local stats into that user's game data (added to what
     * is already there) and clears them here, keeping the per-day completes. Used at sync time.
     */
    static synchronized void moveTotalsInto(String userId, Map<String, UserGameDataModel> userGameData) {
        // Switches the selected user for all later static calls, not only for this merge.
        select(userId);
        boolean changed = false;
        for (Map.Entry<String, UserGameStatsModel> entry : statsMap.entrySet()) {
            UserGameStatsModel local = entry.getValue();
            // Entries with no pending totals are skipped. They neither create an entry in
            // userGameData nor mark the data as changed.
            if (local.total_starts == 0 && local.total_completes == 0 && local.total_quits == 0
                    && local.total_duration_sec == 0) {
                continue;
            }
            UserGameDataModel data = userGameData.get(entry.getKey());
            if (data == null) {
                data = new UserGameDataModel();
                try {
                    // If the key is not numeric, game_id keeps its default value and the entry is
                    // still added under that key.
                    data.game_id = Integer.parseInt(entry.getKey());
                } catch (NumberFormatException ignored) {
                }
                userGameData.put(entry.getKey(), data);
            }
            if (data.game_stats == null) {
                data.game_stats = new UserGameStatsModel();
            }
            data.game_stats.total_starts += local.total_starts;
            data.game_stats.total_completes += local.total_completes;
            data.game_stats.total_quits += local.total_quits;
            data.game_stats.total_duration_sec += local.total_duration_sec;
            // last_played_sec is merged by taking the later value and is not reset here.
            // daily_game_completes is not touched either.
            data.game_stats.last_played_sec = Math.max(data.game_stats.last_played_sec, local.last_played_sec);
            local.total_starts = 0;
            local.total_completes = 0;
            local.total_quits = 0;
            local.total_duration_sec = 0;
            changed = true;
        }
        // Nothing is written when no entry had pending totals.
        if (changed) {
            save();
        }
    }
}
