// Stand-in for the chart library (not served by a reachable registry): keeps what HistoryActivity
// sets and draws nothing.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) { }
    public void setVerticalAlignment(LegendVerticalAlignment alignment) { }
    public void setOrientation(LegendOrientation orientation) { }
}
