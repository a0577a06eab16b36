// Stand-in for the Firebase Auth SDK class FirebaseUser (no server here): the signed-in account as
// the stand-in FirebaseAuth knows it. E-mail-link accounts have no display name or photo.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;
    private final long creationTimestamp;
    private final long lastSignInTimestamp;

    FirebaseUser(String uid, String email, String displayName, Uri photoUrl, long creationTimestamp, long lastSignInTimestamp) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
        this.creationTimestamp = creationTimestamp;
        this.lastSignInTimestamp = lastSignInTimestamp;
    }

    @NonNull
    public String getUid() {
        return uid;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    @Nullable
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public Uri getPhotoUrl() {
        return photoUrl;
    }

    @Nullable
    public FirebaseUserMetadata getMetadata() {
        return new FirebaseUserMetadata() {
            @Override
            public long getCreationTimestamp() {
                return creationTimestamp;
            }

            @Override
            public long getLastSignInTimestamp() {
                return lastSignInTimestamp;
            }
        };
    }

    /** Google's credentials need Google's servers, so linking them fails as offline. */
    @NonNull
    public Task<AuthResult> linkWithCredential(@NonNull AuthCredential credential) {
        if (credential instanceof EmailAuthProvider.EmailLinkCredential) {
            EmailAuthProvider.EmailLinkCredential emailLink = (EmailAuthProvider.EmailLinkCredential) credential;
            return FirebaseAuth.getInstance().linkWithEmailLink(emailLink.email, emailLink.link);
        }
        // Any credential other than an e-mail link fails here with a network error, whatever its
        // provider, while the real SDK sends the credential to the Firebase servers to be checked
        // and linked.
        return Tasks.forException(new FirebaseNetworkException(FirebaseAuth.NETWORK_ERROR));
    }
}
