// Stand-in for the Branch SDK's session API (io.branch.sdk.android:library). The real 5.2.0 library
// can't start a session here: its install-referrer step needs store libraries that aren't served, and
// there is no Branch server. This keeps one instance per app and resolves a launch link locally:
// the link's own URL is reported as its "$canonical_url".
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static final String TAG = "BranchStandIn";
    private static Branch instance;

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    private Branch() {
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch();
        }
        return instance;
    }

    public static Branch getInstance() {
        return instance;
    }

    public boolean initSession(final BranchReferralInitListener callback, Uri data, Activity activity) {
        final JSONObject params = new JSONObject();
        BranchError error = null;
        try {
            if (data != null) {
                params.put("+clicked_branch_link", true);
                params.put("$canonical_url", data.toString());
            } else {
                params.put("+clicked_branch_link", false);
            }
        } catch (JSONException e) {
            error = new BranchError(e.getMessage(), BranchError.ERR_BRANCH_INIT_FAILED);
        }
        final BranchError result = error;
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onInitFinished(params, result);
                }
            });
        }
        return true;
    }

    public boolean initSession(Activity activity) {
        Log.d(TAG, "initSession without a link");
        return true;
    }

    /**
     * Only logs; the real logout also clears the session's user identity.
     */
    public void logout() {
        Log.d(TAG, "logout");
    }
}
