/*
 * Uploads queued track photos from TrackPhotosUploadDatabase, either for one track or, when
 * trackPoiId is null, for all tracks. execute reads the queue rows, builds one lazy observable
 * chain per photo whose track has a server id, and concatenates them so the photos upload one
 * after another once the result is subscribed. A final stage deletes photo files that no queue row
 * still refers to. Any counted error then becomes an ExposedException, and a retry job may be
 * scheduled. The counters and flags are written by the per-photo chains and read by the final
 * stages and by wantsReSchedule, so they hold meaningful values only after the returned observable
 * has run.
 */
package com.normetia.viewranger.sync.uploadqueue.trackphotos;

import android.database.Cursor;

import com.normetia.rxrunner.Task;
import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.TracksMediaService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.network.api.models.track.TrackMediaApiModel;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.ui.track_details.photo_selection.ImageSelectionActivity;
import com.normetia.viewranger.ui.utils.ImageUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class TrackPhotoUploadTask extends Task {

    /**
     * A null value selects every track, as set by the one-argument constructor.
     */
    private Integer trackPoiId;
    /**
     * Counts photo chains that reached the final map, whether or not they succeeded, and drives
     * the progress value.
     */
    private int uploadCount = 0;
    /**
     * Counts only failures that happened while the network was connected; offline failures set
     * notUploadedBecauseOffline instead.
     */
    int errorCount = 0;
    boolean notUploadedBecauseOffline = false;
    /**
     * Overwritten on each HTTP or socket-timeout failure; the completion stage falls back to a
     * generic message when it is still null.
     */
    String firstErrorMessage = null;
    /**
     * Passed straight into the queue query, so it decides which rows are selected.
     */
    boolean automatic = true;
    int photosSuccessfullyUploaded = 0;
    /**
     * Read only in the completion stage, so it must be set before the observable from execute is
     * subscribed.
     */
    boolean scheduleInCaseOfError = false;

    public TrackPhotoUploadTask(Integer trackPoiId, boolean automatic) {
        super("trackphoto-" + trackPoiId, 0);
        this.trackPoiId = trackPoiId;
        this.automatic = automatic;
    }

    public TrackPhotoUploadTask(boolean automatic) {
        super("trackphoto-all", 0);
        this.trackPoiId = null;
        this.automatic = automatic;
    }

    @Override
    public Observable<Boolean> execute() throws Exception {

        TrackPhotosUploadDatabase photosDatabase = TrackPhotosUploadDatabase.getInstance();

        Cursor cursor = photosDatabase.getCursorForNeedToUpload(trackPoiId, this.automatic);
        int photoCount = cursor.getCount();

        cursor.moveToFirst();

        // Tracks found missing or without a server id are remembered here, so later photos of the
        // same track are skipped without reloading it; their rows stay queued.
        Set<Integer> errorTracks = new HashSet<>();
        List<Observable<Boolean>> observables = new ArrayList<>();

        while (!cursor.isAfterLast())
        {
            final TrackPhoto photo = photosDatabase.getPhotoFromCursor(cursor);

            if (!errorTracks.contains(photo.trackPoiId))
            {
                VRTrack track = TrackStorage.getInstance().loadTrackBlocking(photo.trackPoiId);
                if (track==null || track.getServerId()==null)
                {
                    errorTracks.add(photo.trackPoiId);
                }
                else
                {
                    final String trackeServerId = track.getServerId();
                    // Building the chain does no work yet; it runs only when concat subscribes to
                    // it.
                    Observable<Boolean> upload = getUploadObservable(trackeServerId, photo, track);
                    observables.add(upload);
                }
            }
            cursor.moveToNext();
        }
        cursor.close();

        // With no uploadable photo, null is returned before progress limits are set or any cleanup
        // runs.
        if (observables.isEmpty()) {
            return null;
        }

        // The extra step covers the file cleanup, e.g. 3 photos give limits 0 to 4: the per-photo
        // maps move progress to 3 and the cleanup stage moves it to 4.
        setProgressLimits(0, observables.size()+1);

        // concat subscribes to each photo chain only after the previous one completes, and
        // lastOrDefault reduces the results to one value whose content the next map ignores;
        // cleanup then runs on the disk scheduler.
        Observable<Boolean> result = Observable.concat(observables).lastOrDefault(true).observeOn(VRSchedulers.disk()).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean lastUploadComplete) {
                updateProgress(TrackPhotoUploadTask.this,uploadCount,null);
                deletePhotoFiles();
                updateProgress(TrackPhotoUploadTask.this,uploadCount+1,null);
                return true;
            }
        }).map(new Func1<Boolean, Boolean>() {
            @Override
            public Boolean call(Boolean updateSuccess) {
                // Errors take priority over the offline flag; when both occur, the retry job is
                // still scheduled here before the exception is thrown.
                if (errorCount>0) // handleCompletion
                {
                    String error = firstErrorMessage;
                    if (error==null)
                        error = VRApplication.getAppContext().getString(R.string.errorcontent_unknownError);
                    if (scheduleInCaseOfError) {
                        TrackPhotosUploader.getInstance().scheduleJob(VRApplication.getAppContext());
                    }
                    Exception exception = new ExposedException(error);
                    throw Exceptions.propagate(exception);
                }
                else if (notUploadedBecauseOffline && scheduleInCaseOfError)
                {
                    TrackPhotosUploader.getInstance().scheduleJob(VRApplication.getAppContext());
                }
                return updateSuccess;
            }
        }
        );
        return result;
    }

    private Observable<Boolean> getUploadObservable(final String trackeServerId, final TrackPhoto photo, final VRTrack track) {
        // Starting from just(null) defers the title update and user lookup until subscription; a
        // cancelled task passes null on, which the next stage turns into a skipped photo.
        return Observable.just(null).flatMap(new Func1<Object, Observable<User>>() {
            @Override
            public Observable<User> call(Object o) {
                title = VRApplication.getAppContext().getString(R.string.upload_uploading_named_track_photo).replace("%@", track.getName());
                updateProgress(TrackPhotoUploadTask.this,uploadCount,null);

                if (isCancelled())
                    return Observable.just(null);

                // The user is looked up for every photo (cache first, then network) only to read
                // the upload size limits.
                return UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK);
            }
        }).observeOn(VRSchedulers.cpu()).flatMap(new Func1<User, Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel>>() {
            @Override
            public Observable<TrackMediaApiModel.UserMedia.UserPhotoApiModel> call(User user) {
                if (isCancelled()) {
                    return Observable.just(null);
                }

                File localPhoto = new File(photo.filename);
                // A vanished source file also removes its queue row; the photo still counts toward
                // uploadCount but not as a success.
                if (!localPhoto.exists())
                {
                    TrackPhotosUploadDatabase.getInstance().delete(photo._id);
                    return Observable.just(null);
                }

                File compressedTempFile;
                // These bounds are used unless the user record carries its own maximum image size.
                int maxWidth=1024, maxHeight=1024;
                try {
                    // The temp file prefix is the MD5 of the source path; if creating it or
                    // reading the user's limits throws, the photo is skipped without counting an
                    // error.
                    compressedTempFile = File.createTempFile(VRMD5.getMD5(photo.filename),"trackphoto");

                    if (user != null)
                    {
                        User.MaxImageUploadSizePx maxImageUploadSizePx = user.maxImageUploadSizePx;
                        if (maxImageUploadSizePx != null)
                        {
                            maxWidth = maxImageUploadSizePx.maxWidth;
                            maxHeight = maxImageUploadSizePx.maxHeight;
                        }
                    }
                } catch (Exception e) {
                    return Observable.just(null);
                }

                boolean fileScaled = ImageUtils.compressImageFile(new File(photo.filename),compressedTempFile, maxWidth, maxHeight, 4500000,80);
                if (fileScaled)
                {
                    if (isCancelled()) {
                        return Observable.just(null);
                    }
                    long timeFromExif = photo.getTimeFromExif();
                    // Offline at upload time only sets the flag, so the photo stays queued and the
                    // task asks for a reschedule.
                    if (MiscUtils.isNetworkConnected()) {
                        return TracksMediaService.getService().uploadTrackPhoto(trackeServerId, photo, timeFromExif, compressedTempFile);
                    }
                    else
                    {
                        notUploadedBecauseOffline = true;
                    }
                }
                return Observable.just(null);
            }
        }).onErrorReturn(new Func1<Throwable, TrackMediaApiModel.UserMedia.UserPhotoApiModel>() {
            @Override
            public TrackMediaApiModel.UserMedia.UserPhotoApiModel call(Throwable throwable) {
                if (MiscUtils.isNetworkConnected()) {
                    errorCount++;
                    if (throwable instanceof HttpException || throwable instanceof SocketTimeoutException) {
                        firstErrorMessage = VRApplication.getAppContext().getString(R.string.errortitle_VRDataResponseErrorCode_ServerError) + " " + throwable.toString();
                        photo.serverErrorCount ++;
                        TrackPhotosUploadDatabase.getInstance().saveToDatabase(photo);
                    }
                }
                else
                {
                    notUploadedBecauseOffline = true;
                }

                return null;
            }
        }).map(new Func1<TrackMediaApiModel.UserMedia.UserPhotoApiModel, Boolean>() {
            @Override
            public Boolean call(TrackMediaApiModel.UserMedia.UserPhotoApiModel userPhotoApiModel) {
                // Runs for every photo, including skipped and failed ones, so progress advances by
                // one per photo.
                uploadCount++;
                title = VRApplication.getAppContext().getString(R.string.upload_uploading_named_track_photo).replace("%@", track.getName());
                updateProgress(TrackPhotoUploadTask.this,uploadCount,null);

                // Only a returned API model counts as success: the queue row is deleted and the
                // uploader is told, which gives deletePhotoFiles a reason to run.
                if (userPhotoApiModel!=null)
                {
                    TrackPhotosUploadDatabase.getInstance().delete(photo._id);
                    TrackPhotosUploader.getInstance().onPhotoUploaded(photo, userPhotoApiModel);

                    photosSuccessfullyUploaded++;
                    return true;
                }
                else
                {
                    return false;
                }
            }
        });
    }

    @Override
    public boolean wantsReSchedule() {
        // JobSchedulerService passes this to jobFinished, so being offline or any counted error
        // makes the scheduler retry the job.
        return notUploadedBecauseOffline || errorCount>0;
    }

    public void setScheduleInCaseOfError(boolean scheduleInCaseOfError) {
        this.scheduleInCaseOfError = scheduleInCaseOfError;
    }

    private void deletePhotoFiles() {

        // Files are left alone unless at least one photo uploaded in this run.
        if (photosSuccessfullyUploaded==0)
            return;

        File[] fileList = ImageSelectionActivity.Companion.getPhotoFolder(VRApplication.getAppContext()).listFiles();
        if (fileList!=null)
        {
            for (File photo : fileList) {
                if (photo.isFile())
                {
                    String photoName = photo.getName();
                    // Scaled copies are matched by their base name, e.g. "a.jpg.scaled" is checked
                    // as "a.jpg".
                    if (photoName.endsWith(".scaled"))
                    {
                        photoName = photoName.substring(0, photoName.length()-".scaled".length());
                    }

                    Cursor cursor = null;
                    try
                    {
                        cursor = TrackPhotosUploadDatabase.getInstance().getCursorForFilenameEndsWith(photoName);

                        int photoCount = cursor.getCount();
                        // A file is deleted only when no queue row's filename ends with its name,
                        // so photos still waiting to upload keep their files.
                        if (photoCount==0)
                        {
                            photo.delete();
                        }
                    }
                    finally
                    {
                        if (cursor!=null)
                        {
                            cursor.close();
                        }
                    }

                }
            }
        }
    }


}
