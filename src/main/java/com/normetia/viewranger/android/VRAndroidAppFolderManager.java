/*
 * Finds the app's storage folders on an Android device and chooses which one is the main default
 * folder and which is the main maps folder. The constructor runs setViewrangerFolders at once. It
 * collects candidate paths from the platform API, from /proc/mounts and from a fixed list of
 * guesses. It turns the paths that resolve into app folders, merges entries that share a uid, and
 * picks the two main folders from stored preferences or from database size. It then tags physical
 * locations and hands the list to setFolders. The KitKat methods separately handle a main folder
 * on a secondary card outside the app-specific directory: they copy its data into that directory,
 * repoint the stored preferences and call reset(true).
 */
package com.normetia.viewranger.android;

import android.os.Environment;

import com.normetia.util.VRFileUtils;
import com.normetia.viewranger.VRAppFolder;
import com.normetia.viewranger.VRAppFolderManager;
import com.normetia.viewranger.VRMapDocument;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class VRAndroidAppFolderManager extends VRAppFolderManager {

	/**
	 * Bit flags that isKitkatUpdateNecessary ORs together, so a result of 3 means both the default
	 * and the maps folder are affected.
	 */
	public static int KITKATUPDATE_MAIN_DEFAULT_FOLDER_CHANGED = 1;
	public static int KITKATUPDATE_MAIN_MAP_FOLDER_CHANGED = 1 << 1;
	
	/**
	 * Static, so every instance shares it; preferPath fills it from addPathsByApi on first use and
	 * never refreshes it.
	 */
	private static List<String> preferedStoragePaths = null;
	
	public VRAndroidAppFolderManager() {
		super();
		// Discovery happens during construction; when more than one folder is found it reads
		// preferences through VRMapDocument.getDocument().
		setViewrangerFolders();
	}
	
	private void setViewrangerFolders() {
		List<String> pathCandidates = getStoragePathCandidates();
		List<VRAppFolder> folders = new ArrayList<VRAppFolder>();
		for (String path : pathCandidates) {
			String id = VRAppFolder.getIdFromPath(path);
			// A path counts if it already yields an id or ends in /viewranger; an app-specific
			// files directory qualifies only through the id check.
			if (id != null || path.endsWith(File.separator + "viewranger")) {
				VRAppFolder folder = VRAppFolder.getFromPath(path);
				if (folder != null) {
					boolean addIt = true;
					for (VRAppFolder existingFolder : folders) {
						// The same uid can be reached through several candidate paths; only one
						// entry is kept, and preferPath decides whether the later path replaces
						// the stored one.
						if (folder.getUid().equals(existingFolder.getUid())) {
							if (preferPath(folder.getPath(), existingFolder.getPath())) {
								existingFolder.setPath(folder.getPath());
							}
							addIt = false;
							break;
						}
					}
					
					if (addIt) {
						folders.add(folder);
					}
				}
			}
		}
		
		// With no folder found, the default folder under primary external storage is created; a
		// failed mkdirs is ignored, and the folder is added only if getFromPath returns non-null.
		if (folders.isEmpty()) {
			String defaultPath =  Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "viewranger";
			
			// Ensure that the default folder exists.
			try {
				File file = new File(defaultPath);
				file.mkdirs();
			} catch (Exception e) {
				// Carry on without it
			}
		    VRAppFolder folder = VRAppFolder.getFromPath(defaultPath);
		    if (folder != null) {
		    	folders.add(folder);
		    }
		}
		
		if (folders.size() != 0) {
			// A single folder takes both roles, so no preference or size lookup is needed.
			if (folders.size() == 1) {
				folders.get(0).setAsMainDefault(true);
				folders.get(0).setAsMainMaps(true);
			} else {
				VRAppFolder defaultByFileSize = null;
				VRAppFolder defaultByUserPreference = null;
				VRAppFolder mapsByUserPreference = null;
				
				long maxDefaultSize = 0;
				
				String preferedMainDefaultFolder = VRMapDocument.getDocument().getPreferredMainFolderId(); // Just here for compatibility with earlier app versions. 
				
				String preferedMainDefaultFolderById = VRMapDocument.getDocument().getPreferredMainDefaultFolderId();
				String preferedMainMapFolderById = VRMapDocument.getDocument().getPreferredMainMapsFolderId();
				
				// The older single preference fills only the slots that the newer per-role
				// preferences leave null.
				if (preferedMainDefaultFolder != null) { // Fall back to the older single preferred folder where no specific one is set.
					if (preferedMainDefaultFolderById == null) preferedMainDefaultFolderById = preferedMainDefaultFolder;
					if (preferedMainMapFolderById == null) preferedMainMapFolderById = preferedMainDefaultFolder;
				}
				
				// Tracks the folder with the largest database file; the strict > keeps the first
				// folder on a tie, and empty or missing files never win because the maximum starts
				// at 0.
				for (VRAppFolder folder : folders) {
					try {
						File dbFile = new File(VRAppFolderManager.getDatabaseFile(folder));
						if (dbFile.exists()) {
							long size = dbFile.length();
							if (size > maxDefaultSize) {
								defaultByFileSize = folder;
								maxDefaultSize = size;
							}
						}
					} catch (Exception e) {
						// do nothing
					}
					
					// A preference counts only when its id matches a discovered folder; an empty
					// string is treated as unset.
					if (preferedMainDefaultFolderById != null && preferedMainDefaultFolderById.length() > 0 && preferedMainDefaultFolderById.equals(folder.getUid())) {
						defaultByUserPreference = folder;
					}
					
					if (preferedMainMapFolderById != null && preferedMainMapFolderById.length() > 0 && preferedMainMapFolderById.equals(folder.getUid())) {
						mapsByUserPreference = folder;
					}
				}
				
				VRAppFolder defaultFolderToUse;
                // Priority is user preference, then largest database, then first discovered.
                // Example: the preference names an absent uid and the databases are 10 and 40
                // bytes, so the 40-byte folder is chosen.
                if (defaultByUserPreference != null) {
                	defaultFolderToUse = defaultByUserPreference;
                } else if (defaultByFileSize != null) {
                	defaultFolderToUse = defaultByFileSize;
                } else {
                	defaultFolderToUse = folders.get(0);
                }
                
                VRAppFolder mapsFoldeToUse;
                if (mapsByUserPreference != null) {
                	mapsFoldeToUse = mapsByUserPreference;
                }
                else {
                	// Maps follow the default folder unless a maps folder is separately preferred.
                	mapsFoldeToUse = defaultFolderToUse;
                }
                
                defaultFolderToUse.setAsMainDefault(true);
                mapsFoldeToUse.setAsMainMaps(true);
			}
		}
		
		guessPhysicalLocations(folders);

		setFolders(folders);
		// Runs after setFolders because the same-device lookup it uses searches mFolders.
		findUnusedSDCardPathFolder();
	}
	
	/**
	 * Returns true when path1 should replace path2. It walks the API paths in order, and whichever
	 * of the two appears first wins. Otherwise the shorter path wins: "/mnt/sdcard/viewranger" (22
	 * chars) against "/sdcard/viewranger" (18) gives false, so the stored path stays, as it also
	 * does on equal lengths.
	 */
	private boolean preferPath(String path1, String path2) {
		if (preferedStoragePaths == null) {
			List<String> paths = new ArrayList<String>();
			addPathsByApi(paths);
			preferedStoragePaths = paths;
		}
		
		for (String path : preferedStoragePaths) {
			
			if (path1.equals(path)) {
				return true; 
			} else if (path2.equals(path)) {
				return false;
			}
		}
		
		return path1.length() < path2.length(); // keep the shortest
	}

	/**
	 * API paths come first, so they are the entries that later duplicates are compared against;
	 * duplicate strings are allowed here because uid merging removes them later.
	 */
	private static List<String> getStoragePathCandidates() {
		ArrayList<String> storagePaths = new ArrayList<String>(4);
		addPathsByApi(storagePaths);
		addPathsByLinuxMountPoints(storagePaths);
		addPathsByGuessing(storagePaths);
		return storagePaths;
	}

	private static void addPathsByApi(List<String> storagePaths) {
		// The primary path is added without an existence check, unlike every other source.
		String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "viewranger";
		storagePaths.add(primaryPath);
 
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			try {
				File[] dirs = VRApplication.getAppContext().getExternalFilesDirs(null); // the second entry is the app's files folder on the secondary volume
	
				// Index 1 is the app files directory on the first secondary volume; an entry can
				// be null when that volume is unavailable, so it is skipped.
				if (dirs != null && dirs.length > 1) {
					File f = dirs[1];
					if (f != null && f.exists()) {
						storagePaths.add(f.getAbsolutePath());
					}
				}
				
			} catch (NullPointerException e) {
				// We won't get the extra storage in this case but just carry on startup.
			}
		}
	}

	private static void addPathsByLinuxMountPoints(List<String> storagePaths) {
		BufferedReader bufReader = null;
		try {
			// Each line holds space-separated fields: device, mount point, file system type, then
			// options.
			bufReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = bufReader.readLine()) != null) { // read line by line
  
                try {
                    // A line with fewer than three tokens throws from nextToken and is skipped by
                    // the catch below.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
  
                    String device = tokens.nextToken(); // device
                    String mountPoint = tokens.nextToken(); // mount point
                    String fileSystem = tokens.nextToken(); // file system
                    fileSystem = fileSystem.toLowerCase();
                    
                    // Excludes secure, asec, obb, device-mapper and media_ mount points. Example:
                    // "/dev/fuse /storage/sdcard1 fuse ..." passes all three tests and adds
                    // "/storage/sdcard1/viewranger" if that folder exists.
                    if (!mountPoint.equals("tmpfs") && !mountPoint.startsWith("/mnt/secure") && !mountPoint.startsWith("/mnt/asec") && !mountPoint.startsWith("/mnt/obb") && !mountPoint.startsWith("/dev/mapper") && !mountPoint.startsWith("/mnt/media_")) {
	                    if (device.startsWith("/dev/block/vold") || device.startsWith("/dev/fuse") || device.startsWith("/mnt/")) {
	                    	if (fileSystem.equals("vfat") || mountPoint.startsWith("/mnt/") || mountPoint.startsWith("/storage/")) {
	                    		String packagePath = mountPoint + File.separator + "viewranger";
								if (exists(packagePath)) {
			                    	storagePaths.add(packagePath);
								}
	                    	}
	                	}
                    }
                } catch (Exception e) {
                	// Do nothing and continue reading
                }
            }
		} catch (FileNotFoundException e) {
        	// File not found
        } catch (IOException e) {
        	// IO exception
        } finally {
        	// Closed in finally so that a read error does not leave the file open.
        	if (bufReader != null) {
        		try {
        			bufReader.close();
        		} catch (IOException e) {
        			// Do nothing
        		}
        	}
        }
	}

	/**
	 * The trailing comments show the resulting paths when the external storage root is
	 * /mnt/sdcard; only the viewranger subfolders that exist are added.
	 */
	public static void addPathsByGuessing(ArrayList<String> storagePaths) {
        File external = Environment.getExternalStorageDirectory();
        String MASS_STORAGE_ROOT = external.getAbsolutePath();
        addPathFromArgsIfExists(storagePaths, MASS_STORAGE_ROOT, "sd");                           // /mnt/sdcard/sd
        addPathFromArgsIfExists(storagePaths, MASS_STORAGE_ROOT, "external_sd");                  // /mnt/sdcard/external_sd
        addPathFromArgsIfExists(storagePaths, MASS_STORAGE_ROOT, "ext_sd");                       // /mnt/sdcard/ext_sd
        addPathFromArgsIfExists(storagePaths, "mnt", "storage", "sdcard");                        // /mnt/storage/sdcard
        addPathFromArgsIfExists(storagePaths, MASS_STORAGE_ROOT, "sdcard-ext");                   // /mnt/sdcard/sdcard-ext
        addPathFromArgsIfExists(storagePaths, "mnt", "external1");                                // /mnt/external1
        addPathFromArgsIfExists(storagePaths, "sdcard", "external_sd");                           // /sdcard/external_sd
        // Both capitalisations are tried because the file system is case-sensitive.
        addPathFromArgsIfExists(storagePaths, "root", "extstorages", "sdCard");
        addPathFromArgsIfExists(storagePaths, "root", "extstorages", "sdcard");
        addPathFromArgsIfExists(storagePaths, "mnt", "ext_card");                                 // /mnt/ext_card
        addPathFromArgsIfExists(storagePaths, "mnt", "extSdCard");                                // /mnt/extSdCard
        addPathFromArgsIfExists(storagePaths, "storage", "sdcard0");                              // /storage/sdcard0
        addPathFromArgsIfExists(storagePaths, "storage", "sdcard1");                              // /storage/sdcard1
        addPathFromArgsIfExists(storagePaths, "sdcard");                                          // /sdcard
	}

	/**
	 * Joins the parts with separators and appends /viewranger. ("mnt","ext_card") gives
	 * "/mnt/ext_card/viewranger", and a first part that already starts with a separator, such as
	 * an absolute root, gets no extra one.
	 */
	private static void addPathFromArgsIfExists(List<String> storagePaths, String... partsOfPath) {
		if (storagePaths == null || partsOfPath == null) {
			return;
		}

		StringBuffer sb = new StringBuffer();
		int length = partsOfPath.length;
		for (int i = 0; i < length; i++) {
			if (i != 0 || !partsOfPath[i].startsWith(File.separator)) {
				sb.append(File.separator);
			}
			sb.append(partsOfPath[i]);
		}
		
		sb.append(File.separator);
		sb.append("viewranger");

		try {
			File file = new File(sb.toString());
			if (file.exists()) {
				storagePaths.add(file.getAbsolutePath());
			}
		} catch (Exception ignored) {
			// Just carry on
		}
	}
	
	/**
	 * Sets mUnusedSDCardFolderPath to the existing app-specific directory on the secondary volume
	 * only when it has no app id yet and there is no writable folder with a matching id at the
	 * root of that volume; otherwise it is null.
	 */
	private void findUnusedSDCardPathFolder() {
		String kitKatSDCard = null;
		File kitKatSDCardFolder = getKitkatSdCardFolder();

		if (kitKatSDCardFolder != null) {
			if (kitKatSDCardFolder.exists()) {
				String path = kitKatSDCardFolder.getAbsolutePath();
				
				String id = VRAppFolder.getIdFromPath(path);
				if (id == null) {
					VRAppFolder folderOnSameDevice = findFolderOnSameDeviceAsKitkatSdCardFolder(path);
					if (folderOnSameDevice == null || !VRFileUtils.canWriteToPath(folderOnSameDevice.getPath())) {
						kitKatSDCard = path;
					}
				}
			}
		}
		
		mUnusedSDCardFolderPath = kitKatSDCard;
	}
	
	/**
	 * Returns null below KitKat or with a single volume; index 1 may itself be null.
	 */
	public File getKitkatSdCardFolder() {
		File kitKatSDCardFolder = null;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			
			File[] dirs = VRApplication.getAppContext().getExternalFilesDirs(null);
			if (dirs != null && dirs.length > 1) {
				kitKatSDCardFolder = dirs[1];
			}
		}
		
		return kitKatSDCardFolder;
	}

	// Strips the app-specific files path from the given folder and looks for a known 'viewranger' folder at the root of the same volume.
	private VRAppFolder findFolderOnSameDeviceAsKitkatSdCardFolder(String appFolderPath) {
		// Example: ".../Android/data/<package>/files" becomes ".../viewranger". Returns null when
		// mFolders is null, the suffix does not match, the path has no id, or no loaded folder has
		// that uid.
		VRAppFolder folderOnSameDevice = null;
		
		if (mFolders != null) {
	        
	        File sdCardFolder = getKitkatSdCardFolder();
	        
	        if (sdCardFolder != null) {
	        	String path = "";
	        	String pathWithFolderSeperator = File.separator + "Android" + File.separator + "data" + File.separator + VRApplication.getAppContext().getPackageName() + File.separator + "files";
	        	if (appFolderPath.toLowerCase().endsWith(pathWithFolderSeperator.toLowerCase())) {
	        		// The suffix match ignores case, but the lengths are equal, so cutting by the
	        		// suffix length leaves the volume root.
	        		path = appFolderPath.substring(0, appFolderPath.length() - pathWithFolderSeperator.length());
	        		path += File.separator + "viewranger";
	        		String id = VRAppFolder.getIdFromPath(path);
	        		if (id == null) {
	        			return null;
	        		}
	        		for (VRAppFolder folder : mFolders) {
	        			if (folder.getUid().equals(id)) {
	        				folderOnSameDevice = folder;
	        				break;
	        			}
	        		}
	        		
	        	}

	        }
		}
		
		return folderOnSameDevice;
	}
	
	// Physical locations: 1 = primary storage, 2 = removable storage
	private void guessPhysicalLocations(List<VRAppFolder> folders) {
        String primaryPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        if (primaryPath != null) {
        	String primaryId = VRAppFolder.getIdFromPath(primaryPath + File.separator + "viewranger");
        	// 0 means the location is undetermined and nothing gets tagged. Before Gingerbread the
        	// removable check is unavailable, so a primary volume is assumed to be built in only
        	// when two or more folders exist.
        	int physicalLocation = 0;
        	
        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
	        	  if (Environment.isExternalStorageRemovable()) {
	                  physicalLocation = 2;
	        	  } else {
	                  physicalLocation = 1;
	        	  }

        	} else {
	            if (folders.size() >= 2) {
	            	physicalLocation = 1;
	            }
        	}
        	
            if (physicalLocation != 0) {
            	// The folder matching the primary id gets 1 and every other folder gets 2; without
            	// a primary id, all of them get 2.
            	if (physicalLocation == 1) {
            		for (VRAppFolder folder : folders) {
                		if (primaryId == null) {
                			folder.setPhysicalLocation(2);
                		} else {
                			if (folder.getUid().equals(primaryId)) {
                				folder.setPhysicalLocation(1);
                			} else {
                				folder.setPhysicalLocation(2);
                			}
                		}
                		
                	}
            	} else {
	            	// With removable primary storage, a folder is tagged only when it is the sole
	            	// folder and matches the primary id.
	            	if (folders.size() == 1) {
	            		VRAppFolder folder = folders.get(0);
	            		if (primaryId != null) {
	            			if (folder.getUid().equals(primaryId)) {
	            				folder.setPhysicalLocation(physicalLocation);
	            			}
	            		}
	            	}
            	}
            }
        }
	}
	
	/**
	 * Any exception while checking counts as not existing.
	 */
	private static boolean exists(String path) {
		boolean exists = false;
		
		try {
			File f = new File(path);
			exists = f.exists();
		} catch (Exception e) {
			// Do nothing
		}
		
		return exists;
	}
	
	/**
	 * Returns the known folder whose data belongs in the app-specific directory, but only while
	 * that directory has no app id of its own.
	 */
	public VRAppFolder getKitkatNeedToMoveFolder() {
		VRAppFolder needToMoveDir = null;
		
		File kitKatSDCardFolder = getKitkatSdCardFolder();
		
		if (kitKatSDCardFolder != null) {
			String folderId = VRAppFolder.getIdFromPath(kitKatSDCardFolder.getAbsolutePath());
			if (folderId == null) {
				// No app folder in the app-specific folder yet, so look for one on the same card whose contents need moving there.
				
				needToMoveDir = findFolderOnSameDeviceAsKitkatSdCardFolder(kitKatSDCardFolder.getAbsolutePath());
				
				if (needToMoveDir == null || needToMoveDir.getUid() == null) {
					needToMoveDir = null;
				}
			}
		}
		
		return needToMoveDir;
	}
	
	/**
	 * Returns 0 when nothing needs to change. Example: the folder to move is both the main default
	 * and the main maps folder and cannot be written, so the result is 1 | 2 = 3.
	 */
	public int isKitkatUpdateNecessary() {
		int ret = 0;
		
		// First check if there is anything in a folder on a second external card which we can't access
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			
			VRAppFolder needToMoveDir = getKitkatNeedToMoveFolder();
			
			if (needToMoveDir != null) {
				// Need to check that the currently set values that we use are still counted as writable - if so then we don't need to do anything.
				VRAppFolder main = mMainDefaultFolder;
				if (main != null) {
					String mainDefaultId = main.getUid();
					
					main = mMainMapsFolder;
					if (main != null) {
						String mainMapsId = main.getUid();
						
						boolean mapsChanged = false;
						boolean defaultChanged = false;
	
						if (mainDefaultId.equals(needToMoveDir.getUid())) {
							defaultChanged = true;
						}
						
						if (mainMapsId.equals(needToMoveDir.getUid())) {
							mapsChanged = true;
						}
						
						if (mapsChanged || defaultChanged) {
							// check again that we can't actually use the main/default folders
							if (needToMoveDir.isWritable() && VRFileUtils.canWriteToPath(needToMoveDir.getPath())) {
								mapsChanged = false;
								defaultChanged = false;
							}
						}
						
						if (defaultChanged) {
							ret |= KITKATUPDATE_MAIN_DEFAULT_FOLDER_CHANGED;
						}
						
						if (mapsChanged) {
							ret |= KITKATUPDATE_MAIN_MAP_FOLDER_CHANGED;
						}
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * The flags only gate the work; the roles are compared again by uid here. The default folder
	 * is moved first, and the maps folder is handled only if that step succeeded or was not
	 * needed.
	 */
	public void updateKitkatFolderIfNecessary() {
		int updateFlags = isKitkatUpdateNecessary();
		
		if (updateFlags != 0) {
			VRAppFolder oldFolder = getKitkatNeedToMoveFolder();
			
			if (oldFolder != null) {
		        File sdCardFolder = getKitkatSdCardFolder();
		        
		        if (sdCardFolder != null) {
					VRAppFolder mainDefaultFolder = mMainDefaultFolder;
					VRAppFolder mainMapsFolder = mMainMapsFolder;
					
					if (mainDefaultFolder != null && mainMapsFolder != null) {
						boolean didEditDefaultFolder = false;
						boolean didEditMapsFolder = false;
						
						boolean upgradeOk = true;
						if (oldFolder.getUid().equals(mainDefaultFolder.getUid())) {
							if (updateKitkatDefaultFolder(oldFolder, sdCardFolder)) {
								didEditDefaultFolder = true;
							} else {
								upgradeOk = false;
							}
						}
						
						if (upgradeOk && oldFolder.getUid().equals(mainMapsFolder.getUid())) {
							if (updateKitkatMapsFolder(oldFolder, sdCardFolder)) {
								didEditMapsFolder = true;
							} else {
								upgradeOk = false;
							}
						}
						
						if (didEditDefaultFolder || didEditMapsFolder) {
							// Reloads folder state only when at least one stored preference was
							// changed.
							reset(true);
						}
					}
		        }
			}	
		}
	}
	
	/*
	 * This function copies the database and track files of the default folder from a KitKat second SD card folder which can't be written
	 * to the app-specific folder on that card, and makes that the preferred default folder.
	 * 
	 * Kitkat stores the files on the secondary card somewhere like this:
	 * sdcard/Android/data/com.normetia.viewranger.anywhere/files
	 */
	private boolean updateKitkatDefaultFolder(VRAppFolder oldFolder, File sdCardFolder) {
		// Creates the app-specific target; if it still does not exist, nothing is copied and no
		// preference changes.
		sdCardFolder.mkdirs();
		
		if (!sdCardFolder.exists()) {
			return false;
		}

		String newFolder = sdCardFolder.getAbsolutePath();
		
    	String files[] = {"ViewrangerObjects.db", "/Tracks", "/icons"}; // keep in sync with VRAppFolderManager.getDatabaseFile(VRAppFolder f)
    	for (String file : files) {
    		String fileFrom = oldFolder.getPath() + File.separator + file;

    		String fileTo = newFolder + File.separator + file;

    		File srcFile = new File(fileFrom);
    		if (srcFile.exists()) {
    			if (srcFile.isFile()) {
    				File parent = srcFile.getParentFile();
    				parent.mkdirs();
    				
    				File destFile = new File(fileTo);
    				
    				// Any failed copy returns false before the preferred folder id is changed.
    				boolean retVal = VRFileUtils.copyFile(srcFile, destFile, null);
    				if (!retVal) {
    					return false;
    				}
    			} else if (srcFile.isDirectory()) {
    				File destFile = new File(fileTo);
    				
    				boolean retval = VRFileUtils.copyDir(srcFile, destFile);
    				if (!retval) {
    					return false;
    				}
    			}
    		}
    	}

		// Now guess the folder uid and mark it as the main default folder
		VRAppFolder vrFolder = VRAppFolder.getFromPath(newFolder);
		
		// A target that getFromPath does not recognise leaves the preferences untouched.
		if (vrFolder == null) {
			return false;
		}
		
		VRMapDocument document = VRMapDocument.getDocument();
		document.setPreferredMainDefaultFolderId(vrFolder.getUid());
		
	    // Now update the locations of the old tracks
    	try {
    		// Opens a controller on the new database copy, rewrites track locations from the old
    		// folder to the new one, and shuts it down; errors are swallowed, so the move still
    		// reports success.
    		VRAndroidObjectPersistenceController objController = new VRAndroidObjectPersistenceController(VRApplication.getAppContext(), VRAppFolderManager.getDatabaseFile(vrFolder));
    		objController.onStartUp();
    		objController.onTracksMoved(oldFolder, vrFolder);
    		objController.onShutDown();
    	} catch (Exception e) {
    		// problem moving files
    	}
		
		return true;
	}
	
	/*
	 * This function updates the preferred map caching folder in the case that the user had set the preferred map cache folder to a KitKat second SD card which can't be read.
	 * 
	 * Kitkat stores the files on the secondary card somewhere like this:
	 * sdcard/Android/data/com.normetia.viewranger.anywhere/files
	 * 
	 * We don't need to copy anything here though - just pretend that this is the map caching folder that we want to use.
	 */
	private boolean updateKitkatMapsFolder(VRAppFolder oldFolder, File sdCardFolder) {
		// Copies nothing; it fails only when the directory cannot be created or getFromPath does
		// not recognise it.
		boolean retVal = false;

		sdCardFolder.mkdirs();
		
		if (sdCardFolder.exists()) {
			String newFolder = sdCardFolder.getAbsolutePath();

			// Now guess the folder uid and mark it as the main maps folder
			VRAppFolder vrFolder = VRAppFolder.getFromPath(newFolder);
			
			if (vrFolder != null) {
				VRMapDocument document = VRMapDocument.getDocument();
				document.setPreferredMainMapsFolderId(vrFolder.getUid());
				retVal = true;
			}
		}

		return retVal;
	}
}
