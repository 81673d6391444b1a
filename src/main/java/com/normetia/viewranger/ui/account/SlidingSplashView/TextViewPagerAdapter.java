/*
 * Supplies a ViewPager with one page per string resource id, each page inflated from a layout
 * whose TextView gets that text and a side padding chosen by device type and orientation. The
 * owner creates it with a Context and then calls setTextResources, which stores the ids and
 * triggers a reload. Because getItemPosition answers POSITION_NONE, that reload destroys and
 * rebuilds every existing page, so no page keeps old text. Pages are built on demand in
 * instantiateItem and taken out of the container in destroyItem.
 */
package com.normetia.viewranger.ui.account.SlidingSplashView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.utils.MiscUtils;

public class TextViewPagerAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * String resource ids in page order. It stays null until setTextResources runs, and getCount
     * reads its length, so it must be set before the pager asks for a count.
     */
    private int[] textResources;

    public TextViewPagerAdapter(Context pContext) {
        this.mContext = pContext;
    }

    /**
     * set resources for adapter
     */
    public void setTextResources(int[] pTextResources) {
        this.textResources = pTextResources;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return textResources.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View itemView = LayoutInflater.from(mContext).inflate(R.layout.listitem_sliding_textview, container, false);
        TextView textItem = (TextView) itemView.findViewById(R.id.textItem);
        // The position indexes the array directly, so it is valid only while it stays below
        // getCount.
        textItem.setText(textResources[position]);

        applyConfig(textItem);

        container.addView(textItem

        );

        return itemView;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * manage text margins depending of screen size
     */
    public void applyConfig(TextView pTextItem) {

        // The side padding is a multiple of the large_padding dimension: four times on a tablet in
        // landscape, three times on a phone in landscape, and once in portrait on either. The
        // dimension is truncated to an int before the multiply, so 24.6px on a landscape phone
        // becomes 24 * 3 = 72px on each side.
        int internalMarginDim = 0;

        if (ScreenUtils.isTablet()) {
            if (MiscUtils.isInLandScape(mContext)) {
                internalMarginDim = (int) mContext.getResources().getDimension(R.dimen.large_padding) * 4;
            } else {
                internalMarginDim = (int) mContext.getResources().getDimension(R.dimen.large_padding);
            }
        } else {
            if (MiscUtils.isInLandScape(mContext)) {
                internalMarginDim = (int) mContext.getResources().getDimension(R.dimen.large_padding) * 3;
            } else {
                internalMarginDim = (int) mContext.getResources().getDimension(R.dimen.large_padding);
            }
        }

        // Only left and right padding change; the view's current top and bottom padding are passed
        // back unchanged.
        if (pTextItem != null)
            pTextItem.setPadding(internalMarginDim, pTextItem.getPaddingTop(), internalMarginDim, pTextItem.getPaddingBottom());

    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

    }

    @Override
    public int getItemPosition(Object object) {
        // Causes adapter to reload all items when
        // notifyDataSetChanged is called
        return POSITION_NONE;
    }

}
