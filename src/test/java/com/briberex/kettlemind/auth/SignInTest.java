/*
 * Covers the sign-in screens reached from onboarding. These include switching between the login
 * and sign-up fragments, guest entry, e-mail-link sign-up with the profile form, a returning
 * account on a wiped device, input and offline errors, a reused link, a cancelled Google sign-in,
 * and the account-link screen for an address held by another sign-in method. AuthSteps supplies
 * the multi-screen steps: reaching sign-in, sending and opening a link, signing up, and handing
 * back the profile result. AppDriver launches activities, taps views, follows started activities
 * and idles. FirebaseAuth.getSentLink reads the link last sent to an address, which tells the
 * tests whether a send happened.
 */
package com.briberex.kettlemind.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;

import com.briberex.kettlemind.AboutActivity;
import com.briberex.kettlemind.AppDriver;
import com.briberex.kettlemind.AuthSteps;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.IntroSlider;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    /**
     * Returns the fragment now in the auth screen's container, so tests can tell login, sign-up
     * and account-link apart without holding fragment references.
     */
    private static Fragment shown(Activity auth) {
        return ((AppCompatActivity) auth).getSupportFragmentManager().findFragmentById(R.id.auth_fragment_container);
    }

    /**
     * Reads the error a TextInputLayout shows; null means the field has no error.
     */
    private static CharSequence fieldError(Activity activity, int layoutId) {
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    @Test
    public void onboardingSlidesLeadToLoginWhichSwitchesToSignUpAndBack() {
        AppDriver.launch();
        Activity intro = AppDriver.follow();
        assertTrue(intro instanceof IntroSlider);
        // "Skip" reads clearly on the white onboarding screen.
        assertTrue(ColorUtils.calculateContrast(((TextView) intro.findViewById(R.id.intro_skip)).getCurrentTextColor(), Color.WHITE) >= 4.5);
        // Three Next taps are expected to pass the last slide and leave onboarding for the auth
        // screen.
        for (int i = 0; i < 3; i++) {
            AppDriver.tap(intro, R.id.intro_next);
        }
        Activity auth = AppDriver.follow();
        assertTrue(auth instanceof AuthenticationActivity);
        assertTrue(shown(auth) instanceof KMLoginFragment);
        AppDriver.tap(auth, R.id.text_signup);
        assertTrue(shown(auth) instanceof KMSignUpFragment);
        AppDriver.tap(auth, R.id.text_signin);
        assertTrue(shown(auth) instanceof KMLoginFragment);
    }

    @Test
    public void guestFromTheSignUpScreenLandsOnTheWorkoutTab() {
        Activity auth = AuthSteps.toSignIn();
        AppDriver.tap(auth, R.id.text_signup);
        AppDriver.tap(auth, R.id.button_guest);
        Activity home = AppDriver.follow();
        assertTrue(home instanceof HomeActivity);
        assertEquals(R.id.navigation_workout, ((BottomNavigationView) home.findViewById(R.id.navigation)).getSelectedItemId());
        // Guest entry must not sign anyone in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void newAccountSignsUpByEmailLinkCompletesItsProfileAndKeepsGuestProgress() {
        // Records score 420 for game 11 while still a guest, so the test can check later that the
        // new account keeps it.
        GameDataManager.getInstance().updateGameScore(RuntimeEnvironment.getApplication(), 11, 420);

        Activity auth = AuthSteps.toSignIn();
        AppDriver.tap(auth, R.id.text_signup);
        AuthSteps.sendLink(auth, "ana@example.com");
        Activity linked = AuthSteps.openLink("ana@example.com");
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        Activity about = AppDriver.follow();
        assertTrue(about instanceof AboutActivity);

        // With the form empty, saving flags the first name. Once that is filled, saving flags the
        // last name, and the screen stays open until both are set.
        AppDriver.tap(about, R.id.button_about_save);
        assertNotNull(fieldError(about, R.id.textlayout_firstName));
        ((EditText) about.findViewById(R.id.edit_first_name)).setText("Ana");
        AppDriver.tap(about, R.id.button_about_save);
        assertNotNull(fieldError(about, R.id.textlayout_lastName));
        assertFalse(about.isFinishing());
        ((EditText) about.findViewById(R.id.edit_last_name)).setText("Lopez");
        AppDriver.tap(about, R.id.button_about_save);

        // Hands the profile screen's result back to the activity that opened the link; that
        // activity then moves on to HomeActivity.
        AuthSteps.returnResult(linked, about);
        assertTrue(AppDriver.follow() instanceof HomeActivity);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(uid, GameDataManager.getInstance().getUserID());
        // getResult is read at once, with no wait for the task.
        DocumentSnapshot doc = FirebaseFirestore.getInstance().document("Users/" + uid).get().getResult();
        assertTrue(doc.exists());
        assertEquals("Ana", doc.get("first_name"));
        assertEquals("Lopez", doc.get("last_name"));
        // The guest's game 11 data is expected under the string key "11" in the user's document.
        assertTrue(((Map<?, ?>) doc.get("user_game_data")).containsKey("11"));
        // The test expects game 11's attempt number to read "2" after the one guest score.
        assertEquals("2", GameDataManager.getInstance().getAttemptNumber(11));
    }

    @Test
    public void returningAccountOnANewDeviceLoadsItsProfileFromFirestore() throws Exception {
        AuthSteps.signUp("ben@example.com", "Ben", "Ruiz");
        // A new install: the device forgets everything, the servers keep the account and its document.
        RuntimeEnvironment.getApplication().getSharedPreferences("KETTEL_MIND", Context.MODE_PRIVATE).edit().clear().commit();
        // Clearing the KETTEL_MIND preferences and nulling both singletons' mInstance fields,
        // together with signOut, leaves nothing on the device from the earlier sign-up.
        AppDriver.setStatic("com.briberex.kettlemind.preferences.AppPreferences", "mInstance", null);
        AppDriver.setStatic("com.briberex.kettlemind.data_handlers.GameDataManager", "mInstance", null);
        FirebaseAuth.getInstance().signOut();

        Activity auth = AuthSteps.toSignIn();
        AuthSteps.sendLink(auth, "ben@example.com");
        Activity linked = AuthSteps.openLink("ben@example.com");
        Activity about = AppDriver.follow();
        assertTrue(about instanceof AboutActivity);
        AuthSteps.returnResult(linked, about);
        assertTrue(AppDriver.follow() instanceof HomeActivity);
        // With local state wiped, the first name can only have come from the Users document on
        // Firestore.
        assertEquals("Ben", GameDataManager.getInstance().getUserFirstName());
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), GameDataManager.getInstance().getUserID());
    }

    @Test
    public void badAddressesShowTheFieldErrorAndOfflineShowsUnableToConnect() {
        Activity auth = AuthSteps.toSignIn();
        // An empty address and one with no dot after the @ get the same field error, and no link
        // is recorded for the bad address.
        AuthSteps.sendLink(auth, "");
        assertEquals("Enter Valid Email ID", String.valueOf(fieldError(auth, R.id.email_tl)));
        AuthSteps.sendLink(auth, "ana@example");
        assertEquals("Enter Valid Email ID", String.valueOf(fieldError(auth, R.id.email_tl)));
        assertNull(FirebaseAuth.getSentLink("ana@example"));

        ConnectivityManager cm = (ConnectivityManager) auth.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline; sending then shows the
        // unable_to_connect toast and records no link.
        shadowOf(cm).setActiveNetworkInfo(null);
        AuthSteps.sendLink(auth, "ana@example.com");
        assertEquals(auth.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getSentLink("ana@example.com"));
    }

    @Test
    public void linkOpenedAgainAsksForANewOne() {
        Activity auth = AuthSteps.toSignIn();
        AuthSteps.sendLink(auth, "cy@example.com");
        // The first open signs in and starts the next screen. After signOut, opening the same link
        // again leaves no user and shows the request-again toast.
        AuthSteps.openLink("cy@example.com");
        assertNotNull(AppDriver.nextStarted());
        FirebaseAuth.getInstance().signOut();
        Activity again = AuthSteps.openLink("cy@example.com");
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(again.getString(R.string.email_link_request_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCredentialLookupAndCancelledGoogleSignInLeaveTheUserOnTheSignInScreen() {
        AuthSteps.signUp("cy@example.com", "Cy", "Fox");
        FirebaseAuth.getInstance().signOut();
        // A returning launch: login with the saved-credential lookup, which finds no Google service.
        Activity auth = AuthSteps.toSignIn();
        // A returning launch arrives with loginFromCredentials; the saved-credential lookup finds
        // no Google service, so it starts nothing.
        assertTrue(auth.getIntent().getBooleanExtra("loginFromCredentials", false));
        assertNull(AppDriver.nextStarted());

        // Clears earlier toasts, so the later null check sees only toasts from here on.
        ShadowToast.reset();
        AppDriver.tap(auth, R.id.button_google);
        // The Google button starts a sign-in activity for result; the same intent is also the next
        // start AppDriver reports.
        Intent google = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(google, AppDriver.nextStarted());
        assertTrue(google.getComponent().getClassName().startsWith("com.google.android.gms.auth.api.signin"));
        // A cancel with no data must keep the user on the login fragment: no finish, no user, no
        // toast, no further start.
        shadowOf(auth).receiveResult(google, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        assertFalse(auth.isFinishing());
        assertTrue(shown(auth) instanceof KMLoginFragment);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // The message argument prints any stray toast's text if the check fails.
        assertNull(ShadowToast.getTextOfLatestToast(), ShadowToast.getLatestToast());
        assertNull(AppDriver.nextStarted());
    }

    @Test
    public void addressOfAnotherProviderOffersThatProviderAndTryADifferentMethodGoesBack() {
        AuthSteps.signUp("dee@example.com", "Dee", "Kim");
        FirebaseAuth.getInstance().signOut();
        Activity auth = AuthSteps.toSignIn();
        // Google's answer for the same address: the account exists with its e-mail link sign-in.
        new KMFirebaseAuth((AuthenticationActivity) auth).getProviderForEmail("dee@example.com",
                GoogleAuthProvider.getCredential("token", null));
        AppDriver.idle();
        // The account-link screen names the address and offers only the mail button, with the
        // Google button hidden.
        assertTrue(shown(auth) instanceof AccountLinkFragment);
        assertEquals(auth.getString(R.string.linkaccemail, "dee@example.com"),
                ((TextView) auth.findViewById(R.id.credential_link_message)).getText().toString());
        assertTrue(auth.findViewById(R.id.link_button_mail).isShown());
        assertFalse(auth.findViewById(R.id.link_button_google).isShown());

        // The link held before, so the test can tell later whether a new one went out.
        String before = FirebaseAuth.getSentLink("dee@example.com");
        ((EditText) auth.findViewById(R.id.email_edittext)).setText("other@example.com");
        // A different address is refused with the invaliddetails toast, and the screen does not
        // change.
        AppDriver.tap(auth, R.id.link_button_mail);
        assertEquals(auth.getString(R.string.invaliddetails), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(auth) instanceof AccountLinkFragment);
        ((EditText) auth.findViewById(R.id.email_edittext)).setText("dee@example.com");
        AppDriver.tap(auth, R.id.link_button_mail);
        // The matching address sends a fresh link while the account-link screen stays shown.
        assertNotEquals(before, FirebaseAuth.getSentLink("dee@example.com"));
        assertTrue(shown(auth) instanceof AccountLinkFragment);

        // Try a different method returns to login inside the same activity.
        AppDriver.tap(auth, R.id.try_different_method);
        assertTrue(shown(auth) instanceof KMLoginFragment);
        assertFalse(auth.isFinishing());
    }
}
