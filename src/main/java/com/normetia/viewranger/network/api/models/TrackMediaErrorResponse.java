/*
 * Serializable error body for track media calls. getLocalizedMessage turns an HTTP status into
 * user-facing text.
 */
package com.normetia.viewranger.network.api.models;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.utilsandroid.R;

import java.io.Serializable;

public class TrackMediaErrorResponse implements Serializable {

    public String detail;
    public int status;
    public String title;

    /**
     * Switches on the argument, not on the status field. 403 and 401 get specific strings from app
     * resources, 404 gets a fixed English message, and any other code gets the general error
     * string.
     */
    public String getLocalizedMessage(int StatusCode) {
        switch (StatusCode) {
            case 403:
                return VRApplication.getAppContext().getString(R.string.trackMedia_signin_error_message);

            case 401:
                return VRApplication.getAppContext().getString(R.string.trackMedia_media_error_wronguser);

            case 404:
                return "Failed to upload track to server";

            default:
                return VRApplication.getAppContext().getString(R.string.general_error);
        }
    }

}
