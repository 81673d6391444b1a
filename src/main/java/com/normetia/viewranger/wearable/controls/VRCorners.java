/*
 * Holds four mutable corner radii for a view, with setters for pairs of corners and static helpers
 * that round the outer corners of a group of views. Views opt in through HasVRCorners, and the
 * helpers write into the object each view returns from getCorners, so a view sees the change only
 * if that object is its own. autoSetForFirstAndLast treats items as a vertical stack, while
 * setCornersForViewsInRightAlignedRows rounds the outline of a grid whose rows can differ in
 * length.
 */
package com.normetia.viewranger.wearable.controls;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class VRCorners {

    public int topL = 0;
    public int topR = 0;
    public int btmL = 0;
    public int btmR = 0;

    /**
     * Shared instance returned by allZero, which resets any fields a caller changed before handing
     * it out again, so holders should not keep or modify it.
     */
    private static final VRCorners sAllZero = new VRCorners();

    public VRCorners() {

    }


    public VRCorners(int rad) {
        btmR = rad;
        btmL = rad;
        topR = rad;
        topL = rad;
    }

    /**
     * The first value sets both top corners and the second sets both bottom corners.
     */
    public VRCorners(int tblr, int bbrl) {

        topR = tblr;
        topL = tblr;
        btmR = bbrl;
        btmL = bbrl;
    }

    public VRCorners(int topL, int topR, int btmL, int btmR) {
        this.topL = topL;
        this.topR = topR;
        this.btmL = btmL;
        this.btmR = btmR;
    }

    public VRCorners(VRCorners other) {
        copy(other);
    }

    public static VRCorners allZero() {
        if (sAllZero.topL != 0
                || sAllZero.topR != 0
                || sAllZero.btmL != 0
                || sAllZero.btmR != 0) {
            sAllZero.topL = sAllZero.topR = sAllZero.btmL = sAllZero.btmR = 0;
        }
        return sAllZero;
    }

    public void copy(VRCorners from) {
        topL = from.topL;
        topR = from.topR;
        btmL = from.btmL;
        btmR = from.btmR;
    }

    public void setAll(int rad) {

        btmR = rad;
        btmL = rad;
        topR = rad;
        topL = rad;

    }

    public void setTopBtm(int tblr, int bbrl) {
        topR = tblr;
        topL = tblr;
        btmR = bbrl;
        btmL = bbrl;
    }

    public void setBtmLR(int bbrl) {
        btmR = bbrl;
        btmL = bbrl;
    }

    public void setTopLR(int tblr) {
        topR = tblr;
        topL = tblr;
    }

    public void setR(int r) {
        btmR = r;
        topR = r;
    }

    public void setL(int r) {
        btmL = r;
        topL = r;
    }

    public String toString() {
        return "[TOPLR " + topL + "." + topR + " BTMRL" + btmR + "," + btmL + "]";
    }

    /**
     * Compound assignment converts each product back to int by truncation: 5 times 1.5 gives 7.
     */
    public void multiplyAll(float by) {
        topL *= by;
        topR *= by;
        btmL *= by;
        btmR *= by;
    }

    /**
     * Implemented by views whose corners the static helpers may set; the ViewGroup overload of
     * autoSetForFirstAndLast skips views whose autoSetCorners returns false.
     */
    public interface HasVRCorners {
        VRCorners getCorners();

        //return false if this shouldn't be auto set.
        boolean autoSetCorners();
    }

    //will make the first and last fill to ends of children
    public static void autoSetForFirstAndLast(ViewGroup vgrp, int radius) {
        List<HasVRCorners> items = new ArrayList<HasVRCorners>();

        int len = vgrp.getChildCount();
        for (int i = 0; i < len; ++i) {
            View v = vgrp.getChildAt(i);
            // Only visible children that implement HasVRCorners and opt in are collected, so
            // hidden views never take the first or last position.
            if (v instanceof HasVRCorners && ((HasVRCorners) v).autoSetCorners() && v.getVisibility() == View.VISIBLE) {
                items.add((HasVRCorners) v);
            }
        }
        autoSetForFirstAndLast(items, radius);
    }

    public static void autoSetForFirstAndLast(List<HasVRCorners> items, int radius) {
        if (items.size() == 0) {
            return;
        }
        // A single item is both first and last, so all four corners get the radius.
        if (items.size() == 1) {
            items.get(0).getCorners().setAll(radius);
            return;
        }
        if (items.size() > 1) {
            // The first item rounds its top pair, the last its bottom pair, and every item between
            // is squared; with three items the middle one gets 0 on all corners.
            items.get(0).getCorners().setTopBtm(radius, 0);
            items.get(items.size() - 1).getCorners().setTopBtm(0, radius);

            for (int i = 1; i < items.size() - 1; ++i) {
                items.get(i).getCorners().setAll(0);
            }
        }
    }

    //set for rows where the align is to the right
    /**
     * <pre>
     * _xxxxxxxx_
     *  xxxxxxxx
     * __xxxxxx
     * </pre>
     */
    public static void setCornersForViewsInRightAlignedRows(List<List<HasVRCorners>> rows, int radius) {
        int maxPerRow = 0;
        for (List<HasVRCorners> row : rows) {
            maxPerRow = Math.max(maxPerRow, row.size());
        }
        // One scratch object is filled for each item and then copied into the item's own corners,
        // so no item shares it.
        VRCorners c = new VRCorners();
        // Example with row sizes 4, 4, 3: row 0 item 0 gets topL and item 3 gets topR; row 1 item
        // 0 gets btmL because 3 < 4; row 2 item 0 gets btmL and item 2 gets btmR.
        for (int y = 0; y < rows.size(); ++y) {
            List<HasVRCorners> currentRow = rows.get(y);
            for (int x = 0; x < currentRow.size(); ++x) {
                c.setAll(0);
                //TL
                if (y == 0 && x == 0) {
                    c.topL = radius;
                }
                //TR
                if (y == 0 && x == currentRow.size() - 1) {
                    c.topR = radius;
                }
                //BR
                if (y == rows.size() - 1 && x == currentRow.size() - 1) {
                    c.btmR = radius;
                }

                //BL
                if (x == 0) {
                    if (y == rows.size() - 1) {
                        //last row, on this item
                        c.btmL=radius;
                    } else {
                        List<HasVRCorners> nextRow = rows.get(y+1);
                        if (nextRow.size() < currentRow.size()) {
                            //this means the this row curves in to the next row
                            c.btmL = radius;
                        }
                    }

                }
                currentRow.get(x).getCorners().copy(c);
            }

        }
    }
}
