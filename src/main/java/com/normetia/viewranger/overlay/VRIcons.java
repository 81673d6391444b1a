/*
 * Maps icon names to built-in drawable and label resources, to image files found in the app's icon
 * folders, and to local copies of remote icons. Name lookups try the built-in switch tables first.
 * File lookups go through two static maps that are rebuilt from the icon folders whenever they are
 * null, which reloadImagePathsFromIconFolderNextTime forces. Remote icons are named after the last
 * path segment of their URL, fetched to a temp file, decoded, re-saved as PNG under that name and
 * registered in the name-to-file map so later lookups find them. URLs whose download failed go
 * into a shared error cache and are not fetched while it flags them, and bitmap loading for
 * display is exposed as Observables that run on the computation scheduler.
 */
package com.normetia.viewranger.overlay;

import android.content.Context;
import android.graphics.Bitmap;

import com.normetia.util.VRDebug;
import com.normetia.util.VRFileTraversal;
import com.normetia.util.VRFileTraversalHandler;
import com.normetia.viewranger.VRMD5;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.android.VRBitmapDecoder;
import com.normetia.viewranger.android.VRBitmapGlobalCache;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.utils.ErrorCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Manager to manage resources for icons
 */
public abstract class VRIcons {
    /**
     * URLs whose download threw are put here, and downloadFileInTempFolder returns null without
     * connecting for any URL this cache reports as an error. Being static, it is shared by every
     * download the class makes.
     */
    private static ErrorCache sErrorCache = new ErrorCache(50, true, 10 * 1000);
    /**
     * Icon string ID's
     */
    public static final String[] VRIconStringID = {
            "empty",
            "place",
            "water",
            "peak",
            "lodging",
            "touristinformation",
            "obstacle",
            "forest",
            "camp",
            "wildcamping",
            "landmark",
            "parking",
            "beach",
            "building",
            "farm",
            "viewpoint",
            "pub",
            "restaurant",
            "flora",
            "publictoilets",
            "outdoorswimming",
            "bridge",
            "picnicarea",
            "jetty",
            "shop",
            "waterfall",
            "activity",
            "fauna",
            "poi_yellowdefault",
            "poi_red",
            "poi_orange",
            "poi_green",
            "poi_purple",
            "geocache",
            "medicalfacility",
            "turnleft",
            "turnright",
            "warningflag",
            "hutshelter",
            "drinkingwater",
            "crossing",
            "helipad",
            "steeprocks",
            "dot",
            "1","2","3","4","5","6","7","8","9","10",
            "11","12","13","14","15","16","17","18","19","20",
            "21","22","23","24","25","26","27","28","29","30"
    };

    // Private variables
    private static HashMap<String, File> sIconNameFileMap = null;
    /**
     * Keys are icon file names with their extension and values are the base names derived in
     * initialise, so 'hut.png' maps to 'hut'. Only getIconNamesForSelection reads it, and
     * addIconFile doesn't touch it, so icons registered at run time show in the selection list
     * only after a rescan. Like sIconNameFileMap, which maps base names to files, it is null until
     * the first scan and again after reloadImagePathsFromIconFolderNextTime.
     */
    private static HashMap<String, String> sIconNameFullFileNameMap = null;


    /**
     * Resolves a name to a built-in drawable in two passes: a direct lookup in the switch table,
     * then, if that gives 0, a lookup of the name returned by
     * VROldIconsMapping.getNewNameForOldIcons. A null from that mapping, or a miss in both passes,
     * yields 0, which callers read as no built-in icon.
     */
    private static int getIconDrawableID(String id) {
        if (id == null) return 0;

        int result = getNewIconDrawableID(id);
        if (result != 0) return result;

        id = VROldIconsMapping.getNewNameForOldIcons(id);
        if(id != null)
            return getNewIconDrawableID(id);

        return 0;
    }

    /**
     * Returns the drawable resource ID for a listed name, or 0. The null check must stay before
     * the switch, because switching on a null String throws NullPointerException. Several names
     * share one drawable; for example 'aaquestion13' and 'aaquestion18' both give
     * oldicon_aaquestion18, and 'phone' gives the same drawable as 'aaphone13'.
     */
    private static int getNewIconDrawableID(String id) {
        if (id == null) return 0;
        
        switch (id) {
		
            // Names in this group select drawables prefixed oldicon_. Some variants with a 13
            // suffix return the 18-sized image, such as 'aaopening13', 'aaprice13', 'aatrain13'
            // and 'aaunderground13'.
            case "aareddiamond":return R.drawable.oldicon_aareddiamond;
            case "aaredstar":return R.drawable.oldicon_aaredstar;
            case "aarosette":return R.drawable.oldicon_aa_rosette;
            case "aa":return R.drawable.oldicon_aa_touristinfo;
            case "aadiamond":return R.drawable.oldicon_aadiamond;
            case "natgeoinfo":return R.drawable.oldicon_nginfo;
            case "natgeo":return R.drawable.oldicon_natgeo;
            case "aaquestion13":return R.drawable.oldicon_aaquestion18;
            case "aaquestion18":return R.drawable.oldicon_aaquestion18;
            case "retrieva":return R.drawable.oldicon_retrieva;
            case "aastar":return R.drawable.oldicon_aastar;

            case "bullet7":return R.drawable.oldicon_bullet7;
            case "bullet9":return R.drawable.oldicon_bullet9;
            case "bullet12":return R.drawable.oldicon_bullet12;

            case "aaphone13":return R.drawable.oldicon_aaphone13;
            case "aaphone18":return R.drawable.oldicon_aaphone18;
            case "phone":return R.drawable.oldicon_aaphone13;
            case "aaopening13":return R.drawable.oldicon_aatime18;
            case "aaopening18":return R.drawable.oldicon_aatime18;
            case "aaprice13":return R.drawable.oldicon_aawarn18;
            case "aaprice18":return R.drawable.oldicon_aawarn18;
            case "aachildren":return R.drawable.oldicon_aachildren13;
            case "aatrain13":return R.drawable.oldicon_aatrain18;
            case "aatrain18":return R.drawable.oldicon_aatrain18;
            case "aaaddress13":return R.drawable.oldicon_aaadress13;
            case "aaaddress18":return R.drawable.oldicon_aaadress18;
            case "aaunderground13":return R.drawable.oldicon_aatube18;
            case "aaunderground18":return R.drawable.oldicon_aatube18;
            case "wreck":return R.drawable.oldicon_wreck;

            case "anchor":return R.drawable.oldicon_anchor;
            case "camera":return R.drawable.oldicon_camera;
            case "exit":return R.drawable.oldicon_exit;
            case "fish":return R.drawable.oldicon_fish;
            case "fuel":return R.drawable.oldicon_fuel;
            case "grid":return R.drawable.oldicon_xx_grid;
            case "mail":return R.drawable.oldicon_letter;
            case "other":return R.drawable.oldicon_other;
            case "redbuoy":return R.drawable.oldicon_red_buoy;
            case "greenbuoy":return R.drawable.oldicon_green_buoy;
            case "yellowbuoy":return R.drawable.oldicon_yellow_buoy;
            case "skull":return R.drawable.oldicon_skull;
            case "speechbubble":return R.drawable.oldicon_speech;
            case "trackback":return R.drawable.oldicon_trackback;

            case "tvwalk":return R.drawable.oldicon_tvwalks;
            case "irishbus":return R.drawable.oldicon_irishbus;
            case "irishlibrary":return R.drawable.oldicon_irishlibrary;
            case "irishsteam":return R.drawable.oldicon_irishsteam;
            case "irishcinema":return R.drawable.oldicon_irishcinema;
            case "irishzoo":return R.drawable.oldicon_irishzoo;
            case "irishtrail":return R.drawable.oldicon_irishtrail;
            case "irishuniversity":return R.drawable.oldicon_irishuniversity;

            case "triangle":return R.drawable.oldicon_triangle;

            // Each colour ball name maps to the matching dot drawable, e.g. 'darkblueball' to
            // oldicon_dkbluedot.
            case "blackball": return R.drawable.oldicon_blackdot;
            case "blueball": return R.drawable.oldicon_bluedot;
            case "brownball": return R.drawable.oldicon_browndot;
            case "circle": return R.drawable.oldicon_circle;
            case "cyanball": return R.drawable.oldicon_cyandot;
            case "darkgreenball": return R.drawable.oldicon_darkgreendot;
            case "darkblueball": return R.drawable.oldicon_dkbluedot;
            case "lightblueball": return R.drawable.oldicon_ltbluedot;
            case "magentaball": return R.drawable.oldicon_magentadot;
            case "tinydot": return R.drawable.oldicon_tiny_dot;
            case "square": return R.drawable.oldicon_square;


            // This section, with 'empty' at the end, covers every entry of VRIconStringID, as well
            // as the names returned by the default-name getters at the end of the class
            // ('defaultwaypoint', 'start', 'finish', 'shapingwaypoint', 'poi_yellowdefault').
            case "activity":return R.drawable.icon_activity;
            case "defaultwaypoint":return R.drawable.icon_defaultwaypoint;
            case "start":return R.drawable.icon_startwaypoint;
            case "finish":return R.drawable.icon_finishwaypoint;
            case "shapingwaypoint":return R.drawable.icon_shapingwaypoint;
            case "building":return R.drawable.icon_building;
            case "camp":return R.drawable.icon_camp;
            case "farm":return R.drawable.icon_farm;
            case "fauna":return R.drawable.icon_fauna;
            case "flora":return R.drawable.icon_flora;
            case "forest":return R.drawable.icon_forest;
            case "landmark":return R.drawable.icon_landmark;
            case "lodging":return R.drawable.icon_lodging;
            case "obstacle":return R.drawable.icon_obstacle;
            case "peak":return R.drawable.icon_peak;
            case "photo":return R.drawable.icon_photo;
            case "place":return R.drawable.icon_place;
            case "pub":return R.drawable.icon_pub;
            case "restaurant":return R.drawable.icon_restaurant;
            case "shop":return R.drawable.icon_shop;
            case "touristinformation":return R.drawable.icon_touristinformation;
            case "viewpoint":return R.drawable.icon_viewpoint;
            case "water":return R.drawable.icon_water;
            case "waterfall":return R.drawable.icon_waterfall;
            case "beach":return R.drawable.icon_beach;
            case "jetty":return R.drawable.icon_jetty;
            case "picnicarea":return R.drawable.icon_picnicarea;
            case "outdoorswimming":return R.drawable.icon_outdoorswimming;
            case "wildcamping":return R.drawable.icon_wildcamping;
            case "parking":return R.drawable.icon_parking;
            case "bridge":return R.drawable.icon_bridge;
            case "drinkingwater":return R.drawable.icon_drinkingwater;
            case "poi_yellowdefault":return R.drawable.icon_poi_yellowdefault;
            case "poi_green":return R.drawable.icon_poi_green;
            case "poi_orange":return R.drawable.icon_poi_orange;
            case "poi_purple":return R.drawable.icon_poi_purple;
            case "poi_red":return R.drawable.icon_poi_red;
            case "publictoilets":return R.drawable.icon_publictoilets;
            case "geocache":return R.drawable.icon_geocache;
            case "medicalfacility":return R.drawable.icon_medicalfacility;
            case "turnleft":return R.drawable.icon_turnleft;
            case "turnright":return R.drawable.icon_turnright;
            case "warningflag":return R.drawable.icon_warningflag;
            case "hutshelter":return R.drawable.icon_hutshelter;
            case "crossing":return R.drawable.icon_crossing;
            case "helipad":return R.drawable.icon_helipad;
            case "steeprocks":return R.drawable.icon_steeprocks;

            // 'dot' has no drawable of its own and reuses the default waypoint image, while
            // getStringID still gives it a separate label.
            case "dot":return R.drawable.icon_defaultwaypoint; 

           //Info waypoint icon numbering
            case "1": return R.drawable.icon_1v2;
            case "2": return R.drawable.icon_2v2;
            case "3": return R.drawable.icon_3v2;
        	case "4": return R.drawable.icon_4v2;
            case "5": return R.drawable.icon_5v2;
            case "6": return R.drawable.icon_6v2;
            case "7": return R.drawable.icon_7v2;
            case "8": return R.drawable.icon_8v2;
            case "9": return R.drawable.icon_9v2;
            case "10": return R.drawable.icon_10v2;
            case "11": return R.drawable.icon_11v2;
            case "12": return R.drawable.icon_12v2;
            case "13": return R.drawable.icon_13v2;
            case "14": return R.drawable.icon_14v2;
            case "15": return R.drawable.icon_15v2;
            case "16": return R.drawable.icon_16v2;
            case "17": return R.drawable.icon_17v2;
            case "18": return R.drawable.icon_18v2;
            case "19": return R.drawable.icon_19v2;
            case "20": return R.drawable.icon_20v2;
            case "21": return R.drawable.icon_21v2;
            case "22": return R.drawable.icon_22v2;
            case "23": return R.drawable.icon_23v2;
            case "24": return R.drawable.icon_24v2;
            case "25": return R.drawable.icon_25v2;
            case "26": return R.drawable.icon_26v2;
            case "27": return R.drawable.icon_27v2;
            case "28": return R.drawable.icon_28v2;
            case "29": return R.drawable.icon_29v2;
            case "30": return R.drawable.icon_30v2;

            // 'empty' maps to a transparent drawable rather than to 0. An empty choice therefore
            // counts as a built-in icon in builtInIconExistsForName, and
            // resolveSyncRouteIconReference won't try to download it.
            case "empty":
                return R.drawable.ic_transparent;
        }
       
        // 0 is the not-found value. Android resource IDs are positive, which the > 0 tests in
        // builtInIconExistsForName and getIconIdForName rely on.
        return 0;
    }

    /**
     * Get the string ID
     *
     * @param id_String for the icon
     * @return string id of the icon
     */
    public static int getStringID(String id_String) {
        // Returns a label string resource for an icon name, or 0 for null and for any name without
        // a label. That covers every oldicon_ name from getNewIconDrawableID, and also 'start',
        // 'finish' and 'photo'. The null check is needed before switching on a String.
        if (id_String == null) return 0;
        switch (id_String) {

            case "activity":return R.string.icon_activity;
            case "defaultwaypoint":return R.string.icon_defaultwaypoint;
            case "shapingwaypoint":
            // An empty name falls through to the default waypoint label, as 'shapingwaypoint'
            // does; only null gets 0 before the switch.
            case "":
                return R.string.icon_defaultwaypoint;
            case "building":return R.string.icon_building;
            case "camp":return R.string.icon_camp;
            case "farm":return R.string.icon_farm;
            case "fauna":return R.string.icon_fauna;
            case "flora":return R.string.icon_flora;
            case "forest":return R.string.icon_forest;
            case "landmark":return R.string.icon_landmark;
            case "lodging":return R.string.icon_lodging;
            case "obstacle":return R.string.icon_obstacle;
            case "peak":return R.string.icon_peak;
            case "place":return R.string.icon_place;
            case "pub":return R.string.icon_pub;
            case "restaurant":return R.string.icon_restaurant;
            case "shop":return R.string.icon_shop;
            case "touristinformation":return R.string.icon_touristinformation;
            case "viewpoint":return R.string.icon_viewpoint;
            case "water":return R.string.icon_water;
            case "waterfall":return R.string.icon_waterfall;
            case "beach":return R.string.icon_beach;
            case "jetty":return R.string.icon_jetty;
            case "picnicarea":return R.string.icon_picnicarea;
            case "outdoorswimming":return R.string.icon_outdoorswimming;
            case "wildcamping":return R.string.icon_wildcamping;
            case "parking":return R.string.icon_parking;
            case "bridge":return R.string.icon_bridge;
            case "drinkingwater":return R.string.icon_drinkingwater;
            case "poi_yellowdefault":return R.string.icon_poi_yellowdefault;
            case "poi_green":return R.string.icon_poi_green;
            case "poi_orange":return R.string.icon_poi_orange;
            case "poi_purple":return R.string.icon_poi_purple;
            case "poi_red":return R.string.icon_poi_red;
            case "publictoilets":return R.string.icon_publictoilets;
            case "geocache":return R.string.icon_geocache;
            case "medicalfacility":return R.string.icon_medicalfacility;
            case "turnleft":return R.string.icon_turnleft;
            case "turnright":return R.string.icon_turnright;
            case "warningflag":return R.string.icon_warningflag;
            case "hutshelter":return R.string.icon_hutshelter;
            case "crossing":return R.string.icon_crossing;
            case "helipad":return R.string.icon_helipad;
            case "steeprocks":return R.string.icon_steeprocks;

            case "dot":return R.string.icon_dot;

            //Info waypoint icon numbering
            case "1": return R.string.icon_1v2;
            case "2": return R.string.icon_2v2;
            case "3": return R.string.icon_3v2;
            case "4": return R.string.icon_4v2;
            case "5": return R.string.icon_5v2;
            case "6": return R.string.icon_6v2;
            case "7": return R.string.icon_7v2;
            case "8": return R.string.icon_8v2;
            case "9": return R.string.icon_9v2;
            case "10": return R.string.icon_10v2;
            case "11": return R.string.icon_11v2;
            case "12": return R.string.icon_12v2;
            case "13": return R.string.icon_13v2;
            case "14": return R.string.icon_14v2;
            case "15": return R.string.icon_15v2;
            case "16": return R.string.icon_16v2;
            case "17": return R.string.icon_17v2;
            case "18": return R.string.icon_18v2;
            case "19": return R.string.icon_19v2;
            case "20": return R.string.icon_20v2;
            case "21": return R.string.icon_21v2;
            case "22": return R.string.icon_22v2;
            case "23": return R.string.icon_23v2;
            case "24": return R.string.icon_24v2;
            case "25": return R.string.icon_25v2;
            case "26": return R.string.icon_26v2;
            case "27": return R.string.icon_27v2;
            case "28": return R.string.icon_28v2;
            case "29": return R.string.icon_29v2;
            case "30": return R.string.icon_30v2;
            
            // 'empty', the first entry of VRIconStringID, has its own label, icon_none.
            case "empty":
                return R.string.icon_none;

        }
        return 0;
    }

    /**
     * To initialise the icon map
     */
    public static void initialise() {

        // Both maps are filled locally and assigned to the static fields only at the end, so the
        // fields only ever point at fully built maps.
        HashMap<String, File> tempMap = new HashMap<String, File>();
        HashMap<String, String> tempFullNameMap = new HashMap<String, String>();

        // Get the names of all folders where icons could be stored.
        boolean bScannedAnyFolder = false;
        // Each non-null folder path is scanned in array order. For a base name that appears in
        // more than one folder, a later folder overrides an earlier one.
        String[] maybeIconFolders = VRAppFolderManager.getIconFolders();
            
        for (String maybeIconFolder : maybeIconFolders) {
            if (maybeIconFolder != null) {
                File[] icons = getIconsForFolder(maybeIconFolder);
                if (icons != null) {
                    for (int n = 0; n < icons.length; n++) {
                        String iconFull = icons[n].getName();
                        // The base name is everything before the first dot, so 'hut.v2.png' gives
                        // 'hut'. A name with no dot (index -1) or a leading dot (index 0), such as
                        // '.nomedia', is kept whole.
                        int pointPos = iconFull.indexOf(".");
                        if (pointPos <= 0) {
                            pointPos = iconFull.length();
                        }

                        // Icon name is the file name without its extension
                        String icon = iconFull.substring(0, pointPos);
                        // Keys drop the extension, so 'hut.png' and 'hut.jpg' collide and the one
                        // met last wins. The full-name map keeps both file names, and both point
                        // at 'hut'.
                        tempMap.put(icon, icons[n]);
                        tempFullNameMap.put(iconFull, icon);

                    }
                } else {
                    // getIconsForFolder returns null only when the path doesn't exist, so the
                    // folder is created here. mkdir makes a single level and fails if the parent
                    // is missing; that failure is only logged.
                    File f = new File(maybeIconFolder);
                    boolean b = f.mkdir();
                    if (!b) {
                        VRDebug.logWarning("Failed to create User Icon Folder: "  + f.getAbsolutePath());
                    }
                }

                // A folder counts as scanned even when it was missing or held no files, so an
                // empty scan still replaces the maps with empty ones.
                bScannedAnyFolder = true;
            }
        }

        // If every folder entry was null, the static maps keep their previous value, which may be
        // null. In that case reInitialiseIfNeeded scans again on the next call.
        if (bScannedAnyFolder) {
            sIconNameFileMap = tempMap;
            sIconNameFullFileNameMap = tempFullNameMap;
        }
    }

    /**
     * If the icon list is null, initialise again
     */
    private static void reInitialiseIfNeeded() {
        // Every method that reads or writes the file maps calls this first. A null map means the
        // folders were never scanned, were cleared by reloadImagePathsFromIconFolderNextTime, or
        // every folder entry was null on the last scan.
        if (sIconNameFileMap == null) {
            initialise();
        }
    }

    /**
     * Clears the icon maps so they are reloaded from the icon folders on next use
     */
    public static synchronized void reloadImagePathsFromIconFolderNextTime() {
        // Only the references are cleared; the next call that goes through reInitialiseIfNeeded
        // rescans the folders. Files registered with addIconFile since the last scan are kept only
        // if they lie in a scanned folder.
        sIconNameFileMap = null;
        sIconNameFullFileNameMap = null;
    }

    /**
     * get the ID of icons from list based on the id_String
     *
     * @param id_String icon to search
     * @return integer value for the icon
     */
    public static int getIconIdForName(String id_String) {
        // Returns 0 for null and a positive drawable ID for built-in or mapped old names. Any
        // other name gets -1 from getIconIdForSpecialCaseIcon. For example 'bullet7' gives
        // oldicon_bullet7, while a folder icon name such as 'myhut' gives -1. The fallback also
        // triggers a folder scan when the maps are null.
        if (id_String == null)
            return 0;

       
        int id = getIconDrawableID(id_String);
        if(id > 0)
            return id;

        else
            return getIconIdForSpecialCaseIcon(id_String, 16);
    }

    /**
     * True only when getIconDrawableID finds a drawable, directly or through the old-name mapping;
     * icon files in the folders don't count.
     */
    public static boolean builtInIconExistsForName(String iconName) {
        int i = getIconDrawableID(iconName);
        return (i > 0);
    }

    /**
     * To get the file for received icon name
     *
     * @param name of the icon
     * @return File for the icon
     */
    public static File getIconFileForName(String name) {
        // Keys are base names without extension, so pass 'hut', not 'hut.png'. Returns null for an
        // unknown name, and also when no scan has produced maps.
        reInitialiseIfNeeded();
        if (sIconNameFileMap != null) {
            return sIconNameFileMap.get(name);
        }
        return null;
    }

    /**
     * To check whether a file exists for received icon name
     *
     * @param name of the icon
     * @return true / false based on icon file existence
     */
    public static boolean fileExistsForIcon(String name) {
        // Uses the same lookup as getIconFileForName but reports presence only. It gives false
        // when no scan has produced maps.
        reInitialiseIfNeeded();
        if (sIconNameFileMap != null) {
            return sIconNameFileMap.containsKey(name);
        }
        return false;
    }

    /**
     * To add icon file to filemap
     *
     * @param iconName of the file
     * @param iconFile received icon to be added
     */
    public static void addIconFile(String iconName, File iconFile) {
        // Registers a file under a base name, replacing any earlier entry. If the maps are still
        // null after the rescan attempt, the call does nothing. Only the name-to-file map changes.
        reInitialiseIfNeeded();
        if (sIconNameFileMap != null) {
            sIconNameFileMap.put(iconName, iconFile);
        }
    }

    // Special case icons are not supported, so this always returns -1.
    private static int getIconIdForSpecialCaseIcon(String id_String, int errorIcon) {
        // Scans the icon folders when the maps are null. Because of this, every miss in the
        // built-in tables from getIconIdForName can cost a folder scan.
        reInitialiseIfNeeded();

        if (id_String == null)
            return -1;
        if (id_String.length() == 0) {
            return -1;
        }
        return -1;
    }

    // Get list of icons contained within the folder passed in as argument
    private static File[] getIconsForFolder(final String iDir) {
        // Returns null only when the path doesn't exist. An existing folder with no files gives an
        // empty array, which initialise doesn't try to create.
        File dirFile = new File(iDir);
        if (dirFile.exists()) {
            final Vector<File> iconFiles = new Vector<File>();
            // Every file the traversal reports is collected, whatever its extension; filtering by
            // type happens later, in getIconNamesForSelection. The directory callback returns true
            // for every directory.
            VRFileTraversal vrFileTraversal = new VRFileTraversal(
                    new VRFileTraversalHandler() {
                        @Override
                        public boolean onFileTraversed(File iFile, int iDepth,
                                                       File iBaseParentDir) {
                            String fileName = iFile.getName();
                            fileName = fileName.toLowerCase();
                            iconFiles.add(iFile);
                            return true;
                        }

                        @Override
                        public boolean onDirectoryTraversed(File iDir,
                                                            int iDepth, File iBaseParentDir) {
                            return true;
                        }
                    }, false);

            try {
                // An IOException is only logged, and the files collected before it are still
                // returned.
                vrFileTraversal.traverse(dirFile);
            } catch (IOException e) {
                VRDebug.logError("Error traversing Viewranger folder: " + e.toString());
            }

            // toArray fills the presized array, so the result keeps the traversal order.
            File[] files = new File[iconFiles.size()];
            files = iconFiles.toArray(files);
            return files;
        }
        return null;
    }

    /**
     * Get the names of all icons available for selection
     *
     * @return String[] of icon names
     */
    public static String[] getIconNamesForSelection() {
        // Returns every VRIconStringID entry in declaration order, followed by the folder icon
        // base names, sorted and de-duplicated by the TreeSet. Each full file name must be shorter
        // than 30 characters and must end in '.png', '.jpg' or 'bmp'. It must also not start with
        // 'dim_', the prefix getIconNameForURL produces, or with 'vr_'. For example, 'hut.png' and
        // 'hut.jpg' add 'hut' once.
        reInitialiseIfNeeded();
        TreeSet<String> sortedSet = new TreeSet<String>();
        String dimPrefix = "dim_".toLowerCase();
        String vrPrefix = "vr_".toLowerCase();

        if (sIconNameFullFileNameMap != null) {
            for (String fileNameKey : sIconNameFullFileNameMap.keySet()) {
                if (fileNameKey.length() < 30 && !fileNameKey.startsWith(dimPrefix) && !fileNameKey.startsWith(vrPrefix)) {
                    if (fileNameKey.endsWith(".png") || fileNameKey.endsWith(".jpg") || fileNameKey.endsWith("bmp"))
                        sortedSet.add(sIconNameFullFileNameMap.get(fileNameKey));
                }
            }
        }

        // The array is sized for both parts exactly, so the two loops below fill every slot.
        String[] iconNames = new String[sortedSet.size() + VRIconStringID.length];
        int n = 0;
        for (String str : VRIconStringID) {
            iconNames[n++] = str;
        }

        Iterator<String> iter = sortedSet.iterator();
        while (iter.hasNext()) {
            iconNames[n++] = iter.next();
        }

        return iconNames;
    }

    /**
     * To get icon name from the filepath
     *
     * @param path of the icon
     * @return String icon name
     */
    public static String getIconNameFromPath(String path) {
        // Strips any directory part and every extension, so a URL ending in '/icons/hut.v1.png'
        // gives 'hut'. Null, empty or blank input gives null.
        if (path == null || path.trim().length() == 0)
            return null;

        if (path.lastIndexOf("/") > 0) {
            path = path.substring(path.lastIndexOf("/") + 1);
        }
        // Each pass cuts at the first dot, which leaves no dot behind, so the loop runs at most
        // once. A name such as '.png' becomes the empty string.
        while (path.contains(".")) {
            int dot = path.indexOf(".");
            path = path.substring(0, dot);
        }
        return path;
    }

    /**
     * To get the icon download path
     *
     * @param iconPathSection of the icon
     * @return String filepath
     */
    public static String getIconDownloadPath(String iconPathSection) {
        if (iconPathSection == null)
            return null;
        if (!iconPathSection.contains("www.") && !iconPathSection.contains("http:")) {
            String serverPath = "http://www.routes.example/routelibrary/suppliericons/";
            if (iconPathSection.endsWith(".jpg") || iconPathSection.endsWith(".png")) {
                iconPathSection = serverPath + iconPathSection;
            } else {
                iconPathSection = serverPath + iconPathSection + ".png";
            }
        }

        return iconPathSection;
    }

    /**
     * During route (map) syncing, icons are referred to by URL. We need to
     * modify this reference to something which can be a filename without any
     * unsafe characters. We also need to check that the icon exists.
     */
    public static String resolveSyncRouteIconReference(String routeIconURL) {
        // Returns the base name whether or not a download was attempted or succeeded, and null for
        // blank input. A download runs only when the name is neither a built-in icon nor a known
        // file. The file is saved under that base name and registered, so the next call finds it
        // and skips the network.
        String remoteFileName = VRIcons.getIconNameFromPath(routeIconURL);
        if (remoteFileName != null && remoteFileName.length() > 0) {

            // If we don't already have the icon cached locally, try to download it now.
            if (!VRIcons.builtInIconExistsForName(remoteFileName)
                    && !VRIcons.fileExistsForIcon(remoteFileName)) {
                String fullLocation = VRIcons.getIconDownloadPath(routeIconURL);
                if (fullLocation != null) {
                    File iconFile = VRIcons.downloadAndSaveIcon(remoteFileName, fullLocation);
                    if (iconFile != null) {
                        VRIcons.addIconFile(remoteFileName, iconFile);
                    }
                }
            }
        }

        return remoteFileName;
    }

    public static String getIconReference(Context iContext, String iconName, int width) {
        // We can avoid converting drawables to filenames if we have an actual icon file.
        File imageFile = VRIcons.getIconFileForName(iconName);
        Bitmap imageFileBitmap = null;
        if (imageFile == null && iContext != null) {
            imageFileBitmap = VRBitmapGlobalCache.getCache()
                    .getVRIconWithoutCaching(iContext, iconName, width, false, false, false);
            if (imageFileBitmap != null) {
                try {
                    imageFile = new File(VRIcons.fullPathForIconName(iconName));
                    FileOutputStream fileOutputStream = new FileOutputStream(imageFile);
                    // PNG is lossless, so the quality argument has no effect on the output.
                    boolean compressed = imageFileBitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
                    if (!compressed) {
                        VRDebug.logWarning("Failed to create cached icon PNG: " + imageFile.getAbsolutePath());
                    }
                    else {
                        VRIcons.addIconFile(iconName, imageFile);
                    }
                } catch (IOException e) {
                    VRDebug.logWarning(e.toString());
                    // Clearing the file makes the method return null after an I/O failure.
                    imageFile = null;
                }
                imageFileBitmap.recycle();
            }
        }

        String fileURL = null;
        if (imageFile != null) {
            fileURL = "file://" + imageFile.getAbsolutePath();
        }
        return fileURL;    }

    /**
     * Download icon images from the given URL and save them locally as PNG
     * files.
     */
    public static File downloadAndSaveIcon(String localFileName, String urlOfIcon) {
        // Returns the saved PNG file, or null in several cases: a missing argument, no local path,
        // a skipped or failed download, an undecodable image or an IOException. The temp download
        // is deleted straight after decoding, before the result is checked, so it doesn't linger
        // when decoding fails.
        if (localFileName == null || urlOfIcon == null)
            return null;

        try {
            String localFileLocation = fullPathForIconName(localFileName);
            if (localFileLocation == null)
                return null;

            // download and convert to png if required
            File localFile = new File(localFileLocation);
            File cacheFile = downloadFileInTempFolder(urlOfIcon);
            if (cacheFile == null)
                return null;

            Bitmap bitmap = VRBitmapDecoder.decode(cacheFile.getAbsolutePath());
            cacheFile.delete();
            if (bitmap != null) {
                // mkdirs does nothing when the icon folder already exists, so this is cheap on
                // repeat downloads.
                File dir = new File(VRAppFolderManager.getIconFolder());
                dir.mkdirs();

                FileOutputStream fileOutputStream = new FileOutputStream(localFile);
                // Whatever format was downloaded, the stored copy is re-encoded as PNG. The bitmap
                // can be recycled before the stream closes because its bytes are already written.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                bitmap.recycle();
                fileOutputStream.close();

                return localFile;
            }
        } catch (IOException ex) {
            VRDebug.logWarning("IO Error downloading icon: " + ex.toString());
        }

        return null;
    }

    /**
     * Get the path to the locally cached copy of an icon file
     */
    public static String fullPathForIconName(String iconName) {
        // The download path and the rendered-icon path in getIconReference both save through this
        // method, so for the same name they write to the same file.
        String path = VRAppFolderManager.getIconsFileAbsolutePath(iconName);
        return path;
    }

    /**
     * Create a local icon file name from a URL.
     * <p>
     * We are setting icon name as dim_md5
     *
     * @param url String
     * @return String
     */
    public static String getIconNameForURL(String url) {
        // The result is 'dim_' plus the MD5 of the URL, so the same URL always gives the same
        // name. The prefix keeps these files out of getIconNamesForSelection. A null URL or a
        // hashing failure gives null.
        String localFileName = null;
        if (url != null) {
            try {
                localFileName = "dim_" + VRMD5.getMD5(url);
            } catch (Exception ex) {
                localFileName = null;
            }
        }
        return localFileName;
    }

    private static File downloadFileInTempFolder(String iUrl) {
        // A URL the error cache flags is skipped without touching the network. The caller sees the
        // same null as for a fresh failure.
        if (sErrorCache.isError(iUrl)) {
            return null;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(iUrl);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.connect();

            String fileName;
            try {
                // Naming the temp file after the URL hash means repeat downloads of one URL
                // overwrite the same file. The time-based name is used only when hashing throws.
                fileName = VRMD5.getMD5(iUrl);
            } catch (Exception e) {
                fileName = String.valueOf(System.nanoTime());
            }
            String tempDir = VRAppFolderManager.getTempFolder();
            // This is checked after connecting, so a null temp folder returns null without reading
            // the response; the finally block still disconnects.
            if (tempDir == null)
                return null;
            File tempFile = new File(tempDir + File.separator + fileName + ".tmp");
            tempFile.getParentFile().mkdirs();

            FileOutputStream fileOutputStream = new FileOutputStream(tempFile);
            InputStream inputStream = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int buffersize = 0;
            // read returns -1 at end of stream, which ends the loop. Copying in 1 KB chunks keeps
            // memory use flat for large files.
            while((buffersize = inputStream.read(buffer)) > 0)
            {
                fileOutputStream.write(buffer, 0, buffersize);
            }
            fileOutputStream.close();

            return tempFile;
        }
        catch (MalformedURLException ex) {
            // A malformed URL is cached as an error just like an I/O failure, so isError can
            // reject it before it is parsed again.
            VRDebug.logException(ex);
            // When error happens put error in error cache
            sErrorCache.put(iUrl);
            return null;
        }
        catch (IOException ex) {
            VRDebug.logException(ex);
            // When error happens put error in error cache
            sErrorCache.put(iUrl);
            return null;
        } finally {
            // This runs on every path, including the early return for a null temp folder.
            // Exceptions from disconnect are ignored so they can't replace the method's result.
            if (connection != null){
                try {
                    connection.disconnect();
                }catch (Exception e){
                    //nothing
                }
            }
        }
    }

    /**
     * To get the corresponding bitmap for an icon
     *
     * @param iconName of the icon
     * @param width of icon
     * @return Observable to create a bitmap
     */
    public static Observable<Bitmap> getIconBitmap(final String iconName, final int width) {
        // Nothing runs until subscription. Each subscriber then loads the bitmap once through a
        // new VRBitmapCache with the application context, emits it and completes. subscribeOn
        // moves that work onto the computation scheduler, so results arrive on a computation
        // thread unless the caller adds observeOn.
        return Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override public void call(Subscriber<? super Bitmap> subscriber) {
                subscriber.onNext(new VRBitmapCache()
                        .getVRIconAndCache(VRApplication.getAppContext(), iconName,
                                width, true, false, false));
                subscriber.onCompleted();
            }
        })
                .subscribeOn(Schedulers.computation())
                ;
    }

    /**
     * To get image byte data for an icon
     *
     * @param iconName of the icon
     * @param width of icon
     * @return byte[] for the icon bitmap
     */
    public static Observable<byte[]> getCompressedIcon(String iconName, final int width) {
        // The mapping runs on the same computation thread as the load. A null bitmap maps to a
        // null byte array rather than to an error. PNG ignores the quality value of 50.
        return getIconBitmap(iconName, width).map(new Func1<Bitmap, byte[]>() {
            @Override public byte[] call(Bitmap bitmap) {
                if (bitmap == null) return null;

                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteOut);
                return byteOut.toByteArray();
            }
        });
    }

    /**
     * Each default name returned by these getters has a case in getNewIconDrawableID, so it
     * resolves to a built-in drawable.
     */
    public static String getDefaultPoiIcon() {
        return "poi_yellowdefault";
    }

    public static String getDefaultShapingWptIcon() {
        return "shapingwaypoint";
    }

    /**
     * Returns 'defaultwaypoint' whatever index is passed.
     */
    public static String getIconName(int index) {
        return "defaultwaypoint";
    }

    public static String getDefaultWptIcon()  {
        return "defaultwaypoint";
    }

    /**
     * 'start' and 'finish' have drawables but no label, so getStringID returns 0 for them.
     */
    public static String getStartWaypointIcon(){
        return "start";
    }

    public static String getFinishWaypointIcon(){
        return "finish";
    }

}
