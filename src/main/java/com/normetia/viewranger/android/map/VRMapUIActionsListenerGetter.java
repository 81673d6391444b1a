package com.normetia.viewranger.android.map;

/**
 * Implemented by components that can supply the map UI event listener.
 */
public interface VRMapUIActionsListenerGetter
{

    /**
     * @return The map UI event listener
     */
    public VRMapUIActionsListener getActionsListener();

}
