/*
 * Represents an app data folder whose identity is a UUID kept as the first line of config/id.ini.
 * getFromPath reads or creates that id and then constructs the folder. The constructor creates the
 * temp, download, tracks and config subfolders and a .nomedia file, and records the legacy
 * external cache path if it exists. Static helpers read an id from a path or walk up parent
 * directories to find the enclosing folder's id. The main-default, main-maps and physical-location
 * values are only stored and returned as callers set them.
 */
package com.normetia.viewranger;

import android.os.Environment;

import com.normetia.viewranger.android.VRApplication;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VRAppFolder {
    /**
     * Constants that start with "/" are appended directly to mPath; DEMO_FILE has no leading
     * slash, so getDemoFilePath inserts File.separator itself.
     */
    public static String SPLASH_TEXT_FILE = "/splash.txt";
    public static String COORD_INI_FILE = "/config/coord.ini";
    public static String MAP_LIST_CACHE_FILE = "/lastmaplist.xml";
    public static String TRACK_CATEGORY_LIST_CACHE_FILE = "/lasttrackcategories2.xml";
    public static String LICENSE_FILE = "/config/vr2license.txt";
    public static String DEMO_FILE = "stubmax.ini";
    public static String NO_MEDIA_FILE = "/.nomedia";

    /**
     * Set only by the constructor, and only when the legacy cache directory already exists;
     * otherwise it stays null.
     */
    private String mOldMapCacheFolderPathToUse = null;

    private String mUid = null;
    private String mPath = null;

    private boolean mIsMainDefault = false;
    private boolean mIsMainMaps = false;

    private int mPhysicalLocation = 0;

    //don't initialise class from an empty constructor, initialise from a path.
    private VRAppFolder(String uid, String path) {
        mUid = uid;
        mPath = path;

        if (mUid == null) throw new IllegalArgumentException("Uid cannot be null");
        if (mPath == null) throw new IllegalArgumentException("Path cannot be null");

        // VRAppFolderManager is handed this object before the constructor finishes, so mUid and
        // mPath must already be assigned and checked above.
        mkDirs(VRAppFolderManager.getTempFolder(this));
        mkDirs(VRAppFolderManager.getMapDownloadFolder(this));
        mkDirs(VRAppFolderManager.getTracksFolder(this));
        mkDirs(getConfigFolderPath());

        // Keep the media scanner out of this folder
        File noMedia = new File(mPath + NO_MEDIA_FILE);
        // A failed createNewFile is only printed; construction continues without the marker file.
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The legacy path depends only on external storage and the package name, so it is the same
        // for every instance.
        String oldBestPath = getOldMapCachePath();

        //is this an install previously on external?
        File oldPathFile = new File(oldBestPath);
        if(oldPathFile.exists()){
            mOldMapCacheFolderPathToUse = oldBestPath;
        }
    }

    /**
     * Each call builds a new mutable list of upper-cased entries, for example "/Tracks" becomes
     * "/TRACKS"; all four exclusion methods return the same three entries.
     */
    public static List<String> subpathsToExcludeForStoreDownloading() {
        List<String> paths = new ArrayList<String>();
        paths.add("/cache".toUpperCase());
        paths.add("/icons".toUpperCase());
        paths.add("/Tracks".toUpperCase());
        return paths;
    }

    public static List<String> subpathsToExcludeForMediaFileSearching() {
        List<String> paths = new ArrayList<String>();
        paths.add("/cache".toUpperCase());
        paths.add("/icons".toUpperCase());
        paths.add("/Tracks".toUpperCase());
        return paths;
    }

    public static List<String> subpathsToExcludeForPremiumMapFiles(){
        List<String> paths = new ArrayList<String>();
        paths.add("/cache".toUpperCase());
        paths.add("/icons".toUpperCase());
        paths.add("/Tracks".toUpperCase());
        return paths;
    }

    public static List<String> subpathsToExcludeForGPXImport(){
        List<String> paths = new ArrayList<String>();
        paths.add("/cache".toUpperCase());
        paths.add("/icons".toUpperCase());
        paths.add("/Tracks".toUpperCase());
        return paths;
    }

    private static String getOldMapCachePath(){
        // For example, with external storage at /storage/emulated/0 this yields
        // /storage/emulated/0/Android/data/<package>/cache.
        File f = Environment.getExternalStorageDirectory();
        String pth = f.getAbsolutePath() + File.separator + "Android" + File.separator +
            "data" + File.separator + VRApplication.getAppContext().getPackageName() +
            File.separator + "cache";
        return pth;
    }

    public boolean isMainDefault() { return mIsMainDefault; }
    public void setAsMainDefault(boolean isMain) { mIsMainDefault = isMain; }

    public boolean isMainMaps() { return mIsMainMaps; }
    public void setAsMainMaps(boolean isMain) { mIsMainMaps = isMain; }


    public String getUid() { return mUid; }
    public String getPath() { return mPath; }
    public void setPath(String path){
        // A null argument is ignored and the previous path is kept, so mPath stays non-null after
        // construction.
        if(path != null) { mPath = path; }
    }

    public String getConfigFolderPath() { return mPath + "/config"; }
    public String getOldMapCacheFolderPath() {
        // An empty string is treated the same as null.
        return (mOldMapCacheFolderPathToUse == null || mOldMapCacheFolderPathToUse.length() <= 0)
            ? null : mOldMapCacheFolderPathToUse;
    }

    public static String getConfigFileSubPath(String fName) {
        // For example getConfigFileSubPath("coord.ini") gives "/config/coord.ini" where the
        // separator is "/", matching COORD_INI_FILE.
        return "/config" + File.separator + fName;
    }
    public static String getLicenseFileSubPath(){
        return LICENSE_FILE;
    }
    public String getDemoFilePath(){
        return mPath + File.separator + DEMO_FILE;
    }

    public String getMapListCacheFilePath() { return  mPath + MAP_LIST_CACHE_FILE; }
    public String getTrackCategoriesListCacheFilePath() { return mPath + TRACK_CATEGORY_LIST_CACHE_FILE;}

    //TODO check return value
    private void mkDirs(String pth){
        try {
            File d = new File(pth);
            // mkdirs returns false both when the directory exists and when creation fails; the
            // result is ignored, so failures stay silent.
            d.mkdirs();
        } catch(Exception e){}
    }

    /** Returns an AppFolder for path, and creates its "id.ini" as necessary, returns null if folder does not exist. */
    public static VRAppFolder getFromPath(String path){
        // Any exception leaves folder null, so a null result covers both a missing folder and a
        // read or write failure.
        VRAppFolder folder = null;
        try {
            File _f = new File(path);
            if (_f.exists()) {
                File fId = new File(_f.getAbsolutePath() + "/config/id.ini");
                if (!fId.exists()) {
                    // Creates the config directory and an empty id.ini; the read below sees no id
                    // line in it and generates a new UUID.
                    fId.getParentFile().mkdirs();
                    fId.createNewFile();
                }

                String encFormat = "UTF-8";

                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fId), encFormat));
                String sFolderId = reader.readLine();
                reader.close();
                // An empty first line and a missing line are handled alike, both leading to a new
                // UUID.
                if(sFolderId != null && sFolderId.length() == 0){
                    sFolderId = null;
                }

                if(sFolderId == null){
                    sFolderId = UUID.randomUUID().toString();
                    // Opening the stream truncates the file, so the UUID becomes its only line for
                    // later reads.
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fId), encFormat));
                    writer.write(sFolderId);
                    writer.close();
                }

                if(sFolderId != null) {
                    folder = new VRAppFolder(sFolderId, path);
                }
            }
        } catch(Exception e){}
        return folder;
    }

    /** Returns null if none **/
    public static String getIdFromPath(String sPath){
        String sFolderId = null;
        File _f = new File(sPath);
        if (!_f.exists()) {
            return null;
        }
        File fId = new File(_f.getAbsolutePath() + "/config/id.ini");
        if (!fId.exists()) {
            return null;
        }
        // An empty id.ini or any read error makes this return null.
        try {
            String encFormat = "utf-8";
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fId), encFormat));
            sFolderId = reader.readLine();
            reader.close();
            if (sFolderId.length() == 0) {
                sFolderId = null;
            }
        } catch (Exception e) {
            return null;
        }
        return sFolderId;
    }

    public static String findAppFolderIdFromSubPath(String fpath){
        // Search upwards from the given path until a directory with an id.ini is found.
        //e.g. /sdcard/data/cache/bundle_1/meta --> search path = /sdcard/data/cache/bundle_1/meta/
        //search 'up': /sdcard/data/cache/bundle_1/

        String sFolderId = null;

        String sSearchPath = fpath;
        File _f;
        // For "/a/b/c" this checks "/a/b/c", then "/a/b", "/a", and "/"; getParent of "/" is null,
        // which ends the loop, so the nearest enclosing folder with an id wins.
        while(sSearchPath != null && sSearchPath.length() > 0){
            sFolderId = getIdFromPath(sSearchPath);
            if(sFolderId != null){
                break;
            }
            _f = new File(sSearchPath);
            sSearchPath = _f.getParent();
       }

       return sFolderId;
    }

    public boolean isWritable(){
        boolean isWri = false;
        if(mPath != null){
            File pthFile = new File(mPath);
            // canWrite is false when the path does not exist, so a missing folder reports not
            // writable.
            if(pthFile != null && pthFile.canWrite()){
                isWri = true;
            }
        }
        return isWri;
    }

    public int getPhysicalLocation(){ return mPhysicalLocation; }
    public void setPhysicalLocation(int physicalLocation){ mPhysicalLocation = physicalLocation; }

}
