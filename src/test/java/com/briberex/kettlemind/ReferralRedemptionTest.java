package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReferralRedemptionTest {

    /**
     * The referral object the link's referrerId and referrerName query parameters are stored as.
     */
    private static final String REFERRAL = "{\"referrerId\":\"friend42\",\"referrerName\":\"Ann\"}";

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    /**
     * A guest opens a friend's invite link, signs up by e-mail link and completes the profile:
     * verify_referral has no server, so the "Internal Error" dialog offers a retry; "Cancel" goes
     * on without the reward, and the referral stays stored.
     */
    @Test
    public void referralFromALinkIsVerifiedOnProfileCompletionAndFailsWithoutReward() {
        HomeActivity home = AuthSteps.homeAsGuest();
        Uri invite = Uri.parse("https://kettlemind.example/open/authentication?referrerId=friend42&referrerName=Ann");
        // Here the link is the intent data of an ACTION_VIEW to the splash, the form an outside
        // app sends.
        Activity screen = AppDriver.start(new Intent(Intent.ACTION_VIEW, invite).setClass(home, SplashActivity.class));
        while (!(screen instanceof AuthenticationActivity)) {
            screen = AppDriver.follow();   // link handler, Home, then its sign-up request
        }
        // Sign-up opens with the same MODE the register button uses.
        assertEquals(257, screen.getIntent().getIntExtra("MODE", 0));
        assertEquals(REFERRAL, AppPreferences.getInstance().getReferralObject());

        // E-mail link sign-in; opening the link leads to the profile completion screen.
        AuthSteps.sendLink(screen, "bea@example.com");
        AuthSteps.openLink("bea@example.com");
        Activity profile = AppDriver.follow();
        ((EditText) profile.findViewById(R.id.edit_first_name)).setText("Bea");
        ((EditText) profile.findViewById(R.id.edit_last_name)).setText("Tester");
        AppDriver.tap(profile, R.id.button_about_save);

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // Title, message, then the negative and positive buttons, in that order.
        assertEquals("[Internal Error, Something went wrong. Please try again., Cancel, Try again]",
                AppDriver.visibleTexts(error.getWindow().getDecorView()).toString());
        assertFalse(profile.isFinishing());
        assertNoReward();

        // "Try again" asks the absent server once more: the same dialog again, nothing granted.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each retry builds a new dialog rather than showing the old one again.
        assertNotSame(error, again);
        assertTrue(again.isShowing() && !error.isShowing());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        // "Cancel" lets the user go on, signed in, without the reward; the referral stays stored.
        assertFalse(again.isShowing());
        assertTrue(profile.isFinishing());
        // The screen still ends with RESULT_OK though no reward was granted.
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertNoReward();
    }

    /** The app's own invite link opened on a new install: onboarding, then sign-up with the referral kept. */
    @Test
    public void inviteLinkOnANewInstallOpensSignUpWithTheReferralStored() {
        Uri invite = Uri.parse("https://kettlemind.example/open/invite?referrerId=friend42&referrerName=Ann");
        // A new install: no Home yet, so the splash leads to the onboarding first.
        AppDriver.start(new Intent(Intent.ACTION_VIEW, invite).setClass(RuntimeEnvironment.getApplication(), SplashActivity.class));
        Activity intro = AppDriver.follow();
        assertTrue(intro instanceof IntroSlider);
        // Skipping the onboarding goes on to sign-up, with the referral kept from the link.
        AppDriver.tap(intro, R.id.intro_skip);
        Activity auth = AppDriver.follow();
        assertEquals(257, auth.getIntent().getIntExtra("MODE", 0));
        assertEquals(REFERRAL, AppPreferences.getInstance().getReferralObject());
    }

    private static void assertNoReward() {
        assertFalse(GameDataManager.getInstance().isProSubscription());
        // 0 means no expiry was set.
        assertEquals(0, GameDataManager.getInstance().getExpiryTimeMills());
        assertEquals(REFERRAL, AppPreferences.getInstance().getReferralObject());
    }
}
