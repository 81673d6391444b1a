// Stand-in for ViewPagerIndicator (com.viewpagerindicator, served only as an apklib): shows the
// title of the pager's current page, taken from its adapter when that is a TitleProvider.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TitlePageIndicator extends TextView {

    private ViewPager mViewPager;

    public TitlePageIndicator(Context context) {
        this(context, null);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    /**
     * Unlike ViewPagerIndicator, this stub does not throw for an adapter that is missing or is not
     * a TitleProvider; it shows empty text instead.
     */
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        showTitle(viewPager.getCurrentItem());
    }

    private void showTitle(int position) {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter instanceof TitleProvider && position >= 0 && position < adapter.getCount()) {
            setText(((TitleProvider) adapter).getTitle(position));
        } else {
            setText("");
        }
    }
}
