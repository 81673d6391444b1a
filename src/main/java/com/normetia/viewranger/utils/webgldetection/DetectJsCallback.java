/*
 * Turns the string returned by a WebView JavaScript evaluation into a WebGLSupportLevel. It emits
 * that level once on a PublishSubject, completes the subject, then tells the listener detection
 * has finished.
 */
package com.normetia.viewranger.utils.webgldetection;

import android.webkit.ValueCallback;

import rx.subjects.PublishSubject;

class DetectJsCallback implements ValueCallback<String> {

    private final PublishSubject<WebGLSupportLevel> mResult;
    private final OnFinishListener mFinishListener;

    DetectJsCallback(PublishSubject<WebGLSupportLevel> result, OnFinishListener finishListener) {
        mResult = result;
        mFinishListener = finishListener;
    }

    @Override
    public void onReceiveValue(String value) {
        // A null value or any string other than "1", "0" or "-1" leaves the result as UNKNOWN.
        WebGLSupportLevel result = WebGLSupportLevel.UNKNOWN; // error
        if (value != null) {
            switch (value) {
                case "1":
                    result = WebGLSupportLevel.SUPPORTED;
                    break;
                case "0":
                    result = WebGLSupportLevel.SUPPORTED_DISABLED;
                    break;
                case "-1":
                    result = WebGLSupportLevel.NOT_SUPPORTED;
                    break;
                default:
                    break;
            }
        }
        // The value is sent before completion so subscribers receive it, and the listener runs
        // only after the subject is done.
        mResult.onNext(result);
        mResult.onCompleted();
        mFinishListener.finishedJsDetection();
    }
}
