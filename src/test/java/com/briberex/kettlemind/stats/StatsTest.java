/*
 * Drives a guest's stats screens through Robolectric, after recording scores by starting
 * GameOverActivity with the extras a finished game carries. Each test starts from a fresh process
 * and a guest Home, and records any scores with play before it opens the stats page. Tests then
 * read pages from the fragment manager, chart points through AppDriver.chartValues, and dialogs as
 * ShadowDialog's latest. Tab 0 is the overall page and tabs 1 to 7 hold one skill each, so a skill
 * row's index plus one is its tab. A score such as 520 of 1000 shows as 52, and a skill averages
 * only the games that have a score.
 */
package com.briberex.kettlemind.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.Cocos2DAppActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.SplashActivity;
import com.briberex.kettlemind.games.GameOverActivity;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The stats jobs, from a guest's Home, with scores recorded as a finished game does. */
@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    /**
     * A day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000, the same unit as the stored score
     * times it shifts.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /**
     * The Home that tabs() and page() read from; openLink replaces it with the Home a link leads
     * to.
     */
    private Activity home;

    @Before
    public void setUp() {
        // Each test starts from AppDriver.freshProcess and a new guest Home, so the only scores it
        // sees are the ones it records itself.
        AppDriver.freshProcess();
        home = AuthSteps.homeAsGuest();
    }

    @Test
    public void overallStatsListEverySkillFromPlayedScoresAndATapSelectsItsTab() {
        // Switch Sort averages 800 and 600 to 700 and Color Shift has 300, which show as 70 and
        // 30. Rule Flip has no score and is left out of the average, or else Flexibility would be
        // 33 rather than 50.
        play(11, 1, 800);
        play(11, 1, 600);
        play(12, 1, 300);
        AppDriver.tap(home, R.id.navigation_stats);

        View overall = page(0);
        RecyclerView skills = overall.findViewById(R.id.recycler_skill);
        // There are seven rows, one per skill, whether or not a skill has any score.
        assertEquals(7, skills.getAdapter().getItemCount());
        // Switch Sort 70, Color Shift 30: Flexibility is their average.
        assertRow(skills.getChildAt(0), "Flexibility : ", 50, "Intermediate");
        // Focus has no score, so it shows 0 at the lowest level.
        assertRow(skills.getChildAt(1), "Focus : ", 0, "Beginner");

        // Row 1 is the second skill, and its tab is at position 2 because position 0 holds the
        // overall page.
        skills.getChildAt(1).performClick();
        AppDriver.idle();
        assertEquals(2, tabs().getSelectedTabPosition());
        assertEquals("Focus", text(page(2), R.id.tv_title));
    }

    @Test
    public void aSkillTabShowsItsGraphLevelAndGamesAndTheRangeChangesTheSeries() {
        // 900 and 500 show as 90 (Expert) and 50 (Intermediate), and Flexibility averages them to
        // 70, which ranks Advanced.
        play(11, 1, 900);
        play(12, 1, 500);
        openSkillTab(1);

        View tab = page(1);
        assertEquals("Flexibility", text(tab, R.id.tv_title));
        assertEquals("Advanced", text(tab, R.id.skill_rank_text));
        RecyclerView games = tab.findViewById(R.id.recycler_game_lists);
        // The skill lists its three games whether they were played or not, so the unplayed Rule
        // Flip still gets a row at 0.
        assertEquals(3, games.getAdapter().getItemCount());
        assertRow(games.getChildAt(0), "Switch Sort : ", 90, "Expert");
        assertRow(games.getChildAt(1), "Color Shift : ", 50, "Intermediate");
        assertRow(games.getChildAt(2), "Rule Flip : ", 0, "Beginner");

        // The week range is the default and has seven points. Every score is from today, so only
        // the last point holds the skill's 70 and the earlier points are 0.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 70), series(tab));
        // The month, three-month and six-month ranges have four, three and six points, and each
        // ends on the step that holds today.
        tap(tab, R.id.tv_onemonth_select);
        assertEquals(Arrays.asList(0, 0, 0, 70), series(tab));
        tap(tab, R.id.tv_threemonth_select);
        assertEquals(Arrays.asList(0, 0, 70), series(tab));
        tap(tab, R.id.tv_sixmonth_select);
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 70), series(tab));
    }

    @Test
    public void aGamesDialogShowsItsGraphLevelAndScoresClosesAndPlaysTheGame() {
        // These are six Color Shift scores in play order. The last five, 900, 300, 700, 500 and
        // 200, sum to 2600, which gives 520.
        for (int score : new int[]{100, 900, 300, 700, 500, 200}) {
            play(12, 1, score);
        }
        openSkillTab(1);
        RecyclerView games = page(1).findViewById(R.id.recycler_game_lists);

        // Row 1 is Color Shift even though Switch Sort has no score, so the rows keep game order
        // and are not sorted by score.
        games.getChildAt(1).performClick();
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog.getWindow().getDecorView();
        assertEquals("Color Shift", text(root, R.id.tv_title));
        // The game score is the average of the last 5 scores, 520 of 1000.
        assertEquals("Intermediate", text(root, R.id.skill_rank_text));
        // The recent slots hold the four latest scores, newest first, so the older 900 and 100
        // drop out.
        assertEquals(Arrays.asList("200", "500", "700", "300"), texts(root, "recentlist_"));
        // The top slots hold the four highest scores in descending order, which leaves out 200 and
        // 100.
        assertEquals(Arrays.asList("900", "700", "500", "300"), texts(root, "toplist_"));
        // The dialog's graph plots the game's own score, 520 shown as 52, at today's point.
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 52), series(root));
        tap(root, R.id.tv_threemonth_select);
        assertEquals(Arrays.asList(0, 0, 52), series(root));

        tap(root, R.id.game_perf_close);
        assertFalse(dialog.isShowing());

        // Row 0 is Switch Sort, game 11 in skill 1. Play now on its dialog starts the game screen
        // directly.
        games.getChildAt(0).performClick();
        AppDriver.idle();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.button_play_now).performClick();
        Intent game = AppDriver.nextStarted();
        assertEquals(Cocos2DAppActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(11, game.getIntExtra("GAMEID", 0));
        assertEquals(1, game.getIntExtra("SECTIONID", 0));
        // The default passed is true, so this check fails when the extra is missing as well as
        // when it is true.
        assertFalse(game.getBooleanExtra("IsMultiplayer", true));
        // Starting the game also dismisses the dialog it was started from.
        assertFalse(second.isShowing());
        // The game activity started from the intent stays up and does not finish at once.
        assertFalse(AppDriver.start(game).isFinishing());
    }

    @Test
    public void playNowOnALockedGameWithNoCreditsOffersTheRewardedVideo() {
        // No scores are recorded. Row 2, Rule Flip, is a game whose Play now leads to the
        // locked-game offer and does not start the game.
        openSkillTab(1);
        RecyclerView games = page(1).findViewById(R.id.recycler_game_lists);
        games.getChildAt(2).performClick();
        AppDriver.idle();
        Dialog performance = ShadowDialog.getLatestDialog();
        performance.findViewById(R.id.button_play_now).performClick();
        AppDriver.idle();

        // No activity starts; a second dialog appears in its place.
        assertNull(AppDriver.nextStarted());
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != performance && offer.isShowing());
        assertEquals("Locked game", ((TextView) offer.findViewById(R.id.tv_dialog_title)).getText().toString());
        // The offer opens over the performance dialog, which stays shown behind it.
        assertTrue(performance.isShowing());
    }

    @Test
    public void statsLinksOpenTheGamesDialogOrSelectTheirTab() {
        // Odd One Out is game 22 in skill 2, so its stats link should select tab 2.
        play(22, 2, 400);

        openLink("kettlemind://open/gamestats/22");
        assertEquals(2, tabs().getSelectedTabPosition());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Odd One Out", text(dialog.getWindow().getDecorView(), R.id.tv_title));
        // recentlist_1 is the newest recent slot, and here it holds the only score.
        assertEquals("400", text(dialog.getWindow().getDecorView(), R.id.recentlist_1));
        // Dismissing here lets the identity check below tell whether the unknown link shows any
        // new dialog.
        dialog.dismiss();

        // An unknown game opens the overall tab and no dialog.
        openLink("kettlemind://open/gamestats/999");
        // An id that matches no game falls back to tab 0.
        assertEquals(0, tabs().getSelectedTabPosition());
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void compareSkillsFromTheOverallStatsLeadsToResultsAndBack() {
        AppDriver.tap(home, R.id.navigation_stats);
        page(0).findViewById(R.id.button_compare_skills).performClick();
        Activity compare = AppDriver.follow();
        assertTrue(compare instanceof CompareSkillsActivity);
        assertTrue(AppDriver.visibleTexts(compare).containsAll(Arrays.asList("Age", "Profession")));

        ListView ages = compare.findViewById(R.id.listViewAge);
        // Ten age groups are listed.
        assertEquals(10, ages.getAdapter().getCount());
        // Position 1 is the second age group, which the results screen titles 25-29.
        ages.performItemClick(null, 1, 1);
        Activity results = AppDriver.follow();
        assertTrue(results instanceof ResultsActivity);
        assertEquals("25-29 AGE GROUP", text(results.getWindow().getDecorView(), R.id.button_compare_others));

        ListView professions = compare.findViewById(R.id.listViewProfession);
        // Position 0, the first profession, gives a results screen titled Student.
        professions.performItemClick(null, 0, 0);
        Activity byProfession = AppDriver.follow();
        assertEquals("Student", text(byProfession.getWindow().getDecorView(), R.id.button_compare_others));

        // The compare-others button on results leads back to the compare screen.
        AppDriver.tap(byProfession, R.id.button_compare_others);
        assertTrue(AppDriver.follow() instanceof CompareSkillsActivity);
    }

    @Test
    public void compareListsShowEachRowOnceWhenTheirPagesAreMadeAgain() {
        AppDriver.tap(home, R.id.navigation_stats);
        page(0).findViewById(R.id.button_compare_skills).performClick();
        AppCompatActivity compare = (AppCompatActivity) AppDriver.follow();
        // A pager drops a page's view and makes it again from the same fragment.
        FragmentManager fragments = compare.getSupportFragmentManager();
        // Each fragment is detached and then attached with commitNow, which applies at once, so
        // every page view is destroyed and rebuilt before the counts are read.
        for (Fragment page : fragments.getFragments()) {
            fragments.beginTransaction().detach(page).commitNow();
            fragments.beginTransaction().attach(page).commitNow();
        }
        // The counts stay at 10 and 19, which shows that rebuilding a page does not add its rows a
        // second time.
        assertEquals(10, ((ListView) compare.findViewById(R.id.listViewAge)).getAdapter().getCount());
        assertEquals(19, ((ListView) compare.findViewById(R.id.listViewProfession)).getAdapter().getCount());
    }

    @Test
    public void theWeekSeriesPutsEarlierScoresAtTheStepTheyWerePlayedIn() {
        // The 400 is recorded, moved ten days back, and then joined by an 800 played today. Both
        // are Switch Sort scores, so the skill score equals the game score.
        play(11, 1, 400);
        shiftScoresBack(11, 10 * DAY_MS);
        play(11, 1, 800);
        openSkillTab(1);

        View tab = page(1);
        // The 10-day-old 400 counts alone until the 800 of today joins it.
        assertEquals(Arrays.asList(40, 40, 40, 40, 40, 40, 60), series(tab));
        // In the four-step month the 400 falls in the third step, ten days back. The two earlier
        // steps come before any score and show 0, and the last step averages 400 and 800 to 60.
        tap(tab, R.id.tv_onemonth_select);
        assertEquals(Arrays.asList(0, 0, 40, 60), series(tab));
        // Over six steps both scores fall in the last one, so only it is non-zero.
        tap(tab, R.id.tv_sixmonth_select);
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 60), series(tab));
    }

    @Test
    public void withNoScoreEveryStatsScreenShowsItsEmptyState() {
        // Tab 0 is the overall page. With no play, every skill row must show 0 at Beginner, and
        // titles are skipped by passing null.
        openSkillTab(0);
        RecyclerView skills = page(0).findViewById(R.id.recycler_skill);
        for (int i = 0; i < skills.getChildCount(); i++) {
            assertRow(skills.getChildAt(i), null, 0, "Beginner");
        }

        // Tab 7 is the last skill, and its first game is Shape Match.
        tabs().getTabAt(7).select();
        AppDriver.idle();
        View tab = page(7);
        assertEquals("Beginner", text(tab, R.id.skill_rank_text));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), series(tab));
        RecyclerView games = tab.findViewById(R.id.recycler_game_lists);
        games.getChildAt(0).performClick();
        AppDriver.idle();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Shape Match", text(root, R.id.tv_title));
        assertEquals("Beginner", text(root, R.id.skill_rank_text));
        // Each empty recent and top slot shows "- - -" in place of a score.
        assertEquals(Arrays.asList("- - -", "- - -", "- - -", "- - -"), texts(root, "recentlist_"));
        assertEquals(Arrays.asList("- - -", "- - -", "- - -", "- - -"), texts(root, "toplist_"));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), series(root));
    }

    /** Records a finished game as the engine's onGameOver hands it to GameOverActivity. */
    private static void play(int gameId, int skillId, int score) {
        // The score, the game, the skill id as SECTIONID and the single-player flags are the
        // extras GameOverActivity reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameOverActivity.class);
        intent.putExtra("SCORE", score);
        intent.putExtra("GAMEID", gameId);
        intent.putExtra("SECTIONID", skillId);
        intent.putExtra("IsMultiplayer", false);
        intent.putExtra("FROM_GAME_CATEGORY", false);
        AppDriver.start(intent);
        // This takes what GameOverActivity starts next, so a test's own nextStarted sees only
        // intents from the stats screens.
        AppDriver.nextStarted();
    }

    /** Moves the recorded times of a game's scores back, as if they were played earlier. */
    private static void shiftScoresBack(int gameId, long millis) {
        // The guest data saved under KM_GUEST_DATA is read. The game must already have a score,
        // since a missing game or game_scores entry gives null and the call chain fails.
        JsonObject data = JsonParser.parseString(AppPreferences.getInstance().getUserData("KM_GUEST_DATA")).getAsJsonObject();
        JsonObject scores = data.getAsJsonObject("user_game_data").getAsJsonObject(String.valueOf(gameId))
                .getAsJsonObject("game_scores");
        JsonArray shifted = new JsonArray();
        // Each stored time is lowered by millis and keeps its order; for example, 10 * DAY_MS
        // makes a time from now ten days old.
        for (int i = 0; i < scores.getAsJsonArray("game_score_times").size(); i++) {
            shifted.add(scores.getAsJsonArray("game_score_times").get(i).getAsLong() - millis);
        }
        // add replaces the old array under the same key.
        scores.add("game_score_times", shifted);
        // setUserData takes the value first and the key second.
        AppPreferences.getInstance().setUserData(data.toString(), "KM_GUEST_DATA");
        // The restart comes after the write so that the app begins from the shifted times.
        AppDriver.freshProcess();
    }

    /**
     * Taps the stats navigation and selects the tab, and idle lets the selection settle before
     * pages are read.
     */
    private void openSkillTab(int position) {
        AppDriver.tap(home, R.id.navigation_stats);
        tabs().getTabAt(position).select();
        AppDriver.idle();
    }

    private void openLink(String link) {
        // An ACTION_VIEW intent for the link, aimed at SplashActivity as an opened link would be.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        view.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        AppDriver.start(view);
        // The first follow leaves the splash and the second reaches Home, which replaces home so
        // that tabs() and page() read the screen the link opened.
        AppDriver.follow();
        home = AppDriver.follow();
    }

    private TabLayout tabs() {
        return home.findViewById(R.id.tabs_stats);
    }

    /** The view of the stats page at a tab position. */
    private View page(int position) {
        // Position 0 is found by its type, SkillFragment; other positions are TabsFragment
        // instances matched on their "position" argument. Only fragments already in the manager
        // are searched, so a tab that was never opened ends in the AssertionError.
        for (Fragment fragment : ((AppCompatActivity) home).getSupportFragmentManager().getFragments()) {
            if (position == 0 ? fragment instanceof SkillFragment
                    : fragment instanceof TabsFragment && fragment.getArguments().getInt("position") == position) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no stats page " + position);
    }

    private static void assertRow(View row, String title, int score, String level) {
        if (title != null) {
            assertEquals(title, text(row, R.id.text_title));
        }
        // The score is checked both as text and as bar progress, so the two must agree.
        assertEquals(String.valueOf(score), text(row, R.id.text_title2));
        assertEquals(score, ((ProgressBar) row.findViewById(R.id.progress_skill)).getProgress());
        assertEquals(level, text(row, R.id.text_status));
    }

    private static List<Integer> series(View root) {
        // Reads the points plotted on the graph_overtime chart.
        return AppDriver.chartValues((LineChart) root.findViewById(R.id.graph_overtime));
    }

    private static void tap(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(View root, String prefix) {
        List<String> values = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            // Slot ids are looked up by name, prefix plus 1 to 4, so slot 1 comes first in the
            // list.
            int id = root.getResources().getIdentifier(prefix + i, "id", root.getContext().getPackageName());
            values.add(text(root, id));
        }
        return values;
    }
}
