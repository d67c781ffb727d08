// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<LineDataSet> dataSets;

    public LineData(LineDataSet... dataSets) {
        this.dataSets = Arrays.asList(dataSets);
    }

    public LineDataSet getDataSetByIndex(int index) { return dataSets.get(index); }
}
