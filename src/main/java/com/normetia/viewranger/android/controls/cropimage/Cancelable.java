package com.normetia.viewranger.android.controls.cropimage;

import java.util.concurrent.ExecutionException;

/**
 * Handle to a job that yields a T. requestCancel only asks to stop, so callers still block in
 * get() or await().
 */
public interface Cancelable <T> {

    /* requests cancel. For the canceling to actually happen, you must
     * wait for the job to finish using get() or await().
     * Returns true if cancel request was successful (i.e. the job hasn't
     * completed yet nor already been canceled).
     */
    boolean requestCancel();
    /* wait for the job to end for any reason (either successfully
     * or for any error) including user cancel.
     */
    void await() throws InterruptedException;
    /* Get the result of the job. If the job was canceled, it
     * would throw CancellationException
     */
    T get() throws InterruptedException, ExecutionException;
}
