// Stand-in for the Firebase Auth SDK class EmailAuthProvider (no server here): credentials for
// e-mail-link sign-in, checked against the links the stand-in FirebaseAuth has sent.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    @NonNull
    public static AuthCredential getCredentialWithLink(@NonNull String email, @NonNull String emailLink) {
        if (!FirebaseAuth.getInstance().isSignInWithEmailLink(emailLink)) {
            throw new IllegalArgumentException("Given link is not a valid email link. Please use FirebaseAuth#isSignInWithEmailLink(String) to determine this before calling this function");
        }
        return new EmailLinkCredential(email, emailLink);
    }

    static final class EmailLinkCredential extends AuthCredential {
        final String email;
        final String link;

        EmailLinkCredential(String email, String link) {
            this.email = email;
            this.link = link;
        }

        @NonNull
        @Override
        public String getProvider() {
            return "password";
        }
    }
}
