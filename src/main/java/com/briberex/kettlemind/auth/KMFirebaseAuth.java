/*
 * Signs users in to Firebase with a Google credential and reports each outcome to the
 * KMFirebaseAuthListener given to the constructor. A Google account is linked to the current user
 * when AppPreferences holds a pending linking provider equal to the credential's provider.
 * Otherwise the account signs in directly. If sign-in fails because the email already belongs to
 * an account with a different credential, the email's registered sign-in methods are fetched so
 * the listener can offer that other provider. After every successful sign-in or link, the instance
 * ID is deleted on a background thread.
 */
package com.briberex.kettlemind.auth;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.iid.FirebaseInstanceId;
import com.briberex.kettlemind.preferences.AppPreferences;

public class KMFirebaseAuth {

  private KMFirebaseAuth.KMFirebaseAuthListener listener;
  private FirebaseAuth mAuth;
  private static final String TAG = "KMFirebaseAuth";
  private FirebaseUser currentUser;

  public interface KMFirebaseAuthListener {

    void onSuccessfulSignIn(FirebaseUser currentUser, String providerUrl);

    void missingEmail();

    void continueToLink(String provider);

    /**
     * linkingProvider is the already registered method to sign in with, and provider is the one
     * that was just attempted.
     */
    void onProviderFound(String linkingProvider, String provider, String emailID);

    void onProviderNotFound();

    void onSignInFailed();

    void onLinkFailed();


  }

  public KMFirebaseAuth(KMFirebaseAuth.KMFirebaseAuthListener listener) {
    this.listener = listener;
    mAuth = FirebaseAuth.getInstance();

  }

  /**
   * Reports the first registered sign-in method that differs from cred's provider. For example,
   * methods ["facebook.com", "google.com"] with a Google credential give
   * onProviderFound("facebook.com", "google.com", email). Methods ["google.com"] alone give
   * onProviderNotFound. A null email, an empty list or a failed lookup also end in
   * onProviderNotFound.
   */
  void getProviderForEmail(final String email, final AuthCredential cred) {

    if (email == null) {
      listener.onProviderNotFound();
      return;
    }
    mAuth.fetchSignInMethodsForEmail(email)
      .addOnCompleteListener(new OnCompleteListener<SignInMethodQueryResult>() {
        @Override
        public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
          if (task.isSuccessful()) {

            // First sign-in method registered for this email that differs from the attempted one
            String provider = null;
            for (int i = 0; i < task.getResult().getSignInMethods().size(); i++) {
              if (!task.getResult().getSignInMethods().get(i).equals(cred.getProvider())) {
                provider = task.getResult().getSignInMethods().get(i);
                Log.d("provider", "cred.getProvider()() provider = [" + cred.getProvider() + "]");
                break;
              }
            }
            if (provider != null) {
              listener.onProviderFound(provider, cred.getProvider(), email);
            } else {
              listener.onProviderNotFound();
            }

          } else {
            listener.onProviderNotFound();
            Log.e(TAG, "getProviderForEmail");
          }

        }
      });

  }

  /**
   * deleteInstanceId() is a blocking call, so it runs in an AsyncTask. Any exception is logged and
   * swallowed, and onPostExecute only logs.
   */
  private void deleteToken() {
    new AsyncTask() {
      @Override
      protected Object doInBackground(Object[] objects) {

        try {
          FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception e) {
          Log.e(TAG, "doInBackground: ", e);
        }
        return null;
      }

      @Override
      protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        Log.e(TAG, "onPostExecute: ");
      }
    }.execute(null, null, null);
  }

  /**
   * The credential carries only the account's ID token. The link path is taken only when the
   * stored linking provider equals this credential's provider. Otherwise the account's email is
   * passed along for a possible provider lookup.
   */
  void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
    Log.d(TAG, "firebaseAuthWithGoogle");

    final AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

    String linkingProvider = AppPreferences.getInstance().getlinkingProvider();
    if (linkingProvider != null && linkingProvider.equals(credential.getProvider())) {
      linkWithProvider(credential);
    } else {
      authenticateWithFirebase(credential, acct.getEmail());
    }

  }


  /**
   * On failure, handleExceptions runs first. It reports onSignInFailed and keeps the pending
   * provider only for the collision case. Only that collision then starts the lookup, whose result
   * arrives later.
   */
  void authenticateWithFirebase(final AuthCredential credential, final String email) {
    mAuth.signInWithCredential(credential)
      .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
        @Override
        public void onComplete(@NonNull Task<AuthResult> task) {
          if (task.isSuccessful()) {
            // Sign in success
            handleSuccessfulSignIn(credential);
            deleteToken();
          } else {
            handleExceptions(credential.getProvider(), task);

            if (checkEixstsWithDifferentCredential(task)) {
              getProviderForEmail(email, credential);
            }
          }
        }
      });
  }

  /**
   * With no pending provider, success is reported with a URL chosen from the credential's
   * provider, or missingEmail is reported if the user has no email. With a pending provider that
   * differs, continueToLink asks for it. If they are equal, no callback fires. linkWithProvider
   * clears the pending provider before calling here, so a completed link takes the first branch.
   */
  void handleSuccessfulSignIn(AuthCredential credential) {
    Log.d(TAG, "signInWithEmail:success provider :" + credential.getProvider());
    currentUser = mAuth.getCurrentUser();
    String provider = AppPreferences.getInstance().getlinkingProvider();
    if (provider == null) {
      Log.d(TAG, "handleSuccessfulSignIn: ");
      AppPreferences.getInstance().setlinkingProvider(null);
      String provider_url;
      if (credential.getProvider().equals("google.com")) {
        provider_url = "https://accounts.google.com";
      } else if (credential.getProvider().equals("facebook.com")) {
        provider_url = "https://www.facebook.com";
      } else {
        provider_url = "https://firebase.com";
      }

      if (currentUser.getEmail() != null) {
        listener.onSuccessfulSignIn(currentUser, provider_url);
      } else {
        listener.missingEmail();
      }

    } else {
      if (!provider.equals(credential.getProvider())) {
        listener.continueToLink(provider);
      }
    }


  }

  boolean checkEixstsWithDifferentCredential(Task<AuthResult> task) {
    return ((task.getException() instanceof FirebaseAuthUserCollisionException) &&
      ((FirebaseAuthUserCollisionException) task.getException())
        .getErrorCode().equals("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL"));
  }

  /**
   * A null task clears the pending provider and skips logging, but onSignInFailed is still
   * reported.
   */
  void handleExceptions(String provider, Task<AuthResult> task) {
    // Keep the pending link provider only when the account exists with a different credential
    if (task == null || !checkEixstsWithDifferentCredential(task)) {
      AppPreferences.getInstance().setlinkingProvider(null);
    }


    listener.onSignInFailed();
    if (task != null) {
      Log.e(TAG, "signInWithCredential:failure provider :" + provider, task.getException());
    }
  }

  /**
   * The pending provider is cleared when linking completes, whether or not it worked. If no user
   * is signed in, getCurrentUser() returns null, and the exception that follows is caught below
   * and reported as onLinkFailed.
   */
  void linkWithProvider(final AuthCredential cred) {
    try {
      mAuth.getCurrentUser().linkWithCredential(cred)
        .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
          @Override
          public void onComplete(@NonNull Task<AuthResult> task) {
            AppPreferences.getInstance().setlinkingProvider(null);
            if (task.isSuccessful()) {
              Log.d(TAG, "linkWithCredential:success");
              handleSuccessfulSignIn(cred);
              deleteToken();
            } else {
              listener.onLinkFailed();
              Log.w(TAG, "linkWithCredential:failure", task.getException());

            }
          }
        });
    } catch (Exception e) {
      listener.onLinkFailed();
      Log.e(TAG, "ERRORLINKING", e);
    }

  }

}
