// Stand-in for MPAndroidChart's RadarDataSet (the MPAndroidChart v3.0.0 library is not on the classpath). Keeps its entries, colours, line
// width and fill (used to draw); the highlight styling is accepted only.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

import java.util.List;

public class RadarDataSet extends DataSet<RadarEntry> implements IRadarDataSet {

    private int mFillAlpha = 85;

    public RadarDataSet(List<RadarEntry> values, String label) {
        super(values, label);
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return mFillAlpha;
    }

    public void setDrawHighlightCircleEnabled(boolean enabled) {
    }
}
