/*
 * Computes and caches statistics for one VRTrack that are costly to derive: heart-rate
 * average/min/max, GPS distance, duration and speed, and terrain height gain, loss, extremes and
 * real length sampled from map heights. The two inner stats classes each remember the last track
 * point index they processed, so a later update walks only the points added since then. The outer
 * class creates each of them lazily on first request and exposes it through a blocking getter or
 * an RxJava Observable that runs the same update on an io or computation scheduler. A few summary
 * values are also copied into PersistedStats, which the getters consult first; updateStats and
 * resetCachedStats clear it. Cancellation is cooperative: the workers check the CancelIndicator
 * between steps and report false or null once it says cancelled.
 */
package com.normetia.viewranger.overlay;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.sensors.controls.VRSensorHRValue;
import com.normetia.viewranger.android.sensors.controls.VRSensorValue;
import com.normetia.viewranger.android.sensors.controls.VRSensors;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.settings.UserSettings;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TLongArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * class to contain expensive to recalculate stats about a track.
 */
public class VRTrackStats
{
	/**
	 * The track whose points are read; the inner stats classes reach it through their outer
	 * instance.
	 */
	private VRTrack mTrack;

	/**
	 * Speed smoothing window: calculateSpeedAtIndex keeps looking back until the window spans
	 * 20000 ms, or at least 10000 ms and 8 points.
	 */
	private static long MINIMUM_SPEED_WINDOW_MILLIS = 20 * 1000;
	private static int MINIMUM_SPEED_WINDOW_POINTS = 8;

	/**
	 * Set whenever heart-rate stats must be rebuilt. It is cleared by updateHRStats only once the
	 * track has at least two points to scan.
	 */
	private boolean mNeedUpdateHR = true;
	/**
	 * Heart-rate value per point index, NaN where a point carries no heart-rate reading.
	 */
	private double[] mCachedHRArray = null;
	/**
	 * Three slots as filled by updateHRStats: average, minimum, maximum.
	 */
	private double[] mCachedHRStats = null;
	/**
	 * Created lazily by the height getters; null until the first request and again after
	 * resetCachedStats.
	 */
	private MapHeightStats mMapHeightStats = null;
	/**
	 * Created lazily by the distance getters; null until the first request and again after
	 * resetCachedStats.
	 */
	private SpeedDistanceDurationHeightStats mSpeedDistanceDurationStats = null;

	/**
	 * Summary values that let getters skip recomputation; this instance is never replaced, only
	 * cleared.
	 */
	private PersistedStats mPersistedStats = new PersistedStats();

	public VRTrackStats(VRTrack track)
	{
		mTrack = track;
	}

	/**
	 * Drops both incremental stats objects rather than resetting them, so the next request builds
	 * a fresh object that scans from point zero. It also clears the persisted values and marks
	 * heart rate as stale.
	 */
	public synchronized void resetCachedStats()
	{
		mPersistedStats.clear();
		mMapHeightStats = null;
		mSpeedDistanceDurationStats = null;
		updateStats();
	}

	/**
	 * Lighter than resetCachedStats: clears the persisted values and flags heart rate for rebuild,
	 * but keeps the incremental objects, which then resume from the index they last reached.
	 */
	public void updateStats()
	{
		getPersistedStats().clear();
		mNeedUpdateHR = true;
	}

	public PersistedStats getPersistedStats()
	{
		return mPersistedStats;
	}

	/**
	 * Creates the height stats object on first use, then updates it on the calling thread. The
	 * object is returned even if the update was cancelled or failed; its values are then those
	 * stored by the last update that ran to its end, or NaN before any.
	 */
	public MapHeightStats getUpdatedHeightStatsBlocking(CancelIndicator pCancelIndicator)
	{
		MapHeightStats lHeightStats = mMapHeightStats;
		if(lHeightStats == null)
		{
			lHeightStats = new MapHeightStats();
			mMapHeightStats = lHeightStats;
		}
		lHeightStats.updateBlocking(pCancelIndicator);
		return lHeightStats;
	}

	/**
	 * The Boolean from update is mapped to the stats object, or to null when the update was
	 * cancelled or failed, so every map function downstream checks for null and yields NaN.
	 */
	public Observable<MapHeightStats> getUpdatedHeightStats(CancelIndicator pCancelIndicator)
	{
		MapHeightStats lHeightStats = mMapHeightStats;
		if(lHeightStats == null)
		{
			lHeightStats = new MapHeightStats();
			mMapHeightStats = lHeightStats;
		}
		// The anonymous Func1 below needs a final reference to capture.
		final MapHeightStats lHeightStatsFinal = lHeightStats;
		return lHeightStats
				.update(pCancelIndicator)
				.map
					(
						new Func1< Boolean, MapHeightStats >()
						{
							@Override
							public MapHeightStats call( Boolean pUpdated )
							{
								if( !pUpdated )
									return null;
								return lHeightStatsFinal;
							}
						}
					)
				.subscribeOn( Schedulers.io() );
	}

	/**
	 * Same lazy creation as the height getter; the update runs on the calling thread and the
	 * object is returned whatever it reported.
	 */
	public SpeedDistanceDurationHeightStats getUpdatedDistanceStatsBlocking(final CancelIndicator pCancelIndicator)
	{
		SpeedDistanceDurationHeightStats lSpeedDistanceDurationStats = mSpeedDistanceDurationStats;
		if(lSpeedDistanceDurationStats == null)
		{
			lSpeedDistanceDurationStats = new SpeedDistanceDurationHeightStats();
			mSpeedDistanceDurationStats = lSpeedDistanceDurationStats;
		}
		lSpeedDistanceDurationStats.updateBlocking(pCancelIndicator);
		return lSpeedDistanceDurationStats;
	}

	/**
	 * Observable form of the distance stats: null downstream means the update was cancelled or
	 * could not run, for example on an empty track.
	 */
	public Observable<SpeedDistanceDurationHeightStats> getUpdatedDistanceStats(final CancelIndicator pCancelIndicator)
	{
		SpeedDistanceDurationHeightStats lSpeedDistanceDurationStats = mSpeedDistanceDurationStats;
		if(lSpeedDistanceDurationStats == null)
		{
			lSpeedDistanceDurationStats = new SpeedDistanceDurationHeightStats();
			mSpeedDistanceDurationStats = lSpeedDistanceDurationStats;
		}
		final SpeedDistanceDurationHeightStats lSpeedDistanceDurationStatsFinal = lSpeedDistanceDurationStats;
		return lSpeedDistanceDurationStats
				.update( pCancelIndicator )
				.map( new Func1< Boolean, SpeedDistanceDurationHeightStats >()
					{
						@Override
						public SpeedDistanceDurationHeightStats call( Boolean pUpdated )
						{
							if( !pUpdated )
								return null;
							return lSpeedDistanceDurationStatsFinal;
						}
					} )
				.subscribeOn( Schedulers.computation() );
	}

	/**
	 * ONLY call from background thread
	 */
	protected double[] updateHRStats(boolean pEnsurePointLoadedFlag)
	{
		// Rebuilds the heart-rate array and its average/min/max under this object's lock. The
		// Observable path passes true so point data are loaded first; the blocking getters pass
		// false and use whatever points are already in memory.
		synchronized (this)
		{
			if(pEnsurePointLoadedFlag)
				mTrack.loadPointDataIfNecessary();
			int lPointsCount = mTrack.getCount();
			Vector<VRTrackPoint> lPoints = mTrack.getPoints();
			// With fewer than two points nothing is rebuilt: the previous cached arrays and the
			// stale flag stay as they were, and null tells the blocking getters there is no data.
			if(lPoints == null || lPointsCount <= 1)
				return null;

			mNeedUpdateHR = false;
			double[] lHRValuesArray = new double[lPointsCount];

			Arrays.fill(lHRValuesArray, Double.NaN);

			// NaN start values mean a track without any heart-rate readings reports NaN for all
			// three statistics.
			mCachedHRStats = new double[3];	// 0-avg, 1-min, 2-max

			Arrays.fill(mCachedHRStats, Double.NaN);

			double lHRSum = 0.0;
			int lHRCount = 0;
			for(int i=0;i<lPointsCount;i++)
			{
				VRTrackPoint lTP = lPoints.elementAt(i);
				HashMap<Integer, VRSensorValue> lSensors = lTP.getSensorValues();
				if(lSensors != null)
				{
					VRSensorValue lSensorValue = lSensors.get(VRSensors.TYPE_HR_SENSOR);
					// Only VRSensorHRValue entries under the heart-rate key count; a point without
					// one keeps NaN in its slot.
					if(lSensorValue != null && lSensorValue instanceof VRSensorHRValue)
					{
						double lHR = ((VRSensorHRValue)lSensorValue).getValue();
						lHRValuesArray[i] = lHR;
						if(!Double.isNaN(lHR))
						{
							lHRSum += lHR;
							lHRCount++;
						}
						// NaN readings never update min or max, and the isNaN test lets the first
						// valid reading seed both. Example: readings 120, NaN, 90 give max 120,
						// min 90, sum 210 over 2 readings, so average 105.
						if( (lHR > mCachedHRStats[2] || Double.isNaN(mCachedHRStats[2])) && !Double.isNaN(lHR))
							mCachedHRStats[2] = lHR;
						if( (lHR < mCachedHRStats[1] || Double.isNaN(mCachedHRStats[1])) && !Double.isNaN(lHR))
							mCachedHRStats[1] = lHR;
					}
				}
			}
			if(lHRCount > 0)
				mCachedHRStats[0] = lHRSum / lHRCount;

			// Published after the loop, so getCachedHRArray returns either the previous array or a
			// fully built one.
			mCachedHRArray = lHRValuesArray;
			return lHRValuesArray;
		}
	}

	/**
	 * Fresh cached stats are returned at once. Otherwise the rebuild runs on the io scheduler and
	 * the current mCachedHRStats is emitted, which is still null if the track had fewer than two
	 * points; the map functions turn null into NaN.
	 */
	protected Observable< double[] > getUpdatedHrStats()
	{
		if( mCachedHRStats != null && !mNeedUpdateHR )
			return Observable.just( mCachedHRStats );

		return Observable
				.create
					(
						new Observable.OnSubscribe< double[] >()
						{
							@Override
							public void call( Subscriber< ? super double[] > pSubscriber )
							{
								updateHRStats( true );
								pSubscriber.onNext( mCachedHRStats );
								pSubscriber.onCompleted();
							}
						}
					)
				.subscribeOn( Schedulers.io() );
	}

	/**
	 * Emits null instead of a time when cancellation was requested before the work started.
	 */
	public Observable<Long> getFirstTime(final CancelIndicator pIndicator)
	{
		return Observable
				.create
					(
						new Observable.OnSubscribe< Long >()
						{
							@Override
							public void call( Subscriber< ? super Long > pSubscriber )
							{
								if( pIndicator != null && pIndicator.isCancelled() )
								{
									pSubscriber.onNext( null );
									pSubscriber.onCompleted();
									return;
								}
								pSubscriber.onNext( getFirstTimeBlocking() );
								pSubscriber.onCompleted();
							}
						}
					)
				.subscribeOn( Schedulers.io() );
	}

	/**
	 * A persisted value is used only when positive, because 0 is the cleared state. An empty or
	 * pointless track gives -1 and stores nothing.
	 */
	public long getFirstTimeBlocking()
	{
	    long lFirstTime = getPersistedStats().getFirstTime();
	    if(lFirstTime > 0)
	        return lFirstTime;
		Vector<VRTrackPoint> lPoints = mTrack.getPoints();
		if(lPoints != null && lPoints.size() > 0)
		{
			VRTrackPoint lFirst = lPoints.elementAt(0);
			lFirstTime = lFirst.getTime();
            getPersistedStats().setFirstTime(lFirstTime);
		}
		else
			lFirstTime = -1;
		return lFirstTime;
	}

	/**
	 * Emits null instead of a time when cancellation was requested before the work started.
	 */
	public Observable<Long> getLastTime(final CancelIndicator pIndicator)
	{
		return Observable
				.create
					(
						new Observable.OnSubscribe< Long >()
						{
							@Override
							public void call( Subscriber< ? super Long > pSubscriber )
							{
								if( pIndicator != null && pIndicator.isCancelled() )
								{
									pSubscriber.onNext( null );
									pSubscriber.onCompleted();
									return;
								}
								pSubscriber.onNext( getLastTimeBlocking() );
								pSubscriber.onCompleted();
							}
						}
					)
				.subscribeOn( Schedulers.io() );
	}

	/**
	 * Mirror of getFirstTimeBlocking, using the newest point; 0 in the persisted stats means unset
	 * and -1 means no points.
	 */
	public long getLastTimeBlocking()
	{
	    long lLastTime = getPersistedStats().getLastTime();
	    if(lLastTime > 0)
	        return lLastTime;
		Vector<VRTrackPoint> lPoints = mTrack.getPoints();
		if(lPoints != null && lPoints.size() > 0)
		{
			VRTrackPoint lLast = lPoints.elementAt(lPoints.size() - 1);
			lLastTime = lLast.getTime();
            getPersistedStats().setLastTime(lLastTime);
		}
		else
			lLastTime = -1;
		return lLastTime;
	}

	/**
	 * The average is persisted only when it is a number and no cancel is pending, so
	 * getAverageSpeedBlocking can later return it without a scan.
	 */
	public Observable< Double > getAverageSpeed(final CancelIndicator pCancelIndicator)
	{
		return getUpdatedDistanceStats( pCancelIndicator )
				.map( new Func1< SpeedDistanceDurationHeightStats, Double >()
					{
						@Override
						public Double call( SpeedDistanceDurationHeightStats pSpeedDistanceDurationStats )
						{
							if( pSpeedDistanceDurationStats == null )
								return Double.NaN;
							double lAverageSpeed = pSpeedDistanceDurationStats.getAverageSpeed();
							if( !Double.isNaN( lAverageSpeed ) && ( pCancelIndicator == null || !pCancelIndicator.isCancelled() ) )
								getPersistedStats().setAverageSpeed( lAverageSpeed );
							return lAverageSpeed;
						}
					} );
	}

	/**
	 * A persisted average wins. Otherwise the average is computed incrementally and returned, but
	 * this path does not store it.
	 */
	public synchronized double getAverageSpeedBlocking(CancelIndicator pIndicator)
	{
		double lAverageSpeed = getPersistedStats().getAverageSpeed();
		if(!Double.isNaN(lAverageSpeed))
		    return lAverageSpeed;
		SpeedDistanceDurationHeightStats lSpeedStats = getUpdatedDistanceStatsBlocking(pIndicator);
		if(lSpeedStats == null)
			return Double.NaN;
		lAverageSpeed = lSpeedStats.getAverageSpeed();

		return lAverageSpeed;
	}

	/**
	 * Always goes through the incremental update: moving distance over moving time, where moving
	 * means the smoothed speed at a point exceeded the user's minimum stationary speed.
	 */
	public synchronized double getAverageMovingSpeedBlocking(CancelIndicator pIndicator)
	{
		SpeedDistanceDurationHeightStats lSpeedStats = getUpdatedDistanceStatsBlocking(pIndicator);
		if(lSpeedStats == null)
			return Double.NaN;
		double lAverageSpeed = lSpeedStats.getAverageSpeedWhileMoving();
		return lAverageSpeed;
	}

	/**
	 * The maximum of the smoothed per-point speeds, or NaN when no stats could be built.
	 */
	public Observable<Double> getMaxSpeed(final CancelIndicator pIndicator)
	{
		return getUpdatedDistanceStats(pIndicator).map(new Func1< SpeedDistanceDurationHeightStats, Double>()
						{
							@Override
							public Double call(SpeedDistanceDurationHeightStats pStats) {
								if(pStats == null)
									return Double.NaN;
								double lMaxSpeed = pStats.getMaxSpeed();
								return lMaxSpeed;
							}
						});
	}

	/**
	 * Blocking form of getMaxSpeed; the incremental update runs on the calling thread.
	 */
	public synchronized double getMaxSpeedBlocking(final CancelIndicator pIndicator)
	{
		SpeedDistanceDurationHeightStats lSpeedStats = getUpdatedDistanceStatsBlocking(pIndicator);
		if(lSpeedStats == null)
			return Double.NaN;
		double lMaxSpeed = lSpeedStats.getMaxSpeed();
		return lMaxSpeed;
	}

	/**
	 * ONLY call from background thread
	 * @param pCancelIndicator - may be null
	 */
	public synchronized double getDistanceBlocking(boolean pComputeIfNotStored, CancelIndicator pCancelIndicator)
	{
	    // A persisted length is returned without touching the track. With pComputeIfNotStored
	    // false, a miss gives NaN instead of a full scan.
	    double lDistance = getPersistedStats().getLength();
	    if(!Double.isNaN(lDistance))
	        return lDistance;
		if(!pComputeIfNotStored)
			return Double.NaN;
		SpeedDistanceDurationHeightStats lStats = getUpdatedDistanceStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return Double.NaN;
		lDistance = lStats.getLength();
		// A length produced while a cancel is pending is still returned but not persisted.
		if( !Double.isNaN( lDistance ) && ( pCancelIndicator == null || !pCancelIndicator.isCancelled() ) )
			getPersistedStats().setLength( lDistance );
		return lDistance;
	}

	/**
	 * Observable twin of getDistanceBlocking, with the same persisted shortcut and the same
	 * store-unless-cancelled rule.
	 */
	public Observable<Double> getDistance(final boolean pComputeIfNotStored, final CancelIndicator pCancelIndicator)
	{
	    double lDistance = getPersistedStats().getLength();
	    if(!Double.isNaN(lDistance))
	        return Observable.just(lDistance);
		if(!pComputeIfNotStored)
			return Observable.just(Double.NaN);
		return getUpdatedDistanceStats(pCancelIndicator).map(new Func1<SpeedDistanceDurationHeightStats, Double>()
				{
				@Override
				public Double call(SpeedDistanceDurationHeightStats pStats) {
					if (pStats == null)
						return Double.NaN;
					double lDistance = pStats.getLength();

					if( !Double.isNaN( lDistance ) && ( pCancelIndicator == null || !pCancelIndicator.isCancelled() ) )
						getPersistedStats().setLength( lDistance );

					return lDistance;
				}
				});
	}

	/**
	 * @param pCancelIndicator - may be null
	 */
	public Observable< Double > getRealDistance(CancelIndicator pCancelIndicator)
	{
		// Real distance comes from the map-height sampling, so it includes height changes, unlike
		// getDistance, which uses GPS positions only.
		return getUpdatedHeightStats( pCancelIndicator )
				.map( new Func1< MapHeightStats, Double >()
					{
						@Override
						public Double call( MapHeightStats mapHeightStats )
						{
							if( mapHeightStats == null )
								return Double.NaN;
							double lDistance = mapHeightStats.getRealDistance();
							return lDistance;
						}
					} );
	}

	/**
	 * ONLY call from background thread
	 * @param pCancelIndicator - may be null
	 */
	public synchronized long getDurationBlocking(boolean pComputeIfNotStored, CancelIndicator pCancelIndicator)
	{
        // The persisted duration is trusted only for a track not flagged as recording, because a
        // recording track keeps growing; any non-negative stored value counts as set.
        if(!mTrack.isRecordingTrackFlag())
        {
            long lDuration = getPersistedStats().getTotalDuration();
            if(lDuration > -1)
                return lDuration;
        }
		if(!pComputeIfNotStored)
			return -1;
		SpeedDistanceDurationHeightStats lStats = getUpdatedDistanceStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return -1;
		// This blocking path returns the computed duration without persisting it.
		long lDuration = lStats.getTotalDuration();

		return lDuration;
	}

	/**
	 * ONLY call from background thread
	 * @param pCancelIndicator - may be null
	 */
	public synchronized long getDurationBlocking(CancelIndicator pCancelIndicator)
	{
		// Always allows computation when nothing is persisted.
		return getDurationBlocking(true, pCancelIndicator);
	}

	public Observable<Long> getDuration(final CancelIndicator pCancelIndicator)
	{
        // Persisted duration is used only for a track not flagged as recording; a computed
        // duration is stored when non-negative and no cancel is pending.
        if(!mTrack.isRecordingTrackFlag())
        {
            long lDuration = getPersistedStats().getTotalDuration();
            if(lDuration >= 0)
                return Observable.just(lDuration);
        }
		return getUpdatedDistanceStats(pCancelIndicator).map(new Func1<SpeedDistanceDurationHeightStats, Long>()
				{
				@Override
				public Long call(SpeedDistanceDurationHeightStats pStats) {
					if(pStats == null)
						return -1L;
					long lDuration = pStats.getTotalDuration();
					if( lDuration >= 0 && ( pCancelIndicator == null || !pCancelIndicator.isCancelled() ) )
						getPersistedStats().setTotalDuration( lDuration );
					return lDuration;
				}
				});
	}

	/**
	 * ONLY call from background thread
	 * @param pCancelIndicator - may be null
	 */
	public String getDurationAsString(CancelIndicator pCancelIndicator)
	{
		// -1 signals that no duration could be produced, and it becomes null instead of a
		// formatted string.
		long lDuration = getDurationBlocking(pCancelIndicator);
		if(lDuration == -1)
			return null;
		return VRUnits.writeHoursMinutesSecondsFromMillis(lDuration);
	}

	/**
	 * -1 when the stats could not be built; otherwise the summed time of legs whose smoothed speed
	 * exceeded the minimum stationary speed.
	 */
	public synchronized long getDurationWhileMovingBlocking(CancelIndicator pCancelIndicator)
	{
		SpeedDistanceDurationHeightStats lStats = getUpdatedDistanceStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return -1;
		long lDurationWhileMoving = lStats.getDurationWhileMoving();
		return lDurationWhileMoving;
	}

	public synchronized long getDurationWhileStationaryBlocking(CancelIndicator pCancelIndicator)
	{
		SpeedDistanceDurationHeightStats lStats = getUpdatedDistanceStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return -1;
		// Stationary time is what remains of the total after moving time. getTotalDuration may add
		// pending and live time, which is counted as stationary. Example: 600000 ms total and
		// 420000 ms moving give 180000 ms.
		long lDurationWhileStationary = lStats.getTotalDuration() - lStats.getDurationWhileMoving();
		return lDurationWhileStationary;
	}

	/**
	 * The height getters below all share the lazily created MapHeightStats and map a null stats
	 * object to NaN.
	 */
	public Observable<Double> getHeightGain(CancelIndicator pCancelIndicator)
	{
		return getUpdatedHeightStats(pCancelIndicator).map(new Func1<MapHeightStats, Double>()
			{
				@Override
				public Double call(MapHeightStats pStats) {
					if(pStats == null)
						return Double.NaN;
					return pStats.getHeightGain();
				}
			});
	}

	/**
	 * Blocking forms run the incremental height update on the calling thread, which may fetch many
	 * map heights.
	 */
	public synchronized double getHeightGainBlocking(CancelIndicator pCancelIndicator)
	{
		MapHeightStats lStats = getUpdatedHeightStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return Double.NaN;
		return lStats.getHeightGain();
	}

	public Observable<Double> getHeightLoss(CancelIndicator pCancelIndicator)
	{
		return getUpdatedHeightStats(pCancelIndicator).map(new Func1<MapHeightStats, Double>()
				{
				@Override
				public Double call(MapHeightStats pStats) {
					if(pStats == null)
						return Double.NaN;
					return pStats.getHeightLoss();
				}
				});
	}

	public synchronized double getHeightLossBlocking(CancelIndicator pCancelIndicator)
	{
		MapHeightStats lStats = getUpdatedHeightStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return Double.NaN;
		return lStats.getHeightLoss();
	}

	public Observable<Double> getMaxHeight(CancelIndicator pCancelIndicator)
	{
		return getUpdatedHeightStats(pCancelIndicator).map(new Func1<MapHeightStats, Double>()
				{
				@Override
				public Double call(MapHeightStats pStats) {
					if(pStats == null)
						return Double.NaN;
					return pStats.getMaxHeight();
				}
				});
	}

	public synchronized double getMaxHeightBlocking(CancelIndicator pCancelIndicator)
	{
		MapHeightStats lStats = getUpdatedHeightStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return Double.NaN;
		return lStats.getMaxHeight();
	}

	public Observable<Double> getMinHeight(CancelIndicator pCancelIndicator)
	{
		return getUpdatedHeightStats(pCancelIndicator).map(new Func1<MapHeightStats, Double>()
				{
				@Override
				public Double call(MapHeightStats pStats) {
					if(pStats == null)
						return Double.NaN;
					return pStats.getMinHeight();
				}
				});
	}

	public synchronized double getMinHeightBlocking(CancelIndicator pCancelIndicator)
	{
		MapHeightStats lStats = getUpdatedHeightStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return Double.NaN;
		return lStats.getMinHeight();
	}

	/**
	 * Returns the array from the last heart-rate rebuild, or null before any; nothing is
	 * recomputed here.
	 */
	public double[] getCachedHRArray()
	{
		return mCachedHRArray;
	}

	/**
	 * The distance stats as last computed, or null; nothing is recomputed.
	 */
	public SpeedDistanceDurationHeightStats getCachedDistanceStats()
	{
		return mSpeedDistanceDurationStats;
	}

	/**
	 * The map height stats as last computed, or null; nothing is recomputed.
	 */
	public MapHeightStats getCachedHeightStats()
	{
		return mMapHeightStats;
	}

	/**
	 * ONLY call from background thread
	 * @param pCancelIndicator - may be null
	 */
	public double getRealDistanceBlocking(CancelIndicator pCancelIndicator)
	{
		// Blocking form of getRealDistance; NaN before the first completed height update.
		MapHeightStats lStats = getUpdatedHeightStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return Double.NaN;
		return lStats.getRealDistance();
	}

	/**
	 * ONLY call from background thread
	 * @param pCancelIndicator - at any point, this may be null
	 */
	public double getCurrentDistanceBlocking(CancelIndicator pCancelIndicator)
	{
		// Distance travelled up to the last point the stats have processed, read from the running
		// elapsed-distance array.
		SpeedDistanceDurationHeightStats lStats = getUpdatedDistanceStatsBlocking(pCancelIndicator);
		if(lStats == null)
			return Double.NaN;

		int lMaxIndex = lStats.getMaxTrackPointIndex();
		// An index of -1 means no point has been processed yet, so the distance so far counts as
		// zero.
		if(lMaxIndex == -1)
			return 0.0;

		double lDistance = Double.NaN;
		TDoubleArrayList lElapsedDistanceArray = lStats.getElapsedDistanceArray();
		// The bounds check guards against an elapsed-distance array that is null or shorter than
		// the stored index.
		if(lElapsedDistanceArray != null && lMaxIndex < lElapsedDistanceArray.size())
			lDistance = lElapsedDistanceArray.getQuick(lMaxIndex);
		return lDistance;
	}

	public Observable<Double> getAverageHeartRate()
	{
		return getUpdatedHrStats().map(new Func1<double[], Double>() {
			@Override
			public Double call(double[] pData) {
				// The length checks protect against an empty or short array; slot 0 is the
				// average.
				if(pData == null || pData.length <= 0)
					return Double.NaN;
				return pData[0];
			}
		});
	}

	public synchronized double getAverageHeartRateBlocking()
	{
		// Rebuilds without loading point data when the cache is missing or stale; fewer than two
		// points gives NaN.
		if(mCachedHRStats == null || mNeedUpdateHR)
		{
			double[] lData = updateHRStats(false);
			if( lData == null )
				return Double.NaN;
		}
		return mCachedHRStats[0];
	}

	public Observable<Double> getMinHeartRate()
	{
		return getUpdatedHrStats().map(new Func1<double[], Double>() {
			@Override
			public Double call(double[] pData) {
				if(pData == null || pData.length <= 1)
					return Double.NaN;
				return pData[1];
			}
		});
	}

	public synchronized double getMinHeartRateBlocking()
	{
		if(mCachedHRStats == null || mNeedUpdateHR)
		{
			double[] lData = updateHRStats(false);
			// Unlike the average getter, this returns VRSensorHRValue.INVALID_HR_DATA instead of
			// NaN when there are too few points.
			if( lData == null )
				return VRSensorHRValue.INVALID_HR_DATA;
		}
		return mCachedHRStats[1];
	}

	public Observable<Double> getMaxHeartRate()
	{
		return getUpdatedHrStats().map(new Func1<double[], Double>() {
			@Override
			public Double call(double[] pData) {
				if(pData == null || pData.length <= 2)
					return Double.NaN;
				return pData[2];
			}
		});
	}

	public synchronized double getMaxHeartRateBlocking()
	{
		if(mCachedHRStats == null || mNeedUpdateHR)
		{
			double[] lData = updateHRStats(false);
			// Returns VRSensorHRValue.INVALID_HR_DATA instead of NaN when there are too few
			// points, as the minimum getter does.
			if( lData == null )
				return VRSensorHRValue.INVALID_HR_DATA;
		}
		return mCachedHRStats[2];
	}

	/**
	 * Terrain statistics from map heights sampled along each leg between positioned points,
	 * updated incrementally as the track grows.
	 */
	public class MapHeightStats
	{
		/**
		 * Index of the last point folded into the totals; -1 means nothing processed, and reset
		 * sets it back there.
		 */
		private int mTrackPointIndex = -1;
		private double mMaxHeight = Double.NaN;
		private double mMinHeight = Double.NaN;
		private double mRealLength = Double.NaN;		// length including the height differences taken from the map heights.
		private double mHeightGain = Double.NaN;
		private double mHeightLoss = Double.NaN;
		/**
		 * Map height at each track point index, NaN where the point has no position.
		 */
		private TDoubleArrayList mMapHeightArray = null;

		/**
		 * ONLY call from background thread
		 * ASSUMES tracks only ever grows
		 */
		protected boolean updateBlocking(CancelIndicator pCanceller)
		{
			// Extends the totals over points added since the last run, or starts over if the track
			// became shorter. Totals are held in locals and written to the fields only at the end,
			// so a cancel or early return leaves the previous results intact.
			synchronized (this)
			{
				if(pCanceller != null && pCanceller.isCancelled())
					return false;

				try
				{
					mTrack.loadPointDataIfNecessary();

					Vector<VRTrackPoint> lPoints = mTrack.getPoints();
					if(lPoints == null)
						return false;
					int lTotalPointsCount = lPoints.size();
					// Last index to process. Ten points give 9, or 8 while the track is recording,
					// so the newest point is held back until a later one arrives.
					int lPointsCount = lTotalPointsCount - (mTrack.isRecordingTrackFlag() ? 2 : 1);

					// A stored index past the last index means the track shrank, so the totals
					// restart from point zero.
					if(mTrackPointIndex > lPointsCount)
					{
						reset();
					}

					// Nothing new since the last run; the stored values are current.
					if(lPointsCount == mTrackPointIndex)
						return true;

					double lMapHeightMax;
					double lMapHeightMin;
					double lTerrainRealLen;
					double lMapHeightGain;
					double lMapHeightLoss;

					TDoubleArrayList lMapHeightArray;

					int i = mTrackPointIndex + 1;

					// Totals carry on only when the stored index is above zero; otherwise they
					// start from zero with fresh min/max.
					if(mTrackPointIndex > 0)
					{
						lTerrainRealLen = mRealLength;
						lMapHeightGain = mHeightGain;
						lMapHeightMin = mMinHeight;
						lMapHeightMax = mMaxHeight;
						lMapHeightLoss = mHeightLoss;
						lMapHeightArray = mMapHeightArray;
						if(lMapHeightArray != null)
							lMapHeightArray.ensureCapacity(lTotalPointsCount);
						else
							lMapHeightArray = new TDoubleArrayList(lTotalPointsCount);
					}
					else
					{
						lMapHeightArray = new TDoubleArrayList(lTotalPointsCount);
						lTerrainRealLen = 0.0;
						lMapHeightGain = 0.0;
						lMapHeightMin = Double.NaN;
						lMapHeightMax = Double.NaN;
						lMapHeightLoss = 0.0;
					}

					// Pads the array with NaN from the first new index up to the point count, so
					// set(i) below has a slot for every point.
					lMapHeightArray.fill(i, lTotalPointsCount, Double.NaN);

					// With a single point there is no leg to measure; the stored fields stay
					// untouched.
					if(lPointsCount < 1)
						return true;

					mTrack.loadPointDataIfNecessary();

					if(pCanceller != null && pCanceller.isCancelled())
						return false;

					VRCoordConvertor.getConvertor();
					HeightProvider lHeightProvider = HeightProvider.getInstance();
					// last point with a position
					VRTrackPoint lLast = lPoints.elementAt(Math.max(0, i - 1));
					if(!lLast.hasPosition())
						lLast = null;
					double lLastHeight = Double.NaN;

					for(;i<=lPointsCount;i++)
					{
						if(pCanceller != null && pCanceller.isCancelled())
							return false;
						VRTrackPoint lNow = lPoints.get(i);
						// A segment start breaks the chain: no leg is measured across the gap, and
						// the carried height is dropped.
						if(lNow.isSegmentStart())
						{
							if(lNow.hasPosition())
								lLast = lNow;
							else
								lLast = null;
							lLastHeight = Double.NaN;
						}
						else if(lNow.hasPosition())
						{
							if(lLast != null)
							{
								double lDistBetweenPointsM = CoordConvertor.distanceBetweenLatLonDegreePointsInMetres(lLast.getLatitude(), lLast.getLongitude(), lNow.getLatitude(), lNow.getLongitude());
								// sample the map height roughly every 20m, at most 1000 samples
								int lSegmentsCount = Math.min((int) Math.ceil(lDistBetweenPointsM / 20.0), 1000);
								double lSubDist = (lSegmentsCount != 0) ? lDistBetweenPointsM / lSegmentsCount : 0.0;
								double lSubDistSquared = lSubDist * lSubDist;
								// The height at the leg start is fetched only when no height was
								// carried over from the previous leg's last sample.
								if(Double.isNaN(lLastHeight) && lLast.hasPosition())
									lLastHeight = lHeightProvider.getHeightBlocking(lLast.getCoordinate(), true);
								// When the leg starts at a segment start, sample 0 (the start
								// point itself) is also taken; otherwise the previous leg already
								// sampled that point.
								for(int sub=(lLast.isSegmentStart()?0:1);sub<=lSegmentsCount;sub++)
								{
									if(pCanceller != null && pCanceller.isCancelled())
										return false;
									VRCoordinate lPos;
									// Interpolates at fraction sub / count between the two points;
									// with one segment or none the end point is used directly.
									if(lSegmentsCount > 1)
										lPos = VRCoordinate.getPointBetween(lLast.getCoordinate(), lNow.getCoordinate(), (double)sub / (double)lSegmentsCount);
									else
										lPos = lNow.getCoordinate();
									double lHeight = lHeightProvider.getHeightBlocking(lPos, true);
									if(!Double.isNaN(lLastHeight) && !Double.isNaN(lHeight))
									{
										// Both heights are known, so the slope length uses
										// Pythagoras: 19 m across with a 3 m rise adds sqrt(361 +
										// 9) ≈ 19.24 m and 3 m of gain.
										double lHeightDiff = lHeight - lLastHeight;
										lTerrainRealLen += Math.sqrt(lSubDistSquared + (lHeightDiff * lHeightDiff));
										if(Double.isNaN(lMapHeightMax) || lHeight > lMapHeightMax)
											lMapHeightMax = lHeight;
										if(Double.isNaN(lMapHeightMin) || lHeight < lMapHeightMin)
											lMapHeightMin = lHeight;
										if(lHeightDiff > 0)
										{
											lMapHeightGain += lHeightDiff;
										}
										else
											lMapHeightLoss -= lHeightDiff;
									}
									else
									{
										// A missing height adds only the horizontal step and
										// leaves gain, loss, min and max untouched.
										lTerrainRealLen += Math.sqrt(lSubDistSquared);
									}
									lLastHeight = lHeight;
								}
							}
							lLast = lNow;
						}

						// Every processed index gets its own map height, NaN without a position,
						// independent of the leg sampling above.
						if(lNow != null && lNow.hasPosition())
							lMapHeightArray.set(i, lHeightProvider.getHeightBlocking(lNow.getCoordinate(), true));
						else
							lMapHeightArray.set(i, Double.NaN);
					}
					// Results are published only here, after the whole loop, so a cancelled run is
					// redone from the old index next time.
					mTrackPointIndex = lPointsCount;
					mHeightGain = lMapHeightGain;
					mHeightLoss =lMapHeightLoss;
					mMaxHeight = lMapHeightMax;
					mMinHeight = lMapHeightMin;

					mRealLength = lTerrainRealLen;

					mMapHeightArray = lMapHeightArray;
				}
				catch(OutOfMemoryError e)
				{
					VRDebug.logWarning("Out of memory updating track height stats(" + mTrack.getName() + "): " + e.toString());
					// Resetting the index forces the next update to start from point zero.
					reset();
					return false;
				}

				return true;
			}
		}

		/**
		 * ONLY call from background thread
		 */
		protected Observable< Boolean > update( final CancelIndicator pCanceller )
		{
			// Wraps updateBlocking for RxJava on the io scheduler, emitting its result once and
			// completing.
			return Observable.create(new Observable.OnSubscribe<Boolean>() {
				@Override
				public void call( Subscriber<? super Boolean> pSubscriber )
				{
					boolean lResult = updateBlocking( pCanceller );
					pSubscriber.onNext( lResult );
					pSubscriber.onCompleted();
				}
			} ).subscribeOn( Schedulers.io() );
		}

		protected void reset()
		{
			// Only the index is cleared; the old values remain readable until the next update
			// overwrites them.
			mTrackPointIndex = -1;
		}

		/**
		 * ONLY call from background thread
		 */
		public double getMinHeight()
		{
			return mMinHeight;
		}

		/**
		 * ONLY call from background thread
		 */
		public double getMaxHeight()
		{
			return mMaxHeight;
		}

		/**
		 * ONLY call from background thread
		 */
		public double getHeightGain()
		{
			return mHeightGain;
		}

		/**
		 * ONLY call from background thread
		 */
		public double getHeightLoss()
		{
			return mHeightLoss;
		}

		/**
		 * ONLY call from background thread
		 */
		public double getRealDistance()
		{
			return mRealLength;
		}

		/**
		 * ONLY call from background thread
		 */
		public TDoubleArrayList getMapHeightArray()
		{
			// The live list that later updates extend in place, not a copy.
			return mMapHeightArray;
		}

		/**
		 * ONLY call from background thread
		 */
		public int getMaxTrackPointIndex()
		{
			// Index of the last point included, -1 before any or after reset.
			return mTrackPointIndex;
		}
	}

	/**
	 * Incremental GPS statistics: per-point leg distance, smoothed speed, elapsed time and
	 * distance, altitude, and totals for length, durations and speeds.
	 */
	public class SpeedDistanceDurationHeightStats
	{
		/**
		 * Index of the last point folded into the totals; -1 means nothing processed yet.
		 */
		private int mTrackPointIndex = -1;
		/**
		 * Sum of time between consecutive points, excluding the time across segment breaks; -1
		 * before the first update.
		 */
		private long mTotalDuration = -1;
		/**
		 * Part of the total duration spent on legs whose smoothed speed exceeded the user's
		 * minimum stationary speed.
		 */
		private long mDurationWhileMoving = -1;
		/**
		 * Highest smoothed per-point speed in metres per second; 0 after a fresh run with no
		 * speeds.
		 */
		private double mMaxSpeed = Double.NaN;
		private TLongArrayList mTimeArray = null;		// elapsed duration up to each point, excluding gaps between segments.
		private TDoubleArrayList mDistanceArray = null;	// distance along map from last point for each given point.
		private TDoubleArrayList mSpeedArray = null;	// short term smoothed speed at each point along the track
		private TDoubleArrayList mElapsedDistanceArray = null;	// distance up to given point
		private TDoubleArrayList mGPSHeightArray = null;	// GPS altitude of each point, NaN where a point has no position.
		/**
		 * Length divided by total duration in seconds, 0 when the duration is 0.
		 */
		private double mAverageSpeed = Double.NaN;
		private double mAverageSpeedWhileMoving = Double.NaN;
		private double mLength = Double.NaN; // the total distance travelled along the track.
		/**
		 * Distance over legs whose smoothed speed exceeded the minimum stationary speed.
		 */
		private double mLengthWhileMoving = Double.NaN;
		private double mLengthWithGaps = Double.NaN;		// distance that part of a track covers if including gaps between track segments.

		/**
		 * ONLY call from background thread
		 */
		public boolean updateBlocking(CancelIndicator pCanceller)
		{
			// Extends the per-point arrays and totals over points added since the last run. Totals
			// are kept in locals and written back only after the loop, so a cancel or null point
			// leaves the previous results in place.
			synchronized (this)
			{
				if(pCanceller != null && pCanceller.isCancelled())
					return false;

				mTrack.loadPointDataIfNecessary();

				Vector<VRTrackPoint> lPoints = mTrack.getPoints();
				if(lPoints == null)
					return false;
				int lTotalPointsCount = lPoints.size();
				// An empty track gives false, which the outer getters turn into null and then NaN
				// or -1.
				if( lTotalPointsCount == 0 )
					return false;
				// Last index to process, holding back the newest point (two while recording), as
				// in MapHeightStats.
				int lPointsCount = lTotalPointsCount - (mTrack.isRecordingTrackFlag() ? 2 : 1);

				// Already processed up to this index; nothing new to add.
				if(mTrackPointIndex >= 0 && lPointsCount <= mTrackPointIndex)
					return true;

				int i = mTrackPointIndex + 1;

				double lMaxSpeed = Double.NaN;
				long lDurationWhileMoving = -1;
				long lTotalDuration = -1;
				double lTerrainLength = Double.NaN;
				double lTerrainLengthWithGaps = Double.NaN;
				double lTerrainLengthWhileMoving = Double.NaN;
				double lAverageSpeed = Double.NaN;
				double lAverageSpeedWhileMoving = Double.NaN;

				TLongArrayList lTimeArray;
				TDoubleArrayList lElapsedDistanceArray;
				TDoubleArrayList lDistanceArray;
				TDoubleArrayList lGPSHeightArray;
				TDoubleArrayList lSpeedArray;

				// Resuming: the running totals carry on from the stored values.
				if(mTrackPointIndex >= 0)
				{
					lMaxSpeed = mMaxSpeed;
					lTotalDuration = mTotalDuration;
					lDurationWhileMoving = mDurationWhileMoving;
					lTerrainLength = mLength;
					lTerrainLengthWithGaps = mLengthWithGaps;
					lTerrainLengthWhileMoving = mLengthWhileMoving;
				}
				else
				{
					// Fresh start: all totals begin at zero, so an empty result reads as 0 rather
					// than NaN.
					lTotalDuration = 0;
					lDurationWhileMoving = 0;
					lMaxSpeed = 0;
					lTerrainLength = 0.0;
					lTerrainLengthWithGaps = 0.0;
					lTerrainLengthWhileMoving = 0.0;
				}

				// When resuming, the existing arrays are extended in place; otherwise new ones are
				// sized for the point count.
				if(mTrackPointIndex >= 0 && mDistanceArray != null)
				{
					lDistanceArray = mDistanceArray;
				}
				else
					lDistanceArray = new TDoubleArrayList(lPointsCount + 1);

				if(mTrackPointIndex >= 0 && mGPSHeightArray != null)
				{
					lGPSHeightArray = mGPSHeightArray;
				}
				else
					lGPSHeightArray = new TDoubleArrayList(lPointsCount + 1);

				if(mTrackPointIndex >= 0 && mSpeedArray != null)
				{
					lSpeedArray = mSpeedArray;
				}
				else
					lSpeedArray = new TDoubleArrayList(lPointsCount + 1);

				if(mTrackPointIndex >= 0 && mElapsedDistanceArray != null)
				{
					lElapsedDistanceArray = mElapsedDistanceArray;
				}
				else
					lElapsedDistanceArray = new TDoubleArrayList(lPointsCount + 1);

				if(mTrackPointIndex >= 0 && mTimeArray != null)
				{
					lTimeArray = mTimeArray;
				}
				else
					lTimeArray = new TLongArrayList(lPointsCount + 1);

				// Pads each array from the first new index, or from its current size if that is
				// smaller, up to the point count, so every set(i) below has a slot.
				TDoubleArrayList[] lArraysArray = new TDoubleArrayList[] { lDistanceArray, lSpeedArray, lElapsedDistanceArray, lGPSHeightArray };
				for(TDoubleArrayList lArray : lArraysArray)
				{
					lArray.fill(Math.min(lArray.size(), i), lTotalPointsCount , Double.NaN);
				}
				lTimeArray.fill(Math.min(lTimeArray.size(),i), lTotalPointsCount , 0L);


				try
				{
					// A single point has no legs; the index is still advanced below with zero
					// totals.
					if(lTotalPointsCount >= 2)
					{
						VRCoordConvertor.getConvertor();
						// Speeds above this user setting, in metres per second, count as moving.
						double lMinWhileMovingSpeed = UserSettings.getInstance().getGPSMinimumStationarySpeedMPS();

						// Resuming uses the point before i as the predecessor; it serves as the
						// last positioned point only when it has a position.
						VRTrackPoint lPointPrev = (i > 0 ? lPoints.get(i-1) : null);
						// the last point with a position
						VRTrackPoint lPointLast = (lPointPrev != null && !lPointPrev.hasPosition()) ? null : lPointPrev;
						for(;i<=lPointsCount;i++)
						{
							if(pCanceller != null && pCanceller.isCancelled())
								return false;
							VRTrackPoint lPointNow = lPoints.get(i);
							// A null point ends the run without publishing anything.
							if(lPointNow == null)
								return false;

							if(lPointNow.isSegmentStart())
							{
								if(lPointNow.hasPosition())
									lPointLast = lPointNow;
								else
									lPointLast = null;

								// A segment start has no leg from the previous point and no speed.
								lDistanceArray.set(i, 0.0);
								lSpeedArray.set(i, Double.NaN);
							}
							else if(!lPointNow.hasPosition())
							{
								// A point without a position gets no leg and no speed, but the
								// last positioned point is kept, so the next fix measures from it.
								lDistanceArray.set(i, 0.0);
								lSpeedArray.set(i, Double.NaN);
							}
							else
							{
								if(lPointLast != null)
								{
									double lDistance = CoordConvertor.distanceBetweenLatLonDegreePointsInMetres(lPointLast.getLatitude(), lPointLast.getLongitude(), lPointNow.getLatitude(), lPointNow.getLongitude());
									lDistanceArray.set(i, lDistance);
									// A NaN smoothed speed leaves the NaN from padding in place; a
									// speed of zero or less is stored as 0.
									double lSpeed = calculateSpeedAtIndex(i, lDistanceArray, lPoints);
									if(!Double.isNaN(lSpeed))
									{
										if(lSpeed > 0.0)
											lSpeedArray.set(i, lSpeed);
										else
											lSpeedArray.set(i, 0.0);
									}
								}
								else
								{
									lDistanceArray.set(i, 0.0);
									lSpeedArray.set(i, Double.NaN);
								}
								lPointLast = lPointNow;
							}
							// Time between consecutive points, with or without positions, but
							// never across a segment break. Example: 10000 ms to 13000 ms adds
							// 3000 to the total, and to moving time only if the smoothed speed
							// exceeds the threshold; NaN never does.
							if(!lPointNow.isSegmentStart() && lPointPrev != null)
							{
								long lPeriod = lPointNow.getTime() - lPointPrev.getTime();
								lTotalDuration += lPeriod;
								double lSpeed = lSpeedArray.get(i);
								if(lSpeed > lMinWhileMovingSpeed)
									lDurationWhileMoving += lPeriod;
							}

							if(lPointNow.hasPosition())
								lGPSHeightArray.set(i, lPointNow.getAltitude());
							else
								lGPSHeightArray.set(i, Double.NaN);

							// Running totals per point: time so far and distance so far, each
							// built on the previous index.
							lTimeArray.set(i, lTotalDuration);
							lElapsedDistanceArray.set(i, (i > 0 ? lElapsedDistanceArray.get(i-1) : 0.0) + lDistanceArray.get(i));

							lTerrainLength += lDistanceArray.get(i);
							lTerrainLengthWithGaps = lDistanceArray.get(i);
							if(lSpeedArray.get(i) > lMinWhileMovingSpeed)
								lTerrainLengthWhileMoving += lDistanceArray.get(i);

							// NaN speeds fail the comparison, so they never become the maximum.
							if(lSpeedArray.get(i) > lMaxSpeed)
								lMaxSpeed = lSpeedArray.get(i);

							// At a segment start, the straight-line distance from the point before
							// the gap is added to the with-gaps length.
							if(lDistanceArray.get(i) == 0)
							{
								VRTrackPoint lSegmentStart = lPoints.elementAt(i);
								if(lSegmentStart.isSegmentStart() && i > 0)
								{
									VRTrackPoint lBeforeGap = lPoints.elementAt(i-1);
									lTerrainLengthWithGaps += CoordConvertor.distanceBetweenLatLonDegreePointsInMetres(lBeforeGap.getLatitude(), lBeforeGap.getLongitude(), lSegmentStart.getLatitude(), lSegmentStart.getLongitude());
								}
							}
							lPointPrev = lPointNow;
						}

						// Compute average speeds
						double lSeconds = (double)lTotalDuration / 1000.0;
						if(lSeconds > 0)
							lAverageSpeed = lTerrainLength / lSeconds;
						else
							lAverageSpeed = 0.0;
						mAverageSpeed = lAverageSpeed;

						// Same calculation restricted to moving distance and moving time.
						lSeconds = (double)lDurationWhileMoving / 1000.0;
						if(lSeconds > 0)
							lAverageSpeedWhileMoving = lTerrainLengthWhileMoving / lSeconds;
						else
							lAverageSpeedWhileMoving = 0.0;
						mAverageSpeedWhileMoving = lAverageSpeedWhileMoving;

						// time span between the first and the last point, currently not used
						lSeconds = lPoints.get(lTotalPointsCount - 1).getTime() - lPoints.get(0).getTime();
						lSeconds /= 1000.0;
					}

					// Publishing happens only after the loop; a cancel inside it returned earlier
					// and left the old state.
					mTrackPointIndex = lPointsCount;

					// Store results
					mGPSHeightArray = lGPSHeightArray;
					mTimeArray = lTimeArray;

					mDistanceArray = lDistanceArray;
					mElapsedDistanceArray = lElapsedDistanceArray;
					mSpeedArray = lSpeedArray;

					mDurationWhileMoving = lDurationWhileMoving;
					mTotalDuration = lTotalDuration;
					mMaxSpeed = lMaxSpeed;
					mLength = lTerrainLength;
					mLengthWithGaps = lTerrainLengthWithGaps;
					mLengthWhileMoving = lTerrainLengthWhileMoving;
				}
				catch(OutOfMemoryError e)
				{
					VRDebug.logWarning("Out of memory updating track speed/distance stats(" + mTrack.getName() + "): " + e.toString());
					// Clearing the index makes the next update rebuild from point zero.
					reset();
					return false;
				}

				return true;
			}
		}

		/**
		 * ONLY call from background thread
		 */
		protected Observable<Boolean> update(final CancelIndicator pCanceller)
		{
			// Skips the blocking work and emits false when already cancelled; later operators run
			// on the computation scheduler.
			return Observable
					.create
						(
								new Observable.OnSubscribe< Boolean >()
								{
									@Override
									public void call( Subscriber< ? super Boolean > pSubscriber ) {
										boolean lResult = false;
										if( pCanceller == null || !pCanceller.isCancelled() )
											lResult = updateBlocking( pCanceller );
										pSubscriber.onNext( lResult );
										pSubscriber.onCompleted();
									}
								}
						)
					.observeOn( Schedulers.computation() );
		}

		public void reset()
		{
			// Only the index is cleared; the next update starts from point zero and replaces the
			// arrays and totals.
			mTrackPointIndex = -1;
		}

		/**
		 * Smoothed speed at pIndex: leg distances summed backwards over a window, divided by the
		 * time the window spans. Example with points every 2 s at index 10: it walks back to point
		 * 3, so seven legs over 14 s; at index 3 it reaches point 0 after 6 s and only 3 points,
		 * so the result is NaN.
		 */
		private double calculateSpeedAtIndex(int pIndex, TDoubleArrayList pDistanceArray, Vector<VRTrackPoint> pPoints)
		{
			double lDistance = 0;
			long lDuration = 0;
			long lTime = pPoints.get(pIndex).getTime();
			int i = pIndex - 1;
			VRTrackPoint lLast = pPoints.get(i);
			// walk back until the window is wide enough in time or in points
			while(lLast != null && lDuration < MINIMUM_SPEED_WINDOW_MILLIS
					&& ( (pIndex - i < MINIMUM_SPEED_WINDOW_POINTS) || (lDuration < MINIMUM_SPEED_WINDOW_MILLIS / 2) ))
			{
				// Points without a position add no distance and do not widen the time span.
				if(lLast.hasPosition())
				{
					lDistance += pDistanceArray.get(i + 1);
					lDuration = lTime - lLast.getTime();
				}
				// The window stops at a segment start or at index 0, so speed never spans a gap.
				if(!lLast.isSegmentStart() && i > 0)
				{
					i--;
					lLast = pPoints.get(i);
				}
				else
					lLast = null;
			}

			// Too short in both time and points to give a reliable speed.
			if( lDuration < MINIMUM_SPEED_WINDOW_MILLIS && (pIndex - i < MINIMUM_SPEED_WINDOW_POINTS) )
				return Double.NaN;
			double lSeconds = lDuration / 1000.0;
			double lSpeed = lDistance / lSeconds;
			return lSpeed;
		}

		public int getMaxTrackPointIndex()
		{
			return mTrackPointIndex;
		}

		public TDoubleArrayList getElapsedDistanceArray()
		{
			return mElapsedDistanceArray;
		}

		/**
		 * Elapsed durations since the first point, excluding gaps between segments
		 */
		public TLongArrayList getTimeArray()
		{
			return mTimeArray;
		}

		/**
		 * GPS altitudes of the track points
		 */
		public TDoubleArrayList getGpsHeightArray()
		{
			return mGPSHeightArray;
		}

		public double getAverageSpeed()
		{
			return mAverageSpeed;
		}

		public double getAverageSpeedWhileMoving()
		{
			return mAverageSpeedWhileMoving;
		}

		public double getLength()
		{
			return mLength;
		}

		public long getDurationWhileMoving()
		{
			return mDurationWhileMoving;
		}

		/**
		 * Total duration plus time not yet folded in. If the point after the last processed index
		 * exists and continues its segment, the gap up to it is added. For the live recording
		 * track, it then walks back from the newest point to the latest segment start beyond that
		 * index, or to the index itself, and adds the time from that point to now. Example: 60000
		 * stored, +3000 to the next point, +7000 since it gives 70000.
		 */
		public long getTotalDuration()
		{
			int i = mTrackPointIndex;
			Vector<VRTrackPoint> lPoints = mTrack.getPoints();
			long lAdd = 0;
			if(lPoints != null && lPoints.size() >= 2 && lPoints.size() - 1 > i && i >= 0)
			{
				VRTrackPoint lLastPoint = lPoints.get(i);
				VRTrackPoint lNextPoint = lPoints.get(i + 1);
				if(lLastPoint != null && lNextPoint != null && !lNextPoint.isSegmentStart())
				{
					lAdd = lNextPoint.getTime() - lLastPoint.getTime();
					++i;
				}
			}

			if(lPoints != null && mTrack.isRecordingTrackFlag() && VRRecordTrackControllerKeeper.isRecording() && VRRecordTrackControllerKeeper.isRecordTrack(mTrack))
			{
				VRTrackPoint lLastPoint = null;
				int j = lPoints.size() - 1;
				while(j > i && !lPoints.get(j).isSegmentStart() && j > 0)
					--j;
				if(j >= 0)
					lLastPoint = lPoints.get(j);
				if(lLastPoint != null)
				{
					lAdd += System.currentTimeMillis() - lLastPoint.getTime();
				}
			}
			return mTotalDuration + lAdd;
		}

		public double getMaxSpeed()
		{
			return mMaxSpeed;
		}
	}

	/**
	 * Plain holder for summary values that the outer getters consult before recomputing. Sentinels
	 * mean unset: 0 for the times, NaN for speed and length, -1 for duration.
	 */
	public static class PersistedStats
	{
	    private long mFirstTime = 0;
	    private long mLastTime = 0;
	    private double mAverageSpeed = Double.NaN;
	    private long mTotalDuration = -1;
	    private double mLength = Double.NaN;

	    /**
	     * Restores every field to its unset sentinel.
	     */
	    public void clear()
	    {
            mFirstTime = 0;
            mLastTime = 0;
            mAverageSpeed = Double.NaN;
            mTotalDuration = -1;
            mLength = Double.NaN;
	    }

        /**
         * @param pAverageSpeed the averageSpeed to set
         */
        public void setAverageSpeed(double pAverageSpeed)
        {
            mAverageSpeed = pAverageSpeed;
        }

        /**
         * @return the averageSpeed
         */
        public double getAverageSpeed()
        {
            return mAverageSpeed;
        }

        public void setLength(double pLength)
        {
            mLength = pLength;
        }

        public double getLength()
        {
            return mLength;
        }

        /**
         * @param pTotalDuration the totalDuration to set
         */
        public void setTotalDuration(long pTotalDuration)
        {
            mTotalDuration = pTotalDuration;
        }

        /**
         * @return the totalDuration
         */
        public long getTotalDuration()
        {
            return mTotalDuration;
        }

        /**
         * @param pFirstTime the firstTime to set
         */
        public void setFirstTime(long pFirstTime)
        {
            mFirstTime = pFirstTime;
        }

        /**
         * @return the firstTime
         */
        public long getFirstTime()
        {
            return mFirstTime;
        }

        /**
         * @param pLastTime the lastTime to set
         */
        public void setLastTime(long pLastTime)
        {
            mLastTime = pLastTime;
        }

        /**
         * @return the lastTime
         */
        public long getLastTime()
        {
            return mLastTime;
        }
    }
}
