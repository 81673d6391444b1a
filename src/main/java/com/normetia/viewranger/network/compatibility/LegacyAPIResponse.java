/*
 * Holds the error state that web service responses share. Simple XML fills the error code, the
 * text and the deep link straight into the fields from optional elements, while the setters record
 * errors raised in code by also setting the error flag. A response read from XML alone therefore
 * counts as an error only when its error text is non-empty.
 */
package com.normetia.viewranger.network.compatibility;

import org.simpleframework.xml.Element;

/**
 * Common error information of a web service response. The error code, error text and error url
 * can be read from the response XML.
 */
public class LegacyAPIResponse {
    private boolean mIsError = false;

    @Element(name = "ERRCODE", required = false)
    private long mErrorCode = -1;

    @Element(name = "ERROR", required = false)
    private String mErrorText = null;

    @Element(name = "BUY_CREDITS_DEEPLINK", required = false)
    private String mErrorUrl = null;

    private String mErrorDetails = null;

    /**
     * Any code, even -1, marks the response as an error.
     */
    public void setErrorCode(long errorCode) {
        mIsError = true;
        mErrorCode = errorCode;
    }

    public long getErrorCode() {
        return mErrorCode;
    }

    public void setErrorText(String errorText) {
        mIsError = true;
        mErrorText = errorText;
    }

    public String getErrorText() {
        return mErrorText;
    }

    public String getErrorDetails() {
        return mErrorDetails;
    }

    public void setErrorDetails(String errorDetails) {
        mErrorDetails = errorDetails;
    }

    public boolean isError() {
        // An empty text with no setter called gives false.
        return mIsError || (mErrorText != null && !mErrorText.isEmpty());
    }

    public void setError() {
        mIsError = true;
    }

    public String getErrorUrl() {
        return mErrorUrl;
    }

    public void setErrorUrl(String url) {
        mErrorUrl = url;
    }
}
