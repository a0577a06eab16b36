package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.EditText;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The routes a user takes, shared by the tests: to sign-in, to Home as a guest, and sign-up by e-mail link. */
public final class AuthSteps {

    /** The launch offer that the last route to Home closed, or null when none came. */
    public static Dialog launchOffer;

    private AuthSteps() {
    }

    /** Launcher, onboarding skipped (returning launches skip it themselves): the sign-in screen. */
    public static Activity toSignIn() {
        AppDriver.launch();
        Activity intro = AppDriver.follow();
        // On a returning launch the intro has already moved on by itself and is finishing, so
        // there is nothing to skip.
        if (!intro.isFinishing()) {
            AppDriver.tap(intro, R.id.intro_skip);
        }
        Activity auth = AppDriver.follow();
        assertTrue(auth instanceof AuthenticationActivity);
        return auth;
    }

    /** Types the address into the shown form and taps "send link". */
    public static void sendLink(Activity auth, String email) {
        ((EditText) auth.findViewById(R.id.edit_email)).setText(email);
        AppDriver.tap(auth, R.id.button_mail);
    }

    /** Opens the link from the mailbox as the system does: the manifest routes it to the sign-in screen. */
    public static Activity openLink(String email) {
        String link = FirebaseAuth.getSentLink(email);
        assertNotNull("no link was sent to " + email, link);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Resolved through the manifest's intent filters; the test fails if no activity accepts
        // the link.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        assertNotNull("nothing opens the link", target);
        view.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        return AppDriver.start(view);
    }

    /** The screen a finished child returns to: delivers its result as the system does. */
    public static void returnResult(Activity parent, Activity child) {
        // The parent must have started the child for a result, and the child must have finished.
        Intent started = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(child.getClass().getName(), started.getComponent().getClassName());
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppDriver.idle();
    }

    /**
     * Launcher, onboarding skipped, "continue as guest": Home. The key/value pairs are served as
     * Remote Config values (set once the splash has loaded the defaults).
     */
    public static HomeActivity homeAsGuest(String... remote) {
        AppDriver.launch();
        // The arguments come as key, value pairs; a trailing key without a value is ignored. They
        // are set after launch, once the splash has loaded the defaults that would overwrite them.
        for (int i = 0; i + 1 < remote.length; i += 2) {
            AppDriver.setRemote(remote[i], remote[i + 1]);
        }
        Activity intro = AppDriver.follow();
        AppDriver.tap(intro, R.id.intro_skip);
        Activity auth = AppDriver.follow();
        AppDriver.tap(auth, R.id.button_guest);
        // The guest tap must have asked for Home, which home() asserts.
        return home(AppDriver.nextStarted());
    }

    /** A new account: sign-up by e-mail link, profile completed; Home, signed in. */
    public static HomeActivity signUp(String email, String first, String last) {
        Activity auth = toSignIn();
        AppDriver.tap(auth, R.id.text_signup);
        sendLink(auth, email);
        Activity linked = openLink(email);
        Activity about = AppDriver.follow();
        assertTrue(about instanceof AboutActivity);
        ((EditText) about.findViewById(R.id.edit_first_name)).setText(first);
        ((EditText) about.findViewById(R.id.edit_last_name)).setText(last);
        AppDriver.tap(about, R.id.button_about_save);
        // The profile result goes back to the screen that opened the link, which then starts Home.
        returnResult(linked, about);
        return home(AppDriver.nextStarted());
    }

    /**
     * Opens Home. The launch offer that comes once its free-trial check ends (kept in launchOffer)
     * is closed as a user does, and so is the note that a closed offer may bring.
     */
    private static HomeActivity home(Intent intent) {
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        HomeActivity home = (HomeActivity) AppDriver.start(intent);
        launchOffer = AppDriver.launchOffer(home);
        // Each round closes the newest showing dialog. This stops when the offer and any note it
        // brought are closed. Every one of them needs the close button.
        for (Dialog dialog = launchOffer; dialog != null && dialog.isShowing(); dialog = ShadowDialog.getLatestDialog()) {
            dialog.findViewById(R.id.iv_dialog_close).performClick();
            AppDriver.idle();
        }
        // Screens asked for while closing are dropped, so the caller's next nextStarted sees only
        // its own.
        AppDriver.drainStarted();
        return home;
    }
}
