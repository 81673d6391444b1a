package com.normetia.viewranger.android.map.ui.selectedobject;

import android.widget.FrameLayout;

import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.List;

class VRFullViewManager extends FrameLayout {
    /**
     * What the full-height object lists ask of their owner: the objects to list, the selection,
     * hiding objects on the map, clicks, progress and the shared bitmap cache.
     */
    public interface VRFullViewEvents {
        VRBitmapCache getBitmapCache();

        List<VRBaseObject> getVisibleObjects();

        List<VRBaseObject> loadAllObjects();

        VRBaseObject getSelectedObj();

        void setHidden(VRBaseObject object, boolean hidden);

        void objectClickedOnVisibleOnlyList(VRBaseObject object);

        void visibleObjectsDidChange();

        void showHideProgressIndicator(boolean visible);
    }

    /**
     * Being protected, this is reachable only from subclasses and this package. FrameLayout is
     * handed a null Context.
     */
    protected VRFullViewManager() {
        super(null);
    }
}
