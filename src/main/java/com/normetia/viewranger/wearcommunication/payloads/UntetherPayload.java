/*
 * Carries a result code as a Serializable value; the three-argument constructor chains to the
 * one-argument one and also fills the deprecated width and height, which otherwise stay 0.
 */
package com.normetia.viewranger.wearcommunication.payloads;

import java.io.Serializable;

public class UntetherPayload implements Serializable {
    private static final long serialVersionUID = 2479642335560855642L;
    public int resultCode;

    @Deprecated
    public int width;

    @Deprecated
    public int height;

    public UntetherPayload(int resultCode) {
        this.resultCode = resultCode;
    }

    public UntetherPayload(int resultCode, int width, int height) {
        this(resultCode);
        this.width = width;
        this.height = height;
    }
}
