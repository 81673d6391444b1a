/*
 * Runs an in-app store screen that loads store pages from URLs, shows them in a VRStoreLayout, and
 * acts on what the user taps, such as downloads, app store purchases, feature unlocks, multi-step
 * bundles and links. Page loads run in StoreQueryTask, whose result reaches onStoreQueryComplete
 * and then State.displayPage, which also keeps a back stack of cacheable pages. State is handed to
 * the next instance through onRetainCustomNonConfigurationInstance, so pages, pending purchases
 * and a running bundle survive a configuration change. Purchase actions are stored in State, keyed
 * by app store id, before billing is asked; StorePurchaseObserver later matches the validated
 * order's product id against those keys. A bundle runs one part at a time: each asynchronous part
 * calls bundledActionsNext on success or bundledActionsFailed on failure.
 */
package com.normetia.viewranger.android.store;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.normetia.util.VRDebug;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRStringTable;
import com.normetia.viewranger.android.appbase.VRScreens;
import com.normetia.viewranger.android.mapprompt.VRMapPromptViewMgr;
import com.normetia.viewranger.android.sharing.VRLinkParser;
import com.normetia.viewranger.android.sharing.VRLinkParser.StorePage;
import com.normetia.viewranger.android.sharing.VRLinkParser.VRUrlResult;
import com.normetia.viewranger.android.store.ui.VRStoreLayout;
import com.normetia.viewranger.billing.AbstractBilling;
import com.normetia.viewranger.billing.BillingFactory;
import com.normetia.viewranger.billing.PriceInformation;
import com.normetia.viewranger.billing.VRSkuDetails;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.content.VRRouteSearchController;
import com.normetia.viewranger.content.VRStoreAlert;
import com.normetia.viewranger.content.VRVerifiedOrder;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.network.compatibility.AsyncRequest;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.http.HttpAccountService;
import com.normetia.viewranger.network.compatibility.http.HttpDownloadService;
import com.normetia.viewranger.network.compatibility.http.HttpService;
import com.normetia.viewranger.network.compatibility.http.HttpStoreService;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.store.VRStoreFieldGenericItem;
import com.normetia.viewranger.store.VRStorePage;
import com.normetia.viewranger.store.VRStorePage.Cacheable;
import com.normetia.viewranger.store.VRStoreUtils;
import com.normetia.viewranger.store.actions.VRStoreAction;
import com.normetia.viewranger.store.actions.VRStoreActionBundle;
import com.normetia.viewranger.store.actions.VRStoreActionBundle.LinkFetchResult;
import com.normetia.viewranger.store.actions.VRStoreActionBundle.Part;
import com.normetia.viewranger.store.actions.VRStoreActionBundle.PartType;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadGuide;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadMap;
import com.normetia.viewranger.store.actions.VRStoreActionInstoreLink;
import com.normetia.viewranger.store.actions.VRStoreActionPurchaseToken;
import com.normetia.viewranger.store.actions.VRStoreActionUnlockFeature;
import com.normetia.viewranger.store.actions.VRStoreExecutable;
import com.normetia.viewranger.tasks.RouteDownloadTask;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.BillingNotSupportedDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.dialog.maps.DownloadPremiumMapDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.MiscUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

@Deprecated
public class VRStoreActivity extends BaseActivity {

	/**
	 * Callback from bundleFetchUrl to bundledActionsNext; errorText carries the message to fail
	 * the bundle with, and is null when the fetch succeeded.
	 */
	private interface FetchUrlResultListener {
		public void onResult(LinkFetchResult result, String errorText);
	}

	/**
	 * Shared by both task classes: cleared at the start of each background run and set on
	 * cancellation, so onPostExecute skips reporting a cancelled request.
	 */
	private boolean mCancelled = false;
	/**
	 * Formats map coordinates appended to route-search links; onCreate sets UK locale, no grouping
	 * and up to six fraction digits, so 123456 is written as "123456" and never as "123,456".
	 */
	private DecimalFormat mWebDecimalFormat = null;
	/**
	 * True when the activity was opened by an ACTION_VIEW intent with data; onCreate passes its
	 * inverse to mLayout.setActive.
	 */
	private boolean intentFromProxy = false;

	/**
	 * Replaced in onCreate by the instance retained from a previous activity, when there is one.
	 */
	private State mState							= new State();
	/**
	 * The page load currently in flight; doStoreRequest cancels it before starting the next one.
	 */
	private StoreQueryTask mQueryTask			= null;
	private RegisterUnlockableQueryTask mRegisterUnlockableTask = null;
	/**
	 * Created in onCreate on the main thread, so runnables posted to it run on the UI thread.
	 */
	private Handler mHandler					= null;

	/**
	 * Set after a feature unlock succeeds and read, then cleared, by onAvailableMapUpdateComplete
	 * once the map list has been refreshed.
	 */
	private String mPostPurchaseLink			= null; // hook for app purchases
	private StorePurchaseObserver mPurchaseObserver = null;
	private AbstractBilling mBilling = null;

	private VRStoreLayout mLayout				= null;

	/**
	 * Taken from the "PostPurchaseLink" intent extra; when set, the end of a bundle opens a new
	 * store intent for it instead of the main screen.
	 */
	private String postPurchaseLink;

    /**
     * Fetches one store page in the background, shows the loading dialog while it runs, and passes
     * the response to onStoreQueryComplete.
     */
    private class StoreQueryTask extends AsyncTask<String, Integer, VRWebServiceResponse> {

		private MaterialProgressDialog mProgressDialog = null;

		final VRStoreActivity getStoreActivity() {
			return (VRStoreActivity)VRStoreActivity.this;
		}

		/**
		 * The dialog is created in a runnable posted to the handler, and any exception from
		 * showing it is swallowed, so a failed dialog never stops the request.
		 */
		protected void onPreExecute() {
			// this is an odd way of showing a pre-initializing form
			if (null != mHandler) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try {
                            mProgressDialog = getStoreActivity().showLoadingDialog();
                        } catch (Exception x) {

                        }
                    }
                });
			}
		}

		/**
		 * Only the first URL is used; null or empty arguments give a null result, which
		 * onStoreQueryComplete treats as a failure.
		 */
		protected VRWebServiceResponse doInBackground(final String ... a_strURL) {
			String strUrl = null;
			if ((a_strURL != null) && (a_strURL.length > 0)) {
				strUrl = a_strURL[0];
			}
			mCancelled = false;

			if (strUrl == null) {
				return null;
			}
			// make sure it has https in front of it
			if (strUrl.startsWith("http://") && !strUrl.contains("testingwww")) {
				strUrl = "https://" + strUrl.substring(7);
			}

			// Blocks this background thread on the future until the response arrives, the request
			// is cancelled, or it fails.
			final Future<VRWebServiceResponse> future = HttpService.getInstance().doURLGet(strUrl, 27);
			if (future != null) {
				try {
					return future.get();
				} catch (CancellationException e) {
					// A cancelled future is reported like a cancelled task, so onPostExecute shows
					// nothing.
					mCancelled = true;
					return null;
				} catch (ExecutionException e) {
					VRDebug.logError("Error connecting with web service: " + e.toString());
					if (mState != null) {
						// The error text is stored in State rather than returned, because the
						// return value is only the response; onPostExecute and onCancelled read it
						// back from there.
						mState.mErrorString = getString(R.string.error_internet_communication_failed);
					}
					return null;
				} catch (InterruptedException e) {
					VRDebug.logWarning("Web Service Transaction Interrupted: " + e.toString());
					if (mState != null) {
						mState.mErrorString = getString(R.string.error_internet_communication_failed);
					}
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final VRWebServiceResponse result) {
			try {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
			} catch (final Exception e) {}
			if (!mCancelled) {
                onStoreQueryComplete(
                        result,
                        mCancelled,
                        mState == null ? null : mState.mErrorString
                );
            }
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
			} catch (final Exception e) {}
			// Only the task still held in mQueryTask raises the shared cancelled flag.
			if (mQueryTask == this) {
				mCancelled = true;
			}
			onStoreQueryComplete(null, true, mState == null ? null : mState.mErrorString);
		}
	}

	/**
	 * Registers a feature unlock by calling the action's own link instead of using app store
	 * billing; on success it refreshes the map list and then follows the action's post-purchase
	 * link.
	 */
	private class RegisterUnlockableQueryTask extends AsyncTask<VRStoreActionUnlockFeature, Integer, VRWebServiceResponse> {

		private MaterialProgressDialog mProgressDialog = null;
		VRStoreActionUnlockFeature mItem = null;

		final VRStoreActivity getStoreActivity() {
			return (VRStoreActivity)VRStoreActivity.this;
		}

		@Override
		protected void onPreExecute() {
			// this is an odd way of showing a pre-initializing form
			if (null != mHandler) {
                mHandler.post(new Runnable() {
                    public void run() {
                        mProgressDialog = getStoreActivity().showLoadingDialog();
                    }
                });
			}
		}

		protected VRWebServiceResponse doInBackground(final VRStoreActionUnlockFeature ... items) {
			// Only the first action is used; with none, no request is made and the result is null.
			mItem = ((items != null) && (items.length > 0)) ? items[0] : null;
			mCancelled = false;

			// With no action the future is null, so the task returns null and onPostExecute shows
			// the stored error text.
			final Future<VRWebServiceResponse> future = (mItem != null) ? HttpService.getInstance().doURLGet(mItem.getLink(), 33) : null;
			if (future != null) {
				try {
					return future.get();
				} catch (CancellationException e) {
					mCancelled = true;
					return null;
				} catch (ExecutionException e) {
					VRDebug.logError("Error connecting with web service: " + VRDebug.getStackTraceString(e));
					if (mState != null) {
						mState.mErrorString = getString(R.string.error_internet_communication_failed);
					}
					return null;
				} catch (InterruptedException e) {
					VRDebug.logWarning("Web Service Transaction Interrupted: " + VRDebug.getStackTraceString(e));
					if (mState != null) {
						mState.mErrorString = getString(R.string.error_internet_communication_failed);
					}
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final VRWebServiceResponse result) {
			try {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {}
			if (!mCancelled) {
				// Error text from the server is preferred; the message stored in State by
				// doInBackground is the fallback.
				if ((result == null) || result.isError()) {
					// fetch the error message for display to the user
					String strError = (result != null) ? result.getErrorText() : null;
					if ((strError == null) && (mState != null)) {
						strError = mState.mErrorString;
					}
					Toast.makeText(VRStoreActivity.this, strError, Toast.LENGTH_SHORT).show();
				} else {
					// success: refresh the map list, then follow the post-purchase link
					mPostPurchaseLink = mItem.getPostPurchaseLink();
					// onNext follows the post-purchase link; onError shows a connection failure
					// message and leaves mPostPurchaseLink set.
					VRMapSearchController.updateMapList()
							.subscribe(new Subscriber<HashMap<Short, Vector<VRMapSearchItem>>>() {
								@Override
								public void onCompleted() {}

								@Override
								public void onError(Throwable e) {
									onAvailableMapUpdateFailed(getString(R.string.error_internet_communication_failed));
								}

								@Override
								public void onNext(HashMap<Short, Vector<VRMapSearchItem>> listHashMap) {
									onAvailableMapUpdateComplete();
								}
							});
				}
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			try {
				if (null != mProgressDialog) {
					mProgressDialog.dismiss();
				}
			} catch (final IllegalArgumentException e) {}
			// Unlike StoreQueryTask, cancellation always sets the flag and tells the user with a
			// toast of the cancel button label.
			mCancelled = true;
			Toast.makeText(VRStoreActivity.this, getString(R.string.dialog_button_cancel), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Everything that must outlive one activity instance; it is returned from
	 * onRetainCustomNonConfigurationInstance and cleared only when the activity finishes.
	 */
	private static class State {
		/**
		 * Back stack in display order; its last entry is the current page whenever that page is
		 * cacheable.
		 */
		private List<VRStorePage> mLoadedPages										= new ArrayList<VRStorePage>();	// pages that we have successfully loaded (and hence can potentially go back to)
		/**
		 * Pending purchases are keyed by app store id; a second request for the same id replaces
		 * the earlier action, and a billing callback removes the entry it matches.
		 */
		private TreeMap<String, VRStoreActionDownloadMap> mPendingMapsPurchases		= new TreeMap<String, VRStoreActionDownloadMap>();
		private TreeMap<String, VRStoreActionDownloadGuide> mPendingGuidePurchases		= new TreeMap<String, VRStoreActionDownloadGuide>();
		private TreeMap<String, VRStoreActionPurchaseToken> mPendingTokenPurchases	= new TreeMap<String, VRStoreActionPurchaseToken>();
		private TreeMap<String, VRStoreActionUnlockFeature> mPendingFeaturePurchases = new TreeMap<String, VRStoreActionUnlockFeature>(); // feature purchases such as user subscriptions
		private String mDownloadRouteId												= null;
		/**
		 * Last network error message written by a background task; it is reported when a request
		 * fails or is cancelled.
		 */
		private String mErrorString													= null;

		/**
		 * Set by doStoreBackActionOrFinish before a page is shown again, and cleared by
		 * displayPage, so only the next displayed page counts as back navigation.
		 */
		private boolean mGoingBack													= false;			// set if going back

		/**
		 * The bundle now running, or null; bundledActionsNext clears it at the end and
		 * bundledActionsFailed clears it on failure, which makes later callbacks of that bundle do
		 * nothing.
		 */
		private VRStoreActionBundle mBundleActionPending							= null;
		/**
		 * Last page given to displayPage; used for refresh, for analytics URLs and to redraw the
		 * screen after a configuration change.
		 */
		private VRStorePage displayedPage											= null;

		/**
		 * Display the given page, remember it for going back if it is cacheable, and set the title
		 */
		void displayPage(final VRStorePage page, final VRStoreActivity aStoreActivity) {
			if ((page == null) || (aStoreActivity == null) || (aStoreActivity.mLayout == null)) {
				return;
			}

			aStoreActivity.mLayout.setFields(page, mGoingBack);
			displayedPage = page;

			// The contains check stops a page shown again by going back from being stacked twice.
			if ((page.getCacheable() == Cacheable.Yes || page.getCacheable() == Cacheable.UriOnly)
                            && (!mLoadedPages.contains(page))) {
				mLoadedPages.add(page);
			}

			// set the title, falling back to the default store title if it is empty
			final String strTitle = page.getTitle();
			// An empty or null title falls back to the store's default title.
			final String strToSet = ((strTitle == null) || (strTitle.length() == 0))
                    ? aStoreActivity.getString(R.string.maps_purchase_store)
                    : strTitle;
			aStoreActivity.mLayout.setTitle(strToSet);

			// log screen view analytics
			if (!mGoingBack) {
				final List<Analytics.ProductInfo> products = page.getProductList();
				if (products.size() > 0) {
					logScreenViews(page.getCountryIdForPage(), products, page.getUrl());
				}
			}

			// Reset so the next page shown counts as forward navigation unless a back action sets
			// it again.
			mGoingBack = false;
		}

		private void logScreenViews(final String countryid, final List<Analytics.ProductInfo> productInfos, final String url) {
			// The anonymous Dimensions subclass fills its fields in assign, here the page's
			// country id and its URL.
			Analytics.Dimensions customDimensions = new Analytics.Dimensions() {
				@Override
				public void assign() {
					this.countryId = countryid;
					this.general = url;
				}
			};

			Analytics.logEcommerceScreen(Analytics.Screen.OldMapShop, customDimensions, productInfos, null);
		}

		/**
		 * Get the page (if any) that can be refreshed (because it is declared as uri-only caching)
		 */
		public VRStorePage getPageForRefresh() {
			if ((displayedPage == null) || (displayedPage.getCacheable() != Cacheable.UriOnly)) {
				// nothing to refresh
				return null;
			}
			try {
				if (mLoadedPages.contains(displayedPage)) {
					mLoadedPages.remove(displayedPage);
				}
			} catch (final Exception ex) {
			}
			return displayedPage;
		}

		/**
		 * Pops pages and returns the one to show; it is removed too, because displaying it or
		 * reloading its URL puts it back. With [A, B, C] and false: C and B are removed, B is
		 * returned, leaving [A], which becomes [A, B] once B is shown. With true, at least three
		 * pages are needed: C and B are dropped and A is returned.
		 */
		public VRStorePage getPageForBack(final boolean a_refreshIfLinkDestinationPage) {
			if (mLoadedPages.size() <= 1) {
				// nowhere to go back to
				return null;
			}
			if (a_refreshIfLinkDestinationPage) {
				// the current page is a link destination from another page, so that other page is
				// skipped as well, which needs two pages to go back past
				if (mLoadedPages.size() <= 2) {
					return null;
				}
			}
			try {
				// Each removal takes the last entry, so the order of these three calls decides
				// which pages are skipped.
				mLoadedPages.remove(mLoadedPages.size()-1); // remove the current page from the list
				if (a_refreshIfLinkDestinationPage) {
					mLoadedPages.remove(mLoadedPages.size()-1); // remove also the one before that as needing refresh
				}
				return mLoadedPages.remove(mLoadedPages.size()-1); // go to the previous page (which also gets removed automatically)
			} catch (final Exception ex) {
				// should never happen
			}
			return null;
		}

		/**
		 * More than one entry means a current page plus at least one earlier page.
		 */
		public boolean canGoBack() {
			return ((mLoadedPages != null) && (mLoadedPages.size() > 1));
		}

		/**
		 * Empties the back stack and all pending purchases; onDestroy calls it only when the
		 * activity is finishing, so a rotation keeps them.
		 */
		void destroy() {
			try {
				mLoadedPages.clear();
				mPendingMapsPurchases.clear();
				mPendingGuidePurchases.clear();
				mPendingTokenPurchases.clear();
				mPendingFeaturePurchases.clear();
			} catch (final Exception ex) {
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Null on a first launch; after a configuration change it is the State returned by
		// onRetainCustomNonConfigurationInstance of the previous instance.
		mState = (State)getLastCustomNonConfigurationInstance();
		VRScreens.Screen mScreen = VRScreens.Screen.Shop;

		String strUrl = null;
		HttpStoreService.InAppStoreUrlParameters params = null;
		if (mState == null) {
			// coming to the store for the first time
			mState = new State();

			final Intent i = getIntent();
			if (i != null) {
                // These parameters build the default store URL, used only when the intent names no
                // URL.
                params = new HttpStoreService.InAppStoreUrlParameters();

                if (i.hasExtra("PostPurchaseLink")) {
                    postPurchaseLink = i.getStringExtra("PostPurchaseLink");
                }
                if (i.hasExtra("SelectedCountry")) {
                    // The country defaults to the map settings' current country when the extra is
                    // absent.
                    params.country =  i.getShortExtra("SelectedCountry", MapSettings.getInstance().getCountry());
                } else {
                    params.country = MapSettings.getInstance().getCountry();
                }
                if (i.hasExtra("LocationX") && i.hasExtra("LocationY")) {
                    params.position = new VRIntegerPoint(i.getIntExtra("LocationX",0), i.getIntExtra("LocationY", 0));
                }
                // A missing or zero position falls back to the last centre of the map view.
                if ((params.position == null) || params.position.isZero()) {
                    // fall back to the last map centre
                    params.position = VRMapViewState.getMapsLastCenter();
                }
                params.isRouteSearch = (i.hasExtra("IsRouteSearch") && i.getBooleanExtra("IsRouteSearch", false));
                params.isRouteSearchFromMap = (i.hasExtra("IsRouteSearchFromMap") && i.getBooleanExtra("IsRouteSearchFromMap", false));
                params.routeDetailsId = i.getStringExtra("RouteDetailsId");
                params.isStartingPremium = i.getBooleanExtra("IsPremiumStart", false);
                params.isMyFriendsPage = i.getBooleanExtra("IsMyFriendsPage", false);
                params.isMyProfilePage = i.getBooleanExtra("IsMyProfilePage", false);

                Uri data = i.getData();
                String actionName = i.getAction();
                // A view link is passed through VRLinkParser; if its first result is a store page,
                // that page's in-app URL replaces the data, otherwise the raw link is loaded as it
                // is.
                if (data != null && actionName != null && actionName.equals(Intent.ACTION_VIEW)) {

                    List<VRUrlResult> parsed = VRLinkParser.parseUrl(data);

                    if (parsed != null && !parsed.isEmpty()) {
                        VRUrlResult result = parsed.get(0);
                        if (result instanceof StorePage) {
                            StorePage pageToDisplay = (StorePage) result;
                            data = Uri.parse(pageToDisplay.inappUrl);
                        }
                    }
                    // Set for every view intent with data, whether or not the parser found a store
                    // page.
                    this.intentFromProxy = true;
                }
                // Order of precedence is a view link, then the "URLToLoad" extra, then a URL
                // generated from the parameters.
                if ((data == null) && i.hasExtra("URLToLoad")) {
                    String mLink = i.getStringExtra("URLToLoad");
                    if (mLink != null) {
                        data = Uri.parse(mLink);
                    }
                }
                if (data == null) {
                    data = Uri.parse(HttpStoreService.getInstance().makeInAppStoreRequestURL(params));
                }
                strUrl = data.toString();

                if (i.hasExtra("lanunchedFromRouteSearchPanel")) {
                    boolean launchedFromRouteSearchPanel = i.getBooleanExtra("lanunchedFromRouteSearchPanel", false);
                }

            }
		}

		// UK locale keeps a dot as decimal separator on every device, which matters for links sent
		// to the server.
		mWebDecimalFormat = (DecimalFormat)DecimalFormat.getNumberInstance(Locale.UK);
		mWebDecimalFormat.setGroupingUsed(false);
		mWebDecimalFormat.setMaximumFractionDigits(6);

		// create the layout
		mLayout = new VRStoreLayout(this);

		// The profile flag is checked last, so it wins when both flags are set.
		if (params != null) {
			if (params.isMyFriendsPage) {
				mScreen = VRScreens.Screen.Friends;
			}

			if (params.isMyProfilePage) {
				mScreen = VRScreens.Screen.Profile;
			}

		}


		VRScreens.Screen theTab = mScreen;
		if (mScreen != VRScreens.Screen.Profile) {
			theTab = VRScreens.Screen.Friends;
		}


        // The layout starts inactive when the store was opened from a view intent.
        mLayout.setActive(!this.intentFromProxy);

		setContentView(mLayout);

        mHandler = new Handler();

		// instantiate the purchase observer
		mPurchaseObserver = new StorePurchaseObserver();
		mBilling = BillingFactory.getBilling(this);
		mBilling.registerObserver(mPurchaseObserver);
		mBilling.checkBillingSupported();

		// With a URL the page is fetched; otherwise the retained page is drawn again, and if there
		// is none, displayPage returns and the layout stays empty.
		if (strUrl != null) {
			doStoreRequest(strUrl);
		} else {
			this.mState.displayPage(mState.displayedPage, this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return mState;
	}

	/**
	 * A null URL is ignored; the running query is cancelled first, and its onCancelled may toast
	 * the stored error string before the new request shows its dialog.
	 */
	private void doStoreRequest(final String a_strURL) {
        if (a_strURL != null) {
            if (mQueryTask != null) {
                mQueryTask.cancel(true);
            }
            mQueryTask = new StoreQueryTask();
            mQueryTask.execute(a_strURL);
        }
    }

	/**
	 * Three outcomes: a failed connection shows a dialog that finishes the activity, another
	 * server error or a missing page shows a toast, and a valid page is displayed along with its
	 * alert and route results.
	 */
	private void onStoreQueryComplete(final VRWebServiceResponse a_responseFromServer, boolean aCanceled, String aErrorMsg) {
		if ((a_responseFromServer != null) && !aCanceled)
		{
			// set the new page
			final VRStorePage storePage = a_responseFromServer.getStorePage();

			if (a_responseFromServer.isError() || (storePage == null)) {
				// Connection failures get a dialog, because dismissing it finishes the activity,
				// while other errors leave the current page in place.
				if (a_responseFromServer.connectionFailed()) {
					createConnectionFailedDialog().show();
				} else {
					String error = a_responseFromServer.getErrorText();
					if(error == null) {
						error = getString(R.string.errorcontent_unknownError);
					}
					Toast.makeText(VRStoreActivity.this, error,
							Toast.LENGTH_SHORT).show();
				}
			}
			else {
				if (this.mState != null) {
					mState.displayPage(storePage, VRStoreActivity.this);
				}

				final VRStoreAlert alert = storePage.getStoreAlert();

				// The shown flag lives on the page object, so going back to a cached page does not
				// show its alert a second time.
				if(alert != null && !storePage.isFlagHasShownAlert())
				{
					storePage.setFlagHasShownAlert(true);

					AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(VRStoreActivity.this);
	                builder.setCancelable(true);
					builder.setTitle(alert.getTitle());
					builder.setMessage(alert.getText());
					builder.setPositiveButton(R.string.dialog_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
	                                try {
	                                    dialog.dismiss();
	                                } catch (Exception e) {

	                                }
								}
					});

					// Cancel and dismissing with back both leave the page, so declining the alert
					// returns to the previous page or finishes.
					builder.setNegativeButton(R.string.dialog_button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
	                                try {
	                                    dialog.dismiss();
	                                } catch (Exception e) {

	                                }
	                                doStoreBackActionOrFinish();
								}
					});

	                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
	                    public void onCancel(DialogInterface dialog) {
	                       doStoreBackActionOrFinish();

	                    }
	                });

	                builder.show();
				}

				// Route search results are passed to the shared controller so that other screens
				// can read them.
				if (a_responseFromServer.getRouteSearchItems() != null) {
					VRRouteSearchController.shared().setResults(a_responseFromServer.getRouteSearchItems());
				}



			}
		}
		else {
			// A null or cancelled response only shows the stored message, and nothing when that is
			// null.
			if (null != aErrorMsg) {
				Toast.makeText(VRStoreActivity.this, aErrorMsg, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Let the layout consume the back press first, otherwise go back a page or finish
	 */
	@Override
	public void onBackPressed() {
		if ((mLayout != null) && mLayout.consumeBackButtonClick()) {
			// already handled
			return;
		}
		doStoreBackActionOrFinish();
	}

	/**
	 * Get the page (if any) that can be refreshed (because it is declared as uri-only caching),
	 * and refresh it, or otherwise go back
	 */
	private void refreshCurrentPageIfShouldElseGoBack() {
		if (mState == null) {
			return;
		}
		final VRStorePage pageToRefresh = mState.getPageForRefresh();
		if (pageToRefresh != null) {
			doStoreRequest(pageToRefresh.getUrl());
		} else {
			doStoreBackActionOrFinish();
		}
	}

	/**
	 * If there is a previous page to go back to, go back to that page, otherwise finish
	 */
	public void doStoreBackActionOrFinish() {
		doStoreBackActionOrFinish(false);
	}

	public boolean canGoBack()
	{
		if (mState == null) {
			return false;
		}

		return mState.canGoBack();
	}

	/**
	 * After getPageForBack, a Cacheable.Yes page is drawn from memory, a UriOnly page is reloaded
	 * from its URL, and any other page triggers another back step. Each step has already popped
	 * pages, so the recursion stops at finish once the stack holds one page or fewer.
	 */
	private void doStoreBackActionOrFinish(final boolean a_refreshIfLinkDestinationPage) {
		if (mState == null) {
			finish();
			return;
		}

		// treat this like a back button
		mState.mGoingBack = true;

		final VRStorePage pageAfterBack = mState.getPageForBack(a_refreshIfLinkDestinationPage);
		if (pageAfterBack == null) {
			finish();
		} else {
			if (pageAfterBack.getCacheable() == Cacheable.Yes) {
				// this is considered to be able to be displayed directly from its contents (there is a cached page), so display
				mState.displayPage(pageAfterBack, this);
			} else if (pageAfterBack.getCacheable() == Cacheable.UriOnly) {
				// we just need to return to the URI of this page (possibly in a refreshed state)
				doStoreRequest(pageAfterBack.getUrl());
			} else {
				// we have reached a dead end, go back further (or finish, if there is nowhere to go back)
				doStoreBackActionOrFinish();
			}
		}
	}

	/**
	 * Show the loading dialog
	 */
	private MaterialProgressDialog showLoadingDialog() {
		// The dialog can be cancelled, and cancelling it closes the whole activity, not just the
		// request.
		final MaterialProgressDialog dlg = MaterialProgressDialog.show(this, null, this.getString(R.string.maps_purchase_store), true);
        dlg.getDialog().setCancelable(true);
        dlg.getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {

                }
                finish();
            }
        });
		return dlg;
	}

	@Override
	protected void onDestroy() {
        if (mQueryTask != null) {
            mQueryTask.cancel(true);
		}
		if (mRegisterUnlockableTask != null) {
			mRegisterUnlockableTask.cancel(true);
		}

		// mBilling is set in onCreate, so this relies on onCreate having completed.
		mBilling.unregisterObserver(mPurchaseObserver);

		final State state = mState;
		if (isFinishing() && (state != null)) {
			state.destroy();
		}
		if (mLayout != null) {
			mLayout.clearBitmapCache();
		}

		super.onDestroy();
	}

	/**
	 * Complete the given action
	 */
    public void completeAction(final VRStoreAction a_action, final VRStoreFieldGenericItem storeItem) {
		if ((a_action == null) || (mState == null)) {
			return;
		}
		mState.mDownloadRouteId = null;
		// Local copy captured by the posted runnables.
		final State state = mState;

		if (a_action instanceof VRStoreActionDownloadGuide) {
			// guide download required
			final VRStoreActionDownloadGuide actionRef = (VRStoreActionDownloadGuide)a_action;

			// A guide is acted on only when it has info and no grid; otherwise nothing happens.
			if (actionRef.getInfo() != null && !actionRef.getInfo().hasGrid()) {

				// App store billing is used only when the item is not owned, not free, not a
				// credit purchase, has an app store id, and billing is available; every other case
				// downloads directly through DownloadPremiumMapDialog.
				if (!actionRef.isOwned() && !actionRef.isFree() && !actionRef.isCreditPuchase() && (actionRef.getAppStoreId() != null)
						&& UserSettings.getInstance().isInAppBillingAvailable()) {
					mHandler.post(new Runnable() {
						public void run() {
							// if it notes an appstore code, make a purchase attempt with that code (would either charge and download, or really just download)
							state.mPendingGuidePurchases.put(actionRef.getAppStoreId(), actionRef);
							mBilling.requestPurchase(actionRef.getAppStoreId(), null);
						}
					});
				} else {
					// there is no appstore code to purchase with, or no in-app billing support (e.g. user paid directly to the VR and it's a free re-install, or the guide is already owned this)
					new DownloadPremiumMapDialog(this, actionRef.getLink(), 2).showDetailsAndAllowDownloading();
				}
			}
		}
		else if (a_action instanceof VRStoreActionDownloadMap) {
			// map download required
			final VRStoreActionDownloadMap actionRef = (VRStoreActionDownloadMap)a_action;
			final VRMapSearchItem info = actionRef.getInfo();

			if (info != null) {

				// Grid maps open the tile wizard, online maps open the main map on that layer and
				// close the store, and other maps are purchased or downloaded.
				if (actionRef.isGrid()) {
					// grid
					showGridAndFinish(info);
				} else {
					if (actionRef.isOnline()) {
                        // Fire up the map
                        Intent intent = MainActivity.createIntent(this);
                        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                        MainMap.IntentBuilder.switchToOnline(intent, info.getIntId());
                        this.startActivity(intent);
                        this.finish();
					} else {
						if (!actionRef.isOwned() && !actionRef.isFree() && !actionRef.isCreditPuchase() && (actionRef.getAppStoreId() != null)
								&& UserSettings.getInstance().isInAppBillingAvailable()) {
                            // The button press is logged before the purchase is posted, even if
                            // billing later fails.
                            logPressAnalyticsEvent(a_action, storeItem);
                            mHandler.post(new Runnable() {
                                public void run() {
                                    // if it notes an appstore code, make a purchase attempt with that code (would either charge and download, or really just download)
                                    state.mPendingMapsPurchases.put(actionRef.getAppStoreId(), actionRef);
                                    // The observer holds one product id and one country id, taken
                                    // from the query of the item's main action link, so each new
                                    // purchase overwrites those of the previous one.
                                    if (storeItem.getMainExecutable() != null && storeItem.getMainExecutable().getAction() != null) {
                                        mPurchaseObserver.mCountryId = getCountryId(storeItem.getMainExecutable().getAction().getLink());
                                        mPurchaseObserver.mProductId = getProductId(storeItem.getMainExecutable().getAction().getLink());

                                    }
                                    mBilling.requestPurchase(actionRef.getAppStoreId(), null);
                                }
                            });
						}
						else {
							// there is no appstore code to purchase with, or no in-app billing support (e.g. user paid directly to the VR and it's a free re-install, or the map is already owned this)
							new DownloadPremiumMapDialog(this, actionRef.getLink(), 2).showDetailsAndAllowDownloading();
						}
					}
				}
			}
		}
		else if (a_action instanceof VRStoreActionPurchaseToken) {
			// token purchase required
			final VRStoreActionPurchaseToken actionRef = (VRStoreActionPurchaseToken)a_action;

			// Token purchases need billing and an app store id; otherwise the user is told billing
			// is unavailable.
			if(UserSettings.getInstance().isInAppBillingAvailable() && (actionRef.getAppStoretId() != null)) {
				mHandler.post(new Runnable() {
					public void run() {
						state.mPendingTokenPurchases.put(actionRef.getAppStoretId(), actionRef);
						mBilling.requestPurchase(actionRef.getAppStoretId(), null);
					}
				});
			} else {
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(VRStoreActivity.this, R.string.stores_billing_unavailable, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		else if (a_action instanceof VRStoreActionUnlockFeature) {
			// user subscription (token) purchase required
			final VRStoreActionUnlockFeature actionRef = (VRStoreActionUnlockFeature)a_action;

			// The subscription flag picks the item type string passed to billing,
			// "item_type_subscription" or "item_type_normal".
			if (UserSettings.getInstance().isInAppBillingAvailable() && !actionRef.isCreditPuchase() && (actionRef.getAppstoreId() != null)) {
                logPressAnalyticsEvent(a_action, storeItem);
                mHandler.post(new Runnable() {
                    public void run() {
                        state.mPendingFeaturePurchases.put(actionRef.getAppstoreId(), actionRef);
                        if (storeItem.getMainExecutable() != null && storeItem.getMainExecutable().getAction() != null) {
                            mPurchaseObserver.mCountryId = getCountryId(storeItem.getMainExecutable().getAction().getLink());
                            mPurchaseObserver.mProductId = getProductId(storeItem.getMainExecutable().getAction().getLink());
                        }
                        mBilling.requestPurchase(actionRef.getAppstoreId(), actionRef.getAppstoreTypeIsSubscription() ? "item_type_subscription" : "item_type_normal", null);
                    }
                });
			} else {
				// no appstore code to purchase with, so treat as a direct token link to register/unlock the feature
				if (mRegisterUnlockableTask != null) {
                    mRegisterUnlockableTask.cancel(true);
                }
				mRegisterUnlockableTask = new RegisterUnlockableQueryTask();
				mRegisterUnlockableTask.execute(actionRef);
			}
		}
		else if (a_action instanceof VRStoreActionBundle) {
			// bundle set of purchases (and other actions) all to be carried out in sequence
			final VRStoreActionBundle bundleAction = (VRStoreActionBundle)a_action;
			// An empty bundle is ignored and does not replace a bundle already pending.
			if (bundleAction.getParts().isEmpty()) {
				// there is nothing to do
				return;
			}
			// The bundle is recorded and its position reset before bundledActionsNext moves to the
			// first part.
			mState.mBundleActionPending = bundleAction;
			bundleAction.pendingReset();
			bundledActionsNext();
		}
		else if (a_action instanceof VRStoreActionInstoreLink) {
			// inapp link to click on
			final VRStoreActionInstoreLink actionRef = (VRStoreActionInstoreLink)a_action;
			handleInAppStoreLink(actionRef.getLink());
		}
		else {
			// unknown store action type
			mHandler.post(new Runnable() {
				public void run() {
					final String strError = VRStoreActivity.this.getString(R.string.errorcontent_unknownError);
					Toast.makeText(VRStoreActivity.this, strError, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Show the grid and finish, unless no overview map available, in which case prompt to download one
	 */
	private void showGridAndFinish(final VRMapSearchItem mapinfo) {
		if (mapinfo == null) {
			return;
		}

		// find any grid files for the given map info
		final String overviewMapPath = VRMapPromptViewMgr.getFilePathForPreviewMap(((VRApplication)getApplicationContext()).getMapController(), mapinfo.getCountry());
		if (overviewMapPath != null) {
			// good to show
			Intent intent = MainActivity.createIntent(this);
			MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
			MapTabFragment.IntentBuilder.showVRCMapTilesWizard(intent, overviewMapPath, mapinfo.getScale());
			this.startActivity(intent);
			finish();
		} else {
			// set up the alert dialog builder
			final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
			builder.setMessage(R.string.tile_purchase_overviewMap_prompt);
			builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface a_di, int a_iWhich) {
					// The download starts before the dialog is dismissed, so a failed dismiss
					// cannot stop it.
					downloadOverviewMapForShowGrid(mapinfo);
					try {
						a_di.dismiss();
					} catch (final Exception a_x) {} // android seems to throw from here very frequently :(
				}
			});
			builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface a_di, int a_iWhich) {
					try {
						a_di.dismiss();
					} catch (final Exception a_x) {} // android seems to throw from here very frequently :(
				}
			});
			builder.show();
		}
	}

	/**
	 * Downloads the overview map for the item's country and, once a file arrives, opens the tile
	 * wizard on it and closes the store.
	 */
	private void downloadOverviewMapForShowGrid(final VRMapSearchItem a_mapSearchItem) {
		boolean bIsOnWiFi = false;

		bIsOnWiFi = MiscUtils.isWiFiConnected(this);

		final String strURL = HttpDownloadService.getInstance().getDownloadStartRequestUrl(a_mapSearchItem.getCountry(), -1, null, null, 2, null, false);
		final DownloadPremiumMapDialog dlg = new DownloadPremiumMapDialog(VRStoreActivity.this, strURL, 2);
		dlg.setShowSuccess(false);
		dlg.setOnSuccessRunnable(new Runnable() {
			public void run() {
				final VRMapPart downloadedMap = dlg.getDownloadedMap();
				// Without a downloaded file name the wizard is not opened and the store stays
				// open.
				if ((downloadedMap != null) && (downloadedMap.getFilename() != null)) {
                    Intent intent = MainActivity.createIntent(VRStoreActivity.this);
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                    MapTabFragment.IntentBuilder.showVRCMapTilesWizard(intent, downloadedMap.getFilename(), a_mapSearchItem.getScale());
                    startActivity(intent);
                    finish();
				}
			}
		});
		dlg.showDetailsAndAllowDownloading();
	}

	/**
	 * Dispatches on a case-insensitive prefix and returns true when the link was handled, false
	 * for null links, missing State or an unknown prefix. ONLINESTORELINKROUTESEARCH must be
	 * checked before ONLINESTORELINK, because the latter is a prefix of the former.
	 */
	public boolean handleInAppStoreLink(final String a_link) {
		if ((a_link == null) || (mState == null)) {
			return false;
		}
		if (stringStartsWith(a_link, "EXTERNALWEBVIEW")) {
			// extract link (the part after the "EXTERNALWEBVIEW" prefix)
			final String strURL = a_link.substring(15);
			// go to link
			Intent uriIntent = new Intent(Intent.ACTION_VIEW);
			uriIntent.setData(Uri.parse(strURL));
			startActivity(uriIntent);
			return true;
		}
		// link to route search
		else if (stringStartsWith(a_link, "ONLINESTORELINKROUTESEARCH")) {
			// Old errors are cleared so a later failure reports only its own message.
			mState.mErrorString = null;
			String strLink = VRStoreUtils.clearUriPrefixes(a_link);
			// make a route search for the center of the current map view
			if (!strLink.contains("centre_coordinate")) {
				final VRIntegerPoint locCurrent = VRMapViewState.getMapsLastCenter();
				if (locCurrent != null) {
					// Adds the last map centre when the link has none; a centre of (123456,
					// 654321) appends "&centre_coordinate=123456,654321".
					strLink += "&centre_coordinate=" + mWebDecimalFormat.format(locCurrent.x) + "," + mWebDecimalFormat.format(locCurrent.y);
				}
			}
			doStoreRequest(strLink);
			return true;
		}
		// link to other inapp store page
		else if (stringStartsWith(a_link, "ONLINESTORELINK")) {

			try {
				Uri uri = Uri.parse(a_link);
				// A ROUTES link whose product_filter holds a single id, with no comma, opens that
				// route directly instead of a store page; a parse failure falls through to a
				// normal store request.
				if (uri.getQueryParameter("category") != null &&
						uri.getQueryParameter("category").equals("ROUTES") &&
						uri.getQueryParameter("product_filter") != null &&
						!uri.getQueryParameter("product_filter").contains(",")) {
					IntentHelper.getIntentForRoute(this, uri.getQueryParameter("product_filter"))
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Action1<Intent>() {
								@Override
								public void call(Intent intent) {
									startActivity(intent);
								}
							});
					// Returns before the intent arrives, since it is delivered asynchronously on
					// the main thread.
					return true;
				}
			} catch (Exception e) { }

			mState.mErrorString = null;
			doStoreRequest(VRStoreUtils.clearUriPrefixes(a_link));
			return true;
		}
		// link to inapp deeplink page
		else if (stringStartsWith(a_link, "INTERNALDEEPLINK"))
		{
			// the part after the "INTERNALDEEPLINK" prefix
			final Observable<Intent> intentObservable = IntentHelper.getDeepLinkIntent(this, a_link.substring(16), false, Analytics.SourceAction.MapShop, false);

			intentObservable.observeOn(AndroidSchedulers.mainThread())
							.subscribe(new Action1<Intent>() {
								@Override
								public void call(Intent intent) {
									if (intent == null) {
										return;
									}

									startActivity(intent);
								}

							});
			return true;
		}

		return false;
	}

	/**
	 * Both strings are upper-cased in the default locale before comparing, so "onlinestorelink"
	 * matches "ONLINESTORELINK".
	 */
	private boolean stringStartsWith(final String a_string, final String a_substring) {
		// case insensitive startsWith:
		return (a_string.toUpperCase().startsWith(a_substring.toUpperCase()));
	}

	/**
	 * Handle an executable that has been clicked on by the user. Shows a prompt if the executable has one
	 * attached, performing the action after the user has agreed to it, or cancelling otherwise
	 */
    public void handleExecutable(final VRStoreExecutable a_executable, final VRStoreFieldGenericItem mainItem) {
		if (a_executable == null) {
			return;
		}

		final String strPrompt = a_executable.getPrompt();
		final VRStoreAction action = a_executable.getAction();
		final Runnable actionRunnable = new Runnable() {
			public void run() {
				completeAction(action, mainItem);
			}
		};
		if ((strPrompt == null) || (strPrompt.length() == 0) || a_executable.promptHasBeenAgreed()) {
			// no prompt, or prompt already answered yes to (this session), so simply perform the action
			actionRunnable.run();
		} else {
			// prompt first, and then perform action only if the users says they are happy
			showPromptAndContinue(a_executable, strPrompt, actionRunnable);
		}
	}

	/**
	 * Show a prompt to the user with yes and no buttons. Clicking on yes notes that the executable has had yes clicked on it, and then
	 * performs the given runnable action.
	 */
	private void showPromptAndContinue(final VRStoreExecutable a_executable, final String a_strText, final Runnable a_actionRunnableIfYes) {
		final AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
		builder.setMessage(a_strText);
		builder.setPositiveButton(R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface a_di, int a_iWhich) {
				if (a_executable != null) {
					a_executable.markPromptAsAgreed();
				}
				if (a_actionRunnableIfYes != null) {
					a_actionRunnableIfYes.run();
				}
				try {
					a_di.dismiss();
				} catch (final Exception a_x) {} // android seems to throw from here very frequently :(
			}
		});
		builder.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface a_di, int a_iWhich) {
				try {
					a_di.dismiss();
				} catch (final Exception a_x) {} // android seems to throw from here very frequently :(
			}
		});
		builder.show();
	}

	/**
	 * Log the press of a purchase button
	 */
	private void logPressAnalyticsEvent(final VRStoreAction a_action, final VRStoreFieldGenericItem item) {
		if (a_action == null) {
			return;
		}

		Analytics.ProductInfo info = new Analytics.ProductInfo() {
			@Override
			public void assign() {
				if (item != null && item.getMainExecutable() != null && item.getMainExecutable().getAction() != null
						&& item.getMainExecutable().getAction().getLink() != null) {
					this.id = VRStoreActivity.this.getProductId(item.getMainExecutable().getAction().getLink());
					this.countryId = VRStoreActivity.this.getCountryId(item.getMainExecutable().getAction().getLink());
				} else if (a_action instanceof VRStoreActionUnlockFeature
						&& ((VRStoreActionUnlockFeature) a_action).getFeatureId() != null) {
					this.id = ((VRStoreActionUnlockFeature) a_action).getFeatureId();
					// Feature ids have no country, so the country is logged as "0".
					this.countryId = "0";
				}
				this.storeName = "";
				// Read when assign runs, so a page must be displayed at that point.
				this.analyticsType = VRStoreActivity.this.mState.displayedPage.getUrl();
			}
		};

		String productId = null;
		if (item != null && item.getMainExecutable() != null && item.getMainExecutable().getAction() != null
				&& item.getMainExecutable().getAction().getLink() != null) {
			productId = getProductId(item.getMainExecutable().getAction().getLink());
		} else if (a_action instanceof VRStoreActionUnlockFeature) {
			final VRStoreActionUnlockFeature feature = (VRStoreActionUnlockFeature) a_action;
			if (feature.getFeatureId() != null) {
				productId = feature.getFeatureId();
			}
		}

		final Analytics.Category category = StringUtils.isNumeric(productId) ? Analytics.Category.Maps : Analytics.Category.Subscriptions;
		Analytics.logEcommPressEvent(category, Analytics.Action.Press, "Purchase Button", info, Analytics.Screen.OldMapShop);
	}

	/**
	 * Helper on handling an in-app billing purchase completion
	 */
	private class StorePurchaseObserver extends VRBillingPurchaseObserver {

		public String mCountryId;
		public String mProductId;

		public StorePurchaseObserver() {
		}

		@Override
		public void onBillingSupported(final boolean a_bSupported) {
			// The not-supported dialog is suppressed when the intent carries the "fromDeepLink"
			// extra.
			if (!a_bSupported && (getIntent() == null || !getIntent().getBooleanExtra("fromDeepLink", false))) {
                new BillingNotSupportedDialog(VRStoreActivity.this).show();
			}
		}

		@Override
		public void onPurchaseValidated(final VRVerifiedOrder order) {
			final String strOrderId = order.getProductId();

			final State theState = mState;
			if (theState == null) {
				return;
			}

			if (theState.mPendingMapsPurchases != null && theState.mPendingMapsPurchases.containsKey(strOrderId)) {
				// remove both finds and clears the pending action, so a repeated validation of the
				// same order is not handled twice here.
				final VRStoreActionDownloadMap actionRef = theState.mPendingMapsPurchases.remove(strOrderId);

				logPurchaseAnalytics(mProductId, mCountryId, actionRef.getAppStoreId());

				// Bought maps download at once, while guides show their details dialog first.
				final DownloadPremiumMapDialog dlg = new DownloadPremiumMapDialog(VRStoreActivity.this, actionRef.getLink(), 2);
				dlg.download();
			} else if (theState.mPendingGuidePurchases != null && theState.mPendingGuidePurchases.containsKey(strOrderId)) {

				final VRStoreActionDownloadGuide actionRef = theState.mPendingGuidePurchases.remove(strOrderId);
				final DownloadPremiumMapDialog dlg = new DownloadPremiumMapDialog(VRStoreActivity.this, actionRef.getLink(), 2);
				dlg.showDetailsAndAllowDownloading();

			} else if (theState.mPendingTokenPurchases != null && theState.mPendingTokenPurchases.containsKey(strOrderId)) {
				theState.mPendingTokenPurchases.remove(strOrderId);
				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(VRStoreActivity.this, R.string.notification_token_purchased, Toast.LENGTH_SHORT).show();
						// After a token purchase the store goes back a page, or closes if there is
						// none.
						doStoreBackActionOrFinish();
					}
				});
			} else if (theState.mPendingFeaturePurchases != null && theState.mPendingFeaturePurchases.containsKey(strOrderId)) {
				final VRStoreActionUnlockFeature actionRef = theState.mPendingFeaturePurchases.remove(strOrderId);

                logPurchaseAnalytics(mProductId, mCountryId, actionRef.getAppstoreId());

				mHandler.post(new Runnable() {
					public void run() {
						Toast.makeText(VRStoreActivity.this, R.string.stores_feature_purchased, Toast.LENGTH_SHORT).show();
					}
				});
				// The link is stored before the refresh because onAvailableMapUpdateComplete
				// follows it once the new map list arrives.
				mPostPurchaseLink = actionRef.getPostPurchaseLink();
				VRMapSearchController.updateMapList()
						.subscribe(new Subscriber<HashMap<Short, Vector<VRMapSearchItem>>>() {
							@Override
							public void onCompleted() {}

							@Override
							public void onError(Throwable e) {
								onAvailableMapUpdateFailed(getString(R.string.error_internet_communication_failed));
							}

							@Override
							public void onNext(HashMap<Short, Vector<VRMapSearchItem>> listHashMap) {
								onAvailableMapUpdateComplete();
							}
						});
			} else if (mState.mBundleActionPending != null &&
						mState.mBundleActionPending.pendingPartIsType(PartType.AppstoreTokenBuy)) {
				// go to the next bundle action (in the UI thread, of course)
				mHandler.post(new Runnable() {
					public void run() {
						bundledActionsNext();
					}
				});
			} else {
				// not a purchase of something from this store. Treat as a normal successful purchase. "Back" should now actually be available, so allow that to do a refresh
				mHandler.post(new Runnable() {
					public void run() {
						refreshCurrentPageIfShouldElseGoBack();
					}
				});
			}
		}

		@Override
		public void onPurchaseFailed(String itemId, final String resultDetails) {
			final Analytics.Category category = StringUtils.isNumeric(mProductId) ? Analytics.Category.Maps : Analytics.Category.Subscriptions;
			Analytics.logEventWithDimensions(category, Analytics.Action.Purchase, "Purchase Failed", null, getAnalyticsDimensions(resultDetails));
		}

		@Override
		public void onPurchaseValidationFailed(final String a_strOrderId,  final VRVerifiedOrder order, final long a_lOrderTime, final String a_strError, final HttpStoreService.BillingServerResponse a_response) {

			final State theState = mState;
			if (theState == null) {
				return;
			}

			if (theState.mPendingMapsPurchases != null && theState.mPendingMapsPurchases.containsKey(a_strOrderId)) {
				logFailedPurchaseAnalytics(order.getPurchaseState());
				theState.mPendingMapsPurchases.remove(a_strOrderId);
			} else if (theState.mPendingGuidePurchases != null && theState.mPendingGuidePurchases.containsKey(a_strOrderId)) {
				theState.mPendingGuidePurchases.remove(a_strOrderId);
			} else if (theState.mPendingTokenPurchases != null && theState.mPendingTokenPurchases.containsKey(a_strOrderId)) {
				theState.mPendingTokenPurchases.remove(a_strOrderId);
			} else if (theState.mPendingFeaturePurchases != null && theState.mPendingFeaturePurchases.containsKey(a_strOrderId)) {
				logFailedPurchaseAnalytics(order.getPurchaseState());
				theState.mPendingFeaturePurchases.remove(a_strOrderId);
			} else if (mState.mBundleActionPending != null &&
					mState.mBundleActionPending.pendingPartIsType(PartType.AppstoreTokenBuy)) {
				mHandler.post(new Runnable() {
					public void run() {
						bundledActionsFailed(null);
					}
				});
			}
		}

		/**
		 * Maps states 1, 2 and 3 to readable labels; any other value is logged as its number, so 5
		 * becomes "5".
		 */
		private void logFailedPurchaseAnalytics(final int purchaseState) {
			String failureReason;
			if (purchaseState == 1) {
				failureReason = "Cancelled";
			} else if (purchaseState == 2) {
				failureReason = "Refunded";
			} else if (purchaseState == 3) {
				failureReason = "Sub Expired";
			} else {
				failureReason = "" + purchaseState;
			}

			final Analytics.Category category = StringUtils.isNumeric(mProductId) ? Analytics.Category.Maps : Analytics.Category.Subscriptions;
			Analytics.logEventWithDimensions(category, Analytics.Action.Purchase, "Purchase Failed", null, getAnalyticsDimensions(failureReason));
		}

		/**
		 * Dimensions read the observer's current ids when assign runs, not when this object is
		 * created.
		 */
		private Analytics.Dimensions getAnalyticsDimensions(final String error) {
			return new Analytics.Dimensions() {
				public void assign() {
					this.subscriptionId = mProductId;
					this.countryId = mCountryId;
					this.general = error;
					this.appRunCount = String.valueOf(AppSettings.getInstance().getTimesAppRun());
				}
			};
		}

		/**
		 * Nothing is logged without a product id. Price and currency come from the SKU details,
		 * fetched with a ten-second timeout; on error or timeout the same success event is logged
		 * without price.
		 */
		private void logPurchaseAnalytics(final String productId, final String countryid, final String appstoreId) {
			if (productId == null) {
				return;
			}

			List<String> list = new ArrayList<>();
			list.add(appstoreId);

			mBilling.getProductDetails(null, list)
					.timeout(10, TimeUnit.SECONDS)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<List<VRSkuDetails>>() {
						@Override
						public void call(final List<VRSkuDetails> inventory) {

							Analytics.ProductInfo info = new Analytics.ProductInfo() {
								public void assign() {
									this.id = productId;
									this.countryId = countryid;
									this.storeName = "";
									this.analyticsType = mState.displayedPage.getUrl();

									if (inventory != null) {
										// Indexes the returned details by SKU so the purchased app
										// store id can be found.
										Map<String, VRSkuDetails> iventoryItems = new HashMap<>();
										for (VRSkuDetails item : inventory) {
											iventoryItems.put(item.getSku(), item);
										}
										if (iventoryItems.containsKey(appstoreId)) {

											final VRSkuDetails details = iventoryItems.get(appstoreId);
											if (details != null) {
												PriceInformation pInfo = details.getPriceInformation();
												if (pInfo != null) {
													this.price = pInfo.value;
													this.currencyCode = pInfo.currency;
												}
											}
										}
									}
								}
							};

							final Analytics.Category category = StringUtils.isNumeric(productId) ? Analytics.Category.Maps : Analytics.Category.Subscriptions;
							final String transactionId = UUID.randomUUID().toString();
							Analytics.logEcommPurchaseEvent(category, Analytics.Action.Purchase, "Purchase Succeeded", info, Analytics.Screen.OldMapShop, transactionId);
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {

							Analytics.ProductInfo info = new Analytics.ProductInfo() {
								public void assign() {
									this.id = productId;
									this.countryId = countryid;
									this.storeName = "";
									this.analyticsType = mState.displayedPage.getUrl();
								}
							};

							final Analytics.Category category = StringUtils.isNumeric(productId) ? Analytics.Category.Maps : Analytics.Category.Subscriptions;
							final String transactionId = UUID.randomUUID().toString();
							Analytics.logEcommPurchaseEvent(category, Analytics.Action.Purchase, "Purchase Succeeded", info, Analytics.Screen.OldMapShop, transactionId);
						}
					});

		}
	}

	/**
	 * Returns the link's productId query value, "unknown" when it is absent, and null only for a
	 * null link.
	 */
	private String getProductId(final String theUrl) {

		if (theUrl == null) {
			return null;
		}

		final String decodedUrl = theUrl;

		Uri parsed = Uri.parse(decodedUrl);

		String productid = null;

		if (parsed != null) {
			if (parsed.getQueryParameter("productId") != null) {
				productid = parsed.getQueryParameter("productId");
			} else {
				productid = "unknown";
			}
		}

		return productid;
	}

	/**
	 * Same rule as getProductId for the countryId query value.
	 */
	private String getCountryId(final String theUrl) {
		if (theUrl == null) {
			return null;
		}

		final String decodedUrl = theUrl;

		Uri parsed = Uri.parse(decodedUrl);

		String countryId = null;

		if (parsed != null) {
			if (parsed.getQueryParameter("countryId") != null) {
				countryId = parsed.getQueryParameter("countryId");
			} else {
				countryId = "unknown";
			}

		}

		return countryId;
	}


	/**
	 * Advances the pending bundle one part at a time. Each part ends by calling this method again
	 * on success or bundledActionsFailed on failure; once the bundle is cleared, later calls
	 * return here.
	 */
	private void bundledActionsNext() {
		final VRStoreActionBundle actionBundle = mState.mBundleActionPending;
		if (actionBundle == null) {
			return;
		}
		// get the next part to carry out (and move to it - will automatically mark the previous one as complete once moved on past it)
		final Part nextPart = actionBundle.pendingMoveToNext(true);
		if (nextPart == null) {
			// that was the end of the bundle
			mState.mBundleActionPending = null;
			// A post-purchase link from the intent takes precedence; otherwise the main screen
			// opens with whatever the bundle recorded.
			if (postPurchaseLink != null) {
				Intent intent = VRIntentBuilder.getInAppStoreUrlIntent(this, MapSettings.getInstance().getCountry(), VRMapViewState.getMapsLastCenter(),
						postPurchaseLink, false);
				startActivity(intent);
			} else {
				// If there is a downloaded map file, switch to it
				final String strDownloadedMapFilePath = actionBundle.getDownloadedMapFilePath();
				final String strDownloadedRouteId = actionBundle.getDownloadedRouteId();
				// switch to the online map layer registered by a subscription, if there was one
				final int ixOnlineMapLayerId = actionBundle.getRegisteredOnlineMapLayerId();

				Intent intent = MainActivity.createIntent(this);
				// Zero means no online layer was registered.
				if (ixOnlineMapLayerId != 0) {
					MainMap.IntentBuilder.switchToOnline(intent, ixOnlineMapLayerId);
				}
				if (strDownloadedMapFilePath != null) {
					MainMap.IntentBuilder.switchToPremium(intent, strDownloadedMapFilePath, false, false);
				}
				// if there is a downloaded route, show it
				if (strDownloadedRouteId != null) {
                    // A downloaded route opens the profile tab's route list scrolled to the top;
                    // otherwise the map tab is shown.
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Profile);
                    ProfileTabFragment.IntentBuilder.showRoutes(intent);
                    ProfileTabFragment.IntentBuilder.scrollToTop(intent);
				} else {
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
				}
				startActivity(intent);
			}
		}
		else {
			final PartType type = nextPart.getType();
			if (type == PartType.LinkFetch) {
				// link fetch: check if the link works or not
				final String strURL = nextPart.getURL();
				bundleFetchUrl(strURL, new FetchUrlResultListener() {
					@Override
					public void onResult(final LinkFetchResult resultCode, final String strFetchError) {
						// OK continues, SkipAppstorePurchases marks the bundle's market purchases
						// completed before continuing, and Error or any other result fails the
						// bundle.
						switch (resultCode) {
							case OK:
								bundledActionsNext();
								break;
							case SkipAppstorePurchases:
								actionBundle.markMarketPurchasesCompleted();
								bundledActionsNext();
								break;
							case Error:
							default:
								bundledActionsFailed(strFetchError);
								break;
						}
					}
				});
			} else if (type == PartType.AppstoreTokenBuy) {
				// appstore purchase
				if ((mBilling == null) || !UserSettings.getInstance().isInAppBillingAvailable()) {
					// billing unavailable, so the bundle cannot continue
					bundledActionsFailed(getString(R.string.stores_billing_unavailable));
				} else {
					mHandler.post(new Runnable() {
						public void run() {
							if (mBilling != null) {
								// The bundle advances from onPurchaseValidated and fails from
								// onPurchaseValidationFailed, not from here.
								mBilling.requestPurchase(nextPart.getAppstoreProductId(), null);
							}
						}
					});
				}
			} else if (type == PartType.RouteDownload) {
				// download the given route
				final String strRouteId = nextPart.getRouteId();
				final RouteDownloadTask task = new RouteDownloadTask("route", strRouteId);
				final TaskRunnerProgressDialog progressTaskATO = new TaskRunnerProgressDialog(this, getString(R.string.download_progress_route));
				progressTaskATO.setOnFinish(new Runnable() {
					@Override
					public void run() {
						if (task.getDownloadedRoute() != null) {
							// The route id is recorded so the end of the bundle can open the route
							// list.
							actionBundle.setDownloadedRouteId(strRouteId);
							bundledActionsNext();
						} else {
							String error = getString(R.string.error_route_download_fail);
							bundledActionsFailed(error);
						}
					}
				});
				progressTaskATO.run(task);
			}  else if (type == PartType.MapDownload) {
				// make the next download happen (using the existing download stuff)
				final DownloadPremiumMapDialog dlg = new DownloadPremiumMapDialog(this, nextPart.getURL(), 1);
				dlg.setShowSuccess(false);
				dlg.setOnSuccessRunnable(new Runnable() {
					public void run() {
						final VRMapPart downloadedMap = dlg.getDownloadedMap();
						if ((downloadedMap != null) && (downloadedMap.getFilename() != null)) {
							// register the download the bundle so we can later correctly reveal that map
							actionBundle.setDownloadedFilePath(downloadedMap.getFilename());
							bundledActionsNext();
						} else {
							bundledActionsFailed(getString(R.string.error_map_download_fail));
						}
					}
				});
				dlg.setOnErrorRunnable(new Runnable() {
					public void run() {
						bundledActionsFailed(getString(R.string.error_map_download_fail));
					}
				});
				dlg.download();
				// if this is an online map that has been subscribed to, make a note of it so we can later make sure to load that
			} else if (type == PartType.MapOnlineSubscription) {
				final String strURL = nextPart.getURL();
				// Result delivery runs on a background thread, so the handler moves to the UI
				// thread before touching dialogs or the bundle.
				final Future<VRWebServiceResponse> future = HttpAccountService.getInstance().makeUnlockableFeatureRequestWithURL(strURL);
				final int mapLayerId = nextPart.getMapSubscriptionLayerId();
				AsyncRequest request = new AsyncRequest(future, new AsyncRequest.WebCallResultHandler() {
					public void onResultFromBackThread(final VRWebServiceResponse a_responseCopy) {
						// back to main thread
						VRStoreActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								// the response is in, so hide the progress dialog whatever comes next
								hideProgressDialog();
								if (a_responseCopy.isError()) {
									// on error, fail the bundle
									bundledActionsFailed(a_responseCopy.getErrorText());
								}
								else {
									// Success requires the server to report the unlock as
									// completed; the layer id is recorded and the map list
									// refreshed before the next part starts.
									if (a_responseCopy.getStoreUnlockableFeatureCompleted() && !a_responseCopy.isError()) {

										// the subscription update worked - remember which online map
										// we need to "come back to" later
										actionBundle.setRegisteredOnlineMapLayerId(mapLayerId);

										VRMapSearchController.updateMapList()
												.subscribe(new Subscriber<HashMap<Short, Vector<VRMapSearchItem>>>() {
													@Override
													public void onCompleted() {}

													@Override
													public void onError(Throwable e) {
														String error = getString(R.string.error_map_update_fail);
														bundledActionsFailed(error);
													}

													@Override
													public void onNext(HashMap<Short, Vector<VRMapSearchItem>> listHashMap) {
														bundledActionsNext();
													}
												});

									} else {
										bundledActionsFailed(a_responseCopy.getErrorText());
									}
								}
							}
						});
					}
				});
				// The dialog is shown before the request starts, so a fast response cannot hide it
				// before it appears.
				showProgressDialog(getResources().getString(R.string.dialog_message_pleaseWait));

				request.start();
			} else if (type == PartType.Unknown) {
				// fail
				bundledActionsFailed(getString(R.string.errorcontent_unknownError));
			}
		}
	}

	/**
	 * Move the bundle action to a failed state, aborting any further processing within the bundle
	 */
	private void bundledActionsFailed(final String a_errorMsg) {
		if (mState.mBundleActionPending == null) {
			return;
		}
		mState.mBundleActionPending = null;
		// show the error message, if there is one
		if ((a_errorMsg != null) && (a_errorMsg.length() > 0)) {
			showMessage(a_errorMsg, false);
		}
	}

	/**
	 * Used from a bundle action to check the given link; the listener gets the fetch result
	 * and any error message to fail the bundle with
	 */
	private void bundleFetchUrl(final String a_strURL, final FetchUrlResultListener a_onResultListener) {

		if (a_strURL == null) {
			return;
		}
		String strURL = VRStoreUtils.clearUriPrefixes(a_strURL);

		// make sure it has https in front of it
		if (strURL.startsWith("http://")) {
			strURL = "https://" + strURL.substring(7);
		}

		final Observable<VRWebServiceResponse> observable = HttpService.getInstance().makeBoolURLCheckRequest(strURL);

		if (observable == null) {
			return;
		}

		if (mBoolUrlCurrentTask != null) {
			mBoolUrlCurrentTask.interrupt();
		}

		// The progress dialog is hidden in both callbacks before the listener runs, so the next
		// bundle step can show its own.
		showProgressDialog(getString(R.string.dialog_message_pleaseWait));

		observable.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Subscriber<VRWebServiceResponse>() {
						@Override
						public void onCompleted() {}

						@Override
						public void onError(final Throwable e) {
							e.printStackTrace();
							hideProgressDialog();
							if (a_onResultListener != null) {
								a_onResultListener.onResult(LinkFetchResult.Error, VRStringTable.loadResourceString(R.string.error_internet_communication_failed));
							}
						}

						@Override
						public void onNext(final VRWebServiceResponse a_responseFromServer) {
							// Starts as Error; a response that is not an error supplies its own
							// fetch result, and an Error result without text gets a generic
							// message.
							LinkFetchResult responseCode = LinkFetchResult.Error;
							String strFetchError = null;

							if (a_responseFromServer != null) {

								if (a_responseFromServer.isError()) {
									// if there was an actual error, it still counts as an error
									strFetchError = a_responseFromServer.getErrorText();
								} else {
									responseCode = a_responseFromServer.getFetchUrlResponse();
									if (responseCode == LinkFetchResult.Error) {
										strFetchError = getString(R.string.errorcontent_unknownError);
									}
								}
							}
							else {
								strFetchError = VRStringTable.loadResourceString(R.string.error_internet_communication_failed);
							}
							// we now want to hide this dialog no matter what we are going to do next, so hide it
							hideProgressDialog();

							if (a_onResultListener != null) {
								a_onResultListener.onResult(responseCode, strFetchError);
							}

						}
					});
	}
    /**
     * The link is cleared before it is followed, so it is acted on once; a null link makes
     * handleInAppStoreLink return false.
     */
    public void onAvailableMapUpdateComplete()
    {
        // map info has been refreshed, so follow the post-purchase link (if any)
        String link = mPostPurchaseLink;
        mPostPurchaseLink = null;
        handleInAppStoreLink(link);


    }
    public void onAvailableMapUpdateFailed(final String a_error)
    {
        showMessage(a_error, true);
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// pass the hardware menu key on to the layout
		if (mLayout != null) {
			mLayout.menuHardKeyClicked();
		}
		return false;
	}

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The one progress dialog shown by showProgressDialog, or null when none is up.
     */
    private ProgressDialog pdCurrent	= null;

	/**
	 * Show any message to the user (such as an error message)
	 */
	public void showMessage(final String a_message, boolean a_error) {
		try {
			if((a_message == null) || (a_message.length() == 0)) {
				return;
			}
			SnackBarCompat.Builder b = new SnackBarCompat.Builder(VRStoreActivity.this);
			b.withMessage(a_message);
			b.show();

		} catch (Exception e) {
			VRDebug.logException(e);
		}
	}

	/**
	 * Shows a Progress Dialog
	 */
	public synchronized void showProgressDialog(String a_strMessage) {

		try {
			// Make sure we hide the old one
			hideProgressDialog();

			ProgressDialog pd = new ProgressDialog(VRStoreActivity.this);
			pd.setMessage(a_strMessage);
			pd.setIndeterminate(true);
			pd.setCancelable(false);
			pdCurrent = pd;
			pdCurrent.show();
		} catch (Exception e) {}
	}

	/**
	 * Hides a Progress Dialog
	 */
	public void hideProgressDialog() {
		try {
			if(pdCurrent != null) {
				pdCurrent.dismiss();
				pdCurrent = null;
			}

		} catch (Exception e) { }
	}

	/**
	 * Every way of dismissing this dialog, including the close button, finishes the activity
	 * through the dismiss listener.
	 */
	public Dialog createConnectionFailedDialog() {
		AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(this);
        builder.setTitle(R.string.notification_warning);
        builder.setMessage(R.string.error_networkUnreachable);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				VRStoreActivity.this.finish();
			}
		});
        builder.setNegativeButton(R.string.dialog_button_close,
        new DialogInterface.OnClickListener() {
            public void onClick(
                    DialogInterface dialog, int which) {
            }
        });
        return builder.create();
	}

    private Thread mBoolUrlCurrentTask = null;
}
