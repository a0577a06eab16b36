/*
 * Reads the launch extras once in onCreate, then either leaves at once or shows three slides in a
 * ViewPager. On the last page the Next button becomes Get started. leaveIntro is the single exit.
 * It uses FirebaseAuth, GameDataManager and AppPreferences to decide whether the user counts as
 * signed in or as a returning guest. It then routes to the link handler, to home, or to
 * AuthenticationActivity with the chosen mode.
 */
package com.briberex.kettlemind;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;

/**
 * Onboarding slides shown on first launch, then authentication. With ISFORCEAUTH the slides are
 * skipped: a signed-in user or a returning guest goes straight home, anyone else to the login
 * screen. A "branchlink" extra is passed on so the link is handled once the user is in.
 */
public class IntroSlider extends AppCompatActivity implements View.OnClickListener {

    /**
     * The three arrays are read by page position and must keep the same length;
     * SLIDE_TITLES.length is the page count and marks the last page.
     */
    private static final int[] SLIDE_TITLES = {
            R.string.intro_title_1, R.string.intro_title_2, R.string.intro_title_3};
    private static final int[] SLIDE_MESSAGES = {
            R.string.intro_message_1, R.string.intro_message_2, R.string.intro_message_3};
    private static final int[] SLIDE_IMAGES = {
            R.drawable.intro_slide_1, R.drawable.intro_slide_2, R.drawable.intro_slide_3};

    /**
     * Stays null when isForceAuth is set, because onCreate returns before the layout is set.
     */
    private ViewPager mViewPager;
    private Button mButtonNext;
    /**
     * Also decides whether saved credentials are offered and whether the task is cleared on the
     * way to login.
     */
    private boolean isForceAuth;
    private String branchLink;
    /**
     * Defaults to MODE_LOGIN; becomes MODE_SIGNUP when the link handler asks for it or when the
     * link carries a referral.
     */
    private int authMode;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Intent intent = getIntent();
        isForceAuth = intent.getBooleanExtra("ISFORCEAUTH", false);
        if (intent.getBooleanExtra("branch", false)) {
            branchLink = intent.getStringExtra("branchlink");
        }
        // DynamicLinkHandlingActivity sends MODE_SIGNUP for a referral or a sign-up link; without
        // the extra, login is the default.
        authMode = intent.getIntExtra("MODE", AuthenticationActivity.MODE_LOGIN);
        // The splash sends a link opened on a new install here first, without a MODE: its referral
        // is kept before sign-up, as the link handler keeps it for everyone else.
        if (branchLink != null && !intent.hasExtra("MODE") && DynamicLinkHandlingActivity.storeReferral(branchLink)) {
            // storeReferral runs only when there is a link and no MODE extra, so a mode chosen by
            // the link handler is never replaced. It returns true only when the link carries a
            // referrerId.
            authMode = AuthenticationActivity.MODE_SIGNUP;
        }

        // Leaves before setContentView, so nothing is inflated and the view fields stay null.
        if (isForceAuth) {
            leaveIntro();
            return;
        }

        setContentView(R.layout.activity_intro_slider);
        mViewPager = findViewById(R.id.intro_viewpager);
        mButtonNext = findViewById(R.id.intro_next);
        Button buttonSkip = findViewById(R.id.intro_skip);
        mButtonNext.setOnClickListener(this);
        buttonSkip.setOnClickListener(this);

        mViewPager.setAdapter(new SlidesAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateNextButton(position);
            }
        });
        // The page listener fires only on changes, so the label for the first page is set here.
        updateNextButton(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Intro Slider ", null);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.intro_skip) {
            leaveIntro();
        } else if (id == R.id.intro_next) {
            // Going past the last slide leaves the intro, the same as Skip.
            int next = mViewPager.getCurrentItem() + 1;
            if (next < SLIDE_TITLES.length) {
                mViewPager.setCurrentItem(next, true);
            } else {
                leaveIntro();
            }
        }
    }

    private void updateNextButton(int position) {
        // The last page shows the get-started label, and every other page shows the next label.
        mButtonNext.setText(position == SLIDE_TITLES.length - 1 ? R.string.intro_get_started : R.string.intro_next);
    }

    private void leaveIntro() {
        GameDataManager.getInstance().getUserDataPref();
        // Same test as in the link handler. Signed in needs both a Firebase user and a user id
        // from GameDataManager; a guest has skipped login and is not on first launch.
        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null
                && GameDataManager.getInstance().getUserID() != null;
        boolean guest = !signedIn && AppPreferences.getInstance().getLoginSkipped()
                && !AppPreferences.getInstance().isFirstLaunch();

        Intent next;
        if (signedIn || guest) {
            // The link goes back through DynamicLinkHandlingActivity, which now finds the user in
            // and stores the redirect for HomeActivity.
            if (branchLink != null) {
                next = new Intent(this, DynamicLinkHandlingActivity.class);
                next.putExtra("branch", true);
                next.putExtra("branchlink", branchLink);
            } else {
                next = new Intent(this, HomeActivity.class);
            }
        } else {
            next = new Intent(this, AuthenticationActivity.class);
            // authMode is the mode worked out in onCreate.
            next.putExtra("MODE", authMode);
            next.putExtra("sourceScreen", "intro");
            // Saved credentials are offered to returning users only.
            next.putExtra("loginFromCredentials", isForceAuth);
            // The link is passed on with the login screen so it can be handled after
            // authentication.
            if (branchLink != null) {
                next.putExtra("branch", true);
                next.putExtra("branchlink", branchLink);
            }
            if (isForceAuth) {
                // After a logout, screens of the signed-out session are not kept behind login.
                next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        startActivity(next);
        // No transition animation is shown, and finish keeps the intro out of the back stack.
        overridePendingTransition(0, 0);
        finish();
    }

    private class SlidesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return SLIDE_TITLES.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Inflated with attachToRoot false and added by hand. The returned view is the key
            // that destroyItem and isViewFromObject receive.
            View slide = LayoutInflater.from(IntroSlider.this).inflate(R.layout.item_intro_slide, container, false);
            ((ImageView) slide.findViewById(R.id.intro_slide_image)).setImageResource(SLIDE_IMAGES[position]);
            ((TextView) slide.findViewById(R.id.intro_slide_title)).setText(SLIDE_TITLES[position]);
            ((TextView) slide.findViewById(R.id.intro_slide_message)).setText(SLIDE_MESSAGES[position]);
            container.addView(slide);
            return slide;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The object is the view returned by instantiateItem for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
