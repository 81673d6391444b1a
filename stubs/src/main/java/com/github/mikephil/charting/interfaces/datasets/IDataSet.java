// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): a data set as the chart sees it.
package com.github.mikephil.charting.interfaces.datasets;

public interface IDataSet {

    int getEntryCount();

    String getLabel();
}
