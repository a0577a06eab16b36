/*
 * Keeps a persisted set of multiplayer game ids in a private SharedPreferences file.
 * addToMulNotificationsList adds an id and removeFromMulNotification drops one and then clears
 * that game's status-bar notifications. Both methods are synchronized on the class, so two calls
 * cannot interleave their read-copy-write of the set. Both return early on a null id or when no
 * application instance exists yet.
 */
package com.briberex.kettlemind.fcm;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.briberex.kettlemind.KettleMindApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps the ids of multiplayer games that have an unread notification, persisted across
 * sessions. Opening a game removes its id and clears its notification from the status bar.
 */
public class NotificationHelper {

    private static final String TAG = "NotificationHelper";
    private static final String PREFERENCE_FILE = "KM_NOTIFICATIONS";
    private static final String KEY_MUL_NOTIFICATIONS = "MUL_NOTIFICATIONS";

    private NotificationHelper() {
    }

    public static synchronized void addToMulNotificationsList(String gameID) {
        if (gameID == null) return;
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return;
        // Copied into a new set because the instance returned by getStringSet must not be
        // modified, and storing a different instance makes the change persist.
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_MUL_NOTIFICATIONS, new HashSet<String>()));
        ids.add(gameID);
        // apply writes asynchronously, so the caller does not wait for the disk.
        prefs.edit().putStringSet(KEY_MUL_NOTIFICATIONS, ids).apply();
    }

    public static synchronized void removeFromMulNotification(String gameID) {
        if (gameID == null) return;
        SharedPreferences prefs = getPrefs();
        if (prefs == null) return;
        Set<String> ids = new HashSet<>(prefs.getStringSet(KEY_MUL_NOTIFICATIONS, new HashSet<String>()));
        // Only writes when the id was actually in the set.
        if (ids.remove(gameID)) {
            prefs.edit().putStringSet(KEY_MUL_NOTIFICATIONS, ids).apply();
        }
        // Runs even when the id was not stored, so a notification posted for the game is still
        // cleared.
        cancelNotifications(gameID);
    }

    /**
     * Multiplayer notifications are posted with the game id as their tag.
     */
    private static void cancelNotifications(String gameID) {
        // getActiveNotifications needs API 23; on older systems the notifications are left in
        // place.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        try {
            NotificationManager manager = (NotificationManager) KettleMindApplication.getInstance()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) return;
            for (StatusBarNotification notification : manager.getActiveNotifications()) {
                // Every active notification tagged with this game id is cancelled, so several
                // posts for one game all go.
                if (gameID.equals(notification.getTag())) {
                    manager.cancel(notification.getTag(), notification.getId());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "cancelNotifications: ", e);
        }
    }

    private static SharedPreferences getPrefs() {
        // Before the application instance exists there is no context, so callers get null and skip
        // the update.
        if (KettleMindApplication.getInstance() == null) return null;
        return KettleMindApplication.getInstance().getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
    }
}
