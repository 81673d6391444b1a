/*
 * Helpers for the Bullitt product flow: a device check, and the handling of the instruction the
 * server returns once a product is activated. The instruction's action selects a branch. It can
 * open a deep link, open map details for a layer after refreshing the map tree, switch the main
 * activity to an online map layer after loading online maps, or show text in a dialog. The
 * asynchronous branches start activities or show dialogs from subscriber callbacks on the activity
 * that was passed in.
 */
package com.normetia.viewranger.ui.bullitt;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.BullittService;
import com.normetia.viewranger.network.api.models.maps.PremiumMapApiModel;
import com.normetia.viewranger.ui.dialog.UnknownErrorDetailsDialog;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;
import com.normetia.viewranger.ui.maps.details.MapDetailsActivity;
import com.normetia.viewranger.ui.maps.maptree.MapTreeProvider;
import com.normetia.viewranger.ui.utils.IntentHelper;
import com.normetia.viewranger.utils.exceptions.ExposedException;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class BullittUtils {

    /**
     * True only when both the device and model names match in full; String.matches anchors the
     * pattern to the whole string, and neither pattern has regex metacharacters besides literal
     * letters and spaces.
     */
    public static boolean isItLRDevice() {
        return Build.DEVICE.matches("LRExplore") && Build.MODEL.matches("Land Rover Explore");
    }

    /**
     * Carries out the server's instruction after a product is activated. action must be non-null,
     * and any action other than the four handled here is ignored. Failures in the deep-link,
     * my-maps and open-map paths show UnknownErrorDetailsDialog.
     */
    public static void processInstruction(final Activity activity, BullittService.BullittActivationInstructionModel instruction) {
        if (instruction.action.equals("open_deeplink")) {
            // IntentHelper resolves the deep link asynchronously, and results come back on the
            // main thread. A null intent shows the error dialog without a throwable.
            IntentHelper.getDeepLinkIntent(activity, instruction.deeplink, true, Analytics.SourceAction.Bullitt, false)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Intent>() {
                        @Override
                        public void call(Intent intent) {
                            if (intent != null) {
                                activity.startActivity(intent);
                            } else {
                                UnknownErrorDetailsDialog.show(activity, null);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable error) {
                            UnknownErrorDetailsDialog.show(activity, error);
                        }
                    });
        } else if (instruction.action.equals("show_screen")) {
            String screen = instruction.screen;
            // Only the "my-maps" screen is handled; any other name is shown as an ExposedException
            // in the error dialog.
            if (screen.equals("my-maps")) {
                // selected_layer is parsed before the request, so a non-numeric value throws here,
                // synchronously, instead of reaching the error callback.
                final int layer = Integer.parseInt(instruction.selected_layer);
                // Map details open only after the map tree update emits, and the emitted model
                // itself is not used. Unlike the other two asynchronous branches, this chain has
                // no observeOn.
                MapTreeProvider
                        .getInstance()
                        .updateFromNetwork()
                        .subscribe(new Action1<PremiumMapApiModel>() {
                            @Override
                            public void call(PremiumMapApiModel treeModel) {
                                Intent intent = MapDetailsActivity.createPremiumIntentForLayerId(activity, layer);
                                activity.startActivity(intent);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable error) {
                                UnknownErrorDetailsDialog.show(activity, error);
                            }
                        });
            } else {
                UnknownErrorDetailsDialog.show(activity, new ExposedException("Unknown screen: " + screen));
            }
        } else if (instruction.action.equals("open_map")) {
            // The instruction is captured in a final local for the anonymous callback below.
            final BullittService.BullittActivationInstructionModel parsedInstruction = instruction;
            // Online maps are fetched first (the argument is true), and the list that comes back
            // is not read. Only after it arrives is the main activity started, switched to the
            // instruction's layer on the map tab.
            OnlineMaps.getOnlineMaps(true).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<ArrayList<OnlineMapInfo>>() {
                @Override
                public void call(ArrayList<OnlineMapInfo> maps) {
                    // layer_id is parsed inside the callback, unlike selected_layer in the my-maps
                    // branch.
                    final int layerId = Integer.parseInt(parsedInstruction.layer_id);
                    Intent intent = MainActivity.createIntent(activity);
                    MainMap.IntentBuilder.switchToOnline(intent, layerId);
                    MainActivity.IntentBuilder.switchTab(intent, MainActivity.Tab.Map);
                    activity.startActivity(intent);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable error) {
                    UnknownErrorDetailsDialog.show(activity, error);
                }
            });
        } else if (instruction.action.equals("show_text")) {
            // Shows the server's text in a plain dialog whose only button closes it.
            String text = instruction.text;
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.content(text);
            builder.positiveText(R.string.dialog_button_close);
            builder.show();
        }
    }
}
