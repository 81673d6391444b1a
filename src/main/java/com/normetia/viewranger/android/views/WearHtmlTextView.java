package com.normetia.viewranger.android.views;

import android.content.Context;
import android.util.AttributeSet;

import com.normetia.htmltextview.HtmlTextView;

/**
 * The HTML description text of the watch screens (waypoint and route details).
 */
public class WearHtmlTextView extends HtmlTextView {

    public WearHtmlTextView(Context context) {
        super(context);
    }

    public WearHtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
