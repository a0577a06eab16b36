// Stand-in for MPAndroidChart's IDataSet (the MPAndroidChart v3.0.0 library is not on the classpath): the read side of a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface IDataSet<T extends Entry> {

    String getLabel();

    int getEntryCount();

    T getEntryForIndex(int index);

    float getXMin();

    float getXMax();

    float getYMin();

    float getYMax();

    int getColor();

    void calcMinMax();
}
