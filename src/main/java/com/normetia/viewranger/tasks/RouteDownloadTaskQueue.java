/*
 * A TaskQueue that also carries, in its public route field, the RouteInfo of the route being
 * downloaded.
 */
package com.normetia.viewranger.tasks;

import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.network.api.models.route.RouteInfo;

public class RouteDownloadTaskQueue extends TaskQueue {

    public RouteInfo route;

    public RouteDownloadTaskQueue(String id, RouteInfo route) {
        super(id);
        this.route = route;
    }


}
