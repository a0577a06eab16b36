// Stand-in for the Firebase Auth SDK class FirebaseAuthUserCollisionException (no server here).
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public final class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(@NonNull String errorCode, @NonNull String detailMessage) {
        super(errorCode, detailMessage);
    }
}
