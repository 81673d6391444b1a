package com.normetia.viewranger.overlay;

/**
 * Holds the object a details screen shows, so the screen can swap it for a reloaded copy.
 */
public class VRBaseObjectKeeper {
    private VRBaseObject mObject;

    public VRBaseObjectKeeper(VRBaseObject object) {
        mObject = object;
    }

    public VRBaseObject getObject() {
        return mObject;
    }

    public void setObject(VRBaseObject object) {
        mObject = object;
    }
}
