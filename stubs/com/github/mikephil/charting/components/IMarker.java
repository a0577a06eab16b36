// Stand-in for MPAndroidChart's IMarker (the MPAndroidChart v3.0.0 library is not on the classpath): what a chart draws at a highlighted value.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public interface IMarker {

    /** Offset of the marker's top-left corner from the highlighted point, in pixels. */
    MPPointF getOffset();

    /** Called before each draw with the highlighted entry, to update the marker's content. */
    void refreshContent(Entry e, Highlight highlight);

    /** Draws the marker for the highlighted point at (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
