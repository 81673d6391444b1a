/*
 * Routes incoming DataMaps to synced models by their "modelId" string. Models add themselves
 * through putSyncedDataModel.
 */
package com.normetia.viewranger.wearable.model;

import com.google.android.gms.wearable.DataMap;

import java.util.HashMap;
import java.util.Map;

public class VRModelKeeper {
	public static Map<String, VRKeyValueModel> mSyncedDataModels = new HashMap<String, VRKeyValueModel>();

	public static void putSyncedDataModel(String modelId, VRKeyValueModel model) {
		// Putting a second model under the same id replaces the first.
		mSyncedDataModels.put(modelId, model);
	}

	public static void updateSyncedModelDataMap(DataMap dm) {
		// A DataMap with no "modelId", or with an id that has no registered model, is dropped
		// without error.
		String modelId = dm.getString("modelId", null);

		if (modelId != null) {
			VRKeyValueModel model = mSyncedDataModels.get(modelId);
			if (model != null) {
				model.updateEverything(dm);
			}
		}
	}

}
