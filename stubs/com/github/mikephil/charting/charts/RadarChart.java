// Stand-in for MPAndroidChart's RadarChart (the MPAndroidChart v3.0.0 library is not on the classpath): draws a web with one spoke per entry
// index, each data set as a polygon (filled when asked) scaled to the y axis range, and the x axis
// labels (through its formatter) at the spoke ends.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;

/**
 * Unlike MPAndroidChart's RadarChart, it draws no y-axis labels and no marker or highlight for a
 * highlighted value.
 */
public class RadarChart extends Chart<RadarData> {

    private final YAxis mYAxis = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mWebLineWidth = 2.5f;
    private float mInnerWebLineWidth = 1.5f;
    private int mWebColor = Color.rgb(122, 122, 122);
    private int mWebColorInner = Color.rgb(122, 122, 122);
    private int mWebAlpha = 150;

    public RadarChart(Context context) {
        super(context);
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getYAxis() {
        return mYAxis;
    }

    public void setWebLineWidth(float width) {
        mWebLineWidth = width;
    }

    public void setWebLineWidthInner(float width) {
        mInnerWebLineWidth = width;
    }

    public void setWebColor(int color) {
        mWebColor = color;
    }

    public void setWebColorInner(int color) {
        mWebColorInner = color;
    }

    public void setWebAlpha(int alpha) {
        mWebAlpha = alpha;
    }

    /** Accepted; the stand-in has no touch gestures. */
    public void setRotationEnabled(boolean enabled) {
    }

    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        // The y axis takes the bare data range here, while MPAndroidChart's radar y axis also adds
        // its top and bottom space.
        mYAxis.calculate(mData.getYMin(), mData.getYMax());
    }

    @Override
    protected void drawData(Canvas canvas) {
        int spokes = 0;
        for (IRadarDataSet set : mData.getDataSets()) {
            spokes = Math.max(spokes, set.getEntryCount());
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f - dp(24f);
        if (spokes == 0 || radius <= 0f) return;
        float min = mYAxis.getAxisMinimum();
        float range = mYAxis.getAxisMaximum() - min;

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mWebColor);
        mPaint.setAlpha(mWebAlpha);
        mPaint.setStrokeWidth(dp(mWebLineWidth));
        for (int i = 0; i < spokes; i++) {
            canvas.drawLine(cx, cy, cx + radius * cos(i, spokes), cy + radius * sin(i, spokes), mPaint);
        }
        mPaint.setColor(mWebColorInner);
        mPaint.setAlpha(mWebAlpha);
        mPaint.setStrokeWidth(dp(mInnerWebLineWidth));
        int rings = mYAxis.getLabelCount();
        for (int r = 1; r <= rings; r++) {
            float rr = radius * r / rings;
            Path ring = new Path();
            for (int i = 0; i < spokes; i++) {
                if (i == 0) ring.moveTo(cx + rr * cos(i, spokes), cy + rr * sin(i, spokes));
                else ring.lineTo(cx + rr * cos(i, spokes), cy + rr * sin(i, spokes));
            }
            ring.close();
            canvas.drawPath(ring, mPaint);
        }

        for (IRadarDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path shape = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                float fraction = range == 0f ? 0f : (set.getEntryForIndex(i).getY() - min) / range;
                float x = cx + radius * fraction * cos(i, spokes);
                float y = cy + radius * fraction * sin(i, spokes);
                if (i == 0) shape.moveTo(x, y);
                else shape.lineTo(x, y);
            }
            shape.close();
            if (set.isDrawFilledEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                mPaint.setAlpha(set.getFillAlpha());
                canvas.drawPath(shape, mPaint);
            }
            if (set.getLineWidth() > 0f) {
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(set.getColor());
                mPaint.setStrokeWidth(dp(set.getLineWidth()));
                canvas.drawPath(shape, mPaint);
            }
        }

        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mTextPaint.setColor(mXAxis.getTextColor());
            mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            float labelRadius = radius + dp(12f);
            for (int i = 0; i < spokes; i++) {
                String label = mXAxis.getValueFormatter().getFormattedValue(i, mXAxis);
                canvas.drawText(label, cx + labelRadius * cos(i, spokes), cy + labelRadius * sin(i, spokes), mTextPaint);
            }
        }
    }

    // Spoke i of n, starting at the top and going clockwise.
    private static float cos(int i, int n) {
        return (float) Math.cos(Math.toRadians(360.0 * i / n - 90.0));
    }

    private static float sin(int i, int n) {
        return (float) Math.sin(Math.toRadians(360.0 * i / n - 90.0));
    }
}
