// Stand-in for OpenIAB (org.onepf.oms, not served):
// a store item as the store describes it in JSON.
package org.onepf.oms.appstore.googleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final String mJson;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        mPrice = new JSONObject(json).optString("price");
    }

    public String getJson() {
        return mJson;
    }

    public String getPrice() {
        return mPrice;
    }
}
