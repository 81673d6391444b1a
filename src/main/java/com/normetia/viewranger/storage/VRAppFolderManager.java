/*
 * Finds the app's storage folders on the device, picks a main default folder and a main maps
 * folder, and builds paths for data files and subfolders from them. A single lazily created
 * instance runs discovery in setViewrangerFolders. Discovery gathers candidate paths from the
 * platform storage API, /proc/mounts and a fixed list of guesses. It turns them into VRAppFolder
 * objects with duplicates removed, chooses the main folders from saved settings, database size and
 * writability, and tags each folder as internal or removable. setFolders then stores the result
 * and tells the persistence, license, map and icon code to reload. Static getters derive subfolder
 * paths from the main folders, and findFilesBlocking and findFiles search the folders through
 * VRFileTraversal.
 */
package com.normetia.viewranger.storage;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.normetia.util.VRDebug;
import com.normetia.util.VRFileTraversal;
import com.normetia.util.VRFileTraversalHandler;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utils.FileUtils;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import rx.Observable;
import rx.Subscriber;

public class VRAppFolderManager {
	/**
	 * Created on first use by getInstance; reset sets it to null so the next getInstance runs
	 * discovery again.
	 */
	private static VRAppFolderManager sInstance;
	/**
	 * Folders from the last discovery; setFolders moves the main default folder to index 0, so the
	 * in-order scans below try it first.
	 */
	protected List<VRAppFolder> mFolders = new ArrayList<VRAppFolder>();
	/**
	 * Volatile because the static getters read these two fields without taking a lock.
	 */
	protected volatile VRAppFolder mMainDefaultFolder = null;
	protected volatile VRAppFolder mMainMapsFolder = null;
	/**
	 * Every writable folder except the main maps folder, so it includes the main default folder
	 * whenever that differs from the maps folder.
	 */
	protected List<VRAppFolder> mSecondaryOnlineMapCacheFolders = new ArrayList<VRAppFolder>();
	/**
	 * App-specific directory on the second storage volume, kept only when no writable known folder
	 * is on that card yet; otherwise null.
	 */
	protected String mUnusedSDCardFolderPath = null;
	/**
	 * When true, discovery goes ahead without storage permission or a saved folder and may fall
	 * back to the app's external files directory.
	 */
	private boolean mAllowUsingPermissionFreeFolder = false;

	private VRAppFolderManager(Context context) {
		// Discovery runs inside the constructor; a null context is replaced by the application
		// context wherever a context is needed.
		setViewrangerFolders(context);
	}

	public static VRAppFolderManager getInstance() {
		return getInstance(null);
	}

	/**
	 * Double-checked creation: the fast path returns without locking, and the context is used only
	 * by the call that creates the instance.
	 */
	public static VRAppFolderManager getInstance(Context context) {
		VRAppFolderManager result = sInstance;
		if (result != null) {
			return result;
		}
		synchronized (VRAppFolderManager.class) {
			if (sInstance == null) {
				sInstance = new VRAppFolderManager(context);
			}
			return sInstance;
		}
	}

	public static boolean initialized() {
		// Goes through getMainDefault, so a check while no main folder is known also retries
		// discovery.
		return VRAppFolderManager.getMainDefault() != null;
	}

	/**
	 * Drops the instance and rebuilds it with a null context; with oldData set, only a
	 * VRAndroidObjectPersistenceController is told to mark old data as imported.
	 */
	public static void reset(boolean oldData) {
		sInstance = null;
		VRAppFolderManager.getInstance();
		if(oldData) {
			VRObjectPersistenceController persistenceController = VRObjectPersistenceController.getObjectPersistenceController();
			if (persistenceController instanceof VRAndroidObjectPersistenceController) {
				((VRAndroidObjectPersistenceController) persistenceController).markOldDataAsImported();
			}
		}
	}

	/**
	 * Only publishes a folder list; which folders are main comes from the flags
	 * setViewrangerFolders set, and if several carry a flag the last one in the list wins. A null
	 * list leaves all state unchanged.
	 */
	protected void setFolders(List<VRAppFolder> folders) {
		if ( folders == null ) {
			return;
		}
		VRLogger.logd("FOLDERS", "set folders");
		mFolders = folders;
		VRAppFolder localMainDefaultFolder = null;
		VRAppFolder localMainMapsFolder    = null;
		
		for (VRAppFolder f : folders) {
			VRLogger.logd("FOLDERS", "found " + f.getPath());
			if (f.isMainDefault()) {
				localMainDefaultFolder = f;
			}
			if (f.isMainMaps()) {
				localMainMapsFolder = f;
			}
		}
		
		// The main folders are found in locals first and written to the volatile fields once the
		// scan is done.
		mMainDefaultFolder = localMainDefaultFolder;
		mMainMapsFolder = localMainMapsFolder;

		// Shift new main default to the beginning of the folder list
		if (mMainDefaultFolder != null) {
			// mFolders is the caller's list object, so this remove-then-insert reorders that list
			// too and keeps a single copy of the main default folder.
			mFolders.remove(mMainDefaultFolder);
			mFolders.add(0, mMainDefaultFolder);
			VRLogger.logd("FOLDERS", "set default " + mMainDefaultFolder.getPath());
		}

		if (localMainMapsFolder != null) {
			VRLogger.logd("FOLDERS", "set maps " + localMainMapsFolder.getPath());
		} else {
			VRLogger.logd("FOLDERS", "main maps folder not setted");
		}

		// All other writable folders serve as secondary online map cache folders
		mSecondaryOnlineMapCacheFolders.clear();
		// Iterates the list after the reorder, so a writable main default that isn't the maps
		// folder comes first. Example: [A default, B maps, C], all writable, gives [A, C].
		for (VRAppFolder f : folders) {
			if (f != localMainMapsFolder && f.isWritable())
				mSecondaryOnlineMapCacheFolders.add(f);
		}
		
		// Code that holds state derived from the old folders is reset: the persistence controller
		// is cleared, license keys are refreshed on the next request, and maps reload when the app
		// and map controller exist.
		VRObjectPersistenceController.clearController();
		VRLicenseManager.getInstance().refreshKeysOnNextRequest();

		if (VRApplication.getApp() != null) {
			VRMapController mapController = VRApplication.getApp().getMapController();
			if (mapController != null) {
				mapController.reloadMaps();
			}
		}

		// Notify icons
		VRIcons.reloadImagePathsFromIconFolderNextTime();
	}

	/**
	 * Retries discovery when no main default is known yet, for example after storage permission is
	 * granted later; it can still return null.
	 */
	public static VRAppFolder getMainDefault(Context context) {
		VRAppFolderManager vrAppFolderManager = VRAppFolderManager.getInstance(context);
		if (vrAppFolderManager == null) {
			VRLogger.logd("STARTUP", "vrAppFolderManager.getMainDefault - instance  null \n");
			return null;
		}
		VRAppFolder mainDefault = vrAppFolderManager.mMainDefaultFolder;
		if (mainDefault == null) {
			vrAppFolderManager.setViewrangerFolders(context);
			mainDefault = vrAppFolderManager.mMainDefaultFolder;
		}
		VRLogger.logd("STARTUP", "vrAppFolderManager.getMainDefault - return mainDefault "+
				(mainDefault == null ? "null" : mainDefault.getPath()) + "\n");
		return mainDefault;
	}


	// Main Folders
	public static VRAppFolder getMainDefault() {
		return getMainDefault(null);
	}

	/**
	 * Unlike getMainDefault, this never retries discovery, so it stays null until some discovery
	 * has set a maps folder.
	 */
	public static VRAppFolder getMainMaps() {
		VRAppFolderManager vrAppFolderManager = VRAppFolderManager.getInstance();
		if (vrAppFolderManager == null) {
			return null;
		}
		return vrAppFolderManager.mMainMapsFolder;
	}

	/**
	 * Overlay and GPX data share the main default folder.
	 */
	public static VRAppFolder getMainOverlay(Context context) {
		return getMainDefault(context);
	}

	public static VRAppFolder getMainOverlay() {
		return getMainOverlay(null);
	}

	public static VRAppFolder getMainGPX() {
		return getMainDefault();
	}

	/**
	 * Map downloads, the online cache and protected height and label tiles all live in the main
	 * maps folder.
	 */
	public static VRAppFolder getMainMapDownload() {
		return getMainMaps();
	}

	public static VRAppFolder getMainOnlineMapCache() {
		return getMainMaps();
	}

	public static VRAppFolder getMainProtectedHeightTiles() {
		return getMainMaps();
	}

	public static VRAppFolder getMainProtectedLabelTiles() {
		return getMainMaps();
	}

	/**
	 * A missing leading separator is added, so "icons/a.png" and "/icons/a.png" behave the same.
	 * Either form is appended to each folder path and never used as-is. With folders /x and /y it
	 * checks /x/icons/a.png, then /y/icons/a.png, and returns the first that exists.
	 */
	public File getExistingFileInAnyFolder(String fileName) {
		// Work out the path from an expected file name, given a generic filename, partial path or absolute path
		if ( fileName == null )
			return null;
		
		if ( !fileName.startsWith(File.separator) ) {
			fileName = File.separator + fileName;
		}

		// See if this file exists in any of our folders
		if ( mFolders == null )
			return null;
		
		for (VRAppFolder folder: mFolders) {
			File file = new File(folder.getPath() + fileName);
			if ( file.exists() ) {
				return file;
			}
		}
		return null;
	}
	
	/**
	 * Joins the name the same way but checks nothing, giving one path per folder in mFolders
	 * order, main default first.
	 */
	public List<String> getPathsForAllFolders(String fileName) {
		// Work out the path from an expected file name, given a generic filename, partial path or absolute path
		if ( fileName == null )
			return Collections.emptyList();
		
		if ( !fileName.startsWith(File.separator) ) {
			fileName = File.separator + fileName;
		}

		if ( mFolders == null )
			return Collections.emptyList();

		List<String> result = new ArrayList<String>();
		for (VRAppFolder folder: mFolders) {
			result.add(folder.getPath() + fileName);
		}
		return result;
	}
	
	/**
	 * Returns the folder with the longest path that is a string prefix of path, and the earlier
	 * folder on equal lengths. Example: folders /s/a and /s/a/b with path /s/a/b/f give /s/a/b.
	 * path must not be null.
	 */
	public VRAppFolder getFolderByPath(String path) {
		VRAppFolder result = null;
		int resultPathLength = -1;
		for (VRAppFolder folder: mFolders) {
			if (path.startsWith(folder.getPath())) {
				if ( result != null ) {
					if ( folder.getPath().length() > resultPathLength ) {
						resultPathLength = folder.getPath().length();
						result = folder;
					}					
				}
				else {
					resultPathLength = folder.getPath().length();
					result = folder;
				}
			}
		}
		return result;
	}

	/**
	 * Matches file names ending in ext without regard to case: ".gpx" matches "TRACK.GPX". Any
	 * directory whose upper-cased absolute path contains a skip entry is pruned, so skip entries
	 * only match when given in upper case.
	 */
	public File[] findAllFilesOfType(final String ext, List<String> foldersToTest) {
		VRLogger.logd("FIND", ext);
		
		// Search all folders (do each separately)

		final Vector<File> files = new Vector<File>();
		
		final String fExt = ext.toUpperCase();
		
		// If not specified, set up a list of folders to avoid examining for speed reasons - or if there's some reason why we know not to look there
		if ( foldersToTest == null ) {
			foldersToTest = new ArrayList<String>();
		}
		String s = "cache".toUpperCase();
		// "CACHE" is always added, which prunes every online cache folder; a list passed in by the
		// caller is changed in place.
		if ( !foldersToTest.contains(s) ) {
			foldersToTest.add(s);
		}

		final List<String> fFoldersToSkip = foldersToTest;
		
		// The handler runs as a callback during traversal and adds to the shared Vector that is
		// returned at the end.
		VRFileTraversal traversal = new VRFileTraversal(new VRFileTraversalHandler(){
			@Override
			public boolean onDirectoryTraversed(File folder, int depth, File linkPath) {
				// Return true to examine this folder, false to return
				
				String folderPath = folder.getAbsolutePath().toUpperCase();
				for (String avoid: fFoldersToSkip) {
					if ( folderPath.contains(avoid) ) {
						return false;
					}
				}	
				return true;
			}
			
			@Override
			public boolean onFileTraversed(File file, int depth, File linkPath) {
				// Return true to carry on, false to stop all traversal immediately
				String name = file.getName();
				String namePart = name.toUpperCase();
				
				// If they match files are interested in, save
				if ( namePart.endsWith(fExt)) {
					files.add(file);
				}
				
				return true;
			}}, true);
		
		// Build a list of all folders
		List<VRAppFolder> folders = new ArrayList<VRAppFolder>(); 
		VRLogger.logd("FIND", "travers " + mFolders.size());
		// Traverses a copy of mFolders rather than the live list.
		folders.addAll(mFolders);
		
		// The first IOException ends the loop, so later folders go unsearched, but the matches
		// found so far are still returned.
		try {
			for (VRAppFolder folder: folders) {			
				traversal.traverse(new File(folder.getPath()));
			}
		} catch (IOException e) {
			VRLogger.logex(e);
			VRDebug.logError("Error traversing folders in findFilesBlocking: " + e.toString());
		}

		// Return results as an array
		return files.toArray(new File[files.size()]);
	}

	private static boolean hasStoragePermission(Context context) {
		// Before API 23 storage permission is granted at install time; from then on it is checked
		// at runtime.
		if (Build.VERSION.SDK_INT < 23)
			return true;

		if (context == null)
			context = VRApplication.getAppContext();

		return ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	public void setAllowCreatingPermissionFreeFolder(boolean allow) {
		mAllowUsingPermissionFreeFolder = allow;
	}
	
	public static boolean hasSelectedDefaultFolder() {
		return AppSettings.getInstance().getPreferredMainDefaultFolderId() != null;
	}
	
	public static boolean hasSelectedMapsFolder() {
		return AppSettings.getInstance().getPreferredMainMapsFolderId() != null;
	}
	
	/**
	 * Runs full discovery and ends in setFolders, so every dependent subsystem reloads. It returns
	 * early, leaving state unchanged, in the two cases below.
	 */
	private void setViewrangerFolders(Context context) {
		VRLogger.logd("FOLDERS", "init vr folders");
		VRLogger.logstack("FOLDERS");
		
		// Stops only when there is no saved default folder, no saved maps folder, no permission
		// and no permission-free fallback, all four together.
		if ( !hasSelectedDefaultFolder()&& !hasSelectedMapsFolder() && !hasStoragePermission(context) && !mAllowUsingPermissionFreeFolder ) {
			VRLogger.logd("STARTUP", "vrAppFolderManager.setViewrangerFolders - we don't have a viewranger directory \n");
			// If we don't have a folder selected yet, just stop. We are still waiting
			// for the user to specify a location.
			return;
		}

		// Permission was granted once and is now missing, so the saved folders cannot be reached
		// and nothing is replaced.
		if( !hasStoragePermission(context) && AppSettings.getInstance().hasGivenStoragePermission() ) {
			VRLogger.logd("STARTUP", "vrAppFolderManager.setViewrangerFolders - we don't have storage permission ,user revoked the previously given \n");
			return;
		}

		List<String> candidates = getStoragePathCandidates(context);
		List<VRAppFolder> newFolders = new ArrayList<VRAppFolder>();

		File kitkatSdCardFolder = getKitkatSdCardFolder(context); // this folder is accepted even without an id or "viewranger" suffix

		String primaryForbiddenPath = getForbiddenFolderOnPrimaryStorageRoot();

		for (String folderPath : candidates) {
			// A candidate is kept if it already carries a folder id, ends with the app folder
			// name, or is the second volume's app directory.
			if (VRAppFolder.getIdFromPath(folderPath) != null ||
					folderPath.endsWith(File.separator + "viewranger") ||
					(kitkatSdCardFolder != null && folderPath.equals(kitkatSdCardFolder.getAbsolutePath()))) {

				if ( folderPath.equals(primaryForbiddenPath)) {
					// The folder on the primary storage root is allowed as well
				}

				// Two candidates with the same uid are the same folder reached by different paths,
				// so only one is kept and preferPath decides which path it keeps.
				VRAppFolder folder = VRAppFolder.getFromPath(folderPath, false);
				if (folder != null) {
					boolean addAsFolder = true;
					for (VRAppFolder existingFolder : newFolders) {
						if (!folder.getUid().equals(existingFolder.getUid()))
							continue;

						if (preferPath(folder.getPath(), existingFolder.getPath()))
							existingFolder.setPath(folder.getPath());

						addAsFolder = false;
						break;
					}
					if (addAsFolder)
						newFolders.add(folder);
				}
			}
		}

		VRAppFolder mainDefault = null;
		VRAppFolder mainMaps = null;
		
		if (newFolders.size() == 0) {
			// no folders found at all
		} else if ((newFolders.size() == 1) && newFolders.get(0).isWritable() && !newFolders.get(0).isPrimaryForbidden()) {
			// only one folder found, use as both default and maps
			mainDefault = newFolders.get(0);
			mainMaps = newFolders.get(0);
			
		} else {
			// multiple found - pick one with defaults & cached files
			
			VRAppFolder maxDatabaseFolder = null;
			// With several folders: a saved id wins, then the folder with the largest database
			// file, then the first folder known for sure to be writable.
			long maxDatabaseSize = 0;
			
			// Try from existing users settings
			String userPreferredMainDefault = UserSettings.getInstance().getPreferredMainFolderId(); // deprecated!
			String appPreferredMainDefault = AppSettings.getInstance().getPreferredMainDefaultFolderId();
			String appPreferredMainMaps = AppSettings.getInstance().getPreferredMainMapsFolderId();

			String mapsFolder = appPreferredMainMaps;

			// The legacy user setting fills in the default when the app setting is missing, and
			// the maps folder when no maps setting exists. Example: legacy U, app default null,
			// app maps M gives default U and maps M.
			if ( userPreferredMainDefault != null ) {
				// Allow reading old folder setting
				if ( appPreferredMainDefault == null ) {
					appPreferredMainDefault = userPreferredMainDefault;
				}
				mapsFolder = appPreferredMainMaps != null ? appPreferredMainMaps : userPreferredMainDefault;
			}
			
			for (VRAppFolder folder : newFolders) {
				try {
					// The largest database must be strictly larger, so ties keep the earlier
					// folder. A failure only skips the size check, and the saved-id matching below
					// still runs.
					File dbFile = new File(VRAppFolderManager.getDatabaseFile(folder));
					if ( dbFile.exists() && folder.isWritable() && !folder.isPrimaryForbidden() ) {
						long size = dbFile.length();
						if ( size > maxDatabaseSize ) {
							maxDatabaseSize = size;
							maxDatabaseFolder = folder;
						}
					}
				} catch (Exception e) {
					// Do nothing
				}
				// Matching is by uid, and an empty saved id never matches.
				if (appPreferredMainDefault != null && appPreferredMainDefault.length() > 0 && appPreferredMainDefault.equals(folder.getUid())) {
					mainDefault = folder;
				}
				
				if (mapsFolder != null && mapsFolder.length() > 0 && mapsFolder.equals(folder.getUid())) {
					mainMaps = folder;
				}
			}
			
			// A saved default that is no longer writable or is primary-forbidden is replaced by
			// the database-size choice or by the first folder that is surely writable.
			if ( mainDefault == null || !mainDefault.isWritable() || mainDefault.isPrimaryForbidden()) {
				if (maxDatabaseFolder != null && maxDatabaseFolder.isWritableForSure() && !maxDatabaseFolder.isPrimaryForbidden() ) {
					mainDefault = maxDatabaseFolder;
				}
				else {
					// Get the first known to be writable
					mainDefault = null;
					for (VRAppFolder folder : newFolders) {
						if (folder.isWritableForSure() && !folder.isPrimaryForbidden()) {
							mainDefault = folder;
							break;
						}
					}
				}
			}

			// The maps folder falls back to the default under the same writability rules.
			if ( mainMaps == null || !mainMaps.isWritable() || mainMaps.isPrimaryForbidden()) {
				mainMaps = mainDefault;
			}
		}

		if (mainDefault == null) {
			hasStoragePermission(context);
			System.out.println("devtest: movetest: no VR folder found, creating one, maybe. mAllowUsingPermissionFreeFolder: "+mAllowUsingPermissionFreeFolder);
			// Only with the permission-free option does discovery create a folder in the app's
			// external files directory; that can be null when no storage is mounted.
			if ( mAllowUsingPermissionFreeFolder ) {
				// we have no folder at all - create a safe one
				String dir = null;

				File externalFilesDir = VRApplication.getAppContext().getExternalFilesDir(null);
				if ( externalFilesDir != null ) {
					dir = externalFilesDir.getAbsolutePath();
				}
				System.out.println("devtest: movetest: no VR folder found, creating one. path: " + dir);

				if ( dir != null ) {	// can be null when there's no storage
					try {
						File f = new File(dir);
						f.mkdirs();
					}
					catch ( Exception ex ) {}

					VRAppFolder folder = VRAppFolder.getFromPath(dir, true);
					if (folder != null) {

						// Keeps a single copy in case the same folder was already discovered as a
						// candidate.
						if ( !newFolders.contains(folder) ) {
							newFolders.add(folder);
						}

						mainDefault = folder;
					}
				}
			}
		}

		// Maps always inherits a default when no maps folder was chosen.
		if ( mainDefault != null && mainMaps == null )
			mainMaps = mainDefault;
		if (mainDefault != null) {
			// These flags are what setFolders reads to find the main folders.
			mainDefault.setAsMainDefault(true);
			String userPreferredDefaultId = AppSettings.getInstance().getPreferredMainDefaultFolderId();
			// The choice is saved only when no preference exists yet, so a folder the user picked
			// is never overwritten here.
			if (userPreferredDefaultId == null)
				AppSettings.getInstance().setPreferredMainDefaultFolderId(mainDefault.getUid());
		}

		if (mainMaps != null) {
			mainMaps.setAsMainMaps(true);
			String userPreferredMapsId = AppSettings.getInstance().getPreferredMainMapsFolderId();
			if (userPreferredMapsId == null)
				AppSettings.getInstance().setPreferredMainMapsFolderId(mainMaps.getUid());
		}
		
		// Locations are set before publishing, and findUnusedSDCardPathFolder reads mFolders, so
		// it has to run after setFolders.
		guessPhysicalLocations(newFolders);
		
		setFolders(newFolders);

		findUnusedSDCardPathFolder(context);
	}

	private boolean preferPath(String path, String existingPath) {
		// The ranking list is built once per process and never refreshed.
		if (preferedStoragePaths == null) {
			List<String> preferredStorages = new ArrayList<>();
			addPathsByApi(preferredStorages);
			preferedStoragePaths = preferredStorages;
		}

		// Whichever of the two paths appears first in the API-derived list wins. If neither is
		// listed, the shorter path wins: 20 characters beats 25, so this returns true.
		for (String preferedPath : preferedStoragePaths) {
			if (path.equals(preferedPath))
				return true;
			if (existingPath.equals(preferedPath))
				return false;
		}

		return path.length() < existingPath.length();
	}

	// computed once and reused
	private static List<String> preferedStoragePaths;

	/**
	 * Order matters: deduplication keeps the first path seen unless preferPath prefers the later
	 * one, and the final fallback takes the first surely-writable folder. Without permission, only
	 * app-specific directories are offered.
	 */
	private static List<String> getStoragePathCandidates(Context context) {
		ArrayList<String> candidates = new ArrayList<>(4);
		if (!hasStoragePermission(context)) {
			addPathsThatDontNeedStoragePermissions(candidates);
		} else {
			addPathsByApi(candidates);
			addPathsByLinuxMountPoints(candidates);
			addPathsByGuessing(candidates);
		}
		return candidates;
	}

	private static void addPathsByApi(List<String> candidates) {
		// The primary-root folder is always first and is added even when it does not exist.
		candidates.add(getForbiddenFolderOnPrimaryStorageRoot());
		if (Build.VERSION.SDK_INT >= 19) {
			if (Build.VERSION.SDK_INT >= 19) {
				try {
					// For each mounted volume, its app directory and two fixed subfolders of it
					// are added; volumes that are missing or not yet created are skipped.
					for (File dir : VRApplication.getAppContext().getExternalFilesDirs(null)) {
						if (dir == null || !dir.exists())
							continue;
						String dirPath = dir.getAbsolutePath();
						if (!candidates.contains(dirPath))
							candidates.add(dirPath);
						dirPath = dir.getAbsolutePath() + "/viewranger";
						if (!candidates.contains(dirPath))
							candidates.add(dirPath);

						dirPath = dir.getAbsolutePath() + "/viewrangermoved";
						if (!candidates.contains(dirPath))
							candidates.add(dirPath);
					}
				} catch(NullPointerException e) {
				}
			}


		}

		// The folder at the root of the second volume goes last, if one can be derived.
		String secondaryStorageCandidate = getFolderOnSecondaryStorageRoot();
		if (secondaryStorageCandidate != null && !candidates.contains(secondaryStorageCandidate))
			candidates.add(secondaryStorageCandidate);
	}

	/**
	 * Offers the same per-volume paths as addPathsByApi but not the primary-root folder, since
	 * only app-specific directories are reachable without permission.
	 */
	private static void addPathsThatDontNeedStoragePermissions(List<String> candidates) {
		if (Build.VERSION.SDK_INT >= 19) {
			File dirs[] = null;
			try {
				dirs = VRApplication.getAppContext().getExternalFilesDirs(null);
				if (dirs != null && dirs.length > 0) {
					for (File dir : dirs) {
						if (dir == null || !dir.exists())
							continue;
						String dirPath = dir.getAbsolutePath();
						if (!candidates.contains(dirPath))
							candidates.add(dirPath);
						dirPath = dir.getAbsolutePath() + "/viewranger";
						if (!candidates.contains(dirPath))
							candidates.add(dirPath);

						dirPath = dir.getAbsolutePath() + "/viewrangermoved";
						if (!candidates.contains(dirPath))
							candidates.add(dirPath);
					}
				}
			} catch(NullPointerException e) {
				// known to be an issue in getExternalFilesDirs when storage is not mounted
			}
		}
	}

	private static void addPathsByLinuxMountPoints(List<String> candidates) {
		BufferedReader reader = null;
		try {
			// Each line gives a device, mount point and filesystem type. A line with fewer than
			// three tokens throws inside the inner try and is skipped.
			reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line=reader.readLine()) != null) {
				try {
					StringTokenizer strTok = new StringTokenizer(line, " ");
					String strDevName = strTok.nextToken();
					String strMntPnt = strTok.nextToken();
					String strMntType = strTok.nextToken();

					// system (internal) filesystem we can ignore
					if (strMntPnt.equals("tmpfs") ||
							strMntPnt.startsWith("/mnt/secure") ||
							strMntPnt.startsWith("/mnt/asec") ||
							strMntPnt.startsWith("/mnt/obb") ||
							strMntPnt.startsWith("/dev/mapper") ||
							strMntPnt.startsWith("/mnt/media_")) {
						continue;
					}

					// only start with devices on these paths
					if (strDevName.startsWith("/dev/block/vold") ||
							strDevName.startsWith("/dev/fuse") ||
							strDevName.startsWith("/mnt/")) {
						//ok
					} else {
						continue;
					}

					// only vfat filesystems or mount points below /mnt/ or /storage/
					if (strMntType.toLowerCase().equals("vfat") || strMntPnt.startsWith("/mnt/") || strMntPnt.startsWith("/storage/")) {
						// ok
					} else {
						continue;
					}

					String pathToAdd = strMntPnt + File.separator + "viewranger";
					if (exists(pathToAdd) && !candidates.contains(pathToAdd))
					{
						candidates.add(pathToAdd);
					}
				} catch( Exception e){
					continue;
				}
			}
		}
		catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {

		} finally{
			// Closed in finally so the file is released on every exit path.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void addPathsByGuessing(ArrayList<String> folders) {
		// Each guess is added only if it exists and without a duplicate check; repeats are merged
		// later by uid during discovery.
		String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

		// handcrafted lists on paths (default installs) which are not always correct...

		addPathFromArgsIfExists(folders, extStorage, "sd");
		addPathFromArgsIfExists(folders, extStorage, "external_sd");
		addPathFromArgsIfExists(folders, extStorage, "ext_sd");
		addPathFromArgsIfExists(folders, "mnt", "storage", "sdcard");
		addPathFromArgsIfExists(folders, extStorage, "sdcard-ext");
		addPathFromArgsIfExists(folders, "mnt", "external1");
		addPathFromArgsIfExists(folders, "sdcard", "external_sd");
		addPathFromArgsIfExists(folders, "root", "extstorages", "sdCard");
		addPathFromArgsIfExists(folders, "root", "extstorages", "sdcard");
		addPathFromArgsIfExists(folders, "mnt", "ext_card");
		addPathFromArgsIfExists(folders, "mnt", "extSdCard");
		addPathFromArgsIfExists(folders, "storage", "sdcard0");
		addPathFromArgsIfExists(folders, "storage", "sdcard1");
		addPathFromArgsIfExists(folders, "sdcard");
	}

	private static void addPathFromArgsIfExists(List<String> folders, String... args) {
		if (folders == null || args == null)
			return;

		StringBuffer b = new StringBuffer();
		for (int i = 0; i < args.length; i++) {
			String path = args[i];
			// Only the first part keeps its own leading separator; every other part gets one.
			// ("mnt", "external1") becomes "/mnt/external1/" plus the app folder name, and an
			// absolute first part like "/storage/x" with "sd" becomes "/storage/x/sd/" plus that
			// name.
			if (i != 0 || !path.startsWith(File.separator))
				b.append(File.separator);
			b.append(path);
		}
		b.append(File.separator).append("viewranger");

		try {
			File path = new File(b.toString());
			// Any exception while checking existence skips the guess.
			if (path.exists())
				folders.add(path.getAbsolutePath());
		}
		catch (Exception e) {
			// do nothing
		}
	}

	private void findUnusedSDCardPathFolder(Context context) {
		// Remember the SD card app folder if no writable VR folder exists on the same card yet

		File kitkatSdCardFolder = getKitkatSdCardFolder(context);
		String unusedSDCardFolderPath = null;
		// Nothing is recorded when there is no second-volume directory, when it does not exist, or
		// when it already carries a folder id.
		if ( kitkatSdCardFolder == null || !kitkatSdCardFolder.exists() || VRAppFolder.getIdFromPath(kitkatSdCardFolder.getAbsolutePath())!=null ) {
			// nothing unused
		} else {
			unusedSDCardFolderPath = kitkatSdCardFolder.getAbsolutePath();

			VRAppFolder sameDeviceFolder = findFolderOnSameDeviceAsKitkatSdCardFolder(context, kitkatSdCardFolder.getAbsolutePath());
			// A writable known folder on the same card means the card is already in use, so no
			// unused path is recorded.
			if (sameDeviceFolder != null && FileUtils.canWriteToPath(sameDeviceFolder.getPath())) {
				unusedSDCardFolderPath = null;
			}
		}

		mUnusedSDCardFolderPath = unusedSDCardFolderPath;
	}

	protected static String getFolderOnSecondaryStorageRoot() {
				String secondaryStoragePath = null;
				try {
					if (Build.VERSION.SDK_INT >= 19) {
						// The second entry is the second volume. Example:
						// "/storage/ABCD/Android/data/<package>/files" becomes "/storage/ABCD/"
						// plus the app folder name. Any failure yields null.
						File[] externalFileDirs = VRApplication.getAppContext().getExternalFilesDirs(null);
						if (externalFileDirs.length > 1) {
							String secondaryPath = externalFileDirs[1].getAbsolutePath();
							if (secondaryPath.toLowerCase().contains("/android/data/" + VRApplication.getAppContext().getPackageName().toLowerCase()))
								secondaryStoragePath = secondaryPath.split("/Android/data/")[0] + File.separator + "viewranger";
						}
					}
				} catch(Exception e) {

				}
				return secondaryStoragePath;
	}

	public static String getForbiddenFolderOnPrimaryStorageRoot() {
		// Root of primary external storage plus the app folder name, returned whether or not it
		// exists.
		String forbiddenPathActuallyAllowed = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "viewranger";
		return forbiddenPathActuallyAllowed;
	}

	// Physical locations: 1 = internal, 2 = removable
	private void guessPhysicalLocations(List<VRAppFolder> folders)
	{
		// From API 21 removability is checked per path, and an error counts as internal (1).
		if (Build.VERSION.SDK_INT >= 21) {
			boolean removable = false;
			for (VRAppFolder folder: folders) {
				if ( folder == null ) {
					continue;
				}
				try {
					removable = Environment.isExternalStorageRemovable(new File(folder.getPath()));
				} catch(Exception e) {
					e.printStackTrace();
					removable = false;
				}
				if ( removable )
					folder.setPhysicalLocation(2);
				else
					folder.setPhysicalLocation(1);
			}
		} else {
			// Before API 21 only the primary storage's removability is known. When it is internal,
			// folders under the primary root whose path contains the package name, or whose uid
			// matches the primary-root folder, get 1, and all others get 2.
			String primaryStorageIdent = null;
			try {
				primaryStorageIdent = Environment.getExternalStorageDirectory().getAbsolutePath();
			} catch (Exception e) {
				// ignore, just leave as null
			}


			if ( primaryStorageIdent != null ) {
				// May be null when the primary-root folder has no id, and then no uid match
				// happens.
				String expectedPrimaryForbiddenFolderId = VRAppFolder.getIdFromPath(primaryStorageIdent + File.separator + "viewranger");

				int location = 2;

				if ( Environment.isExternalStorageRemovable() ) {
					// Externally removable SD card
					location = 2;
				}
				else {
					// Physically internal
					location = 1;
				}

				if (location == 1) {
					for(VRAppFolder folder : folders) {
						if (folder.getPath().startsWith(primaryStorageIdent) &&
								folder.getPath().contains(VRApplication.getAppContext().getPackageName())) {
							folder.setPhysicalLocation(1);
						}
						else {
							if (expectedPrimaryForbiddenFolderId != null && folder.getUid().equals(expectedPrimaryForbiddenFolderId)) {
								folder.setPhysicalLocation(1);
							} else
								folder.setPhysicalLocation(2);
						}
					}
				} else {
					// When primary storage is removable, only a lone folder matching the
					// primary-root folder is set (to 2); other folders keep their current
					// location.
					if (folders.size() == 1) {
						VRAppFolder folder = folders.get(0);
						if (expectedPrimaryForbiddenFolderId != null && folder.getUid().equals(expectedPrimaryForbiddenFolderId)) {
							folder.setPhysicalLocation(location);
						}
					}
				}
			}
		}
	}
	
	public static void guessPhysicalLocation(VRAppFolder folder)
	{
		// Single-folder form of guessPhysicalLocations with the same rules, except that in the
		// removable case a matching folder is set even when other folders exist.
		if (Build.VERSION.SDK_INT >= 21) {
			if ( folder == null ) {
				return;
			}
			boolean removable = false;
			try {
				removable = Environment.isExternalStorageRemovable(new File(folder.getPath()));
			} catch(Exception e) {
				e.printStackTrace();
				removable = false;
			}
			if ( removable )
				folder.setPhysicalLocation(2);
			else
				folder.setPhysicalLocation(1);
		} else {
			String primaryStorageIdent = null;
			try {
				primaryStorageIdent = Environment.getExternalStorageDirectory().getAbsolutePath();
			} catch (Exception e) {
				// ignore, just leave as null
			}


			if ( primaryStorageIdent != null ) {
				String primaryForbiddenFolderId = VRAppFolder.getIdFromPath(primaryStorageIdent + File.separator + "viewranger");

				int location = 2;

				if ( Environment.isExternalStorageRemovable() ) {
					// Externally removable SD card
					location = 2;
				}
				else {
					// Physically internal
					location = 1;
				}

				if ( location == 1 ) {

					if (folder.getPath().startsWith(primaryStorageIdent) &&
						folder.getPath().contains(VRApplication.getAppContext().getPackageName())) {
						folder.setPhysicalLocation(1);
					}
					else {
						if (primaryForbiddenFolderId != null && folder.getUid().equals(primaryForbiddenFolderId)) {
							folder.setPhysicalLocation(1);
						}
						else
							folder.setPhysicalLocation(2);
					}
				}
				else {
					if ( primaryForbiddenFolderId!=null && folder.getUid().equals(primaryForbiddenFolderId) ) {
						folder.setPhysicalLocation(location);
					}
				}
			}
		}
	}
	
	
	/**
	 * Any exception while checking, such as a security error, is reported as false.
	 */
	private static boolean exists(String filename) {
		boolean exists = false;
		
		try {
			File f = new File(filename);
			exists = f.exists();
		} catch ( Exception ex ) {
			
		}
		
		return exists;
	}

	public File getKitkatSdCardFolder(Context context)
	{
		// The platform lists the primary volume first, so index 1 is the app directory on the
		// second volume. Entries are null for volumes that are not available, and null is returned
		// below API 19.
		if (Build.VERSION.SDK_INT >= 19) {
			if (context == null)
				context = VRApplication.getAppContext();
			File files[]  = context.getExternalFilesDirs(null);

			// the second entry is the app folder on the SD card
			if ( files != null && files.length > 1 && files[1] != null ) {
				return files[1];
			}
		}

		return null;
	}
	
	private VRAppFolder findFolderOnSameDeviceAsKitkatSdCardFolder(Context context, String folderPath) {
		if (mFolders == null) return null;
		
		if ( getKitkatSdCardFolder(context) == null ) {
			return null;
		}
				
		// See if a folder on the same sdcard as the kitkat folder
		String devicePath = File.separator + "Android" + File.separator + "data" + File.separator + VRApplication.getAppContext().getPackageName() + File.separator + "files";

		// Strips the app-files suffix without regard to case and looks up the id of the app folder
		// at that volume's root. Example: "/storage/ABCD/Android/data/<package>/files" leads to
		// "/storage/ABCD/" plus the app folder name.
		if ( folderPath.toLowerCase().endsWith(devicePath.toLowerCase())) {
			String expectedFolderPath = folderPath.substring(0, folderPath.length() - devicePath.length()) + File.separator + "viewranger";
			
			String kitkatFolderId = VRAppFolder.getIdFromPath(expectedFolderPath);
			if ( kitkatFolderId == null ) {
				// No such external folder on this device - we won't find it by ID
				return null;
			}
			
			// The folder is matched by uid, not path, so it is found even when it was discovered
			// under another path.
			for (VRAppFolder f: mFolders) {
				if (f.getUid().equals(kitkatFolderId)) {
					return f;
				}
			}
		}

		return null;
	}
	
	/**
	 * Searches in two phases: first the app folders, then optionally the rest of primary storage.
	 * Returns matches whose directory ends with the requested path part before name-only matches,
	 * and null for a null filename.
	 */
	public static File[] findFilesBlocking(final String filename, final boolean stopOnFound, boolean searchNewFolders, List<String> foldersToSkip ) {

		if ( filename == null )
			return null;
		
		// Search for a file in all our folders
		// *   The filename can have a full path, which means we search all folders for that path
		// *   If the filename is just a name, search all folders for files with that name, ignoring the path
		
		String fFilename = filename;
		
		// Icon URLs map to a local icon file name, which is only searched in our folders
		if ( filename.toLowerCase().startsWith("http")) {
			// A URL becomes the local icon name plus the URL's extension, for example a URL ending
			// ".png" gives the icon name plus ".png", and is searched only in the app folders.
			String extension = filename.substring(filename.lastIndexOf(".")+1);
			fFilename = VRIcons.getIconNameForURL(filename) + "." + extension;
			searchNewFolders = false;
		}
		
		// If not specified, set up a list of folders to avoid examining for speed reasons - or if there's some reason why we know not to look there
		if ( foldersToSkip == null ) {
			foldersToSkip = new ArrayList<String>();
		}
		String s = "cache".toUpperCase();
		// "CACHE" is always pruned here too, and a skip list passed in by the caller is changed in
		// place.
		if ( !foldersToSkip.contains(s) ) {
			foldersToSkip.add(s);
		}

		final List<String> fFoldersToSkip = foldersToSkip;
		final Vector<File> filesWithPath = new Vector<File>();
		final Vector<File> filesNoPath = new Vector<File>();
		
		final String fFileNamePart;
		// Example: "maps/x.vmp" gives the name part "x.vmp" and the path part "maps/"; a bare name
		// has a null path part, so any matching name counts as a full match.
		if ( fFilename.contains(File.separator) ) {
			fFileNamePart = fFilename.substring(fFilename.lastIndexOf(File.separator)+1);
		}
		else {
			fFileNamePart = fFilename;
		}

		final String fPathPart;
		if ( fFilename.contains(File.separator)) {
			fPathPart = fFilename.substring(0, fFilename.lastIndexOf(File.separator)+1);
		}
		else {
			fPathPart = null;
		}

		VRFileTraversal traversal = new VRFileTraversal(new VRFileTraversalHandler(){
			@Override
			public boolean onDirectoryTraversed(File folder, int depth, File linkPath) {
				// Return true to examine this folder, false to return
				
				String folderPath = folder.getAbsolutePath().toUpperCase();
				for (String avoid: fFoldersToSkip) {
					if ( folderPath.contains(avoid) ) {
						return false;
					}
				}	
				return true;
			}
			
			@Override
			public boolean onFileTraversed(File file, int depth, File linkPath) {
				// Return true to carry on, false to stop all traversal immediately
				
				String name = file.getName();
				
				// If they match files are interested in, save
				if ( name.equals(fFileNamePart)) {
					// The parent plus a separator must end with the path part. Same-name files
					// elsewhere are kept as name-only matches.
					if ( fPathPart == null || (file.getParent() + File.separator).endsWith(fPathPart))
					{
						// Found a matching file
						filesWithPath.add(file);

						// If we stop on a match then quit here, otherwise carry on
						return !stopOnFound;
					}
					filesNoPath.add(file);
				}
				
				return true;
			}}, true);
		
		// Build a list of all folders
		List<VRAppFolder> searchFolders = new ArrayList<VRAppFolder>();
		
		// Reads the field instead of calling getInstance, so a search never triggers discovery;
		// with no instance, phase one searches nothing.
		VRAppFolderManager vrAppFolderManager = sInstance;
		if (vrAppFolderManager != null) {
			searchFolders.addAll(vrAppFolderManager.mFolders);
		}
		
		try {
			for (VRAppFolder folder: searchFolders) {			
				traversal.traverse(new File(folder.getPath()));
			}
		} catch (IOException e) {
			VRDebug.logError("Error traversing folders in findFilesBlocking: " + e.toString());
		}

		// Also search the primary external storage outside of our VR folders
		if (searchNewFolders && (filesWithPath.isEmpty() && filesNoPath.isEmpty() || !stopOnFound) ) {

			traversal = new VRFileTraversal(new VRFileTraversalHandler(){
				@Override
				public boolean onDirectoryTraversed(File folder, int depth, File linkPath) {
					// Return true to examine this folder, false to return
					
					// Don't look in our VR folders here
					for (VRAppFolder f: searchFolders) {
						String path = f.getPath();
						
						// When following links, we might find folders with our VR folder inside via a symlink
						if ( path.equals(folder.getAbsolutePath()))
						{
							return false;
						}
						
						if ( path.equals(folder.getPath()))
						{
							return false;
						}
					}		
					
					// Skip certain folder types
					if ( folder.getAbsolutePath().toLowerCase().contains("/cache")) {
						return false;
					}
					
					if ( folder.getAbsolutePath().toLowerCase().contains("/heightmap")) {
						return false;
					}

					return true;
				}
				@Override
				public boolean onFileTraversed(File file, int depth, File linkPath) {
					// Return true to carry on, false to stop all traversal immediately
					
					String name = file.getName();
					
					// If they match files are interested in, save
					if ( name.equals(fFileNamePart)) {
						// Outside the app folders the path part is ignored, so every hit is a
						// name-only match.
						filesNoPath.add(file);
						// If we stop on a match then quit here, otherwise carry on
						if ( stopOnFound ) {
							return false;
						}
					}
					
					return true;
				}}, true);
			
			try {
				traversal.traverse(new File(FileUtils.getPathToPrimaryExternalStorage()));
			} catch (Exception e) {
				VRDebug.logError("Error traversing folders in findFilesBlocking: " + e.toString());
			}
		}
		filesWithPath.addAll(filesNoPath);
		return filesWithPath.toArray(new File[filesWithPath.size()]);
	}

	public static Observable<File[]> findFiles(final String file, final boolean stopOnFound, final boolean searchNewFolders, final List<String> ignoreFolders){
		// Each subscription runs its own blocking search on the disk scheduler and emits exactly
		// one array, which may be null, before completing.
		return Observable.create(new Observable.OnSubscribe<File[]>(){
			@Override
			public void call(final Subscriber<? super File[]> filesObj) {
				filesObj.onNext(findFilesBlocking(file, stopOnFound, searchNewFolders, ignoreFolders));
				filesObj.onCompleted();
			}
		}).subscribeOn(VRSchedulers.disk());
	}
	
	public List<VRAppFolder> getAll() {
		// Returns a copy, so callers cannot change the manager's list.
		List<VRAppFolder> list = new ArrayList<VRAppFolder>();
		if ( mFolders != null ) {
			list.addAll(mFolders);
		}
		return list;
	}
	
	public List<VRAppFolder> getAllSortedForDisplay() {
		List<VRAppFolder> list = getAll();
		
		// Order: primary-forbidden folders last, then location 1 before 2 before other values,
		// then shorter paths. A location pair with neither 1 nor 2 falls through to path length,
		// and Collections.sort is stable, so full ties keep getAll order.
		Collections.sort(list, new Comparator<VRAppFolder>() {
			@Override
			public int compare(VRAppFolder lhs, VRAppFolder rhs) {
				boolean lhsForbidden = lhs.isPrimaryForbidden();
				boolean rhsForbidden = rhs.isPrimaryForbidden();
				
				// Forbidden ones last
				if ( lhsForbidden != rhsForbidden ) {
					if (lhsForbidden)
					{
						return 1;
					}
					else {
						return -1;
					}
				}
				
				// Internal (1) first, removable (2) later
				if ( lhs.getPhysicalLocation() != rhs.getPhysicalLocation() ) {
					if (lhs.getPhysicalLocation() == 1) {
						return -1;
					}
					else if (rhs.getPhysicalLocation() == 1) {
						return 1;
					}
					else if (lhs.getPhysicalLocation() == 2) {
						return 1;
					}
					else if (rhs.getPhysicalLocation() == 2) {
						return -1;
					}
				}
				
				// Otherwise shorter paths first
				if ( lhs.getPath().length() < rhs.getPath().length() ) {
					return -1;
				}
				else if ( lhs.getPath().length() > rhs.getPath().length() ) {
					return 1;
				}
				
				return 0;
			}});
		
		return list;
	}
	
	public static String getUnusedSDCardPath() {
		// Goes through getInstance, so the first call may run discovery.
		return getInstance().mUnusedSDCardFolderPath;
	}
	
	public static VRAppFolder createUnusedSDCardFolder() {
		String folderPath = getUnusedSDCardPath();
		if (folderPath == null) {
			return null;
		}
		// Builds a folder from the recorded path; the result is not added to mFolders here.
		return VRAppFolder.getFromPath(folderPath, true);
	}

	public boolean allFoldersStillExist() {
		List<VRAppFolder> newFolders = getAll();
		// getAll never returns null, so an empty list is the only case caught here.
		if (newFolders == null || newFolders.isEmpty()) {
			return false;
		}

		// Verify that the folder still exist. This will verify that the storage is available
		for (VRAppFolder folder : newFolders) {
			// One missing path, such as on an ejected card, makes the whole check fail.
			if (!new File(folder.getPath()).exists()) {
				return false;
			}
		}

		return true;
	}
	// Specific files
	public static String getDatabaseFile(VRAppFolder defaultFolder) throws Exception {
		// Unlike the other path getters, this throws rather than returning null when no main
		// folder exists.
		if (defaultFolder == null)
			defaultFolder = VRAppFolderManager.getMainOverlay();
		if (defaultFolder == null) {
			throw new Exception("Main folder null");
		}
		String databaseFile = defaultFolder.getPath() + File.separator + "ViewrangerObjects.db";
		return databaseFile;
	}
	
	public static String getDatabaseFile() throws Exception {
		return getDatabaseFile(VRAppFolderManager.getMainOverlay());
	}
	
	public static String getTracksFolder(Context context, VRAppFolder overlayFolder) {
		// A null folder falls back to the main default, which may retry discovery with the given
		// context.
		if (overlayFolder == null)
			overlayFolder = VRAppFolderManager.getMainOverlay(context);
		if (overlayFolder == null) {
			return null;
		} else {
			return overlayFolder.getPath() + "/Tracks";
		}
	}
	
	public static String getTracksFolder(Context context) {
		VRAppFolder defaultFolder = VRAppFolderManager.getMainOverlay(context);
		return getTracksFolder(context, defaultFolder);
	}
	
	public static String getTracksFolder() {
		return getTracksFolder(null);
	}

	public static String getCurrentTrackFileAbsolutePath(Context context) {
		String tracksFolder = VRAppFolderManager.getTracksFolder(context);
		
		// The file being recorded always has the same fixed name inside the tracks folder.
		return tracksFolder + File.separator + "recording" + ".vrt";
	}

	public static String getTrackFileAbsolutePath(int number) {
		// Example: number 7 gives the tracks folder plus "/Track7.vrtp".
		String tracksFolder = VRAppFolderManager.getTracksFolder(null);
		
		return tracksFolder + File.separator + "Track" + number + ".vrtp";	
	}
	
	public static String getOnlineMapCacheFolder(VRAppFolder cacheFolder) {
		// Downloaded tiles, online server tiles, re-use cached stuff , ROM compression tables, stored ROM usage counts, stored user-info
		if (cacheFolder == null)
			cacheFolder = VRAppFolderManager.getMainOnlineMapCache();
		if (cacheFolder == null) {
			return null;
		} else {
			return cacheFolder.getPath() + "/cache";
		}
	}
	public static String getOnlineMapCacheFolder() {
		VRAppFolder cacheFolder = VRAppFolderManager.getMainOnlineMapCache();
		return getOnlineMapCacheFolder(cacheFolder);
	}
	
	public static String getOldOnlineMapCacheFolder() {
		VRAppFolder cacheFolder = VRAppFolderManager.getMainOnlineMapCache();
		if ( cacheFolder == null ) {
			return null;
		}
		
		return cacheFolder.getOldMapCacheFolderPath();
	}
	
	// Used for looking for cached tile files, labels, mapinfo, etc
	public static String[] getAlternativeOnlineMapCacheFolders() {
		// One entry per secondary folder's cache subfolder, plus the old cache folder last if it
		// exists. Example: two secondaries and an old folder give three entries; with none of
		// these the result is null.
		VRAppFolderManager vrAppFolderManager = VRAppFolderManager.getInstance();
		List<VRAppFolder> folders = vrAppFolderManager.mSecondaryOnlineMapCacheFolders;
		String oldMapsCacheFolder = getOldOnlineMapCacheFolder();
		
		if ( (folders == null || folders.size() == 0) && oldMapsCacheFolder == null ) {
			return null;
		}
		
		String[] list = new String[folders.size()+(oldMapsCacheFolder!=null ? 1 : 0)];
		int index = 0;
		for (VRAppFolder f: folders) {
			list[index++] = VRAppFolderManager.getOnlineMapCacheFolder(f);
		}

		if ( oldMapsCacheFolder !=null ) {
			list[index++] = oldMapsCacheFolder;
		}
		
		return list;
	}
	
	// Pre-downloaded map downloads
	public static String getMapDownloadFolder(VRAppFolder mapDownloadFolder) {
		// Pre-downloaded maps go in a subfolder of the main maps folder.
		if (mapDownloadFolder == null)
			mapDownloadFolder = VRAppFolderManager.getMainMapDownload();
		if (mapDownloadFolder == null) {
			return null;
		} else {
			return mapDownloadFolder.getPath() + "/mapdownloads";
		}
	}
	
	public static String getMapDownloadFolder() {
		return getMapDownloadFolder(null);
	}

	// Protected tiles
	public static String getProtectedHeightTilesFolder(VRAppFolder cacheFolder) {
		// The "/heightmap" pruning in the second search phase matches this folder.
		if (cacheFolder == null)
			cacheFolder = VRAppFolderManager.getMainOnlineMapCache();
		if (cacheFolder == null) {
			return null;
		} else {
			return cacheFolder.getPath() + "/heightmap";
		}
	}

	public static String getProtectedLabelTilesFolder(VRAppFolder cacheFolder) {
		if (cacheFolder == null)
			cacheFolder = VRAppFolderManager.getMainOnlineMapCache();
		if (cacheFolder == null) {
			return null;
		} else {
			return cacheFolder.getPath() + "/labels";
		}
	}

	public static String getProtectedHeightTilesFolder() {
		// Resolves through getMainProtectedHeightTiles, which is the main maps folder.
		return getProtectedHeightTilesFolder(VRAppFolderManager.getMainProtectedHeightTiles());
	}

	public static String getProtectedLabelTilesFolder() {
		VRAppFolder defaultFolder = getMainProtectedLabelTiles();
		return getProtectedLabelTilesFolder(defaultFolder);
	}
	
	// General
	public static String getTempFolder(VRAppFolder defaultFolder) {
		// Temporary files go in a subfolder of the main default folder.
		if (defaultFolder == null)
			defaultFolder = VRAppFolderManager.getMainDefault();
		if (defaultFolder == null) {
			return null;
		} else {
			return defaultFolder.getPath() + "/temp";
		}
	}

	public static String getTempFolder() {
		return getTempFolder(null);
	}

	public static String getIconFolder(VRAppFolder folder) {
		// Icons live under the main default folder; a null argument picks it.
		if (folder == null)
			folder = VRAppFolderManager.getMainOverlay();
		if (folder == null) {
			return null;
		} else {
			return folder.getPath() + "/icons";
		}
	}
	
	public static String getIconFolder() {
		return getIconFolder(null);
	}
	
	public static String[] getIconFolders() {
		VRAppFolderManager vrAppFolderManager = VRAppFolderManager.getInstance();
		List<VRAppFolder> folders = vrAppFolderManager.mSecondaryOnlineMapCacheFolders;
		// Slot 0 is the main icon folder and may be null, followed by one slot per secondary
		// folder. The main default can appear twice: default A plus secondaries [A, C] gives
		// [A/icons, A/icons, C/icons].
		String[] list = new String[folders.size()+1];
		list[0] = VRAppFolderManager.getIconFolder();
		
		int index = 0;
		for (VRAppFolder f: folders) {
			list[++index] = VRAppFolderManager.getIconFolder(f);
		}
		
		return list;
	}

	public static String getIconsFileAbsolutePath(String tempName) {
		String iconFolder = VRAppFolderManager.getIconFolder();
		// Null when no main default folder exists, so callers must handle a missing path.
		if ( iconFolder == null ) {
			return null;
		}
		
		return iconFolder + File.separator + tempName;
	}
}
