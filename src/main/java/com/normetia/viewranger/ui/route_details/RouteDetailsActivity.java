/*
 * Shows one route's details and lets the user download the route, together with a map that is paid
 * for with credits or through in-app billing. onCreate takes the route's identity from saved
 * state, intent extras or a VIEW link, and fetches the full route when only an id is known.
 * onRouteInfoLoaded then shows the details fragment and requests the route's map purchase options.
 * A FAB click either downloads at once or opens a fragment to choose an option, and startDownload
 * sends the choice to the credits path or to the billing path through RegisterMapDownload. Each
 * later step is driven by a result handler keyed on request codes: 8440 route download, 8441
 * single map, 8442 credits store, 8443 multipart store.
 */
package com.normetia.viewranger.ui.route_details;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRAndroidMapDocument;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.android.store.VRBilling;
import com.normetia.viewranger.android.store.VRBillingPurchaseObserver;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchResultHandler;
import com.normetia.viewranger.coord.VRUnits;
import com.normetia.viewranger.net.VRHttpInterface;
import com.normetia.viewranger.net.VRWebServiceResponse;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.RoutesService;
import com.normetia.viewranger.network.api.models.Point;
import com.normetia.viewranger.network.api.models.RouteInfo;
import com.normetia.viewranger.network.compatibility.ApiService;
import com.normetia.viewranger.network.compatibility.route_maps.RouteMapsResponse;
import com.normetia.viewranger.network.compatibility.route_maps.RouteMapsService;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.inspiration.paging.ProgressBarManager;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;
import com.melnykov.fab.FloatingActionButton;

import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.osito.androidpromise.deferred.Promise;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class RouteDetailsActivity extends BaseActivity {

	private ProgressBarManager mProgressManager;
	private RouteInfo mRouteInfo = null; // filled from the intent, the saved state or the network
	/**
	 * Id used to fetch the route; whenever a RouteInfo is present it is reset to that route's id
	 * so the two agree.
	 */
	private String mRouteServerId = null;
	private boolean mFullInfoDownloaded; // true once the full route details have been downloaded
	private RouteDetailsFragment mDetailsFragment;
	private RouteDownloadFragment mDownloadFragment;
	private FloatingActionButton mFab;
	/**
	 * Purchase options for the route's maps; null until the maps request succeeds, and saved
	 * across recreation so the request is not repeated.
	 */
	private RouteMapsResponse mRouteMapsResponse;

	/**
	 * Kept as fields so they can be dropped in onDestroy.
	 */
	private Response.Listener<RouteMapsResponse> mapsResponseListener;
	private Response.ErrorListener mapsErrorListener;
	/**
	 * Option chosen in the download fragment; RegisterMapDownload, downloadMap and
	 * PurchaseObserver all read it, and it is only assigned when the FAB is clicked while that
	 * fragment is visible.
	 */
	private RouteMapsResponse.RouteMap mSelectedMap;
	/**
	 * Created only on the billing branch of startDownload, so it stays null for credit purchases.
	 */
	private VRBilling mBilling;
	private PurchaseObserver mPurchaseObserver;
	/**
	 * MainActivity intent built up across steps; map-switch extras are added to it before
	 * closeAndShowRoutes launches it.
	 */
	private Intent resultIntent;

	/**
	 * Carries only the server id, so onCreate will fetch the full route over the network.
	 */
	public static Intent createIntent(Context context, String routeServerId) {
		Intent i = new Intent(context, RouteDetailsActivity.class);
		i.putExtra("routeServerId", routeServerId);
		return i;
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_details);

		// Sources are tried in order: saved state, then a "route" extra, then a "routeServerId"
		// extra, then an ACTION_VIEW link; saved state wins even when the intent has extras.
		if (savedInstanceState != null) {
			mFullInfoDownloaded = savedInstanceState.getBoolean("downloaded", false);
			mRouteServerId = savedInstanceState.getString("routeServerId");
			if (savedInstanceState.containsKey("route")) {
				mRouteInfo = (RouteInfo) savedInstanceState.getSerializable("route");
				if (mRouteInfo != null) {
					mRouteServerId = mRouteInfo.getId();
				}
			}
			if (savedInstanceState.containsKey("map_response")) {
				mRouteMapsResponse = (RouteMapsResponse) savedInstanceState.getSerializable("map_response");
			}
		} else if (getIntent().hasExtra("route")) {
			mRouteInfo = (RouteInfo) getIntent().getSerializableExtra("route");
			mRouteServerId = mRouteInfo.getId();
		} else if (getIntent().hasExtra("routeServerId")) {
			mRouteServerId = getIntent().getStringExtra("routeServerId");
		} else {
			Uri uri = getIntent().getData();
			String action = getIntent().getAction();
			// Only VIEW links are parsed, and only the first result is used, and only when it is a
			// store page carrying a route id.
			if(uri != null && action != null && action.equals(Intent.ACTION_VIEW))
			{
				List<VRLinkParser.VRUrlResult> results = VRLinkParser.parseUrl(uri);
				if(results != null && !results.isEmpty())
				{
					VRLinkParser.VRUrlResult one = results.get(0);
					if(one instanceof VRLinkParser.StorePage)
					{
						VRLinkParser.StorePage page = (VRLinkParser.StorePage)one; 
						mRouteServerId = page.routeId;
					}
				}
			}
		}

		mProgressManager = new ProgressBarManager((View) findViewById(R.id.progress_wave));
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mFab = (FloatingActionButton) findViewById(R.id.fab);
		// The FAB stays hidden until route info exists; onRouteInfoLoaded makes it visible.
		if (mRouteInfo == null) {
			mFab.setVisibility(View.GONE);
		}
		mFab.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

				FeatureNeedsLoginDialog.showOrRun(RouteDetailsActivity.this, 1, new Runnable(){
					@Override
					public void run() {
						// If the chooser fragment is on screen, the click confirms its selection.
						// Otherwise several options open the chooser, and a single option
						// downloads straight away. Example: with 3 options, the first click opens
						// the chooser and the second picks the chosen index and starts.
						if (mDownloadFragment != null && mDownloadFragment.isVisible()) {
							mSelectedMap = mRouteMapsResponse.routePurchaseOptions.get(mDownloadFragment.getSelectedMapIndex());
							startDownload();
						} else if (mRouteMapsResponse != null) {
							// With zero options this still calls startDownload, where size is not
							// 1 and the index stays -1, so nothing happens.
							if (mRouteMapsResponse.routePurchaseOptions.size() > 1) {
								showDownloadFragment();
							} else {
								startDownload();
							}
						} else {
							// Options are not back yet, so the click is refused until the maps
							// request answers.
							Toast.makeText(RouteDetailsActivity.this, "Please Wait", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		if (mRouteInfo != null) {
			onRouteInfoLoaded();
		} else if (mRouteServerId != null) {
			if (mFullInfoDownloaded) {
				onRouteInfoLoaded();
			} else {
				// The progress counter goes up here and is brought back down by the success
				// callback.
				getProgressManager().addRequest();
				// Every item the stream emits runs the callback, which replaces mRouteInfo and
				// shows the details again.
				registerSubscription(RoutesService.getService()
						.getRoute(mRouteServerId, CacheService.CacheMode.CACHE_THEN_NETWORK)
						// the service answers in the newer model of the same JSON; this screen reads the older one
						.map(r -> new Gson().fromJson(new Gson().toJson(r), RouteInfo.class))
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe(new Action1<RouteInfo>() {
							@Override
							public void call(RouteInfo routeInfo) {
								mProgressManager.removeRequest();
								// A null route counts as a load failure, so the screen closes.
								if (routeInfo == null) {
									Toast.makeText(RouteDetailsActivity.this, "Error: unable to load data from network", Toast.LENGTH_SHORT).show();
									finish();
								} else {
									mRouteInfo = routeInfo;
									mFullInfoDownloaded = true;
									onRouteInfoLoaded();
								}
							}
						}, new Action1<Throwable>() {
							@Override
							public void call(Throwable throwable) {
								Toast.makeText(RouteDetailsActivity.this, "Network unreachable", Toast.LENGTH_SHORT).show();
								finish();
							}
						}));
			}
		} else {
			Toast.makeText(this, "Error: No route data available", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override public void onDestroy() {
		// The observer is unregistered before the billing object is disposed.
		if (mBilling != null) {
			mBilling.unregisterObserver(mPurchaseObserver);
			mBilling.dispose();
		}
		mapsErrorListener = null;
		mapsResponseListener = null;
		super.onDestroy();
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.route_details, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both handled items break and then still pass the item to the superclass.
		case android.R.id.home:
			ActivityNavUtils.navigateUp(this);
			break;
		case R.id.action_share:
			if (mRouteInfo != null) {
				String message = getResources().getString(R.string.route_details_share_text_generic);
				String subject = getResources().getString(R.string.route_details_share_subject);

				// The placeholders are replaced as plain text rather than formatted; without a
				// category, the generic text is shared with its placeholders as they are in the
				// resource.
				if (mRouteInfo.getCategory() != null) {
					// Try to fill out the message string with the correct format
					message = message.replace("%1$@", mRouteInfo.getCategory().getAdjective())
									 .replace("%2$@", mRouteInfo.getHref());
				}
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				i.putExtra(android.content.Intent.EXTRA_TEXT, message);

				// Sharing happens only once the route is loaded; before that the item does
				// nothing.
				startActivity(Intent.createChooser(i, "Share Route"));
			}
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override public void setTitle(CharSequence title) {
		// Writes to the custom title view inside the toolbar, because onCreate turns off the
		// default title; mToolbar must already be set.
		TextView titleView = ((TextView)mToolbar.findViewById(R.id.action_bar_title));
		titleView.setText(title);
	}

	/**
	 * Each call builds a fresh details fragment from mRouteInfo and replaces the current one in
	 * the holder.
	 */
	private void onRouteInfoLoaded() {

		mFab.setVisibility(View.VISIBLE);

		Bundle bundle = new Bundle();
		bundle.putSerializable("route", mRouteInfo);

		mDetailsFragment = RouteDetailsFragment.newInstance(bundle);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_holder, mDetailsFragment);
		ft.commit();

		// Passes false so that options restored from saved state are reused rather than fetched
		// again.
		loadMapData(false);

	}

	private void loadMapData(boolean reload) {
		// A new request queue is built on every call, even when no request follows.
		HttpClient httpClient = VRHttpInterface.getInstance().getHttpClient();
		RequestQueue requestQueue = ApiService.newRequestQueue(VRApplication.getAppContext(), httpClient);

		// reload forces a new fetch; the credits store path uses it so that balances update after
		// a top-up.
		if (mRouteMapsResponse == null || reload) {
			RouteMapsService mapsService = new RouteMapsService(requestQueue, httpClient);

			getProgressManager().addRequest();
			mapsResponseListener = new Response.Listener<RouteMapsResponse>() {
				@Override public void onResponse(RouteMapsResponse response) {
					mRouteMapsResponse = response;
					getProgressManager().removeRequest();
					// The colour change marks the FAB as ready once options are known.
					mFab.setColorNormalResId(R.color.gdbrown_700);
				}
			};

			mapsErrorListener = new Response.ErrorListener() {
				@Override public void onErrorResponse(VolleyError error) {
					error.printStackTrace();
					getProgressManager().removeRequest();
					Toast.makeText(RouteDetailsActivity.this, "Network unreachable", Toast.LENGTH_LONG).show();
					// Without options nothing can be bought, so the FAB is hidden.
					mFab.hide();
				}
			};

			// Needs mRouteInfo to be set, which is why this runs only from onRouteInfoLoaded or
			// after the store returns.
			mapsService.getMapsForRoute(mRouteInfo.getId(), mapsResponseListener, mapsErrorListener);
		}
	}

	@Override protected void onSaveInstanceState(Bundle outState) {
		// These keys match the ones onCreate reads back.
		outState.putBoolean("downloaded", mFullInfoDownloaded);
		outState.putString("routeServerId", mRouteServerId);
		outState.putSerializable("route", mRouteInfo);
		outState.putSerializable("map_response", mRouteMapsResponse);
		super.onSaveInstanceState(outState);
	}

	public ProgressBarManager getProgressManager() {
		return mProgressManager;
	}

	private void showDownloadFragment() {
		// Added to the back stack, so Back slides the chooser away and returns to the details
		// fragment.
		mDownloadFragment = RouteDownloadFragment.newInstance(mRouteInfo, mRouteMapsResponse);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
		ft.replace(R.id.fragment_holder, mDownloadFragment);
		ft.addToBackStack(null);
		ft.commit();
	}

	private void startDownload() {

		// -1 means no selection has come from the chooser.
		int selectedIndex = -1;

		if (mSelectedMap != null && mDownloadFragment != null && mDownloadFragment.isVisible()) {
			selectedIndex = mDownloadFragment.getSelectedMapIndex();
		}

		// The first option, or the only one, is paid from the credit balance. Example: balance 5
		// and price 3 download the route now; balance 2 and price 3 open the credits store with
		// the option's top-up link, and the download follows when the store returns.
		if (mRouteMapsResponse.routePurchaseOptions.size() == 1 || selectedIndex == 0) {
			final RouteMapsResponse.RouteMap routePurchaseOption = mRouteMapsResponse.routePurchaseOptions.get(0);
			if (routePurchaseOption.balanceCredits >= routePurchaseOption.priceCredits) {
				downloadRoute(true);
			} else {
				openCreditsStore(routePurchaseOption.creditTopUp,true);
			}
		} else if (selectedIndex > 0) {
			mBilling = new VRBilling(RouteDetailsActivity.this);
			mPurchaseObserver = new PurchaseObserver();
			mBilling.registerObserver(mPurchaseObserver);

			new RegisterMapDownload().execute();
		}
	}

	private void closeAndShowRoutes(){
		// An intent already prepared by a map step is reused, so its map-switch extras are kept.
		if(resultIntent == null){
			resultIntent = MainActivity.createIntent(RouteDetailsActivity.this);
		}
		// Opens the main screen on the Profile tab showing the newest route, then closes this
		// screen.
		MainActivity.IntentBuilder.switchTab(resultIntent, MainActivity.Tab.Profile);
		ProfileTabFragment.IntentBuilder.showNewestRoute(resultIntent);
		startActivity(resultIntent);
		finish();
	}

	private void downloadRoute(final boolean showRoutesTab) {

		final Intent i = VRIntentBuilder.getRouteDownloadIntent(this, mRouteInfo.getId(), true);
		startActivityForResult(i, 8440);

		// Only RESULT_OK opens the routes; any other result for 8440 is still consumed so it goes
		// no further.
		setResultHandler(new BaseActivity.VRActivityResultHandler() {
			@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 8440) {
					if (resultCode == RESULT_OK) {
						if(showRoutesTab){
							closeAndShowRoutes();
						}
					}
					return true;
				}
				return false;
			}
		});
	}

	private void downloadMap() {

		// Actions are checked in the order multipart, subscription, single map; with none of them
		// the route list opens without a map download.
		RouteMapsResponse.BundleAction multipartMap = mSelectedMap.actionForType("MAP_MULTIPART");
		RouteMapsResponse.BundleAction subscriptionMap = mSelectedMap.actionForType("MAP_SUBSCRIPTION");
		RouteMapsResponse.BundleAction singleMap = mSelectedMap.actionForType("MAP");

		if (multipartMap != null) {
			downloadMultipartMap();
		} else if (subscriptionMap != null) {
			subscribeMap();
		} else if (singleMap != null) {
			downloadSingleMap();
		} else {
			closeAndShowRoutes();
		}
	}

	private void downloadSingleMap() {

		// downloadMap has already checked that a "MAP" action exists.
		String singleMapPathWithUrl = mSelectedMap.actionForType("MAP").url;

		Intent i = VRIntentBuilder.getDownloadMapWithUrl(this, singleMapPathWithUrl, false);
		startActivityForResult(i, 8441);
		// A fresh intent receives the premium-map switch, and closeAndShowRoutes later reuses it.
		// The chain is map download (8441), then route download (8440), then the Profile tab with
		// the map selected.
		resultIntent  = MainActivity.createIntent(RouteDetailsActivity.this);

		setResultHandler(new BaseActivity.VRActivityResultHandler() {
			@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 8441) {
					if (resultCode == RESULT_OK) {
						String mapPath = data.getStringExtra("extra_mapfile_fullpath");
						// If no path comes back, the route is still downloaded but the map is not
						// switched.
						if (mapPath != null) {
							MainMap.IntentBuilder.switchToPremium(resultIntent, mapPath, false, false);
						}
						// downloadRoute installs its own handler for 8440 in place of this one.
						downloadRoute(true);
					}
					return true;
				}
				return false;
			}
		});
	}

	private void downloadMultipartMap() {
		// The route download starts first; the handler below is installed after downloadRoute's
		// handler for the same request code.
		downloadRoute(true);
		String multipartBundleUrl = mSelectedMap.actionForType("MAP_MULTIPART").post_purchase_link;

		Point startLocationFromApi = mRouteInfo.getStartPoint();
		// The start point is converted from latitude and longitude to easting and northing, then
		// truncated to integers for the store intent; for example 512345.9 becomes 512345.
		VRDoublePoint centerOfRoute4040 = VRUnits.convertLatLongToEN(startLocationFromApi.latitude, startLocationFromApi.longitude);
		VRIntegerPoint integerPointOnly = new VRIntegerPoint((int)centerOfRoute4040.x, (int)centerOfRoute4040.y);

		final Intent i = VRIntentBuilder.getInAppStoreUrlIntent(RouteDetailsActivity.this, VRAndroidMapDocument.getDocument().getCountry(), integerPointOnly, multipartBundleUrl, false);
		VRActivityResultHandler handler = new VRActivityResultHandler() {
			@Override
			public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 8440) {
					if (resultCode == RESULT_OK) {
						closeAndShowRoutes();
						// The multipart store opens after the route download returns OK.
						startActivityForResult(i, 8443);
					}
					return true;
				}
				return false;
			}
		};
		setResultHandler(handler);
	}

	private void subscribeMap() {

		// On the subscription path the route downloads first; only then is the map list refreshed
		// and the subscription map selected.
		downloadRoute(true);
		VRActivityResultHandler handler = new VRActivityResultHandler() {
			@Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 8440) {
					if (resultCode == RESULT_OK) {
						switchToSubscriptionMap();
					}
					return true;
				}
				return false;
			}
		};
		setResultHandler(handler);
	}

	private void switchToSubscriptionMap() {
		final RouteMapsResponse.BundleAction subscriptionMap = mSelectedMap.actionForType("MAP_SUBSCRIPTION");
		resultIntent  = MainActivity.createIntent(RouteDetailsActivity.this);
		// The map list is refreshed so that the subscription's map_id can be opened. On failure
		// nothing happens and the screen stays open.
		VRMapSearchController.doMapListUpdate(new VRMapSearchResultHandler(){

			@Override
			public void onAvailableMapUpdateFailed(String errorMsg) {
				// do nothing
			}

			@Override
			public void onAvailableMapUpdateComplete() {
				MainMap.IntentBuilder.switchToOnline(resultIntent, subscriptionMap.map_id);
				closeAndShowRoutes();
			}
		});
	}

	/**
	 * If creditTopUp is null, a store URL for buying credits for this route is built here.
	 * downloadAfter chooses whether the route downloads after the store returns or the options are
	 * reloaded instead.
	 */
	public void openCreditsStore(String creditTopUp,final boolean downloadAfter) {

		Point startLocationFromApi = mRouteInfo.getStartPoint();
		final VRDoublePoint centerOfRoute4040 = VRUnits.convertLatLongToEN(startLocationFromApi.latitude, startLocationFromApi.longitude);
		final VRIntegerPoint integerPointOnly = new VRIntegerPoint((int)centerOfRoute4040.x, (int)centerOfRoute4040.y);

		// The IMEI parameter is added only when present, URL-encoded as UTF-8. Any exception
		// leaves creditTopUp null, and the store intent receives null.
		if (creditTopUp == null) {
			try {
				StringBuffer buff = new StringBuffer();
				Locale locale = Locale.getDefault();
				buff.append(VRConfigure.getWebServiceInAppStoreBaseUrl());
				if (VRMapDocument.getDocument().getIMEI() != null) {
					buff.append("&imei=");
					buff.append(URLEncoder.encode(VRMapDocument.getDocument().getIMEI(), "UTF-8"));
				}
				buff.append("&vsn=");
				buff.append(VRHttpInterface.versionToUrlVersion(VRConfigure.getVersion()));
				buff.append("&appst=" + VRConfigure.getAppStoreFlag());
				buff.append("&lang=");
				buff.append(locale.getLanguage());
				buff.append("&region=");
				buff.append(locale.toString());
				buff.append("&page=token&rtid=");
				buff.append(mRouteInfo.getId());

				creditTopUp = buff.toString();
			} catch (Exception ex) {
			}
		}

		final Intent i = VRIntentBuilder.getInAppStoreUrlIntent(RouteDetailsActivity.this, VRAndroidMapDocument.getDocument().getCountry(), integerPointOnly, creditTopUp, false);
		// The handler below reacts to any result code for 8442, not only RESULT_OK.
		startActivityForResult(i, 8442);
		VRActivityResultHandler handler = new VRActivityResultHandler() {
			@Override
			public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
				if (requestCode == 8442) {
					if(downloadAfter)
					{
						downloadRoute(true);
					}
					else
					{
						// Reloads the options with reload set to true, so balances and prices
						// reflect the top-up.
						loadMapData(true);
					}
					return true;
				}
				return false;
			}
		};
		setResultHandler(handler);
	}


	/**
	 * Of the billing callbacks, only purchase state changes lead to any action.
	 */
	class PurchaseObserver extends VRBillingPurchaseObserver {
		@Override public void onBillingSupported(boolean supported) {
		}
		@Override public void onPurchaseStateChange(final int purchaseState, String itemId, long purchaseTime) {
			// Reads mSelectedMap, so it assumes an option was chosen before the purchase started.
			final RouteMapsResponse.BundleAction bundleAction = mSelectedMap.actionForType("APPSTORE");

			// state 0: purchased
			if (purchaseState == 0 && bundleAction != null && itemId.equals(bundleAction.id)) {
				downloadMap();
			}
		}
		@Override public void onRequestPurchaseResponse(String productId, boolean requestSuccess, int responseCode) {
		}
	}

	/**
	 * The execute parameters are ignored; the option is read from mSelectedMap.
	 */
	class RegisterMapDownload extends AsyncTask<RouteMapsResponse.RouteMap, Void, Boolean> {

		@Override protected Boolean doInBackground(RouteMapsResponse.RouteMap... params) {
			boolean mapPurchased = false;

			RouteMapsResponse.RouteMap mapPurchaseOption = mSelectedMap;
			RouteMapsResponse.BundleAction initAction = mapPurchaseOption.actionForType("INIT");
			RouteMapsResponse.BundleAction purcaseAction = mapPurchaseOption.actionForType("APPSTORE");
			RouteMapsResponse.BundleAction multipartAction = mapPurchaseOption.actionForType("MAP_MULTIPART");
			RouteMapsResponse.BundleAction subscriptionAction = mapPurchaseOption.actionForType("MAP_SUBSCRIPTION");

			// Without an INIT action nothing is registered and the download does not start.
			if (initAction == null) {
				return false;
			}
			// Only a null return counts as failure here.
			Promise<VRWebServiceResponse> response = VRHttpInterface.getInstance().makeBoolURLCheckRequest(initAction.url);
			if (response == null) {
				return false;
			} else if (multipartAction != null && multipartAction.url != null && multipartAction.url.length() > 1) {
				VRHttpInterface.getInstance().makeBoolURLCheckRequest(multipartAction.url);
				mapPurchased = true;
			} else if (subscriptionAction != null && subscriptionAction.url != null && subscriptionAction.url.length() > 1) {
				VRHttpInterface.getInstance().makeBoolURLCheckRequest(subscriptionAction.url);
				mapPurchased = true;
			} else if (purcaseAction != null) {
				if (subscriptionAction != null) {
					mBilling.requestPurchase(purcaseAction.id, "subs", null);
				} else {
					mBilling.requestPurchase(purcaseAction.id, "inapp", null);
				}
			} else {
				// With no purchase step listed, the map counts as already owned.
				mapPurchased = true;
			}

			return mapPurchased;
		}

		@Override protected void onPostExecute(Boolean mapPurchased) {
			// Runs on the main thread; true moves straight on to downloading the map.
			if (mapPurchased) {
				downloadMap();
			}
		}
	}
}
