package com.briberex.kettlemind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * AppDriver's walk through the app, keeping each screen's controller so a test can send the whole
 * app to the background (every screen stopped) or bring a screen back.
 */
public final class AppSession {

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.add(controller);
            AppDriver.idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public Activity follow() {
        Intent next = AppDriver.nextStarted();
        if (next == null) {
            throw new AssertionError("no screen was started");
        }
        return start(next);
    }

    /** Launcher, onboarding, sign-in screen; then "continue as guest" or the e-mail-link sign-in. */
    public HomeActivity home(String email) {
        Application app = RuntimeEnvironment.getApplication();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity intro = follow();
        AppDriver.tap(intro, R.id.intro_skip);
        Activity auth = follow();
        if (email == null) {
            AppDriver.tap(auth, R.id.button_guest);
            return (HomeActivity) follow();
        }
        ((EditText) auth.findViewById(R.id.edit_email)).setText(email);
        AppDriver.tap(auth, R.id.button_mail);
        // The user opens the link from the mail; it comes back to the sign-in screen.
        Uri link = Uri.parse(FirebaseAuth.getSentLink(email));
        Activity linked = start(new Intent(Intent.ACTION_VIEW, link).setClass(auth, AuthenticationActivity.class));
        ShadowActivity.IntentForResult about = shadowOf(linked).getNextStartedActivityForResult();
        Activity profile = start(about.intent);
        ((EditText) profile.findViewById(R.id.edit_first_name)).setText(email.substring(0, email.indexOf('@')));
        ((EditText) profile.findViewById(R.id.edit_last_name)).setText("Tester");
        AppDriver.tap(profile, R.id.button_about_save);
        shadowOf(linked).receiveResult(about.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        Intent next;
        while ((next = AppDriver.nextStarted()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                return (HomeActivity) start(next);
            }
        }
        throw new AssertionError("Home was not opened");
    }

    /** Every screen stops, as when the user leaves the app. */
    public void toBackground() {
        for (ActivityController<? extends Activity> controller : controllers) {
            controller.pause().stop();
        }
        AppDriver.idle();
    }

    /** A screen of this session pauses and resumes again. */
    public void pauseAndResume(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                controller.pause().resume();
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("not a screen of this session");
    }
}
