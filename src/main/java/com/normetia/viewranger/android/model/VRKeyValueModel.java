/*
 * Stores a model's fields in one JSONObject and merges incoming JSON into it key by key. Each
 * typed put compares the new value with the stored one and, only on a change, stamps
 * mModificationTime and emits through VRModel's modification subject. updateEverything also stamps
 * the receive time and emits once if nothing changed, so observers hear about every message. The
 * ScreenDataStatus methods report validity and update periods read from the data itself, with
 * fixed defaults.
 */
package com.normetia.viewranger.android.model;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.android.fragments.ScreenDataStatus;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;

public class VRKeyValueModel extends VRModel implements ScreenDataStatus {

    /**
     * Stays -1 until the first updateEverything.
     */
    private long mReceiveTimestamp = -1;
    private long mModificationTime = -1;
    private JSONObject mData = new JSONObject();

    public VRKeyValueModel(String modelId) {
        super(modelId);
        // Seeds the data with its own id; incoming messages carry the same "modelId", which
        // therefore normally counts as unchanged.
        putString("modelId", modelId);
    }

    public void updateEverything(JSONObject jsonData) {
        try {
            Iterator<String> keys = jsonData.keys();
            // Snapshot used after the loop to tell whether any put changed a value.
            long lastModificationTime = mModificationTime;
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonData.get(key);

                // org.json parses numbers as Integer, Long or Double depending on the literal, and
                // each maps to its own put; any other value, such as JSONObject.NULL, is skipped.
                if (value instanceof Double) putDouble(key, (Double) value);
                else if (value instanceof String) putString(key, (String) value);
                else if (value instanceof Boolean) putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) putInt(key, (Integer) value);
                else if (value instanceof JSONArray) putJSONArray(key, (JSONArray) value);
                else if (value instanceof JSONObject) putJSONObject(key, (JSONObject) value);
                else if (value instanceof Long) putLong(key, (Long) value);
            }
            mReceiveTimestamp = System.currentTimeMillis();
            // When values did change, each changed key has already emitted one notification
            // through dataChanged.
            if (lastModificationTime == mModificationTime) {
                //We didn't set any field of data model (all fields is not changed)
                //So we notifyDataModified now
                notifyDataModified();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putString(String key, String value) {
        try {
            // Skips storing and notifying when an equal string is already present; a null value
            // never matches, so it always counts as a change.
            if (mData.has(key) && mData.optString(key).equals(value)) {
                return;
            }
            mData.put(key, value);
            dataChanged(key);
        } catch (JSONException e) {
        }
    }

    public String getString(String key) {
        return mData.optString(key, null);
    }

    public String getString(String key, String defVal) {
        return mData.optString(key, defVal);
    }

    public VRCoordinate getCoordinate(String key) {
        VRCoordinate coordinate = null;
        JSONObject jsonCoordinate = mData.optJSONObject(key);
        if (jsonCoordinate != null && jsonCoordinate.has("lat") && jsonCoordinate.has("lon")) {
            try {
                coordinate = new VRLatLonCoordinate(jsonCoordinate.getDouble("lat"), jsonCoordinate.getDouble("lon"));
            } catch (JSONException e) {
            }
        }
        return coordinate;
    }

    public void putJSONArray(String key, JSONArray value) {
        try {
            // Compared by reference, so a newly parsed array always counts as a change even when
            // its contents are equal.
            if (mData.has(key) && mData.optJSONArray(key) == value) {
                return;
            }
            mData.put(key, value);
            dataChanged(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putJSONObject(String key, JSONObject value) {
        try {
            // Same reference comparison as putJSONArray: every incoming nested object triggers a
            // notification.
            if (mData.has(key) && mData.optJSONObject(key) == value) {
                return;
            }
            mData.put(key, value);
            dataChanged(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void putDouble(String key, double value) {
        try {
            // NaN never equals itself, and org.json rejects non-finite doubles with a
            // JSONException, which is swallowed, leaving the data unchanged.
            if (mData.has(key) && mData.optDouble(key) == value) return;
            mData.put(key, value);
            dataChanged(key);
        } catch (JSONException e) {
        }
    }

    public Double getDouble(String key) {
        // Returns NaN when the key is missing or not numeric.
        return mData.optDouble(key);
    }

    public void putBoolean(String key, boolean value) {
        try {
            if (mData.has(key) && mData.optBoolean(key) == value) return;

            mData.put(key, value);
            dataChanged(key);
        } catch (JSONException e) {
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mData.optBoolean(key, defaultValue);
    }

    public void putInt(String key, int value) {
        try {
            if (mData.has(key) && mData.optInt(key) == value) return;
            mData.put(key, value);
            dataChanged(key);
        } catch (JSONException e) {
        }
    }

    public int getInt(String key) {
        return mData.optInt(key);
    }

    public int getInt(String key, int def) {
        // The default applies only when the key is absent; a present but non-numeric value gives
        // 0.
        if (mData.has(key)) {
            return getInt(key);
        }
        return def;
    }

    public void putLong(String key, long value) {
        try {
            if (mData.has(key) && mData.optLong(key) == value) return;
            mData.put(key, value);
            dataChanged(key);
        } catch (JSONException e) {
        }
    }

    public long getLong(String key) {
        return mData.optLong(key);
    }

    public long getLong(String key, long def) {
        return mData.optLong(key, def);
    }

    private void dataChanged(String key) {
        mModificationTime = System.currentTimeMillis();
        notifyDataModified();
    }

    public long getReceiveTime() {
        return mReceiveTimestamp;
    }

    @Override
    public long getUpdateTimestamp() {
        return getReceiveTime();
    }

    @Override
    public long getValidTime() {
        // Defaults to 3 minutes, which is 180000 ms.
        return getLong("valid", 3 * 60 * 1000l);
    }

    @Override
    public long getAmbientValidTime() {
        return getLong("valid_ambient", 3 * 60 * 1000l);
    }

    @Override
    public long getTetheredModelUpdateFrequency() {
        // Defaults to 10000 ms when the data has no "update_after".
        return getLong("update_after", 10000l);
    }

    @Override
    public Observable<Object> getUpdateObservable() {
        // Casts the model emissions so screens can subscribe without depending on VRModel.
        return getModificationObservable().cast(Object.class);
    }

    @Override
    public Observable<Object> getUpdateObservableAmbient() {
        return getUpdateObservable();
    }

    @Override
    public String [] getTetheredModelIds() {
        // A key-value model depends only on its own id.
        return new String[]{getModelId()};
    }

    @Override
    public long getUpdateScreenFrequency() {
        return -1;
    }

    @Override
    public String getNoDataMessage() {
        return null;
    }

    @Override
    public String toString() {
        // Produces "key: value, " for each entry, including a trailing separator.
        StringBuilder sb = new StringBuilder();
        if (mData != null) {
            Iterator<String> keys = mData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    sb.append(key);
                    sb.append(": ");
                    sb.append(String.valueOf(mData.get(key)));
                    sb.append(", ");
                } catch (Exception ex) {

                }
            }
        }
        return sb.toString();
    }
}
