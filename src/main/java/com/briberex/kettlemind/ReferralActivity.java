package com.briberex.kettlemind;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.utils.SoundUtils;

/**
 * Invite-a-friend screen. Shows the texts of the current referral campaign (passed as extras, the
 * fields of the campaign document) and shares the user's invite link through the share sheet. The
 * link carries the user as referrer; DynamicLinkHandlingActivity keeps it for the friend's
 * sign-up, where it is verified.
 */
public class ReferralActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String INVITE_LINK_BASE = "https://kettlemind.example/open/invite";

    private SoundUtils soundUtils;
    private FirebaseAnalytics mFirebaseAnalytics;
    private String shareMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        soundUtils = new SoundUtils(this);

        Toolbar toolbar = findViewById(R.id.toolbar_referral);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.referral_screen_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();
        String title = extras != null ? extras.getString("inviteDialogTitle") : null;
        String message = extras != null ? extras.getString("inviteDialogMessage") : null;
        shareMessage = extras != null ? extras.getString("shareMessage") : null;

        ((TextView) findViewById(R.id.referral_title)).setText(title != null ? title : getString(R.string.referral_default_title));
        ((TextView) findViewById(R.id.referral_message)).setText(message != null ? message : getString(R.string.referral_default_message));
        Button share = findViewById(R.id.referral_share);
        share.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mFirebaseAnalytics.setCurrentScreen(this, "Referral ", null);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.referral_share) return;
        if (soundUtils != null) {
            soundUtils.playClickSound();
        }
        GameDataManager.getInstance().getUserDataPref();
        String uid = GameDataManager.getInstance().getUserID();
        if (uid == null || FirebaseAuth.getInstance().getCurrentUser() == null) {
            // An invite names its sender, so it needs an account.
            Intent auth = new Intent(this, AuthenticationActivity.class);
            auth.putExtra("MODE", AuthenticationActivity.MODE_SIGNUP);
            auth.putExtra("sourceScreen", "referral");
            auth.putExtra("loginFromCredentials", false);
            startActivity(auth);
            return;
        }
        shareInvite(uid);
    }

    private void shareInvite(String uid) {
        Uri.Builder link = Uri.parse(INVITE_LINK_BASE).buildUpon()
                .appendQueryParameter("referrerId", uid);
        String name = GameDataManager.getInstance().getUserFullName();
        if (name != null) {
            link.appendQueryParameter("referrerName", name);
        }
        String photo = GameDataManager.getInstance().getUserPhotoUrl();
        if (photo != null) {
            link.appendQueryParameter("referrerPhotoUrl", photo);
        }
        String text = (shareMessage != null ? shareMessage : getString(R.string.referral_share_message))
                + " " + link.build().toString();

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.referral_share_subject));
        send.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, getString(R.string.referral_share_chooser)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (soundUtils != null) {
                soundUtils.playBackSound();
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundUtils != null) {
            soundUtils.soundRelease();
            soundUtils = null;
        }
    }
}
