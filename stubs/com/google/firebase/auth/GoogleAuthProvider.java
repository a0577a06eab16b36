// Stand-in for the Firebase Auth SDK class GoogleAuthProvider (no server here). Its credentials can
// only be checked by Google's servers, so signing in or linking with them fails as offline.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    @NonNull
    public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential() {
            @NonNull
            @Override
            public String getProvider() {
                return "google.com";
            }
        };
    }
}
