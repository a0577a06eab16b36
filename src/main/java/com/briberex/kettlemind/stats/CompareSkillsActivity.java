/*
 * Builds a two-tab screen. onCreate inflates the layout, turns on the up arrow, and feeds a
 * ViewPager from ComparePagerAdapter. It then links the TabLayout, so the tabs take their titles
 * from getPageTitle. onResume reports the screen to Firebase Analytics each time it comes to the
 * front.
 */
package com.briberex.kettlemind.stats;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.briberex.kettlemind.R;

/**
 * Chooses what to compare the user's skills with: an age group (AgeFragment) or a profession
 * (ProfessionFragment), one tab each. A pick opens ResultsActivity.
 */
public class CompareSkillsActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare_skills);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The action bar is null when the theme provides none, so the title and up arrow are set
        // only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.compare_skills_title);
        }

        ViewPager viewPager = findViewById(R.id.viewpager_compare);
        TabLayout tabLayout = findViewById(R.id.tabs_compare);
        viewPager.setAdapter(new ComparePagerAdapter(getSupportFragmentManager()));
        // setupWithViewPager creates one tab per adapter page and keeps the selected tab in step
        // with swipes.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Compare Skills ", null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow behaves like the back button and returns to whatever screen is below.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ComparePagerAdapter extends FragmentPagerAdapter {

        ComparePagerAdapter(FragmentManager fm) {
            // With this behaviour only the page on screen is resumed; the other page stays only
            // started.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is the age tab, and any other position (only 1, given getCount) is the
            // profession tab.
            return position == 0 ? new AgeFragment() : new ProfessionFragment();
        }

        @Override
        public int getCount() {
            // This count must match the two cases handled in getItem and getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(position == 0 ? R.string.compare_by_age : R.string.compare_by_profession);
        }
    }
}
