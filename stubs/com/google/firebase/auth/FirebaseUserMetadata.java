// Stand-in for the Firebase Auth SDK interface FirebaseUserMetadata (no server here).
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    /** When the account was created, in ms since the epoch. */
    long getCreationTimestamp();

    /** When the user last signed in, in ms since the epoch (equal to creation on the first sign-in). */
    long getLastSignInTimestamp();
}
