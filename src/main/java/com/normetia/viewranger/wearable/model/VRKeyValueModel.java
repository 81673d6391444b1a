/*
 * Keeps a model's key and value pairs in a JSONObject. Each key that really changes updates the
 * modification time and notifies both the modification subject and the observers. putString and
 * updateEverything skip values equal to the stored ones, and the getters read with JSON opt
 * defaults.
 */
package com.normetia.viewranger.wearable.model;

import com.google.android.gms.wearable.DataMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for key-value models
 */
public class VRKeyValueModel extends VRModel {
    /**
     * It is -1 only until the first change, and the constructor's modelId entry is already such a
     * change.
     */
    private long mModificationTime = -1;
    private JSONObject mData = new JSONObject();

    public VRKeyValueModel(String modelId) {
        super(modelId);

        putString("modelId", modelId);
    }

    public void putString(String key, String value) {
        try {
            // The has check is needed because optString returns "" for a missing key; without it,
            // putting "" under a new key would be skipped.
            if (!mData.has(key) || !mData.optString(key).equals(value)) {
                mData.put(key, value);
                dataChanged(key);
            }
        } catch (JSONException e) {
        }
    }

    protected void dataChanged(String key) {
        mModificationTime = System.currentTimeMillis();
        // The timestamp is updated before notifying, so listeners read the new modification time.
        mModificationSubject.onNext(this);
        notifyObservers(key);
    }

    /**
     * Takes every entry of a DataMap synced from the phone; each changed key is reported.
     */
    public void updateEverything(DataMap dataMap) {
        for (String key : dataMap.keySet()) {
            Object value = dataMap.get(key);
            Object old = mData.opt(key);
            // A null-safe comparison; opt gives null for a missing key. Since equals compares
            // types, Integer 1 against Double 1.0 counts as a change.
            if (value == null ? old != null : !value.equals(old)) {
                try {
                    mData.put(key, value);
                    dataChanged(key);
                } catch (JSONException e) {
                }
            }
        }
    }

    public long getModificationTime() {
        return mModificationTime;
    }

    public boolean containsKey(String key) {
        return mData.has(key);
    }

    public String getString(String key) {
        // Returns null instead of "" when the key is missing.
        return mData.optString(key, null);
    }

    public String getString(String key, String defVal) {
        return mData.optString(key, defVal);
    }

    /** NaN when missing */
    public double getDouble(String key) {
        return mData.optDouble(key);
    }

    public boolean getBoolean(String key) {
        return mData.optBoolean(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mData.optBoolean(key, defaultValue);
    }

}
