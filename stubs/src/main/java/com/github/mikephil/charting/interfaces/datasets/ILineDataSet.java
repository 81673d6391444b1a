// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): a data set drawn as a line.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet extends IDataSet {
}
