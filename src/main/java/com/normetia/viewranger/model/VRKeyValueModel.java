/*
 * Keeps typed key/value pairs inside a Wearable Data Layer PutDataMapRequest at path
 * "/model-sync", tagged with a "modelId" string. Each put method writes only when the key is
 * missing or its value differs. It then calls dataChanged, which stamps the change and passes the
 * key to VRModel.notifyObservers, so observers of that key and observers of every field are told.
 */
package com.normetia.viewranger.model;

import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;

public class VRKeyValueModel extends VRModel {

    private long mModificationTime = -1;

    PutDataMapRequest mDataMapRequest ;



    public VRKeyValueModel(String modelId){
        super();
        mDataMapRequest = PutDataMapRequest.create("/model-sync");
        getDataMap().putString("modelId", modelId);
    }

    private DataMap getDataMap(){
        return mDataMapRequest.getDataMap();
    }

    public PutDataMapRequest getDataMapRequest(){
        return mDataMapRequest;
    }



    public void putString(String key, String value){
        // A missing key and a stored null both read as null here, so either case writes; otherwise
        // equals decides, e.g. putting "a" over "a" changes nothing and notifies nobody.
        if(getDataMap().getString(key, null) == null || !getDataMap().getString(key).equals(value)) {
            getDataMap().putString(key, value);
            dataChanged(key);
        }
    }

    public String getString(String key){
        return getDataMap().getString(key);
    }



    public void putDouble(String key, double value){
        if(!getDataMap().containsKey(key) || getDataMap().getDouble(key) != value) {
            getDataMap().putDouble(key, value);
            dataChanged(key);
        }
    }

    public double getDouble(String key){
        return getDataMap().getDouble(key);
    }



    public void putBoolean(String key, boolean value){
        if(!getDataMap().containsKey(key) || getDataMap().getBoolean(key) != value) {
            getDataMap().putBoolean(key, value);
            dataChanged(key);
        }
    }

    public boolean getBoolean(String key){
        return getDataMap().getBoolean(key);
    }

    public boolean getBoolean(String key, boolean defaultValue){
        return getDataMap().getBoolean(key, defaultValue);
    }

    public void putInt(String key, int value){
        if(!getDataMap().containsKey(key) || getDataMap().getInt(key) != value) {
            getDataMap().putInt(key, value);
            dataChanged(key);
        }
    }

    protected void dataChanged(String key) {
        mModificationTime = System.currentTimeMillis();
        // A fresh "_nocache" timestamp makes the map's contents differ after every change, even
        // when a key is set back to a value it held earlier.
        getDataMap().putLong("_nocache",System.currentTimeMillis());
        notifyObservers(key);
    }

}
