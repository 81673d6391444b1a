/*
 * Keeps one shared list of route search results and derives display state from it. setResults
 * empties the list and swaps in a fresh bitmap cache, recycling the old one 700 ms later. For a
 * non-null input it then copies the new items in, links results to saved routes that are still
 * hidden, drops results whose saved route is shown, builds category and difficulty filter groups,
 * and tells the data interface. The events listener is told last. Size, index and element reads go
 * through getRouteSearchList, which reprojects each result's bounds under list_lock whenever the
 * map country setting has changed since the last read.
 */
package com.normetia.viewranger.content;

import com.normetia.viewranger.CoordConvertor;
import com.normetia.viewranger.CoordSystem;
import com.normetia.viewranger.VRDoublePoint;
import com.normetia.viewranger.android.VRBitmapCache;
import com.normetia.viewranger.coord.VRCoordConvertor;
import com.normetia.viewranger.overlay.VRBaseObject;
import com.normetia.viewranger.overlay.VRObjectEditor;
import com.normetia.viewranger.overlay.VRRoute;
import com.normetia.viewranger.settings.MapSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

@Deprecated
public class VRRouteSearchController
{
	public interface EventsListenerMy
	{
		public void newShearchRequested();
		public void resultsCleared();
	}
	public interface RouteSearchInterface
	{
		public void dataChanged();
	}
	
	/**
	 * Starts with an empty bitmap cache; recycleCachedImages replaces this instance on every
	 * setResults call.
	 */
	public VRRouteSearchController()
	{
		new FitlerGroupsList();
		mBitmapCache = new VRBitmapCache();
	}
	
	public static VRRouteSearchController shared()
	{
		return (mSharedInstance);
	}
	
	private EventsListenerMy mEventsListener = null;
	private RouteSearchInterface dataInterface = null;
	
	/**
	 * Created once when the class loads and never reassigned in this class, so shared() returns
	 * this same instance every time.
	 */
	private static VRRouteSearchController mSharedInstance = new VRRouteSearchController();
	
	private final Object list_lock = new Object();

	/**
	 * Country whose grid the stored bounds are expressed in; getRouteSearchList compares it with
	 * the current setting and reprojects on a mismatch.
	 */
	private short sRouteSearchCountry = -1;
	private Vector<VRRouteSearchItem> mResults_visible = new Vector<VRRouteSearchItem>();
	
	private VRBitmapCache mBitmapCache;
	
	
	/**
	 * Replacement runs before the filter rebuild so filters are built from the final list, and the
	 * data interface is told only after both steps.
	 */
	private void routeSearchListItemsChanged()
	{
		replaceResultsWithExistingRoutes();
		
		refreshAvailableFilters();
		
		Vector<FilterGroup> groups = new Vector<FilterGroup>();
		if (dataInterface!=null)
			dataInterface.dataChanged();
	}
	
	/**
	 * Returns the live vector, not a copy, so callers see later changes. Reprojection goes old
	 * grid to WGS84 to new grid, and each corner is cast to int, so 1234.9 becomes 1234.
	 */
	public Vector<VRRouteSearchItem> getRouteSearchList()
	{
		synchronized(list_lock) {
			short nCountry = MapSettings.getInstance().getCountry();
			if (nCountry != sRouteSearchCountry)
			{
				CoordConvertor converter = VRCoordConvertor.getConvertor();
				CoordSystem os = converter.getCoordSystem(sRouteSearchCountry);
				CoordSystem ns = converter.getCoordSystem(nCountry);
				
				VRDoublePoint tl = new VRDoublePoint();
				VRDoublePoint br = new VRDoublePoint();
				for (int i=0; i<mResults_visible.size(); i++)
				{
					VRBaseObject o = (VRBaseObject)mResults_visible.elementAt(i);
					// get current bounds
					tl.set(o.getBounds().left, o.getBounds().top);
					br.set(o.getBounds().right, o.getBounds().bottom);
					// convert bounds to lat/long
					VRDoublePoint ol = converter.convertENtoWGS84(tl.x, tl.y, os);
					VRDoublePoint oh = converter.convertENtoWGS84(br.x, br.y, os);
					// convert lat/long to new grid pos
					VRDoublePoint nl = converter.convertWGS84ToEN(ol.x, ol.y, ns);
					VRDoublePoint nh = converter.convertWGS84ToEN(oh.x, oh.y, ns);
					// store result
					o.getBounds().setRect((int)nl.x, (int)nh.y, (int)nh.x, (int)nl.y);
					
					o.setGridPositionCoordType(nCountry);
					
					o.getTypeValue();
				}
				// Recorded only after every item is converted, so later calls skip the loop until
				// the country setting changes again.
				sRouteSearchCountry = nCountry;
			}

		}
		return mResults_visible;
	}
	/**
	 * The old items are removed and the cache recycled before any new item is added. With null, no
	 * item changes are processed and the data interface is not told. The listener hears
	 * resultsCleared whenever the list ends up empty: with null, with an empty vector, or when
	 * replaceResultsWithExistingRoutes removed every item.
	 */
	public void setResults(Vector<VRRouteSearchItem> results)
	{
		mResults_visible.removeAllElements();
		recycleCachedImages();
		
		if (results != null)
		{
			// The elements are copied into the internal vector, so later changes to the caller's
			// vector do not affect the results.
			mResults_visible.addAll(results);
			
			routeSearchListItemsChanged();
		}
		if (mEventsListener != null)
		{			
			if (mResults_visible.size() == 0)
				mEventsListener.resultsCleared();
			else
				mEventsListener.newShearchRequested();
		}
	}
	
	public void clearSearchResults()
	{
		setResults(null);
	}

	/**
	 * Goes through getRouteSearchList, so it can trigger a reprojection if the country has
	 * changed.
	 */
	public boolean hasSearchResults()
	{
		return getResultsSize() > 0;
	}

	public int getResultsSize()
	{
		return getRouteSearchList().size();
	}

	/**
	 * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
	 */
	public VRRouteSearchItem get(int index)
	{
		return getRouteSearchList().elementAt(index);
	}

	public int indexOf(VRRouteSearchItem item)
	{
		return getRouteSearchList().indexOf(item);
	}

	public void setEventsListener(EventsListenerMy listener)
	{
		mEventsListener = listener;
	}

	/**
	 * Compares references, so a listener that unregisters late cannot remove a newer one set in
	 * its place.
	 */
	public void clearEventsListenerIfItsMe(EventsListenerMy listener)
	{
		if (mEventsListener == listener)
			mEventsListener = null;
	}

	public void setRouteSearchInterface(RouteSearchInterface routeSearchInterface)
	{
		dataInterface = routeSearchInterface;
	}

	// The results are kept in the order the server sent them and are never filtered here.
	public Class<?> getLastAppliedSort()
	{
		return null;
	}

	public boolean getLastAppliedSortWasReversed()
	{
		return false;
	}

	public boolean resultsAreFiltered()
	{
		return false;
	}

	/**
	 * Scans mResults_visible directly without list_lock and returns the first item whose id
	 * matches. It returns null when objId is null or nothing matches.
	 */
	public VRBaseObject getRouteSearchItemById(String objId)
	{
		if (mResults_visible!=null && objId!=null)
		{
			for (int i=0; i<mResults_visible.size(); i++)
			{
				VRBaseObject item = (VRBaseObject) mResults_visible.elementAt(i);
				if (item instanceof VRRouteSearchItem)
				{
					if (objId.equals(((VRRouteSearchItem)item).getId()))
						return item;
				} else if (item instanceof VRRoute)
				{
					if (objId.equals(((VRRoute)item).getServerId()))
						return item;
				}
			}
		}
		return null;
	}
	
	public VRBitmapCache getBitmapCache()
	{
		return mBitmapCache;
	}
	
	/**
	 * The cache is swapped first, so getBitmapCache already returns the new one. The old cache is
	 * recycled 700 ms later on the Timer's own thread rather than the caller's.
	 */
	private void recycleCachedImages()
	{
		final VRBitmapCache bitmapsToRecycle = mBitmapCache;
		mBitmapCache = new VRBitmapCache();
		if(bitmapsToRecycle != null)
		{
			Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				
				@Override
				public void run()
				{
					bitmapsToRecycle.clearAndRecycle();
					
				}
			}, 700);
		}
	}
	
	/**
	 * Every object getObjects returns is cast to VRRoute. Routes without a server id are skipped,
	 * and with duplicate server ids the last one put wins. Each result needs a non-null id,
	 * because Hashtable.containsKey throws NullPointerException on null.
	 */
	private void replaceResultsWithExistingRoutes()
	{
		// if any results already exist as routes then replace them
		HashSet<VRBaseObject> routes = new HashSet<VRBaseObject>();
		VRObjectEditor.getObjects(routes, true, false, false, false);
		Hashtable<String, VRRoute> routes_lookup = new Hashtable<String, VRRoute>();
		for (VRBaseObject o : routes)
		{
			VRRoute r = (VRRoute)o;
			if (r.getServerId()!=null)
				routes_lookup.put(r.getServerId(), r);
		}
		// Walks backwards so removeElementAt does not shift items not yet visited; for example,
		// with three items, removing index 2 leaves indices 0 and 1 unchanged.
		for (int i=mResults_visible.size()-1; i>=0; i--)
		{
			VRRouteSearchItem route_search_item = mResults_visible.elementAt(i);
			if (routes_lookup.containsKey(route_search_item.getId()))
			{
				VRRoute r = routes_lookup.get(route_search_item.getId());
				// make sure its still hidden
				if (r.isHidden())
				{
					route_search_item.setRoute(r);
				} else
				{
					// remove from results as its not hidden
					mResults_visible.removeElementAt(i);
				}
			}
		}
	}
	
	/**
	 * Categories are de-duplicated by description, keeping the icon URL of the first item seen,
	 * and sorted by description. A category named "other" in any case, or with an icon ending in
	 * other.png, is moved to the end. Difficulties are keyed by their int value, keeping the first
	 * description, and sorted ascending, so items with difficulties 3, 1, 3 give filters 1 then 3.
	 * A group is added only when it would hold more than one filter.
	 */
	private void refreshAvailableFilters()
	{
		FitlerGroupsList mGroups = new FitlerGroupsList();
		
		Map<Integer,DifficultyFilter> difficulties = new HashMap<Integer,VRRouteSearchController.DifficultyFilter>();
		Map<String,CategoryFilter> categories = new HashMap<String,VRRouteSearchController.CategoryFilter>();
		List<CategoryFilter> cat_list = new ArrayList<VRRouteSearchController.CategoryFilter>();

		Vector<VRRouteSearchItem> routes = getRouteSearchList();
		for (VRRouteSearchItem route : routes)
		{
			String category = route.getCategoryDescription();
			// Items with a null category get no category filter, so every CategoryFilter built
			// here has a non-null description.
			if (category!=null && !categories.containsKey(category))
			{
				categories.put(category,new CategoryFilter(route.getCategoryDescription(), route.getCategoryIconURL()));
			}
		}
		
		cat_list.addAll(categories.values());
		Collections.sort(cat_list);
		
		// find the "other" category
		CategoryFilter other = null;
		for (CategoryFilter c : cat_list)
		{
			if ((c.getDescription()!=null && c.getDescription().equalsIgnoreCase("other")) ||
				(c.getIconURL()!=null && c.getIconURL().endsWith("other.png")))
			{
				other = c;
				break;
			}
				
		}
		
		// remove other from current place and put it at the end
		if (other!=null)
		{
			// CategoryFilter does not override equals, so this removes the very instance found
			// above before re-adding it last.
			cat_list.remove(other);
			cat_list.add(other);
		}
		if (cat_list.size()>1)
			mGroups.addAll(cat_list);
		
		// ---------------------------------
		// create a list of difficulty filters
		// ---------------------------------
		for (VRRouteSearchItem route : getRouteSearchList())
		{
			int route_id = route.getDifficulty();
			if (!difficulties.containsKey(route_id))
			{
				difficulties.put(route_id, new DifficultyFilter(route.getDifficultyDescr(), route.getDifficulty()));
			}
		}
		Vector<DifficultyFilter> difficultylist = new Vector<VRRouteSearchController.DifficultyFilter>();
		difficultylist.addAll(difficulties.values());
		Collections.sort(difficultylist);
		if (difficultylist.size()>1)
			mGroups.addAll(difficultylist);
			
	}
	
	/**
	 * Common state for both filter kinds; getFilterType decides which FilterGroup a filter can
	 * join. setGroup does nothing here and neither subclass overrides it.
	 */
	public abstract class Filter
	{
		protected String description = null;
		protected String iconURL = null;
		
		public String getDescription()
		{
			return description;
		}
		
		public String getIconURL()
		{
			return iconURL;
		}
		
		public abstract int getFilterType();
		
		public void setGroup(FilterGroup filterGroup)
		{
		}
	}
	
	public class CategoryFilter
		extends Filter
		implements Comparable<CategoryFilter>
	{
		private CategoryFilter(String description, String iconURL)
		{
			this.description = description;
			this.iconURL = iconURL;
		}
		
		/**
		 * Sorts by description, and a null on either side compares as equal.
		 */
		@Override
		public int compareTo(CategoryFilter g)
		{
			int c = 0;
			if (description!=null && g.description!=null)
				c = description.compareTo(g.description);
			return c;
		}

		@Override
		public int getFilterType()
		{
			return VRRouteSearchItem.CATEGORY_TYPE;
		}
	}
	
	/**
	 * Carries no icon URL, so getIconURL returns null for every difficulty filter.
	 */
	public class DifficultyFilter
		extends Filter
		implements Comparable<DifficultyFilter>
	{
		private int mDifficulty = 0;
		
		private DifficultyFilter(String description, int difficulty)
		{
			this.description = description;
			this.mDifficulty = difficulty;
		}
		
		@Override
		public int compareTo(DifficultyFilter g)
		{
			// Compares explicitly rather than subtracting, because subtracting two extreme ints
			// could overflow and flip the sign.
			if (mDifficulty>g.mDifficulty)
				return 1;
			if (mDifficulty<g.mDifficulty)
				return -1;
			return 0;
		}

		@Override
		public int getFilterType()
		{
			return VRRouteSearchItem.DIFFICULTY_TYPE;
		}
	}
	
	/**
	 * Holds filters of a single type, fixed by the first filter added.
	 */
	private static class FilterGroup
	{
		private List<Filter> mFilters = new ArrayList<VRRouteSearchController.Filter>();
		
		/**
		 * Rejects a filter whose type differs from the first filter's. An identical instance is
		 * not stored twice, but add still returns true and calls setGroup for it.
		 */
		boolean add(Filter filter)
		{
			boolean success = true;
			if (!mFilters.isEmpty())
			{
				// check this filter is the same type
				if (mFilters.get(0).getFilterType()!=filter.getFilterType())
					success = false;
			}
			
			if (success)
			{
				if (!mFilters.contains(filter))
				{
					mFilters.add(filter);
					setCalculateFlagsNeeded();
				}
				
				filter.setGroup(this);
			}
			
			return success;
		}
		
		public void setCalculateFlagsNeeded()
		{
			
		}
	}
	
	/**
	 * This is a list of filter groups.
	 * 
	 * Filters of the same type go in the same group; a filter of a different type goes in a different group.
	 */
	static class FitlerGroupsList
	{
		/**
		 * A HashSet of groups compared by identity, so the order in which groups are tried is
		 * unspecified.
		 */
		private Set<FilterGroup> mGroups = new HashSet<VRRouteSearchController.FilterGroup>();
		
		/**
		 * Offers the filter to each existing group and stops at the first that accepts it;
		 * otherwise it creates a new group. Adding categories and then difficulties gives two
		 * groups, because every difficulty is rejected by the category group.
		 */
		void add(Filter filter)
		{
			for (FilterGroup group : mGroups)
			{
				if (group.add(filter))
					return;
			}
			
			// if we got here then no group found for filter so make a new group and add it
			FilterGroup group = new FilterGroup();
			mGroups.add(group);
			group.add(filter);
		}
		
		public void addAll(Collection<? extends Filter> list)
		{
			// A null collection is ignored instead of throwing.
			if (list==null)
				return;
			for (Filter filter : list)
			{
				this.add(filter);
			}
		}
	}
}
