/*
 * Counts outstanding requests and shows the progress view while any are pending, hiding the second
 * view, then swaps them back when the count falls to zero or below. Visibility changes are posted
 * to the main thread.
 */
package com.normetia.viewranger.ui.main.tabs.inspiration.paging;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ProgressBarManager {
	private View progress;
	private View hide;

	private int requestCounter;
	private boolean enabled = true;

	public ProgressBarManager(View progressView) {
		progress = progressView;
	}

	public ProgressBarManager(View progressView, View hideView) {
		progress = progressView;
		hide = hideView;
	}

	/**
	 * Stores no view, so visibility changes made through this manager have no effect.
	 */
	public ProgressBarManager(SwipeRefreshLayout refreshLayout) {
	}

	public void addRequest() {
		// While disabled a request is neither counted nor shown, yet removeRequest still
		// decrements, so the count can drop below zero.
		if (!enabled) {
			setEnabled(false);
			return;
		}
		requestCounter++;
		setVisibility(true);
	}

	public void removeRequest() {
		requestCounter--;
		if (requestCounter <= 0) {
			setVisibility(false);
		}
	}

	private void setVisibility(final boolean visibile) {
		Observable.just(null).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
			@Override
			public void call(Object o) {
				if (visibile) {
					if (progress != null) {
						progress.setVisibility(View.VISIBLE);
					}
					if (hide != null) {
						hide.setVisibility(View.GONE);
					}
				} else {
					if (progress != null) {
						progress.setVisibility(View.GONE);
					}
					if (hide != null) {
						hide.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	public int getRequestsCount() {
		return requestCounter;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
