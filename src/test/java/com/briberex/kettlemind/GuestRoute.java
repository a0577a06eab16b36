package com.briberex.kettlemind;

import android.app.Activity;
import android.content.Intent;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/** Test helper for the home and game tests: a fresh process, and Home reached as a guest. */
public final class GuestRoute {

    private GuestRoute() {
    }

    /**
     * Launcher, intro "skip", sign-in "continue as guest", as a user does. The key/value pairs are
     * served as Remote Config values (set once the splash has loaded the defaults).
     */
    public static ActivityController<HomeActivity> homeAsGuest(String... remote) {
        AppDriver.launch();
        for (int i = 0; i + 1 < remote.length; i += 2) {
            setRemote(remote[i], remote[i + 1]);
        }
        Activity intro = AppDriver.follow();
        AppDriver.tap(intro, R.id.intro_skip);
        Activity auth = AppDriver.follow();
        AppDriver.tap(auth, R.id.button_guest);
        Intent home = AppDriver.nextStarted();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        AppDriver.idle();
        return controller;
    }

    /** Forgets the screens started so far, so the next one asked for is read. */
    public static void drainStarted() {
        while (org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
    }

    /** A value as the Remote Config server would serve it. */
    @SuppressWarnings("unchecked")
    public static void setRemote(String key, String value) {
        try {
            Field field = FirebaseRemoteConfig.class.getDeclaredField("defaults");
            field.setAccessible(true);
            ((Map<String, String>) field.get(FirebaseRemoteConfig.getInstance())).put(key, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

}
