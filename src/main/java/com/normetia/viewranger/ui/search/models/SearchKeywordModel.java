/*
 * Wraps a typed keyword suggestion as an observable list model, with its own modification stream
 * that this class exposes but does not emit on.
 */
package com.normetia.viewranger.ui.search.models;

import com.normetia.viewranger.models.ObservableModel;

import rx.Observable;
import rx.subjects.PublishSubject;

public class SearchKeywordModel implements ObservableModel {

	private String keyword;

	private transient PublishSubject<Object> modificationSubject = PublishSubject.create();

	public SearchKeywordModel(String keyword) {
		this.keyword = keyword;
	}

	public String getKeyword() {
		return keyword;
	}
	@Override
	public Observable<Object> getModificationObservable() {
		return modificationSubject.asObservable();
	}

}
