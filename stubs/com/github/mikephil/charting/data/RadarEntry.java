// Stand-in for MPAndroidChart's RadarEntry (the MPAndroidChart v3.0.0 library is not on the classpath): one value on a radar web.
package com.github.mikephil.charting.data;

public class RadarEntry extends Entry {

    public RadarEntry(float value) {
        super(0f, value);
    }
}
