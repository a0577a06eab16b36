/*
 * Fills the marker's text from each highlighted entry's Y value and places the marker so that its
 * bottom centre sits just above the point.
 */
package com.briberex.kettlemind.utils;

import android.content.Context;
import android.widget.TextView;

import com.briberex.kettlemind.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.text.DecimalFormat;

/**
 * Value label for a highlighted point of a radar chart, shown in R.id.tvContent as a percentage,
 * centred above the point.
 */
public class RadarMarkerView extends MarkerView {

  private final TextView tvContent;
  /**
   * Rounds to a whole number with no decimals, for example 72.6 becomes 73.
   */
  private final DecimalFormat format = new DecimalFormat("##0");

  public RadarMarkerView(Context context, int layoutResource) {
    super(context, layoutResource);
    tvContent = findViewById(R.id.tvContent);
  }

  @Override
  public void refreshContent(Entry e, Highlight highlight) {
    // The text is set before calling super, so the marker's size reflects the new value.
    tvContent.setText(getContext().getString(R.string.utils_radar_marker_value, format.format(e.getY())));
    super.refreshContent(e, highlight);
  }

  @Override
  public MPPointF getOffset() {
    // Shifting left by half the width centres the marker on the point. Shifting up by its height
    // plus 10 px leaves a 10 px gap below it.
    return new MPPointF(-(getWidth() / 2f), -getHeight() - 10);
  }
}
