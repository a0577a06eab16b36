/*
 * Drives the Settings tab of HomeActivity for a signed-in user. One case edits the name and photo
 * in ProfileEditActivity and expects them on return. Another logs out through a confirmation
 * dialog to a forced sign-in. The edit is checked in the settings view, AppPreferences, the user's
 * Firestore document and GameDataManager together, so all four must agree after one save. A
 * separate case starts AboutActivity with no user and expects it to end cancelled.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briberex.kettlemind.preferences.AppPreferences;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.briberex.kettlemind.data_handlers.GameDataManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    /** A signed-in user on Home's Settings tab. */
    private HomeActivity settings(String email, String first, String last) {
        // Signing up lands on Home with a user, and tapping the profile tab shows the Settings
        // fragment the tests read.
        HomeActivity home = AuthSteps.signUp(email, first, last);
        AppDriver.tap(home, R.id.navigation_profile);
        return home;
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view is not in the current layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void editedNameAndPhotoShowInSettingsOnReturn() {
        HomeActivity screen = settings("eve@example.com", "Eve", "Stone");
        assertEquals("Eve", text(screen, R.id.textview_settings_name));

        AppDriver.tap(screen, R.id.textViewEditProfile);
        Activity edit = AppDriver.follow();
        assertTrue(edit instanceof ProfileEditActivity);
        ((EditText) edit.findViewById(R.id.edit_profile_first_name)).setText("Evelyn");
        ((EditText) edit.findViewById(R.id.edit_profile_last_name)).setText("Hart");

        // The camera tap starts an activity for a result, and the test answers that same request
        // below.
        AppDriver.tap(edit, R.id.iv_profile_edit_camera);
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 64 by 64 PNG gives the activity real image bytes, and registering them lets it open
        // the picture URI through its content resolver.
        Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] bytes = png.toByteArray();
        shadowOf(edit.getContentResolver()).registerInputStreamSupplier(picture, new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                // A new stream is made on each call, so every read of the URI starts at the first
                // byte.
                return new ByteArrayInputStream(bytes);
            }
        });
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));
        AppDriver.idle();
        AppDriver.tap(edit, R.id.button_profile_save);
        // Saving finishes the edit screen.
        assertTrue(edit.isFinishing());

        // Resuming Home brings the edited profile into the Settings tab.
        AppDriver.controller(screen).pause().resume();
        AppDriver.idle();
        assertEquals("Evelyn", text(screen, R.id.textview_settings_name));
        assertEquals(picture.toString(), AppPreferences.getInstance().getProfileImage());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        DocumentSnapshot doc = FirebaseFirestore.getInstance().document("Users/" + uid).get().getResult();
        assertEquals("Evelyn", doc.get("first_name"));
        assertEquals("Hart", doc.get("last_name"));
        // The photo is stored under a path containing "profilepics", and GameDataManager holds the
        // same URL as the document.
        assertTrue(String.valueOf(doc.get("photoUrl")).contains("profilepics"));
        assertEquals(doc.get("photoUrl"), GameDataManager.getInstance().getUserPhotoUrl());
    }

    @Test
    public void logOutAsksFirstThenSignsOutToForcedAuthAndShowsTheLoggedOutLayout() {
        HomeActivity screen = settings("fay@example.com", "Fay", "Lund");
        String uid = GameDataManager.getInstance().getUserID();
        // The tab left and opened anew: the settings screen left behind hears no later sign-out.
        View leftBehind = screen.findViewById(R.id.loggedout_group);
        AppDriver.tap(screen, R.id.navigation_workout);
        AppDriver.tap(screen, R.id.navigation_profile);

        AppDriver.tap(screen, R.id.settings_logout);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button cancels: the user stays signed in and nothing is started.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(AppDriver.nextStarted());

        AppDriver.tap(screen, R.id.settings_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Signing out keeps the stored user data, which still contains the old uid.
        assertTrue(AppPreferences.getInstance().getUserData("KM_USER_DATA").contains(uid));
        Intent intro = AppDriver.nextStarted();
        assertEquals(IntroSlider.class.getName(), intro.getComponent().getClassName());
        // Sign-out opens IntroSlider with ISFORCEAUTH true, and the current Settings tab switches
        // to its logged-out layout.
        assertTrue(intro.getBooleanExtra("ISFORCEAUTH", false));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loggedout_group).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.settings_logout).getVisibility());
        assertEquals(View.GONE, leftBehind.getVisibility());

        // Started in forced mode, the intro's next start is AuthenticationActivity.
        AppDriver.start(intro);
        assertEquals("com.briberex.kettlemind.auth.AuthenticationActivity",
                AppDriver.nextStarted().getComponent().getClassName());
    }

    @Test
    public void profileOpenedWithNoOneSignedInEndsCancelled() {
        // With no user signed in, AboutActivity finishes at once with RESULT_CANCELED.
        Activity about = AppDriver.start(new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class));
        assertTrue(about.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(about).getResultCode());
    }
}
