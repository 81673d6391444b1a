package com.normetia.viewranger.map;

import android.text.Spanned;
import android.text.SpannedString;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.VRCoordinateRect;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRMath;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRUncaughtExceptionHandler;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.map.somr.SOMREditor;
import com.normetia.viewranger.map_new.MapHistory;
import com.normetia.viewranger.map_new.mapinfo.MapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.storage.VRAppFolder;
import com.normetia.viewranger.storage.VRAppFolderManager;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.utilsandroid.VRLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Implements LoadPartFailedHandler so that map parts can hand failed tile requests back for a
 * retry. The constructor registers it as a map-changed listener so that selection changes reach
 * mMainMapChangedSubject.
 */
public class VRMapController implements VRMapPart.LoadPartFailedHandler,
    VRMapChangedListeners.VRMapChangedEventListener {

  /**
   * All known parts: offline parts, followed by the hybrid online parts that readMapFileHeaders
   * appends. It stays null until the first header read, addMap or an offline switch creates it,
   * and most readers treat null as "no maps".
   */
  private Vector<VRMapPart> my_map_list;
  /**
   * Set after the first completed header read. drawParts passes it on so the no-map text can tell
   * "not read yet" apart from "nothing found".
   */
  private boolean my_has_loaded_map_headers = false;
  /**
   * Smallest positive scale seen by addMap during the current header read. readMapFileHeaders
   * resets it to 0, which means none found yet.
   */
  private int my_minimum_scale;
  private int my_current_scale; // full map scale

  private VRMapDrawRequestHandler my_draw_request_handler;

  /**
   * Result of the last readAndApplyLicenses pass: readable parts that are not too old and not
   * licensed.
   */
  private int my_unlicensed_map_count = 0;

  private VROnlineMapLayer mOnlineMapLayer = null;
  /**
   * Created and started lazily by getCacheManager. Go through that getter, because this field may
   * still be null.
   */
  private VROnlineCacheManager mCacheManager = null;

  /**
   * Subset of a map list that is licensed, of the current country and not single-only. It is
   * copy-on-write so drawing and lookups can iterate while rebuildUsableMapList replaces its
   * contents.
   */
  private CopyOnWriteArrayList<VRMapPart> mUsableMapList;

  /**
   * Monitor for the loader thread. waitForNextLoadRequest waits on it and startLoadRequest
   * notifies it.
   */
  private Object mImageLoadThreadMonitor = new Object();
  /**
   * Single queue of sub-tile load requests. It is handed to every part this class builds, so parts
   * push requests onto it and startNextLoadRequest pops them.
   */
  private VRMapLoadStack my_load_request_stack;

  /**
   * Supplies the saved-map editor for getMapSelectedForDownloading and is passed to the cache
   * manager when that is created.
   */
  private SOMREditor mSelectionManager = null;

  private boolean geographicBoundChange = false;

  /**
   * Protected, so only this class and subclasses can subscribe. It emits when
   * notifyServerMapsUpdated is called.
   */
  protected PublishSubject<Void> mServerMapsUpdatedSubject = PublishSubject.create();
  /**
   * Emits after each header read, after addedMap and after a part is removed by deletedMap.
   */
  protected PublishSubject<Void> mLocalMapsUpdatedSubject = PublishSubject.create();
  /**
   * Emits once for each onSelectedMapChanged callback from VRMapChangedListeners.
   */
  protected PublishSubject<Void> mMainMapChangedSubject = PublishSubject.create();

  public void notifyServerMapsUpdated() {
    // The subject carries Void, so a null item only signals that an update happened.
    mServerMapsUpdatedSubject.onNext(null);
  }

  public Observable<Void> getLocalMapsUpdatedObservable() {
    return mLocalMapsUpdatedSubject.asObservable();
  }

  public Observable<Void> getMainMapChangedObservable() {
    return mMainMapChangedSubject.asObservable();
  }

  public boolean isGeographicBoundChange() {
    return geographicBoundChange;
  }

  public void setGeographicBoundChange(boolean geographicBoundChange) {
    this.geographicBoundChange = geographicBoundChange;
  }

  /**
   * No maps are read here. hasLoadedMaps stays false until loadMapsBlocking or reloadMaps runs.
   */
  protected VRMapController(SOMREditor somrEditor,
      VRMapDrawRequestHandler draw_request_handler) {
    my_load_request_stack = new VRMapLoadStack();

    my_draw_request_handler = draw_request_handler;
    mSelectionManager = somrEditor;
    // Registration with the global listener set is what makes onSelectedMapChanged fire for this
    // instance.
    VRMapChangedListeners.getInstance().addListener(this);
  }

  /**
   * No draw handler yet: until setDrawRequestHandler is called, loadPartsForRect returns at once
   * and no redraws are requested.
   */
  public VRMapController(SOMREditor somrEditor) {
    this(somrEditor, null);
  }

  /**
   * Parts received the handler when they were built, so existing parts must be updated too. Parts
   * built later pick up the new value from the field.
   */
  public void setDrawRequestHandler(VRMapDrawRequestHandler draw_request_handler) {
    my_draw_request_handler = draw_request_handler;

    if (my_map_list != null) {
      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart part = my_map_list.elementAt(i);
        part.setDrawRequestHandler(my_draw_request_handler);
      }
    }
  }

  /**
   * (re)Load map file headers
   *
   * @return always 0
   */
  private int readMapFileHeaders(boolean forceReload) {
    // Reset so that addMap can recompute the minimum from scratch for this read.
    my_minimum_scale = 0;
    // Finds .vrc files across the app folders, leaving out the subpaths excluded for premium map
    // files.
    File[] map_files = VRAppFolderManager.getInstance()
        .findAllFilesOfType(".vrc", VRAppFolder.subpathsToExcludeForPremiumMapFiles());

    VRLogger.logd("MAPS", "readMapFileHeader found " + map_files.length + " .vrc files");

    // The new list is built off to the side and swapped in at the end, so readers keep using the
    // old list for the whole read.
    Vector<VRMapPart> newMapList = new Vector<VRMapPart>(map_files.length, 1);
    Vector<VRMapPart> old_map_list = my_map_list;

    // Without forceReload, a file whose absolute path equals an old part's filename reuses that
    // part object and its loaded state. If two old parts match, both are kept. Other files are
    // parsed again by addMap, which inserts them by scale.
    for (int i = 0; i < map_files.length; i++) {
      boolean addNewMapPart = true;
      if (!forceReload && old_map_list != null) {
        //                check for maps which are already loaded
        String mapFilename = map_files[i].getAbsolutePath();
        for (int j = 0; j < old_map_list.size(); j++) {
          VRMapPart mapPart = old_map_list.elementAt(j);
          if (mapPart != null && mapPart.getFilename() != null && mapPart.getFilename()
              .equals(mapFilename)) {
            newMapList.add(mapPart); //          keep existing mappart
            addNewMapPart = false;
          }
        }
      }
      if (addNewMapPart) {
        addMap(map_files[i].getAbsolutePath(), newMapList);
      }
    }

    VRLogger.logd("MAPS", "map list size " + newMapList.size());

    // Only fills in a scale that is not yet set. For example, parts of scales 25 and 50 give a
    // minimum of 25, so 25 is used; with no positive scale at all it falls back to 50.
    if (my_current_scale <= 0) {
      my_current_scale = my_minimum_scale;
      if (my_current_scale <= 0) {
        my_current_scale = 50;
      }
    }

    // A forced reload also stops old online parts from being reused, so addOnlineMapParts builds
    // fresh ones.
    if (forceReload) {
      old_map_list = null;//dont reuse loaded list
    }

    // Blocks this thread until every hybrid online map has been handled on a new thread. An error
    // in that stream ends it quietly instead of throwing here.
    addOnlineMapParts(newMapList, old_map_list).toBlocking().subscribe();

    // Licences are applied to the new list before it is published, and this call also rebuilds
    // mUsableMapList from it.
    readAndApplyLicenses(newMapList);

    // Only the reference is replaced, under the old list's monitor. The first read has no old list
    // to lock.
    if (my_map_list != null) {
      synchronized (my_map_list) {
        my_map_list = newMapList;
      }
    } else {
      my_map_list = newMapList;
    }

    my_has_loaded_map_headers = true;
    // Emits after the new list is live, so subscribers read the updated list.
    mLocalMapsUpdatedSubject.onNext(null);
    return 0;
  }

  /**
   * For each hybrid online map info, reuses an old VROnlineMapPart with the same integer id or
   * builds one with initFrom, and appends it only on success. Each item maps to whether a part was
   * added. The work runs on a new thread when subscribed and appends to mapList from there.
   */
  private Observable<Boolean> addOnlineMapParts(final Vector<VRMapPart> mapList,
      final Vector<VRMapPart> oldMapList) {
    return VRMapSearchController.getHybridOnlineMaps().map(new Func1<OnlineMapInfo, Boolean>() {
      @Override public Boolean call(OnlineMapInfo onlineMapInfo) {
        VROnlineMapPart oldPart = null;
        if (oldMapList != null) {
          // The whole old list is scanned, so when several old parts share the id the last one
          // wins.
          for (int i = 0; i < oldMapList.size(); i++) {
            VRMapPart mapPart = oldMapList.elementAt(i);
            if (mapPart instanceof VROnlineMapPart) {
              VROnlineMapPart onlineMapPart = (VROnlineMapPart) mapPart;
              if (onlineMapPart.getMapInfo().getIdAsInt() == onlineMapInfo.getIdAsInt()) {
                oldPart = onlineMapPart;
              }
            }
          }
        }

        if (oldPart != null) {
          mapList.add(oldPart);
          return true;
        } else {
          VROnlineMapPart onlinePart =
              new VROnlineMapPart(my_load_request_stack, my_draw_request_handler);
          boolean success = onlinePart.initFrom(onlineMapInfo);
          if (success) {
            mapList.add(onlinePart);
          }
          return success;
        }
      }
    }).onErrorReturn(new Func1<Throwable, Boolean>() {
      @Override public Boolean call(Throwable throwable) {
        return false;
      }
    }).subscribeOn(Schedulers.newThread());
  }

  public boolean hasLoadedMaps() {
    return my_has_loaded_map_headers;
  }

  public VRMapDrawRequestHandler getDrawRequestHandler() {
    return my_draw_request_handler;
  }

  /**
   * Startup path. The scale is set first so readMapFileHeaders keeps it unless it is 0 or less.
   * All headers are then reread without reuse, and the stack is emptied because queued requests
   * point at parts from the previous list.
   */
  public void loadMapsBlocking(int zoom_scale) {
    setCurrentScale(zoom_scale);
    readMapFileHeaders(true);
    my_load_request_stack.clearLoadRequestStack();
  }

  /**
   * Runs reloadMapsBlocking once on a new thread. cache() lets every later subscriber share that
   * single run and its completion.
   */
  public Observable<Void> reloadMaps() {
    VRLogger.logd("MAPS", "reload maps");
    VRLogger.logstack("RMAPS", 5);
    Observable<Void> observable = Observable.create(new Observable.OnSubscribe<Void>() {
      @Override public void call(Subscriber<? super Void> subscriber) {
        reloadMapsBlocking();

        subscriber.onNext(null);
        subscriber.onCompleted();
      }
    }).subscribeOn(Schedulers.newThread()).cache();

    // This internal subscription starts the work at once, so the reload happens even if the caller
    // never subscribes. Errors are logged and saved here, while the returned observable still
    // delivers the error to its own subscribers.
    observable.onErrorReturn(new Func1<Throwable, Void>() {
      @Override public Void call(Throwable throwable) {
        throwable.printStackTrace();
        VRUncaughtExceptionHandler.getInstance().saveCustomCrash(
            "error while reloading maps. not crashing app, but this SHOULD NOT happen.", throwable);
        return null;
      }
    }).subscribe();

    return observable;
  }

  /**
   * Incremental reload: parts whose files are already known are reused, the usable list is rebuilt
   * for the current country, a redraw is requested and the live list is returned.
   */
  public Collection<VRMapPart> reloadMapsBlocking() {
    readMapFileHeaders(false);
    rebuildUsableMapList(MapSettings.getInstance().getCountry());

    if (my_draw_request_handler != null) {
      my_draw_request_handler.requestDraw();
    }

    return my_map_list;
  }

  public Spanned getCurrentCopyright(VRIntegerPoint pointInMapsCoords) {
    if (mOnlineMapLayer != null) {
      return mOnlineMapLayer.getCopyright() != null ? new SpannedString(
          mOnlineMapLayer.getCopyright()) : null;
    }

    //don't synchronize() mapList and mapparts as that causes deadlock
    if (mUsableMapList != null) {
      // The size is read once. If the list shrinks meanwhile, get throws and that index is
      // skipped.
      int n = mUsableMapList.size();
      for (int i = 0; i < n; i++) {
        VRMapPart vrmappart;
        try {
          vrmappart = mUsableMapList.get(i);
        } catch (Exception e) {//list changed since we read the size
          continue;//just ignore
        }
        // Only parts at the offline scale being shown take part.
        if (vrmappart.getScale() != my_current_scale) {
          continue;
        }
        if (vrmappart.isPointCovered(pointInMapsCoords)) {
          String attrcopyright = vrmappart.getCopyright();

          String attrlicense = vrmappart.getLicense();
          if (attrlicense != null && attrlicense.length() > 0) {
            if (attrcopyright == null) {
              attrcopyright = attrlicense;
            } else {
              attrcopyright = attrcopyright.concat(" " + attrlicense);
            }
          }
          return attrcopyright != null ? new SpannedString(attrcopyright) : null;
        }
      }
    }

    return null;
  }

  /**
   * Returns the current map of the display. With an online layer its map is returned. With hybrid
   * maps the online part of the current scale is preferred (a saveable one if needSaveable),
   * otherwise the most suitable other scale. Otherwise the offline map of the current scale closest
   * to the position (or the screen centre) is returned, or null if that is an online part. If
   * exactScaleOnly == true, only a hybrid part of exactly the current scale is taken before
   * falling back to the offline search.
   */
  public Observable<MapInfo> getCurentMap(final VRCoordinate position, final boolean needSaveable,
      final boolean exactScaleOnly) {
    if (mOnlineMapLayer != null) {
      return OnlineMaps.getOnlineMap(mOnlineMapLayer.getDisplaySource()).cast(MapInfo.class);
    }

    // Hybrid mode is checked only when no online layer exists, because isUsingHybridMapLayer
    // returns false in online mode.
    if (isUsingHybridMapLayer()) {
      List<VROnlineMapPart> hybridMaps = getHybridOnlineMapParts();

      VROnlineMapPart closest = null;
      for (VROnlineMapPart mapPart : hybridMaps) {
        if (exactScaleOnly) {
          if (mapPart.getScale() == getCurrentScale()) {
            return Observable.just(mapPart.getMapInfo());
          }
        } else {
          // The first part seeds closest. A part at exactly the current scale, and saveable when
          // needSaveable, replaces it. While closest is off the current scale, any larger-scale
          // part replaces it unless that would swap a saveable choice for an unsaveable one under
          // needSaveable. Example: current 100, parts 25 then 50: 25 seeds and 50 replaces it.
          if (closest == null || mapPart.getScale() == getCurrentScale()
              && (!needSaveable || mapPart.getMapInfo().canSaveRegion())) {
            closest = mapPart;
          }

          if (closest != null && closest.getScale() != getCurrentScale() && closest.getScale()
              < mapPart.getScale() && (mapPart.getMapInfo().canSaveRegion() || !closest.getMapInfo()
              .canSaveRegion() || !needSaveable)) {
            closest = mapPart;
          }
        }
      }

      if (closest != null) {
        return Observable.just(closest.getMapInfo());
      }
    }

    // Without a position the screen centre is used, if a map view exists. With neither, the search
    // below takes the first part at the current scale.
    VRCoordinate position_tmp = position;
    if (position_tmp == null) {
      VRMapView vrMapView = VRMapView.getVRMapView();
      if (vrMapView != null) {
        position_tmp = vrMapView.getCenterCoordinate();
      }
    }
    final VRCoordinate finalPosition = position_tmp;

    // Runs on the subscribing thread, since no scheduler is set. It emits the usable part at the
    // current scale whose coordinate bounds are nearest the position. An online part as the winner
    // gives null, and no match also gives null.
    return Observable.create(new Observable.OnSubscribe<VRMapPart>() {
      @Override public void call(Subscriber<? super VRMapPart> subscriber) {
        VRMapPart vrmappart = null;
        if (mUsableMapList != null) {
          // NaN means "none yet", so the first candidate is always taken.
          double mindistance = Double.NaN;
          int n = mUsableMapList.size();
          for (int i = 0; i < n; ++i) {
            VRMapPart mapPart = mUsableMapList.get(i);
            if (mapPart.getScale() != my_current_scale) continue;
            if (finalPosition == null) {
              subscriber.onNext(mapPart);
              subscriber.onCompleted();
              return;
            }
            double distance = mapPart.getCoordinateBounds().distanceTo(finalPosition);
            if (Double.isNaN(mindistance) || distance < mindistance) {
              mindistance = distance;
              vrmappart = mapPart;
            }
          }
        }

        if (vrmappart instanceof VROnlineMapPart) {
          subscriber.onNext(null);
        } else {
          subscriber.onNext(vrmappart);
        }

        subscriber.onCompleted();
      }
    }).cast(MapInfo.class);
  }

  /**
   * Returns the online map selected in the saved map editor if there is one, otherwise uses
   * getCurentMap with saveable maps only
   */
  public Observable<MapInfo> getMapSelectedForDownloading(VRCoordinate position) {
    // Both the editor and its saved-map editor may be absent, so each is checked before the online
    // map is read.
    if (mSelectionManager != null && mSelectionManager.getSavedMapEditor() != null) {
      OnlineMapInfo onlineMap = mSelectionManager.getSavedMapEditor().getOnlineMap();
      if (onlineMap != null) {
        //a new map is being downloaded
        return Observable.just(onlineMap);
      }
    }
    return getCurentMap(position, true, false);
  }

  /**
   * Returns the maps of the current online or hybrid map from all zoom levels available
   */
  public Observable<List<OnlineMapInfo>> getAvailableMapsOfCurrentOnlineOrHybridMap() {
    // Online mode gives a list with the layer's single map info, or an empty list if the lookup
    // emits null.
    if (isUsingOnlineMapLayer()) {
      return OnlineMaps.getOnlineMap(mOnlineMapLayer.getDisplaySource())
          .map(new Func1<OnlineMapInfo, List<OnlineMapInfo>>() {
            @Override public List<OnlineMapInfo> call(OnlineMapInfo onlineMapInfo) {
              List<OnlineMapInfo> list =
                  new ArrayList<OnlineMapInfo>(onlineMapInfo == null ? 0 : 1);
              if (onlineMapInfo != null) {
                list.add(onlineMapInfo);
              }
              return list;
            }
          });
    } else if (isUsingHybridMapLayer()) {
      List<VROnlineMapPart> hybridMaps = getHybridOnlineMapParts();
      List<OnlineMapInfo> list = new ArrayList<OnlineMapInfo>(hybridMaps.size());
      for (VROnlineMapPart hybridPart : hybridMaps) {
        list.add(hybridPart.getMapInfo());
      }
      return Observable.just(list);
    }
    // In neither mode the observable emits a single null list, not an empty list.
    return Observable.just(null);
  }

  /**
   * Synchronized on this controller together with getNextLoadRequest and clearLoadRequestStack, so
   * the stack is not popped while it is being rebuilt. Offline, each usable part queues the
   * sub-tiles of rect for the current scale. The loader is then woken, or only a redraw is
   * requested when nothing was queued.
   */
  public synchronized void loadPartsForRect(VRRectangle rect, int allow_load_requests) {
    if (my_draw_request_handler == null) {
      return;
    }

    if (mOnlineMapLayer != null) {
      mOnlineMapLayer.loadPartsForRect(rect, allow_load_requests);
    } else {
      // Cleared first so requests for the previous view are dropped and only this rect's tiles
      // remain.
      my_load_request_stack.clearLoadRequestStack();

      if (mUsableMapList != null) {
        int n = mUsableMapList.size();
        for (int i = 0; i < n; i++) {
          mUsableMapList.get(i)
              .loadPartsForRect(rect, allow_load_requests, my_current_scale);
        }
      }

      if (my_load_request_stack.size() > 0) {
        startLoadRequest();
      } else if (my_draw_request_handler != null) {
        my_draw_request_handler.requestDraw();
      }
    }
  }

  /**
   * Called on the loader thread. It blocks while the stack is empty and the online layer, if any,
   * has no work. The loop rechecks after each wake-up, so a notify that arrives after the work was
   * taken only leads to waiting again.
   */
  public void waitForNextLoadRequest()
      throws InterruptedException {
    synchronized (mImageLoadThreadMonitor) {
      while (my_load_request_stack.size() <= 0 && !(mOnlineMapLayer != null
          && mOnlineMapLayer.isWorkToDo())) {
        mImageLoadThreadMonitor.wait();
      }
    }
  }

  /**
   * Searches all parts, not just usable ones, of the given country. It picks the part whose
   * coordinate bounds are nearest coord; without allowDistantMaps only parts at distance 0 count.
   * A non-overview part closer than 2000 also displaces an overview best even if it is farther.
   * Country 17 always gives null.
   */
  public VRMapPart findBestMapPartForCoordinateAndCountry(VRCoordinate coord, short country,
      boolean allowDistantMaps) {
    if (country == 17) {
      return null;
    }

    VRMapPart bestmappart = null;
    double best_distance = Double.NaN;

    if (my_map_list != null) {
      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.get(i);
        if (mapPart.getCountry() != country) {
          continue;
        }

        double cur_distance = mapPart.getCoordinateBounds().distanceTo(coord);
        if (cur_distance == 0 || allowDistantMaps) {
          // Example: an overview part at distance 0 is picked first, then a non-overview part at
          // 150 replaces it, and best_distance becomes 150.
          if (bestmappart == null || (bestmappart.isOverviewMap() && !mapPart.isOverviewMap()
              && cur_distance < 2000.0) || cur_distance
              < best_distance) {
            best_distance = cur_distance;
            bestmappart = mapPart;
          }
        }
      }
    }
    return bestmappart;
  }

  /**
   * notify, not notifyAll, so only one waiting loader wakes per call.
   */
  public void startLoadRequest() {
    synchronized (mImageLoadThreadMonitor) {
      mImageLoadThreadMonitor.notify();
    }
  }

  private synchronized VRMapLoadStack.VRMapStackItem getNextLoadRequest() {
    return my_load_request_stack.getNextLoadRequest();
  }

  /**
   * The attempt is counted first. Once the incremented count exceeds 3 the request is dropped.
   * Otherwise, if the stack accepts it again, the loader is woken after a delay so a failing tile
   * is not retried in a tight loop.
   */
  @Override
  public void loadingMapPartFailed(VRMapLoadStack.VRMapStackItem failedItem) {
    failedItem.triedTimesPlusOne();
    if (failedItem.getTriedTimes() > 3) {//dont readd
      return;
    }

    if (my_load_request_stack.addRequestAgain(failedItem)) {
      requestLoadWithDelay();
    }
  }

  /**
   * At most one restart timer is pending. Later calls return and rely on it. The task clears the
   * field and wakes the loader after 400 ms. Exceptions from creating or scheduling the timer are
   * ignored.
   */
  private void requestLoadWithDelay() {
    try {
      if (mTimerRestartLoad != null) {
        return;
      }

      mTimerRestartLoad = new Timer();

      mTimerRestartLoad.schedule(new TimerTask() {

        @Override public void run() {

          mTimerRestartLoad = null;
          startLoadRequest();
        }
      }, 400L);
    } catch (Exception ex) {
    }
  }

  /**
   * volatile because the timer thread clears it while other threads test it.
   */
  private volatile Timer mTimerRestartLoad = null;

  /**
   * Called by the loader after a wake-up. Offline, it pops the next request and lets its part load
   * the sub-tile, with this controller receiving failures; true means a load was started. An empty
   * stack requests a redraw so finished tiles appear, and returns false. Online mode gives the
   * same false-then-redraw behaviour through the layer.
   */
  public boolean startNextLoadRequest(VRMapImageLoader mapImageLoader) {
    if (mOnlineMapLayer != null) {
      if (mOnlineMapLayer.startNextLoadRequest(mapImageLoader)) {
        return true;
      } else {
        if (my_draw_request_handler != null) {
          my_draw_request_handler.requestDraw();
        }

        return false;
      }
    }

    VRMapLoadStack.VRMapStackItem load_request = getNextLoadRequest();
    if (load_request != null && load_request.mapPart != null) {
      load_request.mapPart.loadSubTile(load_request, mapImageLoader, this);
      return true;
    } else if (my_draw_request_handler != null) {
      my_draw_request_handler.requestDraw();
    }

    return false;
  }

  /**
   * The scale argument is divided by 1000 before it is compared with part scales. For example,
   * 50000 matches parts of scale 50, and with integer division 50999 does too. Online parts count
   * only when includeOnlineMaps is true.
   */
  public boolean isPointCovered(VRIntegerPoint pointInMapsCoords, int scale,
      boolean includeOnlineMaps) {
    if (mUsableMapList != null) {
      scale /= 1000;
      int n = mUsableMapList.size();
      for (int i = 0; i < n; ++i) {
        VRMapPart vrmappart = mUsableMapList.get(i);
        if (vrmappart.getScale() != scale) continue;
        if (!includeOnlineMaps && vrmappart instanceof VROnlineMapPart) {
          continue;
        }
        if (vrmappart.isPointCovered(pointInMapsCoords)) return true;
      }
    }

    return false;
  }

  public int getCount() {
    return my_map_list != null ? my_map_list.size() : 0;
  }

  /**
   * Counts licensed parts in the full list, including hybrid online parts.
   */
  public int getCountLicensed() {
    if (my_map_list == null) {
      return 0;
    }

    int rv = 0;
    for (int i = 0; i < my_map_list.size(); i++) {
      VRMapPart mapPart = my_map_list.elementAt(i);
      if (mapPart.isLicensed()) {
        rv++;
      }
    }
    return rv;
  }

  /**
   * Once a list exists, emits whether it is non-empty, hybrid online parts included. Otherwise it
   * starts reloadMaps and answers after that completes.
   */
  public Observable<Boolean> hasPremiumMaps() {
    if (my_map_list != null) {
      return Observable.just(!my_map_list.isEmpty());
    }

    return reloadMaps().map(new Func1<Void, Boolean>() {
      @Override public Boolean call(Void aVoid) {
        return my_map_list != null && !my_map_list.isEmpty();
      }
    });
  }

  /**
   * Adds into the live list, creating it if needed. Used by addedMap for a file that arrives
   * later.
   */
  private VRMapPart addMap(String mapFilename) {
    if (my_map_list == null) {
      my_map_list = new Vector<VRMapPart>(10, 1);
    }
    return addMap(mapFilename, my_map_list);
  }

  /**
   * Parses the file's header into a new part. On success it lowers my_minimum_scale when the
   * part's scale is positive and smaller, then inserts the part before the first part whose scale
   * is equal or smaller. Example: scales 100, 50, 25 plus a new 50 puts it at index 1. Parsing
   * happens while mapList's monitor is held. On failure it returns null and mapList is unchanged.
   */
  private VRMapPart addMap(String mapFilename, Vector<VRMapPart> mapList) {
    VRLogger.logd("MAPS", "add map " + mapFilename);

    VRMapPart new_map_part = new VRMapPart(my_load_request_stack, my_draw_request_handler);

    synchronized (mapList) {
      if (new_map_part.initFromFile(mapFilename)) {
        int map_part_scale = new_map_part.getScale();
        if (map_part_scale > 0) {
          if ((my_minimum_scale == 0) || (my_minimum_scale > map_part_scale)) {
            my_minimum_scale = map_part_scale;
          }
        }

        int inserted_index;
        for (inserted_index = 0; inserted_index < mapList.size(); inserted_index++) {
          VRMapPart mapPart = mapList.elementAt(inserted_index);
          if (mapPart.getScale() <= map_part_scale) {
            mapList.add(inserted_index, new_map_part);
            break;
          }
        }

        // After a break the list has grown, so this test fails. Only when no break happened does
        // inserted_index equal the size, and the part is appended.
        if (inserted_index >= mapList.size()) {
          mapList.add(new_map_part);
        }
      } else {
        VRLogger.loge("MAPS", "failed add map " + mapFilename);
        new_map_part = null;
      }
    }

    return new_map_part;
  }

  /**
   * With ignoreOverviewMaps, overview parts of the country are not counted.
   */
  public int getCountryMapCount(short country, boolean ignoreOverviewMaps) {
    if (my_map_list == null) {
      return 0;
    }

    int rv = 0;
    for (int i = 0; i < my_map_list.size(); i++) {
      VRMapPart mapPart = my_map_list.elementAt(i);
      if (mapPart.getCountry() != country) {
        continue;
      }

      if (!ignoreOverviewMaps || !mapPart.isOverviewMap()) {
        rv++;
      }
    }
    return rv;
  }

  public void readAndApplyLicenses() {
    readAndApplyLicenses(my_map_list);
  }

  /**
   * First pass, for each readable part: with my_tied_imei set, that value decides the licence;
   * otherwise a licensed mSerialNumberPrefix or a demo part is licensed. Unreadable parts keep
   * their previous flag. The list may not be my_map_list yet during a header read.
   */
  private void readAndApplyLicenses(Vector<VRMapPart> mapList) {
    if (mapList == null) {
      return;
    }

    for (int i = 0; i < mapList.size(); i++) {
      VRMapPart mapPart = mapList.elementAt(i);

      boolean mapNotReadable = mapPart.my_unreadable;
      boolean mapOutOfDate = mapPart.my_too_old;

      if (mapNotReadable) {
        continue;
      }

      if (mapPart.my_tied_imei != null) {
        boolean is_licensed =
            VRLicenseManager.getInstance().isMapLicensed(mapPart.my_tied_imei);
        mapPart.setLicensed(is_licensed);
      } else {
        if (VRLicenseManager.getInstance()
            .isMapLicensed(mapPart.mSerialNumberPrefix)) {
          mapPart.setLicensed(true);
        } else {
          if (mapPart.isDemo()) {
            mapPart.setLicensed(true);
          } else {
            mapPart.setLicensed(false);
          }
        }
      }
    }

    // Too-old parts still get a licence flag above, but they are never counted here.
    my_unlicensed_map_count = 0;
    for (int i = 0; i < mapList.size(); i++) {
      VRMapPart mapPart = mapList.elementAt(i);
      if (!mapPart.my_too_old && !mapPart.my_unreadable && (!mapPart.isDemo()
          || !mapPart.isLicensed()) && !mapPart.isLicensed()) {
        my_unlicensed_map_count++;
      }
    }

    // Rebuilds from the list given, so a header read fills the usable list before the new list is
    // published.
    rebuildUsableMapList(MapSettings.getInstance().getCountry(), mapList);
  }

  public int getUnlicensedMapCount() {
    return my_unlicensed_map_count;
  }

  /**
   * Returns {scale, country} in that order and writes the chosen part's centre into zoom_point. It
   * looks for licensed, non-single-only parts of the country first, then of any country. With no
   * match it returns {-1, country} and zoom_point is left untouched.
   */
  public int[] chooseDefaultValues(short country, int scale, VRIntegerPoint zoom_point) {
    Vector<VRMapPart> mapList = my_map_list;

    VRMapPart best_map_part = null;
    int[] default_scale_country = new int[2];
    if (mOnlineMapLayer != null) {
      // Online mode: index 1 is country 17, index 0 is the fixed online start scale, and the point
      // is reset to 0,0.
      default_scale_country[1] = 17;
      default_scale_country[0] = VRMath.pow2(12) * 450;
      zoom_point.x = 0;
      zoom_point.y = 0;
      return default_scale_country;
    }

    if (mapList != null) {
      int scalewanted = -1;
      for (int i = 0; i < mapList.size(); i++) {
        VRMapPart mapPart = mapList.elementAt(i);
        if (!mapPart.isSingleOnly() && mapPart.getCountry() == country
            && mapPart.isLicensed()) {
          int mapPartScale = mapPart.getScale();
          // The first match seeds the choice, and later matches replace it only with a smaller
          // positive scale. For example, scales 100, 25, 50 end at 25.
          if (scalewanted < 0 || (mapPartScale > 0 && mapPartScale < scalewanted)) {
            best_map_part = mapPart;
            scalewanted = mapPartScale;
          }
        }
      }

      // scalewanted is set only when a part is chosen, so it is still -1 when this fallback runs.
      if (best_map_part == null) {
        for (int i = 0; i < mapList.size(); i++) {
          VRMapPart mapPart = mapList.elementAt(i);
          if (!mapPart.isSingleOnly() && mapPart.isLicensed()) {
            int mapPartScale = mapPart.getScale();
            if (scalewanted < 0 || (mapPartScale > 0 && mapPartScale < scalewanted)) {
              best_map_part = mapPart;
              scalewanted = mapPartScale;
            }
          }
        }
      }
    }

    if (best_map_part != null) {
      default_scale_country[1] = best_map_part.getCountry();
      default_scale_country[0] = best_map_part.getScale();

      zoom_point.set(best_map_part.getBounds().getCenterPoint());
    } else {
      default_scale_country[1] = country;
      default_scale_country[0] = -1;
    }

    return default_scale_country;
  }

  /**
   * Online mode uses the layer's bounds tagged with country 17. Otherwise it is the union of the
   * zoom bounds of all usable parts at every scale, or null when there are none.
   */
  public VRCoordinateRect getZoomBounds() {
    if (isUsingOnlineMapLayer()) {
      return new VRCoordinateRect(getOnlineMapLayer().getBounds(), (short) 17);
    }

    VRCoordinateRect theRect = null;
    if (mUsableMapList == null) {
      return theRect;
    }
    for (VRMapPart mapPart : mUsableMapList) {
      if (theRect == null) {
        theRect = mapPart.getZoomBounds();
      } else {
        theRect = theRect.extend(mapPart.getZoomBounds());
      }
    }
    return theRect;
  }

  public int getCurrentScale() {
    // In online mode the layer's scale is returned and my_current_scale is ignored.
    return mOnlineMapLayer != null ? mOnlineMapLayer.getCurrentScale() : my_current_scale;
  }

  public void setCurrentScale(int current_scale) {
    // Sets only the offline scale; an active online layer keeps its own.
    my_current_scale = current_scale;
  }

  /**
   * Online mode halves or doubles my_current_scale, clamped to the layer's limits. Offline, among
   * licensed non-single-only parts of the current country visible around the centre, it takes the
   * nearest scale below (zoom in) or above (zoom out) the current one, or 0. Example: current 50
   * with 10, 25 and 100 visible gives 25 in and 100 out.
   */
  private int getNextScaleInOrOut(boolean zoom_in, VRRectangle mapDrawRect,
      VRIntegerPoint mapcoordscenter) {
    if (mOnlineMapLayer != null) {
      if (zoom_in) {
        int nextscale = my_current_scale / 2;
        if (nextscale < mOnlineMapLayer.getMinimumScale()) {
          nextscale = mOnlineMapLayer.getMinimumScale();
        }
        return nextscale;
      } else {
        int nextscale = my_current_scale * 2;
        if (nextscale > mOnlineMapLayer.getMaximumScale()) {
          nextscale = mOnlineMapLayer.getMaximumScale();
        }
        return nextscale;
      }
    }

    int screenwidth = mapDrawRect.width();
    int screenheight = mapDrawRect.height();
    int wantedscale = 0;

    if (my_map_list != null) {
      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.elementAt(i);
        short country = MapSettings.getInstance().getCountry();

        if (!mapPart.isLicensed()) {
          continue;
        }
        if (mapPart.getCountry() == country &&
            mapPart.mapVisibleAt100Zoom(mapcoordscenter, screenwidth, screenheight)
            && !mapPart.isSingleOnly()) {
          int map_part_scale = mapPart.getScale();
          if ((zoom_in && map_part_scale < my_current_scale && (wantedscale == 0
              || map_part_scale > wantedscale)) || (!zoom_in
              && map_part_scale > my_current_scale
              && (map_part_scale < wantedscale || wantedscale == 0))) {
            wantedscale = map_part_scale;
          }
        }
      }
    }
    return wantedscale;
  }

  /**
   * Counts licensed, non-single-only parts of the current country at another scale whose bounds
   * contain the draw rect's centre. drawParts uses a count above 0 to say other scales exist.
   */
  private int countMapsOfDifferentScaleHere(VRRectangle mapDrawRect) {
    if (my_map_list != null) {
      short country = MapSettings.getInstance().getCountry();
      int mapsofdscalehere = 0;
      VRIntegerPoint zoom_in_map_coords = new VRIntegerPoint(mapDrawRect.getCenterPoint());
      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.elementAt(i);

        if (!mapPart.isLicensed()) {
          continue;
        }

        if (mapPart.getCountry() == country && mapPart.getScale() != my_current_scale
            && !mapPart.isSingleOnly() && mapPart.getBounds().isPointInRect(zoom_in_map_coords)) {
          mapsofdscalehere++;
        }
      }
      return mapsofdscalehere;
    }

    return 0;
  }

  /**
   * Returns the new zoom value and, offline, may switch my_current_scale when zooming crosses into
   * another map's scale. Online, it returns old_zoom when the layer's next scale is exactly half
   * (zoom in) or double (zoom out) of it, and that next scale otherwise.
   */
  public int chooseBetterScaleAndZoom(boolean zoom_in, int old_zoom, VRRectangle mapDrawRect,
      VRIntegerPoint mapcoordscenter) {
    if (mOnlineMapLayer != null) {
      int nextscale = mOnlineMapLayer.getNextScale(old_zoom, zoom_in);

      if ((zoom_in && (nextscale * 2 == old_zoom)) || (!zoom_in
          && (nextscale == old_zoom * 2))) {
        //no change of scale, can't avoid it
        return old_zoom;
      }

      return nextscale;
    }

    // 16 times ScreenUtils.dpF(1.0F), but never below 16. For example, a dpF value of 3 gives 48.
    int max_scale_progress = (int) Math.max(16.0F, ScreenUtils.dpF(1.0F) * 16.0F);

    if (UserSettings.getInstance().getScaleIsLocked()) {
      return old_zoom;
    }

    // With no zoom yet, it starts at half the current scale.
    if ((old_zoom == 0)) {
      return my_current_scale / 2;
    }

    int wantedscale = getNextScaleInOrOut(zoom_in, mapDrawRect, mapcoordscenter);

    // If there is no further scale in that direction and the current scale has no map here, it
    // tries the opposite direction so a scale with a map is reached.
    if (wantedscale == 0) {
      if (!isMapOfScaleVisibleHere(mapDrawRect, mapcoordscenter, my_current_scale)) {
        wantedscale = getNextScaleInOrOut(!zoom_in, mapDrawRect, mapcoordscenter);
      }
    }

    // With no other scale at all, zooming in returns at least min(current / progress, 32): current
    // 1000 and progress 16 give min(62, 32) = 32, so old_zoom 20 becomes 32. Zooming out keeps
    // old_zoom.
    if (wantedscale == 0) {
      if (zoom_in) {
        return Math.max(Math.min(my_current_scale / max_scale_progress, 32), old_zoom);
      } else {
        return old_zoom;
      }
    } else if (zoom_in) {
      // The zoom reached the next map's scale, so that map becomes current and the returned zoom
      // is double its scale.
      if (old_zoom == wantedscale) {
        my_current_scale = wantedscale;
        return wantedscale * 2;
      } else if (old_zoom >= wantedscale) {
        if (old_zoom <= my_current_scale / 2) {
          int mid_part_scale = wantedscale;
          while ((mid_part_scale * 2) < my_current_scale && mid_part_scale <= old_zoom) {
            mid_part_scale *= 2;
          }

          my_current_scale = wantedscale;
          old_zoom = mid_part_scale;
        }
      } else {
        // A zoom below the next map's scale jumps straight to it.
        my_current_scale = wantedscale;
        old_zoom = wantedscale;
      }

      // The zoom is kept at or above current / progress; for example, current 25 and progress 16
      // give at least 1.
      if (old_zoom < my_current_scale / max_scale_progress) {
        old_zoom = my_current_scale / max_scale_progress;
      }

      return old_zoom;
    } else {
      // When old_zoom is four times the current scale and twice the wanted one, and a wanted-scale
      // map is visible here, it switches to that map at its own scale.
      if (old_zoom == my_current_scale * 4 && old_zoom == wantedscale * 2
          && isMapOfScaleVisibleHere(mapDrawRect, mapcoordscenter, wantedscale)) {
        my_current_scale = wantedscale;
        return wantedscale;
      } else if (old_zoom > wantedscale || !isMapOfScaleVisibleHere(mapDrawRect,
          mapcoordscenter, my_current_scale)) {
        // Takes the largest doubling of wantedscale whose double still reaches old_zoom. For
        // example, wanted 100 and old 350 give 200, since 400 is not below 350.
        int mid_part_scale = wantedscale;
        while ((mid_part_scale * 2) < old_zoom) {
          mid_part_scale *= 2;
        }

        my_current_scale = wantedscale;
        old_zoom = mid_part_scale;
      }

      return old_zoom;
    }
  }

  /**
   * Online mode always counts as visible. Offline needs a licensed, non-single-only part of the
   * current country at exactly this scale, visible around the centre.
   */
  private boolean isMapOfScaleVisibleHere(VRRectangle mapDrawRect,
      VRIntegerPoint mapcoordscenter, int scale) {
    if (mOnlineMapLayer != null) {
      return true;
    }

    int screenwidth = mapDrawRect.width();
    int screenheight = mapDrawRect.height();

    if (my_map_list != null) {
      short country = MapSettings.getInstance().getCountry();

      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.elementAt(i);
        if (mapPart.isLicensed()) {
          if (mapPart.getCountry() != country) continue;
          if (mapPart.getScale() != scale) continue;
          if (mapPart.isSingleOnly()) continue;
          if (mapPart.mapVisibleAt100Zoom(mapcoordscenter, screenwidth, screenheight)) {
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * Offline, it returns the nearest visible scale at or below base_scale (get_lower_scale) or at
   * or above it, and 0 if there is none. Online, get_lower_scale is passed to the layer as its
   * zoom direction.
   */
  public int getNextScaleHere(VRRectangle mapDrawRect, VRIntegerPoint mapcoordscenter,
      int base_scale, boolean get_lower_scale) {
    if (mOnlineMapLayer != null) {
      return mOnlineMapLayer.getNextScale(base_scale, get_lower_scale);
    }

    int screenwidth = mapDrawRect.width();
    int screenheight = mapDrawRect.height();

    int best_lower_scale = 0;
    int best_higher_scale = 0;

    if (my_map_list != null) {
      short country = MapSettings.getInstance().getCountry();

      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.elementAt(i);

        if (!mapPart.isLicensed()) continue;
        if (mapPart.getCountry() != country) continue;
        if (mapPart.isSingleOnly()) continue;

        if (mapPart.mapVisibleAt100Zoom(mapcoordscenter, screenwidth, screenheight)) {
          int map_part_scale = mapPart.getScale();

          if (map_part_scale <= base_scale && (best_lower_scale == 0
              || map_part_scale > best_lower_scale)) {
            best_lower_scale = map_part_scale;
          } else if (map_part_scale >= base_scale && (best_higher_scale == 0
              || map_part_scale < best_higher_scale)) {
            best_higher_scale = map_part_scale;
          }
        }
      }
    }

    if (get_lower_scale) {
      return best_lower_scale;
    }

    return best_higher_scale;
  }

  /**
   * Sets my_current_scale to the chosen lower scale and returns the minimum scale; it returns 0
   * and leaves the scale alone when no scale is visible. Example: lower 25, base 70 doubles to 50
   * and then 100. If higher is 80, then 100 >= 80, so both become 80.
   */
  public int chooseAndSetMinimumScale(VRRectangle mapDrawRect, VRIntegerPoint mapcoordscenter,
      int base_scale) {
    int lower_scale = getNextScaleHere(mapDrawRect, mapcoordscenter, base_scale, true);
    int higher_scale = getNextScaleHere(mapDrawRect, mapcoordscenter, base_scale, false);

    int minimum_scale;

    if ((higher_scale == 0) && (lower_scale == 0)) {
      return 0;
    } else if ((higher_scale != 0) && (lower_scale == 0)) {
      // With only a higher scale, base 0 gives a minimum of twice that scale; otherwise the higher
      // scale itself is used.
      if (base_scale == 0) {
        minimum_scale = 2 * higher_scale;
        lower_scale = higher_scale;
      } else {
        minimum_scale = higher_scale;
        lower_scale = minimum_scale;
      }
    } else if (lower_scale == 0) {
      minimum_scale = 0;
      lower_scale = 0;
    } else {
      if (lower_scale < base_scale) {
        minimum_scale = lower_scale * 2;
        while (minimum_scale < base_scale) {
          minimum_scale = minimum_scale * 2;
        }
      } else {
        minimum_scale = lower_scale;
      }

      if ((higher_scale != 0) && (minimum_scale >= higher_scale)) {
        lower_scale = higher_scale;
        minimum_scale = lower_scale;
      }
    }

    my_current_scale = lower_scale;

    return minimum_scale;
  }

  /**
   * True when any usable part at the current scale has sub-tiles inside the draw rect.
   */
  public boolean anyPartsVisible(VRRectangle mapDrawRect) {
    int n = 0;
    //don't synchronize() mapList as that causes deadlock
    if (mUsableMapList != null) {
      int nmaps = mUsableMapList.size();
      for (int i = 0; i < nmaps; ++i) {
        VRMapPart mapPart = mUsableMapList.get(i);
        if (mapPart.getScale() == my_current_scale) {
          if (mapPart.anySubTilesInsideRect(mapDrawRect)) {
            n++;
          }
        }
      }
    }

    return n > 0;
  }

  /**
   * True when a licensed premium map part of any scale has a tile at the point (map coordinates).
   */
  public boolean areTherePremiumTilesForPoint(VRIntegerPoint pointInMapsCoords) {
    //don't synchronize() mapList as that causes deadlock
    if (mUsableMapList != null) {
      for (VRMapPart mapPart : mUsableMapList) {
        if (mapPart.isPointCovered(pointInMapsCoords)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Union of the crop bounds of licensed, non-single-only parts of the current country at the
   * current scale. A zero rect means none matched.
   */
  public VRRectangle getGeoBounds() {
    VRRectangle geo_bounds = new VRRectangle(0, 0, 0, 0);

    if (my_map_list != null) {
      short country = MapSettings.getInstance().getCountry();

      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.elementAt(i);
        if (mapPart.isLicensed() && mapPart.getCountry() == country && !mapPart.isSingleOnly()
            && mapPart.getScale() == my_current_scale) {
          if (geo_bounds.isRectZero()) {
            geo_bounds = mapPart.getCropBounds();
          } else {
            geo_bounds.setToUnionRect(mapPart.getCropBounds());
          }
        }
      }
    }

    return geo_bounds;
  }

  public void rebuildUsableMapList(short country) {
    rebuildUsableMapList(country, my_map_list);
  }

  /**
   * Filters mapList down to licensed, non-single-only parts of the country and replaces the shared
   * list's contents, creating it on first use, then requests a redraw. A null mapList leaves the
   * usable list as it was.
   */
  public void rebuildUsableMapList(short country, Vector<VRMapPart> mapList) {
    if (mapList == null) {
      return;
    }
    List<VRMapPart> usableList = new ArrayList<VRMapPart>();
    int maplistcount = mapList.size();
    for (int i = 0; i < maplistcount; i++) {
      VRMapPart vrmappart = mapList.get(i);
      if (!vrmappart.isLicensed() || vrmappart.getCountry() != country || vrmappart.isSingleOnly())
        continue;
      usableList.add(vrmappart);
    }

    if (mUsableMapList == null) {
      mUsableMapList = new CopyOnWriteArrayList<VRMapPart>();
    }
    // Clearing and then adding is not one step, so a reader may briefly see an empty list; the
    // readers' loops read the size once and tolerate that.
    mUsableMapList.clear();
    mUsableMapList.addAll(usableList);

    if (my_draw_request_handler != null) {
      my_draw_request_handler.requestDraw();
    }
  }

  /**
   * Registers a file that has just arrived. It is parsed into the live list, licensed, added to
   * the usable list if it qualifies, and local-map subscribers are notified even when the part is
   * unreadable. It returns null only when parsing fails.
   */
  public VRMapPart addedMap(String mapFilename) {
    VRMapPart mapPart = addMap(mapFilename);
    if (mapPart == null) {
      return null;
    }

    UserSettings settings = UserSettings.getInstance();
    boolean mapNotReadable = mapPart.my_unreadable;

    if (!mapNotReadable) {
      if (mapPart.my_tied_imei != null) {
        boolean isLicensed =
            VRLicenseManager.getInstance().isMapLicensed(mapPart.my_tied_imei);
        mapPart.setLicensed(isLicensed);
      } else {
        if (VRLicenseManager.getInstance()
            .isMapLicensed(mapPart.mSerialNumberPrefix)) {
          mapPart.setLicensed(true);
        } else {
          // A demo part is unlicensed when its map area exceeds 2536 and its scale is below a
          // limit of 500 times the vertical pixel size at its centre, or 500 when that size is 0.
          // For example, a pixel size of 2.0 gives a limit of 1000, so scale 250 with area 3000 is
          // unlicensed.
          if (mapPart.isDemo()) {
            int width = (int) mapPart.getMapArea();
            int demoZoomLimit = 500;

            short mapPartCountry = mapPart.getCountry();

            CoordConvertor cc = VRCoordConvertor.getConvertor();

            VRIntegerPoint mapPartCenter = mapPart.getBounds().getCenterPoint();
            double pixelSizeMetresVertical =
                cc.getPixelSizeMetresForNorthing(mapPartCenter.y, mapPartCountry);

            if (pixelSizeMetresVertical != 0) {
              demoZoomLimit = (int) (500 * pixelSizeMetresVertical);
            }

            if (width > 2536 && mapPart.getScale() < demoZoomLimit) {
              mapPart.setLicensed(false);
            } else {
              mapPart.setLicensed(true);
            }
          } else {
            mapPart.setLicensed(false);
          }
        }
      }

      // A qualifying part is appended to the existing usable list without ordering by scale. If
      // the usable list was never built, it is rebuilt in full.
      if (mapPart.isLicensed() && mapPart.getCountry() == MapSettings.getInstance()
          .getCountry() && !mapPart.isSingleOnly()) {
        if (mUsableMapList != null) {
          synchronized (mUsableMapList) {
            mUsableMapList.add(mapPart);
          }
        } else {
          rebuildUsableMapList(MapSettings.getInstance().getCountry());
        }
      }
    }

    mLocalMapsUpdatedSubject.onNext(null);
    return mapPart;
  }

  /**
   * Builds a list without the parts whose filename equals this one exactly (case-sensitive) and
   * swaps it in. The usable list is rebuilt and subscribers are notified only if something was
   * removed.
   */
  private void deletedMap(String mapFilename) {
    if (my_map_list == null) {
      return;
    }
    Vector<VRMapPart> mapList = my_map_list;

    Vector<VRMapPart> newList = new Vector<VRMapPart>();

    boolean removed_map_part = false;

    for (int i = 0; i < mapList.size(); i++) {
      VRMapPart mapPart = mapList.elementAt(i);

      if (mapPart.getFilename()
          .equals(mapFilename)) {
        removed_map_part = true;
      } else {//move all other maps into new list
        newList.add(mapPart);
      }
    }

    if (removed_map_part) {
      my_map_list = newList;
      rebuildUsableMapList(MapSettings.getInstance().getCountry(), newList);
      mLocalMapsUpdatedSubject.onNext(null);
    }
  }

  public boolean deleteMap(VRMapPart mapPart) {
    return deleteMap(mapPart.getFilename());
  }

  /**
   * A file that is already missing counts as deleted and is dropped from the lists. A failed
   * delete or a SecurityException returns false and leaves the lists untouched.
   */
  public boolean deleteMap(String mapFilename) {
    File file = new File(mapFilename);
    try {
      if (!file.exists()) {
        deletedMap(mapFilename);
        return true;
      }
      if (file.delete()) {
        deletedMap(mapFilename);
        return true;
      }
      return false;
    } catch (SecurityException ex) {
      return false;
    }
  }

  /**
   * Online mode lets the layer draw. Otherwise every usable part draws its sub-tiles and the drawn
   * counts are summed. If nothing was drawn and nothing is queued, the no-map text gets whether
   * other scales exist here, whether a country is set (not -1), both list sizes and the
   * header-loaded flag.
   */
  public void drawParts(VRMapViewState mapViewState, VRMapDrawer display) {
    if (mOnlineMapLayer != null) {
      mOnlineMapLayer.drawParts(mapViewState, display);
      return;
    }

    int n = 0;
    //don't synchronize() mapList as that causes deadlock
    if (mUsableMapList != null) {
      int nmaps = mUsableMapList.size();
      for (int i = 0; i < nmaps; ++i) {
        try {
          n += mUsableMapList.get(i).drawSubTiles(mapViewState, display);
        } catch (ArrayIndexOutOfBoundsException ex) {
          //maplist has changed since size() was called, just ignore for now
        }
      }
    }

    if ((n == 0) && (my_load_request_stack.size() == 0)) {
      boolean other_scales_exist = countMapsOfDifferentScaleHere(mapViewState.getMapDrawRect()) > 0;
      short country =
          MapSettings.getInstance().getCountry();

      display.drawNoMapText(other_scales_exist, country != -1,
          mUsableMapList != null ? mUsableMapList.size() : 0,
          my_map_list != null ? my_map_list.size() : 0, my_has_loaded_map_headers);
    }
  }

  /**
   * Fills pan_bounds and returns true when panning should be limited; it returns false with a null
   * list. With clamping on, it uses the same union as getGeoBounds and returns false if that union
   * is empty. With clamping off and country 17 it uses a fixed symmetric square. Otherwise it
   * returns false and pan_bounds is untouched.
   */
  public boolean getCurrentPanBounds(VRRectangle pan_bounds) {
    if (my_map_list == null) {
      return false;
    }

    UserSettings instance = UserSettings.getInstance();
    short country = MapSettings.getInstance().getCountry();
    if (instance.getClampPanToBounds() == true) {
      VRRectangle geo_bounds = new VRRectangle(0, 0, 0, 0);

      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.elementAt(i);
        if (!mapPart.isLicensed() || mapPart.getCountry() != country || mapPart.isSingleOnly()
            || mapPart.getScale() != my_current_scale) continue;
        if (geo_bounds.isRectZero()) {
          geo_bounds = mapPart.getCropBounds();
        } else {
          geo_bounds.setToUnionRect(mapPart.getCropBounds());
        }
      }

      pan_bounds.setRect(geo_bounds);
      return !pan_bounds.isRectZero();
    } else if (country == 17) {
      pan_bounds.bottom = 1509949440;
      pan_bounds.top = -pan_bounds.bottom;
      pan_bounds.left = -pan_bounds.bottom;
      pan_bounds.right = pan_bounds.bottom;
      return true;
    }

    return false;
  }

  public List<VRMapPart> getPremiumMapList() {
    // Returns the live list, hybrid online parts included, or null before the first read.
    return my_map_list;
  }

  /**
   * Case-insensitive filename match. The first match in list order wins.
   */
  public VRMapPart getMapByFilenameBlocking(final String filename) {
    if (filename == null) {
      return null;
    }

    if (my_map_list != null) {
      for (int i = 0; i < my_map_list.size(); i++) {
        VRMapPart mapPart = my_map_list.elementAt(i);
        if (mapPart.getFilename().equalsIgnoreCase(filename)) {
          return mapPart;
        }
      }
    }
    return null;
  }

  /**
   * Runs the lookup on VRSchedulers.cpu() and emits null when no part matches.
   */
  public Observable<VRMapPart> getMapByFilename(final String filename) {
    return Observable.create(new Observable.OnSubscribe<VRMapPart>() {
      @Override public void call(Subscriber<? super VRMapPart> subscriber) {
        subscriber.onNext(getMapByFilenameBlocking(filename));
        subscriber.onCompleted();
      }
    }).subscribeOn(VRSchedulers.cpu());
  }

  public interface VRUpdateMapTilesHandler {
  }

  public void setUpdateMapTilesHandler(VRUpdateMapTilesHandler handler) {
  }

  /**
   * Public entry: the switch is not forced, so selecting the source already in use returns null
   * and does nothing.
   */
  public VRRectangle setUseOnlineMapLayer(int online_layer, boolean geo_bounds_switch_mode,
      VRRectangle current_geo_bounds) {
    return setUseOnlineMapLayer(online_layer, geo_bounds_switch_mode, current_geo_bounds, false);
  }

  /**
   * A nonzero online_layer turns on online mode. Zero returns to offline maps, and with
   * geo_bounds_switch_mode it picks an offline part for the current view, sets its country and
   * returns the view converted into that part's coordinates. Listeners are notified in finally on
   * every path past the first check, the early offline return included.
   */
  private VRRectangle setUseOnlineMapLayer(int online_layer, boolean geo_bounds_switch_mode,
      VRRectangle current_geo_bounds, boolean forceChange) {
    // This check sits before the try, so the no-change case sends no listener notification.
    if (getOnlineMapSource() == online_layer && !forceChange) {
      return null;
    }

    MapSettings map_settings = MapSettings.getInstance();

    // Fetched before switching, so this call may create and start the cache manager.
    final VROnlineCacheManager cacheMgr = getCacheManager();
    try {
    if (online_layer != 0) {
      if (mOnlineMapLayer == null) {
        mOnlineMapLayer = new VROnlineMapLayer(this);
      }
      mOnlineMapLayer.changeSource(online_layer);

      // Each switch to online mode resets the scale to the fixed online start scale.
      my_current_scale = VRMath.pow2(12) * 450;

      if (map_settings.getCountry() != 17) {
        map_settings.setCountry((short) 17);
      }

      // The lookup is asynchronous. Its result is recorded with the cache manager and in map
      // history, and errors are ignored.
      OnlineMaps.getOnlineMap(online_layer).subscribe(new Action1<OnlineMapInfo>() {
        @Override public void call(final OnlineMapInfo onlineMapInfo) {
          cacheMgr.layerChanged(onlineMapInfo);
          MapHistory.addMap(onlineMapInfo);
        }
      }, new Action1<Throwable>() {
        @Override public void call(Throwable throwable) {
        }
      });

    } else {
      mOnlineMapLayer = null;
      if (cacheMgr != null) {
        cacheMgr.layerChanged(null);
      }
      if (geo_bounds_switch_mode) {
        CoordConvertor cc = VRCoordConvertor.getConvertor();
        CoordSystem ourCoordSystem =
            cc.getCoordSystem((short) 17);
        VRRectangle largestAreaGeoBounds = new VRRectangle();

        VRRectangle mercatorBounds = new VRRectangle();

        VRRectangle bestMapGeoBounds = new VRRectangle();
        VRMapPart mapPartToUse = null;
        VRMapPart largestAreaMapPart = null;

        double maxBoundsSize = 0;
        int maxMapPartScale = Integer.MAX_VALUE;
        int scaleOfSmallestCenterPointMap = Integer.MAX_VALUE;

        List<VRMapPart> mapsToCheck =
            new ArrayList<VRMapPart>();
        if (my_map_list == null) {
          my_map_list =
              new Vector<VRMapPart>();//initialise premium map list in case it wasn't already
        }
        if (my_map_list != null) {
          mapsToCheck.addAll(my_map_list);
        }

        for (int i = 0; i < mapsToCheck.size(); i++) {
          VRMapPart mapPart2Check = mapsToCheck.get(i);
          // The view arrives in country 17 coordinates. For a part of another country both corners
          // are converted into that country's system and the rect is normalized.
          mercatorBounds.setRect(current_geo_bounds);
          if (mapPart2Check.getCountry() != 17) {
            short mapPartCountry = mapPart2Check.getCountry();

            VRDoublePoint oldTopleft = cc.convertENtoENInternal(current_geo_bounds.left,
                current_geo_bounds.top, ourCoordSystem,
                cc.getCoordSystem(mapPartCountry), null);
            VRDoublePoint oldBottomRight = cc.convertENtoENInternal(current_geo_bounds.right,
                current_geo_bounds.bottom, ourCoordSystem,
                cc.getCoordSystem(mapPartCountry), null);

            mercatorBounds.setRect((int) oldTopleft.x, (int) oldTopleft.y, (int) oldBottomRight.x,
                (int) oldBottomRight.y);

            mercatorBounds.normalizeRect();
          }
          // Only parts with sub-tiles inside the view are candidates. The area tracker keeps the
          // part with the largest overlap with its crop bounds. A part within 95% of that area but
          // of smaller scale also wins: best 1000 at scale 50, then 960 at scale 25 passes because
          // 960 >= 950.
          if (mapPart2Check.anySubTilesInsideRect(mercatorBounds)) {
            VRRectangle intersectRect = new VRRectangle();
            intersectRect.setToIntersectRect(mercatorBounds, mapPart2Check.getCropBounds());
            double currentRecSize = intersectRect.getArea();

            boolean largerRectangle = currentRecSize > maxBoundsSize;
            boolean largerScale =
                currentRecSize >= (maxBoundsSize * 0.95)
                    && mapPart2Check.getScale() < maxMapPartScale;
            if (largerRectangle || largerScale) {
              largestAreaGeoBounds.setRect(mercatorBounds);
              maxBoundsSize = currentRecSize;
              largestAreaMapPart = mapPart2Check;
            }
            VRIntegerPoint mapCentrePoint;
            mapCentrePoint = mercatorBounds.getCenterPoint();
            // The second tracker keeps the smallest-scale part whose bounds contain the view
            // centre and whose overlap is positive.
            if (currentRecSize > 0 && mapPart2Check.getBounds().containsPoint(mapCentrePoint)
                && mapPart2Check.getScale() < scaleOfSmallestCenterPointMap) {
              scaleOfSmallestCenterPointMap = mapPart2Check.getScale();
              mapPartToUse = mapPart2Check;
              bestMapGeoBounds.setRect(mercatorBounds);

            }
          }
        }
        // prefer the smallest scale map covering the centre, else the one covering most area
        if (mapPartToUse == null) {
          if (largestAreaMapPart != null) {
            bestMapGeoBounds = largestAreaGeoBounds;
            mapPartToUse = largestAreaMapPart;
          } else {
            bestMapGeoBounds = null;
          }
        }

        // Null when there is no candidate. The code then falls through to setOnlineMapLayer(0) and
        // returns null.
        current_geo_bounds = bestMapGeoBounds;

        // A part was chosen: offline mode and its country are stored, and the converted bounds are
        // returned, with finally still notifying listeners.
        if (mapPartToUse != null) {
          map_settings.setCountry(mapPartToUse.getCountry());
          map_settings.setOnlineMapLayer(0);
          MapHistory.addMap(mapPartToUse);
          return current_geo_bounds;
        }
      }
    }

    // Reached in online mode, and in offline mode when no part was chosen or switch mode is off.
    map_settings.setOnlineMapLayer(online_layer);
    } finally {
      VRMapChangedListeners.getInstance().notifyListenersOfNewLayerSelected();
    }
    return null;
  }

  public boolean isUsingOnlineMapLayer() {
    return mOnlineMapLayer != null;
  }

  /**
   * Always false in online mode. Otherwise true as soon as any usable part reports being hybrid.
   */
  public boolean isUsingHybridMapLayer() {
    if (isUsingOnlineMapLayer()) {
      return false;
    }

    //search if maps contain hybrids
    if (mUsableMapList == null) {
      return false;
    }

    for (VRMapPart vrMapPart : mUsableMapList) {
      if (vrMapPart.isHybridOnlineMap()) {
        return true;
      }
    }
    return false;
  }

  public List<VROnlineMapPart> getHybridOnlineMapParts() {
    List<VROnlineMapPart> parts = new ArrayList<VROnlineMapPart>();

    if (mUsableMapList == null) {
      return parts;
    }

    for (VRMapPart vrMapPart : mUsableMapList) {
      if (vrMapPart.isHybridOnlineMap()) {
        // The cast relies on isHybridOnlineMap being true only for VROnlineMapPart instances; any
        // other class would throw ClassCastException.
        parts.add((VROnlineMapPart) vrMapPart);
      }
    }
    return parts;
  }

  public int getOnlineMapSource() {
    return mOnlineMapLayer != null ? mOnlineMapLayer.getDisplaySource() : 0;
  }

  /**
   * Synchronized with loadPartsForRect. The shared stack is cleared first, and any exception while
   * clearing the parts' own requests, such as a null usable list, is swallowed.
   */
  public synchronized void clearLoadRequestStack() {
    my_load_request_stack.clearLoadRequestStack();
    try {
      int nmaps = mUsableMapList.size();
      for (int i = 0; i < nmaps; ++i) {
        mUsableMapList.get(i).clearLoadRequests();
      }
    } catch (Exception ex) {
    }
  }

  public void clearMapCache(int days) {
    // The days value goes straight to pruneByAge. The cache manager is created and started here if
    // needed.
    getCacheManager().pruneByAge(days);
  }

  /** Saved selections changed: the cache manager re-checks the cache against its target size. */
  public void resetCacheSize() {
    getCacheManager().cacheSizeChanged();
  }

  public VROnlineCacheManager getCacheManager() {
    if (mCacheManager == null) {
      mCacheManager = new VROnlineCacheManager(mSelectionManager);
      mCacheManager.start();
    }
    return mCacheManager;
  }

  public void addedFileToCache(int i, int j, int k) {
    getCacheManager().fileAdded(i, j, k);
  }

  public VROnlineMapLayer getOnlineMapLayer() {
    return mOnlineMapLayer;
  }

  /**
   * Deletes the files of parts that currentOnlineMap can merge with and whose bounds lie inside
   * rectToDelete, skipping currentOnlineMap itself. Nothing is deleted when either argument is
   * null. deletedMap builds a new Vector instead of removing from the one being iterated, so the
   * loop carries on over the original list.
   */
  public void removeMapsMatching(VRMapPart currentOnlineMap, VRRectangle rectToDelete) {
    if (my_map_list != null) {
      for (VRMapPart vrMapPart : my_map_list) {
        if (vrMapPart == currentOnlineMap) {
          continue;
        }

        if (currentOnlineMap != null) {
          if (currentOnlineMap.canMerge(vrMapPart)) {
            if (rectToDelete != null && rectToDelete.containsRect(vrMapPart.getBounds())) {
              new File(vrMapPart.getFilename()).delete();
              deletedMap(vrMapPart.getFilename());
            }
          }
        }
      }
    }
  }

  public VRMapPart getSingleMapPart() {
    return null;
  }

  @Override public void onSelectedMapChanged() {
    // Turns the listener callback into an item on the main-map observable.
    mMainMapChangedSubject.onNext(null);
  }
}
