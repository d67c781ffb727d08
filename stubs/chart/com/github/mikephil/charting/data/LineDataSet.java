// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class LineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }

    private final List<Entry> entries;
    private final String label;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public List<Entry> getValues() { return entries; }
    /**
     * Each setter here ignores its argument and keeps nothing, unlike the library's LineDataSet,
     * whose setters store styling that the chart uses when it draws.
     */
    public void setAxisDependency(YAxis.AxisDependency dependency) { }
    public void setLineWidth(float width) { }
    public void setColor(int color) { }
    public void setCircleColor(int color) { }
    public void setDrawCircles(boolean enabled) { }
    public void setCircleRadius(float radius) { }
    public void setFormSize(float size) { }
    public void setValueTextSize(float size) { }
    public void setValueTextColor(int color) { }
    public void setDrawValues(boolean enabled) { }
    public void setCircleHoleColor(int color) { }
    public void setCircleHoleRadius(float radius) { }
    public void setDrawCircleHole(boolean enabled) { }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { }
    public void setHighLightColor(int color) { }
    public void setHighlightEnabled(boolean enabled) { }
    public void setDrawFilled(boolean enabled) { }
    public void setFillColor(int color) { }
    public void setMode(Mode mode) { }
    public void setCubicIntensity(float intensity) { }
}
