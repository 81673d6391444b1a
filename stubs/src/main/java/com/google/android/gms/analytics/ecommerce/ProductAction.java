// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl, not served):
// the action ("click", "purchase", "detail" ...) of an ecommerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the list, transaction id and affiliation can be set here; the library's ProductAction also
 * sets revenue, tax, shipping, coupon and checkout step.
 */
public class ProductAction {

    private final Map<String, String> mParams = new HashMap<>();

    public ProductAction(String action) {
        put("&pa", action);
    }

    public ProductAction setProductActionList(String list) {
        return put("&pal", list);
    }

    public ProductAction setTransactionId(String id) {
        return put("&ti", id);
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        return put("&ta", affiliation);
    }

    private ProductAction put(String key, String value) {
        if (value != null) {
            mParams.put(key, value);
        }
        return this;
    }

    public Map<String, String> toParams() {
        return new HashMap<>(mParams);
    }
}
