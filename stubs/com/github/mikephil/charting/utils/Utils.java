// Stand-in for MPAndroidChart's Utils (the MPAndroidChart v3.0.0 library is not on the classpath).
package com.github.mikephil.charting.utils;

import android.os.Build;

public abstract class Utils {

    public static int getSDKInt() {
        return Build.VERSION.SDK_INT;
    }
}
