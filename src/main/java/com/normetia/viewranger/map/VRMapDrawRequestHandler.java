package com.normetia.viewranger.map;

public interface VRMapDrawRequestHandler
{
    /**
     * Draw request. Standard way to notify map View that next frame will have changed data and needs to redraw it.
     */
    void requestDraw();
}
