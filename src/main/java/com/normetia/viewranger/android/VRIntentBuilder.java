package com.normetia.viewranger.android;

import android.app.Activity;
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
import com.normetia.viewranger.android.map.VRMapActivity;
import com.normetia.viewranger.android.organizer.VROrganizerActivity;
import com.normetia.viewranger.android.overlay.VRBuddyBeaconActivity;
import com.normetia.viewranger.android.overlay.VRSoundPlayerActivity;
import com.normetia.viewranger.android.store.VRDownloadActivity;
import com.normetia.viewranger.android.overlay.VRObjectEditActivity;
import com.normetia.viewranger.android.store.VRStoreActivity;
import com.normetia.viewranger.android.tripview.VRTripViewActivity;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRBuddy;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.ui.account.AccountActivity;
import com.normetia.viewranger.ui.main.MainActivity;
import com.normetia.viewranger.ui.main.map.MainMap;

@Deprecated
public class VRIntentBuilder {

  /**
   * Extra holding the extras of the intent that started the app, handed on through the startup
   * screen.
   */
  public static final String ORIGINAL_INTENT_EXTRA = "ORIGINAL_INTENT_EXTRA";

  /**
   * Store pages that can be opened directly.
   */
  public enum DirectPage {
    Friends, Profile
  }

  /**
   * Intents built on a context that is not an activity (the application) start a new task.
   */
  private static Intent forContext(Context context, Intent intent) {
    if (!(context instanceof Activity)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  public static Intent getMainIntent(Context context) {
    return MainActivity.createIntent(context);
  }

  /**
   * The account screen, at the choice of how to sign in or create an account.
   */
  public static Intent getAccountConnectIntent(Context context) {
    return forContext(context, AccountActivity.createIntent(context, AccountActivity.Page.AccountStart));
  }

  /**
   * Runs one of the old map screen's launch commands (its "launchCommand" extra).
   */
  public static Intent getMapCommandIntent(Context context, int command) {
    Intent intent = new Intent(Intent.ACTION_VIEW, null, context, VRMapActivity.class);
    intent.putExtra("launchCommand", command);
    return forContext(context, intent);
  }

  public static Intent getMapExitIntent(Context context) {
    return forContext(context, new Intent(VRMapActivity.ACTION_MAP_EXIT, null, context, VRMapActivity.class));
  }

  /**
   * Opens the organizer on the given list mode; a route page lists the waypoints of route. The
   * organizer takes the country and the map position from the map settings, so country and
   * mapCentre are not passed on.
   */
  public static Intent getOrganizerIntent(Context context, int listMode, short country, VRIntegerPoint mapCentre,
                                          VRRoute route, String fileToImport) {
    Intent intent = new Intent(context, VROrganizerActivity.class);
    intent.putExtra("ListMode", listMode);
    if (route != null) {
      intent.putExtra("ROUTE_POI_ID", route.getPOIID());
    }
    if (fileToImport != null) {
      intent.setData(Uri.fromFile(new java.io.File(fileToImport)));
    }
    return forContext(context, intent);
  }

  /**
   * Opens the organizer with the file to import.
   */
  public static Intent getOrganizerIntent(Context context, String fileToImport) {
    return getOrganizerIntent(context, 0, MapSettings.getInstance().getCountry(), null, null, fileToImport);
  }

  public static Intent getOrganizerIntentSavedOnlineMaps(Context context) {
    return getOrganizerIntent(context, 14, MapSettings.getInstance().getCountry(), null, null, null);
  }

  public static Intent getOrganizerIntentSavedOnlineMapsOnlyForLayer(Context context, int layerId) {
    return getOrganizerIntent(context, 14, (short) layerId, null, null, null);
  }

  /**
   * Downloads the route with this server id.
   */
  public static Intent getRouteDownloadIntent(Context context, String routeId) {
    Intent intent = new Intent("VRDownloadRoute", null, context, VRDownloadActivity.class);
    intent.putExtra("VRRouteId", routeId);
    return forContext(context, intent);
  }

  /**
   * showPrompts false skips the dialogs that ask the user, such as the download complete one.
   */
  public static Intent getRouteDownloadIntent(Context context, String routeId, boolean showPrompts) {
    Intent intent = getRouteDownloadIntent(context, routeId);
    intent.putExtra("extra_show_prompts", showPrompts);
    return intent;
  }

  /**
   * Downloads the map file at the url; the result carries the downloaded file's path.
   */
  public static Intent getDownloadMapWithUrl(Context context, String url, boolean showPrompts) {
    Intent intent = new Intent("VRDownloadFile", Uri.parse(url), context, VRDownloadActivity.class);
    intent.putExtra("extra_show_prompts", showPrompts);
    return forContext(context, intent);
  }

  /**
   * Downloads the tiles of the saved online map selection at selectionIndex (old selections of
   * VROnlineMapSelectionManager); forceRefresh loads tiles already held again.
   */
  public static Intent getWebMapDownloadIntent(Context context, int selectionIndex, boolean forceRefresh) {
    Intent intent = new Intent("VRDownloadWebMap", null, context, VRDownloadActivity.class);
    intent.putExtra("VROnlineMapSelection.Index", selectionIndex);
    intent.putExtra("VROnlineMapSelection.Refresh", forceRefresh);
    return forContext(context, intent);
  }

  /**
   * Downloads the premium map of the layer over area; downloadType 1 is a selected area, 0 the
   * map at a point. fromDownloadGrid marks a start from the map's download grid.
   */
  public static Intent getMapDownloadIntent(Context context, VRMapSearchItem layer, int downloadType, VRRectangle area,
                                            boolean fromDownloadGrid) {
    Intent intent = new Intent("VRDownloadPremiumMap", null, context, VRDownloadActivity.class);
    intent.putExtra("VRMapCountry", layer.getCountry());
    intent.putExtra("VRMapScale", layer.getScale());
    intent.putExtra("VRMapLayer", layer.getLayerId());
    intent.putExtra("VRMapDownloadType", downloadType);
    if (area != null) {
      intent.putExtra("VRMapLeft", area.left);
      intent.putExtra("VRMapTop", area.top);
      intent.putExtra("VRMapRight", area.right);
      intent.putExtra("VRMapBottom", area.bottom);
    }
    intent.putExtra("VRFromDownloadGridOnMap", fromDownloadGrid);
    return forContext(context, intent);
  }

  public static Intent getMapDownloadIntent(Context context, VRMapSearchItem layer, int downloadType, VRIntegerPoint point,
                                            boolean fromDownloadGrid) {
    return getMapDownloadIntent(context, layer, downloadType, new VRRectangle(point.x, point.y, point.x, point.y), fromDownloadGrid);
  }

  /**
   * Plays the sound file or stream.
   */
  public static Intent getSoundPlayerIntent(Context context, Uri sound) {
    return forContext(context, new Intent(Intent.ACTION_VIEW, sound, context, VRSoundPlayerActivity.class));
  }

  /**
   * A requestCode below 0 starts the player without asking for a result.
   */
  public static void startSoundIntentFromUrl(Context context, String url, int requestCode) {
    Intent intent = getSoundPlayerIntent(context, Uri.parse(url));
    if (requestCode >= 0 && context instanceof Activity) {
      ((Activity) context).startActivityForResult(intent, requestCode);
    } else {
      context.startActivity(intent);
    }
  }

  /**
   * @param iLocation Where we want to center; if null or zero, the maps' last center is used.
   */
  public static Intent getInAppStoreIntent(Context iContext, short iSelectedCountry, VRIntegerPoint iLocation,
                                           boolean iIsRouteSearch, boolean iIsRouteSearchFromMap, boolean iIsPremiumStart) {
    if (iLocation == null || iLocation.isZero()) {
      iLocation = VRMapViewState.getMapsLastCenter();
    }
    Intent result = new Intent(iContext, VRStoreActivity.class);
    result.putExtra("SelectedCountry", iSelectedCountry);
    result.putExtra("LocationX", iLocation.x);
    result.putExtra("LocationY", iLocation.y);
    result.putExtra("IsRouteSearch", iIsRouteSearch);
    result.putExtra("IsRouteSearchFromMap", iIsRouteSearchFromMap);
    result.putExtra("IsPremiumStart", iIsPremiumStart);
    return forContext(iContext, result);
  }

  public static Intent getInAppStoreIntentForPage(Context iContext, DirectPage page) {
    Intent result = new Intent(iContext, VRStoreActivity.class);
    result.putExtra("IsMyFriendsPage", page == DirectPage.Friends);
    result.putExtra("IsMyProfilePage", page == DirectPage.Profile);
    return forContext(iContext, result);
  }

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
