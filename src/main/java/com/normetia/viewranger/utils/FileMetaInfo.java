package com.normetia.viewranger.utils;

/**
 * The path, size and last-modified time of a file, as FileHelper collects them to trim a cache.
 * Ordered oldest first.
 */
public class FileMetaInfo implements Comparable<FileMetaInfo> {

    private String absolutePath;
    private long lastModified;
    private long size;

    public String getAbsolutePath() {
        return absolutePath;
    }

    public void setAbsolutePath(String absolutePath) {
        this.absolutePath = absolutePath;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public int compareTo(FileMetaInfo other) {
        return lastModified < other.lastModified ? -1 : (lastModified == other.lastModified ? 0 : 1);
    }
}
