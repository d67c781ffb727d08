// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class Chart extends View {
    private final XAxis xAxis = new XAxis();
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private LineData data;
    private MarkerView marker;
    private String noDataText = "";
    private int noDataTextColor, gridBackgroundColor;
    private boolean drawGridBackground;

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }
    public Legend getLegend() { return legend; }
    public Description getDescription() { return description; }
    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }
    public LineData getData() { return data; }
    /**
     * Only keeps the data; the library's setData also recomputes the chart's value ranges from it.
     */
    public void setData(LineData data) { this.data = data; }
    public void clear() { data = null; }
    public void setMarker(MarkerView marker) { this.marker = marker; }
    public void setNoDataText(String text) { noDataText = text; }
    public void setNoDataTextColor(int color) { noDataTextColor = color; }
    public void setGridBackgroundColor(int color) { gridBackgroundColor = color; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
}
