package com.briberex.kettlemind.auth;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.briberex.kettlemind.R;

/**
 * Wraps the Google Sign-In client. The requested ID token is what KMFirebaseAuth exchanges for a
 * Firebase credential.
 */
public class KMGoogleAuth {

    private static final String TAG = "KMGoogleAuth";
    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Any failure here, including a LinkageError from the Play services classes, leaves the client
     * null. getSignInIntent then returns null and signOut does nothing, so construction never
     * throws.
     */
    public KMGoogleAuth(Activity activity) {
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "KMGoogleAuth: Google Sign-In unavailable", e);
        }
    }

    /**
     * The account picker; its result is read with GoogleSignIn.getSignedInAccountFromIntent.
     * Null when Google Sign-In is unavailable.
     */
    Intent getSignInIntent() {
        return mGoogleSignInClient != null ? mGoogleSignInClient.getSignInIntent() : null;
    }

    /**
     * Signs out of the Google account too, so the next sign-in shows the account picker again.
     */
    public void signOut() {
        if (mGoogleSignInClient == null) return;
        try {
            // A failed sign-out is only logged. The Google account may stay selected, and the
            // picker is skipped next time.
            mGoogleSignInClient.signOut();
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "signOut: ", e);
        }
    }
}
