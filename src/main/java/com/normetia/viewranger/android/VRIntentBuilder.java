package com.normetia.viewranger.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconActivity;
import com.normetia.viewranger.android.overlay.VRObjectEditActivity;
import com.normetia.viewranger.android.store.VRStoreActivity;
import com.normetia.viewranger.android.tripview.VRTripViewActivity;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

@Deprecated
public class VRIntentBuilder {

  /**
   * Shows the video in a transparent activity: a VideoView over a black background, with playback
   * controls. requestCode is forwarded to showView.
   */
  public static void startVideoIntentFromUrl(final Context context, final String url,
                                             final int requestCode) {

    VRTransparentActivity.showView(context, new VRViewsTempStorage.VRInitAndGetView() {

      @Override
      public View getView(VRActivity parentActivity) {
        RelativeLayout videoLayout = new RelativeLayout(context);
        videoLayout.setBackgroundColor(Color.BLACK);
        final VideoView video = new VideoView(context);
        videoLayout.addView(video, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ((RelativeLayout.LayoutParams) video.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The controller is built on the hosting activity, while the views use the passed context.
        MediaController mediaController = new MediaController(parentActivity);
        mediaController.setEnabled(true);
        // A timeout of 0 keeps the controls visible until they are hidden.
        mediaController.show(0);
        video.setMediaController(mediaController);
        video.setVideoURI(Uri.parse(url));
        video.requestFocus();
        video.start();
        return videoLayout;
      }

    }, requestCode);
  }


  /**
   * Extras depend on the object. Null gives a bare edit intent, and editRecordTrack takes
   * precedence over the object type. Buddies are identified by name, other objects by POI id and
   * type. Points on a route also carry the route's POI id.
   */
  public static Intent getEditIntent(Context context, VRBaseObject object, boolean editRecordTrack) {
    Intent intent = new Intent(Intent.ACTION_EDIT, null, context, VRObjectEditActivity.class);
    if (object == null)
      ;
    else if (editRecordTrack) {
      intent.putExtra("com.normetia.viewranger.EDIT_RECORD_TRACK", true);
    } else if (object.getTypeValue() == 11) {
      // Buddy object
      intent.putExtra("com.normetia.viewranger.OBJECT_TYPE", object.getTypeValue());
      // Relies on type 11 objects being VRBuddy; any other class makes this cast throw
      // ClassCastException.
      intent.putExtra("com.normetia.viewranger.BUDDY_NAME", ((VRBuddy) object).getName());
    } else {
      intent.putExtra("com.normetia.viewranger.OBJECT_POID", object.getPOIID());
      intent.putExtra("com.normetia.viewranger.OBJECT_TYPE", object.getTypeValue());
      VRBaseObject route = VRObjectEditor.getRoute(object);
      if ((object.isAPointType()) && (route != null)) {
        intent.putExtra("com.normetia.viewranger.OBJECT_ROUTE_POID", route.getPOIID());
      }
    }
    return intent;
  }

  public static void showTripView(Context context) {
    Intent intent = new Intent(Intent.ACTION_VIEW, null, context, VRTripViewActivity.class);
    context.startActivity(intent);
  }

  public static Intent getMapIntent(Context context, VRRectangle boundsToFit, boolean autoScaleToBounds,
                                    boolean includeRecordTrack, boolean includeRoutes, boolean watchBuddies,
                                    boolean forceKeepScreenOn) {
    // Without bounds, the intent opens the main activity with no map extras.
    Intent intent = MainActivity.createIntent(context);
    if (boundsToFit != null) {
      MainMap.IntentBuilder.showBounds(intent, boundsToFit);
      MainMap.IntentBuilder.autoScaleToBounds(intent, autoScaleToBounds);
    }
    return intent;
  }

  /**
   * Builds an intent for launching the beacon start prompt.
   *
   * @param context The context used to build the intent - probably your current activity.
   * @return The fully assembled intent.
   */
  public static Intent getBeaconStartIntent(Context context) {
    // All beacon intents target VRBuddyBeaconActivity and differ only in their action string.
    Intent startBeaconIntent =
        new Intent("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRStartBeaconPrompt", null, context,
            VRBuddyBeaconActivity.class);
    return startBeaconIntent;
  }

  /**
   * Builds an intent that launches the beacon activity with the watch buddy prompt.
   *
   * @param context The context from which to launch the beacon prompt.
   * @return The fully assembled intent.
   */
  public static Intent getBuddyWatchIntent(Context context) {
    Intent watchIntent =
        new Intent("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRWatchBuddyPrompt", null, context,
            VRBuddyBeaconActivity.class);
    return watchIntent;
  }

  /**
   * Builds an intent that launches the beacon activity which sends the user's location now.
   *
   * @param context The context from which to launch the beacon prompt.
   * @param iMapLocation Location to send; nullable, in which case no location extras are added.
   * @return The fully assembled intent.
   */
  public static Intent getSendBeaconNowIntent(Context context, VRCoordinate iMapLocation) {
    Intent sendLocationIntent =
        new Intent("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRSendBeaconNow", null, context,
            VRBuddyBeaconActivity.class);
    if (iMapLocation != null) {
      sendLocationIntent.putExtra("VRMapEasting", iMapLocation.getLatitude());
      sendLocationIntent.putExtra("VRMapNorthing", iMapLocation.getLongitude());
    }
    return sendLocationIntent;
  }

  /**
   * Builds an intent that launches the beacon activity with the add buddy prompt.
   *
   * @param context The context from which to launch the beacon prompt.
   * @param username Nullable.
   * @param password Nullable.
   * @return The fully assembled intent.
   */
  public static Intent getAddBuddyIntent(Context context, String username, String password) {
    Intent watchIntent = new Intent("com.normetia.viewranger.android.VRBuddyBeaconActivity.VRAddBuddyPrompt", null,
        context, VRBuddyBeaconActivity.class);
    // A null username or password leaves its extra absent rather than empty.
    if (username != null) {
      watchIntent.putExtra("VR_EXTRA_ADD_BUDDY_USERNAME", username);
    }
    if (password != null) {
      watchIntent.putExtra("VR_EXTRA_ADD_BUDDY_PASS", password);
    }
    return watchIntent;
  }

  public static Intent getAddBuddyIntent(Context iContext) {
    // Same prompt with no prefilled credentials.
    Intent result = getAddBuddyIntent(iContext, null, null);
    return result;
  }

  public static Intent getStartupIntent(Context iContext) {
    Intent result = new Intent(iContext, VRStartupActivity.class);
    return result;
  }

  /**
   * @param iLocation Where we want to center; if null or zero, the maps' last center is used.
   */
  @Deprecated
  public static Intent getInAppStoreUrlIntent(Context iContext, short iSelectedCountry, VRIntegerPoint iLocation,
                                              String iURLToLoad, boolean iLanunchedFromRouteSearchPanel) {
    Intent result = null;

    // A zero point is treated like a missing one, and the map's last center is used instead.
    if (iLocation == null || iLocation.isZero()) {
      iLocation = VRMapViewState.getMapsLastCenter();
    }

    result = new Intent(iContext, VRStoreActivity.class);

    result.putExtra("SelectedCountry", iSelectedCountry);
    result.putExtra("LocationX", iLocation.x);
    result.putExtra("LocationY", iLocation.y);
    // Route-search flags are always false for intents built here.
    result.putExtra("IsRouteSearch", false);
    result.putExtra("IsRouteSearchFromMap", false);
    result.putExtra("URLToLoad", iURLToLoad);
    // The extra key must match the spelling used by the reader exactly.
    result.putExtra("lanunchedFromRouteSearchPanel", iLanunchedFromRouteSearchPanel);

    return result;
  }
}
