/*
 * Drives the app under Robolectric from Home to a game's page, the engine activity, and then the
 * game-over and performance screens. Along the way it checks recorded scores, reward-video credits
 * for locked games and the dialogs that follow play. Each test starts from AppDriver's fresh
 * process and a guest Home from AuthSteps, then walks the screens by tapping views and taking the
 * next started screen with AppDriver.follow. The gameOver helper ends a game through the engine
 * and expects two screens in order, GameOverActivity then GamePerformanceActivity. Preferences
 * such as plays consumed and credit JSON are written directly to set up each case.
 */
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

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.NativeCalls;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.DialogsManager;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.data_handlers.RewardVideoGlobalListner;
import com.briberex.kettlemind.data_handlers.VideoCountDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.workout.TrainingFragment;
import com.github.mikephil.charting.charts.LineChart;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

    @Before
    public void setUp() {
        // Runs before every test; the checks below count plays, credits and chart points from
        // zero, so they rely on this reset.
        AppDriver.freshProcess();
    }

    /** The engine ends the game: game over records the score and opens the performance screen. */
    private static GamePerformanceActivity gameOver(Cocos2DAppActivity engine, int score, int gameId, int skillId) {
        engine.onGameOver(score, gameId, skillId);
        // The first screen started must be the game-over one; the second follow then takes the
        // performance screen it opens, so the two follows must stay in this order.
        assertTrue(AppDriver.follow() instanceof GameOverActivity);
        return (GamePerformanceActivity) AppDriver.follow();
    }

    private static List<Integer> chartScores(Activity performance) {
        // The graph view is a LineChart, and AppDriver.chartValues returns its entries as integer
        // scores in plotted order.
        return AppDriver.chartValues((LineChart) performance.findViewById(R.id.graph));
    }

    @Test
    public void playingAGameRecordsTheScoreAndShowsItOnTheChart() {
        // Row 0, item 0 is the first game; its engine launch reports game 11 in section 1 to
        // NativeCalls.
        HomeActivity home = AuthSteps.homeAsGuest();
        AppDriver.tapGame(home, 0, 0);
        Activity gameHome = AppDriver.follow();
        AppDriver.tap(gameHome, R.id.button_play);
        Cocos2DAppActivity engine = (Cocos2DAppActivity) AppDriver.follow();
        // NativeCalls keeps the arguments the engine was last started with, so these checks read
        // the launch itself rather than anything on screen.
        assertEquals(11, NativeCalls.lastStartedGameId);
        assertEquals(1, NativeCalls.lastStartedSectionId);
        assertEquals("Switch Sort", NativeCalls.lastStartedTitle);
        assertFalse(NativeCalls.lastStartedMultiplayer);
        assertEquals("11", engine.getGameID());
        assertNotNull(engine.getColorPrimary());

        // The engine's back button returns to the game's page.
        engine.goBack();
        // The intent started by goBack is inspected directly, and it must carry the game id as the
        // GAMEID extra.
        Intent back = AppDriver.nextStarted();
        assertEquals(GameHomeActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(11, back.getIntExtra("GAMEID", 0));

        GamePerformanceActivity performance = gameOver(engine, 640, 11, 1);
        // With a single recorded score the chart starts from 0, so one game at 640 plots [0, 640].
        assertEquals(Arrays.asList(0, 640), chartScores(performance));

        AppDriver.tap(performance, R.id.button_replay);
        engine = (Cocos2DAppActivity) AppDriver.follow();
        assertEquals(11, engine.getIntent().getIntExtra("GAMEID", 0));
        performance = gameOver(engine, 720, 11, 1);
        // With two recorded scores there is no leading 0: the chart is [640, 720].
        assertEquals(Arrays.asList(640, 720), chartScores(performance));

        // Home, with another tab open there, brings back the Workout tab.
        AppDriver.tap(home, R.id.navigation_stats);
        AppDriver.tap(performance, R.id.button_home);
        Intent toHome = AppDriver.nextStarted();
        assertEquals(HomeActivity.class.getName(), toHome.getComponent().getClassName());
        // Home already exists, so the Home intent is delivered to it as a new intent through
        // pause, newIntent and resume.
        AppDriver.controller(home).pause().newIntent(toHome).resume().postResume();
        AppDriver.idle();
        assertEquals(R.id.navigation_workout, ((BottomNavigationView) home.findViewById(R.id.navigation)).getSelectedItemId());
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.frame_fragments1);
        assertTrue(shown instanceof TrainingFragment);
    }

    @Test
    public void lockedGameNeedsACreditAndOnePlaySpendsIt() {
        HomeActivity home = AuthSteps.homeAsGuest();
        // Row 0, item 2 is game 13, which is locked. Without a credit no activity starts, and a
        // reward dialog shows with only its secondary button.
        AppDriver.tapGame(home, 0, 2);
        assertNull(AppDriver.nextStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(home.getString(R.string.data_reward_title),
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.bt_dialog_primary).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.bt_dialog_secondary).getVisibility());
        dialog.dismiss();

        // A credit earned for the game (as a watched video adds it), then the list refreshes.
        String user = GameDataManager.getInstance().getUserID();
        // Credits are JSON mapping a game id to a count, stored under a key for each user, with
        // "guest" used when the user id is null; here game 13 gets one credit.
        AppPreferences.getInstance().setRewardVideoCount("{\"13\":1}", "REWARDVIDEO_CREDITS_" + (user == null ? "guest" : user));
        // The list sees the new credit only after this refresh, which is why the second tap opens
        // the game's page.
        RewardVideoGlobalListner.getInstance().refreshRewardedVideos();
        AppDriver.tapGame(home, 0, 2);
        Activity gameHome = AppDriver.follow();
        assertEquals(13, gameHome.getIntent().getIntExtra("GAMEID", 0));
        AppDriver.tap(gameHome, R.id.button_play);
        Cocos2DAppActivity engine = (Cocos2DAppActivity) AppDriver.follow();
        assertEquals(13, NativeCalls.lastStartedGameId);
        GamePerformanceActivity performance = gameOver(engine, 300, 13, 1);
        // Finishing the game spends its one credit, leaving 0, and replay is hidden on the
        // performance screen.
        assertEquals(0, new VideoCountDataManager(user).getCountForGame("13"));
        assertEquals(View.GONE, performance.findViewById(R.id.button_replay).getVisibility());

        // Back from a locked game goes Home; its page now offers the dialog again.
        performance.onBackPressed();
        Intent next = AppDriver.nextStarted();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The game's page is started again with a copy of its intent, and ShadowDialog is reset so
        // the next check sees only a dialog opened by this tap.
        gameHome = AppDriver.start(new Intent(gameHome.getIntent()));
        ShadowDialog.reset();
        AppDriver.tap(gameHome, R.id.button_play);
        assertNull(AppDriver.nextStarted());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void afterAGameThePromptChainFollowsDialogsManager() {
        HomeActivity home = AuthSteps.homeAsGuest();
        AppDriver.tapGame(home, 0, 0);
        AppDriver.tap(AppDriver.follow(), R.id.button_play);
        Cocos2DAppActivity engine = (Cocos2DAppActivity) AppDriver.follow();
        ShadowDialog.reset();
        GamePerformanceActivity performance = gameOver(engine, 500, 11, 1);
        // The first game opens no dialog and counts one play.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, AppPreferences.getInstance().getPlaysConsumed());

        // Fifth game since the subscription offer (default plays_prompt_state 1_5): rating is next.
        DialogsManager.subscriptionDialogShown();
        // Four plays plus the replay below make the fifth.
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
        // Reads the UserFeedback collection back to check that one document holds the typed text
        // in its feedback field.
        Task<QuerySnapshot> query = FirebaseFirestore.getInstance().collection("UserFeedback").get();
        // Idling lets the read task complete, since Task.getResult throws on a task that has not
        // finished.
        AppDriver.idle();
        QuerySnapshot stored = query.getResult();
        assertEquals(1, stored.getDocuments().size());
        assertEquals("Too fast", stored.getDocuments().get(0).getString("feedback"));
        // Sending feedback turns the rating prompt off.
        assertFalse(AppPreferences.getInstance().getRatingPromptEnabled());

        // No interstitial loads, so Home opens directly.
        AppDriver.drainStarted();
        AppDriver.tap(performance, R.id.button_home);
        assertEquals(HomeActivity.class.getName(), AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void performanceChartShowsTheLastFiveScores() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Config defaults and user data are set up here because the screen is started directly,
        // without the Home flow the other tests use.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        GameDataManager.getInstance().getUserDataPref();
        // Six scores, 100 to 600, are stored for game 11; the chart must show the last five, so
        // 100 drops out.
        for (int score = 100; score <= 600; score += 100) {
            GameDataManager.getInstance().updateGameScore(app, 11, score);
        }

        Intent shown = new Intent(app, GamePerformanceActivity.class);
        shown.putExtra("GAMEID", 11);
        shown.putExtra("SECTIONID", 1);
        assertEquals(Arrays.asList(200, 300, 400, 500, 600), chartScores(AppDriver.start(shown)));
        // Game 12 has no scores, so its chart is empty, with no leading 0.
        shown.putExtra("GAMEID", 12);
        assertTrue(chartScores(AppDriver.start(shown)).isEmpty());
    }

    @Test
    public void aLockedGamesPerformanceScreenMadeAgainSpendsNoSecondCredit() {
        HomeActivity home = AuthSteps.homeAsGuest();
        String user = GameDataManager.getInstance().getUserID();
        // Two credits for game 13, so one play leaves one behind to watch.
        AppPreferences.getInstance().setRewardVideoCount("{\"13\":2}", "REWARDVIDEO_CREDITS_" + (user == null ? "guest" : user));
        RewardVideoGlobalListner.getInstance().refreshRewardedVideos();
        AppDriver.tapGame(home, 0, 2);
        AppDriver.tap(AppDriver.follow(), R.id.button_play);
        GamePerformanceActivity performance = gameOver((Cocos2DAppActivity) AppDriver.follow(), 300, 13, 1);
        assertEquals(1, new VideoCountDataManager(user).getCountForGame("13"));

        // Recreating the performance screen, as happens on rotation, must not spend a second
        // credit: the count stays at 1.
        AppDriver.controller(performance).recreate();
        assertEquals(1, new VideoCountDataManager(user).getCountForGame("13"));
    }
}

