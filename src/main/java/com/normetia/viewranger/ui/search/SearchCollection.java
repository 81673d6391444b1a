/*
 * Adds to the simple observable collection a removal by index whose listener notification is
 * optional.
 */
package com.normetia.viewranger.ui.search;

import com.normetia.viewranger.models.SimpleObservableCollection;

public class SearchCollection extends SimpleObservableCollection
{
	private boolean visible = true;

	@Override
	public int size()
	{
		if ( !visible )
			return 0;

		return super.size();
	}

	/**
	 * Negative or too-large positions are ignored, and so is any removal while a loading model
	 * shows. The lock is released before listeners are notified.
	 */
	public void remove( int position, boolean notifyListeners )
	{
		if ( position < 0 )
			return;

		synchronized ( mModels )
		{
			if ( mLoadingModel != null && mLoading )
				return;

			if ( position >= mModels.size() )
				return;

			mModels.remove( position );
		}

		if ( notifyListeners )
			mModificationSubject.onNext( null );
	}
}
