/*
 * Keeps one shared buddy list in memory, persists it to a binary file in the app's main folder,
 * and exchanges positions with the buddy beacon web service through HttpBuddyService. Outgoing
 * updates and position requests go through submitUpdateViaHttp or pollForBuddyViaHTTP, and both
 * pass successful responses to updateBuddyList, which updates matching buddies by name and
 * notifies beacon listeners. The two periodic flags control a lazily created BuddySendQueue and,
 * through updateService, the background report service. Three PublishSubjects emit the manager
 * itself when send state, receive state or the list changes. Most list methods expect
 * loadBeaconList to have run first, because mBuddyList starts out null.
 */
package com.normetia.viewranger.buddybeacon;

import android.content.Context;

import com.normetia.util.VRDebug;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpBuddyService;
import com.normetia.viewranger.overlay.VRBeaconListeners;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.FileUtils;
import com.normetia.viewranger.utils.GPSCheckHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class BuddyManager {

    /**
     * Created on the first getInstance call and never cleared by this class, so every caller
     * shares one list and one send queue.
     */
    private static BuddyManager sInstance;

    public static BuddyManager getInstance() {
        if (sInstance == null) {
            sInstance = new BuddyManager();
        }
        return sInstance;
    }

    /**
     * asObservable hides the subject, so callers can subscribe but cannot emit. It fires when
     * receive state changes: on reset, on a change to requesting mode, and through
     * triggerBuddyReceiveObservable.
     */
    public Observable<BuddyManager> getBuddyReceiveObservable() {
        return mBuddyReceiveObservable.asObservable();
    }

    public Observable<BuddyManager> getBuddySendObservable() {
        return mBuddySendObservable.asObservable();
    }

    /**
     * Hashes the pin, then the name, into an eight-digit decimal string. A null pin returns null
     * and a null name is treated as empty. The modulus before each multiply keeps the running int
     * well below overflow for ordinary characters.
     */
    public static String getEncodedPin(String name, String pin1) {
        int encodedPin = 0;
        if (pin1 == null) {
            return null;
        }
        int pinLen = pin1.length();
        int nameLen = name == null ? 0 : name.length();
        for (int i = 0; i < pinLen; i++) {
            // Example: pin "1" (char 49) and no name gives ((0 + 49*17) % 1000000 + (19 + 49)) *
            // 23 = (833 + 68) * 23 = 20723.
            encodedPin = ((encodedPin + pin1.charAt(i) * 17) % 1000000 + (19 + pin1.charAt(i))) * 23;
        }
        for (int i = 0; i < nameLen; i++) {
            encodedPin = ((encodedPin + name.charAt(i) * 173 - 28) % 10000000 + name.charAt(i)) * 29 - name.charAt(i) * 7;
        }

        // Continuing the example, 20723 is under 100000000 and stays as it is, then it is padded
        // below to "00020723".
        encodedPin %= 100000000;

        // The US locale gives ASCII digits on any device, and the minimum of eight digits with
        // grouping off yields a fixed-width string with no separators.
        NumberFormat nf = NumberFormat.getIntegerInstance(Locale.US);
        nf.setMinimumIntegerDigits(8);
        nf.setGroupingUsed(false);

        return nf.format(encodedPin);
    }

    /**
     * Returns null on success or when there is nothing to send, otherwise an error text for
     * display. It blocks the calling thread until the service answers.
     */
    private String submitUpdateViaHttp(double latitude, double longitude, double altitude, int heading, double speed,
            long timeStamp, String encodedPin, boolean sendMyPosition, boolean sendBuddyList) {
        String errorDescription = null;
        if (!sendMyPosition && !sendBuddyList) {
            return null;
        }
        // Holding the lock makes concurrent submissions run one at a time, so their responses are
        // not applied to the buddy list in an interleaved way.
        synchronized (mNetworkSync) {
            try {
                HttpBuddyService buddyService = HttpBuddyService.getInstance();
                // The pin is passed only when sending our own position and the buddy list only
                // when requesting positions, so one call can do either job or both.
                Future<VRWebServiceResponse> responseFuture = buddyService.makeSubmitBuddyBeaconRequest(latitude, longitude, altitude, heading, speed, timeStamp, sendMyPosition ? encodedPin : null, sendBuddyList ? mBuddyList : null, true);
                VRWebServiceResponse webResponse = responseFuture.get();
                if (webResponse.isError()) {
                    errorDescription = webResponse.getErrorText();
                } else {
                    // On success the returned positions are written into the matching buddies in
                    // mBuddyList.
                    updateBuddyList(webResponse.getBuddyUpdateList());
                }
            } catch (CancellationException | InterruptedException | ExecutionException e) {
                // Cancellation, interruption and execution failures are all reported to the caller
                // as the same communication error string.
                VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + e.toString());
                errorDescription = VRStringTable
                        .loadResourceString(R.string.error_internet_communication_failed);
            }
        }
        return errorDescription;
    }

    /**
     * Requests the position of one buddy. Zeroed position fields and a null pin mean none of our
     * own position is submitted. Unlike submitUpdateViaHttp, it does not take mNetworkSync.
     */
    private String pollForBuddyViaHTTP(VRBuddy buddy) {
        String error = null;
        ArrayList<VRBuddy> updateList = new ArrayList<VRBuddy>(1);
        updateList.add(buddy);
        Future<VRWebServiceResponse> responseFuture = HttpBuddyService.getInstance().makeSubmitBuddyBeaconRequest(0, 0,
                0, 0, 0, 0, null, updateList, false);
        try {
            VRWebServiceResponse webResponse = responseFuture.get();
            if (webResponse.isError()) {
                error = webResponse.getErrorText();
            } else {
                updateBuddyList(webResponse.getBuddyUpdateList());
            }
        } catch (CancellationException | InterruptedException | ExecutionException e) {
            VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + e.toString());
            error = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
        }
        return error;
    }

    /**
     * Applies each update by name, then notifies every buddy listener once. A null list changes
     * nothing and notifies no one, while an empty list still notifies.
     */
    protected void updateBuddyList(Vector<BuddyUpdate> updateList) {
        if (updateList != null) {
            for (int i = 0; i < updateList.size(); i++) {
                BuddyUpdate buddyUpdate = updateList.elementAt(i);
                updateBuddy(buddyUpdate.getName(), buddyUpdate.getLat(), buddyUpdate.getLon(), buddyUpdate.getTimestamp(),
                        buddyUpdate.getAlt(), buddyUpdate.getSpd(), buddyUpdate.getHdg());
            }

            // Notify updates in buddy positions from the service call
            for (VRBeaconListeners.VRBuddyListener someListener : VRBeaconListeners.getInstance().getBuddyListeners()) {
                someListener.buddiesUpdated();
            }
        }
    }

    /**
     * Does nothing unless the device has GPS hardware and location permission. When periodic
     * reporting is on, the queue is processed first with reporting only, and then this position is
     * sent with the current system time.
     */
    public String sendBeaconReportNow(VRGPSPosition position) {
        if (GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext())
                && GPSCheckHelper.checkLocationPermissionStatus(VRApplication.getAppContext(), false)) {
            String encodedPin = UserSettings.getInstance().getBuddyBeaconEncodedPin();
            if (isPeriodicReportingPosition() && mSendQueue != null) {
                mSendQueue.processIfRequired(true, false);
            }
            return submitUpdateViaHttp(position.latitude(), position.longitude(), VRGPSHolder.getGPSAltitude(position),
                    (int) position.heading(), position.speedInKph(), VRGpsCoordinate.getSystemTimeNanos(), encodedPin,
                    true, false);
        } else {
            // This fixed text stands in for the service error, so callers see the failure the same
            // way as a network error.
            return "no location permission";
        }
    }

    /**
     * Sends a map point as a position, with x as latitude and y as longitude. A plain point
     * carries no altitude, heading or speed, so NaN, -1 and 0 are passed. There is no GPS or
     * permission check here.
     */
    public String sendBeaconReportNow(VRDoublePoint position) {
        String encodedPin = UserSettings.getInstance().getBuddyBeaconEncodedPin();
        if (isPeriodicReportingPosition() && mSendQueue != null) {
            mSendQueue.processIfRequired(true, false);
        }
        return submitUpdateViaHttp(position.x, position.y, Double.NaN, -1, 0, VRGpsCoordinate.getSystemTimeNanos(), encodedPin, true, false);
    }

    /**
     * Requests positions for the enabled buddies in mBuddyList without sending our own position or
     * pin.
     */
    public String updateEnabledBuddiesNow() {
        return submitUpdateViaHttp(0, 0, Double.NaN, -1, 0, System.nanoTime(), null, false, true);
    }

    // Buddies
    private BuddySendQueue mSendQueue = null;

    private boolean mPeriodicReportPosition = false;

    private boolean mPeriodicRequestBuddyPositions = false;

    private boolean buddyListLoaded = false;

    /**
     * Null until loadBeaconList succeeds or a buddy is added, save or removal runs. Some readers
     * create it on demand and some return null while it is null.
     */
    private Vector<VRBuddy> mBuddyList = null;

    private PublishSubject<BuddyManager> mBuddySendObservable = PublishSubject.create();
    private PublishSubject<BuddyManager> mBuddyReceiveObservable = PublishSubject.create();
    /**
     * Emits after the list changes by add, remove or load.
     */
    private PublishSubject<BuddyManager> mBuddyListObservable = PublishSubject.create();

    /**
     * Set when a single buddy is polled on demand, and cleared by resetPeriodicRequestState.
     */
    private boolean mBeaconLocateNowRequested = false;
    private final Object mNetworkSync = new Object();

    /**
     * A null coordinate completes at once with true and queues nothing. Otherwise the queue
     * decides whether to send, and also requests buddy positions when periodic requesting is on.
     */
    public Observable<Boolean> sendNewPosition(VRGpsCoordinate coordinate) {
        if (coordinate == null) {
            return Observable.just(true);
        }
        if (mSendQueue == null) { mSendQueue = new BuddySendQueue(); }
        return mSendQueue.sendNewPosition(coordinate, isPeriodicRequestingBuddyPositions());
    }

    public BuddySendQueue getSendQueue() {
        if (mSendQueue == null) { mSendQueue = new BuddySendQueue(); }
        return mSendQueue;
    }

    /**
     *
     * @return true if anything was sent
     */
    public boolean processIfRequired() {
        // The queue is only created or touched when at least one periodic mode is active, and each
        // flag is passed through unchanged.
        if (isPeriodicReportingPosition() || isPeriodicRequestingBuddyPositions()) {
            return getSendQueue().processIfRequired(isPeriodicReportingPosition(),
                    isPeriodicRequestingBuddyPositions());
        } else {
            return false;
        }
    }

    protected void triggerBuddySendObservable() {
        mBuddySendObservable.onNext(this);
    }

    protected void triggerBuddyReceiveObservable() {
        mBuddyReceiveObservable.onNext(this);
    }

    /**
     * Returns 0 when no periodic request has run yet, because the queue does not exist.
     */
    public long lastPeriodicRequestSucceededTime() {
        if (mSendQueue == null) {
            return 0;
        }
        return mSendQueue.mLastPeriodicRequestSuceededTime;
    }

    public VRGpsCoordinate mostRecentSentPosition() {
        if (mSendQueue == null) { return null; }
        return mSendQueue.mMostRecentSuccessfulSentPosition;
    }

    public long mostRecentSentPositionTimestamp() {
        VRGpsCoordinate coordinate = mostRecentSentPosition();
        return coordinate != null ? coordinate.getTimeOfFixMilliseconds() : 0;
    }

    public boolean isPeriodicUpdating() {
        return mSendQueue == null ? false : mSendQueue.mIsPeriodicUpdating;
    }

    public boolean isBuddyLocateNowRequested() {
        return mBeaconLocateNowRequested;
    }

    /**
     * Clears the queue's periodic state and pending items and the locate-now flag, then notifies
     * receive observers. Both mode setters call it before they change a flag.
     */
    public void resetPeriodicRequestState() {
        if (mSendQueue != null) {
            mSendQueue.mIsPeriodicUpdating = false;
            mSendQueue.mLastPeriodicRequestSuceededTime = 0;
            mSendQueue.clear();
        }
        mBeaconLocateNowRequested = false;
        mBuddyReceiveObservable.onNext(this);
    }

    public boolean isPeriodicReportingPosition() {
        return mPeriodicReportPosition;
    }

    public boolean isPeriodicRequestingBuddyPositions() {
        return mPeriodicRequestBuddyPositions;
    }

    /**
     * Silently ignored without GPS hardware or location permission. The flag is set before
     * updateService because that method reads the flag to decide whether to start or stop the
     * report service. Listeners and send observers hear of the change afterwards, and GPS is
     * auto-started only when turning on.
     */
    public void setPeriodicPositionReporting(boolean active) {
        if (GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext())
                && GPSCheckHelper.checkLocationPermissionStatus(VRApplication.getAppContext(), true)) {
            resetPeriodicRequestState();

            mPeriodicReportPosition = active;
            UserSettings.getInstance().setBuddyBeaconReportingActive(active);

            updateService(VRApplication.getAppContext());
            for (VRBeaconListeners.VRBeaconReportingListener someListener : VRBeaconListeners.getInstance().getReportingListeners()) {
                someListener.onReportingStateChanged(active);
            }
            mBuddySendObservable.onNext(this);
            if (active) { VRLocationProvider.getGpsInstance().doAutoStart(); }
        }
    }

    /**
     * No permission check is made here. The order follows the reporting setter: reset, set the
     * flag, update the service, notify.
     */
    public void setPeriodicBuddyPositionRequesting(boolean b) {
        resetPeriodicRequestState();

        mPeriodicRequestBuddyPositions = b;

        updateService(VRApplication.getAppContext());
        mBuddyReceiveObservable.onNext(this);
    }

    /**
     * The pin is encoded with getEncodedPin unless the caller says it is already encoded. The
     * buddy is enabled and given type 0.
     */
    public void userAddBuddy(String name, String pin, boolean pinEncoded) {
        final VRBuddy buddy = new VRBuddy();
        buddy.setName(name);
        buddy.setPin(!pinEncoded ? getEncodedPin(name, pin) : pin);
        buddy.setOn(true);
        buddy.setType(0);

        if (mBuddyList == null) {
            mBuddyList = new Vector<VRBuddy>();
        }
        mBuddyList.add(buddy);
        // The buddy is already in the list when its slot is chosen, so the scan sees the whole
        // list. It gets the lowest free number from 1 to 21.
        buddy.setNumberInList(findMinAvailableNumberInList());
        buddy.getIconName(); // calculate the index now and save it in file

        // Saving runs on a new thread so the caller does not wait for file I/O. save reads the
        // shared list when the thread runs.
        new Thread() {
            @Override
            public void run() {
                save();
            }
        }.start();

        mBuddyListObservable.onNext(this);
    }

    /**
     * Scans a copy of the list for the smallest number from 1 to 21 that no buddy uses. Example:
     * numbers {1, 2, 4} give 3. If all 21 are taken, it returns the list size.
     */
    synchronized private int findMinAvailableNumberInList() {
        List<VRBuddy> buddies = new ArrayList<VRBuddy>();
        if (mBuddyList != null) {
            buddies.addAll(mBuddyList);
        }

        for (int buddyListIndex = 1; buddyListIndex <= 21; buddyListIndex++) {
            boolean added = false;
            for (VRBuddy buddy : buddies) {
                if (buddy.getNumberInList() == buddyListIndex) {
                    added = true;
                    break;
                }
            }
            if (!added) {
                return buddyListIndex;
            }
        }
        return buddies.size();
    }

    /**
     * Adds a buddy from the service unless one with the same name exists. The name check is
     * case-sensitive here, while getBuddyForName ignores case. The pin is stored exactly as given,
     * and list observers are notified even when nothing was added.
     */
    public void syncAddBuddy(String name, String pin) {
        if (name == null) {
            return;
        }

        if (mBuddyList == null) {
            mBuddyList = new Vector<VRBuddy>();
        }

        boolean found = false;
        for (int i = 0; !found && i < mBuddyList.size(); i++) {
            found = name.equals(mBuddyList.elementAt(i).getName());
        }
        if (!found) {
            final VRBuddy buddy = new VRBuddy();
            buddy.setName(name);
            buddy.setPin(pin);
            buddy.setOn(true);
            buddy.setType(0);

            mBuddyList.add(buddy);
            // Unlike userAddBuddy, the number here is the new list size, not the lowest free slot.
            buddy.setNumberInList(mBuddyList.size());
            buddy.getIconName(); // calculate the index now and save it in file

            new Thread() {
                @Override
                public void run() {
                    save();
                }
            }.start();
        }
        mBuddyListObservable.onNext(this);
    }

    /**
     * The file is rewritten and observers notified even when the buddy was not in the list.
     */
    public void removeBuddy(VRBuddy buddy) {
        if (mBuddyList != null) {
            mBuddyList.remove(buddy);
        }
        new Thread() {
            @Override
            public void run() {
                save();
            }
        }.start();
        mBuddyListObservable.onNext(this);
    }

    /**
     * Builds the bounding rectangle of the latest points of enabled buddies with valid locations.
     * The list must already exist, and an empty result is the zero rectangle.
     */
    public VRRectangle getBoundsOfEnabledAndValid() {
        VRRectangle ret = new VRRectangle();
        VRBuddy b, any = null;
        for (int i = 0; i < mBuddyList.size(); i++) {
            b = mBuddyList.elementAt(i);
            if (!b.isOn() || !b.isLocationValid())
                continue;

            VRIntegerPoint p = b.getLastPoint(0);
            // The first qualifying point seeds a zero-size rectangle, and each later point expands
            // it.
            if (ret.isRectZero()) {
                ret.setRect(p.x, p.y, p.x, p.y);
            } else
                ret.expandToContain(p);

            if (any == null)
                any = b;
        }
        return ret;
    }

    /**
     * Adds the fix to the first buddy whose name matches ignoring case. Updates for names not in
     * the list are dropped.
     */
    private void updateBuddy(String name, double lat, double lon, long time, double altitude,
            double speed, int heading) {
        int cnt = mBuddyList.size();
        VRBuddy b;
        for (int i = 0; i < cnt; i++) {
            b = mBuddyList.elementAt(i);
            if ((name == null && b.getName() == null)
                    || b.getName().equalsIgnoreCase(name)) {
                b.addLocationTime(lat, lon, time, altitude, speed, heading);
                return;
            }
        }
    }

    /**
     * Writes to a temporary file with a "-" suffix and renames it over the real file only after a
     * full write and close. If the write fails partway, the previous file is left in place.
     */
    public void save() {
        String filename = getFilename((short) 3);
        boolean saveSuccess = false;
        String tmpFile = filename + "-";
        if (mBuddyList == null) {
            mBuddyList = new Vector<VRBuddy>();
        }
        VRBuddy[] b = new VRBuddy[mBuddyList.size()];
        b = mBuddyList.toArray(b);
        // The size estimate is in bytes and starts at 1. It is divided by 1048576 so it can be
        // compared with the free space, which is measured in megabytes. If space is short, nothing
        // is written and no error is reported.
        double totalSize = 1;
        for (int i = 0; i < b.length; i++) {
            totalSize += b[i].getSaveSize();
        }

        // available space is compared in megabytes
        if (FileUtils.getAvailableSpaceOnExternalStorage() > totalSize / 1048576.0) {
            FileChannel fchannel = null;
            try {
                fchannel = new FileOutputStream(tmpFile).getChannel();
                ByteBuffer byteBuffer = VRVrcFileUtils.allocateBuffer();
                // File layout: a version short of 3, a buddy count int, then each buddy's own
                // record.
                VRVrcFileUtils.writeShort(fchannel, byteBuffer, (short) 3);
                VRVrcFileUtils.writeInt(fchannel, byteBuffer, b.length);
                for (int i = 0; i < b.length; i++) {
                    b[i].saveToFile(fchannel, byteBuffer);
                }
                saveSuccess = true;
            } catch (IOException e) {
                VRDebug.logWarning(3, "Failed to save buddy list: " + e.toString());
            } finally {
                if (fchannel != null) {
                    try {
                        fchannel.close();
                    } catch (IOException e) {
                        VRDebug.logWarning(3, "Error closing buddy list file: " + e.toString());
                        // A failed close marks the save as failed, so a possibly incomplete
                        // temporary file is not renamed over the good one.
                        saveSuccess = false;
                    }
                }
            }
            if (saveSuccess) {
                File origFile = new File(tmpFile);
                File destFile = new File(filename);
                if (origFile.exists()) {
                    origFile.renameTo(destFile);
                }
            }
        }
    }

    public void loadIfNotLoaded() {
        if (!buddyListLoaded) {
            loadBeaconList();
        }
    }

    /**
     * Reads the version and count, then reads buddies until the count is reached or a read returns
     * null. An exception keeps the previous in-memory list, because mBuddyList is only replaced
     * after the loop ends.
     */
    public void loadBeaconList() {
        Vector<VRBuddy> buddyList = new Vector<VRBuddy>();

        String filename = getFilename((short) 3);
        FileChannel fchannel = null;
        try {
            fchannel = new FileInputStream(filename).getChannel();
            ByteBuffer byteBuffer = VRVrcFileUtils.allocateBuffer();
            short version = VRVrcFileUtils.readShort(fchannel, byteBuffer);
            int bcnt = VRVrcFileUtils.readInt(fchannel, byteBuffer);
            if (bcnt > 0) {
                 for (int bi = 0; bi < bcnt; bi++) {
                     VRBuddy b = VRBuddy.readFromFile(fchannel, byteBuffer, version);
                     if (b == null) {
                         break;
                     } else {
                         buddyList.add(b);
                         // now the order may be different, so calculate and update that:
                         b.setNumberInList(buddyList.size());
                     }
                }
            }
            mBuddyList = buddyList;
        } catch(Exception e) {
            VRDebug.logWarning(3, "Error reading buddy list from " + filename + ": " + e.toString());
        } finally {
            if (fchannel != null) {
                try {
                    fchannel.close();
                } catch (IOException e) {
                    VRDebug.logWarning(3, "Error closing buddy list file "
                            + filename + " after load: " + e.toString());
                }
            }
        }
        // The loaded flag is set even when reading failed, so loadIfNotLoaded will not retry.
        buddyListLoaded = true;
        mBuddyListObservable.onNext(this);
    }

    /**
     * Returns the first buddy whose name matches ignoring case, or null when the list, the name or
     * a match is missing.
     */
    public VRBuddy getBuddyForName(String name) {
        if (mBuddyList == null || name == null) {
            return null;
        }
        for (int i = 0; i < mBuddyList.size(); i++) {
            String buddyName = mBuddyList.elementAt(i).getName();
            if (buddyName != null && buddyName.equalsIgnoreCase(name)) {
                return mBuddyList.elementAt(i);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------
    // get all buddies. if none then return null
    // ---------------------------------------------------------------------------
    public VRBuddy[] getBuddiesBlocking() {
        // The first call may read the file on the calling thread. Later calls only copy the list
        // into a new array.
        loadIfNotLoaded();
        if (mBuddyList == null) {
            return null;
        }

        VRBuddy[] ret = new VRBuddy[mBuddyList.size()];
        return mBuddyList.toArray(ret);
    }

    /**
     * Returns the live vector, not a copy, and it may be null before loading.
     */
    public Collection<VRBuddy> getBuddyList() {
        return mBuddyList;
    }

    /**
     * Emits every buddy with the given id, or a single null when none match, and then completes.
     * It subscribes on the disk scheduler because getBuddiesBlocking may load the file.
     */
    public Observable<VRBuddy> getBuddyById(final int id) {
        return Observable.create(new Observable.OnSubscribe<VRBuddy>() {
            @Override
            public void call(Subscriber<? super VRBuddy> subscriber) {
                boolean foundAtLeastOne = false;
                VRBuddy[] buddies = getBuddiesBlocking();
                if (buddies != null) {
                    for (VRBuddy buddy : buddies) {
                        if (buddy.getId() == id) {
                            subscriber.onNext(buddy);
                            foundAtLeastOne = true;
                        }
                    }
                }
                if (!foundAtLeastOne) {
                    subscriber.onNext(null);
                }
                subscriber.onCompleted();
            }
        }).subscribeOn(VRSchedulers.disk());
    }

    // ---------------------------------------------------------------------------
    // get all buddy names. if none then return null
    // ---------------------------------------------------------------------------
    public String[] getBuddyNames() {
        // Does not trigger a load, so it returns null until the list exists.
        if (mBuddyList == null) {
            return null;
        }

        String[] ret = new String[mBuddyList.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = mBuddyList.elementAt(i).getName();
        }

        return ret;
    }

    /**
     * The path is buddies.ini in the default main app folder. It is null when there is no such
     * folder.
     */
    private static String getFilename(short type) {
        VRAppFolder folder = VRAppFolderManager.getMainDefault();
        if (folder == null) {
            return null;
        }
        String ext = "buddies.ini";
        return folder.getPath() + File.separator + ext;
    }

    public boolean hasBuddies() {
        return mBuddyList != null && mBuddyList.size() > 0;
    }

    /**
     * Clears the stored last point of every buddy.
     */
    public void changeCountry() {
        if (mBuddyList != null && mBuddyList.size() > 0) {
            for (int i = 0; i < mBuddyList.size(); i++) {
                mBuddyList.elementAt(i).clearLastPoint(true);
            }
        }
    }

    /**
     * Sets the locate-now flag, then polls this one buddy on the calling thread. It returns null
     * or an error text.
     */
    public String updateBuddyNowBlocking(VRBuddy buddy) {
        mBeaconLocateNowRequested = true;
        return pollForBuddyViaHTTP(buddy);
    }

    /**
     * cache together with the internal subscribe starts the request at once on the io scheduler.
     * Later subscribers get the cached result without a second request.
     */
    public Observable<String> updateBuddyNow(final VRBuddy buddy) {
        Observable<String> observable = Observable.create(
                new Observable.OnSubscribe<String>() {

            @Override
            public void call(Subscriber<? super String> subscriber) {
                subscriber.onNext(updateBuddyNowBlocking(buddy));
                subscriber.onCompleted();
            }
            }).subscribeOn(Schedulers.io()).cache();

        // This error handler covers only the internal subscription that starts the request.
        // Subscribers to the returned observable still receive any error.
        observable.onErrorReturn(new Func1<Throwable, String>() {
            @Override
            public String call(Throwable throwable) {
                throwable.printStackTrace();
                return null;
            }
        }).subscribe();

        return observable;
    }

    public boolean hasEnabledBuddies() {
        if (mBuddyList != null && mBuddyList.size() > 0) {
            for (int i = 0; i < mBuddyList.size(); i++) {
                if (mBuddyList.elementAt(i).isOn())
                    return true;
            }
        }
        return false;
    }

    /**
     * Enables only the buddies equal to the given one and disables the rest. The change is in
     * memory only, since save is not called.
     */
    public void setAllDisabledExcept(VRBuddy buddy) {
        if (mBuddyList != null && mBuddyList.size() > 0) {
            for (int i = 0; i < mBuddyList.size(); i++) {
                if (mBuddyList.elementAt(i).equals(buddy)) {
                    mBuddyList.elementAt(i).setOn(true);
                }
                else {
                    mBuddyList.elementAt(i).setOn(false);
                }
            }
        }
    }

    /**
     * Checks a name and pin by submitting a request with a single temporary buddy. It returns true
     * when the service reports no error. The pin is sent as given, and the stored list is not
     * touched.
     */
    public static boolean checkPin(String username, String pin) {
        VRBuddy buddy = new VRBuddy();
        buddy.setName(username);
        buddy.setPin(pin);
        buddy.setOn(true);
        ArrayList<VRBuddy> list = new ArrayList<VRBuddy>(1);
        list.add(buddy);
        Future<VRWebServiceResponse> future
                = HttpBuddyService.getInstance()
                .makeSubmitBuddyBeaconRequest(0, 0, 0, 0, 0, 0, null, list, false);
        boolean success;
        try {
            success = !future.get().isError();
        } catch (InterruptedException |ExecutionException | CancellationException e) {
            success = false;
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Starts or stops the report service from the reporting flag alone. It triggers the foreground
     * component when either mode is on, and does nothing to it when both are off.
     */
    protected void updateService(Context context) {
        boolean reported = isPeriodicReportingPosition();
        boolean requesting = isPeriodicRequestingBuddyPositions();
        System.out.println("alextest: buddystickytest: updateService(): reporting: " + reported + "; requesting: " + requesting);
        if (reported) {
            BuddyReportService.start(context);
        } else {
            BuddyReportService.stop(context);
        }
        if (reported || requesting) {
            BuddyForeground.getInstance().trigger(true);
        }
    }
}
