package com.normetia.viewranger.buddybeacon;

import com.normetia.viewranger.location.LocationStats;
import com.normetia.viewranger.location.VRGPSHolder;
import com.normetia.viewranger.location.VRGpsCoordinate;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpBuddyService;
import com.normetia.viewranger.settings.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * This is the queue or buffer of GPS health outgoing data points described in {@link VRGpsCoordinate}.
 * It is used to group them and optionally send all data points that seem to exist or just the most recent.
 */
public class BuddySendQueue 
{
	/** Queue or buffer of GPS health data points that are submitted to the BuddyBeacon web service. */
	private final LinkedList<VRGpsCoordinate> mPositionQueue = new LinkedList<>();

	protected boolean		mIsPeriodicUpdating = false;
	protected long mLastPeriodicRequestSuceededTime = 0L;
	protected VRGpsCoordinate 		 mMostRecentSuccessfulSentPosition = null;

	private Set<VRGpsCoordinate> mCurrentlySending = Collections.synchronizedSet(new HashSet<VRGpsCoordinate>());

	AtomicInteger mThreadsRunning = new AtomicInteger();

	public boolean isEmpty()
	{
		return this.mPositionQueue == null || this.mPositionQueue.isEmpty();
	}

	public void add(VRGpsCoordinate pointElement)
	{
		if(pointElement == null)
			return;
			
		// In queue mode every distinct point is kept. Otherwise the queue holds a single point:
		// the newer of the incoming one and the current newest, judged by elapsed realtime nanos.
		// On a tie the existing one stays.
		if(UserSettings.getInstance().queueBuddyBeaconReports())
		{
			synchronized(this.mPositionQueue)
			{			
				if(!this.mPositionQueue.contains(pointElement))
					this.mPositionQueue.add(pointElement);
		}	
		}
		else
		{
			final VRGpsCoordinate mostRecentInQueue = this.getNewestFromQueue();
			synchronized (this.mPositionQueue)
			{	
				this.mPositionQueue.clear();
				if (mostRecentInQueue != null && mostRecentInQueue.getElapsedRealTimeNanos() >= pointElement.getElapsedRealTimeNanos())
					this.mPositionQueue.add(mostRecentInQueue);
				else
					this.mPositionQueue.add(pointElement);
			}
		}
	}

	public void clear()
	{
		if(this.mPositionQueue != null)
			synchronized(this.mPositionQueue)
				{this.mPositionQueue.clear();}
	}

	
	/**
	 * Get the latest GPS health element in the queue, if there is one.
	 * @return The newest element in the queue. If queue is empty, <code>null</code> is returned.
	 */
	private VRGpsCoordinate getNewestFromQueue()
	{
		// An empty queue returns null without taking the lock.
		if(this.mPositionQueue == null || this.mPositionQueue.isEmpty())
			return null;

		synchronized(this.mPositionQueue)
		{
			VRGpsCoordinate highest = null;
			for(VRGpsCoordinate pu : this.mPositionQueue)
			{
				if(highest == null || pu.getElapsedRealTimeNanos() > highest.getElapsedRealTimeNanos())
					highest = pu;
			}
			return highest;
		}
	}

	public Observable<Boolean> sendNewPosition(final VRGpsCoordinate pos, final boolean requestBuddies) {
		VRGpsCoordinate locationToSend = pos;
		if (locationToSend == null)
			locationToSend = getNewestNotSendingFromQueue();

		// With nothing to send and no buddy request, the observable emits a single null.
		if (locationToSend == null && !requestBuddies) {
			return Observable.just(null);
		}

			Observable<Boolean> update;
			if (locationToSend == null)
				update = submitEmptyUpdate(true, requestBuddies);
			else
				update = submitSinglePosition(locationToSend, requestBuddies);

			// The backlog is drained only while at most one other sender is running. With more
			// than 10 queued, four passes run in parallel and one picks random elements.
			// ignoreElements keeps the emitted result that of the single update.
			if (this.mPositionQueue.size() > 1 && mThreadsRunning.get() <= 1) {
				if (!UserSettings.getInstance().queueBuddyBeaconReports())
					this.mPositionQueue.clear();
				else {
					Observable<Boolean> obs = submitQueue(false);
					if(mPositionQueue.size() > 10){
						obs = obs.mergeWith(submitQueue(false));
						obs = obs.mergeWith(submitQueue(true));
						obs = obs.mergeWith(submitQueue(false));
					}
					update = update.mergeWith(obs.ignoreElements());
				}
			}
			// cache lets the subscription below start the request once, and the returned
			// observable replays that result instead of resending. onErrorReturn keeps this
			// subscription from failing on errors.
			update = update.cache();
			update.onErrorReturn(new Func1<Throwable, Boolean>() {
				@Override
				public Boolean call(Throwable throwable) {
					return null;
				}
			}).subscribe();

			return update;

	}

	/**
	 * It checks for the queue not empty and other buddy beacon service periodic conditions and if any
	 * is satisfied submit it to the service, in another thread.
	 */
	public boolean processIfRequired(boolean sendLocation, boolean requestBuddies) {
		// Returns true only when a request was started, not when it succeeded.
		if (!sendLocation && !requestBuddies)
			return false;

		// don't overload the server if threads are still running.
		if(mThreadsRunning.get() > 1)
			return false;

		Observable<Boolean> updateObservable = null;
		if (sendLocation) {
			VRGpsCoordinate newestLocationNotBeingSentToWebserveice = this.getNewestNotSendingFromQueue();
			if (newestLocationNotBeingSentToWebserveice != null) {
				updateObservable = submitSinglePosition(newestLocationNotBeingSentToWebserveice, requestBuddies);
				if (!this.mPositionQueue.isEmpty()) {
					updateObservable = updateObservable.mergeWith(submitQueue(false).ignoreElements());
				}
			}
			else if (requestBuddies) {
				updateObservable = submitEmptyUpdate(sendLocation, requestBuddies);
			} else if ((System.currentTimeMillis()
					- mLastPeriodicRequestSuceededTime) > (UserSettings.getInstance().getBuddyBeaconReportPeriod() * 2)) {
				updateObservable = submitEmptyUpdate(true, requestBuddies);
			}
		}
		// if we get here, we are only interested in requesting buddies, and we haven't for a while...
		else if ((System.currentTimeMillis() - mLastPeriodicRequestSuceededTime) >
				(0.8 * UserSettings.getInstance().getBuddyBeaconReportPeriod())) {
			updateObservable = submitEmptyUpdate(false, requestBuddies);
		}


		if(updateObservable == null)
			return false;

		updateObservable
				.onErrorReturn(new Func1<Throwable, Boolean>() {
					@Override
					public Boolean call(Throwable throwable) {
						return null;
					}
				})
				.subscribe();

		return true;
	}

	/**
	 * Get the latest GPS health element in the queue, which is not in a request to the webservice.
	 */
	private VRGpsCoordinate getNewestNotSendingFromQueue() {
		// Walks from the tail (newest) backwards, skipping nulls and in-flight points. The
		// returned point is marked in flight, and the caller must release it.
		synchronized (mPositionQueue) {
			Iterator<VRGpsCoordinate> iter = mPositionQueue.descendingIterator();
			VRGpsCoordinate highest;
			do {
				// walk up the queue until we find a position that isn't
				// already being sent to the webservice
				if (!iter.hasNext())
					return null;

				highest = iter.next();
			} while (highest == null || mCurrentlySending.contains(highest));
			mCurrentlySending.add(highest);
			return highest;
		}
	}


	/**
	 * Get a random element from the queue that is not already being sent to the webservice.
	 */
	private VRGpsCoordinate getRandomNotSendingFromQueue() {
		// nextInt throws on an empty queue, which falls through to the newest-element path. An
		// in-flight candidate also falls back to the newest.
		synchronized (mPositionQueue) {

			VRGpsCoordinate randomPosition = null;
			try {
				int queueSize = this.mPositionQueue.size();
				Random random = new Random();
				int randomIndex = random.nextInt(queueSize);
				VRGpsCoordinate candidate = this.mPositionQueue.get(randomIndex);
				try {
					if (!mCurrentlySending.contains(candidate))
					{
						mCurrentlySending.add(candidate);
						return candidate;
					}
				} catch (Exception e) {
					randomPosition = candidate;
				}
			} catch (Exception e) {
				// empty queue: fall back to the newest element below
			}
			if(randomPosition != null)
				return randomPosition;
			else
				return getNewestNotSendingFromQueue();
		}
	}

	private void notSendingAnyMore(VRGpsCoordinate positionUpdate) {
		this.mCurrentlySending.remove(positionUpdate);
		return;
	}

	/**
	 * Removes a GPS health element from the queue. 
	 * @param pointElement
	 */
	private void remove(VRGpsCoordinate pointElement)
	{
		synchronized(this.mPositionQueue)
			{this.mPositionQueue.remove(pointElement);}
	}

	/**
	 * Returns an observable that takes the queue of data points from <code>mPositionQueue</code> and sends it
	 * one by one to the BuddyBeacon server on an io thread.
	 * @param randomPosition Submit a random queue element instead of the newest. 
	 */
	public Observable<Boolean> submitQueue(final boolean randomPosition){
		// The blocking work runs on an io thread per subscription. It always emits true, whatever
		// the send outcome.
		return Observable.<Boolean>create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				submitQueueBlocking(randomPosition);
				subscriber.onNext(true);
				subscriber.onCompleted();
			}
		}).subscribeOn(Schedulers.io());
	}


	private void submitQueueBlocking(final boolean randomPosition)
	{	
		this.mIsPeriodicUpdating = true;
		if(!this.isEmpty())
		{
			VRGpsCoordinate pu;
			boolean networkError = false;
			// Draining stops at the first error response, when the queue empties, or after 10 s.
			final long TIME_LIMIT_MS = 1000 * 10;
			long timeStarted = System.currentTimeMillis();
			ArrayList<VRGpsCoordinate> submittedList = new ArrayList<>();

			this.mThreadsRunning.incrementAndGet();

			final String passwd = UserSettings.getInstance().getBuddyBeaconEncodedPin();

			try
			{
				while(!networkError && !this.isEmpty() && (System.currentTimeMillis() - timeStarted) < TIME_LIMIT_MS)
				{
					pu = randomPosition ? this.getRandomNotSendingFromQueue() : this.getNewestNotSendingFromQueue();
					if(pu != null)
					{
						submittedList.add(pu);
						LocationStats.StatsSnapshot stat = pu.getStatsSnapshotOrMakeUp();

						String requestUrl = HttpBuddyService.getInstance().buildSubmitBuddyBeaconRequest(
								pu.getLatitude(),
								pu.getLongitude(),
								(int)(VRGPSHolder.getGPSAltitude(pu)),
								(int)(stat.getHeadingOr0()),
								stat.getSpeedInKphOr0(),
								pu.getElapsedRealTimeNanos(),
								passwd,
								null, true); 

						VRWebServiceResponse response = HttpBuddyService.getInstance().doGetOnCallingThread(requestUrl, 17);

						if(!response.isError())
						{
							// Only successful points leave the queue. After an error the remaining
							// points stay for a later pass.
							this.remove(pu);

							this.mLastPeriodicRequestSuceededTime = System.currentTimeMillis();
							// Keeps the youngest position ever sent, meaning the one with the
							// smallest age.
							if(this.mMostRecentSuccessfulSentPosition == null ||
									this.mMostRecentSuccessfulSentPosition.getAgeInNanoseconds() > pu.getAgeInNanoseconds())
								this.mMostRecentSuccessfulSentPosition = pu;
						}
						else
						{
							networkError = true;
						}
					}
				}
			} finally {
				// The finally block releases the thread count and in-flight marks even if a
				// request throws.
				this.mThreadsRunning.decrementAndGet();
				for(VRGpsCoordinate positionUpdate : submittedList)
					notSendingAnyMore(positionUpdate);
			}

			// set observable state to change, so it starts and update query.
			BuddyManager.getInstance().triggerBuddySendObservable();
		}
	}

	/**
	 * Posts the given GPS health data to the BuddyBeacon web service on an io thread.
	 */
	public Observable<Boolean> submitSinglePosition(final VRGpsCoordinate pos, final boolean requestBuddyList)
	{
		return Observable.<Boolean>create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				boolean res = submitSinglePositionBlocking(pos, requestBuddyList);
				subscriber.onNext(res);
				subscriber.onCompleted();
			}
		}).flatMap(new Func1<Boolean, Observable<Boolean>>() {
			@Override
			public Observable<Boolean> call(Boolean aBoolean) {
				// After a successful send, the rest of the queue is drained when at most one other
				// sender is running. lastOrDefault still emits this send's result.
				if(aBoolean && !mPositionQueue.isEmpty() && mThreadsRunning.get() <= 1){
					return sendNewPosition(null,false).ignoreElements().lastOrDefault(aBoolean);
				}else{
					return Observable.just(aBoolean);
				}
			}
		}).subscribeOn(Schedulers.io());

	}

	/**
	 * On failure the point is re-added through add, so outside queue mode it is dropped if older
	 * than the queue's newest. The receive observable is triggered after any send that asked for
	 * buddies.
	 */
	private boolean submitSinglePositionBlocking(VRGpsCoordinate pos, boolean requestBuddyList){
		this.mThreadsRunning.incrementAndGet();
		boolean res = true;
		try {
			this.mIsPeriodicUpdating = true;
			
			final String passwd = UserSettings.getInstance().getBuddyBeaconEncodedPin();
			LocationStats.StatsSnapshot stat = pos.getStatsSnapshotOrMakeUp();

			String requestUrl = HttpBuddyService.getInstance().buildSubmitBuddyBeaconRequest(
					pos.getLatitude(), 
					pos.getLongitude(),
					(int) (VRGPSHolder.getGPSAltitude(pos)),
					(int) (stat.getHeadingOr0()),
					stat.getSpeedInKphOr0(),
					pos.getElapsedRealTimeNanos(),
					passwd,
					requestBuddyList ? BuddyManager.getInstance().getBuddyList() : null, true); 

			VRWebServiceResponse response = HttpBuddyService.getInstance().doGetOnCallingThread(requestUrl, 17);

			boolean triggerReceive = false;
			if (!response.isError()) {
				this.remove(pos);
				if (requestBuddyList) {
					BuddyManager.getInstance().updateBuddyList(response.getBuddyUpdateList());
					triggerReceive = true;
				}

				this.mLastPeriodicRequestSuceededTime = System.currentTimeMillis();
				if (this.mMostRecentSuccessfulSentPosition == null ||
						this.mMostRecentSuccessfulSentPosition.getAgeInNanoseconds() > pos.getAgeInNanoseconds())
					this.mMostRecentSuccessfulSentPosition = pos;
			} else {
				this.add(pos);
				triggerReceive = requestBuddyList;
				res = false;
			}

			BuddyManager.getInstance().triggerBuddySendObservable();
			if (triggerReceive)
				BuddyManager.getInstance().triggerBuddyReceiveObservable();
		} finally {
			// Releases the in-flight mark so pos can be picked again.
			mCurrentlySending.remove(pos);
			this.mThreadsRunning.decrementAndGet();
		}
		return res;
	}


	/**
	 * Sends an update without a position to the BuddyBeacon web service on an io thread, optionally
	 * requesting the buddy list.
	 */
	private Observable<Boolean> submitEmptyUpdate(final boolean sendBeacon, final boolean receiveBuddies)
	{
		return Observable.create(new Observable.OnSubscribe<Boolean>() {
			@Override
			public void call(Subscriber<? super Boolean> subscriber) {
				
				// The pin is sent only when sendBeacon is set. Every coordinate field is zero.
				final String passwd = sendBeacon ?  UserSettings.getInstance().getBuddyBeaconEncodedPin() : null;


				String requestUrl = HttpBuddyService.getInstance().buildSubmitBuddyBeaconRequest(
						0,
						0,
						0,
						0,
						0,
						0,
						passwd,
						receiveBuddies ? BuddyManager.getInstance().getBuddyList() : null,
						true);

				VRWebServiceResponse response = HttpBuddyService.getInstance().doGetOnCallingThread(requestUrl, 17);
				// The success time and buddy list update only on success, but both observables are
				// triggered either way.
				if (!response.isError()) {
					if (receiveBuddies)
						BuddyManager.getInstance().updateBuddyList(response.getBuddyUpdateList());
					mLastPeriodicRequestSuceededTime = System.currentTimeMillis();
				}
				BuddyManager.getInstance().triggerBuddySendObservable();

				if (receiveBuddies)
					BuddyManager.getInstance().triggerBuddyReceiveObservable();

				subscriber.onNext(!response.isError());
				subscriber.onCompleted();

			}
		}).subscribeOn(Schedulers.io());
	}

	
}
