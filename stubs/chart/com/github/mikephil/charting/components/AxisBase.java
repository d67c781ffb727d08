// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public class AxisBase extends ComponentBase {
    private ValueFormatter valueFormatter = new ValueFormatter();

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }
    /**
     * From here down the bodies are empty; the library's axis stores each setting and applies it
     * when drawing.
     */
    public void setGranularity(float granularity) { }
    public void setDrawGridLines(boolean enabled) { }
    public void setDrawAxisLine(boolean enabled) { }
    public void setDrawLabels(boolean enabled) { }
    public void setAxisLineColor(int color) { }
    public void setLabelCount(int count, boolean force) { }
    public void setCenterAxisLabels(boolean enabled) { }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }
    public void setGridColor(int color) { }
    public void setGridLineWidth(float width) { }
    public void setDrawGridLinesBehindData(boolean enabled) { }
    public void resetAxisMaximum() { }
    public void resetAxisMinimum() { }
}
