/*
 * Lays a grid of purchasable map-tile buttons over the map, draws their outlines, and fetches
 * prices for them. drawBackgroundGrid is the entry point. It backs off after repeated request
 * failures and drops all buttons while offline. It then calls getVisibleMapTileButtons, which uses
 * the layer from getMapLayer to walk a tile-aligned grid across the visible map rectangle. Each
 * cell reuses a button from the static ButtonCache or creates one, and gets its state from map
 * coverage. Buttons needing price data are sent in batches of up to 100 through doNetworkRequest,
 * whose results arrive on the main thread, update the buttons and request a redraw.
 */
package com.normetia.viewranger.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.collection.LruCache;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.content.VRMapSearchController;
import com.normetia.viewranger.content.VRMapSearchItem;
import com.normetia.viewranger.network.compatibility.http.HttpAuth;
import com.normetia.viewranger.network.compatibility.http.HttpMapService;
import com.normetia.viewranger.network.compatibility.map_tiles.MapTileResponse;
import com.normetia.viewranger.network.compatibility.map_tiles.models.MapTile;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.tilesbutton.VRBuyMapTileButton;
import com.normetia.viewranger.settings.AppSettings;
import com.normetia.viewranger.settings.MapSettings;
import com.normetia.viewranger.settings.UserSettings;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class VRBuyMapTileManager {

    /**
     * Static, so every manager instance shares the same buttons and the static refresh methods
     * reach all of them.
     */
    private static ButtonCache sCache = new ButtonCache();

    /**
     * Empties the LRU tier and flags every button in the visible tier for an API reload.
     */
    public static void refreshCachedButtonsApiData() {
        sCache.refreshApiData();
    }

    public static void refreshCachedButtonsUi() {
        sCache.refreshUi();
    }

    /**
     * Network state seen on the previous draw; going from disconnected to connected empties the
     * button cache.
     */
    private boolean mConnected;

    /**
     * Together with lastScaleFactor and lastCountry, these key the layer choice in getMapLayer;
     * the -1 values and null layer force a computation on the first call.
     */
    private int lastScale = -1;
    private int lastScaleFactor = -1;
    private int lastCountry = -1;
    private VRMapSearchItem mapLayer = null;

    /**
     * After 5 failures, drawBackgroundGrid draws nothing until 300000 ms have passed since
     * mLastFail.
     */
    private int mFailCount;
    /**
     * Read from the "preferred_map_buy_scale" preference, defaulting to 50000; consulted only when
     * choosing a layer in wide mode.
     */
    private int preferredScale = -1;
    private long mLastFail;

    /**
     * Recomputes only when the scale, scale factor or country changes, or no layer is held. If the
     * blocking layer search returns null, the download-grid item is kept. Otherwise the low-res
     * alternative wins, then a layer matching the current scale, else null.
     */
    private VRMapSearchItem getMapLayer(VRMapViewState state, VRMapController controller) {
        short country = MapSettings.getInstance().getCountry();
        int scale = controller.getCurrentScale();
        int scaleFactor = state.getScaleFactor();
        if (lastScale != scale || country != lastCountry || mapLayer == null || state.getScaleFactor() != lastScaleFactor) {
            lastScale = scale;
            lastScaleFactor = scaleFactor;
            lastCountry = country;
            country  = (short) MapSettings.getInstance().getCountry();
            VRRectangle screen = state.getVisibleRectMap();
            VRMapSearchController.chooseAndValidateDownloadGridScale(country, true, screen, controller.getCurrentScale());
            mapLayer = VRMapSearchController.getDownloadGridItem();
            // Wide mode applies when zoomed out to scale 250 or more and no download-grid item was
            // found.
            boolean wide = controller.getCurrentScale() >= 250 && mapLayer == null;
            if (mapLayer == null || mapLayer.getScale() >= 1000000) {
                String scaleStr = AppSettings.getInstance().getGeneralPref("preferred_map_buy_scale");
                if (scaleStr != null) {
                    // A non-numeric preference value makes parseInt throw NumberFormatException.
                    preferredScale = Integer.parseInt(scaleStr);
                } else {
                    preferredScale = 50000;
                }
            }

            // Blocking call, made from the draw path each time the layer key changes.
            Vector<VRMapSearchItem> maps = VRMapSearchController.getAvailableLayersWithDownloadGridBlocking(MapSettings.getInstance().getCountry(), state.getCursorPoint(), true, mapLayer, true, controller);
            if (maps != null) {
                VRMapSearchItem alt = null;
                VRMapSearchItem preferred = null;
                for (VRMapSearchItem item : maps) {
                    // Item scales are 1000 times the controller scale, so a current scale of 50
                    // matches an item of scale 50000; the first match is kept.
                    if (preferred == null && item.getScale() == scale * 1000) {
                        preferred = item;
                    }

                    // Float division; for example scale 50 at density 2, not wide, gives 50 / 8 =
                    // 6.25, so a scale factor of 6 is low-res. The value does not depend on the
                    // item.
                    boolean lowRes = scaleFactor < scale / ((wide ? (4.0f * 2) : 4.0f) * ScreenUtils.dpF(1));
                    if (lowRes && item.getScale() < scale * 1000) {
                        // Wide mode takes the first candidate, then any later one whose scale
                        // equals preferredScale. Otherwise it keeps the largest scale below the
                        // current one.
                        if (wide) {
                            if (alt == null || item.getScale() == preferredScale) {
                                alt = item;
                            }
                        } else {
                            if (alt == null || alt.getScale() < item.getScale()) {
                                alt = item;
                            }
                        }
                    }
                }

                if (alt != null) {
                    mapLayer = alt;
                } else if (preferred != null) {
                    mapLayer = preferred;
                } else {
                    mapLayer = null;
                }
            }
        }
        return mapLayer;
    }

    /**
     * Returns null when tile buttons are disabled, there is no layer, the tile size is 0, or tiles
     * are too small on screen. Otherwise it returns the non-invisible buttons and records the
     * visible and invisible ones in the cache.
     */
    private Set<VRBaseObject> getVisibleMapTileButtons(VRMapViewState state, VRMapController controller) {
        if (!UserSettings.getInstance().getDisplayTileButtons()) {
            return null;
        }
        VRRectangle screen = new VRRectangle(state.getMapDrawRect());
        VRMapSearchItem layer = getMapLayer(state, controller);
        if (layer == null) {
            return null;
        }
        int layerScale = layer.getScale();
        int step = layer.getTileSize();
        VRRectangle bounds = layer.getBounds();

        if (step == 0) {
            return null;
        }

        // Offset of the layer origin within its tile grid; Java's % keeps the dividend's sign, so
        // a negative bound gives a negative remainder.
        int layerLeft = bounds.left % step;
        int layerTop = bounds.top % step;

        boolean zoomedOutOnPurpose = controller.getCurrentScale() >= 300;
        boolean tooSmall = false;
        VRIntegerPoint sz = new VRIntegerPoint(screen.left, screen.top);
        VRIntegerPoint sz2 = new VRIntegerPoint(screen.left + step, screen.top + step);
        state.mapToDisplay(sz);
        state.mapToDisplay(sz2);
        // Tiles must be at least 400dp wide on screen at scale 300 or more, and 80dp wide at any
        // scale.
        if (zoomedOutOnPurpose && sz2.x - sz.x < ScreenUtils.dp(400)) {
            tooSmall = true;
        }
        if (sz2.x - sz.x < ScreenUtils.dp(80)) {
            tooSmall = true;
        }
        if (tooSmall) {
            return null;
        }

        // Aligns the start to the layer grid. For example, step 1000 and layerLeft 250 with
        // screen.left 3100 gives offset -150. The extra step then starts x at 2250, whose tile
        // 2250..3250 covers the screen's left edge.
        int offsetX = (screen.left % step) - layerLeft;
        int offsetY = (screen.top % step) - layerTop;

        Set<VRBaseObject> allButtons = new HashSet<VRBaseObject>();
        Set<VRBaseObject> invisibleButtons = new HashSet<VRBaseObject>();
        for (int y = screen.top - offsetY - (layerTop > 0 ? step : 0); y <= screen.bottom; y += step) {
            // Only a tile's starting coordinate is tested, so the last tile may extend past the
            // layer bounds.
            if (y < bounds.top || y > bounds.bottom) {
                continue;
            }
            for (int x = screen.left - offsetX - (layerLeft > 0 ? step : 0); x <= screen.right; x += step) {
                if (x < bounds.left || x > bounds.right) {
                    continue;
                }

                VRRectangle rect = new VRRectangle(x, y, x + step, y + step);
                // The same short string is used as the key by putVisible, which reads it from the
                // button's getPositionOriginal().
                String key = rect.toShortString();
                VRBuyMapTileButton cachedButton = sCache.get(key);
                // A cached button belonging to another layer is discarded and rebuilt for the
                // current layer.
                if (cachedButton != null && (cachedButton.getMapLayer() == null || cachedButton.getMapLayer().getIntId() != layer.getIntId())) {
                    cachedButton = null;
                }
                // New or flagged buttons recompute state. Uncovered or downloading tiles move from
                // NONE to WAITING_FOR_CHECK, leaving other states unchanged, while covered tiles
                // become INVISIBLE.
                if (cachedButton == null || cachedButton.shouldRefreshUi()) {
                    if (cachedButton == null) {
                        cachedButton = new VRBuyMapTileButton(rect, layer);
                    }
                    VRIntegerPoint np = cachedButton.getCenterPoint();
                    if (!controller.isPointCovered(rect.getTopLeft(), layerScale, true)
                            || cachedButton.getState() == VRBuyMapTileButton.STATE.DOWNLOADING) {
                        if (cachedButton.getState() == VRBuyMapTileButton.STATE.NONE) {
                            cachedButton.setState(VRBuyMapTileButton.STATE.WAITING_FOR_CHECK);
                        }
                    } else {
                        cachedButton.setState(VRBuyMapTileButton.STATE.INVISIBLE);
                    }
                    // Neighbour flags are only ever set to true here, never cleared. Stepping y
                    // down marks BOTTOM and stepping up marks TOP.
                    if (cachedButton.getState() != VRBuyMapTileButton.STATE.INVISIBLE) {
                        VRIntegerPoint neighbour = new VRIntegerPoint(np);
                        neighbour.set(np.x - step, np.y);
                        if (controller.isPointCovered(neighbour, layerScale, true)) {
                            cachedButton.setHasMapTo(VRBuyMapTileButton.Direction.LEFT, true);
                        }
                        neighbour.set(np.x + step, np.y);
                        if (controller.isPointCovered(neighbour, layerScale, true)) {
                            cachedButton.setHasMapTo(VRBuyMapTileButton.Direction.RIGHT, true);
                        }
                        neighbour.set(np.x, np.y - step);
                        if (controller.isPointCovered(neighbour, layerScale, true)) {
                            cachedButton.setHasMapTo(VRBuyMapTileButton.Direction.BOTTOM, true);
                        }
                        neighbour.set(np.x, np.y + step);
                        if (controller.isPointCovered(neighbour, layerScale, true)) {
                            cachedButton.setHasMapTo(VRBuyMapTileButton.Direction.TOP, true);
                        }
                    }
                }
                // Clears the refresh flag so later frames reuse the computed state.
                cachedButton.pleaseRefreshUi(false);

                if (cachedButton.getState() != VRBuyMapTileButton.STATE.INVISIBLE) {
                    allButtons.add(cachedButton);
                } else {
                    invisibleButtons.add(cachedButton);
                }
            }
        }
        sCache.putVisible(allButtons, invisibleButtons);
        return allButtons;
    }

    /**
     * Returns an empty set when throttled or offline, null when getVisibleMapTileButtons produced
     * nothing, and otherwise the drawn buttons.
     */
    public Collection<VRBaseObject> drawBackgroundGrid(Canvas c, VRMapViewState state, VRMapController objController) {
        if (mFailCount >= 5) {
            // Once 300000 ms (5 minutes) have passed since the last failure, the counter resets
            // and requests may resume.
            if (System.currentTimeMillis() - mLastFail > 300000) {//5 min
                mFailCount = 0;
            } else {
                return new HashSet<VRBaseObject>();
            }
        }
        if (!MiscUtils.isNetworkConnected()) {
            mConnected = false;
            sCache.clear();
            return new HashSet<VRBaseObject>();
        }
        // On reconnect, states cached while offline are dropped.
        if (!mConnected) {
            sCache.clear();
        }
        mConnected = true;

        Set<VRBaseObject> buttons = getVisibleMapTileButtons(state, objController);
        if (buttons == null) {
            return null;
        }

        for (VRBaseObject objBtn : buttons) {
            VRRectangle crect = objBtn.getPositionOriginal();
            {
                VRIntegerPoint topLeft = new VRIntegerPoint(crect.getTopLeft());
                VRIntegerPoint bottomRight = new VRIntegerPoint(crect.getBottomRight());
                state.mapToDisplay(topLeft);
                state.mapToDisplay(bottomRight);
                Paint p = new Paint();
                // Anti-aliasing is used only on screens with density below 1.8.
                p.setAntiAlias(ScreenUtils.dpF(1) < 1.8f);
                Path shapeRect = new Path();
                int h = 0;
                // With h at 0 the path traces the tile edges exactly.
                shapeRect.moveTo(topLeft.x + h, topLeft.y - h);
                shapeRect.lineTo(bottomRight.x - h, topLeft.y - h);
                shapeRect.lineTo(bottomRight.x - h, bottomRight.y + h);
                shapeRect.lineTo(topLeft.x + h, bottomRight.y + h);
                shapeRect.close();

                // Fills the tile when the current scale times 1000 exceeds the layer scale, that
                // is, when zoomed out past the layer's own scale.
                if (objController.getCurrentScale() * 1000 > mapLayer.getScale()) {
                    p.setStyle(Paint.Style.FILL);
                    if (UserSettings.getInstance().isNightMode()) {
                        p.setColor(0x88000000);
                    } else {
                        p.setColor(0x99FFFFFF);
                    }
                    c.drawPath(shapeRect, p);
                }

                Path tilePath = new Path();
                // A fifth of the tile width; with width 500 the lines fall at 100 to 400, and the
                // one at 500 fails the half-cell limit. The loops advance by grSize, so they need
                // the tile to be at least 5 pixels wide.
                int grSize = (bottomRight.x - topLeft.x) / 5;
                for (int x = topLeft.x + grSize; x < bottomRight.x - grSize / 2; x += grSize) {
                    tilePath.moveTo(x, topLeft.y);
                    tilePath.lineTo(x, bottomRight.y);
                }
                // Runs only when topLeft.y lies below bottomRight.y in display coordinates.
                for (int y = bottomRight.y + grSize; y < topLeft.y - grSize / 2; y += grSize) {
                    tilePath.moveTo(topLeft.x, y);
                    tilePath.lineTo(bottomRight.x, y);
                }

                p.setStyle(Paint.Style.STROKE);
                p.setColor(0xffdedede);
                p.setStrokeWidth(ScreenUtils.dpF(1));
                c.drawPath(tilePath, p);

                p.setStyle(Paint.Style.STROKE);
                p.setColor(0xff639130);
                p.setStrokeWidth(ScreenUtils.dpF(1));
                c.drawPath(shapeRect, p);
            }
        }

        // Batches buttons needing API data into sets of up to 100. count grows only for added
        // buttons, so extra empty sets can be created; they are skipped below.
        ArrayList<Set<VRBuyMapTileButton>> sets = new ArrayList<>();
        int count = 0;
        Set<VRBuyMapTileButton> currSet = null;
        for (VRBaseObject obj : buttons) {
            if (count == 0 || count % 100 == 0) {
                currSet = new HashSet<>();
                sets.add(currSet);
            }
            VRBuyMapTileButton btn = (VRBuyMapTileButton) obj;
            if (btn.shouldGetDataFromApi()) {
                // Marking CHECKING_API and clearing the reload flag before sending keeps the next
                // frame from requesting the same tile again.
                btn.setState(VRBuyMapTileButton.STATE.CHECKING_API);
                btn.pleaseReloadFromApi(false);
                currSet.add(btn);
                count++;
            }
        }
        if (sets.size() > 0) {
            for (Set<VRBuyMapTileButton> set : sets) {
                if (set.size() > 0) {
                    doNetworkRequest(set);
                }
            }
        }

        return buttons;
    }

    /**
     * Packs the button centres into a flat array of x,y pairs, so 3 buttons give 6 ints, then
     * subscribes on the main thread.
     */
    private void doNetworkRequest(final Set<VRBuyMapTileButton> set) {
        if (set == null || set.isEmpty()) {
            return;
        }
        int[] positions = new int[set.size() * 2];
        int mapId = -1;
        int counter = 0;
        for (VRBuyMapTileButton btn : set) {
            if (mapId < 0) {
                mapId = btn.getMapLayer().getIntId();
            }
            VRIntegerPoint p = btn.getPositionOriginal().getCenterPoint();
            positions[counter++] = p.x;
            positions[counter++] = p.y;
        }
        HttpMapService.getInstance()
                .getTiles(mapLayer.getIntId(),
                        positions)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MapTileResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        for (VRBuyMapTileButton btn : set) {
                            btn.setState(VRBuyMapTileButton.STATE.ERROR_CHECKING);
                        }
                        mLastFail = System.currentTimeMillis();
                        mFailCount ++;
                        if (VRMapView.sInstance != null) {
                            VRMapView.sInstance.requestDraw();
                        }
                    }

                    @Override
                    public void onNext(MapTileResponse mapTileResponse) {
                        if (mapTileResponse.getMapTilePrices().getTiles() == null) {
                            return;
                        }
                        HttpAuth.getInstance().setAuthenticated();
                        for (MapTile priceTile : mapTileResponse.getMapTilePrices().getTiles()) {
                            for (VRBuyMapTileButton btn : set) {
                                VRIntegerPoint p = btn.getPositionOriginal().getCenterPoint();
                                if (p.x == priceTile.getX() && p.y == priceTile.getY()) {
                                    btn.setDataFromApi(priceTile.getPrice(), mapTileResponse.getMapTilePrices().getCredit(), mapTileResponse.getMapTilePrices().getTrial());
                                    if (priceTile.getStatus() != null) {
                                        if (priceTile.getStatus().equals("NOT_AVAILABLE")) {
                                            btn.setState(VRBuyMapTileButton.STATE.INVISIBLE);
                                        } else if (priceTile.getStatus().equals("OWNED")) {
                                            btn.setState(VRBuyMapTileButton.STATE.OWNED);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        if (VRMapView.sInstance != null) {
                            VRMapView.sInstance.requestDraw();
                        }
                    }
                });
    }

    /**
     * Two tiers: buttons from the last grid pass, keyed by rectangle string, and a 50-entry LRU
     * for buttons that left the screen. Each tier has its own lock, and the cache lock is only
     * ever taken inside the visible lock, never the reverse.
     */
    public static class ButtonCache {

        final LruCache<String, VRBuyMapTileButton> cache = new LruCache<>(50);
        final HashMap<String, VRBuyMapTileButton> visible = new HashMap<>();

        public VRBuyMapTileButton get(String key) {
            synchronized (visible) {
                VRBuyMapTileButton v = visible.get(key);
                if (v != null) {
                    return v;
                }
            }
            synchronized (cache) {
                VRBuyMapTileButton v = cache.get(key);
                if (v != null) {
                    return v;
                }
                return null;
            }
        }

        /**
         * Moves entries that are in neither set to the LRU unless dontRemoveFromCache is set, then
         * stores both sets. Invisible buttons stay in the visible tier so their state is reused.
         */
        public void putVisible(final Set<VRBaseObject> visibleButtons, final Set<VRBaseObject> invisibleButtons) {
            synchronized (visible) {
                Iterator<Map.Entry<String, VRBuyMapTileButton>> iter = visible.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, VRBuyMapTileButton> e = iter.next();
                    if (!visibleButtons.contains(e.getValue()) && !invisibleButtons.contains(e.getValue()) && !e.getValue().dontRemoveFromCache()) {
                        synchronized (cache) {
                            cache.put(e.getKey(), e.getValue());
                        }
                        iter.remove();
                    }
                }
                for (VRBaseObject v : visibleButtons) {
                    if (!(v instanceof VRBuyMapTileButton)) {
                        continue;
                    }
                    String key = v.getPositionOriginal().toShortString();
                    visible.put(key, (VRBuyMapTileButton) v);
                }
                for (VRBaseObject v : invisibleButtons) {
                    if (!(v instanceof VRBuyMapTileButton)) {
                        continue;
                    }
                    String key = v.getPositionOriginal().toShortString();
                    visible.put(key, (VRBuyMapTileButton) v);
                }
            }
        }

        /**
         * Empties both tiers; each lock is taken separately.
         */
        public void clear() {
            synchronized (cache) {
                cache.evictAll();
            }
            synchronized (visible) {
                visible.clear();
            }
        }

        public void refreshApiData() {
            synchronized (cache) {
                cache.evictAll();
            }
            synchronized (visible) {
                for (VRBuyMapTileButton v : visible.values()) {
                    v.pleaseReloadFromApi(true);
                }
            }
        }

        /**
         * Empties the LRU tier and flags every button in the visible tier for a state recompute on
         * the next grid pass.
         */
        public void refreshUi() {
            synchronized (cache) {
                cache.evictAll();
            }
            synchronized (visible) {
                for (VRBuyMapTileButton v : visible.values()) {
                    v.pleaseRefreshUi(true);
                }
            }
        }
    }
}
