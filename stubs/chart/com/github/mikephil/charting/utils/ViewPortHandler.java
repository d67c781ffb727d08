// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    public float offsetTop() { return 0f; }
}
