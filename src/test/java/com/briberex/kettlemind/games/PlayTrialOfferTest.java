/*
 * Checks the play trial offer that appears after a single game when the config is set for it.
 * Config overrides passed at guest sign-in set plays_prompt_state to 1_1 and enable the promo for
 * one product with 7 trial days. The test checks the dialog's visible texts and that only the
 * primary button is shown. That button must close the dialog and open SubscriptionActivity in
 * LOADSKU mode for the product, and the product id must appear on that screen. Finally it confirms
 * that no trial period or Pro status came with the offer.
 */
package com.briberex.kettlemind.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.FreeTrialManager;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.subscriptions.SubscriptionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The 7-day trial offer (FreeTrialDialog PLAY_TRIAL) after a game, as the server's config turns it on. */
@RunWith(RobolectricTestRunner.class)
public class PlayTrialOfferTest {

    /**
     * This product id is put into the promo JSON and also expected in the intent extra, so the two
     * must match.
     */
    private static final String PRO = "com.km.fullaccess2";

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void trialOfferAfterAGameShowsItsTextsAndOpensTheProductOnTheSubscriptionScreen() {
        // The pairs after the first argument are config overrides. With plays_prompt_state at 1_1
        // the prompt is due after one game, and the JSON turns the offer on.
        HomeActivity home = AuthSteps.homeAsGuest("plays_prompt_state", "1_1",
                "playfreetrial_promo", "{\"enabled\":true,\"sku\":\"" + PRO + "\",\"trialDays\":7}");
        AppDriver.tapGame(home, 0, 0);
        AppDriver.tap(AppDriver.follow(), R.id.button_play);
        Cocos2DAppActivity engine = (Cocos2DAppActivity) AppDriver.follow();
        // Clears dialogs from sign-in and Home, so the latest dialog below is the one opened after
        // game over.
        ShadowDialog.reset();
        engine.onGameOver(500, 11, 1);
        assertTrue(AppDriver.follow() instanceof GameOverActivity);
        assertTrue(AppDriver.follow() instanceof GamePerformanceActivity);

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        List<String> texts = AppDriver.visibleTexts(offer.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Get unlimited access") && texts.contains("7 days")
                && texts.contains(offer.getContext().getString(R.string.dialog_freetrial_playstore))
                && texts.contains("Subscribe"));
        // The offer has a single action; its secondary button is hidden.
        assertEquals(View.GONE, offer.findViewById(R.id.bt_dialog_secondary).getVisibility());

        offer.findViewById(R.id.bt_dialog_primary).performClick();
        // The primary button closes the dialog before the subscription screen is started.
        assertFalse(offer.isShowing());
        Intent next = AppDriver.nextStarted();
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("LOADSKU", next.getStringExtra("TYPE"));
        assertEquals(PRO, next.getStringExtra("product"));
        Activity screen = AppDriver.start(next);
        assertEquals(PRO, ((TextView) screen.findViewById(R.id.sub_product_name)).getText().toString());
        // Only an offer: no trial and no Pro come with it.
        assertFalse(FreeTrialManager.isFreeTrialPeriod());
        assertFalse(GameDataManager.getInstance().isProSubscription());
    }
}
