/*
 * Builds and shows a vertical menu of Buddy Beacon actions inside a MaterialDialog, choosing which
 * rows to include from BuddyManager's current reporting and watching state. Each row dismisses the
 * menu and calls one of the public action methods. Those methods wrap their work in login,
 * network, subscription or GPS gate dialogs, each handed a Runnable that carries the next step.
 * Locating or watching a buddy goes through createBuddyListDialog, which either lists buddy names
 * or offers to add a buddy, remembering the requested list type in mBuddyDialogToShowOnAdd so the
 * list reopens after a successful add. Rows for paid features register their premium badge views
 * in mPremiumBadges, which show() reveals after the dialog appears if the user is not logged in or
 * lacks the send-beacon feature.
 */
package com.normetia.viewranger.ui.main.tabs.map.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.buddybeacon.BuddyManager;
import com.normetia.viewranger.map.VRMapView;
import com.normetia.viewranger.network.UserIdentity;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.UserService;
import com.normetia.viewranger.network.api.models.User;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.FeatureNeedsGPSDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsLoginDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsNetworkDialog;
import com.normetia.viewranger.ui.dialog.FeatureNeedsSubscriptionDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.tabs.map.MapFragmentInterface;
import com.normetia.viewranger.ui.share.ShareSheet;
import com.normetia.viewranger.utils.BuddyBeaconUtils;
import com.normetia.viewranger.utils.GPSCheckHelper;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BuddyBeacon_OptionsDialog {
    /**
     * Codes passed to createBuddyListDialog; they pick the list title and the boolean flags handed
     * to BuddyBeaconUtils.pollBuddy.
     */
    private static int DIALOG_BUDDY_WATCH = 1;
    private static int DIALOG_BUDDY_NAVIGATE_TO = 2;
    private static int DIALOG_BUDDY_LOCATE_NOW = 3;

    /**
     * The menu built by show(); row click listeners read this field at click time to dismiss it,
     * which works because clicks can only happen after show() has assigned it.
     */
    private MaterialDialog dialog;
    private BaseActivity activity;
    /**
     * When true, show() appends a Back row that closes this menu and opens StartActivityDialog.
     */
    private boolean showBackOption = true;
    /**
     * Passed to the StartActivityDialog opened by the Back row.
     */
    private MapFragmentInterface mMapFragmentInterface;


    public BuddyBeacon_OptionsDialog(BaseActivity activity, boolean showBackOption) {
        this.activity = activity;
        this.showBackOption = showBackOption;
    }

    /**
     * Runs the login gate first, then the network gate, and only after both builds and shows the
     * locate-now buddy list; either gate may show its own dialog instead of running the next step.
     */
    public void actionsBeaconLocateBuddyNow() {
        FeatureNeedsLoginDialog.showOrRun(activity, 0, new Runnable() {
            @Override
            public void run() {
                FeatureNeedsNetworkDialog.showOrRun(activity, new Runnable() {
                    @Override
                    public void run() {
                        createBuddyListDialog(DIALOG_BUDDY_LOCATE_NOW).show();
                    }
                });
            }
        });
    }

    /**
     * Fetches the shared map view through the static accessor on every call rather than holding a
     * reference.
     */
    public VRMapView getMapView() {
        return VRMapView.getVRMapView();
    }

    /**
     * Once the send-beacon subscription check passes, opens the send-beacon screen with the map's
     * current centre coordinate as the position to send.
     */
    public void actionsBeaconSendNow() {
        FeatureNeedsSubscriptionDialog.showOrRun(activity, FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON, new Runnable() {
            @Override
            public void run() {
                VRCoordinate centerCoordinate = getMapView().getCenterCoordinate();
                Intent intent = VRIntentBuilder.getSendBeaconNowIntent(activity, centerCoordinate);
                activity.startActivity(intent);
            }
        }, false, true);
    }

    /**
     * With enabled true, the chain is GPS hardware check, subscription gate, background GPS
     * dialog, then the beacon start screen; periodic reporting is only switched on when that
     * screen returns RESULT_OK. With enabled false, reporting stops at once and, if autostart is
     * set, ownership is checked asynchronously to decide whether to clear it.
     */
    public void actionsBeaconRepeatOnOff(boolean enabled) {
        if (enabled) {
            // The user wants to start broadcasting, but if the phone does not have a GPS this is not possible
            if (!GPSCheckHelper.hasGPSHardware(activity)) {
                FeatureNeedsGPSDialog.showNoGpsHardwareDialog(activity);
                return;
            }
            // Deferred until both the subscription gate and the background GPS dialog have passed
            // it along; returning true marks the result as handled, while any other result code
            // leaves reporting off and returns false.
            final Runnable successRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = VRIntentBuilder.getBeaconStartIntent(activity);
                    activity.startActivityForResult(intent, new BaseActivity.VRActivityResultHandler() {
                        public boolean handleActivityResult(int requestCode, int resultCode, final Intent data) {
                            if (resultCode == Activity.RESULT_OK) {
                                BuddyManager.getInstance().setPeriodicPositionReporting(true);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            };

            FeatureNeedsSubscriptionDialog.showOrRun(activity, FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON, new Runnable() {
                @Override
                public void run() {
                    // The start screen is only reached through this helper, which receives
                    // successRunnable as its continuation.
                    FeatureNeedsGPSDialog.showDialogForGPSBackground(activity, successRunnable);
                }
            }, false, true);
        } else {
            // Reporting is stopped before the ownership check, so turning the beacon off never
            // waits on the network.
            BuddyManager.getInstance().setPeriodicPositionReporting(false);

            // We just stopped sending our beacon - if this was set to start on app startup and we're
            // not authenticated for that feature any more we should disable it.
            if (UserSettings.getInstance().getAutostartBuddyBeacon()) {
                // The result is delivered on the main thread; a non-paying result clears
                // autostart, while an error reaches the empty handler and leaves the autostart
                // setting unchanged.
                FeatureNeedsSubscriptionDialog.testIfUserOwnsFeature(FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON, false)
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Boolean>() {
                                                                                 @Override
                                                                                 public void call(Boolean isPaying) {
                                                                                     if (!isPaying) {
                                                                                         // User can not use this feature any more - prevent it being on auto-start
                                                                                         UserSettings.getInstance().setAutostartBuddyBeacon(false);
                                                                                     }
                                                                                 }
                                                                             }, new Action1<Throwable>() {
                                                                                 @Override
                                                                                 public void call(Throwable throwable) {
                                                                                 }
                                                                             }
                        );
            }
        }
    }


    /**
     * Builds but does not show a dialog for the given type. With at least one buddy name it is a
     * list titled by type, where tapping a name selects that buddy on the map and polls it, and
     * the positive button opens the add-buddy screen. With a null or empty name array it is a
     * warning with add and cancel buttons. Both paths store dialogType in mBuddyDialogToShowOnAdd
     * so a RESULT_OK from the add screen rebuilds this dialog with fresh names.
     */
    private MaterialDialog createBuddyListDialog(final int dialogType) {
        String[] buddyNames = BuddyManager.getInstance().getBuddyNames();
        // Both a null array and an empty one fall through to the no-buddies warning below.
        if (buddyNames != null && buddyNames.length > 0) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            // Night mode forces the LIGHT theme; otherwise the builder keeps its default theme,
            // unlike show(), which sets DARK explicitly.
            if (UserSettings.getInstance().isNightMode()) {
                builder.theme(Theme.LIGHT);
            }

            // NAVIGATE_TO gets the navigate title and WATCH the watch title; any other code,
            // including LOCATE_NOW, gets the locate-now title.
            builder.title(dialogType == DIALOG_BUDDY_NAVIGATE_TO ? R.string.BuddyBeacon_navigateTo_tracker : (dialogType == DIALOG_BUDDY_WATCH ? R.string.BuddyBeacon_watchTrack : R.string.BuddyBeacon_locateNow));
            builder.positiveText(R.string.BuddyBeacon_addBuddyTracker);

            // Item positions match the buddyNames array, so the callback's which index maps
            // straight back into it.
            builder.items(buddyNames);
            builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View view, final int which, CharSequence text) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Looks the buddy up by name at tap time; with names {"A","B"},
                            // tapping the second row gives which = 1 and the buddy named "B".
                            VRBuddy selected = BuddyManager.getInstance().getBuddyForName(buddyNames[which]);
                            getMapView().select(selected);
                            // WATCH and NAVIGATE_TO pass true as the first flag, only NAVIGATE_TO
                            // passes true as the second, and the last is always true; LOCATE_NOW
                            // therefore passes false, false, true.
                            BuddyBeaconUtils.pollBuddy(activity, selected, getMapView(), dialogType == DIALOG_BUDDY_WATCH || dialogType == DIALOG_BUDDY_NAVIGATE_TO, dialogType == DIALOG_BUDDY_NAVIGATE_TO, true);
                        }
                    };

                    // The runnable is run immediately on the click callback's thread rather than
                    // posted.
                    runnable.run();
                }
            });

            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    // "Add buddy tracker" selected - launch the add buddy screen and show buddy dialog when it returns
                    Intent i = VRIntentBuilder.getAddBuddyIntent(activity);
                    // The handler is registered before mBuddyDialogToShowOnAdd is set just below;
                    // that order is fine because the result can only arrive after this click
                    // handler has finished.
                    activity.startActivityForResult(i, new BaseActivity.VRActivityResultHandler() {
                        @Override
                        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                            // A new dialog is built rather than the old one reused so the list
                            // includes the newly added buddy; resetting to -1 stops a later
                            // unrelated RESULT_OK from reopening it.
                            if (resultCode == Activity.RESULT_OK && mBuddyDialogToShowOnAdd > -1) {
                                createBuddyListDialog(mBuddyDialogToShowOnAdd).show();
                                mBuddyDialogToShowOnAdd = -1;
                                return true;
                            }
                            return false;
                        }
                    });

                    // Show the buddy dialog we were initially looking for once the result is received
                    mBuddyDialogToShowOnAdd = dialogType;
                    // Lets MaterialDialog's default positive handling run after the add screen has
                    // been launched.
                    super.onPositive(dialog);
                }
            });

            return builder.build();
        }

        // Empty-list fallback: a content message only, with no items or item callback.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        if (UserSettings.getInstance().isNightMode()) {
            builder.theme(Theme.LIGHT);
        }
        builder.title(R.string.notification_warning);
        builder.content(R.string.BuddyBeacon_noBuddiesYet);
        // Repeats the add-and-reopen logic from the list path, so after adding a first buddy the
        // originally requested list appears.
        builder.callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                // "Add buddy tracker" selected - launch the add buddy screen and show buddy dialog when it returns
                Intent i = VRIntentBuilder.getAddBuddyIntent(activity);
                activity.startActivityForResult(i, new BaseActivity.VRActivityResultHandler() {
                    @Override
                    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && mBuddyDialogToShowOnAdd > -1) {
                            createBuddyListDialog(mBuddyDialogToShowOnAdd).show();
                            mBuddyDialogToShowOnAdd = -1;
                            return true;
                        }
                        return false;
                    }
                });

                // Show the buddy dialog we were initially looking for once the result is received
                mBuddyDialogToShowOnAdd = dialogType;
                super.onPositive(dialog);
            }
        });
        builder.positiveText(R.string.BuddyBeacon_addBuddyTracker);
        builder.negativeText(R.string.dialog_button_cancel);
        return builder.build();
    }

    /**
     * -1 means no list is pending; otherwise it holds a DIALOG_BUDDY_* code set just before the
     * add-buddy screen launches and consumed by the first RESULT_OK. It is shared across all
     * dialogs built by this instance, so the most recent add request wins.
     */
    private int mBuddyDialogToShowOnAdd = -1;

    /**
     * Premium badge views from rows that need a subscription; each show() call appends its rows'
     * badges here.
     */
    ArrayList<View> mPremiumBadges = new ArrayList<>();


    public void actionsBeaconWatchBuddyClicked() {
        createBuddyListDialog(DIALOG_BUDDY_WATCH).show();
    }

    /**
     * Turns off periodic requests for buddy positions and asks the map to redraw.
     */
    public void actionsBeaconWatchBuddyOffClicked() {
        BuddyManager.getInstance().setPeriodicBuddyPositionRequesting(false);
        getMapView().requestDraw();
    }

    /**
     * Collapses the description view when its text is empty or whitespace only, so title-only rows
     * take no extra space; otherwise makes it visible.
     */
    public void checkDescription(View view) {
        TextView description = (TextView) view.findViewById(R.id.description);
        if (description.getText().toString().trim().length() == 0) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Adds rows in a fixed order: send now, repeat on or off, locate, watch, stop watching (only
     * while watching), share (only while broadcasting) and back (only when showBackOption is
     * true). It then shows the dialog and updates the premium badges. If
     * BuddyManager.getInstance() returns null, it returns before any dialog is created.
     */
    public void show() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Get the buddy manager
        final BuddyManager buddyManager = BuddyManager.getInstance();
        if (buddyManager == null)
            return;

        // Read once here to choose between the repeat-off and repeat-on rows.
        boolean iamSendingToBuddies = buddyManager.isPeriodicReportingPosition();

        // The send and repeat rows are left out only when the store flag equals 11 and the device
        // also has no GPS hardware.
        if (VRConfigure.getAppStoreFlag() != 11 || GPSCheckHelper.hasGPSHardware(activity)) {
            View dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.BuddyBeacon_sendNow_title);
            ((TextView) dialogItem.findViewById(R.id.description)).setText(R.string.BuddyBeacon_sendNow_description);
            checkDescription(dialogItem);
            ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_beacon_send);
            mPremiumBadges.add(dialogItem.findViewById(R.id.premium));
            dialogItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    actionsBeaconSendNow();
                }
            });
            layout.addView(dialogItem);
        }

        if (VRConfigure.getAppStoreFlag() != 11 || GPSCheckHelper.hasGPSHardware(activity)) {
            if (iamSendingToBuddies) {
                View dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
                ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.BuddyBeacon_repeatOFF);
                ((TextView) dialogItem.findViewById(R.id.description)).setText(R.string.BuddyBeacon_repeatOFF_description);
                checkDescription(dialogItem);
                ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_beacon_repeat_off);
                dialogItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The repeat, locate, watch and stop-watching rows act only when the host
                        // is MainActivity; elsewhere a click does nothing and the menu stays open,
                        // whereas the send-now row dismisses and acts regardless.
                        if (activity instanceof MainActivity) {
                            dialog.dismiss();
                            actionsBeaconRepeatOnOff(false);
                        }
                    }
                });
                layout.addView(dialogItem);
            } else {
                View dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
                ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.BuddyBeacon_repeatON);
                ((TextView) dialogItem.findViewById(R.id.description)).setText(R.string.BuddyBeacon_repeatON_description);
                checkDescription(dialogItem);
                ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_beacon_repeat_on);
                mPremiumBadges.add(dialogItem.findViewById(R.id.premium));
                dialogItem.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (activity instanceof MainActivity) {
                            dialog.dismiss();
                            actionsBeaconRepeatOnOff(true);
                        }
                    }
                });
                layout.addView(dialogItem);
            }
        }


        View dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
        ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.BuddyBeacon_locateNow);
        ((TextView) dialogItem.findViewById(R.id.description)).setText(R.string.BuddyBeacon_locateNow_description);
        checkDescription(dialogItem);
        ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_beacon_locate_once);
        dialogItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity instanceof MainActivity) {
                    dialog.dismiss();
                    actionsBeaconLocateBuddyNow();
                }
            }
        });
        layout.addView(dialogItem);

        dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
        ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.BuddyBeacon_watchTrack);
        ((TextView) dialogItem.findViewById(R.id.description)).setText(R.string.BuddyBeacon_watchTrack_description);
        checkDescription(dialogItem);
        ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_beacon_watch_on);
        dialogItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity instanceof MainActivity) {
                    dialog.dismiss();
                    actionsBeaconWatchBuddyClicked();
                }
            }
        });
        layout.addView(dialogItem);


        // The stop-watching row needs both at least one buddy and periodic position requesting
        // already on.
        boolean watchingBuddies = buddyManager.hasBuddies() && buddyManager.isPeriodicRequestingBuddyPositions();


        if (watchingBuddies) {
            dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.BuddyBeacon_stopWatchTrack);
            ((TextView) dialogItem.findViewById(R.id.description)).setText(R.string.BuddyBeacon_stopWatchTrack_description);
            checkDescription(dialogItem);
            ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_beacon_watch_off);
            dialogItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (activity instanceof MainActivity) {
                        dialog.dismiss();
                        actionsBeaconWatchBuddyOffClicked();
                    }
                }
            });
            layout.addView(dialogItem);


        }

        // The share row appears only while our own position is being broadcast.
        if (BuddyManager.getInstance().isPeriodicReportingPosition()) {
            dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            checkDescription(dialogItem);
            ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.buddybeacon_share_enabled);
            ((TextView) dialogItem.findViewById(R.id.description)).setText(R.string.buddybeacon_share_description);
            ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_share);
            mPremiumBadges.add(dialogItem.findViewById(R.id.premium));
            dialogItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Check for user subscription before allowing them to share..
                    FeatureNeedsSubscriptionDialog.showOrRun(activity, FeatureNeedsSubscriptionDialog.FEATURE_SEND_BUDDY_BEACON, new Runnable() {
                        @Override
                        public void run() {
                            BuddyBeaconShareProvider shareProvider = new BuddyBeaconShareProvider(activity);
                            ShareSheet.show(activity, shareProvider);
                            // Unlike the other rows, this one dismisses only after the
                            // subscription gate passes and the share sheet is shown; if the gate
                            // does not run the Runnable, the menu stays open.
                            dialog.dismiss();
                        }
                    }, false, true);
                }
            });
            layout.addView(dialogItem);
        }
        if (showBackOption) {

            dialogItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView) dialogItem.findViewById(R.id.title)).setText(R.string.dialog_button_back);
            checkDescription(dialogItem);

            ((ImageView) dialogItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_undo);
            dialogItem.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    // Back replaces this menu with StartActivityDialog, passing
                    // mMapFragmentInterface along.
                    new StartActivityDialog(activity, mMapFragmentInterface).show();
                }
            });
            layout.addView(dialogItem);
        }


        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        // Here both themes are set explicitly: LIGHT in night mode, DARK otherwise.
        if (UserSettings.getInstance().isNightMode()) {
            builder.theme(Theme.LIGHT);
        } else {
            builder.theme(Theme.DARK);
        }
        // The second argument asks MaterialDialog to wrap the row layout in a scroll view, so a
        // long menu can scroll.
        builder.customView(layout, true);
        dialog = builder.show();

        // Runs after the dialog is shown, by which point every badge view has been collected; for
        // a logged-in user the update arrives asynchronously.
        showPremiumBadgesIfNecessary();


    }

    /**
     * When nobody is logged in, every collected badge becomes visible at once. Otherwise the user
     * is fetched cache-first and then from the network, and badges are revealed when
     * subscriptionFeatures is null or cannot send a buddy beacon. A null user or an error leaves
     * the badges in their layout state, and this callback only ever makes badges visible, never
     * hides them.
     */
    private void showPremiumBadgesIfNecessary() {
        if (!UserIdentity.getInstance().isUserLoggedIn()) {
            for (View premiumBadge : mPremiumBadges) {
                premiumBadge.setVisibility(View.VISIBLE);
            }
        } else {
            UserService.getService().getMe(CacheService.CacheMode.CACHE_THEN_NETWORK)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<User>() {
                                   @Override
                                   public void call(User user) {
                                       if (user != null) {
                                           User.SubscriptionFeatures subscriptionFeatures = user.subscriptionFeatures;
                                           if (subscriptionFeatures == null || !subscriptionFeatures.canSendBuddyBeacon()) {
                                               for (View premiumBadge : mPremiumBadges) {
                                                   premiumBadge.setVisibility(View.VISIBLE);
                                               }
                                           }
                                       }
                                   }
                               }, new Action1<Throwable>() {
                                   @Override
                                   public void call(Throwable throwable) {

                                   }
                               }
                    );
        }
    }


}
