/*
 * Lazily creates one single-thread executor that every shown service shares, so queued HTTP tasks
 * run one at a time in order.
 */
package com.normetia.viewranger.network.compatibility.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpExecutor {

    private static ExecutorService executor;

    public static ExecutorService get() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        return executor;
    }
}
