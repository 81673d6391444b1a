package com.normetia.viewranger.wearable.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for key-value models
 */
public class VRKeyValueModel extends VRModel {
    private long mModificationTime = -1;
    private JSONObject mData = new JSONObject();

    public VRKeyValueModel(String modelId) {
        super(modelId);

        putString("modelId", modelId);
    }

    public void putString(String key, String value) {
        try {
            // Stores the value and notifies only when the key is new or its string differs, so
            // repeating the same value fires nothing. JSON errors are swallowed.
            if (!mData.has(key) || !mData.optString(key).equals(value)) {
                mData.put(key, value);
                dataChanged(key);
            }
        } catch (JSONException e) {
        }
    }

    protected void dataChanged(String key) {
        mModificationTime = System.currentTimeMillis();
        mModificationSubject.onNext(this);
    }

}
