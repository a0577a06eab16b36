/*
 * Turns a notification tap into a screen without showing anything itself: onCreate hands the
 * intent to route and then finishes. A tap opens that multiplayer game over HomeActivity only when
 * it carries ModeInt 1, a MulGameID and a signed-in user, which isSignedIn checks against both
 * FirebaseAuth and the stored user id. Every other tap starts SplashActivity as a normal launcher
 * start.
 */
package com.briberex.kettlemind.fcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.SplashActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.multiplayer.MultiplayerGameActivity;

/**
 * Target of notification taps. A multiplayer notification (ModeInt 1 with MulGameID) opens that
 * game above the home screen for the signed-in user; any other tap opens the app.
 */
public class KMNotifActivity extends Activity {

    private static final String TAG = "KMNotifActivity";
    private static final int MODE_MULTIPLAYER = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        route(getIntent());
        // Finishing straight after routing keeps this activity out of the back stack.
        finish();
    }

    private void route(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        String gameId = extras != null ? extras.getString("MulGameID") : null;
        // A missing ModeInt reads as 0, which is not the multiplayer mode, so such taps take the
        // plain launch.
        int mode = extras != null ? extras.getInt("ModeInt", 0) : 0;

        if (mode == MODE_MULTIPLAYER && gameId != null && isSignedIn()) {
            Intent home = new Intent(this, HomeActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            Intent game = new Intent(this, MultiplayerGameActivity.class);
            game.putExtra("MulGameID", gameId);
            game.putExtra("MULISLOCAL_BL", false);
            game.putExtra("MODE", MultiplayerGameActivity.MODE_CONTINUE);
            Log.d(TAG, "route: multiplayer game " + gameId);
            // Starting both together puts home below the game, so backing out of the game lands on
            // HomeActivity.
            startActivities(new Intent[]{home, game});
        } else {
            Intent launch = new Intent(this, SplashActivity.class);
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(launch);
        }
    }

    private boolean isSignedIn() {
        if (FirebaseAuth.getInstance().getCurrentUser() == null) return false;
        try {
            // The stored user data is read before the id; an exception from either counts as
            // signed out.
            GameDataManager.getInstance().getUserDataPref();
            return GameDataManager.getInstance().getUserID() != null;
        } catch (Exception e) {
            Log.e(TAG, "isSignedIn: ", e);
            return false;
        }
    }
}
