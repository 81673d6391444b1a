package com.normetia.viewranger.android.map.ui.selectedobject;

import android.widget.FrameLayout;

class VRFullViewManager extends FrameLayout {
    /**
     * Being protected, this is reachable only from subclasses and this package. FrameLayout is
     * handed a null Context.
     */
    protected VRFullViewManager() {
        super(null);
    }
}
