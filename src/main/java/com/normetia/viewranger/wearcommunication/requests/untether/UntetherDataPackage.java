/*
 * A serializable envelope for one item of an untether transfer. It tags the item with a session id
 * and a progress count out of maxProgress, and subclasses add fields for each kind of item.
 */
package com.normetia.viewranger.wearcommunication.requests.untether;

import java.io.Serializable;

public class UntetherDataPackage<T extends Serializable> implements Serializable {
    private static final long serialVersionUID = 1L;
    public int sessionId;
    public T data;
    public int progress;
    public int maxProgress;

    public UntetherDataPackage(int sessionId, int progress, int maxProgress, T data) {
        this.sessionId = sessionId;
        this.data = data;
        this.progress = progress;
        this.maxProgress = maxProgress;
    }

}
