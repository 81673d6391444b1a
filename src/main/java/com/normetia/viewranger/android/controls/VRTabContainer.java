/*
 * Stacks a TabWidget, a divider, a zero-size tab content frame and a weighted ViewPager in a
 * vertical LinearLayout inside a TabHost, and keeps tabs and pages in step. InternalAdapter wraps
 * the caller's PagerAdapter. It creates one tab per page, titled from getPageTitle, and delegates
 * page count, positions and creation to the wrapped adapter. Selecting a tab moves the pager
 * through onTabChanged, and swiping to a page selects its tab through onPageSelected.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.android.VRViewPager;

/**
 * A TabHost placed above a ViewPager; the tabs and the pages are kept in sync. <br/>
 *  The viewpager is returned by function {@link #getPager()}
 */
public class VRTabContainer  extends TabHost {

	private final View mDividerBelowTabs;
	private final TabWidget mTabsWidget;
	private final VRViewPager mViewPager;
	private final FrameLayout mTabContent;
	private final InternalAdapter mInternalAdapter ;

	public VRTabContainer(Context context) {
		super(context);

		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mTabsWidget = new TabWidget(getContext());
		// TabHost.setup finds its tab widget and content frame by these framework ids, so the
		// setup call at the end of the constructor must come after both are added.
		mTabsWidget.setId(android.R.id.tabs);
		mTabsWidget.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.addView(mTabsWidget,LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mDividerBelowTabs = new View(context);
		// The divider starts at zero height and is sized by setDividerBeloawTabs.
		linearLayout.addView(mDividerBelowTabs,LayoutParams.MATCH_PARENT, 0);
		mTabContent = new FrameLayout(getContext());
		mTabContent.setId(android.R.id.tabcontent);
		linearLayout.addView(mTabContent);
		// the tab content takes no space; pages are shown by the pager
		LinearLayout.LayoutParams  param = (LinearLayout.LayoutParams) mTabContent.getLayoutParams();
		// TabHost needs a content frame, but this one gets no size; the ViewPager shows the pages
		// instead.
		param.width = 0;
		param.height = 0;
		param.weight = 0;
		mViewPager = new VRViewPager(getContext());
		linearLayout.addView(mViewPager);
		//assign all by default.
		 param =
				(LinearLayout.LayoutParams) mViewPager.getLayoutParams();
		param.width = LayoutParams.MATCH_PARENT;
		// Height 0 with weight 1 gives the pager all the height left below the tabs and divider.
		param.height = 0;
		param.weight = 1;
		mInternalAdapter = new InternalAdapter( this,mViewPager);
		setup();
	}
	public void setDividerBeloawTabs(int dividerHeight, Drawable dividerRes){
		// A height of zero or less hides the divider, though the drawable is still set.
		mDividerBelowTabs.setVisibility(dividerHeight > 0?View.VISIBLE:View.GONE);
		mDividerBelowTabs.setBackgroundDrawable(dividerRes);
		ViewGroup.LayoutParams dividerParam = mDividerBelowTabs.getLayoutParams();
		if(dividerParam != null)
			dividerParam.height = dividerHeight;
	}
	public VRViewPager getPager()  {
		return mViewPager;
	}
	@Override
	public TabWidget getTabWidget() {
		return mTabsWidget;
	}
	public void setAdapter(PagerAdapter adapter) {
		mInternalAdapter.setExternalAdapter(adapter);
	}
	public void setCurrentItem(int item) {
		// Goes through the TabHost, whose change listener then moves the pager to the same page.
		this.setCurrentTab(item);
	}
	public void hideTabs() {
		mTabsWidget.setVisibility(View.GONE);
		mDividerBelowTabs.setVisibility(View.GONE);
	}


	private static class InternalAdapter extends PagerAdapter  implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		private  TabHost mTabhost = null;
		private  ViewPager mPager = null;
		private PagerAdapter mAdapter =null;
		public InternalAdapter(TabHost tab, ViewPager viewPager) {
			super();
			tab.setOnTabChangedListener(this);
			viewPager.setAdapter(this);
			viewPager.setOnPageChangeListener(this);
			mTabhost = tab;
			mPager = viewPager;
		}
		/**
		 * Replaces the wrapped adapter after removing all tabs and pager children, so a null
		 * adapter leaves the container empty. Tabs are tagged with the page index as a string, and
		 * a null title becomes an empty label.
		 */
		public void setExternalAdapter(PagerAdapter adapter) {
			mAdapter = adapter;
			mTabhost.clearAllTabs();
			mPager.removeAllViews();
			if(mAdapter == null ) return;
			final int pageCount = mAdapter.getCount();
			for(int pageNu = 0 ; pageNu < pageCount ; pageNu++) {
				TabHost.TabSpec tab = mTabhost.newTabSpec(String.valueOf(pageNu));
				String title = mAdapter.getPageTitle(pageNu)!= null?mAdapter.getPageTitle(pageNu).toString():"";
				tab.setIndicator(createTabIndicatorView(mTabhost.getContext(),title));
				tab.setContent(new DummyTabFactory(mTabhost.getContext()));
				mTabhost.addTab(tab);
			}
			// Makes the pager ask getCount again for the new page count.
			notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			if(mAdapter != null)
				return mAdapter.getCount();
			return 0;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Matches by identity, so the wrapped adapter must use each page's View as its key
			// object; destroyItem likewise removes the key as a View instead of delegating.
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView((View) object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public void onTabChanged(String tabId) {
			int currentTabIndex = mTabhost.getCurrentTab();
			mPager.setCurrentItem(currentTabIndex);
		}


		@Override
		public void onPageScrollStateChanged(int arg0) {
			//nothing
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			//nothing
		}


		@Override
		public void onPageSelected(int index) {
			mTabhost.setCurrentTab(index);
		}

		@Override
		public int getItemPosition(Object object) {
			if(mAdapter != null)
				return mAdapter.getItemPosition(object);
			// With no wrapped adapter every page reports POSITION_NONE, so the pager drops it.
			return POSITION_NONE;
		}

		/**
		 * Gives each tab an empty zero-size view, since TabHost requires content for each tab
		 * while the pages live in the pager.
		 */
		class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;

			public DummyTabFactory(Context context) {
				mContext = context;
			}

			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		}
		private static View createTabIndicatorView(Context parent, String name) {
			View vtabView = LayoutInflater.from(
		              parent).inflate(R.layout.vr_layout_tabsbackground, null);
			TextView title =(TextView)vtabView.findViewById(R.id.vr_tabs_text); 
			title.setText(name);
			return vtabView;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Delegates without a null check; getCount returns 0 when no adapter is set, so the
			// pager then has no positions to instantiate.
			return mAdapter.instantiateItem(container, position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return mAdapter.instantiateItem(container, position);
		}
	}

}
