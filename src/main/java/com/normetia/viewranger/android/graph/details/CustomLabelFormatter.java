/*
 * Lets callers supply their own text for a graph axis value.
 */
package com.normetia.viewranger.android.graph.details;

public interface CustomLabelFormatter {
    public String formatLabel(double value, boolean isValueX);
}
