package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.subscriptions.billing.BillingTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FreeTrialAndReferralTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void freeTrialRegistrationFailsWithoutServerAndGrantsNothing() throws Exception {
        assertFalse(FreeTrialManager.isFreeTrialPeriod());
        final List<String> calls = new ArrayList<>();
        new FreeTrialManager(new FreeTrialManager.FreeTrialManagerListener() {
            public void onAdvertisingIdFound() { calls.add("id"); }
            public void onFreeTrialRegistered(int days) { calls.add("registered"); }
            public void onFreeTrialUpdated(int days) { calls.add("updated"); }
            public void onFreeTrialFailed() { calls.add("failed"); }
            public void onFreeTrialExpired() { calls.add("expired"); }
        }).registerForFreeTrial(RuntimeEnvironment.getApplication(), false, null);
        for (int i = 0; i < 50 && !calls.contains("failed"); i++) {
            Thread.sleep(100);
            AppDriver.idle();
        }
        assertTrue(calls.toString(), calls.contains("failed"));
        assertFalse(calls.contains("registered") || calls.contains("updated"));
        assertFalse(FreeTrialManager.isFreeTrialPeriod());
        assertTrue(GameDataManager.getInstance().getGames_map(RuntimeEnvironment.getApplication()).get("13").is_locked);
    }

    @Test
    public void inviteScreenShowsCampaignTextsAndAsksAGuestForAnAccount() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReferralActivity.class);
        intent.putExtra("inviteDialogTitle", "Invite a friend");
        intent.putExtra("inviteDialogMessage", "You both get a week of Pro");
        intent.putExtra("shareMessage", "Train with me");
        Activity invite = AppDriver.start(intent);
        List<String> texts = AppDriver.visibleTexts(invite);
        assertTrue(texts.toString(), texts.contains("Invite a friend") && texts.contains("You both get a week of Pro"));

        AppDriver.tap(invite, R.id.referral_share);
        Intent next = AppDriver.nextStarted();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(257, next.getIntExtra("MODE", 0));
    }
}
