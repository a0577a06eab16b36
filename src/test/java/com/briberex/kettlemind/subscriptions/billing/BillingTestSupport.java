package com.briberex.kettlemind.subscriptions.billing;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.GuestRoute;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.IntroSlider;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;


/** Shared steps of the Pro, credits and expiry tests: a new process, and Home reached as a guest. */
public final class BillingTestSupport {

    public static final String PRO = "com.km.fullaccess2";

    private BillingTestSupport() {
    }

    /** From the launcher to Home, skipping onboarding and continuing as a guest. */
    public static HomeActivity guestHome() {
        Activity activity = AppDriver.launch();
        for (int i = 0; i < 6 && !(activity instanceof HomeActivity); i++) {
            if (activity instanceof IntroSlider && activity.findViewById(R.id.intro_skip) != null) {
                AppDriver.tap(activity, R.id.intro_skip);
            } else if (activity instanceof AuthenticationActivity) {
                AppDriver.tap(activity, R.id.button_guest);
            }
            activity = AppDriver.follow();
        }
        GuestRoute.drainStarted();
        return (HomeActivity) activity;
    }

    public static void openTab(Activity home, int itemId) {
        ((BottomNavigationView) home.findViewById(R.id.navigation)).setSelectedItemId(itemId);
        AppDriver.idle();
    }

    /** Taps the tile of a game on the workout list, as a user does. */
    public static void tapGame(Activity home, String title) {
        View tile = find(home.getWindow().getDecorView(), title);
        if (tile == null) throw new AssertionError("no game " + title);
        while (!(tile.getParent() instanceof RecyclerView)) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        AppDriver.idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static String target(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
