// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public class ValueFormatter {
    public String getAxisLabel(float value, AxisBase axis) { return String.valueOf(value); }
}
