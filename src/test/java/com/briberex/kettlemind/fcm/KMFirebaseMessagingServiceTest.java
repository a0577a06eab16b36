/*
 * Feeds data messages to KMFirebaseMessagingService and checks the results: posted notifications,
 * dialogs over HomeActivity, the badge view, and the KM_NOTIFICATIONS set of pending challenge
 * tags. The push helper creates a new service for each message, calls onMessageReceived and idles.
 * The "type" key picks the handling: 1 for challenges and results, 2 to 5 for promotion styles, 11
 * for referrals. Messages to the signed-in uid show in the app while it is in the foreground, and
 * as notifications after AppDriver.toBackground. Tests that need an image start a local HTTP
 * server, which tearDown stops, and one test checks that onNewToken calls the server only when a
 * user is signed in.
 */
package com.briberex.kettlemind.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.SplashActivity;
import com.briberex.kettlemind.multiplayer.MultiplayerGameActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class KMFirebaseMessagingServiceTest {

    /**
     * Stays null unless serveImage ran, so tearDown stops only a server that was started.
     */
    private HttpServer images;
    /**
     * Address of the served PNG, including the port the system picked.
     */
    private String imageUrl;

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        if (images != null) {
            images.stop(0);
        }
    }

    @Test
    public void challengeInTheForegroundShowsTheDialogAndBadgeUntilTheBoardIsOpened() {
        HomeActivity home = AuthSteps.signUp("ana@mail.example", "ana", "Tester");
        // Two foreground challenges post no notification but record their tags and show the badge.
        // The latest dialog still names Bo, so the second challenge did not replace the first
        // dialog.
        push("type", "1", "tag", "game42", "to", uid(), "opponentname", "Bo", "isResult", "false");
        push("type", "1", "tag", "game43", "to", uid(), "opponentname", "Cy", "isResult", "false");

        assertTrue(notifications().isEmpty());
        assertTrue(pending().contains("game42"));
        assertNotNull(home.findViewById(R.id.notifications_badgeview));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bo has challenged you to a match.", ((TextView) dialog.findViewById(R.id.filler_message)).getText().toString());

        // The primary button clears the badge and starts the board for game42. Starting that board
        // is what removes game42 from the pending set.
        dialog.findViewById(R.id.bt_dialog_primary).performClick();
        AppDriver.idle();
        assertNull(home.findViewById(R.id.notifications_badgeview));
        Intent board = AppDriver.nextStarted();
        assertEquals(MultiplayerGameActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("game42", board.getStringExtra("MulGameID"));
        AppDriver.start(board);
        assertFalse(pending().contains("game42"));
    }

    @Test
    public void resultInTheBackgroundPostsANotificationWhoseTapOpensTheBoard() throws Exception {
        HomeActivity home = AuthSteps.signUp("ana@mail.example", "ana", "Tester");
        // Sent to the background before any push, so the challenge and the result post
        // notifications instead of showing dialogs.
        AppDriver.toBackground();
        serveImage();
        push("type", "3", "title", "New game", "text", "Try it", "largeimage", imageUrl);
        push("type", "1", "tag", "game7", "to", uid(), "opponentname", "Bo", "isResult", "true");
        push("type", "1", "tag", "game8", "to", uid(), "opponentname", "Cy", "isResult", "false");

        assertNotNull(home.findViewById(R.id.notifications_badgeview));
        List<Notification> posted = notifications();
        // Three notifications: the promotion, the game7 result and the game8 challenge.
        assertEquals(3, posted.size());
        // Each notification keeps its own tap.
        assertFalse(shadowOf(find(posted, "New game").contentIntent).getSavedIntent().hasExtra("MulGameID"));
        Notification notification = find(posted, "Multiplayer results");
        assertEquals("multiplayer_channel", notification.getChannelId());
        assertEquals("Multiplayer results", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bo has finished your match. See the result.", notification.extras.getString(Notification.EXTRA_TEXT));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KMNotifActivity.class.getName(), tap.getComponent().getClassName());
        // The tap's two starts are read one per call; the test expects the board intent first and
        // HomeActivity second.
        AppDriver.start(tap);
        // Home with the board above it.
        Intent board = AppDriver.nextStarted();
        assertEquals(HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
        assertEquals(MultiplayerGameActivity.class.getName(), board.getComponent().getClassName());
        assertEquals("game7", board.getStringExtra("MulGameID"));
        AppDriver.start(board);
        assertFalse(pending().contains("game7"));
        // The game8 challenge is still posted as "New challenge"; find throws if it is missing, so
        // no assert is needed.
        find(notifications(), "New challenge");
    }

    @Test
    public void promotionsPostTheirNotificationsOpeningTheirLinkOrTheApp() throws Exception {
        serveImage();
        // Types 2 and 3 carry titles, with big text plus a deep link and a big picture from the
        // served image. Types 4 and 5 carry no title and use custom layouts.
        push("type", "2", "title", "Sale", "text", "Half price", "bigtext", "Half price on Pro today",
                "deeplink", "kettlemind://open/sale");
        push("type", "3", "title", "New game", "text", "Try it", "largeimage", imageUrl);
        push("type", "4", "text", "Spring <b>sale</b>", "actiontext", "Open", "image", imageUrl,
                "colors", "#112233_#ffffff_#ff0000_#000000");
        push("type", "5", "text", "Weekly report", "image", imageUrl);

        List<Notification> posted = notifications();
        assertEquals(4, posted.size());
        for (Notification notification : posted) {
            assertEquals("image_channel", notification.getChannelId());
        }
        Notification bigText = find(posted, "Sale");
        assertEquals("Half price on Pro today", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent link = shadowOf(bigText.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("kettlemind://open/sale", link.getDataString());

        Notification bigPicture = find(posted, "New game");
        assertNotNull(bigPicture.extras.getParcelable(Notification.EXTRA_PICTURE));
        Intent open = shadowOf(bigPicture.contentIntent).getSavedIntent();
        assertEquals(KMNotifActivity.class.getName(), open.getComponent().getClassName());
        // A promotion with no deep link opens KMNotifActivity, which is expected to start
        // SplashActivity.
        AppDriver.start(open);
        assertEquals(SplashActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        Context context = RuntimeEnvironment.getApplication();
        int custom = 0;
        for (Notification notification : posted) {
            // Skips notifications with no custom expanded view or with a title, leaving only the
            // untitled custom ones from types 4 and 5.
            if (notification.bigContentView == null || notification.extras.getString(Notification.EXTRA_TITLE) != null) {
                continue;
            }
            custom++;
            // Inflates the RemoteViews into a throwaway parent so its views can be read.
            View expanded = notification.bigContentView.apply(context, new FrameLayout(context));
            if (notification.bigContentView.getLayoutId() == R.layout.notification_large) {
                // toString drops any styling, so the pushed text with its markup is expected to
                // read as plain "Spring sale".
                assertEquals("Spring sale", ((TextView) expanded.findViewById(R.id.tv_title_noti)).getText().toString());
                assertEquals(View.VISIBLE, expanded.findViewById(R.id.bt_action).getVisibility());
            } else {
                // The other custom notification uses the custom small layout collapsed and the
                // custom large layout expanded.
                assertEquals(R.layout.notification_custom_large, notification.bigContentView.getLayoutId());
                assertEquals(R.layout.notification_custom_small, notification.contentView.getLayoutId());
            }
        }
        // Exactly two custom notifications, one for type 4 and one for type 5.
        assertEquals(2, custom);
    }

    @Test
    public void aNewPromotionLeavesTheOnesStillShowingAfterAnEarlierIsDismissed() {
        push("type", "2", "title", "Sale", "text", "Half price", "bigtext", "Half price on Pro today");
        push("type", "2", "title", "Quiz", "text", "New quiz", "bigtext", "A new quiz is out");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if ("Sale".equals(shown.getNotification().extras.getString(Notification.EXTRA_TITLE))) {
                // Dismisses only Sale by tag and id, as a user swipe would, leaving Quiz showing.
                manager.cancel(shown.getTag(), shown.getId());
            }
        }
        push("type", "2", "title", "Tips", "text", "Three tips", "bigtext", "Three tips for today");

        // Two remain, Quiz and Tips, so the new promotion must not take the place of the one still
        // showing.
        assertEquals(2, notifications().size());
        find(notifications(), "Quiz");
        find(notifications(), "Tips");
    }

    @Test
    public void referralConvertedGoesToHomeInTheForegroundOrPostsANotification() {
        HomeActivity home = AuthSteps.signUp("ana@mail.example", "ana", "Tester");
        // In the foreground, a referral with reward "1" shows the reward dialog and posts nothing.
        // In the background, one with reward "0" posts on referral_channel and opens
        // KMNotifActivity.
        push("type", "11", "to", uid(), "title", "Friend joined", "body", "Bo used your link", "reward", "1");
        assertTrue(notifications().isEmpty());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("You earned a reward!", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        dialog.dismiss();

        AppDriver.toBackground();
        push("type", "11", "to", uid(), "title", "Friend joined", "body", "Bo used your link", "reward", "0");
        Notification notification = notifications().get(0);
        assertEquals("referral_channel", notification.getChannelId());
        assertEquals(KMNotifActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void incompleteMessagesAndMessagesForSomeoneElseAreDropped() {
        AuthSteps.signUp("ana@mail.example", "ana", "Tester");
        String me = uid();
        // The dialog shown now; each dropped message must leave it as the latest dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        // Compared with the accepted pushes above, each of these lacks a field, is sent to another
        // user, or has an image URL the test expects to fail. In order: no type, no isResult, no
        // to, someone else, no bigtext, a failing image, no text or image, no text or image, and
        // no reward.
        push("title", "no type", "text", "x");
        push("type", "1", "tag", "g1", "to", me, "opponentname", "Bo");
        push("type", "1", "tag", "g2", "opponentname", "Bo", "isResult", "false");
        push("type", "1", "tag", "g3", "to", "someone-else", "opponentname", "Bo", "isResult", "false");
        push("type", "2", "title", "Sale", "text", "Half price");
        push("type", "3", "title", "New game", "text", "Try it", "largeimage", "http://127.0.0.1:1/none.png");
        push("type", "4", "actiontext", "Open");
        push("type", "5", "colors", "#ffffff");
        push("type", "11", "to", me, "title", "Friend joined", "body", "Bo used your link");

        assertTrue(notifications().isEmpty());
        assertTrue(pending().isEmpty());
        assertTrue(shown == ShadowDialog.getLatestDialog());
    }

    @Test
    public void newTokenIsSentOnlyWhenSignedInAndTheFailedCallIsOnlyLogged() {
        // While no one is signed in, a new token makes no server call, so nothing is logged under
        // ServerFunctionsImpl. Once signed in, the call runs, and its failure is only logged.
        KMFirebaseMessagingService service = Robolectric.buildService(KMFirebaseMessagingService.class).create().get();
        service.onNewToken("token-1");
        AppDriver.idle();
        assertTrue(ShadowLog.getLogsForTag("ServerFunctionsImpl").isEmpty());

        AuthSteps.signUp("ana@mail.example", "ana", "Tester");
        service.onNewToken("token-2");
        AppDriver.idle();
        assertEquals("registerInstanceId: failed", ShadowLog.getLogsForTag("ServerFunctionsImpl").get(0).msg);
    }

    private static String uid() {
        // Null while nobody is signed in.
        return FirebaseAuth.getInstance().getUid();
    }

    /**
     * Arguments alternate key, value; an odd count throws on the last index.
     */
    private static void push(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        // A fresh service for each message, created through onCreate before it receives anything.
        KMFirebaseMessagingService service = Robolectric.buildService(KMFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        // Runs queued main-looper work, so notifications and dialogs exist before the asserts.
        AppDriver.idle();
    }

    private static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow's list of notifications the manager still holds; a cancelled one no longer
        // appears.
        return shadowOf(manager).getAllNotifications();
    }

    /**
     * Pending challenge tags stored under MUL_NOTIFICATIONS; an empty set when none are stored.
     */
    private static Set<String> pending() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("KM_NOTIFICATIONS", Context.MODE_PRIVATE)
                .getStringSet("MUL_NOTIFICATIONS", new java.util.HashSet<String>());
    }

    /**
     * Returns the first notification with this title, or throws AssertionError, so callers can use
     * it as an assertion.
     */
    private static Notification find(List<Notification> posted, String title) {
        for (Notification notification : posted) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                return notification;
            }
        }
        throw new AssertionError("no notification " + title);
    }

    private void serveImage() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes a blank 8x8 RGB PNG in memory to serve as the image.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        final byte[] bytes = png.toByteArray();
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any URL on this server gets the same bytes.
        images.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The length is sent first, so the body is fixed-length; try-with-resources closes
                // it and ends the exchange.
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        images.start();
        imageUrl = "http://127.0.0.1:" + images.getAddress().getPort() + "/image.png";
    }
}
