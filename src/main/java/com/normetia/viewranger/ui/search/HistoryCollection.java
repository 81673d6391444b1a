/*
 * Wraps an observable collection with an optional header, footer and empty-state row, and adds a
 * visibility switch. While hidden it reports zero rows, so nothing from it reaches the list.
 */
package com.normetia.viewranger.ui.search;

import com.normetia.viewranger.models.ObservableCollection;
import com.normetia.viewranger.models.ObservableCollectionWithHeader;
import com.normetia.viewranger.models.ObservableModel;

public class HistoryCollection extends ObservableCollectionWithHeader
{
	private boolean visible = true;

	public HistoryCollection( ObservableCollection collection )
	{
		super( collection );
	}

	public void setVisible( boolean visible )
	{
		this.visible = visible;
	}

	@Override
	public int size()
	{
		if ( !visible )
			return 0;

		if ( mCollection == null || mCollection.size() == 0 )
		{
			// With no items, the empty model counts as one row unless loading. Header and footer
			// are each added only when mShowHeaderIfEmpty is set. With both off, the result is 1
			// or 0.
			int size = ( mEmptyModel != null && !isLoading() ) ? 1 : 0;
			if ( mShowHeaderIfEmpty && mHeader != null )
				size++;

			if ( mShowHeaderIfEmpty && mFooter != null )
				size++;

			return size;
		}

		int size = mCollection.size();
		if ( mHeader != null )
			size++;

		if ( mFooter != null )
			size++;

		return size;
	}

	@Override
	public ObservableModel get( int position )
	{
		if ( position == 0 && mHeader != null && ( mCollection.size() > 0 || mShowHeaderIfEmpty ) )
			return mHeader;

		if ( position == size() - 1 && mFooter != null && ( mCollection.size() > 0 || mShowFooterIfEmpty ) )
			return mFooter;

		if ( mEmptyModel != null && !isLoading() && ( mCollection == null || mCollection.size() == 0 ) )
			return mEmptyModel;

		// Shifts the position past the header: with a header, position 2 maps to item 1.
		return mCollection.get( position - ( mHeader == null ? 0 : 1 ) );
	}
}
