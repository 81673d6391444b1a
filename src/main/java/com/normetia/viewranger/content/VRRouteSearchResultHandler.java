/*
 * Callback pair a route search uses to deliver either its results or an error message.
 */
package com.normetia.viewranger.content;

import java.util.Vector;

public interface VRRouteSearchResultHandler {
    public void routeSearchComplete(Vector<VRRouteSearchItem> routeResults);
    public void onRouteSearchFailed(String errorMessage);
}
