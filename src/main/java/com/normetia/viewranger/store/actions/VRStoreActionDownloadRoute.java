/*
 * Holds the route id and URL for a store action that downloads a route. getLink and getUrl both
 * return the same URL field, and each field stays null until its setter is called.
 */
package com.normetia.viewranger.store.actions;

public class VRStoreActionDownloadRoute implements VRStoreAction
{
    private String mRouteId = null;
    private String mUrl = null;

    public String getRouteId()
    {
        return mRouteId;
    }

    public String getUrl()
    {
        return mUrl;
    }

    @Override
    public String getLink()
    {
        return mUrl;
    }


    public void setRouteId(String routeId)
    {
        mRouteId = routeId;
    }

    public void setUrl(String url)
    {
        mUrl = url;
    }
}
