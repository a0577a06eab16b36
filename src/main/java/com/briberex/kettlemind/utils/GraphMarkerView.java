/*
 * Draws the highlighted point of an MPAndroidChart line graph and its score label. The chart calls
 * refreshContent with the entry and then draw. draw paints the point drawable centred on the
 * point, and super.draw places the label using getOffset, which lifts it by its own height plus
 * half the point's height.
 */
package com.briberex.kettlemind.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.briberex.kettlemind.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * Marker for a highlighted point of a score graph: the point drawable is drawn on the point, and
 * the point's value (a whole score) is shown in R.id.tvContent just above it.
 */
public class GraphMarkerView extends MarkerView {

  private final TextView tvContent;
  private final Drawable pointDrawable;

  public GraphMarkerView(Context context, int layoutResource, int pointDrawableResource) {
    super(context, layoutResource);
    tvContent = findViewById(R.id.tvContent);
    // Resource id 0 means no point drawable; pointHeight then gives 0 and draw paints only the
    // label.
    pointDrawable = pointDrawableResource != 0 ? ContextCompat.getDrawable(context, pointDrawableResource) : null;
  }

  @Override
  public void refreshContent(Entry e, Highlight highlight) {
    // The score is rounded, so 72.6 shows as "73". The text is set before the super call, which
    // measures and lays out the view, so the new text's size is used.
    tvContent.setText(String.valueOf(Math.round(e.getY())));
    super.refreshContent(e, highlight);
  }

  @Override
  public MPPointF getOffset() {
    // A 80x40 label over a 16 px point gives an offset of (-40, -48). The label is centred
    // horizontally and its bottom edge meets the top of the point drawable.
    return new MPPointF(-(getWidth() / 2f), -getHeight() - pointHeight() / 2f);
  }

  @Override
  public void draw(Canvas canvas, float posX, float posY) {
    if (pointDrawable != null) {
      // Math.max guards against -1, which a drawable without an intrinsic size returns, so the
      // bounds are never empty.
      int width = Math.max(1, pointDrawable.getIntrinsicWidth());
      int height = Math.max(1, pointHeight());
      // Centres the bounds on the point, e.g. posX 100 with width 16 gives left 92 and right 108.
      int left = Math.round(posX - width / 2f);
      int top = Math.round(posY - height / 2f);
      pointDrawable.setBounds(left, top, left + width, top + height);
      pointDrawable.draw(canvas);
    }
    super.draw(canvas, posX, posY);
  }

  private int pointHeight() {
    return pointDrawable == null ? 0 : Math.max(0, pointDrawable.getIntrinsicHeight());
  }
}
