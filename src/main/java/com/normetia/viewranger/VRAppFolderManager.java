/*
 * Keeps the app's storage folders in a singleton built by a pluggable Factory, and resolves data
 * paths against them. setFolders installs the folder list, picks the main default and main maps
 * folders, moves the default to the front, collects writable non-maps folders as secondary map
 * caches, then tells persistence, licensing, map and icon code to reload. The static path helpers
 * (database, tracks, icons, temp, downloads, map cache) fall back to the main folders when given
 * null. findFiles and findAllFilesOfType walk every registered folder with VRFileTraversal,
 * pruning directories whose path contains CACHE, and findFiles can also search mass storage.
 * getInstance returns null until setFactory has been called.
 */
package com.normetia.viewranger;

import com.normetia.util.VRDebug;
import com.normetia.util.VRFileTraversal;
import com.normetia.util.VRFileTraversalHandler;
import com.normetia.util.VRFileUtils;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.android.overlay.VRAndroidIcons;
import com.normetia.viewranger.android.overlay.VRAndroidObjectPersistenceController;
import com.normetia.viewranger.map.VRLicenseManager;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRObjectPersistenceController;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

public class VRAppFolderManager 
{

	
	/**
	 * Created lazily by getInstance through sFactory; reset clears it so the next call builds a
	 * fresh manager.
	 */
	private static VRAppFolderManager sInstance = null;
	/**
	 * Lock held while sInstance is assigned and while findAllFilesOfType copies the folder list.
	 */
	private static Object sInstanceSync = new Object();
	private static Factory sFactory = null;
	
	/**
	 * All registered folders; after setFolders the main default folder, if any, sits at index 0,
	 * so lookups that stop at the first match prefer it.
	 */
	protected List<VRAppFolder> mFolders = new ArrayList<VRAppFolder>();	

	/**
	 * volatile so the static getters on other threads see the folder chosen by the latest
	 * setFolders; null before that or when no folder is flagged.
	 */
	protected volatile VRAppFolder mMainDefaultFolder = null;
	protected volatile VRAppFolder mMainMapsFolder = null;
	
	/**
	 * Writable folders other than the main maps folder; getAlternativeOnlineMapCacheFolders turns
	 * each into its cache path.
	 */
	protected List<VRAppFolder> mSecondaryOnlineMapCacheFolders = new ArrayList<VRAppFolder>();	
	/**
	 * Returned by getUnusedSDCardPath; createUnusedSDCardFolder returns null while this is null.
	 */
	protected String mUnusedSDCardFolderPath = null;
	

	/**
	 * Supplies the concrete manager; getInstance calls it at most once for each time sInstance is
	 * null.
	 */
	public interface Factory
	{
		VRAppFolderManager getNewInstance();
	}
	
	public static void setFactory(Factory f)
	{
		sFactory = f;
	}
	
	/**
	 * The unsynchronized fast path returns an existing instance; otherwise the class lock
	 * re-checks sInstance so concurrent first callers create only one manager.
	 */
	public static VRAppFolderManager getInstance()
	{
		if (sInstance != null)
			return sInstance;
		
		Factory factory;
		
		synchronized(VRAppFolderManager.class)
		{
			factory = sFactory;
			
			if(sInstance == null && factory != null) 
			{
				synchronized(sInstanceSync) 
				{
					sInstance = factory.getNewInstance();
				}				
			}
		}

		return sInstance;
	}
	
	/**
	 * True once a manager exists and setFolders has found a main default folder.
	 */
	public static boolean initialized() {
		return getMainDefault() != null;
	}
	
	/**
	 * Drops the singleton and rebuilds it through the current factory; with dontImportOldData an
	 * Android persistence controller is told its old data is already imported.
	 */
	public static void reset(boolean dontImportOldData) {
		sInstance = null;
		getInstance();
		if (dontImportOldData) {
			VRObjectPersistenceController pc = VRObjectPersistenceController.getObjectPersistenceController();
			if (pc instanceof VRAndroidObjectPersistenceController) ((VRAndroidObjectPersistenceController)pc).markOldDataAsImported();
		}
	}
	
	protected VRAppFolderManager() {
	}
	
	/**
	 * Null input is ignored and keeps the previous state. The list is kept by reference and
	 * reordered in place, and if several folders claim main default or main maps, the last one
	 * wins. Example: [A, B(default), C(maps)] becomes [B, A, C], and with all writable the
	 * secondary caches are B then A.
	 */
	protected void setFolders(List<VRAppFolder> folders)
	{
		if (folders == null) return;
		mFolders = folders;
    	VRAppFolder mainWritable = null;
    	VRAppFolder mainMaps = null;
		for (VRAppFolder one:folders) {
    		if (one.isMainDefault()) mainWritable = one;
    		if (one.isMainMaps()) mainMaps = one;
    	}
    	mMainDefaultFolder = mainWritable;
    	mMainMapsFolder = mainMaps;
		// Moved first so getExistingFileInAnyFolder and other ordered lookups check the main
		// folder before the rest.
		if (mainWritable != null) {
			//moved to top of list
			folders.remove(mainWritable);
			folders.add(0, mainWritable);
		}
		// Rebuilt from the reordered list, so a writable main default folder comes first among the
		// secondary caches.
		mSecondaryOnlineMapCacheFolders.clear();
		for (VRAppFolder f:folders) {
			if (f != mMainMapsFolder) {
				if (f.isWritable()) mSecondaryOnlineMapCacheFolders.add(f);
			}
		}
    	// Run after the fields are updated, so anything these calls read back from the manager
    	// sees the new folders.
    	VRObjectPersistenceController.clearController();
    	VRLicenseManager.getInstance().refreshKeysOnNextRequest();
    	VRApplication.getApp().getMapController().reloadMaps();
    	VRIcons.reloadImagePathsFromIconFolderNextTime();
	}
	
	
	/**
	 * Compares each folder's uid to id and returns the first match, or null when none matches.
	 */
	public VRAppFolder getMainById(String id) {
		if (mFolders == null) return null;
		for (VRAppFolder f:mFolders) {
			if (f.getUid().equals(id)) return f;
		}
		return null;
	}

	/**
	 * Null when no factory is set or setFolders found no main default folder.
	 */
	public static VRAppFolder getMainDefault() {
		VRAppFolderManager manager = getInstance();
		if (manager == null)
		{
			return null;
		}

		return manager.mMainDefaultFolder;
	}
	
	public static VRAppFolder getMainMaps() {
		VRAppFolderManager manager = getInstance();
		if (manager == null)
		{
			return null;
		}

		return manager.mMainMapsFolder;
	}
	
	/**
	 * The overlay and GPX roots resolve to the main default folder; map-download and online-cache
	 * roots resolve to the main maps folder.
	 */
	public static VRAppFolder getMainOverlay() {
		return getMainDefault();
	}
	
	public static VRAppFolder getMainGPX() {
		return getMainDefault();
	}
	
	public static VRAppFolder getMainMapDownload() {
		return getMainMaps();
	}
	
	public static VRAppFolder getMainOnlineMapCache() {
		return getMainMaps();
	}
	
	/**
	 * A separator is prefixed when missing, so "icons/a.png" and "/icons/a.png" both become
	 * "<folder>/icons/a.png"; the first existing file in list order is returned, null if none.
	 */
	public File getExistingFileInAnyFolder(String relativeFilePath) {
		if (relativeFilePath == null) return null;
		if (!relativeFilePath.startsWith(File.separator)) {
			relativeFilePath = File.separator+relativeFilePath;
		}
		// The field is read once so a concurrent setFolders that replaces the list cannot switch
		// lists mid-loop.
		List<VRAppFolder> f1 = mFolders;
		if (f1 == null) return null;
		for (VRAppFolder f:f1) {
			File check = new File(f.getPath()+relativeFilePath);
			if (check.exists()) return check;
		}
		return null;
	}

	/**
	 * Builds paths the same way as getExistingFileInAnyFolder but returns every candidate,
	 * existing or not, one per folder in list order.
	 */
	public List<String> getPathsForAllFolders(String relativeFilePath) {
		if (relativeFilePath == null) return Collections.emptyList();
		if (!relativeFilePath.startsWith(File.separator)) {
			relativeFilePath = File.separator+relativeFilePath;
		}
		List<VRAppFolder> f1 = mFolders;
		if (f1 == null) return Collections.emptyList();
		List<String> res = new ArrayList<String>();
		for (VRAppFolder f:f1) {
			res.add(f.getPath()+relativeFilePath);
		}
		return res;
	}

	
	/**
	 * Matches by case-insensitive suffix, so "gpx" finds "Route.GPX". A caller's skip list is
	 * changed in place, gaining "CACHE" when absent. Entries are compared against the upper-cased
	 * absolute directory path, so an entry with lower-case letters never matches.
	 */
	public static File[] findAllFilesOfType(String extension, final List<String> foldersToSkip) {
		final Vector<File> files = new Vector<File>();
		final String extMatch = extension.toUpperCase();
		List<String> skipFolders = foldersToSkip;
		if (skipFolders == null) skipFolders = new ArrayList<String>();
		final String cacheFolderName = "cache".toUpperCase();
		if (!skipFolders.contains(cacheFolderName)) {
			skipFolders.add(cacheFolderName);
		}
		final List<String> fFoldersToSkip = skipFolders;
		VRFileTraversal folderTraversal = new VRFileTraversal(new VRFileTraversalHandler() {
			
			public boolean onFileTraversed(File f, int depth, File linkPath) {
				if (f.getName().toUpperCase().endsWith(extMatch)) 
					files.add(f);
				return true;
			}
			
			// The whole absolute path is tested, so an app folder that itself lies under a
			// directory named with cache is rejected too.
			public boolean onDirectoryTraversed(File d, int depth, File linkPath) {
				String upperCaseDir = d.getAbsolutePath().toUpperCase();
				for (String skip:fFoldersToSkip) {
					if (upperCaseDir.contains(skip)) return false;
				}
				return true;
			}
		},true);
		List<VRAppFolder> folders = new ArrayList<VRAppFolder>();
		
		// The folder list is copied under the lock so the walk runs without holding it; with no
		// manager the result is an empty array.
		synchronized(sInstanceSync) {
			if (sInstance != null) {
				folders.addAll(sInstance.mFolders);
			}
		}
		
		
		// An IOException is logged and ends the walk over all remaining folders; files found up to
		// then are still returned.
		try 
		{
			for (VRAppFolder one:folders) {
				folderTraversal.traverse(new File(one.getPath()));	
			}
		} catch (IOException ioe) {
			VRDebug.logError("Error traversing folders in findFiles: "+ioe.toString());
		}
		
		
		File[] out = new File[files.size()];
		return files.toArray(out);
	}
	
	/**
	 * Looks for files named like the last segment of uriOrPath. Matches whose parent path fits the
	 * given parent come first, in traversal order, followed by same-named files elsewhere. Returns
	 * null only for null input, otherwise a possibly empty array.
	 */
	public static File[] findFiles(String uriOrPath, boolean stopWhenFound, boolean checkOldExternalStorage, List<String> foldersToSkip) 
	{
		String uri = uriOrPath;
		
		if(uri == null) 
		{
			return null;
		}
		
		// For a web URL the search name becomes the icon name for that URL plus the text after its
		// last dot, e.g. extension png for a URL ending in pin.png, and mass storage is not
		// searched; a URL with no dot keeps the whole URL as extension.
		if (uri.toLowerCase().startsWith("http")) {
			String uriCopyForSubstringMagic = uri;
			String extension = uriCopyForSubstringMagic.substring(uriCopyForSubstringMagic.lastIndexOf(".")+1);
			uri = VRAndroidIcons.getIconNameForURL(uri)+"."+extension;
			checkOldExternalStorage = false;
		}
		
		// Same skip-list handling as findAllFilesOfType, including appending CACHE to a caller's
		// list.
		List<String> skipFolders = foldersToSkip;
		if (skipFolders == null) skipFolders = new ArrayList<String>();
		final String cacheFolderName = "cache".toUpperCase();
		if (!skipFolders.contains(cacheFolderName)) {
			skipFolders.add(cacheFolderName);
		}

		final Vector<File> rightFiles = new Vector<File>();
		final Vector<File> filesToSort = new Vector<File>();
		
		///path maybe relative or full file path
		// "image.png" or "/root/Folder/image.png"
		
		final String targetFileName;
		// Split on the last separator: "/root/Folder/image.png" gives name "image.png" and parent
		// "/root/Folder/"; a bare "image.png" has no parent, so any file with that name counts as
		// a correct match.
		if (uri.contains(File.separator)) {
			targetFileName = uri.substring(uri.lastIndexOf(File.separator)+1);
		} else {
			targetFileName = uri;
		}
		final String targetParent; 
		if (uri.contains(File.separator)) {
			targetParent = uri.substring(0, uri.lastIndexOf(File.separator)+1);
		} else {
			targetParent = null;
		}
		final boolean stopOnFirstFind = stopWhenFound;
		final List<String> fFoldersToSkip = skipFolders;
		VRFileTraversal folderTraversal = new VRFileTraversal(new VRFileTraversalHandler() {
			public boolean onFileTraversed(File f, int depth, File linkPath) {
				if (f.getName().equals(targetFileName)) {
					if (targetParent != null) {
						String parentDir = f.getParent() + File.separator;
						// A suffix test with trailing separators, so parent "Folder/" accepts
						// ".../Folder/" but also ".../OtherFolder/".
						if (!parentDir.endsWith(targetParent)) {
							filesToSort.add(f);
						} else { //correct path
							rightFiles.add(f);
							// Returning false here is what stopWhenFound relies on; wrong-parent
							// matches always return true.
							if (stopOnFirstFind) return false;
						}
					} else { //correct easy target, relative
						rightFiles.add(f);
						if (stopOnFirstFind) return false;
					}
				}
				return true;
			}
			
			public boolean onDirectoryTraversed(File d, int depth, File linkPath) {
				String dirName = d.getAbsolutePath().toUpperCase();
				for (String skip:fFoldersToSkip) {
					if (dirName.contains(skip)) return false;
				}
				return true;
			}
		},true);
		// With no manager this list is empty, so only the mass-storage search can find anything.
		List<VRAppFolder> folders = new ArrayList<VRAppFolder>();
		if (sInstance != null) {
			folders.addAll(sInstance.mFolders);
		}
		try 
		{
			for (VRAppFolder one:folders) {
				folderTraversal.traverse(new File(one.getPath()));	
			}
		} catch (IOException ioe) {
			VRDebug.logError("Error traversing folders in findFiles: "+ioe.toString());
		}
		
		boolean noFoundYet = rightFiles.isEmpty() && filesToSort.isEmpty();
		// The second walk starts at the mass storage root and runs when requested and either
		// nothing was found yet or all matches are wanted.
		if (checkOldExternalStorage && 
			(noFoundYet || stopOnFirstFind==false)) {
			final List<VRAppFolder> list = folders;
			VRFileTraversal rootTraversal = new VRFileTraversal(new VRFileTraversalHandler() {
				public boolean onFileTraversed(File f, int depth, File linkPath) {
					if (f.getName().equals(targetFileName)) {
						// Every mass-storage hit is added here regardless of parent, so it ranks
						// after app-folder matches with the right parent.
						filesToSort.add(f);
						if (stopOnFirstFind) return false;
					}
					return true;
				}
				
				// Compares both the absolute and the as-given path; this walk ignores
				// foldersToSkip and prunes only paths containing CACHE.
				public boolean onDirectoryTraversed(File d, int depth, File linkPath) {
					// app folders were already searched above
					for (VRAppFolder one:list) {
						String test = one.getPath();
						if (test.equals(d.getAbsolutePath())) return false;
						if (test.equals(d.getPath())) return false;
					}
					boolean ok = !d.getAbsolutePath().toUpperCase().contains("CACHE");
					return ok;
				}
			},true);
			try {
				File massStoreRoot = new File(VRFileUtils.getMassStorageRootPath());
				rootTraversal.traverse(massStoreRoot);
			} catch (IOException ioe) {
				VRDebug.logError("Error traversing folders in findFiles: "+ioe.toString());
			}
		}
		
		// Right-parent matches precede the rest, so a caller taking index 0 gets the best
		// candidate.
		rightFiles.addAll(filesToSort);
		File[] out = new File[rightFiles.size()];
		return rightFiles.toArray(out);
	}
	
	
	/**
	 * A fresh copy, so callers may sort or change it without touching mFolders.
	 */
	public List<VRAppFolder> getAll() {
		List<VRAppFolder> res = new ArrayList<VRAppFolder>();
		List<VRAppFolder> exp = mFolders;
		if (exp != null)
			res.addAll(exp);
		return res;
	}
	
	/**
	 * Physical locations other than 1 and 2 sort between them; ties go to the shorter path.
	 * Example: "/a/b" at location 3 and "/x" at location 2 sort as "/a/b" then "/x".
	 */
	public List<VRAppFolder> getAllSortedForDisplay() {
		List<VRAppFolder> res = getAll();
		Collections.sort(res, new Comparator<VRAppFolder>() {
			public int compare(VRAppFolder arg0, VRAppFolder arg1) {
				// physical location 1 goes first, location 2 goes last
				if (arg0.getPhysicalLocation() != arg1.getPhysicalLocation()) {
					if (arg0.getPhysicalLocation() == 1) return -1;
					if (arg1.getPhysicalLocation() == 1) return 1;
					if (arg0.getPhysicalLocation() == 2) return 1;
					if (arg1.getPhysicalLocation() == 2) return -1;
				}
				int arg0Score = arg0.getPath().length();
				int arg1Score = arg1.getPath().length();
				//short path < long path
				return (arg0Score < arg1Score) ? -1 : ((arg0Score > arg1Score) ? 1 : 0);
			}
		});
		return res;
	}

	
	public static String getUnusedSDCardPath() {
		return getInstance().mUnusedSDCardFolderPath;
	}
	
	/**
	 * Null when no unused path is recorded; otherwise a folder object is built for that path
	 * through VRAppFolder.getFromPath.
	 */
	public static VRAppFolder createUnusedSDCardFolder() {
		String path = getUnusedSDCardPath();
		if (path == null) return null;
		return VRAppFolder.getFromPath(path);
	}
	
	/**
	 * False for an empty folder list, so an unconfigured manager never reports its folders as
	 * present; otherwise true only if every folder path exists.
	 */
	public boolean allFoldersStillExist() {
		List<VRAppFolder> exp = getAll();
		if (exp == null || exp.isEmpty()) return false;
		for (VRAppFolder f:exp) {
			File check = new File(f.getPath());
			if (!check.exists()) return false;
		}
		return true;
	}
	
	
	//
	// Helper functions.
	//
	public static String getDatabaseFile(VRAppFolder mainFolder) throws Exception 
	{
		// A null argument falls back to the main overlay folder; if that is null too this throws
		// instead of returning null as the sibling helpers do.
		if (mainFolder == null) {
			mainFolder = getMainOverlay();
		}
		if (mainFolder == null) throw new Exception("Main folder null");
		return mainFolder.getPath()+File.separator+"ViewrangerObjects.db";
	}
	
	public static String getDatabaseFile() throws Exception
	{
		return getDatabaseFile(getMainOverlay());
	}
	
	public static String getTracksFolder(VRAppFolder mainFolder) {
		if (mainFolder == null) {
			mainFolder = getMainOverlay();
		}
		return mainFolder == null ? null : mainFolder.getPath()+"/Tracks";
	}

	public static String getTracksFolder() {
		return getTracksFolder(getMainOverlay());
	}
	
	public static String getCurrentTrackFileAbsolutePath()
	{
		return getTracksFolder()+File.separator+"track.vrt";
	}
	
	/**
	 * Example: id 7 gives "<tracks folder>/Track7.vrtp".
	 */
	public static String getTrackFileAbsolutePath(int id)
	{
		return getTracksFolder()+File.separator+"Track"+id+".vrtp";
	}
	
	/**
	 * Prefers the folder's old map cache path when it has one, otherwise "<folder>/cache".
	 */
	public static String getOnlineMapCacheFolder(VRAppFolder mainFolder) {
		if (mainFolder == null) {
			mainFolder = getMainOnlineMapCache();
		}
		return mainFolder.getOldMapCacheFolderPath() != null ? mainFolder.getOldMapCacheFolderPath() : 
			   mainFolder.getPath()+"/cache";
	}
	
	public static String getOnlineMapCacheFolder() {
		return getOnlineMapCacheFolder(getMainOnlineMapCache());
	}
	
	/**
	 * Null rather than an empty array when there are no secondary folders; each entry goes through
	 * getOnlineMapCacheFolder, so an old cache path wins.
	 */
	public static String[] getAlternativeOnlineMapCacheFolders()
	{
		List<VRAppFolder> folders = getInstance().mSecondaryOnlineMapCacheFolders;
		if (folders == null || folders.size() == 0) return null;
		String[] f = new String[folders.size()];
		int i=0;
		for (VRAppFolder folder:folders) {
			f[i] = getOnlineMapCacheFolder(folder);
			i++;
		}
		return f;
	}

	/**
	 * Null means the main maps folder; the result is null if there is none.
	 */
	public static String getMapDownloadFolder (VRAppFolder mainFolder) {
		if (mainFolder == null) {
			mainFolder = getMainMapDownload();
		}
		return mainFolder == null ? null : mainFolder.getPath()+"/mapdownloads";
	}

	public static String getMapDownloadFolder() {
		return getMapDownloadFolder(null);
	}

	public static String getTempFolder(VRAppFolder mainFolder) {
		if (mainFolder == null) {
			mainFolder = getMainDefault();
		}
		return mainFolder == null ? null : mainFolder.getPath()+"/temp";
	}

	public static String getTempFolder() {
		return getTempFolder(null);
	}
	
	public static String getIconFolder(VRAppFolder mainFolder) {
		if (mainFolder == null) {
			mainFolder = getMainOverlay();
		}
		return mainFolder == null ? null : mainFolder.getPath()+"/icons";
	}

	public static String getIconFolder() {
		return getIconFolder(null);
	}

	/**
	 * Relative form for getExistingFileInAnyFolder, which adds each folder root in front;
	 * "pin.png" becomes "/icons/pin.png" where the separator is "/".
	 */
	public static String getIconsFileRelativePath(String iconImageName) {
		return "/icons"+File.separator+iconImageName;
	}

	/**
	 * Null when no main overlay folder exists.
	 */
	public static String getIconsFileAbsolutePath(String iconImageName) {
		String f = getIconFolder();
		return f == null ? null : f+File.separator+iconImageName;
	}
}
