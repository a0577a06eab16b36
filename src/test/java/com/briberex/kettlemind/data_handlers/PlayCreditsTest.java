package com.briberex.kettlemind.data_handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.subscriptions.billing.BillingTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayCreditsTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void lockedGameOffersProButNoVideoAndClosesWithoutOpeningTheGame() {
        HomeActivity home = BillingTestSupport.guestHome();
        BillingTestSupport.tapGame(home, "Rule Flip");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.data_reward_title),
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.bt_dialog_primary).getVisibility());   // no video loaded
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bt_dialog_secondary).getVisibility());

        dialog.findViewById(R.id.iv_dialog_close).performClick();
        assertFalse(dialog.isShowing());
        assertNull(AppDriver.nextStarted());
        assertEquals(0, new VideoCountDataManager(GameDataManager.getInstance().getUserID()).getCountForGame("13"));
    }

    @Test
    public void creditsAreKeptPerUserAndGameAndSpentOneAPlay() {
        new VideoCountDataManager("u1").addCount("13", 2);
        assertEquals(2, new VideoCountDataManager("u1").getCountForGame("13"));
        assertEquals(0, new VideoCountDataManager("u1").getCountForGame("23"));
        assertEquals(0, new VideoCountDataManager("u2").getCountForGame("13"));
        assertEquals(0, new VideoCountDataManager(null).getCountForGame("13"));

        VideoCountDataManager credits = new VideoCountDataManager("u1");
        credits.reduceCount("13");
        assertEquals(1, new VideoCountDataManager("u1").getCountForGame("13"));
        credits.reduceCount("13");
        credits.reduceCount("13");
        assertEquals(0, new VideoCountDataManager("u1").getCountForGame("13"));
    }
}
