/*
 * Keeps the buddy beacon state: the list of buddies, whether this device reports its own GPS
 * position, whether it asks for buddy positions, and a queue of reports that could not be sent.
 * Reports and buddy polls go through VRHttpInterface, and their successful responses are folded
 * into the buddy list by updateBuddyList, which then notifies the buddy listeners. Periodic work
 * runs through doPeriodicBeaconUpdate on the calling thread, while the sendBeaconReportNow and
 * update methods block on a future. The buddy list is loaded lazily from a file in the main app
 * folder and rewritten on a background thread after buddies are added or removed. Subscribers of
 * getBeaconObservable are told when the state changes.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VRVrcFileUtils;
import com.normetia.viewranger.android.VRAndroidFileUtils;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import rx.Observable;
import rx.subjects.PublishSubject;

public class VRBeaconManager {
    /**
     * Emits this manager after a reporting flag changes, after each periodic cycle, after each
     * successful blocking submit and on reset, so observers re-read the state through the getters.
     */
    private PublishSubject<VRBeaconManager> mBeaconObservable;
    /**
     * Null until a buddy is added, a load succeeds or save runs; each of these creates it.
     */
    private Vector<VRBuddy> mBuddyList = null;
    /**
     * Set by the first periodic update and cleared only by resetPeriodicRequestState; while it is
     * set, the manual sendBeaconReportNow calls also drain the queue.
     */
    private boolean mIsPeriodicRequesting = false;
    /**
     * Wall-clock millis of the last successful live report in submitUpdateBlocking; zero means
     * none since the last reset.
     */
    private long mLastPeriodicRequestSuceededTime = 0;
    private boolean mLastPeriodicRequestSuceeded = false;
    /**
     * Positions from failed periodic submits, kept only when the document allows queued reports;
     * created on first use and set back to null on reset.
     */
    private LinkedList<VRGPSPosition> mPositionQueue = null;
    private VRGPSHolder mGPSHolder = null;
    private boolean mReportPosition = false;
    private boolean mRequestBuddyPositions = false;
    /**
     * Set after the first load attempt whether or not the file could be read, so loadIfNotLoaded
     * does not read the file again.
     */
    private boolean buddyListLoaded = false;

    public VRBeaconManager(VRGPSHolder gpsHolder) {
        mBeaconObservable = PublishSubject.create();
        mGPSHolder = gpsHolder;
    }

    public Observable<VRBeaconManager> getBeaconObservable() {
        return mBeaconObservable.asObservable();
    }

    /**
     * Hashes the PIN characters and then the username characters into an int, keeping it bounded
     * with modulo steps. It formats the value modulo 100000000 as a zero-padded decimal string of
     * at least eight digits. A null PIN gives null and a null username is treated as empty. For
     * PIN "1" and no username: 49*17 = 833, then (833+49+19)*23 = 20723, formatted as "00020723".
     */
    public static String getEncodedPin(String username, String pin) {
        int uscstar;
        String result;
        if (pin != null) {
            int len = pin.length();
            if (username == null) {
                uscstar = 0;
            } else {
                uscstar = username.length();
            }
            int phash = 0;
            for (int a = 0; a < len; a++) {
                phash += pin.charAt(a) * 17;
                phash %= 1000000;
                phash = (phash + pin.charAt(a) + 19) * 23;
            }
            int i = 0;
            while (i < uscstar) {
                phash += (username.charAt(i) * 173) - 28;
                phash %= 10000000;
                phash = (phash + username.charAt(i)) * 29;
                phash -= username.charAt(i) * 7;
                i++;
            }
            Integer pHash = Integer.valueOf(phash % 100000000);
            // Locale.US with grouping turned off keeps the output as plain digits with no
            // separators, whatever the device locale.
            NumberFormat df = NumberFormat.getIntegerInstance(Locale.US);
            df.setMinimumIntegerDigits(8);
            df.setGroupingUsed(false);
            result = df.format(pHash);
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Sends one report for the given position, optionally carrying the encoded PIN and the buddy
     * list, and blocks until the response arrives. Returns null on success, the server's error
     * text on an error response, or a localized failure text when the future is cancelled,
     * interrupted or fails. If neither a position nor buddies are wanted, nothing is sent and the
     * result is null.
     */
    private String submitUpdateViaHttp(double lat, double lon, int alt, int hdg, double spd, long timestamp, String encodedPin, boolean sendPosition, boolean sendQueue, boolean requestBuddies) {
        String result = null;
        if (sendPosition || requestBuddies) {
            try {
                // The PIN is attached only when a position is reported, and the buddy list only
                // when buddy positions are requested. The final flag is true here but false for
                // the queued submissions below.
                Future<VRWebServiceResponse> future = VRHttpInterface.getInstance().makeSubmitBuddyBeaconRequest(lat, lon, alt, hdg, spd, timestamp, sendPosition ? encodedPin : null, requestBuddies ? mBuddyList : null, true);
                VRWebServiceResponse response = future.get();
                if (response.isError()) {
                    result = response.getErrorText();
                } else {
                    updateBuddyList(response.getBuddyUpdateList());
                    // Queued positions are sent only after the live report succeeded, newest first
                    // from the tail of the queue. The loop stops at the first failed request,
                    // leaving that position and the older ones queued. A null entry is removed
                    // without a request.
                    boolean doneQueue = true;
                    if (sendQueue && mPositionQueue != null) {
                        while (doneQueue && mPositionQueue.size() > 0) {
                            VRGPSPosition position = mPositionQueue.getLast();
                            if (position != null) {
                                Future<VRWebServiceResponse> future2 = VRHttpInterface.getInstance().makeSubmitBuddyBeaconRequest(position.latitude(), position.longitude(), (int) VRGPSHolder.getGPSAltitude(position), (int) position.heading(), position.speedInKph(), position.getTimestamp(), encodedPin, null, false);
                                VRWebServiceResponse response2 = future2.get();
                                doneQueue = !response2.isError();
                            }
                            // Re-checks the field, which resetPeriodicRequestState may set to
                            // null, before removing the entry that was just sent.
                            if (doneQueue && mPositionQueue != null && !mPositionQueue.isEmpty()) {
                                mPositionQueue.removeLast();
                            }
                        }
                    }
                }
            } catch (CancellationException ie) {
                VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + ie.toString());
                result = VRStringTable.loadResourceString(R.string.beacon_http_failed);
            } catch (InterruptedException ie2) {
                VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + ie2.toString());
                result = VRStringTable.loadResourceString(R.string.beacon_http_failed);
            } catch (ExecutionException ie3) {
                VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + ie3.toString());
                result = VRStringTable.loadResourceString(R.string.beacon_http_failed);
            }
        }
        return result;
    }

    /**
     * Sends the same report as submitUpdateViaHttp, but on the calling thread and in the opposite
     * order: queued positions go first, oldest first from the head, and then the live report. The
     * result is whether the live report succeeded; a failed queued request only stops the
     * draining. On success it folds in buddy updates, records the time and emits to observers.
     * With neither flag set, nothing is sent and the result is true.
     */
    private boolean submitUpdateBlocking(double lat, double lon, int alt, int hdg, double spd, long timestamp, String encodedPin, boolean sendPosition, boolean sendQueue, boolean requestBuddies) {
        boolean result;
        if (sendPosition || requestBuddies) {
            // Reads the field once, so the loop keeps working on the same queue even if
            // resetPeriodicRequestState sets the field to null meanwhile.
            LinkedList<VRGPSPosition> queue = mPositionQueue;
            boolean doneQueue = true;
            if (sendQueue && queue != null) {
                while (doneQueue && queue.size() > 0) {
                    VRGPSPosition position = queue.peek();
                    if (position != null) {
                        String url = VRHttpInterface.getInstance().buildSubmitBuddyBeaconRequest(position.latitude(), position.longitude(), (int) VRGPSHolder.getGPSAltitude(position), (int) position.heading(), position.speedInKph(), position.getTimestamp(), encodedPin, null, false);
                        VRWebServiceResponse response2 = VRHttpInterface.getInstance().doGetOnCallingThread(url, 17);
                        doneQueue = !response2.isError();
                    }
                    if (doneQueue && queue != null) {
                        queue.poll();
                    }
                }
            }
            String url2 = VRHttpInterface.getInstance().buildSubmitBuddyBeaconRequest(lat, lon, alt, hdg, spd, timestamp, sendPosition ? encodedPin : null, requestBuddies ? mBuddyList : null, true);
            VRWebServiceResponse rsp = VRHttpInterface.getInstance().doGetOnCallingThread(url2, 17);
            if (!rsp.isError()) {
                updateBuddyList(rsp.getBuddyUpdateList());
                mLastPeriodicRequestSuceededTime = System.currentTimeMillis();
                mBeaconObservable.onNext(this);
            }
            result = !rsp.isError();
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Asks for the position of a single buddy without sending a position or PIN, and blocks for
     * the answer. Returns null on success or an error text, with the same failure handling as
     * submitUpdateViaHttp.
     */
    private String pollForBuddyViaHTTP(VRBuddy buddy) {
        ArrayList<VRBuddy> buddies = new ArrayList<>(1);
        buddies.add(buddy);
        Future<VRWebServiceResponse> future = VRHttpInterface.getInstance().makeSubmitBuddyBeaconRequest(0.0d, 0.0d, 0, 0, 0.0d, 0L, null, buddies, false);
        String result = null;
        try {
            VRWebServiceResponse response = future.get();
            if (response.isError()) {
                result = response.getErrorText();
            } else {
                updateBuddyList(response.getBuddyUpdateList());
            }
        } catch (CancellationException ie) {
            VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + ie.toString());
            result = VRStringTable.loadResourceString(R.string.beacon_http_failed);
        } catch (InterruptedException ie2) {
            VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + ie2.toString());
            result = VRStringTable.loadResourceString(R.string.beacon_http_failed);
        } catch (ExecutionException ie3) {
            VRDebug.logWarning(3, "Buddy Beacon Position Submit Failed: " + ie3.toString());
            result = VRStringTable.loadResourceString(R.string.beacon_http_failed);
        }
        return result;
    }

    /**
     * Applies each update to the buddy whose name matches, then notifies every buddy listener
     * once, even when the update list is empty. A null list changes nothing and notifies no one.
     */
    private void updateBuddyList(Vector<VRBuddyUpdate> buddyUpdateList) {
        if (buddyUpdateList != null) {
            for (int i = 0; i < buddyUpdateList.size(); i++) {
                VRBuddyUpdate update = buddyUpdateList.elementAt(i);
                updateBuddy(update.getName(), update.getLat(), update.getLon(), update.getTimestamp(), update.getAlt(), update.getSpd(), update.getHdg());
            }
            List<VRBeaconListeners.VRBuddyListener> listeners = VRBeaconListeners.getInstance().getBuddyListeners();
            for (VRBeaconListeners.VRBuddyListener listener : listeners) {
                listener.buddiesUpdated();
            }
        }
    }

    /**
     * Manual report of a given fix that ignores the reporting flag and does not ask for buddy
     * positions. Once periodic requests have started, it also drains the queue. Returns null on
     * success or an error text.
     */
    public String sendBeaconReportNow(VRGPSPosition pos) {
        VRMapDocument.getDocument().getUsername();
        String pin = VRMapDocument.getDocument().getBuddyBeaconEncodedPin();
        return submitUpdateViaHttp(pos.latitude(), pos.longitude(), (int) VRGPSHolder.getGPSAltitude(pos), (int) pos.heading(), pos.speedInKph(), pos.getTimestamp(), pin, true, mIsPeriodicRequesting, false);
    }

    /**
     * Variant for a bare map point: x is sent as latitude and y as longitude, with fixed altitude
     * and heading values, zero speed and the current time.
     */
    public String sendBeaconReportNow(VRDoublePoint pos) {
        VRMapDocument.getDocument().getUsername();
        String pin = VRMapDocument.getDocument().getBuddyBeaconEncodedPin();
        return submitUpdateViaHttp(pos.x, pos.y, -32000, -1, 0.0d, System.currentTimeMillis(), pin, true, mIsPeriodicRequesting, false);
    }

    /**
     * Requests buddy positions only; no PIN or position is sent and the queue is left alone.
     */
    public String updateEnabledBuddiesNow() {
        return submitUpdateViaHttp(0.0d, 0.0d, -32000, -1, 0.0d, System.currentTimeMillis(), null, false, false, true);
    }

    /**
     * Runs the same validity and accuracy checks that doPeriodicBeaconUpdate uses to decide
     * whether a position goes out. The checks run on a copy of the last GPS fix, restamped with
     * the current time.
     */
    public boolean isPosReady() {
        VRGPSPosition pos = new VRGPSPosition();
        pos.set(mGPSHolder.getLastGPSPosition());
        pos.setTimestamp(System.currentTimeMillis());
        return pos != null && pos.isValid() && pos.isAccurate();
    }

    /**
     * One periodic cycle on the calling thread. It copies the last fix and sends it only if
     * reporting is on and the fix is valid and accurate; it also drains the queue and asks for
     * buddies if that is enabled. It tries up to three times and stops early when the thread is
     * interrupted; Thread.interrupted also clears the interrupt flag. The outcome is stored and
     * emitted to observers.
     */
    public boolean doPeriodicBeaconUpdate() {
        this.mIsPeriodicRequesting = true;
        VRMapDocument.getDocument().getUsername();
        String pin = VRMapDocument.getDocument().getBuddyBeaconEncodedPin();
        VRGPSPosition pos = new VRGPSPosition();
        pos.set(mGPSHolder.getLastGPSPosition());
        pos.setTimestamp(System.currentTimeMillis());
        boolean sendPosition = this.mReportPosition && pos != null && pos.isValid() && pos.isAccurate();
        boolean result = false;
        for (int attempt = 0; !result && attempt < 3 && !Thread.interrupted(); attempt++) {
            if (pos != null) {
                result = submitUpdateBlocking(pos.latitude(), pos.longitude(), (int) VRGPSHolder.getGPSAltitude(pos), (int) pos.heading(), pos.speedInKph(), pos.getTimestamp(), pin, sendPosition, true, this.mRequestBuddyPositions);
            } else {
                result = submitUpdateBlocking(0.0d, 0.0d, 0, 0, 0.0d, 0L, pin, sendPosition, true, this.mRequestBuddyPositions);
            }
            // On failure, keep the position queued for a later submission if the user allows it
            if (!result && sendPosition && VRMapDocument.getDocument().queueBuddyBeaconReports()) {
                if (this.mPositionQueue == null) {
                    this.mPositionQueue = new LinkedList<>();
                }
                // LinkedList.add returns true, so a queued position counts as success and ends the
                // retry loop. Example: attempt 0 fails with queueing on, the fix is queued and no
                // second attempt is made. With queueing off, up to three requests are made.
                result = this.mPositionQueue.add(pos);
            }
        }
        // This flag reflects the whole cycle, queued positions included, while the success time is
        // set only by a live report in submitUpdateBlocking.
        this.mLastPeriodicRequestSuceeded = result;
        this.mBeaconObservable.onNext(this);
        return result;
    }

    public boolean lastPeriodicRequestSuceeded() {
        return this.mLastPeriodicRequestSuceeded;
    }

    public long lastPeriodicRequestSuceededTime() {
        return this.mLastPeriodicRequestSuceededTime;
    }

    public boolean isPeriodicRequesting() {
        return this.mIsPeriodicRequesting;
    }

    /**
     * Returns to the idle state: the queue is dropped along with any unsent positions, and later
     * manual reports no longer drain a queue.
     */
    public void resetPeriodicRequestState() {
        this.mIsPeriodicRequesting = false;
        this.mLastPeriodicRequestSuceeded = false;
        this.mLastPeriodicRequestSuceededTime = 0L;
        this.mPositionQueue = null;
        this.mBeaconObservable.onNext(this);
    }

    public boolean isReportingPosition() {
        return this.mReportPosition;
    }

    public boolean isRequestingBuddyPositions() {
        return this.mRequestBuddyPositions;
    }

    /**
     * Also stores the choice in the document and tells the reporting listeners. When reporting
     * turns off, it asks the document to release the GPS if nothing else needs it. The listeners
     * run before the observable fires.
     */
    public void setPeriodicPositionReporting(boolean report) {
        this.mReportPosition = report;
        VRMapDocument.getDocument().setBuddyBeaconActive(this.mReportPosition);
        List<VRBeaconListeners.VRBeaconReportingListener> listeners = VRBeaconListeners.getInstance().getReportingListeners();
        for (VRBeaconListeners.VRBeaconReportingListener listener : listeners) {
            listener.onReportingStateChanged(report);
        }
        if (!report) {
            VRMapDocument.getDocument().disconnectGPSIfNotNeeded();
        }
        this.mBeaconObservable.onNext(this);
    }

    /**
     * Only sets the flag read by the periodic cycle and by drawBuddies; nothing is sent here.
     */
    public void setPeriodicBuddyPositionRequesting(boolean report) {
        this.mRequestBuddyPositions = report;
        this.mBeaconObservable.onNext(this);
    }

    /**
     * Adds a buddy entered by the user, encoding the PIN with getEncodedPin unless it is already
     * encoded. No duplicate check is made. The buddy joins the list before its number is picked,
     * and the list is then saved on a new thread.
     */
    public void userAddBuddy(String name, String pin, boolean pinIsEncoded) {
        VRBuddy buddy = new VRBuddy();
        buddy.setName(name);
        String encodedPin = !pinIsEncoded ? getEncodedPin(name, pin) : pin;
        buddy.setPin(encodedPin);
        buddy.setOn(true);
        buddy.setType(0);
        if (this.mBuddyList == null) {
            this.mBuddyList = new Vector<>();
        }
        this.mBuddyList.add(buddy);
        int buddyNum = findMinAvailableNumberInList();
        buddy.setNumberInList(buddyNum);
        buddy.getIconName();
        new Thread() {
            @Override
            public void run() {
                VRBeaconManager.this.save();
            }
        }.start();
    }

    /**
     * Returns the smallest number from 1 to 21 that no buddy in a snapshot of the list holds.
     * Example: numbers 1, 2 and 4 in use give 3. If all 21 are taken, it falls back to the list
     * size.
     */
    private synchronized int findMinAvailableNumberInList() {
        List<VRBuddy> buddies = new ArrayList<>();
        if (this.mBuddyList != null) {
            buddies.addAll(this.mBuddyList);
        }
        for (int min = 1; min <= 21; min++) {
            boolean existingFound = false;
            for (VRBuddy existing : buddies) {
                if (existing.getNumberInList() == min) {
                    existingFound = true;
                    break;
                }
            }
            if (!existingFound) {
                return min;
            }
        }
        return buddies.size();
    }

    /**
     * Adds a buddy from a sync, skipping it when a buddy with exactly the same name exists. This
     * check is case-sensitive, unlike getBuddyForName. The PIN is stored as given, and the number
     * is the new list size rather than the smallest free one. A null name is ignored, and only an
     * actual addition triggers a save.
     */
    public void syncAddBuddy(String name, String pin) {
        if (name != null) {
            if (this.mBuddyList == null) {
                this.mBuddyList = new Vector<>();
            }
            int i = 0;
            boolean existing = false;
            while (!existing && i < this.mBuddyList.size()) {
                existing = name.equals(this.mBuddyList.elementAt(i).getName());
                i++;
            }
            if (!existing) {
                VRBuddy buddy = new VRBuddy();
                buddy.setName(name);
                buddy.setPin(pin);
                buddy.setOn(true);
                buddy.setType(0);
                this.mBuddyList.add(buddy);
                buddy.setNumberInList(this.mBuddyList.size());
                buddy.getIconName();
                new Thread() {
                    @Override
                    public void run() {
                        VRBeaconManager.this.save();
                    }
                }.start();
            }
        }
    }

    /**
     * Removes the buddy by equals and saves on a new thread even when the list was null, in which
     * case save writes an empty list.
     */
    public void removeBuddy(VRBuddy buddy) {
        if (this.mBuddyList != null) {
            this.mBuddyList.remove(buddy);
        }
        new Thread() {
            @Override
            public void run() {
                VRBeaconManager.this.save();
            }
        }.start();
    }

    /**
     * Draws each buddy with the current buddy-position flag. A selected object counts as a buddy
     * only if it is a VRBuddy with type value 11; it is skipped in the loop so it is drawn exactly
     * once.
     */
    public void drawBuddies(VRObjectDrawer objectDrawer, VRMapViewState mapstate, VRRectangle visrect, VRBaseObject selObj) {
        VRBuddy selBuddy = null;
        if (selObj != null && (selObj instanceof VRBuddy) && selObj.getTypeValue() == 11) {
            selBuddy = (VRBuddy) selObj;
        }
        if (this.mBuddyList != null) {
            for (int a = 0; a < this.mBuddyList.size(); a++) {
                VRBuddy buddy = this.mBuddyList.elementAt(a);
                if (buddy != selBuddy) {
                    buddy.drawInto(objectDrawer, mapstate, visrect, selObj, isRequestingBuddyPositions());
                }
            }
        }
        // The selected buddy is drawn last so it appears on top
        if (selBuddy != null) {
            selBuddy.drawInto(objectDrawer, mapstate, visrect, selObj, isRequestingBuddyPositions());
        }
    }

    /**
     * Builds the bounding rectangle of the latest point of each buddy that is on and has a valid
     * location: the first such point seeds a zero-size rectangle and later ones expand it. With no
     * such buddy, the rectangle is returned as constructed.
     */
    public VRRectangle getBoundsOfEnabledAndValid() {
        VRRectangle res = new VRRectangle();
        VRBuddy b = null;
        for (int a = 0; a < this.mBuddyList.size(); a++) {
            VRBuddy b2 = this.mBuddyList.elementAt(a);
            if (b2.isOn() && b2.isLocationValid()) {
                VRIntegerPoint pt = b2.getLastPoint(0);
                if (res.isRectZero()) {
                    res.setRect(pt.x, pt.y, pt.x, pt.y);
                } else {
                    res.expandToContain(pt);
                }
                if (b == null) {
                    b = b2;
                }
            }
        }
        return res;
    }

    /**
     * Matches names case-insensitively and updates only the first match; an update for a name not
     * in the list is dropped.
     */
    private void updateBuddy(String name, double lat, double lon, long timeLastSeen, int currentAlt, double currentSpeed, int currentBearing) {
        for (int a = 0; a < this.mBuddyList.size(); a++) {
            VRBuddy buddy = this.mBuddyList.elementAt(a);
            if (buddy.getName().equalsIgnoreCase(name)) {
                buddy.addLocationTime(lat, lon, timeLastSeen, currentAlt, currentSpeed, currentBearing);
                return;
            }
        }
    }

    /**
     * Writes a short version 3, an int count and each buddy's record to the main file name with
     * "-" appended. It first estimates the size in bytes as one plus the buddies' save sizes,
     * converts that to megabytes and compares it with the available mass storage; if there is not
     * enough, nothing is written. Example: two buddies of 500 bytes give 1001 bytes, about 0.00095
     * MB.
     */
    public void save() {
        String name = getFilename((short) 3);
        String newFilename = name + "-";
        if (this.mBuddyList == null) {
            this.mBuddyList = new Vector<>();
        }
        VRBuddy[] buddyarray = new VRBuddy[this.mBuddyList.size()];
        // The loops below use this array copy rather than iterating the shared Vector.
        VRBuddy[] savearray = this.mBuddyList.toArray(buddyarray);
        double approxfilesize = 1.0d;
        for (int a2 = 0; a2 < savearray.length; a2++) {
            approxfilesize += new Integer(savearray[a2].getSaveSize()).doubleValue();
        }
        double megsfilesize = (1.0d * approxfilesize) / 1048576.0d;
        if (VRAndroidFileUtils.getInstance().getMassStorageAvailableSize() > megsfilesize) {
            FileChannel wChannel = null;
            boolean success = true;
            try {
                wChannel = new FileOutputStream(newFilename).getChannel();
                ByteBuffer masterByteBuffer = VRVrcFileUtils.allocateBuffer();
                VRVrcFileUtils.writeShort(wChannel, masterByteBuffer, (short) 3);
                VRVrcFileUtils.writeInt(wChannel, masterByteBuffer, savearray.length);
                for (int a3 = 0; a3 < savearray.length; a3++) {
                    savearray[a3].saveToFile(wChannel, masterByteBuffer);
                }
                if (wChannel != null) {
                    try {
                        wChannel.close();
                    } catch (IOException ioe) {
                        VRDebug.logWarning(3, "Error closing buddy list file: " + ioe.toString());
                        success = false;
                    }
                }
            } catch (IOException ioe2) {
                VRDebug.logWarning(3, "Failed to save buddy list: " + ioe2.toString());
                success = false;
                if (wChannel != null) {
                    try {
                        wChannel.close();
                    } catch (IOException ioe3) {
                        VRDebug.logWarning(3, "Error closing buddy list file: " + ioe3.toString());
                        success = false;
                    }
                }
            } catch (Throwable th) {
                if (wChannel != null) {
                    try {
                        wChannel.close();
                    } catch (IOException ioe4) {
                        VRDebug.logWarning(3, "Error closing buddy list file: " + ioe4.toString());
                    }
                }
                throw th;
            }
            // The list is written to a temporary file first and only replaces the old one on success
            if (success) {
                File newFile = new File(newFilename);
                File oldFile = new File(name);
                if (newFile.exists()) {
                    newFile.renameTo(oldFile);
                }
            }
        }
    }

    public void loadIfNotLoaded() {
        if (!this.buddyListLoaded) {
            load();
        }
    }

    /**
     * Reads the file written by save into a new list, passes the stored version to
     * VRBuddy.readFromFile and numbers the buddies 1, 2, 3 in file order. Reading stops at the
     * first record that comes back null, keeping the ones before it. The list is replaced only
     * after a successful read. On an IOException, such as a missing file, the current list stays,
     * yet the loaded flag is still set.
     */
    public void load() {
        Vector<VRBuddy> newBuddyList = new Vector<>();
        String name = getFilename((short) 3);
        FileChannel wChannel = null;
        try {
            wChannel = new FileInputStream(name).getChannel();
            ByteBuffer masterByteBuffer = VRVrcFileUtils.allocateBuffer();
            short version = VRVrcFileUtils.readShort(wChannel, masterByteBuffer);
            int count = VRVrcFileUtils.readInt(wChannel, masterByteBuffer);
            // A count of zero or less gives an empty list, which still replaces the current one.
            if (count > 0) {
                for (int a = 0; a < count; a++) {
                    VRBuddy buddy = VRBuddy.readFromFile(wChannel, masterByteBuffer, version);
                    if (buddy == null) {
                        break;
                    }
                    newBuddyList.add(buddy);
                    buddy.setNumberInList(newBuddyList.size());
                }
            }
            this.mBuddyList = newBuddyList;
            if (wChannel != null) {
                try {
                    wChannel.close();
                } catch (IOException ie) {
                    VRDebug.logWarning(3, "Error closing buddy list file " + name + " after load: " + ie.toString());
                }
            }
        } catch (IOException ioe) {
            VRDebug.logWarning(3, "Error reading buddy list from " + name + ": " + ioe.toString());
            if (wChannel != null) {
                try {
                    wChannel.close();
                } catch (IOException ie2) {
                    VRDebug.logWarning(3, "Error closing buddy list file " + name + " after load: " + ie2.toString());
                }
            }
        } catch (Throwable th) {
            if (wChannel != null) {
                try {
                    wChannel.close();
                } catch (IOException ie3) {
                    VRDebug.logWarning(3, "Error closing buddy list file " + name + " after load: " + ie3.toString());
                }
            }
            throw th;
        }
        this.buddyListLoaded = true;
    }

    /**
     * Case-insensitive lookup that returns the first match, or null for a null name, a missing
     * list or no match.
     */
    public VRBuddy getBuddyForName(String name) {
        if (this.mBuddyList == null || name == null) {
            return null;
        }
        for (int a = 0; a < this.mBuddyList.size(); a++) {
            String currentName = this.mBuddyList.elementAt(a).getName();
            if (currentName != null && currentName.equalsIgnoreCase(name)) {
                return this.mBuddyList.elementAt(a);
            }
        }
        return null;
    }

    /**
     * Loads the file on first use, then returns an array copy of the list, or null when no list
     * exists.
     */
    public VRBuddy[] getBuddies() {
        loadIfNotLoaded();
        VRBuddy[] ret = null;
        if (this.mBuddyList != null) {
            VRBuddy[] buddies = new VRBuddy[this.mBuddyList.size()];
            ret = this.mBuddyList.toArray(buddies);
        }
        return ret;
    }

    /**
     * Unlike getBuddies, this does not trigger a load, so it returns null until the list exists.
     */
    public String[] getBuddyNames() {
        String[] ret = null;
        if (this.mBuddyList != null) {
            ret = new String[this.mBuddyList.size()];
            for (int i = 0; i < ret.length; i++) {
                ret[i] = this.mBuddyList.elementAt(i).getName();
            }
        }
        return ret;
    }

    /**
     * Returns null when there is no main app folder.
     */
    private static String getFilename(short version) {
        VRAppFolder appfolder = VRAppFolderManager.getMainDefault();
        if (appfolder == null) {
            return null;
        }
        // The versioned names are built but never used; the plain file name is always returned
        switch (version) {
            case 3: {
                String name3 = appfolder.getPath() + File.separator + "buddies3.ini";
            }
            case 2: {
                String name2 = appfolder.getPath() + File.separator + "buddies2.ini";
                break;
            }
            default:
                break;
        }
        return appfolder.getPath() + File.separator + "buddies.ini";
    }

    public boolean hasBuddies() {
        return this.mBuddyList != null && this.mBuddyList.size() > 0;
    }

    /**
     * Clears the last point of every buddy, passing true to clearLastPoint.
     */
    public void changeCountry() {
        if (this.mBuddyList != null && this.mBuddyList.size() > 0) {
            for (int i = 0; i < this.mBuddyList.size(); i++) {
                this.mBuddyList.elementAt(i).clearLastPoint(true);
            }
        }
    }

    public String updateBuddyNow(VRBuddy buddy) {
        return pollForBuddyViaHTTP(buddy);
    }

    public boolean hasEnabledBuddies() {
        if (this.mBuddyList != null && this.mBuddyList.size() > 0) {
            for (int i = 0; i < this.mBuddyList.size(); i++) {
                if (this.mBuddyList.elementAt(i).isOn()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Switches on only buddies equal to the given one and switches every other buddy off. The
     * change is not saved here.
     */
    public void setAllDisabledExcept(VRBuddy buddy) {
        if (this.mBuddyList != null && this.mBuddyList.size() > 0) {
            for (int i = 0; i < this.mBuddyList.size(); i++) {
                if (this.mBuddyList.elementAt(i).equals(buddy)) {
                    this.mBuddyList.elementAt(i).setOn(true);
                } else {
                    this.mBuddyList.elementAt(i).setOn(false);
                }
            }
        }
    }

    /**
     * Checks a username and PIN with the service by asking for that one buddy's position, using a
     * temporary buddy that is not added to the list. It blocks until the answer arrives. Returns
     * true when the response is not an error, and false on an error response or a failed,
     * cancelled or interrupted future.
     */
    public static boolean checkPin(String username, String pin) {
        VRBuddy buddy = new VRBuddy();
        buddy.setName(username);
        buddy.setPin(pin);
        buddy.setOn(true);
        ArrayList<VRBuddy> buddies = new ArrayList<>(1);
        buddies.add(buddy);
        Future<VRWebServiceResponse> future = VRHttpInterface.getInstance().makeSubmitBuddyBeaconRequest(0.0d, 0.0d, 0, 0, 0.0d, 0L, null, buddies, false);
        try {
            VRWebServiceResponse response = future.get();
            return !response.isError();
        } catch (CancellationException e) {
            return false;
        } catch (InterruptedException e2) {
            e2.printStackTrace();
            return false;
        } catch (ExecutionException e3) {
            e3.printStackTrace();
            return false;
        }
    }
}
