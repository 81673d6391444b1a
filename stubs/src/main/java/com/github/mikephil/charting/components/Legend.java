// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): the legend: one entry per data set until set by hand.
package com.github.mikephil.charting.components;

import java.util.List;

public class Legend {

    private LegendEntry[] mEntries = new LegendEntry[0];

    public LegendEntry[] getEntries() {
        return mEntries;
    }

    public void setEntries(List<LegendEntry> entries) {
        mEntries = entries.toArray(new LegendEntry[0]);
    }
}
