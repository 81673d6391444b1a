/*
 * Shows the map's start menu: a banner, then rows for recording a track, following a route,
 * plotting a route, adding a point of interest and creating a buddy beacon, all in a vertical
 * LinearLayout inside a MaterialDialog. The record and follow rows depend on the app store flag
 * and GPS hardware; the other three are always added. Most handlers act only when the host is a
 * MainActivity, building an intent that switches it to a tab and tells that tab what to open.
 * Recording instead chains a GPS dialog, a category picker started for a result and the track
 * controller. Each handler that acts closes the menu through the dialog field, which show()
 * assigns last.
 */
package com.normetia.viewranger.ui.main.tabs.map.dialogs;

import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.MapFragmentInterface;
import com.normetia.viewranger.ui.main.tabs.map.MapTabFragment;
import com.normetia.viewranger.ui.main.tabs.profile.ProfileTabFragment;
import com.normetia.viewranger.ui.main.views.BannerItemView;
import com.normetia.viewranger.ui.promo_panel.PromoPanelDialog;
import com.normetia.viewranger.ui.track_details.track_completion.TrackCategorySelectionActivity;
import com.normetia.viewranger.utils.GPSCheckHelper;

public class StartActivityDialog {
    /**
     * Host activity; handlers check whether it is a MainActivity before navigating anywhere.
     */
    private BaseActivity activity;
    /**
     * Assigned only at the end of show(); handlers read it when tapped, by which time it is set.
     */
    private MaterialDialog dialog;

    public StartActivityDialog(BaseActivity activity) {
        this.activity = activity;

    }
    public StartActivityDialog(BaseActivity activity, MapFragmentInterface mapInterface) {
        this.activity = activity;
    }

    public void show() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // The banner is tagged with this dialog as both analytics screen and source action, and
        // sits above every row.
        BannerItemView bannerItemView = new BannerItemView(activity);
        bannerItemView.setUserBannerModel(Analytics.Screen.StartActivityDialog, Analytics.SourceAction.StartActivityDialog, null);
        layout.addView(bannerItemView);


                // Start recording
        if ((VRConfigure.getAppStoreFlag() != 11) || GPSCheckHelper.hasGPSHardware(activity)) {
            // Reached when the app store flag differs from 11, or when it is 11 and the device has
            // GPS hardware; the follow row uses the same test.
            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.Map_StartPopup_RecordTitle);
            ((TextView)_menuItem.findViewById(R.id.description)).setText(R.string.Map_StartPopup_RecordDetail);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_startactivity_record2);
            // While a track is recording or paused, the row stays visible but greyed, with a grey
            // circle behind the icon.
            if (VRRecordTrackControllerKeeper.isRecordingOrPaused()) {
                ((TextView)_menuItem.findViewById(R.id.title)).setTextColor(Color.GRAY);
                ((TextView)_menuItem.findViewById(R.id.description)).setTextColor(Color.GRAY);
                ((ImageView)_menuItem.findViewById(R.id.image)).setBackgroundResource(R.drawable.grey_circle);
                ((ImageView)_menuItem.findViewById(R.id.image)).setColorFilter(0xAA888888);
            }
            _menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked again at tap time: if a track is already recording or paused, the
                    // tap does nothing and the menu stays open.
                    if (!VRRecordTrackControllerKeeper.isRecordingOrPaused()) {
                        // The category picker launch is wrapped in a Runnable handed to the GPS
                        // dialog helper, which decides when to run it.
                        FeatureNeedsGPSDialog.showDialogForGPSBackground(activity, new Runnable() {
                            @Override
                            public void run() {
                                // The picker's result is delivered to the handler passed with the
                                // intent below.
                                Intent intent = TrackCategorySelectionActivity.Companion.createIntent(activity);
                                activity.startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                                    @Override
                                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                                        // Only result code 43211 together with a non-null data
                                        // intent leads on to recording; any other result leaves
                                        // recording untouched.
                                        if (resultCode == 43211 && data != null) {
                                            // The chosen category arrives as the "activityCode"
                                            // extra; if the extra is missing, -1 is stored.
                                            int activityCode = data.getIntExtra("activityCode", -1);
                                            UserSettings.getInstance().setTrackRecordingCategoryId(activityCode);
                                            // The category is saved to user settings first, then
                                            // trackStartPauseClicked() is called on a new
                                            // controller whose status listener does nothing.
                                            new VRTrackAndBeaconActionsController(activity, new VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener() {
                                                @Override
                                                public void statusChanged() {

                                                }
                                            }).trackStartPauseClicked();
                                        }
                                        // The handler returns false for every result, including
                                        // the one it acted on.
                                        return false;
                                    }
                                });
                            }
                        });
                        // The menu closes as soon as the GPS dialog flow is started, without
                        // waiting for the picker.
                        dialog.dismiss();
                    }
                }
            });
            layout.addView(_menuItem);
        }

        // Follow a route
        if ((VRConfigure.getAppStoreFlag() != 11) || GPSCheckHelper.hasGPSHardware(activity)) {
            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.Map_StartPopup_FollowTitle);
            ((TextView)_menuItem.findViewById(R.id.description)).setText(R.string.Map_StartPopup_FollowDetail);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_startactivity_follow2);
            _menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The follow, plot, POI and buddy beacon rows act only when hosted by
                    // MainActivity; anywhere else the tap is ignored and the menu stays open.
                    if (StartActivityDialog.this.activity instanceof MainActivity) {
                        // The intent reopens MainActivity on the Profile tab with its routes list
                        // requested.
                        Intent intent = MainActivity.createIntent(StartActivityDialog.this.activity);
                        MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Profile);
                        ProfileTabFragment.IntentBuilder.showRoutes(intent);
                        StartActivityDialog.this.activity.startActivity(intent);
                        dialog.dismiss();
                    }
                }
            });
            layout.addView(_menuItem);
        }

        // Plot a route
        View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
        ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.Map_StartPopup_PlotTitle);
        ((TextView)_menuItem.findViewById(R.id.description)).setText(R.string.Map_StartPopup_PlotDetail);
        ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_startactivity_plotroute2);
        _menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StartActivityDialog.this.activity instanceof MainActivity) {
                    if (UserIdentity.getInstance().isUserLoggedIn()) {
                        // The press is logged with a suffix showing whether the user is signed in,
                        // for example "PlotARoute - NotLoggedIn" for a guest.
                        Analytics.logEvent(Analytics.Category.MyAdventure, Analytics.Action.Press, "PlotARoute - " + "LoggedIn");
                    } else
                        Analytics.logEvent(Analytics.Category.MyAdventure, Analytics.Action.Press, "PlotARoute - " + "NotLoggedIn");
                    // Opening the map in route-creation mode is wrapped in a Runnable and passed
                    // to PromoPanelDialog.showIfNeeded under the key "plot_a_route", which decides
                    // whether and when to run it.
                    Runnable action = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = MainActivity.createIntent(StartActivityDialog.this.activity);
                            MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                            MapTabFragment.IntentBuilder.createRoute(intent);
                            StartActivityDialog.this.activity.startActivity(intent);
                        }
                    };
                    PromoPanelDialog.showIfNeeded(activity, "plot_a_route", action);
                    // The menu is dismissed at once, whatever the promo panel does.
                    dialog.dismiss();
                }
            }
        });
        layout.addView(_menuItem);

        // Add POI
        _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
        ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.Map_StartPopup_AddPOITitle);
        ((TextView)_menuItem.findViewById(R.id.description)).setText(R.string.Map_StartPopup_AddPOIDetail);
        ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_startactivity_addpoi2);
        _menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StartActivityDialog.this.activity instanceof MainActivity) {
                    // Switches MainActivity to the Map tab and asks the map to start creating a
                    // POI.
                    Intent intent = MainActivity.createIntent(StartActivityDialog.this.activity);
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                    MapTabFragment.IntentBuilder.createPoi(intent);
                    StartActivityDialog.this.activity.startActivity(intent);
                    dialog.dismiss();
                }
            }
        });
        layout.addView(_menuItem);

        // Create Buddy Beacon
        _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
        ((TextView) _menuItem.findViewById(R.id.title)).setText(R.string.Map_StartPopup_BuddyBeaconTitle);
        ((TextView) _menuItem.findViewById(R.id.description)).setText(R.string.Map_StartPopup_BuddyBeaconDetail);
        ((ImageView) _menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_startactivity_buddybeacon2);
        _menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the buddy beacon options dialog with true as its second argument, then
                // closes this menu.
                if (StartActivityDialog.this.activity instanceof MainActivity) {
                    (new BuddyBeacon_OptionsDialog(StartActivityDialog.this.activity, true)).show();
                    dialog.dismiss();
                }
            }
        });
        layout.addView(_menuItem);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        // Passing true makes material-dialogs wrap the banner and rows in a scroll view.
        builder.customView(layout, true);
        dialog = builder.show();
    }

}
