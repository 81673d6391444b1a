/*
 * Shows a details screen for one map object, either a point of interest, a buddy, a map annotation
 * or a route waypoint, chosen by the "type" argument. onCreateView inflates the layout once and
 * starts the matching loader. Each loader subscribes to an Rx observable whose results arrive on
 * the main thread; every non-null result is stored in mObject and passed to onObjectLoaded, while
 * a null result finishes the hosting activity. onObjectLoaded sets the title, builds the pager on
 * its first call or notifies the first tab on later calls, draws the map header, and invalidates
 * the options menu. The menu's visibility and its actions are then driven by the current mObject
 * through VRObjectEditor checks.
 */
package com.normetia.viewranger.ui.point_details;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.labels.LabelProvider;
import com.normetia.viewranger.map.MapView;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.map_new.utils.MapShowObjectsUtils;
import com.normetia.viewranger.overlay.RoutesPersistenceController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRMapAnnotation;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.overlay.VRUserMarkerPoint;
import com.normetia.viewranger.overlay.storage.POIStorage;
import com.normetia.viewranger.sync.SyncManager;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.frag_with_header.FragmentWithHeader;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.misc.GpxImportExportDialogs;
import com.normetia.viewranger.ui.main.tabs.search.coordinates.CoordinateEntryFragment;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.BuddyBeaconUtils;
import com.normetia.viewranger.utils.SyncUtils;

import org.apache.commons.lang3.StringUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * mView, mStickyView, mStickyPreview and the header sizing calls are not declared here, so they
 * come from FragmentWithHeader. getTabFragment and getFragmentCount override its hooks so it can
 * reach the pager pages.
 */
public class PointDetailsFragment extends FragmentWithHeader {

  private Toolbar mToolbar;

  /**
   * Holds the "type" argument: "poi", "buddy", "mapannotation" or "routewp". A null or unknown
   * value starts no loader, so mObject stays null and the menu falls through to the superclass.
   */
  private String mObjectType = null;
  /**
   * Stays null until the first loader result arrives. After that, every loader callback replaces
   * it, and the menu handlers read it at call time.
   */
  private VRBaseObject mObject = null;

  private ViewPager mViewPager;
  /**
   * Created lazily together with mViewPager on the first onObjectLoaded call. Both are null before
   * that, which is how onObjectLoaded tells a first load from an update.
   */
  PointDetailsPagerAdapter mPagerAdapter;

  /**
   * Looks up the same R.id.map view that is stored as mStickyPreview. It is kept under this type
   * so the map-header calls can use it.
   */
  private MapView mapView;


  /**
   * The bundle must be set, because onCreateView reads getArguments() without a null check. It
   * must carry "type" plus the id keys for that type, such as "poiId" or "routeId" and "wpIndex".
   */
  public static PointDetailsFragment newInstance(Bundle arguments) {
    PointDetailsFragment details = new PointDetailsFragment();
    details.setArguments(arguments);
    return details;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this call Android never invokes onCreateOptionsMenu or onPrepareOptionsMenu for this
    // fragment.
    setHasOptionsMenu(true);
  }

  /**
   * When the "popup" argument is true, the header has zero height, the sticky header is gone and
   * the toolbar is hidden. The argument defaults to false.
   */
  private boolean mPopupLayout = false;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // mView is cached for the fragment's lifetime, so inflation and the loaders run only once. A
    // later view recreation reuses the same tree instead of reloading.
    if (mView == null) {
      mView = inflater.inflate(R.layout.fragment_pointdetails, container, false);

      mToolbar = mView.findViewById(R.id.toolbar);
      mStickyView = mView.findViewById(R.id.sticky_header);
      mStickyPreview = mView.findViewById(R.id.map);

      mPopupLayout = getArguments().getBoolean("popup", false);
      if (!mPopupLayout) {
        setHeaderSizeResource(R.dimen.localroute_header_placeholder_height, R.dimen.localroute_header_image_height);
      } else {
        setHeaderSize(0, 0);
        mStickyView.setVisibility(View.GONE);
      }

      ((BaseActivity) getActivity()).setSupportActionBar(mToolbar);
      ((BaseActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      ((BaseActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);

      mObjectType = getArguments().getString("type");
      if(mObjectType != null) {
        switch (mObjectType) {
          case "poi":
            // Bundle.getInt returns 0 when the key is absent, so a missing id loads id 0 rather
            // than failing.
            loadPoi(getArguments().getInt("poiId"));
            break;
          case "buddy":
            loadBuddy(getArguments().getInt("buddyId"));
            break;
          case "mapannotation":
            loadMapAnnotation(getArguments().getString("serverId"), getArguments().getString("tileName"));
            break;
          case "routewp":
            loadRouteWaypoint(getArguments().getInt("routeId"), getArguments().getInt("wpIndex"));
            break;
        }
      }
      // Assigned after the loaders start. Their results go through observeOn(mainThread), which
      // posts to the main looper, so onObjectLoaded runs only after this method has returned and
      // mapView is already set.
      mapView = mView.findViewById(R.id.map);
      if (mPopupLayout) {
        mToolbar.setVisibility(View.GONE);
      }
    } else {
      // A View can have only one parent. The cached view is detached from the new container and
      // from any previous parent before it is returned, so the framework can attach it again
      // without an IllegalStateException.
      if (container != null)
        container.removeView(mView);
      if (mView.getParent() != null)
        ((ViewGroup) mView.getParent()).removeView(mView);
    }

    return mView;
  }

  /**
   * Merges the one-shot load with the storage-wide change stream, so the first emission fills the
   * page and later edits to this POI refresh it. The subscription is handed to the hosting
   * BaseActivity.
   */
  private void loadPoi(final int poiId) {

    if (getActivity() == null || getActivity().isFinishing()) return;

    Subscription loadSubs = POIStorage.getInstance().loadPoi(poiId)
      .mergeWith(
        POIStorage.getInstance().getPoiChangedObservable().filter(
          new Func1<VRUserMarkerPoint, Boolean>() {
            @Override
            public Boolean call(VRUserMarkerPoint point) {
              // Only changes for this id pass. With poiId 42, a change to POI 17 is dropped, and
              // null points are rejected here, so only the initial load can deliver null.
              if (point != null && point.getPOIID() == poiId) {
                return true;
              } else {
                return false;
              }
            }
          }))
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<VRUserMarkerPoint>() {
        @Override
        public void call(VRUserMarkerPoint point) {
          // A null point means the POI could not be loaded, so the whole details activity closes
          // rather than showing an empty page.
          if (point == null) {
            Activity activity = getActivity();
            if (activity != null) activity.finish();
          } else {
            mObject = point;
            onObjectLoaded(mObject.getName());
          }
        }
      });

      ((BaseActivity)getActivity()).registerSubscription(loadSubs);
  }

  /**
   * Uses the same load-plus-change-stream pattern for routes, then maps each route to the waypoint
   * at pointIndex. The page therefore follows edits to the parent route.
   */
  private void loadRouteWaypoint(final int routeId, final int pointIndex) {
    if (getActivity() == null || getActivity().isFinishing()) return;

    Subscription loadSubs = RoutesPersistenceController.loadRoute(routeId)
      .mergeWith(
        VRObjectPersistenceController.getObjectPersistenceController().getRouteChangedObservable().filter(
          new Func1<VRRoute, Boolean>() {
            @Override
            public Boolean call(VRRoute route) {
              // Routes are matched on getPOIID against routeId, and null routes from the change
              // stream are filtered out.
              if (route != null && route.getPOIID() == routeId) {
                return true;
              } else {
                return false;
              }
            }
          }))
      .map(new Func1<VRRoute, VRUserMarkerPoint>() {
        @Override
        public VRUserMarkerPoint call(VRRoute route) {
          // A null route from the initial load becomes a null point, which the subscriber turns
          // into finishing the activity.
          if (route == null) return null;

          return route.getWaypoint(pointIndex);
        }
      })
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<VRUserMarkerPoint>() {
        @Override
        public void call(VRUserMarkerPoint point) {
          if (point == null) {
            Activity activity = getActivity();
            if (activity != null) activity.finish();
          } else {
            mObject = point;
            // The toolbar title is the parent route's name, not the waypoint's own name.
            onObjectLoaded(mObject.getRoute().getName());

          }
        }
      });
    ((BaseActivity)getActivity()).registerSubscription(loadSubs);
  }

  /**
   * Looks the buddy up once. Later updates come from the buddy's own modification observable,
   * which is subscribed only after the buddy is found. The outer subscription is not registered
   * with the activity.
   */
  private void loadBuddy(final int buddyId) {
    if (getActivity() == null || getActivity().isFinishing()) return;

    BuddyManager.getInstance().getBuddyById(buddyId)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<VRBuddy>() {
        @Override
        public void call(final VRBuddy buddy) {
          if (buddy == null) {
            Activity activity = getActivity();
            if (activity != null) {
              activity.finish();
            }
          } else {
            mObject = buddy;

            // process buddy object changes
            Subscription modSubs = buddy.getModificationObservable().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
              @Override
              public void call(Object o) {
                // Uses the current mObject name, so each modification event retitles the page and
                // refreshes the first tab through onObjectLoaded.
                if (mObject != null) {
                  onObjectLoaded(mObject.getName());
                }
              }
            });
            ((BaseActivity) getActivity()).registerSubscription(modSubs);

            onObjectLoaded(buddy.getName());

            // When the last-modified time is zero, BuddyManager is asked to update this buddy
            // immediately instead of waiting.
            if (buddy.getLastModifiedTime() == 0) {
              BuddyManager.getInstance().updateBuddyNow(buddy);
            }
          }
        }
      });
  }

  /**
   * A single lookup by tile name and server id with no change stream, so the page is filled once.
   * Unlike the other loaders, it does not check the activity state before subscribing.
   */
  private void loadMapAnnotation(final String serverId, final String tileName) {
    LabelProvider.getInstance().getSingleItem(tileName, serverId, null)
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Action1<VRMapAnnotation>() {
            @Override
            public void call(VRMapAnnotation annotation) {
              if (annotation == null) {
                Activity activity = getActivity();
                if (activity != null) {
                  activity.finish();
                }
              } else {
                mObject = annotation;
                onObjectLoaded(annotation.getName());
              }
            }
          });
  }

  /**
   * Shared by all loaders and by buddy modification events, and it may run many times. Only the
   * first call builds the pager; later calls just retitle the page, notify the first tab and
   * redraw the map.
   */
  private void onObjectLoaded(String title) {
    if (getActivity() == null || getActivity().isFinishing()) return;

    // title text
    TextView titleView = mView.findViewById(R.id.toolbar_title);
    titleView.setText(title);

    // update pages
    if (mViewPager != null && mPagerAdapter != null) {

      // Only the tab at position 0 is told about updates. getTabFragment returns null if that page
      // has not been created yet, in which case no instanceof test matches.
      Fragment fragment = getTabFragment(0);

      if (fragment instanceof PointDetailsPoiFragment) {
        ((PointDetailsPoiFragment) fragment).onObjectUpdated();
      }
      if (fragment instanceof PointDetailsRouteWpFragment) {
        ((PointDetailsRouteWpFragment) fragment).onObjectUpdated();
      }
      if (fragment instanceof PointDetailsBuddyFragment) {
        ((PointDetailsBuddyFragment) fragment).onObjectUpdated();
      }
      if (fragment instanceof PointDetailsMapAnnotationFragment) {
        ((PointDetailsMapAnnotationFragment) fragment).onObjectUpdated();
      }
    } else {
      // The pager adapter receives the same arguments bundle, so it can choose pages for the
      // object type. Setting the offscreen limit to the page count keeps every page alive while
      // swiping.
      mPagerAdapter = new PointDetailsPagerAdapter(getActivity(), getChildFragmentManager(), getArguments());

      mViewPager = mView.findViewById(R.id.viewpager);
      mViewPager.setAdapter(mPagerAdapter);
      mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
    }

    // update map header
    if (mapView != null) {
      // The map is fitted to a square whose side equals the smallest screen dimension. The result
      // callback runs on the main thread.
      MapShowObjectsUtils.showMapForObject(mapView, mObject, ScreenUtils.getSmallestSize(), ScreenUtils.getSmallestSize(), null, false)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<Boolean>() {
          @Override
          public void call(Boolean aBoolean) {
            // The legend is shown only when the current tile provider is an OnlineTileProvider.
            // Both the drawer and the provider are checked for null first.
            if (mapView.getMapDrawer() != null && mapView.getMapDrawer().getTileProvider() != null) {
              mapView.setLegendEnabled(mapView.getMapDrawer().getTileProvider() instanceof OnlineTileProvider);
              mapView.invalidate();
            }

            if (getContext() != null && mapView.getMapDrawer() != null && mapView.getMapDrawer().getCopyright() != null
                && StringUtils.containsIgnoreCase(mapView.getMapDrawer().getCopyright(), "mapbox")) {
              mapView.setAttributionEnabled(true);
              mapView.setAttributionDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mapbox_logo_icon_png));
            }
          }
        });


        // A relayout and refresh are forced one second (1000 ms) after each load, in addition to
        // the showMapForObject callback.
        mapView.postDelayed(new Runnable() {
          @Override
          public void run() {
            mapView.requestLayout();
            mapView.refresh(false);
          }
        }, 1000);
    }

    // Menu visibility depends on mObject, so the menu is rebuilt through onPrepareOptionsMenu
    // after every load.
    getActivity().supportInvalidateOptionsMenu();
  }

  /**
   * Rebuilds the tag that FragmentPagerAdapter gives its pages,
   * "android:switcher:<pagerId>:<itemId>"; with pager id 123 and item id 0 it is
   * "android:switcher:123:0". It needs mViewPager and mPagerAdapter, so it is only valid after the
   * first load.
   */
  @Override
  public Fragment getTabFragment(int position) {
    return getChildFragmentManager()
      .findFragmentByTag("android:switcher:" + mViewPager.getId() + ":"
        + mPagerAdapter.getItemId(position));
  }

  @Override
  public int getFragmentCount() {
    // Valid only after the first load, since mPagerAdapter is null before that.
    return mPagerAdapter.getCount();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
    menuInflater.inflate(R.menu.vr_menu_opt_objectdetails, menu);
    super.onCreateOptionsMenu(menu, menuInflater);
  }

  /**
   * Leaves the inflated defaults untouched until an object exists. After that, each item's
   * visibility is recomputed from mObject.
   */
  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    final MenuItem editItem = menu.findItem(R.id.vr_menu_opt_objectdetails_sub_edit);
    if (mObject == null) {
      super.onPrepareOptionsMenu(menu);
      return;
    }

    // Both edit items are shown only when the type value is not 10 and VRObjectEditor.canEdit
    // allows the object.
    boolean bObjectActionAllowed = false;
    if (editItem != null) {
      bObjectActionAllowed = false;
      if (mObject == null || mObject.getTypeValue() == 10) {
        bObjectActionAllowed = false;
      } else {
        if (VRObjectEditor.canEdit(mObject)) {
          bObjectActionAllowed = true;
        } else {
          bObjectActionAllowed = false;
        }
      }
      editItem.setVisible(bObjectActionAllowed);
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_editdetails);
      if (item != null) {
        bObjectActionAllowed = false;
        if (mObject == null || mObject.getTypeValue() == 10) {
          bObjectActionAllowed = false;
        } else {
          if (VRObjectEditor.canEdit(mObject)) {
            bObjectActionAllowed = true;
          } else {
            bObjectActionAllowed = false;
          }
        }
        item.setVisible(bObjectActionAllowed);
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_hide);
      if (item != null) {
        item.setVisible(VRObjectEditor.canHide(mObject));
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_show);
      if (item != null) {
        item.setVisible(VRObjectEditor.canShow(mObject));
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_navigateto);
      if (item != null) {
        item.setVisible(false);
        item.setVisible(VRObjectEditor.canNavigateTo(mObject));
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_delete);
      if (item != null) {
        item.setVisible(VRObjectEditor.canDelete(mObject));
      }
    }

    {
      // Locate-now is offered only for buddies. onOptionsItemSelected relies on this when it casts
      // to VRBuddy.
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_locate_buddy_now);
      if (item != null) {
        // type value 11 is a buddy beacon
        boolean isBuddy = mObject.getTypeValue() == 11;
        item.setVisible(isBuddy);
      }
    }

    {
      // Move point, reverse route, route from track, remove spikes and the show/hide all tracks
      // items are always hidden on this screen.
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_movepoint);
      if (item != null) {
        item.setVisible(false);
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_manuallocation);
      if (item != null) {
        boolean allowed = VRObjectEditor.canSetPosition(mObject);
        item.setVisible(allowed);
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_reverseroute);
      if (item != null) {
        boolean isroute = false;
          item.setVisible(isroute);
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_routefromtrack);
      if (item != null) {
        boolean istrack = false;
        item.setVisible(istrack);
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_removespikes);
      if (item != null) {
        item.setVisible(false);
      }
    }

    {
      // The false argument is passed straight to VRObjectEditor.canExportObject together with the
      // object.
      MenuItem item = menu.findItem(R.id.vr_menu_opt_organizer_export);
      if (item != null) {
        item.setVisible(VRObjectEditor.canExportObject(mObject, false));
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_ctx_organizer_object_upload);
      if (item != null) {
        item.setVisible(VRObjectEditor.canUpload(mObject));
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_ctx_organizer_object_reupload);
      if (item != null) {
        item.setVisible(VRObjectEditor.canReUpload(mObject));
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_ctx_organizer_object_redownload);
      if (item != null) {
        item.setVisible(VRObjectEditor.canReDownload(mObject));
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_ctx_organizer_show_alltracks);
      if (item != null) {
        item.setVisible(false);
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_ctx_organizer_hide_alltracks);
      if (item != null) {
        item.setVisible(false);
      }
    }

    {
      MenuItem item = menu.findItem(R.id.vr_menu_opt_objectdetails_showonmap);
      if (item != null) {
        item.setVisible(VRObjectEditor.canGotoOnMap(mObject));
      }
    }

    super.onPrepareOptionsMenu(menu);
  }

  /**
   * mObject and the activity are copied into finals, so the dialog and result callbacks act on the
   * object that was current when the item was tapped.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final VRBaseObject geoObject = mObject;
    final Activity activity = getActivity();

    if (geoObject == null) {
      return super.onOptionsItemSelected(item);
    }

    boolean handled = false;
    if (item.getItemId() == R.id.vr_menu_opt_objectdetails_editdetails) {
      handled = true;
      if (VRObjectEditor.canEdit(geoObject)) {
        Intent intent = VRIntentBuilder.getEditIntent(activity, geoObject, false);
        ((BaseActivity)activity).startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
          @Override
          public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            refreshObjectViews();
            return true;
          }
        });
      }
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_show) {
      if (VRObjectEditor.canShow(geoObject)) {
        // Unhiding is saved at once through the persistence controller. For user marker points, a
        // module sync is also started.
        geoObject.setHidden(false);
        VRObjectPersistenceController.getObjectPersistenceController().saveObject(
          geoObject);

        if (geoObject instanceof VRUserMarkerPoint) {
          SyncManager.syncModules(false, 2);
        }
        refreshObjectViews();
      }
      handled = true;
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_hide) {
      if (VRObjectEditor.canHide(geoObject)) {
        geoObject.setHidden(true);
        VRObjectPersistenceController.getObjectPersistenceController().saveObject(
          geoObject);

        if (geoObject instanceof VRUserMarkerPoint) {
          SyncManager.syncModules(false, 2);
        }
        refreshObjectViews();
      }
      handled = true;
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_delete) {
      handled = true;
      // The dialog receives the object and a callback; the callback sets RESULT_OK and closes the
      // details activity.
      DeleteBaseObjectDialog.show(activity, geoObject, new Runnable() {
        @Override
        public void run() {
          activity.setResult(Activity.RESULT_OK);
          activity.finish();
        }
      });
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_showonmap) {
      handled = true;
      // Opens MainActivity on its Map tab with the object selected. The navigate action below
      // builds the same intent but asks for navigation instead.
      Intent intent = MainActivity.createIntent(activity);
      MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
      MainMap.IntentBuilder.select(intent, geoObject);
      activity.startActivity(intent);
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_navigateto) {
      handled = true;
      Intent intent = MainActivity.createIntent(activity);
      MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
      MainMap.IntentBuilder.navigateTo(intent, geoObject);
      activity.startActivity(intent);
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_locate_buddy_now) {
      // The cast holds because the menu shows this item only when the type value is 11.
      BuddyBeaconUtils.pollBuddy(activity, (VRBuddy) geoObject, null, false, false, true);
      handled = true;
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_movepoint) {
      handled = true;
    } else if (item.getItemId() == R.id.vr_menu_opt_objectdetails_manuallocation) {
      handled = true;

      showManualLocation();
    } else if (item.getItemId() == R.id.vr_menu_opt_organizer_export) {
      handled = true;
      GpxImportExportDialogs dialogs = new GpxImportExportDialogs(activity);
      // Before KitKat, the user picks an export file name; from KitKat on, the object is offered
      // for export to the downloads folder.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        dialogs.showExportFilenameDialog(geoObject);
      } else {
        dialogs.showDownloadsFolder(geoObject, false);
      }
    } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_upload || item.getItemId() == R.id.vr_menu_ctx_organizer_object_reupload) {
      // Upload and re-upload share one action. The runnable reads mObject when it runs, not the
      // geoObject snapshot, so it uploads whatever object is current at that moment.
      FeatureNeedsLoginDialog.showOrRun(activity, 0,  new Runnable() {
        @Override
        public void run() {
          SyncUtils.upload(activity, mObject);
        }
      });
    } else if (item.getItemId() == R.id.vr_menu_ctx_organizer_object_redownload) {
      SyncUtils.downloadAgain(activity, geoObject);
    }

    // Unmatched items go to the superclass, which handles things such as the up arrow.
    if (handled) {
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  private void refreshObjectViews() {
  }

  /**
   * Lets the user type coordinates and moves the object there. Only user marker points (type value
   * 7) that still pass canSetPosition are moved.
   */
  private void showManualLocation() {
    final VRBaseObject trgt = mObject;
    if(trgt  == null) return;

    final Activity activity = getActivity();

    if (activity == null || activity.isFinishing()) return;

    if(trgt == null)
      return;

    // The coordinate dialog opens pre-filled with the object's current centre, and its result is
    // delivered on the main thread.
    CoordinateEntryFragment.newInstance().showAsDialog(activity, trgt.getCenterPoint()).observeOn(AndroidSchedulers.mainThread())
      .subscribe(new Action1<VRIntegerPoint>() {
        @Override
        public void call(VRIntegerPoint vrIntegerPoint) {
          // The centre is read again when the result arrives, and the object is moved by the
          // difference. With centre (1000, 2000) and entry (1500, 1800), it is moved by (500,
          // -200).
          VRIntegerPoint centerPoint = trgt.getCenterPoint();

          // type value 7 is a user marker point
          if (trgt.getTypeValue() == 7) {
            VRUserMarkerPoint geoObjectPoint = (VRUserMarkerPoint) trgt;

            // Permission is checked again at result time, because the object may have changed
            // while the dialog was open.
            if (!VRObjectEditor.canSetPosition(geoObjectPoint)) return;

            // The stored original position is cleared before the move.
            trgt.clearPositionOriginal();

            VRObjectEditor.moveObjectBy(geoObjectPoint, VRIntegerPoint.subtract(vrIntegerPoint, centerPoint), true);
          } else {
            return;
          }
        }
      });

  }
}
