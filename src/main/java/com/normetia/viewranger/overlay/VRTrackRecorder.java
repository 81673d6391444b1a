/*
 * Records the live track. GPS fixes and timer ticks arrive through updateTrackFromPosition and
 * updateTrackFromTimer, which merge into or add VRTrackPoints on the current VRTrack, then pass
 * through addPointToTrack for segment marking, throttled saving and listener updates. The track is
 * kept as JSON in one file, either appended point by point or fully rewritten through a temporary
 * file that closeFile renames into place; mLastSavedPointIndex and my_track_needs_resave choose
 * between the two. startRecording, stopRecording, resetRecordTrack and userDeletedTrack drive the
 * lifecycle, and a finished track is archived to TrackStorage before a new one begins.
 * readTrackFromFileAtStartup is meant to run first, since it sets mInitialized and several entry
 * points log an error without it.
 */
package com.normetia.viewranger.overlay;

import android.content.Context;
import android.location.Location;

import com.normetia.util.V;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRUserLog;
import com.normetia.viewranger.android.sensors.controls.VRSensorValue;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.navigation.RecorderAndNaviServiceManager;
import com.normetia.viewranger.overlay.storage.TrackStorage;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.sync.uploadqueue.trackphotos.TrackPhotosUploadDatabase;
import com.normetia.viewranger.utils.GPSCheckHelper;
import com.normetia.viewranger.utils.exceptions.ExposedException;
import com.normetia.viewranger.utilsandroid.track.PushFitnessData;
import com.normetia.viewranger.utilsandroid.track.TrackSegmentInfo;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class VRTrackRecorder
{
	/**
	 * Throttle for savePointsIfNecessary: at most one forced write every 30 seconds while points
	 * keep arriving.
	 */
	private static long	MINIMUM_TRACK_SAVE_TIME = 30 * 1000;

	private JsonWriter mTrackWriter = null;
	/**
	 * Guards mTrackWriter and my_file_write_mode together, so a writer is never swapped while
	 * points are being written through it.
	 */
	private Object		mTrackWriterSynchronize = new Object ();
	/**
	 * -1 when no writer is open, otherwise WRITEMODE_TEMPORARY or WRITEMODE_APPEND. closeFile
	 * reads it to decide whether the temporary file must be renamed over the track file.
	 */
	private int			my_file_write_mode = -1;
	private boolean		mIsRecording = false;
	private boolean		mInitialized = false;


	/**
	 * Latest value per sensor index. updateTrackFromPosition copies the valid ones onto each new
	 * position point.
	 */
	private HashMap <Integer, VRSensorValue> mLastSensorsValues             = new HashMap<Integer, VRSensorValue> ();
	/**
	 * Sensor values as they were when a point was last added through addPointWithTrack. They are
	 * the reference for the relevance test that can force a new point instead of a merge.
	 */
	private HashMap <Integer, VRSensorValue> mLastSensorsStorageValues      = new HashMap<Integer, VRSensorValue> ();

	private VRTrack mRecordTrack = null;
	/**
	 * When true, the next save rewrites the header and every point instead of appending.
	 */
	private boolean my_track_needs_resave = false;
	private String my_filename = null;
	/**
	 * Index of the last point known to be in the file, or -1 when nothing has been written.
	 * Appends start at the next index.
	 */
	private int mLastSavedPointIndex = -1;
	private long my_last_forced_save_time = 0;
	/**
	 * Starts true so the very first point recorded opens a segment; requestNewSegment sets it
	 * again when a track is resumed.
	 */
	private boolean myIsNewSegment = true;
	/**
	 * Set when a segment start was a timer point without a position. The next point with a
	 * position back-fills it.
	 */
	private boolean  mySegmentStartNeedsPosition = false;

	private String getFileName (Context context)
	{
		// The path is cached once the app's folder is known (the wear link can make the recorder
		// before the start sets it). Later calls without a context rely on that cache.
		if (my_filename == null)
		{
			String the_path = VRAppFolderManager.getCurrentTrackFileAbsolutePath(context);
			// Without a tracks folder the path is handed back uncached, so a later call with a
			// context can still resolve and cache the real one.
			if (VRAppFolderManager.getTracksFolder(context) == null) return the_path;
			my_filename = the_path;
		}
		return my_filename;
	}

	private String getFileName ()
	{
		return getFileName (null);
	}

	private String getTempFileName ()
	{
		return getFileName () + ".temp";
	}

	/**
	 * Returns the open writer if it already has the wanted mode. Otherwise it closes the current
	 * writer and opens a new one: the temporary file for a full rewrite, or the track file for
	 * appending. It returns null when there is no file name or the mode is unknown.
	 */
	private JsonWriter openFileForWrite (int the_want)
	{
		synchronized (mTrackWriterSynchronize)
		{
			if ((the_want == my_file_write_mode) && (mTrackWriter != null))
			{
				return mTrackWriter;
			}

			// The mode is cleared before anything can fail, so a null result never leaves a stale
			// mode that closeFile would act on.
			my_file_write_mode = -1;
			String the_file_name = getFileName ();
			try
			{
				if (mTrackWriter != null)
				{
					// Only the writer is closed here; the temporary-to-track rename happens in
					// closeFile alone.
					mTrackWriter.close ();
				}
			}
			catch (IOException e) {}

			JsonWriter the_result = null;

			if (the_file_name == null)
			{
				//We cannot open the file for writing!
				return null;
			}

			switch (the_want)	{
				case VRTrackRecorder.WRITEMODE_TEMPORARY:
					the_result = VRTrack.openJsonFile (getTempFileName (), false);
					my_file_write_mode = VRTrackRecorder.WRITEMODE_TEMPORARY;
					break;
				case VRTrackRecorder.WRITEMODE_APPEND:
					the_result = VRTrack.openJsonFile (the_file_name, true);
					my_file_write_mode = VRTrackRecorder.WRITEMODE_APPEND;
					break;
				default:
					break;
			}
			mTrackWriter = the_result;
			return the_result;
		}
	}

	/**
	 * Ends the current write. For a full rewrite it moves the finished temporary file over the
	 * track file, so a rewrite that failed midway leaves the previous file in place. Close errors
	 * are ignored.
	 */
	private void closeFile ()
	{
		synchronized (mTrackWriterSynchronize)
		{
			if (mTrackWriter != null)
			{
				try
				{
					mTrackWriter.close ();
				}
				catch (IOException e) {}
				mTrackWriter = null;
			}

			File the_tmp_file = new File (getTempFileName ());
			File the_prod_file = new File (getFileName ());

			if ((my_file_write_mode == VRTrackRecorder.WRITEMODE_TEMPORARY)		&&
					(the_tmp_file.exists ())						) {
				if (the_tmp_file.renameTo (the_prod_file)) the_tmp_file.delete ();
			}
			my_file_write_mode = -1;
		}
	}

	/**
	 * Besides removing the file, it resets the saved index and forces a full rewrite, because the
	 * next save must start again with the header. It also zeroes the speed maximum kept for this
	 * track.
	 */
	private void deleteFile ()
	{
		if (my_filename != null)
		{
			File the_file = new File (my_filename);
			the_file.delete ();
			mLastSavedPointIndex = -1;
			my_track_needs_resave = true;
			AppSettings.getInstance().setMaximumRecordedGPSSpeed(0);
		}
	}

	/**
	 * Full rewrite through VRTrack's own serialiser, independent of the incremental writer.
	 */
	private boolean saveTrackToFile ()
	{
		if (mRecordTrack == null) return false;
		if (my_filename == null) return false;
		return mRecordTrack.saveToJsonFile (my_filename);
	}

	/**
	 * Writes the points not yet in the file, leaving out the last num_to_exclude of them. It
	 * appends when the file already holds points and no rewrite is pending; otherwise it writes
	 * the header and all points to the temporary file. Example: 10 points, exclude 1 gives
	 * cur_index 8; with saved index 5 it appends points 6 to 8. With a pending rewrite it writes 0
	 * to 8. Any failure flags a full rewrite and reports to VRRecordingErrorMonitor.
	 */
	private boolean saveUnsavedPointsExcept (int num_to_exclude) {

		if (mRecordTrack == null)
		{
			return false;
		}
		if (mRecordTrack.getCount() == 0) {
			return false;
		}

		// Decide whether we should write all points to file or just
		// add from the last one we successfully wrote.
		int cur_index = mRecordTrack.getCount() - 1 - num_to_exclude;

		if (V.logging ()) VRDebug.logDebug (11, "Deciding whether to save from " + mLastSavedPointIndex + " to " + cur_index);

		// Nothing to do when every included point is already saved. This also covers a single
		// point with one excluded, where cur_index is -1.
		if (mLastSavedPointIndex < cur_index)
		{
			synchronized (mTrackWriterSynchronize)
			{
				JsonWriter the_writer;

				if ((mLastSavedPointIndex >= 0) && (!my_track_needs_resave))
				{
					//Append only unwritten points to the current file
					the_writer = openFileForWrite (VRTrackRecorder.WRITEMODE_APPEND);
					if (the_writer == null)
					{
						VRRecordingErrorMonitor.getInstance().failed (VRRecordingErrorMonitor.Issue.CantBeSaved);
						return false;
					}
					try {
						// Reopen the points array (scope 1) without writing a '[' so the new
						// points continue the array already in the file.
						Method writeDeferredNameMethod = the_writer.getClass ().getDeclaredMethod("writeDeferredName");
						if (!writeDeferredNameMethod.isAccessible()) writeDeferredNameMethod.setAccessible (true);
						writeDeferredNameMethod.invoke (the_writer);
						Method openMethod = the_writer.getClass ().getDeclaredMethod("open", int.class, String.class);
						if (!openMethod.isAccessible()) openMethod.setAccessible (true);
						// Scope 1 is passed with "," in place of the bracket. The comma then
						// separates the first appended point from the points already in the file,
						// and the writer adds commas between the new points.
						openMethod.invoke(the_writer, 1, ",");
					} catch (Exception e) {
						VRDebug.logException (e);
						VRRecordingErrorMonitor.getInstance().failed (VRRecordingErrorMonitor.Issue.CantBeSaved);
						throw new Error ("VRTrackRecorder: failed to use reflection to open a json array without writing a '[': " + e);
					}
				}
				else
				{
					if (V.logging()) VRDebug.logDebug(11, "Save whole file or headers");
					the_writer = openFileForWrite (VRTrackRecorder.WRITEMODE_TEMPORARY);
					if (the_writer == null)
					{
						VRRecordingErrorMonitor.getInstance().failed (VRRecordingErrorMonitor.Issue.CantBeSaved);
						return false;
					}
					try {
						the_writer.beginObject ();

						mRecordTrack.writeHeaderToJson (the_writer);

						the_writer.name ("points");
						// The array and object are left open. Later appends continue this same
						// points array.
						the_writer.beginArray ();
					} catch (IOException e) {
						VRDebug.logException (e);
						VRRecordingErrorMonitor.getInstance().failed (VRRecordingErrorMonitor.Issue.CantBeSaved);
						my_file_write_mode = -1;
						closeFile ();
						my_track_needs_resave = true;
						return false;
					}
					// A fresh file holds no points yet, so the loop below starts from index 0.
					mLastSavedPointIndex = -1;
					my_track_needs_resave = false;
				}

				if (cur_index > mLastSavedPointIndex) {
					try {
						if (V.logging())
							VRDebug.logDebug(11, "Saving " + (mLastSavedPointIndex + 1) + " to " + cur_index + ".");
						for (int the_index = mLastSavedPointIndex + 1;
						the_index <=	cur_index;
						the_index++) {
							VRTrackPoint a_point = mRecordTrack.getPoint(the_index);
							if (null != a_point) {
								a_point.writeToJson (the_writer);
							}
						}
					} catch (IOException e) {
						VRDebug.logException(e);
						VRDebug.logWarning (11, "Error saving track point, flagging resave:" + e.toString ());
						closeFile ();
						if (UserSettings.getInstance().isLogActive()) VRUserLog.msg("TRACK", "Error saving track point");

						my_track_needs_resave = true;
						VRRecordingErrorMonitor.getInstance().failed(VRRecordingErrorMonitor.Issue.CantBeSaved);
						return false;
					}
					// Advanced only after every point in the range was written. After an
					// IOException the old index stays, alongside the rewrite flag.
					mLastSavedPointIndex = cur_index;
				} else {
					mLastSavedPointIndex = -1;
				}
			}
			VRRecordingErrorMonitor.getInstance().succeeded();
		}

		if (V.logging ()) VRDebug.logDebug (11, "Record Track Last Point Saved: " + mLastSavedPointIndex);
		return true;
	}

	/**
	 * Returns the track that new points go into. A missing or locked track is archived, and a new
	 * track is created, named with the title and the date and time of the incoming timestamp. When
	 * the map country differs from the track's grid type, the track is reloaded from its file,
	 * which sets the grid type to the current country. Returns null when archiving fails, so
	 * callers drop the point.
	 */
	private VRTrack prepareToRecord (long time, short country)
	{
		if (!mInitialized)
		{
			if (V.logging())
			{
				VRDebug.logError("called prepareToRecord() before being initialized!");
			}
		}

		VRTrack result;

		result = this.mRecordTrack;
		if ((result == null) ||
				(result.isLocked()))
		{
			if (!closeRecordTrackAndMoveToDatabase ())
			{
				//cannot move route recording to database!
				if (V.logging()) VRDebug.logError("prepareToRecord(): closeRecordTrackAndMoveToDatabase() returned null");
				return null;
			}

			result = new VRTrack();
			result.initializeWithEmptyList();
			// A new track has nothing on disk yet, so its first save must write the whole file.
			mLastSavedPointIndex = -1;
			my_track_needs_resave = true;
			AppSettings.getInstance().setMaximumRecordedGPSSpeed(0);


			setRecordTrack(result);

			result.setName	(
					new StringBuffer ()
							.append(VRApplication.getAppContext().getString(R.string.tracks_track_title))
							.append (" ")
							.append (DateFormat.getDateTimeInstance ()
									.format (new Date (time))).toString ());
			result.setGridPositionCoordType (MapSettings.getInstance().getCountry());
		}
		else
		{
			if (result.getGridPositionCoordType() != country)
			{
				closeFile ();
				// Closing first makes sure the file on disk is complete before it is read back.
				readTrackFromFileAtStartup (null);
			}
		}
		return result;
	}

	/**
	 * Archives the current track to TrackStorage and then removes the working file and clears the
	 * track. It returns true with nothing done when there is no track or it has no points. Garbage
	 * tracks are dropped without archiving. On a failed save everything is kept and false is
	 * returned, and callers refuse to start a new track.
	 */
	private boolean closeRecordTrackAndMoveToDatabase ()
	{
		if (!mInitialized)
		{
			VRDebug.logError("called closeRecordTrackAndMoveToDatabase() before being initialized!");
		}

		final VRTrack current_track = this.mRecordTrack;

		if ((current_track == null) ||
				(current_track.getCount() <= 0))
		{
			return true;
		}

		Runnable runCloseFiles = new Runnable ()
		{
			@Override
			public void run ()
			{
				closeFile ();
				deleteFile ();
				setRecordTrack(null);
				my_track_needs_resave = false;
			}
		};

		if (current_track.isGarbage ())
		{
			//Garbage tracks are discarded instead of being archived
			runCloseFiles.run ();
			return true;
		}

		if (V.logging ()) VRDebug.logDebug (11, "Closing record track & moving to object file.");

		// Flagged before the database save, presumably so that copy is written with all its
		// points.
		current_track.setPointsNeedResave ();

		// Remembered so checkAndHidePreviousTrack can later find this archived track by its first
		// time.
		UserSettings.getInstance().setLastTrackFirstDate (current_track.getStats().getFirstTimeBlocking ());

		boolean result = TrackStorage.getInstance().saveBlocking (current_track);

		if (!result)
		{
			VRDebug.logWarning (11, "Error moving record track to database.");
		}
		else
		{
			runCloseFiles.run ();
		}
		return result;
	}

	/**
	 * Loads the working file into a new current track. Because its points came from the file,
	 * mLastSavedPointIndex is set to the last of them, so later saves append after them. It
	 * returns false when the path is unknown, the file is missing or the load fails; on a failed
	 * load the current track is kept.
	 */
	public synchronized boolean readTrackFromFileAtStartup (Context context)
	{
		mInitialized = true;

		String the_file_name = getFileName (context);
		if (the_file_name == null)
		{
			return false;
		}

		if (!(new File(the_file_name).exists()))
		{
			return false;
		}
		VRTrack the_new_record = new VRTrack();

		boolean the_success = the_new_record.loadFromJsonFile (the_file_name, true);
		the_new_record.setGridPositionCoordType(MapSettings.getInstance().getCountry());

		if (the_success)
		{
			my_track_needs_resave = false;
			if (mRecordTrack != null)
			{
				this.setRecordTrack(null);
			}

			MapSettings.getInstance().getCountry();
			setRecordTrack (the_new_record);

			if (the_new_record.getPointsNeedResave())
			{
				// A loaded track that asks for a resave is rewritten at once.
				saveTrackToFile ();
			}
			mLastSavedPointIndex = the_new_record.getCount() - 1;
		}

		return the_success;
	}

	/**
	 * Brings the file up to date with every point. A pending rewrite goes through the full
	 * serialiser; otherwise unsaved points are appended, including the last one, and closeFile
	 * completes a temporary rewrite if that was the mode used.
	 */
	private synchronized boolean performSave() {
		if (my_track_needs_resave) {
			return saveTrackToFile();
		}
		else {
			if (!saveUnsavedPointsExcept (0)) return false;

			if (mRecordTrack == null) {
				return false;
			}
			else {
				closeFile ();
			}
		}

		return true;
	}

	/**
	 * True when starting would begin a new track rather than resume: no track, a locked track, or
	 * a gap since its last point of at least the split time. startRecording applies the time test
	 * only when split is true.
	 */
	public synchronized boolean willAutoSplitOnStart()
	{
		VRTrack recording = mRecordTrack;
		long time = System.currentTimeMillis();

		return ((recording == null) ||
				(recording.isLocked()) ||
				((time - recording.getStats().getLastTimeBlocking()) >= UserSettings.getInstance().getTrackSplitTime()));
	}

	/**
	 * Starts recording a track.
	 */
	public synchronized VRTrack startRecording (boolean split, final int routePoiId) throws ExposedException
	{
		// Without GPS hardware nothing starts and null is returned.
		if (!GPSCheckHelper.hasGPSHardware(VRApplication.getAppContext())) {
			return null;
		}

		if (V.logging()) VRDebug.logDebug(11, "Requesting start of Record Track.");
		if (!mIsRecording) {
			if (V.logging()) VRDebug.logDebug(11, "Really Starting Record Track.");
			VRTrack started_track = this.mRecordTrack;
			long time = System.currentTimeMillis();
			Analytics.Action analyticsAction = Analytics.Action.StartRecordingATrack;

			if ((started_track == null) || (started_track.isLocked()) ||
					(split && ((time - started_track.getStats().getLastTimeBlocking()) >= UserSettings.getInstance().getTrackSplitTime())))
			{
				if (!closeRecordTrackAndMoveToDatabase ()) {
					VRDebug.logError("startRecording(): closeRecordTrackAndMoveToDatabase() returned null");
					throw new ExposedException ("saving current recording track to database failed! " + (mInitialized ? "initialized" : "not initialized"));
				}
			}
			else
			{
				// Resuming: the track is shown again, and the next point opens a new segment in
				// the same track.
				started_track.setHidden (false);	//resume the previous track
				analyticsAction = Analytics.Action.ResumeRecordingATrack;

				requestNewSegment ();
			}
			mIsRecording = true;

			boolean track_was_created_now = mRecordTrack == null ? true :false;
			// The timer point with marker true gives the track its first point or its resume
			// marker. When the old track was archived, this call also creates the new track
			// through prepareToRecord.
			updateTrackFromTimer (System.currentTimeMillis (), true);

			VRTrack new_track = null;
			// new_track is returned only when a track was created by this call; a resumed track
			// still goes to listeners as started_track.
			if (track_was_created_now	&&
					mRecordTrack != null		) {
				if (routePoiId != 0 ) mRecordTrack.setRoutePoiId (routePoiId);
				new_track = mRecordTrack;
			}

			RecordTrackObservable.getInstance ().informListenersOfStart (new_track != null ? new_track : started_track);

			final int finalRoutePoiId = routePoiId;
			final Analytics.Action finalAnalyticsAction = analyticsAction;
			String strNavigating = routePoiId != 0 ? "Navigating" : "Not navigating";
			Analytics.logEventWithDimensions(Analytics.Category.MyAdventure, analyticsAction, strNavigating, null, new Analytics.Dimensions() {
				@Override
				public void assign() {
					if (finalRoutePoiId != 0) routeId = "" + finalRoutePoiId;
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy HH:mm:ss", Locale.US);
					// Point 0 exists by now because updateTrackFromTimer above added the first
					// point.
					long firstTime = VRTrackRecorder.this.mRecordTrack.getPoint(0).getTime();
					Calendar calendar = Calendar.getInstance(Locale.US);
					calendar.setTimeInMillis(firstTime);
					trackId = "" + format.format(calendar.getTime());
					if (finalAnalyticsAction == Analytics.Action.StartRecordingATrack) {
						general = "" + UserSettings.getInstance().getGpsIntervalRequest();
					}
				}
			});

			checkAndHidePreviousTrack();

			return new_track;
		} else 	{
			// Already recording: no new point, only the recording service is refreshed.
			RecorderAndNaviServiceManager.Companion.getInstance(VRApplication.getAppContext()).update(VRApplication.getAppContext());
		}
		return null;
	}

	/**
	 * Runs once per archived track. The stored first time is cleared before the background search,
	 * which hides the matching unlocked track in storage and saves it. The loop stops at the first
	 * track with that first time, whether it was hidden or not.
	 */
	private void checkAndHidePreviousTrack() {
		final long prevTrackFirstTime = UserSettings.getInstance().getLastTrackFirstDate();

		if (prevTrackFirstTime <= 0) {
			return;
		}

		UserSettings.getInstance().setLastTrackFirstDate(0);

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				TrackStorage trackStorage = TrackStorage.getInstance();

				if (trackStorage != null) {
					Set<VRBaseObject> outTracks = new HashSet<>();
					trackStorage.loadTracksWithFlag(4, false, outTracks);

					Iterator<VRBaseObject> trackIterator = outTracks.iterator();

					while (trackIterator.hasNext()) {
						Object track = trackIterator.next();

						if (track instanceof VRTrack) {
							VRTrack trackWithPrevTime = (VRTrack) track;

							if (trackWithPrevTime.getStats().getFirstTimeBlocking() == prevTrackFirstTime) {
								if (!trackWithPrevTime.isLocked()) {
									trackWithPrevTime.setHidden(true);
									TrackStorage.getInstance().saveBlocking(trackWithPrevTime);
								}

								break;
							}
						}
					}
				}
			}
		};

		Thread thread = new Thread(runnable);
		thread.start();
	}

	/**
	 * Stops recording a track.
	 */
	public synchronized void stopRecording()
	{
		if (!mInitialized)
		{
			VRDebug.logError("called stopRecording() before being initialized!");
		}
		if (V.logging()) VRDebug.logDebug(11, "Request Stop Record Track.");
		if (mIsRecording)					{
			if (V.logging()) VRDebug.logDebug(11, "Really Stopping Record Track.");
			// The closing marker point is added while mIsRecording is still true, so
			// setTrackNeedsResave only flags instead of writing early; performSave then writes
			// everything.
			updateTrackFromTimer (System.currentTimeMillis (), true);
			mIsRecording = false;

			performSave ();

			RecordTrackObservable.getInstance ().informListenersOfStop (mRecordTrack);
		}

		UserSettings.getInstance().setRecordingATrack(false);

		// Runs even when nothing was recording, so GPS can be released on any stop request.
		VRApplication.getGps().disconnectGPSIfNotNeeded();
	}

	public boolean isRecording()
	{
		return mIsRecording;
	}

	/**
	 * Stops recording (if necessary) and closes and archives the current track in the database.
	 * After calling this, starting to record will begin a new track instead of resuming the previous one.
	 */
	public synchronized boolean resetRecordTrack()
	{
		if (!mInitialized)
		{
			VRDebug.logError("called resetRecordTrack() before being initialized!");
		}
		// The final stop saves the track before it is archived.
		stopRecording ();
		VRTrack old_track = this.mRecordTrack;
		boolean result = closeRecordTrackAndMoveToDatabase ();
		RecordTrackObservable.getInstance ().informListenersOfReset (old_track);
		if ((result) && (old_track != null)) {
			TrackSegmentInfo tsi = new TrackSegmentInfo ();
			VRTrackStats.PersistedStats stats = old_track.getStats().getPersistedStats();
			tsi.stopTime=stats.getLastTime ();
			tsi.startTime=stats.getFirstTime ();
			tsi.length = stats.getLength ();
			tsi.duration = stats.getTotalDuration ();
			// Only a location no older than 30 seconds is sent along with the summary built from
			// the archived track's stats.
			Location recentLocation = VRLocationProvider.getGpsInstance (VRApplication.getAppContext ()).getRecentLocation (30*1000);
			new PushFitnessData (VRApplication.getApp(), tsi, DebugSettings.getInstance ().getWearFragment (), recentLocation);
		}
		NavigatorController.getInstance().stop ();
		return result;
	}

	/**
	 * Throws the current track away instead of archiving it: the file and any queued photo uploads
	 * for the track are deleted. Clearing my_filename makes the next getFileName resolve the path
	 * again.
	 */
	public synchronized void userDeletedTrack ()
	{
		stopRecording ();
		VRTrack old_track = mRecordTrack;
		closeFile ();
		deleteFile ();
		if (old_track != null)
		{
			TrackPhotosUploadDatabase.getInstance().deleteAllForTrack(old_track.getPOIID());
		}
		my_track_needs_resave = false;
		my_filename = null;
		mRecordTrack = null;
		RecordTrackObservable.getInstance ().informListenersOfReset (old_track);
	}

	//Minimum time / distance between track points (user settable)
	private static boolean isInTimeTolerance (VRTrackPoint point1, VRTrackPoint point2)
	{
		if (point1 == null || point2 == null)
		{
			return false;
		}
		long tolerance = UserSettings.getInstance().getTrackMinimumTime ();
		return (point2.getTime () - point1.getTime () < tolerance);
	}

	/**
	 * Compares squared distances so no square root is needed. Example: a 10 m minimum gives 100;
	 * points 8 m apart give 64, which is below it, so they are within tolerance. Points without
	 * positions never match.
	 */
	private static boolean isInDistanceTolerance (VRTrackPoint point1, VRTrackPoint point2)
	{
		if (point1 == null || point2 == null) return false;
		if (!(point1.hasPosition() && point2.hasPosition())) return false;

		double tolerance = UserSettings.getInstance().getTrackMinimumDistance ();
		tolerance = tolerance * tolerance;		// compared against the squared distance

		VRIntegerPoint e_n_point1 = point1.getENPoint ();
		VRIntegerPoint e_n_point2 = point2.getENPoint ();

		VRCoordConvertor convertor = VRCoordConvertor.getConvertor ();

		return convertor.distanceSqdBetweenPointsMetres (e_n_point1, e_n_point2) < tolerance;
	}

	/**
	 * Turns one GPS fix into a track point. The fix either becomes a new point or overwrites the
	 * last one when it adds too little: it is too soon after the point before last, or too close
	 * to both the last two points. Trailing timer points are removed first. A point whose sensor
	 * readings changed relevantly is always kept. The file save state, stats and maximum speed are
	 * updated, and addPointToTrack finishes the step.
	 */
	public synchronized void updateTrackFromPosition (VRGpsCoordinate gps, long timestamp,
													 boolean marker)
	{
		double altitude = VRGPSHolder.getGPSAltitude (gps);
		short country = MapSettings.getInstance().getCountry ();
		VRTrack track = prepareToRecord (timestamp, country);
		if (track == null) return;
		VRTrackPoint newPoint = new VRTrackPoint ();

		newPoint.set (gps);
		newPoint.setTimestamp (timestamp);
		newPoint.setAltitude (altitude);
		newPoint.setHasPosition ();
		newPoint.setAsPositionPoint ();
		if (marker) newPoint.setIsMarker ();
		if (myIsNewSegment) newPoint.setIsSegmentStart ();

		boolean retainSensor = false;
		boolean isSensorStale;

		for (Map.Entry<Integer, VRSensorValue> sensorItem : mLastSensorsValues.entrySet ())
		{
			int sensorIndex = sensorItem.getKey();
			VRSensorValue persistedValue = mLastSensorsValues.get (sensorIndex);

			if (persistedValue.isValidData())
			{
				newPoint.addSensorValue (persistedValue);

				if (retainSensor == false) {
					VRSensorValue storedValue = mLastSensorsStorageValues.get (sensorIndex);
					// The first sensor that isRelevant reports against its stored value keeps this
					// point from being merged. Later sensors are still attached but not tested.
					isSensorStale = persistedValue.isRelevant (storedValue);
					if (isSensorStale)
					{
						retainSensor = true;
					}
				}
			}
		}

		boolean hasRemovedLastPoint = false;

		VRTrackPoint lastPoint = track.getLastPoint ();

		// Timer points after the last fix are replaced by the fix itself. Markers and segment
		// starts stop the removal, so they survive.
		while ((lastPoint != null) && (!lastPoint.isMarker ()) && (!myIsNewSegment) && (!lastPoint.isPositionPoint ()))
		{
			if (V.logging ()) VRDebug.logDebug (11, ">> Removed old timer point.");
			track.removeLastPoint ();
			lastPoint = track.getLastPoint ();
			hasRemovedLastPoint = true;
		}

		if (retainSensor)
		{
			addPointWithTrack (track, newPoint);
		}
		else if ((lastPoint != null) && (!lastPoint.isMarker ()) && (!myIsNewSegment))
		{
			VRTrackPoint lastLastPoint = track.getLastLastPoint ();

			boolean nukeCurrentGPSPoint = isInTimeTolerance (lastLastPoint, newPoint) ||
					(isInDistanceTolerance (lastPoint, newPoint) &&
							isInDistanceTolerance (lastLastPoint, newPoint));

			if (nukeCurrentGPSPoint)
			{
				// Merge: the last point takes the new fix's data and stays the same object, so
				// newPoint now refers to it.
				lastPoint.set (newPoint);
				newPoint = lastPoint;
			}
			else
			{
				track.addPoint (newPoint);
			}
		}
		else
		{
			addPointWithTrack (track, newPoint);
			if (V.logging())
			{
				VRDebug.logDebug (11, ">> Adding new GPS point (no prev or prev was marker/seg).");
			}
		}

		// If the changed or removed point was already written, appending cannot fix the file, so a
		// full rewrite is flagged. Example: saved index 9 and 10 points after overwriting point 9
		// gives 9 >= 9, a rewrite. After an add, with 11 points, 9 >= 10 is false, so the point is
		// appended later.
		if (mLastSavedPointIndex >= track.getCount() - 1)
		{
			if (V.logging())
			{
				VRDebug.logDebug (11, ">> Schedule for resave");
			}
			setTrackNeedsResave ();
		}

		if (hasRemovedLastPoint)
		{
			// Removed points make incremental stats wrong, so cached stats are dropped rather than
			// updated.
			track.getStats().resetCachedStats ();
		}
		else
		{
			track.getStats().updateStats ();
		}

		// Gives the previous point a position when it had none, such as a marker from a timer
		// tick. The same applies when it is not a GPS point and the new point does not start a
		// segment.
		if ((lastPoint != null) && (!lastPoint.hasPosition () || (!newPoint.isSegmentStart () && !lastPoint.isPositionPoint ())))
		{
			lastPoint.setPositionOnly (newPoint);
		}

		if (gps.getSpeed() > AppSettings.getInstance().getMaximumRecordedGPSSpeed())
		{
			AppSettings.getInstance().setMaximumRecordedGPSSpeed(gps.getSpeed());
		}

		addPointToTrack (track, newPoint);
	}

	/**
	 * Before adding the point, the current value of each sensor it carries is stored as the
	 * reference for later relevance tests. Points added through track.addPoint directly leave
	 * those references unchanged.
	 */
	private void addPointWithTrack (VRTrack track, VRTrackPoint lastPoint)
	{
		HashMap<Integer, VRSensorValue> lastSensors = lastPoint.getSensorValues();

		if (lastSensors != null)
		{
			for (Map.Entry<Integer, VRSensorValue> sensorItem : lastSensors.entrySet())
			{
				int sensorIndex = sensorItem.getKey();
				VRSensorValue lastSensorValue = mLastSensorsValues.get (sensorIndex);
				mLastSensorsStorageValues.put (sensorIndex, lastSensorValue);
			}
		}

		track.addPoint (lastPoint);
	}

	/**
	 * Records a time-only point. A trailing timer point in the current segment is just re-stamped,
	 * so repeated ticks keep a single trailing point. After a fix, the new timer point copies the
	 * fix's position. After a marker, a segment start or an empty track, it is added with no
	 * position.
	 */
	public synchronized void updateTrackFromTimer (long timestamp, boolean marker)
	{
		if (V.logging()) VRDebug.logDebug(11,  "> Requesting Timer Update to Record Track.");

		short country = MapSettings.getInstance().getCountry ();
		VRTrack track = prepareToRecord (timestamp, country);
		if (track == null) return;
		VRTrackPoint newPoint = new VRTrackPoint ();
		newPoint.set (0, 0, 0, 0, timestamp, Double.NaN);

		if (marker) newPoint.setIsMarker ();

		//add timer point to local track
		VRTrackPoint lastPoint = track.getLastPoint ();
		if ((lastPoint != null) && (!myIsNewSegment) && (!lastPoint.isMarker ()))
		{
			if (!lastPoint.isPositionPoint ())
			{
				// Last point was a timer point - overwrite it
				lastPoint.setTimestamp (timestamp);
				if (marker) lastPoint.setIsMarker ();
				// Re-stamping a point that is already in the file needs a full rewrite.
				if (mLastSavedPointIndex == track.getCount() - 1)
				{
					setTrackNeedsResave ();
				}
				if (V.logging()) VRDebug.logDebug(11, ">> Updating previous timer point.");
			}
			else
			{
				// Last point was a GPS point (or at least had a position)
				newPoint.setPositionOnly (lastPoint);
				track.addPoint (newPoint);
				lastPoint = newPoint;
				if (V.logging()) VRDebug.logDebug(11,  ">> Adding new timer point (prev was GPS).");
			}
		}
		else
		{
			// No previous point, or it was a marker / new segment - add as new point
			track.addPoint (newPoint);
			lastPoint = newPoint;
			if (V.logging()) VRDebug.logDebug(11, ">> Adding new timer point (no prev or was marker/seg).");
		}
		addPointToTrack (track, lastPoint);
	}

	/**
	 * Comes from AppSettings, so the value persists; it is reset to 0 for each new track and when
	 * the file is deleted.
	 */
	public double getMaximumRecordedGPSSpeed()
	{
		return AppSettings.getInstance().getMaximumRecordedGPSSpeed();
	}

	/**
	 * Runs at most once per MINIMUM_TRACK_SAVE_TIME. The last point is held back because the next
	 * fix or tick may still overwrite it, and closing the file completes any temporary rewrite.
	 */
	private void savePointsIfNecessary ()
	{
		long cur_time = System.currentTimeMillis ();
		if ((cur_time - my_last_forced_save_time) > MINIMUM_TRACK_SAVE_TIME)
		{
			my_last_forced_save_time = cur_time;
			saveUnsavedPointsExcept (1);	//the last point may still be replaced, so it is not saved yet
			closeFile ();
		}
	}

	/**
	 * Final step for every recorded point. It back-fills a segment start that lacked a position,
	 * marks the point as a segment start when one is pending, stamps the modification time, saves
	 * if the throttle allows and notifies listeners.
	 */
	private void addPointToTrack (VRTrack track, VRTrackPoint lastPoint)
	{
		if (mySegmentStartNeedsPosition && lastPoint.hasPosition())
		{
			if (V.logging())
				VRDebug.logDebug(11, "> Setting segment start position...");
			VRTrackPoint trackStart = track.getLastSegmentStart();

			if (trackStart != null) {
				//Copy coordinate data from new point to our start
				trackStart.setPositionOnly(lastPoint);
			}

			mySegmentStartNeedsPosition = false;
			// The segment start may already be in the file, so its new position needs a full
			// rewrite.
			setTrackNeedsResave();
		}

		if (myIsNewSegment) {
			lastPoint.setIsSegmentStart (); // and also a marker
			lastPoint.setIsMarker ();
			if (!lastPoint.hasPosition())
				mySegmentStartNeedsPosition = true;

			if (V.logging ())
				VRDebug.logDebug (11, "> New segment started.");
		}
		myIsNewSegment = false;

		track.setLocallyModified(System.currentTimeMillis());
		savePointsIfNecessary ();
		RecordTrackObservable.getInstance ().informListenersOfUpdate (track);
	}

	/**
	 * While recording this only flags the rewrite for the next save; when not recording the whole
	 * track is written at once. Returns the write result, or true when deferred.
	 */
	public synchronized boolean setTrackNeedsResave() {
		//Forces a full resave of the current track with all its points
		my_track_needs_resave = true;
		if (!isRecording()) {
			//If we are not recording, save to file immediately
			return saveTrackToFile();
		}
		return true;
	}

	private void requestNewSegment ()
	{
		myIsNewSegment = true;
	}

	/**
	 * When the map country has changed since the track was loaded, pending points are saved and
	 * the track is reloaded so its grid type matches. The reload replaces mRecordTrack, so the
	 * field is read again for the result.
	 */
	public VRTrack getRecordTrack (Context context)
	{
		VRTrack the_track = mRecordTrack;
		if (the_track != null && (the_track.getGridPositionCoordType() != MapSettings.getInstance().getCountry()) ) {

			if (mIsRecording) {
				performSave ();
			}

			readTrackFromFileAtStartup (context);
		}

		return mRecordTrack;
	}

	private static final int WRITEMODE_TEMPORARY = 1;
	private static final int WRITEMODE_APPEND = 2;

	/**
	 * Every track that becomes current gets the user's recording category and the recording flag.
	 */
	private void setRecordTrack(VRTrack track) {
		this.mRecordTrack = track;
		if (track != null) {
			track.setRouteCategory (UserSettings.getInstance().getTrackRecordingCategoryId ());
			track.setIsRecordingTrackFlag (true);
		}
	}
}
