// Stand-in for the Firebase Auth SDK class AuthCredential (no server here).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public abstract class AuthCredential {

    AuthCredential() {
    }

    /** The provider id, e.g. "google.com". */
    @NonNull
    public abstract String getProvider();
}
