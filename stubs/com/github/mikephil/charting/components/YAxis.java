// Stand-in for MPAndroidChart's YAxis (the MPAndroidChart v3.0.0 library is not on the classpath).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT
    }
}
