package com.normetia.viewranger.android.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.normetia.util.VRDebug;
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

/**
 * Maps built-in icon indices to drawable resource IDs, and stores rendered or downloaded icons as
 * PNG files.
 */
public class VRAndroidIcons extends VRIcons
{
	/**
	 * The IDs are fixed literals, so they do not follow any change to the resource set. Indices 7,
	 * 52, 73 and anything unlisted fall through to the default ID.
	 */
	static public int getAndroidResourceIDForIcon(int index)
	{
		int bitmap_id;
		switch(index) {
			case 0: //theme_park
				bitmap_id = 2130838274;
				break;
			case 1: //third_party_marker
				bitmap_id = 2130838273;
				break;
			case 2: //label
				bitmap_id = 2130838271;
				break;
			case 3: //attraction
				bitmap_id = 2130838267;
				break;
			case 4: //recreation_ground
				bitmap_id = 2130838281;
				break;
			case 5: //residential
				bitmap_id = 2130838276;
				break;
			case 6: //shopping
				bitmap_id = 2130838280;
				break;
			case 8: //other
				bitmap_id = 2130838080;
				break;
			case 9: //angleleft
				bitmap_id = 2130837622;
				break;
			case 10: //arrow_up
				bitmap_id = 2130838173;
				break;
			case 11: //arrow_down
				bitmap_id = 2130838175;
				break;
			case 12: //arrow_right
				bitmap_id = 2130838176;
				break;
			case 13: //arrow_left
				bitmap_id = 2130838177;
				break;
			case 14: //arrow_right_around
				bitmap_id = 2130838178;
				break;
			case 15: //arrow_down_right_around
				bitmap_id = 2130838174;
				break;
			case 16: //caution
				bitmap_id = 2130837505;
				break;
			case 17: //danger
				bitmap_id = 2130837504;
				break;
			case 18: //flag
				bitmap_id = 2130837517;
				break;
			case 19: //photo
				bitmap_id = 2130837534;
				break;
			case 20: //text
				bitmap_id = 2130837542;
				break;
			case 21: //person_bike
				bitmap_id = 2130838163;
				break;
			case 22: //person_walk
				bitmap_id = 2130838104;
				break;
			case 23: //book
				bitmap_id = 2130837509;
				break;
			case 24: //post
				bitmap_id = 2130837524;
				break;
			case 25: //binocular
				bitmap_id = 2130837543;
				break;
			case 26: //camping
				bitmap_id = 2130837547;
				break;
			case 27: //camera
				bitmap_id = 2130837545;
				break;
			case 28: //wifi
				bitmap_id = 2130837552;
				break;
			case 29: //heart
				bitmap_id = 2130837532;
				break;
			case 30: //bewerte
				bitmap_id = 2130837510;
				break;
			case 31: //poi
				bitmap_id = 2130837525;
				break;
			case 32: //camera_2
				bitmap_id = 2130837544;
				break;
			case 33: //campground
				bitmap_id = 2130837548;
				break;
			case 34: //hostel
				bitmap_id = 2130837546;
				break;
			case 35: //picnic_3
				bitmap_id = 2130837553;
				break;
			case 36: //post_box
				bitmap_id = 2130837533;
				break;
			case 37: //man_a
				bitmap_id = 2130837651;
				break;
			case 38: //woman_a
				bitmap_id = 2130837652;
				break;
			case 39: //wc
				bitmap_id = 2130837650;
				break;
			case 40: //binoculars
				bitmap_id = 2130837535;
				break;
			case 41: //cake
				bitmap_id = 2130838197;
				break;
			case 42: //alarm_cancel
				bitmap_id = 2130838269;
				break;
			case 43: //vehicle
				bitmap_id = 2130838278;
				break;
			case 44: //vehicle_solid
				bitmap_id = 2130838279;
				break;
			case 45: //vehicle_bus
				bitmap_id = 2130838282;
				break;
			case 46: //vehicle_bike
				bitmap_id = 2130838270;
				break;
			case 47: //vehicle_dune_buggy
				bitmap_id = 2130838283;
				break;
			case 48: //vehicle_jeep
				bitmap_id = 2130838277;
				break;
			case 49: //vehicle_canoe
				bitmap_id = 2130838272;
				break;
			case 50: //alarm
				bitmap_id = 2130838268;
				break;
			case 51: //bed
				bitmap_id = 2130838180;
				break;
			case 53: //fire_3
				bitmap_id = 2130837732;
				break;
			case 54: //cinema
				bitmap_id = 2130837658;
				break;
			case 55: //fire
				bitmap_id = 2130837728;
				break;	
			case 56: //graveyard
				bitmap_id = 2130837744;
				break;
			case 57: //swimming_2
				bitmap_id = 2130837660;
				break;
			case 58: //fire_2
				bitmap_id = 2130837731;
				break;
			case 59: //football_pitch
				bitmap_id = 2130837727;
				break;
			case 60: //bars
				bitmap_id = 2130838217;
				break;
			case 61: //swimming
				bitmap_id = 2130837663;
				break;
			case 62: //rowing
				bitmap_id = 2130838218;
				break;
			case 63: //fitness_centre
				bitmap_id = 2130838199;
				break;
			case 64: //pub
				bitmap_id = 2130838206;
				break;
			case 65: //playground
				bitmap_id = 2130838266;
				break;
			case 66: //waterfall
				bitmap_id = 2130838195;
				break;
			case 67: //parking
				bitmap_id = 2130837729;
				break;
			case 68: //post_box_2
				bitmap_id = 2130837735;
				break;
			case 69: //atm
				bitmap_id = 2130838179;
				break;
			case 70: //pin_box
				bitmap_id = 2130838287;
				break;
			case 71: //coin_placemark
				bitmap_id = 2130837610;
				break;
			case 72: //currency_placemark
				bitmap_id = 2130837626;
				break;
			case 74: //computer
				bitmap_id = 2130838275;
				break;
			case 75: //cross_placemark
				bitmap_id = 2130837623;
				break;
			case 76: //picnic_placemark
				bitmap_id = 2130838106;
				break;
			case 77: //picto_green
				bitmap_id = 2130837720;
				break;
			case 78: //parking_bus
				bitmap_id = 2130838181;
				break;
			case 79: //placemarker_green
				bitmap_id = 2130838160;
				break;
			case 80: //restaurant_disabled
				bitmap_id = 2130838288;
				break;
			case 81: //restaurant_noods
				bitmap_id = 2130837737;
				break;
			case 82: //restaurant_grill
				bitmap_id = 2130837717;
				break;
			case 83: //coffeeeer_placemark
				bitmap_id = 2130837627;
				break;
			case 84: //restaurant_fastfood_placemark
				bitmap_id = 2130838107;
				break;
			case 85: //restaurant_self_service
				bitmap_id = 2130838166;
				break;
			case 86: //picto_orange
				bitmap_id = 2130837712;
				break;
			case 87: //mobile_placemark
				bitmap_id = 2130837621;
				break;
			case 88: //icon_dot_black
				bitmap_id = 2130838081;
				break;
			case 89: //icon_dot_blue
				bitmap_id = 2130838083;
				break;
			case 90: //icon_dot_brown
				bitmap_id = 2130838082;
				break;
			case 91: //icon_dot_cyan
				bitmap_id = 2130838084;
				break;
			case 92: //icon_dot_gray
				bitmap_id = 2130838085;
				break;
			case 93: //icon_dot_green
				bitmap_id = 2130838086;
				break;
			case 94: //icon_dot_magenta
				bitmap_id = 2130838087;
				break;
			case 95: //icon_dot_maroon
				bitmap_id = 2130838088;
				break;
			case 96: //icon_dot_navy
				bitmap_id = 2130838089;
				break;
			case 97: //icon_dot_olive
				bitmap_id = 2130838090;
				break;
			case 98: //icon_dot_orange
				bitmap_id = 2130838091;
				break;
			case 99: //icon_dot_percol
				bitmap_id = 2130838092;
				break;
			case 100: //icon_dot_pink
				bitmap_id = 2130838093;
				break;
			case 101: //icon_dot_purple
				bitmap_id = 2130838094;
				break;
			case 102: //icon_dot_red
				bitmap_id = 2130838095;
				break;
			case 103: //icon_dot_silver
				bitmap_id = 2130838096;
				break;
			case 104: //icon_dot_teal
				bitmap_id = 2130838097;
				break;
			case 105: //icon_dot_violet
				bitmap_id = 2130838098;
				break;
			case 106: //icon_dot_white
				bitmap_id = 2130838099;
				break;
			case 107: //icon_dot_yellow
				bitmap_id = 2130838100;
				break;
			case 108: //icon_base
				bitmap_id = 2130838101;
				break;
			case 109: //placemarker_orange
				bitmap_id = 2130838160;
				break;
			case 110: //coin
				bitmap_id = 2130837620;
				break;
			case 111: //hospital
				bitmap_id = 2130837522;
				break;
			case 112: //car_repair
				bitmap_id = 2130837537;
				break;
			case 113: //clock
				bitmap_id = 2130837530;
				break;
			case 114: //delete
				bitmap_id = 2130837527;
				break;
			case 115: //guide_placemark
				bitmap_id = 2130837515;
				break;
			case 116: //info_placemark
				bitmap_id = 2130837550;
				break;
			case 117: //camera_placemark
				bitmap_id = 2130837540;
				break;
			case 118: //car_placemark
				bitmap_id = 2130837519;
				break;
			case 119: //classroom_placemark
				bitmap_id = 2130837507;
				break;
			case 120: //motel_placemark
				bitmap_id = 2130837512;
				break;
			case 121: //percol_icon_arrow_down
				bitmap_id = 2130838133;
				break;
			case 122: //percol_icon_arrow_left
				bitmap_id = 2130838144;
				break;
			case 123: //percol_icon_arrow_right
				bitmap_id = 2130838146;
				break;
			case 124: //percol_icon_arrow_up
				bitmap_id = 2130838147;
				break;
			case 125: //percol_icon_wrench
				bitmap_id = 2130838148;
				break;
			case 126: //percol_icon_angle_down
				bitmap_id = 2130838149;
				break;
			case 127: //percol_icon_angle_left
				bitmap_id = 2130838150;
				break;
			case 128: //percol_icon_angle_right
				bitmap_id = 2130838151;
				break;
			case 129: //percol_icon_angle_up
				bitmap_id = 2130838152;
				break;
			case 130: //percol_icon_climb
				bitmap_id = 2130838134;
				break;
			case 131: //percol_icon_descend
				bitmap_id = 2130838135;
				break;
			case 132: //percol_icon_north
				bitmap_id = 2130838136;
				break;
			case 133: //percol_icon_northeast
				bitmap_id = 2130838137;
				break;
			case 134: //percol_icon_northwest
				bitmap_id = 2130838138;
				break;
			case 135: //percol_icon_south
				bitmap_id = 2130838139;
				break;
			case 136: //percol_icon_southeast
				bitmap_id = 2130838140;
				break;
			case 137: //percol_icon_southwest
				bitmap_id = 2130838141;
				break;
			case 138: //percol_icon_west
				bitmap_id = 2130838142;
				break;
			case 139: //percol_icon_reneg
				bitmap_id = 2130838143;
				break;
			case 140: //percol_icon_path
				bitmap_id = 2130838145;
				break;
			case 141: //green
				bitmap_id = 2130837653;
				break;
			case 142: //placemark_video
				bitmap_id = 2130838222;
				break;
			case 143: //route
				bitmap_id = 2130838184;
				break;
			case 144: //shop
				bitmap_id = 2130838153;
				break;
			case 145: //building
				bitmap_id = 2130838158;
				break;
			case 146: //coffeeeer_coffee_01
				bitmap_id = 2130838103;
				break;
			case 147: //info
				bitmap_id = 2130838033;
				break;
			// Index 148 has no drawable. Callers get -1 and must check for it before using the ID.
			case 148:
				bitmap_id = -1;
				break;
			default:
				bitmap_id = 2130837722;
				break;
		}
		return bitmap_id;
	}
	
	/**
	 * The built-in icons that come in a large and a small size.
	 */
	private static final int[] SIZED_ICONS = { 75, 77, 78, 79, 80, 81, 84, 85, 86, 109, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120 };

	static public boolean isSizedIcon(int waypointIcon)
	{
		for (int icon : SIZED_ICONS) {
			if (icon == waypointIcon)
				return true;
		}
		return false;
	}

	/**
	 * Large variant. It returns -1 when isSizedIcon rejects the index or the index has no case
	 * below.
	 */
	static public int getAndroidLargeIconID(int waypointIcon)
	{
		int bitmap_id = -1;
		if(isSizedIcon(waypointIcon)) {
			switch(waypointIcon) {

			case 75: //cross placemark
				bitmap_id = 2130837624;
				break;
			case 77: //picto_green
				bitmap_id = 2130837715;
				break;
			case 78: //parking_bus
				bitmap_id = 2130838182;
				break;
			case 79: //placemark_green
				bitmap_id = 2130838161;
				break;
			case 80: //restaurant_disabled
				bitmap_id = 2130838289;
				break;
			case 81: //restaurant_noodles
				bitmap_id = 2130837738;
				break;
			case 86: //picto_orange
				bitmap_id = 2130837713;
				break;
			case 84: //restaurant_fastfood_placemark
				bitmap_id = 2130838108;
				break;
			case 85: //_restaurant_self_service floor
				bitmap_id = 2130838167;
				break;
			case 111: //hospital
				bitmap_id = 2130837521;
				break;
			case 112: //car_repair
				bitmap_id = 2130837536;
				break;
			case 113: //clock
				bitmap_id = 2130837529;
				break;
			case 114: //delete
				bitmap_id = 2130837526;
				break;
			case 115: //guide
				bitmap_id = 2130837514;
				break;
			case 116: //info_placemark
				bitmap_id = 2130837549;
				break;
			case 117: //camera
				bitmap_id = 2130837539;
				break;
			case 118: //car
				bitmap_id = 2130837518;
				break;
			case 119: //classroom
				bitmap_id = 2130837506;
				break;
			case 120: //motel
				bitmap_id = 2130837511;
				break;
			case 109: //placemark_orange
				bitmap_id = 2130838161;
				break;
			default:
				break;
			}
		}
		
		return bitmap_id;
	}

	/**
	 * Small variant, with the same -1 rules as getAndroidLargeIconID.
	 */
	static public int getAndroidSmallIconID(int waypointIcon)
	{
		int bitmap_id = -1;
		if(isSizedIcon(waypointIcon)) {
			switch(waypointIcon) {

			case 75: //cross placemark
				bitmap_id = 2130837625;
				break;
			case 77: //picto_green
				bitmap_id = 2130837716;
				break;
			case 78: //parking_bus
				bitmap_id = 2130838183;
				break;
			case 79: //placemark_green
				bitmap_id = 2130838162;
				break;
			case 80: //restaurant_disabled
				bitmap_id = 2130838290;
				break;
			case 81: //restaurant_noodles
				bitmap_id = 2130837739;
				break;
			case 86: //picto_orange
				bitmap_id = 2130837714;
				break;
			case 84: //restaurant_fastfood_placemark
				bitmap_id = 2130838109;
				break;
			case 85: //_restaurant_self_service floor
				bitmap_id = 2130838168;
				break;
			case 111: //hospital
				bitmap_id = 2130837523;
				break;
			case 112: //car_repair
				bitmap_id = 2130837538;
				break;
			case 113: //clock
				bitmap_id = 2130837531;
				break;
			case 114: //delete
				bitmap_id = 2130837528;
				break;
			case 115: //guide
				bitmap_id = 2130837516;
				break;
			case 116: //info_placemark
				bitmap_id = 2130837551;
				break;
			case 117: //camera
				bitmap_id = 2130837541;
				break;
			case 118: //car
				bitmap_id = 2130837520;
				break;
			case 119: //classroom
				bitmap_id = 2130837508;
				break;
			case 120: //motel
				bitmap_id = 2130837513;
				break;
			case 109: //placemark_orange
				bitmap_id = 2130838162;
				break;
			default:
				break;
			}
		}
		
		return bitmap_id;
	}
	
	static public String getIconReference(Context context, String iconID, int size) {
		File dimmedFile = VRIcons.getIconFileForName(iconID);
		if (dimmedFile == null) {
			//no cached icon file yet, render the icon and save it as PNG
			Bitmap dimmed = VRBitmapGlobalCache.getCache().getVRIconWithoutCaching(context, iconID, size, false, false, false);
			if (dimmed != null) {
				try {
					dimmedFile = new File(fullPathForIconName(iconID));
					FileOutputStream out = new FileOutputStream(dimmedFile);
					boolean compressed = dimmed.compress(Bitmap.CompressFormat.PNG, 90, out);
					if (!compressed) {
						VRDebug.logWarning("Failed to create cached icon PNG: " + dimmedFile.getAbsolutePath());
					} else {
						VRIcons.addIconFile(iconID, dimmedFile);
					}
				} catch (IOException e) {
					dimmedFile = null;
					VRDebug.logWarning(e.toString());
				}
				// Recycled on both the success and failure paths, so the bitmap must not be used
				// after this.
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
	 * For sized icons, the sign of size picks the variant. For example, size 1 gives large, -1
	 * gives small and 0 gives the normal icon. Non-sized icons always get the normal icon,
	 * whatever the size.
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
	 * Downloads to a temp file, decodes it, and re-encodes it as PNG at quality 100 to the icon's
	 * full path. It returns null on a null argument, a failed download, undecodable data or an
	 * IOException. It does not call VRIcons.addIconFile.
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
			// The temp file is deleted before the decode result is checked, so it is removed even
			// when decoding fails.
			downloadedFile.delete();
			if (bitmap != null) {
				FileOutputStream fo = new FileOutputStream(dimmedFile);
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
	 * Looks up the relative path, which has ".PNG" appended, in any app folder. It returns false
	 * on a null ID, a missing file or any exception.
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
        return VRAppFolderManager.getIconsFileRelativePath(iconID+".PNG");
    }

	public static String fullPathForIconName(String iconID) {
        return VRAppFolderManager.getIconsFileAbsolutePath(iconID);
    }

	/**
	 * The name is "dim_" plus the MD5 of the URL, so the same URL always gives the same name. It
	 * is null for a null URL or if MD5 throws.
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

	private static File downloadFileInTempFolder(String downloadURL) {
		try {
			URL url = new URL(downloadURL);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			c.setDoOutput(false);
			c.connect();
			
			// Naming by URL hash means repeated downloads of one URL reuse one temp path. nanoTime
			// is the fallback only if MD5 throws.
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
			// Creates the folder so the first download works when the temp folder does not exist
			// yet.
			file.getParentFile().mkdirs();

			FileOutputStream fos = new FileOutputStream(file);
			InputStream is = c.getInputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0; //used to store a temporary size of the buffer

			// read returns -1 at end of stream, which ends the loop.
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
