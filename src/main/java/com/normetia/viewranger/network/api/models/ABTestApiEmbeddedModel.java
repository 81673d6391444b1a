/*
 * Deserializes a list of experiment assignments found under "_embedded" through the generic list
 * deserializer, and exposes them as an array.
 */
package com.normetia.viewranger.network.api.models;

import com.google.gson.annotations.JsonAdapter;

@JsonAdapter(ABTestApiEmbeddedModel.ItemDeserializer.class)
public class ABTestApiEmbeddedModel extends AbstractEmbeddedListResponse<ABTestApiEmbeddedModel.ABExperiment> {

    /**
     * Names ABExperiment as the element type. Its generic argument tells the base deserializer
     * which response class to instantiate.
     */
    public class ItemDeserializer extends ListItemDeserializer<ABTestApiEmbeddedModel> {

        @Override
        public Class getItemClass() {
            return ABExperiment.class;
        }
    }
    public ABExperiment[] getExperiments() {
        // Copies the parsed list into a new array of the same size; the list must already be set.
        return getList().toArray(new ABExperiment[getList().size()]);
    }

    public static class ABExperiment {
        public String experimentId;
        public int userTestGroup;
        public String userTestGroupName;
    }
}
