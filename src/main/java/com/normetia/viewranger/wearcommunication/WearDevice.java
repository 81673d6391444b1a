package com.normetia.viewranger.wearcommunication;

import com.normetia.viewranger.mapobjects.Route;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the phone knows about a paired watch: the watch reports its id, GPS, screen, model and the
 * routes it holds (DeviceStatsPayload); the phone adds the app version and when it last heard
 * from it, and keeps the list as JSON (WearDevices).
 */
public class WearDevice implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private boolean hasGps;
    private long lastOnline;
    private ArrayList<Route> availableRoutes;
    private int protocolVersion;
    private int width;
    private int height;
    private float density;
    private String model;
    private String manufacturer;

    private boolean connected;
    private String version;
    private long lastUpdated;

    public WearDevice(String id, boolean hasGps, long lastOnline, ArrayList<Route> availableRoutes, int protocolVersion,
                      int width, int height, float density, String model, String manufacturer) {
        this.id = id;
        this.hasGps = hasGps;
        this.lastOnline = lastOnline;
        this.availableRoutes = availableRoutes;
        this.protocolVersion = protocolVersion;
        this.width = width;
        this.height = height;
        this.density = density;
        this.model = model;
        this.manufacturer = manufacturer;
    }

    /** The watch's node id. */
    public String getId() {
        return id;
    }

    /** The name shown for the watch: its manufacturer and model. */
    public String getName() {
        if (manufacturer == null || manufacturer.length() == 0) {
            return model;
        }
        if (model == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model != null ? model : manufacturer;
        }
        return manufacturer + " " + model;
    }

    public boolean hasGPS() {
        return hasGps;
    }

    public ArrayList<Route> getAvailableRoutes() {
        return availableRoutes != null ? availableRoutes : new ArrayList<Route>();
    }

    public void setAvailableRoutes(ArrayList<Route> availableRoutes) {
        this.availableRoutes = availableRoutes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getDensity() {
        return density;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setLastOnline(long lastOnline) {
        this.lastOnline = lastOnline;
    }

    /** The app version of the phone when the watch last reported. */
    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    @Override
    public String toString() {
        return "WearDevice " + id + " " + getName() + " gps=" + hasGps + " " + width + "x" + height + " routes="
                + (availableRoutes != null ? availableRoutes.size() : 0);
    }
}
