package com.normetia.viewranger.content;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.android.VRApplication;
import com.normetia.viewranger.map.VRMapController;
import com.normetia.viewranger.map_new.mapinfo.MapOptions;
import com.normetia.viewranger.map_new.mapinfo.OnlineMapInfo;
import com.normetia.viewranger.map_new.mapinfo.OnlineMaps;
import com.normetia.viewranger.network.api.CacheService;
import com.normetia.viewranger.network.api.MapsService;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponse;
import com.normetia.viewranger.network.compatibility.VRWebServiceResponseHandler;
import com.normetia.viewranger.settings.AppSettings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class VRMapSearchController
{
	/**
	 * Country id to its map layers. parseXML replaces the whole map, and resetCache sets it to
	 * null.
	 */
	private static HashMap<Short, Vector<VRMapSearchItem>> sAvailableMapList = new HashMap<Short, Vector<VRMapSearchItem>>();

	public static boolean isDownloadListAvailable() {
		return true;
	}

	/**
	 * Returns the list of available layers, with the target layer or the first layer of the
	 * current scale as the first element
	 */
	@Deprecated
	public static Vector<VRMapSearchItem> getAvailableLayersWithDownloadGridBlocking(final short target_country, VRIntegerPoint download_centre, boolean show_all, final VRMapSearchItem target_layer, boolean showCovered, VRMapController controller) {
		// Blocks the calling thread until the map list is available.
		return getAvailableLayersWithDownloadGrid(target_country, download_centre, show_all, target_layer, showCovered, controller).toBlocking().firstOrDefault(null);
	}

	public static Observable<Vector<VRMapSearchItem>> getAvailableLayersWithDownloadGrid(final short target_country, final VRIntegerPoint download_centre, final boolean show_all, final VRMapSearchItem target_layer, final boolean showCovered, final VRMapController controller) {
		// Only the first map list emitted is used.
		return getAvailableMapList().firstOrDefault(null).map(new Func1<HashMap<Short, Vector<VRMapSearchItem>>, Vector<VRMapSearchItem>>() {
			@Override
			public Vector<VRMapSearchItem> call(HashMap<Short, Vector<VRMapSearchItem>> shortVectorHashMap) {
				if (shortVectorHashMap == null) return null;

				Vector<VRMapSearchItem> available = shortVectorHashMap.get(target_country);
				if (available == null || available.size() == 0) {
					return null;
				}
				// The controller scale is in thousands: 25 becomes 25000 to compare with layer
				// scales.
				int scale = target_layer != null ? target_layer.getScale() : (controller.getCurrentScale() * 1000);

				Vector<VRMapSearchItem> layers = new Vector<VRMapSearchItem>();
				int first_layer = -1;
				for(int i=0; i<available.size(); i++) {
					VRMapSearchItem item = available.get(i);
					// Skips entries without a name, with zero scale or tile size, of a type other
					// than vrc, or with names of 200 or more characters.
					if(item.getName() == null || item.getScale() == 0 || item.getTileSize() == 0 ||
							item.getType().equalsIgnoreCase("vrc") == false || item.getName().length() >= 200) continue;
					if(show_all == false && item.isInsideBounds(download_centre) == false) continue;
					if(showCovered == false && controller.isPointCovered(download_centre, item.getScale(), false)) continue;

					// The target layer goes in front. Otherwise the first entry at the wanted
					// scale goes in front, once. With scale 25000 and no target, A(50000),
					// B(25000), C(25000) give [B, A, C].
					if(item == target_layer) {
						layers.add(0, item); // Default layer is always the first
					} else if(first_layer >= 0 || item.getScale() != scale) {
						layers.add(item);
						continue;
					} else {
						layers.add(0, item);
					}
					first_layer = i;
				}
				// An empty result is returned as null.
				return layers.size() == 0 ? null : layers;
			}
		});
	}

	/**
	 * Validates the downloading grid against the given download bounds
	 * @param use_override_scale If we should force a map data object belonging to the given scale to be chosen
	 * @param override_grid_scale Scale (in thousands) to choose the map from if use_override_scale is true
	 * @return The chosen grid layer, or null if there is none
	 */
	public static VRMapSearchItem chooseAndValidateDownloadGridScale(final short country_id, boolean use_override_scale, VRRectangle download_bounds, int override_grid_scale)
	{
		// The chosen layer is also stored as the shared grid layer.
		validateGridChoice(country_id, use_override_scale, download_bounds, override_grid_scale);
		return sDisplayGridLayer;
	}

	public static VRMapSearchItem getDownloadGridItem() {
		return sDisplayGridLayer;
	}

	public static void setDownloadGridScale(VRMapSearchItem mapSearchItem) {
		sDisplayGridLayer = mapSearchItem;
	}

	/**
	 * Checks the current grid against the new paramaters; invalidating the grid if necessary
	 */
	private static void validateGridChoice(final short country_id, boolean use_override_scale, VRRectangle download_bounds, int override_grid_scale)
	{
		HashMap<Short, Vector<VRMapSearchItem>> all_available = sAvailableMapList;
		if(all_available == null)
		{
			return;
		}

		//  Check the scale is still valid
		int grid_scale_invalid = 0;
		// On a country change the old scale is kept, so a layer of the same scale is looked for in
		// the new country.
		if(sDisplayGridLayer != null && sDisplayGridLayer.getCountry() != country_id){
			grid_scale_invalid = sDisplayGridLayer.getScale();
			sDisplayGridLayer = null;
		}

		//  Check the grid contains the scale set
		if(use_override_scale){
			// The override is in thousands: 50 asks for a 50000 layer. The current layer is kept
			// if it already has that scale and intersects the download bounds.
			grid_scale_invalid = override_grid_scale * 1000;
			if (sDisplayGridLayer != null){
				if (grid_scale_invalid == sDisplayGridLayer.getScale() &&
						sDisplayGridLayer.getBounds().intersects(download_bounds)){
					grid_scale_invalid = 0;
				}
			}
		}

		//the current scale is valid and there is no override scale required
		if(grid_scale_invalid == 0){
			return;
		}

		sDisplayGridLayer = null;
		Vector<VRMapSearchItem> available_for_country = all_available.get(country_id);
		if(available_for_country == null){
			return;
		}
		for(int i=0; i<available_for_country.size(); i++)
		{
			VRMapSearchItem item = available_for_country.get(i);

			// Pick the first layer of the wanted scale that touches the download area
			if(grid_scale_invalid == item.getScale() && item.getBounds().intersects(download_bounds)){
				sDisplayGridLayer = item;
				break;
			}
		}
	}

	/**
	 * Shared by every getCoverValue call; its fields are overwritten on each call.
	 */
	private static VRIntegerPoint sScratchPoint = new VRIntegerPoint();

	/**
	 * Returns 0 if the download area is uncovered, 4 if fully covered
	 */
	public static int getCoverValue(int l, int t, int scale, int x, VRMapController mc)
	{
		int cover_val = 0;
		int div = x / 4;
		final VRIntegerPoint p = sScratchPoint;
		for(int j=0; j<2; j++){
			p.x = j * 2 * div;
			p.x += div * 1;
			p.x += l;
			for(int k=0; k<2; k++){
				p.y = k * 2 * div;
				p.y += div * 1;
				p.y += t;
				boolean i = mc.isPointCovered(p, scale, false);
				if(i == true){
					cover_val++;
				}
			}
		}
		return cover_val;
	}

	/**
	 * Gets available maps for the given country.
	 */
	public static Observable<Vector<VRMapSearchItem>> getAvailableMapListForCountry(final short country)
	{
		return getAvailableMapList().map(new Func1<HashMap<Short, Vector<VRMapSearchItem>>, Vector<VRMapSearchItem>>() {
			@Override
			public Vector<VRMapSearchItem> call(HashMap<Short, Vector<VRMapSearchItem>> shortVectorHashMap) {
				if (shortVectorHashMap == null) return null;
				return shortVectorHashMap.get(country);
			}
		});
	}

	public static Observable<HashMap<Short, Vector<VRMapSearchItem>>> getAvailableMapList()
	{
		// A null or empty cache triggers a load that may use any cache before the network.
		if(sAvailableMapList == null || sAvailableMapList.isEmpty()) {
			return updateMapList(false, false);
		} else {
			return Observable.just(sAvailableMapList);
		}
	}

	public static Observable<VRMapSearchItem> getAvailableMapByLayerId(final int layer_id) {
		return getAvailableMapList().map(new Func1<HashMap<Short, Vector<VRMapSearchItem>>, VRMapSearchItem>() {
			@Override
			public VRMapSearchItem call(HashMap<Short, Vector<VRMapSearchItem>> shortVectorHashMap) {
				if (shortVectorHashMap == null) return null;
				for (Vector<VRMapSearchItem> arrayList : shortVectorHashMap.values()) {
					if (arrayList == null) continue;
					for (VRMapSearchItem mapSearchItem : arrayList) {
						if (mapSearchItem.getIntId() == layer_id) {
							return mapSearchItem;
						}
					}
				}
				return null;
			}
		});
	}

	public static HashMap<Short, Vector<VRMapSearchItem>> getAvailableMapListCached()
	{
		return sAvailableMapList;
	}

	/**
	 * The online layers of the cached map list, picked as OnlineMaps.setMapsXML picks them: every
	 * layer of country 0 and the PNG layers of the other countries. Null before a list is loaded.
	 */
	public static Vector<VRMapSearchItem> getAvailableOnlineMaps()
	{
		HashMap<Short, Vector<VRMapSearchItem>> mapList = sAvailableMapList;
		if (mapList == null || mapList.isEmpty()) return null;
		Vector<VRMapSearchItem> online = new Vector<VRMapSearchItem>();
		for (Map.Entry<Short, Vector<VRMapSearchItem>> entry : mapList.entrySet()) {
			if (entry.getValue() == null) continue;
			for (VRMapSearchItem item : entry.getValue()) {
				if (entry.getKey() == 0 || "PNG".equals(item.getType())) online.add(item);
			}
		}
		return online;
	}

	public static VRMapSearchItem getAvailableOnlineMap(int layer_id)
	{
		Vector<VRMapSearchItem> online = getAvailableOnlineMaps();
		for (int i = 0; online != null && i < online.size(); i++) {
			if (online.elementAt(i).getIntId() == layer_id) return online.elementAt(i);
		}
		return null;
	}

	public static Vector<VRMapSearchItem.OnlineLayerPreCacheSetting> getPreCacheLayersForOnlineMap(int layer_id)
	{
		VRMapSearchItem item = getAvailableOnlineMap(layer_id);
		return item == null ? null : item.getOnlineLayerPreCacheSettings();
	}

	private static Subscription sUpdateSubscription = null;

	/** Fetches the map list from the network; the handler is called on the main thread. */
	public static void doMapListUpdate(VRMapSearchResultHandler handler)
	{
		subscribeUpdate(updateMapList(), handler);
	}

	/** Loads the map list, from the cache when there is one; the handler is called on the main thread. */
	public static void loadCachedMapList(VRMapSearchResultHandler handler)
	{
		subscribeUpdate(getAvailableMapList(), handler);
	}

	/** Drops the last requested update; its handler is not called. */
	public static void cancelUpdate()
	{
		Subscription subscription = sUpdateSubscription;
		if (subscription != null) subscription.unsubscribe();
	}

	private static void subscribeUpdate(Observable<HashMap<Short, Vector<VRMapSearchItem>>> update, final VRMapSearchResultHandler handler)
	{
		sUpdateSubscription = update.first().observeOn(AndroidSchedulers.mainThread()).subscribe(
				new Action1<HashMap<Short, Vector<VRMapSearchItem>>>() {
					@Override
					public void call(HashMap<Short, Vector<VRMapSearchItem>> mapList) {
						if (mapList == null || mapList.isEmpty())
							handler.onAvailableMapUpdateFailed(null);
						else
							handler.onAvailableMapUpdateComplete();
					}
				}, new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						handler.onAvailableMapUpdateFailed(throwable.getMessage());
					}
				});
	}

	public static Observable<OnlineMapInfo> getHybridOnlineMaps() {
		return getAvailableMapList().flatMap(new Func1<HashMap<Short, Vector<VRMapSearchItem>>, Observable<OnlineMapInfo>>() {
			@Override
			public Observable<OnlineMapInfo> call(HashMap<Short, Vector<VRMapSearchItem>> shortVectorHashMap) {
				List<Observable<OnlineMapInfo>> result = new ArrayList<Observable<OnlineMapInfo>>();

				for (Vector<VRMapSearchItem> mapSearchItems : shortVectorHashMap.values()) {
					boolean hasVectorMaps = false;
					boolean hasRasterMaps = false;
					for (VRMapSearchItem msi : mapSearchItems) {
						if (msi.getType().equals("VRC")) hasVectorMaps = true;
						// Entries from any country other than 0 or 17 also count as vector.
						if (msi.getCountry() != 0 && msi.getCountry() != 17) hasVectorMaps = true;
						if (msi.getType().equals("PNG") || msi.getType().equals("JPG")) hasRasterMaps = true;
					}
					// Online maps are only requested for countries offering both vector and raster
					// layers, one per PNG or JPG layer, merged into one stream.
					if (hasVectorMaps && hasRasterMaps) {
						for (VRMapSearchItem msi : mapSearchItems) {
							if (msi.getType().equals("PNG") || msi.getType().equals("JPG")) {
								int intId = msi.getIntId();
								Observable<OnlineMapInfo> onlineMap = OnlineMaps.getOnlineMap(intId);
								result.add(onlineMap);
							}
						}
					}
				}
				return Observable.merge(result);
			}
		});
	}

	public static Observable<HashMap<Short, Vector<VRMapSearchItem>>> updateMapList() {
		return updateMapList(true, false);
	}

	public static Observable<HashMap<Short, Vector<VRMapSearchItem>>> updateMapList(boolean network_only, boolean map_list_shown) {
		CacheService.CacheMode cache_mode = CacheService.CacheMode.ANY_CACHE_THEN_NETWORK;
		if (map_list_shown) {
			cache_mode = CacheService.CacheMode.CACHE_THEN_NETWORK;
		}
		// network_only takes precedence over map_list_shown.
		if (network_only) {
			cache_mode = CacheService.CacheMode.NETWORK_ONLY;
		}
		return MapsService.getInstance().getMapsXml(cache_mode).map(new Func1<String, HashMap<Short, Vector<VRMapSearchItem>>>() {
			@Override
			public HashMap<Short, Vector<VRMapSearchItem>> call(String s) {
				// A null response leaves the cache as it was and returns it unchanged.
				if (s != null) {
					parseXML(s);
					OnlineMaps.setMapsXML(s);
					MapOptions.setMapOptionsDetail(s);
					VRApplication.getApp().getMapController().reloadMaps();
					MapsService.getInstance().getOnlineMapsCacheTimestamp().subscribe(new Action1<Long>() {
						@Override
						public void call(Long aLong) {
							AppSettings.getInstance().setUpdatedGetOptionsDetailTimestamp(aLong);
						}
					}, new Action1<Throwable>() {
						@Override
						public void call(Throwable throwable) {
							// ignore cache errors
						}
					});
				}
				return sAvailableMapList;
			}
		});
	}

	private static void parseXML(final String xml) {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true); // as Android's parser is by default: the handler reads localName
		try {
			// Turns off external entity resolution; parsers without these features are used as
			// they are.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// parser does not support these features
		}
		StringReader stringReader = null;
		try {
			SAXParser parser = factory.newSAXParser();
			stringReader = new StringReader(xml);
			VRWebServiceResponseHandler handler = new VRWebServiceResponseHandler(4, null);
			parser.parse(new InputSource(stringReader), handler);

			VRWebServiceResponse response = handler.getParsedData();
			// An error response keeps the previous list.
			if (!response.isError()) {
				sAvailableMapList = response.getAvailableMaps();
			}
		}catch(Exception e)
		{
			if (stringReader != null) {
				stringReader.close();
			}
		}
	}

	public static void resetCache() {
		sAvailableMapList = null;
	}

	public static int getGridNumber(int n, int offset, int size) {
		// A zero size returns Integer.MAX_VALUE instead of dividing by zero.
		if (size == 0) return Integer.MAX_VALUE;
		// Fix for negative numbers
		long n_offset = (long)n - (long)offset;
		long result = n_offset / (long)size;
		// Long division truncates toward zero, so inexact negative quotients are moved down one:
		// n = -5, offset = 0, size = 10 gives -1, not 0.
		if(n_offset < (long)0 && n_offset % (long)size != 0) result--;
		return (int)result;
	}

	/**
	 * Returns {tile size, scale}, both 0 when no grid layer is chosen. grid_bounds is only written
	 * when a layer exists.
	 */
	public static int[] getGridParameters(short country_id, boolean use_override_scale,  VRRectangle download_bounds, VRRectangle grid_bounds, int override_grid_scale) {
		//  Checks that the grid is still valid
		validateGridChoice(country_id, use_override_scale, download_bounds, override_grid_scale);

		int grid_size = 0;
		int grid_scale = 0;
		if(sDisplayGridLayer  != null ){
			grid_scale = sDisplayGridLayer.getScale();
			grid_size = sDisplayGridLayer.getTileSize();
			grid_bounds.setRect(sDisplayGridLayer.getGridBounds());
		}
		return new int[] { grid_size, grid_scale };
	}

	private static VRMapSearchItem sDisplayGridLayer = null;
}
