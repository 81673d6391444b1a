/*
 * Creates blank RelativeLayout views that always match the parent's width, with a height taken
 * from a dimension resource or given in pixels; bgcolor sets the background and returns the view
 * so calls can be chained.
 */
package com.normetia.viewranger.ui.main.views;

import android.content.Context;
import android.widget.RelativeLayout;

public class EmptyView extends RelativeLayout {

    public EmptyView(Context context) {
        super(context);
    }

    public static EmptyView withDimens(Context context, int dimenDimenId) {
        // getDimension returns pixels as a float and the cast truncates, so 10.7 becomes a height
        // of 10.
        int height = (int) context.getResources().getDimension(dimenDimenId);
        return withHeight(context, height);
    }

    public static EmptyView withHeight(Context context, int height) {
        EmptyView emptyView = new EmptyView(context);
        emptyView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        return emptyView;
    }

    public EmptyView bgcolor(int color) {
        setBackgroundColor(color);
        return this;
    }
}
