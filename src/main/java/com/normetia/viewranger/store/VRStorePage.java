/*
 * Models one store page: its title, source URL, ordered fields, an optional alert with a shown
 * flag, a cache setting and the last scroll position. getProductList walks the fields and keeps
 * generic items whose main action passes isProductValidForAnalytics. It then turns each such
 * action's link into an Analytics.ProductInfo with getProductInfoFromURL, dropping links it cannot
 * read. getCountryIdForPage reads a query parameter from the page URL through android.net.Uri.
 */
package com.normetia.viewranger.store;

import android.net.Uri;

import com.normetia.viewranger.analytics.Analytics;
import com.normetia.viewranger.content.VRStoreAlert;
import com.normetia.viewranger.store.actions.VRStoreAction;
import com.normetia.viewranger.store.actions.VRStoreActionBundle;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadGuide;
import com.normetia.viewranger.store.actions.VRStoreActionDownloadMap;
import com.normetia.viewranger.store.actions.VRStoreActionInstoreLink;
import com.normetia.viewranger.store.actions.VRStoreActionPurchaseToken;
import com.normetia.viewranger.store.actions.VRStoreActionUnlockFeature;

import java.util.ArrayList;
import java.util.List;

public class VRStorePage {
	
	public interface VRStorePageReceiver {
		public void gotStorePage(VRStorePage page);
	}
	
	public enum Cacheable {
		Yes,
		No,
		UriOnly,
	}
	

	private List<VRStoreField> mFields = new ArrayList<VRStoreField>();
	private String mTitle = null;
	private String mUrl = null;
	private VRStoreAlert mStoreAlert = null;
	private boolean mFlagHasShownAlert = false;
	/**
	 * New pages start as Yes until setCacheable changes it.
	 */
	private Cacheable mCacheable = Cacheable.Yes;
	private int mLastScrollY = 0;

	/**
	 * Returns a new list, so callers can change it without touching the page's fields, though the
	 * field objects themselves are shared.
	 */
	public List<VRStoreField> getFieldsListCopy() {
		List<VRStoreField> tempList = new ArrayList<VRStoreField>();
		if (mFields != null)
			tempList.addAll(mFields);
		return tempList;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getUrl() {
		return mUrl;
	}
	
	public void addField(VRStoreField field) {
		mFields.add(field);
	}
	
	public void setTitle(String title) {
		this.mTitle = title;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public void setStoreAlert(VRStoreAlert alert) {
		this.mStoreAlert = alert;
	}
	
	public VRStoreAlert getStoreAlert() {
		return mStoreAlert;
	}
	
	public boolean isFlagHasShownAlert() {
		return mFlagHasShownAlert;
	}

	public void setFlagHasShownAlert(boolean hasShownAlert) {
		this.mFlagHasShownAlert = hasShownAlert;
	}
	
	
	public Cacheable getCacheable() {
		return mCacheable;
	}

	public void setCacheable(Cacheable cacheable) {
		this.mCacheable = cacheable;
	}
	
	public int getLastScrollY() {
		return mLastScrollY;
	}

	public void setLastScrollY(int lastScrollY) {
		this.mLastScrollY = lastScrollY;
	}

	/**
	 * Returns null, not an empty list, when the page has no fields; a page whose fields all fail
	 * the checks gives an empty list. Items with no main executable or no action are skipped.
	 */
	public List<Analytics.ProductInfo> getProductList() {
		if(mFields == null || mFields.isEmpty()) {
			return null;
		}
		List<Analytics.ProductInfo> productInfoList = new ArrayList<>();
		for(VRStoreField field : mFields) {
			if(!(field instanceof VRStoreFieldGenericItem)) {
				continue;
			}
			if(isProductValidForAnalytics(field) && ((VRStoreFieldGenericItem)field).getMainExecutable() != null
					&& ((VRStoreFieldGenericItem)field).getMainExecutable().getAction() != null) {
				Analytics.ProductInfo productInfo = getProductInfoFromURL(((VRStoreFieldGenericItem)field).getMainExecutable().getAction().getLink());
				if(productInfo != null) {
					productInfoList.add(productInfo);
				}
			}
		}
		return productInfoList;
	}	
	/**
	 * The cast relies on callers passing only VRStoreFieldGenericItem fields. If the item has
	 * Info, its flag decides alone: valid unless owned, free or grid. Otherwise the main action
	 * decides.
	 */
	private boolean isProductValidForAnalytics(VRStoreField field) {
		if(field == null) {
			return false;
		}
		boolean isValidProduct = false;
		VRStoreFieldGenericItem genericItem = (VRStoreFieldGenericItem)field;
		if(genericItem.getInfo() != null) {
			isValidProduct =!genericItem.getInfo().isOwned() && !genericItem.getInfo().isFree() && !genericItem.getInfo().isGrid();
			return isValidProduct;
		}
		if(genericItem.getMainExecutable() != null && genericItem.getMainExecutable().getAction() != null) {
			VRStoreAction action = genericItem.getMainExecutable().getAction();
			// Guide and map actions count only when not free, not grid and not owned; their isGrid
			// is also true when the search info reports a grid.
			if(action instanceof VRStoreActionDownloadGuide) {
				VRStoreActionDownloadGuide vrStoreActionDownloadGuide = (VRStoreActionDownloadGuide) action;
				isValidProduct =!vrStoreActionDownloadGuide.isFree() && !vrStoreActionDownloadGuide.isGrid() && !vrStoreActionDownloadGuide.isOwned();
				return isValidProduct;
			} else if(action instanceof VRStoreActionDownloadMap) {
				VRStoreActionDownloadMap vrStoreActionDownloadMap = (VRStoreActionDownloadMap)action;
				isValidProduct =!vrStoreActionDownloadMap.isFree() && !vrStoreActionDownloadMap.isGrid() && !vrStoreActionDownloadMap.isOwned();
				return isValidProduct;
			} else if(action instanceof VRStoreActionInstoreLink) {
				// Links containing INTERNALDEEPLINK always count. Otherwise an unknown owned value
				// leaves the result false and a known one is negated; for example, owned set from
				// "0" gives true.
				if(action.getLink().contains("INTERNALDEEPLINK")) {
					return true;
				} else {
					VRStoreActionInstoreLink vrStoreActionInstoreLink = (VRStoreActionInstoreLink)action;
					isValidProduct = vrStoreActionInstoreLink.isOwned() == null ? isValidProduct: !vrStoreActionInstoreLink.isOwned();
					return  isValidProduct;
				}
			} else if(action instanceof VRStoreActionUnlockFeature) {
				// Unlock-feature, purchase-token and bundle actions, and any other type, all give
				// false.
				return isValidProduct;
			} else if(action instanceof VRStoreActionPurchaseToken) {
				return isValidProduct;
			} else if(action instanceof VRStoreActionBundle) {

			}
		}
		return isValidProduct;
	}
	/**
	 * Reads two URL shapes. A query with page=product in any case, plus product_filter and
	 * countryid, gives the id from product_filter and the country from countryid. Failing that, a
	 * path containing /products/map or /maps with countryId or productId gives those two, and
	 * either may be null. A null url or any other shape gives null. Example:
	 * "?page=product&product_filter=12&countryid=3" yields id 12, country 3.
	 */
	private Analytics.ProductInfo getProductInfoFromURL(String url) {
		if(url != null) {
			final Uri uri = Uri.parse(url);
			if(uri != null && uri.getQueryParameter("page") != null && uri.getQueryParameter("page").equalsIgnoreCase("product")
					&& uri.getQueryParameter("product_filter") != null && uri.getQueryParameter("countryid") != null) {
				// The values are only filled in when assign() runs, reading from the captured uri.
				Analytics.ProductInfo productInfo = new Analytics.ProductInfo() {
					@Override
					public void assign() {
						id = uri.getQueryParameter("product_filter");
						countryId = uri.getQueryParameter("countryid");
					}
				};
				return productInfo;
			} else if(uri != null && uri.getPath() != null && (uri.getPath().contains("/products/map") || uri.getPath().contains("/maps")) && (uri.getQueryParameter("countryId") != null
					|| uri.getQueryParameter("productId") != null)) {
				Analytics.ProductInfo productInfo = new Analytics.ProductInfo() {
					@Override
					public void assign() {
						id = uri.getQueryParameter("productId");
						countryId = uri.getQueryParameter("countryId");
					}
				};
				return productInfo;
			}

		}
		return null;
	}
	/**
	 * Null when the page has no URL or its query lacks countryId in exactly that case.
	 */
	public String getCountryIdForPage() {
		String pageUrl = getUrl();
		if(pageUrl == null) {
			return null;
		}
		Uri uri = Uri.parse(pageUrl);
		if(uri != null && uri.getQueryParameter("countryId") != null) {
			return uri.getQueryParameter("countryId");
		}
		return null;
	}
}
