/*
 * Drives the app under Robolectric from a guest sign-in through the Workout tab, checking skill
 * sections, game rows, lock icons and what taps and a deep link open. The daily game order is also
 * checked directly: a test writes an UnlockOrderModel into AppPreferences, constructs an
 * OrderManager and reads back the JSON it stores. AppDriver.follow takes each started activity in
 * turn, and nextStarted checks that nothing opened.
 */
package com.briberex.kettlemind.workout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.SplashActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.games.GameHomeActivity;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.TimeUtil;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TrainingFragmentTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @After
    public void tearDown() {
        AppDriver.freshProcess();
    }

    /**
     * Reads the game name at an adapter position. The list must already be laid out, because
     * findViewHolderForAdapterPosition returns null for an unbound position and the chained call
     * then throws NullPointerException.
     */
    static String title(RecyclerView row, int position) {
        return ((TextView) row.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text_game_name)).getText().toString();
    }

    /**
     * Only VISIBLE counts, so an INVISIBLE or GONE icon reads as no lock. It needs the same layout
     * as title.
     */
    static boolean lockShown(RecyclerView row, int position) {
        return row.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.image_game_locked).getVisibility() == View.VISIBLE;
    }

    @Test
    public void workoutListShowsEachSkillWithItsGamesAndTodaysOrder() {
        HomeActivity home = AuthSteps.homeAsGuest();
        RecyclerView sections = home.findViewById(R.id.recycler_gameslist);
        assertEquals(7, sections.getAdapter().getItemCount());

        RecyclerView row = AppDriver.gamesRow(home, 0);
        assertEquals(3, row.getAdapter().getItemCount());
        assertEquals("Switch Sort", title(row, 0));
        assertEquals("Rule Flip", title(row, 2));
        assertTrue(!lockShown(row, 0) && !lockShown(row, 1) && lockShown(row, 2));

        // Today's order from Remote Config (open_games 3, unlock_order) is stored for the day.
        UnlockOrderModel order = new Gson().fromJson(AppPreferences.getInstance().getTodayOrder(), UnlockOrderModel.class);
        assertEquals(Arrays.asList(11, 21, 31), order.getTodaysOrder());
        assertEquals(TimeUtil.getUnixDayNumber(), order.getOrderDate());
    }

    @Test
    public void aGameOpensItsPageAndASkillHeaderItsCategory() {
        HomeActivity home = AuthSteps.homeAsGuest();
        // Section 1, position 0 is the first game of the second skill, and its expected id 21
        // follows the first row's 11.
        AppDriver.tapGame(home, 1, 0);
        Activity game = AppDriver.follow();
        assertTrue(game instanceof GameHomeActivity);
        assertEquals(21, game.getIntent().getIntExtra("GAMEID", 0));
        assertTrue(AppDriver.visibleTexts(game).contains("Target Tap"));
        assertTrue(AppDriver.visibleTexts(game).contains("Focus"));
        assertTrue(game.findViewById(R.id.button_play).isShown());
        assertTrue(game.findViewById(R.id.button_how_to_play).isShown());

        // The Workout tab is resumed again when the user comes back.
        RecyclerView sections = home.findViewById(R.id.recycler_gameslist);
        AppDriver.controller(home).pause().resume();
        // The header at adapter position 1 opens its category with SECTIONID 2, which is one more
        // than the position.
        sections.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linearGameCategory).performClick();
        Activity category = AppDriver.follow();
        assertTrue(category instanceof GameCategoryActivity);
        assertEquals(2, category.getIntent().getIntExtra("SECTIONID", 0));
        RecyclerView games = category.findViewById(R.id.recycler_category_games);
        // Measuring and laying out at 1000 by 1000 pixels makes the list bind its items, so title
        // and lockShown get view holders instead of null.
        games.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        games.layout(0, 0, 1000, 1000);
        assertEquals(3, games.getAdapter().getItemCount());
        assertEquals("Odd One Out", title(games, 1));
        assertTrue(lockShown(games, 2));

        // Back again and scrolled down, the rows reuse each other's game items: a tap opens the
        // game it shows.
        AppDriver.controller(home).pause().resume();
        // Ten steps of 150 pixels scroll the sections 1500 pixels down, so section 5's row sits in
        // a recycled holder. Its first game must still open 61, not a game from the section the
        // holder showed before.
        for (int i = 0; i < 10; i++) {
            sections.scrollBy(0, 150);
        }
        AppDriver.tapGame(home, 5, 0);
        assertEquals(61, AppDriver.follow().getIntent().getIntExtra("GAMEID", 0));
    }

    @Test
    public void dailyOrderIsKeptForTheDayAndRotatedOnTheNext() {
        // Loads the Remote Config defaults from the XML resource. With these defaults, the first
        // order built today is 11, 21, 31.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        assertEquals(Arrays.asList(11, 21, 31), orderOfToday());
        // Same day: the stored order is kept, whatever the config says now.
        AppDriver.setRemote("open_games", "2");
        assertEquals(Arrays.asList(11, 21, 31), orderOfToday());

        // Next day: continues from where the stored order stopped.
        AppDriver.setRemote("open_games", "3");
        // An order dated yesterday with last index 3 yields positions 3, 4 and 5 of the unlock
        // order and stores 6 as the new last index. The result follows the index, not the stored
        // list 1, 2, 3.
        storeOrder(TimeUtil.getUnixDayNumber() - 1, 3);
        assertEquals(Arrays.asList(41, 51, 61), orderOfToday());
        assertEquals(6, stored().getOrderLastIndex());
        assertEquals(TimeUtil.getUnixDayNumber(), stored().getOrderDate());

        // Locked games (13 and later) are skipped, and the order wraps to its start.
        storeOrder(TimeUtil.getUnixDayNumber() - 1, 12);
        // The last assertion implies fourteen unlocked games, in the order 11 to 71 and then 12 to
        // 72. Starting at index 12 takes 62 and 72, wraps to 11 and leaves the last index at 1.
        assertEquals(Arrays.asList(62, 72, 11), orderOfToday());
        assertEquals(1, stored().getOrderLastIndex());
        // An index past the end of a shortened order restarts at 0.
        storeOrder(TimeUtil.getUnixDayNumber() - 1, 40);
        // Index 40 is beyond those fourteen games, so today's order is again 11, 21, 31.
        assertEquals(Arrays.asList(11, 21, 31), orderOfToday());
        // More open games than unlocked ones: each unlocked game is taken once.
        AppDriver.setRemote("open_games", "20");
        storeOrder(TimeUtil.getUnixDayNumber() - 1, 12);
        assertEquals(Arrays.asList(62, 72, 11, 21, 31, 41, 51, 61, 71, 12, 22, 32, 42, 52), orderOfToday());
    }

    @Test
    public void aSkillHeaderTappedWhileTheListLaysOutAChangeOpensNothing() {
        HomeActivity home = AuthSteps.homeAsGuest();
        RecyclerView sections = home.findViewById(R.id.recycler_gameslist);
        View header = sections.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.linearGameCategory);
        // After notifyDataSetChanged, the existing view holders have no known adapter position
        // until the next layout pass. The header's click therefore has no section to resolve, and
        // no activity may start.
        sections.getAdapter().notifyDataSetChanged();
        header.performClick();
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void aLinkedGameOpensOnceAndNotAgainWhenHomeIsMadeAgain() {
        AuthSteps.homeAsGuest();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("kettlemind://open/gamehome/12"));
        link.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        AppDriver.start(link);
        // Two follows lead from the splash to home, and home then starts the game page with GAMEID
        // 12.
        AppDriver.follow();
        Activity home = AppDriver.follow();
        assertEquals(12, AppDriver.nextStarted().getIntExtra("GAMEID", 0));

        // A recreated activity keeps its launch intent, so the link is still there. Even so, after
        // the main looper idles, no second game page may start.
        AppDriver.controller(home).recreate();
        AppDriver.idle();
        assertNull(AppDriver.nextStarted());
    }

    private static UnlockOrderModel stored() {
        return new Gson().fromJson(AppPreferences.getInstance().getTodayOrder(), UnlockOrderModel.class);
    }

    /**
     * Writes an order dated day, with the list 1, 2, 3 and the given last index, in the JSON form
     * that AppPreferences holds.
     */
    private static void storeOrder(long day, int lastIndex) {
        UnlockOrderModel model = new UnlockOrderModel();
        model.setTodaysOrder(Arrays.asList(1, 2, 3), lastIndex);
        AppPreferences.getInstance().setTodayOrder(model.getAsString(day));
    }

    private static java.util.List<Integer> orderOfToday() {
        // Constructing the OrderManager is enough to build and store the day's order. The result
        // is read back from AppPreferences.
        new OrderManager(new VideoCountDataManager(null), false, false,
                GameDataManager.getInstance().getGames_map(RuntimeEnvironment.getApplication()),
                GameDataManager.getInstance().getSections_map(RuntimeEnvironment.getApplication()));
        return stored().getTodaysOrder();
    }
}
