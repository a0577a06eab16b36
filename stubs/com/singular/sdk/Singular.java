// Stand-in for Singular's com.singular.sdk.Singular (the SDK is not on the classpath).
// Calls are accepted and dropped: nothing is sent anywhere.
package com.singular.sdk;

import android.content.Context;
import android.util.Log;

public class Singular {

    private Singular() {
    }

    public static boolean init(Context context, SingularConfig config) {
        Log.d("Singular", "stand-in: init ignored");
        return true;
    }

    public static boolean event(String name) {
        Log.d("Singular", "stand-in: event dropped: " + name);
        return true;
    }
}
