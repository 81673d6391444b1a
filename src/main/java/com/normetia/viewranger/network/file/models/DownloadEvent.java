/*
 * Pairs a stage from the Event enum with the DownloadStatus it describes; FileDownloadService
 * emits several events that share one status object.
 */
package com.normetia.viewranger.network.file.models;

public class DownloadEvent {
    private Event event = Event.NONE;
    private DownloadStatus status = null;

    public enum Event {
        NONE,
        STARTED,
        CONNECTED,
        PROGRESS,
        FINISHED
    }

    public DownloadEvent(Event event, DownloadStatus status) {
        this.event = event;
        this.status = status;
    }

    public Event getEvent() {
        return event;
    }

    public DownloadStatus getStatus() {
        return status;
    }
}
