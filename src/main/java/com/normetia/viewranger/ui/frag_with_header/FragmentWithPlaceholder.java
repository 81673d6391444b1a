package com.normetia.viewranger.ui.frag_with_header;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base for the tabs of a FragmentWithHeader. Each tab reports how far its placeholder has scrolled
 * (0 at the top) and its placeholder size, and adjusts to the header position.
 */
public abstract class FragmentWithPlaceholder extends Fragment{
    /**
     * The recycler subclass finds its placeholder by this tag.
     */
    public static String TAG_PLACEHOLDER = "TAG:FRAGMENT_PLACEHOLDER";

    //layout, ve kterém jsou obsaženy view fragmentu
    protected View mView;

    //výška placeholdera na začátku fragmentu
    protected int mPlaceholderHeight;

    //výška celkového headeru
    protected int mHeaderImageHeight;

    /**
     * May be null; subclasses check before calling it.
     */
    protected OnScrollListener mListener;


    /**
     * Nestavuje výšku placeholderu na začátku fragmentu a headeru pro celé stránky
     * @param placeholderRes ID resourcu placeholderu v době inicializace fragmentu
     * @param headerRes      ID resousu celého headeru v době incializace fragmentu
     */
    public void setHeaderSizeResources(int placeholderRes, int headerRes){
        this.mPlaceholderHeight = (int) getActivity().getResources().getDimension(placeholderRes);
        this.mHeaderImageHeight = (int) getActivity().getResources().getDimension(headerRes);
    }

    public void setHeaderSize(int placeholder, int header){
        this.mPlaceholderHeight = placeholder;
        this.mHeaderImageHeight = header;
    }

    public void setScrollListener(OnScrollListener listener){
        this.mListener = listener;
    }

    /**
     * Upraví scroll fragmentu podle pozice headeru
     * @param adjust pozice horního okraje headeru
     */
    public abstract void adjustScrolling(int adjust);


    public abstract void resizePlaceholder(int size);

    public abstract int getPlaceHolderSize();
    public abstract int getPlaceHolderPosition();

    /*
    * Posluchač na scrollování
    * V každém fragmentu by měla být implementace posluchače ve View na scrollování
    * Důležité každá ze tříd v rámci daného cyklu(typu třídy) by měly používat jednoho posluchače který
    * je definován v {@link FragmentWithHeader}
    * */
    public interface OnScrollListener{
        void onScrolled(Fragment view, int offset);
    }

}
