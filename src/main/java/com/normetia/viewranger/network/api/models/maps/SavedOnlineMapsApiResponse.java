/*
 * Wraps a saved-maps sync response: the list of saved map models, which has a setter, and a
 * read-only list of integers under deleted.
 */
package com.normetia.viewranger.network.api.models.maps;

import java.io.Serializable;
import java.util.List;

public class SavedOnlineMapsApiResponse implements Serializable {
    List<SavedOnlineMapApiModel> saved_online_maps;
    List<Integer> deleted;

    public SavedOnlineMapsApiResponse() {
    }

    public List<SavedOnlineMapApiModel> getSaved_online_maps() {
        return saved_online_maps;
    }

    public void setSaved_online_maps(List<SavedOnlineMapApiModel> saved_online_maps) {
        this.saved_online_maps = saved_online_maps;
    }

    public List<Integer> getDeleted() {
        return deleted;
    }
}
