/*
 * Drives the splash screen through AppDriver and checks three things: the once-a-day reset of the
 * reward-video counter, the values read from the remote-config defaults, and where the splash
 * sends the user next. The first test backdates the stored day by 36 hours before launching. The
 * second test follows a link launch through onboarding to the link handler. It then checks that a
 * later plain launch forces sign-in, and that a later link launch skips onboarding and goes
 * straight to the handler.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.briberex.kettlemind.games.GameHomeActivity;
import com.briberex.kettlemind.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Link shared by both tests; the test expects it to pass through DynamicLinkHandlingActivity
     * and end in GameHomeActivity.
     */
    private static final String LINK = "kettlemind://open/gamehome/12";

    @Before
    public void setUp() {
        // Runs before each test, so each test starts from the state AppDriver.freshProcess builds
        // rather than one left by an earlier test.
        AppDriver.freshProcess();
    }

    /**
     * Builds a VIEW intent for LINK, limited to this app's package and aimed at the app's own
     * activity, the way a tapped link would arrive.
     */
    private static Intent linkLaunch() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK));
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity names the activity whose intent filter matches the link, so the intent
        // carries an explicit component that can be started directly.
        intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        return intent;
    }

    @Test
    public void firstLaunchShowsTheSplashResetsTheDailyVideosAppliesConfigAndOpensOnboarding() {
        AppPreferences prefs = AppPreferences.getInstance();
        // Going 36 hours back always lands on an earlier calendar day, whatever the time of day
        // now, so the launch is seen as the first of a new day.
        long yesterday = System.currentTimeMillis() - 36L * 60 * 60 * 1000;
        prefs.setTodayDate(yesterday);
        // A non-zero count, so the reset to 0 can be observed.
        prefs.setRewardVideoConsumed(3);

        Activity splash = AppDriver.launch();
        assertTrue(splash instanceof SplashActivity);
        assertNotNull(splash.findViewById(R.id.textViewLogoTitle));
        // The old today date is expected to move into the previous date, and a new, later today
        // date to be stamped.
        assertEquals(yesterday, prefs.getPreviousDate());
        assertEquals(0, prefs.getRewardVideoConsumed());
        assertTrue(prefs.getTodayDate() > yesterday);
        // remote_config_defaults: rewardvideo_state 1_3, plays_prompt_state 1_5
        assertTrue(prefs.getRewardEnabled());
        // From the defaults noted above, the test expects 1_3 to read as rewards enabled with 3
        // videos left, and 1_5 as prompts enabled with 5 plays left.
        assertEquals(3, prefs.getRewardVideoLeft());
        assertTrue(prefs.getPromptsEnabled());
        assertEquals(5, prefs.getPlaysLeft());

        Intent next = AppDriver.nextStarted();
        assertEquals(IntroSlider.class.getName(), next.getComponent().getClassName());
        // A first launch opens onboarding without ISFORCEAUTH; the next test shows that later
        // plain launches set it.
        assertFalse(next.hasExtra("ISFORCEAUTH"));
        assertTrue(splash.isFinishing());

        // The same day again: the count is kept.
        prefs.setRewardVideoConsumed(2);
        // The stored today date now matches the current day, so the consumed count of 2 must
        // survive this launch.
        AppDriver.launch();
        assertEquals(2, prefs.getRewardVideoConsumed());
    }

    @Test
    public void returningLaunchesGoToOnboardingWithForcedAuthAndLinksToTheLinkHandler() {
        // The app's first launch carries a link: onboarding gets it and hands it on once the user is in.
        AppDriver.start(linkLaunch());
        Activity intro = AppDriver.follow();
        assertTrue(intro instanceof IntroSlider);
        assertEquals(LINK, intro.getIntent().getStringExtra("branchlink"));
        // Skip, then guest: the link held by onboarding is expected to go to
        // DynamicLinkHandlingActivity before HomeActivity, and then on to GameHomeActivity.
        AppDriver.tap(intro, R.id.intro_skip);
        AppDriver.tap(AppDriver.follow(), R.id.button_guest);
        assertTrue(AppDriver.follow() instanceof DynamicLinkHandlingActivity);
        assertTrue(AppDriver.follow() instanceof HomeActivity);
        assertEquals(GameHomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());

        // A returning launch with no link goes back to onboarding, this time with the forced-auth
        // flag set to true.
        AppDriver.launch();
        Intent again = AppDriver.nextStarted();
        assertEquals(IntroSlider.class.getName(), again.getComponent().getClassName());
        assertTrue(again.getBooleanExtra("ISFORCEAUTH", false));

        // A returning launch with a link goes straight to the handler, with "branch" set and the
        // link passed in "branchlink".
        AppDriver.start(linkLaunch());
        Intent handler = AppDriver.nextStarted();
        assertEquals(DynamicLinkHandlingActivity.class.getName(), handler.getComponent().getClassName());
        assertTrue(handler.getBooleanExtra("branch", false));
        assertEquals(LINK, handler.getStringExtra("branchlink"));
        // A null here proves the handler was the only activity started.
        assertNull(AppDriver.nextStarted());
    }
}
