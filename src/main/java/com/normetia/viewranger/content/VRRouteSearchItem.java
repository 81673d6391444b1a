/*
 * Represents one route search result as a map object holding its id, cost, URLs, rating, length,
 * icons, difficulty, category and an optional linked saved route. Extra info is fetched lazily.
 * Callers queue requests, only the request that finds the queue empty starts a fetch, and
 * extraInfoReceived stores the result and answers every queued request. The item draws its icon
 * only when its centre point lies inside the given rectangle.
 */
package com.normetia.viewranger.content;

import com.normetia.viewranger.VRIntegerPoint;
import com.normetia.viewranger.VRRectangle;
import com.normetia.viewranger.map.VRMapViewState;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectDrawer;
import com.normetia.viewranger.overlay.VRRoute;

import java.util.Comparator;

public class VRRouteSearchItem
	extends
		VRBaseObject
{
	/**
	 * A sort order of route search results; isDefaultSortDESC tells whether it first sorts
	 * descending. VRRouteSearchController.getLastAppliedSort names the class of the one applied.
	 */
	public static abstract class VRRouteSearchComparator implements Comparator<VRRouteSearchItem>
	{
		public abstract boolean isDefaultSortDESC();
	}

	// init
	public VRRouteSearchItem()
	{
		super();
	}

	public static class ExtraInfo
	{
		/**
		 * Plain public fields, filled in by whoever builds the ExtraInfo.
		 */
		public boolean ownedByUser;
		public String description;
		public String pulishersName;
		
		private String mId = null;
		
		public void setId(String strId)
		{
			mId = strId;
		}
		
		public String getRouteID()
		{
			return mId;
		}
	}

	/**
	 * Receives the extra info of a route once it has been fetched.
	 */
	public interface ExtraInfoRequest
	{
		void extraInfoReceived(VRRouteSearchItem search, ExtraInfo extraInfo);
	}

	private ExtraInfo mExtraInfo = null;
	/**
	 * Doubles as the lock guarding both itself and mExtraInfo.
	 */
	private final java.util.List<ExtraInfoRequest> mExtraInfoRequests = new java.util.ArrayList<ExtraInfoRequest>();

	/**
	 * Hands the request the extra info: at once when it is known, else once
	 * VRRouteSearchItemExtraInfoReceiver has fetched it (on a background thread).
	 */
	public void getExtraInfo(ExtraInfoRequest request)
	{
		// First call with no info: the queue is empty, so fetch is true and the request is queued.
		// A second call before the info arrives finds the queue non-empty, so it only queues. Once
		// info is stored, the request is answered at once on the caller's thread.
		ExtraInfo known;
		boolean fetch;
		synchronized (mExtraInfoRequests)
		{
			known = mExtraInfo;
			fetch = known == null && mExtraInfoRequests.isEmpty();
			if (known == null)
			{
				mExtraInfoRequests.add(request);
			}
		}
		// The callback and the fetch run outside the lock, so a callback can call back into this
		// item without blocking.
		if (known != null)
		{
			request.extraInfoReceived(this, known);
		}
		else if (fetch)
		{
			VRRouteSearchItemExtraInfoReceiver.shared().retrieveInfoForRoute(this);
		}
	}

	public boolean hasExtraInfoRequests()
	{
		synchronized (mExtraInfoRequests)
		{
			return !mExtraInfoRequests.isEmpty();
		}
	}

	/**
	 * Keeps the fetched info and hands it to every waiting request.
	 */
	public void extraInfoReceived(ExtraInfo info)
	{
		// The waiting requests are copied and cleared under the lock and answered outside it. A
		// request added during the callbacks therefore lands in a fresh queue. If info is null,
		// mExtraInfo stays null and the next getExtraInfo starts a new fetch.
		java.util.List<ExtraInfoRequest> waiting;
		synchronized (mExtraInfoRequests)
		{
			mExtraInfo = info;
			waiting = new java.util.ArrayList<ExtraInfoRequest>(mExtraInfoRequests);
			mExtraInfoRequests.clear();
		}
		for (ExtraInfoRequest request : waiting)
		{
			request.extraInfoReceived(this, info);
		}
	}

	public String getId()
	{
		return mId;
	}

	// get overrides
	public String getIconName()
	{
		return mIconName;
	}

	public String getSecondIconName()
	{
		return mSecondIconName;
	}

	public String getDifficultyDescr()
	{
		return mDifficultyDescr;
	}

	public int getDifficulty()
	{
		return mDifficulty;
	}

	public VRRoute getRoute()
	{
		return mRoute;
	}

	public void setId(String strId)
	{
		mId = strId;
	}

	public void setCost(int cost)
	{
		mCost = cost;
	}

	public int getCost()
	{
		return mCost;
	}

	public void setPurchaseURL(String strURL)
	{
		mPurchaseURL = strURL;
	}

	public String getPurchaseURL()
	{
		return mPurchaseURL;
	}

	public void setInfoURL(String strURL)
	{
		mInfoURL = strURL;
	}

	public String getInfoURL()
	{
		return mInfoURL;
	}

	public void setIconName(String strPath)
	{
		mIconName = strPath;
	}

	public void setSecondIconName(String strPath)
	{
		mSecondIconName = strPath;
	}

	/**
	 * For example, 1.3 is stored as 1 and -0.2 as 0, while NaN passes through Math.min and
	 * Math.max unchanged.
	 */
	public void setRatingPercent(float rating)
	{
		// range is 0 to 1
		rating = Math.min(1, Math.max(rating, 0));
		mRatingPercent = rating;
	}

	public float getRatingPercent()
	{
		return mRatingPercent;
	}

	public void setDifficultyInt(int difficulty)
	{
		mDifficulty = difficulty;
	}

	public void setDifficultyStr(String strDifficulty)
	{
		mDifficultyDescr = strDifficulty;
	}

	public void setLengthMetres(int lengthMetres)
	{
		mLengthMetres = lengthMetres;
	}

	public int getLengthMetres()
	{
		return mLengthMetres;
	}

	public int getTypeValue()
	{
		return 10;
	}

	@Override
	public void drawInto(VRObjectDrawer drawer, VRMapViewState viewState,
			VRRectangle rect, VRBaseObject location_marker)
	{
		// Nothing is drawn when the centre point lies outside rect.
		VRIntegerPoint centre_point = this.getCenterPoint();
		if(rect.isPointInRect(centre_point))
			drawer.drawRouteSearchIcon(this, viewState, centre_point, location_marker);
	}

	public boolean isNew()
	{
		return false;
	}

	/**
	 * Set by VRRouteSearchController when a saved route with the same server id is still hidden;
	 * otherwise it stays null.
	 */
	public void setRoute(VRRoute route)
	{
		mRoute = route;
	}

	public void setCategoryDescription(String category)
	{
		mCategoryDescription = category;
	}

	public String getCategoryDescription()
	{
		return mCategoryDescription;
	}

	public void setCategoryIconURL(String category_url)
	{
		mCategoryIconURL = category_url;
	}

	public String getCategoryIconURL()
	{
		return mCategoryIconURL;
	}

	private String mId = null;
	private int mCost = 0;
	private String mPurchaseURL = null;
	private String mInfoURL = null;
	private float mRatingPercent = 0;
	private int mLengthMetres = 0;
	private String mIconName = null;
	private String mSecondIconName = null;
	private VRRoute mRoute = null;
	private String mDifficultyDescr = null;
	private int mDifficulty = 0;
	
	private String mCategoryDescription;
	private String mCategoryIconURL;
	
	/**
	 * Filter type codes returned by getFilterType. Because the two values differ, FilterGroup
	 * keeps difficulty and category filters in separate groups.
	 */
	public static final int DIFFICULTY_TYPE=8;
	public static final int CATEGORY_TYPE=2;
}
