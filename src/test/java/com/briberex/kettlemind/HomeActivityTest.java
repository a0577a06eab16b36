/*
 * Drives HomeActivity through its bottom tabs, back handling, the once-a-day launch offer, a start
 * with no referral campaign on the server, and the optional and mandatory update prompts driven by
 * remote values. Most tabs swap the fragment in frame_fragments1. Stats instead hides that frame
 * and shows an eight-page ViewPager. Dialogs are inspected through ShadowDialog, and started
 * intents through AppDriver or the application shadow.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.briberex.kettlemind.multiplayer.MultiplayerFragment;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.workout.TrainingFragment;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        // Running AppDriver.freshProcess after each test as well as before means the next test
        // starts from that same state, whatever this one changed.
        AppDriver.freshProcess();
    }

    private static Fragment shown(HomeActivity home) {
        // Tab content lives in frame_fragments1; of the tabs tested here, stats is the only one
        // that hides it.
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_fragments1);
    }

    @Test
    public void bottomNavigationSwitchesTabsAndDoubleBackLeavesTheApp() {
        HomeActivity home = AuthSteps.homeAsGuest();
        assertTrue(shown(home) instanceof TrainingFragment);

        AppDriver.tap(home, R.id.navigation_multiplayer);
        assertTrue(shown(home) instanceof MultiplayerFragment);

        AppDriver.tap(home, R.id.navigation_stats);
        ViewPager pager = home.findViewById(R.id.stats_viewpager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        // Stats shows eight pager pages and hides the fragment frame; going back to the workout
        // tab makes the frame visible again.
        assertEquals(8, pager.getAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.frame_fragments1).getVisibility());

        AppDriver.tap(home, R.id.navigation_profile);
        assertTrue(shown(home) instanceof SettingsFragment);

        AppDriver.tap(home, R.id.navigation_workout);
        assertTrue(shown(home) instanceof TrainingFragment);
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_fragments1).getVisibility());

        // Leaving takes two presses: the first shows the back-press toast and keeps the task, the
        // second moves the task to the back.
        home.onBackPressed();
        assertEquals(home.getString(R.string.back_press_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(home).isTaskMovedToBack());
        home.onBackPressed();
        assertTrue(shadowOf(home).isTaskMovedToBack());
    }

    @Test
    public void homeOpensAndResumesWhenTheServerHasNoReferralCampaign() throws Exception {
        // The server holds no campaign document for the device's language.
        Field store = FirebaseFirestore.class.getDeclaredField("documents");
        // setAccessible lets the test reach the declared "documents" field whatever its access,
        // and removing the key leaves Home's campaign lookup with nothing to find.
        store.setAccessible(true);
        ((Map<?, ?>) store.get(FirebaseFirestore.getInstance())).remove("Campaigns/ReferralCampaign");
        HomeActivity home = AuthSteps.homeAsGuest();
        // Pausing and resuming makes Home run its resume work again against the missing document,
        // and idle runs what that work queued. Home must neither finish nor leave the workout tab.
        AppDriver.controller(home).pause().resume();
        AppDriver.idle();
        assertFalse(home.isFinishing());
        assertTrue(shown(home) instanceof TrainingFragment);
    }

    @Test
    public void launchOfferShowsOnceADayAfterThePurchaseCheckAndTheFailedTrialRegistration() {
        HomeActivity home = AuthSteps.homeAsGuest();
        // The offer the route closed: the trial registration failed (no trial server here).
        Dialog offer = AuthSteps.launchOffer;
        // The route to Home has already closed the offer, so the dialog exists but is not showing.
        assertFalse(offer.isShowing());
        assertEquals(home.getString(R.string.dialog_welcome_back_title),
                ((TextView) offer.findViewById(R.id.tv_dialog_title)).getText().toString());

        AppDriver.controller(home).pause().resume();
        // Resuming the same Home does not bring a second offer.
        assertNull(AppDriver.launchOffer(home));
        // A new start on the same day: no second offer.
        AppDriver.freshProcess();
        // A restart on the same day goes through the onboarding to Home again, which also gets no
        // offer, and the last recorded dialog stays hidden.
        AppDriver.launch();
        AppDriver.follow();                                    // the onboarding goes on by itself
        assertNull(AppDriver.launchOffer((HomeActivity) AppDriver.follow()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void updatePromptFollowsLiveAndMandatoryVersions() {
        // A live version above the installed one brings up the optional prompt, which has a cancel
        // button.
        HomeActivity home = AuthSteps.homeAsGuest("live_version", "999999");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.update_normaltitle),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.cb_never_ask)).setChecked(true);
        dialog.findViewById(R.id.button_cancel).performClick();
        AppDriver.idle();                             // the launch offer queued behind it shows now
        assertFalse(dialog.isShowing());
        // Ticking "never ask again" before cancelling stores that choice in AppPreferences.
        assertTrue(AppPreferences.getInstance().getIsCheckedNeverAskAgain());

        // "Never ask again" is remembered: the next start shows no optional prompt.
        ShadowDialog.reset();
        // ShadowDialog.reset cleared the recorded dialogs, so a null latest dialog means this new
        // Home showed none.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());

        // A mandatory version still asks, with no way but the store.
        AppDriver.setRemote("last_mandatory_version", "999999");
        // A mandatory version overrides the stored "never ask again" choice.
        HomeActivity forced = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AppDriver.idle();
        dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(forced.getString(R.string.update_mandatorytitle),
                ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        // The mandatory prompt hides cancel and is not cancelable, so only the update button
        // leaves it.
        assertEquals(View.GONE, dialog.findViewById(R.id.button_cancel).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        // Earlier starts are drained first, so the next started activity read below is the one the
        // update button caused.
        AppDriver.drainStarted();
        dialog.findViewById(R.id.button_update).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.briberex.kettlemind", store.getDataString());
        // After opening the store page with ACTION_VIEW, the forced Home finishes.
        assertTrue(forced.isFinishing());
    }
}
