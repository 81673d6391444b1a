/*
 * The common base for untether data requests, binding a package type to a request path. It also
 * holds the path prefix that each concrete request extends.
 */
package com.normetia.viewranger.wearcommunication.requests.untether;

import com.normetia.viewranger.wearcommunication.WearRequest;

import java.io.Serializable;

public abstract class UntetherDataRequest<T extends UntetherDataPackage, K extends Serializable> extends WearRequest<T, K> {
    public static String UNTETHER_DATA = "/untether_data_";

    public UntetherDataRequest(String path, T t) {
        super(path, t);

    }
}
