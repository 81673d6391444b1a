// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): one row of a legend.
package com.github.mikephil.charting.components;

public class LegendEntry {

    public String label;

    public LegendEntry(String label) {
        this.label = label;
    }
}
