/*
 * Copies one route, its map details, media images, icons and map tiles from the phone onto a watch
 * as one untethered session. After send() moves work to a background scheduler, each step starts
 * the next from its reply callback: pick a tile provider, open the session, send the route, then
 * the map details, then media one by one, then icons, then tiles, and finally a route delete
 * request followed by endSession. The queues are drained from the head, so each item is taken
 * once, and progress rises by one per request. Most steps first check the shared cancel indicator
 * and stop through notifyCancelled. Tile failures get one retry pass and abort the transfer only
 * past a threshold; media and icon failures that reach a callback are logged and skipped.
 */
package com.normetia.viewranger.wearable.untether;

import android.graphics.Bitmap;

import com.normetia.viewranger.VRCoordinate;
import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.ITileProvider;
import com.normetia.viewranger.map.MapDrawer;
import com.normetia.viewranger.map.MapTile;
import com.normetia.viewranger.map_new.providers.LocalTileProvider;
import com.normetia.viewranger.map_new.utils.MapSelectUtils;
import com.normetia.viewranger.mapobjects.RouteWaypoint;
import com.normetia.viewranger.mapobjects.RouteWaypoints;
import com.normetia.viewranger.network.api.ImageService;
import com.normetia.viewranger.overlay.VRIcons;
import com.normetia.viewranger.overlay.VRTagField;
import com.normetia.viewranger.ui.utils.VRSchedulers;
import com.normetia.viewranger.wearcommunication.RequestHandler;
import com.normetia.viewranger.wearcommunication.WearDevice;
import com.normetia.viewranger.wearcommunication.WearRequest;
import com.normetia.viewranger.wearcommunication.payloads.UntetherPayload;
import com.normetia.viewranger.wearcommunication.requests.RouteDeleteRequest;
import com.normetia.viewranger.wearcommunication.requests.map.MapDetails;
import com.normetia.viewranger.wearcommunication.requests.map.TileDetails;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherDataPackage;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherMapDetailsRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherMediaRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherRouteRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherSessionRequest;
import com.normetia.viewranger.wearcommunication.requests.untether.UntetherTileRequest;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class UntetherRouteSender extends UntetherSender {

    private RouteWaypoints route;
    private MapDetails mapDetails;
    /**
     * Work queue of tiles still to load; loadNextTile removes from the head, and the first pass
     * ends when this list is empty.
     */
    private ArrayList<MapTile> tiles = new ArrayList<>();
    /**
     * Tiles that failed on the first pass; once tiles is empty they are taken from the head, and
     * each is tried one more time.
     */
    private ArrayList<MapTile> retryTiles = new ArrayList<>();
    private ITileProvider tileProvider;
    /**
     * Failure threshold computed in loadTiles; loadNextTile aborts once erroredTiles reaches it.
     */
    private float allowedFailures;
    /**
     * Counts only failures during the retry pass; first-pass failures are queued rather than
     * counted.
     */
    private float erroredTiles;
    /**
     * Set when the first pass is exhausted and never cleared; it selects both the queue
     * loadNextTile draws from and how a failure is handled.
     */
    private boolean retrying;
    private ArrayList<VRTagField> media = new ArrayList<>();
    private ArrayList<String> icons = new ArrayList<>();
    private WearDevice deviceDetails;
    /**
     * Percentage of the initial tile count allowed to fail in the retry pass, with a floor of four
     * applied in loadTiles.
     */
    private float ALLOWED_ERRORED_TILE_PERCENTAGE = 2.0f;

    public UntetherRouteSender(int sessionId, String watchId, UntetheredRoute untetheredRoute, OnSenderUpdated listener) {
        super(sessionId, watchId, VRApplication.getApp().getString(R.string.android_wear_transfer_queued), listener);
        // The lists are assigned by reference, not copied, so the removals made while sending also
        // empty the lists held by untetheredRoute.
        this.icons = untetheredRoute.icons;
        this.media = untetheredRoute.media;
        this.mapDetails = untetheredRoute.mapDetails;
        this.deviceDetails = untetheredRoute.deviceDetails;
        this.route = untetheredRoute.route;
        this.tiles = untetheredRoute.tiles;
        int key = untetheredRoute.routeId;

        this.erroredTiles = 0.0f;
        this.retrying = false;
        this.retryTiles = new ArrayList<>();
        // The route id becomes the object id reported in every SenderDetails update.
        senderDetails.objectId = String.valueOf(key);
    }

    @Override
    public void send() {
        setTitle(getString(R.string.android_wear_transfer_preparing));
        // The observable never emits; subscribing on the network scheduler only serves to run
        // getTileProvider off the calling thread.
        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                getTileProvider();
            }
        }).subscribeOn(VRSchedulers.network()).subscribe();
    }

    private void getTileProvider() {

        if (cancelIndicator.isCancelled()) {
            notifyCancelled();
            return;
        }

        l("load tile provider w:" + this.deviceDetails.getWidth() + " h:" + this.deviceDetails.getHeight());

        ArrayList<VRCoordinate> coords = new ArrayList<>();

        // The provider choice is based on the waypoint coordinates plus the route bounds.
        for (RouteWaypoint waypoint : this.route.getWaypoints()) {
            coords.add(waypoint.getCoordinate());
        }
        MapSelectUtils.getBestHighResTileProvider(coords, route.getRoute().getBounds(), true).subscribeOn(VRSchedulers.cpu()).subscribe(new Action1<ITileProvider>() {
            @Override
            public void call(ITileProvider iTileProvider) {
                // Kept in a field because loadTiles, loadNextTile and sendTile all read it later.
                tileProvider = iTileProvider;
                l("got tile provider " + tileProvider.getLicense());
                startSession();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                notifyError("Error getting tile provider", throwable);
            }
        });
    }

    private void startSession() {

        if (cancelIndicator.isCancelled()) {
            notifyCancelled();
            return;
        }

        setTitle(getString(R.string.android_wear_transfer_transferring));
        // One progress step per tile, media item and icon, plus two for the route and map details
        // requests; for example 50 tiles, 3 media and 2 icons give 57.
        this.maxProgress = this.tiles.size() + this.media.size() + this.icons.size() + 2;
        this.progress = 0;
        notifyUpdated();

        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        // Session action 0 opens the session; endSession and notifyCancelled in the base class
        // send 1 and 2 for the same session id.
        WearRequest<UntetherSessionRequest.RequestPayload, UntetherPayload> sessionRequest = new UntetherSessionRequest(this.sessionId, 0);
        requestHandler.sendRequestTo(this.watchId, sessionRequest);

        sessionRequest.getObservable().subscribe(new Action1<UntetherPayload>() {
            @Override
            public void call(UntetherPayload untetherPayload) {
                // A result code of 500 from the watch stops the transfer before anything else is
                // sent.
                if (untetherPayload.resultCode == 500) {
                    notifyError("Error creating session on the watch", null);
                    return;
                }
                sendRoute();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                notifyError("Error sending session start to watch", throwable);
            }
        });
    }

    private void sendRoute() {

        if (cancelIndicator.isCancelled()) {
            notifyCancelled();
            return;
        }

        l("Sending route to session " + this.sessionId);

        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        // Progress is pre-incremented so the request carries its own step number, 1 here,
        // alongside the total.
        WearRequest<UntetherDataPackage<String>, String> routeRequest = new UntetherRouteRequest(this.sessionId, ++this.progress, this.maxProgress, this.route);
        requestHandler.sendRequestTo(this.watchId, routeRequest);

        routeRequest.getObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // The watch answers with the literal string "ERROR" on failure; any other reply
                // counts as success.
                if (s.equals("ERROR")) {
                    notifyError("Error saving route on watch", null);
                    return;
                }
                notifyUpdated();
                sendMapDetails();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                notifyError("Error sending route to watch", throwable);
            }
        });
    }

    private void sendMapDetails() {

        l("sending map details " + mapDetails.id);

        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        // The map details are filed on the watch under the route's map object id, which the media
        // and tile requests reuse.
        WearRequest<UntetherMapDetailsRequest.UntetherMapDetailsPackage, String> mapDetailsRequest = new UntetherMapDetailsRequest(this.sessionId, ++this.progress, this.maxProgress, this.mapDetails, route.getRoute().getMapObjectId());
        requestHandler.sendRequestTo(this.watchId, mapDetailsRequest);

        mapDetailsRequest.getObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                if (s.equals("ERROR")) {
                    notifyError("Error saving map data on watch", null);
                    return;
                }
                notifyUpdated();
                l("sent map details");
                loadNextMedia();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                notifyError("Error sending map data to watch", throwable);
            }
        });
    }

    private void loadNextMedia() {
        if (cancelIndicator.isCancelled()) {
            notifyCancelled();
            return;
        }
        // When media runs out, control moves to icons; sendMedia also calls back here after each
        // icon, which is how the icon loop keeps going.
        if (media.size() <= 0) {
            loadNextIcon();
            return;
        }
        final VRTagField tagField = this.media.get(0);
        // The image URL is requested at the watch's screen width and height.
        final String media = tagField.getImageUrl(this.deviceDetails.getWidth(), this.deviceDetails.getHeight());
        // Removed before loading, so an item that fails is skipped rather than tried again.
        this.media.remove(0);
        l("load img " + media);
        ImageService.getService().loadBytes(new ImageService.BitmapRequest(media)).subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] bytes) {
                // A null byte array is treated like a failure: the item is logged and the next one
                // loaded without advancing progress.
                if (bytes == null) {
                    l("error loading media" + media);
                    loadNextMedia();
                    return;
                }
                sendMedia(tagField.getText(), bytes);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                l("Media error " + media);
                loadNextMedia();
                throwable.printStackTrace();
            }
        });

    }

    private void loadNextIcon() {
        if (cancelIndicator.isCancelled()) {
            notifyCancelled();
            return;
        }
        if (this.icons.size() <= 0) {
            loadTiles();
            return;
        }
        final String icon = this.icons.get(0);
        this.icons.remove(0);
        // Icon width scales with screen density, 10 for the default waypoint icon and 13 for any
        // other; at density 2.0 that is 20 or 26.
        int iconWidth = (int) (deviceDetails.getDensity() * (icon.equals("defaultwaypoint") ? 10 : 13));
        l("load icon " + icon);
        VRIcons.getCompressedIcon(icon, iconWidth).subscribe(new Action1<byte[]>() {
            @Override
            public void call(byte[] bytes) {
                if (bytes != null) {
                    sendMedia(icon, bytes);
                } else {
                    l("error getting icon" + icon);
                    loadNextIcon();
                }
            }
        });
    }

    private void sendMedia(final String media, byte[] bytes) {
        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        WearRequest<UntetherMediaRequest.UntetherMediaPackage, String> mapDetailsRequest = new UntetherMediaRequest(this.sessionId, ++this.progress, this.maxProgress, this.route.getRoute().getMapObjectId(), media, bytes);
        // Media requests get their own timeout of 10, set before the request is sent.
        mapDetailsRequest.setTimeout(10);
        requestHandler.sendRequestTo(this.watchId, mapDetailsRequest);
        // Both outcomes continue with loadNextMedia, so one failed image or icon does not abort
        // the session; only a success calls notifyUpdated.
        mapDetailsRequest.getObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                if (s.equals("ERROR")) {
                    l("Erro saving media " + media);
                    loadNextMedia();
                    return;
                }
                notifyUpdated();
                loadNextMedia();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                throwable.printStackTrace();
                loadNextMedia();
                l("Erro sending media " + media);
            }
        });
    }

    private void loadTiles() {

        // The anonymous drawer hands each loaded tile to sendTile and routes tile errors through
        // the same first-pass queue or retry count used by loadNextTile.
        new MapDrawer(tileProvider, null) {

            @Override
            public void addTile(MapTile mapTile, boolean b) {
                l("loaded " + mapTile.toString());
                sendTile(mapTile);
            }

            @Override
            public void tileError(MapTile mapTile) {
                if (retrying) {
                    l("PROPER ERRROR " + mapTile.toString());
                    erroredTiles++;
                } else {
                    l("Queue retry " + mapTile.toString());
                    retryTiles.add(mapTile);
                }
                loadNextTile();
            }
        };

        // The threshold is 2 percent of the full tile list, taken before any tile is removed, but
        // never below 4; 500 tiles allow 10 failures, while 100 tiles still allow 4.
        allowedFailures = Math.max(this.tiles.size() * (ALLOWED_ERRORED_TILE_PERCENTAGE / 100.0f), 4f);
        loadNextTile();
    }

    private void loadNextTile() {
        if (cancelIndicator.isCancelled()) {
            notifyCancelled();
            return;
        }

        // Checked before taking a tile, so with a limit of 4 the call after the fourth counted
        // retry failure ends the transfer.
        if (erroredTiles >= allowedFailures) {
            notifyError("Failed to load too many tiles", null);
            return;
        }

        // With both queues empty the tile phase is done; otherwise an empty first-pass queue
        // switches to the retry pass.
        if (tiles.size() == 0) {
            if (retryTiles.size() == 0) {
                finished();
                return;
            }
            retrying = true;
        }

        final MapTile tile;
        if (retrying) {
            tile = retryTiles.get(0);
            retryTiles.remove(0);
            l("Retrying.... " + tile.toString());
        } else {
            tile = tiles.get(0);
            tiles.remove(0);
        }

        // Success is not signalled here because onNext and onCompleted do nothing; the chain
        // continues only when sendTile or an error path calls loadNextTile again.
        tileProvider.loadTiles(new ArrayList<>(Arrays.asList(tile)), tile.getStep(), cancelIndicator).subscribe(new Subscriber<Boolean>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // First-pass failures are queued for one retry; failures while retrying are
                // counted against allowedFailures and dropped.
                if (retrying) {
                    l("PROPER ERRROR " + tile.toString());
                    erroredTiles++;
                } else {
                    l("Queue retry " + tile.toString());
                    retryTiles.add(tile);
                }
                loadNextTile();
            }

            @Override
            public void onNext(Boolean aBoolean) {

            }
        });
    }

    private void sendTile(final MapTile mapTile) {

        if (cancelIndicator.isCancelled()) {
            notifyCancelled();
            return;
        }
        // A tile without a bitmap counts as a failure, except that on the first pass a
        // LocalTileProvider tile is skipped without retry or count.
        if (mapTile != null && mapTile.getBitmap() == null) {
            if (retrying) {
                l("PROPER ERRROR " + mapTile.toString());
                erroredTiles++;

            } else if (!(tileProvider instanceof LocalTileProvider)) {
                // Only tiles of non-local providers are queued for retry
                l("Queue retry " + mapTile.toString());
                retryTiles.add(mapTile);

            } else {
                l("Tile failed but ignore for premium " + mapTile.toString());

            }
            loadNextTile();
            return;
        }
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        // Tile bitmaps are sent as PNG; the quality argument has no effect because PNG is
        // lossless.
        mapTile.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, bytestream);

        byte[] bytearray = bytestream.toByteArray();

        // On the watch the tile is identified by the map details plus its x, y and step.
        TileDetails tileDetails = new TileDetails(this.mapDetails, mapTile.getX(), mapTile.getY(), mapTile.getStep());
        notifyUpdated();
        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        WearRequest<UntetherTileRequest.UntetherTilePackage, String> tileRequest = new UntetherTileRequest(this.sessionId, ++this.progress, this.maxProgress, this.route.getRoute().getMapObjectId(), tileDetails, bytearray);
        requestHandler.sendRequestTo(this.watchId, tileRequest);

        tileRequest.getObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                // A storage error reported by the watch ends the whole transfer, unlike a send
                // failure below, which goes through the retry handling.
                if (s.equals("ERROR")) {
                    notifyError("Error storing tile on watch", null);
                    return;
                }
                loadNextTile();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (retrying) {
                    l("PROPER ERRROR " + mapTile.toString());
                    erroredTiles++;

                } else {
                    l("Queue retry " + mapTile.toString());
                    retryTiles.add(mapTile);
                }
                loadNextTile();
            }
        });

    }

    private void finished() {
        RequestHandler requestHandler = VRApplication.getVRGoogleApiClient().getRequestHandler();
        // Sent after the last tile with the route's map object id; whatever the reply, the session
        // is then closed with endSession.
        WearRequest<String, String> routeRequest = new RouteDeleteRequest(route.getRoute().getMapObjectId());
        requestHandler.sendRequestTo(this.watchId, routeRequest);
        routeRequest.getObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String s) {
                endSession();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                notifyError("Error deleting previous route on the watch", throwable);
            }
        });

    }
}
