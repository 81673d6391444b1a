/*
 * Shows details for one locally stored route, hosted in a RouteDetailsLocalFragment, and builds
 * the options menu that acts on it. onCreate reads the route id from the intent, reuses or adds
 * the fragment, and starts async lookups: whether the route is on a wearable, whether the current
 * online map can save a region, and the current user. The results land in fields that
 * onPrepareOptionsMenu reads each time it rebuilds the menu from the fragment's route.
 * onOptionsItemSelected matches numeric item ids against those used when building the menu. The
 * download-map item chains a map lookup into a queued download task shown in a progress dialog.
 */
package com.normetia.viewranger.ui.route_details_local;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;
import com.normetia.rxrunner.TaskQueue;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map.somr.SOMRUtils;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.DebugSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.tasks.SOMRDownloadTask;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.available_route.AvailableRouteDetailsActivity;
import com.normetia.viewranger.ui.available_route.AvailableRouteReviewsActivity;
import com.normetia.viewranger.ui.available_route.review.EndTrackAndReviewActivity;
import com.normetia.viewranger.ui.available_route.review.RouteReviewActivity;
import com.normetia.viewranger.ui.dialog.DeleteBaseObjectDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.dialog.TaskRunnerProgressDialog;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.flyover.FlyoverUtils;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.main.tabs.misc.GpxImportExportDialogs;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.ui.utils.ActivityNavUtils;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.SnackBarCompat;
import com.normetia.viewranger.utils.SyncUtils;
import com.normetia.viewranger.wearable.WearDevices;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Activity for displaying route details.
 */
public class RouteDetailsLocalActivity extends BaseActivity {

    static {
        // Runs once when the class loads and affects AppCompat for the whole process, letting
        // vector drawable resources be used in views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Filled from getMe's emissions; because the error callback ignores failures, it stays null if
     * none arrives.
     */
    private User mMe;
    /**
     * Read from the "routeId" extra; it is 0 when the extra is absent.
     */
    private int routeId;
    /**
     * Set by detectIfWeOfferDownloadMap and read only when the menu is next prepared.
     */
    private boolean mShowDownloadMapOption = false;
    private RouteDetailsLocalFragment mFragment;

    /**
     * Set on the main thread by refreshRouteAvailable; it decides whether the delete-from-watch
     * item is offered.
     */
    private boolean isRouteOnWatch;

    /**
     * The boolean is stored under "hasRouteImage", which onCreate reads with a default of true.
     */
    public static Intent createIntent(Context context, int routeId, boolean routeask) {
        Intent intent = new Intent(context, RouteDetailsLocalActivity.class);
        intent.putExtra("routeId", routeId);
        intent.putExtra("hasRouteImage", routeask);
        return intent;
    }

    public static Intent createIntent(Context context, VRRoute route){
        // Uses the route's POI id as the route id and always reports that the route has an image.
        return createIntent(context, route.getPOIID(), true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so the layout is inflated under the
        // chosen theme.
        super.setTheme(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_route_details_local);

        routeId = getIntent().getIntExtra("routeId", 0);

        // A fragment restored into R.id.content is reused; otherwise a fresh one is added.
        mFragment = (RouteDetailsLocalFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        // Adding only when none was found avoids stacking a second fragment on top of the one the
        // framework restores after recreation.
        if(mFragment == null){
            mFragment = RouteDetailsLocalFragment.newInstance(routeId, getIntent().getBooleanExtra("hasRouteImage", true));
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content, mFragment);
            transaction.commit();
        }

        refreshRouteAvailable();

        detectIfWeOfferDownloadMap();

        UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                .subscribe(new Action1<User>() {
                    @Override
                    public void call(User user) {
                        mMe = user;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    public void refreshRouteAvailable(){
        // The watch is queried by base object id, so the POI id is converted first; invalidating
        // the menu afterwards makes onPrepareOptionsMenu add or drop item 11.
        WearDevices.getInstance().isRouteOnAnyDevice(VRRoute.getBaseObjectIdFromPoiId(routeId)).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                RouteDetailsLocalActivity.this.isRouteOnWatch = aBoolean;
                supportInvalidateOptionsMenu();
            }
        });
    }

    private void detectIfWeOfferDownloadMap() {

        if (!VRApplication.getApp().getMapController().isUsingHybridMapLayer()) {
            VRApplication.getApp().getMapController().isUsingOnlineMapLayer();
        }

        VRApplication.getApp().getMapController().getAvailableMapsOfCurrentOnlineOrHybridMap()
                .subscribe(new Action1<List<OnlineMapInfo>>() {
                    @Override
                    public void call(List<OnlineMapInfo> mapSources) {

                        // A null list means there is nothing to check, so the flag stays false.
                        if (mapSources == null) return;

                        //if at least one map source in our list can save a region
                        //we offer the download map option
                        for (OnlineMapInfo onlineMapInfo :
                                mapSources) {
                            // The loop does not stop at the first match, so showToolTip runs once
                            // for each source that can save a region, while the flag is simply set
                            // to true again.
                            if (onlineMapInfo.canSaveRegion()) {
                                mShowDownloadMapOption = true;
                                mFragment.showToolTip(true);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt on every prepare, so items follow the current route
        // state and flags.
        menu.clear();

        final VRRoute route = mFragment.getRoute();
        // With no route loaded yet, an empty menu is shown rather than items that would act on
        // null.
        if (route == null)
            return true;

        MenuItem item = menu.add(0, 1, 1, "Share");
        item.setIcon(R.drawable.ic_action_share_white);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (DebugSettings.getInstance().isDevBuild()) {
            menu.add(0, 145, 145, "Fake end track");
            menu.add(0, 146, 146, "Open Details");
        }

        menu.add(0, 8, 8, R.string.RD_routeoption_showonmap);

        Drawable icon = getResources().getDrawable(R.drawable.ic_premium_feature_icon);
        getResources().getDisplayMetrics();
        // Bounds are set explicitly because an ImageSpan draws its drawable at its bounds; here
        // that is a 16dp square.
        icon.setBounds(0, 0, ScreenUtils.dp(16), ScreenUtils.dp(16));

        // Three spaces are appended, and the span below replaces only the last one, so the icon
        // follows the label after a two-space gap.
        String text = getString(R.string.routes_options_viewIn3D) + "   ";
        final SpannableStringBuilder sb = new SpannableStringBuilder(text);

        ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
        sb.setSpan(imageSpan, text.length() - 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Id 100 with order 9 places the 3D item between "show on map" (order 8) and "delete"
        // (order 10).
        menu.add(0, 100, 9, sb);

        menu.add(0, 10, 10, R.string.RD_routeoption_delete);

        if (isRouteOnWatch) {
            menu.add(0, 11, 11, R.string.RD_routeoption_delete_watch);
        }

        menu.add(0, 20, 20, R.string.RD_routeoption_edit);
        menu.add(0, 30, 30, R.string.RD_routeoption_reverse);

        boolean canExportObject = VRObjectEditor.canExportObject(route, false);

        if (canExportObject) {
            menu.add(0, 40, 40, R.string.RD_routeoption_exportGPX);
        }

        if (route.isPublic() && UserIdentity.getInstance().isUserLoggedIn()) {
            menu.add(0, 45, 45, R.string.route_review_my_review_title);
        }

        if (route.isPublic()) {
            menu.add(0, 46, 46, R.string.routes_options_reviews);
        }

        if (VRObjectEditor.canReDownload(route)) {
            menu.add(0, 50, 50, R.string.routes_options_downloadAgain);
        }

        // Upload and re-upload share id 60 and only one of them is added; both lead to the same
        // handler.
        if (VRObjectEditor.canUpload(route)) {
            menu.add(0, 60, 60, R.string.routes_upload);
        } else if (VRObjectEditor.canReUpload(route)) {
            menu.add(0, 60, 60, R.string.routes_options_uploadAgain);
        }

        menu.add(0, 70, 70, R.string.routes_options_showAll);
        menu.add(0, 80, 80, R.string.routes_options_hideAll);

        // Depends on the async result from detectIfWeOfferDownloadMap; if that has not arrived by
        // this prepare, the item is missing until the menu is rebuilt.
        if (mShowDownloadMapOption) {
            menu.add(0, 90, 90, R.string.routes_options_create_somr);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final VRRoute route = mFragment.getRoute();

        // Home is handled before the route check, so up-navigation works even when no route is
        // loaded; processing then continues.
        if (item.getItemId() == android.R.id.home) {
            ActivityNavUtils.navigateUp(this);
        }

        // Returning false leaves any item that needs a route unhandled while the fragment has
        // none.
        if (route == null)
            return false;

        if (item.getItemId() == 1) {
            // Only public routes have a shareable server copy, so private routes get a snackbar
            // instead of the share sheet.
            if (!route.isPublic()) {
                SnackBarCompat.make(findViewById(R.id.content), R.string.error_share_private_route, Snackbar.LENGTH_LONG).show();
            } else {
                ShareSheet.show(this, new RouteShareProvider(this, route.getServerId(), route.getRouteCategory()));
            }
        }

        if (item.getItemId() == 8) {
            // Builds one MainActivity intent that opens the map tab, fits the route's bounds,
            // selects it, and auto-scales only when the user has not locked the scale.
            Intent intent = MainActivity.createIntent(this);
            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
            MainMap.IntentBuilder.showBounds(intent, route.getBounds());
            MainMap.IntentBuilder.selectRoute(intent, route.getPOIID());
            MainMap.IntentBuilder.autoScaleToBounds(intent, !UserSettings.getInstance().getScaleIsLocked());
            startActivity(intent);
        }

        if (item.getItemId() == 10) {
            deleteRoute();
        }

        if (item.getItemId() == 11) {
            mFragment.showRemoveConfirmationDialog();
        }

        if (item.getItemId() == 20) {
            startActivityForResult(VRIntentBuilder.getEditIntent(this, route, false), 1);
        }

        if (item.getItemId() == 30) {
            // Navigation on this route is stopped before reversing it; a toast appears if the
            // reversal reports failure.
            NavigatorController.getInstance().stop(route);
            if (!VRObjectEditor.reverseRoute(route)) {
                Toast.makeText(this, R.string.errorcontent_unknownError, Toast.LENGTH_SHORT).show();
            }
        }

        if (item.getItemId() == 40) {
            GpxImportExportDialogs gpxExportDialog = new GpxImportExportDialogs(this);
            // Below KitKat the user types a file name; on later versions the export goes to the
            // downloads folder.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                gpxExportDialog.showExportFilenameDialog(route);
            } else {
                gpxExportDialog.showDownloadsFolder(route, false);
            }
        }

        if (item.getItemId() == 45) {
            startActivity(RouteReviewActivity.createIntent(this, route.getServerId(), -1));
        }

        if (item.getItemId() == 46) {
            FeatureNeedsNetworkDialog.showOrRun(RouteDetailsLocalActivity.this, new Runnable() {
                @Override
                public void run() {
                    startActivity(AvailableRouteReviewsActivity.createIntent(RouteDetailsLocalActivity.this, route.getServerId()));
                }
            });
        }

        if (item.getItemId() == 50) {
            SyncUtils.downloadAgain(this, route);
        }

        if (item.getItemId() == 60) {
            // The route is fetched again inside the runnable, which may run only after a login, so
            // the route captured above is not used and a null route skips the upload.
            FeatureNeedsLoginDialog.showOrRun(RouteDetailsLocalActivity.this, 0, new Runnable() {
                @Override
                public void run() {
                    VRRoute rt = mFragment.getRoute();
                    if(rt != null)
                        SyncUtils.upload(RouteDetailsLocalActivity.this, rt);
                }
            });
        }

        if (item.getItemId() == 70) {
            // Items 70 and 80 differ only in the first argument to showOrHideAll; each runs under
            // a "please wait" progress dialog.
            MaterialProgressDialog.runAndShow(this, new Runnable() {
                @Override
                public void run() {
                    VRObjectEditor.showOrHideAll(false, false, true, false);
                }
            }, null, getString(R.string.dialog_message_pleaseWait));
        }

        if (item.getItemId() == 80) {
            MaterialProgressDialog.runAndShow(this, new Runnable() {
                @Override
                public void run() {
                    VRObjectEditor.showOrHideAll(true, false, true, false);
                }
            }, null, getString(R.string.dialog_message_pleaseWait));
        }

        if (item.getItemId() == 90) {
            FeatureNeedsNetworkDialog.showOrRun(RouteDetailsLocalActivity.this, 0, new Runnable() {
                @Override
                public void run() {
                    downloadOnlineMap();
                }
            });
        }

        // Ids 145 and 146 below are added to the menu only in dev builds.
        if(item.getItemId() == 100) {
            viewIn3d();
        }

        if(item.getItemId() == 145) {
            startActivity(EndTrackAndReviewActivity.createIntentForEndTrack(this, route.getServerId()));
        }

        if(item.getItemId() == 146) {
            startActivity(AvailableRouteDetailsActivity.createIntent(this, route.getServerId()));
        }

        // Any other id, including ones not matched above, is reported as handled.
        return true;
    }

    private void deleteRoute() {
        // Guards DeleteBaseObjectDialog against a route that has not loaded.
        if (mFragment.getRoute() == null)
            return;

        DeleteBaseObjectDialog.show(this, mFragment.getRoute());
    }

    private void viewIn3d() {
        FlyoverUtils.showFlyoverNew(RouteDetailsLocalActivity.this, mFragment.getRoute(), (ViewGroup) findViewById(R.id.content));
    }

    private void downloadOnlineMap() {
        // Each download gets its own new queue holding a single task.
        final TaskQueue taskQueue = new TaskQueue("SOMR_Download");

        // Chooses an online map for the route, then builds a SOMREditor for the route under the
        // route's name; the UI work that follows runs on the main thread.
        SOMRUtils.getOnlineMapToUseForSOMRFromRoute(mFragment.getRoute())
                .flatMap(new Func1<OnlineMapInfo, Observable<SOMREditor>>() {
                    @Override
                    public Observable<SOMREditor> call(OnlineMapInfo onlineMapInfo) {
                        if (onlineMapInfo != null) {
                            return SOMRUtils.getSOMRforRoute(onlineMapInfo, mFragment.getRoute().getName(), mFragment.getRoute());
                        }
                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<SOMREditor>() {
                    @Override
                    public void call(SOMREditor somrEditor) {
                        // A null editor means no region could be prepared, so no task or dialog is
                        // created.
                        if (somrEditor != null) {
                            String regionName = mFragment.getRoute().getName();
                            SOMRDownloadTask somrDownloadTask = new SOMRDownloadTask(null, RouteDetailsLocalActivity.this, somrEditor, regionName, false);
                            taskQueue.add(somrDownloadTask);

                            String title = getString(R.string.map_download_title);
                            TaskRunnerProgressDialog dialog = new TaskRunnerProgressDialog(RouteDetailsLocalActivity.this, title);

                            // The dialog runs the task itself, closes when it finishes, and offers
                            // a cancel button.
                            dialog.setDismissWhenFinished(true);
                            dialog.setShowCancelButton(true);
                            dialog.run(somrDownloadTask);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Any error in the chain is shown to the user and also printed.
                        UnknownErrorDetailsDialog.show(RouteDetailsLocalActivity.this, throwable, (short) -1, true);
                        throwable.printStackTrace();
                    }
                });
    }

}
