/*
 * Checks that a link handed to DynamicLinkHandlingActivity ends on HomeActivity. From there Home
 * either starts the linked screen, with its id or coupon as an extra, or switches to a bottom tab
 * and stats page. Each case goes through open, which starts the handler and follows it to Home.
 * The test then reads the next started intent, or the selected tab and pager page. All links are
 * checked one after another in one process, so each nextStarted call must take exactly the start
 * that the preceding link caused.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.games.GameHomeActivity;
import com.briberex.kettlemind.multiplayer.MultiplayerFragment;
import com.briberex.kettlemind.subscriptions.SubscriptionActivity;
import com.briberex.kettlemind.workout.GameCategoryActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric runs the Android framework on the JVM, so activities can be started and their views
 * read without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Before
    public void setUp() {
        // Runs before the test, so the links are checked from whatever state
        // AppDriver.freshProcess leaves.
        AppDriver.freshProcess();
    }

    /** Hands a link to the link handler as the splash does, and opens the screen it leads to. */
    private static Activity open(String link) {
        // The "branch" flag and the "branchlink" extra carry the link the way the splash passes
        // it; for every link the handler must then hand over to Home, as the assertion below
        // checks.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicLinkHandlingActivity.class);
        intent.putExtra("branch", true);
        intent.putExtra("branchlink", link);
        AppDriver.start(intent);
        Activity home = AppDriver.follow();
        assertTrue(home instanceof HomeActivity);
        return home;
    }

    private static int selectedTab(Activity home) {
        // The result is compared against menu item ids such as R.id.navigation_stats.
        return ((BottomNavigationView) home.findViewById(R.id.navigation)).getSelectedItemId();
    }

    private static int statsPage(Activity home) {
        return ((ViewPager) home.findViewById(R.id.stats_viewpager)).getCurrentItem();
    }

    @Test
    public void eachLinkIsStoredAsARedirectThatHomeFollows() {
        AuthSteps.homeAsGuest();

        // The custom scheme is accepted: gamehome/12 starts the game screen with GAMEID 12.
        open("kettlemind://open/gamehome/12");
        Intent game = AppDriver.nextStarted();
        assertEquals(GameHomeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(12, game.getIntExtra("GAMEID", 0));

        // The https host is accepted as well: skillhome/3 yields SECTIONID 3.
        open("https://kettlemind.example/open/skillhome/3");
        Intent skill = AppDriver.nextStarted();
        assertEquals(GameCategoryActivity.class.getName(), skill.getComponent().getClassName());
        assertEquals(3, skill.getIntExtra("SECTIONID", 0));

        Activity home = open("kettlemind://open/skillstats/7");
        assertEquals(R.id.navigation_stats, selectedTab(home));
        assertEquals(7, statsPage(home));

        // The game id 72 lands on stats page 7, the same page skillstats/7 opens, while
        // overallstats gives page 0.
        home = open("kettlemind://open/gamestats/72");
        assertEquals(R.id.navigation_stats, selectedTab(home));
        assertEquals(7, statsPage(home));

        home = open("kettlemind://open/overallstats");
        assertEquals(R.id.navigation_stats, selectedTab(home));
        assertEquals(0, statsPage(home));

        home = open("kettlemind://open/multiplayergames");
        assertEquals(R.id.navigation_multiplayer, selectedTab(home));
        assertTrue(((AppCompatActivity) home).getSupportFragmentManager()
                .findFragmentById(R.id.frame_fragments1) instanceof MultiplayerFragment);

        // The coupon query parameter reaches the subscription screen unchanged, as the "coupon"
        // string extra.
        open("kettlemind://open/subscription?coupon=SPRING");
        Intent subscribe = AppDriver.nextStarted();
        assertEquals(SubscriptionActivity.class.getName(), subscribe.getComponent().getClassName());
        assertEquals("SPRING", subscribe.getStringExtra("coupon"));

        open("kettlemind://open/authentication");
        Intent signUp = AppDriver.nextStarted();
        assertEquals(AuthenticationActivity.class.getName(), signUp.getComponent().getClassName());
        assertEquals(AuthenticationActivity.MODE_SIGNUP, signUp.getIntExtra("MODE", 0));

        // An unknown path falls back to the workout tab and starts no other activity, so
        // nextStarted returns null.
        home = open("kettlemind://open/nosuchscreen");
        assertEquals(R.id.navigation_workout, selectedTab(home));
        assertNull(AppDriver.nextStarted());
    }
}
