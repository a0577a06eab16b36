/*
 * Tests buying pro from the profile tab, restoring or revoking it at app start, and revoking it
 * when acknowledgement fails. BillingClient.setTestPurchase names the product a purchase returns
 * and clearTestPurchases removes it; with neither set, a purchase flow ends unpaid. Each test
 * reads pro status, and the purchase info that is stored once a purchase is acknowledged, from
 * GameDataManager. Locked games are compared with one third game per skill, which is the set a
 * free user has.
 */
package com.briberex.kettlemind.subscriptions.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.games.GameHomeActivity;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.workout.GamesModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProPurchaseTest {

    /**
     * The pro product id that the profile's unlock button buys.
     */
    private static final String PRO = "com.km.fullaccess2";

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    /**
     * Whether GameDataManager currently grants pro.
     */
    private static boolean pro() {
        return GameDataManager.getInstance().isProSubscription();
    }

    @Test
    public void buyProFromProfileTab() {
        HomeActivity home = AuthSteps.homeAsGuest();
        AppDriver.tap(home, R.id.navigation_profile);
        assertEquals("Unlock Pro @ $4.99", ((TextView) home.findViewById(R.id.textSubPlan)).getText().toString());

        AppDriver.tap(home, R.id.textSubPlan);      // the stand-in's purchase flow ends unpaid
        assertFalse(pro());
        assertNull(GameDataManager.getInstance().getPurchaseInfo());

        BillingClient.setTestPurchase(PRO);
        // After setTestPurchase(PRO), the same tap ends in a purchase that is acknowledged and
        // granted.
        AppDriver.tap(home, R.id.textSubPlan);      // purchased, acknowledged, granted
        assertTrue(pro());
        assertNotNull(GameDataManager.getInstance().getPurchaseInfo());

        // Switching away and back rebuilds the profile, which then shows membership and no longer
        // shows the price.
        AppDriver.tap(home, R.id.navigation_workout);
        AppDriver.tap(home, R.id.navigation_profile);
        List<String> texts = AppDriver.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("Pro member"));
        assertFalse(texts.contains("Unlock Pro @ $4.99"));

        AppDriver.tap(home, R.id.navigation_workout);
        AppDriver.tapGame(home, 0, 2);   // locked for free users
        // A pro user goes straight to the home screen of game 13, with no locked dialog.
        Intent next = AppDriver.nextStarted();
        assertEquals(GameHomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(13, next.getIntExtra("GAMEID", 0));
    }

    @Test
    public void restoreAtStartGrantsPurchasedProAndRevokesItWhenGone() {
        // The purchase is set before Home opens, so the restore at start-up finds it.
        BillingClient.setTestPurchase(PRO);
        AuthSteps.homeAsGuest();
        assertTrue(pro());
        assertNotNull(GameDataManager.getInstance().getPurchaseInfo());    // acknowledged
        assertTrue(AppPreferences.getInstance().getDisableFreeTrial());    // handed to Home's purchase check: no trial offer

        // Refunded: no purchase at the next start; the server check of a stored token has no
        // server here and grants nothing.
        AppDriver.freshProcess();
        // A token is stored but no purchase is set, so the restore finds nothing and pro is
        // revoked.
        GameDataManager.getInstance().setPurchaseInfo("stale-token");
        AppDriver.launch();
        AppDriver.follow();                         // a returning guest passes onboarding by itself
        assertTrue(AppDriver.follow() instanceof HomeActivity);
        assertFalse(pro());
    }

    @Test
    public void failedAcknowledgementRevokesProAndWhichGamesAreLocked() {
        HomeActivity home = AuthSteps.homeAsGuest();
        // A new guest sees the free set of locked games.
        assertEquals(lockedFree(), locked());

        AppDriver.tap(home, R.id.navigation_profile);
        BillingClient.setTestPurchase(PRO);
        // The click is made directly and the purchase is cleared before AppDriver.idle, so the
        // pending billing work finds nothing to acknowledge.
        home.findViewById(R.id.textSubPlan).performClick();
        BillingClient.clearTestPurchases();         // gone before Play acknowledges it
        AppDriver.idle();
        assertFalse(pro());
        assertNull(GameDataManager.getInstance().getPurchaseInfo());
        // Revoking pro leaves the same games locked as before.
        assertEquals(lockedFree(), locked());

    }

    private static List<Integer> lockedFree() {
        List<Integer> ids = new ArrayList<>();
        // One game per skill, skill × 10 + 3, which gives 13, 23 and so on up to 73.
        for (int skill = 1; skill <= 7; skill++) ids.add(skill * 10 + 3);
        return ids;
    }

    private static List<Integer> locked() {
        List<Integer> ids = new ArrayList<>();
        // Collects every locked game id in the map's iteration order. assertEquals on lists also
        // compares order, so the map must yield the ids in skill order.
        for (GamesModel game : GameDataManager.getInstance().getGames_map(RuntimeEnvironment.getApplication()).values()) {
            if (game.is_locked) ids.add(game.game_id);
        }
        return ids;
    }
}
