/*
 * Builds the trees of settings rows shown by the settings screens. Each public static method
 * returns a new list of VRSettingsFields objects, most of them anonymous subclasses that read and
 * write one setting on the VRMapDocument singleton through getValue/setValue,
 * getCurrentValue/optionSelected or getColor/setColor pairs. getMainFields is the root: its
 * SublistField rows call the other list builders from getFields, and the storage rows chain
 * further into the folder chooser lists. Action rows open activities, dialogs or background jobs
 * through the context and SettingsFieldsDisplay they are given. Several lists decide which rows
 * exist from device or document state at the moment they are built, so a later change in that
 * state shows only when the list is built again.
 */
package com.normetia.viewranger.android.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.AlertDialogWrapper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.normetia.util.VRFileUtils;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.VROrganizerUtils;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRIntentBuilder;
import com.normetia.viewranger.android.accountwizard.VRWizardAccountFromSettingsActivity;
import com.normetia.viewranger.android.controls.Draw;
import com.normetia.viewranger.android.controls.VRImageView;
import com.normetia.viewranger.android.location.VRLocationDrivenService;
import com.normetia.viewranger.android.map.VRMapGestureShortcutsMgr;
import com.normetia.viewranger.android.map.VRMapUIActionsListener;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.android.sensors.VRDeviceScanActivity;
import com.normetia.viewranger.android.sensors.VRSensorsHolder;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.overlay.VRRecordTrackController;
import com.normetia.viewranger.overlay.VRRecordTrackControllerKeeper;
import com.normetia.viewranger.overlay.VRTrack;
import com.normetia.viewranger.ui.account.VRLicenseActivity;
import com.normetia.viewranger.ui.dialog.MaterialProgressDialog;
import com.normetia.viewranger.ui.settings.AnalyticsSettingActivity;
import com.normetia.viewranger.utils.MiscUtils;
import com.normetia.viewranger.utils.VREmailPrompt;
import com.normetia.viewranger.utils.VRExecutorProvider;
import com.normetia.viewranger.utils.VRScreenOnManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Class containing lists of {@link VRSettingsFields.VRSettingsField} for various screens within the settings screens.
 */
public class VRSettingsFieldLists
{
	/**
	 * Builds the top-level menu in a fixed order: display, drawing, GPS, trip view, maps, the
	 * optional sensors row, account, sync, beacon, navigation, sharing, search, storage and
	 * troubleshooting. The context argument is not read here. Each sublist gets the context its
	 * getFields is called with, and mBitmapCache is only forwarded to the storage sublist.
	 */
	public static List<VRSettingsFields.VRSettingsField> getMainFields(final Context context, final VRBitmapCache mBitmapCache)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		res.add(new VRSettingsFields.SublistField(R.string.settings_display, R.drawable.settings_display)
		{

			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				// Passes forMap false and a null listener, so the settings screen gets the full
				// display list and the compass toggle notifies no listener.
				return getDisplayFields(c, false, null);
			}
		});
		res.add(new VRSettingsFields.SublistField(R.string.settings_drawing, R.drawable.settings_drawing)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getDrawingFields(c);
			}
		});
		res.add(new VRSettingsFields.SublistField(R.string.settings_gps, R.drawable.settings_gps)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getGPSFields(c);
			}
		});
		res.add(new VRSettingsFields.SublistField(R.string.settings_trip_view, R.drawable.ic_tripview)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getTrackFields(c);
			}
		});
		
		res.add(new VRSettingsFields.SublistField(R.string.settings_maps, R.drawable.ic_map_view)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getMapFields(c);
			}
		});
		
		// The sensors row is added only on API 18 or later and only when the application's sensors
		// holder exists and reports itself initialised; otherwise the menu simply has one row
		// fewer.
		VRSensorsHolder holder = VRApplication.getApp().getSensorsHolder();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && holder != null && holder.isInitialise())
		{
			res.add(new VRSettingsFields.ActionField(R.string.settings_sensors, R.drawable.settings_sensor)
			{
				@Override
				public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
				{
					// The holder is fetched again at click time rather than reused from list
					// building, so a holder that is no longer connected sends the user to the scan
					// activity instead of the disconnect dialog.
					VRSensorsHolder holder = VRApplication.getApp().getSensorsHolder();
					if(holder != null && holder.isInitialise() && holder.isConnected())
					{
						showDeviceConnectedDialog(c);
					}else
					{
						Intent intent = new Intent(c, VRDeviceScanActivity.class);
						c.startActivity(intent);
					}
				}
				
				// Uses the holder captured when the menu was built, not the one fetched in
				// wasClicked. The positive button disconnects and then starts the scan activity;
				// the negative button only dismisses the dialog.
				private void showDeviceConnectedDialog(final Context c)
				{
					String deviceName = holder.getNameDeviceConnected();
					
					String messageDialog = null;
					// The message resource carries a $1 placeholder; String.replace substitutes
					// every occurrence, using the unnamed-device text when the holder reports a
					// null name.
					if(deviceName == null)
					{
						messageDialog = c.getString(R.string.settings_device_connected_message).replace("$1", c.getString(R.string.settings_device_unnamed));
					}else
					{
						messageDialog = c.getString(R.string.settings_device_connected_message).replace("$1", deviceName);
					}
					
					AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(c);
					
					builder.setMessage(messageDialog).setPositiveButton(c.getResources().getString(R.string.settings_device_disconnect_button), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							holder.disconnect();
							Intent intent = new Intent(c, VRDeviceScanActivity.class);
							c.startActivity(intent);
						}
					}).setNegativeButton(c.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					
					builder.create().show();
				}
				
				@Override
				public String getCaption(Context c)
				{
					// The caption is the not-connected text while no device is connected and null
					// once one is, read from the captured holder each time the caption is asked
					// for.
					return !holder.isConnected() ? c.getResources().getString(R.string.settings_device_not_connected) : null;
				}
			});
		}
		
		// An ActionField that starts the account wizard activity when clicked instead of listing
		// fields; its caption is the username only while a user is logged in, and null otherwise.
		VRSettingsFields.ActionField account = new VRSettingsFields.ActionField(R.string.settings_account)
		{

			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll) {

				Intent i = new Intent(c, VRWizardAccountFromSettingsActivity.class);
				c.startActivity(i);
			}

			@Override
			public String getCaption(Context c)
			{
				return VRMapDocument.getDocument().getUserLoggedIn() ? VRMapDocument.getDocument().getUsername() : null;
			}
		};
		// Presentation as a sublist and the image are set after construction because this
		// ActionField is created with only its title resource.
		account.setPresentAsSublist(true);
		account.setImageResource(R.drawable.settings_account);
		
		res.add(account);

		// The row labelled settings_sync opens getSynchronizeFields, while the row labelled
		// settings_synchronize below opens the beacon list from getBeaconFields.
		res.add(new VRSettingsFields.SublistField(R.string.settings_sync, R.drawable.settings_sync)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getSynchronizeFields(c);
			}
		});
		res.add(new VRSettingsFields.SublistField(R.string.settings_synchronize, R.drawable.settings_buddy_beacon)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getBeaconFields(c);
			}
		});
		res.add(new VRSettingsFields.SublistField(R.string.settings_navigation, R.drawable.settings_navigation)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getNavigationFields(c);
			}
		});
		res.add(new VRSettingsFields.SublistField(R.string.settings_sharing, R.drawable.settings_sharing)
		{
			// Gets a list of fields for the settings screen.
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getSharingFields(c);
			}
		});
				res.add(new VRSettingsFields.SublistField(R.string.settings_search, R.drawable.settings_route_search)
				{
					@Override
					public List<VRSettingsFields.VRSettingsField> getFields(Context c)
					{
						return getSearchFields(c);
					}
				});
		
		res.add(new VRSettingsFields.SublistField(R.string.settings_storage, 
				R.drawable.settings_storage
				)
		{
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				// The bitmap cache given to getMainFields reaches only this sublist, where the
				// storage analysis view in getMapFolderFields uses it to load folder icons.
				return getStorageFields(c, mBitmapCache);
			}
		});

		res.add(new VRSettingsFields.SublistField(R.string.settings_troubleshooting, R.drawable.settings_troubleshooting)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getTroubleshootingFields(c);
			}
		});	
		return res;
	}

	/**
	 * Builds the display list for two callers. With forMap false every row except prevent dimming
	 * is included. With forMap true the national grid, coordinates, units, multi-touch,
	 * screen-on-while-charging and trip-scroll rows are left out and prevent dimming is added.
	 * Auto-rotate, night mode, compass, trip summary, scale bar and lock scale appear in both. The
	 * context argument is not read, and listener may be null.
	 */
	public static List<VRSettingsFields.VRSettingsField> getDisplayFields(Context context, final boolean forMap, final VRMapUIActionsListener listener)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ National grid coordinates
		if(!forMap)
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_national_grid, VRSettingsOptionLists.nationalGrid())
		{

			@Override
			public int getCurrentValue()
			{
				return VRMapDocument.getDocument().getOverrideCountryCoordType();
			}

			@Override
			public void optionSelected(int option)
			{
				// The selected int is narrowed to short before it is stored, so an option value
				// above 32767 would wrap when cast.
				VRMapDocument.getDocument().setOverrideCountryCoordType((short) option);
			}
		});
		//-
		
		//+ Coordinates
		if(!forMap)
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_coordinates, VRSettingsOptionLists.coordinateTypes())
		{

			@Override
			public int getCurrentValue()
			{
				return VRMapDocument.getDocument().getCoordinateType();
			}

			@Override
			public void optionSelected(int option)
			{
				VRMapDocument.getDocument().setCoordinateType(option);
			}
		});
		//-
		
		//+ Units
		if(!forMap)
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_units, VRSettingsOptionLists.unitTypes())
		{
		
			@Override
			public int getCurrentValue()
			{
				return VRMapDocument.getDocument().getLengthType();
			}
		
			@Override
			public void optionSelected(int option)
			{
				VRMapDocument.getDocument().setLengthType(option);
			}
		});
		//-
		
		//+ Auto-rotate
		res.add(new VRSettingsFields.BooleanField(R.string.settings_auto_rotate)
		{
		
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setMapAutorotate(value);
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getMapAutorotate();
			}
		});
		//-
		
		//+ Prevent dimming
		if(forMap)
		res.add(new VRSettingsFields.BooleanField(R.string.settings_prevent_dimming)
		{
		
			@Override
			public void setValue(boolean value)
			{
				// The document stores this flag as 1 or 0, and VRScreenOnManager is told the
				// context changed straight after the write so it can re-evaluate the screen-on
				// state with the new value.
				VRMapDocument.getDocument().setScreenOn(value ? 1 : 0);
				VRScreenOnManager.getInstance().contextChanged();
			}
		
			@Override
			public boolean getValue()
			{
				// Only a stored 1 reads as checked; any other number, including values written
				// elsewhere, reads as unchecked.
				return VRMapDocument.getDocument().getScreenOn() == 1;
			}
			
			@Override
			public void wasClicked(Context context, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// The base click handling runs first, so getValue below reads the setting as it
				// stands after that handling; the hint message is shown only when prevent dimming
				// is then on.
				super.wasClicked(context, display, toRefresh, toRefreshAll);
				if(getValue()) // if true
				{
					display.showMessage(context.getString(R.string.settings_night_mode_hint), false);
				}
			}
		});
		//-
		
		//+ Night mode
		res.add(new VRSettingsFields.BooleanField(R.string.settings_night_mode)
		{
		
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setNightMode(value);
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().isNightMode();
			}
		});
		//-
		//+ Show compass
		res.add(new VRSettingsFields.BooleanField(R.string.settings_show_compass)
		{
		
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setShowHudCompass(value);
				// The document is written before the listener is called, so a listener that reads
				// showHudCompass sees the new value; with the null listener passed from the
				// settings screen the call is skipped.
				if (listener != null)
					listener.actionHUDcompassClicked();
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().showHudCompass();
			}
		});
		//-
		//+ Show trip summary
		res.add(new VRSettingsFields.BooleanField(R.string.settings_show_trip_summary)
		{
		
			@Override
			public void setValue(boolean value)
			{
				// Maps the toggle onto a visible trip-field count of 1 or 0. A count of 2 stored
				// elsewhere reads as unchecked here, and switching the toggle on then writes 1.
				VRMapDocument.getDocument().setMapVisibleTripFieldsCount(value ? 1 : 0);
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getMapVisibleTripFieldsCount() == 1;
			}
		});
		//-
		//+ Scale bar
		res.add(new VRSettingsFields.BooleanField(R.string.settings_scale_bar)
		{
		
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setScaleBar(value);
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().showScaleBar();
			}
		});
		//-
		//+ Lock Scale
		res.add(new VRSettingsFields.BooleanField(R.string.settings_lock_scale)
		{
		
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setScaleIsLocked(value);
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getScaleIsLocked();
			}
		});
		//-
		//+ Multi-touch
		if(!forMap)
		res.add(new VRSettingsFields.BooleanField(R.string.settings_multi_touch)
		{
		
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setAllowMapMultiTouch(value);
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().allowMapMultiTouch();
			}
		});
		//-
		//+ Screen on while charging
		if(!forMap)
		res.add(new VRSettingsFields.BooleanField(R.string.settings_screen_on_charging)
		{
		
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setScreenOnWhileCharging(value);
				// As with prevent dimming, the screen-on manager is notified immediately after the
				// document changes so the charging rule is applied against the new value.
				VRScreenOnManager.getInstance().contextChanged();
			}
		
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getScreenOnWhileCharging();
			}
		});
		//-
		//+ Trip scroll amount
		if(!forMap)
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_trip_scroll_amount, VRSettingsOptionLists.tripscrollTimes())
		{
			@Override
			public int getCurrentValue()
			{
				return VRMapDocument.getDocument().getTripViewScrollTimeWindow();
			}
			
			@Override
			public void optionSelected(int option)
			{
				VRMapDocument.getDocument().setTripViewScrollTimeWindow(option);
			}
		});
		//-
		
		return res;
	}
	
	/**
	 * Builds the drawing list: a nested colours sublist first, then the track style option and
	 * four on/off rendering toggles, each a direct read and write on the document.
	 */
	public static List<VRSettingsFields.VRSettingsField> getDrawingFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();

		//+ Colors
		res.add(new VRSettingsFields.SublistField(R.string.settings_colours)
		{
		
			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getDrawingColorFields(c);
			}
		});
		//-

		//+ Track style
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_track_style, VRSettingsOptionLists.trackStyles())
		{

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setTrackStyle(option);
            }

            @Override
            public int getCurrentValue()
            {
                return VRMapDocument.getDocument().getTrackStyle();
            }
		});
		//-

		//+ DrawLarge
		res.add(new VRSettingsFields.BooleanField(R.string.settings_draw_large)
		{

            @Override
            public boolean getValue()
            {
                return VRMapDocument.getDocument().getDrawLarge();
            }

            @Override
            public void setValue(boolean value)
            {
                VRMapDocument.getDocument().setDrawLarge(value);
            }
		});
		//-

		//+ DrawBigText
		res.add(new VRSettingsFields.BooleanField(R.string.settings_draw_big_text)
		{

            @Override
            public boolean getValue()
            {
                return VRMapDocument.getDocument().getDrawBigText();
            }

            @Override
            public void setValue(boolean value)
            {
                VRMapDocument.getDocument().setDrawBigText(value);
            }
		});
		//-

		//+ DrawBBox
		res.add(new VRSettingsFields.BooleanField(R.string.settings_draw_buddy_outline)
		{

            @Override
            public boolean getValue()
            {
                return VRMapDocument.getDocument().showBuddyOutline();
            }

            @Override
            public void setValue(boolean value)
            {
                VRMapDocument.getDocument().setShowBuddyOutline(value);
            }
		});
		//-

		//+ faster
		res.add(new VRSettingsFields.BooleanField(R.string.settings_draw_faster)
		{
			@Override
            public boolean getValue()
            {
                return VRMapDocument.getDocument().getDrawFaster();
            }

			@Override
            public void setValue(boolean value)
            {
                VRMapDocument.getDocument().setDrawFaster(value);
            }
		});
		//-

		return res;
	}

	/**
	 * Builds seven colour rows. Each getter converts the document's colour object with asInt and
	 * each setter hands the picked int straight back, so the fields only ever deal in plain int
	 * colours.
	 */
	public static List<VRSettingsFields.VRSettingsField> getDrawingColorFields(Context context) {

		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();

		//+ Colours : Selection
		res.add(new VRSettingsFields.ColorField(R.string.settings_color_selection)
		{

            @Override
            public int getColor()
            {
                return VRMapDocument.getDocument().getSelectionColour().asInt();
            }

            @Override
            public void setColor(int color)
            {
                VRMapDocument.getDocument().setSelectionColour(color);
            }
		});
		//-

		//+ Colours : Location
		res.add(new VRSettingsFields.ColorField(R.string.settings_color_location)
		{

            @Override
            public int getColor()
            {
                return VRMapDocument.getDocument().getGPSColor().asInt();
            }

            @Override
            public void setColor(int color)
            {
                VRMapDocument.getDocument().setGPSColor(color);
            }
		});
		//-

		//+ Colours : Track
		res.add(new VRSettingsFields.ColorField(R.string.settings_color_track)
		{

            @Override
            public int getColor()
            {
                return VRMapDocument.getDocument().getTrackColour().asInt();
            }

            @Override
            public void setColor(int color)
            {
                VRMapDocument.getDocument().setTrackColour(color);
            }
		});
		//-

		//+ Colours : Route
		res.add(new VRSettingsFields.ColorField(R.string.settings_color_route)
		{

            @Override
            public int getColor()
            {
                return VRMapDocument.getDocument().getRouteColour().asInt();
            }

            @Override
            public void setColor(int color)
            {
                VRMapDocument.getDocument().setRouteColour(color);
            }
		});
		//-

		//+ Colours : Track recording
		res.add(new VRSettingsFields.ColorField(R.string.settings_color_record_track)
		{

            @Override
            public int getColor()
            {
                return VRMapDocument.getDocument().getRecordTrackColour().asInt();
            }

            @Override
            public void setColor(int color)
            {
                VRMapDocument.getDocument().setRecordTrackColour(color);
            }
		});
		//-

		//+ BBox outline
		res.add(new VRSettingsFields.ColorField(R.string.settings_color_buddy_outline)
		{

            @Override
            public int getColor()
            {
                return VRMapDocument.getDocument().getBuddyOutlineColor().asInt();
            }

            @Override
            public void setColor(int color)
            {
                VRMapDocument.getDocument().setBuddyOutlineColor(color);
            }
		});
		//-

		//+ BBox reporting
		res.add(new VRSettingsFields.ColorField(R.string.settings_color_buddy_reporting)
		{

            @Override
            public int getColor()
            {
                return VRMapDocument.getDocument().getBuddyReportingColor().asInt();
            }

            @Override
            public void setColor(int color)
            {
                VRMapDocument.getDocument().setBuddyReportingColor(color);
            }
		});
		//-
		return res;
	}
	
	/**
	 * Builds the GPS list with a middle section chosen by the GPS mode stored when the list is
	 * built. Continuous mode gets auto-disconnect and single-fix rows; any other mode gets the
	 * request interval, the switch-to-continuous rule, auto-disconnect and single-fix. The
	 * direction-vector, stationary-speed and direction-sample rows follow in both cases.
	 */
	public static List<VRSettingsFields.VRSettingsField> getGPSFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ GPS Mode
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gps_mode, VRSettingsOptionLists.gpsModes())
		{
			@Override
			public int getCurrentValue()
			{
				return VRMapDocument.getDocument().getGPSMode();
			}

			@Override
			public void optionSelected(int option)
			{
				VRMapDocument.getDocument().setGPSMode(option);
			}
			
			@Override
			public String getCaption2(Context c)
			{
				return c.getString(R.string.settings_gps_mode_caption);
			}
		});
		//-
		
		//+ Mode dependent options
		if (VRMapDocument.getDocument().getGPSMode() == VRMapDocument.GPS_MODE_CONTINUOUS)
		{
			res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gps_auto_disconnect, VRSettingsOptionLists.gpsAutoDisconnectValues())
			{
				@Override
				public int getCurrentValue()
				{
					return VRMapDocument.getDocument().getGpsAutoDisconnect();
				}
				
				@Override
				public void optionSelected(int value)
				{
					VRMapDocument.getDocument().setGpsAutoDisconnect(value);
				}
				
				@Override
				public String getCaption2(Context c)
				{
					return c.getString(R.string.settings_gps_auto_disconnect_caption);
				}
			});
			
			//+ Single fix
			res.add(new VRSettingsFields.BooleanField(R.string.settings_gps_single_fix)
			{
				@Override
				public void setValue(boolean value)
				{
					VRMapDocument.getDocument().setGpsSingleFix(value);
				}
			
				@Override
				public boolean getValue()
				{
					return VRMapDocument.getDocument().getGpsSingleFix();
				}
				
				@Override
				public String getCaption2(Context c)
				{
					return c.getString(R.string.settings_gps_interval_caption);
				}
			});
			//-
		}
		else
		{
			// In this branch the auto-disconnect and single-fix rows are built exactly as in the
			// continuous branch, but come after the interval and switch rows.
			res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gps_interval, VRSettingsOptionLists.gpsIntervalRequestValues())
			{
				@Override
				public int getCurrentValue()
				{
					return VRMapDocument.getDocument().getGpsIntervalRequest();
				}
				
				@Override
				public void optionSelected(int value)
				{
					VRMapDocument.getDocument().setGpsIntervalRequest(value);
				}
			});
			//-
			
			//+ Switch to continuous when
			res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gps_switch_continuous, VRSettingsOptionLists.switchGpsModes())
			{

				@Override
                public int getCurrentValue()
                {
                    return VRMapDocument.getDocument().getGPSSwitchMode();
                }

				@Override
                public void optionSelected(int option)
                {
                    VRMapDocument.getDocument().setGPSSwitchMode(option);
                }
				
				@Override
				public String getCaption2(Context c)
				{
					return c.getString(R.string.settings_gps_switch_caption);
				}
			});
			//-
			//+Auto disconnect
			res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gps_auto_disconnect, VRSettingsOptionLists.gpsAutoDisconnectValues())
			{
				@Override
				public int getCurrentValue()
				{
					return VRMapDocument.getDocument().getGpsAutoDisconnect();
				}
				
				@Override
				public void optionSelected(int value)
				{
					VRMapDocument.getDocument().setGpsAutoDisconnect(value);
				}
				
				@Override
				public String getCaption2(Context c)
				{
					return c.getString(R.string.settings_gps_auto_disconnect_caption);
				}
			});
			//-
			//+ Single fix
			res.add(new VRSettingsFields.BooleanField(R.string.settings_gps_single_fix)
			{
				@Override
				public void setValue(boolean value)
				{
					VRMapDocument.getDocument().setGpsSingleFix(value);
				}
			
				@Override
				public boolean getValue()
				{
					return VRMapDocument.getDocument().getGpsSingleFix();
				}
				
				@Override
				public String getCaption2(Context c)
				{
					return c.getString(R.string.settings_gps_interval_caption);
				}
			});
			//-
		}
		
		//+ Direction vector time
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_direction_vector_time, VRSettingsOptionLists.headingVectorTimes())
		{

            @Override
            public int getCurrentValue()
            {
                return VRMapDocument.getDocument().getHeadingVectorTime();
            }

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setHeadingVectorTime(option);
            }
		});
		//-
		
		//+Minimum Stationary Speed
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_min_stationary_speed, VRSettingsOptionLists.stationarySpeeds())
		{
	
            @Override
            public int getCurrentValue()
            {
                // The stored stationary speed is truncated to int to match against the int
                // options; for example a stored 1.7 reads as 1, and choosing an option writes back
                // a whole number.
                return (int) VRMapDocument.getDocument().getGPSMinimumStationarySpeed();
            }

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setGPSMinimumStationarySpeed(option);
            }
		});
		
		//-
		
		//+ Direction sample number
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_direction_samples, VRSettingsOptionLists.headingSamples())
		{

            @Override
            public int getCurrentValue()
            {
                return VRMapDocument.getDocument().getGPSDirectionSampleNumber();
            }

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setGPSDirectionSampleNumber(option);
            }
		});
		//-
		return res;
	}
	
	/**
	 * Builds the trip view list: the auto-track toggle with its caption, then four option rows for
	 * minimum distance, minimum time, split time and mark time, each bound to its own getter and
	 * setter pair on the document.
	 */
	public static List<VRSettingsFields.VRSettingsField> getTrackFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ Auto-track
		res.add(new VRSettingsFields.BooleanField(R.string.settings_auto_track)
		{
			@Override
            public boolean getValue()
            {
                return VRMapDocument.getDocument().getAutoRecord();
            }

			@Override
            public void setValue(boolean value)
            {
                VRMapDocument.getDocument().setAutoRecord(value);
            }
			
			@Override
			public String getCaption2(Context c)
			{
				return c.getString(R.string.settings_auto_track_caption);
			}
		});
		//-
		//+ Track Minimum distance
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_track_min_distance, VRSettingsOptionLists.trackMinDistance())
		{

            @Override
            public int getCurrentValue()
            {
                return VRMapDocument.getDocument().getTrackMinimumDistance();
            }

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setTrackMinimumDistance(option);
            }
		});
		//-
		//+ Track Minimum time
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_track_min_time, VRSettingsOptionLists.trackMinTime())
		{

            @Override
            public int getCurrentValue()
            {
                return VRMapDocument.getDocument().getTrackMinimumTime();
            }

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setTrackMinimumTime(option);
            }
		});
		//-
		//+ Track Split time
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_track_split_time, VRSettingsOptionLists.trackSplitTime())
		{

            @Override
            public int getCurrentValue()
            {
                return VRMapDocument.getDocument().getTrackSplitTime();
            }

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setTrackSplitTime(option);
            }
		});
		//-
		//+ Mark track time
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_track_mark_time, VRSettingsOptionLists.trackMarkTime())
		{

            @Override
            public int getCurrentValue()
            {
                return VRMapDocument.getDocument().getTrackMarkTime();
            }

            @Override
            public void optionSelected(int option)
            {
                VRMapDocument.getDocument().setTrackMarkTime(option);
            }
		});
		//-
		return res;
	}
	
	/**
	 * Builds the maps list: two scale corrections sharing the same double option list, the toggle
	 * for remembering online maps offline, the online cache size, a clear-cache action and the
	 * tile-button toggle.
	 */
	public static List<VRSettingsFields.VRSettingsField> getMapFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ Premium map adjust scale
		res.add(new VRSettingsFields.DoubleOptionsField(R.string.settings_premium_scale_adjust, VRSettingsOptionLists.mapScaleOptions())
		{
			@Override
			public double getCurrentValue()
			{
				// Premium and online scale corrections use the same option list but are stored
				// separately on the document as doubles.
				return VRMapDocument.getDocument().getUserPremiumMapScaleCorrection();
			}
			
			@Override
			public void optionSelected(double option)
			{
				VRMapDocument.getDocument().setUserPremiumMapScaleCorrection(option);
			}
		});
		//-
		
		//+ Online adjust scale
		res.add(new VRSettingsFields.DoubleOptionsField(R.string.settings_online_scale_adjust, VRSettingsOptionLists.mapScaleOptions())
		{
			@Override
			public double getCurrentValue()
			{
				return VRMapDocument.getDocument().getUserOnlineMapScaleCorrection();
			}
			
			@Override
			public void optionSelected(double option)
			{
				VRMapDocument.getDocument().setUserOnlineMapScaleCorrection(option);
			}
		});
		//-

		//+ Option cache maps
		res.add(new VRSettingsFields.BooleanField(R.string.settings_remember_online_maps)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().rememberOnlineMapsOffline();
			}

			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setRememberOnlineMapsOffline(value);
			}
		});
		//-

		//+ Cache size
		res.add(new VRSettingsFields.CustomIntField(R.string.settings_cache_size)
		{
            // A free-entry integer field; getMin and getMax bound the accepted cache size to the
            // range 1 to 20000, in whatever unit the document uses for it.
            @Override
            public int getValue()
            {
                return VRMapDocument.getDocument().getOnlineMapCacheSize();
            }

            @Override
            public void setValue(int value)
            {
                VRMapDocument.getDocument().setOnlineMapCacheSize(value);
            }

            @Override
            public int getMin()
            {
                return 1;
            }

            @Override
            public int getMax()
            {
                return 20000;
            }
        });
		//-

		//+ Clear cache
		res.add(new VRSettingsFields.ActionField(R.string.settings_clear_cache)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// A new ClearCacheDialogs is created for every click with that click's context, so
				// no dialog state carries over between clicks.
				ClearCacheDialogs d = new ClearCacheDialogs(c);
				d.showDialog();
			}
		});
		//-Clear cache

		res.add(new VRSettingsFields.BooleanField(R.string.settings_tile_buttons)
		{
			@Override
			public boolean getValue()
			{
				// The stored value is inverted: 0 means the tile buttons are on and reads as
				// checked, while checking the row writes 0 and unchecking writes 1. Any stored
				// number other than 0 reads as unchecked.
				return VRMapDocument.getDocument().getDisplayTileButtons() == 0;
			}

			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setDisplayTileButtons(value ? 0 : 1);
			}
		});
		return res;
	}
	
	/**
	 * Builds the sync list: three toggles choosing what sync uploads or downloads, then a reset
	 * action that asks for confirmation and runs the reset through the display's background
	 * executor.
	 */
	public static List<VRSettingsFields.VRSettingsField> getSynchronizeFields(final Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ Upload Routes
		res.add(new VRSettingsFields.BooleanField(R.string.settings_sync_upload_routes)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().syncUploadRoutes();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setSyncUploadRoutes(value);
			}
		});
		//-
		
		//+ Download track data
		res.add(new VRSettingsFields.BooleanField(R.string.settings_sync_download_tracks)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().syncDownloadTracks();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setSyncDownloadTracks(value);
			}
		});
		//-
		
		//+ Download settings
		res.add(new VRSettingsFields.BooleanField(R.string.settings_sync_download_settings)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().syncDownloadSettings();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setSyncDownloadSettings(value);
			}
		});
		//-
		
		//+ Reset progress
		res.add(new VRSettingsFields.ActionField(R.string.settings_reset_sync)
		{
			@Override
			public void wasClicked(final Context c, final VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// The reset clears the per-object sync times and sets the last server sync time to
				// 0; this runnable and the toast runnable after it are handed together to
				// executeInTheBackGround.
				final Runnable inBackground = new Runnable()
				{
					
					@Override
					public void run()
					{
						VRObjectEditor.resetObjectSyncTimes();
						VRMapDocument.getDocument().setLastServerSyncTime(0L, true);
					}
				};
				final Runnable after = new Runnable()
				{
					
					@Override
					public void run()
					{
						Toast.makeText(c, R.string.settings_done_toast, Toast.LENGTH_SHORT).show();
					}
				};
				
					// The dialog is built with the context passed to getSynchronizeFields, while
					// the toast uses the click's context c. The negative button has a null
					// listener, so cancelling only closes the dialog.
					AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
					builder.setMessage(R.string.settings_reset_sync).setNegativeButton(context.getString(R.string.dialog_cancel), null).setPositiveButton(context.getString(R.string.dialog_yes),
					        new DialogInterface.OnClickListener()
					        {
					        	public void onClick(DialogInterface dialog, int which)
                                {
                                	display.executeInTheBackGround(inBackground, after);
					        	}
					        });
					
					try
					{
						builder.create().show();
					} catch(Exception e)
					{
						// Dialog could not be shown, run the reset directly
						display.executeInTheBackGround(inBackground, after);
					}
			}
		});
		//-Reset progress
		
		return res;
		
	}
	
	/**
	 * Builds the beacon list: a masked PIN field, the report period whose options are built from
	 * the context, offline queueing of reports and auto-start.
	 */
	public static List<VRSettingsFields.VRSettingsField> getBeaconFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ Pin
		res.add(new VRSettingsFields.PasswordField(R.string.settings_beacon_pin) // Edit Pin
		{
			@Override
			public String getValue()
			{
				return VRMapDocument.getDocument().getBuddyBeaconPin();
			}
			
			@Override
			public void setValue(String value)
			{
				VRMapDocument.getDocument().setBuddyBeaconPin(value, false);
			}
		});
		//-
		//+ Period
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_beacon_period, VRSettingsOptionLists.beaconReportTimes(context))
		{
			@Override
			public int getCurrentValue()
			{
				return VRMapDocument.getDocument().getBuddyBeaconReportPeriod();
			}
			
			@Override
			public void optionSelected(int option)
			{
				VRMapDocument.getDocument().setBuddyBeaconReportPeriod(option);
			}
			
		});
		//-
		//+ Queue reports offline
		res.add(new VRSettingsFields.BooleanField(R.string.settings_beacon_queue_offline)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().queueBuddyBeaconReports();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setQueueBuddyBeaconReports(value);
			}
		});
		//-
		//+ Auto-start
		res.add(new VRSettingsFields.BooleanField(R.string.settings_beacon_auto_start)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getBuddyBeaconAutostartSetting();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setBuddyBeaconAutostart(value);
			}
		});
		//-
		
		return res;
		
	}

	/**
	 * Builds the navigation list: route following and the auto-advance distance, the navigation
	 * arrow choice on devices with a magnetometer, then two titled alarm groups, one for POI or
	 * waypoint arrival and one for XTE, each with an on/off row, a distance from 1 to 150000 and a
	 * sound.
	 */
	public static List<VRSettingsFields.VRSettingsField> getNavigationFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ Route navigation
		res.add(new VRSettingsFields.BooleanField(R.string.settings_auto_follow_route)
		{
			@Override
			public boolean getValue()
			{
                return VRMapDocument.getDocument().autoFollowRoute();
			}
			
			@Override
			public void setValue(boolean value)
			{
                VRMapDocument.getDocument().setAutoFollowRoute(value);
			}
		});
		//-

		//+ Auto-advance
		res.add(new VRSettingsFields.CustomIntField(R.string.settings_auto_advance)
        {
            @Override
            public int getValue()
            {
                // Auto-advance is a free-entry integer limited by getMin and getMax to 1 through
                // 150000.
                return VRMapDocument.getDocument().getRouteMoveToNextDistance();
            }

            @Override
            public void setValue(int value)
            {
                VRMapDocument.getDocument().setRouteMoveToNextDistance(value);
            }

            @Override
            public int getMin()
            {
                return 1;
            }

            @Override
            public int getMax()
            {
                return 150000;
            }
        });
		//-
		
		//+ Navigation arrow
				//Only offered if the device has a magnetometer
				boolean hasCompass = ((SensorManager)context.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null;
				// getDefaultSensor returns null when no magnetic field sensor exists, so the arrow
				// row is omitted on such devices; the check runs once, while the list is built.
				if(hasCompass)
					res.add(new VRSettingsFields.IntOptionsField(R.string.settings_navigation_arrow, VRSettingsOptionLists.navigationArrowMethod())
					{
						@Override
						public int getCurrentValue()
						{
							return VRMapDocument.getDocument().getNavigationArrowMethod();
						}
						@Override
						public void optionSelected(int option)
						{
							VRMapDocument.getDocument().setNavigationArrowMethod(option);
						}
					});
				//-Navigation arrow
		
		//+ POI/Waypoint : Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_poi_alarm_title))
				;
		//-
		//+ POI/Waypoint : Active
		res.add(new VRSettingsFields.BooleanField(R.string.settings_alarm_active)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getPoiWptAlarmSetting();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setPoiWptAlarmSetting(value);
			}
		});
		//-
		//+ POI/Waypoint : Distance
		res.add(new VRSettingsFields.CustomIntField(R.string.settings_alarm_distance)
		{
			@Override
            public int getValue()
            {
				return VRMapDocument.getDocument().getArrivalAlarmDistance();
            }
            @Override
            public void setValue(int value)
            {
            	VRMapDocument.getDocument().setArrivalAlarmDistance(value);
            }
            @Override
            public int getMin()
            {
                return 1;
            }
            @Override
            public int getMax()
            {
                return 150000;
            }
		});
		//-
		//+ POI/Waypoint : Sound
		res.add(new VRSettingsFields.RingtoneField(R.string.settings_alarm_sound)
		{
			@Override
            public String getValue()
            {
				return VRMapDocument.getDocument().getArrivalAlarmSound();
            }
            @Override
            public void saveValue(String value)
            {
            	// A cleared ringtone choice arrives as null and is stored as an empty string, so
            	// setArrivalAlarmSound is never called with null from here.
            	if (value == null)
            		value = "";
            	VRMapDocument.getDocument().setArrivalAlarmSound(value);
            }
		});
		//-
		
		//+ XTE : Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_xte_alarm_title))
				;
		//-
		//+ XTE : Active
		res.add(new VRSettingsFields.BooleanField(R.string.settings_alarm_active)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getXTEAlarmSetting();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setXTEAlarmSetting(value);
			}
		});
		//-
		//+ XTE : Distance
		res.add(new VRSettingsFields.CustomIntField(R.string.settings_xte_alarm_distance)
		{
			@Override
            public int getValue()
            {
				return VRMapDocument.getDocument().getXteAlarmDistance();
            }
            @Override
            public void setValue(int value)
            {
            	VRMapDocument.getDocument().setXteAlarmDistance(value);
            }
            @Override
            public int getMin()
            {
                return 1;
            }
            @Override
            public int getMax()
            {
                return 150000;
            }
		});
		//-
		//+ XTE : Sound
		res.add(new VRSettingsFields.RingtoneField(R.string.settings_xte_alarm_sound)
		{
			@Override
            public String getValue()
            {
				return VRMapDocument.getDocument().getXteAlarmSound();
            }
            @Override
            public void saveValue(String value)
            {
            	// Same null-to-empty mapping as the arrival sound, so the XTE sound setter also
            	// never receives null from this field.
            	if (value == null)
            		value = "";
            	VRMapDocument.getDocument().setXteAlarmSound(value);
            }
		});
		//-
		return res;
	}

	/**
	 * Builds the search list: whether to search local data, whether to search the server, and
	 * whether to prompt for gazetteer downloads; only the last row has a caption.
	 */
	public static List<VRSettingsFields.VRSettingsField> getSearchFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ Search location
		res.add(new VRSettingsFields.BooleanField(R.string.settings_search_local)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().searchLocal();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setSearchLocal(value);
			}
		});
		//-
		//+ Search server
		res.add(new VRSettingsFields.BooleanField(R.string.settings_search_server)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().searchServer();
			}
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setSearchServer(value);
			}
		});
		//-
		
		//+ Gazetteer download prompt
		res.add(new VRSettingsFields.BooleanField(R.string.settings_gazetteer_prompt)
		{
			@Override
			public String getCaption(Context c) {
				return c.getString(R.string.settings_gazetteer_prompt_caption);
			}

			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().shouldPromptForGazetteerDownload();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setPromptForGazetteerDownload(value);
			}
		});
		//-
		return res;
	}
	
	/**
	 * Builds the sharing list: a GPX file title followed by one toggle for including the author in
	 * exported GPX files.
	 */
	public static List<VRSettingsFields.VRSettingsField> getSharingFields(Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ GPX file
		res.add(new VRSettingsFields.TitleField(R.string.settings_gpx_file_title));
		res.add(new VRSettingsFields.BooleanField(R.string.settings_gpx_include_author)
		{
			
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getGPXExportIncludeAuthor();
				
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setGPXExportIncludeAuthor(value);
			}
		});
		//-
		
		return res;
	}
	
	/**
	 * Returns null when VRAppFolderManager reports no unused SD card path, so callers must check
	 * before adding the result. Otherwise it returns a row offering that path. forDefaultFolder
	 * decides which preference the new folder fills, default or maps, and whether a confirmation
	 * dialog is shown first.
	 */
	private static VRSettingsFields.VRSettingsField getUnusedSdCardFolderField(final boolean forDefaultFolder)
	{
		final String sdPath = VRAppFolderManager.getUnusedSDCardPath();
		if (sdPath == null)
		{
			return null;
		} else
		{
			return new VRSettingsFields.CustomBooleanField(R.string.settings_folder_internal)
			{
                @Override
                public boolean getValue()
                {
                    // The row always reads as unselected and setValue ignores its argument; the
                    // folder is only created and chosen from wasClicked.
                    return false;
                }

                @Override
                public int getMode()
                {
                    return 1;
                }

                @Override
                public void setValue(boolean value)
                {
                }

                private void setAsMainFolder()
                {
                    // createUnusedSDCardFolder may return null, in which case nothing is stored
                    // and no reset happens. On success the new folder's uid becomes the preferred
                    // default or maps folder, and the manager is reset so later lookups see the
                    // change.
                    VRAppFolder folder = VRAppFolderManager.createUnusedSDCardFolder();
                    if (folder != null)
                    {
                        if (forDefaultFolder)
                            VRMapDocument.getDocument().setPreferredMainDefaultFolderId(folder.getUid());
                        else
                            VRMapDocument.getDocument().setPreferredMainMapsFolderId(folder.getUid());
                        VRAppFolderManager.reset(true);
                    }
                }

                @Override
                public void wasClicked(Context context, final VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
                {
                    // Changing the default folder asks for confirmation first, while choosing a
                    // maps folder applies at once. In both paths the display steps back once after
                    // the change, and cancelling the dialog leaves all settings as they were.
                    if (forDefaultFolder)
                    {
                        AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
                        builder.setMessage(R.string.settings_folder_set_main_confirm);
                        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                setAsMainFolder();
                                display.oneStepBack();
                            }
                        });
                        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
                        builder.show();
                    } else
                    {
                        setAsMainFolder();
                        display.oneStepBack();
                    }
                }

                @Override
                public String getCaption(Context c)
                {
                    // The caption is the SD card path captured when this row was built, not read
                    // again at display time.
                    return sdPath;
                }

                @Override
                public int getCaptionImage()
                {
                    return R.drawable.settings_storage_card;
                }

                @Override
                public String getCaption2(Context c)
                {
                    // The default-folder variant shows the contents template with every %d
                    // replaced by 0; the maps variant returns null and so has no second caption.
                    return (forDefaultFolder ? c.getResources().getString(R.string.settings_folder_contents).replace("%d", "0") : null);
                }
            };
		}
	}

	
	/**
	 * Builds the default-folder chooser: a title, one row per writable folder in display order,
	 * and the unused SD card row when there is one. All folder rows use mode 1 and return the
	 * whole list as their dependent fields; each reads as selected when its folder is the main
	 * default.
	 */
	public static List<VRSettingsFields.VRSettingsField> getDefaultFolderFields(final Context context)
	{
		final List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_storage_folders_title));
		//-Title
		
		//+ avail.folders			
		List<VRAppFolder> allPaths = VRAppFolderManager.getInstance().getAllSortedForDisplay();
		
		for(int i=0; i < allPaths.size(); i++) 
		{
			final VRAppFolder vrFolder = allPaths.get(i);

			// A folder is listed only when it is marked writable and also passes an actual write
			// check on its path; folders failing either test are left out entirely.
			if (vrFolder.isWritable() && VRFileUtils.canWriteToPath(vrFolder.getPath())) {

				// 2 = external SD card, 1 = app private storage
				int folderNameRes;
				// Location 2 takes the settings_folder_internal label and location 1 the
				// settings_folder_sd_card label, while the caption image below pairs 2 with the
				// card icon and 1 with the phone icon; any other value gets the external label and
				// the plain storage icon.
				if (vrFolder.getPhysicalLocation() == 2) {
					folderNameRes = R.string.settings_folder_internal;
				} else if (vrFolder.getPhysicalLocation() == 1) {
					folderNameRes = R.string.settings_folder_sd_card;
				} else {
					folderNameRes = R.string.settings_folder_external;
				}

				VRSettingsFields.CustomBooleanField location = new VRSettingsFields.CustomBooleanField(folderNameRes) {

					@Override
					public void setValue(boolean value) {
					}

					@Override
					public void wasClicked(Context context, final VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll) {
						// Clicking the already selected folder does nothing. Otherwise writability
						// is checked again at click time, and a toast reports a folder that can no
						// longer be written instead of offering the confirmation.
						if (!getValue()) {
							if (!VRFileUtils.canWriteToPath(vrFolder.getPath()))
								Toast.makeText(context, context.getResources().getString(R.string.settings_folder_not_writable), Toast.LENGTH_SHORT).show();
							else {
								AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
								builder.setMessage(R.string.settings_folder_select_confirm);
								builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// When no preferred maps folder has been stored yet, the
										// current main maps folder's uid is stored first, so the
										// maps preference is recorded before the default changes;
										// then the default is set, the manager reset and the
										// display steps back one level.
										if (VRMapDocument.getDocument().getPreferredMainMapsFolderId() == null)
											VRMapDocument.getDocument().setPreferredMainMapsFolderId(VRAppFolderManager.getMainMaps().getUid());
										VRMapDocument.getDocument().setPreferredMainDefaultFolderId(vrFolder.getUid());
										VRAppFolderManager.reset(true);
										display.oneStepBack();
									}
								});
								builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								builder.show();
							}
						}
					}

					@Override
					public boolean getValue() {
						// Read from the VRAppFolder object taken when the list was built, unlike
						// the maps chooser, which asks the manager for the current main maps
						// folder each time.
						return vrFolder.isMainDefault();
					}

					@Override
					public int getMode() {
						return 1;
					}

					@Override
					public List<VRSettingsFields.VRSettingsField> getDependentFields() {
						// Returning the enclosing list makes every row of this screen, including
						// the title and any SD card row, a dependent of each folder row.
						return res;
					}

					@Override
					public String getCaption(Context c) {
						return vrFolder.getPath();
					}

					@Override
					public int getCaptionImage() {
						return vrFolder.getPhysicalLocation() == 2 ? R.drawable.settings_storage_card : vrFolder.getPhysicalLocation() == 1 ? R.drawable.settings_storage_phone : R.drawable.settings_storage;
					}

					@Override
					public String getCaption2(Context c) {
						// Counts routes, tracks and places by opening the folder's database with a
						// new persistence controller and shutting it down afterwards, on every
						// call to this caption. If the database path cannot be obtained the
						// caption is empty; if the file does not exist all three counts stay 0.
						int routesCount = 0;
						int tracksCount = 0;
						int placesCount = 0;

						// This local String res hides the outer list of fields of the same name
						// inside this method.
						String res = c.getResources().getString(R.string.settings_folder_contents);
						String databasePath = null;
						try {
							databasePath = VRAppFolderManager.getDatabaseFile(vrFolder);
						} catch (Exception e) {
							return "";
						}

						File databaseFile = new File(databasePath);
						if (databaseFile.exists()) {
							VRObjectPersistenceController persistenceController = new VRAndroidObjectPersistenceController(c,
									databasePath);
							persistenceController.onStartUp();

							routesCount = persistenceController.getRoutesCount();
							tracksCount = persistenceController.getTracksCount();
							placesCount = persistenceController.getPOICount();

							persistenceController.onShutDown();
						}
						// The three %d placeholders are filled strictly in the order routes,
						// tracks, places by replaceFirst; for example counts 4, 2 and 0 fill the
						// first, second and third %d with 4, 2 and 0. A template with fewer
						// placeholders drops the later counts.
						res = res.replaceFirst("%d", "" + routesCount);
						res = res.replaceFirst("%d", "" + tracksCount);
						res = res.replaceFirst("%d", "" + placesCount);

						return res;
					}
				};
				res.add(location);
			}
		}
		
		VRSettingsFields.VRSettingsField sdSettingsField = getUnusedSdCardFolderField(true);
		
		if(sdSettingsField != null)
			res.add(sdSettingsField);
		//-avail.folders
		
		return res;
	}
	
	
	/**
	 * Builds the maps-folder chooser: a title, one row per writable folder, the unused SD card row
	 * when present, and a storage analysis view listing every folder the manager knows. Selection
	 * here goes through setValue with no confirmation, unlike the default-folder screen, which
	 * acts in wasClicked.
	 */
	public static List<VRSettingsFields.VRSettingsField> getMapFolderFields(final Context context, final VRBitmapCache mBitmapCache)
	{
		final List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_maps_folders_title));
		//-Title

		//+ avail.folders			
		List<VRAppFolder> allPaths = VRAppFolderManager.getInstance().getAllSortedForDisplay();
		
		for(int i=0; i < allPaths.size(); i++) 
		{
			final VRAppFolder vrFolder = allPaths.get(i);

			if(vrFolder.isWritable() && VRFileUtils.canWriteToPath(vrFolder.getPath()))
			{

				// 2 = external SD card, 1 = app private storage
				int folderNameRes;
				if (vrFolder.getPhysicalLocation() == 2) {
					folderNameRes = R.string.settings_folder_internal;
				} else if (vrFolder.getPhysicalLocation() == 1) {
					folderNameRes = R.string.settings_folder_sd_card;
				} else {
					folderNameRes = R.string.settings_folder_external;
				}

				VRSettingsFields.CustomBooleanField location = new VRSettingsFields.CustomBooleanField(folderNameRes)
				{

					@Override
					public void setValue(boolean value)
					{
						// Only a true value acts; setting a row false is ignored. The write check
						// is repeated at selection time, and on success the folder's uid becomes
						// the preferred maps folder and the manager is reset.
						if(value)
						{
							if(!VRFileUtils.canWriteToPath(vrFolder.getPath()))
								Toast.makeText(context, context.getResources().getString(R.string.settings_folder_not_writable), Toast.LENGTH_SHORT).show();
							else
							{
								VRMapDocument.getDocument().setPreferredMainMapsFolderId(vrFolder.getUid());
								VRAppFolderManager.reset(true);
							}
						}
					}

					@Override
					public boolean getValue()
					{
						// Selected state is derived from the manager's current main maps folder
						// each time, so after a reset the rows reflect the new choice without the
						// field storing it.
						return VRAppFolderManager.getMainMaps().getUid().equals(vrFolder.getUid());
					}

					@Override
					public int getMode()
					{
						return 1;
					}

					@Override
					public  List<VRSettingsFields.VRSettingsField> getDependentFields()
					{
						return res;
					}

					@Override
					public String getCaption(Context c)
					{
						return vrFolder.getPath();
					}

					@Override
					public int getCaptionImage()
					{
						return vrFolder.getPhysicalLocation() == 2 ? R.drawable.settings_storage_card : vrFolder.getPhysicalLocation() == 1 ? R.drawable.settings_storage_phone : R.drawable.settings_storage;
					}
				};
				res.add(location);
			
			}
		}
		
		VRSettingsFields.VRSettingsField sdSettingsField = getUnusedSdCardFolderField(false);
		if(sdSettingsField != null)
			res.add(sdSettingsField);
		//-avail.folders
		
		//+storage analysis
		res.add(new VRSettingsFields.CustomViewField(R.string.settings_storage_analysis)
		{
			
			@Override
			public View getCustomView() {
				// The analysis view lists every folder from getAll, not only the writable ones
				// listed above, and returns null when there are none so no view is shown.
				List<VRAppFolder> allPaths = VRAppFolderManager.getInstance().getAll();
			
			if (allPaths.size() <= 0)
						return null;

			final LinearLayout customView = new LinearLayout(context);
			customView.setOrientation(LinearLayout.VERTICAL);
			
			for (int i = 0; i < allPaths.size(); i++) {
					final VRAppFolder vrFolder = allPaths.get(i);
								LinearLayout captionLayout = new LinearLayout(context);
								captionLayout.setGravity(Gravity.CENTER_VERTICAL);
								captionLayout.setOrientation(LinearLayout.HORIZONTAL);
								VRImageView imageCaption = new VRImageView(context);
								imageCaption.setOverlayColorStandard(Style.itemCaptionGreenColor());
								captionLayout.addView(imageCaption, Draw.dp(12), Draw.dp(12));
								// Layout params are read back after addView because addView
								// creates them; the icon then gets a 5dp right margin, and each
								// row gets a 5dp top margin further down.
								LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)imageCaption.getLayoutParams();
								lp.rightMargin = Draw.dp(5);

								TextView mCaption = new TextView(context);
								mCaption.setTextSize(13);
								mCaption.setGravity(Gravity.LEFT);
								mCaption.setMinLines(1);
								mCaption.setDuplicateParentStateEnabled(true);
								mCaption.setTextColor(MiscUtils.getStateListColors(Style.itemCaptionGreenColor(), Style.itemCaptionFocusColor()));
								captionLayout.addView(mCaption, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

								customView.addView(captionLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

								LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)captionLayout.getLayoutParams();
								lp1.topMargin = Draw.dp(5);


								// The icon follows the same location rule as the folder rows: 2
								// the card icon, 1 the phone icon, anything else the plain storage
								// icon.
								int icon;
								if (vrFolder.getPhysicalLocation() == 2) {
										icon = R.drawable.settings_storage_card;
									} else if (vrFolder.getPhysicalLocation() == 1) {
										icon = R.drawable.settings_storage_phone;
									} else {
										icon = R.drawable.settings_storage;
								}
								// The icon bitmap is loaded through the cache passed down from
								// getMainFields via getStorageFields.
								imageCaption.setImage(icon, mBitmapCache);
								mCaption.setText(vrFolder.getPath());
							}
						return customView;
					}
		});
		//-storage analysis
	
		return res;
	}
	
	/**
	 * Builds the troubleshooting list in titled groups: crash-report sending, logging with its
	 * toggle, send and clear actions, other actions for recovering items and removing all or empty
	 * tracks, and a remove group holding the remove-all-routes action.
	 */
	public static List<VRSettingsFields.VRSettingsField> getTroubleshootingFields(final Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ General : Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_general_title));
		//-
		//+ General : Automatically send crash reports
		res.add(new VRSettingsFields.BooleanField(R.string.settings_crash_reports_auto_send)
		{
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().getCrashReportsAutoSend();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setCrashReportsAutoSend(value);
			}
		});
		
		//-
		
		
		//+ Logging : Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_logging_title));
		//-
		//+ Logging : Enabled
		res.add(new VRSettingsFields.BooleanField(R.string.settings_alarm_active)
		{
			// The logging toggle reuses the settings_alarm_active label resource and reads and
			// writes the document's log-active flag.
			@Override
			public boolean getValue()
			{
				return VRMapDocument.getDocument().isLogActive();
			}
			
			@Override
			public void setValue(boolean value)
			{
				VRMapDocument.getDocument().setLogActive(value);
			}
		});
		//-
		//+ Logging : Send
		res.add(new VRSettingsFields.ActionField(R.string.settings_send_log)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// toRefresh is passed on to sendLogs, whereas clearLogs below receives only the
				// context.
				TroubleShootingDialogs.sendLogs(c, toRefresh);
			}
		});
		//-
		
		//+ Logging : Clear
		res.add(new VRSettingsFields.ActionField(R.string.settings_clear_log)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				TroubleShootingDialogs.clearLogs(c);
			}
		});
		//-
		
		//+ Other Actions : Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_other_actions_title));
		//-
		
		//+ Recover dirty routes, tracks and waypoints
		res.add(new VRSettingsFields.ActionField(R.string.settings_recover_items)
		{
			@Override
			public void wasClicked(final Context c, final VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// Same confirm-then-background pattern as the sync reset: recovery runs through
				// executeInTheBackGround with a toast afterwards, the dialog uses the list's
				// context, the toast the click's, and a dialog that cannot be shown leads straight
				// to recovery.
				final Runnable inBackground = new Runnable()
				{
					
					@Override
					public void run()
					{
						VRObjectEditor.recoverRoutesAndTracks();
					}
				};
				final Runnable after = new Runnable()
				{
					
					@Override
					public void run()
					{
						Toast.makeText(c, R.string.settings_done_toast, Toast.LENGTH_SHORT).show();
					}
				};
				
					AlertDialogWrapper.Builder builder = new AlertDialogWrapper.Builder(context);
					builder.setMessage(R.string.settings_recover_items).setNegativeButton(context.getString(R.string.dialog_cancel), null).setPositiveButton(context.getString(R.string.dialog_yes),
							new DialogInterface.OnClickListener()
							{
					        	public void onClick(DialogInterface dialog, int which)
                                {
                                	display.executeInTheBackGround(inBackground, after);
					        	}
					        });
					
					try
					{
						builder.create().show();
					} catch(Exception e)
					{
						// Dialog could not be shown, run the recovery directly
						display.executeInTheBackGround(inBackground, after);
					}
			}
		});//-
		
		//+ Remove all tracks
		res.add(new VRSettingsFields.ActionField(R.string.settings_remove_all_tracks)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// Flags are passed as all, tracks, places, routes, so this call deletes tracks
				// only and shows the tracks prompt.
				deleteAllDialog(c, false, true, false, false);
			}
		});
		//-
		
		//+ Remove empty tracks
		res.add(new VRSettingsFields.ActionField(R.string.settings_remove_empty_tracks)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// Removes only tracks judged garbage and keeps the one being recorded; see
				// tracksDeleteGarbage for how that track is recognised.
				tracksDeleteGarbage(c);
			}
		});
		//-
		
		//+ Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_remove_title));
		//-
		//+ Remove all routes
		res.add(new VRSettingsFields.ActionField(R.string.settings_remove_all_routes)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// With the flag order all, tracks, places, routes, this call deletes routes only
				// and shows the routes prompt.
				deleteAllDialog(c, false, false, false, true);
			}
		});
		//-
		
		
		
		return res;
	}
	
	/**
	 * This method will popup an alert dialog, user would be asked to confirm his selection
	 * 
	 * @param context
	 *            use in building the dialog
	 * @param all
	 *            if true the prompt for deleting all objects is shown
	 */
	private static void deleteAllDialog(final Context context, boolean all, final boolean tracks, final boolean places, final boolean routes)
	{
		// The prompt follows the first true flag in the order all, tracks, places, routes; with
		// every flag false it stays null when handed to the builder.
		String prompt = null;
		
		if(all)
		{
			prompt = context.getString(R.string.settings_delete_all_prompt);
		}else
		if(tracks)
		{
			prompt = context.getString(R.string.settings_delete_all_tracks_prompt);
		}else if(places)
		{
			prompt = context.getString(R.string.settings_delete_all_places_prompt);
		}else if(routes)
		{
			prompt = context.getString(R.string.settings_delete_all_routes_prompt);
		}
		
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
		
		builder.content(prompt);
		builder.positiveText(R.string.dialog_delete);
		builder.negativeText(R.string.dialog_cancel_short);
		
		builder.callback(new MaterialDialog.ButtonCallback()
		{
			@Override
			public void onPositive(final MaterialDialog dialog)
			{
				// The progress dialog is shown before the work is queued and dismissed on the UI
				// thread when deletion ends; the runOnUiThread cast requires the context to be an
				// Activity.
				final MaterialProgressDialog progressDialog = MaterialProgressDialog.show(context, 0, R.string.dialog_please_wait, true);
				Runnable run = new Runnable()
				{
					
					@Override
					public void run()
					{
						
						// deleteAllObjectsByType takes places, routes, tracks in that order, which
						// differs from this method's parameter order, so keep the arguments
						// aligned when editing.
						VRObjectEditor.deleteAllObjectsByType(places, routes, tracks);
						
						((Activity)context).runOnUiThread(new Runnable()
						{
							
							@Override
							public void run()
							{
								progressDialog.dismiss();
							}
						});
					}
				};
				VRExecutorProvider.getMediumPriorityExecutor().execute(run);
				// This step runs on the UI thread straight after the job is queued, not after
				// deletion finishes. With a live record controller its current track is deleted;
				// with none, the location-driven service is started instead.
				if(tracks)
				{
					VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
					if(rc != null)
						rc.deleteTrack();
					else
						VRLocationDrivenService.startIfNot();
				}
				// super.onPositive is called last, after the deletion job has been queued and the
				// recorded-track step has run.
				super.onPositive(dialog);
			}
		});
		
		builder.show();
	}
	
	/**
	 * Deletes garbage tracks on a new thread while a progress dialog is shown, then dismisses the
	 * dialog through the Activity's UI thread, so the context must be an Activity.
	 */
	private static void tracksDeleteGarbage(final Context context)
	{
		final MaterialProgressDialog dialog = MaterialProgressDialog.show(context, 0, R.string.dialog_please_wait, true);
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				VRRecordTrackController rc = VRRecordTrackControllerKeeper.getInstance();
				// The track being recorded is recognised by its first time, which stays 0 when
				// nothing is recording. Example: recording started at time T, so a garbage track
				// with first time T survives and one with any other time is deleted; with no
				// recording, a garbage track whose first time is 0 survives.
				long recordingTrackStartingTime = 0;
				if(rc != null)
				{
					VRTrack track = rc.getRecordTrack();
					if(track != null)
						recordingTrackStartingTime = track.getFirstTime();
				}
				
				VRTrack[] tracks = VROrganizerUtils.getTracks();
				for(VRTrack one : tracks)
				{
					if(recordingTrackStartingTime != one.getFirstTime() && one.isGarbage())
						VRObjectEditor.delete(one);
				}
				
				((Activity)context).runOnUiThread(new Runnable()
				{
					
					@Override
					public void run()
					{
						dialog.dismiss();
					}
				});
			}
		});
		t.start();
	}
	
	/**
	 * Builds the storage list: a title, the default folder row, then the maps folder row. Both
	 * rows use mode 2, always read as unselected, ignore setValue and open their chooser lists
	 * from getFields; their captions and icons are read from the folder manager each time they are
	 * requested.
	 */
	public static List<VRSettingsFields.VRSettingsField> getStorageFields(final Context context, final VRBitmapCache mBitmapCache)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();



		//+ Main maps location
		final VRSettingsFields.CustomBooleanField mapsLocation = new VRSettingsFields.CustomBooleanField(R.string.settings_main_maps_location)
		{
			@Override
			public void setValue(boolean value)
			{

			}

			@Override
			public boolean getValue()
			{
				return false;
			}

			@Override
			public int getMode()
			{
				return 2;
			}

			@Override
			public  String getSubName(Context c)
			{
				return c.getString(R.string.settings_maps_folder_subname);
			}

			@Override
			public String getCaption(Context c)
			{
				return VRAppFolderManager.getMainMaps().getPath();
			}

			@Override
			public int getCaptionImage()
			{
				VRAppFolder vrFolder = VRAppFolderManager.getMainMaps();
				// Location 2 shows the card icon, 1 the phone icon and any other value the plain
				// storage icon, matching the rows in the chooser screens.
				return vrFolder.getPhysicalLocation() == 2 ? R.drawable.settings_storage_card : vrFolder.getPhysicalLocation() == 1 ? R.drawable.settings_storage_phone : R.drawable.settings_storage;
			}

			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getMapFolderFields(c, mBitmapCache);
			}

		};
		//-

		//+ Main location
		final VRSettingsFields.CustomBooleanField storageLocations = new VRSettingsFields.CustomBooleanField(R.string.settings_main_location)
		{


			@Override
			public void setValue(boolean value)
			{

			}
			
			@Override
			public boolean getValue()
			{
				return false;
			}
			
			@Override
			public int getMode()
			{
				return 2;
			}
			
			@Override
			public  String getSubName(Context c)
			{
				return c.getString(R.string.settings_default_folder_subname);
			}

			@Override
			public List<VRSettingsFields.VRSettingsField> getFields(Context c)
			{
				return getDefaultFolderFields(c);
			}

			@Override
			public String getCaption(Context c)
			{
				return VRAppFolderManager.getMainDefault().getPath();
			}

			@Override
			public int getCaptionImage()
			{
				VRAppFolder vrFolder = VRAppFolderManager.getMainDefault();
				return vrFolder.getPhysicalLocation() == 2 ? R.drawable.settings_storage_card : vrFolder.getPhysicalLocation() == 1 ? R.drawable.settings_storage_phone : R.drawable.settings_storage;
			}
		};
		//-

		//+Title
		res.add(new VRSettingsFields.TitleField(R.string.settings_storage_title));
		//-Title

		res.add(storageLocations);
		// The default folder row is added before the maps folder row, although the maps row object
		// is built first above.
		res.add(mapsLocation);


		return res;
	}
	
	/**
	 * Builds three rows, for the left, top and right gesture shortcuts, all offering the shortcuts
	 * returned by VRMapGestureShortcutsMgr.getAvailable.
	 */
	public static List<VRSettingsFields.VRSettingsField> getGestureShortcutOptions(Context context) {
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		List<VRMapGestureShortcutsMgr.Shortcut> available = VRMapGestureShortcutsMgr.getAvailable(); 
		String[] titles = new String[available.size()];
		int[] ids = new int[available.size()];
		int[] images = new int[available.size()];
		// The three arrays are filled in parallel, so index i holds one shortcut's title, id and
		// image; the id is the value stored in the document when that option is picked.
		for (int i = 0; i < available.size(); i++) {
			VRMapGestureShortcutsMgr.Shortcut s = available.get(i);
			titles[i] = context.getString(s.getTitleResource());
			ids[i] = s.getId();
			images[i] = s.getImageResource();
		}
		
		// One provider instance serves all three fields; each field still reads and writes its own
		// gesture setting on the document.
		VRSettingsOptionLists.IntOptionsProvider intOptions = new VRSettingsOptionLists.IntOptionsProvider(titles, ids, images); 
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gesture_left, intOptions) {
			@Override
			public void optionSelected(int option) {
                VRMapDocument.getDocument().setMapGestureShortcutLeft(option);
			}

			@Override
			public int getCurrentValue() {
                return VRMapDocument.getDocument().getMapGestureShortcutLeft();
			}
			
		});
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gesture_top, intOptions) {
			@Override
			public void optionSelected(int option) {
                VRMapDocument.getDocument().setMapGestureShortcutTop(option);
			}

			@Override
			public int getCurrentValue() {
                return VRMapDocument.getDocument().getMapGestureShortcutTop();
			}
			
		});
		res.add(new VRSettingsFields.IntOptionsField(R.string.settings_gesture_right, intOptions) {
			@Override
			public void optionSelected(int option) {
                VRMapDocument.getDocument().setMapGestureShortcutRight(option);
			}

			@Override
			public int getCurrentValue() {
                return VRMapDocument.getDocument().getMapGestureShortcutRight();
			}
		});
		
		return res;
	}
	
	/**
	 * Builds the help list: manual, support email, licenses, a conditional rescue-mode row, about,
	 * terms, privacy policy, analytics and acknowledgements. Most clicks start an activity or open
	 * a URL; exceptions while showing the about dialog or opening the URLs are caught and ignored,
	 * so such a click then does nothing.
	 */
	public static List<VRSettingsFields.VRSettingsField> getHelpOptions(final Context context)
	{
		List<VRSettingsFields.VRSettingsField> res = new ArrayList<VRSettingsFields.VRSettingsField>();
		
		//+ Read Manual
		res.add(new VRSettingsFields.ActionField(R.string.settings_read_manual, R.drawable.settings_help_manual)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				VRApplication.getApp().showHelp(c);
			}
		});
		//-
		
		//+ Technical support
		res.add(new VRSettingsFields.ActionField(R.string.settings_technical_support, R.drawable.settings_help_support)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				List<String> tos = new ArrayList<String>();
				tos.add(context.getResources().getString(R.string.support_email_address));
				// The support mail goes to the address from resources with a subject built from
				// the app version and a device description, and an empty body.
				String subj = "Android " + VRConfigure.getVersion() + ", Device:" + MiscUtils.getDeviceInfoAsString();
				VREmailPrompt.createEmail(context, tos, subj, "", null);
			}
		});
		//-
		
		//+ Licenses
		res.add(new VRSettingsFields.ActionField(R.string.settings_licenses, R.drawable.settings_help_tools)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				// The settings dialog is hidden before the license activity is started with the
				// list's context.
				display.hideDialog();
				Intent i = VRLicenseActivity.createIntent(context, false);
				c.startActivity(i);
			}
		});
		//-
		
		//+Rescue mode
		if(VRApplication.getApp().getMapController().getUnlicensedMapCount()>0 || VRMapDocument.getDocument().isUnlimitedDemoMode())
		{
			// Added only when the map controller reports at least one unlicensed map or the
			// document is in unlimited demo mode; the check is made once, when the list is built.
			res.add(new VRSettingsFields.ActionField(R.string.settings_rescue_mode, R.drawable.settings_help_tools)		
			{
				public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
				{
					display.hideDialog();
					Intent i = VRIntentBuilder.getMapCommandIntent(context, 2);
					c.startActivity(i);
				}
			});
		}
		//-Rescue mode
		
		//+ About
		res.add(new VRSettingsFields.ActionField(R.string.settings_about, R.drawable.settings_help_info)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				try
				{
					Dialog about = com.normetia.viewranger.ui.settings.fragments.HelpPreferencesFragment.getAboutDialog(c);
					about.show();
				} catch (Exception e) {}
			}
		});
		//-
		
		//+ Terms for Service
		res.add(new VRSettingsFields.ActionField(R.string.settings_terms, R.drawable.settings_help_info)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				try {
                    // Any exception here, such as a failing URL lookup or no activity able to view
                    // the URL, is swallowed and the click has no visible effect.
                    String url = VRMapDocument.getDocument().getUrlConditions(VRMapDocument.ID_URL_TYPE_TERMS_FOR_SERVICE);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					c.startActivity(i);
				} catch (Exception e) {}
			}
		});
		//-
		
		//+ Privacy Policy
		res.add(new VRSettingsFields.ActionField(R.string.settings_privacy_policy, R.drawable.settings_help_info)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				try
				{
                    String url = VRMapDocument.getDocument().getUrlConditions(VRMapDocument.ID_URL_TYPE_PRIVACY);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					c.startActivity(i);
				} catch (Exception e) {}
			}
		});
		//-
		
		//+ Analytics
		VRSettingsFields.ActionField analytics = new VRSettingsFields.ActionField(R.string.settings_analytics)
		{
			// Presented as a sublist like the account row but starts AnalyticsSettingActivity when
			// clicked; its caption is always null.
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				c.startActivity(AnalyticsSettingActivity.createIntent(c));
			}
			
			@Override
			public String getCaption(Context c)
			{
				return null;
			}
		};
		analytics.setPresentAsSublist(true);
		analytics.setImageResource(R.drawable.settings_help_info);
		
		res.add(analytics);
		//-
		//+ Acknowledgements
		res.add(new VRSettingsFields.ActionField(R.string.settings_acknowledgements, R.drawable.settings_help_info)
		{
			@Override
			public void wasClicked(Context c, VRSettingsFields.SettingsFieldsDisplay display, Runnable toRefresh, Runnable toRefreshAll)
			{
				try
				{
                    String url = VRMapDocument.getDocument().getUrlConditions(VRMapDocument.ID_URL_TYPE_LEGAL);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					c.startActivity(i);
				} catch (Exception e) {}
			}
		});
		//-
		
		return res;
	}
}
