package com.normetia.viewranger.network.compatibility;

import android.os.AsyncTask;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRStringTable;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/*
 * Waits for a web request in the background and passes the response back to the caller through a callback.
 *
 */
public class AsyncRequest {

    Future<VRWebServiceResponse> request;
    AsyncTask<Integer, Integer, Integer> task = null;

    /**
     * Waits on the future in an AsyncTask and hands the handler one non-null response, turning any
     * failure or cancellation into an error response.
     */
    public AsyncRequest(final Future<VRWebServiceResponse> request, final WebCallResultHandler handler) {
        this.request = request;
        task = new AsyncTask<Integer, Integer, Integer>() {

            VRWebServiceResponse myResponse = null;
            String errorText = null;
            private boolean sentResultOnce = false;

            @Override
            protected Integer doInBackground(Integer... arg0) {
                try {
                    // Blocks this background thread until the request ends; each caught failure
                    // leaves myResponse null and sets errorText.
                    myResponse = request.get();
                } catch (CancellationException e) {
                    errorText = "cancelled";
                    VRDebug.logException(e);
                } catch (InterruptedException e) {
                    errorText = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                    VRDebug.logException(e);
                } catch (ExecutionException e) {
                    errorText = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                    VRDebug.logException(e);
                }
                // Called from doInBackground, so the handler runs on the background thread.
                sendResultToHandler(myResponse, errorText);
                return 0;
            }

            // If the task is cancelled, this becomes the delivery path; the once-only flag keeps
            // both paths from reaching the handler.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                if (errorText == null) {
                    errorText = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
                }
                sendResultToHandler(null, errorText);
            }

            private void sendResultToHandler(VRWebServiceResponse result, String errorText) {
                // With no request, the handler is never called.
                if (request == null)
                    return;
                // the result is delivered only once
                if (sentResultOnce)
                    return;
                sentResultOnce = true;
                if (result == null) {
                    //create a new result. Make sure we have an error text.
                    result = new VRWebServiceResponse(-1);
                    result.setError();
                    result.setErrorText(errorText);
                }

                // A server response flagged as error but without text gets the generic failure
                // text, so handlers always have one to show.
                if (result.isError() && result.getErrorText() == null) {
                    String errorTextToSet = errorText == null ? VRStringTable.loadResourceString(R.string.error_internet_communication_failed) : errorText;
                    result.setErrorText(errorTextToSet);
                }

                if (handler != null) {
                    handler.onResultFromBackThread(result);
                }
            }
        };
    }

    public void start() {
        // An AsyncTask runs only once; a second start() throws IllegalStateException.
        task.execute(0);
    }

    public interface WebCallResultHandler {
        /**
         * Usually called on a background thread. It's the responsibility of the caller to call on whatever thread is appropriate
         * for subsequent use of the result, (typically, back on the UI thread).
         */
        public void onResultFromBackThread(VRWebServiceResponse result);
    }

}
