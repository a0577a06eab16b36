/*
 * Walks a first launch the way a user would: from the splash, through onboarding (skipped), to
 * guest entry on the auth screen, ending on HomeActivity. It then checks the landing state: the
 * workout tab is selected, TrainingFragment fills the fragment frame, the games list has seven
 * rows, and two known labels are visible.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.workout.TrainingFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void firstLaunchLeadsThroughOnboardingToTheWorkoutListAsGuest() {
        Activity splash = AppDriver.launch();
        assertTrue(splash instanceof SplashActivity);

        Activity intro = AppDriver.follow();
        assertTrue(intro instanceof IntroSlider);
        // The splash is already finishing once onboarding has started, so it leaves nothing behind
        // to return to.
        assertTrue(splash.isFinishing());

        AppDriver.tap(intro, R.id.intro_skip);
        Activity auth = AppDriver.follow();
        assertTrue(auth instanceof AuthenticationActivity);

        AppDriver.tap(auth, R.id.button_guest);
        Activity home = AppDriver.follow();
        assertTrue(home instanceof HomeActivity);

        BottomNavigationView navigation = home.findViewById(R.id.navigation);
        assertEquals(R.id.navigation_workout, navigation.getSelectedItemId());
        // frame_fragments1 holds the current tab's fragment; with the workout tab selected it
        // should be TrainingFragment.
        Fragment shown = ((AppCompatActivity) home).getSupportFragmentManager().findFragmentById(R.id.frame_fragments1);
        assertTrue(shown instanceof TrainingFragment);
        RecyclerView sections = home.findViewById(R.id.recycler_gameslist);
        // A guest's workout list is expected to hold exactly seven adapter items.
        assertEquals(7, sections.getAdapter().getItemCount());
        // These two labels are expected among the texts AppDriver.visibleTexts collects from the
        // home screen.
        List<String> texts = AppDriver.visibleTexts(home);
        assertTrue(texts.contains("Switch Sort"));
        assertTrue(texts.contains("Flexibility"));
    }
}
