// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {
    private Chart chart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public void setChartView(Chart chart) { this.chart = chart; }
    public Chart getChartView() { return chart; }
    /**
     * Empty here, where the library measures and lays out the marker view for the highlighted
     * entry.
     */
    public void refreshContent(Entry e, Highlight highlight) { }
    public MPPointF getOffset() { return new MPPointF(); }
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) { return getOffset(); }
}
