/*
 * Maps built-in waypoint icon indices to Android drawable resource IDs. A separate large and small
 * lookup serves the indices in SIZED_ICONS, and getIdForBuiltInIcon picks among the three tables
 * by the sign of a size. The class also manages icon PNG files on disk. getIconReference renders
 * an icon through the global bitmap cache, saves it at the icon's path and returns a file URL.
 * downloadAndSaveIcon fetches an image into a temp file, decodes it and rewrites it as PNG at the
 * icon path, and deleteIcon removes such a file. getIconNameForURL derives the file name for a
 * downloaded icon by hashing its URL.
 */
package com.normetia.viewranger.android.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.normetia.util.VRDebug;
import com.normetia.viewranger.R;
import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.android.VRBitmapDecoder;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.overlay.VRIcons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class VRAndroidIcons extends VRIcons
{
	/**
	 * Indices 7, 52 and 73, negative values and anything above 148 fall to the default drawable.
	 * Index 148 alone returns -1, which is not a resource ID, so callers must check for it before
	 * loading.
	 */
	static public int getAndroidResourceIDForIcon(int index)
	{
		int bitmap_id;
		switch(index) {
			case 0: //theme_park
				bitmap_id = R.drawable.wp_theme_park;
				break;
			case 1: //third_party_marker
				bitmap_id = R.drawable.wp_third_party_marker;
				break;
			case 2: //label
				bitmap_id = R.drawable.wp_label;
				break;
			case 3: //attraction
				bitmap_id = R.drawable.wp_attraction;
				break;
			case 4: //recreation_ground
				bitmap_id = R.drawable.wp_recreation_ground;
				break;
			case 5: //residential
				bitmap_id = R.drawable.wp_residential;
				break;
			case 6: //shopping
				bitmap_id = R.drawable.wp_shopping;
				break;
			case 8: //other
				bitmap_id = R.drawable.wp_other;
				break;
			case 9: //angleleft
				bitmap_id = R.drawable.wp_angleleft;
				break;
			case 10: //arrow_up
				bitmap_id = R.drawable.wp_arrow_up;
				break;
			case 11: //arrow_down
				bitmap_id = R.drawable.wp_arrow_down;
				break;
			case 12: //arrow_right
				bitmap_id = R.drawable.wp_arrow_right;
				break;
			case 13: //arrow_left
				bitmap_id = R.drawable.wp_arrow_left;
				break;
			case 14: //arrow_right_around
				bitmap_id = R.drawable.wp_arrow_right_around;
				break;
			case 15: //arrow_down_right_around
				bitmap_id = R.drawable.wp_arrow_down_right_around;
				break;
			case 16: //caution
				bitmap_id = R.drawable.wp_caution;
				break;
			case 17: //danger
				bitmap_id = R.drawable.wp_danger;
				break;
			case 18: //flag
				bitmap_id = R.drawable.wp_flag;
				break;
			case 19: //photo
				bitmap_id = R.drawable.wp_photo;
				break;
			case 20: //text
				bitmap_id = R.drawable.wp_text;
				break;
			case 21: //person_bike
				bitmap_id = R.drawable.wp_person_bike;
				break;
			case 22: //person_walk
				bitmap_id = R.drawable.wp_person_walk;
				break;
			case 23: //book
				bitmap_id = R.drawable.wp_book;
				break;
			case 24: //post
				bitmap_id = R.drawable.wp_post;
				break;
			case 25: //binocular
				bitmap_id = R.drawable.wp_binocular;
				break;
			case 26: //camping
				bitmap_id = R.drawable.wp_camping;
				break;
			case 27: //camera
				bitmap_id = R.drawable.wp_camera;
				break;
			case 28: //wifi
				bitmap_id = R.drawable.wp_wifi;
				break;
			case 29: //heart
				bitmap_id = R.drawable.wp_heart;
				break;
			case 30: //bewerte
				bitmap_id = R.drawable.wp_bewerte;
				break;
			case 31: //poi
				bitmap_id = R.drawable.wp_poi;
				break;
			case 32: //camera_2
				bitmap_id = R.drawable.wp_camera_2;
				break;
			case 33: //campground
				bitmap_id = R.drawable.wp_campground;
				break;
			case 34: //hostel
				bitmap_id = R.drawable.wp_hostel;
				break;
			case 35: //picnic_3
				bitmap_id = R.drawable.wp_picnic_3;
				break;
			case 36: //post_box
				bitmap_id = R.drawable.wp_post_box;
				break;
			case 37: //man_a
				bitmap_id = R.drawable.wp_man_a;
				break;
			case 38: //woman_a
				bitmap_id = R.drawable.wp_woman_a;
				break;
			case 39: //wc
				bitmap_id = R.drawable.wp_wc;
				break;
			case 40: //binoculars
				bitmap_id = R.drawable.wp_binoculars;
				break;
			case 41: //cake
				bitmap_id = R.drawable.wp_cake;
				break;
			case 42: //alarm_cancel
				bitmap_id = R.drawable.wp_alarm_cancel;
				break;
			case 43: //vehicle
				bitmap_id = R.drawable.wp_vehicle;
				break;
			case 44: //vehicle_solid
				bitmap_id = R.drawable.wp_vehicle_solid;
				break;
			case 45: //vehicle_bus
				bitmap_id = R.drawable.wp_vehicle_bus;
				break;
			case 46: //vehicle_bike
				bitmap_id = R.drawable.wp_vehicle_bike;
				break;
			case 47: //vehicle_dune_buggy
				bitmap_id = R.drawable.wp_vehicle_dune_buggy;
				break;
			case 48: //vehicle_jeep
				bitmap_id = R.drawable.wp_vehicle_jeep;
				break;
			case 49: //vehicle_canoe
				bitmap_id = R.drawable.wp_vehicle_canoe;
				break;
			case 50: //alarm
				bitmap_id = R.drawable.wp_alarm;
				break;
			case 51: //bed
				bitmap_id = R.drawable.wp_bed;
				break;
			case 53: //fire_3
				bitmap_id = R.drawable.wp_fire_3;
				break;
			case 54: //cinema
				bitmap_id = R.drawable.wp_cinema;
				break;
			case 55: //fire
				bitmap_id = R.drawable.wp_fire;
				break;	
			case 56: //graveyard
				bitmap_id = R.drawable.wp_graveyard;
				break;
			case 57: //swimming_2
				bitmap_id = R.drawable.wp_swimming_2;
				break;
			case 58: //fire_2
				bitmap_id = R.drawable.wp_fire_2;
				break;
			case 59: //football_pitch
				bitmap_id = R.drawable.wp_football_pitch;
				break;
			case 60: //bars
				bitmap_id = R.drawable.wp_bars;
				break;
			case 61: //swimming
				bitmap_id = R.drawable.wp_swimming;
				break;
			case 62: //rowing
				bitmap_id = R.drawable.wp_rowing;
				break;
			case 63: //fitness_centre
				bitmap_id = R.drawable.wp_fitness_centre;
				break;
			case 64: //pub
				bitmap_id = R.drawable.wp_pub;
				break;
			case 65: //playground
				bitmap_id = R.drawable.wp_playground;
				break;
			case 66: //waterfall
				bitmap_id = R.drawable.wp_waterfall;
				break;
			case 67: //parking
				bitmap_id = R.drawable.wp_parking;
				break;
			case 68: //post_box_2
				bitmap_id = R.drawable.wp_post_box_2;
				break;
			case 69: //atm
				bitmap_id = R.drawable.wp_atm;
				break;
			case 70: //pin_box
				bitmap_id = R.drawable.wp_pin_box;
				break;
			case 71: //coin_placemark
				bitmap_id = R.drawable.wp_coin_placemark;
				break;
			case 72: //currency_placemark
				bitmap_id = R.drawable.wp_currency_placemark;
				break;
			case 74: //computer
				bitmap_id = R.drawable.wp_computer;
				break;
			case 75: //cross_placemark
				bitmap_id = R.drawable.wp_cross_placemark;
				break;
			case 76: //picnic_placemark
				bitmap_id = R.drawable.wp_picnic_placemark;
				break;
			case 77: //picto_green
				bitmap_id = R.drawable.wp_picto_green;
				break;
			case 78: //parking_bus
				bitmap_id = R.drawable.wp_parking_bus;
				break;
			case 79: //placemarker_green
				// Index 79 and index 109 resolve to the same drawable.
				bitmap_id = R.drawable.wp_placemarker;
				break;
			case 80: //restaurant_disabled
				bitmap_id = R.drawable.wp_restaurant_disabled;
				break;
			case 81: //restaurant_noods
				bitmap_id = R.drawable.wp_restaurant_noods;
				break;
			case 82: //restaurant_grill
				bitmap_id = R.drawable.wp_restaurant_grill;
				break;
			case 83: //coffeeeer_placemark
				bitmap_id = R.drawable.wp_coffeeeer_placemark;
				break;
			case 84: //restaurant_fastfood_placemark
				bitmap_id = R.drawable.wp_restaurant_fastfood_placemark;
				break;
			case 85: //restaurant_self_service
				bitmap_id = R.drawable.wp_restaurant_self_service;
				break;
			case 86: //picto_orange
				bitmap_id = R.drawable.wp_picto_orange;
				break;
			case 87: //mobile_placemark
				bitmap_id = R.drawable.wp_mobile_placemark;
				break;
			case 88: //icon_dot_black
				bitmap_id = R.drawable.wp_icon_dot_black;
				break;
			case 89: //icon_dot_blue
				bitmap_id = R.drawable.wp_icon_dot_blue;
				break;
			case 90: //icon_dot_brown
				bitmap_id = R.drawable.wp_icon_dot_brown;
				break;
			case 91: //icon_dot_cyan
				bitmap_id = R.drawable.wp_icon_dot_cyan;
				break;
			case 92: //icon_dot_gray
				bitmap_id = R.drawable.wp_icon_dot_gray;
				break;
			case 93: //icon_dot_green
				bitmap_id = R.drawable.wp_icon_dot_green;
				break;
			case 94: //icon_dot_magenta
				bitmap_id = R.drawable.wp_icon_dot_magenta;
				break;
			case 95: //icon_dot_maroon
				bitmap_id = R.drawable.wp_icon_dot_maroon;
				break;
			case 96: //icon_dot_navy
				bitmap_id = R.drawable.wp_icon_dot_navy;
				break;
			case 97: //icon_dot_olive
				bitmap_id = R.drawable.wp_icon_dot_olive;
				break;
			case 98: //icon_dot_orange
				bitmap_id = R.drawable.wp_icon_dot_orange;
				break;
			case 99: //icon_dot_percol
				bitmap_id = R.drawable.wp_icon_dot_percol;
				break;
			case 100: //icon_dot_pink
				bitmap_id = R.drawable.wp_icon_dot_pink;
				break;
			case 101: //icon_dot_purple
				bitmap_id = R.drawable.wp_icon_dot_purple;
				break;
			case 102: //icon_dot_red
				bitmap_id = R.drawable.wp_icon_dot_red;
				break;
			case 103: //icon_dot_silver
				bitmap_id = R.drawable.wp_icon_dot_silver;
				break;
			case 104: //icon_dot_teal
				bitmap_id = R.drawable.wp_icon_dot_teal;
				break;
			case 105: //icon_dot_violet
				bitmap_id = R.drawable.wp_icon_dot_violet;
				break;
			case 106: //icon_dot_white
				bitmap_id = R.drawable.wp_icon_dot_white;
				break;
			case 107: //icon_dot_yellow
				bitmap_id = R.drawable.wp_icon_dot_yellow;
				break;
			case 108: //icon_base
				bitmap_id = R.drawable.wp_icon_base;
				break;
			case 109: //placemarker_orange
				bitmap_id = R.drawable.wp_placemarker;
				break;
			case 110: //coin
				bitmap_id = R.drawable.wp_coin;
				break;
			case 111: //hospital
				bitmap_id = R.drawable.wp_hospital;
				break;
			case 112: //car_repair
				bitmap_id = R.drawable.wp_car_repair;
				break;
			case 113: //clock
				bitmap_id = R.drawable.wp_clock;
				break;
			case 114: //delete
				bitmap_id = R.drawable.wp_delete;
				break;
			case 115: //guide_placemark
				bitmap_id = R.drawable.wp_guide_placemark;
				break;
			case 116: //info_placemark
				bitmap_id = R.drawable.wp_info_placemark;
				break;
			case 117: //camera_placemark
				bitmap_id = R.drawable.wp_camera_placemark;
				break;
			case 118: //car_placemark
				bitmap_id = R.drawable.wp_car_placemark;
				break;
			case 119: //classroom_placemark
				bitmap_id = R.drawable.wp_classroom_placemark;
				break;
			case 120: //motel_placemark
				bitmap_id = R.drawable.wp_motel_placemark;
				break;
			case 121: //percol_icon_arrow_down
				bitmap_id = R.drawable.wp_percol_icon_arrow_down;
				break;
			case 122: //percol_icon_arrow_left
				bitmap_id = R.drawable.wp_percol_icon_arrow_left;
				break;
			case 123: //percol_icon_arrow_right
				bitmap_id = R.drawable.wp_percol_icon_arrow_right;
				break;
			case 124: //percol_icon_arrow_up
				bitmap_id = R.drawable.wp_percol_icon_arrow_up;
				break;
			case 125: //percol_icon_wrench
				bitmap_id = R.drawable.wp_percol_icon_wrench;
				break;
			case 126: //percol_icon_angle_down
				bitmap_id = R.drawable.wp_percol_icon_angle_down;
				break;
			case 127: //percol_icon_angle_left
				bitmap_id = R.drawable.wp_percol_icon_angle_left;
				break;
			case 128: //percol_icon_angle_right
				bitmap_id = R.drawable.wp_percol_icon_angle_right;
				break;
			case 129: //percol_icon_angle_up
				bitmap_id = R.drawable.wp_percol_icon_angle_up;
				break;
			case 130: //percol_icon_climb
				bitmap_id = R.drawable.wp_percol_icon_climb;
				break;
			case 131: //percol_icon_descend
				bitmap_id = R.drawable.wp_percol_icon_descend;
				break;
			case 132: //percol_icon_north
				bitmap_id = R.drawable.wp_percol_icon_north;
				break;
			case 133: //percol_icon_northeast
				bitmap_id = R.drawable.wp_percol_icon_northeast;
				break;
			case 134: //percol_icon_northwest
				bitmap_id = R.drawable.wp_percol_icon_northwest;
				break;
			case 135: //percol_icon_south
				bitmap_id = R.drawable.wp_percol_icon_south;
				break;
			case 136: //percol_icon_southeast
				bitmap_id = R.drawable.wp_percol_icon_southeast;
				break;
			case 137: //percol_icon_southwest
				bitmap_id = R.drawable.wp_percol_icon_southwest;
				break;
			case 138: //percol_icon_west
				bitmap_id = R.drawable.wp_percol_icon_west;
				break;
			case 139: //percol_icon_reneg
				bitmap_id = R.drawable.wp_percol_icon_reneg;
				break;
			case 140: //percol_icon_path
				bitmap_id = R.drawable.wp_percol_icon_path;
				break;
			case 141: //green
				bitmap_id = R.drawable.wp_green;
				break;
			case 142: //placemark_video
				bitmap_id = R.drawable.wp_placemark_video;
				break;
			case 143: //route
				bitmap_id = R.drawable.wp_route;
				break;
			case 144: //shop
				bitmap_id = R.drawable.wp_shop;
				break;
			case 145: //building
				bitmap_id = R.drawable.wp_building;
				break;
			case 146: //coffeeeer_coffee_01
				bitmap_id = R.drawable.wp_coffeeeer_coffee_01;
				break;
			case 147: //info
				bitmap_id = R.drawable.wp_info;
				break;
			case 148:
				// -1 here means that no built-in drawable exists for this index.
				bitmap_id = -1;
				break;
			default:
				bitmap_id = R.drawable.wp_default;
				break;
		}
		return bitmap_id;
	}
	
	/**
	 * The built-in icons that come in a large and a small size.
	 */
	private static final int[] SIZED_ICONS = { 75, 77, 78, 79, 80, 81, 84, 85, 86, 109, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120 };

	/**
	 * Linear scan over the 20 entries of SIZED_ICONS. For example, 79 returns true and 76 returns
	 * false. An index added to SIZED_ICONS also needs a case in both the large and the small
	 * switch, or those lookups return -1 for it.
	 */
	static public boolean isSizedIcon(int waypointIcon)
	{
		for (int icon : SIZED_ICONS) {
			if (icon == waypointIcon)
				return true;
		}
		return false;
	}

	/**
	 * Returns -1 for any index not in SIZED_ICONS. Every current SIZED_ICONS entry has a case
	 * below, and 79 and 109 share the large placemark drawable.
	 */
	static public int getAndroidLargeIconID(int waypointIcon)
	{
		int bitmap_id = -1;
		if(isSizedIcon(waypointIcon)) {
			switch(waypointIcon) {

			case 75: //cross placemark
				bitmap_id = R.drawable.wp_cross_placemark_large;
				break;
			case 77: //picto_green
				bitmap_id = R.drawable.wp_picto_green_large;
				break;
			case 78: //parking_bus
				bitmap_id = R.drawable.wp_parking_bus_large;
				break;
			case 79: //placemark_green
				bitmap_id = R.drawable.wp_placemark_large;
				break;
			case 80: //restaurant_disabled
				bitmap_id = R.drawable.wp_restaurant_disabled_large;
				break;
			case 81: //restaurant_noodles
				bitmap_id = R.drawable.wp_restaurant_noodles_large;
				break;
			case 86: //picto_orange
				bitmap_id = R.drawable.wp_picto_orange_large;
				break;
			case 84: //restaurant_fastfood_placemark
				bitmap_id = R.drawable.wp_restaurant_fastfood_placemark_large;
				break;
			case 85: //_restaurant_self_service floor
				bitmap_id = R.drawable.wp_restaurant_self_service_floor_large;
				break;
			case 111: //hospital
				bitmap_id = R.drawable.wp_hospital_large;
				break;
			case 112: //car_repair
				bitmap_id = R.drawable.wp_car_repair_large;
				break;
			case 113: //clock
				bitmap_id = R.drawable.wp_clock_large;
				break;
			case 114: //delete
				bitmap_id = R.drawable.wp_delete_large;
				break;
			case 115: //guide
				bitmap_id = R.drawable.wp_guide_large;
				break;
			case 116: //info_placemark
				bitmap_id = R.drawable.wp_info_placemark_large;
				break;
			case 117: //camera
				bitmap_id = R.drawable.wp_camera_large;
				break;
			case 118: //car
				bitmap_id = R.drawable.wp_car_large;
				break;
			case 119: //classroom
				bitmap_id = R.drawable.wp_classroom_large;
				break;
			case 120: //motel
				bitmap_id = R.drawable.wp_motel_large;
				break;
			case 109: //placemark_orange
				bitmap_id = R.drawable.wp_placemark_large;
				break;
			default:
				break;
			}
		}
		
		return bitmap_id;
	}

	/**
	 * Same structure as getAndroidLargeIconID but returns the small variants. It returns -1 for
	 * indices outside SIZED_ICONS, and 79 and 109 again share one drawable.
	 */
	static public int getAndroidSmallIconID(int waypointIcon)
	{
		int bitmap_id = -1;
		if(isSizedIcon(waypointIcon)) {
			switch(waypointIcon) {

			case 75: //cross placemark
				bitmap_id = R.drawable.wp_cross_placemark_small;
				break;
			case 77: //picto_green
				bitmap_id = R.drawable.wp_picto_green_small;
				break;
			case 78: //parking_bus
				bitmap_id = R.drawable.wp_parking_bus_small;
				break;
			case 79: //placemark_green
				bitmap_id = R.drawable.wp_placemark_small;
				break;
			case 80: //restaurant_disabled
				bitmap_id = R.drawable.wp_restaurant_disabled_small;
				break;
			case 81: //restaurant_noodles
				bitmap_id = R.drawable.wp_restaurant_noodles_small;
				break;
			case 86: //picto_orange
				bitmap_id = R.drawable.wp_picto_orange_small;
				break;
			case 84: //restaurant_fastfood_placemark
				bitmap_id = R.drawable.wp_restaurant_fastfood_placemark_small;
				break;
			case 85: //_restaurant_self_service floor
				bitmap_id = R.drawable.wp_restaurant_self_service_floor_small;
				break;
			case 111: //hospital
				bitmap_id = R.drawable.wp_hospital_small;
				break;
			case 112: //car_repair
				bitmap_id = R.drawable.wp_car_repair_small;
				break;
			case 113: //clock
				bitmap_id = R.drawable.wp_clock_small;
				break;
			case 114: //delete
				bitmap_id = R.drawable.wp_delete_small;
				break;
			case 115: //guide
				bitmap_id = R.drawable.wp_guide_small;
				break;
			case 116: //info_placemark
				bitmap_id = R.drawable.wp_info_placemark_small;
				break;
			case 117: //camera
				bitmap_id = R.drawable.wp_camera_small;
				break;
			case 118: //car
				bitmap_id = R.drawable.wp_car_small;
				break;
			case 119: //classroom
				bitmap_id = R.drawable.wp_classroom_small;
				break;
			case 120: //motel
				bitmap_id = R.drawable.wp_motel_small;
				break;
			case 109: //placemark_orange
				bitmap_id = R.drawable.wp_placemark_small;
				break;
			default:
				break;
			}
		}
		
		return bitmap_id;
	}
	
	/**
	 * Looks up an already registered file for iconID first. Only when there is none does it render
	 * the icon at the given size and write it out as a PNG. A successful write is registered with
	 * addIconFile, so later calls for the same iconID skip rendering. Returns null when rendering
	 * gives no bitmap or writing throws.
	 */
	static public String getIconReference(Context context, String iconID, int size) {
		File dimmedFile = VRIcons.getIconFileForName(iconID);
		if (dimmedFile == null) {
			//no cached icon file yet, render the icon and save it as PNG
			Bitmap dimmed = VRBitmapGlobalCache.getCache().getVRIconWithoutCaching(context, iconID, size, false, false, false);
			if (dimmed != null) {
				try {
					dimmedFile = new File(fullPathForIconName(iconID));
					FileOutputStream out = new FileOutputStream(dimmedFile);
					// PNG is lossless, so Android ignores the quality value of 90 for this format.
					boolean compressed = dimmed.compress(Bitmap.CompressFormat.PNG, 90, out);
					if (!compressed) {
						VRDebug.logWarning("Failed to create cached icon PNG: " + dimmedFile.getAbsolutePath());
					} else {
						VRIcons.addIconFile(iconID, dimmedFile);
					}
				} catch (IOException e) {
					// Clearing the file on an IOException makes the method return null instead of
					// a reference to a partly written file.
					dimmedFile = null;
					VRDebug.logWarning(e.toString());
				}
				// The rendered bitmap is recycled after the try block, so this runs after both a
				// successful write and an IOException. It must not be used after this point.
				dimmed.recycle();
			}
		}
		
		if (dimmedFile != null) {
			return "file://" + dimmedFile.getAbsolutePath();
		} else {
			return null;
		}
		
		
	}
	
	/**
	 * A sized icon with a positive size gets the large drawable, and one with a negative size gets
	 * the small drawable. A size of 0, or any index outside SIZED_ICONS, uses the general table.
	 * For example, id 111 with size 2 gives wp_hospital_large, with size -1 gives
	 * wp_hospital_small, and with size 0 gives wp_hospital. Id 3 gives wp_attraction for any size.
	 */
	static public int getIdForBuiltInIcon(int id, int size, boolean applyMask) {
		int backupIconId = 0;
		if (isSizedIcon(id) && size != 0) {
			if (size > 0) {
				backupIconId = getAndroidLargeIconID(id);
			} else if (size < 0) {
				backupIconId = getAndroidSmallIconID(id);
			}
		} else {
			backupIconId = getAndroidResourceIDForIcon(id);
		}
		return backupIconId;
	}
	
	/**
	 * Returns null for a null ID or URL, a failed download, an image that cannot be decoded, or an
	 * IOException while writing. On success it returns the PNG file at the icon's full path.
	 * Unlike getIconReference, it does not call addIconFile.
	 */
	public static File downloadAndSaveIcon(String iconID, String iconURL) {
		try {
			if ((iconID == null) || (iconURL == null)) {
				return null;
			}
			String iconPath = fullPathForIconName(iconID);
			File dimmedFile = new File(iconPath);
			
			//create/download new icon
			File downloadedFile = downloadFileInTempFolder(iconURL);
			if (downloadedFile == null) {
				return null;
			}
			Bitmap bitmap = VRBitmapDecoder.decode(downloadedFile.getAbsolutePath());
			// The temp file is removed right after decoding, before the bitmap is checked, so it
			// is not left behind whether or not decoding succeeded.
			downloadedFile.delete();
			if (bitmap != null) {
				FileOutputStream fo = new FileOutputStream(dimmedFile);
				// The bitmap is recycled before the stream is closed, so it is freed even though
				// it is not needed after compressing.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fo);
				bitmap.recycle();
				fo.close();
				return dimmedFile;
			}
		} catch (IOException ioe) {
			VRDebug.logWarning("IO Error downloading icon: " + ioe.toString());
		}
		return null;
	}
	
	/**
	 * Resolves the relative path (the ID plus ".PNG") against the app folders and deletes the
	 * first existing match. Returns false for a null ID, when no file is found, or when any
	 * exception is thrown.
	 */
	public static boolean deleteIcon(String iconID) {
		if (iconID == null) {
			return false;
		}
		try {
            String iconsDimPath = subPathForIconName(iconID);
            File file = VRAppFolderManager.getInstance().getExistingFileInAnyFolder(iconsDimPath);
            if (file != null) {
                return file.delete();
            }
        }
		catch (Exception e) {
			return false;
		}
		return false;
	}

	public static String subPathForIconName(String iconID) {
        // The relative path adds an uppercase ".PNG" extension. fullPathForIconName below passes
        // the ID without one.
        return VRAppFolderManager.getIconsFileRelativePath(iconID+".PNG");
    }

	public static String fullPathForIconName(String iconID) {
        return VRAppFolderManager.getIconsFileAbsolutePath(iconID);
    }

	/**
	 * Returns "dim_" followed by the MD5 of the URL, so the same URL always maps to the same icon
	 * name. A null URL, or an exception from the hash, returns null.
	 */
	public static String getIconNameForURL(String iconURL) {
		String iconName = null;
		try {
			if (iconURL != null) {
				return "dim_" +  VRMD5.getMD5(iconURL);
			}
		} catch (Exception e) {
		}
		return iconName;
	}

	/**
	 * Issues a GET request and streams the body into a temp file named after the URL's MD5, or
	 * after System.nanoTime() if hashing fails. Returns null when the temp folder is unavailable
	 * or when a MalformedURLException or IOException is caught and logged.
	 */
	private static File downloadFileInTempFolder(String downloadURL) {
		try {
			URL url = new URL(downloadURL);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			// The connection is opened before the temp folder is checked, so a missing temp folder
			// returns null after the request has already been made.
			c.connect();
			
			String tmpFilename = null;
			try {
				tmpFilename = VRMD5.getMD5(downloadURL);
			}
			catch (Exception e) { //MD5 failed
				tmpFilename = String.valueOf(System.nanoTime());
			}
			
			String tempFolderPath = VRAppFolderManager.getTempFolder();
			if (tempFolderPath == null) {
				return null;
			}
			File file = new File(tempFolderPath + File.separator + tmpFilename +".tmp");
			// Creates the temp folder if needed so that the FileOutputStream can create the file.
			file.getParentFile().mkdirs();

			FileOutputStream fos = new FileOutputStream(file);
			InputStream is = c.getInputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0; //used to store a temporary size of the buffer

			// InputStream.read returns -1 at end of stream, which ends the copy. Each pass writes
			// only the bytes actually read into the 1024-byte buffer.
			while ( (bufferLength = is.read(buffer)) > 0 ) {
				fos.write(buffer, 0, bufferLength);
			}
			fos.close();

			return file;
		} catch (MalformedURLException mue) {
			VRDebug.logException(mue);
		} catch (IOException ioe) {
			VRDebug.logException(ioe);
		}
		return null;
	}
}
