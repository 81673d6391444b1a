/*
 * The main screen: a swipeable pager of tab fragments with a shared map behind them, a tab bar or
 * toolbar on top, and routing of incoming intents. onCreate either hands off to the startup
 * activity or builds the map, pager and tab bar, then wires listeners and subscriptions. Each
 * intent goes through MainMap.handleIntent first; for each Tab that map stream emits, handleIntent
 * passes the intent to every attached tab fragment and then acts on the extras that IntentBuilder
 * writes. Top-bar changes are published through mTopbarObservable. Back handling can end in
 * cleanupForExit, which stops recording, GPS, buddy reporting and wearable state before finishing.
 */
package com.normetia.viewranger.ui.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.VRRatingPrompt;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.VRStartupActivity;
import com.normetia.viewranger.android.mapprompt.VRMapPromptViewMgr;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.heightmap.HeightProvider;
import com.normetia.viewranger.map.MapLockState;
import com.normetia.viewranger.map.VRBuyMapTileManager;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.RoutesLocalService;
import com.normetia.viewranger.network.api.models.subscriptions.PaywallEmbeddedModel;
import com.normetia.viewranger.network.api.models.subscriptions.SubscriptionModel;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.AskForAppExitDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.RatingPromptDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.map.olduicompat.OldUiVRMapUIActionsListener;
import com.normetia.viewranger.ui.main.tabs.inspiration.InspirationFragment;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.main.tabs.misc.MiscTabFragment;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.main.tabs.search.SearchTabFragment;
import com.normetia.viewranger.ui.promo_panel.PromoPanelDialog;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.PaywallActivatedDialog;
import com.normetia.viewranger.ui.subscription_prompt.dialogs.SubscriptionActivatedDialog;
import com.normetia.viewranger.ui.tips.TipOnBoardingNewUser;
import com.normetia.viewranger.ui.tips.TipsManager;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VRScreenOnManager;
import com.normetia.viewranger.wearable.VRGoogleApiClient;
import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class MainActivity extends BaseActivity implements VRScreenOnManager.VRScreenOnInterface {

	/**
	 * Constant names are written into the "main_switch_tab" extra by IntentBuilder.switchTab and
	 * read back with Enum.valueOf, so renaming a constant breaks intents that use the old name.
	 * updateTabUI maps pager index i to Tab.values()[i], so that method depends on the constant
	 * order.
	 */
	public enum Tab {
		Inspiration,
		Map,
		Profile,
		Search,
		Misc
	}

	/**
	 * What sits above the pager: nothing, the tab bar, or the toolbar. Only a change between None
	 * and Tabs is animated.
	 */
	public enum TopBar {
		None,
		Tabs,
		Toolbar;
	}

	/**
	 * Night mode as read in onCreate. The settings subscription compares against it to decide
	 * whether the activity must be recreated.
	 */
	boolean nightVision = false;

	/**
	 * setTopBar and the showTabBar animation listeners emit here. Subscribers get only changes
	 * made after they subscribe, so they should read getTopBar for the current state.
	 */
	private PublishSubject<TopBar> mTopbarObservable = PublishSubject.create();
	/**
	 * Stays null until a caller sets it. A value given to setTopBar before the views exist is
	 * stored here without being applied.
	 */
	private TopBar mTopBar;
	private MainFragmentPagerAdapter mPagerAdapter;
	private View mTabsSpacer;
	private TabLayout mTabs;
	private ViewPager mViewPager;
	private MainMap mMainMap;
	private OldUiVRMapUIActionsListener mOldUiMapActionsListener;

	public static Intent createIntent(Context context) {
		return new Intent(context, MainActivity.class);
	}

	// We don't to seem to show this more than once while one instance of the app is alive
	private static boolean sPrompteduserOnce = false;
	/**
	 * Holds an activation dialog that arrived while paused. onResume shows it and then clears it,
	 * so it is shown only once.
	 */
	private SubscriptionModel mRequestSubscriptionDialog;
	private PaywallEmbeddedModel.AbstractPurchaseModel mRequestProductDialog;
	/**
	 * True from onPause until onResume. handleIntent checks it to queue the activation dialogs
	 * instead of showing them while the activity is not in front.
	 */
	private boolean isPaused;


	static {
		// Lets AppCompat load vector drawables from resources. It runs once, when the class loads,
		// before any instance inflates icons.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and before inflation, or it is not applied
		// to this window.
		setTheme(false);

		super.onCreate(savedInstanceState);

		// When startup has to run, the launch intent's extras and data are passed along under
		// "ORIGINAL_INTENT_EXTRA" and this activity finishes. The return skips the rest of
		// onCreate, so no views, map or pager are set up in that case.
		if (VRStartupActivity.shouldLaunch()) {
			Intent intent = VRIntentBuilder.getStartupIntent(this);
			if (getIntent() != null) {
				intent.putExtra("ORIGINAL_INTENT_EXTRA", getIntent().getExtras());
				intent.setData(getIntent().getData());
			}
			startActivity(intent);
			finish();
			return;
		}

		setContentView(R.layout.activity_main);

		int sdk = Build.VERSION.SDK_INT;
		nightVision = UserSettings.getInstance().isNightMode();

		// The map is created before the pager adapter because the adapter is handed the same
		// MainMap.
		mMainMap = new MainMap(this, findViewById(R.id.mapview));

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (sdk >= Build.VERSION_CODES.LOLLIPOP) {
			Bitmap bmIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vr_mountain);
			setTaskDescription(new ActivityManager.TaskDescription(getString(R.string.app_name), bmIcon, ContextCompat.getColor(this, R.color.colorPrimaryGreen)));
		}

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mPagerAdapter = new MainFragmentPagerAdapter(getSupportFragmentManager(), mMainMap);
		mViewPager.setAdapter(mPagerAdapter);
		// Keeps up to 100 pages on each side alive. With fewer tabs than that, every tab fragment
		// stays attached once created, which getTabFragment's tag lookup relies on.
		mViewPager.setOffscreenPageLimit(100);

		int currentTab;
		// A new user in onboarding always starts on the Map tab. Otherwise the saved tab index is
		// restored, with the Map position as the default; it is stored as a string and parsed.
		if (TipOnBoardingNewUser.shouldShow()) {
			currentTab = mPagerAdapter.getPosition(Tab.Map);
		}
		else {
			currentTab = Integer.parseInt(AppSettings.getInstance().getCurrentTab(mPagerAdapter.getPosition(Tab.Map)));
		}
		mViewPager.setCurrentItem(currentTab);

		mTabsSpacer = findViewById(R.id.tabs_spacer);

		mTabs = (TabLayout) findViewById(R.id.tabs);
		// setupWithViewPager builds one tab view per page inside the TabLayout's first child. The
		// code below reaches each view through getChildAt(0).getChildAt(position).
		mTabs.setupWithViewPager(mViewPager);

		((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Inspiration)).setId(R.id.tabs_inspiration);

		if(sdk >= Build.VERSION_CODES.LOLLIPOP) {
			((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Inspiration))
					.setBackgroundResource(R.drawable.main_tab_ripple);
			((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Map))
					.setBackgroundResource(R.drawable.main_tab_ripple);
			((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Profile))
					.setBackgroundResource(R.drawable.main_tab_ripple);
			((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Search))
					.setBackgroundResource(R.drawable.main_tab_ripple);
			((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Misc))
					.setBackgroundResource(R.drawable.main_tab_ripple);
		}

		// Applies icons and background colours once for the starting tab. Later changes come from
		// the tab-selected listener.
		updateTabUI(mViewPager.getCurrentItem());

		((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Inspiration))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// While TipsManager deactivates the main tabs, each tab listener returns
						// true so the touch is consumed and the tab cannot be switched.
						if (TipsManager.getInstance().shouldMainTabsBeDeactivated()) {
							return true;
						}

						// A touch on the Inspiration tab while page 0 is already showing scrolls
						// the tiles back up. Returning false still lets the TabLayout handle the
						// touch normally.
						InspirationFragment fragment = (InspirationFragment) mPagerAdapter.getItem(0);
						if ((fragment != null) && fragment.isVisible()) {
							if ((mViewPager!=null) && (mViewPager.getCurrentItem() == 0)) {
								fragment.scrollTilesUp();
							}
						}
						return false;
					}
				});
		((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Map))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (TipsManager.getInstance().shouldMainTabsBeDeactivated()) {
							return true;
						}
						return false;
					}
				});
		((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Profile))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (TipsManager.getInstance().shouldMainTabsBeDeactivated()) {
							return true;
						}
						// The rating prompt is checked only when the finger is lifted on the
						// Profile tab, not on every touch event.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							promptForRating();
						}
						return false;
					}
				});
		((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Search))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (TipsManager.getInstance().shouldMainTabsBeDeactivated()) {
							return true;
						}
						return false;
					}
				});
		((ViewGroup) mTabs.getChildAt(0)).getChildAt(mPagerAdapter.getPosition(Tab.Misc))
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (TipsManager.getInstance().shouldMainTabsBeDeactivated()) {
							return true;
						}
						return false;
					}
				});

		// During a swipe the map's vertical offset is blended between the two visible pages. A
		// page contributes only when its fragment implements MainFragmentInterface.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position,
					float positionOffset, int positionOffsetPixels) {

				MainFragmentPagerAdapter.MainFragmentInterface leftFragment = null;
				leftFragment = getTabFragment(position) instanceof MainFragmentPagerAdapter.MainFragmentInterface ?
						(MainFragmentPagerAdapter.MainFragmentInterface)getTabFragment(position) : null;
				MainFragmentPagerAdapter.MainFragmentInterface rightFragment = null;
				// A right-hand page exists only while the swipe is partway; at positionOffset 0
				// only the left page counts.
				if (positionOffset>0F) {
					rightFragment = getTabFragment(position+1) instanceof MainFragmentPagerAdapter.MainFragmentInterface ?
						(MainFragmentPagerAdapter.MainFragmentInterface)getTabFragment(position+1) : null;
				}
				if (mMainMap != null) {
					// With no contributing page the offset is 0; with one, that page's offset is
					// used as it is.
					if ((leftFragment==null) && (rightFragment==null)) {
						mMainMap.setMapOffsetY(0);
					}
					else if ((leftFragment==null) && (rightFragment!=null)) {
						mMainMap.setMapOffsetY(rightFragment.getMapOffsetY());
					}
					else if ((leftFragment!=null) && (rightFragment==null)) {
						mMainMap.setMapOffsetY(leftFragment.getMapOffsetY());
					}
					else {
						float leftOffset = leftFragment.getMapOffsetY();
						float rightOffset = rightFragment.getMapOffsetY();
						// The value -Integer.MAX_VALUE from either page counts as 0 when blending,
						// so an extreme value does not spread across the swipe.
						leftOffset = leftOffset==-Integer.MAX_VALUE ? 0F : leftOffset;
						rightOffset = rightOffset==-Integer.MAX_VALUE ? 0F : rightOffset;

						// Linear blend. For example, left 100, right 300 and positionOffset 0.25
						// give 100 × 0.75 + 300 × 0.25 = 150 pixels.
						int currentOffset = (int) (leftOffset * (1F-positionOffset) + rightOffset * positionOffset);
						mMainMap.setMapOffsetY(currentOffset);
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The first page lies flat against the tab bar with 0 elevation; other pages
					// get a 4dp shadow.
					mTabs.setElevation(position == 0 ? 0 : ScreenUtils.dp(4));
				}

				// Tells every attached tab fragment whether it is now the selected one. Inside the
				// loop, the current item is saved as the last tab only when its index is below 3,
				// so later tabs are never restored at startup.
				for (int i = 0; i < mPagerAdapter.getCount(); i++) {
					Fragment f = getTabFragment(i);
					if ((f != null) && (f instanceof MainFragmentPagerAdapter.MainFragmentInterface)) {
						((MainFragmentPagerAdapter.MainFragmentInterface) f).onFragmentSelected(i == position);
					}
					//save last selected tab position
					if (mViewPager.getCurrentItem() < 3) {
						AppSettings.getInstance().setCurrentTab(mViewPager.getCurrentItem());
					}
				}

				// Logs one analytics screen event for each tab that is selected.
				if(position == mPagerAdapter.getPosition(Tab.Inspiration)){
					Analytics.logShowScreen(Analytics.Screen.DiscoveryTab);
				}
				else if(position == mPagerAdapter.getPosition(Tab.Map)){
					Analytics.logShowScreen(Analytics.Screen.MapTab);
				}
				else if(position == mPagerAdapter.getPosition(Tab.Profile)){
					Analytics.logShowScreen(Analytics.Screen.adventureTab);
				}
				else if(position == mPagerAdapter.getPosition(Tab.Search)){
					Analytics.logShowScreen(Analytics.Screen.SearchTab);
				}
				else if(position == mPagerAdapter.getPosition(Tab.Misc)){
					Analytics.logShowScreen(Analytics.Screen.miscTab);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Only tab selection recolours the tab bar. Unselect and reselect need no extra work.
		mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				updateTabUI(tab.getPosition());
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		if(sdk >= Build.VERSION_CODES.LOLLIPOP) {
			mTabs.setElevation(ScreenUtils.dp(4));
		}

		// Call onFragmentSelected() for selected fragment after value settings
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 500 ms later so the first page's fragment has had time to attach. Without
				// this call the starting tab would not receive onFragmentSelected(true), because
				// onPageSelected does not fire for the initial item.
				Fragment f = getTabFragment(mViewPager.getCurrentItem());
				if ((f != null) && (f instanceof MainFragmentPagerAdapter.MainFragmentInterface)) {
					((MainFragmentPagerAdapter.MainFragmentInterface) f).onFragmentSelected(true);
				}
			}
		}, 500);

		// In night mode the tab bar uses the night title colour in place of the one set by the
		// layout.
		if (UserSettings.getInstance().isNightMode()) {
			mTabs.setBackgroundColor(getResources().getColor(R.color.NightTitle_green));
		}

		mOldUiMapActionsListener = new OldUiVRMapUIActionsListener(this);

		// Each emitted settings key re-reads night mode. The activity is recreated only when night
		// mode differs from nightVision, and the field is updated first so a second key does not
		// trigger another recreate.
		registerSubscription(UserSettings.getInstance().getSettingsObservable()
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<String>() {
					@Override
					public void call(String key) {
						boolean nightMode = UserSettings.getInstance().isNightMode();
						if (nightMode != nightVision) {
							nightVision = UserSettings.getInstance().isNightMode();
							recreate(MainActivity.createIntent(MainActivity.this));
						}
					}
				}));

		// debounce lets a connectivity value through only after ten minutes with no further
		// change. If that value is "connected", the user's stored reviews are uploaded; the result
		// is ignored and errors are only printed.
		registerSubscription(VRApplication.getApp().getConnectivityObservable()
				.debounce(10, TimeUnit.MINUTES)
				.subscribe(new Action1<Boolean>() {
					@Override
					public void call(Boolean connected) {
						if (connected) {
							RoutesLocalService.getInstance().uploadReviews(
									UserIdentity.getInstance().getUserId())
									.subscribe(new Action1<Boolean>() {
										@Override
										public void call(Boolean aBoolean) {

										}
									}, new Action1<Throwable>() {
										@Override
										public void call(Throwable throwable) {
											throwable.printStackTrace();
										}
									});
						}
					}
				}));

		if (getIntent() != null) {
			// Sends the launch intent down the same path as onNewIntent after 500 ms. onNewIntent
			// returns early while the fragment manager has no fragments, so this delay gives the
			// pager time to attach its pages.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					onNewIntent(getIntent());
				}
			}, 500);
		}

		setTopBar(mTopBar);

		// Registers for keep-screen-on changes. onDestroy removes the listener again.
		VRScreenOnManager.getInstance().addListener(this);
	}

	/**
	 * Resets every tab's icon and colours its background: green for the selected tab, red for the
	 * Map tab while a track is recording or paused, and dark green otherwise. The selected colour
	 * wins, so a selected Map tab is green even during recording.
	 */
	private void updateTabUI(int selectedTab) {
		boolean isRecording = VRRecordTrackControllerKeeper.isRecordingOrPaused();
		for (int i = 0; i < mTabs.getTabCount(); i++) {
			mTabs.getTabAt(i).setIcon(mPagerAdapter.getPageIconResId(i));
			if (i == selectedTab) {
				((ViewGroup) mTabs.getChildAt(0)).getChildAt(i)
						.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryGreen));
			}
			else if (isRecording && Tab.values()[i].equals(Tab.Map)) {
				((ViewGroup) mTabs.getChildAt(0)).getChildAt(i)
						.setBackgroundColor(ContextCompat.getColor(this, android.support.wearable.R.color.red));
			}
			else {
				((ViewGroup) mTabs.getChildAt(0)).getChildAt(i)
						.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDarkGreen));
			}
		}
	}

	@Override
	public void onStart() {
		System.out.println("flotest: main: onStart()");
		super.onStart();
	}

	@Override
	protected void onPause() {
		System.out.println("flotest: main: onPause()");
		super.onPause();

		// Set before the map state is saved, so an intent handled from now on queues its dialogs
		// for onResume.
		isPaused = true;

		if ((getMainMap()!=null) && (getMainMap().getMapView()!=null)) {
			getMainMap().onPause();

			MapSettings mapSettings = MapSettings.getInstance();
			// Saves the map's scale, centre, visible bounds and scale factor into MapSettings, so
			// the view can be restored on the next launch.
			mapSettings.setSavedChosenMapScale(getMainMap().getMapView().getChosenScale());
			mapSettings.setSavedMapCenter(getMainMap().getMapView().getCenterCoordinate());
			mapSettings.setVisibleMapBounds(getMainMap().getMapView().getVisibleAreaAsCoordinate());
			mapSettings.setSavedMapScale(getMainMap().getMapView().getScaleFactor());

			Spanned copyright = getMainMap().getMapView().getMapCopyright();
			if (copyright != null) {
				mapSettings.setMapCopyright(copyright);
			}
		}
	}

	/**
	 * Returns with nothing done when there is no intent, no map (startup redirect), or no attached
	 * fragments yet. Otherwise MainMap turns the intent into a stream of tabs, and each tab
	 * emitted is handled on the main thread.
	 */
	@Override
	protected void onNewIntent(final Intent intent) {
		if (intent == null) {
			return;
		}

		if (mMainMap == null) {
			return;
		}

		if ((getSupportFragmentManager().getFragments() == null) ||
				(getSupportFragmentManager().getFragments().size()==0)) {
			return;
		}

		Observable<Tab> onConnectedObservable = mMainMap.handleIntent(intent);

		onConnectedObservable
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Tab>() {
			@Override
			public void call(Tab tab) {
				handleIntent(intent, tab);
			}
		});
	}


	/**
	 * Every attached tab fragment handles the intent first, whatever tab is chosen. The activity
	 * then switches tabs and acts on its own extras.
	 */
	private void handleIntent(Intent intent, Tab tab) {
		if (getTabFragment(Tab.Map) != null) {
			((MapTabFragment) getTabFragment(Tab.Map)).handleIntent(intent);
		}
		if (getTabFragment(Tab.Profile) != null) {
			((ProfileTabFragment) getTabFragment(Tab.Profile)).handleIntent(intent);
		}
		if (getTabFragment(Tab.Search) != null) {
			((SearchTabFragment) getTabFragment(Tab.Search)).handleIntent(intent);
		}
		if (getTabFragment(Tab.Misc) != null) {
			((MiscTabFragment) getTabFragment(Tab.Misc)).handleIntent(intent);
		}
		if (getTabFragment(Tab.Inspiration) != null) {
			((InspirationFragment) getTabFragment(Tab.Inspiration)).handleIntent(intent);
		}

		// An explicit "main_switch_tab" extra overrides the tab chosen by the map.
		Tab mainTab = handleMainIntent(intent);
		if (mainTab != null) {
			tab = mainTab;
		}
		if (tab != null) {
			int newTab = mPagerAdapter.getPosition(tab);
			int mapTab = mPagerAdapter.getPosition(Tab.Map);
			// Moving to any tab other than Map brings the tab bar back if it was hidden and clears
			// all map lock states.
			if (mapTab != newTab) {
				if (getTopBar() == TopBar.None) {
					setTopBar(TopBar.Tabs);
				}
				MapLockState.getInstance().clearAll();
			}

			mViewPager.setCurrentItem(newTab);
		}

		if (intent.hasExtra("main_activate_sub")) {
			SubscriptionModel subscription = (SubscriptionModel) intent.getSerializableExtra(
					"main_activate_sub");
			// While paused, the dialog is queued, and a later request of the same kind replaces
			// it. Otherwise it is shown right away.
			if (isPaused) {
				mRequestSubscriptionDialog = subscription;
			}
			else {
				showActivatedSubscription(subscription);
			}
		}
		if (intent.hasExtra("main_activate_product")) {
			PaywallEmbeddedModel.AbstractPurchaseModel product =
					(PaywallEmbeddedModel.AbstractPurchaseModel) intent.getSerializableExtra(
							"main_activate_product");
			if (isPaused) {
				mRequestProductDialog = product;
			}
			else {
				showActivatedProduct(product);
			}
		}
        // The maps prompt builds a paywall intent. The country-specific variant is used only when
        // "countryCode" is present; IntentBuilder.showMapsPrompt always adds it.
        if (intent.getBooleanExtra("maptab_show_maps_prompt", false)) {
			if (intent.hasExtra("fromExternalDeeplink")) {
				intent.getBooleanExtra("fromExternalDeeplink", false);
			}
			String deepLink = intent.getStringExtra("deepLink");
			Analytics.SourceAction action = (Analytics.SourceAction)intent.getSerializableExtra("action");

			Observable<Intent> obsIntent = null;
			if (intent.hasExtra("countryCode")) {
				int countryCode = intent.getIntExtra("countryCode", 0);
				// cache() lets the progress dialog and the subscriber below share one paywall
				// request instead of starting it twice.
				obsIntent = IntentHelper.getPaywallIntent(this, countryCode, action, deepLink).cache();
			}
			else {
				obsIntent = IntentHelper.getPaywallIntent(this, action, deepLink).cache();
			}

			MaterialProgressDialog.runAndShow(this, obsIntent, null, null);
			// A non-null result intent is started. Any error shows the unknown-error dialog.
			obsIntent
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new Action1<Intent>() {
						@Override
						public void call(Intent intent) {
							if (intent != null) {
								startActivity(intent);
							}
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							UnknownErrorDetailsDialog.show(MainActivity.this, throwable);
						}
					});
		}

		// The extra's value is the URL handed to the promo panel, which decides for itself whether
		// to show it.
		if (intent.hasExtra("main_show_promo_panel")) {
			String url = intent.getStringExtra("main_show_promo_panel");
			PromoPanelDialog.showIfNeeded(this, url, null);
		}
	}

	@Override
	protected void onDestroy() {
		System.out.println("flotest: main: onDestroy()");

		// Removes the listener added in onCreate and unregisters the map before super.onDestroy.
		VRScreenOnManager.getInstance().removeListener(this);

		if (getMainMap()!=null) {
			getMainMap().unregister();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		System.out.println("flotest: main: onResume()");
		super.onResume();

		// Cleared before the queued dialogs below are shown.
		isPaused = false;

		// Applies the current keep-screen-on flag, because it may have changed while the activity
		// was in the background.
		screenKeepOnReapply();

		tweakUi(getResources().getConfiguration());

		VRBuyMapTileManager.refreshCachedButtonsApiData();
		VRBuyMapTileManager.refreshCachedButtonsUi();

		getMainMap().onResume();

		// Shows a subscription or product dialog that was queued while paused, then clears it.
		if (mRequestSubscriptionDialog != null) {
			showActivatedSubscription(mRequestSubscriptionDialog);
			mRequestSubscriptionDialog = null;
		}

		if (mRequestProductDialog != null) {
			showActivatedProduct(mRequestProductDialog);
			mRequestProductDialog = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		tweakUi(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Sets the tab bar and its spacer to the same height, so content under the spacer lines up
	 * with the tabs. Below API 13, landscape (orientation 2) gives 36dp and portrait gives 40dp.
	 * Otherwise, screenHeightDp under 330 gives 36dp, under 550 gives 40dp, and anything else
	 * keeps 56dp. For example, a screen 400dp high gets 40dp.
	 */
	private void tweakUi (Configuration configuration)
	{
		int renderHeightDp = 56;
		if (Build.VERSION.SDK_INT < 13) {

			if (configuration.orientation == 2) { // Landscape
				renderHeightDp = 36;
			} else {
				renderHeightDp = 40;
			}

		} else {

			if (configuration.screenHeightDp < 330) {
				renderHeightDp = 36;
			} else if (configuration.screenHeightDp < 550) {
				renderHeightDp = 40;
			}
		}

		int renderHeight = ScreenUtils.dp(renderHeightDp);

		// Null checks allow this call before onCreate has found the views.
		if (mTabs != null) {
			ViewGroup.LayoutParams params = mTabs.getLayoutParams();
			params.height = renderHeight;
			mTabs.setLayoutParams(params);
		}

		if (mTabsSpacer != null) {
			ViewGroup.LayoutParams params = mTabsSpacer.getLayoutParams();
			params.height = renderHeight;
			mTabsSpacer.setLayoutParams(params);
		}
	}

	/**
	 * Returns the layout height set by tweakUi, in pixels.
	 */
	public int getTabBarHeight() {
		return mTabs.getLayoutParams().height;
	}

	/**
	 * Called by VRScreenOnManager and from onResume. Keep-screen-on is set on the pager view, so
	 * it applies while the pager is shown.
	 */
	@Override
	public void screenKeepOnReapply() {
		if (mViewPager!=null) {
			mViewPager.setKeepScreenOn(VRScreenOnManager.getInstance().keepScreenOn());
		}
	}

	/**
	 * Finds the fragment that FragmentPagerAdapter registered under its "android:switcher:<pager
	 * id>:<item id>" tag. The result is null if that page has not been created yet, so callers
	 * check for null.
	 */
	public Fragment getTabFragment(int position) {
		return getSupportFragmentManager().findFragmentByTag("android:switcher:" + mViewPager.getId() + ":" + mPagerAdapter.getItemId(position));
	}

	private Fragment getTabFragment(Tab tab) {
		return getTabFragment(mPagerAdapter.getPosition(tab));
	}

	/**
	 * Returns null when no "main_switch_tab" extra is present. Enum.valueOf throws if the name
	 * matches no Tab.
	 */
	private Tab handleMainIntent(Intent intent) {
		if (intent.hasExtra("main_switch_tab")) {
			return Enum.valueOf(Tab.class, intent.getStringExtra("main_switch_tab"));
		}

		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Only the toolbar's home button is handled here. Every other item returns false.
		if(id != android.R.id.home){
			return false;
		}

		// The Inspiration fragment may consume the press. If not, the base class back handling
		// runs directly, which skips this class's tab-based onBackPressed.
		InspirationFragment fragment = ((InspirationFragment)mPagerAdapter.getItem(Tab.Inspiration));
		if(fragment == null || !fragment.onBackPressed()){
			super.onBackPressed();
		}

		return true;
	}

	public OldUiVRMapUIActionsListener getOldUiMapActionsListener() {
		return mOldUiMapActionsListener;
	}

	public MainMap getMainMap() {
		return mMainMap;
	}

	/**
	 * Back goes through three steps: the current tab fragment may consume it; otherwise the pager
	 * returns to the Map tab; only on the Map tab does the app exit.
	 */
	@Override
	public void onBackPressed() {
		boolean ate = false;
		Fragment fragment = mPagerAdapter.getItem(mViewPager.getCurrentItem());
		if (fragment instanceof MainFragmentPagerAdapter.MainFragmentInterface) {
			ate = ((MainFragmentPagerAdapter.MainFragmentInterface) fragment).onBackPressed();
		}
		if (!ate && (mViewPager.getCurrentItem() != mPagerAdapter.getPosition(Tab.Map))) {
			ate = true;
			mViewPager.setCurrentItem(mPagerAdapter.getPosition(Tab.Map));
		}
		if (!ate) {
			// If an exit confirmation is shown, cleanup and finish run from its callback. If
			// showIfNecessary returns false, no dialog was shown and the app exits right away.
			if (!AskForAppExitDialog.showIfNecessary(this, new Runnable() {
				@Override
				public void run() {
					cleanupForExit();
					MainActivity.this.finish();
				}
			})) {
				cleanupForExit();
				finish();
			}
		}
	}

	public Toolbar getToolbar() {
		return mToolbar;
	}

	/**
	 * Before the views exist, the value is only stored. A repeated value is ignored. Switching
	 * between Tabs and None fades the tab bar, and the spacer update and observable emission then
	 * happen when the animation ends.
	 */
	public void setTopBar(TopBar topBar) {
		if ((mToolbar == null) || (mTabsSpacer == null) || (mTabs == null)) {
			mTopBar = topBar;
			return;
		}

		if (mTopBar == topBar) {
			return;
		}

		boolean animate = false;
		if ((mTopBar == TopBar.Tabs && topBar == TopBar.None) ||
			(mTopBar == TopBar.None && topBar == TopBar.Tabs)) {
			animate = true;
			// Must run before mTopBar is reassigned below, because showTabBar compares the
			// requested state with the old mTopBar.
			showTabBar(topBar == TopBar.Tabs);
		}

		InspirationFragment inspFragment = (InspirationFragment) getTabFragment(Tab.Inspiration);

		// The toolbar is visible only in the Toolbar state. In that state the Inspiration search
		// bar is hidden; in the other states it is shown.
		if (topBar == TopBar.Toolbar) {
			getToolbar().setVisibility(View.VISIBLE);

			if (inspFragment != null) {
				inspFragment.showSearchBar(false);
			}
		}
		else {
			getToolbar().setVisibility(View.GONE);

			if (inspFragment != null) {
				inspFragment.showSearchBar(true);
			}
		}
		// The top shadow shows whenever any bar is present.
		findViewById(R.id.shadow_top).setVisibility(topBar == TopBar.None ? View.GONE : View.VISIBLE);

		if (!animate) {
			mTabsSpacer.setVisibility(topBar == TopBar.None ? View.GONE : View.VISIBLE);
		}

		// Assigned before the animation ends, so the emission from the animation listener carries
		// the new state.
		mTopBar = topBar;

		if (!animate) {
			mTopbarObservable.onNext(mTopBar);
		}
	}

	public TopBar getTopBar() {
		return mTopBar;
	}

	/**
	 * Exposes the subject as a read-only Observable, so callers can subscribe but cannot emit.
	 */
	public Observable<TopBar> getTopbarObservable() {
		return mTopbarObservable.asObservable();
	}

	/**
	 * Writes the extras that handleIntent reads. Each method returns the same intent it was given,
	 * so calls can be chained.
	 */
	public static class IntentBuilder {
		public static Intent switchTab(Intent intent, Tab tab) {
			intent.putExtra("main_switch_tab", tab.name());
			return intent;
		}

		public static Intent activateSub(Intent intent, SubscriptionModel subscription) {
			intent.putExtra("main_activate_sub", subscription);
			return intent;
		}

		public static Intent activateProduct(Intent intent, PaywallEmbeddedModel.AbstractPurchaseModel product) {
			intent.putExtra("main_activate_product", product);
			return intent;
		}

		/**
		 * Always stores countryCode, so handleIntent takes the country-specific paywall path for
		 * intents built here.
		 */
		public static Intent showMapsPrompt(Intent intent, int countryCode,
											Analytics.SourceAction action,
											String deepLink, boolean fromExternalDeeplink) {
			intent.putExtra("maptab_show_maps_prompt", true);
			intent.putExtra("countryCode", countryCode);
			intent.putExtra("action", action);
			intent.putExtra("fromExternalDeeplink", fromExternalDeeplink);
			intent.putExtra("deepLink", deepLink);
			return intent;
		}

		public static Intent showPromoPanelDialog(Intent intent, String deepLink) {
			intent.putExtra("main_show_promo_panel", deepLink);
			return intent;
		}
	}

	/**
	 * Fade-in makes the tabs visible at once and shows the spacer after 200 ms. Fade-out hides the
	 * spacer at once and the tabs after 200 ms. Each path emits the top-bar state when its
	 * animation ends. No animation runs if the old state already matches the request.
	 */
	private void showTabBar(boolean show) {
		if (show && mTopBar != TopBar.Tabs) {
			getTabs().setVisibility(View.VISIBLE);
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					mTabsSpacer.setVisibility(View.VISIBLE);
					mTopbarObservable.onNext(mTopBar);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			getTabs().startAnimation(anim);
		}
		else if (!show && mTopBar == TopBar.Tabs) {
			mTabsSpacer.setVisibility(View.GONE);
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(200);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					getTabs().setVisibility(View.GONE);
					mTopbarObservable.onNext(mTopBar);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			getTabs().startAnimation(anim);
		}
	}

	private TabLayout getTabs() {
		return mTabs;
	}

	/**
	 * Prompts for a rating at most once per process, and only when the rating logic allows it this
	 * session and Wi-Fi is connected. The static flag is set before the dialog opens.
	 */
	private void promptForRating() {
		// Are we doing this this session?
		if (!VRRatingPrompt.getDoPromptUser() ) {
			return;
		}

		// Only prompt when on wifi
		if (!MiscUtils.isWiFiConnected(this)) {
			return;
		}

		// Only run this function once
		if (MainActivity.sPrompteduserOnce) {
			return;
		}

		// OK, we're good to go
		MainActivity.sPrompteduserOnce = true;

		RatingPromptDialog.show(this);
	}

	/**
	 * Called only on exit, from onBackPressed. It finishes any running map wizard, clears
	 * recording and buddy-beacon settings, disconnects GPS, stops buddy reporting and background
	 * services, marks the application uninitialised, clears height data, and tells a connected
	 * wearable client that the app is closing.
	 */
	private void cleanupForExit() {
		VRMapPromptViewMgr.finishRunningWizard();

		UserSettings.getInstance().setRecordingATrack(false);

		UserSettings.getInstance().setBuddyBeaconReportingActive(false);
		// Passing true leaves periodic reporting to the explicit BuddyManager calls that follow.
		disconnectGPS(true);
		BuddyManager.getInstance().setPeriodicPositionReporting(false);
		BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);

		VRApplication.getApp().killBackgroundServicesAndStopRecording();
		VRApplication vrApplication = (VRApplication) getApplicationContext();
		if (vrApplication != null)
		{
			vrApplication.setInitialised(false);
			vrApplication.getGPSHolder().onExit();
		}

		HeightProvider.getInstance().clear();

		VRGoogleApiClient vrGoogleApiClient = VRApplication.getVRGoogleApiClient();
		if (vrGoogleApiClient != null) {
			// Sends "/kill_app" with a one-byte payload, then the current notification state, to
			// the wearable client.
			vrGoogleApiClient.sendMessage("/kill_app", new byte[]{1});
			vrGoogleApiClient.sendNotificationState();
		}
	}

	/**
	 * Both activation dialogs use the fragment tag "trailDialog".
	 */
	private void showActivatedSubscription(SubscriptionModel model) {
		SubscriptionActivatedDialog dialog = SubscriptionActivatedDialog.newInstance(model);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		dialog.show(ft, "trailDialog");
	}

	private void showActivatedProduct(PaywallEmbeddedModel.AbstractPurchaseModel model) {
		PaywallActivatedDialog dialog = PaywallActivatedDialog.newInstance(model);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		dialog.show(ft, "trailDialog");
	}

	/**
	 * The map view is told the GPS is gone, any track recording is stopped, and navigation stops.
	 * Buddy position reporting is turned off only when keepBuddyBeaconStateAlive is false. The GPS
	 * holder is asked to disconnect last.
	 */
	protected void disconnectGPS(boolean keepBuddyBeaconStateAlive) {
		VRMapView vrMapView = getMainMap().getMapView();
		if (vrMapView != null) {
			vrMapView.onGPSDisconnected();
		}
		VRRecordTrackController controller = VRRecordTrackControllerKeeper.getInstance(this);
		if (controller != null) {
			controller.stopRecording();
		}
		NavigatorController.getInstance().stop();

		if (!keepBuddyBeaconStateAlive) {
			BuddyManager.getInstance().setPeriodicPositionReporting(false);
		}

		VRApplication.getApp().getGPSHolder().requestDisconnect();
	}
}
