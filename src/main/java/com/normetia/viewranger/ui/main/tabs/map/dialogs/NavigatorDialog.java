/*
 * Builds and shows a menu of actions for the navigation currently running, reading the navigator
 * from NavigatorController once when show() is called and adding one row for each action that
 * navigator supports. Rows for stopping, stepping the target, resetting or toggling auto-follow
 * and sharing are each added only when their own condition holds, so the list can be empty. Every
 * row is inflated from the same icon-title-description layout into a vertical LinearLayout, which
 * is finally wrapped in a MaterialDialog. Click handlers call into the navigator captured at build
 * time and then close the menu through the dialog field, which show() assigns only after all rows
 * exist.
 */
package com.normetia.viewranger.ui.main.tabs.map.dialogs;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRTrackAndBeaconActionsController;
import com.normetia.viewranger.navigation.INavigator;
import com.normetia.viewranger.navigation.IPathNavigator;
import com.normetia.viewranger.navigation.NavigatorController;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.ui.BaseActivity;
import com.normetia.viewranger.ui.dialog.RouteFollowDialog;
import com.normetia.viewranger.ui.route_details_local.RouteShareProvider;
import com.normetia.viewranger.ui.share.ShareSheet;

public class NavigatorDialog {
    /**
     * Host activity, used as the Context for inflating rows and building dialogs, and passed on to
     * the stop-confirmation and share flows.
     */
    private BaseActivity activity;
    /**
     * Null until show() finishes; handlers read it only when a row is tapped, after the dialog is
     * already visible, so it is set by then.
     */
    private MaterialDialog dialog;

    public NavigatorDialog (BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a fresh menu from the navigator's state at that moment; rows are not
     * updated if that state changes while the menu is open.
     */
    public void show() {
        LayoutInflater inflater = LayoutInflater.from(activity);

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        // Read once and kept final so every handler acts on this same navigator object.
        final INavigator navigator = NavigatorController.getInstance().getCurrentNavigator();

        // The stop row needs an actively navigating navigator, not merely one that exists.
        if (navigator != null && navigator.isNavigating()) {
            // Every row in this menu hides the layout's description field, leaving only icon and
            // title.
            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.navigation_route_stop_title);
            ((TextView)_menuItem.findViewById(R.id.description)).setVisibility(View.GONE);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_playback_stop);
            _menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Path navigators are stopped through the route-follow confirmation flow; any
                    // other navigator is stopped at once through the controller.
                    if(navigator instanceof IPathNavigator) {
                        navigationConfirmationDialog();
                    } else {
                        NavigatorController.getInstance().stop();
                    }
                    // The menu closes in both branches, without waiting for the outcome of the
                    // confirmation flow.
                    dialog.dismiss();
                }
            });
            layout.addView(_menuItem);
        }

        if (navigator != null && navigator instanceof IPathNavigator) {
            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.navigation_step_target_forward);
            ((TextView)_menuItem.findViewById(R.id.description)).setVisibility(View.GONE);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_nav_next);
            // When the navigator cannot step forward, the row is still shown but greyed and given
            // no click listener, so tapping it does nothing and the menu stays open.
            boolean enable = ((IPathNavigator) navigator).canStepTargetForward();
            if (enable) {
                _menuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IPathNavigator) navigator).stepTargetForward();
                        dialog.dismiss();
                    }
                });
            } else {
                ((TextView)_menuItem.findViewById(R.id.title)).setTextColor(Color.GRAY);
                ((TextView)_menuItem.findViewById(R.id.description)).setTextColor(Color.GRAY);
                ((ImageView)_menuItem.findViewById(R.id.image)).setColorFilter(0xAA888888);
            }
            layout.addView(_menuItem);
        }

        if (navigator != null && navigator instanceof IPathNavigator) {
            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.navigation_step_target_back);
            ((TextView)_menuItem.findViewById(R.id.description)).setVisibility(View.GONE);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_nav_prev);

            // Mirrors the forward row: with no earlier target to step back to, the row is greyed
            // and inert.
            boolean enable = ((IPathNavigator) navigator).canStepTargetBackward();
            if (enable) {
                _menuItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((IPathNavigator) navigator).stepTargetBackward();
                        dialog.dismiss();
                    }
                });
            } else {
                ((TextView)_menuItem.findViewById(R.id.title)).setTextColor(Color.GRAY);
                ((TextView)_menuItem.findViewById(R.id.description)).setTextColor(Color.GRAY);
                ((ImageView)_menuItem.findViewById(R.id.image)).setColorFilter(0xAA888888);
            }

            layout.addView(_menuItem);
        }

        // instanceof is false for null, so this check needs no separate null test.
        if (navigator instanceof IPathNavigator && ((IPathNavigator) navigator).canResetAutoFollow()) {
            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.navigation_reset_follow_route);
            ((TextView)_menuItem.findViewById(R.id.description)).setVisibility(View.GONE);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_reload);
            _menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IPathNavigator) navigator).resetAutoFollow();
                    dialog.dismiss();
                }
            });
            layout.addView(_menuItem);
        }

        if (navigator instanceof IPathNavigator
                && (((IPathNavigator) navigator).canSwitchAutoFollowOn()
                || ((IPathNavigator) navigator).canSwitchAutoFollowOff())) {
            // canSwitchAutoFollowOn() being true is taken to mean auto-follow is off, and that one
            // value picks both title and action. For example, when it is true the title is
            // navigation_autoFollow_off and a tap calls setEnableAutoFollow(true); when only
            // canSwitchAutoFollowOff() holds, the title is navigation_autoFollow_on and the tap
            // passes false.
            final boolean autoFollowIsOff = ((IPathNavigator) navigator).canSwitchAutoFollowOn();

            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(autoFollowIsOff?
                    R.string.navigation_autoFollow_off: R.string.navigation_autoFollow_on);
            ((TextView)_menuItem.findViewById(R.id.description)).setVisibility(View.GONE);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_nav_autofollow);
            _menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((IPathNavigator) navigator).setEnableAutoFollow(autoFollowIsOff);
                    dialog.dismiss();
                }
            });
            layout.addView(_menuItem);
        }

        // Sharing is offered only when the navigation target is a route.
        if (navigator != null && navigator.getNavigationObject() instanceof VRRoute) {
            View _menuItem = inflater.inflate(R.layout.dialog_item_icon_text_description, layout, false);
            ((TextView)_menuItem.findViewById(R.id.title)).setText(R.string.popupTitle_share);
            ((TextView)_menuItem.findViewById(R.id.description)).setVisibility(View.GONE);
            ((ImageView)_menuItem.findViewById(R.id.image)).setImageResource(R.drawable.ic_action_share);
            _menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target is fetched again from the controller at tap time instead of from
                    // the captured navigator, so the check applies to whatever is being navigated
                    // now, and the tap does nothing if that is no longer a route.
                    VRBaseObject currentNaviObject = NavigatorController.getInstance().getCurrentNaviObject();
                    if (currentNaviObject instanceof VRRoute) {
                        VRRoute currentRoute = (VRRoute) currentNaviObject;
                        // Non-public routes are not shared; an alert explains this instead of
                        // opening the share sheet.
                        if (!currentRoute.isPublic()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.popupTitle_share);
                            builder.setMessage(R.string.error_share_private_route);
                            builder.setCancelable(true);
                            builder.setNegativeButton(R.string.dialog_button_close, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Here dialog is the alert's own DialogInterface parameter,
                                    // which shadows the field, so this closes the alert and leaves
                                    // the menu open.
                                    dialog.dismiss();
                                }
                            });
                            builder.show();
                        } else {
                            // Public routes are shared by server id and route category; this
                            // branch does not dismiss the menu.
                            RouteShareProvider routeShareProvider = new RouteShareProvider(activity, currentRoute.getServerId(), currentRoute.getRouteCategory());
                            ShareSheet.show(activity, routeShareProvider);
                        }
                    }
                }
            });
            layout.addView(_menuItem);
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        // Passing true makes material-dialogs wrap the row list in a scroll view.
        builder.customView(layout, true);
        dialog = builder.show();
    }

    /**
     * Hands off to RouteFollowDialog.stopNavigating with a no-op statusChanged listener, a null
     * argument and false, so this menu does nothing further once navigation stops.
     */
    private void navigationConfirmationDialog() {
        RouteFollowDialog.stopNavigating(activity, new VRTrackAndBeaconActionsController.VRTrackAndBuddyActionBarLogicListener() {
            @Override
            public void statusChanged() {

            }
        }, null, false);

    }
}
