package com.briberex.kettlemind.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.ActionCodeSettings;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.briberex.kettlemind.AboutActivity;
import com.briberex.kettlemind.DynamicLinkHandlingActivity;
import com.briberex.kettlemind.HomeActivity;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.ProgressIndeterminate;

/**
 * Sign-in and sign-up screen. It hosts the login, sign-up and account-link fragments and runs the
 * sign-in they ask for: Google, e-mail link, or continuing as a guest. A signed-in user goes
 * through AboutActivity (which creates the profile of a new account) and then home; a
 * "branchlink" extra is handed to DynamicLinkHandlingActivity instead.
 *
 * Extras: MODE (180 login, 257 sign-up), sourceScreen, loginFromCredentials (offer a saved
 * Smart Lock account, default true in login mode), forceFBLogin, branch/branchlink. An e-mail
 * sign-in link arrives as the intent data (onCreate or onNewIntent).
 */
public class AuthenticationActivity extends AppCompatActivity implements
        KMFirebaseAuth.KMFirebaseAuthListener, KMCredentialsManager.CredentialsManagerListener {

    private static final String TAG = "AuthenticationActivity";
    public static final int MODE_LOGIN = 180;
    public static final int MODE_SIGNUP = 257;
    private static final int RC_GOOGLE_SIGN_IN = 4301;
    private static final int RC_CREDENTIALS_READ = 4302;
    private static final int RC_ABOUT = 4303;
    private static final String FRAGMENT_LOGIN = "login";
    private static final String FRAGMENT_SIGNUP = "signup";
    private static final String FRAGMENT_LINK = "link";
    /**
     * Continue URL of e-mail sign-in links; the manifest routes it back to this activity.
     */
    private static final String EMAIL_LINK_URL = "https://kettlemind.example/emailsignin";
    private static final String PROVIDER_GOOGLE = "google.com";
    private static final String PROVIDER_FACEBOOK = "facebook.com";
    private static final String PROVIDER_PASSWORD = "password";

    private KMFirebaseAuth kmFirebaseAuth;
    private KMCredentialsManager credentialsManager;
    private KMGoogleAuth googleAuth;
    private ProgressIndeterminate progress;
    private FirebaseAnalytics mFirebaseAnalytics;
    private int mode;
    private String sourceScreen;
    private String branchLink;
    private String logMode = KMLoginFragment.LOGMODESIGNIN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authentication);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        progress = new ProgressIndeterminate(this);
        kmFirebaseAuth = new KMFirebaseAuth(this);

        Intent intent = getIntent();
        mode = intent.getIntExtra("MODE", MODE_LOGIN);
        sourceScreen = intent.getStringExtra("sourceScreen");
        if (intent.getBooleanExtra("branch", false)) {
            branchLink = intent.getStringExtra("branchlink");
        }
        Log.d(TAG, "onCreate: mode " + mode + " source " + sourceScreen);

        if (savedInstanceState == null) {
            switchFragment(mode == MODE_SIGNUP ? FRAGMENT_SIGNUP : FRAGMENT_LOGIN, new Bundle());
            if (!handleEmailLink(intent)) {
                if (intent.getBooleanExtra("forceFBLogin", false)) {
                    signInithFB(KMLoginFragment.LOGMODESIGNIN);
                } else if (mode == MODE_LOGIN && intent.getBooleanExtra("loginFromCredentials", true)) {
                    requestSavedCredentials();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleEmailLink(intent);
    }

    @Override
    protected void onDestroy() {
        if (progress != null) {
            progress.hideProgressDialog();
        }
        super.onDestroy();
    }

    public void switchFragment(String name, Bundle args) {
        Fragment fragment;
        boolean keepPrevious = false;
        if (FRAGMENT_SIGNUP.equals(name)) {
            fragment = new KMSignUpFragment();
            mode = MODE_SIGNUP;
        } else if (FRAGMENT_LINK.equals(name)) {
            fragment = new AccountLinkFragment();
            keepPrevious = true;
        } else {
            name = FRAGMENT_LOGIN;
            fragment = new KMLoginFragment();
            mode = MODE_LOGIN;
        }
        fragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.auth_fragment_container, fragment, name);
        if (keepPrevious) {
            // Back (or "try a different method") returns to the screen the user came from.
            transaction.addToBackStack(name);
        }
        transaction.commitAllowingStateLoss();
    }

    public void signInwithGoogle(String logMode) {
        this.logMode = logMode;
        startGoogleSignIn();
    }

    /**
     * Facebook sign-in is not part of this build; the user is told and stays on the screen.
     */
    public void signInithFB(String logMode) {
        this.logMode = logMode;
        Toast.makeText(this, R.string.facebook_signin_unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends a sign-in link to the address; the address is kept until the link comes back.
     */
    public void signinWithEmailLinkSend(final String email, String logMode) {
        this.logMode = logMode;
        progress.showProgressDialog();
        try {
            ActionCodeSettings settings = ActionCodeSettings.newBuilder()
                    .setUrl(EMAIL_LINK_URL)
                    .setHandleCodeInApp(true)
                    .setAndroidPackageName(getPackageName(), true, null)
                    .build();
            FirebaseAuth.getInstance().sendSignInLinkToEmail(email, settings)
                    .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            progress.hideProgressDialog();
                            if (task.isSuccessful()) {
                                AppPreferences.getInstance().setEmailLoginID(email);
                                Toast.makeText(AuthenticationActivity.this,
                                        getString(R.string.email_link_sent, email), Toast.LENGTH_LONG).show();
                            } else {
                                Log.e(TAG, "sendSignInLinkToEmail: ", task.getException());
                                Toast.makeText(AuthenticationActivity.this,
                                        R.string.email_link_send_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
        } catch (Exception e) {
            progress.hideProgressDialog();
            Log.e(TAG, "signinWithEmailLinkSend: ", e);
            Toast.makeText(this, R.string.email_link_send_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From the account-link screen: sign in with the provider that already owns the e-mail; the
     * pending provider is linked afterwards (see continueToLink).
     */
    public void signinWithAccounts(String provider, String email) {
        if (PROVIDER_GOOGLE.equals(provider)) {
            startGoogleSignIn();
        } else if (PROVIDER_FACEBOOK.equals(provider)) {
            signInithFB(logMode);
        } else if (email != null) {
            signinWithEmailLinkSend(email, logMode);
        }
    }

    /**
     * Continue without an account: guest progress is kept on the device.
     */
    public void launchSkillsEdit(boolean isGuest) {
        AppPreferences.getInstance().setlinkingProvider(null);
        AppPreferences.getInstance().setLoginSkipped(isGuest);
        AppPreferences.getInstance().setFirstLaunch(false);
        GameDataManager.getInstance().getUserDataPref();
        goToNextScreen();
    }

    private void startGoogleSignIn() {
        try {
            if (googleAuth == null) {
                googleAuth = new KMGoogleAuth(this);
            }
            Intent signInIntent = googleAuth.getSignInIntent();
            if (signInIntent == null) {
                Toast.makeText(this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
        } catch (Exception e) {
            Log.e(TAG, "startGoogleSignIn: ", e);
            Toast.makeText(this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true when the intent carried an e-mail sign-in link (handled or not).
     */
    private boolean handleEmailLink(Intent intent) {
        Uri data = intent != null ? intent.getData() : null;
        if (data == null) return false;
        final String link = data.toString();
        final FirebaseAuth auth = FirebaseAuth.getInstance();
        if (!auth.isSignInWithEmailLink(link)) return false;

        final String email = AppPreferences.getInstance().getEmailLoginID();
        if (email == null) {
            // The address the link was sent to is no longer known on this device.
            Toast.makeText(this, R.string.email_link_request_again, Toast.LENGTH_LONG).show();
            return true;
        }

        progress.showProgressDialog();
        final AuthCredential credential = EmailAuthProvider.getCredentialWithLink(email, link);
        if (auth.getCurrentUser() != null
                && PROVIDER_PASSWORD.equals(AppPreferences.getInstance().getlinkingProvider())) {
            // Signed in with the account that owns the e-mail: attach the e-mail sign-in to it.
            kmFirebaseAuth.linkWithProvider(credential);
            return true;
        }
        auth.signInWithEmailLink(email, link)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            AppPreferences.getInstance().setEmailLoginID(null);
                            kmFirebaseAuth.handleSuccessfulSignIn(credential);
                        } else {
                            kmFirebaseAuth.handleExceptions(credential.getProvider(), task);
                            if (kmFirebaseAuth.checkEixstsWithDifferentCredential(task)) {
                                kmFirebaseAuth.getProviderForEmail(email, credential);
                            }
                        }
                    }
                });
        return true;
    }

    private void requestSavedCredentials() {
        try {
            if (credentialsManager == null) {
                credentialsManager = new KMCredentialsManager(this, this);
            }
            credentialsManager.requestCredentials(RC_CREDENTIALS_READ);
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "requestSavedCredentials: ", e);
        }
    }

    /**
     * Offers the account to Smart Lock for the next sign-in. Nothing waits for the answer.
     */
    private void saveCredentials(FirebaseUser user, String providerUrl) {
        if (user == null || user.getEmail() == null) return;
        try {
            if (credentialsManager == null) {
                credentialsManager = new KMCredentialsManager(this, this);
            }
            Credential.Builder builder = new Credential.Builder(user.getEmail())
                    .setAccountType(providerUrl)
                    .setName(user.getDisplayName());
            if (user.getPhotoUrl() != null) {
                builder.setProfilePictureUri(user.getPhotoUrl());
            }
            credentialsManager.saveCredentials(builder.build());
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "saveCredentials: ", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            try {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                GoogleSignInAccount account = task.getResult(ApiException.class);
                progress.showProgressDialog();
                kmFirebaseAuth.firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                // Cancelled or failed: the user stays on this screen and may try again.
                progress.hideProgressDialog();
                Log.w(TAG, "Google sign-in: status " + e.getStatusCode());
                if (resultCode != Activity.RESULT_CANCELED
                        && e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    Toast.makeText(this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                progress.hideProgressDialog();
                Log.e(TAG, "Google sign-in: ", e);
            }
        } else if (requestCode == RC_CREDENTIALS_READ) {
            if (credentialsManager != null) {
                credentialsManager.setmIsResolving(false);
            }
            Credential credential = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                credential = data.getParcelableExtra(Credential.EXTRA_KEY);
            }
            if (credential != null && credentialsManager != null) {
                credentialsManager.onCredentialRetrieved(credential);
            } else {
                unableToGetCredentials();
            }
        } else if (requestCode == RC_ABOUT) {
            progress.hideProgressDialog();
            if (resultCode == Activity.RESULT_OK) {
                goToNextScreen();
            }
            // Otherwise no user is signed in any more and this screen stays.
        }
    }

    /**
     * Home (a fresh task, so screens of the previous session are not kept), or the pending link.
     */
    private void goToNextScreen() {
        setResult(Activity.RESULT_OK);
        Intent next;
        if (branchLink != null) {
            next = new Intent(this, DynamicLinkHandlingActivity.class);
            next.putExtra("branch", true);
            next.putExtra("branchlink", branchLink);
        } else {
            next = new Intent(this, HomeActivity.class);
        }
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(next);
        finish();
    }

    @Override
    public void onSuccessfulSignIn(FirebaseUser currentUser, String providerUrl) {
        progress.hideProgressDialog();
        AppPreferences.getInstance().setLoginSkipped(false);
        AppPreferences.getInstance().setEmailLoginID(null);

        Bundle payload = new Bundle();
        payload.putString(FirebaseAnalytics.Param.METHOD, providerUrl);
        payload.putString("source", sourceScreen);
        mFirebaseAnalytics.logEvent(KMSignUpFragment.LOGMODECREATE.equals(logMode)
                ? FirebaseAnalytics.Event.SIGN_UP : FirebaseAnalytics.Event.LOGIN, payload);

        saveCredentials(currentUser, providerUrl);
        // AboutActivity completes the profile of a new account, or loads the existing one.
        startActivityForResult(new Intent(this, AboutActivity.class), RC_ABOUT);
    }

    @Override
    public void missingEmail() {
        progress.hideProgressDialog();
        FirebaseAuth.getInstance().signOut();
        Toast.makeText(this, R.string.signin_missing_email, Toast.LENGTH_LONG).show();
    }

    /**
     * Signed in with the account that owns the e-mail; now sign in with the provider the user
     * first tried, so that it is linked to this account.
     */
    @Override
    public void continueToLink(String provider) {
        progress.hideProgressDialog();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (PROVIDER_GOOGLE.equals(provider)) {
            Toast.makeText(this, R.string.link_continue, Toast.LENGTH_SHORT).show();
            startGoogleSignIn();
        } else if (PROVIDER_PASSWORD.equals(provider) && user != null && user.getEmail() != null) {
            Toast.makeText(this, R.string.link_continue, Toast.LENGTH_SHORT).show();
            signinWithEmailLinkSend(user.getEmail(), logMode);
        } else {
            // That provider cannot be linked here: carry on with the account just signed in.
            AppPreferences.getInstance().setlinkingProvider(null);
            if (user != null) {
                onSuccessfulSignIn(user, KMCredentialsManager.IdentityEmailLink);
            }
        }
    }

    /**
     * The e-mail already belongs to an account of another provider: offer to sign in with that
     * one and link the provider just tried.
     */
    @Override
    public void onProviderFound(String linkingProvider, String provider, String emailID) {
        progress.hideProgressDialog();
        AppPreferences.getInstance().setlinkingProvider(provider);
        Bundle args = new Bundle();
        args.putString("EMAILID", emailID);
        args.putString("PROVIDER", linkingProvider);
        switchFragment(FRAGMENT_LINK, args);
    }

    @Override
    public void onProviderNotFound() {
        progress.hideProgressDialog();
    }

    @Override
    public void onSignInFailed() {
        progress.hideProgressDialog();
        Toast.makeText(this, R.string.signin_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLinkFailed() {
        progress.hideProgressDialog();
        Toast.makeText(this, R.string.link_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void googleCredentialFound(Credential credential) {
        logMode = KMLoginFragment.LOGMODESIGNIN;
        startGoogleSignIn();
    }

    @Override
    public void fbCredentialFound(Credential credential) {
        signInithFB(KMLoginFragment.LOGMODESIGNIN);
    }

    @Override
    public void emailCredentialFound(Credential credential) {
        if (credential.getId() != null) {
            signinWithEmailLinkSend(credential.getId(), KMLoginFragment.LOGMODESIGNIN);
        }
    }

    @Override
    public void unableToGetCredentials() {
        Log.d(TAG, "unableToGetCredentials");
    }

    @Override
    public void unabletoSaveCredentials() {
        Log.d(TAG, "unabletoSaveCredentials");
    }

    @Override
    public void onCredentialsSaved() {
        Log.d(TAG, "onCredentialsSaved");
    }
}
