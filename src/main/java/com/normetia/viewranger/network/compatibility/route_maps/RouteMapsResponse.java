/*
 * Serializable data classes for a list of route purchase options. Each option carries display
 * text, a credit balance and price, and an optional action whose bundle holds typed BundleAction
 * entries. actionForType finds one of those entries by its type string.
 */
package com.normetia.viewranger.network.compatibility.route_maps;

import java.io.Serializable;
import java.util.ArrayList;

public class RouteMapsResponse implements Serializable {

    public ArrayList<RouteMap> routePurchaseOptions;

    public static class RouteMap implements Serializable {
        public String type;
        public String description;
        public String creditTopUp;
        public String creditTopUpDeeplink;
        public String imageURL;
        public String name;
        public String route;
        public float balanceCredits;
        public String detailsPageURL;
        public float priceCredits;
        public String priceString;
        public RouteMapAction action;
        /**
         * Returns the first bundle entry whose non-null type equals the argument. If the second
         * and fourth entries both match, the second is returned. Gives null when there is no
         * action, no entry matches, or the argument is null.
         */
        public BundleAction actionForType(String type) {
            if (this.action == null) {
                return null;
            }
            for (BundleAction action : this.action.bundle) {
                if (action.type != null && action.type.equals(type)) {
                    return action;
                }
            }
            return null;
        }
    }

    public static class BundleAction implements Serializable {
        public String type;
        public String country_id;
        public String id;
        public String url;
        public Integer map_id;
        public String post_purchase_link;
        public String unlockable_feature_id;
    }

    public static class RouteMapAction implements Serializable {
        public String prompt;
        public ArrayList<BundleAction> bundle;
    }
}
