/*
 * Callback through which map loading reports its current status as text.
 */
package com.normetia.viewranger.map;

public interface VRMapLoadStatusListener
{
    public void setMapLoadState(String status);
}
