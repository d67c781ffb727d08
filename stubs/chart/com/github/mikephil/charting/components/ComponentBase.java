// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.components;

public class ComponentBase {
    protected boolean enabled = true;
    protected int textColor;
    protected float textSize;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setTextColor(int color) { textColor = color; }
    public void setTextSize(float size) { textSize = size; }
}
