/*
 * Combines several label filters into one: an object is filtered as soon as any member filter
 * filters it, with members asked in the order they were passed to the constructor.
 */
package com.normetia.viewranger.virtualEye.main.filter;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.overlay.VRBaseObject;

import java.util.ArrayList;

public class LabelFilterChain implements LabelFilter {

    private ArrayList<LabelFilter> mFilters = new ArrayList<LabelFilter>();

    public LabelFilterChain(LabelFilter... filtersToAdd) {
        for (LabelFilter filter : filtersToAdd)
            mFilters.add(filter);
    }

    @Override
    public boolean isFiltered(VRCoordinate cameraCoord, VRBaseObject object) {
        if (mFilters == null)
            return false;
        // Stops at the first filter that returns true; an empty chain filters nothing.
        for (LabelFilter filter : mFilters)
            if (filter.isFiltered(cameraCoord, object))
                return true;
        return false;
    }
}
