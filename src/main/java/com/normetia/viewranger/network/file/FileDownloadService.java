/*
 * Downloads a URL over HTTP into a local file and reports each stage as a DownloadEvent on an
 * RxJava Observable. Each subscription runs one whole transfer. It emits STARTED, then CONNECTED
 * once a 200 response arrives, and streams the body into a sibling ".DOWNLOAD" file. It then
 * renames that file onto the target and emits FINISHED. All subscriptions run on one lazily
 * created single-thread scheduler, so downloads run one at a time.
 */
package com.normetia.viewranger.network.file;

import com.normetia.viewranger.network.file.models.DownloadEvent;
import com.normetia.viewranger.network.file.models.DownloadStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class FileDownloadService {
    private static Scheduler sScheduler = null;

    /**
     * The Observable is cold, so each subscriber starts its own download. The stream ends in
     * onError if the target already exists, if the status is not 200, or on any IOException.
     */
    public static Observable<DownloadEvent> loadFile(final String url, final String filePath) {
        return Observable.create(new Observable.OnSubscribe<DownloadEvent>() {
            @Override
            public void call(Subscriber<? super DownloadEvent> subscriber) {
                DownloadStatus downloadStatus = new DownloadStatus();
                subscriber.onNext(new DownloadEvent(DownloadEvent.Event.STARTED, downloadStatus));

                // A temp file left over from an earlier run is deleted first, so writing always
                // starts from an empty file.
                File tempFile = new File(filePath + ".DOWNLOAD");
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                File file = new File(filePath);
                // STARTED has already been emitted by this point, so a subscriber can see STARTED
                // followed by an error without ever seeing CONNECTED.
                if (file.exists()) {
                    subscriber.onError(new Exception("file already exists"));
                    return;
                }

                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }

                final int bufferSize = 4096;
                byte[] buffer = new byte[bufferSize];

                int bytesRead;

                try {
                    URL myUrl = new URL(url);

                    HttpURLConnection conection = (HttpURLConnection) myUrl.openConnection();

                    conection.setInstanceFollowRedirects(true);

                    // Starts the query
                    conection.setReadTimeout(10000 /* milliseconds */);
                    conection.setConnectTimeout(15000 /* milliseconds */);
                    conection.setRequestMethod("GET");
                    conection.setDoInput(true);
                    conection.connect();

                    int responseCode = conection.getResponseCode();
                    // Only exactly 200 passes, so 206 also fails. Redirects are followed by the
                    // connection, so a 301 that leads to a 200 passes.
                    if (responseCode != 200) {
                        subscriber.onError(new Exception("wrong response code: " + responseCode));
                        return;
                    }

                    InputStream inputStream = conection.getInputStream();

                    subscriber.onNext(new DownloadEvent(DownloadEvent.Event.CONNECTED, downloadStatus));

                    OutputStream output = new FileOutputStream(tempFile);
                    // Copies chunks of up to 4096 bytes until read returns -1. A 10000-byte body
                    // takes reads of 4096, 4096 and 1808 bytes.
                    while ((bytesRead = inputStream.read(buffer, 0, bufferSize)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.close();

                    // The target name only appears after the body is fully written, so a partial
                    // download never sits under filePath.
                    tempFile.renameTo(file);

                    downloadStatus.setFile(file);
                    subscriber.onNext(new DownloadEvent(DownloadEvent.Event.FINISHED, downloadStatus));
                    subscriber.onCompleted();

                } catch (IOException e) {
                    e.printStackTrace();
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    subscriber.onError(e);
                }
            }
        })
                .subscribeOn(getScheduler());
    }

    private static Scheduler getScheduler() {
        if (sScheduler == null) {
            // A pool of one thread runs the queued download subscriptions one after another.
            ExecutorService executorService = Executors.newFixedThreadPool(1);
            sScheduler = Schedulers.from(executorService);
        }
        return sScheduler;
    }
}
