/*
 * Static registry that routes incoming byte messages to registered key-value models by their
 * "modelId". Each parsed message first emits its id, which may be null, on the received
 * observable. Only then is it merged into the matching model, and unregistered ids are not merged
 * anywhere.
 */
package com.normetia.viewranger.android.model;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.subjects.PublishSubject;

public class VRModelKeeper {

    public static Map<String, VRKeyValueModel> mSyncedDataModels = new HashMap<>();
    private static PublishSubject<String> sModelReceivedSubject = PublishSubject.create();

    public static void putSyncedDataModel(String modelId, VRKeyValueModel dataModel) {
        mSyncedDataModels.put(modelId, dataModel);
    }

    public static void updateModel(byte[] objectMessage) {
        try {
            // Decodes the bytes with the platform default charset before parsing.
            JSONObject objectJSON = new JSONObject(new String(objectMessage));
            String modelId = objectJSON.optString("modelId", null);

            // Emitted before the update and even for ids with no registered model; a message that
            // fails to parse emits nothing.
            sModelReceivedSubject.onNext(modelId);

            if (modelId != null) {
                // Models are only found here after their getInstance has run and registered them.
                VRKeyValueModel dataModel = mSyncedDataModels.get(modelId);
                if (dataModel != null) {
                    dataModel.updateEverything(objectJSON);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Observable<String> getModelReceivedObservable() {
        return sModelReceivedSubject.asObservable();
    }

}
