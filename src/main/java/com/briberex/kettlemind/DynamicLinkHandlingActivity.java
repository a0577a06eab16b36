package com.briberex.kettlemind;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.briberex.kettlemind.auth.AuthenticationActivity;
import com.briberex.kettlemind.data_handlers.GameDataManager;
import com.briberex.kettlemind.preferences.AppPreferences;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an app link into a redirect for the home screen. The link comes from Branch (extras
 * "branch" and "branchlink", its $canonical_url) or directly as the intent data.
 *
 * Link form: {@code <scheme>://<host>/[open/]<type>[/<id>][?coupon=..&registration=..&CTYPE=..]}
 * where type is a LINK_TYPE name (any case) or its ordinal; "type" and "id" may also be given as
 * query parameters. A link may carry a referral ({@code referrerId}, {@code referrerName},
 * {@code referrerPhotoUrl}), which is kept for the sign-up that follows.
 *
 * The redirect is stored as JSON {type, id, coupon, registration, CTYPE} in AppPreferences and
 * read by HomeActivity. Users who are neither signed in nor guests go through onboarding and
 * authentication first; the link is passed on and handled again afterwards.
 */
public class DynamicLinkHandlingActivity extends Activity {

    private static final String TAG = "DynamicLinkHandling";

    /**
     * The ordinal is the "type" value of a stored redirect, so the order must not change.
     */
    public enum LINK_TYPE {
        SKILLSTATS,
        GAMESTATS,
        OVERALLSTATS,
        MULTIPLAYERGAMES,
        GAMEHOME,
        SKILLHOME,
        SUBSCRIPTION,
        AUTHENTICATION,
        SFTOFFER
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String link = null;
        Intent intent = getIntent();
        if (intent != null) {
            // The Branch link wins; the intent data is used only when no Branch link came with the
            // intent.
            if (intent.getBooleanExtra("branch", false)) {
                link = intent.getStringExtra("branchlink");
            }
            if (link == null && intent.getData() != null) {
                link = intent.getData().toString();
            }
        }
        Log.d(TAG, "onCreate: link " + link);
        handleLink(link);
        // This activity has no layout: it only routes the link and closes at once.
        finish();
    }

    private void handleLink(String link) {
        Uri uri = null;
        if (link != null) {
            try {
                uri = Uri.parse(link);
                // An opaque URI (such as "mailto:x") has no path segments, and
                // Uri.getQueryParameter throws on it, so it is dropped and no redirect or referral
                // is read.
                if (uri.isOpaque()) uri = null;
            } catch (Exception e) {
                Log.e(TAG, "handleLink: ", e);
            }
        }

        JSONObject redirect = uri != null ? buildRedirect(uri) : null;
        String referrerId = uri != null ? uri.getQueryParameter("referrerId") : null;

        GameDataManager.getInstance().getUserDataPref();
        boolean signedIn = FirebaseAuth.getInstance().getCurrentUser() != null
                && GameDataManager.getInstance().getUserID() != null;
        boolean guest = !signedIn && AppPreferences.getInstance().getLoginSkipped()
                && !AppPreferences.getInstance().isFirstLaunch();

        // A referral is stored only for users who are not signed in, so links opened later by
        // signed-in users never store one.
        if (referrerId != null && !signedIn) {
            storeReferral(uri, referrerId);
        }

        if (signedIn || guest) {
            if (redirect != null) {
                // Without a redirect, any redirect already stored is left as it is, and
                // HomeActivity still reads it.
                AppPreferences.getInstance().setRedirectNotification(redirect.toString());
            }
            Intent home = new Intent(this, HomeActivity.class);
            // An existing HomeActivity in the task is reused and the activities above it are
            // closed, instead of a new one being stacked.
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(home);
        } else {
            Intent intro = new Intent(this, IntroSlider.class);
            // Only a first launch shows the slides; otherwise IntroSlider goes straight on to
            // login.
            intro.putExtra("ISFORCEAUTH", !AppPreferences.getInstance().isFirstLaunch());
            // The raw link is passed on, so it is parsed again once the user is signed in.
            if (link != null) {
                intro.putExtra("branch", true);
                intro.putExtra("branchlink", link);
            }
            // A referral or a sign-up link opens account creation rather than login.
            boolean signUp = referrerId != null;
            try {
                // buildRedirect always puts "type", so the catch only covers getInt itself.
                signUp = signUp || (redirect != null
                        && redirect.getInt("type") == LINK_TYPE.AUTHENTICATION.ordinal());
            } catch (JSONException e) {
                Log.e(TAG, "handleLink: ", e);
            }
            if (signUp) {
                intro.putExtra("MODE", AuthenticationActivity.MODE_SIGNUP);
            }
            startActivity(intro);
        }
    }

    /**
     * Returns null when the link names no known LINK_TYPE.
     */
    private JSONObject buildRedirect(Uri uri) {
        try {
            List<String> segments = uri.getPathSegments();
            int first = 0;
            // The "open" prefix is optional: "/open/gamehome/12" and "/gamehome/12" give the same
            // redirect.
            if (!segments.isEmpty() && "open".equalsIgnoreCase(segments.get(0))) {
                first = 1;
            }
            // Query parameters take precedence over path segments. For example, "/open/3/7?id=9"
            // gives type 3 (MULTIPLAYERGAMES) with id 9.
            String typeParam = uri.getQueryParameter("type");
            String idParam = uri.getQueryParameter("id");
            if (typeParam == null && segments.size() > first) {
                typeParam = segments.get(first);
            }
            if (idParam == null && segments.size() > first + 1) {
                idParam = segments.get(first + 1);
            }
            LINK_TYPE type = parseType(typeParam);
            if (type == null) return null;

            JSONObject redirect = new JSONObject();
            redirect.put("type", type.ordinal());
            if (idParam != null) {
                try {
                    // A non-numeric id is left out, and the redirect is still kept.
                    redirect.put("id", Integer.parseInt(idParam));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "buildRedirect: id is not a number: " + idParam);
                }
            }
            String coupon = uri.getQueryParameter("coupon");
            if (coupon != null) {
                redirect.put("coupon", coupon);
            }
            String registration = uri.getQueryParameter("registration");
            if (registration != null) {
                // Only "true", in any case, is stored as true; any other value is stored as false.
                redirect.put("registration", Boolean.parseBoolean(registration));
            }
            String ctype = uri.getQueryParameter("CTYPE");
            if (ctype != null) {
                redirect.put("CTYPE", ctype);
            }
            return redirect;
        } catch (Exception e) {
            Log.e(TAG, "buildRedirect: ", e);
            return null;
        }
    }

    private LINK_TYPE parseType(String value) {
        if (value == null) return null;
        try {
            int ordinal = Integer.parseInt(value);
            // Valid ordinals are 0 to 8. A number outside that range, such as "9" or "-1", is an
            // unknown type and is not looked up by name.
            if (ordinal >= 0 && ordinal < LINK_TYPE.values().length) {
                return LINK_TYPE.values()[ordinal];
            }
            return null;
        } catch (NumberFormatException e) {
            // not a number: try the name
        }
        try {
            // Locale.US keeps the upper-casing the same on every device; under a Turkish locale,
            // "skillstats" would not match its constant.
            return LINK_TYPE.valueOf(value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Keeps the referral of a link that reaches onboarding straight from the splash (a new
     * install); true when the link carries one, so that sign-up opens.
     */
    static boolean storeReferral(String link) {
        // The only caller passes a non-null link.
        Uri uri = Uri.parse(link);
        String referrerId = uri.isOpaque() ? null : uri.getQueryParameter("referrerId");
        if (referrerId != null) {
            storeReferral(uri, referrerId);
        }
        return referrerId != null;
    }

    /**
     * Kept as {"referrerId","referrerName","referrerPhotoUrl"} (the ReferrerModel fields) and
     * verified by AboutActivity once the new account is created.
     */
    private static void storeReferral(Uri uri, String referrerId) {
        try {
            JSONObject referral = new JSONObject();
            // Only referrerId is required; name and photo are left out when the link lacks them.
            referral.put("referrerId", referrerId);
            String name = uri.getQueryParameter("referrerName");
            if (name != null) referral.put("referrerName", name);
            String photo = uri.getQueryParameter("referrerPhotoUrl");
            if (photo != null) referral.put("referrerPhotoUrl", photo);
            AppPreferences.getInstance().setReferralObject(referral.toString());
        } catch (JSONException e) {
            Log.e(TAG, "storeReferral: ", e);
        }
    }
}
