/*
 * Covers two entry points to paid access. A fresh sign-up reaches Home, where trial registration
 * fails with no trial server and the welcome-back offer appears. The referral invite screen shows
 * campaign texts taken from its intent extras and, when a guest shares, sends them to sign-up.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FreeTrialAndReferralTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void signedInHomeRegistersForTheTrialAndOffersWelcomeBackWhenTheServerFails() {
        HomeActivity home = AuthSteps.signUp("trial@example.com", "Tia", "Tester");
        // The offer the route closed: the trial registration failed (no trial server here).
        Dialog offer = AuthSteps.launchOffer;
        assertEquals(home.getString(R.string.dialog_welcome_back_title),
                ((TextView) offer.findViewById(R.id.tv_dialog_title)).getText().toString());
        // Because the registration failed, no trial period starts, and the game keyed "13" in the
        // games map stays locked.
        assertFalse(FreeTrialManager.isFreeTrialPeriod());
        assertTrue(GameDataManager.getInstance().getGames_map(RuntimeEnvironment.getApplication()).get("13").is_locked);
    }

    @Test
    public void inviteScreenShowsCampaignTextsAndAsksAGuestForAnAccount() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferralActivity.class);
        intent.putExtra("inviteDialogTitle", "Invite a friend");
        intent.putExtra("inviteDialogMessage", "You both get a week of Pro");
        intent.putExtra("shareMessage", "Train with me");
        // The dialog title and message come straight from the intent extras and must appear among
        // the visible texts; the whole list becomes the failure message.
        Activity invite = AppDriver.start(intent);
        List<String> texts = AppDriver.visibleTexts(invite);
        assertTrue(texts.toString(), texts.contains("Invite a friend") && texts.contains("You both get a week of Pro"));

        // No one is signed in here, so sharing starts AuthenticationActivity in MODE 257, the same
        // mode the guest register button uses in the settings test.
        AppDriver.tap(invite, R.id.referral_share);
        Intent next = AppDriver.nextStarted();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(257, next.getIntExtra("MODE", 0));
    }
}
