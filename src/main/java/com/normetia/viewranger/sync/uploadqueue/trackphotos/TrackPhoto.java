/*
 * Holds one row of the local track-photo upload queue, mapped to database columns by the Cupboard
 * annotations, and converts it to the API photo model using the capture time read from the image's
 * EXIF data.
 */
package com.normetia.viewranger.sync.uploadqueue.trackphotos;

import androidx.exifinterface.media.ExifInterface;

import com.normetia.viewranger.network.api.models.DateApiModel;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import nl.qbusict.cupboard.annotation.Column;
import nl.qbusict.cupboard.annotation.Ignore;

public class TrackPhoto {

    @Ignore
    public static int version = 10;

    // auto increment Long for the local database
    public Long _id;

    @Column("track_poi_id")
    public int trackPoiId;

    @Column("uuid")
    public String uuid;

    @Column("filename")
    public String filename;

    @Column("photo_id")
    public String photoId;

    @Column("comment")
    public String comment;

    @Column("main")
    public int main;

    @Column("featured")
    public int featured;

    @Column("title")
    public String title;

    @Column("server_error_count")
    public int serverErrorCount;

    /**
     * Returns true only when a new random UUID was assigned, so the caller can tell the row
     * changed and needs saving.
     */
    public boolean createUuidIfMissing() {
        if (uuid == null)
        {
            uuid = UUID.randomUUID().toString();
            return true;
        }
        return false;
    }

    public long getTimeFromExif() {
        try {
            if (filename != null) {
                ExifInterface exifInterface = new ExifInterface(filename);
                String dateTimeAttribute = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                if (dateTimeAttribute != null)
                {
                    // This is the EXIF date-time layout; SimpleDateFormat parses it in the
                    // device's default time zone and getTime gives milliseconds since the epoch.
                    String dateFormat = "yyyy:MM:dd HH:mm:ss";
                    SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.ENGLISH);
                    Date date = sdf.parse(dateTimeAttribute);
                    return date.getTime();
                }
            }
        } catch (Exception ste) {
            // Unreadable file or date
        }
        // Zero is returned for a null filename, a missing DateTime tag, an unreadable file or text
        // that does not parse.
        return 0L;
    }

    public TrackMediaApiModel.UserMedia.UserPhotoApiModel asApiModel() {
        TrackMediaApiModel.UserMedia.UserPhotoApiModel apiModel = new TrackMediaApiModel.UserMedia.UserPhotoApiModel();
        // A photo without a server id gets "local:" plus its row id, e.g. _id 7 gives "local:7",
        // and TrackPhotosApiMerger matches on this id when it replaces entries.
        apiModel.id = photoId == null ? "local:" + _id : photoId;
        if (filename != null) {
            apiModel.photo = "file:/" + filename;
        }
        apiModel.title = title;
        apiModel.description = comment;
        DateApiModel dateApiModel = new DateApiModel(getTimeFromExif());
        apiModel.timeTaken = dateApiModel;
        apiModel.uuid = uuid;

        return apiModel;
    }
}
