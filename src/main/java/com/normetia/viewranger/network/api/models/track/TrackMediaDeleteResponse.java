/*
 * Serializable holder of three strings, trackId, deletedIds and type, with no behaviour.
 */
package com.normetia.viewranger.network.api.models.track;

import java.io.Serializable;

public class TrackMediaDeleteResponse implements Serializable {
    public String trackId;
    public String deletedIds;
    public String type;
}
