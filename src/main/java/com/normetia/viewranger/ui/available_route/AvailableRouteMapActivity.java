/*
 * Shows one route on a full-screen online map and lets a floating button switch the view between
 * the route's bounds and a frame that holds both the route and the user's GPS fix. onCreate reads
 * the intent extras, then initMap builds the tile and overlay providers, the optional GPS overlay,
 * a one-shot layout listener for the first fit and two subscriptions to map-center changes.
 * loadRoutePoints then adds a route overlay whose waypoints are fetched on demand. Per-route
 * "route seen" and "GPS seen" flags in UserSettings decide whether the GPS overlay is created and
 * whether the button zooms or shows a download or purchase dialog. mZoomedOnGps, worked out from
 * the map center, sets the button tint and what a rotation restores.
 */
package com.normetia.viewranger.ui.available_route;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.CancelIndicator;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRLatLonCoordinate;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.map.VRScaleBarView;
import com.normetia.viewranger.location.VRLocationProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map.SimpleOverlayProvider;
import com.normetia.viewranger.map_new.overlays.GPSOverlay;
import com.normetia.viewranger.map_new.overlays.RouteOverlay2;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.route.RouteInfo;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tiles.TilesMemoryCache;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsPermissionDialog;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.ErrorCache;
import com.normetia.viewranger.utils.MiscUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class AvailableRouteMapActivity extends BaseActivity {

	private MapView mMapView;
	private VRScaleBarView mScaleBar;
	private Toolbar mToolBar;

	private VRCoordinateRect mRouteBounds;
	private String mRouteId;
	private String mRouteName;
	private int mRouteZoom;
	private GPSOverlay mGpsOverlay;
	private SimpleOverlayProvider mOverlayProvider;
	private FloatingActionButton mFab;
	/**
	 * Picks the dialog text; it is true only when download info was passed and its credits view is
	 * visible.
	 */
	private boolean purchaseRoute = false;
	/**
	 * True while the map center lies within 10 of mGpsCenterCoordinate, as measured by distanceTo;
	 * the sampled center subscription in initMap keeps it current.
	 */
	private boolean mZoomedOnGps = false;

	/**
	 * Centers of the last scaled GPS and route frames, used as reference points to tell which
	 * frame the map is still showing.
	 */
	private VRCoordinate mGpsCenterCoordinate = null;
	private VRCoordinate mRouteCenterCoordinate = null;
	/**
	 * Last waypoints emitted by the route loader, null when the fetch failed or was skipped.
	 */
	private RouteWaypoints mWaypoints;

	static {
		// Lets vector drawables be loaded from resources on older platform versions through
		// AppCompat.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * The extra keys must match the ones onCreate reads; bounds may be omitted, in which case
	 * onCreate falls back to a wide default rectangle.
	 */
	public static Intent createIntent(Context context, String routeId, String routeName, VRCoordinateRect bounds, AvailableRouteDetailsActivity.DownloadButtonInformation buttonData) {
		Intent i = new Intent(context, AvailableRouteMapActivity.class);
		i.putExtra("routeId", routeId);
		i.putExtra("routeName", routeName);
		if (bounds != null) {
			i.putExtra("bounds", bounds);
		}
		i.putExtra("downloadInfo", buttonData);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_available_route_map);

		mRouteId = getIntent().getStringExtra("routeId");
		mRouteName = getIntent().getStringExtra("routeName");

		if(getIntent().hasExtra("bounds")) {
			mRouteBounds = (VRCoordinateRect) getIntent().getSerializableExtra("bounds");
		} else {
			// Default frame from latitude 80 down to -80 and longitude -90 to 90, used when the
			// caller sent no bounds.
			mRouteBounds = VRCoordinateRect.fromCoordinates(new VRLatLonCoordinate(80, -90), new VRLatLonCoordinate(-80, 90));
		}

		mMapView = (MapView)findViewById(R.id.map);
		mScaleBar = (VRScaleBarView)findViewById(R.id.scalebar);

		mToolBar = (Toolbar) findViewById(R.id.toolbar);
		mToolBar.setTitle(mRouteName);

		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mMapView.setMaxOuterZoom(100000);

		mFab = (FloatingActionButton) findViewById(R.id.fab);

		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//if route and gps have both been seen, ask the user to download or purchase the route
				if (UserSettings.getInstance().getRouteLocateMeRouteSeen(mRouteId) && UserSettings.getInstance().getRouteLocateMeGPSseen(mRouteId)) {
					// Once both flags are set the location marker is dropped, so the map shows
					// only the route while the dialog is up.
					if (mGpsOverlay != null && mOverlayProvider != null) {
						mOverlayProvider.removeOverlay(mGpsOverlay);
					}
					MaterialDialog.Builder downloadDialog = new MaterialDialog.Builder(AvailableRouteMapActivity.this);
					downloadDialog.content(purchaseRoute?R.string.available_route_please_purchase_alert_description:R.string.available_route_please_download_alert_description);
					downloadDialog.positiveText(R.string.dialog_button_ok);
					downloadDialog.onPositive(new MaterialDialog.SingleButtonCallback() {
						@Override
						public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							dialog.dismiss();
						}
					});
					downloadDialog.cancelable(true);
					downloadDialog.show();
				} else {
					fabClicked();
				}
			}
		});
		// White background tint; updateFabIcon tints the icon itself grey or green.
		mFab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));

		// Must run before loadRoutePoints, which adds to the overlay provider created here, and
		// before the flag below is set, so on a first visit the GPS overlay is still created.
		initMap();

		// Marks the route as seen after initMap has read the old value.
		if (UserSettings.getInstance().getRouteLocateMeRouteSeen(mRouteId) == false) {
			UserSettings.getInstance().setRouteLocateMeRouteSeen(mRouteId);
		}

		Analytics.logShowScreen(Analytics.Screen.FullRouteMap);

		loadRoutePoints(mRouteId);

		//add download button information to the bottom of the screen
		if (getIntent().hasExtra("downloadInfo")) {
			AvailableRouteDetailsActivity.DownloadButtonInformation info = (AvailableRouteDetailsActivity.DownloadButtonInformation) getIntent().getSerializableExtra("downloadInfo");
			findViewById(R.id.route_download_view).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.route_download_button)).setText(info.button);
			((TextView)findViewById(R.id.credits_text)).setText(info.credits);
			// Credits shown means the route has to be bought, so the button dialog asks for a
			// purchase instead of a download.
			if (info.creditsVisibility == View.VISIBLE) {
				purchaseRoute = true;
			} else {
				purchaseRoute = false;
			}
			findViewById(R.id.creditsView).setVisibility(info.creditsVisibility);
			findViewById(R.id.route_download_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// RESULT_OK tells the calling screen that the download button was pressed
					// here.
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
		} else {
			// Without download info the dialog always uses the download text.
			purchaseRoute = false;
			//Make sure the download view is gone
			findViewById(R.id.route_download_view).setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the route overlay around a loader that fetches the route with its points for this id.
	 * A failed fetch is recorded in the ErrorCache and turned into a null item, so the chain does
	 * not end in an error. While the id is marked as an error, the loader emits null without going
	 * to the network.
	 */
	private void loadRoutePoints(final String id) {


		RouteOverlay2 mRouteOverlay = new RouteOverlay2(new RouteOverlay2.WaypointsLoader() {

			private ErrorCache errorCache = new ErrorCache(5, true, 10000);


			@Override
			public Observable<RouteWaypoints> loadWaypoints(CancelIndicator cancelIndicator) {

				if(errorCache.isError(id)) {
					// Emits a single null, which the overlay receives as "no waypoints".
					return Observable.just(null);
				} else {
					return RoutesService.getService().getRouteWithPoints(id,
							CacheService.CacheMode.CACHE_THEN_NETWORK)
							// Prevent breaking the observable chain
							.onErrorReturn(new Func1<Throwable, RouteInfo>() {
								@Override
								public RouteInfo call(Throwable throwable) {
									// Records the failure so the next loads for this id
									// short-circuit at the isError check.
									errorCache.put(id);
									return null;
								}
							})
							.map(new Func1<RouteInfo, RouteWaypoints>() {
								@Override
								public RouteWaypoints call(RouteInfo routeInfo) {
									// A null RouteInfo from onErrorReturn passes through as null
									// waypoints.
									return routeInfo == null ? null : routeInfo.toRouteWaypoints();
								}
							})
							.map(new Func1<RouteWaypoints, RouteWaypoints>() {
								@Override
								public RouteWaypoints call(RouteWaypoints routeWaypoints) {
									// Stores the waypoints as a side effect while passing them on
									// unchanged.
									mWaypoints = routeWaypoints;
									return routeWaypoints;
								}
							});
				}
			}
		}, mRouteBounds, null);

		mRouteOverlay .setDrawIcons(1);

		// Tablets get a wider stroke and 22 instead of 20 for the base icon size.
		if (ScreenUtils.isTablet()) {
			mRouteOverlay.setStrokeWidth(ScreenUtils.dp(3.5f));
		}
		mRouteOverlay.setBaseIconSize(ScreenUtils.isTablet() ? 22f : 20f);

		mOverlayProvider.addOverlay(mRouteOverlay);
	}

	private void initMap() {
		OnlineTileProvider tileProvider = new OnlineTileProvider(634);
		mOverlayProvider = new SimpleOverlayProvider();

		//remove GPS overlay if GPS has been seen
		if (UserSettings.getInstance().getRouteLocateMeRouteSeen(mRouteId) && UserSettings.getInstance().getRouteLocateMeGPSseen(mRouteId)) {
			// In a fresh activity mGpsOverlay is still null here, so this branch only skips
			// creating the overlay.
			if (mGpsOverlay != null) {
				mOverlayProvider.removeOverlay(mGpsOverlay);
			}
		} else {
			mGpsOverlay = new GPSOverlay(null, null);
			mOverlayProvider.addOverlay(mGpsOverlay);
		}

		// The tile cache is looked up with the same 634 passed to the tile provider above.
		MapDrawer mapDrawer = new MapDrawer(
				tileProvider,
				mOverlayProvider,
				TilesMemoryCache.getMaximumCount(),
				TilesMemoryCache.getInstance().getCache(634));
		mMapView.setMapDrawer(mapDrawer);

		((TextView) findViewById(R.id.copyright)).setText(mMapView.getLegendText());

		// getScaledBounds needs the map's real width and height, which are zero before layout, so
		// the first fit waits for the first layout pass. The listener removes itself so the fit
		// happens once.
		mMapView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						VRCoordinateRect bounds = getScaledBounds(mRouteBounds);
						mRouteCenterCoordinate = bounds.center();
						mMapView.moveToBounds(bounds);
						// Records the zoom the route fit produced.
						mRouteZoom = mMapView.getZoom();
						updateFabIcon();
					}
				}
		);

		// Samples center changes every 100 ms to recompute mZoomedOnGps. For example, a center 4
		// away from the GPS frame center gives true and a green icon, while 25 away gives false
		// and grey. With no GPS frame yet, it is always false.
		registerSubscription(mMapView.getCenterCoordinateChangedObservable()
				.sample(100, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Object>() {
					@Override
					public void call(Object o) {
						VRCoordinate centerCoordinate = mMapView.getCenterCoordinate();
						if(mGpsCenterCoordinate == null) {
							mZoomedOnGps = false;
						} else {
							double distToGpsCoordinate = mGpsCenterCoordinate.distanceTo(centerCoordinate);
							if (distToGpsCoordinate > 10) {
								mZoomedOnGps = false;
							} else {
								mZoomedOnGps = true;
							}
						}
						updateFabIcon();
					}
				}));

		// Debounced, so the scale bar updates only after the map stops moving for 100 ms. It
		// projects the center and a point 10 east of it to the screen and passes 100 divided by
		// their horizontal pixel gap. For example, a 50 px gap gives 2.
		registerSubscription(mMapView.getCenterCoordinateChangedObservable().debounce(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
			@Override
			public void call(Object o) {
				VRCoordinate coordinate = mMapView.getCenterCoordinate();
				if (coordinate != null) {
					// Direction 90 is east, so the two points differ mainly in screen x.
					VRCoordinate coordinate2 = coordinate.getPointInDirection(90, 10);
					VRDoublePoint centerPointOnScreen = mMapView.getScreenCoordinates(coordinate);
					VRDoublePoint pointOnScreen = mMapView.getScreenCoordinates(coordinate2);
					double pixelDistance = Math.abs(centerPointOnScreen.x - pointOnScreen.x);
					mScaleBar.recalculateBarLength(1, 100.0 / pixelDistance);
				}
			}
		}));
	}

	/**
	 * Waits 300 ms so the map can lay out at its new size, then re-fits whichever frame was shown.
	 * The route is re-fitted only when the center is still within 10 of the route center, so a
	 * view the user panned elsewhere is left alone.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mZoomedOnGps) {
					zoomToGps();
				} else {
					if(mRouteCenterCoordinate != null && mMapView.getCenterCoordinate().distanceTo(mRouteCenterCoordinate) < 10) {
						zoomToRoute();
					}
				}
			}
		}, 300);
	}

	private void fabClicked() {
		mMapView.getVisibleBounds();
		// Toggles between the two frames. Leaving the GPS frame removes the marker once GPS has
		// been seen; going to it marks GPS as seen. After both flags are set, the next press shows
		// the dialog in the click listener instead of reaching here.
		if (mZoomedOnGps) {
			if (!UserSettings.getInstance().getRouteLocateMeRouteSeen(mRouteId)) {
				UserSettings.getInstance().setRouteLocateMeRouteSeen(mRouteId);
			}
			zoomToRoute();
			Analytics.logEvent(Analytics.Category.RouteOverview, Analytics.Action.Press, "ZoomToRoute");

			if (mGpsOverlay != null && mOverlayProvider != null && UserSettings.getInstance().getRouteLocateMeGPSseen(mRouteId)) {
				mOverlayProvider.removeOverlay(mGpsOverlay);
			}
		} else {
			if (!UserSettings.getInstance().getRouteLocateMeGPSseen(mRouteId)) {
				UserSettings.getInstance().setRouteLocateMeGPSseen(mRouteId);
			}
			Analytics.logEvent(Analytics.Category.RouteOverview, Analytics.Action.Press, "ZoomToGPS");
			zoomToGps();
		}
	}

	/**
	 * Runs only once fine location permission is handled by the dialog helper. It asks for a
	 * single fix, with 1000 passed to the provider and a 10 second timeout. A timeout or any other
	 * error shows a generic snackbar, while a null location leaves the map unchanged.
	 */
	private void zoomToGps() {
		FeatureNeedsPermissionDialog.showOrRun(this, Manifest.permission.ACCESS_FINE_LOCATION, new Runnable() {
					@Override
					public void run() {
						VRLocationProvider.getGpsInstance(VRApplication.getAppContext()).getSingleLocation(1000 * 1)
								.timeout(10, TimeUnit.SECONDS)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe(new Action1<Location>() {
									@Override
									public void call(Location location) {
										if (location != null) {
											if (mGpsOverlay != null) {
												mGpsOverlay.setLocation(location);
											}
											VRLatLonCoordinate coordinate = new VRLatLonCoordinate(location.getLatitude(), location.getLongitude());
											// Unions the route bounds with a rectangle of radius 1
											// around the fix, so the frame shows both the route
											// and the user.
											VRCoordinateRect coordinateRect = VRCoordinateRect.fromRects(mRouteBounds, VRCoordinateRect.fromCenterAndRadius(coordinate, 1));
											VRCoordinateRect bounds = getScaledBounds(coordinateRect);
											// Saved so the center subscription can tell the map is
											// still on this frame.
											mGpsCenterCoordinate = bounds.center();
											mMapView.animateTo(bounds);
											updateFabIcon();
										}
									}
								}, new Action1<Throwable>() {
									@Override
									public void call(Throwable throwable) {
										SnackBarCompat.Builder builder = new SnackBarCompat.Builder(AvailableRouteMapActivity.this);
										builder.withMessageId(R.string.errorcontent_unknownError);
										builder.show();
									}
								});
					}
				}, null
		);
	}

	private void zoomToRoute() {
		// Re-centering on the route always clears mZoomedOnGps, so the icon turns grey right away,
		// before the sampled subscription catches up.
		VRCoordinateRect bounds = getScaledBounds(mRouteBounds);
		mRouteCenterCoordinate = bounds.center();
		mMapView.animateTo(bounds);
		mZoomedOnGps = false;
		updateFabIcon();
	}

	/**
	 * Pads the rectangle so its content avoids views that overlap the map. A padding of p pixels
	 * on a side of size S adds span times (1/(1 - p/S) - 1), which leaves the original span in the
	 * other S - p pixels. For example, if dp(135) is 270 px on a 1000 px tall map, the factor is
	 * 1/0.73 - 1, about 0.37. The bottom then moves down by 37% of the height, and the route fills
	 * the top 730 px. This needs the map already laid out, with each padding smaller than its
	 * side.
	 */
	@NonNull
	private VRCoordinateRect getScaledBounds(VRCoordinateRect bounds) {
		boolean landscape = MiscUtils.isInLandScape(this);

		double bottom = bounds.getSouthLatitude();
		double right = bounds.getEastLongitude();
		double left = bounds.getWestLongitude();
		double top = bounds.getNorthLatitude();

		if (landscape) {
			double mapHeight = mMapView.getHeight();
			double mapWidth = mMapView.getWidth();

			// Leave room for the FAB at the bottom right
			float offset = 75;
			// In landscape the FAB padding goes on both the bottom and the right edge.
			bottom -= bounds.heightLat() * ((1 / (1 - (ScreenUtils.dp(offset) / mapHeight))) - 1);
			right += bounds.widthLon() * ((1 / (1 - (ScreenUtils.dp(offset) / mapWidth))) - 1);


			// Fixed margins on top of that: 5% at the top, 10% on the left and another 3% at the
			// bottom.
			top += bounds.heightLat() * 0.05;
			left -= bounds.widthLon() * 0.1;
			bottom -= bounds.heightLat() * 0.03;
		} else {
			double mapHeight = mMapView.getHeight();
			// Leave room for the views overlapping the top and bottom of the map

			bottom -= bounds.heightLat() * ((1 / (1 - (ScreenUtils.dp(135) / mapHeight))) - 1);


			// In portrait, 60 dp is reserved at the top and 135 dp at the bottom, plus 5% on each
			// side.
			top += bounds.heightLat() * ((1 / (1 - (ScreenUtils.dp(60) / mapHeight))) - 1);
			right += bounds.widthLon() * 0.05;
			left -= bounds.widthLon() * 0.05;
		}

		// The constructor takes south, west, north, east, in that order.
		bounds = new VRCoordinateRect(bottom, left, top, right);
		return bounds;
	}

	/**
	 * Grey means the button will zoom to GPS; green means the map is on the GPS frame and the
	 * button will go back to the route.
	 */
	private void updateFabIcon() {
		if(!mZoomedOnGps) {
			mFab.setColorFilter(0xff7f7f7f);
		} else {
			mFab.setColorFilter(getResources().getColor(R.color.colorPrimaryGreen));
		}
	}
}
