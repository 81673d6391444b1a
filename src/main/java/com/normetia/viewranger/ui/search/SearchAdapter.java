/*
 * Builds the search list as one combined collection of three sections in fixed order: place
 * results, the keyword row, and recent searches with a title header and an empty-state row. Every
 * section uses the same shadow model as its footer, shown only while that section has items. The
 * activity fills the sections through the getters, and setHistoryVisibility and removeHistory
 * change the history section.
 */
package com.normetia.viewranger.ui.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.normetia.viewranger.android.R;
import com.normetia.viewranger.models.AbstractModelWithView;
import com.normetia.viewranger.models.ObservableCollectionCollection;
import com.normetia.viewranger.models.ObservableCollectionWithHeader;
import com.normetia.viewranger.models.ObservableModel;
import com.normetia.viewranger.models.TitleModel;
import com.normetia.viewranger.ui.search.views.EmptyHistoryItemView;
import com.normetia.viewranger.ui.utils.ScreenUtils;
import com.normetia.viewranger.ui.views.ShadowView;
import com.normetia.viewranger.utils.CollectionAdapter;

public class SearchAdapter extends CollectionAdapter
{
	private SearchCollection mSearchCollection = new SearchCollection();
	private SearchCollection mKeywordsCollection = new SearchCollection();
	private SearchCollection mHistoryCollection = new SearchCollection();
	/**
	 * One shared shadow model, 10 dp tall in a mostly transparent black, used as the footer of all
	 * three sections.
	 */
	private AbstractModelWithView topShadow = new AbstractModelWithView()
	{
		@Override
		protected View getView( Context context, ViewGroup parent )
		{
			ShadowView view = new ShadowView( context, ScreenUtils.dp( 10.0F ), 2, true );
			view.setShadowColor( 0x0D000000 );
			return view;
		}
	};
	private final HistoryCollection historyWrapper;

	/**
	 * Concatenates the section wrappers in the order added below, so adapter positions run through
	 * results, then keywords, then history.
	 */
	private ObservableCollectionCollection<ObservableModel> mCollection = new ObservableCollectionCollection<>();

	public SearchAdapter( Context context )
	{
		super();
		setCollection( mCollection );

		// Display places list
		final ObservableCollectionWithHeader wrapper = new ObservableCollectionWithHeader( mSearchCollection );
		wrapper.setFooter( topShadow );
		wrapper.setShowFooterIfEmpty( false );
		mCollection.add( wrapper );

		// Display keywords
		final ObservableCollectionWithHeader keywordsWrapper = new ObservableCollectionWithHeader( mKeywordsCollection );
		keywordsWrapper.setFooter( topShadow );
		keywordsWrapper.setShowFooterIfEmpty( false );
		mCollection.add( keywordsWrapper );

		// Display search history list
		historyWrapper = new HistoryCollection( mHistoryCollection );
		historyWrapper.setHeader( new TitleModel( context.getString( R.string.discovery_search_recent_searches ) ) );
		historyWrapper.setFooter( topShadow );
		historyWrapper.setShowHeaderIfEmpty( false );
		historyWrapper.setShowFooterIfEmpty( false );
		// With no history the section shows only this empty row, since its header and footer are
		// hidden when empty.
		historyWrapper.setEmptyModel( new EmptyHistoryItemView() );
		mCollection.add( historyWrapper );
	}

	//////////////////////////////////////////////////////////////////////////////
	// History Management Functions
	//////////////////////////////////////////////////////////////////////////////
	public void removeHistory( int position, int modelIndex )
	{
		mHistoryCollection.remove( modelIndex, false );
		mCollection.updateCollections();

		if ( mHistoryCollection.size() == 0 )
			notifyItemRangeRemoved( position - 1, 2 );
		else
			notifyItemRemoved( position );
	}

	public ObservableCollectionCollection<ObservableModel> getCollection()
	{
		return mCollection;
	}

	public SearchCollection getSearchCollection()
	{
		return mSearchCollection;
	}

	public SearchCollection getKeywordsCollection()
	{
		return mKeywordsCollection;
	}

	public SearchCollection getHistoryCollection()
	{
		return mHistoryCollection;
	}

	public void setHistoryVisibility( boolean visible )
	{
		historyWrapper.setVisible( visible );
	}
}
