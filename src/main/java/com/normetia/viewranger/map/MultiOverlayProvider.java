/*
 * Presents several overlay providers as one. Map-rect changes are forwarded to each provider in
 * the order they were added, and iteration yields each provider's overlays in turn, skipping
 * providers that have none.
 */
package com.normetia.viewranger.map;

import com.normetia.viewranger.map.overlays.Overlay;

import java.util.ArrayList;
import java.util.Iterator;

public class MultiOverlayProvider implements IOverlayProvider {
	private ArrayList<IOverlayProvider> mProviders;
	
	
	public MultiOverlayProvider() {
		mProviders = new ArrayList<IOverlayProvider>();
	}
	
	public void addOverlayProvider(IOverlayProvider p)
	{
		mProviders.add(p);
	}
	
	@Override
	public void onMapRectChanged(int x, int y, int cols, int rows, int step) {
		for(IOverlayProvider p : mProviders)
			p.onMapRectChanged(x, y, cols, rows, step);
	}

	/**
	 * Both hasNext and next call getIterator, so hasNext itself may advance to the next provider.
	 * When all providers are used up, next returns null instead of throwing. Only next holds the
	 * lock on the provider list.
	 */
	private class ProviderIterator implements Iterator<Overlay>
	{
		private int mProviderIndex = -1;
		private Iterator<Overlay> mCurrent = null;
		
		private Iterator<Overlay> getIterator()
		{
			// Each provider's iterator is created only when iteration reaches it. The loop skips
			// empty or exhausted providers, and returns null once the index passes the end of the
			// list.
			while (mCurrent == null || !mCurrent.hasNext())
			{
				++mProviderIndex;
				if (mProviders.size() > mProviderIndex)
					mCurrent = mProviders.get(mProviderIndex).iterator();
				else
					return null;
			}
			return mCurrent;
		}
		
		@Override
		public boolean hasNext() 
		{
			Iterator<Overlay> iterator = getIterator();
			if (iterator == null) {
                return false;
            }
			
			boolean b = iterator.hasNext();
			return b;
		}

		@Override
		public Overlay next() 
		{
			synchronized (mProviders)
			{
				Iterator<Overlay> iterator = getIterator();
				if (iterator == null) {
                    return null;
                }
				return iterator.next();
			}
		}
	}
	
	@Override
	public Iterator<Overlay> iterator() {
		return new ProviderIterator();
	}

}
