/*
 * Shows the navigation-bar panel for the map tab: the waypoint just passed and the next one on the
 * active route, or the single target when there is no route, with distance, icons, an HTML
 * description in a web view, a height graph and in-app playback of the first audio link in the
 * description. Attaching the view subscribes to navigator and screen events, and
 * navigationStateRecalculated starts or stops a sampled GPS stream that drives updateNow.
 * updateNow refreshes the distance and launches VRUpdateDetailsTask, which picks the points and
 * builds the HTML off the main thread, then pushes everything to the header, web view, audio
 * controls and sliding panel in onPostExecute. The cached route and index fields let a task skip
 * redrawing unchanged content, and mAudioLink plus mMediaPlayer are shared between description
 * updates and the audio controls.
 */
package com.normetia.viewranger.ui.main.tabs.map.navigationbar;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import com.normetia.util.VRDebug;
import com.normetia.util.VRGPSPosition;
import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.navigationbar.NavAudioPlayer;
import com.normetia.viewranger.android.navigationbar.NavHeightGraphFull;
import com.normetia.viewranger.android.navigationbar.VRNavContentBaseView;
import com.normetia.viewranger.android.navigationbar.VRNavWPHeaderView;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRNavigator;
import com.normetia.viewranger.overlay.VRObjectDetailUtils;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.views.VRShadowWebView;
import com.normetia.viewranger.utils.AppVisibility;
import com.normetia.viewranger.utils.FileUtils;
import com.normetia.viewranger.utils.WeirdMLUtils;
import com.normetia.viewranger.utilsandroid.DistanceFormatter;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Joins a header view and an inflated content layout through setViews, and takes scroll callbacks
 * from the description web view so the route container above it moves with the text.
 */
public class VRNavWPController extends VRNavContentBaseView implements VRShadowWebView.OnScrollChangedCallback{

	/**
	 * Only the most recently launched details task is kept here, so onDetachedFromWindow can
	 * cancel it.
	 */
	private VRUpdateDetailsTask mUpdateTask = null; 

    SlidingUpPanelLayout mSlidingUpPanel = null;
    /**
     * Highest from-waypoint index for which the panel was auto-anchored; it is only ever -1 or a
     * value greater than its previous value, so it never drops below -1.
     */
    private int mExpandedBarAtWP = -1;

	/**
	 * Route, from/to indices and destination flag of the last drawn update; updateInfoWaypoint
	 * compares against them to skip redraws, and reset clears them so the next update always
	 * redraws.
	 */
	private VRRoute mCurrentRoute = null;
	private int     mCurrentRouteFromWPIndex = -1;
	private int     mCurrentRouteToWPIndex = -1;
	private boolean mCurrentAtDestination = false;
	
	/**
	 * First audio link of the description currently shown, set in onPostExecute; null means no
	 * audio, which the play, rewind and completion handlers check.
	 */
	private String mAudioLink = null;
	
	private Context mContext;
	
	private VRNavWPHeaderView mHeader; 

	private RelativeLayout mContent;
	private NavAudioPlayer mAudioContent;
	private NavHeightGraphFull mNaviGraph;
	private ViewGroup mTopContentContainer;

	private VRShadowWebView mWebContent;
	
	private Handler mHandler = new Handler();
	private Runnable mRunnable;
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Percent (0 to 100) to seek to once a new player is prepared; onPrepared resets it to 0 after
	 * seeking.
	 */
	private int mRequestedAudioStart;
	
	/**
	 * Wall-clock millis before which updateNow launches no details task; showUrlForWP sets it 10 s
	 * ahead so an explicitly shown waypoint is not replaced at once, and -1 means no hold.
	 */
	private long mNoUpdatesUntil = -1;

    private Observer mScreenOnOffObserver;
    
    VRBitmapCache bitmapCache = new VRBitmapCache();
    
    private int mPlayerState = 0; // 0 - initial or completed, 1 - playing, 2 - paused
    
    Subscription mGPSSubscription = null;
    Subscription mNavigatorStateSubscription = null;
    Subscription mNavigatorAlarmSubscription = null;
    /**
     * Whether navigation was on at the previous recalculation, so updates are forced only when the
     * state flips.
     */
    boolean mLastNavigationState = false;

	public VRNavWPController(Context context, SlidingUpPanelLayout sliding) {
		super(context);
		this.mSlidingUpPanel = sliding;
		mContext = context;
		
		// The context is cast to Activity to get its inflater, so the constructor needs an
		// Activity context.
		mContent = (RelativeLayout) ((Activity)context).getLayoutInflater().inflate(R.layout.navibar_content, null);
		mHeader = new VRNavWPHeaderView(context);
		
		mNaviGraph = (NavHeightGraphFull) mContent.findViewById(R.id.navigation_graph_full);
		mTopContentContainer = (ViewGroup) mContent.findViewById(R.id.navigation_full_route_container);
		mAudioContent = (NavAudioPlayer) mContent.findViewById(R.id.navigation_audio_player);
		
		
		mNaviGraph.setDataListener(new NavHeightGraphFull.OnHeightDataChanged() {
			@Override
			public void dataChanged(boolean enabled, double totalLength, double distanceToGo) {
				// The last formatter argument is true only for distances of 10 or less, e.g. 12.5
				// passes false.
				boolean dist_in_km = true;
				if ( distanceToGo > 10 ) dist_in_km = false;
				String dist_str = DistanceFormatter.writeLengthToString( VRApplication.getAppContext(), distanceToGo, UserSettings.getInstance().getLengthType(), true, dist_in_km);
				
				TextView dist_view = ((TextView) mContent.findViewById(R.id.distance_togo_text));
				dist_view.setText(dist_str);
			}
			
			@Override
			public void navigationChanged(boolean enabled) {
				// The route container above the description is hidden whenever the graph reports
				// navigation disabled.
				if ( enabled == false ) {
					mTopContentContainer.setVisibility(View.GONE);
				} else {
					mTopContentContainer.setVisibility(View.VISIBLE);
				}
			}
		});
			
		
        // set up web view (description)
        mWebContent = (VRShadowWebView) mContent.findViewById(R.id.content_web_view);
        mWebContent.setWebViewClient(new VRWebViewClient());
        // turn off long press to activate floating context menu
        WebSettings settings = mWebContent.getSettings();
        mWebContent.setOnScrollChangedCallback(this);
        // Returning true consumes the long press so the web view's own long-press handling never
        // starts.
        mWebContent.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
	            return true;
			}
		});
        settings.setDefaultFontSize(15);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);
        // only over scroll when the content is scrollable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            mWebContent.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        }

        // Cached resources are used even when stale; the network is used only for resources not in
        // the cache.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				
		setViews(mHeader , mContent);
        
		// Runs once before attachment; onAttachedToWindow calls it again, and the
		// null/isUnsubscribed check there keeps a second GPS subscription from being created.
		navigationStateRecalculated();

		mHeader.setOnclickMediaButton(new View.OnClickListener() {
			public void onClick(View view) {
				playPauseClicked();
			}
		});
		
		mAudioContent.setMediaListener(new NavAudioPlayer.AudioPlayerListener() {
			public void onRewindClicked() {
		        // With no player yet, rewinding loads the audio link from position 0; with a
		        // player, the controls show 0 and playback seeks to the start.
		        if ( mMediaPlayer == null ) { 
		        	if ( mAudioLink != null ) {
		        		mRequestedAudioStart = 0;
		        		openUrl(mAudioLink);
		        	}
		        } else {
					setAudioState(mHeader.getAudioType(), 0);
					mMediaPlayer.seekTo(0 * mMediaPlayer.getDuration() / 100);
		        }
			}

			// value is a percent, so the seek target is value * duration / 100, e.g. 40 of 200000
			// ms gives 80000 ms; without a player the percent is stored and applied in onPrepared.
			public void onProgressChanged(int value, boolean finished) {
		        if ( mMediaPlayer == null && mAudioLink != null) {
	        		mRequestedAudioStart = value;
	        		openUrl(mAudioLink);
		        } else if ( mMediaPlayer != null ) {
					setAudioState(mHeader.getAudioType(), value);
					mMediaPlayer.seekTo(value * mMediaPlayer.getDuration() / 100);
		        }
			}
			public void onPlayPauseClicked() {
				playPauseClicked();
			}
		}); 
		
        // Re-evaluates navigation state whenever the screen turns on or off.
        mScreenOnOffObserver = new Observer() {
            public void update(Observable observable, Object data) {
            	navigationStateRecalculated();
            }
        };
	}
	
	/**
	 * Keeps the header and the full player in the same state; callers pass 0 when there is no
	 * audio, 1 while playing and 2 when audio is available but not playing, plus a progress
	 * percent.
	 */
	private void setAudioState(int mode, int percentButtonsValue) {
		mHeader.setAudio(mode, percentButtonsValue);
		mAudioContent.setAudio(mode, percentButtonsValue);
	}

	
	private void listenersRegister() {
		// debounce collapses a burst of state changes into one recalculation after 500 ms without
		// changes, and observeOn brings it to the main thread because views are touched.
		mNavigatorStateSubscription = VRNavigator.getInstance().getNavigationStateObservable().debounce(500, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1() {
					@Override
					public void call(Object object) {
						navigationStateRecalculated();
					}
				});
		
		// An arrival alarm shows the details of the point that raised it; passing true drops route
		// points that are not interesting.
		mNavigatorAlarmSubscription = VRNavigator.getInstance().getArrivalAlarmObservable().subscribe(new Action1<Integer>() {
			@Override
			public void call(Integer poiID) {
				showUrlForWP(poiID, null, true);
			}
		});		
	}
	
	/**
	 * Both subscriptions are recreated in listenersRegister on the next attach.
	 */
	private void listenersDeregister() {
		if (mNavigatorStateSubscription != null)
			mNavigatorStateSubscription.unsubscribe();
		if (mNavigatorAlarmSubscription != null)
			mNavigatorAlarmSubscription.unsubscribe();
	}

	@Override
	public void setOnTouchListener(android.view.View.OnTouchListener onTouchListener) {
		super.setOnTouchListener(onTouchListener);
	}
	
	/**
	 * While navigating, keeps exactly one live GPS subscription and forces an update only on the
	 * off-to-on transition; when navigation stops, it unsubscribes and updates once on the
	 * on-to-off transition so the panel is reset.
	 */
	public void navigationStateRecalculated() {
		
		if (VRNavigator.getInstance().isNavigating()) {

			if (mGPSSubscription == null || mGPSSubscription.isUnsubscribed()) {
                // GPS fixes and navigation state changes are merged and sampled to at most one
                // event per 5 s; connection changes are merged after sampling so they reach
                // updateNow without that delay.
                mGPSSubscription = VRLocationProvider.getGpsInstance().getPassiveGpsLocationObservable(true)
                        .cast(Object.class)
                        .mergeWith(VRNavigator.getInstance().getNavigationStateObservable().cast(Object.class))
                        .sample(5, TimeUnit.SECONDS)
                        .mergeWith(VRLocationProvider.getGpsInstance().getConnectedObservable(true).cast(Object.class))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object object) {
                                updateNow();
                            }
                        });
			}
			
			if (!mLastNavigationState)
				updateNow();

			mLastNavigationState = true;

		} else {
			if (mGPSSubscription != null && !mGPSSubscription.isUnsubscribed())
				mGPSSubscription.unsubscribe();
			
			if (mLastNavigationState)
				updateNow(); // everything got reset

			mLastNavigationState = false;
		}
	}

	
	/**
	 * Runs reset before the screen-off check, so cached route state is dropped even when nothing
	 * is redrawn; the distance is refreshed even during audio playback, but no details task starts
	 * while audio plays or during the hold set by showUrlForWP.
	 */
	private void updateNow() {
		if ( VRNavigator.getInstance().isNavigating() == false) {
			reset();
		}
		
		VRRoute oldRoute = mCurrentRoute;
		VRRoute route = VRNavigator.getInstance().getNaviRoute();
		// Routes are compared by identity: a different VRRoute instance clears the cached indices
		// so the new task cannot treat it as unchanged.
		if (route != null && oldRoute != null && oldRoute != route) {
			reset(); // reset if route differs
		}
		
        if (!AppVisibility.getInstance(getContext()).isScreenOn())
            return; // don't update while screen is off
        
        updateDistance();
        
        if (isPlaying())
        	return; // don't update while audio is playing

        if (mNoUpdatesUntil > System.currentTimeMillis()) return;
        
		VRUpdateDetailsTask updateTask = new VRUpdateDetailsTask();
		updateTask.execute();
		// Earlier tasks are not tracked once a new one is stored here.
		mUpdateTask = updateTask;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		listenersRegister();
		// Paired with the unregister call in onDetachedFromWindow.
		AppVisibility.getInstance(getContext()).registerScreenOnOffObserver(mScreenOnOffObserver);
		navigationStateRecalculated();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		listenersDeregister();
		AppVisibility.getInstance(getContext()).unregisterScreenOnOffObserver(mScreenOnOffObserver);
		// cancel(true) may interrupt the running background work; the task checks isCancelled in
		// onPostExecute before loading HTML.
		if (mUpdateTask != null)
			mUpdateTask.cancel(true);
		if (mGPSSubscription != null && !mGPSSubscription.isUnsubscribed())
			mGPSSubscription.unsubscribe();
		// After release the field is nulled, so isPlaying returns false and the progress runnable
		// stops rescheduling itself; the next play creates a new player.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
	
	
	
	
	
	/**
	 * Clears only the cache keys; the header and web view keep their content until the next task
	 * finishes.
	 */
	private void reset() {
		mExpandedBarAtWP = -1;
		mCurrentRouteFromWPIndex = -1;
		mCurrentRouteToWPIndex = -1;
		mCurrentRoute = null;
	}

	
	/**
	 * Shows a distance only when navigating with a connected GPS, an accurate fix younger than 60
	 * s and a target; otherwise the empty string clears the header text.
	 */
	private void updateDistance() {
		VRNavigator navigator = VRNavigator.getInstance();
		
		String distanceText = "";
		VRGPSPosition gps = VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getRecentGpsPosition(-1);
		if (navigator.isNavigating() && VRLocationProvider.getGpsInstance().isGpsConnected() && gps != null && (gps.getTimeSinceReceiving() < 60000 && gps.isAccurate()) && navigator.getTarget() != null) {
			double distanceToCurrentWp = Double.NaN;		
			// With a route cached, the navigator's distance to the next visible point is used;
			// without one, the straight-line distance from the fix to the target.
			if (mCurrentRoute != null) {
				distanceToCurrentWp = navigator.getDistanceToNextPointVisible(null);
			} else if (navigator.getTarget() != null) {
				distanceToCurrentWp = navigator.getTarget().getCoordinate().distanceTo(gps);
			}
			// NaN or zero distances leave the text empty.
			if (!Double.isNaN(distanceToCurrentWp) && (distanceToCurrentWp > 0)) {
				distanceText = DistanceFormatter.writeLengthToString( VRApplication.getAppContext(), distanceToCurrentWp, UserSettings.getInstance().getLengthType(), true, false);
			}
		}
		mHeader.setDistanceText(distanceText);
	}

	/**
	 * Each instance picks the points to show and builds the HTML in doInBackground, then applies
	 * the result on the main thread in onPostExecute; its counters and strings start fresh because
	 * a new instance is made per update.
	 */
	private class VRUpdateDetailsTask extends AsyncTask<Void, Void, Boolean> {
		VRUserMarkerPoint mFromPoint, mToPoint;
		/**
		 * When set, this object is shown instead of the navigator's current waypoint.
		 */
		VRBaseObject mEnforcePoint = null;
		
		private int numAudios = 0;
		private int numImages = 0;
		private int numVideos = 0;
		private String audioLink = null;

		String mPrevPointName = null, mNextPointName = null;
		Bitmap mFromPointIcon = null, mToPointIcon = null;
		boolean mAtDestination = false;
		
		String mHtml = null;
		boolean mHasDescription = false;

		int fromPointIndex = -1;

		public VRUpdateDetailsTask(VRBaseObject object) {
			mEnforcePoint = object;
		}
		
		public VRUpdateDetailsTask() {
			this(null);
		}

		@Override
		protected void onPreExecute() {
			numAudios = 0;
		}

		@Override
		protected Boolean doInBackground(final Void... arg0) {
			final VRNavigator navigator = VRNavigator.getInstance();
			if (navigator == null)
				return false;

			// Without a route the navigator is heading for a single target, shown as a POI.
			final boolean osmMode = navigator.getNaviRoute() == null;

			final VRRoute route = navigator.getNaviRoute();
			
			// we will try to look for specific way point
			if (mEnforcePoint != null) {
				if (osmMode) {
					return updateInfoPOI(mEnforcePoint);
				} else {
                    // In route mode an enforced point is used only if it is a VRUserMarkerPoint
                    // found in the route; otherwise the automatic choice below applies.
                    if (mEnforcePoint instanceof VRUserMarkerPoint) {
                        final int fromPointIndex = route.findPointInRoute((VRUserMarkerPoint) mEnforcePoint);
                        if (fromPointIndex != -1) {
                            return updateInfoEnforcedWP(route, fromPointIndex);
                        }
                    }
                }
			}
			
			if (osmMode) {
				final VRBaseObject object = navigator.getTarget();
				if (object != null)
					return updateInfoPOI(object);
				else {
					return false;
				}
			}

			final int currentWPindex = navigator.getRouteWaypointIndex();
			final VRBaseObject last = navigator.getLastTriggerPoint();
			// If the last triggered point is on this route, the point after it is a candidate,
			// capped to the last index, and the larger of that and the navigator index wins; e.g.
			// navigator index 3, trigger at 4: with 6 points min(5,5)=5 and max(3,5)=5, with 5
			// points min(5,4)=4 gives 4.
			if (last != null && last.getRoute() != null && last.getRoute().equals(route)) {
				int wpIndex = route.getIndexOfRoutePoint(last)+1;
				int currentIndex = Math.min(wpIndex, route.getNumberRoutePointsBlocking()-1);
				return updateInfoRouteWP(route, Math.max(currentWPindex, currentIndex));
			} else {
				return updateInfoRouteWP(route, currentWPindex);
			}
		}

		/**
		 * The POI name goes into the next slot and the previous slot stays empty; fromPointIndex
		 * -1 means onPostExecute never anchors the panel for a POI, because mExpandedBarAtWP is
		 * never below -1.
		 */
		private boolean updateInfoPOI(VRBaseObject object) {
			if (object.getName() != null && !object.getName().equals("")) {
				mNextPointName = object.getName();
	            mPrevPointName = null;				
			} else {
				mNextPointName = null;
				mPrevPointName = null;
			}

			String description = object.getDescription();
			
			mFromPoint = null;
			fromPointIndex = -1;
			
			// check if we arrived to a destination
			if (VRNavigator.getInstance().getDistanceToNextTargetPoint() < UserSettings.getInstance().getRouteAchievalDistance()) {
				mAtDestination = true;
			} else {
				mAtDestination = false;
			}
			
			showDescription(description);
			
			return true;
		}
		
		/**
		 * Shows the enforced point as the from point; the next interesting target is searched from
		 * the following index unless it is the last point, e.g. with 5 points from 2 searches from
		 * 3 and from 4 searches from 4.
		 */
		private boolean updateInfoEnforcedWP(VRRoute route, int fromPointIndex) {
			int count = route.getNumberRoutePointsBlocking();
			
			int searchIndex = fromPointIndex;
			if (fromPointIndex < count - 1) {
				searchIndex++;
			}
			
			final int toPointIndex = route.getNextInterestingTarget(searchIndex);			
			return updateInfoWaypoint(route, fromPointIndex, toPointIndex);
		}
		
		/**
		 * The next target is searched from the current index and the previous one from the index
		 * before it, e.g. current 3 searches forward from 3 and backward from 2.
		 */
		private boolean updateInfoRouteWP(final VRRoute route, final int currentWPindex) {
			final int index = currentWPindex;	
			final int toPointIndex = route.getNextInterestingTarget(index);
			final int fromPointIndex = route.getPreviousInterestingTarget(index-1);
			return updateInfoWaypoint(route, fromPointIndex, toPointIndex);
		}
		
		/**
		 * Writes the controller-level cache from this task, then fills names, icons and
		 * description; the early return needs the cache to match and this task's mFromPoint and
		 * mToPoint to be set with the same ids as the looked-up points.
		 */
		private boolean updateInfoWaypoint(final VRRoute route, final int fromPointIndex, final int toPointIndex) {
			this.fromPointIndex = fromPointIndex;

			VRUserMarkerPoint mToPointTemp = route.getRoutePointBlocking(toPointIndex);
			VRUserMarkerPoint mFromPointTemp = route.getRoutePointBlocking(fromPointIndex);
			
			
			// Destination is reached only when the next point is the last route point and the
			// navigator distance is below the achieval setting.
			boolean atDestinationCurrent = (toPointIndex > -1 && (toPointIndex == (route.getNumberRoutePointsBlocking() - 1))) && (VRNavigator.getInstance().getDistanceToNextTargetPoint() < UserSettings.getInstance().getRouteAchievalDistance());
			if (mCurrentRoute != null && mCurrentRoute == route && 
					fromPointIndex == mCurrentRouteFromWPIndex && toPointIndex == mCurrentRouteToWPIndex &&
					atDestinationCurrent == mCurrentAtDestination) {
				if ( mFromPoint  != null &&  mFromPoint.getBaseObjectId().equals(mFromPointTemp.getBaseObjectId())) {
					if ( mToPoint  != null &&  mToPoint.getBaseObjectId().equals(mToPointTemp.getBaseObjectId())) {
						return false; // no need to update info
					}
				}
			}
			
			mToPoint = mToPointTemp;
			mFromPoint = mFromPointTemp;
			
			mCurrentRoute = route;
			mCurrentRouteFromWPIndex = fromPointIndex;
			mCurrentRouteToWPIndex = toPointIndex;
			mCurrentAtDestination = atDestinationCurrent;

			if (mHeader == null)
				return false;
			String description = null;

			if (mFromPoint != null) {
	            // Unnamed points get the waypoint-number resource with its placeholder replaced by
	            // the 1-based index, e.g. index 2 gives 3.
	            if (mFromPoint.getName() == null || mFromPoint.getName().length() == 0) mPrevPointName = mContext.getApplicationContext().getResources().getString(R.string.route_waypoint_number).replace("%d", ""+(fromPointIndex + 1));
	            else mPrevPointName = mFromPoint.getName();
	            
				// The description of the point just passed is preferred; the upcoming point's
				// description is used only when there is no from point.
				description = mFromPoint.getDescription();
				if (mFromPoint.getIconName() != null && mFromPoint.getIconName().length() > 0) {
	                // Icons come through the shared bitmapCache; a point without an icon name
	                // leaves its icon null, which clears that header image.
	                mFromPointIcon = bitmapCache.getVRIconAndCache(getContext(), mFromPoint.getIconName(), -1, true, false, false);
				}
			} else {
				mPrevPointName = null;
				if (mToPoint != null) {
					description = mToPoint.getDescription();
				}
			}
			if (mToPoint != null) {
				if (mToPoint.getName() == null || mToPoint.getName().length() == 0) mNextPointName = mContext.getApplicationContext().getResources().getString(R.string.route_waypoint_number).replace("%d", ""+(toPointIndex + 1));
				else mNextPointName = mToPoint.getName();
				if (mToPoint.getIconName() != null && mToPoint.getIconName().length() > 0) {
					mToPointIcon = bitmapCache.getVRIconAndCache(getContext(), mToPoint.getIconName(), -1, true, false, false);
				}
			}

			mAtDestination = atDestinationCurrent;
			
			showDescription(description);
			
			return true;
		}

		/**
		 * An empty description is replaced by a placeholder block and marked as no description;
		 * tag fields are counted as images, videos or audio, and the first audio link is kept for
		 * playback.
		 */
		private void showDescription(String description) {
			if (description == null || description.length() == 0) {
				description = "<div style='padding:24px; background:#dddddd;'>" + mContext.getApplicationContext().getResources().getString(R.string.navigation_waypoint_no_description) + "</div>";
				mHasDescription = false;
			} else {
				mHasDescription = true;
			}

			StringBuilder result = new StringBuilder();
			
			Vector<VRTagField> elements =  new Vector<VRTagField>();
			WeirdMLUtils.addTagField(description, 3, elements);
			for (int i = 0; i < elements.size(); i++) {
				VRTagField bh = elements.get(i);
				// Image is tested first, then video, then audio, so each field is counted at most
				// once.
				if (bh.isImage())
                    numImages++;
                else if(FileUtils.isVideoFile(bh.getLink()))
                    numVideos++;
				else if (FileUtils.isAudioFile(bh.getLink())) {
					numAudios++;
					if ( audioLink == null || audioLink.length() == 0)
						audioLink = bh.getLink();
				}
			}

			// 50 is added for a visible graph and 50 for audio, then 8 more when passed on, e.g.
			// both present gives 108.
			int bottomPadding = 0;
			if ( mNaviGraph.getVisibility() == View.VISIBLE) bottomPadding += 50;
			if ( numAudios > 0 )
				bottomPadding += 50;
			
			VRObjectDetailUtils.appendHTMLHeader(result, mContext.getResources().getDisplayMetrics().widthPixels, false, bottomPadding + 8);

			// fetch the plain HTML data
			result.append(WeirdMLUtils.buildDisplayDocument(description, 0, mContext, null));
			mHtml = result.toString();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A false result, including an unchanged waypoint, leaves the panel exactly as it was.
			if (!result)
				return;
			String newhash = null;
			boolean needsReload;
			// The MD5 of the new HTML is compared with the hash stored as the web view tag, so an
			// identical document is not reloaded; if hashing throws, the page reloads and the tag
			// becomes null, forcing a reload next time too.
			if (isCancelled() == false && mHtml != null && mHtml.length() > 0) {
				try {
					newhash = VRMD5.getMD5(mHtml);
		            if (mWebContent.getTag() != null && mWebContent.getTag().equals(newhash))
			            needsReload = false;
			        else {
			        	needsReload = true;
			        }
				} catch (Exception e) {
					needsReload = true;
				}
		        if (needsReload) {
		            mWebContent.clearView();
		            mWebContent.loadDataWithBaseURL(null, mHtml, "text/html", "utf-8", null);
		            mWebContent.setTag(newhash);
		        }
			} else {
				// When cancelled or empty, the web view is cleared and its tag dropped so the next
				// non-empty document always loads.
				mWebContent.clearView();
				mWebContent.setTag(null);
				
			}
			
			// Text or images mark the waypoint as described; videos alone do not.
			mHeader.setHasDescription(mHasDescription || numImages > 0);
			setAudioState(numAudios == 0 ? 0 : 2, 0);

			mHeader.setPrevWaypointText(mPrevPointName);
			mHeader.setNextWaypointText(mNextPointName);
			mHeader.setLeftImageBitmap(mFromPointIcon);
			mHeader.setRightImageBitmap(mToPointIcon);
			
			mHeader.showRightViewAsDestinationReached(mAtDestination);

			// Replaced on each applied update, so a waypoint without audio sets it back to null.
			mAudioLink = audioLink;

			if (mSlidingUpPanel != null && (mHasDescription || (numImages > 0))) {
				// expand bar when we get a new way point
				if (mExpandedBarAtWP < fromPointIndex) {
					mExpandedBarAtWP = fromPointIndex;
					if (mSlidingUpPanel.getPanelState() != SlidingUpPanelLayout.PanelState.HIDDEN && mSlidingUpPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED && mSlidingUpPanel.getVisibility() != View.GONE && mSlidingUpPanel.getVisibility() != View.INVISIBLE) {
                        mSlidingUpPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
					}
				}
			}
			
			// Runs after mCurrentRoute was set in the background, since updateDistance picks route
			// or straight-line distance from it.
			updateDistance();
		}
	};

	private void VideoPlayerFromLink( String link) {
		VRIntentBuilder.startVideoIntentFromUrl(this.getContext(), link, -1);
	}
	
	/**
	 * Streams remote audio in-app, sends remote video to the video intent, plays local audio
	 * in-app, opens local video through a content URI, and hands anything else to ACTION_VIEW.
	 */
	private void openUrl(String url) {
        boolean isSoundFile = FileUtils.isAudioFile(url);
        boolean isVideoFile = !isSoundFile && FileUtils.isVideoFile(url);
		boolean isLinkHTTP = url.toUpperCase().startsWith("HTTP");
		
    	File[] matchingFiles = VRAppFolderManager.findFilesBlocking(url, true, false, VRAppFolder.subpathsToExcludeForMediaFileSearching());
		
		// First branch: non-media links, or HTTP media with no local copy; second branch: media
		// that is local or has a matching file, e.g. an HTTP mp3 whose file exists in the app
		// folders plays the local file.
		if ( (!isSoundFile && !isVideoFile) || (isLinkHTTP && matchingFiles.length <= 0)) {
			// remote media is streamed, anything else is opened externally below
			if (isSoundFile && isLinkHTTP){
				playSound(url);
				return;
			}
			if (isVideoFile && isLinkHTTP){
				VideoPlayerFromLink(url);
				return;
			}
		} else {
			File file = null;
			if(matchingFiles!=null && matchingFiles.length>0){
				file = matchingFiles[0];
			}

            if (file!=null){
    			if(FileUtils.isVideoFile(url)){
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    // The file is exposed through the package's FileProvider authority, and the
                    // read-permission flag lets the external player open the content URI.
                    intent.setDataAndType(FileProvider.getUriForFile(getContext(), getContext().getApplicationContext().getPackageName() + ".provider", file), "video/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException anfe){
                        VRDebug.logWarning("No activity for file("+file.getAbsolutePath()+"): "+anfe.toString());
                        String fileErorMsg = getResources().getString(R.string.error_cannot_access_file).replace("%U", file.getName());
                        Toast.makeText(getContext(), fileErorMsg, Toast.LENGTH_LONG).show();
                    }

    			 }else {
    				 playSound(Uri.fromFile(file).toString());
    			 }
    			return;
            }
		}
		// Reached for non-media links, remote media that matched neither case, and local media
		// with no file found; a missing handler shows a toast with the link placed into the
		// message.
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        try {
            getContext().startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			String err = getResources().getString(R.string.error_cannot_open_link).replace("%U", url);
			Toast.makeText(getContext(), err, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * wpID -1 means no waypoint; the id is looked up in the route, or matched against the target's
	 * POI id without a route, and with onlyKeepTextualData non-interesting route points are
	 * ignored; a found point is shown by an enforced task, automatic updates are held for 10 s,
	 * and the url is opened independently.
	 */
	public void showUrlForWP(int wpID, String url, boolean onlyKeepTextualData){
		
		VRBaseObject poi = null;
		if ( wpID != -1) {
			final VRNavigator navigator = VRNavigator.getInstance();
			if (navigator != null) {
				if ( navigator.getNaviRoute() != null) {
					VRRoute route = navigator.getNaviRoute();
					int wpIndex = route.findPointInRoute(wpID);
					if ( wpIndex != -1) {
						poi = route.getRoutePointBlocking(wpIndex);
						if (onlyKeepTextualData && !poi.isInteresting())
							poi = null;
					}
				} else if ( navigator.getTarget() != null && navigator.getTarget().getPOIID() == wpID) {
					poi = navigator.getTarget();
				}
			}
		}
		
		if ( poi != null) {
			mNoUpdatesUntil = System.currentTimeMillis() + 10000L;
			
			VRUpdateDetailsTask updateTask = new VRUpdateDetailsTask(poi);
			updateTask.execute();
			mUpdateTask = updateTask;
		}
		
		if ( url != null) {
			openUrl(url);
		}
	}
	
    /**
     * Every link tapped in the description goes through openUrl; returning true stops the web view
     * from navigating itself.
     */
    private class VRWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	openUrl(url);
            return true;
        }
    }

	@Override
	public void onScroll(int x, int y) {
		// A negative top margin equal to the scroll offset moves the route container with the
		// text, e.g. y=120 gives a margin of -120.
		ViewGroup.MarginLayoutParams params=(ViewGroup.MarginLayoutParams) mTopContentContainer.getLayoutParams();
		params.setMargins(0, -y, 0, 0);
		mTopContentContainer.requestLayout();
	}
	
	/**
	 * Releases any previous player and stops its poller before creating a new one; the controls
	 * show state 2 while preparing, and a failing data source is only printed, leaving the player
	 * unprepared.
	 */
	private void playSound(final String url) {
        if ( url == null || url.length() == 0 ) return;
        
        if (mMediaPlayer != null ) mMediaPlayer.release();
        if (mRunnable != null) mHandler.removeCallbacks(mRunnable);
        mMediaPlayer = new MediaPlayer();
        
        setAudioState(2, 0);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { // called once the source has been loaded

            @Override
            public void onPrepared(MediaPlayer mp) {
            	mPlayerState = 1;
				setAudioState(1, 0);
				mp.start();
				// onPrepared is delivered later through the looper, after mRunnable below has been
				// replaced, so this posts the new poller.
				mHandler.post(mRunnable);
				if ( mRequestedAudioStart > 0 ){
					// Seeks to the stored percent, e.g. 25 of 240000 ms gives 60000 ms.
					mMediaPlayer.seekTo(mMediaPlayer.getDuration() * mRequestedAudioStart / 100);
					mRequestedAudioStart = 0;
				}
            }
          });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Only a completion after some playback resets the state and shows audio as ready
				// again.
				if ( mp.getCurrentPosition() > 0 ) {
	            	mPlayerState = 0;
					mMediaPlayer.pause();
					setAudioState(mAudioLink == null ? 0 : 2, 0);
				}
			}
		});
		try {
			mMediaPlayer.setDataSource(url);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Polls every 500 ms while playing, converting position to percent; it stops rescheduling
		// itself as soon as playback stops.
		mRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    int progress = 0;
                    try {
                        progress = mMediaPlayer.getDuration() > 0 ? mMediaPlayer
                                .getCurrentPosition() * 100 / mMediaPlayer.getDuration() : 0;
                    } catch (Exception e) {
                    }

                    if (!isPlaying()) {
                        setAudioState(mAudioLink != null ? 2 : 0, progress);
                    } else {
                        if ( mPlayerState == 1 )
                            setAudioState(1, progress);
                        else
							setAudioState(2, 0);
                    }
                }
                if (isPlaying()) mHandler.postDelayed(this, 500);
            }
        };
        
        // At this point the player is still preparing, so this run shows progress 0 or the ready
        // state and does not reschedule; onPrepared posts it again.
        mRunnable.run();
	}
	
	/**
	 * Pausing records the current percent and state 2; when a player exists but is not playing,
	 * the link is reopened, which for local or streamed audio creates a new player starting from
	 * mRequestedAudioStart rather than the paused position.
	 */
	private void playPauseClicked() {
		if ( mMediaPlayer != null ) {
			if ( isPlaying() ) {
				mMediaPlayer.pause();
				int progress = 0;
				try {
					progress = mMediaPlayer.getDuration() > 0 ? mMediaPlayer.getCurrentPosition() * 100 / mMediaPlayer.getDuration() : 0;
				} catch(Exception e) {
				}
				setAudioState(2, progress);

            	mPlayerState = 2;
			} else {
				openUrl(mAudioLink);
			}
		} else {
			if ( mAudioLink != null ) {
				openUrl(mAudioLink); // plays it once prepared
			}
		}
	}
	
	/**
	 * An IllegalStateException from the player is treated as not playing.
	 */
	private boolean isPlaying() {
		try {
			if ( mMediaPlayer != null && mMediaPlayer.isPlaying() ) return true;
		} catch (IllegalStateException e) {
			// ignore, not playing
		}
		return false;
	}

}
