package com.normetia.viewranger.location;

import android.content.Context;

import com.normetia.viewranger.network.file.FileDownloadService;
import com.normetia.viewranger.network.file.models.DownloadEvent;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;

import java.io.File;

import rx.Subscriber;

public class VRGPSAltitudeCorrection extends GPSAltitudeCorrection {

    /**
     * A file found in any app folder is used only if it is exactly 2076480 bytes long. A file of
     * any other length is deleted, and when no file is found my_file_path is left as it was.
     */
    public VRGPSAltitudeCorrection(Context context) {
        // Does my altitude correction file exist?
        String fileSubPath = VRAppFolder.getConfigFileSubPath("GPSAltitude.DAT");
        File file = VRAppFolderManager.getInstance(context).getExistingFileInAnyFolder(fileSubPath);
        if (file != null) {
            // Is the file the correct size?
            if (file.length() == 2076480L) {
                // Set this file as my datafile
                my_file_path = file.getAbsolutePath();
            } else {
                // Delete the file it is invalid
                file.delete();
            }
        }
    }
    
    // Downloads the altitude correction file
    @Override
    protected void downloadFile() {

        // Download file to config folder
        VRAppFolder appFolder = VRAppFolderManager.getInstance().getMainDefault();
        // Without a main default folder there is nowhere to save the file, so nothing is
        // downloaded.
        if (appFolder == null)
            return;
        final String fileUrl = "https://maps.altitude-data.example/GPSAltitude.DAT";
        String localPath = appFolder.getConfigFolderPath() + "/GPSAltitude.DAT";
        // Errors and completion are ignored. Only the FINISHED event is acted on, and then the
        // same size check as in the constructor decides whether the file is used or deleted.
        FileDownloadService.loadFile(fileUrl, localPath).subscribe(new Subscriber<DownloadEvent>() {
            @Override
            public void onCompleted() { }

            @Override
            public void onError(Throwable throwable) { }

            @Override
            public void onNext(DownloadEvent downloadEvent) {
                // Use the downloaded file once download completes
                if (downloadEvent.getEvent() != DownloadEvent.Event.FINISHED)
                    return;
                File file = downloadEvent.getStatus().getFile();
                if (file == null)
                    return;
                // Is the file the correct size?
                if (file.length() == 2076480L) {
                    my_file_path = file.getAbsolutePath();
                } else {
                    // Delete the file it is invalid
                    file.delete();
                }
            }
        });
    }
}
