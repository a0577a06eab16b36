// Stand-in for the Firebase Auth SDK interface SignInMethodQueryResult (no server here).
package com.google.firebase.auth;

import androidx.annotation.Nullable;

import java.util.List;

public interface SignInMethodQueryResult {
    /** Sign-in methods used before with the address ("emailLink", "google.com"...); empty if none. */
    @Nullable
    List<String> getSignInMethods();
}
