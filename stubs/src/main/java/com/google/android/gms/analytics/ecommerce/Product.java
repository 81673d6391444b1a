// Stand-in for Google Analytics (com.google.android.gms.analytics, play-services-analytics-impl, not served):
// a product of an ecommerce hit.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    private final Map<String, String> mFields = new HashMap<>();

    public Product setId(String id) {
        return put("id", id);
    }

    public Product setName(String name) {
        return put("nm", name);
    }

    public Product setQuantity(int quantity) {
        return put("qt", Integer.toString(quantity));
    }

    public Product setPrice(double price) {
        return put("pr", Double.toString(price));
    }

    public Product setVariant(String variant) {
        return put("va", variant);
    }

    private Product put(String key, String value) {
        if (value != null) {
            mFields.put(key, value);
        }
        return this;
    }

    /** The fields as hit parameters under the given prefix, e.g. "&pr1" gives "&pr1id". */
    public Map<String, String> toParams(String prefix) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> field : mFields.entrySet()) {
            params.put(prefix + field.getKey(), field.getValue());
        }
        return params;
    }
}
