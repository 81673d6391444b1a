/*
 * Holds an error body with detail, title and status, and turns a status code into a message for
 * the user, mostly from the app's string resources.
 */
package com.normetia.viewranger.network.api.models.track;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;

import java.io.Serializable;

public class TrackMediaErrorResponse implements Serializable {
    public String detail;
    public String title;
    public int status;

    public String getLocalizedMessage(int statusCode) {
        // Switches on the argument, not on the status field. 401 and 403 map to resource strings,
        // 404 to a fixed English text that is not localized, and any other code to the generic
        // unknown-error string.
        switch (statusCode) {
            case 401:
                return VRApplication.getAppContext().getString(R.string.trackMedia_media_error_wronguser);
            case 403:
                return VRApplication.getAppContext().getString(R.string.trackMedia_signin_error_message);
            case 404:
                return "Failed to upload track to server";
        }

        return VRApplication.getAppContext().getString(R.string.errorcontent_unknownError);
    }
}
