/*
 * Retrieves and saves sign-in credentials through the Google Play services Credentials API and
 * reports each outcome to a CredentialsManagerListener. requestCredentials asks for Google,
 * Facebook or email-link accounts. A single result goes straight to onCredentialRetrieved, which
 * dispatches by account type, while a case needing the picker is launched by resolveRequest
 * through the Context, which must then be an Activity. mIsResolving marks a picker in progress and
 * blocks new requests and resolutions until onCredentialRetrieved or setmIsResolving(false) clears
 * it. saveCredentials reports through the two save callbacks.
 */
package com.briberex.kettlemind.auth;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.IdentityProviders;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class KMCredentialsManager {
    /**
     * Custom account type for email-link credentials, used both in requests and when matching
     * retrieved credentials.
     */
    public static final String IdentityEmailLink = "https://firebase.com";
    private static final String TAG = "KMCredentialsManager";
    private Context mContext;
    private CredentialsClient mCredentialsClient;
    private CredentialsManagerListener listener;
    /**
     * True from a successful startResolutionForResult until a credential is retrieved or the owner
     * resets it; it must be cleared before requestCredentials works again.
     */
    private boolean mIsResolving;

    /**
     * Requests and saves need only a Context, but resolveRequest casts it to Activity.
     */
    KMCredentialsManager(Context context, CredentialsManagerListener listener) {
        this.mContext = context;
        this.listener = listener;
        mCredentialsClient = Credentials.getClient(context);
    }

    public void setmIsResolving(boolean mIsResolving) {
        this.mIsResolving = mIsResolving;
    }

    public boolean ismIsResolving() {
        return mIsResolving;
    }

    void requestCredentials(final int requestCode) {
        // While a resolution is pending, the call returns without a request and without any
        // listener callback.
        if (!mIsResolving) {
            CredentialRequest request = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(false)
                    .setAccountTypes(IdentityProviders.GOOGLE, IdentityProviders.FACEBOOK, IdentityEmailLink)
                    .build();
            mCredentialsClient.request(request).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
                @Override
                public void onComplete(Task<CredentialRequestResponse> task) {
                    // Completion listeners added without an executor run on the main thread, so
                    // the listener's callbacks arrive there.
                    if (task.isSuccessful()) {
                        // SUCCESS: The store returned a credential.
                        Log.d(TAG, "requestCredentials : onComplete: " + task.getResult().getCredential());
                        onCredentialRetrieved(task.getResult().getCredential());
                        return;
                    }

                    Log.e(TAG, "onComplete: onCredentials Retrieved : ", task.getException());
                    Exception e = task.getException();
                    if (e instanceof ResolvableApiException) {
                        // This is most likely the case where the user has multiple saved
                        // credentials and needs to pick one. This requires showing UI to
                        // resolve the read request.
                        ResolvableApiException rae = (ResolvableApiException) e;
                        // Only RESOLUTION_REQUIRED opens the picker, with requestCode passed so
                        // the result reaches the Activity's onActivityResult under that code.
                        // Other resolvable statuses and all other errors report
                        // unableToGetCredentials.
                        if (rae.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            resolveRequest(rae, requestCode);
                        } else {
                            listener.unableToGetCredentials();
                        }
                    } else {
                        listener.unableToGetCredentials();
                    }

                }

            });

        }

    }


    void resolveRequest(ResolvableApiException e, int requestCode) {
        if (mIsResolving) {
            Log.w(TAG, "resolveResult: already resolving.");
            return;
        }

        Log.d(TAG, "Resolving: " + e);
        try {
            // The flag is set only after the launch succeeds; a failed launch is logged and leaves
            // it false, so a later request can try again.
            e.startResolutionForResult((Activity) mContext, requestCode);
            mIsResolving = true;
        } catch (IntentSender.SendIntentException ex) {
            Log.e(TAG, "STATUS: Failed to send resolution.", ex);
        }
    }

    void onCredentialRetrieved(Credential credential) {
        // Clearing the flag first re-enables requestCredentials whichever branch follows.
        mIsResolving=false;
        // A type other than the three requested, such as a password credential, is reported as
        // unableToGetCredentials.
        String accountType = credential.getAccountType();
        if (accountType.equals(IdentityProviders.FACEBOOK)) {
            listener.fbCredentialFound(credential);
        } else if (accountType.equals(IdentityProviders.GOOGLE)) {
            listener.googleCredentialFound(credential);
        } else if (accountType.equals(IdentityEmailLink)) {
            listener.emailCredentialFound(credential);
        } else {
            listener.unableToGetCredentials();
        }
    }

    void saveCredentials(Credential credential) {
        try {
            // A synchronous exception is caught and reported like an asynchronous failure, so in
            // both cases the listener hears onCredentialsSaved or unabletoSaveCredentials.
            mCredentialsClient.save(credential)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {
                            if (task.isSuccessful()) {
                                // Credentials were saved
                                listener.onCredentialsSaved();
                            } else {
                                listener.unabletoSaveCredentials();
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "saveCredentials: ", e);
            listener.unabletoSaveCredentials();
        }
    }

    /**
     * Implemented by the owner to receive lookup and save outcomes; each found callback carries
     * the Credential matched by its account type.
     */
    public interface CredentialsManagerListener {
        void googleCredentialFound(Credential credential);

        void fbCredentialFound(Credential credential);

        void emailCredentialFound(Credential credential);

        void unableToGetCredentials();

        void unabletoSaveCredentials();

        void onCredentialsSaved();
    }
}
