/*
 * Describes one zoom step of a map: its step number, zoom, layer, tile size in pixels and map
 * units, URL and bounds. The constructor derives the zoom and the map-unit tile size from level.
 * It also copies the rectangle into a serializable Bounds. The rectangle itself is transient, so
 * getBoundsRect rebuilds it from Bounds after deserialization.
 */
package com.normetia.viewranger.wearcommunication.requests.map;

import com.normetia.viewranger.VRRectangle;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StepInfo implements Serializable {

    private static final long serialVersionUID = -1193310160694486934L;

    /**
     * Stored under the JSON key "tileSizeMeters" although the field is named in map units.
     */
    @SerializedName("tileSizeMeters") private int tileSizeMapUnits;

    /**
     * Transient fields are skipped by Java serialization and by Gson's default settings, so bounds
     * holds the copy that survives.
     */
    private transient VRRectangle boundsRect;
    private MapDetails.Bounds bounds;

    private String url;

    private int step;

    private int zoom;

    private int layerId;

    private int tileSizePx;

    public StepInfo(int step, int layerId, long level, int tileSizePixels, String url, VRRectangle boundsRect) {
        this.step = step;
        // Truncates level to int for the zoom.
        this.zoom = (int) level;
        this.layerId = layerId;
        this.tileSizePx = tileSizePixels;
        // tileSizePixels times level is a long product, so it does not overflow int before
        // dividing; for example, 256 px at level 50000 gives 12,800,000 / 10000 = 1280.
        this.tileSizeMapUnits = (int) ((tileSizePixels * level) / 10000);
        this.url = url;
        this.boundsRect = boundsRect;
        // Dereferences boundsRect, so it must not be null.
        this.bounds = new MapDetails.Bounds(boundsRect);
    }

    public int getStep() {
        return step;
    }

    public int getZoom() {
        return zoom;
    }

    public int getTileSizeMapUnits() {
        return tileSizeMapUnits;
    }

    /**
     * The same value as getTileSizeMapUnits, by the name it has on the wire.
     */
    public int getTileSizeMeters() {
        return tileSizeMapUnits;
    }

    public int getTileSizePx() {
        return tileSizePx;
    }

    public MapDetails.Bounds getBounds() {
        return bounds;
    }

    public String getUrl() {
        return url;
    }

    public VRRectangle getBoundsRect() {
        // boundsRect is transient, so rebuild it from the serialized bounds
        if (boundsRect == null && bounds != null)
            boundsRect = new VRRectangle(bounds.left, bounds.top, bounds.right, bounds.bottom);
        // Returns null only when bounds is also null.
        return boundsRect;
    }
}
