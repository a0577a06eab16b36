// Stand-in for MPAndroidChart's LineChart (the MPAndroidChart v3.0.0 library is not on the classpath): draws each data set as straight lines
// between its points, scaled to the view and to the axis ranges, with optional circles, a plain
// fill, x labels through the x axis formatter, and the marker at the highlighted value.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Unlike MPAndroidChart's LineChart, it draws no y-axis labels and scales every data set against
 * the left axis, whatever axis the set depends on.
 */
public class LineChart extends Chart<LineData> {

    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mDrawBorders = false;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Accepted; the stand-in has no touch gestures. */
    public void setDragEnabled(boolean enabled) {
    }

    /** Accepted; the stand-in has no touch gestures. */
    public void setScaleEnabled(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        // Both axes take the bare data range here, while MPAndroidChart works out each axis from
        // its own data sets and adds the axis's top and bottom space, 10% by default.
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
        mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }

    private float left() {
        return dp(8f);
    }

    private float right() {
        return getWidth() - dp(8f);
    }

    private float top() {
        return dp(8f);
    }

    private float bottom() {
        boolean labels = mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled();
        return getHeight() - (labels ? dp(mXAxis.getTextSize()) + dp(8f) : dp(8f));
    }

    private float pixelX(float x) {
        float min = mXAxis.getAxisMinimum();
        float range = mXAxis.getAxisMaximum() - min;
        return left() + (range == 0f ? 0f : (x - min) / range) * (right() - left());
    }

    private float pixelY(float y) {
        float min = mAxisLeft.getAxisMinimum();
        float range = mAxisLeft.getAxisMaximum() - min;
        return bottom() - (range == 0f ? 0f : (y - min) / range) * (bottom() - top());
    }

    @Override
    protected void drawData(Canvas canvas) {
        if (mDrawBorders) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1f));
            // MPAndroidChart draws the border in its own border colour (setBorderColor), but here
            // it takes the x-axis line colour.
            mPaint.setColor(mXAxis.getAxisLineColor());
            canvas.drawRect(left(), top(), right(), bottom(), mPaint);
        }
        drawGridLines(canvas);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(dp(1f));
            mPaint.setColor(mXAxis.getAxisLineColor());
            canvas.drawLine(left(), bottom(), right(), bottom(), mPaint);
        }
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path line = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (i == 0) line.moveTo(pixelX(e.getX()), pixelY(e.getY()));
                else line.lineTo(pixelX(e.getX()), pixelY(e.getY()));
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(pixelX(set.getEntryForIndex(set.getEntryCount() - 1).getX()), bottom());
                fill.lineTo(pixelX(set.getEntryForIndex(0).getX()), bottom());
                fill.close();
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getFillColor());
                // The alpha is fixed here, while MPAndroidChart uses the set's fill alpha, which
                // defaults to 85.
                mPaint.setAlpha(85);
                canvas.drawPath(fill, mPaint);
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(dp(set.getLineWidth()));
            canvas.drawPath(line, mPaint);
            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    // The circles take half the set's circle radius here, while MPAndroidChart
                    // draws them at the full radius, with a hole by default.
                    canvas.drawCircle(pixelX(e.getX()), pixelY(e.getY()), dp(set.getCircleRadius()) / 2f, mPaint);
                }
            }
        }
        drawXLabels(canvas);
        drawMarker(canvas);
    }

    private void drawGridLines(Canvas canvas) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setColor(mXAxis.getGridColor());
            float min = mXAxis.getAxisMinimum();
            float max = mXAxis.getAxisMaximum();
            int count = mXAxis.getLabelCount();
            for (int i = 0; i < count; i++) {
                float x = pixelX(min + (max - min) * i / (count - 1));
                canvas.drawLine(x, top(), x, bottom(), mPaint);
            }
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawGridLinesEnabled()) {
            mPaint.setColor(mAxisLeft.getGridColor());
            float min = mAxisLeft.getAxisMinimum();
            float max = mAxisLeft.getAxisMaximum();
            int count = mAxisLeft.getLabelCount();
            for (int i = 0; i < count; i++) {
                float y = pixelY(min + (max - min) * i / (count - 1));
                canvas.drawLine(left(), y, right(), y, mPaint);
            }
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) return;
        mTextPaint.setColor(mXAxis.getTextColor());
        mTextPaint.setTextSize(dp(mXAxis.getTextSize()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        float min = mXAxis.getAxisMinimum();
        float max = mXAxis.getAxisMaximum();
        int count = mXAxis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = min + (max - min) * i / (count - 1);
            String label = mXAxis.getValueFormatter().getFormattedValue(value, mXAxis);
            // The labels always sit at the bottom here, while MPAndroidChart's x axis puts them at
            // the top by default.
            canvas.drawText(label, pixelX(value), getHeight() - dp(4f), mTextPaint);
        }
    }

    /** The marker sits at the entry of the highlighted data set whose x is closest to the highlight. */
    private void drawMarker(Canvas canvas) {
        if (mMarker == null || mHighlight == null) return;
        ILineDataSet set = mData.getDataSetByIndex(mHighlight.getDataSetIndex());
        if (set == null || set.getEntryCount() == 0) return;
        Entry closest = set.getEntryForIndex(0);
        for (int i = 1; i < set.getEntryCount(); i++) {
            Entry e = set.getEntryForIndex(i);
            if (Math.abs(e.getX() - mHighlight.getX()) < Math.abs(closest.getX() - mHighlight.getX())) {
                closest = e;
            }
        }
        mMarker.refreshContent(closest, new Highlight(closest.getX(), closest.getY(), mHighlight.getDataSetIndex()));
        mMarker.draw(canvas, pixelX(closest.getX()), pixelY(closest.getY()));
    }
}
