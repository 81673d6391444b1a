/*
 * Passes each coordinate, with the stored service, to a static BuddyReportService method and
 * returns the same coordinate, so it can sit in an Rx map chain.
 */
package com.normetia.viewranger.buddybeacon;

import com.normetia.viewranger.location.VRGpsCoordinate;

import rx.functions.Func1;

public final class BuddyReportCoordinateFunc implements Func1 {
    public final BuddyReportService service;

    public BuddyReportCoordinateFunc(BuddyReportService buddyReportService) {
        this.service = buddyReportService;
    }

    @Override
    public final Object call(Object obj) {
        VRGpsCoordinate coordinate = (VRGpsCoordinate) obj;
        BuddyReportService._lambda$c5w8nTQ5_9K1vSG5zGtquJbY1eI(this.service, coordinate);
        return coordinate;
    }
}
