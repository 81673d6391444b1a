/*
 * Supplies an error field that stays null unless parsing sets it.
 */
package com.normetia.viewranger.network.api.auth;

public abstract class BaseResponse {

    private String error = null;

    public String getError() {
        return error;
    }
}
