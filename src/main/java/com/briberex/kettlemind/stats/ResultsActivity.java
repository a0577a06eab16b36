/*
 * Shows a radar chart of two data sets over seven skill axes, under a button labelled with the
 * "compare" extra sent by the age and profession lists. onCreate clears any pending redirect
 * notification and styles the two buttons. It then sets up the chart web and marker, calls setData
 * to build both sets, starts the animation, and configures the axes and legend. setData fills each
 * set with seven random values, and the compare button starts CompareSkillsActivity.
 */
package com.briberex.kettlemind.stats;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.RadarData;
import com.github.mikephil.charting.data.RadarDataSet;
import com.github.mikephil.charting.data.RadarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import com.briberex.kettlemind.R;
import com.briberex.kettlemind.preferences.AppPreferences;
import com.briberex.kettlemind.utils.RadarMarkerView;

import java.util.ArrayList;

public class ResultsActivity extends AppCompatActivity {

    /**
     * The default is replaced in onCreate by the extra, which is null when the intent carries no
     * "compare" extra.
     */
    private String mCompare = "COMPARE";
    private RadarChart mChartResults;
    private Button mButtonCompareYou, mButtonCompareOthers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_results);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Compare your Skills");
        }
        // Opening this screen consumes a pending redirect notification by resetting it to null.
        if (AppPreferences.getInstance().getRedirectNotification() != null) {
            AppPreferences.getInstance().setRedirectNotification(null);
        }
        mCompare = getIntent().getStringExtra("compare");
        Log.e("compare", "mCompare : " + mCompare);
        mButtonCompareYou = findViewById(R.id.button_compare_you);
        mButtonCompareOthers = findViewById(R.id.button_compare_others);
        Drawable buttonBackground = getResources().getDrawable(R.drawable.white_button_bg);
        // SRC_ATOP paints text_secondary over the drawable's non-transparent pixels, so the button
        // keeps its shape and takes that colour.
        buttonBackground.setColorFilter(getResources().getColor(R.color.text_secondary), PorterDuff.Mode.SRC_ATOP);
        mButtonCompareYou.setBackground(buttonBackground);
        // A missing extra falls back to the string resource R.string.compare for the label.
        if (mCompare == null) {
            mButtonCompareOthers.setText(R.string.compare);
        } else {
            mButtonCompareOthers.setText(mCompare);
        }
        mButtonCompareOthers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //on click compare again
                Intent intent = new Intent(ResultsActivity.this, CompareSkillsActivity.class);
                startActivity(intent);

            }
        });

        mChartResults = findViewById(R.id.chart_result);
        mChartResults.getDescription().setEnabled(false);

        mChartResults.setWebLineWidth(1f);
        mChartResults.setWebColor(Color.LTGRAY);
        mChartResults.setWebLineWidthInner(1f);
        mChartResults.setWebColorInner(Color.LTGRAY);
        mChartResults.setWebAlpha(50);
        mChartResults.setNoDataTextColor(Color.BLACK);
        mChartResults.setRotationEnabled(false);

        // The marker is bound to the chart so it can position itself within the chart bounds when
        // a point is highlighted.
        MarkerView mv = new RadarMarkerView(this, R.layout.radar_markerview);
        mv.setChartView(mChartResults); // For bounds control
        mChartResults.setMarker(mv); // Set the marker to the chart
        // Data is set before animateXY so that the animation has entries to run on.
        setData();
        mChartResults.animateXY(
                1400, 1400,
                Easing.EasingOption.EaseInOutQuad,
                Easing.EasingOption.EaseInOutQuad);
        XAxis xAxis = mChartResults.getXAxis();
        xAxis.setTextSize(9f);
        xAxis.setYOffset(0f);
        xAxis.setXOffset(0f);
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            private String[] mActivities = new String[]{"Flexibility", "Focus", "Language", "Logical Reasoning", "Problem Solving", "Memory", "Visual"};

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The float axis value is truncated and wrapped by the label count. For example,
                // 3.0 gives "Logical Reasoning" and 7.0 wraps to "Flexibility". The seven labels
                // match the seven entries per set in setData.
                return mActivities[(int) value % mActivities.length];
            }

            @Override
            public int getDecimalDigits() {
                return 0;
            }
        });
        xAxis.setTextColor(Color.BLACK);

        YAxis yAxis = mChartResults.getYAxis();
        // Seven y labels are requested without forcing, and setDrawLabels(false) hides them, so
        // only the web rings show.
        yAxis.setLabelCount(7, false);
        yAxis.setTextSize(9f);
        yAxis.setAxisMinimum(0f);
        yAxis.setAxisMaximum(80f);
        yAxis.setDrawLabels(false);

        Legend legend = mChartResults.getLegend();
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(5f);
        legend.setTextColor(Color.BLACK);
    }

    public void setData() {

        // Each entry is Math.random() * 80 plus this minimum, giving values in [10, 90). A random
        // value of 0.5 gives 50.
        float min = 10;

        ArrayList<RadarEntry> entries1 = new ArrayList<>();
        ArrayList<RadarEntry> entries2 = new ArrayList<>();

        // NOTE: The order of the entries when being added to the entries array determines their position around the center of
        // the chart.
        for (int i = 0; i < 7; i++) {
            float val1 = (float) (Math.random() * 80) + min;
            entries1.add(new RadarEntry(val1));
            float val2 = (float) (Math.random() * 80) + min;
            entries2.add(new RadarEntry(val2));
        }

        RadarDataSet set1 = new RadarDataSet(entries1, "Compared Age");
        set1.setColor(getResources().getColor(R.color.text_primary));
        set1.setFillColor(getResources().getColor(R.color.text_secondary));
        set1.setDrawFilled(true);
        set1.setFillAlpha(200);
        set1.setLineWidth(0f);
        set1.setDrawHighlightCircleEnabled(true);
        set1.setDrawHighlightIndicators(false);

        RadarDataSet set2 = new RadarDataSet(entries2, "Your Age");
        set2.setColor(getResources().getColor(R.color.km_primary));
        set2.setFillColor(getResources().getColor(R.color.km_primary));
        set2.setDrawFilled(true);
        set2.setFillAlpha(180);
        set2.setLineWidth(0f);
        set2.setDrawHighlightCircleEnabled(true);
        set2.setDrawHighlightIndicators(false);

        ArrayList<IRadarDataSet> sets = new ArrayList<>();
        sets.add(set1);
        sets.add(set2);

        // set1 is added before set2, so "Compared Age" is drawn first and "Your Age" is drawn over
        // it.
        RadarData data = new RadarData(sets);
        data.setValueTextSize(8f);
        data.setDrawValues(false);
        data.setValueTextColor(getResources().getColor(R.color.text_secondary));

        mChartResults.setData(data);
        mChartResults.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar up arrow behaves like the back button and closes this screen.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
