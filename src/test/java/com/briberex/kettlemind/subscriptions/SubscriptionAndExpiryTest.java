/*
 * Covers the subscription screen reached from a locked game's credits dialog and from the launch
 * offer, and the clearing of a time-limited pro once it has ended. Each test starts from
 * AppDriver.freshProcess. A buy tap leaves the user without pro unless
 * BillingClient.setTestPurchase has first named the product the screen shows.
 */
package com.briberex.kettlemind.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAndExpiryTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void subscriptionScreenFromCreditsDialogShowsProductAndBuysUnpaid() {
        HomeActivity home = AuthSteps.homeAsGuest();
        // This is the third game of the first list; its dialog's secondary button leads to the
        // subscription screen.
        AppDriver.tapGame(home, 0, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_dialog_secondary).performClick();

        Activity screen = AppDriver.follow();
        assertTrue(screen instanceof SubscriptionActivity);
        // The screen is opened to load its product, marked LOADSKU in the intent.
        assertEquals("LOADSKU", screen.getIntent().getStringExtra("TYPE"));
        assertEquals("com.km.fullaccess2", ((TextView) screen.findViewById(R.id.sub_product_name)).getText().toString());
        assertEquals("$4.99", ((TextView) screen.findViewById(R.id.sub_product_price)).getText().toString());

        // No test purchase is set, so buying ends without pro and the buy button stays up for
        // another try.
        AppDriver.tap(screen, R.id.sub_buy_button);
        assertFalse(GameDataManager.getInstance().isProSubscription());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sub_buy_button).getVisibility());
    }

    @Test
    public void launchOfferSubscribeBuysTheShownTrialProductAndHandsThePurchaseToHome() {
        String trial = "com.km.subscription.monthly_trial";   // the server's trial offer
        // Chooses guest at sign-in and catches the launch offer that Home shows.
        AppDriver.tap(AuthSteps.toSignIn(), R.id.button_guest);
        Dialog offer = AppDriver.launchOffer((HomeActivity) AppDriver.follow());
        offer.findViewById(R.id.bt_dialog_primary).performClick();
        Activity screen = AppDriver.follow();
        assertTrue(screen instanceof SubscriptionActivity);
        assertEquals(trial, ((TextView) screen.findViewById(R.id.sub_product_name)).getText().toString());

        AppDriver.tap(screen, R.id.sub_buy_button);          // unpaid: cancelled
        assertFalse(GameDataManager.getInstance().isProSubscription());
        // An unpaid try leaves the free trial still allowed.
        assertFalse(AppPreferences.getInstance().getDisableFreeTrial());

        BillingClient.setTestPurchase(trial);                // only a purchase of the shown product answers
        AppDriver.tap(screen, R.id.sub_buy_button);
        assertNotNull(GameDataManager.getInstance().getPurchaseInfo());    // acknowledged
        assertTrue(AppPreferences.getInstance().getDisableFreeTrial());    // Home's purchase check has it
    }

    @Test
    public void expiredTimeLimitedProIsClearedOnHomeResume() {
        long now = System.currentTimeMillis();
        GameDataManager.getInstance().setExpityTime(now / 1000 - 60);   // an ended reward, in seconds
        // setExpityTime takes seconds and getExpiryTimeMills returns milliseconds, so the value
        // comes back multiplied by 1000.
        assertEquals((now / 1000 - 60) * 1000, GameDataManager.getInstance().getExpiryTimeMills());
        // A past expiry already counts as not pro, before any Home opens.
        assertFalse(GameDataManager.getInstance().isProSubscription());

        HomeActivity home = AuthSteps.homeAsGuest();
        // Home clears the ended expiry to 0 when it resumes.
        assertEquals(0, GameDataManager.getInstance().getExpiryTimeMills());
        AppDriver.tap(home, R.id.navigation_profile);
        List<String> texts = AppDriver.visibleTexts(home);
        // With pro gone, the profile again offers the unlock price.
        assertTrue(texts.toString(), texts.contains("Unlock Pro @ $4.99"));
    }
}
