package com.normetia.viewranger.android.controls;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Four corner radii.
 */
@Deprecated
public class VRCorners {
    public int topL=0,topR=0;
    public int btmL=0,btmR=0;
    
    private static final VRCorners sAllZero=new VRCorners();

    public VRCorners() {
    }

    /**
     * All four corners with the same radius.
     */
    public VRCorners(int radius_) {
        setAll(radius_);
    }
    
    /**
     * Returns one shared instance, reset to zero on each call because callers may have changed its
     * fields. Do not keep it across calls.
     */
    public static VRCorners allZero() {
        if (sAllZero.topL!=0 || sAllZero.topR!=0 || sAllZero.btmL!=0 || sAllZero.btmR!=0) {
            sAllZero.topL=0;
            sAllZero.topR=0;
            sAllZero.btmL=0;
            sAllZero.btmR=0;
        }
        return sAllZero;
    }
    
    public void setAll(int radius_) {
        topL=radius_;
        topR=radius_;
        btmL=radius_;
        btmR=radius_;
    }
    
    /**
     * The first value sets both top corners, the second both bottom corners.
     */
    public void setTopBtm(int topR_,int btmR_) {
        topL=topR_;
        topR=topR_;
        btmL=btmR_;
        btmR=btmR_;
    }
    
    public void setR(int r_) {
        topR=r_;
        btmR=r_;
    }
    
    public void setL(int l_) {
        topL=l_;
        btmL=l_;
    }
    
    public void setBtmLR(int l_) {
        btmR=l_;
        btmL=l_;
    }

    public void setTopLR(int l_) {
        topR=l_;
        topL=l_;
    }

    public void copy(VRCorners from) {
        topL=from.topL;
        topR=from.topR;
        btmL=from.btmL;
        btmR=from.btmR;
    }

    public interface HasVRCorners {
        VRCorners getCorners();
    }

    /**
     * Rounds the visible children whose background has autoSetCorners set: a single one gets all
     * corners, otherwise the first gets the top corners, the last the bottom ones and the middle
     * ones none.
     */
    public static void autoSetForFirstAndLast(ViewGroup vgrp, int radius) {
        List<VRCorners> items = new ArrayList<VRCorners>();
        for (int i = 0; i < vgrp.getChildCount(); ++i) {
            View v = vgrp.getChildAt(i);
            if (v instanceof HasVRBackground && ((HasVRBackground) v).bg().autoSetCorners && v.getVisibility() == View.VISIBLE) {
                items.add(((HasVRBackground) v).bg().getCorners());
            }
        }
        if (items.size() == 1) {
            items.get(0).setAll(radius);
        } else if (items.size() > 1) {
            items.get(0).setTopBtm(radius, 0);
            items.get(items.size() - 1).setTopBtm(0, radius);
            for (int i = 1; i < items.size() - 1; ++i) {
                items.get(i).setAll(0);
            }
        }
    }

    /**
     * Corners for rows of views aligned to the right, so only the outer corners of the block are
     * rounded:
     * <pre>
     * _xxxxxxxx_
     *  xxxxxxxx
     * __xxxxxx
     * </pre>
     */
    public static void setCornersForViewsInRightAlignedRows(List<List<HasVRCorners>> rows, int radius) {
        VRCorners c = new VRCorners();
        for (int y = 0; y < rows.size(); ++y) {
            List<HasVRCorners> currentRow = rows.get(y);
            for (int x = 0; x < currentRow.size(); ++x) {
                c.setAll(0);
                if (y == 0 && x == 0) {
                    c.topL = radius;
                }
                if (y == 0 && x == currentRow.size() - 1) {
                    c.topR = radius;
                }
                if (y == rows.size() - 1 && x == currentRow.size() - 1) {
                    c.btmR = radius;
                }
                // the first of a row is rounded at the bottom when the row below is shorter
                if (x == 0 && (y == rows.size() - 1 || rows.get(y + 1).size() < currentRow.size())) {
                    c.btmL = radius;
                }
                currentRow.get(x).getCorners().copy(c);
            }
        }
    }
    
    /**
     * Prints the bottom right radius before the bottom left.
     */
    public String toString() {
    	return "[TOPLR "+topL+"."+topR+" BTMRL"+btmR+","+btmL+"]";
    }
}
