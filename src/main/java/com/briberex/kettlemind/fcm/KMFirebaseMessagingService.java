/*
 * Receives Firebase Cloud Messaging data messages and turns each one into either a listener
 * callback or a system notification, chosen by the "type" data key. processMessage reads the
 * common keys, downloads any image, icon and large-image URLs into bitmaps, stores the deep link
 * in a field, and then dispatches: "1" multiplayer, "2" big text, "3" big picture, "4" custom
 * layout with an action button, "5" custom image layout, and "11" referral. The builder methods
 * read the deepLink and color fields, so those fields carry state from processMessage and the
 * color parsers into the builders. The color fields also keep their values across later messages.
 * New notifications take ids from nextNotificationId so they sit beside the ones already showing,
 * and onMessageReceived catches and logs any exception thrown while a message is processed.
 */
package com.briberex.kettlemind.fcm;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.KettleMindApplication;
import com.briberex.kettlemind.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class KMFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Public type values. The switch in processMessage compares against string literals, sending
     * "1" to sendMultiplayerNotification and "2" to largeTextNotification.
     */
    public static String TYPE_MULTIPLAYER = "1";
    public static String TYPE_PLAYSTOREREDIRECT = "2";
    /**
     * Log tag used by every Log call in this class.
     */
    private String TAG = "KMFirebaseMessagingService_";
    /**
     * Keys looked up in the message's data map.
     */
    private static final String TYPE = "type";
    private static final String TEXT = "text";
    private static final String ICON = "icon";
    private static final String ACTIONTEXT = "actiontext";
    private static final String TITLE = "title";
    private static final String LARGETEXT = "bigtext";
    private static final String IMAGE = "image";
    private static final String DEEPLINK = "deeplink";
    private static final String COLORS = "colors";
    private static final String LARGEIMAGE = "largeimage";
    /**
     * Set by processMessage for every message that has a type, and null when the key is absent.
     * The builders read it to choose between an ACTION_VIEW intent on that URI and
     * KMNotifActivity.
     */
    private String deepLink;
    /**
     * Default colors as strings for Color.parseColor. getActionData and getCustomNotiData
     * overwrite them from the message, and because they are instance fields the new values stay
     * for later messages handled by the same service instance. A message that lists fewer colors
     * therefore reuses earlier values instead of these defaults.
     */
    private String background = "#ffffff";
    private String textColor = "#000000";
    private String actionBackground = "#ffffff";
    private String actionTextColor = "#111111";


    /**
     * An interface which provides a way to communicate to lower activities that a new multiplayer notification
     * has arrived.
     */
    public interface FirebaseNotificationListener {
        /**
         * Called from sendMultiplayerNotification with the "tag" value as the challenge id, the
         * signed-in user's uid, the "opponentname" value, and whether the message is a result
         * rather than a new challenge.
         */
        void onNewMultiplayerNotification(String challengeID, String receiverID, String challengerName, boolean isGameResult);

        /**
         * Called for type "11" in the foreground with the "title", "body" and "to" values, the
         * parsed expiry (0 when "expiryTime" does not parse) and the parsed reward.
         */
        void onReferralNotification(String title, String body, String from, long exiprtyTime, int reward);
    }


    /**
     * Static, so one listener is shared by every instance of this service. While it is null, no
     * callbacks are made, and a foreground multiplayer message then produces nothing at all.
     */
    private static FirebaseNotificationListener notificationListener;

    /**
     * Replaces any earlier listener; passing null turns the callbacks off.
     */
    public static void setListener(FirebaseNotificationListener listener) {
        notificationListener = listener;
    }


    /**
     * A message with no data map or no "type" value is ignored, and so is a type no case matches.
     * Every URL present is downloaded before the switch, whatever the type, so even a type "1"
     * message with an "image" key fetches that image.
     */
    private void processMessage(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() != null && remoteMessage.getData().get(TYPE) != null) {
            String type = remoteMessage.getData().get(TYPE);
            String title = remoteMessage.getData().get(TITLE);
            String text = remoteMessage.getData().get(TEXT);
            // Assigned even when null, so a deep link from an earlier message never carries over
            // to this one.
            deepLink = remoteMessage.getData().get(DEEPLINK);
            String iconUrl = remoteMessage.getData().get(ICON);
            String colors = remoteMessage.getData().get(COLORS);
            String imageUrl = remoteMessage.getData().get(IMAGE);
            String largeImageUrl = remoteMessage.getData().get(LARGEIMAGE);
            Bitmap imageBitmap = null;
            Bitmap largeImageBitmap = null;
            Bitmap iconBitmap = null;
            // Each download blocks until it finishes. A failed download leaves its bitmap null,
            // which largeImageNotification rejects by throwing.
            if (imageUrl != null) {
                imageBitmap = getBitmapfromUrl(imageUrl);
            }
            if (iconUrl != null) {
                iconBitmap = getBitmapfromUrl(iconUrl);
            }
            if (largeImageUrl != null) {
                largeImageBitmap = getBitmapfromUrl(largeImageUrl);
            }
            Log.d(TAG, "Message Notification type: " + type);
            // Switch on a String compares with equals, so the type must match one of these
            // literals exactly, including case and with no spaces.
            switch (type) {
                case "1":
                    String gameID = remoteMessage.getData().get("tag");
                    String uid = remoteMessage.getData().get("to");
                    String name = remoteMessage.getData().get("opponentname");
                    // If the "isResult" key is absent, equals throws a NullPointerException, which
                    // onMessageReceived catches, so no notification appears. Any value other than
                    // exactly "true" counts as a challenge.
                    boolean isResult = remoteMessage.getData().get("isResult").equals("true");


                    sendMultiplayerNotification(gameID, uid, name, isResult);


                    break;
                case "2":
                    // The "icon" bitmap becomes the large icon. largeTextNotification throws when
                    // the title, the text or "bigtext" is absent.
                    String bodyString = remoteMessage.getData().get(LARGETEXT);
                    largeTextNotification(title, text, bodyString, iconBitmap);
                    break;
                case "3":

                    // Uses only the "largeimage" download. If that download failed, the bitmap is
                    // null and the call throws.
                    largeImageNotification(title, text, largeImageBitmap);

                    break;
                case "4":
                    // Type "4" uses the "image" bitmap as the background, the "icon" bitmap as the
                    // icon, an optional button label, and up to four colors.
                    String actionText = remoteMessage.getData().get(ACTIONTEXT);
                    getActionData(text, actionText, imageBitmap, iconBitmap, colors);
                    break;
                case "5":
                    // Type "5" uses the text, the "image" bitmap and up to two colors.
                    getCustomNotiData(text, imageBitmap, colors);
                    break;
                case "11":
                    String referalFromId = remoteMessage.getData().get("to");
                    String referalBody = remoteMessage.getData().get("body");
                    String referalTitle = remoteMessage.getData().get("title");
                    long expiryTime = 0;
                    try {
                        // Long.parseLong throws NumberFormatException for a null or non-numeric
                        // value. In that case expiryTime stays 0 and processing continues.
                        expiryTime = Long.parseLong(remoteMessage.getData().get("expiryTime"));
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "processMessage: ", e);
                        e.printStackTrace();
                    }
                    // Logged before the reward is parsed, so the event is recorded even when a bad
                    // reward then ends this branch.
                    FirebaseAnalytics.getInstance(this).logEvent("referreal_converted", new Bundle());
                    // Not guarded like expiryTime: an absent or non-numeric reward throws out to
                    // onMessageReceived, and no callback or notification follows.
                    int reward = Integer.parseInt(remoteMessage.getData().get("reward"));
                    KettleMindApplication application = (KettleMindApplication) getApplication();
                    // The callback is used only while the app state is FOREGROUND and a listener
                    // is set. Otherwise a notification that opens KMNotifActivity is built, and it
                    // is posted only if the "to" value equals the signed-in user's uid.
                    if (application.getAppState() == KettleMindApplication.FOREGROUND && notificationListener != null) {
                        notificationListener.onReferralNotification(referalTitle, referalBody, referalFromId, expiryTime, reward);
                    } else {
                        // The request code is the id the notification is about to receive, so
                        // FLAG_UPDATE_CURRENT cannot overwrite the intent of a notification that
                        // is already showing.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, nextNotificationId(), new Intent(this, KMNotifActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
                        sendNotification(referalFromId, pendingIntent, referalTitle, referalBody, "referral_channel", "Referrals");
                    }


            }
        }

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived: ");
        // Every exception from processMessage is caught and logged here, including
        // NullPointerExceptions from absent keys and IllegalArgumentExceptions from unreadable
        // colors. One bad message therefore ends only its own processing.
        try {
            processMessage(remoteMessage);
        } catch (Exception e) {
            Log.e(TAG, "onMessageReceived: ", e);
            e.printStackTrace();
        }

    }


    /**
     * Reads the "_"-separated colors and shows a custom notification with an optional action button.
     *
     * @param textMessage String
     */
    private void getActionData(String textMessage, String actionText, Bitmap image, Bitmap bitmapIcon, String colors) {

        // Starts empty so that a null colors string leaves all four color fields unchanged.
        String[] colorsStringArray = new String[0];

        if (colors != null) {
            colorsStringArray = colors.split("_");
        }
        // Checked after the split but before any field changes, so a null text leaves the colors
        // as they were.
        Objects.requireNonNull(textMessage, "Parameters cannot be null");
        // Colors fill the fields by position. For example, "#202020_#ffffff" sets background and
        // textColor, while actionBackground and actionTextColor keep their current values. Also,
        // "#202020_" gives only one element, because split drops trailing empty strings.
        if (colorsStringArray.length >= 1) {
            background = colorsStringArray[0];
        }
        if (colorsStringArray.length >= 2) {
            textColor = colorsStringArray[1];
        }
        if (colorsStringArray.length >= 3) {
            actionBackground = colorsStringArray[2];
        }
        if (colorsStringArray.length >= 4) {
            actionTextColor = colorsStringArray[3];
        }
        // Color.parseColor throws IllegalArgumentException for a string it cannot read, which ends
        // the message before anything is posted.
        Log.d(TAG, "getActionData: Color.parseColor(background); : " + Color.parseColor(background));
        // The message text is passed as the title parameter. A null actionText keeps the action
        // button hidden.
        customIconNotification(textMessage, image, bitmapIcon, actionText, Color.parseColor(background), Color.parseColor(textColor), Color.parseColor(actionBackground), Color.parseColor(actionTextColor));
    }

    /**
     * Reads the "_"-separated colors and shows a custom image notification.
     *
     * @param textMessage String
     */
    private void getCustomNotiData(String textMessage, Bitmap image, String colors) {

        // Only background and textColor are read here; the action colors are left untouched.
        String[] colorsStringArray = new String[0];

        if (colors != null) {
            colorsStringArray = colors.split("_");
        }
        Objects.requireNonNull(textMessage, "Parameters cannot be null");
        if (colorsStringArray.length >= 1) {
            background = colorsStringArray[0];
        }
        if (colorsStringArray.length >= 2) {
            textColor = colorsStringArray[1];
        }
        customImageNotification(textMessage, image, Color.parseColor(background), Color.parseColor(textColor));
        Log.d(TAG, "getActionData: Color.parseColor(background); : " + Color.parseColor(background));
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String title) {
        Intent intent = new Intent(this, HomeActivity.class);
        // Request code 0 and notification id 0 are fixed, so each call replaces the intent and
        // notification from this method's previous call. FLAG_ONE_SHOT lets the intent fire only
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The channel id comes from a string resource. Creating a channel whose id already exists
        // keeps that channel's existing importance.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);
        // On API 21 and above, the accent color is set and a drawable small icon replaces the
        // mipmap icon set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.km_primary)).setSmallIcon(R.drawable.ic_logo_notification);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Main Channel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

    }


    /**
     * Handles a message only for the signed-in recipient. With app state FOREGROUND it calls the
     * listener, if one is set, and returns without posting. With BACKGROUND it calls the listener
     * and also posts. Any other state only posts.
     */
    private void sendMultiplayerNotification(String gameID, String toUid, String name, boolean isResult) {

        // A signed-out user, or a toUid that differs from the current uid, discards the message
        // before it is recorded. A null toUid throws at equals.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            if (!toUid.equals(FirebaseAuth.getInstance().getCurrentUser().getUid())) {
                Log.d(TAG, "onMessageReceived: Notification discarded!");
                return;
            }
        } else {
            Log.d(TAG, "onMessageReceived: Notification discarded!");
            return;
        }

        // Recorded before the app-state check, so every accepted game id is passed on whether or
        // not a notification is posted.
        NotificationHelper.addToMulNotificationsList(gameID);


        KettleMindApplication application = (KettleMindApplication) getApplication();
        if (application.getAppState() == KettleMindApplication.FOREGROUND) {

            Log.d(TAG, "sendNotification: KettleMindApplication.FOREGROUND");
            if (notificationListener != null) {
                notificationListener.onNewMultiplayerNotification(gameID, FirebaseAuth.getInstance().getCurrentUser().getUid(), name, isResult);
            }
            return;

        } else if (application.getAppState() == KettleMindApplication.BACKGROUND) {


            Log.d(TAG, "sendNotification: KettleMindApplication.BACKGROUND");
            if (notificationListener != null) {
                notificationListener.onNewMultiplayerNotification(gameID, FirebaseAuth.getInstance().getCurrentUser().getUid(), name, isResult);
            }

        }


        // The result wording is the default. A false isResult switches both the message and the
        // title to the challenge strings, and both messages are formatted with the opponent name.
        String message = getApplication().getResources().getString(R.string.multiplayer_result_notif_message, name);
        String title = getApplication().getResources().getString(R.string.multiplayer_results);
        if (!isResult) {
            message = getApplication().getResources().getString(R.string.multiplayer_challenge_notif_message, name);

            title = getApplication().getResources().getString(R.string.new_challeneg);
        }
        Log.d(TAG, "sendNotification: KettleMindApplication.CLOSED");
        Intent intent = new Intent(this, KMNotifActivity.class);
        // These extras tell KMNotifActivity which game and which user the tap refers to.
        intent.putExtra("ModeInt", 1);
        intent.putExtra("MulGameID", gameID);
        intent.putExtra("EXTRA_MULUSERID_STR", toUid);
        // The game ID gives each game's notification an intent of its own; FLAG_UPDATE_CURRENT
        // only refreshes that game's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, gameID.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "multiplayer_channel";

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.km_primary)).setSmallIcon(R.drawable.ic_logo_notification);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Multiplayer",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The notification id is one above the highest id showing. With ids 1 and 2 active, this
        // one gets id 3, so it sits beside them instead of replacing one. On API 23 and below
        // the id stays 0, so each new one replaces the last.
        int notificationId = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Log.d(TAG, "sendNotification: " + notificationManager.getActiveNotifications().length);
            notificationId = nextNotificationId();
        }
        if (FirebaseAuth.getInstance().getCurrentUser() != null && toUid != null && toUid.equals(FirebaseAuth.getInstance().getUid())) {

            // The tag is the game ID, so the pair (gameID, id) identifies this notification.
            // The receiver check is repeated here with FirebaseAuth.getUid() before posting.
            notificationManager.notify(gameID, notificationId, notificationBuilder.build());
        }

    }

    /**
     * Reads this process's importance through getMyMemoryState. Returns true for foreground or
     * visible importance; any lower importance, such as a process running only a service, gives
     * false.
     */
    public boolean foregrounded() {

        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(appProcessInfo);
        return (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
    }

    @Override
    public void onNewToken(String token) {
        // The refreshed token is passed to registerInstanceId only while a user is signed in; when
        // signed out, this method does not pass it on.
        super.onNewToken(token);
        Log.e(TAG, "onTokenRefresh: ");
        ServerFunctionsImpl serverFunctions = new ServerFunctionsImpl();
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            serverFunctions.registerInstanceId(token);


    }


    /**
     * The id the next notification is posted with (one above the highest id showing, so no showing
     * notification has it; 0 up to API 23), used as its intent's request code so each
     * notification keeps its own intent.
     */
    private int nextNotificationId() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int id = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // The active list includes this app's tagged notifications too, such as multiplayer
            // ones tagged with a game id. An active id of Integer.MAX_VALUE plus one wraps to
            // Integer.MIN_VALUE, so Math.max leaves id unchanged for it.
            for (StatusBarNotification showing : notificationManager.getActiveNotifications()) {
                id = Math.max(id, showing.getId() + 1);
            }
        }
        return id;
    }

    /**
     * Posts only when uid matches the signed-in user. The id is nextNotificationId(), as in
     * sendMultiplayerNotification.
     */
    private void sendNotification(String uid, PendingIntent pendingIntent, String title, String message, String channelId, String channelName) {
        // The channel id and name come from the caller; the referral branch passes
        // "referral_channel" and "Referrals".
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(getResources().getColor(R.color.km_primary)).setSmallIcon(R.drawable.ic_logo_notification);
        }
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        int notificationId = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            notificationId = nextNotificationId();
        }
        // getUid().equals(uid) makes a null uid fail the check instead of throwing, so nothing is
        // posted for it.
        if (FirebaseAuth.getInstance().getCurrentUser() != null && FirebaseAuth.getInstance().getCurrentUser().getUid().equals(uid)) {
            notificationManager.notify(notificationId, notificationBuilder.build());

        }
    }

    /**
     * The collapsed view gets the background color, the background image, a colored HTML title and
     * an optional icon. The expanded view gets the title, the optional icon and an optional
     * colored action button.
     */
    private void customIconNotification(String title, Bitmap collapsedImage, Bitmap bitmapIcon, String actionText, Integer background, Integer textColor, int actionBackground, int actionTextColor) {
        RemoteViews collapsedView = new
                RemoteViews(getPackageName(),
                R.layout.notification_small);
        // setInt calls setBackgroundColor by name on the layout's view, passing the parsed color
        // int; the Integer argument is unboxed.
        collapsedView.setInt(R.id.ll_back, "setBackgroundColor", background);
        // The icon is hidden by default and made visible below only when a bitmap was downloaded.
        collapsedView.setViewVisibility(R.id.iv_icon, View.GONE);
        collapsedView.setTextViewText(R.id.tv_title_noti,
                Html.fromHtml(title));
        collapsedView.setImageViewBitmap(R.id.iv_back, collapsedImage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above, the title is parsed again with FROM_HTML_MODE_LEGACY and
            // replaces the text set just above; older versions keep the single-argument parse.
            collapsedView.setTextViewText(R.id.tv_title_noti, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        }
        collapsedView.setTextColor(R.id.tv_title_noti,
                textColor);
        if (bitmapIcon != null) {
            collapsedView.setViewVisibility(R.id.iv_icon, View.VISIBLE);
            collapsedView.setImageViewBitmap(R.id.iv_icon, bitmapIcon);
        }
        RemoteViews expandedView = new
                RemoteViews(getPackageName(),
                R.layout.notification_large);
        expandedView.setTextViewText(R.id.tv_title_noti,
                Html.fromHtml(title));
        expandedView.setViewVisibility(R.id.iv_icon, View.GONE);
        expandedView.setViewVisibility(R.id.bt_action, View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            expandedView.setTextViewText(R.id.tv_title_noti, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        }
        if (bitmapIcon != null) {
            expandedView.setImageViewBitmap(R.id.iv_icon, bitmapIcon);
            expandedView.setViewVisibility(R.id.iv_icon, View.VISIBLE);
        }
        // The button stays hidden when actionText is null, and its colors are applied only when a
        // label is present.
        if (actionText != null) {
            expandedView.setInt(R.id.bt_action, "setBackgroundColor", actionBackground);
            expandedView.setTextViewText(R.id.bt_action, actionText);
            expandedView.setTextColor(R.id.bt_action, actionTextColor);
            expandedView.setViewVisibility(R.id.bt_action, View.VISIBLE);
        }
        expandedView.setImageViewBitmap(R.id.iv_back, collapsedImage);
        expandedView.setImageViewBitmap(R.id.iv_icon, bitmapIcon);
        expandedView.setTextColor(R.id.tv_title_noti, textColor);
        // setContent and setCustomContentView both set the collapsed view; the expanded view is
        // shown when the user expands the notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "image_channel")
                        .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                        .setContent(collapsedView)
                        .setCustomContentView(collapsedView)
                        .setCustomBigContentView(expandedView)
                        .setAutoCancel(true);
        Intent notifIntent = new Intent(this, KMNotifActivity.class);
        // The request code is the id this notification will be posted with, so FLAG_UPDATE_CURRENT
        // does not replace another showing notification's intent. With a deep link, a tap starts
        // an activity that handles ACTION_VIEW on that URI; without one, it opens KMNotifActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, nextNotificationId()
                , deepLink != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)) : notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d(TAG, "largeTextNotification:deeplink " + deepLink);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //If on Oreo then notification required a notification channel.
            NotificationChannel channel = new NotificationChannel("image_channel", "Multiplayer", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        int notificationId = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Log.d(TAG, "sendNotification: " + notificationManager.getActiveNotifications().length);
            notificationId = nextNotificationId();
        }

        // Posted without a tag, so only the id tells it apart from the others.
        notificationManager.notify(notificationId, mBuilder.build());

    }

    /**
     * The collapsed view gets a background color, a background image and a colored HTML title. The
     * expanded view gets only the image.
     */
    private void customImageNotification(String title, Bitmap collapsedImage, Integer background, Integer textColor) {
        Log.d(TAG, "customIconNotification: ");
        RemoteViews collapsedView = new
                RemoteViews(getPackageName(),
                R.layout.notification_custom_small);
        collapsedView.setInt(R.id.ll_back, "setBackgroundColor", background);
        collapsedView.setImageViewBitmap(R.id.iv_custom_background, collapsedImage);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            collapsedView.setTextViewText(R.id.tv_title_custom_noti, Html.fromHtml(title, Html.FROM_HTML_MODE_LEGACY));
        } else {
            collapsedView.setTextViewText(R.id.tv_title_custom_noti, Html.fromHtml(title));
        }
        collapsedView.setTextColor(R.id.tv_title_custom_noti, textColor);
        RemoteViews expandedView = new
                RemoteViews(getPackageName(),
                R.layout.notification_custom_large);
        // No title, text color or background color is set on the expanded view.
        expandedView.setImageViewBitmap(R.id.iv_custom_background, collapsedImage);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "image_channel")
                        .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                        .setContent(collapsedView)
                        .setCustomContentView(collapsedView)
                        .setCustomBigContentView(expandedView)
                        .setAutoCancel(true);
        Intent notifIntent = new Intent(this, KMNotifActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, nextNotificationId()
                , deepLink != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)) : notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d(TAG, "largeTextNotification:deeplink " + deepLink);
        mBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //If on Oreo then notification required a notification channel.
            NotificationChannel channel = new NotificationChannel("image_channel", "Multiplayer", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        int notificationId = 0;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Log.d(TAG, "sendNotification: " + notificationManager.getActiveNotifications().length);
            notificationId = nextNotificationId();
        }

        notificationManager.notify(notificationId, mBuilder.build());

    }

    private void largeTextNotification(String title, String message, String bodyString, Bitmap icon) {
        // A null title, message or body throws here and is caught in onMessageReceived. The icon
        // may be null.
        if (title == null || message == null || bodyString == null) {
            throw new NullPointerException("Parameters cannot be null");
        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "image_channel")
                            .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setLargeIcon(icon)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(bodyString));
            Intent notifIntent = new Intent(this, KMNotifActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, nextNotificationId()
                    , deepLink != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)) : notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(TAG, "largeTextNotification:deeplink " + deepLink);
            mBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //If on Oreo then notification required a notification channel.
                NotificationChannel channel = new NotificationChannel("image_channel", "Multiplayer", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            int notificationId = 0;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Log.d(TAG, "sendNotification: " + notificationManager.getActiveNotifications().length);
                notificationId = nextNotificationId();
            }

            notificationManager.notify(notificationId, mBuilder.build());

        }

    }


    /**
     * Downloads synchronously on the calling thread. Any exception, such as a malformed URL or a
     * failed connection, returns null, and decodeStream also returns null for data it cannot
     * decode.
     */
    public Bitmap getBitmapfromUrl(String imageUrl) {

        try {
            URL url = null;
            Log.e(TAG, "getBitmapfromUrl imageUrl : " + imageUrl);
            url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
            return null;

        }

    }


    private void largeImageNotification(String title, String message, Bitmap image) {
        // The bitmap is required because it is both the large icon and the big picture. If it is
        // null, this throws and nothing is posted.
        if (title == null || message == null || image == null) {
            throw new NullPointerException("Parameters cannot be null");
        } else {
            // The image appears as the large icon while collapsed. bigLargeIcon(null) removes that
            // icon in the expanded view, so the picture is not shown twice there.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this, "image_channel")
                            .setSmallIcon(R.mipmap.ic_km_status_bar_icon)
                            .setContentTitle(title)
                            .setContentText(message)
                            .setLargeIcon(image)
                            .setAutoCancel(true)

                            .setStyle(new NotificationCompat.BigPictureStyle()
                                    .bigPicture(image)
                                    .bigLargeIcon(null));
            Intent notifIntent = new Intent(this, KMNotifActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, nextNotificationId()
                    , deepLink != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)) : notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Log.d(TAG, "largeTextNotification:deeplink " + deepLink);
            mBuilder.setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //If on Oreo then notification required a notification channel.
                NotificationChannel channel = new NotificationChannel("image_channel", "Multiplayer", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            int notificationId = 0;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                Log.d(TAG, "sendNotification: " + notificationManager.getActiveNotifications().length);
                notificationId = nextNotificationId();
            }

            notificationManager.notify(notificationId, mBuilder.build());

        }

    }
}
