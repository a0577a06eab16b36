// Stand-in for MPAndroidChart's MPPointF (the MPAndroidChart v3.0.0 library is not on the classpath): a point in pixels (marker offsets, draw positions).
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
