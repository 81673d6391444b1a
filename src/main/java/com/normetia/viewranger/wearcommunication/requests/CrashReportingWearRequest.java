/*
 * Binds the "/set_crash_reporting" path to a Boolean flag passed to WearRequest; both type
 * arguments are Boolean.
 */
package com.normetia.viewranger.wearcommunication.requests;

import com.normetia.viewranger.wearcommunication.WearRequest;

public class CrashReportingWearRequest extends WearRequest<Boolean, Boolean> {
    public static String CRASH_REPORTING_REQUEST = "/set_crash_reporting";

    public CrashReportingWearRequest(Boolean enabled) {
        super(CRASH_REPORTING_REQUEST, enabled);
    }
}
