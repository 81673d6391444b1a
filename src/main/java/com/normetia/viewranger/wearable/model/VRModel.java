/*
 * Base for models mirrored to a wearable: each has a fixed id, a stream that emits the model
 * itself when its data changes, and hooks for serializing to bytes and handling incoming messages,
 * both empty here. Subclasses emit either through notifyDataModified or by calling the subject
 * directly.
 */
package com.normetia.viewranger.wearable.model;

import com.normetia.viewranger.VRCoordinate;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

public abstract class VRModel extends com.normetia.viewranger.model.VRModel {

    /**
     * A PublishSubject hands each emission only to subscribers already attached at that moment.
     */
    protected PublishSubject<VRModel> mModificationSubject = PublishSubject.create();
    protected String mModelId;

    public VRModel(String modelId) {
        mModelId = modelId;
    }

    public String getModelId() {
        return mModelId;
    }

    /**
     * Null by default, which ModelSender treats as nothing to send.
     */
    public byte[] toByteArray() { return null; }

    public void message(byte[] data) { }

    public Observable<VRModel> getModificationObservable() {
        return mModificationSubject.asObservable();
    }

    public void notifyDataModified() {
        mModificationSubject.onNext(this);
    }

    public JSONObject coordinateToJson(VRCoordinate coordinate) {
        JSONObject o = new JSONObject();
        try {
            o.put("lat", coordinate.getLatitude());
            o.put("lon", coordinate.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException the caller gets null instead of a partial object.
            o = null;
        }
        return o;
    }
}
