/*
 * Base class for tip views that can remove themselves from their parent layout.
 */
package com.normetia.viewranger.ui.tips;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public abstract class BaseTip extends LinearLayout {

    public BaseTip(Context context) {
        super(context);
    }

    public void dismiss() {
        // The tip must be attached to a ViewGroup: with no parent the cast yields null and
        // removeView throws.
        ViewGroup parent = (ViewGroup) getParent();
        parent.removeView(BaseTip.this);
    }
}
