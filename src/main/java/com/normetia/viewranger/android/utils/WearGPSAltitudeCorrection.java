package com.normetia.viewranger.android.utils;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.location.GPSAltitudeCorrection;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.wearcommunication.requests.FileWearRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import rx.functions.Action1;

/**
 * The GPS altitude correction of the watch. Its correction file (GPSAltitude.DAT) is asked from
 * the phone over the data layer the first time a correction is needed, and kept in the watch's
 * files folder.
 */
public class WearGPSAltitudeCorrection extends GPSAltitudeCorrection {

    private static final String FILE_NAME = "GPSAltitude.DAT";
    private static final long FILE_LENGTH = 2076480L;

    public WearGPSAltitudeCorrection() {
        File file = getLocalFile();
        if (file.exists()) {
            if (file.length() == FILE_LENGTH) {
                my_file_path = file.getAbsolutePath();
            } else {
                file.delete();
            }
        }
    }

    private static File getLocalFile() {
        return new File(VRApplication.getAppContext().getFilesDir(), FILE_NAME);
    }

    @Override
    protected void downloadFile() {
        FileWearRequest request = new FileWearRequest(VRAppFolder.getConfigFileSubPath(FILE_NAME));
        VRApplication.getApp().getRequestHandler().sendRequest(request);
        request.getObservable().subscribe(new Action1<FileWearRequest.FilePayload>() {
            @Override
            public void call(FileWearRequest.FilePayload payload) {
                byte[] data = payload != null ? payload.getFileContent() : null;
                // A missing or wrong-sized file from the phone is not kept.
                if (data == null || data.length != FILE_LENGTH) {
                    return;
                }
                File file = getLocalFile();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                    return;
                }
                my_file_path = file.getAbsolutePath();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
            }
        });
    }
}
