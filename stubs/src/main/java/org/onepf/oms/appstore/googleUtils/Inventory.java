// Stand-in for OpenIAB (org.onepf.oms, not served):
// what the user owns and the item details asked for. The stand-in stores sell nothing,
// so it is empty.
package org.onepf.oms.appstore.googleUtils;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public Map<String, Purchase> getPurchaseMap() {
        return mPurchaseMap;
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
