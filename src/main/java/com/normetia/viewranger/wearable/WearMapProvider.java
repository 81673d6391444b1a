/*
 * Serves map tile images to a wearable. processTileRequest reads TileDetails from an incoming
 * DataPackage and, by map type, picks the online, hybrid or local tile provider, rebuilding the
 * held provider when the request names a different map. Each path loads a bitmap and answers
 * through the RequestHandler with a BitmapPayload that carries no image when nothing loaded;
 * several failure paths answer with null instead. The three provider fields persist between
 * requests, so consecutive tiles from the same map reuse one provider.
 */
package com.normetia.viewranger.wearable;

import android.graphics.Bitmap;
import android.util.Log;

import com.normetia.viewranger.VRConfigure;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map.VRMapPart;
import com.normetia.viewranger.map_new.OnlineMapTile;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.map_new.providers.HybridTileProvider;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.providers.OnlineTileProvider;
import com.normetia.viewranger.utilsandroid.VRLogger;
import com.normetia.viewranger.wearcommunication.DataPackage;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.payloads.BitmapPayload;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileDetails;

import java.util.ArrayList;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class WearMapProvider {

    /**
     * Used for every reply, so each handled request is answered through this one handler.
     */
    private RequestHandler requestHandler;

    private OnlineTileProvider onlineProvider;
    private LocalTileProvider localProvider;
    private HybridTileProvider hybridTileProvider;

    /**
     * Starts with the default online source and empty local and hybrid providers;
     * processTileRequest replaces them as requests arrive.
     */
    public WearMapProvider(RequestHandler requestHandler) {
        this.requestHandler = requestHandler;

        onlineProvider = new OnlineTileProvider(VRConfigure.getOnlineMapDefaultSourceId());
        localProvider = new LocalTileProvider();
        hybridTileProvider = new HybridTileProvider();
    }

    /**
     * A new provider is built rather than the old one being changed; processTileRequest compares
     * its layerId to decide when this is needed.
     */
    private void updateOnlineProvider(int layerId) {
        VRLogger.logw("WMP", "update online provider to " + layerId);
        onlineProvider = new OnlineTileProvider(layerId);
    }

    /**
     * Fetches the online map list and builds a provider from the first source whose country
     * matches the request. It emits null when none matches, and the caller answers that case with
     * a null response.
     */
    private Observable<HybridTileProvider> updateHybridProvider(final MapDetails mapDetails) {
        return OnlineMaps.getOnlineMaps().flatMap(new Func1<ArrayList<OnlineMapInfo>, Observable<HybridTileProvider>>() {
            @Override
            public Observable<HybridTileProvider> call(ArrayList<OnlineMapInfo> onlineMaps) {
                for (final OnlineMapInfo mapSource : onlineMaps) {
                    if (mapSource.getCountry() == mapDetails.country) {
                        return HybridTileProvider.create(mapSource);
                    }
                }

                return Observable.just(null);
            }
        });
    }

    /**
     * Two-stage fallback: first build from the map part named in the details plus all similar
     * parts. If that loads nothing, build from all maps for the country at the base zoom. The
     * result is null if neither stage loads any map.
     */
    private Observable<LocalTileProvider> getLocalTileProvider(final MapDetails details) {
        final String lastUsedMapPart = details.mapPart;
        VRLogger.logw("WMP", "update local provider to " + details);
        return VRApplication.getApp().getMapController().getMapByFilename(lastUsedMapPart).map(new Func1<VRMapPart, LocalTileProvider>() {
            @Override
            public LocalTileProvider call(VRMapPart vrMapPart) {
                VRLogger.logw("WMP", "create provider from part");
                if (vrMapPart != null) {
                    final LocalTileProvider provider = new LocalTileProvider();
                    // A count of zero means the part yielded no usable maps, so the country
                    // fallback runs instead.
                    final int mapsLoaded = provider.addAllSimilarMapParts(vrMapPart);
                    if (mapsLoaded > 0) {
                        VRLogger.logw("WMP", "success create provider from part");
                        return provider;
                    }
                }

                return null;
            }
        }).map(new Func1<LocalTileProvider, LocalTileProvider>() {
            @Override
            public LocalTileProvider call(LocalTileProvider provider) {
                // A non-null provider from the first stage passes through unchanged.
                if (provider == null) {
                    VRLogger.logw("WMP", "create provider from country");
                    final LocalTileProvider countryProvider = new LocalTileProvider();
                    final int mapsLoaded = countryProvider.addCountry(details.country, details.baseZoom);

                    if (mapsLoaded > 0) {
                        VRLogger.logw("WMP", "success create provider from country");
                        return countryProvider;
                    }
                }

                return provider;
            }
        });
    }

    /**
     * The payload is cast to TileDetails, so other payload types throw here. A request without map
     * details returns without any reply.
     */
    public void processTileRequest(final DataPackage dataPackage) {
        final TileDetails details = (TileDetails) dataPackage.getPayload();
        final MapDetails mapDetails = details.mapDetails;

        if (mapDetails == null)  {
            return;
        }

        VRLogger.logw("WMP", "process tile req " + details);

        // type 1: online map, type 2: hybrid map, otherwise local map
        if (mapDetails.type == 1) {
            // For example, a request for layer 5 while the provider holds layer 3 rebuilds it
            // before loading.
            if (onlineProvider == null || onlineProvider.layerId != mapDetails.layerId) {
                updateOnlineProvider(mapDetails.layerId);
            }

            processOnlineTileRequest(dataPackage);

        } else if (mapDetails.type == 2) {
            // The hybrid provider is built asynchronously, so the tile is processed only once the
            // new provider arrives; otherwise the held one is reused.
            if (hybridTileProvider == null || !mapDetails.id.equals(hybridTileProvider.getMapDetails().id)) {
                updateHybridProvider(mapDetails).subscribe(new Action1<HybridTileProvider>() {
                    @Override
                    public void call(HybridTileProvider mapProvider) {
                        if (mapProvider != null) {
                            // The field must be set before processing, because
                            // processHybridTileRequest reads hybridTileProvider rather than a
                            // parameter.
                            hybridTileProvider = mapProvider;
                            processHybridTileRequest(dataPackage);
                        } else {
                            VRLogger.logw("WMP", "returned null hybrid provider");
                            requestHandler.sendResponse(dataPackage, null);
                            requestHandler.sendResponse(dataPackage, null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        VRLogger.logw("WMP", "error getting hybrid provider!! ");
                        requestHandler.sendResponse(dataPackage, null);
                        VRLogger.logex(throwable);
                    }
                });
            } else {
                processHybridTileRequest(dataPackage);
            }

        } else {
            // The local provider is reused only when country, base zoom and tile size all match;
            // any one difference triggers a rebuild.
            if (localProvider == null || mapDetails.country != localProvider.getCountry() || localProvider.getBaseZoom() != mapDetails.baseZoom || localProvider.getPartTileSize() != mapDetails.tileSize) {
                getLocalTileProvider(mapDetails).subscribe(new Action1<LocalTileProvider>() {
                    @Override
                    public void call(LocalTileProvider mapProvider) {
                        if (mapProvider != null) {
                            localProvider = mapProvider;
                            processLocalTileRequest(dataPackage);
                        } else {
                            VRLogger.logw("WMP", "returned null provider");
                            requestHandler.sendResponse(dataPackage, null);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        VRLogger.logw("WMP", "error getting local provider!! ");
                        VRLogger.logex(throwable);
                        requestHandler.sendResponse(dataPackage, null);
                    }
                });
            } else {
                processLocalTileRequest(dataPackage);
            }
        }
    }

    /**
     * Loading errors are turned into a null bitmap, so the wearable still gets a reply, just one
     * with an empty payload.
     */
    private void processHybridTileRequest(final DataPackage dataPackage) {
        final TileDetails details = (TileDetails) dataPackage.getPayload();

        VRLogger.logw("WMP", "processHybridTileRequest " + details);

        hybridTileProvider.loadBitmap(details.x, details.y, details.step, null).onErrorReturn(new Func1<Throwable, Bitmap>() {
            @Override
            public Bitmap call(Throwable throwable) {
                return null;
            }
        }).subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                final BitmapPayload payload = new BitmapPayload();
                Log.w("Jordan", "loaded onlive vrc " + details + "");
                if (bitmap != null) {
                    payload.setImage(bitmap);
                }

                requestHandler.sendResponse(dataPackage, payload);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                requestHandler.sendResponse(dataPackage, null);
            }
        });
    }

    /**
     * Loads synchronously on the calling thread and always replies, with an image only when a
     * bitmap was found.
     */
    private void processLocalTileRequest(final DataPackage dataPackage) {
        final TileDetails details = (TileDetails) dataPackage.getPayload();

        VRLogger.logw("WMP", "processLocalTileRequest " + details);

        final Bitmap bitmap = localProvider.loadBitmap(details.x, details.y, details.step);
        final BitmapPayload payload = new BitmapPayload();

        if (bitmap != null) {
            payload.setImage(bitmap);
            VRLogger.logw("WMP", "loaded bitmap for tile " + details);
        } else {
            VRLogger.logw("WMP", "no bitmap loaded for tile " + details);
        }

        requestHandler.sendResponse(dataPackage, payload);
    }

    /**
     * Checks the cache first on the provider's scheduler; a hit replies at once, and a miss loads
     * from the network on the io scheduler and then replies. Any error in the chain answers with
     * null.
     */
    private void processOnlineTileRequest(final DataPackage dataPackage) {
        final TileDetails details = (TileDetails) dataPackage.getPayload();

        VRLogger.logw("WMP", "processOnlineTileRequest " + details);

        Observable.just(new OnlineMapTile(details.x, details.y, details.step, 1, null))
                .subscribeOn(onlineProvider.getScheduler())
                .flatMap(new Func1<OnlineMapTile, Observable<OnlineMapTile>>() {
                    @Override
                    public Observable<OnlineMapTile> call(OnlineMapTile vrcMapTile) {
                        if (vrcMapTile.loadFromCache(onlineProvider)) {
                            VRLogger.logw("WMP", "loaded tile from cache " + vrcMapTile);
                            sendTileResponse(dataPackage, vrcMapTile);
                            // Completing empty here stops the chain before the network stage, so a
                            // cached tile is answered exactly once.
                            return Observable.empty();
                        }

                        return Observable.just(vrcMapTile);
                    }
                }).flatMap(new Func1<OnlineMapTile, Observable<OnlineMapTile>>() {
                    @Override
                    public Observable<OnlineMapTile> call(OnlineMapTile vrcMapTile) {
                        return vrcMapTile.loadFromNetwork(onlineProvider, null).subscribeOn(Schedulers.io());
                    }
                }).map(new Func1<OnlineMapTile, Boolean>() {
            @Override
            public Boolean call(OnlineMapTile tile) {
                if (tile != null) {
                    VRLogger.logw("WMP", "loaded tile from network " + tile);
                }

                // A null tile still gets a reply, because sendTileResponse sends an empty payload.
                sendTileResponse(dataPackage,tile);

                return Boolean.TRUE;
            }
        }).subscribe(new Action1<Boolean>() {
            // Nothing to do here: replies are sent inside the chain, and subscribing is what
            // starts it.
            @Override
            public void call(Boolean sent) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                VRLogger.logw("WMP", "error loading online tile " + details);
                VRLogger.logex(throwable);
                requestHandler.sendResponse(dataPackage, null);
            }
        });
    }

    /**
     * The image is attached only when both the tile and its bitmap are non-null; otherwise an
     * empty payload is sent.
     */
    private void sendTileResponse(DataPackage dataPackage, MapTile tile) {
        final BitmapPayload payload = new BitmapPayload();

        if (tile != null && tile.getBitmap() != null) {
            payload.setImage(tile.getBitmap());
        }

        requestHandler.sendResponse(dataPackage, payload);
    }
}
