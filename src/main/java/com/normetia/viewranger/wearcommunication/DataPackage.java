/*
 * Serializable envelope for one message between handheld and watch, holding an id, a URI, the
 * sending node's id and a typed payload.
 */
package com.normetia.viewranger.wearcommunication;

import java.io.Serializable;
import java.util.UUID;

public class DataPackage<T extends Serializable> implements Serializable {

    private static final long   serialVersionUID = -5221860385805932193L;
    private String              mId;
    private String              mUri;
    private String              mSourceId;
    private T                   mPayload;

    protected DataPackage(String uri, T data) {
        // Each new request gets a random UUID as its id, so its response can be told apart from
        // others.
        this(UUID.randomUUID().toString(), uri, data);
    }

    protected DataPackage(String id, String uri, T data) {
        mUri = uri; mId = id;
        mPayload = data;
    }

    /**
     * A response copies the request's id and URI, which is how RequestHandler matches it to its
     * dispatched request; the source id is not copied.
     */
    protected DataPackage(DataPackage pkg, T data) {
        this(pkg.getId(), pkg.getUri(), data);
    }

    public String getId() { return mId; }
    public String getUri() { return mUri; }

    public T getPayload() { return mPayload; }

    public void setSourceId(String id) { mSourceId = id; }
    public String getSourceId() { return mSourceId; }

    @Override
    public String toString() {
        return mUri;
    }

}
