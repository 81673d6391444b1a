/*
 * Wraps a ViewPager so that a small set of pages can be swiped round endlessly, and so that a
 * given outside view grows tall enough for the page shown. The inner PagerAdapter reports many
 * times the real count and reduces each virtual position modulo the real count before asking the
 * ContentAdapter for a view. The overridden getters, setters and page-change callbacks translate
 * between real and virtual positions. Each page is put in a ScrollView wrapper whose pre-draw
 * listener enlarges the outside view, and content views freed on destroy are reused for later
 * pages. Touch times are recorded to tell swipes from other page changes.
 */
package com.normetia.viewranger.android.controls;

import android.content.Context;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Stack;

public class VRAutoResizedViewPager extends ViewPager
{

	/**
	 * Supplies page content by real position. The pager may pass back an earlier page's content
	 * view for reuse, or null.
	 */
	public interface ContentAdapter
	{
		public View getViewForPosition(int counter, View convertViewMaybeNull);

		public int getTotalCount();
	}

	private ContentAdapter mContentAdapter = null;
	protected MyPagerAdapter mPagerAdapter = null;
	private View mViewToSetHeight = null;
	private OnPageChangeListener mForwardPageChangeListener = null;
	private VRPageChangeListener mVRPageChangeListener = null;

	public VRAutoResizedViewPager(Context context, ContentAdapter contentAdapter, View viewToSetHeight)
	{
		super(context);
		mContentAdapter = contentAdapter;
		mViewToSetHeight = viewToSetHeight;
		mPagerAdapter = new MyPagerAdapter();
		setAdapter(mPagerAdapter);
		// The inner listener is registered on the base class; the overridden setter below only
		// stores the caller's listener for it to forward to.
		super.setOnPageChangeListener(new InnerPageChangeListener());
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.viewpager.widget.ViewPager#setCurrentItem(int)
	 */
	@Override
	public void setCurrentItem(int k)
	{
		int count = mContentAdapter.getTotalCount();
		if (count < 1)
			return;
		int set = 100;
		// This lands 100 loops into the 200 the adapter reports, leaving room to swipe either way.
		// With 5 items, k 2 becomes 502, and k -1 becomes -1 + 500 = 499, which is item 4.
		k = k % count + count * set;
		super.setCurrentItem(k);
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.viewpager.widget.ViewPager#getCurrentItem()
	 */
	@Override
	public int getCurrentItem()
	{
		int count = mContentAdapter.getTotalCount();
		if (count < 1)
			return -1;
		// For example, virtual position 502 with 5 items gives 2.
		return super.getCurrentItem() % count;
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener)
	{
		mForwardPageChangeListener = listener;
	}

	public void setOnPageChangeListenerVR(VRPageChangeListener listener)
	{
		mVRPageChangeListener = listener;
	}

	public void notifyDataSetChanged()
	{
		if (mPagerAdapter != null)
			mPagerAdapter.notifyDataSetChanged();
	}

	private class InnerPageChangeListener implements OnPageChangeListener
	{

		@Override
		public void onPageScrollStateChanged(int state)
		{
			if (mForwardPageChangeListener != null)
				mForwardPageChangeListener.onPageScrollStateChanged(state);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
		{
			if (mContentAdapter.getTotalCount() == 0)
				return;
			// The forwarded listener only ever sees real positions.
			position = position % mContentAdapter.getTotalCount();
			if (mForwardPageChangeListener != null)
				mForwardPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}

		@Override
		public void onPageSelected(int position)
		{
			position = position % mContentAdapter.getTotalCount();
			if (mForwardPageChangeListener != null)
				mForwardPageChangeListener.onPageSelected(position);

			if (mVRPageChangeListener != null)
			{
				long moreThanSwipeMS = 16 * 4 + 1;
				// The selection counts as a swipe when the last touch came at most 65 ms (16 * 4 +
				// 1) before it.
				boolean bySwipe = System.currentTimeMillis() - mLastTouched <= moreThanSwipeMS;
				mVRPageChangeListener.onPageSelected(position, bySwipe);
			}
		}
	}

	public interface VRPageChangeListener
	{
		public void onPageSelected(int position, boolean bySwipe);
	}

	public class MyPagerAdapter extends PagerAdapter
	{
		private Stack<View> viewsToReuse = new Stack<View>();

		@Override
		public int getCount()
		{
			// A single page is not multiplied, so it cannot be swiped round; an empty adapter
			// gives 0.
			if (mContentAdapter.getTotalCount() == 1)
				return 1;
			int loopsCount = 200; // make this enough to handle setCurrentItem(); as in setCurrentItem();
			return mContentAdapter.getTotalCount() * loopsCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		@Override
		public int getItemPosition(Object object)
		{
			int count = mContentAdapter.getTotalCount();
			if (count == 0)
				return POSITION_UNCHANGED;
			return super.getItemPosition(object) % count;
		}

		@Override
		public void startUpdate(View container)
		{
		}

		@Override
		public Object instantiateItem(View container, int position)
		{
			position = position % mContentAdapter.getTotalCount();
			View view = null;
			View viewToReuse = null;
			// Reuses the most recently freed content view, if there is one.
			if (!viewsToReuse.isEmpty())
			{
				viewToReuse = viewsToReuse.pop();
			}
			view = mContentAdapter.getViewForPosition(position, viewToReuse);
			// A null view from the ContentAdapter is replaced by an empty TextView so the page
			// still exists.
			if (view == null)
				view = new TextView(getContext());
			PageWrapper wrap = new PageWrapper(getContext(), view);

			((ViewGroup) container).addView(wrap, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			prepareTochangeHeight(wrap);
			return wrap;
		}

		private void prepareTochangeHeight(final PageWrapper wrap)
		{
			wrap.preDrawListener = new ViewTreeObserver.OnPreDrawListener()
			{
				@Override
				public boolean onPreDraw()
				{
					// Takes the larger of the wrapper's own height and its content's full scroll
					// height. For example, wrapper 300, content 420 and outside view 350 set the
					// height to 421; the next pass sees 420 and draws.
					int hWrap = Math.max(wrap.getHeight(), wrap.getContentHeight());
					if (hWrap > mViewToSetHeight.getHeight())
					{
						// grow the height view so the page content fits, and skip this frame
						ViewGroup.LayoutParams lp = mViewToSetHeight.getLayoutParams();
						lp.height = hWrap + 1;
						mViewToSetHeight.setLayoutParams(lp);
						// Returning false cancels this draw so the taller layout is used instead.
						// The listener stays registered until the page is destroyed, and the height
						// only ever grows.
						return false;
					}
					else
					{
						return true;
					}
				}
			};
			wrap.getViewTreeObserver().addOnPreDrawListener(wrap.preDrawListener);

		}

		@Override
		public void destroyItem(View container, int position, Object object)
		{
			if (object == null)
				return;
			if (object instanceof View && container instanceof ViewGroup)
			{
				View viewToRemove = (View) object;
				// The listener is removed before removeView, while the wrapper is still attached,
				// so the observer asked is the one it was added to.
				if (viewToRemove instanceof PageWrapper && ((PageWrapper) viewToRemove).preDrawListener != null)
					viewToRemove.getViewTreeObserver().removeOnPreDrawListener(((PageWrapper) viewToRemove).preDrawListener);
				((ViewGroup) container).removeView(viewToRemove);

				if (viewToRemove instanceof PageWrapper)
				{
					PageWrapper wrap = (PageWrapper) viewToRemove;
					// The content view is detached from its wrapper and kept for reuse, while the
					// wrapper itself is dropped.
					View contentView = wrap.removeAndGetContentView();
					if (contentView != null)
						viewsToReuse.add(contentView);
				}
			}
		}

		@Override
		public void finishUpdate(View container)
		{
		}

		@Override
		public Parcelable saveState()
		{
			// No pager state is saved, and restoreState ignores whatever it is given.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		@Override
		public String getPageTitle(int position)
		{
			position = position % mContentAdapter.getTotalCount();
			// Titles are 1-based real positions, e.g. virtual position 502 with 5 items gives "3".
			return String.valueOf(position + 1);
		}
	}

	/**
	 * A ScrollView holding one content view, together with the pre-draw listener the adapter
	 * attached to it.
	 */
	private static class PageWrapper extends ScrollView
	{
		View contentView = null;
		ViewTreeObserver.OnPreDrawListener preDrawListener = null;

		public PageWrapper(Context context, View contentView)
		{
			super(context);
			this.contentView = contentView;
			if (contentView != null)
				addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		public int getContentHeight()
		{
			// For a ScrollView this is the child's full height, even when the child is taller than
			// the wrapper.
			return computeVerticalScrollRange();
		}

		public View removeAndGetContentView()
		{
			// Returns null when the content was already taken or has another parent, so it is
			// never pooled twice.
			if (contentView == null)
				return null;
			if (contentView.getParent() != this)
				return null;
			View child = contentView;
			removeView(child);
			contentView = null;
			return child;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			super.onSizeChanged(w, h, oldw, oldh);
			invalidate();
		}
	}

	private long mLastTouched = 0;

	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		// Every touch event, not only a down event, refreshes the time that onPageSelected
		// compares against.
		mLastTouched = System.currentTimeMillis();
		return super.onTouchEvent(ev);
	}

}
