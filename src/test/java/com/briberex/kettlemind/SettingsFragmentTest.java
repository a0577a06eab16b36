/*
 * Covers the Settings tab for a signed-in user and for a guest. For the user it checks the name,
 * e-mail and profile image, the interface and music sound switches kept in AppPreferences, the
 * privacy policy dialog and the store link. For the guest it checks the login and register
 * buttons, each of which starts AuthenticationActivity with its own mode and source screen.
 */
package com.briberex.kettlemind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.preferences.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void setUp() {
        AppDriver.freshProcess();
    }

    @Test
    public void profileTabShowsTheUserKeepsTheSoundSwitchesAndOpensThePrivacyPolicy() {
        HomeActivity home = AuthSteps.signUp("ana@mail.example", "ana", "Tester");
        AppDriver.tap(home, R.id.navigation_profile);

        List<String> texts = AppDriver.visibleTexts(home);
        assertTrue(texts.contains("ana"));
        assertTrue(texts.contains("ana@mail.example"));
        assertTrue(texts.contains("Log out"));
        assertEquals(View.GONE, home.findViewById(R.id.loggedout_group).getVisibility());
        // The check is only that some drawable is set, not which one.
        assertNotNull(((ImageView) home.findViewById(R.id.iv_profileimage)).getDrawable());

        // Interface sounds off: the click of that tap still sounds, later clicks are silent.
        int tones = ShadowToneGenerator.getPlayedTones().size();
        AppDriver.tap(home, R.id.swith_sound);
        assertFalse(AppPreferences.getInstance().getInterfaceSound());
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        AppDriver.tap(home, R.id.swith_music);
        assertFalse(AppPreferences.getInstance().getBackgroundSound());
        AppDriver.tap(home, R.id.swith_sound);
        assertTrue(AppPreferences.getInstance().getInterfaceSound());
        assertEquals(tones + 1, ShadowToneGenerator.getPlayedTones().size());
        AppDriver.tap(home, R.id.swith_music);
        assertTrue(AppPreferences.getInstance().getBackgroundSound());
        assertEquals(tones + 2, ShadowToneGenerator.getPlayedTones().size());

        AppDriver.tap(home, R.id.textSubPrivacyPolicy);
        Dialog policy = ShadowDialog.getLatestDialog();
        assertTrue(policy.isShowing());
        WebView page = policy.findViewById(R.id.wv_privacy);
        // The policy dialog loads its page in a WebView, and the close icon dismisses it.
        assertEquals("https://www.studio.example/privacy-policy/", shadowOf(page).getLastLoadedUrl());
        policy.findViewById(R.id.iv_close).performClick();
        assertFalse(policy.isShowing());

        AppDriver.tap(home, R.id.textsubRateus);
        // Rate us opens the store page for the app's own package.
        assertEquals("https://play.google.com/store/apps/details?id=com.briberex.kettlemind",
                AppDriver.nextStarted().getDataString());
    }

    @Test
    public void guestProfileTabOffersLoginAndRegister() {
        HomeActivity home = AuthSteps.homeAsGuest();
        AppDriver.tap(home, R.id.navigation_profile);
        // A guest sees the logged-out group and no log-out button.
        assertEquals(View.VISIBLE, home.findViewById(R.id.loggedout_group).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.settings_logout).getVisibility());

        AppDriver.tap(home, R.id.profile_login);
        Intent login = AppDriver.nextStarted();
        assertEquals(AuthenticationActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("login", login.getStringExtra("sourceScreen"));
        // The two buttons differ only in sourceScreen and MODE: 180 for login and 257 for
        // register.
        assertEquals(180, login.getIntExtra("MODE", 0));

        AppDriver.tap(home, R.id.profile_register);
        Intent register = AppDriver.nextStarted();
        assertEquals("register", register.getStringExtra("sourceScreen"));
        assertEquals(257, register.getIntExtra("MODE", 0));
    }
}
