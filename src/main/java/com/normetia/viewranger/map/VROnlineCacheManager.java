package com.normetia.viewranger.map;

import android.content.Context;
import android.content.SharedPreferences;

import com.normetia.util.V;
import com.normetia.util.VRDebug;
import com.normetia.util.VRFileTraversal;
import com.normetia.util.VRFileTraversalHandler;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.SavedOnlineMaps;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.utils.DebugUtils;
import com.normetia.viewranger.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class VROnlineCacheManager extends Thread {

	private long my_cache_size;
	/** The maximum age (days) */
	private int my_age;
	private int my_state;
	/** Keeps track of how many unprotected tiles (don't belong to saved maps) are in the local cache
	 *  of the selected online layer (we only ever have one). */
	private AtomicLong my_layer_unprotected_tiles = new AtomicLong();

	private OnlineLayerTileCountPolicy tileCountPolicy = new OnlineLayerTileCountPolicy();

	private static final int S_STATE_IDLE = 0;
	private static final int S_STATE_SIZE = 1;
	private static final int S_STATE_MAX_SIZE = 2;
	private static final int S_STATE_MAX_AGE = 3;
	private static final int S_STATE_MAX_COUNT = 4;
	private static final int S_STATE_REMOVE_MISSING_MAPS = 5;
	private final String mCacheDirs[];

	private boolean mRunning = false;
	private final Object mSyncronize = new Object();
	private final Object mWait = new Object();
	private boolean mCancel = false;
	public static boolean dontDeleteAnythingBecauseOfSavedRegionProblem = false;
	private PublishSubject<Void> mFileAddedSubject = PublishSubject.create();
	private boolean didRunPruningMissingMaps = false;

	private HashMap<Integer,Boolean> mMapsExists = null;

	public VROnlineCacheManager(SOMREditor somrEditor) {

		// Index 0 is the primary cache folder. The size scan and the missing-map cleanup only look
		// at it, while the pruning passes walk all folders.
		String baseDir = VRAppFolderManager.getOnlineMapCacheFolder();

		String [] alternative = VRAppFolderManager.getAlternativeOnlineMapCacheFolders();
		if( alternative!=null && alternative.length>0){
			mCacheDirs = new String [alternative.length+1];
			mCacheDirs[0] = baseDir;
			for( int i=0; i<alternative.length; i++)
				mCacheDirs[i+1] = alternative[i];
		}else{
			mCacheDirs = new String [1];
			mCacheDirs[0] = baseDir;
		}

		// -1 means the size is unknown. The idle state then starts a scan before anything can be
		// pruned.
		my_cache_size = -1;
		mRunning = false;

		mFileAddedSubject.debounce(15000, TimeUnit.MILLISECONDS).subscribe(new Action1<Void>() {
			@Override
			public void call(Void aVoid) {
				cacheSizeChanged();
			}
		});
	}

	/** @return Target cache size in MB, lowered so that it stays at least 5 MB below the size
	 * of the external storage, but never below 1. */
	public int getCurrentTargetCacheSize(){
		int target_size = UserSettings.getInstance().getOnlineMapCacheSize();
		int free_space = FileUtils.getTotalSizeOfExternalStorage();
		// Worked example: a setting of 200 with 150 MB of storage gives 145, and storage of 3
		// gives -2, which is raised to 1. A negative storage size leaves the setting unchanged.
		if( free_space>=0 && free_space-target_size<5 ) target_size = free_space-5;
		if( target_size<1 ) target_size = 1;
		return target_size;
	}

	public static class OldestFile {
		File file = null;
		int zoomLevel = 0;
		int layerId = 0;
		public long time = 0;

		void set( File _file, int _zoomLevel, int _layerId ){
			file = _file;
			zoomLevel = _zoomLevel;
			layerId = _layerId;
		}
	}

	/**
	 * This handler keeps track of the oldest files or the least recent used files
	 */
	private abstract class MyFileTraversalHandler implements VRFileTraversalHandler {

		/**
		 * Maximum number of oldest elements it must search for
		 */
		long numMaxElementList = 0;
		/**
		 * Sorted list of oldest files with size, maximum size
		 * numMaxElementList
		 */
		TreeSet<OldestFile> oldestList;
		/**
		 * Compare two files: if <0 then this file is older than rhs. If 0,
		 * then the files are of the same age. 1, then this file is more
		 * recent than rhs
		 */
		Comparator<OldestFile> oldestFileComparator = new Comparator<OldestFile>() {
			@Override
			public int compare(OldestFile lhs, OldestFile rhs) {
				if (lhs.time < rhs.time) {
					return -1;
				}
				if (lhs.time > rhs.time) {
					return 1;
				}
				// Equal times fall back to the path because a TreeSet treats compare() == 0 as a
				// duplicate and would drop a second file with the same timestamp.
				return lhs.file.getAbsolutePath().compareTo(rhs.file.getAbsolutePath());
			}
		};
		int currentSource = -1;
		int currentZoomLayer = 0;
		int currentX = 0; // tile x
		HashMap<SavedOnlineMapInfo,List<SavedOnlineMapInfo.Selection>> savedRegions = null;

		/** Create a new file traversing handler in order to get the oldest file */
		public MyFileTraversalHandler(long _numMaxElementList) {
			numMaxElementList = _numMaxElementList;
			oldestList = new TreeSet<OldestFile>(oldestFileComparator);
		}

		/**
		 * Set the current source (layer) id. Will also trigger parsing of saved regions.
		 */
		private void setCurrentSource(int newSource){
			if( newSource!=-1 )
				updateProtectedSelections(newSource);
			else
				savedRegions = null;

			currentSource = newSource;
		}

		/**
		 * Read saved regions again and update parsed map of regions and
		 * selections. This needs to happen whenever we descend into a new
		 * layer.
		 * @param newSource
		 */
		private void updateProtectedSelections(int newSource) {
			List<SavedOnlineMapInfo> regions = SavedOnlineMaps.getInstance().getAllSavedOnlineMapsForOnlineMap(newSource).toBlocking().firstOrDefault( null);
			if( regions!=null ){
				HashMap<SavedOnlineMapInfo, List<SavedOnlineMapInfo.Selection>> map = new HashMap<SavedOnlineMapInfo, List<SavedOnlineMapInfo.Selection>>();

				for( SavedOnlineMapInfo region : regions ){
					map.put( region, region.getSelections() );
				}

				this.savedRegions = map;
			}else{
				this.savedRegions = null;
			}
		}

		@Override
		public boolean onDirectoryTraversed(File directory, int depth, File root) {
			if (depth == 1) {
				int newSource = -1;
				try {
					newSource = Integer.parseInt(directory.getName());
					setCurrentSource( newSource );
				} catch (Exception e) {
					setCurrentSource( -1 );
					// A top-level folder with a non-numeric name is not a layer, and returning
					// false keeps the traversal out of it.
					return false;
				}
			} else if (depth == 2) {
				try {
					//to get the level
					currentZoomLayer = Integer.parseInt(directory.getName());
				} catch (NumberFormatException e) {
					currentZoomLayer = -1;
				}
			} else if (depth == 3) {
				try {
					//to get the x value
					currentX = Integer.parseInt(directory.getName());
				} catch (NumberFormatException e) {
					// A currentX of -1 makes the pruning passes treat every tile below this folder
					// as unprotected.
					currentX = -1;
				}
			}
			synchronized (mSyncronize) {
				if (mCancel) {
					return false;
				}
			}
			return true;
		}

		boolean isTileInOnlineMapSelection(int tileY,boolean _force ) {
			if( !_force && isMapGone(currentSource, false) ){
				// don't keep used files if the server is not used anymore!
				// (speed & space optimization)
				return false;
			}
			// not inside a layer folder
			if( currentSource==-1 )
				return false;

			// don't care what selections we have, if there are no saved maps
			if (savedRegions == null) {
				// When the saved maps for the layer could not be read, every tile in the layer
				// folder is treated as protected. An empty list of saved maps protects nothing
				// instead.
				return true;
			}

			boolean in_region = false;
			for( Map.Entry<SavedOnlineMapInfo, List<SavedOnlineMapInfo.Selection>> entry : savedRegions.entrySet() ){

				// A saved map only protects tiles within its step range, inclusive at both ends.
				if( currentZoomLayer <= entry.getKey().getMaxStep() && currentZoomLayer >= entry.getKey().getMinStep() ){
					for( SavedOnlineMapInfo.Selection selRegion : entry.getValue() ){
						if( selRegion.containsXY(currentX, tileY, currentZoomLayer) ){
							in_region = true;
							break;
						}
					}
				}

				if( in_region ) break;
			}

			if( !in_region ){
				return false;
			}
			return true;
		}
	}

	@Override
	public void start() {
		VRDebug.logDebug(7,"starting worker thread");
		// Set before the thread starts so run() enters its loop.
		mRunning = true;
		super.start();
	}
	@Override
	public void run() {

		int new_state = my_state;

		while (mRunning ) {
			synchronized (mSyncronize) {
				// A cancel means another thread, through pruneByAge, has put its own state into
				// my_state, and that state wins over the one this loop computed. Otherwise the
				// computed state is published, so cacheSizeChanged can see whether the thread is
				// idle.
				if (mCancel)
					new_state = my_state;
				else
					my_state = new_state;
				mCancel = false;
			}
			if (V.logging())
				VRDebug.logDebug(7, "run(): running with state: " + new_state);

			switch (new_state) {
			case S_STATE_IDLE:
				// Waiting is only done once the size is known or deleting is switched off. An
				// unknown size (-1) first leads to a full size scan.
				if( my_cache_size >= 0 || dontDeleteAnythingBecauseOfSavedRegionProblem ){
					synchronized (mSyncronize) {
						synchronized (mWait) {
							try {
								// Both the check and the wait happen while holding mWait.
								// pruneByAge and cacheSizeChanged take the same lock to set
								// my_state and notify, so a state set before this point is seen
								// here, and no notify can fall between the check and the wait.
								if( my_state == S_STATE_IDLE ){ // cool, seems there is no async cache size update pending...
									mWait.wait();
								}
								new_state = my_state;
								if (V.logging())
									VRDebug.logDebug(7, "run(): finished waiting, new state: " + new_state);
							} catch (InterruptedException e) {
							}
						}
					}
				}else{
					new_state = S_STATE_SIZE;
					my_cache_size = 0;
				}
				break;
			case S_STATE_SIZE:
				DebugUtils.showCacheManagerDebugToast("CacheManager: calculating cache size...");

				// before thinking about clearing the cache, we don't know how full it is.
				// so let's do it now.
				if (V.logging())
					VRDebug.logDebug(7, "CACHE -> Calculating cache size...");

				// recalculate this in every step
				my_cache_size = 0;

				final AtomicLong newUnprotectedPolicyCount = new AtomicLong();

				VRFileTraversal fileTraversal = new VRFileTraversal(new MyFileTraversalHandler(0) {

					@Override
					public boolean onDirectoryTraversed(File directory, int depth, File root) {
						boolean continueProcessing = super.onDirectoryTraversed(directory, depth, root);
						if (directory.getParentFile().equals(root)) {
							if (isMapGone(currentSource, true)) {
								// don't keep used files if the server is not used anymore!
								// (speed & space optimization)
								return false;
							}
						}
						return continueProcessing;
					}

					public boolean onFileTraversed( File file, int currentLevel, File root ) {

						if( file.isDirectory() ){
							return true;
						}
						if( currentSource==-1 ){
							// this can only be in the case that the file is a direct child of the cache dir (cannot its a map source)
							return true;
						}
						
						int tileY=0;
						try {
							tileY = Integer.parseInt(file.getName());
						} catch (NumberFormatException e) {
						}
						
						// A file whose name isn't a number keeps tileY at 0. Like any tile in row
						// 0 or column 0, it always counts toward the size.
						if( currentX == 0 || tileY == 0 || !isTileInOnlineMapSelection( tileY, true) ){
							// only tiles outside saved regions count towards the size and the tile count policy
							if( tileCountPolicy.shouldCountTile(currentSource,currentZoomLayer) )
								newUnprotectedPolicyCount.incrementAndGet();

							my_cache_size += file.length();
						}

						synchronized (mSyncronize) {
							if (mCancel) {
								return false;
							}
						}
						return true;
					}
				}, true);

				try {
					if( mCacheDirs != null && mCacheDirs.length > 0) {
						File cacheDir = new File(mCacheDirs[0]);
						fileTraversal.traverse(cacheDir);
					}
				} catch (IOException e) {
					VRDebug.logError(7, "Error traversing Viewranger cache: " + e.toString());
				}


				if (V.logging())
					VRDebug.logDebug(7, "CACHE -> Calculated cache size: " + (my_cache_size / 1000000) + "MB.");

				DebugUtils.showCacheManagerDebugToast("CacheManager: current cache size: " + (my_cache_size / 1000000) + "MB");
				my_layer_unprotected_tiles.set(newUnprotectedPolicyCount.get());

                if (!mCancel) {
                    new_state = chooseNewState();
                } else {
                    // A cancelled scan leaves a partial total. Setting -1 marks the size as
                    // unknown, so chooseNewState asks for a full recount later.
                    my_cache_size = -1;
                }

				break;
			case S_STATE_MAX_SIZE:
			{
				if (V.logging())
					VRDebug.logDebug(7, "pruning cache because of overall size...");
				// mMapsExists is reset at the start of each pass, so the online map list is read
				// afresh.
				mMapsExists = null;
				int numFilesToDelete = estimateNumberOfFilesToDelete();
				// Worked example: 120 MB cached against a 100 MB target is 20,000,000 bytes over,
				// about 2000 files, so the queue is capped at 1000. Any excess left is handled by
				// the next pass, which chooseNewState starts while the size is still too large.
				int queue = Math.min(1000, numFilesToDelete + 50);
				DebugUtils.showCacheManagerDebugToast("CacheManager: delete based on cache size... (estimation: "+numFilesToDelete+" files to delete) queue: " + queue);
				MyFileTraversalHandler fileTraversalHandler = new MyFileTraversalHandler(queue) {
					// Files modified within the last ten minutes are never candidates.
					long minimumTime = (System.currentTimeMillis() - 1000 * 60 * 10);
					@Override
					public boolean onDirectoryTraversed(File directory, int depth, File root) {
						boolean continueProcessing = super.onDirectoryTraversed(directory, depth, root);
						if (directory.getParentFile().equals(root)) {
							if (isMapGone(currentSource, true)) {
								// don't keep used files if the server is not used anymore!
								// (speed & space optimization)
								return false;
							}
						}
						return continueProcessing;
					}

					public boolean onFileTraversed( File file, int currentLevel, File root ) {
						if( file.isDirectory() ) return true;
						int tileY = -1;
						try {
							tileY = Integer.parseInt(file.getName());
						} catch (NumberFormatException e) {
						}

						boolean tileInOnlineMapSelection = isTileInOnlineMapSelection( tileY, true);

						boolean inProtectedArea = currentX != -1 && tileY != -1 &&  tileInOnlineMapSelection;

						// only add to oldest list if it is not in a protected area
						if(!inProtectedArea){

							if( file.lastModified() < minimumTime ){
							
							OldestFile oldest = new OldestFile();

							//keeps track of the oldest files
							long time = file.lastModified();
							oldest.time = time;

							oldest.set(file, currentZoomLayer, currentSource);
							oldestList.add(oldest);

							}
						}

						if( !oldestList.isEmpty() && oldestList.size() > numMaxElementList){
							// The set is sorted oldest first, so removing last() drops the newest
							// candidate and keeps only the numMaxElementList oldest files seen so
							// far.
							OldestFile oldestFile = oldestList.last();
							oldestList.remove(oldestFile);
						}

						synchronized (mSyncronize) {
							if (mCancel) {
	                            return false;
	                        }
						}

						return true;
					}
				};
				fileTraversal = new VRFileTraversal(fileTraversalHandler, true);

				String[] viewRangerDirs = mCacheDirs;
				for (String mCacheDir : viewRangerDirs) {
					File cacheDir = new File(mCacheDir);
					try {
						fileTraversal.traverse(cacheDir);
					} catch (IOException e) {
						VRDebug.logError(7, "Error traversing Viewranger cache: " + e.toString());
					}
				}

                if (!mCancel && !dontDeleteAnythingBecauseOfSavedRegionProblem) {
					//delete the oldest or least recent used
	                if( !fileTraversalHandler.oldestList.isEmpty() ){
	                	int deletedCount = 0;
	                	for( OldestFile oldestFile : fileTraversalHandler.oldestList ){
	                		my_cache_size -= oldestFile.file.length();
	                		oldestFile.file.delete();
	                		deletedCount++;
	                		// Candidates come from every layer, so the unprotected tile count only
	                		// drops for tiles the count policy tracks.
	                		if( tileCountPolicy.shouldCountTile(oldestFile.layerId, oldestFile.zoomLevel) ){
	                			my_layer_unprotected_tiles.addAndGet(-1);
	                		}
	                	}

						if (V.logging())
							VRDebug.logDebug(7, "CACHE -> Current Size: " + (my_cache_size / 1000000) + "  Target: " + getCurrentTargetCacheSize()+
									" unprotected_tiles: "+ my_layer_unprotected_tiles);
						
						DebugUtils.showCacheManagerDebugToast("CacheManager: Number of deleted files (delete by cache size): "+deletedCount);
	                    new_state = chooseNewState();
	                }else{
	                	new_state = S_STATE_IDLE;
	                }
				} else if (!mCancel) {
					new_state = S_STATE_IDLE;
				}
				
				if( V.logging() )
					VRDebug.logDebug(7, "finished pruning cache because of overall size" );
				break;
			}
			case S_STATE_MAX_AGE:
			{
				mMapsExists = null;

				final long my_now_time = System.currentTimeMillis();

				//deletes the files that are older than the maximum age
				fileTraversal = new VRFileTraversal(new MyFileTraversalHandler(0) {

					@Override
					public boolean onFileTraversed(File file, int currentLevel, File root ) {

						int tileX=-1;
						try {
							tileX = Integer.parseInt(file.getName());
						} catch (NumberFormatException e) {
						}
						boolean inProtectedArea = currentX != -1 && tileX != -1 && isTileInOnlineMapSelection( tileX,true );

						// Age is counted in whole days by integer division. A file 47 hours old
						// has age 1, so an age limit of 0 removes every unprotected file.
						int age = (int)((my_now_time - file.lastModified()) / (1000 * 60 * 60 * 24));

						//deletes the file if the age is higher than the maximum
						if( !inProtectedArea && age >= my_age) {
							file.delete();
						}

						synchronized (mSyncronize) {
							if (mCancel) {
	                            return false;
	                        }
						}

						return true;
					}
				}, true);

				String[] viewRangerDirs = mCacheDirs;
				for (String mCacheDir : viewRangerDirs) {
					File cacheDir = new File(mCacheDir);
					try {
						fileTraversal.traverse(cacheDir);
					} catch (IOException e) {
						VRDebug.logError(7, "Error traversing Viewranger cache: " + e.toString());
					}
				}

                if (!mCancel) {
                    // After an age pass the thread goes idle, and my_cache_size is left as it was.
                    new_state = S_STATE_IDLE;
                }
			}
				break;
			case S_STATE_MAX_COUNT:
			{
				mMapsExists = null;
				DebugUtils.showCacheManagerDebugToast("CacheManager: delete based on file count...");
				if( V.logging() )
					VRDebug.logDebug(7, "pruning cache because of tile count: "+my_layer_unprotected_tiles.get());

				// we will at least delete over the maximum, but if that is only a small number we will make it some percentage of the maximum
				long queue = Math.max( tileCountPolicy.numTilesOverMaximum( my_layer_unprotected_tiles.get()), tileCountPolicy.tileCountMaximum/20 );

				final AtomicLong count = new AtomicLong();
				MyFileTraversalHandler fileTraversalHandler = new MyFileTraversalHandler( Math.min(queue, 1000) ) {
					// candidates are all files modified before one second from now
					long minimumTime = (System.currentTimeMillis() + 1000);

					@Override
					public boolean onDirectoryTraversed(File directory, int depth, File root) {
						boolean continueProcessing = super.onDirectoryTraversed(directory, depth, root);
						if (directory.getParentFile().equals(root)) {
							if (isMapGone(currentSource, true)) {
								// don't keep used files if the server is not used anymore!
								// (speed & space optimization)
								return false;
							}
						}
						return continueProcessing;
					}

					public boolean onFileTraversed(
							File file, int currentLevel, File root ){
						if( file.isDirectory() )
							return true;
						if( currentSource!=tileCountPolicy.layerId )
							return false; // actually shouldn't happen but cheap thread insurance is always cool.

						int tileY=-1;
						try {
							tileY = Integer.parseInt(file.getName());
						} catch (NumberFormatException e) {
						}

						boolean tileInOnlineMapSelection = isTileInOnlineMapSelection(tileY,true);
						boolean inProtectedArea = currentX != -1 && tileY != -1 &&  tileInOnlineMapSelection;

						if( !inProtectedArea ){

							if( tileCountPolicy.shouldCountTile(currentSource,currentZoomLayer) ){
								count.addAndGet(1);
								// only add to oldest list if it is not in a protected area
								long time = file.lastModified();
								if( time<minimumTime ){
									OldestFile oldest = new OldestFile();
									oldest.time = time;
									oldest.set( file, currentZoomLayer, currentSource);
									oldestList.add(oldest);
								}
							}
						}

						if( oldestList.size()>numMaxElementList && !oldestList.isEmpty() ){
							OldestFile oldestFile = oldestList.last();
							oldestList.remove( oldestFile);
						}

						synchronized (mSyncronize) {
							if (mCancel) {
								return false;
							}
						}

						return true;
					}
				};

				boolean doCheckNow = tileCountPolicy.getEnforceCounting();

				boolean prune = tileCountPolicy.shouldPrune( my_layer_unprotected_tiles.get() ) && queue>0;
				if( doCheckNow || prune ){
					// Cleared before traversing, so a recount requested by layerChanged happens
					// once.
					tileCountPolicy.enforceCounting(false);
					fileTraversal = new VRFileTraversal( fileTraversalHandler, true);
					final int srcId = tileCountPolicy.layerId;

					for ( String mCacheDir : mCacheDirs) {
						String myCurrentlyTraversedDir = mCacheDir + File.separator + String.valueOf( srcId );
						try {
							
							// The traversal starts inside the layer folder rather than at the
							// cache root, so the source and its saved regions are set here
							// explicitly.
							fileTraversalHandler.setCurrentSource(srcId);
							fileTraversal.traverse(new File(myCurrentlyTraversedDir));
						} catch ( Exception e) {
							VRDebug.logError(7, "Error traversing Viewranger cache: " + e.toString());
						}
					}
					// Replaces the running counter with a fresh count of this layer's unprotected,
					// policy-counted tiles. This only happens when a traversal ran.
					my_layer_unprotected_tiles.set(count.get());
				}
				
				// Starts the one-minute pause in shouldPrune, so chooseNewState does not return
				// straight to this state.
				if( prune )
					tileCountPolicy.hasJustPruned();

				int deletedCount = 0;
                if (!mCancel && !dontDeleteAnythingBecauseOfSavedRegionProblem) {
					if(!fileTraversalHandler.oldestList.isEmpty() && prune ){
						// This is recomputed from the count the traversal just refreshed. For
						// example, a maximum of 10000 and 10100 counted tiles give max(100, 500) =
						// 500 deletions.
						long deleteQuota = Math.max( tileCountPolicy.numTilesOverMaximum( my_layer_unprotected_tiles.get()), tileCountPolicy.tileCountMaximum/20 );
						Iterator<OldestFile> itodelete = fileTraversalHandler.oldestList.iterator();
						while( itodelete.hasNext() && deletedCount<deleteQuota ){
							OldestFile oldestFile = itodelete.next();
							my_cache_size -= oldestFile.file.length();
							deletedCount++;
							oldestFile.file.delete();
							// Only tiles the policy counts were put into the list, so each
							// deletion lowers the count unconditionally.
							my_layer_unprotected_tiles.addAndGet(-1);
						}
					}
					
					DebugUtils.showCacheManagerDebugToast("CacheManager: Number of deleted files (delete by file count): "+deletedCount);
					if (V.logging())
						VRDebug.logDebug(7, "pruning cache because of tile count: number of files deleted: "+deletedCount);
                    new_state = chooseNewState();
                }else{
                	new_state = S_STATE_IDLE;
                }

				if( V.logging() )
					VRDebug.logDebug(7,"finished pruning cache because of tile count...");
				break;
			}
			case S_STATE_REMOVE_MISSING_MAPS: {
				// Set first, so this state runs at most once for the life of the thread, even when
				// it ends early.
				didRunPruningMissingMaps = true;
				long waitBeforeDelFinal = Math.max(0, System.currentTimeMillis() - AppSettings.getInstance().getUpdatedGetOptionsDetailTimestamp()) + 1000*60*60*24*10; // wait 10 days
				mMapsExists = null;

				// remove tiles from empty sources. this will only touch the root folder of the cache
				if( mCacheDirs!=null && mCacheDirs.length>0 ){
					File cacheDir = new File(mCacheDirs[0]);
					File[] files = cacheDir.listFiles();
					if( files!=null ){
						SharedPreferences prefs = VRApplication.getAppContext().getSharedPreferences("cacheTimers", Context.MODE_PRIVATE);
						boolean foundMissingMap = false;
						for( File file : files ){
							int sourceId = -1;
							try {
								sourceId = Integer.parseInt(file.getName());
							} catch (NumberFormatException ignored) {
							}

							try {
								//check if the folder has a source
								String prefKey = "deleteMissingMap-" + file.getName();
								long timeAppeared = prefs.getLong(prefKey, -1);
								// isMapGone is called with false here, so an empty or too short
								// map list never marks a folder as gone and no folder gets a
								// timer. Folders with non-numeric names (sourceId -1) always count
								// as missing.
								if ( (sourceId==-1 || isMapGone(sourceId, false) ) ) {
									if (timeAppeared == -1) {
										// first time we saw a map source that had folders but wasn't otherwise
										// know to the app, so let's mark down when
										// we first saw it so we can later remove it
										// but only if the app continues to not know it
										// for 10 days after the saved map update.
										prefs.edit().putLong(prefKey, System.currentTimeMillis()).apply();
									}else{ // it has been here for some time
										// The folder is only deleted after it has stayed unknown
										// longer than waitBeforeDelFinal. Its timer is removed
										// before the delete.
										if( System.currentTimeMillis()-timeAppeared>waitBeforeDelFinal ){
											prefs.edit()
													.remove(prefKey)
													.commit();

											FileUtils.deleteRecursive(file, 20);

											SavedOnlineMaps.getInstance().markAllRegionsOfOnlineMapAsIncomplete(sourceId);
										}
									}
									foundMissingMap = true;
								} else {
									// A folder whose map is known again loses its timer, so a
									// later disappearance starts a fresh wait.
									if( timeAppeared != -1 ){
										prefs.edit().remove(prefKey).apply();
									}
								}
							} catch (NumberFormatException e) {
							}
						}
						if( !foundMissingMap ){
							// no missing maps left, drop all timers
							prefs.edit().clear().apply();
						}
					}
				}

			}
			new_state = chooseNewState();
			break;
			default:
				new_state = S_STATE_IDLE;
				break;
			}

		}

	}

	private boolean isMapGone(int sourceId, boolean onErrorReturnGarbage) {

		HashMap<Integer,Boolean> map = getMapExistsMap();
		// With no map list, or fewer than four maps, the caller's fallback is returned instead of
		// a lookup. The cache scans pass true; the missing-map cleanup passes false.
		if( map==null || map.isEmpty() )
			return onErrorReturnGarbage;


		// check if the map provider with this id is actually available
		if( map.size()<4 ) // if we get mad early results, just about any number should be better...
			return onErrorReturnGarbage;

		Boolean exists = map.get(sourceId);

		return exists==null || exists==false;
	}

	private HashMap<Integer,Boolean> getMapExistsMap() {
		if( mMapsExists!=null ) return mMapsExists;

		// Blocks until the first emission. A null result is kept as an empty map, which isMapGone
		// treats as unreliable.
		Collection<OnlineMapInfo> onlineMaps = OnlineMaps.getOnlineMaps().toBlocking().firstOrDefault( null );
		if( onlineMaps==null ){
			mMapsExists = new HashMap<Integer, Boolean>();
			return mMapsExists;
		}

		mMapsExists = new HashMap<Integer, Boolean>();

		for( OnlineMapInfo map : onlineMaps ){
			mMapsExists.put( map.getIdAsInt(), true );
		}

		return mMapsExists;
	}
	/**
	 * Will start pruning all unprotected tiles that are at least the given number of days old. Notice that the policy
	 * number of tiles is not affected.
	 * @param _age_in_days
	 */
	public void pruneByAge( int _age_in_days ){
		synchronized (mWait) {
			my_age = _age_in_days;
			mCancel = true;
			my_state = S_STATE_MAX_AGE;
			mWait.notify();
		}
	}
	
	/**
	 * Must account for a newly added tile. This will notify the cache manager thread to
	 * respect the new cache size.
	 * @param layerId layer id of the tile
	 * @param zoomlevel zoom level of the added tile
	 * @param addSize size of added file in bytes
	 */
	public void fileAdded( int layerId, int zoomlevel, int addSize ) {
		// While the size is unknown, the new file is not added, since the next full scan includes
		// it.
		if (my_cache_size >= 0 ){
			my_cache_size += addSize;
		}

		boolean shouldCountTile = tileCountPolicy.shouldCountTile(layerId, zoomlevel);
		if (V.logging())
			VRDebug.logDebug(7, "CACHE -> File Added (size). Cache Size = "+my_cache_size+" "+layerId+" "+zoomlevel + "; count by policy: "+shouldCountTile+"; unprotected count: "+my_layer_unprotected_tiles);
		
		if (shouldCountTile ) {
			my_layer_unprotected_tiles.incrementAndGet();
		}

		// cacheSizeChanged() runs once no file was added for 15 seconds
		mFileAddedSubject.onNext(null);
	}

	private int chooseNewState() {
		if (dontDeleteAnythingBecauseOfSavedRegionProblem) {
			return S_STATE_IDLE;//0
		} else if (my_cache_size < 0) {
			my_cache_size = 0;
			return S_STATE_SIZE; // recalculate size
		} else if ( tileCountPolicy.shouldPrune( my_layer_unprotected_tiles.get() ) ) {
			return S_STATE_MAX_COUNT;
		} else if ( needSizePruning()) {
			return S_STATE_MAX_SIZE;
		} else if( !didRunPruningMissingMaps ){
			return S_STATE_REMOVE_MISSING_MAPS;
		} else {
			return S_STATE_IDLE;//0
		}
	}

	private boolean needSizePruning(){
		// Compared in units of 1,000,000 bytes, the same unit as the target.
		return ((double)my_cache_size / 1000000) > getCurrentTargetCacheSize();
	}

	private int estimateNumberOfFilesToDelete(){
		long targetCacheSize = getCurrentTargetCacheSize() * 1000000L;
		long delta = my_cache_size - targetCacheSize;
		// Worked example: 103.5 MB cached against a 100 MB target is 3,500,000 bytes over,
		// estimated as 350 tiles. Sizes here use 1 MB = 1,000,000 bytes.
		if( delta<=0 ) return 0;

		double numTiles = delta;
		numTiles /= 10*1000; // assumed average tile size of 10 KB

		return (int)Math.ceil( numTiles );
	}

	/** If the worker thread is idle, lets it switch to whatever state the current cache size and tile count require. */
	public void cacheSizeChanged(){
		int newState = 0;
		// my_state is read without a lock. Only an idle thread is redirected; a busy one picks its
		// next state itself.
		if (my_state == S_STATE_IDLE) {
			newState = chooseNewState();
		}
		if (newState != 0) {
			VRDebug.logDebug(7, "cacheSizeChanged(): new non-idle state: " + newState);
			synchronized (mWait) {
				my_state = newState;
				mWait.notify();
			}
		}
	}

	private void pruneByTileCountIfPossible() {
		int newState = 0;
		if (my_state == S_STATE_IDLE) {
			newState = S_STATE_MAX_COUNT;
		}
		if (newState != 0) {
			synchronized (mWait) {
				my_state = newState;
				mWait.notify();
			}
		}
	}

	public void layerChanged( OnlineMapInfo layer ){

		// A null layer matches a cleared policy (layerId 0), so switching between layers that have
		// no policy does nothing.
		if( ( layer==null && tileCountPolicy.layerId==0 )
				|| (layer!=null && tileCountPolicy.layerId ==layer.getIdAsInt()) )
			return;

			// The count belongs to the previous layer. It is rebuilt by the forced count pass.
			my_layer_unprotected_tiles.set(0);

			if( layer!=null && layer.getMaxUnprotectedCacheCount()!=null && layer.getMaxUnprotectedCacheCount().intValue()>0){
				// this one counts
				tileCountPolicy.layerId = layer.getIdAsInt();
				tileCountPolicy.tileCountMaximum = layer.getMaxUnprotectedCacheCount().intValue();

				tileCountPolicy.zoomLevelFrom  = layer.getCountRangeZoomMin();
				tileCountPolicy.zoomLevelTo = layer.getCountRangeZoomMax();
			}else{
				tileCountPolicy.clear();
			}

			if( tileCountPolicy.isActive() ){
			// important to enforce counting again, because this can happen
			// before the app has even started fully up
			tileCountPolicy.enforceCounting(true);

			// Only takes effect if the thread is idle. Otherwise the forced count waits for the
			// next MAX_COUNT pass.
			pruneByTileCountIfPossible();
		}
	}

	public static class OnlineLayerTileCountPolicy{
		int layerId = 0;
		long tileCountMaximum = 0;
		int zoomLevelFrom = 0;
		int zoomLevelTo=0;

		boolean enforceCounting=false;
		long recentPurgeTime = 0;

		public boolean shouldCountTile( int layerId, int zoomLevel ) {
			// A zoom range of 0..0 means every zoom level counts. Otherwise the range is inclusive
			// at both ends.
			return isActive() &&
					layerId==this.layerId &&
					((zoomLevelFrom==zoomLevelTo && zoomLevelFrom==0) || /* no zoom range set */
					(zoomLevel>=zoomLevelFrom && zoomLevel<=zoomLevelTo) );
		}

		public void clear() {
			zoomLevelFrom = 0;
			zoomLevelTo = 0;
			layerId = 0;
			tileCountMaximum = 0;
			recentPurgeTime = 0;
			enforceCounting = false;
		}

		public void enforceCounting( boolean enforce ){
			enforceCounting = enforce;
		}
		public boolean getEnforceCounting( ){
			return enforceCounting ;
		}


		public boolean isActive(){
			return layerId>0 && tileCountMaximum>0;
		}

		private boolean shouldPrune(long unprotectedCount) {
			if( !isActive() )
				return false;
			// we don't want to do too many frequent checks....
			if( (System.currentTimeMillis()-recentPurgeTime) < 1000*60 ){
				if (V.logging())
					VRDebug.logDebug(7,"shouldPrune(): don't because less than one minute ago another pruning happened");
				// The pause also holds when the count is far over the maximum.
				return false;
			}
			return unprotectedCount > tileCountMaximum;
		}

		public void hasJustPruned() {
			recentPurgeTime = System.currentTimeMillis();
		}

		/** @return how many tiles our local cache needs to get rid of. */
		private long numTilesOverMaximum(long unprotectedCount) {
			if( !isActive() )
				return -1;
			// Negative when the count is under the maximum, and -1 when the policy is inactive.
			return unprotectedCount - tileCountMaximum;
		}

	}
}
