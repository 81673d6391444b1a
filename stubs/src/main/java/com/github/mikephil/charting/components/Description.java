// Stand-in for MPAndroidChart (com.github.mikephil.charting, not served): the description text of a chart.
package com.github.mikephil.charting.components;

public class Description {

    private String mText = "";

    public void setText(String text) {
        mText = text;
    }
}
