/*
 * Builds the price text and download-button text for a route search result from string resources.
 * A cost of zero gives the free label, any other cost is put into the price template, and a route
 * that is already imported overrides both with the imported label.
 */
package com.normetia.viewranger.android.map.ui.routesearch;

import android.content.Context;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.content.VRRouteSearchItem;

class VRRouteSearchUtils {
    public static String getPriceDescription(Context ctx, VRRouteSearchItem item) {
        final int intPrice = item.getCost();
        String strPrice;

        if (intPrice == 0) {
            strPrice = ctx.getResources().getString(R.string.RouteSearchPriceFree);
        } else {
            // replaceFirst swaps only the first %U in the template, so a cost of 250 puts the text
            // 250 where that %U stood.
            strPrice = ctx.getResources().getString(R.string.RouteSearchPrice).replaceFirst("%U", String.valueOf(intPrice));
        }
        return strPrice;
    }

    public static String getDownloadButtonDescr(Context ctx, VRRouteSearchItem item) {
        if (item.getRoute() != null) {
            return ctx.getResources().getString(R.string.RouteSearchImported);
        } else if (item.getCost() == 0) {
            return getPriceDescription(ctx, item) + "\n" + ctx.getResources().getString(R.string.Download);
        } else {
            return getPriceDescription(ctx, item) + " \n" + ctx.getResources().getString(R.string.RouteSearchBuy);
        }
    }
}
