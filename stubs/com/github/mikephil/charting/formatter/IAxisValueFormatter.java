// Stand-in for MPAndroidChart v3.0.0's IAxisValueFormatter (the MPAndroidChart v3.0.0 library is not on the classpath);
// v3.0.0 is the version whose formatter declares getDecimalDigits.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);

    int getDecimalDigits();
}
