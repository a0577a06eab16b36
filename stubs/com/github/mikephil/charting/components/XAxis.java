// Stand-in for MPAndroidChart's XAxis (the MPAndroidChart v3.0.0 library is not on the classpath); labels are drawn below the chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    public void setPosition(XAxisPosition position) {
    }
}
