package com.normetia.viewranger.ui.frag_with_header;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.normetia.viewranger.ui.utils.ViewHelper;

/**
 * Fragment,contréner pro více fragmetů, který se stará o parallax efekt.
 * Parametry: výška headeru je předpokládána konstantní.
 * Každý fragment musí obsahovat položku typu placeholder na celou hodnotu headeru
 * Inicializuje se parametry rozměru položek a implementuje metodu metodu poskytující fragment.
 * Inicializuje se proměnná {@link #mStickyView} která má být view s headerem a je zcela nad placeholderem všech fragmentů.
 * Tým view reaguje na scrollovaní jednotlivých fragmentů
 */
public abstract class FragmentWithHeader extends Fragment implements
        ViewPager.OnPageChangeListener, FragmentWithPlaceholder.OnScrollListener {
    protected View mView;

    //variables for scrolling
    protected int mHeaderImageHeight;
    protected int mPlaceholderHeight;
    //view holding the fixed header
    protected ViewGroup mStickyView;
    //parametry pro scroll a paralax efekt na preview
    protected View mStickyPreview;

    //aktuálně zobrazený fragment
    protected int mCurrentFrag;

    /**
     * Set only while the pager is settling and cleared by adjustHeaderForFrag, so a tab is
     * adjusted at most once per settle.
     */
    private boolean needAdjustment = false;
    private int vpDirection = 0;
    private float lastVPPos = 0;
    

    protected boolean parallaxEnabled = true;

    public void setHeaderSizeResource(int placeholderHeightRes, int headerImageHeightRes) {
        this.mPlaceholderHeight = (int) getActivity().getResources().getDimension(placeholderHeightRes);
        this.mHeaderImageHeight = (int) getActivity().getResources().getDimension(headerImageHeightRes);
    }

    public void setHeaderSize(int placeholderHeight, int headerHeight){
        this.mPlaceholderHeight = placeholderHeight;
        this.mHeaderImageHeight = headerHeight;
    }

    public abstract Fragment getTabFragment(int position);
    public abstract int getFragmentCount();


    /*
    * Handlery events od pageViewer / fragments
    * */

    //handles change of the view pager scroll state
    @Override
    public void onPageScrollStateChanged(int state) {
        needAdjustment = state == ViewPager.SCROLL_STATE_SETTLING;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //Detekuje o jaký směr se jedná podle toho jestli je pozice větší než z minulého stavu
        if(positionOffset>lastVPPos)
                vpDirection = 1;
        else
                vpDirection = -1;
        lastVPPos = positionOffset;

        // A neighbouring tab is looked up only when its index is within 0..getFragmentCount()-1.
        Fragment fragment = null;
        if(vpDirection>0){
            //fragment na levé nebo pravé straně
            if(mCurrentFrag>0)
                fragment = getTabFragment(mCurrentFrag-1);
        }
        if(positionOffset<0 && mCurrentFrag<getFragmentCount()-1){
            fragment = getTabFragment(mCurrentFrag+1);
        }
        if(fragment==null)
            return;

        adjustHeaderForFrag((FragmentWithPlaceholder) fragment);
    }

    @Override
    public void onPageSelected(int position) {
        //ukládá velikost scrollu a pozice aktuálního scrollu
        mCurrentFrag = position;

        // Every tab must be a FragmentWithPlaceholder, or this cast throws.
        FragmentWithPlaceholder fragment = (FragmentWithPlaceholder) getTabFragment(position);

        if(fragment==null) return;

        // If the placeholder is scrolled at least the header height, the header is animated fully
        // up over 100 ms.
        adjustHeaderForFrag(fragment);

        //pokud je při přepínání stránek placeholder skrytý schová i toolbar
        if(fragment.getPlaceHolderPosition()>= mHeaderImageHeight) ObjectAnimator.ofFloat(mStickyView,"translationY",-mHeaderImageHeight).setDuration(100).start();
    }

    private void adjustHeaderForFrag(FragmentWithPlaceholder fragment){
        if(!needAdjustment)
            return;
        needAdjustment = false;

        //upravuju velikost fragmentu podle hodnot
        int headerTop = ViewHelper.getTop(mStickyView);
        fragment.adjustScrolling(headerTop);

        int placeholderTop = -fragment.getPlaceHolderPosition();

        // The placeholder is resized to the header bottom (headerTop plus sticky view height) when
        // the header sits above the placeholder top, or when the placeholder is shorter than its
        // full height.
        if (headerTop < placeholderTop)
            fragment.resizePlaceholder(headerTop + mStickyView.getHeight());
        else if (headerTop >= placeholderTop && fragment.getPlaceHolderSize() < mPlaceholderHeight)
                fragment.resizePlaceholder(headerTop + mStickyView.getHeight());
    }

    @Override
    public void onScrolled(Fragment fragment, int offset) {
        //pouze pro aktuální view
        if (fragment != getTabFragment(mCurrentFrag))
            return;


        //hranice scrollu , 0 dole nastavení posledního prvku a dole první položky
        //velikost posunu znázoruje velikost offsetu
        int anchor = ((FragmentWithPlaceholder) fragment).getPlaceHolderPosition();
        // Keeps the header between -mHeaderImageHeight and 0. With a header of 200: position 50
        // gives -50, 300 gives -200, and a negative position gives 0.
        anchor = Math.min(Math.max(-mHeaderImageHeight, -anchor), 0);
        ViewHelper.setTop(mStickyView, anchor);

        // The preview moves half as far in the opposite direction; anchor -50 puts it at 25.
        if (parallaxEnabled)
        ViewHelper.setTop(mStickyPreview, -anchor / 2);
    }
}
