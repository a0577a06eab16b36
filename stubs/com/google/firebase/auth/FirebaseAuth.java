// Stand-in for the Firebase Auth SDK entry point FirebaseAuth (no server here): a plain sign-in
// service kept in memory for the process. Signed out at first. E-mail-link sign-in works end to
// end: the link "sent" to an address is kept in a mailbox a run can read (getSentLink). Credentials
// only Google's servers can check (GoogleAuthProvider) fail as offline.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every Task returned here is already complete when the method returns, where Firebase's complete
 * after a server round trip; only the auth-state callbacks are deferred, each posted to the main
 * looper.
 */
public class FirebaseAuth {

    static final String NETWORK_ERROR = "A network error (such as timeout, interrupted connection or unreachable host) has occurred.";
    private static final String EMAIL_LINK_METHOD = "emailLink";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern OOB_CODE = Pattern.compile("[?&]oobCode=([^&#]+)");

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    /** An account known to the stand-in, keyed by its lower-case e-mail address. */
    private static final class Account {
        String uid;
        String email;
        Set<String> providers = new LinkedHashSet<>();
        long creationTimestamp;
        long lastSignInTimestamp;
    }

    private static FirebaseAuth instance;

    private final Map<String, Account> accounts = new HashMap<>();
    /** Address -> last link sent to it. */
    private final Map<String, String> mailbox = new HashMap<>();
    /** Unused link codes -> the address each was sent to. */
    private final Map<String, String> pendingCodes = new HashMap<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Random random = new SecureRandom();
    private FirebaseUser currentUser;
    private Handler mainHandler;

    private FirebaseAuth() {
    }

    @NonNull
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Test hook: signs out and forgets every account, sent link and listener. */
    public static void resetForTests() {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            auth.accounts.clear();
            auth.mailbox.clear();
            auth.pendingCodes.clear();
            auth.listeners.clear();
            auth.currentUser = null;
        }
    }

    /** Test hook: the last sign-in link sent to this address, or null. */
    @Nullable
    public static String getSentLink(@NonNull String email) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            return auth.mailbox.get(email.trim().toLowerCase(Locale.US));
        }
    }

    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    @Nullable
    public synchronized String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        boolean changed;
        synchronized (this) {
            changed = currentUser != null;
            currentUser = null;
        }
        if (changed) {
            notifyListeners();
        }
    }

    /** The listener is called once soon after being added, then after every sign-in and sign-out. */
    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public Task<Void> sendSignInLinkToEmail(@NonNull String email, @NonNull ActionCodeSettings actionCodeSettings) {
        checkNotEmpty(email);
        if (!actionCodeSettings.canHandleCodeInApp()) {
            throw new IllegalArgumentException("You must set canHandleCodeInApp in your ActionCodeSettings to true for Email-Link Sign-in.");
        }
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        String url = actionCodeSettings.getUrl();
        if (url == null || url.isEmpty()) {
            return Tasks.forException(new FirebaseAuthException("ERROR_MISSING_CONTINUE_URI", "A continue URL must be provided in the request."));
        }
        // Codes never expire here, unlike Firebase's; each stays in pendingCodes until it is used,
        // so a second link sent to an address leaves the first one valid too.
        String code = randomCode();
        String link = url + (url.contains("?") ? "&" : "?") + "mode=signIn&oobCode=" + code;
        synchronized (this) {
            String key = key(email);
            mailbox.put(key, link);
            pendingCodes.put(code, key);
        }
        return Tasks.forResult(null);
    }

    public boolean isSignInWithEmailLink(@NonNull String link) {
        String decoded = decode(link);
        return decoded.contains("mode=signIn") && OOB_CODE.matcher(decoded).find();
    }

    /** Signs in with a link sent to this address (each link works once); any other link fails. */
    @NonNull
    public Task<AuthResult> signInWithEmailLink(@NonNull String email, @NonNull String link) {
        checkNotEmpty(email);
        checkNotEmpty(link);
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        synchronized (this) {
            String key = key(email);
            String code = codeOf(link);
            if (code == null || !key.equals(pendingCodes.get(code))) {
                return Tasks.forException(invalidActionCode());
            }
            pendingCodes.remove(code);
            Account account = accounts.get(key);
            long now = System.currentTimeMillis();
            if (account == null) {
                account = new Account();
                // The uid is derived from the address, so the same address gets the same uid again
                // even after resetForTests, whereas Firebase assigns uids that do not follow from
                // the address.
                account.uid = uidFor(key);
                account.email = email.trim();
                account.creationTimestamp = now;
                account.lastSignInTimestamp = now;
                accounts.put(key, account);
            } else {
                // Kept strictly after the creation time, which is how callers tell a returning user.
                account.lastSignInTimestamp = Math.max(now, account.lastSignInTimestamp + 1);
            }
            account.providers.add(EMAIL_LINK_METHOD);
            currentUser = new FirebaseUser(account.uid, account.email, null, null, account.creationTimestamp, account.lastSignInTimestamp);
        }
        notifyListeners();
        // This result carries no user or additional user info, unlike Firebase's AuthResult; the
        // signed-in user is reachable only through getCurrentUser().
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    @NonNull
    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(@NonNull String email) {
        checkNotEmpty(email);
        if (!isValidEmail(email)) {
            return Tasks.forException(invalidEmail());
        }
        final List<String> methods;
        synchronized (this) {
            Account account = accounts.get(key(email));
            methods = account == null ? new ArrayList<String>() : new ArrayList<>(account.providers);
        }
        return Tasks.<SignInMethodQueryResult>forResult(new SignInMethodQueryResult() {
            @Override
            public List<String> getSignInMethods() {
                return methods;
            }
        });
    }

    /** An e-mail-link credential signs in as signInWithEmailLink; Google's need its servers and fail as offline. */
    @NonNull
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        if (credential instanceof EmailAuthProvider.EmailLinkCredential) {
            EmailAuthProvider.EmailLinkCredential emailLink = (EmailAuthProvider.EmailLinkCredential) credential;
            return signInWithEmailLink(emailLink.email, emailLink.link);
        }
        // Any credential other than an e-mail-link one fails this way, not only Google's.
        return Tasks.forException(new FirebaseNetworkException(NETWORK_ERROR));
    }

    /**
     * Linking an e-mail-link credential: every account of the stand-in already signs in by e-mail
     * link, so a valid link is answered as the real service does for a provider already linked.
     */
    synchronized Task<AuthResult> linkWithEmailLink(String email, String link) {
        String code = codeOf(link);
        if (code == null || !key(email).equals(pendingCodes.get(code))) {
            return Tasks.forException(invalidActionCode());
        }
        return Tasks.forException(new FirebaseAuthException("ERROR_PROVIDER_ALREADY_LINKED", "User has already been linked to the given provider."));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    private void post(final AuthStateListener listener) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private String randomCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            builder.append(chars.charAt(random.nextInt(chars.length())));
        }
        return builder.toString();
    }

    /** A stable 28-character uid for an address. */
    private static String uidFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.substring(0, 28);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.US);
    }

    private static boolean isValidEmail(String email) {
        return EMAIL.matcher(email.trim()).matches();
    }

    private String codeOf(String link) {
        Matcher matcher = OOB_CODE.matcher(decode(link));
        return isSignInWithEmailLink(link) && matcher.find() ? matcher.group(1) : null;
    }

    private static FirebaseAuthException invalidActionCode() {
        return new FirebaseAuthException("ERROR_INVALID_ACTION_CODE",
                "The action code is invalid. This can happen if the code is malformed, expired, or has already been used.");
    }

    private static FirebaseAuthException invalidEmail() {
        return new FirebaseAuthException("ERROR_INVALID_EMAIL", "The email address is badly formatted.");
    }

    private static String decode(String link) {
        try {
            return URLDecoder.decode(link, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return link;
        }
    }

    private static void checkNotEmpty(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
    }
}
