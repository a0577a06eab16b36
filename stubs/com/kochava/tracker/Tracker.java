// Stand-in for Kochava's com.kochava.tracker.Tracker (the SDK is not on the classpath).
// Accepts the start call and drops it: nothing is sent anywhere.
package com.kochava.tracker;

import android.content.Context;
import android.util.Log;

public final class Tracker {

    private static final Tracker INSTANCE = new Tracker();

    private Tracker() {
    }

    public static Tracker getInstance() {
        return INSTANCE;
    }

    public void startWithAppGuid(Context context, String appGuid) {
        Log.d("Kochava", "stand-in: startWithAppGuid ignored");
    }
}
