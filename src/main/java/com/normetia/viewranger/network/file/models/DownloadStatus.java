package com.normetia.viewranger.network.file.models;

/**
 * The state of one download that its events share: the downloaded file once it has finished.
 */
public class DownloadStatus {
    private java.io.File file = null;

    public java.io.File getFile() {
        return file;
    }

    public void setFile(java.io.File file) {
        this.file = file;
    }
}
