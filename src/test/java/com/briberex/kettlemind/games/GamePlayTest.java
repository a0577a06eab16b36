package com.briberex.kettlemind.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.GuestRoute;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.NativeCalls;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.DialogsManager;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.GameScoreStatsDataProvider;
import com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.workout.TrainingFragment;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    /** Taps a game in the Workout list (section row, position in the row). */
    private static void tapGame(HomeActivity home, int section, int position) {
        RecyclerView sections = home.findViewById(R.id.recycler_gameslist);
        RecyclerView row = sections.findViewHolderForAdapterPosition(section).itemView.findViewById(R.id.recycler_games);
        row.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 2000, 400);
        row.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The engine ends the game: game over records the score and opens the performance screen. */
    private static GamePerformanceActivity gameOver(Cocos2DAppActivity engine, int score, int gameId, int skillId) {
        engine.onGameOver(score, gameId, skillId);
        assertTrue(AppDriver.follow() instanceof GameOverActivity);
        return (GamePerformanceActivity) AppDriver.follow();
    }

    private static List<Float> chartScores(Activity performance) {
        LineData data = ((LineChart) performance.findViewById(R.id.graph)).getData();
        List<Float> scores = new ArrayList<>();
        if (data == null) return scores;
        ILineDataSet set = data.getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) {
            scores.add(set.getEntryForIndex(i).getY());
        }
        return scores;
    }

    @Test
    public void playingAGameRecordsTheScoreAndShowsItOnTheChart() {
        ActivityController<HomeActivity> homeController = GuestRoute.homeAsGuest();
        HomeActivity home = homeController.get();
        tapGame(home, 0, 0);
        Activity gameHome = AppDriver.follow();
        AppDriver.tap(gameHome, R.id.button_play);
        Cocos2DAppActivity engine = (Cocos2DAppActivity) AppDriver.follow();
        assertEquals(11, NativeCalls.lastStartedGameId);
        assertEquals(1, NativeCalls.lastStartedSectionId);
        assertEquals("Switch Sort", NativeCalls.lastStartedTitle);
        assertFalse(NativeCalls.lastStartedMultiplayer);
        assertEquals("11", engine.getGameID());
        assertNotNull(engine.getColorPrimary());

        // The engine's back button returns to the game's page.
        engine.goBack();
        Intent back = AppDriver.nextStarted();
        assertEquals(GameHomeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(11, back.getIntExtra("GAMEID", 0));

        GamePerformanceActivity performance = gameOver(engine, 640, 11, 1);
        assertEquals(Arrays.asList(0f, 640f), chartScores(performance));

        AppDriver.tap(performance, R.id.button_replay);
        engine = (Cocos2DAppActivity) AppDriver.follow();
        assertEquals(11, engine.getIntent().getIntExtra("GAMEID", 0));
        performance = gameOver(engine, 720, 11, 1);
        assertEquals(Arrays.asList(640f, 720f), chartScores(performance));

        // Home, with another tab open there, brings back the Workout tab.
        AppDriver.tap(home, R.id.navigation_stats);
        AppDriver.tap(performance, R.id.button_home);
        Intent toHome = AppDriver.nextStarted();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        homeController.pause().newIntent(toHome).resume().postResume();
        AppDriver.idle();
        assertEquals(R.id.navigation_workout, ((BottomNavigationView) home.findViewById(R.id.navigation)).getSelectedItemId());
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frame_fragments1);
        assertTrue(shown instanceof TrainingFragment);
    }

    @Test
    public void lockedGameNeedsACreditAndOnePlaySpendsIt() {
        HomeActivity home = GuestRoute.homeAsGuest().get();
        GuestRoute.drainStarted();
        tapGame(home, 0, 2);
        assertNull(AppDriver.nextStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.bt_dialog_primary).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bt_dialog_secondary).getVisibility());
        dialog.dismiss();

        // A credit earned for the game (as a watched video adds it), then the list refreshes.
        String user = GameDataManager.getInstance().getUserID();
        AppPreferences.getInstance().setRewardVideoCount("{\"13\":1}", "REWARDVIDEO_CREDITS_" + (user == null ? "guest" : user));
        RewardVideoGlobalListner.getInstance().refreshRewardedVideos();
        tapGame(home, 0, 2);
        Activity gameHome = AppDriver.follow();
        assertEquals(13, gameHome.getIntent().getIntExtra("GAMEID", 0));
        AppDriver.tap(gameHome, R.id.button_play);
        Cocos2DAppActivity engine = (Cocos2DAppActivity) AppDriver.follow();
        assertEquals(13, NativeCalls.lastStartedGameId);
        GamePerformanceActivity performance = gameOver(engine, 300, 13, 1);
        assertEquals(0, new VideoCountDataManager(user).getCountForGame("13"));
        assertEquals(View.GONE, performance.findViewById(R.id.button_replay).getVisibility());

        // Back from a locked game goes Home; its page now offers the dialog again.
        performance.onBackPressed();
        Intent next = AppDriver.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        gameHome = AppDriver.start(new Intent(gameHome.getIntent()));
        ShadowDialog.reset();
        AppDriver.tap(gameHome, R.id.button_play);
        assertNull(AppDriver.nextStarted());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void afterAGameThePromptChainFollowsDialogsManager() {
        HomeActivity home = GuestRoute.homeAsGuest().get();
        tapGame(home, 0, 0);
        AppDriver.tap(AppDriver.follow(), R.id.button_play);
        Cocos2DAppActivity engine = (Cocos2DAppActivity) AppDriver.follow();
        ShadowDialog.reset();
        GamePerformanceActivity performance = gameOver(engine, 500, 11, 1);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, AppPreferences.getInstance().getPlaysConsumed());

        // Fifth game since the subscription offer (default plays_prompt_state 1_5): rating is next.
        DialogsManager.subscriptionDialogShown();
        AppPreferences.getInstance().setPlaysConsumed(4);
        AppDriver.tap(performance, R.id.button_replay);
        engine = (Cocos2DAppActivity) AppDriver.follow();
        performance = gameOver(engine, 550, 11, 1);
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        assertEquals(performance.getString(R.string.dialog_ratingtitle),
                ((TextView) rating.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(0, AppPreferences.getInstance().getPlaysConsumed());

        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(2);
        Dialog feedback = ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.feedback_box)).setText("Too fast");
        feedback.findViewById(R.id.bt_dialog_primary).performClick();
        AppDriver.idle();
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection("UserFeedback").get();
        AppDriver.idle();
        QuerySnapshot stored = query.getResult();
        assertEquals(1, stored.getDocuments().size());
        assertEquals("Too fast", stored.getDocuments().get(0).getString("feedback"));
        assertFalse(AppPreferences.getInstance().getRatingPromptEnabled());

        // No interstitial loads, so Home opens directly.
        GuestRoute.drainStarted();
        AppDriver.tap(performance, R.id.button_home);
        assertEquals(HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void scoreStatisticsKeepTheLastFiveScoresNewestFirst() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        GameDataManager.getInstance().getUserDataPref();
        for (int score = 100; score <= 600; score += 100) {
            GameDataManager.getInstance().updateGameScore(app, 11, score);
        }
        GameScoreStatsDataProvider stats = GameDataManager.getInstance().getStatsDataProvider(app);
        assertEquals(600, stats.getLastScore(11));
        assertEquals(-1, stats.getLastScore(12));
        assertEquals(Arrays.asList(600, 500, 400, 300, 200), stats.getRecentScores(5, 11));
        // Game score: the last five's average as a share of the game's reference score (1000).
        assertEquals(40, stats.getAllGamesBScoreForSkill(1).get(0).getScore());

        Intent shown = new Intent(app, GamePerformanceActivity.class);
        shown.putExtra("GAMEID", 11);
        shown.putExtra("SECTIONID", 1);
        assertEquals(Arrays.asList(200f, 300f, 400f, 500f, 600f), chartScores(AppDriver.start(shown)));
        shown.putExtra("GAMEID", 12);
        assertTrue(chartScores(AppDriver.start(shown)).isEmpty());
    }
}
