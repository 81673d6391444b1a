/*
 * Acts as a cancel indicator that reports cancelled once its own flag is set or every added child
 * reports cancelled; children are added through add() and polled under the set's lock on each
 * check.
 */
package com.normetia.viewranger.utils.cancel;

import com.normetia.viewranger.CancelIndicator;

import java.util.HashSet;
import java.util.Set;

/**
 * Merges several cancel indicators, so a cancel occurs when all sub-indicators
 * have cancelled..
 *
 */
public class MergedCancelIndicator extends CancelIndicator
{
	Set<CancelIndicator> mChildren = new HashSet<CancelIndicator>(); 
	
	public void add(CancelIndicator child)
	{
		synchronized (mChildren)
		{
			mChildren.add(child);
		}
	}

	@Override
	public boolean isCancelled()
	{
		if (super.isCancelled())
			return true;
		
		// With no children added, it stays uncancelled unless cancel() was called directly.
		if (mChildren.size() == 0)
			return false;
		
		boolean allCancelled = true;
		
		synchronized (mChildren)
		{
			for (CancelIndicator child : mChildren)
			{
				// No early break, so every child is polled on each check.
				if (!child.isCancelled())
					allCancelled = false;
			}
		}
		
		// Records the merged result on this indicator through cancel().
		if (allCancelled)
			cancel();
		return allCancelled;
	}
	
	
	
}
