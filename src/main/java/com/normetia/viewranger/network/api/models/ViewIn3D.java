/*
 * Holds a 3D view flag with a scene URL, menu, share and shop texts.
 */
package com.normetia.viewranger.network.api.models;

public class ViewIn3D {

    public boolean can3DView;
    public String sceneUrl;
    public String menuText;
    public String shareText;
    public String shopLink;
    public String shopMarketingText;
}
