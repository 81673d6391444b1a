/*
 * Callback run by DetectJsCallback after its detection result is published.
 */
package com.normetia.viewranger.utils.webgldetection;

interface OnFinishListener {

    void finishedJsDetection();

}
