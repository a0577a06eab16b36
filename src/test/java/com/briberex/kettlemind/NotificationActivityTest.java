/*
 * Checks that the four notification topic switches in NotificationActivity are stored in
 * AppPreferences and change Firebase Messaging subscriptions at once. It also checks that Home, on
 * resume, subscribes again to the topics still switched on. The settings screen is reached from
 * the profile tab and runs as a separate activity while Home is paused beneath it.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Switch;

import com.briberex.kettlemind.preferences.AppPreferences;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * These are the topics a guest's Home subscribes to on first start, when every switch is on.
     */
    private static final Set<String> ALL_TOPICS = new LinkedHashSet<>(Arrays.asList(
            "sales_and_offers", "week_reports", "training_achievements", "daily_training"));

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void topicSwitchesAreKeptAndHomeSubscribesFromThem() {
        HomeActivity home = AuthSteps.homeAsGuest();
        assertEquals(ALL_TOPICS, FirebaseMessaging.getInstance().getSubscribedTopics());

        AppDriver.tap(home, R.id.navigation_profile);
        AppDriver.tap(home, R.id.textSubNotifications);
        Activity settings = AppDriver.follow();
        assertTrue(settings instanceof NotificationActivity);
        assertTrue(((Switch) settings.findViewById(R.id.switch_sales_offers)).isChecked());

        // Each tap flips one switch: sales and daily training go off, their stored flags follow,
        // and those two topics are unsubscribed, leaving the other two.
        AppDriver.tap(settings, R.id.switch_sales_offers);
        AppDriver.tap(settings, R.id.switch_daily_training);
        assertFalse(AppPreferences.getInstance().getSaleNotification());
        assertFalse(AppPreferences.getInstance().getDailyTrainingNotification());
        assertTrue(AppPreferences.getInstance().getWeekReportNotification());
        assertEquals(new LinkedHashSet<>(Arrays.asList("week_reports", "training_achievements")),
                FirebaseMessaging.getInstance().getSubscribedTopics());

        // Back on Home the kept choices are applied again: the switched-off topics stay off.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("week_reports");
        // Only this resume can bring week_reports back. Set equality ignores order, so the order
        // in which the expected set is written does not matter.
        AppDriver.controller(home).pause().resume();
        AppDriver.idle();
        assertEquals(new LinkedHashSet<>(Arrays.asList("training_achievements", "week_reports")),
                FirebaseMessaging.getInstance().getSubscribedTopics());
    }
}
