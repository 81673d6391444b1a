/*
 * Receives success, or failure with an error message, of an available-map update.
 */
package com.normetia.viewranger.content;

public interface VRMapSearchResultHandler
{
    void onAvailableMapUpdateComplete();
    void onAvailableMapUpdateFailed( String error_msg );
}
