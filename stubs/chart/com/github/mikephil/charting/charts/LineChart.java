// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;

public class LineChart extends Chart {
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
}
