/*
 * Binds the "/set_logging" path to a Boolean argument; both type arguments are Boolean.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

public class LoggingWearRequest extends WearRequest<Boolean, Boolean> {
    public static String LOGGING_REQUEST = "/set_logging";

    public LoggingWearRequest(Boolean enabled) {
        super(LOGGING_REQUEST, enabled);
    }
}
