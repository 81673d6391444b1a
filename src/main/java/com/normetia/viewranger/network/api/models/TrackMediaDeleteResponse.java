/*
 * Serializable result of a media delete, holding its type, the deleted ids and the track id.
 */
package com.normetia.viewranger.network.api.models;

import java.io.Serializable;

public class TrackMediaDeleteResponse implements Serializable {

    public String type;
    public String deletedIds;
    public String trackId;
}
