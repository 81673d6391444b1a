/*
 * Represents one app data folder, identified by a uid kept as the first line of config/id.ini
 * inside it. getFromPath reads that id, or writes a new random one, before constructing the
 * object. The constructor creates the temp, map download, tracks and config subfolders and a
 * .nomedia marker. VRAppFolderManager marks instances as main default or main maps and sets their
 * physical location, while the static helpers give subpaths relative to the folder root.
 */
package com.normetia.viewranger.storage;

import android.os.Environment;

import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.utils.FileUtils;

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
    private String mUid = null;
    private String mPath = null;
	private String mOldMapCacheFolderPathToUse = null;
    private boolean mIsMainDefault = false;
	private boolean mIsMainMaps = false;

	public static String LICENSE_FILE = "/config/vr2license.txt";
	public static String  DEMO_FILE = "stubmax.ini";
	public static String TRACK_CATEGORY_LIST_CACHE_FILE = "/lasttrackcategories2.xml";
	public static String NO_MEDIA_FILE = "/.nomedia";

	private int mPhysicalLocation;

	/**
	 * The first four entries are upper-cased with a leading slash (for example, "/cache" becomes
	 * "/CACHE"), while the last two stay as lower-case names. Each call returns a new mutable
	 * list.
	 */
	public static List<String> subpathsToExcludeForStoreDownloading() {
		List<String> lst = new ArrayList<String>();
		lst.add("/cache".toUpperCase());
		lst.add("/icons".toUpperCase());
		lst.add("/Tracks".toUpperCase());
		lst.add("/heightmap".toUpperCase());
		lst.add("viewranger");
		lst.add("viewrangermoved");
		return lst;
	}

	/**
	 * Holds the same entries as the store-download list, plus "/LABELS".
	 */
	public static List<String> subpathsToExcludeForMediaFileSearching() {
		List<String> lst = new ArrayList<String>();
		lst.add("/cache".toUpperCase());
		lst.add("/icons".toUpperCase());
		lst.add("/Tracks".toUpperCase());
		lst.add("/heightmap".toUpperCase());
		lst.add("/labels".toUpperCase());
		lst.add("viewranger");
		lst.add("viewrangermoved");
		return lst;
	}

	public static List<String> subpathsToExcludeForPremiumMapFiles() {
		List<String> lst = new ArrayList<String>();
		lst.add("/cache".toUpperCase());
		lst.add("/icons".toUpperCase());
		lst.add("/Tracks".toUpperCase());
		lst.add("/heightmap".toUpperCase());
		lst.add("viewranger");
		lst.add("viewrangermoved");
		return lst;
	}

	public static List<String> subpathsToExcludeForGPXImport() {
		List<String> lst = new ArrayList<String>();
		lst.add("/cache".toUpperCase());
		lst.add("/icons".toUpperCase());
		lst.add("/Tracks".toUpperCase());
		lst.add("/heightmap".toUpperCase());
		lst.add("viewranger");
		lst.add("viewrangermoved");
		return lst;
	}

	/**
	 * Instances come only from getFromPath. A null uid or path throws IllegalArgumentException
	 * before any directory is touched.
	 */
	private VRAppFolder(String uid, String path) {
        super();
        mUid = uid;
        mPath = path;
        if (mUid == null)
            throw new IllegalArgumentException("Uid cannot be null");
        if (mPath == null)
            throw new IllegalArgumentException("Path cannot be null");
        // mkdirs swallows failures, so construction still succeeds on a folder that cannot be
        // written.
        mkdirs(VRAppFolderManager.getTempFolder(this));
        mkdirs(VRAppFolderManager.getMapDownloadFolder(this));
        mkdirs(VRAppFolderManager.getTracksFolder(null, this));
        mkdirs(getConfigFolderPath());
		// .nomedia is the Android convention that keeps the media scanner from indexing the
		// folder. A failure to create it is only printed.
		File myNoMediaFile = new File(mPath + NO_MEDIA_FILE);
		if(!myNoMediaFile.exists()) {
			try {
				myNoMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The old cache path is remembered only if it exists at construction time, and it is never
		// rechecked.
		String basePath = getOldMapCachePath();
		if(new File(basePath).exists()) {
	        mOldMapCacheFolderPathToUse = basePath;
		}
    }

	/**
	 * Builds <external storage>/Android/data/<package name>/cache.
	 */
	private static String getOldMapCachePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
				+ "Android" + File.separator + "data" + File.separator + VRApplication.getAppContext().getPackageName() + File.separator + "cache";
	}

	public boolean isMainDefault() {
        return mIsMainDefault;
    }

    public void setAsMainDefault(boolean isMainDefault) {
        mIsMainDefault = isMainDefault;
    }

	public boolean isMainMaps() {
		return mIsMainMaps;
	}

	public void setAsMainMaps(boolean isMainMaps) {
		mIsMainMaps = isMainMaps;
	}

	public String getUid() {
        return mUid;
    }
    
    public String getPath() {
        return mPath;
    }

    /**
     * Null is ignored, and subfolders are not created for the new path.
     */
    public void setPath(String path) {
        if (path == null)
            return;
        mPath = path;
    }
    
    public String getConfigFolderPath() {
		return mPath + "/config";
	}

	public String getOldMapCacheFolderPath() {
		// Both null and empty map to null.
		if(mOldMapCacheFolderPathToUse != null && mOldMapCacheFolderPathToUse.length() > 0) {
			return mOldMapCacheFolderPathToUse;
		}
		return null;
	}
    
    /**
     * For example, "id.ini" gives "/config/id.ini" where the separator is "/".
     */
    public static String getConfigFileSubPath(String fileName) {
		return "/config" + File.separator + fileName; 
	}

	public static String getLicenseFileSubPath() {
		return LICENSE_FILE;
	}

	public String getDemoFilePath() {
		return mPath + File.separator + DEMO_FILE;
	}

	public String getTrackCategoriesListCacheFilePath() {
		return mPath + TRACK_CATEGORY_LIST_CACHE_FILE;
	}

	private void mkdirs(String path) {
        System.out.println("flotest: movetest: VRAppFolder: mkdirs(): path: " + path);
        try {
            File dir = new File(path);
            dir.mkdirs();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null in four cases: the folder is missing and creation is off, no id can be read or
     * written, or any exception occurs. With creation on, missing folders are created along with
     * config/id.ini.
     */
    public static VRAppFolder getFromPath(String path,
            boolean createIfNotExsists) {
        try {
            File folder = new File(path);
            if (!createIfNotExsists && !folder.exists())
                return null;
            String uid = null;
            File configFile = new File(folder.getAbsolutePath() + "/config/id.ini");
            if(configFile.exists()) {
	            BufferedReader in = new BufferedReader(
	                    new InputStreamReader(new FileInputStream(configFile),
	                            "UTF-8"));
	            // Only the first line is the id, and an empty line counts as no id.
	            uid = in.readLine();
	            in.close();
	            if(uid != null && uid.length() == 0)
	            	uid = null;
            }
            if(uid == null && createIfNotExsists) {
            	System.out.println("flotest: movetest: VRAppFolder: mkdirs in getFromPath(): " + path);
                uid = UUID.randomUUID().toString();
                try {
                    if(!configFile.exists()) {
						File file = configFile.getParentFile();
						file.mkdir();
						file.mkdirs();
                        configFile.createNewFile();
                    }
                    BufferedWriter bos = new BufferedWriter(
                            new OutputStreamWriter(new FileOutputStream(configFile),
                                    "UTF-8"));
                    bos.write(uid);
                    bos.close();
                } catch (Exception o) {
                    // If the write fails for the secondary storage root folder, a fixed uid is
                    // used so that this folder can still be represented.
                    if (path.equals(VRAppFolderManager
                            .getFolderOnSecondaryStorageRoot())) {
                        uid = "secondary_external_storage_root";
                    } else
                        uid = null;
                }
            }

            // Every instance built here is passed to guessPhysicalLocation before it is returned.
            if (uid != null) {
                VRAppFolder f = new VRAppFolder(uid, path);
				VRAppFolderManager.guessPhysicalLocation(f);
				return f;
            }

        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Read-only counterpart of getFromPath that never creates anything. It returns null when the
     * folder, the file or a non-empty first line is missing, or when reading fails.
     */
    public static String getIdFromPath(String path)
    {
        File folder = new File(path);
        if (!folder.exists())
            return null;
        File configFile = new File(folder.getAbsolutePath() + "/config/id.ini");
        if(!configFile.exists())
          return null;

        try {
          BufferedReader in = new BufferedReader(
              new InputStreamReader(new FileInputStream(configFile),
                  "utf-8"));
          String uid = in.readLine();
          in.close();
          if(uid != null && uid.length() == 0)
          return null;
          return uid;
        } catch(Exception e){
          return null;
        }
      }

    /**
     * Overwrites config/id.ini with a new random UUID. mUid changes only after the write succeeds,
     * so a false result leaves the in-memory id unchanged. createNewFile throws when the config
     * folder is missing, which also yields false.
     */
    public boolean assignNewId() {
	    File configFile = new File(mPath+"/config/id.ini");
    	String uid = UUID.randomUUID().toString();
        try {
			configFile.createNewFile();
            BufferedWriter bos = new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(configFile),
                            "UTF-8"));
            bos.write(uid);
            bos.close();
            mUid = uid;
            return true;
        } catch (Exception o) {
            return false;
        }
    }

    /**
     * The marker is an empty forbidden_primary file in the folder root. The method also returns
     * true when the file already exists, because createNewFile then returns false without
     * throwing.
     */
    public boolean setPrimaryForbidden() {
	    File dummyFile = new File(mPath+"/forbidden_primary");
        try {
			dummyFile.createNewFile();
            return true;
        } catch (Exception o) {
            return false;
        }
    }

    public boolean isPrimaryForbidden() {
	    File dummyFile = new File(mPath+"/forbidden_primary");
        return dummyFile.exists();
    }
    
    /**
     * Relies only on File.canWrite; isWritableForSure additionally requires
     * FileUtils.canWriteToPath.
     */
    public boolean isWritable() {
		if (mPath == null)
			return false;
		File folder = new File(mPath);
		if (folder.canWrite())
			return true;
		return false;
	}

	public boolean isWritableForSure() {
		if (!isWritable())
			return false;
		boolean res = FileUtils.canWriteToPath(mPath);
		return res;
	}

	/**
	 * Set through guessPhysicalLocation in getFromPath, and 0 until then.
	 */
	public int getPhysicalLocation() {
		return mPhysicalLocation;
	}

	public void setPhysicalLocation(int physicalLocation) {
		mPhysicalLocation = physicalLocation;
	}
}
